/*
 * Holds the stored fields of one receipt line, with its order-line link, the received quantity and
 * location, the vendor-bill costs and the shipping details. Plain getters and setters carry every
 * field. The persistence callback is the only code that changes a field by itself: it re-stamps
 * dateLastModified on each insert and update. Two derived answers are computed from the fields:
 * whether the line has been reconciled, and its unit cost.
 */
package com.dortevia.fbdata.receiving;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Timestamp;
import java.util.Date;

/**
 * One line of a receipt: a quantity of an order line received, reconciled against the vendor's
 * bill, or rejected. Status: 10 entered, 20 reconciled, 30 received, 40 fulfilled. Type: 1 none, 10
 * stock rework, 20 reject return, 30 scrapped or lost. Exactly one of poItemId, soItemId and
 * xoItemId is set, as orderTypeId tells. Costs are line totals; the mc costs are in the order's
 * currency. ReceiptItemFpo is the entity of the receiptitem table; it and the callers that still
 * name the record ReceiptItemFPO use these fields.
 */
@MappedSuperclass
public class ReceiptItemFPO extends FbEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the receipt this line belongs to; many lines share one receipt.
     */
    private int receiptId;

    /**
     * Tells which one of poItemId, soItemId and xoItemId holds the order line; the other two stay
     * 0.
     */
    private int orderTypeId;

    private int poItemId;

    private int soItemId;

    private int xoItemId;

    private int shipItemId;

    /**
     * A new line starts as type 1 (none), so it needs no setter call unless it is a rework, a
     * return or a loss.
     */
    private int typeId = 1;

    /**
     * A new line starts in status 10 (entered); callers move it forward with setStatusId.
     */
    private int statusId = 10;

    private int partId;

    private int partTypeId;

    private int uomId;

    /**
     * Starts at zero rather than null, so getUnitCost returns zero for a fresh line instead of
     * dividing.
     */
    private Quantity qty = Quantity.ZERO;

    private int locationId;

    /**
     * A long, unlike the other ids, so it can hold tag ids beyond the int range.
     */
    private long tagId;

    private int responsibilityId;

    /**
     * The column holds at most 90 characters; nothing in this class shortens longer text.
     */
    @Column(length = 90)
    private String reason;

    /**
     * Every cost starts at Money.ZERO, so sums and getUnitCost work on a line that has no bill
     * yet.
     */
    private Money billedTotalCost = Money.ZERO;

    private Money landedTotalCost = Money.ZERO;

    /**
     * The mc totals are the same costs as billedTotalCost and landedTotalCost, expressed in the
     * order's currency.
     */
    private Money mcBilledTotalCost = Money.ZERO;

    private Money mcLandedTotalCost = Money.ZERO;

    private Money outsourcedCost = Money.ZERO;

    private int customerId;

    private int taxId;

    private double taxRate;

    private int carrierId;

    private int carrierServiceId;

    /**
     * Like deliverTo and refNo, this is limited by its column length (30, 30 and 20); no setter
     * checks it.
     */
    @Column(length = 30)
    private String trackingNum;

    /**
     * A line counts as one package unless a caller sets another count.
     */
    private int packageCount = 1;

    @Column(length = 30)
    private String deliverTo;

    /**
     * Vendor billing is on by default; callers clear the flag to keep the line off the vendor's
     * bill.
     */
    private boolean billVendorFlag = true;

    @Column(length = 20)
    private String refNo;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateReceived;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateReconciled;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateBilled;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /**
     * Stamps the last-modified date on every insert and update; callers compare it with the copy a
     * client holds to refuse saves made from stale data. It is kept to whole seconds, as a
     * Timestamp like the value read back from the database, so that the two compare equal.
     */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Integer division drops the milliseconds, so 1,234,567 ms becomes 1,234,000 ms. A value
        // read back from a column that stores whole seconds then equals the value kept in memory.
        dateLastModified = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    }

    public int getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(int receiptId) {
        this.receiptId = receiptId;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public int getPoItemId() {
        return poItemId;
    }

    public void setPoItemId(int poItemId) {
        this.poItemId = poItemId;
    }

    public int getSoItemId() {
        return soItemId;
    }

    public void setSoItemId(int soItemId) {
        this.soItemId = soItemId;
    }

    public int getXoItemId() {
        return xoItemId;
    }

    public void setXoItemId(int xoItemId) {
        this.xoItemId = xoItemId;
    }

    public int getShipItemId() {
        return shipItemId;
    }

    public void setShipItemId(int shipItemId) {
        this.shipItemId = shipItemId;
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

    public int getPartTypeId() {
        return partTypeId;
    }

    public void setPartTypeId(int partTypeId) {
        this.partTypeId = partTypeId;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        // Null is accepted here; getUnitCost treats a null quantity like zero.
        this.qty = qty;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public int getResponsibilityId() {
        return responsibilityId;
    }

    public void setResponsibilityId(int responsibilityId) {
        this.responsibilityId = responsibilityId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Money getBilledTotalCost() {
        return billedTotalCost;
    }

    public void setBilledTotalCost(Money billedTotalCost) {
        this.billedTotalCost = billedTotalCost;
    }

    public Money getLandedTotalCost() {
        return landedTotalCost;
    }

    public void setLandedTotalCost(Money landedTotalCost) {
        this.landedTotalCost = landedTotalCost;
    }

    public Money getMcBilledTotalCost() {
        return mcBilledTotalCost;
    }

    public void setMcBilledTotalCost(Money mcBilledTotalCost) {
        this.mcBilledTotalCost = mcBilledTotalCost;
    }

    public Money getMcLandedTotalCost() {
        return mcLandedTotalCost;
    }

    public void setMcLandedTotalCost(Money mcLandedTotalCost) {
        this.mcLandedTotalCost = mcLandedTotalCost;
    }

    public Money getOutsourcedCost() {
        return outsourcedCost;
    }

    public void setOutsourcedCost(Money outsourcedCost) {
        this.outsourcedCost = outsourcedCost;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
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

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
    }

    public String getTrackingNum() {
        return trackingNum;
    }

    public void setTrackingNum(String trackingNum) {
        this.trackingNum = trackingNum;
    }

    public int getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(int packageCount) {
        this.packageCount = packageCount;
    }

    public String getDeliverTo() {
        return deliverTo;
    }

    public void setDeliverTo(String deliverTo) {
        this.deliverTo = deliverTo;
    }

    public boolean isBillVendorFlag() {
        return billVendorFlag;
    }

    public void setBillVendorFlag(boolean billVendorFlag) {
        this.billVendorFlag = billVendorFlag;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    public Date getDateReconciled() {
        return dateReconciled;
    }

    public void setDateReconciled(Date dateReconciled) {
        // Setting a date makes isReconciled true, and setting null makes it false again, whatever
        // statusId says.
        this.dateReconciled = dateReconciled;
    }

    public Date getDateBilled() {
        return dateBilled;
    }

    public void setDateBilled(Date dateBilled) {
        this.dateBilled = dateBilled;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        // The PrePersist/PreUpdate callback replaces any value set here on the next insert or
        // update.
        this.dateLastModified = dateLastModified;
    }

    /**
     * @return true once the item has been reconciled against the vendor's bill
     */
    public boolean isReconciled() {
        // Decided by the date alone, so a line with status 20 but no reconciled date still answers
        // false.
        return dateReconciled != null;
    }

    /**
     * @return the billed cost of one unit, or zero when the quantity is zero
     */
    public Money getUnitCost() {
        // Checking for null before isZero keeps a null quantity from throwing; both cases give
        // zero.
        if (qty == null || qty.isZero()) {
            return Money.ZERO;
        }
        // Divides the line total by the quantity, so a billed total of 50.00 over a quantity of 4
        // gives 12.50.
        return billedTotalCost.divide(qty);
    }
}
