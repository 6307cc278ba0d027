package com.peldatec.fb.pick;

import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assignment of pick items to locations based upon location selection criteria and available qty at location.
 */
public class PickItemAssignment implements Comparator<PickItem>  {

	/**
	 * Update item status to SHORT.  Customized to also adjust location based upon SHORT status.
	 * This method leaves the pick item in the state that matches the status id. The service code will determine if the
	 * pick item can be updated to SHORT. 
	 * @param IDsToUpdate Ids of items to be updated
	 * @param items The list of pick items to update
	 * @param locationInfoMap The map of inventory locations by part number.
	 * @return the updated list of pick items
	 */
	public static ArrayList<PickItem> updateShort(List<Integer> IDsToUpdate, List<PickItem> items, Map<String, ArrayList<LocationInfo>> locationInfoMap) {
		return updateItemStatus(IDsToUpdate, items, locationInfoMap, -1, false);
	}
	
    /**
     * Update item status to SHORT.  Customized to also adjust location based upon SHORT status.
     * This method leaves the pick item in the state that matches the status id. The service code will determine if the
     * pick item can be updated to SHORT. 
     * @param pick The pick that has a list of items to update to SHORT status.
     * @param locationInfoMap The map of inventory locations by part number.
     */
	public static void updateShort(Pick pick,  HashMap<String, ArrayList<LocationInfo>> locationInfoMap) {
		ArrayList<Integer> usedItems = new ArrayList<Integer>();
		for (PickItem item : pick.getItemsList())
			usedItems.add(item.getPickItemID());
		ArrayList<PickItem> newItems = updateShort(usedItems, pick.getItemsList(), locationInfoMap);
		pick.setItemsList(newItems);
	}
	
	/**
	 * Update item status to given status.  Customized to also adjust location based upon given status.
	 * 
	 * @param pick The pick that has a list of items to update
	 * @param locationInfoMap The map of inventory locations by part number.
	 * @param pickLocationGroupID The pick location group id. -1 for any location group
	 * @param updateToStarted <code>TRUE</code> to update items to started
	 */
	public static void updateItemStatus(Pick pick, HashMap<String, ArrayList<LocationInfo>> locationInfoMap, int pickLocationGroupID, boolean updateToStarted) {
		ArrayList<Integer> usedItems = new ArrayList<Integer>();
		for (PickItem item : pick.getItemsList())
			usedItems.add(item.getPickItemID());
		ArrayList<PickItem> newItems = updateItemStatus(usedItems, pick.getItemsList(), locationInfoMap, pickLocationGroupID, updateToStarted);
		pick.setItemsList(newItems);
	}
	
