/*
 * Holds one purchase-order posting line as a mapped superclass, pointing at its header by postPoId
 * and at the order line by poItemId. Which of receiptItemId and shipItemId is filled shows whether
 * the line is a receipt or a return; both are plain ints that start at 0. Quantity and all costs
 * start at zero and are stored as given, with no field worked out from another.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * One line of a purchase order posting: a received (receipt item) or returned (shipment item)
 * quantity of a purchase order item with its cost in the home currency (and mc, the order
 * currency) and the part's standard cost at the time.
 *
 * PostPoItemFpo is the entity; this class also serves the callers that still name the posting line record
 * PostPoItemFPO.
 */
@MappedSuperclass
public class PostPoItemFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the header's id rather than a reference, so the header needs its id before this can be
     * set.
     */
    private int postPoId;

    private int poItemId;

    private int receiptItemId;

    private int shipItemId;

    /**
     * Starts at Quantity.ZERO, so an unfilled line reads as zero rather than null.
     */
    private Quantity qty = Quantity.ZERO;

    /**
     * Home-currency total; the class does no conversion to or from mcPostedTotalCost, so both are
     * set separately.
     */
    private Money postedTotalCost = Money.ZERO;

    private Money mcPostedTotalCost = Money.ZERO;

    /**
     * Separate from postedTotalCost; nothing here derives one from the other.
     */
    private Money receivedTotalCost = Money.ZERO;

    /**
     * Holds whatever Money was set; this class never reads it again from the part.
     */
    private Money stdCost = Money.ZERO;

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

    private Date dateCreated = new Date();

    public int getPostPoId() {
        return postPoId;
    }

    public void setPostPoId(int postPoId) {
        this.postPoId = postPoId;
    }

    public int getPoItemId() {
        return poItemId;
    }

    public void setPoItemId(int poItemId) {
        this.poItemId = poItemId;
    }

    public int getReceiptItemId() {
        return receiptItemId;
    }

    public void setReceiptItemId(int receiptItemId) {
        this.receiptItemId = receiptItemId;
    }

    public int getShipItemId() {
        return shipItemId;
    }

    public void setShipItemId(int shipItemId) {
        this.shipItemId = shipItemId;
    }

    public Quantity getQty() {
        return qty;
    }

    /**
     * A null argument is stored as is, replacing the zero default.
     */
    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public Money getPostedTotalCost() {
        return postedTotalCost;
    }

    public void setPostedTotalCost(Money postedTotalCost) {
        this.postedTotalCost = postedTotalCost;
    }

    public Money getMcPostedTotalCost() {
        return mcPostedTotalCost;
    }

    public void setMcPostedTotalCost(Money mcPostedTotalCost) {
        this.mcPostedTotalCost = mcPostedTotalCost;
    }

    public Money getReceivedTotalCost() {
        return receivedTotalCost;
    }

    public void setReceivedTotalCost(Money receivedTotalCost) {
        this.receivedTotalCost = receivedTotalCost;
    }

    public Money getStdCost() {
        return stdCost;
    }

    public void setStdCost(Money stdCost) {
        this.stdCost = stdCost;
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
