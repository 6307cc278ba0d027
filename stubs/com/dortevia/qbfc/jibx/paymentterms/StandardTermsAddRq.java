/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.StandardTermsAddRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add standard terms.
 */
public class StandardTermsAddRq extends RequestBase {

    private StandardTermsAdd standardTermsAdd;

    public void setStandardTermsAdd(StandardTermsAdd standardTermsAdd) {
        this.standardTermsAdd = standardTermsAdd;
    }
}
