/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.ListQueryWithOwnerID;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of sales tax items.
 */
public class ItemSalesTaxQueryRq extends RequestBase {

    private ListQueryWithOwnerID listQueryWithOwnerID;

    public void setListQueryWithOwnerID(ListQueryWithOwnerID listQueryWithOwnerID) {
        this.listQueryWithOwnerID = listQueryWithOwnerID;
    }
}
