/*
 * Holds one history entry as plain fields: an id, a comment, a creation date, a user name, and a
 * table id with a record id. Every setter stores its value without checks.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.OrderHistory;

import java.util.Date;

/**
 * The {@link OrderHistory} held in plain fields; it travels to clients by serialization.
 */
public class OrderHistoryImpl implements OrderHistory {

    private static final long serialVersionUID = 1L;

    private int id;
    private String comment;
    /**
     * The getter returns the held Date, not a copy.
     */
    private Date dateCreated;
    private String userName;
    /**
     * tableID and recordID are two independent ints, each zero until set; nothing here checks them
     * against each other.
     */
    private int tableID;
    private int recordID;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int getTableID() {
        return tableID;
    }

    @Override
    public void setTableID(int tableID) {
        this.tableID = tableID;
    }

    @Override
    public int getRecordID() {
        return recordID;
    }

    @Override
    public void setRecordID(int recordID) {
        this.recordID = recordID;
    }
}
