/*
 * Holds one transfer-order posting header as a mapped superclass; xoId ties it to the transfer
 * order and its PostXoItemFpo lines belong to it. It has the same status, date and ext key fields
 * as the work-order header but no setDefaultValues, so datePosted is null on a new header only
 * because nothing has set it yet.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * The journal entry that moves the landed cost of a received transfer order between the location
 * groups' accounts. Its lines are PostXoItemFpo rows.
 *
 * PostXoFpo is the entity; this class also serves the callers that still name the posting record
 * PostXOFPO.
 */
@MappedSuperclass
public class PostXOFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The accessors are getXOId and setXOId, so JavaBeans introspection calls the property XOId,
     * not xoId like the field.
     */
    private int xoId;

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
     * Allows 64 characters, against 36 for extTxnId and extTxnHash.
     */
    @Column(length = 64)
    private String extRefNumber;

    public int getXOId() {
        return xoId;
    }

    public void setXOId(int xoId) {
        this.xoId = xoId;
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
        // Setting this is what marks the header as sent; setting it back to null marks it as
        // waiting again.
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
}
