/*
 * Holds the columns of one integer custom value row (the custom field id, the record id and the
 * value) for the entity subclass to map. As a mapped superclass, it has no table of its own.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the custominteger table; CustomIntegerFpo is the entity. This class also
 * serves the callers that still name the record CustomIntegerFPO.
 */
@MappedSuperclass
public class CustomIntegerFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int customFieldId;

    @Column(nullable = false)
    private int recordId;

    /**
     * Unlike the decimal, text and timestamp values, this one is a primitive int and cannot be
     * null. A row whose value was never set stores 0.
     */
    @Column(nullable = false)
    private int info;

    public int getCustomFieldId() {
        return customFieldId;
    }

    public void setCustomFieldId(int customFieldId) {
        this.customFieldId = customFieldId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getInfo() {
        return info;
    }

    public void setInfo(int info) {
        this.info = info;
    }
}
