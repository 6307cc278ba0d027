/*
 * Receives stock against transfer order, purchase order (regular, outsourced and drop-ship) and
 * sales order items, and voids those receipts. Each receive method checks the order item, puts
 * stock into a destination tag through LogicInventory (by yielding committed stock or receiving
 * new stock), saves the receipt item, then passes a MyQuantity to updatePoItem, updateToItem or
 * updateSoItem to move the item's fulfilled quantity, status and date. voidReceipt runs the same
 * path in reverse: it checks the tag, serials and cost layers, takes the stock back out or returns
 * it to a Transit location, clears the receipt item, and calls the same update method with the
 * quantities negated. The Spring-injected logic services and repositories hold all persistent
 * state, and a static table maps void codes to user messages.
 */
package com.peldatec.fb.receiving;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.common.exceptions.inventory.DuplicateTagNumberException;
import com.peldatec.common.exceptions.location.IncompatibleLocationException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicTransferOrder;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.accounting.CostLayerFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.SerialFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostLayerStatusConst;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.FbiRuntimeException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Receives TO, PO and SO items and voids their receipts.
 * Voiding adjusts the TO, PO or SO item to reflect the quantity that is no longer received.
 */
@Service
public class Receiving extends ImplController {


    /**
     * Void result codes. voidReceipt sets VOID_SUCCESS on the ReceivingInfo before it starts, and
     * reports failures by throwing FBException with the message looked up from these codes.
     */
    public final static int VOID_SUCCESS = 0;
    public final static int VOID_FAILURE_INS_QTY = 1;
    public final static int VOID_FAILURE_QTY_COMMITTED = 2;
    public final static int VOID_FAILURE_TAG_GONE = 3;
    public final static int VOID_FAILURE_SER_NOT_FOUND = 4;
    public final static int VOID_FAILURE_SERIAL_NUM_COMMITTED = 5;
    public final static int VOID_FAILURE_QTY_SOLD_FROM_CL = 6;
    public final static int VOID_FAILURE_LANDED_COST = 7;
    public final static int VOID_FAILURE_QB_POSTED = 8;

    /**
     * Filled once in the static block below. Keys are the VOID_* codes and values are the text
     * shown to the user.
     */
    private static final HashMap<Integer, String> constants;

    static {
        constants = new HashMap<>();
        constants.put(VOID_SUCCESS, "The void was successful.");
        constants.put(VOID_FAILURE_INS_QTY, "Insufficient quantity in the tag.");
        constants.put(VOID_FAILURE_QTY_COMMITTED, "The tag has committed parts.");
        constants.put(VOID_FAILURE_TAG_GONE, "The tag has been deleted.");
        constants.put(VOID_FAILURE_SER_NOT_FOUND, "The serial number is no longer in inventory.");
        constants.put(VOID_FAILURE_SERIAL_NUM_COMMITTED, "The serial number is committed.");
        constants.put(VOID_FAILURE_QTY_SOLD_FROM_CL, "Unable to Void.  Either \n-parts have been sold from its associated costing layer, \n-someone has changed the quantity of part(s) since this Receipt,\n-the receipt is from a Sales Order or \n-the standard cost changed under 'Standard Costing'.");
        constants.put(VOID_FAILURE_LANDED_COST, "Landed cost has been applied to the receipt item and a partial void was attemped.\nVoid the entire order or void all items with landed costs.");
        // The accounting display name is read when the class loads, so this message keeps that
        // value even if the property changes later.
        constants.put(VOID_FAILURE_QB_POSTED, "Individual items cannot be voided after they have been posted\nto " + PropertyUtil.getAccountingDisplayName() + ".  The entire order will need to be voided.");
    }

    /**
     * Returns null for an id that is not one of the VOID_* codes, for example 9, so any
     * FBException built from it has a null message.
     */
    public static String getVoidErrorMessage(int id) {
        return constants.get(id);
    }

    /**
     * Logic services and managers are field-injected by Spring, so they are set only after the
     * container builds the bean; an instance made with new sees them as null.
     */
    @Autowired
    private LogicLocation logicLocation;

    @Autowired
    private LogicReceiving logicReceiving;

    @Autowired
    private LogicInventory logicInventory;

    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;

    @Autowired
    private LogicTransferOrder logicTransferOrder;

    @Autowired
    private LogicSalesOrder logicSalesOrder;

    @Autowired
    private LogicAccounting logicAccounting;


    /**
     * Supplies the current unit cost used for sales order receipts and voids, and the isVoidable
     * cost-layer check in voidReceipt.
     */
    @Autowired
    private CostManager costManager;

    /**
     * Loads tags, tracking, serial boxes and old-style location objects by id; most methods here
     * call it before they touch inventory.
     */
    @Autowired
    private ObjectManager objectManager;


    /**
     * Spring calls this no-argument constructor and then injects the fields above.
     */
    public Receiving() {
    }

    /**
     * This will receive an outsourced item in.
     *
     * @param receiptItemFpo
     * @param receiptTracking
     * @param poItemFpo
     * @param outsourcedPart
     * @param originatingTagId
     * @throws FBException
     */
    public void receiveOutSourcedItem(
            ReceiptItemFpo receiptItemFpo,
            Tracking receiptTracking,
            PurchaseOrderItemFpo poItemFpo,
            Part outsourcedPart,
            long originatingTagId)
            throws FBException {

        // Every failure except the two specific exception types is wrapped as FBException(e),
        // including the FbiException thrown when the source tag is missing.
        try {
            // Both the PO item and the outsourced part are needed: the part's type controls which
            // path runs, and the PO item supplies UOM, ids and status.
            if (poItemFpo == null || outsourcedPart == null) {
                throw new FBException(1);
            }
            // The error is thrown only when the outsourced part is an inventory part with a
            // non-zero id and the PO item status is FULFILLED or higher. A non-inventory part
            // satisfies the outer test but fails the inner one, so it never throws here.
            if ((poItemFpo.getStatusId() >= POItemStatusConst.FULFILLED.getId() || outsourcedPart.getTypeID() != PartTypeConst.INVENTORY.getId()) && outsourcedPart.getID() != 0) {
                if (outsourcedPart.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                    throw new FBException(13, new String[]{POItemStatusConst.getConstant(poItemFpo.getStatusId()).toString()});
                }
            }
            // The PO is loaded only to put its number into the inventory reference text.
            PurchaseOrderFpo poFpo = getPoRepository().findById(poItemFpo.getPoId());
            //if the outsourced part is an inventory item, the tag, quantity, and serial numbers belong to
            //the outsourced part of the receipt item. The committed quantity on the source tag is converted
            //from the outsourced part's uom to the original part's uom.
            if (outsourcedPart.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                // The originating tag holds the stock committed for this outsourced line; it is
                // loaded with the flag true, and a missing tag stops the receipt.
                Tag srcTag = objectManager.getTag(originatingTagId, true);
                if (srcTag == null) {
                    throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, originatingTagId));
                }
                // Finds a matching tag for the outsourced part at the receipt location, or creates
                // and saves one modeled on the source tag.
                Tag dstTag = getDestinationTag(receiptItemFpo, receiptTracking, outsourcedPart, srcTag);
                String ref = "Received: PO " + poFpo.getNum();
                // Receipt quantity moves from the PO item's UOM to the outsourced part's UOM. For
                // example, 2 cases of 12 into a part stocked in each gives 24.
                Quantity qtyStock = UOMUtil.convertQty(receiptItemFpo.getQty(), poItemFpo.getUomId(), outsourcedPart.getUomID(), true);
                // When the PO item's part is also the outsourced part, no conversion is needed, so
                // the committed stock on the source tag is yielded directly into the destination
                // tag.
                if (poItemFpo.getPartId() == poItemFpo.getOutsourcedPartId()) {
                    long destTagId = logicInventory.yieldCommittedToNewTag(
                            srcTag, dstTag, qtyStock,
                            ref, RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId(),
                            receiptTracking, false, false, null);
                    // Tracking is linked to the receipt item with the part-UOM quantity, so
                    // voidReceipt can later find and delete it.
                    TrackingUtil.saveAssocTracking(receiptTracking, qtyStock, RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId(), getEveModule());
                    // The receipt item records the tag id returned by the yield, which is the tag
                    // the stock actually landed in.
                    receiptItemFpo.setTagId(destTagId);
                } else {
                    // Different parts: the original part is consumed from the source tag and the
                    // outsourced part is received at the same cost.
                    PartSearchImpl originalPart = CacheListType.PART.getFbData(poItemFpo.getPartId());
                    // The quantity is converted from the outsourced part's UOM into the original
                    // part's UOM, so the amount consumed matches what was sent out.
                    Quantity qtyOriginalPart = UOMUtil.convertQty(qtyStock, outsourcedPart.getUomID(),originalPart.getUOMId(),true);
                    // Stops when the original part's UOM only allows whole numbers and the
                    // converted quantity has a fraction, for example 2.5 of a part counted in
                    // each.
                    if (UOMUtil.getUom(originalPart.getUOMId(),true).isIntegral() && ! qtyOriginalPart.isIntegral()) {
                        throw new FBException ("Unable to receive outsourced part. The original parts quantity must convert to a whole number.");
                    }
                    // uncommit inventory to the source (bom) part.
                    Tracking consumeTracking = new TrackingImpl();
                    // A fresh tracking object is shared by this uncommit and the removal below;
                    // the removal gets its serial list as it stands after uncommitInventory
                    // returns.
                    logicInventory.uncommitInventory(srcTag, qtyOriginalPart, originalPart.getUOMId(), consumeTracking);

                    // remove it from the source tag
                    Money cost = logicInventory.removeInventory(
                            srcTag, qtyOriginalPart, consumeTracking.getSerialList(), ref,
                            receiptItemFpo.getDateReceived(), RecordTypeConst.PO_ITEM, poItemFpo.getId());
                    // The cost returned by the removal becomes the receipt item's outsourced cost
                    // and the cost of the received stock. voidTransitItem later matches a cost
                    // layer against this same outsourced cost.
                    receiptItemFpo.setOutsourcedCost(cost);
                    // The outsourced part is received into the destination tag with the receipt's
                    // serials, and the entry is logged against the PO item.
                    logicInventory.receive (dstTag,qtyStock,cost,receiptTracking.getSerialList(), ref,
                            RecordTypeConst.PO_ITEM.getId(),poItemFpo.getId(),receiptItemFpo.getDateReceived());
                    TrackingUtil.saveAssocTracking(receiptTracking, qtyStock, RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId(), getEveModule());
                    // The receipt item points at the destination tag so a void can find the stock
                    // again.
                    receiptItemFpo.setTagId (dstTag.getTagID());
                }
            }

