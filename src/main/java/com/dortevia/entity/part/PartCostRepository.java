/*
 * Reads and updates the per-part cost record. The sync method sums the quantities of the part's
 * tags and writes that sum onto the record, leaving the total cost unchanged. It looks the record
 * up first, so a part with no cost record is never given one.
 */
package com.dortevia.entity.part;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.part.PartCostFpo;
import com.peldatec.util.Quantity;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the average costing of the parts (partcost), one row per part.
 */
@Repository
public class PartCostRepository extends BaseRepository<PartCostFpo> {

    public PartCostRepository() {
        super(PartCostFpo.class);
    }

    /**
     * @return the cost record of the part, or null
     */
    public PartCostFpo findByPartId(int partId) {
        // The record with the lowest id is returned, so the pick stays stable if a part ever has
        // two cost rows.
        return findFirst("SELECT c FROM PartCostFpo c WHERE c.partId = ?1 ORDER BY c.id", partId);
    }

    /**
     * Sets the quantity of the part's cost record to the quantity on its tags; the total cost is
     * left as it is. Does nothing when the part has no cost record.
     */
    @Transactional
    public void syncPartCostQuantityWithTagsQuantity(int partId) {
        PartCostFpo partCost = findByPartId(partId);
        if (partCost == null) {
            return;
        }
        // The sum starts at zero, so a part with no tags gets quantity zero. Tags with a null
        // quantity are skipped rather than failing. Example: tags of 4, null and 6 give 10.
        Quantity qty = Quantity.ZERO;
        List<Quantity> tagQuantities = findValues("SELECT t.qty FROM TagFpo t WHERE t.partId = ?1", Quantity.class, partId);
        for (Quantity tagQty : tagQuantities) {
            if (tagQty != null) {
                qty = qty.add(tagQty);
            }
        }
        partCost.setQty(qty);
        save(partCost);
    }
}
