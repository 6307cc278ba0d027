/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxRef, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.SimpleListRef;

/**
 * A sales tax item of a sales tax group.
 */
public class ItemSalesTaxRef {

    private SimpleListRef simpleListRef;

    public SimpleListRef getSimpleListRef() {
        return simpleListRef;
    }
}
