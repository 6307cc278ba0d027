/*
 * Serves inventory, receiving, default-location and kit operations for the application by turning
 * part numbers, tag numbers and order numbers into calls on the data layer. Simple lookups go
 * through ObjectManager. Stock changes are validated here and then passed to LogicInventory, and
 * the pick and receiving searches and receiving writes go to LogicPick and LogicReceiving. Receipt
 * views are assembled by getReceiveItems, which dispatches to one builder per order type; every
 * builder funnels each receipt row through setReceiptData to attach quantities, costs, tracking
 * and RMA links. Repositories come from accessors inherited from ImplController, and most failures
 * are rethrown as FbiException carrying an FbiMessage code.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.inventory.InventoryDetailsData;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.logic.converters.accounting.TaxRateConverter;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.KitOptionFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.RmaFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.DefaultLocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.part.PartSearchTransformer;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbdata.warehouse.ReceivingSearch;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.PartDefaultLocationImpl;
import com.dortevia.fbo.impl.TaxRateImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.impl.picking.PickSearchItemImpl;
import com.dortevia.fbo.impl.receiving.ReceiptImpl;
import com.dortevia.fbo.impl.receiving.ReceiveItemImpl;
import com.dortevia.fbo.impl.receiving.ReceiveTicketImpl;
import com.dortevia.fbo.impl.receiving.ReceivedReceiptImpl;
import com.dortevia.fbo.impl.receiving.ReceivedReceiptsImpl;
import com.dortevia.fbo.impl.rma.RMAItemLinkImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.message.request.inventory.InvQtyRequest;
import com.dortevia.fbo.message.request.part.GetPartListRequest;
import com.dortevia.fbo.part.LightPart;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.PickSearchItem;
import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.fbo.receiving.Receipt;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.fbo.receiving.ReceiveTicket;
import com.dortevia.fbo.receiving.ReceivedReceipt;
import com.dortevia.fbo.receiving.ReceivedReceipts;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.ObjectToObjectTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.ResponsibilityConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InventoryManager extends ImplController {

    private static final Logger LOGGER = FBLogger.getLogger(InventoryManager.class);

    /**
     * Read only through getCostManager, which getPartCost uses; adjustInventory reaches a cost
     * manager through the object manager instead.
     */
    @Autowired
    private CostManager costManager;
    @Autowired
    private DataManager dataManager;
    @Autowired
    private ObjectManager objectManager;
    /**
     * Receives every stock-changing call made here (yield, cycle counts, adjustments, additions
     * and scrapping) as well as the quantity and inventory-detail queries.
     */
    @Autowired
    private LogicInventory logicInventory;
    @Autowired
    private LogicPick logicPick;
    /**
     * Supplies the receiving search, the actual receiving of items and the default receiving
     * location used when a receipt row has no location.
     */
    @Autowired
    private LogicReceiving logicReceiving;

    /**
     * Turns stored tax rate rows into TaxRate objects for sales-order receive items when the
     * accounting module is international.
     */
    @Autowired
    private TaxRateConverter taxRateConverter;


    public ObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * Every lookup in this class goes through getObjectManager(), so a manager set here is used by
     * all later calls.
     */
    public void setObjectManager(ObjectManager om) {
        this.objectManager = om;
    }

    public CostManager getCostManager() {
        return costManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * Kit item and associated product saves build their return values through getDataManager(), so
     * a manager set here shapes those results.
     */
    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public TaxRateConverter getTaxRateConverter() {
        return taxRateConverter;
    }

    /*
     *  Tag functions
     *
     * ---------------------------------------------------------------------------------------------------------
     */

    /**
     * Gets the tag specified by the given number.
     *
     * @param tagNum The tag number to retrieve.
     * @return The retrieved tag.
     * @throws FbiException if the tag cannot be retrieved
     */
    public Tag getTag(String tagNum) throws FbiException {
        return getObjectManager().getTag(tagNum);
    }

    /**
     * Gets the tag specified by the given ID.
     *
     * @param tagId The ID of the tag to retrieve.
     * @return The retrieved tag.
     * @throws FbiException if the tag cannot be retrieved
     */
    public Tag getTag(long tagId) throws FbiException {
        return getObjectManager().getTag(tagId);
    }

    /**
     * Gets the tag specified by the given number.
     *
     * @param tagNum The tag number to retrieve.
     * @return The retrieved tag with committed serial numbers.
     * @throws FbiException if the tag cannot be retrieved
     */
    public Tag getTagIncludeCommitted(String tagNum) throws FbiException {
        return getObjectManager().getTagIncludeCommittedSerial(tagNum);
    }

    /**
     * Gets the tag specified by the given ID.
     *
     * @param tagId The ID of the tag to retrieve.
     * @return The retrieved tag with committed serial numbers.
     * @throws FbiException if the tag cannot be retrieved
     */
    public Tag getTagIncludeCommitted(long tagId) throws FbiException {
        return getObjectManager().getTagIncludeCommittedSerial(tagId);
    }

    /*
     *  Part functions
     *
     * ---------------------------------------------------------------------------------------------------------
     */

    public Part getPart(String partNum) throws FbiException {
        // Same as the two-argument overload with getImage set to false.
        return getObjectManager().getPart(partNum, false);
    }

    public Part getPart(String partNum, boolean getImage) throws FbiException {
        return getObjectManager().getPart(partNum, getImage);
    }

    public Part getPart(int partID) throws FbiException {
        return getObjectManager().getPart(partID);
    }

    public KitItem getKitItem(int kitItemID) throws FbiException {
        return getObjectManager().getKitItem(kitItemID);
    }

    public Money getPartCost(String partNum) throws FbiException {
        // Resolves the number to a part first because the cost manager is keyed by part ID; the
        // returned Money is the current unit cost, not a total.
        Part part = getObjectManager().getPart(partNum);
        return getCostManager().getCurrentUnitCost(part.getID());
    }

    public Product getProduct(String prodNum, boolean getImage) throws FbiException {
        return getObjectManager().getProduct(prodNum, getImage, true);
    }

    public Product getProduct(int prodID, boolean getImage) {
        // Turns the checked FbiException into the unchecked ExceptionMainFree with product and
        // not-found codes, passing the original message and exception as parameters, so callers of
        // this overload need no throws clause.
        try {
            return getObjectManager().getProduct(prodID, getImage);
        } catch (FbiException e) {
            throw new ExceptionMainFree(
                    CodeObjectConst.PRODUCT,
                    CodeErrorConst.DB_UNABLE_TO_FIND,
                    new Object[]{e.getMessage(), e});
        }
    }

    /*
     * Location functions
     *
     * -----------------------------------------------------------------------------------------------------------------------------
     */

    public Location getLocation(int locationId) throws FbiException {
        return getObjectManager().getLocation(locationId);
    }

    public Location getLocationByTag(long tagNum) throws FbiException {
        return getObjectManager().getLocationByTag(tagNum);
    }

    public Location getLocation(String locName) throws FbiException {
        return getObjectManager().getLocation(locName);
    }

	/*
     * Inventory functions
	 *
	 * -----------------------------------------------------------------------------------------------------------------------------------------------------
	 */

    /**
     * Yield takes the given source tag and yields, or moves the quantities, to
     * the given destination tag.
     *
     * @param srcTagNum  The source tag from which to take the given
     *                   quantities.
     * @param destTagNum The destination tag to give the given quantities
     *                   from the source tag.
     * @param serialList The ArrayList of SerialBox objects that
     *                   is a list of the Serial Numbers for the given part if part is
     *                   serialized.  Otherwise, if part is not serialized, the list
     *                   should be null or empty.
     * @param qty        The amount to yield from source tag destination tag.
     * @param note       The note to attach to the yield logbook entries.
     * @throws FbiException
     */
    public void yield(String srcTagNum, String destTagNum, ArrayList<SerialBox> serialList, Quantity qty, String note)
            throws FbiException {
        // Both tags are checked in the same way before anything moves: a missing tag gives
        // TAG_NOT_FOUND and a tag of location type gives TAG_LOCATION, so only non-location tags
        // can be yield endpoints.
        Tag srcTag = getObjectManager().getTag(srcTagNum);
        if (srcTag == null) {
            LOGGER.log(Level.DEBUG, "SrcTagRecord " + srcTagNum + " was not found.");
            throw new FbiException(
                    FbiMessage.TAG_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, srcTagNum));
        } else if (srcTag.getType() == TagTypeConst.LOCATION) {
            throw new FbiException(
                    FbiMessage.TAG_LOCATION,
                    UtilFbiMessage.formatMessage(FbiMessage.TAG_LOCATION, srcTagNum));
        }

        // A missing destination tag shows up as a null return and is turned into the same
        // TAG_NOT_FOUND error below.
        Tag destTag = getObjectManager().getTag(destTagNum);
        if (destTag == null) {
            LOGGER.log(Level.DEBUG, "DestTagRecord " + destTagNum + " was not found.");
            throw new FbiException(
                    FbiMessage.TAG_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, destTagNum));
        } else if (destTag.getType() == TagTypeConst.LOCATION) {
            throw new FbiException(
                    FbiMessage.TAG_LOCATION,
                    UtilFbiMessage.formatMessage(FbiMessage.TAG_LOCATION, destTagNum));
        }

        // The UOM argument is -1 here, unlike move, which passes the part's UOM. Any failure
        // inside the yield, including an FbiException, is logged and rethrown as YIELD_FAILED with
        // the original as its cause.
        try {
            logicInventory.yieldResult(srcTag, destTag, serialList, qty, -1, note, 0, 0, null);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new FbiException(FbiMessage.YIELD_FAILED, e.getMessage(), e);
        }
    }

    /**
     * Moves inventory from the given source location to the given destination location.
     *
     * @param srcLocation
     * @param destLocation
     * @param part
     * @param qty
     * @throws FbiException
     */
    public void move(Location srcLocation, Location destLocation, Part part, Quantity qty, Tracking tracking, String note, int woId, Date dateCreated)
            throws FbiException {
        // Access, part type and a positive quantity are checked before any tag is read, so a
        // rejected move changes nothing.
        validateMove(srcLocation, destLocation, part, qty);

        List<Tag> sourceTagList = new ArrayList<>();
        Quantity qtyMove = Quantity.ZERO;
        // The tag query depends on the part's tracking and on woId; see getTagList.
        List<Tag> tagList = getTagList(srcLocation, part, tracking, woId, dateCreated);

        // Ascending by available quantity, so the smallest tags are drained first and a large move
        // gathers as few tags as the sort order allows.
        tagList.sort(Comparator.comparing(Tag::getQuantityAvailable));

        // Worked example: with tags holding 2, 5 and 10 available and qty 6, the sorted scan takes
        // 2 (total 2) and then 5 (total 7 ≥ 6) and stops, leaving the tag with 10 untouched.
        if (!part.isSerialized()) { // Prevent iterating over serial numbers if serialized, since serial numbers are unique. Iterate over tags otherwise.
            for (Tag tag : tagList) {
                if (tag.getQuantityAvailable().greaterThan(0)) {
                    sourceTagList.add(tag);
                    qtyMove = qtyMove.add(tag.getQuantityAvailable());
                    if (qtyMove.greaterThanOrEqualTo(qty)) {
                        break;
                    }
                }
            }
        } else {
            // For serialized parts qtyMove is set to qty, so the availability check below fails
            // only when no tag was found; a shortage of serial numbers is caught after the move
            // loop instead.
            qtyMove = qty; // If serialized, we just move everything involved in the move, whatever that is. So all serial boxes/serial numbers.
            sourceTagList = tagList;
        }

        // Tracked parts report TRACKING_NOT_FOUND with the tracking and source location name;
        // untracked parts report QTY_NOT_AVAIL_IN_LOCATION.
        if (sourceTagList.isEmpty() || qtyMove.lessThan(qty)) {
            if (part.hasTracking()) {
                throw new FbiException(
                        FbiMessage.TRACKING_NOT_FOUND,
                        UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, new Object[]{tracking, srcLocation.getDisplayName()}));
            } else {
                throw new FbiException(
                        FbiMessage.QTY_NOT_AVAIL_IN_LOCATION,
                        UtilFbiMessage.formatMessage(FbiMessage.QTY_NOT_AVAIL_IN_LOCATION, srcLocation.getDisplayName()));
            }
        } else {
            try {
                // Works on a clone of qty, counted down by each tag's share as it is yielded.
                Quantity qtyRemaining = qty.clone();

                for (Tag sourceTag : sourceTagList) {

                    // find an existing tracking match, or create a new one
                    //
                    Tag destTag = getObjectManager().getTagByTracking(destLocation.getLocationID(), part.getID(), sourceTag.getTracking(), 0);

                    // When no usable tag exists at the destination, a new child tag is built with
                    // zero quantities, the next tag number, the source's part, work order fields
                    // and tracking flags, and only the tracking items common to the source;
                    // yieldResult then receives this tag.
                    if (isUnsuitableDestinationTag(sourceTag, destTag)) {
                        destTag = new TagImpl();
                        destTag.setNum(getTagRepository().getNextTagNum());
                        destTag.setQuantityCommitted(Quantity.ZERO);
                        destTag.setQuantity(Quantity.ZERO);
                        destTag.setPartID(sourceTag.getPartID());
                        destTag.setType(TagTypeConst.CHILD);
                        destTag.setLocation(destLocation);
                        destTag.setWOID(sourceTag.getWOID());
                        destTag.setWOItemID(sourceTag.getWOItemID());
                        destTag.setWONum(sourceTag.getWONum());
                        destTag.setTrackingFlag(sourceTag.isTracking());
                        destTag.setSerializedFlag(sourceTag.isSerialized());

                        Tracking destTracking = new TrackingImpl();
                        destTracking.setTrackingItemList(sourceTag.getTracking().getCommonTrackingItems());
                        destTag.setTracking(destTracking);
                    }

                    ArrayList<SerialBox> serialList = new ArrayList<>();
                    Quantity qtyAvail;
                    if (part.isSerialized()) {
                        qtyAvail = Quantity.ZERO;

                        // For each requested serial box, the tag's boxes are scanned and the first
                        // match counts one unit. A committed match raises SN_COMMITTED, which
                        // aborts the whole move through the FbiException catch below without the
                        // rollback.
                        ArrayList<SerialBox> tagSerialList = sourceTag.getSerialNumbers();
                        for (SerialBox serialBox : tracking.getSerialList()) {

                            for (SerialBox tagSerialBox : tagSerialList) {
                                if (matchingSerialBox(serialBox, tagSerialBox)) {
                                    if (tagSerialBox.isCommitted()) {
                                        throw new FbiException(
                                                FbiMessage.SN_COMMITTED,
                                                UtilFbiMessage.formatMessage(FbiMessage.SN_COMMITTED, tagSerialBox.toString()));
                                    }

                                    serialList.add(tagSerialBox);

                                    qtyAvail = qtyAvail.add(Quantity.ONE);
                                    break;
                                }
                            }
                        }
                    } else {
                        qtyAvail = sourceTag.getQuantityAvailable();
                    }

                    // Caps the share at what is still needed; in the example above the second tag
                    // offers 5 while 4 remain, so 4 are yielded and nothing remains.
                    if (qtyRemaining.lessThan(qtyAvail)) {
                        qtyAvail = qtyRemaining;
                    }

                    logicInventory.yieldResult(sourceTag, destTag, serialList, qtyAvail, part.getUomID(), note, 0, 0, null);

                    qtyRemaining = qtyRemaining.subtract(qtyAvail);
                }

                // Serialized moves that matched fewer serial numbers than requested end here with
                // the same TRACKING_NOT_FOUND message used before the loop.
                if (qtyRemaining.greaterThan(0) && part.isSerialized()) {
                    //----- there was not enough to move all that was requested.
                    //----- here, we throw an exception with a template that indicates the SN wasn't found
                    //
                    throw new FbiException(
                            FbiMessage.TRACKING_NOT_FOUND,
                            UtilFbiMessage.formatMessage(FbiMessage.TRACKING_NOT_FOUND, new Object[]{tracking, srcLocation.getDisplayName()}));
                }
            } catch (FbiException sapiEx) {
                // An FbiException passes through unchanged; any other exception first rolls back
                // the transaction repository and is then wrapped as MOVE_FAILED.
                throw sapiEx;
            } catch (Exception ex) {
                getTransactionRepository().rollback();
                LOGGER.log(Level.ERROR, ex.getMessage(), ex);
                throw new FbiException(
                        FbiMessage.MOVE_FAILED,
                        UtilFbiMessage.formatMessage(FbiMessage.MOVE_FAILED),
                        ex);
            }
        }

    }

    /**
     * Serialized parts are found by serial number across all locations, since that query takes no
     * location; other tracked parts are found by primary tracking or full tracking at the source.
     * Untracked parts use the work order when woId is positive, otherwise every tag of the part at
     * the location.
     */
    public List<Tag> getTagList(Location srcLocation, Part part, Tracking tracking, int woId, Date dateCreated) throws FbiException {
        List<Tag> tagList;
        if (part.hasTracking()) {
            if (part.isSerialized()) {
                tagList = getObjectManager().getTagsBySerialNum(part.getID(), tracking.getSerialList());
            } else if (part.hasPrimaryTracking()) {
                tagList = getObjectManager().getTagsByPrimaryTracking(srcLocation.getLocationID(), part.getID(), tracking.getPrimaryTrackingItem());
            } else {
                tagList = getObjectManager().getTagsByTracking(srcLocation.getLocationID(), part.getID(), tracking);
            }
        } else if (woId > 0) {
            tagList = getObjectManager().getTagsByWoId(srcLocation.getLocationID(), part.getID(), woId, dateCreated);
        } else {
            tagList = getObjectManager().getTagsByPartAndLocation(part.getID(), srcLocation.getLocationID());
        }

        return tagList;
    }

    /*
     * Part manipulation
     *
     * --------------------------------------------------------------------------------------------------------------
     */

    public Tag voidShipment(Quantity qty, int locationId, int partId, Tracking tracking, String logRef, Money unitCost) throws Exception {
        // Applies the cycle-count rules: known location, user access to its group, an
        // inventory-type part and a quantity not below zero.
        validateCycleCount(locationId, partId, qty);
        Tag tag = null;
        boolean createNew = true;
        // The first tag at this part and location that is compatible with the tracking and has
        // nothing committed absorbs the voided quantity. For example, an existing quantity of 4
        // plus a void of 3 is cycled to 7 on that tag, and its serial boxes are appended to the
        // tracking's serial list.
        List<TagFpo> list = getTagRepository().findAllByPartAndLoc(partId, locationId);
        for (TagFpo tagFpo : list) {
            Tag existingTag = getObjectManager().getTag(tagFpo, true);
            if (existingTag != null && (existingTag.isCompatible(tracking, partId) && existingTag.getQuantityCommitted().isZero())) {
                qty = existingTag.getQuantity().add(qty);
                if (existingTag.getTracking().isTrackingSN()) {
                    tracking.getSerialList().addAll(existingTag.getTracking().getSerialList());
                }
                tag = existingTag;
                createNew = false;
                break;
            }
        }

        // createNew stays true and tag stays null when no compatible tag was found, so the
        // inventory logic then creates a tag at the location.
        return logicInventory.cycleByLocation(new Date(), qty, unitCost, locationId, partId, tracking, logRef, 0, 0, createNew, null, true, tag);
    }

    public void cycleCount(Quantity qty, int locationID, int partID, Tracking tracking) throws Exception {
        // Sets the location's quantity to qty with no unit cost and no new tag request.
        validateCycleCount(locationID, partID, qty);

        logicInventory.cycleByLocation(new Date(), qty, null, locationID, partID, tracking, null, 0, 0, false, null);
    }

    /**
     * Adds inventory for the given part.
     *
     * @param partNum        Part number symbol.
     * @param qty            Quantity to add
     * @param uomID          UOM ID, use 0 to take the part's UOM.
     * @param cost           Cost per unit
     * @param note           Optional note
     * @param tracking       Tracking
     * @param locationTagNum Location tag number.
     * @param tagNum         Package (tag) number.
     * @return The tag holding the added inventory.
     * @throws FbiException
     */
    public Tag addInventoryApi(String partNum, Quantity qty, int uomID, Money cost, String note, Tracking tracking,
                               long locationTagNum, long tagNum) throws FbiException {
        try {
            // A uomID of 0 takes the part's own UOM, which needs an extra part lookup by number.
            if (uomID == 0) {
                Part part = getPart(partNum);
                uomID = part.getUOM().getUomId();
            }
            Tag tag = logicInventory.addInventoryApi(partNum, qty, uomID, cost, note, tracking, locationTagNum, tagNum, -1);
            // A null tag from the inventory logic is reported as ADD_INV_FAILED with an empty
            // message.
            if (tag == null) {
                throw new FbiException(FbiMessage.ADD_INV_FAILED, "");
            }
            return tag;

        } catch (FBException e) {
            LOGGER.error(e.getMessage(), e);
            String message = e.toString();
            // error code of a duplicate serial number
            if (e.toString().contains(Integer.toString(-16631491))) {
                // The error parameters become one line each, so parameters A1 and B2 give the
                // message "Duplicate Serial Number: A1\nB2\n"; any other FBException keeps its
                // toString text.
                String[] dupAr = e.getParams();
                StringBuilder sb = new StringBuilder("Duplicate Serial Number: ");
                for (String s : dupAr) {
                    sb.append(s).append("\n");
                }
                message = sb.toString();
            }
            throw new FbiException(FbiMessage.ADD_INV_FAILED, message, e);
        } catch (FbiException e) {
            LOGGER.error(e.getMessage(), e);
            // The ADD_INV_FAILED thrown for a null tag inside the try lands here too and is
            // rewrapped with its empty message, which is not null.
            if (e.getMessage() != null) {
                throw new FbiException(FbiMessage.ADD_INV_FAILED, e.getMessage(), e);
            } else {
                throw new FbiException(FbiMessage.ADD_INV_FAILED, e.toString(), e);
            }
        }
    }

    public void scrapInventory(long locationTagNum, String partNumber, Quantity qty, String customerName, String note, Tracking tracking) throws Exception {
        // A null tracking is replaced by an empty TrackingImpl before it is passed to the scrap
        // logic.
        if (tracking == null) {
            tracking = new TrackingImpl();
        }

        Location location = this.getObjectManager().getLocationByTag(locationTagNum);
        if (location == null) {
            throw new FbiException("Invalid location tag number: " + locationTagNum);
        }

        // Stays -1 when no customer name is given; a name that matches no customer stops the scrap
        // with CUSTOMER_NOT_FOUND.
        int customerId = -1;
        if (!Util.isEmpty(customerName)) {
            CustomerFpo customerFpo = this.getCustomerRepository().findByName(customerName);
            if (customerFpo == null) {
                throw new FbiException(
                        FbiMessage.CUSTOMER_NOT_FOUND,
                        UtilFbiMessage.formatMessage(FbiMessage.CUSTOMER_NOT_FOUND, customerName));
            }
            customerId = customerFpo.getId();
        }

        Part part = getPart(partNumber);
        logicInventory.scrapInventory(location, part, qty, tracking, note, customerId, -1, new Date());
    }

    /**
     * Returns the current pick orders, taking into consideration only the
     * given parameters.
     *
     * @param startIndex        The start index to retrieve results.
     * @param count             The total amount to get after the start index.
     * @param pickNum           The pick number to search for.
     * @param orderNum          The order number of the pick.
     * @param orderType         The order type id of the pick's order, or null for any.
     * @param pickType          The type of pick.
     * @param status            The current status of the pick.
     * @param priority          The priority of the pick.
     * @param dateScheduledFrom The earliest possible scheduled date.
     * @param dateScheduledTo   The latest possible scheduled date.
     * @param pickedBy
     * @param hasFulfillable    Specifies that the pick is fulfillable.
     * @param fulfillableEntirely
     * @param locGroup          The name of the location group to search.
     * @return All found pick orders that match the given parameters.
     * @throws FbiException
     */
    public ArrayList<PickSearchItem> getPickOrders(int startIndex, int count, String pickNum, String orderNum,
                                                   String orderType, String pickType, String status, String priority, Date dateScheduledFrom,
                                                   Date dateScheduledTo, String pickedBy, boolean hasFulfillable,
                                                   boolean fulfillableEntirely, String locGroup) throws FbiException {
        try {
            ArrayList<PickSearchItem> orders = new ArrayList<>();
            // Fixed null, -1 and false values fill the search parameters this method does not
            // expose; startIndex and count page the results.
            SearchResults<PickSearch> searchResults = logicPick.getPickSearchList(startIndex, count, pickNum, orderNum,
                    orderType, null, null, -1, pickType, status, priority, dateScheduledFrom, dateScheduledTo, pickedBy, hasFulfillable,
                    fulfillableEntirely, locGroup, null, null, false, null);

            // Only number, priority, scheduled date, order number, pick ID and order value are
            // copied from each search row.
            for (PickSearch pickSearch : searchResults.getList()) {
                PickSearchItem psi = new PickSearchItemImpl();
                psi.setNumber(pickSearch.getPickNum());
                psi.setPriority(pickSearch.getPriority());
                psi.setDateScheduled(pickSearch.getDateScheduled());
                psi.setOrderTypeNumber(pickSearch.getOrderNum());
                psi.setPickId(pickSearch.getId());
                psi.setOrderValue(pickSearch.getOrderValue());
                orders.add(psi);
            }

            return orders;
        } catch (Exception e) {
            // Any exception, whether from the search or the mapping, is reported as PICK_NOT_FOUND
            // with the cause attached.
            throw new FbiException(FbiMessage.PICK_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PICK_NOT_FOUND), e);
        }
    }

    /**
     * Finds the part number's quantity information details.
     *
     * @param invQtyRequest
     * @throws FbiException
     */
    public ArrayList<InvQty> getInvQty(InvQtyRequest invQtyRequest) throws FbiException {
        // With neither date given, the request is answered by part number alone through the
        // single-part overload.
        if (invQtyRequest.getModifiedFrom() == null && invQtyRequest.getModifiedTo() == null) {
            return this.getInvQty(invQtyRequest.getPartNum());
        }

        try {
            // Date(int, int, int) counts years from 1900 and months from 0
            Date modifiedFrom = invQtyRequest.getModifiedFrom() == null ?
                    new Date(0, 0, 1) :
                    invQtyRequest.getModifiedFrom();

            // With the same counting, the open end becomes 1 January 3000 and the start default
            // above is 1 January 1900, so a single missing bound leaves that side effectively
            // open.
            Date modifiedTo = invQtyRequest.getModifiedTo() == null ?
                    new Date(1100, 0, 1) :
                    invQtyRequest.getModifiedTo();

            // The part IDs come from events dated within the range, not from the request's part
            // number.
            List<Integer> partIDs = this.getPartRepository().getPartIdsByEventDate(modifiedFrom, modifiedTo);

            // Copies the current user's location group IDs into an array for the quantity query; a
            // user with no groups yields an empty array.
            List<UserToLgFpo> lgIdList = getUserToLgRepository().findAllByUserId(this.getEveModule().getUserID());
            Integer[] lgList = new Integer[lgIdList.size()];
            int index = 0;
            for (UserToLgFpo userToLgFpo : lgIdList) {
                lgList[index++] = userToLgFpo.getLocationGroupId();
            }

            // Any failure in the lookups or the quantity query is reported as PART_NOT_FOUND.
            return new ArrayList<>(logicInventory.getQtyInfo(partIDs, lgList));
        } catch (Exception e) {
            throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND), e);
        }
    }

    /**
     * Finds the part number's quantity information.
     *
     * @param partNum The part number to search.
     * @throws FbiException
     */
    public ArrayList<InvQty> getInvQty(String partNum) throws FbiException {
        // The part is looked up before the try block, but its ID is read inside it, so errors from
        // the quantity lookup are reported as PART_NOT_FOUND.
        PartFpo partFpo = this.getPartRepository().findByNum(partNum);

        List<UserToLgFpo> lgIdList = getUserToLgRepository().findAllByUserId(this.getEveModule().getUserID());
        Integer[] lgList = new Integer[lgIdList.size()];
        int index = 0;
        for (UserToLgFpo userToLgFpo : lgIdList) {
            lgList[index++] = userToLgFpo.getLocationGroupId();
        }

        try {
            return new ArrayList<>(logicInventory.getQtyInfo(partFpo.getId(), lgList));
        } catch (Exception e) {
            throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND), e);
        }
    }

    /*
     * Receiving functions
     *
     * -----------------------------------------------------------------------------------------------------------
     */

    /**
     * Returns all the receive tickets that match the given parameters.
     *
     * @return Receive Ticket list
     */
    public ArrayList<ReceiveTicket> getReceiveTickets(Map<Object, Object> values) {
        ArrayList<ReceiveTicket> orders = new ArrayList<>();

        // The int-typed keys must be present with Integer values, because casting a missing entry
        // to int throws; the String and Date filters may be absent and then pass null.
        String orderNum = (String) values.get(KeyConst.ORDER_NUM);
        int orderType = (int) values.get(KeyConst.ORDER_TYPE);
        int receiptStatus = (int) values.get("Receipt Status ID");
        int startRecord = (int) values.get(KeyConst.START_INDEX);
        int recordCount = (int) values.get(KeyConst.RECORD_COUNT);
        Date dateIssuedBegin = (Date) values.get("dateIssued");
        Date dateIssuedEnd = (Date) values.get("dateIssuedEnd");
        Date dateFulfilledBegin = (Date) values.get("dateFulfillment");
        Date dateFulfilledEnd = (Date) values.get("dateFulfillmentEnd");
        Date dateReceivedBegin = (Date) values.get("dateReceived");
        Date dateReceivedEnd = (Date) values.get("dateReceivedEnd");
        Date dateReconciledBegin = (Date) values.get("dateReconciled");
        Date dateReconciledEnd = (Date) values.get("dateReconciledEnd");
        String partNum = (String) values.get(KeyConst.PART_NUM);
        String partDesc = (String) values.get(KeyConst.PART_DESCRIPTION);
        int locGroupID = (int) values.get(KeyConst.LOCATION_GROUP_ID);
        String rmaNum = (String) values.get("rmaNum");
        String vendorName = (String) values.get(KeyConst.VENDOR_NAME);
        SearchResults<ReceivingSearch> results = logicReceiving
                .getList(
                        orderNum,
                        orderType,
                        receiptStatus,
                        startRecord,
                        recordCount,
                        dateIssuedBegin,
                        dateIssuedEnd,
                        dateFulfilledBegin,
                        dateFulfilledEnd,
                        dateReceivedBegin,
                        dateReceivedEnd,
                        dateReconciledBegin,
                        dateReconciledEnd,
                        partNum,
                        partDesc,
                        locGroupID,
                        rmaNum,
                        vendorName
                );
        List<ReceivingSearch> searchList = results.getList();
        // Orders the results by a combined key of order type followed by order number, so all
        // receipts of one order type group together.
        searchList.sort(Comparator.comparing(searchItem -> searchItem.getOrderType() + searchItem.getOrderNum()));
        for (ReceivingSearch receipt : searchList) {
            ReceiveTicket ticket = new ReceiveTicketImpl();
            ticket.setOrderNumber(receipt.getOrderNum());
            // Each ticket costs one extra order lookup to fill its location group, which is 0 when
            // the order cannot be found.
            int orderTypeCode = OrderTypeConst.getConstant(receipt.getOrderType()).getId();
            ticket.setOrderType(orderTypeCode);
            ticket.setVendorName(receipt.getVendorName());
            ticket.setLocationGroupID(this.getLocationGroupFromOrder(receipt.getOrderNum(), orderTypeCode));
            orders.add(ticket);
        }

        return orders;
    }

    public Receipt getReceipt(String orderNum, int orderTypeID, int lgID) throws FbiException {
        // A row that is missing or has ID 0 falls through to RECEIPT_NOT_FOUND, whose message
        // joins the order type's short name and the order number.
        ReceiptFpo receiptFpo = getReceiptRepository().findByOrderNum(orderNum, orderTypeID, lgID);

        if (receiptFpo != null && receiptFpo.getId() != 0) {
            Receipt receipt = new ReceiptImpl();
            receipt.setId(receiptFpo.getId());
            receipt.setLocationGroupId(receiptFpo.getLocationGroupId());
            receipt.setOrderTypeId(receiptFpo.getOrderTypeId());
            receipt.setStatusId(receiptFpo.getStatusId());
            receipt.setTypeId(receiptFpo.getTypeId());
            receipt.setUserId(receiptFpo.getUserId());

            OrderTypeConst orderType = OrderTypeConst.getConstant(receiptFpo.getOrderTypeId());

            // Purchase and transfer orders fill their own order ID and note; every other order
            // type is treated as a sales order.
            switch (orderType) {
                case PO:
                    receipt.setPoId(receiptFpo.getPoId());
                    PurchaseOrderFpo poFpo = getPoRepository().findById(receiptFpo.getPoId());
                    if (poFpo != null) {
                        receipt.setOrderNote(poFpo.getNote());
                    }
                    break;
                case TO:
                    receipt.setXoId(receiptFpo.getXoId());
                    XoFpo xoFpo = getXoRepository().findById(receiptFpo.getXoId());
                    if (xoFpo != null) {
                        receipt.setOrderNote(xoFpo.getNote());
                    }
                    break;
                default:
                    receipt.setSoId(receiptFpo.getSoId());
                    SalesOrderFpo soFpo = getSoRepository().findById(receiptFpo.getSoId());
                    if (soFpo != null) {
                        receipt.setOrderNote(soFpo.getNote());
                    }
                    break;
            }


            // Purchase order receipts are flagged as drop ship when the purchase order's type is
            // DROP_SHIP.
            if (receipt.getOrderTypeId() == OrderTypeConst.PO.getId()) {
                PurchaseOrderFpo poFpo = getPoRepository().findById(receipt.getPoId());
                receipt.setDropShipPO(poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId());
            }

            // An item status of 0 passes isItemStatusValid for every stored status, so the receipt
            // carries all of its items.
            ArrayList<ReceiveItem> itemList = this.getReceiveItems(orderNum, orderTypeID, 0, lgID);
            receipt.setItemsList(itemList);

            return receipt;

        }

        throw new FbiException(
                FbiMessage.RECEIPT_NOT_FOUND,
                UtilFbiMessage.formatMessage(
                        FbiMessage.RECEIPT_NOT_FOUND,
                        OrderTypeConst.getConstant(orderTypeID).getShortName() + orderNum));
    }

    /**
     * Returns the list of receive items that match the given order number and order type.
     *
     * @param orderNum
     * @param orderType
     * @param itemStatus
     * @param locGroupID
     * @return
     * @throws FbiException
     */
    public ArrayList<ReceiveItem> getReceiveItems(String orderNum, int orderType, int itemStatus, int locGroupID) throws FbiException {
        // Order types other than PO, TO and SO return an empty list; the per-type builders return
        // null when no receipt matches the order number and location group.
        ArrayList<ReceiveItem> items = new ArrayList<>();

        OrderTypeConst orderTypeConst = OrderTypeConst.getConstant(orderType);
        switch (orderTypeConst) {
            case PO:
                items = this.getPOReceiveItems(orderNum, itemStatus, locGroupID);
                break;
            case TO:
                items = this.getTOReceiveItems(orderNum, itemStatus, locGroupID);
                break;
            case SO:
                items = this.getSOReceiveItems(orderNum, itemStatus, locGroupID);
                break;
            default:
                break;
        }

        return items;
    }

    /**
     * Collects the object-to-object links of type 20 that point at the receipt item's order line
     * and at its order header, and turns each into an RMA link labelled with the RMA number and
     * status.
     */
    public ArrayList<RMAItemLink> getRMALinks(ReceiptItemFpo receiptItemFpo, int orderTypeID, boolean toRMAItem) {

        List<ObjectToObjectFpo> o2oList = new ArrayList<>();
        ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeID);

        switch (orderType) {
            case PO:
                // The line-level links come first and the header-level links are appended after
                // them.
                o2oList = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(), receiptItemFpo.getPoItemId(), 20);
                o2oList.addAll(getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.PO.getId(), receiptFpo.getPoId(), 20));
                break;
            case TO:
                o2oList = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.XO_ITEM.getId(), receiptItemFpo.getXoItemId(), 20);
                o2oList.addAll(getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.XO.getId(), receiptFpo.getXoId(), 20));
                break;
            case SO:
                o2oList = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.SO_ITEM.getId(), receiptItemFpo.getSoItemId(), 20);
                o2oList.addAll(getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.SO.getId(), receiptFpo.getSoId(), 20));
                break;
            default:
                break;
        }

        ArrayList<RMAItemLink> linksList = new ArrayList<>();
        for (ObjectToObjectFpo o2oFPO : o2oList) {
            RMAItemLink rmaItemLink = setRMAItemLink(o2oFPO);
            try {
                RmaFpo rmaFpo = getRmaRepository().findByItemId(rmaItemLink.getFromRecord());

                // Unless links to the RMA item are requested, the from side is moved from the RMA
                // item to the RMA header record.
                if (!toRMAItem) {
                    rmaItemLink.setFromTable(RecordTypeConst.RMA.getId());
                    rmaItemLink.setFromRecord(rmaFpo.getId());

                }
                rmaItemLink.setOrderType("RMA");
                // one day in milliseconds
                long time = new Date().getTime() - 86400000L;
                // An open RMA whose expiry date is more than one day in the past is labelled as
                // expired; the status changes only in the fetched object used for the labels
                // below.
                if (rmaFpo.getStatusId() == RMAStatusConst.OPEN.getId() && rmaFpo.getDateExpires() != null && rmaFpo.getDateExpires().getTime() < time) {
                    rmaFpo.setStatusId(RMAStatusConst.EXPIRED.getId());
                }
                // The order number reads as the RMA number, a dash and the status name, and the
                // status name is also stored separately.
                rmaItemLink.setOrderNum(rmaFpo.getNum() + " - " + RMAStatusConst.getConstant(rmaFpo.getStatusId()).getName());
                rmaItemLink.setOrderStatus(RMAStatusConst.getConstant(rmaFpo.getStatusId()).getName());
                linksList.add(rmaItemLink);

            } catch (Exception e) {
                // A link whose RMA lookup or labelling fails is logged and left out, while the
                // other links are still returned.
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }

        return linksList;
    }

    /**
     * Receive the given list of Receive Items.
     *
     * @param itemList
     * @throws FbiException
     */
    public void receiveItem(ArrayList<ReceiveItem> itemList) throws FbiException {
        try {
            ArrayList<ReceiveItem> newItemList = new ArrayList<>();

            ReceiptItemFpo itemFPO;

            // Only items that carry receiving receipts are passed on; the others are dropped from
            // the call.
            for (ReceiveItem item : itemList) {
                if (item.getReceivedReceipts().hasReceivingReceipts()) {
                    itemFPO = getReceiptItemRepository().findById(item.getID());

                    // An item whose stored row no longer exists stops the whole batch with
                    // RECEIPT_NOT_UP_TO_DATE before anything is received.
                    if (itemFPO == null) {
                        throw new FbiException(FbiMessage.RECEIPT_NOT_UP_TO_DATE, UtilFbiMessage.formatMessage(FbiMessage.RECEIPT_NOT_UP_TO_DATE));
                    }

                    // A reconciled date already stored is kept when the caller's item has none, so
                    // receiving does not clear it.
                    if (item.getDateReconciled() == null && itemFPO.getDateReconciled() != null) {
                        item.setDateReconciled(itemFPO.getDateReconciled());
                    }

                    newItemList.add(item);
                }
            }

            logicReceiving.receiveItems(newItemList);
        } catch (FBException e) {
            // error code of a duplicate serial number
            if (e.getCode() == -16631491) {
                // The duplicate-serial code maps to SERIAL_DUPLICATE; every other data-layer code
                // maps to GENERAL_RECEIVING_ERROR.
                throw new FbiException(FbiMessage.SERIAL_DUPLICATE, e.getMessage(), e);
            } else {
                throw new FbiException(FbiMessage.GENERAL_RECEIVING_ERROR, e.getMessage(), e);
            }
        } catch (FbiException e) {
            // FbiException, including RECEIPT_NOT_UP_TO_DATE raised above, is rewrapped with its
            // own message code and text.
            throw new FbiException(e.getFbiMessage(), e.getMessage(), e);
        }
    }

    /*
     * Uom functions  ----------------------------------------------------------------------------------
     */

    public ArrayList<UOM> getUomList(boolean includeConversions) {
        ArrayList<UOM> uomList = new ArrayList<>();

        // Builds one UOM per stored row through UOMUtil, with conversions attached only when
        // includeConversions is true.
        for (UomFpo uomFpo : getUomRepository().findAll()) {
            UOM uom = UOMUtil.getUom(uomFpo.getId(), includeConversions);
            uomList.add(uom);
        }

        return uomList;
    }

    /**
     * Gets a list of tags by the part number and location group symbol.
     *
     * @param partNum  The part number.
     * @param locGroup The location group name.
     * @return The list of the found tags for the part number and location group.
     * @throws FbiException
     */
    public List<Tag> getTagsByPartLocationGroup(String partNum, String locGroup) throws FbiException {
        return this.getObjectManager().getTagsByPart(partNum, locGroup);
    }


    /**
     * Gets list of all the active location groups.
     *
     * @return Location Group name list
     */
    public ArrayList<String> getLocationGroupList() {
        ArrayList<String> lgList = new ArrayList<>();
        List<LocationGroupFpo> locationGroupFpos = this.getLocationGroupRepository().findAll();
        for (LocationGroupFpo loactionGroupFPO : locationGroupFpos) {
            // Inactive groups are skipped, so the list holds only the names of active groups.
            if (loactionGroupFPO.isActiveFlag()) {
                lgList.add(loactionGroupFPO.getName());
            }
        }

        return lgList;
    }

    /**
     * Adjusts the inventory on the given tag to the given quantity.
     *
     * @param tagNum   Package/Tag number.
     * @param quantity Quantity to adjust to.
     * @param tracking Tracking info
     * @throws FbiException
     */
    public void adjustInventory(String tagNum, Quantity quantity, Tracking tracking) throws FbiException {
        try {
            Tag tag = getObjectManager().getTag(tagNum);
            if (tag == null) {
                throw new FbiException(
                        FbiMessage.TAG_NOT_FOUND,
                        UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagNum));
            }

            // The committed check runs before the location-type check, so a location tag with a
            // quantity below its committed amount reports QTY_COMMITTED.
            if (quantity.lessThan(tag.getQuantityCommitted())) {
                throw new FbiException(FbiMessage.QTY_COMMITTED, UtilFbiMessage.formatMessage(FbiMessage.QTY_COMMITTED));
            } else if (tag.getType() == TagTypeConst.LOCATION) {
                throw new FbiException(
                        FbiMessage.TAG_LOCATION,
                        UtilFbiMessage.formatMessage(FbiMessage.TAG_LOCATION, tagNum));
            }

            // Both adjustments below use the part's current unit cost.
            Money unitCost = getObjectManager().getCostManager().getCurrentUnitCost(tag.getPartID());

            ArrayList<SerialBox> snList = new ArrayList<>();
            if (tracking != null && tracking.isTrackingSN()) {
                snList = tracking.getSerialList();

                // For serial tracking the quantity argument is not used; the target comes from
                // comparing the requested serial boxes with the tag's current ones.
                List<SerialBox>[] lists = convertSerialList(snList, tag.getSerialNumbers());

                List<SerialBox> removeList = lists[0];
                List<SerialBox> newList = lists[1];

                // Worked example: a tag holding A, B and C (quantity 3) asked for B, C and D first
                // gains D, cycling to 4, then loses A, cycling to 4 − 1 = 3.
                Quantity newQuantity = tag.getQuantity().add(new Quantity(newList.size()));
                if (!newList.isEmpty()) {
                    logicInventory.cycleInventory(
                            tag,
                            tag.getQuantity().add(new Quantity(newList.size())),
                            new ArrayList<>(newList),
                            "Adjusted by Integrated Application",
                            new Date(),
                            unitCost);
                }

                if (!removeList.isEmpty()) {
                    // The tag is read again so the removal starts from the tag as stored after the
                    // addition.
                    tag = getObjectManager().getTag(tagNum);
                    logicInventory.cycleInventory(
                            tag,
                            newQuantity.subtract(new Quantity(removeList.size())),
                            new ArrayList<>(removeList),
                            "Adjusted by Integrated Application",
                            new Date(),
                            unitCost);
                }
            } else {
                // Without serial tracking, the tag is cycled straight to the requested quantity
                // with an empty serial list.
                logicInventory.cycleInventory(
                        tag,
                        quantity,
                        snList,
                        "Adjusted by Integrated Application",
                        new Date(),
                        unitCost);
            }

        } catch (FbiException e) {
            throw e;
        } catch (DuplicateSerialNumberException e) {
            // The duplicate-serial text is followed directly by the exception's own message, with
            // no separator.
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new FbiException(
                    FbiMessage.TAG_SAVE_FAIL,
                    UtilFbiMessage.formatMessage(FbiMessage.SERIAL_DUPLICATE) + e.getMessage(),
                    e);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new FbiException(
                    FbiMessage.TAG_SAVE_FAIL,
                    UtilFbiMessage.formatMessage(FbiMessage.TAG_SAVE_FAIL, tagNum),
                    e);
        }
    }

    public Location getDefaultPartLocation(String partNum, String locGroupName) throws FbiException {
        int lgID;
        // Without a group name, the current user's location group is used.
        if (locGroupName != null) {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locGroupName);
            lgID = locationGroupFpo.getId();
        } else {
            lgID = getUserToLgRepository().findLocationGroupIdByUserId(getEveModule().getUserID());
        }
        PartFpo partFpo = this.getPartRepository().findByNum(partNum);
        if (partFpo == null) {
            throw new FbiException(
                    FbiMessage.PART_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partNum));
        }

        DefaultLocationFpo defaultLocationFpo = getDefaultLocationRepository().findByPartLocationGroup(partFpo.getId(), lgID);
        // A part with no default in that group returns null rather than throwing.
        if (defaultLocationFpo == null) {
            return null;
        }

        return this.getObjectManager().getLocation(defaultLocationFpo.getLocationId());
    }

    public void saveDefaultPartLocation(String partNum, String locGroupName, int locID) {
        PartFpo partFpo = this.getPartRepository().findByNum(partNum);
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locGroupName);

        // Updates the existing default for this part and group, or creates one, so each part keeps
        // a single default per group here.
        DefaultLocationFpo defaultLocationFpo = getDefaultLocationRepository().findByPartLocationGroup(partFpo.getId(), locationGroupFpo.getId());
        if (defaultLocationFpo == null) {
            defaultLocationFpo = new DefaultLocationFpo();
        }
        defaultLocationFpo.setPartId(partFpo.getId());
        defaultLocationFpo.setLocationId(locID);
        defaultLocationFpo.setLocationGroupId(locationGroupFpo.getId());

        getDefaultLocationRepository().save(defaultLocationFpo);
    }

    public void removeDefaultPartLocation(String partNum, int lgID) throws FbiException {
        PartFpo partFpo = this.getPartRepository().findByNum(partNum);
        if (partFpo == null) {
            throw new FbiException(
                    FbiMessage.PART_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partNum));
        }

        DefaultLocationFpo defaultLocationFpo = getDefaultLocationRepository().findByPartLocationGroup(partFpo.getId(), lgID);
        // Does nothing when the part has no default in that group.
        if (defaultLocationFpo != null) {
            getDefaultLocationRepository().delete(defaultLocationFpo);
        }
    }

    public ArrayList<PartDefaultLocation> getDefaultLocationList() throws FbiException {

        ArrayList<PartDefaultLocation> returnList = new ArrayList<>();
        List<DefaultLocationFpo> defaultLocationFpoList = this.getDefaultLocationRepository().findAll();
        // Loads the full part and location for every default row, which means two object lookups
        // per row.
        for (DefaultLocationFpo locFPO : defaultLocationFpoList) {
            PartDefaultLocation dLoc = new PartDefaultLocationImpl();
            dLoc.setPart(this.getObjectManager().getPart(locFPO.getPartId()));
            dLoc.setLocation(this.getObjectManager().getLocation(locFPO.getLocationId()));
            returnList.add(dLoc);
        }

        return returnList;
    }

    public ArrayList<PartDefaultLocation> getJustDefaultLocationListByPart(Integer partID) throws FbiException {
        ArrayList<PartDefaultLocation> returnList = new ArrayList<>();
        List<DefaultLocationFpo> defaultLocationFpoList = getDefaultLocationRepository().findByPartId(partID);

        // Only the location is filled in; the part is left unset on each entry.
        for (DefaultLocationFpo defaultLocationFpo : defaultLocationFpoList) {
            PartDefaultLocation dLoc = new PartDefaultLocationImpl();
            dLoc.setLocation(this.getObjectManager().getLocation(defaultLocationFpo.getLocationId()));
            returnList.add(dLoc);
        }
        return returnList;
    }

    public InventoryDetailsData getTotalInventory(String partNumber, String locGroup) throws FbiException {
        PartFpo partFpo = this.getPartRepository().findByNum(partNumber);
        if (partFpo == null) {
            throw new FbiException(
                    FbiMessage.PART_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partNumber));
        }

        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locGroup);

        // Limits the details to the one named group, and the third argument is passed as 0L.
        try {
            return logicInventory.getInventoryDetails(partFpo.getId(), new Integer[]{locationGroupFpo.getId()}, 0L);
        } catch (Exception e) {
            throw new FbiException(FbiMessage.GENERAL, e.getMessage(), e);
        }

    }

    /**
     * Saves/updates Kit Item
     *
     * @param kitItem Kit Item to save/update
     * @return Updated Kit Item
     * @throws FbiException
     */
    public KitItem saveKitItem(KitItem kitItem) throws FbiException {
        try {
            KitItemFpo kitItemFpo = new KitItemFpo();
            // A positive ID that finds no row starts a fresh row, so the save creates a new kit
            // item instead of failing; dateCreated is set only for new rows.
            if (kitItem.getID() > 0) {
                kitItemFpo = getKitItemRepository().findById(kitItem.getID());
                if (kitItemFpo == null) {
                    kitItemFpo = new KitItemFpo();
                    kitItemFpo.setDateCreated(new Date());
                }
            } else {
                kitItemFpo.setDateCreated(new Date());
            }

            kitItemFpo.setDescription(kitItem.getDescription());
            kitItemFpo.setKitItemTypeId(kitItem.getKitItemTypeID());
            kitItemFpo.setKitProductId(kitItem.getParentProductID());
            // Discount and tax-rate items store only the linked discount or tax rate ID; other
            // items store the product ID when a product with a positive ID is present.
            if (kitItem.getKitItemType() == KitItemTypeConst.DISCOUNT) {
                kitItemFpo.setDiscountId(kitItem.getDiscount().getID());
            } else if (kitItem.getKitItemType() == KitItemTypeConst.TAX_RATE) {
                kitItemFpo.setTaxRateId(kitItem.getTaxRate().getID());
            } else {
                if (kitItem.getProduct() != null && kitItem.getProduct().getID() > 0) {
                    kitItemFpo.setProductId(kitItem.getProduct().getID());
                }
            }

            kitItemFpo.setDefaultQty(kitItem.getQtyDefault());
            kitItemFpo.setMinQty(kitItem.getQtyMin());
            kitItemFpo.setMaxQty(kitItem.getQtyMax());
            kitItemFpo.setUomId(kitItem.getUOM().getUomId());
            kitItemFpo.setQtyPriceAdjustment(kitItem.getQtyPriceAdjustment());
            kitItemFpo.setSortOrder(kitItem.getSortOrder());
            kitItemFpo.setNote(kitItem.getNote());
            kitItemFpo.setSoItemTypeId(kitItem.getSOItemTypeID());
            kitItemFpo.setKitTypeId(kitItem.getKitTypeID());

            // The kit item is saved before its options so that the options can be tied to the
            // saved item's ID.
            kitItemFpo = getKitItemRepository().save(kitItemFpo);


            // Holds the option IDs stored for the incoming ID; an ID that matches no stored item
            // is expected to give an empty list.
            List<Integer> originalKitOptionList = getKitOptionRepository().findAllIDsByKitItem(kitItem.getID());
            ArrayList<KitOption> kitOptionList = kitItem.getKitOptionList();
            KitOptionFpo kitOptionFpo;
            for (KitOption kitOption : kitOptionList) {
                kitOptionFpo = new KitOptionFpo();
                // Options with a positive ID are struck from the original list; Integer.valueOf
                // makes remove work by value instead of by index.
                if (kitOption.getID() > 0) {
                    //if present originally, it is an edit, else it is a new one
                    originalKitOptionList.remove(Integer.valueOf(kitOption.getID()));
                    kitOptionFpo = getKitOptionRepository().findById(kitOption.getID());

                    if (kitOptionFpo == null) {
                        kitOptionFpo = new KitOptionFpo();
                        kitOptionFpo.setDateCreated(new Date());
                    }
                } else {
                    kitOptionFpo.setDateCreated(new Date());
                }

                kitOptionFpo.setKitItemId(kitItemFpo.getId());
                kitOptionFpo.setProductId(kitOption.getProduct().getID());
                kitOptionFpo.setDefaultFlag(kitOption.isDefault());
                kitOptionFpo.setPriceAdjustment(kitOption.getPriceAdjustment());

                kitOptionFpo = getKitOptionRepository().save(kitOptionFpo);
                // Writes the saved ID and parent item ID back into the caller's option, so new
                // options carry their stored IDs in the result.
                kitOption.setID(kitOptionFpo.getId());
                kitOption.setKitItemID(kitItemFpo.getId());
            }

            // Stored options the caller no longer sends are deleted. For example, stored options
            // 5, 6 and 7 with incoming 5, 7 and a new one leave 6 in the list, which is removed
            // here.
            for (Integer kitOptionID : originalKitOptionList) {
                getKitOptionRepository().delete(kitOptionID.intValue());
            }

            // The returned item is rebuilt from the saved row, but it carries the caller's option
            // list updated above.
            KitItem newKitItem = this.getDataManager().getKitItem(kitItemFpo);
            newKitItem.setKitOptionList(kitOptionList);

            return newKitItem;

        } catch (Exception e) {
            throw new FbiException(FbiMessage.GENERAL, e.getMessage(), e);
        }
    }

    public AssociatedProduct saveAssociatedProduct(AssociatedProduct aProduct) throws FbiException {
        KitItemFpo kitItemFpo = new KitItemFpo();

        if (aProduct.getID() > 0) {
            kitItemFpo = getKitItemRepository().findById(aProduct.getID());
            if (kitItemFpo == null) {
                kitItemFpo = new KitItemFpo();
                kitItemFpo.setDateCreated(new Date());
            }
        } else {
            kitItemFpo.setDateCreated(new Date());
        }

        // Associated products are stored as kit items with the ALT_PRODUCT kit type and STANDARD
        // item type.
        kitItemFpo.setKitTypeId(KitTypeConst.ALT_PRODUCT.getId());
        kitItemFpo.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
        kitItemFpo.setKitProductId(aProduct.getParentProductID());
        kitItemFpo.setSortOrder(aProduct.getSortOrder());
        if (aProduct.getProduct() != null) {
            kitItemFpo.setProductId(aProduct.getProduct().getID());
        }
        kitItemFpo.setNote(aProduct.getNote());


        kitItemFpo = getKitItemRepository().save(kitItemFpo);

        return getDataManager().getAssociatedProduct(kitItemFpo);
    }

    /**
     * Gets the list of locations.
     *
     * @return
     */
    public List<Location> getLocationList() {
        // Passes a null last-update date to the object manager.
        return this.getObjectManager().getLocationList(null);
    }

    public List<Location> getLocationList(Date lastUpdate) {
        return this.getObjectManager().getLocationList(lastUpdate);
    }

    public List<LightPart> getLightPartList(Date lastUpdate) {
        return this.getObjectManager().getLightPartList(lastUpdate);
    }

    public List<LightPart> getPartList(GetPartListRequest request) {
        List<LightPart> partList = new ArrayList<>();

        // The search covers inventory parts unless the request names another part type.
        PartTypeConst partType = PartTypeConst.INVENTORY;
        if (request.getPartType() != null) {
            partType = PartTypeConst.getConstant(request.getPartType());
        }

        // The trailing null and zero arguments fill search parameters the request does not carry;
        // each result is then turned into a light part.
        SearchResultsTransformer<PartSearchTransformer> partSearchResults = getPartRepository()
                .findPartsBySearchParameters(request.getPartNum(), request.getPartDesc(), request.getPartDetails(),
                        request.getPartUPC(), partType.getId(), request.getABCCode(), request.isActive(), request.showActive(),
                        request.showInactive(), request.getProductNum(), request.getProductDesc(), request.getVendorId(),
                        request.getVendorName(), request.getVendorNum(), null, request.hasBom(), request.isConfigurable(), null,
                        null, 0, 0);

        for (PartSearchTransformer partTransformer : partSearchResults.getResultList()) {
            partList.add(this.getObjectManager().getLightPart(partTransformer));
        }

        return partList;
    }

    public int getLocationGroupFromOrder(String orderNumber, int orderType) {
        int lgID = 0;

        // Purchase and sales orders give their location group, transfer orders give their ship-to
        // group, and an unknown order or type gives 0.
        OrderTypeConst orderTypeConst = OrderTypeConst.getConstant(orderType);
        switch (orderTypeConst) {
            case PO:
                PurchaseOrderFpo po = getPoRepository().findByNum(orderNumber);
                if (po != null) {
                    lgID = po.getLocationGroupId();
                }
                break;
            case TO:
                XoFpo to = getXoRepository().findByNum(orderNumber);
                if (to != null) {
                    lgID = to.getShipToLGId();
                }
                break;
            case SO:
                SalesOrderFpo so = getSoRepository().findByNum(orderNumber);
                if (so != null) {
                    lgID = so.getLocationGroupId();
                }
                break;
            default:
                break;
        }

        return lgID;
    }

    // MARK: - Helper Methods

    protected static boolean isUnsuitableDestinationTag(Tag sourceTag, Tag destTag) {
        // A destination is unusable when none was found, when it has tag ID 0, or when it is not
        // compatible with the source tag; move then builds a new tag.
        return destTag == null || destTag.getTagID() == 0 || !sourceTag.isCompatible(destTag);
    }

    /**
     * An empty serial box never matches, and the loop returns on its first element, so only the
     * first serial number's tracking ID and value decide the result.
     */
    private boolean matchingSerialBox(SerialBox serialBox, SerialBox matchSerialBox) {
        // only the first serial number of the box is compared
        for (SerialNum serialNum : serialBox.getSerialList()) {
            SerialNum serialNumMatch = matchSerialBox.getSerialNumByTrackingID(serialNum.getPartTrackingID());
            return serialNumMatch != null && serialNumMatch.getSerialNum().equals(serialNum.getSerialNum());
        }
        return false;
    }

    /**
     * Item status 0 or 1 accepts every receipt status. Statuses above 10 need an exact match, 2
     * accepts 10 or 20, and 3 accepts 10 or 30; for example, item status 20 rejects a row at 30.
     */
    private boolean isItemStatusValid(int itemStatus, int receiptStatus) {
        if (itemStatus > 10 && receiptStatus != itemStatus) {
            return false;
        } else if ((itemStatus == 2 && (receiptStatus != 10 && receiptStatus != 20))
                || (itemStatus == 3 && (receiptStatus != 10 && receiptStatus != 30))) {
            return false;
        }

        return true;
    }

    private ArrayList<ReceiveItem> getPOReceiveItems(String poNum, int itemStatus, int locGroupID) throws FbiException {
        ArrayList<ReceiveItem> recItems = new ArrayList<>();
        try {
            // Builds one receive item for each receipt line that passes the status filter, taking
            // the order data from the purchase order behind the receipt.
            ReceiptFpo receiptFpo = getReceiptRepository().findByOrderNum(poNum, OrderTypeConst.PO.getId(), locGroupID);
            if (receiptFpo == null) {
                return null;
            }

            PurchaseOrderFpo poFpo = getPoRepository().findById(receiptFpo.getPoId());

            List<ReceiptItemFpo> items = getReceiptItemRepository().findByReceiptId(receiptFpo.getId());
            for (ReceiptItemFpo receiptItemFpo : items) {

                if (!isItemStatusValid(itemStatus, receiptItemFpo.getStatusId())) {
                    continue;
                }

                PartFpo partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
                PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
                // A line with no purchase order item uses an empty placeholder with ID 0, so the
                // ID and type read below still work.
                if (poItemFpo == null) {
                    poItemFpo = new PurchaseOrderItemFpo();
                    poItemFpo.setId(0);
                }

                ReceiveItem receiveItem = new ReceiveItemImpl();

                receiveItem.setShipItemId(receiptItemFpo.getShipItemId());
                receiveItem.setOrderTypeId(OrderTypeConst.PO.getId());
                receiveItem.setPoItemId(poItemFpo.getId());
                receiveItem.setOrderItemType(poItemFpo.getTypeId());
                receiveItem.setOrderNum(poFpo.getNum());
                receiveItem.setDateLastModified(receiptItemFpo.getDateLastModified());
                receiveItem.setDateScheduled(poItemFpo.getDateScheduledFulfillment());
                receiveItem.setRefNo(receiptItemFpo.getRefNo());
                receiveItem.setBillDate(receiptItemFpo.getDateBilled());

                // Tax rates are attached only when the accounting module reports international
                // mode.
                if (AccountingModule.isInternational()) {
                    receiveItem.setTaxRate(getTaxRateAU(receiptItemFpo.getTaxId()));
                }

                Part part;

                if (partFpo != null && partFpo.getId() != 0) {
                    part = this.getObjectManager().getPart(partFpo, false);
                    receiveItem.setPart(part);
                }

                // setReceiptData replaces the part with one loaded from the receipt line's part
                // ID, or a blank part when that ID is zero or less, so the check below sees that
                // value.
                setReceiptData(receiveItem, receiptItemFpo, receiptItemFpo.getQty(), locGroupID);

                // A line with no real part that came from a misc-purchase PO item gets a MISC part
                // named after the PO item's part number and using its UOM.
                if (receiveItem.getPart().getID() == 0 &&
                        poItemFpo.getTypeId() == POItemTypeConst.MISC_PURCHASE.getId()) {
                    Part miscPart = new PartImpl();
                    miscPart.setType(PartTypeConst.MISC);
                    miscPart.setNum(poItemFpo.getPartNum());
                    miscPart.setUPC("");
                    miscPart.setUOM(this.getObjectManager().getUom(poItemFpo.getUomId()));
                    receiveItem.setPart(miscPart);
                }

                // Runs last, so its item number, description, costs and part override what was set
                // before.
                setupPOReceipt(receiveItem, poFpo, receiptItemFpo, partFpo);

                recItems.add(receiveItem);
            }

        } catch (FbiException e) {
            // Lookup failures are logged and reported as RECEIVE_TICKET_INVALID with the cause
            // attached.
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new FbiException(FbiMessage.RECEIVE_TICKET_INVALID, UtilFbiMessage.formatMessage(FbiMessage.RECEIVE_TICKET_INVALID), e);
        }

        return recItems;
    }

    /**
     * Drops every serial box already recorded on any receipt line for the same ship item and
     * returns the same list it was given. For example, shipped S1, S2 and S3 with S2 received
     * leaves S1 and S3.
     */
    private List<SerialBox> getRemainingSNs(int shipItemID, List<SerialBox> serialList) {
        ArrayList<SerialBox> receivedList = new ArrayList<>();
        List<ReceiptItemFpo> receiptItemFpoList = getReceiptItemRepository().findByShipItem(shipItemID);
        Tracking tracking;

        for (ReceiptItemFpo receiptDetailFPO : receiptItemFpoList) {
            tracking = this.getObjectManager().getTracking(RecordTypeConst.RECEIPT_ITEM, receiptDetailFPO.getId());
            receivedList.addAll(tracking.getSerialList());
        }

        for (SerialBox serialNum : receivedList) {
            if (serialList.contains(serialNum)) {
                serialList.remove(serialNum);
            }
        }

        return serialList;
    }

    /**
     * Builds receive items for a transfer order in the same way as the purchase order version,
     * reading line data from the transfer order items.
     */
    private ArrayList<ReceiveItem> getTOReceiveItems(String toNum, int itemStatus, int locGroupID) throws FbiException {
        ArrayList<ReceiveItem> recItems = new ArrayList<>();
        try {

            ReceiptFpo receiptFpo = getReceiptRepository().findByOrderNum(toNum, OrderTypeConst.TO.getId(), locGroupID);
            if (receiptFpo == null) {
                return null;
            }

            XoFpo toFPO = getXoRepository().findById(receiptFpo.getXoId());
            List<ReceiptItemFpo> items = getReceiptItemRepository().findByReceiptId(receiptFpo.getId());
            for (ReceiptItemFpo item : items) {
                if (!isItemStatusValid(itemStatus, item.getStatusId())) {
                    continue;
                }

                Part part;

                PartFpo partFpo = getPartRepository().findById(item.getPartId());
                XoItemFpo toItemFPO = getXoItemRepository().findById(item.getXoItemId());
                if (toItemFPO == null) {
                    toItemFPO = new XoItemFpo();
                    toItemFPO.setId(0);
                }

                // Starts from a blank part and loads the real part only when the receipt line's
                // part ID is positive.
                part = new PartImpl();

                if (item.getPartId() > 0) {
                    part = this.getObjectManager().getPart(partFpo, false);
                }

                ReceiveItem receiveItem = new ReceiveItemImpl();

                receiveItem.setShipItemId(item.getShipItemId());
                receiveItem.setOrderTypeId(OrderTypeConst.TO.getId());
                receiveItem.setOrderItemType(toItemFPO.getTypeId());
                receiveItem.setXoItemId(toItemFPO.getId());
                receiveItem.setPart(part);
                receiveItem.setLineNum(toItemFPO.getLineItem());
                receiveItem.setShipItemId(item.getShipItemId());

                if (AccountingModule.isInternational()) {
                    receiveItem.setTaxRate(getTaxRateAU(item.getTaxId()));
                }

                this.setReceiptData(receiveItem, item, item.getQty(), locGroupID);

                // Unlike the purchase order path, any line without a real part becomes a MISC part
                // named after the transfer item's part number, whatever the item type.
                if (receiveItem.getPart().getID() == 0) {
                    Part miscPart = new PartImpl();
                    miscPart.setType(PartTypeConst.MISC);
                    miscPart.setNum(toItemFPO.getPartNum());
                    miscPart.setUPC("");
                    miscPart.setUOM(this.getObjectManager().getUom(toItemFPO.getUomId()));
                    receiveItem.setPart(miscPart);
                }

                setupTOReceipt(receiveItem, toFPO, toItemFPO, partFpo);

                recItems.add(receiveItem);
            }
        } catch (FbiException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new FbiException(FbiMessage.RECEIVE_TICKET_INVALID, UtilFbiMessage.formatMessage(FbiMessage.RECEIVE_TICKET_INVALID), e);
        }
        return recItems;
    }

    /**
     * A tax ID of zero or less uses the rate named "None", and its name serves as the tax code;
     * any other ID loads that rate and uses its code.
     */
    protected TaxRate getTaxRateAU(int taxID) {
        TaxRate taxRate = new TaxRateImpl();
        TaxRateFpo taxRateFpo;

        if (taxID <= 0) {
            taxRate.setID(this.getTaxRateRepository().findByName("None").getId());
            taxRate.setTaxCode(this.getTaxRateRepository().findByName("None").getName());
            taxRate.setRate(this.getTaxRateRepository().findByName("None").getRate());
        } else {
            taxRateFpo = this.getTaxRateRepository().findById(taxID);
            taxRate.setID(taxRateFpo.getId());
            taxRate.setTaxCode(taxRateFpo.getCode());
            taxRate.setRate(taxRateFpo.getRate());
        }

        return taxRate;

    }

    /**
     * Fills transfer-specific fields; it must run after setReceiptData, because the unit cost
     * divides by the quantity that step set.
     */
    private void setupTOReceipt(ReceiveItem receiveItem, XoFpo toFPO, XoItemFpo toItemFPO, PartFpo partFpo)
            throws FbiException {

        // items with a line item greater than zero take number and description from the order item
        if (toItemFPO.getLineItem() > 0) {
            receiveItem.setItemNum(toItemFPO.getPartNum());
            receiveItem.setDescription(toItemFPO.getDescription());
        } else {
            receiveItem.setItemNum(partFpo.getNum());
            receiveItem.setDescription(partFpo.getDescription());
        }

        receiveItem.setOrderNum(toFPO.getNum());
        receiveItem.setOrderTypeId(OrderTypeConst.TO.getId());
        receiveItem.setOrderItemType(toItemFPO.getTypeId());
        receiveItem.setXoItemId(toItemFPO.getId());
        receiveItem.setLineNum(toItemFPO.getLineItem());
        // Unit cost is the transfer item's total cost divided by the received quantity; for
        // example, a total of 50 over 5 gives 10.
        receiveItem.setOriginalUnitCost(new Money(toItemFPO.getTotalCost().divide(receiveItem.getQuantity())));
        receiveItem.setDateScheduled(toItemFPO.getDateScheduledFulfillment());

        Part part;

        if (partFpo != null && partFpo.getId() != 0) {
            part = this.getObjectManager().getPart(partFpo, false);
            receiveItem.setPart(part);
        }
    }

    /**
     * The item number, description, unit cost and line number come from the linked PO item when
     * there is one, otherwise from the part row, or from a tax rate row for tax-type lines.
     */
    private void setupPOReceipt(ReceiveItem receiveItem, PurchaseOrderFpo poFpo, ReceiptItemFpo receiptItemFpo, PartFpo part)
            throws FbiException {

        PartFpo partFpo;
        PurchaseOrderItemFpo poItemFpo;

        boolean hasVPN = false;

        if (receiptItemFpo.getPoItemId() > 0) {
            poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
            if (poItemFpo.getOutsourcedPartId() > 0) {
                receiveItem.setItemNum(poItemFpo.getOutsourcedPartNumber());
                receiveItem.setDescription(poItemFpo.getOutsourcedPartDescription());
            } else {
                receiveItem.setItemNum(poItemFpo.getPartNum());
                receiveItem.setDescription(poItemFpo.getDescription());
            }
            receiveItem.setOriginalUnitCost(poItemFpo.getUnitCost());
            receiveItem.setLineNum(poItemFpo.getPoLineItem());

            receiveItem.addVendorPartNum(poItemFpo.getVendorPartNum());
            hasVPN = true;
        } else if (receiptItemFpo.getPartTypeId() != PartTypeConst.TAX.getId()) {
            partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
            receiveItem.setItemNum(partFpo.getNum());
            receiveItem.setDescription(partFpo.getDescription());
            receiveItem.setOriginalUnitCost(new Money(receiptItemFpo.getBilledTotalCost().divide(receiptItemFpo.getQty())));
            receiveItem.setLineNum(0);
        } else {
            // For tax-type lines the receipt line's part ID is used as a tax rate ID.
            TaxRateFpo taxRateFpo = getTaxRateRepository().findById(receiptItemFpo.getPartId());
            receiveItem.setItemNum(taxRateFpo.getName());
            receiveItem.setDescription(taxRateFpo.getDescription());
            receiveItem.setOriginalUnitCost(new Money(receiptItemFpo.getBilledTotalCost().divide(receiptItemFpo.getQty())));
            receiveItem.setLineNum(0);
        }

        Part partObject;
        // Only real parts whose type ID is below the TAX type get a part object and UPC; the
        // vendor part number is looked up by vendor, part and UOM only when no PO item supplied
        // one.
        if (part != null && part.getId() != 0 && receiptItemFpo.getPartTypeId() < PartTypeConst.TAX.getId()) {
            VendorPartFpo vendorPartFpo;
            if (!hasVPN) {
                vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(poFpo.getVendorId(), receiptItemFpo.getPartId(), receiptItemFpo.getUomId());
                if (vendorPartFpo != null) {
                    receiveItem.addVendorPartNum(vendorPartFpo.getVendorPartNumber());
                }
            }

            partObject = this.getObjectManager().getPart(part, false);
            receiveItem.setPart(partObject);
            receiveItem.setUPC(partObject.getUPC());
        }
    }

    /**
     * Builds receive items for a sales order by following each receipt line through its sales
     * order item and product to the part.
     */
    private ArrayList<ReceiveItem> getSOReceiveItems(String soNum, int itemStatus, int locGroupID) throws FbiException {
        ArrayList<ReceiveItem> recItems = new ArrayList<>();

        try {
            ReceiptFpo receiptFpo = getReceiptRepository().findByOrderNum(soNum, OrderTypeConst.SO.getId(), locGroupID);
            if (receiptFpo == null) {
                return null;
            }

            SalesOrderFpo soFpo = getSoRepository().findById(receiptFpo.getSoId());

            List<ReceiptItemFpo> items = getReceiptItemRepository().findByReceiptId(receiptFpo.getId());

            for (ReceiptItemFpo item : items) {
                if (!isItemStatusValid(itemStatus, item.getStatusId())) {
                    continue;
                }

                // A line with no matching sales order item or product stops at these lookups, so
                // each line needs the full chain.
                SalesOrderItemFpo soItem = getSalesOrderItemRepository().findById(item.getSoItemId());
                ProductFpo productFpo = getProductRepository().findById(soItem.getProductId());
                PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
                Part part = this.getObjectManager().getPart(partFpo, false);

                ReceiveItem receiveItem = new ReceiveItemImpl();

                receiveItem.setItemNum(soItem.getProductNum());
                receiveItem.setDescription(soItem.getDescription());
                receiveItem.setItemNum(soItem.getProductNum());
                receiveItem.setOrderNum(soFpo.getNum());
                receiveItem.setOrderTypeId(OrderTypeConst.SO.getId());
                receiveItem.setOrderItemType(soItem.getTypeId());
                receiveItem.setSoItemId(soItem.getId());
                receiveItem.setOriginalUnitCost(soItem.getUnitPrice());
                receiveItem.setLineNum(soItem.getSoLineItem());
                receiveItem.setDateScheduled(soItem.getDateScheduledFulfillment());
                receiveItem.setPart(part);
                receiveItem.setRefNo(item.getRefNo());

                setReceiptData(receiveItem, item, item.getQty(), locGroupID);

                // Misc-credit lines without a real part get a MISC part named after the item
                // description, using the item's UOM.
                if (receiveItem.getPart().getID() == 0 && soItem.getTypeId() == SOItemTypeConst.MISC_CREDIT.getId()) {
                    Part miscPart = new PartImpl();
                    miscPart.setType(PartTypeConst.MISC);
                    miscPart.setNum(soItem.getDescription());
                    miscPart.setUPC("");
                    miscPart.setUOM(this.getObjectManager().getUom(soItem.getUomId()));
                    receiveItem.setPart(miscPart);
                }

                // In international mode the tax rate comes from the sales order item's tax ID
                // through the converter.
                if (AccountingModule.isInternational()) {
                    TaxRateFpo taxRateFpo = getTaxRateRepository().findById(soItem.getTaxId());
                    TaxRate taxRate = getTaxRateConverter().toObject(taxRateFpo);
                    receiveItem.setTaxRate(taxRate);
                }

                recItems.add(receiveItem);
            }

            // Only the sales order path removes serial numbers that are already received from the
            // lines still pending.
            checkReceiveItemsForDuplicateSerialNumbers(recItems);
        } catch (FbiException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new FbiException(FbiMessage.RECEIVE_TICKET_INVALID, UtilFbiMessage.formatMessage(FbiMessage.RECEIVE_TICKET_INVALID), e);
        }

        return recItems;
    }

    /**
     * Prevents duplication of received serial numbers by searching for and
     * removing those found in the not received list.
     *
     * @param recItems List of receive items
     */
    protected static void checkReceiveItemsForDuplicateSerialNumbers(List<ReceiveItem> recItems) {

        // Each pending item (status below 30) that tracks something is compared with every
        // received item (30 or above) of the same part ID, so the work grows with the square of
        // the item count.
        for (ReceiveItem itemNotReceived : recItems) {
            if (itemNotReceived.getItemStatus() < 30) { // not yet received
                for (ReceivedReceipt receiptNotReceived : itemNotReceived.getReceivedReceipts().getReceivedReceipts()) {
                    if (!receiptNotReceived.getTracking().isTrackingSomething()) {
                        continue;
                    }
                    for (ReceiveItem itemReceived : recItems) {
                        if (itemReceived.getItemStatus() >= 30 && itemReceived.getPart().getID() == itemNotReceived.getPart().getID()) {
                            // if this item has been received, ensure its serial number
                            // was not duplicated in the not received list
                            for (ReceivedReceipt receiptReceived : itemReceived.getReceivedReceipts().getReceivedReceipts()) {
                                // When the received tracking holds the pending serial numbers, the
                                // pending receipt's tracking is replaced by the pending tracking
                                // minus the received one.
                                if (TrackingUtil.containsGivenSN(receiptReceived.getTracking(), receiptNotReceived.getTracking())) {
                                    Tracking newTracking = TrackingUtil.subtractSerialNumbers(receiptNotReceived.getTracking(), receiptReceived.getTracking());
                                    receiptNotReceived.setTracking(newTracking);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a receipt line's fields onto the receive item and attaches a single ReceivedReceipt
     * that carries quantity, location, tag, responsibility, reason and tracking, then fills the
     * unit costs and RMA links.
     */
    private void setReceiptData(ReceiveItem receiveItem, ReceiptItemFpo receiptItemFpo, Quantity qty, int locGroupID)
            throws FbiException {

        UOM uom = this.getObjectManager().getUom(receiptItemFpo.getUomId());
        Part part;
        // A part ID of zero or less gives a blank part, so later part-ID checks see 0.
        if (receiptItemFpo.getPartId() <= 0) {
            part = new PartImpl();
        } else {
            part = this.getObjectManager().getPart(receiptItemFpo.getPartId());
        }

        receiveItem.setCustomerId(receiptItemFpo.getCustomerId());
        receiveItem.setPart(part);
        receiveItem.setUOMIntegral(uom.isIntegral());
        receiveItem.setUOMName(uom.getName());
        receiveItem.setUomId(receiptItemFpo.getUomId());
        receiveItem.setQuantity(qty);
        receiveItem.setItemStatus(receiptItemFpo.getStatusId());
        receiveItem.setItemType(receiptItemFpo.getTypeId());
        receiveItem.setDateReceived(receiptItemFpo.getDateReceived());
        receiveItem.setDateReconciled(receiptItemFpo.getDateReconciled());
        receiveItem.setDeliverTo(receiptItemFpo.getDeliverTo());
        receiveItem.setCarrierId(receiptItemFpo.getCarrierId());
        receiveItem.setTrackingNum(receiptItemFpo.getTrackingNum());
        receiveItem.setPackageCount(receiptItemFpo.getPackageCount());
        receiveItem.setID(receiptItemFpo.getId());
        receiveItem.setPartType(PartTypeConst.getConstant(receiptItemFpo.getPartTypeId()));
        receiveItem.setReceiptId(receiptItemFpo.getReceiptId());
        receiveItem.setDateLastModified(receiptItemFpo.getDateLastModified());
        receiveItem.setBilledTotalCost(receiptItemFpo.getBilledTotalCost());
        receiveItem.setLandedTotalCost(receiptItemFpo.getLandedTotalCost());


        // Create a new receipt to add
        ReceivedReceipt receivedReceipt = new ReceivedReceiptImpl();
        receivedReceipt.setItemType(receiptItemFpo.getTypeId());
        receivedReceipt.setQuantity(qty);
        receivedReceipt.setLocationID(receiptItemFpo.getLocationId());

        // fall back to the default receiving location
        if (receivedReceipt.getLocationID() == 0) {
            // A line stored without a location takes the default receiving location for the part
            // and group, and keeps 0 when that default is also 0.
            int locID = logicReceiving.getDefaultReceivingLocationId(part.getID(), part.getTypeID(), locGroupID);

            if (locID != 0) {
                receivedReceipt.setLocationID(locID);
            }
        }

        // The suggested location mirrors whatever location the receipt ended up with, including 0.
        receiveItem.setSuggestedLocationId(receivedReceipt.getLocationID());
        long tagId = receiptItemFpo.getTagId();
        // The tag number is set only when the line's tag ID finds a stored tag.
        TagFpo tagFpo = getTagRepository().findById(tagId);
        if (tagFpo != null) {
            receivedReceipt.setTagNum(tagFpo.getNum());
        }

        receivedReceipt.setResponsible(ResponsibilityConst.getConstant(receiptItemFpo.getResponsibilityId()));
        receivedReceipt.setReason(receiptItemFpo.getReason());

        Tracking tracking;
        // The tracking source depends on the item. Received lines use their own tracking; pending
        // PO and TO lines with a ship item use the shipped tracking; pending SO lines use the
        // first linked RMA item; any other line gets no tracking here.
        if (receiveItem.getItemStatus() >= 30)  // Received status
        {
            tracking = this.getObjectManager().getTracking(RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId());
            receivedReceipt.setTracking(tracking);
        } else if ((receiveItem.getOrderTypeId() == OrderTypeConst.TO.getId() ||
                receiveItem.getOrderTypeId() == OrderTypeConst.PO.getId()) && receiveItem.getShipItemId() > 0) {
            tracking = this.getObjectManager().getTracking(RecordTypeConst.SHIP_ITEM, receiveItem.getShipItemId());

            List<SerialBox> serialList = tracking.getSerialList();
            if (serialList != null && !serialList.isEmpty()) {
                // Shipped serial numbers already received on other lines of the same ship item are
                // removed, and the tracking's quantity is reset to the count that remains.
                serialList = getRemainingSNs(receiveItem.getShipItemId(), serialList);
                tracking.setSerialList(new Quantity(serialList.size()), new ArrayList<>(serialList));
            }
            receivedReceipt.setTracking(tracking);
        } else if (receiveItem.getOrderTypeId() == OrderTypeConst.SO.getId()) {
            List<ObjectToObjectFpo> linksList = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.SO_ITEM.getId(), receiptItemFpo.getSoItemId(), 20);
            if (!linksList.isEmpty()) {
                tracking = this.getObjectManager().getTracking(RecordTypeConst.RMA_ITEM, linksList.get(0).getRecordId1());
                receivedReceipt.setTracking(tracking);
            }
        }

        ArrayList<ReceivedReceipt> receiptList = new ArrayList<>();
        receiptList.add(receivedReceipt);

        ReceivedReceipts receivedReceipts = new ReceivedReceiptsImpl();
        receivedReceipts.setReceivedReceipts(receiptList);
        receiveItem.setReceivedReceipts(receivedReceipts);

        // A zero quantity sets both unit costs to zero, which avoids dividing by zero. Otherwise
        // each total is divided by the quantity; for example, 90 billed over 3 gives 30.
        if (qty.isZero()) {
            receiveItem.setBilledUnitCost(Money.ZERO);
            receiveItem.setLandedUnitCost(Money.ZERO);
        } else {
            receiveItem.setBilledUnitCost(new Money(receiptItemFpo.getBilledTotalCost().divide(qty)));
            receiveItem.setLandedUnitCost(new Money(receiptItemFpo.getLandedTotalCost().divide(qty)));
        }

        // Links keep the RMA header as their from record, because toRMAItem is false.
        receiveItem.setLinks(this.getRMALinks(receiptItemFpo, receiveItem.getOrderTypeId(), false));
    }

    /**
     * The location is read from the cache and must exist with a nonzero ID, the user must have
     * access to its group, and the part must exist and be an inventory part.
     */
    private void validateCycleCount(int locationId, int partId, Quantity qty) throws FbiException {
        LocationSearch tempLocationFPO = CacheListType.LOCATION.getFbData(locationId);
        if (tempLocationFPO != null && tempLocationFPO.getId() != 0) {
            if (!getUserToLgRepository().userHasAccess(tempLocationFPO.getLocationGroupId(), this.getEveModule().getUserID())) {
                LOGGER.log(Level.ERROR, "LG No Access.\nUser ID: " + this.getEveModule().getUserID() + "\nLG ID: " + tempLocationFPO.getLocationGroupId());
                throw new FbiException(
                        FbiMessage.LOCATION_GROUP_NO_ACCESS,
                        UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, this.getLocation(locationId).getLocationGroupName()));
            } else {
                PartFpo tempPartFpo = this.getPartRepository().findById(partId);
                if (tempPartFpo != null && tempPartFpo.getId() != 0) {
                    // Cycle counts accept a quantity of zero and reject only negative quantities.
                    if (tempPartFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
                        throw new FbiException(
                                FbiMessage.NOT_INVENTORY_PART,
                                UtilFbiMessage.formatMessage(FbiMessage.NOT_INVENTORY_PART, tempPartFpo.getNum()));
                    } else if (qty.lessThan(0)) {
                        throw new FbiException(FbiMessage.QTY_LESS_THAN_ZERO, UtilFbiMessage.formatMessage(FbiMessage.QTY_LESS_THAN_ZERO));
                    }
                } else {
                    throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND));
                }
            }
        } else {
            throw new FbiException(FbiMessage.LOCATION_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_FOUND));
        }
    }

    /**
     * Applies the same access checks to both locations, source first, then checks the part; the
     * first failure is the one reported.
     */
    private void validateMove(Location srcLocation, Location destLocation, Part part, Quantity qty) throws FbiException {
        LocationSearch tempLocationFPO = CacheListType.LOCATION.getFbData(srcLocation.getLocationID());

        if (tempLocationFPO != null && tempLocationFPO.getId() != 0) {
            if (!getUserToLgRepository().userHasAccess(tempLocationFPO.getLocationGroupId(), this.getEveModule().getUserID())) {
                LOGGER.log(Level.ERROR, "LG No Access.\nUser ID: " + this.getEveModule().getUserID() + "\nLG ID: " + tempLocationFPO.getLocationGroupId());
                throw new FbiException(
                        FbiMessage.LOCATION_GROUP_NO_ACCESS,
                        UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, srcLocation.getLocationGroupName()));
            } else {
                tempLocationFPO = CacheListType.LOCATION.getFbData(destLocation.getLocationID());
                if (tempLocationFPO != null && tempLocationFPO.getId() != 0) {
                    if (!getUserToLgRepository().userHasAccess(tempLocationFPO.getLocationGroupId(), this.getEveModule().getUserID())) {
                        LOGGER.log(Level.ERROR, "LG No Access.\nUser ID: " + this.getEveModule().getUserID() + "\nLG ID: " + tempLocationFPO.getLocationGroupId());
                        throw new FbiException(
                                FbiMessage.LOCATION_GROUP_NO_ACCESS,
                                UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, destLocation.getLocationGroupName()));
                    } else {
                        // Moves reject a quantity of zero as well as negative ones, with the same
                        // QTY_LESS_THAN_ZERO message.
                        PartFpo tempPartFpo = this.getPartRepository().findById(part.getID());
                        if (tempPartFpo != null && tempPartFpo.getId() != 0) {
                            if (tempPartFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
                                throw new FbiException(
                                        FbiMessage.NOT_INVENTORY_PART,
                                        UtilFbiMessage.formatMessage(FbiMessage.NOT_INVENTORY_PART, part.getNum()));
                            } else if (qty.isZero() || qty.lessThan(0)) {
                                throw new FbiException(FbiMessage.QTY_LESS_THAN_ZERO, UtilFbiMessage.formatMessage(FbiMessage.QTY_LESS_THAN_ZERO));
                            }
                        } else {
                            throw new FbiException(
                                    FbiMessage.PART_NOT_FOUND,
                                    UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, part.getNum()));
                        }
                    }
                } else {
                    throw new FbiException(FbiMessage.LOCATION_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_FOUND));
                }
            }
        } else {
            throw new FbiException(FbiMessage.LOCATION_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_FOUND));
        }
    }

    /**
     * Copies the link's ID, type, note and both table/record pairs; order type, number and status
     * start empty for getRMALinks to fill in.
     */
    private RMAItemLink setRMAItemLink(ObjectToObjectFpo rmaItemLink) {
        RMAItemLink itemLink = new RMAItemLinkImpl();
        itemLink.setLinkID(rmaItemLink.getId());
        itemLink.setType(ObjectToObjectTypeConst.getConstant(rmaItemLink.getTypeId()));
        itemLink.setDescription(rmaItemLink.getNote());
        itemLink.setFromTable(rmaItemLink.getTableId1());
        itemLink.setFromRecord(rmaItemLink.getRecordId1());
        itemLink.setToTable(rmaItemLink.getTableId2());
        itemLink.setToRecord(rmaItemLink.getRecordId2());
        itemLink.setOrderType("");
        itemLink.setOrderNum("");
        itemLink.setOrderStatus("");

        return itemLink;
    }

    /**
     * Compares with equals through contains. Index 0 holds old boxes missing from the new list and
     * index 1 holds new boxes missing from the old list; for example, old A and B with new B and C
     * give [A] and [C].
     */
    private List<SerialBox>[] convertSerialList(List<SerialBox> newList, List<SerialBox> oldList) {
        List<SerialBox> testNewList = new ArrayList<>(newList);
        List<SerialBox> removeList = new ArrayList<>();
        for (SerialBox serialNum : oldList) {
            if (!testNewList.contains(serialNum)) {
                removeList.add(serialNum);
            }
        }

        List<SerialBox> testOldList = new ArrayList<>(oldList);
        List<SerialBox> addList = new ArrayList<>();
        for (SerialBox serialNum : newList) {
            if (!testOldList.contains(serialNum)) {
                addList.add(serialNum);
            }
        }

        // Java cannot create a generic array, so a raw ArrayList array is made and the unchecked
        // warning is suppressed.
        @SuppressWarnings("unchecked")
        List<SerialBox>[] lists = new ArrayList[2];
        lists[0] = removeList;
        lists[1] = addList;

        return lists;
    }
}
