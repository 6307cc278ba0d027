/*
 * Receiving posts quantities from purchase, sales and transfer orders into inventory, and it also
 * reverses them. Each receive method takes a receipt item, its tracking and its order item. It
 * finds or builds a destination tag, adds or moves stock through InventoryModule, and saves the
 * tracking against the receipt item. It then adds the quantity to the order item through
 * updatePOItem, updateSOItem or updateTOItem, which also recompute item and order status.
 * voidReceipt checks cost layers, tag quantities and serials, removes the stock, and sends a
 * negated quantity through the same update methods. The table managers come from the constructor's
 * DBManager and are shared by all methods, and most failures roll back the EVEModule transaction
 * and are rethrown as FBException.
 */
package com.peldatec.fb.receiving;

import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.common.exceptions.inventory.DuplicateTagNumberException;
import com.peldatec.common.exceptions.inventory.TagNotFoundException;
import com.peldatec.common.exceptions.location.IncompatibleLocationException;
import com.peldatec.common.tables.costlayer.CostLayerManager;
import com.peldatec.common.tables.costlayer.CostLayerRecord;
import com.peldatec.common.tables.defaultlocation.DefaultLocationManager;
import com.peldatec.common.tables.defaultlocation.DefaultLocationRecord;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.serial.SerialManager;
import com.peldatec.common.tables.serial.SerialRecord;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.eve.modules.LocationModule;
import com.peldatec.eve.modules.POModule;
import com.peldatec.eve.modules.ReceivingModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.TOModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.CostLayerStatusConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.util.FbiRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class where all of the database interaction occurs for Receipts, ReceiptItems, ShipItems, PO Items, SO Items
 * and TO Items.
 */
public class Receiving {
    /**
     * Passed into FBException by receiveTO and the eight-argument receivePO when they wrap an
     * unexpected exception.
     */
    private static final transient Log log = LogFactory.getLog(Receiving.class);

    /**
     * Kept for lookups made after construction: SelectHelper queries, the lazily built
     * CachedLookup, DefaultLocationManager and LocationModule calls.
     */
    private DBManager dbManager;

    /**
     * Result codes that voidReceipt stores on the ReceivingInfo with setStatus. voidReceipt
     * returns normally on a refused void, so callers must read the status rather than wait for an
     * exception. getConstant turns a code into its user message.
     */
    public static final int VOID_SUCCESS = 0;
    public static final int VOID_INS_QTY = 1;
    public static final int VOID_QTY_COMMITTED = 2;
    public static final int VOID_TAG_GONE = 3;
    public static final int VOID_SER_NOT_FOUND = 4;
    public static final int VOID_SER_COMMITTED = 5;
    public static final int VOID_QTY_SOLD_FROM_CL = 6;
    public static final int VOID_LANDED_COST = 7;
    public static final int VOID_QB_POSTED = 8;

    /**
     * Maps each VOID_ code to its message text. The static block below fills it once when the
     * class loads. Because it is static, every Receiving instance shares it.
     */
    private static final HashMap<Integer, String> constants = new HashMap<Integer, String>(5);

    /**
     * Looks up the message for a void code. A code with no entry, such as 9 or -1, gives null
     * because HashMap.get returns null for a missing key.
     */
    public static String getConstant(int id) {
        return constants.get(Integer.valueOf(id));
    }

    static {
        constants.put(Integer.valueOf(VOID_SUCCESS), "The void was successful.");
        constants.put(Integer.valueOf(VOID_INS_QTY), "Insufficient quantity in the tag.");
        constants.put(Integer.valueOf(VOID_QTY_COMMITTED), "The tag has committed parts.");
        constants.put(Integer.valueOf(VOID_TAG_GONE), "The tag has been deleted.");
        constants.put(Integer.valueOf(VOID_SER_NOT_FOUND), "The serial number is no longer in inventory.");
        constants.put(Integer.valueOf(VOID_SER_COMMITTED), "The serial number is committed.");
        constants.put(Integer.valueOf(VOID_QTY_SOLD_FROM_CL), "Unable to Void.  Either \n" +
                                                              "-parts have been sold from its associated costing layer, \n" +
                                                              "-someone has changed the quantity of part(s) since this Receipt,\n" +
                                                              "-the receipt is from a Sales Order or \n" +
                                                              "-the standard cost changed under 'Standard Costing'.");
        constants.put(Integer.valueOf(VOID_LANDED_COST), "Landed cost has been applied to the receipt item and a partial void was attemped.\n" +
                                                         "Void the entire order or void all items with landed costs.");
        constants.put(Integer.valueOf(VOID_QB_POSTED), "Individual items cannot be voided after they have been posted\n" +
                                                       "to QuickBooks.  The entire order will need to be voided.");

    }

    /**
     * Each manager is fetched once in the constructor through getInstance(dbManager). All methods
     * then share it, so one Receiving object is tied to a single DBManager.
     */
    private ReceiptManager receiptManager = null;
    private LocationGroupManager locationGroupManager = null;
    private LocationManager locationManager = null;
    private TagManager tagManager = null;
    private PartManager partManager = null;
    private PartCostManager partCostManager = null;
    private CostLayerManager costLayerManager = null;
    private ShipItemManager shipItemManager = null;
    private XOManager xoManager = null;
    private POManager poManager = null;
    private POItemManager poItemManager = null;
    private ObjectToObjectManager objectToObjectManager = null;
    private SerialManager serialManager = null;
    private SOManager soManager = null;
    private SOItemManager soItemManager = null;
    /**
     * Not set in the constructor. receivePO and receiveSO build it on first need and reuse it for
     * part and UOM lookups for the rest of this object's life.
     */
    private CachedLookup cachedLookup;

    /**
     * Column aliases for PO.num and Part.num in buildPOListSelect. Without them, both columns
     * would be named "num" in the result.
     */
    private static final String ALIAS_PO_NUMBER = "po_num";
    private static final String ALIAS_PART_NUMBER = "part_num";


    /**
     * Fetches every shared manager except cachedLookup, which is created lazily.
     * ReceiptItemManager and DefaultLocationManager are fetched inside the methods that use them.
     */
    public Receiving(DBManager dbManager) {
        this.dbManager = dbManager;
        receiptManager = ReceiptManager.getInstance(dbManager);
        tagManager = TagManager.getInstance(dbManager);
        partManager = PartManager.getInstance(dbManager);
        partCostManager = PartCostManager.getInstance(dbManager);
        costLayerManager = CostLayerManager.getInstance(dbManager);
        poManager = POManager.getInstance(dbManager);
        poItemManager = POItemManager.getInstance(dbManager);
        locationGroupManager = LocationGroupManager.getInstance(dbManager);
        locationManager = LocationManager.getInstance(dbManager);
        shipItemManager = ShipItemManager.getInstance(dbManager);
        xoManager = XOManager.getInstance(dbManager);
        objectToObjectManager = ObjectToObjectManager.getInstance(dbManager);
        serialManager = SerialManager.getInstance(dbManager);
        soManager = SOManager.getInstance(dbManager);
        soItemManager = SOItemManager.getInstance(dbManager);
    }

    /**
     * Builds a select over POItem joined to PO and Part and returns it without running it. The
     * caller runs it and reads the aliased po_num and part_num columns, plus a computed
     * vendorPartNumber. Only purchase-type items below FULFILLED are listed, and only from POs in
     * the four open statuses. The optional filters add to that; for example, poNum "PO1" adds a
     * like clause on PO.num, while null or "" adds nothing.
     */
    public SelectHelper buildPOListSelect(String poNum, String partNum, String orderBy, Object[] locGrpIDs) {
        SelectHelper helper = new SelectHelper(dbManager, "POItem");

        helper.addInnerJoin("PO", "ID", "POItem.POID");
        helper.addInnerJoin("Part", "ID", "POItem.partID");

        helper.addAlias("PO.num", ALIAS_PO_NUMBER);
        helper.addAlias("Part.num", ALIAS_PART_NUMBER);

        helper.addColumn("POItem.qtyToFulfill");
        helper.addColumn("POItem.qtyFulfilled");
        helper.addColumn("POItem.statusID");
        helper.addColumn("POItem.ID");

        // The PO statuses are passed as strings because inClause takes a String array.
        String[] statuses = {
            Integer.toString(POStatusConst.ISSUED.getId()),
            Integer.toString(POStatusConst.PICKING.getId()),
            Integer.toString(POStatusConst.PARTIAL.getId()),
            Integer.toString(POStatusConst.PICKED.getId()),
        };
        helper.inClause("PO.statusID", statuses);

        // Keeps items whose status id is below FULFILLED and whose type is PURCHASE, so finished
        // lines and other line types stay out of the list.
        helper.andFilter("POItem.statusID", Integer.valueOf(POItemStatusConst.FULFILLED.getId()), " < ");
        helper.andFilter("POItem.typeID", Integer.valueOf(POItemTypeConst.PURCHASE.getId()));

		// Correlated subquery that picks the vendor's part number for the same part, the PO's
		// vendor and the line's UOM. It is added as a raw column, and a line with no matching
		// VendorParts row gets NULL there.
		StringBuilder sql = new StringBuilder();
        sql.append("(SELECT VendorParts.vendorPartNumber\n");
        sql.append("FROM VendorParts\n");
        sql.append("WHERE (partID = Part.ID AND ");
        sql.append("VendorParts.vendorID = PO.vendorID AND ");
        sql.append("VendorParts.UOMID = POItem.UOMID)) AS vendorPartNumber\n\n");

        helper.addColumn(sql.toString());

        // A null or empty value skips the filter instead of matching everything with an empty
        // pattern.
        if (poNum != null && poNum.length() > 0) {
            helper.likeClause("PO.num", poNum);
        }
        if (partNum != null && partNum.length() > 0) {
            helper.likeClause("Part.num", partNum);
        }
        // Restricts the list to POs whose location group is any of the given IDs; with no IDs,
        // every location group is allowed.
        if (locGrpIDs != null && locGrpIDs.length > 0) {
            helper.orFilter("PO.locationGroupID", locGrpIDs);
        }

        // The sort text is handed to SelectHelper as given, so it may name columns by their
        // aliases, such as po_num.
        if (orderBy != null && orderBy.length() > 0) {
            helper.orderBy(orderBy);
        }

        return helper;
    }

