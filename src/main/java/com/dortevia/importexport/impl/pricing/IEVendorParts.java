/*
 * Imports and exports vendor-part records as rows with the columns in DEFAULT_HEADER: vendor, part
 * number, vendor part number, cost, UOM, lead time, default flag and minimum quantity. On import,
 * doImport hands the data to the base class, which calls importRow through the injected self bean
 * for each row. importRow resolves the vendor, the UOM and the part, validates the values and
 * saves the vendor part. It then rebuilds the cached part's vendor part numbers. On export,
 * doExport writes a header row and then one row per vendor part for each vendor chosen by
 * getVendorList.
 */
package com.dortevia.importexport.impl.pricing;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlExport(name = "ExportVendorParts")
@FishbowlImport(name = "ImportVendorParts")
@SuppressWarnings({ "rawtypes"})
public class IEVendorParts extends IEBaseImpl {

	// Column names used both to read import rows and to write export rows, so an exported file can
	// be imported again with the same header.
	public static final String COL_VENDOR = "Vendor";
	public static final String COL_FB_PART_NUMBER = "FishbowlPartNumber";
	public static final String COL_VENDOR_PART_NUMBER = "VendorPartNumber";
	public static final String COL_COST = "Cost";
	public static final String COL_UOM = "UOM";
	public static final String COL_LEAD_TIME = "LeadTime";
	public static final String COL_DEFAULT_VENDOR = "DefaultVendor";
	public static final String COL_MIN_QTY = "MinQty";

	/**
	 * Cached columns/labels which this class uses for import
	 */
	public static final String[] DEFAULT_HEADER = {
			COL_VENDOR, COL_FB_PART_NUMBER, COL_VENDOR_PART_NUMBER, COL_COST, COL_UOM, COL_LEAD_TIME, COL_DEFAULT_VENDOR, COL_MIN_QTY
	};

	/**
	 * COntroller provided class constants
	 */
	private static final String DEFAULT_FILENAME = "VendorParts.csv";
	private static final String EXPORT_DESCRIPTION = "Export vendor part information";
	private static final String IMPORT_DESCRIPTION = "Import vendor part information.";
	private static final String INSTRUCTION_FILE = "/importexport/vendor/importVendorParts.html";

	// Row imports are routed through this Spring-managed reference rather than this, so that the
	// annotations on importRow go through the bean proxy.
	@Autowired
	private IEVendorParts self;


	@Autowired
	private LogicPart logicPart;


