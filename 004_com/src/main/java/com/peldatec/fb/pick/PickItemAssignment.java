package com.peldatec.fb.pick;

import com.peldatec.eve.modules.UOMModule;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * As a comparator this orders items by status in reverse compareTo order, then by ascending
 * quantity, then by pick item ID.
 */
public class PickItemAssignment implements Comparator<PickItem> {

	/**
	 * Uses location group -1 and never moves items to STARTED.
	 */
	public static ArrayList<PickItem> updateShort(ArrayList<Integer> IDsToUpdate, ArrayList<PickItem> items, HashMap<String, ArrayList<LocationInfo>> locs) {
		return updateItemStatus(IDsToUpdate, items, locs, -1, false);
	}
	
	public static void updateShort(com.dortevia.fbo.picking.Pick pick, HashMap<String, ArrayList<LocationInfo>> locs) {
		ArrayList<Integer> usedItems = new ArrayList<Integer>();
		for (PickItem item: pick.getItemsList()) {
			usedItems.add(item.getPickItemID());
		}
		
		ArrayList<PickItem> newItems = updateShort(usedItems, pick.getItemsList(), locs);
		pick.setItemsList(newItems);
	}
	
	/**
	 * @param updateToStarted if true, all possible pick items will be updated to 'STARTED'
	 */
	public static void updateItemStatus(com.dortevia.fbo.picking.Pick pick, HashMap<String, ArrayList<LocationInfo>> locs, int pickLocationGroupID, boolean updateToStarted) {
		ArrayList<Integer> usedItems = new ArrayList<Integer>();
		for (PickItem item: pick.getItemsList()) {
			usedItems.add(item.getPickItemID());
		}
		
		ArrayList<PickItem> newItems = updateItemStatus(usedItems, pick.getItemsList(), locs, pickLocationGroupID, updateToStarted);
		pick.setItemsList(newItems);
	}
	
	/**
	 * 
	 * @param IDsToUpdate IDs of items that can be changed in this update
	 * @param items List of items
	 * @param locs The available locations (and their tags) to pick from
	 * @param pickLocationGroupID This is important to determine the 'best' location
	 * @param updateToStarted if true, all possible pick items will be updated to 'STARTED'
	 * @return the updated and merged list of items
	 */
	public static ArrayList<PickItem> updateItemStatus(ArrayList<Integer> IDsToUpdate, ArrayList<PickItem> items, HashMap<String, ArrayList<LocationInfo>> locs, 
			int pickLocationGroupID, boolean updateToStarted) {
		
		ArrayList<PickItem> newItems = new ArrayList<PickItem>();
		// Sorts the caller's list in place. Items handled earlier consume stock first, because
		// availability is computed against newItems.
		Collections.sort(items, new PickItemAssignment());
		for (PickItem item: items) {
			
			boolean updateToStartedNow = updateToStarted; //Each item could possibly set a different setting
			
			//If the item is short, let's see if we can't update the status to "Entered", so that it can get assigned a location
			if (item.getStatus() == PickItemStatusConst.SHORT && item.getPickItemType() != PickItemTypeConst.BTO) {
				item.setStatus(PickItemStatusConst.ENTERED_NEW);
			}
			
			// Non-inventory items, and items whose IDs are not in IDsToUpdate, pass through
			// unchanged.
			if (item.getPart().getTypeID() != PartTypeConst.INVENTORY.getId() || !IDsToUpdate.contains(item.getPickItemID())) {
				newItems.add(item);
				continue;
			}
			
			// Locations are keyed by part number. A null list makes assignPickItemLocation mark
			// the item SHORT.
			ArrayList<LocationInfo> locInfo = locs.get(item.getPart().getNum());
			//Sort the locations in the order we prefer to get the qty
			if (locInfo != null) {
				Collections.sort(locInfo, new PickItemLocationAssignmentComparator(pickLocationGroupID, item.getPart()));
			}
			
			switch(item.getStatus()) {
			case ENTERED:
			case ENTERED_NEW:
				assignPickItemLocation(item, newItems, locInfo, updateToStartedNow);
				break;
			case SHORT:
				if (updateToStarted) {	//A user should not be able to start an item that is short
					newItems.add(item);
					break;
				}
				//Otherwise check the saved source location like a started item
			case STARTED:
				if (item.getSourceLocation() == null) {
					item.setSourceLocation(FBObjectFactory.createLocation());
				}
				LocationInfo loc = getLocation(item.getSourceLocation().getLocationID(), locInfo);
				
				if (loc == null) {
					updateToStartedNow = false; //Source location is no longer valid => do not start
					item.getSourceLocation().setLocationID(0);
					if (item.getPickItemType() != PickItemTypeConst.BTO) {
					item.setStatus(PickItemStatusConst.ENTERED_NEW);
					}
					assignPickItemLocation(item, newItems, locInfo, updateToStartedNow);
				} else {
					
					// Available stock is what is left after items already placed in newItems at
					// this location.
					Quantity qtyAvail = getQtyAvailable(loc, item.getPart().getNum(), newItems);
					Quantity qtyItem = getPickItemQtyInPartUOM(item);
					
					// A saved source location is kept only if it can still cover the whole item
					// quantity. Otherwise the item is reassigned from scratch and not started.
					if (qtyAvail.greaterThan(0) && qtyAvail.greaterThanOrEqualTo(qtyItem)) {
						newItems.add(item);
					} else {
						updateToStartedNow = false; //Source location has no qty available anymore => do not start
						item.getSourceLocation().setLocationID(0);
						if (item.getPickItemType() != PickItemTypeConst.BTO) {
						item.setStatus(PickItemStatusConst.ENTERED_NEW);
						}
						assignPickItemLocation(item, newItems, locInfo, updateToStartedNow);
					}
					
				}
				break;
			case COMMITTED:
			case FINISHED:
			case HOLD:
				newItems.add(item);
				break;
			}
		}
		
		return cleanUpItems(newItems);
	}
	
