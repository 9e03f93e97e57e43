/*
 * Redeclaring close() without IOException lets try-with-resources use it without catching checked
 * exceptions.
 */
package com.e1c.base.collection;

import java.io.Closeable;
import java.util.Enumeration;

/**
 * An enumeration that holds resources until it is closed.
 */
public interface CloseableEnumeration<T> extends Enumeration<T>, Closeable {
  @Override
  void close();
}
