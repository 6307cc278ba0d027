/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of sales tax codes.
 */
public class SalesTaxCodeQueryRq extends RequestBase {

    private ListQuery listQuery;

    public void setListQuery(ListQuery listQuery) {
        this.listQuery = listQuery;
    }
}
