/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.UnitOfMeasureSetRet, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.ListCore;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of measure set returned by QuickBooks: a base unit and the units related to it.
 */
public class UnitOfMeasureSetRet {

    private ListCore listCore;
    private String name;
    private boolean active;
    private BaseUnit baseUnit;
    private final List<RelatedUnit> relatedUnit = new ArrayList<>();

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public BaseUnit getBaseUnit() {
        return baseUnit;
    }

    public List<RelatedUnit> getRelatedUnit() {
        return relatedUnit;
    }
}
