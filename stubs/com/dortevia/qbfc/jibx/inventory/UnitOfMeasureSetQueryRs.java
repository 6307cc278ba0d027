/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.UnitOfMeasureSetQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a unit of measure set query.
 */
public class UnitOfMeasureSetQueryRs extends ResponseRetCountBase {

    private final List<UnitOfMeasureSetRet> unitOfMeasureSetRetList = new ArrayList<>();

    public List<UnitOfMeasureSetRet> getUnitOfMeasureSetRetList() {
        return unitOfMeasureSetRetList;
    }
}
