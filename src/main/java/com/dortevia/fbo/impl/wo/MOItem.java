/*
 * Holds one line of a manufacture order as serializable fields: links to its parent line, bill,
 * bill item and tracking, plus the amounts to make and already made. Quantities and money start at
 * zero, so arithmetic on a new line begins at zero rather than null. Three helpers derive values:
 * type and status ids that fall back to 0, part search data from a shared cache, and a start date
 * counted back from the scheduled date by the bill's estimated duration. The start date changes
 * only when setDateScheduledToStartFromDateScheduled is called, so call it again after changing
 * the scheduled date or the bill.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.peldatec.common.CacheListType;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of a manufacture order: a bill, finished good, raw good or note, in a tree by parent
 * item, with what is to be made and what was made.
 */
public class MOItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int moId;
    /**
     * MOImpl.getChildren and isConfigurationValid compare this value with other lines' ids, so it
     * must hold the id of a line in the same order for the tree to connect.
     */
    private int parentItemID;
    private BOMItemTypeConst type;
    private MOItemStatusConst status;
    private String description;
    private int partId;
    private UOM uom;
    /**
     * MOImpl divides a child's amount by its parent's, and skips the check when the parent's
     * amount is null or not above zero.
     */
    private Quantity qtyToFulfill = Quantity.ZERO;
    private Quantity qtyFulfilled = Quantity.ZERO;
    private Money unitCost = Money.ZERO;
    /**
     * The setters store whatever is passed, null included, replacing the zero defaults.
     */
    private Money priceAdjustment = Money.ZERO;
    private int sortID;
    private boolean stage;
    private int stageLevel;
    private boolean oneTimeItem;
    private boolean addToService;
    private Date dateScheduled;
    private Date dateScheduledToStart;
    private String instructionNote;
    private int priorityID;
    private int qbClassID;
    private String qbClass;
    private boolean hasSO;
    private BOM bom;
    /**
     * MOImpl.isConfigurationValid reads this bill item's variable-quantity flag and its per-unit
     * minimum and maximum; a line without a bill item is never checked.
     */
    private BOMItem bomItem;
    private Tracking tracking;

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getMOId() {
        return moId;
    }

    public void setMOId(int moId) {
        this.moId = moId;
    }

    /** The item this one belongs to; 0 for a top item. */
    public int getParentItemID() {
        return parentItemID;
    }

    public void setParentItemID(int parentItemID) {
        this.parentItemID = parentItemID;
    }

    public BOMItemTypeConst getType() {
        return type;
    }

    public void setType(BOMItemTypeConst type) {
        this.type = type;
    }

    public MOItemStatusConst getStatus() {
        return status;
    }

    public void setStatus(MOItemStatusConst status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public UOM getUOM() {
        return uom;
    }

    public void setUOM(UOM uom) {
        this.uom = uom;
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

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public Money getPriceAdjustment() {
        return priceAdjustment;
    }

    public void setPriceAdjustment(Money priceAdjustment) {
        this.priceAdjustment = priceAdjustment;
    }

    public int getSortID() {
        return sortID;
    }

    public void setSortID(int sortID) {
        this.sortID = sortID;
    }

    /** True when the item is built by its own (stage) bill. */
    public boolean isStage() {
        return stage;
    }

    public void setStage(boolean stage) {
        this.stage = stage;
    }

    /** The depth of the item's bill in the tree, 1 for the top bill. */
    public int getStageLevel() {
        return stageLevel;
    }

    public void setStageLevel(int stageLevel) {
        this.stageLevel = stageLevel;
    }

    public boolean isOneTimeItem() {
        return oneTimeItem;
    }

    public void setOneTimeItem(boolean oneTimeItem) {
        this.oneTimeItem = oneTimeItem;
    }

    public boolean isAddToService() {
        return addToService;
    }

    public void setAddToService(boolean addToService) {
        this.addToService = addToService;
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

    public String getInstructionNote() {
        return instructionNote;
    }

    public void setInstructionNote(String instructionNote) {
        this.instructionNote = instructionNote;
    }

    public int getPriorityID() {
        return priorityID;
    }

    public void setPriorityID(int priorityID) {
        this.priorityID = priorityID;
    }

    public int getQbClassID() {
        return qbClassID;
    }

    public void setQbClassID(int qbClassID) {
        this.qbClassID = qbClassID;
    }

    public String getQbClass() {
        return qbClass;
    }

    public void setQbClass(String qbClass) {
        this.qbClass = qbClass;
    }

    /** True when a sales order item is linked to the item. */
    public boolean hasSO() {
        return hasSO;
    }

    public void setHasSO(boolean hasSO) {
        this.hasSO = hasSO;
    }

    /** The bill of a bill item; null for other items. */
    public BOM getBom() {
        return bom;
    }

    public void setBom(BOM bom) {
        this.bom = bom;
    }

    /** The bill item the item was made from; null when none. */
    public BOMItem getBomItem() {
        return bomItem;
    }

    public void setBomItem(BOMItem bomItem) {
        this.bomItem = bomItem;
    }

    /** The tracking of a finished good to build; null when none is set. */
    public Tracking getTracking() {
        return tracking;
    }

    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

    /** The id of the type; 0 when none is set. */
    public int getTypeID() {
        // Because of the fallback, an unset type cannot be told apart from a type whose id is 0.
        return type == null ? 0 : type.getId();
    }

    /** The id of the status; 0 when none is set. */
    public int getStatusID() {
        return status == null ? 0 : status.getId();
    }

    /**
     * The cached search data of the item's part; null when it has none.
     */
    public PartSearchImpl getPartSearch() {
        // Part ids of zero or below are not looked up, so a line with no part id set (default 0)
        // gets null without touching the cache; every other call reads the cache again.
        return partId > 0 ? CacheListType.PART.getFbData(partId) : null;
    }

    /**
     * Sets the start date from the scheduled date: the item's bill takes its estimated duration
     * (in minutes) to build, so the work starts that much earlier; without a bill it starts on the
     * scheduled date.
     */
    public void setDateScheduledToStartFromDateScheduled() {
        // With no scheduled date there is nothing to count back from, so any earlier start date is
        // cleared as well.
        if (dateScheduled == null) {
            dateScheduledToStart = null;
            return;
        }
        long duration = bom == null ? 0 : bom.getEstimatedDuration();
        // Minutes become milliseconds by multiplying by 60,000 in long arithmetic; for example, a
        // scheduled time of 10:00 with a 90-minute bill gives a start of 08:30.
        dateScheduledToStart = new Date(dateScheduled.getTime() - duration * 60_000L);
    }
}
