/*
 * Looks up the UPS detail row of a shipping carton by carton id. It uses the query helpers
 * inherited from BaseRepository, which the constructor binds to the ShipUpsCartonDetailsFpo entity
 * class.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.integration.ShipUpsCartonDetailsFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the UPS details of the shipping cartons (the UPS options of a carton sent through the UPS
 * integration).
 */
@Repository
public class ShipUpsCartonDetailsRepository extends BaseRepository<ShipUpsCartonDetailsFpo> {

    public ShipUpsCartonDetailsRepository() {
        super(ShipUpsCartonDetailsFpo.class);
    }

    /**
     * @return the UPS details of the carton, or null
     */
    public ShipUpsCartonDetailsFpo findByCartonId(int shipCartonId) {
        // When several rows share the carton id, ordering by id makes findFirst return the
        // lowest-id row, so repeated calls give the same answer.
        return findFirst("SELECT d FROM ShipUpsCartonDetailsFpo d WHERE d.shipCartonId = ?1 ORDER BY d.id", shipCartonId);
    }
}
