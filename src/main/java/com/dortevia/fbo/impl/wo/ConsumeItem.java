/*
 * Carries one consumption of a part by a work order item as serializable fields: the order item
 * and part ids, the pick item and tracking the units came from when picked, the current and
 * original quantity, and a short flag. The only derived value is the part's search data, which is
 * looked up in a shared cache by part id on every call.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.Tracking;
import com.peldatec.common.CacheListType;

import java.io.Serializable;

/**
 * A quantity of a raw good a work order consumes: from a finished pick item, or in full for an
 * item that is not picked.
 */
public class ConsumeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int woItemId;
    private int partId;
    private PickItem pickItem;
    private Tracking tracking;
    private UOMQuantity uomQuantity;
    /**
     * Kept apart from uomQuantity, so the amount to consume can change while the starting amount
     * stays readable; neither setter updates the other field.
     */
    private UOMQuantity originalUomQuantity;
    private boolean shortFlag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getWoItemId() {
        return woItemId;
    }

    public void setWoItemId(int woItemId) {
        this.woItemId = woItemId;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    /** The pick item the quantity comes from; null for items that are not picked. */
    public PickItem getPickItem() {
        return pickItem;
    }

    public void setPickItem(PickItem pickItem) {
        this.pickItem = pickItem;
    }

    /** The tracking of the consumed units; null when not picked. */
    public Tracking getTracking() {
        return tracking;
    }

    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

    /** The quantity to consume. */
    public UOMQuantity getUomQuantity() {
        return uomQuantity;
    }

    public void setUomQuantity(UOMQuantity uomQuantity) {
        this.uomQuantity = uomQuantity;
    }

    public UOMQuantity getOriginalUomQuantity() {
        return originalUomQuantity;
    }

    public void setOriginalUomQuantity(UOMQuantity originalUomQuantity) {
        this.originalUomQuantity = originalUomQuantity;
    }

    /** True when another pick item of the same order item is not finished yet. */
    public boolean isShort() {
        return shortFlag;
    }

    public void setShort(boolean shortFlag) {
        this.shortFlag = shortFlag;
    }

    /**
     * The cached search data of the part.
     */
    public PartSearchImpl getPartSearch() {
        // The cache is read again on each call and nothing is stored here. Unlike
        // MOItem.getPartSearch, partId goes to the cache even when it is zero or less.
        return CacheListType.PART.getFbData(partId);
    }
}
