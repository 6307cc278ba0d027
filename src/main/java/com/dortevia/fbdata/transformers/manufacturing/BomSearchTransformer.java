/*
 * Immutable row for the bill of materials search, holding the bill's id, number, description,
 * active and configurable flags and its auto-create type id. Each call to getBomAutoCreateTypeName
 * derives the type name from that id, the same way BomListTransformer does.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;

import java.io.Serializable;

/**
 * A bill of materials found by the bill search.
 */
public class BomSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    /**
     * Bill number, exposed as getNumber; the matching field in BomListTransformer is named num.
     */
    private final String number;

    private final String description;

    private final boolean activeFlag;

    /**
     * Raw auto-create type id, resolved to a name by getBomAutoCreateTypeName.
     */
    private final int autoCreateTypeId;

    private final boolean configurable;

    public BomSearchTransformer(int id, String number, String description, boolean activeFlag,
            int autoCreateTypeId, boolean configurable) {
        this.id = id;
        this.number = number;
        this.description = description;
        this.activeFlag = activeFlag;
        this.autoCreateTypeId = autoCreateTypeId;
        this.configurable = configurable;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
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

    /**
     * @return the name of the bill's auto-create type
     */
    public String getBomAutoCreateTypeName() {
        BOMAutoCreateTypeConst type = BOMAutoCreateTypeConst.getConst(autoCreateTypeId);
        // Unknown ids give an empty name instead of null.
        return type == null ? "" : type.getName();
    }
}
