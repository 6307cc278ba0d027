/*
 * A selectable tax rate in a list, identified by an ID and shown by its name: getValue and
 * toString both return the name, and setValue replaces it. It also carries a percentage rate, an
 * optional description and flat-rate amount, a default flag and a tax agency ID. getID/setID and
 * getId/setId read and write the same id field. Equality matches on either ID or name, which is
 * why hashCode is constant.
 */
package com.peldatec.common.data.taxrate;

import com.peldatec.util.Money;
import com.jdc.components.ListItem;

import java.io.Serializable;

public class TaxRateListItem implements ListItem, Serializable
{
    private int id;
    private String name;
    private String description;
    private double taxRate;
    private Money flatRate;
    private boolean defaultTaxRate;
    private int taxAgencyID;

    public TaxRateListItem(int id, String name, double taxRate, boolean defaultTaxRate)
    {
        // This constructor leaves description and flatRate null and the tax agency ID at zero.
        this.id = id;
        this.name = name;
        this.taxRate = taxRate;
        this.defaultTaxRate = defaultTaxRate;
    }

    public TaxRateListItem(int id, String name, String description, double taxRate, Money flatRate, boolean defaultTaxRate)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.taxRate = taxRate;
        this.flatRate = flatRate;
        this.defaultTaxRate = defaultTaxRate;
    }

    public int getID()
    {
        return id;
    }

    public Object getValue()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public void setValue(Object value)
    {
        // value must be non-null, because its toString becomes the name.
        this.name = value.toString();
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Money getFlatRate()
    {
        return flatRate;
    }

    public void setTaxAgency(int taxAgencyID)
    {
        this.taxAgencyID = taxAgencyID;
    }

    public double getTaxRate()
    {
        return taxRate;
    }

    public void setTaxRate(double taxRate)
    {
        this.taxRate = taxRate;
    }

    public boolean isDefaultTaxRate()
    {
        return defaultTaxRate;
    }

    public int hashCode()
    {
        // Items are equal when their ids or their names match, so items with the same id but
        // another name are equal too; no field can feed the hash, and every item hashes alike.
        return 0;
    }

    public boolean equals(Object o)
    {
        boolean rv = false;
        if (o instanceof TaxRateListItem)
        {
            // Item (1, "A") equals (2, "A") and also equals (1, "B"). When the IDs differ, the
            // other item's name is dereferenced, so it must be non-null.
            TaxRateListItem item = (TaxRateListItem) o;
            // Items count as equal when either their IDs or their names match.
            if (item.getID() == getID())
                rv = true;
            else if (item.getName().equals(getName()))
                rv = true;
        }
        return rv;
    }

}
