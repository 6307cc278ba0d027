/*
 * Stand-in for com.dortevia.qbfc.jibx.itemsubtotal.ItemSubtotalAdd, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemsubtotal;

/**
 * A new subtotal item.
 */
public class ItemSubtotalAdd {

    private String name;
    private String itemDesc;

    public void setName(String name) {
        this.name = name;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }
}
