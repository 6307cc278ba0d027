package com.peldatec.eve.modules;

import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.customlist.CustomListManager;
import com.peldatec.common.tables.customlist.CustomListRecord;
import com.peldatec.common.tables.customlistitem.CustomListItemManager;
import com.peldatec.common.tables.customlistitem.CustomListItemRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.rma.RMAManager;
import com.peldatec.common.tables.rma.RMARecord;
import com.peldatec.common.tables.rmaitem.RMAItemManager;
import com.peldatec.common.tables.rmaitem.RMAItemRecord;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.fb.util.Util;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.sales.RMASearch;
import com.dortevia.fbdata.sales.RMASearchImpl;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.ObjectToObjectTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultTableRowArray;
import com.jdc.components.TableRowData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: Return Merchandise Authorization</p>
 * <p>Description: Module that allows the user to save and retrieve 
 *  Return Merchandise Authorizations.</p>
 */
public class RMAModule extends EVEModule {

	public static final String MODULE_NAME = "RMA";
	public static final String ACCESS_EDIT = "RMA-Edit";
	public static final String ACCESS_VIEW = "RMA-View";
	public static final String ACCESS_DELETE = "RMA-Delete";
	public static final String ACCESS_OPTIONS = "RMA-Options";
	public static String[] ACCESS_KEY_LIST = { ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE, ACCESS_OPTIONS };
	
	public static final String KEY_CUSTOMER_ID    = "customerID";
	public static final String KEY_DATE_CREATED_BEGIN = "dateCreatedBegin";
	public static final String KEY_DATE_CREATED_END = "dateCreatedEnd";
	public static final String KEY_DATE_EXPIRES_BEGIN = "dateExpiresBegin";
	public static final String KEY_DATE_EXPIRES_END = "dateExpiresEnd";
	public static final String KEY_LOC_GROUP_ID   = "locationGroupID";
	public static final String KEY_RMA            = "rma";
	public static final String KEY_RMA_ID         = "rmaID";
	public static final String KEY_RMA_NUM        = "rmaNum";
	public static final String KEY_RMA_ITEM_TYPE  = "rmaItemType";
	public static final String KEY_RMA_ITEM_ISSUE = "rmaItemIssue";
	public static final String KEY_RMA_ITEM_RESOLUTION = "rmaItemResolution";
	public static final String KEY_STATUS_ID      = "statusID";
	public static final String KEY_STATUS         = "status";
	public static final String KEY_LIST_RESOLUTION = "RMA Resolution";
	public static final String KEY_LIST_ISSUE      = "RMA Issue";
	public static final String DESC_ORIGINAL_SO    = "Original Sales Order";
	public static final String DESC_CREDIT_RETURN_SO = "Credit Return Sales Order";
	public static final String DESC_RETURN_SO      = "Return to Customer Sales Order";
	public static final String DESC_RMA_ORDER      = "RMA";
	public static final String KEY_LINK           = "rmaLink";
	public static final String KEY_PART           = "partRecord";
	public static final String KEY_PRODUCT        = "productRecord";
	public static final String KEY_RMA_LIST       = "rmaList";
	public static final String KEY_SO             = "soRecord";
	public static final String KEY_SO_ID          = "soID";
	public static final String KEY_SO_ITEM        = "soItemRecord";
	public static final String KEY_SO_ITEM_LIST   = "soItemList";
	public static final String KEY_SO_ITEM_ID     = "soItemID";
	public static final String KEY_TRACKING       = "tracking";
	public static final String KEY_UOM            = "uomRecord";
	public static final String KEY_USE_RMA_SETTINGS = "useRMASettings";

    public static final int VALUE_LG_FROM_ORDER = 10;
	public static final int VALUE_LG_FROM_USER = 20;
	public static final int VALUE_LG_FROM_RMA = 30;

	public static final String METHOD_DELETE_RMA	          = "deleteRMA";
	public static final String METHOD_GET_LIST                = "getList";
	public static final String METHOD_GET_LIST_BY_CUSTOMER    = "getListByCustomer";
	public static final String METHOD_GET_DETAILS             = "getDetails";
	public static final String METHOD_GET_SO_ITEM	          = "getSOItem";
	public static final String METHOD_GET_SO_ITEMS            = "getSOItemList";
	public static final String METHOD_GET_SO_ITEMS_BY_TRACKING = "getSOItemListByTracking";
	public static final String METHOD_GET_TRACKING            = "getTrackingData";
	public static final String METHOD_LOAD_ORDER_DATA	      = "loadOrderData";
	public static final String METHOD_SAVE_RMA	              = "saveRMA";
	
	// Keys to the system properties that are available to this module
	public static final String PROPERTY_AUTO_NUMBER   = "Auto RMA Number";
	public static final String PROPERTY_VERIFY_SO     = "Verify RMA Against SO";
	public static final String PROPERTY_VALID_DAYS    = "Valid RMA Days";
	public static final String PROPERTY_FEE_TYPE      = "Fee Type";
	public static final String KEY_FEE_PERCENTAGE     = "Percentage";
	public static final String KEY_FEE_FLAT_RATE      = "Flat Rate";
	public static final String PROPERTY_FEE_PERCENTAGE = "Fee Percentage";
	public static final String PROPERTY_FEE_AMOUNT    = "Fee Amount";
	public static final String PROPERTY_FEE_DESC      = "Fee Desc";
	public static final String PROPERTY_CROSS_SHIP    = "CrossShip";
	public static final String PROPERTY_RESOLVE_CREDIT = "Resolve Credit Item";
	public static final String PROPERTY_SO_DETAILS_FROM_DEFAULT = "SO Details From Default";
	public static final String PROPERTY_SO_LG         = "SO LG From";
	static {
		sysPropertyNames.put(PROPERTY_AUTO_NUMBER, PROPERTY_AUTO_NUMBER);
		sysPropertyNames.put(PROPERTY_VERIFY_SO, PROPERTY_VERIFY_SO);
		sysPropertyNames.put(PROPERTY_VALID_DAYS, PROPERTY_VALID_DAYS);
		sysPropertyNames.put(PROPERTY_FEE_TYPE, PROPERTY_FEE_TYPE);
		sysPropertyNames.put(KEY_FEE_PERCENTAGE, KEY_FEE_PERCENTAGE);
		sysPropertyNames.put(KEY_FEE_FLAT_RATE, KEY_FEE_FLAT_RATE);
		sysPropertyNames.put(PROPERTY_FEE_PERCENTAGE, PROPERTY_FEE_PERCENTAGE);
		sysPropertyNames.put(PROPERTY_FEE_AMOUNT, PROPERTY_FEE_AMOUNT);
		sysPropertyNames.put(PROPERTY_FEE_DESC, PROPERTY_FEE_DESC);
		sysPropertyNames.put(PROPERTY_CROSS_SHIP, PROPERTY_CROSS_SHIP);
		sysPropertyNames.put(PROPERTY_RESOLVE_CREDIT, PROPERTY_RESOLVE_CREDIT);
		sysPropertyNames.put(PROPERTY_SO_DETAILS_FROM_DEFAULT, PROPERTY_SO_DETAILS_FROM_DEFAULT);
		sysPropertyNames.put(PROPERTY_SO_LG, PROPERTY_SO_LG);
	}

	private CustomerManager customerManager;
	private CustomListManager customListManager;
	private CustomListItemManager customListItemManager;
	private LocationGroupManager locationGroupManager;
	private ObjectToObjectManager objectToObjectManager;
	private PartManager partManager;
	private POManager poManager;
	private ProductManager productManager;
	private RMAManager rmaManager;
	private RMAItemManager rmaItemManager;
	private ShipItemManager shipItemManager;
	private SOManager soManager;
	private SOItemManager soItemManager;
	private UOMManager uomManager;
	private VendorManager vendorManager;
	private WOManager woManager;
	private XOManager xoManager; 

