/*
 * Holds three ids, the product's number and description and a kit flag for one entry in the
 * product tree, all final and returned unchanged by the getters.
 */
package com.dortevia.fbdata.transformers.product;

import java.io.Serializable;

/**
 * A product placed in the product tree: the link, the tree node it hangs under and the product.
 */
public class TreeNodeTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Three int ids in a row in the constructor (link, tree node, product), so swapping any two of
     * them compiles and gives wrong values without any error.
     */
    private final int productToTreeId;
    private final int productTreeId;
    private final int productId;
    private final String productNum;
    private final String productDescription;
    /**
     * A primitive boolean exposed through isKitFlag, following the is-prefix convention for
     * boolean getters.
     */
    private final boolean kitFlag;

    public TreeNodeTransformer(int productToTreeId, int productTreeId, int productId, String productNum,
            String productDescription, boolean kitFlag) {
        this.productToTreeId = productToTreeId;
        this.productTreeId = productTreeId;
        this.productId = productId;
        this.productNum = productNum;
        this.productDescription = productDescription;
        this.kitFlag = kitFlag;
    }

    public int getProductToTreeId() {
        return productToTreeId;
    }

    public int getProductTreeId() {
        return productTreeId;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductNum() {
        return productNum;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public boolean isKitFlag() {
        return kitFlag;
    }
}
