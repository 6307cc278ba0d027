/*
 * Accepts TCP client connections on a fixed port and hands each one to a new IPSourceProxy running
 * on its own thread. Every proxy shares the SourceList, outbound event queue, engine name and keys
 * given to the constructor. run loops until a stop is requested, and an accept timeout lets it
 * re-check that flag. A bind failure exits the process. Any other failure ends the loop and sets
 * the server status to "Stopped".
 */
package com.peldatec.eve.io;

import com.peldatec.client.common.Keys;
import com.peldatec.eve.Eve;
import com.peldatec.eve.Stoppable;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IPSocketServer extends Stoppable {
    /**
     * Accept timeout in milliseconds, so after a stop request the loop ends within about 10
     * seconds.
     */
    private static final int TIMEOUT = 10000;
    private static final Logger LOGGER = FBLogger.getLogger(IPSocketServer.class);

    private int portNumber = 0;
    private SourceList sources = null;
    private OrderedEventQueue outBox = null;
    private String server = null;
    private Keys keys = null;

    public IPSocketServer(int portNumber, SourceList sourceList, OrderedEventQueue outbound, String engineName, Keys keys) {
        this.portNumber = portNumber;
        this.keys = keys;
        this.server = engineName;
        this.sources = sourceList;
        this.outBox = outbound;
    }

    @Override
    public void run() {
        LOGGER.info("IP Socket Server Started");
        // The start count is raised before the port is bound, so it still counts a start whose
        // bind then fails.
        Eve.addStartCount();
        // try-with-resources closes the listening socket however the loop ends.
        try (ServerSocket serverSocket = getServerSocket()) {
            serverSocket.setSoTimeout(TIMEOUT);
            while (!isStopRequested()) {
                try {
                    Socket incoming = serverSocket.accept();
                    LOGGER.log(Level.INFO, "Got new connection, spawning a new proxy");
                    IPSourceProxy proxy = new IPSourceProxy(sources, outBox, incoming, server, keys);
                    Thread thread = new Thread(proxy, "IPSourceProxy");
                    thread.start();
                } catch (IOException i) {
                    LOGGER.log(Level.TRACE, "Timed out waiting for connection");
                }
            }
        } catch (BindException e) {
            // Raised when the port is already bound. System.exit ends the whole JVM, so the status
            // update below is not reached on this path.
            LOGGER.log(Level.ERROR, "\n\n" + e.getMessage() + "\nCheck to see if another instance of the server is already running.\n\n");
            System.exit(0);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, "IP Socket Server caught an exception", e);
        }
        LOGGER.info("IP Socket Server Stopped");
        // Reached after a normal stop or after any exception other than BindException.
        SpringFactoryEve.getBean(Eve.class).setStatusSocketServer("Stopped");
    }

    /**
     * An IOException is rethrown unchanged, and any other exception is logged and wrapped, so
     * callers only ever see an IOException.
     */
    protected ServerSocket getServerSocket() throws IOException {
        try {
            return new ServerSocket(portNumber);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
    }

    protected final Object getLock() {
        return null;
    }

}
