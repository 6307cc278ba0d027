/*
 * Stand-in for com.dortevia.qbfc.jibx.PurchaseOrderLineGroupRet, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.txn.TxnLineGroupCoreRet;

import java.util.ArrayList;
import java.util.List;

/**
 * A group line of a returned purchase order, with the lines of the group.
 */
public class PurchaseOrderLineGroupRet {

    private TxnLineGroupCoreRet txnLineGroupCoreRet;
    private final List<PurchaseOrderLineRet> purchaseOrderLineRetList = new ArrayList<>();

    public TxnLineGroupCoreRet getTxnLineGroupCoreRet() {
        return txnLineGroupCoreRet;
    }

    public List<PurchaseOrderLineRet> getPurchaseOrderLineRetList() {
        return purchaseOrderLineRetList;
    }
}