	/**
	 * Update item status to given status.  Customized to also adjust location based upon given status.
	 * 
	 * @param IDsToUpdate Ids of items to be updated
	 * @param items The list of pick items to update / search through for finding newly split items
	 * @param locationInfoMap The map of inventory locations by part number.
	 * @param pickLocationGroupID The pick location group id. -1 for any location group
	 * @param updateToStarted <code>TRUE</code> to update items to started
	 * @return the updated list of pick items
	 */
	public static ArrayList<PickItem> updateItemStatus(List<Integer> IDsToUpdate, List<PickItem> items, Map<String, ArrayList<LocationInfo>> locationInfoMap, int pickLocationGroupID, boolean updateToStarted) {
		List<PickItem> newItemList = new ArrayList<PickItem>();
		// Sorting mutates the caller's list in place. Items are handled in reverse status order,
		// then by ascending qty, then by ID, so items already holding stock claim it before the
		// ones being reassigned.
		items.sort(new PickItemAssignment()); //set up list for sorting based on comparator's criteria
		for (PickItem item : items) {
			boolean itemUpdateToStarted = updateToStarted;
			// Every SHORT item except BTO that passes the filter below is reset, so it gets another chance
			// at stock. An item that is skipped keeps its SHORT status.
			if (item.getStatus() == PickItemStatusConst.SHORT && item.getPickItemType() != PickItemTypeConst.BTO
					&& item.getPart().getTypeID() == PartTypeConst.INVENTORY.getId() && IDsToUpdate.contains(item.getPickItemID())) //reevaluate pick items that were previously short
				item.setStatus(PickItemStatusConst.ENTERED_NEW);

			// Items that are not inventory parts, or whose ID is not in IDsToUpdate, pass through
			// untouched. They still count against location stock in getQtyAvailable once they are
			// in newItemList.
			if(item.getPart().getTypeID() != PartTypeConst.INVENTORY.getId() || !IDsToUpdate.contains(item.getPickItemID())) { //don't reassign non-inventory part nums
				newItemList.add(item);
				continue;
			}
			//null when there is no inventory of the part; the item then ends up SHORT
			List<LocationInfo> locationInfoList = locationInfoMap.get(item.getPart().getNum());
			if (locationInfoList != null)
				locationInfoList.sort(new PickItemLocationAssignmentComparator(pickLocationGroupID, item.getPart()));
			switch (item.getStatus()) {
				case HOLD:
				case FINISHED:
				case COMMITTED: 
					newItemList.add(item);
					break;
				case SHORT:
					// With updateToStarted false, SHORT falls through into STARTED handling and
					// the item tries its old location again.
					if (updateToStarted) { //keep the short status on the item so we can tell what FB originally picked. 
						newItemList.add(item);
						break;
					}
				//if in started status, attempt to keep the original sourceLocation.
				case STARTED:
					// A placeholder location lets getLocationID be read without a null check. The
					// ID of a fresh LocationImpl is not expected to match any real location.
					if (item.getSourceLocation() == null) item.setSourceLocation(new LocationImpl());
					LocationInfo loc = getLocation(item.getSourceLocation().getLocationID(), locationInfoList);
					if (loc != null) { //original location has some qty available
						// Available stock is the stock on the location's tags minus what items
						// already placed in newItemList have claimed there. For example, 10 on the
						// tags with 4 already claimed leaves 6.
						Quantity qtyAvail = getQtyAvailable(loc, item.getPart().getNum(), newItemList); //get available qty in location
						Quantity qtyItem = getPickItemQtyInPartUOM(item); //get pick item qty 
						if (qtyAvail.greaterThan(Quantity.ZERO)) {
							if (qtyAvail.greaterThanOrEqualTo(qtyItem)) {
								newItemList.add(item);
								break; //item kept at same location with same qty
							} else {
								// Split example: the item wants 8, the location has 6 free. This
								// item keeps 6 at its location and a clone takes the remaining 2
								// as ENTERED_NEW to the next location with stock. qtyAvail is in the
								// part UOM, so both quantities are converted back into the item's UOM.
								item.setQty(UOMUtil.convertQtyFrom(item.getUOM(), qtyAvail, item.getPart().getUomID())); //item kept, but adjust qty so it matches what's available
								newItemList.add(item);

								PickItem newItem = Util.cloneObject(item);
								newItem.setQty(UOMUtil.convertQtyFrom(item.getUOM(), qtyItem.subtract(qtyAvail), item.getPart().getUomID())); // adjust qty since we're over-picking on the first item. This leaves the original status as is, and the 2nd item will be ENTERED_NEW
								newItem.setSourceLocation(null);
								newItem.setStatus(PickItemStatusConst.ENTERED_NEW);
								// The ID is computed against newItemList only, not the full items
								// list.
								newItem.setPickItemID(generateNewID(newItemList)); //generate new ID since we're creating a new item from an old one 
								assignPickItemLocation(newItem, newItemList, locationInfoList, false);
								
								break; // this handles overpick well, but can cause pick items to keep wrong status.
							}
						}
					}
					// This is reached when the old location is gone or has no stock left. The item
					// falls through to ENTERED and gets a fresh assignment, and it is never
					// promoted to STARTED in this pass.
					itemUpdateToStarted = false;  //assign new location instead
					item.setSourceLocation(new LocationImpl());
					if (item.getPickItemType() != PickItemTypeConst.BTO) //these items will be reassigned on a preevaluate, but pick items that were started by hand must be reassigned manually
						item.setStatus(PickItemStatusConst.ENTERED_NEW);
				case ENTERED:
				case ENTERED_NEW:
					assignPickItemLocation(item, newItemList, locationInfoList, itemUpdateToStarted);
					break;
				default:
					break;
			}
		}
		
		// Merging runs after every item is placed, so splits made above can be recombined.
		return cleanUpItems(newItemList);
	}
	
