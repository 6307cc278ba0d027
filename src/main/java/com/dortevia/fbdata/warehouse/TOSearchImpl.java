/*
 * Implements TOSearch as a mutable holder that is filled through its setters, with no checks.
 * Until set, the id is 0 and the other fields are null. The Date fields are stored and returned by
 * reference. The class does not override equals or hashCode, so equality is by identity.
 */
package com.dortevia.fbdata.warehouse;

import java.io.Serializable;
import java.util.Date;

/**
 * A transfer order as listed in transfer order searches.
 */
public class TOSearchImpl implements TOSearch, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is 0 until setId is called.
     */
    private int id;
    private String num;
    /**
     * The source location group is held by name, like toLG.
     */
    private String fromLG;
    private String toLG;
    private String status;
    private String type;
    /**
     * The Date is stored by reference, so mutating the caller's Date object also changes this row.
     */
    private Date dateIssued;
    private Date dateScheduled;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getNum() {
        return num;
    }

    @Override
    public void setNum(String num) {
        this.num = num;
    }

    @Override
    public String getFromLG() {
        return fromLG;
    }

    @Override
    public void setFromLG(String fromLG) {
        this.fromLG = fromLG;
    }

    @Override
    public String getToLG() {
        return toLG;
    }

    @Override
    public void setToLG(String toLG) {
        this.toLG = toLG;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Date getDateIssued() {
        return dateIssued;
    }

    @Override
    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    @Override
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }
}
