/*
 * Describes one serialized unit as a bean: its stored id, tag id, committed flag and list of
 * SerialNum values, one per serial part tracking. Lookups go by list position or by part tracking
 * id. Equality goes by the serial numbers held, not by the ids.
 */
package com.dortevia.fbo.tracking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One serialized unit: the serial numbers it carries, one per serial part tracking, and the tag
 * it lies on. Two boxes are equal when they hold the same serial numbers.
 */
public interface SerialBox extends Serializable {

    /** The id of the stored serial box; 0 or less when not stored yet. */
    long getSerialID();
    /**
     * A value of 0 or less marks a box that is not stored yet.
     */
    void setSerialID(long serialId);

    long getTagID();
    void setTagID(long tagId);

    /** True when the unit is committed to an order. */
    boolean isCommitted();
    void setCommitted(boolean committed);

    ArrayList<SerialNum> getSerialList();
    /**
     * Takes any List but returns an ArrayList.
     */
    void setSerialList(List<SerialNum> serialList);

    /**
     * Appends one serial number to the list that getSerialNum indexes.
     */
    void addSerialNum(SerialNum serialNum);

    /** The serial number at the given position of the list. */
    SerialNum getSerialNum(int index);

    /** The serial number of the part tracking with the given id; null when the box has none. */
    SerialNum getSerialNumByTrackingID(int partTrackingId);
}
