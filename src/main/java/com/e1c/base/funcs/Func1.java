/*
 * One-argument function; unlike Consumer here, apply declares no checked exceptions.
 */
package com.e1c.base.funcs;

public interface Func1<T, R> {
  R apply(T arg);
}
