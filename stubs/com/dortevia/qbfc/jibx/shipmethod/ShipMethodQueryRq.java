/*
 * Stand-in for com.dortevia.qbfc.jibx.shipmethod.ShipMethodQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.shipmethod;

import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of ship methods.
 */
public class ShipMethodQueryRq extends RequestBase {

    private ListQuery listQuery;

    public void setListQuery(ListQuery listQuery) {
        this.listQuery = listQuery;
    }
}
