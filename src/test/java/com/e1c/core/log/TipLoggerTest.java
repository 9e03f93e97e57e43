/*
 * Drives TipLogger in a fresh @TempDir folder with a clock the test controls: open() passes a
 * supplier that reads the field now at each call, so each test sets now before writing. The tests
 * then check stamped times, half-open read ranges, per-day files, reopening and recovery from a
 * cut index file.
 */
package com.e1c.core.log;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.time.IDateTime;
import com.e1c.core.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TipLoggerTest {
  static final long HOUR = 3600_000L;
  static final long DAY = 24 * HOUR;
  /**
   * The start of a UTC day in epoch milliseconds, so D1 + DAY - 1 is the last millisecond of the
   * logger's first daily file and D1 + DAY starts the next.
   */
  static final long D1 = LocalDate.of(2026, 12, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

  @TempDir
  File folder;
  long now = D1;

  TipLogger open() {
    return new TipLogger(folder.getPath(), () -> DateTime.of(now));
  }

  static IDateTime at(long millis) {
    return DateTime.of(millis);
  }

  static List<String> texts(List<ITipLogger.Record> records) {
    return records.stream().map(r -> r.text).collect(Collectors.toList());
  }

  @Test
  void writesAndReadsRecords() {
    try (TipLogger log = open()) {
      now = D1 + 1000;
      assertEquals(D1 + 1000, log.writeRecord("first").toEpochMilli());
      now = D1 + 2000;
      // The frozen clock stamps all three records, so startTime and endTime are both D1 + 2000;
      // the second argument 20 must lead to a positive throttle wait.
      ITipLogger.WriteResult result = log.writeRecords(Collections.enumeration(List.of("a", "b", "c")), 20);
      assertEquals(3, result.countRecords);
      assertEquals(D1 + 2000, result.startTime.toEpochMilli());
      assertEquals(D1 + 2000, result.endTime.toEpochMilli());
      assertTrue(result.throttleWaitTime.toMillis() > 0);
      // Records stay uncommitted until flushToDisk, which returns true when it wrote something and
      // false when nothing was pending.
      assertEquals(4, log.countUncommittedRecords());
      assertTrue(log.flushToDisk());
      assertEquals(0, log.countUncommittedRecords());
      assertFalse(log.flushToDisk());

      List<ITipLogger.Record> read = log.readToList(at(D1), at(D1 + DAY));
      assertEquals(List.of("first", "a", "b", "c"), texts(read));
      assertEquals(D1 + 1000, read.get(0).time.toEpochMilli());
      assertEquals(D1 + 2000, read.get(3).time.toEpochMilli());
      now = D1 + 5000;
      assertEquals(3000, log.elapsedMillisFromLastWrite());

      // enough records for several index and log buffers and several written groups
      List<String> many = IntStream.range(0, 500).mapToObj(i -> i + " Запись " + "x".repeat(i % 90))
          .collect(Collectors.toList());
      // Cyrillic text makes byte length differ from char length, and i % 90 adds up to 89 chars;
      // all share the stamp D1 + 5000, so reading from that time returns exactly them, in order.
      assertEquals(500, log.writeRecords(many).countRecords);
      assertEquals(many, texts(log.readToList(at(D1 + 5000), at(D1 + DAY))));
    }
  }

  @Test
  void readsHalfOpenRangeAndMaxCount() {
    try (TipLogger log = open()) {
      now = D1 + 5;
      log.writeRecord("r5");
      now = D1 + 7;
      log.writeRecords(List.of("r7a", "r7b"));
      now = D1 + 9;
      log.writeRecord("r9");

      // The range is half-open: the start D1 + 5 is included and the end D1 + 9 excluded, so r9 is
      // left out.
      assertEquals(List.of("r5", "r7a", "r7b"), texts(log.readToList(at(D1 + 5), at(D1 + 9))));
      assertEquals(List.of("r7a", "r7b", "r9"), texts(log.readToList(at(D1 + 6), at(D1 + DAY))));
      // A maximum of 2 still returns three records: the two stamped D1 + 7 come back together.
      assertEquals(List.of("r5", "r7a", "r7b"), texts(log.readToList(at(D1), at(D1 + DAY), 2)));
      assertEquals(List.of(), log.readToList(at(D1), at(D1 + DAY), 0));
      assertThrows(IllegalArgumentException.class, () -> log.readToList(at(D1), at(D1 + DAY), -1));
    }
  }

  @Test
  void writesInClockOrderWhenThreadsRace() throws Exception {
    // the first write reads the clock, then another thread tries to write a later time
    AtomicInteger calls = new AtomicInteger();
    // One-element arrays let the clock lambda reach a logger and a thread assigned after it is
    // created, since a lambda may capture only effectively final locals.
    TipLogger[] log = new TipLogger[1];
    Thread[] other = new Thread[1];
    log[0] = new TipLogger(folder.getPath(), () -> {
      if (calls.getAndIncrement() > 0) return at(D1 + 2000);
      other[0] = new Thread(() -> log[0].writeRecord("second"));
      other[0].start();
      try {
        // join(500) caps the wait for the racing writer; the assertions below require its record
        // to land after "first", stamped D1 + 1000, although it started before that write
        // returned.
        other[0].join(500);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      return at(D1 + 1000);
    });
    try (TipLogger logger = log[0]) {
      logger.writeRecord("first");
      other[0].join();
      assertEquals(List.of("first", "second"), texts(logger.readToList(at(D1), at(D1 + DAY))));
      assertEquals(List.of("second"), texts(logger.readToList(at(D1 + 1500), at(D1 + DAY))));
    }
  }

  @Test
  void readsAndReopensAfterAnEmptyRecord() {
    try (TipLogger log = open()) {
      now = D1 + 1000;
      // An empty text round-trips as "", and the second logger on the same folder must recover its
      // time from disk.
      log.writeRecord("");
      assertEquals(List.of(""), texts(log.readToList(at(D1), at(D1 + DAY))));
    }
    try (TipLogger log = open()) {
      assertEquals(D1 + 1000, log.lastRecordDateTime().toEpochMilli());
    }
  }

  @Test
  void rotatesDailyAndReadsAcrossDays() {
    long d3 = D1 + 2 * DAY;
    try (TipLogger log = open()) {
      // The last millisecond of the first day, then an hour into the third, so the second day gets
      // no writes.
      now = D1 + DAY - 1;
      log.writeRecord("day1");
      now = d3 + HOUR;
      log.writeRecord("day3");
      // Files are named per UTC day with .log and .idx suffixes; the idle second day has no log
      // file.
      assertTrue(new File(folder, "eventLog_2026_12_01.idx").exists());
      assertFalse(new File(folder, "eventLog_2026_12_02.log").exists());
      assertEquals(new File(folder, "eventLog_2026_12_03.log").getPath(), log.currentLogFilePath());

      List<String> lazy = new ArrayList<>();
      try (CloseableEnumeration<ITipLogger.Record> en = log.readLazy(at(D1), at(d3 + DAY))) {
        while (en.hasMoreElements()) {
          lazy.add(en.nextElement().text);
        }
      }
      assertEquals(List.of("day1", "day3"), lazy);
      assertEquals(2, log.countRecordsSince(at(D1)));
      assertEquals(1, log.countRecordsSince(at(D1 + DAY)));
      // The since bound is inclusive: the record at d3 + HOUR counts, and one millisecond later
      // nothing does.
      assertTrue(log.hasRecordsSince(at(d3 + HOUR)));
      assertFalse(log.hasRecordsSince(at(d3 + HOUR + 1)));

      List<String> names = new ArrayList<>();
      // Gives a log and index path pair for every day in the range, the record-less second day
      // included; an end exactly at d3 still lists the third day.
      log.listRequiredFiles(at(D1 + HOUR), at(d3)).asIterator()
          .forEachRemaining(f -> names.add(new File(f.filePaths[0]).getName() + " " + new File(f.filePaths[1]).getName()));
      assertEquals(List.of("eventLog_2026_12_01.log eventLog_2026_12_01.idx",
          "eventLog_2026_12_02.log eventLog_2026_12_02.idx", "eventLog_2026_12_03.log eventLog_2026_12_03.idx"), names);
    }
    // a logger started on a later day finds the records of earlier files
    now = d3 + 2 * DAY;
    // now is set before open(), so this logger starts two days after the last record and must
    // still find the earlier files.
    try (TipLogger log = open()) {
      assertTrue(log.hasRecordsSince(at(D1 + HOUR)));
      assertFalse(log.hasRecordsSince(at(d3 + 2 * HOUR)));
    }
  }

  @Test
  void reopensAfterTornIndex() throws Exception {
    try (TipLogger log = open()) {
      for (String text : new String[] {"one", "two", "three"}) {
        now += 1000;
        log.writeRecord(text);
      }
    }
    File idx = new File(folder, "eventLog_2026_12_01.idx");
    try (RandomAccessFile file = new RandomAccessFile(idx, "rw")) {
      // Cutting 5 bytes off the index tears its last entry, the one for "three".
      file.setLength(file.length() - 5);
    }
    try (TipLogger log = open()) {
      // After reopening, the last whole entry is "two", so "three" is dropped and "four" is
      // stamped D1 + 4000 by the advanced clock.
      assertEquals(D1 + 2000, log.lastRecordDateTime().toEpochMilli());
      now += 1000;
      log.writeRecord("four");
      List<ITipLogger.Record> read = log.readToList(at(D1), at(D1 + DAY));
      assertEquals(List.of("one", "two", "four"), texts(read));
      assertArrayEquals(new long[] {D1 + 1000, D1 + 2000, D1 + 4000},
          read.stream().mapToLong(r -> r.time.toEpochMilli()).toArray());
    }
  }
}
