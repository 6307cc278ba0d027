package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicSalesOrder extends ImplController {
	@Autowired
	private LogicCustomerPart logicCustomerPart;

	/**
	 * Recalculate kit header qty fulfilled based on kit demand items
	 * 
	 * @param soItem
	 * @param qtyBeingFulfilled
	 * @param soItemList
	 * @param dateFulfilled
	 * @param shipId
	 * @param receiptId
	 * @throws FbiException
	 */
	private void fulfillKitHeader(SalesOrderItemFpo soItem, Quantity qtyBeingFulfilled, List<SOItem> soItemList,
			Date dateFulfilled, int shipId, int receiptId) throws FbiException {

		int soItemId = soItem.getId();

		// Get the parent in the o2o table (link type 30)
		List<ObjectToObjectFpo> kitLinks = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemId,
				30);

		if (Util.isEmpty(kitLinks))
			return;

		// Only the first link is used, which assumes an item has at most one kit parent.
		ObjectToObjectFpo o2oFpo = kitLinks.getFirst();

		SalesOrderItemFpo currentSoItemFpo = soItem;
		SalesOrderItemFpo prevSoItemFpo = null;
        // Line 1 has no previous line, so the backward walk is skipped.
        if (currentSoItemFpo.getSoLineItem() > 1) {
            prevSoItemFpo = getSoItemRepository().findBySOIdAndLineNum(currentSoItemFpo.getSoId(), currentSoItemFpo.getSoLineItem() - 1);
        }

		// Check for dependents and adjust them accordingly.
		// Also adjust current item and any dependents that are affected
		// by the current items' fulfillment.
		Quantity currentQtyFulfill = qtyBeingFulfilled;

		boolean foundDependantItem = false;
		// Walks backward one line at a time from the fulfilled item. It stops at line 1, at a
		// missing line, or at the first line that is neither a qualifying kit item nor a
		// percentage dependent.
		while (currentSoItemFpo.getSoLineItem() > 1 && prevSoItemFpo != null && prevSoItemFpo.getId() > 0) {

			// This is a previous item
			if (prevSoItemFpo.getTypeId() == SOItemTypeConst.KIT.getId() && o2oFpo.getRecordId2() != prevSoItemFpo.getId()
					&& prevSoItemFpo.getStatusId() < SOItemStatusConst.FULFILLED.getId()) {

				// Recalculate qty for child.
				Quantity percentageFulfilled = currentQtyFulfill.divide(currentSoItemFpo.getQtyToFulfill().doubleValue());
				Quantity qtyAdjustment = prevSoItemFpo.getQtyToFulfill().multiply(percentageFulfilled);

				// Add qty fulfilled
				prevSoItemFpo.setQtyFulfilled(prevSoItemFpo.getQtyFulfilled().add(qtyAdjustment));

				// Determine status
				if (prevSoItemFpo.getQtyFulfilled().greaterThanOrEqualTo(prevSoItemFpo.getQtyToFulfill()))
					prevSoItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
				else
					prevSoItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());

				// Update timestamp
				prevSoItemFpo.setDateLastFulfillment(new Date());
				// The saved instance is kept because the loop reads its id and line number next.
				prevSoItemFpo = (SalesOrderItemFpo) getSoItemRepository().save((FBData) prevSoItemFpo);

				createPostSoItem(prevSoItemFpo, qtyAdjustment, shipId, receiptId);

				// The flag is reset before the call so that one dependent is refulfilled only
				// once.
				if (foundDependantItem) {
					foundDependantItem = false;
					fulfillSpecialItems(prevSoItemFpo.getId(), soItemList, dateFulfilled, receiptId, shipId);
				}

				if (prevSoItemFpo.getSoLineItem() > 1) {
					currentSoItemFpo = prevSoItemFpo;
                    prevSoItemFpo = getSoItemRepository().findBySOIdAndLineNum(currentSoItemFpo.getSoId(), currentSoItemFpo.getSoLineItem() - 1);
					// The next step scales from this line's adjustment rather than the original
					// qty, so proportions compound down the chain.
					currentQtyFulfill = qtyAdjustment;
				} else
					prevSoItemFpo = null;

			} else if (prevSoItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
					|| (prevSoItemFpo.getTypeId() == SOItemTypeConst.TAX.getId() && prevSoItemFpo.getAdjustPercentage().greaterThan(0))) {
				// A percentage discount or percentage tax sits between items. It is remembered so
				// that it is refulfilled once the item it follows has been updated.
				foundDependantItem = true;
				// Set the next item is this is a discount
				if (prevSoItemFpo.getSoLineItem() > 1) {
					currentSoItemFpo = prevSoItemFpo;
                    prevSoItemFpo = getSoItemRepository().findBySOIdAndLineNum(currentSoItemFpo.getSoId(), currentSoItemFpo.getSoLineItem() - 1);
				} else
					prevSoItemFpo = null;

			} else
				// Reached the header
				break;

		}

		// adjust kit header
		int parentId = o2oFpo.getRecordId2();
		SalesOrderItemFpo parentFpo = (SalesOrderItemFpo) getSoItemRepository().findById(parentId);
		Quantity qtyToFulfill = parentFpo.getQtyToFulfill();
		// Starts at the full header qty so that the minimum taken over components can only lower
		// it. With no limiting components the header counts as fully fulfilled.
		Quantity qtyFulfilled = qtyToFulfill;
		List<SalesOrderItemFpo> components = getSoItemRepository().findAllByKitParent(parentId);

		for (SalesOrderItemFpo soItemFpo : components) {
			int soItemTypeId = soItemFpo.getTypeId();
			// Discounts and tax do not count toward how many kits are fulfilled. When the header
			// qty is zero, every component is skipped to avoid dividing by zero, which leaves the
			// header at zero.
			if (soItemTypeId == SOItemTypeConst.DISCOUNT_AMOUNT.getId() || 
				soItemTypeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
				soItemTypeId == SOItemTypeConst.TAX.getId() ||
				qtyToFulfill.isZero()) {
				continue;
			}

			// Components are ordered per kit, so dividing by the header qty gives the qty needed
			// per kit. For example, 6 ordered on a header of 2 means 3 per kit. A zero result
			// means the component does not limit the header and is skipped.
			Quantity qtyAdjustedToFulfill = soItemFpo.getQtyToFulfill().divide(qtyToFulfill);
			if (qtyAdjustedToFulfill.isZero())
				continue;

			//add qty fulfilled
			Quantity qtyAdjustedFulfilled;
			// A drop ship component's new qty is not saved yet, so the qty being fulfilled is
			// added here. Other components already carry their fulfilled qty.
			if (soItemFpo.getId() == soItemId && soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId())
				// This is the current item and its a drop ship
				qtyAdjustedFulfilled = (soItemFpo.getQtyFulfilled().add(qtyBeingFulfilled)).divide(qtyAdjustedToFulfill);
			else
				qtyAdjustedFulfilled = soItemFpo.getQtyFulfilled().divide(qtyAdjustedToFulfill);
			// The header can only be as fulfilled as its least fulfilled component. For example, 4
			// fulfilled at 3 per kit gives 1.33 kits, and a second component at 2 of 1 per kit
			// still leaves the header at 1.33.
			if (qtyAdjustedFulfilled.lessThan(qtyFulfilled))
				qtyFulfilled = qtyAdjustedFulfilled;
		}

		// Update fulfillment qty
		Quantity qtyDifference = qtyFulfilled.subtract(parentFpo.getQtyFulfilled());
		parentFpo.setQtyFulfilled(qtyFulfilled);
		parentFpo.setDateLastFulfillment(dateFulfilled);

		// Determine status
		if (parentFpo.getQtyToFulfill().lessThanOrEqualTo(qtyFulfilled))
			parentFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
		else
			parentFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());

		parentFpo = (SalesOrderItemFpo) getSoItemRepository().save((FBData) parentFpo);

		// Update lastpurchased on customer parts
		updateCustomerPart(dateFulfilled, parentFpo);

		createPostSoItem(parentFpo, qtyDifference, shipId, receiptId);

		// Any dependent of the kit header, such as a discount, must be refulfilled after the
		// header qty changes.
		SOItem dependantSoItem = getDependentSoItem(parentId, soItemList);
		if (dependantSoItem != null)
			fulfillSpecialItems(dependantSoItem.getSalesOrderItemFpo().getId(), soItemList, dateFulfilled, receiptId, shipId);

	}

	/**
	 * Recalculates the kit header qty fulfilled from its components. The so item is not posted again.
	 * 
	 * @param soItem
	 * @param soItemList
	 * @param dateFulfilled
	 */
	public void recalculateKitHeader(SalesOrderItemFpo soItem, List<SalesOrderItemFpo> soItemList, Date dateFulfilled) {
		int soItemId = soItem.getId();

		// Get the parent in the o2o table (link type 30)
		List<ObjectToObjectFpo> kitLinks = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemId,
				30);

		if (Util.isEmpty(kitLinks))
			return;

		ObjectToObjectFpo o2oFpo = kitLinks.getFirst();

		int parentId = o2oFpo.getRecordId2();
		SalesOrderItemFpo parentFpo = (SalesOrderItemFpo) getSoItemRepository().findById(parentId);
		// The header qty is the divisor for each component's per-kit qty. It starts as the upper
		// bound for the minimum.
		Quantity qtyToFulfill = parentFpo.getQtyToFulfill();
		Quantity qtyFulfilled = qtyToFulfill;
		List<SalesOrderItemFpo> components = getSoItemRepository().findAllByKitParent(parentId);

		for (SalesOrderItemFpo soItemFpo : components) {
			int soItemTypeId = soItemFpo.getTypeId();
			if (soItemTypeId == SOItemTypeConst.DISCOUNT_AMOUNT.getId() || soItemTypeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
					|| soItemTypeId == SOItemTypeConst.TAX.getId())
				continue;

			Quantity qtyAdjustedToFulfill = soItemFpo.getQtyToFulfill().divide(qtyToFulfill);
			if (qtyAdjustedToFulfill.isZero())
				continue;

			// add qty fulfilled
			Quantity qtyAdjustedFulfilled;
			if (soItemFpo.getId() == soItemId && soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId())
				// This is the current item and its a drop ship
				qtyAdjustedFulfilled = soItemFpo.getQtyFulfilled().divide(qtyAdjustedToFulfill);
			else
				qtyAdjustedFulfilled = soItemFpo.getQtyFulfilled().divide(qtyAdjustedToFulfill);
			if (qtyAdjustedFulfilled.lessThan(qtyFulfilled))
				qtyFulfilled = qtyAdjustedFulfilled;
		}

		// Update fulfillment qty
		parentFpo.setQtyFulfilled(qtyFulfilled);
		parentFpo.setDateLastFulfillment(dateFulfilled);

		// Determine status
		if (parentFpo.getQtyToFulfill().lessThanOrEqualTo(qtyFulfilled))
			parentFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
		else
			parentFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());

		parentFpo = (SalesOrderItemFpo) getSoItemRepository().save((FBData) parentFpo);

		// Update lastpurchased on customer parts
		updateCustomerPart(dateFulfilled, parentFpo);

		SalesOrderItemFpo dependantSoItem = getDependentSoItemFpo(parentId, soItemList);
		if (dependantSoItem != null)
			fulfillSpecials(dependantSoItem.getId(), soItemList, dateFulfilled);
	}

	/**
	 * Adds qtyDifference to the single post SO item for this SO item on the unposted post SO
	 * matching the ship or receipt. A post SO is created with status FOR_INVOICE if none exists
	 * yet.
	 */
	private void createPostSoItem(SalesOrderItemFpo parentFpo, Quantity qtyDifference, int shipId, int receiptId) {
		PostSoFpo postSoFpo = getUnpostedPostSo(parentFpo.getSoId(), shipId, receiptId);

		// Create a default post SO
		if (postSoFpo == null) {

			postSoFpo = new PostSoFpo();
			postSoFpo.setSoId(parentFpo.getSoId());
			postSoFpo.setPostDate(new Date());

			postSoFpo.setStatusId(PostOrderStatusConst.FOR_INVOICE.getId());

			postSoFpo = (PostSoFpo) getPostSoRepository().save((FBData) postSoFpo);
		}

		// Add this item to post so item
		// Must search exisitng post soitems to see its existence
		PostSoItemFpo postSoItemFpo = getPostSoItemRepository().findByPostSOAndSOItem(postSoFpo.getId(), parentFpo.getId());

		// An item that is found is reused rather than duplicated, so repeated fulfilments
		// accumulate on one record.
		if (postSoItemFpo == null)
			postSoItemFpo = new PostSoItemFpo();

		postSoItemFpo.setPostSOId(postSoFpo.getId());
		postSoItemFpo.setSoItemId(parentFpo.getId());

		Quantity postSOItemQty = postSoItemFpo.getQty();

		// Adjust PostSoItemQty;
		postSoItemFpo.setQty(postSOItemQty.add(qtyDifference));

		// The posted cost is recomputed from the accumulated qty, not from the difference alone.
		postSoItemFpo.setPostedTotalCost(parentFpo.getUnitCost().multiply(postSoItemFpo.getQty()));
		getPostSoItemRepository().save((FBData) postSoItemFpo);
	}

	/**
	 * Does nothing for items that have no customer part number or whose sales order cannot be
	 * found.
	 */
	private void updateCustomerPart(Date dateLastPurchased, SalesOrderItemFpo soItemFpo) {
		if (Util.isEmpty(soItemFpo.getCustomerPartNum()))
			return;

		SalesOrderFpo soFpo = (SalesOrderFpo) getSoRepository().findById(soItemFpo.getSoId());

		if (soFpo != null && !Util.isEmpty(soItemFpo.getCustomerPartNum()))
			logicCustomerPart.updateCustomerPart(dateLastPurchased, soFpo.getCustomerId(), soItemFpo, soItemFpo.getUnitPrice());
	}

	@FbReadOnlyTransactional
	public Quantity getQtyOnOrder(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
		return getQtyOnOrder(partId, null, locationGroupIds, begDate, endDate);
	}

	@FbReadOnlyTransactional
	public Quantity getQtyOnOrder(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
		// On-order counts only credit return lines that are not yet complete.
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PARTIAL.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.CREDIT_RETURN.getId() };
		return getOrderAllocDemand(partId, itemTypeIds, itemStatusIds, qbClassIds, locationGroupIds, begDate, endDate);
	}

	@FbReadOnlyTransactional
	public Map<String, Quantity> getQtyOnOrder(Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PARTIAL.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.CREDIT_RETURN.getId() };
		return getOrderAllocDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
	}

	@FbReadOnlyTransactional
	public Quantity getQtyAllocated(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
		return getQtyAllocated(partId, null, locationGroupIds, begDate, endDate);
	}

	@FbReadOnlyTransactional
	public Quantity getQtyAllocated(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
		// Allocated counts sale and drop ship lines that are in any open state, including picking
		// and picked.
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.SALE.getId(), SOItemTypeConst.DROP_SHIP.getId() };
		return getOrderAllocDemand(partId, itemTypeIds, itemStatusIds, qbClassIds, locationGroupIds, begDate, endDate);
	}

	@FbReadOnlyTransactional
	public Map<String, Quantity> getQtyAllocated(Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.SALE.getId(), SOItemTypeConst.DROP_SHIP.getId() };
		return getOrderAllocDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
	}

	@FbReadOnlyTransactional
	public Map<String, Quantity> getQtyDropShipped(Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		// Uses the same open statuses as allocation, limited to drop ship lines.
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.DROP_SHIP.getId() };
		return getOrderAllocDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
	}

	/**
	 * Sums the remaining qty (to fulfill minus fulfilled) across matching items, converted to the
	 * part UOM. Any item without a UOM conversion fails the whole call.
	 */
	private Quantity getOrderAllocDemand(int partId, Integer[] itemTypeIds, Integer[] itemStatusIds, Integer[] qbClassIds,
			Integer[] locationGroupIds, Date begDate, Date endDate) {
		Quantity qtyOnOrder = Quantity.ZERO;
		List<OrderAllocTransformer> dataList = getSoItemRepository().getAllocatedOrderDemand(partId, itemTypeIds, itemStatusIds, qbClassIds, locationGroupIds,
				begDate, endDate);
		for (OrderAllocTransformer data : dataList) {
			Quantity qtyToFulfill = data.getQtyToFulfill();
			Quantity qtyFulfilled = data.getQtyFulfilled();
			int soItemUomId = data.getItemUomId();
			int partUomId = data.getPartUomId();
			qtyToFulfill = UOMUtil.convertQty(qtyToFulfill, soItemUomId, partUomId, true);
			qtyFulfilled = UOMUtil.convertQty(qtyFulfilled, soItemUomId, partUomId, true);
			// A null from conversion means no conversion exists between the item and part UOMs.
			boolean uomConversionFailed = qtyToFulfill == null || qtyFulfilled == null;
			if (uomConversionFailed)
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING, new Object[] { data.getPartNum() });
			qtyOnOrder = qtyOnOrder.add(qtyToFulfill.subtract(qtyFulfilled));
		}
		return qtyOnOrder;
	}

	/**
	 * Groups remaining qty per part and location group, keyed as "partId-locationGroupId". Here
	 * the difference is converted once instead of each side separately.
	 */
	private Map<String, Quantity> getOrderAllocDemand(Integer[] itemTypeIds, Integer[] itemStatusIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
		Map<String, Quantity> qtyMap = new HashMap<>();
		List<OrderAllocTransformer> dataList = getSoItemRepository().getAllocatedOrderDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
		for (OrderAllocTransformer data : dataList) {
			Quantity qtyToFulfill = data.getQtyToFulfill();
			Quantity qtyFulfilled = data.getQtyFulfilled();
			int soItemUomId = data.getItemUomId();
			int partUomId = data.getPartUomId();
			// Qty left to fulfill (demand difference)
			Quantity qtyRemaining = UOMUtil.convertQty(qtyToFulfill.subtract(qtyFulfilled), soItemUomId, partUomId, true);
			if (qtyRemaining == null)
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING, new Object[] { data.getPartNum() });
			String key = data.getPartId() + "-" + data.getLocationGroupId();
			// Several items for the same part and location group are summed under one key.
			qtyMap.merge(key, qtyRemaining, Quantity::add);
		}
		return qtyMap;
	}
}
