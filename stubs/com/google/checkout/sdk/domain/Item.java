/*
 * Stand-in for the Google Checkout client library; the service has been shut down, so no cart can
 * be posted. Only the members the program uses.
 */
package com.google.checkout.sdk.domain;

/**
 * One line of a cart.
 */
public class Item {

    private String itemName;
    private String itemDescription;
    private int quantity;
    private Money unitPrice;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Money getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Money unitPrice) {
        this.unitPrice = unitPrice;
    }
}
