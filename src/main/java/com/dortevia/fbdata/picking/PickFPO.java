/*
 * Holds the stored columns of a pick as a JPA mapped superclass: its number, type, status,
 * priority, location group, user and the dates it moves through. setDefaultValues prepares a new
 * pick. Status and priority are plain ints taken from the ids of PickStatusConst and
 * PriorityConst. There is no lifecycle callback here, so dateLastModified changes only when a
 * caller sets it.
 */
package com.dortevia.fbdata.picking;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PriorityConst;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of a pick (table pick); PickFpo is the entity. This class also serves the
 * callers that still name the record PickFPO.
 */
@MappedSuperclass
public class PickFPO extends CustomFieldEntity<PickFpo> {

    private static final long serialVersionUID = 1L;

    @Column(name = "num", length = 25)
    private String num;

    /**
     * A plain id; setDefaultValues does not set it, so a new object reads 0 until a caller sets
     * it.
     */
    @Column(name = "typeId")
    private int typeId;

    /**
     * A PickStatusConst id; setDefaultValues sets it to ENTERED, and the setter does not check
     * other values against the constants.
     */
    @Column(name = "statusId")
    private int statusId;

    /** The priority id (PriorityConst). */
    @Column(name = "priority")
    private int priority;

    @Column(name = "locationGroupId")
    private int locationGroupId;

    /** The user the pick is assigned to, or who last started or finished it. */
    @Column(name = "userId")
    private int userId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateScheduled")
    private Date dateScheduled;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateStarted")
    private Date dateStarted;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateFinished")
    private Date dateFinished;

    /**
     * Unlike PartFPO, no callback updates this column; it changes only through
     * setDateLastModified.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    /**
     * Sets the values of a new pick: entered and scheduled now, at normal priority.
     */
    public void setDefaultValues() {
        // Both fields reference this same mutable Date, so calling setTime on the object returned
        // by one getter also changes the other field.
        Date now = new Date();
        // The number is set to an empty string, not null.
        num = "";
        statusId = PickStatusConst.ENTERED.getId();
        priority = PriorityConst.NORMAL.getId();
        dateCreated = now;
        dateScheduled = now;
        // Started and finished dates are cleared so that a reused object reads as not begun;
        // typeId, locationGroupId, userId and dateLastModified keep whatever they held.
        dateStarted = null;
        dateFinished = null;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Date getDateFinished() {
        return dateFinished;
    }

    public void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
