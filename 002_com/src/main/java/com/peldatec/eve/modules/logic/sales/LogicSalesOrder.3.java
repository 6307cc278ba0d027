package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.wo.MOImpl;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.MO;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicSalesOrder extends ImplController {

    @Autowired
    private LogicCustomerPart customerPartLogic;
    @Autowired
    private LogicWorkOrder logicWorkOrder;
    @Autowired
    private LogicManufactureOrder logicManufactureOrder;
    @Autowired
    private LogicPick logicPick;
    @Autowired
    private LogicReceiving logicReceiving;
    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;
    @Autowired
    private LogicSysProperties logicSysProperties;
    @Autowired
    private CostManager costManager;
    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private LogicCustomField logicCustomField;

    /**
     * Saves every line item of the sales order in line-number order. For each item it keeps the
     * linked manufacture order items, pick items, drop-ship purchase order items and kit links in
     * step with it. Afterwards it saves the one MO that gathers new MO items, refreshes changed
     * MOs and POs, deletes the items the user removed, and recalculates the status of every pick
     * it touched. destTagId and pickId are local copies: a value of 0 means "not chosen yet", and
     * any value found here is reused for later items but never reaches the caller. The SO header
     * must already be saved, because its id is copied onto each item.
     */
    private void saveSoItems(SO so, boolean issue, int pickCreation, Map<Date, Integer> pickMap, long destTagId,
            int pickId, List<Integer> removePickIdList, boolean updatePick) throws FbiException, FBException {
        // MO collecting the MO items of this save; only saved when set
        MO moForNewItems = null;
        List<CustomField> moCustomFieldList = null;
        List<Integer> oldMoIdList = new ArrayList<>();
        List<Integer> editedPickIdList = new ArrayList<>();
        // used to keep track of any POs we create so we can link SO item to
        // them
        // (if using drop ship)
        Map<Integer, PurchaseOrderFpo> dropShipMap = new HashMap<>();
        // for tracking POs needing refresh of status
        Set<Integer> changedPoIdSet = new HashSet<>();

        List<SOItem> soItemList = so.getSoItems();
        // Sorts the item list from getSoItems in place by line number, so MOs, picks and PO lines
        // are built in line order. Items with equal line numbers keep their relative order,
        // because List.sort is stable.
        soItemList.sort(Comparator.comparingInt(item -> item.getSalesOrderItemFpo().getSoLineItem()));

        // ------ now go through each sales order item ------//
        for (final SOItem soItem : soItemList) {

            SOItem original = null;

            // If we are editing a SO Item we need to have a copy of the original
            // for comparisons later
            if (soItem.getSalesOrderItemFpo().getId() > 0) {
                // The stored row is read and cloned before any change, so the later comparisons
                // see the values as they were in the database and not the edited ones. Items with
                // id 0 or less are new and have no original.
                SalesOrderItemFpo encSOItemFPO = getSoItemRepository().findById(soItem.getSalesOrderItemFpo().getId());
                original = new SOItem(encSOItemFPO.clone());
            }

            validateSoItemForSave(soItem, original);
            soItem.getSalesOrderItemFpo().setSoId(so.getSoFpo().getId());

            // verify tax rate still exists
            if (soItem.getType() == SOItemTypeConst.TAX) {
                TaxRateFpo trFPO = getTaxRateRepository().findByName(soItem.getSalesOrderItemFpo().getProductNum());
                if (trFPO == null) {
                    throw new FBException("The Tax Rate '" + soItem.getSalesOrderItemFpo().getProductNum()
                            + "' no longer exists. Please change this Line Item.");
                }
            }

            // verify discount still exists
            if (soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT
                    || soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                final DiscountFpo discountFPO = getDiscountRepository()
                        .findByName(soItem.getSalesOrderItemFpo().getProductNum());
                if (discountFPO == null) {
                    throw new FBException("The Discount '" + soItem.getSalesOrderItemFpo().getProductNum()
                            + "' no longer exists. Please change this Line Item.");
                }
            }
            // lock associated price if this is a SO and it just became issued
            if ((so.getStatus() == SOStatusConst.ISSUED.getId() || issue)
                    && soItem.getType() == SOItemTypeConst.ASSOC_PRICE) {
                soItem.getSalesOrderItemFpo().setPriceLocked(true);
            }

            // Keep subtotals, tax, and discounts fulfilled when they were
            // fulfilled before
            PartFpo partFpo = null;
            final SOItemTypeConst type = soItem.getType();
            // A discount, subtotal or tax line that was FULFILLED before and lost that status in
            // this edit is put back to FULFILLED. Its fulfilled quantity becomes the full quantity
            // to fulfill. Example: qtyToFulfill 5 and an original qtyFulfilled of 3 add cost for 2
            // units at the current part cost.
            if (soItem.getSalesOrderItemFpo().getStatusId() != SOItemStatusConst.FULFILLED.getId()
                    && (type == SOItemTypeConst.DISCOUNT_AMOUNT || type == SOItemTypeConst.DISCOUNT_PERCENTAGE
                            || type == SOItemTypeConst.SUBTOTAL || type == SOItemTypeConst.TAX)
                    && original != null && original.getStatus() != soItem.getStatus()
                    && original.getStatus() == SOItemStatusConst.FULFILLED) {
                soItem.setStatus(SOItemStatusConst.FULFILLED);
                soItem.getSalesOrderItemFpo().setDateLastFulfillment(new Date());
                soItem.getSalesOrderItemFpo().setQtyFulfilled(soItem.getSalesOrderItemFpo().getQtyToFulfill());

                if (soItem.getPartFpo() != null) {
                    Money newUnitCost = costManager.getPartCost(
                            new PartSearchImpl(soItem.getPartFpo(),
                                    UOMUtil.getUom(soItem.getPartFpo().getUomId(), true).getCode()),
                            soItem.getSalesOrderItemFpo().getUomId());
                    Quantity additionalQty = soItem.getSalesOrderItemFpo().getQtyFulfilled()
                            .subtract(original.getSalesOrderItemFpo().getQtyFulfilled());
                    soItem.getSalesOrderItemFpo().addCost(newUnitCost, additionalQty);
                }
            }

            // A service item that just became fulfilled with today's date gets the current time
            if (soItem.getStatus() == SOItemStatusConst.FULFILLED
                    && original != null && original.getStatus() != SOItemStatusConst.FULFILLED
                    && soItem.getType() != SOItemTypeConst.CREDIT_RETURN) {
                // Only items that change to FULFILLED in this save qualify, and credit returns are
                // excluded. A service item whose fulfillment date equals today with no time part
                // gets the current time instead.
                boolean isServiceItem = getSoItemRepository().isServiceItem(soItem.getSalesOrderItemFpo().getProductId());
                if(isServiceItem && DateUtil.isEqual(soItem.getSalesOrderItemFpo().getDateLastFulfillment(),Util.getTodayNoTime())) {
                    soItem.getSalesOrderItemFpo().setDateLastFulfillment(new Date());
                }
            }

            // The item is saved here, before any MO, pick, PO or link work. A new item only
            // receives its database id at this point, and every step below looks up or links
            // records by that id.
            soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));

            // update saved pricing info for this customer
            if (soItem.getSalesOrderItemFpo().getProductId() > 0
                    && (issue || so.getStatus() >= SOStatusConst.ISSUED.getId())) {
                if (soItem.getStatus() == SOItemStatusConst.PARTIAL
                        || soItem.getStatus() == SOItemStatusConst.FULFILLED) {
                    Money unitPrice = soItem.getSalesOrderItemFpo().getUnitPrice();
                    if (soItem.getType() != SOItemTypeConst.SALE && soItem.getType() != SOItemTypeConst.DROP_SHIP
                            && soItem.getType() != SOItemTypeConst.KIT) {// if none of
                                                                         // these types,
                                                                         // we
                                                                         // do not update
                                                                         // the
                                                                         // fulfilled
                                                                         // amount
                        unitPrice = null;
                    }
                    // if the SO Item is Partial or Fulfilled then update the
                    // date last fulfilled and pricing history ONLY.
                    customerPartLogic.updateCustomerPart(soItem.getSalesOrderItemFpo().getDateLastFulfillment(),
                            so.getSoFpo().getCustomerId(), soItem.getSalesOrderItemFpo(), unitPrice);
                } else {
                    // If the SO Item is not Partial or Fulfilled then update the
                    // associated pricing ONLY.
                    customerPartLogic.updateCustomerPart(null, so.getSoFpo().getCustomerId(),
                            soItem.getSalesOrderItemFpo(), null);
                }
            }

            // create/update mo items
            if (soItem.getMoItems() != null && !soItem.getMoItems().isEmpty()
                    && soItem.getType() != SOItemTypeConst.CREDIT_RETURN) {
                // see if part is treated as short
                boolean isShort = isPartShort(so, soItem);

                // The BOM of the first MO item decides the path for all MO items of this SO item.
                final BOM bom = soItem.getMoItems().getFirst().getBom();
                // When the SO is being issued and the BOM auto-creates by order or short quantity,
                // and the part is not short, the existing MO items of this SO item are deleted.
                // None are added back in this method.
                if (bom != null && bom.getAutoCreateType() != null && !isShort
                        && (bom.getAutoCreateType() == BOMAutoCreateTypeConst.ORDER_QTY
                                || bom.getAutoCreateType() == BOMAutoCreateTypeConst.SHORT_QTY) // buildToOrder
                                                                                                // doesn't delete
                                                                                                // MO_Item
                        && issue) {
                    // delete MO items (& MOs if empty) that belong to this SO
                    // item
                    List<ManufactureOrderItemFpo> oldItemList = getManufactureOrderItemRepository()
                            .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
                    logicManufactureOrder.deleteMoItems(oldItemList, true);
                } else {
                    // This branch runs when the save is not an issue and the SO is an estimate or
                    // the item already existed. Existing MO items are matched against the new list
                    // and then updated, deleted or created. Each MO touched this way is recorded
                    // so it can be refreshed or removed when empty after the loop.
                    if (!issue && (so.getStatus() <= SOStatusConst.ESTIMATE.getId() || original != null)) {// if
                                                                                                           // not
                                                                                                           // newly
                                                                                                           // (un)issued
                        // If SO has been issued before, then try to delete
                        // existing misc. MO items to update
                        // Get oldMoItems from Database and compare to new MO
                        // Item List, update, delete or create new MO items.
                        List<ManufactureOrderItemFpo> oldItems = getManufactureOrderItemRepository()
                                .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
                        List<MOItem> newMoItemList = soItem.getMoItems();
                        List<ManufactureOrderItemFpo> newMoItemIdList = logicManufactureOrder.saveMoItems(newMoItemList,
                                oldItems, null);
                        for (final ManufactureOrderItemFpo moItemFpo : newMoItemIdList) {
                            // update the so link, if this is a new line item its
                            // ID might have changed now
                            moItemFpo.setSoItemId(soItem.getSalesOrderItemFpo().getId());
                            getManufactureOrderItemRepository().save(moItemFpo);
                        }

                        // If x items belong to the same MO, add the id once to
                        // track which MO have changed.
                        final int moID = newMoItemList.getFirst().getMOId();
                        if (moID > 0 && !oldMoIdList.contains(moID)) {
                            oldMoIdList.add(moID);
                        }
                    } else { // SO is being issued or it was created with
                                 // MOs
                        if (moForNewItems == null) {
                            // check if there is an open MO for this SO that we can group
                            List<ManufactureOrderFpo> moFpoList = getManufactureOrderRepository().getMoIdsNotFulfilled(soItem.getSalesOrderItemFpo());
                            if (!moFpoList.isEmpty()) {
                                moForNewItems = objectManager.getMo(moFpoList.getFirst().getId());
                            }
                        }

                        if (moForNewItems == null) {
                            moForNewItems = new MOImpl();
                            // The number starts out empty. When MO_USE_SO_NUMBER is set, the MO
                            // takes the SO number, but only if no MO already has that number.
                            moForNewItems.setNum("");
                            if (SystemPropertyConst.MO_USE_SO_NUMBER.getBoolean()) {
                                String soNumber = so.getSoFpo().getNum();
                                ManufactureOrderFpo moFpo = getManufactureOrderRepository().findByNum(soNumber);

                                if (moFpo == null) {
                                    moForNewItems.setNum(soNumber);
                                }
                            }
                            moForNewItems.setDateCreated(Calendar.getInstance().getTime());
                            moForNewItems.setDateScheduled(Calendar.getInstance().getTime());
                            moForNewItems.setRevision(0);
                            moForNewItems.setStatus(MOStatusConst.ENTERED);
                            // This replaces the creation-time schedule set above, so the new MO is
                            // scheduled for the fulfillment date of the first SO item that created
                            // it.
                            moForNewItems.setDateScheduled(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
                            moForNewItems.setQbClassID(soItem.getSalesOrderItemFpo().getQbClassId());
                            // lookup location group of SO
                            LocationGroup locationGroup = new LocationGroup();
                            locationGroup.setLocationGroupID(so.getSoFpo().getLocationGroupId());
                            moForNewItems.setLocGroup(locationGroup);

                            // link this MO to the so
                            moForNewItems.setSOID(soItem.getSalesOrderItemFpo().getSoId());

                            // save the custom fields
                            if (moCustomFieldList == null) {
                                // The MO custom field definitions are loaded at most once per
                                // save.
                                moCustomFieldList = logicCustomField.getCustomFieldValues(RecordTypeConst.MO, true);
                            }
                            moForNewItems.setCustomFieldMap(LogicCustomField.createCustomFieldMap(moCustomFieldList));

                        }

                        // update classID to match SO classID
                        // only when issuing or for new items
                        if (issue || original == null) {
                            updateMoItemClass(soItem);
                        }
                        // add this MO item to the MO that we're creating.
                        moForNewItems.getItems().addAll(soItem.getMoItems());
                        // Get oldMoItems from Database and compare to new MO
                        // Item List, update, delete or create new MO items.
                        List<ManufactureOrderItemFpo> oldMoItemList = getManufactureOrderItemRepository()
                                .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());

                        List<MOItem> newMoItemList = soItem.getMoItems();
                        for (final ManufactureOrderItemFpo moItemFpo : logicManufactureOrder.saveMoItems(newMoItemList,
                                oldMoItemList, null)) {
                            // update the so link, if this is a new line item its
                            // ID might have changed now
                            moItemFpo.setSoItemId(soItem.getSalesOrderItemFpo().getId());
                            // Update manufacture item in database.
                            getManufactureOrderItemRepository().save(moItemFpo);
                        }
                    }
                }
            } else { // no mo items, so delete all existing associated MO
                     // items
                List<ManufactureOrderItemFpo> oldItems = getManufactureOrderItemRepository()
                        .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());

                logicManufactureOrder.deleteMoItems(oldItems, true);
            }

            if (updatePick) {
                // if issued and not kit or back taxes, create pick items
                if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SALE.getId()
                        && soItem.getPartFpo() != null
                        && (soItem.getPartFpo().getTypeId() == PartTypeConst.INVENTORY.getId()
                                || soItem.getPartFpo().getTypeId() == PartTypeConst.NON_INVENTORY.getId())) {
                    // The default destination tag is looked up once and reused for all later items
                    // in this save.
                    if (destTagId == 0) {
                        destTagId = logicPick.getDefaultDestTag(so.getSoFpo().getLocationGroupId());
                    }

                    PickItemTypeConst pickType = PickItemTypeConst.NORMAL;

                    // if part is build-to-order, set pick item type
                    if (soItem.getMoItems() != null && !soItem.getMoItems().isEmpty()) {
                        for (MOItem moItem : soItem.getMoItems()) {
                            if (moItem.getBom() == null
                                    || moItem.getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER) {
                                pickType = PickItemTypeConst.BTO;
                                break;
                            }
                        }
                    }

                    // When the SO is being issued, a pick item is always created for the full
                    // quantity to fulfill, on the pick chosen for this item's schedule.
                    if (issue) {
                        // find the pick this item belongs to
                        pickId = getItemPickId(so, soItem, pickMap, pickCreation, pickId);

                        logicPick.createNewPickItem(pickId, OrderTypeConst.SO.getId(),
                                so.getSoFpo().getId(), soItem.getPartID(), destTagId,
                                soItem.getSalesOrderItemFpo().getQtyToFulfill(), soItem.getSalesOrderItemFpo().getUomId(),
                                pickType, soItem.getSalesOrderItemFpo().getId(), 0, 0, 0);
                    } else if (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()
                            || so.getSoFpo().getStatusId() == SOStatusConst.IN_PROGRESS.getId()) {
                        // update the pick items of new or changed line items
                        boolean updatePickItem = false;
                        // A pick item needs syncing in these cases: the item is new, or it is
                        // still below FULFILLED and its quantity, UOM or scheduled date changed,
                        // or it was not a SALE before.
                        if (original == null) {
                            updatePickItem = true;
                        } else if (soItem.getSalesOrderItemFpo().getStatusId() < SOItemStatusConst.FULFILLED.getId()) {
                            if (!soItem.getSalesOrderItemFpo().getQtyToFulfill().equals(original.getSalesOrderItemFpo().getQtyToFulfill())
                                    || (original.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.SALE.getId())
                                    || soItem.getSalesOrderItemFpo().getUomId() != original.getSalesOrderItemFpo().getUomId()
                                    || !DateUtil.isEqual(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment(), original
                                            .getSalesOrderItemFpo().getDateScheduledFulfillment())) {
                                updatePickItem = true;
                            }
                        }

                        if (updatePickItem) {
                            final List<PickItemFpo> pickItemFpoList = new ArrayList<>(
                                    getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId()));
                            // With exactly one pick item that is not finished, that pick item is
                            // edited in place and not recreated.
                            if (pickItemFpoList.size() == 1
                                    && pickItemFpoList.getFirst().getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                // sync up the quantity to pick
                                PickItemFpo pickItemFpo = pickItemFpoList.getFirst();

                                // The quantity still to pick is the quantity to fulfill minus the
                                // fulfilled quantity. Example: 10 - 4 = 6.
                                Quantity qtyLeft = soItem.getSalesOrderItemFpo().getQtyToFulfill()
                                        .subtract(soItem.getSalesOrderItemFpo().getQtyFulfilled());

                                if (partFpo == null) {
                                    partFpo = getPartRepository().findById(soItem.getPartID());
                                }
                                // Parts picked in their own UOM get the remaining quantity
                                // converted from the SO item UOM.
                                if (partFpo.isPickInUomOfPart()
                                        && soItem.getSalesOrderItemFpo().getUomId() != partFpo.getUomId()) {
                                    qtyLeft = UOMUtil.convertQty(qtyLeft, soItem.getSalesOrderItemFpo().getUomId(),
                                            partFpo.getUomId(), true);
                                }
                                // Otherwise the pick item follows the SO item's new UOM.
                                if (!partFpo.isPickInUomOfPart()
                                        && soItem.getSalesOrderItemFpo().getUomId() != original.getSalesOrderItemFpo().getUomId()) {
                                    pickItemFpo.setUomId(soItem.getSalesOrderItemFpo().getUomId());
                                    pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                    if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                        editedPickIdList.add(pickItemFpo.getPickId());
                                    }
                                }
                                // With pickCreation 2, a changed scheduled date moves the pick's
                                // date too. Comparison is done at the combobox date format, and
                                // picks already marked for removal are skipped.
                                if (pickCreation == 2 && !DateUtil.isEqual(
                                        soItem.getSalesOrderItemFpo().getDateScheduledFulfillment(),
                                        original.getSalesOrderItemFpo().getDateScheduledFulfillment(),
                                        Util.DATE_SHORT_COMBOBOX_FORMATTER.get())
                                        && !removePickIdList.contains(pickItemFpo.getPickId())) {
                                    // Multiple pick, update pick scheduled if changed
                                    // schedDate.
                                    PickFpo pickFpoTemp = getPickRepository().findById(pickItemFpo.getPickId());
                                    pickFpoTemp.setDateScheduled(
                                            soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
                                    // save through the pick logic so the change event fires
                                    logicPick.saveAndFireEvent(pickFpoTemp);
                                }
                                // The pick item is saved, and its pick marked edited, only when
                                // the quantity actually differs.
                                if (!pickItemFpo.getQty().equals(qtyLeft)) {
                                    pickItemFpo.setQty(qtyLeft);
                                    // mark that we changed this
                                    pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                    if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                        editedPickIdList.add(pickItemFpo.getPickId());
                                    }
                                }
                            } else {// multiple pick items

                                // If the original pick items don't match the SO item, create/update pick items.
                                // If original pick items have been pulled, and only date scheduled has been
                                // changed, do not
                                // create/update
                                // pick items.
                                if (original != null
                                        && !DateUtil.isEqual(
                                                soItem.getSalesOrderItemFpo().getDateScheduledFulfillment(),
                                                original.getSalesOrderItemFpo().getDateScheduledFulfillment())) {
                                    // see if all of the pick items have been
                                    // finished
                                    boolean allFinished = original.getSalesOrderItemFpo()
                                            .getTypeId() == SOItemTypeConst.SALE.getId();
                                    for (final PickItemFpo pickItemFpo : pickItemFpoList) {
                                        if (pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                            allFinished = false;
                                            break;
                                        }
                                    }
                                    if (allFinished) {
                                        continue;
                                    }
                                }

                                // The quantity to pick is to-fulfill minus fulfilled minus picked,
                                // less any committed pick items converted into the SO UOM.
                                // Example: 10 - 2 - 3 = 5, and a committed 2 leaves 3.
                                Quantity qtyToPick = soItem.getSalesOrderItemFpo().getQtyToFulfill()
                                        .subtract(soItem.getSalesOrderItemFpo().getQtyFulfilled())
                                        .subtract(soItem.getSalesOrderItemFpo().getQtyPicked());

                                // release uncommitted pick items, count committed ones as already picked
                                for (PickItemFpo pickItemFpo : pickItemFpoList) {
                                    if (pickItemFpo.getStatusId() == PickItemStatusConst.COMMITTED.getId()) {
                                        Quantity qtyInSoUom = UOMUtil.convertQty(pickItemFpo.getQty(),
                                                pickItemFpo.getUomId(), soItem.getSalesOrderItemFpo().getUomId(), true);
                                        qtyToPick = qtyToPick.subtract(qtyInSoUom);
                                    } else if (pickItemFpo.getStatusId() < PickItemStatusConst.COMMITTED.getId()) {
                                        getPickItemRepository().delete(pickItemFpo);
                                        if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                            editedPickIdList.add(pickItemFpo.getPickId());
                                        }
                                    }
                                }

                                // If there is a single entered pick for this sales order, use it
                                if (pickId == 0) {
                                    List<PickFpo> picks = getPickRepository().findByOrderIdAndOrderTypeId(
                                            so.getSoFpo().getId(), OrderTypeConst.SO.getId());
                                    if (picks.size() == 1 && picks.getFirst().getStatusId() == PickStatusConst.ENTERED.getId()) {
                                        pickId = picks.getFirst().getId();
                                    }
                                }

                                int pickItemId = -1;
                                // if we didn't find a pick, create one
                                if (pickId == 0) {
                                    // This is reached only if no pick was passed in or reused, so
                                    // a pick may be created even when nothing is left to pick.
                                    pickId = createNewPick(so, pickCreation, pickMap, soItem);
                                }

                                // A new pick item is created only for a positive remainder. Zero
                                // or a negative remainder leaves pickItemId at -1.
                                if (qtyToPick.greaterThan(Quantity.ZERO)) {
                                    pickItemId = logicPick.createNewPickItem(pickId, OrderTypeConst.SO.getId(),
                                            so.getSoFpo().getId(), soItem.getPartID(), destTagId, qtyToPick,
                                            soItem.getSalesOrderItemFpo().getUomId(), pickType,
                                            soItem.getSalesOrderItemFpo().getId(), 0, 0, 0);
                                }

                                // For configurable parts, mark the pick of the new pick item as edited
                                // so the pick gets updated.

                                if (partFpo == null) {
                                    // This lookup goes through the product's part id, not
                                    // getPartID().
                                    partFpo = getPartRepository().findById(soItem.getProductFpo().getPartId());
                                }
                                if (pickItemId > 0 && partFpo.isConfigurable()) {
                                    // get newly created pick item data and add pick ID to default pick list to be
                                    // queried
                                    PickItemFpo item2 = getPickItemRepository().findById(pickItemId);
                                    if (!editedPickIdList.contains(item2.getPickId())) {
                                        editedPickIdList.add(item2.getPickId());
                                    }
                                }
                            }
                        }
                        // When the part of a line changed but the line number stayed the same,
                        // every unfinished pick item is moved to the new part. It also gets the
                        // default destination tag of the SO's location group.
                        if (original != null && soItem.getPartID() != original.getPartID()
                                && soItem.getSalesOrderItemFpo().getSoLineItem() == original.getSalesOrderItemFpo()
                                        .getSoLineItem()) {
                            // also check if part has changed on same sales order item, if so, change part on the pick
                            // item.
                            final List<PickItemFpo> pickItemFpoList = new ArrayList<>(
                                    getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId()));
                            if (partFpo == null) {
                                partFpo = getPartRepository().findById(soItem.getPartID());
                            }

                            for (PickItemFpo pickItemFpo : pickItemFpoList) {
                                if (pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                    pickItemFpo.setPartId(partFpo.getId());
                                    pickItemFpo.setDestTagId(
                                            logicPick.getDefaultDestTag(so.getSoFpo().getLocationGroupId()));
                                    pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                    // mark that we changed the part ID on this pick item
                                    if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                        editedPickIdList.add(pickItemFpo.getPickId());
                                    }
                                }
                            }
                        }
                    }
                } else if (original != null && soItem.getType() != SOItemTypeConst.SALE
                        && original.getType() == SOItemTypeConst.SALE) {
                    // if the item is no longer a sale item, delete
                    // its pick items
                    List<PickItemFpo> pickItems = new ArrayList<>(
                            getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId()));

                    for (PickItemFpo pickItemFpo : pickItems) {
                        if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
                            throw new FBException("Cannot unissue this sales order.  The current status of an "
                                    + "associated Pick Item is FINISHED.");
                        } else {
                            if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                editedPickIdList.add(pickItemFpo.getPickId());
                            }
                            getPickItemRepository().delete(pickItemFpo);

                        }
                    }
                }
            }

            // If we had added a (fulfilled) service (i.e. freight) then construct Misc. Receipt
            // to increase stock, and cost of the service item
            // Only enter this block if the status of the item changed
            if (soItem.getStatus() == SOItemStatusConst.FULFILLED
                    && (original == null || original.getStatus() != SOItemStatusConst.FULFILLED)) {

                if (soItem.getType() == SOItemTypeConst.MISC_CREDIT
                        || (soItem.getType() == SOItemTypeConst.CREDIT_RETURN
                                && getSoItemRepository().isServiceItem(soItem.getSalesOrderItemFpo().getProductId()))) {

                    // If credit return has a service item, then we use qty fulfilled/received
                    // to determine if Misc Receipt is used. However qty fulfilled could be modified and
                    // we should use the original fulfilled qty
                    if (original != null
                            && !soItem.getSalesOrderItemFpo().getQtyFulfilled()
                                    .equals(original.getSalesOrderItemFpo().getQtyFulfilled())
                            && getSoItemRepository().isServiceItem(soItem.getSalesOrderItemFpo().getProductId())) {
                        soItem.getSalesOrderItemFpo().setQtyFulfilled(original.getSalesOrderItemFpo().getQtyFulfilled());
                        soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
                    }

                    logicReceiving.receiveMiscItem(soItem.getSalesOrderItemFpo().getId(), OrderTypeConst.SO.getId());
                    // we changed the receiving status of the SO
                    // update our SO information
                    so.setSoFpo(getSoRepository().findById(so.getSoFpo().getId()));
                }
            }

            // Create or update the purchase order items behind a drop ship item
            if (soItem.getType() == SOItemTypeConst.DROP_SHIP) {
                // find PO items already linked to
                // our drop-ship item
                List<ObjectToObjectFpo> poLinkList = getObjectToObjectRepository()
                        .findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(),
                                soItem.getSalesOrderItemFpo().getId(),
                                10);
                // A new PO item is created only when there is no link yet and one of two cases
                // holds: the SO is being issued, or its status is above ESTIMATE and below
                // CLOSED_SHORT.
                if ((issue || !(so.getSoFpo().getStatusId() <= SOStatusConst.ESTIMATE.getId()
                        || so.getSoFpo().getStatusId() >= SOStatusConst.CLOSED_SHORT.getId()))
                        && (poLinkList == null || poLinkList.isEmpty())) {
                    // New sub purchase order for this SOItem
                    VendorPartFpo vendorPartFpo = getVendorPartRepository().findDefaultForPartId(soItem.getPartID(),
                            true);
                    // A drop-ship part must have a default vendor part, otherwise the save fails.
                    if (vendorPartFpo == null) {
                        throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.MISSING_DEFAULT_VENDOR,
                                new Object[] { soItem.getPartFpo().getNum() });
                    }
                    VendorFpo vendorFpo = getVendorRepository().findById(vendorPartFpo.getVendorId());
                    if (partFpo == null) {
                        partFpo = getPartRepository().findById(soItem.getPartID());
                    }

                    PurchaseOrderFpo poFpo;
                    // see if we have a PO for this vendor yet
                    if (dropShipMap.containsKey(vendorPartFpo.getVendorId())) {
                        poFpo = dropShipMap.get(vendorPartFpo.getVendorId());
                    } else {
                        SysUserFpo sysUserFpo = (SysUserFpo) CacheListType.USER.getFbData(getEveModule().getUserID());
                        // create a new PO
                        poFpo = new PurchaseOrderFpo();

                        // use this as the main phone for this vendor
                        List<AddressInformationFpo> phoneInfoList = getContactRepository()
                                .findAllByAccountAndType(vendorFpo.getAccountId(), AddressInformationTypeConst.MAIN);
                        AddressInformationFpo phoneInfo = UtilAddress
                                .getDefaultAddressInformationByType(phoneInfoList, AddressInformationTypeConst.MAIN);

                        if (phoneInfo != null) {
                            poFpo.setPhone(phoneInfo.getData());
                        } else {
                            poFpo.setPhone("");
                        }

                        // use this as the main email for this vendor
                        List<AddressInformationFpo> emailInfoList = getContactRepository()
                                .findAllByAccountAndType(vendorFpo.getAccountId(), AddressInformationTypeConst.EMAIL);
                        AddressInformationFpo emailInfo = UtilAddress
                                .getDefaultAddressInformationByType(emailInfoList, AddressInformationTypeConst.EMAIL);
                        if (emailInfo != null) {
                            poFpo.setEmail(emailInfo.getData());
                        } else {
                            poFpo.setEmail("");
                        }

                        poFpo.setBuyer(sysUserFpo.getUserName(), sysUserFpo.getId());

                        if (SystemPropertyConst.SO_USE_SO_ON_DROP_SHIP_CARRIER.getBoolean()) {
                            poFpo.setCarrierId(so.getSoFpo().getCarrierId());
                            poFpo.setCarrierServiceId(so.getSoFpo().getCarrierServiceId());
                        } else {
                            poFpo.setCarrierId(vendorFpo.getDefaultCarrierId());
                            poFpo.setCarrierServiceId(vendorFpo.getDefaultCarrierServiceId());
                        }
                        poFpo.setDateCreated(Calendar.getInstance().getTime());
                        poFpo.setDateFirstShip(Calendar.getInstance().getTime());
                        poFpo.setDateRevision(Calendar.getInstance().getTime());
                        poFpo.setDeliverTo(so.getSoFpo().getCustomerContact());
                        poFpo.setLocationGroupId(so.getSoFpo().getLocationGroupId());
                        poFpo.setCustomerSO(so.getSoFpo().getNum());
                        poFpo.setNote("Created for SO #" + so.getSoFpo().getNum());
                        if (so.getSoFpo().getNote() != null && so.getSoFpo().getNote().trim().length() > 0) {
                            poFpo.setNote(poFpo.getNote() + "\nSO Note: " + so.getSoFpo().getNote());
                        }
                        // The next PO number comes from the auto-number property, and a number
                        // already in use stops the save.
                        String nextPoNum = logicSysProperties
                                .getIncPropertyNotNull(SystemPropertyConst.PO_AUTO_NUMBER.getName());
                        if (!logicPurchaseOrder.isPoNumUnique(nextPoNum)) {
                            throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER,
                                    CodeErrorConst.DUPLICATE_NUM, new Object[0]);
                        }
                        poFpo.setNum(nextPoNum);

                        poFpo.setPaymentTermsId(vendorFpo.getDefaultPaymentTermsId());
                        poFpo.setQbClassId(so.getSoFpo().getQbClassId());

                        AddressFpo addressFpo = UtilAddress.getDefaultAddressesByType(
                                getAddressRepository().findAllByAccountId(vendorFpo.getAccountId()),
                                AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);

                        if (addressFpo != null) {
                            poFpo.setRemitAddress(addressFpo.getStreet());
                            poFpo.setRemitCity(addressFpo.getCity());
                            if (addressFpo.getCountry() != null) {
                                poFpo.setRemitCountryId(addressFpo.getCountry().getId());
                            } else {
                                poFpo.setRemitCountryId(0);
                            }
                            if (addressFpo.getState() != null) {
                                poFpo.setRemitStateId(addressFpo.getState().getId());
                            } else {
                                poFpo.setRemitStateId(0);
                            }
                            poFpo.setRemitToName(addressFpo.getAttn());
                            poFpo.setRemitZip(addressFpo.getZip());
                        }

                        poFpo.setShipTermsId(vendorFpo.getDefaultShipTermsId());
                        // The ship-to address comes from the SO, so the vendor ships straight to
                        // the customer.
                        LogicAddress.setShippingAddress(so.getSoFpo(), poFpo);
                        poFpo.setDateFirstShip(so.getSoFpo().getDateFirstShip());
                        poFpo.setStatusId(POStatusConst.BID_REQUEST.getId());
                        poFpo.setTypeId(POTypeConst.DROP_SHIP.getId());
                        poFpo.setUsername(sysUserFpo.getUserName());
                        poFpo.setVendorId(vendorPartFpo.getVendorId());
                        // With multiple currencies on and a vendor currency set, the vendor's rate
                        // is used when it is positive, and the currency's stored rate otherwise.
                        // All other cases use the home currency.
                        if (UtilCurrency.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {
                            // if multicurrency is on, then set the currency on the PO to that of the vendor's
                            // currency as a default
                            poFpo.setCurrencyId(vendorFpo.getCurrencyId());
                            // if multicurrency is on, then set the currency rate on the PO to vendor's maintained
                            // currency rate. But if vendor's currency rate is empty then take the system defined
                            // currency rate as backup

                            if (vendorFpo.getCurrencyRate().greaterThan(Quantity.ZERO)) {
                                poFpo.setCurrencyRate(vendorFpo.getCurrencyRate());
                            } else {
                                CurrencyFpo currency = getCurrencyRepository().findById(vendorFpo.getCurrencyId());
                                poFpo.setCurrencyRate(currency.getRate());
                            }
                        } else {
                            poFpo.setCurrencyId(UtilCurrency.getHomeCurrency().getId());
                        }
                        if (phoneInfo != null) {
                            poFpo.setVendorContact(phoneInfo.getName());
                        }
                        if (!PropertyUtil.isUs() && vendorFpo.getTaxRateId() > 0) {
                            poFpo.setTaxRateId(vendorFpo.getTaxRateId());
                        }
                        // save new PO
                        poFpo = logicPurchaseOrder.saveAndFireEvent(poFpo);

                        dropShipMap.put(poFpo.getVendorId(), poFpo);
                    }

                    // add new line-item to PO
                    int totalItems = getPoItemRepository().findAllByPOId(poFpo.getId()).size();
                    PurchaseOrderItemFpo poItemFpo = new PurchaseOrderItemFpo();
                    poItemFpo.setPartData(partFpo);
                    poItemFpo.setPoId(poFpo.getId());
                    poItemFpo.setPoLineItem(totalItems + 1);
                    poItemFpo.setQbClassId(soItem.getSalesOrderItemFpo().getQbClassId());
                    poItemFpo.setQtyFulfilled(Quantity.ZERO); // did not fulfill yet
                    poItemFpo.setQtyPicked(Quantity.ZERO);
                    poItemFpo.setUomId(vendorPartFpo.getUomId()); // use vendor part's UOM

                    poItemFpo.setCustomerId(so.getSoFpo().getCustomerId());

                    // set tax rate (for region)
                    if (!PropertyUtil.isUs()) { // US doesn't set a tax rate
                                                // on the PO item
                        int taxId = 1;
                        double taxRate = 0.0d;
                        if (vendorFpo.getTaxRateId() > 0) {
                            TaxRateFpo taxFpo = getTaxRateRepository().findById(vendorFpo.getTaxRateId());
                            taxId = taxFpo.getId();
                            taxRate = taxFpo.getRate();
                        } else if (partFpo.getTaxId() > 0) {
                            TaxRateFpo taxFpo = getTaxRateRepository().findById(partFpo.getTaxId());
                            taxId = taxFpo.getId();
                            taxRate = taxFpo.getRate();
                        }
                        poItemFpo.setTaxId(taxId);
                        poItemFpo.setTaxRate(taxRate);
                    }

                    // if the Item UOM is different from the SO item UOM, figure out the conversion
                    if (poItemFpo.getUomId() != soItem.getSalesOrderItemFpo().getUomId()) {

                        // Required Arguments: fromQty, fromUomID, toUomID, isPerUnitPrice
                        Quantity qtyToFulfill = UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyToFulfill(),
                                soItem.getSalesOrderItemFpo().getUomId(), poItemFpo.getUomId(), true);

                        // A null from convertQty means there is no conversion between the two
                        // UOMs, and the save fails naming the line.
                        if (qtyToFulfill == null) {
                            throw new FBException("Missing UOM conversion from "
                                    + UOMUtil.getUom(soItem.getSalesOrderItemFpo().getUomId(), true).getCode() + " to "
                                    + UOMUtil.getUom(poItemFpo.getUomId(), true).getCode()
                                    + " on sales order line item #"
                                    + soItem.getSalesOrderItemFpo().getSoLineItem());
                        }

                        poItemFpo.setQtyToFulfill(qtyToFulfill);
                    } else {
                        poItemFpo.setQtyToFulfill(soItem.getSalesOrderItemFpo().getQtyToFulfill());
                    }

                    poItemFpo.setDateScheduledFulfillment(
                            soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
                    poItemFpo.setStatusId(POItemStatusConst.ENTERED.getId());
                    poItemFpo.setVendorPartNum(vendorPartFpo.getVendorPartNumber());

                    // Costs start from the vendor part's last cost in the PO currency. Example:
                    // 2.50 x 4 = 10.00, rounded, then converted to home currency at the PO's rate.
                    Money mcUnitCost = vendorPartFpo.getLastCost();
                    Money mcTotalCost = mcUnitCost.multiply(poItemFpo.getQtyToFulfill());
                    poItemFpo.setMcTotalCost(mcTotalCost.round());
                    poItemFpo.setMcUnitCost(mcUnitCost);
                    poItemFpo.updateCosts(UtilCurrency.convertToHomeCurrency(mcTotalCost, poFpo.getCurrencyRate()).round());

                    // set comment/note for poItem
                    if (soItem.getSalesOrderItemFpo().getNote() != null
                            && soItem.getSalesOrderItemFpo().getNote().trim().length() > 0) {
                        poItemFpo.setNote("SO Item Note: " + soItem.getSalesOrderItemFpo().getNote());
                    }
                    // save new PO item
                    poItemFpo = getPoItemRepository().save(poItemFpo);

                    // Create Link between SO Item and PO ITEM
                    ObjectToObjectFpo objectToObjectFpo = new ObjectToObjectFpo();
                    objectToObjectFpo.setRecordId1(soItem.getSalesOrderItemFpo().getId());
                    objectToObjectFpo.setTableId1(RecordTypeConst.SO_ITEM.getId());
                    objectToObjectFpo.setRecordId2(poItemFpo.getId());
                    objectToObjectFpo.setTableId2(RecordTypeConst.PO_ITEM.getId());
                    objectToObjectFpo.setTypeId(10);
                    getObjectToObjectRepository().save(objectToObjectFpo);
                } else {// if already exists, make changes to purchase orders
                    // retrieve item
                    for (final ObjectToObjectFpo objectToObjectFpo : poLinkList) {
                        // make changes to PO item
                        PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(objectToObjectFpo.getRecordId2());
                        // Only PO items still ENTERED follow later changes to the SO item's class
                        // and quantity. Their POs are re-saved once after the loop.
                        if (poItemFpo.getStatusId() == POItemStatusConst.ENTERED.getId()) {
                            poItemFpo.setQbClassId(soItem.getSalesOrderItemFpo().getQbClassId());
                            // If the PO item UOM isn't the same as the SO item UOM, then we need to calculate the new
                            // quantity at the line item's uom.
                            if (poItemFpo.getUomId() != soItem.getSalesOrderItemFpo().getUomId()) {
                                // Required Arguments: fromQty, fromUomID, toUomID, isPerUnitPrice
                                poItemFpo.setQtyToFulfill(UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyToFulfill(),
                                        soItem.getSalesOrderItemFpo().getUomId(), poItemFpo.getUomId(), true));
                            } else {
                                poItemFpo.setQtyToFulfill(soItem.getSalesOrderItemFpo().getQtyToFulfill());
                            }

                            getPoItemRepository().save(poItemFpo);

                            // see which orders need to be refreshed
                           changedPoIdSet.add(poItemFpo.getPoId());
                        }
                    }
                }
            } else if (original != null && original.getType() == SOItemTypeConst.DROP_SHIP) {
                // delete the PO items we created for the drop ship
                List<String> poNums = deleteDropShip(soItem.getSalesOrderItemFpo().getId());
                so.removePoNums(poNums);
            }

            // The fulfilled event fires once, on the save where the item becomes FULFILLED. Credit
            // returns are excluded.
            if (soItem.getStatus() == SOItemStatusConst.FULFILLED
                    && (original == null || original.getStatus() != SOItemStatusConst.FULFILLED)
                    && soItem.getType() != SOItemTypeConst.CREDIT_RETURN) {
                fireSoItemFulfilled(soItem.getSalesOrderItemFpo().getId(),
                        soItem.getSalesOrderItemFpo().getQtyFulfilled(),
                        soItem.getSalesOrderItemFpo().getUnitPrice(), soItem.getSalesOrderItemFpo().getId(), null,
                        new Date(), soItemList, 0, 0);
                // Refresh the header status
                so.setRefreshStatus(true);
            }

            // Need to link kit child items to the kit order
            // We do this in case the user adds, removes, or changes the quantity.
            if (soItem.hasKitParentLink()) {
                ObjectToObjectFpo kitParentLinkFpo = soItem.getKitParentLinkRecord();
                // A negative parent link holds a temporary id of an item that is unsaved or was
                // just saved. It is looked up first as a temp id, then as an item by its absolute
                // value. Both ids are set again, because either item may have just received its
                // real id.
                if (soItem.getKitParentLink() < 0) { // if this is less than zero, we need to find the item with that
                                                     // tempID

                    // note: we should always first look for the item based on tempID.
                    // However if it was already saved, we don't have a tempID (which = 0)
                    SOItem parentItem = so.getItemByTempId(soItem.getKitParentLink());
                    if (parentItem == null) {
                        parentItem = so.getItem(Math.abs(soItem.getKitParentLink()));
                    }
                    kitParentLinkFpo.setRecordId2(parentItem.getSalesOrderItemFpo().getId());
                    kitParentLinkFpo.setRecordId1(soItem.getSalesOrderItemFpo().getId()); // re-set the child ID so it
                                                                                          // can be saved
                }

                // save the link
                getObjectToObjectRepository().save(kitParentLinkFpo);
            } else { // this was a child of another SO item, but no longer. Delete the old link.
                // Links of type 30 are removed from items that are no longer kit children. New
                // items have none, so they are skipped.
                if (soItem.getSalesOrderItemFpo().getId() > 0) {
                    List<ObjectToObjectFpo> oldLinks = getObjectToObjectRepository().findByRecord1AndType(
                            RecordTypeConst.SO_ITEM.getId(), soItem.getSalesOrderItemFpo().getId(),
                            30);
                    for (final ObjectToObjectFpo linkFPO : oldLinks) {
                        // get rid of the association between this SO item and the parent item
                        getObjectToObjectRepository().delete(linkFPO);
                    }
                }
            }
        }

        // Each changed PO is re-saved once here, so its status reflects all item updates of this
        // save.
        for (Integer integer : changedPoIdSet) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(integer);
            logicPurchaseOrder.saveAndFireEvent(poFpo);
        }

        // The gathering MO is issued along with the SO only when MO_ISSUE_MO_ON_SO_ISSUE is set.
        if (moForNewItems != null && issue && SystemPropertyConst.MO_ISSUE_MO_ON_SO_ISSUE.getBoolean()) {
            moForNewItems.setStatus(MOStatusConst.ISSUED);
        }

        if (moForNewItems != null) {
            logicManufactureOrder.saveMo(moForNewItems);
        }

        // allow back wo, etc to update to reflect new parts & qtys
        for (Integer moId : oldMoIdList) {
            // The MO just saved is skipped. Other recorded MOs are refreshed only if they are
            // already issued, so their work orders pick up new parts and quantities.
            if (moForNewItems == null || moId != moForNewItems.getID()) {
                MO mo = objectManager.getMo(moId);
                if (mo.getStatus().isIssued()) {
                    // check MO for all changes, including items/qty
                    logicWorkOrder.updateWo(mo);
                    logicManufactureOrder.updateStatus(mo.getID());
                }
            }
        }

        // remove mo orders if for misc MOs that have no items
        if (!oldMoIdList.isEmpty()) {
            // Recorded MOs left with no items are deleted.
            logicManufactureOrder.deleteEmptyOrders(new HashSet<>(oldMoIdList));
        }

        // create and issue new purchase orders
        List<String> numList = new ArrayList<>();
        for (PurchaseOrderFpo poFpo : dropShipMap.values()) {
            numList.add(poFpo.getNum());

            // issue now if desired
            if (SystemPropertyConst.PO_AUTO_ISSUE_DROP_SHIP.getBoolean()) {
                PO po = logicPurchaseOrder.createPurchaseOrder(poFpo);
                logicPurchaseOrder.updatePo(po, true);
            }
        }

        // The SO's vendor PO field is filled only when it is empty. It gets the sorted numbers of
        // the POs created here, for example "1001, 1002".
        if (!Util.isEmpty(numList)) {
            // Update vendorPO if necessary
            if (Util.isEmpty(so.getSoFpo().getVendorPO())) {
                // sort the numbers
                Collections.sort(numList);

                // Create a comma separated string of all the PO numbers
                StringBuilder poString = new StringBuilder();
                boolean first = true;
                for (String num : numList) {
                    if (first) {
                        first = false;
                    } else {
                        poString.append(", ");
                    }
                    poString.append(num);
                }
                so.getSoFpo().setVendorPO(poString.toString());
            }
        }

        // remove drop ship POs and the SO items
        // that the user deleted
        for (final SOItem soItem : so.getDeletedSOItems()) {
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
                // delete the PO items we created for the drop ship
                List<String> poNums = deleteDropShip(soItem.getSalesOrderItemFpo().getId());
                so.removePoNums(poNums);
            }

            // mark the picks of the deleted item for update
            final List<PickItemFpo> pickItemFpoList = getPickItemRepository()
                    .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
            for (PickItemFpo pickItemFpo : pickItemFpoList) {
                if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                    editedPickIdList.add(pickItemFpo.getPickId());
                }
            }

            // delete SO item
            deleteSoItem(soItem.getSalesOrderItemFpo());
        }

        // This call recalculates pick status
        logicPick.updatePickList(editedPickIdList);
    }
    

}
