/*
 * Describes one line of a shipment: the carton it sits in, links to the order lines it fulfils,
 * product identity, the quantity and cost shipped, its weights with their units, and its own
 * tracking values. Quantities and money start at their zero constants and tracking starts as an
 * empty TrackingImpl, so a freshly built item can be read without null checks until a setter
 * stores null. isNew derives the saved state from the id alone.
 */
package com.dortevia.fbo.impl.shipping;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.shipping.ShippingItem;
import com.dortevia.fbo.tracking.Tracking;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * The {@link ShippingItem} held in plain fields; it travels to clients by serialization.
 */
public class ShippingItemImpl implements ShippingItem {

    /**
     * Both ends of a serialized transfer must agree on this value, or deserialization fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int cartonId;
    private int cartonName;
    /**
     * Boxed, so these links can be null, unlike the int ids that default to 0.
     */
    private Integer soItemId;
    private Integer poItemId;
    private Integer xoItemId;
    private int orderLineItem;
    private String productNumber;
    private String productDesc;
    private String sku;
    private String upc;
    /**
     * Starting at the zero constants means the getters return a value before anything is set; the
     * setters do not guard against null.
     */
    private Quantity quantityShipped = Quantity.ZERO;
    private UOM uom;
    private Money cost = Money.ZERO;
    private String tagNum;
    /**
     * Each item gets its own empty tracking object, so items built separately never share tracking
     * values.
     */
    private Tracking tracking = new TrackingImpl();
    /**
     * The stored weight and the display weight are held side by side, each with its own unit; no
     * conversion between them happens here.
     */
    private Quantity weight = Quantity.ZERO;
    private UOM weightUOM;
    private Quantity displayWeight = Quantity.ZERO;
    private UOM displayWeightUOM;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public boolean isNew() {
        // Any id of 0 or below counts as unsaved: a new item with the default id 0 is new, and
        // after setID(57) it is not.
        return id <= 0;
    }

    @Override
    public int getCartonID() {
        return cartonId;
    }

    @Override
    public void setCartonID(int cartonID) {
        this.cartonId = cartonID;
    }

    @Override
    public int getCartonName() {
        return cartonName;
    }

    @Override
    public void setCartonName(int cartonName) {
        this.cartonName = cartonName;
    }

    @Override
    public Integer getSoItemId() {
        return soItemId;
    }

    @Override
    public void setSoItemId(Integer soItemId) {
        this.soItemId = soItemId;
    }

    @Override
    public Integer getPoItemId() {
        return poItemId;
    }

    @Override
    public void setPoItemId(Integer poItemId) {
        this.poItemId = poItemId;
    }

    @Override
    public Integer getXoItemId() {
        return xoItemId;
    }

    @Override
    public void setXoItemId(Integer xoItemId) {
        this.xoItemId = xoItemId;
    }

    @Override
    public int getOrderLineItem() {
        return orderLineItem;
    }

    @Override
    public void setOrderLineItem(int orderLineItem) {
        this.orderLineItem = orderLineItem;
    }

    @Override
    public String getProductNumber() {
        return productNumber;
    }

    @Override
    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    @Override
    public String getProductDesc() {
        return productDesc;
    }

    @Override
    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    @Override
    public String getSKU() {
        return sku;
    }

    @Override
    public void setSKU(String sku) {
        this.sku = sku;
    }

    @Override
    public String getUPC() {
        return upc;
    }

    @Override
    public void setUPC(String upc) {
        this.upc = upc;
    }

    @Override
    public Quantity getQuantityShipped() {
        return quantityShipped;
    }

    @Override
    public void setQuantityShipped(Quantity quantityShipped) {
        this.quantityShipped = quantityShipped;
    }

    @Override
    public UOM getUOM() {
        return uom;
    }

    @Override
    public void setUOM(UOM uom) {
        this.uom = uom;
    }

    @Override
    public Money getCost() {
        return cost;
    }

    @Override
    public void setCost(Money cost) {
        this.cost = cost;
    }

    @Override
    public String getTagNum() {
        return tagNum;
    }

    @Override
    public void setTagNum(String tagNum) {
        this.tagNum = tagNum;
    }

    @Override
    public Tracking getTracking() {
        return tracking;
    }

    @Override
    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

    @Override
    public Quantity getWeight() {
        return weight;
    }

    @Override
    public void setWeight(Quantity weight) {
        this.weight = weight;
    }

    @Override
    public UOM getWeightUOM() {
        return weightUOM;
    }

    @Override
    public void setWeightUOM(UOM weightUOM) {
        this.weightUOM = weightUOM;
    }

    @Override
    public Quantity getDisplayWeight() {
        return displayWeight;
    }

    @Override
    public void setDisplayWeight(Quantity displayWeight) {
        this.displayWeight = displayWeight;
    }

    @Override
    public UOM getDisplayWeightUOM() {
        return displayWeightUOM;
    }

    @Override
    public void setDisplayWeightUOM(UOM displayWeightUOM) {
        this.displayWeightUOM = displayWeightUOM;
    }
}
