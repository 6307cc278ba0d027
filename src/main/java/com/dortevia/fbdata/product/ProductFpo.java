/*
 * Maps the product table to an entity and adds clone, which copies a product into a new, unsaved
 * one.
 */
package com.dortevia.fbdata.product;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.TreeMap;

/**
 * A product: what is sold on sales orders, usually one part in one UOM at a price. A kit product
 * has no part of its own and is made of kit items.
 */
@Entity
@Table(name = "product")
public class ProductFpo extends ProductFPO implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * A copy of this product that is not stored yet (id 0), with a custom field map of its own, so
     * that saving it adds a new product.
     */
    @Override
    public ProductFpo clone() {
        try {
            // Object.clone copies each field as it is, so the custom field map would be shared
            // with the original if it were not replaced below.
            ProductFpo copy = (ProductFpo) super.clone();
            copy.setId(0);
            // A null map stays null in the copy; any other map is copied into a new TreeMap, so
            // adding or removing custom fields on either product does not change the other.
            if (getCustomFieldMap() != null) {
                copy.setCustomFieldMap(new TreeMap<>(getCustomFieldMap()));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
