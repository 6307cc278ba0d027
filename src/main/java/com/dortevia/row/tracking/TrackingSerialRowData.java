/*
 * A TrackingRowData for one serial number. It adds no behaviour, so it differs from the parent
 * only by its type, which instanceof can test.
 */
package com.dortevia.row.tracking;

import com.dortevia.fbo.tracking.TrackingItem;

/**
 * The row of one serial number: serial numbers are never shown together in one row, so each
 * serial of a part gets a row of its own, its tracking item holding just that serial.
 */
public class TrackingSerialRowData extends TrackingRowData {

    /**
     * @param trackingItem the serial number tracking holding the one serial of the row
     */
    public TrackingSerialRowData(int id, String partNumber, TrackingItem trackingItem) {
        // All three values go to the parent unchanged.
        super(id, partNumber, trackingItem);
    }
}
