/*
 * Holds one transfer order search result as eight values fixed by the constructor and read back
 * unchanged. statusName and typeName arrive as text, so the row carries no status or type id to
 * compare against.
 */
package com.dortevia.fbdata.transformers.transfers;

import java.io.Serializable;
import java.util.Date;

/**
 * A transfer order as found by the transfer order search, with the names of its location groups,
 * status and type.
 */
public class TOSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int xoId;
    private final String xoNum;
    private final String fromLgName;
    private final String shipToLgName;
    private final String statusName;
    private final String typeName;
    private final Date dateIssued;
    private final Date dateScheduled;

    /**
     * Four adjacent Strings follow xoNum and two Dates close the list, so swapping fromLgName with
     * shipToLgName, or dateIssued with dateScheduled, compiles and goes unnoticed.
     */
    public TOSearchTransformer(int xoId, String xoNum, String fromLgName, String shipToLgName, String statusName,
            String typeName, Date dateIssued, Date dateScheduled) {
        this.xoId = xoId;
        this.xoNum = xoNum;
        this.fromLgName = fromLgName;
        this.shipToLgName = shipToLgName;
        this.statusName = statusName;
        this.typeName = typeName;
        this.dateIssued = dateIssued;
        this.dateScheduled = dateScheduled;
    }

    public int getXoId() {
        return xoId;
    }

    public String getXoNum() {
        return xoNum;
    }

    public String getFromLgName() {
        return fromLgName;
    }

    public String getShipToLgName() {
        return shipToLgName;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getTypeName() {
        return typeName;
    }

    public Date getDateIssued() {
        return dateIssued;
    }

    /**
     * The same Date instance given to the constructor; changing it changes this row.
     */
    public Date getDateScheduled() {
        return dateScheduled;
    }
}
