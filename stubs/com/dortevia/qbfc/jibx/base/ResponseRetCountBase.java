/*
 * Stand-in for com.dortevia.qbfc.jibx.base.ResponseRetCountBase, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves. It is the common type of
 * the answers to queries.
 */
package com.dortevia.qbfc.jibx.base;

/**
 * The answer to a query. When the query ran through an iterator it also tells the iterator's ID
 * and how many records remain to be read after this chunk.
 */
public abstract class ResponseRetCountBase extends ResponseBase {

    private Integer iteratorRemainingCount;
    private String iteratorID;

    public Integer getIteratorRemainingCount() {
        return iteratorRemainingCount;
    }

    public String getIteratorID() {
        return iteratorID;
    }
}
