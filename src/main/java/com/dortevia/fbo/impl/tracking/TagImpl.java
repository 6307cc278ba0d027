/*
 * Holds one tag: a quantity of one part at a location, the quantity committed from it, its
 * tracking values, flags, work-order links and dates. The type is stored as an int id and turned
 * into a constant on each read. The quantities are never left null by their setters, so the
 * available quantity can always be worked out. The isCompatible overloads build on each other: a
 * whole tag is matched by part and then by tracking, and a tracking is matched through
 * TrackingImpl's comparison of common values. A single tracking item is matched against this tag's
 * own values.
 */
package com.dortevia.fbo.impl.tracking;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;

import java.util.ArrayList;
import java.util.Date;

/**
 * The {@link Tag} held in plain fields; it travels to clients by serialization.
 */
public class TagImpl implements Tag {

    private static final long serialVersionUID = 1L;

    private long tagId;
    private long num;
    /**
     * New tags default to the id of the child type.
     */
    private int typeId = TagTypeConst.CHILD.getId();
    private Location location;
    private int partId;
    private String partNumber;
    private Quantity quantity = Quantity.ZERO;
    private Quantity quantityCommitted = Quantity.ZERO;
    private Tracking tracking = new TrackingImpl();
    private boolean trackingFlag;
    private boolean serializedFlag;
    private boolean usedFlag;
    private int woId;
    private int woItemId;
    private String woNum = "";
    private Date dateCreated;
    private Date dateLastModified;
    private Date dateLastCycleCount;

    @Override
    public long getTagID() {
        return tagId;
    }

    @Override
    public void setTagID(long tagID) {
        this.tagId = tagID;
    }

    @Override
    public long getNum() {
        return num;
    }

    @Override
    public void setNum(long num) {
        this.num = num;
    }

    @Override
    public TagTypeConst getType() {
        // Converted on every call, so a raw id set through setTypeID gives whatever getConstant
        // returns for it.
        return TagTypeConst.getConstant(typeId);
    }

    @Override
    public void setType(TagTypeConst type) {
        // Null stores 0 instead of throwing.
        this.typeId = type == null ? 0 : type.getId();
    }

    @Override
    public int getTypeID() {
        return typeId;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeId = typeID;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public int getLocationID() {
        // Without a location this gives 0.
        return location == null ? 0 : location.getLocationID();
    }

    @Override
    public int getPartID() {
        return partId;
    }

    @Override
    public void setPartID(int partID) {
        this.partId = partID;
    }

    @Override
    public String getPartNumber() {
        return partNumber;
    }

    @Override
    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    @Override
    public Quantity getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(Quantity quantity) {
        // Null becomes zero, so getQuantityAvailable always has two values to subtract.
        this.quantity = quantity == null ? Quantity.ZERO : quantity;
    }

    @Override
    public Quantity getQuantityCommitted() {
        return quantityCommitted;
    }

    @Override
    public void setQuantityCommitted(Quantity quantityCommitted) {
        this.quantityCommitted = quantityCommitted == null ? Quantity.ZERO : quantityCommitted;
    }

    @Override
    public Quantity getQuantityAvailable() {
        // Worked out on each call: 10 on hand with 4 committed gives 6.
        return quantity.subtract(quantityCommitted);
    }

    @Override
    public Tracking getTracking() {
        return tracking;
    }

    @Override
    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

    @Override
    public boolean isTracking() {
        return trackingFlag;
    }

    @Override
    public void setTrackingFlag(boolean trackingFlag) {
        this.trackingFlag = trackingFlag;
    }

    @Override
    public boolean isSerialized() {
        return serializedFlag;
    }

    @Override
    public void setSerializedFlag(boolean serializedFlag) {
        this.serializedFlag = serializedFlag;
    }

    @Override
    public boolean tracksSerialNumbers() {
        // True when either the flag is set or the tracking has a serial item, even an empty one.
        return serializedFlag || (tracking != null && tracking.getSerialTracking() != null);
    }

    @Override
    public ArrayList<SerialBox> getSerialNumbers() {
        // A missing tracking yields a new empty list rather than null.
        return tracking == null ? new ArrayList<>() : tracking.getSerialList();
    }

    @Override
    public boolean getUsedFlag() {
        return usedFlag;
    }

    public void setUsedFlag(boolean usedFlag) {
        this.usedFlag = usedFlag;
    }

    @Override
    public int getWOID() {
        return woId;
    }

    @Override
    public void setWOID(int woID) {
        this.woId = woID;
    }

    @Override
    public int getWOItemID() {
        return woItemId;
    }

    @Override
    public void setWOItemID(int woItemID) {
        this.woItemId = woItemID;
    }

    @Override
    public String getWONum() {
        return woNum;
    }

    @Override
    public void setWONum(String woNum) {
        this.woNum = woNum;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public Date getDateLastCycleCount() {
        return dateLastCycleCount;
    }

    @Override
    public void setDateLastCycleCount(Date dateLastCycleCount) {
        this.dateLastCycleCount = dateLastCycleCount;
    }

    @Override
    public boolean isCompatible(Tag tag) {
        // A null tag or a different part rules out a match before the trackings are compared.
        return tag != null && tag.getPartID() == partId && isCompatible(tag.getTracking());
    }

    /**
     * A missing tracking on either side counts as tracking nothing; otherwise the common values
     * must match (serial numbers differ from unit to unit and are not compared).
     */
    @Override
    public boolean isCompatible(Tracking tracking) {
        if (this.tracking == null || tracking == null) {
            // Picks whichever side is present; when both are missing there is nothing to differ,
            // so the result is true.
            Tracking other = this.tracking == null ? tracking : this.tracking;
            // For example, if this tag has no tracking and the other has a blank lot value, they
            // match; a lot value of "A12" does not.
            return other == null || other.getCommonTrackingItems().stream()
                    .allMatch(item -> Util.isEmpty(item.getTrackingString()));
        }
        return this.tracking.isCompatible(tracking);
    }

    @Override
    public boolean isCompatible(Tracking tracking, int partId) {
        return this.partId == partId && isCompatible(tracking);
    }

    /**
     * True when the tag holds the item's value: the same value of the same part tracking, or for
     * serial numbers all of the item's serial boxes. Without an item there is nothing to match by,
     * so no tag matches.
     */
    @Override
    public boolean isCompatible(TrackingItem trackingItem) {
        if (trackingItem == null || tracking == null) {
            return false;
        }
        if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
            // containsAll uses SerialBox equality by content, so every box of the item must appear
            // among this tag's boxes, in any order.
            return tracking.getSerialList().containsAll(trackingItem.getSerialList());
        }
        // Other types are matched by the exact text of the value held for the same part tracking
        // id.
        TrackingItem tagItem = tracking.getTrackingItem(trackingItem.getPartTrackingID());
        return tagItem != null && tagItem.getTrackingString().equals(trackingItem.getTrackingString());
    }

    @Override
    public Tag clone() {
        return Util.cloneObject(this);
    }

    @Override
    public String toString() {
        // The tag number is used as the display text.
        return String.valueOf(num);
    }
}
