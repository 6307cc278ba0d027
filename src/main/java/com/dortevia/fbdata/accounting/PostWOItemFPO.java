/*
 * Holds one work-order posting line as a mapped superclass, tied to its PostWoFpo header by
 * postWoId and to the work order line by woItemId. Its only amount is postedTotalCost; there is no
 * quantity field, so the cost is stored on its own, as given.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * One line of a work order posting: a used raw good or a made finished good with its cost.
 *
 * PostWoItemFpo is the entity; this class also serves the callers that still name the posting line record
 * PostWOItemFPO.
 */
@MappedSuperclass
public class PostWOItemFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the header's id rather than a reference, so the header needs its id before this can be
     * set.
     */
    private int postWoId;

    private int woItemId;

    /**
     * Starts at Money.ZERO, so an unfilled line reads as zero rather than null.
     */
    private Money postedTotalCost = Money.ZERO;

    @Column(length = 36)
    private String extTxnId;

    /**
     * Names this line within the document given by extTxnId; both start null.
     */
    @Column(length = 36)
    private String extTxnLineId;

    @Column(length = 36)
    private String extTxnHash;

    @Column(length = 64)
    private String extRefNumber;

    /**
     * Stamped with the time the object is built; a value loaded or set later replaces it.
     */
    private Date dateCreated = new Date();

    public int getPostWoId() {
        return postWoId;
    }

    public void setPostWoId(int postWoId) {
        this.postWoId = postWoId;
    }

    public int getWoItemId() {
        return woItemId;
    }

    public void setWoItemId(int woItemId) {
        this.woItemId = woItemId;
    }

    public Money getPostedTotalCost() {
        return postedTotalCost;
    }

    public void setPostedTotalCost(Money postedTotalCost) {
        this.postedTotalCost = postedTotalCost;
    }

    public String getExtTxnId() {
        return extTxnId;
    }

    public void setExtTxnId(String extTxnId) {
        this.extTxnId = extTxnId;
    }

    public String getExtTxnLineId() {
        return extTxnLineId;
    }

    public void setExtTxnLineId(String extTxnLineId) {
        this.extTxnLineId = extTxnLineId;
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

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
