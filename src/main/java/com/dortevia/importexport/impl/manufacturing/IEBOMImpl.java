/*
 * Imports and exports bills of materials as CSV rows in which each BOM row is followed by the Item
 * rows that belong to it, under two header rows: one for BOM rows and one for Item rows. Both
 * header rows start from the fixed column arrays and gain a DL- column per active location group
 * and a CF- or CFI- column per custom field; doImport, doExport and getDefaultHeader each build
 * them the same way. On import, doImport builds the headers and passes them, with the injected
 * self, to doImportIterator. importRow, called on a BOM row, walks the iterator forward over item
 * rows, building each with buildBomItem, until the next BOM row or the end. The fields
 * bomSortConfig, groupId and groupOfDefaults carry per-BOM state between importRow and
 * buildBomItem, so one BOM's items must be built in sequence after their BOM row.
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
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.impl.wo.BOMItemGroupImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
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
 * Expects rows laid out as a row whose Flag is BOM followed by zero or more rows whose Flag is
 * Item; importRow rejects any other flag.
 */
@FishbowlImport(name = "ImportBillOfMaterials")
@FishbowlExport(name = "ExportBillOfMaterials")
public class IEBOMImpl extends IEBomBase {

	public static final String COL_FLAG = "Flag";

	public static final String COL_NUMBER = "Number";

	public static final String COL_DESCRIPTION = "Description";

	public static final String COL_TYPE = "Type";

	public static final String COL_REVISION = "Revision";

	public static final String COL_AUTO_CREATE_TYPE = "AutoCreateType";

	public static final String COL_QUICK_BOOKS_CLASS_NAME = "QuickBooksClassName";

	public static final String COL_NOTE = "Note";

	public static final String COL_URL = "URL";

	public static final String COL_PART = "Part";

	public static final String COL_QUANTITY = "Quantity";

	public static final String COL_UOM = "UOM";

	public static final String COL_IS_VARIABLE_QUANTITY = "IsVariableQuantity";

	public static final String COL_MIN_QUANTITY = "MinQuantity";

	public static final String COL_MAX_QUANTITY = "MaxQuantity";

	public static final String COL_OPTION_GROUP = "OptionGroup";

	public static final String COL_OPTION_GROUP_PROMPT = "OptionGroupPrompt";

	public static final String COL_IS_GROUP_DEFAULT = "IsGroupDefault";

	public static final String COL_PRICE_ADJUSTMENT = "PriceAdjustment";

	public static final String COL_IS_ONE_TIME_ITEM = "IsOneTimeItem";

	public static final String COL_IS_STAGE = "IsStage";

	public static final String COL_STAGE_BOMNUMBER = "StageBOMNumber";

	public static final String COL_CONFIGURATION_SORT_ORDER = "ConfigurationSortOrder";

	/**
	 * Fixed leading columns of a BOM row. Import and export append a DL- column for each active
	 * location group and a CF- column for each BOM custom field after these, so reordering here
	 * changes the file layout in both directions.
	 */
	public static final String[] DEFAULT_BILL_OF_MATERIALS_HEADER = new String[] { COL_FLAG, COL_NUMBER,
			COL_DESCRIPTION, COL_REVISION, COL_AUTO_CREATE_TYPE, COL_QUICK_BOOKS_CLASS_NAME, COL_NOTE, COL_URL };

	/**
	 * Fixed leading columns of an Item row, followed by one CFI- column per BOM item custom field.
	 * Flag comes first, which importRow relies on when it reads column 0.
	 */
	public static final String[] DEFAULT_BILL_OF_MATERIALS_ITEM_HEADER = new String[] { COL_FLAG, COL_DESCRIPTION,
			COL_TYPE, COL_PART, COL_QUANTITY, COL_UOM, COL_IS_VARIABLE_QUANTITY, COL_MIN_QUANTITY, COL_MAX_QUANTITY,
			COL_OPTION_GROUP, COL_OPTION_GROUP_PROMPT, COL_IS_GROUP_DEFAULT, COL_PRICE_ADJUSTMENT, COL_IS_ONE_TIME_ITEM,
			COL_IS_STAGE, COL_STAGE_BOMNUMBER, COL_CONFIGURATION_SORT_ORDER };

