/*
 * Holds one link between two records, each end given as a table and a record number, plus the link
 * type and display text about the linked order. All fields are independent, start at 0 or null,
 * and no setter checks them. The order type, number and status are text ready to show, unlike the
 * int order type on receive tickets.
 */
package com.dortevia.fbo.impl.rma;

import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.sdk.constants.ObjectToObjectTypeConst;

/**
 * The {@link RMAItemLink} held in plain fields; it travels to clients by serialization.
 */
public class RMAItemLinkImpl implements RMAItemLink {

    private static final long serialVersionUID = 1L;

    /**
     * The link's own id, separate from the ids of the two records it joins.
     */
    private int linkID;
    private ObjectToObjectTypeConst type;
    /**
     * The from pair and the to pair each hold a table id and a record id; the link runs from
     * fromTable/fromRecord to toTable/toRecord.
     */
    private int fromTable;
    private int fromRecord;
    private int toTable;
    private int toRecord;
    private String description;
    /**
     * The order fields are kept as text rather than codes, so they are shown as stored.
     */
    private String orderType;
    private String orderNum;
    private String orderStatus;

    @Override
    public int getLinkID() {
        return linkID;
    }

    @Override
    public void setLinkID(int linkID) {
        this.linkID = linkID;
    }

    @Override
    public ObjectToObjectTypeConst getType() {
        return type;
    }

    @Override
    public void setType(ObjectToObjectTypeConst type) {
        this.type = type;
    }

    @Override
    public int getFromTable() {
        return fromTable;
    }

    @Override
    public void setFromTable(int fromTable) {
        this.fromTable = fromTable;
    }

    @Override
    public int getFromRecord() {
        return fromRecord;
    }

    @Override
    public void setFromRecord(int fromRecord) {
        this.fromRecord = fromRecord;
    }

    @Override
    public int getToTable() {
        return toTable;
    }

    @Override
    public void setToTable(int toTable) {
        this.toTable = toTable;
    }

    @Override
    public int getToRecord() {
        return toRecord;
    }

    @Override
    public void setToRecord(int toRecord) {
        this.toRecord = toRecord;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    @Override
    public String getOrderNum() {
        return orderNum;
    }

    @Override
    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    @Override
    public String getOrderStatus() {
        return orderStatus;
    }

    @Override
    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

}
