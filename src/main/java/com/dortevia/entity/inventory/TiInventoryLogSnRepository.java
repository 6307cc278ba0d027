/*
 * Gives the serial number rows of inventory log tracking the base repository's generic storage for
 * TiInventoryLogSnFpo and adds no queries of its own.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.TiInventoryLogSnFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the serial numbers logged by the tracking rows of inventory logs (tiinventorylogsn).
 */
@Repository
public class TiInventoryLogSnRepository extends BaseRepository<TiInventoryLogSnFpo> {

    public TiInventoryLogSnRepository() {
        super(TiInventoryLogSnFpo.class);
    }
}
