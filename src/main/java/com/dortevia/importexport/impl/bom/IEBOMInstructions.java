/*
 * Reads rows of BOM instruction steps and saves them against existing BOMs, and writes stored
 * steps back out as rows. Import checks each row, looks up the BOM by number and clears that BOM's
 * old steps the first time it appears. It then saves each step with a sort order that keeps
 * counting per BOM, even when rows for different BOMs are mixed together. Export writes a header
 * row and then one row per stored step, optionally limited to the BOM IDs passed in args. Both
 * directions use the column order of DEFAULT_BOM_INSTRUCTION_HEADER.
 */
package com.dortevia.importexport.impl.bom;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomInstructionItemFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import and allows for exporting of BOM instructions.
 */
@FishbowlExport(name = "ExportBillOfMaterialsInstructions")
@FishbowlImport(name = "ImportBillOfMaterialsInstructions")
public class IEBOMInstructions extends IEBaseImpl {
    public static final String COL_BOM_NUM = "BOM Number";
    public static final String COL_STEP_NAME = "Step Name";
    public static final String COL_STEP_DESCRIPTION = "Step Description";
    public static final String COL_STEP_DETAILS = "Step Details";
    public static final String COL_URL = "Url";

    /**
     * Upper-cased names; import spots a header row by comparing its first cell to the first entry
     * here, ignoring case.
     */
    public static final String[] DEFAULT_BOM_INSTRUCTION_HEADER = { COL_BOM_NUM
            .toUpperCase(), COL_STEP_NAME.toUpperCase(), COL_STEP_DESCRIPTION
                    .toUpperCase(), COL_STEP_DETAILS.toUpperCase(), COL_URL
                            .toUpperCase(), };

    private static final String IMPORT_DESCRIPTION = "Create (or update) Bill of Material instructions.";
    private static final String EXPORT_DESCRIPTION = "Export Bill of Materials instructions.";
    private static final String INSTRUCTION_FILENAME = "/importexport/bom/exportBOMInstructions.html";

    @Autowired
    private ObjectManager objectManager;
    
    private static final String DEFAULT_FILENAME = "BOMInstructions.csv";
    
    /**
     * Constructor
     */
    public IEBOMInstructions() {
        super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION,
                INSTRUCTION_FILENAME);
    }

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    protected boolean doImport(Object data, Map args, Integer[] locGrpIDs,
            boolean commitEachLine) throws FBException {
        List<StringRowData> rows = getRowList(data);
        int sortOrder = 1;
        lineNumber = 0;
        StringRowData header = null;
        String currentBomNum = null;
        // Holds the next sort order for each BOM number already left behind, so a BOM whose rows
        // resume later carries on numbering instead of restarting.
        Map<String, Integer> nextSortOrders = new HashMap<String, Integer>();
        for (StringRowData row : rows) {
            lineNumber++;
            // Only the first row can be a header. If its first cell is not the BOM Number column
            // name, it is read as data and the default header applies.
            if (lineNumber == 1
                    && row.get(0).equalsIgnoreCase(
                            DEFAULT_BOM_INSTRUCTION_HEADER[0])) {
                header = row;
                continue;
            }
            if (header == null) {
                header = new StringRowData(DEFAULT_BOM_INSTRUCTION_HEADER);
            }
            
            // Cells are then read by column name, so a supplied header may list the columns in any
            // order.
            row.setColumnNames(header);

            // Get the BOM Number
            String bomNum = row.get(COL_BOM_NUM);
            if (Util.isEmpty(bomNum)) {
                throw new FBException("BOM Number is required.");
            }
            
            // The name goes through Util.trimString with 256 before the empty check, and the
            // description below gets the same call.
            String stepName = Util.trimString(row.get(COL_STEP_NAME), 256);
            if (Util.isEmpty(stepName)) {
                throw new FBException("Step Name is required");
            }

            // Validate that we have a matching BOM
            BomFpo bomFpo = getBomRepository().findByNum(bomNum);
            if (bomFpo == null) {
                throw new FBException("BOM not found");
            }
            
            // The first time a BOM Num is seen, make sure to remove any other instructions on the BOM.
            if (!row.get(COL_BOM_NUM).equals(currentBomNum)) {
                if (currentBomNum != null) {
                    nextSortOrders.put(currentBomNum, sortOrder);
                }
                currentBomNum = bomNum;
                if (nextSortOrders.containsKey(bomNum)) {
                    sortOrder = nextSortOrders.get(bomNum);
                } else {
                    sortOrder = 1;
                    getBomInstructionItemRepository().deleteByBomId(bomFpo.getId());
                }
            }

            // Create the Instruction Record
            BomInstructionItemFpo bomInstructionItemFpo = new BomInstructionItemFpo();
            bomInstructionItemFpo.setBomId(bomFpo.getId());
            bomInstructionItemFpo.setName(stepName);
            bomInstructionItemFpo
                    .setDescription(Util.trimString(row.get(COL_STEP_DESCRIPTION), 256));
            bomInstructionItemFpo.setDetails(row.get(COL_STEP_DETAILS));
            bomInstructionItemFpo.setUrl(row.get(COL_URL));
            bomInstructionItemFpo.setSortOrder(sortOrder);
            
            // Incremented after it is assigned, so the next step of the same BOM gets the
            // following number.
            sortOrder++;

            getBomInstructionItemRepository().save(bomInstructionItemFpo);
        }

        // One commit after all rows. An exception on any row leaves the loop before this commit is
        // reached.
        getTransactionRepository().commit();
        return true;
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
        List<StringRowData> exportedData = new ArrayList<StringRowData>();

        StringRowData headerRow = new StringRowData(
                DEFAULT_BOM_INSTRUCTION_HEADER);
        exportedData.add(headerRow);

        List<Integer> bomIdList = new ArrayList<Integer>();

        if (args.containsKey(KeyConst.BOM_ID.getString())) {
            // The value under BOM_ID is cast to int[]. Ints.asList wraps it as a List<Integer>, so
            // contains() below matches the boxed getBomId() values.
            int[] bomIds = (int[]) args.get(KeyConst.BOM_ID.getString());
            if (bomIds != null) {
                bomIdList = Ints.asList(bomIds);
            }
        }

        for (BomInstructionItemFpo itemFpo : getBomInstructionItemRepository()
                .findAll()) {
            // An empty or absent ID list exports the steps of every BOM.
            if (Util.isEmpty(bomIdList) || bomIdList.contains(itemFpo.getBomId())) {
                StringRowData row = new StringRowData(new String[0]);
                row.setColumnNames(headerRow);

                // The steps store only a BOM ID, so the BOM number for the first column comes from
                // the BOM cache.
                BOMCache bom = CacheListType.BOM.getFbData(itemFpo.getBomId());
                
                row.set(COL_BOM_NUM, bom.getNum());
                row.set(COL_STEP_NAME, itemFpo.getName());
                row.set(COL_STEP_DESCRIPTION, itemFpo.getDescription());
                row.set(COL_STEP_DETAILS, itemFpo.getDetails());
                row.set(COL_URL, itemFpo.getUrl());

                exportedData.add(row);
            }
        }
        
        return exportedData;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(DEFAULT_BOM_INSTRUCTION_HEADER));
        return headerList;
    }

}
