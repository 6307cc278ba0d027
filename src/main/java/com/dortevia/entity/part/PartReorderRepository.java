/*
 * Reads, saves and bulk-deletes reorder rows for parts. A part can have one row per location
 * group, and location group 0 holds the company-wide levels. The lookups return lists where
 * several rows may match, and a single row where the lowest id is taken. An extra save overload
 * accepts the wider PartReorderFPO type but only lets the entity through.
 */
package com.dortevia.entity.part;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.part.PartReorderFPO;
import com.dortevia.fbdata.part.PartReorderFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the reorder levels of the parts (partreorder): per location group, or company-wide with
 * location group 0.
 */
@Repository
public class PartReorderRepository extends BaseRepository<PartReorderFpo> {

    public PartReorderRepository() {
        super(PartReorderFpo.class);
    }

    /**
     * Stores reorder levels given as PartReorderFPO; only a reorder entity (PartReorderFpo) can be
     * stored.
     */
    @Transactional
    public PartReorderFpo save(PartReorderFPO partReorder) {
        // Null fails the instanceof test and ends at the exception. The pattern variable has the
        // entity type, so the call goes to the inherited save and not back to this overload.
        if (partReorder instanceof PartReorderFpo partReorderFpo) {
            return save(partReorderFpo);
        }
        throw new IllegalArgumentException("Only a stored reorder level record can be saved.");
    }

    /**
     * The reorder levels of the part, company-wide first and then by location group.
     */
    public List<PartReorderFpo> findAllByPartId(int partId) {
        // Sorting by locationGroupId puts group 0, the company-wide row, before the positive group
        // ids. Id breaks ties between rows in the same group.
        return find("SELECT r FROM PartReorderFpo r WHERE r.partId = ?1 ORDER BY r.locationGroupId, r.id", partId);
    }

    /**
     * The reorder levels of the part in the location group.
     */
    public List<PartReorderFpo> findAllByPartAndLocationGroup(int partId, int locationGroupId) {
        return find("SELECT r FROM PartReorderFpo r WHERE r.partId = ?1 AND r.locationGroupId = ?2 ORDER BY r.id", partId, locationGroupId);
    }

    /**
     * @return the company-wide reorder levels of the part (location group 0), or null
     */
    public PartReorderFpo findByPartCompanyWide(int partId) {
        // Only the lowest-id row is returned when several company-wide rows exist for the part.
        return findFirst("SELECT r FROM PartReorderFpo r WHERE r.partId = ?1 AND r.locationGroupId = 0 ORDER BY r.id", partId);
    }

    @Transactional
    public void deleteAllByPartId(int partId) {
        execute("DELETE FROM PartReorderFpo r WHERE r.partId = ?1", partId);
    }
}
