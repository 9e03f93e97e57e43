/*
 * Builds per-thread UTC date formatters, since one SimpleDateFormat must not serve several threads
 * at once.
 */
package com.e1c.core.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.Supplier;

public final class DateFormatters {
  /**
   * @return a supplier of a UTC formatter of the pattern, one formatter per thread
   */
  public static Supplier<DateFormat> get(String pattern) {
    // Each get call makes a new ThreadLocal, so the returned supplier should be kept and reused.
    ThreadLocal<DateFormat> formatters = ThreadLocal.withInitial(() -> {
      DateFormat format = new SimpleDateFormat(pattern);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format;
    });
    return formatters::get;
  }
}
