/*
 * Stand-in for com.dortevia.qbfc.jibx.TermsRef, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A reference to payment terms.
 */
public class TermsRef {

    private SimpleListRef simpleListRef;

    public SimpleListRef getSimpleListRef() {
        return simpleListRef;
    }

    public void setSimpleListRef(SimpleListRef simpleListRef) {
        this.simpleListRef = simpleListRef;
    }
}
