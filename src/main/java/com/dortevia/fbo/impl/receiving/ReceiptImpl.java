/*
 * Holds one receipt: the order type it receives against, the separate poId, soId and xoId fields,
 * plus the location group, status, type, user, note, drop-ship flag and its list of received
 * items. Each member reads or writes one field with no checks, so the three order ids are not kept
 * consistent with orderTypeId and any combination can be set.
 */
package com.dortevia.fbo.impl.receiving;

import com.dortevia.fbo.receiving.Receipt;
import com.dortevia.fbo.receiving.ReceiveItem;

import java.util.ArrayList;

/**
 * The {@link Receipt} held in plain fields; it travels to clients by serialization.
 */
public class ReceiptImpl implements Receipt {

    /**
     * Fixed so serialized receipts still read back after a recompile; the ReceiveItem objects in
     * itemsList must also be serializable for the receipt to travel.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int orderTypeId;
    private int poId;
    private int soId;
    private int xoId;
    private int locationGroupId;
    private int statusId;
    private int typeId;
    private int userId;
    private String orderNote;
    private boolean dropShipPO;
    /**
     * Starts as an empty ArrayList, so a new receipt has no items rather than a null list.
     */
    private ArrayList<ReceiveItem> itemsList = new ArrayList<>();

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getOrderTypeId() {
        return orderTypeId;
    }

    @Override
    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    @Override
    public int getPoId() {
        return poId;
    }

    @Override
    public void setPoId(int poId) {
        this.poId = poId;
    }

    @Override
    public int getSoId() {
        return soId;
    }

    @Override
    public void setSoId(int soId) {
        this.soId = soId;
    }

    @Override
    public int getXoId() {
        return xoId;
    }

    @Override
    public void setXoId(int xoId) {
        this.xoId = xoId;
    }

    @Override
    public int getLocationGroupId() {
        return locationGroupId;
    }

    @Override
    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    @Override
    public int getStatusId() {
        return statusId;
    }

    @Override
    public void setStatusId(int statusId) {
        this.statusId = statusId;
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
    public int getUserId() {
        return userId;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getOrderNote() {
        return orderNote;
    }

    @Override
    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    @Override
    public boolean isDropShipPO() {
        return dropShipPO;
    }

    @Override
    public void setDropShipPO(boolean dropShipPO) {
        this.dropShipPO = dropShipPO;
    }

    @Override
    public ArrayList<ReceiveItem> getItemsList() {
        // Returns the live list, so items added through it become part of this receipt without
        // calling setItemsList.
        return itemsList;
    }

    @Override
    public void setItemsList(ArrayList<ReceiveItem> itemsList) {
        // Replaces the list by reference; a null argument makes getItemsList return null.
        this.itemsList = itemsList;
    }

}
