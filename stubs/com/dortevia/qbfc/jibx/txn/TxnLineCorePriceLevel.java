/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevel, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The item, description, quantity, price and class of a new invoice line.
 */
public class TxnLineCorePriceLevel extends TxnLineCorePriceLevelAdd {

    private GenericListRef classRef;

    public void setClassRefFullName(String fullName) {
        if (classRef == null) {
            classRef = new GenericListRef();
        }
        classRef.setFullName(fullName);
    }
}
