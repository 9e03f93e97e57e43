/*
 * Stream helpers that turn IOException into unchecked exceptions through ErrorTools.smartWrap. The
 * line enumeration reads lazily with one line of lookahead; the other methods copy, write text and
 * give an empty stream.
 */
package com.e1c.core.io;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.core.exception.ErrorTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.NoSuchElementException;

public final class Io {

  /**
   * Lines of the stream, read one by one while enumerating. close() closes the stream.
   */
  public static CloseableEnumeration<String> wrapToLineEnumeration(InputStream in, Charset charset) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
    return new CloseableEnumeration<String>() {
      // Holds the line read ahead by hasMoreElements; null means nothing is buffered, so repeated
      // hasMoreElements calls read no further.
      String next;

      @Override
      public boolean hasMoreElements() {
        if (next == null) {
          try {
            // readLine strips the line terminator and returns null at the end of the stream.
            next = reader.readLine();
          } catch (IOException e) {
            throw ErrorTools.smartWrap(e);
          }
        }
        return next != null;
      }

      @Override
      public String nextElement() {
        // Calling hasMoreElements here fills next when the caller skipped it; clearing next
        // afterwards makes the following call read a new line.
        if (!hasMoreElements()) {
          throw new NoSuchElementException();
        }
        String line = next;
        next = null;
        return line;
      }

      @Override
      public void close() {
        try {
          reader.close();
        } catch (IOException e) {
          throw ErrorTools.smartWrap(e);
        }
      }
    };
  }

  public static void copyStream(InputStream in, OutputStream out) {
    try {
      // Neither stream is closed; the caller still owns both.
      in.transferTo(out);
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
  }

  public static void writeAllText(OutputStream out, String charsetName, CharSequence text) {
    try {
      // An unknown charset name throws UnsupportedEncodingException, an IOException, so it arrives
      // wrapped in a RuntimeException.
      out.write(text.toString().getBytes(charsetName));
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
  }

  public static InputStream emptyStream() {
    return InputStream.nullInputStream();
  }
}
