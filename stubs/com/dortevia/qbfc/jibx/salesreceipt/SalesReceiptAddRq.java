/*
 * Stand-in for com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAddRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesreceipt;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a sales receipt.
 */
public class SalesReceiptAddRq extends RequestBase {

    private SalesReceiptAdd salesReceiptAdd;

    public void setSalesReceiptAdd(SalesReceiptAdd salesReceiptAdd) {
        this.salesReceiptAdd = salesReceiptAdd;
    }
}
