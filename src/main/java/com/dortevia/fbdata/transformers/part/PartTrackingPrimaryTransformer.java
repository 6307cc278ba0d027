/*
 * Carries one part tracking with its link to a part, fixed in the constructor and read through
 * getters. The tracking's own fields come first, and primaryFlag and nextValue describe its use by
 * the part.
 */
package com.dortevia.fbdata.transformers.part;

import java.io.Serializable;

/**
 * A part tracking used by a part, with whether it is the part's primary tracking and the next
 * value suggested for it.
 */
public class PartTrackingPrimaryTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String abbr;
    private final String description;
    /**
     * Ordering by this value is left to callers.
     */
    private final int sortOrder;
    private final int typeId;
    private final boolean activeFlag;
    private final String gs1Code;
    private final boolean primaryFlag;
    /**
     * A String, so the suggested value is kept exactly as given and no counting happens in this
     * class.
     */
    private final String nextValue;

    /**
     * Arguments are positional and include two booleans, activeFlag and primaryFlag, split by
     * gs1Code, and several Strings; a swap of like-typed arguments still compiles.
     */
    public PartTrackingPrimaryTransformer(int id, String name, String abbr, String description, int sortOrder,
            int typeId, boolean activeFlag, String gs1Code, boolean primaryFlag, String nextValue) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
        this.description = description;
        this.sortOrder = sortOrder;
        this.typeId = typeId;
        this.activeFlag = activeFlag;
        this.gs1Code = gs1Code;
        this.primaryFlag = primaryFlag;
        this.nextValue = nextValue;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAbbr() {
        return abbr;
    }

    public String getDescription() {
        return description;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getTypeId() {
        return typeId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public String getGs1Code() {
        return gs1Code;
    }

    public boolean isPrimaryFlag() {
        return primaryFlag;
    }

    public String getNextValue() {
        return nextValue;
    }
}
