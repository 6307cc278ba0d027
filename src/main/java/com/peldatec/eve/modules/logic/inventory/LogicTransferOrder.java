/*
 * Manages transfer orders that move parts between location groups. It saves an order and its
 * lines, issues it so pick tickets and pick items are created or adjusted, and unwinds those picks
 * and receipts in the close-short, unissue, void and delete paths. saveTo is the main path: it
 * writes the header, walks each submitted line and keeps pick items in step with line quantities
 * according to the pick-creation system property. It then deletes lines no longer submitted and
 * ends by either auto-committing picks or recomputing the header status from its lines through
 * updateStatus and checkStatus. The populate methods build unsaved lines for putaway and
 * replenish, and the quantity queries total open line quantities in part UOM for inventory
 * planning.
 */
package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.PickModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.misc.LogicOrderHistory;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.inventory.XoPartTransformer;
import com.dortevia.fbdata.transformers.part.PartReorderPointTransformer;
import com.dortevia.fbdata.transformers.transfers.TOSearchTransformer;
import com.dortevia.fbdata.warehouse.TOSearch;
import com.dortevia.fbdata.warehouse.TOSearchImpl;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.orders.TransferOrderItemImpl;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service bean; search, populate and quantity methods carry the read-only transactional
 * annotation, while the methods that change orders carry the writing one.
 */
@Service
public class LogicTransferOrder extends ImplController {

    /**
     * Creates, saves, voids and cleans up picks and pick items; most state changes in this class
     * end with a call into it so that picks follow the order lines.
     */
    @Autowired
    private LogicPick logicPick;

    @Autowired
    private LogicMemo logicMemo;

    /**
     * Supplies the current user's location groups, which limit the search results.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;

    /**
     * Gives a part's default location tag within a location group, used as the destination for
     * move and putaway lines.
     */
    @Autowired
    private LogicLocation logicLocation;

    /**
     * Writes the order history entries recorded at each status step, such as Created, Request,
     * Issued, Unissued and Voided.
     */
    @Autowired
    private LogicOrderHistory logicOrderHistory;

    /**
     * Supplies on-hand, not-available, on-order and allocated quantities for the replenish
     * calculation.
     */
    @Autowired
    private LogicInventory logicInventory;

    /**
     * Handles the receipts tied to a transfer order: removing entered items, receiving
     * miscellaneous lines, refreshing details and deleting receipts on unissue or void.
     */
    @Autowired
    private LogicReceiving logicReceiving;

    /**
     * Used only by the populate methods, to turn a part ID into the Part placed on each generated
     * line.
     */
    @Autowired
    private ObjectManager objectManager;

    @FbTransactional
    public void closeShortTo(int toId) throws FBException {
        // A missing order is an error here, unlike deleteTo, which returns quietly for an unknown
        // ID.
        XoFpo toFpo = getXoRepository().findById(toId);
        if (toFpo == null) {
            throw new FBException("Invalid Transfer Order ID.");
        }

        // Open shipments or committed pick items block the close. They have to be voided first so
        // that nothing in flight still refers to lines about to change.
        if (isDependentRecordsExists(toId)) {
            throw new FBException("The associated shipments, pick tickets, and/or any other tasks related to this Transfer Order must be voided first.");
        }

        List<XoItemFpo> itemList = getXoItemRepository().findAllByXOId(toId);
        // ENTERED lines become VOID and PARTIAL lines become CLOSED_SHORT, and both lose their
        // unfinished pick items. A PICKING or PICKED line stops the whole call with the same
        // message as the dependency check. FULFILLED lines skip the save, and any other status is
        // saved unchanged.
        for (XoItemFpo toItem : itemList) {
            switch (TOItemStatusConst.getConstant(toItem.getStatusId())) {
                case ENTERED:
                    toItem.setStatusId(TOItemStatusConst.VOID.getId());

                    List<PickItemFpo> pickItemList = getPickItemRepository().findAllByXoItemId(toItem.getId());
                    // Only unfinished pick items are touched; a FINISHED pick item stays on its
                    // pick.
                    for (PickItemFpo pickItemFpo : pickItemList) {
                        // If the pick item has NOT been fulfilled lets check if there is any other pick items for this pick not fulfilled
                        if (pickItemFpo.getStatusId() != PickItemStatusConst.FINISHED.getId()) {
                            List<PickItemFpo> otherPendingPickItems = getPickItemRepository().findAllNoneFulfilledByPickId(pickItemFpo.getPickId());

                            // If there is one pick item left, that pick item is this one which will be deleted.. meaning there is nothing
                            // left on the pick to process, so we should finish the pick.
                            if (otherPendingPickItems.size() <= 1) {
                                PickFpo pickFpo = getPickRepository().findById(pickItemFpo.getPickId());

                                // Mark the pick as finished
                                pickFpo.setDateFinished(Calendar.getInstance().getTime());
                                pickFpo.setStatusId(PickStatusConst.FINISHED.getId());

                                logicPick.saveAndFireEvent(pickFpo);
                            }

                            getPickItemRepository().delete(pickItemFpo);
                        }
                    }
                    break;
                case PARTIAL:
                    // Same pick cleanup as the ENTERED branch, but the line is closed short
                    // instead of voided, and the close time is stored as its last fulfillment.
                    toItem.setStatusId(TOItemStatusConst.CLOSED_SHORT.getId());
                    toItem.setDateLastFulfillment(Calendar.getInstance().getTime());

                    pickItemList = getPickItemRepository().findAllByXoItemId(toItem.getId());
                    for (PickItemFpo pickItemFpo : pickItemList) {
                        // If the pick item has NOT been fulfilled lets check if there is any other pick items for this pick not fulfilled
                        if (pickItemFpo.getStatusId() != PickItemStatusConst.FINISHED.getId()) {
                            List<PickItemFpo> otherPendingPickItems = getPickItemRepository().findAllNoneFulfilledByPickId(pickItemFpo.getPickId());

                            // If there is one pick item left, that pick item is this one which will be deleted.. meaning there is nothing
                            // left on the pick to process, so we should finish the pick.
                            if (otherPendingPickItems.size() <= 1) {
                                PickFpo pickFpo = getPickRepository().findById(pickItemFpo.getPickId());

                                // Mark the pick as finished
                                pickFpo.setDateFinished(Calendar.getInstance().getTime());
                                pickFpo.setStatusId(PickStatusConst.FINISHED.getId());

                                logicPick.saveAndFireEvent(pickFpo);
                            }

                            getPickItemRepository().delete(pickItemFpo);
                        }
                    }
                    break;
                case PICKING:
                    throw new FBException("The associated shipments, pick tickets, and/or any other tasks related to this Transfer Order must be voided first.");
                case PICKED:
                    throw new FBException("The associated shipments, pick tickets, and/or any other tasks related to this Transfer Order must be voided first.");
                case FULFILLED:
                    // continue skips the save below, so fulfilled lines are left exactly as
                    // stored.
                    continue;
                default:
                    break;
            }
            getXoItemRepository().save(toItem);
        }

        // mark the TO itself as closed short
        toFpo.setStatusId(TOStatusConst.CLOSED_SHORT.getId());
        toFpo.setDateCompleted(Calendar.getInstance().getTime());
        toFpo = getXoRepository().save(toFpo);

        // Pick cleanup runs once, after every line has been processed and the header saved, rather
        // than after each deleted pick item.
        logicPick.cleanUpPicks();

        // The receipt is found by order ID together with the TO order type, and its entered items
        // are removed.
        ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(toId, OrderTypeConst.TO.getId());
        logicReceiving.removeEnteredItems(null, false, receiptFpo);
    }

