/*
 * Looks up and deletes quantity and money tracking values by tag and part tracking. Value rows
 * hold only a tag id, so the per-part query finds the part's tags with a subquery.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.TrackingDecimalFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the quantity and money tracking values of tags (trackingdecimal), one per tag and part tracking.
 */
@Repository
public class TrackingDecimalRepository extends BaseRepository<TrackingDecimalFpo> {

    public TrackingDecimalRepository() {
        super(TrackingDecimalFpo.class);
    }

    /**
     * @return the value of the part tracking on the tag, or null
     */
    public TrackingDecimalFpo findByTagAndType(long tagId, int partTrackingId) {
        return findFirst("SELECT v FROM TrackingDecimalFpo v WHERE v.tagId = ?1 AND v.partTrackingId = ?2 ORDER BY v.id",
                tagId, partTrackingId);
    }

    /**
     * The values of the part tracking on all tags of the part.
     */
    public List<TrackingDecimalFpo> findAllByPartAndType(int partId, int partTrackingId) {
        // Parameters are positional, so partId is ?1 inside the subquery even though
        // partTrackingId appears first in the text.
        return find("SELECT v FROM TrackingDecimalFpo v WHERE v.partTrackingId = ?2"
                + " AND v.tagId IN (SELECT t.id FROM TagFpo t WHERE t.partId = ?1) ORDER BY v.id", partId, partTrackingId);
    }

    /**
     * One transactional bulk delete removes all of the tag's values, whatever their part tracking.
     */
    @Transactional
    public void deleteAllByTagId(long tagId) {
        execute("DELETE FROM TrackingDecimalFpo v WHERE v.tagId = ?1", tagId);
    }
}
