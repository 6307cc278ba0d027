/*
 * Carries one work order for the calendar view, fixed in the constructor and read through getters.
 * It adds the calendar category, note and location id to the work order fields, and is
 * Serializable so result lists can be serialized whole.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import java.io.Serializable;
import java.util.Date;

/**
 * A work order shown on the calendar, with the bill it builds (null when it builds none) and the
 * description of its manufacture order item.
 */
public class WoCalendarSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String num;

    private final int statusId;

    private final Date dateScheduled;

    private final Date dateScheduledToStart;

    private final int calCategoryId;

    private final String note;

    private final int locationId;

    private final String bomNum;

    private final String moItemDescription;

    /**
     * May be null when no bill is built; unboxing it to int then throws NullPointerException, so
     * check it before use.
     */
    private final Integer bomId;

    /**
     * Arguments are positional and bomId comes last, apart from bomNum, so a call must follow this
     * exact order; swapping two of the Strings, the two Dates or the int ids still compiles and
     * silently mixes fields.
     */
    public WoCalendarSearchTransformer(int id, String num, int statusId, Date dateScheduled,
            Date dateScheduledToStart, int calCategoryId, String note, int locationId, String bomNum,
            String moItemDescription, Integer bomId) {
        this.id = id;
        this.num = num;
        this.statusId = statusId;
        this.dateScheduled = dateScheduled;
        this.dateScheduledToStart = dateScheduledToStart;
        this.calCategoryId = calCategoryId;
        this.note = note;
        this.locationId = locationId;
        this.bomNum = bomNum;
        this.moItemDescription = moItemDescription;
        this.bomId = bomId;
    }

    public int getId() {
        return id;
    }

    public String getNum() {
        return num;
    }

    public int getStatusId() {
        return statusId;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public Date getDateScheduledToStart() {
        return dateScheduledToStart;
    }

    public int getCalCategoryId() {
        return calCategoryId;
    }

    public String getNote() {
        return note;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getBomNum() {
        return bomNum;
    }

    public String getMoItemDescription() {
        return moItemDescription;
    }

    public Integer getBomId() {
        return bomId;
    }
}
