/*
 * Holds one set of payment terms and checks them before saving. The type decides how the day
 * fields are read: net terms count days, month terms name days of a month, and validate applies
 * the day-of-month limit only to month terms. validate stops at the first problem and reports it
 * through ExceptionMainFree with the term's name, so a caller sees one error at a time.
 */
package com.dortevia.fbo.impl.setup;

import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.util.Percent;

import java.io.Serializable;
import java.util.Date;

/**
 * Payment terms: due a number of days after the order (net) or on a day of a following month, with
 * an early-payment discount.
 */
public class PaymentTerms implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The last day a month can have; month terms name days of the month. */
    private static final int LAST_DAY_OF_MONTH = 31;

    private int id;
    private String name;
    private PaymentTermsTypeConst type;
    private Percent discount;
    /**
     * Integer rather than int so that null can mean unset; every check below skips a null day
     * value.
     */
    private Integer discountDays;
    private Integer netDays;
    private Integer nextMonth;
    /**
     * Boolean wrappers with defaults; the is-getters return the wrapper, so a null passed to a
     * setter comes back as null, and unboxing it would throw.
     */
    private Boolean activeFlag = Boolean.TRUE;
    private Boolean defaultTerm = Boolean.FALSE;
    private Boolean readOnly = Boolean.FALSE;
    private String accountingID;
    private String accountingHash;
    private Date dateCreated;
    private Date dateLastModified;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PaymentTermsTypeConst getType() {
        return type;
    }

    public void setType(PaymentTermsTypeConst type) {
        this.type = type;
    }

    /** The early-payment discount as a fraction (0.02 for 2%). */
    public Percent getDiscount() {
        return discount;
    }

    public void setDiscount(Percent discount) {
        this.discount = discount;
    }

    /** Net terms: days within which the discount applies. Month terms: the day of the month by which it must be paid. */
    public Integer getDiscountDays() {
        return discountDays;
    }

    public void setDiscountDays(Integer discountDays) {
        this.discountDays = discountDays;
    }

    /** Net terms: days until payment is due. Month terms: the day of the month it is due. */
    public Integer getNetDays() {
        return netDays;
    }

    public void setNetDays(Integer netDays) {
        this.netDays = netDays;
    }

    public Integer getNextMonth() {
        return nextMonth;
    }

    public void setNextMonth(Integer nextMonth) {
        this.nextMonth = nextMonth;
    }

    public Boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(Boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public Boolean isDefaultTerm() {
        return defaultTerm;
    }

    public void setDefaultTerm(Boolean defaultTerm) {
        this.defaultTerm = defaultTerm;
    }

    public Boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getAccountingID() {
        return accountingID;
    }

    public void setAccountingID(String accountingID) {
        this.accountingID = accountingID;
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

    /**
     * Checks that the terms can be saved: a type is required, day counts and the discount may not
     * be negative, the discount is at most 100%, and month terms name days of the month (1 to 31).
     *
     * @throws ExceptionMainFree when a value is missing or out of range
     */
    public void validate() {
        // Checked first because the month rule below depends on the type; a missing type gives a
        // REQUIRED error naming the field "type".
        if (type == null) {
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.REQUIRED, "type");
        }
        // Checked in this order, so terms with both negative net days and negative discount days
        // report only the net days.
        checkNotNegative(netDays, "net days");
        checkNotNegative(discountDays, "discount days");
        checkNotNegative(nextMonth, "next month days");
        // The discount is a fraction, so 1 means 100%: 1.00 passes, 1.05 fails, and a null
        // discount is not checked at all.
        if (discount != null && (discount.isNegative() || discount.greaterThan(1))) {
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.INVALID_INFORMATION, name,
                    "The discount must be between 0% and 100%.");
        }
        // Only month terms get the upper limit: netDays of 45 fails as a due date here but passes
        // on net terms, and nextMonth is not checked against the limit.
        if (type == PaymentTermsTypeConst.MONTH) {
            checkDayOfMonth(netDays, "due date");
            checkDayOfMonth(discountDays, "discount date");
        }
    }

    /**
     * Shared by the three day fields; the field text goes into the message, e.g. "The net days
     * cannot be negative."
     */
    private void checkNotNegative(Integer value, String field) {
        if (value != null && value < 0) {
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.INVALID_INFORMATION, name,
                    "The " + field + " cannot be negative.");
        }
    }

    private void checkDayOfMonth(Integer value, String field) {
        // Rejects only values above 31; e.g. discountDays of 32 on month terms gives "The discount
        // date must be a day of the month (1 to 31)."
        if (value != null && value > LAST_DAY_OF_MONTH) {
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.INVALID_INFORMATION, name,
                    "The " + field + " must be a day of the month (1 to " + LAST_DAY_OF_MONTH + ").");
        }
    }
}