            // Both quantities hold the receipt quantity in PO UOM. updatePoItem reads
            // qtyInOrderUOM, while the positive check below reads qtyInPartUOM.
            MyQuantity stockQty = new MyQuantity();
            // With no receipt item both quantities stay zero, so the PO item update below is
            // skipped.
            if (receiptItemFpo != null) {
                stockQty.qtyInOrderUOM = receiptItemFpo.getQty();
                stockQty.qtyInPartUOM = receiptItemFpo.getQty();
                // The save happens after the tag id is set, so the tag link is stored.
                receiptItemFpo = getReceiptItemRepository().save(receiptItemFpo);
            }
            if (stockQty.qtyInPartUOM.greaterThan(Quantity.ZERO)) {
                // A non-inventory outsourced part on a PO item that is already FULFILLED is
                // zeroed, so its fulfilled quantity does not grow past the order. updatePoItem
                // still runs to refresh the status, date and PO status.
                if (outsourcedPart.getTypeID() != PartTypeConst.INVENTORY.getId()) {
                    if (poItemFpo.getStatusId() == POItemStatusConst.FULFILLED.getId()) {
                        stockQty.qtyInOrderUOM = Quantity.ZERO;
                        stockQty.qtyInPartUOM = Quantity.ZERO;
                    }
                }
                // Adds the received quantity to the PO item, recomputes its status, fires the
                // fulfilled event and updates the PO.
                updatePoItem(poItemFpo, stockQty,receiptItemFpo);
            }
        } catch (IncompatibleLocationException ile) {
            // Location and duplicate-serial problems are turned into coded FBExceptions that carry
            // the exception's class name or message as the argument.
            throw new FBException(-16631488, new String[] {ile.getClass().getName()},ile);
        } catch (DuplicateSerialNumberException dsne) {
            throw new FBException(-16631491, new String[] {dsne.getMessage()},dsne);
        } catch (Exception e) {
            throw new FBException(e);
        }
    }

    private Tag getDestinationTag(ReceiptItemFpo receiptItemFpo, Tracking receiptTracking, Part outsourcedPart, Tag srcTag) throws FbiException, FBException {
        Tag dstTag = objectManager.getTagByTracking(receiptItemFpo.getLocationId(),outsourcedPart.getID(),receiptTracking,srcTag.getWOItemID());
        if (dstTag == null) {
            dstTag = new TagImpl();
            dstTag.setTracking ( srcTag.getTracking().clone());
            dstTag.setNum (getTagRepository().getNextTagNum());
            dstTag.setPartID(outsourcedPart.getID());
            dstTag.setPartNumber(outsourcedPart.getNum());
            dstTag.setType (TagTypeConst.CHILD);
            dstTag.setQuantity(Quantity.ZERO);
            dstTag.setQuantityCommitted(Quantity.ZERO);
            dstTag.setLocation(objectManager.getLocationOld(receiptItemFpo.getLocationId()));
            dstTag.setWOID(srcTag.getWOID());
            dstTag.setWOItemID(srcTag.getWOItemID());
            logicInventory.saveTag(dstTag, false);
        }
        return dstTag;
    }


    /**
     * This is to receive an item into a to item.
     *
     * @param stockFpo
     * @param stockTracking
     * @param xoItemFpo
     * @param part
     * @param tagId
     * @param tagNum
     * @param originatingTagId
     * @throws FBException
     */
    public void receiveTo(
            ReceiptItemFpo stockFpo, Tracking stockTracking,
            XoItemFpo xoItemFpo, Part part, long tagId, long tagNum, long originatingTagId)
            throws FBException {
        // FbiRuntimeException is rethrown unchanged below; other checked problems are wrapped as
        // FBException.
        try {
            // No TO item, no receipt: fails with code 1.
            if (xoItemFpo == null) {
                throw new FBException(1);
            }
            // Any part with a non-zero id blocks receipt into a TO item already at FULFILLED or
            // higher, whatever the part type.
            if (xoItemFpo.getStatusId() >= TOItemStatusConst.FULFILLED.getId() && part != null && part.getID() != 0) {
                throw new FBException(13, new String[] {TOItemStatusConst.getConstant(xoItemFpo.getStatusId()).getName()});
            }
            // The transfer order is loaded for its number, used in the reference text.
            XoFpo xoFpo = getXoRepository().findById(xoItemFpo.getXoId());

            if (part != null) {
                // Only inventory parts move stock. Other parts get type id 0 at the else branch,
                // which the fulfilled check further down relies on.
                if (part.getID() != 0 && part.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                    Quantity qtyStock = Quantity.ZERO;
                    int locationId = 0;
                    if (stockFpo != null) {
                        qtyStock = stockFpo.getQty();
                        locationId = stockFpo.getLocationId();
                        // The receipt item is saved before the yield so the id used as the
                        // inventory log record is the saved one.
                        stockFpo = getReceiptItemRepository().save(stockFpo);
                    }
                    // Converts from the TO item's UOM to the part's UOM; with no receipt item the
                    // quantity stays zero.
                    qtyStock = UOMUtil.convertQty(qtyStock, xoItemFpo.getUomId(), part.getUomID(), true);
                    String ref = "Received: TO ";
                    ref += xoFpo.getNum();
                    Tag dstTag = null;
                    // The originating tag holds the stock committed when the transfer was shipped;
                    // without it nothing can be yielded.
                    Tag srcTag = objectManager.getTag(originatingTagId, true);
                    if (srcTag == null) {
                        throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, originatingTagId));
                    }
                    // Tag choice: a positive tagId uses that tag; otherwise, when no tag number is
                    // given, the tag is looked up by location, part, tracking and the source tag's
                    // WO item. A positive tagNum with tagId 0 skips the lookup and builds a new
                    // tag with that number, for example 500.
                    if (tagId > 0) {
                        dstTag = objectManager.getTag(tagId);
                    } else if (tagNum <= 0) {
                        dstTag = objectManager.getTagByTracking(locationId, part.getID(), stockTracking, srcTag.getWOItemID());
                    }
                    // no existing tag found: create a new one based on the source tag
                    if (dstTag == null) {
                        // No tag number supplied, so the repository hands out the next one.
                        if (tagNum <= 0) {
                            tagNum = getTagRepository().getNextTagNum();
                        }
                        dstTag = new TagImpl();
                        // The new tag takes the source tag's tracking and WO links so the received
                        // stock keeps the same identity as what was shipped.
                        dstTag.setTracking(Util.cloneObject(srcTag.getTracking()));
                        dstTag.setNum(tagNum);
                        dstTag.setType(TagTypeConst.CHILD);
                        dstTag.setPartID(part.getID());
                        dstTag.setPartNumber(part.getNum());
                        dstTag.setQuantity(Quantity.ZERO);
                        dstTag.setQuantityCommitted(Quantity.ZERO);
                        dstTag.setLocation(objectManager.getLocationOld(locationId));
                        dstTag.setWOID(srcTag.getWOID());
                        dstTag.setWOItemID(srcTag.getWOItemID());
                    }
                    if (stockFpo != null) {
                        // Moves the committed quantity from the source tag into the destination
                        // tag and returns the id of the tag that received it, stored next on the
                        // receipt item.
                        tagId = logicInventory.yieldCommittedToNewTag(srcTag, dstTag,
                                qtyStock,ref, RecordTypeConst.RECEIPT_ITEM,
                                stockFpo.getId(), stockTracking, false, false, stockFpo.getDateReceived());
                        // Links the tracking to the receipt item with the part-UOM quantity so a
                        // void can delete it.
                        TrackingUtil.saveAssocTracking(stockTracking, qtyStock, RecordTypeConst.RECEIPT_ITEM, stockFpo.getId(), getEveModule());
                        stockFpo.setTagId(tagId);
                    }
                } else {
                    // Non-inventory parts are marked with type id 0 on the passed Part object;
                    // this changes the caller's object.
                    part.setTypeID(0);
                }
            }

            // Quantities stay in TO UOM; updateToItem only reads qtyInOrderUOM.
            MyQuantity stockQty = new MyQuantity();
            if (stockFpo != null) {
                stockQty.qtyInOrderUOM = stockFpo.getQty();
                stockQty.qtyInPartUOM  = stockFpo.getQty();
                // Saved again so the tag id set above is stored.
                stockFpo = getReceiptItemRepository().save(stockFpo);
            }
            if (stockQty.qtyInPartUOM.greaterThan(Quantity.ZERO)) {
                if (part != null) {
                    // A non-inventory line on a TO item already FULFILLED is zeroed so the
                    // fulfilled quantity does not grow further.
                    if (part.getTypeID()==0 && xoItemFpo.getStatusId()==TOItemStatusConst.FULFILLED.getId()) {
                        stockQty.qtyInOrderUOM = Quantity.ZERO;
                        stockQty.qtyInPartUOM = Quantity.ZERO;
                    }
                }
                // Adds the quantity to the TO item, recomputes its status and date, and updates
                // the transfer order status.
                updateToItem(xoItemFpo, stockQty, stockFpo);
            }
        } catch (IncompatibleLocationException ile) {
            throw new FBException(-16631488, new String[] {ile.getClass().getName()},ile);
        } catch (DuplicateSerialNumberException dsne) {
            throw new FBException(-16631491,new String[] {dsne.getMessage()}, dsne);
		} catch (FbiRuntimeException e) {
			throw e;
        } catch (Exception e) {
            FBLogger.error(e.getMessage(),e);
            throw new FBException(e);
        }
    }

    public void receiveDropShipPo(
            ReceiptItemFpo stockFpo, Tracking stockTracking,
            PurchaseOrderItemFpo poItemFpo, Part part) throws FBException
    {
        // Only FbiException is wrapped; an FBException thrown inside reaches the caller as it is.
        try {
            if (poItemFpo == null) {
                throw new FBException(1);
            }
            // Same status rule as receivePo: only inventory parts with a non-zero id are blocked
            // when the PO item is FULFILLED or higher.
            if (poItemFpo.getStatusId() >= POItemStatusConst.FULFILLED.getId() && part != null && part.getID() != 0) {
                if (part.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                    throw new FBException(13, new String[] {POItemStatusConst.getConstant(poItemFpo.getStatusId()).toString()});
                }
            }
            MyQuantity stockQty = new MyQuantity();
            // Nothing is fulfilled, posted or updated when no receipt item is passed.
            if (stockFpo != null) {
                stockQty.qtyInOrderUOM = stockFpo.getQty();
                stockQty.qtyInPartUOM  = stockFpo.getQty();
                // Finds the sales order items linked to this PO item: link type 10, with the PO
                // item as record 2 and each SO item id taken from record 1.
                List<ObjectToObjectFpo> soList = getObjectToObjectRepository().
                        findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(),poItemFpo.getId(), 10);
                for (ObjectToObjectFpo objectToObjectFpo: soList ) {
                    SalesOrderItemFpo salesOrderItemFpo = getSalesOrderItemRepository().findById(objectToObjectFpo.getRecordId1());
                    // The fulfillment date prefers the billed date and falls back to the received
                    // date.
                    Date dateFulfilled = null;
                    if (stockFpo.getDateBilled() != null) {
                        dateFulfilled = stockFpo.getDateBilled();
                    } else {
                        dateFulfilled = stockFpo.getDateReceived();
                    }
                    salesOrderItemFpo.setDateLastFulfillment(dateFulfilled);
                    // Two conversions, PO UOM to part UOM and then part UOM to SO item UOM. For
                    // example, 2 cases of 12 become 24 each, and then 24 each on an SO item sold
                    // in each. Part must not be null here.
                    Quantity qtyForSOItem = UOMUtil.convertQty(stockQty.qtyInPartUOM, poItemFpo.getUomId(), part.getUomID(), true);
                    qtyForSOItem = UOMUtil.convertQty(qtyForSOItem, part.getUomID(), salesOrderItemFpo.getUomId(), true);
                    Quantity qtyOriginallyFulfilled = salesOrderItemFpo.getQtyFulfilled();
                    // When the SO item had nothing fulfilled yet, its total cost starts from zero,
                    // so it then holds only costs added by receipts.
                    if (qtyOriginallyFulfilled.isZero()) salesOrderItemFpo.setTotalCost(Money.ZERO);
                    salesOrderItemFpo.setQtyFulfilled(qtyOriginallyFulfilled.add(qtyForSOItem));
                    // FULFILLED when the new fulfilled quantity reaches the quantity to fulfill,
                    // else PARTIAL. For example, 4 fulfilled plus 6 against 10 gives FULFILLED.
                    if (salesOrderItemFpo.getQtyToFulfill().lessThanOrEqualTo(salesOrderItemFpo.getQtyFulfilled())) {
                        salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                    } else {
                        salesOrderItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
                    }
                    // Each linked SO item has the receipt item's full landed total cost added to
                    // its total cost, and the same amount goes into the fulfilled event.
                    Money totalCost = stockFpo.getLandedTotalCost();
                    salesOrderItemFpo.setTotalCost(salesOrderItemFpo.getTotalCost().add(totalCost));
                    salesOrderItemFpo = getSalesOrderItemRepository().save(salesOrderItemFpo);
                    logicSalesOrder.fireSoItemFulfilled(salesOrderItemFpo.getId(), qtyForSOItem,totalCost,
                        stockFpo.getId(), stockFpo.getRefNo(), dateFulfilled, 0, stockFpo.getReceiptId());
                    // Unless the system property says otherwise, the shipping-type items of the
                    // same SO are marked fulfilled as well.
                    if (! SystemPropertyConst.SHIP_DONT_FULFILL_SHIPPING_ITEM.getBoolean())  {
                        fulfillShippingItems(salesOrderItemFpo.getSoId(),stockFpo.getReceiptId());
                    }
                    // The SO status is recomputed after its items are saved, so it sees the new
                    // item statuses.
                    logicSalesOrder.updateStatus(salesOrderItemFpo.getSoId());
                }
                // Tracking is linked using the receipt quantity as given, in PO UOM.
                TrackingUtil.saveAssocTracking(stockTracking, stockQty.qtyInPartUOM, RecordTypeConst.RECEIPT_ITEM, stockFpo.getId(), getEveModule());
                stockFpo = getReceiptItemRepository().save (stockFpo);
                // The unposted post-SO record for this receipt is recalculated and saved after all
                // linked SO items have been updated.
                PostSoFpo postSoFpo = getPostSoRepository().findUnPostedByReceiptId(stockFpo.getReceiptId(),null);
                logicAccounting.calculateInvoice (postSoFpo);
                getPostSoRepository().save(postSoFpo);
            }

            if (stockQty.qtyInPartUOM.greaterThan(Quantity.ZERO)) {
                // Part must not be null on this path; type 0 with a FULFILLED PO item zeroes the
                // quantities before the PO item update.
                if (part.getTypeID()==0 && poItemFpo.getStatusId()==POItemStatusConst.FULFILLED.getId()) {
                    stockQty.qtyInOrderUOM = Quantity.ZERO;
                    stockQty.qtyInPartUOM = Quantity.ZERO;
                }
                updatePoItem(poItemFpo, stockQty, stockFpo);

            }
        } catch (FbiException e) {
            throw new FBException(e);
        }
    }

    private void fulfillShippingItems (int soId, int receiptId) throws FBException
    {
        // Each shipping item on the sales order is set fully fulfilled, with the fulfilled
        // quantity equal to the quantity to fulfill.
        for (SalesOrderItemFpo soItem: getSalesOrderItemRepository().getShippingSoItems(soId)) {
            soItem.setStatusId(SOItemStatusConst.FULFILLED.getId());
            // The date is the current time, not the receipt's date.
            Date dateLastFulfillment = new Date ();
            soItem.setDateLastFulfillment(dateLastFulfillment);
            soItem.setQtyFulfilled(soItem.getQtyToFulfill());
            soItem = getSalesOrderItemRepository().save(soItem);
            // Fires the fulfilled event with the item's full quantity and total cost and the
            // receipt id.
            logicSalesOrder.fireSoItemFulfilled(soItem.getId(), soItem.getQtyToFulfill(), soItem.getTotalCost(),
                soItem.getId(), dateLastFulfillment ,0, receiptId);
        }
    }

    public void receivePo(
            ReceiptItemFpo stockFpo, Tracking stockTracking,
            PurchaseOrderItemFpo poItemFpo, Part part, long tagId, long tagNum) throws FBException
    {
        // Location, duplicate-serial and all other exceptions are converted to FBException; the
        // general case is logged first.
        try {
            if (poItemFpo == null) {
                throw new FBException(1);
            }

			// The status check uses the receipt item's status: with no receipt item, or a status
			// id of 30 or more, nothing is blocked. Otherwise inventory parts with a non-zero id
			// fail with code 13 and the PO item's status name.
			boolean isStatusValid = ((stockFpo == null) || (stockFpo.getStatusId() >= 30));
			if (!isStatusValid && (part != null && part.getID() != 0)) {
                if (part.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                    throw new FBException(13, new String[] {POItemStatusConst.getConstant(poItemFpo.getStatusId()).toString()});
                }
            }

            // PO item UOM, used to convert the unit cost into the part's UOM.
            int uomId = poItemFpo.getUomId();
            MyQuantity stockQty = null;
            // Unit cost per PO UOM is the landed total cost divided by the receipt quantity. For
            // example, 120.00 for 10 cases gives 12.00 per case.
            Money unitCost = stockFpo.getLandedTotalCost().divide(stockFpo.getQty());

            if (part != null) {
                if (part.getID() > 0) {
                    // Converts the unit cost into the part's UOM; with 12 each to a case, 12.00
                    // per case becomes 1.00 each. A null result means no conversion rule and stops
                    // the receipt.
                    unitCost = UOMUtil.convertMoney (unitCost,uomId,part.getUomID(),true);
                    if (unitCost == null) {
                        throw new FBException ("No conversion rule from " + UOMUtil.getUom(uomId,true).getNameAndCode() + " to " +
                            part.getUOM().getName() + ".");
                    }

                    // commitDetails converts the quantity, receives inventory parts into a tag and
                    // returns both quantities; non-inventory parts with an id get quantities but
                    // no stock movement.
                    stockQty = commitDetails (stockFpo, stockTracking,
                        OrderTypeConst.PO.getId(),unitCost,part,tagId, tagNum);
                }
                else {
                    // Part id 0 has no inventory, so the quantities are taken straight from the
                    // receipt and the receipt item is saved.
                    part.setTypeID(0);
                    stockQty = new MyQuantity();
                    stockQty.qtyInOrderUOM = stockFpo.getQty();
                    stockQty.qtyInPartUOM  = stockFpo.getQty();
                    stockFpo = getReceiptItemRepository().save(stockFpo);
                }
            }

            // When part is null, stockQty stays null and the PO item is not updated.
            if (stockQty != null && stockQty.qtyInPartUOM.greaterThan(0)) {
                // PO item update is done only for a PO item that has an id.
                if (poItemFpo.getId()>0) {
                    // A part with no type, or type 0, on a PO item already FULFILLED is zeroed so
                    // fulfilled does not exceed the order.
                    if (part.getType() == null || part.getTypeID() == 0) {
                        if (poItemFpo.getStatusId() == POItemStatusConst.FULFILLED.getId()) {
                            stockQty.qtyInOrderUOM = Quantity.ZERO;
                            stockQty.qtyInPartUOM = Quantity.ZERO;
                        }
                    }

                    updatePoItem(poItemFpo, stockQty,stockFpo);
                }
            }
        } catch (IncompatibleLocationException ile) {
            throw new FBException(-16631488, new String[] {ile.getClass().getName()},ile);
        } catch (DuplicateSerialNumberException dsne) {
            // The duplicate serial is also put into the exception's message text, besides its
            // argument.
            FBException fbException = new FBException(-16631491, new String[] {dsne.getMessage()}, dsne);
            fbException.setMessage("Duplicate serial number: " + dsne.getMessage());
            throw fbException;
        } catch (Exception e) {
			FBLogger.error(e.getMessage(),e);
            throw new FBException(e);
        }
    }

    public void receiveSo(
            ReceiptItemFpo stockFpo, Tracking stockTracking,
            SalesOrderItemFpo soItemFpo, Part part, long tagId, long tagNum)
            throws FBException {
        // All exceptions are mapped to FBException; location and duplicate-serial problems get
        // their specific codes.
        try {
            if (soItemFpo == null) {
                throw new FBException(1);
            }
            // Inventory parts with a non-zero id cannot be received against an SO item already
            // FULFILLED or higher.
            if ((soItemFpo.getStatusId() >= SOItemStatusConst.FULFILLED.getId() && part != null && part.getID() != 0 )) {
                if (part.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                    SOItemStatusConst s = SOItemStatusConst.getConstant(soItemFpo.getStatusId());
                    throw new FBException(13, new String[] {s.getName()});
                }
            }
            int uomId = soItemFpo.getUomId();
            // Defaults to the SO item's own unit cost, which is kept when the cost can be edited.
            Money unitCost = soItemFpo.getUnitCost();
            if (part != null) {
                //Only get the unitCost from costManager if the cost of the soItem cannot be edited
                if (part.getID() != 0 && !SOItem.ableToEditCost(soItemFpo.getTypeId(), part.getTypeID())) {
                    unitCost = costManager.getCurrentUnitCost( part.getID());
                    if (unitCost != null) {
                    	unitCost = unitCost.negate();
                    } else {
                        unitCost = UOMUtil.convertMoney(soItemFpo.getUnitPrice(), uomId, part.getUomID(), true);
                        if (unitCost == null) {
                            throw new FBException ("No conversion rule from " + UOMUtil.getUom(uomId,true).getNameAndCode() + " to " +
                                UOMUtil.getUom(part.getUomID(),true).getName() + ".");
                        }
                    }
                }
            }
            MyQuantity stockQty = null;
            if (part != null) {
                if (part.getID() != 0) {
                    // After commitDetails the receipt item is reloaded, because receive() saved a
                    // copy that holds the new tag id.
                    stockQty = commitDetails(stockFpo, stockTracking, OrderTypeConst.SO.getId(), unitCost, part, tagId, tagNum);
                    stockFpo = getReceiptItemRepository().findById(stockFpo.getId());
                }
                else {
                    // Part id 0: no stock moves, the quantities come from the receipt, and the
                    // part is marked type 0.
                    part.setTypeID(0);
                    stockQty = new MyQuantity();
                    if (stockFpo != null) {
                        stockQty.qtyInOrderUOM = stockFpo.getQty();
                        stockQty.qtyInPartUOM  = stockFpo.getQty();
                        stockFpo = getReceiptItemRepository().save(stockFpo);
                    }
                }
            }
            if (stockFpo != null) {
                if (stockQty != null && stockQty.qtyInPartUOM.greaterThan(Quantity.ZERO)) {
                    //This is so the receiptItem will have the correct billedTotalCost on it.
                    stockFpo.setBilledTotalCost(unitCost.multiply(stockQty.qtyInPartUOM));
                    stockFpo.setLandedTotalCost(stockFpo.getBilledTotalCost());
                    SalesOrderFpo soFpo = getSoRepository().findById(soItemFpo.getSoId());
                    // The multi-currency totals are converted from home currency with the sales
                    // order's currency rate.
                    stockFpo.setMcBilledTotalCost(UtilCurrency.convertFromHomeCurrency(stockFpo.getBilledTotalCost(), soFpo.getCurrencyRate()));
                    stockFpo.setMcLandedTotalCost(stockFpo.getMcBilledTotalCost());
                    stockFpo = getReceiptItemRepository().save(stockFpo);
                    // A MISC_CREDIT item is never zeroed; other items are zeroed when already
                    // FULFILLED and the part type is 0.
                    if (soItemFpo.getTypeId() != SOItemTypeConst.MISC_CREDIT.getId())
                        if (soItemFpo.getStatusId() == SOItemStatusConst.FULFILLED.getId() && part.getTypeID()==0) {
                            stockQty.qtyInOrderUOM = Quantity.ZERO;
                            stockQty.qtyInPartUOM = Quantity.ZERO;
                        }
                    // The part record is needed by updateSoItem to decide between cost
                    // accumulation and standard cost.
                    PartFpo partFpo = getPartRepository().findById(part.getID());
                    // The unit cost goes from part UOM to SO UOM, because updateSoItem multiplies
                    // it by the order-UOM quantity.
                    unitCost = UOMUtil.convertMoney(unitCost, part.getUomID(), soItemFpo.getUomId(), true);
                    updateSoItem(soItemFpo, partFpo, stockQty,unitCost, stockFpo, stockFpo.getReceiptId());
                }
            }
        } catch (IncompatibleLocationException ile) {
            throw new FBException(-16631488, new String[] {ile.getClass().getName()},ile);
        } catch (DuplicateSerialNumberException dsne) {
            throw new FBException(-16631491,new String[] {dsne.getMessage()}, dsne);
        } catch (Exception e) {
            throw new FBException(e);
		}
	}

    /**
     * Remove the landed cost from the cost layer and part cost of the receipt item.
     * @param detailFpo
     * @throws FbiException
     */
    public void voidTransitItemLandedCost(ReceiptItemFpo detailFpo) throws FbiException
    {
        // Only the landed part above the billed cost is removed. For example, landed 110.00 and
        // billed 100.00 remove 10.00; a zero difference returns with no change.
        Money removeCost = detailFpo.getLandedTotalCost().subtract(detailFpo.getBilledTotalCost());
        if (removeCost.isZero())
        {
            return;
        }
        // Looks for cost layers recorded against this receipt item that are still in ENTERED
        // status; with none, nothing is changed.
        List<CostLayerFpo> costLayerList = getCostLayerRepository().findAllByTableAndRecordId(RecordTypeConst.RECEIPT_ITEM.getId(), detailFpo.getId(),
                new Integer[]{CostLayerStatusConst.ENTERED.getId()},false);
        if (costLayerList.isEmpty())
        {
            return;
        }
        // Only the first matching layer is reduced, in both its original and current total cost.
        CostLayerFpo costLayer = costLayerList.get(0);
        costLayer.setOrgTotalCost(costLayer.getOrgTotalCost().subtract(removeCost));
        costLayer.setTotalCost(costLayer.getTotalCost().subtract(removeCost));
        getCostLayerRepository().save(costLayer);

        // The part's total cost is reduced by the same amount, so the part cost and the cost layer
        // stay in step.
        PartCostFpo partCostFpo = getPartCostRepository().findByPartId(detailFpo.getPartId());
        partCostFpo.setTotalCost(partCostFpo.getTotalCost().subtract(removeCost));
        getPartCostRepository().save(partCostFpo);


        Tag tag;
        // The log needs a tag: first the receipt item's tag, and if it is missing or has id 0, the
        // tag on the receipt item's ship item.
        tag = objectManager.getTag(detailFpo.getTagId());
        if (tag == null || tag.getTagID() == 0)
        {
            ShipItemFpo shipItem = getShipItemRepository().findById(detailFpo.getShipItemId());
            tag = objectManager.getTag(shipItem.getTagId().longValue());
            if (tag == null)
            {
                throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, shipItem.getTagId()));
            }
        }
        String logInfo = "VOID Landed Cost: Receipt " + detailFpo.getReceiptId() + ", Item " + detailFpo.getId();
        // Writes a zero-quantity inventory log with the same tag as source and destination,
        // recording a cost-only change against the receipt item.
        InventoryLog inventoryLog = new InventoryLog(getEveModule(), 15, logInfo);
        inventoryLog.getInventoryLogFpo().setChangeQty(Quantity.ZERO);
        inventoryLog.fillLog(tag, tag, null);
        inventoryLog.setTableInfo(RecordTypeConst.RECEIPT_ITEM.getId(), detailFpo.getId());
        inventoryLog.save();
    }


    /**
     * Move the received quantity back into the 'Transit' location and reset the receipt item.
     * The landed total cost is replaced with the billed total cost.
     */
    private void voidTransitItem(ReceiptItemFpo receiptItemFpo) throws FBException, FbiException
    {
        // Parts not found in the cache are left alone: the method returns before touching stock or
        // the receipt item.
        PartSearchImpl partSearch = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
        if (partSearch == null)
        {
            return;
        }
        // Gathers the receipt item's tracking, the tag the receipt went into, and the quantity in
        // part UOM used for every movement below.
        Tracking tracking = objectManager.getTracking(RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId());
        Tag tag = objectManager.getTag(receiptItemFpo.getTagId());
        Quantity qtyPartUom = UOMUtil.convertQty(receiptItemFpo.getQty(), receiptItemFpo.getUomId(), partSearch.getUOMId(), true);

        ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
        int motherLocationGroupId;
        String note = "";
        PurchaseOrderItemFpo poItemFpo = null;
        // The location group that owns the Transit location depends on the order type. TO receipts
        // use the TO's ship-to group when TO_TRANSIT_LG is 2 and the from group otherwise; PO
        // receipts use the receipt's group; other order types return without changes.
        switch (OrderTypeConst.getConstant(receiptFpo.getOrderTypeId()))
        {
            case TO:
                XoFpo xoFpo = getXoRepository().findById(receiptFpo.getXoId());
                switch (SystemPropertyConst.TO_TRANSIT_LG.getInt())
                {
                    case 2:
                        motherLocationGroupId = xoFpo.getShipToLGId();
                        break;
                    case 1:
                    default:
                        motherLocationGroupId = xoFpo.getFromLGId();
                        break;
                }
                note = "VOID: Receipt  " + receiptFpo.getId() + ", TO " + xoFpo.getNum();
                break;
            case PO:
                motherLocationGroupId = receiptFpo.getLocationGroupId();
                PurchaseOrderFpo poFpo = getPoRepository().findById(receiptFpo.getPoId());
                note = "VOID: Receipt  " + receiptFpo.getId() + ", PO " + poFpo.getNum();
                poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
                break;
            default:
                return;

        }
        // Outsourced PO items are reversed differently: their received stock may be a different
        // part from the one shipped out.
        boolean outsourcedPo = OrderTypeConst.getConstant(receiptFpo.getOrderTypeId()) == OrderTypeConst.PO && poItemFpo != null &&
        poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId();
        // The ship item's tag is where the stock returns. A ship item must exist for this receipt
        // item.
        ShipItemFpo shipItem = getShipItemRepository().findById(receiptItemFpo.getShipItemId());
        Tag destTag = null;
        if (shipItem.getTagId() > 0)
        {
            destTag = objectManager.getTag(shipItem.getTagId().longValue());
        }

        // With no usable transit tag, a location named "Transit" of the in-transit type is found
        // in the owning group, or created, and a new tag is built there.
        if (destTag == null || shipItem.getTagId() <= 0)
        {
            LocationFpo transitLocationFpo = null;
            List<LocationFpo> locations = getLocationRepository().findAllByType(LocationTypeConst.IN_TRANSIT.getId(),motherLocationGroupId);
            if (locations.size() > 0)
            {
                //must be "Transit"
                for (LocationFpo locationFpo : locations)
                {
                    // Matches the exact, case-sensitive name "Transit"; other in-transit locations
                    // in the group are ignored.
                    if (locationFpo.getName().equals("Transit"))
                    {
                        transitLocationFpo = locationFpo;
                        break;
                    }
                }
            }
            if (transitLocationFpo == null)
            {
                // The created location is inactive, not available, not pickable and not
                // receivable, and gets the next sort order and its own tag from logicLocation.
                transitLocationFpo = new LocationFpo();
                transitLocationFpo.setActiveFlag(false);
                transitLocationFpo.setCountedAsAvailable(false);
                transitLocationFpo.setDescription("This Location is used for storing Inventory that has been shipped by a Transfer Order. " +
                "It holds the inventory between Shipping from one Location and receiving into the new Location.");
                transitLocationFpo.setLocationGroupId(motherLocationGroupId);
                transitLocationFpo.setName("Transit");
                transitLocationFpo.setPickable(false);
                transitLocationFpo.setReceivable(false);
                transitLocationFpo.setSortOrder(logicLocation.getNextSortOrder(motherLocationGroupId));
                transitLocationFpo.setTypeId(LocationTypeConst.IN_TRANSIT.getId());
                transitLocationFpo = getLocationRepository().save(transitLocationFpo);
                logicLocation.createTag(transitLocationFpo.getId());
            }
            if (tag != null)
            {
                // The new tag copies the receipt tag but keeps only its common tracking items;
                // with no receipt tag, a blank tag flagged serialized to match the part is used.
                destTag = Util.cloneObject(tag);
                Tracking destTracking = new TrackingImpl();
                destTracking.setTrackingItemList(destTag.getTracking().getCommonTrackingItems());
                destTag.setTracking(destTracking);
            }
            else
            {
                destTag = new TagImpl();
                destTag.setSerializedFlag(partSearch.isSerialized());
            }
            // Outsourced stock goes back to transit as the original PO part, the one that was
            // shipped out.
            if (outsourcedPo)
            {
                destTag.setPartID(poItemFpo.getPartId());
            }
            else
            {
                destTag.setPartID(receiptItemFpo.getPartId());
            }
            // The id is reset to 0 and a new tag number assigned so the copy does not carry the
            // receipt tag's identity.
            destTag.setTagID(0L);
            destTag.setNum(getTagRepository().getNextTagNum());
            destTag.setQuantity(Quantity.ZERO);
            destTag.setQuantityCommitted(Quantity.ZERO);
            destTag.setLocation(objectManager.getLocationOld(transitLocationFpo.getId()));
            logicInventory.saveTag(destTag,true);
            // The ship item now points at the transit tag, so later voids of the same receipt item
            // find it.
            shipItem.setTagId(destTag.getTagID());
            getShipItemRepository().save(shipItem);
        }

        // Reverses an outsourced conversion. The outsourced part leaves the receipt tag, and the
        // original part is received into transit at the outsourced cost and committed again.
        if (outsourcedPo && poItemFpo.getPartId() != poItemFpo.getOutsourcedPartId())
        {
            List<CostLayerFpo> costLayerList = null;
            if (tag == null) {
                // The conversion cannot be reversed without the tag holding the outsourced part.
                throw new FBException("Unable to void receipt item. Cannot find part " +
                    CacheListType.PART.getFbData(poItemFpo.getPartId()).getNumber());
            }
            // Cost layers are looked up against the PO item, where the conversion receipt recorded
            // them, in ENTERED status only.
            costLayerList = getCostLayerRepository().findAllByTableAndRecordId(
                    RecordTypeConst.PO_ITEM.getId(), receiptItemFpo.getPoItemId(),
                    new Integer[]{CostLayerStatusConst.ENTERED.getId()}, false);
            if (costLayerList.isEmpty()) {
                throw new FBException("Unable to void receipt item. Cost layer has been consumed.");
            }

            // check if cost layer is open and matches exactly
            CostLayerFpo matchingCostLayerFpo = null;
            // The layer must be untouched and match the receipt exactly. For example, original
            // quantity 24, current 24 and original cost 48.00 match a receipt of 24 at outsourced
            // cost 48.00; after 4 are sold, current is 20 and the void fails.
            for (CostLayerFpo costLayerFpo: costLayerList) {
                if (costLayerFpo.getOrgQty().equals(costLayerFpo.getQty()) && costLayerFpo.getOrgQty().equals(qtyPartUom)
                        && costLayerFpo.getOrgTotalCost().equals(receiptItemFpo.getOutsourcedCost())) {
                    matchingCostLayerFpo =costLayerFpo;
                    break;
                }
            }
            if (matchingCostLayerFpo == null) {
                throw new FBException("Unable to void receipt item. Cost layer has been consumed.");
            }
            //void the cost layer.
            matchingCostLayerFpo.setStatusId(CostLayerStatusConst.VOID.getId());
            // The matched layer is saved as VOID so it no longer counts toward cost.
            getCostLayerRepository().save(matchingCostLayerFpo);

            PartCostFpo partCostFpo = getPartCostRepository().findByPartId(receiptItemFpo.getPartId());
            // The part cost is reduced by the receipt quantity in part UOM and by the outsourced
            // cost, reversing what the conversion receipt added.
            partCostFpo.setQty(partCostFpo.getQty().subtract(qtyPartUom));
            // Removes the outsourced cost that the conversion receipt added to the part's total
            // cost.
            partCostFpo.setTotalCost(partCostFpo.getTotalCost().subtract(receiptItemFpo.getOutsourcedCost()));
            getPartCostRepository().save(partCostFpo);

            //Now adjust out the inventory.
            logicInventory.removeInventory(tag,qtyPartUom,tracking.getSerialList(),note, 15,
                new Date(), RecordTypeConst.RECEIPT_ITEM.getId(), receiptItemFpo.getId(),false);

            //Now back into the part ID
            Money cost = receiptItemFpo.getOutsourcedCost();
            // The original part's quantity comes from the receipt quantity in PO UOM, converted to
            // that part's UOM.
            PartSearchImpl originalPart = CacheListType.PART.getFbData(poItemFpo.getPartId());
            Quantity qtyOriginalPart = UOMUtil.convertQty (receiptItemFpo.getQty(),poItemFpo.getUomId(),originalPart.getUOMId(), true);
            logicInventory.receive(destTag ,qtyOriginalPart, cost,tracking.getSerialList(), note,
                RecordTypeConst.RECEIPT_ITEM.getId(),receiptItemFpo.getId(),new Date());
            // Committing again in the transit tag returns the stock to the committed state it was
            // in before the receipt.
            logicInventory.commitInventory(destTag,qtyOriginalPart,0,tracking);

        }
        else  if (tag != null)
        {
            // Normal case: the received quantity and serials move from the receipt tag to the
            // transit tag, and are then committed there.
            logicInventory.yieldResult (
                tag, destTag,tracking.getSerialList(), qtyPartUom,-1, note,
                RecordTypeConst.RECEIPT_ITEM.getId(),receiptItemFpo.getId(), null);
            logicInventory.commitInventory (destTag, qtyPartUom, 0, tracking);
        }
        else
        {
            // No receipt tag: the stock is recreated in the transit tag. A scrap event is fired
            // with the group's qbClassId and the negated landed cost, then the tag is adjusted to
            // its current quantity plus the void quantity. For example, 5 in transit plus 3 gives
            // 8.
            LocationGroupFpo motherLocationGroup = getLocationGroupRepository().findById(motherLocationGroupId); //location group
            int qbClassId = motherLocationGroup.getQbClassId();
            Money totalCost = receiptItemFpo.getLandedTotalCost().negate();
            fireScrap(partSearch.getId(), qtyPartUom, totalCost, qbClassId);
            logicInventory.adjust(destTag, qtyPartUom.add(destTag.getQuantity()), tracking.getSerialList(),
                note, 64, totalCost,
                new Date(), RecordTypeConst.RECEIPT_ITEM.getId(), receiptItemFpo.getId());

            logicInventory.commitInventory (destTag, qtyPartUom, 0, tracking);
        }
        // Resets the receipt item to status 10 and type 1, clears its receiving fields and returns
        // landed cost to billed. The item is not saved here; voidReceipt saves it afterward.
        receiptItemFpo.setStatusId(10);
        receiptItemFpo.setTypeId(1);
        receiptItemFpo.setDateReceived(null);
        receiptItemFpo.setReason(null);
        receiptItemFpo.setResponsibilityId(0);
        receiptItemFpo.setTagId(0L);
        receiptItemFpo.setLandedTotalCost(receiptItemFpo.getBilledTotalCost());
    }

    /**
     * Void the received run for the Receipt Detail passed.
     * @throws FBException
     */
    public void voidReceipt(ReceivingInfo receivingInfo) throws FBException {

        // FbiException and FBException from the steps below are wrapped once more in a new
        // FBException.
        try {
            // Failures are reported by throwing FBException with the message for their VOID_*
            // code.
            receivingInfo.setStatus(VOID_SUCCESS);
            ReceiptFpo receiptFpo = receivingInfo.getReceiptFpo();

            if (receiptFpo == null) { throw new FBException(1); }

            ReceiptItemFpo rejectRec = null;
            rejectRec = receivingInfo.getRejectDetailFPO();
            // A reject record is simply removed, with its tracking links; no inventory or order
            // item changes happen.
            if (rejectRec != null) {
                TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.RECEIPT_ITEM, rejectRec.getId(), getEveModule());
                getReceiptItemRepository().delete(rejectRec);
                return;
            }

            int orderUomId = 0;
            XoItemFpo xoItemFpo = null;
            SalesOrderItemFpo salesOrderItemFpo = null;
            PurchaseOrderItemFpo poItemFpo = null;

            // Picks the order item and its UOM by order type. Other types leave every item null
            // and the UOM 0.
            switch (OrderTypeConst.getConstant(receiptFpo.getOrderTypeId())) {
                case TO:
                    xoItemFpo = receivingInfo.getTOItemFPO();
                    orderUomId = xoItemFpo.getUomId();
                    break;
                case PO:
                    poItemFpo = receivingInfo.getPOItemRecord();
                    orderUomId = poItemFpo.getUomId();
                    break;
                case SO:
                    salesOrderItemFpo = receivingInfo.getSOItemFPO();
                    orderUomId = salesOrderItemFpo.getUomId();
                    break;
                default:
                    break;
            }

            // Without a stock record both quantities stay zero, and the negated update at the end
            // still runs with zero.
            MyQuantity stockQty = new MyQuantity();
            ReceiptItemFpo stockRec = receivingInfo.getStockDetailFPO();
            PartFpo partFpo = null;

            if (stockRec != null) {
                stockQty.qtyInOrderUOM = stockRec.getQty();
                // Receipt items with no part use a new empty PartFpo, so the part checks below see
                // no id.
                if (stockRec.getPartId() > 0) {
                    partFpo = getPartRepository().findById(stockRec.getPartId());
                }else {
                    partFpo = new PartFpo();
                }
                if (partFpo != null) {
                    if (partFpo.getId() > 0) {
                        // Voids in part UOM; with no part id, the order-UOM quantity is used
                        // unchanged.
                        stockQty.qtyInPartUOM = UOMUtil.convertQty(stockQty.qtyInOrderUOM, orderUomId, partFpo.getUomId(), true);
                    } else {
                        stockQty.qtyInPartUOM = stockQty.qtyInOrderUOM;
                    }
                    // Inventory parts must pass the cost-layer check unless this is a TO receipt
                    // with zero landed cost. Outsourced PO items skip it because voidTransitItem
                    // checks their layer itself.
                    if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId() && partFpo.getId() >0) {
                        if (xoItemFpo == null || stockRec.getLandedTotalCost().greaterThan(0)) {
                            if ((poItemFpo == null || poItemFpo.getTypeId() !=  POItemTypeConst.OUT_SOURCED.getId()) && ! costManager.isVoidable(stockRec.getId())) {
                                throw new FBException(getVoidErrorMessage(VOID_FAILURE_QTY_SOLD_FROM_CL));
                            }
                        }
                    }
                    // Non-inventory PO items that have linked SO items (link type 10) cannot be
                    // voided and get the same message.
                    if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId() && poItemFpo != null) {
                        List<ObjectToObjectFpo> dropShipList = getObjectToObjectRepository().
                        findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(), poItemFpo.getId(), 10);
                        if (!Util.isEmpty(dropShipList)) {
                            throw new FBException(getVoidErrorMessage(VOID_FAILURE_QTY_SOLD_FROM_CL));
                        }
                    }
                    Tag tag = objectManager.getTag(stockRec.getTagId());
                    // Stock can be taken back only from a tag that still exists. For example,
                    // voiding 10 fails when only 7 are available in that tag.
                    if (tag != null && tag.getTagID() != 0) {
                        if (stockQty.qtyInPartUOM.greaterThan(tag.getQuantityAvailable())) {
                            throw new FBException(getVoidErrorMessage(VOID_FAILURE_INS_QTY));
                        }

                        receivingInfo.setStatus(VOID_SUCCESS);
                        ArrayList<SerialBox> stockSerials = null;
                        // Serials come from the ReceivingInfo tracking; only the first number in
                        // each box is looked up by number, part and tracking type, and each must
                        // still be in inventory and not committed.
                        if (tag.isSerialized()) {
                            stockSerials = new ArrayList<SerialBox>();
                            for (SerialBox serial :  receivingInfo.getStockTracking().getSerialList()) {
                                SerialNum serialNum = serial.getSerialList().get(0);
                                SerialFpo serialFpo = getSerialRepository().findByNumberPartAndType(serialNum.getSerialNum(), tag.getPartID(), serialNum.getPartTrackingID());
                                SerialBox serialBox = objectManager.getSerialBox(serialFpo);
                                if (serialBox == null) {
                                    throw new FBException(getVoidErrorMessage(VOID_FAILURE_SER_NOT_FOUND));
                                }
                                if (serialBox.isCommitted()) {
                                  throw new FBException(getVoidErrorMessage(VOID_FAILURE_SERIAL_NUM_COMMITTED));
                                }
                                stockSerials.add(serialBox);
                              }
                        }

                        String note = "VOID: Receipt ";
                        note += receiptFpo.getId();
                        // Picks how stock is reversed. TO receipts and outsourced PO items go back
                        // to transit with their landed cost removed. Other PO receipts are
                        // adjusted out at the rounded landed cost, and SO receipts are adjusted
                        // out without a cost.
                        switch (OrderTypeConst.getConstant(receiptFpo.getOrderTypeId()))
                        {
                            case TO:
                                voidTransitItemLandedCost(stockRec);
                                voidTransitItem(stockRec);
                                break;
                            case PO:
                                //Outsourced items are voided by moving them back into transit.
                                if (poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId())
                                {
                                    voidTransitItemLandedCost(stockRec);
                                    voidTransitItem(stockRec);
                                }
                                else
                                {
									Money totalCost = stockRec.getLandedTotalCost().round();
									logicInventory.adjust (tag, stockQty.qtyInPartUOM, stockSerials, note, 15,
											totalCost, null, RecordTypeConst.RECEIPT_ITEM.getId(), stockRec.getId());
									// After the adjustment, landed totals in home and
									// multi-currency revert to the billed totals.
									stockRec.setLandedTotalCost(stockRec.getBilledTotalCost());
									stockRec.setMcLandedTotalCost(stockRec.getMcBilledTotalCost());
                                }
                                break;
                            case SO:
								logicInventory.adjust (tag, stockQty.qtyInPartUOM, stockSerials, note, 15,
										RecordTypeConst.RECEIPT_ITEM.getId(), stockRec.getId());
								break;
                            default:
                                break;
                        }
                        // Clears tracking links, tag, location and received date, then saves and
                        // puts the saved record back on the ReceivingInfo.
                        TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.RECEIPT_ITEM, stockRec.getId(), getEveModule());
                        stockRec.setTagId(0L);
                        stockRec.setLocationId(0);
                        stockRec.setDateReceived(null);
                        stockRec = getReceiptItemRepository().save(stockRec);
                        receivingInfo.setStockDetailFPO(stockRec);
                    }
                    else {
                      // A receipt that pointed at a tag that no longer exists cannot be voided.
                      // One with tag id 0 is just cleared and saved.
                      if (stockRec.getTagId()!=0) { throw new FBException(getVoidErrorMessage(VOID_FAILURE_TAG_GONE)); }

                      stockRec.setTagId(0L);
                      stockRec.setLocationId(0);
                      stockRec.setDateReceived(null);
                      stockRec = getReceiptItemRepository().save(stockRec);
                      receivingInfo.setStockDetailFPO(stockRec);
                    }

                    /*
                     * Reset the fulfillment of drop ship items when the receipt is voided.
                     */
                    if (receiptFpo.getOrderTypeId() == OrderTypeConst.PO.getId()) {
                        // For drop-ship POs, every linked SO item is fully reset: fulfilled
                        // quantity zero, no date, PICKING status. Receipts other than this one are
                        // not taken into account.
                        PurchaseOrderFpo poFpo = getPoRepository().findById(poItemFpo.getPoId());
                        if (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
                            List<ObjectToObjectFpo> soList = getObjectToObjectRepository().
                            findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(), poItemFpo.getId(), 10);
                            for (ObjectToObjectFpo objectToObjectFpo: soList) {
                                SalesOrderItemFpo soItemFpo = getSalesOrderItemRepository().findById(objectToObjectFpo.getRecordId1());
                                soItemFpo.setDateLastFulfillment(null);
                                soItemFpo.setQtyFulfilled(Quantity.ZERO);
                                soItemFpo.setStatusId(SOItemStatusConst.PICKING.getId());
                                soItemFpo = getSalesOrderItemRepository().save(soItemFpo);
                                logicSalesOrder.updateStatus(soItemFpo.getSoId());
                            }
                        }
                    }
                }
            }
            // Negating makes the update methods subtract. For example, voiding 5 from a PO item
            // with 12 fulfilled leaves 7.
            stockQty.negate();
            switch (OrderTypeConst.getConstant(receiptFpo.getOrderTypeId())) {
                case TO:
                    updateToItem(xoItemFpo, stockQty, stockRec);
                    break;
                case PO:
                    updatePoItem(poItemFpo, stockQty, stockRec);
                    // updatePoItem stamps the current date when the quantity is negative, so a PO
                    // item back at zero gets its date cleared and saved again.
                    if (poItemFpo.getQtyFulfilled().isZero()) {
                        poItemFpo.setDateLastFulfillment(null);
                        getPoItemRepository().save(poItemFpo);
                    }

                    break;
                case SO:

                    // The current unit cost is taken in part UOM and converted to SO UOM for
                    // updateSoItem. partFpo is only set when a stock record exists.
                    Money unitCost = costManager.getCurrentUnitCost(
                            new PartSearchImpl(partFpo, UOMUtil.getUom(partFpo.getUomId(), true).getCode()));
                    unitCost = UOMUtil.convertMoney(unitCost, partFpo.getUomId(), salesOrderItemFpo.getUomId(), true);
                    updateSoItem(salesOrderItemFpo, partFpo, stockQty,unitCost, stockRec, receiptFpo.getId());

                    break;
                default:
                    break;
            }
        } catch (FBException | FbiException e) {
            throw new FBException(e);
        }
    }

    /**
     * Commit the quantity based on different criteria
     */
    private MyQuantity commitDetails(ReceiptItemFpo detailFpo, Tracking tracking,
                                     int orderTypeId,
                                     Money unitCost, Part part, long tagId, long newTagNum)
            throws Exception {

        // Quantities stay zero when there is no receipt item or its quantity is not positive, and
        // nothing is received.
        MyQuantity qty = new MyQuantity();

        if (detailFpo != null && detailFpo.getQty().greaterThan(Quantity.ZERO)) {
            qty.qtyInOrderUOM = detailFpo.getQty();
            // Converts the receipt quantity from the receipt item's UOM to the part's UOM.
            qty.qtyInPartUOM =  UOMUtil.convertQty(qty.qtyInOrderUOM, detailFpo.getUomId(), part.getUomID(), true);

            // A negative converted quantity is treated as a missing conversion factor.
            if (qty.qtyInPartUOM.lessThan(Quantity.ZERO)){
                throw new FBException( "Unable to find a conversion factor for part " +
                		part.getNum() );
			}
          // Only inventory parts reach receive(); the total cost passed is unit cost times
          // part-UOM quantity. For example, 1.00 times 24 gives 24.00.
          if (part.getType() == PartTypeConst.INVENTORY) {
            receive(part, orderTypeId, detailFpo, unitCost.multiply(qty.qtyInPartUOM), qty.qtyInPartUOM, tracking, tagId, newTagNum);
          }
        }

        return qty;
    }

    /**
     * Do the receiving with different qty
     */
    private void receive (Part part, int orderTypeId,
                                        ReceiptItemFpo detail, Money totalCost, Quantity qty, Tracking tracking, long tagId, long newTagNum)
            throws Exception {

        // The receipt location must be in the location cache and active before any tag is chosen.
        LocationSearch location =  CacheListType.LOCATION.getFbData(detail.getLocationId());
        if (location == null) {
            throw new FBException("Not a valid location.");
        }
        if (!location.isActive()) {
            throw new FBException("Location not an active location.");
        }
        Tag tag = null;
        // A given tag must exist, hold the same part and accept this tracking; otherwise the
        // receipt stops before any stock moves.
        if (tagId > 0) {
            tag = objectManager.getTag(tagId);
            if ( tag == null )	{
      			throw new FbiException(FbiMessage.TAG_NOT_FOUND,
      					UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
      		}
            if (tag.getPartID() != part.getID()) {
                throw new FBException("The selected tag contains a different part.");
            }
            if (!tag.isCompatible(tracking, part.getID())) {
                throw new IncompatibleLocationException("The given tag is not compatible.");
            }
        } else  {
            // A requested new tag number must not already be in use.
            if (newTagNum > 0 && !getTagRepository().isTagNumUnique (0L,newTagNum)) {
                throw new DuplicateTagNumberException("The specified tag number: " + newTagNum + " already exists.");
            }
            // Without a requested number, an existing tag at the location with matching tracking
            // is reused, searched with WO item id -1.
            if (newTagNum <= 0) {
                tag = objectManager.getTagByTracking(detail.getLocationId(),
                        detail.getPartId(),
                        tracking, -1); //last parameter is the WO item id.
            }
            if (tag == null) {
                tag = new TagImpl();
                // A new child tag uses the requested number if there is one, otherwise the next
                // free number, and takes the receipt's tracking object.
                tag.setNum(newTagNum > 0 ? newTagNum : getTagRepository().getNextTagNum());
                tag.setPartID(part.getID());
                tag.setPartNumber(part.getNum());
                tag.setType(TagTypeConst.CHILD);
                tag.setLocation(objectManager.getLocationOld(detail.getLocationId()));
                tag.setSerializedFlag(part.isSerialized());
                tag.setTracking(tracking);
            }
        }
        // Serialized parts need a non-empty serial list; the count is not compared with the
        // quantity here.
        if ((part.isSerialized() && (tracking.getSerialList() == null || tracking.getSerialList().isEmpty()))) {
            throw new IllegalArgumentException("Invalid number of serial numbers: " +
                                               "Found: " + 0 + " Expected: " + qty);
        } else {
             StringBuilder num = new StringBuilder();
            // Builds the reference text for the inventory log. Sales orders also flip the total
            // cost sign, undoing the negation done in receiveSo.
            switch (OrderTypeConst.getConstant(orderTypeId))
            {
                case PO:
                    PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(detail.getPoItemId());
                    num.append("PO ").append(
                            getPoRepository().findById(poItemFpo.getPoId()).getNum());
                    break;
                case SO:
                    SalesOrderItemFpo soItemFpo = getSalesOrderItemRepository().findById(detail.getSoItemId());
                    num.append("SO ").append(
                            getSoRepository().findById(soItemFpo.getSoId()).getNum());
                    totalCost = totalCost.multiply(-1.0);
                    break;
                default:
                    break;
            }
            num.append (", Receipt Item ").append(detail.getId());
            // Stock is received at the rounded total cost and logged against the receipt item with
            // its received date.
            logicInventory.receive(tag, qty, totalCost.round(), tracking.getSerialList(), num.toString(),
                    RecordTypeConst.RECEIPT_ITEM.getId(),detail.getId(), detail.getDateReceived());
            // The tag id is stored and the receipt item saved before tracking is linked to it with
            // the received quantity.
            detail.setTagId (tag.getTagID());
            detail = getReceiptItemRepository().save(detail);
            TrackingUtil.saveAssocTracking(tracking, qty, RecordTypeConst.RECEIPT_ITEM, detail.getId(), getEveModule());
        }
    }


    private void updatePoItem (PurchaseOrderItemFpo poItemFpo, MyQuantity stockQty, ReceiptItemFpo stockFpo)
    {
        // The quantity is added in order UOM; on a void it is negative, which lowers the fulfilled
        // quantity.
        Quantity qtyFulfilled = poItemFpo.getQtyFulfilled().add(stockQty.qtyInOrderUOM);
        poItemFpo.setQtyFulfilled(qtyFulfilled);
        Date lastFulfill = null;
        int receiptId = 0;
        // Only a positive quantity supplies the received date and receipt id. On a void, the
        // receipt lookup uses id 0 and the receipt type falls back to 10.
        if (stockQty.qtyInOrderUOM.greaterThan(Quantity.ZERO)) {
            lastFulfill = stockFpo.getDateReceived();
            receiptId = stockFpo.getReceiptId();
        }
        ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptId);
        int receiptTypeId = 10;
        if (receiptFpo != null) {
            receiptTypeId = receiptFpo.getTypeId();
        }
        // logicReceiving sets the PO item status from the new fulfilled quantity and the receipt
        // type.
        logicReceiving.updatePoItemStatus(poItemFpo, receiptTypeId);
        if (lastFulfill == null) {
            lastFulfill = new Date();
        }
        poItemFpo.setDateLastFulfillment(lastFulfill);
        poItemFpo = getPoItemRepository().save(poItemFpo);
        // The fulfilled event fires only for a non-zero quantity and needs stockFpo for its id and
        // reference number.
        if (! stockQty.qtyInOrderUOM.isZero()) {
            logicPurchaseOrder.firePoItemFulfilled(poItemFpo.getId(), stockQty.qtyInOrderUOM, stockFpo.getId(), stockFpo.getRefNo());
        }
        // The PO status is recomputed after the item is saved, so it sees the new item state.
        logicPurchaseOrder.updateStatus(poItemFpo.getPoId());
    }

    /**
     * Used by receive and void transfer order.
     */
    private void updateToItem(XoItemFpo toItemFpo, MyQuantity stockQty, ReceiptItemFpo stockFpo)
    {
        // Callers may pass a null TO item, for example a void on a non-TO receipt; nothing happens
        // then.
        if (toItemFpo == null) {
            return;
        }
        Quantity qtyFulfilled = toItemFpo.getQtyFulfilled().add(stockQty.qtyInOrderUOM);
        toItemFpo.setQtyFulfilled(qtyFulfilled);
        // Status from the new total: reaching the quantity to fulfill gives FULFILLED, zero or
        // below goes back to SHIPPED, anything between is PARTIAL. For example, to fulfill 10, 10
        // fulfilled minus a void of 4 gives 6, PARTIAL.
        if (qtyFulfilled.greaterThanOrEqualTo(toItemFpo.getQtyToFulfill())) {
            toItemFpo.setStatusId(TOItemStatusConst.FULFILLED.getId());
        } else if (qtyFulfilled.lessThanOrEqualTo(Quantity.ZERO)) {
            toItemFpo.setStatusId(TOItemStatusConst.SHIPPED.getId());
        } else {
            toItemFpo.setStatusId(TOItemStatusConst.PARTIAL.getId());
        }
        Date lastFulfill = null;
        // Positive quantities use the receipt date; voids and missing dates use the current time.
        if (stockQty.qtyInOrderUOM.greaterThan(Quantity.ZERO)) {
            lastFulfill = stockFpo.getDateReceived();
        }
        if (lastFulfill == null) {
            lastFulfill = new Date();
        }
        toItemFpo.setDateLastFulfillment(lastFulfill);
        toItemFpo = getXoItemRepository().save(toItemFpo);
        logicTransferOrder.updateStatus(toItemFpo.getXoId());
    }

   /**
    * Used by receive and void sales order
    * @param stockQty
    * @param stockFpo
    * @throws FBException
    * @throws FbiException
    */
   private void updateSoItem(SalesOrderItemFpo soItemFpo, PartFpo partFpo, MyQuantity stockQty, Money unitCost,

                             ReceiptItemFpo stockFpo, int receiptId) throws FBException, FbiException {
      // The status uses the total after this change: reaching the quantity to fulfill gives
      // FULFILLED, exactly zero gives ENTERED, and any other value, including a negative one,
      // gives PARTIAL.
      Quantity qtyBeingFulfilledInOrderUom = stockQty.qtyInOrderUOM;
      Quantity qtyFulfilled = soItemFpo.getQtyFulfilled().add(qtyBeingFulfilledInOrderUom);
      if (qtyFulfilled.greaterThanOrEqualTo(soItemFpo.getQtyToFulfill())) {
          soItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
      } else if (qtyFulfilled.isZero()) {
          soItemFpo.setStatusId(SOItemStatusConst.ENTERED.getId());
      } else {
          soItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
      }
      Date lastFulfill = null;
      // Only positive quantities take the receipt's date; otherwise the current time is used.
      if (stockQty.qtyInOrderUOM.greaterThan(Quantity.ZERO)) {
          lastFulfill = stockFpo.getDateReceived();
      }
      if (lastFulfill == null) {
          lastFulfill = new Date();
      }
      soItemFpo.setDateLastFulfillment(lastFulfill);
      // Non-editable costs accumulate unit cost times quantity through addCost. Editable costs are
      // set only when the item has no total cost yet and the part has a standard cost. For
      // example, standard 4.00 times 3 gives 12.00, negated to -12.00 for credit returns and misc
      // credits.
      if (!SOItem.ableToEditCost(soItemFpo.getTypeId(), partFpo.getTypeId() )) {
        soItemFpo.addCost(unitCost, qtyBeingFulfilledInOrderUom);
      }
      else {
        if (soItemFpo.getTotalCost().isZero() && (!partFpo.getStdCost().isZero())) {
          Money totalCost = partFpo.getStdCost().multiply(qtyBeingFulfilledInOrderUom);
          if (soItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()
              || soItemFpo.getTypeId() == SOItemTypeConst.MISC_CREDIT.getId()) {
            totalCost = totalCost.negate();
          }
          soItemFpo.setTotalCost(totalCost);
        }
      }
      // The fulfilled quantity is set after the status and cost changes, then the item is saved.
      soItemFpo.setQtyFulfilled(qtyFulfilled);
      soItemFpo = getSalesOrderItemRepository().save(soItemFpo);
      // The event fires only for a non-zero part quantity, with total cost equal to unit cost
      // times order-UOM quantity.
      if (!stockQty.qtyInPartUOM.isZero()) {
		Money totalCost =  unitCost.multiply(stockQty.qtyInOrderUOM);
    	logicSalesOrder.fireSoItemFulfilled(soItemFpo.getId(), stockQty.qtyInOrderUOM, totalCost,
					stockFpo.getId(), stockFpo.getRefNo(), lastFulfill, 0, receiptId);
      }
      logicSalesOrder.updateStatus(soItemFpo.getSoId());

        // The unposted post-SO record found by receipt id and reference number is recalculated and
        // saved after the SO item changes.
        PostSoFpo postSoFpo = getPostSoRepository().findUnPostedByReceiptId(stockFpo.getReceiptId(),  stockFpo.getRefNo());
        logicAccounting.calculateInvoice(postSoFpo);
        getPostSoRepository().save(postSoFpo);

    }

    private void fireScrap(int partId, Quantity qty, Money totalCost, int qbClassId) throws FBException
    {
        // Sends the part, quantity, total cost and qbClassId to accounting as a scrap event; any
        // non-zero result stops the void.
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("Quantity", qty);
        trigger.add("Part ID", partId);
        trigger.add("qbClassID", qbClassId);
        trigger.add("totalCost", totalCost);
        if (logicAccounting.onScrapInventory(trigger) != 0) {
            throw new FBException("Unable to create PostRecord for Scrapping a part.");
        }
    }

    /**
     * Carries one receipt quantity in two units between the receive or void paths and the update
     * methods. Several callers put the order-UOM value in both fields.
     */
    private static class MyQuantity {
        private Quantity qtyInPartUOM = Quantity.ZERO;
        private Quantity qtyInOrderUOM = Quantity.ZERO;

        /**
         * Flips both fields in place so the update methods subtract what was received.
         */
        public void negate() {
            qtyInPartUOM = qtyInPartUOM.negate();
            qtyInOrderUOM = qtyInOrderUOM.negate();
        }
    }
}
