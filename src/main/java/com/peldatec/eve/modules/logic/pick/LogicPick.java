/*
 * Manages warehouse picks, which group pick items drawn from sales, purchase, transfer and work
 * orders and move each item through entered, committed and finished states. Callers load a pick
 * through getPick or addPickDetails, which gather candidate locations and tags per part number.
 * They save it through savePick, which writes the header, reconciles each item with its stored
 * row, commits, moves or releases stock, hands finished items to shipping and refreshes the order
 * statuses. Work orders keep their picks in step through updateWoPicks, while voiding, grouping
 * and ungrouping reshape picks and rebuild their numbers from the order numbers. The static
 * getSuggestedTags family plans tag assignments in memory from location maps the caller has
 * already fetched. After most writes the header status is derived again from the items by
 * updatePickStatus.
 */
package com.peldatec.eve.modules.logic.pick;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicTransferOrder;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.eve.modules.logic.misc.LogicOrderHistory;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.pick.PickItemAssignment;
import com.peldatec.fb.pick.PickItemTagAssignmentComparator;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.DefaultLocationFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.transformers.locations.LocationInfoTransformer;
import com.dortevia.fbdata.transformers.pick.GroupablePickTransformer;
import com.dortevia.fbdata.transformers.pick.NewPickIdForOrderTransformer;
import com.dortevia.fbdata.transformers.pick.PickSearchTransformer;
import com.dortevia.fbdata.transformers.pick.SingleItemPickTransformer;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbdata.warehouse.PickSearchImpl;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.LocationInfoImpl;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.wo.ConsumeItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.pick.PickFinishConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are injected below; the repositories, the current user id,
 * getEveModule and fireModuleChangedEvent used throughout are inherited from ImplController.
 */
@Service
public class LogicPick extends ImplController {

	@Autowired
	private LogicWorkOrder logicWorkOrder;

	@Autowired
	private LogicSalesOrder logicSalesOrder;

	@Autowired
	private LogicLocationGroup logicLocationGroup;
	
	@Autowired
	private LogicTransferOrder logicTransferOrder;

	@Autowired
	private LogicPurchaseOrder logicPurchaseOrder;

	@Autowired
	private LogicShipping logicShipping;

	@Autowired
	private LogicInventory logicInventory;

	@Autowired
	private LogicMemo logicMemo;

	@Autowired
	private LogicOrderHistory logicOrderHistory;

	@Autowired
	private LogicCustomField logicCustomField;

	/**
	 * Loads the rich Pick, Tag, Location and Tracking objects used for assignment and inventory
	 * moves, as opposed to the flat Fpo rows read and written through the repositories.
	 */
	@Autowired
	private ObjectManager objectManager;

	@Autowired
	private CostManager costManager;

	/**
	 * Persists the pick header and announces the change under the PICK module. Callers keep
	 * working with the returned instance, because the saved result is what later steps update and
	 * save again.
	 */
	@FbTransactional
	public PickFpo saveAndFireEvent(PickFpo pickFpo) {
		pickFpo = getPickRepository().save(pickFpo);
		fireModuleChangedEvent(pickFpo, Module.PICK);
		return pickFpo;
	}

	/**
	 * Removes only the header row and fires the change event; callers move or delete the pick's
	 * items and memos before calling this where needed.
	 */
	@FbTransactional
	public void deleteAndFireEvent(PickFpo pickFpo) {
		getPickRepository().delete(pickFpo);
		fireModuleChangedEvent(pickFpo, Module.PICK);
	}

	/**
	 * Loads the pick, which can already save it if its SHORT markers changed, then has
	 * updateItemStatus reassess item statuses against the current candidate locations. Whatever
	 * updateItemStatus changes is returned to the caller and not saved by this method.
	 */
	@FbTransactional
	public Pick updatePickItemStatus(int pickId) throws FbiException {
		Pick pick = getPick(pickId);
		PickItemAssignment.updateItemStatus(pick, getPickLocations(pick), pick.getLocationGroupID(), false);
		return pick;
	}

	/**
	 * Loads the pick and refreshes its SHORT markers against the locations that currently hold its
	 * parts; if that changes any item status, the pick is saved and reloaded, so the caller
	 * receives the stored state.
	 */
	@FbTransactional
	public Pick getPick(int pickId) throws FbiException {
		Pick pick = objectManager.getPick(pickId);
		return getPick(pick, getPickLocations(pick));
	}

	/**
	 * Takes an item-status fingerprint before and after updateShort. Only a real status change
	 * leads to savePick and a reload, so a plain read does not write the pick every time.
	 */
	private Pick getPick(Pick pick, HashMap<String, ArrayList<LocationInfo>> pickLocations) throws FbiException {
		String orgKey = getPickItemStatusKey(pick);
		PickItemAssignment.updateShort(pick, pickLocations);
		String newKey = getPickItemStatusKey(pick);
		if (!orgKey.equals(newKey)) {
			savePick(pick);
			pick = objectManager.getPick(pick.getPickID());
		}
		return pick;
	}

	@FbReadOnlyTransactional
	public HashMap<String, ArrayList<LocationInfo>> getPickLocations(Pick pick) {
		HashMap<String, ArrayList<LocationInfo>> pickLocations;
		// With the multi-location-group property on, stock is searched in every location group the
		// user can reach; otherwise only in the pick's own group. Either way the result maps part
		// number to the locations and tags that hold that part.
		if (SystemPropertyConst.PICK_ALLOW_MULTI_LOCATION_GROUP_PICKING.getBoolean()) {
			pickLocations = getLocationList(pick.getItemsList(), logicLocationGroup.getUserLocationGroups(), pick.getTypeID());
		} else {
			pickLocations = getLocationList(pick.getItemsList(), new Integer[] {pick.getLocationGroupID()}, pick.getTypeID());
		}
		return pickLocations;
	}

	/**
	 * Builds a fingerprint of item ids and status ids, e.g. items 12 and 13 with statuses 10 and
	 * 20 give 12:10::13:20::. The list is sorted first so the same statuses give the same string
	 * whatever order the items arrive in.
	 */
	private String getPickItemStatusKey(Pick pick) {
		StringBuilder statusKey = new StringBuilder();
		List<PickItem> items = pick.getItemsList();
		items.sort(new PickItemAssignment());
		for (PickItem item : items) {
			statusKey
				.append(item.getPickItemID())
				.append(":")
				.append(item.getStatusID())
				.append("::");
		}
		return statusKey.toString();
	}

	private HashMap<String, ArrayList<LocationInfo>> getLocationList(List<PickItem> pickItems, Integer[] locationGroupIds, int pickType) {
		return getLocationList(pickItems, locationGroupIds, pickType, false);
	}

	/**
	 * Builds the candidate-location map for a set of pick items, keyed by part number. A first
	 * pass collects the tags this pick has already committed, so the location query can include
	 * them even when they hold no free stock; a second pass queries once per inventory part.
	 */
	@FbReadOnlyTransactional
	public HashMap<String, ArrayList<LocationInfo>> getLocationList(List<PickItem> pickItems, Integer[] locationGroupIds, int pickType, boolean includeFinished) {
		HashMap<String, ArrayList<LocationInfo>> map = new HashMap<>();
		// Maps part id to the tag ids of its COMMITTED items, e.g. two committed lines of part 5
		// on tags 40 and 41 give {5: [40, 41]}; parts with no committed line have no entry and
		// pass null to the query.
		HashMap<Integer, ArrayList<Long>> partTags = new HashMap<>();
		for (PickItem pickItem : pickItems) {
			int partId = pickItem.getPart().getID();
			if (pickItem.getStatus() == PickItemStatusConst.COMMITTED) {
				partTags.computeIfAbsent(partId, k -> new ArrayList<>()).add(pickItem.getTag().getTagID());
			}
		}

		// Both maps are handed to every per-part query; tagMap collects the tracked tags so their
		// tracking is loaded in one batch after all parts have been queried.
		Map<Integer, Location> locationMap = new HashMap<>();
		Map<Long, Tag> tagMap = new HashMap<>();

		for (PickItem pickItem : pickItems) {
			try {
				// -1 leaves the location filter open; only putaway picks pin the query to the
				// location of the item's current tag.
				int locationId = -1;
				if (pickType == PickTypeConst.PUTAWAY.getId()) {
					locationId = pickItem.getTag().getLocationID();
				}
				// A part is skipped when its item is finished (unless includeFinished), when an
				// earlier item of the same part already produced a non-empty list, or when the
				// part is not inventory. An empty list from an earlier item does not count, so a
				// later item of that part queries again.
				if ((pickItem.getStatus().isFinished() && !includeFinished)
						|| (map.containsKey(pickItem.getPart().getNum()) && !map.get(pickItem.getPart().getNum()).isEmpty())
						|| pickItem.getPart().getType() != PartTypeConst.INVENTORY) {
					continue;
				}
				List<Long> tagIdList = partTags.get(pickItem.getPart().getID());
				ArrayList<LocationInfo> temp = getLocationList(pickItem.getPart().getID(), locationGroupIds, tagIdList, locationId, locationMap, tagMap);
				map.put(pickItem.getPart().getNum(), temp);
			} catch (FbiException e) {
				FBLogger.error(e.getMessage(), e);
			}
		}
		// Loads tracking for every tracked tag gathered above in one call, after all per-part
		// queries have run.
		objectManager.addTracking(tagMap, false);
		return map;
	}

	/**
	 * Prices each consume item with a positive quantity: the quantity is read in its base UOM,
	 * converted to the part's UOM and costed at the current cost for that amount. Lines of zero or
	 * less are dropped, so the result can be shorter than the input; each entry is {ConsumeItem,
	 * Money}.
	 */
	@FbReadOnlyTransactional
	public List<Object[]> getConsumeItemCosts(List<ConsumeItem> consumeItemList) {
		List<Object[]> consumeItemCostList = new ArrayList<>();
		for (ConsumeItem consumeItem : consumeItemList) {
			UOMQuantity qtyUom = consumeItem.getUomQuantity();
			if (qtyUom.greaterThanZero()) {
				PartSearchImpl partSearch = consumeItem.getPartSearch();
				UOM baseUom = qtyUom.getBaseUOM();
				Quantity quantity = UOMUtil.convertQty(qtyUom.getQuantity(baseUom), baseUom.getUomId(), partSearch.getUOMId(), true);
				Money cost = costManager.getCurrentCostForQty(partSearch, quantity);
				consumeItemCostList.add(new Object[] {consumeItem, cost});
			}
		}
		return consumeItemCostList;
	}

	@FbReadOnlyTransactional
	public PickFpo getPickFpo(int pickId) {
		return getPickRepository().findById(pickId);
	}

	/**
	 * Voids every stored item of the pick, then reloads the pick and returns the same detail map
	 * as addPickDetails with update on, so the caller sees the refreshed locations and statuses.
	 */
	@FbTransactional
	public Map<String, Object> voidPick(PickFpo pick) throws FBException, FbiException {
		List<PickItemFpo> pickItems = getPickItemRepository().findAllByPickId(pick.getId());
		voidPickItems(pickItems, pick);
		return addPickDetails(objectManager.getPick(pick.getId()), true);
	}


	/**
	 * Collects what a pick editor needs under fixed string keys. A null pick gives an empty map.
	 */
	@FbTransactional
	public Map<String, Object> addPickDetails(Pick pick, boolean update) throws FbiException {

		Map<String, Object> detailMap = new HashMap<>();
		
		if (pick == null) {
			return detailMap;
		}

		// Locations, default locations and WO preferred tags are computed from the pick as passed
		// in, before updatePickStatus may save and reload it.
		HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick);
		HashMap<String, HashMap<Integer, Integer>> defaultLocationMap = getDefaultLocationList(pick);
		HashMap<String, ArrayList<LocationInfo>> preferredTagList = getPreferredTagList(pick);

		pick = updatePickStatus(pick, update, pickLocations);

		detailMap.put("Location List", pickLocations);
		detailMap.put("Default Location HashMap", defaultLocationMap);
		detailMap.put("ListPreferredTags", preferredTagList);
		detailMap.put("Pick", pick);
		
