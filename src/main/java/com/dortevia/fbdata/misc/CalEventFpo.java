/*
 * Stores one calendar event as a row of calevent. It holds a name, an optional location, a start
 * and end time, and the category it is filed under. Like CalCategoryFpo it implements
 * FBDataAutoMethods, so the creation date and last-changing user can be filled in through that
 * interface.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * An event of the calendar: a name and location over a time span, filed under a calendar
 * category (0 for none). When its category is deleted the event moves to the category's parent.
 */
@Entity
@Table(name = "calevent")
public class CalEventFpo extends FbEntity implements FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private String name;

    /**
     * Has no nullable=false, unlike name, so an event may be saved without a location.
     */
    private String location;

    /**
     * Start and end are stored with time of day. This class does not check that the end follows
     * the start.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateStart;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateEnd;

    /**
     * A primitive int that is not nullable, so "no category" is stored as 0, not null.
     */
    @Column(nullable = false)
    private int categoryId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    /**
     * Must be set before saving, since the column is not nullable.
     */
    @Column(nullable = false)
    private int lastChangedUserId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Implements the FBDataAutoMethods setter used to stamp the creation date.
     */
    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getLastChangedUserId() {
        return lastChangedUserId;
    }

    @Override
    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }
}
