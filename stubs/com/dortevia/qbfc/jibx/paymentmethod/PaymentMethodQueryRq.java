/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentmethod;

import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of payment methods.
 */
public class PaymentMethodQueryRq extends RequestBase {

    private ListQuery listQuery;

    public void setListQuery(ListQuery listQuery) {
        this.listQuery = listQuery;
    }
}
