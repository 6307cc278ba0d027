/*
 * Holds a carrier's name, description, active and read-only flags, and scac for its entity
 * subclass. Each flag has both an is- and a get- accessor returning the same field, so code using
 * either getter name reads one value.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of a carrier (table carrier); CarrierFpo is the entity. This class also serves
 * the callers that still name the record Carrier.
 */
@MappedSuperclass
public class Carrier extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique across all carriers, at most 60 characters, and not marked non-null.
     */
    @Column(name = "name", length = 60, unique = true)
    private String name;

    @Column(name = "description", length = 256)
    private String description;

    /**
     * New carriers start active; readOnly starts false.
     */
    @Column(name = "activeFlag")
    private boolean activeFlag = true;

    @Column(name = "readOnly")
    private boolean readOnly;

    /**
     * Limited to 4 characters by the column length.
     */
    @Column(name = "scac", length = 4)
    private String scac;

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

    public boolean isActiveFlag() {
        return activeFlag;
    }

    /**
     * Returns the same field as isActiveFlag.
     */
    public boolean getActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getScac() {
        return scac;
    }

    public void setScac(String scac) {
        this.scac = scac;
    }
}
