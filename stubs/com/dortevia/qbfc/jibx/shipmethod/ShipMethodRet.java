/*
 * Stand-in for com.dortevia.qbfc.jibx.shipmethod.ShipMethodRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.shipmethod;

/**
 * A ship method returned by QuickBooks.
 */
public class ShipMethodRet {

    private String name;

    public String getName() {
        return name;
    }
}
