/*
 * Declares the accessors of a work order row, with getId coming from FBData. Setters exist so that
 * a client can edit the row and send the whole object back.
 */
package com.dortevia.fbdata.manufacture;

import com.dortevia.fbdata.FBData;
import com.dortevia.sdk.constants.wo.WOStatusConst;

import java.io.Serializable;
import java.util.Date;

/**
 * A work order as a search or calendar row. From the calendar a client sends it back to change
 * the category, note, scheduled dates and location.
 */
public interface WOSearch extends FBData, Serializable {

    void setId(int id);

    String getWONum();

    void setWONum(String woNum);

    int getMOID();

    void setMOID(int moId);

    String getMONum();

    void setMONum(String moNum);

    /**
     * The status is the WOStatusConst value itself rather than an id, unlike the int ids used
     * elsewhere in this interface.
     */
    WOStatusConst getStatus();

    void setStatus(WOStatusConst status);

    int getBOMID();

    void setBOMID(int bomId);

    String getBOMNum();

    void setBOMNum(String bomNum);

    int getStageLevel();

    void setStageLevel(int stageLevel);

    /**
     * A whole-number int count, not the Quantity type that bill lines use.
     */
    int getQuantity();

    void setQuantity(int quantity);

    Date getDateScheduledFulfillment();

    void setDateScheduledFulfillment(Date dateScheduledFulfillment);

    Date getDateScheduledToStart();

    void setDateScheduledToStart(Date dateScheduledToStart);

    /**
     * The calendar category is held only by id; the row carries no category name.
     */
    int getCalCategoryId();

    void setCalCategoryId(int calCategoryId);

    String getNote();

    void setNote(String note);

    int getLocationId();

    void setLocationId(int locationId);
}
