/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyQueryRs, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an inventory assembly query.
 */
public class ItemInventoryAssemblyQueryRs extends ResponseRetCountBase {

    private final List<ItemInventoryAssemblyRet> itemInventoryAssemblyRetList = new ArrayList<>();

    public List<ItemInventoryAssemblyRet> getItemInventoryAssemblyRetList() {
        return itemInventoryAssemblyRetList;
    }
}
