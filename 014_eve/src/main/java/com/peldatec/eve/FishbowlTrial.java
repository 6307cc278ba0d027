package com.peldatec.eve;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class FishbowlTrial {
  // Polls the local server port until it accepts a connection or 20 attempts have failed.
  private static void checkServer() {
    // Any exception outside the connect attempt, such as an interrupted sleep, ends polling
    // silently so the client launch still goes ahead.
    try {
      int i = 0;
      while (i < 20) {
        // Each attempt waits 3 seconds first, so a successful poll still costs at least 3 seconds.
        TimeUnit.SECONDS.sleep(3);
        try (final Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress("localhost", 28192), Long.valueOf(TimeUnit.SECONDS.toMillis(20)).intValue());
          if (socket.isConnected()) break;
        } catch (Exception e) {
          // Just going to keep trying, later.
          i++;
          TimeUnit.SECONDS.sleep(1);
        }
      }
    } catch (Exception e) {
      // Whatever the exception is, we don't care. We're going to attempt to proceed with loading the client.
    }
  }
  public static void main(String[] args) throws IOException {
    // The install path is the process working directory, so the launcher must be started from the
    // install root.
    String installPath = new File("").getCanonicalPath();
    File workingDirServer = new File(installPath + File.separator + "server" + File.separator + "bin" + File.separator);
    File runServer = new File(workingDirServer.getCanonicalPath() + File.separator + "Fishbowl Server.exe");
    try {
      if (runServer.exists()) {
        // Start the Fishbowl server.
        Runtime.getRuntime().exec(new String[] {runServer.getCanonicalPath()}, null, workingDirServer);
      }
    } catch (IOException e) {
      System.err.println("Failed to load server.");
      System.err.println("Working Directory: " + workingDirServer.getAbsolutePath());
      System.err.println("Server: " + runServer.getCanonicalPath());
      e.printStackTrace();
      // A failed server launch stops here and the client is never started. A missing server
      // executable is not an error, and the client still launches.
      return;
    }
    File workingDirClient = new File(installPath + File.separator + "client" + File.separator + "bin" + File.separator);
    File runClient = new File(workingDirClient.getCanonicalPath() + File.separator + "Fishbowl Client.exe");
    try {
      // Server polling only happens when the client executable exists.
      if (runClient.exists()) {
        // Wait for the server to load.
        checkServer();
        // Start the Fishbowl client.
        Runtime.getRuntime().exec(new String[] {runClient.getCanonicalPath()}, null, workingDirClient);
      }
    } catch (IOException e) {
      System.err.println("Failed to load client.");
      System.err.println("Working Directory: " + workingDirClient.getCanonicalPath());
      System.err.println("Client: " + runClient.getCanonicalPath());
      e.printStackTrace();
    }
  }
}
