/*
 * Reads KitOptionFpo rows of one kit item, as entities or as their ids; both queries order by
 * sortOrder and then id, so the two lists line up one to one.
 */
package com.dortevia.entity.product;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.product.KitOptionFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the options of kit items (kitoption): the products that can be chosen for a kit item.
 */
@Repository
public class KitOptionRepository extends BaseRepository<KitOptionFpo> {

    public KitOptionRepository() {
        super(KitOptionFpo.class);
    }

    /**
     * The options of the kit item, in sort order.
     */
    public List<KitOptionFpo> findAllByKitItem(int kitItemId) {
        return find("SELECT o FROM KitOptionFpo o WHERE o.kitItemId = ?1 ORDER BY o.sortOrder, o.id", kitItemId);
    }

    /**
     * The ids of the options of the kit item, in sort order.
     */
    public List<Integer> findAllIDsByKitItem(int kitItemId) {
        return findValues("SELECT o.id FROM KitOptionFpo o WHERE o.kitItemId = ?1 ORDER BY o.sortOrder, o.id", Integer.class, kitItemId);
    }
}
