/*
 * Stores each PartBOMTable value in a matching field and hands it back unchanged. No setter
 * validates, so nulls, zero ids and mismatched type id and name pairs pass straight through to the
 * client.
 */
package com.dortevia.fbdata.manufacture;

import com.peldatec.util.Quantity;

/**
 * The serializable PartBOMTable that the server fills and sends to clients.
 */
public class PartBOMTableImpl implements PartBOMTable {

    /**
     * Fixed serial version; changing it stops rows serialized before the change from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the part id, not a bill or bill-item id; the bill's own id lives in bomId.
     */
    private int id;

    private int bomId;

    private String bomNum;

    private String bomDesc;

    /**
     * Defaults to false, as partDefault does, so a row whose flags were never set reads as an
     * inactive, non-default bill.
     */
    private boolean activeBom;

    private boolean partDefault;

    private String itemDesc;

    private String itemGroup;

    /**
     * The quantity is kept as a Quantity while its unit is only the itemUom text, so the two must
     * be set together to mean anything.
     */
    private Quantity itemQty;

    private String itemUom;

    /**
     * itemTypeId and itemType are set separately, and nothing ties the text to the id.
     */
    private int itemTypeId;

    private String itemType;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getBomID() {
        return bomId;
    }

    @Override
    public void setBomID(int bomId) {
        this.bomId = bomId;
    }

    @Override
    public String getBomNum() {
        return bomNum;
    }

    @Override
    public void setBomNum(String bomNum) {
        this.bomNum = bomNum;
    }

    @Override
    public String getBomDesc() {
        return bomDesc;
    }

    @Override
    public void setBomDesc(String bomDesc) {
        this.bomDesc = bomDesc;
    }

    @Override
    public boolean isActiveBOM() {
        return activeBom;
    }

    @Override
    public void setActiveBOM(boolean activeBom) {
        this.activeBom = activeBom;
    }

    @Override
    public boolean isPartDefault() {
        return partDefault;
    }

    @Override
    public void setPartDefault(boolean partDefault) {
        this.partDefault = partDefault;
    }

    @Override
    public String getItemDesc() {
        return itemDesc;
    }

    @Override
    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    @Override
    public String getItemGroup() {
        return itemGroup;
    }

    @Override
    public void setItemGroup(String itemGroup) {
        this.itemGroup = itemGroup;
    }

    @Override
    public Quantity getItemQty() {
        return itemQty;
    }

    @Override
    public void setItemQty(Quantity itemQty) {
        this.itemQty = itemQty;
    }

    @Override
    public String getItemUOM() {
        return itemUom;
    }

    @Override
    public void setItemUOM(String itemUom) {
        this.itemUom = itemUom;
    }

    @Override
    public int getItemTypeID() {
        return itemTypeId;
    }

    @Override
    public void setItemTypeID(int itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
