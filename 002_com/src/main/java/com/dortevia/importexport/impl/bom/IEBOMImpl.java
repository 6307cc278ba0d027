/*
 * Imports and exports bill-of-materials definitions as rows in which a "BOM" row starts a bill and
 * the "Item" rows after it belong to that bill. Import reads the rows in order and keeps one BOM
 * open at a time. When the next BOM row arrives, the open BOM is validated and saved. After the
 * loop the last BOM is sorted, validated and saved. The transaction is committed only when no row
 * produced an error; otherwise it is rolled back and every collected message is thrown together.
 * Item rows go through buildBomItem, which relies on the per-BOM fields groupId, bomSortConfig,
 * bomSortInstruct and groupOfDefaults, all reset at each BOM boundary. Export writes the two
 * header rows, then each BOM row followed by its item rows, with stage BOMs placed before the BOMs
 * that use them.
 */
package com.dortevia.importexport.impl.bom;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.BOMModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.accounting.QBClassFPO;
import com.dortevia.fbdata.manufacturing.BOMFPO;
import com.dortevia.fbdata.manufacturing.BOMItemFPO;
import com.dortevia.fbdata.setup.LocationGroupFPO;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.CustomListItem;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.manufacturing.BOMType;
import com.dortevia.fbo.impl.wo.BOMItemGroupImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportBillOfMaterials")
@FishbowlExport(name = "ExportBillOfMaterials")
public class IEBOMImpl extends IEBaseImpl {

	/**
	 * Column names that StringRowData cells are read and written by once a header row is attached
	 * with setColumnNames, so a file may put these columns in any order as long as its header rows
	 * name them.
	 */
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
	public static final String COL_INSTRUCTION_URL = "InstructionURL";
	public static final String COL_INSTRUCTION_NOTE = "InstructionNote";
	public static final String COL_CONFIGURATION_SORT_ORDER = "ConfigurationSortOrder";
	public static final String COL_INSTRUCTION_SORT_ORDER = "InstructionSortOrder";

	/**
	 * BOM row header used when the file's first row is not a header; import, export and
	 * getDefaultHeader all append "DL-" location-group columns and "CF-" custom field columns
	 * after these.
	 */
	public final static String[] defaultBillOfMaterialsHeader = { COL_FLAG, COL_NUMBER, COL_DESCRIPTION, COL_TYPE,
			COL_REVISION, COL_AUTO_CREATE_TYPE,COL_QUICK_BOOKS_CLASS_NAME, COL_NOTE, COL_URL };

	/**
	 * Item row header used when the file's second row is not a header; it gets no dynamic columns.
	 */
	public final static String[] defaultBillOfMaterialsItemHeader = { COL_FLAG, COL_DESCRIPTION, COL_TYPE, COL_PART,
			COL_QUANTITY, COL_UOM, COL_IS_VARIABLE_QUANTITY, COL_MIN_QUANTITY, COL_MAX_QUANTITY,
			COL_OPTION_GROUP, COL_OPTION_GROUP_PROMPT, COL_IS_GROUP_DEFAULT, COL_PRICE_ADJUSTMENT,
			COL_IS_ONE_TIME_ITEM, COL_IS_STAGE, COL_STAGE_BOMNUMBER, COL_INSTRUCTION_URL,
			COL_INSTRUCTION_NOTE, COL_CONFIGURATION_SORT_ORDER, COL_INSTRUCTION_SORT_ORDER };

	private static final String defaultFilename = "BOMs.csv";
	private static final String exportDescription = "Export Bill of Material definitions.";
	private static final String importDescription = "Create (or update) Bill of Material definitions.";
	private static final String instructionFilename = "/importexport/bom/exportBOM.html";

	/**
	 * Accepted values of the "BOMActive" export argument; any other value exports both active and
	 * inactive BOMs.
	 */
	public final static int AS_ACTIVE_ONLY = 1;
	public final static int AS_INACTIVE_ONLY = 2;

    /**
     * Prefix of a default pick location column: "DL-" plus a location group name, whose cell holds
     * a location name inside that group.
     */
    public static final String defaultLocationPrefix = "DL-";

	private static final Logger LOGGER = FBLogger.getLogger(IEBOMImpl.class);

	/**
	 * Names of option groups that already have a default item in the BOM being imported; cleared
	 * at import start and after each BOM is handed to saveBOM, so a name may be the default holder
	 * once per BOM.
	 */
	private static Set<String> groupOfDefaults;

	/**
	 * Next automatic configuration and instruction sort ids for item rows that give none; both
	 * restart at 1 on every BOM row.
	 */
	private int bomSortConfig = 1;
	private int bomSortInstruct = 1;
	/**
	 * Placeholder id for the next option group created during import; it starts at -2 and is
	 * decremented for every new group, so the first two groups of a BOM get -2 and -3, which keeps
	 * them apart from 0 (no group) and from stored positive ids.
	 */
	private int groupId = -2;

	@Autowired
	private ObjectManager objectManager;

	public IEBOMImpl() {
		super(defaultFilename, exportDescription, importDescription, instructionFilename);
	}

	public ObjectManager getObjectManager() {
		 return this.objectManager;
	}

