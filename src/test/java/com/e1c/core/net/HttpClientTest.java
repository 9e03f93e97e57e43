/*
 * Runs HttpClient against an in-process HttpServer on a loopback ephemeral port, started fresh
 * before each test and stopped after it. Each context returns a fixed reply, echoes the request,
 * or answers with an error status. The tests cover text decoding, every accepted request body
 * type, charset selection for text bodies, and the exception raised for unsuccessful status codes.
 */
package com.e1c.core.net;

import com.e1c.base.BytesSegment;
import com.e1c.base.exception.UnsatisfiedResponseCodeException;
import com.e1c.base.funcs.Consumer;
import com.e1c.base.net.MimeType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpClientTest {
  HttpServer server;
  String base;
  final HttpClient client = new HttpClient();

  static void reply(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    // For this server, a length of -1 means no body follows, while 0 would select chunked
    // encoding, so an empty body maps to -1.
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  @BeforeEach
  void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/hello", ex -> reply(ex, 200, "text/plain; charset=UTF-8",
        "Привет\nworld".getBytes(StandardCharsets.UTF_8)));
    server.createContext("/echo", ex -> {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The echo reply is "method|Content-Type|Cookie|" followed by the raw request body, so the
      // client reads back exactly what it sent; a missing header prints as "null".
      out.write((ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|"
          + ex.getRequestHeaders().getFirst("Cookie") + "|").getBytes(StandardCharsets.UTF_8));
      ex.getRequestBody().transferTo(out);
      reply(ex, 200, "application/octet-stream", out.toByteArray());
    });
    server.createContext("/missing", ex -> reply(ex, 404, "text/plain", "no such page".getBytes()));
    server.createContext("/fail", ex -> reply(ex, 500, null, new byte[0]));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  @Test
  void getsText() throws Exception {
    assertEquals("Привет\nworld", client.send(new URL(base + "/hello")));
  }

  @Test
  void postsEveryKindOfBody() {
    byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
    Consumer<OutputStream> writer = out -> out.write(abc);
    // Each supplier yields the same three bytes in a different form. The BytesSegment takes offset
    // 1 and length 3 of "xabcx", giving "abc". The enumeration joins "a", the bytes of "b", and a
    // segment at offset 2 of length 1 of "abc", which is "c".
    List<Supplier<Object>> bodies = List.of(() -> "abc", () -> abc, () -> new BytesSegment("xabcx".getBytes(), 1, 3),
        () -> new ByteArrayInputStream(abc), () -> writer,
        () -> Collections.enumeration(List.of("a", "b".getBytes(), new BytesSegment(abc, 2, 1))));
    // Only MimeType.Application_Bin is passed, yet the echoed Content-Type carries ";
    // charset=UTF-8". The two cookies arrive joined as "a=1; b=2".
    String expected = "POST|application/octet-stream; charset=UTF-8|a=1; b=2|abc";
    for (Supplier<Object> body : bodies) {
      HttpClientRequest req = new HttpClientRequest().methodPost().setData(body.get(), MimeType.Application_Bin)
          .addCookie("a", "1").addCookie("b", "2");
      req.uri = base + "/echo";
      assertEquals(expected, new String(client.send(req, HttpClient.bytesReader), StandardCharsets.UTF_8));
      // A new body object is set before the second send because the stream and enumeration bodies
      // are used up by the first one.
      req.sendData = body.get();
      assertEquals(expected, new String(client.send(req, HttpClient.segmentReader).getSegment(), StandardCharsets.UTF_8));
    }
  }

  @Test
  void textIsSentInTheCharsetOfTheContentType() {
    Charset cp1251 = Charset.forName("windows-1251");
    HttpClientRequest req = new HttpClientRequest().methodPost()
        .setData("привет", null, "text/html; charset=windows-1251");
    req.uri = base + "/echo";
    // The whole expected echo is encoded in windows-1251. Its prefix is ASCII and there is no
    // cookie ("null"), so a match shows the Cyrillic body was encoded with the charset named in
    // the content type, not UTF-8.
    byte[] expected = ("POST|text/html; charset=windows-1251|null|привет").getBytes(cp1251);
    assertArrayEquals(expected, client.send(req, HttpClient.bytesReader));
  }

  @Test
  void badStatusThrowsWithBodyOrStatusText() {
    UnsatisfiedResponseCodeException notFound = assertThrows(UnsatisfiedResponseCodeException.class,
        () -> client.send(new URL(base + "/missing")));
    assertEquals(404, notFound.responseCode);
    // The 404 reply has a body, so that text becomes the exception message.
    assertEquals("no such page", notFound.getMessage());
    UnsatisfiedResponseCodeException failed = assertThrows(UnsatisfiedResponseCodeException.class,
        () -> client.send(new URL(base + "/fail")));
    assertEquals(500, failed.responseCode);
    // The 500 reply is empty, so the message falls back to the standard reason phrase for the
    // status.
    assertEquals("Internal Server Error", failed.getMessage());
  }
}
