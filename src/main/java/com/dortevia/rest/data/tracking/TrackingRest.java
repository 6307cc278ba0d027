/*
 * Holds the tracking items of a request and finds the one for a part tracking id. Both
 * constructors leave the list non-null.
 */
package com.dortevia.rest.data.tracking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracking values of a request, looked up by part tracking.
 */
public class TrackingRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TrackingItemRest> trackingItemList;

    public TrackingRest() {
        // Delegates with null so the empty-list default is decided in one place.
        this(null);
    }

    public TrackingRest(List<TrackingItemRest> trackingItemList) {
        // A null argument becomes a new empty ArrayList; a non-null list is kept as the same
        // object, not copied.
        this.trackingItemList = trackingItemList == null ? new ArrayList<>() : trackingItemList;
    }

    public List<TrackingItemRest> getTrackingItemList() {
        return trackingItemList;
    }

    public void setTrackingItemList(List<TrackingItemRest> trackingItemList) {
        this.trackingItemList = trackingItemList;
    }

    /**
     * @return the value given for the part tracking, or null when the request has none for it
     */
    public TrackingItemRest getTrackingItemRest(int partTrackingId) {
        // Null entries are skipped and the first match wins. With items for ids 2, 7 and 7, asking
        // for 7 returns the first item with 7, and asking for 4 falls through to null.
        for (TrackingItemRest trackingItemRest : trackingItemList) {
            if (trackingItemRest != null && trackingItemRest.getPartTrackingId() == partTrackingId) {
                return trackingItemRest;
            }
        }
        return null;
    }
}
