/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemInventoryQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an inventory part query.
 */
public class ItemInventoryQueryRs extends ResponseRetCountBase {

    private final List<ItemInventoryRet> itemInventoryRetList = new ArrayList<>();

    public List<ItemInventoryRet> getItemInventoryRetList() {
        return itemInventoryRetList;
    }
}
