/*
 * Schedule entity mapped to table fbschedule: a name, an action type id with its sub type, a cron
 * string and the inputs the action reads, such as directory, file name or mask, Java class,
 * parameters, report and addresses. stampDateLastModified runs before every insert and update, so
 * the stored modification date always comes from the clock, to the second. The last run result and
 * time are transient and are filled through their setters after loading. Equality and hash code
 * follow the stored id, so a reloaded copy matches one read earlier.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;

/**
 * A task the server runs on a cron schedule: an import, export, report, backup, Java class or
 * another ScheduleActionTypeConst action. The action sub type, directory, file name or mask,
 * parameters and e-mail addresses are read by the action that runs. The result and time of the
 * last run come from the schedule history and are not stored here.
 */
@Entity
@Table(name = "fbschedule")
public class FbScheduleFpo extends FbEntity implements FBSchedule, FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private String name;

    @Column(length = 1024)
    private String description;

    /**
     * A new schedule starts active; the field is read and written through isActive and setActive.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    /** The id of a ScheduleActionTypeConst. */
    @Column(nullable = false)
    private int actionTypeId;

    /** Detail of the action, such as the data export or import to run. */
    @Column(length = 1024)
    private String actionSubType;

    /** Seconds, minutes, hours, day of month, month and day of week, e.g. "0 0 2 * * *". */
    private String cronString;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateNextScheduled;

    @Column(length = 1024)
    private String directory;

    /**
     * No length is given here or on fileMask, so JPA's default column length of 255 applies.
     */
    private String fileName;

    private String fileMask;

    @Column(length = 1024)
    private String javaClass;

    /** Comma separated parameters of the action. */
    @Lob
    private String parameters;

    /** Addresses told when a run does not succeed. */
    @Column(length = 1024)
    private String email;

    /** Addresses a report run is e-mailed to. */
    @Column(length = 1024)
    private String emailReport;

    @Column(nullable = false)
    private int reportId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    @Column(nullable = false)
    private int lastChangedUserId;

    /**
     * Transient: JPA neither stores nor loads it, so it is null after every load until
     * setLastRunResult is called; the same holds for lastRunTime.
     */
    @Transient
    private String lastRunResult;

    @Transient
    private Date lastRunTime;

    /**
     * The no-argument constructor JPA needs to create instances when loading rows.
     */
    public FbScheduleFpo() {
    }

    /**
     * Fields not passed keep their defaults, so cronString starts null and reportId 0.
     */
    public FbScheduleFpo(String name, String description, boolean active, int actionTypeId, String actionSubType) {
        this.name = name;
        this.description = description;
        this.activeFlag = active;
        this.actionTypeId = actionTypeId;
        this.actionSubType = actionSubType;
    }

    /** Every stored change moves the modification date, kept to whole seconds. */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Integer division drops the milliseconds before multiplying back: 12345 ms becomes 12000
        // ms. Because this runs before each insert and update, it replaces any value given to
        // setDateLastModified.
        dateLastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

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

    public boolean isActive() {
        return activeFlag;
    }

    public void setActive(boolean active) {
        this.activeFlag = active;
    }

    public int getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(int actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    public String getActionSubType() {
        return actionSubType;
    }

    public void setActionSubType(String actionSubType) {
        this.actionSubType = actionSubType;
    }

    public String getCronString() {
        return cronString;
    }

    public void setCronString(String cronString) {
        this.cronString = cronString;
    }

    public Date getDateNextScheduled() {
        return dateNextScheduled;
    }

    public void setDateNextScheduled(Date dateNextScheduled) {
        this.dateNextScheduled = dateNextScheduled;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileMask() {
        return fileMask;
    }

    public void setFileMask(String fileMask) {
        this.fileMask = fileMask;
    }

    public String getJavaClass() {
        return javaClass;
    }

    public void setJavaClass(String javaClass) {
        this.javaClass = javaClass;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailReport() {
        return emailReport;
    }

    public void setEmailReport(String emailReport) {
        this.emailReport = emailReport;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Effective only in memory; the next persist or update restamps the field from the clock.
     */
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }

    public void setLastRunResult(String lastRunResult) {
        this.lastRunResult = lastRunResult;
    }

    public String getLastRunResult() {
        return lastRunResult;
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(Date lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    /**
     * Schedules are the same task when they have the same stored id: the run queue keeps
     * schedules read earlier and compares them with the list read again after each change.
     * A schedule not stored yet is only equal to itself.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An unstored other, with id 0 or less, cannot match this positive id below, so only this
        // side is checked. instanceof also lets a subclass instance be equal.
        if (!(other instanceof FbScheduleFpo schedule) || getId() <= 0) {
            return false;
        }
        // Only the id is compared: two reads of schedule 7 are equal even if one has a changed
        // cron string.
        return getId() == schedule.getId();
    }

    @Override
    public int hashCode() {
        // Consistent with equals: stored schedules hash by id, unstored ones by identity. The hash
        // changes when an id is assigned, so a schedule put in a hash set before its first save is
        // not found there afterwards.
        return getId() > 0 ? Integer.hashCode(getId()) : System.identityHashCode(this);
    }
}