	/**
	 * Returns true after committing when every row succeeded; otherwise rolls back and throws one
	 * FBException listing each failing line and its message.
	 */
	@Override
	protected boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {
		StringBuilder msg = new StringBuilder();
		List<StringRowData> rows = getRowList(data);
		BOM bom = null;

		// BOM row header built from the defaults plus one "DL-" column per active location group
		// and one "CF-" column per custom field; replaced by the file's own first row if that row
		// is a header.
		ArrayList<String> bomHeaderArray = new ArrayList<>(Arrays.asList(defaultBillOfMaterialsHeader));

		//  Add the default location columns of the active location groups
		List<LocationGroupFPO> locationGroups = getLocationGroupRepository().findAll();
		for (LocationGroupFPO lgRecord : locationGroups) {
			if (lgRecord.isActiveFlag()) {
				bomHeaderArray.add(defaultLocationPrefix + lgRecord.getName());
			}
		}

		//  Add the custom fields
		ArrayList<CustomField> customFields = getObjectManager().getCustomFields(RecordTypeConst.BOM.getId(), true);
		for (CustomField customField : customFields) {
			bomHeaderArray.add("CF-" + customField.getName());
		}

		StringRowData bomHeader = new StringRowData(bomHeaderArray.toArray());
		StringRowData bomItemHeader = null;
		groupOfDefaults = new TreeSet<>();
		List<BOMItem> itemList = new ArrayList<>();

		// lineNumber is inherited state; it counts header rows too, so reported line numbers match
		// the file's physical rows.
		lineNumber = 0;

		for (StringRowData row : rows) {
			lineNumber++;

			// Only the first two rows can be headers, and they are recognised by a first cell
			// equal to "Flag" ignoring case; row 1 is taken as the BOM header and row 2 as the
			// item header.
			if (lineNumber == 1 && row.get(0).equalsIgnoreCase(COL_FLAG)) {
				bomHeader = row;
				continue;
			} else if (lineNumber == 2 && row.get(0).equalsIgnoreCase(COL_FLAG)) {
				bomItemHeader = row;
				continue;
			} else {
				// Use defaults, assuming no headers
				if (bomHeader == null) {
                    bomHeader = new StringRowData(defaultBillOfMaterialsHeader);
				}
				// With no item header in row 2, the first data row fixes the item header to the
				// defaults.
				if (bomItemHeader == null) {
                    bomItemHeader = new StringRowData(defaultBillOfMaterialsItemHeader);
				}
			}

			// Any FBException or FbiException from one row is caught below and appended to msg
			// with its line number, so later rows are still processed and all errors are reported
			// together.
			try {
				if (row.get(0).equalsIgnoreCase("BOM")) {

					// save the previous bom before starting the next one
					if (bom != null) {
						try {
							validateBOM(bom);
						} catch (FBException e) {
							throw new FBException("BOM Validation Error: " + "BOM " + bom.getNum() + "\n" + e.getMessage() + "\n", e);
						}
						/**
						 * Don't always continue if previous BOM had exceptions
						 */
						if (Util.isEmpty(msg.toString())) {
							objectManager.saveBOM(bom);
						}
						// Per-BOM state is reset so placeholder group ids and default-group
						// tracking start fresh for the next BOM.
						groupId = -2;
						bom = null;
						groupOfDefaults = new TreeSet<>();
					}

					// catches a row with new/different columns
					row.setColumnNames(bomHeader);
					// set the sort order id's back to 1
					bomSortConfig = 1;
					bomSortInstruct = 1;

					String bomNumber = row.getString(COL_NUMBER);
					if (Util.isEmpty(bomNumber)) {
						throw new FBException("The bill of materials number is required.");
					}

					// check to see if bom already exists/ update if so
					try {
						// An existing BOM is updated in place: its stored items are kept in
						// itemList so getItem can reuse them, and its item and group lists are
						// emptied so the file's Item rows alone define the result. BOM_NOT_FOUND
						// means the BOM is new; any other lookup error fails the row.
						bom = objectManager.getBOM(bomNumber);
						if (bom != null) {
							// exists, need item list and item groups later
							itemList = bom.getItems();
							bom.setItems(new ArrayList<>());
							bom.setItemGroups(new ArrayList<>());
						}
					} catch (FbiException e) {
						if (e.getFbiMessage() != FbiMessage.BOM_NOT_FOUND) {
							throw new FBException(e.getMessage(), e);
						}
					}

					// if bom doesn't exist, create it
					if (bom == null) {
						// doesn't exist so the list is empty
						itemList = new ArrayList<>();
						bom = BOMModule.createNewBOM();
						bom.setNum(bomNumber);
					}

					String description = row.getString(COL_DESCRIPTION);
					if (Util.isEmpty(description)) {
						throw new FBException("A bill of materials description is required.");
					}
					bom.setDescription(description);

					// The type must equal, case-sensitively, the name of an item in the "BOM Type"
					// custom list; "assembly" does not match a list item named "Assembly", and an
					// empty or missing type is rejected.
					BOMType bomType = null;
					String type = row.getString(COL_TYPE);
					if (type != null && !type.isEmpty()) {
						CustomList typeList = objectManager.getCustomList("BOM Type");

						for (CustomListItem item : typeList.getCustomListItems()) {
							if (item.getName().equals(type)) {
								bomType = new BOMType();
								bomType.setName(item.getName());
								bomType.setId(item.getID());
								break;
							}
						}

						if (bomType == null) {
							// bomtype was provided, but not found in bom type
					    	// messages
							throw new FBException("Bill of Materials Type not found:" + type);
						}
					} else {
						// bomType is required for FB
						throw new FBException("BOMType is required.");
					}

					bom.setType(bomType.getName());
					bom.setTypeID(bomType.getId());

					// An empty revision becomes "1".
					String rev = row.getString(COL_REVISION);
					if (Util.isEmpty(rev)) {
						rev = "1";
					}
					bom.setRevision(rev);

					importAutoCreateType(row, bom);
					setBOMClass(row.getString(COL_QUICK_BOOKS_CLASS_NAME), bom);

					bom.setNote(row.get(COL_NOTE));
					bom.setUrl(row.getString(COL_URL));

					// Handle dynamic default pick locations
					ArrayList<Location> defaultLocations = new ArrayList<>();
					for (LocationGroupFPO locationGroupFPO : locationGroups) {
						String lgValue = row.getString(defaultLocationPrefix + locationGroupFPO.getName());
						if (lgValue != null) {
							String lgDelimiter = SystemPropertyConst.LOCATION_LOCGROUP_DELIMETER.getString();
							Location location = objectManager.getLocation(locationGroupFPO.getName() + lgDelimiter + lgValue);
							if (location != null) {
								defaultLocations.add(location);
							}
						}
					}
					if (defaultLocations.size() > 0) {
						bom.setDefaultPickLocations(defaultLocations);
					}

					// Only custom field columns whose value is not null are collected, and the
					// collected list replaces the BOM's custom field list.
					ArrayList<CustomField> customFieldValues = new ArrayList<>();
					for (CustomField customField : customFields) {
						String columnName = "CF-" + customField.getName();
						if (row.getString(columnName) != null) {
							String columnValue = row.getString(columnName);
							customField.setInfo(columnValue);
							customFieldValues.add(customField);
						}
					}
					bom.setCustomFieldList(customFieldValues);

					// empty items needed
					bom.setItems(new ArrayList<>());
					continue;
				}

				// Item rows attach to the BOM opened by the most recent BOM row.
				if (row.get(0).equalsIgnoreCase("Item")) {
					if (bom == null) {
						throw new FBException("A BOM row is required before an Item row.");
					}

					row.setColumnNames(bomItemHeader);
					BOMItem bomItem = buildBomItem(bom, itemList, row);

					bom.getItems().add(bomItem);
					continue;
				}

				// A first cell other than a header, "BOM" or "Item" fails only this line.
				throw new FBException("Flag unknown: " + row.get(0));

			} catch (FBException | FbiException e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
				msg.append("Exception on line: ").append(lineNumber).append("\n").append(e.getMessage()).append("\n");
			}

		}
		// catches final BOM after loop has reached last row
		if (bom != null) {
			// sort the sort ids ascending
			sortSorts(bom);

			try {
				validateBOM(bom);
			} catch (FBException e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
				msg.append("BOM Validation Error: " + "BOM ").append(bom.getNum()).append("\n").append(e.getMessage()).append("\n");
			}
		}
		/**
		 * Don't always continue if previous BOM, or last BOM prior to
		 * this one, had exceptions
		 */
		if (Util.isEmpty(msg.toString())) {
			try {
				objectManager.saveBOM(bom);
			} catch (FbiException e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
				msg.append(e.getMessage());
			}
		}
		// Commit and rollback are decided once for the whole file, so a single bad line undoes
		// every BOM in it.
		if (Util.isEmpty(msg.toString())) {
			// import completed with no exceptions
			getTransactionRepository().commit();
			return true;
		}

		// throws exception if there was a problem with this import
		getTransactionRepository().rollback();
		throw new FBException(msg.toString());
	}