	/** merge similar pick items (inventory parts, same order, same order line, same UOM).
	 * Only merge existing items with existing items, or suggested items with suggested items.
	 * If created by the auto pick, they shouldn't be in the DB yet anyway. if created manually and in the DB, they will need to stick around, 
	 * so they should not be merged
	 * 
	 * @param items the pick items to merge
	 * @return the merged list of pick items
	 */
	protected static ArrayList<PickItem> cleanUpItems(List<PickItem> items) {
		ArrayList<PickItem> newItems = new ArrayList<PickItem>();
		ArrayList<Integer> mergedIDs = new ArrayList<Integer>();
		for (PickItem item : items) {
			// Suggested items carry ID -1, so they are never skipped as already merged.
			if (item.getPickItemID() != -1 && mergedIDs.contains(item.getPickItemID())) //check that it's not already been merged with another suggested item
				continue; 
			// A seed item is also added to mergedIDs, so the inner loop never merges an item with
			// itself.
			mergedIDs.add(item.getPickItemID());
			for (PickItem itemTest : items) { //for each suggested item, search the list of all items to find candidates to merge with it
				if (itemTest.getPart().getTypeID() != PartTypeConst.INVENTORY.getId()) continue;
				if (!mergedIDs.contains(itemTest.getPickItemID()) // pick item in question should not have already been handled
						&& item.getOrderID() == itemTest.getOrderID()
						&& getOrderItemId(item) == getOrderItemId(itemTest)
						&& item.getUOM().getUomId() == itemTest.getUOM().getUomId()) { //merge items from the same order line with the same UOM
					switch (item.getStatus()) {
					case FINISHED:
					case COMMITTED:
					// The switch tests the seed item's status. For these statuses the seed merges
					// nothing.
					case STARTED: //don't merge items we're not actively assigning, or we don't merge items between different existing picks (finished/commited)
						continue;
					case SHORT: //only merge items in same short status
						if (itemTest.getStatus() != PickItemStatusConst.SHORT) continue;
						break;
					case HOLD:
						if (itemTest.getStatus() != PickItemStatusConst.HOLD) continue;
						break;
					case ENTERED:
					case ENTERED_NEW:
						if (!itemTest.getStatus().isEntered()) continue;
						break;
					default: 
						break;
					}
					mergedIDs.add(itemTest.getPickItemID());
					// Quantities are added without converting UOM, which is only valid because the
					// UOM IDs are equal.
					item.setQty(item.getQty().add(itemTest.getQty()));
				} 
			}
			// Entered items lose their location after the merge, so the location applies only to
			// started or short items.
			if (item.getStatus().isEntered()) item.setSourceLocation(null);
			newItems.add(item);
		}
		return newItems;		
	}
	
	private static int getOrderItemId(PickItem item) {	
		// Only PO, WO and TO have their own line ID. Every other order type uses the SO line ID.
		OrderTypeConst orderType = OrderTypeConst.getConstant(item.getOrderTypeID());
		switch(orderType) {
		case PO:
			return item.getPoItemId();
		case WO:
			return item.getWoItemId();
		case TO:
			return item.getXoItemId();
		default:
			return item.getSoItemId();
		}
	}
	
