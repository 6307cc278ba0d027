/*
 * Stand-in for com.dortevia.qbfc.jibx.shipmethod.ShipMethodQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.shipmethod;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a ship method query.
 */
public class ShipMethodQueryRs extends ResponseRetCountBase {

    private final List<ShipMethodRet> shipMethodRetList = new ArrayList<>();

    public List<ShipMethodRet> getShipMethodRetList() {
        return shipMethodRetList;
    }
}
