/*
 * Stand-in for com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesrep;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a sales rep query.
 */
public class SalesRepQueryRs extends ResponseRetCountBase {

    private final List<SalesRepRet> salesRepRetList = new ArrayList<>();

    public List<SalesRepRet> getSalesRepRetList() {
        return salesRepRetList;
    }

    /**
     * The element at the index, or null past the end of the list.
     */
    public SalesRepRet getSalesRepRet(int index) {
        return index < salesRepRetList.size() ? salesRepRetList.get(index) : null;
    }
}
