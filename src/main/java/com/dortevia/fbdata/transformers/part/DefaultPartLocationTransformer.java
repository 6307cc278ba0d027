/*
 * Carries one part and one of its default locations as names, set once in the constructor; a part
 * with several default locations needs one object per location.
 */
package com.dortevia.fbdata.transformers.part;

import java.io.Serializable;

/**
 * A part with one of its default locations and that location's group; both are null for a part
 * without default locations.
 */
public class DefaultPartLocationTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String partNum;
    /**
     * Null together with locationGroupName for a part without default locations, so check it
     * before use.
     */
    private final String locationName;
    private final String locationGroupName;

    public DefaultPartLocationTransformer(String partNum, String locationName, String locationGroupName) {
        this.partNum = partNum;
        this.locationName = locationName;
        this.locationGroupName = locationGroupName;
    }

    public String getPartNum() {
        return partNum;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }
}
