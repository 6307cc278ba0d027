/*
 * Serializable bean tying a vendor id and a part id to a unit cost that applies from a quantity
 * up. calculateTotalCost multiplies the unit cost by that quantity: a unit cost of 2.50 at qty 10
 * gives 25.00.
 */
package com.dortevia.fbo;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A vendor's cost for a part when at least a given quantity is bought.
 */
public interface VendorCostRule extends Serializable {

    int getId();

    void setId(int id);

    String getName();

    void setName(String name);

    String getDesc();

    void setDesc(String desc);

    int getVendorID();

    void setVendorID(int vendorID);

    int getPartId();

    void setPartId(int partId);

    Quantity getQty();

    void setQty(Quantity qty);

    Money getUnitCost();

    void setUnitCost(Money unitCost);

    /** The unit cost times the rule's quantity: what buying exactly that quantity costs. */
    Money calculateTotalCost();
}
