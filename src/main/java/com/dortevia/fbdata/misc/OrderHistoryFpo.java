/*
 * Stores one entry of an order's history as a row of orderhistory. The order is identified by its
 * OrderTypeConst id and order id. The entry may also point at one related record through a
 * RecordTypeConst id and record id, where 0 means no record. Each entry holds the comment, the
 * user who made it and when.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One line of an order's history: a comment by a user at a time, on the order given by its order
 * type (OrderTypeConst) and id, optionally pointing at the record (record type and id, e.g. a
 * pick or a shipment) the entry is about; a table id and record id of 0 point at no record.
 */
@Entity
@Table(name = "orderhistory")
public class OrderHistoryFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /** The id of an OrderTypeConst. */
    @Column(nullable = false)
    private int orderTypeId;

    /**
     * The order's id within the kind of order named by orderTypeId, so the pair is needed to find
     * the order.
     */
    @Column(nullable = false)
    private int orderId;

    /**
     * The comment text, limited to 1024 characters.
     */
    @Column(length = 1024)
    private String comment;

    /** The RecordTypeConst id of the record the entry is about, 0 for none. */
    @Column(nullable = false)
    private int tableId;

    /**
     * Read together with tableId; a record id alone does not say which table it belongs to.
     */
    @Column(nullable = false)
    private int recordId;

    /**
     * The user the entry is credited to; not nullable.
     */
    @Column(nullable = false)
    private int userId;

    /**
     * Set only through the setter; this class has no callback that stamps it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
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
}
