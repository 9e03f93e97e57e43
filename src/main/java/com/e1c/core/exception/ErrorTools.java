/*
 * Turns any throwable into an unchecked exception: smartWrap picks the form, and throwGroup merges
 * several failures into one thrown exception.
 */
package com.e1c.core.exception;

import com.e1c.base.exception.FileNotFoundException;

import java.util.List;

public final class ErrorTools {

  /**
   * @return the exception to throw: an unchecked one as it is, a java.io.FileNotFoundException as
   *         {@link FileNotFoundException}, anything else wrapped
   */
  public static RuntimeException smartWrap(Throwable t) {
    if (t instanceof RuntimeException) {
      return (RuntimeException) t;
    }
    // Tested before the general case because java.io.FileNotFoundException is a checked
    // IOException and would otherwise become a plain RuntimeException.
    if (t instanceof java.io.FileNotFoundException) {
      return new FileNotFoundException((java.io.FileNotFoundException) t);
    }
    return new RuntimeException(t);
  }

  /**
   * Throws the first error, the others added to it as suppressed.
   */
  public static void throwGroup(List<? extends Throwable> errors) {
    // The list must not be empty, or get(0) throws; suppressed errors go onto the original before
    // wrapping, so they stay reachable through the cause.
    Throwable first = errors.get(0);
    for (Throwable other : errors.subList(1, errors.size())) {
      first.addSuppressed(other);
    }
    throw smartWrap(first);
  }
}
