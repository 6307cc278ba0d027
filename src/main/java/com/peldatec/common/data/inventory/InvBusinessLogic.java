/*
 * Client-side helper for inventory screens that sends inventory requests through an EVEManager,
 * blocks for each reply and caches what comes back for the accessor methods. sendGetDetails loads
 * the part details, tags, current tag id, tracking list and serials. getTag, getTagData,
 * getSerialList and the part getters later read those values, and sendScrapTag acts on the current
 * tag it set. MoveData and AdjustData are created lazily by their getters, filled by the caller
 * and then sent by sendMoveTag and sendAdjustment. Most send methods keep the reply in response
 * and return its message type, or -1 when no reply arrived.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.peldatec.eve.event.MesgConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InvBusinessLogic
{
  /**
   * Passed to sendAndWait for the move, scrap, cycle and add requests; the other requests use the
   * overload without a limit.
   */
  private static final int WAIT_LIMIT = 600000;
  private EVEvent response = null;
  private PartDetailData partData = new PartDetailData();
  private List<Tag> tagList = new ArrayList<Tag>();
  /**
   * Null until clearData, sendGetDetails or sendGetPartRecord sets it; getPartTrackingSNList
   * iterates it without a null check.
   */
  private List<PartTracking> partTrackingList;
  private EVEManager eveManager;
  private List<SerialBox> serialList = null;
  /**
   * Set by sendGetDetails and read by sendScrapTag, getTag() and getTagData().
   */
  private long currentTagID = 0;

  private MoveData moveData = null;
  private AdjustData adjustData = null;
  private ArrayList<Tag> locationTags = null;
  private AdjustInventoryType wizardType;

  public InvBusinessLogic(EVEManager em)
  {
    eveManager = em;
  }

  public void clearData()
  {
    partData.clearData();
    tagList.clear();
    serialList = null;
    currentTagID = 0;
    // Reset to an empty list rather than null, so getPartTrackingSNList and isTracking still work
    // after a clear.
    partTrackingList = new ArrayList<PartTracking>();
  }

  // These 'send' methods perform the whole request/response round trip and block until it completes
  public int sendGetDetails(int partId, long tagId)
  {
    EVEvent request = eveManager.createRequest(MethodConst.GET_INVENTORY_DETAILS);

    request.add("Part ID", partId);
    request.add("TagID", tagId);

    response = eveManager.sendAndWait(request);
    // Stays -1 when sendAndWait returns no reply.
    int msgType = -1;

    if (response != null)
    {
      msgType = response.getMessageType();

      // Only a MSG_RESPONSE replaces the cached state; any other reply leaves the earlier data in
      // place.
      if (msgType == MesgConst.MSG_RESPONSE)
      {
        partData = response.getObject("Part Data", PartDetailData.class);
        tagList = response.getList("TagList", Tag.class);
        currentTagID = response.getLong("TagID");
        partTrackingList = response.getList(KeyConst.PART_TRACKING_LIST, PartTracking.class);
        if (response.contains("Serial List"))
        {
          serialList = response.getList("Serial List", SerialBox.class);
        }
        else
        {
          // A reply without serials still replaces any earlier list, so serials from a previous
          // part do not linger.
          serialList = new ArrayList<SerialBox>();
        }
      }
      else
      {
        // For a reply of any other type, the reply's destination handler is set to Load and the
        // caller gets that type back.
        response.getDestination().setHandler("Load");
      }
    }
    return msgType;
  }

  public PartFpo sendGetPartRecord(int partID) 
  {
      EVEvent request = eveManager.createRequest(MethodConst.GET_INVENTORY_PART_RECORD);
      request.add("Part ID", partID);
      response = eveManager.sendAndWait(request);

      PartFpo partRec = null;
      // Returns null unless a MSG_RESPONSE arrived.
      if (response != null && response.getMessageType() == MesgConst.MSG_RESPONSE)
      {
        partRec = response.getObject("Part", PartFpo.class);
        // Also refreshes the cached tracking list, which isTracking and getPartTrackingSNList
        // read.
        partTrackingList = (ArrayList<PartTracking>) response.getObject(KeyConst.PART_TRACKING_LIST);
      }
      
      return partRec;
  }

  public Money sendGetPartUnitCost(int partID) 
  {
      EVEvent request = eveManager.createRequest(MethodConst.GET_INVENTORY_PART_COST);
      request.add("Part ID", partID);
      response = eveManager.sendAndWait(request);

      Money unitCost;
      if (response != null && response.getMessageType() == MesgConst.MSG_RESPONSE 
          && response.contains("Part Cost Value") )
      {
        unitCost = response.getMoney("Part Cost Value");
      }
      else
      {
        // Zero when there is no reply, when the reply has another type, or when the key is
        // missing; the caller cannot tell this from a real zero cost.
        unitCost = new Money(0l);
      }
      
      return unitCost;
  }
  
  public Tag sendGetTag(long tagID) 
  {
      EVEvent request = eveManager.createRequest(MethodConst.GET_INVENTORY_TAG);
      request.add("TagID", tagID);
      response = eveManager.sendAndWait(request);

      Tag tag;
      if (response != null && response.getMessageType() == MesgConst.MSG_RESPONSE)
      {
        tag = response.getObject("Tag", Tag.class);
      }
      else
      {
        // Never returns null; on failure the caller gets a new tag whose location has default
        // values.
        Location loc = new LocationImpl();
        loc.setDefaultValues();
        tag = new TagImpl();
        tag.setLocation(loc);
      }
      
      return tag;
  }
  
  public int sendGetTags(int partID, int locID)
  {
    // Passing 0 leaves TagID out of the request, since only positive tag ids are added.
    return sendGetTags(partID, locID, 0);
  }

  public int sendGetTags(int partID, int locID, long tagID)
  {
    EVEvent request = eveManager.createRequest(MethodConst.GET_INVENTORY_PART_LOCATION_TAGS);
    request.add("Part ID", partID);
    request.add("LocationID", locID);
    request.add("No Serials", true);
    if (tagID > 0) request.add("TagID", tagID);
    response = eveManager.sendAndWait(request);

    int msgType = -1;

    if (response != null)
    {
      msgType = response.getMessageType();

      if (msgType == MesgConst.MSG_RESPONSE)
      {
        // locationTags changes only on MSG_RESPONSE; otherwise it keeps its earlier value, which
        // starts as null.
        locationTags = (ArrayList<Tag>)response.getObject("TagList");
      }
    }

    return msgType;
  }

  /**
   * Only the reply's message type comes back; the caller decides what each type means for the tag
   * number.
   */
  public int sendCheckTagNum(long tagNum)
  {
    EVEvent request = eveManager.createRequest(MethodConst.CHECK_INVENTORY_TAG_NUM);

    request.add("TagNum", tagNum);
    response = eveManager.sendAndWait(request);

    int msgType = -1;
    if (response != null)
    {
      msgType = response.getMessageType();
    }

    return msgType;
  }

  public int sendMoveTag()
  {
    EVEvent request = eveManager.createRequest(MethodConst.MOVE_INVENTORY_TAG);
    // Sends the object returned by getMoveData, so the caller must fill it through that getter
    // beforehand.
    request.addObject("Move Data",moveData);

    response = eveManager.sendAndWait(request, WAIT_LIMIT);

    if (response != null )
    {
      return response.getMessageType();
    }
    
    return -1;
  }

  public int sendScrapTag(Quantity qty, List<SerialBox> serialList, String note, Date scrapDate, int customerID, int qbClassID)
  {
    int msgType = -1;

    EVEvent request = eveManager.createRequest(MethodConst.SCRAP_INVENTORY_TAG);
    // Acts on currentTagID from the last sendGetDetails, not on a parameter.
    request.add("TagID", currentTagID);
    request.add("Quantity", qty);
    request.add("userid", getEveManager().getUserCredentials().getUserId());
    request.add("Cycle Date", scrapDate);
    request.add("CustomerID", customerID);
    request.add("qbClassID", qbClassID);
    if (!Util.isEmpty(note))
    {
      request.add("Note", note);
    }

    if (!Util.isEmpty(serialList))
    {
      // The serialList parameter shadows the field; it is copied into a new ArrayList before being
      // attached.
      request.addObject("Serial List", new ArrayList<SerialBox>(serialList));
    }

    response = eveManager.sendAndWait(request, WAIT_LIMIT);

    if (response != null)
    {
      msgType = response.getMessageType();
    }

    return msgType;
  }
  
  public enum AdjustInventoryType
  {
    CYCLE,
    ADD
  }
  
  public AdjustInventoryType getWizardType()
  {
    return wizardType;
  }

  public int sendCycleTag(long tagId, Tag tag, Quantity qty, List<SerialBox> selSerialList, String note, Money unitCost, Date date, int customerID, int qbClassID)
  {
    int msgType = -1;

    EVEvent request = eveManager.createRequest(MethodConst.CYCLE_INVENTORY_TAG);
    request.add("TagID", tagId);
    
    // The full tag object is sent only when tagId is 0; a non-zero id is sent without it.
    if (tagId == 0)
    {
      request.addObject("Tag", tag);
    }
    
    request.add("userid", eveManager.getUserCredentials().getUserId());
    request.add("Quantity", qty);
    request.add("ActionDate", date);
    request.add("CustomerID", customerID);
    request.add("qbClassID", qbClassID);
    if (!Util.isEmpty(selSerialList))
    {
      request.addObject("Serial List", new ArrayList<SerialBox>(selSerialList));
    }
    
    if(note != null && note.length() > 0)  request.add("Note", note);
    // The unit cost is optional and is sent as given, per unit.
    if(unitCost != null) request.add("Part Cost Value", unitCost);

    response = eveManager.sendAndWait(request, WAIT_LIMIT);

    if (response != null)
    {
      msgType = response.getMessageType();
    }

    return msgType;
  }

  /**
   * Reads adjustData directly, and it starts as null, so getAdjustData must have been called and
   * filled first.
   */
  public int sendAdjustment()
  {
    int msgType = -1;
    Tag tag = adjustData.getTag();
    Quantity qty = adjustData.getQty();
    List<SerialBox> serialList = adjustData.getSerialList();
    String note = adjustData.getNote();
    Money unitCost = adjustData.getUnitCost();
    Date date = adjustData.getDate();
    int customerID = adjustData.getCustomerID();
    int qbClassID = adjustData.getQbClassID();

    if (adjustData.isCycle()) // Cycle Count
    {
      // The cycle path passes the unit cost unchanged under Part Cost Value.
      msgType = sendCycleTag(tag.getTagID(), tag, qty,serialList,note,unitCost, date, customerID, qbClassID);
    }
    else
    {
      EVEvent request = eveManager.createRequest(MethodConst.ADD_INVENTORY_TAG);

      request.addObject("Tag", tag);
      request.add("Quantity", qty);
      // The add path sends a total under the same key: unit cost 2.50 × quantity 4 gives 10.00.
      request.add("Part Cost Value", adjustData.getUnitCost().multiply(qty));
      request.add("ActionDate", date);
      request.add("CustomerID", customerID);
      request.add("qbClassID", qbClassID);

      if (!Util.isEmpty(serialList))
      {
        request.addObject("Serial List", new ArrayList<SerialBox>(serialList));
      }

      request.add("userid", eveManager.getUserCredentials().getUserId());
      if (note != null && note.length() > 0)
        request.add("Note", note);
      
      response = eveManager.sendAndWait(request, WAIT_LIMIT);

      if (response != null)
      {
        msgType = response.getMessageType();
      }
    }
    return msgType;
  }

  public long getNextTagNum()
  {
    // Uses a local reply, so the response field is not updated; returns 0 when no MSG_RESPONSE
    // arrives.
    EVEvent tagRequest = eveManager.createRequest(MethodConst.GET_NEXT_INVENTORY_TAG_NUM);
    EVEvent tagResponse =  eveManager.sendAndWait(tagRequest);
    if (tagResponse != null && tagResponse.getMessageType() == MesgConst.MSG_RESPONSE)
    {
      return tagResponse.getLong("TagNum");
    }
    return 0;
  }
  
  // Basic accessors
  public EVEvent getResponse()
  {
    return response;
  }

  public String getPartNumber()
  {
    return partData.getPartNumber();
  }

  public String getPartDescription()
  {
    return partData.getPartDescription();
  }

  public Money getTotalCost()
  {
    return partData.getTotalCost();
  }

  public Money getAverageCost()
  {
    return partData.getAverageCost();
  }

  public Money getFIFOCost()
  {
    return partData.getFIFOCost();
  }

  public Money getLIFOCost()
  {
    return partData.getLIFOCost();
  }

  public Money getStandardCost()
  {
    return partData.getStandardCost();
  }

  public String getUOM()
  {
    return partData.getUOM();
  }

  public int getUOMID()
  {
    return partData.getUOMID();
  }

  public long getCurrentTagID()
  {
    return currentTagID;
  }

  public ArrayList<SerialBox> getSerialList()
  {
    // Returns the cached list itself, so changes made by the caller show up here.
    return (ArrayList<SerialBox>)serialList;
  }

  public ArrayList<SerialBox> getSerialListUncommmitted()
  {
    ArrayList<SerialBox> newList = new ArrayList<SerialBox>();
    // The list is null before sendGetDetails and after clearData; the caller then gets an empty
    // list.
    if (serialList == null)
    {
      return newList;
    }

    for (SerialBox serialBox : serialList)
    {
      if (!serialBox.isCommitted())
      {
        newList.add(serialBox);
      }
    }
    return newList;
  }

  public void setSerialList(List<SerialBox> recs)
  {
    serialList = recs;
  }

  public ArrayList<PartTracking> getPartTrackingList()
  {
    return (ArrayList<PartTracking>)partTrackingList;
  }

  public ArrayList<PartTracking> getPartTrackingSNList()
  {
    ArrayList<PartTracking> partTrackingSNList = new ArrayList<PartTracking>();
    // Needs partTrackingList to be set by clearData, sendGetDetails or sendGetPartRecord.
    for (PartTracking partTracking : partTrackingList)
    {
      if(partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM)
        partTrackingSNList.add(partTracking);
    }
    return partTrackingSNList;
  }

  public EVEManager getEveManager()
  {
    return eveManager;
  }

  public MoveData getMoveData()
  {
    // Created once and reused, so the caller's edits stay until sendMoveTag sends them.
    if (moveData == null)
    {
      moveData = new MoveData();
    }
    
    return moveData;
  }

  public AdjustData getAdjustData()
  {
    if (adjustData == null)
    {
      adjustData = new AdjustData();
    }
    return adjustData;
  }

  public TagRowData getTagData(long tagId)
  {
    Tag tag = getTag(tagId);
    // Null when the tag id is not among the tags cached by sendGetDetails.
    if (tag != null) return new TagRowData(tag);
    return null;
  }
  
  public TagRowData getTagData()
  {
    return getTagData(currentTagID);
  }

  public Tag getTag(long tagId)
  {
    // Linear search of the cached tags; returns the first match, or null.
    for (Tag tag : tagList)
    {
      if (tag.getTagID() == tagId)
      {
        return tag;
      }
    }
    return null;
  }
  
  public Tag getTag()
  {
    return getTag(currentTagID);
  }

  public ArrayList<Tag> getLocationTags()
  {
    return locationTags;
  }
  
  public int getPartID()
  {
    return partData.getPartID();
  }
  
  public boolean isSerialized()
  {
    return partData.isSerialized();
  }
  
  public Map<Integer, JsonCustomField> getCustomFieldMap()
  {
    return partData.getCustomFieldMap();
  }
  
  public boolean isTracking()
  {
    // True only when a tracking list has been loaded and holds at least one entry.
    return partTrackingList != null && !partTrackingList.isEmpty();
  }
}
