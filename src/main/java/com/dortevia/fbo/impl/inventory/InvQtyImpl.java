/*
 * Pairs a part and a location with the stock figures, tracking, work order and creation date that
 * the InvQty interface exposes. Each accessor reads or writes only its own field, so no value here
 * is derived from another.
 */
package com.dortevia.fbo.impl.inventory;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.Tracking;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * The {@link InvQty} held in plain fields; it travels to clients by serialization.
 */
public class InvQtyImpl implements InvQty {

    private static final long serialVersionUID = 1L;

    private Part part;
    private Location location;
    /**
     * All three quantities start at Quantity.ZERO. qtyAvailable is stored, not computed from
     * on-hand minus committed, so whoever changes one of them must set the others to keep them
     * consistent.
     */
    private Quantity qtyOnHand = Quantity.ZERO;
    private Quantity qtyCommitted = Quantity.ZERO;
    private Quantity qtyAvailable = Quantity.ZERO;
    /**
     * part, location, tracking, woNum and dateCreated start null, so readers must allow for them
     * being unset.
     */
    private Tracking tracking;
    /**
     * woId is a primitive int, so it reads 0 when no work order was set.
     */
    private int woId;
    private String woNum;
    private Date dateCreated;

    @Override
    public Part getPart() {
        return part;
    }

    @Override
    public void setPart(Part part) {
        this.part = part;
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
    public Quantity getQtyOnHand() {
        return qtyOnHand;
    }

    @Override
    public void setQtyOnHand(Quantity qtyOnHand) {
        this.qtyOnHand = qtyOnHand;
    }

    @Override
    public Quantity getQtyCommitted() {
        return qtyCommitted;
    }

    @Override
    public void setQtyCommitted(Quantity qtyCommitted) {
        this.qtyCommitted = qtyCommitted;
    }

    @Override
    public Quantity getQtyAvailable() {
        return qtyAvailable;
    }

    @Override
    public void setQtyAvailable(Quantity qtyAvailable) {
        this.qtyAvailable = qtyAvailable;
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
    public int getWoId() {
        return woId;
    }

    @Override
    public void setWoId(int woId) {
        this.woId = woId;
    }

    @Override
    public String getWoNum() {
        return woNum;
    }

    @Override
    public void setWoNum(String woNum) {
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
}
