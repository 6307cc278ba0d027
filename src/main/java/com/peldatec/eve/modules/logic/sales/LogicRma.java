/*
 * Loads, lists, saves, deletes and re-statuses RMA records together with their items, each item's
 * object-to-object links to orders, and each item's tracking. getDetails turns stored rows into
 * RMA and RMAItem objects, filling names from caches and custom lists and resolving each link
 * through loadOrderData. saveRma works the other way: it refuses saves whose last-modified date no
 * longer matches the stored one, then writes the header, memos, items, links and the tracking of
 * new items, and finally calls updateStatus and returns a fresh getDetails. Negative ids in the
 * item and link lists mark records to delete. The sales order item helpers give callers candidate
 * order lines and their tracking.
 */
package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.RMASearch;
import com.dortevia.fbdata.sales.RMASearchImpl;
import com.dortevia.fbdata.sales.RmaFpo;
import com.dortevia.fbdata.sales.RmaItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.RMASearchTransformer;
import com.dortevia.fbdata.transformers.sales.SoItemListTransformer;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.UOMImpl;
import com.dortevia.fbo.impl.rma.RMAImpl;
import com.dortevia.fbo.impl.rma.RMAItemImpl;
import com.dortevia.fbo.impl.rma.RMAItemLinkImpl;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.ObjectToObjectTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manage RMAs.
 */
@Service
public class LogicRma extends ImplController {

	/**
	 * Used only by getList, to pass the current user's location groups into the search.
	 */
	@Autowired
	private LogicLocationGroup logicLocationGroup;

	/**
	 * Writes memo additions and removals for the RMA during saveRma.
	 */
	@Autowired
	private LogicMemo logicMemo;

	/**
	 * Reads memos and tracking, and finds SO item and ship item ids that carry a given tracking.
	 */
	@Autowired
	private ObjectManager objectManager;

	/**
	 * Removes an RMA, all its items and each item's links in one transaction; a missing RMA, or
	 * one whose id is below 1, returns quietly.
	 */
	@FbTransactional
	public void deleteRma(int rmaId) {
		
		RmaFpo rmaFpo = getRmaRepository().findById(rmaId);
		if (rmaFpo == null || rmaFpo.getId() < 1) {
			return;
		}
		
		// Links go before their item and items before the RMA, so no child row is left pointing at
		// a deleted parent.
		List<RmaItemFpo> delRmaItems = getRmaItemRepository().findAllByRmaId(rmaId);
		for (RmaItemFpo rmaItemFpo : delRmaItems) {
			
			List<ObjectToObjectFpo> linksList = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.RMA_ITEM.getId(), rmaItemFpo.getId(), 20);
			for (ObjectToObjectFpo o2oRecord : linksList) {
				getObjectToObjectRepository().delete(o2oRecord);
			}
			getRmaItemRepository().delete(rmaItemFpo);
		}
		