	/**
	 * This method will clean up items that have the same UOM, Part, status, source, SO/BTO, etc
	 * and combine them into one.
	 */
	protected static ArrayList<PickItem> cleanUpItems(ArrayList<PickItem> items) {
		ArrayList<PickItem> newItems = new ArrayList<PickItem>();
		ArrayList<Integer> mergedIDs = new ArrayList<Integer>();
		for(PickItem item: items) {
			//If we already clean up this item, we don't have to deal with it again
			if (item.getPickItemID() != -1 && mergedIDs.contains(item.getPickItemID())) continue;
			// The item's own ID is recorded before the inner loop so it is never merged with
			// itself.
			mergedIDs.add(item.getPickItemID());
			
			//Now, let's see if any item can be merged with this one
			for (PickItem itemTest: items) {
				// Only inventory items are absorbed.
				if (itemTest.getPart().getTypeID() != PartTypeConst.INVENTORY.getId() || mergedIDs.contains(itemTest.getPickItemID())) continue;
				if (item.getOrderID() != itemTest.getOrderID() || item.getOrderItemID() != itemTest.getOrderItemID()) continue;
				if (item.getUOM().getUOMID() != itemTest.getUOM().getUOMID()) continue;
				
				//Now, make sure the statuses are compatible
				switch(item.getStatus()) {
				case ENTERED:
				case ENTERED_NEW:
					if (!itemTest.getStatus().isEntered()) continue;	//Items with different entered statuses are bad
					break;
				case SHORT:
					if (itemTest.getStatus() != PickItemStatusConst.SHORT) continue;
					break;
				case HOLD:
					if (itemTest.getStatus() != PickItemStatusConst.HOLD) continue;
					break;
				case STARTED:
				case COMMITTED:
				case FINISHED:
					continue;	//We can never combine these items
				}
				
				//OK, we got two items that we can combine
				mergedIDs.add(itemTest.getPickItemID());
				item.setQty(item.getQty().add(itemTest.getQty()));
			}
			
			// Entered items lose their source location. This drops locations set by
			// assignPickItemLocation unless the item was also started.
			if (item.getStatus().isEntered()) {
				//This item has not been started, so it should not have a saved location
				item.setSourceLocation(null);
			}
			newItems.add(item);
		}
		
		return newItems;
	}
	
