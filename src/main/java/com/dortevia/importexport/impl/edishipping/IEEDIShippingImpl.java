package com.dortevia.importexport.impl.edishipping;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Exports shipped shipments as a tab-delimited EDI 856SOPI file.
 */
@FishbowlExport(name="ExportEDIShipping")
public class IEEDIShippingImpl extends IEBaseImpl {
	
	/**
	 * Column names shared by the section header arrays below; several, such as RowType, PackSize,
	 * InnerPacksPerOuterPack and StoreName, appear in more than one section.
	 */
	private static final String COL_ROW_TYPE = "RowType";
	private static final String COL_TRANSACTION_TYPE = "TransactionType";
	private static final String COL_ACCOUNTING_ID = "AccountingID";
	private static final String COL_SHIPMENT_ID = "ShipmentID";
	private static final String COL_SCAC = "SCAC";
	private static final String COL_CARRIER_PRO_NUM = "CarrierProNum";
	private static final String COL_BILL_OF_LADING = "BillOfLading";
	private static final String COL_SCHEDULED_DELIVERY = "ScheduledDelivery";
	private static final String COL_SHIP_DATE = "ShipDate";
	private static final String COL_SHIP_TO_NAME = "ShipToName";
	private static final String COL_SHIP_TO_ADDRESS1 = "ShipToAddress1";
	private static final String COL_SHIP_TO_ADDRESS2 = "ShipToAddress2";
	private static final String COL_SHIP_TO_CITY = "ShipToCity";
	private static final String COL_SHIP_TO_STATE = "ShipToState";
	private static final String COL_SHIP_TO_ZIP = "ShipToZip";
	private static final String COL_SHIP_TO_ADDRESS_CODE = "ShipToAddressCode";
	private static final String COL_SHIP_VIA = "ShipVia";
	private static final String COL_SHIP_TO_TYPE = "ShipToType";
	private static final String COL_PACKAGING_TYPE = "PackagingType";
	private static final String COL_GROSS_WEIGHT = "GrossWeight";
	private static final String COL_GROSS_WEIGHT_UOM = "GrossWeightUOM";
	private static final String COL_NUM_CARTONS_SHIPPED = "NumCartonsShipped";
	private static final String COL_CARRIER_TRAILER_NUM = "CarrierTrailerNum";
	private static final String COL_TRAILER_INITIAL = "TrailerInitial";
	private static final String COL_SHIP_FROM_NAME = "ShipFromName";
	private static final String COL_SHIP_FROM_ADDRESS1 = "ShipFromAddress1";
	private static final String COL_SHIP_FROM_ADDRESS2 = "ShipFromAddress2";
	private static final String COL_SHIP_FROM_CITY = "ShipFromCity";
	private static final String COL_SHIP_FROM_STATE = "ShipFromState";
	private static final String COL_SHIP_FROM_ZIP = "ShipFromZip";
	private static final String COL_SHIP_FROM_ADDRESS_CODE = "ShipFromAddressCode";
	private static final String COL_VENDOR_NUM = "VendorNum";
	private static final String COL_DISTRIBUTOR_ADDRESS_CODE = "DistributorAddressCode";
	private static final String COL_TRANSPORTATION_METHOD = "TransportationMethod";
	private static final String COL_BUYERS_ADDRESS_CODE = "BuyersAddressCode";
	private static final String COL_PRODUCT_GROUP = "ProductGroup";
	private static final String COL_SHIP_TO_CODE = "ShipToCode";
	private static final String COL_SHIP_TO_LOCATION_ID = "ShipToLocationID";
	private static final String COL_STATUS = "Status";
	private static final String COL_ROUTING_SEQUENCE_CODE = "RoutingSequenceCode";
	private static final String COL_TIME_SHIPPED = "TimeShipped";
	private static final String COL_CARRIER_NAME = "CarrierName";
	private static final String COL_PONUM = "PONum";
	private static final String COL_PODATE = "PODate";
	private static final String COL_INVOICE_NUM = "InvoiceNum";
	private static final String COL_ORDER_WEIGHT = "OrderWeight";
	private static final String COL_STORE_ADDRESS_CODE = "StoreAddressCode";
	private static final String COL_BUYER_NAME = "BuyerName";
	private static final String COL_ORDER_LADING_QTY = "OrderLadingQty";
	private static final String COL_DEPARTMENT_NUM = "DepartmentNum";
	private static final String COL_LADING_QUANTITY = "LadingQuantity";
	private static final String COL_STORE_NAME = "StoreName";
	private static final String COL_STORE_NUMBER = "StoreNumber";
	private static final String COL_BUYER_ADDRESS_CODE = "BuyerAddressCode";
	private static final String COL_SSCC = "SSCC";
	private static final String COL_PACK_SIZE = "PackSize";
	private static final String COL_INNER_PACKS_PER_OUTER_PACK = "InnerPacksPerOuterPack";
	private static final String COL_PACK_HEIGHT = "PackHeight";
	private static final String COL_PACK_LENGTH = "PackLength";
	private static final String COL_PACK_WIDTH = "PackWidth";
	private static final String COL_PACK_WEIGHT = "PackWeight";
	private static final String COL_QTY_OF_UPCS_IN_PACK = "QtyOfUPCsInPack";
	private static final String COL_UOMOF_UPCS = "UOMOfUPCs";
	private static final String COL_STORE_NUM = "StoreNum";
	private static final String COL_TRACKING_NUM = "TrackingNum";
	private static final String COL_PRODUCT_NUM = "ProductNum";
	private static final String COL_TPITEM_ID = "TPItemID";
	private static final String COL_UPC = "UPC";
	private static final String COL_DESCRIPTION = "Description";
	private static final String COL_QTY = "Qty";
	private static final String COL_UOM = "UOM";
	private static final String COL_SHIPPED_QTY = "ShippedQty";
	private static final String COL_PACK_UOM = "PackUOM";
	private static final String COL_LINE_NUM = "LineNum";
	private static final String COL_BUYERS_CATALOG_NUM = "BuyersCatalogNum";
	private static final String COL_VOLUME = "Volume";
	private static final String COL_VOLUME_UOM = "VolumeUOM";

