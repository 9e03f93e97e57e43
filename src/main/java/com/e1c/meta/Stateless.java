package com.e1c.meta;

/**
 * Marks a class that keeps no state between calls.
 */
public @interface Stateless {
}
