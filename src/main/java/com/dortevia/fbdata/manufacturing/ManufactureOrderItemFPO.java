/*
 * Holds the columns of one item in a manufacture order's tree as a mapped superclass, with
 * ManufactureOrderItemFpo binding them to the moitem table. The parent link is stored as a
 * nullable Integer but exposed as an int in which 0 means top level, and the two accessors
 * translate in each direction. setDefaultValues gives a new item its starting status, quantities,
 * priority and stage, and leaves its links to order, bill, part and parent alone.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One node of a manufacture order's item tree. Bill items (type BOM) are the parents of the
 * finished goods, raw goods, repairs and notes they build; a top-level item has no parent, stored
 * as null so that the parent column can refer to another moitem row. The status is an
 * MOItemStatusConst id. ManufactureOrderItemFpo is the entity of the moitem table; it and the
 * callers that still name the record ManufactureOrderItemFPO use these fields.
 */
@MappedSuperclass
public class ManufactureOrderItemFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int moId;

    /**
     * Never holds 0: setParentId turns 0 into null and getParentId turns null back into 0, so read
     * and write this field only through those methods.
     */
    private Integer parentId;

    private int bomId;

    private int bomItemId;

    private int typeId;

    private int statusId;

    private int partId;

    private int uomId;

    @Column(length = 256)
    private String description;

    /**
     * qtyToFulfill and qtyFulfilled start at Quantity.ZERO, and the setters store any value,
     * including null. Nothing here keeps the fulfilled amount at or below the amount to fulfill.
     */
    private Quantity qtyToFulfill = Quantity.ZERO;

    private Quantity qtyFulfilled = Quantity.ZERO;

    private boolean oneTimeItem;

    private boolean stage;

    /**
     * Reads 0 on a freshly constructed item, but setDefaultValues sets it to 1, so the value
     * depends on whether the defaults were applied.
     */
    private int stageLevel;

    private boolean addToService;

    /**
     * The item's position in the instruction order; setDefaultValues resets it to 0.
     */
    private int sortIdInstruct;

    @Lob
    private String instructionNote;

    /**
     * The money values start at Money.ZERO rather than null.
     */
    private Money priceAdjustment = Money.ZERO;

    /** The item's total cost, carried over when a sales order is duplicated with its items. */
    private Money totalCost = Money.ZERO;

    /**
     * Priority as a PriorityConst id; it reads 0 on a new object until setDefaultValues sets
     * NORMAL.
     */
    private int priorityId;

    private int qbClassId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateScheduled;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateScheduledToStart;

    public int getMoId() {
        return moId;
    }

    public void setMoId(int moId) {
        this.moId = moId;
    }

    public int getBomId() {
        return bomId;
    }

    public void setBomId(int bomId) {
        this.bomId = bomId;
    }

    public int getBomItemId() {
        return bomItemId;
    }

    public void setBomItemId(int bomItemId) {
        this.bomItemId = bomItemId;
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

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
        this.qtyToFulfill = qtyToFulfill;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public void setQtyFulfilled(Quantity qtyFulfilled) {
        this.qtyFulfilled = qtyFulfilled;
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

    public int getStageLevel() {
        return stageLevel;
    }

    public void setStageLevel(int stageLevel) {
        this.stageLevel = stageLevel;
    }

    public boolean isAddToService() {
        return addToService;
    }

    public void setAddToService(boolean addToService) {
        this.addToService = addToService;
    }

    public int getSortIdInstruct() {
        return sortIdInstruct;
    }

    public void setSortIdInstruct(int sortIdInstruct) {
        this.sortIdInstruct = sortIdInstruct;
    }

    public String getInstructionNote() {
        return instructionNote;
    }

    public void setInstructionNote(String instructionNote) {
        this.instructionNote = instructionNote;
    }

    public Money getPriceAdjustment() {
        return priceAdjustment;
    }

    public void setPriceAdjustment(Money priceAdjustment) {
        this.priceAdjustment = priceAdjustment;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public int getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(int priorityId) {
        this.priorityId = priorityId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateScheduledToStart() {
        return dateScheduledToStart;
    }

    public void setDateScheduledToStart(Date dateScheduledToStart) {
        this.dateScheduledToStart = dateScheduledToStart;
    }

    /**
     * @return the id of the parent item, or 0 for a top-level item
     */
    public int getParentId() {
        // A null check before unboxing: a stored null returns 0, and a stored 42 returns 42.
        return parentId == null ? 0 : parentId;
    }

    /**
     * An id of 0 (or null) makes this a top-level item.
     */
    public void setParentId(Integer parentId) {
        // Normalizes the value on the way in: setParentId(0) and setParentId(null) both store
        // null, and setParentId(7) stores 7, so getParentId then returns 0, 0 and 7.
        this.parentId = (parentId == null || parentId == 0) ? null : parentId;
    }

    /**
     * Resets the values a new item starts with: entered, nothing fulfilled, no price adjustment,
     * normal priority, the first stage and QuickBooks class 1.
     */
    public void setDefaultValues() {
        // Status, quantities, money, flags, stage, priority, class and dates are reset. moId,
        // parentId, bomId, bomItemId, typeId, partId, uomId and description stay as they are, so
        // links filled in before this call survive it.
        statusId = MOItemStatusConst.ENTERED.getId();
        qtyToFulfill = Quantity.ZERO;
        qtyFulfilled = Quantity.ZERO;
        priceAdjustment = Money.ZERO;
        totalCost = Money.ZERO;
        oneTimeItem = false;
        stage = false;
        addToService = false;
        // Stage levels start at 1 here, not at the 0 the field holds after construction.
        stageLevel = 1;
        sortIdInstruct = 0;
        priorityId = PriorityConst.NORMAL.getId();
        qbClassId = 1;
        // The instruction note and both schedule dates go back to null, so a reused item keeps
        // none of its former schedule.
        instructionNote = null;
        dateScheduled = null;
        dateScheduledToStart = null;
    }
}
