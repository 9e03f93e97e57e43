/*
 * Sends one HTTP request over HttpURLConnection and turns the response into a value with a reader
 * supplied by the caller. send applies the method, timeouts and headers, writes any body through
 * copyData, then rejects codes HttpTools does not accept, using the body text as the message when
 * it is text. The reader runs while the connection is open, and the connection is disconnected
 * afterwards in every case. The static readers give an empty value when there is no body.
 */
package com.e1c.core.net;

import com.e1c.base.BytesSegment;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.exception.UnsatisfiedResponseCodeException;
import com.e1c.base.funcs.Consumer;
import com.e1c.base.funcs.Func1;
import com.e1c.base.net.MimeType;
import com.e1c.core.MayClose;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.ByteArrayOutputStreamEx;
import com.e1c.core.io.Io;
import com.e1c.core.text.Str;
import lombok.val;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

/**
 * Basic simple HTTP client.
 */
public class HttpClient {
  public static Func1<HttpClientResponse, String> textReader=res->{
    // An absent body yields an empty string, not null.
    if (res.data==null) return "";
    try (CloseableEnumeration<String> lines=Io.wrapToLineEnumeration(res.data, res.charset)) {
      return Str.linesToBuilder(lines).toString();
    }
  };

  public static Func1<HttpClientResponse, byte[]> bytesReader=res->{
    if (res.data==null) return new byte[0];
    val out=new ByteArrayOutputStreamEx();
    Io.copyStream(res.data, out);
    return out.getSegment().getSegment();
  };

  public static Func1<HttpClientResponse, BytesSegment> segmentReader=res->{
    if (res.data==null) return BytesSegment.Empty;
    val out=new ByteArrayOutputStreamEx();
    Io.copyStream(res.data, out);
    return out.getSegment();
  };

  public <T> T send(HttpClientRequest req, Func1<HttpClientResponse, T> reader) {
    val url=HttpTools.getUrl(req.uri);
    return send(url, req, reader);
  }

  public String send(URL url) {
    val req=HttpClientRequest.writeTextReadText();
    return send(url, req, textReader);
  }


  protected <T> T send(URL url, HttpClientRequest req, Func1<HttpClientResponse, T> reader) {
    HttpURLConnection con=null;
    try {
      con=(HttpURLConnection) url.openConnection();
      initConnection(con, req);

      // Only a request with a body switches the connection to output mode; a request with no data
      // sends none.
      if (req.sendData!=null) {
        con.setDoOutput(true);
        copyData(req.sendData, con.getOutputStream(), req.contentCharset);
      }
      val res=HttpTools.getResponse(con);
      if (!HttpTools.isSatisfiedResponseCode(con.getResponseCode())) {
        throw new UnsatisfiedResponseCodeException(res.responseCode, getResponseMessage(res, con));
      }

      // The reader is applied before finally disconnects, so it must finish with res.data here; a
      // null reader just returns null.
      if (reader!=null)
        return reader.apply(res);
      else
        return null;
    } catch (Exception ex) {
      throw ErrorTools.smartWrap(ex);
    } finally {
      if (con!=null) con.disconnect();
    }
  }

  protected String getResponseMessage(HttpClientResponse response, HttpURLConnection connection) {
    try {
      // Body text wins over the status message, but only when it is text and non-empty; reading it
      // consumes res.data.
      if (isTextContent(response)) {
        val text = textReader.apply(response);
        if (text != null && text.length() > 0)
          return text;
      }
      return connection.getResponseMessage();
    } catch (Exception e) {
      throw ErrorTools.smartWrap(e);
    }
  }

  public boolean isTextContent(HttpClientResponse res) {
    MimeType type = MimeType.fromName(res.contentType);
    if (type == MimeType.Unknown) {
      return false;
    }
    // A body of unknown length, where contentLength stays at -1, or of length 0 is not treated as
    // text.
    return type.mimeType.startsWith("text/") && res.contentLength > 0;
  }

  protected void initConnection(HttpURLConnection con, HttpClientRequest req) {
    try {
      con.setRequestMethod(req.method);
      con.setReadTimeout(req.readTimeoutMillis);
      con.setConnectTimeout(req.connectTimeoutMillis);
      if (!Str.isEmpty(req.acceptCharset)) {
        con.setRequestProperty("Accept-Charset", req.acceptCharset);
      }
      // With no MIME type but a charset, the header falls back to text/plain with that charset;
      // with neither, no Content-Type is sent.
      if (req.type!=null) {
        con.setRequestProperty("Content-Type", HttpTools.toContentType(req.type, req.contentCharset));
      } else if (req.contentCharset!=null) {
        con.setRequestProperty("Content-Type", HttpTools.toContentType(MimeType.Text_Plain, req.contentCharset));
      }
      // A Cookie header is sent only for a non-empty list.
      if (req.cookies!=null && req.cookies.size()>0) {
        con.setRequestProperty("Cookie", HttpTools.joinCookies(req.cookies));
      }
    } catch (Exception e) {
      throw ErrorTools.smartWrap(e);
    }

  }

  public void copyData(Object sendData, OutputStream out)
  {
    copyData(sendData, out, "UTF-8");
  }
  /**
   * Writes the body by its runtime type; an Enumeration is walked item by item with the same
   * charset, so its items may be any of these types.
   */
  public void copyData(Object data, OutputStream out, String charset)
  {
    if (data==null) {
      // nothing will be written
    } else if (data instanceof CharSequence) {
      // A null charset falls back to UTF-8 for text.
      String cset=charset!=null?charset:"UTF-8";
      Io.writeAllText(out, cset, (CharSequence)data);
    } else if (data instanceof InputStream) {
      // The stream is closed once copied, so the request takes ownership of it.
      try (InputStream is=(InputStream)data) {
        Io.copyStream(is, out);
      } catch (IOException e) {
        throw ErrorTools.smartWrap(e);
      }
    } else if (data instanceof byte []) {
      byte []buf=(byte[])data;
      try {
        out.write(buf, 0, buf.length);
      } catch (IOException e) {
        throw ErrorTools.smartWrap(e);
      }
    } else if (data instanceof BytesSegment) {
      BytesSegment seg=(BytesSegment)data;
      try {
        out.write(seg.array, seg.offset, seg.length);
      } catch (IOException e) {
        throw ErrorTools.smartWrap(e);
      }
    } else if (data instanceof Enumeration) {
      Enumeration en=(Enumeration)data;
      try {
        while (en.hasMoreElements()) {
          Object item=en.nextElement();
          copyData(item, out, charset);
        }
      } finally {
        // The Enumeration is closed via MayClose even if writing an item fails.
        MayClose.closeOne(en);
      }
    } else if (data instanceof Consumer) {
      try {
        ((Consumer)data).accept(out);
      } catch (Exception e) {
        throw ErrorTools.smartWrap(e);
      }
    } else{
      throw new UnsupportedOperationException("Unknown data type to send it to OutputStream.");
    }
  }

}
