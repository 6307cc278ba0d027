/*
 * Allocates inventory tags to a list of PartPicker requests and supplies rows for pick tables and
 * for tag, location and serial choosers. allocate resets each request and picks a comparator from
 * the sort order. It then fills a map from part ID to a sorted list of TagInfo through
 * findInventoryForParts and hands that one map to every request's allocate. getPickTableData() and
 * getShortTableData() read the same request list, so allocate must run before them. The other
 * public lookups query the database directly and share only the managers built in the constructor
 * and the pick-for-sale flag.
 */
package com.peldatec.common.data.pick;

import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.exceptions.pick.PickException;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uomconversion.UOMConversionManager;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.PartTypeConst;
import com.jdc.components.DefaultListItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class Picker {
	/**
	 * Sort-order codes for allocate; any other value falls back to DefaultComparator.
	 */
	public static final int ORDER_DEFAULT = 0;
	public static final int ORDER_MAN = 1;
	public static final int ORDER_POS = 2;
	/**
	 * Values for the constructor's pickForSale flag.
	 */
	public static final boolean PICK_FOR_SALE = true;
	public static final boolean PICK_FOR_ALL = false;
	/**
	 * Name of a boolean system property; when it is true, picking for sale uses the general
	 * pickable-tag queries instead of the for-sale ones.
	 */
	public static final String PROP_AVAIL_FOR_SALE = "UnAvailableStillPickable";

	private boolean pickForSale = PICK_FOR_SALE;

	/**
	 * Maps a part ID to an ArrayList of TagInfo sorted by the current comparator; it is cleared
	 * and rebuilt on each allocate and shared by all requests for that part.
	 */
	private HashMap inventory = new HashMap();

	private TagManager tagManager;
	private UOMConversionManager conversionManager;
	private UOMManager uomManager;
	private PartManager partManager;
	private PickItemManager pickItemManager;

	/**
	 * Null when no location groups were given; otherwise isDefaultLG treats the first entry as the
	 * default group.
	 */
	private Object[] locationGroupIDs;

	/**
	 * Both are set by allocate and read by findInventoryForParts and the table methods.
	 */
	private Comparator comparator;
	private List pickRequest;

	private DBManager dbManager;
	private EVEModule eveModule;
	private SysPropertiesManager sysPropertiesManager;

	private Logger logger = Logger.getLogger(getClass().getName());

	private static final String ALIAS_LOC_NAME = "locName";
	private static final String ALIAS_GRP_NAME = "grpName";
	private static final String ALIAS_TOTAL = "total";

	public Picker(EVEModule eveModule, boolean pickForSale) {
		this.eveModule = eveModule;
		this.dbManager = eveModule.getDBManager();
		this.pickForSale = pickForSale;
		tagManager = new TagManager(this.dbManager);
		partManager = new PartManager(this.dbManager);
		pickItemManager = new PickItemManager(this.dbManager);
		conversionManager = new UOMConversionManager(this.dbManager);
		uomManager = new UOMManager(this.dbManager);
		sysPropertiesManager = new SysPropertiesManager(this.dbManager);
	}

	/**
	 * This method will search for all parts in the System, and will compile the
	 * information to populate the Pick Table.
	 * 
	 * 
	 * @return boolean field which will be true if and only if ALL REQUESTS have
	 *         successfully been fulfilled.
	 */
	public boolean allocate(List pickRequest, int sortOrder, Object[] locGrpIDs) throws SQLException, PickException, SapiException {
		// Stays true only if every request's allocate returns true; a failing request does not
		// stop the remaining requests from being tried.
		boolean allocated = true;
		this.pickRequest = pickRequest;

		// An empty array is stored as null, so from here on an empty array and null are handled
		// the same.
		if (locGrpIDs != null && locGrpIDs.length > 0) {
			locationGroupIDs = locGrpIDs;
		}
		else {
			locationGroupIDs = null;
		}

		switch (sortOrder) {
		case ORDER_MAN:
			comparator = new ManComparator();
			break;
		case ORDER_POS:
			comparator = new POSComparator();
			break;
		default:
			comparator = new DefaultComparator();
		}

		// Every request is reset before the inventory is rebuilt and before any request allocates.
		for (Object request : pickRequest) {
			PartPicker partPicker = (PartPicker) request;
			partPicker.reset();
		}

		// find all the parts we need
		findInventoryForParts();

		// Each request receives the same map, so two requests for one part are given the same
		// TagInfo list object, in request order.
		for (Object request : pickRequest) {
			PartPicker partPicker = (PartPicker) request;
			if (!partPicker.allocate(inventory, dbManager)) {
				allocated = false;
			}
		}

		return allocated;
	}

	/**
	 * True only when the group matches the first entry of locationGroupIDs; always false when no
	 * groups were given.
	 */
	private boolean isDefaultLG(int locGrpID) {
		boolean def = false;
		if (locationGroupIDs != null && locationGroupIDs.length > 0) {
			def = (locGrpID == ((Integer) locationGroupIDs[0]).intValue());
		}
		return def;
	}

	/**
	 * Fills the inventory map with the sorted list of pickable tags for each
	 * requested part, keyed by part ID.
	 */
	private void findInventoryForParts() throws SQLException, SapiException {
		inventory.clear();
		CachedLookup cachedLookup = new CachedLookup(dbManager);
		ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
		for (Object request : pickRequest) {
			PartPicker partPicker = (PartPicker) request;

			PartRecord partRec = cachedLookup.getPart(partPicker.getPartID());
			// Only inventory and non-inventory parts are handled; any other type is logged and
			// gets no map entry.
			if (partRec.getTypeID() != PartTypeConst.INVENTORY.getId() && partRec.getTypeID() != PartTypeConst.NON_INVENTORY.getId()) {
				logger.warning("Request was made to pick an invalid part type... ignoring request.");
				continue;
			}

			Integer ppKey = partRec.getID();

			ArrayList tagInfos = (ArrayList) (inventory.get(ppKey));

			// When the request names a UOM different from the part's, a conversion from the
			// request UOM to the part UOM is looked up. A missing conversion aborts the whole
			// lookup with an SQLException that carries readable UOM names. This runs before the
			// map check, so duplicate requests for one part each get their conversion.
			if (partPicker.getUomID() > 0 && partRec.getUomID() != partPicker.getUomID()) {
				UOMConversionRecord c = conversionManager.findConversion(partPicker.getUomID(), partRec.getUomID());
				if (c == null) {
					throw new SQLException(getBadUOMConversionMsg(partPicker.getUomID(), partRec.getUomID()));
				}
				else {
					partPicker.setConversion(c);
				}
			}

			// unless the inventory has been found, do not create a new
			// inventory mapping
			if (tagInfos == null) {
				tagInfos = new ArrayList();

				if (partRec.getTypeID() == PartTypeConst.INVENTORY.getId()) {
					Iterator tagIter;
					// The for-sale query is used only when picking for sale and the system
					// property is false.
					if (pickForSale && sysPropertiesManager.getBooleanSysProperty(PROP_AVAIL_FOR_SALE) == false) {
						tagIter = tagManager.findAllPickableForSaleByPartID(partRec.getID(), locationGroupIDs).iterator();
					}
					else {
						tagIter = tagManager.findAllPickableByPartID(partRec.getID(), locationGroupIDs).iterator();
					}

					while (tagIter.hasNext()) {
						TagRecord tagRec = (TagRecord) tagIter.next();
						// Tags with nothing available are skipped, so the list holds only tags
						// that can supply stock.
						if (tagRec.getAvailable().greaterThan(0)) {
							LocationRecord locRec = cachedLookup.getLocation(tagRec.getLocationID());
							LocationGroupRecord locGrpRec = cachedLookup.getLocationGroup(locRec.getLocationGroupID());
							boolean defaultLG = isDefaultLG(locRec.getLocationGroupID());
							Tracking tracking = objectManager.getTracking(tagRec.getID(), false);
							tagInfos.add(new TagInfo(partRec, tagRec, locRec, locGrpRec, defaultLG, tracking));
						}
					}
					// Sorted once per part with the comparator chosen in allocate.
					Collections.sort(tagInfos, comparator);
				}
				else if (partRec.getTypeID() == PartTypeConst.NON_INVENTORY.getId() && tagInfos.size() == 0) {
					// Non-inventory parts get a single placeholder TagInfo with no tag, location
					// or tracking.
					tagInfos.add(new TagInfo(partRec, null, null, null, false, null));
				}
				inventory.put(ppKey, tagInfos);
			}
		}
	}

	/**
	 * Concatenates each request's rows in request order. pickRequest is set only by allocate, so
	 * this needs a prior allocate call.
	 */
	public ArrayList getPickTableData() {
		ArrayList table = new ArrayList();
		for (Object request : pickRequest) {
			PartPicker partPicker = (PartPicker) request;
			table.addAll(partPicker.getPickDataRows());
		}
		return table;
	}

	/**
	 * Falls back to the numeric ID for any UOM whose name lookup fails, so building the message
	 * never throws an SQLException.
	 */
	private String getBadUOMConversionMsg(int fromUOMID, int toUOMID) {
		String fromUOM;
		try {
			fromUOM = uomManager.getName(fromUOMID);
		}
		catch (SQLException e) {
			fromUOM = Integer.toString(fromUOMID);
		}
		String toUOM;
		try {
			toUOM = uomManager.getName(toUOMID);
		}
		catch (SQLException e) {
			toUOM = Integer.toString(toUOMID);
		}
		String msg = "\n\nUnable to locate a necessary conversion between UOMs.  From UOM = '" + fromUOM + "'   To UOM = '" + toUOM + "'";

		return msg;
	}

	/**
	 * Rebuilds table rows from the pick items stored for a saved pick rather than from an
	 * allocation. One CachedLookup serves the repeated part, UOM and location lookups.
	 */
	public ArrayList getPickTableData(PickRecord pickRec) throws SQLException, SapiException {
		ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
		CachedLookup cachedLookup = new CachedLookup(dbManager);
		ArrayList table = new ArrayList();
		PickRowDataOLD data;
		for (PickItemRecord pickItemRecord : pickItemManager.findAllByPickID(pickRec.getID())) {
			data = new PickRowDataOLD();
			PartRecord partRec = cachedLookup.getPart(pickItemRecord.getPartID());
			int tagID = pickItemRecord.getTagID();
			Tracking tracking = objectManager.getTracking(PickItemRecord.RECORD_TYPE, pickItemRecord.getID());

			data.setPartNum(partRec.getNum());
			data.setPartDesc(partRec.getDescription());
			int uomID = pickItemRecord.getUOMID();
			Quantity qty = pickItemRecord.getQty();
			data.setUOMID(uomID);
			data.setUOM(cachedLookup.getUOM(uomID).getName());
			data.setQty(qty);
			// Build to order items (pick item type 20) are item type 1.
			if (pickItemRecord.getTypeID() == 20) {
				data.setItemType(1);
			}
			else {
				data.setItemType(2);
			}
			data.setTagID(pickItemRecord.getTagID());
			data.setPartID(pickItemRecord.getPartID());
			data.setDetailID(pickItemRecord.getID());

			// Only items tied to a tag get a tag number, tracking and a location label such as
			// "Main-A1"; the rest show "N/A" with location ID 0.
			if (tagID > 0) {
				Tag tag = objectManager.getTag(pickItemRecord.getTagID());
				LocationRecord locRec = cachedLookup.getLocation(tag.getLocationID());
				LocationGroupRecord locGrpRec = cachedLookup.getLocationGroup(locRec.getLocationGroupID());
				data.setTagNum(tag.getNum());
				data.setTracking(tag.getTracking());
				data.setLocation(locGrpRec.getName() + "-" + locRec.getName());
				data.setLocationID(locRec.getID());

				// For serialized parts, the tag's tracking is given this pick item's stored serial
				// list together with the item's quantity.
				if (partRec.isSerializedFlag()) {
					data.getTracking().setSerialList(qty, tracking.getSerialList());
				}
			}
			else {
				data.setLocation("N/A");
				data.setLocationID(0);
			}

			table.add(data);
		}
		return table;
	}

	/**
	 * Lists only requests whose getShortData is non-null and stamps each with the request's UOM. A
	 * failed UOM lookup puts an explanatory text in place of the name.
	 */
	public ArrayList getShortTableData() {

		ArrayList table = new ArrayList();
		CachedLookup cachedLookup = new CachedLookup(dbManager);

		for (Object request : pickRequest) {
			PartPicker partPicker = (PartPicker) request;
			PickRowDataOLD shortData = partPicker.getShortData();
			if (shortData != null) {
				shortData.setUOMID(partPicker.getUomID());
				try {
					shortData.setUOM(cachedLookup.getUOM(partPicker.getUomID()).getName());
				}
				catch (SQLException e) {
					shortData.setUOM("Could not find UOM name for ID = " + partPicker.getUomID());
				}
				table.add(shortData);
			}
		}
		return table;
	}

	/**
	 * Returns pickable, active locations that hold at least one tag of the part, optionally
	 * limited to the given groups. Grouping by location ID and both names yields each location
	 * once, ordered by group and then location name, and labelled group-location.
	 */
	public ArrayList getPossibleLocations(int partID, Object[] locGrpIDs) throws SQLException {
		ArrayList locations = new ArrayList();
		SelectHelper helper = new SelectHelper(dbManager, "Location");
		// join
		helper.addInnerJoin("LocationGroup", "ID", "Location.locationGroupID");
		helper.addInnerJoin("Tag", "locationID", "Location.ID");
		// select
		helper.addColumn("Location.ID");
		helper.addAlias("Location.name", ALIAS_LOC_NAME);
		helper.addAlias("LocationGroup.name", ALIAS_GRP_NAME);
		// filter
		helper.andFilter("Tag.partID", partID);
		helper.andFilter("Location.pickable", 1);
		helper.andFilter("Location.activeFlag", 1);
		// Without groups, the query is not limited by group.
		if (locGrpIDs != null && locGrpIDs.length > 0) {
			helper.orFilter("LocationGroup.ID", locGrpIDs);
		}
		// group by
		helper.addGroupBy("Location.ID");
		helper.addGroupBy("Location.name");
		helper.addGroupBy("LocationGroup.name");
		// order by
		helper.orderBy(new String[] { "LocationGroup.name", "Location.name" });
		ResultSet r = helper.runSelect();
		if (r != null) {
			while (r.next()) {
				int locID = r.getInt("ID");
				String locName = r.getString(ALIAS_GRP_NAME) + "-" + r.getString(ALIAS_LOC_NAME);
				DefaultListItem location = new DefaultListItem(locID, locName);
				locations.add(location);
			}
			r.close();
		}
		return locations;
	}

	/**
	 * Sums the quantity of the pick's items on one tag and returns zero when either ID is not
	 * positive. A SUM over no rows is SQL NULL, which getDouble reads as 0.
	 */
	private Quantity getCommittedForPick(int pickID, int tagID) throws SQLException {
		Quantity committed = new Quantity(0.0);
		if (pickID > 0 && tagID > 0) {
			StringBuilder select = new StringBuilder("SELECT ");
			select.append("SUM(").append("PickItem.qty").append(") AS ").append(ALIAS_TOTAL);
			select.append(" FROM ");
			select.append("PickItem");
			select.append(" where ");
			select.append("PickItem.pickID").append(" = ").append(pickID);
			select.append(" and ");
			select.append("PickItem.tagID").append(" = ").append(tagID);

			ResultSet r = dbManager.select(select.toString());
			if (r != null) {
				while (r.next()) {
					committed = committed.add(new Quantity(r.getDouble(ALIAS_TOTAL)));
				}
				r.close();
			}
		}
		return committed;
	}

	/**
	 * Builds a chooser list of a part's pickable tags, either in one location or across location
	 * groups, with totals and committed amounts expressed in the requested UOM.
	 */
	public ArrayList getPossibleTags(int partID, int locID, int pickID, int uomID, Object[] locGrpIDs) throws SQLException, SapiException {
		ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
		ArrayList tagItems = new ArrayList();
		assert ((locID > 0) || (locGrpIDs != null)) : "getPossibleTags MUST be given a location ID or location group IDs";
		Iterator tagIter;

		if (locID > 0) {
			// Applies the same for-sale rule as findInventoryForParts.
			if (pickForSale && sysPropertiesManager.getBooleanSysProperty(PROP_AVAIL_FOR_SALE) == false) {
				tagIter = tagManager.findAllPickableForSaleByPartAndLoc(partID, locID).iterator();
			}
			else {
				tagIter = tagManager.findAllPickableByPartAndLoc(partID, locID).iterator();
			}
		}
		else {
			if (pickForSale && sysPropertiesManager.getBooleanSysProperty(PROP_AVAIL_FOR_SALE) == false) {
				tagIter = tagManager.findAllPickableForSaleByPartID(partID, locGrpIDs).iterator();
			}
			else {
				tagIter = tagManager.findAllPickableByPartID(partID, locGrpIDs).iterator();
			}
		}

		PartRecord part = partManager.findByID(partID);
		UOMConversionRecord conversion = null;
		// In every fallback case a warning is logged and a record built from the part's own UOM ID
		// is used.
		if (uomID > 0 && part.getUomID() != uomID) {
			conversion = conversionManager.findConversion(uomID, part.getUomID());
		}
		if (conversion == null) {
			logger.warning(getBadUOMConversionMsg(uomID, part.getUomID()));
			conversion = new UOMConversionRecord(part.getUomID());
		}

		while (tagIter.hasNext()) {
			TagRecord tagRec = (TagRecord) tagIter.next();
			Quantity systemTotal = tagRec.getQty();
			// convertFrom maps the tag's part-UOM quantities into the requested UOM.
			Quantity total = new Quantity(conversion.convertFrom(systemTotal.doubleValue()));
			Quantity systemCommitted = tagRec.getQtyCommitted();
			Quantity committed = new Quantity(conversion.convertFrom(systemCommitted.doubleValue()));
			// What this pick already holds on the tag is taken off the committed amount, so the
			// pick's own items are not counted as used elsewhere. For example, with quantities
			// already in the part's UOM, committed 5 with 3 on this pick shows 2.
			committed = committed.subtract(getCommittedForPick(pickID, tagRec.getID()));
			Integer num = tagRec.getNum();
			Tracking tracking = objectManager.getTracking(tagRec.getID(), false);
			TagListItem tagItem = new TagListItem(tagRec.getID(), num, total, committed, tagRec.getLocationID(), tracking);
			// Reports the UOM the quantities were converted into.
			tagItem.setUomID(conversion.getFromUomID());
			tagItems.add(tagItem);
		}

		return tagItems;
	}

	/**
	 * Returns the serial list from the tag's tracking, fetched through a new ObjectManager.
	 */
	public ArrayList<SerialBox> getPossibleSerials(int tagID) throws SapiException, SQLException {
		ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
		Tracking tracking = objectManager.getTracking(tagID, false);
		return tracking.getSerialList();
	}
}
