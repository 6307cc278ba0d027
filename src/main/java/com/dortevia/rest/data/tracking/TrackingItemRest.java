/*
 * Carries one tracking value of a part, keyed by part tracking id. A serial tracking fills
 * serialNumberList, with one SerialNumberRest per unit, while other trackings use the text value.
 */
package com.dortevia.rest.data.tracking;

import java.io.Serializable;
import java.util.List;

/**
 * The value of one tracking of a part (a lot number, a date as yyyy-MM-dd ...). Serial numbers are
 * not given as a value but as the list of units, each with its serial numbers.
 */
public class TrackingItemRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key matched by TrackingRest.getTrackingItemRest; as an int, an absent id reads as 0.
     */
    private int partTrackingId;
    private String value;
    /**
     * Null for trackings given by value; each entry is one unit with its numbers for each serial
     * tracking.
     */
    private List<SerialNumberRest> serialNumberList;

    public TrackingItemRest() {
    }

    /**
     * Builds an item given by value; the serial list stays null.
     */
    public TrackingItemRest(int partTrackingId, String value) {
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

    public List<SerialNumberRest> getSerialNumberList() {
        return serialNumberList;
    }

    public void setSerialNumberList(List<SerialNumberRest> serialNumberList) {
        this.serialNumberList = serialNumberList;
    }
}
