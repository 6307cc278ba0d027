/*
 * Imports and exports parts as rows of named columns, one row per part. doImport loads every
 * tracking type into the args map, builds the header from the fixed columns plus one "Tracks-"
 * column per tracking type and one "CF-" column per part custom field, and hands them with self to
 * the base-class doImport. importRow validates one row, finds or creates the Part, applies each
 * column, reconciles its tracking types, saves it through logicPart and refreshes the part cache
 * entry. doExport builds the same header, loads all parts, optionally narrows them to requested
 * IDs, and getExportData writes one row per part. PropertyUtil.isUs decides the column set: the
 * non-US set adds TaxCode, and both directions use it.
 */
package com.dortevia.importexport.impl.part;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.PartToTrackingFpo;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportPart")
@FishbowlExport(name = "ExportPart")
public class IEPartImpl extends IEBaseImpl {
	public static final String COL_PART_NUM = "PartNumber";	//	Min Length = 1, Max Length = 70
	public static final String COL_PART_DESC = "PartDescription";
	public static final String COL_PART_DETAILS = "PartDetails";
	public static final String COL_UOM = "UOM";
	public static final String COL_UPC = "UPC";										//	No data validation.
	public static final String COL_PART_TYPE = "PartType";
	public static final String COL_ACTIVE = "Active";
	public static final String COL_ABC_CODE = "ABCCode";
	public static final String COL_TAX_CODE = "TaxCode";
	public static final String COL_WEIGHT = "Weight";
	public static final String COL_WEIGHT_UOM = "WeightUOM";
	public static final String COL_WIDTH = "Width";
	public static final String COL_HEIGHT = "Height";
	public static final String COL_LENGTH = "Length";
	public static final String COL_SIZE_UOM = "SizeUOM";
	public static final String COL_PRIMARY_TRACKING = "PrimaryTracking";
	public static final String COL_ALERT_NOTE = "AlertNote";
	public static final String COL_PICTURE_URL = "PictureUrl";
	public static final String COL_REVISION = "Revision";
	public static final String COL_PO_ITEM_TYPE = "POItemType";
	  
	/**
	 * Not a part column; key in the import args map holding the full part tracking list.
	 */
	private static final String KEY_PART_TRACKING = "keyPartTracking";

	/**
	 * The columns to be imported or exported.
	 */
	public static final String[] defaultHeader = {
			COL_PART_NUM, COL_PART_DESC, COL_PART_DETAILS, COL_UOM, COL_UPC, COL_PART_TYPE, COL_ACTIVE,
			COL_ABC_CODE, COL_WEIGHT, COL_WEIGHT_UOM, COL_WIDTH, COL_HEIGHT, COL_LENGTH, COL_SIZE_UOM,
			COL_PRIMARY_TRACKING, COL_ALERT_NOTE, COL_PICTURE_URL, COL_REVISION, COL_PO_ITEM_TYPE};

	/**
	 * Same as defaultHeader with TaxCode inserted after ABCCode; getHeader picks it whenever
	 * PropertyUtil.isUs is false.
	 */
	public static final String[] defaultHeaderInternational = {
			COL_PART_NUM, COL_PART_DESC, COL_PART_DETAILS, COL_UOM, COL_UPC, COL_PART_TYPE, COL_ACTIVE,
			COL_ABC_CODE, COL_TAX_CODE, COL_WEIGHT, COL_WEIGHT_UOM, COL_WIDTH, COL_HEIGHT, COL_LENGTH, COL_SIZE_UOM,
			COL_PRIMARY_TRACKING, COL_ALERT_NOTE, COL_PICTURE_URL, COL_REVISION, COL_PO_ITEM_TYPE};

	
	private static final String defaultFilename = "Part.csv";

	private static final String exportDescription = "Export Part information.";
	private static final String importDescription = "Import Part information.";
	private static final String instructionFile = "/importexport/part/importPart.html";
	private static final String instructionFileInternational = "/importexport/part/importPartInternational.html";

	@Autowired
	private ObjectManager objectManager;
	@Autowired
	private LogicInventory logicInventory;
	@Autowired
	private LogicPart logicPart;

	@Autowired
	private IEPartImpl self;

	public IEPartImpl() {
		// The base class gets the US instruction file here; the instruction-file getters below
		// choose the international one at call time.
		super(defaultFilename, exportDescription, importDescription, instructionFile);
	}

	public ObjectManager getObjectManager() {
		return objectManager;
	}

