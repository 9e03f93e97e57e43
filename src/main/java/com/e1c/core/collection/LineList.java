/*
 * ArrayList that takes its starting capacity in the constructor and adds nothing else.
 */
package com.e1c.core.collection;

import java.util.ArrayList;

/**
 * A list stored in one array.
 */
public class LineList<T> extends ArrayList<T> {
  public LineList(int capacity) {
    super(capacity);
  }
}
