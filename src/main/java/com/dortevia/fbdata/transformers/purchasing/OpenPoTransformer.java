/*
 * Pairs a purchase order number with one of its line ids, both fixed at construction; the id is a
 * primitive int, so only the number can be null.
 */
package com.dortevia.fbdata.transformers.purchasing;

import java.io.Serializable;

/**
 * A line of an open purchase order that can still be received.
 */
public class OpenPoTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String poNum;

    private final int poItemId;

    public OpenPoTransformer(String poNum, int poItemId) {
        this.poNum = poNum;
        this.poItemId = poItemId;
    }

    public String getPoNum() {
        return poNum;
    }

    public int getPoItemId() {
        return poItemId;
    }
}
