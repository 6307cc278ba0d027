/*
 * Holds one sales-order posting line as a mapped superclass, pointing at its header by postSoId
 * and at the order line by soItemId. It keeps cost, price in two forms, tax and adjustPercent
 * exactly as given: no field is worked out from another, so qty, totals and tax must be set
 * together by whoever builds the line.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

/**
 * One line of a sales order posting: a fulfilled quantity of a sales order item, by shipment item
 * or (drop ships, credit returns) receipt item, with its cost and price. dateLastModified holds the
 * time the line was last sent.
 *
 * PostSoItemFpo is the entity; this class also serves the callers that still name the posting line record
 * PostSOItemFPO.
 */
@MappedSuperclass
public class PostSOItemFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Its accessors are getPostSOId and setPostSOId, so JavaBeans introspection calls the property
     * postSOId, not postSoId like the field.
     */
    private int postSoId;

    private int soItemId;

    private int shipItemId;

    private int receiptItemId;

    /**
     * Starts at Quantity.ZERO, so an unfilled line reads as zero rather than null.
     */
    private Quantity qty = Quantity.ZERO;

    private Money postedTotalCost = Money.ZERO;

    /**
     * totalPriceMc holds the mc figure beside it, and no rate between the two is stored here.
     */
    private Money totalPrice = Money.ZERO;

    private Money totalPriceMc = Money.ZERO;

    /**
     * Kept per line; the header's totalTax is a separate stored value.
     */
    private Money totalTax = Money.ZERO;

    /**
     * A plain double that starts at 0; nothing in this class applies it to totalPrice or cost.
     */
    private double adjustPercent;

    /**
     * Unlike dateCreated it has no default, so it stays null until first set.
     */
    private Date dateLastModified;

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

    /**
     * Returns the postSoId field despite the different capitalisation of the name.
     */
    public int getPostSOId() {
        return postSoId;
    }

    public void setPostSOId(int postSoId) {
        this.postSoId = postSoId;
    }

    public int getSoItemId() {
        return soItemId;
    }

    public void setSoItemId(int soItemId) {
        this.soItemId = soItemId;
    }

    public int getShipItemId() {
        return shipItemId;
    }

    public void setShipItemId(int shipItemId) {
        this.shipItemId = shipItemId;
    }

    public int getReceiptItemId() {
        return receiptItemId;
    }

    public void setReceiptItemId(int receiptItemId) {
        this.receiptItemId = receiptItemId;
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

    public Money getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    public Money getTotalPriceMc() {
        return totalPriceMc;
    }

    public void setTotalPriceMc(Money totalPriceMc) {
        this.totalPriceMc = totalPriceMc;
    }

    public Money getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(Money totalTax) {
        this.totalTax = totalTax;
    }

    public double getAdjustPercent() {
        return adjustPercent;
    }

    public void setAdjustPercent(double adjustPercent) {
        this.adjustPercent = adjustPercent;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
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
