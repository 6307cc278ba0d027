/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.RelatedUnit, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

/**
 * A unit of a unit of measure set related to the base unit by a conversion ratio.
 */
public class RelatedUnit {

    private String name;
    private double conversionRatio;

    public String getName() {
        return name;
    }

    public double getConversionRatio() {
        return conversionRatio;
    }
}
