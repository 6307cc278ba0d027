/*
 * Bundles three nullable wrapper values about where a pick item may come from, fixed at
 * construction and returned unchanged by the getters.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * Where a pick item of a work order may be picked from: whether the bill of the work order
 * restricts the item to a location, the work order's location and the location of the bill item.
 */
public class PickAvailableLocationTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Boolean rather than a boolean, so it can be null; a caller that unboxes the result of
     * isPickFromLocation in a condition gets a NullPointerException in that case.
     */
    private final Boolean pickFromLocation;
    private final Integer woLocationId;
    private final Integer bomLocationId;

    public PickAvailableLocationTransformer(Boolean pickFromLocation, Integer woLocationId,
            Integer bomLocationId) {
        this.pickFromLocation = pickFromLocation;
        this.woLocationId = woLocationId;
        this.bomLocationId = bomLocationId;
    }

    public Boolean isPickFromLocation() {
        return pickFromLocation;
    }

    public Integer getWoLocationId() {
        return woLocationId;
    }

    public Integer getBomLocationId() {
        return bomLocationId;
    }
}
