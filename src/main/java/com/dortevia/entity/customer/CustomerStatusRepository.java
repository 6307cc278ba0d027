/*
 * Looks up customer and vendor status rows through the base repository's JPQL helpers. Its one
 * query matches a status by name, ignoring case.
 */
package com.dortevia.entity.customer;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.customer.CustomerStatusFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the customer and vendor statuses (customerstatus).
 */
@Repository
public class CustomerStatusRepository extends BaseRepository<CustomerStatusFpo> {

    public CustomerStatusRepository() {
        super(CustomerStatusFpo.class);
    }

    /**
     * @return the status with the name (ignoring case), or null
     */
    public CustomerStatusFpo findByName(String name) {
        if (name == null) {
            return null;
        }
        // Both the stored name and the argument are lowercased, so "Active" and "ACTIVE" find the
        // same row. Ordering by id picks the oldest row when several match.
        return findFirst("SELECT s FROM CustomerStatusFpo s WHERE LOWER(s.name) = ?1 ORDER BY s.id", name.toLowerCase());
    }
}
