/*
 * Maps a bare media type string to a constant and back; toString gives that string, so Unknown
 * prints as null.
 */
package com.e1c.base.net;

/**
 * Media types of a content.
 */
public enum MimeType {
  /** A media type that is not listed here. It has no mimeType. */
  Unknown(null),
  Text_Plain("text/plain"),
  Text_Html("text/html"),
  Application_Json("application/json"),
  Application_Xml("application/xml"),
  Application_Bin("application/octet-stream");

  public final String mimeType;

  MimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * @return the constant of the media type, ignoring case, or Unknown
   */
  public static MimeType fromName(String name) {
    // A linear scan that skips Unknown; a null name, or one with parameters such as "text/plain;
    // charset=UTF-8", matches nothing, which is why HttpTools.getMimeType strips parameters first.
    for (MimeType type : values()) {
      if (type.mimeType != null && type.mimeType.equalsIgnoreCase(name)) {
        return type;
      }
    }
    return Unknown;
  }

  @Override
  public String toString() {
    return mimeType;
  }
}