    /**
     * @return true if there were no receive details with tracking.
     */
    public boolean receivePO(String poNum,
                             Object[] locGrpIDs, Date dateReceived,
                             EVEModule eveModule,
                             String receiptDetailRecordReason) throws FBException {
        // This is checked before the try block, so a blank poNum reaches the caller as
        // IllegalArgumentException rather than FBException.
        if(poNum == null || poNum.length() < 1) {
            throw new IllegalArgumentException("poNum must not be null or blank.");
        }

        ReceiptItemManager receiptItemManager = ReceiptItemManager.getInstance(dbManager);
        boolean hasTrackingParts = false;

        try {
            // An unknown number throws IllegalArgumentException inside the try, so the catch at
            // the end rewraps it as FBException.
            PORecord poRecord = poManager.findByNum(poNum);
            if(poRecord == null) throw new IllegalArgumentException("Invalid poNum = " + poNum);

            // A PO with no location group (zero or negative) falls back to group 1 for locating
            // default locations.
            int defaultLocationGroupID = poRecord.getLocationGroupID();
            if(defaultLocationGroupID <= 0) defaultLocationGroupID = 1;

            int defaultReceivingLocationID;
            try {
                // When locGrpIDs is given, its first element replaces the PO's group and must be
                // an Integer. A wrong type or an empty array fails inside this try and is reported
                // with the same default-location message as a missing location.
                if(locGrpIDs != null) defaultLocationGroupID = ((Integer)locGrpIDs[0]).intValue();
                // Takes the ID of the group's default location of type 30. A missing location
                // makes getID fail, which becomes the FBException below.
                defaultReceivingLocationID = locationManager.findDefaultLocationByType(30,
                                                                defaultLocationGroupID).getID();
            } catch (Exception e) {
                throw new FBException("No Default Receiving Location Set and/or No Part Default Location.", e);
            }

            // The receipt is looked up with the PO's own location group, even when locGrpIDs chose
            // a different group for default locations.
            ReceiptRecord receiptRecord =
                receiptManager.findByOrderIDLocGroup(poRecord.getID(),
                                                10,
                                                poRecord.getLocationGroupID());

            if (receiptRecord == null) {
                throw new FBException("Receipt not found for PO Num " + poNum);
            }

            // A single ObjectManager is shared by all items in the loop and passed on as the Part
            // source.
            ObjectManager objectManager =
                    SapiFactory.createSapiCreator(eveModule).createObjectManager();

            receiptRecord.setUserID(eveModule.getUserID());

            Collection<ReceiptItemRecord> itemList =
                receiptItemManager.findByReceiptID(receiptRecord.getID());

            for (ReceiptItemRecord receiptItemRecord : itemList) {
                // Items at status 30 or above are skipped. This loop sets that same status below,
                // so calling receivePO twice does not receive an item twice.
                if(receiptItemRecord.getStatusID() >= 30) continue;

                POItemRecord poItemRecord = poItemManager.findByID(receiptItemRecord.getOrderItemID());

                // Outsourced items that ReceivingModule reports as locked are left for another
                // path.
                boolean isLocked =
                    ReceivingModule.isOutSourcedLocked(receiptItemRecord,
                                receiptRecord.getOrderTypeID(), poItemRecord.getTypeID());

                if (isLocked) continue;

                if(cachedLookup == null) {
                    cachedLookup = new CachedLookup(dbManager);
                }
                PartRecord partRecord = cachedLookup.getPart(receiptItemRecord.getPartID());
                // Tracked parts need tracking data that this bulk path does not have. They are
                // left unreceived, and the false return tells the caller that such items remain.
                if(partRecord.isTrackingFlag()) {
                    hasTrackingParts = true;
                    continue;
                }

                // Marks the item as received: type 10, status 30, the given date or now, and the
                // caller's reason.
                receiptItemRecord.setTypeID(10);
                receiptItemRecord.setStatusID(30);
                if(dateReceived != null) receiptItemRecord.setDateReceived(dateReceived);
                else receiptItemRecord.setDateReceived(new Date());

                receiptItemRecord.setReason(receiptDetailRecordReason);

                // Billed and landed totals both start at the PO line total. The eight-argument
                // receivePO later divides the landed total by the quantity to get the unit cost.
                receiptItemRecord.setBilledTotalCost(poItemRecord.getTotalCost());
                receiptItemRecord.setLandedTotalCost(poItemRecord.getTotalCost());

                // The part's default location in the chosen group wins. Without one, the group's
                // default receiving location is used.
                DefaultLocationRecord dlRec =
                    DefaultLocationManager.getInstance(dbManager).findByPartLocationGroup(
                                    partRecord.getID(), defaultLocationGroupID);

                if(dlRec != null) receiptItemRecord.setLocationID(dlRec.getLocationID());
                else receiptItemRecord.setLocationID(defaultReceivingLocationID);

                // A fresh tag number is taken and passed with tagID 0. In receive, a positive
                // tagNum skips the search for an existing tag, so each item lands on a new tag
                // with this number.
                int tagNum = tagManager.getNextTagNum();

                // An empty Tracking is enough because tracked parts were skipped above. commitFlag
                // true commits each item on its own, so a later failure does not undo items
                // already committed.
                receivePO(receiptItemRecord, FBObjectFactory.createTracking(), poItemRecord,
                        objectManager.getPart(partRecord),
                        0, tagNum, eveModule, true);
            }

            // Recomputes the receipt's status once, after all items have been processed.
            ReceivingModule receivingModule =
                (ReceivingModule) eveModule.getInstance(ReceivingModule.class);
            receivingModule.updateReceiptStatus(receiptRecord.getID());

            // Returns true only when no tracked part was met, meaning everything eligible was
            // received here.
            return (hasTrackingParts ? false: true);
        } catch (Exception e) {
            // Every failure, including the IllegalArgumentException and FBException thrown above,
            // is wrapped once more in a new FBException.
            throw new FBException(e);
        }
    }

    /**
     * Create/Store a receipt detail between the specified tag and qty.
     *
     * @param stockRecord A receive detail representing the received (good) items.
     * @param stockTracking The tracking associated with this stock item.  If there is serial tracking associated with it, all the serialized tracking for all the received
     * @param poItemRec The order item that is being received.
     * @param part The part that is being received.
     * @param originatingTagID Tag ID that specifies specygfic serial information.
     * @param tagID Tag ID for stock inventory location.
     * @param eveModule The event module available.
     * @param commitFlag Commit Database changes or wait until Caller needs to.
     */
    public void receivePO(ReceiptItemRecord stockRecord, Tracking stockTracking, POItemRecord poItemRec,
            Part part, int originatingTagID,
            int tagID, int tagNum, EVEModule eveModule,
            boolean commitFlag) throws FBException {
        try {
            // Error code 1 covers a missing order item or part. The part is used without a null
            // check further down.
            if (poItemRec == null || part == null)
                throw new FBException(1);

            // Together the two clauses throw error 13 only for a saved inventory part (non-zero
            // ID, inventory type) whose PO item status is FULFILLED or later. The message carries
            // that status name.
            if ((poItemRec.getStatusID() >= POItemStatusConst.FULFILLED.getId() ||
                 part.getTypeID() != PartTypeConst.INVENTORY.getId()) &&
                (part.getID() != 0 && part.getTypeID() == PartTypeConst.INVENTORY.getId()))
                throw new FBException(13,
                                      new String[]
                                      {POItemStatusConst.getConstant(poItemRec.getStatusID()).toString()});

            // This overload moves committed stock from a source tag (originatingTagID) to a
            // destination tag, unlike the eight-argument receivePO, which adds new stock through
            // receive.
            ObjectManager objectManager =
                SapiFactory.createSapiCreator(eveModule).createObjectManager();

            InventoryModule inventoryModule =
                (InventoryModule)eveModule.getInstance(InventoryModule.class);

            PORecord poRec = poManager.findByID(poItemRec.getPOID());

            // Saved parts go through the tag logic. A part with ID 0 is a new entry and is only
            // marked with type 0 in the else branch.
            if (part != null && part.getID() != 0) {
                Quantity qtyStock = Quantity.quantityZero;
                int locationID = 0;
                // The receipt item is saved before any inventory work, and its ID is then passed
                // as the record ID for the inventory move and the tracking.
                if (stockRecord != null) {
                    qtyStock = stockRecord.getQty();
                    locationID = stockRecord.getLocationID();
                    eveModule.save(stockRecord);
                }

                // Convert the quantities from whatever UOM they come in as into the part's UOM.
                qtyStock = UOMModule.convertQty(qtyStock, poItemRec.getUOMID(), part.getUomID());

                // Reference text stored with the inventory move, built from the PO number.
                String ref = "Received: PO " + poRec.getNum();
                int userID = eveModule.getUserID();
                Tag dstTag = null;

                // The source tag must resolve whenever a new destination tag is built, because its
                // tracking XML and WO ID are copied onto that tag.
                Tag srcTag = objectManager.getTag(originatingTagID, false, true);
                // tagID > 0 names a destination that must exist. With no tagID and no tagNum, an
                // existing tag at the location with the same part and tracking is reused. A
                // positive tagNum always leads to a new tag.
                if(tagID > 0) {
                    dstTag = objectManager.getTag(tagID);
                    if(dstTag == null) {
                        throw new TagNotFoundException("Destination tag not found.");
                    }
                } else if(tagNum <= 0) {
                    dstTag = objectManager.getTagByTracking(locationID, part.getID(), stockTracking, -1);
                }

                // The new destination tag starts with zero quantity and zero committed. The yield
                // below fills both.
                if (dstTag == null) {
                    if(tagNum <= 0) tagNum = tagManager.getNextTagNum();
                    dstTag = FBObjectFactory.createTag();
                    dstTag.setTracking(FBObjectFactory.createTracking(srcTag.getTracking().getXml()));
                    dstTag.setNum(tagNum);
                    dstTag.setPartID(part.getID());
                    dstTag.setPartNumber(part.getNum());
                    dstTag.setType(TagTypeConst.CHILD);
                    dstTag.setQuantity(Quantity.quantityZero);
                    dstTag.setQuantityCommitted(Quantity.quantityZero);
                    dstTag.setLocation(objectManager.getLocation(locationID));
                    // Copy the WO information from srcTag to dstTag
                    dstTag.setWOID(srcTag.getWOID());
                }

                // Only inventory parts move stock. yieldCommittedToNewTag moves qtyStock of
                // committed quantity from source to destination, without committing the
                // transaction, and returns the destination tag ID recorded on the receipt item.
                if (stockRecord != null && part.getTypeID() == PartTypeConst.INVENTORY.getId())
                {
                    tagID = inventoryModule.yieldCommittedToNewTag(srcTag, dstTag,
                                qtyStock, userID, ref, ReceiptItemRecord.RECORD_TYPE,
                                stockRecord.getID(), // recordID
                                stockTracking,
                                false // commitFlag
                                ,false // issueFlag
                                ,false // ensureCommittedFlag
                                ,objectManager
                                );
                    // Save the tracking and point the receipt item at the destination tag
                    TrackingUtil.saveAssocTracking(stockTracking, qtyStock,
                            ReceiptItemRecord.RECORD_TYPE, stockRecord.getID(), eveModule);
                    stockRecord.setTagID(tagID);
                }
            } else {
                // A type of 0 marks this as a non-inventory new part. The fulfilled check below
                // tests for that value.
                part.setTypeID(0); // Creating new part
            }

            // Both quantity fields take the receipt quantity as it is, in order UOM, because
            // updatePOItem adds qtyInOrderUOM to the PO item. The second save stores the tag ID
            // set above.
            MyQuantity stockQty = new MyQuantity();
            if (stockRecord != null) {
                stockQty.qtyInOrderUOM = stockRecord.getQty();
                stockQty.qtyInPartUOM = stockRecord.getQty();
                eveModule.save(stockRecord);
            }

            // Zero or negative quantities leave the PO item untouched.
            if (stockQty.qtyInPartUOM.greaterThan(0)) {
                // A new part on an already fulfilled line still goes through updatePOItem with
                // zero quantities. Status and date are recomputed, but nothing is added and no
                // fulfilled event fires.
                if (part.getTypeID() == 0 &&
                    poItemRec.getStatusID() == POItemStatusConst.FULFILLED.getId()) {
                    stockQty.qtyInOrderUOM = Quantity.quantityZero;
                    stockQty.qtyInPartUOM = Quantity.quantityZero;
                }
                updatePOItem(poItemRec, stockQty, stockRecord, eveModule);
            }
            // With commitFlag false, the caller owns the commit. A rollback in the catches below
            // still undoes the caller's uncommitted work.
            if (commitFlag)
                eveModule.commit();
        } catch (IncompatibleLocationException ile) {
            // Location and duplicate-serial problems are rolled back and given their own
            // FBException codes. The first carries the exception class name and the second the
            // serial message.
            eveModule.rollback();
            throw new FBException(-16631488,
                                  new String[] {ile.getClass().getName()}, ile);
        } catch(DuplicateSerialNumberException dsne) {
            eveModule.rollback();
            throw new FBException(-16631491,
                                  new String[] {dsne.getMessage()},
                                  dsne);
        }catch (Exception e) {
            eveModule.rollback();
            throw new FBException(e);
        }
    }

