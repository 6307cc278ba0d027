/*
 * Keeps the wallet records that tie a customer to a gateway. Cards and payments point at a wallet
 * by its id, and deleteAllWithoutChildren clears the wallets that nothing points at.
 */
package com.dortevia.entity.payment;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.payment.WalletFpo;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the customers' wallets at the payment gateways (wallet). A customer has at most one
 * wallet at each gateway.
 */
@Repository
public class WalletRepository extends BaseRepository<WalletFpo> {

    public WalletRepository() {
        super(WalletFpo.class);
    }

    /**
     * Saves a wallet handed over as a stored record.
     */
    @Transactional
    public WalletFpo save(FBData wallet) {
        // The cast picks the typed save inherited from BaseRepository; without it the call would
        // resolve to this method again.
        return save((WalletFpo) wallet);
    }

    /**
     * @return the customer's wallet at the gateway, or null
     */
    public WalletFpo findByCustomerAndGateway(int customerId, String gatewayName) {
        // Ordering by id returns the oldest wallet if the pair is ever stored twice.
        return findFirst("SELECT w FROM WalletFpo w WHERE w.customerId = ?1 AND w.gatewayName = ?2 ORDER BY w.id", customerId, gatewayName);
    }

    /**
     * Deletes the wallets, of all customers, that hold no stored card or payment any more.
     */
    @Transactional
    public void deleteAllWithoutChildren() {
        // A wallet is deleted only when both checks hold, so a wallet left with a card but no
        // payment stays.
        execute("DELETE FROM WalletFpo w WHERE NOT EXISTS (SELECT c.id FROM CardOnFileFpo c WHERE c.walletId = w.id)"
                + " AND NOT EXISTS (SELECT p.id FROM WalletPaymentFpo p WHERE p.walletId = w.id)");
    }
}
