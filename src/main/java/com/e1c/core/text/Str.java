/*
 * Null-safe string helpers.
 */
package com.e1c.core.text;

import java.util.Enumeration;

public final class Str {
  public static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  public static String concat(String... parts) {
    return String.join("", parts);
  }

  /**
   * @return the lines joined by "\n"
   */
  public static StringBuilder linesToBuilder(Enumeration<String> lines) {
    StringBuilder sb = new StringBuilder();
    // Starting with an empty separator puts "\n" only between lines: "a" and "b" give "a\nb", and
    // no lines give an empty builder.
    String separator = "";
    while (lines.hasMoreElements()) {
      sb.append(separator).append(lines.nextElement());
      separator = "\n";
    }
    return sb;
  }
}