	/**
	 * Builds one item for an Item row. A stored item with the same part, quantity and UOM is
	 * reused so it keeps its identity; otherwise a new item is created. Checks run in this order:
	 * type, UOM presence, description, part, quantity, UOM validity, variable range, option group,
	 * price adjustment, stage BOM, sort order. Any failure throws and fails the row.
	 */
	private BOMItem buildBomItem(BOM bom, List<BOMItem> itemList, StringRowData row) throws FBException, FbiException {
	    String partNum = row.getString(COL_PART);
        BOMItemTypeConst itemType = BOMItemTypeConst.getConst(row.getString(COL_TYPE));
		if (itemType == null) {
			throw new FBException("Bill of Materials Item Type is a required field.");
		}

		Quantity qty = new Quantity(row.getString(COL_QUANTITY));
		String uomCode = row.getString(COL_UOM);
		// Only NOTE items may leave the UOM empty.
		if (Util.isEmpty(uomCode) && itemType != BOMItemTypeConst.NOTE) {
			throw new FBException("A unit of measure is required.");
		}

		BOMItem bomItem = getItem(partNum, uomCode, qty, itemList);
		if(bomItem==null) {
			bomItem= new BOMItemImpl();
		}
        bomItem.setType(itemType);

		bomItem.setBomID(bom.getID());
		String description = row.getString(COL_DESCRIPTION);
		if (description != null && !description.isEmpty()) {
			bomItem.setDescription(description);
		} else {
			throw new FBException("An item description is required.");
		}

		// Non-note items need an existing part. PART_NOT_FOUND is tolerated only for NOTE and BOM
		// item types; any other lookup error is rethrown.
		try {
			Part part = objectManager.getPart(partNum);
			if (itemType != BOMItemTypeConst.NOTE) { //throw exception, not in case of Note
				if (part == null) {
					throw new FBException("Part is a required column for type " + itemType.toString());
				}
				bomItem.setPart(part);
			}
		} catch (FbiException e) {
			if (e.getFbiMessage() != FbiMessage.PART_NOT_FOUND) {
				throw new FBException(e.getMessage(), e);
			} else {
				// part doesn't exist and this case is ok for note and record of bomType
				if (itemType != BOMItemTypeConst.NOTE && itemType != BOMItemTypeConst.BOM) {
					throw new FBException(e.getMessage(), e);
				}
			}
		}

		// NOTE items are skipped here, so they keep whatever quantity the item object already had.
		setItemQty(bomItem, qty); //deal with note case

		setItemUom(objectManager, bomItem, uomCode); //deal with note case

		//  Set variable qty and qty min/max
		Boolean isVariable = valueOfBoolean(row.get(COL_IS_VARIABLE_QUANTITY), COL_IS_VARIABLE_QUANTITY);
		bomItem.setVariableQty(isVariable);

		if (isVariable) {
			Quantity minQty = new Quantity(row.getString(COL_MIN_QUANTITY));
			Quantity maxQty = new Quantity(row.getString(COL_MAX_QUANTITY));
			BOMModule.validateBOMItemQtys(bomItem.getQty(), minQty, maxQty);
			bomItem.setQtyMin(minQty);
			bomItem.setQtyMax(maxQty);
		} else if (bomItem.getQty().isZero()) {
			if(itemType != BOMItemTypeConst.NOTE) {
				throw new FBException("The Quantity must be greater than zero.");
			}
		}

		String itemGroup = row.getString(COL_OPTION_GROUP);
		if (itemGroup != null && !itemGroup.isEmpty()) {
			// Group names are matched case-sensitively against groups already added to this BOM
			// during this import, because the BOM's group list was cleared at its BOM row.
			for (BOMItemGroup group : bom.getItemGroups()) {
				if (group.getName().equals(itemGroup)) {
					bomItem.setGroupID(group.getID());
					break;
				}
			}
			// if no item group, create one
			if (bomItem.getGroupID() == 0 || bom.getItemGroup(bomItem.getGroupID()) == null) {
				String itemGroupPrompt = row.getString(COL_OPTION_GROUP_PROMPT);
				if (itemGroupPrompt == null || itemGroupPrompt.isEmpty()) {
					throw new FBException("Option Group Prompt is required.");
				}
				BOMItemGroup bomItemGroup = new BOMItemGroupImpl();
				bomItemGroup.setName(itemGroup);
				bomItemGroup.setPrompt(itemGroupPrompt);

				// While a BOM is being built, groups not yet stored use negative placeholder ids.
				// An id that is still positive and whose stored group has the same name is missing
				// from this BOM's freshly cleared group list, so the stored id is kept.
				int dbGroupId = this.groupId;

				// A reused item keeps its stored group id when that stored group has the same
				// name, so the existing group record is reused rather than a placeholder being
				// issued.
				if(bomItem.getGroupID() > 0 && itemGroup.equals(objectManager.getBOMItemGroup(
						getBomItemGroupRepository().findById(bomItem.getGroupID())).getName())) {
					dbGroupId = bomItem.getGroupID();
				}

				bomItemGroup.setID(dbGroupId);
				// Groups are numbered in order of first appearance: the third distinct group in a
				// BOM gets sort order 3.
				bomItemGroup.setSortOrder(bom.getItemGroupsSize() + 1);

				bomItem.setGroupID(dbGroupId);

				bom.getItemGroups().add(bomItemGroup);
				// The placeholder counter moves on even when a stored id was used, so a later new
				// group never reuses this placeholder value.
				groupId--;
			}

			// throws exception if more than one default per group
			Boolean isGroupDefault = valueOfBoolean(row.get(COL_IS_GROUP_DEFAULT), COL_IS_GROUP_DEFAULT);
			bomItem.setGroupDefault(isGroupDefault);
			String groupName = bom.getItemGroup(bomItem.getGroupID()).getName();
			if(isGroupDefault && !groupOfDefaults.contains(groupName)) { // default set only once
				groupOfDefaults.add(groupName);
			} else if(isGroupDefault && groupOfDefaults.contains(groupName)) { // default already set
				throw new FBException("Group "+groupName+" already has a default part.");
			}
		} else {
			// Group id 0 means ungrouped; validateBOM later forces these items to be defaults.
			bomItem.setGroupID(0);
		}

		//Price Adjustment
		if (itemType == BOMItemTypeConst.FINISHED_GOOD || itemType == BOMItemTypeConst.REPAIR_FG) {
			// finished goods always get a zero price adjustment
			bomItem.setPriceAdjustment(Money.moneyZero);
		} else {
		// Non-finished-good types take the Money value parsed from the PriceAdjustment column.
		bomItem.setPriceAdjustment(new Money(row.getString(COL_PRICE_ADJUSTMENT)));
		}

		Boolean isOneTimeItem = valueOfBoolean(row.get(COL_IS_ONE_TIME_ITEM), COL_IS_ONE_TIME_ITEM);
		bomItem.setOneTimeItem(isOneTimeItem);

		// Only RAW_GOOD items may be stages, and a stage item must name a stage BOM that contains
		// an item whose part number equals this item's part number, compared ignoring case.
		Boolean isStage = valueOfBoolean(row.get(COL_IS_STAGE), COL_IS_STAGE);
		if (itemType != BOMItemTypeConst.RAW_GOOD && isStage) {
			throw new FBException("Only raw goods can be set as a stage.");
		}
		bomItem.setStage(isStage);
		if (isStage) {
			try {

				// Test the loaded StageBOM to ensure that it contains a finished
				// good of the same part number as the current BOM Item.
				BOM stageBOM = objectManager.getBOM(row.getString(COL_STAGE_BOMNUMBER));
				// If getBOM returns null without throwing, the stage flag is kept but no stage BOM
				// id, number or description is recorded.
				if (stageBOM != null) {
					//get stage bom items here
					List<BOMItem> items = stageBOM.getItems();
					Boolean hasFinishedGood = false;
					for(BOMItem item : items) {
						if(item.getPart()!=null) { //to be safe, need validate prior to import
							if (item.getPart().getNum().equalsIgnoreCase(bomItem.getPart().getNum())) {
								hasFinishedGood = true;
								break;
							}
						}
					}
					if (!hasFinishedGood) {
						throw new FBException("The stage Bill of Materials must contain a finished good of " + bomItem.getPart().getNum());
					}

					// if all goes well mark id, num, description as well
					bomItem.setStageBOMID(stageBOM.getID());
					bomItem.setStageBOMNum(stageBOM.getNum());
					bomItem.setStageBOMDescription(stageBOM.getDescription());
				}
			} catch (FbiException e) {
				// A missing stage BOM is reported with the number taken from the row.
				if (e.getFbiMessage() == FbiMessage.BOM_NOT_FOUND) {
					throw new FBException("Stage Bill of Materials cannot be found: "
							+ row.getString(COL_STAGE_BOMNUMBER), e);
				} else {
					throw new FBException(e.getMessage(), e);
				}
			}
		}

		bomItem.setInstructionURL(row.getString(COL_INSTRUCTION_URL));
		bomItem.setInstructionNote(row.getString(COL_INSTRUCTION_NOTE));
		// if the sortID's were not defined in the import file then have to set them here
		// internal start at 1 keeping track of size of itemList, sort order from csv would
		// replace that
		Integer sortInstruct = row.getInteger(COL_INSTRUCTION_SORT_ORDER);
		if(sortInstruct == null || sortInstruct < 0) {
			sortInstruct = ((bomSortInstruct++));
		}
		bomItem.setSortIDInstruct(sortInstruct);

		Integer sortConfig = row.getInteger(COL_CONFIGURATION_SORT_ORDER);
		if(sortConfig == null || sortConfig < 0) {
			sortConfig = ((bomSortConfig++));
		}
		bomItem.setSortIDConfig(sortConfig);

		return bomItem;
	}

