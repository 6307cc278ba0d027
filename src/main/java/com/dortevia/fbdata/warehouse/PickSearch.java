/*
 * Declares the shape of one pick row in a search result: the pick and order numbers, status,
 * priority, dates, carrier and user, and how the pick is finished. getId comes from FBData, and
 * this interface adds setId alongside the other setters, so rows can be filled field by field.
 */
package com.dortevia.fbdata.warehouse;

import com.dortevia.fbdata.FBData;
import com.dortevia.sdk.constants.pick.PickFinishConst;

import java.io.Serializable;
import java.util.Date;

/**
 * A pick as listed in pick searches.
 */
public interface PickSearch extends FBData<PickSearch>, Serializable {

    void setId(int id);

    String getPickNum();

    void setPickNum(String pickNum);

    String getPickStatus();

    void setPickStatus(String pickStatus);

    String getPriority();

    void setPriority(String priority);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);

    String getOrderNum();

    void setOrderNum(String orderNum);

    /**
     * The order value is held as text, not Money, so it cannot be summed or compared numerically
     * without parsing.
     */
    String getOrderValue();

    void setOrderValue(String orderValue);

    String getCarrier();

    void setCarrier(String carrier);

    String getUserName();

    void setUserName(String userName);

    /**
     * The finish setting is the one field held as a typed constant rather than text.
     */
    PickFinishConst getPickFinishConst();

    void setPickFinishConst(PickFinishConst pickFinishConst);
}