    /**
     * Create/Store a ReceiptDetailRecord for Transfer Order
     *
     * @param stockRecord A receive detail representing the received (good) items.
     * @param stockTracking The tracking associated with this stock item.  If there is serial tracking associated with it, all the serialized tracking for all the received
     * @param toItemRec The order item that is being received.
     * @param part The part that is being received - can be null.
     * @param tagID Tag ID for stock inventory location.
     * @param originatingTagID Tag ID from where serial must be searched for.
     * @param eveModule The event module available.
     */
    public void receiveTO(ReceiptItemRecord stockRecord, Tracking stockTracking, XOItemRecord toItemRec,
            Part part, int tagID, int tagNum, int originatingTagID, EVEModule eveModule) throws FBException {
        // Transfer-order version of the tag-to-tag receive. It never commits, so the caller must
        // commit after it returns.
        try {
            InventoryModule inventoryModule = (InventoryModule) eveModule.getInstance(InventoryModule.class);

            if (toItemRec == null)
                throw new FBException(1);

            // Error 13 applies only when the TO item is FULFILLED or later and a saved part is
            // given. A null part passes.
            if (toItemRec.getStatusID() >= TOItemStatusConst.FULFILLED.getId()
                && part != null && part.getID() != 0)
            {
                throw new FBException(13,
                                      new String[] { TOItemStatusConst.getConstant(toItemRec.getStatusID()).getName() });
            }
            XORecord toRec = xoManager.findByID(toItemRec.getXOID());
            // A null part skips all inventory work. Below it counts like a new part, so a
            // fulfilled TO item gets zero quantities.
            if (part != null) {
                // Only a saved inventory part moves stock here. Any other part, including saved
                // non-inventory parts, gets type 0.
                if (part.getID() != 0 && part.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                    ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();

                    Quantity qtyStock = Quantity.quantityZero;
                    int locationID = 0;
                    if (stockRecord != null) {
                        qtyStock = stockRecord.getQty();
                        locationID = stockRecord.getLocationID();
                        eveModule.save(stockRecord);
                    }
                    // Convert the quantities from whatever UOM they come in as into the part's UOM.
                    qtyStock = UOMModule.convertQty(qtyStock, toItemRec.getUOMID(),
                                                    part.getUomID());
                    String ref = "Received: TO " + toRec.getNum();
                    int userID = eveModule.getUserID();
                    Tag dstTag = null;

                    Tag srcTag = objectManager.getTag(originatingTagID, false, true);
                    if(tagID > 0) {
                        dstTag = objectManager.getTag(tagID);
                        if(dstTag == null) {
                            throw new TagNotFoundException("Destination tag not found.");
                        }
                    } else if(tagNum <= 0) {
                        dstTag = objectManager.getTagByTracking(locationID, part.getID(), stockTracking, -1);
                    }

                    if (dstTag == null) {
                        if(tagNum <= 0) tagNum = tagManager.getNextTagNum();
                        dstTag = FBObjectFactory.createTag();
                        dstTag.setTracking(FBObjectFactory.createTracking(srcTag.getTracking().getXml()));
                        dstTag.setNum(tagNum);
                        dstTag.setType(TagTypeConst.CHILD);
                        // Besides what the PO path copies, a new TO destination tag also gets
                        // account 1 and the source tag's WO item ID.
                        dstTag.setAccountID(1);
                        dstTag.setPartID(part.getID());
                        dstTag.setPartNumber(part.getNum());
                        dstTag.setQuantity(new Quantity(0.0));
                        dstTag.setQuantityCommitted(new Quantity(0.0));
                        dstTag.setLocation(objectManager.getLocation(locationID));
                        // Copy the WO information from srcTag to dstTag
                        dstTag.setWOID(srcTag.getWOID());
                        dstTag.setWOItemID(srcTag.getWOItemID());
                    }

                    if (stockRecord != null) {
                        tagID = inventoryModule.yieldCommittedToNewTag(srcTag, dstTag,
                                    qtyStock, userID, ref, ReceiptItemRecord.RECORD_TYPE,
                                    stockRecord.getID(), stockTracking,
                                    false // commitFlag
                                    ,false // issueFlag
                                    ,false // ensureCommittedFlag
                                    ,objectManager
                                    );
                        // Save the tracking and point the receipt item at the destination tag
                        TrackingUtil.saveAssocTracking(stockTracking, qtyStock,
                                ReceiptItemRecord.RECORD_TYPE, stockRecord.getID(), eveModule);
                        stockRecord.setTagID(tagID);
                    }
                } else {
                    // Creating new part
                    part.setTypeID(0);
                }
            }

            // Quantities stay in order UOM for updateTOItem, and this save stores the tag ID set
            // during the move.
            MyQuantity stockQty = new MyQuantity();
            if (stockRecord != null) {
                stockQty.qtyInOrderUOM = stockRecord.getQty();
                stockQty.qtyInPartUOM = stockRecord.getQty();
                eveModule.save(stockRecord);
            }

            if (stockQty.qtyInPartUOM.greaterThan(0)) {
                if ((part == null || part.getTypeID() == 0) &&
                    toItemRec.getStatusID() == TOItemStatusConst.FULFILLED.getId())
                {
                    stockQty.qtyInOrderUOM = Quantity.quantityZero;
                    stockQty.qtyInPartUOM = Quantity.quantityZero;
                }
                // updateTOItem adds the quantity and resets the TO item's status from the new
                // fulfilled total.
                updateTOItem(toItemRec, stockQty, stockRecord, eveModule);
            }
        } catch (IncompatibleLocationException ile) {
            eveModule.rollback();
            throw new FBException(-16631488,
                                  new String[] {ile.getClass().getName()}, ile);
        } catch(DuplicateSerialNumberException dsne) {
            eveModule.rollback();
            throw new FBException(-16631491,
                                  new String[] {dsne.getMessage()},
                                  dsne);
        }catch (Exception e) {
            eveModule.rollback();
            // FbiRuntimeException is rethrown unchanged so its type reaches the caller. Any other
            // exception is wrapped and logged.
            if(e instanceof FbiRuntimeException)
                throw (FbiRuntimeException)e;
            else
                throw new FBException(e, log);
        }
    }

