/*
 * Declares the purchase order row that a search or calendar view reads: number, status text,
 * vendor id and name, and the issued and scheduled dates, with setters so the server can fill the
 * row.
 */
package com.dortevia.fbdata.purchases;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;
import java.util.Date;

/**
 * A purchase order as a search or calendar row.
 */
public interface POSearch extends FBData, Serializable {

    /**
     * Only the setter is declared here; the getId that POSearchImpl overrides comes from FBData.
     */
    void setId(int id);

    String getNum();

    void setNum(String num);

    String getStatus();

    void setStatus(String status);

    int getVendorID();

    void setVendorID(int vendorId);

    String getVendor();

    void setVendor(String vendor);

    Date getIssuedDate();

    void setIssuedDate(Date issuedDate);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);
}
