/*
 * Stand-in for com.dortevia.qbfc.jibx.shipmethod.ShipMethodAddRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.shipmethod;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a ship method.
 */
public class ShipMethodAddRq extends RequestBase {

    private ShipMethodAdd shipMethodAdd;

    public void setShipMethodAdd(ShipMethodAdd shipMethodAdd) {
        this.shipMethodAdd = shipMethodAdd;
    }
}
