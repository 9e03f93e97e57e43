/*
 * Unchecked error that keeps the numeric status in a public field next to the message, so a
 * catcher can branch on the code.
 */
package com.e1c.base.exception;

/**
 * A response whose status code is not the expected one.
 */
public class UnsatisfiedResponseCodeException extends RuntimeException {
  public final int responseCode;

  public UnsatisfiedResponseCodeException(int responseCode, String message) {
    super(message);
    this.responseCode = responseCode;
  }
}
