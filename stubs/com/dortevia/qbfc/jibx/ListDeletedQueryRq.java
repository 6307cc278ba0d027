/*
 * Stand-in for com.dortevia.qbfc.jibx.ListDeletedQueryRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of deleted list records.
 */
public class ListDeletedQueryRq extends RequestBase {

    private ListDeletedQuery listDeletedQuery;

    public void setListDeletedQuery(ListDeletedQuery listDeletedQuery) {
        this.listDeletedQuery = listDeletedQuery;
    }
}
