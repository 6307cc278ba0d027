/*
 * Maps the columns of an accounting system account as a mapped superclass, so these fields become
 * columns of the entity that extends it, and the id comes from FbEntity. A new instance starts
 * active, with the creation date set to the moment it is built and no last modified date.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * An account of the linked accounting system (chart of accounts), kept so that postings can name
 * the income, expense, asset and liability accounts they go to. The accounting id and hash are the
 * accounting system's own key and edit sequence of the account.
 *
 * AsAccountFpo is the entity; this class also serves the callers that still name the account
 * record AsAccountFPO.
 */
@MappedSuperclass
public class AsAccountFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The column lengths cap the stored text at 159 characters for the name and at 36 for the
     * account number, accounting id and hash.
     */
    @Column(length = 159)
    private String name;

    @Column(length = 36)
    private String accountNumber;

    @Column(length = 36)
    private String accountingId;

    @Column(length = 36)
    private String accountingHash;

    private int typeId;

    /**
     * True by default, so a newly built account counts as active until it is set otherwise.
     */
    private boolean activeFlag = true;

    /**
     * Set when the object is built; when a stored account is loaded, the stored date replaces it.
     */
    private Date dateCreated = new Date();

    /**
     * Null until a caller sets it; nothing in this class updates it on save.
     */
    private Date dateLastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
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

    /**
     * @return the id of the account's ASAccountTypeConst
     */
    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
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
