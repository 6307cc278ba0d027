/*
 * Turns one tracking item of a part into a three-column read-only row. The row id is given by the
 * caller rather than taken from the item.
 */
package com.dortevia.row.tracking;

import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.gui.rowdata.RowData;

/**
 * A read-only row for the tracking of a part: the part number, the name of the tracking and the
 * tracked value (as text).
 */
public class TrackingRowData implements RowData {

    /**
     * Supplied by the caller, so several rows built from one tracking can carry distinct ids.
     */
    private final int id;
    private final String partNumber;
    private final TrackingItem trackingItem;

    /**
     * @param id           the row's id, unique among the rows shown together
     * @param partNumber   the number of the tracked part
     * @param trackingItem the tracking and its value
     */
    public TrackingRowData(int id, String partNumber, TrackingItem trackingItem) {
        this.id = id;
        this.partNumber = partNumber;
        this.trackingItem = trackingItem;
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * The tracked value as text.
     */
    @Override
    public String getValue() {
        return trackingItem.getTrackingString();
    }

    /**
     * Part number, tracking name and tracked value, at column ids 0, 1 and 2.
     */
    @Override
    public Object[] getRow() {
        // A missing part tracking gives an empty name instead of a null pointer.
        String trackingName = trackingItem.getPartTracking() == null ? "" : trackingItem.getPartTracking().getName();
        // Reuses getValue for the third column, so the row and the row's value always show the
        // same text.
        return new Object[]{partNumber, trackingName, getValue()};
    }

    /**
     * Empty, because isCellEditable is false for every column.
     */
    @Override
    public void setValueAt(int columnId, Object value) {
    }

    @Override
    public boolean isCellEditable(int columnId) {
        return false;
    }
}
