package com.dortevia.importexport.impl.bom;

import com.peldatec.common.tables.bom.BOMRecord;
import com.peldatec.common.tables.bomitem.BOMItemRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.BOMModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.manufactures.BOMType;
import com.dortevia.fbdata.manufactures.BOMTypeImpl;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.CustomListItem;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEBOMImpl implements IImport, IExport {

	private static final String defaultExportFilename = "BOMs.csv";

	private static final String exportDescription = "Export Bill of Material definitions.";

	private static final String importDescription = "Create (or update) Bill of Material definitions.";

	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/bom/exportBOM.html";

	private static final String importInstructionFile = "/com/dortevia/importexport/impl/bom/exportBOM.html";

	// the BOM and BOMItem have quite a few fields, so use String Array
	public static final String defaultBillOfMaterialsHeader[] = { "Flag", "Number", "Description", "Type", "Revision",
			"AutoCreateType", "Note", "URL" };
	public static final String defaultBillOfMaterialsItemHeader[] = { "Flag", "Description", "Type", "Part", "Quantity",
			"UOM", "IsVariableQuantity", "MinQuantity", "MaxQuantity", "OptionGroup", "OptionGroupPrompt",
			"IsGroupDefault", "PriceAdjustment", "IsOneTimeItem", "IsStage", "StageBOMNumber", "InstructionURL",
			"InstructionNote", "ConfigurationSortOrder", "InstructionSortOrder" };
	
	public static final int AS_ALL = 0;
	public static final int AS_ACTIVE_ONLY = 1;
	public static final int AS_INACTIVE_ONLY = 2;
	public static final String defaultLocationPrefix = "DL-"; 
	private final transient Log log = LogFactory.getLog( getClass() );


	@Override
	public boolean importData(final EVEModule eveModule, final Object data, @SuppressWarnings("rawtypes") final HashMap args, final Object[] locGrpIDs, @SuppressWarnings("unused") final boolean commitEachLine )
			throws FBException {
		init( eveModule );
		StringBuilder msg = new StringBuilder();
		StringRowData row = null;
		boolean alreadyGotIt = false;
		int lineNumber = 0;
		StringRowData bomItemHeader = null;
		BOM bom = null;
		if (data instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<StringRowData> rows = (List<StringRowData>)data;
			ObjectManager objectManager;
			try {
				objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
			} catch (SapiException e) {
				msg.append(e.getMessage());
				throw new FBException( "The following lines of the CSV import do not have the correct format " +
									   "or contain incompatible data. Due to these errors, no information " +
									   "was imported. Please make the appropriate changes to these lines " +
									   "and re-import the file.\n\n" + msg.toString(), e );
			}
			StringRowData bomHeader;
			ArrayList<LocationGroupRecord> locationGroups;
			ArrayList<CustomField> customFields;
			try {
				// first create the bomHeader Array String
				ArrayList<String> bomHeaderArray = new ArrayList<String>(Arrays.asList(defaultBillOfMaterialsHeader));
				// now add the LocationGroups to it //
				locationGroups = IEUtil.locationGroupManager.findAll();
				for (LocationGroupRecord lgRecord : locationGroups) {
					if (lgRecord.isActiveFlag()) {
						bomHeaderArray.add(defaultLocationPrefix + lgRecord.getName());
					}
				}
				// now add the CustomFields to it //
				customFields = objectManager.getCustomFields(BOMRecord.RECORD_TYPE, true);
				for (CustomField customField : customFields) {
					bomHeaderArray.add("CF-" + customField.getName());
				}
				// now create the bomHeader StringRowData
				bomHeader = new StringRowData(bomHeaderArray.toArray());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			
			// Temporary IDs for option groups created during this import are negative, starting at
			// -2 and counting down (-2, -3, ...). sortSorts treats any negative group ID as a new
			// group, and the counter is reset for each BOM.
			int groupID = -2; // temporary negative IDs for newly created option groups
			Iterator<StringRowData> iter = rows.iterator();
			ArrayList<BOMItem> itemList = new ArrayList<BOMItem>();
			// import -> for each line
			while (iter.hasNext() || alreadyGotIt) {
				if (!alreadyGotIt || row == null) {
					row = iter.next();
					lineNumber++;
				}
				// A "Flag" row is taken as a header only on line 1 (BOM columns) or line 2 (item
				// columns). On line 1 it replaces the header built above, so a file's own column
				// order wins over the location-group and custom-field columns computed here.
				if (lineNumber == 1 && row.get(0).equalsIgnoreCase("Flag")) {
					bomHeader = row;
					continue;
				}
				if (lineNumber == 2 && row.get(0).equalsIgnoreCase("Flag")) {
					bomItemHeader = row;
					continue;
				}

				// when importing these values will be set in the order they
				// are read..
				
				if (bomHeader == null) {
					// With no header rows, the plain default columns are used, so DL- and CF-
					// columns cannot be read unless the file supplies its own first header line.
					bomHeader = new StringRowData(defaultBillOfMaterialsHeader);
				}
				if (bomItemHeader == null) {
					bomItemHeader = new StringRowData(defaultBillOfMaterialsItemHeader);
				}
				try {
					if (row.get(0).equalsIgnoreCase("BOM")) {
						// if we have a BOM, validate it
						if (bom != null) {
							try {
								validateBOM(bom);
							} catch (FBException e) {
								throw new FBException("BOM Validation Error: BOM " + bom.getNum() + "\n" + e.getMessage() + "\n");
							}
							// save it
							objectManager.saveBOM(bom);
							// reset Temp negative IDs
							groupID = -2;
							// reset for the next BOM
							bom = null;
						}

						// Parse a new BOM from the CSV data row
						row.setColumnNames(bomHeader);
						try {
							// For an existing BOM, its current items are moved into itemList and
							// the BOM's own list is emptied. Each Item row then rebuilds the list,
							// reusing a matching old item through getItem where it can, so that
							// item's identity is kept.
							bom = objectManager.getBOM(row.getString("Number"));
							if (bom != null) {
								itemList = bom.getItems();
								bom.setItems(new ArrayList<BOMItem>());
							}
						} catch (SapiException e) {
							// Status 4201 is taken to mean that no BOM has this number, so the
							// code falls through and creates a new one. Any other status is an
							// error for this line.
							if (e.getStatusCode() != 4201){
								throw new Exception(e.getMessage(), e);
							}
						}

						if (bom == null) { // then create a new bom
							itemList = new ArrayList<BOMItem>();
							bom = BOMModule.createNewBOM();
							bom.setNum(row.getString("Number"));
						}
						String description = row.getString("Description");
						if (description != null && !description.isEmpty()) {
							bom.setDescription(description);
						} else {
							throw new Exception("A Bill of Materials description is required.");
						}

						BOMType bomType = null;
						String type = row.getString("Type");
						if (type != null && !type.isEmpty()) {
							CustomList typeList = objectManager.getCustomList("BOM Type");
							// iterate over the list of BOM Types and find one with a matching name
							for (CustomListItem item : typeList.getCustomListItems()){
								if (item.getName().equals(type)){
									bomType = new BOMTypeImpl();
									bomType.setName(item.getName());
									bomType.setId(item.getID());
									break;
								}								
							}
							
							if (bomType != null) {
								bom.setType(bomType.getName());
								bom.setTypeID(bomType.getId());
							} else {
								throw new Exception("Bill of Materials Type not found:" + type);
							}
						} else {
							throw new Exception("BOMType is required.");
						}

						Integer rev = row.getInteger("Revision");
						// A missing revision defaults to 1.
						if (rev == null) {
							rev = 1;
						}
						bom.setRevision(rev);
						BOMAutoCreateTypeConst autoCreateType = BOMAutoCreateTypeConst.getConst(row
								.getString("AutoCreateType"));
						if (autoCreateType == null) {
							throw new Exception("AutoCreateType unknown: " + row.getString("AutoCreateType"));
						} else {
							bom.setAutoCreateType(autoCreateType);
						}
						bom.setNote(row.getString("Note"));
						bom.setUrl(row.getString("URL"));
						ArrayList<Location> defaultLocations = new ArrayList<Location>();
						for (LocationGroupRecord lgRecord : locationGroups) {
							String lgValue = row.getString(defaultLocationPrefix + lgRecord.getName());
							if (lgValue != null) {
								// The location is looked up by group name, delimiter and cell
								// value. For example, group "Main" with value "A1" and the default
								// "-" gives "Main-A1". The delimiter can be overridden with the
								// "LocGroup Delimiter" system property.
								String lgDelimiter = System.getProperty("LocGroup Delimiter", "-");
								Location location = objectManager.getLocation(lgRecord.getName()
										+ lgDelimiter + lgValue);
								
								// Locations that cannot be found are dropped without an error.
								// Default pick locations are set only if at least one is found.
								if (location != null) {
									defaultLocations.add(location);
								}
							}
						}
						if (defaultLocations.size() > 0) {
							bom.setDefaultPickLocations(defaultLocations);
						}

						ArrayList<CustomField> customFieldValues = new ArrayList<CustomField>();
						for (CustomField customField : customFields) {
							String columnName = "CF-" + customField.getName();
							// Only custom-field columns with a non-null value are written to the
							// BOM. The shared CustomField objects are updated in place.
							if (row.getString(columnName) != null) {
								String columnValue = row.getString(columnName);
								customField.setInfo(columnValue);
								customFieldValues.add(customField);
							}
						}
						bom.setCustomFieldList(customFieldValues);

					} else if (row.get(0).equalsIgnoreCase("Item")) {
						// Item rows attach to the most recent BOM row, so an item before any BOM
						// row is rejected.
						if (bom == null) {
							throw new Exception("A BOM row is required before an Item row.");
						}
						row.setColumnNames(bomItemHeader);
						String partNum = row.getString("Part");
						BOMItemTypeConst itemType = BOMItemTypeConst.getConst(row.getString("Type"));
						if (itemType == null) {
							throw new Exception("Bill of Materials Item Type is a required field.");
						}

						Quantity qty = new Quantity(row.getString("Quantity"));

						// get qty and UOM to compare with old Items
						String uomCode = row.getString("UOM");
						if ((uomCode == null || uomCode.isEmpty()) && itemType != BOMItemTypeConst.NOTE) {
							throw new Exception("A unit of measure is required.");
						}
						// for Notes there are no qtys or Uoms, maybe we find an
						// equal otherwise we have to create a new one.
						BOMItem bomItem = getItem(partNum, uomCode, qty, itemList);
						if (bomItem == null) {
							bomItem = FBObjectFactory.createBOMItem();
						}

						bomItem.setType(itemType);

						bomItem.setBomID(bom.getID());
						String description = row.getString("Description");
						if (description != null && !description.isEmpty()) {
							bomItem.setDescription(description);
						} else {
							throw new Exception("An item description is required.");
						}

						// part must be provided
						// if the BOM Item is a Note then it may come with a
						// Part number that does not exist.
						try {
							Part part = objectManager.getPart(partNum);
							// A NOTE item may name a part that does not exist, and its part is
							// never set.
							if (itemType != BOMItemTypeConst.NOTE) {
								if (part == null) {
									throw new Exception("Part is a required column for type " + itemType.toString());
								}
								bomItem.setPart(part);
							}
						} catch (SapiException e) {
							/*
							 * If Note or BOM then the Part exception is not relevant !!!
							 */
							if (e.getStatusCode() != 2000){
								throw new Exception(e.getMessage(), e);
							} else if (itemType != BOMItemTypeConst.NOTE && itemType != BOMItemTypeConst.BOM){
								throw new Exception(e.getMessage(), e);
							}
						}
						bomItem.setQty(qty);
						
						// If the unit of measure is not validated or the user does not 
						// have permission to use the uom they should not be allowed to
						// even import or edit a part.
						try {
							// test for validity and permission
							UOM uom = objectManager.getUOM( uomCode );
							// Is the specified UOM active?
							if( !uom.isActive() ) {
								throw new ExceptionMainForce(
										CodeObjectConst.BOM_ITEM,
										CodeErrorConst.UOM_INACTIVE,
										new Object[] { bomItem.getPart() != null ? bomItem.getPart().getNum() : bomItem.getDescription(), uomCode }
										);
							}
							
							// is the specified UOM compatible with the Part's UOM?
							if( bomItem.getPart() != null && bomItem.getPart().getUomID() != uom.getUOMID() ) { // don't do this if the IDs are equal because they are the exact same UOM any way.
								// the conversion must not be inactive for it to be found by this method
								UOMConversion conv = uom.getConversionTo( bomItem.getPart().getUomID() );
						
								if( conv == null ) {
									throw new Exception("BOM Item UOM must have a conversion to the part UOM.");
								}
							}
							UOMQuantity uomQuantity = new UOMQuantityImpl(qty, uom);
							UOMUtil.testQuantityWithUOM(uomQuantity);
							bomItem.setUOM(uom);
						} catch (SapiException e) {
							// an unknown UOM is ignored here only for NOTE items
							if (e.getStatusCode() != 2401 || itemType != BOMItemTypeConst.NOTE){
								throw new Exception(e.getMessage(), e);
							}
						}
						Boolean isVariable = row.getBoolean("IsVariableQuantity");
						if (isVariable == null) {
							isVariable = false;
						}
						bomItem.setVariableQty(isVariable);

						// Min and max quantities are read and checked against the quantity only
						// for variable-quantity items. A fixed-quantity item that is not a NOTE
						// must have a non-zero quantity.
						if (isVariable) {
							Quantity minQty = new Quantity(row.getString("MinQuantity"));
							if (minQty == null) {
								minQty = Quantity.quantityZero;
							}
							Quantity maxQty = new Quantity(row.getString("MaxQuantity"));
							if (maxQty == null) {
								maxQty = Quantity.quantityZero;
							}
							BOMModule.validateBOMItemQtys( bomItem.getQty(), minQty, maxQty );
							bomItem.setQtyMin(minQty);
							bomItem.setQtyMax(maxQty);
						} else if (bomItem.getQty().isZero() && itemType != BOMItemTypeConst.NOTE) {
							throw new Exception("The Quantity must be greater than zero.");
						}

						String itemGroup = row.getString("OptionGroup");
						if (itemGroup != null && !itemGroup.isEmpty()) {
							for (BOMItemGroup group : bom.getItemGroups()) {
								if (group.getName().equals(itemGroup)) {
									bomItem.setGroupID(group.getID());
									break;
								}
							}
							// if after trying to find groups, we can't find
							// one,
							// lets create one...
							if (bomItem.getGroupID() == 0) {
								String itemGroupPrompt = row.getString("OptionGroupPrompt");
								if (itemGroupPrompt != null && !itemGroupPrompt.isEmpty()) {
									BOMItemGroup bomItemGroup = FBObjectFactory.createBOMItemGroup();
									bomItemGroup.setName(itemGroup);
									bomItemGroup.setPrompt(itemGroupPrompt);
									bomItemGroup.setID(groupID);
									// A new group is appended after the BOM's existing groups. For
									// example, with 2 groups already present the new one gets sort
									// order 3.
									bomItemGroup.setSortOrder(bom.getItemGroupsSize() + 1);
									bomItem.setGroupID(groupID);
									bom.getItemGroups().add(bomItemGroup);
									// decrement tmp group-ID
									groupID--;
								} else {
									throw new Exception("Option Group Prompt is required.");
								}
							}
						}
						

						Boolean isGroupDefault = row.getBoolean("IsGroupDefault");
						if( isGroupDefault == null ){
							isGroupDefault = false;
						}
						bomItem.setGroupDefault(isGroupDefault);

						// This might be null!!!
						bomItem.setPriceAdjustment(new Money(row.getString("PriceAdjustment")));

						Boolean isOneTimeItem = row.getBoolean("IsOneTimeItem");
						if( isOneTimeItem == null ){
							isOneTimeItem = false;
						}
						bomItem.setOneTimeItem(isOneTimeItem);

						Boolean isStage = row.getBoolean("IsStage");
						if (isStage == null) { // if null set false
							isStage = false;
						}
						// Only RAW_GOOD items may be stages.
						if (itemType != BOMItemTypeConst.RAW_GOOD && isStage) {
							throw new Exception("Only raw goods can be set as a stage.");
						}

						bomItem.setStage(isStage);
						if (isStage) {
							try {
								// The stage BOM must contain an item whose part number matches
								// this item's part, compared case-insensitively. A blank or
								// unknown StageBOMNumber leaves the stage BOM fields unset unless
								// the lookup reports 4201.
								BOM stageBOM = objectManager.getBOM(row.getString("StageBOMNumber"));
								if (stageBOM != null) {
									ArrayList<BOMItem> items = stageBOM.getItems();
									Boolean hasFinishedGood = false;
									for (BOMItem item : items) {
										if (item.getPart().getNum().equalsIgnoreCase(bomItem.getPart().getNum())) {
											hasFinishedGood = true;
											break;
										}
									}
									if (!hasFinishedGood) {
										throw new Exception( "The stage Bill of Materials must contain a finished good of "
																			+ bomItem.getPart().getNum());
									}
									bomItem.setStageBOMID(stageBOM.getID());
									bomItem.setStageBOMNum(stageBOM.getNum());
									bomItem.setStageBOMDescription(stageBOM.getDescription());
								}								
							} catch (SapiException e) {
								if (e.getStatusCode() == 4201){
									throw new Exception( "Stage Bill of Materials cannot be found: " + row.getString("StageBOMNumber"), e );
								} else {
									throw new Exception(e.getMessage(), e);	
								}
							}
						}

						bomItem.setInstructionURL(row.getString("InstructionURL"));
						bomItem.setInstructionNote(row.getString("InstructionNote"));

						// if the sort ID is negative or null set it to
						// the Line number
						Integer sortConfig = row.getInteger("ConfigurationSortOrder");
						// A null or negative sort order falls back to the CSV line number. This
						// keeps file order until sortSorts renumbers the items.
						if (sortConfig == null || sortConfig < 0) {
							sortConfig = lineNumber;
						}

						bomItem.setSortIDConfig(sortConfig);
						// if the sort ID is negative or null set it to
						// the Line number
						Integer sortInstruct = row.getInteger("InstructionSortOrder");
						if (sortInstruct == null || sortInstruct < 0) {
							sortInstruct = lineNumber;
						}
						bomItem.setSortIDInstruct(sortInstruct);
						bom.getItems().add(bomItem);
					} else {
						throw new Exception("Flag unknown: " + row.get(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.append( "Exception on line: " ).append( lineNumber ).append("\n").append( e.getMessage() ).append( "\n" );
				}
			}
			// The last BOM in the file is never closed by a following BOM row, so it is sorted,
			// validated and saved here.
			sortSorts(bom);
			try {
				validateBOM(bom);
			} catch (FBException e) {
				e.printStackTrace();
				msg.append( "BOM Validation Error: BOM " ).append( bom.getNum() ).append( "\n" ).append( e.getMessage() ).append( "\n" );
			}
			try {
				objectManager.saveBOM(bom);
			} catch (SapiException e) {
				e.printStackTrace();
				msg.append( e.getMessage() );
			}
			try {
				// The transaction is committed only when no line produced a message. Otherwise
				// everything is rolled back and the messages are thrown together.
				if (msg.toString().length() != 0) {
					eveModule.rollback();
					throw new FBException( msg.toString() );
				}
				eveModule.commit();
			} catch (InvalidTypeException e) {
				e.printStackTrace();
				msg.append( "Exception when committing.\n" );
				throw new FBException( "The following lines of the CSV import do not have the correct format " +
									   "or contain incompatible data. Due to these errors, no information " +
									   "was imported. Please make the appropriate changes to these lines " +
									   "and re-import the file.\n\n" + msg.toString(), e );
			} catch (SQLException e) {
				e.printStackTrace();
				msg.append( "Exception when committing.\n" );
				throw new FBException( "The following lines of the CSV import do not have the correct format " +
									   "or contain incompatible data. Due to these errors, no information " +
									   "was imported. Please make the appropriate changes to these lines " +
									   "and re-import the file.\n\n" + msg.toString(), e );
			}
		} else {
			// Only a List of StringRowData rows is accepted.
			throw new FBException(1505);
		}
		return true;
	}

	/**
	 * Items without a group are forced to be defaults. Every group must then have at least one
	 * default item, or validation fails.
	 */
	protected void validateBOM(BOM bom) throws FBException{
		for (BOMItem bomItem : bom.getItems()) {
			if (bomItem.getGroupID() == 0) { // if groupID is 0 then it must be set to defaultItem
				bomItem.setGroupDefault(true);
			}
		}
		// check that each Group has a default Item if there is a group
		for (BOMItemGroup group : bom.getItemGroups()) {
			checkGroupDefault(bom, group);
		}
	}

	private void checkGroupDefault(BOM bom, BOMItemGroup group) throws FBException {
		for (BOMItem item : bom.getGroupItems(group.getID())) {
			if (item.isGroupDefault()) {
				return;
			}
		}
		throw new FBException("Group has no default item: " + group.getName());
	}

	/**
	 * Instruction order is renumbered 1..n after sorting on the imported values. Items in new
	 * (negative-ID) groups are renumbered 1..k within each group. Other items continue after the
	 * group count: for example, with 2 new groups, three ungrouped items become 3, 4 and 5.
	 */
	private void sortSorts(BOM bom) {
		ArrayList<BOMItem> itemList = bom.getItems();
		Collections.sort(itemList, new Comparator<BOMItem>() {
			@Override
			public int compare(BOMItem o1, BOMItem o2) {
				return Integer.valueOf(o1.getSortIDInstruct()).compareTo(o2.getSortIDInstruct());
			}
		});
		for (int index = 0; index < itemList.size(); ++index) {
			itemList.get(index).setSortIDInstruct(index + 1);
		}

		/* group the items by optionGroup ID */
		HashMap<Integer, ArrayList<BOMItem>> groups = new HashMap<Integer, ArrayList<BOMItem>>();
		ArrayList<BOMItem> unGrouped = new ArrayList<BOMItem>();
		for (BOMItem item : itemList) {
			int groupId = item.getGroupID();
			// Only negative IDs count as grouped here. Items in groups that already existed
			// (positive IDs) are numbered together with the ungrouped items.
			if (groupId < 0) {
				ArrayList<BOMItem> groupItems = groups.get(groupId);
				if (groupItems == null) {
					groups.put(groupId, new ArrayList<BOMItem>());
					groupItems = groups.get(groupId);
				}
				groupItems.add(item);
			} else {
				unGrouped.add(item);
			}
		}
		for (ArrayList<BOMItem> groupList : groups.values()) {
			Collections.sort(groupList, new Comparator<BOMItem>() {
				@Override
				public int compare(BOMItem o1, BOMItem o2) {
					return Integer.valueOf(o1.getSortIDConfig()).compareTo(o2.getSortIDConfig());
				}
			});
			for (int index = 0; index < groupList.size(); ++index) {
				groupList.get(index).setSortIDConfig(index + 1);
			}
		}
		Collections.sort(unGrouped, new Comparator<BOMItem>() {
			@Override
			public int compare(BOMItem o1, BOMItem o2) {
				return Integer.valueOf(o1.getSortIDConfig()).compareTo(o2.getSortIDConfig());
			}
		});
		for (int index = 0; index < unGrouped.size(); ++index) {
			unGrouped.get(index).setSortIDConfig(groups.size() + 1 + index);
		}
	}

	/**
	 * Exports the BOMs in an order that respects nested (stage) structures:
	 * the lowest-level BOMs are written first and the higher-level BOMs
	 * after them, so the CSV is ready for re-import.
	 * 
	 * @param eveModule
	 *            The EVEModule
	 * @param args
	 *            The arguments
	 * @param locGrpIDs
	 *            ID for the LocGrps
	 * @return List<T> The list of Exports
	 */
	@Override
	public List exportData(final EVEModule eveModule, @SuppressWarnings("rawtypes") final HashMap args, @SuppressWarnings("unused") final Object[]locGrpIDs ) {
		init( eveModule );
		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
		StringRowData row;
		ArrayList<String> bomHeaderArray = new ArrayList<String>(Arrays.asList(defaultBillOfMaterialsHeader));
		try {
			ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
			// now add the LocationGroups
			ArrayList<LocationGroupRecord> locationGroupList = IEUtil.locationGroupManager.findAll();
			for (LocationGroupRecord lgRecord : locationGroupList) {
				if (lgRecord.isActiveFlag()) {
					bomHeaderArray.add(defaultLocationPrefix + lgRecord.getName());
				}
			}

			// now add the CustomFields
			ArrayList<CustomField> customFieldList = objectManager.getCustomFields(BOMRecord.RECORD_TYPE, true);
			for (CustomField customField : customFieldList) {
				bomHeaderArray.add("CF-" + customField.getName());
			}
			StringRowData bomHeader = new StringRowData(bomHeaderArray.toArray());
			StringRowData bomItemHeader = new StringRowData(defaultBillOfMaterialsItemHeader);

			exportedData.add(bomHeader);
			exportedData.add(bomItemHeader);

			Collection<BOMRecord> boms;
			// BOMActive selects by the AS_ constants. An absent key or any other value exports all
			// BOMs.
			if (args.containsKey("BOMActive")) {
				// Only get active or inactive
				int active = (Integer) args.get("BOMActive");
				if (active == AS_ACTIVE_ONLY) {
					// find active
					boms = IEUtil.bomManager.findAllByActiveFlag(true);
				} else if (active == AS_INACTIVE_ONLY) {
					// find inactive
					boms = IEUtil.bomManager.findAllByActiveFlag(false);
				} else {
					boms = IEUtil.bomManager.findAll();
				}
			} else {
				boms = IEUtil.bomManager.findAll();
			}
			// BOMID, when present and non-null, restricts the export to the listed IDs.
			if (args.containsKey("BOMID")) { // contains a list of BOMIDs
				int[] ids = (int[]) args.get("BOMID");
				if (ids != null) {
					// filter BOMList for IDs in the List
					boms = getFilteredBOMList(ids, boms);
				}
			}

			ArrayList<BOMItemRecord> listOfStageBOMItems;
			try {
				listOfStageBOMItems = IEUtil.bomItemManager.findAllStageItems();
			} catch (SQLException e) {
				e.printStackTrace();
				listOfStageBOMItems = new ArrayList<BOMItemRecord>();
			}

			// Stage BOMs are written before the BOMs that use them, so a re-import finds each
			// StageBOMNumber already saved.
			List<BOMRecord> exportInThisOrder = getExportOrder(boms, listOfStageBOMItems);
			for (BOMRecord bomRecord : exportInThisOrder) {
				BOM bom = objectManager.getBOM(bomRecord);
				row = new StringRowData(bomHeader.size());
				row.setColumnNames(bomHeader);
				row.set("Flag", "BOM");
				row.set("Number", bom.getNum());
				row.set("Description", bom.getDescription());
				row.set("Type", bom.getType());
				row.set("Revision", Integer.toString(bom.getRevision()));
				row.set("AutoCreateType", bom.getAutoCreateType().getName());
				row.set("Note", bom.getNote());
				row.set("URL", bom.getUrl());

				ArrayList<Location> defaultLocations = bom.getDefaultPickLocations();
				for (Location location : defaultLocations) {
					// Each default location is written into its group's DL- column. Groups not in
					// the header, such as inactive ones, are not written.
					row.set(defaultLocationPrefix + location.getLocationGroupName(), location.getName());
				}

				ArrayList<CustomField> customFields = bom.getCustomFieldList();
				for (CustomField customField : customFields) {
					row.set("CF-" + customField.getName(), customField.getInfo());
				}
				exportedData.add(row);

				Collection<BOMItemRecord> bomItems = IEUtil.bomItemManager.findAllByBOMID(bom.getID());
				for (BOMItemRecord bomItemRec : bomItems) {
					BOMItem bomItem = objectManager.getBOMItem(bomItemRec);
					row = new StringRowData(bomItemHeader.size());
					row.setColumnNames(bomItemHeader);
					row.set("Flag", "Item");
					row.set("Description", bomItem.getDescription());
					row.set("Type", bomItem.getType().toString());
					if (bomItem.getPart() != null) {
						row.set("Part", bomItem.getPart().getNum());
					} else {
						row.set("Part", "");
					}
					// NOTE items export an empty quantity and UOM, matching the import, which
					// requires neither for notes.
					if (bomItem.getType() != BOMItemTypeConst.NOTE){
						row.set("Quantity", bomItem.getQty().toStringNoGrouping());
						row.set("UOM", bomItem.getUOM().getCode());
					} else {
						row.set("Quantity", "");
						row.set("UOM", "");
					}
					row.set("IsVariableQuantity", Boolean.valueOf(bomItem.isVariableQty()).toString());
					row.set("MinQuantity", bomItem.getQtyMin().toStringNoGrouping());
					row.set("MaxQuantity", bomItem.getQtyMax().toStringNoGrouping());
					// Only saved groups have positive IDs and can be looked up. Items with ID 0
					// are exported without a group.
					if (bomItem.getGroupID() > 0) {
						BOMItemGroup bomItemGroup = objectManager.getBOMItemGroup(IEUtil.bomItemGroupManager
								.findByID(bomItem.getGroupID()));
						row.set("OptionGroup", bomItemGroup.getName());
						row.set("OptionGroupPrompt", bomItemGroup.getPrompt());
					} else {
						row.set("OptionGroup", "");
						row.set("OptionGroupPrompt", "");
					}
					row.set("IsGroupDefault", Boolean.valueOf(bomItem.isGroupDefault()).toString());
					row.set("PriceAdjustment", bomItem.getPriceAdjustment().toStringNoSymbolNoGrouping());
					row.set("IsOneTimeItem", Boolean.valueOf(bomItem.isOneTimeItem()).toString());
					row.set("IsStage", Boolean.valueOf(bomItem.isStage()).toString());
					row.set("StageBOMNumber", bomItem.getStageBOMNum());
					row.set("InstructionURL", bomItem.getInstructionURL());
					row.set("InstructionNote", bomItem.getInstructionNote());
					row.set("ConfigurationSortOrder", Integer.toString(bomItem.getSortIDConfig()));
					row.set("InstructionSortOrder", Integer.toString(bomItem.getSortIDInstruct()));
					exportedData.add(row);
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		} catch( SapiException sapiE ){
			log.error(sapiE.getMessage());
		}
		return exportedData;
	}

	/**
	 * getLeafBOM is called repeatedly, and each pass removes the BOMs it returns from the map.
	 * Whatever remains, including BOMs not used as stages, is appended last.
	 */
	protected static List<BOMRecord> getExportOrder(Collection<BOMRecord> boms, ArrayList<BOMItemRecord> listOfStageBOMItems) {
		ArrayList<BOMRecord> exportInThisOrder = new ArrayList<BOMRecord>();
		HashMap<Integer, BOMRecord> mapOfBOMRecords = new HashMap<Integer, BOMRecord>();
		for (BOMRecord bomRecord : boms) {
			mapOfBOMRecords.put(bomRecord.getID(), bomRecord);
		}
		ArrayList<BOMRecord> leafs;
		// The loop ends when a pass finds no leaf. Stage items that still reference each other
		// after that are left, and their BOMs fall into the remainder.
		while ((leafs = getLeafBOM(mapOfBOMRecords, listOfStageBOMItems)) != null) {
			/*
			 * the leaves are removed from the map while collected, so a child
			 * used by two parents is listed only once
			 */
			exportInThisOrder.addAll(leafs);
		}
		// add remaining -> top-level
		exportInThisOrder.addAll(mapOfBOMRecords.values());
		return exportInThisOrder;
	}

	/**
	 * Finds the BOMs referenced as stages that have no further stage items of
	 * their own, so after export the values can be imported without error
	 * correction. It is called repeatedly until no more leaves are found.
	 * 
	 * @param mapOfBOMRecords
	 *            the BOMs still to be exported; found leaves are removed
	 * @param listOfStageBOMItems
	 *            the stage BOM items still to be processed; handled items are removed
	 * @return the leaf BOMs, or null if there are none
	 */
	protected static ArrayList<BOMRecord> getLeafBOM(HashMap<Integer, BOMRecord> mapOfBOMRecords, ArrayList<BOMItemRecord> listOfStageBOMItems) {
		ArrayList<BOMRecord> listOfLeafs = new ArrayList<BOMRecord>();
		ArrayList<BOMItemRecord> toBeDeleted = new ArrayList<BOMItemRecord>();
		for (BOMItemRecord bomItemRecord : listOfStageBOMItems) {
			boolean isALeaf = true;
			// The stage BOM named by this item is a leaf if no remaining stage item belongs to it.
			int potentialParentBOMID = bomItemRecord.getStageBOMID();
			for (BOMItemRecord bomItemRecord1 : listOfStageBOMItems) {
				if (bomItemRecord1.getBomID() == potentialParentBOMID) {
					isALeaf = false;
				}
			}
			if (isALeaf) {
				// add it to leaf-collection
				BOMRecord bomRecord = mapOfBOMRecords.get(potentialParentBOMID);
				// A stage BOM outside the selected set is not exported, but its stage item is
				// still consumed.
				if (bomRecord != null) {
					listOfLeafs.add(bomRecord);
					/*
					 * Remove this parent since it will be exported in this loop
					 * and would only result in multiple entries in the CSV file
					 */
					mapOfBOMRecords.remove(potentialParentBOMID);
				}
				// mark BOMItemRecord to be deleted since its added to the
				// leafs-list and go to the next
				toBeDeleted.add(bomItemRecord);

			}
		}
		// finally delete the marked objects and return the list.
		listOfStageBOMItems.removeAll(toBeDeleted);
		// null, rather than an empty list, is the signal that stops the loop in getExportOrder.
		if (listOfLeafs.size() == 0) {
			return null;
		}
		return listOfLeafs;
	}

	/**
	 * Method to filter the BOM by IDs given as int[] - list to export only the
	 * BOMs to the CSV file away, that are desired by the user
	 * 
	 * @param ids
	 *            IDs as integer array
	 * @param origList
	 *            The Collection to filer as list
	 * @return List<BOMRecord> The list containing the BOMs whose IDs has been
	 *         concerned.
	 */
	private Collection<BOMRecord> getFilteredBOMList( final int[] ids, final Collection<BOMRecord> origList ) {
		ArrayList<BOMRecord> newList = new ArrayList<BOMRecord>();
		for( BOMRecord bomRecord : origList ) {
			for( int i = 0; i < ids.length; ++i ) {
				if (ids[i] == bomRecord.getID()) {
					newList.add(bomRecord);
				}
			}
		}
		return newList;
	}

	/**
	 *@param part
	 * @param uom
	 * UOM code of the BOMItem to find
	 * @param qty
	 * Qty needed to identify ItemIDs for BOMItems with same part (like in RawMaterials), but with different amounts 
	 * @param list
	 * List which should be searched for the BOMItem to find
	 * @return The actual BOMItem from the List with the needed properties
	 */
	private BOMItem getItem(String part,String uom, Quantity qty, ArrayList<BOMItem> list) {
		BOMItem returnItem = null;
		try {
			for (BOMItem item : list) {
				// A NOTE item may have no part or UOM, and the resulting NullPointerException ends
				// the search with no match. The same happens when the row has no UOM code.
				if (part.equals(item.getPart().getNum()) && qty.equals(item.getQty()) && uom.equals(item.getUOM().getCode())) {
					returnItem = item;
					break;
				}

			}
			// Removing the match prevents it from being reused by a later identical row. When
			// nothing matched, removing null changes nothing.
			list.remove(returnItem);
		} catch (NullPointerException npe) {
			NullPointerException printMe = new NullPointerException("This could be just a note importing");
			printMe.setStackTrace(npe.getStackTrace());
			printMe.printStackTrace();
		}
		return returnItem;
	}



	@Override
	public String getDefaultExportFilename() {
		return defaultExportFilename;
	}

	@Override
	public String getExportDescription() {
		return exportDescription;
	}

	@Override
	public String getImportDescription() {
		return importDescription;
	}

	@Override
	public String getExportInstructionFile() {
		return exportInstructionFile;
	}

	@Override
	public String getImportInstructionFile() {
		return importInstructionFile;
	}

	/**
	 * initiates the IEUtil
	 * 
	 * @param eveModule
	 */
	private void init(EVEModule eveModule) {
		IEUtil.init(eveModule);
	}
}
