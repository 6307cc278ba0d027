/*
 * Holds one part's stock amounts over a list of location groups that is fixed at construction.
 * Each amount is set separately and is never null. The totals are computed again on every call
 * from the current amounts, with nothing cached, so a setter's change shows at once in
 * getQtyAllocated, getQtyOnOrder and getQtyAvailable. Only the amounts change after construction;
 * the part id is final and the list field is never reassigned.
 */
package com.dortevia.fbdata.inventory;

import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.List;

/**
 * The inventory quantities of one part summed over a list of location groups. Quantities not set
 * count as zero.
 */
public class InventoryQuantitiesImpl implements InventoryQuantities {

    private static final long serialVersionUID = 1L;

    private final int partId;
    /**
     * Built in the constructor as a new ArrayList, so later changes to the caller's list do not
     * reach it.
     */
    private final List<Integer> locationGroupIds;
    /**
     * All eleven amounts start at ZERO, and every setter turns null into ZERO, so the sums below
     * never meet a null.
     */
    private Quantity qtyOnHand = Quantity.ZERO;
    private Quantity qtyNotAvailable = Quantity.ZERO;
    private Quantity qtyDropShip = Quantity.ZERO;
    private Quantity qtyAllocPO = Quantity.ZERO;
    private Quantity qtyAllocSO = Quantity.ZERO;
    private Quantity qtyAllocTO = Quantity.ZERO;
    private Quantity qtyAllocWO = Quantity.ZERO;
    private Quantity qtyOnOrderPO = Quantity.ZERO;
    private Quantity qtyOnOrderSO = Quantity.ZERO;
    private Quantity qtyOnOrderTO = Quantity.ZERO;
    private Quantity qtyOnOrderWO = Quantity.ZERO;

    /**
     * partId is taken as given; zero or a negative id is not refused.
     */
    public InventoryQuantitiesImpl(int partId, List<Integer> locationGroupIds) {
        this.partId = partId;
        // A null list becomes an empty one and any other list is copied. The elements themselves
        // are kept as they are, null elements included.
        this.locationGroupIds = locationGroupIds == null ? new ArrayList<>() : new ArrayList<>(locationGroupIds);
    }

    @Override
    public int getPartId() {
        return partId;
    }

    @Override
    public List<Integer> getLocationGroupIds() {
        // Returns the internal list itself, so a caller that changes the returned list changes
        // this object's list.
        return locationGroupIds;
    }

    @Override
    public Quantity getQtyOnHand() {
        return qtyOnHand;
    }

    @Override
    public void setQtyOnHand(Quantity qtyOnHand) {
        // Passes through orZero to keep amounts non-null; each setter below does the same.
        this.qtyOnHand = orZero(qtyOnHand);
    }

    @Override
    public Quantity getQtyNotAvailable() {
        return qtyNotAvailable;
    }

    @Override
    public void setQtyNotAvailable(Quantity qtyNotAvailable) {
        this.qtyNotAvailable = orZero(qtyNotAvailable);
    }

    @Override
    public Quantity getQtyDropShip() {
        return qtyDropShip;
    }

    @Override
    public void setQtyDropShip(Quantity qtyDropShip) {
        this.qtyDropShip = orZero(qtyDropShip);
    }

    @Override
    public Quantity getQtyAllocPO() {
        return qtyAllocPO;
    }

    @Override
    public void setQtyAllocPO(Quantity qtyAllocPO) {
        this.qtyAllocPO = orZero(qtyAllocPO);
    }

    @Override
    public Quantity getQtyAllocSO() {
        return qtyAllocSO;
    }

    @Override
    public void setQtyAllocSO(Quantity qtyAllocSO) {
        this.qtyAllocSO = orZero(qtyAllocSO);
    }

    @Override
    public Quantity getQtyAllocTO() {
        return qtyAllocTO;
    }

    @Override
    public void setQtyAllocTO(Quantity qtyAllocTO) {
        this.qtyAllocTO = orZero(qtyAllocTO);
    }

    @Override
    public Quantity getQtyAllocWO() {
        return qtyAllocWO;
    }

    @Override
    public void setQtyAllocWO(Quantity qtyAllocWO) {
        this.qtyAllocWO = orZero(qtyAllocWO);
    }

    @Override
    public Quantity getQtyOnOrderPO() {
        return qtyOnOrderPO;
    }

    @Override
    public void setQtyOnOrderPO(Quantity qtyOnOrderPO) {
        this.qtyOnOrderPO = orZero(qtyOnOrderPO);
    }

    @Override
    public Quantity getQtyOnOrderSO() {
        return qtyOnOrderSO;
    }

    @Override
    public void setQtyOnOrderSO(Quantity qtyOnOrderSO) {
        this.qtyOnOrderSO = orZero(qtyOnOrderSO);
    }

    @Override
    public Quantity getQtyOnOrderTO() {
        return qtyOnOrderTO;
    }

    @Override
    public void setQtyOnOrderTO(Quantity qtyOnOrderTO) {
        this.qtyOnOrderTO = orZero(qtyOnOrderTO);
    }

    @Override
    public Quantity getQtyOnOrderWO() {
        return qtyOnOrderWO;
    }

    @Override
    public void setQtyOnOrderWO(Quantity qtyOnOrderWO) {
        this.qtyOnOrderWO = orZero(qtyOnOrderWO);
    }

    @Override
    public Quantity getQtyAllocated() {
        // Adds the four order kinds in a fixed order: with PO 2, SO 1, TO 0 and WO 1 the total is
        // 4.
        return qtyAllocPO.add(qtyAllocSO).add(qtyAllocTO).add(qtyAllocWO);
    }

    @Override
    public Quantity getQtyOnOrder() {
        // Summed the same way as the allocated total, for example 5 + 0 + 3 + 0 = 8.
        return qtyOnOrderPO.add(qtyOnOrderSO).add(qtyOnOrderTO).add(qtyOnOrderWO);
    }

    /**
     * The same formula the inventory logic uses for available stock: on hand − allocated − not
     * available + drop ship. For example, 10 − 4 − 1 + 2 = 7.
     */
    @Override
    public Quantity getQtyAvailable() {
        return qtyOnHand.subtract(getQtyAllocated()).subtract(qtyNotAvailable).add(qtyDropShip);
    }

    /**
     * Maps null to ZERO and returns any other value unchanged.
     */
    private static Quantity orZero(Quantity qty) {
        return qty == null ? Quantity.ZERO : qty;
    }
}
