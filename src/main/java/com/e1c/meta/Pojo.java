package com.e1c.meta;

/**
 * Marks a plain class whose public fields are set directly or by its builder methods.
 */
public @interface Pojo {
}
