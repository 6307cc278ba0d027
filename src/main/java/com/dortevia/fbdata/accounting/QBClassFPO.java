/*
 * Holds the stored columns of an accounting class: its name, parent, active state, the accounting
 * id and hash, and its created and modified times. setDefaultValues prepares a new class by
 * hanging it under the root id 1. getParentId turns a null parent into 0, so callers comparing ids
 * see the root as having parent 0.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * An accounting class (QuickBooks class, Xero tracking option) that orders and items can be
 * tagged with. Classes form a tree under the root class, id 1, which also stands for "no class".
 *
 * QbClassFpo is the entity; this class also serves the callers that still name the class record
 * QBClassFPO.
 */
@MappedSuperclass
public class QBClassFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /** The id of the root class that top level classes hang under. */
    private static final int ROOT_ID = 1;

    /**
     * The column caps the name at 31 characters.
     */
    @Column(length = 31)
    private String name;

    /**
     * Nullable so that the root class can have no parent; read it through getParentId, which maps
     * null to 0.
     */
    private Integer parentId;

    private boolean activeFlag = true;

    @Column(length = 36)
    private String accountingId;

    @Column(length = 36)
    private String accountingHash;

    private Date dateCreated;

    private Date dateLastModified;

    /**
     * Makes this a new, active top level class created now.
     */
    public void setDefaultValues() {
        activeFlag = true;
        parentId = ROOT_ID;
        // Only the creation time is stamped here; dateLastModified stays null and name stays unset
        // until a caller sets them.
        dateCreated = new Date();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the parent class id, 0 for the root class
     */
    public int getParentId() {
        // Unboxes with 0 for null: a null parentId gives 0, and a parentId of 1 gives 1, which
        // marks a top level class.
        return parentId == null ? 0 : parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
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
