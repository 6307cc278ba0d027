/*
 * Describes one kind of tracking value as a bean: name, abbreviation, description, sort order,
 * type, active flag and GS1 code, set up for all parts. When it is read for one part, it also
 * carries that part's primary flag and next value, plus the usage count across parts. Equality
 * goes by id alone, so two instances with the same id and different names count as equal.
 */
package com.dortevia.fbo.tracking;

import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;

import java.io.Serializable;

/**
 * A kind of tracking value that parts can record (lot number, expiration date, serial number ...),
 * as set up for all parts, with the per part values (primary flag, next value) when read for one
 * part. Two part trackings are equal when they have the same id.
 */
public interface PartTracking extends Serializable {

    int getID();
    /**
     * The id that equality and the trackings' getTrackingItem(int) lookups go by.
     */
    void setID(int id);

    String getName();
    void setName(String name);

    String getAbbr();
    void setAbbr(String abbr);

    String getDescription();
    void setDescription(String description);

    int getSortOrder();
    /**
     * Orders the trackings against one another.
     */
    void setSortOrder(int sortOrder);

    PartTrackingTypeConst getTrackingType();
    /**
     * The type decides which value class a TrackingItem of this tracking holds.
     */
    void setTrackingType(PartTrackingTypeConst trackingType);

    /** Sets the tracking type by its id. */
    void setTrackingTypeID(int trackingTypeId);

    boolean isActive();
    void setActive(boolean active);

    String getGs1Code();
    void setGs1Code(String gs1Code);

    /** True when this is the part's primary tracking, the one its tags are looked up by. */
    boolean isPrimary();
    void setPrimary(boolean primary);

    /** The value the part suggests for the next new tracking value. */
    String getNextValue();
    void setNextValue(String nextValue);

    /** The number of parts that use this tracking. */
    int getUsageCount();
    /**
     * Holds a count of the parts that use this tracking, set from outside.
     */
    void setUsageCount(int usageCount);
}
