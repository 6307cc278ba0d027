/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemGroupRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.ListCore;

import java.util.ArrayList;
import java.util.List;

/**
 * A group item returned by QuickBooks.
 */
public class ItemGroupRet {

    private ListCore listCore;
    private String name;
    private boolean active;
    private String itemDesc;
    private final List<ItemGroupLine> itemGroupLineList = new ArrayList<>();
    private final List<DataExtRet> dataExtRetList = new ArrayList<>();

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public List<ItemGroupLine> getItemGroupLineList() {
        return itemGroupLineList;
    }

    public List<DataExtRet> getDataExtRetList() {
        return dataExtRetList;
    }
}
