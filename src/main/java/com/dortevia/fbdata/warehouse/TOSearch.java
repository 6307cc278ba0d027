/*
 * Declares the shape of one transfer order row in a search result: number, the source and
 * destination location groups as text, status, type, and the issued and scheduled dates. getId
 * comes from FBData, and this interface adds setId.
 */
package com.dortevia.fbdata.warehouse;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;
import java.util.Date;

/**
 * A transfer order as listed in transfer order searches.
 */
public interface TOSearch extends FBData<TOSearch>, Serializable {

    void setId(int id);

    String getNum();

    void setNum(String num);

    /**
     * The location groups are held by name, not id, so nothing here links a row back to a group
     * record.
     */
    String getFromLG();

    void setFromLG(String fromLG);

    String getToLG();

    void setToLG(String toLG);

    String getStatus();

    void setStatus(String status);

    String getType();

    void setType(String type);

    Date getDateIssued();

    void setDateIssued(Date dateIssued);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);
}
