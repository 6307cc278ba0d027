/*
 * Carries one part search result, fixed in the constructor and read through getters. It holds ids
 * and flags only, with type and unit kept as raw ids rather than names, and is Serializable so
 * result lists can be serialized whole.
 */
package com.dortevia.fbdata.transformers.part;

import java.io.Serializable;

/**
 * A part as found by the part search.
 */
public class PartSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final String partNumber;
    private final String partDescription;
    private final int partTypeId;
    private final int uomId;
    private final String upc;
    /**
     * A primitive int, so unlike the nullable bomId of the work order transformers it can never be
     * null.
     */
    private final int defaultBomId;
    private final boolean activeFlag;
    private final boolean serializedFlag;
    private final boolean trackingFlag;

    /**
     * Arguments are positional and end in three booleans, activeFlag, serializedFlag and
     * trackingFlag, so swapping any two still compiles and silently changes the result.
     */
    public PartSearchTransformer(int partId, String partNumber, String partDescription, int partTypeId, int uomId,
            String upc, int defaultBomId, boolean activeFlag, boolean serializedFlag, boolean trackingFlag) {
        this.partId = partId;
        this.partNumber = partNumber;
        this.partDescription = partDescription;
        this.partTypeId = partTypeId;
        this.uomId = uomId;
        this.upc = upc;
        this.defaultBomId = defaultBomId;
        this.activeFlag = activeFlag;
        this.serializedFlag = serializedFlag;
        this.trackingFlag = trackingFlag;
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

    public int getPartTypeId() {
        return partTypeId;
    }

    public int getUomId() {
        return uomId;
    }

    public String getUpc() {
        return upc;
    }

    public int getDefaultBomId() {
        return defaultBomId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public boolean isSerializedFlag() {
        return serializedFlag;
    }

    public boolean isTrackingFlag() {
        return trackingFlag;
    }
}
