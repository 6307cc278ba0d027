/*
 * Describes one carton of a shipment as a bean: its number and tracking, size and weight with
 * their unit codes, freight and insured values, carrier options and the shipping items packed in
 * it. getGirth and isNew have no setters.
 */
package com.dortevia.fbo.shipping;

import com.dortevia.fbdata.integration.ShipUpsCartonDetailsFpo;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A carton of a shipment with its size, weight and the items packed in it.
 */
public interface Carton extends Serializable {

    int getID();
    /**
     * The stored id, apart from the carton number shown to users below.
     */
    void setID(int id);

    /** True when the carton is not stored yet. */
    boolean isNew();

    int getShipID();
    void setShipID(int shipID);

    int getCartonNumber();
    void setCartonNumber(int cartonNumber);

    String getTrackingNum();
    void setTrackingNum(String trackingNum);

    String getSSCC();
    void setSSCC(String sscc);

    Date getDateCreated();
    void setDateCreated(Date dateCreated);

    Money getFreightAmount();
    void setFreightAmount(Money freightAmount);

    Quantity getFreightWeight();
    /**
     * The weight is a Quantity whose unit is the separate code string below, not part of the
     * value.
     */
    void setFreightWeight(Quantity freightWeight);

    /** The code of the weight unit, e.g. "lbs". */
    String getFreightWeightUOM();
    void setFreightWeightUOM(String freightWeightUOM);

    Money getInsuredValue();
    void setInsuredValue(Money insuredValue);

    Quantity getLen();
    void setLen(Quantity len);

    Quantity getWidth();
    void setWidth(Quantity width);

    Quantity getHeight();
    void setHeight(Quantity height);

    /** The code of the size unit, e.g. "in" or "cm". */
    String getSizeUOM();
    /**
     * getGirth below has no setter and derives from the three sides. For a 12 by 8 by 6 carton,
     * the two shorter sides are 8 and 6, so the girth is 2 × (8 + 6) = 28, in the size unit.
     */
    void setSizeUOM(String sizeUOM);

    /** Twice the sum of the two shorter sides: the carton's girth around its length. */
    Quantity getGirth();

    int getPackageTypeID();
    void setPackageTypeID(int packageTypeID);

    int getDeliveryConfirmationID();
    void setDeliveryConfirmationID(int deliveryConfirmationID);

    boolean isShipperRelease();
    void setShipperRelease(boolean shipperRelease);

    boolean isAdditionalHandling();
    void setAdditionalHandling(boolean additionalHandling);

    ShipUpsCartonDetailsFpo getShipUPSCartonDetails();
    /**
     * Extra details held for a UPS shipment, as a ShipUpsCartonDetailsFpo.
     */
    void setShipUPSCartonDetails(ShipUpsCartonDetailsFpo shipUPSCartonDetails);

    ArrayList<ShippingItem> getShippingItems();
    /**
     * The items packed in this carton; Shipment.getShipItemList joins these lists across cartons.
     */
    void setShippingItems(ArrayList<ShippingItem> shippingItems);
}
