/*
 * Holds the status, content type, charset, length and body stream of a response; close closes the
 * body stream if there is one.
 */
package com.e1c.core.net;

import com.e1c.base.net.MimeType;
import com.e1c.core.exception.ErrorTools;
import com.e1c.meta.Dto;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * HttpClient response object
 */
@Dto
public class HttpClientResponse implements Closeable {
  public int responseCode;
  public String contentType=MimeType.Application_Bin.toString();
  public Charset charset=StandardCharsets.UTF_8;
  /**
   * Stays -1 unless set; HttpClient.isTextContent needs it above 0 to treat the body as text.
   */
  public long contentLength=-1;
  public InputStream data=null;

  @Override
  public void close() {
    if (data!=null)
      try {
        data.close();
      } catch (IOException e) {
        throw ErrorTools.smartWrap(e);
      }
  }
}
