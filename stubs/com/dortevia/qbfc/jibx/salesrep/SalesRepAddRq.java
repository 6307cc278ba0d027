/*
 * Stand-in for com.dortevia.qbfc.jibx.salesrep.SalesRepAddRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesrep;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a sales rep.
 */
public class SalesRepAddRq extends RequestBase {

    private SalesRepAdd salesRepAdd;

    public void setSalesRepAdd(SalesRepAdd salesRepAdd) {
        this.salesRepAdd = salesRepAdd;
    }
}
