/*
 * Declares a row as Serializable getter and setter pairs, so code can fill rows and pass them on
 * without depending on OrdersNeededOnSearchImpl. The scheduled date is a String and not a Date, so
 * any formatting happens before it is set.
 */
package com.dortevia.fbdata.sales;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A row of the list of open orders that still need a part: the sales or work order, the quantity
 * still needed in the part's unit and when it is scheduled.
 */
public interface OrdersNeededOnSearch extends Serializable {

    int getId();

    void setId(int id);

    String getOrderNum();

    void setOrderNum(String orderNum);

    String getOrderType();

    void setOrderType(String orderType);

    Quantity getQuantity();

    void setQuantity(Quantity quantity);

    String getUom();

    void setUom(String uom);

    String getScheduledDate();

    void setScheduledDate(String scheduledDate);
}