    /**
     * Returns true at the first dependency found: an ENTERED shipment, then a PACKED shipment,
     * then any pick item in COMMITTED status for this order. Shipments in other statuses do not
     * count.
     */
    private boolean isDependentRecordsExists(int toId) {
        List<ShipFpo> enteredShipList = getShipRepository().findByOrderIdAndTypeAndStatus(toId, OrderTypeConst.TO.getId(), ShipStatusConst.ENTERED);
        if (enteredShipList.size() > 0) {
            return true;
        }

        List<ShipFpo> packedShipList = getShipRepository().findByOrderIdAndTypeAndStatus(toId, OrderTypeConst.TO.getId(), ShipStatusConst.PACKED);
        if (packedShipList.size() > 0) {
            return true;
        }

        return getPickItemRepository().hasPickItemInStatus(toId, OrderTypeConst.TO, PickItemStatusConst.COMMITTED);
    }

    @FbTransactional
    public void deleteTo(int toId) throws FBException {
        // An unknown ID is treated as already deleted and returns without error.
        XoFpo toFpo = getXoRepository().findById(toId);
        if (toFpo == null) {
            return;
        }

        // Only orders at ENTERED or below can be deleted; an issued order can first be brought
        // back to ENTERED with unissueTo.
        if (toFpo.getStatusId() > TOStatusConst.ENTERED.getId()) {
            throw new FBException("The Transfer Order status must be Entered in order to be Deleted.");
        }

        // delete the memos related to the transfer order
        logicMemo.deleteMemos(RecordTypeConst.XO, toId);

        // Each line is checked just before it is deleted, so a later line above ENTERED throws
        // after the memos and earlier lines were already removed in this call.
        List<XoItemFpo> itemList = getXoItemRepository().findAllByXOId(toId);
        for (XoItemFpo toItem : itemList) {
            if (toItem.getStatusId() > TOStatusConst.ENTERED.getId()) {
                throw new FBException("The Transfer Order Item status must be Entered in order to be Deleted.");
            }

            // delete items
            getXoItemRepository().delete(toItem);
        }

        // The header row goes last, after its memos and lines.
        getXoRepository().delete(toFpo);
    }

    @FbReadOnlyTransactional
    public SearchResults<TOSearch> getTOSearchList(int startRecord, int recordCount, String toNum, String toType, String toStatus, String user, String fromLocationGroup, String toLocationGroup,
                                                   Date dateIssuedStart, Date dateIssuedEnd, Date dateScheduledStart, Date dateScheduledEnd, Date dateReceivedStart, Date dateReceivedEnd,
                                                   String containingPartNum, String containingPartDesc, List<CustomField> customFields, String sortBy) {
        // Results are limited to the location groups the current user may see; the repository
        // receives these IDs together with every filter and the start and count of the page.
        Integer[] locationGroupIds = logicLocationGroup.getUserLocationGroups();
        SearchResultsTransformer<TOSearchTransformer> transferOrderSearchData =
                getXoRepository().getTOSearch(toNum, toType, toStatus, user, fromLocationGroup, toLocationGroup, dateIssuedStart, dateIssuedEnd, dateScheduledStart, dateScheduledEnd,
                        dateReceivedStart, dateReceivedEnd, containingPartNum, containingPartDesc, customFields, locationGroupIds, startRecord, recordCount);
        // Each repository row is copied into a TOSearchImpl that carries only the ID, number, both
        // location group names, status, type, and issued and scheduled dates.
        List<TOSearch> list = new ArrayList<>();

        for (TOSearchTransformer data : transferOrderSearchData.getResultList()) {
            TOSearch to = new TOSearchImpl();

            to.setId(data.getXoId());
            to.setNum(data.getXoNum());
            to.setFromLG(data.getFromLgName());
            to.setToLG(data.getShipToLgName());
            to.setStatus(data.getStatusName());
            to.setType(data.getTypeName());
            to.setDateIssued(data.getDateIssued());
            to.setDateScheduled(data.getDateScheduled());

            list.add(to);
        }

        // The total count comes from the repository result rather than from the size of the mapped
        // list.
        return new SearchResults<>(transferOrderSearchData.getCount(), list);
    }

    @FbReadOnlyTransactional
    public ArrayList<TransferOrderItem> populateToForPutaway(int locationId) throws FbiException {
        // Builds unsaved lines that move all free stock of each part out of one location. Free
        // quantity per tag is on hand less committed, added up per part.
        List<TagFpo> tagList = getTagRepository().findAllByLocationId(locationId);
        Map<Integer, Quantity> inv = new HashMap<>();

        for (TagFpo tag : tagList) {
            Quantity qty = tag.getQty().subtract(tag.getQtyCommitted());

            // Tags with no free quantity or no part ID are skipped. For example, two tags of one
            // part, one holding 5 with 2 committed and one holding 4 with none committed, give 3 +
            // 4 = 7.
            if (qty.greaterThan(Quantity.ZERO) && tag.getPartId() > 0) {
                if (inv.containsKey(tag.getPartId())) {
                    qty = qty.add(inv.get(tag.getPartId()));
                }
                inv.put(tag.getPartId(), qty);
            }
        }

        int lineItem = 0;
        ArrayList<TransferOrderItem> items = new ArrayList<>();
        // Lines follow HashMap key order, which is not sorted by part ID or number.
        for (Integer partId : inv.keySet()) {
            Quantity qty = inv.get(partId);

            TransferOrderItem toItem = new TransferOrderItemImpl();
            // The ID is set before lineItem is incremented, so the lines get IDs 0, -1, -2 with
            // line items 1, 2, 3. None is positive, which saveTo treats as a new line to insert.
            toItem.setTransferOrderItemID(-1 * lineItem);

            Part part = objectManager.getPart(partId);

            lineItem++;
            toItem.setLineItem(lineItem);
            toItem.setRevision(1);
            toItem.setLineNumber(part.getNum());
            toItem.setLineDescription(part.getDescription());
            toItem.setPart(part);
            toItem.setQuantityToFulfill(qty);
            toItem.setUOM(part.getUOM());
            toItem.setStatusID(TOItemStatusConst.ENTERED.getId());
            // DATA_SEND is the line type that saveTo picks from the ship-from location group.
            toItem.setTypeID(TOItemTypeConst.DATA_SEND.getId());

            items.add(toItem);
        }

        return items;
    }

    @FbReadOnlyTransactional
    public ArrayList<TransferOrderItem> populateToForReplenish(int locationGroupId, boolean showZeroRops, boolean showAlwaysManufacture, boolean showConfigurable, Date dateStart, Date dateEnd) throws FbiException {
        // Every inventory query below is scoped to this single location group.
        Integer[] locationGroupIds = {locationGroupId};
        ArrayList<TransferOrderItem> items = new ArrayList<>();
        int lineItem = 0;

        // Only parts the repository returns for these flags are considered; each carries its
        // reorder point and order-up-to level.
        for (PartReorderPointTransformer partReorderData : getPartRepository().getPartReorderPointAndOrderUpToLevel(showZeroRops, showAlwaysManufacture, showConfigurable, locationGroupIds)) {
            int partId = partReorderData.getPartId();
            // targetLevel is read from the order-up-to level and reorderLevel from the reorder
            // point. The checks below use them in exactly that pairing.
            Quantity targetLevel = partReorderData.getOrderUpToLevel();
            Quantity reorderLevel = partReorderData.getReorderPoint();

            // Usable stock is on hand less the quantity that is not available.
            Quantity qtyOnHand = logicInventory.getQtyOnHand(partId, false, locationGroupIds);
            qtyOnHand = qtyOnHand.subtract(logicInventory.getQtyNotAvailable(partId, false, locationGroupIds));

            // On-order and allocated quantities are limited to the date window, while on-hand and
            // not-available are not.
            Quantity qtyOnOrder = logicInventory.getQtyOnOrder(partId, false, locationGroupIds, dateStart, dateEnd);

            Quantity qtyAllocated = logicInventory.getQtyAllocated(partId, false, locationGroupIds, dateStart, dateEnd);

            // Shortfall is allocated less usable stock and on-order. For example, allocated 10, on
            // hand 8, not available 1 and on order 0 give 10 - (7 + 0) = 3, the figure the checks
            // below start from.
            Quantity needed = qtyAllocated.subtract(qtyOnHand.add(qtyOnOrder));

            // A part is skipped when the shortfall plus the reorder point is still below zero,
            // that is when the surplus is larger than the reorder point. With a shortfall of 3
            // and a reorder point of 4, 7 is not below zero, so the part is kept.
            if (needed.add(reorderLevel).lessThan(Quantity.ZERO)) {
                continue;
            }

            // The order-up-to level is then added to get the line quantity. Continuing the example
            // with an order-up-to level of 10, 3 + 10 gives 13. A result of exactly zero produces
            // no line.
            needed = needed.add(targetLevel);

            if (needed.isZero()) {
                continue;
            }

            TransferOrderItem toItem = new TransferOrderItemImpl();
            // Same ID scheme as the putaway lines (0, -1, -2 and so on), so saveTo inserts each
            // line as new.
            toItem.setTransferOrderItemID(-1 * lineItem);

            Part part = objectManager.getPart(partId);

            lineItem++;
            toItem.setLineItem(lineItem);
            toItem.setRevision(1);
            toItem.setLineNumber(part.getNum());
            toItem.setLineDescription(part.getDescription());
            toItem.setPart(part);
            toItem.setQuantityToFulfill(needed);
            toItem.setUOM(part.getUOM());
            toItem.setStatusID(TOItemStatusConst.ENTERED.getId());
            toItem.setTypeID(TOItemTypeConst.DATA_SEND.getId());

            items.add(toItem);
        }

        return items;
    }

