/*
 * Stand-in for com.dortevia.qbfc.jibx.creditmemo.CreditMemoAddRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.creditmemo;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a credit memo.
 */
public class CreditMemoAddRq extends RequestBase {

    private CreditMemoAdd creditMemoAdd;

    public void setCreditMemoAdd(CreditMemoAdd creditMemoAdd) {
        this.creditMemoAdd = creditMemoAdd;
    }
}
