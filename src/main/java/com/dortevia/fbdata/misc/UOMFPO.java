/*
 * Declares the stored fields of a unit of measure for the UomFpo entity, as a mapped superclass
 * without its own table. A unit has a unique name and code, a UOMTypeConst type, and flags for
 * whole-number counting, read-only status and activity. getNameAndCode is the only derived value.
 * New units start active.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the uom table; UomFpo is the entity. This class also serves the callers
 * that still name the record UOMFPO.
 */
@MappedSuperclass
public class UOMFPO extends FbEntity<UomFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Name and code are each unique and not nullable, so no two units can share either one.
     */
    @Column(nullable = false, unique = true)
    private String name;

    @Column(nullable = false, unique = true)
    private String code;

    /**
     * An optional description, limited to 256 characters.
     */
    @Column(length = 256)
    private String description;

    /** The id of a UOMTypeConst. */
    @Column(nullable = false)
    private int uomType;

    /**
     * Marks a unit counted in whole numbers. The flag is only stored here, not applied to any
     * quantity.
     */
    @Column(nullable = false)
    private boolean integral;

    /**
     * Marks a unit flagged as read-only. The flag is stored as given and not enforced in this
     * class.
     */
    @Column(nullable = false)
    private boolean readOnly;

    /**
     * Starts true, so a new unit is active unless a caller clears the flag.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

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

    /**
     * @return the name followed by the code in parentheses, e.g. "Each (ea)"
     */
    public String getNameAndCode() {
        // Plain string concatenation, so a null name or code appears as the text "null" rather
        // than being skipped.
        return name + " (" + code + ")";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getUomType() {
        return uomType;
    }

    public void setUomType(int uomType) {
        this.uomType = uomType;
    }

    public boolean isIntegral() {
        return integral;
    }

    public void setIntegral(boolean integral) {
        this.integral = integral;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }
}
