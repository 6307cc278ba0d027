/*
 * Holds the persistent columns of one bill line as a mapped superclass whose columns land in the
 * bomitem table through BomItemFpo. The line refers to its bill, part, product, unit of measure
 * and item group only by int id, so callers must load the related records. Quantities and the
 * price adjustment start at zero rather than null, so a freshly built line can be used in
 * arithmetic before they are set.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * One line of a bill of materials. The type (BOMItemTypeConst) tells finished goods, raw goods,
 * repairs and notes apart; a stage item builds its part with the bill named by stageBomId. Items of
 * a configurable bill may belong to an item group and carry a minimum and maximum quantity.
 * BomItemFpo is the entity of the bomitem table; it and the callers that still name the record
 * BOMItemFPO use these fields.
 */
@MappedSuperclass
public class BOMItemFPO extends CustomFieldEntity<BomItemFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the bill this line belongs to; it is the only link between a bomitem row and its bom
     * row.
     */
    private int bomId;

    /**
     * The line kind as a plain int; compare it with BOMItemTypeConst ids rather than with literal
     * numbers.
     */
    private int typeId;

    /**
     * A line carries both a part id and a product id as separate ints; either one reads 0 when it
     * was never set.
     */
    private int partId;

    private int productId;

    private int uomId;

    @Column(length = 256)
    private String description;

    /**
     * The setters store whatever they receive, including null, so the Quantity.ZERO default holds
     * only until a setter runs.
     */
    private Quantity quantity = Quantity.ZERO;

    /**
     * minQty and maxQty both default to zero, and nothing here checks that the minimum does not
     * exceed the maximum.
     */
    private Quantity minQty = Quantity.ZERO;

    private Quantity maxQty = Quantity.ZERO;

    private boolean variableQty;

    private boolean oneTimeItem;

    /**
     * stage marks the line as a stage, and stageBomId names the bill that builds it; the two are
     * set independently.
     */
    private boolean stage;

    private int stageBomId;

    private boolean addToService;

    private int sortIdConfig;

    /**
     * Stays 0 unless set, because an int field cannot be null.
     */
    private int bomItemGroupId;

    /**
     * Marks the line as its group's default choice; nothing here ensures that only one line per
     * group carries it.
     */
    private boolean groupDefault;

    private Money priceAdjustment = Money.ZERO;

    private boolean useItemLocation;

    public int getBomId() {
        return bomId;
    }

    public void setBomId(int bomId) {
        this.bomId = bomId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public Quantity getMinQty() {
        return minQty;
    }

    public void setMinQty(Quantity minQty) {
        this.minQty = minQty;
    }

    public Quantity getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(Quantity maxQty) {
        this.maxQty = maxQty;
    }

    public boolean isVariableQty() {
        return variableQty;
    }

    public void setVariableQty(boolean variableQty) {
        this.variableQty = variableQty;
    }

    public boolean isOneTimeItem() {
        return oneTimeItem;
    }

    public void setOneTimeItem(boolean oneTimeItem) {
        this.oneTimeItem = oneTimeItem;
    }

    public boolean isStage() {
        return stage;
    }

    public void setStage(boolean stage) {
        this.stage = stage;
    }

    public int getStageBomId() {
        return stageBomId;
    }

    public void setStageBomId(int stageBomId) {
        this.stageBomId = stageBomId;
    }

    public boolean isAddToService() {
        return addToService;
    }

    public void setAddToService(boolean addToService) {
        this.addToService = addToService;
    }

    public int getSortIdConfig() {
        return sortIdConfig;
    }

    public void setSortIdConfig(int sortIdConfig) {
        this.sortIdConfig = sortIdConfig;
    }

    public int getBomItemGroupId() {
        return bomItemGroupId;
    }

    public void setBomItemGroupId(int bomItemGroupId) {
        this.bomItemGroupId = bomItemGroupId;
    }

    public boolean isGroupDefault() {
        return groupDefault;
    }

    public void setGroupDefault(boolean groupDefault) {
        this.groupDefault = groupDefault;
    }

    public Money getPriceAdjustment() {
        return priceAdjustment;
    }

    public void setPriceAdjustment(Money priceAdjustment) {
        this.priceAdjustment = priceAdjustment;
    }

    public boolean isUseItemLocation() {
        return useItemLocation;
    }

    public void setUseItemLocation(boolean useItemLocation) {
        this.useItemLocation = useItemLocation;
    }
}
