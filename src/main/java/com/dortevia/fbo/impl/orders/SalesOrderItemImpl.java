/*
 * Holds one sales order line as a mutable value object: line and order identifiers, product text,
 * quantities, prices in two money sets, an adjustment, tax settings, display flags, dates and
 * custom fields. Every accessor stores or returns its field unchanged, so no price, total, tax or
 * adjustment is derived from the others. Some fields start at zero values and showItemFlag starts
 * true, while quantity and the two base prices start null.
 */
package com.dortevia.fbo.impl.orders;

import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The {@link SalesOrderItem} held in plain fields; it travels to clients by serialization.
 */
public class SalesOrderItemImpl implements SalesOrderItem {

    /**
     * Reading fails with InvalidClassException unless both sides of Java serialization carry the
     * same number here.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * Default serialization matches fields by name and type, so renaming or retyping fields below
     * breaks exchange with peers holding the previous class. sOID is a stored int:
     * SalesOrderImpl.addSalesOrderItem does not set it, so the caller must set it to match the
     * owning order's id.
     */
    private int sOID;
    /**
     * Stored as given: nothing here keeps line numbers unique or in sequence within an order.
     */
    private int lineItem;
    private int itemType;
    private int status;
    private String productNumber;
    private String description;
    private String note;
    private String customerPartNum;
    private String revLevel;
    private String uOMCode;
    private String qBClass;
    /**
     * quantity has no initializer and starts null, while fulfilled and picked start at
     * Quantity.ZERO. A fresh line therefore reports zero fulfilled and zero picked but no ordered
     * quantity.
     */
    private Quantity quantity;
    private Quantity qtyFulfilled = Quantity.ZERO;
    private Quantity qtyPicked = Quantity.ZERO;
    /**
     * Both base prices start null, whereas the money fields after them start at Money.ZERO.
     */
    private Money productPrice;
    private Money unitPrice;
    /**
     * Totals are stored values, not products: setting quantity 3 and unitPrice 2.00 leaves
     * totalPrice at zero until setTotalPrice is called.
     */
    private Money totalPrice = Money.ZERO;
    private Money totalCost = Money.ZERO;
    /**
     * The mc prices are separate stored values; nothing here converts them from unitPrice or
     * totalPrice using any currency rate.
     */
    private Money mcUnitPrice = Money.ZERO;
    private Money mcTotalPrice = Money.ZERO;
    /**
     * The amount and the percentage are independent fields: setting one does not update the other
     * or any price.
     */
    private Money adjustmentAmount = Money.ZERO;
    private Percent adjustPercentage = Percent.percentZero;
    private int itemAdjustID;
    private int exchangeSOLineItem;
    /**
     * A boxed Boolean with three states: null, true and false. Unboxing a null result from
     * getTaxable into a boolean throws NullPointerException.
     */
    private Boolean taxable;
    private int taxID;
    /**
     * The tax id, rate, code and name are stored separately with no consistency check between
     * them; the rate defaults to 0.0.
     */
    private double taxRate;
    private String taxCode;
    private String taxName;
    private boolean kitItemFlag;
    /**
     * Defaults to true, so a new line counts as shown unless it is cleared. Because initializers
     * do not run during deserialization, a stream that lacks this field yields false.
     */
    private boolean showItemFlag = true;
    private boolean tracking;
    private Date dateScheduledFulfillment;
    private Date dateLastFulfillment;
    private Date dateLastModified;
    /**
     * Starts as an empty list; the getter returns this same list, so callers that change it change
     * the line.
     */
    private List<CustomField> customFieldList = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getSOID() {
        return sOID;
    }

    @Override
    public void setSOID(int sOID) {
        this.sOID = sOID;
    }

    @Override
    public int getLineItem() {
        return lineItem;
    }

