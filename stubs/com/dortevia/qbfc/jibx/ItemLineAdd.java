/*
 * Stand-in for com.dortevia.qbfc.jibx.ItemLineAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * An item line of a new bill, item receipt or vendor credit.
 */
public class ItemLineAdd {

    private GenericListRef itemRef;
    private String desc;
    private String quantity;
    private String cost;
    private String amount;
    private GenericListRef customerRef;
    private GenericListRef classRef;
    private GenericListRef salesTaxCodeRef;
    private GenericListRef overrideItemAccountRef;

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

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCustomerRef(GenericListRef customerRef) {
        this.customerRef = customerRef;
    }

    public void setCustomerRefListId(String listID) {
        if (customerRef == null) {
            customerRef = new GenericListRef();
        }
        customerRef.setListID(listID);
    }

    public void setClassRefFullName(String fullName) {
        if (classRef == null) {
            classRef = new GenericListRef();
        }
        classRef.setFullName(fullName);
    }

    public void setSalesTaxCodeRef(GenericListRef salesTaxCodeRef) {
        this.salesTaxCodeRef = salesTaxCodeRef;
    }

    public void setOverrideItemAccountRefListID(String listID) {
        if (overrideItemAccountRef == null) {
            overrideItemAccountRef = new GenericListRef();
        }
        overrideItemAccountRef.setListID(listID);
    }
}
