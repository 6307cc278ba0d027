/*
 * Maps one row of the quicklistitem table as a JPA entity that links a quick list, a product and a
 * quantity through plain int ids.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A line of a quick list: a product and the quantity to order of it.
 */
@Entity
@Table(name = "quicklistitem")
public class QuickListItemFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /** The quick list the line belongs to. */
    @Column(name = "qListId")
    private int qListId;

    /**
     * Nothing here stops two lines of the same list from naming the same product.
     */
    @Column(name = "productId")
    private int productId;

    /**
     * Starts at Quantity.ZERO and not null; nothing here rejects a zero or negative quantity.
     */
    @Column(name = "quantity")
    private Quantity quantity = Quantity.ZERO;

    public int getQListId() {
        return qListId;
    }

    public void setQListId(int qListId) {
        this.qListId = qListId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }
}
