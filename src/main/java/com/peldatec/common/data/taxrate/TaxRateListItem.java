package com.peldatec.common.data.taxrate;

import com.peldatec.util.Money;
import com.jdc.components.ListItem;

import java.io.Serializable;

/**
 * Holds tax rate data
 */
public class TaxRateListItem implements ListItem, Serializable {
    private int id;
    private String name;
    private String description;
    private double taxRate;
    private Money flatRate;
    private boolean defaultTaxRate;
    private int taxAgencyId;

    /**
     * Create a new tax rate with just id, name, percentage rate, and default status.
     */
    public TaxRateListItem(int id, String name, double taxRate, boolean defaultTaxRate) {
        this.id = id;
        this.name = name;
        this.taxRate = taxRate;
        this.defaultTaxRate = defaultTaxRate;
    }

    /**
     * Create a new tax rate including description and flat rate
     */
    public TaxRateListItem(int id, String name, String description, double taxRate, Money flatRate, boolean defaultTaxRate) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.taxRate = taxRate;
        this.flatRate = flatRate;
        this.defaultTaxRate = defaultTaxRate;
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * The list shows and edits the name as the item's value.
     */
    public Object getValue() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setValue(Object value) {
        // A null value throws here.
        name = value.toString();
    }

    /**
     * Gets the tax rate record id.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the tax rate record name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the tax rate record description
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the Flat rate
     */
    public Money getFlatRate() {
        return flatRate;
    }

    public void setTaxAgency(int taxAgencyid) {
        this.taxAgencyId = taxAgencyid;
    }

    /**
     * Gets the percentage tax rate
     */
    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returns TRUE if the rate is the company default
     */
    public boolean isDefaultTaxRate() {
        return defaultTaxRate;
    }

    @Override
    public int hashCode() {
        // Items are equal when their ids or their names match, so items with the same id but
        // another name are equal too; no field can feed the hash, and every item hashes alike.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their ids match, or failing that, their names match. A null
        // name on the other item throws once the ids differ.
        if (o instanceof TaxRateListItem) {
            TaxRateListItem item = (TaxRateListItem) o;
            if (item.getID() == this.getID()) {
                return true;
            } else if (item.getName().equals(this.getName())) {
                return true;
            }
        }
        return false;
    }
}
