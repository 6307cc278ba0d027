/*
 * Reads and deletes the rows that tie a bill item to its default pick location in each location
 * group, and turns such a location into the id of its location tag. Every query orders by id, so
 * callers get a stable order and the same first row each time.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.BomItemToLocationFpo;
import com.dortevia.sdk.constants.TagTypeConst;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the default pick locations of bill of materials items (table bomitemtolocation).
 */
@Repository
public class BomItemToLocationRepository extends BaseRepository<BomItemToLocationFpo> {

    public BomItemToLocationRepository() {
        super(BomItemToLocationFpo.class);
    }

    public List<BomItemToLocationFpo> findAllByBomItemId(int bomItemId) {
        return find("SELECT l FROM BomItemToLocationFpo l WHERE l.bomItemId = ?1 ORDER BY l.id", bomItemId);
    }

    @Transactional
    public void deleteAllByBomItemId(int bomItemId) {
        // A bulk JPQL delete runs directly in the database, so rows of this item that are already
        // loaded stay in the persistence context.
        execute("DELETE FROM BomItemToLocationFpo l WHERE l.bomItemId = ?1", bomItemId);
    }

    /**
     * @return the id of the location tag of the item's default location in the location group, or
     *         null when the item has no default location there
     */
    public Long findDefaultLocationTagId(int bomItemId, int locationGroupId) {
        List<Long> ids = findValues("SELECT t.id FROM BomItemToLocationFpo l, TagFpo t WHERE l.bomItemId = ?1"
                + " AND l.locationGroupId = ?2 AND t.locationId = l.locationId AND t.typeId = ?3 ORDER BY t.id",
                Long.class, bomItemId, locationGroupId, TagTypeConst.LOCATION.getId());
        // When the location has several location tags, the ascending order makes this the lowest
        // tag id.
        return ids.isEmpty() ? null : ids.get(0);
    }
}
