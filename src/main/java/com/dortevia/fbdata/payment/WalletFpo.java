/*
 * Links a customer to the profile a payment gateway keeps for them, on the wallet table; stored
 * cards and payments refer to a wallet through their walletId. The gateway is identified by its
 * name, not by an id.
 */
package com.dortevia.fbdata.payment;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A customer's wallet at a payment gateway: the gateway's profile of the customer, under which the
 * customer's stored cards (CardOnFileFpo) and other stored payments (WalletPaymentFpo) are kept.
 */
@Entity
@Table(name = "wallet")
public class WalletFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /** The name of the payment gateway that holds the wallet. */
    @Column(name = "gatewayName", length = 60)
    private String gatewayName;

    /** The gateway's own id of the customer's profile. */
    @Column(name = "gatewayProfileId", length = 255)
    private String gatewayProfileId;

    /**
     * The customer's id; as a primitive it reads 0 until set.
     */
    @Column(name = "customerId")
    private int customerId;

    public WalletFpo() {
    }

    /**
     * Fills every stored field except the id, which stays unset until the row is saved.
     */
    public WalletFpo(String gatewayName, String gatewayProfileId, int customerId) {
        this.gatewayName = gatewayName;
        this.gatewayProfileId = gatewayProfileId;
        this.customerId = customerId;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public String getGatewayProfileId() {
        return gatewayProfileId;
    }

    public void setGatewayProfileId(String gatewayProfileId) {
        this.gatewayProfileId = gatewayProfileId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }
}
