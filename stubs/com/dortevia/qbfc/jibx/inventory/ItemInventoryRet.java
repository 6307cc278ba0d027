/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemInventoryRet, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;

import java.util.ArrayList;
import java.util.List;

/**
 * An inventory part returned by QuickBooks.
 */
public class ItemInventoryRet {

    private ListCore listCore;
    private String name;
    private boolean active;
    private String manufacturerPartNumber;
    private GenericListRef unitOfMeasureSetRef;
    private GenericListRef salesTaxCodeRef;
    private String salesDesc;
    private String salesPrice;
    private GenericListRef incomeAccountRef;
    private String purchaseDesc;
    private String purchaseCost;
    private GenericListRef COGSAccountRef;
    private GenericListRef prefVendorRef;
    private GenericListRef assetAccountRef;
    private String reorderPoint;
    private String quantityOnHand;
    private String averageCost;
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

    public String getManufacturerPartNumber() {
        return manufacturerPartNumber;
    }

    public GenericListRef getUnitOfMeasureSetRef() {
        return unitOfMeasureSetRef;
    }

    public GenericListRef getSalesTaxCodeRef() {
        return salesTaxCodeRef;
    }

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

    public GenericListRef getCOGSAccountRef() {
        return COGSAccountRef;
    }

    public GenericListRef getPrefVendorRef() {
        return prefVendorRef;
    }

    public GenericListRef getAssetAccountRef() {
        return assetAccountRef;
    }

    public String getReorderPoint() {
        return reorderPoint;
    }

    public String getQuantityOnHand() {
        return quantityOnHand;
    }

    public String getAverageCost() {
        return averageCost;
    }

    public List<DataExtRet> getDataExtRetList() {
        return dataExtRetList;
    }
}
