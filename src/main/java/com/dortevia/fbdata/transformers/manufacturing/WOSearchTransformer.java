/*
 * Carries one row of the work order search, fixed in the constructor and read through getters. It
 * holds both the work order and its manufacture order by id and number, with the status kept as a
 * raw id. It is Serializable so result lists can be serialized whole.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import java.io.Serializable;
import java.util.Date;

/**
 * A work order found by the work order search, with its manufacture order, the bill it builds (null
 * when it builds none), the stage level of its bill item and the quantity ordered.
 */
public class WOSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int woId;

    private final String woNum;

    private final int moId;

    private final String moNum;

    /**
     * No name lookup is offered here, unlike MOSearchTransformer.getMoStatusName().
     */
    private final int statusId;

    private final Date dateScheduled;

    private final Date dateScheduledToStart;

    private final String bomNum;

    /**
     * An Integer so it can be null when the work order builds no bill; unboxing getBomId() into an
     * int in that case throws NullPointerException, so test for null first.
     */
    private final Integer bomId;

    private final int stageLevel;

    /**
     * A whole-number int, unlike the Quantity type used for amounts elsewhere in this package.
     */
    private final int quantity;

    public WOSearchTransformer(int woId, String woNum, int moId, String moNum, int statusId,
            Date dateScheduled, Date dateScheduledToStart, String bomNum, Integer bomId, int stageLevel,
            int quantity) {
        this.woId = woId;
        this.woNum = woNum;
        this.moId = moId;
        this.moNum = moNum;
        this.statusId = statusId;
        this.dateScheduled = dateScheduled;
        this.dateScheduledToStart = dateScheduledToStart;
        this.bomNum = bomNum;
        this.bomId = bomId;
        this.stageLevel = stageLevel;
        this.quantity = quantity;
    }

    public int getWoId() {
        return woId;
    }

    public String getWoNum() {
        return woNum;
    }

    public int getMoId() {
        return moId;
    }

    public String getMoNum() {
        return moNum;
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

    public String getBomNum() {
        return bomNum;
    }

    public Integer getBomId() {
        return bomId;
    }

    public int getStageLevel() {
        return stageLevel;
    }

    public int getQuantity() {
        return quantity;
    }
}
