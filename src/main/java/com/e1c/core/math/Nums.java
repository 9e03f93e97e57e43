/*
 * Converts ints to and from chars with a caller-given digit alphabet, radix and minus char,
 * without building strings.
 */
package com.e1c.core.math;

import java.util.function.ToIntFunction;

public final class Nums {

  /**
   * Writes num with the given digits right-aligned at the end of buf, the minus char before them
   * when num is negative.
   *
   * @return how many trailing slots of buf are used
   */
  public static int encodeInt(int num, char[] buf, char minus, char[] digits, int radix) {
    int pos = buf.length;
    // Widening to long before abs keeps Integer.MIN_VALUE positive.
    long rest = Math.abs((long) num);
    // The do-while writes at least one digit, so 0 becomes a single digits[0].
    do {
      buf[--pos] = digits[(int) (rest % radix)];
      rest /= radix;
    } while (rest > 0);
    if (num < 0) {
      buf[--pos] = minus;
    }
    // For -255, radix 16 and an 8-char buf, 'f' and 'f' land in buf[7] and buf[6], '-' in buf[5],
    // and 3 is returned.
    return buf.length - pos;
  }

  /**
   * Reads len chars from offset: an optional leading minus, then digits mapped by digitOf.
   *
   * @throws NumberFormatException on a char that is not a digit of the radix, or no digits
   */
  public static int decodeInt(char[] buf, int offset, int len, int radix, char minus,
      ToIntFunction<Character> digitOf) {
    int end = offset + len;
    int pos = offset;
    // A lone minus, or len 0, leaves no digits and throws; "-ff" in radix 16 gives 255, then -255.
    boolean negative = pos < end && buf[pos] == minus;
    if (negative) {
      pos++;
    }
    if (pos == end) {
      throw new NumberFormatException("No digits: " + new String(buf, offset, len));
    }
    int result = 0;
    for (; pos < end; pos++) {
      int digit = digitOf.applyAsInt(buf[pos]);
      if (digit < 0 || digit >= radix) {
        throw new NumberFormatException("Not a digit: " + buf[pos]);
      }
      result = result * radix + digit;
    }
    return negative ? -result : result;
  }
}
