/*
 * Declares the values of one purchase order line as accessor pairs. The part is given by number,
 * next to the vendor's own part number. Type and status are int ids and the unit is a code. The
 * line also holds three Quantity values, a Money unit cost and two dates.
 */
package com.dortevia.fbo.orders;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of a purchase order as imported and handed to clients; the part, unit and class are
 * held by number, code and name.
 */
public interface PurchaseOrderItem extends Serializable {

    int getID();

    void setID(int id);

    String getPartNumber();

    void setPartNumber(String partNumber);

    String getVendorPartNum();

    void setVendorPartNum(String vendorPartNum);

    String getDescription();

    void setDescription(String description);

    String getNote();

    void setNote(String note);

    /** The line type id ({@code POItemTypeConst}). */
    int getType();

    void setType(int type);

    /** The line status id ({@code POItemStatusConst}). */
    int getStatus();

    void setStatus(int status);

    String getUOMCode();

    void setUOMCode(String uOMCode);

    String getQBClass();

    void setQBClass(String qBClass);

    String getRevisionLevel();

    void setRevisionLevel(String revisionLevel);

    /**
     * The ordered, fulfilled and picked quantities are separate values; nothing here keeps
     * fulfilled or picked at or below the ordered quantity.
     */
    Quantity getQuantity();

    void setQuantity(Quantity quantity);

    Quantity getQuantityFulfilled();

    void setQuantityFulfilled(Quantity quantityFulfilled);

    Quantity getQuantityPicked();

    void setQuantityPicked(Quantity quantityPicked);

    /**
     * Unit cost only; the line total is not declared here and is left to whoever multiplies it by
     * the quantity.
     */
    Money getUnitCost();

    void setUnitCost(Money unitCost);

    Date getScheduledFulfillmentDate();

    void setScheduledFulfillmentDate(Date scheduledFulfillmentDate);

    Date getLastFulfillmentDate();

    void setLastFulfillmentDate(Date lastFulfillmentDate);
}
