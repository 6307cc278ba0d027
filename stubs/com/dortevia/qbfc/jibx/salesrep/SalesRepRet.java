/*
 * Stand-in for com.dortevia.qbfc.jibx.salesrep.SalesRepRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesrep;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;

/**
 * A sales rep returned by QuickBooks.
 */
public class SalesRepRet {

    private ListCore listCore;
    private String initial;
    private GenericListRef salesRepEntityRef;

    public ListCore getListCore() {
        return listCore;
    }

    public String getInitial() {
        return initial;
    }

    public GenericListRef getSalesRepEntityRef() {
        return salesRepEntityRef;
    }
}
