/*
 * Wrapper for a TrackingCategory list and the type of LineItem's tracking field; it stores the
 * caller's list without copying it, and getTrackingCategoryList returns null until set.
 */
package com.dortevia.integration.xero.objects;

import java.util.List;

/**
 * Tracking categories: those of the organisation, or the categories and options a line is
 * tracked by.
 */
public class ArrayOfTrackingCategory {

    private List<TrackingCategory> trackingCategoryList;

    public List<TrackingCategory> getTrackingCategoryList() {
        return trackingCategoryList;
    }

    public void setTrackingCategoryList(List<TrackingCategory> trackingCategoryList) {
        this.trackingCategoryList = trackingCategoryList;
    }
}
