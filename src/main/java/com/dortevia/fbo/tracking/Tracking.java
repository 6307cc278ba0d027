/*
 * Gathers a tag's or order item's tracking values as a list of TrackingItem, one per part
 * tracking. Adding or replacing matches on part tracking, so a tracking appears at most once.
 * Common values (lot, dates, text) are copied out for comparison and encoding. Serial boxes live
 * on the single serial number item, whose list feeds the serial and uncommitted-serial views and
 * limitSerialNumbers. Encoding and compatibility look only at the common values, so two trackings
 * that differ only in serial numbers can share a tag. Clone gives a deep copy.
 */
package com.dortevia.fbo.tracking;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracking values of a tag or an order item: one {@link TrackingItem} per part tracking. The
 * values shared by all units (lot, dates, text ...) are the common items; the serial numbers, one
 * box per unit, are held by the single serial number item.
 */
public interface Tracking extends Serializable, Cloneable {

    /**
     * Returns an ArrayList; the getters below that pick items out read from this same list.
     */
    ArrayList<TrackingItem> getTrackingItemList();
    /**
     * Takes any List; because adding goes through the part tracking match, setting a list directly
     * is the only way a list holding the same part tracking twice could get in.
     */
    void setTrackingItemList(List<TrackingItem> trackingItemList);

    /** Adds the item, in place of an item of the same part tracking (or the serial item). */
    void addTrackingItem(TrackingItem trackingItem);

    /** Puts the given items in place of the items of the same part trackings, adding the others. */
    void replaceTrackingItems(List<TrackingItem> trackingItems);

    /** The item of the part tracking with the given id; null when there is none. */
    TrackingItem getTrackingItem(int partTrackingId);

    /** The part trackings of the items, in item order; with activeOnly only the active ones. */
    ArrayList<PartTracking> getPartTrackingList(boolean activeOnly);

    /** The expiration date items that hold a date. */
    ArrayList<TrackingItem> getExpirationDateItems();

    /** Copies of the items other than serial numbers: the values all units share. */
    ArrayList<TrackingItem> getCommonTrackingItems();

    /** The item of the part's primary tracking; null when no item is primary. */
    TrackingItem getPrimaryTrackingItem();

    /** The serial number item; null when serial numbers are not tracked. */
    TrackingItem getSerialTracking();

    /** The serial boxes; an empty list when there are none. */
    ArrayList<SerialBox> getSerialList();

    /** The serial boxes that are not committed. */
    ArrayList<SerialBox> getUncommittedSerialList();

    /**
     * Sets the serial boxes on the serial number item; when there is none yet, one is added for the
     * part tracking of the boxes' serial numbers.
     */
    void setSerialList(Quantity quantity, List<SerialBox> serialList);

    /**
     * A copy holding the common items and at most the given quantity of serial boxes, taking the
     * uncommitted boxes that are not in the excluded list.
     *
     * @throws FBException when fewer such boxes than the quantity are left
     */
    Tracking limitSerialNumbers(Quantity quantity, List<SerialBox> excludedSerialList) throws FBException;

    /** True when there is at least one item. */
    boolean hasTrackingItem();

    /** True when an item holds a value or serial numbers. */
    boolean isTrackingSomething();

    /** True when serial numbers are held. */
    boolean isTrackingSN();

    /** True when both hold the same common values, so that their units can share a tag. */
    boolean isCompatible(Tracking tracking);

    /** The common values in one string, the same for all trackings with the same values. */
    String getEncoding();

    /** The values as text, e.g. "Lot#: A12, Expiration Date: 05/31/2025". */
    String trackingToString();

    /**
     * The values as text with the given separator between items, cut to at most maxLength
     * characters; with abbreviate the part trackings' abbreviations stand for their names.
     */
    String trackingToStringWithSeparator(String separator, int maxLength, boolean abbreviate);

    /** A deep copy. */
    Tracking clone();
}
