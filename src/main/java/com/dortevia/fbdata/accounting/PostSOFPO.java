/*
 * Holds one sales-order posting header as a mapped superclass; soId ties it to its order and
 * PostSoItemFpo lines point back to it through their postSOId. It has the same status, date, ext
 * key and journal fields as the purchase-order header, plus totalTax. That total is a stored
 * value, not computed from the lines' own totalTax, so whoever builds the posting sets it.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * The invoice (or credit memo, sales receipt) of a sales order as it goes to the accounting system.
 * Its lines are PostSoItemFpo rows; fulfilments dated alike and not yet sent gather on one.
 *
 * PostSoFpo is the entity; this class also serves the callers that still name the posting record
 * PostSOFPO.
 */
@MappedSuperclass
public class PostSOFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * A bare id, 0 until set; nothing here checks that the order exists.
     */
    private int soId;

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

    @Column(length = 36)
    private String extTxnId;

    @Column(length = 36)
    private String extTxnHash;

    /**
     * Allows 64 characters, against 36 for the other ext keys.
     */
    @Column(length = 64)
    private String extRefNumber;

    /**
     * Defaults to 0, while extTxnId, extTxnHash and extRefNumber default to null.
     */
    private int extTxnNumber;

    /** True once the journal entry that goes with the document has been sent. */
    private boolean journalPosted;

    /**
     * Null until set; setJournalPosted does not fill it.
     */
    @Column(length = 36)
    private String journalTxnId;

    /**
     * Starts at Money.ZERO so a header without tax reads as zero, not null.
     */
    private Money totalTax = Money.ZERO;

    public int getSoId() {
        return soId;
    }

    public void setSoId(int soId) {
        this.soId = soId;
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

    public void setJournalPosted(boolean journalPosted) {
        this.journalPosted = journalPosted;
    }

    public String getJournalTxnId() {
        return journalTxnId;
    }

    public void setJournalTxnId(String journalTxnId) {
        this.journalTxnId = journalTxnId;
    }

    public Money getTotalTax() {
        return totalTax;
    }

    /**
     * Replaces the stored total outright; no line values are added in.
     */
    public void setTotalTax(Money totalTax) {
        this.totalTax = totalTax;
    }
}
