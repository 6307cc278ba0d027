/*
 * Stand-in for com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAddRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesreceipt;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a sales receipt add.
 */
public class SalesReceiptAddRs extends ResponseBase {

    private SalesReceiptRet salesReceiptRet;

    public SalesReceiptRet getSalesReceiptRet() {
        return salesReceiptRet;
    }
}