	//Other required EVE Modules
	private CustomFieldModule customFieldModule = null;
	private MemoModule memoModule = null;

	//Logger
	private Log logger = LogFactory.getLog(getClass());	

	/**
	 * An identifier is either a plain word starting with a letter or underscore, or any run of
	 * non-quote characters inside double quotes.
	 */
	private static final String ORDER_BY_IDENTIFIER = "(?:[A-Za-z_][A-Za-z0-9_]*|\"[^\"]+\")";
	private static final String ORDER_BY_TERM = ORDER_BY_IDENTIFIER + "(?:\\." + ORDER_BY_IDENTIFIER + ")*"
			+ "(?:\\s+(?i:ASC|DESC))?";
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
			"\\s*" + ORDER_BY_TERM + "(?:\\s*,\\s*" + ORDER_BY_TERM + ")*\\s*");

	protected String[] getHandlerNames() {
		return new String[] { 
				METHOD_DELETE_RMA,
				METHOD_GET_LIST,
				METHOD_GET_LIST_BY_CUSTOMER,
				METHOD_GET_DETAILS,
				METHOD_GET_SO_ITEM,
				METHOD_GET_SO_ITEMS,
				METHOD_GET_SO_ITEMS_BY_TRACKING,
				METHOD_GET_TRACKING,
				METHOD_SAVE_RMA,
				METHOD_LOAD_ORDER_DATA
		};
	}

	/**
	 * Deletes an RMA based on the RMA ID passed in using the key {@link #KEY_RMA_ID}
	 * @param event Contains the RMA ID that uniquely identifies the 
	 * record to be deleted. 
	 * @return Standard event response
	 */
	public EVEvent deleteRMA(EVEvent event) {
		// Each handler reads its inputs from the event and returns either the data or an exception
		// response. Writers commit on success and roll back on any failure.
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			int rmaID = event.getInt(KEY_RMA_ID);
			deleteRMA(rmaID);
			commit();
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
			rollback();
		}
		return response;
	}

	/**
	 * Gets a list containing the given RMA data.
	 * @param event Contains the necessary search key values to perform the search.
	 * @return Standard event response contains the search results.
	 */
	public EVEvent getList(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			int startIndex = event.getInt(KeyConst.START_INDEX);
			int recordCount = event.getInt(KeyConst.RECORD_COUNT);
			String rmaNum = event.getString(KEY_RMA_NUM);
			int rmaItemType = event.getInt(KEY_RMA_ITEM_TYPE);
			int rmaItemIssue = event.getInt(KEY_RMA_ITEM_ISSUE);
			int rmaItemResolution = event.getInt(KEY_RMA_ITEM_RESOLUTION);
			int customerID = event.getInt(KEY_CUSTOMER_ID);
			int statusID = event.getInt(KEY_STATUS_ID);
			int locationGroupID = event.getInt(KEY_LOC_GROUP_ID);
			Date dateCreatedBegin = event.getDate(KEY_DATE_CREATED_BEGIN);
			Date dateCreatedEnd = event.getDate(KEY_DATE_CREATED_END);
			Date dateExpiresBegin = event.getDate(KEY_DATE_EXPIRES_BEGIN);
			Date dateExpiresEnd = event.getDate(KEY_DATE_EXPIRES_END);
			String orderBy = event.getString(KeyConst.ORDER_BY);
            ArrayList customFields = (ArrayList) event.getObject(KeyConst.CUSTOM_FIELDS);
            SearchResults<RMASearch> data = getList(startIndex, recordCount,
					rmaNum,
					rmaItemType,
					rmaItemIssue,
					rmaItemResolution,
					customerID,
					RMAStatusConst.getConstant(statusID),
					locationGroupID,
					dateCreatedBegin,
					dateCreatedEnd,
					dateExpiresBegin,
					dateExpiresEnd,
					orderBy,
                    customFields);

			response.add(KeyConst.RESULT_COUNT, data.getFullCount());
			response.addObject(KeyConst.SEARCH_RESULTS, data.getList());
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}

	/**
	 * Returns a list of all RMA's associated with customer ID passed in.
	 * @param event Contains the customerID and the statusID of the RMAs to get.
	 * @return Standard event response contains an array list of table row data
	 * that references RMA objects.
	 */
	public EVEvent getListByCustomer(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			int customerID = event.getInt(KEY_CUSTOMER_ID);
			int statusID = event.getInt(KEY_STATUS_ID);
			ArrayList<TableRowData> rmaList = getListByCustomer(customerID, statusID);
			response.addObject(KEY_RMA_LIST, rmaList);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}	

	/**
	 * Returns the RMA object associated with the ID passed in.
	 * @param event Contains the key {@link #KEY_RMA_ID} that uniquely 
	 * identifies the record to return, or else the key {@link #KEY_RMA_NUM}.
	 * @return Standard event response contains the RMA object.
	 */
	public EVEvent getDetails(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			RMA rma;
			// The ID takes precedence. The number is used only when no ID key is present.
			if (event.contains(KEY_RMA_ID)) {
				int rmaID = event.getInt(KEY_RMA_ID);
				rma = getDetails(rmaID);
			} else {		
				String rmaNum = event.getString(KEY_RMA_NUM);
				rma = getDetails(rmaNum);
			}
			response.addObject(KEY_RMA, rma);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}

	/**
	 * Returns the SOItem record associated with the ID passed in.
	 * @param event Contains the key {@link #KEY_SO_ITEM_ID} that uniquely
	 * identifies the record to return.
	 * @return Standard event response contains the SOItem record matching
	 * the ID passed in, its associated SO record and its UOM record.
	 */
	public EVEvent getSOItem(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			int soItemID = event.getInt(KEY_SO_ITEM_ID);
			HashMap data = getSOItem(soItemID);
			response.addObject(KEY_SO_ITEM, (SOItemRecord)data.get(KEY_SO_ITEM));
			response.addObject(KEY_SO, (SORecord)data.get(KEY_SO));
			response.addObject(KEY_UOM, (UOMRecord)data.get(KEY_UOM));
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}

	/**
	 * Returns the SO Items of the given product and customer.
	 * @param event Contains the keys {@link #KEY_PART}, {@link #KEY_PRODUCT}
	 * and {@link #KEY_CUSTOMER_ID} used to find the SO Items.
	 * @return Standard event response an array list containing the
	 * SO Items of the given product and customer.
	 */
	@SuppressWarnings("unchecked")
	public EVEvent getSOItemList(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			PartRecord partRecord = (PartRecord)event.getObject(KEY_PART);
			ProductRecord productRecord = (ProductRecord)event.getObject(KEY_PRODUCT);
			int customerID = event.getInt(KEY_CUSTOMER_ID);
			boolean isInventory = partRecord.getTypeID() == (PartTypeConst.INVENTORY.getId());

			ArrayList<Object[]> soListItem = getSOItemList(customerID, productRecord.getID(), 
					isInventory, partRecord.isTrackingFlag(), null, null);
			response.addObject(KEY_SO_ITEM_LIST, soListItem);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}
	
	/**
	 * Returns the SO Item records associated with the tracking information and product
	 * passed in.
	 * @param event Contains the keys {@link #KEY_TRACKING}, {@link #KEY_PRODUCT}
     * and {@link #KEY_CUSTOMER_ID} used to find the SO Items.
	 * @return Standard event response an array list containing the
	 * SO Items of the given product and customer.
	 */
	public EVEvent getSOItemListByTracking(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			Tracking tracking = (Tracking)event.getObject(KEY_TRACKING);
			int productID = event.getInt(KEY_PRODUCT);
			int customerID = event.getInt(KEY_CUSTOMER_ID);
			ArrayList<Object[]> soListItem = getSOItemListByTracking(customerID, productID, tracking);
			response.addObject(KEY_SO_ITEM_LIST, soListItem);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}

	/**
	 * Obtains the tracking data from the shiped items from an SO Item that has the
	 * given ID.
	 * @param event Contains the key {@link #KEY_SO_ITEM_ID} that will be
	 * used to retreive the necessary shipped items and their tracking data.
	 * @return Standard event response an array list containing the
	 * tracking data.
	 */
	public EVEvent getTrackingData(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			int soItemID = event.getInt(KEY_SO_ITEM_ID);
			ArrayList <Tracking> trackingList = getTrackingData(soItemID);
			response.addObject(KEY_TRACKING, trackingList);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}	

	/**
	 * Saves the RMA object passed in to the database and returns 
	 * the updated version.
	 * @param event Contains the key {@link #KEY_RMA} that uniquely identifies the 
	 * RMA to be saved.
	 * @return Standard event response contains the updated RMA object.
	 */
	public EVEvent saveRMA(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			RMA rma = (RMA)event.getObject(KEY_RMA);
			rma = saveRMA(rma);
			commit();
			response.addObject(KEY_RMA, rma);
		} catch (FBException e) {
			response = EVEventUtil.exceptionEvent(event, e);
			// Business errors also carry their numeric code so the client can tell them apart.
			response.add("errorCode", Integer.valueOf(e.getCode()));
			rollback();
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
			rollback();
		}
		return response;
	}

	/**
	 * Retrieves additional RMA Item Link data associated with the RMA Item Link
	 * passed in.
	 * @param event Contains the key {@link #KEY_LINK} that uniquely identifies
	 * the RMA Item Link to be retreived.
	 * @return Standard event response contains the update RMA Item Link object.
	 */
	public EVEvent loadOrderData(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			RMAItemLink linkItem = (RMAItemLink)event.getObject(KEY_LINK);
			linkItem = loadOrderData(linkItem);
			response.addObject(KEY_LINK, linkItem);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		return response;
	}

	/**
	 * Initializes the module.
	 */
	@Override
	public void onInit() {
		super.onInit();
		DBManager dbManager = getDBManager();
		customerManager = CustomerManager.getInstance(dbManager);
		customListManager = CustomListManager.getInstance(dbManager);
		customListItemManager = CustomListItemManager.getInstance(dbManager);
		locationGroupManager = LocationGroupManager.getInstance(dbManager);
		objectToObjectManager = ObjectToObjectManager.getInstance(dbManager);
		partManager = PartManager.getInstance(dbManager);
		poManager = POManager.getInstance(dbManager);
		productManager = ProductManager.getInstance(dbManager);
		rmaManager = RMAManager.getInstance(dbManager);
		rmaItemManager = RMAItemManager.getInstance(dbManager);
		shipItemManager = ShipItemManager.getInstance(dbManager);
		soManager = SOManager.getInstance(dbManager);
		soItemManager = SOItemManager.getInstance(dbManager);
		uomManager = UOMManager.getInstance(dbManager);
		vendorManager = VendorManager.getInstance(dbManager);
		woManager = WOManager.getInstance(dbManager);
		xoManager = XOManager.getInstance(dbManager);

		customFieldModule = (CustomFieldModule)getInstance(CustomFieldModule.class);
		memoModule = (MemoModule)getInstance(MemoModule.class);
	}

	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}
	
	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}
	
	/**
	 * Retrieves the matching RMA records and returns them in a search result that has the
	 * given sort key applied to it.
	 * @param startRecord The start index of the result set to return.
	 * @param recordCount The number of records to return in the resutl set.
	 * @param rmaNum The number of the RMA to be returned
	 * @param rmaItemType The type of RMA item that is being searched for in the record.
	 * @param rmaItemIssue The RMA issue contained in the item.
	 * @param rmaItemResolution The resolution of the RMA item.
	 * @param customerID The ID of the customer.
	 * @param statusID The status of the RMA.
	 * @param locationGroupID The ID of the RMA's location group.
	 * @param dateCreatedBegin The start date created for the range.
	 * @param dateCreatedEnd The end date created for the range.
	 * @param dateExpiresBegin The start date expired for the range.
	 * @param dateExpiresEnd The end date expired for the range.
	 * @param orderBy Attributes used to sort the returned list.
	 * @param customFields The custom field list.
	 * @return The search results containing all of the matching RMA records,
	 * sorted by the order by key.
	 * @throws Exception 
	 */
	public SearchResults<RMASearch> getList(int startRecord, int recordCount, 
			String rmaNum, int rmaItemType, int rmaItemIssue, int rmaItemResolution,
			int customerID, RMAStatusConst statusID, int locationGroupID,
			Date dateCreatedBegin, Date dateCreatedEnd, Date dateExpiresBegin, Date dateExpiresEnd, String orderBy,
            ArrayList customFields)
			throws Exception {

		SelectHelper helper = new SelectHelper(getDBManager(), "RMA");
		helper.setDistinct(true);
		helper.addInnerJoin("Customer", "RMA.customerID");
		helper.addInnerJoin("RMAStatus", "RMA.statusID");
		
		final String COL_RMA_ID = "rmaID";
		final String COL_RMA_NUM = "rmaNum";
		final String COL_CUSTOMER_ID = "customerID";
		final String COL_CUSTOMER = "customerName";
		final String COL_STATUS = "statusName";
		
		helper.addAlias("RMA.ID", COL_RMA_ID);    //r0
		helper.addAlias("RMA.num", COL_RMA_NUM);	//r1
		helper.addAlias("Customer.name", COL_CUSTOMER);	//r2
		helper.addAlias("Customer.ID", COL_CUSTOMER_ID);  //r3
		helper.addAlias("RMAStatus.name", COL_STATUS);	//r4

		
		if (rmaNum != null && rmaNum.trim().length() > 0) {
			helper.likeClause("RMA.num", rmaNum);
		}
		if (customerID > 0) {
			helper.andFilter("RMA.customerID", customerID);
		}
		// RMAItem is joined only when an item-level filter is used, so RMAs without items are not
		// dropped otherwise. With the join, one RMA can match several items, which is why the
		// select is distinct.
		if ((rmaItemType > 0) || (rmaItemIssue > 0) || (rmaItemResolution > 0)) {
			helper.addInnerJoin("RMAItem", "RMAItem.RMAID", "RMA.ID");
		}
		if (rmaItemIssue > 0) {
			helper.andFilter("RMAItem.issueID", rmaItemIssue);
		}
		if (rmaItemResolution > 0) {
			helper.andFilter("RMAItem.resolutionID", rmaItemResolution);
		}
		if (rmaItemType > 0) {
			helper.andFilter("RMAItem.typeID", rmaItemType);
		}
		// EXPIRED matches both stored EXPIRED rows and rows whose expiry date is before yesterday.
		// This is because the stored status is only updated lazily in getDetails and updateStatus.
		// Ids of 1 or less apply no status filter.
		if (statusID == RMAStatusConst.EXPIRED) {
			helper.andFilter("(" +
					"(RMA.dateExpires < '" +
							new java.sql.Date((new Date()).getTime() - 86400000L) + "') OR (" +
					"RMA.statusID" + "=" + statusID.getId() +
					"))", false);
		} else if (statusID.getId() > 1) {
			helper.andFilter("RMA.statusID", statusID.getId());
		}
		if (locationGroupID > 0) {
			helper.andFilter("locationGroupID", locationGroupID);
		}
		// The search is restricted to the location groups stored on the session for the user. When
		// none are stored, all groups are searched.
		Object[] locGrpIDs = getLocGrpIDs();
		if (locGrpIDs != null && locGrpIDs.length > 0) {
			helper.orFilter("RMA.locationGroupID", locGrpIDs);
		}
		
		//Default range bounds; a date filter is only applied when the given range differs from them
		Calendar fromCalendar = Calendar.getInstance();
		fromCalendar.set(Calendar.YEAR, 1000);	//min year
		fromCalendar.set(Calendar.DAY_OF_YEAR, 1);
		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		fromCalendar.set(Calendar.SECOND, 0);
		Date fromDate = fromCalendar.getTime();
		
		Calendar toCalendar = Calendar.getInstance();
		toCalendar.set(Calendar.YEAR, 3000);	//max year
		toCalendar.set(Calendar.DAY_OF_YEAR, 1);
		toCalendar.set(Calendar.HOUR_OF_DAY, 23);
		toCalendar.set(Calendar.MINUTE, 59);
		toCalendar.set(Calendar.SECOND, 59);
		Date toDate = toCalendar.getTime();
		
		// The doubled single quotes produce literal quotes in the output, e.g. '1000-01-01
		// 00:00:00'. The result is only used to compare dates at one-second precision.
		SimpleDateFormat dateFormat = new SimpleDateFormat("''yyyy-MM-dd HH:mm:ss''");
		//Used date range filter for the date created field
		if(dateCreatedBegin != null && dateCreatedEnd != null && 
				(!dateFormat.format(dateCreatedBegin).equals(dateFormat.format(fromDate)) || 
						!dateFormat.format(dateCreatedEnd).equals(dateFormat.format(toDate)))){
			helper.dateRangeFilter("RMA.dateCreated", 
					dateCreatedBegin, dateCreatedEnd, false);
		}
		//Used date range filter for the date expired field
		if(dateExpiresBegin != null && dateExpiresEnd != null && 
				(!dateFormat.format(dateExpiresBegin).equals(dateFormat.format(fromDate)) || 
						!dateFormat.format(dateExpiresEnd).equals(dateFormat.format(toDate)))){
			helper.dateRangeFilter("RMA.dateExpires", 
					dateExpiresBegin, dateExpiresEnd, false);
		}
		// The sort text is passed into SQL as is, so it must first match ORDER_BY_PATTERN. That
		// means comma-separated identifiers, optionally dotted or double-quoted, each optionally
		// followed by ASC or DESC. For example, "RMA.num DESC, customerName" passes, while
		// anything with parentheses, semicolons or quotes other than double quotes is rejected.
		if (orderBy != null) {
			if (!ORDER_BY_PATTERN.matcher(orderBy).matches()) {
				throw new IllegalArgumentException("Invalid sort order: " + orderBy);
			}
			helper.orderBy(orderBy);
		}
		
		CustomFieldModule.addCustomFieldFilters(helper, customFields, "RMA");

		ArrayList<RMASearch> list = new ArrayList<>();
		ResultSet rs = helper.runSelect(startRecord, recordCount);
		while (rs.next()) {
			RMASearch rma = new RMASearchImpl();
			rma.setId(rs.getInt(COL_RMA_ID));
			rma.setNum(rs.getString(COL_RMA_NUM));
			rma.setCustomerID(rs.getInt(COL_CUSTOMER_ID));
			rma.setCustomer(rs.getString(COL_CUSTOMER));
			rma.setStatus(rs.getString(COL_STATUS));
			list.add(rma);
		}
		rs.close();
        int resultCount = list.size();
		// A full page or a non-zero offset means more rows may exist, so the total is counted
		// separately. Otherwise the page size already is the total.
		if (resultCount == recordCount ||  startRecord > 0) {
			resultCount = helper.getSelectCount();
		}
		return new SearchResults<>(resultCount, list);
	}

	/**
	 * Returns an array list containing all of the rma's associated with the
	 * customer ID passed in.
	 * @param customerID The Customer ID for which to get a list of RMA's.
	 * @param statusID The status ID of the RMA's to get.
	 * @return An array list containing all the RMA's associated with the given
	 *  customer ID and status ID.
	 * @throws Exception
	 */
	public ArrayList<TableRowData> getListByCustomer(int customerID, int statusID) throws Exception {
		ArrayList<TableRowData> listData = new ArrayList<>();
		SelectHelper helper = new SelectHelper(getDBManager(), "RMA");
		helper.addInnerJoin("Customer", "RMA.customerID");
		helper.addColumn("RMA.ID");			//0
		helper.addColumn("RMA.num");			//1
		helper.addColumn("RMA.statusID");		//2
		helper.addColumn("RMA.dateCreated"); 	//3

		helper.andFilter("RMA.customerID", customerID);
		// Same EXPIRED rule as getList, but on the raw int status. Status ids of 1 or less return
		// all of the customer's RMAs.
		if (statusID == RMAStatusConst.EXPIRED.getId()) {
			helper.andFilter("(" +
					"(RMA.dateExpires < '" +
							new java.sql.Date((new Date()).getTime() - 86400000L) + "') OR (" +
					"RMA.statusID" + "=" +  statusID +
					"))", false);
		} else if (statusID > 1) {
			helper.andFilter("RMA.statusID", statusID);
		}
		ResultSet rs = helper.runSelect();
		while (rs.next()) {
			int rmaID = rs.getInt(1);
			String rmaNum = rs.getString(2);
			int status = rs.getInt(3);
			Date dateCreated = rs.getDate(4);
			RMA rma = getDetails(rmaID);
			Object[] data = new Object[] { Boolean.FALSE, rmaNum,
										  RMAStatusConst.getConstant(status).getName(),
										  dateCreated, rma};
			DefaultTableRowArray row = new DefaultTableRowArray(data, rmaID);
			listData.add(row);
		}
		rs.close();
		return listData;
	}

	/**
	 * Obtains the tracking data from the shiped items from an SO Item that has the
	 * given ID.
	 * @param soItemID The SO Item ID for which to get the tracking data
	 * @return An array list containing the tracking data
	 * @throws java.sql.SQLException If there is a database error
	 * @throws com.dortevia.sapi.SapiException If there is an error associated with the tracking data
	 */
	public ArrayList <Tracking> getTrackingData(int soItemID) throws SQLException, SapiException {
		ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
		
		ArrayList <Tracking> trackingList = new ArrayList <>();
		
		// 20 is passed as the order type for SO lines, the same value used in the ShipItem join in
		// getSOItemList.
		ArrayList<ShipItemRecord> shipments = shipItemManager.findAllByOrderItemID(soItemID, 20);
		for(ShipItemRecord shipItemRecord : shipments){
			trackingList.add(om.getTracking(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID()));
		}
		return trackingList;
	}

	/**
	 * Returns all the location group id associated with the given user.
	 * @return An array of all the location group ids associated with
	 * the current user.
	 */
	private Object[] getLocGrpIDs() {
		EVESession session = getSession();
		Object[] locGrpIDs = null;
		locGrpIDs = (Object[])session.getVariable("userLocationGroups");
		return locGrpIDs;
	}

	/**
	 * Saves the information contained in the given RMA into
	 * the database.
	 * @param rma The RMA that will be saved.
	 * @return The updated RMA.
	 * @throws Exception 
	 */
	public RMA saveRMA(RMA rma) throws Exception {
		RMARecord rmaRecord = rmaManager.findByID(rma.getID());
        boolean isNewRMA = false;
        if(rmaRecord == null || rmaRecord.getID() == 0){
            rmaRecord = rmaManager.getNewRecord();
			rmaRecord.setDefaultValues();
            isNewRMA = true;
		} else if (rma.getDateLastModified() == null || 
				rmaRecord.getDateLastModified().getTime() != rma.getDateLastModified().getTime()) {
			throw new ExceptionMainFree(CodeObjectConst.RMA, CodeErrorConst.SAVE_OUT_OF_DATE);
		}

        rmaRecord.setCustomerID(rma.getCustomerID());
		rmaRecord.setDateCreated(rma.getDateCreated());
		rmaRecord.setDateExpires(rma.getDateExpires());

		// The number is checked for uniqueness only when the RMA is new or its number changed,
		// ignoring case. Otherwise an unchanged number would collide with the RMA's own row.
		if((isNewRMA || !rma.getNumber().equalsIgnoreCase(rmaRecord.getNum())) && !rmaManager.isNumValid(rma.getNumber())){
			throw new FBException("Duplicate RMA Number '"+rma.getNumber()+"' found in the database.");
		}
		rmaRecord.setNum(rma.getNumber());
		rmaRecord.setStatusID(rma.getStatus().getId());

		// A blank location group falls back to ID 1. A name that is given but not found makes
		// findByName's result null, and the save then fails.
		if (rma.getLocationGroup() != null && rma.getLocationGroup().trim().length() > 0)  {
			LocationGroupRecord locGrpRecord = locationGroupManager.findByName(rma.getLocationGroup());
			rmaRecord.setLocationGroupID(locGrpRecord.getID());
		} else {
			rmaRecord.setLocationGroupID(1);
		}
		//update last modified date/User
		rmaRecord.setDateLastModified(new Date());
		rmaRecord.setUserID(getSession().getUserID());
		save(rmaRecord);
		int rmaID = rmaRecord.getID();
		rma.setID(rmaID);
		customFieldModule.saveCustomFields(rma);
		memoModule.saveMemos(rma);

		for (RMAItem rmaItem : rma.getRMAItemList()) {
			boolean isNew = false;
			int rmaItemID = rmaItem.getRMAItemID();

			// A negative RMA item ID marks the item for deletion, and its absolute value is the
			// real ID. For example, -42 deletes item 42 together with its type-20 links and its
			// tracking. No further fields of the item are read.
			if(rmaItemID < 0){ //Delete this RMA Item and links
				RMAItemRecord rmaItemRec = rmaItemManager.findByID(rmaItemID * -1);
				if(rmaItemRec != null){
					// 20 is the link type used for every RMA item link read or deleted in this
					// class.
					ArrayList<ObjectToObjectRecord> linkRecords = objectToObjectManager.findByRecord1AndType(RMAItemRecord.RECORD_TYPE, rmaItemRec.getID(),
							20);
					for(ObjectToObjectRecord o2oRecord : linkRecords){
						delete(o2oRecord);
					}
                	//Use a util method to delete associated tracking information
		            TrackingUtil.deleteAssocTrackingInfo(RMAItemRecord.RECORD_TYPE, rmaItemRec.getID(), this);
		            delete(rmaItemRec);
				}
				continue;
			}
			RMAItemRecord rmaItemRec = rmaItemManager.findByID(rmaItemID);
			if (rmaItemRec == null || rmaItemRec.getID() == 0) {
				rmaItemRec = rmaItemManager.getNewRecord();
				rmaItemRec.setDefaultValues();
				isNew = true;
			}
			rmaItemRec.setRMAID(rmaID);
			
			int lineNum = rmaItem.getLineNum();
			// Line number 0 means unassigned. The next free number for this RMA is taken.
			if(lineNum == 0){
				lineNum = rmaItemManager.getNextLineNum(rmaID);
			}
			rmaItemRec.setLineNum(lineNum);
			
			rmaItemRec.setTypeID(rmaItem.getRMAType().getId());
			rmaItemRec.setNote(rmaItem.getNote());

			//Get the product and sub product
			ProductRecord productRecord = productManager.findByNumber(rmaItem.getProductNum());
			rmaItemRec.setProductID(productRecord.getID());
			rmaItemRec.setQty(rmaItem.getQuantity());
			rmaItemRec.setUOMID(rmaItem.getUOM().getUOMID());			
			
			CustomListRecord customListRec = customListManager.findByName(KEY_LIST_ISSUE);
			CustomListItemRecord customListItemRec = customListItemManager.findByNameListID(rmaItem.getReturnIssue(),
					customListRec.getID());
			// Issue and resolution are looked up by name in the "RMA Issue" and "RMA Resolution"
			// custom lists. An unknown name stores 0, which updateStatus treats as unresolved for
			// the resolution.
			if(customListItemRec != null){
				rmaItemRec.setIssueID(customListItemRec.getID());
			} else {
				rmaItemRec.setIssueID(0);
			}
			
			customListRec = customListManager.findByName(KEY_LIST_RESOLUTION);
			customListItemRec = customListItemManager.findByNameListID(rmaItem.getResolution(),
					customListRec.getID());
			if(customListItemRec != null){
				rmaItemRec.setResolutionID(customListItemRec.getID());
			} else {
				rmaItemRec.setResolutionID(0);
			}
			rmaItemRec.setDateResolved(rmaItem.getDateResolved());
			ProductRecord productSubstitutionRecord = productManager.findByNumber(rmaItem.getProductSubstitution());
			// An unknown substitution product or vendor leaves the previous ID on the record
			// instead of clearing it.
			if(productSubstitutionRecord != null){
				rmaItemRec.setProductSubID(productSubstitutionRecord.getID());
			}
			
			rmaItemRec.setCrossShipFlag(rmaItem.isCrossShipped());
			rmaItemRec.setShipFlag(rmaItem.isShipped());
			rmaItemRec.setReturnFlag(rmaItem.isReturned());
			
			VendorRecord vendorRecord = vendorManager.findByName(rmaItem.getVendorName());
			if(vendorRecord != null){
				rmaItemRec.setVendorID(vendorRecord.getID());
			}
			rmaItemRec.setVendorRMA(rmaItem.getVendorRMA());
			
			save(rmaItemRec);
			rmaItemID = rmaItemRec.getID();
			rmaItem.setRMAItemID(rmaItemID);
			
			for (RMAItemLink linkItem : rmaItem.getRMALinksList()) {
				int rmaLinkID = linkItem.getLinkID();
				
				// Links follow the same sign convention as items: a negative link ID deletes the
				// ObjectToObject record whose ID is its absolute value.
				if(rmaLinkID < 0){//Delete
					ObjectToObjectRecord linkRecord = objectToObjectManager.findByID(rmaLinkID * -1);
					if(linkRecord != null){
						delete(linkRecord);
					}
					continue;
				}
				ObjectToObjectRecord linkRecord = objectToObjectManager.findByID(rmaLinkID);	
				if(linkRecord == null){
					linkRecord = objectToObjectManager.getNewRecord();
					linkRecord.setDefaultValues();
				}
				
				linkRecord.setTypeID(ObjectToObjectTypeConst.getInt(linkItem.getType()));
				linkRecord.setTableID1(RMAItemRecord.RECORD_TYPE);
				linkRecord.setRecordID1(rmaItemID);
				linkRecord.setTableID2(linkItem.getToTable());
				linkRecord.setRecordID2(linkItem.getToRecord());
				linkRecord.setNote(linkItem.getDescription());
		        save(linkRecord);
				linkItem.setLinkID(linkRecord.getID());
			}
			//If the RMA Item is new and has tracking info then save that too
			if (isNew && rmaItem.getTracking() != null) {
				PartRecord partRecord = partManager.findByID(productRecord.getPartID());
				Quantity qty = Util.convertQty4UOM(rmaItem.getQuantity(),
                        rmaItemRec.getUOMID(), partRecord.getUomID());
				TrackingUtil.saveAssocTracking(rmaItem.getTracking(), qty, RMAItemRecord.RECORD_TYPE, rmaItem.getRMAItemID(), this);
			}
		}
		// The status is derived from the items after they are all saved. Any item without a
		// resolution (ID < 1) keeps the RMA open, or expired if it is past its expiry by more than
		// a day. Items that are all resolved make it FULFILLED, whatever status the client sent.
		// The in-memory rmaRecord is written first. updateStatus then saves its own freshly
		// loaded copy of the record, so the final state holds the derived status.
		save(rmaRecord);
		updateStatus(rmaID);
		return getDetails(rmaID);
	}

    /**
	 * Checks all the RMA items associated with the given RMA and updates the status of the RMA
	 * accordingly.
	 * @param rmaID The rma id for which to update the status.
	 * @throws SQLException 
	 */
	public void updateStatus(int rmaID) throws SQLException {
		RMARecord rmaRecord = rmaManager.findByID(rmaID);
	    boolean isOpen = false;
	    for (RMAItemRecord rmaItemRecord:rmaItemManager.findAllByRMAID(rmaID)) {
		    if (rmaItemRecord.getResolutionID() < 1) {
			    isOpen = true;
                break;
		    }
	    }
	    // The expiry test allows one day of grace: 86400000 ms = 24 h. A date that expired
	    // yesterday at the current time of day is still treated as open.
	    if (isOpen && rmaRecord.getDateExpires() != null 
			    && rmaRecord.getDateExpires().getTime() < (new Date().getTime() - 86400000L)) {
            rmaRecord.setStatusID(RMAStatusConst.EXPIRED.getId());
        } else if (isOpen) {
            rmaRecord.setStatusID(RMAStatusConst.OPEN.getId());
        } else {
            rmaRecord.setStatusID(RMAStatusConst.FULFILLED.getId());
        }
        save(rmaRecord);
    }
	
	/**
	 * Returns the SOItem row and it's associated SORecord and UOMRecord.
	 * @param soItemID The itemID for which to retrieve data
	 * @return The HashMap containing SOItemRecord, SORecord and UOMRecord.
	 */
	public HashMap getSOItem(int soItemID) throws Exception {
		HashMap<String, BaseRecord> data = new HashMap<>();
		SOItemRecord soItemRecord = soItemManager.findByID(soItemID);
		SORecord soRecord = soManager.findByID(soItemRecord.getSOID());
		UOMRecord uomRecord = uomManager.findByID(soItemRecord.getUOMID());
		data.put(KEY_SO_ITEM, soItemRecord);
		data.put(KEY_SO, soRecord);
		data.put(KEY_UOM, uomRecord);
		return data;
	}
	
	/**
	 * Returns the entire RMA object associated with the RMA number passed in.
	 * @param rmaNum The number of the RMA to return.
	 * @return The entire RMA object associated with the RMA number passed in.
	 * @throws Exception 
	 */
	public RMA getDetails(String rmaNum) throws Exception {
		RMARecord rmaRecord = rmaManager.findByNum(rmaNum);
	    return getDetails(rmaRecord);
	}
	
	
	/**
	 * Returns the entire RMA object associated with the RMA ID passed in.
	 * @param rmaID The ID of the RMA to return.
	 * @return The entire RMA object associated with the RMA ID passed in.
	 * @throws Exception 
	 */
	public RMA getDetails(int rmaID) throws Exception {
		RMARecord rmaRecord = rmaManager.findByID(rmaID);
	    return getDetails(rmaRecord);
	}
	
	/**
	 * Returns the entire RMA data object associated with the 
	 * RMA record passed in.
	 * @param rmaRecord The record containing the RMA id for 
	 * which to retrieve data.
	 * @return The entire RMA data object associated with the 
	 * RMA record passed in.
	 * @throws Exception 
	 */
	public RMA getDetails(RMARecord rmaRecord) throws Exception {
		ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
		
		CustomerRecord customerRecord = customerManager.findByID(rmaRecord.getCustomerID());
		
		RMA rma = createNewRMA();
		rma.setCustomerID(customerRecord.getID());
		rma.setCustomerName(customerRecord.getName());
		rma.setDateCreated(rmaRecord.getDateCreated());
		rma.setDateExpires(rmaRecord.getDateExpires());
		rma.setDateLastModified(rmaRecord.getDateLastModified());
		rma.setNumber(rmaRecord.getNum());
		rma.setID(rmaRecord.getID());
		if (rmaRecord.getStatusID() == RMAStatusConst.OPEN.getId() 
				&& rmaRecord.getDateExpires() != null 
				&& rmaRecord.getDateExpires().getTime() < (new Date().getTime() - 86400000L)) {
			rmaRecord.setStatusID(RMAStatusConst.EXPIRED.getId());
			save(rmaRecord);
			commit();
		}
		rma.setStatus(RMAStatusConst.getConstant(rmaRecord.getStatusID()));
		// getDetails has a side effect: an OPEN record whose expiry date is more than a day in the
		// past is switched to EXPIRED, saved and committed here. Every read, including each row
		// built by getListByCustomer, can therefore write to the database and end the caller's
		// transaction.
		LocationGroupRecord locGroupRecord = locationGroupManager.findByID(rmaRecord.getLocationGroupID());
		rma.setLocationGroup(locGroupRecord.getName());
		rma.setMemoList(om.getMemos(rma));
		rma.setCustomFieldList(om.getCustomFields(rma,true));
		
		ArrayList<RMAItem> rmaItemList = new ArrayList<>();	
		//Get the RMAItem information
		for (RMAItemRecord rmaItemRec : rmaItemManager.findAllByRMAID(rmaRecord.getID())) {
			RMAItem rmaItem = createNewRMAItem();
			rmaItem.setRMAItemID(rmaItemRec.getID());
			rmaItem.setLineNum(rmaItemRec.getLineNum());
			rmaItem.setRMAType(RMAItemTypeConst.getConstant(rmaItemRec.getTypeID()));
			rmaItem.setNote(rmaItemRec.getNote());

			ProductRecord productRecord = productManager.findByID(rmaItemRec.getProductID());
			rmaItem.setProductNum(productRecord.getNum());
			rmaItem.setProductID(productRecord.getID());
			rmaItem.setQuantity(rmaItemRec.getQty());
			
			UOMRecord uomRecord = uomManager.findByID(rmaItemRec.getUOMID());
			UOM uom = FBObjectFactory.createUOM();
			uom.setUOMID(uomRecord.getID());
			uom.setName(uomRecord.getName());
			uom.setCode(uomRecord.getCode());
			uom.setIntegral(uomRecord.isIntegral());
			uom.setType(UOMTypeConst.getUOMType(uomRecord.getUomType()));
			
			rmaItem.setUOM(uom);
			
			CustomListItemRecord customListItemRec = customListItemManager.findByID(rmaItemRec.getIssueID());
			if(customListItemRec != null){
				rmaItem.setReturnIssue(customListItemRec.getName());
			} else {
				rmaItem.setReturnIssue("");
			}
			
			customListItemRec = customListItemManager.findByID(rmaItemRec.getResolutionID());
			if(customListItemRec != null){
				rmaItem.setResolution(customListItemRec.getName());				
			} else {
				rmaItem.setResolution("");
			}
			rmaItem.setDateResolved(rmaItemRec.getDateResolved());
			if (rmaItemRec.getProductSubID() > 0) {
				ProductRecord productSubstitutionRecord = productManager.findByID(rmaItemRec.getProductSubID());
				rmaItem.setProductSubstitution(productSubstitutionRecord.getNum());
				rmaItem.setProductSubstitutionID(productSubstitutionRecord.getID());
			}
			rmaItem.setCrossShipped(rmaItemRec.isCrossShipFlag());
			rmaItem.setShipped(rmaItemRec.isShipFlag());
			rmaItem.setReturned(rmaItemRec.isReturnFlag());
			
			VendorRecord vendorRecord = vendorManager.findByID(rmaItemRec.getVendorID());
			if(vendorRecord != null){
				rmaItem.setVendorName(vendorRecord.getName());
			}
			rmaItem.setVendorRMA(rmaItemRec.getVendorRMA());
			ArrayList<ObjectToObjectRecord> o2oList = objectToObjectManager.findByRecord1AndType(RMAItemRecord.RECORD_TYPE,
					rmaItem.getRMAItemID(), 20);
			ArrayList<RMAItemLink> linksList = new ArrayList<>();
			for (ObjectToObjectRecord o2oRecord : o2oList) {
				RMAItemLink linkItem = FBObjectFactory.createRMAItemLink();
				linkItem.setLinkID(o2oRecord.getID());
				linkItem.setType(ObjectToObjectTypeConst.getConstant(o2oRecord.getTypeID()));
				linkItem.setFromTable(o2oRecord.getTableID1());
				linkItem.setFromRecord(o2oRecord.getRecordID1());
				linkItem.setToTable(o2oRecord.getTableID2());
				linkItem.setToRecord(o2oRecord.getRecordID2());
				linkItem.setDescription(o2oRecord.getNote());
				loadOrderData(linkItem);
				linksList.add(linkItem);
			}
			rmaItem.setRMALinksList(linksList);
			Tracking rmaItemTracking = om.getTracking(RMAItemRecord.RECORD_TYPE, rmaItemRec.getID());
			rmaItem.setTracking(rmaItemTracking);
			rmaItemList.add(rmaItem);
			
		}
		rma.setRMAItemList(rmaItemList);
		return rma;
	}

	/**
	 * Deletes an RMA based on the ID passed in.
	 * @param rmaID The ID of the RMA to be deleted.
	 * @throws SQLException 
	 * @throws InvalidTypeException 
	 */
	public void deleteRMA(int rmaID) throws SQLException, InvalidTypeException {
		RMARecord rmaRecord = rmaManager.findByID(rmaID);
		// Unknown IDs are ignored, so deleting twice is harmless.
		if(rmaRecord==null || rmaRecord.getID() < 1){
			return;
		}
		//Delete all rma items and their links that match the given RMA
		ArrayList<RMAItemRecord> rmaItemList = rmaItemManager.findAllByRMAID(rmaID);
		// Links are removed before their item, and the items before the RMA. Item tracking is not
		// deleted here, unlike the per-item delete in saveRMA.
		for(RMAItemRecord rmaItemRecord : rmaItemList){
			ArrayList<ObjectToObjectRecord> linksList = objectToObjectManager.findByRecord1AndType(RMAItemRecord.RECORD_TYPE, 
					rmaItemRecord.getID(), 20);
			for(ObjectToObjectRecord o2oRecord : linksList){
				delete(o2oRecord);
			}
			delete(rmaItemRecord);
		}
		delete(rmaRecord);
	}
	
	/**
	 * Returns an array list containing the SO Items of the given product 
	 * and customer.
	 * @param customerID The ID of the customer.
	 * @param productID The ID of the product for which to retreive SO Items.
	 * @param tracking The tracking information matching the SO Items to retreive
	 * @return An array list containing the SO Items of the given product 
	 * and customer.
	 * @throws SQLException 
	 * @throws SapiException 
	 */
	public ArrayList<Object[]> getSOItemListByTracking(int customerID, int productID, 
			Tracking tracking) throws SQLException, SapiException {
		
		ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		
		ArrayList<Integer> soItemIDList = objectManager.findRecordIDByTracking(SOItemRecord.RECORD_TYPE, tracking);
		ArrayList<Integer> shipItemIDList = objectManager.findRecordIDByTracking(ShipItemRecord.RECORD_TYPE, tracking);
		
		ArrayList<Object[]> soItemList = new ArrayList<>();
		// Matches by SO item tracking and by shipped-item tracking are run as separate queries and
		// concatenated. A line can appear in both.
		if (!soItemIDList.isEmpty()) {
			soItemList.addAll(getSOItemList(customerID, productID, true, 
					true, soItemIDList, null));
		}
		if (!shipItemIDList.isEmpty()) {
			soItemList.addAll(getSOItemList(customerID, productID, true,
					true, null, shipItemIDList));
		}
		return soItemList;
	}

	/**
	 * Returns an array list containing the SO Items of the given product 
	 * and customer.
	 * @param customerID The ID of the customer.
	 * @param productID The ID of the product for which to retreive SO Items.
	 * @param isInventory True if the part record associated with the product is
	 * of the type Inventory, False otherwise.
	 * @param hasTracking True if the part record associated with the product has
	 * the tracking flag set, False otherwise.
	 * @param soItemIDs Retreive only the SO Items associated with these IDs.
	 * @param shipItemIDs Retreive only the SO Items associated with these Ship
	 * IDs.
	 * @return An array list containing the SO Items of the given product 
	 * and customer.
	 * @throws SQLException 
	 * @throws SapiException 
	 */
	public ArrayList<Object[]> getSOItemList(int customerID, int productID, boolean isInventory, 
			boolean hasTracking, ArrayList<Integer> soItemIDs, ArrayList<Integer> shipItemIDs) throws SQLException, SapiException {
		final String COL_SO_ID = "soID";
		final String COL_SO_ITEM_ID = "soItemID";
		final String COL_CUSTOMER = "customerName";
		final String COL_SHIP_ITEM_ID = "shipItemID";
		final String COL_NUM = "num";
		final String COL_QTY = "qty";//from ShipItem#qtyShipped
		final String COL_ITEM_QTY = "ItemQty";//from SOItem#qtyFulfilled
		final String COL_UOM = "uom";
		final String COL_UOMID = "uomID";
		final String COL_DATE = "dateFulfill";//from Ship#dateShipped
		final String COL_ITEM_DATE = "dateLastFulfillment";//from SOItem#dateLastFulfillment
		
		ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
		SelectHelper helper = new SelectHelper(getDBManager(), "SO");
		
		// For inventory parts each shipment is its own row: ShipItem and shipped Ship are
		// left-joined. Rows with no shipment still appear through SOItem fulfilment data.
		// Credit-return and misc-credit lines, and lines never fulfilled, are excluded.
		if (isInventory) {
			helper.addInnerJoin("SOItem", "SOID", "SO.ID");
			helper.addInnerJoin("UOM", "SOItem.UOMID");
			helper.addInnerJoin("Customer", "SO.customerID");
			helper.addLeftJoin("ShipItem", new String[]{"orderItemID", "orderID", "orderTypeID"},
							new String[]{"SOItem.ID", "SO.ID", Integer.toString(20)});
			helper.addLeftJoin("Ship", new String[]{"ID", "statusID"},
												new String[]{"ShipItem.shipID", 
													ShipStatusConst.SHIPPED.getId()+""});
						
			helper.addAlias("SO.ID", COL_SO_ID); //soID
			helper.addAlias("Customer.name", COL_CUSTOMER);//customerName
			helper.addAlias("ShipItem.ID", COL_SHIP_ITEM_ID);
			helper.addAlias("SOItem.ID", COL_SO_ITEM_ID);//soItemID
			helper.addAlias("SO.num", COL_NUM);//num
			helper.addAlias("ShipItem.qtyShipped", COL_QTY);
			helper.addAlias("SOItem.qtyFulfilled", COL_ITEM_QTY);
			helper.addAlias("UOM.code", COL_UOM);//uom
			helper.addAlias("UOM.ID", COL_UOMID);
			helper.addAlias("Ship.dateShipped", COL_DATE);
			helper.addAlias("SOItem.dateLastFulfillment", COL_ITEM_DATE);
			
			helper.andFilter("SOItem.productID", productID);
			helper.andFilter("SOItem.typeID", 
					SOItemTypeConst.CREDIT_RETURN.getId(), "<>");
			helper.andFilter("SOItem.typeID", 
					SOItemTypeConst.MISC_CREDIT.getId(), "<>");
			if (customerID > 0) {
				helper.andFilter("SO.customerID", customerID);
			}
			if(soItemIDs != null && !soItemIDs.isEmpty()){
				helper.inClause("SOItem.ID", soItemIDs.toArray());
			}
			if(shipItemIDs != null && !shipItemIDs.isEmpty()){
				helper.inClause("ShipItem.ID", shipItemIDs.toArray());
			}
			helper.andFilter("SOItem.qtyFulfilled", 0, ">");
			helper.orderByDesc("Ship.dateShipped, SOItem.dateLastFulfillment");
		} else {
			helper.addInnerJoin("SOItem", "SOID", "SO.ID");
			helper.addInnerJoin("UOM", "SOItem.UOMID");
			helper.addInnerJoin("Customer", "SO.customerID");
			
			helper.addAlias("SO.ID", COL_SO_ID);
			helper.addAlias("Customer.name", COL_CUSTOMER);//customerName
			helper.addAlias("SOItem.ID", COL_SO_ITEM_ID);
			helper.addAlias("SO.num", COL_NUM);
			// Non-inventory parts have no shipments, so both quantity columns and the date come
			// from the SO item itself.
			helper.addAlias("SOItem.qtyFulfilled", COL_QTY);
			helper.addAlias("SOItem.qtyFulfilled", COL_ITEM_QTY);
			helper.addAlias("UOM.code", COL_UOM);
			helper.addAlias("UOM.ID", COL_UOMID);
			helper.addAlias("SOItem.dateLastFulfillment", COL_DATE);
			helper.addAlias("SOItem.dateLastFulfillment", COL_ITEM_DATE);
	
			helper.andFilter("SOItem.productID", productID);
			helper.andFilter("SOItem.typeID", 
					SOItemTypeConst.CREDIT_RETURN.getId(), "<>");
			helper.andFilter("SOItem.typeID", 
					SOItemTypeConst.MISC_CREDIT.getId(), "<>");
			if (customerID > 0) {
				helper.andFilter("SO.customerID", customerID);
			}
			helper.andFilter("SOItem.qtyFulfilled", 0, ">");
			helper.orderByDesc("SOItem.dateLastFulfillment");
		}

		ArrayList<Object[]> soItemList = new ArrayList<>();
		ResultSet rs = helper.runSelect();
		while (rs.next()) {
			int soID = rs.getInt(COL_SO_ID);
			int soItemID = rs.getInt(COL_SO_ITEM_ID);
			String customer = rs.getString(COL_CUSTOMER);
			String soNum = rs.getString(COL_NUM);
			Quantity qty = new Quantity(rs.getDouble(COL_QTY));
			Quantity qtyFulfilled = new Quantity(rs.getDouble(COL_ITEM_QTY));
			String uomCode = rs.getString(COL_UOM);
			int uomID = rs.getInt(COL_UOMID);
			Date dateFulfilled = rs.getDate(COL_DATE);
			Date dateItemFulfilled = rs.getDate(COL_ITEM_DATE);
			
			Object[] item;
			if(hasTracking){
				Tracking tracking;
				int shipItemID = rs.getInt(COL_SHIP_ITEM_ID);
				if(shipItemID > 0){
					tracking = om.getTracking(ShipItemRecord.RECORD_TYPE, shipItemID);	
				} else {
					tracking = om.getTracking(SOItemRecord.RECORD_TYPE, soItemID);	
				}
				// The shipped quantity and date are preferred, with fallback to the SO item's
				// fulfilled quantity and last-fulfilment date when no shipment row matched.
				// Tracking comes from the ship item if there is one, else from the SO item.
				item = new Object[]{Boolean.FALSE, customer, soNum, (dateFulfilled)==null? dateItemFulfilled:dateFulfilled, (qty.isZero())? qtyFulfilled : qty, uomCode, tracking.trackingToString(), soID, soItemID, tracking, uomID};
			}
			else{
				item = new Object[]{Boolean.FALSE, customer, soNum, (dateFulfilled)==null? dateItemFulfilled:dateFulfilled, (qty.isZero())? qtyFulfilled : qty, uomCode, "", soID, soItemID, null, uomID};
			}
			// Index 2 is the SO number. Rows without one are skipped.
			if(item[2]==null) continue; //must have valid SO #
			soItemList.add(item);
		}
		rs.close();
		return soItemList;	
	}

	/**
	 * Retrieves additional RMA Item Link data associated with the RMA Item Link
	 * passed in.
	 * @param linkItem The RMA Item Link to retrieve.
	 * @return The update RMA Item Link object.
	 * @throws FBException If the RMA Item Link is of an invalid type.
	 * @throws java.sql.SQLException
	 */
	public RMAItemLink loadOrderData(RMAItemLink linkItem) throws FBException, SQLException {
		// The order type and number are filled in from the linked table. A linked PO, SO, SO item,
		// XO or WO that no longer exists leaves those fields unset. Any other table type throws.
		int tableType = linkItem.getToTable();
		if (tableType == PORecord.RECORD_TYPE) {
			linkItem.setOrderType("PO");
			PORecord poRecord = poManager.findByID(linkItem.getToRecord());
			if (poRecord != null) {
				linkItem.setOrderNum(poRecord.getNum());
				linkItem.setOrderStatus(POStatusConst.getConstant(poRecord.getStatusID()).toString());
			}
		} else if (tableType == SORecord.RECORD_TYPE) {
			linkItem.setOrderType("SO");
			SORecord soRecord = soManager.findByID(linkItem.getToRecord());
			if (soRecord != null) {
				linkItem.setOrderNum(soRecord.getNum());
				linkItem.setOrderStatus(SOStatusConst.getConstant(soRecord.getStatusID()));
			}
		} else if(tableType == SOItemRecord.RECORD_TYPE){
			// An SO item link shows its parent SO's number and status.
			linkItem.setOrderType("SO");
			SOItemRecord soItemRecord = soItemManager.findByID(linkItem.getToRecord());
			if(soItemRecord != null){
				SORecord soRecord = soManager.findByID(soItemRecord.getSOID());
				linkItem.setOrderNum(soRecord.getNum());
				linkItem.setOrderStatus(SOStatusConst.getConstant(soRecord.getStatusID()));
			}
		} else if(tableType == XORecord.RECORD_TYPE) {
			linkItem.setOrderType("TO");
			XORecord toRecord = xoManager.findByID(linkItem.getToRecord());
			if (toRecord != null) {
				linkItem.setOrderNum(toRecord.getNum());
				linkItem.setOrderStatus(TOStatusConst.getConstant(toRecord.getStatusID()));
			}
		} else if (tableType == WORecord.RECORD_TYPE) {
			linkItem.setOrderType("WO");
			WORecord woRecord = woManager.findByID(linkItem.getToRecord());
			if (woRecord != null) {
				linkItem.setOrderNum(woRecord.getNum());
				linkItem.setOrderStatus(WOStatusConst.getConst(woRecord.getStatusID()).getName());
			}
		} else {
			throw new FBException("Invalid link type: " + tableType);
		}

		return linkItem;	
	}

	/**
	 * Returns the new RMA object containing the default values.
	 * @return A new RMA object containing the default values.
	 */
	public static RMA createNewRMA() {
		RMA rma = FBObjectFactory.createRMA();
		rma.setDateCreated(new Date());
		// New RMAs start OPEN and dated now. Items start with quantity one and empty strings
		// rather than nulls.
		rma.setStatus(RMAStatusConst.OPEN);
		return rma;
	}
	
	/**
	 * Returns the new RMA item object containing the default values.
	 * @return A new RMA item object containing the default values.
	 */
	public static RMAItem createNewRMAItem() {
		RMAItem rmaItem = FBObjectFactory.createRMAItem();
		rmaItem.setRMAItemID(0);
		rmaItem.setLineNum(0);
		rmaItem.setNote("");
		rmaItem.setProductNum("");
		rmaItem.setQuantity(Quantity.quantityOne);
		rmaItem.setResolution("");
		rmaItem.setReturnIssue("");
		rmaItem.setRMAType(null);
		rmaItem.setUOM(FBObjectFactory.createUOM());
		rmaItem.setVendorName("");
		rmaItem.setVendorRMA("");
		return rmaItem;
	}
}
