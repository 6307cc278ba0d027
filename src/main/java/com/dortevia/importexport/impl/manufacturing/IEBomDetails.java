/*
 * Imports and exports bill of materials definitions as CSV rows, where every row repeats the BOM
 * header columns and adds the columns of one item. On import, doImport stores the BOM item custom
 * field definitions in args and hands rows to the inherited doImportIterator, passing the injected
 * self reference so each BOM is imported through the Spring bean rather than through this
 * instance. importRow then consumes consecutive rows that share a BOM number, builds each item
 * with buildBomItem, and sorts, validates and saves the BOM. On export, doExport writes one row
 * per BOM item in the order chosen by getExportOrder. The counters bomSortConfig and groupId are
 * instance state that persists from row to row and from BOM to BOM.
 */
package com.dortevia.importexport.impl.manufacturing;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.manufacturing.LogicBom;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbo.impl.wo.BOMItemGroupImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import / Export to create and read BOM's
 *
 */
@FishbowlImport(name = "ImportBillOfMaterialsDetails")
@FishbowlExport(name = "ExportBillOfMaterialsDetails")
public class IEBomDetails extends IEBomBase
{
    public IEBomDetails() 
    {
        super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILENAME);
    }
    
    /* BOM header field definitions */
    public static final String COL_BOM_NUMBER = "BOM Number";
    public static final String COL_BOM_DESCRIPTION = "BOM Description";
    public static final String COL_AUTO_CREATE_TYPE = "Auto Create";
    public static final String COL_REVISION = "Revision";
    public static final String COL_QUICK_BOOKS_CLASS_NAME = "QuickBooks Class Name";
    public static final String COL_BOM_NOTE = "BOM Note";
    public static final String COL_BOM_URL = "BOM URL";

    /* BOM item field definitions */
    public static final String COL_ITEM_TYPE = "Item Type";
    public static final String COL_PART="Part Number"; // note is allowed to have empty part
    public static final String COL_QUANTITY="Quantity"; // note is allowed to have empty quantity
    public static final String COL_UOM="UOM"; // note is allowed to have empty UOM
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
     * BOM header columns; getHeaderRow places the BOM custom field columns right after these and
     * before the item columns.
     */
    public static final String[] DEFAULT_HEADER = 
    {
        COL_BOM_NUMBER,
        COL_BOM_DESCRIPTION,
        COL_AUTO_CREATE_TYPE,
        COL_REVISION,
        COL_QUICK_BOOKS_CLASS_NAME,
        COL_BOM_NOTE,
        COL_BOM_URL
    };

    /**
     * Item columns; getHeaderRow appends the item custom field columns after these.
     */
    public static final String[] DEFAULT_ITEM_HEADER = 
    {        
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
   private static final String IMPORT_DESCRIPTION =  "Create (or update) Bill of Material definitions.";
   private static final String INSTRUCTION_FILENAME = "/importexport/manufacturing/exportBomDetails.html";

    /**
     * Values of the "BOMActive" export argument; any other value exports both active and inactive
     * BOMs.
     */
    public static final int AS_ACTIVE_ONLY = 1;
    public static final int AS_INACTIVE_ONLY = 2;
    
    /**
     * Key under which doImport stores the item custom field definitions in args, for importRow to
     * read back.
     */
    private static final String KEY_ITEM_CUSTOM_FIELDS = "keyItemCustomFields";
    
    /**
     * Used to set Sort ID Config, initialized to 1 (1 based)
     */
    private int bomSortConfig = 1;

    /**
     * Temporary (negative) IDs for newly created item groups
     */
    private int groupId = -2;

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicBom logicBom;
    
    @Autowired
    private LogicQbClass logicQbClass;
    
    /**
     * Handed to doImportIterator so that importRow is called through the bean reference, not
     * through this instance.
     */
    @Autowired
    private IEBomDetails self;

    @SuppressWarnings( { "rawtypes", "unchecked" })
    @Override
    protected boolean doImport(Object input, Map args, Integer[] arr, boolean validate) throws FBException 
    {
        
        // Looked up once per import and shared with every importRow call through args; the
        // BOM-level list is passed to doImportIterator as a separate argument.
        List<CustomFieldFpo> itemCustomFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM_ITEM.getId(), true);
        args.put(KEY_ITEM_CUSTOM_FIELDS, itemCustomFieldFpoList);
      
        List<CustomFieldFpo> customFieldFPOList = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM.getId(), true);
        
        // The BOM number column is the grouping key, and the generated header supplies the
        // expected column names.
        return doImportIterator(input, args, COL_BOM_NUMBER, getHeaderRow().toArray(), self, customFieldFPOList, validate);
    }
    
    /**
     * Import one BOM: the given row and all following rows with the same BOM number.
     * 
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @FbNewTransactional
    @Override
    public void importRow(final ListIterator<StringRowData> iterator, 
                          final StringRowData row, 
                          final Map args, 
                          final StringRowData oRow, 
                          final List<CustomFieldFpo> customFieldFpoList) throws FBException 
    {
        final String bomNumber = row.getString(COL_BOM_NUMBER);
        // The number is the key used to find or create the BOM and to group the following rows, so
        // a blank value stops the import here.
        if (Util.isEmpty(bomNumber)) {
            throw new FBException("The bill of materials number is required.");
        }
        BOM bom;
        List<BOMItem> itemList;
        try {
            // Lookup failures are rethrown as FBException so that callers see a single exception
            // type.
            bom = objectManager.getBom(bomNumber);
        } catch (FbiException e) {
            throw new FBException(e.getMessage(), e);
        }
        // A new BOM has no stored items for buildBomItem to reuse, so the pool starts empty.
        if (bom == null) {
            bom = LogicBom.createNewBom();
            bom.setNum(bomNumber);
            itemList = new ArrayList<BOMItem>();
        } else {
            // For an existing BOM, the stored items become a pool that getItem can match rows
            // against, and the BOM's item and group lists are cleared. Only items named by the
            // incoming rows end up on the saved BOM, and the groups are rebuilt from the option
            // group columns.
            itemList = bom.getItems();
            bom.setItems(new ArrayList<BOMItem>());
            bom.setItemGroups(new ArrayList<BOMItemGroup>());
        }
        importBom(row, bom, customFieldFpoList);
        
        final List<CustomFieldFpo> itemCustomFieldFpoList = (List<CustomFieldFpo>) args.get(KEY_ITEM_CUSTOM_FIELDS);
        
        // Holds the group names that already have a default item in this BOM, so a second default
        // in the same group can be rejected.
        Set<String> groupOfDefaults = new TreeSet<String>();
        // The row that starts the BOM is also its first item row.
        BOMItem bomItem = buildBomItem(bom, itemList, row, groupOfDefaults, itemCustomFieldFpoList);
        bom.getItems().add(bomItem);

        while (iterator.hasNext()) {
            final StringRowData nRow = iterator.next();
            // Each row is given the first row's column names so that lookups by column name
            // resolve the same way for every row.
            nRow.setColumnNames(oRow); // For a possibly different arrangement of Columns in subsequent rows
            // Rows are grouped case-insensitively, so "B-1" followed by "b-1" feeds one BOM. A
            // later, non-adjacent block with the same number starts a new importRow call, which
            // fetches the saved BOM again.
            if (bomNumber.equalsIgnoreCase(nRow.getString(COL_BOM_NUMBER))) {
                // Advances the inherited line counter for each extra row consumed here.
                ++lineNumber;
                bomItem = buildBomItem(bom, itemList, nRow, groupOfDefaults, itemCustomFieldFpoList);
                //Checks done. Now add to list
                bom.getItems().add(bomItem);
            } else {
                try {
                    // Sorting runs before validation and saving. Any error is wrapped with the BOM
                    // number so the message names the BOM that failed.
                    sortSorts(bom);
                    validateBom(bom);
                    logicBom.saveBom(bom, false);                    
                } catch (FbiException | FBException e) {
                    throw new FBException(String.format("BOM Validation Error: BOM %s%n%s%n", bom.getNum(),
                        e.getMessage()), e);
                }
                // Steps back so that the caller's loop receives the next BOM's first row again.
                iterator.previous();
                return;
            }
        }
        // Reached when the input runs out; the last BOM in the file is saved here.
        try {
            sortSorts(bom);
            validateBom(bom);
            logicBom.saveBom(bom, false);
        } catch (FBException | FbiException e) {
            throw new FBException(String.format("BOM Validation Error: BOM %s%n%s%n", bom.getNum(),
                    e.getMessage()), e);
        }
    }
    
    private void importBom(StringRowData row, BOM bom, List<CustomFieldFpo> customFieldFpoList) throws FBException
    {
        // import header fields
        final String description = row.getString(COL_BOM_DESCRIPTION);
        // A blank description is rejected, for both new and existing BOMs.
        if (Util.isEmpty(description)) {
            throw new FBException("A bill of materials description is required.");
        }
        bom.setDescription(description);
        String rev = row.getString(COL_REVISION);
        // A blank revision is stored as "1".
        if (Util.isEmpty(rev)) {
            rev = "1";
        }
        bom.setRevision(rev);
        importAutoCreateType(row.get(COL_AUTO_CREATE_TYPE), bom);
        
        setBomClass(row.getString(COL_QUICK_BOOKS_CLASS_NAME), bom);
        
        bom.setNote(row.get(COL_BOM_NOTE));
        bom.setUrl(row.getString(COL_BOM_URL));
        
        // Custom Fields
        bom.setCustomFieldMap(IEUtil.getCustomFields("CF-", bom.getID() > 0, customFieldFpoList, row, bom.getCustomFieldMap()));
    }
    
    /**
     * Builds one item from a row, reusing a pooled item where getItem finds a match so that the
     * stored record keeps its ID. The checks run in column order, and the first failure throws
     * FBException. Group and default state is shared with the other rows of the same BOM through
     * the BOM's group list and groupOfDefaults.
     */
    private BOMItem buildBomItem(BOM bom, List<BOMItem> itemList, StringRowData row, Set<String> groupOfDefaults, List<CustomFieldFpo> itemCustomFieldFpoList) throws FBException
    {
        final String partNum = row.getString(COL_PART);
        BOMItem bomItem;
        String description;
        // The type text is mapped to a constant, and unknown or blank text yields null, which is
        // rejected.
        final BOMItemTypeConst itemType = BOMItemTypeConst.getConst(row.getString(COL_ITEM_TYPE));
        if (itemType == null) {
            throw new FBException("Bill of Materials Item Type is a required field.");
        }
        // The quantity is parsed for every type, including notes, whose quantity cell may be
        // empty.
        final Quantity qty = new Quantity(row.getString(COL_QUANTITY));
        final String uomCode = row.getString(COL_UOM);
        // UOM is required for every type except NOTE.
        if (Util.isEmpty(uomCode) && itemType != BOMItemTypeConst.NOTE) {
            throw new FBException("A unit of measure is required.");
        }
        bomItem = null;
        if (itemType != BOMItemTypeConst.NOTE) {
            // Notes are never matched to stored items, so each note row creates a new item.
            bomItem = getItem(partNum, uomCode, qty, itemList);
        }  
        if (bomItem == null) {
            bomItem = new BOMItemImpl();
        }
        bomItem.setType(itemType);
        // For a new BOM this is whatever ID createNewBom assigned.
        bomItem.setBomID(bom.getID());
        
        description = row.getString(COL_ITEM_DESCRIPTION);
        if (Util.isEmpty(description)) {
            throw new FBException("An item description is required.");
        }
        bomItem.setDescription(description);
        
        // Item custom fields with the "CFI-" prefix are read only for these four types; other
        // types keep their existing map unchanged.
        if (itemType == BOMItemTypeConst.FINISHED_GOOD
            || itemType == BOMItemTypeConst.RAW_GOOD 
            || itemType == BOMItemTypeConst.REPAIR 
            || itemType == BOMItemTypeConst.REPAIR_FG) 
        {
            bomItem.setCustomFieldMap(IEUtil.getCustomFields("CFI-", bomItem.getID() > 0, itemCustomFieldFpoList, row, bomItem.getCustomFieldMap()));
        }
        
        //Part. If type is NOTE, part is not required
        if (itemType != BOMItemTypeConst.NOTE) {
            // An unknown or blank part number yields null and fails the row, for every non-note
            // type.
            final PartSearchImpl partSearch = LogicPart.getPart(partNum);
            if (partSearch == null) {
                throw new FBException("Part is a required column for type " + itemType.toString());
            }
            bomItem.setPartId(partSearch.getId());
        }

        // Quantity and UOM are set through helpers in the base class; the UOM is resolved from its
        // code.
        setItemQty(bomItem, qty);
        
        setItemUom(objectManager, bomItem, uomCode);

        // Variable quantity
        final boolean isVariable = valueOfBoolean(row.get(COL_IS_VARIABLE_QUANTITY), COL_IS_VARIABLE_QUANTITY);
        bomItem.setVariableQty(isVariable);
        // For a variable item, min and max are read and checked against the item quantity before
        // they are stored. The zero-quantity check below applies only to non-variable items.
        if (isVariable) {
            final Quantity minQty = new Quantity(row.getString(COL_MIN_QUANTITY));
            final Quantity maxQty = new Quantity(row.getString(COL_MAX_QUANTITY));
            LogicBom.validateBomItemQuantities(bomItem.getQty(), minQty, maxQty);
            bomItem.setQtyMin(minQty);
            bomItem.setQtyMax(maxQty);
        } else if (bomItem.getQty().isZero() && itemType != BOMItemTypeConst.NOTE) {
            throw new FBException("The Quantity must be greater than zero.");
        }
            
        final String itemGroup = row.getString(COL_OPTION_GROUP);
        // A reused item's stored group ID is dropped, so a blank cell leaves the item ungrouped.
        final int storedGroupId = bomItem.getGroupID();
        bomItem.setGroupID(0);
        if (!Util.isEmpty(itemGroup)) {
            // Matches by exact, case-sensitive name against the groups built so far for this BOM,
            // so "Color" and "color" become two groups.
            for (BOMItemGroup group : bom.getItemGroups()) {
                if (group.getName().equals(itemGroup)) {
                    bomItem.setGroupID(group.getID());
                    break;
                }
            }
            // A new group is made when no group of that name has been built yet. A reused item's
            // stored group ID is kept as the ID when that stored group has this name, so the saved
            // group stays the same record.
            if (bomItem.getGroupID() == 0) {
                // The prompt is required only on the row that creates the group; later rows in the
                // same group may leave it blank.
                final String itemGroupPrompt = row.getString(COL_OPTION_GROUP_PROMPT);
                if (itemGroupPrompt == null || itemGroupPrompt.isEmpty()) {
                    throw new FBException(COL_OPTION_GROUP_PROMPT + " is required.");
                }
                // setup new BOMItemGroup and purposefully give it a bogus ID
                BOMItemGroup bomItemGroup = new BOMItemGroupImpl();
                bomItemGroup.setName(itemGroup);
                bomItemGroup.setPrompt(itemGroupPrompt);
                // New groups get decreasing negative IDs, for example -2 for the first and -3 for
                // the next. groupId is not reset between BOMs, so the values keep falling across
                // the whole import.
                int dbGroupId = groupId;
                if (storedGroupId > 0 && itemGroup.equals(getBomItemGroupRepository().findById(storedGroupId).getName())) {
                    dbGroupId = storedGroupId;
                }
                bomItemGroup.setID(dbGroupId);
                // Groups are numbered in order of first appearance. With two groups already built,
                // the new group gets sort order 3.
                bomItemGroup.setSortOrder(bom.getItemGroupsSize() + 1);
                bomItem.setGroupID(dbGroupId);
                bom.getItemGroups().add(bomItemGroup);
                // The counter is decremented even when the stored ID was used, so temporary IDs
                // are never handed out twice.
                --groupId;
            }
            // set group default flag
            final boolean isGroupDefault = valueOfBoolean(row.get(COL_IS_GROUP_DEFAULT), COL_IS_GROUP_DEFAULT);
            bomItem.setGroupDefault(isGroupDefault);
            // Resolves the name through the item's group ID, which was set above by either the
            // lookup or the new group.
            final String groupName = bom.getItemGroup(bomItem.getGroupID()).getName();
            // If two rows in group "Color" are both marked default, the first adds "Color" to the
            // set and the second throws.
            if (isGroupDefault && groupOfDefaults.contains(groupName) == false) {
                groupOfDefaults.add(groupName);
            } else if (isGroupDefault && groupOfDefaults.contains(groupName)) {
                throw new FBException("Group " + groupName + " already has a default part.");                    
            }
        }
        // Finished goods carry no price adjustment, so any value in that column is ignored for
        // them.
        if (itemType == BOMItemTypeConst.FINISHED_GOOD || itemType == BOMItemTypeConst.REPAIR_FG) {
            bomItem.setPriceAdjustment(Money.ZERO);
        } else {
            bomItem.setPriceAdjustment(new Money(row.getString(COL_PRICE_ADJUSTMENT)));
        }
        final boolean isOneTimeItem = valueOfBoolean(row.get(COL_IS_ONE_TIME_ITEM), COL_IS_ONE_TIME_ITEM);
        bomItem.setOneTimeItem(isOneTimeItem);

        final boolean isStage = valueOfBoolean(row.get(COL_IS_STAGE), COL_IS_STAGE);
        // The stage flag is rejected on any type other than RAW_GOOD.
        if (itemType != BOMItemTypeConst.RAW_GOOD && isStage) {
            throw new FBException("Only raw goods can be set as a stage.");
        }
        bomItem.setStage(isStage);
        if (isStage) {
            try {
                // The stage BOM is looked up by number and must already exist; a null result fails
                // the row.
                final BOM stageBOM = objectManager.getBom(row.getString(COL_STAGE_BOM_NUMBER));
                if (stageBOM == null) {
                    throw new FBException("Stage Bill of Materials cannot be found: " + row.getString(COL_STAGE_BOM_NUMBER));
                }
                final List<BOMItem> items = stageBOM.getItems();
                boolean hasFinishedGood = false;
                // The stage BOM qualifies if any of its items, of any type, has a part number that
                // matches this item's part, ignoring case.
                String bomPartNum = bomItem.getPartSearch().getNumber();
                for (BOMItem item : items) {
                    PartSearchImpl itemPartSearch = item.getPartSearch();
                    if (itemPartSearch != null
                        && itemPartSearch.getNumber().equalsIgnoreCase(bomPartNum)) {
                        hasFinishedGood = true;
                        break;
                    }
                }
                if (hasFinishedGood == false) {
                    throw new FBException("The stage Bill of Materials must contain a finished good of " + bomPartNum);
                }
                // The stage BOM's ID, number and description are copied onto the item, so export
                // can write the number without another lookup.
                bomItem.setStageBOMID(stageBOM.getID());
                bomItem.setStageBOMNum(stageBOM.getNum());
                bomItem.setStageBOMDescription(stageBOM.getDescription());
            } catch (FbiException e) {
                throw new FBException(e.getMessage(), e);
            }
        }
        // Bom Sort Config
        Integer sortConfig = row.getInteger(COL_CONFIGURATION_SORT_ORDER);
        // A blank or negative value takes the next value of the counter, and zero is kept as
        // given. With the values blank, 7, blank, the items get 1, 7, 2, because explicit values
        // do not advance the counter. The counter also continues across BOMs.
        if (sortConfig == null || sortConfig < 0) {
            sortConfig = bomSortConfig++;
        }
        bomItem.setSortIDConfig(sortConfig);
        
        return bomItem;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected List<StringRowData> doExport(Map args, Integer[] arr) 
    {
        //Header Row
        StringRowData headerRow = getHeaderRow();
        
        final List<StringRowData> exportedData = new ArrayList<StringRowData>();
        exportedData.add(headerRow);
                
        List<BomFpo> bomList;
        // "BOMActive" selects the active or inactive BOMs; when it is absent or holds another
        // value, all BOMs are exported.
        if (args.containsKey("BOMActive")) {
            int active = (Integer) args.get("BOMActive");
            if (active == AS_ACTIVE_ONLY) {
                bomList = getBomRepository().findAllByActiveFlag(true);
            } else if (active == AS_INACTIVE_ONLY) {
                bomList = getBomRepository().findAllByActiveFlag(false);
            } else {
                //find all
                bomList = getBomRepository().findAll();
            }
        } else {
            //find all
            bomList = getBomRepository().findAll();
        }
        
        // if a bomID is set, filter the bomList.
        if (args.containsKey(KeyConst.BOM_ID.getString())) {
            // A null array leaves the list unfiltered.
            int[] ids = (int[]) args.get(KeyConst.BOM_ID.getString());
            if (ids != null) {
                bomList = getFilteredBomList(ids, bomList);
            }
        }        
        
        // All stage items are passed to getExportOrder together with the selected BOMs, and the
        // returned list fixes the order in which BOMs are written.
        List<BomItemFpo> listOfStageBOMItems = getBomItemRepository().findAllStageItems();
        final List<BomFpo> exportOrderList = getExportOrder(bomList, listOfStageBOMItems);
        
        for (BomFpo bomFPO : exportOrderList) {
            BOM bom;
            try {
                // A BOM that fails to load is logged and skipped, so the rest of the export still
                // runs.
                bom = objectManager.getBom(bomFPO);
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
                continue;
            }
            //New row using the header row's column names.
            StringRowData bomRow = new StringRowData(headerRow.size());
            // The BOM row takes its column names from the header row so that set by column name
            // resolves.
            bomRow.setColumnNames(headerRow);
            bomRow.set(COL_BOM_NUMBER, bom.getNum());
            bomRow.set(COL_BOM_DESCRIPTION, bom.getDescription());
            bomRow.set(COL_AUTO_CREATE_TYPE, bom.getAutoCreateType().getName());
            bomRow.set(COL_REVISION, bom.getRevision());
            bomRow.set(COL_QUICK_BOOKS_CLASS_NAME, logicQbClass.getFullQbClassName(bom.getQBClassId()));
            bomRow.set(COL_BOM_NOTE, bom.getNote());
            // bomRow itself is never added to the output; a BOM with no items therefore produces
            // no rows.
            bomRow.set(COL_BOM_URL, bom.getUrl());
            
            //Export Custom Fields for bom data.
            IEUtil.exportCustomFields(bomRow, bom.getCustomFieldMap());
            
            //Bom items
            List<BomItemFpo> bomItems = getBomItemRepository().findAllByBomId(bom.getID());
        
            for(BomItemFpo bomItemFpo : bomItems){    
                BOMItem bomItem = objectManager.getBomItem(bomItemFpo);
                // Each item row starts as a copy of the BOM row, so the header values are repeated
                // on every row, matching how importRow groups rows by BOM number.
                StringRowData itemRow = bomRow.clone();        
                itemRow.set(COL_ITEM_TYPE, bomItem.getType().toString());
                itemRow.set(COL_ITEM_DESCRIPTION, bomItem.getDescription());
                final PartSearchImpl partSearch = bomItem.getPartSearch();
                if (partSearch != null) {
                    itemRow.set(COL_PART, partSearch.getNumber());
                } else {
                    itemRow.set(COL_PART, "");
                }
                // Notes are written with blank quantity and UOM, which import accepts for notes
                // only.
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
                // Only a positive group ID is looked up; otherwise both group columns are written
                // blank.
                if (bomItem.getGroupID() > 0) {
                    BOMItemGroup bomItemGroup = objectManager.getBomItemGroup(getBomItemGroupRepository().findById(bomItem.getGroupID()));
                    itemRow.set(COL_OPTION_GROUP, bomItemGroup.getName());
                    itemRow.set(COL_OPTION_GROUP_PROMPT, bomItemGroup.getPrompt());
                } else {
                    itemRow.set(COL_OPTION_GROUP, "");
                    itemRow.set(COL_OPTION_GROUP_PROMPT, "");
                }
                itemRow.set(COL_IS_GROUP_DEFAULT, Boolean.valueOf(bomItem.isGroupDefault()).toString());
                // Money is written without a currency symbol or grouping, so the value can be
                // parsed again on import.
                itemRow.set(COL_PRICE_ADJUSTMENT, bomItem.getPriceAdjustment().toStringNoSymbolNoGrouping());
                itemRow.set(COL_IS_ONE_TIME_ITEM, Boolean.valueOf(bomItem.isOneTimeItem()).toString());
                itemRow.set(COL_IS_STAGE, Boolean.valueOf(bomItem.isStage()).toString());
                itemRow.set(COL_STAGE_BOM_NUMBER, bomItem.getStageBOMNum());
                itemRow.set(COL_CONFIGURATION_SORT_ORDER, Integer.toString(bomItem.getSortIDConfig()));
                
                //Export Custom Fields for the bom item data.
                IEUtil.exportCustomFields("CFI-", itemRow, bomItem.getCustomFieldMap());
                
                exportedData.add(itemRow);
            }
        }

        return exportedData;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public List<StringRowData> getDefaultHeader(boolean forImport)
    {        
        // The same single header row is returned whether or not forImport is set.
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(getHeaderRow());
        return headerList;
    }
    
    /**
     * Builds the column list in this order: BOM columns, then "CF-" plus each BOM custom field
     * name, then item columns, then "CFI-" plus each item custom field name. All names are then
     * uppercased, so a field named "Color" becomes "CF-COLOR". The lists are fetched again on
     * every call, so the columns follow the current custom field definitions.
     */
    private StringRowData getHeaderRow()
    {
        //Default headers
        List<String> headerDataList = new ArrayList<String>(Arrays.asList(DEFAULT_HEADER));
        
        //Add bom custom fields
        for(CustomFieldFpo customFieldFpo : getCustomFieldRepository().findByTableId(RecordTypeConst.BOM.getId(), true)){
            headerDataList.add("CF-" + customFieldFpo.getName());
        } 
        
        headerDataList.addAll(Arrays.asList(DEFAULT_ITEM_HEADER));
        
        //Add bom item custom fields
        for(CustomFieldFpo itemCustomFieldFpo : getCustomFieldRepository().findByTableId(RecordTypeConst.BOM_ITEM.getId(), true)){
            headerDataList.add("CFI-" + itemCustomFieldFpo.getName());
        } 
        
        //convert to upper
        headerDataList.replaceAll(String::toUpperCase);
               
        return new StringRowData(headerDataList.toArray());
    }
}
