/*
 * Stand-in for com.dortevia.qbfc.jibx.PurchaseOrderLineRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A line of a returned purchase order.
 */
public class PurchaseOrderLineRet {

    private GenericListRef itemRef;
    private String desc;
    private Quantity quantity;
    private String unitOfMeasure;
    private Amount amount;
    private GenericListRef classRef;
    private GenericListRef salesTaxCodeRef;

    public GenericListRef getItemRef() {
        return itemRef;
    }

    public String getDesc() {
        return desc;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public Amount getAmount() {
        return amount;
    }

    public GenericListRef getClassRef() {
        return classRef;
    }

    public GenericListRef getSalesTaxCodeRef() {
        return salesTaxCodeRef;
    }
}
