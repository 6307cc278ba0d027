/*
 * Holds a purchase order's ids, vendor name and two dates as final fields, and derives a status
 * name on demand from the stored status id.
 */
package com.dortevia.fbdata.transformers.purchasing;

import com.dortevia.sdk.constants.POStatusConst;

import java.io.Serializable;
import java.util.Date;

/**
 * A purchase order found by a purchase order search.
 */
public class PoSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int poId;

    private final String poNum;

    private final int statusId;

    private final int vendorId;

    private final String vendorName;

    /**
     * Both Date fields keep the caller's object, and the getters return that same object, so
     * changes made through it show up in this row.
     */
    private final Date dateIssued;

    private final Date dateFirstShip;

    public PoSearchTransformer(int poId, String poNum, int statusId, int vendorId, String vendorName,
            Date dateIssued, Date dateFirstShip) {
        this.poId = poId;
        this.poNum = poNum;
        this.statusId = statusId;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.dateIssued = dateIssued;
        this.dateFirstShip = dateFirstShip;
    }

    public int getPoId() {
        return poId;
    }

    public String getPoNum() {
        return poNum;
    }

    public int getStatusId() {
        return statusId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public Date getDateIssued() {
        return dateIssued;
    }

    public Date getDateFirstShip() {
        return dateFirstShip;
    }

    /**
     * @return the name of the order's status
     */
    public String getStatusName() {
        // The lookup runs on every call and nothing is cached; when it yields null, the method
        // returns an empty string instead of calling getName on null, so a failed lookup never
        // throws here.
        POStatusConst status = POStatusConst.getConstant(statusId);
        return status == null ? "" : status.getName();
    }
}
