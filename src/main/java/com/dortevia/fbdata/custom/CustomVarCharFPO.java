/*
 * Holds the columns of one text custom value row (the custom field id, the record id and the
 * value) for the entity subclass to map. As a mapped superclass, it has no table of its own.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the customvarchar table; CustomVarCharFpo is the entity. This class also
 * serves the callers that still name the record CustomVarCharFPO.
 */
@MappedSuperclass
public class CustomVarCharFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int customFieldId;

    @Column(nullable = false)
    private int recordId;

    /**
     * Text of up to 1024 characters, the declared column length; the value may be null.
     */
    @Column(length = 1024)
    private String info;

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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
