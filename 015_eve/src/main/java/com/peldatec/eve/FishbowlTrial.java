/*
 * Starts the server executable from server/bin under the current directory, waits until something
 * accepts connections on localhost port 28192, then starts the client executable from client/bin.
 * Each process runs with its own bin folder as working directory. A failure to start the server
 * ends the launcher before the client is tried, but a server that is absent is simply skipped.
 */
package com.peldatec.eve;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class FishbowlTrial {

    /**
     * Each round sleeps 3 seconds, then tries to connect with a 20-second timeout; a failure adds
     * 1 more second and counts toward the limit of 20. The first successful connection returns at
     * once. After 20 failures, or on interruption, it also returns, so the client is launched
     * anyway. The worst case is about 20 × (3 + 20 + 1) = 480 seconds.
     */
    private static void checkServer() {
        try {
            int times = 0;
            while (times < 20) {
                TimeUnit.SECONDS.sleep(3);
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress("localhost", 28192), new Long(TimeUnit.SECONDS.toMillis(20)).intValue());
                    if (s.isConnected()) {
                        return;
                    }
                } catch (Exception ignore) {
                    times++;
                    TimeUnit.SECONDS.sleep(1);
                }
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    public static void main(String[] args) throws IOException {
        // new File("") resolves to the directory the launcher was started from.
        String installPath = new File("").getCanonicalPath();

        File workingDirServer = new File(installPath + File.separator + "server" + File.separator + "bin" + File.separator);
        File runServer = new File(workingDirServer.getCanonicalPath() + File.separator + "Fishbowl Server.exe");
        try {
            if (runServer.exists()) {
                Runtime.getRuntime().exec(new String[] { runServer.getCanonicalPath() }, null, workingDirServer);
            }
        } catch (IOException e) {
            System.err.println("Failed to load server.");
            System.err.println("Working Directory: " + workingDirServer.getAbsolutePath());
            System.err.println("Server: " + runServer.getCanonicalPath());
            e.printStackTrace();
            return;
        }
        File workingDirClient = new File(installPath + File.separator + "client" + File.separator + "bin" + File.separator);
        File runClient = new File(workingDirClient.getCanonicalPath() + File.separator + "Fishbowl Client.exe");
        try {
            if (runClient.exists()) {
                checkServer();
                Runtime.getRuntime().exec(new String[] { runClient.getCanonicalPath() }, null, workingDirClient);
            }
        } catch (IOException e) {
            System.err.println("Failed to load client.");
            System.err.println("Working Directory: " + workingDirClient.getCanonicalPath());
            System.err.println("Client: " + runClient.getCanonicalPath());
            e.printStackTrace();
        }
    }
}
