/*
 * Accepts TCP connections on one port and gives each accepted socket its own IPSourceProxy thread.
 * Every proxy shares the same source list, outbound queue, engine name and keys. Accept waits are
 * capped so that the loop checks the stop flag again at least every TIMEOUT milliseconds. When the
 * loop ends, the socket is closed and Eve's socket-server status is set to "Stopped".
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

/**
 * Listener thread to accept connections over IP sockets
 *
 */
public class IPSocketServer extends Stoppable {

	/**
	 * Accept timeout in milliseconds, so a stop request may take up to 10 seconds to take effect.
	 */
	private static final int TIMEOUT = 10000;

	private int portNumber;
	private SourceList sources;
	private OrderedEventQueue outBox;

	private String server;

	private Keys keys;

	public IPSocketServer(int portNumber, SourceList sourceList, OrderedEventQueue outbound, String engineName, Keys keys) {
		this.portNumber = portNumber;
		this.keys = keys;
		server = engineName;
		sources = sourceList;
		outBox = outbound;
	}

	/**
	 * @see com.peldatec.eve.Stoppable#run()
	 */
	@Override
	public void run() {
		FBLogger.info("IP Socket Server Started");
		Eve.addStartCount();
		try (ServerSocket s = getServerSocket()) {
			s.setSoTimeout(TIMEOUT);
			while (!isStopRequested()) {
				try {
					// When TIMEOUT elapses, accept throws SocketTimeoutException, an IOException.
					// It is caught below and the loop goes round again, and any other accept
					// IOException is handled the same way.
					Socket incoming = s.accept();
					FBLogger.info("Got new connection, spawning a new proxy");
					IPSourceProxy proxy = new IPSourceProxy(sources, outBox, incoming, server, keys);
					// Each connection gets its own thread, so a slow client does not hold up
					// further accepts.
					Thread thread = new Thread(proxy, "IPSourceProxy");
					thread.start();
				} catch (IOException ignore) {
					// timed out
					FBLogger.debug("Timed out waiting for connection");
				}
			}
		} catch (BindException e) {
			FBLogger.error("\n\n" + e.getMessage() + "\nCheck to see if another instance of the server is already running.\n\n", e);
			// Terminates the whole process, so the status update at the end of run is skipped on
			// this path.
			System.exit(0);
		} catch (Exception e) {
			FBLogger.error("IP Socket Server caught an exception", e);
		}
		FBLogger.info("IP Socket Server Stopped");
		SpringFactoryEve.getBean(Eve.class).setStatusSocketServer("Stopped");
	}

	/**
	 * Opens the server socket on the configured port.
	 */
	protected ServerSocket getServerSocket() throws IOException {
		try {
			return new ServerSocket(portNumber);
		} catch (IOException e) {
			// A BindException is an IOException, so it passes through unchanged here and reaches
			// run's BindException handler.
			throw e;
		} catch (SecurityException | IllegalArgumentException e) {
			FBLogger.error(e.getMessage(), e);
			// Security and out-of-range-port errors are wrapped so that callers deal with a single
			// checked exception type.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * @see com.peldatec.eve.Stoppable#getLock()
	 */
	protected final Object getLock() {
		return null;
	}
}
