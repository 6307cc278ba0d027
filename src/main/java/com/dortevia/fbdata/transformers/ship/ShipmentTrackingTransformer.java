/*
 * Pairs a carrier name with a tracking number; both are fixed at construction and returned
 * unchanged.
 */
package com.dortevia.fbdata.transformers.ship;

import java.io.Serializable;

/**
 * The carrier and tracking number of a carton that a sales order line was shipped in.
 */
public class ShipmentTrackingTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String carrierName;
    private final String trackingNum;

    /**
     * Both parameters are Strings, so passing them in the wrong order compiles; carrierName comes
     * first.
     */
    public ShipmentTrackingTransformer(String carrierName, String trackingNum) {
        this.carrierName = carrierName;
        this.trackingNum = trackingNum;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getTrackingNum() {
        return trackingNum;
    }
}
