/*
 * Client-side access to the inventory service: each send method builds an EVEvent request, blocks
 * in EVEManager.sendAndWait and returns the message type or an unpacked object, or -1, null or a
 * default when nothing usable comes back. Most sends also overwrite the shared response field that
 * getResponse exposes. sendGetDetails loads the state that the getters and tag methods read: part
 * details, the tag list, the current tag, tracking and serials. Moves and adjustments are first
 * built in the lazily created MoveData or AdjustData, then sent by sendMoveTag or sendAdjustment.
 * Tag-changing calls pass WAIT_LIMIT to sendAndWait.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvBusinessLogic {

	private EVEManager eveManager;
    /**
     * Holds the most recent reply from any send except getNextTagNum, which uses a local variable.
     */
    private EVEvent response = null;

    private PartDetailData partData = new PartDetailData();
    private ArrayList<Tag> tagList = new ArrayList<Tag>();
    private ArrayList<PartTracking> partTrackingList;
    private ArrayList<SerialBox> serialList = null;
    /**
     * Zero means no tag is selected; sendScrapTag and the no-argument getTag and getTagData act on
     * this ID.
     */
    private int currentTagID = 0;

    private MoveData moveData = null;
    private AdjustData adjustData = null;
    private ArrayList<Tag> locationTags = null;

    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Wait argument passed to sendAndWait for requests that change tags: moves, scraps,
     * modifications, cycles and adds.
     */
    private static final int WAIT_LIMIT = 600000;

    public InvBusinessLogic(EVEManager em){
        this.eveManager = em;
    }

    /**
     * Resets the loaded part state but leaves moveData, adjustData and locationTags as they were,
     * and sets partTrackingList to an empty list rather than null.
     */
    public void clearData(){
    	partData.clearData();
    	tagList.clear();
    	serialList = null;
    	currentTagID = 0;
    	partTrackingList = new ArrayList<PartTracking>();
    }

    /**
     * gets the part details from the server
     */
    public int sendGetDetails(int partID, int tagID){
        // On message type 102 every piece of loaded state is replaced together, so the getters
        // below reflect this part and tag. A missing serial list becomes an empty list, not null.
        EVEvent request = eveManager.createRequest("Inventory", "getInventoryDetails");
        request.add("Part ID", partID);
        request.add("TagID", tagID);
        response = eveManager.sendAndWait(request);
        int msgType = -1;
        if(response != null){
            msgType = response.getMessageType();
            if (msgType == 102){
            	partData = (PartDetailData) response.getObject("Part Data");
                tagList = (ArrayList) response.getObject("TagList");
                currentTagID = response.getInt("TagID");
                partTrackingList = (ArrayList)response.getObject( KeyConst.PART_TRACKING_LIST );
                if (response.contains("Serial List")) {
                    serialList = (ArrayList) response.getObject("Serial List");
                } else {
                    serialList = new ArrayList();
                }
            }else{
                // On any other message type the loaded state is left unchanged and the response's
                // destination handler is set to "Load".
                response.getDestination().setHandler("Load");
            }
        }
        return msgType;
    }

    public PartRecord sendGetPartRecord(int partID){
        EVEvent request = eveManager.createRequest("Inventory", "getPartRecord");
        request.add("Part ID",partID);
        response = eveManager.sendAndWait(request);
        PartRecord partRec = null;
        if(response != null && response.getMessageType() == 102){
            // Besides returning the record, this also replaces partTrackingList, which isTracking
            // and getPartTrackingSNList read.
            partRec = new PartRecord((RecordCore)response.getObject("Part"));
            partTrackingList = (ArrayList)response.getObject( KeyConst.PART_TRACKING_LIST );
        }
        return partRec;
    }

    public Money sendGetPartUnitCost( int partID ) {
        EVEvent request = eveManager.createRequest("Inventory", "getPartCost");
        request.add("Part ID",partID);
        response = eveManager.sendAndWait(request);
        Money unitCost;
        if(response != null && response.getMessageType() == 102 && response.contains( "Part Cost Value" )){
            unitCost = response.getMoney( "Part Cost Value" );
        }
        else {
            // Any failure, or a reply without the cost key, yields a zero amount rather than null,
            // so callers cannot tell no cost from an error.
            unitCost = new Money( 0L );
        }
        return unitCost;
    }

    /**
     * Requests a Tag object from the server
     */
    public Tag sendGetTag(int tagID){
        EVEvent request = eveManager.createRequest("Inventory", "getTag");
        request.add("TagID", tagID);
        response = eveManager.sendAndWait(request);
        Tag tag;
        if(response != null && response.getMessageType() == 102){
            tag = (Tag) response.getObject("Tag");
        }else{
            // Never returns null; a failed lookup yields a fresh Tag from the factory.
            tag = FBObjectFactory.createTag();
        }
        return tag;
    }

    public int sendGetTags(int partID, int locID) {
        return sendGetTags(partID, locID, 0);
    }

    public int sendGetTags(int partID, int locID, int tagID) {
        EVEvent request = eveManager.createRequest("Inventory", "getPartLocationTags");
        request.add("Part ID", partID);
        request.add("LocationID", locID);
        // Serials are always excluded, and a specific tag is requested only when tagID is
        // positive; the default overload passes 0.
        request.add("No Serials", true);
        if (tagID > 0) {
            request.add("TagID", tagID);
        }
        response = eveManager.sendAndWait(request);
        int msgType = -1;
        if(response != null){
            msgType = response.getMessageType();
            if (msgType == 102) {
                // locationTags is replaced only on message type 102 and otherwise keeps its
                // previous value.
                locationTags = (ArrayList)response.getObject("TagList");
            }
        }
        return msgType;
    }

    public int sendCheckTagNum(int tagNum) {
        EVEvent request = eveManager.createRequest("Inventory", "checkTagNum");
        request.add("TagNum", tagNum);
        response = eveManager.sendAndWait(request);
        int msgType = -1;
        if(response != null){
            // Only the message type is reported, and no data is read from the reply.
            msgType = response.getMessageType();
        }
        return msgType;
    }

    public int sendMoveTag() {

        EVEvent request = eveManager.createRequest("Inventory", "moveInventoryTag");
        // Sends whatever getMoveData has been filled with, so that object must be prepared before
        // this call.
        request.addObject("Move Data", moveData);
        response = eveManager.sendAndWait(request, WAIT_LIMIT);
        if (response != null){
            return response.getMessageType();
        }
        return -1;

    }

    /**
     * The tag scrapped is currentTagID, not a parameter, so select the tag first. The serialList
     * parameter shadows the field, and the note and serials are sent only when non-empty.
     */
    public int sendScrapTag(Quantity qty, ArrayList<SerialBox> serialList, int userID, String note,
    		Date scrapDate, int customerID, int qbClassID) {
        int msgType = -1;
        EVEvent request = eveManager.createRequest("Inventory", "scrapInventoryTag");
        request.add("TagID", currentTagID);
        request.add("Quantity", qty);
        request.add("userid", userID);
        request.add("Cycle Date", scrapDate);
        request.add("CustomerID", customerID);
        request.add("qbClassID", qbClassID);
        if (note != null && note.length() > 0) {
            request.add("Note", note);
        }

        if (serialList != null && serialList.size() > 0) {
            request.addObject("Serial List", serialList);
        }
        response = eveManager.sendAndWait(request, WAIT_LIMIT);
        if (response != null) {
            msgType = response.getMessageType();
        }
        return msgType;
    }

    // enum for add and cycle only
    public static enum AdjustInventoryType {CYCLE, ADD}

    private AdjustInventoryType wizardType;

    public AdjustInventoryType getWizardType() {
        return wizardType;
    }