    /**
     * Drop Shipment Receiving.
     * <p/>
     * Receive the PO Item and fulfill the SO Items linked to it.
     *
     * @param stockRecord the ReceiptItem to receive.
     * @param stockTracking the tracking going with the Received ReceipItems.
     * @param poItemRec the PO Item that is receiving product.
     * @param part the Part that this ReceiptItem is for.
     * @param eveModule the event module.
     * @param commitFlag Commit Database changes or wait until Caller needs to.
     */
    public void receiveDropShipPO(ReceiptItemRecord stockRecord, Tracking stockTracking,
                                  POItemRecord poItemRec, Part part,
                                  EVEModule eveModule,
                                  boolean commitFlag) throws FBException {
        // Drop-ship receiving moves no stock into tags. The received quantity goes straight to
        // every SO item linked to this PO item, and then to the PO item itself.
        try {
            SOModule soModule =
                (SOModule)eveModule.getInstance(SOModule.class);

            if (poItemRec == null)
                throw new FBException(1);

            // Error 13 is thrown only for a saved inventory part on a PO item that is FULFILLED or
            // later.
            if (poItemRec.getStatusID() >= POItemStatusConst.FULFILLED.getId() &&
                part != null && part.getID() != 0 && part.getTypeID() == PartTypeConst.INVENTORY.getId())
            {
                throw new FBException(13,
                                      new String[] {POItemStatusConst.getConstant(poItemRec.getStatusID()).toString() });
            }
            PORecord poRec = poManager.findByID(poItemRec.getPOID());

            // Both fields keep the receipt quantity in PO UOM, and the PO update at the end uses
            // qtyInOrderUOM.
            MyQuantity stockQty = new MyQuantity();
            if (stockRecord != null) {
                stockQty.qtyInOrderUOM = stockRecord.getQty();
                stockQty.qtyInPartUOM = stockRecord.getQty();
                StringBuilder refPO = new StringBuilder();
                refPO.append("PO ");
                refPO.append(poRec.getID());
                refPO.append(", Receipt Item ");
                refPO.append(stockRecord.getID());

                // Now find all SO Items linked to this PO Item.
                ArrayList<ObjectToObjectRecord> soList =
                    objectToObjectManager.findByRecord2AndType(POItemRecord.RECORD_TYPE, poItemRec.getID(), 10);
                for(ObjectToObjectRecord objectToObjectRecord : soList) {
                    SOItemRecord soItemRecord = soItemManager.findByID(objectToObjectRecord.getRecordID1());
                    StringBuilder refSO = new StringBuilder();
                    refSO.append("SO ");
                    refSO.append(soItemRecord.getSOID());
                    refSO.append(", Receipt Item ");
                    refSO.append(stockRecord.getID());
                    // now get the information out of the received stock record that we will need.
                    Money totalCost = stockRecord.getBilledTotalCost();

                    soItemRecord.setDateLastFulfillment(Calendar.getInstance().getTime());
                    // The quantity is converted twice: PO UOM to part UOM, then part UOM to the SO
                    // item's UOM. For example, 2 units of a 12-each PO UOM become 24 each, then
                    // stay 24 for an SO line in each.
                    Quantity qtyForSOItem = UOMModule.convertQty(stockQty.qtyInPartUOM,
                                                                 poItemRec.getUOMID(),
                                                                 part.getUomID());
                    qtyForSOItem = UOMModule.convertQty(qtyForSOItem,
                                             part.getUomID(),
                                             soItemRecord.getUOMID());

                    // Adds to the SO item's fulfilled quantity. For example, 10 to fulfill with 6
                    // already fulfilled plus 4 gives 10, so the item becomes FULFILLED; plus 2
                    // would give 8 and PARTIAL.
                    soItemRecord.setQtyFulfilled(soItemRecord.getQtyFulfilled().add(qtyForSOItem));
                    if (soItemRecord.getQtyToFulfill().lessThanOrEqualTo(soItemRecord.getQtyFulfilled())) {
                        soItemRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
                    } else {
                        soItemRecord.setStatusID(SOItemStatusConst.PARTIAL.getId());
                    }
                    // The fulfilled event fires before the SO item is saved. It carries the
                    // converted quantity, the billed total and the receipt item ID.
                    soModule.fireSOItemFulfilled(soItemRecord.getID(), qtyForSOItem, totalCost, stockRecord.getID());

                    soItemRecord.setTotalCost(soItemRecord.getTotalCost().add(totalCost));

                    eveModule.save(soItemRecord);

                    // Fulfill the shipping items on the SO unless the system property turns it off.
                    boolean shipShipping = Boolean.getBoolean("Dont Fulfill Shipping Item") == false;
                    if (shipShipping)
                        fulfillShippingItems(soModule, soItemRecord.getSOID());

                    // The SO status is recomputed after its shipping items may have been
                    // fulfilled, so it reflects both changes.
                    soModule.updateStatus(soItemRecord.getSOID());
                }

                // The tracking is stored against the receipt item, in PO UOM quantity, before the
                // record is saved.
                TrackingUtil.saveAssocTracking(stockTracking, stockQty.qtyInPartUOM,
                        ReceiptItemRecord.RECORD_TYPE, stockRecord.getID(), eveModule);
                eveModule.save(stockRecord);
            }

            // As in receivePO, a new part on a fulfilled PO line is updated with zero quantities.
            if (stockQty.qtyInPartUOM.greaterThan(0)) {
                if (part.getTypeID() == 0 &&
                    poItemRec.getStatusID() == POItemStatusConst.FULFILLED.getId())
                {
                    // Reset all info on a non-inventory part
                    stockQty.qtyInOrderUOM = Quantity.quantityZero;
                    stockQty.qtyInPartUOM = Quantity.quantityZero;
                }
                updatePOItem(poItemRec, stockQty, stockRecord, eveModule);
            }
            if (commitFlag)
                eveModule.commit();
        } catch (IncompatibleLocationException ile) {
            eveModule.rollback();
            throw new FBException(-16631488,
                                  new String[] {ile.getClass().getName()}, ile);
        } catch(DuplicateSerialNumberException dsne) {
            eveModule.rollback();
            throw new FBException(-16631491,
                                  new String[] {dsne.getMessage()},
                                  dsne);
        }catch (Exception e) {
            eveModule.rollback();
            throw new FBException(e);
        }
    }
    /**
     * Fulfill all of a SO's Shipping Item that have not been fullfilled yet
     * @param soModule SO Module used to fulfill the item
     * @param soID SO ID whose items need to be fulfilled.
     */
     private void fulfillShippingItems(SOModule soModule, int soID) throws Exception {

         // Finds the SO's shipping-type items below FULFILLED and marks each one fully fulfilled.
         // Its qtyFulfilled becomes qtyToFulfill and the date becomes now. The fulfilled event for
         // each carries its full quantity and total cost.
         SelectHelper sqlSO = new SelectHelper(soModule.getDBManager(), "SO");
         sqlSO.addInnerJoin("SOItem", "SOID", "SO.ID");
         // The SOItem ID is aliased as mainID because SO.ID is also in the joined row.
         sqlSO.addAlias("SOItem.ID", "mainID");

         sqlSO.andFilter("SOItem.typeID", Integer.valueOf(SOItemTypeConst.SHIPPING.getId()));
         sqlSO.andFilter("SOItem.statusID", Integer.valueOf(SOItemStatusConst.FULFILLED.getId()), " < ");
         sqlSO.andFilter("SO.ID", Integer.valueOf(soID));

         ResultSet rsSO = sqlSO.runSelect();
         while(rsSO.next()) {
             SOItemRecord soItem = soItemManager.findByID(rsSO.getInt("mainID"));
             soItem.setStatusID(SOItemStatusConst.FULFILLED.getId());
             soItem.setDateLastFulfillment(new Date());
             soItem.setQtyFulfilled(soItem.getQtyToFulfill());
             soModule.save(soItem);
             // The last argument is the SO item's own ID, since no receipt item is involved in
             // fulfilling a shipping line.
             soModule.fireSOItemFulfilled(soItem.getID(),
                             soItem.getQtyToFulfill(),
                             soItem.getTotalCost(),
                             soItem.getID());
         }

         rsSO.close();
     }
    /**
     * Create/Store a receipt detail between the specified tag and qty.
     *
     * @param stockRecord A receive detail representing the received (good) items.
     * @param stockTracking The tracking associated with this stock item.  If there is serial tracking associated with it, all the serialized tracking for all the received
     * @param poItemRec The order item that is being received.
     * @param part The part that is being received - can be null.
     * @param eveModule The event module available.
     * @param commitFlag Commit Database changes or wait until Caller needs to.
     */
    public void receivePO(ReceiptItemRecord stockRecord, Tracking stockTracking, POItemRecord poItemRec,
            Part part, int tagID, int tagNum, EVEModule eveModule, boolean commitFlag) throws FBException {
        // Adds newly received stock through commitDetails and receive, using the receipt item's
        // landed cost as the unit cost.
        try {
            if (poItemRec == null)
                throw new FBException(1);
            // The check passes when there is no receipt item or its status is 30 or above.
            // Otherwise, a saved inventory part raises error 13 with the PO item's status name.
            boolean isStatusValid =
                stockRecord == null ||
                stockRecord.getStatusID() >= 30;
            if (!isStatusValid &&
                part != null && part.getID() != 0 && part.getTypeID() == PartTypeConst.INVENTORY.getId())
            {
                throw new FBException(13,
                                      new String[] {POItemStatusConst.getConstant(poItemRec.getStatusID()).toString()});
            }
            // The order UOM, which the unit cost is converted from.
            int uomID = poItemRec.getUOMID();
            MyQuantity stockQty = null;
            // Unit cost in order UOM is landed total divided by quantity, so stockRecord must be
            // non-null here. For example, 120.00 over 10 gives 12.00 per order unit.
            Money unitCost = new Money(stockRecord.getLandedTotalCost().divide(stockRecord.getQty()));
            if (part != null) {
                if (part.getID() != 0) {
                    // Since there is a part associated with the item, convert the cost into the part UOM
                    unitCost = UOMModule.convertMoney(unitCost, uomID, part.getUomID());
                    if(unitCost == null) {
                        if(cachedLookup == null)
                            cachedLookup = new CachedLookup(dbManager);
                        throw new FBException("No conversion rule from " + cachedLookup.getUOM(uomID).getNameAndCode() + " to " + part.getUOM().getName() + ".");
                    }
                    // Order type 10 keeps the cost positive in receive. commitDetails returns the
                    // quantity in both UOMs.
                    stockQty = commitDetails(stockRecord, stockTracking, 10, unitCost, part, tagID, tagNum, eveModule);
                } else {
                    // Creating new part
                    part.setTypeID(0);
                    stockQty = new MyQuantity();
                    if (stockRecord != null) {
                        stockQty.qtyInOrderUOM = stockRecord.getQty();
                        stockQty.qtyInPartUOM = stockRecord.getQty();
                        eveModule.save(stockRecord);
                    }
                }
            }
            // The PO item is updated only for a positive quantity on a saved PO item (ID > 0). A
            // null part leaves stockQty null and skips this step.
            if (stockQty != null && stockQty.qtyInPartUOM.greaterThan(0) && poItemRec.getID() > 0) {
                // A part with no type, or type 0, on a FULFILLED line adds nothing, but status and
                // date are still recomputed.
                if ((part.getType() == null || part.getTypeID() == 0) &&
                    poItemRec.getStatusID() == POItemStatusConst.FULFILLED.getId()) {
                    stockQty.qtyInOrderUOM = Quantity.quantityZero;
                    stockQty.qtyInPartUOM = Quantity.quantityZero;
                }
                updatePOItem(poItemRec, stockQty, stockRecord, eveModule);
            }
            if (commitFlag)
                eveModule.commit();
        } catch (IncompatibleLocationException ile) {
            eveModule.rollback();
            throw new FBException(-16631488,
                                  new String[] {ile.getClass().getName()}, ile);
        } catch(DuplicateSerialNumberException dsne) {
            eveModule.rollback();
            // Same code as the other receive paths, but here the message is replaced with a
            // readable "Duplicate serial number" text.
            FBException fbException = new FBException(-16631491,
                                                      new String[]{dsne.getMessage()},
                                                      dsne
                                                     );
            fbException.setMessage("Duplicate serial number: " + dsne.getMessage());
            throw fbException;
        } catch (Exception e) {
            eveModule.rollback();
            throw new FBException(e, log);
        }
    }

