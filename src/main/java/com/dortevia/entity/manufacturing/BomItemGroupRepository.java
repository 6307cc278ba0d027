/*
 * Reads, checks and deletes the item groups of bills. It lists a bill's groups, tests a name's
 * uniqueness within one bill, and deletes groups either by bill or, across all bills, when no line
 * points at them.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.BomItemGroupFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the item groups of configurable bills of materials (table bomitemgroup).
 */
@Repository
public class BomItemGroupRepository extends BaseRepository<BomItemGroupFpo> {

    public BomItemGroupRepository() {
        super(BomItemGroupFpo.class);
    }

    public List<BomItemGroupFpo> findAllByBomId(int bomId) {
        // Id breaks ties between groups with equal sortOrder.
        return find("SELECT g FROM BomItemGroupFpo g WHERE g.bomId = ?1 ORDER BY g.sortOrder, g.id", bomId);
    }

    /**
     * @return true when no other group of the bill (any id but the given one) has the name
     */
    public boolean isNameUniqueToBom(int bomId, int id, String name) {
        // The group's own id is left out, so keeping its current name while editing passes. An id
        // no group has checks every group of the bill.
        return count("SELECT COUNT(g) FROM BomItemGroupFpo g WHERE g.bomId = ?1 AND g.name = ?2 AND g.id <> ?3", bomId, name, id) == 0;
    }

    @Transactional
    public void deleteAllByBomId(int bomId) {
        // Deletes the groups only; lines still pointing at them are not touched here.
        execute("DELETE FROM BomItemGroupFpo g WHERE g.bomId = ?1", bomId);
    }

    /**
     * Deletes the groups that no bill item belongs to any more.
     */
    @Transactional
    public void deleteOrphanedGroups() {
        // Spans every bill, not one bill. Groups left empty after lines are removed or moved are
        // cleared only when this runs.
        execute("DELETE FROM BomItemGroupFpo g WHERE NOT EXISTS (SELECT i.id FROM BomItemFpo i WHERE i.bomItemGroupId = g.id)");
    }
}
