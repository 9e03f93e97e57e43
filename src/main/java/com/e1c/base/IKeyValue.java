/*
 * Read-only pair; HttpTools.joinCookies reads cookie names and values through it.
 */
package com.e1c.base;

public interface IKeyValue<K, V> {
  K getKey();

  V getValue();
}
