/*
 * Holds one pickable source for a part: either a tag with its location, available quantity and
 * serials, or a placeholder for a non-inventory part. Picker builds these per part and sorts them.
 * createPickRowData turns part of the remaining quantity into a pick row and lowers that quantity
 * through removeAmount, so each later call on the same object sees less stock.
 */
package com.peldatec.common.data.pick;

import com.peldatec.common.exceptions.pick.PickException;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.PartTypeConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class TagInfo {
	private int partID;

	private int woID;
	private int woTagID;
	private int locationID;
	private boolean defaultLG;
	private int tagID;
	private Quantity qty;
	private String location;
	private int locationType;
	/**
	 * Serial boxes still on the tag; removeAmount takes them from the front.
	 */
	private ArrayList<SerialBox> serialNums;

	private Date dateCreated;

	private String partNum;
	private String partDesc;
	private int tagNum;
	private int uomID;
	private Tracking tracking;

	public TagInfo(PartRecord partRec, TagRecord tagRec, LocationRecord locRec, LocationGroupRecord locGrpRec, boolean defLG, Tracking tracking) {
		this.partID = partRec.getID();
		this.partNum = partRec.getNum();
		this.partDesc = partRec.getDescription();
		this.uomID = partRec.getUomID();

		// Inventory parts need non-null tag, location, group and tracking records, since all of
		// them are read here.
		if (partRec.getTypeID() == PartTypeConst.INVENTORY.getId()) {
			this.locationID = locRec.getID();
			this.locationType = locRec.getTypeID();
			this.defaultLG = defLG;
			this.tagID = tagRec.getID();
			this.woTagID = tagID;
			// Starts as what the tag holds minus what is already committed; for example, 10 on
			// hand with 4 committed gives 6.
			this.qty = tagRec.getQty().subtract(tagRec.getQtyCommitted());
			this.location = locGrpRec.getName() + "-" + locRec.getName();
			this.dateCreated = tagRec.getDateCreated();
			this.tagNum = tagRec.getNum();
			this.tracking = tracking;
			serialNums = tracking.getSerialList();
		}
		else {
			this.locationID = 0;
			this.defaultLG = false;
			this.tagID = 0;
			this.woID = 0;
			this.woTagID = 0;
			// A very large quantity, so removeAmount's check passes for any realistic request
			// against a non-inventory part.
			this.qty = new Quantity(3.4028234663852886E38);
			this.location = "N/A";
			this.dateCreated = null;
			this.tagNum = 0;
			this.tracking = null;
			this.serialNums = null;
		}
	}

	/**
	 * Throws before changing anything when amount exceeds the remaining qty. Otherwise it lowers
	 * qty and, for serialized tags, removes and returns the first N serials, where N is the
	 * whole-number part of amount; 2.0 takes the first two. Returns null for tags without serials.
	 */
	public ArrayList<SerialBox> removeAmount(Quantity amount) throws PickException {
		if (amount.greaterThan(qty)) {
			throw new PickException("Tried to remove more than is available from tag.");
		}

		ArrayList<SerialBox> serials = null;

		qty = qty.subtract(amount);
		if (isSerialized()) {
			serials = new ArrayList<SerialBox>((int) amount.doubleValue());
			for (int i = 0; i < (int) amount.doubleValue(); i++) {
				serials.add(serialNums.remove(0));
			}
		}
		return serials;
	}

	public boolean isSerialized() {
		// Becomes false once every serial has been removed.
		return ((serialNums != null) && (serialNums.size() > 0));
	}

	public int getLocationID() {
		return locationID;
	}

	public int getTagID() {
		return tagID;
	}

	public Quantity getQty() {
		return qty;
	}

	public String getLocation() {
		return location;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Tracking getTracking() {
		return tracking;
	}

	public String getPartNum() {
		return partNum;
	}

	public String getPartDesc() {
		return partDesc;
	}

	public int getTagNum() {
		return tagNum;
	}

	public int getLocationType() {
		return locationType;
	}

	public int getPartID() {
		return partID;
	}

	/**
	 * qty is in the requested UOM, and convertTo maps it to the part's UOM. A null conversion is
	 * replaced by a record built from this part's UOM ID.
	 */
	public PickRowDataOLD createPickRowData(Quantity qty, UOMConversionRecord conversion, DBManager dbManager) throws PickException {
		PickRowDataOLD prd = new PickRowDataOLD();
		if (conversion == null) {
			conversion = new UOMConversionRecord(this.getUOMID());
		}
		Quantity systemQty = new Quantity(conversion.convertTo(qty.doubleValue()));
		Quantity availableQty = this.getQty();

		// Clamps to what remains: if 15 are asked in part units but 10 remain, 10 are taken and
		// the row quantity is converted back from 10.
		if (systemQty.greaterThan(availableQty)) {
			systemQty = availableQty;
			qty = new Quantity(conversion.convertFrom(systemQty.doubleValue()));
		}
		prd.setQty(qty);
		// Changes this TagInfo, so later rows built from it get less.
		ArrayList<SerialBox> serials = this.removeAmount(systemQty);

		if (serials != null) {
			prd.setSerialNumbers(serials, systemQty);
		}
		prd.setPartNum(this.getPartNum());
		prd.setPartDesc(this.getPartDesc());
		prd.setLocation(this.getLocation());
		prd.setTagNum(this.getTagNum());
		Tracking pickTracking = prd.getTracking();

		if (pickTracking == null) {
			pickTracking = FBObjectFactory.createTracking();
			prd.setTracking(pickTracking);
		}

		// getTracking is null for the non-inventory placeholder, so there is nothing to copy for
		// those tags.
		if (this.getTracking() != null) {
			for (TrackingItem trackingItem : this.getTracking().getCommonTrackingItems()) {
				pickTracking.replaceTrackingItem(trackingItem);
			}
		}

		prd.setLocationID(this.getLocationID());
		prd.setTagID(this.getTagID());
		prd.setPartID(this.getPartID());
		prd.setUOMID(conversion.getFromUomID());
		prd.setWoID(this.woID);
		prd.setWOTagID(this.woTagID);
		// A failed UOM name lookup leaves an empty name instead of failing the row.
		try {
			UOMRecord uomRecord = UOMManager.getInstance(dbManager).findByID(prd.getUOMID());
			prd.setUOM(uomRecord.getName());
		}
		catch (SQLException e) {
			prd.setUOM("");
		}
		return prd;
	}

	public int getUOMID() {
		return uomID;
	}

	public int getWOID() {
		return woID;
	}

	public boolean isDefaultLG() {
		return defaultLG;
	}
}
