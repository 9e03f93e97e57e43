/*
 * Keeps the checked exception's message and holds it as the cause; ErrorTools.smartWrap builds it.
 */
package com.e1c.base.exception;

/**
 * Unchecked form of {@link java.io.FileNotFoundException}.
 */
public class FileNotFoundException extends RuntimeException {
  public FileNotFoundException(java.io.FileNotFoundException cause) {
    super(cause.getMessage(), cause);
  }
}
