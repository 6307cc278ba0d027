package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.AccessRights;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.validators.ValidatorSalesOrder;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Money;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchParams;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.rest.data.common.NextOrderNumberRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.common.SearchResultsRest;
import com.dortevia.rest.data.memo.MemoRest;
import com.dortevia.rest.data.salesOrder.SalesOrderRest;
import com.dortevia.rest.data.salesOrder.SalesOrderSearchParamsRest;
import com.dortevia.rest.data.salesOrder.SalesOrderSearchRest;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.so.PaidStatusConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class LogicSalesOrder extends ImplController {

	@Autowired
	private LogicMemo logicMemo;

	@Autowired
	private LogicLocationGroup logicLocationGroup;

	@Autowired
	private LogicSysProperties logicSysProperties;

	@Autowired
	private ValidatorSalesOrder validatorSalesOrder;

	/**
	 * Returns a two-line display string for a sales order item, each line cut to 20 characters.
	 *
	 * @return a String representing the SOItem.
	 */
	public static String getLineDisplayString(SOItem soItem) {
		String row1, row2;
		SalesOrderItemFpo salesOrderItemFpo = soItem.getSalesOrderItemFpo();
		// Item types that are not listed fall to the default case, which shows product number plus
		// description and quantity at unit price.
		switch (SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId())) {
			case MISC_SALE:
			case MISC_CREDIT:
				row1 = salesOrderItemFpo.getDescription();
				row2 = salesOrderItemFpo.getQtyToFulfill() + "@" + salesOrderItemFpo.getUnitPrice();
				break;
			case NOTE:
				row1 = salesOrderItemFpo.getDescription();
				row2 = "";
				break;
			case ASSOC_PRICE:
			case SUBTOTAL:
				row1 = salesOrderItemFpo.getDescription();
				row2 = soItem.getTotalPrice().toString();
				break;
			// Discount, shipping and tax lines show the product number and the computed total,
			// since a quantity and unit price would not describe these lines.
			case DISCOUNT_AMOUNT:
			case DISCOUNT_PERCENTAGE:
			case SHIPPING:
			case TAX:
				row1 = salesOrderItemFpo.getProductNum();
				row2 = soItem.getTotalPrice().toString();
				break;
			default:
				row1 = salesOrderItemFpo.getProductNum() + " " + salesOrderItemFpo.getDescription();
				row2 = salesOrderItemFpo.getQtyToFulfill() + "@" + salesOrderItemFpo.getUnitPrice();
				break;
		}
		// Each row is cut independently to at most 20 characters, so the result is at most 41
		// characters including the newline; shorter rows are left as they are.
		if (row1.length() > 20) {
			row1 = row1.substring(0, 20);
		}
		if (row2.length() > 20) {
			row2 = row2.substring(0, 20);
		}
		return row1 + "\n" + row2;
	}

	/**
	 * Returns the unit price plus the item's adjustment amount spread over the quantity to fulfill.
	 * @return unit price
	 */
	public static Money getUnitPriceWithAdjustment(SalesOrderItemFpo soItemFpo) {
		Money unitAmount = soItemFpo.getUnitPrice();
		// The division is skipped when there is no adjustment, so a zero quantity to fulfill only
		// reaches the divide when an adjustment exists. Example: unit price 10.00, adjustment
		// -6.00 over quantity 3 gives 10.00 + (-2.00) = 8.00.
		if (!soItemFpo.getAdjustAmount().isZero()) {
			Money unitAdjust = soItemFpo.getAdjustAmount().divide(soItemFpo.getQtyToFulfill());
			unitAmount = unitAmount.add(unitAdjust);
		}
		return unitAmount;
	}

	/**
	 * Linear search by id over the given list; returns the first match, or null when no item has
	 * that id or the list is empty.
	 */
	public static SalesOrderItemFpo findSoItemById(int soItemId, List<SalesOrderItemFpo> soItemList) {
		for (SalesOrderItemFpo soItemFpo : soItemList) {
			if (soItemFpo.getId() == soItemId) {
				return soItemFpo;
			}
		}
		return null;
	}

	@FbTransactional
	public SalesOrderRest issueSoRest(int soId) throws FBException {
		SalesOrderFpo salesOrderFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_ISSUE);
		// Issuing is allowed only from estimate or expired; any other status is rejected before
		// location access is checked or the order is loaded.
		if (SOStatusConst.ESTIMATE.getId() != salesOrderFpo.getStatusId() && SOStatusConst.EXPIRED.getId() != salesOrderFpo.getStatusId()) {
			throw new FBRestException("Can only issue a sales order with a status of estimate or expired.");
		}
		ReferenceObjectRest locationGroupRef = validateLocationGroupAccess(salesOrderFpo.getLocationGroupId());
		SO so = loadSO(salesOrderFpo, getEveModule());
		// The flags passed here control how the loaded order is saved as issued; the order is
		// reloaded from the returned SO so the response reflects the saved state.
		so = updateSo(so, true, false, true);
		return buildSalesOrderRest(so.getSoFpo(), locationGroupRef);
	}

	/**
	 * Returns a JSON object containing the next sales order number from the system properties,
	 * incrementing the stored auto-number property.
	 * @return JSON object with the order number
	 * @throws FBException if access is denied or auto-numbering is not enabled
	 */
	@FbTransactional
	public NextOrderNumberRest getNextSalesOrderNumberRest() throws FBException {
		validateAccess(AccessRights.SO_EDIT);
		// Auto-numbering must be enabled before the stored counter is read, so a rejected request
		// never advances the number.
		if (!SystemPropertyConst.SO_AUTO_NUMBER_ENABLED.getBoolean()) {
			throw new FBRestException("Sales order auto-numbering is not enabled. Enable it in the Module Options or supply the order number manually when creating a sales order.");
		}
		// Reading the property also increments it inside this transaction, so each successful call
		// hands out a different number.
		String orderNumber = logicSysProperties.getIncPropertyNotNull(SystemPropertyConst.SO_AUTO_NUMBER.getName());
		return new NextOrderNumberRest(orderNumber);
	}

	@FbTransactional
	public SalesOrderRest unissueSoRest(int soId) throws FBException {
		SalesOrderFpo salesOrderFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_ISSUE);
		ReferenceObjectRest locationGroupRef = validateLocationGroupAccess(salesOrderFpo.getLocationGroupId());
		SalesOrderFpo soFpo = unissueSo(salesOrderFpo);
		return buildSalesOrderRest(soFpo, locationGroupRef);
	}

	@FbTransactional
	public SalesOrderRest closeShortSoRest(int soId) throws FBException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_CLOSE_SHORT);
		if (soFpo.getStatusId() != SOStatusConst.IN_PROGRESS.getId()) {
			throw new FBRestException("Cannot close short an order with a status of " + SOStatusConst.getConstant(soFpo.getStatusId()).getName() + ".");
		}
		ReferenceObjectRest locationGroupRefObject = validateLocationGroupAccess(soFpo.getLocationGroupId());
		SO so = loadSO(soFpo, getEveModule());
		// An empty item id list is passed for a whole-order close short, while the single-item
		// endpoint passes exactly one id.
		so = closeShortSo(so, new ArrayList<>());
		return buildSalesOrderRest(so, locationGroupRefObject);
	}

	@FbTransactional
	public SalesOrderRest closeShortSoItemRest(int soId, int soItemId) throws FBException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_CLOSE_SHORT);
		if (soFpo.getStatusId() != SOStatusConst.IN_PROGRESS.getId()) {
			throw new FBRestException("Cannot close short an order with a status of " + SOStatusConst.getConstant(soFpo.getStatusId()).getName() + ".");
		}
		// The item is looked up directly by id, so the checks that follow confirm it exists,
		// belongs to this order and is still open.
		SalesOrderItemFpo soItemFpo = (SalesOrderItemFpo) getSoItemRepository().findById(soItemId);
		if (soItemFpo == null) {
			throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the sales order item.", "SO Item ID: " + soItemId);
		}
		// Without this check a caller with access to one order could close short an item on a
		// different order.
		if (soItemFpo.getSoId() != soFpo.getId()) {
			throw new FBRestException("This sales order item does not belong to the specified sales order.", "Sales order item ID: " + soItemFpo.getId() + ". Sales order ID: " + soFpo.getId());
		}
		// Only entered or partial items can be closed short; fulfilled, closed or voided items are
		// rejected with their status name.
		if (soItemFpo.getStatusId() != SOItemStatusConst.ENTERED.getId() && soItemFpo.getStatusId() != SOItemStatusConst.PARTIAL.getId()) {
			throw new FBRestException("Cannot close short an item with a status of " + SOItemStatusConst.getConstant(soItemFpo.getStatusId()).getName() + ".");
		}
		ReferenceObjectRest locationGroupRefObject = validateLocationGroupAccess(soFpo.getLocationGroupId());
		SO so = loadSO(soFpo, getEveModule());
		so = closeShortSo(so, Collections.singletonList(soItemId));
		return buildSalesOrderRest(so, locationGroupRefObject);
	}

	public SearchResultsRest<SalesOrderSearchRest> getSalesOrderSearchListRest(SalesOrderSearchParamsRest params) throws FBRestException {
		validateAccess(AccessRights.SO_VIEW);
		SOSearchParams searchParams = mapRestSearchParams(params);
		// Location groups the user may write to; orders found in other groups are still listed but
		// marked read-only.
		Set<Integer> writableLocationGroupIdSet = new HashSet<>(logicLocationGroup.getUserLocationGroupList(false));

		SearchResults<SOSearch> result = getSoList(searchParams);
		List<SalesOrderSearchRest> resultList = result.getList()
				.stream()
				.map(soSearch -> {
					boolean readOnly = !writableLocationGroupIdSet.contains(soSearch.getLocationGroupId());
					return new SalesOrderSearchRest(soSearch, readOnly);
				})
				.toList();
		
		int totalCount = result.getFullCount();
		// Page numbers of zero or below are reported back as page 1.
		int currentPage = params.getPageNumber() > 0 ? params.getPageNumber() : 1;
		
		return new SearchResultsRest<>(totalCount, currentPage, params.getPageSize(), resultList);
	}

	private SOSearchParams mapRestSearchParams(SalesOrderSearchParamsRest params) throws FBRestException {

		List<CustomField> customFieldList;
		List<CustomField> itemCustomFieldList;
		// Without access to the custom field tab, custom field filters in the request are dropped
		// and the search runs without them.
		if (hasAccess(AccessRights.SO_VIEW_CUSTOM_FIELD_TAB)) {
			customFieldList = LogicCustomField.mapCustomFieldsRest(params.getCustomFieldList(), RecordTypeConst.SO);
			itemCustomFieldList = LogicCustomField.mapCustomFieldsRest(params.getItemCustomFieldList(), RecordTypeConst.SO_ITEM);
		} else {
			customFieldList = new ArrayList<>();
			itemCustomFieldList = new ArrayList<>();
		}

		// Users lacking the right to see other users' orders have the search limited to their own
		// orders.
		boolean limitToUser = !hasAccess(AccessRights.SO_OTHERS_SO);
		SOSearchParams searchParams = new SOSearchParams();
		searchParams.setSoNum(params.getSoNumber());
		searchParams.setCustomerPONum(params.getCustomerPoNumber());
		searchParams.setVendorPONum(params.getVendorPoNumber());
		searchParams.setCustomerName(params.getCustomerName());
		searchParams.setAccountNumber(params.getAccountNumber());
		searchParams.setBillTo(params.getBillTo());
		searchParams.setShipTo(params.getShipTo());
		searchParams.setProductNum(params.getProductNumber());
		searchParams.setProductDesc(params.getProductDescription());
		searchParams.setProductDetails(params.getProductDetails());
		searchParams.setCustomerPartNum(params.getCustomerPartNumber());
		// An absent salesperson or location group becomes an empty string rather than the text
		// "null".
		searchParams.setSalesman(params.getSalespersonId() == null ? "" : params.getSalespersonId().toString());
		searchParams.setLocGrp(params.getLocationGroupId() == null ? "" : params.getLocationGroupId().toString());
		searchParams.setStatus(params.getStatus());
		searchParams.setType(params.getSoType());
		searchParams.setStart(params.getStartCount());
		searchParams.setCount(params.getPageSize());
		searchParams.setCarrierId(params.getCarrierId());
		searchParams.setLimitToUser(limitToUser);
		searchParams.setDateIssuedFrom(params.getIssuedFrom());
		// Each "to" date is moved to the end of its day so that orders made during that last day
		// are included.
		searchParams.setDateIssuedTo(DateUtil.getEndOfDay(params.getIssuedTo()));
		searchParams.setDateCreatedFrom(params.getCreatedFrom());
		searchParams.setDateCreatedTo(DateUtil.getEndOfDay(params.getCreatedTo()));
		searchParams.setDateLastModifiedFrom(params.getModifiedFrom());
		searchParams.setDateLastModifiedTo(DateUtil.getEndOfDay(params.getModifiedTo()));
		searchParams.setDateFirstShipFrom(params.getScheduledFrom());
		searchParams.setDateFirstShipTo(DateUtil.getEndOfDay(params.getScheduledTo()));
		searchParams.setDateCompletedFrom(params.getFulfilledFrom());
		searchParams.setDateCompletedTo(DateUtil.getEndOfDay(params.getFulfilledTo()));
		searchParams.setCustomFields(customFieldList);
		searchParams.setItemCustomFields(itemCustomFieldList);

		// Three states for this search: yes, no, ignore
		if (params.getToBePrinted() == Boolean.TRUE) {
			searchParams.setPrintYes(true);
			searchParams.setPrintNo(false);
		} else if (params.getToBePrinted() == Boolean.FALSE) {
			searchParams.setPrintYes(false);
			searchParams.setPrintNo(true);
		} else {
			searchParams.setPrintYes(false);
			searchParams.setPrintNo(false);
		}

		if (params.getToBeEmailed() == Boolean.TRUE) {
			searchParams.setEmailYes(true);
			searchParams.setEmailNo(false);
		} else if (params.getToBeEmailed() == Boolean.FALSE) {
			searchParams.setEmailYes(false);
			searchParams.setEmailNo(true);
		} else {
			searchParams.setEmailYes(false);
			searchParams.setEmailNo(false);
		}

		searchParams.setStartMoney(params.getTotalPriceFrom());
		searchParams.setEndMoney(params.getTotalPriceTo());

		searchParams.setPaidStatus(PaidStatusConst.getConst(params.getPaymentStatus()));

		return searchParams;
	}

	@FbTransactional
	public SalesOrderRest cancelSoRest(int id) throws FBException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(id, AccessRights.SO_VOID);
		ReferenceObjectRest locationGroupRef = validateLocationGroupAccess(soFpo.getLocationGroupId());
		// Cancelling is allowed only for estimate, issued or in-progress orders; location access
		// is checked first, so an inaccessible order fails on access before its status is
		// reported.
		if (soFpo.getStatusId() != SOStatusConst.ESTIMATE.getId() && soFpo.getStatusId() != SOStatusConst.ISSUED.getId() && soFpo.getStatusId() != SOStatusConst.IN_PROGRESS.getId()) {
			throw new FBRestException("Can only cancel a sales order with a status of estimate, issued or in progress.");
		}
		SO so = loadSO(soFpo, getEveModule());
		so = cancelSo(so);
		return buildSalesOrderRest(so, locationGroupRef);
	}

	@FbReadOnlyTransactional
	public List<MemoRest> getMemoListRest(int id) throws FBRestException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(id, AccessRights.SO_VIEW);
		// The second argument relaxes the location group check for this read-only view, unlike the
		// edit paths which use the single-argument form.
		validateLocationGroupAccess(soFpo.getLocationGroupId(), true);
		return logicMemo.getMemoList(RecordTypeConst.SO, id)
				.stream()
				.map(MemoRest::new)
				.collect(Collectors.toList());
	}

	@FbReadOnlyTransactional
	public MemoRest getMemoRest(int soId, int memoId) throws FBRestException {
		MemoFpo memoFpo = validatorSalesOrder.validateMemo(soId, memoId, false, AccessRights.SO_VIEW, true);
		return new MemoRest(memoFpo);
	}

	@FbTransactional
	public void deleteMemoRest(int soId, int memoId) throws FBRestException {
		MemoFpo memoFpo = validatorSalesOrder.validateMemo(soId, memoId, true, AccessRights.SO_EDIT, false);
		getMemoRepository().delete(memoFpo.getId());
	}

	@FbTransactional
	public MemoRest updateMemoRest(int soId, int memoId, MemoRest memoRest) throws FBRestException {
		// A body id of zero or less is accepted and the id from the URL is used; a positive id
		// must match the URL.
		if (memoRest.getId() > 0 && memoId != memoRest.getId()) {
			throw new FBRestException("Memo ID does not match the URL.");
		}
		MemoFpo memoFpo = validatorSalesOrder.validateMemo(soId, memoId, true, AccessRights.SO_EDIT, false);
		return logicMemo.buildMemoRest(soId, RecordTypeConst.SO, memoRest, memoFpo);
	}

	@FbTransactional
	public MemoRest createMemoRest(int soId, MemoRest memoRest) throws FBRestException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_EDIT);
		validateLocationGroupAccess(soFpo.getLocationGroupId());
		// Orders at fulfilled status or beyond accept new memos only when the user also holds the
		// right to always add memos.
		if (soFpo.getStatusId() >= SOStatusConst.FULFILLED.getId()) {
			validateAccess(AccessRights.SO_CAN_ALWAYS_MEMOS);
		}
		// A new empty memo object is passed so that building the response creates a memo rather
		// than updating an existing one.
		return logicMemo.buildMemoRest(soId, RecordTypeConst.SO, memoRest, new MemoFpo());
	}

}
