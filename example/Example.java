/*
 * Exercises the library end to end: it round-trips a file name through EtalonFileNameEncoder,
 * serves one plain-text page from a local HttpServer on the port CheckPort returns and fetches it
 * with HttpClient, then writes three records with TipLogger into a new temporary folder and prints
 * what it reads back.
 */
import com.e1c.base.time.IDateTime;
import com.e1c.core.io.EtalonFileNameEncoder;
import com.e1c.core.log.ITipLogger;
import com.e1c.core.log.TipLogger;
import com.e1c.core.net.CheckPort;
import com.e1c.core.net.HttpClient;
import com.e1c.core.time.DateTime;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Runs each part of the library once. See README.md for the command.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    EtalonFileNameEncoder encoder = new EtalonFileNameEncoder();
    String encoded = encoder.encodeName("отчёт 2024.txt");
    System.out.println("encoded name: " + encoded);
    System.out.println("decoded name: " + encoder.decodeName(encoded));

    int port = CheckPort.getNextAvailable(8080);
    System.out.println("free port: " + port);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      // The body becomes UTF-8 bytes first, so the length given to sendResponseHeaders counts
      // bytes, not chars; the Content-Type names the same charset.
      byte[] body = ("Hello from port " + port).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      System.out.println("fetched page: " + new HttpClient().send(new URL("http://127.0.0.1:" + port + "/")));
    } finally {
      // Stopping in finally frees the port even when the fetch throws.
      server.stop(0);
    }

    Path folder = Files.createTempDirectory("tiplogger");
    try (TipLogger log = new TipLogger(folder.toString())) {
      // Taken before the writes so the read range starts no later than the first record; its end
      // is an hour past the reading time.
      IDateTime from = DateTime.now();
      for (String text : new String[] {"started", "working", "done"}) {
        log.writeRecord(text);
      }
      System.out.println("log file: " + log.currentLogFilePath());
      for (ITipLogger.Record rec : log.readToList(from, DateTime.now().plusHours(1))) {
        System.out.println("record: " + Instant.ofEpochMilli(rec.time.toEpochMilli()) + " " + rec.text);
      }
    }
  }
}