	/**
	 * The column headings for the SHIP section.
	 */
	private static final String[] HEADER_SHIP = {
		COL_ROW_TYPE,
		COL_TRANSACTION_TYPE,
		COL_ACCOUNTING_ID,
		COL_SHIPMENT_ID,
		COL_SCAC,
		COL_CARRIER_PRO_NUM,
		COL_BILL_OF_LADING,
		COL_SCHEDULED_DELIVERY,
		COL_SHIP_DATE,
		COL_SHIP_TO_NAME,
		COL_SHIP_TO_ADDRESS1,
		COL_SHIP_TO_ADDRESS2,
		COL_SHIP_TO_CITY,
		COL_SHIP_TO_STATE,
		COL_SHIP_TO_ZIP,
		COL_SHIP_TO_ADDRESS_CODE,
		COL_SHIP_VIA,
		COL_SHIP_TO_TYPE,
		COL_PACKAGING_TYPE,
		COL_GROSS_WEIGHT,
		COL_GROSS_WEIGHT_UOM,
		COL_NUM_CARTONS_SHIPPED,
		COL_CARRIER_TRAILER_NUM,
		COL_TRAILER_INITIAL,
		COL_SHIP_FROM_NAME,
		COL_SHIP_FROM_ADDRESS1,
		COL_SHIP_FROM_ADDRESS2,
		COL_SHIP_FROM_CITY,
		COL_SHIP_FROM_STATE,
		COL_SHIP_FROM_ZIP,
		COL_SHIP_FROM_ADDRESS_CODE,
		COL_VENDOR_NUM,
		COL_DISTRIBUTOR_ADDRESS_CODE,
		COL_TRANSPORTATION_METHOD,
		COL_BUYERS_ADDRESS_CODE,
		COL_PRODUCT_GROUP,
		COL_SHIP_TO_CODE,
		COL_SHIP_TO_LOCATION_ID,
		COL_STATUS,
		COL_ROUTING_SEQUENCE_CODE,
		COL_TIME_SHIPPED,
		COL_CARRIER_NAME};

