/*
 * Stores one named value per row of the fbschedulereportparameter table, tied to a schedule by
 * scheduleId, so a schedule with several parameters has several rows.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * The value a scheduled report run gives one report parameter.
 */
@Entity
@Table(name = "fbschedulereportparameter")
public class FbScheduleReportParameterFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int scheduleId;

    @Column(nullable = false)
    private String name;

    /**
     * A large object that may be null, unlike the name, which its column keeps non-null.
     */
    @Lob
    private String paramValue;

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
