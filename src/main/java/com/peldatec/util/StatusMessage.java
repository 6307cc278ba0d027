package com.peldatec.util;

/**
 * Receives the connection status messages of the client, e.g. a status bar that shows them.
 */
public interface StatusMessage {

    /**
     * Shows the message.
     */
    void setMessage(String message);
}
