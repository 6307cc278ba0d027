/*
 * Describes one transfer order line as a bean holding a Part and a UOM object, plus int type and
 * status ids. The quantities to fulfil, fulfilled and picked are separate values, with no link
 * between them enforced here. getType and getStatusString turn the ids into names and are the only
 * read-only members, having no setters.
 */
package com.dortevia.fbo.orders;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of a transfer order: a part, its quantity and unit, and the dates it is scheduled and
 * finished.
 */
public interface TransferOrderItem extends Serializable {

    /**
     * Named getTransferOrderItemID rather than getID, as most of these beans use.
     */
    int getTransferOrderItemID();

    void setTransferOrderItemID(int transferOrderItemID);

    int getLineItem();

    void setLineItem(int lineItem);

    /** The part number of the line. */
    String getLineNumber();

    void setLineNumber(String lineNumber);

    String getLineDescription();

    void setLineDescription(String lineDescription);

    String getNote();

    void setNote(String note);

    Part getPart();

    void setPart(Part part);

    UOM getUOM();

    void setUOM(UOM uOM);

    /** The line type id ({@code TOItemTypeConst}). */
    int getTypeID();

    void setTypeID(int typeID);

    /** The line status id ({@code TOItemStatusConst}). */
    int getStatusID();

    void setStatusID(int statusID);

    int getRevision();

    void setRevision(int revision);

    /**
     * Three Quantity values kept apart; nothing here keeps the fulfilled or picked amount at or
     * below the amount to fulfil.
     */
    Quantity getQuantityToFulfill();

    void setQuantityToFulfill(Quantity quantityToFulfill);

    Quantity getQuantityFulfilled();

    void setQuantityFulfilled(Quantity quantityFulfilled);

    Quantity getQuantityPicked();

    void setQuantityPicked(Quantity quantityPicked);

    Money getUnitCost();

    void setUnitCost(Money unitCost);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);

    Date getDateFinished();

    void setDateFinished(Date dateFinished);

    /** The name of the line type, or null for an unknown type id. */
    String getType();

    /** The name of the line status, or null for an unknown status id. */
    String getStatusString();
}
