/*
 * Declares one work order line as serializable paired accessors. Quantities are kept three ways:
 * to fulfill, used and scrapped. The quantity to fulfill and the cost each keep an original beside
 * the current value, so a change can be told from what was stored. What the line consumed is held
 * as ConsumeItem entries, and WO.getConsumeItems gathers these over the raw goods.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.wo.ConsumeItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One line of a work order: a finished good or raw good with the quantities planned, used and
 * scrapped, and what was consumed for it.
 */
public interface WOItem extends Serializable {

    int getID();
    void setID(int id);

    /**
     * The manufacture order item this line comes from, as WO.getMoItemID is for the whole order.
     */
    int getMoItemID();
    void setMoItemID(int moItemID);

    BOMItemTypeConst getType();
    void setType(BOMItemTypeConst type);

    String getDescription();
    void setDescription(String description);

    int getPartId();
    void setPartId(int partId);

    UOM getUOM();
    void setUOM(UOM uom);

    /**
     * WO.isConfigurationValid rejects a negative value here, in getQtyUsed and in getQtyScrapped,
     * and rejects a fraction when getUOM counts in whole numbers.
     */
    Quantity getQtyToFulfill();
    void setQtyToFulfill(Quantity qtyToFulfill);

    /** The quantity to fulfill as stored, before the user changed it. */
    Quantity getOriginalQtyToFulfill();
    void setOriginalQtyToFulfill(Quantity originalQtyToFulfill);

    Quantity getQtyUsed();
    void setQtyUsed(Quantity qtyUsed);

    Quantity getQtyScrapped();
    void setQtyScrapped(Quantity qtyScrapped);

    Money getCost();
    void setCost(Money cost);

    /**
     * Paired with getCost as getOriginalQtyToFulfill is paired with getQtyToFulfill.
     */
    Money getOriginalCost();
    void setOriginalCost(Money originalCost);

    boolean isOneTimeItem();
    void setOneTimeItem(boolean oneTimeItem);

    int getSortID();
    void setSortID(int sortID);

    /** How the item is picked. */
    PickItemTypeConst getPickItemType();
    void setPickItemType(PickItemTypeConst pickItemType);

    Date getDateScheduled();
    void setDateScheduled(Date dateScheduled);

    /** Where a finished good is put away. */
    Location getDestLocation();
    void setDestLocation(Location destLocation);

    Tracking getTracking();
    void setTracking(Tracking tracking);

    List<ConsumeItem> getConsumeItems();
    void setConsumeItems(List<ConsumeItem> consumeItems);

    /** The cached search data of the item's part; null when it has none. */
    PartSearchImpl getPartSearch();

    /** True for a raw good, also one to repair. */
    boolean isRawGood();

    /** True for a finished good, also of a repair. */
    boolean isFinishedGood();
}