		getRmaRepository().delete(rmaFpo);
	}

	/**
	 * Runs a paged search and maps each repository row into an RMASearch holding only id, number,
	 * customer, status and creation date, wrapped with the repository's count.
	 */
	@FbReadOnlyTransactional
	public SearchResults<RMASearch> getList(int startRecord, int recordCount, String rmaNum, int typeId, int issueId, int resolutionId, int customerId, RMAStatusConst statusId, int locationGroupId, Date dateCreatedBegin, Date dateCreatedEnd, Date dateExpiresBegin, Date dateExpiresEnd, List<CustomField> customFields, String soLinkNum, String customerPo) {

		// The user's location groups go to the repository next to the explicit locationGroupId
		// filter.
		Integer[] locationGroupIds = logicLocationGroup.getUserLocationGroups();
		
		SearchResultsTransformer<RMASearchTransformer> searchList = getRmaRepository().getRmaSearchList(startRecord, recordCount, rmaNum, typeId, issueId, resolutionId, customerId, statusId, locationGroupId, dateCreatedBegin, dateCreatedEnd, dateExpiresBegin, dateExpiresEnd, locationGroupIds, customFields, soLinkNum, customerPo);

		List<RMASearch> list = new ArrayList<>();
		for (RMASearchTransformer data : searchList.getResultList()) {
			RMASearch rma = new RMASearchImpl();
			rma.setId(data.getRmaId());
			rma.setNum(data.getRmaNum());
			rma.setCustomer(data.getCustomerName());
			rma.setCustomerID(data.getCustomerId());
			rma.setStatus(data.getRmaStatusName());
			rma.setDateCreated(data.getDateCreated());
			list.add(rma);
		}

		return new SearchResults<>(searchList.getCount(), list);
	}

	/**
	 * Get an RMA object.
	 * 
	 * @throws FbiException
	 */
	@FbReadOnlyTransactional
	public RMA getDetails(String rmaNum) throws FbiException {

		// When the lookup yields null, the RmaFpo overload throws RMA_NOT_FOUND.
		RmaFpo rmaFpo = getRmaRepository().findByNum(rmaNum);
		return getDetails(rmaFpo);
	}

	/**
	 * Get an RMA object.
	 * 
	 * @throws FbiException
	 */
	@FbReadOnlyTransactional
	public RMA getDetails(int rmaId) throws FbiException {

		RmaFpo rmaFpo = getRmaRepository().findById(rmaId);
		return getDetails(rmaFpo);
	}

	/**
	 * Get an RMA object.
	 * 
	 * @throws FbiException
	 */
	@FbReadOnlyTransactional
	public RMA getDetails(RmaFpo rmaFpo) throws FbiException {

		// Builds the full RMA view, but despite the read-only annotation it can also write: an
		// OPEN RMA whose expiry is more than a day past is saved as EXPIRED before being mapped.
		if (rmaFpo == null) {
			throw new FbiException(FbiMessage.RMA_NOT_FOUND);
		}

		// 3600000 * 24 is one day in milliseconds and still fits in an int; an RMA expiring at
		// 10:00 one day only turns EXPIRED on reads after 10:00 the next day.
		if (rmaFpo.getStatusId() == RMAStatusConst.OPEN.getId() && (rmaFpo.getDateExpires() != null && rmaFpo.getDateExpires().getTime() < new Date().getTime() - (3600000 * 24))) {

			rmaFpo.setStatusId(RMAStatusConst.EXPIRED.getId());

			rmaFpo = getRmaRepository().save(rmaFpo);
		}

		// The creation date and OPEN status set by createNewRMA are both overwritten from the
		// stored row below.
		RMA rma = createNewRMA();

		// The customer id and name come from the customer cache list rather than from the RMA row.
		CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(rmaFpo.getCustomerId());

		rma.setCustomerID(customerSearch.getId());
		rma.setCustomerName(customerSearch.getName());

		rma.setDateCreated(rmaFpo.getDateCreated());
		rma.setDateExpires(rmaFpo.getDateExpires());
		rma.setDateLastModified(rmaFpo.getDateLastModified());
		rma.setNumber(rmaFpo.getNum());
		rma.setID(rmaFpo.getId());
		rma.setStatus(RMAStatusConst.getConstant(rmaFpo.getStatusId()));

		// The stored location group id is turned into its name, which saveRma later looks up by
		// name again.
		LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(rmaFpo.getLocationGroupId());
		rma.setLocationGroup(locationGroupFpo.getName());

		// Runs after the id and number are already set on rma.
		rma.setMemoList(objectManager.getMemos(rma));
		
		rma.setCustomFieldMap(rmaFpo.getCustomFieldMap());

		ArrayList<RMAItem> rmaItemList = new ArrayList<>();
		for (RmaItemFpo rmaItemFpo : getRmaItemRepository().findAllByRmaId(rmaFpo.getId())) {
			RMAItem rmaItem = createNewRMAItem();
			rmaItem.setRMAItemID(rmaItemFpo.getId());
			rmaItem.setLineNum(rmaItemFpo.getLineNum());
			rmaItem.setRMAType(RMAItemTypeConst.getConstant(rmaItemFpo.getTypeId()));
			rmaItem.setNote(rmaItemFpo.getNote());

			ProductSearchImpl product = CacheListType.PRODUCT.getFbData(rmaItemFpo.getProductId());
			rmaItem.setProductNum(product.getProductNum());
			rmaItem.setProductID(product.getId());

			rmaItem.setQuantity(rmaItemFpo.getQty());

			UOM uom = UOMUtil.getUom(rmaItemFpo.getUomId(), true);
			rmaItem.setUOM(uom);

			// Issue and resolution are stored as custom list item ids; when no list item is found,
			// including the 0 that saveRma stores for unmatched names, an empty string is shown.
			CustomListItemFpo customListItemFpo = getCustomListItemRepository().findById(rmaItemFpo.getIssueId());
			if (customListItemFpo != null) {
				rmaItem.setReturnIssue(customListItemFpo.getName());
			} 
			else {
				rmaItem.setReturnIssue("");
			}
			
			customListItemFpo = getCustomListItemRepository().findById(rmaItemFpo.getResolutionId());
			if (customListItemFpo != null) {
				rmaItem.setResolution(customListItemFpo.getName());
			} 
			else {
				rmaItem.setResolution("");
			}
			

			rmaItem.setDateResolved(rmaItemFpo.getDateResolved());
			// A substitution is only filled for ids above 0; saveRma stores Math.max(id, 0), so an
			// item without one holds 0.
			if (rmaItemFpo.getProductSubId() > 0) {
				ProductSearchImpl productSubstitution = CacheListType.PRODUCT.getFbData(rmaItemFpo.getProductSubId());
				rmaItem.setProductSubstitution(productSubstitution.getProductNum());
				rmaItem.setProductSubstitutionID(productSubstitution.getId());
			}
			rmaItem.setCrossShipped(rmaItemFpo.isCrossShipFlag());
			rmaItem.setShipped(rmaItemFpo.isShipFlag());
			rmaItem.setReturned(rmaItemFpo.isReturnFlag());

			// When the vendor is not found in the cache, the vendor name stays unset.
			VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(rmaItemFpo.getVendorId());
			if (vendorSearch != null) {
				rmaItem.setVendorName(vendorSearch.getName());
			}

			rmaItem.setVendorRMA(rmaItemFpo.getVendorRMA());

			// Fetches links that have this item as record 1, which is how saveRma writes them.
			List<ObjectToObjectFpo> o2oList = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.RMA_ITEM.getId(), rmaItem.getRMAItemID(), 20);

			ArrayList<RMAItemLink> linksList = new ArrayList<>();
			for (ObjectToObjectFpo o2oFPO : o2oList) {
				RMAItemLink linkItem = new RMAItemLinkImpl();
				linkItem.setLinkID(o2oFPO.getId());
				linkItem.setType(ObjectToObjectTypeConst.getConstant(o2oFPO.getTypeId()));
				linkItem.setFromTable(o2oFPO.getTableId1());
				linkItem.setFromRecord(o2oFPO.getRecordId1());
				linkItem.setToTable(o2oFPO.getTableId2());
				linkItem.setToRecord(o2oFPO.getRecordId2());
				linkItem.setDescription(o2oFPO.getNote());

				// Adds order type, number and status; an unsupported target table throws and makes
				// the whole getDetails call fail.
				loadOrderData(linkItem);
				linksList.add(linkItem);
			}

			rmaItem.setRMALinksList(linksList);
			
			// Item tracking is read by the RMA_ITEM record type and the item id.
			Tracking rmaItemTracking = objectManager.getTracking(RecordTypeConst.RMA_ITEM, rmaItemFpo.getId());
			rmaItem.setTracking(rmaItemTracking);

			rmaItemList.add(rmaItem);
		}

		rma.setRMAItemList(rmaItemList);
		return rma;
	}

	/**
	 * Fills a link's order type, number and status by branching on its target table: PO, SO, SO
	 * item, XO (reported as TO) or WO. When the target record is not found, only the order type is
	 * set; any other table throws FbiException.
	 */
	@FbReadOnlyTransactional
	public RMAItemLink loadOrderData(RMAItemLink linkItem) throws FbiException {

		int tableType = linkItem.getToTable();
		if (tableType == RecordTypeConst.PO.getId()) {
			linkItem.setOrderType(OrderTypeConst.PO.getName());

			PurchaseOrderFpo poFpo = getPoRepository().findById(linkItem.getToRecord());
			if (poFpo != null) {
				linkItem.setOrderNum(poFpo.getNum());
				linkItem.setOrderStatus(POStatusConst.getConstant(poFpo.getStatusId()).toString());
			}
		}
		else if (tableType == RecordTypeConst.SO.getId()) {
			linkItem.setOrderType(OrderTypeConst.SO.getName());

			SalesOrderFpo soFpo = getSoRepository().findById(linkItem.getToRecord());
			if (soFpo != null) {
				linkItem.setOrderNum(soFpo.getNum());
				linkItem.setOrderStatus(SOStatusConst.getConstant(soFpo.getStatusId()).getName());
			}
		}
		else if (tableType == RecordTypeConst.SO_ITEM.getId()) {
			// A link to a single sales order line shows the parent order's number and status, so
			// its type is SO.
			linkItem.setOrderType(OrderTypeConst.SO.getName());

			SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(linkItem.getToRecord());
			if (salesOrderItemFpo != null) {
				SalesOrderFpo soFpo = getSoRepository().findById(salesOrderItemFpo.getSoId());
				linkItem.setOrderNum(soFpo.getNum());
				linkItem.setOrderStatus(SOStatusConst.getConstant(soFpo.getStatusId()).getName());
			}
		}
		else if (tableType == RecordTypeConst.XO.getId()) {
			linkItem.setOrderType(OrderTypeConst.TO.getName());

			XoFpo toFPO = getXoRepository().findById(linkItem.getToRecord());
			if (toFPO != null) {
				linkItem.setOrderNum(toFPO.getNum());
				linkItem.setOrderStatus(TOStatusConst.getConstant(toFPO.getStatusId()).getName());
			}
		}
		else if (tableType == RecordTypeConst.WO.getId()) {
			linkItem.setOrderType(OrderTypeConst.WO.getName());

			WorkOrderFpo woFPO = getWorkOrderRepository().findById(linkItem.getToRecord());
			if (woFPO != null) {
				linkItem.setOrderNum(woFPO.getNum());
				linkItem.setOrderStatus(WOStatusConst.getConst(woFPO.getStatusId()).getName());
			}
		}
		else {
			throw new FbiException("Invalid link type: " + tableType);
		}

		return linkItem;
	}

	/**
	 * Returns a map with the keys soItemRecord, soRecord and uomRecord for one sales order item,
	 * its order and its unit of measure.
	 */
	@FbReadOnlyTransactional
	public Map<String, Object> getSOItem(int soItemID) {

		SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(soItemID);
		SalesOrderFpo soFpo = getSoRepository().findById(salesOrderItemFpo.getSoId());
		UOM uom = UOMUtil.getUom(salesOrderItemFpo.getUomId(), true);

		Map<String, Object> data = new HashMap<>();
		data.put("soItemRecord", salesOrderItemFpo);
		data.put("soRecord", soFpo);
		data.put("uomRecord", uom);

		return data;
	}

	/**
	 * Builds table rows of eleven positional values: a false boolean, customer name, SO number,
	 * date, quantity, UOM code, tracking text, SO id, SO item id, Tracking object or null, and UOM
	 * id. Callers read rows by index, so this order must be kept.
	 */
	@FbReadOnlyTransactional
	public ArrayList<Object[]> getSOItemList(int customerId, int productId, boolean isInventory, boolean hasTracking, List<Integer> soItemIdList, List<Integer> shipItemIdList) {
		
		// sales order items of the customer and product, one table row each
		List<SoItemListTransformer> soItemInventoryList;
		
		// Only the inventory query receives the id filter lists; the non-inventory query ignores
		// soItemIdList and shipItemIdList.
		if (isInventory) {
			soItemInventoryList = getSoRepository().createSoItemInventoryList(customerId, productId, soItemIdList, shipItemIdList);
		}
		else {
			soItemInventoryList = getSoRepository().createSoItemNotInventoryList(customerId, productId);
		}
		
		ArrayList<Object[]> soItemList = new ArrayList<Object[]>();
		Object[] item;
		
		for (SoItemListTransformer soItemListInfo : soItemInventoryList) {
			if (hasTracking) {
				Tracking tracking;
				// A row that has a ship item id above 0 shows that shipment's tracking; otherwise
				// the tracking of the sales order item is used.
				if (soItemListInfo.getShipItemId() != null && soItemListInfo.getShipItemId() > 0) {
					tracking = objectManager.getTracking(RecordTypeConst.SHIP_ITEM, soItemListInfo.getShipItemId());
				}
				else {
					tracking = objectManager.getTracking(RecordTypeConst.SO_ITEM, soItemListInfo.getSoItemId());
				}
				
				// The date falls back to the last fulfillment when nothing has shipped, and the
				// quantity falls back to the fulfilled quantity when the shipped quantity is zero,
				// so a row with 0 shipped and 3 fulfilled shows 3.
				item = new Object[] { false, soItemListInfo.getCustomerName(), soItemListInfo.getSoNum(), soItemListInfo.getDateShipped() == null ? soItemListInfo.getDateLastFulfillment() : soItemListInfo.getDateShipped(), soItemListInfo.getQtyShipped().isZero() ? soItemListInfo.getQtyFulfilled() : soItemListInfo.getQtyShipped(), soItemListInfo.getUomCode(), tracking.trackingToString(), soItemListInfo.getSoId(), soItemListInfo.getSoItemId(), tracking, soItemListInfo.getUomId() };
			}
			else {
				item = new Object[] { false, soItemListInfo.getCustomerName(), soItemListInfo.getSoNum(), soItemListInfo.getDateShipped() == null ? soItemListInfo.getDateLastFulfillment() : soItemListInfo.getDateShipped(), soItemListInfo.getQtyShipped().isZero() ? soItemListInfo.getQtyFulfilled() : soItemListInfo.getQtyShipped(), soItemListInfo.getUomCode(), "", soItemListInfo.getSoId(), soItemListInfo.getSoItemId(), null, soItemListInfo.getUomId() };
			}

			// Rows with no SO number are dropped.
			if (item[2] == null) {
				continue;
			}

			soItemList.add(item);
		}
		
		return soItemList;
	}

	/**
	 * Finds SO items and ship items that carry the given tracking, runs the inventory search with
	 * tracking once for each non-empty id list, and joins the two results in that order.
	 */
	@FbReadOnlyTransactional
	public ArrayList<Object[]> getSoItemListByTracking(int customerId, int productId, Tracking tracking) {
		
		List<Integer> soItemIdList = objectManager.findRecordIdByTracking(RecordTypeConst.SO_ITEM, tracking);
		List<Integer> shipItemIdList = objectManager.findRecordIdByTracking(RecordTypeConst.SHIP_ITEM, tracking);

		ArrayList<Object[]> soItemList = new ArrayList<Object[]>();
		
		if (!soItemIdList.isEmpty()) { // add sales order items
			// Each call passes only one of the id lists and null for the other.
			soItemList.addAll(getSOItemList(customerId, productId, true, true, soItemIdList, null));
		}
		
		if (!shipItemIdList.isEmpty()) { // add shipments
			soItemList.addAll(getSOItemList(customerId, productId, true, true, null, shipItemIdList));
		}

		return soItemList;
	}
	
	/**
	 * Get a list of tracking info
	 */
	@FbReadOnlyTransactional
	public ArrayList<Tracking> getTrackingData(int soItemId) {
		
		// Returns one Tracking per shipment of the sales order item, or an empty list when there
		// are none.
		ArrayList<Tracking> trackingList = new ArrayList<Tracking>();
		List<ShipItemFpo> shipments = getShipItemRepository().findAllBySoItemId(soItemId);
		
		for (ShipItemFpo shipItem : shipments) {
			trackingList.add(objectManager.getTracking(RecordTypeConst.SHIP_ITEM, shipItem.getId()));
		}
		
		return trackingList;
	}
	
	/**
	 * Save RMA object.
	 * 
	 * @throws FbiException
	 */
	@FbTransactional
	public RMA saveRma(RMA rma) throws FbiException {

		// An id with no stored row, or one whose row has id 0, is treated as a new RMA.
		RmaFpo rmaFpo = getRmaRepository().findById(rma.getID());

		boolean isNewRma = false;
		if (rmaFpo == null || rmaFpo.getId() == 0) {
			rmaFpo = new RmaFpo();
			rmaFpo.setDefaultValues();
			isNewRma = true;
		}
		else if(rma.getDateLastModified() == null || rmaFpo.getDateLastModified().getTime() != rma.getDateLastModified().getTime()) {
			throw new ExceptionMainFree(CodeObjectConst.RMA, CodeErrorConst.SAVE_OUT_OF_DATE);
		}
		
		rmaFpo.setCustomerId(rma.getCustomerID());
		rmaFpo.setDateCreated(rma.getDateCreated());
		rmaFpo.setDateExpires(rma.getDateExpires());
		
		// an existing RMA may keep its number; a new or changed number must be unique
		if (isNewRma || !rma.getNumber().equalsIgnoreCase(rmaFpo.getNum())) { 
			// Because the comparison ignores case, renaming "r100" to "R100" skips this uniqueness
			// check.
			if (!getRmaRepository().isNumValid(rma.getNumber())) {
				throw new FbiException("Duplicate RMA Number '" + rma.getNumber() + "' found in the database.");
			}
		}
		
		rmaFpo.setNum(rma.getNumber());
		rmaFpo.setStatusId(rma.getStatus().getId());

		// A null or blank location group name falls back to location group id 1.
		if (rma.getLocationGroup() != null && rma.getLocationGroup().trim().length() > 0) {
			LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(rma.getLocationGroup());
			rmaFpo.setLocationGroupId(locationGroupFpo.getId());
		}
		else {
			rmaFpo.setLocationGroupId(1);
		}

		// Each save records the current user on the RMA.
		rmaFpo.setUserId(getUserID());
		rmaFpo.setCustomFieldMap(rma.getCustomFieldMap());
		
		// The header is saved first so that a new RMA has the id its items and memos need.
		rmaFpo = getRmaRepository().save(rmaFpo);
		int rmaId = rmaFpo.getId();
		rma.setID(rmaId);

		logicMemo.saveAndRemoveMemos(rma);

		for (RMAItem rmaItem : rma.getRMAItemList()) {

			boolean isNew = false;

			int rmaItemId = rmaItem.getRMAItemID();

			// a negative id marks an item to delete
			if (rmaItemId < 0) {
				// An id of -5 deletes item 5: first its links, then its tracking, then the row. An
				// item that is not found is skipped, and deleted items are never saved again.
				RmaItemFpo rmaItemFpo = getRmaItemRepository().findById(rmaItemId * (-1));
				if (rmaItemFpo != null) {
					
					List<ObjectToObjectFpo> list = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.RMA_ITEM.getId(), rmaItemFpo.getId(), 20);
					for (ObjectToObjectFpo o2oFPO : list) {
						getObjectToObjectRepository().delete(o2oFPO);
					}
					
					TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.RMA_ITEM, rmaItemFpo.getId(),	getEveModule());
					getRmaItemRepository().delete(rmaItemFpo);
				}

				continue;
			}

			RmaItemFpo rmaItemFpo = getRmaItemRepository().findById(rmaItemId);
			if (rmaItemFpo == null || rmaItemFpo.getId() == 0) {
				rmaItemFpo = new RmaItemFpo();
				rmaItemFpo.setDefaultValues();
				isNew = true;
			}

			rmaItemFpo.setRmaId(rmaId);

			int lineNum = rmaItem.getLineNum();
			// A line number of 0 asks the repository for the next free line number on this RMA.
			if (lineNum == 0) {
				lineNum = getRmaItemRepository().getNextLineNum(rmaId);
			}

			rmaItemFpo.setLineNum(lineNum);
			rmaItemFpo.setTypeId(rmaItem.getRMAType().getId());
			rmaItemFpo.setNote(rmaItem.getNote());

			// The product is found by its number; its part id is used again below for tracking.
			ProductFpo productFpo = getProductRepository().findByNumber(rmaItem.getProductNum());
			rmaItemFpo.setProductId(productFpo.getId());
			rmaItemFpo.setQty(rmaItem.getQuantity());
			rmaItemFpo.setUomId(rmaItem.getUOM().getUomId());

			// Issue and resolution names are matched inside the custom lists named "RMA Issue" and
			// "RMA Resolution"; an unmatched name stores 0, which updateStatus counts as
			// unresolved.
			CustomListFpo customListFpo = getCustomListRepository().findByName("RMA Issue");
			CustomListItemFpo customListItemFpo = getCustomListItemRepository().findByNameListId(rmaItem.getReturnIssue(), customListFpo.getId());
			if(customListItemFpo != null) {
				rmaItemFpo.setIssueId(customListItemFpo.getId());
			}
			else {
				rmaItemFpo.setIssueId(0);
			}
			
			customListFpo = getCustomListRepository().findByName("RMA Resolution");
			customListItemFpo = getCustomListItemRepository().findByNameListId(rmaItem.getResolution(), customListFpo.getId());
			if(customListItemFpo != null) {
				rmaItemFpo.setResolutionId(customListItemFpo.getId());
			}
			else {
				rmaItemFpo.setResolutionId(0);
			}

			rmaItemFpo.setDateResolved(rmaItem.getDateResolved());
			// Negative substitution ids are stored as 0.
			rmaItemFpo.setProductSubId(Math.max(rmaItem.getProductSubstitutionID(), 0));
			rmaItemFpo.setCrossShipFlag(rmaItem.isCrossShipped());
			rmaItemFpo.setShipFlag(rmaItem.isShipped());
			rmaItemFpo.setReturnFlag(rmaItem.isReturned());

			// When no vendor matches the name, the vendor id is left as it was: the stored value,
			// or the default for a new item.
			VendorFpo vendorFpo = getVendorRepository().findByName(rmaItem.getVendorName());
			if (vendorFpo != null) {
				rmaItemFpo.setVendorId(vendorFpo.getId());
			}

			rmaItemFpo.setVendorRMA(rmaItem.getVendorRMA());

			// The saved id goes back into rmaItem and becomes record 1 of every link written
			// below.
			rmaItemFpo = getRmaItemRepository().save(rmaItemFpo);
			rmaItemId = rmaItemFpo.getId();
			rmaItem.setRMAItemID(rmaItemId);

			for (RMAItemLink linkItem : rmaItem.getRMALinksList()) {

				int rmaLinkId = linkItem.getLinkID();

				// As with items, a negative link id deletes the link whose id is its absolute
				// value.
				if (rmaLinkId < 0) {
					ObjectToObjectFpo linkFpo = getObjectToObjectRepository().findById(rmaLinkId * (-1));
					if (linkFpo != null) {
						getObjectToObjectRepository().delete(linkFpo);
					}

					continue;
				}

				ObjectToObjectFpo linkFpo = getObjectToObjectRepository().findById(rmaLinkId);

				// An id with no stored link, such as 0, creates a new link.
				if (linkFpo == null) {
					linkFpo = new ObjectToObjectFpo();
					linkFpo.setDefaultValues();
				}

				// Record 1 is always this item, which matches the lookup getDetails uses.
				linkFpo.setTypeId(ObjectToObjectTypeConst.getInt(linkItem.getType()));
				linkFpo.setTableId1(RecordTypeConst.RMA_ITEM.getId());
				linkFpo.setRecordId1(rmaItemId);
				linkFpo.setTableId2(linkItem.getToTable());
				linkFpo.setRecordId2(linkItem.getToRecord());
				linkFpo.setNote(linkItem.getDescription());

				linkFpo = getObjectToObjectRepository().save(linkFpo);
				linkItem.setLinkID(linkFpo.getId());
			}

			// Tracking data
			if (isNew && rmaItem.getTracking() != null) {
				PartSearchImpl partSearch = CacheListType.PART.getFbData(productFpo.getPartId());
				// The quantity is converted from the item's UOM to the part's UOM before tracking
				// is saved; with a case of 12, for example, 2 cases would become 24 each.
				Quantity qty = UOMUtil.convertQty(rmaItem.getQuantity(), rmaItemFpo.getUomId(), partSearch.getUOMId(), true);
				TrackingUtil.saveAssocTracking(rmaItem.getTracking(), qty, RecordTypeConst.RMA_ITEM, rmaItem.getRMAItemID(), getEveModule());
			}
		}

		// The status is worked out again from every stored item, and the result returned is
		// reloaded, not the object that came in.
		updateStatus(rmaId);

		return getDetails(rmaId);
	}

	/**
	 * Sets FULFILLED when every item has a resolution id of 1 or more, which includes an RMA with
	 * no items at all. Otherwise it sets OPEN, or EXPIRED when the expiry is more than a day past.
	 * The result always overwrites the status that saveRma just stored.
	 */
	@FbTransactional
	public void updateStatus(int rmaId) {
		
		RmaFpo rmaFpo = getRmaRepository().findById(rmaId);
		boolean isOpen = false;

		List<RmaItemFpo> rmaItemList = getRmaItemRepository().findAllByRmaId(rmaId);
		for (RmaItemFpo rmaItemFpo : rmaItemList) {
			
			if (rmaItemFpo.getResolutionId() < 1) {
				isOpen = true;
				break;
			}
		}

		// With expiry at 09:00 on one day and the update running at 10:00 the next day, an open
		// RMA becomes EXPIRED; at 08:00 that next day it would still be OPEN.
		if (isOpen && (rmaFpo.getDateExpires() != null && rmaFpo.getDateExpires().getTime() < new Date().getTime() - (3600000 * 24))) {
			rmaFpo.setStatusId(RMAStatusConst.EXPIRED.getId());
		}
		else if (isOpen) {
			rmaFpo.setStatusId(RMAStatusConst.OPEN.getId());
		}
		else {
			rmaFpo.setStatusId(RMAStatusConst.FULFILLED.getId());
		}

		getRmaRepository().save(rmaFpo);
	}

	// =====================================
	// DATA HELPERS
	// =====================================

	public static RMA createNewRMA() {

		// A blank RMA dated now with OPEN status, used by getDetails as the object to fill.
		RMA rma = new RMAImpl();

		rma.setDateCreated(new Date());
		rma.setStatus(RMAStatusConst.OPEN);

		return rma;
	}

	/**
	 * A blank item with id 0 and line number 0, so saveRma treats it as new and gives it the next
	 * line number. Its quantity defaults to one and its text fields to empty strings, while its
	 * RMA type is left null.
	 */
	public static RMAItem createNewRMAItem() {

		RMAItem rmaItem = new RMAItemImpl();

		rmaItem.setRMAItemID(0);
		rmaItem.setLineNum(0);
		rmaItem.setNote("");
		rmaItem.setProductNum("");
		rmaItem.setQuantity(Quantity.ONE);
		rmaItem.setResolution("");
		rmaItem.setReturnIssue("");
		rmaItem.setRMAType(null);
		rmaItem.setUOM(new UOMImpl());
		rmaItem.setVendorName("");
		rmaItem.setVendorRMA("");

		return rmaItem;
	}

}
