/*
 * Exposes ByteArrayOutputStream's protected buf and count: getSegment and getBuffer hand out the
 * live buffer, write(DataInput, int) reads straight into it, and rewriteTo copies the written
 * bytes to a DataOutput.
 */
package com.e1c.core.io;

import com.e1c.base.BytesSegment;
import com.e1c.core.exception.ErrorTools;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * ByteArrayOutputStream whose bytes can be used without a copy.
 */
public class ByteArrayOutputStreamEx extends ByteArrayOutputStream {

  public ByteArrayOutputStreamEx() {
    super();
  }

  public ByteArrayOutputStreamEx(int size) {
    super(size);
  }

  /**
   * @return the bytes written, over the internal buffer
   */
  public BytesSegment getSegment() {
    // Shares buf, so a later write that grows the buffer, or a reset, leaves the segment stale;
    // call getSegment() on it to keep a copy.
    return new BytesSegment(buf, 0, count);
  }

  /**
   * @return the internal buffer; only its first size() bytes are written ones
   */
  public byte[] getBuffer() {
    return buf;
  }

  /**
   * Appends count bytes read from the input.
   */
  public void write(DataInput in, int count) {
    int newCount = this.count + count;
    if (newCount > buf.length) {
      // Grows to double or to exactly what is needed, whichever is larger: a 32-byte buffer
      // holding 30 plus 10 more becomes 64.
      buf = Arrays.copyOf(buf, Math.max(buf.length * 2, newCount));
    }
    try {
      in.readFully(buf, this.count, count);
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
    // count advances only after readFully succeeds, so a short input leaves size() unchanged.
    this.count = newCount;
  }

  /**
   * Writes the bytes held to the output.
   */
  public void rewriteTo(DataOutput out) {
    try {
      out.write(buf, 0, count);
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
  }
}
