/*
 * Declares the columns of a memo as a mapped superclass. A type id and a record id name the record
 * the memo is attached to, and the memo also holds its text, the author's name and its creation
 * time. There is no relation to the record itself, only the two ids, so nothing here checks that
 * the record exists.
 */
package com.dortevia.fbdata.general;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of the memo table; MemoFpo is the entity. This class also serves the callers
 * that still name the record MemoFPO.
 */
@MappedSuperclass
public class MemoFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /** The RecordTypeConst id of the record the memo is written on. */
    @Column(nullable = false)
    private int tableId;

    @Column(nullable = false)
    private int recordId;

    @Lob
    private String memo;

    /** The name of the user who wrote the memo, kept as text so it outlives the user. */
    @Column(length = 100)
    private String userName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    /**
     * Makes this an empty memo written now.
     */
    public void setDefaultValues() {
        memo = "";
        dateCreated = new Date();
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

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
