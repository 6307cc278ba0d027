/*
 * Lists a user's watch rows in id order and bulk deletes watches, either per user or per watched
 * part. The part id is matched against the itemId column.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.WatchFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the users' inventory watches (watch). The watched item is a part.
 */
@Repository
public class WatchRepository extends BaseRepository<WatchFpo> {

    public WatchRepository() {
        super(WatchFpo.class);
    }

    /**
     * The watches of the user, in the order they were made.
     */
    public List<WatchFpo> findAllByUserId(int userId) {
        // Id order serves as the order the watches were made.
        return find("SELECT w FROM WatchFpo w WHERE w.sysUserId = ?1 ORDER BY w.id", userId);
    }

    @Transactional
    public void deleteAllByUserId(int userId) {
        // Removes all of the user's watches at once; a user with none deletes nothing.
        execute("DELETE FROM WatchFpo w WHERE w.sysUserId = ?1", userId);
    }

    /**
     * Deletes every user's watches on the part.
     */
    @Transactional
    public void deleteAllByPartId(int partId) {
        // The part id is compared with itemId, so watches of all users on that part go together.
        execute("DELETE FROM WatchFpo w WHERE w.itemId = ?1", partId);
    }
}
