/*
 * Stores one row of the fbschedulehistory table for each run of a scheduled task, tied to its
 * schedule by scheduleId. A row gets its values through the three-argument constructor. After that
 * only the schedule id has a setter, and readers get just the run time and the message.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The outcome of one run of a scheduled task. The error holds the message of the run, which starts
 * with "Success" when the run worked.
 */
@Entity
@Table(name = "fbschedulehistory")
public class FbScheduleHistoryFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int scheduleId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastRunTime;

    @Lob
    private String error;

    /**
     * Used by the persistence provider when it loads a row; it leaves every field at its Java
     * default.
     */
    public FbScheduleHistoryFpo() {
    }

    public FbScheduleHistoryFpo(int scheduleId, Date lastRunTime, String error) {
        this.scheduleId = scheduleId;
        this.lastRunTime = lastRunTime;
        this.error = error;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    public String getError() {
        return error;
    }
}
