/*
 * Stand-in for com.dortevia.qbfc.jibx.salesrep.SalesRepAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesrep;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * A new sales rep, linked by name to an employee, vendor or other name.
 */
public class SalesRepAdd {

    private String initial;
    private GenericListRef salesRepEntityRef;

    public void setInitial(String initial) {
        this.initial = initial;
    }

    public void setVendorFullName(String fullName) {
        if (salesRepEntityRef == null) {
            salesRepEntityRef = new GenericListRef();
        }
        salesRepEntityRef.setFullName(fullName);
    }
}
