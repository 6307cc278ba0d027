/*
 * Stand-in for com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeAddRs, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemothercharge;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to an other-charge item add.
 */
public class ItemOtherChargeAddRs extends ResponseBase {

    private ItemOtherChargeRet itemOtherChargeRet;

    public ItemOtherChargeRet getItemOtherChargeRet() {
        return itemOtherChargeRet;
    }
}
