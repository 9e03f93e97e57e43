/*
 * Mutable request settings read by HttpClient, with chainable setters that return the same object.
 * The defaults are a GET with a 120-second read timeout and a 10-second connect timeout,
 * text/plain in UTF-8, and no cookies or body.
 */
package com.e1c.core.net;

import com.e1c.base.IKeyValue;
import com.e1c.base.KeyValue;
import com.e1c.base.net.MimeType;
import com.e1c.core.text.Str;
import com.e1c.meta.Pojo;

import java.util.ArrayList;
import java.util.List;

@Pojo

public class HttpClientRequest {
  public String method = "GET";
  /**
   * Turned into a URL by HttpTools.getUrl when sent.
   */
  public Object uri = null;

  public int readTimeoutMillis = 120_000;
  public int connectTimeoutMillis = 10_000;

  public String acceptCharset = "UTF-8";

  public MimeType type =MimeType.Text_Plain;
  public String contentCharset ="UTF-8";

  public List<IKeyValue<String, String>> cookies =null;

  public Object sendData =null;
  // ------------- builder
  public HttpClientRequest methodGet() {
    method ="GET";
    return this;
  }
  public HttpClientRequest methodPost() {
    method ="POST";
    return this;
  }

  /**
   * Takes the MIME type and, if the header names one, the charset; otherwise the current
   * contentCharset is kept.
   */
  public HttpClientRequest contentType(String contentType) {
    type = HttpTools.getMimeType(contentType);
    String cs= HttpTools.fetchCharset(contentType);
    if (!Str.isEmpty(cs)) {
      contentCharset=cs;
    }
    return this;
  }

  public HttpClientRequest mimeType(MimeType type) {
    this.type =type;
    return this;
  }

  public HttpClientRequest setData(CharSequence text, String encoding, String contentType) {
    sendData =text;
    contentType(contentType);
    return this;
  }
  public HttpClientRequest setData(Object data, MimeType type) {
    sendData =data;
    mimeType(type);
    return this;
  }

  /**
   * The list is created on first use; the same key added twice is kept twice.
   */
  public HttpClientRequest addCookie(String key, String value) {
    if (cookies==null) {
      cookies =new ArrayList<>();
    }
    cookies.add(KeyValue.of(key, value));
    return this;
  }

  // --------------- static

  public static HttpClientRequest writeTextReadText() {
    return new HttpClientRequest();
  }
}
