/*
 * Folder checks and creation on java.nio.file, with IOException rethrown unchecked through
 * ErrorTools.smartWrap.
 */
package com.e1c.core.io;

import com.e1c.core.exception.ErrorTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File system.
 */
public final class Fs {
  public static boolean folderExists(String path) {
    return Files.isDirectory(Paths.get(path));
  }

  /**
   * Creates the folder with its missing parents.
   */
  public static void createPath(String path) {
    try {
      // Succeeds when the folder already exists; fails when a file stands at the path.
      Files.createDirectories(Paths.get(path));
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
  }
}
