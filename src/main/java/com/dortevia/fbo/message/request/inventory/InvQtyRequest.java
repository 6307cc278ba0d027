/*
 * Holds three nullable criteria for a stock quantity lookup: a part number, and a modified date
 * range whose two ends can be set on their own. Nothing here checks that the range is in order or
 * that the part number exists.
 */
package com.dortevia.fbo.message.request.inventory;

import com.dortevia.fbo.impl.message.request.RequestBaseImpl;

import java.util.Date;

/**
 * A request for inventory quantities: of one part, or of every part whose inventory changed
 * between two dates (either may be left open).
 */
public class InvQtyRequest extends RequestBaseImpl {

    private static final long serialVersionUID = 1L;

    private String partNum;
    /**
     * Dates are stored as the caller's own objects, not copies, so later changes to them change
     * the request.
     */
    private Date modifiedFrom;
    private Date modifiedTo;

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public Date getModifiedFrom() {
        return modifiedFrom;
    }

    public void setModifiedFrom(Date modifiedFrom) {
        this.modifiedFrom = modifiedFrom;
    }

    public Date getModifiedTo() {
        return modifiedTo;
    }

    public void setModifiedTo(Date modifiedTo) {
        this.modifiedTo = modifiedTo;
    }
}
