/*
 * Stand-in for com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryQueryRs, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemNonInventory;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a non-inventory part query.
 */
public class ItemNonInventoryQueryRs extends ResponseRetCountBase {

    private final List<ItemNonInventoryRet> itemNonInventoryRetList = new ArrayList<>();

    public List<ItemNonInventoryRet> getItemNonInventoryRetList() {
        return itemNonInventoryRetList;
    }
}
