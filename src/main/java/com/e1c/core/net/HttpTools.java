/*
 * Helpers around HttpURLConnection. getUrl normalizes an address argument, and getResponse fills
 * an HttpClientResponse with status, media type, charset, length and body stream. The other
 * methods build or take apart Content-Type and Cookie values, sharing mediaType, which cuts off
 * parameters, and fetchCharset, which reads the charset parameter.
 */
package com.e1c.core.net;

import com.e1c.base.IKeyValue;
import com.e1c.base.net.MimeType;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.Str;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

public final class HttpTools {

  /**
   * @param uri a URL, a URI or a String
   */
  public static URL getUrl(Object uri) {
    // A null or another type falls through to the IllegalArgumentException; MalformedURLException
    // from URI.toURL or new URL is an IOException and is rethrown unchecked.
    try {
      if (uri instanceof URL) {
        return (URL) uri;
      } else if (uri instanceof URI) {
        return ((URI) uri).toURL();
      } else if (uri instanceof String) {
        return new URL((String) uri);
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
    throw new IllegalArgumentException("Not a URL: " + uri);
  }

  /**
   * Reads the status and the headers. The data is the error stream for a status of 400 and up.
   */
  public static HttpClientResponse getResponse(HttpURLConnection con) {
    try {
      HttpClientResponse res = new HttpClientResponse();
      res.responseCode = con.getResponseCode();
      String contentType = con.getContentType();
      if (contentType != null) {
        // For "text/html; charset=UTF-8" the media type becomes "text/html" and the charset UTF-8;
        // an unknown charset name throws from Charset.forName unwrapped, since that exception is
        // unchecked.
        res.contentType = mediaType(contentType);
        String charset = fetchCharset(contentType);
        if (!Str.isEmpty(charset)) {
          res.charset = Charset.forName(charset);
        }
      }
      // getContentLengthLong gives -1 when the length is not known.
      res.contentLength = con.getContentLengthLong();
      // HttpURLConnection throws from getInputStream for error statuses, so their body comes from
      // getErrorStream, which may be null.
      res.data = res.responseCode >= 400 ? con.getErrorStream() : con.getInputStream();
      return res;
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
  }

  public static boolean isSatisfiedResponseCode(int responseCode) {
    return responseCode >= 200 && responseCode <= 299;
  }

  public static String toContentType(MimeType type, String charset) {
    // Text_Plain with "UTF-8" gives "text/plain; charset=UTF-8"; a null or empty charset gives the
    // bare type.
    return Str.isEmpty(charset) ? type.mimeType : type.mimeType + "; charset=" + charset;
  }

  /**
   * @return the cookies as "k1=v1; k2=v2"
   */
  public static String joinCookies(List<IKeyValue<String, String>> cookies) {
    // An empty list gives an empty string.
    return cookies.stream().map(c -> c.getKey() + "=" + c.getValue()).collect(Collectors.joining("; "));
  }

  public static MimeType getMimeType(String contentType) {
    return MimeType.fromName(mediaType(contentType));
  }

  /**
   * @return the charset parameter of the content type, or null
   */
  public static String fetchCharset(String contentType) {
    String[] parts = contentType.split(";");
    // Starts at 1 to skip the media type; the name match ignores case, and the value is trimmed.
    for (int i = 1; i < parts.length; i++) {
      String param = parts[i].trim();
      if (param.regionMatches(true, 0, "charset=", 0, 8)) {
        return param.substring(8).trim();
      }
    }
    return null;
  }

  /**
   * @return the media type without its parameters
   */
  private static String mediaType(String contentType) {
    int end = contentType.indexOf(';');
    return (end < 0 ? contentType : contentType.substring(0, end)).trim();
  }
}
