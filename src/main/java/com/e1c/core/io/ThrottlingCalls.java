/*
 * Spaces calls evenly: each throttleNextCall reserves the slot one interval after the previous one
 * and sleeps until its own slot has come.
 */
package com.e1c.core.io;

import com.e1c.core.exception.ErrorTools;

/**
 * Keeps calls to a given number per second by sleeping before a call that comes too early.
 */
public class ThrottlingCalls {
  protected final long intervalNanos;
  protected long nextCallNanos;

  public ThrottlingCalls(int callsPerSecond) {
    // For 20 calls per second the interval is 50,000,000 ns; zero throws ArithmeticException.
    this.intervalNanos = 1_000_000_000L / callsPerSecond;
    this.nextCallNanos = System.nanoTime();
  }

  /**
   * @return the millis slept before this call
   */
  public synchronized int throttleNextCall() {
    long now = System.nanoTime();
    int slept = 0;
    if (nextCallNanos > now) {
      // Rounds the rest up to whole milliseconds, so 1 ns left still sleeps 1 ms.
      long millis = (nextCallNanos - now + 999_999) / 1_000_000;
      try {
        Thread.sleep(millis);
      } catch (InterruptedException e) {
        throw ErrorTools.smartWrap(e);
      }
      slept = (int) millis;
      // The next slot counts from the planned time, not the wake-up time, so oversleeping does not
      // push later calls back.
      now = nextCallNanos;
    }
    nextCallNanos = now + intervalNanos;
    return slept;
  }
}
