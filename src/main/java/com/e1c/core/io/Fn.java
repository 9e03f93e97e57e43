/*
 * Joins a folder and a name with the platform separator through java.io.File.
 */
package com.e1c.core.io;

import java.io.File;

/**
 * File names.
 */
public final class Fn {
  public static String buildPath(String folder, String name) {
    return new File(folder, name).getPath();
  }
}
