/*
 * Implements OnOrderItemsSearch as a plain bean. Each field has one getter and one setter that
 * read or store it directly, with no checks or derived values.
 */
package com.dortevia.fbdata.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * An open order line of a part (what is still to come in or go out), as listed for the part.
 */
public class OnOrderItemsSearchImpl implements OnOrderItemsSearch, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields start unset until a setter is called: the ints at 0, and the order number,
     * quantity, date and note at null.
     */
    private int id;
    private int typeId;
    private String orderNum;
    private Quantity quantity;
    private Date scheduledDate;
    private String note;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public void setTypeId(int typeId) {
        this.typeId = typeId;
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
    public Quantity getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    /**
     * The Date is stored and returned as the same object, so changing it afterwards changes this
     * line's scheduled date.
     */
    @Override
    public Date getScheduledDate() {
        return scheduledDate;
    }

    @Override
    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }
}
