/*
 * Reads and deletes the links between sales order items and manufacture order items, from either
 * side or for a whole manufacture order, returning results in link id order.
 */
package com.dortevia.entity.misc;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.misc.SoItemToMoItemFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the links from sales order items to the manufacture order items made for them.
 */
@Repository
public class SoItemToMoItemRepository extends BaseRepository<SoItemToMoItemFpo> {

    public SoItemToMoItemRepository() {
        super(SoItemToMoItemFpo.class);
    }

    public List<SoItemToMoItemFpo> findAllBySoItemId(int soItemId) {
        return find("SELECT l FROM SoItemToMoItemFpo l WHERE l.soItemId = ?1 ORDER BY l.id", soItemId);
    }

    public List<SoItemToMoItemFpo> findAllByMoItemId(int moItemId) {
        return find("SELECT l FROM SoItemToMoItemFpo l WHERE l.moItemId = ?1 ORDER BY l.id", moItemId);
    }

    /**
     * @return the links to the items of the manufacture order
     */
    public List<SoItemToMoItemFpo> findAllByMoId(int moId) {
        // Joins each link to its manufacture order item in order to filter on that item's moId.
        return find("SELECT l FROM SoItemToMoItemFpo l, ManufactureOrderItemFpo i WHERE i.id = l.moItemId AND i.moId = ?1"
                + " ORDER BY l.id", moId);
    }

    @Transactional
    public void deleteAllByMoItemId(int moItemId) {
        // A bulk JPQL delete run in a transaction. It goes straight to the table, so link entities
        // already loaded in the persistence context are not updated.
        execute("DELETE FROM SoItemToMoItemFpo l WHERE l.moItemId = ?1", moItemId);
    }
}
