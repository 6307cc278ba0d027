/*
 * Imports and exports bills of materials as CSV rows, one row per BOM item, with the BOM-level
 * columns repeated on each row. On import, consecutive rows with the same BOM number (compared
 * ignoring case) form one BOM. That BOM is loaded if stored or created if new, its header fields
 * come from the first row of the run, and each row becomes an item through buildBomItem. The
 * fields bomSortConfig, groupId and groupOfDefaults carry per-BOM state between rows and are reset
 * when a new BOM number starts. Line errors are collected instead of thrown, and the transaction
 * is committed only if there were none; otherwise it is rolled back.
 */
package com.dortevia.importexport.impl.bom;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.manufacturing.LogicBom;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.wo.BOMItemGroupImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportBillOfMaterialsDetails")
@FishbowlExport(name = "ExportBillOfMaterialsDetails")
public class IEBomDetails extends IEBomBase {
	
	//Set Default header information
	public static final String COL_BOM_NUMBER = "BOM Number";
	public static final String COL_BOM_DESCRIPTION = "BOM Description";
	public static final String COL_AUTO_CREATE_TYPE = "Auto Create";
	public static final String COL_REVISION = "Revision";
	public static final String COL_QUICK_BOOKS_CLASS_NAME = "QuickBooks Class Name";
	public static final String COL_BOM_NOTE = "BOM Note";
	public static final String COL_BOM_URL = "BOM URL";
	public static final String COL_ITEM_TYPE = "Item Type";
    public static final String COL_PART = "Part Number";
	public static final String COL_QUANTITY = "Quantity";
	public static final String COL_UOM = "UOM";
	public static final String COL_ITEM_DESCRIPTION = "Item Description";
	public static final String COL_IS_VARIABLE_QUANTITY = "Is Variable Quantity";
	public static final String COL_MIN_QUANTITY = "Min Quantity";
	public static final String COL_MAX_QUANTITY = "Max Quantity";
	public static final String COL_OPTION_GROUP = "Option Group";
	public static final String COL_OPTION_GROUP_PROMPT = "Option Group Prompt";
	public static final String COL_IS_GROUP_DEFAULT = "Is Group Default";
	public static final String COL_PRICE_ADJUSTMENT = "Price Adjustment";
	public static final String COL_IS_ONE_TIME_ITEM = "Is One Time Item";
	public static final String COL_IS_STAGE = "Is Stage";
	public static final String COL_STAGE_BOM_NUMBER = "Stage BOM Number";
	public static final String COL_CONFIGURATION_SORT_ORDER = "Configuration Sort Order";
	
	/**
	 * Column order of the header row used for export and for import files without a header line.
	 * Item Description comes before Part Number here, so a headerless file must follow this order
	 * rather than the declaration order above, followed by one column per BOM custom field.
	 */
	public static final String [] DEFAULT_HEADER = {COL_BOM_NUMBER,
            COL_BOM_DESCRIPTION,
            COL_AUTO_CREATE_TYPE,
            COL_REVISION,
            COL_QUICK_BOOKS_CLASS_NAME,
            COL_BOM_NOTE,
            COL_BOM_URL,
            COL_ITEM_TYPE,
            COL_ITEM_DESCRIPTION,
            COL_PART,
            COL_QUANTITY,
            COL_UOM,
            COL_IS_VARIABLE_QUANTITY,
            COL_MIN_QUANTITY,
            COL_MAX_QUANTITY,
            COL_OPTION_GROUP,
            COL_OPTION_GROUP_PROMPT,
            COL_IS_GROUP_DEFAULT,
            COL_PRICE_ADJUSTMENT,
            COL_IS_ONE_TIME_ITEM,
            COL_IS_STAGE,
            COL_STAGE_BOM_NUMBER,
            COL_CONFIGURATION_SORT_ORDER
	};

    private static final String DEFAULT_FILENAME = "BillOfMaterialsDetails.csv";
    private static final String EXPORT_DESCRIPTION = "Export Bill of Material definitions.";
    private static final String IMPORT_DESCRIPTION = "Create (or update) Bill of Material definitions.";

