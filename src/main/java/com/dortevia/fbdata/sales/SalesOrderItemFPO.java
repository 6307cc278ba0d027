/*
 * Persisted columns of a sales order line, declared in a mapped superclass so the entity subclass
 * maps them to table soitem. Text columns start as empty strings and money and quantity columns as
 * ZERO, so a new line holds no null amounts until a setter passes one. Cost is built up by addCost
 * into totalCost, and getUnitCost divides that by the quantity fulfilled, falling back to the
 * quantity to fulfil. getQtyOrdered likewise falls back to the quantity to fulfil while no
 * closed-short quantity is kept. Everything else is plain accessors.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.PercentConverter;
import com.dortevia.fbdata.system.CustomFieldEntity;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of a sales order line (table soitem); SalesOrderItemFpo is the entity. This
 * class also serves the callers that still name the record SalesOrderItemFPO.
 */
@MappedSuperclass
public class SalesOrderItemFPO extends CustomFieldEntity<SalesOrderItemFpo> implements Cloneable {

    private static final long serialVersionUID = 1L;

    @Column(name = "soId")
    private int soId;

    /** The line number within the order, from 1. */
    @Column(name = "soLineItem")
    private int soLineItem;

    /** A new line is a sale until its type is set. */
    @Column(name = "typeId")
    private int typeId = SOItemTypeConst.SALE.getId();

    @Column(name = "statusId")
    private int statusId;

    @Column(name = "productId")
    private int productId;

    /**
     * The length of 70 is not checked by setProductNum; the setters here accept any value,
     * including null.
     */
    @Column(name = "productNum", length = 70)
    private String productNum = "";

    @Column(name = "description", length = 1024)
    private String description = "";

    @Column(name = "customerPartNum", length = 70)
    private String customerPartNum = "";

    @Column(name = "revLevel", length = 15)
    private String revLevel = "";

    @Column(name = "uomId")
    private int uomId;

    @Column(name = "qbClassId")
    private int qbClassId;

    /** The tax rate of the line. */
    @Column(name = "taxId")
    private int taxId;

    /** The tax rate as a fraction (0.08 is 8%). */
    @Column(name = "taxRate")
    private double taxRate;

    @Column(name = "taxableFlag")
    private boolean taxableFlag;

    @Column(name = "showItemFlag")
    private boolean showItemFlag = true;

    /**
     * Divisor of getUnitCost while qtyFulfilled is zero, and the value getQtyOrdered reports while
     * qtyOrdered is zero.
     */
    @Column(name = "qtyToFulfill")
    private Quantity qtyToFulfill = Quantity.ZERO;

    /**
     * Once nonzero, this replaces qtyToFulfill as the divisor in getUnitCost.
     */
    @Column(name = "qtyFulfilled")
    private Quantity qtyFulfilled = Quantity.ZERO;

    @Column(name = "qtyPicked")
    private Quantity qtyPicked = Quantity.ZERO;

    /** The quantity first ordered, kept when the line is closed short; zero until then. */
    @Column(name = "qtyOrdered")
    private Quantity qtyOrdered = Quantity.ZERO;

    @Column(name = "unitPrice")
    private Money unitPrice = Money.ZERO;

    /**
     * Not derived from unitPrice or the quantities in this class; callers set it.
     */
    @Column(name = "totalPrice")
    private Money totalPrice = Money.ZERO;

    /** The total price in the order currency. */
    @Column(name = "mcTotalPrice")
    private Money mcTotalPrice = Money.ZERO;

    /** The discount of the line as a line total (negative for a discount). */
    @Column(name = "adjustAmount")
    private Money adjustAmount = Money.ZERO;

    /**
     * PercentConverter turns the Percent into the stored column value and back on load.
     */
    @Convert(converter = PercentConverter.class)
    @Column(name = "adjustPercentage")
    private Percent adjustPercentage = Percent.percentZero;

    /** The discount (itemadjust) of a discount line. */
    @Column(name = "itemAdjustId")
    private int itemAdjustId;

    /**
     * Grows through addCost and is divided by a quantity in getUnitCost; setTotalCost replaces it
     * outright, and a null here makes addCost fail.
     */
    @Column(name = "totalCost")
    private Money totalCost = Money.ZERO;

    @Column(name = "markupCost")
    private Money markupCost = Money.ZERO;

    @Column(name = "priceLocked")
    private boolean priceLocked;

    /** The line this line exchanges (for returns), 0 for none. */
    @Column(name = "exchangeSoLineItem")
    private int exchangeSoLineItem;

    /**
     * Mapped as a large object column rather than one with a fixed length like description's 1024.
     */
    @Lob
    @Column(name = "note")
    private String note = "";

