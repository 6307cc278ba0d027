/*
 * Lists, finds and updates payment methods, adding a filtered findAll and a name lookup to the
 * inherited calls.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.accounting.PaymentMethodFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the payment methods.
 */
@Repository
public class PaymentMethodRepository extends BaseRepository<PaymentMethodFpo> {

    public PaymentMethodRepository() {
        super(PaymentMethodFpo.class);
    }

    /**
     * @return the payment methods by name, only the active ones unless inactive ones are asked for
     */
    public List<PaymentMethodFpo> findAll(boolean showInactive) {
        // true returns every method and false returns only those with activeFlag set; both sort by
        // name, then id. This overload sits beside the inherited findAll().
        if (showInactive) {
            return find("SELECT m FROM PaymentMethodFpo m ORDER BY m.name, m.id");
        }
        return find("SELECT m FROM PaymentMethodFpo m WHERE m.activeFlag = true ORDER BY m.name, m.id");
    }

    /**
     * @return the payment method with this name, or null
     */
    public PaymentMethodFpo findByName(String name) {
        return findFirst("SELECT m FROM PaymentMethodFpo m WHERE m.name = ?1 ORDER BY m.id", name);
    }

    /**
     * Takes the deposit account off every payment method, when the company is unlinked from its
     * accounting system.
     */
    @Transactional
    public void clearAccounts() {
        // With no WHERE clause, one bulk update sets every row's deposit account id to 0. Entities
        // already loaded keep their old value.
        execute("UPDATE PaymentMethodFpo m SET m.depositAccountId = 0");
    }
}
