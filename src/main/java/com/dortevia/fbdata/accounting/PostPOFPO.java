/*
 * Holds one purchase-order posting header as a mapped superclass, whose fields are mapped into the
 * table of the entity that extends it. poId ties it to its order, while PostPoItemFpo lines point
 * back to it through their postPoId, so the header holds no list of lines. Status, dates and keys
 * are plain fields with no checks, and the journal entry's state is kept apart from the document's
 * own ext keys.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * The bill, vendor credit or item receipt of a purchase order as it goes to the accounting system.
 * Its lines are PostPoItemFpo rows; a bill or receipt document (one reference number and date) gathers
 * on one.
 *
 * PostPoFpo is the entity; this class also serves the callers that still name the posting record
 * PostPOFPO.
 */
@MappedSuperclass
public class PostPOFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * A bare id, not a reference, so it is 0 until set and nothing here checks it.
     */
    private int poId;

    /** A PostOrderStatusConst id. */
    private int statusId;

    /** The date the document is dated with in the accounting system. */
    private Date postDate;

    /** When the document was sent to the accounting system; null while it waits. */
    private Date datePosted;

    /**
     * Stamped with the time the object is built; a value loaded or set later replaces it.
     */
    private Date dateCreated = new Date();

    /**
     * Null until set, unlike PostFPO's txnId, which starts empty.
     */
    @Column(length = 36)
    private String extTxnId;

    @Column(length = 36)
    private String extTxnHash;

    @Column(length = 64)
    private String extRefNumber;

    /**
     * Defaults to 0 while the other ext fields default to null.
     */
    private int extTxnNumber;

    /** True once the journal entry that goes with the document has been sent. */
    private boolean journalPosted;

    @Column(length = 36)
    private String journalTxnId;

    public int getPoId() {
        return poId;
    }

    public void setPoId(int poId) {
        this.poId = poId;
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

    public int getExtTxnNumber() {
        return extTxnNumber;
    }

    public void setExtTxnNumber(int extTxnNumber) {
        this.extTxnNumber = extTxnNumber;
    }

    public boolean isJournalPosted() {
        return journalPosted;
    }

    /**
     * Leaves journalTxnId as it is; the flag and the id are set separately.
     */
    public void setJournalPosted(boolean journalPosted) {
        this.journalPosted = journalPosted;
    }

    public String getJournalTxnId() {
        return journalTxnId;
    }

    public void setJournalTxnId(String journalTxnId) {
        this.journalTxnId = journalTxnId;
    }

}
