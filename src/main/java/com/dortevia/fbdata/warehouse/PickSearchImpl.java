/*
 * Implements PickSearch as a mutable holder that is filled through its setters and read back
 * through its getters, with no validation or derived values. Until set, the id is 0 and every
 * other field is null. The class does not override equals or hashCode, so two rows with the same
 * id are still distinct objects in a set or map.
 */
package com.dortevia.fbdata.warehouse;

import com.dortevia.sdk.constants.pick.PickFinishConst;

import java.io.Serializable;
import java.util.Date;

/**
 * A pick as listed in pick searches.
 */
public class PickSearchImpl implements PickSearch, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is 0 until setId is called. Nothing here prevents two rows from holding the same id.
     */
    private int id;
    private String pickNum;
    private String pickStatus;
    private String priority;
    /**
     * The Date is stored by reference, so a caller that mutates the Date it passed in, or the one
     * a getter returns, changes this row too.
     */
    private Date dateScheduled;
    private String orderNum;
    /**
     * The order value is held as text, as in PickSearch.
     */
    private String orderValue;
    private String carrier;
    private String userName;
    /**
     * This stays null until set, so a reader must handle a row with no finish setting.
     */
    private PickFinishConst pickFinishConst;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getPickNum() {
        return pickNum;
    }

    @Override
    public void setPickNum(String pickNum) {
        this.pickNum = pickNum;
    }

    @Override
    public String getPickStatus() {
        return pickStatus;
    }

    @Override
    public void setPickStatus(String pickStatus) {
        this.pickStatus = pickStatus;
    }

    @Override
    public String getPriority() {
        return priority;
    }

    @Override
    public void setPriority(String priority) {
        this.priority = priority;
    }

    @Override
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    @Override
    public String getOrderNum() {
        return orderNum;
    }

    @Override
    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    @Override
    public String getOrderValue() {
        return orderValue;
    }

    @Override
    public void setOrderValue(String orderValue) {
        this.orderValue = orderValue;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public PickFinishConst getPickFinishConst() {
        return pickFinishConst;
    }

    @Override
    public void setPickFinishConst(PickFinishConst pickFinishConst) {
        this.pickFinishConst = pickFinishConst;
    }
}
