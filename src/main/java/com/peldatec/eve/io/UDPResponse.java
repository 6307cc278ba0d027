/*
 * Answers one UDP discovery datagram on its own thread. If the payload starts with "request", it
 * replies "response:" plus the company.name system property. The reply goes out by reusing the
 * received packet, whose address and port still point at the sender.
 */
package com.peldatec.eve.io;

import com.peldatec.common.UDPCodes;
import com.dortevia.util.logging.FBLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UDPResponse
		implements Runnable, UDPCodes {
	private static final Logger LOGGER = FBLogger.getLogger(UDPResponse.class);
	private DatagramSocket ds = null;
	private DatagramPacket request = null;

	public UDPResponse(DatagramPacket incoming, DatagramSocket sender) {
		ds = sender;
		request = incoming;
	}

	@Override
	public void run() {
		try {
			// read incoming request
			String command = new String(request.getData());

			// answer with the company name
			if (command.startsWith("request")) {
				// If the property is unset, string concatenation gives "response:null".
				String returnData = "response:" + System.getProperty("company.name");
				byte[] returnBytes = returnData.getBytes();
				request.setData(returnBytes);
				request.setLength(returnBytes.length);

				// Sent on the server's shared socket, so the reply leaves from the port the
				// request arrived on.
				ds.send(request);
			}
		} catch (Exception e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
		}
	}

}
