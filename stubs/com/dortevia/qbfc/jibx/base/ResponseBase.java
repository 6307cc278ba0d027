/*
 * Stand-in for com.dortevia.qbfc.jibx.base.ResponseBase, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. It is the common type of every
 * answer QuickBooks gives to a request.
 */
package com.dortevia.qbfc.jibx.base;

/**
 * The answer to one request of a qbXML message, with the status QuickBooks reports for it: code 0
 * is success, 1 means nothing matched a query, and the 3000s are errors (see QbStatusConst).
 */
public abstract class ResponseBase {

    private int statusCode;
    private String statusMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
