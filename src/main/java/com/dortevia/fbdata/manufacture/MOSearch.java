/*
 * Describes one manufacture order search result as a serializable row carrying its number, status,
 * location group, sales order number, bill text and two dates, each with a setter.
 */
package com.dortevia.fbdata.manufacture;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;
import java.util.Date;

/**
 * A manufacture order as a search result row. An order built from several bills shows
 * "Multiple BOMs" and one without a stored bill "Custom BOM" in place of the bill.
 */
public interface MOSearch extends FBData, Serializable {

    void setId(int id);

    String getNum();

    void setNum(String num);

    /**
     * Status is carried twice, as an int id and as text, through independent setters.
     */
    int getStatusID();

    void setStatusID(int statusId);

    String getStatus();

    void setStatus(String status);

    String getLocGroup();

    void setLocGroup(String locGroup);

    String getSONumber();

    void setSONumber(String soNumber);

    /**
     * The bill number may hold one of the placeholder texts from the class comment rather than a
     * real number.
     */
    String getBomNum();

    void setBomNum(String bomNum);

    String getBomDesc();

    void setBomDesc(String bomDesc);

    Date getDateIssued();

    void setDateIssued(Date dateIssued);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);
}