	private static final String DEFAULT_FILENAME = "BOMs.csv";
	private static final String EXPORT_DESCRIPTION = "Export Bill of Material definitions.";

	private static final String IMPORT_DESCRIPTION = "Create (or update) Bill of Material definitions.";

	private static final String INSTRUCTION_FILENAME = "/importexport/manufacturing/exportBOM.html";

	/**
	 * Values of the optional BOMActive export argument; any other value, or no argument, exports
	 * every BOM.
	 */
	public static final int AS_ACTIVE_ONLY = 1;
	public static final int AS_INACTIVE_ONLY = 2;
	/**
	 * Prefix of the per-location-group default pick location columns; the suffix is the group name
	 * and the cell holds a location name within that group.
	 */
	public static final String DEFAULT_LOCATION_PREFIX = "DL-";

	/**
	 * Keys under which doImport stores the location groups and item custom fields in args for
	 * importRow to read back; the stored location group list includes inactive groups.
	 */
	private static final String KEY_LOCATION_GROUPS = "keyLocationGroups";
	private static final String KEY_ITEM_CUSTOM_FIELDS = "keyItemCustomFields";

	/**
	 * Names of option groups that already have a default item in the BOM being imported. Static,
	 * so it is shared by every instance; doImport resets it at the start and importRow resets it
	 * when the next BOM row arrives.
	 */
	private static Set<String> groupOfDefaults;

	/**
	 * Next configuration sort order given to items without a usable ConfigurationSortOrder value;
	 * reset to 1 at each BOM row.
	 */
	private int bomSortConfig = 1;

	/**
	 * Next temporary id for a newly created option group, counting down from -2; reset when
	 * importRow meets the next BOM row.
	 */
	private int groupId = -2;

	@Autowired
	private ObjectManager objectManager;

	@Autowired
	private LogicBom logicBom;

	@Autowired
	private LogicQbClass logicQbClass;

	/**
	 * The bean's own Spring reference, passed to doImportIterator instead of this so that calls
	 * made through it reach the managed bean, where annotations such as FbNewTransactional on
	 * importRow can apply.
	 */
	@Autowired
	private IEBOMImpl self;

