/*
 * Takes a pick submitted through the API, checks it against its stored copy, and assigns inventory
 * tags to items that have just been marked finished. savePickSDK first rejects finished picks and
 * duplicate serial numbers. Tracked items without a source tag get tags at once, either by serial
 * lookup (with splitSNItems splitting across tags) or from a sorted tag query. Items that already
 * name a tag or track nothing are deferred and later placed through LogicPick.getSuggestedTags,
 * limited to their source location. setPickItemTag checks one tag and, through
 * setAnotherPickItemTag, splits an item whose quantity exceeds that tag's stock over the remaining
 * tags; every helper appends to one shared list that finally replaces the pick's items.
 */
package com.peldatec.eve.modules.logic.pick;

import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.fb.pick.PickItemTagAssignmentComparator;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no fields; all working state travels in the lists passed between its methods.
 */
public class SavePick {

    /**
     * The pick passed in is changed in place: its item list is replaced, items may be split, and
     * the source location, tag and tracking of finished items are rewritten. ObjectManager
     * supplies every lookup. The first failed check throws FbiException, possibly after some items
     * were already modified.
     */
    public void savePickSDK(Pick pick, int userId, ObjectManager objectManager) throws FbiException{

        // The stored pick is the reference for deciding which items are newly finished, and a
        // stored FINISHED status blocks any change.
        Pick oldPick = objectManager.getPick(pick.getPickID());
        if(oldPick.getStatusID()==PickStatusConst.FINISHED.getId()){
            throw new FbiException(FbiMessage.PICK_INVALID, "You cannot modify a finished pick through the API.");
        }

        // An incoming status at or beyond FINISHED returns before any item is examined, so such a
        // request leaves the items as submitted.
        if (pick.getStatusID() >= PickStatusConst.FINISHED.getId())
        return;

    //check SN dupes
        String errorMessage =LogicPick.checkForSNDupes(pick.getItemsList());
        // An empty message means no serial number appears twice among the submitted items.
        if(errorMessage.length() > 0)
        throw new FbiException(FbiMessage.SERIAL_DUPLICATE, errorMessage);

    // The tag selection property only affects the order in which candidate tags are sorted for
    // non-serial tracked items.
    int tagSelection = SystemPropertyConst.PICK_TAG_SELECTION.getInt();
        // finishedItems collects deferred items for the second pass; pickItems collects every item
        // of the rebuilt list, including items appended by the helper methods.
        ArrayList<PickItem> finishedItems = new ArrayList<PickItem>();
        ArrayList<PickItem> pickItems = new ArrayList<PickItem>();
        for (PickItem item : pick.getItemsList()) {
        // oldPickItem is null for items the stored pick lacks. An item counts as newly finished
        // when it is FINISHED now and either has no stored counterpart or its counterpart was not
        // FINISHED; all other items go unchanged to pickItems.
        PickItem oldPickItem = oldPick.getPickItemByID(item.getPickItemID());

        //Previous pick items might be blank
            if ((oldPickItem==null && item.getStatus()==PickItemStatusConst.FINISHED)||(item.getStatus()==PickItemStatusConst.FINISHED && oldPickItem!=null && oldPickItem.getStatus()!=PickItemStatusConst.FINISHED)) {
            // Items that already name a source tag, whose part has no tracking, or that track
            // nothing are deferred. Their status drops to STARTED and is set to FINISHED again in
            // the second pass once tags are suggested.
            if (item.getSourceTagID() != 0 || !item.getPart().hasTracking() || ! item.getTracking().isTrackingSomething()) {
                item.setStatus(PickItemStatusConst.STARTED);
                finishedItems.add(item);
                continue;
            }
          
       // if part is serialized, validate if quantity of SNs selected at source location is same as pick item qty
            // and assign the tag holding each SN box
            Tracking itemTracking = item.getTracking();
            if (itemTracking.isTrackingSN()) {
             // Each submitted serial number is resolved to a stored serial box of this part. The
             // count must equal the item quantity, so an item of quantity 3 with only 2 serials
             // found fails with TRACKING_NOT_FOUND.
             List<SerialBox> foundSNList = objectManager.getSerialBoxByPrimary(itemTracking.getSerialList(), item.getPart().getID());
       
                if (!item.getQty().equals(foundSNList.size())){
                     throw new FbiException(FbiMessage.TRACKING_NOT_FOUND,
                         UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, itemTracking, item.getSourceLocation().getDisplayName()));
                }
                // The found boxes replace the submitted serial list, so later steps work with
                // stored serial data.
                itemTracking.setSerialList(item.getQty(), foundSNList);
            
                List<Tag> tagList = objectManager.getTagsBySerialNum(item.getPart().getID(), itemTracking.getSerialList());
                // When more than one tag holds the serials, the item is split into one item per
                // tag; with zero or one tag the item stays whole.
                if (tagList.size() > 1) {
                    ArrayList<SerialBox> oldSerialList = null;
                    if (oldPickItem != null && oldPickItem.getTracking() != null)
                        oldSerialList = oldPickItem.getTracking().getSerialList();
                    splitSNItems(item, tagList, pickItems, userId, oldSerialList, pick.getLocationGroupID(), objectManager);
                    // The for loop keeps iterating the list it started with, so replacing the
                    // pick's list here does not change which items are visited; the list is set
                    // again after the loop and at the end.
                    pick.setItemsList(pickItems);
                } else {
                    // When no tag holds the serials, the list contains a single null, which
                    // setPickItemTag rejects with TRACKING_NOT_FOUND.
                    Tag tag = null;
                    if (tagList.size() == 1)
                       tag = tagList.get(0);
                    ArrayList<Tag> newTagList = new ArrayList<Tag>();
                    newTagList.add(tag);
                    setPickItemTag(item, newTagList, pickItems, userId, pick.getLocationGroupID(), objectManager);
                    ArrayList<SerialBox> oldSerialList = null;
                    if (oldPickItem != null && oldPickItem.getTracking() != null)
                        oldSerialList = oldPickItem.getTracking().getSerialList();
                    // Commitment of the serials is checked against those the stored item held,
                    // after the tag has been assigned.
                    TrackingUtil.validatePickSNNotCommitted(oldSerialList, itemTracking.getSerialList());
                }
            
            } else {
                List<Tag> tagList;
                // Parts with primary tracking are matched on that value alone, others on their
                // whole tracking; both queries are limited to the item's source location.
                if (item.getPart().hasPrimaryTracking()){
                    tagList = objectManager.getTagsByPrimaryTracking(item.getSourceLocation().getLocationID(), item.getPart().getID(), itemTracking.getPrimaryTrackingItem());
                } else{
                       tagList = objectManager.getTagsByTracking(item.getSourceLocation().getLocationID(), item.getPart().getID(), itemTracking);
                }

                // The order matters because setPickItemTag takes the first tag in the list; each
                // item gets a fresh empty map for the comparator.
                tagList.sort(new PickItemTagAssignmentComparator(item.getSourceLocation().getLocationGroupID(),
                        tagSelection, new HashMap<Integer, Integer>()));
                setPickItemTag(item, tagList, pickItems, userId, pick.getLocationGroupID(), objectManager);
            }
            }
        else {
            pickItems.add(item);
        }
        }
        // While the deferred items are resolved, the pick holds only them, so getPickLocations
        // receives a pick that lists just those items.
        pick.setItemsList(finishedItems);
        if (!finishedItems.isEmpty()) {
        HashMap<String, ArrayList<LocationInfo>> originalPickLocations = objectManager.getPickLocations(pick);
            for (PickItem pickItem : finishedItems) {
                Location originalSource = pickItem.getSourceLocation();
            ArrayList<PickItem> newItemList = new ArrayList<PickItem>();
            // Non-inventory parts need no tag and become FINISHED directly.
            if (pickItem.getPart().getType() == PartTypeConst.NON_INVENTORY) {
                pickItem.setStatus(PickItemStatusConst.FINISHED);
                pickItems.add(pickItem);
            } else {
                // Limits the candidate locations to the item's current source location, so
                // suggestions can come only from there.
                HashMap<String, ArrayList<LocationInfo>> pickLocations = restrictToLocation(originalPickLocations, pickItem.getSourceLocation().getLocationID(), pickItem.getPart().getNum());
                HashMap<String,HashMap<Integer, Integer>> defaultLocHash = objectManager.getDefaultLocationList(pick);
                newItemList.add(pickItem);
                // The same restricted map is passed in both location arguments; every item in the
                // returned list takes the place of the deferred item.
                ArrayList<PickItem> newItems = LogicPick.getSuggestedTags(newItemList, pick.getLocationGroupID(), pickLocations,
                        defaultLocHash, pickLocations, null);
                for (PickItem item : newItems) {
                    // Every suggested item must stay at the original source location; one placed
                    // elsewhere fails with TRACKING_NOT_FOUND.
                    if(item.getSourceLocation().getLocationID() != originalSource.getLocationID()) {
                        throw new FbiException(FbiMessage.TRACKING_NOT_FOUND,
                                UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, (Object)item.getTracking(), item.getSourceLocation().getDisplayName()));
                }
            item.setStatus(PickItemStatusConst.FINISHED);

            }
            pickItems.addAll(newItems);
            }

        }
        }
    // The rebuilt list replaces the list of deferred items set before the second pass.
    pick.setItemsList(pickItems);
    }

    /**
     * Returns a map with the single key partNum. Its list holds the first LocationInfo at
     * locationId, or is empty when the part or location is absent. Example: a part stocked at
     * locations 4, 7 and 9, restricted to 7, yields one entry for 7; restricted to 5 it yields an
     * empty list.
     */
    private HashMap<String, ArrayList<LocationInfo>> restrictToLocation(HashMap<String, ArrayList<LocationInfo>> origMap, int locationId, String partNum) {
    HashMap<String, ArrayList<LocationInfo>> returnMap = new HashMap<>();
        ArrayList<LocationInfo> partLocations = origMap.get(partNum);
        if (partLocations == null)
            partLocations = new ArrayList<LocationInfo>();

    ArrayList<LocationInfo> returnList = new ArrayList<>();
        returnMap.put(partNum, returnList);
        for (LocationInfo info : partLocations) {
            if (info.getLocationID() == locationId) {
                returnList.add(info);
            break;
            }
        }
        return returnMap;
    }

    /**
     * Splits a serial-tracked item into one clone per tag that holds some of its serials; tags
     * holding none are skipped. Example: serials A, B and C, with tag 1 holding A and B and tag 2
     * holding C, give a clone of quantity 2 that keeps the original pick item ID and a clone of
     * quantity 1 with ID 0, each assigned to its tag.
     */
    private void splitSNItems(PickItem item, List<Tag> tagList, List<PickItem> pickItemList, int userId, List<SerialBox> oldSerialList,
                              int locationGroupId, ObjectManager objectManager) throws FbiException {
        boolean firstPickItem = true;
        for(Tag tag : tagList){
            List<SerialBox> tagSerialList = tag.getTracking().getSerialList();
            List<SerialBox> splitSerialBox = new ArrayList<SerialBox>();
            // Matching relies on SerialBox equality between the item's boxes and the tag's boxes.
            for(SerialBox sBox : item.getTracking().getSerialList()){
                if(tagSerialList.contains(sBox)){
            splitSerialBox.add(sBox);
            }
            }
            if(!splitSerialBox.isEmpty()){
                PickItem newItem = Util.cloneObject(item);
                Quantity serialSize = new Quantity(splitSerialBox.size());
                newItem.setQty(serialSize);

                //set the ID to empty for all items but the first SN box.
                if(!firstPickItem){
                    // ID 0 marks the later clones as new pick items, so only the first clone
                    // reuses the stored row.
                    newItem.setPickItemID(0);
                }else{
                    firstPickItem=false;
                }

                Tracking newItemTracking = newItem.getTracking();
                newItemTracking.setSerialList(serialSize, splitSerialBox);
                List<Tag> newTagList = new ArrayList<Tag>();
                newTagList.add(tag);
                setPickItemTag(newItem, newTagList, pickItemList, userId, locationGroupId, objectManager);
                // Commitment is checked for each clone against the serials of the stored item.
                TrackingUtil.validatePickSNNotCommitted(oldSerialList, newItemTracking.getSerialList());
                }
            }
        }

    /**
     * Assigns the first tag of tagList after checking that it is not null, belongs to an allowed
     * location group, is open to the user and pickable, and, for PFL items, sits at the source
     * location. Each failed check throws rather than trying the next tag, and an empty list fails
     * with TRACKING_NOT_FOUND.
     */
    private void setPickItemTag(PickItem item, List<Tag> tagList, List<PickItem> pickItems, int userId, int locationGroupId, ObjectManager objectManager) throws FbiException {
        Tracking itemTracking = item.getTracking();
        if(tagList.isEmpty()){
            throw new FbiException(FbiMessage.TRACKING_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, itemTracking, item.getSourceLocation().getDisplayName()));
        }
        // only the first tag is assigned; remaining tags are handled by setAnotherPickItemTag
        for (Tag tag : tagList) {
        if(tag == null ){
                throw new FbiException(FbiMessage.TRACKING_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, itemTracking, item.getSourceLocation().getDisplayName()));
            }
            objectManager.checkMultiLocationGroupPick(tag, locationGroupId);
        Location tagLocation = tag.getLocation();
            if (!objectManager.userHasAccess(userId, tagLocation.getLocationGroupID())) {
            FBLogger.error("LG No Access.\n" + "User ID: " + userId + "\nLG ID: " + tagLocation.getLocationGroupID());
            throw new FbiException(FbiMessage.LOCATION_GROUP_NO_ACCESS, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, tagLocation.getLocationGroupName()));
        }
        if (!tagLocation.isPickable()) {
                throw new FbiException(FbiMessage.LOCATION_NOT_PICKABLE, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_PICKABLE, tagLocation.getDisplayName()));
        }
                    
            // Before the item takes this tag, setAnotherPickItemTag may cut its quantity to the
            // tag's available quantity and assign the remainder to the other tags. That recursion
            // appends the remainder item to pickItems before this item.
            if (item.getPickItemType() == PickItemTypeConst.PFL && tag.getLocationID() != item.getSourceLocation().getLocationID()) {
                throw new FbiException(FbiMessage.NOT_PLF_LOCATION, UtilFbiMessage.formatMessage(FbiMessage.NOT_PLF_LOCATION, item.getSourceLocation().getDisplayName())); 
            }
            
            // if the item qty is greater than the tag's available qty, create a new pick item for the remainder on the other tags
            setAnotherPickItemTag(item, tagList, pickItems, userId, locationGroupId, objectManager, tag);
        // If it is not SN part from tag, if (1) item is not tracking anything or (2) item source is the tag location
        if(!( !itemTracking.isTrackingSomething() || itemTracking.isTrackingSN() || item.getSourceLocation().getLocationID() == tag.getLocationID()) ){
                // Non-serial tracked items must come from a tag at their source location.
                // Untracked and serial items may take a tag elsewhere, and the source location is
                // then set to the tag's location.
                throw new FbiException(FbiMessage.TRACKING_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, itemTracking, item.getSourceLocation().getDisplayName()));
        }
        item.setSourceLocation(tagLocation);
        item.setSourceTagID(tag.getTagID());
        item.setTag(tag);

            // Serial items keep their own serial tracking but take the other tracking values from
            // the tag, and the committed flags of their serials are updated from the tag's
            // serials.
            if (itemTracking.isTrackingSN()) {
            if(!TrackingUtil.containsGivenSN(itemTracking, tag.getTracking())){
                throw new FbiException(FbiMessage.TRACKING_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, itemTracking, item.getSourceLocation().getDisplayName()));
            }
            //If tracking SNs, still need to have the other tracking items as well, so add those items to this Tracking's list
                ArrayList<TrackingItem> trackingItems = tag.getTracking().getCommonTrackingItems();
            trackingItems.add(itemTracking.getSerialTracking());
            itemTracking.setTrackingItemList(trackingItems);
            TrackingUtil.updateCommittedStatus(itemTracking.getSerialList(), tag.getTracking().getSerialList());
        } else {
                ArrayList<TrackingItem> trackingItems = tag.getTracking().getCommonTrackingItems();
            itemTracking.setTrackingItemList(trackingItems);
        }            
            pickItems.add(item);
            // The break ends the loop after the first tag, so each call assigns at most one tag.
            break;
        }
    }

    /**
     * If the item qty is greater than the tag's available qty, limits the item to the tag's qty
     * and creates a new pick item for the remainder on the other tags.
     */
    private void setAnotherPickItemTag(PickItem item, List<Tag> tagList, List<PickItem> pickItemList,
                                       int userId, int locationGroupId, ObjectManager objectManager, Tag tag) throws FbiException{
        // The comparison runs in the part's UOM, the unit of the tag's available quantity.
        // Example: an item of 10 EA against a tag with 6 available keeps 6, and a new item of 4
        // goes to the remaining tags.
        Quantity itemQtyInPartUom = UOMUtil.convertQty(item.getQty(), item.getUOM().getUomId(), item.getPart().getUomID(), true);
        if(itemQtyInPartUom.greaterThan(tag.getQuantityAvailable()) ) {

            // item.getTag() still holds the tag the item had before this call, because
            // setPickItemTag sets the new tag only afterwards; an item already on this tag is not
            // split.
            if(item.getTag().getTagID() == tag.getTagID()) { // dont create new individual SN item record for existing items
                return;
            }

            // The clone gets the remainder converted back to the item's UOM, and ID 0 so it is
            // saved as a new pick item.
            PickItem newItem = Util.cloneObject(item);
            //set other tag items qty
            Quantity remainderQuantityInPartUom = itemQtyInPartUom.subtract(tag.getQuantityAvailable());
            Quantity remainderQtyInItemUom = UOMUtil.convertQty(remainderQuantityInPartUom, item.getPart().getUomID(),
                    item.getUOM().getUomId(), true);
            newItem.setQty(remainderQtyInItemUom);

            //set item qty for this tag
            Quantity newQtyInItemUom = UOMUtil.convertQty(tag.getQuantityAvailable(), item.getPart().getUomID(), item.getUOM().getUomId(), true);
            item.setQty(newQtyInItemUom);
            newItem.setPickItemID(0);

            // The copy leaves the caller's list unchanged. With this tag removed, an empty
            // remaining list makes the recursive call fail with TRACKING_NOT_FOUND.
            ArrayList<Tag> newTagList = (ArrayList<Tag>) new ArrayList(tagList).clone();
            newTagList.remove(tag);

            setPickItemTag(newItem, newTagList, pickItemList, userId, locationGroupId, objectManager);

        }
    }

}
