/*
 * Removes the UPS detail rows of a shipment through the execute helper of BaseRepository, which
 * the constructor binds to the ShipUpsDetailsFpo entity class.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.integration.ShipUpsDetailsFpo;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the UPS details of the shipments (the UPS options of a shipment sent through the UPS
 * integration).
 */
@Repository
public class ShipUpsDetailsRepository extends BaseRepository<ShipUpsDetailsFpo> {

    public ShipUpsDetailsRepository() {
        super(ShipUpsDetailsFpo.class);
    }

    /**
     * Deletes the UPS details of the shipment.
     */
    @Transactional
    public void deleteByShipId(int shipId) {
        // Removes every row of the shipment in one bulk statement, and a shipment with no rows is
        // left unchanged. The @Transactional annotation joins the caller's transaction, or starts
        // one when the caller has none.
        execute("DELETE FROM ShipUpsDetailsFpo d WHERE d.shipId = ?1", shipId);
    }
}