	/**
	 * An AutoCreateType value that does not resolve to a constant, including an empty one, falls
	 * back to the system property default.
	 */
	private void importAutoCreateType(StringRowData row, BOM bom) throws FBException {

            String autoCreateTypeImport = row.get(COL_AUTO_CREATE_TYPE);
            BOMAutoCreateTypeConst autoCreateType = BOMAutoCreateTypeConst.getConst(autoCreateTypeImport);

            if (autoCreateType == null) {
                autoCreateType = BOMAutoCreateTypeConst.getConst(SystemPropertyConst.BOM_DEFAULT_AUTO_CREATE_TYPE.getInt());
            }

            bom.setAutoCreateType(autoCreateType);
	}

	/**
	 * A non-empty class name must exist in the class repository or the row fails; an empty name
	 * sets class id 1.
	 */
	private void setBOMClass(String className, BOM bom) throws FBException {
		if(!Util.isEmpty(className)) {
			QBClassFPO qbClassFPO = getQbClassRepository().findByName(className);
			if(qbClassFPO==null) {
				throw new FBException("QuickBooks class '"+className+"' cannot be found.");
			}
			bom.setQBClassId(qbClassFPO.getId());
		} else {
			// no class name given, fall back to class id 1
			bom.setQBClassId(1);
		}
	}

