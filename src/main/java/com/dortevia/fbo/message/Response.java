/*
 * Describes the API reply as a whole: an overall status, the session ticket, and the answers of
 * the individual requests, reached by their position. getXml and getJson render the same content,
 * so a change to the layout of one needs the same change in the other.
 */
package com.dortevia.fbo.message;

import com.dortevia.fbo.message.response.ResponseBase;

import java.io.Serializable;

/**
 * The reply to an XML/JSON API call: an overall status, the session ticket, and the responses of
 * the requests that were run, written as the FbiXml (or FbiJson) document the API answers with.
 */
public interface Response extends Serializable {

    /** The overall status code (an {@code FbiMessage} id, 1000 for success). */
    int getStatusCode();

    /**
     * Holds only the overall code; each ResponseBase reached through getResponse carries its own.
     */
    void setStatusCode(int statusCode);

    String getStatusMessage();

    void setStatusMessage(String statusMessage);

    Ticket getConnectionTicket();

    /**
     * Null is allowed, and the XML then has no ticket part.
     */
    void setConnectionTicket(Ticket connectionTicket);

    /**
     * The response of the request at the given position.
     *
     * @throws IndexOutOfBoundsException when there is no response at that position
     */
    ResponseBase getResponse(int index);

    /**
     * The reply as XML: {@code <FbiXml><Ticket><UserID>1</UserID><Key>...</Key></Ticket>
     * <FbiMsgsRs statusCode="1000">...responses...</FbiMsgsRs></FbiXml>}; the Ticket element is
     * left out when there is no ticket.
     */
    String getXml();

    /**
     * The same document with the root element FbiJson, ready to be turned into JSON by an XML to
     * JSON conversion, as the API's JSON replies are made.
     */
    String getJson();
}
