/*
 * Reads and updates sales order payments through the shared BaseRepository query helpers, using
 * JPQL against PosTransactionFpo. Lookups list an order's payments, join in payment method names
 * and answer existence checks by counting. One bulk update resets the deposit account on every
 * payment.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.transformers.sales.PaymentTransformer;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the payments of the sales orders (postransaction).
 */
@Repository
public class PosTransactionRepository extends BaseRepository<PosTransactionFpo> {

    /**
     * Hands the entity class to BaseRepository, whose find, count and execute helpers run against
     * it.
     */
    public PosTransactionRepository() {
        super(PosTransactionFpo.class);
    }

    /**
     * @return the payments of the sales order in the order they were taken
     */
    public List<PosTransactionFpo> findAllBySOId(int soId) {
        // Payments with the same dateTime are ordered by id, so the list order stays the same
        // between calls.
        return find("SELECT p FROM PosTransactionFpo p WHERE p.soId = ?1 ORDER BY p.dateTime, p.id", soId);
    }

    /**
     * @return the payments of the sales order with the names of their payment methods, in the
     *         order they were taken
     */
    public List<PaymentTransformer> findPosTransactionsBySoId(int soId) {
        // The LEFT JOIN keeps a payment whose payment method row is gone, with a null name,
        // instead of dropping it from the list.
        return findValues("SELECT new com.dortevia.fbdata.transformers.sales.PaymentTransformer(p.soId, p.userId, p.paymentMethodId,"
                        + " m.name, p.amount, p.changeGiven, p.currencyRate, p.depositToAccountId, p.info, p.confirmation, p.transactionId,"
                        + " p.authCode, p.merchantActNum, p.expDate, p.dateTime)"
                        + " FROM PosTransactionFpo p LEFT JOIN PaymentMethodFpo m ON m.id = p.paymentMethodId WHERE p.soId = ?1"
                        + " ORDER BY p.dateTime, p.id", PaymentTransformer.class, soId);
    }

    /**
     * @return true when a payment with the payment gateway's transaction id is stored already
     */
    public boolean existsByTransactionId(String transactionId) {
        return count("SELECT COUNT(p) FROM PosTransactionFpo p WHERE p.transactionId = ?1", transactionId) > 0;
    }

    /**
     * @return true when a payment was taken with the payment method
     */
    public boolean isPaymentInUse(int paymentMethodId) {
        return count("SELECT COUNT(p) FROM PosTransactionFpo p WHERE p.paymentMethodId = ?1", paymentMethodId) > 0;
    }

    /**
     * Forgets the accounts the payments were deposited to, when the accounting integration is
     * disconnected.
     */
    @Transactional
    public void clearAccounts() {
        // This bulk JPQL update has no WHERE clause, so every payment row is reset, whatever order
        // it belongs to.
        execute("UPDATE PosTransactionFpo p SET p.depositToAccountId = 0");
    }
}