    /**
     * Validates and sets the item's UOM, except for NOTE items, which are left untouched. The UOM
     * must be active. When the part's own UOM differs, a conversion to it must exist. The item's
     * quantity must then pass UOMUtil's test for that UOM. UOM_NOT_FOUND is rethrown as a
     * formatted message that includes the code.
     */
    protected void setItemUom(ObjectManager objectManager, BOMItem bomItem, String uomCode) throws FBException, FbiException {

        // Ignore the UOM if type is NOTE
        if (bomItem.getType() != BOMItemTypeConst.NOTE) {
            try {
				UOM uom = objectManager.getUOM(uomCode);
				if(!uom.isActive()) {
					throw new FBException("BOM Item " + (bomItem.getPart() != null ? bomItem.getPart().getNum() : bomItem.getDescription()) + " UOM \"" + uomCode + "\" is inactive.");
				}
                if (bomItem.getPart() != null && bomItem.getPart().getUomID() != uom.getUomId()) {
                    UOMConversion conv = uom.getConversionTo(bomItem.getPart().getUomID());
                    if (conv == null) {
                        throw new FBException("BOM Item UOM must have a conversion to the part UOM.");
                    }
                }

                UOMQuantity uomQuantity = new UOMQuantityImpl(bomItem.getQty(), uom);
                UOMUtil.testQuantityWithUOM(uomQuantity);

                bomItem.setUOM(uom);

            } catch (FbiException e) {
                if (e.getFbiMessage() != FbiMessage.UOM_NOT_FOUND) {
                    throw new FBException(e.getMessage(), e);
                }
                throw new FBException(UtilFbiMessage.formatMessage(e.getFbiMessage(), uomCode), e);
            }
        }
    }

    /**
     * NOTE items never receive a quantity from the row.
     */
    protected void setItemQty(BOMItem bomItem, Quantity qty) {
        if (bomItem.getType() != BOMItemTypeConst.NOTE) {
            bomItem.setQty(qty);
        }
	}

