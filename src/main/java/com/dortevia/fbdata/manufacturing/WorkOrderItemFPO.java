/*
 * Declares the stored fields of one work order line for the WorkOrderItemFpo entity, as a mapped
 * superclass without its own table. A line belongs to a work order through woId and to the
 * manufacture order item it came from through moItemId. Its quantities are Quantity values rather
 * than ints, so lines can hold fractional amounts while the work order's own quantities stay
 * whole. Money and Quantity fields start at ZERO, so a new line has no null amounts until a setter
 * replaces them.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * One line of a work order, made from a manufacture order item. The type is a BOMItemTypeConst id;
 * cost holds the total cost of the line and standardCost its total at standard cost.
 * WorkOrderItemFpo is the entity of the woitem table; it and the callers that still name the record
 * WorkOrderItemFPO use these fields.
 */
@MappedSuperclass
public class WorkOrderItemFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The owning work order's id, held as a plain int.
     */
    private int woId;

    /**
     * The manufacture order item this line was made from. It can differ from the work order's own
     * moItemId, since a work order has several lines.
     */
    private int moItemId;

    /**
     * Holds a BOMItemTypeConst id, which is how finished goods, raw materials and other line kinds
     * are told apart.
     */
    private int typeId;

    private int partId;

    /**
     * The unit of measure the quantities on this line are counted in.
     */
    private int uomId;

    @Column(length = 256)
    private String description;

    /**
     * The display order of the line within its work order. Nothing here keeps it unique.
     */
    private int sortId;

    /**
     * Set for a line that is not a regular part of the bill. The flag is stored as given and not
     * interpreted here.
     */
    private boolean oneTimeItem;

    /**
     * Target, used and scrapped quantities all start at Quantity.ZERO and are counted in uomId.
     */
    private Quantity qtyTarget = Quantity.ZERO;

    private Quantity qtyUsed = Quantity.ZERO;

    private Quantity qtyScrapped = Quantity.ZERO;

    /**
     * Total cost of the line. It is not a per-unit cost, so it has to be recomputed when
     * quantities change.
     */
    private Money cost = Money.ZERO;

    /**
     * Total for the line at standard cost, kept beside cost so the two can be compared.
     */
    private Money standardCost = Money.ZERO;

    public int getWoId() {
        return woId;
    }

    public void setWoId(int woId) {
        this.woId = woId;
    }

    public int getMoItemId() {
        return moItemId;
    }

    public void setMoItemId(int moItemId) {
        this.moItemId = moItemId;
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

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public boolean isOneTimeItem() {
        return oneTimeItem;
    }

    public void setOneTimeItem(boolean oneTimeItem) {
        this.oneTimeItem = oneTimeItem;
    }

    public Quantity getQtyTarget() {
        return qtyTarget;
    }

    public void setQtyTarget(Quantity qtyTarget) {
        this.qtyTarget = qtyTarget;
    }

    public Quantity getQtyUsed() {
        return qtyUsed;
    }

    public void setQtyUsed(Quantity qtyUsed) {
        this.qtyUsed = qtyUsed;
    }

    public Quantity getQtyScrapped() {
        return qtyScrapped;
    }

    public void setQtyScrapped(Quantity qtyScrapped) {
        this.qtyScrapped = qtyScrapped;
    }

    public Money getCost() {
        return cost;
    }

    public void setCost(Money cost) {
        this.cost = cost;
    }

    public Money getStandardCost() {
        return standardCost;
    }

    public void setStandardCost(Money standardCost) {
        this.standardCost = standardCost;
    }
}
