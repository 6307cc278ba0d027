/*
 * Stand-in for the Google Checkout client library; the service has been shut down, so no cart can
 * be posted. Only the members the program uses.
 */
package com.google.checkout.sdk.domain;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * When a cart stops being payable.
 */
public class CartExpiration {

    private XMLGregorianCalendar goodUntilDate;

    public XMLGregorianCalendar getGoodUntilDate() {
        return goodUntilDate;
    }

    public void setGoodUntilDate(XMLGregorianCalendar goodUntilDate) {
        this.goodUntilDate = goodUntilDate;
    }
}
