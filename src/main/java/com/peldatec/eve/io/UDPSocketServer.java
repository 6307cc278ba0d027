/*
 * Listens for UDP datagrams on a port and starts a UDPResponse thread for each one, passing the
 * shared socket for replies. A 30 second receive timeout lets the loop re-check the stop flag.
 * requestStop also closes the socket, so a blocked receive ends at once.
 */
package com.peldatec.eve.io;

import com.peldatec.eve.Stoppable;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UDPSocketServer
		extends Stoppable {
  private static final Logger LOGGER = FBLogger.getLogger(UDPSocketServer.class);

  private static final int TIMEOUT = 30000;
  private int portNumber = 0;
  private DatagramSocket ds = null;

  public UDPSocketServer(int portNumber) {
    this.portNumber = portNumber;
  }

  protected Object getLock() {
    return null;
  }

  @Override
  public void run() {
    LOGGER.log(Level.INFO, "UDP Socket Server Started");
    try {
      this.ds = new DatagramSocket(portNumber);
      ds.setSoTimeout(TIMEOUT);
      while (!isStopRequested()) {
        try {
          // A fresh 1024-byte buffer each time, so response threads never share data; longer
          // datagrams are truncated to 1024 bytes.
          DatagramPacket incoming = new DatagramPacket(new byte[1024], 1024);
          ds.receive(incoming);
          UDPResponse response = new UDPResponse(incoming, ds);
          Thread thread = new Thread(response, "UDPResponse");
          thread.start();
        } catch (IOException i) {
          // allow execution to continue
          LOGGER.log(Level.TRACE, "Timed out waiting for UDP connection");
        }
      }
      // After requestStop this socket is already closed, and DatagramSocket.close does nothing on
      // a closed socket.
      ds.close();
    } catch (Exception e) {
      LOGGER.log(Level.ERROR, "UDP Socket Server caught an exception", e);
    }
    LOGGER.info("UDP Socket Server Stopped");
  }

  @Override
  public void requestStop() {
    // The stop flag is set first, so when closing the socket makes receive throw, the loop sees
    // the flag and exits.
    super.requestStop();
    if (ds != null) {
      ds.close();
    }
  }
}
