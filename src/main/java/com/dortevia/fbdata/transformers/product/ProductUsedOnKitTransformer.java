/*
 * Holds the id, number and description of one kit product as final fields fixed by the
 * constructor; the getters return them unchanged, and the product contained in the kit is not
 * stored here.
 */
package com.dortevia.fbdata.transformers.product;

import java.io.Serializable;

/**
 * A kit product that has a product as one of its kit items or kit options.
 */
public class ProductUsedOnKitTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int kitProductId;
    private final String kitProductNum;
    private final String kitProductDescription;

    public ProductUsedOnKitTransformer(int kitProductId, String kitProductNum, String kitProductDescription) {
        this.kitProductId = kitProductId;
        this.kitProductNum = kitProductNum;
        this.kitProductDescription = kitProductDescription;
    }

    public int getKitProductId() {
        return kitProductId;
    }

    public String getKitProductNum() {
        return kitProductNum;
    }

    public String getKitProductDescription() {
        return kitProductDescription;
    }
}
