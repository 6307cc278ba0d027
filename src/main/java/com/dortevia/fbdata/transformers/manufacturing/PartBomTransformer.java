/*
 * Carries one bill line that uses a part, fixed in the constructor and read through getters, and
 * is Serializable so rows can be serialized whole.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A bill of materials line that uses a part: the bill, the line's description, group, quantity,
 * unit name and BOMItemTypeConst type.
 */
public class PartBomTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;

    private final int bomId;

    private final String bomNum;

    private final String bomDescription;

    private final boolean bomActiveFlag;

    private final String partDescription;

    private final String bomItemGroupName;

    /**
     * Read together with uomName, which names the unit this amount is counted in.
     */
    private final Quantity qty;

    private final String uomName;

    /**
     * A raw type id kept as an int; no getter here turns it into a BOMItemTypeConst, so a caller
     * does that lookup itself.
     */
    private final int typeId;

    /**
     * Arguments are positional and neighbours share types, such as bomNum and bomDescription, or
     * partDescription and bomItemGroupName, so a call must keep this exact order; a swap still
     * compiles and silently mixes fields.
     */
    public PartBomTransformer(int partId, int bomId, String bomNum, String bomDescription,
            boolean bomActiveFlag, String partDescription, String bomItemGroupName, Quantity qty,
            String uomName, int typeId) {
        this.partId = partId;
        this.bomId = bomId;
        this.bomNum = bomNum;
        this.bomDescription = bomDescription;
        this.bomActiveFlag = bomActiveFlag;
        this.partDescription = partDescription;
        this.bomItemGroupName = bomItemGroupName;
        this.qty = qty;
        this.uomName = uomName;
        this.typeId = typeId;
    }

    public int getPartId() {
        return partId;
    }

    public int getBomId() {
        return bomId;
    }

    public String getBomNum() {
        return bomNum;
    }

    public String getBomDescription() {
        return bomDescription;
    }

    public boolean isBomActiveFlag() {
        return bomActiveFlag;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public String getBomItemGroupName() {
        return bomItemGroupName;
    }

    public Quantity getQty() {
        return qty;
    }

    public String getUomName() {
        return uomName;
    }

    public int getTypeId() {
        return typeId;
    }
}
