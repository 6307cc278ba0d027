/*
 * Maps one row of the quicklist table as a JPA entity holding only a name and the id of the owning
 * customer. The lines are not reachable from here: QuickListItemFpo points back through its
 * qListId, so finding a list's lines means looking up items by this list's id.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A customer's quick list: a named set of products and quantities that can be put on an order at
 * once. Its lines are QuickListItemFpo rows.
 */
@Entity
@Table(name = "quicklist")
public class QuickListFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 60)
    private String name;

    /**
     * A plain int with no JPA relation, so it is 0 until set.
     */
    @Column(name = "customerId")
    private int customerId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }
}
