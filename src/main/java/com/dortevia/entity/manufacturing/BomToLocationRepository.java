/*
 * Reads and bulk-deletes the rows that tie a whole bill of materials to its default pick
 * locations, in id order.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.BomToLocationFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the default pick locations of bills of materials (table bomtolocation).
 */
@Repository
public class BomToLocationRepository extends BaseRepository<BomToLocationFpo> {

    public BomToLocationRepository() {
        super(BomToLocationFpo.class);
    }

    public List<BomToLocationFpo> findAllByBomId(int bomId) {
        return find("SELECT l FROM BomToLocationFpo l WHERE l.bomId = ?1 ORDER BY l.id", bomId);
    }

    @Transactional
    public void deleteAllByBomId(int bomId) {
        // The delete runs directly in the database, so entities of these rows that are already
        // loaded stay in the persistence context.
        execute("DELETE FROM BomToLocationFpo l WHERE l.bomId = ?1", bomId);
    }
}
