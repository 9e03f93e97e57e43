/*
 * Checks how CheckPort probes ports by keeping an ephemeral ServerSocket bound so that its port is
 * known to be busy. A busy port must be reported unavailable and skipped in favour of a higher
 * free port. Negative ports or inverted ranges must be rejected, and a range holding only the busy
 * port has no answer.
 */
package com.e1c.core.net;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CheckPortTest {

  @Test
  void busyPortIsSkipped() throws Exception {
    // Port 0 lets the system choose a free port, which stays bound until the try block closes the
    // socket.
    try (ServerSocket busy = new ServerSocket(0)) {
      int port = busy.getLocalPort();
      assertFalse(CheckPort.available(port));
      int next = CheckPort.getNextAvailable(port);
      assertTrue(next > port);
      assertTrue(CheckPort.available(next));
    }
  }

  @Test
  void rejectsBadRangesAndBusyRange() throws Exception {
    assertThrows(IllegalArgumentException.class, () -> CheckPort.available(-1));
    assertThrows(IllegalArgumentException.class, () -> CheckPort.getNextAvailable(-1));
    assertThrows(IllegalArgumentException.class, () -> CheckPort.getNextAvailable(2000, 1999));
    try (ServerSocket busy = new ServerSocket(0)) {
      int port = busy.getLocalPort();
      assertThrows(NoSuchElementException.class, () -> CheckPort.getNextAvailable(port, port));
    }
  }
}
