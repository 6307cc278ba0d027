/*
 * Describes one pick line as a bean that ties a part and quantity to an order item, a source
 * location and tag, a committed tag and a destination tag. The order is given by id, type id and
 * number, with a separate item id for each order kind. The status and type are held as
 * PickItemStatusConst and PickItemTypeConst values, with getStatusID as an int view of the status.
 * isFinishable is a read-only check with no setter.
 */
package com.dortevia.fbo.picking;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One line of a pick: a quantity of a part for one order item, the tag it is taken from and the
 * tag it goes to.
 */
public interface PickItem extends Serializable {

    int getPickItemID();
    void setPickItemID(int pickItemID);

    int getPickID();
    void setPickID(int pickID);

    int getOrderID();
    void setOrderID(int orderID);

    int getOrderTypeID();
    void setOrderTypeID(int orderTypeID);

    /** The name of the order type, e.g. "SO"; "" when the type is unknown. */
    String getOrderType();

    String getOrderNum();
    void setOrderNum(String orderNum);

    /** The id of the sales order item; 0 when the item picks for another kind of order. */
    int getSoItemId();
    /**
     * These item id setters take an Integer while their getters return an int, so a caller may
     * pass null, but a getter can never return null.
     */
    void setSoItemId(Integer soItemId);

    int getPoItemId();
    void setPoItemId(Integer poItemId);

    int getXoItemId();
    void setXoItemId(Integer xoItemId);

    int getWoItemId();
    void setWoItemId(Integer woItemId);

    Part getPart();
    void setPart(Part part);

    Quantity getQty();
    void setQty(Quantity qty);

    UOM getUOM();
    void setUOM(UOM uom);

    PickItemStatusConst getStatus();
    void setStatus(PickItemStatusConst status);

    /** The id of the status; 0 when none is set. */
    int getStatusID();

    PickItemTypeConst getPickItemType();
    void setPickItemType(PickItemTypeConst pickItemType);

    /**
     * An Integer, so unlike the int ids the slot number can be absent (null).
     */
    Integer getSlotNum();
    void setSlotNum(Integer slotNum);

    Location getSourceLocation();
    void setSourceLocation(Location sourceLocation);

    /**
     * The source tag is held only as a long id, while the committed and destination tags are Tag
     * objects.
     */
    long getSourceTagID();
    void setSourceTagID(long sourceTagID);

    /** The tag the item is committed against. */
    Tag getTag();
    void setTag(Tag tag);

    Tag getDestinationTag();
    void setDestinationTag(Tag destinationTag);

    Tracking getTracking();
    void setTracking(Tracking tracking);

    String getNote();
    void setNote(String note);

    /** The customer's or vendor's number for the part. */
    String getAltNumber();
    void setAltNumber(String altNumber);

    /** The locations a work order item may be picked from; empty for other items. */
    ArrayList<Integer> getAvailablePickLocationIDs();
    void setAvailablePickLocationIDs(ArrayList<Integer> availablePickLocationIDs);

    /** True when the user picks more than the order item asks for. */
    boolean isOverPicked();
    void setOverPicked(boolean overPicked);

    /** True when the item is committed to a tag (or started) and so can be finished. */
    boolean isFinishable();
}
