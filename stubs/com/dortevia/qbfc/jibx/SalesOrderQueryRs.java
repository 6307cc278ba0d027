/*
 * Stand-in for com.dortevia.qbfc.jibx.SalesOrderQueryRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a sales order query.
 */
public class SalesOrderQueryRs extends ResponseRetCountBase {

    private final List<SalesOrderRet> salesOrderRetList = new ArrayList<>();

    public List<SalesOrderRet> getSalesOrderRetList() {
        return salesOrderRetList;
    }
}
