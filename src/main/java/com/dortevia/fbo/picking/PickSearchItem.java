/*
 * Holds one pick search result as values ready for display: the priority and the order fields are
 * Strings rather than ids, and the pick id is the only key.
 */
package com.dortevia.fbo.picking;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the pick search: a pick with the order it serves.
 */
public interface PickSearchItem extends Serializable {

    int getPickId();
    void setPickId(int pickId);

    /** The pick number. */
    String getNumber();
    void setNumber(String number);

    /**
     * The priority as text, unlike Pick, which holds a priority id.
     */
    String getPriority();
    void setPriority(String priority);

    Date getDateScheduled();
    void setDateScheduled(Date dateScheduled);

    /** The order type and number, e.g. "S10023". */
    String getOrderTypeNumber();
    void setOrderTypeNumber(String orderTypeNumber);

    /** The customer, vendor or route of the order. */
    String getOrderValue();
    void setOrderValue(String orderValue);
}