	/**
	 * The column headings for the ORDER section.
	 */
	private static final String[] HEADER_ORDER = { 
		COL_ROW_TYPE,
		COL_PONUM,
		COL_PODATE,
		COL_INVOICE_NUM,
		COL_ORDER_WEIGHT,
		COL_STORE_ADDRESS_CODE,
		COL_BUYER_NAME,
		COL_ORDER_LADING_QTY,
		COL_DEPARTMENT_NUM,
		COL_PACKAGING_TYPE,
		COL_LADING_QUANTITY,
		COL_STORE_NAME,
		COL_STORE_NUMBER,
		COL_BUYER_ADDRESS_CODE};

	/**
	 * The column headings for the PACK section.
	 */
	private static final String[] HEADER_PACK = {
		COL_ROW_TYPE,
		COL_SSCC,
		COL_PACK_SIZE,
		COL_INNER_PACKS_PER_OUTER_PACK,
		COL_PACK_HEIGHT,
		COL_PACK_LENGTH,
		COL_PACK_WIDTH,
		COL_PACK_WEIGHT,
		COL_QTY_OF_UPCS_IN_PACK,
		COL_UOMOF_UPCS,
		COL_STORE_NAME,
		COL_STORE_NUM,
		COL_TRACKING_NUM,};

	/**
	 * The column headings for the ITEM section.
	 */
	private static final String[] HEADER_ITEM = {
		COL_ROW_TYPE,
		COL_PRODUCT_NUM,
		COL_TPITEM_ID,
		COL_UPC,
		COL_DESCRIPTION, 
		COL_QTY, 
		COL_UOM, 
		COL_SHIPPED_QTY,
		COL_PACK_SIZE, 
		COL_PACK_UOM,
		COL_INNER_PACKS_PER_OUTER_PACK,
		COL_LINE_NUM,
		COL_BUYERS_CATALOG_NUM,
		COL_VOLUME,
		COL_VOLUME_UOM};

	/**
	 * Eight-digit year-month-day format used for ScheduledDelivery, ShipDate and PODate.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * 24-hour hour:minute format, applied only to the ship's dateShipped, so TimeShipped and
	 * ShipDate come from the same value.
	 */
	private FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm");

	/**
	 * @see IEBaseImpl#IEBaseImpl(String, String, String, String)
	 */
	public IEEDIShippingImpl() {
		super("EDISOPI.txt", "Export an EDI Shipping 856SOPI file.", "", "/importexport/edishipping/exportEDIShipping.html");
	}

