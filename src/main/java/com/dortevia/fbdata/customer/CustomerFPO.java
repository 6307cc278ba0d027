/*
 * Holds every column of a customer for CustomerFpo to map, on top of the custom field support of
 * CustomFieldEntity. Links to other records (account, currency, carrier, terms, salesman, tax rate
 * and the like) are plain int ids, not mapped relations, so loading a customer loads none of them.
 * setDefaultValues prepares a new customer. setParentId and getParentId keep the parent as null in
 * storage but report it as 0 to callers. Hibernate writes dateLastModified when the row is stored.
 */
package com.dortevia.fbdata.customer;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

import org.hibernate.annotations.UpdateTimestamp;

/**
 * A customer. Its addresses, contacts and groups hang off its account. A customer can be a job of
 * another customer (parentId), one level deeper (jobDepth) than its parent; top level customers
 * have no parent and depth 1. dateLastModified is stamped whenever a changed customer is stored,
 * so it tells whether a record has changed since it was read. Its custom fields are kept by the
 * base class.
 *
 * CustomerFpo is the entity; this class also serves the callers that still name the customer
 * record CustomerFPO.
 */
@MappedSuperclass
public class CustomerFPO extends CustomFieldEntity<CustomerFpo> {

    private static final long serialVersionUID = 1L;

    /** The status new customers get (CustomerStatusConst, customerstatus id 10). */
    private static final int DEFAULT_STATUS_ID = 10;

    /**
     * An Integer so a top-level customer stores no parent at all. Callers see that as 0 through
     * getParentId.
     */
    private Integer parentId;

    private int accountId;

    @Column(length = 41)
    private String name;

    @Column(length = 30)
    private String number;

    /**
     * Starts at 1, the depth of a top-level customer. Nothing here recomputes it when the parent
     * changes, so a caller that sets a parent must also set the depth. For example, a job of a
     * depth 1 customer gets depth 2.
     */
    private int jobDepth = 1;

    /**
     * 0 until setDefaultValues or a caller sets a status.
     */
    private int statusId;

    private boolean activeFlag = true;

    @Column(length = 36)
    private String accountingId;

    @Column(length = 36)
    private String accountingHash;

    private Money creditLimit;

    private int currencyId;

    /**
     * Starts at zero rather than null, and setDefaultValues resets it to zero.
     */
    private Quantity currencyRate = Quantity.ZERO;

    private int carrierServiceId;

    private int defaultCarrierId;

    private int defaultPaymentTermsId;

    private int defaultPriorityId;

    private int defaultSalesmanId;

    private int defaultShipTermsId;

    private int issuableStatusId;

    /**
     * Marked as a large object, so a note is not bound to an ordinary column length.
     */
    @Lob
    private String note;

    private int qbClassId;

    private int sysUserId;

    private boolean taxExempt;

    @Column(length = 30)
    private String taxExemptNumber;

    private int taxRateId;

    private boolean toBeEmailed;

    private boolean toBePrinted;

    @Column(length = 256)
    private String url;

    /**
     * No annotation fills this in, so it holds only what a caller sets.
     */
    private Date dateCreated;

    /**
     * Hibernate sets this from the current time when the row is inserted or updated. A value given
     * to setDateLastModified is therefore replaced when stored.
     */
    @UpdateTimestamp
    private Date dateLastModified;

    @Column(length = 30)
    private String lastChangedUser;

    /**
     * Makes this a new active top level customer with the default status.
     */
    public void setDefaultValues() {
        // Fields not named here, such as the name, account and id, are left untouched.
        activeFlag = true;
        statusId = DEFAULT_STATUS_ID;
        // Parent and depth are reset together, so the customer is consistently top-level.
        parentId = null;
        jobDepth = 1;
        currencyRate = Quantity.ZERO;
    }

    /**
     * @return the id of the customer this one is a job of, 0 for a top level customer
     */
    public int getParentId() {
        // Unboxing a null parent would throw, so the null kept for a top-level customer is
        // reported as 0.
        return parentId == null ? 0 : parentId;
    }

    public void setParentId(Integer parentId) {
        // Any value below 1 is stored as null, so it reads back as 0. For example, 0 or -5 becomes
        // null, while 7 stays 7.
        this.parentId = parentId == null || parentId < 1 ? null : parentId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getJobDepth() {
        return jobDepth;
    }

    public void setJobDepth(int jobDepth) {
        this.jobDepth = jobDepth;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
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

    public Money getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(Money creditLimit) {
        this.creditLimit = creditLimit;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public Quantity getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(Quantity currencyRate) {
        this.currencyRate = currencyRate;
    }

    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
    }

    public int getDefaultCarrierId() {
        return defaultCarrierId;
    }

    public void setDefaultCarrierId(int defaultCarrierId) {
        this.defaultCarrierId = defaultCarrierId;
    }

    public int getDefaultPaymentTermsId() {
        return defaultPaymentTermsId;
    }

    public void setDefaultPaymentTermsId(int defaultPaymentTermsId) {
        this.defaultPaymentTermsId = defaultPaymentTermsId;
    }

    public int getDefaultPriorityId() {
        return defaultPriorityId;
    }

    public void setDefaultPriorityId(int defaultPriorityId) {
        this.defaultPriorityId = defaultPriorityId;
    }

    public int getDefaultSalesmanId() {
        return defaultSalesmanId;
    }

    public void setDefaultSalesmanId(int defaultSalesmanId) {
        this.defaultSalesmanId = defaultSalesmanId;
    }

    public int getDefaultShipTermsId() {
        return defaultShipTermsId;
    }

    public void setDefaultShipTermsId(int defaultShipTermsId) {
        this.defaultShipTermsId = defaultShipTermsId;
    }

    public int getIssuableStatusId() {
        return issuableStatusId;
    }

    public void setIssuableStatusId(int issuableStatusId) {
        this.issuableStatusId = issuableStatusId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getSysUserId() {
        return sysUserId;
    }

    public void setSysUserId(int sysUserId) {
        this.sysUserId = sysUserId;
    }

    public boolean isTaxExempt() {
        return taxExempt;
    }

    public void setTaxExempt(boolean taxExempt) {
        this.taxExempt = taxExempt;
    }

    public String getTaxExemptNumber() {
        return taxExemptNumber;
    }

    public void setTaxExemptNumber(String taxExemptNumber) {
        this.taxExemptNumber = taxExemptNumber;
    }

    public int getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(int taxRateId) {
        this.taxRateId = taxRateId;
    }

    public boolean isToBeEmailed() {
        return toBeEmailed;
    }

    public void setToBeEmailed(boolean toBeEmailed) {
        this.toBeEmailed = toBeEmailed;
    }

    public boolean isToBePrinted() {
        return toBePrinted;
    }

    public void setToBePrinted(boolean toBePrinted) {
        this.toBePrinted = toBePrinted;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getLastChangedUser() {
        return lastChangedUser;
    }

    public void setLastChangedUser(String lastChangedUser) {
        this.lastChangedUser = lastChangedUser;
    }
}
