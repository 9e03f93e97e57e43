/*
 * Time point given by epoch milliseconds; the default ordering uses only toEpochMilli.
 */
package com.e1c.base.time;

/**
 * A point of time. Points compare by their instant.
 */
public interface IDateTime extends Comparable<IDateTime> {
  long toEpochMilli();

  /**
   * @return the begin of the UTC day of this point
   */
  IDateTime getBeginOfDay();

  IDateTime plusHours(int hours);

  @Override
  default int compareTo(IDateTime other) {
    // Long.compare avoids the overflow that subtracting two far-apart millisecond values could
    // cause.
    return Long.compare(toEpochMilli(), other.toEpochMilli());
  }
}
