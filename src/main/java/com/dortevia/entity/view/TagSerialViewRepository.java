/*
 * Reads the serial numbers recorded on a tag from the tagserialview view, using the query helpers
 * of BaseRepository, which the constructor binds to TagSerialViewFpo.
 */
package com.dortevia.entity.view;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.views.TagSerialViewFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads the tagserialview view: the serial numbers on the tags.
 */
@Repository
public class TagSerialViewRepository extends BaseRepository<TagSerialViewFpo> {

    public TagSerialViewRepository() {
        super(TagSerialViewFpo.class);
    }

    /**
     * @param getCommitted whether serial boxes committed to an order are included
     * @return the serial numbers on the tag, by serial box and in the sort order of the part's
     *         trackings
     */
    public List<TagSerialViewFpo> findTrackingSerials(long tagId, boolean getCommitted) {
        // When committed boxes are wanted, no committed filter is applied, so rows of committed
        // and uncommitted boxes both come back. Otherwise only rows whose committedFlag is false
        // are returned. Both queries sort by serial box first, so a box's numbers arrive together,
        // and serialNumId breaks ties in sortOrder so the order repeats.
        if (getCommitted) {
            return find("SELECT v FROM TagSerialViewFpo v WHERE v.tagId = ?1 ORDER BY v.serialId, v.sortOrder, v.serialNumId", tagId);
        }
        return find("SELECT v FROM TagSerialViewFpo v WHERE v.tagId = ?1 AND v.committedFlag = false"
                + " ORDER BY v.serialId, v.sortOrder, v.serialNumId", tagId);
    }
}
