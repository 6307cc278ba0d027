/*
 * Plain data holder for a tax rate: each getter returns the field its setter stored, with no
 * checks, defaults or conversions. Nothing here computes tax from the rate or the unit cost. Those
 * values are read by other code after the object is filled in, possibly on the client after
 * serialization.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.TaxRate;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * The {@link TaxRate} held in plain fields; it travels to clients by serialization.
 */
public class TaxRateImpl implements TaxRate {

    /**
     * Fixed version number; the class must keep it to stay readable by clients holding older
     * serialized copies.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private String taxCode;
    /**
     * Held as a double exactly as given; no range or scale is enforced here.
     */
    private double rate;
    private Money unitCost;
    private TaxRateTypeConst type;
    /**
     * Kept apart from type; nothing in this class keeps typeID and type in step, so callers
     * setting one must set the other.
     */
    private int typeID;
    private int vendorID;
    /**
     * Boxed, unlike the int IDs, so it can be null to mean no value; the int fields default to 0
     * instead.
     */
    private Integer taxAccountID;
    private Integer orderTypeID;
    /**
     * Set through setActiveFlag and read through isActive.
     */
    private boolean active;
    /**
     * Named defaultFlag because default is a Java keyword; read through isDefault.
     */
    private boolean defaultFlag;
    private String accountingID;
    private String accountingHash;
    /**
     * Date is mutable and is stored and returned by reference, so a caller changing a returned
     * Date changes this object's value too.
     */
    private Date dateCreated;
    private Date dateLastModified;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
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
    public String getTaxCode() {
        return taxCode;
    }

    @Override
    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    @Override
    public double getRate() {
        return rate;
    }

    @Override
    public void setRate(double rate) {
        this.rate = rate;
    }

    @Override
    public Money getUnitCost() {
        return unitCost;
    }

    @Override
    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    @Override
    public TaxRateTypeConst getType() {
        return type;
    }

    @Override
    public void setType(TaxRateTypeConst type) {
        this.type = type;
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public int getVendorID() {
        return vendorID;
    }

    @Override
    public void setVendorID(int vendorID) {
        this.vendorID = vendorID;
    }

    @Override
    public Integer getTaxAccountID() {
        return taxAccountID;
    }

    @Override
    public void setTaxAccountID(Integer taxAccountID) {
        this.taxAccountID = taxAccountID;
    }

    @Override
    public Integer getOrderTypeID() {
        return orderTypeID;
    }

    @Override
    public void setOrderTypeID(Integer orderTypeID) {
        this.orderTypeID = orderTypeID;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActiveFlag(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isDefault() {
        return defaultFlag;
    }

    @Override
    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    @Override
    public String getAccountingID() {
        return accountingID;
    }

    @Override
    public void setAccountingID(String accountingID) {
        this.accountingID = accountingID;
    }

    @Override
    public String getAccountingHash() {
        return accountingHash;
    }

    @Override
    public void setAccountingHash(String accountingHash) {
        this.accountingHash = accountingHash;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
