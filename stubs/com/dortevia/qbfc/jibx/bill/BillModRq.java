/*
 * Stand-in for com.dortevia.qbfc.jibx.bill.BillModRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.bill;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify a bill.
 */
public class BillModRq extends RequestBase {

    private BillMod billMod;

    public void setBillMod(BillMod billMod) {
        this.billMod = billMod;
    }
}
