package com.dortevia.importexport.impl.part;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Imports and exports standard cost per part, keyed on part number. Each row is its own
 * transaction, so a failing row does not roll back rows already saved.
 */
@SuppressWarnings({"Duplicates", "unchecked", "rawtypes"})
@FishbowlImport(name = "ImportPartStandardCost")
@FishbowlExport(name = "ExportPartStandardCost")
public class IEPartStdCostImpl extends IEBaseImpl {
    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_PART_DESCRIPTION = "PartDescription";
    public static final String COL_STANDARD_COST = "StandardCost";
    public static final String[] defaultPartStdCostHeader =  {COL_PART_NUMBER, COL_PART_DESCRIPTION, COL_STANDARD_COST};

    private static final String defaultFilename = "PartStdCost.csv";
    private static final String exportDescription = "Export Part Standard Cost Information.";
    private static final String importDescription = "Import Part Standard Cost Information.";
    private static final String instructionFilename = "/importexport/part/importPartStdCost.html";

    @Autowired
    private LogicInventory logicInventory;
    @Autowired
    private LogicPart logicPart;

    // Rows are imported through this proxied reference rather than this, so @FbNewTransactional on
    // importRow takes effect for each row.
    @Autowired
    private IEPartStdCostImpl self;

    public IEPartStdCostImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Part number is the key column. Passing self lets every row go through the transactional
        // proxy.
        return doImport(data, args, COL_PART_NUMBER, defaultPartStdCostHeader, self, null, commitEachLine);
    }

    /**
     * Import a single row of data.
     *
     * @param row               The row of data.
     * @param args              Any extra parameters for this import.
     */
    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // A blank or missing part number rejects the row before any lookup is done.
        String partNumber = row.getString(COL_PART_NUMBER);
        if(Util.isEmpty(partNumber)) {
            throw new FBException("There is no PartNumber provided.");
        }

        PartFpo partFpo = getPartRepository().findByNum(partNumber);
        if(partFpo == null) {
            throw new FBException("Could not find Part: " + partNumber);
        }

        // Zero is accepted as a cost. Only a negative cost rejects the row.
        Money costNew = row.getMoney(COL_STANDARD_COST);
        if(costNew.isNegative()) {
            throw new FBException("Part Standard Cost must not be negative: " + partNumber);
        }

        // The old cost must be read before setStdCost, because the inventory total cost update
        // below needs both the old and the new value.
        Money costOld = partFpo.getStdCost();
        partFpo.setStdCost(costNew);
        partFpo = getPartRepository().save(partFpo);
        PartSearchImpl partSearch = logicPart.getPartSearch(partFpo);
        // The cached part search entry is refreshed from the saved part, so lookups see the new
        // cost without a reload.
        ServerCache.addCacheObject(CacheListType.PART, partSearch);

        // Reflect changes to inventory total cost
        logicInventory.inventoryTotalCostChangedViaStdCost(partFpo, costOld, costNew);
    }

    /**
     * Perform a data export on the data.
     *
     * @param args       Any additional data to be passed for the file.
     * @param locationGroupIds The ids of the LocationsGroups the user has
     *                         access to.
     * @return StringRowData An array of the export data.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(defaultPartStdCostHeader);

        exportedData.add(header);

        // Every part is exported, whatever location groups are passed in.
        List<PartFpo> parts = getPartRepository().findAll();

        for (PartFpo partFpo : parts) {
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);

            row.set(COL_PART_NUMBER, partFpo.getNum());
            row.set(COL_PART_DESCRIPTION, partFpo.getDescription());
            // The cost is written with no currency symbol and no grouping, so the file can be fed
            // back into the import unchanged.
            row.set(COL_STANDARD_COST, partFpo.getStdCost().toFullStringNoSymbolNoGrouping());
            exportedData.add(row);
        }

        return exportedData;
    }

    /**
     * This will return a list for the import type or export type.
     * For example if a transaction supports multiple different
     * templates for import then all should be returned. If only
     * one is supported then a list with one item should be returned.
     * index 0 indicates the default.
     *
     * @param isImport A flag indicating if this is for import.
     * @return The list of headers to be used.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultPartStdCostHeader));

        return headerList;
    }

}