	/**
	 * @see IEBaseImpl#doImport(Object, Map, Integer[], boolean)
	 */
	@Override
	public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		// Import is not supported; the data and arguments are never read.
		return false;
	}

	/**
	 * Collects the id of every shipment in SHIPPED status; a null repository result gives an empty
	 * array, so doExport's loop runs zero times and returns an empty list.
	 */
	private int[] getShipIDs(){
		List<ShipFpo> shipFpos = getShipRepository().findAllByStatusId(ShipStatusConst.SHIPPED);
		int[] shipNums;
		if (shipFpos == null){
			shipNums = new int[0];
		}else{
			// The array is sized to the exact shipment count and filled in repository order.
			shipNums = new int[shipFpos.size()];
			int i=0;
			for (ShipFpo ship : shipFpos) {
				shipNums[i++] = ship.getId();
			}
		}
		return shipNums;
	}

	/**
	 * @see IEBaseImpl#doExport(Map, Integer[])
	 */
	@Override
	public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		List<StringRowData> exportedData = new ArrayList<>();
		StringRowData shipHeader = new StringRowData(HEADER_SHIP);
		StringRowData orderHeader = new StringRowData(HEADER_ORDER);
		StringRowData packHeader = new StringRowData(HEADER_PACK);
		StringRowData itemHeader = getItemHeader();
		int [] shipNums;
		// A caller may limit the export with a "shipID" entry, whose value must be an int[];
		// without it every shipped shipment is exported.
		if(!args.containsKey("shipID")){
			shipNums = getShipIDs();
		}else{
			shipNums = (int[])args.get("shipID");
		}

		try{
			for (int shipNum : shipNums){
				ShipFpo shipFpo = getShipRepository().findById(shipNum);

				// A missing id aborts the whole export through the catch below, whereas a shipment
				// that exists but is not shipped is just skipped.
				if (shipFpo == null){
					throw new FBException("Ship Record does not exist: " + shipNum);
				}
				if (shipFpo.getStatusId() != ShipStatusConst.SHIPPED.getId()){
					continue;
				}

				SalesOrderFpo soFpo = getSoRepository().findById(shipFpo.getSoId());

				// Ship-from is the default address of account 1, else its first address
				List<AddressFpo> addressList = getAddressRepository().findByAccountIdAndLocationGroupId(1, soFpo.getLocationGroupId());
				AddressFpo shipFrom = null;
				// recordNum keeps only the first non-default address as a fallback, and a default
				// address found later replaces it and ends the loop; for example [A, B(default)]
				// yields B and [A, B] yields A.
				int recordNum = 1;
				for (AddressFpo address : addressList){
					if (address.isDefaultFlag()){
						shipFrom = address;
						break;
					}else if (recordNum == 1){
						shipFrom = address;
						recordNum++;
					}
				}	

				// Reached only when account 1 has no address in the order's location group; the
				// fallback searches all of that account's addresses, and finding none aborts the
				// export.
				if (shipFrom == null){
					List<AddressFpo> addresses = getAddressRepository().findAllByAccountId(1);
					shipFrom = UtilAddress.getDefault(addresses);
					if (shipFrom == null){
						throw new FBException("Could not find an address record for export.");
					}
				}

				// splitAddress always returns at least one entry, so get(0) below is in range; a
				// second entry is only present when the street has one.
				List<String> shipToAddress = splitAddress(soFpo.getShipToAddress());
				List<String> shipFromAddress = splitAddress(shipFrom.getStreet());

				// CC is written only for a FULFILLED sales order; every other order status writes
				// PR.
				String status;
				if (soFpo.getStatusId() == SOStatusConst.FULFILLED.getId()){
					status = "CC";
				}else{
					status = "PR";
				}

				// Every row gets its section header as column names and a tab delimiter, so values
				// are placed by column name.
				StringRowData shipRow = new StringRowData(0);
				shipRow.setColumnNames(shipHeader);
				shipRow.setDelimiter("\t", false);
				shipRow.set(COL_ROW_TYPE, "S");
				shipRow.set(COL_TRANSACTION_TYPE, "856SOPI");
				shipRow.set(COL_ACCOUNTING_ID,getCustomerRepository().findById(soFpo.getCustomerId()).getName());
				shipRow.set(COL_SHIPMENT_ID,shipFpo.getNum());
				// The carrier comes from the cache list and supplies both SCAC and CarrierName.
				CarrierSearch carrier = CacheListType.CARRIER.getFbData(shipFpo.getCarrierId());
				shipRow.set(COL_SCAC, carrier.getScac());
				shipRow.set(COL_BILL_OF_LADING,shipFpo.getBillofLading());
				// ScheduledDelivery is the order's first-ship date, not a date stored on the
				// shipment.
				shipRow.set(COL_SCHEDULED_DELIVERY,dateFormat.format(soFpo.getDateFirstShip()));
				shipRow.set(COL_SHIP_DATE,dateFormat.format(shipFpo.getDateShipped()));
				shipRow.set(COL_SHIP_TO_NAME,soFpo.getShipToName());
				shipRow.set(COL_SHIP_TO_ADDRESS1,shipToAddress.get(0));
				if(shipToAddress.size() > 1){
					shipRow.set(COL_SHIP_TO_ADDRESS2,shipToAddress.get(1));
				}
				shipRow.set(COL_SHIP_TO_CITY,soFpo.getShipToCity());
				StateFpo state = CacheListType.STATE.getFbData(soFpo.getShipToStateId());
				if(state != null){
					shipRow.set(COL_SHIP_TO_STATE,state.getCode());
				}
				shipRow.set(COL_SHIP_TO_ZIP,soFpo.getShipToZip());
				// ShipToAddressCode repeats the ship-to name.
				shipRow.set(COL_SHIP_TO_ADDRESS_CODE,soFpo.getShipToName());

				// The weight unit is fixed text; GrossWeight itself is set only after the carton
				// loop has summed the weights.
				shipRow.set(COL_GROSS_WEIGHT_UOM,"Pounds");
				// Carton count comes from the ship record, and the same value fills
				// OrderLadingQty; it is not a count of the cartons iterated below.
				shipRow.set(COL_NUM_CARTONS_SHIPPED,Integer.toString(shipFpo.getCartonCount()));
				shipRow.set(COL_SHIP_FROM_NAME,shipFrom.getName());
				shipRow.set(COL_SHIP_FROM_ADDRESS1,shipFromAddress.get(0));
				if(shipFromAddress.size() > 1){
					shipRow.set(COL_SHIP_FROM_ADDRESS2,shipFromAddress.get(1));
				}
				shipRow.set(COL_SHIP_FROM_CITY,shipFrom.getCity());
				if(shipFrom.getState() != null){
					shipRow.set(COL_SHIP_FROM_STATE,shipFrom.getState().getCode());
				}
				shipRow.set(COL_SHIP_FROM_ZIP,shipFrom.getZip());
				shipRow.set(COL_STATUS,status);
				shipRow.set(COL_TIME_SHIPPED,timeFormat.format(shipFpo.getDateShipped()));
				shipRow.set(COL_CARRIER_NAME,carrier.getName());
				// OrderWeight on this row is likewise filled after the carton loop.
				StringRowData orderRow = new StringRowData(0);
				orderRow.setColumnNames(orderHeader);
				orderRow.setDelimiter("\t",false);
				orderRow.set(COL_ROW_TYPE,"O");
				orderRow.set(COL_PONUM,soFpo.getCustomerPO());
				orderRow.set(COL_PODATE,dateFormat.format(soFpo.getDateIssued()));
				orderRow.set(COL_ORDER_LADING_QTY,Integer.toString(shipFpo.getCartonCount()));

				ArrayList<StringRowData> packData = new ArrayList<>();

				List<ShipCartonFpo> cartons = getShipCartonRepository().findAllByShipId(shipFpo.getId());
				// Each add's result is assigned back, so the sum grows carton by carton; cartons
				// weighing 12.5 and 7.5 give 20 for both GrossWeight and OrderWeight.
				Quantity totalWeight = Quantity.ZERO;
				for (ShipCartonFpo shipCartonFpo : cartons) {
					totalWeight = totalWeight.add(shipCartonFpo.getFreightWeight());
					StringRowData packRow = new StringRowData(0);
					packRow.setColumnNames(packHeader);
					packRow.setDelimiter("\t", false);
					packRow.set(COL_ROW_TYPE, "P");
					// The carton's SSCC is written with a "00" prefix.
					packRow.set(COL_SSCC,"00" + shipCartonFpo.getSscc());
					packRow.set(COL_TRACKING_NUM,shipCartonFpo.getTrackingNum());

					// Item rows are kept apart so they can be appended after the P row once
					// PackSize is known.
					ArrayList<StringRowData> itemData = new ArrayList<>();
					List<ShipItemFpo> shipItems = getShipItemRepository().findAllByShipCartonId(shipCartonFpo.getId());
					int totalItems = 0;
					for (ShipItemFpo shipItem : shipItems){
						SalesOrderItemFpo salesOrderItemFpo = getSalesOrderItemRepository().findById(shipItem.getSoItemId());
						// Item rows are sized to the item header, which includes LineItemNote when
						// that property is on.
						StringRowData itemRow = new StringRowData(itemHeader.size());
						itemRow.setColumnNames(itemHeader);
						itemRow.setDelimiter("\t",false);
						itemRow.set(COL_ROW_TYPE, "I");
						itemRow.set(COL_PRODUCT_NUM,salesOrderItemFpo.getProductNum());
						itemRow.set(COL_UPC,getProductRepository().findById(salesOrderItemFpo.getProductId()).getUpc());
						itemRow.set(COL_DESCRIPTION,salesOrderItemFpo.getDescription());
						itemRow.set(COL_QTY,salesOrderItemFpo.getQtyToFulfill().toString());
						// The unit name comes from the ship item's UOM, not from the sales order
						// line.
						itemRow.set(COL_UOM,UOMUtil.getUom(shipItem.getUomId(),true).getName());

						itemRow.set(COL_SHIPPED_QTY,shipItem.getQtyShipped().toString());

						itemRow.set(COL_LINE_NUM,Integer.toString(salesOrderItemFpo.getSoLineItem()));
						// The note is set only under the same property that adds LineItemNote to
						// the item header in getItemHeader.
						if(SystemPropertyConst.CSV_EDI_INCLUDE_ITEM_NOTE.getBoolean()){
							itemRow.set("LineItemNote",salesOrderItemFpo.getNote());
						}
						totalItems++;

						itemData.add(itemRow);
					}
					// PackSize counts ship item rows in the carton, not units: two items of
					// quantity 5 each give 2.
					packRow.set(COL_PACK_SIZE,Integer.toString(totalItems));
					packData.add(packRow);
					packData.addAll(itemData);
				}
				// Weight totals are set now, after every carton of this shipment has been added.
				shipRow.set(COL_GROSS_WEIGHT,totalWeight.toString());
				orderRow.set(COL_ORDER_WEIGHT,totalWeight.toString());

				exportedData.add(shipRow);
				exportedData.add(orderRow);
				exportedData.addAll(packData);
			}
		}catch (FBException e){
			// An FBException from any shipment discards the rows already built for earlier
			// shipments, and an empty list is returned.
			FBLogger.error(" The export of EDI Shipping 856SOPI failed.  " + e.getMessage(),e);
			return new ArrayList<>();			
		}
		return exportedData;
	}

	private StringRowData getItemHeader(){
		// ArrayUtils.add returns a new array with LineItemNote as the last column, so HEADER_ITEM
		// itself is not changed.
		if(SystemPropertyConst.CSV_EDI_INCLUDE_ITEM_NOTE.getBoolean()){
			return new StringRowData(ArrayUtils.add(HEADER_ITEM,"LineItemNote"));
		}

		return new StringRowData(HEADER_ITEM);
	}

	/**
	 *  Splits an address into Address 1 and 
	 *	Address 2.
	 * @param address The address separated by a newline.
	 * @return The first two lines of the address; a single-line address gets an empty second line,
	 *         an empty address gives one empty entry
	 */
	public List<String> splitAddress(String address){
		// An empty address returns a single empty entry, and callers then leave the second address
		// column unset.
		List<String> splitAdd = new ArrayList<>();
		if(address.isEmpty()){
			splitAdd.add(address);
			return splitAdd;
		}
		// Only the first two lines are kept; "1 Main\nSuite 2\nFloor 3" yields ["1 Main", "Suite
		// 2"].
		int index = address.indexOf('\n');

		if (index < 0){
			splitAdd.add(address);
			splitAdd.add("");
			return splitAdd;
		}
		// The first line is everything before the first newline, and the rest is searched again
		// for a second break.
		String addr = address.substring(0, index);
		splitAdd.add(addr);
		address = address.substring(index + 1);

		index = address.indexOf('\n');
		// With no further newline the whole remainder is line two, so "A\n" yields ["A", ""] and
		// "A\nB" yields ["A", "B"].
		if (index < 0){
			splitAdd.add(address);
			return splitAdd;
		}

		addr = address.substring(0, index);
		splitAdd.add(addr);
		return splitAdd;
	}

	/**
	 * @see IEBaseImpl#getDefaultHeader(boolean)
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		// The isImport flag is ignored; the four header rows are returned in section order SHIP,
		// ORDER, PACK, ITEM, and the ITEM header follows the same note property as doExport.
		List<StringRowData> headerList = new ArrayList<>();
		/*@formatter:off*/
		headerList.add(new StringRowData(HEADER_SHIP) );
		headerList.add(new StringRowData(HEADER_ORDER) );
		headerList.add(new StringRowData(HEADER_PACK) );
		headerList.add(getItemHeader());
		return headerList;
		/*@formatter:on*/
	}
}
