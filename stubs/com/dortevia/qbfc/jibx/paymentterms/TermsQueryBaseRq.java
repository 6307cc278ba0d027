/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.TermsQueryBaseRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The common part of the queries of payment terms.
 */
public abstract class TermsQueryBaseRq extends RequestBase {

    private ListQuery listQuery;

    public void setListQuery(ListQuery listQuery) {
        this.listQuery = listQuery;
    }
}