	/**
	 * Accepts "true" or "false" in any case, or an empty string. Boolean.valueOf returns true only
	 * for "true" ignoring case, so an empty cell reads as false and "TRUE" as true, while "yes"
	 * throws with the column name.
	 */
	public static boolean valueOfBoolean(String string, String columnName) throws FBException {
		if(!string.equalsIgnoreCase("true") && !string.equalsIgnoreCase("false") && !string.isEmpty()) {
			throw new FBException("'" + string + "' is not a valid value for field " + columnName + ".\n");
		}
		return Boolean.valueOf(string);
	}

	/**
	 * Ensures every group has a default. Every ungrouped item (group id 0) is marked default, then
	 * each group in the BOM must have at least one item flagged default. Together with the
	 * at-most-one check in buildBomItem, this leaves each group with a single default.
	 */
	protected void validateBOM(BOM bom) throws FBException {
		// ungrouped items are always defaults, every group needs a default item
		for (BOMItem bomItem : bom.getItems()) {
			if (bomItem.getGroupID() == 0) {
				bomItem.setGroupDefault(true);
			}
		}

		for (BOMItemGroup group : bom.getItemGroups()) {
			checkGroupDefault(bom, group);
		}
	}

	/**
	 * Throws naming the group when none of the BOM's items with this group's id is flagged
	 * default.
	 */
	private void checkGroupDefault(BOM bom, BOMItemGroup group) throws FBException {
		// Some item of the group was flagged as default, just return
		for (BOMItem item : bom.getGroupItems(group.getID())) {
			if (item.isGroupDefault()) {
				return;
			}
		}
		throw new FBException("Group has no default item: " + group.getName());
	}

	/**
	 * Normalises sort ids of the BOM's items. All items are sorted by instruction id and
	 * renumbered 1..n. Items in placeholder (negative) groups are split per group, sorted by
	 * configuration id and numbered from 1 within each group. All other items, including those in
	 * stored positive groups, are sorted by configuration id and numbered after the group count.
	 * For example, with two new groups and three other items, the other items get 3, 4 and 5.
	 * List.sort is stable, so ties keep file order.
	 */
	private void sortSorts(BOM bom) {
        List<BOMItem> itemList = bom.getItems();
        // sort all by instruction sort id
        itemList.sort(new Comparator<BOMItem>() {
            @Override
            public int compare(BOMItem o1, BOMItem o2) {
                return Integer.valueOf(o1.getSortIDInstruct()).compareTo(Integer.valueOf(o2.getSortIDInstruct()));
            }
        });
        // renumber the instructionsort ids, cheating using index
        for (int index = 0 ; index < itemList.size() ; index++) {
            itemList.get(index).setSortIDInstruct(index+1);
        }

        // separate lines into groups, store them and resort
        HashMap<Integer, ArrayList<BOMItem>> groups = new HashMap<>();
        ArrayList<BOMItem> unGrouped = new ArrayList<>();
        for (BOMItem item : itemList) {
            int groupId = item.getGroupID();
            if (groupId < 0) { // groups created by this import have negative ids
                ArrayList<BOMItem> groupItems = groups.get(groupId);
                if (groupItems == null) {
                    groups.put(groupId, new ArrayList<>());
                    groupItems = groups.get(groupId);
                }
                groupItems.add(item);
            } else {
                unGrouped.add(item);
            }
        }

        // sort each group by config id and number the id's
        for (ArrayList<BOMItem> groupList : groups.values() ) {
            groupList.sort(new Comparator<BOMItem>() {
                @Override
                public int compare(BOMItem o1, BOMItem o2) {
                    return Integer.valueOf(o1.getSortIDConfig()).compareTo( Integer.valueOf(o2.getSortIDConfig()));
                }
            });
            for (int index = 0 ; index < groupList.size() ; index++) {
                groupList.get(index).setSortIDConfig(index+1);
            }
        }
        // sort and number the ungrouped items
        unGrouped.sort(new Comparator<BOMItem>() {
            @Override
            public int compare(BOMItem o1, BOMItem o2) {
                return Integer.valueOf(o1.getSortIDConfig()).compareTo( Integer.valueOf(o2.getSortIDConfig()));
            }
        });
        for (int index = 0 ; index < unGrouped.size() ; index++) {
            unGrouped.get(index).setSortIDConfig(groups.size()+1+index);
        }
	}

	/**
	 * Writes the BOM header row and the item header row, then each selected BOM row followed by
	 * its item rows. An FbiException is logged and ends the export early, returning the rows built
	 * so far.
	 */
	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
		ArrayList<StringRowData> exportedData = new ArrayList<>();

		ArrayList<String> bomHeaderArray = new ArrayList<>(Arrays.asList(defaultBillOfMaterialsHeader));

		//  Add the default location columns of the active location groups
		List<LocationGroupFPO> locationGroupList = getLocationGroupRepository().findAll();
		for (LocationGroupFPO locationGroupFPO : locationGroupList) {
			if (locationGroupFPO.isActiveFlag()) {
				bomHeaderArray.add(defaultLocationPrefix + locationGroupFPO.getName());
			}
		}

