/*
 * Describes one serial number as a bean: its own id, the id of the box or row it belongs to, the
 * number text and its part tracking. Equality compares the part tracking and the number ignoring
 * case, so "ab12" and "AB12" under one tracking are equal.
 */
package com.dortevia.fbo.tracking;

import java.io.Serializable;

/**
 * One serial number of a serial box, under one serial part tracking (e.g. the serial number or
 * the MAC address of a unit). Two serial numbers are equal when they have the same part tracking
 * and the same number, ignoring case.
 */
public interface SerialNum extends Serializable {

    /** The id of the stored serial number; 0 when not stored yet. */
    long getID();
    void setID(long id);

    /** The id of the serial box (or tracking info row) the number belongs to. */
    long getSerialID();
    void setSerialID(long serialId);

    String getSerialNum();
    void setSerialNum(String serialNum);

    PartTracking getPartTracking();
    /**
     * getPartTrackingID below reads from this tracking and yields 0 while it is unset.
     */
    void setPartTracking(PartTracking partTracking);

    /** The id of the part tracking; 0 when none is set. */
    int getPartTrackingID();
}
