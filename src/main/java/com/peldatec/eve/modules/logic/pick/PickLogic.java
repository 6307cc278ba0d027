/*
 * Suggests inventory tags for the items of a pick, and splits an item across several tags when one
 * tag cannot cover its quantity. getSuggestedTags walks the items in PickItemComparator order. It
 * first assigns tags from the priority list, then picks tags from pickLocations through getBestTag
 * for entered or started inventory items that have no valid tag, and finally marks any unmet
 * quantity short. getTags and configureTag do the splitting: each pass clones the item, gives the
 * clone one tag, and lowers both the needed quantity and that Tag's quantity in place. Because of
 * this, the Tag objects in the caller's maps act as shared stock for every later item in the same
 * call. Serial boxes already handed out are collected per part number and passed to
 * limitSerialNumbers.
 */
package com.peldatec.eve.modules.logic.pick;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.fb.pick.PickItemTagAssignmentComparator;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.LocationInfoImpl;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring service; the repository and event firing used at the end come from ImplController.
 */
@Service
public class PickLogic extends ImplController {

    private static final Logger LOGGER = FBLogger.getLogger(PickLogic.class);

    /**
     * Maps part number to a one-element list holding a LocationInfo built from the location of the
     * first preferred tag of a work-order item. That LocationInfo carries the whole preferred tag
     * list. Items of other order types, and work-order items with no preferred tags, add no entry.
     * If two work-order items share a part number, the later item's entry replaces the earlier
     * one.
     */
    public HashMap<String, ArrayList<LocationInfo>> getPreferredTagList(Pick pick) throws FbiException {
        HashMap<String, ArrayList<LocationInfo>> tagMap = new HashMap<>();
        //for work order items, map the part number to the location of its first preferred tag
        for (PickItem item : pick.getItemsList()) {
            if (item.getOrderTypeID() == OrderTypeConst.WO.getId()) {
                ArrayList<Tag> tagList = getPreferredTagList(item.getWoItemId());
                LocationInfo loc = new LocationInfoImpl();
                ArrayList<LocationInfo> locList = new ArrayList<>();
                if (!Util.isEmpty(tagList)) {
                    Location location = tagList.get(0).getLocation();
                    loc.setLocationGroupName(location.getLocationGroupName());
                    loc.setLocationGroupID(location.getLocationGroupID());
                    loc.setLocationID(location.getLocationID());
                    loc.setSortOrder(location.getSortOrder());
                    loc.setTagID(location.getTagID());
                    loc.setTagList(tagList);
                    locList.add(loc);
                    // Only the first tag's location fields are copied, so tags further down the
                    // list may sit in other locations than the one this LocationInfo describes.
                    tagMap.put(item.getPart().getNum(), locList);
                }
            }
        }

        return tagMap;
    }


    /**
     * Copies the work-order module's result into a new ArrayList so the caller gets a list it can
     * sort and change.
     */
    private ArrayList<Tag> getPreferredTagList(int orderItemID) throws FbiException {
        return new ArrayList<>(getEveModule().getInstance(LogicWorkOrder.class).getPreferredTagList(orderItemID));
    }