	public IEBOMImpl() {
		super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILENAME);
	}

	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine)
			throws FBException {
		// BOM header built the same way as in doExport and getDefaultHeader, so exported files
		// come back with matching columns.
		List<String> bomHeaderList = new ArrayList<>(Arrays.asList(DEFAULT_BILL_OF_MATERIALS_HEADER));

		// All location groups go into args, but only active ones get a DL- column here, while
		// importRow loops over the full list.
		List<LocationGroupFpo> locationGroups = getLocationGroupRepository().findAll();
		for (LocationGroupFpo lgRecord : locationGroups) {
			if (lgRecord.isActiveFlag())
				bomHeaderList.add(DEFAULT_LOCATION_PREFIX + lgRecord.getName());
		}
		// Put location groups in args
		args.put(KEY_LOCATION_GROUPS, locationGroups);

		List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM.getId(),
				true);

		for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
			bomHeaderList.add("CF-" + customFieldFpo.getName());
		}
		// Each import starts with no group defaults recorded.
		groupOfDefaults = new TreeSet<>();

		// Check custom fields
		List<String> bomItemHeaderList = new ArrayList<>(Arrays.asList(DEFAULT_BILL_OF_MATERIALS_ITEM_HEADER));

		List<CustomFieldFpo> itemCustomFieldFpoList = getCustomFieldRepository()
				.findByTableId(RecordTypeConst.BOM_ITEM.getId(), true);

		for (CustomFieldFpo itemCustomFieldFpo : itemCustomFieldFpoList) {
			bomItemHeaderList.add("CFI-" + itemCustomFieldFpo.getName());
		}
		// Put custom fields in args
		args.put(KEY_ITEM_CUSTOM_FIELDS, itemCustomFieldFpoList);

		// Both header arrays, the BOM custom field definitions and self are passed on to
		// doImportIterator, with commitEachLine forwarded unchanged.
		return doImportIterator(data, args, COL_FLAG, bomHeaderList.toArray(new String[0]),
				bomItemHeaderList.toArray(new String[0]), self, customFieldFpoList, commitEachLine);
	}

	/**
	 * Imports one BOM row and then consumes the following Item rows until the next BOM row or the
	 * end of input, saving the BOM once with all its items. On meeting the next BOM row it saves,
	 * resets per-BOM state and steps the iterator back one row, so that row is read again as the
	 * start of the next BOM. Any invalid row throws FBException before the save.
	 */
	@Override
	@FbNewTransactional
	public void importRow(ListIterator<StringRowData> iterator, StringRowData rowData, Map args, StringRowData header,
			List<CustomFieldFpo> customFieldFpoList) throws FBException {
		// Two row types: BOM and Item. The iterator changes from line to line
		if (!"BOM".equalsIgnoreCase(rowData.get(COL_FLAG)))
			throw new FBException("Expected flag 'BOM', but found '" + rowData.get(COL_FLAG) + "'");

		// Item sort orders restart at 1 for every BOM.
		bomSortConfig = 1;

		String bomNumber = rowData.getString(COL_NUMBER);
		if (Util.isEmpty(bomNumber))
			throw new FBException("The bill of materials number is required.");

		List<BOMItem> itemList = new ArrayList<>();
		BOM bom;
		try {
			bom = objectManager.getBom(bomNumber);
			if (bom != null) {
				// An existing BOM sets its stored items aside in itemList so buildBomItem can
				// reuse matching ones, and starts with empty item and group lists so the file
				// alone defines its contents.
				itemList = bom.getItems();
				bom.setItems(new ArrayList<>());
				bom.setItemGroups(new ArrayList<>());
			}
		} catch (FbiException e) {
			throw new FBException(e.getMessage(), e);
		}

		// No BOM with this number exists, so a new one is created under the given number.
		if (bom == null) {
			bom = LogicBom.createNewBom();
			bom.setNum(bomNumber);
		}

		// checking information
		String description = rowData.getString(COL_DESCRIPTION);
		if (Util.isEmpty(description))
			throw new FBException("A bill of materials description is required.");
		bom.setDescription(description);
		String rev = rowData.getString(COL_REVISION);
		if (Util.isEmpty(rev)) {
			// A blank revision defaults to 1.
			rev = "1";
		}
		bom.setRevision(rev);

		importAutoCreateType(rowData.get(COL_AUTO_CREATE_TYPE), bom);
		setBomClass(rowData.getString(COL_QUICK_BOOKS_CLASS_NAME), bom);
		bom.setNote(rowData.get(COL_NOTE));
		bom.setUrl(rowData.getString(COL_URL));

		// Set default locations
		List<Location> defaultLocations = new ArrayList<>();
		// A location column names a location inside its group; the full lookup name is the group
		// name, the system delimiter, then the cell value.
		for (LocationGroupFpo locationGroupFpo : (List<LocationGroupFpo>) args.get(KEY_LOCATION_GROUPS)) {
			String lgValue = rowData.getString(DEFAULT_LOCATION_PREFIX + locationGroupFpo.getName());
			
			
			// A missing or empty location column (as the export writes it for a bill without a
			// default location there) is skipped; a name that matches no location is an error.
			if (!Util.isEmpty(lgValue)) {
				String lgDelimiter = SystemPropertyConst.LOCATION_LOCGROUP_DELIMETER.getString();
				Location location = null;
				try {
					location = objectManager.getLocation(locationGroupFpo.getName() + lgDelimiter + lgValue);
				} catch (FbiException e) {
					throw new FBException(e);
				}
				
				if (location != null)
					defaultLocations.add(location);
			}
		}
		// Default pick locations are replaced only when at least one was found, so an existing BOM
		// keeps its current ones when every DL- cell is empty.
		if (!Util.isEmpty(defaultLocations))
			bom.setDefaultPickLocations(defaultLocations);

		// Set custom fields
		bom.setCustomFieldMap(IEUtil.getCustomFields("CF-",
				bom.getID() > 0, customFieldFpoList, rowData, bom.getCustomFieldMap()));

		// Item rows
		bom.setItems(new ArrayList<>());
		List<CustomFieldFpo> itemCustomFieldFpoList = (List<CustomFieldFpo>) args.get(KEY_ITEM_CUSTOM_FIELDS);
		while (iterator.hasNext()) {
			StringRowData itemRow = iterator.next();
			// Column names must be set before the Flag column can be read by name.
			itemRow.setColumnNames(header);
			if ("BOM".equalsIgnoreCase(itemRow.get(COL_FLAG))) {
				sortSorts(bom);
				validateBom(bom);
				try {
					// The BOM is saved only after all its item rows have been built, sorted and
					// validated.
					logicBom.saveBom(bom, false);
				} catch (FbiException e) {
					throw new FBException(e);
				}
				
				// Bom is done, move the iterator back one so it will
				// process this row again
				groupId = -2;
				groupOfDefaults = new TreeSet<>();
				iterator.previous();
				return;
			} else if (!"Item".equalsIgnoreCase(itemRow.get(0))) {
				throw new FBException("Flag unknown: " + itemRow.get(COL_FLAG));
			}

			BOMItem bomItem = buildBomItem(bom, itemList, itemRow, itemCustomFieldFpoList);

			bom.getItems().add(bomItem);
		}
		// End of input: the last BOM is saved the same way, with no step back.
		sortSorts(bom);
		validateBom(bom);
		try {
			logicBom.saveBom(bom, false);
		} catch (FbiException e) {
			throw new FBException(e);
		}
		
	}

	/**
	 * Builds one BOMItem from an Item row, reusing a stored item of the same BOM when getItem
	 * finds a match and otherwise creating a new one. Reads and updates bomSortConfig, groupId and
	 * groupOfDefaults, so rows must be passed in file order.
	 */
	private BOMItem buildBomItem(BOM bom, List<BOMItem> itemList, StringRowData row,
			List<CustomFieldFpo> itemCustomFieldFpoList) throws FBException {
		// Advances the inherited line counter once per item row.
		lineNumber++;
		String partNum = row.getString(COL_PART);
		BOMItemTypeConst itemType = BOMItemTypeConst.getConst(row.getString(COL_TYPE));
		if (itemType == null)
			throw new FBException("Bill of Materials Item Type is a required field.");

		// Quantity is parsed before the type checks because getItem matches on it along with part
		// and UOM.
		Quantity qty = new Quantity(row.getString(COL_QUANTITY));
		String uomCode = row.getString(COL_UOM);
		if (Util.isEmpty(uomCode) && itemType != BOMItemTypeConst.NOTE)
			throw new FBException("A unit of measure is required.");

		// Try to find an existing item that matches on part, UOM and quantity
		BOMItem bomItem = null;

		if (itemType != BOMItemTypeConst.NOTE) {
			// Note items are always created fresh; other types try to reuse a stored item so it
			// keeps its ID.
			bomItem = getItem(partNum, uomCode, qty, itemList);
		}

		if (bomItem == null) {
			bomItem = new BOMItemImpl();
		}
		
		bomItem.setType(itemType);
		// Links the item to the parent BOM's ID, whether or not the BOM is already stored.
		bomItem.setBomID(bom.getID());

		// Description
		String description = row.getString(COL_DESCRIPTION);
		if (description != null && !description.isEmpty()) {
			bomItem.setDescription(description);
		} else {
			throw new FBException("An item description is required.");
		}

		// If the types of the bom item supports custom fields check the import columns
		if (itemType == BOMItemTypeConst.FINISHED_GOOD || itemType == BOMItemTypeConst.RAW_GOOD
				|| itemType == BOMItemTypeConst.REPAIR || itemType == BOMItemTypeConst.REPAIR_FG) {
			// The ID test tells IEUtil whether the item is already stored, and its current map is
			// passed in to be updated.
			bomItem.setCustomFieldMap(IEUtil.getCustomFields("CFI-",
					bomItem.getID() > 0, itemCustomFieldFpoList, row, bomItem.getCustomFieldMap()));
		}

		// Part
		if (itemType != BOMItemTypeConst.NOTE) {
			// Every type other than note must name a part that the lookup finds.
			PartSearchImpl partSearch = LogicPart.getPart(partNum);
			if (partSearch != null) {
				bomItem.setPartId(partSearch.getId());
			} else {
				throw new FBException("Part is a required column for type " + itemType.toString());
			}
		}

		// Quantity and UOM
		setItemQty(bomItem, qty);

		setItemUom(objectManager, bomItem, uomCode);

		// Variable quantity item
		boolean isVariable = valueOfBoolean(row.get(COL_IS_VARIABLE_QUANTITY), COL_IS_VARIABLE_QUANTITY);
		bomItem.setVariableQty(isVariable);
		if (isVariable) {
			Quantity minQty = new Quantity(row.getString(COL_MIN_QUANTITY));
			Quantity maxQty = new Quantity(row.getString(COL_MAX_QUANTITY));
			// For variable items the minimum and maximum are checked against the base quantity
			// before they are stored.
			LogicBom.validateBomItemQuantities(bomItem.getQty(), minQty, maxQty);
			bomItem.setQtyMin(minQty);
			bomItem.setQtyMax(maxQty);
		} else {
			// Not a variable item. If the quantity is zero that is an error. A note type can
			// have zero qty
			if (bomItem.getQty().isZero() && itemType != BOMItemTypeConst.NOTE)
				throw new FBException("The Quantity must be greater than zero.");
		}
		
		// Option group
		String itemGroup = row.getString(COL_OPTION_GROUP);
		if (itemGroup != null && !itemGroup.isEmpty()) {

			// Groups on the BOM at this point are only those created by earlier rows of this
			// import, since importRow cleared the groups of a loaded BOM.
			for (BOMItemGroup group : bom.getItemGroups()) {
				if (group.getName().equals(itemGroup)) {
					bomItem.setGroupID(group.getID());
					break;
				}
			}

			// A group id of 0 means no existing group matched by name. A nonzero id that
			// bom.getItemGroup cannot find is a stale id from the old item, because the BOM's
			// groups were cleared when it was loaded; the group is rebuilt under that id only when
			// the stored group has this row's name.
			if (bomItem.getGroupID() == 0 || bom.getItemGroup(bomItem.getGroupID()) == null) {

				// item not found so create a new group
				// set name and prompt
				String itemGroupPrompt = row.getString(COL_OPTION_GROUP_PROMPT);
				if (itemGroupPrompt == null || itemGroupPrompt.isEmpty()) {
					throw new FBException("Option Group Prompt is required.");
				}

				BOMItemGroup bomItemGroup = new BOMItemGroupImpl();
				bomItemGroup.setName(itemGroup);
				bomItemGroup.setPrompt(itemGroupPrompt);

				// New groups get temporary negative ids counting down from -2 (-2, -3, -4, ...) so
				// they never clash with stored ids, which are positive, or with 0, which means no
				// group. An existing positive id of a stored group with the same name is reused
				// instead.
				int dbGroupId = groupId;
				// groupId decrements even when a stored id is reused: if the first new group gets
				// -2, the second reuses stored id 7, the third gets -4.
				if (bomItem.getGroupID() > 0 && itemGroup.equals(getBomItemGroupRepository()
						.findById(bomItem.getGroupID()).getName())) {
					dbGroupId = bomItem.getGroupID();
				}

				bomItemGroup.setID(dbGroupId);
				// Sort order follows creation order: the first group gets 1, the second 2.
				bomItemGroup.setSortOrder(bom.getItemGroupsSize() + 1);

				bomItem.setGroupID(dbGroupId);
				bom.getItemGroups().add(bomItemGroup);
				groupId--;
			}

			// In group default
			boolean isGroupDefault = valueOfBoolean(row.get(COL_IS_GROUP_DEFAULT), COL_IS_GROUP_DEFAULT);

			bomItem.setGroupDefault(isGroupDefault);

			// get group name to check for group defaults
			String groupName = bom.getItemGroup(bomItem.getGroupID()).getName();
			// Only one item per option group may be the default; a second default in the same
			// group fails the row.
			if (isGroupDefault && !groupOfDefaults.contains(groupName)) {
				groupOfDefaults.add(groupName);
			} else if (isGroupDefault && groupOfDefaults.contains(groupName)) {
				throw new FBException("Group " + groupName + " already has a default part.");
			}
		} else {
			// A row without an option group clears any group a reused item had.
			bomItem.setGroupID(0);
		}

		// Finished goods and repair finished goods always get a zero price adjustment; the column
		// is ignored for them.
		if (itemType == BOMItemTypeConst.FINISHED_GOOD || itemType == BOMItemTypeConst.REPAIR_FG) {
			bomItem.setPriceAdjustment(Money.ZERO);
		} else {
			bomItem.setPriceAdjustment(new Money(row.getString(COL_PRICE_ADJUSTMENT)));
		}

		// One-time item
		boolean isOneTimeItem = valueOfBoolean(row.get(COL_IS_ONE_TIME_ITEM), COL_IS_ONE_TIME_ITEM);
		bomItem.setOneTimeItem(isOneTimeItem);

		// Is stage
		boolean isStage = valueOfBoolean(row.get(COL_IS_STAGE), COL_IS_STAGE);
		if (itemType != BOMItemTypeConst.RAW_GOOD && isStage)
			throw new FBException("Only raw goods can be set as a stage.");
		bomItem.setStage(isStage);

		// Stage BOM
		if (isStage) { // a stage bom is only available for 'isStage' raw goods
			// The stage BOM must already exist and include an item whose part number matches this
			// raw good's part, compared without case; items with no part are skipped in the
			// search.
			try {
				BOM stageBOM = objectManager.getBom(row.getString(COL_STAGE_BOMNUMBER));
				// validate the given bom number
				if (stageBOM == null)
					throw new FBException("Stage Bill of Materials cannot be found: " + row.getString(COL_STAGE_BOMNUMBER));
				List<BOMItem> items = stageBOM.getItems();
				boolean hasFinishedGood = false;
				String bomPartNum = bomItem.getPartSearch().getNumber();
				for (BOMItem item : items) {
					PartSearchImpl itemPartSearch = item.getPartSearch();
					if (itemPartSearch == null) {
						continue;
					} else if (itemPartSearch.getNumber().equalsIgnoreCase(bomPartNum)) {
						hasFinishedGood = true;
						break;
					}
				}
				if (!hasFinishedGood)
					throw new FBException("The stage Bill of Materials must contain a finished good of " + bomPartNum);
				bomItem.setStageBOMID(stageBOM.getID());
				bomItem.setStageBOMNum(stageBOM.getNum());
				bomItem.setStageBOMDescription(stageBOM.getDescription());

			} catch (FbiException e) {
				throw new FBException(e.getMessage(), e);
			}
		}

		Integer sortConfig = row.getInteger(COL_CONFIGURATION_SORT_ORDER);
		// A missing or negative ConfigurationSortOrder takes the next counter value: rows with
		// blank, 5, blank get 1, 5, 2.
		if (sortConfig == null || sortConfig < 0)
			sortConfig = (bomSortConfig++);
		bomItem.setSortIDConfig(sortConfig);

		return bomItem;
	}

	/**
	 * Builds the export rows: the BOM header, the item header, then for each selected BOM its BOM
	 * row followed by its item rows. On FbiException it logs the error and returns the rows built
	 * so far.
	 */
	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		List<StringRowData> exportedData = new ArrayList<>();

		// Setup default columns and custom field colunms
		List<String> bomHeaderList = new ArrayList<>(Arrays.asList(DEFAULT_BILL_OF_MATERIALS_HEADER));

		List<LocationGroupFpo> locationGroupList = getLocationGroupRepository().findAll();

		for (LocationGroupFpo locationGroupFpo : locationGroupList) {
			if (locationGroupFpo.isActiveFlag())
				bomHeaderList.add(DEFAULT_LOCATION_PREFIX + locationGroupFpo.getName());
		}

		try {
			for (CustomFieldFpo customFieldFpo : getCustomFieldRepository()
					.findByTableId(RecordTypeConst.BOM.getId(), true)) {
				bomHeaderList.add("CF-" + customFieldFpo.getName());
			}

			StringRowData bomHeader = new StringRowData(bomHeaderList.toArray());

			// Build item row arrays
			List<String> bomItemHeaderList = new ArrayList<>(Arrays.asList(DEFAULT_BILL_OF_MATERIALS_ITEM_HEADER));

			for (CustomFieldFpo customFieldFpo : getCustomFieldRepository()
					.findByTableId(RecordTypeConst.BOM_ITEM.getId(), true)) {
				bomItemHeaderList.add("CFI-" + customFieldFpo.getName());
			}

			StringRowData bomItemHeader = new StringRowData(bomItemHeaderList.toArray());

			// Add both headers to output
			exportedData.add(bomHeader);
			exportedData.add(bomItemHeader);

			List<BomFpo> bomList = null;
			// The activity filter runs first; a BOM_ID list then narrows that result.
			if (args.containsKey("BOMActive")) {
				int active = (int) args.get("BOMActive");

				if (active == AS_ACTIVE_ONLY)
					bomList = getBomRepository().findAllByActiveFlag(true);
				else if (active == AS_INACTIVE_ONLY)
					bomList = getBomRepository().findAllByActiveFlag(false);
				else
					bomList = getBomRepository().findAll();
			} else {
				bomList = getBomRepository().findAll();
			}

			if (args.containsKey(KeyConst.BOM_ID.getString())) {
				int[] ids = (int[]) args.get(KeyConst.BOM_ID.getString());
				// A null id array leaves the list unfiltered.
				if (ids != null)
					bomList = getFilteredBomList(ids, bomList);
			}
			// Order matters because importing a stage item looks up its stage BOM by number among
			// BOMs already saved, and the stage items carry that dependency.
			List<BomItemFpo> listOfStageBOMItems = getBomItemRepository().findAllStageItems();

			// Determine the export order from the stage BOM items
			List<BomFpo> exportInThisOrder = getExportOrder(bomList, listOfStageBOMItems);

			for (BomFpo bomFPO : exportInThisOrder) {
				BOM bom = objectManager.getBom(bomFPO);
				// BOM row
				StringRowData bomRow = new StringRowData(bomHeader.size());
				bomRow.setColumnNames(bomHeader);
				bomRow.set(COL_FLAG, "BOM");
				bomRow.set(COL_NUMBER, bom.getNum());
				bomRow.set(COL_DESCRIPTION, bom.getDescription());
				bomRow.set(COL_REVISION, bom.getRevision());
				bomRow.set(COL_AUTO_CREATE_TYPE, bom.getAutoCreateType().getName());
				bomRow.set(COL_QUICK_BOOKS_CLASS_NAME, logicQbClass.getFullQbClassName(bom.getQBClassId()));
				bomRow.set(COL_NOTE, bom.getNote());
				bomRow.set(COL_URL, bom.getUrl());

				// Default locations
				List<Location> defaultLocations = bom.getDefaultPickLocations();
				// Only active default locations are written, each under the DL- column of its
				// location group.
				for (Location location : defaultLocations) {
					if (location.getActive())
						bomRow.set(DEFAULT_LOCATION_PREFIX + location.getLocationGroupName(), location.getName());
				}

				// Custom fields
				IEUtil.exportCustomFields(bomRow, bom.getCustomFieldMap());

				// Add bom row
				exportedData.add(bomRow);

				// Item rows
				List<BomItemFpo> bomItems = getBomItemRepository().findAllByBomId(bom.getID());
				for (BomItemFpo bomItemFpo : bomItems) {
					BOMItem bomItem = objectManager.getBomItem(bomItemFpo);
					
					
					StringRowData itemRow = new StringRowData(bomItemHeader.size());
					itemRow.setColumnNames(bomItemHeader);
					itemRow.set(COL_FLAG, "Item");
					itemRow.set(COL_DESCRIPTION, bomItem.getDescription());
					itemRow.set(COL_TYPE, bomItem.getType().toString());

					PartSearchImpl partSearch = bomItem.getPartSearch();
					if (partSearch != null) {
						itemRow.set(COL_PART, partSearch.getNumber());
					} else {
						itemRow.set(COL_PART, "");
					}

					// Note items get blank quantity and UOM, matching import, which requires a UOM
					// only for other types.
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

					// Group name and prompt come from the stored group only for positive group
					// ids; zero means the item has no group.
					if (bomItem.getGroupID() > 0) {
						BOMItemGroup bomItemGroup = objectManager.getBomItemGroup(getBomItemGroupRepository().findById(bomItem.getGroupID()));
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
					itemRow.set(COL_STAGE_BOMNUMBER, bomItem.getStageBOMNum());
					itemRow.set(COL_CONFIGURATION_SORT_ORDER, Integer.toString(bomItem.getSortIDConfig()));
					// Item custom fields are written under the CFI- prefix used for their header
					// columns.
					IEUtil.exportCustomFields("CFI-", itemRow, bomItem.getCustomFieldMap());

					exportedData.add(itemRow);
				}
			}
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
		}

		return exportedData;
	}

	/**
	 * Returns the two header rows, BOM first and item second, with the same location group and
	 * custom field columns that doImport and doExport build.
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<StringRowData> headerList = new ArrayList<>();
		List<String> bomHeaderList = new ArrayList<>(Arrays.asList(DEFAULT_BILL_OF_MATERIALS_HEADER));

		List<LocationGroupFpo> locationGroupList = getLocationGroupRepository().findAll();



		for (LocationGroupFpo locationGroupFpo : locationGroupList) {
			if (locationGroupFpo.isActiveFlag())
				bomHeaderList.add(DEFAULT_LOCATION_PREFIX + locationGroupFpo.getName());
		}

		List<CustomFieldFpo> customFields = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM.getId(), true);

		for (CustomFieldFpo customFieldFpo : customFields) {
			bomHeaderList.add("CF-" + customFieldFpo.getName());
		}
		// Add first header to list
		headerList.add(new StringRowData(bomHeaderList.toArray()));

		// Build item row arrays
		List<String> bomItemHeaderList = new ArrayList<>(Arrays.asList(DEFAULT_BILL_OF_MATERIALS_ITEM_HEADER));

		customFields = getCustomFieldRepository().findByTableId(RecordTypeConst.BOM_ITEM.getId(), true);

		for (CustomFieldFpo customFieldFpo : customFields) {
			bomItemHeaderList.add("CFI-" + customFieldFpo.getName());
		}

		// Add second header row to list
		headerList.add(new StringRowData(bomItemHeaderList.toArray()));
		return headerList;
	}
}