    /**
     * Create/Store a receipt detail between the specified tag and qty.
     *
     * @param stockRecord A receive detail representing the received (good) items.
     * @param stockTracking The tracking associated with this stock item.  If there is serial tracking associated with it, all the serialized tracking for all the received
     * @param soItemRec The order item that is being received.
     * @param part The part that is being received - can be null.
     * @param tagID Tag ID for stock inventory location.
     * @param eveModule The event module available.
     */
    public void receiveSO(ReceiptItemRecord stockRecord, Tracking stockTracking, SOItemRecord soItemRec,
            Part part, int tagID, int tagNum, EVEModule eveModule) throws FBException {
        // Receives returned goods against an SO item. The cost is taken from the part's current
        // cost when the item's cost cannot be edited. Unlike the PO paths, it never commits.
        try {
            CostManager costManager = new CostManager(eveModule);
            if (soItemRec == null)
                throw new FBException(1);
            // Error 13 is thrown only for a saved inventory part on an SO item that is FULFILLED
            // or later.
            if (soItemRec.getStatusID() >= SOItemStatusConst.FULFILLED.getId() && part != null && part.getID() != 0 && part.getTypeID() == PartTypeConst.INVENTORY.getId())
                throw new FBException(13,
                                      new String[] { SOItemStatusConst.getConstant(soItemRec.getStatusID()).getName() });

            int uomID = soItemRec.getUOMID();
            // Starts from the SO item's unit cost. When SOItem.ableToEditCost refuses this item
            // and part type pair, the negated current cost is used instead, for example 5.00
            // becomes -5.00. Without a current cost, the unit price converted to part UOM is used.
            Money unitCost = soItemRec.getUnitCost();
            if (part != null && part.getID() != 0 && !SOItem.ableToEditCost(soItemRec.getTypeID(), part.getTypeID())) {
                unitCost = costManager.getCurCost(part.getID());
                if(unitCost != null){
                    unitCost = unitCost.negate();
                } else {
                    // No current cost, so convert the unit price into the part UOM
                    unitCost = UOMModule.convertMoney(soItemRec.getUnitPrice(), uomID, part.getUomID());
                    if (unitCost == null) {
                        if(cachedLookup == null)
                            cachedLookup = new CachedLookup(dbManager);
                        throw new FBException("No conversion rule from " + cachedLookup.getUOM(uomID).getNameAndCode() + " to " + cachedLookup.getUOM(part.getUomID()).getNameAndCode() + ".");
                    }
                }
            }

            MyQuantity stockQty = null;
            if (part != null) {
                if (part.getID() != 0) {
                    // Order type 20 makes receive flip the total cost's sign. For example, -5.00
                    // times 3 gives -15.00, which enters inventory as 15.00.
                    stockQty = commitDetails(stockRecord, stockTracking, 20, unitCost, part, tagID, tagNum, eveModule);
                } else {
                    // Creating new part
                    part.setTypeID(0);
                    stockQty = new MyQuantity();
                    if (stockRecord != null) {
                        stockQty.qtyInOrderUOM = stockRecord.getQty();
                        stockQty.qtyInPartUOM = stockRecord.getQty();
                        eveModule.save(stockRecord);
                    }
                }
            }
            // The receipt item's billed and landed totals become unit cost times part-UOM
            // quantity, so with the negated current cost the stored totals are negative, for
            // example -15.00.
            if (stockQty != null && stockQty.qtyInPartUOM.greaterThan(0)) {
                stockRecord.setBilledTotalCost(unitCost.multiply(stockQty.qtyInPartUOM));
                stockRecord.setLandedTotalCost(unitCost.multiply(stockQty.qtyInPartUOM));
                eveModule.save(stockRecord);
            }
            if (stockQty.qtyInPartUOM.greaterThan(0)) {
                // A fulfilled non-part item that is not a misc credit adds no quantity
                if (soItemRec.getTypeID() != SOItemTypeConst.MISC_CREDIT.getId()
                    && soItemRec.getStatusID() == SOItemStatusConst.FULFILLED.getId() && part.getTypeID() == 0) {
                    stockQty.qtyInOrderUOM = Quantity.quantityZero;
                    stockQty.qtyInPartUOM = Quantity.quantityZero;
                }

                // The part record is needed by updateSOItem to check cost editability and the
                // standard cost.
                if(cachedLookup == null)
                    cachedLookup = new CachedLookup(dbManager);

                PartRecord partRecord = cachedLookup.getPart(part.getID());

                // updateSOItem expects the cost in the SO item's UOM. For example, -5.00 per each
                // becomes -60.00 per dozen when the SO item is in dozens.
                unitCost = UOMModule.convertMoney(unitCost, part.getUomID(), soItemRec.getUOMID());
                updateSOItem(soItemRec, partRecord, stockQty, unitCost, stockRecord, eveModule);
            }
        } catch (IncompatibleLocationException ile) {
            eveModule.rollback();
            throw new FBException(-16631488,
                                  new String[] {ile.getClass().getName()}, ile);
        } catch(DuplicateSerialNumberException dsne) {
            eveModule.rollback();
            throw new FBException(-16631491,
                                  new String[] {dsne.getMessage()},
                                  dsne);
        }catch (Exception e) {
            eveModule.rollback();
            throw new FBException(e);
        }
    }

    /**
     * Undoes the landed cost modification applied to transit items
     *
     * @param detailRecord The item whose landed cost is in transition.
     * @param eveModule The event module.
     */
    public void voidTransitItemCost(ReceiptItemRecord detailRecord, EVEModule eveModule)
            throws SQLException, SapiException {

        // Takes back only the extra landed cost of a receipt item, which is the landed total minus
        // the billed total. For example, landed 110.00 and billed 100.00 remove 10.00. It works
        // inside the caller's transaction and neither commits nor rolls back.
        ObjectManager objectManager =
                SapiFactory.createSapiCreator(eveModule).createObjectManager();

        Money removeCost = detailRecord.getLandedTotalCost().subtract(detailRecord.getBilledTotalCost());
        // Nothing was added on top of the billed cost, so there is nothing to undo.
        if(removeCost.isZero()) return;

        // Only cost layers still in ENTERED status for this receipt item are considered. With
        // none, the method returns without logging.
        ArrayList<CostLayerRecord> costLayerList = costLayerManager.findAllByTableAndRecordID(
                ReceiptItemRecord.RECORD_TYPE, detailRecord.getID(), new Object[]{ Integer.valueOf(CostLayerStatusConst.ENTERED.getId())}, false);

        if(costLayerList.size() == 0) return;

        // Only the first matching layer is reduced, in both its original and current total.
        CostLayerRecord costLayer = costLayerList.get(0);

        costLayer.setOrgTotalCost(costLayer.getOrgTotalCost().subtract(removeCost));
        costLayer.setTotalCost(costLayer.getTotalCost().subtract(removeCost));
        eveModule.save(costLayer);

        // The part's total cost drops by the same amount, keeping it in step with the layer.
        PartCostRecord partCost = partCostManager.findByPartID(detailRecord.getPartID());
        partCost.setTotalCost(partCost.getTotalCost().subtract(removeCost));
        eveModule.save(partCost);

        // The log entry needs a tag. If the receipt item has none, the ship item's tag is used.
        Tag tag = objectManager.getTag(detailRecord.getTagID());
        if(tag == null || tag.getTagID() == 0) {
            ShipItemRecord shipItem = shipItemManager.findByID(detailRecord.getShipItemID());
            tag = (Tag) objectManager.getTag(shipItem.getTagID());
        }

        String logInfo = "VOID Landed Cost: Receipt " + detailRecord.getReceiptID() + ", Item " + detailRecord.getID();
        // Log type 15 with zero quantity change and the same tag as both sides records a cost-only
        // change tied to this receipt item.
        InventoryLog inventoryLog = new InventoryLog(eveModule, 15, logInfo, eveModule.getUserID());
        inventoryLog.setChangeQty(Quantity.quantityZero);
        inventoryLog.fillLog(tag, tag);
        inventoryLog.setTableInfo(ReceiptItemRecord.RECORD_TYPE, detailRecord.getID());
        inventoryLog.save();
    }

