/*
 * Imports and exports each part's average unit cost as CSV rows. doImport passes the injected self
 * bean to the base import routine as the row handler, and importRow applies one row. Each row is
 * rejected unless the database uses average costing. The row's unit cost times the part's on-hand
 * quantity is saved as the total cost, and an accounting event receives cost snapshots taken
 * before and after the save. Export writes one row per part: its average cost (standard cost if no
 * cost record is produced) and the last cost from the vendor part with the latest date, converted
 * from the vendor's UOM when it differs from the part's.
 */
package com.dortevia.importexport.impl.part;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.inventory.PartCost;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportPartCost")
@FishbowlExport(name = "ExportPartCost")
public class IEPartCostImpl extends IEBaseImpl {

    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_PART_DESCRIPTION = "PartDescription";
    public static final String COL_AVERAGE_PART_COST = "AveragePartCost";
    public static final String COL_LAST_PART_COST = "LastPartCost";
    /**
     * Import rows carry no LastPartCost column; only the export header adds it as a fourth column.
     */
    public static final String[] defaultImportHeader = {IEPartCostImpl.COL_PART_NUMBER, IEPartCostImpl.COL_PART_DESCRIPTION, IEPartCostImpl.COL_AVERAGE_PART_COST};
    public static final String[] defaultExportHeader = {IEPartCostImpl.COL_PART_NUMBER, IEPartCostImpl.COL_PART_DESCRIPTION, IEPartCostImpl.COL_AVERAGE_PART_COST, IEPartCostImpl.COL_LAST_PART_COST};
    private static final String defaultFilename = "PartCost.csv";
    private static final String exportDescription = "Export Part Cost Information. Current Part Cost and Last Purchase Order Cost.";

    private static final String importDescription = "Import Part Cost Information..";

    private static final String exportInstructionFile = "/importexport/part/exportPartCost.html";

    private static final String importInstructionFile = "/importexport/part/importPartCost.html";

    @Autowired
    private CostManager costManager;
    @Autowired
    private LogicAccounting logicAccounting;

    /**
     * Injected reference to this bean, handed to the base doImport as the per-row handler instead
     * of this.
     */
    @Autowired
    private IEPartCostImpl self;

    /**
     * Passes the CSV filename, both descriptions and both instruction resource paths to the base
     * class.
     */
    public IEPartCostImpl() {
        super(defaultFilename, exportDescription, importDescription, exportInstructionFile, importInstructionFile);
    }

    public CostManager getCostManager() {
        return costManager;
    }

    @Override
    public boolean doImport(final Object data,
                            final Map argumentsMap, final Integer[] locationGroupIds, boolean commitEachLine)
            throws FBException {
        // PartNumber is the key column for the base import; locationGroupIds is not passed on.
        return doImport(data, argumentsMap, IEPartCostImpl.COL_PART_NUMBER, defaultImportHeader, self, null, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(final StringRowData row, final Map argumentsMap, final List<CustomFieldFpo> customFieldFpoList)
            throws FBException {

        // Checked on every row, so in a database without average costing each row fails with this
        // message.
        if (CostManager.getCostingMethod() != CostingMethodConst.CM_AVG) {
            throw new FBException("Cannot change part average cost in a " + CostManager.getCostingMethod().getName()
                    + " database.");
        }

        String partNumber = row.getString(IEPartCostImpl.COL_PART_NUMBER);

        // need to verify each line
        if (Util.isEmpty(partNumber)) {
            throw new FBException("There was no PartNumber provided.");
        }

        // check if part in part list
        PartFpo partFpo = getPartRepository().findByNum(partNumber);

        if (partFpo == null) {
            throw new FBException("Could not find Part: " + partNumber);
        }

        // Non-inventory parts are skipped quietly: no error and no cost change.
        if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
            return;
        }

        PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partFpo.getId());

        // A part with no cost record gets a new one with zero quantity and its creation time set.
        if (partCostFpo == null) {
            partCostFpo = new PartCostFpo();
            partCostFpo.setDateCreated(new Date());
            partCostFpo.setPartId(partFpo.getId());
            partCostFpo.setQty(Quantity.ZERO);
        }


        // The column holds a unit cost, but the record stores a total, so it is scaled by on-hand
        // quantity: 2.50 for a part with quantity 4 is stored as 10.00, and with quantity zero the
        // total becomes zero.
        Money cost = row.getMoney(IEPartCostImpl.COL_AVERAGE_PART_COST);
        cost = cost.multiply(partCostFpo.getQty());

        // The sign check runs on the product, so with zero quantity any entered cost gives zero
        // and passes.
        if (cost.lessThan(Money.ZERO)) {
            throw new FBException("The average part cost must be positive.");
        }

        // The snapshot must be taken before the save so that oldRec holds the previous total;
        // newRec, taken after the save, holds the new one.
        PartSearchImpl partSearch = new PartSearchImpl(partFpo, UOMUtil.getUom(partFpo.getUomId(), true).getCode());
        PartCost oldRec = getCostManager().createPartCost(partSearch);

        partCostFpo.setTotalCost(cost);
        getPartCostRepository().save(partCostFpo);

        PartCost newRec = getCostManager().createPartCost(partSearch);

        // The accounting logic receives the part id, the quantity on hand and the previous and
        // current totals.
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("Part ID", partFpo.getId());
        trigger.add("QuantityOnHand", newRec.getQty());
        trigger.add("previousCogsValue", oldRec.getTotalCost());
        trigger.add("currentCogsValue", newRec.getTotalCost());
        logicAccounting.onPartCogsChange(trigger);
    }

