/*
 * Keeps the columns of the tax rate record in a mapped superclass for TaxRateFpo. rate holds the
 * fraction of a percentage rate and unitCost the amount of a flat rate, with typeId giving the
 * kind. This class stores both and computes no tax. stampDateLastModified runs before every insert
 * and update and trims the time to whole seconds, while dateCreated is left to callers.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of the taxrate table; TaxRateFpo is the entity. This class also serves the
 * callers that still name the record TaxRateFPO.
 */
@MappedSuperclass
public class TaxRateFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique across all rates; code and description carry no such rule.
     */
    @Column(nullable = false, unique = true)
    private String name;

    private String code;

    /**
     * At most 256 characters.
     */
    @Column(length = 256)
    private String description;

    /** The fraction charged by a percentage rate, e.g. 0.0825 for 8.25 %. */
    @Column(nullable = false)
    private double rate;

    /** The id of a TaxRateTypeConst. */
    @Column(nullable = false)
    private int typeId;

    /** The tax type code of the accounting system the rate maps to. */
    private String typeCode;

    /** The amount charged by a flat rate. */
    private Money unitCost = Money.ZERO;

    /**
     * Account and vendor ids are ints with no initialiser, so a new rate holds 0 in both until
     * set.
     */
    @Column(nullable = false)
    private int taxAccountId;

    @Column(nullable = false)
    private int vendorId;

    /** The id of the OrderTypeConst the rate is limited to, or 0 for any order. */
    @Column(nullable = false)
    private int orderTypeId;

    /**
     * New rates start active and not default; nothing here keeps defaultFlag on just one rate.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    @Column(nullable = false)
    private boolean defaultFlag;

    /**
     * accountingId and accountingHash have no column rules and start null.
     */
    private String accountingId;

    private String accountingHash;

    /**
     * No callback writes it, so it keeps the value callers set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /**
     * Every stored change moves the modification date, which clients send back so that a save made
     * from an out-of-date copy can be refused. The date is kept to whole seconds so that it
     * compares equal after a round trip through a date text.
     */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Integer division drops the milliseconds, e.g. 1500 ms / 1000 = 1, times 1000 = 1000 ms.
        dateLastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getRate() {
        return rate;
    }

    /**
     * No range check; 0.0825 stands for 8.25 %, so passing 8.25 would store a rate of 825 %.
     */
    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    /**
     * Stores null as given, replacing the Money.ZERO initial value, after which getUnitCost
     * returns null.
     */
    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public int getTaxAccountId() {
        return taxAccountId;
    }

    public void setTaxAccountId(int taxAccountId) {
        this.taxAccountId = taxAccountId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public String getAccountingId() {
        return accountingId;
    }

    public void setAccountingId(String accountingId) {
        this.accountingId = accountingId;
    }

    public String getAccountingHash() {
        return accountingHash;
    }

    public void setAccountingHash(String accountingHash) {
        this.accountingHash = accountingHash;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * A value set here lasts only until the next insert or update, when the callback replaces it.
     */
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