	/**
	 * Takes the first location, in the sorted order, with positive available quantity. Whatever
	 * that location cannot cover is split into a new item and assigned recursively.
	 */
	private static void assignPickItemLocation(PickItem item, ArrayList<PickItem> newItems, ArrayList<LocationInfo> locs, boolean updateToStarted) {
		
		// With no locations at all, the item is SHORT.
		if (locs == null || locs.isEmpty()) {
			item.setStatus(PickItemStatusConst.SHORT);
			newItems.add(item);
			return;
		}
		boolean foundLoc = false;
		for(LocationInfo loc: locs) {
			Quantity qtyAvail = Quantity.quantityZero;
			switch(item.getPickItemType()) {
			// BTO items always keep zero available, so they end up SHORT.
			case BTO:
				//BTO items get no quantity from a location
				break;
			case PFL:
				//Only look at this location, if it is among the allowed ones
				if (item.getAvailablePickLocationIDs() != null &&
						item.getAvailablePickLocationIDs().contains(loc.getLocationID())) {
					qtyAvail = getQtyAvailable(loc, item.getPart().getNum(), newItems);
				}
				break;
			default: //Normal PickItem
				qtyAvail = getQtyAvailable(loc, item.getPart().getNum(), newItems);
			}
			
			if (qtyAvail.greaterThan(0)) {
				foundLoc = true;
				Quantity qtyItem = getPickItemQtyInPartUOM(item);

				if (item.getStatus() == PickItemStatusConst.SHORT) {
					item.setStatus(PickItemStatusConst.ENTERED_NEW);
				}
				
				if (item.getSourceLocation() == null) {
					item.setSourceLocation(FBObjectFactory.createLocation());
				}
				
				item.getSourceLocation().setLocationID(loc.getLocationID());
				item.getSourceLocation().setName(loc.getLocationName());
				item.getSourceLocation().setLocationGroupID(loc.getLocationGroupID());
				item.getSourceLocation().setLocationGroupName(loc.getLocationGroupName());
				item.getSourceLocation().setSortOrder(loc.getSortOrder());
						
				if (updateToStarted) {
					item.setStatus(PickItemStatusConst.STARTED);
				}
				
				// The item is added before the split so the recursive call sees this location's
				// stock as used.
				newItems.add(item);
				
				// For example, 10 needed with 4 available leaves this item at 4 at this location.
				// A new ENTERED_NEW item of 6 goes on to the next locations.
				if (qtyItem.greaterThan(qtyAvail)) { //This location cannot cover the whole pick qty
					PickItem newItem = FBObjectFactory.createPickItem(item.getXml());
					newItem.setSourceLocation(null);
					newItem.setStatus(PickItemStatusConst.ENTERED_NEW);
					newItem.setPickItemID(generateNewID(newItems));
					
					// The available quantity is in the part's UOM, so it is converted back to the
					// item's UOM before splitting.
					if (item.getUOM().getUOMID() != item.getPart().getUomID()) { //This pick is NOT in PartUOM
						try {
							Quantity convertedQtyAvail = UOMModule.convertQtyFrom(item.getUOM(), qtyAvail, item.getPart().getUomID());
							newItem.setQty(item.getQty().subtract(convertedQtyAvail));
							item.setQty(convertedQtyAvail);
						} catch (FBOException e) {
							e.printStackTrace();
						}
					} else { //This pick is already in PartUOM
						newItem.setQty(item.getQty().subtract(qtyAvail));
						item.setQty(qtyAvail);
					}
					
					assignPickItemLocation(newItem, newItems, locs, updateToStarted);
				}
				break;
			}
			
		}
		
		if (!foundLoc) {
			item.setStatus(PickItemStatusConst.SHORT);
			newItems.add(item);
		}
	}
	
