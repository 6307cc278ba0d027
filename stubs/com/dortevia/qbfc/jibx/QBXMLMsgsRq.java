/*
 * Stand-in for com.dortevia.qbfc.jibx.QBXMLMsgsRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. It is the request part of a qbXML
 * message.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.RequestBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests of one qbXML message, in the order QuickBooks processes them, and what QuickBooks
 * does with the remaining requests when one of them fails.
 */
public class QBXMLMsgsRq {

    /**
     * The values of the qbXML onError attribute.
     */
    public enum OnError {
        /**
         * QuickBooks skips the requests after a failed one; each skipped request is answered with
         * status 3231 (not processed).
         */
        STOP_ON_ERROR("stopOnError"),
        /**
         * QuickBooks processes every request whatever the outcome of the others.
         */
        CONTINUE_ON_ERROR("continueOnError");

        private final String value;

        OnError(String value) {
            this.value = value;
        }

        /**
         * The value as qbXML writes it in the onError attribute.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    private final OnError onError;
    private final List<RequestBase> requestList = new ArrayList<>();

    public QBXMLMsgsRq(OnError onError) {
        this.onError = onError;
    }

    public OnError getOnError() {
        return onError;
    }

    /**
     * The requests in the order they were added.
     */
    public List<RequestBase> getRequestList() {
        return requestList;
    }

    void addRequest(RequestBase request) {
        requestList.add(request);
    }
}
