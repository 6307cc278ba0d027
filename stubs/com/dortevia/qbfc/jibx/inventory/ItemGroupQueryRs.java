/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemGroupQueryRs, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a group item query.
 */
public class ItemGroupQueryRs extends ResponseRetCountBase {

    private final List<ItemGroupRet> itemGroupRetList = new ArrayList<>();

    public List<ItemGroupRet> getItemGroupRetList() {
        return itemGroupRetList;
    }
}
