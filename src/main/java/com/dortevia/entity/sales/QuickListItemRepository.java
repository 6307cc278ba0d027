/*
 * Lists quick list lines by list or by product, and deletes all of a list's lines with one bulk
 * JPQL statement.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.QuickListItemFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of the quick lists (quicklistitem).
 */
@Repository
public class QuickListItemRepository extends BaseRepository<QuickListItemFpo> {

    public QuickListItemRepository() {
        super(QuickListItemFpo.class);
    }

    public List<QuickListItemFpo> findAllByListId(int quickListId) {
        // Ordering by id makes repeated calls return the lines in the same order.
        return find("SELECT i FROM QuickListItemFpo i WHERE i.qListId = ?1 ORDER BY i.id", quickListId);
    }

    public List<QuickListItemFpo> findAllByProductId(int productId) {
        return find("SELECT i FROM QuickListItemFpo i WHERE i.productId = ?1 ORDER BY i.id", productId);
    }

    /**
     * Deletes all lines of the quick list.
     */
    @Transactional
    public void deleteByListId(int quickListId) {
        // The bulk JPQL delete removes the rows in one statement without loading the entities.
        execute("DELETE FROM QuickListItemFpo i WHERE i.qListId = ?1", quickListId);
    }
}
