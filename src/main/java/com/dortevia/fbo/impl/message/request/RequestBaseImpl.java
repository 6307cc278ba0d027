/*
 * Holds the ticket key of the session a request belongs to. Every request class here extends it,
 * so each one carries that key through the same getter and setter.
 */
package com.dortevia.fbo.impl.message.request;

import com.dortevia.fbo.message.request.RequestBase;

import java.io.Serializable;

/**
 * A request that carries nothing but the session's ticket key (e.g. a logout); the base of the
 * other requests.
 */
public class RequestBaseImpl implements RequestBase, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key starts null until the caller sets it.
     */
    private String ticketKey;

    public String getTicketKey() {
        return ticketKey;
    }

    public void setTicketKey(String ticketKey) {
        this.ticketKey = ticketKey;
    }
}