	/**
	 * Returns an ID below every existing item ID. For example, if Util gives -1 and items hold -2
	 * and 7, the result is -3.
	 */
	public static int generateNewID(ArrayList<PickItem> items) {
		int newID = Util.generateNewID();
		for (PickItem item: items) {
			if (item.getPickItemID() <= newID) {
				newID = item.getPickItemID() - 1;
			}
		}
		
		return newID;
	}
	
	/**
	 * Subtracts same-part items reserved at this location. Items with no source location count
	 * against every location. Finished, committed, short and held items are ignored.
	 */
	private static Quantity getQtyAvailable(LocationInfo loc, String partNum, ArrayList<PickItem> items) {
		Quantity qtyAvail = getQtyAvailable(loc);
		for(PickItem item: items) {
			//if one of the two locations is null, we cannot skip
			if ((item.getSourceLocation() != null && item.getSourceLocation().getLocationID() != loc.getLocationID()) 
			|| !item.getPart().getNum().equals(partNum)
			|| item.getStatus() == PickItemStatusConst.FINISHED
			|| item.getStatus() == PickItemStatusConst.COMMITTED
			|| item.getStatus() == PickItemStatusConst.SHORT
			|| item.getStatus() == PickItemStatusConst.HOLD) 
			{
				continue;
			}
			Quantity qtyItem = getPickItemQtyInPartUOM(item);
			qtyAvail = qtyAvail.subtract(qtyItem);
		}
		return qtyAvail;
	}
	
	/**
	 * Location stock is the sum of available quantity over its tags.
	 */
	private static Quantity getQtyAvailable(LocationInfo loc) {
		Quantity qty = Quantity.quantityZero;
		for (Tag t: loc.getTagList()) {
			qty = qty.add(t.getQuantityAvailable());
		}
		return qty;
	}
	
	/**
	 * Only items listed in itemIDs reduce the tag's available quantity. Untagged items count
	 * against every tag.
	 */
	private static Quantity getQtyAvailable(Tag tag, ArrayList<Integer> itemIDs, ArrayList<PickItem> items) {
		Quantity qtyAvail = tag.getQuantityAvailable();
		
		for(PickItem item: items) {
			//if the item has no tag, we cannot skip
			if ((item.getTag() != null && item.getTag().getTagID() != tag.getTagID())
			|| !itemIDs.contains(item.getPickItemID())
			|| item.getStatus() == PickItemStatusConst.FINISHED
			|| item.getStatus() == PickItemStatusConst.SHORT
			|| item.getStatus() == PickItemStatusConst.HOLD) 
			{
				continue;
			}
			Quantity qtyItem = getPickItemQtyInPartUOM(item);
			qtyAvail = qtyAvail.subtract(qtyItem);
		}
		return qtyAvail;
		
	}
	
	private static LocationInfo getLocation(int locID, ArrayList<LocationInfo> locs) {
		LocationInfo loc = null;
		if (locs != null) {
			for (LocationInfo tempLoc: locs) {
				if (tempLoc.getLocationID() == locID) {
					loc = tempLoc;
					break;
				}
			}
		}
		return loc;
	}

	/**
	 * A failed UOM conversion yields zero, so the item then counts as needing nothing.
	 */
	private static Quantity getPickItemQtyInPartUOM(PickItem item) {
		try {
			return UOMModule.convertQtyTo(item.getUOM(), item.getQty(), item.getPart().getUomID());
		} catch (FBOException e) {
			e.printStackTrace();
		}
		return Quantity.quantityZero;
	}
	
