/*
 * Builds and stores an inventory event record for one part, then writes a child record for each
 * tracking item and a row for each serial number. A caller creates an InventoryLog, fills in the
 * part, tag numbers, unit cost and locations through fillLog, and then calls save. The
 * createAndSave methods do these steps in one call. When the start and end locations are in
 * different location groups, fillLogLocation returns a second log for the start group, and the
 * caller must save it too. The tracking field is what save uses to write the child records.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.entity.inventory.InventoryLogRepository;
import com.dortevia.entity.inventory.TiInventoryLogRepository;
import com.dortevia.entity.inventory.TiInventoryLogSnRepository;
import com.dortevia.entity.setup.LocationRepository;
import com.dortevia.fbdata.inventory.InventoryLogFpo;
import com.dortevia.fbdata.inventory.TiInventoryLogFpo;
import com.dortevia.fbdata.inventory.TiInventoryLogSnFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.util.logging.FBLogger;

import java.util.Date;
import java.util.List;

public class InventoryLog
{
	/**
	 * When this is null, save writes only the main record.
	 */
	private Tracking tracking = null;
	private InventoryLogFpo inventoryLogFpo;
	private BaseModule eveModule;

	/**
	 * Sets the event date to now and takes the user from the module. The change quantity is left
	 * unset, so anything that needs it must not rely on it after this constructor.
	 */
	public InventoryLog(BaseModule eveModule, int typeID, String ref)
	{
		this.inventoryLogFpo = new InventoryLogFpo();
		this.eveModule = eveModule;
		inventoryLogFpo.setTypeId(typeID);
		inventoryLogFpo.setEventDate(new Date());
		inventoryLogFpo.setInfo(ref);
		inventoryLogFpo.setUserId(eveModule.getUserID());
	}

	public InventoryLog(BaseModule eveModule, int event, String ref, Quantity changeQty, Tracking tracking)
	{
		this(eveModule, event, ref);
		inventoryLogFpo.setChangeQty(changeQty);
		this.tracking = tracking;
	}

	/**
	 * The record object is kept as the same reference, so later edits through either holder change
	 * one shared object. The tracking value goes through Util.cloneObject.
	 */
	public InventoryLog(BaseModule eveModule, InventoryLogFpo inventoryLogFpo, Tracking tracking)
	{
		this.inventoryLogFpo = inventoryLogFpo;
		this.eveModule = eveModule;

		if (tracking == null)
			this.tracking = null;
		else
			this.tracking = Util.cloneObject(tracking);
	}

	public LocationRepository getLocationRepository()
	{
		return eveModule.getLocationRepository();
	}

	public TiInventoryLogSnRepository getTIInventoryLogSnRepository()
	{
		return eveModule.getTiInventoryLogSnRepository();
	}

	public TiInventoryLogRepository getTIInventoryLogRepository()
	{
		return eveModule.getTiInventoryLogRepository();
	}

	public InventoryLogRepository getInventoryLogRepository()
	{
		return eveModule.getInventoryLogRepository();
	}

	public InventoryLogFpo getInventoryLogFpo()
	{
		return inventoryLogFpo;
	}

	public void setInventoryLogFpo(InventoryLogFpo inventoryLogFpo)
	{
		this.inventoryLogFpo = inventoryLogFpo;
	}

	public BaseModule getEveModule()
	{
		return eveModule;
	}

	public void setEveModule(BaseModule eveModule)
	{
		this.eveModule = eveModule;
	}

	/**
	 * fillLog must run before save so that the part, cost and locations are in the record. The
	 * second log exists only when the location groups differ, and it is saved after the main one.
	 */
	public static InventoryLog createAndSave(BaseModule eveModule, int eventID, String note, Tag tag, int begLocationID)
	{
		InventoryLog inventoryLog, log2;
		inventoryLog = new InventoryLog(eveModule, eventID, note, tag.getQuantity(), tag.getTracking());
		log2 = inventoryLog.fillLog(tag, begLocationID);

		inventoryLog.save();
		if (log2 != null)
		{
			log2.save();
		}
		return inventoryLog;
	}

	/**
	 * The second log that fillLog returns is discarded here, so only the destination-group record
	 * is saved. The tracking passed in is set after fillLog and replaces whatever tracking was
	 * there.
	 */
	public static InventoryLog createAndSave(BaseModule eveModule, int eventID, String note, Tag oldTag, Tag newTag, Tracking tracking)
	{
		InventoryLog inventoryLog;

		inventoryLog = new InventoryLog(eveModule, eventID, note);
		inventoryLog.fillLog(oldTag, newTag, null);
		inventoryLog.setTracking(tracking);
		inventoryLog.save();
		return inventoryLog;
	}

	protected Tracking getTracking()
	{
		return tracking;
	}

	protected void setTracking(Tracking tracking)
	{
		this.tracking = tracking;
	}

	/**
	 * The change quantity is passed to setSerialList, so set it first, through the quantity
	 * constructor.
	 */
	public void setSerialNum(List<SerialBox> serialList)
	{
		if (tracking == null)
			tracking = new TrackingImpl();
		tracking.setSerialList(inventoryLogFpo.getChangeQty(), serialList);
	}

	/**
	 * The tag's current location is the end location and oldLocationID is the start. The log's
	 * tracking is replaced by the tag's tracking.
	 */
	public InventoryLog fillLog(Tag tag, int oldLocationID)
	{
		int partId = tag.getPartID();
		inventoryLogFpo.setPartId(partId);

		inventoryLogFpo.setBegTagNum(tag.getNum());
		inventoryLogFpo.setEndTagNum(tag.getNum());
		setPartCost(partId);

		tracking = tag.getTracking();

		return fillLogLocation(partId, oldLocationID, tag.getLocationID());
	}

	/**
	 * The tracking is replaced only when logTracking is not null, otherwise the current tracking
	 * stays.
	 */
	public InventoryLog fillLog(Tag srcTag, Tag destTag, Tracking logTracking)
	{
		int partId;

		partId = srcTag.getPartID();

		inventoryLogFpo.setPartId(partId);
		inventoryLogFpo.setBegTagNum(srcTag.getNum());
		inventoryLogFpo.setEndTagNum(destTag.getNum());
		setPartCost(partId);

		if (logTracking != null)
			tracking = logTracking;

		return fillLogLocation(partId, srcTag.getLocationID(), destTag.getLocationID());
	}

	/**
	 * Example: start group 3 and end group 5 with a change of 4. The main record gets group 5 and
	 * the on-hand quantity in group 5. The returned log gets group 3, the on-hand quantity in
	 * group 3, and a change of -4. When both groups match, the result is null.
	 */
	public InventoryLog fillLogLocation(int partID, int begLocID, int endLocID)
	{
		int begGroupID, endGroupID;
		Quantity qtyOnHand;

		begGroupID = getLocationRepository().getLocationGroupId(begLocID);
		endGroupID = getLocationRepository().getLocationGroupId(endLocID);

		inventoryLogFpo.setBegLocationId(begLocID);
		inventoryLogFpo.setEndLocationId(endLocID);
		inventoryLogFpo.setLocationGroupId(endGroupID);

		//Set quantity on hand
		Integer[] locGrpIDs = {endGroupID};
		LogicInventory logicInventory = getEveModule().getInstance(LogicInventory.class);
		qtyOnHand = logicInventory.getQtyOnHand(partID, locGrpIDs);
		inventoryLogFpo.setQtyOnHand(qtyOnHand);

		InventoryLog endLocGroupLog = null;

		if (begGroupID != endGroupID)
		{
			// Built from a clone of the record, so changing the group and quantity here leaves the
			// main record as it was.
			endLocGroupLog = new InventoryLog(getEveModule(), inventoryLogFpo.clone(), tracking);
			endLocGroupLog.getInventoryLogFpo().setLocationGroupId(begGroupID);
			//Set Qty on hand for source location group
			locGrpIDs[0] = begGroupID;
			endLocGroupLog.getInventoryLogFpo().setQtyOnHand(logicInventory.getQtyOnHand(partID, locGrpIDs));
			// changeQty may be unset; the constructor without a quantity leaves it unset.
			if (inventoryLogFpo.getChangeQty() != null)
				endLocGroupLog.getInventoryLogFpo().setChangeQty(inventoryLogFpo.getChangeQty().negate());
		}

		return endLocGroupLog;
	}

	public void save()
	{
		// The record is replaced by what the repository returns, so getLongId is available to link
		// the child records.
		inventoryLogFpo.setDateCreated(new Date());
		inventoryLogFpo = getInventoryLogRepository().save(inventoryLogFpo);
		if (tracking == null)
			return;
		
		TiInventoryLogFpo tiInventoryLogFpo = null;
		// Each tracking item gets one child record, which carries the log's change quantity.
		for (TrackingItem trackingItem : tracking.getTrackingItemList())
		{
			tiInventoryLogFpo = new TiInventoryLogFpo();
			tiInventoryLogFpo.setInventoryLogId(inventoryLogFpo.getLongId());
			tiInventoryLogFpo.setPartTrackingId(trackingItem.getPartTrackingID());
			tiInventoryLogFpo.setQty(inventoryLogFpo.getChangeQty());

			switch (trackingItem.getPartTrackingType())
			{
			case CHECK_BOX:
			case COUNT:
				Object intValue = trackingItem.getTracking();
				// Checkbox values may be Boolean and are stored as 1 or 0. Any other value is cast
				// to Integer.
				if (intValue instanceof Boolean)
					intValue = ((Boolean) intValue) ? 1 : 0;
				tiInventoryLogFpo.setInfoInteger((Integer) intValue);
				break;
			case DATE:
			case DATE_EXPIRE:
				Date date = (Date) trackingItem.getTracking();
				tiInventoryLogFpo.setInfoDate(date);
				break;
			case MONEY:
				Money money = (Money) trackingItem.getTracking();
				tiInventoryLogFpo.setInfoDouble(money.doubleValue());
				break;
			case QUANTITY:
				Quantity quantity = (Quantity) trackingItem.getTracking();
				tiInventoryLogFpo.setInfoDouble(quantity.doubleValue());
				break;
			case SERIAL_NUM:
				// For each serial box, a child record with quantity one is saved at once. Then
				// each of its serial numbers is saved against that child's id.
				for (SerialBox serialBox : tracking.getSerialList())
				{
					tiInventoryLogFpo = new TiInventoryLogFpo();
					tiInventoryLogFpo.setInventoryLogId(inventoryLogFpo.getLongId());
					tiInventoryLogFpo.setPartTrackingId(trackingItem.getPartTracking().getID());
					tiInventoryLogFpo.setQty(Quantity.ONE);
					tiInventoryLogFpo = getTIInventoryLogRepository().save(tiInventoryLogFpo);
					
					TiInventoryLogSnFpo snFPO;
					for (SerialNum serialNum : serialBox.getSerialList())
					{
						snFPO = new TiInventoryLogSnFpo();
						snFPO.setTiInventoryLogId(tiInventoryLogFpo.getLongId());
						snFPO.setPartTrackingId(serialNum.getPartTracking().getID());
						snFPO.setSerialNum(serialNum.getSerialNum());
						getTIInventoryLogSnRepository().save(snFPO);
					}
				}
				
				break;
			case TEXT:
				String info = trackingItem.getTrackingString();
				tiInventoryLogFpo.setInfo(info);
				break;
			// The main record and any earlier children are already saved when this throws.
			default:
				String msg = "Unknown tracking type: " + trackingItem.getPartTrackingType().toString();
				FBLogger.error(msg);
				throw new IllegalArgumentException(msg);
			}
			// Saves the child record that the switch filled in.
			tiInventoryLogFpo = getTIInventoryLogRepository().save(tiInventoryLogFpo);
		}
	}

	/**
	 * Links the record to a row in another table. It must be called before save for the link to be
	 * stored.
	 */
	public void setTableInfo(int tableID, long recordID)
	{
		inventoryLogFpo.setTableId(tableID);
		inventoryLogFpo.setRecordId(recordID);
	}

	/**
	 * Stores the part's current unit cost at the moment of this call, not at save time.
	 */
	protected void setPartCost(int partId)
	{
		CostManager costManager = getEveModule().getInstance(CostManager.class);
		inventoryLogFpo.setCost(costManager.getCurrentUnitCost(partId));
	}
}
