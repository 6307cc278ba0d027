/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnLineGroupCoreRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.Quantity;

/**
 * The group line of a returned transaction: the group item, its description, quantity and unit.
 */
public class TxnLineGroupCoreRet {

    private GenericListRef itemGroupRef;
    private String desc;
    private Quantity quantity;
    private String unitOfMeasure;

    public GenericListRef getItemGroupRef() {
        return itemGroupRef;
    }

    public String getDesc() {
        return desc;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }
}
