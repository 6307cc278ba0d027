/*
 * Serves client calls for return merchandise authorizations (RMAs). Each method marked
 * ClientCalled reads its inputs from the incoming EVEvent using the string keys declared here. It
 * hands them to the injected LogicRma, then returns a response built with
 * EVEventUtil.createResponse as OBJECT_DETAIL. getDetails, saveRMA and loadOrderData turn an
 * FbiException into an exception event; the other methods have no catch. Several keys both name
 * request fields and label response entries, and getSOItem reads the logic layer's map with the
 * same keys it writes back.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.sales.LogicRma;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.RMASearch;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * RMA Repository module.
 * 
 * @see Module
 */
@Service
@Controller
public class RMAModule extends BaseModule
{
	
	/** Event keys */
	public static final String KEY_CUSTOMER_ID = "customerID";
	/**
	 * These date bounds pair up as created and expiry ranges for getList, and are read with
	 * getDate instead of getString.
	 */
	public static final String KEY_DATE_CREATED_BEGIN = "dateCreatedBegin";
	public static final String KEY_DATE_CREATED_END = "dateCreatedEnd";
	public static final String KEY_DATE_EXPIRES_BEGIN = "dateExpiresBegin";
	public static final String KEY_DATE_EXPIRES_END = "dateExpiresEnd";
	public static final String KEY_LOC_GROUP_ID = "locationGroupID";
	public static final String KEY_RMA = "rma";
	public static final String KEY_RMA_ID = "rmaID";
	public static final String KEY_RMA_NUM = "rmaNum";
	public static final String KEY_LIST_RESOLUTION = "RMA Resolution";
	public static final String KEY_LIST_ISSUE = "RMA Issue";
    public static final String DESC_ORIGINAL_SO = "Original Sales Order";
    public static final String DESC_CREDIT_RETURN_SO = "Credit Return Sales Order";
    public static final String DESC_RETURN_SO = "Return to Customer Sales Order";
    public static final String DESC_RMA_ORDER = "RMA";
    /**
     * Each key is read from requests and written to responses under the same name, so renaming one
     * changes both the inbound and outbound contract.
     */
    public static final String KEY_LINK ="rmaLink";
    public static final String KEY_PART ="partRecord";
    /**
     * getSOItemList reads this key as a ProductFpo object, while getSOItemListByTracking reads it
     * as an int product id, so each caller must send the type its method expects.
     */
    public static final String KEY_PRODUCT = "productRecord";
    public static final String KEY_SO ="soRecord";
    public static final String KEY_SO_ITEM ="soItemRecord";
    public static final String KEY_SO_ITEM_LIST ="soItemList";
    public static final String KEY_SO_ITEM_ID ="soItemID";
    public static final String KEY_TRACKING = "tracking";
    public static final String KEY_UOM  ="uomRecord";
    public static final String KEY_USE_RMA_SETTINGS = "useRMASettings";
    public static final int VALUE_LG_FROM_ORDER = 10;
    
    public static final String KEY_FEE_PERCENTAGE = "Percentage";  
    public static final String KEY_FEE_FLAT_RATE = "Flat Rate";
	
	/** logic layer */
	@Autowired
	private	LogicRma logicRma;
	
	/**
	 * Constructor.
	 */
	public RMAModule()
	{
		// The module identity and RMA record-type table id are set at construction, before any
		// client method can run.
		setModuleDetails(Module.RMA);
		setTableId(RecordTypeConst.RMA.getId());
	}
	
	/**
	 * deleteRMA  delete a RMA record
	 * 
	 * @param evIn  In event  
	 */
	@ClientCalled(methodName = MethodConst.DELETE_RMA)
	public EVEvent deleteRMA(EVEvent evIn)
	{
		// No catch here, so a failure in deleteRma leaves the method instead of becoming an
		// exception event; on success the response carries only the echoed request context.
		int rmaId = evIn.getInt(KEY_RMA_ID);
		logicRma.deleteRma(rmaId);	
		return EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
	}
	

