/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.BaseUnit, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

/**
 * The base unit of a unit of measure set.
 */
public class BaseUnit {

    private String name;
    private String abbreviation;

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
}
