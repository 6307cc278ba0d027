/*
 * Reads the links between an inventory log and the cost layers it touched, looked up by log id.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.InventoryLogToCostLayerFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the links between inventory logs and the cost layers they added to or took from
 * (inventorylogtocostlayer).
 */
@Repository
public class InventoryLogToCostLayerRepository extends BaseRepository<InventoryLogToCostLayerFpo> {

    public InventoryLogToCostLayerRepository() {
        super(InventoryLogToCostLayerFpo.class);
    }

    /**
     * The cost layer links of the inventory log, in the order they were made.
     */
    public List<InventoryLogToCostLayerFpo> findAllByInventoryLogId(long inventoryLogId) {
        // Ordering by id returns the links in the order of their ids, so repeated reads agree.
        return find("SELECT c FROM InventoryLogToCostLayerFpo c WHERE c.inventoryLogId = ?1 ORDER BY c.id", inventoryLogId);
    }
}
