/*
 * Stand-in for com.dortevia.qbfc.jibx.creditmemo.CreditMemoAddRs, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.creditmemo;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a credit memo add.
 */
public class CreditMemoAddRs extends ResponseBase {

    private CreditMemoRet creditMemoRet;

    public CreditMemoRet getCreditMemoRet() {
        return creditMemoRet;
    }
}
