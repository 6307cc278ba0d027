/*
 * Declares a tag as a serializable, cloneable bean: a numbered holder of one part's quantity at a
 * Location. It also carries the tag's tracking and its WO id, item id and number. The type is held
 * both as a TagTypeConst and as an int id. The available quantity is derived rather than set. The
 * isCompatible overloads match a tag against another tag, a tracking, a tracking with a part id,
 * or a single tracking item.
 */
package com.dortevia.fbo;

import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.TagTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A tag: a quantity of one part (with its tracking) at one location, or the tag that stands for a
 * location itself.
 */
public interface Tag extends Serializable, Cloneable {

    long getTagID();

    void setTagID(long tagID);

    long getNum();

    void setNum(long num);

    TagTypeConst getType();

    void setType(TagTypeConst type);

    int getTypeID();

    void setTypeID(int typeID);

    /**
     * The interface has no setLocationID, so the location is changed through setLocation with a
     * whole Location.
     */
    Location getLocation();

    void setLocation(Location location);

    /** The id of the location the tag is in. */
    int getLocationID();

    int getPartID();

    void setPartID(int partID);

    String getPartNumber();

    void setPartNumber(String partNumber);

    Quantity getQuantity();

    void setQuantity(Quantity quantity);

    Quantity getQuantityCommitted();

    void setQuantityCommitted(Quantity quantityCommitted);

    /** The quantity not yet committed to orders. */
    Quantity getQuantityAvailable();

    Tracking getTracking();

    void setTracking(Tracking tracking);

    /** True when the tag's part is tracked. */
    boolean isTracking();

    /**
     * The setter setTrackingFlag pairs with isTracking, and setSerializedFlag pairs with
     * isSerialized.
     */
    void setTrackingFlag(boolean trackingFlag);

    boolean isSerialized();

    void setSerializedFlag(boolean serializedFlag);

    /** True when the tag's tracking includes serial numbers. */
    boolean tracksSerialNumbers();

    /** The serial numbers held on the tag. */
    ArrayList<SerialBox> getSerialNumbers();

    /**
     * The used flag has no setter in this interface.
     */
    boolean getUsedFlag();

    int getWOID();

    void setWOID(int woID);

    int getWOItemID();

    void setWOItemID(int woItemID);

    String getWONum();

    void setWONum(String woNum);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    Date getDateLastCycleCount();

    void setDateLastCycleCount(Date dateLastCycleCount);

    /** True when the other tag holds the same part with the same tracking, so the two can merge. */
    boolean isCompatible(Tag tag);

    boolean isCompatible(Tracking tracking);

    boolean isCompatible(Tracking tracking, int partId);

    boolean isCompatible(TrackingItem trackingItem);

    /**
     * Overrides Object.clone with a public Tag return type, so callers need no cast. The interface
     * itself declares Cloneable.
     */
    Tag clone();
}
