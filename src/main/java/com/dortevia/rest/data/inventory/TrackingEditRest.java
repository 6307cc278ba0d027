/*
 * Holds a request to replace tracking values: the location, an optional work order reference, and
 * two lists of tracking items, the values to find and the values to write. It is a bean with the
 * implicit constructor and plain accessors, so all four fields are null until set.
 */
package com.dortevia.rest.data.inventory;

import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.tracking.TrackingItemRest;

import java.io.Serializable;
import java.util.List;

/**
 * A change of the tracking values of a part's stock in one location: the stock with the old values
 * gets the new values. A work order (by id or number) limits the change to its stock.
 */
public class TrackingEditRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReferenceObjectRest location;
    private ReferenceObjectRest wo;
    /**
     * The two lists are held independently; any pairing of old to new values is left to the code
     * that reads them.
     */
    private List<TrackingItemRest> oldTracking;
    private List<TrackingItemRest> newTracking;

    public ReferenceObjectRest getLocation() {
        return location;
    }

    public void setLocation(ReferenceObjectRest location) {
        this.location = location;
    }

    public ReferenceObjectRest getWo() {
        return wo;
    }

    public void setWo(ReferenceObjectRest wo) {
        this.wo = wo;
    }

    public List<TrackingItemRest> getOldTracking() {
        return oldTracking;
    }

    public void setOldTracking(List<TrackingItemRest> oldTracking) {
        this.oldTracking = oldTracking;
    }

    public List<TrackingItemRest> getNewTracking() {
        return newTracking;
    }

    public void setNewTracking(List<TrackingItemRest> newTracking) {
        this.newTracking = newTracking;
    }
}
