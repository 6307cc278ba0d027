/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyQueryRq, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.base.RequestIteratorBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The query of inventory assemblies.
 */
public class ItemInventoryAssemblyQueryRq extends RequestIteratorBase {

    private final List<String> ownerIDList = new ArrayList<>();
    private Integer maxReturned;

    public void addOwnerID(String ownerID) {
        ownerIDList.add(ownerID);
    }

    public void setMaxReturned(Integer maxReturned) {
        this.maxReturned = maxReturned;
    }
}
