/*
 * Gives inventory log tracking value rows the base repository's generic storage for
 * TiInventoryLogFpo and adds no queries of its own.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.TiInventoryLogFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the tracking values of inventory logs (tiinventorylog).
 */
@Repository
public class TiInventoryLogRepository extends BaseRepository<TiInventoryLogFpo> {

    public TiInventoryLogRepository() {
        super(TiInventoryLogFpo.class);
    }
}
