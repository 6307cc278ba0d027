/*
 * Stand-in for com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeAddRq, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemothercharge;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add an other-charge item.
 */
public class ItemOtherChargeAddRq extends RequestBase {

    private ItemOtherChargeAdd itemOtherChargeAdd;

    public void setItemOtherChargeAdd(ItemOtherChargeAdd itemOtherChargeAdd) {
        this.itemOtherChargeAdd = itemOtherChargeAdd;
    }
}
