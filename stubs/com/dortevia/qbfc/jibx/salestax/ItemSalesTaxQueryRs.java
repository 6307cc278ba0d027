/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a sales tax item query.
 */
public class ItemSalesTaxQueryRs extends ResponseRetCountBase {

    private final List<ItemSalesTaxRet> itemSalesTaxRetList = new ArrayList<>();

    public List<ItemSalesTaxRet> getItemSalesTaxRetList() {
        return itemSalesTaxRetList;
    }
}
