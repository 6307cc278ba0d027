/*
 * Reads text tracking values by tag and part tracking, lists them for all tags of a part through
 * the tag table, and bulk deletes a tag's values. It mirrors the integer value store, with the
 * same query shapes.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.TrackingTextFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the text tracking values of tags (trackingtext), one per tag and part tracking.
 */
@Repository
public class TrackingTextRepository extends BaseRepository<TrackingTextFpo> {

    public TrackingTextRepository() {
        super(TrackingTextFpo.class);
    }

    /**
     * @return the value of the part tracking on the tag, or null
     */
    public TrackingTextFpo findByTagAndType(long tagId, int partTrackingId) {
        // If duplicate rows exist for the pair, the lowest id is ordered first, so repeated
        // lookups agree.
        return findFirst("SELECT v FROM TrackingTextFpo v WHERE v.tagId = ?1 AND v.partTrackingId = ?2 ORDER BY v.id",
                tagId, partTrackingId);
    }

    /**
     * The values of the part tracking on all tags of the part.
     */
    public List<TrackingTextFpo> findAllByPartAndType(int partId, int partTrackingId) {
        // ?1 binds the part in the subquery and ?2 the tracking type, even though ?2 appears first
        // in the text. Values of tags that belong to other parts are never included.
        return find("SELECT v FROM TrackingTextFpo v WHERE v.partTrackingId = ?2"
                + " AND v.tagId IN (SELECT t.id FROM TagFpo t WHERE t.partId = ?1) ORDER BY v.id", partId, partTrackingId);
    }

    @Transactional
    public void deleteAllByTagId(long tagId) {
        // Deletes every text value of the tag regardless of tracking type. No rows matching is not
        // an error.
        execute("DELETE FROM TrackingTextFpo v WHERE v.tagId = ?1", tagId);
    }
}