	public void setObjectManager(ObjectManager objectManager) {
		this.objectManager = objectManager;
	}

	@Override
	public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		// Loaded once per import and shared through args; importRow casts
		// args.get(KEY_PART_TRACKING) and needs this entry to exist.
		List<PartTracking> fullPartTrackingList = getObjectManager().getPartTrackingList();
		args.put(KEY_PART_TRACKING, fullPartTrackingList);
		List<CustomFieldFpo> customFieldFpoList =  getCustomFieldRepository().findByTableId(RecordTypeConst.PART.getId(), true);
		List<String> headerList = getHeader(fullPartTrackingList, customFieldFpoList);
		// PartNumber is passed as the key column, and the header array carries the Tracks- and CF-
		// columns importRow later reads.
		return doImport(data, args, COL_PART_NUM, headerList.toArray(new String[0]), self, customFieldFpoList, commitEachLine);
	}


	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
		String partNum = row.get(COL_PART_NUM);
		if (Util.isEmpty(partNum))
			throw new FBException("Part number is required.");
		if (partNum.length() > 70)
			throw new FBException("Part number is too long.");
		
		// An unknown type name gives null and is rejected, as are MISC and TAX, which cannot be
		// imported as parts.
		PartTypeConst partType = PartTypeConst.getConstant(row.get(COL_PART_TYPE));
		if (partType == null || partType == PartTypeConst.MISC || partType == PartTypeConst.TAX)
			throw new FBException("A valid PartType is required.");
		
		Part part;
		// getPart signals a missing part with FbiException, so the catch is the create path. The
		// row's PartType is applied only to a new part; an existing part keeps its stored type.
		try {
			part =  getObjectManager().getPart(partNum);
		} catch(FbiException ignore) {
			part = new PartImpl();

			// Set defaults
			part.setActive(true);
			part.setNum(partNum);
			part.setType(partType);
		}

		String description = row.get(COL_PART_DESC);
		// An empty description fails the row for both new and existing parts.
		if (description.isEmpty()) {
			throw new FBException("Description cannot be blank.");
		}
		
		part.setDescription(description);
		// Details change only when getString is non-null; otherwise the stored value is kept.
		if (row.getString(COL_PART_DETAILS) != null)
			part.setDetails(row.get(COL_PART_DETAILS));

		UOM uom;
		try {
			// The UOM is looked up and checked for activity on every row, even for existing parts
			// where it is never applied.
			uom = getObjectManager().getUom(row.get(COL_UOM));
		} catch (FbiException sapiE) {
			throw new FBException("A valid unit of measure is required.", sapiE);
		}
		if (!uom.isActive())
			throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, new Object[] {part.getNum(), uom.getCode()});
		UomFpo uomFPO = IEUtil.findUOMFromImportStr(getUomRepository(), row.get(COL_UOM), UOMTypeConst.NONE);
		// the UOM is only set on new parts
		if (part.getID() <= 0) {
			PartTypeConst partTypeConst = PartTypeConst.getConstant(Integer.valueOf(part.getTypeID()));
			if (!IEPPPImpl.checkUOMForPartType(partTypeConst, uomFPO)) {
				throw new IllegalArgumentException("You cannot set a part of type '" + partType.getName() + "' to use uom '" + uomFPO.getCode() + "'.");
			}
			part.setUOM(uom);
		}

		if (row.getString(COL_UPC) != null)
			part.setUPC(row.get(COL_UPC));

		if (row.getString(COL_ALERT_NOTE) != null)
			part.setAlertNote(row.get(COL_ALERT_NOTE));

		if (row.getString(COL_PICTURE_URL) != null)
			part.setImage(row.get(COL_PICTURE_URL));

		// defaults to on.
		if (!Util.isEmpty(row.getString(COL_ACTIVE)))
			part.setActive(row.getBoolean(COL_ACTIVE));

		// Only the first character is checked, so "Alpha" sets 'A' and "Bx" sets 'B'. An empty
		// cell sets 'N', overwriting any code an existing part had.
		String abcCodeString = row.get(COL_ABC_CODE);
		if (!Util.isEmpty(abcCodeString)) {
			char abcCode = abcCodeString.charAt(0);
			if (abcCode == 'A' || abcCode == 'B' || abcCode == 'C' || abcCode == 'N')
				part.setABCCode(abcCode);
			else
				throw new FBException("ABC Code is not valid: " + abcCode);
		} else {
			part.setABCCode('N');
		}

		// Non-US only: an empty TaxCode gives the "None" rate through getTaxRate.
		if (!PropertyUtil.isUs()) {
			String taxCode = row.get(COL_TAX_CODE);
			part.setTax(getTaxRate(taxCode));
		}

		// A null quantity leaves the stored weight. Zero is allowed; only values below zero fail.
		Quantity weight = row.getQuantity(COL_WEIGHT);
		if (weight != null) {
			if (weight.lessThan(0))
				throw new ExceptionMainFree(CodeObjectConst.WEIGHT, CodeErrorConst.MUST_BE_POSITIVE);

			part.setWeight(weight);
		}

		// An absent column (null) and an empty cell behave the same. The shipping default weight
		// UOM is set only when the part has none yet (ID below 1), so an existing weight UOM is
		// kept.
		String weightUomAbbreviation = row.getIfExists(COL_WEIGHT_UOM);
		if (weightUomAbbreviation == null) {
			if (part.getWeightUOMID() < 1) {
				part.setWeightUOM(getObjectManager().getUom(LogicShipping.getWeightUomId()));
			}
		} else if (weightUomAbbreviation.isEmpty()) {
			if (part.getWeightUOMID() < 1) {
				part.setWeightUOM(getObjectManager().getUom(LogicShipping.getWeightUomId()));
			}
		} else {
			UOM weightUOM;
			try {
				weightUOM = getObjectManager().getUom(weightUomAbbreviation);
			} catch (FbiException sapiE) {
				throw new FBException("A valid weight unit of measure is required.", sapiE);
			}
			if (!weightUOM.isActive())
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, new Object[] {part.getNum(), weightUOM.getCode()});
			// The UOM must be active and of WEIGHT type; for example, a length UOM named in this
			// column fails the row.
			if (weightUOM.getType() == UOMTypeConst.WEIGHT)
				part.setWeightUOM(weightUOM);
			else
				throw new FBException("WeightUOM is not a valid weight UOM: " + weightUomAbbreviation);
		}

		// Same pattern as the weight UOM, but with the shipping default size UOM and a LENGTH type
		// check.
		String sizeUOMString = row.get(COL_SIZE_UOM);
		if (sizeUOMString.isEmpty()) {
			if (part.getSizeUOMID() < 1)
				part.setSizeUOM(getObjectManager().getUom(LogicShipping.getSizeUomId()));
		} else {
			UOM sizeUOM;
			try {
				sizeUOM = getObjectManager().getUom(sizeUOMString);
			} catch (FbiException sapiE) {
				throw new FBException("A valid size unit of measure is required.", sapiE);
			}
			if (!sizeUOM.isActive())
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, new Object[] {part.getNum(), sizeUOM.getCode()});
			if (sizeUOM.getType() == UOMTypeConst.LENGTH)
				part.setSizeUOM(sizeUOM);
			else
				throw new FBException("sizeUOM is not a valid size UOM: " + sizeUOMString);

		}

		// Width, height and length follow the weight rule: a missing value keeps the stored one,
		// and only negatives fail.
		Quantity width = row.getQuantity(COL_WIDTH);
		if (width != null) {
			if (width.lessThan(0))
				throw new ExceptionMainFree(CodeObjectConst.WIDTH, CodeErrorConst.MUST_BE_POSITIVE);

			part.setWidth(width);
		}


		Quantity height = row.getQuantity(COL_HEIGHT);
		if (height != null) {
			if (height.lessThan(0))
				throw new ExceptionMainFree(CodeObjectConst.HEIGHT, CodeErrorConst.MUST_BE_POSITIVE);

			part.setHeight(height);
		}

		Quantity length = row.getQuantity(COL_LENGTH);
		if (length != null) {
			if (length.lessThan(0))
				throw new ExceptionMainFree(CodeObjectConst.LENGTH, CodeErrorConst.MUST_BE_POSITIVE);

			part.setLength(length);
		}

		// Tracking and PrimaryTracking are read only for inventory part types; other types ignore
		// those columns.
		if (part.getType().isInventory()) {
			String primaryTracking = row.get(COL_PRIMARY_TRACKING);

			// Any tag for an existing part counts as inventory, which freezes its set of tracking
			// types.
			boolean thereIsInventory = false;
			if (part.getID() > 0) {
				List<TagFpo> tagList = getTagRepository().findAllByPartId(part.getID());
				if(!tagList.isEmpty()) {
					thereIsInventory = true;
				}
			}

			// partTrackingListOld starts as the part's current tracking. Tracked entries are
			// removed from it in the loop, so what is left is what the row drops.
			List<PartTracking> partTrackingListOld = getObjectManager().getPartTrackingList(part.getID());
			ArrayList<PartTracking> partTrackingListNew = new ArrayList<PartTracking>();

			boolean hasTrackingHeader = false;
			boolean tracksPrimaryTracking = false;

			// These PartTracking instances are the shared ones in args; setPrimary and
			// setNextValue change them in place, and the same objects are reused by later rows.
			for (PartTracking partTracking : (List<PartTracking>) args.get(KEY_PART_TRACKING)) {
				String trackingColumn = "Tracks-" + partTracking.getName();
				if (!hasTrackingHeader && row.containsColumn(trackingColumn))
					hasTrackingHeader = true;
				// Without a Tracks- column for this type, the part keeps its current state, so
				// partial tracking columns leave the other types as they were.
				boolean tracks = row.containsColumn(trackingColumn) ? row.getBoolean(trackingColumn) : partTrackingListOld.contains(partTracking);

				// With inventory, both adding and dropping a tracking type are rejected; a row
				// that leaves the set unchanged passes.
				if (thereIsInventory && !tracks && partTrackingListOld.contains(partTracking))
					throw new IllegalArgumentException("You cannot change whether a part tracks " + partTracking.getName() + " when there is existing inventory.");
				if (thereIsInventory && tracks && !partTrackingListOld.contains(partTracking))
					throw new IllegalArgumentException("You cannot change whether a part tracks " + partTracking.getName() + " when there is existing inventory.");

				if (tracks) {
					// Primary is chosen by exact name match with the PrimaryTracking cell; every
					// other tracked type is set non-primary.
					if (partTracking.getName().equals(primaryTracking)) {
						partTracking.setPrimary(true);
						tracksPrimaryTracking = true;
					} else
						partTracking.setPrimary(false);

					// The next value is carried over from the part's existing entry. A newly added
					// tracking type starts with null.
					int index = partTrackingListOld.indexOf(partTracking);
					if (index >= 0) {
						PartTracking partTrackingOld = partTrackingListOld.get(index);
						partTracking.setNextValue(partTrackingOld.getNextValue());
					} else
						partTracking.setNextValue(null);
					partTrackingListNew.add(partTracking);
					partTrackingListOld.remove(partTracking);
				}
			}

			// The tracking list is replaced only when at least one Tracks- column exists;
			// otherwise the part's tracking is left untouched and nothing is deleted.
			if (hasTrackingHeader) {
				part.setPartTrackingList(partTrackingListNew);
				// The serialized flag comes from the new list. checkSNPrimary then runs after the
				// primary flags are set, so for serialized parts it overrides the PrimaryTracking
				// choice.
				part.setSerializedFlag(TrackingUtil.tracksSerialNumbers(partTrackingListNew));
				checkSNPrimary(part);
				// Dropped tracking is deleted before updatePart saves the part, and a new part has
				// nothing to delete.
				if (part.getID() > 0)
					removeDeletedTracking(partTrackingListOld, part.getID());
			}

			// Runs even without Tracks- columns, checked against the tracking the part already
			// has. For example, naming a type whose Tracks- cell is false fails the row.
			if (!tracksPrimaryTracking && !primaryTracking.isEmpty())
				throw new FBException("Part " + partNum + " does not track: " + primaryTracking);
		}

		// Reads the CF- columns; the boolean tells IEUtil whether the part already exists, and the
		// current map is passed in for it to build on.
		part.setCustomFieldMap(IEUtil.getCustomFields("CF-", part.getID() > 0, customFieldFpoList, row, part.getCustomFieldMap()));

		// Revision is always overwritten, even with an empty value.
		part.setRevision(row.get(COL_REVISION));

		// getIfExists makes an absent column fail the same way as an empty cell. Only types in the
		// PURCHASE-filtered list are accepted.
		String poItemType = row.getIfExists(COL_PO_ITEM_TYPE);
		if (Util.isEmpty(poItemType)) {
			throw new FBException("PO Item Type must be Purchase, Credit Return, or Out Sourced");
		} else {
			POItemTypeConst poItemTypeConst = POItemTypeConst.getConstantByName(poItemType);
			if (POItemTypeConst.getFilteredList(POItemTypeConst.PURCHASE).contains(poItemTypeConst)) {
				part.setDefaultPoItemTypeId(poItemTypeConst.getId());
			} else {
				throw new FBException("PO Item Type must be Purchase, Credit Return, or Out Sourced");
			}
		}

		try {
			// Saves through logicPart, turning its FbiException into the FBException used for row
			// errors.
			logicPart.updatePart(part);
		} catch (FbiException e) {
			throw new FBException(e);
		}
		// Reloads by part.getID() after the save to rebuild the search entry, so the cache shows
		// the stored part, including a newly created one.
		PartFpo partFpo = getPartRepository().findById(part.getID());
		PartSearchImpl partSearch = logicPart.getPartSearch(partFpo);
		ServerCache.addCacheObject(CacheListType.PART, partSearch);
	}
	
	/**
	 * An empty or null code gives the rate named "None". Any other code must exist and must either
	 * have no order type or the PO order type.
	 */
	protected TaxRate getTaxRate(String taxCode) {
		TaxRate taxRate;
		if (taxCode == null || taxCode.isEmpty()) {
			taxRate = getObjectManager().getTaxRate("None");
		} else {
			taxRate = getObjectManager().getTaxRateByCode(taxCode);
			if (taxRate == null)
				throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.NOT_FOUND);

			if (taxRate.getOrderTypeID() != null && taxRate.getOrderTypeID() != OrderTypeConst.PO.getId())
				throw new ExceptionMainFree(CodeObjectConst.TAX_CODE, CodeErrorConst.INVALID_INFORMATION, new Object[]{"", "Requires a purchase order tax code."});
		}
		return taxRate;
	}
	
	/**
	 * Deletes the tracking data through logicInventory first, then removes each part-to-tracking
	 * link row for the dropped types.
	 */
	private void removeDeletedTracking(List<PartTracking> partTrackingList, int partId) throws FBException {
		try {
			logicInventory.deleteTracking(partTrackingList, partId);
		} catch (FbiException e) {
			throw new FBException(e);
		}
		for (PartTracking partTracking : partTrackingList) {
			PartToTrackingFpo partToTrackingFpo = getPartToTrackingRepository().findByPartAndTracking(partId, partTracking.getID());
			getPartToTrackingRepository().delete(partToTrackingFpo);
		}
	}
		   
	// serialized parts always use the serial number tracking as primary
	private void checkSNPrimary(Part part) {
		// Parts that are not serialized keep the primary flag chosen from the PrimaryTracking
		// column.
		if (!part.isSerialized()) return;

		List<PartTracking> partTrackingList = part.getPartTrackingList();
		Iterator<PartTracking> partTrackingIt = partTrackingList.iterator();
		while (partTrackingIt.hasNext()) {
			PartTracking partTracking = partTrackingIt.next();
			// Every SERIAL_NUM entry becomes primary and every other entry is cleared, whatever
			// the PrimaryTracking column said.
			partTracking.setPrimary(partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM);
		}
	}

	
	@Override
	public List<StringRowData> doExport(Map args, Integer[] locationGroupIds ) {
		// List of parts from databases
		List<Part> partList;
		List<StringRowData>exportedData = new ArrayList<StringRowData>();
		List<PartTracking> fullPartTrackingList = getObjectManager().getPartTrackingList();
		List<CustomFieldFpo> fullCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.PART.getId(), true);
		List<String> headerArray = getHeader(fullPartTrackingList, fullCustomFieldList);
		StringRowData header = new StringRowData(headerArray.toArray());


		exportedData.add(header);

		// All parts are loaded before any filtering; PART_IDS narrows the list only when its value
		// is non-null.
		partList = getObjectManager().getPartList(null);

		if (args.containsKey(KeyConst.PART_IDS.getString())) {
			int[] ids = (int[])args.get(KeyConst.PART_IDS.getString());
			if (ids != null) {
				partList = getFilteredPartList(ids, partList);
			}
		}
        exportedData.addAll(getExportData(header, partList, fullPartTrackingList));
		return exportedData;
	}

	/**
	 * Each row is sized to the header and gets its column names, so the set calls place values by
	 * name; columns not set stay at their default.
	 */
	public List<StringRowData> getExportData(StringRowData header, List<Part> partList, List<PartTracking> fullPartTrackingList) {
		ArrayList<StringRowData> exportList = new ArrayList<StringRowData>();

		for (Part part : partList ) {
			StringRowData row = new StringRowData(header.size());
			row.setColumnNames(header);
			row.set(COL_PART_NUM, part.getNum());
			row.set(COL_PART_DESC, part.getDescription());
			row.set(COL_PART_DETAILS, part.getDetails());
			row.set(COL_UOM, part.getUOM().getCode());
			row.set(COL_UPC, part.getUPC());
			row.set(COL_ALERT_NOTE, part.getAlertNote());
			row.set(COL_PART_TYPE, part.getType().getName());
			row.set(COL_ACTIVE, Boolean.toString(part.isActive()));
			row.set(COL_ABC_CODE, part.getABCCodeStr());
			// TaxCode is written only for non-US and only when the part has a tax rate, so a
			// missing rate leaves the cell unset.
			if (!PropertyUtil.isUs()) {
				TaxRate taxRate = part.getTax();
				if (taxRate != null) {
					row.set(COL_TAX_CODE, taxRate.getTaxCode());
				}
			}
			// toStringNoGrouping writes numbers without grouping separators so they can be read
			// back as quantities on import.
			row.set(COL_WEIGHT, part.getWeight().toStringNoGrouping());
			UOM weightUOM = part.getWeightUOM();
			row.set(COL_WEIGHT_UOM, weightUOM.getCode());

			row.set(COL_WIDTH, part.getWidth().toStringNoGrouping());
			row.set(COL_HEIGHT, part.getHeight().toStringNoGrouping());
			row.set(COL_LENGTH, part.getLength().toStringNoGrouping());
			row.set(COL_REVISION, part.getRevision());
			// Writes the default PO item type's name, the same form import reads back by name.
			row.set(COL_PO_ITEM_TYPE, POItemTypeConst.getConstant(part.getDefaultPoItemTypeId()).getName());
			UOM sizeUOM = part.getSizeUOM();
			row.set(COL_SIZE_UOM, sizeUOM.getCode());

			List<PartTracking> partTrackingList = part.getPartTrackingList();
			// Every tracking type gets an explicit true or false, so re-importing the file
			// replaces the part's tracking set exactly.
			for (PartTracking partTracking : fullPartTrackingList) {
				if (partTrackingList.contains(partTracking))
					row.set("Tracks-" + partTracking.getName(), Boolean.toString(true));
				else
					row.set("Tracks-" + partTracking.getName(), Boolean.toString(false));
			}

			// If more than one entry is marked primary, the last one in the part's list is
			// written.
			for (PartTracking partTracking : part.getPartTrackingList()) {
    			if (partTracking.isPrimary())
    				row.set(COL_PRIMARY_TRACKING, partTracking.getName());
    		}

			IEUtil.exportCustomFields(row, part.getCustomFieldMap());
			exportList.add(row);
		}
		return exportList;
	}

	/**
	 * Column order is fixed columns, then Tracks- per tracking type, then CF- per custom field;
	 * import and export both build the header here.
	 */
	public List<String> getHeader(List<PartTracking> partTrackingList, List<CustomFieldFpo> customFieldFpoList) {
		List<String> header;
		if (PropertyUtil.isUs()) {
			header = new ArrayList<String>(Arrays.asList(defaultHeader));
		} else {
			header = new ArrayList<String>(Arrays.asList(defaultHeaderInternational));
		}
		for (PartTracking partTracking : partTrackingList) {
			header.add("Tracks-" + partTracking.getName());
		}

		for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
			header.add("CF-" + customFieldFpo.getName());
		}
		return header;
	}
	
    @Override
    public String getExportInstructionFile() {
		// Import and export share one instruction file per region: the US file or the
		// international one.
		if (PropertyUtil.isUs()) {
			return instructionFile;
		}
    	return instructionFileInternational;
    }

    @Override
    public String getImportInstructionFile() {
		if (PropertyUtil.isUs()) {
			return instructionFile;
		}
    	return instructionFileInternational;
    }
	
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<PartTracking> fullPartTrackingList = getObjectManager().getPartTrackingList();
		List<CustomFieldFpo> fullCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.PART.getId(), true);
		List<String> headerArray = getHeader(fullPartTrackingList, fullCustomFieldList);
		List<StringRowData> headerList = new ArrayList();
		headerList.add(new StringRowData(headerArray.toArray()));
		return headerList;
	}
	
	/**
	 * Keeps the order of partList, not of ids. An ID repeated in ids adds that part once per
	 * repeat, and an ID with no matching part is skipped.
	 */
	private List<Part> getFilteredPartList(int[] ids, List<Part> partList) {
		List<Part> newList = new ArrayList();
		for (Part part : partList ) {
			for (int i : ids) {
				if (i == part.getID()) {
					newList.add(part);
				}
			}
		}
		return newList;
	}
}
