/*
 * Pairs a part tracking id with the serial text for it; SerialNumberRest holds a list of these and
 * finds one by that id.
 */
package com.dortevia.rest.data.tracking;

import java.io.Serializable;

/**
 * One serial number of a unit, for the serial tracking it belongs to (a unit may carry several
 * serial trackings, each with its own number).
 */
public class NumberRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so a body without it gets 0, and lookups by id then compare against 0.
     */
    private int partTrackingId;
    private String value;

    /**
     * The no-argument constructor lets the bean be built empty and filled by its setters.
     */
    public NumberRest() {
    }

    public NumberRest(int partTrackingId, String value) {
        this.partTrackingId = partTrackingId;
        this.value = value;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public void setPartTrackingId(int partTrackingId) {
        this.partTrackingId = partTrackingId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
