/*
 * Stand-in for com.dortevia.qbfc.jibx.bill.BillAddRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.bill;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a bill.
 */
public class BillAddRq extends RequestBase {

    private BillAdd billAdd;

    public BillAdd getBillAdd() {
        return billAdd;
    }

    public void setBillAdd(BillAdd billAdd) {
        this.billAdd = billAdd;
    }
}
