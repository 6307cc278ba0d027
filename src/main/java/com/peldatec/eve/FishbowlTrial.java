/*
 * Starts a server executable and then a client executable from folders under the current working
 * directory. main launches the server if it exists. Only if the client executable exists does it
 * call checkServer, which blocks until a local port accepts a connection or the retries run out.
 * The client is then started whichever way the wait ended. Launch failures are printed to standard
 * error, and a server launch failure ends main before the client step.
 */
package com.peldatec.eve;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class FishbowlTrial {

    /**
     * Each pass sleeps 3 seconds, then tries port 28192 with a 20-second timeout, and a failure
     * adds another second. Twenty failures therefore take at least 80 seconds plus connect time.
     * The method returns silently on success, on exhaustion or on interruption.
     */
    private static void checkServer() {
        try
        {
            int times = 0;
            while (times < 20)
            {
                TimeUnit.SECONDS.sleep(3);

                try (Socket s = new Socket()) {
                    // try to open a specified socket
                    s.connect(new InetSocketAddress("localhost", 28192), Long.valueOf(TimeUnit.SECONDS.toMillis(20)).intValue());

                    if (s.isConnected())
                    {
                        return;
                    }

                } catch (Exception ignore) {
                    times++;
                    TimeUnit.SECONDS.sleep(1);
                }
            }
        } catch (InterruptedException ignore) {}
    }

	public static void main(String[] args) throws IOException {
        // start server, then launch client once the server accepts connections
	    String installPath = new File("").getCanonicalPath(); // current working directory
	    File workingDirServer = new File(installPath+File.separator+"server"+File.separator+"bin"+File.separator);
	    File  runServer = new File(workingDirServer.getCanonicalPath()+ File.separator
                +"Fishbowl Server.exe");
        try {
            if(runServer.exists()){
                // exec starts the process without waiting for it, and the returned Process is not
                // kept.
                Runtime.getRuntime().exec(new String[]{ runServer.getCanonicalPath() }, null, workingDirServer);
            }
        } catch (IOException e) {
            System.err.println("Failed to load server.");
            System.err.println("Working Directory: "+workingDirServer.getAbsolutePath());
            System.err.println("Server: "+ runServer.getCanonicalPath());
            e.printStackTrace();
            return;
        }

        File workingDirClient = new File(installPath+File.separator+"client"+File.separator+"bin"+File.separator);
        File runClient = new File(workingDirClient.getCanonicalPath()+ File.separator+"Fishbowl Client.exe");
        try {
            // start client
            if(runClient.exists()){
                // If the server executable was absent, nothing is listening, and this wait runs
                // through all twenty retries before the client starts.
                checkServer();
                Runtime.getRuntime().exec(new String[]{runClient.getCanonicalPath() }, null, workingDirClient);
            }
        } catch (IOException e){
            System.err.println("Failed to load client.");
            System.err.println("Working Directory: "+workingDirClient.getCanonicalPath());
            System.err.println("Client: "+ runClient.getCanonicalPath());
            e.printStackTrace();
        }
    }
}
