/*
 * Holds one work order item as plain fields with getters and setters, and works out three answers
 * from those fields. It looks up the part's search record in the cache by partId, and it tests
 * whether the item's type makes it a raw good or a finished good. Quantity and money fields start
 * at zero, tracking starts as an empty TrackingImpl and the consume list as an empty ArrayList, so
 * a new item returns none of them as null until a setter stores null. Setters store the given
 * reference as it is, with no check or copy.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.peldatec.common.CacheListType;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The {@link WOItem} held in plain fields; it travels to clients by serialization.
 */
public class WOItemImpl implements WOItem {

    /**
     * Fixed serialization version: a stream written with another number is refused when read, so
     * keep it unless a field change breaks the stored form.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int moItemID;
    /**
     * Drives isRawGood and isFinishedGood; a null type makes both false.
     */
    private BOMItemTypeConst type;
    private String description;
    private int partId;
    private UOM uom;
    /**
     * Starts at Quantity.ZERO rather than null, as the other quantities and costs below do, so a
     * new item can be summed without a null check; a setter can still store null.
     */
    private Quantity qtyToFulfill = Quantity.ZERO;
    /**
     * Kept apart from qtyToFulfill: nothing here copies one into the other, so a caller that wants
     * both must set both.
     */
    private Quantity originalQtyToFulfill = Quantity.ZERO;
    private Quantity qtyUsed = Quantity.ZERO;
    private Quantity qtyScrapped = Quantity.ZERO;
    private Money cost = Money.ZERO;
    /**
     * Like the original quantity, this is never filled from cost here; it changes only through its
     * own setter.
     */
    private Money originalCost = Money.ZERO;
    private boolean oneTimeItem;
    private int sortID;
    private PickItemTypeConst pickItemType;
    private Date dateScheduled;
    private Location destLocation;
    /**
     * An empty TrackingImpl from the start, so getTracking gives null only after
     * setTracking(null).
     */
    private Tracking tracking = new TrackingImpl();
    /**
     * A fresh list for each item, so two new items never share one consume list.
     */
    private List<ConsumeItem> consumeItems = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getMoItemID() {
        return moItemID;
    }

    @Override
    public void setMoItemID(int moItemID) {
        this.moItemID = moItemID;
    }

    @Override
    public BOMItemTypeConst getType() {
        return type;
    }

    @Override
    public void setType(BOMItemTypeConst type) {
        this.type = type;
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
    public int getPartId() {
        return partId;
    }

    @Override
    public void setPartId(int partId) {
        this.partId = partId;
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
    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    @Override
    public void setQtyToFulfill(Quantity qtyToFulfill) {
        this.qtyToFulfill = qtyToFulfill;
    }

    @Override
    public Quantity getOriginalQtyToFulfill() {
        return originalQtyToFulfill;
    }

    @Override
    public void setOriginalQtyToFulfill(Quantity originalQtyToFulfill) {
        this.originalQtyToFulfill = originalQtyToFulfill;
    }

    @Override
    public Quantity getQtyUsed() {
        return qtyUsed;
    }

    @Override
    public void setQtyUsed(Quantity qtyUsed) {
        this.qtyUsed = qtyUsed;
    }

    @Override
    public Quantity getQtyScrapped() {
        return qtyScrapped;
    }

    @Override
    public void setQtyScrapped(Quantity qtyScrapped) {
        this.qtyScrapped = qtyScrapped;
    }

    @Override
    public Money getCost() {
        return cost;
    }

    @Override
    public void setCost(Money cost) {
        this.cost = cost;
    }

    @Override
    public Money getOriginalCost() {
        return originalCost;
    }

    @Override
    public void setOriginalCost(Money originalCost) {
        this.originalCost = originalCost;
    }

    @Override
    public boolean isOneTimeItem() {
        return oneTimeItem;
    }

    @Override
    public void setOneTimeItem(boolean oneTimeItem) {
        this.oneTimeItem = oneTimeItem;
    }

    @Override
    public int getSortID() {
        return sortID;
    }

    @Override
    public void setSortID(int sortID) {
        this.sortID = sortID;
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
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    @Override
    public Location getDestLocation() {
        return destLocation;
    }

    @Override
    public void setDestLocation(Location destLocation) {
        this.destLocation = destLocation;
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
    public List<ConsumeItem> getConsumeItems() {
        // Returns the list itself, so adding to or removing from it changes this item directly.
        return consumeItems;
    }

    @Override
    public void setConsumeItems(List<ConsumeItem> consumeItems) {
        // Keeps the caller's list rather than a copy, so later changes to that list show through
        // getConsumeItems.
        this.consumeItems = consumeItems;
    }

    @Override
    public PartSearchImpl getPartSearch() {
        // An id of zero or below means no part: the method returns null without asking the cache.
        // For partId 42, the cache's PART list is asked for entry 42 on every call, because
        // nothing is kept here, so the result follows whatever the cache holds now.
        return partId > 0 ? CacheListType.PART.getFbData(partId) : null;
    }

    @Override
    public boolean isRawGood() {
        // A REPAIR item counts as a raw good here; null and every other type give false.
        return type == BOMItemTypeConst.RAW_GOOD || type == BOMItemTypeConst.REPAIR;
    }

    @Override
    public boolean isFinishedGood() {
        // REPAIR_FG counts as a finished good. The two tests share no constant, so no item is ever
        // both a raw good and a finished good.
        return type == BOMItemTypeConst.FINISHED_GOOD || type == BOMItemTypeConst.REPAIR_FG;
    }
}
