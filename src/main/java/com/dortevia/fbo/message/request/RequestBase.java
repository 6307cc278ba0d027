/*
 * Declares only the ticket key accessors that every request type shares.
 */
package com.dortevia.fbo.message.request;

/**
 * A request of the XML/JSON API; every request carries the ticket key of the session it is sent
 * in.
 */
public interface RequestBase {

    String getTicketKey();

    void setTicketKey(String ticketKey);
}
