package com.e1c.meta;

/**
 * Marks a value that is counted in milliseconds.
 */
public @interface UnixMillis {
}
