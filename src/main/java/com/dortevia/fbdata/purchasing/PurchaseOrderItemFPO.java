/*
 * Maps the columns of one purchase order line as a JPA mapped superclass that the poitem entity
 * PurchaseOrderItemFpo inherits. Quantities and money fields start at their ZERO values and the
 * vendor part number at an empty string, so a new line starts with zeros rather than nulls.
 * updateCosts sets the home-currency total and derives the unit cost by dividing it by the
 * quantity to fulfill. setPartData copies a part's identifying data onto the line. The other
 * methods are plain accessors.
 */
package com.dortevia.fbdata.purchasing;

import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.system.CustomFieldEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One line of a purchase order. The type is a POItemTypeConst id and the status a POItemStatusConst
 * id. Costs are kept in the home currency (unitCost, totalCost) and in the order's currency
 * (mcUnitCost, mcTotalCost); the tax rate is a fraction (0.08 for 8%). PurchaseOrderItemFpo is the
 * entity of the poitem table; it and the callers that still name the record PurchaseOrderItemFPO
 * use these fields.
 */
@MappedSuperclass
public class PurchaseOrderItemFPO extends CustomFieldEntity<PurchaseOrderItemFpo> implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the order that owns this line; it is 0 until set.
     */
    private int poId;

    private int poLineItem;

    private int typeId;

    private int statusId;

    private int partId;

    @Column(length = 70)
    private String partNum;

    @Column(length = 256)
    private String description;

    @Column(length = 15)
    private String revLevel;

    private int uomId;

    @Column(length = 70)
    private String vendorPartNum = "";

    /**
     * This is the divisor in updateCosts, so it must be set before the total is passed in, or the
     * unit cost comes out as zero.
     */
    private Quantity qtyToFulfill = Quantity.ZERO;

    private Quantity qtyFulfilled = Quantity.ZERO;

    private Quantity qtyPicked = Quantity.ZERO;

    /**
     * Overwritten by every call to updateCosts, so a value set directly is lost when updateCosts
     * runs afterwards.
     */
    private Money unitCost = Money.ZERO;

    private Money totalCost = Money.ZERO;

    /**
     * updateCosts does not touch the two mc costs, so they keep their last values when the
     * home-currency total changes.
     */
    private Money mcUnitCost = Money.ZERO;

    private Money mcTotalCost = Money.ZERO;

    private int taxId;

    private double taxRate;

    private int customerId;

    private int qbClassId;

    private int outsourcedPartId;

    @Column(length = 70)
    private String outsourcedPartNumber;

    @Column(length = 256)
    private String outsourcedPartDescription;

    /**
     * Mapped as a large object, so unlike the other text columns the note has no declared length.
     */
    @Lob
    private String note;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateScheduledFulfillment;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastFulfillment;

    public int getPoId() {
        return poId;
    }

    public void setPoId(int poId) {
        this.poId = poId;
    }

    public int getPoLineItem() {
        return poLineItem;
    }

    public void setPoLineItem(int poLineItem) {
        this.poLineItem = poLineItem;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getVendorPartNum() {
        return vendorPartNum;
    }

    public void setVendorPartNum(String vendorPartNum) {
        this.vendorPartNum = vendorPartNum;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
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

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public Money getMcUnitCost() {
        return mcUnitCost;
    }

    public void setMcUnitCost(Money mcUnitCost) {
        this.mcUnitCost = mcUnitCost;
    }

    public Money getMcTotalCost() {
        return mcTotalCost;
    }

    public void setMcTotalCost(Money mcTotalCost) {
        this.mcTotalCost = mcTotalCost;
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

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getOutsourcedPartId() {
        return outsourcedPartId;
    }

    public void setOutsourcedPartId(int outsourcedPartId) {
        this.outsourcedPartId = outsourcedPartId;
    }

    public String getOutsourcedPartNumber() {
        return outsourcedPartNumber;
    }

    public void setOutsourcedPartNumber(String outsourcedPartNumber) {
        this.outsourcedPartNumber = outsourcedPartNumber;
    }

    public String getOutsourcedPartDescription() {
        return outsourcedPartDescription;
    }

    public void setOutsourcedPartDescription(String outsourcedPartDescription) {
        this.outsourcedPartDescription = outsourcedPartDescription;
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

    /**
     * Sets the line total in the home currency and derives the unit cost from it and the ordered
     * quantity (zero when nothing is ordered).
     */
    public void updateCosts(Money totalCost) {
        // The total is stored before the branch, so it is kept even when the unit cost falls back
        // to zero.
        this.totalCost = totalCost;
        // Guards the division: with no quantity or a zero quantity there is no per-unit cost. For
        // example, a total of 100.00 over a quantity of 4 gives a unit cost of 25.00, and over 0
        // it gives 0.
        if (qtyToFulfill == null || qtyToFulfill.isZero()) {
            unitCost = Money.ZERO;
        } else {
            // When the quantity is nonzero, a null total throws here; with a zero quantity a null
            // total is stored without error.
            unitCost = totalCost.divide(qtyToFulfill);
        }
    }

    /**
     * Copies the part's id, number, description, revision and unit of measure onto the line.
     */
    public void setPartData(PartFpo partFpo) {
        // Only these five fields are taken; the line's vendor part number, costs and quantities
        // stay as they were.
        partId = partFpo.getId();
        partNum = partFpo.getNum();
        description = partFpo.getDescription();
        revLevel = partFpo.getRevision();
        uomId = partFpo.getUomId();
    }
}
