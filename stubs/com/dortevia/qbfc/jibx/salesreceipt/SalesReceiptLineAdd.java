/*
 * Stand-in for com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptLineAdd, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesreceipt;

import com.dortevia.qbfc.jibx.CustomerOrderItem;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevel;
import com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevelAdd;

/**
 * A line of a new sales receipt.
 */
public class SalesReceiptLineAdd extends CustomerOrderItem {

    private TxnLineCorePriceLevel txnLineCorePriceLevelAdd = new TxnLineCorePriceLevel();
    private GenericListRef overrideItemAccountRef;
    private GenericListRef salesTaxCodeRef;

    public void setOverrideItemAccountRefListID(String listID) {
        if (overrideItemAccountRef == null) {
            overrideItemAccountRef = new GenericListRef();
        }
        overrideItemAccountRef.setListID(listID);
    }

    public void setSalesTaxCodeRef(GenericListRef salesTaxCodeRef) {
        this.salesTaxCodeRef = salesTaxCodeRef;
    }

    public void setSalesTaxCodeRefFullName(String fullName) {
        if (salesTaxCodeRef == null) {
            salesTaxCodeRef = new GenericListRef();
        }
        salesTaxCodeRef.setFullName(fullName);
    }

    /**
     * The item, description, quantity, price and class of the line.
     */
    public TxnLineCorePriceLevelAdd getTxnLineCorePriceLevelAdd() {
        return txnLineCorePriceLevelAdd;
    }

    public void setTxnLineCorePriceLevelItemRefFullName(String fullName) {
        txnLineCorePriceLevelAdd.setItemRefFullName(fullName);
    }

    public void setTxnLineCorePriceLevelClassRefFullName(String fullName) {
        txnLineCorePriceLevelAdd.setClassRefFullName(fullName);
    }
}
