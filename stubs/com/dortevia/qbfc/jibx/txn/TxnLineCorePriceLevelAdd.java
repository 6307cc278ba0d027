/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevelAdd, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The item, description, quantity and price of a new sales line.
 */
public class TxnLineCorePriceLevelAdd {

    private GenericListRef itemRef;
    private String desc;
    private String quantity;
    private String rate;
    private String ratePercent;
    private String amount;

    public GenericListRef getItemRef() {
        return itemRef;
    }

    public void setItemRefFullName(String fullName) {
        if (itemRef == null) {
            itemRef = new GenericListRef();
        }
        itemRef.setFullName(fullName);
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setRatePercent(String ratePercent) {
        this.ratePercent = ratePercent;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
