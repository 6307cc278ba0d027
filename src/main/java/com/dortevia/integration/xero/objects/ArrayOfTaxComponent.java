/*
 * Wrapper for a TaxComponent list; it holds the caller's list itself, so later changes made to
 * that list show here.
 */
package com.dortevia.integration.xero.objects;

import java.util.List;

/**
 * The components of a tax rate.
 */
public class ArrayOfTaxComponent {

    private List<TaxComponent> taxComponentList;

    public List<TaxComponent> getTaxComponentList() {
        return taxComponentList;
    }

    public void setTaxComponentList(List<TaxComponent> taxComponentList) {
        this.taxComponentList = taxComponentList;
    }
}
