/*
 * Unchecked; the file name decoder tests expect it for malformed encoded names.
 */
package com.e1c.base.exception;

/**
 * Data that does not follow its format.
 */
public class IllegalFormatException extends RuntimeException {
  public IllegalFormatException(String message) {
    super(message);
  }
}
