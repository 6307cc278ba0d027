/*
 * Persists one stored payment of a customer's wallet on the walletpayment table, linked to the
 * wallet by walletId and to its payment method by paymentMethodId. Unlike CardOnFileFpo it has
 * only the implicit no-argument constructor, so every field, the gateway id included, is set
 * through setters, and no callback fills dateCreated.
 */
package com.dortevia.fbdata.payment;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A payment (card or bank account) stored at the payment gateway under a customer's wallet, with
 * the payment method it is taken as.
 */
@Entity
@Table(name = "walletpayment")
public class WalletPaymentFpo extends FbEntity implements FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the wallet the payment is stored under; 0 until set.
     */
    @Column(name = "walletId")
    private int walletId;

    /** The gateway's own id of the stored payment. */
    @Column(name = "gatewayPaymentId", length = 255)
    private String gatewayPaymentId;

    /**
     * The id of the payment method the stored payment is taken as; 0 until set.
     */
    @Column(name = "paymentMethodId")
    private int paymentMethodId;

    /**
     * Up to 255 characters of display text, stored as given.
     */
    @Column(name = "info", length = 255)
    private String info;

    /**
     * Mapped as a full timestamp, so a time of day is kept with the date; null is allowed.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expDate")
    private Date expDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    /**
     * A user id rather than a name; 0 until set.
     */
    @Column(name = "lastChangedUserId")
    private int lastChangedUserId;

    public int getWalletId() {
        return walletId;
    }

    public void setWalletId(int walletId) {
        this.walletId = walletId;
    }

    public String getGatewayPaymentId() {
        return gatewayPaymentId;
    }

    public void setGatewayPaymentId(String gatewayPaymentId) {
        this.gatewayPaymentId = gatewayPaymentId;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getLastChangedUserId() {
        return lastChangedUserId;
    }

    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }
}
