/*
 * Holds one option of a tracking category as a read-only id and name.
 */
package com.dortevia.integration.xero.objects;

/**
 * An option of a tracking category.
 */
public class TrackingCategoryOption {

    private String trackingOptionID;
    private String name;

    public String getTrackingOptionID() {
        return trackingOptionID;
    }

    public String getName() {
        return name;
    }
}
