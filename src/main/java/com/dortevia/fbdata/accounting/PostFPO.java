/*
 * Holds the columns of one accounting posting as a mapped superclass: an entity that extends it
 * maps these fields into its own table, and this class has no table itself. Every field has a
 * plain getter and setter with no checks, and typeId alone decides which of refId, refItemId,
 * orderId and customerId carry meaning. A new instance starts with zero quantity and amounts, an
 * empty txnId and dateCreated set to the moment it was built, while datePosted stays null until a
 * caller sets it.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * A single change waiting to be sent to the accounting system, or already sent. The type tells
 * what it is: 20 carton freight (refId the shipment, refItemId the carrier), 40 a payment (refId the
 * payment transaction), 50 an inventory adjustment (refId the part, refItemId the kind of
 * adjustment, orderId the class), 60 a changed vendor and 70 a changed customer (refId the vendor
 * or customer). The status is a PostStatusConst id; once sent, datePosted and the accounting
 * system's transaction keys are filled in.
 *
 * PostFpo is the entity; this class also serves the callers that still name the posting record
 * PostFPO.
 */
@MappedSuperclass
public class PostFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Zero on a new instance, which matches none of the types listed above.
     */
    private int typeId;

    /**
     * A plain int, so nothing here checks that it names a real PostStatusConst.
     */
    private int statusId;

    private int orderTypeId;

    private int orderId;

    private int refId;

    private int refItemId;

    private int customerId;

    /**
     * Starts at Quantity.ZERO, so a type that carries no quantity still reads as zero rather than
     * null.
     */
    private Quantity quantity = Quantity.ZERO;

    private Money amount = Money.ZERO;

    private Money postedTotalCost = Money.ZERO;

    /**
     * Starts as an empty string, unlike txnLineId, editSequence and refNumber, which start null.
     */
    @Column(length = 36)
    private String txnId = "";

    @Column(length = 36)
    private String txnLineId;

    @Column(length = 36)
    private String editSequence;

    @Column(length = 64)
    private String refNumber;

    /**
     * Stamped with the time the object is built; a stored value loaded or set later replaces it.
     */
    private Date dateCreated = new Date();

    private Date datePosted;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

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

    public int getRefId() {
        return refId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }

    public int getRefItemId() {
        return refItemId;
    }

    public void setRefItemId(int refItemId) {
        this.refItemId = refItemId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public Money getPostedTotalCost() {
        return postedTotalCost;
    }

    public void setPostedTotalCost(Money postedTotalCost) {
        this.postedTotalCost = postedTotalCost;
    }

    public String getTxnId() {
        return txnId;
    }

    /**
     * Passing null replaces the empty-string default with null.
     */
    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getTxnLineId() {
        return txnLineId;
    }

    public void setTxnLineId(String txnLineId) {
        this.txnLineId = txnLineId;
    }

    public String getEditSequence() {
        return editSequence;
    }

    public void setEditSequence(String editSequence) {
        this.editSequence = editSequence;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDatePosted() {
        return datePosted;
    }

    public void setDatePosted(Date datePosted) {
        this.datePosted = datePosted;
    }
}
