/*
 * Imports and exports carton tracking and freight details keyed by ship number and carton number.
 * Export picks shipment ids from the "shipID" argument (an int[]) or from every shipment, then
 * writes one row per carton of each shipment. Import passes each row to importRow through the
 * injected self reference. importRow finds the shipment and carton, always overwrites the tracking
 * number, overwrites cost, declared value, weight and dimensions only when their cells parse to
 * non-null values, and saves the carton.
 */
package com.dortevia.importexport.impl.shipping;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportShipCartonTracking")
@FishbowlExport(name = "ExportShipCartonTracking")
public class IEShipCartonTracking extends IEBaseImpl {

	// Column headers
	public static final String COL_SHIP_NUM = "Ship Number";
	public static final String COL_CARTON_NUM = "Carton Number";
	public static final String COL_TRACKING_NUM = "Tracking Number";
	public static final String COL_CARTON_COST = "Carton Cost";
	public static final String COL_DECLARED_VALUE = "Declared Value";
	public static final String COL_CARTON_WEIGHT = "Carton Weight";
	public static final String COL_CARTON_LENGTH = "Carton Length";
	public static final String COL_CARTON_WIDTH = "Carton Width";
	public static final String COL_CARTON_HEIGHT = "Carton Height";
	/**
	 * Column names here contain spaces and differ from the export-only carton columns, so files
	 * from the two formats are not interchangeable.
	 */
	public static final String[] defaultHeader = new String[]{
		COL_SHIP_NUM, 
		COL_CARTON_NUM,
		COL_TRACKING_NUM,
		COL_CARTON_COST,
		COL_DECLARED_VALUE,
		COL_CARTON_WEIGHT,
		COL_CARTON_LENGTH,
		COL_CARTON_WIDTH,
		COL_CARTON_HEIGHT,
	};

	private static final String INSTRUCTION_PATH = "/importexport/shipping/ieShipCartonTracking.html";

	@Autowired
	private IEShipCartonTracking self;

	public IEShipCartonTracking() {
		super("ShipCartonTracking.csv", "Export ship carton tracking information.",
				"Import ship carton tracking information.", INSTRUCTION_PATH);
	}

	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		int[] shipIdList;
		// As in the export-only carton class, "shipID" must hold an int[]; without it every
		// shipment is exported.
		if(!args.containsKey("shipID")) {
			shipIdList = getAllShipIdList();
		} else {
			shipIdList = (int[]) args.get("shipID");
		}
		// Create list for the Sheet and header row from the template
		List<StringRowData> exportedData = new ArrayList<>();		
		StringRowData header = new StringRowData(defaultHeader);
		exportedData.add(header);
		
		// For each shipment get data
		for (int shipId : shipIdList) {
			ShipFpo shipFpo = getShipRepository().findById(shipId);

			// Get cartons
			List<ShipCartonFpo> shipCartonList = getShipCartonRepository().findAllByShipId(shipFpo.getId());
			for (ShipCartonFpo shipCartonFpo : shipCartonList) {
				StringRowData row = new StringRowData(header.size());

				//set Column Names to keep data consistent on replace
				row.setColumnNames(header);
				row.set(COL_SHIP_NUM, shipFpo.getNum());
				// Written as a plain integer so the cell can be read back with getInteger on
				// import.
				row.set(COL_CARTON_NUM, Integer.toString(shipCartonFpo.getCartonNum()));
				row.set(COL_TRACKING_NUM, shipCartonFpo.getTrackingNum());
				// Money values are written without a currency symbol or grouping, and quantities
				// below without grouping, keeping the cells numeric.
				row.set(COL_CARTON_COST, shipCartonFpo.getFreightAmount().toStringNoSymbolNoGrouping());
				row.set(COL_DECLARED_VALUE, shipCartonFpo.getInsuredValue().toStringNoSymbolNoGrouping());
				row.set(COL_CARTON_WEIGHT, shipCartonFpo.getFreightWeight().toStringNoGrouping());
				row.set(COL_CARTON_LENGTH, shipCartonFpo.getLen().toStringNoGrouping());
				row.set(COL_CARTON_WIDTH, shipCartonFpo.getWidth().toStringNoGrouping());
				row.set(COL_CARTON_HEIGHT, shipCartonFpo.getHeight().toStringNoGrouping());
				exportedData.add(row);
			}
		}
		return exportedData;
	}
		
	private int[] getAllShipIdList() {
		List<ShipFpo> shipList = getShipRepository().findAll();
		if (Util.isEmpty(shipList))
			return new int[0];
		
		int[] shipIdList = new int[shipList.size()];
		for(int i=0; i < shipList.size(); ++i) 
			shipIdList[i] = shipList.get(i).getId();
		
		return  shipIdList;
	}

	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		// Rows are keyed on the ship number column; self is passed so importRow is reached through
		// the injected instance rather than this.
		return doImport(data, args, COL_SHIP_NUM, defaultHeader, self, null, commitEachLine);

	}

	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {

		String shipNum = row.getString(COL_SHIP_NUM);
		if (Util.isEmpty(shipNum)) {
			throw new FBException("Ship number is required.");
		}
		ShipFpo shipment = getShipRepository().findByNum(shipNum);
		if (shipment == null) {
			throw new FBException("Shipment " + shipNum + " not found.");
		}

		// Default carton number to 1 when missing or less than 1
		Integer cartonNum = row.getInteger(COL_CARTON_NUM);
		// For example, a blank cell, 0 or -3 all select carton 1, so a shipment's first carton can
		// be updated without giving its number.
		if (cartonNum == null || cartonNum < 1) {
			cartonNum = 1;
		}

		// Get cartons from DB and error if it doesn't exist
		ShipCartonFpo shipCarton = getShipCartonRepository().findAllByShipIdAndCartonNum(shipment.getId(), cartonNum);
		if (shipCarton == null) {
			throw new FBException("Carton " + cartonNum + " not found for shipment " + shipNum + ".");
		}

		// Set tracking number
		shipCarton.setTrackingNum(row.getString(COL_TRACKING_NUM));

		// Get optional fields and set them
		Money cartonCost = row.getMoney(COL_CARTON_COST);
		if (cartonCost != null) {
			shipCarton.setFreightAmount(cartonCost);
		}
		Money declaredValue = row.getMoney(COL_DECLARED_VALUE);
		if (declaredValue != null) {
			shipCarton.setInsuredValue(declaredValue);
		}
		Quantity cartonWeight = row.getQuantity(COL_CARTON_WEIGHT);
		if (cartonWeight != null) {
			shipCarton.setFreightWeight(cartonWeight);
		}
		Quantity cartonLength = row.getQuantity(COL_CARTON_LENGTH);
		if (cartonLength != null) {
			shipCarton.setLen(cartonLength);
		}
		Quantity cartonWidth = row.getQuantity(COL_CARTON_WIDTH);
		if (cartonWidth != null) {
			shipCarton.setWidth(cartonWidth);
		}
		Quantity cartonHeight = row.getQuantity(COL_CARTON_HEIGHT);
		if (cartonHeight != null) {
			shipCarton.setHeight(cartonHeight);
		}
		// Only the carton row is saved; the shipment record itself is not changed.
		getShipCartonRepository().save(shipCarton);
	}

	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		// return default header row for export template generation
		List<StringRowData> headerList = new ArrayList<>();
		// Same header for import and export templates, since isImport is ignored.
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}
}
