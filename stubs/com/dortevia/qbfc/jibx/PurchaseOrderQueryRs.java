/*
 * Stand-in for com.dortevia.qbfc.jibx.PurchaseOrderQueryRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a purchase order query.
 */
public class PurchaseOrderQueryRs extends ResponseRetCountBase {

    private final List<PurchaseOrderRet> purchaseOrderRetList = new ArrayList<>();

    public List<PurchaseOrderRet> getPurchaseOrderRetList() {
        return purchaseOrderRetList;
    }
}
