/*
 * Reads and deletes default location rows through JPQL on the mapped entity, and through one
 * native join that turns rows into report transformers. Queries for a single part and group take
 * the lowest id, so the result stays stable even when duplicate rows exist.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.DefaultLocationFpo;
import com.dortevia.fbdata.transformers.locations.DefaultLocationTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the default locations of the parts (defaultlocation), at most one per part and location
 * group.
 */
@Repository
public class DefaultLocationRepository extends BaseRepository<DefaultLocationFpo> {

    public DefaultLocationRepository() {
        super(DefaultLocationFpo.class);
    }

    public List<DefaultLocationFpo> findByPartId(int partId) {
        // Ordered by group so a part's defaults list in a fixed order.
        return find("SELECT d FROM DefaultLocationFpo d WHERE d.partId = ?1 ORDER BY d.locationGroupId", partId);
    }

    public DefaultLocationFpo findByPartLocationGroup(int partId, int locationGroupId) {
        // Ordering by id makes findFirst return the oldest row when several match.
        return findFirst("SELECT d FROM DefaultLocationFpo d WHERE d.partId = ?1 AND d.locationGroupId = ?2 ORDER BY d.id",
                partId, locationGroupId);
    }

    /**
     * @return the default locations in the group of the given parts
     */
    public List<DefaultLocationFpo> findAllByPartLocationGroup(Set<Integer> partIds, int locationGroupId) {
        // Returns early on an empty set, so no query with an empty IN list is ever issued.
        if (partIds == null || partIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The set is copied into a list to bind it as the IN parameter.
        return find("SELECT d FROM DefaultLocationFpo d WHERE d.partId IN ?1 AND d.locationGroupId = ?2 ORDER BY d.id",
                new ArrayList<>(partIds), locationGroupId);
    }

    /**
     * @return the number of parts that have the location as a default location
     */
    public int findCountByLocationId(int locationId) {
        return (int) count("SELECT COUNT(d) FROM DefaultLocationFpo d WHERE d.locationId = ?1", locationId);
    }

    /**
     * The default locations of the group by part number, with the part description and the
     * location name.
     */
    public List<DefaultLocationTransformer> findDefaultLocations(int locationGroupId) {
        // The inner joins drop default rows whose part or location row is gone.
        List<Object[]> rows = findNative("SELECT p.num, p.description, l.name FROM defaultlocation d"
                + " JOIN part p ON p.id = d.partId JOIN location l ON l.id = d.locationId"
                + " WHERE d.locationGroupId = ?1 ORDER BY p.num", locationGroupId);
        List<DefaultLocationTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // The casts follow the SELECT's column order of number, description and location name;
            // reordering either side breaks the mapping.
            list.add(new DefaultLocationTransformer((String) row[0], (String) row[1], (String) row[2]));
        }
        return list;
    }

    @Transactional
    public void deleteAllByPartId(int partId) {
        // Bulk delete, run in a transaction.
        execute("DELETE FROM DefaultLocationFpo d WHERE d.partId = ?1", partId);
    }
}
