/*
 * A plain holder for one work order row: each setter stores its argument unchanged and each getter
 * returns it, with no checks or copies. The server fills the row and serializes it to the client,
 * and the client may send it back edited.
 */
package com.dortevia.fbdata.manufacture;

import com.dortevia.sdk.constants.wo.WOStatusConst;

import java.util.Date;

/**
 * The serializable WOSearch that the server fills and sends to clients.
 */
public class WOSearchImpl implements WOSearch {

    /**
     * Fixed serial version shared by sender and receiver; changing it makes rows serialized before
     * the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private String woNum;

    /**
     * moId and moNum describe the same order but are set separately, and nothing checks that they
     * match.
     */
    private int moId;

    private String moNum;

    /**
     * Stays null until setStatus is called, so callers that read an unfilled row must handle a
     * null status.
     */
    private WOStatusConst status;

    private int bomId;

    private String bomNum;

    private int stageLevel;

    /**
     * A whole-number int count rather than a Quantity.
     */
    private int quantity;

    /**
     * Both schedule dates keep the caller's Date objects, not copies. These are among the fields a
     * client edits on the calendar and sends back.
     */
    private Date dateScheduledFulfillment;

    private Date dateScheduledToStart;

    /**
     * Reads 0 until setCalCategoryId is called, because an int field has no null.
     */
    private int calCategoryId;

    private String note;

    /**
     * Like calCategoryId, an unset location reads as 0.
     */
    private int locationId;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getWONum() {
        return woNum;
    }

    @Override
    public void setWONum(String woNum) {
        this.woNum = woNum;
    }

    @Override
    public int getMOID() {
        return moId;
    }

    @Override
    public void setMOID(int moId) {
        this.moId = moId;
    }

    @Override
    public String getMONum() {
        return moNum;
    }

    @Override
    public void setMONum(String moNum) {
        this.moNum = moNum;
    }

    @Override
    public WOStatusConst getStatus() {
        return status;
    }

    @Override
    public void setStatus(WOStatusConst status) {
        this.status = status;
    }

    @Override
    public int getBOMID() {
        return bomId;
    }

    @Override
    public void setBOMID(int bomId) {
        this.bomId = bomId;
    }

    @Override
    public String getBOMNum() {
        return bomNum;
    }

    @Override
    public void setBOMNum(String bomNum) {
        this.bomNum = bomNum;
    }

    @Override
    public int getStageLevel() {
        return stageLevel;
    }

    @Override
    public void setStageLevel(int stageLevel) {
        this.stageLevel = stageLevel;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public Date getDateScheduledFulfillment() {
        return dateScheduledFulfillment;
    }

    @Override
    public void setDateScheduledFulfillment(Date dateScheduledFulfillment) {
        this.dateScheduledFulfillment = dateScheduledFulfillment;
    }

    @Override
    public Date getDateScheduledToStart() {
        return dateScheduledToStart;
    }

    @Override
    public void setDateScheduledToStart(Date dateScheduledToStart) {
        this.dateScheduledToStart = dateScheduledToStart;
    }

    @Override
    public int getCalCategoryId() {
        return calCategoryId;
    }

    @Override
    public void setCalCategoryId(int calCategoryId) {
        this.calCategoryId = calCategoryId;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int getLocationId() {
        return locationId;
    }

    @Override
    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }
}
