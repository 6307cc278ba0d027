/*
 * Declares a mutable open order line for a part, read through getters and filled through setters.
 * Only setId is declared here; getId comes from FBData, and OnOrderItemsSearchImpl overrides it.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FBData;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * An open order line of a part (what is still to come in or go out), as listed for the part.
 */
public interface OnOrderItemsSearch extends FBData<OnOrderItemsSearch>, Serializable {

    void setId(int id);

    int getTypeId();

    void setTypeId(int typeId);

    String getOrderNum();

    void setOrderNum(String orderNum);

    Quantity getQuantity();

    void setQuantity(Quantity quantity);

    Date getScheduledDate();

    void setScheduledDate(Date scheduledDate);

    String getNote();

    void setNote(String note);
}