	private static void assignPickItemLocation(PickItem item, List<PickItem> newItemList, List<LocationInfo> locationInfoList, boolean updateToStarted) { 
		// A null list means the part has no location entry at all, and an empty list means no
		// locations. Both make the item SHORT.
		if (locationInfoList == null || locationInfoList.isEmpty()) {
			item.setStatus(PickItemStatusConst.SHORT); //there's no inventory of the part number at any location
			newItemList.add(item);
			return;
		} 
		
		boolean foundLoc = false;
		for(LocationInfo loc : locationInfoList) {
			Quantity qtyAvail = Quantity.ZERO;
			switch (item.getPickItemType()) {
				case PFL:
					if(item.getAvailablePickLocationIDs() != null && item.getAvailablePickLocationIDs().contains(loc.getLocationID())) 
						qtyAvail = getQtyAvailable(loc, item.getPart().getNum(), newItemList); //it's ok to use the part num from the pick item because locationInfo has already been filtered by part number
					break;
				case BTO:
					continue; // TODO real implementation
				default:
					qtyAvail = getQtyAvailable(loc, item.getPart().getNum(), newItemList);
					break;
			}
			// Locations with zero or negative remaining stock are skipped.
			if (!qtyAvail.greaterThan(0)) continue;
			
			foundLoc = true;
			
			Quantity qtyItem = getPickItemQtyInPartUOM(item); //get pick item qty 
			if (item.getStatus() == PickItemStatusConst.SHORT) //reevaluate short items to entered new. If they can't fulfill, they will be again be short.
				item.setStatus(PickItemStatusConst.ENTERED_NEW);
			// Each item needs its own Location instance. A shared one would change every item that
			// references it.
			Location location = new LocationImpl(); //not advisable to reuse the same location object, as if the newItemList spans multiple orders, it could end up pushing the same object for all items of the same part. 
			location.setDefaultValues();
			item.setSourceLocation(location);
			item.getSourceLocation().setLocationID(loc.getLocationID());
			item.getSourceLocation().setName(loc.getLocationName());
			item.getSourceLocation().setLocationGroupID(loc.getLocationGroupID());
			item.getSourceLocation().setLocationGroupName(loc.getLocationGroupName());
			item.getSourceLocation().setSortOrder(loc.getSortOrder());
			
			if (updateToStarted)
				item.setStatus(PickItemStatusConst.STARTED);
			newItemList.add(item);
			// Split example: the item wants 10, the location has 4 free. This item takes 4 and the
			// clone takes 6, then recursion tries the next location. The current item is already
			// in newItemList, so those 4 are deducted when the next location's stock is computed.
			if (qtyItem.greaterThan(qtyAvail)) { //need to split item, we've come to the end of this location
				PickItem newItem = Util.cloneObject(item);
				newItem.setSourceLocation(null);
				newItem.setStatus(PickItemStatusConst.ENTERED_NEW);
				newItem.setPickItemID(generateNewID(newItemList));
				
				if(item.getUOM().getUomId() != item.getPart().getUomID()) { //get new qtys into the correct UOMs
					// qtyAvail is in the part UOM, so it is converted back into the item's UOM
					// before the quantities are split.
					Quantity qtyAvail2 = UOMUtil.convertQtyFrom(item.getUOM(), qtyAvail, item.getPart().getUomID());
					newItem.setQty(item.getQty().subtract(qtyAvail2)); //divide the remaining qty into the newItem
					item.setQty(qtyAvail2);
				} else {
					newItem.setQty(item.getQty().subtract(qtyAvail)); //divide the remaining qty into the newItem
					item.setQty(qtyAvail);
				}

				//assign new item to the next eligible location
				assignPickItemLocation(newItem, newItemList, locationInfoList, updateToStarted);
			}
			break; // item assigned, stop searching locations
		}
		if (!foundLoc){
			// An over-picked item that cannot be placed anywhere throws instead of becoming SHORT.
			if (item.isOverPicked()) //TODO nothing checks if there is available for the part number and uom at all
				throw new ExceptionMainFree(CodeObjectConst.PICK_ITEM, CodeErrorConst.OVER_PICK_INSUFFICIENT_INVENTORY,
						new Object[] {});
			item.setStatus(PickItemStatusConst.SHORT);//we looped through all the eligible locations and there are shorts for the part. 
			newItemList.add(item);
		}
		
	}
	
