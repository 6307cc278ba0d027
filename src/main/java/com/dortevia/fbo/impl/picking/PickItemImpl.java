/*
 * Holds one pick line: the pick and order it belongs to, the line ids for each order kind, the
 * part, quantity and unit, status and type, the source location and tags, tracking data and notes.
 * A new item starts with zero quantity, ENTERED status, an empty tracking object and an empty
 * location-id list. Derived getters turn the stored order type id and status into a name, an id
 * and a finishable flag, and the order-line id setters turn null into 0.
 */
package com.dortevia.fbo.impl.picking;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.peldatec.util.Quantity;

import java.util.ArrayList;

/**
 * The {@link PickItem} held in plain fields; it travels to clients by serialization.
 */
public class PickItemImpl implements PickItem {

    private static final long serialVersionUID = 1L;

    private int pickItemId;
    private int pickId;
    private int orderId;
    /**
     * Kept as a raw id; getOrderType turns it into a name on every call.
     */
    private int orderTypeId;
    private String orderNum;
    /**
     * The four order-line ids are primitives, where 0 means no line; their setters take Integer so
     * that a null from the caller is stored as 0.
     */
    private int soItemId;
    private int poItemId;
    private int xoItemId;
    private int woItemId;
    private Part part;
    /**
     * Starts at Quantity.ZERO rather than null, so a new item reads as zero; setQty still stores
     * null if it is given null.
     */
    private Quantity qty = Quantity.ZERO;
    private UOM uom;
    /**
     * New items start as ENTERED, and isFinishable returns false until the status changes.
     */
    private PickItemStatusConst status = PickItemStatusConst.ENTERED;
    private PickItemTypeConst pickItemType;
    /**
     * Boxed, so unlike the int ids it can hold null.
     */
    private Integer slotNum;
    private Location sourceLocation;
    /**
     * A plain long id kept apart from the tag objects below; setting one never updates the others.
     */
    private long sourceTagId;
    private Tag tag;
    private Tag destinationTag;
    /**
     * Each item gets its own new TrackingImpl, so tracking starts empty rather than null.
     */
    private Tracking tracking = new TrackingImpl();
    private String note;
    private String altNumber;
    /**
     * Starts empty, but the setter stores null as given.
     */
    private ArrayList<Integer> availablePickLocationIds = new ArrayList<>();
    private boolean overPicked;

    @Override
    public int getPickItemID() {
        return pickItemId;
    }

    @Override
    public void setPickItemID(int pickItemID) {
        this.pickItemId = pickItemID;
    }

    @Override
    public int getPickID() {
        return pickId;
    }

    @Override
    public void setPickID(int pickID) {
        this.pickId = pickID;
    }

    @Override
    public int getOrderID() {
        return orderId;
    }

    @Override
    public void setOrderID(int orderID) {
        this.orderId = orderID;
    }

    @Override
    public int getOrderTypeID() {
        return orderTypeId;
    }

    @Override
    public void setOrderTypeID(int orderTypeID) {
        this.orderTypeId = orderTypeID;
    }

    @Override
    public String getOrderType() {
        // When getConstant finds no constant for the id, the method returns an empty string rather
        // than null, so callers can show the result without a check.
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        return orderType == null ? "" : orderType.getName();
    }

    @Override
    public String getOrderNum() {
        return orderNum;
    }

    @Override
    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    @Override
    public int getSoItemId() {
        return soItemId;
    }

    @Override
    public void setSoItemId(Integer soItemId) {
        // Unboxing a null Integer would throw NullPointerException, hence the explicit check:
        // setSoItemId(null) stores 0 and setSoItemId(42) stores 42.
        this.soItemId = soItemId == null ? 0 : soItemId;
    }

    @Override
    public int getPoItemId() {
        return poItemId;
    }

    @Override
    public void setPoItemId(Integer poItemId) {
        this.poItemId = poItemId == null ? 0 : poItemId;
    }

    @Override
    public int getXoItemId() {
        return xoItemId;
    }

    @Override
    public void setXoItemId(Integer xoItemId) {
        this.xoItemId = xoItemId == null ? 0 : xoItemId;
    }

    @Override
    public int getWoItemId() {
        return woItemId;
    }

    @Override
    public void setWoItemId(Integer woItemId) {
        this.woItemId = woItemId == null ? 0 : woItemId;
    }

    @Override
    public Part getPart() {
        return part;
    }

    @Override
    public void setPart(Part part) {
        this.part = part;
    }

    @Override
    public Quantity getQty() {
        return qty;
    }

    @Override
    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    @Override
    public UOM getUOM() {
        return uom;
    }

    @Override
    public void setUOM(UOM uom) {
        this.uom = uom;
    }

    @Override
    public PickItemStatusConst getStatus() {
        return status;
    }

    @Override
    public void setStatus(PickItemStatusConst status) {
        this.status = status;
    }

    @Override
    public int getStatusID() {
        // A null status gives id 0 instead of throwing.
        return status == null ? 0 : status.getId();
    }

    @Override
    public PickItemTypeConst getPickItemType() {
        return pickItemType;
    }

    @Override
    public void setPickItemType(PickItemTypeConst pickItemType) {
        this.pickItemType = pickItemType;
    }

    @Override
    public Integer getSlotNum() {
        return slotNum;
    }

    @Override
    public void setSlotNum(Integer slotNum) {
        this.slotNum = slotNum;
    }

    @Override
    public Location getSourceLocation() {
        return sourceLocation;
    }

    @Override
    public void setSourceLocation(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    @Override
    public long getSourceTagID() {
        return sourceTagId;
    }

    @Override
    public void setSourceTagID(long sourceTagID) {
        this.sourceTagId = sourceTagID;
    }

    @Override
    public Tag getTag() {
        return tag;
    }

    @Override
    public void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public Tag getDestinationTag() {
        return destinationTag;
    }

    @Override
    public void setDestinationTag(Tag destinationTag) {
        this.destinationTag = destinationTag;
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
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getAltNumber() {
        return altNumber;
    }

    @Override
    public void setAltNumber(String altNumber) {
        this.altNumber = altNumber;
    }

    @Override
    public ArrayList<Integer> getAvailablePickLocationIDs() {
        return availablePickLocationIds;
    }

    @Override
    public void setAvailablePickLocationIDs(ArrayList<Integer> availablePickLocationIDs) {
        this.availablePickLocationIds = availablePickLocationIDs;
    }

    @Override
    public boolean isOverPicked() {
        return overPicked;
    }

    @Override
    public void setOverPicked(boolean overPicked) {
        this.overPicked = overPicked;
    }

    @Override
    public boolean isFinishable() {
        // Identity comparison: only COMMITTED or STARTED give true, so the default ENTERED and a
        // null status both give false.
        return status == PickItemStatusConst.COMMITTED || status == PickItemStatusConst.STARTED;
    }
}
