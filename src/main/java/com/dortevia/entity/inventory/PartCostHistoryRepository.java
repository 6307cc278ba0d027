/*
 * Holds part cost history rows and adds no queries. Saving and loading come from the base
 * repository, with PartCostHistoryFpo as its entity class.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.PartCostHistoryFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the snapshots of part costs taken by the scheduled part cost task (partcosthistory).
 */
@Repository
public class PartCostHistoryRepository extends BaseRepository<PartCostHistoryFpo> {

    public PartCostHistoryRepository() {
        super(PartCostHistoryFpo.class);
    }
}
