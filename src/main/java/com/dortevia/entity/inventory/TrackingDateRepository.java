/*
 * Looks up and deletes date tracking values by tag and part tracking. Value rows hold only a tag
 * id, so the per-part query reaches the part through a subquery on its tags.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.TrackingDateFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the date (and expiration date) tracking values of tags (trackingdate), one per tag and part tracking.
 */
@Repository
public class TrackingDateRepository extends BaseRepository<TrackingDateFpo> {

    public TrackingDateRepository() {
        super(TrackingDateFpo.class);
    }

    /**
     * @return the value of the part tracking on the tag, or null
     */
    public TrackingDateFpo findByTagAndType(long tagId, int partTrackingId) {
        // If more than one row matches, the one with the lowest id is returned.
        return findFirst("SELECT v FROM TrackingDateFpo v WHERE v.tagId = ?1 AND v.partTrackingId = ?2 ORDER BY v.id",
                tagId, partTrackingId);
    }

    /**
     * The values of the part tracking on all tags of the part.
     */
    public List<TrackingDateFpo> findAllByPartAndType(int partId, int partTrackingId) {
        return find("SELECT v FROM TrackingDateFpo v WHERE v.partTrackingId = ?2"
                + " AND v.tagId IN (SELECT t.id FROM TagFpo t WHERE t.partId = ?1) ORDER BY v.id", partId, partTrackingId);
    }

    /**
     * Removes every tracking value of the tag in one transactional bulk delete, whatever its part
     * tracking.
     */
    @Transactional
    public void deleteAllByTagId(long tagId) {
        execute("DELETE FROM TrackingDateFpo v WHERE v.tagId = ?1", tagId);
    }
}
