/*
 * Carries one part joined with two attributes of its UOM, fixed in the constructor and read
 * through getters, so a part cache can hold the part and its unit code together in one object. It
 * is Serializable so cached rows can be serialized whole.
 */
package com.dortevia.fbdata.transformers.part;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A part read together with the code and integral flag of its UOM, as loaded into the part cache.
 */
public class PartWithUomTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final String partNum;
    private final String partDescription;
    private final int partTypeId;
    private final int uomId;
    /**
     * Stored beside uomId with uomIntegral, so this one object holds the unit's id, code and
     * integral flag together.
     */
    private final String uomCode;
    private final boolean uomIntegral;
    private final String upc;
    /**
     * Held as Money and returned as the same reference.
     */
    private final Money stdCost;
    private final boolean activeFlag;
    /**
     * Named without the Flag suffix of its neighbours; its getter is isConfigurable().
     */
    private final boolean configurable;
    private final boolean serializedFlag;
    private final boolean trackingFlag;
    private final int defaultBomId;

    /**
     * Fourteen positional arguments, with four booleans in a row (activeFlag, configurable,
     * serializedFlag and trackingFlag) and several ints and Strings; a swap of like-typed
     * arguments compiles and silently mixes fields, so keep this exact order.
     */
    public PartWithUomTransformer(int partId, String partNum, String partDescription, int partTypeId, int uomId,
            String uomCode, boolean uomIntegral, String upc, Money stdCost, boolean activeFlag, boolean configurable,
            boolean serializedFlag, boolean trackingFlag, int defaultBomId) {
        this.partId = partId;
        this.partNum = partNum;
        this.partDescription = partDescription;
        this.partTypeId = partTypeId;
        this.uomId = uomId;
        this.uomCode = uomCode;
        this.uomIntegral = uomIntegral;
        this.upc = upc;
        this.stdCost = stdCost;
        this.activeFlag = activeFlag;
        this.configurable = configurable;
        this.serializedFlag = serializedFlag;
        this.trackingFlag = trackingFlag;
        this.defaultBomId = defaultBomId;
    }

    public int getPartId() {
        return partId;
    }

    public String getPartNum() {
        return partNum;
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

    public String getUomCode() {
        return uomCode;
    }

    public boolean isUomIntegral() {
        return uomIntegral;
    }

    public String getUpc() {
        return upc;
    }

    public Money getStdCost() {
        return stdCost;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public boolean isSerializedFlag() {
        return serializedFlag;
    }

    public boolean isTrackingFlag() {
        return trackingFlag;
    }

    public int getDefaultBomId() {
        return defaultBomId;
    }
}
