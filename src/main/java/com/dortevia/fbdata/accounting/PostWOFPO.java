/*
 * Holds one work-order posting header as a mapped superclass; woId ties it to the work order and
 * PostWoItemFpo lines point back through their postWoId. Unlike the sales and purchase headers it
 * has no journal fields or transaction number, only status, dates and ext keys. setDefaultValues
 * resets the two timing fields so a header can be treated as new and unsent.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * The journal entry of a finished work order (used raw goods, made finished goods) as it goes to
 * the accounting system. Its lines are PostWoItemFpo rows.
 *
 * PostWoFpo is the entity; this class also serves the callers that still name the posting record
 * PostWOFPO.
 */
@MappedSuperclass
public class PostWOFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * A bare id, 0 until set; nothing here checks that the order exists.
     */
    private int woId;

    /** A PostOrderStatusConst id. */
    private int statusId;

    /** The date the document is dated with in the accounting system. */
    private Date postDate;

    /** When the document was sent to the accounting system; null while it waits. */
    private Date datePosted;

    /**
     * Stamped when the object is built and stamped again by setDefaultValues.
     */
    private Date dateCreated = new Date();

    @Column(length = 36)
    private String extTxnId;

    @Column(length = 36)
    private String extTxnHash;

    @Column(length = 64)
    private String extRefNumber;

    public int getWoId() {
        return woId;
    }

    public void setWoId(int woId) {
        this.woId = woId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public Date getPostDate() {
        return postDate;
    }

    public void setPostDate(Date postDate) {
        this.postDate = postDate;
    }

    public Date getDatePosted() {
        return datePosted;
    }

    public void setDatePosted(Date datePosted) {
        this.datePosted = datePosted;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getExtTxnId() {
        return extTxnId;
    }

    public void setExtTxnId(String extTxnId) {
        this.extTxnId = extTxnId;
    }

    public String getExtTxnHash() {
        return extTxnHash;
    }

    public void setExtTxnHash(String extTxnHash) {
        this.extTxnHash = extTxnHash;
    }

    public String getExtRefNumber() {
        return extRefNumber;
    }

    public void setExtRefNumber(String extRefNumber) {
        this.extRefNumber = extRefNumber;
    }

    /**
     * Makes this a new posting waiting to be sent, created now.
     */
    public void setDefaultValues() {
        // Replaces the construction or loaded time with the current time.
        dateCreated = new Date();
        // Clearing datePosted marks the header as waiting; statusId, postDate and the ext keys
        // keep their values, so a caller reusing a sent header resets those itself.
        datePosted = null;
    }
}
