/*
 * Immutable wrapper over a millisecond count; ofMillis accepts any long, zero and negative
 * included.
 */
package com.e1c.base.time;

/**
 * A length of time in milliseconds.
 */
public final class Duration {
  private final long millis;

  private Duration(long millis) {
    this.millis = millis;
  }

  public static Duration ofMillis(long millis) {
    return new Duration(millis);
  }

  public long toMillis() {
    return millis;
  }
}