/**
 * sends the current tag's data to the server to modify the tag
 */
	public int sendModifyTag( ) {
		
		 int msgType = -1;
		 EVEvent request = eveManager.createRequest("Inventory","modifyInventoryTag"); 
		 // Sends the current tag as a TagRowData, which getTagData builds only if currentTagID is
		 // found in tagList.
		 request.addObject("TagData", getTagData());
		 request.add("userid", eveManager.getUserCredentials().getUserID());
		 response = eveManager.sendAndWait(request, WAIT_LIMIT);
		 if (response != null){
			 msgType = response.getMessageType(); 
		 }
		return msgType;
	}


    public int sendCycleTag(int tagID, Tag tag, Quantity qty, ArrayList selSerialList, String note,
    		Money unitCost, Date date, int customerID, int qbClassID) {
        int msgType = -1;
            EVEvent request = eveManager.createRequest("Inventory","cycleTag");
            // For an existing tag only its ID is sent; the full Tag object is included only when
            // tagID is 0.
            request.add("TagID", tagID);
            // if tagID is 0, this is a new tag
            if (tagID == 0)
                request.addObject("Tag", tag);
            request.add("userid", eveManager.getUserCredentials().getUserID());
            request.add("Quantity", qty);
            request.add("ActionDate", date);
            request.add("CustomerID", customerID);
            request.add("qbClassID", qbClassID);
            if (selSerialList != null && selSerialList.size() > 0)
                request.addObject("Serial List", selSerialList);
            if (note != null && note.length() > 0)
                request.add("Note", note);
            // Unit cost is optional here and is sent as a per-unit value, unlike the add path in
            // sendAdjustment.
            if (unitCost != null)
            	request.add("Part Cost Value", unitCost);
            response = eveManager.sendAndWait(request, WAIT_LIMIT);
            if (response != null)
                msgType = response.getMessageType();
        return msgType;
    }








    public ArrayList sendGetTagsForPart(int partID) {
        ArrayList tags = null;
        EVEvent request = eveManager.createRequest("Inventory", "getTagDataForPart");
        request.add("Part ID", partID);
        response = eveManager.sendAndWait(request);
        
        if (response != null)
            tags = response.getMessageType() == 102 ? (ArrayList)response.getObject("TagList") : null;
        return tags;
    }
    public ArrayList sendGetLocsForPart(int partID) {
        ArrayList locs = null;
        EVEvent request = eveManager.createRequest("Inventory", "getPartLocations");
        request.add("Part ID", partID);
        response = eveManager.sendAndWait(request);
        
        if (response != null)
            locs = response.getMessageType() == 102 ? (ArrayList)response.getObject(KeyConst.SEARCH_RESULTS) : null;
        return locs;
    }




    /**
     * Sends whatever AdjustData holds. A cycle goes through sendCycleTag using the tag's own ID,
     * so a tag with ID 0 is sent whole as a new tag. An add goes directly to addInventoryTag. Any
     * exception is logged and the method returns the message type reached so far, normally -1.
     */
    public int sendAdjustment() {
        int msgType = -1;
        try {
            Tag tag = adjustData.getTag();
            Quantity qty = adjustData.getQty();
            ArrayList<SerialBox> serialList = adjustData.getSerialList();
            String note = adjustData.getNote();
            Money unitCost = adjustData.getUnitCost();
            Date date = adjustData.getDate();
            int customerID = adjustData.getCustomerID();
            int qbClassID = adjustData.getQbClassID();
            if (adjustData.isCycle()) {
                msgType = sendCycleTag(tag.getTagID(), tag, qty, serialList, note, unitCost, date, customerID, qbClassID);
            } else {
                EVEvent request = eveManager.createRequest("Inventory", "addInventoryTag");
                request.addObject("Tag", tag);
                request.add("Quantity", qty);
                // Unlike the cycle path, this sends a total: unit cost times quantity, e.g. 2.50 ×
                // 4 = 10.00. A null unit cost throws here and ends in the catch.
                request.add("Part Cost Value",adjustData.getUnitCost().multiply(qty));
                request.add("ActionDate", date);
                request.add("CustomerID", customerID);
                request.add("qbClassID", qbClassID);
                if (serialList != null && serialList.size() > 0)
                    request.addObject("Serial List", serialList);
                request.add("userid", eveManager.getUserCredentials().getUserID());
                if (note != null && note.length() > 0)
                    request.add("Note", note);
                response = eveManager.sendAndWait(request, WAIT_LIMIT);
                if (response != null) {
                    msgType = response.getMessageType();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SendAdjustment caught an unexpected exception.", e);
        }
        return msgType;
    }

    /**
     * Returns 0 when the request fails or throws.
     */
    public int getNextTagNum(){
        int tagNum = 0;
        try {
            EVEvent request = eveManager.createRequest("Inventory","getNextTagNum");
            EVEvent response = eveManager.sendAndWait(request);
            if (response != null && response.getMessageType() == 102) {
                tagNum = response.getInt("TagNum");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not get the next tag number.", e);
        }
        return tagNum;
    }

//======================================================================

    public EVEvent getResponse() {
        return response;
    }

	public String getPartNumber() {
		return partData.getPartNumber();
	}

	public String getPartDescription() {
		return partData.getPartDescription();
	}

	public Money getTotalCost() {
		return partData.getTotalCost();
	}

	public Money getAverageCost() {
		return partData.getAverageCost();
	}

	public Money getFIFOCost() {
		return partData.getFIFOCost();
	}

	public Money getLIFOCost() {
		return partData.getLIFOCost();
	}

	public Money getStandardCost() {
		return partData.getStandardCost();
	}

	public String getUOM() {
		return partData.getUOM();
	}
	
	public int getUOMID() {
		return partData.getUOMID();
	}

	public int getCurrentTagID() {
		return currentTagID;
	}

	public void setCurrentTagID(int tagID) {
		// Also replaces serialList with the selected tag's serial numbers. The ID must be in
		// tagList, because getTag returns null otherwise and the call fails.
		this.currentTagID = tagID;
        this.serialList = getTag().getSerialNumbers();
	}


   
    public ArrayList<SerialBox> getSerialList() {
    	return serialList;
    }

    /**
     * Returns a new list of only the serials not yet committed; it is empty when no serial list is
     * loaded.
     */
    public ArrayList<SerialBox> getSerialListUncommmitted() {
        ArrayList<SerialBox> newList = new ArrayList<SerialBox>();  
    	if (serialList == null ){
            return newList;
        }
        for (SerialBox serialBox:serialList) {
            if (!serialBox.isCommitted())
                newList.add(serialBox);
        }
    	return newList;
    }

    public void setSerialList(ArrayList<SerialBox> recs) {
        serialList = recs;
    }

	public ArrayList<PartTracking> getPartTrackingList() {
        return partTrackingList;
    }

    public ArrayList<PartTracking> getPartTrackingSNList() {
        ArrayList<PartTracking> partTrackingSNList = new ArrayList<PartTracking>();
        // Iterates partTrackingList directly, so it needs a non-null list from clearData,
        // sendGetDetails or sendGetPartRecord.
        for ( PartTracking partTracking : partTrackingList ) {
            if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                partTrackingSNList.add( partTracking );
            }
         }
        return partTrackingSNList;
    }

    public EVEManager getEveManager() {
        return eveManager;
    }

    /**
     * Created on first use and then reused; later calls return the same object, and clearData does
     * not reset it.
     */
    public MoveData getMoveData() {
        if (moveData == null)
            moveData = new MoveData();
        return moveData;
    }

    public AdjustData getAdjustData() {
        if (adjustData == null)
            adjustData = new AdjustData();
        return adjustData;
    }


   /**
    * returns the tag data in the TagRowData object with the given tagID
    */
   public TagRowData getTagData(int tagID){
       Tag tag = getTag(tagID);
       if (tag != null)
           return new TagRowData(tag);
       else
           return null;
   }


    public TagRowData getTagData() {
        return getTagData(currentTagID);
    }

    /**
     * Linear search of the tags loaded by sendGetDetails; returns null when no tag has this ID.
     */
    public Tag getTag(int tagID){

    	for (Tag tag: tagList){
    		if(tag.getTagID() == tagID){
    			return tag;
    		}
    	}
    	return null;

    }

    public Tag getTag() {
        return getTag(currentTagID);
    }

    public ArrayList<Tag> getLocationTags() {
        return locationTags;
    }

    public int getPartID() {
        return partData.getPartID();
    }

    public boolean isSerialized(){
    	return partData.isSerialized();
    }
    
    public boolean isTracking(){
    	// True only when a tracking list is loaded and has at least one entry.
    	return (partTrackingList != null && !partTrackingList.isEmpty());
    }

}