    /**
     * Replaces the pick's item list with the suggested items, which may be more items than before
     * because of splits, and returns the same Pick instance.
     */
    public Pick getSuggestedPickTags(Pick pick, Map<String, ArrayList<LocationInfo>> pickLocations, Map<String, HashMap<Integer, Integer>> defaultLocs, Map<String, ArrayList<LocationInfo>> priorityList,
                                     Map<Integer, Boolean> preferenceListing) throws FbiException {
        ArrayList<PickItem> items = getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(), pickLocations, defaultLocs, priorityList, preferenceListing);
        pick.setItemsList(items);
        return pick;
    }

    /**
     * Convenience overload that passes a null EVEManager, so UOMs are looked up through UOMUtil
     * instead of taken from the item.
     */
    public static ArrayList<PickItem> getSuggestedTags(final List<PickItem> oldPickItems, int locGrpID,
                                                       Map<String, ArrayList<LocationInfo>> pickLocations,
                                                       Map<String, HashMap<Integer, Integer>> defaultLocs,
                                                       Map<String, ArrayList<LocationInfo>> priorityList, Map<Integer, Boolean> preferenceListing) throws FbiException {
        return getSuggestedTags(oldPickItems, locGrpID, pickLocations, defaultLocs, priorityList, preferenceListing, null);
    }

    public static ArrayList<PickItem> getSuggestedTags(final List<PickItem> oldPickItems, int locGrpID,
                                                       Map<String, ArrayList<LocationInfo>> pickLocations,
                                                       Map<String, HashMap<Integer, Integer>> defaultLocs,
                                                       Map<String, ArrayList<LocationInfo>> priorityList, Map<Integer, Boolean> preferenceListing, EVEManager eveManager) throws FbiException {
        // Sorts the caller's list in place: lower status IDs first and, within a status, larger
        // quantities first, so bigger lines draw on shared tag stock before smaller ones.
        oldPickItems.sort(new PickItemComparator());
        ArrayList<PickItem> newPickItems = new ArrayList<>();
        Map<String, ArrayList<String>> usedSerialNumbers = new HashMap<>();
        Map<String, ArrayList<SerialBox>> usedSerialBoxes = new HashMap<>();
        // System-wide tag selection setting, read once and handed to every
        // PickItemTagAssignmentComparator built in this call.
        int tagSelection = SystemPropertyConst.PICK_TAG_SELECTION.getInteger();
        for (PickItem pickItem : oldPickItems) {
            // Finished items pass through untouched and take no tag stock.
            if (pickItem.getStatus().isFinished()) {
                newPickItems.add(pickItem);
            } else {
                // Null when the part has no priority entry, in which case the priority loop below
                // does nothing.
                ArrayList<LocationInfo> tagList = priorityList.get(pickItem.getPart().getNum());
                ArrayList<PickItem> tempItems = new ArrayList<>();
                // A SHORT item is reopened so it can be reassigned; BTO items stay SHORT.
                if (pickItem.getStatus() == PickItemStatusConst.SHORT && pickItem.getPickItemType() != PickItemTypeConst.BTO) {
                    pickItem.setStatus(PickItemStatusConst.ENTERED_NEW);
                }
                Tag oldTag = pickItem.getTag();
                UOMQuantity pickItemQuantity;
                // With no EVEManager the UOM is looked up by ID through UOMUtil; otherwise the
                // item's own UOM object is used.
                if (eveManager == null)
                    pickItemQuantity = new UOMQuantityImpl(pickItem.getQty(), UOMUtil.getUom(pickItem.getUOM().getUomId(), true));
                else
                    pickItemQuantity = new UOMQuantityImpl(pickItem.getQty(), pickItem.getUOM());
                // Sorts the priority tags for this part by location group, tag selection setting
                // and the part's default locations, then lets getTags append split clones to
                // tempItems.
                for (int index = 0; tagList != null && index < tagList.size() && pickItemQuantity.greaterThanZero(); index++) {
                    ArrayList<Tag> partTagList = tagList.get(0).getTagList();
                    HashMap<Integer, Integer> partDefaultLocList = defaultLocs.get(pickItem.getPart().getNum());
                    partTagList.sort(new PickItemTagAssignmentComparator(locGrpID, tagSelection, partDefaultLocList));
                    tagPickAvailability(pickItemQuantity, pickItem, pickItem.getTag(), tagList, usedSerialBoxes,
                            tempItems, partTagList);
                }
                boolean doOther = true;
                // A missing preference entry leaves doOther true; an explicit false stops
                // work-order items from being reassigned below.
                if (preferenceListing != null && preferenceListing.get(pickItem.getPickItemID()) != null) doOther = preferenceListing.get(pickItem.getPickItemID());
                // Non-work-order items always go on to this step; work-order items go on only when
                // doOther is true.
                if (pickItem.getOrderTypeID() != OrderTypeConst.WO.getId() || doOther) {
                    boolean isEnteredOrStarted = pickItem.getStatus().isEntered() || pickItem.getStatus() == PickItemStatusConst.STARTED;
                    // The existing tag counts only if it has a positive ID and is still among the
                    // candidate tags for the part; a negative or zero ID always sends the item to
                    // getBestTag.
                    boolean hasTag = (oldTag.getTagID() > 0 && checkTagExists(pickLocations, pickItem.getPart(), oldTag));
                    boolean isInventory = (pickItem.getPart().getTypeID() == PartTypeConst.INVENTORY.getId());
                    if (isEnteredOrStarted && !hasTag && isInventory) {
                        ArrayList<LocationInfo> newLocs = pickLocations.get(pickItem.getPart().getNum());
                        // If the priority tags already cover the full quantity, the split clones
                        // are kept and the final short check is skipped.
                        if (quantityLeftTofulfill(tempItems, pickItemQuantity)) {
                            if (Util.isEmpty(newLocs)) {
                                setPickItemShort(tempItems, pickItem);
                            } else {
                                // getBestTag starts from the item's full quantity, not from what
                                // the priority step left over.
                                getBestTag(locGrpID, pickItem, newLocs, defaultLocs, tagSelection, oldTag, usedSerialBoxes,
                                        tempItems, eveManager);
                            }
                        } else {
                            newPickItems.addAll(tempItems);
                            continue;
                        }
                    } else {
                        // The item keeps its current tag. Its serials are recorded so that later
                        // split clones of the same part are limited against them.
                        if (quantityLeftTofulfill(tempItems, pickItemQuantity)) {
                            tempItems.add(pickItem);
                            ArrayList<String> sNums = usedSerialNumbers.get(pickItem.getPart().getNum());
                            if (sNums == null) {
                                sNums = new ArrayList<>();
                            }

                            for (SerialBox serial : pickItem.getTracking().getSerialList()) {
                                sNums.add(serial.toString());
                            }
                            usedSerialNumbers.put(pickItem.getPart().getNum(), sNums);
                            ArrayList<SerialBox> serialBoxes = usedSerialBoxes.get(pickItem.getPart().getNum());
                            if (serialBoxes == null) {
                                serialBoxes = new ArrayList<>();
                            }
                            serialBoxes.addAll(new ArrayList<>(pickItem.getTracking().getSerialList()));
                            usedSerialBoxes.put(pickItem.getPart().getNum(), serialBoxes);
                        } else {
                            newPickItems.addAll(tempItems);
                            continue;
                        }
                    }
                }
                // Any quantity still unassigned is reported by adding the original item, marked
                // SHORT, next to its clones.
                if (quantityLeftTofulfill(tempItems, pickItemQuantity)) {
                    setPickItemShort(tempItems, pickItem);
                }
                newPickItems.addAll(tempItems);
            }
        }

        return newPickItems;
    }

    /**
     * The tag lookup relies on Tag.equals. A part with no entry in pickLocations has no matching
     * tag.
     */
    private static boolean checkTagExists(Map<String, ArrayList<LocationInfo>> pickLocations, Part part, Tag tag) {

        ArrayList<LocationInfo> newLocs = pickLocations.get(part.getNum());
        if (newLocs == null) return false;
        List<Tag> fullTagList = getFullTagList(newLocs);
        return fullTagList.contains(tag);
    }

    /**
     * Changes the status of the item passed in rather than a copy, then appends it.
     */
    private static void setPickItemShort(ArrayList<PickItem> newPickItems, PickItem pickItem) {
        pickItem.setStatus(PickItemStatusConst.SHORT);
        newPickItems.add(pickItem);
    }

    /**
     * Sums the quantities of the assigned items in the base UOM of the needed quantity. An item
     * whose add throws is logged and left out of the sum. Any nonzero difference counts as
     * quantity left. Example: need 10 EA, assigned 4 and 6, difference 0, returns false; assigned
     * 4 only, difference 6, returns true.
     */
    private static boolean quantityLeftTofulfill(ArrayList<PickItem> newPickItems, UOMQuantity quantity) {
        UOMQuantity assignedQty = new UOMQuantityImpl(Quantity.ZERO, quantity.getBaseUOM());
        for (PickItem assignedItem : newPickItems) {
            try {
                assignedQty = assignedQty.add(new UOMQuantityImpl(assignedItem.getQty(), assignedItem.getUOM()));
            } catch (Exception e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }
        return !quantity.subtract(assignedQty)
                .equals(new UOMQuantityImpl(new Quantity(0L), quantity.getBaseUOM()));
    }

    /**
     * Priority-list path; delegates with a null EVEManager so configureTag looks UOMs up through
     * UOMUtil.
     */
    private static void tagPickAvailability(UOMQuantity quantity, PickItem pickItem, Tag tag, ArrayList<LocationInfo> newTag,
                                            Map<String, ArrayList<SerialBox>> usedSerial, ArrayList<PickItem> newItemList,
                                            List<Tag> fullTagList) throws FbiException {
        getTags(quantity, pickItem, tag, newTag, usedSerial, newItemList, fullTagList);
    }

    /**
     * Flattens every tag of the candidate locations, sorts them with the same comparator rules as
     * the priority path, and fills pickItems2 with clones for the item's full quantity.
     */
    private static void getBestTag(int locationGroupID, PickItem pickItem, ArrayList<LocationInfo> newLocs,
                                   Map<String, HashMap<Integer, Integer>> defaultLocs, int tagSelection, Tag oldTag, Map<String, ArrayList<SerialBox>> usedSerialBoxes,
                                   ArrayList<PickItem> pickItems2, EVEManager eveManager) throws FbiException {
        UOMQuantity pItemQtyNeeded = new UOMQuantityImpl(pickItem.getQty(), pickItem.getUOM());
        ArrayList<Tag> fullTagList = getFullTagList(newLocs);
        Map<Integer, Integer> defaultLocList = defaultLocs.get(pickItem.getPart().getNum());
        fullTagList.sort(new PickItemTagAssignmentComparator(locationGroupID, tagSelection, defaultLocList));
        getTags(pItemQtyNeeded, pickItem, oldTag, newLocs, usedSerialBoxes, pickItems2, fullTagList, eveManager);
    }

    private static void getTags(UOMQuantity pickItemQtyNeeded, PickItem pickItem, Tag oldTag,
                                ArrayList<LocationInfo> newLocs, Map<String, ArrayList<SerialBox>> usedSerialBoxes,
                                ArrayList<PickItem> newItemList, List<Tag> fullTagList) throws FbiException {
        getTags(pickItemQtyNeeded, pickItem, oldTag, newLocs, usedSerialBoxes, newItemList, fullTagList, null);
    }

    /**
     * Loops until the needed quantity reaches zero, making one clone per pass. A pass either
     * assigns one tag through configureTag, which lowers the need, or finds no usable tag, marks
     * the clone SHORT and forces the need to zero so the loop ends. Example: need 10, sorted tags
     * with 4 and 8 available. Pass 1 gives a clone of 4 and leaves 6. Pass 2 gives a new clone of
     * 6 from the second tag, assuming the first tag then reports nothing available.
     */
    private static void getTags(UOMQuantity pickItemQtyNeeded, PickItem pickItem, Tag oldTag,
                                ArrayList<LocationInfo> newLocs, Map<String, ArrayList<SerialBox>> usedSerialBoxes,
                                ArrayList<PickItem> newItemList, List<Tag> fullTagList, EVEManager em) throws FbiException {
        int count = 0;
        while (pickItemQtyNeeded.greaterThanZero()) {
            Boolean foundMatch = false;
            count++;
            // Each pass starts from the original item, so every clone begins with its status, UOM
            // and part.
            PickItem item2 = Util.cloneObject(pickItem);
            // An integral UOM cannot hold a fraction, so a fractional need is rounded up before it
            // is stored on the clone.
            if (pickItem.getUOM().isIntegral() && !pickItemQtyNeeded.isIntegral()) {
                pickItemQtyNeeded = pickItemQtyNeeded.roundUp();
            }
            item2.setQty(pickItemQtyNeeded.getQuantity(item2.getUOM()));
            // The first clone keeps the original pick item ID; later clones get fresh IDs under
            // the same pick.
            if (count > 1) {
                item2.setPickItemID(Util.generateNewID());
                item2.setPickID(pickItem.getPickID());
            }
            if (oldTag.getTagID() < 0) { //a negative ID refers to the tag with the negated ID
                for (LocationInfo loc : newLocs) {
                    for (Tag tag : loc.getTagList()) {
                        if (tag.getTagID() == oldTag.getTagID() * -1) { //means I found a match
                            foundMatch = true;
                            // Clearing the ID means later passes use the sorted fullTagList branch
                            // instead of searching for the same tag again.
                            oldTag.setTagID(0);
                            pickItemQtyNeeded = configureTag(pickItem, usedSerialBoxes, pickItemQtyNeeded, item2, tag, tag.getLocation().getLocationGroupID(), tag.getLocation().getLocationGroupName(), tag.getLocation().getSortOrder(), em);
                            break;
                        }
                    }
                    if (foundMatch) break;
                }
            } else {
                // Takes the first tag in sorted order that has stock available, so the
                // comparator's order decides which tag is drawn from.
                for (Tag tag : fullTagList) {
                    if (tag.getQuantityAvailable()
                            .greaterThan(Quantity.ZERO)) {
                        foundMatch = true;
                        pickItemQtyNeeded = configureTag(pickItem, usedSerialBoxes, pickItemQtyNeeded, item2, tag, tag.getLocation().getLocationGroupID(), tag.getLocation().getLocationGroupName(), tag.getLocation().getSortOrder(), em);
                        break;
                    }
                }
            }
            if (!foundMatch) {
                item2.setStatus(PickItemStatusConst.SHORT);
                pickItemQtyNeeded = new UOMQuantityImpl(Quantity.ZERO, pickItemQtyNeeded.getBaseUOM());
            } else {
                // Status IDs below ENTERED are raised to ENTERED_NEW, except for BTO items; a
                // clone set to COMMITTED by configureTag is left as it is.
                if (item2.getStatus().getId() < PickItemStatusConst.ENTERED.getId() && item2.getPickItemType() != PickItemTypeConst.BTO) {
                    item2.setStatus(PickItemStatusConst.ENTERED_NEW);
                }
            }
            newItemList.add(item2);
            // Records the clone's serial boxes under its part number so later clones pass them to
            // limitSerialNumbers.
            ArrayList<SerialBox> serialBoxes = usedSerialBoxes.get(item2.getPart().getNum());
            if (serialBoxes == null) {
                serialBoxes = new ArrayList<>();
            }
            serialBoxes.addAll(new ArrayList<>(item2.getTracking().getSerialList()));
            usedSerialBoxes.put(item2.getPart().getNum(), serialBoxes);
        }
    }

    /**
     * Points the clone's tag and source location at tempTag, gives the clone as much of the need
     * as the tag can cover, lowers tempTag's quantity in place, and returns the need still unmet,
     * which is zero when the tag covers it all.
     */
    private static UOMQuantity configureTag(PickItem pickItem, Map<String, ArrayList<SerialBox>> usedSerialBoxes,
                                            UOMQuantity qtyNeeded, PickItem item2, Tag tempTag, int lgId, String groupName, int locationSortOrder, EVEManager em) throws FbiException {
        try {
            UOMQuantity tagQty;
            UOM partUOM;
            if (em == null)
                partUOM = UOMUtil.getUom(item2.getPart().getUOM().getUomId(), true);
            else partUOM = item2.getPart().getUOM();
            // Changes the Location object that belongs to the clone's tag, then sets it as the
            // source location, so both refer to the same Location.
            Location loc = item2.getTag().getLocation();
            loc.setName(tempTag.getLocation().getName());
            loc.setLocationID(tempTag.getLocationID());
            loc.setLocationGroupID(lgId);
            loc.setLocationGroupName(groupName);
            loc.setSortOrder(locationSortOrder);
            item2.setSourceLocation(loc);
            item2.getTag().setLocation(loc);
            item2.getTag().setTagID(tempTag.getTagID());
            item2.getTag().setNum(tempTag.getNum());
            item2.getTag().setType(TagTypeConst.CHILD);
            item2.getTag().setQuantity(tempTag.getQuantity());
            item2.getTag().setPartID(item2.getPart().getID());
            item2.getTag().setPartNumber(item2.getPart().getNum());
            item2.getTag().setTracking(tempTag.getTracking());

            // Compares in the part's UOM, while qtyNeeded may be in another UOM.
            if (tempTag.getQuantityAvailable().greaterThanOrEqualTo(qtyNeeded.getQuantity(partUOM))) {
                // Serial numbers are limited by the clone's quantity converted into the UOM with
                // ID eachUOM.
                int eachUOM = 1;
                item2.setTracking(item2.getTag().getTracking().limitSerialNumbers(
                        UOMUtil.convertQtyTo(pickItem.getUOM(),
                                item2.getQty(), eachUOM),
                        usedSerialBoxes.containsKey(item2.getPart().getNum()) ? usedSerialBoxes.get(item2.getPart().getNum()) : new ArrayList<SerialBox>()));
                tagQty = new UOMQuantityImpl(tempTag.getQuantity(), partUOM);
                // The remainder is the tag's total quantity minus the need, not its available
                // quantity minus the need.
                tempTag.setQuantity(tagQty.subtract(qtyNeeded).getQuantity(partUOM));
                qtyNeeded = new UOMQuantityImpl(new Quantity(0L), qtyNeeded.getBaseUOM());
            } else {
                tagQty = new UOMQuantityImpl(tempTag.getQuantityAvailable(), partUOM);
                // A fractional available quantity is rounded up when the needed UOM is integral,
                // so the clone's quantity can exceed what the tag had available.
                if (qtyNeeded.getBaseUOM().isIntegral() && !tagQty.isIntegral()) {
                    tagQty = tagQty.roundUp();
                }
                item2.setQty(tagQty.getQuantity(item2.getUOM()));
                item2.setTracking(item2.getTag().getTracking()
                        .limitSerialNumbers(
                                tempTag.getQuantityAvailable(),
                                usedSerialBoxes
                                        .containsKey(item2.getPart()
                                                .getNum()) ? usedSerialBoxes
                                        .get(item2.getPart().getNum())
                                        : new ArrayList<SerialBox>()));
                qtyNeeded = qtyNeeded
                        .subtract(new UOMQuantityImpl(tempTag
                                .getQuantityAvailable(), partUOM));
                // The tag is treated as used up, so later passes and later items skip it when its
                // available quantity reflects this.
                tempTag.setQuantity(Quantity.ZERO);
            }
            // A clone that received a tag while entered or started is moved to COMMITTED.
            if (item2.getStatus().isEntered()
                    || item2.getStatus() == PickItemStatusConst.STARTED) {
                item2.setStatus(PickItemStatusConst.COMMITTED);
            }
            return qtyNeeded;
        } catch (FBException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            // FBException here, from the tag or serial steps above, is re-thrown as a
            // serial-duplicate FbiException.
            throw new FbiException(FbiMessage.SERIAL_DUPLICATE, e.getMessage(), e);
        }
    }

    /**
     * Flattens the tags of all locations in order. The Tag objects are shared with the caller's
     * map, not copied.
     */
    private static ArrayList<Tag> getFullTagList(ArrayList<LocationInfo> locList) {
        ArrayList<Tag> rtnList = new ArrayList<>();
        for (LocationInfo loc : locList) {
            for (Tag tag : loc.getTagList()) {
                rtnList.add(tag);
            }
        }
        return rtnList;
    }

    /**
     * Within each serialized part and each part tracking ID, compares serial number strings
     * ignoring case. Only the second and later occurrences are collected. Returns one message
     * naming all duplicates, or an empty string when there are none.
     */
    public static String checkForSNDupes(ArrayList<PickItem> pickItemList) {
        HashMap<String, HashMap<Integer, ArrayList<String>>> serials = new HashMap<>();

        ArrayList<SerialNum> badSerials = new ArrayList<>();
        for (PickItem item : pickItemList) {
            if (item.getPart().isSerialized()) {
                Tracking tracking = item.getTracking();
                for (SerialBox currSerial : tracking.getSerialList()) {
                    HashMap<Integer, ArrayList<String>> serialMap;
                    if (serials.containsKey(item.getPart().getNum())) serialMap = serials.get(item.getPart().getNum());
                    else {
                        serialMap = new HashMap<>();
                        serials.put(item.getPart().getNum(), serialMap);
                    }
                    for (SerialNum serialNum : currSerial.getSerialList()) {
                        String snStr = serialNum.getSerialNum();
                        // Serials are grouped by tracking ID, so the same text under two different
                        // tracking IDs of one part is not a duplicate.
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
                            if (isUnique) snList.add(serialNum.getSerialNum());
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
        } else return "";
    }

    /**
     * Orders by ascending status ID, then by descending quantity; items equal on both keep their
     * relative order because List.sort is stable.
     */
    private static class PickItemComparator implements Comparator<PickItem> {
        @Override
        public int compare(PickItem item1, PickItem item2) {
            if (item1.getStatus().getId() > item2.getStatus().getId()) return 1;
            if (item1.getStatus().getId() < item2.getStatus().getId()) return -1;
            if (item1.getQty().greaterThan(item2.getQty())) return -1;
            if (item1.getQty().lessThan(item2.getQty())) return 1;
            return 0;
        }
    }

    /**
     * Fires the event with the instance the repository returned rather than the one passed in.
     */
    public PickFpo saveAndFireEvent(PickFpo pickFpo) {

        pickFpo = getPickRepository().save(pickFpo);
        fireModuleChangedEvent(pickFpo, Module.PICK);
        return pickFpo;
    }

    /**
     * Fires the event with the entity after it is deleted, so listeners get the entity as it was
     * before deletion.
     */
    public void deleteAndFireEvent(PickFpo pickFpo) {

        getPickRepository().delete(pickFpo);
        fireModuleChangedEvent(pickFpo, Module.PICK);
    }
}
