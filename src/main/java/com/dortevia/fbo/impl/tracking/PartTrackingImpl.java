/*
 * Describes one kind of tracking a part can carry, with its display name and abbreviation, sort
 * order, tracking type, GS1 code, primary flag, next value and usage count. TrackingImpl reads
 * these when it filters active trackings, finds the primary item, orders values for display and
 * picks labels. Identity rests on the id alone, so equals and hashCode agree, and toString gives
 * the name for display.
 */
package com.dortevia.fbo.impl.tracking;

import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;

/**
 * The {@link PartTracking} held in plain fields; it travels to clients by serialization.
 */
public class PartTrackingImpl implements PartTracking {

    /**
     * Both serialized ends must carry the same value, or deserialization fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /**
     * Used as the label by TrackingImpl when an abbreviated text is asked for and this is not
     * empty; otherwise the name is used.
     */
    private String abbr;
    private String description;
    /**
     * TrackingImpl sorts values by this before building its display text.
     */
    private int sortOrder;
    private PartTrackingTypeConst trackingType;
    /**
     * Starts true, so a newly built tracking passes the active-only filter of
     * TrackingImpl.getPartTrackingList.
     */
    private boolean active = true;
    private String gs1Code;
    /**
     * TrackingImpl.getPrimaryTrackingItem returns the first item whose part tracking has this set.
     */
    private boolean primary;
    private String nextValue;
    private int usageCount;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAbbr() {
        return abbr;
    }

    @Override
    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public PartTrackingTypeConst getTrackingType() {
        return trackingType;
    }

    @Override
    public void setTrackingType(PartTrackingTypeConst trackingType) {
        this.trackingType = trackingType;
    }

    @Override
    public void setTrackingTypeID(int trackingTypeId) {
        // Only the converted constant is stored, so getTrackingType reports whatever getConst
        // returns for this id.
        this.trackingType = PartTrackingTypeConst.getConst(trackingTypeId);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getGs1Code() {
        return gs1Code;
    }

    @Override
    public void setGs1Code(String gs1Code) {
        this.gs1Code = gs1Code;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
    public String getNextValue() {
        return nextValue;
    }

    @Override
    public void setNextValue(String nextValue) {
        this.nextValue = nextValue;
    }

    @Override
    public int getUsageCount() {
        return usageCount;
    }

    @Override
    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    /**
     * A part tracking is known by its id, so the trackings of a part match those of the full list
     * read elsewhere.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any PartTracking implementation with the same id is equal, whatever its name or other
        // fields; two trackings that both still have id 0 are therefore equal.
        return obj instanceof PartTracking && ((PartTracking) obj).getID() == id;
    }

    @Override
    public int hashCode() {
        // Built from the id alone, matching equals, so trackings can serve as keys in hash-based
        // collections.
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
