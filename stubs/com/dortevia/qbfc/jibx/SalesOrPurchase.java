/*
 * Stand-in for com.dortevia.qbfc.jibx.SalesOrPurchase, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * The one side, sales or purchase, of an item that is either bought or sold.
 */
public class SalesOrPurchase {

    private String desc;
    private String price;
    private GenericListRef accountRef;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPrice() {
        return price;
    }

    public GenericListRef getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(GenericListRef accountRef) {
        this.accountRef = accountRef;
    }
}
