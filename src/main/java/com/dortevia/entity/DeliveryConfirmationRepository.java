/*
 * Repository for delivery confirmation options that uses only the inherited BaseRepository calls.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.shipping.DeliveryConfirmationFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the delivery confirmation options of the UPS integration.
 */
@Repository
public class DeliveryConfirmationRepository extends BaseRepository<DeliveryConfirmationFpo> {

    public DeliveryConfirmationRepository() {
        super(DeliveryConfirmationFpo.class);
    }
}
