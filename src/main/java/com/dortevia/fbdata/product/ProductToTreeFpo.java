/*
 * Links one product to one product tree node as a row of its own, holding only the two ids.
 */
package com.dortevia.fbdata.product;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Places a product under a node of the product tree.
 */
@Entity
@Table(name = "producttotree")
public class ProductToTreeFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are primitive ints in non-null columns; nothing here stops the same product
     * appearing under several nodes, or twice under one.
     */
    @Column(nullable = false)
    private int productId;

    @Column(nullable = false)
    private int productTreeId;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProductTreeId() {
        return productTreeId;
    }

    public void setProductTreeId(int productTreeId) {
        this.productTreeId = productTreeId;
    }
}
