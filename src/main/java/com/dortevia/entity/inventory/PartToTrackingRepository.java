/*
 * Reads and removes the links between parts and the kinds of tracking they use. Each link carries
 * a primary flag that sets the list order.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.PartToTrackingFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores which part trackings each part uses (parttotracking).
 */
@Repository
public class PartToTrackingRepository extends BaseRepository<PartToTrackingFpo> {

    public PartToTrackingRepository() {
        super(PartToTrackingFpo.class);
    }

    /**
     * The trackings of the part, primary tracking first.
     */
    public List<PartToTrackingFpo> findByPartID(int partId) {
        // Sorting the flag descending puts the primary link first, and id orders the rest.
        return find("SELECT p FROM PartToTrackingFpo p WHERE p.partId = ?1 ORDER BY p.primaryFlag DESC, p.id", partId);
    }

    /**
     * @return the link of the part to the part tracking, or null
     */
    public PartToTrackingFpo findByPartAndTracking(int partId, int partTrackingId) {
        // Ordering by id returns the oldest link if one pair is stored twice.
        return findFirst("SELECT p FROM PartToTrackingFpo p WHERE p.partId = ?1 AND p.partTrackingId = ?2 ORDER BY p.id",
                partId, partTrackingId);
    }

    /**
     * @return the number of parts that use the part tracking
     */
    public int getTrackingUsage(int partTrackingId) {
        // DISTINCT counts a part once even if it is linked to the tracking twice. The long count
        // is cast to int.
        return (int) count("SELECT COUNT(DISTINCT p.partId) FROM PartToTrackingFpo p WHERE p.partTrackingId = ?1", partTrackingId);
    }

    @Transactional
    public void deleteAllByPartId(int partId) {
        // One bulk delete removes every link of the part.
        execute("DELETE FROM PartToTrackingFpo p WHERE p.partId = ?1", partId);
    }
}