		return detailMap;
	}

	/**
	 * Same fingerprint check as the private getPick, but updateShort runs only when update is
	 * true; with update false the list is not changed, the two keys match and nothing is saved.
	 */
	private Pick updatePickStatus(Pick pick, boolean update, HashMap<String, ArrayList<LocationInfo>> pickLocations) throws FbiException {
		String originalKey = getPickItemStatusKey(pick);
		if (update) {
			PickItemAssignment.updateShort(pick, pickLocations);
		}
		String newKey = getPickItemStatusKey(pick);
		if (!originalKey.equals(newKey)) {
			savePick(pick);
			pick = objectManager.getPick(pick.getPickID());
		}
		return pick;
	}

	@FbReadOnlyTransactional
	public HashMap<String, HashMap<Integer, Integer>> getDefaultLocationList(Pick pick) {
		HashMap<String, HashMap<Integer, Integer>> defaultLocationMap = new HashMap<>();
		for (PickItem pickItem : pick.getItemsList()) {
			Part part = pickItem.getPart();
			HashMap<Integer, Integer> locationGroupIdToLocation = new HashMap<>();
			for (DefaultLocationFpo defaultLocationFpo : getDefaultLocationRepository().findByPartId(part.getID())) {
				locationGroupIdToLocation.put(defaultLocationFpo.getLocationGroupId(), defaultLocationFpo.getLocationId());
			}
			defaultLocationMap.put(part.getNum(), locationGroupIdToLocation);
		}
		return defaultLocationMap;
	}

	/**
	 * Unissues a work order's picks. It refuses unless every WO pick item is still entered; the
	 * items are then deleted in bulk first, so deleteEmptyPick finds each pick empty and deletes
	 * it with its memos and an order-history note.
	 */
	@FbTransactional
	public void deleteWoPick(int woId) throws FbiException {
		if (!checkWoPickItemEnteredStatus(woId)) {
			throw new FbiException(FbiMessage.MO_SAVE_ERROR, "Unable to unissue order.");
		}

		List<PickFpo> pickList = getPickRepository().findByOrderIdAndOrderTypeId(woId, OrderTypeConst.WO.getId());

		getPickItemRepository().deleteAllByOrderIdAndOrderTypeId(woId, OrderTypeConst.WO);

		for (PickFpo pickFpo : pickList) {
			deleteEmptyPick(pickFpo, OrderTypeConst.WO.getId(), woId);
		}
	}

	/**
	 * Moves every pick of the order to STARTED and has updateItemStatus reassess all of its items
	 * before saving.
	 */
	@FbTransactional
	public void startPicks(int orderId, int orderTypeId) throws FbiException {
		for (Pick pick : objectManager.getPickList(orderId, orderTypeId)) {
			try {
				Map<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick);
				pick.setStatusID(PickStatusConst.STARTED.getId());
				// The ids of all items on the pick are passed to updateItemStatus as usedList.
				ArrayList<Integer> usedList = new ArrayList<>();
				for (PickItem item : pick.getItemsList()) {
					usedList.add(item.getPickItemID());
				}
				pick.setItemsList(PickItemAssignment.updateItemStatus(usedList, pick.getItemsList(), pickLocations, pick.getLocationGroupID(), true));
				savePick(pick);
			} catch (FbiException e) {
				FBLogger.error(e.getMessage(), e);
				throw new FbiException(FbiMessage.GENERAL, e.getMessage(), e);
			}
		}
	}

	@FbReadOnlyTransactional
	public boolean checkWoPickItemEnteredStatus(int woId) {
		return getPickItemRepository().allPickItemsEntered(woId, OrderTypeConst.WO);
	}

	/**
	 * Memos are deleted whenever a pick is given. A pick left with no items is deleted and the
	 * deletion is written to the order's history; a pick that still has items only gets its status
	 * recomputed and saved.
	 */
	@FbTransactional
	public void deleteEmptyPick(PickFpo pickFpo, int orderTypeId, int orderId) {
		if(pickFpo == null) return;

		logicMemo.deleteMemos(RecordTypeConst.PICK, pickFpo.getId());

		if (!getPickItemRepository().existsByPickId(pickFpo.getId())) {
			logicOrderHistory.createOrderHistory(orderTypeId, orderId, MessageFormat.format("Pick ({0}) Deleted", pickFpo.getNum()));
			deleteAndFireEvent(pickFpo);
		} else {
			updatePickStatus(pickFpo);
		}
	}
	
	/**
	 * Brings a work order's pick items in line with each pickable WO item's quantity to fulfill.
	 * It adds a pick item for any shortfall, trims entered or short items when less is needed, and
	 * deletes items whose WO item is no longer pickable. Returns true only when such orphan items
	 * were deleted.
	 */
	@FbTransactional
	public boolean updateWoPicks(WO wo, Map<Integer, Long> destinationTagIdMap) throws FBException {
		int currentPickId = 0;
		Map<Date, Integer> dateScheduledPickIdMap = new HashMap<>();

		// PICK_PICK_CREATION decides where new items go: 2 reuses one entered pick per scheduled
		// date, 3 makes a new pick for every shortfall, and any other value reuses the first
		// entered pick found for the WO.
		int pickCreationType = SystemPropertyConst.PICK_PICK_CREATION.getInt();
		switch (pickCreationType) {
		case 2:
			for (PickFpo pickFpo : getPickRepository().findByOrderIdAndOrderTypeId(wo.getID(), OrderTypeConst.WO.getId())) {
				if (pickFpo.getStatusId() == PickStatusConst.ENTERED.getId()) {
					dateScheduledPickIdMap.put(pickFpo.getDateScheduled(), pickFpo.getId());
				}
			}
			break;
		case 3:
			break;
		default:
			for (PickFpo pickFpo : getPickRepository().findByOrderIdAndOrderTypeId(wo.getID(), OrderTypeConst.WO.getId())) {
				if (pickFpo.getStatusId() == PickStatusConst.ENTERED.getId()) {
					currentPickId = pickFpo.getId();
					break;
				}
			}
			break;
		}

		// All WO pick items are read once; those matched to a pickable WO item below are marked
		// used, and the rest are handled as orphans at the end.
		List<PickItemFpo> allPickItemList = getPickItemRepository().findAllByOrderIdAndOrderTypeId(wo.getID(), OrderTypeConst.WO.getId());

		Set<Integer> editedPickSet = new HashSet<>();
		Set<Integer> usedPickItemSet = new HashSet<>();
		for (WOItem woItem : wo.getPickableItems()) {
			// Check current new quantity vs the quantity on the pick item plus a new pick item.
			Quantity pickQtyInWoItemUom = Quantity.ZERO;
			List<PickItemFpo> pickItemList = new ArrayList<>();
			for (PickItemFpo pickItem : allPickItemList) {
				if (pickItem.getWoItemId() == woItem.getID()) {
					pickItemList.add(pickItem);
					// Pick quantities are summed in the WO item's UOM, e.g. two items of 1 box of
					// 12 against a WO item counted in each add up to 24.
					pickQtyInWoItemUom = pickQtyInWoItemUom.add(UOMUtil.convertQty(pickItem.getQty(), pickItem.getUomId(), woItem.getUOM().getUomId(), true));
					usedPickItemSet.add(pickItem.getId());
				}
			}
			
			// No change
			if (pickQtyInWoItemUom.equals(woItem.getQtyToFulfill())) {
				// Pick quantity already equal to the quantity to fulfill needs no change.
				continue;
			}

			PickItemTypeConst pickItemType = woItem.getPickItemType();
			// A build-to-order line that already has pick quantity becomes a normal line, and its
			// existing items are saved with the normal type before any further quantity is added.
			if (pickItemType == PickItemTypeConst.BTO && !pickQtyInWoItemUom.isZero()) {
				pickItemType = PickItemTypeConst.NORMAL;
				for (PickItemFpo pickItem: pickItemList) {
					pickItem.setTypeId(pickItemType.getId());
					getPickItemRepository().save(pickItem);
				}
			}

			// Need Additional Quantity
			if (pickQtyInWoItemUom.lessThan(woItem.getQtyToFulfill())) {
				// Item types that are not pickable get no new pick item, though their existing
				// items still count as used and are not deleted as orphans.
				if (!pickItemType.isPickable()) {
					continue;
				}
				switch (pickCreationType) {
				case 2:
					// computeIfAbsent creates a pick only the first time a scheduled date is met,
					// so WO items sharing a date share one pick.
					currentPickId = dateScheduledPickIdMap.computeIfAbsent(woItem.getDateScheduled(), k -> createNewWoPick(wo));
					break;
				case 3:
					currentPickId = createNewWoPick(wo);
					break;
				default:
					// Under the default rule at most one pick is created per call and reused for
					// every later shortfall.
					if (currentPickId < 1) {
						currentPickId = createNewWoPick(wo);
					}
					break;
				}
				
				// destinationTagIdMap must hold an entry for every WO item needing more quantity,
				// because the value is unboxed to a long. Zero means no destination was given, so
				// the location group's default destination tag is used.
				long destinationTagId = destinationTagIdMap.get(woItem.getID());
				long itemDestinationTagId = destinationTagId;
				if (destinationTagId == 0) {
					itemDestinationTagId = getDefaultDestTag(wo.getLocationGroupId());
				}

				// Only the difference is added as one new item, e.g. 10 to fulfill with 6 already
				// on picks adds an item of 4.
				Quantity qtyNeeded = woItem.getQtyToFulfill().subtract(pickQtyInWoItemUom);
				createNewPickItem(currentPickId, OrderTypeConst.WO.getId(), wo.getID(), woItem.getPartId(), itemDestinationTagId, qtyNeeded, woItem.getUOM().getUomId(), pickItemType, 0, 0, 0, woItem.getID());
				editedPickSet.add(currentPickId);
			}

			// Need Less Quantity
			else {
				// Skip when the quantity to fulfill has not changed from the original.
				if (woItem.getQtyToFulfill().equals(woItem.getOriginalQtyToFulfill())) {
					// When the quantity to fulfill equals the original, any surplus pick quantity
					// is left in place.
					continue;
				}
				// A single item is reset to the new total, converted into that item's UOM; it must
				// still be entered or short, or the update fails.
				if (pickItemList.size() == 1) {
					PickItemFpo pickItemFpo = pickItemList.get(0);
					if (!PickItemStatusConst.isEntered(pickItemFpo.getStatusId()) && pickItemFpo.getStatusId() != PickItemStatusConst.SHORT.getId()) {
						throw new FBException("Unable to remove Pick Item Quantity. Pick must be in Entered Status");
					}
					Quantity newQty = UOMUtil.convertQty(woItem.getQtyToFulfill(), woItem.getUOM().getUomId(), pickItemFpo.getUomId(), true);
					pickItemFpo.setQty(newQty);
					pickItemFpo = getPickItemRepository().save(pickItemFpo);
					editedPickSet.add(pickItemFpo.getPickId());
				} else {
					// With several items the surplus is converted into the first item's UOM and
					// taken from entered or short items in list order: an item no larger than what
					// remains is deleted, the next one is reduced. E.g. a surplus of 5 over items
					// of 3 and 4 deletes the 3 and cuts the 4 to 2.
					Quantity qtyNeededToRemove = UOMUtil.convertQty(pickQtyInWoItemUom.subtract(woItem.getQtyToFulfill()), woItem.getUOM().getUomId(), pickItemList.get(0).getUomId(), true);

					for (PickItemFpo pickItem : pickItemList) {
						if (PickItemStatusConst.isEntered(pickItem.getStatusId()) || pickItem.getStatusId() == PickItemStatusConst.SHORT.getId()) {
							editedPickSet.add(pickItem.getPickId());
							if (pickItem.getQty().lessThanOrEqualTo(qtyNeededToRemove)) {
								qtyNeededToRemove = qtyNeededToRemove.subtract(pickItem.getQty());
								getPickItemRepository().delete(pickItem);
							} else {
								pickItem.setQty(pickItem.getQty().subtract(qtyNeededToRemove));
								getPickItemRepository().save(pickItem);
								qtyNeededToRemove = Quantity.ZERO;
							}
						}
						if (qtyNeededToRemove.isZero()) {
							break;
						}
					}

					// Surplus still left means it sits on committed or later items, which this
					// method does not reduce.
					if (qtyNeededToRemove.greaterThan(0)) {
						throw new FBException("Unable to remove Pick Item Quantity. Pick must be in Entered Status");
					}
				}
			}
		}

		// Orphans are pick items whose WO item is not among the pickable items. One at committed
		// or later stops the whole update with a request to void its pick first; earlier ones lose
		// their tracking links, if the part is tracked, and are deleted.
		boolean didDelete = false;
		for (PickItemFpo pickItemFpo : allPickItemList) {
			if (!usedPickItemSet.contains(pickItemFpo.getId())) {
				int statusId = pickItemFpo.getStatusId();
				// Status ids are compared numerically, so this covers COMMITTED and every status
				// with a higher id.
				if (statusId >= PickItemStatusConst.COMMITTED.getId()) {
					PickFpo pickToVoid = getPickRepository().findById(pickItemFpo.getPickId());
					if (pickToVoid == null) {
						throw new FBException("Unable to find voidable pick.");
					}
					throw new FBException("You must void pick " + pickToVoid.getNum() + " before the item can be deleted.");
				}

				if (CacheListType.PART.getFbData(pickItemFpo.getPartId()).hasTracking()) {
					TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.PICK_ITEM, pickItemFpo.getId(), getEveModule());
				}

				getPickItemRepository().delete(pickItemFpo);
				didDelete = true;
			}
		}

		// Interate through edited picks to clean-up state.
		updatePickList(new ArrayList<>(editedPickSet));

		// editedPickSet, whose picks were just given new or changed items, has had each status
		// recomputed by updatePickList before this return.
		return didDelete;
	}

	/**
	 * Creates a pick from the WO's scheduled date, location group and priority and returns only
	 * its id.
	 */
	private int createNewWoPick(WO wo) {
		PickFpo pickFpo = createNewPick(OrderTypeConst.WO.getId(), wo.getID(), wo.getDateScheduled(), PickTypeConst.PICK.getId(), wo.getLocationGroupId(), wo.getPriorityID());
		return pickFpo.getId();
	}

	/**
	 * Builds and saves one pick item and returns its id. Build-to-order lines start SHORT and all
	 * others ENTERED, with no tag and slot 1.
	 */
	@FbTransactional
	public int createNewPickItem(int pickId, int orderTypeId, int orderId, int partId, long destinationTagId, Quantity qty, int uomId, PickItemTypeConst type, Integer soItemId, Integer poItemId, Integer xoItemId, Integer woItemId) {
		PickItemFpo pickItemFpo = new PickItemFpo();
		pickItemFpo.setDefaultValues();
		pickItemFpo.setDestTagId(destinationTagId);
		pickItemFpo.setOrderId(orderId);
		pickItemFpo.setOrderTypeId(orderTypeId);
		pickItemFpo.setSoItemId(soItemId);
		pickItemFpo.setPoItemId(poItemId);
		pickItemFpo.setXoItemId(xoItemId);
		pickItemFpo.setWoItemId(woItemId);
		pickItemFpo.setPartId(partId);
		pickItemFpo.setPickId(pickId);

		pickItemFpo.setSlotNum(1);

		if (type == PickItemTypeConst.BTO) {
			pickItemFpo.setStatusId(PickItemStatusConst.SHORT.getId());
		} else {
			pickItemFpo.setStatusId(PickItemStatusConst.ENTERED.getId());
		}

		pickItemFpo.setTagId(0);
		pickItemFpo.setTypeId(type.getId());

		PartFpo partFpo = getPartRepository().findById(partId);
		// When the part is set to pick in its own UOM the quantity is converted into it, e.g. 2
		// cases of 12 become 24 each; otherwise the caller's UOM and quantity are kept.
		if (partFpo.isPickInUomOfPart()) {
			pickItemFpo.setUomId(partFpo.getUomId());
			qty = UOMUtil.convertQty(qty, uomId, partFpo.getUomId(), true);
			pickItemFpo.setQty(qty);
		} else {
			pickItemFpo.setUomId(uomId);
			pickItemFpo.setQty(qty);
		}

		// Parts that are neither inventory nor non-inventory get item type NONE whatever type was
		// requested.
		if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId() && partFpo.getTypeId() != PartTypeConst.NON_INVENTORY.getId()) {
			pickItemFpo.setTypeId(PickItemTypeConst.NONE.getId());
		}

		pickItemFpo = getPickItemRepository().save(pickItemFpo);

		return pickItemFpo.getId();
	}

	@FbTransactional
	public void updatePickList(List<Integer> editedPickIdList) {
		for (Integer pickId : editedPickIdList) {
			PickFpo pickFpo = getPickRepository().findById(pickId);
			if (pickFpo != null) {
				pickFpo = updatePickStatus(pickFpo);
				saveAndFireEvent(pickFpo);
			}
		}
	}

	/**
	 * Voids the given items and repairs everything that depends on them: order item picked
	 * quantities and statuses, shipments, order statuses, over-picked WO quantity, and each
	 * affected pick's dates, status and item grouping. parentPick, if given, serves items of that
	 * pick; other picks are looked up once and cached in picks.
	 */
	@FbTransactional
	public void voidPickItems(List<PickItemFpo> pickItems, PickFpo parentPick) throws FBException, FbiException {
		List<Integer> picksToClean = new ArrayList<>();
		List<Integer> voidedOverPickableItemList = new ArrayList<>();
		HashMap<Integer, ArrayList<Integer>> ordersToCleanByType = new HashMap<>();

		HashMap<Integer, PickFpo> picks = new HashMap<>();
		if (parentPick != null) {
			picks.put(parentPick.getId(), parentPick);
		}

		// Slots are numbered per distinct order in the order first met, e.g. items of SO 7, PO 3
		// and SO 7 get slots 1, 2 and 1.
		Map<String, Integer> slotMap = new HashMap<>();
		for (PickItemFpo pickItem : pickItems) {
			PickFpo pick = picks.get(pickItem.getPickId());
			if (pick == null) {
				pick = getPickRepository().findById(pickItem.getPickId());
				picks.put(pick.getId(), pick);
			}
			String key = pickItem.getOrderTypeId() + "-" + pickItem.getOrderId();
			Integer slotNum;
			if (slotMap.containsKey(key)) {
				slotNum = slotMap.get(key);
			} else {
				slotNum = slotMap.size() + 1;
				slotMap.put(key, slotNum);
			}

			// Items that fail the voidability rules are left untouched and take no part in the
			// clean-up below.
			if (voidPickItem(pickItem, pick, slotNum)) {
				if (!picksToClean.contains(pickItem.getPickId())) {
					picksToClean.add(pickItem.getPickId());
				}

				// Voided WO items are gathered so cleanUpOverPickingVoid can trim pick quantity
				// that now exceeds the WO item's target.
				if (pickItem.getOrderTypeId() == OrderTypeConst.WO.getId()) {
					voidedOverPickableItemList.add(pickItem.getId());
				}

				voidPickCleanUpOrderItem(pickItem);
				getOrderListMap(ordersToCleanByType, pickItem.getOrderTypeId(), pickItem.getOrderId());
			}
		}

		// Shipment clean-up receives the whole input list, including items that were not voided.
		logicShipping.cleanUpShipment(pickItems);

		// CLEAN UP ORDERS AND ORDER ITEMS
		voidPickOrderCleanup(ordersToCleanByType);

		// Runs after the order statuses are refreshed and before the picks are reset, so trimmed
		// items are gone when pick statuses are recomputed.
		cleanUpOverPickingVoid(voidedOverPickableItemList);

		// Each affected pick is reset to entered with no start or finish date and the current
		// user, saved, and then its status is recomputed from the items, which can raise it again
		// if some items stay committed or finished. Entered items of the same order item are then
		// merged.
		for (Integer id : picksToClean) {
			PickFpo pickFpo = getPickRepository().findById(id);
			pickFpo.setDateFinished(null);
			pickFpo.setDateStarted(null);
			pickFpo.setUserId(getUserID());
			pickFpo = saveAndFireEvent(pickFpo);

			// Update Pick Status.
			pickFpo.setStatusId(PickStatusConst.ENTERED.getId());
			updatePickStatus(pickFpo);

			voidPickItemRegroup(id);
		}
	}

	@FbTransactional
	public void cleanUpPicks() {
		getPickRepository().deleteEmptyPicks();
	}

	/**
	 * Reloads the pick, runs the tag suggestion over its items with the WO preferences, candidate
	 * locations, defaults and preferred tags, and saves the result, so savePick commits stock for
	 * lines the suggestion marked COMMITTED. Failures are logged and rethrown as CANT_AUTO_COMMIT.
	 */
	@FbTransactional
	public void autoAssign(int pickId) {
		try {
			Pick pick = getPick(pickId);
			HashMap<Integer, Boolean> pickItemPreference = getPickItemPreference(pick);
			HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick);
			HashMap<String, HashMap<Integer, Integer>> defaultLocationList = getDefaultLocationList(pick);
			HashMap<String, ArrayList<LocationInfo>> preferredTagList = getPreferredTagList(pick);
			ArrayList<PickItem> pickItems = getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(), pickLocations, defaultLocationList, preferredTagList, pickItemPreference);
			pick.setItemsList(pickItems);
			savePick(pick);
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			throw new ExceptionMainFree(CodeObjectConst.PICK, CodeErrorConst.CANT_AUTO_COMMIT, e, new Object[] {e.getMessage()});
		}
	}

	/**
	 * Marks every finishable item FINISHED and saves; savePick then performs the inventory moves
	 * and shipping hand-off for those items. Failures are logged and rethrown as CANT_AUTO_FINISH.
	 */
	@FbTransactional
	public void autoFinish(int pickId) {
		try {
			Pick pick = getPick(pickId);
			ArrayList<PickItem> newItems = pick.getItemsList();
			for (PickItem newItem : newItems) {
				if (newItem.isFinishable()) {
					newItem.setStatus(PickItemStatusConst.FINISHED);
				}
			}
			pick.setItemsList(newItems);
			savePick(pick);
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			throw new ExceptionMainFree(CodeObjectConst.PICK, CodeErrorConst.CANT_AUTO_FINISH, e);
		}
	}

	/**
	 * Runs deleteEmptyPick on every pick of the order, so memos are removed from all of them and
	 * the empty ones are deleted.
	 */
	@FbTransactional
	public void deleteEmptyPicks(int orderId, int orderTypeId) {
		for (PickFpo pickFpo : getPickRepository().findByOrderIdAndOrderTypeId(orderId, orderTypeId)) {
			deleteEmptyPick(pickFpo, orderTypeId, orderId);
		}
	}

	/**
	 * Voids one stored item and reports whether it did. It returns false, changing nothing, when
	 * the voidability check fails or when the pick is not of type PICK and the item is finished.
	 */
	private boolean voidPickItem(PickItemFpo pickItem, PickFpo pick, Integer slotNum) throws FBException, FbiException {
		if (!voidPickItemVoidabilityCheck(pickItem)) {
			return false;
		}

		// Do not allow uncommit and yield if the pick is not a
		// pick type and is FINISHED.
		if (pick.getTypeId() != PickTypeConst.PICK.getId()) {
			if (pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
				return false;
			}
		}

		// A finished item's shipment is voided before its inventory is touched.
		if (pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
			logicShipping.voidShipment(pickItem);
		}

		// A build-to-order item is saved as a normal item before the rest of the void.
		if (pickItem.getTypeId() == PickItemTypeConst.BTO.getId()) {
			pickItem.setTypeId(PickItemTypeConst.NORMAL.getId());
			pickItem = getPickItemRepository().save(pickItem);
		}

		// Committed quantity held by the item is released from its tag. A finished item whose
		// stock moved to a tag other than its source is also yielded back toward the source, and
		// tracked parts lose the item's tracking links.
		if (pickItem.getStatusId() == PickItemStatusConst.COMMITTED.getId() || pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
			logicInventory.uncommitInventory(pickItem.getTagId(), pickItem.getQty(), pickItem.getUomId(), RecordTypeConst.PICK_ITEM, pickItem.getId());

			if (pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId() && pickItem.getTagId() > 0 && pickItem.getSrcTagId() != pickItem.getTagId()) {
				voidPickItemTagMove(pickItem, pick);
			}

			// Need to clear the tracking info during the voiding of a
			// pick, if tracked.
			if (CacheListType.PART.getFbData(pickItem.getPartId()).hasTracking()) {
				TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.PICK_ITEM, pickItem.getId(), getEveModule());
			}
		}

		// The item returns to ENTERED with no tag, source tag or source location, so it can be
		// assigned again.
		pickItem.setStatusId(PickItemStatusConst.ENTERED.getId());
		pickItem.setTagId(0);
		pickItem.setSrcTagId(0);
		pickItem.setSrcLocationId(0);
		// The destination is normalised to a location tag: a missing tag or one with a
		// non-positive id falls back to the group's default, a non-location tag is replaced by its
		// location's tag, and that also falls back to the default when the location has none.
		long destTagId = pickItem.getDestTagId();
		TagFpo destTag = getTagRepository().findById(destTagId);
		if (destTag == null || destTag.getLongId() < 1) {
			long newDestTagId = getDefaultDestTag(pick.getLocationGroupId());
			pickItem.setDestTagId(newDestTagId);
		} else {
			if (destTag.getTypeId() == TagTypeConst.LOCATION.getId()) {
				// Don't need to do anything.
			} else {
				TagFpo locationDestTag = getTagRepository().findLocationTag(destTag.getLocationId());
				if (locationDestTag == null) {
					long newDestTagId = getDefaultDestTag(pick.getLocationGroupId());
					pickItem.setDestTagId(newDestTagId);
				} else {
					pickItem.setDestTagId(locationDestTag.getLongId());
				}
			}
		}
		// The new slot and a cleared shipment reference are saved together with the reset status.
		pickItem.setSlotNum(slotNum);
		pickItem.setShipId(null);
		getPickItemRepository().save(pickItem);

		return true;
	}

	/**
	 * Moves a finished item's quantity from its current tag back toward a source tag. The recorded
	 * source tag is reused when it exists, has a positive id and number, and is compatible with
	 * the current tag; otherwise the first other compatible tag of the part at the source location
	 * is used.
	 */
	private void voidPickItemTagMove(PickItemFpo pickItem, PickFpo pick) throws FBException {
		try {
			boolean createNew = false;
			Tracking tracking = objectManager.getTracking(RecordTypeConst.PICK_ITEM, pickItem.getId());
			Tag currentTag = objectManager.getTag(pickItem.getTagId());
			Tag srcTag = objectManager.getTag(pickItem.getSrcTagId());
			if (srcTag == null || srcTag.getTagID() < 1 || srcTag.getNum() == 0 || !srcTag.isCompatible(currentTag)) {
				createNew = true;
			}

			if (createNew) {
				boolean foundANewTag = false;
				List<Tag> newTags = objectManager.getTagsByPartAndLocation(currentTag.getPartID(), pickItem.getSrcLocationId());
				for (Tag newTag : newTags) {
					if (newTag.isCompatible(currentTag) && newTag.getTagID() != currentTag.getTagID()) {
						foundANewTag = true;
						srcTag = newTag;
						break;
					}
				}

				// With no usable tag at the source location a new, empty CHILD tag is built there,
				// carrying the item's tracking and the current tag's work order links.
				if (!foundANewTag) {
					int defaultLocationId = pickItem.getSrcLocationId();
					srcTag = new TagImpl();
					srcTag.setNum(getTagRepository().getNextTagNum());
					srcTag.setQuantityCommitted(Quantity.ZERO);
					srcTag.setQuantity(Quantity.ZERO);
					srcTag.setPartID(currentTag.getPartID());
					srcTag.setType(TagTypeConst.CHILD);
					srcTag.setLocation(objectManager.getLocationOld(defaultLocationId));
					srcTag.setTracking(tracking);
					srcTag.setWOID(currentTag.getWOID());
					srcTag.setWOItemID(currentTag.getWOItemID());
					srcTag.setWONum(currentTag.getWONum());
				}
			}

			try {
				// Build-to-order items are yielded to a tag whose id is recorded on the item;
				// other items move with their tracked serials through yieldResult. Any failure in
				// the move is logged and rethrown as FBException.
				if (pickItem.getTypeId() == PickItemTypeConst.BTO.getId()) {
					long tagId = logicInventory.yieldCommittedToNewTag(currentTag, srcTag, pickItem.getQty(), pick.getNum(), RecordTypeConst.PICK_ITEM, pickItem.getId(), tracking, true, true, null);
					pickItem.setTagId(tagId);
				} else {
					logicInventory.yieldResult(currentTag, srcTag, tracking.getSerialList(), pickItem.getQty(), pickItem.getUomId(), pick.getNum(), RecordTypeConst.PICK_ITEM.getId(), pickItem.getId(), null);
				}
			} catch (Exception e) {
				FBLogger.error(e.getMessage(), e);
				throw new FBException(e.getMessage(), e);
			}
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			throw new FBException(e.getMessage(), e);
		}
	}

	/**
	 * Items that are not finished can be voided, as can finished items of parts that are neither
	 * inventory nor non-inventory.
	 */
	private boolean voidPickItemVoidabilityCheck(PickItemFpo pickItem) {

		// Check to see if the shipment can be voided
		if (pickItem.getStatusId() != PickItemStatusConst.FINISHED.getId()) {
			return true;
		}

		PartSearchImpl partSearch = CacheListType.PART.getFbData(pickItem.getPartId());
		if (partSearch.getTypeID() != PartTypeConst.INVENTORY.getId() && partSearch.getTypeID() != PartTypeConst.NON_INVENTORY.getId()) {
			return true;
		}

		// Finished SO and PO items, and those of shipping TOs, need shipping's consent; WO items
		// need the work order's; other TOs and any other order type are allowed.
		OrderTypeConst orderType = OrderTypeConst.getConstant(pickItem.getOrderTypeId());
		switch (orderType) {
			case SO:
			case PO:
				return logicShipping.canVoid(pickItem);

			case TO:
				XoFpo xoFpo = getXoRepository().findById(pickItem.getOrderId());
				if (xoFpo != null && xoFpo.getTypeId() == TOTypeConst.SHIP.getId()) {
					return logicShipping.canVoid(pickItem);
				} else {
					return true;
				}

			case WO:
				return logicWorkOrder.canVoid(pickItem.getOrderId());

			default:
				return true;
		}
	}

	/**
	 * Merges entered items that share pick, order item, order type and status. Working from the
	 * front, each entered item is folded into the first later item with the same key and then
	 * deleted, e.g. entered lines of 2 and 3 for one SO item end as one line of 5; a chain of
	 * three ends in the last one.
	 */
	private void voidPickItemRegroup(int pickId) {
		List<PickItemFpo> pickItems = getPickItemRepository().findAllByPickId(pickId);
		while (!pickItems.isEmpty()) {
			PickItemFpo item = pickItems.get(0);
			if (PickItemStatusConst.getConst(item.getStatusId()).isEntered()) {
				int count = pickItems.size();
				for (int i = 1; i < count; i++) {
					PickItemFpo itemTest = pickItems.get(i);
					if (voidPickItemRegroupKey(itemTest).equals(voidPickItemRegroupKey(item))) {
						itemTest.setQty(itemTest.getQty().add(item.getQty()));
						getPickItemRepository().save(itemTest);
						getPickItemRepository().delete(item);
						break;
					}
				}
			}
			// Only the local list shrinks here; the merged item stays later in the list and can
			// absorb further matches.
			pickItems.remove(0);
		}
	}

	/**
	 * Two items merge only when pick id, order item id, order type id and status id all match.
	 */
	private String voidPickItemRegroupKey(PickItemFpo item) {
		return item.getPickId() + ":" + getOrderItemId(item) + ":" + item.getOrderTypeId() + ":" + item.getStatusId();
	}

	/**
	 * Reads the order item id field that matches the order type; SO and any unknown type read the
	 * SO item id.
	 */
	private int getOrderItemId(PickItemFpo item) {
		OrderTypeConst orderType = OrderTypeConst.getConstant(item.getOrderTypeId());
		switch (orderType) {
			case PO:
				return item.getPoItemId();
			case TO:
				return item.getXoItemId();
			case WO:
				return item.getWoItemId();
			case SO:
			default:
				return item.getSoItemId();
		}
	}
	
	/**
	 * After WO items are voided, the total pick quantity per order item can exceed the item's
	 * original quantity. For each order item it compares that quantity with the summed pick item
	 * quantity and removes the excess from the voided items, whole items first while the excess
	 * covers them, then one partial cut.
	 */
	private void cleanUpOverPickingVoid(List<Integer> voidedOverPickableItemList) {
		if(Util.isEmpty(voidedOverPickableItemList)) {
			return;
		}

		Map<String, Quantity> orderItemOriginalQuantity = new HashMap<>();
		Map<String, Quantity> pickItemTotalQuantity = new HashMap<>();
		List<PickItemFpo> pickItemList = new ArrayList<>();

		for (Integer pickItemId : voidedOverPickableItemList) {
			PickItemFpo pickItemFpo = getPickItemRepository().findById(pickItemId);
			pickItemList.add(pickItemFpo);
			// Key of order type id and order item id; the original and total quantities are each
			// read once per key.
			String key = pickItemFpo.getOrderTypeId() + ":" + getOrderItemId(pickItemFpo);

			if(!orderItemOriginalQuantity.containsKey(key)) {
				Quantity originalQty = getOrderItemOriginalQty(pickItemFpo);
				orderItemOriginalQuantity.put(key, originalQty);
			}

			if(!pickItemTotalQuantity.containsKey(key)) {
				Quantity totalPickItemQty = getPickItemRepository().getTotalOnPickItems(pickItemFpo.getOrderTypeId(), getOrderItemId(pickItemFpo));
				pickItemTotalQuantity.put(key, totalPickItemQty);
			}
		}
		
		for(String key: orderItemOriginalQuantity.keySet()) {
			Quantity originalQty = orderItemOriginalQuantity.get(key);
			Quantity totalPickItemQty = pickItemTotalQuantity.get(key);

			// Total pick quantity within the original quantity leaves nothing to trim.
			if(originalQty.greaterThanOrEqualTo(totalPickItemQty)) {
				continue;
			}
			
			Quantity difference = totalPickItemQty.subtract(originalQty);

			// E.g. original 10, total 14 and voided items of 3 and 2: the 3 is deleted and the 2
			// is cut to 1.
			for(PickItemFpo pickItemFpo: getVoidedPickItems(key, pickItemList)) {
				if(difference.isZero()) {
					break;
				}
	 
				if(difference.greaterThanOrEqualTo(pickItemFpo.getQty())) {
					difference = difference.subtract(pickItemFpo.getQty());
					getPickItemRepository().delete(pickItemFpo);
				} else {
					pickItemFpo.setQty(pickItemFpo.getQty().subtract(difference));
					getPickItemRepository().save(pickItemFpo);
					difference = Quantity.ZERO;
				}
			}
		}
	}

	/**
	 * Parses the key back into order type and order item ids, selects the voided items of that
	 * order item and sorts them by ascending status id, so lower-status items are trimmed first.
	 */
	private List<PickItemFpo> getVoidedPickItems(String key, List<PickItemFpo> voidedItemList) {
		String[] values = key.split(":");
		int orderTypeId = Integer.parseInt(values[0]);
		int orderItemId = Integer.parseInt(values[1]);
		List<PickItemFpo> pickItemList = new ArrayList<>();
		
		for (PickItemFpo pickItemFpo : voidedItemList) {
			if(orderTypeId == pickItemFpo.getOrderTypeId() && 
					orderItemId == getOrderItemId(pickItemFpo)) {
				pickItemList.add(pickItemFpo);
			}
		}

        pickItemList.sort(Comparator.comparingInt(PickItemFpo::getStatusId));

		return pickItemList;
	}

	/**
	 * SO, PO and TO items report their quantity to fulfill; WO and any other type read the WO
	 * item's target quantity.
	 */
	private Quantity getOrderItemOriginalQty(PickItemFpo pickItemFpo) {
		OrderTypeConst orderType = OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId());
		switch (orderType) {
			case SO:
				return getSoItemRepository().findById(pickItemFpo.getSoItemId()).getQtyToFulfill();
			case PO:
				return getPoItemRepository().findById(pickItemFpo.getPoItemId()).getQtyToFulfill();
			case TO:
				return getXoItemRepository().findById(pickItemFpo.getXoItemId()).getQtyToFulfill();
			case WO:
			default:
				return getWoItemRepository().findById(pickItemFpo.getWoItemId()).getQtyTarget();
		}
	}

	/**
	 * Refreshes the status of each SO, PO and TO touched by the void, once per order; WO and other
	 * types get no status update here.
	 */
	private void voidPickOrderCleanup(HashMap<Integer, ArrayList<Integer>> orderMap) throws FbiException {
		for (Integer typeId : orderMap.keySet()) {
			List<Integer> orderIdList = orderMap.get(typeId);
			switch (OrderTypeConst.getConstant(typeId)) {
				case SO:
					for (Integer orderId : orderIdList) {
						logicSalesOrder.updateStatus(orderId);
					}
					break;
				case PO:
					for (Integer orderId : orderIdList) {
						logicPurchaseOrder.updateStatus(orderId);
					}
					break;
				case TO:
					for (Integer orderId : orderIdList) {
						logicTransferOrder.updateStatus(orderId);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Takes the voided quantity off the order item's picked quantity, converted to the order
	 * item's UOM and floored at zero. The item becomes ENTERED when nothing is fulfilled or
	 * picked, else PARTIAL; e.g. an SO item with 5 picked and none fulfilled returns to ENTERED
	 * when 5 is voided.
	 */
	private void voidPickCleanUpOrderItem(PickItemFpo pickItem) throws FBException {
		switch(OrderTypeConst.getConstant(pickItem.getOrderTypeId())) {
			case SO:
				SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(pickItem.getSoItemId());
				Quantity qtyPick = UOMUtil.convertQty(pickItem.getQty(),pickItem.getUomId(),salesOrderItemFpo.getUomId(), true);

				salesOrderItemFpo.setQtyPicked(salesOrderItemFpo.getQtyPicked().subtract(qtyPick));

				if (salesOrderItemFpo.getQtyPicked().lessThan(Quantity.ZERO)) {
					salesOrderItemFpo.setQtyPicked(Quantity.ZERO);
				}

				if (!salesOrderItemFpo.getQtyFulfilled().greaterThan(Quantity.ZERO) && !salesOrderItemFpo.getQtyPicked().greaterThan(Quantity.ZERO)) {
					salesOrderItemFpo.setStatusId(SOItemStatusConst.ENTERED.getId());
				} else {
					salesOrderItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
				}

				getSoItemRepository().save(salesOrderItemFpo);
				break;
			case PO:
				PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(pickItem.getPoItemId());
				qtyPick = UOMUtil.convertQty(pickItem.getQty(), pickItem.getUomId(), poItemFpo.getUomId(), true);
				poItemFpo.setQtyPicked(poItemFpo.getQtyPicked().subtract(qtyPick));

				if (poItemFpo.getQtyPicked().lessThan(Quantity.ZERO)) {
					poItemFpo.setQtyPicked(Quantity.ZERO);
				}

				if (!poItemFpo.getQtyFulfilled().greaterThan(Quantity.ZERO) && !poItemFpo.getQtyPicked().greaterThan(Quantity.ZERO)) {
					poItemFpo.setStatusId(POItemStatusConst.ENTERED.getId());
				} else {
					poItemFpo.setStatusId(POItemStatusConst.PARTIAL.getId());
				}

				getPoItemRepository().save(poItemFpo);
				break;
			case TO:
				XoItemFpo xoItemFpo = getXoItemRepository().findById(pickItem.getXoItemId());

				// Move-type TOs keep their picked quantity; other TOs reduce it as above, and
				// every TO item gets the same status rule.
				if (getXoRepository().findById(xoItemFpo.getXoId()).getTypeId() != TOTypeConst.MOVE.getId()) {
					qtyPick = UOMUtil.convertQty(pickItem.getQty(), pickItem.getUomId(), xoItemFpo.getUomId(), true);
					xoItemFpo.setQtyPicked(xoItemFpo.getQtyPicked().subtract(qtyPick));

					if (xoItemFpo.getQtyPicked().lessThan(Quantity.ZERO)) {
						xoItemFpo.setQtyPicked(Quantity.ZERO);
					}
				}

				if (!xoItemFpo.getQtyFulfilled().greaterThan(Quantity.ZERO) && !xoItemFpo.getQtyPicked().greaterThan(Quantity.ZERO)) {
					xoItemFpo.setStatusId(TOItemStatusConst.ENTERED.getId());
				} else {
					xoItemFpo.setStatusId(TOItemStatusConst.PARTIAL.getId());
				}

				getXoItemRepository().save(xoItemFpo);
				break;
			case WO:
				// WO items have no picked quantity to reduce; a missing MO item is skipped, and
				// the status follows fulfilled quantity alone.
				ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(pickItem.getWoItemId());

				if(moItemFpo != null) {
					if (moItemFpo.getQtyFulfilled() != null && moItemFpo.getQtyFulfilled().greaterThan(Quantity.ZERO)) {
						moItemFpo.setStatusId(MOItemStatusConst.PARTIAL.getId());
					} else {
						moItemFpo.setStatusId(MOItemStatusConst.ENTERED.getId());
					}
					getManufactureOrderItemRepository().save(moItemFpo);
				}
				
				break;
			default:
				// Any other order type aborts the void with an exception.
				throw new FBException("Unknown Order Type");
		}
	}

	/**
	 * Records orderId under its order type in orderMap, once per order; the map is changed in
	 * place and nothing is returned.
	 */
	private void getOrderListMap(HashMap<Integer, ArrayList<Integer>> orderMap, int orderType, int orderId) {
		ArrayList<Integer> typeList = orderMap.get(orderType);
		if (typeList == null) {
			typeList = new ArrayList<>();
		}
		if (!typeList.contains(orderId)) {
			typeList.add(orderId);
		}
		orderMap.put(orderType, typeList);
	}

	@FbTransactional
	public void voidPickItems(List<PickItem> itemList, Pick pick) throws FbiException, FBException {
		// The pick is saved first, so edits made together with the void are stored before the
		// items are voided.
		savePick(pick); // Save the pick and set statuses

		if (itemList != null) {
			List<PickItemFpo> pickItemFpoList = new ArrayList<>();
			PickFpo pickFpo = getPickRepository().findById(pick.getPickID());

			for (PickItem item : itemList) {
				// Items with ids below 1 have no stored row and are ignored; a null list, or one
				// with only such items, voids nothing.
				if (item.getPickItemID() >= 1) {
					PickItemFpo pickItemFpo = getPickItemRepository().findById(item.getPickItemID());
					pickItemFpoList.add(pickItemFpo);
				}
			}

			if (!pickItemFpoList.isEmpty()) {
				voidPickItems(pickItemFpoList, pickFpo);
			}
		}
	}

	/**
	 * Splits each listed pick in turn, applying the same flags to every one.
	 */
	@FbTransactional
	public void ungroupPicks(List<Integer> pickIdList, boolean newOrder, boolean newDate, boolean newLocationGroup, boolean newLocationType, boolean newOrderItem, boolean newItemStatus) {
		for (Integer pickId : pickIdList) {
			ungroupPick(pickId, newOrder, newDate, newLocationGroup, newLocationType, newOrderItem, newItemStatus);
		}
	}

	/**
	 * Moves a pick's items into new picks and deletes the original. With newOrderItem every item
	 * gets its own pick; otherwise items are bucketed by a key built from whichever of order,
	 * scheduled date, location group, location type and item status are switched on, and each
	 * distinct key gets one new pick.
	 */
	private void ungroupPick(int oldPickId, boolean newOrder, boolean newDate, boolean newLocationGroup, boolean newLocationType, boolean newOrderItem, boolean newItemStatus) {

		// Scheduled dates become month/day/year text inside the bucket key, so items scheduled on
		// the same day share a bucket.
		FastDateFormat dateFormatter = FastDateFormat.getInstance("MM/dd/yyyy");
		PickFpo mainPick = getPickRepository().findById(oldPickId);

		// GET PICK ITEMS BY PICK RECORD
		List<PickItemFpo> pickItems = getPickItemRepository().findAllByPickId(oldPickId);
		// A pick with no items is only deleted, with its memos.
		if (pickItems.isEmpty()) {
			if (mainPick != null) {
				logicMemo.deleteMemos(RecordTypeConst.PICK, oldPickId);
				deleteAndFireEvent(mainPick);
			}
			return;
		}

		HashMap<String, Integer> pickHash = new HashMap<>();
		ArrayList<Integer> pickIdList = new ArrayList<>();
		ArrayList<Integer> finishablePickIdList = new ArrayList<>();

		// LOOP THROUGH PICK ITEMS
		for (PickItemFpo pickItemFpo : pickItems) {
			// SETS PICK RECORD TYPE
			OrderTypeConst orderType = OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId());

			int pickId;

			// SO, PO and TO items take their own item's scheduled date with the old pick's type
			// and location group.
			if (newOrderItem) {
				switch (orderType) {
					case SO:
						SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(pickItemFpo.getSoItemId());
						pickId = createNewPick(pickItemFpo.getOrderTypeId(), pickItemFpo.getOrderId(), salesOrderItemFpo.getDateScheduledFulfillment(), mainPick.getTypeId(), mainPick.getLocationGroupId());
						break;
					case PO:
						PurchaseOrderItemFpo poItemRecord = getPoItemRepository().findById(pickItemFpo.getPoItemId());
						pickId = createNewPick(pickItemFpo.getOrderTypeId(), pickItemFpo.getOrderId(), poItemRecord.getDateScheduledFulfillment(), mainPick.getTypeId(), mainPick.getLocationGroupId());
						break;
					case TO:
						XoItemFpo toItemFPO = getXoItemRepository().findById(pickItemFpo.getXoItemId());
						pickId = createNewPick(pickItemFpo.getOrderTypeId(), pickItemFpo.getOrderId(), toItemFPO.getDateScheduledFulfillment(), mainPick.getTypeId(), mainPick.getLocationGroupId());
						break;
					default:
						// Other order types have no item schedule, so the new pick takes the
						// order's own date and location group.
						pickId = createNewPick(pickItemFpo.getOrderTypeId(), pickItemFpo.getOrderId(), mainPick.getTypeId());
						break;
				}
			} else {
				Date dateScheduled = null;
				StringBuilder record = new StringBuilder();

				// Key pieces each end with a colon, e.g. order 12 of order type id 5 adds 12:5:;
				// with every flag off all items share the empty key and one new pick.
				if (newOrder) {
					record
							.append(pickItemFpo.getOrderId())
							.append(":")
							.append(pickItemFpo.getOrderTypeId())
							.append(":");
				}

				if (newDate) {
					switch (orderType) {
						case SO:
							SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(pickItemFpo.getSoItemId());
							dateScheduled = salesOrderItemFpo.getDateScheduledFulfillment();
							break;
						case PO:
							PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(pickItemFpo.getPoItemId());
							dateScheduled = poItemFpo.getDateScheduledFulfillment();
							break;
						case TO:
							XoItemFpo toItemFPO = getXoItemRepository().findById(pickItemFpo.getXoItemId());
							dateScheduled = toItemFPO.getDateScheduledFulfillment();
							break;
						default:
							dateScheduled = null;
							break;
					}
					if (dateScheduled != null) {
						record.append(dateFormatter.format(dateScheduled)).append(":");
					} else {
						// Items with no item schedule share the placeholder ds1, so they fall into
						// one bucket per remaining key pieces.
						record.append("ds1").append(":");
					}
				}

				// Location pieces are added only for items that hold a tag; untagged items leave
				// them out of the key.
				if ((newLocationGroup || newLocationType) && pickItemFpo.getTagId() > 0) {
					LocationFpo locationFpo = getLocationRepository().findByTagId(pickItemFpo.getTagId());
					if (newLocationGroup) {
						record
								.append(locationFpo.getLocationGroupId())
								.append(":");
					}
					if (newLocationType) {
						record
								.append(locationFpo.getTypeId())
								.append(":");
					}
				}

				if (newItemStatus) {
					record
							.append(pickItemFpo.getStatusId())
							.append(":");
				}

				if (pickHash.containsKey(record.toString())) {
					pickId = pickHash.get(record.toString());
				} else {
					// With no date, the new pick takes the order's own date and location group
					// instead of the old pick's group.
					if (dateScheduled == null) {
						pickId = createNewPick(pickItemFpo.getOrderTypeId(), pickItemFpo.getOrderId(), mainPick.getTypeId());
					} else {
						pickId = createNewPick(pickItemFpo.getOrderTypeId(), pickItemFpo.getOrderId(), dateScheduled, mainPick.getTypeId(), mainPick.getLocationGroupId());
					}
					pickHash.put(record.toString(), pickId);
				}
			}

			// New picks that received a finished item are remembered so they can be checked for
			// completion below.
			if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId() && !finishablePickIdList.contains(pickId)) {
				finishablePickIdList.add(pickId);
			}

			pickItemFpo.setPickId(pickId);
			getPickItemRepository().save(pickItemFpo);
			if (!pickIdList.contains(pickId)) {
				pickIdList.add(pickId);
			}
		}

		logicMemo.deleteMemos(RecordTypeConst.PICK, oldPickId);

		// The old status is read before the old pick is deleted and is copied to every new pick.
		int mainStatus = mainPick.getStatusId();
		deleteAndFireEvent(mainPick);

		for (Integer pickId : pickIdList) {
			PickFpo pickFpo = getPickRepository().findById(pickId);
			// Renumbering deletes a new pick that is linked to no order and returns null, in which
			// case it is skipped.
			pickFpo = getNewPickNumber(pickFpo);

			if (pickFpo == null) {
				continue;
			}

			pickFpo.setStatusId(mainStatus);

			if (finishablePickIdList.contains(pickFpo.getId())) {
				// A pick that received a finished item and for which findAllNoneFulfilledByPickId
				// returns nothing is marked finished with a finish date and the current user.
				List<PickItemFpo> openPicks = getPickItemRepository().findAllNoneFulfilledByPickId(pickFpo.getId());
				if (openPicks.size() == 0) {
					pickFpo.setStatusId(PickStatusConst.FINISHED.getId());
					pickFpo.setDateFinished(Calendar.getInstance().getTime());
					pickFpo.setUserId(getUserID());
				}
			}

			saveAndFireEvent(pickFpo);
		}
	}

	/**
	 * Creates an SO pick; with the SO-to-pick custom field property on, the SO's custom field
	 * values are copied onto the pick and it is saved again.
	 */
	@FbTransactional
	public int createNewPick(SalesOrderFpo soFpo, Date scheduled, int pickType, int locationGroupId, int priorityId) {
		PickFpo pickFpo = createNewPick(OrderTypeConst.SO.getId(), soFpo.getId(), scheduled, pickType, locationGroupId, priorityId);
		if (SystemPropertyConst.CUSTOM_FIELD_SO_TO_PICK.getBoolean()) {
			LogicCustomField.mapCustomFields(soFpo.getCustomFieldMap(), pickFpo, RecordTypeConst.SO, RecordTypeConst.PICK);
			pickFpo = getPickRepository().save(pickFpo);
		}
		return pickFpo.getId();
	}

	/**
	 * Creates a pick at NORMAL priority and returns its id.
	 */
	@FbTransactional
	public int createNewPick(int orderTypeId, int orderId, Date scheduled, int pickType, int locationGroupId) {
		PickFpo pickFpo = createNewPick(orderTypeId, orderId, scheduled, pickType, locationGroupId, PriorityConst.NORMAL.getId());
		return pickFpo.getId();
	}

	/**
	 * Builds a new ENTERED pick for the current user, with priority 0 taken as NORMAL and custom
	 * fields starting from the PICK defaults. getNewPickNumber numbers it after the order, saves
	 * it and records its creation in the order history, so the returned pick already has an id.
	 */
	@FbTransactional
	public PickFpo createNewPick(int orderTypeId, int orderId, Date scheduled, int pickType, int locationGroupId, int priorityId) {
		PickFpo pickFpo = new PickFpo();
		pickFpo.setDefaultValues();
		pickFpo.setDateCreated(Calendar.getInstance().getTime());
		pickFpo.setDateScheduled(scheduled);
		if (priorityId == 0) {
			priorityId = PriorityConst.NORMAL.getId();
		}
		pickFpo.setPriority(priorityId);
		pickFpo.setUserId(getUserID());
		pickFpo.setTypeId(pickType);
		pickFpo.setStatusId(PickStatusConst.ENTERED.getId());
		pickFpo.setLocationGroupId(locationGroupId);
		pickFpo.setCustomFieldMap(LogicCustomField.createCustomFieldMap(logicCustomField.getCustomFieldValues(RecordTypeConst.PICK, true)));
		pickFpo = getNewPickNumber(pickFpo, orderId, orderTypeId);

		return pickFpo;
	}

	/**
	 * Takes the scheduled date and location group from the order: SO and PO use the first ship
	 * date, TO its scheduled date, WO its scheduled date. Other types get the current time and
	 * group 0.
	 */
	private int createNewPick(int orderTypeId, int orderId, int pickType) {
		Date dateScheduled;
		int locationGroupId;
		OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
		switch(orderType) {
			case SO:
				SalesOrderFpo soFpo = getSoRepository().findById(orderId);
				dateScheduled = soFpo.getDateFirstShip();
				locationGroupId = soFpo.getLocationGroupId();
				break;
			case PO:
				PurchaseOrderFpo poFpo = getPoRepository().findById(orderId);
				dateScheduled = poFpo.getDateFirstShip();
				locationGroupId = poFpo.getLocationGroupId();
				break;
			case TO:
				XoFpo toRecord = getXoRepository().findById(orderId);
				dateScheduled = toRecord.getDateScheduled();
				// A TO pick belongs to the sending group when the owner is the sender, otherwise
				// to the ship-to group.
				locationGroupId = toRecord.isOwnerIsFrom() ? toRecord.getFromLGId() : toRecord.getShipToLGId();
				break;
			case WO:
				WorkOrderFpo woFPO = getWorkOrderRepository().findById(orderId);
				dateScheduled = woFPO.getDateScheduled();
				locationGroupId = woFPO.getLocationGroupId();
				break;
			default:
				dateScheduled = Calendar.getInstance().getTime();
				locationGroupId = 0;
				break;
		}
		return createNewPick(orderTypeId, orderId, dateScheduled, pickType,locationGroupId);
	}

	/**
	 * Renumbers a pick after its items have moved. A pick linked to no order is deleted and null
	 * returned, so callers must check; a pick of one order is numbered by correctPickNumber; a
	 * pick spanning several orders becomes a group pick numbered G plus the pick id the query
	 * reports.
	 */
	private PickFpo getNewPickNumber(PickFpo pickFpo) {
		NewPickIdForOrderTransformer pickInfoObject = getPickRepository().findNewPickIdForOrder(pickFpo.getId());
		if (pickInfoObject == null || pickInfoObject.getOrderCount() == 0) {
			deleteAndFireEvent(pickFpo);
			return null;

		} else if (pickInfoObject.getOrderCount() == 1) {
				pickFpo = correctPickNumber(pickFpo, pickInfoObject.getMaxOrderId(), pickInfoObject.getMaxOrderTypeId());
		} else {
			pickFpo.setNum("G" + pickInfoObject.getPickId());
		}

		return pickFpo;
	}

	/**
	 * Numbers a pick after its order, as the order type's short name plus the order number, or G
	 * plus the pick id for other types. When the order already has other non-group picks, the
	 * highest of their numbers is found and incremented, and the pick is saved.
	 */
	@FbReadOnlyTransactional
	public PickFpo getNewPickNumber(PickFpo pickFpo, int orderId, int orderTypeId) {
		// GETS ORDER NUMBER, PREFIXED WITH THE ORDER TYPE'S SHORT NAME
		String orderNumber;
		OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
		switch (orderType) {
			case SO:
				SalesOrderFpo soFpo = getSoRepository().findById(orderId);
				orderNumber = OrderTypeConst.SO.getShortName() + soFpo.getNum();
				break;
			case PO:
				PurchaseOrderFpo poFpo = getPoRepository().findById(orderId);
				orderNumber = OrderTypeConst.PO.getShortName() + poFpo.getNum();
				break;
			case TO:
				XoFpo toRecord = getXoRepository().findById(orderId);
				orderNumber = OrderTypeConst.TO.getShortName() + toRecord.getNum();
				break;
			case WO:
				WorkOrderFpo woFPO = getWorkOrderRepository().findById(orderId);
				orderNumber = OrderTypeConst.WO.getShortName() + woFPO.getNum();
				break;
			default:
				orderNumber = "G" + pickFpo.getId();
				break;
		}

		pickFpo.setNum(orderNumber);
		
		List<PickFpo> pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(orderId, orderTypeId);
		
		String oldNumber2;

		// E.g. for an order numbered N whose only other pick is numbered N, the new pick becomes
		// N-02; with N and N-02 present it becomes N-03.
		if (pickFpoList.size() > 0) {
			oldNumber2 = "";

			// Besides group numbers, the pick being numbered is also skipped, so renumbering a
			// saved pick never counts itself.
			for (PickFpo tempPickFpo : pickFpoList) {
				// EXCLUDE GROUPED PICK NUMBERS
				if (tempPickFpo.getNum().startsWith("G") || tempPickFpo.getId() == pickFpo.getId()) {
					continue;
				}

				// An existing pick carrying the bare order number counts as -01, so the next
				// suffix is -02.
				if (oldNumber2.length() < 1 && orderNumber.equals(tempPickFpo.getNum())) {
					oldNumber2 = tempPickFpo.getNum() + "-01";
				} else if (oldNumber2.length() < 1) {
					oldNumber2 = tempPickFpo.getNum();
				} else {
					// Only numbers at least as long as the current best are compared; a number not
					// ending in a dash and two digits becomes the best with -01 appended.
					if (tempPickFpo.getNum().length() >= oldNumber2.length()) {
						// FIND BEGINNING OF END DIGITS
						int lastIndex = tempPickFpo.getNum().lastIndexOf('-');
						if (lastIndex != tempPickFpo.getNum().length() - 3) {
							oldNumber2 = tempPickFpo.getNum() + "-01";
						} else {
							int lastIndex2 = oldNumber2.lastIndexOf('-');
							// When both end in a dash and two digits the larger suffix wins, e.g.
							// -07 beats -03; if the current best lacks such a suffix the newcomer
							// replaces it.
							if (oldNumber2.length() > 2 && lastIndex2 == oldNumber2.length() - 3) {
								String endChars = tempPickFpo.getNum().substring(lastIndex + 1);
								int endNumbers = Integer.parseInt(endChars);

								String endChars2 = oldNumber2.substring(lastIndex2 + 1);
								int endNumbers2 = Integer.parseInt(endChars2);

								if (endNumbers2 < endNumbers) {
									oldNumber2 = tempPickFpo.getNum();
								}
							} else {
								oldNumber2 = tempPickFpo.getNum();
							}
						}
					}
				}
			}

			// No usable existing number leaves the bare order number in place.
			if (oldNumber2.length() > 0) {
				pickFpo.setNum(incrementPickNumber(oldNumber2));
			}
		}

		// check to make sure that the pick number we have is not a duplicate number.
		PickFpo pickFpoDuplicate = getPickRepository().findByNum(pickFpo.getNum());
		// A number already held by another pick aborts with a duplicate error instead of saving a
		// second pick with it.
		if (pickFpoDuplicate != null && pickFpoDuplicate.getId() != pickFpo.getId()) {
			throw new ExceptionMainFree(CodeObjectConst.PICK, CodeErrorConst.DB_DUPLICATE, pickFpo.getNum());
		}

		// A pick without an id is new; only new picks get a creation entry in their order's
		// history.
		boolean isNewPick = pickFpo.getId() < 1;
		pickFpo = saveAndFireEvent(pickFpo);
		if (isNewPick) {
			logicOrderHistory.createOrderHistory(orderTypeId, orderId, MessageFormat.format("Pick ({0}) Created", pickFpo.getNum()), RecordTypeConst.PICK.getId(), pickFpo.getId());
		}

		return pickFpo;
	}

	/**
	 * Appends -01 to a number without a two-digit suffix after its last dash, otherwise raises the
	 * suffix: -01 becomes -02, -08 becomes -09, -09 becomes -10 and -99 becomes -100.
	 */
	private String incrementPickNumber(String pickNum) {
		// FIND LAST INSTANCE OF "-"
		int lastIndex = pickNum.lastIndexOf('-');

		// IF NOT FOUND OR IS NOT THE THIRD VALUE FROM THE RIGHT, ADD A "-01"
		if (lastIndex != pickNum.length() - 3 || lastIndex == -1) {
			pickNum = pickNum + "-01";
		} else {
			String endChars = pickNum.substring(lastIndex + 1);
			int endNumbers = Integer.parseInt(endChars);
			if (endNumbers < 9) {
				pickNum = pickNum.substring(0, lastIndex) + "-0" + (endNumbers + 1);
			} else {
				pickNum = pickNum.substring(0, lastIndex) + "-" + (endNumbers + 1);
			}
		}
		return pickNum;
	}

	/**
	 * Gives the pick the bare order number only when that order has exactly one pick; otherwise
	 * the pick is returned unchanged and unsaved.
	 */
	private PickFpo correctPickNumber(PickFpo pickFpo, int orderId, int orderTypeId) {
		// ASSIGNS A NEW NUMBER TO A PICK RECORD BASED ITS ASSOCIATED ORDER (SO,PO,TO,WO)

		List<PickFpo> pickList = getPickRepository().findByOrderIdAndOrderTypeId(orderId, orderTypeId);
		if (pickList.size() != 1) {
			return pickFpo;
		}

		// GET ORDER NUMBER
		switch (OrderTypeConst.getConstant(orderTypeId)) {
			case SO:
				SalesOrderFpo soFpo = getSoRepository().findById(orderId);
				pickFpo.setNum(OrderTypeConst.SO.getShortName() + soFpo.getNum());
				break;
			case PO:
				PurchaseOrderFpo poFpo = getPoRepository().findById(orderId);
				pickFpo.setNum(OrderTypeConst.PO.getShortName() + poFpo.getNum());
				break;
			case TO:
				XoFpo xoFpo = getXoRepository().findById(orderId);
				pickFpo.setNum(OrderTypeConst.TO.getShortName() + xoFpo.getNum());
				break;
			case WO:
				WorkOrderFpo woFpo = getWorkOrderRepository().findById(orderId);
				pickFpo.setNum(OrderTypeConst.WO.getShortName() + woFpo.getNum());
				break;
			default:
				pickFpo.setNum("G" + pickFpo.getId());
				break;
		}

		pickFpo = saveAndFireEvent(pickFpo);
		return pickFpo;
	}

	/**
	 * Picks candidates in the date range and passes them to the size-limited grouping. Style 0
	 * takes single-item picks whose order has just that one pick, style 1 takes the multi-item
	 * candidates from the repository, and any other style groups nothing and returns 0.
	 */
	@FbTransactional
	public int groupPicks(Date fromDate, Date toDate, int groupStyle, int maxOrders) throws FBException {
		List<Integer> pickIdList = new ArrayList<>();
		switch (groupStyle) {
			case 0: // Group Single Order Single Item Picks
				for (SingleItemPickTransformer data : getPickRepository().findSingleItemPickGroups(fromDate, toDate)) {
					List<PickFpo> pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(data.getOrderId(), data.getOrderTypeId());
					if (pickFpoList.size() == 1) {
						pickIdList.add(data.getPickId());
					}
				}
				break;

			case 1: // Group Multi Item Picks
				for (PickFpo pickFpo : getPickRepository().findMultiItemPickGroups(fromDate, toDate)) {
					pickIdList.add(pickFpo.getId());
				}
				break;

			case 2:
			default:
				return 0;
		}

		return groupPicks(pickIdList, maxOrders);
	}

	/**
	 * Buckets groupable picks by type and status, then packs each bucket first-fit so a group's
	 * summed order count stays within maxOrders. E.g. with a limit of 5 and counts 3, 2 and 4 the
	 * groups are {3, 2} and {4}; a pick over the limit by itself still starts its own group.
	 */
	@FbTransactional
	public int groupPicks(List<Integer> pickIdList, Integer maxOrders) throws FBException {
		HashMap<String, ArrayList<Object[]>> groups = new HashMap<>();

		for (GroupablePickTransformer data : getPickRepository().findGroupablePicks(pickIdList)) {
			if (groups.containsKey(data.getTypeId() + ":" + data.getStatusId())) {
				ArrayList<Object[]> picks = groups.get(data.getTypeId() + ":" + data.getStatusId());
				boolean foundFit = false;
				for (Object[] o : picks) {
					int totalCount = (Integer) o[1];
					if (totalCount + data.getCountPickItemOrderId() > maxOrders) {
						continue;
					}
					foundFit = true;

					ArrayList<Integer> tempIdList = (ArrayList<Integer>) o[0];
					tempIdList.add(data.getPickId());
					totalCount += data.getCountPickItemOrderId();

					// The grown group is moved to the end of the bucket list, so later picks try
					// the groups in that new order.
					picks.remove(o);
					picks.add(new Object[] {tempIdList, totalCount});
					break;
				}

				if (!foundFit) {
					ArrayList<Integer> tempIdList = new ArrayList<>();
					tempIdList.add(data.getPickId());

					picks.add(new Object[] {
						tempIdList, data.getCountPickItemOrderId()
					});
				}

				groups.put(data.getTypeId() + ":" + data.getStatusId(), picks);
			} else {
				ArrayList<Object[]> pickList = new ArrayList<>();
				ArrayList<Integer> tempIdList = new ArrayList<>();
				tempIdList.add(data.getPickId());

				pickList.add(new Object[] {
					tempIdList, data.getCountPickItemOrderId()
				});
				groups.put(data.getTypeId() + ":" + data.getStatusId(), pickList);
			}
		}

		int returnInt = 0;
		// Each group is merged in turn; the id returned is that of the last group merged.
		for (ArrayList<Object[]> firstList : groups.values()) {
			for (Object[] o : firstList) {
				ArrayList<Integer> tempIDs = (ArrayList<Integer>) o[0];
				returnInt = groupPicks(tempIDs);
			}
		}

		return returnInt;
	}

	/**
	 * Merges picks into the first one listed. Every pick must be at most STARTED, and each later
	 * pick must share the first one's status and type, or the merge throws.
	 */
	private int groupPicks(ArrayList<Integer> pickIdList) throws FBException {
		PickFpo mainPick = null;

		int statusId = 0;
		int typeId = 0;
		int i = 0;

		ArrayList<String> orderList = new ArrayList<>();
		for (Integer pickId : pickIdList) {
			i++;
			PickFpo pickFpo = getPickRepository().findById(pickId);
			if (pickFpo.getStatusId() > PickStatusConst.STARTED.getId()) {
				throw new FBException("Pick Status must NOT be Committed or Finished.");
			}
			if (mainPick == null) {
				mainPick = pickFpo;
				// The surviving pick is stamped as created now.
				mainPick.setDateCreated(Calendar.getInstance().getTime());
				statusId = mainPick.getStatusId();
				typeId = mainPick.getTypeId();
				continue;
			}

			if (statusId != pickFpo.getStatusId()) {
				throw new FBException("Picks do not have the same Status.");
			}
			if (typeId != pickFpo.getTypeId()) {
				throw new FBException("Picks do not have the same Type.");
			}

			// The surviving pick takes the highest priority and the earliest scheduled and start
			// dates among the merged picks.
			if (pickFpo.getPriority() > mainPick.getPriority()) {
				mainPick.setPriority(pickFpo.getPriority());
			}

			if (pickFpo.getDateScheduled().before(mainPick.getDateScheduled())) {
				mainPick.setDateScheduled(pickFpo.getDateScheduled());
			}

			if (pickFpo.getDateStarted() != null) {
				if (mainPick.getDateStarted() == null) {
					mainPick.setDateStarted(pickFpo.getDateStarted());
				} else if (pickFpo.getDateStarted().before(mainPick.getDateStarted())) {
					mainPick.setDateStarted(pickFpo.getDateStarted());
				}
			}

			// Every item of a merged pick moves to the surviving pick with a slot equal to its old
			// pick's position in the list, e.g. items of the third pick get slot 3; the merged
			// pick and its memos are then deleted.
			List<PickItemFpo> pickItemRecs = getPickItemRepository().findAllByPickId(pickFpo.getId());
			for (PickItemFpo pickItemFpo : pickItemRecs) {

				pickItemFpo.setPickId(mainPick.getId());
				pickItemFpo.setSlotNum(i);
				pickItemFpo = getPickItemRepository().save(pickItemFpo);

				String orderStr = pickItemFpo.getOrderTypeId() + ":" + pickItemFpo.getOrderId();
				if (!orderList.contains(orderStr)) {
					orderList.add(orderStr);
				}
			}

			logicMemo.deleteMemos(RecordTypeConst.PICK, pickId);
			deleteAndFireEvent(pickFpo);
		}

		// Renumbering turns the surviving pick into a G number when it now spans several orders; 0
		// is returned if it was deleted for having no order.
		if (mainPick != null) {
			mainPick = getNewPickNumber(mainPick);
			if (mainPick != null) {
				mainPick = saveAndFireEvent(mainPick);
				return mainPick.getId();
			}
		}

		return 0;
	}

	/**
	 * Raises each listed pick to newStatusId and leaves picks already at or above it alone.
	 * Returns the changed ids under ListPickIDs and the numbers of picks released for printing
	 * under ListPickNums.
	 */
	@FbTransactional
	public Map<String, Object> saveMassPicks(List<Integer> pickIdList, Integer newStatusId) throws FbiException {
		List<Integer> modifiedIdList = new ArrayList<>();
		List<String> printableNumList = new ArrayList<>();

		for (Integer pickId : pickIdList) {
			Pick pick = getPick(pickId);
			int oldPickStatus = pick.getStatusID();
			if (oldPickStatus < newStatusId) {
				// Crossing into committed first assigns tags through the suggestion logic, so
				// saving commits the suggested stock.
				if (oldPickStatus < PickStatusConst.COMMITTED.getId() && newStatusId >= PickStatusConst.COMMITTED.getId()) {
					// Fetching all new values
					HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick);
					HashMap<String, HashMap<Integer, Integer>> defaultLocHash = getDefaultLocationList(pick);
					HashMap<String, ArrayList<LocationInfo>> preferredTagList = getPreferredTagList(pick);

					// Getting new value for item list and setting it
					ArrayList<PickItem> newItems = getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(), pickLocations, defaultLocHash, preferredTagList, getPickItemPreference(pick));
					pick.setItemsList(newItems);
				} else if (oldPickStatus < PickStatusConst.STARTED.getId()) {
					// Otherwise a pick still below started has its item statuses reassessed and
					// its number added to the printable list.
					HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick);
					PickItemAssignment.updateItemStatus(pick, pickLocations, pick.getLocationGroupID(), true);
					printableNumList.add(pick.getPickNum());
				}
				// With the assign-on-finish property on, finishing makes the current user the
				// pick's user.
				if (SystemPropertyConst.PICK_ASSIGN_USER_ON_FINISH.getBoolean() && newStatusId == PickStatusConst.FINISHED.getId()) {
					pick.setUserId(getUserID());
				}

				pick.setStatusID(newStatusId);
				savePick(pick);
				modifiedIdList.add(pickId);
			}
		}
		HashMap<String, Object> returnPicks = new HashMap<>();
		returnPicks.put("ListPickIDs", modifiedIdList);
		returnPicks.put("ListPickNums", printableNumList);
		return returnPicks;
	}

	/**
	 * Maps each item id to whether the general tag search may run for it; getSuggestedTags reads a
	 * null value as yes. A null pick gives an empty map.
	 */
	@FbReadOnlyTransactional
	public HashMap<Integer, Boolean> getPickItemPreference(Pick pick) {
		HashMap<Integer, Boolean> preferenceMap = new HashMap<>();
		if (pick == null) {
			return preferenceMap;
		}

		for (PickItem item : pick.getItemsList()) {
			if (item.getOrderTypeID() == 30) {
				// For order type id 30 the value is the inverse of the BOM's pick-from-location
				// flag, reached through the work order and its MO item; a missing BOM falls back
				// to a fresh BomFpo's default.
				BomFpo bom = getBomRepository().findById(getManufactureOrderItemRepository().findById(getWorkOrderRepository().findById(item.getOrderID()).getMoItemId()).getBomId());
				if (bom == null) {
					bom = new BomFpo();
				}
				preferenceMap.put(item.getPickItemID(), !bom.isPickFromLocation());
			} else {
				preferenceMap.put(item.getPickItemID(), null);
			}
		}
		return preferenceMap;
	}

	/**
	 * Searches picks within the user's location groups and pages by distinct pick number: a pick
	 * number counts toward listCount when first met and is kept only if its index falls in [start,
	 * start + count). The total returned is the count of distinct pick numbers, and the kept picks
	 * come out ordered by pick number through the TreeMap.
	 */
	@FbReadOnlyTransactional
	public SearchResults<PickSearch> getPickSearchList(
			int start,
			int count,
			String pickNum,
			String orderNum,
			String orderType,
			String orderValue,
			String orderCarrier,
			int orderCarrierServiceId,
			String pickType,
			String pickStatus,
			String priority,
			Date startDate,
			Date endDate,
			String user,
			boolean fulfillable,
			boolean fulfillableEntirely,
			String locationGroupName,
			String partNum,
			String partDescription,
			boolean pickFulfillable,
			List<CustomField> customFieldList) {

		Map<String, PickSearch> searchListMap = new TreeMap<>();
		Integer[] userLocationGroups = logicLocationGroup.getUserLocationGroups();
		List<PickSearchTransformer> dataList = getPickRepository().getPickSearchList(
				pickNum,
				orderNum,
				orderType,
				orderValue,
				orderCarrier,
				orderCarrierServiceId,
				pickType,
				pickStatus,
				priority,
				startDate,
				endDate,
				user,
				fulfillable,
				fulfillableEntirely,
				locationGroupName,
				partNum,
				partDescription,
				userLocationGroups,
				customFieldList
				);
		Set<Integer> partialList = null;
		Set<Integer> completelyList = null;
		Set<String> outOfRangePicks = new HashSet<>();

		// Fulfillability sets are fetched only when requested and there are rows; without them no
		// finish flag is set.
		if (!Util.isEmpty(dataList) && pickFulfillable) {
			partialList = getPickRepository().getFulfillableIds(userLocationGroups);
			completelyList = getPickRepository().getEntirelyFulfillableIds(userLocationGroups);
		}

		int listCount = 0;
		for (PickSearchTransformer transformer : dataList) {
			String rsPickNum = transformer.getPickNum();
			String rsOrderType = transformer.getPickOrderTypeName();
			int rsOrderTypeId = transformer.getPickOrderTypeId();
			String rsOrderNum = getValueByOrderType(transformer, rsOrderType, "orderNumber");
			String rsOrderValue = getValueByOrderType(transformer, rsOrderType, "orderValue");
			String rsOrderCarrier = "";
			// WO rows have no carrier column, so an empty carrier is used for them.
			if (rsOrderTypeId != OrderTypeConst.WO.getId()) {
				rsOrderCarrier = getValueByOrderType(transformer, rsOrderType, "orderCarrier");
			}

			// Further rows of a pick already on the page append their order, value and carrier,
			// separated by commas.
			if (searchListMap.containsKey(rsPickNum)) {
				PickSearch pick = searchListMap.get(rsPickNum);
				pick.setOrderNum(pick.getOrderNum() + ", " + rsOrderType + rsOrderNum);
				pick.setOrderValue(pick.getOrderValue() + ", " + rsOrderValue);
				pick.setCarrier(pick.getCarrier() + ", " + rsOrderCarrier);
				searchListMap.put(rsPickNum, pick);
			} else {
				// Picks outside the page are remembered so their further rows are skipped without
				// being counted again.
				if (!outOfRangePicks.contains(rsPickNum)) {
					int currentIndex = listCount++;
					if (!(currentIndex >= start) || !(currentIndex < start + count)) {
						outOfRangePicks.add(rsPickNum);
						continue;
					}

					int rsPickId = transformer.getPickId();
					String rsPickStatus = transformer.getPickStatusName();
					String rsPriority = transformer.getPickPriorityName();
					Date rsDateScheduled = transformer.getPickDateScheduled();

					PickSearch pick = new PickSearchImpl();
					pick.setId(rsPickId);
					pick.setPickNum(rsPickNum);
					pick.setPickStatus(rsPickStatus);
					pick.setPriority(rsPriority);
					pick.setDateScheduled(rsDateScheduled);
					pick.setOrderNum(rsOrderType + rsOrderNum);
					pick.setOrderValue(rsOrderValue);
					pick.setCarrier(rsOrderCarrier);
					pick.setUserName(transformer.getPickUserName());

					// Entirely fulfillable wins over partly fulfillable, which wins over an
					// already finished status; any other pick gets NONE.
					if (completelyList != null && partialList != null) {
						// Get the finish const.
						if (completelyList.contains(pick.getId())) {
							pick.setPickFinishConst(PickFinishConst.ALL);
						} else if (partialList.contains(pick.getId())) {
							pick.setPickFinishConst(PickFinishConst.SOMETHING);
						} else if (pick.getPickStatus().equalsIgnoreCase(PickStatusConst.FINISHED.getName())) {
							pick.setPickFinishConst(PickFinishConst.FINISHED);
						} else {
							pick.setPickFinishConst(PickFinishConst.NONE);
						}
					}
					searchListMap.put(rsPickNum, pick);
				}
			}
		}
		return new SearchResults<>(listCount, new ArrayList<>(searchListMap.values()));
	}
	
	/**
	 * Reads the transformer column for the upper-cased order type name; unknown types or columns,
	 * and null values, give an empty string. WO has no carrier column.
	 */
	private String getValueByOrderType(PickSearchTransformer transformer, String rsOrderType, String columnName){

		String returnValue = "";
		if ("orderNumber".equalsIgnoreCase(columnName)) {
			switch (rsOrderType.toUpperCase(Locale.getDefault())) {
				case "PO":
					returnValue = transformer.getPoNumber();
					break;
				case "SO":
					returnValue = transformer.getSoNumber();
					break;
				case "WO":
					returnValue = transformer.getWoNumber();
					break;
				case "TO":
					returnValue = transformer.getToNumber();
					break;
						
			}
		} else if ("orderValue".equalsIgnoreCase(columnName)) {
			switch (rsOrderType.toUpperCase(Locale.getDefault())) {
				case "PO":
					returnValue = transformer.getPoVendorContact();
					break;
	
				case "SO":
					returnValue = transformer.getSoCustomerContact();
					break;
	
				case "WO":
					returnValue = transformer.getMoItemDescription();
					break;
	
				case "TO":
					returnValue = transformer.getToFromLocationToDestinationLocation();
					break;
				
			}
		} else if ("orderCarrier".equalsIgnoreCase(columnName)) {
			switch (rsOrderType.toUpperCase(Locale.getDefault())) {
				case "PO":
					returnValue = transformer.getPoCarrierName();
					break;
				case "SO":
					returnValue = transformer.getSoCarrierName();
					break;
				case "TO":
					returnValue = transformer.getToCarrierName();
					break;
				
			}
		}
		
		if (returnValue == null) {
			returnValue = "";
		}

		return returnValue;
	}

	/**
	 * Turns the location query rows for one part into LocationInfo entries, one per location and
	 * location group pair in first-seen order, each listing every tag row of that pair. Tracked
	 * tags are also put into tagMap for the caller's batched tracking load.
	 */
	private ArrayList<LocationInfo> getLocationList(int partId, Integer[] locationGroupIds, List<Long> tagIdList, int locationID, Map<Integer, Location> locationMap, Map<Long, Tag> tagMap) throws FbiException {

		List<LocationInfoTransformer> locationDataList = getLocationRepository().findLocationListForPickItems(partId, locationGroupIds, tagIdList, locationID);

		HashMap<String, ArrayList<Tag>> tags = new HashMap<>();

		ArrayList<LocationInfo> locations = new ArrayList<>();

		for (LocationInfoTransformer transformer : locationDataList) {
			Tag tag = objectManager.getTag(transformer.getTagId(), false, locationMap, false);

			if (tag.isTracking()) {
				tagMap.put(tag.getTagID(), tag);
			}

			int locationId = transformer.getLocationId();
			int locationGroupId = transformer.getLocationGroupId();

			// An empty list marks a pair seen for the first time, so its LocationInfo is created
			// around that same list, which keeps receiving the pair's later tags.
			ArrayList<Tag> tagList = tags.computeIfAbsent(locationId + "-" + locationGroupId, k -> new ArrayList<>());
			if (tagList.isEmpty()) {
				LocationInfo data = new LocationInfoImpl();
				data.setLocationID(locationId);
				data.setLocationName(transformer.getLocationName());
				data.setSortOrder(transformer.getLocationSortOrder());
				data.setLocationGroupID(locationGroupId);
				data.setLocationGroupName(transformer.getLocationGroupName());
				// The entry's tag id is the location's own location tag, looked up once per pair.
				data.setTagID(getTagRepository().findLocationTag(locationId).getLongId());
				data.setTagList(tagList);
				locations.add(data);
			}
			tagList.add(tag);
		}
		return locations;
	}

	/**
	 * Applies memo edits and deletions before saving the pick.
	 */
	@FbTransactional
	public void savePickAndMemos(Pick pick, MemoFpo[] memos, MemoFpo[] deletes) throws FbiException {
		logicMemo.updateMemos(memos, deletes, RecordTypeConst.PICK, pick.getPickID());
		savePick(pick);
	}

	/**
	 * Saves a client-side pick: header first, then each item reconciled with its stored row,
	 * stored rows the pick no longer lists deleted, and items newly marked finished completed.
	 * Unexpected errors are logged and wrapped as a pick save error with the original message
	 * appended.
	 */
	@FbTransactional
	public void savePick(Pick pick) throws FbiException {
		try {
			PickFpo pickFpo = updatePickFpo(pick);
			pickFpo = saveAndFireEvent(pickFpo);

			// Stored items are read before reconciling; manipulatePickItem takes each listed
			// item's row out of this list, leaving only rows to delete.
			List<PickItemFpo> oldPickItems = getPickItemRepository().findAllByPickId(pick.getPickID());
			Map<String, Object[]> orders = new HashMap<>();
			List<Integer> itemsToShip = new ArrayList<>();
			List<PickItem> finishItemList = new ArrayList<>();

			updatePickItems(pick, pickFpo, oldPickItems, finishItemList, orders, itemsToShip);

			// The client's status is set here, but updatePickStatus below replaces it with one
			// derived from the items.
			pickFpo.setStatusId(pick.getStatusID());

			// Only PICK-type picks hand their newly finished items to shipping.
			if (pickFpo.getTypeId() == PickTypeConst.PICK.getId() && itemsToShip.size() > 0) {
				logicShipping.pickToShip(pickFpo, new ArrayList<>(itemsToShip));
			}

			pickFpo = updatePickStatus(pickFpo);

			// Every SO, PO and TO named by the pick's items has its status refreshed; WO orders
			// are skipped and an unknown order type fails the save.
			for (Object[] order : orders.values()) {
				int orderTypeId = (Integer) order[0];
				int orderId = (Integer) order[1];
				switch (OrderTypeConst.getConstant(orderTypeId)) {
					case SO:
						logicSalesOrder.updateStatus(orderId);
						break;
					case PO:
						logicPurchaseOrder.updateStatus(orderId);
						break;
					case TO:
						logicTransferOrder.updateStatus(orderId);
						break;
					case WO:
						break;
					default:
						throw new FbiException(FbiMessage.PICK_ORDER_TYPE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.PICK_ORDER_TYPE_ERROR, pickFpo.getNum()));
				}
			}
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			FBLogger.error(e.getMessage(), e);
			throw new FbiException(FbiMessage.PICK_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.PICK_SAVE_ERROR) + "\n" + e.getMessage(), e);
		}
	}

	/**
	 * Copies the header fields from the client pick onto the stored row, failing with a refresh
	 * hint when the row is gone.
	 */
	private PickFpo updatePickFpo(Pick pick) throws FbiException {
		PickFpo pickFpo = getPickRepository().findById(pick.getPickID());
		if (pickFpo == null) {
			throw new FbiException(FbiMessage.PICK_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PICK_NOT_FOUND, pick.getPickNum()) + "\n"
					+ "Refresh your list of picks and reload this Pick.\n" + "This Pick may have been grouped or split by another\n" + "user and may have a different Pick number.");
		}
		pickFpo.setDateScheduled(pick.getDateScheduled());
		pickFpo.setNum(pick.getPickNum());
		pickFpo.setPriority(pick.getPriorityID());
		pickFpo.setLocationGroupId(pick.getLocationGroupID());
		pickFpo.setTypeId(pick.getTypeID());
		pickFpo.setDateStarted(pick.getDateStarted());
		pickFpo.setDateFinished(pick.getDateFinished());
		// The user is the given user id when positive, else the user found by the given name, else
		// the current user.
		if (pick.getUserId() > 0) {
			pickFpo.setUserId(pick.getUserId());
		} else if (!Util.isEmpty(pick.getUserName())) {
			SysUserFpo sysUserFpo = CacheListType.USER.getByProperty(pick.getUserName(), SysUserFpo::getUserName);
			if (sysUserFpo == null) {
				pickFpo.setUserId(getUserID());
			} else {
				pickFpo.setUserId(sysUserFpo.getId());
			}
		} else {
			pickFpo.setUserId(getUserID());
		}

		// Start and finish dates are stamped when the stored status first reaches started or
		// finished.
		if (pickFpo.getStatusId() < PickStatusConst.STARTED.getId() && pick.getStatusID() >= PickStatusConst.STARTED.getId()) {
			pickFpo.setDateStarted(Calendar.getInstance().getTime());
		}
		
		if (pickFpo.getStatusId() < PickStatusConst.FINISHED.getId() && pick.getStatusID() >= PickStatusConst.FINISHED.getId()) {
			pickFpo.setDateFinished(Calendar.getInstance().getTime());

			// Need to make sure everything is finished at this point in order to finish the pick.
			for (PickItem pickItem : pick.getItemsList()) {
				// Reaching finished also marks every finishable item finished, so the item save
				// that follows completes them.
				if (pickItem.isFinishable()) {
					pickItem.setStatus(PickItemStatusConst.FINISHED);
				}
			}
		}

		pickFpo.setCustomFieldMap(pick.getCustomFieldMap());
		return pickFpo;
	}

	/**
	 * Recomputes and saves the status of each pick id in the set.
	 */
	@FbTransactional
	public void updatePicksStatus(Set<Integer> editedPickIdList) {
		for (Integer pickId : editedPickIdList) {
			updatePickStatus(pickId);
		}
	}

	private void updatePickStatus(int pickId) {
		PickFpo pickFpo = getPickRepository().findById(pickId);

		updatePickStatus(pickFpo);
	}

	/**
	 * Derives the header status from its items and saves it. All items finished, or no items at
	 * all, gives FINISHED; otherwise the highest status id among unfinished items decides, with
	 * COMMITTED and STARTED carried across and anything else giving ENTERED. A null pick returns
	 * null.
	 */
	private PickFpo updatePickStatus(PickFpo pickFpo) {

		if (pickFpo == null) {
			return null;
		}

		boolean notFinished = false;
		int greatestStatus = PickStatusConst.ENTERED.getId();
		for (PickItemFpo pickItemFpo : getPickItemRepository().findAllByPickId(pickFpo.getId())) {
			PartSearchImpl partSearch = CacheListType.PART.getFbData(pickItemFpo.getPartId());
			// A non-inventory item on a pick stored as STARTED raises the working value to the
			// pick STARTED id before the item statuses are compared.
			if (partSearch != null &&
					partSearch.getTypeID() == PartTypeConst.NON_INVENTORY.getId() &&
					greatestStatus < PickStatusConst.STARTED.getId() &&
					pickFpo.getStatusId() == PickStatusConst.STARTED.getId()) {
				greatestStatus = PickStatusConst.STARTED.getId();
			}

			if (pickItemFpo.getStatusId() != PickItemStatusConst.FINISHED.getId()) {
				notFinished = true;
				if (greatestStatus < pickItemFpo.getStatusId()) {
					greatestStatus = pickItemFpo.getStatusId();
				}
			}
		}

		if (!notFinished) {
			pickFpo.setStatusId(PickStatusConst.FINISHED.getId());
		} else {
			switch (PickItemStatusConst.getConst(greatestStatus)) {
				case COMMITTED: {
					pickFpo.setStatusId(PickStatusConst.COMMITTED.getId());
					break;
				}
				case STARTED: {
					pickFpo.setStatusId(PickStatusConst.STARTED.getId());
					break;
				}
				default: {
					pickFpo.setStatusId(PickStatusConst.ENTERED.getId());
					break;
				}
			}
		}
		// Missing start and finish dates are stamped to match the derived status.
		if (pickFpo.getStatusId() >= PickStatusConst.STARTED.getId() && pickFpo.getDateStarted() == null) {
			pickFpo.setDateStarted(Calendar.getInstance().getTime());
		}
		if (pickFpo.getStatusId() >= PickStatusConst.FINISHED.getId() && pickFpo.getDateFinished() == null) {
			pickFpo.setDateFinished(Calendar.getInstance().getTime());
		}

		return saveAndFireEvent(pickFpo);
	}

	/**
	 * Reconciles every client item first, so manipulatePickItem can take each listed row out of
	 * oldPickItems; the rows left are ones the client removed.
	 */
	private void updatePickItems(Pick pick, PickFpo pickFpo, List<PickItemFpo> oldPickItems, List<PickItem> finishItemList, Map<String, Object[]> orders, List<Integer> itemsToShip) throws Exception {

		for (PickItem item : pick.getItemsList()) {
			finishItemList = manipulatePickItem(item, oldPickItems, orders, pickFpo);
		}

		// DELETE LEFTOVER ITEMS IN DATABASE
		for (PickItemFpo pickItemFpo : oldPickItems) {

			// Removed rows that were committed lose their tracking links, if tracked, and release
			// their committed stock before deletion.
			if (pickItemFpo.getStatusId() == PickItemStatusConst.COMMITTED.getId()) {

				if (CacheListType.PART.getFbData(pickItemFpo.getPartId()).hasTracking()) {
					TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.PICK_ITEM, pickItemFpo.getId(), getEveModule());
				}

				logicInventory.uncommitInventory(pickItemFpo.getTagId(), pickItemFpo.getQty(), pickItemFpo.getUomId(), RecordTypeConst.PICK_ITEM, pickItemFpo.getId());
			}
			getPickItemRepository().delete(pickItemFpo);
		}

		// Items asked to finish were stored as committed by manipulatePickItem, so their reloaded
		// rows are below finished and finishPickItem completes them here.
		for (PickItem pickItem : pick.getItemsList()) {

			PickItemFpo itemRec = getPickItemRepository().findById(pickItem.getPickItemID());
			if (pickItem.getStatus() == PickItemStatusConst.FINISHED && itemRec != null && itemRec.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
				finishPickItem(pickItem, itemRec, itemsToShip, pickFpo, finishItemList);
			}
		}
	}

	/**
	 * Completes one item whose status id is at least COMMITTED's, or whose part is non-inventory.
	 * An item already finished in storage is left alone, and the row is saved even when the item
	 * does not qualify.
	 */
	private void finishPickItem(PickItem item, PickItemFpo pickItemFpo, List<Integer> itemsToShip, PickFpo pickFpo, List<PickItem> finishItemList) throws Exception {
		if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
			return;
		}
		if (item.getStatus().getId() >= PickItemStatusConst.COMMITTED.getId() || finishItemList.contains(item) || item.getPart().getType() == PartTypeConst.NON_INVENTORY) {
			boolean moveItem = item.getPart().getType() == PartTypeConst.INVENTORY;
			boolean recommitInventory = true;

			item.setStatus(PickItemStatusConst.FINISHED);
			pickItemFpo.setStatusId(PickItemStatusConst.FINISHED.getId());

			Quantity qty = item.getQty();
			int itemUomId = item.getUOM().getUomId();
			// The finished quantity is added to the order item's picked quantity in the order
			// item's UOM; reaching the quantity to fulfill sets PICKED, else PARTIAL. E.g. 10 to
			// fulfill with 6 picked: finishing 4 gives PICKED, finishing 3 gives 9 and PARTIAL.
			switch (OrderTypeConst.getConstant(item.getOrderTypeID())) {
				case SO:
					SalesOrderItemFpo salesOrderItemFpo;
					itemsToShip.add(pickItemFpo.getId());
					salesOrderItemFpo = getSoItemRepository().findById(pickItemFpo.getSoItemId());
					if (salesOrderItemFpo.getUomId() != itemUomId) {
						qty = UOMUtil.convertQty(qty, itemUomId, salesOrderItemFpo.getUomId(), true);
					}
					salesOrderItemFpo.setQtyPicked(salesOrderItemFpo.getQtyPicked().add(qty));
					if (salesOrderItemFpo.getQtyPicked().greaterThanOrEqualTo(salesOrderItemFpo.getQtyToFulfill())) {
						salesOrderItemFpo.setStatusId(SOItemStatusConst.PICKED.getId());
					} else {
						salesOrderItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
					}

					getSoItemRepository().save(salesOrderItemFpo);
					break;
				case PO:
					itemsToShip.add(pickItemFpo.getId());
					PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(pickItemFpo.getPoItemId());
					if (poItemFpo.getUomId() != itemUomId) {
						qty = UOMUtil.convertQty(qty, itemUomId, poItemFpo.getUomId(), true);
					}
					poItemFpo.setQtyPicked(poItemFpo.getQtyPicked().add(qty));
					if (poItemFpo.getQtyPicked().greaterThanOrEqualTo(poItemFpo.getQtyToFulfill())) {
						poItemFpo.setStatusId(POItemStatusConst.PICKED.getId());
					} else {
						poItemFpo.setStatusId(POItemStatusConst.PARTIAL.getId());
					}

					getPoItemRepository().save(poItemFpo);
					break;
				case TO:
					XoFpo toRecord = getXoRepository().findById(item.getOrderID());
					XoItemFpo xoItemFpo = getXoItemRepository().findById(pickItemFpo.getXoItemId());
					if (xoItemFpo.getUomId() != itemUomId) {
						qty = UOMUtil.convertQty(qty, itemUomId, xoItemFpo.getUomId(), true);
					}

					// Shipping TOs are queued for shipment like SO and PO items.
					switch (TOTypeConst.getConstant(toRecord.getTypeId())) {
						case SHIP:
							itemsToShip.add(pickItemFpo.getId());
							xoItemFpo.setQtyPicked(xoItemFpo.getQtyPicked().add(qty));
							if (xoItemFpo.getQtyPicked().greaterThanOrEqualTo(xoItemFpo.getQtyToFulfill())) {
								xoItemFpo.setStatusId(TOItemStatusConst.PICKED.getId());
							} else {
								xoItemFpo.setStatusId(TOItemStatusConst.PARTIAL.getId());
							}

							getXoItemRepository().save(xoItemFpo);
							break;
						// Move and putaway TOs need no shipment: picked and fulfilled quantities
						// rise together, the item is FULFILLED once picked quantity reaches the
						// quantity to fulfill, and the stock is moved without being committed
						// again.
						case MOVE:
						case PUTAWAY:
							xoItemFpo.setQtyPicked(xoItemFpo.getQtyPicked().add(qty));
							xoItemFpo.setQtyFulfilled(xoItemFpo.getQtyFulfilled().add(qty));
							if (xoItemFpo.getQtyPicked().greaterThanOrEqualTo(xoItemFpo.getQtyToFulfill())) {
								xoItemFpo.setStatusId(TOItemStatusConst.FULFILLED.getId());
								xoItemFpo.setDateLastFulfillment(Calendar.getInstance().getTime());
							} else {
								xoItemFpo.setStatusId(TOItemStatusConst.PARTIAL.getId());
							}
							getXoItemRepository().save(xoItemFpo);
							recommitInventory = false;
							break;
						default:
							break;
					}
					break;
				case WO:
					break;
				default:
					throw new FbiException(FbiMessage.PICK_ORDER_TYPE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.PICK_ORDER_TYPE_ERROR, pickFpo.getNum()));
			}

			// Inventory parts are then moved to the destination tag.
			if (moveItem) {
				Tag destTag;
				// A destination tag with a positive number is used as given; otherwise it is
				// reloaded by id.
				if (item.getDestinationTag().getNum() > 0) {
					destTag = item.getDestinationTag();
				} else {
					destTag = objectManager.getTag(item.getDestinationTag().getTagID());
				}

				Tag tag = objectManager.getTag(item.getTag().getTagID(), true);
				movePickItems(item, tag, destTag, objectManager, pickItemFpo, recommitInventory, pickFpo.getNum());
			}
		}
		getPickItemRepository().save(pickItemFpo);
	}

	/**
	 * Moves an inventory item's stock from its tag to the destination and stores the resulting tag
	 * id on the item.
	 */
	private void movePickItems(PickItem item, Tag tag, Tag destTag, ObjectManager objectManager, PickItemFpo itemRec, boolean recommitInventory, String pickNum) throws FBException, FbiException {
		UOM uomPart = item.getPart().getUOM();
		UOM uomItem = UOMUtil.getUom(item.getUOM().getUomId(), true);
		Quantity qty = item.getQty();
		// The quantity is converted to the part's UOM and rounded up when that UOM is integral,
		// e.g. a converted 2.4 becomes 3.
		if (uomPart.getUomId() != uomItem.getUomId()) {
			qty = UOMUtil.convertQtyTo(uomItem, qty, uomPart.getUomId());
			if (uomPart.isIntegral() && !qty.isIntegral()) {
				qty = qty.roundUp();
			}
		}

		if (item.getPart().getType() == PartTypeConst.INVENTORY) {
			// The tag must hold the same part as the item, or the move fails.
			if (tag != null && tag.getPartID() != item.getPart().getID()) {
				throw new FbiException(FbiMessage.PARTS_DO_NOT_MATCH, UtilFbiMessage.formatMessage(FbiMessage.PARTS_DO_NOT_MATCH, tag.getNum(), item.getPart().getNum()));
			}

			long destTagId;
			// A TO item whose tag and destination tag share a number moves the whole tag to the
			// destination location.
			if (itemRec.getOrderTypeId() == OrderTypeConst.TO.getId() && item.getTag().getNum() == item.getDestinationTag().getNum()) {
				destTagId = logicInventory.transfer(tag, destTag.getLocationID(), pickNum);
			} else {
				// Otherwise committed stock is yielded to the destination; when the destination
				// has no number the source tag is reloaded for the yield.
				if (destTag.getNum() > 0) {
					destTagId = logicInventory.yieldCommittedToNewTag(tag, destTag, qty, pickNum, RecordTypeConst.PICK_ITEM, item.getPickItemID(), item.getTracking(), true, recommitInventory, null);
				} else {
					Tag srcTag = objectManager.getTag(item.getTag().getTagID(), true);
					destTagId = logicInventory.yieldCommittedToNewTag(srcTag, destTag, qty, pickNum, RecordTypeConst.PICK_ITEM, item.getPickItemID(), item.getTracking(), true, recommitInventory, null);
				}
			}

			Tag currentTag = objectManager.getTag(destTagId);
			if (currentTag != null && currentTag.getLocationID() == destTag.getLocationID() && item.getSourceTagID() > 0) {
				itemRec.setTagId(destTagId);
			}
			itemRec.setTagId(destTagId);
		}
	}

	/**
	 * Writes one client item to its stored row, creating the row when there is none, and carries
	 * out the inventory side of its status change. It also records the item's order in orders for
	 * the status refresh in savePick.
	 */
	private List<PickItem> manipulatePickItem(PickItem item, List<PickItemFpo> oldPickItems, Map<String, Object[]> orders, PickFpo pickFpo) throws Exception {

		List<PickItem> finishItemList = new ArrayList<>();
		Quantity qty;
		PickItemFpo pickItemFpo = getPickItemRepository().findById(item.getPickItemID());
		Tracking trackToSave = item.getTracking();
		boolean moveTag = false;

		// A found row is taken off oldPickItems so updatePickItems does not delete it; a new row
		// takes the client item's type.
		if (pickItemFpo != null && pickItemFpo.getId() != 0) {
			oldPickItems.remove(pickItemFpo);
		} else {
			pickItemFpo = new PickItemFpo();
			pickItemFpo.setDefaultValues();
			pickItemFpo.setTypeId(item.getPickItemType().getId());
		}

		// The key joins the order type and order id, so each order is recorded once.
		if (!orders.containsKey(item.getOrderType() + item.getOrderID())) {
			orders.put(item.getOrderType() + item.getOrderID(), new Object[] {
				item.getOrderTypeID(), item.getOrderID()
			});
		}

		// Unfinished items require the user to have access to the location groups of both the
		// source and destination tags.
		if (item.getStatus() != PickItemStatusConst.FINISHED) {
			if(!getUserToLgRepository().userHasAccess(item.getTag().getLocation().getLocationGroupID(),getUserID())) {
				FBLogger.error("LG No Access.\nUser ID: " + this.getUserID() + "\nLG ID: " + item.getTag().getLocation().getLocationGroupID());
				throw new FbiException(FbiMessage.LOCATION_GROUP_NO_ACCESS, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, item.getTag().getLocation().getLocationGroupName()));
			}

			if(!getUserToLgRepository().userHasAccess(item.getDestinationTag().getLocation().getLocationGroupID(),getUserID())) {

				FBLogger.error("LG No Access.\nUser ID: " + this.getUserID() + "\nLG ID: " + item.getDestinationTag().getLocation().getLocationGroupID());
				throw new FbiException(FbiMessage.LOCATION_GROUP_NO_ACCESS, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, item.getDestinationTag().getLocation().getLocationGroupName()));
			}
		}

		// No destination tag, or one with a non-positive id, falls back to the pick group's
		// default destination.
		if (item.getDestinationTag() != null && item.getDestinationTag().getTagID() > 0) {
			pickItemFpo.setDestTagId(item.getDestinationTag().getTagID());
		} else {
			long destTagId = getDefaultDestTag(pickFpo.getLocationGroupId());
			pickItemFpo.setDestTagId(destTagId);
		}

		pickItemFpo.setOrderId(item.getOrderID());
		pickItemFpo.setOrderTypeId(item.getOrderTypeID());
		OrderTypeConst orderType = OrderTypeConst.getConstant(item.getOrderTypeID());
		switch (orderType) {
			case SO:
				pickItemFpo.setSoItemId(item.getSoItemId());
				break;
			case PO:
				pickItemFpo.setPoItemId(item.getPoItemId());
				break;
			case TO:
				pickItemFpo.setXoItemId(item.getXoItemId());
				break;
			case WO:
				pickItemFpo.setWoItemId(item.getWoItemId());
				break;
			default:
				break;
		}

		pickItemFpo.setPartId(item.getPart().getID());
		pickItemFpo.setPickId(pickFpo.getId());
		pickItemFpo.setSlotNum(item.getSlotNum());
		if (item.getSourceLocation() != null && item.getSourceLocation().getLocationID() > 0) {
			pickItemFpo.setSrcLocationId(item.getSourceLocation().getLocationID());
		} else {
			pickItemFpo.setSrcLocationId(0);
		}

		// A stored row already committed or beyond and ahead of the client's status means the
		// client copy is out of date, so the save is refused.
		if (pickItemFpo.getStatusId() > item.getStatusID() && pickItemFpo.getStatusId() >= PickItemStatusConst.COMMITTED.getId()) {
			throw new FbiException(FbiMessage.PICK_NOT_UP_TO_DATE);
		}

		Tag tag = null;
		// Committing an item not yet finished: a commitment the stored row already holds is
		// released first, so a changed tag or quantity is committed afresh.
		if (item.getStatusID() >= PickItemStatusConst.COMMITTED.getId() && pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
			if (pickItemFpo.getStatusId() == PickItemStatusConst.COMMITTED.getId() && pickItemFpo.getTagId() > 0 && item.getPart().getType() == PartTypeConst.INVENTORY) {
				logicInventory.uncommitInventory(pickItemFpo.getTagId(), pickItemFpo.getQty(), pickItemFpo.getUomId(), RecordTypeConst.PICK_ITEM, pickItemFpo.getId());
			}

			if (item.getStatus().getId() >= PickItemStatusConst.COMMITTED.getId()) {
				// Commit Inventory - NOT SAVING Tracking Info yet.

				Tag srcTag = item.getTag();

				// The tag the item is committed from is recorded as both its current and source
				// tag.
				pickItemFpo.setTagId(srcTag.getTagID());
				pickItemFpo.setSrcTagId(srcTag.getTagID());
				pickItemFpo.setSrcLocationId(srcTag.getLocationID());

				// A brand-new row is saved as committed first so it has an id for the order and
				// inventory steps.
				if (pickItemFpo.getId() < 1) {
					pickItemFpo.setStatusId(PickItemStatusConst.COMMITTED.getId());
					pickItemFpo.setQty(item.getQty());
					pickItemFpo.setUomId(item.getUOM().getUomId());
					pickItemFpo = getPickItemRepository().save(pickItemFpo);
				}

				switch (orderType) {
					case SO:
						SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(pickItemFpo.getSoItemId());
						salesOrderItemFpo.setStatusId(SOItemStatusConst.PICKING.getId());
						getSoItemRepository().save(salesOrderItemFpo);
						break;
					case PO:
						PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(pickItemFpo.getPoItemId());
						poItemFpo.setStatusId(POItemStatusConst.PICKING.getId());
						getPoItemRepository().save(poItemFpo);
						break;
					case TO:
						XoItemFpo xoItemFpo = getXoItemRepository().findById(pickItemFpo.getXoItemId());
						xoItemFpo.setStatusId(TOItemStatusConst.PICKING.getId());
						// A TO line whose tag and destination tag share a number moves the whole
						// tag: the tag must exist and have nothing committed, and the item and TO
						// quantities become the tag's full quantity in the item's UOM.
						if (pickItemFpo.getOrderTypeId() == OrderTypeConst.TO.getId() && item.getTag().getNum() == item.getDestinationTag().getNum()) {
							tag = objectManager.getTag(item.getTag().getTagID(), true);
							if (tag == null) {
								throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, item.getTag().getTagID()));
							}
							if (tag.getQuantityCommitted().greaterThan(Quantity.ZERO)) {
								throw new FbiException(FbiMessage.TAG_AVAIL_QTY, "The Tag (" + tag.getNum() + ") for part " + item.getPart().getNum() + " has quantity committed and is unable to move the tag.");
							}
							Part part = item.getPart();
							Quantity qtyInItemUom = tag.getQuantity();
							int uomId = item.getUOM().getUomId();
							if (uomId > 0 && uomId != part.getUomID()) {
								qtyInItemUom = UOMUtil.convertQty(qtyInItemUom, part.getUomID(), uomId, true);
							}
							item.setQty(qtyInItemUom);
							xoItemFpo.setQtyToFulfill(qtyInItemUom);
							moveTag = true;
						}
						getXoItemRepository().save(xoItemFpo);
						break;
					case WO:
						break;
					default:
						throw new FbiException(FbiMessage.PICK_ORDER_TYPE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.PICK_ORDER_TYPE_ERROR, pickFpo.getNum()));
				}

				// Other inventory items need the tag's available quantity, in part UOM, to cover
				// the item before the stock is committed; a UOM id below 1 means the part's own
				// UOM.
				if (item.getPart().getType() == PartTypeConst.INVENTORY) {
					if(!moveTag) {
						tag = objectManager.getTag(item.getTag().getTagID(), true, null, false);
						Part part = item.getPart();
						Quantity qtyInPartUom = item.getQty();
						int uomId = item.getUOM().getUomId();
						if (uomId < 1) {
							uomId = part.getUomID();
						} else if (uomId != part.getUomID()) {
							qtyInPartUom = UOMUtil.convertQty(qtyInPartUom, uomId, part.getUomID(), true);
						}

						// A null result from the conversion is reported as UOM_CONV_MISSING.
						if (qtyInPartUom == null) {
							throw new ExceptionMainFree(CodeObjectConst.PICK_ITEM, CodeErrorConst.UOM_CONV_MISSING);
						}

						if (tag.getQuantityAvailable().lessThan(qtyInPartUom)) {
							throw new FBException("Not enough Quantity in Target Tag.");
						}

						logicInventory.commitInventory(tag, item.getQty(), uomId, item.getTracking());
					}
				}
			} else if (item.getStatus() == PickItemStatusConst.FINISHED && pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) { // ASSUMING AN ALREADY COMMITTED INVENTORY

				// Finishing straight from an uncommitted row: the stock is committed on the tag
				// and moved at once, and the tracking to store is the tag's tracking narrowed to
				// the item's serials.
				pickItemFpo.setStatusId(item.getStatus().getId());

				// Finish Inventory
				tag = objectManager.getTag(item.getTag().getTagID(), true);

				if (tag == null) {
					throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, item.getTag().getTagID()));
				}

				Part part = item.getPart();
				Quantity qtyInPartUom = item.getQty();
				int uomId = item.getUOM().getUomId();
				if (uomId < 1) {
					uomId = part.getUomID();
				} else if (uomId != part.getUomID()) {
					qtyInPartUom = UOMUtil.convertQty(qtyInPartUom, uomId, part.getUomID(), true);
				}

				// filter the tag's serial being handled by the pick item.
				trackToSave = tag.getTracking();
				if (trackToSave.getSerialTracking() != null) {
					trackToSave.getSerialTracking().setSerialList(qtyInPartUom, item.getTracking().getSerialList());
				}

				if (tag.getQuantityAvailable().lessThan(qtyInPartUom)) {
					throw new FBException("Not enough Quantity in Target Tag.");
				}

				logicInventory.commitInventory(tag, item.getQty(), uomId, item.getTracking());
				movePickItems(item, tag, item.getDestinationTag(), objectManager, pickItemFpo, true, pickFpo.getNum());
			} else if (item.getStatus() == PickItemStatusConst.FINISHED && pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId() && pickFpo.getTypeId() == PickTypeConst.PICK.getId()) {
				List<PickItemFpo> itemsToShip = new ArrayList<>();
				itemsToShip.add(pickItemFpo);
				logicShipping.pickToShip(pickFpo, itemsToShip);
			}

			// Putting an item on hold or short sends its order item back to ENTERED when the item
			// carries the whole quantity to fulfill; the order item is saved either way.
			if (item.getStatus() == PickItemStatusConst.HOLD || item.getStatus() == PickItemStatusConst.SHORT) {
				switch (orderType) {
					case SO:
						SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(pickItemFpo.getSoItemId());
						if (salesOrderItemFpo.getQtyToFulfill().equals(item.getQty())) {
							salesOrderItemFpo.setStatusId(SOItemStatusConst.ENTERED.getId());
						}

						getSoItemRepository().save(salesOrderItemFpo);
						break;
					case PO:
						PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(pickItemFpo.getPoItemId());
						if (poItemFpo.getQtyToFulfill().equals(item.getQty())) {
							poItemFpo.setStatusId(POItemStatusConst.ENTERED.getId());
						}

						getPoItemRepository().save(poItemFpo);
						break;
					case TO:
						XoItemFpo xoItemFpo = getXoItemRepository().findById(pickItemFpo.getXoItemId());
						if (xoItemFpo.getQtyToFulfill().equals(item.getQty())) {
							xoItemFpo.setStatusId(TOItemStatusConst.ENTERED.getId());
						}

						getXoItemRepository().save(xoItemFpo);
						break;
					case WO:
						break;
					default:
						throw new FbiException(FbiMessage.PICK_ORDER_TYPE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.PICK_ORDER_TYPE_ERROR, pickFpo.getNum()));
				}
			}
		}

		pickItemFpo.setQty(item.getQty());
		pickItemFpo.setUomId(item.getUOM().getUomId());

		// Keep the item committed until it has actually been finished.
		PickItemStatusConst newStatus = item.getStatus();
		// finishPickItem, run after every item is reconciled, does the finishing work for such
		// rows.
		if (newStatus == PickItemStatusConst.FINISHED && pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
			newStatus = PickItemStatusConst.COMMITTED;
		}

		pickItemFpo.setStatusId(newStatus.getId());

		pickItemFpo = getPickItemRepository().save(pickItemFpo);

		// The client item takes the row id, so a new item can be found again when finished items
		// are processed.
		item.setPickItemID(pickItemFpo.getId());

		Part part = item.getPart();
		// Tracking links are rebuilt on every save: the old ones are deleted, then the current
		// tracking is saved against the quantity in part UOM, rounded up for integral UOMs.
		if (part.hasTracking()) {
			TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.PICK_ITEM, pickItemFpo.getId(), getEveModule());
		}

		UOM uomPart = part.getUOM();
		UOM uomItem = item.getUOM();

		if (uomPart.getUomId() != uomItem.getUomId()) {
			qty = UOMUtil.convertQtyTo(uomItem, item.getQty(), uomPart.getUomId());
			if (uomPart.isIntegral() && !qty.isIntegral()) {
				qty = qty.roundUp();
			}

			TrackingUtil.saveAssocTracking(trackToSave, qty, RecordTypeConst.PICK_ITEM, pickItemFpo.getId(), getEveModule());
		} else {
			TrackingUtil.saveAssocTracking(trackToSave, item.getQty(), RecordTypeConst.PICK_ITEM, pickItemFpo.getId(), getEveModule());
		}

		return finishItemList;
	}

	/**
	 * Finds a destination location tag in this order: the group's default shipping location, its
	 * default receiving location, the same two for each other group the user can reach, the
	 * group's location tags, then any location tag of the group. Returns 0 when neither list has a
	 * tag.
	 */
	@FbReadOnlyTransactional
	public long getDefaultDestTag(int locationGroupId) {

		long destTagId = 0;

		// -- FIND THE SPECIFIC SHIPPING TAG FOR THE SPECIFIC LG
		LocationFpo locationFpo = getLocationRepository().findDefaultLocationByType(LocationTypeConst.SHIPPING.getId(), locationGroupId);
		if (locationFpo != null) {
			TagFpo tag = getTagRepository().findLocationTag(locationFpo.getId());
			return tag.getLongId();
		}

		// -- FIND THE SPECIFIC RECEIVING TAG FOR THE SPECIFIC LG
		locationFpo = getLocationRepository().findDefaultLocationByType(LocationTypeConst.RECEIVING.getId(), locationGroupId);
		if (locationFpo != null) {
			TagFpo tag = getTagRepository().findLocationTag(locationFpo.getId());
			return tag.getLongId();
		}
		
		// -- FALL BACK TO THE USER'S OTHER LOCATION GROUPS
		Object[] locationGroupIds;

		locationGroupIds = logicLocationGroup.getUserLocationGroups();

		for (Object o : locationGroupIds) {
			int tempLocationGroupId = Integer.parseInt(o.toString());

			if (tempLocationGroupId != locationGroupId) {
				// FIND THE SPECIFIC SHIPPING TAG FOR THE SPECIFIC LG USING THE USERS LG SETTINGS
				locationFpo = getLocationRepository().findDefaultLocationByType(LocationTypeConst.SHIPPING.getId(), tempLocationGroupId);
				if (locationFpo != null) {
					TagFpo tag = getTagRepository().findLocationTag(locationFpo.getId());
					return tag.getLongId();
				}

				locationFpo = getLocationRepository().findDefaultLocationByType(LocationTypeConst.RECEIVING.getId(), tempLocationGroupId);
				if (locationFpo != null) {
					TagFpo tag = getTagRepository().findLocationTag(locationFpo.getId());
					return tag.getLongId();
				}
			}
		}

		List<TagFpo> destinationLocationTagList = getTagRepository().findLocationTagByLocationGroupId(locationGroupId);
		if (!destinationLocationTagList.isEmpty()) {
			destTagId = destinationLocationTagList.get(0).getLongId();
		}
		
		if(destTagId < 1) {
			List<TagFpo> anyDestinationLocationTagList = getTagRepository().findAnyLocationTagByLocationGroupId(locationGroupId);
			if(!anyDestinationLocationTagList.isEmpty()) {
				destTagId = anyDestinationLocationTagList.get(0).getLongId();
			}
		}

		return destTagId;
	}

	/**
	 * For WO items only, wraps the work order's preferred tags for the item in one LocationInfo
	 * built from the first tag's location, keyed by part number. Items with no preferred tags add
	 * nothing, and a later item of the same part replaces an earlier entry.
	 */
	@FbReadOnlyTransactional
	public HashMap<String, ArrayList<LocationInfo>> getPreferredTagList(Pick pick) throws FbiException {
		HashMap<String, ArrayList<LocationInfo>> tagMap = new HashMap<>();

		for (PickItem item : pick.getItemsList()) {
			if (item.getOrderTypeID() == OrderTypeConst.WO.getId()) {
				List<Tag> tagList = logicWorkOrder.getPreferredTagList(item.getWoItemId());
				LocationInfo locationInfo = new LocationInfoImpl();
				ArrayList<LocationInfo> locationInfoList = new ArrayList<>();

				if(Util.isEmpty(tagList)) {
					continue;
				}

				Location location = tagList.get(0).getLocation();
				locationInfo.setLocationGroupName(location.getLocationGroupName());
				locationInfo.setLocationGroupID(location.getLocationGroupID());
				locationInfo.setLocationID(location.getLocationID());
				locationInfo.setSortOrder(location.getSortOrder());
				locationInfo.setTagID(location.getTagID());
				locationInfo.setTagList(new ArrayList<>(tagList));

				locationInfoList.add(locationInfo);

				tagMap.put(item.getPart().getNum(), locationInfoList);
			}
		}

		return tagMap;
	}

	/**
	 * Replaces the pick's items with the suggested assignment; nothing is saved.
	 */
	@FbReadOnlyTransactional
	public Pick getSuggestedPickTags(Pick pick, Map<String, ArrayList<LocationInfo>> pickLocations, Map<String, HashMap<Integer, Integer>> defaultLocationMap, Map<String, ArrayList<LocationInfo>> priorityList, Map<Integer, Boolean> preferenceListing) throws FbiException {
		ArrayList<PickItem> items = getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(), pickLocations, defaultLocationMap, priorityList, preferenceListing);
		pick.setItemsList(items);
		return pick;
	}

	/**
	 * Suggests tags with UOMs looked up by id, as no EVEManager is given.
	 */
	public static ArrayList<PickItem> getSuggestedTags(List<PickItem> oldPickItems, int locationGroupId, Map<String, ArrayList<LocationInfo>> pickLocations, Map<String, HashMap<Integer, Integer>> defaultLocationMap, Map<String, ArrayList<LocationInfo>> priorityList, Map<Integer, Boolean> preferenceListing) throws FbiException {
		return getSuggestedTags(oldPickItems, locationGroupId, pickLocations, defaultLocationMap, priorityList, preferenceListing, null);
	}

	/**
	 * Plans tag assignments for a pick's items in memory. Finished items pass through; others may
	 * split into several lines, one per tag drawn from, with any unmet remainder on a SHORT line.
	 * Quantities taken are subtracted from the in-memory tags, and serials already assigned are
	 * tracked per part so later lines do not reuse them.
	 */
	public static ArrayList<PickItem> getSuggestedTags(List<PickItem> oldPickItems, int locationGroupId, Map<String, ArrayList<LocationInfo>> pickLocations, Map<String, HashMap<Integer, Integer>> defaultLocationMap, Map<String, ArrayList<LocationInfo>> priorityList, Map<Integer, Boolean> preferenceListing, EVEManager eveManager) throws FbiException {
		// Sort by status, then by largest quantity first.
		oldPickItems.sort(new PickItemComparator());
		ArrayList<PickItem> newPickItems = new ArrayList<>();

		Map<String, ArrayList<String>> usedSerialNumbers = new HashMap<>();
		Map<String, ArrayList<SerialBox>> usedSerialBoxes = new HashMap<>();

		// The tag ordering rule, passed to the comparator with the location group and the part's
		// default locations.
		int tagSelection = SystemPropertyConst.PICK_TAG_SELECTION.getInt();
		for (PickItem pickItem : oldPickItems) {
			// Just add pickItem to list if item already done.
			if (pickItem.getStatus().isFinished()) {
				newPickItems.add(pickItem);
				continue;
			}
			ArrayList<LocationInfo> tagList = priorityList.get(pickItem.getPart().getNum());
			ArrayList<PickItem> tempItems = new ArrayList<>();

			// A SHORT item that is not build-to-order is reopened so it can be assigned again;
			// build-to-order shorts stay short.
			if (pickItem.getStatus() == PickItemStatusConst.SHORT && pickItem.getPickItemType() != PickItemTypeConst.BTO) {
				pickItem.setStatus(PickItemStatusConst.ENTERED_NEW);
			}

			Tag oldTag = pickItem.getTag();

			UOMQuantity pickItemQuantity;
			// Without an EVEManager the item's UOM is looked up by id; with one the item's own UOM
			// object is used.
			if (eveManager == null) {
				pickItemQuantity = new UOMQuantityImpl(pickItem.getQty(), UOMUtil.getUom(pickItem.getUOM().getUomId(), true));
			} else {
				pickItemQuantity = new UOMQuantityImpl(pickItem.getQty(), pickItem.getUOM());
			}

			// Preferred-tag pass: the WO preferred tags for the part are tried first.
			// getPreferredTagList builds one LocationInfo per part, so this runs once for that
			// list.
			for (int index = 0; tagList != null && index < tagList.size(); index++) {
				if (!pickItemQuantity.greaterThanZero()) {
					break;
				}
				ArrayList<Tag> partTagList = tagList.get(0).getTagList();

				Map<Integer, Integer> partDefaultLocList = defaultLocationMap.get(pickItem.getPart().getNum());
				partTagList.sort(new PickItemTagAssignmentComparator(locationGroupId, tagSelection, partDefaultLocList));

				tagPickAvailability(pickItemQuantity, pickItem, pickItem.getTag(), tagList, usedSerialBoxes, tempItems, partTagList);
			}

			boolean doOther = true;
			// A null preference, or no preference map, lets the general search run.
			if (preferenceListing != null && preferenceListing.get(pickItem.getPickItemID()) != null) {
				doOther = preferenceListing.get(pickItem.getPickItemID());
			}

			if (pickItem.getOrderTypeID() != OrderTypeConst.WO.getId() || doOther) {
				boolean isEnteredOrStarted = pickItem.getStatus().isEntered() || pickItem.getStatus() == PickItemStatusConst.STARTED;
				// True when the item's tag id is 0 or below, or its tag is not among the part's
				// candidate tags.
				boolean hasTag = oldTag.getTagID() <= 0 || !checkTagExists(pickLocations, pickItem.getPart().getNum(), oldTag);
				boolean isInventory = pickItem.getPart().getTypeID() == PartTypeConst.INVENTORY.getId();

				// Open inventory items needing a tag go through the general search; every other
				// item keeps its current tag.
				if ((isEnteredOrStarted) && hasTag && isInventory) {
					// Search through all available tags to match part and
					// location
					ArrayList<LocationInfo> newLocationList = pickLocations.get(pickItem.getPart().getNum());

					// A SHORT line left by the preferred pass holds the remainder, which the
					// general search below takes over.
					PickItem searchItem = pickItem;
					if (!Util.isEmpty(newLocationList)) {
						// Scanning backwards lets remove(i) keep the earlier indexes valid; when
						// several SHORT lines exist, the earliest one ends up as searchItem.
						for (int i = tempItems.size() - 1; i >= 0; i--) {
							if (tempItems.get(i).getStatus() == PickItemStatusConst.SHORT) {
								searchItem = tempItems.remove(i);
								searchItem.setStatus(PickItemStatusConst.ENTERED_NEW);
							}
						}
						// What the preferred pass took from its own copies of the tags is not offered
						// again by the same tags for the remainder.
						if (searchItem != pickItem && tagList != newLocationList) {
							for (PickItem assigned : tempItems) {
								for (Tag tag : getFullTagList(newLocationList)) {
									if (tag.getTagID() == assigned.getTag().getTagID()) {
										tag.setQuantity(tag.getQuantity().subtract(UOMUtil.convertQty(assigned.getQty(), assigned.getUOM().getUomId(), assigned.getPart().getUomID(), true)));
									}
								}
							}
						}
					}

					// Nothing left to assign: the preferred lines are kept and the item is done.
					if (!quantityLeftTofulfill(tempItems, pickItemQuantity)) {
						newPickItems.addAll(tempItems);
						continue;
					}

					if (Util.isEmpty(newLocationList)) {
						// With no candidate locations the item itself is added as SHORT.
						setPickItemShort(tempItems, pickItem);
					} else {
						getBestTag(locationGroupId, searchItem, newLocationList, defaultLocationMap, tagSelection, oldTag, usedSerialBoxes, tempItems, eveManager);
					}
				} else {
					// Items that keep their tag go through unchanged, and their serials are
					// recorded as used for the part.
					if (!quantityLeftTofulfill(tempItems, pickItemQuantity)) {
						newPickItems.addAll(tempItems);
						continue;
					}
					tempItems.add(pickItem);

					ArrayList<String> serialNumList = usedSerialNumbers.get(pickItem.getPart().getNum());
					if (serialNumList == null) {
						serialNumList = new ArrayList<>();
					}
					for (SerialBox serial : pickItem.getTracking().getSerialList()) {
						serialNumList.add(serial.toString());
					}
					usedSerialNumbers.put(pickItem.getPart().getNum(), serialNumList);

					ArrayList<SerialBox> serialBoxes = usedSerialBoxes.get(pickItem.getPart().getNum());
					if (serialBoxes == null) {
						serialBoxes = new ArrayList<>();
					}
					serialBoxes.addAll(new ArrayList<>(pickItem.getTracking().getSerialList()));
					usedSerialBoxes.put(pickItem.getPart().getNum(), serialBoxes);
				}
			}
			// A shortfall still left adds the original item as a SHORT line.
			if (quantityLeftTofulfill(tempItems, pickItemQuantity)) {
				setPickItemShort(tempItems, pickItem);
			}
			newPickItems.addAll(tempItems);
		}
		return newPickItems;
	}

	/**
	 * Looks the tag up among the part's candidate tags using Tag equality; a part with no entry
	 * counts as absent.
	 */
	private static boolean checkTagExists(Map<String, ArrayList<LocationInfo>> pickLocations, String partNum, Tag tag) {
		ArrayList<LocationInfo> newLocationList = pickLocations.get(partNum);
		if (newLocationList == null) return false;
		return getFullTagList(newLocationList).contains(tag);
	}

	private static void setPickItemShort(ArrayList<PickItem> newPickItems, PickItem pickItem) {
		pickItem.setStatus(PickItemStatusConst.SHORT);
		newPickItems.add(pickItem);
	}

	/**
	 * Sums the assigned lines into the needed quantity's base UOM and reports whether the
	 * difference is anything other than exactly zero. Lines whose UOM cannot be added are logged
	 * and left out of the sum. E.g. 10 needed with lines of 6 and 4 gives false.
	 */
	private static boolean quantityLeftTofulfill(ArrayList<PickItem> newPickItems, UOMQuantity quantity) {
		UOMQuantity qtyAssigned = new UOMQuantityImpl(Quantity.ZERO, quantity.getBaseUOM());

		for (PickItem assignedItem : newPickItems) {
			try {
				qtyAssigned = qtyAssigned.add(new UOMQuantityImpl(assignedItem.getQty(), assignedItem.getUOM()));
			} catch (IllegalArgumentException e) {
				FBLogger.error(e.getMessage(), e);
			}
		}

		return !quantity.subtract(qtyAssigned).equals(new UOMQuantityImpl(new Quantity(0L), quantity.getBaseUOM()));
	}

	/**
	 * Runs the tag walk over the preferred tags without an EVEManager.
	 */
	private static void tagPickAvailability(UOMQuantity quantity, PickItem pickItem, Tag tag, ArrayList<LocationInfo> newTag, Map<String, ArrayList<SerialBox>> usedSerial, ArrayList<PickItem> newItemList, List<Tag> fullTagList) throws FbiException {
		getTags(quantity, pickItem, tag, newTag, usedSerial, newItemList, fullTagList);
	}

	/**
	 * Flattens all candidate tags of the part, sorts them with the same comparator and defaults as
	 * the preferred pass, and walks them for the item's quantity.
	 */
	private static void getBestTag(int locationGroupId, PickItem pickItem, ArrayList<LocationInfo> newLocationList, Map<String, HashMap<Integer, Integer>> defaultLocationMap, int tagSelection,
			Tag oldTag, Map<String, ArrayList<SerialBox>> usedSerialBoxes, ArrayList<PickItem> pickItemList, EVEManager eveManager) throws FbiException {
		UOMQuantity pItemQtyNeeded = new UOMQuantityImpl(pickItem.getQty(), pickItem.getUOM());
		ArrayList<Tag> fullTagList = getFullTagList(newLocationList);

		Map<Integer, Integer> defaultLocList = defaultLocationMap.get(pickItem.getPart().getNum());
		fullTagList.sort(new PickItemTagAssignmentComparator(locationGroupId, tagSelection, defaultLocList));
		getTags(pItemQtyNeeded, pickItem, oldTag, newLocationList, usedSerialBoxes, pickItemList, fullTagList, eveManager);
	}

	private static void getTags(UOMQuantity pickItemQtyNeeded, PickItem pickItem, Tag oldTag, ArrayList<LocationInfo> newLocationList, Map<String, ArrayList<SerialBox>> usedSerialBoxes, ArrayList<PickItem> newItemList, List<Tag> fullTagList) throws FbiException {
		getTags(pickItemQtyNeeded, pickItem, oldTag, newLocationList, usedSerialBoxes, newItemList, fullTagList, null);
	}

	/**
	 * Walks tags until the needed quantity is met: each round clones the item into a new line,
	 * takes stock from one tag through configureTag and adds the line. Clones after the first get
	 * a newly generated id and the original pick id.
	 */
	private static void getTags(UOMQuantity pickItemQtyNeeded, PickItem pickItem, Tag oldTag, ArrayList<LocationInfo> newLocationList, Map<String, ArrayList<SerialBox>> usedSerialBoxes, ArrayList<PickItem> newItemList, List<Tag> fullTagList, EVEManager eveManager) throws FbiException {
		int count = 0;
		while (pickItemQtyNeeded.greaterThanZero()) {
			boolean foundMatch = false;
			count++;

			PickItem item2 = Util.cloneObject(pickItem);

			// If the UOM is integral and the assigned quantity is a fraction, round up.
			if (pickItem.getUOM().isIntegral() && !pickItemQtyNeeded.isIntegral()) {
				pickItemQtyNeeded = pickItemQtyNeeded.roundUp();
			}

			item2.setQty(pickItemQtyNeeded.getQuantity(item2.getUOM()));

			if (count > 1) {
				item2.setPickItemID(Util.generateNewID());
				item2.setPickID(pickItem.getPickID());
			}
			// A negative old tag id asks for the tag with the matching positive id; once found the
			// id is cleared to 0, so later rounds take the first tag with available stock from the
			// sorted list.
			if (oldTag.getTagID() < 0) {
				locationLoop:
				for (LocationInfo location : newLocationList) {
					for (Tag tag : location.getTagList()) {
						if (tag.getTagID() == oldTag.getTagID() * -1) {
							foundMatch = true;
							oldTag.setTagID(0L);
							pickItemQtyNeeded = configureTag(pickItem, usedSerialBoxes, pickItemQtyNeeded, item2, tag, tag.getLocation().getLocationGroupID(), tag.getLocation().getLocationGroupName(), tag.getLocation().getSortOrder(), eveManager);
							break locationLoop;
						}
					}
				}
			} else {
				for (Tag tag : fullTagList) {
					if (tag.getQuantityAvailable().greaterThan(Quantity.ZERO)) {
						foundMatch = true;
						pickItemQtyNeeded = configureTag(pickItem, usedSerialBoxes, pickItemQtyNeeded, item2, tag, tag.getLocation().getLocationGroupID(), tag.getLocation().getLocationGroupName(), tag.getLocation().getSortOrder(), eveManager);
						break;
					}
				}
			}

			// When no tag qualifies, the line is marked SHORT for the remaining quantity and the
			// loop ends.
			if (!foundMatch) {
				// leave just this line as a shorted item.
				item2.setStatus(PickItemStatusConst.SHORT);
				// no reason to loop now, since there are no tags to pick from
				pickItemQtyNeeded = new UOMQuantityImpl(Quantity.ZERO, pickItemQtyNeeded.getBaseUOM());
			} else if (item2.getStatus().getId() < PickItemStatusConst.ENTERED.getId() && item2.getPickItemType() != PickItemTypeConst.BTO) {
				// A matched line with a status id below ENTERED's becomes ENTERED_NEW, unless it
				// is build-to-order.
				item2.setStatus(PickItemStatusConst.ENTERED_NEW);
			}
			newItemList.add(item2);

			// The new line's serials join the part's used list so later lines skip them.
			ArrayList<SerialBox> serialBoxes = usedSerialBoxes.get(item2.getPart().getNum());
			if (serialBoxes == null) {
				serialBoxes = new ArrayList<>();
			}
			serialBoxes.addAll(new ArrayList<>(item2.getTracking().getSerialList()));
			usedSerialBoxes.put(item2.getPart().getNum(), serialBoxes);
		}
	}

	/**
	 * Points the cloned line at tempTag and takes as much as the tag can give. Lines that were
	 * entered or started become COMMITTED, and a serial clash from the tracking step is rethrown
	 * as SERIAL_DUPLICATE.
	 */
	private static UOMQuantity configureTag(PickItem pickItem, Map<String, ArrayList<SerialBox>> usedSerialBoxes, UOMQuantity qtyNeeded, PickItem item2, Tag tempTag, int locationGroupId, String groupName, int locationSortOrder, EVEManager eveManager) throws FbiException {
		try {
			UOM partUom;
			if (eveManager == null) {
				partUom = UOMUtil.getUom(item2.getPart().getUOM().getUomId(), true);
			} else {
				partUom = item2.getPart().getUOM();
			}

			// The clone's tag location object is updated in place and then set as both the line's
			// source location and its tag's location.
			Location location = item2.getTag().getLocation();
			location.setName(tempTag.getLocation().getName());
			location.setLocationID(tempTag.getLocationID());
			location.setLocationGroupID(locationGroupId);
			location.setLocationGroupName(groupName);
			location.setSortOrder(locationSortOrder);
			item2.setSourceLocation(location);

			item2.getTag().setLocation(location);
			item2.getTag().setTagID(tempTag.getTagID());
			item2.getTag().setNum(tempTag.getNum());
			item2.getTag().setType(TagTypeConst.CHILD);
			item2.getTag().setQuantity(tempTag.getQuantity());
			item2.getTag().setPartID(item2.getPart().getID());
			item2.getTag().setPartNumber(item2.getPart().getNum());
			item2.getTag().setTracking(tempTag.getTracking());

			// A tag that covers the need gives the line its full quantity, limits the serials to
			// that quantity and keeps the rest on the tag; the need drops to zero.
			if (tempTag.getQuantityAvailable().greaterThanOrEqualTo(qtyNeeded.getQuantity(partUom))) {
				int eachUom = 1;
				item2.setTracking(item2.getTag().getTracking().limitSerialNumbers(UOMUtil.convertQtyTo(pickItem.getUOM(), item2.getQty(), eachUom), usedSerialBoxes.containsKey(item2.getPart().getNum()) ? usedSerialBoxes.get(item2.getPart().getNum()) : new ArrayList<>()));
				UOMQuantity tagQty = new UOMQuantityImpl(tempTag.getQuantity(), partUom);

				tempTag.setQuantity(tagQty.subtract(qtyNeeded).getQuantity(partUom));
				qtyNeeded = new UOMQuantityImpl(new Quantity(0L), qtyNeeded.getBaseUOM());

			} else {
				// Otherwise the line takes the tag's available quantity, rounded up for integral
				// UOMs, the need drops by that amount and the tag is emptied. E.g. a need of 10
				// against 4 available gives a line of 4 and leaves 6 to find.
				UOMQuantity qtyTag = new UOMQuantityImpl( tempTag.getQuantityAvailable(), partUom);
				if (qtyNeeded.getBaseUOM().isIntegral() && !qtyTag.isIntegral()) {
					qtyTag = qtyTag.roundUp();
				}

				item2.setQty(qtyTag.getQuantity(item2.getUOM()));
				item2.setTracking(item2.getTag().getTracking().limitSerialNumbers(tempTag.getQuantityAvailable(), usedSerialBoxes.containsKey(item2.getPart().getNum()) ? usedSerialBoxes.get(item2.getPart().getNum()) : new ArrayList<>()));
				qtyNeeded = qtyNeeded.subtract(new UOMQuantityImpl(tempTag.getQuantityAvailable(), partUom));
				tempTag.setQuantity(Quantity.ZERO);
			}

			if (item2.getStatus().isEntered() || item2.getStatus() == PickItemStatusConst.STARTED) {
				item2.setStatus(PickItemStatusConst.COMMITTED);
			}

			return qtyNeeded;
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			throw new FbiException(FbiMessage.SERIAL_DUPLICATE, e.getMessage(), e);
		}
	}

	/**
	 * Concatenates the tag lists of all locations in location order; the list holds the same Tag
	 * objects, so quantity changes made through it show in the locations.
	 */
	private static ArrayList<Tag> getFullTagList(ArrayList<LocationInfo> locList) {
		ArrayList<Tag> rtnList = new ArrayList<>();
		for (LocationInfo loc : locList) {
			rtnList.addAll(loc.getTagList());
		}
		
		return rtnList;
	}	

	/**
	 * Scans serialized items' serial numbers per part and tracking type, ignoring case, and
	 * collects every repeat after the first. Returns a message naming the repeats, or an empty
	 * string when all are unique.
	 */
	public static String checkForSNDupes(ArrayList<PickItem> pickItemList) {
		// String partNum, Integer partTrackingID, String serialNum
		HashMap<String, HashMap<Integer, ArrayList<String>>> serials = new HashMap<>();
		Tracking tracking;
		ArrayList<SerialNum> badSerials = new ArrayList<>();
		for (PickItem item : pickItemList) {
			if (item.getPart().isSerialized()) {
				tracking = item.getTracking();
				for (SerialBox currSerial : tracking.getSerialList()) {
					HashMap<Integer, ArrayList<String>> serialMap;
					if (serials.containsKey(item.getPart().getNum())) {
						serialMap = serials.get(item.getPart().getNum());
					} else {
						serialMap = new HashMap<>();
						serials.put(item.getPart().getNum(), serialMap);
					}

					for (SerialNum serialNum : currSerial.getSerialList()) {
						String snStr = serialNum.getSerialNum();
						if (serialMap.containsKey(serialNum.getPartTrackingID())) {
							ArrayList<String> snList = serialMap.get(serialNum.getPartTrackingID());
							boolean isUnique = true;
							for (String s : snList) {
								if (snStr.equalsIgnoreCase(s)) {
									isUnique = false;
									badSerials.add(serialNum);
									break;
								}
							}
							if (isUnique) {
								snList.add(serialNum.getSerialNum());
							}
						} else {
							ArrayList<String> snList = new ArrayList<>();
							snList.add(snStr);
							serialMap.put(serialNum.getPartTrackingID(), snList);
						}
					}
				}
			}
		}

		if (badSerials.size() > 0) {
			return "Duplicate serial number '" + badSerials.toString() + "' found. You can only pick a given serial number once.";
		}
		return "";
	}

	/**
	 * Returns one {orderTypeId, orderId} pair per distinct order among the items, keyed by type
	 * name plus order id; the list order follows HashMap iteration and is unspecified.
	 */
	public static List<Integer[]> getOrdersFromItems(List<PickItemFpo> items) {
		HashMap<String, Integer[]> orders = new HashMap<>();
		for (PickItemFpo pickItemFpo : items) {
			if (!orders.containsKey(OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId()).getName() + pickItemFpo.getOrderId())) {
				orders.put(OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId()).getName() + pickItemFpo.getOrderId(), new Integer[] {pickItemFpo.getOrderTypeId(), pickItemFpo.getOrderId()});
			}
		}
		return new ArrayList<>(orders.values());
	}

	/**
	 * Finds a tag by id across the locations' tag lists; an empty or null list, or no match, gives
	 * null.
	 */
	public static Tag getTagFromLocationArray(long tagId, ArrayList<LocationInfo> locations) {
		if (Util.isEmpty(locations)) {
			return null;
		}
		
		for (LocationInfo loc : locations) {
			for (Tag tag : loc.getTagList()) {
				if (tag.getTagID() == tagId) {
					return tag;
				}
			}
		}
		
		return null;
	}

	/**
	 * Orders items by ascending status id, then by descending quantity; equal status and quantity
	 * compare as 0.
	 */
	private static class PickItemComparator implements Comparator<PickItem> {
		@Override
		public int compare(PickItem item1, PickItem item2) {

			// Lower status id first, then larger quantity first.
			if (item1.getStatus().getId() > item2.getStatus().getId()) {
				return 1;
			} else if (item1.getStatus().getId() < item2.getStatus().getId()) {
				return -1;
			} else if (item1.getQty().greaterThan(item2.getQty())) {
				return -1;
			} else if (item1.getQty().lessThan(item2.getQty())) {
				return 1;
			}
			return 0;
		}
	}
}
