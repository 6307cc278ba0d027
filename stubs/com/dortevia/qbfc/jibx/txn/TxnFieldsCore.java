/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnFieldsCore, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The common fields of a returned sales order: terms, sales rep, FOB and purchase order number.
 */
public class TxnFieldsCore {

    private String PONumber;
    private GenericListRef termsRef;
    private GenericListRef salesRepRef;
    private String FOB;

    public String getPONumber() {
        return PONumber;
    }

    public GenericListRef getTermsRef() {
        return termsRef;
    }

    public GenericListRef getSalesRepRef() {
        return salesRepRef;
    }

    public String getFOB() {
        return FOB;
    }
}