    /**
     * Null until set; stored with date and time, as are the other two date columns.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateScheduledFulfillment")
    private Date dateScheduledFulfillment;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastFulfillment")
    private Date dateLastFulfillment;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    /**
     * The cost of one unit: the total cost over the quantity fulfilled, or over the quantity to
     * fulfil while nothing is fulfilled. Zero when both are zero.
     */
    public Money getUnitCost() {
        // Prefers qtyFulfilled once it is nonzero; a null or zero fulfilled quantity falls back to
        // qtyToFulfill. Example: fulfilled 0 and to fulfil 4 gives a divisor of 4; fulfilled 3
        // gives 3 whatever is left to fulfil.
        Quantity qty = qtyFulfilled != null && !qtyFulfilled.isZero() ? qtyFulfilled : qtyToFulfill;
        // Guards the division: a null or zero divisor or a null totalCost returns Money.ZERO
        // rather than dividing, so a line with nothing ordered or fulfilled reports no unit cost.
        if (qty == null || qty.isZero() || totalCost == null) {
            return Money.ZERO;
        }
        // Example: totalCost 30.00 over 3 fulfilled gives 10.00 per unit.
        return totalCost.divide(qty);
    }

    /**
     * The quantity ordered: the quantity kept when the line was closed short, otherwise the quantity
     * to fulfil.
     */
    public Quantity getQtyOrdered() {
        // A null or zero qtyOrdered means no closed-short quantity was kept, so the live
        // qtyToFulfill is returned. Example: qtyOrdered 0 and qtyToFulfill 5 give 5; qtyOrdered 8
        // gives 8 whatever qtyToFulfill is.
        return qtyOrdered == null || qtyOrdered.isZero() ? qtyToFulfill : qtyOrdered;
    }

    public void setQtyOrdered(Quantity qtyOrdered) {
        // Setting zero or null brings back the fallback to qtyToFulfill in getQtyOrdered.
        this.qtyOrdered = qtyOrdered;
    }

    /**
     * Adds the cost of a quantity fulfilled at the given unit cost to the total cost.
     */
    public void addCost(Money unitCost, Quantity qty) {
        // Adds to the running total rather than replacing it: unit cost 2.50 for 4 units adds
        // 10.00. Both totalCost and unitCost must be non-null, as methods are called on them.
        totalCost = totalCost.add(unitCost.multiply(qty));
    }

    public int getSoId() {
        return soId;
    }

    public void setSoId(int soId) {
        this.soId = soId;
    }

    public int getSoLineItem() {
        return soLineItem;
    }

    public void setSoLineItem(int soLineItem) {
        // Nothing here keeps numbers unique within an order or starting from 1; callers assign
        // them.
        this.soLineItem = soLineItem;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        // Replaces the SALE default given at construction; any int is accepted.
        this.typeId = typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductNum() {
        return productNum;
    }

    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCustomerPartNum() {
        return customerPartNum;
    }

    public void setCustomerPartNum(String customerPartNum) {
        this.customerPartNum = customerPartNum;
    }

    public String getRevLevel() {
        return revLevel;
    }

    public void setRevLevel(String revLevel) {
        this.revLevel = revLevel;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getTaxId() {
        return taxId;
    }

    public void setTaxId(int taxId) {
        this.taxId = taxId;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public boolean isTaxableFlag() {
        return taxableFlag;
    }

    public void setTaxableFlag(boolean taxableFlag) {
        this.taxableFlag = taxableFlag;
    }

    public boolean isShowItemFlag() {
        return showItemFlag;
    }

    public void setShowItemFlag(boolean showItemFlag) {
        this.showItemFlag = showItemFlag;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
        // Changing this also changes getQtyOrdered while qtyOrdered is zero, and getUnitCost while
        // nothing is fulfilled.
        this.qtyToFulfill = qtyToFulfill;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public void setQtyFulfilled(Quantity qtyFulfilled) {
        this.qtyFulfilled = qtyFulfilled;
    }

    public Quantity getQtyPicked() {
        return qtyPicked;
    }

    public void setQtyPicked(Quantity qtyPicked) {
        this.qtyPicked = qtyPicked;
    }

    public Money getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Money unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Money getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    public Money getMcTotalPrice() {
        return mcTotalPrice;
    }

    public void setMcTotalPrice(Money mcTotalPrice) {
        this.mcTotalPrice = mcTotalPrice;
    }

    public Money getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(Money adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public Percent getAdjustPercentage() {
        return adjustPercentage;
    }

    public void setAdjustPercentage(Percent adjustPercentage) {
        this.adjustPercentage = adjustPercentage;
    }

    public int getItemAdjustId() {
        return itemAdjustId;
    }

    public void setItemAdjustId(int itemAdjustId) {
        this.itemAdjustId = itemAdjustId;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public Money getMarkupCost() {
        return markupCost;
    }

    public void setMarkupCost(Money markupCost) {
        this.markupCost = markupCost;
    }

    public boolean isPriceLocked() {
        return priceLocked;
    }

    public void setPriceLocked(boolean priceLocked) {
        this.priceLocked = priceLocked;
    }

    public int getExchangeSoLineItem() {
        return exchangeSoLineItem;
    }

    public void setExchangeSoLineItem(int exchangeSoLineItem) {
        this.exchangeSoLineItem = exchangeSoLineItem;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDateScheduledFulfillment() {
        return dateScheduledFulfillment;
    }

    public void setDateScheduledFulfillment(Date dateScheduledFulfillment) {
        this.dateScheduledFulfillment = dateScheduledFulfillment;
    }

    public Date getDateLastFulfillment() {
        return dateLastFulfillment;
    }

    public void setDateLastFulfillment(Date dateLastFulfillment) {
        this.dateLastFulfillment = dateLastFulfillment;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
