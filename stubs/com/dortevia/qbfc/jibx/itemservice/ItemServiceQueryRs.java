/*
 * Stand-in for com.dortevia.qbfc.jibx.itemservice.ItemServiceQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemservice;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a service item query.
 */
public class ItemServiceQueryRs extends ResponseRetCountBase {

    private final List<ItemServiceRet> itemServiceRetList = new ArrayList<>();

    public List<ItemServiceRet> getItemServiceRetList() {
        return itemServiceRetList;
    }
}
