/*
 * Lombok @Value makes both fields private final with getters, and staticConstructor gives the
 * factory KeyValue.of(key, value).
 */
package com.e1c.base;

import lombok.Value;

@Value(staticConstructor = "of")
public class KeyValue<K, V> implements IKeyValue<K, V> {
  K key;
  V value;
}