    @FbReadOnlyTransactional
    public boolean isValidToNum(String toNum, int toId) {
        // A number is valid when no order uses it, or when the order using it is the one being
        // edited. For a new order (toId 0 or less) any match fails; editing order 7 with a number
        // held by order 7 passes, but with one held by order 9 it fails.
        XoFpo existingTo = getXoRepository().findByNum(toNum);

        if (toId <= 0 && existingTo != null) {
            return false;
        }

        return existingTo == null || existingTo.getId() == toId;
    }

    @FbTransactional
    public int saveTo(TransferOrder to) throws FBException {
        XoFpo toFpo;
        boolean newRecord = false;

        // A positive ID means an update. The stored last-modified time must match the caller's
        // copy, so a save built on a stale read is rejected instead of overwriting newer changes.
        if (to.getID() > 0) {
            toFpo = getXoRepository().findById(to.getID());
            if (toFpo == null) {
                throw new FBException(FbiMessage.TO_NOT_FOUND.getMessage());
            }
            if (!DateUtil.isEqual(toFpo.getDateLastModified(), to.getDateLastModified())) {
                throw new FBException(FbiMessage.TO_NOT_UP_TO_DATE.getMessage());
            }
        } else {
            // New headers start from the entity defaults plus a creation time; their history entry
            // is written after the first save has given them an ID.
            toFpo = new XoFpo();
            toFpo.setDefaultValues();
            toFpo.setDateCreated(Calendar.getInstance().getTime());
            newRecord = true;
        }

        // Computed from the stored status before any status change below, so it is true only on
        // the save that first takes the order to ISSUED or beyond. It decides whether lines get
        // brand-new pick items or have their existing ones adjusted.
        boolean issuing = to.getStatusID() >= TOStatusConst.ISSUED.getId() && toFpo.getStatusId() < TOStatusConst.ISSUED.getId();

        toFpo.setCarrierId(to.getCarrierID());
        toFpo.setCarrierServiceId(to.getCarrierServiceId());
        toFpo.setDateConfirmed(to.getDateConfirmed());
        toFpo.setDateScheduled(to.getDateScheduled());
        toFpo.setOwnerIsFrom(to.isOwnerFrom());

        int pickTypeId;
        // The order type decides both the stored addresses and the pick type. SHIP copies full
        // from and to addresses, with 0 for a missing country or state. MOVE and PUTAWAY keep only
        // the two location groups and blank the address fields. Any other type is rejected before
        // anything is saved.
        switch (TOTypeConst.getConstant(to.getTypeID())) {
            case SHIP:
                // establish from address
                toFpo.setFromAddress(to.getShipFrom().getStreet());
                toFpo.setFromAttn(to.getShipFrom().getAttn());
                toFpo.setFromCity(to.getShipFrom().getCity());
                if (to.getShipFrom().getCountry() != null) {
                    toFpo.setFromCountryId(to.getShipFrom().getCountry().getId());
                } else {
                    toFpo.setFromCountryId(0);
                }
                toFpo.setFromLGId(to.getShipFromLG().getLocationGroupID());
                toFpo.setFromName(to.getShipFrom().getName());
                if (to.getShipFrom().getState() != null) {
                    toFpo.setFromStateId(to.getShipFrom().getState().getId());
                } else {
                    toFpo.setFromStateId(0);
                }
                toFpo.setFromZip(to.getShipFrom().getZip());

                // establish to address
                toFpo.setShipToAddress(to.getShipTo().getStreet());
                toFpo.setShipToAttn(to.getShipTo().getAttn());
                toFpo.setShipToCity(to.getShipTo().getCity());
                if (to.getShipTo().getCountry() != null) {
                    toFpo.setShipToCountryId(to.getShipTo().getCountry().getId());
                } else {
                    toFpo.setShipToCountryId(0);
                }
                toFpo.setShipToLGId(to.getShipToLG().getLocationGroupID());
                toFpo.setShipToName(to.getShipTo().getName());
                if (to.getShipTo().getState() != null) {
                    toFpo.setShipToStateId(to.getShipTo().getState().getId());
                } else {
                    toFpo.setShipToStateId(0);
                }
                toFpo.setShipToZip(to.getShipTo().getZip());

                // Only putaway orders keep a main location tag; the other types store 0.
                toFpo.setMainLocationTagId(0L);
                pickTypeId = PickTypeConst.PICK.getId();
                break;
            case MOVE:
                // establish from address
                toFpo.setFromAddress("");
                toFpo.setFromAttn("");
                toFpo.setFromCity("");
                toFpo.setFromCountryId(0);
                toFpo.setFromLGId(to.getShipFromLG().getLocationGroupID());
                toFpo.setFromName("");
                toFpo.setFromStateId(0);
                toFpo.setFromZip("");

                // establish to address
                toFpo.setShipToAddress("");
                toFpo.setShipToAttn("");
                toFpo.setShipToCity("");
                toFpo.setShipToCountryId(0);
                toFpo.setShipToLGId(to.getShipToLG().getLocationGroupID());
                toFpo.setShipToName("");
                toFpo.setShipToStateId(0);
                toFpo.setShipToZip("");

                toFpo.setMainLocationTagId(0L);
                pickTypeId = PickTypeConst.MOVE.getId();
                break;
            case PUTAWAY:
                // establish from address
                toFpo.setFromAddress("");
                toFpo.setFromAttn("");
                toFpo.setFromCity("");
                toFpo.setFromCountryId(0);
                toFpo.setFromLGId(to.getShipFromLG().getLocationGroupID());
                toFpo.setFromName("");
                toFpo.setFromStateId(0);
                toFpo.setFromZip("");

                // establish to address
                toFpo.setShipToAddress("");
                toFpo.setShipToAttn("");
                toFpo.setShipToCity("");
                toFpo.setShipToCountryId(0);
                toFpo.setShipToLGId(to.getShipToLG().getLocationGroupID());
                toFpo.setShipToName("");
                toFpo.setShipToStateId(0);
                toFpo.setShipToZip("");

                toFpo.setMainLocationTagId(to.getMainLocationTag().getTagID());
                pickTypeId = PickTypeConst.PUTAWAY.getId();
                break;
            default:
                throw new FBException(FbiMessage.TO_INVALID_TYPE.getMessage());
        }

        toFpo.setNote(to.getNote());
        toFpo.setNum(to.getTransferOrderNum());
        toFpo.setOwnerIsFrom(to.isOwnerFrom());
        // Every save raises the revision number by one, for new and existing orders alike.
        toFpo.setRevisionNum(toFpo.getRevisionNum() + 1);
        toFpo.setTypeId(to.getTypeID());
        toFpo.setUserId(getUserID());

        // The first save assigns the ID that the history entry, the line records and the pick
        // lookups below depend on.
        toFpo = getXoRepository().save(toFpo);

        if (newRecord) {
            logicOrderHistory.createOrderHistory(OrderTypeConst.TO.getId(), toFpo.getId(), "Created");
        }

        // update the ID of the to object
        to.setID(toFpo.getId());

        // The pick creation mode decides how lines are grouped into picks: one per scheduled date
        // and location group, one per line, or, in the default branches, a pick reused per
        // location group.
        int pickCreation = SystemPropertyConst.PICK_PICK_CREATION.getInteger();

        // check if status needs to be set to request
        if (to.getStatusID() == TOStatusConst.REQUEST.getId() && toFpo.getStatusId() < TOStatusConst.REQUEST.getId()) {
            toFpo.setStatusId(TOStatusConst.REQUEST.getId());
            logicOrderHistory.createOrderHistory(OrderTypeConst.TO.getId(), toFpo.getId(), "Request");
        }

        // check if status needs to be set to entered
        if (to.getStatusID() == TOStatusConst.ENTERED.getId() && toFpo.getStatusId() == TOStatusConst.REQUEST.getId()) {
            toFpo.setStatusId(TOStatusConst.ENTERED.getId());
            logicOrderHistory.createOrderHistory(OrderTypeConst.TO.getId(), toFpo.getId(), "Unrequest");
        }
        // Collects picks that also hold other orders' items; such picks are left as they are below
        // and are not rescheduled in date mode.
        Set<Integer> removeItemsFromThesePicks = new HashSet<>();
        // check if status needs to be set to issued
        if (to.getStatusID() == TOStatusConst.ISSUED.getId() && toFpo.getStatusId() < TOStatusConst.ISSUED.getId()) {
            toFpo.setStatusId(TOStatusConst.ISSUED.getId());
            toFpo.setDateIssued(Calendar.getInstance().getTime());
            logicOrderHistory.createOrderHistory(OrderTypeConst.TO.getId(), toFpo.getId(), "Issued");
        } else if (to.getStatusID() >= TOStatusConst.ISSUED.getId() && to.getStatusID() <= POStatusConst.PICKED.getId()) {
            List<PickFpo> pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(to.getID(), OrderTypeConst.TO.getId());

            for (PickFpo pickFpo : pickFpoList) {
                boolean multiOrder = false;
                for (PickItemFpo tempItem : getPickItemRepository().findAllByPickId(pickFpo.getId())) {
                    if (tempItem.getOrderTypeId() != OrderTypeConst.TO.getId() || tempItem.getOrderId() != to.getID()) {
                        multiOrder = true;
                        break;
                    }
                }
                if (multiOrder) {
                    removeItemsFromThesePicks.add(pickFpo.getId());
                } else {
                    if (pickCreation == PickModule.PICK_CREATION_ORDER) {
                        pickFpo.setDateScheduled(to.getDateScheduled());
                    }
                    // The pick belongs to the from location group when the sending side owns the
                    // order, and to the to location group otherwise.
                    pickFpo.setLocationGroupId(to.isOwnerFrom() ? to.getShipFromLG().getLocationGroupID() : to.getShipToLG().getLocationGroupID());
                    logicPick.saveAndFireEvent(pickFpo);
                }
            }
        }

        // The second header save carries the custom fields and any status set above.
        toFpo.setCustomFieldMap(to.getCustomFieldMap());
        toFpo = getXoRepository().save(toFpo);

        // Starts as every stored line. Lines matched in the loop are removed from it, and whatever
        // remains is deleted after the loop as no longer submitted.
        List<XoItemFpo> oldItems = getXoItemRepository().findAllByXOId(to.getID());
        List<Integer> picksEdited = new ArrayList<>();
        // Formatted scheduled date mapped to pick ID; used only when picks are created per date.
        Map<String, Integer> pickHash = new HashMap<>();
        // Pick ID mapped to location group, so that a pick is reused only for lines picked in the
        // same group.
        Map<Integer, Integer> pickLocationGroupHash = new HashMap<>();
        // destTagId, pickId and pickLocationGroupId are declared outside the loop and carry over
        // from one line to the next, which is how later lines reuse a pick or destination tag
        // chosen for an earlier line.
        long destTagId = 0;
        int pickId = 0;
        int pickItemId;
        int pickLocationGroupId = 0;
        boolean newDestTagNeeded;
        PickItemFpo tempItem;

        for (TransferOrderItem toItem : to.getItemsList()) {
            newDestTagNeeded = false;

            // DATA_SEND lines are picked in the ship-from group and other lines in the ship-to
            // group. A change from the previous line's group forces a new destination tag, so
            // alternating line types switch the group on each line.
            if (toItem.getTypeID() == TOItemTypeConst.DATA_SEND.getId()) {
                if (to.getShipFromLG().getLocationGroupID() != pickLocationGroupId) {
                    pickLocationGroupId = to.getShipFromLG().getLocationGroupID();
                    newDestTagNeeded = true;
                }
            } else {
                if (to.getShipToLG().getLocationGroupID() != pickLocationGroupId) {
                    pickLocationGroupId = to.getShipToLG().getLocationGroupID();
                    newDestTagNeeded = true;
                }
            }

            // MOVE and PUTAWAY lines use the part's default location in the group opposite to
            // where they are picked. SHIP orders reuse one default destination tag per pick
            // location group.
            switch (TOTypeConst.getConstant(to.getTypeID())) {
                case MOVE:
                case PUTAWAY:
                    destTagId = logicLocation.getDefaultLocationTagId(toItem.getPart().getID(), (toItem.getTypeID() == TOItemTypeConst.DATA_SEND.getId()) ? to.getShipToLG().getLocationGroupID() :
                            to.getShipFromLG().getLocationGroupID());
                    break;
                default:
                    if (destTagId == 0 || newDestTagNeeded) {
                        destTagId = logicPick.getDefaultDestTag(pickLocationGroupId);
                    }
                    break;
            }

            XoItemFpo toItemFpo = null;
            boolean isNew;
            // Positive IDs look up the stored line. IDs of 0 or below, such as those from the
            // populate methods, create a new line, as do positive IDs with no stored row.
            if (toItem.getTransferOrderItemID() > 0) {
                toItemFpo = getXoItemRepository().findById(toItem.getTransferOrderItemID());
            }

            if (toItemFpo == null) {
                toItemFpo = new XoItemFpo();
                isNew = true;
            } else {
                // remove item from the oldItems list
                for (int i = 0; i < oldItems.size(); i++) {
                    if (oldItems.get(i).getId() == toItemFpo.getId()) {
                        oldItems.remove(i);
                    }
                }
                isNew = false;
            }

            // Descriptive fields are copied now. Quantity, UOM and type are copied only after the
            // pick logic below, because that logic compares the submitted values with the stored
            // ones to detect a change.
            toItemFpo.setDateLastFulfillment(toItem.getDateFinished());
            toItemFpo.setDateScheduledFulfillment(toItem.getDateScheduled());
            toItemFpo.setDescription(toItem.getLineDescription());
            toItemFpo.setLineItem(toItem.getLineItem());
            toItemFpo.setNote(toItem.getNote());
            // Total cost is unit cost times quantity, so 4 units at 2.50 store 10.00.
            toItemFpo.setTotalCost(toItem.getUnitCost().multiply(toItem.getQuantityToFulfill()));
            // Part IDs below 1 are stored as 0, so such a line carries no part.
            if (toItem.getPart().getID() < 1) {
                toItemFpo.setPartId(0);
            } else {
                toItemFpo.setPartId(toItem.getPart().getID());
            }
            toItemFpo.setPartNum(toItem.getLineNumber());
            toItemFpo.setRevisionNum(toItem.getRevision());
            toItemFpo.setXoId(toFpo.getId());

            // Saving here gives a new line its ID, which the pick items created below refer to.
            toItemFpo = getXoItemRepository().save(toItemFpo);

            // update the ID of the toItem
            toItem.setTransferOrderItemID(toItemFpo.getId());

            // check if we are dealing with an inventory or non-inventory part
            if (toItem.getPart().getID() > 0 && (toItem.getPart().getTypeID() == PartTypeConst.INVENTORY.getId() || toItem.getPart().getTypeID() == PartTypeConst.NON_INVENTORY.getId())) {
                // Pick items are managed only while the requested status is from ISSUED up to but
                // not including FULFILLED and the stored header is not yet fulfilled.
                if (to.getStatusID() >= TOStatusConst.ISSUED.getId() && to.getStatusID() < TOStatusConst.FULFILLED.getId() && toFpo.getStatusId() < TOStatusConst.FULFILLED.getId()) {
                    // we need to check if we are issuing this TO or are backing out of this TO to a lower status
                    if (issuing) {
                        // create new pick item and pick if needed

                        switch (pickCreation) {
                            // In date mode there is one pick per formatted scheduled date. A line
                            // in a different location group from the pick already filed under that
                            // date gets a new pick, which then replaces it in pickHash, so two
                            // lines on the same date in groups 1 and 2 make two picks.
                            case PickModule.PICK_CREATION_DATE: // one pick per LG one pick per date needed
                                if (pickHash.containsKey(Util.format(toItem.getDateScheduled()))) {
                                    pickId = pickHash.get(Util.format(toItem.getDateScheduled()));

                                    // We have a new pick location group in the same date bucket we need a new pick
                                    if (pickLocationGroupHash.containsKey(pickId) && pickLocationGroupHash.get(pickId) != pickLocationGroupId) {
                                        pickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                        pickLocationGroupHash.put(pickId, pickLocationGroupId);
                                        pickHash.put(Util.format(toItem.getDateScheduled()), pickId);
                                    }
                                } else {
                                    pickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                    pickLocationGroupHash.put(pickId, pickLocationGroupId);
                                    pickHash.put(Util.format(toItem.getDateScheduled()), pickId);
                                }
                                break;
                            // In item mode every line gets a pick of its own.
                            case PickModule.PICK_CREATION_ITEM: // each pick its own pick
                                pickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                pickLocationGroupHash.put(pickId, pickLocationGroupId);
                                break;
                            // In the default mode the pick from an earlier line is reused unless
                            // it belongs to another location group; a new pick is created only in
                            // that case or when none exists yet.
                            default:
                                if (pickLocationGroupHash.containsKey(pickId) && pickLocationGroupHash.get(pickId) != pickLocationGroupId) {
                                    pickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                    pickLocationGroupHash.put(pickId, pickLocationGroupId);
                                } else if (pickId < 1) {
                                    pickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                    pickLocationGroupHash.put(pickId, pickLocationGroupId);
                                }
                                break;
                        }
                        // On issue the pick item asks for the full line quantity and refers back
                        // to the line by its ID.
                        pickItemId = logicPick.createNewPickItem(pickId, OrderTypeConst.TO.getId(), to.getID(), toItem.getPart().getID(), destTagId, toItem.getQuantityToFulfill(),
                                toItem.getUOM().getUomId(), PickItemTypeConst.NORMAL, 0, 0, toItem.getTransferOrderItemID(), 0);

                        // Putaway pick items start from the main location tag's location and are
                        // marked STARTED at once, and their pick is queued for updatePickList.
                        if (to.getTypeID() == TOTypeConst.PUTAWAY.getId()) {
                            tempItem = getPickItemRepository().findById(pickItemId);
                            tempItem.setSrcLocationId(to.getMainLocationTag().getLocationID());
                            tempItem.setStatusId(PickItemStatusConst.STARTED.getId());
                            tempItem = getPickItemRepository().save(tempItem);
                            if (!picksEdited.contains(tempItem.getPickId())) {
                                picksEdited.add(tempItem.getPickId());
                            }
                        }

                        // The picking status is set on the submitted line object.
                        toItem.setStatusID(TOItemStatusConst.PICKING.getId());
                    } else if (isNew || toItem.getStatusID() < POItemStatusConst.FULFILLED.getId()
                            && (!toItem.getQuantityToFulfill().equals(toItemFpo.getQtyToFulfill()) || toItem.getTypeID() != toItemFpo.getTypeId() || toItem.getUOM().getUomId() != toItemFpo.getUomId()
                            || !DateUtil.isEqual(toItem.getDateScheduled(), toItemFpo.getDateScheduledFulfillment()))) {
                        // update the pick item with the new qty. If none exists we need to create the item.
                        List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllByXoItemId(toItem.getTransferOrderItemID());

                        // Reached for new lines, or for unfulfilled lines whose quantity, type or
                        // UOM differs from the stored record. Because && binds tighter than ||, a
                        // new line always enters. An existing line with exactly one unfinished
                        // pick item of the same type is adjusted in place; anything else falls
                        // through to delete and recreate.
                        if (pickItemFpoList.size() == 1 && pickItemFpoList.get(0).getStatusId() < PickItemStatusConst.FINISHED.getId() && toItem.getTypeID() == toItemFpo.getTypeId()) {
                            PickItemFpo pickItemFpo = pickItemFpoList.get(0);
                            // Remaining quantity is the ordered quantity less what was already
                            // fulfilled, so 10 ordered with 4 fulfilled leaves 6 on the pick item.
                            Quantity qtyLeft = toItem.getQuantityToFulfill().subtract(toItem.getQuantityFulfilled());

                            PartFpo partFpo = getPartRepository().findById(toItem.getPart().getID());

                            // For parts picked in their own UOM, the remaining quantity is
                            // converted into the part UOM. Otherwise the pick item takes the
                            // line's new UOM when it changed, and the quantity stays in line
                            // units.
                            if (partFpo.isPickInUomOfPart() && toItem.getUOM().getUomId() != partFpo.getUomId()) {
                                qtyLeft = UOMUtil.convertQty(qtyLeft, toItem.getUOM().getUomId(), partFpo.getUomId(), true);
                            }

                            if (!partFpo.isPickInUomOfPart() && toItem.getUOM().getUomId() != toItemFpo.getUomId()) {
                                pickItemFpo.setUomId(toItem.getUOM().getUomId());
                                pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                if (!picksEdited.contains(pickItemFpo.getPickId())) {
                                    picksEdited.add(pickItemFpo.getPickId());
                                }
                            }

                            // In date mode a changed schedule moves the date of the whole pick,
                            // unless that pick is shared with other orders.
                            if (pickCreation == PickModule.PICK_CREATION_DATE && !DateUtil.isEqual(toItem.getDateScheduled(), toItemFpo.getDateScheduledFulfillment()) && !removeItemsFromThesePicks.contains(pickItemFpo.getPickId())) {
                                PickFpo pickFpoTemp = getPickRepository().findById(pickItemFpo.getPickId());
                                pickFpoTemp.setDateScheduled(toItem.getDateScheduled());
                                logicPick.saveAndFireEvent(pickFpoTemp);
                            }

                            // The pick item is saved and its pick queued only when the quantity
                            // actually differs.
                            if (!pickItemFpo.getQty().equals(qtyLeft)) {
                                pickItemFpo.setQty(qtyLeft);
                                pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                if (!picksEdited.contains(pickItemFpo.getPickId())) {
                                    picksEdited.add(pickItemFpo.getPickId());
                                }
                            }
                        } else {
                            // we need to delete these pick items and create a new ones if possible
                            for (PickItemFpo pickItemFpo : pickItemFpoList) {
                                // Only unfinished pick items are deleted; finished ones stay on
                                // their picks.
                                if (pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                    getPickItemRepository().delete(pickItemFpo);
                                    if (!picksEdited.contains(pickItemFpo.getPickId())) {
                                        picksEdited.add(pickItemFpo.getPickId());
                                    }
                                }
                            }
                            // Cleanup runs right after the deletions, before a pick is searched
                            // for or created below.
                            logicPick.cleanUpPicks();

                            // When no pick was carried from an earlier line, an existing pick of
                            // this order is looked for. Date mode wants one in the same group with
                            // the same formatted date, the default mode one in the same group
                            // still below COMMITTED, and item mode reuses none.
                            if (pickId == 0) {
                                List<PickFpo> pickFpoList;
                                switch (pickCreation) {
                                    case PickModule.PICK_CREATION_DATE: // one pick per LG one pick per date needed
                                        pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(to.getID(), OrderTypeConst.TO.getId());
                                        for (PickFpo pickFpo : pickFpoList) {

                                            if (pickFpo.getLocationGroupId() == pickLocationGroupId && Util.format(pickFpo.getDateScheduled()).equals(Util.format(toItem.getDateScheduled()))) {
                                                pickId = pickFpo.getId();
                                                break;
                                            }
                                        }
                                        break;
                                    case PickModule.PICK_CREATION_ITEM:
                                        break;
                                    default:
                                        pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(to.getID(), OrderTypeConst.TO.getId());
                                        for (PickFpo pickFpo : pickFpoList) {

                                            if (pickFpo.getLocationGroupId() == pickLocationGroupId && pickFpo.getStatusId() < PickStatusConst.COMMITTED.getId()) {
                                                pickId = pickFpo.getId();
                                                break;
                                            }
                                        }
                                        break;
                                }
                            }

                            // still need to find a pick?
                            if (pickId == 0) {
                                // A pick is created under the same mode rules as on issue, and the
                                // pick item is added to it.
                                int tempPickId = 0;
                                switch (pickCreation) {
                                    case PickModule.PICK_CREATION_DATE: // one pick per LG one pick per date needed
                                        if (pickHash.containsKey(Util.format(toItem.getDateScheduled()))) {
                                            tempPickId = pickHash.get(Util.format(toItem.getDateScheduled()));

                                            // We have a new pick location group in the same date bucket we need a new pick
                                            if (pickLocationGroupHash.containsKey(tempPickId) && pickLocationGroupHash.get(tempPickId) != pickLocationGroupId) {
                                                tempPickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                                pickLocationGroupHash.put(tempPickId, pickLocationGroupId);
                                                pickHash.put(Util.format(toItem.getDateScheduled()), tempPickId);
                                            }
                                        } else {
                                            tempPickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                            pickLocationGroupHash.put(tempPickId, pickLocationGroupId);
                                            pickHash.put(Util.format(toItem.getDateScheduled()), tempPickId);
                                        }
                                        break;
                                    case PickModule.PICK_CREATION_ITEM: // each pick its own pick
                                        tempPickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                        pickLocationGroupHash.put(tempPickId, pickLocationGroupId);
                                        break;
                                    default:
                                        if (pickLocationGroupHash.containsKey(pickId) && pickLocationGroupHash.get(pickId) != pickLocationGroupId) {
                                            tempPickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                            pickLocationGroupHash.put(pickId, tempPickId);
                                        } else if (pickId < 1) {
                                            tempPickId = logicPick.createNewPick(OrderTypeConst.TO.getId(), to.getID(), toItem.getDateScheduled(), pickTypeId, pickLocationGroupId);
                                            pickLocationGroupHash.put(pickId, tempPickId);
                                        }
                                        break;
                                }

                                // The quantity here is what is still unfulfilled, not the full
                                // line quantity used when first issuing.
                                pickItemId = logicPick.createNewPickItem(tempPickId, OrderTypeConst.TO.getId(), to.getID(), toItem.getPart().getID(), destTagId,
                                        toItem.getQuantityToFulfill().subtract(toItem.getQuantityFulfilled()), toItem.getUOM().getUomId(), PickItemTypeConst.NORMAL, 0, 0,
                                        toItem.getTransferOrderItemID(), 0);

                                if (to.getTypeID() == TOTypeConst.PUTAWAY.getId()) {
                                    tempItem = getPickItemRepository().findById(pickItemId);
                                    tempItem.setSrcLocationId(to.getMainLocationTag().getLocationID());
                                    tempItem.setStatusId(PickItemStatusConst.STARTED.getId());
                                    tempItem = getPickItemRepository().save(tempItem);
                                    if (!picksEdited.contains(tempItem.getPickId())) {
                                        picksEdited.add(tempItem.getPickId());
                                    }
                                }
                            } else {
                                // A pick found above, or carried over from an earlier line,
                                // receives the new pick item.
                                pickItemId = logicPick.createNewPickItem(pickId, OrderTypeConst.TO.getId(), to.getID(), toItem.getPart().getID(), destTagId,
                                        toItem.getQuantityToFulfill().subtract(toItem.getQuantityFulfilled()), toItem.getUOM().getUomId(), PickItemTypeConst.NORMAL, 0, 0,
                                        toItem.getTransferOrderItemID(), 0);

                                if (to.getTypeID() == TOTypeConst.PUTAWAY.getId()) {
                                    tempItem = getPickItemRepository().findById(pickItemId);
                                    tempItem.setSrcLocationId(to.getMainLocationTag().getLocationID());
                                    tempItem.setStatusId(PickItemStatusConst.STARTED.getId());
                                    tempItem = getPickItemRepository().save(tempItem);
                                    if (!picksEdited.contains(tempItem.getPickId())) {
                                        picksEdited.add(tempItem.getPickId());
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // this is not an inventory part so lets make look to see if we are fulfilling a status lower than our current status
                if (toItem.getStatusID() == TOItemStatusConst.FULFILLED.getId() && toItemFpo.getStatusId() < TOItemStatusConst.FULFILLED.getId()) {
                    // Lines without pick handling, such as those with part ID 0 or other part
                    // types, are fulfilled directly when the caller marks them FULFILLED and the
                    // stored line is below that; the current time becomes the last fulfillment.
                    toItemFpo.setQtyToFulfill(toItem.getQuantityToFulfill());
                    toItemFpo.setStatusId(toItem.getStatusID());
                    toItemFpo.setDateLastFulfillment(Calendar.getInstance().getTime());

                    if (toFpo.getTypeId() == TOTypeConst.SHIP.getId()) {
                        // For SHIP orders the line is also received as a miscellaneous item.
                        logicReceiving.receiveMiscItem(toItemFpo.getId(), OrderTypeConst.TO.getId());

                        // need to refresh object because we modified the qtyfulfilled via the method call above
                        toFpo = getXoRepository().findById(toFpo.getId());
                    }
                }
            }

            // Quantity and UOM are copied only now, after the comparisons above have used the
            // stored values.
            toItemFpo.setQtyToFulfill(toItem.getQuantityToFulfill());
            toItemFpo.setUomId(toItem.getUOM().getUomId());
            // Putaway lines are always stored as DATA_SEND, whatever type the caller sent.
            switch (TOTypeConst.getConstant(to.getTypeID())) {
                case PUTAWAY:
                    toItemFpo.setTypeId(TOItemTypeConst.DATA_SEND.getId());
                    break;
                default:
                    toItemFpo.setTypeId(toItem.getTypeID());
                    break;
            }

            // save item
            getXoItemRepository().save(toItemFpo);
        }

        // delete orphaned item records if there are any
        deleteToItems(oldItems);

        // Receipt details are refreshed only once the order is at ISSUED or beyond.
        if (toFpo.getStatusId() >= TOStatusConst.ISSUED.getId()) {
            logicReceiving.updateRecieptDetails(toFpo.getId(), OrderTypeConst.TO.getId());
        }

        logicMemo.saveAndRemoveMemos(to);

        // Pick cleanup runs before updatePickList receives every pick touched during the line
        // loop.
        logicPick.cleanUpPicks();
        logicPick.updatePickList(picksEdited);

        // With auto-commit for transfer orders turned on, each of the order's picks is
        // auto-assigned and, when auto-fulfill is also on, auto-finished; updateStatus is not
        // called on this path. Otherwise the header status is recomputed from its lines.
        if ((issuing || (to.getStatusID() >= TOStatusConst.ISSUED.getId() && to.getStatusID() < TOStatusConst.FULFILLED.getId())) && SystemPropertyConst.PICK_AUTO_COMMIT_TO.getBoolean()) {
            List<PickFpo> pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(toFpo.getId(), OrderTypeConst.TO.getId());
            for (PickFpo pickFpo : pickFpoList) {
                logicPick.autoAssign(pickFpo.getId());
                if (SystemPropertyConst.PICK_AUTO_FULFILL_ORDERS.getBoolean()) {
                    logicPick.autoFinish(pickFpo.getId());
                }
            }
        } else {
            updateStatus(toFpo);
        }

        return toFpo.getId();
    }

    /**
     * Each leftover line is checked before anything of its own is removed: a pick item at
     * COMMITTED or later throws, although lines earlier in the list are already deleted by then.
     * Otherwise its pick items, then its receipt items, then the line itself are deleted.
     */
    private void deleteToItems(List<XoItemFpo> toItemList) throws FBException {
        for (XoItemFpo toItemFpo : toItemList) {
            List<PickItemFpo> pickItemList = getPickItemRepository().findAllByXoItemId(toItemFpo.getId());
            boolean pickFulfilled = false;

            // check if pick items have been assigned already
            for (PickItemFpo pickItem : pickItemList) {
                // Any pick item at COMMITTED or beyond blocks the delete, not only finished ones.
                if (pickItem.getStatusId() >= PickItemStatusConst.COMMITTED.getId()) {
                    pickFulfilled = true;
                    break;
                }
            }

            if (pickFulfilled) {
                throw new FBException("Unable to delete pick. Pick must be voided before we can alter pick records.");
            }

            // Remove pick items
            for (PickItemFpo pickItem : pickItemList) {
                getPickItemRepository().delete(pickItem);
            }

            // Last thing to do is to remove the items
            logicReceiving.deleteReceiptItemsByOrderItemId(toItemFpo.getXoId(), toItemFpo.getId(), OrderTypeConst.TO.getId());
            getXoItemRepository().delete(toItemFpo);
        }
    }

    /**
     * Loads the header and hands it to the overload, which does the saving.
     */
    @FbTransactional
    public void updateStatus(int toId) {
        XoFpo toFpo = getXoRepository().findById(toId);
        updateStatus(toFpo);
    }

    /**
     * Maps the combined line status from checkStatus onto the header status and saves the header
     * every time, even when nothing changed.
     */
    @FbTransactional
    public void updateStatus(XoFpo toFpo) {
        switch (checkStatus(toFpo.getId())) {
            case FULFILLED:
                toFpo.setStatusId(TOStatusConst.FULFILLED.getId());
                logicOrderHistory.createOrderHistory(OrderTypeConst.TO.getId(), toFpo.getId(), "Fulfilled");

                // find the most current last fulfillment date
                Date date = new Date(0);
                // The completion date is the latest last-fulfillment date among the lines,
                // starting from the epoch. Of lines fulfilled at two different times the later one
                // wins, and if no line has a date the epoch itself is stored.
                List<XoItemFpo> toItemList = getXoItemRepository().findAllByXOId(toFpo.getId());
                for (XoItemFpo toItemFpo : toItemList) {
                    if (toItemFpo.getDateLastFulfillment() != null && toItemFpo.getDateLastFulfillment().after(date)) {
                        date = toItemFpo.getDateLastFulfillment();
                    }
                }
                toFpo.setDateCompleted(date);
                break;
            case PARTIAL:
                toFpo.setStatusId(TOStatusConst.PARTIAL.getId());
                break;
            case PICKING:
                toFpo.setStatusId(TOStatusConst.PICKING.getId());
                break;
            case PICKED:
                toFpo.setStatusId(TOStatusConst.PICKED.getId());
                break;
            // When all lines are at ENTERED, a requested or entered order stays as it is, but an
            // order beyond REQUEST is set to ISSUED rather than falling back to ENTERED.
            case ENTERED:
                if (toFpo.getStatusId() > TOStatusConst.REQUEST.getId()) {
                    toFpo.setStatusId(TOStatusConst.ISSUED.getId());
                }
                break;
            case SHIPPED:
                toFpo.setStatusId(TOStatusConst.SHIPPED.getId());
                break;
            case CLOSED_SHORT:
                toFpo.setStatusId(TOStatusConst.CLOSED_SHORT.getId());
                break;
            case VOID:
                toFpo.setStatusId(TOStatusConst.VOID.getId());
                break;
            default:
                break;
        }
        getXoRepository().save(toFpo);
    }

    /**
     * Folds the line statuses into one, starting from -1 for none seen. The first PICKING,
     * PARTIAL, CLOSED_SHORT or VOID line is returned at once. PICKED, FULFILLED and SHIPPED hold
     * only while every line seen shares them, and a mix yields PARTIAL: FULFILLED then PICKED
     * gives PARTIAL, as does ENTERED then FULFILLED.
     */
    private TOItemStatusConst checkStatus(int toId) {
        int status = -1;

        List<XoItemFpo> toItemList = getXoItemRepository().findAllByXOId(toId);
        for (XoItemFpo xoItemFpo : toItemList) {
            int currentStatusId = xoItemFpo.getStatusId();
            switch (TOItemStatusConst.getConstant(currentStatusId)) {
                case ENTERED:
                    // An ENTERED line after a status with a higher ID gives PARTIAL; after nothing
                    // or after another ENTERED line it keeps ENTERED.
                    if (status > TOItemStatusConst.ENTERED.getId()) {
                        return TOItemStatusConst.PARTIAL;
                    } else {
                        status = TOItemStatusConst.ENTERED.getId();
                    }
                    continue;
                case PICKING:
                    return TOItemStatusConst.getConstant(currentStatusId);
                case PICKED:
                    if (status == TOItemStatusConst.PICKED.getId()) {
                        continue;
                    } else if (status == -1) {
                        status = TOItemStatusConst.PICKED.getId();
                    } else {
                        return TOItemStatusConst.PARTIAL;
                    }
                    break;
                case FULFILLED:
                    if (status == TOItemStatusConst.FULFILLED.getId()) {
                        continue;
                    } else if (status == -1) {
                        status = TOItemStatusConst.FULFILLED.getId();
                    } else {
                        return TOItemStatusConst.PARTIAL;
                    }
                    continue;
                case PARTIAL:
                    return TOItemStatusConst.getConstant(currentStatusId);
                case SHIPPED:
                    if (status == TOItemStatusConst.SHIPPED.getId()) {
                        continue;
                    } else if (status == -1) {
                        status = TOItemStatusConst.SHIPPED.getId();
                    } else {
                        return TOItemStatusConst.PARTIAL;
                    }
                    break;
                case CLOSED_SHORT:
                    return TOItemStatusConst.getConstant(currentStatusId);
                case VOID:
                    return TOItemStatusConst.getConstant(currentStatusId);
                default:
                    break;
            }
        }

        // Reached only when no early return happened, giving the status all lines share; with no
        // lines the lookup is made with -1.
        return TOItemStatusConst.getConstant(status);
    }

    @FbTransactional
    public void unissueTo(int toId) throws FBException {
        XoFpo toFpo = getXoRepository().findById(toId);

        // Only ISSUED orders can be unissued; later statuses such as PICKING are rejected.
        if (toFpo.getStatusId() != TOStatusConst.ISSUED.getId()) {
            throw new FBException("The Transfer Order status must be Issued in order to be Unissued.");
        }

        // remove the pick items of every item and set the items back to entered
        Set<Integer> pickIdSet = new HashSet<>();
        // Every pick item of every line is deleted regardless of its status, and the picks they
        // belonged to are remembered for the empty-pick check below.
        List<XoItemFpo> toItemList = getXoItemRepository().findAllByXOId(toId);
        for (XoItemFpo toItem : toItemList) {
            List<PickItemFpo> pickItemList = getPickItemRepository().findAllByXoItemId(toItem.getId());

            for (PickItemFpo pickItemFpo : pickItemList) {
                pickIdSet.add(pickItemFpo.getPickId());
                getPickItemRepository().delete(pickItemFpo);
            }

            // update status to entered and save
            toItem.setStatusId(TOItemStatusConst.ENTERED.getId());
            getXoItemRepository().save(toItem);
        }

        // Check to see if anything is left on the pick, if not mark the pick for deletion.
        for (Integer pickId : pickIdSet) {
            // Each affected pick is passed to deleteEmptyPick with this order's type and ID, after
            // all of its items from this order are gone.
            PickFpo pickFpo = getPickRepository().findById(pickId);
            logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.TO.getId(), toFpo.getId());
        }

        // update status to entered, set date issued to null and save
        toFpo.setStatusId(TOStatusConst.ENTERED.getId());
        // The issue date is cleared along with the status, so the next issue through saveTo stamps
        // a fresh one.
        toFpo.setDateIssued(null);
        toFpo = getXoRepository().save(toFpo);

        logicOrderHistory.createOrderHistory(OrderTypeConst.TO.getId(), toFpo.getId(), "Unissued");

        // A final sweep removes the order's empty picks, and then its receipts are deleted.
        logicPick.deleteEmptyPicks(toFpo.getId(), OrderTypeConst.TO.getId());

        logicReceiving.deleteReceipts(toFpo.getId(), OrderTypeConst.TO.getId());
    }

    @FbTransactional
    public void voidTo(int toId) throws FBException, FbiException {
        XoFpo toFpo = getXoRepository().findById(toId);

        // As with unissue, only ISSUED orders can be voided.
        if (toFpo.getStatusId() != TOStatusConst.ISSUED.getId()) {
            throw new FBException("The Transfer Order status must be Issued in order to be Voided.");
        }

        List<XoItemFpo> toItemList = getXoItemRepository().findAllByXOId(toId);
        for (XoItemFpo toItem : toItemList) {
            List<PickItemFpo> pickItems = getPickItemRepository().findAllByXoItemId(toItem.getId());
            // Pick items are voided through the pick service, with no single pick passed, before
            // their rows are deleted.
            logicPick.voidPickItems(pickItems, (PickFpo) null);

            for (PickItemFpo pickItem : pickItems) {
                getPickItemRepository().delete(pickItem);
            }

            // update status to void
            toItem.setStatusId(TOItemStatusConst.VOID.getId());
            getXoItemRepository().save(toItem);
        }

        logicPick.cleanUpPicks();

        // The header is read again after the pick calls, so the status change is saved on the
        // currently stored record rather than on the copy read at the start.
        toFpo = getXoRepository().findById(toId);

        // update status to void and save
        toFpo.setStatusId(TOStatusConst.VOID.getId());
        toFpo = getXoRepository().save(toFpo);

        logicOrderHistory.createOrderHistory(OrderTypeConst.TO.getId(), toFpo.getId(), "Voided");

        logicReceiving.deleteReceipts(toFpo.getId(), OrderTypeConst.TO.getId());
    }

    /**
     * Adds up the open quantity (to fulfill less fulfilled) of matching lines, each converted from
     * the line UOM to the part UOM before adding; 10 ordered with 4 fulfilled adds the converted
     * 6.
     */
    @FbReadOnlyTransactional
    public Quantity getQtyAllocated(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
        Quantity qty = Quantity.ZERO;

        for (OrderAllocTransformer data : getXoItemRepository().getQtyAllocated(partId, locationGroupIds, begDate, endDate)) {
            Quantity itemQty = data.getQtyToFulfill();
            itemQty = itemQty.subtract(data.getQtyFulfilled());

            itemQty = UOMUtil.convertQty(itemQty, data.getItemUomId(), data.getPartUomId(), true);

            qty = qty.add(itemQty);
        }

        return qty;
    }

    /**
     * Same open quantity per line, grouped under a part and location group key. A conversion that
     * returns null throws with the part number.
     */
    @FbReadOnlyTransactional
    public Map<String, Quantity> getQtyAllocated(Integer[] locationGroupIds, Date begDate, Date endDate) {
        Map<String, Quantity> qtyMap = new HashMap<>();

        for (XoPartTransformer data : getXoItemRepository().getQtyAllocated(locationGroupIds, begDate, endDate)) {
            Quantity itemQty = data.getQtyToFulfill();
            itemQty = itemQty.subtract(data.getQtyFulfilled());
            itemQty = UOMUtil.convertQty(itemQty, data.getUomId(), data.getPartUomId(), true);
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING_SOURCE, new Object[]{data.getPartNum(), "open Transfer Orders"});
            }

            String key;

            // DATA_SEND lines count against the ship-to group and other lines against the from
            // group, so part 12 sent to group 3 keys as 12-3.
            if (data.getTypeId() == TOItemTypeConst.DATA_SEND.getId()) {
                key = data.getPartId() + "-" + data.getToLgId();
            } else {
                key = data.getPartId() + "-" + data.getFromLgId();
            }

            // Lines sharing a key are added together.
            qtyMap.merge(key, itemQty, Quantity::add);
        }

        return qtyMap;
    }

    /**
     * On-order total for one part, summed the same way as the allocated total, with each open
     * quantity converted to the part UOM.
     */
    @FbReadOnlyTransactional
    public Quantity getQtyOnOrder(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
        Quantity qty = Quantity.ZERO;

        for (XoPartTransformer data : getXoItemRepository().getQtyOnOrder(partId, locationGroupIds, begDate, endDate)) {
            Quantity itemQty = data.getQtyToFulfill().subtract(data.getQtyFulfilled());
            qty = qty.add(UOMUtil.convertQty(itemQty, data.getUomId(), data.getPartUomId(), true));
        }
        return qty;
    }

    /**
     * Map form of on-order, with the same key rule and the same null-conversion check as the
     * allocated map.
     */
    @FbReadOnlyTransactional
    public Map<String, Quantity> getQtyOnOrder(Integer[] locationGroupIds, Date begDate, Date endDate) {
        Map<String, Quantity> qtyMap = new HashMap<>();

        for (XoPartTransformer data : getXoItemRepository().getQtyOnOrder(locationGroupIds, begDate, endDate)) {
            Quantity itemQty = data.getQtyToFulfill().subtract(data.getQtyFulfilled());
            itemQty = UOMUtil.convertQty(itemQty, data.getUomId(), data.getPartUomId(), true);
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING_SOURCE, new Object[]{data.getPartNum(), "open Transfer Orders"});
            }

            String key;

            if (data.getTypeId() == TOItemTypeConst.DATA_SEND.getId()) {
                key = data.getPartId() + "-" + data.getToLgId();
            } else {
                key = data.getPartId() + "-" + data.getFromLgId();
            }

            qtyMap.merge(key, itemQty, Quantity::add);
        }

        return qtyMap;
    }
}
