/*
 * Holds one received line (item type, quantity, location, tag number, responsibility, reason and
 * tracking) as a mutable bean. Quantity and tracking start non-null, as zero and an empty
 * TrackingImpl, so a fresh receipt can be read without null checks, while the other object fields
 * start null. Setters store the given reference as is and getters hand back that same object, so
 * changes made through a returned Tracking show up in this receipt.
 */
package com.dortevia.fbo.impl.receiving;

import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.receiving.ReceivedReceipt;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.ResponsibilityConst;
import com.peldatec.util.Quantity;

/**
 * The {@link ReceivedReceipt} held in plain fields; it travels to clients by serialization.
 */
public class ReceivedReceiptImpl implements ReceivedReceipt {

    private static final long serialVersionUID = 1L;

    private int itemType;
    /**
     * Starts at zero rather than null; passing null to setQuantity undoes this.
     */
    private Quantity quantity = Quantity.ZERO;
    private int locationID;
    private long tagNum;
    private ResponsibilityConst responsible;
    private String reason;
    /**
     * Each receipt gets its own TrackingImpl, so receipts share tracking data only if a caller
     * sets the same object on two of them.
     */
    private Tracking tracking = new TrackingImpl();

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public Quantity getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    @Override
    public int getLocationID() {
        return locationID;
    }

    @Override
    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    @Override
    public long getTagNum() {
        return tagNum;
    }

    @Override
    public void setTagNum(long tagNum) {
        this.tagNum = tagNum;
    }

    @Override
    public ResponsibilityConst getResponsible() {
        return responsible;
    }

    @Override
    public void setResponsible(ResponsibilityConst responsible) {
        this.responsible = responsible;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public Tracking getTracking() {
        return tracking;
    }

    @Override
    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

}
