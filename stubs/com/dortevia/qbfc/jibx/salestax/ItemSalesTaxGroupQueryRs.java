/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a sales tax group query.
 */
public class ItemSalesTaxGroupQueryRs extends ResponseRetCountBase {

    private final List<ItemSalesTaxGroupRet> itemSalesTaxGroupRetList = new ArrayList<>();

    public List<ItemSalesTaxGroupRet> getItemSalesTaxGroupRetList() {
        return itemSalesTaxGroupRetList;
    }
}
