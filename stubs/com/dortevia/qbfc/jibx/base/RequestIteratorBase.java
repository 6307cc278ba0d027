/*
 * Stand-in for com.dortevia.qbfc.jibx.base.RequestIteratorBase, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves. It is the common type of the
 * queries that QuickBooks can answer in chunks.
 */
package com.dortevia.qbfc.jibx.base;

/**
 * A query that reads its records through a QuickBooks iterator: the first request starts the
 * iterator, the following ones continue it by its ID, and a stop request closes it early.
 */
public abstract class RequestIteratorBase extends RequestBase {

    private Iterator iterator;
    private String iteratorID;

    public void setIterator(Iterator iterator) {
        this.iterator = iterator;
    }

    public void setIteratorID(String iteratorID) {
        this.iteratorID = iteratorID;
    }
}
