/*
 * Carries one suggested purchase line from the automatic purchase order run to whatever lists or
 * places it. It computes nothing, so the stock figures, need and suggestion are stored exactly as
 * the run set them. The part and the vendor each have their own unit of measure, kept as separate
 * ids and codes because the two can differ.
 */
package com.dortevia.fbo.impl.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * One line the automatic purchase order run suggests: a part to buy from a vendor, the stock and
 * need behind it, and the quantity and cost suggested.
 */
public class AutoPoData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int vendorId;
    private String vendorName;
    private int partId;
    private String partNum;
    private String partDescription;
    /**
     * Each unit is held as both an id and a code, so a display needs no lookup. Nothing here
     * converts quantities from one unit to the other.
     */
    private int partUomId;
    private String partUomCode;
    private int vendorUomId;
    private String vendorUomCode;
    /**
     * vendorId, partId, locationGroupId and the unit ids are primitive ints, so an unset value
     * reads as 0 rather than null.
     */
    private int locationGroupId;
    /**
     * Every Quantity starts at Quantity.ZERO and lastCost at Money.ZERO, so an unset figure reads
     * as zero. Passing null to a setter puts null back.
     */
    private Quantity qtyOnHand = Quantity.ZERO;
    private Quantity qtyOnOrder = Quantity.ZERO;
    private Quantity qtyAllocated = Quantity.ZERO;
    private Quantity qtyOnDropShip = Quantity.ZERO;
    private Quantity reorderLevel = Quantity.ZERO;
    private Quantity targetLevel = Quantity.ZERO;
    /**
     * No rule here links qtyNeeded and qtySuggested to each other or to the stock figures above. A
     * caller that changes on-hand, on-order, allocated or drop-ship values must reset these two
     * itself.
     */
    private Quantity qtyNeeded = Quantity.ZERO;
    private Quantity qtySuggested = Quantity.ZERO;
    private Money lastCost = Money.ZERO;
    /**
     * leadTime is an Integer rather than an int, so a missing lead time (null) stays distinct from
     * a lead time of 0 days.
     */
    private Integer leadTime;
    /**
     * poNum and note start null; they are plain text carried with the line, and nothing in this
     * class fills them.
     */
    private String poNum;
    private String note;

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public void setPartDescription(String partDescription) {
        this.partDescription = partDescription;
    }

    public int getPartUomId() {
        return partUomId;
    }

    public void setPartUomId(int partUomId) {
        this.partUomId = partUomId;
    }

    public String getPartUomCode() {
        return partUomCode;
    }

    public void setPartUomCode(String partUomCode) {
        this.partUomCode = partUomCode;
    }

    public int getVendorUomId() {
        return vendorUomId;
    }

    public void setVendorUomId(int vendorUomId) {
        this.vendorUomId = vendorUomId;
    }

    public String getVendorUomCode() {
        return vendorUomCode;
    }

    public void setVendorUomCode(String vendorUomCode) {
        this.vendorUomCode = vendorUomCode;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public Quantity getQtyOnHand() {
        return qtyOnHand;
    }

    public void setQtyOnHand(Quantity qtyOnHand) {
        this.qtyOnHand = qtyOnHand;
    }

    public Quantity getQtyOnOrder() {
        return qtyOnOrder;
    }

    public void setQtyOnOrder(Quantity qtyOnOrder) {
        this.qtyOnOrder = qtyOnOrder;
    }

    public Quantity getQtyAllocated() {
        return qtyAllocated;
    }

    public void setQtyAllocated(Quantity qtyAllocated) {
        this.qtyAllocated = qtyAllocated;
    }

    public Quantity getQtyOnDropShip() {
        return qtyOnDropShip;
    }

    public void setQtyOnDropShip(Quantity qtyOnDropShip) {
        this.qtyOnDropShip = qtyOnDropShip;
    }

    public Quantity getReorderLevel() {
        return reorderLevel;
    }

    public void setReorderLevel(Quantity reorderLevel) {
        this.reorderLevel = reorderLevel;
    }

    public Quantity getTargetLevel() {
        return targetLevel;
    }

    public void setTargetLevel(Quantity targetLevel) {
        this.targetLevel = targetLevel;
    }

    public Quantity getQtyNeeded() {
        return qtyNeeded;
    }

    public void setQtyNeeded(Quantity qtyNeeded) {
        this.qtyNeeded = qtyNeeded;
    }

    public Quantity getQtySuggested() {
        return qtySuggested;
    }

    public void setQtySuggested(Quantity qtySuggested) {
        this.qtySuggested = qtySuggested;
    }

    public Money getLastCost() {
        return lastCost;
    }

    public void setLastCost(Money lastCost) {
        this.lastCost = lastCost;
    }

    /** The vendor's lead time in days; null when the vendor part gives none. */
    public Integer getLeadTime() {
        return leadTime;
    }

    public void setLeadTime(Integer leadTime) {
        this.leadTime = leadTime;
    }

    public String getPoNum() {
        return poNum;
    }

    public void setPoNum(String poNum) {
        this.poNum = poNum;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
