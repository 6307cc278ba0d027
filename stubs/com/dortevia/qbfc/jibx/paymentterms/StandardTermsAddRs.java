/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.StandardTermsAddRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a standard terms add.
 */
public class StandardTermsAddRs extends ResponseBase {

    private StandardTermsRet standardTermsRet;

    public StandardTermsRet getStandardTermsRet() {
        return standardTermsRet;
    }
}
