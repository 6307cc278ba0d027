/*
 * Stand-in for com.dortevia.qbfc.jibx.ItemQueryRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of the items of every type.
 */
public class ItemQueryRq extends RequestBase {

    private ListQueryWithOwnerID listQueryWithOwnerID;

    public ItemQueryRq() {
    }

    public ItemQueryRq(ListQueryWithOwnerID listQueryWithOwnerID) {
        this.listQueryWithOwnerID = listQueryWithOwnerID;
    }

    public void setListQueryWithOwnerID(ListQueryWithOwnerID listQueryWithOwnerID) {
        this.listQueryWithOwnerID = listQueryWithOwnerID;
    }
}
