/*
 * Imports and exports bill-of-materials instruction steps as CSV rows. On import, doImport loads
 * the custom-field definitions for instruction items and puts a per-file map of next sort orders
 * into args. It then passes rows to doImportIterator along with the injected self reference.
 * importRow saves a run of consecutive rows that share one BOM number, numbering the steps in
 * order. On export, doExport writes a header row (the default columns plus one "CF-" column per
 * custom field) and then one row per stored instruction item, optionally filtered by BOM ids given
 * in args.
 */
package com.dortevia.importexport.impl.manufacturing;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomInstructionItemFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportBillOfMaterialsInstructions")
@FishbowlExport(name = "ExportBillOfMaterialsInstructions")
public class IEBOMInstructions extends IEBaseImpl {

    public static final String COL_BOM_NUM = "BOM Number";
    public static final String COL_STEP_NAME = "Step Name";
    public static final String COL_STEP_DESCRIPTION = "Step Description";
    public static final String COL_STEP_DETAILS = "Step Details";
    public static final String COL_URL = "Url";


    /**
     * The column names are upper-cased. getHeader appends the custom-field columns after these
     * five.
     */
    public static final String[] DEFAULT_BOM_INSTRUCTION_HEADER = new String[]{
            COL_BOM_NUM.toUpperCase(),
            COL_STEP_NAME.toUpperCase(),
            COL_STEP_DESCRIPTION.toUpperCase(),
            COL_STEP_DETAILS.toUpperCase(),
            COL_URL.toUpperCase()
    };

    private final static String DEFAULT_FILENAME = "BOMInstructions.csv";
    private final static String IMPORT_DESCRIPTION = "Create (or update) Bill of Material instructions.";
    private final static String EXPORT_DESCRIPTION = "Export Bill of Materials instructions.";
    private final static String INSTRUCTION_FILENAME = "/importexport/manufacturing/exportBOMInstructions.html";
    /**
     * The key under which doImport stores the sort-order map in args, so every importRow call for
     * the same file sees the same map.
     */
    private static final String KEY_NEXT_SORT_ORDERS = "keyNextSortOrders";

    @Autowired
    private ObjectManager objectManager;
    /**
     * An injected reference to this bean. It is handed to doImportIterator instead of this, so
     * calls can reach importRow through the Spring proxy, where its transactional annotation
     * applies.
     */
    @Autowired
    private IEBOMInstructions self;


    public ObjectManager getObjectManager() {
        return objectManager;
    }

