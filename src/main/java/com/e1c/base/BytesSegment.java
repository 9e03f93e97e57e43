/*
 * Describes an offset and length over a byte array without owning or copying it; only getSegment
 * makes a copy, and Empty is one shared zero-length segment.
 */
package com.e1c.base;

import java.util.Arrays;

/**
 * A range of a byte array. The array is shared, not copied.
 */
public final class BytesSegment {
  public static final BytesSegment Empty = new BytesSegment(new byte[0], 0, 0);

  public final byte[] array;
  public final int offset;
  public final int length;

  public BytesSegment(byte[] array, int offset, int length) {
    this.array = array;
    this.offset = offset;
    this.length = length;
  }

  /**
   * @return a new array with the bytes of this segment
   */
  public byte[] getSegment() {
    return Arrays.copyOfRange(array, offset, offset + length);
  }
}
