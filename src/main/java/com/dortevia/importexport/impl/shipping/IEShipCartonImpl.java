/*
 * Exports one or more rows per shipment describing its cartons and shipped items, and supports no
 * import. doExport takes shipment ids from the "shipID" argument, or from every stored shipment
 * when that key is absent. It builds the header by passing defaultHeader and the object manager to
 * IEUtil.getHeaderWithTracking, then appends the rows that ShipCartonExport builds for each
 * shipment in id order. getDefaultHeader returns the same kind of header for templates.
 */
package com.dortevia.importexport.impl.shipping;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.shipping.shipcarton.ShipCartonExport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlExport(name = "ExportShipCarton")
public class IEShipCartonImpl extends IEBaseImpl {

	// Column headers
	public static final String COL_SHIP_NUM = "ShipNumber";
	public static final String COL_CARTON_NUM = "CartonNumber";
	public static final String COL_CARTON_TRACKING_NUM = "CartonTrackingNumber";
	public static final String COL_CARTON_WEIGHT = "CartonWeight";
	public static final String COL_CARTON_WEIGHT_UOM = "CartonWeightUom";
	public static final String COL_CARTON_LENGTH = "CartonLength";
	public static final String COL_CARTON_WIDTH = "CartonWidth";
	public static final String COL_CARTON_HEIGHT = "CartonHeight";
	public static final String COL_CARTON_SIZE_UOM = "CartonSizeUom";
	public static final String COL_CARTON_PACKAGE_TYPE = "CartonPackageType";
	public static final String COL_CARTON_COST = "CartonCost";
	public static final String COL_CARTON_DECLARED_VALUE = "CartonDeclaredValue";
	public static final String COL_PART_NUM = "PartNumber";
	public static final String COL_PART_DESCRIPTION = "PartDescription";
	public static final String COL_ORDER_LINE_NUM = "OrderLineNumber";
	public static final String COL_SHIP_ITEM_QTY = "ShipItemQty";
	public static final String COL_SHIP_ITEM_UOM = "ShipItemUom";
	/**
	 * Base columns only: the header actually written is whatever IEUtil.getHeaderWithTracking
	 * builds from this array.
	 */
	public static final String[] defaultHeader = new String[]{
		COL_SHIP_NUM, 
		COL_CARTON_NUM,
		COL_CARTON_TRACKING_NUM, 
		COL_CARTON_WEIGHT, 
		COL_CARTON_WEIGHT_UOM, 
		COL_CARTON_LENGTH, 
		COL_CARTON_WIDTH, 
		COL_CARTON_HEIGHT, 
		COL_CARTON_SIZE_UOM, 
		COL_CARTON_PACKAGE_TYPE,
		COL_CARTON_COST,
		COL_CARTON_DECLARED_VALUE,
		COL_PART_NUM, 
		COL_PART_DESCRIPTION,
		COL_ORDER_LINE_NUM, 
		COL_SHIP_ITEM_QTY, 
		COL_SHIP_ITEM_UOM,
	};

	private static final String defaultFilename = "Ship Carton.csv";
	private static final String exportDescription = "Export Ship Carton information.";
	private static final String exportInstructionFile = "/importexport/shipping/ieShipCarton.html";

	
	@Autowired
	private ObjectManager objectManager;
	
	@Autowired
	private ShipCartonExport shipCartonExport;

	public IEShipCartonImpl() {
		// The import description is empty because this class exports only.
		super(defaultFilename, exportDescription, "", exportInstructionFile);
	}
	
	/**
	 * @return the objectManager
	 */
	public ObjectManager getObjectManager() {
		return objectManager;
	}

	/**
	 * @return the shipCartonExport
	 */
	public ShipCartonExport getShipCartonExport() {
		return shipCartonExport;
	}

	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		int[] shipIdList;
		// When present, "shipID" must map to an int[], or the cast fails; an empty array yields a
		// sheet with only the header.
		if(!args.containsKey("shipID")) {
			shipIdList = getAllShipIdList();
		} else {
			shipIdList = (int[]) args.get("shipID");
		}
		// Create list for the Sheet and header row from the template
		List<StringRowData> exportedData = new ArrayList<>();		

		// Add header to sheet data
		StringRowData header = IEUtil.getHeaderWithTracking(getObjectManager(), defaultHeader);
		exportedData.add(header);
		
		// For each shipment get data
		for (int shipId : shipIdList) {
			// The fetched shipment is handed straight to ShipCartonExport, which produces all of
			// that shipment's rows.
			ShipFpo shipFpo = getShipRepository().findById(shipId);			
		
			// Build export for the shipment
			exportedData.addAll(getShipCartonExport().buildExportForShipment(shipFpo));			
		}

		return exportedData;
	}
	
	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		//don't support changes yet
		return true;
	}
		
	/**
	 * Collects ids in the order findAll returns them; no shipments gives a zero-length array, so
	 * doExport writes only the header.
	 */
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
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		// return default header row for export template generation
		List<StringRowData> headerList = new ArrayList<>();
		// Built the same way as the export header, so a template matches exported files.
		headerList.add(IEUtil.getHeaderWithTracking(getObjectManager(), defaultHeader));
		return headerList;
	}
	
}
