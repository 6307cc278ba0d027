/*
 * Carries one manufactured part with the bill it builds from and its stocking levels, fixed in the
 * constructor and read through getters.
 */
package com.dortevia.fbdata.transformers.part;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A manufactured part with its default BOM, the quantity one BOM makes, and its reorder point and
 * order-up-to level.
 */
public class AutoMoPartTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final String partNumber;
    private final String partDescription;
    private final String abcCode;
    private final int bomId;
    /**
     * The output of one run of bomId; dividing a shortfall by it gives the number of runs, so 60
     * short at 20 per bill means 3 runs, and any remainder needs one more.
     */
    private final Quantity qtyPerBom;
    private final Quantity partROP;
    private final Quantity partOUL;

    /**
     * Arguments are positional and partROP and partOUL are both Quantity, so swapping them still
     * compiles while reversing the two levels.
     */
    public AutoMoPartTransformer(int partId, String partNumber, String partDescription, String abcCode, int bomId,
            Quantity qtyPerBom, Quantity partROP, Quantity partOUL) {
        this.partId = partId;
        this.partNumber = partNumber;
        this.partDescription = partDescription;
        this.abcCode = abcCode;
        this.bomId = bomId;
        this.qtyPerBom = qtyPerBom;
        this.partROP = partROP;
        this.partOUL = partOUL;
    }

    public int getPartId() {
        return partId;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public String getAbcCode() {
        return abcCode;
    }

    public int getBomId() {
        return bomId;
    }

    public Quantity getQtyPerBom() {
        return qtyPerBom;
    }

    public Quantity getPartROP() {
        return partROP;
    }

    public Quantity getPartOUL() {
        return partOUL;
    }
}