	/**
	 * ASSUMPTIONS: the allItems list does not contain this item anymore.
	 * 
	 * This method tries to distribute this item over all tags that can fill it.
	 * If PickItemStatus for this method is not STARTED, it will complain.
	 * It will recurse down as it is necessary.
	 * 
	 * @param pickLocations
	 * @param item
	 * @param itemIDs
	 * @param allItems
	 * @throws FBOException
	 */
	public static void assignTag(HashMap<String, ArrayList<LocationInfo>> pickLocations, PickItem item, ArrayList<Integer> itemIDs, ArrayList<PickItem> allItems) throws FBOException {
		// Only STARTED items without part tracking can be tagged here.
		if (item.getStatus() != PickItemStatusConst.STARTED) {
			throw new FBOException(FbiMessage.PICK_ITEM_NOT_STARTED, UtilFbiMessage.formatMessage(FbiMessage.PICK_ITEM_NOT_STARTED));
		} else if (item.getPart().getPartTrackingSize() > 0) {
			throw new FBOException(FbiMessage.PART_TRACKING_NOT_FOUND, "Unable to find tag for Part with tracking");
		}
		
		ArrayList<LocationInfo> locations = pickLocations.get(item.getPart().getNum());
		//find item tags in this location
		Location loc = item.getSourceLocation();
		ArrayList<Tag> tagList = new ArrayList<Tag>();
		// If the source location is not among the part's locations, the tag list stays empty and
		// the item ends SHORT.
		for (LocationInfo locInfo: locations) {
			if (locInfo.getLocationID() == loc.getLocationID()) {
				tagList = locInfo.getTagList();
				break;
			}
		}
		//Build default locationList
		HashMap<Integer, Integer> defaultLocList = new HashMap<Integer, Integer>();
		defaultLocList.put(loc.getLocationGroupID(), loc.getLocationID());
	
		// Defaults to 2 unless the system property holds a parseable integer.
		int tagSelection = 2;
		try {
			tagSelection = Integer.parseInt(System.getProperty("Pick Tag Selection"));
		} catch (Exception ex) {	}
		
		//Sort the tags
		Collections.sort(tagList, new PickItemTagAssignmentComparator(loc.getLocationGroupID(), tagSelection, defaultLocList));
		
		//distribute the pick item over those tags, making new pick items
		Quantity qtyItem = getPickItemQtyInPartUOM(item);
		for(Tag tag: tagList) {
			Quantity qtyTag = getQtyAvailable(tag, itemIDs, allItems);
			
			if (qtyTag.greaterThan(0)) {
				// The item keeps the tag's quantity and a copy takes the remainder. The copy's new
				// ID is added to itemIDs so its own stock use is counted.
				if (qtyItem.greaterThan(qtyTag)) {
					//We cannot fit this qty in one tag, so we need another pick item
					PickItem newItem = FBObjectFactory.createPickItem(item.getXml());
					newItem.setPickItemID(generateNewID(allItems));
					itemIDs.add(newItem.getPickItemID());
					
					if (item.getUOM().getUOMID() != item.getPart().getUomID()) { //This pick is NOT in PartUOM
						try {
							Quantity convertedQtyAvail = UOMModule.convertQtyFrom(item.getUOM(), qtyTag, item.getPart().getUomID());
							newItem.setQty(item.getQty().subtract(convertedQtyAvail));
							item.setQty(convertedQtyAvail);
						} catch (FBOException e) {
							e.printStackTrace();
						}
					} else { //This pick is already in PartUOM
						newItem.setQty(item.getQty().subtract(qtyTag));
						item.setQty(qtyTag);
					}
					
					item.setTag(tag);
					allItems.add(item);
					
					assignTag(pickLocations, newItem, itemIDs, allItems);
				} else {
					//We fit easily into one tag
					item.setTag(tag);
					allItems.add(item);
				}
				return;
			}
		}
		
		//We never found a tag that can fit this qty
		item.setStatus(PickItemStatusConst.SHORT);
		allItems.add(item);
	}
	
	@Override
	public int compare(PickItem item1, PickItem item2) {
		// A different status decides first, in reverse of the status compareTo order.
		if (item1.getStatus().getId() != item2.getStatus().getId()) {
			return item1.getStatus().compareTo(item2.getStatus()) * -1;
		}
		
		if (!item1.getQty().equals(item2.getQty())) {
			return item1.getQty().compareTo(item2.getQty());			
		}
		
		return ((Integer)item1.getPickItemID()).compareTo(item2.getPickItemID());
	}
}
