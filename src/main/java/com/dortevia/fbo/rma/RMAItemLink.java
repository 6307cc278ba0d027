/*
 * Describes one object-to-object link from an RMA-side record to an order-side record. Each side
 * is given as a table (record type) id and a record id. The order's type, number and status are
 * carried as display strings.
 */
package com.dortevia.fbo.rma;

import com.dortevia.sdk.constants.ObjectToObjectTypeConst;

import java.io.Serializable;

/**
 * A link between an RMA (or RMA item) and an order made for it, with the order's number and
 * status.
 */
public interface RMAItemLink extends Serializable {

    int getLinkID();
    void setLinkID(int linkID);

    ObjectToObjectTypeConst getType();
    void setType(ObjectToObjectTypeConst type);

    /** The record type id of the RMA side. */
    int getFromTable();
    /**
     * The from side is the RMA record and the to side the order record; each pair is read as a
     * table id plus a record id within that table.
     */
    void setFromTable(int fromTable);

    int getFromRecord();
    void setFromRecord(int fromRecord);

    /** The record type id of the order side. */
    int getToTable();
    void setToTable(int toTable);

    int getToRecord();
    void setToRecord(int toRecord);

    String getDescription();
    void setDescription(String description);

    String getOrderType();
    void setOrderType(String orderType);

    String getOrderNum();
    void setOrderNum(String orderNum);

    String getOrderStatus();
    void setOrderStatus(String orderStatus);
}
