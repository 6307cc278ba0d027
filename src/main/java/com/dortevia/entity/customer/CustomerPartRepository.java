/*
 * Reads customer part numbers by customer, by product or by the pair of the two, and deletes all
 * the rows of a customer or a product. Reads go through JPQL with the inherited helpers and order
 * by id.
 */
package com.dortevia.entity.customer;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.customer.CustomerPartFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the customers' own numbers for our products (customerparts).
 */
@Repository
public class CustomerPartRepository extends BaseRepository<CustomerPartFpo> {

    public CustomerPartRepository() {
        super(CustomerPartFpo.class);
    }

    /**
     * Returns the row with the lowest id for the pair, or whatever findFirst gives when there is
     * none.
     */
    public CustomerPartFpo getCustomerPartByCustomerAndProduct(int customerId, int productId) {
        return findFirst("SELECT p FROM CustomerPartFpo p WHERE p.customerId = ?1 AND p.productId = ?2 ORDER BY p.id",
                customerId, productId);
    }

    public List<CustomerPartFpo> getCustomerPartsByCustomerId(int customerId) {
        return find("SELECT p FROM CustomerPartFpo p WHERE p.customerId = ?1 ORDER BY p.id", customerId);
    }

    public List<CustomerPartFpo> getCustomerPartsByProductId(int productId) {
        return find("SELECT p FROM CustomerPartFpo p WHERE p.productId = ?1 ORDER BY p.id", productId);
    }

    /**
     * Runs one bulk JPQL DELETE without loading the rows, so no single row is loaded or deleted on
     * its own.
     */
    @Transactional
    public void deleteByCustomerId(int customerId) {
        execute("DELETE FROM CustomerPartFpo p WHERE p.customerId = ?1", customerId);
    }

    /**
     * Runs one bulk JPQL DELETE over every row of the product, without loading the rows.
     */
    @Transactional
    public void deleteByProductId(int productId) {
        execute("DELETE FROM CustomerPartFpo p WHERE p.productId = ?1", productId);
    }
}
