/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupRet, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import java.util.ArrayList;
import java.util.List;

/**
 * A sales tax group returned by QuickBooks: several sales tax items charged together.
 */
public class ItemSalesTaxGroupRet {

    private String name;
    private String itemDesc;
    private final List<ItemSalesTaxRef> itemSalesTaxRefList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public List<ItemSalesTaxRef> getItemSalesTaxRefList() {
        return itemSalesTaxRefList;
    }
}
