/*
 * Stores one price of a product under an associated price type. A product is linked to its type
 * through two plain id columns, with no entity relationships.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The price of a product under an associated price type. A product has at most one price of each
 * type.
 */
@Entity
@Table(name = "assocprice")
public class AssocPriceFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * A plain id rather than a relationship, so deleting a product does not touch this row through
     * this mapping.
     */
    @Column(name = "productId")
    private int productId;

    @Column(name = "assocPriceTypeId")
    private int assocPriceTypeId;

    /**
     * Starts at zero rather than null, so a new row is priced 0 until set.
     */
    @Column(name = "price")
    private Money price = Money.ZERO;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getAssocPriceTypeId() {
        return assocPriceTypeId;
    }

    public void setAssocPriceTypeId(int assocPriceTypeId) {
        this.assocPriceTypeId = assocPriceTypeId;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }
}
