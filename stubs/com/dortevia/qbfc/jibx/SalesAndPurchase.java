/*
 * Stand-in for com.dortevia.qbfc.jibx.SalesAndPurchase, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.vendor.VendorListRef;

/**
 * The sales and the purchase side of an item that is both bought and sold.
 */
public class SalesAndPurchase {

    private String salesDesc;
    private String salesPrice;
    private GenericListRef incomeAccountRef;
    private String purchaseDesc;
    private String purchaseCost;
    private GenericListRef expenseAccountRef;
    private PrefVendorRef prefVendorRef;

    public String getSalesDesc() {
        return salesDesc;
    }

    public String getSalesPrice() {
        return salesPrice;
    }

    public GenericListRef getIncomeAccountRef() {
        return incomeAccountRef;
    }

    public String getPurchaseDesc() {
        return purchaseDesc;
    }

    public String getPurchaseCost() {
        return purchaseCost;
    }

    public GenericListRef getExpenseAccountRef() {
        return expenseAccountRef;
    }

    public PrefVendorRef getPrefVendorRef() {
        return prefVendorRef;
    }

    /**
     * The preferred vendor of the item.
     */
    public static class PrefVendorRef {

        private VendorListRef vendorListRef;

        public VendorListRef getVendorListRef() {
            return vendorListRef;
        }
    }
}
