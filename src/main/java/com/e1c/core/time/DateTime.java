/*
 * Immutable epoch-millisecond point; every operation returns a new instance.
 */
package com.e1c.core.time;

import com.e1c.base.time.IDateTime;

/**
 * A point of time in epoch milliseconds. Days are UTC days.
 */
public final class DateTime implements IDateTime {
  private static final long MILLIS_PER_DAY = 24 * 3600_000L;

  private final long epochMillis;

  private DateTime(long epochMillis) {
    this.epochMillis = epochMillis;
  }

  public static DateTime now() {
    return new DateTime(System.currentTimeMillis());
  }

  public static DateTime of(long epochMillis) {
    return new DateTime(epochMillis);
  }

  @Override
  public long toEpochMilli() {
    return epochMillis;
  }

  @Override
  public IDateTime getBeginOfDay() {
    // floorMod rounds down before the epoch as well: -1 gives -86,400,000, the start of the
    // previous UTC day, and 90,000,000 gives 86,400,000.
    return new DateTime(epochMillis - Math.floorMod(epochMillis, MILLIS_PER_DAY));
  }

  @Override
  public IDateTime plusHours(int hours) {
    // The long constant keeps hours * 3600000 in long arithmetic, so 1000 hours does not overflow
    // int.
    return new DateTime(epochMillis + hours * 3600_000L);
  }
}
