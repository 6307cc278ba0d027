/*
 * Holds the columns of one decimal custom value row (the custom field id, the record id and the
 * value) for the entity subclass to map. As a mapped superclass, it has no table of its own.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.math.BigDecimal;

/**
 * The stored fields of the customdecimal table; CustomDecimalFpo is the entity. This class also
 * serves the callers that still name the record CustomDecimalFPO.
 */
@MappedSuperclass
public class CustomDecimalFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int customFieldId;

    @Column(nullable = false)
    private int recordId;

    /**
     * Up to 28 digits in total, 9 of them after the point, so a value such as 1234.5678 is kept
     * exactly. The value may be null.
     */
    @Column(precision = 28, scale = 9)
    private BigDecimal info;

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

    public BigDecimal getInfo() {
        return info;
    }

    public void setInfo(BigDecimal info) {
        this.info = info;
    }
}
