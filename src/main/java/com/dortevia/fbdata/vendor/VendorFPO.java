/*
 * Holds a vendor's persistent fields as a Jakarta Persistence mapped superclass: the fields become
 * columns of the entity that extends it, and the class is not an entity or table itself. It takes
 * VendorFpo as CustomFieldEntity's type argument. A new instance starts active, with a zero
 * creditLimit and minOrderAmount, and every id at 0. Apart from the Hibernate-managed timestamp,
 * all values come through the setters.
 */
package com.dortevia.fbdata.vendor;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

import org.hibernate.annotations.UpdateTimestamp;

/**
 * A vendor. Its addresses and contacts hang off its account. The status ids are those of the
 * customer statuses (customerstatus); from 40 up the vendor is on hold. dateLastModified is
 * stamped whenever a changed vendor is stored. Its custom fields are kept by the base class.
 *
 * VendorFpo is the entity; this class also serves the callers that still name the vendor record
 * VendorFPO.
 */
@MappedSuperclass
public class VendorFPO extends CustomFieldEntity<VendorFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so a vendor not yet tied to an account carries 0 rather than null.
     */
    private int accountId;

    @Column(length = 41)
    private String name;

    @Column(length = 30)
    private String accountNum;

    /**
     * accountingId and accountingHash are both declared at length 36 and stored as given; nothing
     * in this class computes or compares the hash.
     */
    @Column(length = 36)
    private String accountingId;

    @Column(length = 36)
    private String accountingHash;

    /**
     * True on a new instance, so a vendor is active unless a caller clears it. It is separate from
     * statusId, so a vendor can be active and on hold at once.
     */
    private boolean activeFlag = true;

    /**
     * This class never compares the value with 40 itself. For example, 40 or 55 counts as on hold,
     * while 30 does not.
     */
    private int statusId;

    /**
     * Both Money fields start at Money.ZERO, so a new vendor reads as having no limit and no
     * minimum rather than null; the setters still accept null.
     */
    private Money creditLimit = Money.ZERO;

    private Money minOrderAmount = Money.ZERO;

    private int currencyId;

    /**
     * A double with no initializer, so 0.0 until set; nothing here multiplies by it or checks it
     * against currencyId.
     */
    private double currencyRate;

    /**
     * The default carrier, service, payment and ship terms ids and taxRateId are ints that stay 0
     * until set; nothing here checks them against other records.
     */
    private int defaultCarrierId;

    private int defaultCarrierServiceId;

    private int defaultPaymentTermsId;

    private int defaultShipTermsId;

    private int taxRateId;

    /** The usual lead time of the vendor in days. */
    private int leadTime;

    @Lob
    private String note;

    @Column(length = 256)
    private String url;

    /**
     * Unlike dateLastModified, this field is never filled automatically; it stays null until
     * setDateEntered is called.
     */
    private Date dateEntered;

    /**
     * Hibernate fills this on insert as well as on update, so setting it by hand has no lasting
     * effect once the vendor is written.
     */
    @UpdateTimestamp
    private Date dateLastModified;

    /**
     * Declared at length 30 and set only by callers; Hibernate does not stamp it alongside
     * dateLastModified.
     */
    @Column(length = 30)
    private String lastChangedUser;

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

    public String getAccountNum() {
        return accountNum;
    }

    public void setAccountNum(String accountNum) {
        this.accountNum = accountNum;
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

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public Money getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(Money creditLimit) {
        this.creditLimit = creditLimit;
    }

    public Money getMinOrderAmount() {
        return minOrderAmount;
    }

    public void setMinOrderAmount(Money minOrderAmount) {
        this.minOrderAmount = minOrderAmount;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(double currencyRate) {
        this.currencyRate = currencyRate;
    }

    public int getDefaultCarrierId() {
        return defaultCarrierId;
    }

    public void setDefaultCarrierId(int defaultCarrierId) {
        this.defaultCarrierId = defaultCarrierId;
    }

    public int getDefaultCarrierServiceId() {
        return defaultCarrierServiceId;
    }

    public void setDefaultCarrierServiceId(int defaultCarrierServiceId) {
        this.defaultCarrierServiceId = defaultCarrierServiceId;
    }

    public int getDefaultPaymentTermsId() {
        return defaultPaymentTermsId;
    }

    public void setDefaultPaymentTermsId(int defaultPaymentTermsId) {
        this.defaultPaymentTermsId = defaultPaymentTermsId;
    }

    public int getDefaultShipTermsId() {
        return defaultShipTermsId;
    }

    public void setDefaultShipTermsId(int defaultShipTermsId) {
        this.defaultShipTermsId = defaultShipTermsId;
    }

    public int getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(int taxRateId) {
        this.taxRateId = taxRateId;
    }

    public int getLeadTime() {
        return leadTime;
    }

    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getDateEntered() {
        return dateEntered;
    }

    public void setDateEntered(Date dateEntered) {
        this.dateEntered = dateEntered;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * A value set here is replaced by Hibernate's timestamp when the vendor is next written.
     */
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
