/*
 * Reads and writes the stored cards, each tied to a wallet by walletId. The gateway and the
 * customer are reached only through that wallet, so the gateway finders join WalletFpo on its id.
 * Every list comes back in ascending card id.
 */
package com.dortevia.entity.payment;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.payment.CardOnFileFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the cards kept at the payment gateways under the customers' wallets (cardonfile).
 */
@Repository
public class CardOnFileRepository extends BaseRepository<CardOnFileFpo> {

    public CardOnFileRepository() {
        super(CardOnFileFpo.class);
    }

    /**
     * Saves a card handed over as a stored record.
     */
    @Transactional
    public CardOnFileFpo save(FBData cardOnFile) {
        // The cast selects the typed save inherited from BaseRepository; left as FBData, the
        // argument would resolve to this same method and recurse. A record of any other type fails
        // with ClassCastException.
        return save((CardOnFileFpo) cardOnFile);
    }

    /**
     * Deletes a card handed over as a stored record.
     */
    @Transactional
    public void delete(FBData cardOnFile) {
        // Uses the same cast as save, here to reach the typed delete.
        delete((CardOnFileFpo) cardOnFile);
    }

    /**
     * @return the cards of the wallet
     */
    public List<CardOnFileFpo> findByWallet(int walletId) {
        return find("SELECT c FROM CardOnFileFpo c WHERE c.walletId = ?1 ORDER BY c.id", walletId);
    }

    /**
     * @return the cards kept at the gateway
     */
    public List<CardOnFileFpo> findAllByGateway(String gatewayName) {
        return find("SELECT c FROM CardOnFileFpo c, WalletFpo w WHERE w.id = c.walletId AND w.gatewayName = ?1 ORDER BY c.id", gatewayName);
    }

    /**
     * @return the customer's cards kept at the gateway
     */
    public List<CardOnFileFpo> findAllByGatewayAndCustomer(String gatewayName, int customerId) {
        return find("SELECT c FROM CardOnFileFpo c, WalletFpo w WHERE w.id = c.walletId AND w.gatewayName = ?1 AND w.customerId = ?2"
                + " ORDER BY c.id", gatewayName, customerId);
    }
}