    @Override
    public void setLineItem(int lineItem) {
        this.lineItem = lineItem;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getProductNumber() {
        return productNumber;
    }

    @Override
    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getCustomerPartNum() {
        return customerPartNum;
    }

    @Override
    public void setCustomerPartNum(String customerPartNum) {
        this.customerPartNum = customerPartNum;
    }

    @Override
    public String getRevLevel() {
        return revLevel;
    }

    @Override
    public void setRevLevel(String revLevel) {
        this.revLevel = revLevel;
    }

    @Override
    public String getUOMCode() {
        return uOMCode;
    }

    @Override
    public void setUOMCode(String uOMCode) {
        this.uOMCode = uOMCode;
    }

    @Override
    public String getQBClass() {
        return qBClass;
    }

    @Override
    public void setQBClass(String qBClass) {
        this.qBClass = qBClass;
    }

    @Override
    public Quantity getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    @Override
    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    @Override
    public void setQtyFulfilled(Quantity qtyFulfilled) {
        this.qtyFulfilled = qtyFulfilled;
    }

    @Override
    public Quantity getQtyPicked() {
        return qtyPicked;
    }

    @Override
    public void setQtyPicked(Quantity qtyPicked) {
        this.qtyPicked = qtyPicked;
    }

    @Override
    public Money getProductPrice() {
        return productPrice;
    }

    @Override
    public void setProductPrice(Money productPrice) {
        this.productPrice = productPrice;
    }

    @Override
    public Money getUnitPrice() {
        return unitPrice;
    }

    @Override
    public void setUnitPrice(Money unitPrice) {
        this.unitPrice = unitPrice;
    }

    @Override
    public Money getTotalPrice() {
        return totalPrice;
    }

    @Override
    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    @Override
    public Money getTotalCost() {
        return totalCost;
    }

    @Override
    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    @Override
    public Money getMcUnitPrice() {
        return mcUnitPrice;
    }

    @Override
    public void setMcUnitPrice(Money mcUnitPrice) {
        this.mcUnitPrice = mcUnitPrice;
    }

    @Override
    public Money getMcTotalPrice() {
        return mcTotalPrice;
    }

    @Override
    public void setMcTotalPrice(Money mcTotalPrice) {
        this.mcTotalPrice = mcTotalPrice;
    }

    @Override
    public Money getAdjustmentAmount() {
        return adjustmentAmount;
    }

    @Override
    public void setAdjustmentAmount(Money adjustmentAmount) {
        this.adjustmentAmount = adjustmentAmount;
    }

    @Override
    public Percent getAdjustPercentage() {
        return adjustPercentage;
    }

    @Override
    public void setAdjustPercentage(Percent adjustPercentage) {
        this.adjustPercentage = adjustPercentage;
    }

    @Override
    public int getItemAdjustID() {
        return itemAdjustID;
    }

    @Override
    public void setItemAdjustID(int itemAdjustID) {
        this.itemAdjustID = itemAdjustID;
    }

    @Override
    public int getExchangeSOLineItem() {
        return exchangeSOLineItem;
    }

    @Override
    public void setExchangeSOLineItem(int exchangeSOLineItem) {
        this.exchangeSOLineItem = exchangeSOLineItem;
    }

    @Override
    public Boolean getTaxable() {
        return taxable;
    }

    @Override
    public void setTaxable(Boolean taxable) {
        this.taxable = taxable;
    }

    @Override
    public int getTaxID() {
        return taxID;
    }

    @Override
    public void setTaxID(int taxID) {
        this.taxID = taxID;
    }

    @Override
    public double getTaxRate() {
        return taxRate;
    }

    @Override
    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public String getTaxCode() {
        return taxCode;
    }

    @Override
    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    @Override
    public String getTaxName() {
        return taxName;
    }

    @Override
    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    @Override
    public boolean getKitItemFlag() {
        return kitItemFlag;
    }

    @Override
    public void setKitItemFlag(boolean kitItemFlag) {
        this.kitItemFlag = kitItemFlag;
    }

    @Override
    public boolean getShowItemFlag() {
        return showItemFlag;
    }

    @Override
    public void setShowItemFlag(boolean showItemFlag) {
        this.showItemFlag = showItemFlag;
    }

    @Override
    public boolean isTracking() {
        return tracking;
    }

    @Override
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    @Override
    public Date getDateScheduledFulfillment() {
        return dateScheduledFulfillment;
    }

    @Override
    public void setDateScheduledFulfillment(Date dateScheduledFulfillment) {
        this.dateScheduledFulfillment = dateScheduledFulfillment;
    }

    @Override
    public Date getDateLastFulfillment() {
        return dateLastFulfillment;
    }

    @Override
    public void setDateLastFulfillment(Date dateLastFulfillment) {
        this.dateLastFulfillment = dateLastFulfillment;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public List<CustomField> getCustomFieldList() {
        return customFieldList;
    }

    @Override
    public void setCustomFieldList(List<CustomField> customFieldList) {
        // Keeps the caller's list object, null included; later reads through getCustomFieldList
        // see that same object.
        this.customFieldList = customFieldList;
    }
}
