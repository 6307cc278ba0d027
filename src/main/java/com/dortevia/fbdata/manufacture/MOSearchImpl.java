/*
 * A plain holder for one MOSearch row. Every getter returns exactly what its setter last stored,
 * with no validation, conversion or defaults, so unset strings and dates read as null and unset
 * ints read as 0.
 */
package com.dortevia.fbdata.manufacture;

import java.util.Date;

/**
 * The serializable MOSearch that the server fills and sends to clients.
 */
public class MOSearchImpl implements MOSearch {

    /**
     * Fixed at 1 so that both ends of the serialization agree on the class; changing it makes rows
     * serialized before the change fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private String num;

    /**
     * The status id and the status text are stored independently and nothing here keeps them in
     * step, so whoever fills the row must set both.
     */
    private int statusId;

    private String status;

    private String locGroup;

    private String soNumber;

    private String bomNum;

    private String bomDesc;

    /**
     * Both dates keep the caller's Date object itself rather than a copy, so mutating that object
     * afterwards changes this row too.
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
    public int getStatusID() {
        return statusId;
    }

    @Override
    public void setStatusID(int statusId) {
        this.statusId = statusId;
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
    public String getLocGroup() {
        return locGroup;
    }

    @Override
    public void setLocGroup(String locGroup) {
        this.locGroup = locGroup;
    }

    @Override
    public String getSONumber() {
        return soNumber;
    }

    @Override
    public void setSONumber(String soNumber) {
        this.soNumber = soNumber;
    }

    @Override
    public String getBomNum() {
        return bomNum;
    }

    @Override
    public void setBomNum(String bomNum) {
        this.bomNum = bomNum;
    }

    @Override
    public String getBomDesc() {
        return bomDesc;
    }

    @Override
    public void setBomDesc(String bomDesc) {
        this.bomDesc = bomDesc;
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
