/*
 * Holds one purchase order search row as plain fields with getters and setters, so the server can
 * fill it and Java serialization can carry it to clients. It does no checks or conversion, so any
 * field left unset stays 0 or null.
 */
package com.dortevia.fbdata.purchases;

import java.util.Date;

/**
 * The serializable POSearch that the server fills and sends to clients.
 */
public class POSearchImpl implements POSearch {

    /**
     * A fixed serial version keeps server and client copies of the class compatible as long as the
     * field layout does not change.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private String num;

    private String status;

    /**
     * Backs the interface's getVendorID and setVendorID; the field spells the name vendorId while
     * the accessors end in a capital ID.
     */
    private int vendorId;

    private String vendor;

    private Date issuedDate;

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
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int getVendorID() {
        return vendorId;
    }

    @Override
    public void setVendorID(int vendorId) {
        this.vendorId = vendorId;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public Date getIssuedDate() {
        return issuedDate;
    }

    @Override
    public void setIssuedDate(Date issuedDate) {
        this.issuedDate = issuedDate;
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
