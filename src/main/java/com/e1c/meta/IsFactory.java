package com.e1c.meta;

/**
 * Marks a method that creates and returns a new object, which the caller then owns.
 */
public @interface IsFactory {
}