    @Override
    public List<StringRowData> doExport(final Map argumentsMap,
                                        final Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData tempStringRowData = null;
        StringRowData header = new StringRowData(defaultExportHeader);
        exportedData.add(header);

            String lastPartCost;
            // All parts are exported, not only inventory parts, each with a fresh blank last cost.
            List<PartFpo> partList = getPartRepository().findAll();
            for (PartFpo partFpo : partList) {
                List<VendorPartFpo> vendorPartsList = getVendorPartRepository().findByPartId(partFpo.getId());
                lastPartCost = "";
                // get the last cost and date of the part
                try {
                if (!Util.isEmpty(vendorPartsList)) {
                    Date tempDate = null;
                    for (VendorPartFpo vendorPartFpo : vendorPartsList) {

                        // The first vendor part seeds the date even when its date is null; a null
                        // tempDate then lets the next vendor part seed it again. After that, only
                        // a strictly later date replaces it, so ties keep the earlier one. For
                        // dates 5, none, 9, the second is skipped and the third wins.
                        if (tempDate == null) {
                            tempDate = vendorPartFpo.getLastDate();
                            lastPartCost = getVendorLastCost(partFpo, vendorPartFpo);
                        } else if (vendorPartFpo.getLastDate() != null) {
                            if (tempDate.before(vendorPartFpo.getLastDate())) {
                                tempDate = vendorPartFpo.getLastDate();
                                lastPartCost = getVendorLastCost(partFpo, vendorPartFpo);
                            }
                        }
                    }
                }
                } catch (FBException e) {
                    FBLogger.error(e.getMessage(), e);
                    lastPartCost = "";
                }
                tempStringRowData = new StringRowData(header.size());
                tempStringRowData.setColumnNames(header);
                tempStringRowData.set(IEPartCostImpl.COL_PART_NUMBER, partFpo.getNum());
                tempStringRowData.set(IEPartCostImpl.COL_PART_DESCRIPTION, partFpo.getDescription());
                tempStringRowData.set(IEPartCostImpl.COL_LAST_PART_COST, lastPartCost);

                PartCost partCost = getCostManager().createPartCost(new PartSearchImpl(partFpo, UOMUtil.getUom(partFpo.getUomId(), true).getCode()));
                // If the cost manager returns no PartCost, the part's standard cost is exported in
                // the average-cost column.
                if (partCost != null) {
                    tempStringRowData.set(IEPartCostImpl.COL_AVERAGE_PART_COST, partCost.getAvgCost().toFullStringNoSymbolNoGrouping());
                } else {
                    tempStringRowData.set(IEPartCostImpl.COL_AVERAGE_PART_COST, partFpo.getStdCost().toFullStringNoSymbolNoGrouping());
                }
                exportedData.add(tempStringRowData);
            }

        return exportedData;
    }


    /**
     * Returns the vendor's last cost as plain text with no currency symbol or grouping, converted
     * from the part's UOM to the vendor's UOM when they differ. It throws FBException when no
     * conversion record exists, which doExport catches.
     */
    private String getVendorLastCost(PartFpo partFpo, VendorPartFpo vendorPartFpo) throws FBException {
        // Matching UOMs need no conversion lookup.
        if (vendorPartFpo.getUomId() == partFpo.getUomId()) {
            return vendorPartFpo.getLastCost().toFullStringNoSymbolNoGrouping();
        }

        UOM fromUOM = UOMUtil.getUom(partFpo.getUomId(), true);
        UOM toUOM = UOMUtil.getUom(vendorPartFpo.getUomId(), true);
        UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(fromUOM.getUomId(), toUOM.getUomId());
        if (uomConversionFpo == null) {
            throw new FBException("UOM conversion does not exist between " + fromUOM.getName() + " and "
                    + toUOM.getName());
        }

        return convertUOMMoney(vendorPartFpo.getLastCost(), uomConversionFpo).toFullStringNoSymbolNoGrouping();
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        // Returns a one-element list holding only the header row for the chosen direction.
        if (isImport) {
            headerList.add(new StringRowData(IEPartCostImpl.defaultImportHeader));
        } else {
            headerList.add(new StringRowData(IEPartCostImpl.defaultExportHeader));
        }
        return headerList;
    }

    private Money convertUOMMoney(Money amt, UomConversionFpo uomConversionFpo) {
        // Multiplies by the conversion's multiply value, then divides by its factor: a cost of 24
        // with multiply 1 and factor 12 becomes 2.
        amt = amt.multiply(uomConversionFpo.getMultiply()).divide(uomConversionFpo.getFactor());
        return amt;
    }
}