		try {
			//  Add the custom fields
			ArrayList<CustomField> customFieldList = getObjectManager().getCustomFields(RecordTypeConst.BOM.getId(), true);
			for (CustomField customField : customFieldList) {
				bomHeaderArray.add("CF-" + customField.getName());
			}

			StringRowData bomHeader = new StringRowData(bomHeaderArray.toArray());
			StringRowData bomItemHeader = new StringRowData(defaultBillOfMaterialsItemHeader);

			exportedData.add(bomHeader);
			exportedData.add(bomItemHeader);

			List<BOMFPO> boms;
			// "BOMActive" selects active-only or inactive-only BOMs; without it every BOM is read.
			if (args.containsKey("BOMActive")) {
				int active = (Integer) args.get("BOMActive");
				if (active == AS_ACTIVE_ONLY)
					boms = getBomRepository().findAllByActiveFlag(true);
				else if (active == AS_INACTIVE_ONLY)
					boms = getBomRepository().findAllByActiveFlag(false);
				else
					boms = getBomRepository().findAll();
			} else {
				boms = getBomRepository().findAll();
			}

	        // "BOMID" narrows the list to the given ids, keeping the repository order.
	        if (args.containsKey("BOMID")) {
                int[] ids = (int[])args.get("BOMID");
                if (ids != null) {
                    boms = getFilteredBOMList(ids, boms);
                }
            }
			// Stage BOMs are ordered before the BOMs that use them, so that on re-import each
			// stage BOM's row comes before the rows that name it, since buildBomItem looks stage
			// BOMs up by number.
			List<BOMItemFPO> listOfStageBOMItems = getBomItemRepository().findAllStageItems();
			//  Sort the list nested first
			List<BOMFPO> exportInThisOrder = getExportOrder(boms, listOfStageBOMItems);

			for (BOMFPO bomFPO : exportInThisOrder) {
				BOM bom = objectManager.getBOM(bomFPO);
				StringRowData row = new StringRowData(bomHeader.size());
				row.setColumnNames(bomHeader);

				row.set(COL_FLAG, "BOM");
				row.set(COL_NUMBER, bom.getNum());
				row.set(COL_DESCRIPTION, bom.getDescription());
				row.set(COL_TYPE, bom.getType());
				row.set(COL_REVISION, bom.getRevision());
				row.set(COL_AUTO_CREATE_TYPE, bom.getAutoCreateType().getName());
				row.set(COL_QUICK_BOOKS_CLASS_NAME, getQbClassRepository().getFullQBClassName(bom.getQBClassId()));
				row.set(COL_NOTE, bom.getNote());
				row.set(COL_URL, bom.getUrl());

				// Get Default Locations
				List<Location> defaultLocations = bom.getDefaultPickLocations();
				// Only active default pick locations are written, each into the "DL-" column of
				// its own location group.
				for (Location location : defaultLocations) {
					if (location.getActive()) {
						row.set(defaultLocationPrefix + location.getLocationGroupName(), location.getName());
					}
				}
				// Get Custom Fields
				List<CustomField> customFields = bom.getCustomFieldList();
				for (CustomField customField : customFields) {
					row.set("CF-" + customField.getName(), customField.getInfo());
				}

				exportedData.add(row);

				List<BOMItemFPO> bomItems = getBomItemRepository().findAllByBOMId(bom.getID());
				for (BOMItemFPO bomItemFPO : bomItems) {
					BOMItem bomItem = objectManager.getBOMItem(bomItemFPO);

					row = new StringRowData(bomItemHeader.size());
					row.setColumnNames(bomItemHeader);

					row.set(COL_FLAG, "Item");
					row.set(COL_DESCRIPTION, bomItem.getDescription());
					row.set(COL_TYPE, bomItem.getType().toString());
					if(bomItem.getPart()!=null) {
						row.set(COL_PART, bomItem.getPart().getNum());
					} else {
						row.set(COL_PART, "");
					}
					// NOTE items export empty quantity and UOM cells, matching import, which
					// ignores those cells for notes.
					if (bomItem.getType() != BOMItemTypeConst.NOTE) {
						row.set(COL_QUANTITY, bomItem.getQty().toStringNoGrouping());
						row.set(COL_UOM, bomItem.getUOM().getCode());
					} else {
						row.set(COL_QUANTITY, "");
						row.set(COL_UOM, "");
					}

					row.set(COL_IS_VARIABLE_QUANTITY, Boolean.valueOf(bomItem.isVariableQty()).toString());
					row.set(COL_MIN_QUANTITY, bomItem.getQtyMin().toStringNoGrouping());
					row.set(COL_MAX_QUANTITY, bomItem.getQtyMax().toStringNoGrouping());

					// Group name and prompt are written only for a positive stored group id; 0
					// means ungrouped.
					if (bomItem.getGroupID() > 0) {
						BOMItemGroup bomItemGroup = objectManager.getBOMItemGroup(getBomItemGroupRepository().findById(bomItem.getGroupID()));
						row.set(COL_OPTION_GROUP, bomItemGroup.getName());
						row.set(COL_OPTION_GROUP_PROMPT, bomItemGroup.getPrompt());
					} else {
						row.set(COL_OPTION_GROUP, "");
						row.set(COL_OPTION_GROUP_PROMPT, "");
					}

					row.set(COL_IS_GROUP_DEFAULT, Boolean.valueOf(bomItem.isGroupDefault()).toString());

					row.set(COL_PRICE_ADJUSTMENT, bomItem.getPriceAdjustment().toStringNoSymbolNoGrouping());
					row.set(COL_IS_ONE_TIME_ITEM, Boolean.valueOf(bomItem.isOneTimeItem()).toString());

					row.set(COL_IS_STAGE, Boolean.valueOf(bomItem.isStage()).toString());
					row.set(COL_STAGE_BOMNUMBER, bomItem.getStageBOMNum());

					row.set(COL_INSTRUCTION_URL, bomItem.getInstructionURL());
					row.set(COL_INSTRUCTION_NOTE, bomItem.getInstructionNote());

					// Both sort ids are exported so a re-import keeps the same item order.
					row.set(COL_CONFIGURATION_SORT_ORDER, Integer.toString(bomItem.getSortIDConfig()));
					row.set(COL_INSTRUCTION_SORT_ORDER, Integer.toString(bomItem.getSortIDInstruct()));

					exportedData.add(row);
				}
			}
		} catch (FbiException e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
		}
		return exportedData;
	}

    @Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        ArrayList<String> bomHeaderArray = new ArrayList<>(Arrays.asList(defaultBillOfMaterialsHeader));

		//  Add the default location columns of the active location groups
		List<LocationGroupFPO> locationGroupList = getLocationGroupRepository().findAll();
		for (LocationGroupFPO locationGroupFPO : locationGroupList) {
			if (locationGroupFPO.isActiveFlag()) {
				bomHeaderArray.add(defaultLocationPrefix + locationGroupFPO.getName());
			}
		}

		//  Add the custom fields
		ArrayList<CustomField> customFieldList = getObjectManager().getCustomFields(RecordTypeConst.BOM.getId(), true);
		for (CustomField customField : customFieldList) {
			bomHeaderArray.add("CF-" + customField.getName());
		}

        headerList.add(new StringRowData(bomHeaderArray.toArray()));
        headerList.add(new StringRowData(defaultBillOfMaterialsItemHeader));

		return headerList;
    }

	/**
	 * Orders BOMs so stage BOMs precede their users by repeatedly taking leaves. For example, if A
	 * has a stage item pointing to B and B has one pointing to C, the first round yields C, the
	 * second yields B, and A is appended with the remaining BOMs, giving C, B, A.
	 */
	protected static List<BOMFPO> getExportOrder(List<BOMFPO> boms, List<BOMItemFPO> listOfStageBOMItems) {
		List<BOMFPO> exportInThisOrder = new ArrayList<>();

		HashMap<Integer, BOMFPO> mapOfBOMRecords = new HashMap<>();
		for (BOMFPO bomFPO : boms) {
			mapOfBOMRecords.put(bomFPO.getId(), bomFPO);
		}

		// keeps filling in BOM shell structure from leaf children to parents until child BOMs removed
        List<BOMFPO> leafs;
		// Each call removes emitted BOMs from the map and resolved stage items from the list; the
		// loop ends when a round finds no BOM still in the map.
		while ((leafs = getLeafBOM(mapOfBOMRecords, listOfStageBOMItems)) != null) {
			exportInThisOrder.addAll(leafs);
		}
        // append remaining top BOMs
		exportInThisOrder.addAll(mapOfBOMRecords.values());

		return exportInThisOrder;
	}

	/**
	 * A stage item's referenced BOM is a leaf when no remaining stage item belongs to that BOM.
	 * Each leaf BOM still in the map is moved to the result. Every stage item pointing to a leaf
	 * is dropped from the list, which can turn its owner into a leaf for the next round. Returns
	 * null when this round moved no BOM.
	 */
	protected static List<BOMFPO> getLeafBOM(HashMap<Integer, BOMFPO> mapOfBOMRecords, List<BOMItemFPO> listOfStageBOMItems) {
		List<BOMFPO> listOfLeafs = new ArrayList<BOMFPO>();
		List<BOMItemFPO> toBeDeleted = new ArrayList<>();

		for (BOMItemFPO bomItemFPO : listOfStageBOMItems) {
			boolean isALeaf = true;
		    int potentialParentBOMID = bomItemFPO.getStageBomId();
			for (BOMItemFPO bomItemFPO1 : listOfStageBOMItems) {
				if (bomItemFPO1.getBomId() == potentialParentBOMID) {
					isALeaf = false;
				}
			}
			if (isALeaf) {
				BOMFPO bomFPO = mapOfBOMRecords.get(potentialParentBOMID);

				if (bomFPO != null) {
					listOfLeafs.add(bomFPO);
					mapOfBOMRecords.remove(potentialParentBOMID);
				}
				toBeDeleted.add(bomItemFPO);
			}
		}
		listOfStageBOMItems.removeAll(toBeDeleted);
		if (listOfLeafs.size() == 0) {
			return null;
		}
		return listOfLeafs;
	}

    /**
     * Keeps origList's order; an id repeated in ids adds the same BOM again.
     */
    private List<BOMFPO> getFilteredBOMList(int[] ids, List<BOMFPO> origList) {
		List<BOMFPO> newList = new ArrayList<>();
        for (BOMFPO bomFPO : origList) {
            for (int i : ids) {
                if (i == bomFPO.getId()) {
                    newList.add(bomFPO);
                }
            }
        }
	    return newList;
    }

	/**
	 * Finds a stored item with equal part number, quantity and UOM code, and removes it from the
	 * list so it can be reused only once. A second identical row therefore gets a new item. If an
	 * item without a part or UOM is reached before a match, the exception ends the scan and null
	 * is returned, so the caller builds a new item.
	 */
	protected BOMItem getItem(String part, String uom, Quantity qty, List<BOMItem> list) {
	    BOMItem returnItem = null;
		try {
			for (BOMItem item : list) {
			    if (part.equals(item.getPart().getNum())
						&& qty.equals(item.getQty())
						&& uom.equals(item.getUOM().getCode())) {
					returnItem = item;
					break;
				}
			}
			list.remove(returnItem);

		} catch (NullPointerException npe) { // a note item has no part or UOM
			LOGGER.log(Level.ERROR, "This could be just a note importing", npe);
		}
			return returnItem;
	}

}
