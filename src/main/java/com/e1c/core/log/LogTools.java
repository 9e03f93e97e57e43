/*
 * Returns the java.util.logging logger named after the class's full name.
 */
package com.e1c.core.log;

import java.util.logging.Logger;

public final class LogTools {
  public static Logger getLogger(Class<?> cls) {
    return Logger.getLogger(cls.getName());
  }
}
