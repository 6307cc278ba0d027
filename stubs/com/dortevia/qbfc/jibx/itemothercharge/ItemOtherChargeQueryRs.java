/*
 * Stand-in for com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeQueryRs, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemothercharge;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an other-charge item query.
 */
public class ItemOtherChargeQueryRs extends ResponseRetCountBase {

    private final List<ItemOtherChargeRet> itemOtherChargeRetList = new ArrayList<>();

    public List<ItemOtherChargeRet> getItemOtherChargeRetList() {
        return itemOtherChargeRetList;
    }
}