    public IEBOMInstructions() {
        super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILENAME);
    }


    /**
     * Import BOM instructions.
     */
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // The custom-field definitions are loaded once per import and passed on to every row.
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM_INSTRUCTION_ITEM.getId(), true);
        // Next sort order of each BOM already met in this file, by BOM id.
        args.put(KEY_NEXT_SORT_ORDERS, new HashMap<Integer, Integer>());
        return doImportIterator(data, args, COL_BOM_NUM, DEFAULT_BOM_INSTRUCTION_HEADER, self, customFieldFpoList, commitEachLine);
    }

    /**
     * The BOM is looked up before anything is deleted, so an unknown BOM number throws without
     * touching existing instructions.
     */
    @FbNewTransactional
    public void importRow(ListIterator<StringRowData> iterator, StringRowData row, Map args, StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        String bomNum = row.get(COL_BOM_NUM);

        BomFpo bomFpo = getBomRepository().findByNum(bomNum);
        if (bomFpo == null) {
            throw new FBException("BOM not found");
        }
        // The first time a BOM is met in the file its instructions are overwritten; a later group
        // of rows for the same BOM adds to the ones just imported.
        Map<Integer, Integer> nextSortOrders = (Map<Integer, Integer>) args.get(KEY_NEXT_SORT_ORDERS);
        // Example: a first group of three rows for a BOM deletes its old steps, saves sort orders
        // 1, 2 and 3, and stores 4. A later group of two rows for the same BOM saves 4 and 5 and
        // stores 6.
        int sortOrder = 1;
        if (nextSortOrders.containsKey(bomFpo.getId())) {
            sortOrder = nextSortOrders.get(bomFpo.getId());
        } else {
            getBomInstructionItemRepository().deleteByBomId(bomFpo.getId());
        }
        sortOrder = saveBomInstructionItem(row, bomNum, sortOrder, customFieldFpoList);

        while (iterator.hasNext()) {
            StringRowData itemRow = iterator.next();
            // This names the row's columns so the lookup by BOM Number on the next line finds its
            // value.
            itemRow.setColumnNames(header);
            // The match is case-insensitive, so rows for "b1" are grouped under a first row for
            // "B1". All of them are saved against the BOM found by the first row's number.
            if (itemRow.get(COL_BOM_NUM).equalsIgnoreCase(bomNum)) {
                // This advances the inherited line counter for each row consumed here beyond the
                // row the caller passed in.
                lineNumber++;
                sortOrder = saveBomInstructionItem(itemRow, bomNum, sortOrder, customFieldFpoList);
            } else {
                // This steps back over the row for a different BOM, so the caller's iterator
                // returns it next and it starts a new group.
                iterator.previous();
                break;
            }

        }
        // This is reached only if every save succeeded, and records where a later group for this
        // BOM continues numbering.
        nextSortOrders.put(bomFpo.getId(), sortOrder);
    }

    /**
     * Validates one row and saves it as an instruction item of the named BOM. The item gets the
     * given sort order, and the method returns the next one. The BOM is looked up again by number
     * for each row.
     */
    private int saveBomInstructionItem(StringRowData row, String bomNum, int sortOrder, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        if (Util.isEmpty(bomNum)) {
            throw new FBException("BOM Number is required.");
        }
        BomFpo bomFpo = getBomRepository().findByNum(bomNum);
        if (bomFpo == null) {
            throw new FBException("BOM not found");
        }

        // Step names and descriptions are cut to 256 characters. Details and URL are stored as
        // read.
        String stepName = Util.trimString(row.get(COL_STEP_NAME), 256);

        if (Util.isEmpty(stepName)) {
            throw new FBException("Step Name is required");
        }

        BomInstructionItemFpo bomInstructionItemFpo = new BomInstructionItemFpo();
        bomInstructionItemFpo.setBomId(bomFpo.getId());
        bomInstructionItemFpo.setName(stepName);
        bomInstructionItemFpo.setDescription(Util.trimString(row.get(COL_STEP_DESCRIPTION), 256));
        bomInstructionItemFpo.setDetails(row.get(COL_STEP_DETAILS));
        bomInstructionItemFpo.setUrl(row.get(COL_URL));

        // Custom Fields
        bomInstructionItemFpo.setCustomFieldMap(
                IEUtil.getCustomFields("CF-", true, customFieldFpoList, row, bomInstructionItemFpo.getCustomFieldMap())
        );

        // Post-increment: with sortOrder 4, the item is saved with 4 and the method returns 5.
        bomInstructionItemFpo.setSortOrder(sortOrder++);

        getBomInstructionItemRepository().save(bomInstructionItemFpo);
        return sortOrder;

    }

    /**
     * Export BOM instructions.
     */
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<StringRowData>();

        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM_INSTRUCTION_ITEM.getId(), true);

        List<String> headerList = getHeader(customFieldFpoList);
        StringRowData headerRow = new StringRowData(headerList.toArray());
        exportedData.add(headerRow);

        List<Integer> bomIdList = new ArrayList<Integer>();
        // The BOM ids are expected as an int array. If the key is absent or its value is null, the
        // list stays empty, which exports items of every BOM.
        if (args.containsKey(KeyConst.BOM_ID.getString())) {
            int[] bomIds = (int[]) args.get(KeyConst.BOM_ID.getString());
            if (bomIds != null) {
                bomIdList = Ints.asList(bomIds);
            }
        }

        // Every instruction item is loaded and then filtered in memory. Rows come out in the order
        // the repository returns them.
        List<BomInstructionItemFpo> bomInstructionItemFpoList = getBomInstructionItemRepository().findAll();
        for (BomInstructionItemFpo bomInstructionItemFpo : bomInstructionItemFpoList) {

            if (Util.isEmpty(bomIdList) || bomIdList.contains(bomInstructionItemFpo.getBomId())) {
                StringRowData row = new StringRowData();
                row.setColumnNames(headerRow);

                // The BOM number is read from the BOM cache by id rather than from the item.
                BOMCache bom = CacheListType.BOM.getFbData(bomInstructionItemFpo.getBomId());
                row.set(COL_BOM_NUM, bom.getNum());

                row.set(COL_STEP_NAME, bomInstructionItemFpo.getName());
                row.set(COL_STEP_DESCRIPTION, bomInstructionItemFpo.getDescription());
                row.set(COL_STEP_DETAILS, bomInstructionItemFpo.getDetails());
                row.set(COL_URL, bomInstructionItemFpo.getUrl());

                // Custom-field values are added to the row, which already carries the "CF-"
                // columns from the header.
                IEUtil.exportCustomFields(row, bomInstructionItemFpo.getCustomFieldMap());

                exportedData.add(row);
            }
        }

        return exportedData;
    }

    /**
     * isImport is ignored; import and export share the same five-column default header.
     */
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(DEFAULT_BOM_INSTRUCTION_HEADER));
        return headerList;
    }

    public List<String> getHeader(List<CustomFieldFpo> customFieldFpoList) {

        // The list starts from the default columns, and one "CF-"-prefixed name per custom field
        // is appended. This is the same prefix the import passes to IEUtil.getCustomFields.
        List<String> header = getDefaultHeader(false).get(0).getStrings();

        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            header.add("CF-" + customFieldFpo.getName());
        }

        return header;
    }
}
