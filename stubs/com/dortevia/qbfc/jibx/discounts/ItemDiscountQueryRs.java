/*
 * Stand-in for com.dortevia.qbfc.jibx.discounts.ItemDiscountQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.discounts;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a discount item query.
 */
public class ItemDiscountQueryRs extends ResponseRetCountBase {

    private final List<ItemDiscountRet> itemDiscountRetList = new ArrayList<>();

    public List<ItemDiscountRet> getItemDiscountRetList() {
        return itemDiscountRetList;
    }
}
