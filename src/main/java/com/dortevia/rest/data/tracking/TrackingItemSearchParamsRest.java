/*
 * Holds a search filter: a tracking named by id or name, plus the value to match. The bean only
 * stores these values and does not interpret them.
 */
package com.dortevia.rest.data.tracking;

import java.io.Serializable;

/**
 * A tracking filter of a search: the tracking, by id or else by name, and the value to look for. A
 * date tracking takes a range, "start - end".
 */
public class TrackingItemSearchParamsRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 when the body leaves it out, since it is a primitive int.
     */
    private int id;
    private String name;
    /**
     * Free text; for a date tracking it holds both ends of the range in one string, and nothing
     * here parses it.
     */
    private String trackingValue;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTrackingValue() {
        return trackingValue;
    }

    public void setTrackingValue(String trackingValue) {
        this.trackingValue = trackingValue;
    }
}
