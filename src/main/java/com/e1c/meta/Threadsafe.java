package com.e1c.meta;

/**
 * Marks a class whose instances may be used by several threads at once.
 */
public @interface Threadsafe {
}