	/**
	 * Returns a value below both the utility-generated ID and every ID already in the list. For
	 * example, if the list holds IDs 5 and -3 and the generated ID is -1, the result is -4.
	 */
	public static int generateNewID (List<PickItem> items) {
		int newID = Util.generateNewID();
		for (PickItem item : items) {
			if (item.getPickItemID() <= newID) {
				newID = item.getPickItemID() - 1;
			}
		}
		return newID;
	}
	
	/**
	 * Subtracts qty of any pick items for the same location and part used at the location. Otherwise, returns the full qty.
	 * @param loc the location
	 * @param partNum the part number
	 * @param items the pick items already assigned
	 * @return the qty still available at the location
	 */
	private static Quantity getQtyAvailable(LocationInfo loc, String partNum, List<PickItem> items) {
		Quantity qtyAvail = getQtyAvailable(loc);

		for (PickItem item : items) {
			// Only items at this location or with no location are counted, and only for the same
			// part number.
			if ((item.getSourceLocation() != null && item.getSourceLocation().getLocationID() != loc.getLocationID()) || !item.getPart().getNum().equals(partNum)) //items without a source location are counted against this location too
				continue;
			// Statuses in this list are skipped and claim no stock here.
			if (item.getStatus() == PickItemStatusConst.FINISHED || item.getStatus() == PickItemStatusConst.COMMITTED ||
				item.getStatus() == PickItemStatusConst.SHORT || item.getStatus() == PickItemStatusConst.HOLD) //these are being already handled.
				continue;
			Quantity qtyItem = getPickItemQtyInPartUOM(item); //get pick item qty
			qtyAvail = qtyAvail.subtract(qtyItem);
		}
			
		return qtyAvail;
	}
	/**
	 * Sums the available qty of all tags at the location.
	 * @param loc the location
	 * @return the total available qty
	 */
	private static Quantity getQtyAvailable(LocationInfo loc) {
		Quantity qty = Quantity.ZERO;
		for(Tag tag : loc.getTagList()) {
			qty = qty.add(tag.getQuantityAvailable());
		}
		
		return qty;
	}
	/**
	 * Subtracts qty of any pick items for the tag.
	 * @param tag the tag
	 * @param itemIDs ids of the pick items to consider
	 * @param items the pick items already assigned
	 * @return the qty still available on the tag
	 */
	private static Quantity getQtyAvailable(Tag tag, List<Integer> itemIDs, List<PickItem> items) {
		Quantity qtyAvail = tag.getQuantityAvailable();

		for (PickItem item : items) {
			// Only items listed in itemIDs are counted against the tag. Items with no tag are
			// counted against every tag.
			if ((item.getTag() != null && item.getTag().getTagID() != tag.getTagID()) || !itemIDs.contains(item.getPickItemID())) //items without a tag are counted against this tag too
				continue;
			// COMMITTED items are counted here, unlike in the location check.
			if (item.getStatus() == PickItemStatusConst.FINISHED || item.getStatus() == PickItemStatusConst.SHORT || 
				item.getStatus() == PickItemStatusConst.HOLD) //these are being already handled.
				continue;
			Quantity qtyItem = getPickItemQtyInPartUOM(item); //get pick item qty
			qtyAvail = qtyAvail.subtract(qtyItem);
		}
			
		return qtyAvail;
	}
	
	private static LocationInfo getLocation(int locID, List<LocationInfo> locationInfoList) {
		LocationInfo locationInfo = null;
		if (locationInfoList != null) {
			for (LocationInfo tempLoc : locationInfoList) {
				if(tempLoc.getLocationID() == locID) {
					locationInfo = tempLoc;
					break;
				}
			}
		}
		return locationInfo;
	}

	private static Quantity getPickItemQtyInPartUOM(PickItem item) {
		return UOMUtil.convertQtyTo(item.getUOM(), item.getQty(), item.getPart().getUomID());
	}
	
