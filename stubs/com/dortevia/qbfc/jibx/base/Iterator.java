/*
 * Stand-in for com.dortevia.qbfc.jibx.base.Iterator, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. Its constants are the values of
 * the qbXML iterator attribute.
 */
package com.dortevia.qbfc.jibx.base;

/**
 * What an iterating query asks of its QuickBooks iterator.
 */
public enum Iterator {
    START("Start"),
    CONTINUE("Continue"),
    STOP("Stop");

    private final String value;

    Iterator(String value) {
        this.value = value;
    }

    /**
     * The value as qbXML writes it in the iterator attribute.
     */
    @Override
    public String toString() {
        return value;
    }
}
