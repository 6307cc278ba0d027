/*
 * Supplies a SourceProxy with the data streams of one accepted TCP socket, plus the remote host
 * address. setSocket, called from the constructor, sets a read timeout, records the address and
 * wraps the socket streams in buffered data streams. getInput and getOutput then hand those
 * streams to the SourceProxy logic.
 */
package com.peldatec.eve.io;

import com.peldatec.client.common.Keys;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IPSourceProxy extends SourceProxy {
    private static final Logger LOGGER = FBLogger.getLogger(IPSourceProxy.class);
    /**
     * transient keeps the socket and streams out of Java serialization.
     */
    transient private Socket socket = null;
    transient private DataInputStream in = null;
    transient private DataOutputStream out = null;
    /**
     * Stays "" if setSocket fails before reading the address.
     */
    private String address = "";

    public IPSourceProxy(SourceList sources, OrderedEventQueue outbound, Socket socket, String server, Keys keys) {
        super(sources, outbound, server, keys);
        setSocket(socket);
    }

    protected Socket getSocket() {
        return socket;
    }

    protected void setSocket(Socket newSocket) {
        try {
            long timeout = TimeUnit.SECONDS.toMillis(1);
            // One second is 1000 ms, so a read blocks at most that long before throwing
            // SocketTimeoutException.
            newSocket.setSoTimeout(Long.valueOf(timeout).intValue());
            socket = newSocket;
            address = socket.getInetAddress().getHostAddress();
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (Exception e) {
            in = null;
            // On any failure both streams are null, and getInput and getOutput then return null;
            // socket and address may already be set if the failure came after them.
            out = null;
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    @Override
    protected DataOutputStream getOutput() {
        return out;
    }

    @Override
    protected DataInputStream getInput() {
        return in;
    }

    @Override
    public String getAddress() {
        return address;
    }


}