	public static void assignTag(Map<String, ArrayList<LocationInfo>> pickLocations,
									PickItem item,
									List<Integer> itemIDs,
									List<PickItem> allItems) throws FbiException { 
		// A tag can only be chosen once the item is STARTED at a location. Tracked parts are
		// rejected here.
		if (item.getStatus() != PickItemStatusConst.STARTED) throw new FbiException(FbiMessage.PICK_ITEM_NOT_STARTED, UtilFbiMessage.formatMessage(FbiMessage.PICK_ITEM_NOT_STARTED));
		if (item.getPart().getPartTrackingSize() > 0) throw new FbiException(FbiMessage.PART_TRACKING_NOT_FOUND, "Unable to find tag for Part with tracking");
			
		ArrayList<LocationInfo> locations = pickLocations.get(item.getPart().getNum());
		Location loc = item.getSourceLocation();
		
		ArrayList<Tag> tagList = new ArrayList<Tag>();
		// If the source location has no entry, tagList stays empty and the item ends up SHORT.
		for (LocationInfo locInfo : locations) {
			if (locInfo.getLocationID() == loc.getLocationID()) {
				tagList = locInfo.getTagList();
				break;
			}
		}
		HashMap<Integer, Integer> defaultLocList = new HashMap<Integer, Integer>();
		defaultLocList.put(loc.getLocationGroupID(), loc.getLocationID());
		// The tag order follows the system property, with the item's own location set as the
		// default for its group.
		int tagSelection = SystemPropertyConst.PICK_TAG_SELECTION.getInt();
		tagList.sort(new PickItemTagAssignmentComparator(loc.getLocationGroupID(), tagSelection,defaultLocList));
		
		Quantity qtyItem = getPickItemQtyInPartUOM(item); //get pick item qty 
		for (Tag tag : tagList) {
			Quantity qtyTag = getQtyAvailable(tag, itemIDs, allItems);
			if (qtyTag.greaterThan(0)) {
				if (qtyItem.greaterThan(qtyTag)) {
					PickItem newItem = Util.cloneObject(item);
					newItem.setPickItemID(generateNewID(allItems));
					itemIDs.add(newItem.getPickItemID());
					
					if(item.getUOM().getUomId() != item.getPart().getUomID()) { //convert UOMs
						Quantity qtyAvail2 = UOMUtil.convertQtyFrom(item.getUOM(), qtyTag, item.getPart().getUomID());
						newItem.setQty(item.getQty().subtract(qtyAvail2)); //divide the remaining qty into the newItem
						item.setQty(qtyAvail2);
					} else {
						newItem.setQty(item.getQty().subtract(qtyTag)); //divide the remaining qty into the newItem
						item.setQty(qtyTag);
					}
					item.setTag(tag);
					// Assigned items are appended to allItems, so the next tag check deducts them.
					// The split remainder gets a new ID that is added to itemIDs, so it is counted
					// too.
					allItems.add(item);
					assignTag(pickLocations, newItem, itemIDs, allItems);
				} else {
					item.setTag(tag);
					allItems.add(item);
				}
				return; //item has been assigned
			}
		}
		if (item.isOverPicked()) //TODO nothing checks if there is available for the part number and uom at all
			throw new ExceptionMainFree(CodeObjectConst.PICK_ITEM, CodeErrorConst.OVER_PICK_INSUFFICIENT_INVENTORY,
					new Object[] {});
		item.setStatus(PickItemStatusConst.SHORT); //no available inventory in location
		allItems.add(item);

	}
	
	@Override
	public int compare(PickItem item1, PickItem item2) {
		if (item1.getStatus().getId() != item2.getStatus().getId()) { //sort pick items by status first
			// Status is compared in reverse of the enum's natural order.
			return item1.getStatus().compareTo(item2.getStatus())*-1; //reverse status order
		}
		if (!item1.getQty().equals(item2.getQty())) { // sort by qty 2nd so that FB can pick low qty items at the same planned location
			return item1.getQty().compareTo(item2.getQty());
		}
		// The ID is the final tiebreaker, which keeps the order deterministic.
		return Integer.compare(item1.getPickItemID(), item2.getPickItemID());
	}

}
