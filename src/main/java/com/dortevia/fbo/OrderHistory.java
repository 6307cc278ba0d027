/*
 * Serializable bean for one order history entry. getTableID and getRecordID together point at the
 * related record: the first gives its record type and the second its id.
 */
package com.dortevia.fbo;

import java.io.Serializable;
import java.util.Date;

/**
 * One history entry of an order: a comment, who made it and when, and the record (e.g. a pick or a
 * shipment) it points to.
 */
public interface OrderHistory extends Serializable {

    int getID();

    void setID(int id);

    String getComment();

    void setComment(String comment);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    String getUserName();

    void setUserName(String userName);

    int getTableID();

    void setTableID(int tableID);

    int getRecordID();

    void setRecordID(int recordID);
}
