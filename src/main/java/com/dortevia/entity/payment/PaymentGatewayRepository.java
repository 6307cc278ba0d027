/*
 * Holds the configured payment gateway record and reads it back for the rest of the payment code.
 */
package com.dortevia.entity.payment;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.payment.PaymentGatewayFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the payment gateway that is set up (paymentgateway). Setting up a gateway removes the
 * stored ones first, so there is at most one.
 */
@Repository
public class PaymentGatewayRepository extends BaseRepository<PaymentGatewayFpo> {

    public PaymentGatewayRepository() {
        super(PaymentGatewayFpo.class);
    }

    /**
     * @return the gateway that is set up (the latest stored one), or null when there is none
     */
    public PaymentGatewayFpo findPrimary() {
        // Ordering by id descending makes the newest record win if more than one is ever stored.
        return findFirst("SELECT g FROM PaymentGatewayFpo g ORDER BY g.id DESC");
    }
}
