/*
 * Stand-in for com.dortevia.qbfc.jibx.bill.BillAddRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.bill;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a bill add.
 */
public class BillAddRs extends ResponseBase {

    private BillRet billRet;

    public BillRet getBillRet() {
        return billRet;
    }
}