    /**
     * Undoes the receive operation for an item on transit
     *
     * @param detailRecord The receipt item being voided.
     * @param isStock is this stock or reject?
     * @param eveModule The event module.
     */
    private void voidTransitItem(ReceiptItemRecord detailRecord, boolean isStock, EVEModule eveModule)
            throws Exception {

        // Reverses a receipt that came through transit. It moves the quantity back onto the ship
        // item's tag, creating a Transit location and tag if needed, and resets the receipt item
        // to unreceived.
        InventoryModule inventoryModule =
                (InventoryModule) eveModule.getInstance(InventoryModule.class);

        ObjectManager objectManager =
                SapiFactory.createSapiCreator(eveModule).createObjectManager();

        Tracking tracking = objectManager.getTracking(ReceiptItemRecord.RECORD_TYPE, detailRecord.getID());
        PartRecord partRec = partManager.findByID(detailRecord.getPartID());

        // A source tag is read only for stock items. For rejects, tag stays null and the quantity
        // is re-added without a source below.
        Tag tag = null;
        if(isStock)
            tag = objectManager.getTag(detailRecord.getTagID());

        // Without a part record, the method returns before touching tags, cost or the receipt
        // item.
        if(partRec == null || partRec.getID() == 0) return;

        // Quantity is converted from the receipt item's UOM to the part's UOM for the tag
        // operations.
        Quantity qtyPartUOM = UOMModule.convertQty(detailRecord.getQty(),
                detailRecord.getUOMID(),
                partRec.getUomID());

        String ref;
        int motherLG;
        // Chooses the location group that will own a Transit location. For order type 10, it is
        // the receipt's group. For type 40, it is the TO's from group, or its ship-to group when
        // the TransitLG property is "2". Other order types return unchanged.
        ReceiptRecord receiptRecord = receiptManager.findByID(detailRecord.getReceiptID());
        switch(receiptRecord.getOrderTypeID()) {
            case 10:
                motherLG = receiptRecord.getLocationGroupID();

                PORecord poRecord = poManager.findByID(receiptRecord.getOrderID());
                ref = "VOID: Receipt  " + receiptRecord.getID() + ", PO " + poRecord.getNum();
                break;

            case 40:
                XORecord toRecord = xoManager.findByID(receiptRecord.getOrderID());

                // Defaults to "1" when unset. A non-numeric value makes parseInt throw
                // NumberFormatException.
                int transitLG = Integer.parseInt(System.getProperty("TransitLG", "1"));
                switch(transitLG) {
                    case 2:
                        motherLG = toRecord.getShipToLGID();
                        break;

                    case 1:
                    default:
                        motherLG = toRecord.getFromLGID();
                        break;
                }
                ref = "VOID: Receipt  " + receiptRecord.getID() + ", TO " + toRecord.getNum();
                break;

            default:
                return;
        }

        // The quantity goes back onto the ship item's tag. A missing tag ID or a tag that no
        // longer loads leads to a new tag in a Transit location.
        ShipItemRecord shipItem = shipItemManager.findByID(detailRecord.getShipItemID());
        Tag destTag = null;
        if(shipItem.getTagID() > 0)
            destTag = (Tag) objectManager.getTag(shipItem.getTagID());

        if(shipItem.getTagID() <= 0 || destTag == null) {
            // No destination tag exists and so a Transit location must be created.

            LocationRecord transitLoc = null;
            // Searches the group's type 100 locations for one named exactly "Transit". The labeled
            // block stops at the first match.
            ArrayList<LocationRecord> locations = new ArrayList<LocationRecord>(locationManager.findAllByType(100, motherLG));
            findTransit: {
                if(locations.size() > 0) {
                    for(LocationRecord locationRecord : locations) {
                        if(locationRecord.getName().equals("Transit")) {
                            transitLoc = locationRecord;
                            break findTransit;
                        }
                    }
                }
            }

            // Builds a Transit location that is inactive, not pickable, not receivable and not
            // counted as available. It is sorted after the group's other locations, saved, and
            // given a tag through LocationModule.createTag.
            if(transitLoc == null) {
                // Create a default Transit location
                transitLoc = locationManager.getNewRecord();

                transitLoc.setDefaultValues();
                transitLoc.setActiveFlag(false);
                transitLoc.setCountedAsAvailable(false);
                transitLoc.setDefaultFlag(false);
                transitLoc.setDescription("This Location is used for storing Inventory that has been shipped by a Transfer Order. "+
                                        "It holds the inventory between Shipping from one Location and receiving into the new Location.");
                transitLoc.setLocationGroupID(motherLG);
                transitLoc.setName("Transit");
                transitLoc.setParentID(0);
                transitLoc.setPickable(false);
                transitLoc.setReceivable(false);
                transitLoc.setSortOrder(LocationModule.getNextSortOrder(motherLG, dbManager));
                transitLoc.setTypeID(100);

                eveModule.save(transitLoc);

                LocationModule.createTag(transitLoc.getID(), dbManager);
            }

            // Create a destination tag for this new shipment.
            if(tag != null) {
                destTag = FBObjectFactory.createTag(tag.getXml());
                Tracking destTracking = FBObjectFactory.createTracking();
                destTracking.setTrackingItemList(destTag.getTracking().getCommonTrackingItems());
                destTag.setTracking(destTracking);
            } else {
                destTag = FBObjectFactory.createTag();
                destTag.setPartID(detailRecord.getPartID());
                destTag.setSerializedFlag(partRec.isSerializedFlag());
            }

            // The ID is cleared so the copy does not keep the source tag's ID. It gets a fresh
            // number and zero quantities, sits in the Transit location, and its saved ID is
            // recorded on the ship item.
            destTag.setTagID(0);
            destTag.setNum(tagManager.getNextTagNum());
            destTag.setQuantity(Quantity.quantityZero);
            destTag.setQuantityCommitted(Quantity.quantityZero);
            destTag.setLocation(objectManager.getLocation(transitLoc.getID()));

            inventoryModule.saveTag(destTag);
            shipItem.setTagID(destTag.getTagID());
            eveModule.save(shipItem);
        }

        int userID = eveModule.getUserID();

        // With a source tag, yield moves the quantity and serials from the receipt tag to the
        // transit tag. That quantity is then committed on the transit tag.
        if(tag != null) {
            inventoryModule.yield(tag, destTag, tracking.getSerialList(),
                    qtyPartUOM, -1, userID, ref, ReceiptItemRecord.RECORD_TYPE, detailRecord.getID());

            inventoryModule.commitInventory(destTag, qtyPartUOM, 0, tracking);
        } else {
            // Put the quantity back into Transit without a source tag.

            // Fire the scrap trigger for the removed cost.
            int qbClassID = locationGroupManager.findByID(motherLG).getQbClassID();
            Money totalCost = detailRecord.getLandedTotalCost().negate();
            fireScrap(partRec.getID(), qtyPartUOM, totalCost, qbClassID, eveModule);

            // The new quantity passed is the converted quantity plus what the tag holds, so a tag
            // with 4 receiving 3 becomes 7. Adjust type 64 is used with the negated landed cost.
            inventoryModule.adjust(destTag, qtyPartUOM.add(destTag.getQuantity()),tracking.getSerialList(), userID,
                                ref, 64, totalCost , new Date(),
                                ReceiptItemRecord.RECORD_TYPE, detailRecord.getID());
            inventoryModule.commitInventory(destTag, qtyPartUOM, 0, tracking);
        }

        // Returns the receipt item to its unreceived state: status 10, type 1, no date, reason,
        // responsibility or tag. Its landed total is reset to the billed total.
        detailRecord.setStatusID(10);
        detailRecord.setTypeID(1);
        detailRecord.setDateReceived(null);
        detailRecord.setReason(null);
        detailRecord.setResponsibilityID(0);

        detailRecord.setTagID(0);

        detailRecord.setLandedTotalCost(detailRecord.getBilledTotalCost());
        eveModule.save(detailRecord);
    }

