package com.e1c.meta;

/**
 * Marks a class that only carries data in public fields.
 */
public @interface Dto {
}