    private final static String INSTRUCTION_FILENAME = "/importexport/bom/exportBomDetails.html";

    /**
     * Values of the "BOMActive" export argument; any other value, or no such argument, exports
     * every BOM.
     */
    public static final int AS_ACTIVE_ONLY = 1;      // export just the BOMs marked as active
    public static final int AS_INACTIVE_ONLY = 2;     // export just the BOMs marked as inactive

    /**
     * Next default Configuration Sort Order in the current BOM. It restarts at 1 for each BOM and
     * is used only by rows whose sort order is blank or negative.
     */
    private int bomSortConfig = 1;
    /**
     * Temporary negative ID for the next option group created in the current BOM. It drops by one
     * per new group, so the first two new groups get -2 and -3, and it is reset to -2 after a BOM
     * is saved.
     */
    private int groupId = -2;

    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private LogicBom logicBom;

    /**
     * Names of option groups in the current BOM that already have a default item, used to reject a
     * second default. It is replaced with an empty set at the start of each import and at each new
     * BOM.
     */
    private Set<String> groupOfDefaults;


	public IEBomDetails() {
        super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILENAME);
	}

    /**
     * Rows are handled in order, and a BOM is validated and saved only when the next BOM number
     * appears or the data ends, so the rows of one BOM must be contiguous. Each failing line adds
     * "Exception on line: n" and its message to errorMsg and processing continues. A non-empty
     * errorMsg at the end rolls back all work and is thrown as one FBException.
     */
    @Override
    protected boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {

        StringBuilder errorMsg = new StringBuilder();
        // Custom field definitions for BOM records are fetched once and passed to importBom for
        // every BOM.
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM.getId(), true);
        // Default header, replaced by the file's first line when that line is a header.
        StringRowData headerRow = getHeaderRow();
        BOM bom = null;
        groupOfDefaults = new TreeSet<>();
        List<BOMItem> itemList = new ArrayList<>();

        // first line may be the actual header row
        lineNumber = 0;
        for (final StringRowData row : getRowList(data)) {

            // The counter also counts a header line, so reported line numbers include it.
            lineNumber++;

            // Only the first line can be a header. It is recognised by a first cell reading "BOM
            // Number" in any case, is then used for column lookups, and is not imported.
            if ((lineNumber == 1) && (row.get(0).equalsIgnoreCase(COL_BOM_NUMBER))) {
                headerRow = row;
            } else {
                // Binds column names so that lookups by name follow the file's header, or the
                // default order when the file has none.
                row.setColumnNames(headerRow);
                try {
                    String bomNumber = row.getString(COL_BOM_NUMBER);
                    if (Util.isEmpty(bomNumber)) {
                        throw new FBException("The bill of materials number is required.");
                    }
                    // Check to see if this is a new BOM
                    if (bom == null || !(bomNumber.equalsIgnoreCase(bom.getNum()))) {
                        // A different BOM number closes the current BOM. It is validated and saved
                        // only if no line has failed so far, since any error leads to a rollback
                        // at the end anyway.
                        if (bom != null) {

                            try {
                                //Verify the new bom before saving
                                validateBom(bom);
                            } catch (FBException e) {
                                // This wrapped validation error is caught by the line handler
                                // below and reported against the current line number, which is the
                                // first row of the next BOM number.
                                throw new FBException(String.format("BOM Validation Error: BOM %s%n%s%n",
                                        bom.getNum(), e.getMessage()), e);
                            }

                            if (Util.isEmpty(errorMsg.toString())) {
                                logicBom.saveBom(bom, false);
                            }
                            // Per-BOM state is reset here and in the sort counter below, so
                            // temporary group IDs, default checks and default sort orders start
                            // over for the next BOM.
                            groupId = -2;
                            bom = null;
                            groupOfDefaults = new TreeSet<>();

                        }
                        bomSortConfig = 1;

                        try {
                            // An existing BOM is updated in place. Its stored items are kept in
                            // itemList so buildBomItem can reuse them, and its items and option
                            // groups are emptied so the import rows replace them completely.
                            bom = objectManager.getBom(bomNumber);
                            if (bom != null) {
                                itemList = bom.getItems();
                                bom.setItems(new ArrayList<>());
                                bom.setItemGroups(new ArrayList<>());
                            }
                        } catch (final FbiException e) {
                            // Only BOM_NOT_FOUND means the number is new; any other lookup failure
                            // fails the line.
                            if (e.getFbiMessage() != FbiMessage.BOM_NOT_FOUND) {
                                throw new FBException(e.getMessage(), e);
                            }
                        }

                        // A new BOM gets an empty itemList, so every one of its rows builds a
                        // fresh item.
                        if (bom == null) {
                            itemList = new ArrayList<>();
                            bom = LogicBom.createNewBom();
                            bom.setNum(bomNumber);
                        }

                        // BOM-level columns are read only from the first row of each run; the same
                        // columns on later rows of that BOM are ignored.
                        importBom(row, bom, customFieldFpoList);

                        // Starts the item list empty for loaded and new BOMs alike, so only the
                        // rows of this file become items.
                        bom.setItems(new ArrayList<>());

                    }
                    //Create the BOMItem
                    final BOMItem bomItem = buildBomItem(bom, itemList, row);
                    // An item is added only if buildBomItem succeeded. A failing row is left out,
                    // but its error still blocks the save.
                    bom.getItems().add(bomItem);

                } catch (FBException | FbiException e) {
                    FBLogger.error(e.getMessage(), e);
                    errorMsg.append(String.format("Exception on line: %d%n%s%n", lineNumber, e.getMessage()));
                }

            }
        }
        // The last BOM has no following number to trigger its save, so it is sorted and validated
        // here instead.
        if (bom != null) {
            sortSorts(bom);
            try {
                //Verify that the BOM is correct.
                validateBom(bom);
            } catch (FBException e) {
                FBLogger.error(e.getMessage(), e);
                errorMsg.append(String.format("BOM Validation Error: BOM %s%n%s%n",
                        bom.getNum(), e.getMessage()));
            }
        }
        // The save runs only if no line or validation failed. A save failure is added to errorMsg
        // and therefore causes the rollback below.
        if (Util.isEmpty(errorMsg.toString())) {
            try {
                logicBom.saveBom(bom, false);
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
                errorMsg.append(e.getMessage());
            }
        }

        // The commit or rollback covers the whole import as one transaction, including BOMs saved
        // earlier in the loop.
        if (Util.isEmpty(errorMsg.toString())) {
            getTransactionRepository().commit();
            return true;
        } else {
            getTransactionRepository().rollback();
            throw new FBException(errorMsg.toString());
        }

    }

    /**
     * Applies the BOM-level columns from the first row of a BOM. The description is required and a
     * blank revision becomes "1". The auto-create type and QuickBooks class are set through
     * base-class helpers, and custom fields are merged into the BOM's existing custom field map by
     * IEUtil.getCustomFields.
     */
    private void importBom(StringRowData row, BOM bom, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        String description = row.getString(COL_BOM_DESCRIPTION);

        // description is a required field
        if (Util.isEmpty(description)) {
            throw new FBException("A bill of materials description is required.");
        } else {
            bom.setDescription(description);
        }

        String rev = row.getString(COL_REVISION);
        if (Util.isEmpty(rev)) {
            rev = "1";
        }
        bom.setRevision(rev);

        importAutoCreateType(row.get(COL_AUTO_CREATE_TYPE), bom);
        setBomClass(row.getString(COL_QUICK_BOOKS_CLASS_NAME), bom);

        bom.setNote(row.get(COL_BOM_NOTE));
        bom.setUrl(row.getString(COL_BOM_URL));

        bom.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, row, bom.getCustomFieldMap()));
    }

    /**
     * Builds or reuses the item for one row. Checks run in the order type, UOM, description, part,
     * quantities, option group, stage, so the first failing check supplies the line's error.
     * getItem receives the part number, UOM code, quantity and the stored items, and a new
     * BOMItemImpl is used when it returns null.
     */
    protected BOMItem buildBomItem(BOM bom, List<BOMItem> itemList, StringRowData row) throws FBException, FbiException {
        String partNum = row.getString(COL_PART);
        BOMItemTypeConst itemType = BOMItemTypeConst.getConst(row.getString(COL_ITEM_TYPE));
        // A type name that getConst cannot resolve is rejected as a missing type.
        if (itemType == null) {
            throw new FBException("Bill of Materials Item Type is a required field.");
        }

        Quantity qty = new Quantity(row.getString(COL_QUANTITY));
        String uomCode = row.getString(COL_UOM);
        // Notes are the only items allowed without a UOM.
        if (Util.isEmpty(uomCode) && itemType != BOMItemTypeConst.NOTE) {
            throw new FBException("A unit of measure is required.");
        }

        BOMItem bomItem = getItem(partNum, uomCode, qty, itemList);

        if (bomItem == null) {
            bomItem = new BOMItemImpl();
        }
        bomItem.setType(itemType);
        bomItem.setBomID(bom.getID());

        String description = row.getString(COL_ITEM_DESCRIPTION);
        if (description != null && !description.isEmpty()) {
            bomItem.setDescription(description);
        } else {
            throw new FBException("An item description is required.");
        }

        // Items other than notes need an existing part. PART_NOT_FOUND is tolerated only for the
        // NOTE and BOM types, which then stay without a part, and any other lookup error fails the
        // line. Notes never get a part, even when one is found.
        try {
            Part part = objectManager.getPart(partNum);
            if (itemType != BOMItemTypeConst.NOTE) {
                if (part != null) {
                    bomItem.setPart(part);
                } else {
                    throw new FBException("Part is a required column for type " + itemType.toString());
                }
            }
        } catch (FbiException e) {
            if (e.getFbiMessage() != FbiMessage.PART_NOT_FOUND) {
                throw new FBException(e.getMessage(), e);
            } else {
                if (itemType != BOMItemTypeConst.NOTE && itemType != BOMItemTypeConst.BOM) {
                    throw new FBException(e.getMessage(), e);
                }
            }
        }

        // Quantity and UOM are applied first because the checks below read bomItem.getQty().
        setItemQty(bomItem, qty);
        setItemUom(objectManager, bomItem, uomCode);

        boolean isVariable = this.valueOfBoolean(row.get(COL_IS_VARIABLE_QUANTITY), COL_IS_VARIABLE_QUANTITY);
        bomItem.setVariableQty(isVariable);

        // For variable quantities, min and max are checked against the quantity by LogicBom. For
        // fixed quantities only zero is rejected, and notes are exempt; for example, a fixed
        // quantity of 0 on a raw good fails with "The Quantity must be greater than zero."
        if (isVariable) {
            Quantity minQty = new Quantity(row.getString(COL_MIN_QUANTITY));
            Quantity maxQty = new Quantity(row.getString(COL_MAX_QUANTITY));
            LogicBom.validateBomItemQuantities(bomItem.getQty(), minQty, maxQty);
            bomItem.setQtyMin(minQty);
            bomItem.setQtyMax(maxQty);
        } else {
            if (bomItem.getQty().isZero() && itemType != BOMItemTypeConst.NOTE) {
                throw new FBException("The Quantity must be greater than zero.");
            }
        }

        String itemGroup = row.getString(COL_OPTION_GROUP);
        // A reused item's stored group ID is dropped, so a blank cell leaves the item ungrouped.
        int storedGroupId = bomItem.getGroupID();
        bomItem.setGroupID(0);
        if (itemGroup != null && !itemGroup.isEmpty()) {
            // Groups are matched by exact, case-sensitive name among the groups created by earlier
            // rows of this BOM, because the loaded BOM's groups were cleared.
            for (BOMItemGroup group : bom.getItemGroups()) {
                if (group.getName().equals(itemGroup)) {
                    bomItem.setGroupID(group.getID());
                    break;
                }
            }
            // The first row of a group must carry its prompt; later rows of the same group may
            // leave the prompt blank.
            if (bomItem.getGroupID() == 0) {
                String itemGroupPrompt = row.getString(COL_OPTION_GROUP_PROMPT);
                if (itemGroupPrompt != null && !itemGroupPrompt.isEmpty()) {
                    BOMItemGroup bomItemGroup = new BOMItemGroupImpl();
                    bomItemGroup.setName(itemGroup);
                    bomItemGroup.setPrompt(itemGroupPrompt);
                    // A reused item stored in group 12 named "Color" keeps ID 12 when its Option
                    // Group is "Color", but with "Size" it gets the temporary ID, such as -2.
                    // groupId drops by one in both cases.
                    int dbGroupId = groupId;
                    // A reused item's stored group ID is kept only for a stored group of this name.
                    if (storedGroupId > 0 && itemGroup.equals(getBomItemGroupRepository().findById(storedGroupId).getName())) {
                        dbGroupId = storedGroupId;
                    }
                    bomItemGroup.setID(dbGroupId);
                    // New groups are numbered in order of first appearance, so the third distinct
                    // group gets sort order 3.
                    bomItemGroup.setSortOrder(bom.getItemGroupsSize() + 1);
                    bomItem.setGroupID(dbGroupId);
                    bom.getItemGroups().add(bomItemGroup);
                    groupId--;
                } else {
                    throw new FBException("Option Group Prompt is required.");
                }
            }

            // The default flag is read only for grouped items; ungrouped items keep the default
            // flag they already had.
            boolean isGroupDefault = this.valueOfBoolean(row.get(COL_IS_GROUP_DEFAULT), COL_IS_GROUP_DEFAULT);
            bomItem.setGroupDefault(isGroupDefault);

            String groupName = bom.getItemGroup(bomItem.getGroupID()).getName();
            // A group may have only one default, so a second row marked default in the same group
            // fails its line.
            if (isGroupDefault && !groupOfDefaults.contains(groupName)) {
                groupOfDefaults.add(groupName);
            } else if (isGroupDefault && groupOfDefaults.contains(groupName)) {
                throw new FBException("Group " + groupName + " already has a default part.");
            }
        }

        // Finished goods and repair finished goods always get a zero price adjustment, whatever
        // the column holds.
        if (itemType == BOMItemTypeConst.FINISHED_GOOD || itemType == BOMItemTypeConst.REPAIR_FG) {
            bomItem.setPriceAdjustment(Money.ZERO);
        } else {
            bomItem.setPriceAdjustment(new Money(row.getString(COL_PRICE_ADJUSTMENT)));
        }

        boolean isOneTimeItem = this.valueOfBoolean(row.get(COL_IS_ONE_TIME_ITEM), COL_IS_ONE_TIME_ITEM);
        bomItem.setOneTimeItem(isOneTimeItem);

        boolean isStage = this.valueOfBoolean(row.get(COL_IS_STAGE), COL_IS_STAGE);
        // stage can only be set for raw goods
        if (itemType != BOMItemTypeConst.RAW_GOOD && isStage) {
            throw new FBException("Only raw goods can be set as a stage.");
        }
        bomItem.setStage(isStage);

        // A stage item must name a stage BOM that contains an item whose part number matches this
        // item's part, ignoring case. That BOM's ID, number and description are then copied onto
        // the item. When getBom returns null, no stage link is set.
        if (isStage) {
            try {
                BOM stageBOM = objectManager.getBom(row.getString(COL_STAGE_BOM_NUMBER));

                if (stageBOM != null) {
                    List<BOMItem> items = stageBOM.getItems();
                    boolean hasFinishedGood = false;
                    for (BOMItem item : items) {
                        if (item.getPart() != null && item.getPart().getNum().equalsIgnoreCase(bomItem.getPart().getNum())) {
                            hasFinishedGood = true;
                            break;
                        }
                    }
                    if (hasFinishedGood) {
                        bomItem.setStageBOMID(stageBOM.getID());
                        bomItem.setStageBOMNum(stageBOM.getNum());
                        bomItem.setStageBOMDescription(stageBOM.getDescription());
                    } else {
                        throw new FBException("The stage Bill of Materials must contain a finished good of " +
                                bomItem.getPart().getNum());
                    }
                }
            } catch (FbiException e) {
                if (e.getFbiMessage() == FbiMessage.BOM_NOT_FOUND) {
                    throw new FBException("Stage Bill of Materials cannot be found: " +
                            row.getString(COL_STAGE_BOM_NUMBER), e);
                }else {
                    throw new FBException(e.getMessage(), e);
                }
            }
        }

        // Blank or negative sort orders take the next counter value, so rows that are blank, 5 and
        // blank in one BOM get 1, 5 and 2. Explicit values do not advance the counter and may
        // repeat.
        Integer sortConfig = row.getInteger(COL_CONFIGURATION_SORT_ORDER);
        if (sortConfig == null || sortConfig < 0) {
            sortConfig = bomSortConfig++;
        }
        bomItem.setSortIDConfig(sortConfig);

        return bomItem;

    }


    /**
     * Exports one row per stored BOM item, each starting as a copy of its BOM's row so the BOM
     * columns repeat as import expects. A BOM that fails to load is logged and skipped, and a BOM
     * without items produces no row.
     */
    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
        StringRowData headerRow = getHeaderRow();
        List<StringRowData> exportedData = new ArrayList<StringRowData>();

        exportedData.add(headerRow);
        List<BomFpo> bomList;
        if (args.containsKey("BOMActive")) {
            int active = (int) args.get("BOMActive");
            if (active == AS_ACTIVE_ONLY) {
                bomList = getBomRepository().findAllByActiveFlag(true);
            } else if (active == AS_INACTIVE_ONLY) {
                bomList = getBomRepository().findAllByActiveFlag(false);
            } else {
                bomList = getBomRepository().findAll();
            }
        } else {
            bomList = getBomRepository().findAll();
        }

        // When the BOM_ID argument holds an int array, only those BOMs are kept after the active
        // filter.
        if (args.containsKey(KeyConst.BOM_ID.getString())) {
            int[] ids;
            ids = (int[]) args.get(KeyConst.BOM_ID.getString());
            if(ids != null)
            {
                bomList = getFilteredBomList(ids, bomList);
            }
        }

        // All stage items are passed to getExportOrder, which sets the order in which BOMs are
        // written.
        List<BomItemFpo> listOfStageBOMItems = getBomItemRepository().findAllStageItems();
        List<BomFpo> exportOrderList = getExportOrder(bomList, listOfStageBOMItems);

        for (BomFpo bomFPO : exportOrderList) {
            BOM bom;
            try {
                bom = objectManager.getBom(bomFPO);
            } catch (final FbiException e) {
            FBLogger.error(e.getMessage(), e);
            continue;
            }
            StringRowData bomRow = new StringRowData(headerRow.size());
            bomRow.setColumnNames(headerRow);
            bomRow.set(COL_BOM_NUMBER, bom.getNum());
            bomRow.set(COL_BOM_DESCRIPTION, bom.getDescription());
            bomRow.set(COL_AUTO_CREATE_TYPE, bom.getAutoCreateType().getName());
            bomRow.set(COL_REVISION, bom.getRevision());
            bomRow.set(COL_QUICK_BOOKS_CLASS_NAME, getQbClassRepository().getFullQBClassName( bom.getQBClassId() ));
            bomRow.set(COL_BOM_NOTE, bom.getNote());
            bomRow.set(COL_BOM_URL, bom.getUrl());

            List<CustomField> customFields = bom.getCustomFieldList();
            for (CustomField customField : customFields) {
                // Custom field columns use the same "CF-" plus name form as the header, so values
                // land in the matching columns.
                bomRow.set("CF-" + customField.getName(), customField.getInfo());
            }

            List<BomItemFpo> bomItems = getBomItemRepository().findAllByBOMId(bom.getID());

            for (BomItemFpo bomItemFpo : bomItems) {
                BOMItem bomItem = objectManager.getBomItem(bomItemFpo);

                StringRowData itemRow = bomRow.clone();
                itemRow.set(COL_ITEM_TYPE, bomItem.getType().toString());
                itemRow.set(COL_ITEM_DESCRIPTION, bomItem.getDescription());
                if (bomItem.getPart() != null) {
                    itemRow.set(COL_PART, bomItem.getPart().getNum());
                } else {
                    itemRow.set(COL_PART, "");
                }

                // Notes export blank quantity and UOM, matching import, where a note needs no UOM.
                if (bomItem.getType() != BOMItemTypeConst.NOTE) {
                    itemRow.set(COL_QUANTITY, bomItem.getQty().toStringNoGrouping());
                    itemRow.set(COL_UOM, bomItem.getUOM().getCode());
                } else {
                    itemRow.set(COL_QUANTITY, "");
                    itemRow.set(COL_UOM, "");
                }
                itemRow.set(COL_IS_VARIABLE_QUANTITY, Boolean.valueOf(bomItem.isVariableQty()).toString());
                itemRow.set(COL_MIN_QUANTITY, bomItem.getQtyMin().toStringNoGrouping());
                itemRow.set(COL_MAX_QUANTITY, bomItem.getQtyMax().toStringNoGrouping());

                // Only items with a positive group ID, that is stored groups, export a group name
                // and prompt. The prompt is written on every row of a group, although import needs
                // it only on the first.
                if (bomItem.getGroupID() > 0) {
                    BOMItemGroup bomItemGroup = objectManager.getBomItemGroup(
                            getBomItemGroupRepository().findById(bomItem.getGroupID()));
                    itemRow.set(COL_OPTION_GROUP, bomItemGroup.getName());
                    itemRow.set(COL_OPTION_GROUP_PROMPT, bomItemGroup.getPrompt());
                } else {
                    itemRow.set(COL_OPTION_GROUP, "");
                    itemRow.set(COL_OPTION_GROUP_PROMPT, "");
                }
                itemRow.set(COL_IS_GROUP_DEFAULT, Boolean.valueOf(bomItem.isGroupDefault()).toString());
                itemRow.set(COL_PRICE_ADJUSTMENT, bomItem.getPriceAdjustment().toStringNoSymbolNoGrouping());
                itemRow.set(COL_IS_ONE_TIME_ITEM, Boolean.valueOf(bomItem.isOneTimeItem()).toString());
                itemRow.set(COL_IS_STAGE, Boolean.valueOf(bomItem.isStage()).toString());
                itemRow.set(COL_STAGE_BOM_NUMBER, bomItem.getStageBOMNum());
                itemRow.set(COL_CONFIGURATION_SORT_ORDER, Integer.toString(bomItem.getSortIDConfig()));

                exportedData.add(itemRow);
            }
        }

        return exportedData;
    }

    /**
     * Returns the same single header row for import and export; isImport does not change it.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
       List<StringRowData> headerList = new ArrayList<>();
       headerList.add(getHeaderRow());

       return headerList;
    }

    /**
     * Builds DEFAULT_HEADER followed by "CF-" plus each BOM custom field name, all upper-cased.
     * Import still recognises a file header in any case because its first cell is compared
     * ignoring case.
     */
    private StringRowData getHeaderRow() {
        List<String> headerDataList = new ArrayList(Arrays.asList(DEFAULT_HEADER));

        List<CustomField> customFieldList = objectManager.getCustomFields(RecordTypeConst.BOM.getId(), true);

        for (CustomField customField : customFieldList) {
            headerDataList.add("CF-" + customField.getName());
        }

        headerDataList.replaceAll(String::toUpperCase);

        return new StringRowData(headerDataList.toArray());
    }

}
