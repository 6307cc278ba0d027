/*
 * Defines one part's stock summed over a set of location groups. The sums are on hand, not
 * available, drop ship, and the allocated and on-order amounts for each of the four order kinds.
 * Only the single amounts have setters. getQtyAllocated, getQtyOnOrder and getQtyAvailable are
 * derived from them, so an implementation fills in the parts and reads back the totals.
 */
package com.dortevia.fbdata.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.List;

/**
 * The inventory quantities of one part summed over a list of location groups: on hand, allocated
 * and on order per order kind (purchase, sales, transfer and manufacture/work orders), not
 * available, and on drop ship.
 */
public interface InventoryQuantities extends Serializable {

    /**
     * The part and the location groups have no setters; they are fixed by whatever builds the
     * object.
     */
    int getPartId();

    List<Integer> getLocationGroupIds();

    Quantity getQtyOnHand();

    void setQtyOnHand(Quantity qtyOnHand);

    Quantity getQtyNotAvailable();

    void setQtyNotAvailable(Quantity qtyNotAvailable);

    Quantity getQtyDropShip();

    void setQtyDropShip(Quantity qtyDropShip);

    Quantity getQtyAllocPO();

    void setQtyAllocPO(Quantity qtyAllocPO);

    Quantity getQtyAllocSO();

    void setQtyAllocSO(Quantity qtyAllocSO);

    Quantity getQtyAllocTO();

    void setQtyAllocTO(Quantity qtyAllocTO);

    Quantity getQtyAllocWO();

    void setQtyAllocWO(Quantity qtyAllocWO);

    Quantity getQtyOnOrderPO();

    void setQtyOnOrderPO(Quantity qtyOnOrderPO);

    Quantity getQtyOnOrderSO();

    void setQtyOnOrderSO(Quantity qtyOnOrderSO);

    Quantity getQtyOnOrderTO();

    void setQtyOnOrderTO(Quantity qtyOnOrderTO);

    Quantity getQtyOnOrderWO();

    void setQtyOnOrderWO(Quantity qtyOnOrderWO);

    /**
     * @return the allocated quantity of all order kinds together
     */
    Quantity getQtyAllocated();

    /**
     * @return the on-order quantity of all order kinds together
     */
    Quantity getQtyOnOrder();

    /**
     * @return on hand less allocated and not available, plus the drop-ship quantity
     */
    Quantity getQtyAvailable();
}
