/*
 * Reads bill of materials lines by bill, group, part, unit and stage. It also counts the lines
 * that depend on a part, a unit, a unit conversion, or a bill used as a stage.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.BomItemFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the lines of bills of materials (table bomitem).
 */
@Repository
public class BomItemRepository extends BaseRepository<BomItemFpo> {

    public BomItemRepository() {
        super(BomItemFpo.class);
    }

    public List<BomItemFpo> findAllByBomId(int bomId) {
        // Lines come back in id order, not by any sort field.
        return find("SELECT i FROM BomItemFpo i WHERE i.bomId = ?1 ORDER BY i.id", bomId);
    }

    public List<BomItemFpo> findAllByBOMId(int bomId) {
        // Returns exactly what findAllByBomId returns.
        return findAllByBomId(bomId);
    }

    public List<BomItemFpo> findAllByGroupId(int bomItemGroupId) {
        // Sorted by sortIdConfig, then by id for ties.
        return find("SELECT i FROM BomItemFpo i WHERE i.bomItemGroupId = ?1 ORDER BY i.sortIdConfig, i.id", bomItemGroupId);
    }

    public List<BomItemFpo> findAllByPartId(int partId) {
        return find("SELECT i FROM BomItemFpo i WHERE i.partId = ?1 ORDER BY i.id", partId);
    }

    public List<BomItemFpo> findByUomId(int uomId) {
        return find("SELECT i FROM BomItemFpo i WHERE i.uomId = ?1 ORDER BY i.id", uomId);
    }

    /**
     * @return every stage item, whatever bill it is on
     */
    public List<BomItemFpo> findAllStageItems() {
        // Covers every bill, ordered by bill and then by line id.
        return find("SELECT i FROM BomItemFpo i WHERE i.stage = true ORDER BY i.bomId, i.id");
    }

    /**
     * @return the stage items that are built with the given bill
     */
    public List<BomItemFpo> findAllByStageBomId(int stageBomId) {
        // Only lines marked as stages are returned, even if a non-stage line holds the same
        // stageBomId.
        return find("SELECT i FROM BomItemFpo i WHERE i.stage = true AND i.stageBomId = ?1 ORDER BY i.id", stageBomId);
    }

    /**
     * @return how many stage items of other bills are built with the given bill
     */
    public int checkBomDependenciesStage(int bomId) {
        // ?1 is used twice with one argument; i.bomId <> ?1 leaves out the bill's own stage lines
        // that point at itself, so only other bills count.
        return (int) count("SELECT COUNT(i) FROM BomItemFpo i WHERE i.stage = true AND i.stageBomId = ?1 AND i.bomId <> ?1", bomId);
    }

    /**
     * @return how many bill lines use the part
     */
    public int checkPartDependencies(int partId) {
        return (int) count("SELECT COUNT(i) FROM BomItemFpo i WHERE i.partId = ?1", partId);
    }

    public int getCountByUomId(int uomId) {
        // Counts every line in the unit, whatever unit its part is kept in.
        return (int) count("SELECT COUNT(i) FROM BomItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return how many bill lines need the conversion between the two units: lines in one unit
     *         whose part is kept in the other
     */
    public int getCountByUomConversion(int fromUomId, int toUomId) {
        // Example: from 2 and to 5 counts lines in unit 2 whose part is kept in 5, and lines in 5
        // whose part is in 2. The order of the two ids does not matter.
        return (int) count("SELECT COUNT(i) FROM BomItemFpo i, PartFpo p WHERE p.id = i.partId"
                + " AND ((i.uomId = ?1 AND p.uomId = ?2) OR (i.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }
}
