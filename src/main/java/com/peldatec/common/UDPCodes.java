package com.peldatec.common;

/**
 * String markers for request and response datagrams, and the fixed packet size.
 */
public interface UDPCodes {

	/** Datagram should be treated as a request */
	public static final String UDP_REQUEST = "request";

	/** Datagram should be treated as a response */
	public static final String UDP_RESPONSE = "response";

	/** Appended to local address to get broadcast address */
	public static final String BROADCAST_ADDRESS = "255";

	/** Datagram Packet size */
	public static final int PACKET_SIZE = 1024;


}
