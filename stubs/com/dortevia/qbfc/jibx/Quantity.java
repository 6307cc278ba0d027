/*
 * Stand-in for com.dortevia.qbfc.jibx.Quantity, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A quantity as qbXML returns it.
 */
public class Quantity {

    private String quantity;

    public String getQuantity() {
        return quantity;
    }
}
