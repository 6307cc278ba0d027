/*
 * Reads the stored gateway payments, each tied to a wallet by walletId. Gateway and customer
 * filters go through that wallet, every list is in ascending payment id, and writes use the
 * inherited BaseRepository methods.
 */
package com.dortevia.entity.payment;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.payment.WalletPaymentFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the payments kept at the payment gateways under the customers' wallets (walletpayment).
 */
@Repository
public class WalletPaymentRepository extends BaseRepository<WalletPaymentFpo> {

    public WalletPaymentRepository() {
        super(WalletPaymentFpo.class);
    }

    /**
     * @return the payments of the wallet
     */
    public List<WalletPaymentFpo> findByWallet(int walletId) {
        return find("SELECT p FROM WalletPaymentFpo p WHERE p.walletId = ?1 ORDER BY p.id", walletId);
    }

    /**
     * @return the payments kept at the gateway
     */
    public List<WalletPaymentFpo> findAllByGateway(String gatewayName) {
        // Joins the wallet so that a payment counts for the gateway named on its wallet; payments
        // of every customer at that gateway come back.
        return find("SELECT p FROM WalletPaymentFpo p, WalletFpo w WHERE w.id = p.walletId AND w.gatewayName = ?1 ORDER BY p.id",
                gatewayName);
    }

    /**
     * @return the customer's payments kept at the gateway
     */
    public List<WalletPaymentFpo> findAllByGatewayAndCustomer(String gatewayName, int customerId) {
        // Both conditions apply to the same wallet row, so only that customer's wallets at that
        // gateway contribute.
        return find("SELECT p FROM WalletPaymentFpo p, WalletFpo w WHERE w.id = p.walletId AND w.gatewayName = ?1 AND w.customerId = ?2"
                + " ORDER BY p.id", gatewayName, customerId);
    }
}
