/*
 * Same shape as java.util.function.Consumer, but accept may throw any checked exception.
 */
package com.e1c.base.funcs;

/**
 * A consumer that may throw a checked exception.
 */
public interface Consumer<T> {
  void accept(T arg) throws Exception;
}
