/*
 * Reads discounts sorted or by name, checks name uniqueness, and clears their account links in one
 * bulk update.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.DiscountFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the discounts (itemadjust). Discount names are unique.
 */
@Repository
public class DiscountRepository extends BaseRepository<DiscountFpo> {

    public DiscountRepository() {
        super(DiscountFpo.class);
    }

    /**
     * @return the discounts by name
     */
    @Override
    public List<DiscountFpo> findAll() {
        return find("SELECT d FROM DiscountFpo d ORDER BY d.name, d.id");
    }

    public DiscountFpo findByName(String name) {
        return findFirst("SELECT d FROM DiscountFpo d WHERE d.name = ?1 ORDER BY d.id", name);
    }

    /**
     * @return true when no other discount (one with another id) has the name
     */
    public boolean isNameUnique(int discountId, String name) {
        // The discount's own id is left out, so it never clashes with itself.
        return count("SELECT COUNT(d) FROM DiscountFpo d WHERE d.name = ?1 AND d.id <> ?2", name, discountId) == 0;
    }

    /**
     * @return true when no other discount has the discount's name
     */
    public boolean isUnique(DiscountFpo discountFpo) {
        // Passes the discount's own id and name to isNameUnique.
        return isNameUnique(discountFpo.getId(), discountFpo.getName());
    }

    /**
     * Forgets the accounting accounts of all discounts, when the accounting integration is
     * disconnected.
     */
    @Transactional
    public void clearAccounts() {
        // Sets both account ids to 0 on every row in one database statement; discount entities
        // already loaded keep their old values.
        execute("UPDATE DiscountFpo d SET d.incomeAsAccountId = 0, d.expenseAsAccountId = 0");
    }
}
