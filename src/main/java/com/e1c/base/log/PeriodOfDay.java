/*
 * Holds one constant, H24, whose hours() gives 24.
 */
package com.e1c.base.log;

/**
 * Length of the period that one log file covers.
 */
public enum PeriodOfDay {
  H24(24);

  private final int hours;

  PeriodOfDay(int hours) {
    this.hours = hours;
  }

  public int hours() {
    return hours;
  }
}
