/*
 * Immutable row for the cached list of all bills of materials, carrying the bill's summary columns
 * and the part id of one finished good. The numeric auto-create type is kept as stored and turned
 * into its display name on demand through BOMAutoCreateTypeConst.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;

import java.io.Serializable;

/**
 * A row of the list of all bills kept in the server cache: the bill's summary and the part of one
 * of its finished goods (null when the bill has none).
 */
public class BomListTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String num;

    private final String description;

    private final boolean activeFlag;

    /**
     * Raw auto-create type id, resolved to a name by getBomAutoCreateTypeName.
     */
    private final int autoCreateTypeId;

    private final boolean configurable;

    /**
     * Integer rather than int, so a bill without a finished good can carry null.
     */
    private final Integer bomItemPartId;

    public BomListTransformer(int id, String num, String description, boolean activeFlag,
            int autoCreateTypeId, boolean configurable, Integer bomItemPartId) {
        this.id = id;
        this.num = num;
        this.description = description;
        this.activeFlag = activeFlag;
        this.autoCreateTypeId = autoCreateTypeId;
        this.configurable = configurable;
        this.bomItemPartId = bomItemPartId;
    }

    public int getId() {
        return id;
    }

    public String getNum() {
        return num;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public int getAutoCreateTypeId() {
        return autoCreateTypeId;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public Integer getBomItemPartId() {
        return bomItemPartId;
    }

    /**
     * @return the name of the bill's auto-create type
     */
    public String getBomAutoCreateTypeName() {
        // The constant is looked up again on every call; nothing is cached.
        BOMAutoCreateTypeConst type = BOMAutoCreateTypeConst.getConst(autoCreateTypeId);
        // An id with no matching constant gives an empty string, never null, so the result can be
        // shown without a null check.
        return type == null ? "" : type.getName();
    }
}
