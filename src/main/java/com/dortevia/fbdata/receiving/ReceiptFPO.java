/*
 * Maps the columns of a receipt as a JPA mapped superclass that the receipt entity ReceiptFpo
 * inherits: which order is received, the type and status codes, the user and the location group.
 * The three order id fields sit side by side, and orderTypeId chooses among them. Nothing here
 * checks that only one of them is set, so callers must keep them consistent with orderTypeId.
 */
package com.dortevia.fbdata.receiving;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.MappedSuperclass;

/**
 * The receipt of one order in one location group. Exactly one of poId, soId (returns) and xoId
 * (transfer orders) is set, as orderTypeId (OrderTypeConst) tells. Status: 10 entered, 20
 * reconciled, 30 received, 40 fulfilled. Type: 10 standard, 20 receive only, 30 reconcile only.
 * ReceiptFpo is the entity of the receipt table; it and the callers that still name the record
 * ReceiptFPO use these fields.
 */
@MappedSuperclass
public class ReceiptFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int orderTypeId;

    private int poId;

    private int soId;

    private int xoId;

    /**
     * A new receipt starts as standard (10) and entered (10), the first values of the codes listed
     * above.
     */
    private int typeId = 10;

    private int statusId = 10;

    private int userId;

    private int locationGroupId;

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public int getPoId() {
        return poId;
    }

    public void setPoId(int poId) {
        this.poId = poId;
    }

    public int getSoId() {
        return soId;
    }

    public void setSoId(int soId) {
        this.soId = soId;
    }

    public int getXoId() {
        return xoId;
    }

    public void setXoId(int xoId) {
        this.xoId = xoId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }
}
