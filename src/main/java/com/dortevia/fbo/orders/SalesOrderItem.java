/*
 * Holds one sales order line as getter and setter pairs with no logic, so each value is whatever
 * its setter last stored. Prices come in several forms side by side: product, unit, total, Mc unit
 * and Mc total, plus an adjustment held both as Money and as a Percent. Nothing here keeps these
 * values consistent, so code that changes one must update the others itself. Because the type is
 * Serializable, an implementation must keep every field it carries serializable, including the
 * Money, Quantity, Date and CustomField values.
 */
package com.dortevia.fbo.orders;

import com.dortevia.fbo.CustomField;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One line of a sales order as imported, exported and handed to clients. The product, class, unit
 * and tax are held by name or code; the item type and status by id.
 */
public interface SalesOrderItem extends Serializable {

    /**
     * The line's own id, separate from the order id returned by getSOID and from the number
     * returned by getLineItem.
     */
    int getID();

    void setID(int id);

    int getSOID();

    void setSOID(int sOID);

    int getLineItem();

    void setLineItem(int lineItem);

    /** The line type id ({@code SOItemTypeConst}). */
    int getItemType();

    void setItemType(int itemType);

    /** The line status id ({@code SOItemStatusConst}). */
    int getStatus();

    void setStatus(int status);

    String getProductNumber();

    void setProductNumber(String productNumber);

    String getDescription();

    void setDescription(String description);

    String getNote();

    void setNote(String note);

    String getCustomerPartNum();

    void setCustomerPartNum(String customerPartNum);

    String getRevLevel();

    void setRevLevel(String revLevel);

    /**
     * Held as a code rather than a UOM object, unlike TransferOrderItem and Part, which hold a
     * UOM.
     */
    String getUOMCode();

    void setUOMCode(String uOMCode);

    String getQBClass();

    void setQBClass(String qBClass);

    /**
     * The line quantity. The fulfilled and picked amounts are separate Quantity values, and no
     * relation between the three is enforced here.
     */
    Quantity getQuantity();

    void setQuantity(Quantity quantity);

    Quantity getQtyFulfilled();

    void setQtyFulfilled(Quantity qtyFulfilled);

    Quantity getQtyPicked();

    void setQtyPicked(Quantity qtyPicked);

    /** The unit price as sent or imported, in the order's currency unless the order says its prices are in home currency. */
    Money getProductPrice();

    void setProductPrice(Money productPrice);

    /**
     * Stored beside the total price; this interface does not define how the two relate or whether
     * either is recomputed.
     */
    Money getUnitPrice();

    void setUnitPrice(Money unitPrice);

    Money getTotalPrice();

    void setTotalPrice(Money totalPrice);

    Money getTotalCost();

    void setTotalCost(Money totalCost);

    /**
     * The Mc prices are separate Money values next to the unit and total prices, and this
     * interface does not say which currency each is in.
     */
    Money getMcUnitPrice();

    void setMcUnitPrice(Money mcUnitPrice);

    Money getMcTotalPrice();

    void setMcTotalPrice(Money mcTotalPrice);

    /**
     * The adjustment appears as an amount, as a Percent and as the id from getItemAdjustID, and
     * all three are set independently.
     */
    Money getAdjustmentAmount();

    void setAdjustmentAmount(Money adjustmentAmount);

    Percent getAdjustPercentage();

    void setAdjustPercentage(Percent adjustPercentage);

    int getItemAdjustID();

    void setItemAdjustID(int itemAdjustID);

    /**
     * Refers to another line by an int rather than by an object.
     */
    int getExchangeSOLineItem();

    void setExchangeSOLineItem(int exchangeSOLineItem);

    /** Whether the line is taxed; null when the sender did not say. */
    Boolean getTaxable();

    void setTaxable(Boolean taxable);

    /**
     * The tax is held four ways at once: id, rate as a plain double, code and name. A caller that
     * changes one must set the rest to match.
     */
    int getTaxID();

    void setTaxID(int taxID);

    double getTaxRate();

    void setTaxRate(double taxRate);

    String getTaxCode();

    void setTaxCode(String taxCode);

    String getTaxName();

    void setTaxName(String taxName);

    boolean getKitItemFlag();

    void setKitItemFlag(boolean kitItemFlag);

    boolean getShowItemFlag();

    void setShowItemFlag(boolean showItemFlag);

    boolean isTracking();

    void setTracking(boolean tracking);

    Date getDateScheduledFulfillment();

    void setDateScheduledFulfillment(Date dateScheduledFulfillment);

    Date getDateLastFulfillment();

    void setDateLastFulfillment(Date dateLastFulfillment);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    /**
     * Custom fields come as a List here, while TransferOrder, Part and Product hold a Map of
     * JsonCustomField keyed by Integer.
     */
    List<CustomField> getCustomFieldList();

    void setCustomFieldList(List<CustomField> customFieldList);
}
