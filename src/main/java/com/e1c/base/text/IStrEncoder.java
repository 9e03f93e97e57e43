/*
 * strDecode is meant to reverse strEncode; StrEncoderUtf8 implements both with UTF-8.
 */
package com.e1c.base.text;

import com.e1c.base.BytesSegment;

/**
 * Encodes strings to bytes and decodes them back.
 */
public interface IStrEncoder {
  BytesSegment strEncode(String str);

  String strDecode(BytesSegment data);
}
