package com.e1c.core.net;

import com.e1c.core.log.LogTools;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

public final class CheckPort {
  static final Logger LOG = LogTools.getLogger(CheckPort.class);

  public static final int USHORT_MAX=0xFFFF;

  /**
   * The lock serializes checks within this JVM only. Other processes can still take a port between
   * the check and its use.
   */
  public synchronized static int getNextAvailable(int fromPort) {
    return getNextAvailable(fromPort, USHORT_MAX);
  }

  public synchronized static int getNextAvailable(int fromPort, int toPort) {
    // toPort is not checked here. A value above 65535 makes available() throw once the loop passes
    // 65535.
    if ((fromPort < 0) || (fromPort > USHORT_MAX) || (fromPort > toPort)) {
      throw new IllegalArgumentException("From port number not in valid range: " + fromPort);
    } else {
      for (int i = fromPort; (i <= toPort); i++) {
        if (available(i)) {
          LOG.info("getNextAvailable(" + fromPort + ", " + toPort + ") -> " + i);
          return i;
        }
      }
    }
    // Reached only when every port in the range is busy.
    throw new NoSuchElementException("Could not find an available port above " + fromPort);
  }

  /**
   * Doesn't provide a guarantee that the port is actually available in the future, this process is also
   * prone to an unlikely scenario where another application steals the port just after checking it for
   * availability.
   * @param port
   * @return true if the port is free for both TCP and UDP
   */
  public static boolean available(int port) {
    if ((port < 0) || (port > USHORT_MAX)) {
      throw new IllegalArgumentException("The port number not in valid range: " + port);
    }
    // The port counts as free only if both a TCP and a UDP socket bind to it. Both sockets are
    // closed before returning, so the port is released again.
    try (ServerSocket s=new ServerSocket(port)) {
      s.setReuseAddress(true);
      try (DatagramSocket ds=new DatagramSocket(port)) {
        ds.setReuseAddress(true);
        //now we know about two port for tcp and udp is free
        return true;
      }
    } catch (IOException e) {
      // port is busy
    }
    return false;
  }

}
