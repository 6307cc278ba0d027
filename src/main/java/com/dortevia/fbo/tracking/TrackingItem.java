/*
 * Describes one tracking value as a bean: its part tracking and a value whose class follows the
 * tracking type, or, for serial number tracking, a list of serial boxes with the quantity of units
 * they stand for. Typed setters fix the value's class, while the string setter parses text into
 * the class the type needs. getTrackingString renders the value back for users.
 */
package com.dortevia.fbo.tracking;

import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.DateRange;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One tracking value of a tag, order item or inventory record: the part tracking and its value.
 * The value's class follows the tracking type: String for text, Date for dates (a DateRange when
 * searching), Quantity, Money, Integer for counts and Boolean for check boxes. Serial number
 * tracking holds a list of serial boxes instead of a value.
 */
public interface TrackingItem extends Serializable, Cloneable {

    PartTracking getPartTracking();
    /**
     * The part tracking's type decides which value class the setters below should be given.
     */
    void setPartTracking(PartTracking partTracking);

    /** The id of the part tracking; 0 when none is set. */
    int getPartTrackingID();

    /** The type of the part tracking; null when none is set. */
    PartTrackingTypeConst getPartTrackingType();

    /** The value; null when none is set or for serial number tracking. */
    Object getTracking();

    /**
     * Sets a value given as text; it is read into the class the tracking type holds (e.g. "12.5"
     * into a Quantity for quantity tracking).
     */
    void setTracking(String tracking);
    /**
     * A Date is the stored value for a date tracking; a DateRange stands in only when searching.
     */
    void setTracking(Date tracking);
    void setTracking(DateRange tracking);
    void setTracking(Quantity tracking);
    void setTracking(Money tracking);
    void setTracking(Integer tracking);
    /**
     * One overload per value class, so callers pass the class that matches the tracking type.
     */
    void setTracking(Boolean tracking);

    /** The value as text as users see it; the serial numbers for serial number tracking. */
    String getTrackingString();

    /** The serial boxes of serial number tracking; empty for other types. */
    ArrayList<SerialBox> getSerialList();

    /** Sets the serial boxes and the quantity of units they stand for. */
    void setSerialList(Quantity quantity, List<SerialBox> serialList);

    /** The quantity of units the serial list was set for. */
    Quantity getSerialQuantity();

    /** A deep copy. */
    TrackingItem clone();
}
