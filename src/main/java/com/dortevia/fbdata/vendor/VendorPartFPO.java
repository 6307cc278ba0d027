/*
 * Holds the persisted columns of a vendor's offer of a part as a JPA mapped superclass, so an
 * entity subclass such as VendorPartFpo names the table while these fields and the FbEntity base
 * are inherited. Every accessor is a plain read or write with no checks. The non-null starting
 * values of the part number, cost and minimum quantity therefore last only until a caller sets
 * null.
 */
package com.dortevia.fbdata.vendor;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * A part as a vendor sells it: the vendor's part number, unit of measure, last cost and date,
 * lead time in days and minimum order quantity. One vendor part of a part can be its default.
 *
 * VendorPartFpo is the entity; this class also serves the callers that still name the vendor part record
 * VendorPartFPO.
 */
@MappedSuperclass
public class VendorPartFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The vendor, part and UOM are held as plain int ids rather than as associations, and each
     * reads 0 until set.
     */
    private int vendorId;

    private int partId;

    private int uomId;

    /**
     * The column holds up to 70 characters. The field starts as the empty string rather than null.
     */
    @Column(length = 70)
    private String vendorPartNumber = "";

    private boolean defaultFlag;

    /**
     * Starts at Money.ZERO, so a vendor part whose cost was never set reads as a zero cost instead
     * of null.
     */
    private Money lastCost = Money.ZERO;

    /**
     * Unlike the cost and minimum quantity, this has no default and stays null until set.
     */
    private Date lastDate;

    private int leadTime;

    /**
     * Starts at Quantity.ZERO, so an unset minimum reads as a zero minimum order quantity rather
     * than null.
     */
    private Quantity qtyMin = Quantity.ZERO;

    private int userId;

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public String getVendorPartNumber() {
        return vendorPartNumber;
    }

    public void setVendorPartNumber(String vendorPartNumber) {
        this.vendorPartNumber = vendorPartNumber;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public Money getLastCost() {
        return lastCost;
    }

    public void setLastCost(Money lastCost) {
        this.lastCost = lastCost;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public int getLeadTime() {
        return leadTime;
    }

    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    public Quantity getQtyMin() {
        return qtyMin;
    }

    public void setQtyMin(Quantity qtyMin) {
        this.qtyMin = qtyMin;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

}