	/**
	 * Return rma list
	 * 
	 * @param evIn  In event
	 * 
	 * @return get RMA list
	 */
	@ClientCalled(methodName = MethodConst.GET_RMA_LIST)
	public EVEvent getList(EVEvent evIn)
	{
		// Paging values pass straight through to the logic layer, which applies them to the
		// search.
		int startIndex = evIn.getInt(KeyConst.START_INDEX);
		int recordCount = evIn.getInt(KeyConst.RECORD_COUNT);
		String rmaNum = evIn.getString(KEY_RMA_NUM);
		int type = evIn.getInt(KeyConst.RMA_ITEM_TYPE);
		int issueId = evIn.getInt(KeyConst.RMA_ITEM_ISSUE);
		int resoution = evIn.getInt(KeyConst.RMA_ITEM_RESOLUTION);
		int customerId = evIn.getInt(KEY_CUSTOMER_ID);
		// The status arrives as a plain int and is turned into an RMAStatusConst with getConstant
		// only at the call below.
		int rmaStatus = evIn.getInt(KeyConst.RMA_STATUS_ID);
		int lgId = evIn.getInt(KEY_LOC_GROUP_ID);
		Date dateCreatedBegin = evIn.getDate(KEY_DATE_CREATED_BEGIN);
		Date dateCreatedEnd = evIn.getDate(KEY_DATE_CREATED_END);
		Date dateExpiresBegin = evIn.getDate(KEY_DATE_EXPIRES_BEGIN);
		Date dateExpiresEnd = evIn.getDate(KEY_DATE_EXPIRES_END);
		String orderNum = evIn.getString(KeyConst.RMA_SO_LINK);
		String poNum = evIn.getString(KeyConst.CUSTOMER_PO);
		/** Custom Fields */
		List<CustomField> customFields = evIn.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
		
		// Arguments are positional: orderNum and poNum are read earlier but go last, after
		// customFields, so reordering them here would silently swap filters.
		SearchResults<RMASearch> rmaList = logicRma.getList(startIndex, recordCount, rmaNum, 
				type, issueId, resoution, customerId, RMAStatusConst.getConstant(rmaStatus), 
				lgId, dateCreatedBegin, dateCreatedEnd, dateExpiresBegin, dateExpiresEnd, customFields,
				orderNum, poNum);
		
		EVEvent evOut = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
		// The result count comes from getFullCount, not from the size of the returned list, so the
		// client gets a total beside the current page of results.
		evOut.add(KeyConst.RESULT_COUNT, rmaList.getFullCount());
		evOut.addList(KeyConst.SEARCH_RESULTS, rmaList.getList());
		return evOut;
	}


	
	/**
	 *  getDetails get rma header and list of items. 
	 *  
	 * @param evIn
	 * 		  <code>KEY_RMA_ID</code> or <code>KEY_RMA_NUM</code> in evIn
	 * @return  EVEvent
	 * 		   rma information
	 */
	@ClientCalled(methodName = MethodConst.GET_RMA_DETAILS)
	public EVEvent getDetails(EVEvent evIn)
	{
        RMA resultRma = null;
        try
        {
            // An id in the request takes precedence; the RMA number is used only when KEY_RMA_ID
            // is absent.
            if (evIn.contains(KEY_RMA_ID))
            {
    			int rmaId = evIn.getInt(KEY_RMA_ID);
    			resultRma = logicRma.getDetails(rmaId);
            }
            else
            {
    			String rmaNum = evIn.getString(KEY_RMA_NUM);
    			resultRma = logicRma.getDetails(rmaNum);
            }
    		EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
    		evResponse.addObject(KEY_RMA, resultRma);
    		return evResponse;
        } catch (FbiException e)
        {
            // Logic-layer failures are reported to the client as an exception event built from the
            // original request.
            return EVEventUtil.exceptionEvent(evIn, e);
        }

	}

	  /**
     * Get sales order item details
     *
     * @param evIn In event
     * 
     *<code>KEY_SO_ITEM_ID</code> in evIn
     *
     * @return EVEvent out Event
     */
    @ClientCalled(methodName = MethodConst.GET_SO_ITEM)
    public EVEvent getSOItem(EVEvent evIn)
    {
    	int soItemId = evIn.getInt(KEY_SO_ITEM_ID);
    	// The logic layer returns a map keyed by KEY_SO_ITEM, KEY_SO and KEY_UOM, and the casts
    	// below assume each entry has that type.
    	Map<String,Object> dataMap=logicRma.getSOItem(soItemId);
    	
    	EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
    	// A value of another type under one of these keys would raise a ClassCastException, which
    	// this method does not catch.
    	evResponse.addObject(KEY_SO_ITEM, (SalesOrderItemFpo)dataMap.get(KEY_SO_ITEM));  
    	evResponse.addObject(KEY_SO, (SalesOrderFpo)dataMap.get(KEY_SO));
    	evResponse.addObject(KEY_UOM, (UOM)dataMap.get(KEY_UOM));
        return evResponse;
    }
    
   
    @ClientCalled(methodName = MethodConst.GET_SO_ITEMS)
    public EVEvent getSOItemList(EVEvent evIn)
    {
    		  	    	
    	// Both objects are dereferenced below without checks, so a request missing either key
    	// cannot complete.
    	PartFpo partFpo =  (PartFpo)evIn.getObject(KEY_PART);
    	ProductFpo productFpo = (ProductFpo)evIn.getObject(KEY_PRODUCT);
    	int customerId = evIn.getInt(KEY_CUSTOMER_ID);
    	 
    	// Inventory status is derived by comparing the part type id with PartTypeConst.INVENTORY's
    	// id; any other type gives false.
    	boolean isInventory = partFpo.getTypeId() == PartTypeConst.INVENTORY.getId();
    	// The last two filter arguments are passed as null, so only customer, product, inventory
    	// and tracking-flag criteria are supplied from this call.
    	ArrayList<Object[]> soListItem = logicRma.getSOItemList(customerId, productFpo.getId(), isInventory, partFpo.isTrackingFlag(), null, null);
    
    	EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
    	evResponse.addObject(KEY_SO_ITEM_LIST, soListItem);  
        return evResponse;
    }
    
