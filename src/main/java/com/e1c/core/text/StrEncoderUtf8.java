/*
 * UTF-8 implementation of IStrEncoder.
 */
package com.e1c.core.text;

import com.e1c.base.BytesSegment;
import com.e1c.base.text.IStrEncoder;

import java.nio.charset.StandardCharsets;

public class StrEncoderUtf8 implements IStrEncoder {
  @Override
  public BytesSegment strEncode(String str) {
    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
    // The array is new and covered whole, so offset is 0 and length is the byte count, for example
    // 2 for 'я'.
    return new BytesSegment(bytes, 0, bytes.length);
  }

  /**
   * The bytes are copied, so the segment's array may be reused afterwards.
   */
  @Override
  public String strDecode(BytesSegment data) {
    // Only the segment's window is decoded, so a segment over a larger shared buffer works.
    return new String(data.array, data.offset, data.length, StandardCharsets.UTF_8);
  }
}
