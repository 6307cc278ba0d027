/*
 * Carries one exported vendor cost rule row, fixed in the constructor and read through getters;
 * every field is a name, code or amount rather than an id.
 */
package com.dortevia.fbdata.transformers.part;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A vendor cost rule of a vendor part as exported: the vendor, part and rule, the quantity and UOM
 * the rule applies to, and its unit and total cost.
 */
public class VendorCostExportData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String vendorName;
    private final String partNum;
    private final String vendorCostRuleName;
    private final String description;
    private final Quantity quantity;
    private final String uomCode;
    private final Money unitCost;
    /**
     * Stored as given beside unitCost and quantity; nothing in this class multiplies them, so a
     * row with 12 at 2.50 each holds whatever total it was built with, not a derived 30.00.
     */
    private final Money totalCost;

    /**
     * Four Strings lead the positional arguments, so swapping vendorName, partNum,
     * vendorCostRuleName or description still compiles.
     */
    public VendorCostExportData(String vendorName, String partNum, String vendorCostRuleName, String description,
            Quantity quantity, String uomCode, Money unitCost, Money totalCost) {
        this.vendorName = vendorName;
        this.partNum = partNum;
        this.vendorCostRuleName = vendorCostRuleName;
        this.description = description;
        this.quantity = quantity;
        this.uomCode = uomCode;
        this.unitCost = unitCost;
        this.totalCost = totalCost;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getPartNum() {
        return partNum;
    }

    public String getVendorCostRuleName() {
        return vendorCostRuleName;
    }

    public String getDescription() {
        return description;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getUomCode() {
        return uomCode;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public Money getTotalCost() {
        return totalCost;
    }
}
