/*
 * Maps one row of the vendorcostrule table through Jakarta Persistence. A rule ties vendorId and
 * partId to a qty and a unitCost, with a name, a description, the creating userId and dateCreated.
 * A new instance starts qty and unitCost at zero rather than null. All other values stay at Java
 * defaults until their setters run.
 */
package com.dortevia.fbdata.vendor;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A vendor cost rule: a named cost (unit cost per quantity) that a vendor charges for a part;
 * rule names are unique per vendor and part.
 */
@Entity
@Table(name = "vendorcostrule")
public class VendorCostRuleFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int vendorId;

    private int partId;

    /**
     * 31 is the declared column size; the setter accepts a name of any length, and nothing in this
     * class trims or checks it.
     */
    @Column(length = 31)
    private String name;

    @Column(length = 256)
    private String description;

    /**
     * The defaults keep qty and unitCost non-null on a new rule, but both setters accept null
     * without complaint.
     */
    private Quantity qty = Quantity.ZERO;

    private Money unitCost = Money.ZERO;

    /**
     * An int, so a rule whose user was never set carries 0 rather than null.
     */
    private int userId;

    /**
     * Null until set. Unlike dateLastModified in VendorFPO, this field carries no annotation that
     * fills it, so the caller must supply it.
     */
    private Date dateCreated;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
