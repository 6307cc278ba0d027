/*
 * Maps one row of the rma table as a JPA entity that extends CustomFieldEntity parameterised on
 * itself. Its lines are rmaitem rows that point back through rmaId, and this class holds no
 * reference to them. setDefaultValues prepares a new RMA's status and creation time, and the other
 * fields are plain values with getters and setters.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.dortevia.sdk.constants.RMAStatusConst;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A return merchandise authorisation: a customer's return of goods sold, with its lines in
 * RmaItemFpo. The last-modified date is stamped on every save; saves check it against the client's
 * copy.
 */
@Entity
@Table(name = "rma")
public class RmaFpo extends CustomFieldEntity<RmaFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Declared 25 characters long and not unique in the mapping, so nothing here enforces unique
     * RMA numbers.
     */
    @Column(name = "num", length = 25)
    private String num;

    @Column(name = "customerId")
    private int customerId;

    /**
     * Holds an RMAStatusConst id; a new instance starts at 0 until setDefaultValues sets the OPEN
     * status id.
     */
    @Column(name = "statusId")
    private int statusId;

    @Column(name = "locationGroupId")
    private int locationGroupId;

    @Column(name = "userId")
    private int userId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    /**
     * Null until set, and setDefaultValues leaves it null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateExpires")
    private Date dateExpires;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    /**
     * Sets the values of a new RMA: open, created now.
     */
    public void setDefaultValues() {
        // Reads the id from RMAStatusConst.OPEN and not from a literal, so the stored value
        // follows that constant.
        statusId = RMAStatusConst.OPEN.getId();
        // Takes the current time at the call, so calling setDefaultValues again on an existing RMA
        // resets both its status and its creation date.
        dateCreated = new Date();
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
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

    public Date getDateExpires() {
        return dateExpires;
    }

    public void setDateExpires(Date dateExpires) {
        this.dateExpires = dateExpires;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
