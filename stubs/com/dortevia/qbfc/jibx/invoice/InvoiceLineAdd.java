/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceLineAdd, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.CustomerOrderItem;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevelAdd;

/**
 * A line of a new invoice.
 */
public class InvoiceLineAdd extends CustomerOrderItem {

    private TxnLineCorePriceLevelAdd txnLineCorePriceLevelAdd;
    private GenericListRef overrideItemAccountRef;
    private GenericListRef salesTaxCodeRef;

    public TxnLineCorePriceLevelAdd getTxnLineCorePriceLevelAdd() {
        return txnLineCorePriceLevelAdd;
    }

    public void setTxnLineCorePriceLevelAdd(TxnLineCorePriceLevelAdd txnLineCorePriceLevelAdd) {
        this.txnLineCorePriceLevelAdd = txnLineCorePriceLevelAdd;
    }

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
}