    /**
     * Attempt to void the specified receipt.
     *
     * @param ri The receiving info of the receipt to be voided
     * @param eveModule The event module - should have a database transaction open.
     */
    public void voidReceipt(ReceivingInfo ri, EVEModule eveModule) throws FBException {
        // Either removes the received stock and takes the quantity back off the order item, or
        // stops with a VOID_ status and rolls back. The status is set to VOID_SUCCESS first, so a
        // void that gets through every check reports success.
        try {
            ri.setStatus(Receiving.VOID_SUCCESS);

            ReceiptRecord receiptRecord = ri.getReceiptRecord();

            CostManager costManager = new CostManager(eveModule);
            SOModule soModule =
                (SOModule)eveModule.getInstance(SOModule.class);

            PartRecord partRec = null;

            if (receiptRecord == null)
                throw new FBException(1);

            ReceiptItemRecord stockRec = ri.getStockDetailRec();
            ReceiptItemRecord rejectRec = ri.getRejectDetailRec();

            MyQuantity stockQty = new MyQuantity();

            POItemRecord poItemRec = null;
            SOItemRecord soItemRec = null;
            XOItemRecord toItemRec = null;
            int orderUOMID = 0;

            // A reject record only loses its tracking and is deleted. The method returns before
            // any stock or order item is touched.
            if (rejectRec != null) {
                TrackingUtil.deleteAssocTrackingInfo(ReceiptItemRecord.RECORD_TYPE, rejectRec.getID(),eveModule );
                eveModule.delete(rejectRec);
                return;
            }

            // Picks the order item and its UOM by order type. For any other type they stay null
            // and orderUOMID stays 0.
            switch (receiptRecord.getOrderTypeID()) {
                case 10:
                    poItemRec = ri.getPOItemRecord();
                    orderUOMID = poItemRec.getUOMID();
                    break;
                case 20:
                    soItemRec = ri.getSOItemRecord();
                    orderUOMID = soItemRec.getUOMID();
                    break;
                case 40:
                    toItemRec = ri.getTOItemRecord();
                    orderUOMID = toItemRec.getUOMID();
                    break;
                default:{}
            }

            if (stockRec != null)
            {
                partRec = partManager.findByID(stockRec.getPartID());

                // Quantity in order UOM comes from the receipt item and is converted to part UOM
                // for a saved part. A part with ID 0 keeps the same number.
                stockQty.qtyInOrderUOM = stockRec.getQty();

                if (partRec != null) {
                    if (partRec.getID() != 0)
                        stockQty.qtyInPartUOM = UOMModule.convertQty(stockQty.qtyInOrderUOM, orderUOMID, partRec.getUomID());
                    else
                        stockQty.qtyInPartUOM = stockQty.qtyInOrderUOM;

                    // Saved inventory parts must pass costManager.isVoidable. Exceptions are
                    // outsourced PO items and TO items whose landed total is not above zero. A
                    // failure sets VOID_QTY_SOLD_FROM_CL and rolls back.
                    if(partRec.getTypeID() == PartTypeConst.INVENTORY.getId() && partRec.getID() > 0 &&
                       (toItemRec == null || stockRec.getLandedTotalCost().greaterThan(0)) &&
                       (poItemRec == null || poItemRec.getTypeID() != POItemTypeConst.OUT_SOURCED.getId()) &&
                       !costManager.isVoidable(stockRec.getID())) {
                        ri.setStatus(Receiving.VOID_QTY_SOLD_FROM_CL);
                        eveModule.rollback();
                        return;
                    }

                    ObjectManager objectManager =
                            SapiFactory.createSapiCreator(eveModule).createObjectManager();

                    Tag tag = objectManager.getTag(stockRec.getTagID());

                    // If the receipt item named a tag that no longer loads, the void stops with
                    // VOID_TAG_GONE. If it named no tag, only its receive fields are cleared.
                    if (tag == null || tag.getTagID() == 0) {
                        if(stockRec.getTagID() != 0) {
                            ri.setStatus(Receiving.VOID_TAG_GONE);
                            eveModule.rollback();
                            return;
                        } else {
                            // No tag was recorded for the receipt item, so just clear its receive info.
                            stockRec.setTagID(0);
                            stockRec.setLocationID(0);
                            stockRec.setDateReceived(null);

                            eveModule.save(stockRec);
                        }
                    } else {
                        // The available quantity is checked before the total quantity, so
                        // committed stock is reported first. Voiding 5 from a tag with only 3
                        // available gives VOID_QTY_COMMITTED.
                        if (tag.getQuantityAvailable().lessThan(stockQty.qtyInPartUOM)) {
                            ri.setStatus(Receiving.VOID_QTY_COMMITTED);
                            eveModule.rollback();
                            return;
                        }
                        if (tag.getQuantity().lessThan(stockQty.qtyInPartUOM)) {
                            ri.setStatus(Receiving.VOID_INS_QTY);
                            eveModule.rollback();
                            return;
                        }
                        ri.setStatus(Receiving.VOID_SUCCESS);

                        ArrayList<SerialBox> stockSerials = null;
                        // For a serialized tag, each received serial is looked up by the first
                        // number in its box, the tag's part and its tracking type. Each must still
                        // be in inventory and uncommitted, and is collected for removal.
                        if (tag.isSerialized()) {
                            stockSerials = new ArrayList<SerialBox>();
                            // Check to make sure that none of the received serial numbers are committed.
                            ArrayList<SerialBox> serialList = ri.getStockTracking().getSerialList();
                            for(SerialBox serial : serialList) {
                                SerialNum serialNum = (SerialNum) serial.getSerialList().get(0);
                                SerialRecord serialRecord  =
                                        serialManager.findByNumberPartAndType(serialNum.getSerialNum(), tag.getPartID(), serialNum.getPartTrackingID());
                                SerialBox serialBox = objectManager.getSerialBox(serialRecord);
                                if (serialBox == null) {
                                    ri.setStatus(Receiving.VOID_SER_NOT_FOUND);
                                    eveModule.rollback();
                                    return;
                                }
                                if(serialBox.isCommitted()) {
                                    ri.setStatus(Receiving.VOID_SER_COMMITTED);
                                    eveModule.rollback();
                                    return;
                                }
                                stockSerials.add(serialBox);
                            }
                        }

                        int userID = eveModule.getUserID();
                        String note = "VOID: Receipt " + receiptRecord.getID();

                        InventoryModule inventoryModule =(InventoryModule)eveModule.getInstance(InventoryModule.class);

                        // Stock is removed by order type. Outsourced PO items and TO receipts go
                        // back through transit. Other PO items are adjusted with the landed cost,
                        // and the landed total is reset to billed. SO receipts are adjusted
                        // without a cost.
                        switch (receiptRecord.getOrderTypeID()) {
                            case 10:
                                // It could either be out-sourced and wait in transit or it might be a normal order going straight into inventory.
                                if(poItemRec.getTypeID() == POItemTypeConst.OUT_SOURCED.getId()) {
                                    voidTransitItemCost(ri.getStockDetailRec(), eveModule);
                                    voidTransitItem(ri.getStockDetailRec(), true, eveModule);
                                } else {
                                    Money totalCost = stockRec.getLandedTotalCost();

                                    inventoryModule.adjust(tag, stockQty.qtyInPartUOM, stockSerials, userID,
                                                        note, 15, totalCost , null,
                                                        ReceiptItemRecord.RECORD_TYPE, stockRec.getID());
                                    stockRec.setLandedTotalCost(stockRec.getBilledTotalCost());
                                }
                                break;

                            case 20:
                                inventoryModule.adjust(tag, stockQty.qtyInPartUOM, stockSerials,
                                        userID, note, 15, ReceiptItemRecord.RECORD_TYPE, stockRec.getID());
                                break;

                            case 40:
                                voidTransitItemCost(ri.getStockDetailRec(), eveModule);
                                voidTransitItem(ri.getStockDetailRec(), true, eveModule);
                                break;
                        }

                        // After the stock is removed, the tracking rows are deleted and the
                        // receipt item loses its tag, location and date.
                        TrackingUtil.deleteAssocTrackingInfo(ReceiptItemRecord.RECORD_TYPE, stockRec.getID(), eveModule);
                        stockRec.setTagID(0);
                        stockRec.setLocationID(0);
                        stockRec.setDateReceived(null);

                        eveModule.save(stockRec);
                    }
                    // For drop-ship POs, every linked SO item is reset to PICKING with zero
                    // fulfilled and no date, whatever it held before, and its SO status is
                    // recomputed.
                    if (receiptRecord.getOrderTypeID() == 10) {
                        PORecord poRec = poManager.findByID(poItemRec.getPOID());
                        if (poRec.getTypeID() == POTypeConst.DROP_SHIP.getId()) {
                           // Now find all SO Items linked to this PO Item.
                           ArrayList<ObjectToObjectRecord> soList =
                                   objectToObjectManager.findByRecord2AndType(POItemRecord.RECORD_TYPE, poItemRec.getID(), 10);
                           for(ObjectToObjectRecord objectToObjectRecord : soList) {
                                SOItemRecord soItemRecord = soItemManager.findByID(objectToObjectRecord.getRecordID1());
                                soItemRecord.setDateLastFulfillment(null);
                                soItemRecord.setQtyFulfilled(Quantity.quantityZero);
                                soItemRecord.setStatusID(SOItemStatusConst.PICKING.getId());
                                eveModule.save(soItemRecord);
                                soModule.updateStatus(soItemRecord.getSOID());
                            }
                        }
                    }
                }
            }

            ///////////////////////////////////////////////////////////////////
            // Now take the received quantity back off the order item
            // and fix up the status and stuff of the PO, SO, TO
            ///////////////////////////////////////////////////////////////////
            stockQty.negate();

            // stockQty has just been negated, so the update methods subtract it. For example, 5
            // received on a PO item with 8 fulfilled leaves 3. Without a stock record, the
            // quantities stay zero.
            switch (receiptRecord.getOrderTypeID()) {
                case 10:
                    updatePOItem(poItemRec, stockQty, stockRec, eveModule);
                    // updatePOItem always stamps a date, so a PO item back at zero fulfilled has
                    // it cleared and is saved again.
                    if (poItemRec.getQtyFulfilled().isZero()) {
                        poItemRec.setDateLastFulfillment(null);
                        eveModule.save(poItemRec);
                    }
                    break;
                case 20:
                    // The SO item is corrected using the part's current cost converted to the SO
                    // item's UOM.
                    Money unitCost = costManager.getCurCost(partRec);
                    unitCost = UOMModule.convertMoney(unitCost, partRec.getUomID(), soItemRec.getUOMID());
                    updateSOItem(soItemRec, partRec, stockQty, unitCost, stockRec, eveModule);
                    break;
                case 40:
                    updateTOItem(toItemRec, stockQty, stockRec, eveModule);
                    break;
                default:{}
            }
        } catch (Exception e) {
            eveModule.rollback();
            throw new FBException(e);
        }
    }

    /**
     * Create/Store a receipt detail between the specified tag and qty.
     *
     * @param detailRec A receive detail representing the received (good) items.
     * @param orderTypeID whether this item came from a PO or a SO
     * @param unitCost The unit cost for the part (after it has been converted into the inventory record UOM).
     * @param part The part that is being received.
     * @param tagID Tag ID for stock inventory location.
     * @param eveModule The event module available.
     */
    private MyQuantity commitDetails(ReceiptItemRecord detailRec, Tracking tracking, int orderTypeID,
            Money unitCost, Part part, int tagID, int tagNum, EVEModule eveModule) throws Exception {
        // Returns zero quantities, and receives nothing, unless there is a receipt item with a
        // positive quantity.
        MyQuantity qty = new MyQuantity();
        if (detailRec != null && detailRec.getQty().greaterThan(0)) {
            qty.qtyInOrderUOM = detailRec.getQty();
            qty.qtyInPartUOM = UOMModule.convertQty(qty.qtyInOrderUOM, detailRec.getUOMID(), part.getUomID());
            // A negative converted quantity is taken to mean no conversion factor exists for the
            // part.
            if(qty.qtyInPartUOM.lessThan(0)) {
                throw new Exception("Unable to find a conversion factor for part " + part.getNum());
            }
            // Only inventory parts reach receive. Other parts just return the converted quantities
            // for the order-item update.
            if (part.getType() == PartTypeConst.INVENTORY) {

                // Now receive the items based on the order Qty and Cost information
                receive(part, orderTypeID, detailRec, unitCost.multiply(qty.qtyInPartUOM), qty.qtyInPartUOM,
                        tracking,
                        tagID, tagNum, eveModule);
            }
        }
        return qty;
    }

