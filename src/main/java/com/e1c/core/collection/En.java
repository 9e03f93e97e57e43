/*
 * Adapters for the legacy Enumeration interface: fromIter views an Iterator as an Enumeration, and
 * map wraps one so each element is converted as it is taken.
 */
package com.e1c.core.collection;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Enumerations.
 */
public final class En {
  public static <T> Enumeration<T> fromIter(Iterator<T> it) {
    return new Enumeration<T>() {
      @Override
      public boolean hasMoreElements() {
        return it.hasNext();
      }

      @Override
      public T nextElement() {
        return it.next();
      }
    };
  }

  /**
   * Maps each element when it is taken.
   */
  public static <T, R> Enumeration<R> map(Enumeration<T> en, Function<? super T, ? extends R> mapper) {
    return new Enumeration<R>() {
      @Override
      public boolean hasMoreElements() {
        return en.hasMoreElements();
      }

      @Override
      public R nextElement() {
        // The mapper runs once per nextElement call and never in hasMoreElements, so nothing is
        // converted ahead of use.
        return mapper.apply(en.nextElement());
      }
    };
  }
}
