/*
 * Assigns inventory tags to the items of a pick and checks the picked serial numbers for repeats.
 * getSuggestedPickTags hands the pick's items to getSuggestedTags, which sorts them and gives each
 * open item tags in this order: its preferred tags from the priority list first, then the best
 * tags from the candidate locations. getBestTag and getTags split an item across tags through
 * configureTag until its quantity is covered. Any quantity still uncovered makes the item SHORT.
 * One usedSerialBoxes map lives for the whole call, so serial boxes taken by earlier items are
 * held back from later ones; getPreferredTagList builds a map in the same shape as the
 * priority-list argument.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.modules.impl.WOPickLogicImpl;
import com.peldatec.fb.pick.PickItemTagAssignmentComparator;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PickLogic {
	/**
	 * Checks only items whose order type ID is 30 and asks WOPickLogic for the preferred tags of
	 * each one's order item. A non-empty result is wrapped in a single LocationInfo that copies
	 * the first tag's location fields and holds the whole tag list. It is keyed by part number, so
	 * a later item with the same part number replaces an earlier entry. Items with no preferred
	 * tags get no entry at all.
	 */
	public HashMap<String, ArrayList<LocationInfo>> getPreferredTagList(Pick pick, EVEModule eveModule) throws SQLException, SapiException {
		HashMap<String, ArrayList<LocationInfo>> tagMap = new HashMap<String, ArrayList<LocationInfo>>();
		for (PickItem item : pick.getItemsList()) {
			if (item.getOrderTypeID() == 30) {
				WOPickLogic woPickLogic = new WOPickLogicImpl(eveModule);
				ArrayList<Tag> tagList = woPickLogic.getPreferredTagList(item.getOrderItemID());
				LocationInfo loc = FBObjectFactory.createLocationInfo();
				ArrayList<LocationInfo> locList = new ArrayList<LocationInfo>();
				if (tagList.size() > 0) {
					Location location = tagList.get(0).getLocation();
					loc.setLocationGroupName(location.getLocationGroupName());
					loc.setLocationGroupID(location.getLocationGroupID());
					loc.setLocationID(location.getLocationID());
					loc.setSortOrder(location.getSortOrder());
					loc.setTagID(location.getTagID());
					loc.setTagList(tagList);
					locList.add(loc);
					tagMap.put(item.getPart().getNum(), locList);
				}
			}
		}
		return tagMap;
	}
	
	/**
	 * Replaces the pick's item list with the split and tagged items from getSuggestedTags and
	 * returns the same pick object.
	 */
	public Pick getSuggestedPickTags(Pick pick, HashMap<String, ArrayList<LocationInfo>> pickLocations, HashMap<String, HashMap<Integer, Integer>> defaultLocs, HashMap<String, ArrayList<LocationInfo>> priorityList, HashMap<Integer, Boolean> preferenceListing) throws FBOException {
		ArrayList<PickItem> items = getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(), pickLocations, defaultLocs, priorityList, preferenceListing);
		pick.setItemsList(items);
		return pick;
	}

	/**
	 * The sort reorders the caller's list in place. Items with lower status IDs, and within a
	 * status larger quantities, are handled first, so they get first claim on tag quantity and
	 * serial boxes. The returned list can hold more items than it was given, because one item may
	 * be split across several tags.
	 */
	public static ArrayList<PickItem> getSuggestedTags(ArrayList<PickItem> oldPickItems, int locGrpID, HashMap<String, ArrayList<LocationInfo>> pickLocations, HashMap<String, HashMap<Integer, Integer>> defaultLocs, HashMap<String, ArrayList<LocationInfo>> priorityList, HashMap<Integer, Boolean> preferenceListing) throws FBOException {
		Collections.sort(oldPickItems, new PickItemComparator());
		ArrayList<PickItem> newPickItems = new ArrayList<PickItem>();
		HashMap<String, ArrayList<String>> usedSerialNumbers = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<SerialBox>> usedSerialBoxes = new HashMap<String, ArrayList<SerialBox>>();
		// Given to PickItemTagAssignmentComparator as its selection mode. If the "Pick Tag
		// Selection" system property is missing or not a whole number, the default of 2 stays.
		int tagSelection = 2;
		try {
			tagSelection = Integer.parseInt(System.getProperty("Pick Tag Selection"));
		} catch (Exception e) {
			// keep the default tag selection
		}
		for (PickItem pickItem : oldPickItems) {
			if (pickItem.getStatus().isFinished()) {
				// Finished items must be on their own, untouched.
				newPickItems.add(pickItem);
				continue;
			}
			
			ArrayList<LocationInfo> tagList = (ArrayList<LocationInfo>) priorityList.get(pickItem.getPart().getNum());
			ArrayList<PickItem> tempItems = new ArrayList<PickItem>();
			// A SHORT item that is not BTO is reopened so it can try for tags again in this pass.
			if (pickItem.getStatus() == PickItemStatusConst.SHORT && pickItem.getPickItemType() != PickItemTypeConst.BTO) {
				pickItem.setStatus(PickItemStatusConst.ENTERED_NEW);
			}
			Tag oldTag = pickItem.getTag();
			// Holds the quantity still to assign. The priority-list pass and getTags lower it as
			// tags are consumed.
			UOMQuantity pickItemQuantity = FBObjectFactory.createUOMQuantity(pickItem.getQty(), pickItem.getUOM());
			// The priority-list pass runs only when the part has an entry. It stops once the
			// needed quantity reaches zero or the entries run out.
			for (int index = 0; tagList != null && index < tagList.size() && pickItemQuantity.greaterThanZero(); index++) {
				ArrayList<Tag> partTagList = tagList.get(0).getTagList();
				HashMap<Integer, Integer> partDefaultLocList = (HashMap<Integer, Integer>) defaultLocs.get(pickItem.getPart().getNum());
				Collections.sort(partTagList, new PickItemTagAssignmentComparator(locGrpID, tagSelection, partDefaultLocList));
				tagPickAvailability(pickItemQuantity, pickItem, pickItem.getTag(), tagList, usedSerialBoxes, tempItems, partTagList);
			}
			boolean doOther = true;
			// Missing per-item preferences count as true, so other locations are searched as well.
			if (preferenceListing != null && preferenceListing.get(pickItem.getPickItemID()) != null) {
				doOther = preferenceListing.get(pickItem.getPickItemID());
			}
			if (pickItem.getOrderTypeID() != 30 || doOther) {	// If it has a Wo then we will skip the part if the user had indicated only items should be picked
				// The item is retagged only if all of these hold: it is entered or started, it is
				// an inventory part, and its current tag is not a positive ID found among the
				// part's candidate locations. A negative tag ID always fails the positive-ID test,
				// so the item comes here and getTags resolves it.
				if ((pickItem.getStatus().isEntered() || pickItem.getStatus() == PickItemStatusConst.STARTED) && !(oldTag.getTagID() > 0 && checkTagExists(pickLocations, pickItem.getPart(), oldTag)) && pickItem.getPart().getTypeID() == PartTypeConst.INVENTORY.getId()) {
					ArrayList<LocationInfo> newLocs = pickLocations.get(pickItem.getPart().getNum());
					// If the priority-list pass already covered the whole quantity, its split
					// items replace the original and the location search is skipped.
					if (!quantityLeftTofulfill(tempItems, pickItemQuantity)) {
						 newPickItems.addAll(tempItems);
						continue;
					}
					if (newLocs == null || newLocs.isEmpty()) {			//could not find tag location, so set the status to SHORT
						setPickItemShort(tempItems, pickItem);
					} else {
						getBestTag(locGrpID, pickItem, newLocs, defaultLocs, tagSelection, oldTag, usedSerialBoxes, tempItems);
					}
				} else {						// Item is not open, already has an available tag, or is not an inventory part: keep it as is
					if (!quantityLeftTofulfill(tempItems, pickItemQuantity)) {
						newPickItems.addAll(tempItems);
						continue;
					}
					// The item is kept with its current tag. Its serial boxes are recorded so that
					// later items do not pick them again.
					tempItems.add(pickItem);
					ArrayList<String> sNums = (ArrayList<String>) usedSerialNumbers.get(pickItem.getPart().getNum());
					if (sNums == null) {
						sNums = new ArrayList<String>();
					}
					for (SerialBox serial: pickItem.getTracking().getSerialList()){
						sNums.add(serial.toString());
					}
					usedSerialNumbers.put(pickItem.getPart().getNum(), sNums);
					
					ArrayList<SerialBox> serialBoxes = (ArrayList<SerialBox>) usedSerialBoxes.get(pickItem.getPart().getNum());
					if (serialBoxes == null) {
						serialBoxes = new ArrayList<SerialBox>();
					}
					serialBoxes.addAll(new ArrayList(pickItem.getTracking().getSerialList()));
					usedSerialBoxes.put(pickItem.getPart().getNum(), serialBoxes);
				}
			}
			// Whatever is still uncovered is carried by the original item, added marked SHORT. For
			// example, if 7 of 10 were assigned, the list holds the split items plus the original
			// item as SHORT.
			if (quantityLeftTofulfill(tempItems,pickItemQuantity)) {
				setPickItemShort(tempItems, pickItem);
			}
			newPickItems.addAll(tempItems);
		}
		return newPickItems;
	}

	/**
	 * Relies on Tag.equals to match the given tag against every tag of the part's candidate
	 * locations.
	 */
	private static boolean checkTagExists(HashMap<String, ArrayList<LocationInfo>> pickLocations, Part part, Tag tag) {
		ArrayList<LocationInfo> newLocs = pickLocations.get(part.getNum());
		if (newLocs == null) {
			return false;
		}
		ArrayList<Tag> fullTagList = getFullTagList(newLocs);
		return fullTagList.contains(tag);
	}

	private static void setPickItemShort(ArrayList<PickItem> newPickItems, PickItem pickItem) {
		pickItem.setStatus(PickItemStatusConst.SHORT);
		newPickItems.add(pickItem);
	}

	/**
	 * Returns true while the items assigned so far do not exactly total the needed quantity. Each
	 * item's quantity is added in the needed quantity's base UOM. For example, needing 10 with
	 * items of 4 and 6 returns false, and with only 4 returns true. An item whose quantity cannot
	 * be added is printed and skipped.
	 */
	private static boolean quantityLeftTofulfill(ArrayList<PickItem> newPickItems, UOMQuantity quantity) {
		UOMQuantity assignedQty = FBObjectFactory.createUOMQuantity(Quantity.quantityZero, quantity.getBaseUOM());
		for(PickItem assignedItem : newPickItems) {
			try {
				assignedQty = assignedQty.add(FBObjectFactory.createUOMQuantity(assignedItem.getQty(),assignedItem.getUOM()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return !quantity.subtract(assignedQty).equals(FBObjectFactory.createUOMQuantity(new Quantity(0L), quantity.getBaseUOM()));
	}

	private static void tagPickAvailability(UOMQuantity quantity, PickItem pickItem, Tag tag, ArrayList<LocationInfo> newTag, HashMap<String, ArrayList<SerialBox>> usedSerial, ArrayList<PickItem> newItemList, ArrayList<Tag> fullTagList) throws FBOException {
	    getTags(quantity, pickItem, tag, newTag, usedSerial, newItemList, fullTagList);
	}
	
	/**
	 * Gathers every tag of every candidate location into one flat list and sorts it by group,
	 * selection mode and the part's default locations. getTags then takes from the front of that
	 * list.
	 */
	private static void getBestTag(int locationGroupID, PickItem pickItem, ArrayList<LocationInfo> newLocs, HashMap<String, HashMap<Integer, Integer>> defaultLocs, int tagSelection, Tag oldTag, HashMap<String, ArrayList<SerialBox>> usedSerialBoxes, ArrayList<PickItem> pickItemList) throws FBOException{
		UOMQuantity pItemQtyNeeded = FBObjectFactory.createUOMQuantity(pickItem.getQty(), pickItem.getUOM());
		ArrayList<Tag> fullTagList = getFullTagList(newLocs);

		HashMap<Integer, Integer> defaultLocList = (HashMap<Integer, Integer>) defaultLocs.get(pickItem.getPart().getNum());
		Collections.sort(fullTagList, new PickItemTagAssignmentComparator(locationGroupID, tagSelection, defaultLocList));

		getTags(pItemQtyNeeded, pickItem, oldTag, newLocs, usedSerialBoxes, pickItemList, fullTagList);
	}

	/**
	 * Each pass clones the original item from its XML and gives the clone the whole remaining
	 * quantity. The chosen tag, through configureTag, may then cut that down. The first clone
	 * keeps the original item's ID, and later clones get new IDs under the same pick.
	 */
	private static void getTags(UOMQuantity pickItemQtyNeeded, PickItem pickItem, Tag oldTag, ArrayList<LocationInfo> newLocs, HashMap<String, ArrayList<SerialBox>> usedSerialBoxes, ArrayList<PickItem> newItemList, ArrayList<Tag> fullTagList) throws FBOException{
		int count = 0;
		while (pickItemQtyNeeded.greaterThanZero()) {
			Boolean foundMatch = false;
			count++;
			PickItem newItem = FBObjectFactory.createPickItem(pickItem.getXml());

			// A UOM that only allows whole units forces a fractional remainder up. For example,
			// 2.5 becomes 3.
			if (pickItem.getUOM().isIntegral() && !pickItemQtyNeeded.isIntegral()) {
				pickItemQtyNeeded = pickItemQtyNeeded.roundUp();
			}
			newItem.setQty(pickItemQtyNeeded.getQuantity(newItem.getUOM()));
			
			if (count > 1) {
				newItem.setPickItemID(Util.generateNewID());
				newItem.setPickID(pickItem.getPickID());
			}
			
			// A negative tag id marks a specific tag to pick from
			if (oldTag.getTagID() < 0) {				
				// If the tag is found, clear the old tag id and pick from the found tag
				LOCATIONS: for (LocationInfo loc : newLocs) {
					for (Tag tag : loc.getTagList()) {
						// A negative ID is matched against the positive tag ID. For example, -57
						// selects tag 57. Setting the old tag's ID to 0 afterwards makes later
						// passes use the sorted list instead.
						if (tag.getTagID() == (oldTag.getTagID() * -1)) {
							foundMatch = true;
							oldTag.setTagID(0);
							pickItemQtyNeeded = configureTag(pickItem, usedSerialBoxes, pickItemQtyNeeded, newItem, tag, tag.getLocation().getLocationGroupID(), tag.getLocation().getLocationGroupName(), tag.getLocation().getSortOrder());
							break LOCATIONS;
						}
					}
				}
			} else {
				for (Tag tag : fullTagList) {
					// Takes the first tag in sorted order that still has quantity available.
					if (tag.getQuantityAvailable().greaterThan(Quantity.quantityZero)) {
						foundMatch = true;
						pickItemQtyNeeded = configureTag(pickItem, usedSerialBoxes, pickItemQtyNeeded, newItem, tag, tag.getLocation().getLocationGroupID(), tag.getLocation().getLocationGroupName(), tag.getLocation().getSortOrder());
						break;
					}
				}
			}
			// With no usable tag, the clone is added as SHORT with the full remaining quantity,
			// and the loop ends.
			if (!foundMatch) {				
				newItem.setStatus(PickItemStatusConst.SHORT);
				pickItemQtyNeeded = FBObjectFactory.createUOMQuantity(Quantity.quantityZero, pickItemQtyNeeded.getBaseUOM());
			} else {
			    if (newItem.getStatus().getId() < PickItemStatusConst.ENTERED.getId() && newItem.getPickItemType() != PickItemTypeConst.BTO) {
			        newItem.setStatus(PickItemStatusConst.ENTERED_NEW);
			    }
			}
			
			newItemList.add(newItem);
			
			// Records the clone's serial boxes under its part number, so the next pass and later
			// items see them as used.
			ArrayList<SerialBox> serialBoxes = (ArrayList<SerialBox>) usedSerialBoxes.get(newItem.getPart().getNum());
			if (serialBoxes == null) {
				serialBoxes = new ArrayList<SerialBox>();
			}
			serialBoxes.addAll(new ArrayList(newItem.getTracking().getSerialList()));
			usedSerialBoxes.put(newItem.getPart().getNum(), serialBoxes);
		}
	}
	
	/**
	 * Copies the chosen tag's location, account, number, quantity and tracking onto the clone's
	 * tag, and makes the clone's tag a CHILD. Returns the quantity still needed after this tag.
	 */
	private static UOMQuantity configureTag(PickItem pickItem, HashMap<String, ArrayList<SerialBox>> usedSerialBoxes, UOMQuantity qtyNeeded, PickItem item2, Tag tempTag, int lgId, String groupName, int locationSortOrder) throws FBOException{
		try {
			UOM partUOM = item2.getPart().getUOM();
			Location loc = item2.getTag().getLocation(); 
			loc.setName(tempTag.getLocation().getName());
			loc.setLocationID(tempTag.getLocationID());
			loc.setLocationGroupID(lgId);
			loc.setLocationGroupName(groupName);
			loc.setSortOrder(locationSortOrder);
			item2.setSourceLocation(loc);
			item2.getTag().setLocation(loc);
			item2.getTag().setAccountID(tempTag.getAccountID());
			item2.getTag().setTagID(tempTag.getTagID());
			item2.getTag().setNum(tempTag.getNum());
			item2.getTag().setType(TagTypeConst.CHILD);
			item2.getTag().setQuantity(tempTag.getQuantity());
			item2.getTag().setPartID(item2.getPart().getID());
			item2.getTag().setPartNumber(item2.getPart().getNum());
			item2.getTag().setTracking(tempTag.getTracking());
			
			// If the tag covers the rest, serials are limited to the clone's quantity in
			// each-units, minus boxes already used. The tag's quantity drops by the needed amount,
			// and nothing is left needed.
			if (tempTag.getQuantityAvailable().greaterThanOrEqualTo(qtyNeeded.getQuantity(partUOM))) {
				int eachUOM=1;
				item2.setTracking(item2.getTag().getTracking().limitSerialNumbers(UOMModule.convertQtyTo(pickItem.getUOM(), item2.getQty(), eachUOM), usedSerialBoxes.containsKey(item2.getPart().getNum()) ? (ArrayList<SerialBox>) usedSerialBoxes.get(item2.getPart().getNum()) : new ArrayList<SerialBox>()));
				UOMQuantity tagQty = FBObjectFactory.createUOMQuantity(tempTag.getQuantity(), partUOM);
				tempTag.setQuantity(tagQty.subtract(qtyNeeded).getQuantity(partUOM));
				qtyNeeded = FBObjectFactory.createUOMQuantity(new Quantity(0L), qtyNeeded.getBaseUOM());
			} else {
				// Otherwise the clone takes everything available. For example, needing 10 from a
				// tag with 4 sets the clone to 4, empties the tag and returns 6 for the next pass.
				UOMQuantity tagQty = FBObjectFactory.createUOMQuantity(tempTag.getQuantityAvailable(), partUOM);
				if (qtyNeeded.getBaseUOM().isIntegral() && !tagQty.isIntegral()) {
					tagQty = tagQty.roundUp();
				}
				item2.setQty(tagQty.getQuantity(item2.getUOM()));
				item2.setTracking(item2.getTag().getTracking().limitSerialNumbers(tempTag.getQuantityAvailable(), usedSerialBoxes.containsKey(item2.getPart().getNum()) ? (ArrayList<SerialBox>) usedSerialBoxes.get(item2.getPart().getNum()) : new ArrayList<SerialBox>()));
				qtyNeeded = qtyNeeded.subtract(FBObjectFactory.createUOMQuantity(tempTag.getQuantityAvailable(), partUOM));
				tempTag.setQuantity(Quantity.quantityZero);
			}
			// Entered or started clones that now have a tag become COMMITTED.
			if (item2.getStatus().isEntered() || item2.getStatus() == PickItemStatusConst.STARTED) {
				item2.setStatus(PickItemStatusConst.COMMITTED);
			}
			
			return qtyNeeded;
		} catch (FBOException e) {
			e.printStackTrace();
			// FBO errors are rethrown with their own status code, and any other error is wrapped
			// with code 2512.
			throw new FBOException(e.getStatusCode(), e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new FBOException(2512, e.getMessage(), e);
		}
	}

	private static ArrayList<Tag> getFullTagList(ArrayList<LocationInfo> locList) {
		ArrayList<Tag> rtnList = new ArrayList<Tag>();
		for (LocationInfo loc : locList) {
			for (Tag tag : loc.getTagList()) {
				rtnList.add(tag);
			}
		}
		return rtnList;
	}

	/**
	 * Groups serial numbers by part number and then by part tracking ID. Case is ignored, so "ab1"
	 * and "AB1" under the same part and tracking ID count as a repeat. Only serialized parts are
	 * checked. The method returns an error message naming every repeat, or an empty string when
	 * there are none.
	 */
	public static String checkForSNDupes(ArrayList<PickItem> pickItemList) {
		HashMap<String, HashMap<Integer, ArrayList<String>>> serials = new HashMap<String, HashMap<Integer, ArrayList<String>>>();
		ArrayList<SerialNum> badSerials = new ArrayList<SerialNum>();
		
		for (PickItem item : pickItemList) {
			if (item.getPart().isSerialized()) {
				Tracking tracking = item.getTracking();

				for (SerialBox currSerial : tracking.getSerialList()) {
					HashMap<Integer, ArrayList<String>> serialMap = null;
					if (serials.containsKey(item.getPart().getNum())) {
						serialMap = serials.get(item.getPart().getNum());
					} else {
						serialMap = new HashMap<Integer, ArrayList<String>>();
						serials.put(item.getPart().getNum(), serialMap);
					}
					for (SerialNum serialNum : currSerial.getSerialList()) {
						String snStr = serialNum.getSerialNum();
						if (serialMap.containsKey(serialNum.getPartTrackingID())) {
							ArrayList<String> snList = serialMap.get(serialNum.getPartTrackingID());
							boolean isUnique = true;
							for(String s : snList) {
								if(snStr.equalsIgnoreCase(s)) {
									isUnique = false;
									badSerials.add(serialNum);
									break;
								}
							}
							if(isUnique) {
								snList.add(serialNum.getSerialNum());
							}
						} else {
							ArrayList<String> snList = new ArrayList<String>();
							snList.add(snStr);
							serialMap.put(serialNum.getPartTrackingID(), snList);
						}
					}
				}
			}
		}
		if(badSerials.size() > 0) {
			return "Duplicate serial number '" + badSerials.toString() + "' found. You can only pick a given serial number once.";
		}
		return "";
	}

	/**
	 * Orders items by status ID ascending and then by quantity descending. Two items with equal
	 * status and quantity compare as 0.
	 */
	private static class PickItemComparator implements Comparator<PickItem> {
		public int compare(PickItem item1, PickItem item2) {
			if (item1.getStatus().getId() > item2.getStatus().getId()) {
				return 1;
			} else if (item1.getStatus().getId() < item2.getStatus().getId()) {
				return -1;
			} else if (item1.getQty().greaterThan(item2.getQty())) {
				return -1;
			} else if (item1.getQty().lessThan(item2.getQty())) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
}
