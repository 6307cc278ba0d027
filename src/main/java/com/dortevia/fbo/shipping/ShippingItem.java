/*
 * Describes one packed line of a carton as a bean: the carton it sits in, the order item ids,
 * product identity, shipped quantity and unit, cost, source tag, tracking and weight figures. The
 * stored weight and the display weight each carry their own unit.
 */
package com.dortevia.fbo.shipping;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.tracking.Tracking;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * One line of a carton: a quantity of an order item with its tracking and weight.
 */
public interface ShippingItem extends Serializable {

    int getID();
    void setID(int id);

    /** True when the item is not stored yet. */
    boolean isNew();

    int getCartonID();
    void setCartonID(int cartonID);

    /** The number of the carton the item is packed in. */
    int getCartonName();
    /**
     * Holds the carton's number as an int, not a name string.
     */
    void setCartonName(int cartonName);

    Integer getSoItemId();
    /**
     * The so, po and xo item ids are Integer, not int, so each can be null.
     */
    void setSoItemId(Integer soItemId);

    Integer getPoItemId();
    void setPoItemId(Integer poItemId);

    Integer getXoItemId();
    void setXoItemId(Integer xoItemId);

    int getOrderLineItem();
    void setOrderLineItem(int orderLineItem);

    /** The product number of a sales order item, the part number of other items. */
    String getProductNumber();
    void setProductNumber(String productNumber);

    String getProductDesc();
    void setProductDesc(String productDesc);

    String getSKU();
    void setSKU(String sku);

    String getUPC();
    void setUPC(String upc);

    Quantity getQuantityShipped();
    /**
     * The shipped quantity is read in the UOM held below.
     */
    void setQuantityShipped(Quantity quantityShipped);

    UOM getUOM();
    void setUOM(UOM uom);

    Money getCost();
    void setCost(Money cost);

    /** The number of the tag the item was taken from; blank when none. */
    String getTagNum();
    /**
     * A string, unlike ReceivedReceipt's long tag number, so blank can mean no tag.
     */
    void setTagNum(String tagNum);

    Tracking getTracking();
    void setTracking(Tracking tracking);

    /** The unit weight of the product or part. */
    Quantity getWeight();
    /**
     * The unit weight has its own UOM, separate from the display weight and its display unit
     * below.
     */
    void setWeight(Quantity weight);

    UOM getWeightUOM();
    void setWeightUOM(UOM weightUOM);

    /** The weight shown for the item, in the display weight unit. */
    Quantity getDisplayWeight();
    void setDisplayWeight(Quantity displayWeight);

    UOM getDisplayWeightUOM();
    void setDisplayWeightUOM(UOM displayWeightUOM);
}