    /**
     * Retrieve and update a tag.
     *
     * @param part Part to be received.
     * @param detail Order item that is being received.
     * @param totalCost Total cost in the Part's UOM.
     * @param qty Quantity being received in the Part's UOM.
     * @param eveModule eve module.
     */
    private Tag receive(Part part, int orderTypeID,
                        ReceiptItemRecord detail,
                        Money totalCost,
                        Quantity qty,
                        Tracking tracking,
                        int tagID, int tagNum, EVEModule eveModule) throws Exception {
        // Adds qty at totalCost onto one tag at the receipt item's location, which must exist and
        // be active. It then records the tag on the receipt item and saves the tracking.
        ObjectManager objectManager =
            SapiFactory.createSapiCreator(eveModule).createObjectManager();
        Tag tag = null;
        int userID = eveModule.getUserID();

        LocationRecord locRec = locationManager.findByID(detail.getLocationID());
        if(locRec == null) {
            throw new Exception("Not a valid location.");
        }
        if(!locRec.isActiveFlag()) {
            throw new Exception("Location not an active location.");
        }

        // A given tag must hold the same part and accept this tracking. Otherwise
        // IncompatibleLocationException is thrown, which the callers turn into their location
        // error code.
        if(tagID > 0) {
            tag = objectManager.getTag(tagID);
            if(tag.getPartID() != part.getID()) {
                throw new IncompatibleLocationException("The selected tag contains a different part.");
            }
            if(!tag.isCompatible(tracking, part.getID())) {
                throw new IncompatibleLocationException("The given tag is not compatible.");
            }
        } else {
            // A given tag number must not be in use already.
            if(tagNum > 0 && !tagManager.isTagNumUnique(0, tagNum)) {
                throw new DuplicateTagNumberException("The specified tag number: " + tagNum + " already exists.");
            }

            // Look for a tag
            if(tagNum <= 0) tag = objectManager.getTagByTracking(detail.getLocationID(), detail.getPartID(),
                            tracking, -1);
            if (tag == null) {
                tag = FBObjectFactory.createTag();
                tag.setNum(tagNum);
                tag.setPartID(part.getID());
                tag.setPartNumber(part.getNum());
                tag.setType(TagTypeConst.CHILD);
                tag.setLocation(objectManager.getLocation(detail.getLocationID()));
                tag.setDateCreated(new Date());
                tag.setAccountID(1);
                tag.setSerializedFlag(part.isSerialized());
                tag.setTracking(tracking);
            }
        }
        // A serialized part must come with a serial list. A null list fails, and the message shows
        // the expected quantity.
        if (part.isSerialized()) {
            ArrayList<SerialBox> serialNums = tracking.getSerialList();
            if (serialNums == null) {
                throw new IllegalArgumentException("Invalid number of serial numbers: Found: 0 Expected: " + qty );
            }
        }

        StringBuilder num = new StringBuilder();
        // Reference text is built from the order number. For order type 20, the total cost's sign
        // is flipped to match receiveSO's negated unit cost.
        switch(orderTypeID) {
            case 10:
                POItemRecord poi = poItemManager.findByID(detail.getOrderItemID());
                num.append("PO ").append(poManager.findByID(poi.getPOID()).getNum());
                break;

           case 20:
                SOItemRecord soi = soItemManager.findByID(detail.getOrderItemID());
                num.append("SO ").append(soManager.findByID(soi.getSOID()).getNum());
                totalCost = totalCost.multiply(-1.00);
                break;

           default: {}
        }

        num.append(", Receipt Item ").append(detail.getID());

        InventoryModule inventoryModule = (InventoryModule) eveModule.getInstance(InventoryModule.class);

        // The inventory receive is dated with the receipt item's received date and tied to the
        // receipt item record.
        inventoryModule.receive(tag, qty, totalCost, tracking.getSerialList(), userID, num.toString(),
                    ReceiptItemRecord.RECORD_TYPE, detail.getID(), detail.getDateReceived());

        // The tag ID is read after the inventory receive and saved on the receipt item, which
        // voidReceipt later uses to find the stock.
        detail.setTagID(tag.getTagID());
        eveModule.save(detail);

        TrackingUtil.saveAssocTracking(tracking, qty,
                        ReceiptItemRecord.RECORD_TYPE, detail.getID(), eveModule);
        return tag;
    }

    /**
     * Update the PO for the number of items received.
     */
    private void updatePOItem(POItemRecord poItemRec, MyQuantity stockQty, ReceiptItemRecord stockRecord,
                    EVEModule eveModule) throws Exception {
        // Adds the order-UOM quantity to the PO item. voidReceipt passes a negative quantity here
        // to subtract.
        Quantity qtyFulfilled = poItemRec.getQtyFulfilled().add(stockQty.qtyInOrderUOM);
        poItemRec.setQtyFulfilled(qtyFulfilled);

        Date lastFulfill = null;
        int receiptID = 0;

        // Only a positive quantity supplies the receipt's date and ID. For zero or negative
        // amounts the receipt ID stays 0 and the date becomes now.
        if (stockQty.qtyInOrderUOM.greaterThan(0)) {
            lastFulfill = stockRecord.getDateReceived();
            receiptID = stockRecord.getReceiptID();
        }

        ReceiptRecord receiptRecord = receiptManager.findByID(receiptID);

        ReceivingModule receivingModule =
            (ReceivingModule)eveModule.getInstance(ReceivingModule.class);
        // The PO item status is recomputed by ReceivingModule from the fulfilled total and the
        // receipt type.
        receivingModule.updatePOItemStatus(poItemRec, receiptRecord.getTypeID());

        if (lastFulfill == null)
            lastFulfill = new Date();

        poItemRec.setDateLastFulfillment(lastFulfill);
        eveModule.save(poItemRec);

        POModule poModule =
            (POModule) eveModule.getInstance(POModule.class);
        // The fulfilled event fires for any non-zero amount, including negative ones from voids.
        // The PO status is then recomputed.
        if (stockQty.qtyInOrderUOM.isZero() == false) {
            poModule.firePOItemFulfilled(poItemRec.getID(), stockQty.qtyInOrderUOM, stockRecord.getID());
        }
        poModule.updateStatus(poItemRec.getPOID());
    }

    /**
     * Update the TO, add the number of items to the quantity fulfilled.
     */
    private void updateTOItem(XOItemRecord toItemRec, MyQuantity stockQty, ReceiptItemRecord stockRecord, EVEModule eveModule) throws Exception {
        // An absent or unsaved TO item is ignored.
        if (toItemRec == null || toItemRec.getID() == 0)
            return;

        // Add the quantity received to the quantity fulfilled.
        Quantity qtyFulfilled = toItemRec.getQtyFulfilled().add(stockQty.qtyInOrderUOM);
        toItemRec.setQtyFulfilled(qtyFulfilled);
        // With 10 to fulfill, a total of 10 or more gives FULFILLED, 0 or less gives SHIPPED, and
        // 4 gives PARTIAL.
        if (qtyFulfilled.greaterThanOrEqualTo(toItemRec.getQtyToFulfill())) {
            toItemRec.setStatusID(TOItemStatusConst.FULFILLED.getId());
        } else if (qtyFulfilled.lessThanOrEqualTo(new Quantity(0L))) {
            toItemRec.setStatusID(TOItemStatusConst.SHIPPED.getId());
        } else {
            toItemRec.setStatusID(TOItemStatusConst.PARTIAL.getId());
        }

        // A positive receipt uses its received date. A void or zero amount stamps the current
        // time.
        Date lastFulfill = null;
        if (stockQty.qtyInOrderUOM.greaterThan(0)) {
            lastFulfill = stockRecord.getDateReceived();
        }

        if (lastFulfill == null)
            lastFulfill = new Date();
        toItemRec.setDateLastFulfillment(lastFulfill);

        eveModule.save(toItemRec);

        TOModule toModule =
            (TOModule) eveModule.getInstance(TOModule.class);
        // The TO status is recomputed after the item is saved so it sees the new quantity.
        toModule.updateStatus(toItemRec.getXOID());
    }
    /**
     * Update the SO, add the number of items - update the cost.
     *
     * @param stockRecord the ReceiptItemRecord to match up to.
     * @param unitCost the unit cost in the SO item's UOM.
     */
    private void updateSOItem(SOItemRecord soItemRecord, PartRecord partRecord,
                              MyQuantity stockQty, Money unitCost, ReceiptItemRecord stockRecord, EVEModule eveModule) throws Exception
    {
        // The new total is worked out first, and the status follows it. With 10 to fulfill, 10
        // gives FULFILLED, 0 gives ENTERED and 3 gives PARTIAL.
        Quantity qtyBeingFulfilledInOrderUOM = stockQty.qtyInOrderUOM;
        Quantity qtyFulfilled = soItemRecord.getQtyFulfilled().add(qtyBeingFulfilledInOrderUOM);

        if (qtyFulfilled.greaterThanOrEqualTo(soItemRecord.getQtyToFulfill()))
            soItemRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
        else if (qtyFulfilled.isZero() )
            soItemRecord.setStatusID(SOItemStatusConst.ENTERED.getId());
        else
            soItemRecord.setStatusID(SOItemStatusConst.PARTIAL.getId());

        Date lastFulfill = null;
        if (stockQty.qtyInOrderUOM.greaterThan(0)) {
            lastFulfill = stockRecord.getDateReceived();
        }

        if (lastFulfill == null)
            lastFulfill = new Date();
        soItemRecord.setDateLastFulfillment(lastFulfill);

        // If we can't edit the cost then take the cost of the part and put it in the transaction
        if (!SOItem.ableToEditCost(soItemRecord.getTypeID(), partRecord.getTypeID())) {
            soItemRecord.addCost(unitCost, qtyBeingFulfilledInOrderUOM);
        } else if(soItemRecord.getTotalCost().isZero() && !partRecord.getStdCost().isZero()) {
            Money totalCost = partRecord.getStdCost().multiply(qtyBeingFulfilledInOrderUOM);
            if(soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId() ||
               soItemRecord.getTypeID() == SOItemTypeConst.MISC_CREDIT.getId()) {
                totalCost = totalCost.negate();
            }
            soItemRecord.setTotalCost(totalCost);
        }

        // Add the quantity received to the quantity fulfilled.
        soItemRecord.setQtyFulfilled(qtyFulfilled);

        eveModule.save(soItemRecord);

        SOModule soModule =
            (SOModule) eveModule.getInstance(SOModule.class);
        // The event fires only for a non-zero part-UOM quantity. Its total is unitCost times the
        // order-UOM quantity.
        if (stockQty.qtyInPartUOM.isZero() == false) {
            Money totalCost = unitCost.multiply(stockQty.qtyInOrderUOM);
            soModule.fireSOItemFulfilled(soItemRecord.getID(), stockQty.qtyInOrderUOM, totalCost, stockRecord.getID());
        }
        soModule.updateStatus(soItemRecord.getSOID());
    }

    /**
     * Carries one received amount in two units, order UOM and part UOM, both starting at zero.
     * negate flips both so voidReceipt can reuse the update methods to subtract.
     */
    public class MyQuantity {
        Quantity qtyInPartUOM = Quantity.quantityZero;
        Quantity qtyInOrderUOM = Quantity.quantityZero;

        void negate() {
            qtyInPartUOM = qtyInPartUOM.negate();
            qtyInOrderUOM = qtyInOrderUOM.negate();
        }
    }

    /**
     * Sends a scrap trigger with the quantity, part ID, class ID and total cost. Any broadcaster
     * result other than 0 is thrown as an Exception, which fails the calling transit void.
     */
    private void fireScrap(int partID, Quantity qty, Money totalCost, int qbClassID, EVEModule eveModule) throws Exception {

        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("Quantity", qty);
        trigger.add("Part ID", partID);
        trigger.add("qbClassID", qbClassID);
        trigger.add("totalCost", totalCost);

        switch (eveModule.getBroadcaster().fireTrigger(InventoryModule.TRIGGER_SCRAP, trigger)) {
            case 0:
                return;
            default:
                throw new Exception("Unable to create PostRecord for Scrapping a part.");
        }
    }
}
