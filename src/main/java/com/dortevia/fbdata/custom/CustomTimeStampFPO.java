/*
 * Holds the columns of one date-and-time custom value row (the custom field id, the record id and
 * the value) for the entity subclass to map. As a mapped superclass, it has no table of its own.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of the customtimestamp table; CustomTimeStampFpo is the entity. This class also
 * serves the callers that still name the record CustomTimeStampFPO.
 */
@MappedSuperclass
public class CustomTimeStampFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int customFieldId;

    @Column(nullable = false)
    private int recordId;

    /**
     * Keeps both date and time and may be null. The Date is held as passed and returned as held.
     * Changing that object afterwards therefore changes this value too.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date info;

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

    public Date getInfo() {
        return info;
    }

    public void setInfo(Date info) {
        this.info = info;
    }
}
