/*
 * Persists one card kept at the payment gateway on the cardonfile table, linked to its wallet by
 * walletId. The two-argument constructor fills only that link and the gateway id; info, expDate,
 * dateCreated and lastChangedUserId are left for the caller, and no callback here fills the dates.
 * The no-argument constructor is the one JPA uses to build loaded rows.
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
 * A card stored at the payment gateway under a customer's wallet. Only the gateway's id of the
 * card and what may be shown of it are kept here.
 */
@Entity
@Table(name = "cardonfile")
public class CardOnFileFpo extends FbEntity implements FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the wallet the card belongs to; as a primitive it reads 0 until set.
     */
    @Column(name = "walletId")
    private int walletId;

    /** The gateway's own id of the stored card. */
    @Column(name = "gatewayPaymentId", length = 255)
    private String gatewayPaymentId;

    /** What the user sees of the card (type and last four digits). */
    @Column(name = "info", length = 255)
    private String info;

    /**
     * Mapped as a full timestamp, so a time of day is stored along with the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expDate")
    private Date expDate;

    /**
     * No callback fills this, so it stays null unless the caller sets it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    /**
     * A user id rather than a name; 0 until set.
     */
    @Column(name = "lastChangedUserId")
    private int lastChangedUserId;

    public CardOnFileFpo() {
    }

    /**
     * Sets only the wallet link and the gateway's card id; every other field keeps its default
     * until set.
     */
    public CardOnFileFpo(int walletId, String gatewayPaymentId) {
        this.walletId = walletId;
        this.gatewayPaymentId = gatewayPaymentId;
    }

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
