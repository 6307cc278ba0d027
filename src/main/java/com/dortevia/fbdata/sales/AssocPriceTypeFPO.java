/*
 * Declares the stored fields of an associated price type: its unique name, description, income
 * account and taxable flag. The entity subclass maps these to its table, and setDefaultValues
 * resets a type to the values a new one starts with.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of an associated price type (table assocpricetype); AssocPriceTypeFpo is the
 * entity. This class also serves the callers that still name the record AssocPriceTypeFPO.
 */
@MappedSuperclass
public class AssocPriceTypeFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The name column is unique and 30 characters wide, so two types cannot share a name.
     */
    @Column(name = "name", length = 30, unique = true)
    private String name;

    /**
     * Starts as an empty string rather than null.
     */
    @Column(name = "description", length = 256)
    private String description = "";

    /** The income account of the prices of this type. */
    @Column(name = "accountId")
    private int accountId;

    @Column(name = "taxableFlag")
    private boolean taxableFlag = true;

    /**
     * Sets the values of a new type: taxable, with no account of its own.
     */
    public void setDefaultValues() {
        // These are the same values the field initializers give, so calling this on a fresh object
        // changes nothing. On a loaded type it resets everything but the name and id.
        description = "";
        accountId = 0;
        taxableFlag = true;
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

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public boolean isTaxableFlag() {
        return taxableFlag;
    }

    public void setTaxableFlag(boolean taxableFlag) {
        this.taxableFlag = taxableFlag;
    }
}
