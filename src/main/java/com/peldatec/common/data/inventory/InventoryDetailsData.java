/*
 * Carries an item's inventory details as one serializable object: the available quantity, the part
 * details, tags, a tag id, part tracking records and serial boxes. Each field is set and read on
 * its own through a plain setter and getter, with no checks or derived values.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Quantity;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization needs every non-null field's runtime object to be serializable, or writing
 * this object fails.
 */
public class InventoryDetailsData implements Serializable {
   private Quantity quantityAvailable;
   private PartDetailData partData;
   private List<Tag> tagList;
   /**
    * Being a primitive long, the tag id reads as 0 until set, while every other field reads as
    * null.
    */
   private long tagId;
   private List<PartTracking> partTrackingList;
   private List<SerialBox> serialList;

   public Quantity getQuantityAvailable() {
      return quantityAvailable;
   }

   public void setQuantityAvailable(Quantity quantityAvailable) {
      this.quantityAvailable = quantityAvailable;
   }

   public PartDetailData getPartData() {
      return partData;
   }

   public void setPartData(PartDetailData partData) {
      this.partData = partData;
   }

   public List<Tag> getTagList() {
      return tagList;
   }

   /**
    * The list reference is kept as given, so later changes the caller makes to that list show
    * through the getter.
    */
   public void setTagList(List<Tag> tagList) {
      this.tagList = tagList;
   }

   public long getTagId() {
      return tagId;
   }

   public void setTagId(long tagId) {
      this.tagId = tagId;
   }

   public List<PartTracking> getPartTrackingList() {
      return partTrackingList;
   }

   public void setPartTrackingList(List<PartTracking> partTrackingList) {
      this.partTrackingList = partTrackingList;
   }

   public List<SerialBox> getSerialList() {
      return serialList;
   }

   public void setSerialList(List<SerialBox> serialList) {
      this.serialList = serialList;
   }
}
