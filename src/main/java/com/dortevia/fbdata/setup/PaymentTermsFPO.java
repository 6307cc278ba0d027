/*
 * Keeps the columns and the date callback of the payment terms record in a mapped superclass that
 * PaymentTermsFpo turns into the entity. Unlike the other FPO bases here, it passes
 * PaymentTermsFpo as the type argument of FbEntity. There is no setDefaultValues: new terms start
 * active, not default and not read-only, with zero days and a zero discount. Both dates have
 * setters, but a dateLastModified set by hand is replaced by the callback on the next insert or
 * update.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of the paymentterms table; PaymentTermsFpo is the entity. This class also
 * serves the callers that still name the record PaymentTermsFPO.
 */
@MappedSuperclass
public class PaymentTermsFPO extends FbEntity<PaymentTermsFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * At most 31 characters and unique across all terms.
     */
    @Column(nullable = false, unique = true, length = 31)
    private String name;

    /** The id of a PaymentTermsTypeConst. */
    @Column(nullable = false)
    private int typeId;

    @Column(nullable = false)
    private int netDays;

    /**
     * For NET terms, netDays 30, discountDays 10 and discount 0.02 mean payment is due 30 days
     * after the order, with 2 % off when paid within 10 days.
     */
    @Column(nullable = false)
    private int discountDays;

    /** The discount as a fraction, e.g. 0.02 for 2 %. */
    @Column(nullable = false)
    private double discount;

    /**
     * For MONTH terms with netDays 15 and nextMonth 5, an order placed on the 12th falls within 5
     * days of the 15th, so it is due on the 15th of the next month.
     */
    @Column(nullable = false)
    private int nextMonth;

    @Column(nullable = false)
    private boolean activeFlag = true;

    /**
     * Nothing here keeps only one term the default; a caller that sets it on one term must clear
     * it on the others.
     */
    @Column(nullable = false)
    private boolean defaultTerm;

    @Column(nullable = false)
    private boolean readOnly;

    /**
     * accountingId and accountingHash have no column rules and start null.
     */
    private String accountingId;

    private String accountingHash;

    /**
     * No callback writes it; it keeps whatever callers set.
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
        dateLastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getNetDays() {
        return netDays;
    }

    public void setNetDays(int netDays) {
        this.netDays = netDays;
    }

    public int getDiscountDays() {
        return discountDays;
    }

    public void setDiscountDays(int discountDays) {
        this.discountDays = discountDays;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public int getNextMonth() {
        return nextMonth;
    }

    public void setNextMonth(int nextMonth) {
        this.nextMonth = nextMonth;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isDefaultTerm() {
        return defaultTerm;
    }

    public void setDefaultTerm(boolean defaultTerm) {
        this.defaultTerm = defaultTerm;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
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

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
