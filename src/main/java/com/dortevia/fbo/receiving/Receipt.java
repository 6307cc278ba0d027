/*
 * Holds a receipt as a bean: a separate int id for each order kind beside the order type id,
 * header ids and a note, and an ArrayList of ReceiveItem that setItemsList can replace. This
 * interface does not decide which of the order ids applies.
 */
package com.dortevia.fbo.receiving;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The receipt of an order: the items still to receive or reconcile and those received.
 */
public interface Receipt extends Serializable {

    int getId();
    void setId(int id);

    int getOrderTypeId();
    void setOrderTypeId(int orderTypeId);

    int getPoId();
    void setPoId(int poId);

    int getSoId();
    void setSoId(int soId);

    int getXoId();
    void setXoId(int xoId);

    int getLocationGroupId();
    void setLocationGroupId(int locationGroupId);

    int getStatusId();
    void setStatusId(int statusId);

    int getTypeId();
    void setTypeId(int typeId);

    int getUserId();
    void setUserId(int userId);

    String getOrderNote();
    void setOrderNote(String orderNote);

    /** True for the receipt of a drop ship purchase order. */
    boolean isDropShipPO();
    void setDropShipPO(boolean dropShipPO);

    ArrayList<ReceiveItem> getItemsList();
    void setItemsList(ArrayList<ReceiveItem> itemsList);
}
