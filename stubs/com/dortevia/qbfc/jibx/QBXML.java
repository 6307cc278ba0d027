/*
 * Stand-in for com.dortevia.qbfc.jibx.QBXML, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves. It is one qbXML document: the requests the
 * program sends and, on the document the connector gives back, the answers of QuickBooks.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.RequestBase;
import com.dortevia.qbfc.jibx.base.ResponseBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A qbXML message. The program builds one with its first request and adds further requests; the
 * connector sends it and returns a message holding one answer per request, in request order, so
 * the answer to the n-th request is at index n.
 */
public class QBXML {

    private final QBXMLMsgsRq qbxmlMsgsRq;
    private final List<ResponseBase> responseList = new ArrayList<>();

    /**
     * A message with this first request. The request may still be filled in after the message is
     * built: the message holds the request object itself.
     */
    public QBXML(RequestBase request, QBXMLMsgsRq.OnError onError) {
        qbxmlMsgsRq = new QBXMLMsgsRq(onError);
        qbxmlMsgsRq.addRequest(request);
    }

    /**
     * Adds a request after those already in the message.
     */
    public void addRequest(RequestBase request) {
        qbxmlMsgsRq.addRequest(request);
    }

    public QBXMLMsgsRq getQBXMLMsgsRq() {
        return qbxmlMsgsRq;
    }

    /**
     * The first answer of the given type, or null when the message holds none.
     */
    public <T extends ResponseBase> T getResponse(Class<T> type) {
        for (ResponseBase response : responseList) {
            if (type.isInstance(response)) {
                return type.cast(response);
            }
        }
        return null;
    }

    /**
     * The answer at the index, or null when there is no answer there or it is of another type.
     */
    public <T extends ResponseBase> T getResponse(int index, Class<T> type) {
        if (index < 0 || index >= responseList.size()) {
            return null;
        }
        ResponseBase response = responseList.get(index);
        return type.isInstance(response) ? type.cast(response) : null;
    }

    /**
     * The number of answers in the message.
     */
    public int getResponseSize() {
        return responseList.size();
    }
}
