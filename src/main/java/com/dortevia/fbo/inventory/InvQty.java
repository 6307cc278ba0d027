/*
 * Declares the accessors of one stock record: the part and its location, three separate
 * quantities, tracking, the owning work order by id and by number, and a creation date. As an
 * interface it fixes no rule tying on-hand, committed and available together. Each implementation
 * decides whether available is stored or worked out from the other two.
 */
package com.dortevia.fbo.inventory;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.Tracking;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * The stock of one part on one tag: the quantity on hand, committed and available at the tag's
 * location, with its tracking and the work order it belongs to.
 */
public interface InvQty extends Serializable {

    Part getPart();

    void setPart(Part part);

    Location getLocation();

    void setLocation(Location location);

    Quantity getQtyOnHand();

    void setQtyOnHand(Quantity qtyOnHand);

    Quantity getQtyCommitted();

    void setQtyCommitted(Quantity qtyCommitted);

    Quantity getQtyAvailable();

    void setQtyAvailable(Quantity qtyAvailable);

    Tracking getTracking();

    void setTracking(Tracking tracking);

    /**
     * Paired with getWoNum; nothing declared here keeps the id and the number in step.
     */
    int getWoId();

    void setWoId(int woId);

    String getWoNum();

    void setWoNum(String woNum);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);
}