	/**
	 * Default constructor, set class/module specific constants
	 */
	public IEVendorParts() {
		super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILE);
	}

	@Override
	public boolean doImport(final Object data, final Map args, final Integer[] locationGroupIds, final boolean commitEachLine) throws FBException {
		// Rows are keyed on the Vendor column, and each one reaches importRow via self.
		return doImport(data, args, COL_VENDOR, DEFAULT_HEADER, self, null, commitEachLine);
	}

	@Override
	@FbNewTransactional
	public void importRow(final StringRowData row, final Map args, final List<CustomFieldFpo> customFieldFpoList) throws FBException {

		// Vendor
		String vendorName = row.get(COL_VENDOR);

		// Blank Line?
		if (Util.isEmpty(vendorName)) {
			// A row with no vendor is skipped silently rather than treated as an error.
			return;
		}

		// Lookup vendor
		VendorFpo vendorFpo = getVendorRepository().findByName(vendorName);
		// An unknown vendor name fails this row before any UOM or part lookup is done.
		if (vendorFpo == null) {
			throw new FBException("Unknown Vendor: " + vendorName);
		}

		UomFpo uomFpo;
		String uomStr = row.get(COL_UOM);

		// UOM
		if (!Util.isEmpty(uomStr)) {
			uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), uomStr, UOMTypeConst.NONE);
		}

		// No UOM given, use default
		else {
			// When the UOM column is empty, the code falls back to looking up the "ea" UOM.
			uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), "ea", UOMTypeConst.NONE);
		}

		// UOM Inactive?
		if (!uomFpo.isActiveFlag()) {
			// An inactive UOM is rejected before any part lookup is done.
			throw new ExceptionMainFree(CodeObjectConst.VENDOR, CodeErrorConst.UOM_INACTIVE, new Object[] { vendorName, uomStr });
		}

		// Check for part number and vendor part number
		String fbPartNumber = row.get(COL_FB_PART_NUMBER);
		String vendorPartNumber = row.get(COL_VENDOR_PART_NUMBER);

		VendorPartFpo vendorPartFpo;
		PartSearchImpl part;

		// No part number specified, lookup via vendor part number
		if (Util.isEmpty(fbPartNumber)) {
			// Without a Fishbowl part number, the match is made on the vendor id, the vendor part
			// number and the UOM id together.
			List<VendorPartFpo> vendorPartFpoList = getVendorPartRepository().findByVendorPartNumberAndUom(vendorFpo.getId(), vendorPartNumber, uomFpo.getId());

			// More than one match makes the row ambiguous and fails it. No match skips the row, so
			// this branch can only update an existing record, never create one.
			if (vendorPartFpoList.size() > 1) {
				throw new FBException("Multiple results found for vendor part number: " + vendorPartNumber);
			}
			if (Util.isEmpty(vendorPartFpoList)) {
				// No matching vendor part, skip row
				return;
			}

			//get existing vendor part record.
			vendorPartFpo = vendorPartFpoList.get(0);

			//get part associated with existing vendor part record.
			part = CacheListType.PART.getFbData(vendorPartFpo.getPartId());
			// The part is read from the server cache by the stored part id.
			if (part == null) {
				throw new FBException("Unable to find associated Fishbowl part. Part id: " + vendorPartFpo.getPartId());
			}
		}

		// Lookup part
		else {
			part = LogicPart.getPart(fbPartNumber);
			if (part == null) {
				throw new FBException("Unable to find Fishbowl part number: " + fbPartNumber);
			}
			// The record is found by the vendor, part and UOM triple, so the same vendor and part
			// in a different UOM is a separate record.
			vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(vendorFpo.getId(), part.getId(), uomFpo.getId());

			// No existing record for that triple means this row creates a new vendor part.
			if (vendorPartFpo == null) {
				vendorPartFpo = new VendorPartFpo();
			}
		}

		// Validate UOM with part UOM
		Quantity convertQtyCheck = UOMUtil.convertQty(Quantity.ONE, part.getUOMId(), uomFpo.getId(), true);
		if(convertQtyCheck == null){
			throw new FBException("Unable to find conversion for UOM: " + uomFpo.getName());
		}

		// Set fields
		vendorPartFpo.setVendorPartNumber(vendorPartNumber);
		// The identifying fields are written even on an existing record, so the new record also
		// gets its keys here.
		vendorPartFpo.setVendorId(vendorFpo.getId());
		vendorPartFpo.setPartId(part.getId());
		vendorPartFpo.setUomId(uomFpo.getId());

		//if there are no vendor part records for the given part; make this the default vendor part.
		List<VendorPartFpo> vendorPartFpoList = getVendorPartRepository().findByPartId(part.getId());
		// This runs before the current record is saved, so it is true only when the part has no
		// vendor parts yet. An existing record updated here keeps its current default flag
		// unless the DefaultVendor column says otherwise.
		vendorPartFpo.setDefaultFlag(Util.isEmpty(vendorPartFpoList) || Boolean.TRUE.equals(vendorPartFpo.isDefaultFlag()));

		// Cost is overwritten on every imported row, and the last date is stamped with the import
		// time.
		Money vendorLastCost = row.getMoney(COL_COST);
		vendorPartFpo.setLastCost(vendorLastCost);

		// Set last date to current date
		vendorPartFpo.setLastDate(new Date());

		// Check for lead time is specified
		if (!Util.isEmpty(row.get(COL_LEAD_TIME))) {
			// Lead time changes only when the column has a value, so an empty cell keeps the
			// stored lead time. For example, 0 is accepted and -1 is rejected.
			int leadTime = row.getInteger(COL_LEAD_TIME);

			if (leadTime < 0) {
				throw new FBException("Lead Time must be greater than or equal to zero. \nLeadTime = " + leadTime);
			}
			vendorPartFpo.setLeadTime(leadTime);
		}


		//Check min qty.
		if (!Util.isEmpty(row.get(COL_MIN_QTY))) {
			// Minimum quantity also changes only when given. A negative value is rejected before
			// the UOM check.
			Quantity minQty = row.getQuantity(COL_MIN_QTY);

			if (minQty.isNegative()) {
				throw new FBException("Minimum quantity must be greater than or equal to zero. \nMinQty = " + minQty);
			}

			//Check min qty can be converted to the given UOM.
			UOM uom = UOMUtil.getUom(uomFpo.getId(), true);
			// testQuantityWithUOM signals an unacceptable quantity for this UOM with FbiException,
			// which is rethrown as FBException naming the UOM.
			try {
				UOMQuantityImpl uomQuantity = new UOMQuantityImpl(minQty, uom);
				UOMUtil.testQuantityWithUOM(uomQuantity);
			} catch (FbiException e) {
				throw new FBException("Minimum quantity cannot be converted to " + uomFpo.getName() + ".", e);
			}
			vendorPartFpo.setQtyMin(minQty);
		}


		// Check for default is defined in the import
		boolean defaultFlag = row.getBoolean(COL_DEFAULT_VENDOR);

		// When this row claims the default, the part's current default record is cleared and saved
		// first, unless it is this same record.
		if(defaultFlag){
			VendorPartFpo defaultVendorPart = getVendorPartRepository().findDefaultForPartId(vendorPartFpo.getPartId());

			if(defaultVendorPart != null && defaultVendorPart.getId() != vendorPartFpo.getId()){
				defaultVendorPart.setDefaultFlag(false);
				getVendorPartRepository().save(defaultVendorPart);
			}
		}

		// The flag is overwritten only when the DefaultVendor cell is non-empty. Otherwise the
		// value computed above stands.
		if(!Util.isEmpty(row.get(COL_DEFAULT_VENDOR))){
			vendorPartFpo.setDefaultFlag(defaultFlag);
		}

		// The save happens before the cache refresh, so the vendor-part map read below includes
		// this record.
		getVendorPartRepository().save(vendorPartFpo);

		// Update cache
		Map<Integer, Map<Integer, String>> vendorPartsMap = logicPart.getVendorParts(part.getId());
		// A new PartSearchImpl is built from the cached part and given the fresh vendor-part map.
		// It is then put back into the part cache, so later lookups by vendor part number see this
		// row.
		part = new PartSearchImpl(part);

		part.setVendorPartNumbers(vendorPartsMap);
		ServerCache.addCacheObject(CacheListType.PART, part);
	}

	@Override
	public List<StringRowData> doExport(final Map args, final Integer[] locationGroupIds) {

		List<StringRowData> exportedData = new ArrayList<>();

		StringRowData header = new StringRowData(DEFAULT_HEADER);

		// Add header
		exportedData.add(header);

		// The header row is added first, so it stays the first element even when there are no
		// vendors.
		List<VendorFpo> vendorList = getVendorList(args);

		for (VendorFpo vendorFpo : vendorList) {
			List<VendorPartFpo> vendorPartList = getVendorPartRepository().findByVendorId(vendorFpo.getId());

			for (VendorPartFpo vendorPartFpo : vendorPartList) {
				StringRowData row = new StringRowData(header.size());

				// Write columns to row
				row.setColumnNames(header);

				row.set(COL_VENDOR, vendorFpo.getName());

				PartSearchImpl part = CacheListType.PART.getFbData(vendorPartFpo.getPartId());
				// A part missing from the cache leaves FishbowlPartNumber empty in the exported
				// row.
				if (part != null) {
					row.set(COL_FB_PART_NUMBER, part.getNumber());
				}
				row.set(COL_VENDOR_PART_NUMBER, vendorPartFpo.getVendorPartNumber());

				// Cost and minimum quantity are written without a currency symbol or grouping
				// separators, in a form that row parsing can read back.
				row.set(COL_COST, vendorPartFpo.getLastCost().toFullStringNoSymbolNoGrouping());

				UOM uom = UOMUtil.getUom(vendorPartFpo.getUomId(), true);
				row.set(COL_UOM, uom.getCode());
				row.set(COL_LEAD_TIME, Integer.toString(vendorPartFpo.getLeadTime()));
				row.set(COL_DEFAULT_VENDOR, Boolean.toString(vendorPartFpo.isDefaultFlag()));
				row.set(COL_MIN_QTY, vendorPartFpo.getQtyMin().toStringNoGrouping());

				// Adding to the list
				exportedData.add(row);
			}
		}

		return exportedData;
	}

	/**
	 * Get list of vendors to export based on the arguments list.
	 *
	 * @param args argument list
	 */
	@SuppressWarnings("rawtypes")
	private List<VendorFpo> getVendorList(final Map args) {

		// The INCLUDE_ALL_PARTS argument key is the one that selects all vendors here.
		boolean includeAllVendors = ((Boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString()));
		if (includeAllVendors) {
			return getVendorRepository().findAll();
		}

		try {
			List<VendorFpo> vendorList = new ArrayList<>();
			// The vendor list argument holds DefaultListItem entries, and each vendor is fetched
			// by its id.
			ArrayList vendorIDList = (ArrayList) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());

			for (Object aVendorIDList : vendorIDList) {
				DefaultListItem item = (DefaultListItem) aVendorIDList;
				vendorList.add(getVendorRepository().findById(item.getID()));
			}

			return vendorList;

		} catch (IOException e) {
			// A read failure is logged, and an empty vendor list is returned, so the export holds
			// only the header.
			FBLogger.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public List<StringRowData> getDefaultHeader(final boolean isImport) {
		// The same single header row is returned for import and export, since isImport is not
		// consulted.
		List<StringRowData> headerList = new ArrayList<>();
		headerList.add(new StringRowData(DEFAULT_HEADER));
		return headerList;
	}
}
