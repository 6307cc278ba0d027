/*
 * Holds the stored columns of one posting line: the posting and item ids it belongs to, the
 * quantity and total cost posted for it, its ext transaction id, line id, hash and reference
 * number, and its creation time. Every accessor is a plain get or set on one field, so nothing
 * here checks or links the ids; keeping postXoId, xoItemId and recordId consistent is up to the
 * code that fills the row.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * One line of a transfer order posting: the received quantity of a transfer order item (recordId
 * is the receipt item) with the landed cost that moves with it.
 *
 * PostXoItemFpo is the entity; this class also serves the callers that still name the posting line record
 * PostXOItemFPO.
 */
@MappedSuperclass
public class PostXOItemFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int postXoId;

    private int xoItemId;

    private int recordId;

    /**
     * Starts at Quantity.ZERO, and postedTotalCost at Money.ZERO, so a new line reads as nothing
     * posted rather than null; the setters still accept null.
     */
    private Quantity qty = Quantity.ZERO;

    private Money postedTotalCost = Money.ZERO;

    /**
     * The ext columns are capped at 36 characters (64 for extRefNumber); nothing here trims longer
     * values.
     */
    @Column(length = 36)
    private String extTxnId;

    @Column(length = 36)
    private String extTxnLineId;

    @Column(length = 36)
    private String extTxnHash;

    @Column(length = 64)
    private String extRefNumber;

    /**
     * Stamped with the time the object is constructed; setDateCreated replaces it.
     */
    private Date dateCreated = new Date();

    public int getPostXOId() {
        return postXoId;
    }

    public void setPostXOId(int postXoId) {
        this.postXoId = postXoId;
    }

    public int getXOItemId() {
        return xoItemId;
    }

    public void setXOItemId(int xoItemId) {
        this.xoItemId = xoItemId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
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
