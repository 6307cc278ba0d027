/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a sales tax code query.
 */
public class SalesTaxCodeQueryRs extends ResponseRetCountBase {

    private final List<SalesTaxCodeRet> salesTaxCodeRetList = new ArrayList<>();

    public List<SalesTaxCodeRet> getSalesTaxCodeRetList() {
        return salesTaxCodeRetList;
    }
}
