/*
 * Collects the responses of one call in a list that handlers append to, then builds the whole
 * document each time getXml or getJson is called. Both methods call write, and the only difference
 * between them is the root element's name.
 */
package com.dortevia.fbo.impl.message.response;

import com.dortevia.fbo.message.Response;
import com.dortevia.fbo.message.Ticket;
import com.dortevia.fbo.message.response.ResponseBase;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * The reply to an API call. The handler that runs a request adds its response to the response
 * list; the reply is then written as one document holding the ticket and every response in order.
 */
public class MasterResponseImpl implements Response {

    private static final long serialVersionUID = 1L;

    private static final String XML_ROOT = "FbiXml";
    private static final String JSON_ROOT = "FbiJson";

    /**
     * statusCode starts at 0 and statusMessage at null until the caller sets them.
     */
    private int statusCode;
    private String statusMessage;
    private Ticket connectionTicket;
    /**
     * The list is final and never cleared, so one instance serves one reply. A response added
     * twice is written twice.
     */
    private final List<ResponseBase> responseList = new ArrayList<>();

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public Ticket getConnectionTicket() {
        return connectionTicket;
    }

    @Override
    public void setConnectionTicket(Ticket connectionTicket) {
        this.connectionTicket = connectionTicket;
    }

    /**
     * The responses of the requests, in the order they were run; handlers add to this list.
     */
    public List<ResponseBase> getResponseList() {
        return responseList;
    }

    @Override
    public ResponseBase getResponse(int index) {
        // An index outside the list makes List.get throw IndexOutOfBoundsException.
        return responseList.get(index);
    }

    @Override
    public String getXml() {
        return write(XML_ROOT);
    }

    /**
     * Produces the same XML element tree as getXml, only under the root FbiJson instead of FbiXml;
     * no conversion to JSON syntax happens here.
     */
    @Override
    public String getJson() {
        return write(JSON_ROOT);
    }

    /**
     * Writes the document without an XML declaration and without indentation, as the socket
     * replies are written.
     */
    private String write(String rootName) {
        Element root = new Element(rootName);
        // Without a ticket, the Ticket element is left out entirely and the root holds only
        // FbiMsgsRs.
        if (connectionTicket != null) {
            Element ticket = new Element("Ticket");
            ticket.addContent(new Element("UserID").setText(String.valueOf(connectionTicket.getUserID())));
            ticket.addContent(new Element("Key").setText(connectionTicket.getKey()));
            root.addContent(ticket);
        }
        Element messages = new Element("FbiMsgsRs");
        messages.setAttribute("statusCode", String.valueOf(statusCode));
        if (statusMessage != null) {
            messages.setAttribute("statusMessage", statusMessage);
        }
        for (ResponseBase response : responseList) {
            messages.addContent(response.toXmlElement());
        }
        root.addContent(messages);
        // For example, a ticket with user 5 and key "k", no responses and the default status gives
        // FbiXml holding Ticket (UserID 5, Key k), then an FbiMsgsRs with statusCode "0" and no
        // children, all on one line.
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat().setOmitDeclaration(true));
        return outputter.outputString(new Document(root));
    }
}
