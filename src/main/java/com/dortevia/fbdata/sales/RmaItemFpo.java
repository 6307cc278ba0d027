/*
 * Maps one row of the rmaitem table as a JPA entity tied to its RMA by the plain int rmaId, with
 * no JPA relation. The product, unit, vendor and custom-list references are ints as well, so each
 * is 0 until set and nothing here checks that the rows they name exist. setDefaultValues clears
 * the quantity, substitute, issue, resolution, shipping flags and resolved date. It leaves rmaId,
 * lineNum, typeId, productId, uomId, vendorId, vendorRMA and note as they were, so it can be
 * called after those are filled in without losing them.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A line of an RMA: a quantity of one product returned, what was wrong with it and how the return
 * is resolved.
 */
@Entity
@Table(name = "rmaitem")
public class RmaItemFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "rmaId")
    private int rmaId;

    /**
     * Orders the line within its RMA; nothing here numbers lines or keeps the numbers unique
     * within an RMA.
     */
    @Column(name = "lineNum")
    private int lineNum;

    @Column(name = "typeId")
    private int typeId;

    @Column(name = "productId")
    private int productId;

    /** The product given in place of the returned one, 0 for none. */
    @Column(name = "productSubId")
    private int productSubId;

    /**
     * Starts at Quantity.ZERO and is reset to it by setDefaultValues; nothing here rejects
     * negative values.
     */
    @Column(name = "qty")
    private Quantity qty = Quantity.ZERO;

    @Column(name = "uomId")
    private int uomId;

    /** The item of the "RMA Issue" custom list, 0 for none. */
    @Column(name = "issueId")
    private int issueId;

    /** The item of the "RMA Resolution" custom list, 0 while unresolved. */
    @Column(name = "resolutionId")
    private int resolutionId;

    @Column(name = "vendorId")
    private int vendorId;

    /**
     * Starts empty and is declared 25 characters long; setDefaultValues does not touch it.
     */
    @Column(name = "vendorRMA", length = 25)
    private String vendorRMA = "";

    /**
     * The three ship and return flags are independent booleans, and nothing here stops all three
     * from being true at once.
     */
    @Column(name = "crossShipFlag")
    private boolean crossShipFlag;

    @Column(name = "shipFlag")
    private boolean shipFlag;

    @Column(name = "returnFlag")
    private boolean returnFlag;

    /**
     * Mapped as a large object, so the note is not held to a short column length, and it starts as
     * an empty string and not as null.
     */
    @Lob
    @Column(name = "note")
    private String note = "";

    /**
     * Stays null until set and is put back to null by setDefaultValues; nothing here keeps it in
     * step with resolutionId.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateResolved")
    private Date dateResolved;

    /**
     * Sets the values of a new RMA line: nothing returned, shipped or resolved yet.
     */
    public void setDefaultValues() {
        // Each reset matches the field's initial value, so on a fresh instance this call changes
        // nothing; it matters only when the instance already holds values.
        qty = Quantity.ZERO;
        productSubId = 0;
        issueId = 0;
        resolutionId = 0;
        crossShipFlag = false;
        shipFlag = false;
        returnFlag = false;
        // Clearing the date together with setting resolutionId to 0 leaves a reset line unresolved
        // in both fields.
        dateResolved = null;
    }

    public int getRmaId() {
        return rmaId;
    }

    public void setRmaId(int rmaId) {
        this.rmaId = rmaId;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProductSubId() {
        return productSubId;
    }

    public void setProductSubId(int productSubId) {
        this.productSubId = productSubId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public int getIssueId() {
        return issueId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public int getResolutionId() {
        return resolutionId;
    }

    public void setResolutionId(int resolutionId) {
        this.resolutionId = resolutionId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorRMA() {
        return vendorRMA;
    }

    public void setVendorRMA(String vendorRMA) {
        this.vendorRMA = vendorRMA;
    }

    public boolean isCrossShipFlag() {
        return crossShipFlag;
    }

    public void setCrossShipFlag(boolean crossShipFlag) {
        this.crossShipFlag = crossShipFlag;
    }

    public boolean isShipFlag() {
        return shipFlag;
    }

    public void setShipFlag(boolean shipFlag) {
        this.shipFlag = shipFlag;
    }

    public boolean isReturnFlag() {
        return returnFlag;
    }

    public void setReturnFlag(boolean returnFlag) {
        this.returnFlag = returnFlag;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDateResolved() {
        return dateResolved;
    }

    public void setDateResolved(Date dateResolved) {
        this.dateResolved = dateResolved;
    }
}
