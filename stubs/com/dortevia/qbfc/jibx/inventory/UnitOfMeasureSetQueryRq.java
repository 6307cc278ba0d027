/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.UnitOfMeasureSetQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of unit of measure sets.
 */
public class UnitOfMeasureSetQueryRq extends RequestBase {
}
