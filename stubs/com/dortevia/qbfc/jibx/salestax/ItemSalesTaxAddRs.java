/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAddRs, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a sales tax item add.
 */
public class ItemSalesTaxAddRs extends ResponseBase {

    private ItemSalesTaxRet itemSalesTaxRet;

    public ItemSalesTaxRet getItemSalesTaxRet() {
        return itemSalesTaxRet;
    }
}
