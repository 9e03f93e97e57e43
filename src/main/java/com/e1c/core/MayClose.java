/*
 * Three ways to close resources: closeOne(Object) closes when closeable and rethrows through
 * ErrorTools.smartWrap, closeOne(throwable, resource) closes during error handling without losing
 * the first failure, and closeItems closes every item before reporting failures.
 */
package com.e1c.core;

import com.e1c.core.exception.ErrorTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Closes objects that may be closeable.
 */
public final class MayClose {

  /**
   * Closes the object when it is AutoCloseable. Anything else is left alone.
   */
  public static void closeOne(Object obj) {
    // A null or non-closeable object fails the instanceof test and is skipped.
    if (obj instanceof AutoCloseable) {
      try {
        ((AutoCloseable) obj).close();
      } catch (Exception e) {
        throw ErrorTools.smartWrap(e);
      }
    }
  }

  /**
   * Closes the resource on the way out of a failure.
   *
   * @return the given throwable, with a failure to close added as suppressed
   */
  public static <T extends Throwable> T closeOne(T throwable, AutoCloseable resource) {
    try {
      resource.close();
    } catch (Throwable t) {
      throwable.addSuppressed(t);
    }
    // Returning the throwable lets a catch block write throw MayClose.closeOne(e, resource).
    return throwable;
  }

  /**
   * Closes all the items, even when one fails. The failures are thrown together afterwards.
   */
  public static void closeItems(AutoCloseable... items) {
    List<Exception> errors = new ArrayList<>();
    for (AutoCloseable item : items) {
      try {
        item.close();
      } catch (Exception e) {
        errors.add(e);
      }
    }
    // throwGroup needs at least one error, so it is called only when something failed.
    if (!errors.isEmpty()) {
      ErrorTools.throwGroup(errors);
    }
  }
}
