package com.peldatec.client.common;

import com.peldatec.common.UDPCodes;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.JLookupComboBox;
import com.jdc.components.ListItem;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to provide quick system setup for client connections. It sends a broadcast message on the local
 * LAN and lists the servers that respond.
 */
public class UDPServerFinder implements Runnable, UDPCodes {

	/**
	 * The logger for this class
	 */
	private static final Logger LOGGER = FBLogger.getLogger(UDPServerFinder.class);

	/**
	 * Finds servers by UDP broadcast. run() opens the socket and gathers replies, and sendRequest
	 * sends the probe once the socket exists.
	 */
	private int portNumber = 0;
	private JLookupComboBox comboBox = null;
	private DatagramSocket ds = null;
	/**
	 * Lock and signal object that makes sendRequest wait until run() has created and set up the
	 * socket.
	 */
	private final Object ob = new Object();
	/**
	 * Set when run() has ended, so a sendRequest that comes after a failed socket set-up does not
	 * wait.
	 */
	private boolean finished = false;

	/**
	 * @param portNumber The portnumber to send out the client origination requests on.
	 * @param comboBox The combo box to place the results in.
	 */
	public UDPServerFinder(final int portNumber, final JLookupComboBox comboBox) {
		this.portNumber = portNumber;
		this.comboBox = comboBox;
	}

	/**
	 * broadcasts a request out to the local LAN asking servers on the configured port to respond to this broadcast
	 * request.
	 */
	public void sendRequest() {

		try {
			// Sends to the limited broadcast address, which stays within the local network, unless the
			// client settings name another address to ask.
			final InetAddress address = InetAddress.getByName(ClientProperties.getProperty("ServerSearchAddress", "255.255.255.255"));
			final DatagramPacket out = new DatagramPacket(new byte[1024], 1024, address, this.portNumber);
			out.setData("request".getBytes());
			out.setLength("request".length());
			// Checks ds under the lock, so a notification from run() cannot be missed.
			synchronized (this.ob) {
				if (this.ds == null && !this.finished) {
					// Waits without a timeout. If run() fails to set up the socket, it notifies
					// without setting ds, and no request is sent.
					this.ob.wait();
				}
			}
			if (this.ds != null) {
				this.ds.send(out);
			}
		} catch (final Exception e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		try {
			int i = 0;
			final DatagramSocket socket;
			try {
				socket = new DatagramSocket();
			} catch (final BindException ignore) {
				// no socket available, so offer the local address instead
				final ServerListItem dli = new ServerListItem(null, null, 0);
				this.comboBox.addItem(dli);
				return;
			}
			// the socket is ready, so let any waiting request go ahead
			synchronized (this.ob) {
				this.ds = socket;
				// A 3-second receive timeout, so each silent wait counts toward the 10-miss limit
				// below.
				this.ds.setSoTimeout(3000);
				this.ds.setBroadcast(true);
				this.ob.notifyAll();
			}
			final DatagramPacket out = new DatagramPacket(new byte[1024], 1024);

			// stop after 10 failed or timed out receives
			while (i < 10) {
				try {
					// block and wait to receive one of the responses from the servers
					this.ds.receive(out);

					final String data = new String(out.getData(), 0, out.getLength(), "UTF-8");
					if (data.startsWith("response")) {
						String nm = null;
						// A reply of "response" followed by a separator and a name shows that
						// name. "response" alone gives a null name, shown as the address.
						if (data.length() > "response".length()) {
							nm = data.substring("response".length() + 1);
						}
						// The ID is the current failure count, so several servers can share the
						// same ID.
						final ServerListItem dli = new ServerListItem(nm, out.getAddress(), i);

						// Combo box changes go to the Swing event thread.
						SwingUtilities.invokeLater(new SwingAdder(dli));
					}
				} catch (final Exception ignore) {
					// ignore the exception and move on
					i++;
				}
			}

		} catch (final Exception e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
		} finally {
			synchronized (this.ob) {
				this.finished = true;
				this.ob.notifyAll();
			}
		}
	}

	/**
	 * Adds the dlis to the referenced combo box.
	 */
	private class SwingAdder implements Runnable {
		private ServerListItem sli = null;

		/**
		 * Constructs a new SwingAdder object.
		 * 
		 * @param sli ServerListItem
		 */
		public SwingAdder(final ServerListItem sli) {
			this.sli = sli;
		}

		/**
		 * Main processing method for the SwingAdder object
		 */
		@Override
		public void run() {

			UDPServerFinder.this.comboBox.addItem(this.sli);
			// Selects the first server that arrives, so a choice appears without user action.
			if (UDPServerFinder.this.comboBox.getModel().getSize() == 1) {
				UDPServerFinder.this.comboBox.setSelectedItem(this.sli);
			}

		}
	}

	public class ServerListItem implements ListItem {

		private String name;
		private int ID;
		private InetAddress address;

		public ServerListItem(final String name, final InetAddress address, final int ID) {
			setValue(address);
			this.name = name;
			this.ID = ID;

		}

		public int getID() {
			return this.ID;
		}

		public Object getValue() {
			// Throws NullPointerException if the local host could not be resolved and the address
			// stayed null.
			return this.address.getHostAddress();
		}

		public void setID(final int id) {
			this.ID = id;
		}

		public void setValue(final Object obj) {
			// always use the local address if there is no inet address available
			if (obj != null && obj instanceof InetAddress) {
				this.address = (InetAddress) obj;
			} else {
				try {
					this.address = InetAddress.getLocalHost();
				} catch (final UnknownHostException e) {
					// ignore
				}
			}
		}

		@Override
		public String toString() {
			if (this.address != null) {
				if (this.name == null) {
					return this.address.getHostAddress();
				}
				return this.name + " (" + this.address.getHostAddress() + ")";
			}
			// Shown only when no address could be resolved at all.
			return "localhost";
		}

		public String getName() {
			return this.name;
		}
	}

}
