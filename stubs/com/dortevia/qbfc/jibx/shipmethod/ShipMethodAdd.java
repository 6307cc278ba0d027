/*
 * Stand-in for com.dortevia.qbfc.jibx.shipmethod.ShipMethodAdd, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.shipmethod;

/**
 * A new ship method.
 */
public class ShipMethodAdd {

    private String name;
    private boolean isActive;

    public void setName(String name) {
        this.name = name;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
