/*
 * Maps one row of the parttracking table through JPA: a named kind of tracking with an
 * abbreviation, a description, a sort order, a type id, an active flag and a gs1Code. The
 * accessors store and return values directly with no checks.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A kind of tracking that parts can use, e.g. lot number, serial number or expiration date. The
 * type id is a PartTrackingTypeConst id.
 */
@Entity
@Table(name = "parttracking")
public class PartTrackingFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Each length sets the column size JPA uses for schema generation; the entity itself does not
     * cut or check longer text.
     */
    @Column(length = 41)
    private String name;

    @Column(length = 10)
    private String abbr;

    @Column(length = 256)
    private String description;

    /**
     * Required int columns: an unset sort order or type id stores 0.
     */
    @Column(nullable = false)
    private int sortOrder;

    @Column(nullable = false)
    private int typeId;

    /**
     * New trackings start active.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    /**
     * Nullable, like name, abbr and description.
     */
    @Column(length = 10)
    private String gs1Code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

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

    public String getGs1Code() {
        return gs1Code;
    }

    public void setGs1Code(String gs1Code) {
        this.gs1Code = gs1Code;
    }
}
