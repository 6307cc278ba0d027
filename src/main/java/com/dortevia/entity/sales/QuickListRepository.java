/*
 * Looks up a customer's quick lists and checks that a name is unique for each customer, using JPQL
 * through the BaseRepository helpers.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.QuickListFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the customers' quick lists (quicklist). A quick list's name is unique for its customer.
 */
@Repository
public class QuickListRepository extends BaseRepository<QuickListFpo> {

    public QuickListRepository() {
        super(QuickListFpo.class);
    }

    /**
     * @return the customer's quick lists by name
     */
    public List<QuickListFpo> findAllByCustomerId(int customerId) {
        // Lists that share a name are ordered by id.
        return find("SELECT q FROM QuickListFpo q WHERE q.customerId = ?1 ORDER BY q.name, q.id", customerId);
    }

    /**
     * @return true when no other quick list of the customer (one with another id) has the name
     */
    public boolean isQuickListNameUniqueToCustomer(int customerId, int quickListId, String name) {
        // Leaving out the list's own id lets it be saved again under its current name; only lists
        // of the same customer are compared, so two customers can use the same name.
        return count("SELECT COUNT(q) FROM QuickListFpo q WHERE q.customerId = ?1 AND q.name = ?2 AND q.id <> ?3",
                customerId, name, quickListId) == 0;
    }
}
