/*
 * Reads and deletes serial number rows through the shared base repository queries. It reaches a
 * part's numbers by joining each number to its serial box and each box to its tag. Every list is
 * ordered by box and then by number id, so the numbers of one box come back together in id order.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.SerialNumFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the serial numbers of serial boxes (serialnum). A part's serial numbers are those of the
 * boxes on the part's tags.
 */
@Repository
public class SerialNumRepository extends BaseRepository<SerialNumFpo> {

    public SerialNumRepository() {
        super(SerialNumFpo.class);
    }

    /**
     * The serial numbers of the serial box.
     */
    public List<SerialNumFpo> findAllBySerialId(long serialId) {
        return find("SELECT n FROM SerialNumFpo n WHERE n.serialId = ?1 ORDER BY n.id", serialId);
    }

    /**
     * The serial numbers of the boxes on the tag, by box.
     */
    public List<SerialNumFpo> findAllByTag(long tagId) {
        // Ordering by serialId before id keeps each box's numbers adjacent, e.g. both numbers of
        // box 7 and then those of box 9.
        return find("SELECT n FROM SerialNumFpo n, SerialFpo s WHERE s.id = n.serialId AND s.tagId = ?1 ORDER BY n.serialId, n.id", tagId);
    }

    /**
     * The serial numbers of all boxes on the tags of the part, by box.
     */
    public List<SerialNumFpo> findAllByPartId(int partId) {
        return find("SELECT n FROM SerialNumFpo n, SerialFpo s, TagFpo t WHERE s.id = n.serialId AND t.id = s.tagId"
                + " AND t.partId = ?1 ORDER BY n.serialId, n.id", partId);
    }

    /**
     * The serial numbers of the part for one of its serial trackings.
     */
    public List<SerialNumFpo> findAllByPartAndTracking(int partId, int partTrackingId) {
        return find("SELECT n FROM SerialNumFpo n, SerialFpo s, TagFpo t WHERE s.id = n.serialId AND t.id = s.tagId"
                + " AND t.partId = ?1 AND n.partTrackingId = ?2 ORDER BY n.serialId, n.id", partId, partTrackingId);
    }

    /**
     * Runs as one bulk delete in a transaction and removes only the number rows, not the serial
     * box itself.
     */
    @Transactional
    public void deleteAllBySerialId(long serialId) {
        execute("DELETE FROM SerialNumFpo n WHERE n.serialId = ?1", serialId);
    }
}
