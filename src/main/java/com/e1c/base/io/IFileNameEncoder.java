/*
 * decodeName is meant to reverse encodeName; the EtalonFileNameEncoder tests check both
 * directions.
 */
package com.e1c.base.io;

/**
 * Turns a file name into a form that is safe on any file system, and back.
 */
public interface IFileNameEncoder {
  String encodeName(String fileName);

  String decodeName(String fileName);
}
