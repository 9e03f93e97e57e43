/*
 * Applies a subclass's name encoder or decoder to each segment of a path split at '/' or '\',
 * keeping the separators as they are.
 */
package com.e1c.core.io;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.meta.Stateless;

import java.util.function.Function;

@Stateless

public abstract class FileNameEncoderAbstract implements IFileNameEncoder {

  public String encodePath(String filePath) {
    return convertPath(filePath, this::encodeName);
  }

  public String decodePath(String filePath) throws IllegalFormatException {
    return convertPath(filePath, this::decodeName);
  }


  protected String convertPath(String filePath, Function<String,String> converter) {
    var sb=new StringBuilder(filePath.length());
    int len=filePath.length();
    int start=0;
    for (int i = 0; i<len; i++) {
      char c=filePath.charAt(i);
      if (c=='/' || c=='\\') {
        // Empty segments, from a leading or doubled separator, are not passed to the converter.
        if (start!=i) {
          sb.append(converter.apply(filePath.substring(start, i)));
        }
        sb.append(c);
        start=i+1;
      }
    }
    // Converts the last segment when the path does not end with a separator.
    if (start<len) {
      sb.append(converter.apply(filePath.substring(start)));
    }
    return sb.toString();
  }
}
