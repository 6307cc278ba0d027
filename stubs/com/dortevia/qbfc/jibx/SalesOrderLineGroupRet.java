/*
 * Stand-in for com.dortevia.qbfc.jibx.SalesOrderLineGroupRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.txn.TxnLineGroupCoreRet;

import java.util.ArrayList;
import java.util.List;

/**
 * A group line of a returned sales order, with the lines of the group.
 */
public class SalesOrderLineGroupRet {

    private TxnLineGroupCoreRet txnLineGroupCoreRet;
    private final List<SalesOrderLineRet> salesOrderLineRetList = new ArrayList<>();

    public TxnLineGroupCoreRet getTxnLineGroupCoreRet() {
        return txnLineGroupCoreRet;
    }

    public List<SalesOrderLineRet> getSalesOrderLineRetList() {
        return salesOrderLineRetList;
    }
}
