/*
 * Imports and exports part reorder levels as rows of part number, description, location group,
 * reorder point and order-up-to level. On import the base-class doImport receives the injected
 * self reference and this class's importRow handles each row: it looks up the part, and the
 * location group when the location-group reorder property is on, then deletes the matching reorder
 * records before saving a new one. On export every reorder record is read, records whose part is
 * inactive are skipped, and one row is written per remaining record. The defaultHeader array is
 * used for import, export and template generation.
 */
package com.dortevia.importexport.impl.reorderlevel;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportReorderLevels")
@FishbowlExport(name = "ExportReorderLevels")
public class IEReorderLevelImpl extends IEBaseImpl{

	// Column Names
	public static final String COL_PART_NUMBER = "PartNumber";
	public static final String COL_DESCRIPTION = "Description";
	public static final String COL_LOCATION_GROUP = "LocationGroup";
	public static final String COL_REORDER_POINT = "ReorderPoint";
	public static final String COL_ORDER_UP_TO_LEVEL = "OrderUpToLevel";
	/**
	 * Sets the column order of exported rows and of the template, and is passed to the base import
	 * as the expected header.
	 */
	public static final String[] defaultHeader = new String[]{
		COL_PART_NUMBER, 
		COL_DESCRIPTION,
		COL_LOCATION_GROUP,		
		COL_REORDER_POINT, 
		COL_ORDER_UP_TO_LEVEL,
	};

	private static final String defaultFilename = "ReorderLevels.csv";
	private static final String exportDescription = "Export part reordering level information.";
	private static final String importDescription = "Import part reordering information.";
	private static final String instructionFilename = "/importexport/reorderlevel/reorderLevels.html";
	
	@Autowired
	private IEReorderLevelImpl self;	// proxied instance so importRow runs in its own transaction

	public IEReorderLevelImpl() {
		super(defaultFilename, exportDescription, importDescription, instructionFilename);
	}

	@Override
	public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		// Rows are keyed on the part number column, the locationGroupIds argument is not used, and
		// self is passed instead of this so importRow is reached through the injected instance.
		return doImport(data, args, COL_PART_NUMBER, defaultHeader, self, null, commitEachLine);
	}

	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
		String partNumber = row.getString(COL_PART_NUMBER);
		// An empty part number is rejected before any lookup, so the message ends with the empty
		// value.
		if (Util.isEmpty(partNumber)) {
			throw new FBException("Unknown Part Number: " + partNumber);
		}
		PartFpo partFpo = getPartRepository().findByNum(partNumber);
		if (partFpo == null) {
			throw new FBException("Unknown Part Number: " + partNumber);
		}

		// Delete previous reorder level of same part and location group and save it
		PartReorderFpo newReorderPoint = new PartReorderFpo();
		// Stays 0 when the location-group reorder property is off; 0 is then used in the lookup
		// below, and the new record's location group is never set.
		int locationGroupId = 0;
		if (SystemPropertyConst.LOCATION_GROUP_REORDER_LG.getBoolean()) {
			String locationGroupName = row.getString(COL_LOCATION_GROUP);
			if (Util.isEmpty(locationGroupName)) {
				throw new FBException("Location group is required.");
			}
			LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locationGroupName);
			if (locationGroupFpo == null) {
				throw new FBException("Location group \"" + locationGroupName + "\" doesn't exist.");
			}
			locationGroupId = locationGroupFpo.getId();
			newReorderPoint.setLocationGroupId(locationGroupId);
		}

		// Clear old reorder points
		List<PartReorderFpo> previousReorderLevelList = getPartReorderRepository().findAllByPartAndLocationGroup(partFpo.getId(), locationGroupId);
		// Deletion comes before the new save, so once the row succeeds the saved record is the
		// only one left of those found for this part and group id.
		for (PartReorderFpo previousReorderLevel : previousReorderLevelList) {
			getPartReorderRepository().delete(previousReorderLevel);
		}

		Quantity reorderPoint = row.getQuantity(COL_REORDER_POINT);
		Quantity orderUpToLevel = row.getQuantity(COL_ORDER_UP_TO_LEVEL);

		// order up to cannot be less than reorder point
		if (orderUpToLevel.lessThan( reorderPoint )) {
			throw new FBException("An \"Order Up To Level\" must be greater than or equal to the Reorder Point.");
		}

		newReorderPoint.setPartId(partFpo.getId());
		newReorderPoint.setReorderPoint(reorderPoint);
		newReorderPoint.setOrderUpToLevel(orderUpToLevel);
		getPartReorderRepository().save(newReorderPoint);
	}

	@Override
	public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		List<StringRowData> exportedData = new ArrayList<>();
		// Every reorder record is read, whatever locationGroupIds holds.
		List<PartReorderFpo> rols = getPartReorderRepository().findAll();

		// Add the header to the export
		StringRowData header = new StringRowData(defaultHeader);
		header.setWrap(false);
		exportedData.add(header);

		for (PartReorderFpo partReorderFpo : rols) {
			PartFpo partFpo = getPartRepository().findById(partReorderFpo.getPartId());
			// Records of inactive parts are left out of the export.
			if (!partFpo.isActiveFlag()) {
				continue;
			}
			StringRowData row = new StringRowData(header.size());

			//set Column Names to keep data consistent on replace
			row.setColumnNames(header);
			row.set(COL_PART_NUMBER, partFpo.getNum());
			row.set(COL_DESCRIPTION, partFpo.getDescription());

			// A record with no matching location group exports an empty cell, and importing that
			// row again fails with "Location group is required." while the location-group property
			// is on.
			LocationGroupFpo locationGroup = getLocationGroupRepository().findById(partReorderFpo.getLocationGroupId());
			if (locationGroup != null) {
				row.set(COL_LOCATION_GROUP, locationGroup.getName());
			} else {
				row.set(COL_LOCATION_GROUP, "");
			}
			// Quantities are written without grouping separators, so one thousand appears as 1000.
			row.set(COL_REORDER_POINT, partReorderFpo.getReorderPoint().toStringNoGrouping());
			row.set(COL_ORDER_UP_TO_LEVEL, partReorderFpo.getOrderUpToLevel().toStringNoGrouping());
			exportedData.add(row);
		}
		return exportedData;
	}

	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<StringRowData> headerList = new ArrayList<>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}
}