    /**
     * get SO Item list by matching tracking to SO
     * 
     * @param evIn  In Event
     * 
     * @return  List of SO items
     */
    @ClientCalled(methodName = MethodConst.GET_SO_ITEMS_BY_TRACKING)
    public EVEvent getSOItemListByTracking(EVEvent evIn)
    {
    		    	
    	// The tracking object, product id and customer id together select sales order items whose
    	// tracking matches.
    	Tracking tracking = (Tracking)evIn.getObject(KEY_TRACKING);
    	int productId = evIn.getInt(KEY_PRODUCT);
    	int customerId = evIn.getInt(KEY_CUSTOMER_ID);
    	
    	ArrayList<Object[]> soListItem = logicRma.getSoItemListByTracking(customerId, productId, tracking);
    
    	EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
    	evResponse.addObject(KEY_SO_ITEM_LIST, soListItem);  
        return evResponse;
    }

    /**
     * Get list of tracking 
     * 
     * @param evIn  <code>KEY_SO_ITEM_ID</code> in evIn
     * 
     * @return List of tracking
     */
    @ClientCalled(methodName = MethodConst.GET_TRACKING)
    public EVEvent getTrackingData(EVEvent evIn)
    {
    	int soItemId = evIn.getInt(KEY_SO_ITEM_ID);
    	// Tracking is looked up for a single sales order item id, and the list goes back under
    	// KEY_TRACKING.
    	ArrayList<Tracking> trackingList = logicRma.getTrackingData(soItemId);
    		
    	EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
    	evResponse.addObject(KEY_TRACKING, trackingList );  
        return evResponse;
    	
    }	
	
	/**
     * Save rma
     * 
     * @param evIn  <code>KEY_RMA</code> in evIn
     * 
     * @return EVEvent
     * 		 rma record
     */
	@ClientCalled(methodName = MethodConst.SAVE_RMA)
	public EVEvent saveRMA(EVEvent evIn)
	{
        try
        {
            // The response carries the RMA returned by saveRma, not the instance sent in, so
            // values set during saving reach the client.
            RMA rma = (RMA) evIn.getObject(KEY_RMA);
    		rma = logicRma.saveRma(rma);
    		EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
    		evResponse.addObject(KEY_RMA, rma);
    		return evResponse;
        } catch (FbiException e)
        {
            return EVEventUtil.exceptionEvent(evIn, e);
        }
	}
	
	/**
	 * loadOrderData
	 * 
	 * @param evIn <code>KEY_LINK</code> in evIn
	 * 
	 * @return EVEvent 
	 * 		returnItem
	 */
    @ClientCalled(methodName = MethodConst.LOAD_ORDER_DATA)
    public EVEvent loadOrderData(EVEvent evIn)
    {
        // Declared before the try so the response can be built inside it and returned after it.
        RMAItemLink rmaLink = null;
        RMAItemLink loadItem = null;
        EVEvent evResponse;
        
        try
        {
            rmaLink = (RMAItemLink)evIn.getObject(KEY_LINK);
    		// The loaded item is returned under the same KEY_LINK key that carried the request
    		// link, so the client replaces its link with the loaded one.
    		loadItem = logicRma.loadOrderData(rmaLink);
    		
    		evResponse = EVEventUtil.createResponse(evIn, EVEvent.OBJECT_DETAIL);
    		evResponse.addObject(KEY_LINK, loadItem);
        } catch (FbiException e)
        {
            return EVEventUtil.exceptionEvent(evIn, e);
        }
		
		// Reached only when no FbiException occurred; the catch returns early, so evResponse is
		// always assigned here.
		return evResponse;    	
    }
	
	
}
