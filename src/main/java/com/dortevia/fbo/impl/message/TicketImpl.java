/*
 * Carries a session's ticket, holding the key text that names the session and the id of the user
 * it belongs to, each with a plain getter and setter.
 */
package com.dortevia.fbo.impl.message;

import com.dortevia.fbo.message.Ticket;

/**
 * The {@link Ticket} held in plain fields; it travels to clients by serialization.
 */
public class TicketImpl implements Ticket {

    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * userID is a primitive int, so a ticket whose user was never set reports user 0.
     */
    private int userID;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getUserID() {
        return userID;
    }

    @Override
    public void setUserID(int userID) {
        this.userID = userID;
    }
}
