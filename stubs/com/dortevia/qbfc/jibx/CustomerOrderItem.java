/*
 * Stand-in for com.dortevia.qbfc.jibx.CustomerOrderItem, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * The common part of the lines of sales transactions (invoice, sales receipt and credit memo
 * lines): the two free text fields of a line.
 */
public class CustomerOrderItem {

    private String other1;
    private String other2;

    public void setOther1(String other1) {
        this.other1 = other1;
    }

    public void setOther2(String other2) {
        this.other2 = other2;
    }
}
