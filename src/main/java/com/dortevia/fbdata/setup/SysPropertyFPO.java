/*
 * Keeps the key, value and access flags of the system property record in a mapped superclass for
 * SysPropertyFpo. The flags are plain data: nothing here checks them when the value is read or
 * set. The listing and changing rules therefore depend on callers.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Lob;

/**
 * The stored fields of the sysproperties table; SysPropertyFpo is the entity. This class also
 * serves the callers that still name the record SysPropertyFPO.
 */
@MappedSuperclass
public class SysPropertyFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique, so each key has exactly one row.
     */
    @Column(nullable = false, unique = true)
    private String sysKey;

    /**
     * A large object, so long values fit; it may be null.
     */
    @Lob
    private String sysValue;

    @Column(nullable = false)
    private boolean readAllowed = true;

    @Column(nullable = false)
    private boolean writeAllowed = true;

    /**
     * Has a setter but no getter here; setDefaultValues puts back its initial value.
     */
    private String owner = "";

    /** Resets the property to one without an owner that clients may read and change. */
    public void setDefaultValues() {
        // Key and value are left as they are.
        readAllowed = true;
        writeAllowed = true;
        owner = "";
    }

    public String getSysKey() {
        return sysKey;
    }

    public void setSysKey(String sysKey) {
        this.sysKey = sysKey;
    }

    public String getSysValue() {
        return sysValue;
    }

    public void setSysValue(String sysValue) {
        this.sysValue = sysValue;
    }

    public boolean isReadAllowed() {
        return readAllowed;
    }

    public void setReadAllowed(boolean readAllowed) {
        this.readAllowed = readAllowed;
    }

    public boolean isWriteAllowed() {
        return writeAllowed;
    }

    public void setWriteAllowed(boolean writeAllowed) {
        this.writeAllowed = writeAllowed;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
