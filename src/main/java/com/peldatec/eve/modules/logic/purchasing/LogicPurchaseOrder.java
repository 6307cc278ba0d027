/*
 * Manages purchase orders as a Spring service. It loads orders into PO wrappers and saves them
 * with revision and stale-status checks, and it issues, unissues, voids, closes short and deletes
 * them. It also generates new orders from manufacture orders and sales orders. Header saves go
 * through saveAndFireEvent, while item saves in updatePo keep the order's picks in step by
 * creating, resizing or removing pick items according to the pick-creation system property. The
 * header status is recomputed from the items by checkStatus, whose result updateStatus and
 * updatePo map onto PO status constants. The generation paths collect PoItemDto rows through
 * handleRequest and addToMaps, then build one PO per vendor and save each through updatePo.
 */
package com.peldatec.eve.modules.logic.purchasing;

import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.poitem.PoItemDto;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.PickModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.OnOrderItemsSearch;
import com.dortevia.fbdata.inventory.OnOrderItemsSearchImpl;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.misc.SoItemToMoItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.purchases.POSearch;
import com.dortevia.fbdata.purchases.POSearchImpl;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.purchasing.PoSearchTransformer;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbdata.views.NextOrderViewFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.fbo.wo.MO;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import com.dortevia.sdk.constants.so.SoToPoConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no instance state besides the injected collaborators below; repository access goes through
 * the repository getter methods this class calls. Each public method sets its own transaction
 * boundary with the FbTransactional or FbReadOnlyTransactional annotation.
 */
@Service
public class LogicPurchaseOrder extends ImplController {

    /**
     * Supplies the vendor cost rules returned by getPoDetails and attached to the orders built in
     * moToPo and so2po.
     */
    @Autowired
    private ObjectManager objectManager;

    /**
     * Gives the current user's location groups, which restrict the calendar, grid and next-order
     * searches.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;

    /**
     * Used for the vendor-part lists on items, for vendor price updates and for the notification
     * sent from saveAndFireEvent.
     */
    @Autowired
    private LogicVendor logicVendor;

    @Autowired
    private LogicMemo logicMemo;

    /**
     * Creates, saves and removes the picks that track credit-return and outsourced items.
     */
    @Autowired
    private LogicPick logicPick;

    @Autowired
    private LogicAddress logicAddress;

    @Autowired
    private LogicSysProperties logicSysProperties;

    @Autowired
    private LogicInventory logicInventory;

    /**
     * Carries the receiving side effects: location-group moves, misc receipts, removal of entered
     * receipt items and receipt deletion.
     */
    @Autowired
    private LogicReceiving logicReceiving;

    @Autowired
    private LogicSalesOrder logicSalesOrder;

    @Autowired
    private LogicAccounting logicAccounting;

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * Creates a new PO. If poFpo is null, it returns an empty PO, else it creates
     * a PO with the items of the given poFpo.
     */
    @FbReadOnlyTransactional
    public PO createPurchaseOrder(PurchaseOrderFpo poFpo) {
        PO po = new PO();

        // A null argument gives a bare PO with no header or items; createNewPO relies on this to
        // start a fresh order.
        if (poFpo == null) return po;

        po.setPoFpo(poFpo);
        List<POItem> poItems = new ArrayList<>();
        // Tax codes are attached only outside the US; the country test is made once, before the
        // loop.
        boolean isUs = PropertyUtil.isUs();
        // Each stored item is wrapped together with its part record and the vendor-part list of
        // that part, so pricing can be recalculated on the wrapper without further lookups.
        for (PurchaseOrderItemFpo poItemFpo : getPoItemRepository().findAllByPOId(poFpo.getId())) {
            PartFpo partFpo = getPartRepository().findById(poItemFpo.getPartId());
            POItem poItem = new POItem(poItemFpo);
            poItem.setVendorPartList(logicVendor.getByPartId(poItem.getPartId()));
            poItem.setPartFpo(partFpo);
            if (!isUs) {
                // The tax code comes from the tax cache by the item's tax id; an id the cache does
                // not know leaves the item without a code.
                TaxRateSearch taxRate = CacheListType.TAX.getFbData(poItem.getPoItemFPO().getTaxId());
                if (taxRate != null)
                    poItem.setTaxCode(taxRate.getTaxCode());
            }
            poItems.add(poItem);
        }
        po.setPoItems(poItems);
        return po;
    }

    /**
     * Sets a vendor for the PO during initialization. Sets all of the vendor
     * related info for the PO.
     *
     * @param vendorId the ID of the vendor to set
     */
    @FbReadOnlyTransactional
    public void setVendor(PO po, int vendorId) {
        // The vendor must exist, because its record is dereferenced straight away.
        VendorFpo vendorFpo = getVendorRepository().findById(vendorId);

        po.getPoFpo().setVendorId(vendorFpo.getId());
        po.setVendorName(vendorFpo.getName());
        // A carrier already chosen on the PO is kept. The vendor default fills only an unset
        // carrier id of zero.
        if (po.getPoFpo().getCarrierId() == 0) {
            po.getPoFpo().setCarrierId(vendorFpo.getDefaultCarrierId());
        }

        List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(vendorFpo.getAccountId());
        // UtilAddress picks the remit address from the vendor account's addresses using the REMIT
        // and MAIN_OFFICE types. The address is then relabelled REMIT whatever type it came from,
        // so the PO always holds it as the remit-to address.
        AddressFpo remitAddress = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);
        remitAddress.setType(AddressTypeConst.REMIT);
        po.setVendorAddress(remitAddress, po.getPoFpo().getVendorContact());

        // The vendor's default payment and shipping terms always replace any terms already on the
        // PO, unlike the carrier above.
        po.getPoFpo().setPaymentTermsId(vendorFpo.getDefaultPaymentTermsId());
        po.getPoFpo().setShipTermsId(vendorFpo.getDefaultShipTermsId());

        // Email and phone come from the default entries of each type on the remit address. A
        // missing entry blanks the field, so no value is left over from a vendor chosen earlier.
        AddressInformationFpo emailInfo = UtilAddress.getDefaultAddressInformationByType(remitAddress.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
        if (emailInfo != null)
            po.getPoFpo().setEmail(emailInfo.getData());
        else
            po.getPoFpo().setEmail("");

        AddressInformationFpo phoneInfo = UtilAddress.getDefaultAddressInformationByType(remitAddress.getAddressInformationList(), AddressInformationTypeConst.MAIN);
        if(phoneInfo != null)
            po.getPoFpo().setPhone(phoneInfo.getData());
        else
            po.getPoFpo().setPhone("");
    }

    /**
     * Determines whether a PO number is unique or not.
     *
     * @param poNumber The PO number to be checked.
     * @return false if the PO number is not unique.
     */
    @FbReadOnlyTransactional
    public boolean isPoNumUnique(String poNumber) {
        // Passing 0 as the PO id excludes no existing order from the check. updatePo instead
        // passes the order's own id, so an order does not clash with itself.
        return getPoRepository().isNumUnique(0, poNumber);
    }

    /**
     * Calculates a list of unused PO numbers, starting from the given number.
     *
     * @param count         - number of valid PO numbers that needed to be generated
     * @param currentPoNum - pivot to start generate PO numbers
     */
    public List<Integer> getValidPoNums(int count, int currentPoNum) {
        // Walks upward from currentPoNum and skips numbers already taken. Example: with count 3,
        // start 100 and 101 in use, 100 is added, 101 fails the check, then 102 and 103 are added,
        // giving [100, 102, 103]. Each check is one repository query, so every skipped number
        // costs a query.
        List<Integer> validPOs = new ArrayList<>();

        for (int i = 0; i < count; i++) {

            //increment num until find valid PO
            while (!isPoNumUnique(Integer.toString(currentPoNum))) currentPoNum++;
            // The post-increment makes the next search start after the number just handed out, so
            // the list never repeats a number.
            validPOs.add(currentPoNum++);
        }

        return validPOs;
    }

    @FbReadOnlyTransactional
    public PurchaseOrderFpo findPoByNumber(String poNumber) {
        return getPoRepository().findByNum(poNumber);
    }

    @FbTransactional
    public PurchaseOrderFpo saveAndFireEvent(PurchaseOrderFpo purchaseOrder) {
        // Callers must continue with the returned entity. clonePo, for example, reads the new id
        // from it to link the copied items.
        purchaseOrder = getPoRepository().save(purchaseOrder);

        EVEvent saveEvent = EVEventUtil.createEvent();
        saveEvent.add("isRecordDeleted", false);
        saveEvent.add("recordID", purchaseOrder.getId());
        // The vendor logic is told about the order by id, and then the module-changed event fires.
        // Both happen after the save, so they work from the stored record.
        logicVendor.handlePoUpdate(purchaseOrder.getId());

        fireModuleChangedEvent(purchaseOrder, Module.PO);
        return purchaseOrder;
    }

    @FbTransactional
    public void deleteAndFireEvent(PurchaseOrderFpo po) {
        // Deletes only the header record and fires the change event. Unlike deletePo, it checks no
        // status and removes no items, picks or memos itself.
        getPoRepository().delete(po);

        fireModuleChangedEvent(po, Module.PO);
    }


    @FbTransactional
    public void updatePoDates(int poId, java.util.Date dateScheduled) {
        // Changes only the first-ship date and saves through the repository directly, so neither
        // the vendor notification nor the module-changed event of saveAndFireEvent is raised.
        PurchaseOrderFpo poFpo = getPoRepository().findById(poId);
        poFpo.setDateFirstShip(dateScheduled);
        getPoRepository().save(poFpo);
    }

    /**
     * Get list of purchase orders for display in calendar view.
     *
     * @param dateFirstShipFrom first ship date range begin
     * @param dateFirstShipTo   first ship date range end
     * @return a list of POSearchs
     */
    @FbReadOnlyTransactional
    public SearchResults<POSearch> getPoCalendarSearchList(java.util.Date dateFirstShipFrom, java.util.Date dateFirstShipTo) {
        // Results are limited to the current user's location groups. The returned count comes from
        // the repository query, not from the size of the mapped list.
        Integer[] locGroups = logicLocationGroup.getUserLocationGroups();

        SearchResultsTransformer<PoSearchTransformer> poSearchResults = getPoRepository().getCalendarPoSearchList(dateFirstShipFrom, dateFirstShipTo, locGroups);

        java.util.List<POSearch> list = new ArrayList<>();

        // Each transformer row is copied field by field into a POSearch. getPoSearchList repeats
        // the same mapping, so a new column has to be added in both places.
        for (PoSearchTransformer poInfo : poSearchResults.getResultList()) {
            POSearch po = new POSearchImpl();
            po.setVendor(poInfo.getVendorName());
            po.setId(poInfo.getPoId());
            po.setVendorID(poInfo.getVendorId());
            po.setNum(poInfo.getPoNum());
            po.setStatus(poInfo.getStatusName());
            po.setIssuedDate(poInfo.getDateIssued());
            po.setDateScheduled(poInfo.getDateFirstShip());
            list.add(po);
        }

        return new SearchResults<>(poSearchResults.getCount(), list);
    }

    /**
     * Clone/copy an existing purchase order
     *
     * @param id - PO id
     * @return new po num
     */
    @FbTransactional
    public String clonePo(int id) {
        // Checked first because the copy takes its number from the auto-number sequence. The null
        // check on getNextPoNum further down reports the same condition with the same message.
        if (!SystemPropertyConst.PO_AUTO_NUMBER_ENABLED.getBoolean())
            throw new ExceptionMainFree("Purchase Order Auto-number must be turned on for Duplicate to work.");

        PurchaseOrderFpo oldFpo = getPoRepository().findById(id);
        List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(id);
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());

        // The header is cloned and reset to a fresh bid request. Its issue, completion and
        // confirmation dates are cleared, and its creation, revision and first-ship dates are set
        // to now. The current user becomes username and buyer, and the revision number restarts at
        // 1.
        PurchaseOrderFpo newFpo = oldFpo.clone();
        newFpo.setStatusId(POStatusConst.BID_REQUEST.getId());
        newFpo.setDateCreated(new Date());
        newFpo.setDateIssued(null);
        newFpo.setDateCompleted(null);
        newFpo.setDateConfirmed(null);
        newFpo.setDateFirstShip(new Date());
        newFpo.setDateRevision(new Date());
        newFpo.setUsername(sysUserFpo.getUserName());
        newFpo.setBuyer(sysUserFpo.getUserName(), sysUserFpo.getId());
        newFpo.setRevisionNum(1);
        String poNumber = getNextPoNum();
        if (poNumber == null) {
            throw new ExceptionMainFree("Purchase Order Auto-number must be turned on for Duplicate to work.");
        }
        newFpo.setNum(poNumber);
        // The header is saved before the items so that its new id exists for setPoId on each
        // copied item.
        newFpo = saveAndFireEvent(newFpo);

        PurchaseOrderItemFpo newItemRecord;
        for (PurchaseOrderItemFpo poItem : poItems) {

            // Each item is cloned and reset to an unstarted state: ENTERED, nothing fulfilled or
            // picked, no last-fulfillment date, scheduled for now and with no revision level.
            newItemRecord = poItem.clone();
            newItemRecord.setStatusId(POItemStatusConst.ENTERED.getId());
            newItemRecord.setPoId(newFpo.getId());
            newItemRecord.setQtyFulfilled(Quantity.ZERO);
            newItemRecord.setQtyPicked(Quantity.ZERO);
            newItemRecord.setDateLastFulfillment(null);
            newItemRecord.setDateScheduledFulfillment(new Date());
            newItemRecord.setRevLevel(null);
            // A zero quantity becomes one, so every copied line orders at least one unit.
            if (newItemRecord.getQtyToFulfill().isZero()) {
                newItemRecord.setQtyToFulfill(Quantity.ONE);
            }

            // A zero foreign-currency total is rebuilt from the home-currency total using the new
            // header's rate, then localized to the order currency and rounded. A non-zero foreign
            // total is copied as it is.
            if (newItemRecord.getMcTotalCost().isZero()) {
                Money mcTotalCost = UtilCurrency.convertFromHomeCurrency(newItemRecord.getTotalCost(), newFpo.getCurrencyRate());
                mcTotalCost = UtilCurrency.localize(mcTotalCost, newFpo.getCurrencyId()).getRoundedMoney();
                newItemRecord.setMcTotalCost(mcTotalCost);
            }

            // Items are saved straight to the repository, so no picks, receipts or accounting work
            // are created. The copy is a bid request, which is never picked.
            getPoItemRepository().save(newItemRecord);
        }

        return newFpo.getNum();
    }

    /**
     * Get all of the ids of the parts in the vendor's part list.
     *
     * @param vendorId the ID of the vendor for which to retrieve the part IDs.
     * @return Returns <code>ArrayList(Integer)</code> representation of the part
     * list.
     */
    @FbReadOnlyTransactional
    public ArrayList<Integer> getVendorPartIdList(int vendorId) {
        // One id per vendor-part row returned for the vendor, in repository order. No duplicates
        // are removed.
        ArrayList<Integer> partIdList = new ArrayList<>();

        List<VendorPartFpo> parts = getVendorPartRepository().findByVendorId(vendorId);

        for (VendorPartFpo vendorPartFpo : parts) {
            partIdList.add(vendorPartFpo.getPartId());
        }

        return partIdList;
    }

    @FbTransactional
    public boolean deletePo(PurchaseOrderFpo poFpo) throws FBException {

        // A null argument is reported as a PO that has already been deleted.
        if (poFpo == null) {
            throw new FBException("This PO has already been deleted.");
        }
        // Concurrency check: the caller's copy must still carry the stored status, otherwise the
        // caller is asked to reload before deleting.
        PurchaseOrderFpo original = getPoRepository().findById(poFpo.getId());
        if (original.getStatusId() != poFpo.getStatusId()) {
            throw new FBException("This status of this PO has changed.  Please reload PO " + original.getNum() + ".");
        }
        // Both the caller's type and the stored type are tested, so a drop-ship order cannot be
        // deleted by sending a changed type.
        if (poFpo.getTypeId() != POTypeConst.DROP_SHIP.getId() && original.getTypeId() != POTypeConst.DROP_SHIP.getId()) {

            int poId = poFpo.getId();
            List<POItem> poItems = new ArrayList<>();
            // Items are wrapped in POItem only because deletePoItems takes that type; nothing but
            // the item record is set.
            for (PurchaseOrderItemFpo poItemFpo : getPoItemRepository().findAllByPOId(poId)) {
                POItem poItem = new POItem();
                poItem.setPoItemFPO(poItemFpo);
                poItems.add(poItem);
            }

            // deletePoItems stops at the first item it refuses, and items before that one have
            // already been deleted. Memos and the header are removed only when every item went,
            // and the boolean tells the caller which case happened.
            boolean deletePoItems = deletePoItems(poItems);
            if (deletePoItems) {
                logicMemo.deleteMemos(RecordTypeConst.PO, poId);

                getPoRepository().delete(poFpo);
            }
            return deletePoItems;
        } else {
            throw new FBException("Purchase Orders created for Drop Ship cannot be deleted. Please unissue the Sales Order.");
        }
    }

    @FbReadOnlyTransactional
    public Map<Object, Object> getPoDetails(Integer poId, String poNum) throws FBException {
        // The id takes precedence over the number. When both are null the lookup gives null and
        // the exception below is thrown.
        PurchaseOrderFpo poFpo = getPurchaseOrderFpo(poId, poNum);

        if (poFpo == null)
            throw new FBException("Purchase Order Reference not found");

        // Reset from the loaded record, so a lookup by number still queries items by id.
        poId = poFpo.getId();

        HashMap<Integer, Integer> partTypes = new HashMap<>();
        ArrayList<POItem> goodItems = new ArrayList<>();
        for (PurchaseOrderItemFpo poItemFpo : getPoItemRepository().findAllByPOId(poId)) {
            PartFpo partFpo = getPartRepository().findById(poItemFpo.getPartId());
            // A missing part is replaced by an empty record so that the vendor-part, tax and
            // part-type steps still run for the item.
            if (partFpo == null) {
                partFpo = new PartFpo();
            }

            POItem newItem = new POItem(poItemFpo);
            newItem.setPartFpo(partFpo);
            newItem.setVendorPartList(logicVendor.getByPartId(partFpo.getId()));
            // Unlike createPurchaseOrder, this attaches the tax code whatever the country.
            TaxRateSearch taxRate = CacheListType.TAX.getFbData(newItem.getPoItemFPO().getTaxId());
            if (taxRate != null) {
                newItem.setTaxCode(taxRate.getTaxCode());
            }
            goodItems.add(newItem);
            // One map entry per distinct part id; a later item with the same part writes the same
            // type again.
            partTypes.put(partFpo.getId(), partFpo.getTypeId());
        }

        ArrayList<VendorCostRule> rules = objectManager.getVendorCostRules(poFpo.getVendorId());

        // The result keys are the memo-list key, po, poItems, partTypes and vendorCostRules, and
        // callers read the map by these names.
        Map<Object, Object> retValues = new HashMap<>();
        retValues.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.PO, poId));
        retValues.put("po", poFpo);
        retValues.put("poItems", goodItems);
        retValues.put("partTypes", partTypes);
        retValues.put("vendorCostRules", rules);

        return retValues;
    }

    /**
     * Close short a purchase order
     *
     * @param po                      - the po to close short
     * @param selectedIdsToCloseShort - po item ids to close short
     * @throws FBException - any errors
     */
    @FbTransactional
    public void closeShort(PurchaseOrderFpo po, List<Integer> selectedIdsToCloseShort) throws FBException, FbiException {
        // Same stale-status check as deletePo: the caller's status must match the stored one.
        PurchaseOrderFpo original = getPoRepository().findById(po.getId());
        if (original.getStatusId() != po.getStatusId()) {
            throw new FBException("This status of this PO has changed.  Please reload PO " + original.getNum() + ".");
        }
        // Entered or packed shipments, unfinished receipt items or committed pick items for the
        // order block the close. As a side effect, an empty selection is filled with every item id
        // of the PO, so the steps below then close all items.
        if (isDependentRecordsExists(po, selectedIdsToCloseShort)) {
            throw new FBException("The receipts and/or shipments must be fulfilled or entered in order to close short this Purchase Order.");
        }

        List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(po.getId());

        // Computed from the items before any of them is closed. It is true when no item is below
        // FULFILLED.
        boolean shouldOrderStatusChange = shouldChangeOrderStatusId(poItems);
        // The empty selection has already been filled above. So the order is marked closed short
        // up front only when the list is still empty, meaning the PO has no items, or when every
        // item is already fulfilled or beyond.
        if (Util.isEmpty(selectedIdsToCloseShort) || shouldOrderStatusChange) {
            po.setStatusId(POStatusConst.CLOSED_SHORT.getId());
        }

        // An outsourced item with more picked than fulfilled is still away in a transit location.
        // The check reads the stored items before anything is changed.
        if (isInTransit(poItems)) {
            throw new FBException("There are Out Sourced items that are in transit locations, these must be received first.");
        }

        List<Integer> soIdList = new ArrayList<>();
        // Closes the selected items and collects the ids of the sales orders reached through
        // drop-ship links.
        closeShortPoItems(po.getTypeId(), selectedIdsToCloseShort, soIdList, poItems);

        // Re-evaluated on the items as closeShortPoItems left them, so closing the last open item
        // moves the whole order to closed short.
        if (po.getStatusId() != POStatusConst.CLOSED_SHORT.getId() && shouldChangeOrderStatusId(poItems)) {
            po.setStatusId(POStatusConst.CLOSED_SHORT.getId());
        }

        // The completion date is set whether or not the header status changed.
        po.setDateCompleted(new Date());
        po = saveAndFireEvent(po);


        // Linked sales orders are updated after the PO save, so their status calculation sees the
        // closed items.
        for (Integer soId : soIdList) {
            logicSalesOrder.updateStatus(soId);
        }

        logicPick.cleanUpPicks();

        // The order's receipt is looked up after the save. Its entered items for the closed PO
        // items are removed, and the flag tells whether the whole order has closed.
        ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(po.getId(), OrderTypeConst.PO.getId());

        logicReceiving.removeEnteredItems(selectedIdsToCloseShort, shouldOrderStatusChange, receiptFpo);
    }

    private void closeShortPoItems(int poTypeId, List<Integer> selectedIdsToCloseShort, List<Integer> soIdList, List<PurchaseOrderItemFpo> poItemList) throws FBException {
        // A null item list closes nothing. Items whose ids are not in the selection are skipped.
        if (poItemList != null) {
            for (PurchaseOrderItemFpo poItem : poItemList) {
                if (!selectedIdsToCloseShort.contains(poItem.getId())) {
                    continue;
                }

                // How much of the item is kept depends on its status. ENTERED keeps nothing. A
                // PARTIAL purchase or misc-purchase item keeps the quantity getQtyNotEntered
                // returns, and other PARTIAL types keep what was fulfilled. Items already closed
                // short or fulfilled are left alone, and picking or picked items abort with an
                // exception. Statuses with no case here fall through and are closed with their
                // quantity unchanged.
                switch (POItemStatusConst.getConstant(poItem.getStatusId())) {
                    case ENTERED:
                        poItem.setQtyToFulfill(Quantity.ZERO);
                        break;
                    case PARTIAL:
                        if (poItem.getTypeId() == POItemTypeConst.PURCHASE.getId() || poItem.getTypeId() == POItemTypeConst.MISC_PURCHASE.getId()) {
                            Quantity qty;
                            qty = getReceiptItemRepository().getQtyNotEntered(poItem.getId(), OrderTypeConst.PO.getId());
                            poItem.setQtyToFulfill(qty);
                        } else {
                            poItem.setQtyToFulfill(poItem.getQtyFulfilled());
                        }
                        break;
                    case CLOSED_SHORT:
                    case FULFILLED:
                        continue;
                    case PICKED:
                    case PICKING:
                        throw new FBException();
                }
                // One timestamp is shared by the item, any pick finished here and any linked sales
                // order items, so they all record the same closing time.
                poItem.setStatusId(POItemStatusConst.CLOSED_SHORT.getId());
                Date now = new Date();
                poItem.setDateLastFulfillment(now);
                // Unfinished pick items of the item are deleted. When the repository reports at
                // most one unfulfilled item on that pick, the pick is first marked FINISHED with
                // the closing date and saved with an event, so it does not remain open.
                List<PickItemFpo> pickItems = getPickItemRepository().findAllByPoItemId(poItem.getId());
                for (PickItemFpo pickItemFpo : pickItems) {
                    if (pickItemFpo.getStatusId() != PickItemStatusConst.FINISHED.getId()) {
                        List<PickItemFpo> otherItems = getPickItemRepository().findAllNoneFulfilledByPickId(pickItemFpo.getPickId());
                        if (otherItems.size() <= 1) {
                            PickFpo pickFpo = getPickRepository().findById(pickItemFpo.getPickId());
                            pickFpo.setDateFinished(now);
                            pickFpo.setStatusId(PickStatusConst.FINISHED.getId());
                            logicPick.saveAndFireEvent(pickFpo);
                        }
                        getPickItemRepository().delete(pickItemFpo);
                    }
                }

                // For drop-ship orders, the sales order items linked to this PO item (object links
                // found with type 10) are closed short at the quantity the PO item actually
                // fulfilled.
                if (poTypeId == POTypeConst.DROP_SHIP.getId()) {
                    List<ObjectToObjectFpo> soLinks = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(), poItem.getId(), 10);
                    if (!Util.isEmpty(soLinks)) {
                        List<SalesOrderItemFpo> soItemList = null;
                        for (ObjectToObjectFpo objectToObjectFpo : soLinks) {
                            SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(objectToObjectFpo.getRecordId1());
                            // The sibling items of the sales order are loaded once, from the first
                            // link, and reused for the kit header recalculation of every linked
                            // item.
                            if (soItemList == null) {
                                soItemList = getSoItemRepository().findAllBySOId(salesOrderItemFpo.getSoId());
                            }
                            // The fulfilled quantity is converted into the sales item's unit when
                            // the units differ. For example, if a box holds 12 each, 2 boxes
                            // fulfilled on the PO becomes 24 each on the sales item.
                            Quantity soQty = poItem.getQtyFulfilled();
                            if (poItem.getUomId() != salesOrderItemFpo.getUomId()) {
                                soQty = UOMUtil.convertQty(soQty, poItem.getUomId(), salesOrderItemFpo.getUomId(), true);
                            }

                            // Setting both the ordered and the fulfilled quantity to that value
                            // leaves nothing outstanding on the sales item.
                            salesOrderItemFpo.setQtyToFulfill(soQty);
                            salesOrderItemFpo.setQtyFulfilled(soQty);
                            salesOrderItemFpo.setDateLastFulfillment(now);
                            salesOrderItemFpo.setStatusId(SOItemStatusConst.CLOSED_SHORT.getId());
                            // Each sales order id is recorded once. closeShort updates those
                            // orders after the PO is saved.
                            if (!soIdList.contains(salesOrderItemFpo.getSoId())) {
                                soIdList.add(salesOrderItemFpo.getSoId());
                            }
                            getSoItemRepository().save(salesOrderItemFpo);

                            logicSalesOrder.recalculateKitHeader(salesOrderItemFpo, soItemList, now);
                        }
                    }
                }

                // The item is saved after its picks and drop-ship links are handled, with its
                // reduced quantity and CLOSED_SHORT status.
                getPoItemRepository().save(poItem);
            }
        }
    }

    @FbTransactional
    public Map<Object, Object> updatePo(boolean issue, PurchaseOrderFpo poFpo, List<POItem> poItems, List<POItem> poItemsToDelete, MemoFpo[] memos, MemoFpo[] deletes) throws FBException {

        // The wrapper is built from the stored header and items and then given the caller's edited
        // and deleted lists. Only the header set by the build is kept; the loaded items are
        // replaced.
        PO po = createPurchaseOrder(poFpo);
        po.setPoItems(poItems);
        po.setDeletedPOItems(poItemsToDelete);
        // All validation, pick and event work happens in the two-argument updatePo. Memos are
        // updated afterwards against the header id.
        updatePo(po, issue);

        logicMemo.updateMemos(memos, deletes, RecordTypeConst.PO, poFpo.getId());

        // Part types are taken now because the reload below builds a fresh wrapper that does not
        // carry them.
        HashMap<Integer, Integer> partTypesToReturn = po.getPartTypes();

        // Reloaded from the repository, so the caller receives the saved header and items,
        // including new item ids and the bumped revision number.
        poFpo = getPoRepository().findById(po.getID());
        po = createPurchaseOrder(poFpo);

        Map<Object, Object> retValues = new HashMap<>();
        retValues.put("partTypes", partTypesToReturn);
        retValues.put("po", po.getPoFpo());
        retValues.put("poItems", po.getPoItems());
        retValues.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.PO, poFpo.getId()));

        return retValues;
    }


    @FbTransactional
    public void updatePo(PO po, boolean issue) throws FBException {
        PurchaseOrderFpo poFpo = po.getPoFpo();
        // Passing the order's own id excludes it from the check. Re-saving an unchanged number
        // therefore passes, while a number used by any other order fails with the duplicate
        // exception.
        if (!getPoRepository().isNumUnique(poFpo.getId(), poFpo.getNum())) {
            FBException dupeException = new FBException(11);
            dupeException.setMessage("The specified PO Number already exists.");
            throw dupeException;
        }

        if (poFpo.getDateCreated() == null) {
            poFpo.setDateCreated(new Date());
        }

        // Only stored orders, with an id above zero, get the stale check. Both the status and the
        // last-modified date must match the stored record, otherwise the save is refused and the
        // user must reload.
        if (poFpo.getId() > 0) {
            PurchaseOrderFpo original = getPoRepository().findById(poFpo.getId());
            if ((original.getStatusId() != poFpo.getStatusId()) || !DateUtil.isEqual(original.getDateLastModified(), poFpo.getDateLastModified())) {
                throw new FBException("The status of this PO has changed.  Please reload PO " + original.getNum() + ".");
            }
            // When an order beyond ISSUED moves to another location group, its receiving data is
            // moved from the old group to the new one as well.
            if ((poFpo.getStatusId() > POStatusConst.ISSUED.getId()) && (original.getLocationGroupId() != poFpo.getLocationGroupId())) {
                logicReceiving.updateLocGroup(OrderTypeConst.PO.getId(), poFpo.getId(), original.getLocationGroupId(), poFpo.getLocationGroupId());
            }
        }

        // Every save bumps the revision number, including a save that changes nothing else.
        poFpo.setRevisionNum(poFpo.getRevisionNum() + 1);

        // Issuing moves only a bid request to ISSUED and stamps the issue date. Issuing an order
        // that is already issued or further along changes neither.
        if (issue && (poFpo.getStatusId() == POStatusConst.BID_REQUEST.getId())) {
            poFpo.setStatusId(POStatusConst.ISSUED.getId());
            poFpo.setDateIssued(new Date());
        }
        if (poFpo.getDateFirstShip() == null) {
            poFpo.setDateFirstShip(new Date());
        }

        // A non-positive rate is stored as 1.0; updateVendorLastCost divides unit costs by this
        // rate.
        if (po.getCurrencyRate() <= 0.0D) {
            po.setCurrencyRate(1.0D);
        }

        // The header is saved before the items so that new items can take its id.
        poFpo = saveAndFireEvent(poFpo);

        // The pick-creation mode is read once for the whole save. pickId lives outside the item
        // loop so that order mode reuses one pick for every item of the PO.
        int pickCreation = SystemPropertyConst.PICK_PICK_CREATION.getInteger();
        int pickId = 0;
        List<Integer> removeItemsFromThesePicks = new ArrayList<>();
        // When an already issued order is edited without issuing, its existing picks are brought
        // in line with the header. A pick that also holds items of another order is left as it is
        // and listed in removeItemsFromThesePicks, which later stops it being rescheduled. A pick
        // of this PO alone takes the new first-ship date in order mode and the PO's location group
        // in every mode.
        if ((!issue) && (po.getStatusID() >= POStatusConst.ISSUED.getId()) && (po.getStatusID() <= POStatusConst.PICKED.getId())) {
            List<PickFpo> picks = getPickRepository().findByOrderIdAndOrderTypeId(po.getID(), OrderTypeConst.PO.getId());
            for (PickFpo pickFpo : picks) {

                boolean multiOrder = false;
                List<PickItemFpo> items = getPickItemRepository().findAllByPickId(pickFpo.getId());
                for (PickItemFpo tempItem : items) {
                    if ((tempItem.getOrderTypeId() != OrderTypeConst.PO.getId()) || (tempItem.getOrderId() != po.getID())) {
                        multiOrder = true;
                        break;

                    }
                }

                if (multiOrder) {
                    removeItemsFromThesePicks.add(pickFpo.getId());
                } else {
                    if (pickCreation == PickModule.PICK_CREATION_ORDER) {
                        pickFpo.setDateScheduled(po.getPoFpo().getDateFirstShip());
                    }
                    pickFpo.setLocationGroupId(po.getPoFpo().getLocationGroupId());
                    logicPick.saveAndFireEvent(pickFpo);
                }
            }
        }

        Map<Date, Integer> pickHash = new HashMap<>();

        // Ids of the picks whose items change, collected during the loop and passed to
        // updatePickList once all items are done.
        ArrayList<Integer> picksEdited = new ArrayList<>();

        for (POItem poItem : po.getPoItems()) {
            PurchaseOrderItemFpo original = null;
            // The stored item is cloned before the save, so the comparisons below use the values
            // as they were, not the edited ones. New items are given id -1 before saving.
            if (poItem.getPoItemFPO().getId() > 0) {
                original = getPoItemRepository().findById(poItem.getPoItemFPO().getId()).clone();
            } else {
                poItem.getPoItemFPO().setId(-1);
            }

            poItem.getPoItemFPO().setPoId(poFpo.getId());
            // Customer ids below one are stored as 0.
            if (poItem.getPoItemFPO().getCustomerId() < 1) {
                poItem.getPoItemFPO().setCustomerId(0);
            }

            // The saved record replaces the one in the wrapper, so a new item has its real id for
            // the pick items created below.
            poItem.setPoItemFPO(getPoItemRepository().save(poItem.getPoItemFPO()));

            if (poItem.getPartFpo() == null) {
                poItem.setPartFpo(getPartRepository().findById(poItem.getPartId()));
            }

            // destTagId starts at 0 for every item, so the default destination tag for the PO's
            // location group is looked up once for each picking item.
            long destTagId = 0L;
            // Only credit-return and outsourced items on inventory or non-inventory parts are
            // picked. Every other item goes to the else-if branch further down, which removes pick
            // items when the item stopped being a picking type.
            if (((poItem.getPoItemFPO().getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()) ||
                    (poItem.getPoItemFPO().getTypeId() == POItemTypeConst.OUT_SOURCED.getId())) &&
                    ((poItem.getPartFpo().getTypeId() == PartTypeConst.INVENTORY.getId()) ||
                            (poItem.getPartFpo().getTypeId() == PartTypeConst.NON_INVENTORY.getId()))) {

                if (destTagId == 0L) {
                    destTagId = logicPick.getDefaultDestTag(po.getPoFpo().getLocationGroupId());
                }

                int tempPickId = 0;
                // The date-to-pick map is kept for the whole save, so items with the same
                // scheduled date share a pick.
                // On issue, the pick-creation property decides the grouping. Mode 2 uses one pick
                // per date, mode 3 one pick per item, and any other value one pick for the whole
                // PO, reused through pickId across items.
                if (issue) {
                    switch (pickCreation) {
                        case PickModule.PICK_CREATION_DATE:
                            pickId = pickHash.computeIfAbsent(poItem.getPoItemFPO().getDateScheduledFulfillment(),
                                    k -> logicPick.createNewPick(OrderTypeConst.PO.getId(), po.getID(),
                                            poItem.getPoItemFPO().getDateScheduledFulfillment(), PickTypeConst.PICK.getId(),
                                            po.getPoFpo().getLocationGroupId()));
                            break;
                        case PickModule.PICK_CREATION_ITEM:
                            pickId = logicPick.createNewPick(OrderTypeConst.PO.getId(),
                                                po.getID(), poItem.getPoItemFPO().getDateScheduledFulfillment(),
                                                PickTypeConst.PICK.getId(), po.getPoFpo().getLocationGroupId());
                            break;
                        case PickModule.PICK_CREATION_ORDER:
                        default:
                            if (pickId < 1) {
                                pickId = logicPick.createNewPick(OrderTypeConst.PO.getId(),
                                                po.getID(), po.getPoFpo().getDateFirstShip(),
                                                PickTypeConst.PICK.getId(), po.getPoFpo().getLocationGroupId());
                            }
                    }

                    // On issue, every picking item gets a new pick item for its full quantity to
                    // fulfill, in the item's own unit.
                    logicPick.createNewPickItem(pickId, OrderTypeConst.PO.getId(), po.getID(), poItem.getPartId(),
                            destTagId, poItem.getPoItemFPO().getQtyToFulfill(), poItem.getPoItemFPO().getUomId(),
                            PickItemTypeConst.NORMAL, 0,
                            poItem.getPoItemFPO().getId(), 0, 0);
                } else if ((po.getStatusID() >= POStatusConst.ISSUED.getId()) && (po.getStatusID() <= POStatusConst.PICKED.getId())) {
                    // For an edited order that is already issued, the picks are reworked when the
                    // item is new. They are also reworked when the item is still below FULFILLED
                    // and its quantity, unit or scheduled date changed, or when it was not a
                    // picking type before.
                    if ((original == null) || ((poItem.getPoItemFPO().getStatusId() < POItemStatusConst.FULFILLED.getId())
                            && ((!poItem.getPoItemFPO().getQtyToFulfill().equals(original.getQtyToFulfill()))
                            || (((original.getTypeId() != POItemTypeConst.CREDIT_RETURN.getId()) && (original.getTypeId() != POItemTypeConst.OUT_SOURCED.getId()))
                            || (poItem.getPoItemFPO().getUomId() != original.getUomId())
                            || (!DateUtil.isEqual(poItem.getPoItemFPO().getDateScheduledFulfillment(), original.getDateScheduledFulfillment())))))) {
                        List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllByPoItemId(poItem.getPoItemFPO().getId());
                        // allFulfilled is true only when pick items exist and every one is
                        // FINISHED. An item with no pick items counts as not fulfilled, so it goes
                        // to the recreate branch and gets a new pick item.
                        boolean allFulfilled = !pickItemFpoList.isEmpty() && pickItemFpoList.stream().allMatch(pickItem -> pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId());

                        // A single open pick item is adjusted in place rather than recreated. Its
                        // quantity becomes what is still to fulfill; for example, 10 ordered and 4
                        // fulfilled leaves 6.
                        if (!allFulfilled && (pickItemFpoList.size() == 1)) {
                            PickItemFpo pickItemFpo = pickItemFpoList.get(0);
                            Quantity qtyLeft = poItem.getPoItemFPO().getQtyToFulfill().subtract(poItem.getPoItemFPO().getQtyFulfilled());

                            if (poItem.getPartFpo() == null) {
                                PartFpo partFpo = getPartRepository().findById(poItem.getPartId());
                                poItem.setPartFpo(partFpo);
                            }
                            // For a part picked in its own unit, the remainder is converted into
                            // the part's unit. Otherwise the pick item takes the PO item's unit
                            // when that unit changed.
                            if ((poItem.getPartFpo().isPickInUomOfPart()) &&
                                    (poItem.getPoItemFPO().getUomId() != poItem.getPartFpo().getUomId())) {
                                qtyLeft = convertUomQuantity(qtyLeft, poItem.getPoItemFPO().getUomId(), poItem.getPartFpo().getUomId());
                            }
                            if ((!poItem.getPartFpo().isPickInUomOfPart()) &&
                                    (poItem.getPoItemFPO().getUomId() != original.getUomId())) {
                                pickItemFpo.setUomId(poItem.getPoItemFPO().getUomId());
                                pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                if (!picksEdited.contains(pickItemFpo.getPickId())) {
                                    picksEdited.add(pickItemFpo.getPickId());
                                }
                            }
                            // In date mode a changed scheduled date moves the whole pick's date,
                            // unless the pick is shared with other orders.
                            if ((pickCreation == PickModule.PICK_CREATION_DATE) && (!DateUtil.isEqual(poItem.getPoItemFPO().getDateScheduledFulfillment(), original.getDateScheduledFulfillment())) && (!removeItemsFromThesePicks.contains(pickItemFpo.getPickId()))) {
                                PickFpo pickFpoTemp = getPickRepository().findById(pickItemFpo.getPickId());
                                pickFpoTemp.setDateScheduled(poItem.getPoItemFPO().getDateScheduledFulfillment());
                                logicPick.saveAndFireEvent(pickFpoTemp);
                            }

                            // The pick item is saved only when its quantity differs, so unchanged
                            // items do not mark their pick as edited.
                            if (!pickItemFpo.getQty().equals(qtyLeft)) {
                                pickItemFpo.setQty(qtyLeft);
                                pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                if (!picksEdited.contains(pickItemFpo.getPickId())) {
                                    picksEdited.add(pickItemFpo.getPickId());
                                }

                            }

                        } else if (!allFulfilled) {
                            // This path covers several pick items, or none. The unfinished ones
                            // are deleted, and a fresh pick item for the remaining quantity is
                            // created below; finished ones stay.
                            Map<Integer, Integer> picksToCheck = new HashMap<>();
                            for (PickItemFpo pickItemFpo : pickItemFpoList) {
                                if (pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                    if (!picksEdited.contains(pickItemFpo.getPickId())) {
                                        int editedPickId = pickItemFpo.getPickId();
                                        picksEdited.add(editedPickId);
                                        picksToCheck.put(editedPickId, editedPickId);
                                    }
                                    getPickItemRepository().delete(pickItemFpo);
                                }
                            }
                            // Picks that lost their last item to the deletions above are deleted
                            // with an event.
                            for (Integer pickToCheckId : picksToCheck.values()) {
                                List<PickItemFpo> pickItemList = getPickItemRepository().findAllByPickId(pickToCheckId);
                                if ((pickItemList == null) || (pickItemList.isEmpty())) {
                                    PickFpo pickFpo = getPickRepository().findById(pickToCheckId);
                                    if ((pickFpo != null) && (pickFpo.getId() > 0)) {
                                        logicPick.deleteAndFireEvent(pickFpo);
                                    }
                                }
                            }

                            // When no pick has been chosen yet in this save and the PO has exactly
                            // one pick, still ENTERED, that pick is reused instead of adding
                            // another.
                            if (pickId == 0) {
                                List<PickFpo> picks = getPickRepository().findByOrderIdAndOrderTypeId(po.getID(), OrderTypeConst.PO.getId());
                                if ((picks.size() == 1) && (picks.get(0).getStatusId() == PickStatusConst.ENTERED.getId())) {
                                    pickId = picks.get(0).getId();
                                }
                            }


                            if (pickId == 0) {
                                // Otherwise a pick is found or created by mode, as on issue, and
                                // date mode shares the date map with the issue path. tempPickId is
                                // declared per item, so order mode reaches createNewPick for each
                                // item that gets here.
                                switch (pickCreation) {
                                    case PickModule.PICK_CREATION_DATE:
                                        if (pickHash.containsKey(poItem.getPoItemFPO().getDateScheduledFulfillment())) {
                                            tempPickId = pickHash.get(poItem.getPoItemFPO().getDateScheduledFulfillment());
                                        } else {
                                            tempPickId = logicPick.createNewPick(OrderTypeConst.PO.getId(), po.getID(),
                                                    poItem.getPoItemFPO().getDateScheduledFulfillment(), PickTypeConst.PICK.getId(),
                                                    po.getPoFpo().getLocationGroupId());
                                            pickHash.put(poItem.getPoItemFPO().getDateScheduledFulfillment(), tempPickId);
                                        }
                                        break;
                                    case PickModule.PICK_CREATION_ITEM:
                                        tempPickId = logicPick.createNewPick(OrderTypeConst.PO.getId(),
                                                po.getID(), poItem.getPoItemFPO().getDateScheduledFulfillment(),
                                                PickTypeConst.PICK.getId(), po.getPoFpo().getLocationGroupId());
                                        break;
                                    case PickModule.PICK_CREATION_ORDER:
                                    default:
                                        if (tempPickId < 1) {
                                            tempPickId = logicPick.createNewPick(OrderTypeConst.PO.getId(),
                                                    po.getID(), po.getPoFpo().getDateFirstShip(),
                                                    PickTypeConst.PICK.getId(), po.getPoFpo().getLocationGroupId());
                                        }
                                        break;
                                }
                                // The new pick item covers the open quantity, quantity to fulfill
                                // minus fulfilled, rather than the full quantity used on issue.
                                logicPick.createNewPickItem(tempPickId, OrderTypeConst.PO.getId(), po.getID(), poItem.getPartId(), destTagId, poItem.getPoItemFPO().getQtyToFulfill().subtract(poItem.getPoItemFPO().getQtyFulfilled()), poItem.getPoItemFPO().getUomId(), PickItemTypeConst.NORMAL, 0, poItem.getPoItemFPO().getId(), 0, 0);
                            } else {
                                logicPick.createNewPickItem(pickId, OrderTypeConst.PO.getId(), po.getID(), poItem.getPartId(), destTagId, poItem.getPoItemFPO().getQtyToFulfill().subtract(poItem.getPoItemFPO().getQtyFulfilled()), poItem.getPoItemFPO().getUomId(), PickItemTypeConst.NORMAL, 0, poItem.getPoItemFPO().getId(), 0, 0);
                            }
                        }
                    }
                }
            } else if ((original != null) && (((poItem.getPoItemFPO().getTypeId() != POItemTypeConst.CREDIT_RETURN.getId())
                    && (original.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()))
                    || ((poItem.getPoItemFPO().getTypeId() != POItemTypeConst.OUT_SOURCED.getId())
                    && (original.getTypeId() == POItemTypeConst.OUT_SOURCED.getId())))) {
                // the item no longer needs picking, so its pick items are removed
                List<PickItemFpo> pickItems = getPickItemRepository().findAllByPoItemId(poItem.getPoItemFPO().getId());
                // A FINISHED pick item aborts the whole save with an exception; otherwise each
                // pick item is deleted and its pick marked as edited.
                for (PickItemFpo pickItemFpo : pickItems) {
                    if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
                        throw new FBException("Cannot unissue this purchase order. The current status of an associated Pick Item is FINISHED.");
                    }
                    getPickItemRepository().delete(pickItemFpo);
                    if (!picksEdited.contains(pickItemFpo.getPickId())) {
                        picksEdited.add(pickItemFpo.getPickId());
                    }
                }
            }


            // An item that newly becomes FULFILLED (new, or not fulfilled before) is received
            // through receiveMiscItem when it is a misc purchase, or a purchase of a service part.
            // A purchase item on any other part type leaves this iteration with continue, so the
            // fulfilled event below is not fired for it here.
            if ((poItem.getPoItemFPO().getStatusId() == POItemStatusConst.FULFILLED.getId()) && ((original == null) || (original.getStatusId() != POItemStatusConst.FULFILLED.getId()))
                    && ((poItem.getPoItemFPO().getTypeId() == POItemTypeConst.MISC_PURCHASE.getId()) || (poItem.getPoItemFPO().getTypeId() == POItemTypeConst.PURCHASE.getId()))) {
                if ((poItem.getPoItemFPO().getTypeId() == POItemTypeConst.PURCHASE.getId()) &&
                        (poItem.getPartFpo().getTypeId() != PartTypeConst.SERVICE.getId())) {
                    continue;
                }
                logicReceiving.receiveMiscItem(poItem.getPoItemFPO().getId(), OrderTypeConst.PO.getId());
            }

            // Any other item that newly becomes FULFILLED notifies accounting with its fulfilled
            // quantity, no reference id and an empty reference number.
            if ((poItem.getPoItemFPO().getStatusId() == POItemStatusConst.FULFILLED.getId())
                    && ((original == null) || (original.getStatusId() != POItemStatusConst.FULFILLED.getId()))) {

                firePoItemFulfilled(poItem.getPoItemFPO().getId(), poItem.getPoItemFPO().getQtyFulfilled(), 0, null);
            }
        }


        // Deleted items are removed only after all saves. When every one could be deleted, the
        // header status is recomputed from the remaining items. Only PARTIAL and FULFILLED results
        // change it here, and FULFILLED also stamps a completion date if none is set. If any
        // deletion is refused, the save fails with an FBException.
        if (deletePoItems(po.getDeletedPOItems())) {
            POItemStatusConst statusConst = POItemStatusConst.getConstant(checkStatus(poFpo.getId()));
            if (statusConst != null) {
                switch (statusConst) {
                    case PARTIAL:
                        poFpo.setStatusId(POStatusConst.PARTIAL.getId());
                        saveAndFireEvent(poFpo);
                        break;
                    case FULFILLED:
                        poFpo.setStatusId(POStatusConst.FULFILLED.getId());
                        if (poFpo.getDateCompleted() == null) {
                            poFpo.setDateCompleted(new Date());
                        }
                        saveAndFireEvent(poFpo);
                        break;
                }
            }
            // Builds the part types for the returned map. Items without a part (id zero or below)
            // are recorded as NON_INVENTORY, and the others take their type from the part cache.
            HashMap<Integer, Integer> partTypes = new HashMap<>();
            for (POItem poItem : po.getPoItems()) {
                PartSearchImpl partSearch;
                if (poItem.getPartId() <= 0) {
                    partSearch = new PartSearchImpl();
                    partSearch.setTypeID(PartTypeConst.NON_INVENTORY.getId());
                } else {
                    partSearch = CacheListType.PART.getFbData(poItem.getPartId());
                }
                partTypes.put(partSearch.getId(), partSearch.getTypeID());
            }
            po.setPartTypes(partTypes);


            // Picks are cleaned up before the edited picks are refreshed.
            logicPick.cleanUpPicks();

            logicPick.updatePickList(picksEdited);

            // Vendor prices are updated only on issue and only with the vendor-pricing property
            // on; updateVendorLastCost checks the property again.
            if (issue && SystemPropertyConst.PO_UPDATE_VENDOR_PRICING.getBoolean()) {
                updateVendorLastCost(po);
            }

            // Receipt details are refreshed for any order being issued or already at ISSUED or
            // beyond.
            if (issue || (po.getStatusID() >= POStatusConst.ISSUED.getId())) {
                logicReceiving.updateRecieptDetails(po.getID(), OrderTypeConst.PO.getId());
            }
        } else {
            throw new FBException(2560);
        }
    }

    @FbTransactional
    public void unissuePo(int poId) throws FBException, FbiException {
        PurchaseOrderFpo poFpo = getPoRepository().findById(poId);
        // Only an ISSUED order can be unissued, and only when it has no accounting post records.
        if (poFpo.getStatusId() != POStatusConst.ISSUED.getId()) {
            throw new FBException("Cannot unissue this purchase order.  Its current status is not ISSUED.");
        }
        List<PostPoFpo> postPoFpoList = getPostPoRepository().findAllByPoId(poId);
        if (!postPoFpoList.isEmpty()) {
            throw new FBException("Cannot unissue this purchase order.  It has been posted to " + PropertyUtil.getAccountingDisplayName() + ". Try Voiding the PO instead.");
        }
        List<Integer> soIdList = new ArrayList<>();
        List<Integer> pickIdList = new ArrayList<>();
        List<PurchaseOrderItemFpo> poItemList = getPoItemRepository().findAllByPOId(poId);
        // Every pick item of every item is deleted, and its pick is remembered. A FINISHED pick
        // item aborts the unissue with an exception.
        for (PurchaseOrderItemFpo poItem : poItemList) {
            List<PickItemFpo> pickItemList = getPickItemRepository().findAllByPoItemId(poItem.getId());
            for (PickItemFpo pickItemFpo : pickItemList) {
                if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
                    throw new FBException("Cannot unissue this Purchase Order.  The current status of an associated Pick Item is FINISHED.");
                }
                if (!pickIdList.contains(pickItemFpo.getPickId())) {
                    pickIdList.add(pickItemFpo.getPickId());
                }
                getPickItemRepository().delete(pickItemFpo);
            }

            // Drop-ship links move the sales order items back to ENTERED, and each affected sales
            // order id is recorded once.
            if (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
                List<ObjectToObjectFpo> soLinks = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(), poItem.getId(), 10);
                if (!Util.isEmpty(soLinks)) {
                    for (ObjectToObjectFpo objectToObjectFpo : soLinks) {
                        SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(objectToObjectFpo.getRecordId1());
                        salesOrderItemFpo.setStatusId(SOItemStatusConst.ENTERED.getId());
                        if (!soIdList.contains(salesOrderItemFpo.getSoId())) {
                            soIdList.add(salesOrderItemFpo.getSoId());
                        }
                        getSoItemRepository().save(salesOrderItemFpo);
                    }
                }
            }
        }

        // Emptied picks are removed and sales order statuses are recalculated before the header
        // returns to BID_REQUEST.
        for (Integer pickId : pickIdList) {
            PickFpo pickFpo = getPickRepository().findById(pickId);
            logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.PO.getId(), poFpo.getId());
        }
        for (Integer soId : soIdList) {
            logicSalesOrder.updateStatus(soId);
        }
        poFpo.setStatusId(POStatusConst.BID_REQUEST.getId());
        poFpo = saveAndFireEvent(poFpo);

        // After the save, any remaining empty picks of the PO are removed and its receipts are
        // deleted.
        logicPick.deleteEmptyPicks(poFpo.getId(), OrderTypeConst.PO.getId());

        logicReceiving.deleteReceipts(poFpo.getId(), OrderTypeConst.PO.getId());
    }

    protected Quantity convertUomQuantity(Quantity qty, int fromUomId, int toUomId) {
        // Used by handleRequest, getTotalQtyAlreadyOrdered, addToMaps and the pick resizing in
        // updatePo, so changing the conversion here affects all of them.
        return UOMUtil.convertQty(qty, fromUomId, toUomId, true);
    }

    public void firePoItemFulfilled(int poItemId, Quantity qty, int refId, String refNo) {
        // Builds an event carrying poItemID, qty, refItemID and refNo and hands it straight to
        // accounting. A null reference number is sent as an empty string.
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("poItemID", poItemId);
        trigger.add("qty", qty);
        trigger.add("refItemID", refId);
        if (refNo == null) {
            refNo = "";
        }
        trigger.add("refNo", refNo);
        logicAccounting.onPOItemFulfilled(trigger);
    }

    @FbTransactional
    public void updateStatus(int poId) {
        // Loads the header and delegates; the id must exist.
        PurchaseOrderFpo poFpo = getPoRepository().findById(poId);
        updateStatus(poFpo);
    }

    @FbTransactional
    public void updateStatus(PurchaseOrderFpo poFpo) {

        // The item-level status from checkStatus is mapped onto the header. Statuses below
        // FULFILLED clear the completion date when the old status was FULFILLED or beyond.
        int oldStatus = poFpo.getStatusId();

        POItemStatusConst statusConst = POItemStatusConst.getConstant(checkStatus(poFpo.getId()));
        // A null constant leaves the status unchanged, but the header is still saved with an event
        // below.
        if (statusConst != null) switch (statusConst) {
            case PARTIAL:
                if (oldStatus >= POStatusConst.FULFILLED.getId())
                    poFpo.setDateCompleted(null);
                poFpo.setStatusId(POStatusConst.PARTIAL.getId());
                break;
            case FULFILLED:
                poFpo.setStatusId(POStatusConst.FULFILLED.getId());
                // The completion date becomes the latest last-fulfillment date among the items. It
                // starts from the epoch so that any real date replaces it; for example, items
                // fulfilled on the 3rd and the 9th give the 9th.
                Date date = new Date(0L);
                List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(poFpo.getId());

                for (PurchaseOrderItemFpo poItem : poItems) {
                    if (poItem.getDateLastFulfillment().after(date)) {
                        date = poItem.getDateLastFulfillment();
                    }
                }
                poFpo.setDateCompleted(date);
                break;
            case CLOSED_SHORT:
                // A closed-short item closes the header only when no item is below FULFILLED.
                // Otherwise a header that was CLOSED_SHORT drops back to PARTIAL, and any other
                // header keeps its status.
                if (shouldChangeOrderStatusId(getPoItemRepository().findAllByPOId(poFpo.getId()))) {
                    poFpo.setStatusId(POStatusConst.CLOSED_SHORT.getId());
                } else if (oldStatus == POStatusConst.CLOSED_SHORT.getId()) {
                    poFpo.setStatusId(POStatusConst.PARTIAL.getId());
                }
                break;
            case PICKED:
                if (oldStatus >= POStatusConst.FULFILLED.getId())
                    poFpo.setDateCompleted(null);
                poFpo.setStatusId(POStatusConst.PICKED.getId());
                break;
            case PICKING:
                if (oldStatus >= POStatusConst.FULFILLED.getId())
                    poFpo.setDateCompleted(null);
                poFpo.setStatusId(POStatusConst.PICKING.getId());
                break;
            case ENTERED:
                if (oldStatus >= POStatusConst.FULFILLED.getId())
                    poFpo.setDateCompleted(null);
                // When all items are entered, a bid request stays a bid request and anything
                // further along returns to ISSUED.
                poFpo.setStatusId(POStatusConst.BID_REQUEST.getId());

                if (oldStatus > POStatusConst.BID_REQUEST.getId())
                    poFpo.setStatusId(POStatusConst.ISSUED.getId());
                break;
            case VOID:
                poFpo.setStatusId(POStatusConst.VOID.getId());
                break;
            case SHIPPED:
                if (oldStatus >= POStatusConst.FULFILLED.getId())
                    poFpo.setDateCompleted(null);
                poFpo.setStatusId(POStatusConst.SHIPPED.getId());
                break;
        }

        saveAndFireEvent(poFpo);
    }


    private Map<String, Quantity> getOrderAlloc(Integer[] type, Integer[] lgIDList, java.util.Date begDate, java.util.Date endDate) {
        // Sums the open quantity per part and location group for items of the given types:
        // quantity to fulfill minus fulfilled, converted into the part's unit. Keys have the form
        // partId-locationGroupId, e.g. part 12 in group 3 is 12-3, and rows with the same key are
        // added together. A missing unit conversion throws.
        Map<String, Quantity> qtyMap = new HashMap<>();

        List<OrderAllocTransformer> orderAllocList = getPoItemRepository().getOrderAlloc(type, lgIDList, begDate, endDate);
        Quantity itemQty;
        String key;
        for (OrderAllocTransformer orderAlloc : orderAllocList) {
            itemQty = orderAlloc.getQtyToFulfill();
            itemQty = itemQty.subtract(orderAlloc.getQtyFulfilled());

            itemQty = UOMUtil.convertQty(itemQty, orderAlloc.getItemUomId(), orderAlloc.getPartUomId(), true);
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING_SOURCE, new Object[]{orderAlloc.getPartNum(), "open Purchase Orders"});
            }

            key = orderAlloc.getPartId() + "-" + orderAlloc.getLocationGroupId();
            qtyMap.merge(key, itemQty, Quantity::add);
        }

        return qtyMap;
    }

    private Quantity getOrderAlloc(int partID, Integer[] type, Integer[] qbIDList, Integer[] lgIDList, java.util.Date begDate, java.util.Date endDate) {
        // Single-part version: the same remainder and conversion, summed over all matching rows
        // into one quantity, which is zero when nothing matches.
        List<OrderAllocTransformer> orderAllocList = getPoItemRepository().getOrderAlloc(partID, type, qbIDList, lgIDList, begDate, endDate);
        Quantity qty = Quantity.ZERO;

        for (OrderAllocTransformer orderAlloc : orderAllocList) {
            Quantity itemQty = orderAlloc.getQtyToFulfill();

            itemQty = itemQty.subtract(orderAlloc.getQtyFulfilled());
            itemQty = UOMUtil.convertQty(itemQty, orderAlloc.getItemUomId(), orderAlloc.getPartUomId(), true);
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING_SOURCE, new Object[]{
                        orderAlloc.getPartNum(), "open Purchase Orders"});
            }

            qty = qty.add(itemQty);
        }

        return qty;
    }

    private Quantity getOnOrderOutsourced(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, java.util.Date begDate, java.util.Date endDate) {
        // Same remainder sum, taken over the rows of the repository's outsourced query.
        List<OrderAllocTransformer> orderAllocList = getPoItemRepository().getOnOrderOutsourced(partId, qbClassIds, locationGroupIds, begDate, endDate);
        Quantity qty = Quantity.ZERO;

        for (OrderAllocTransformer orderAlloc : orderAllocList) {
            Quantity itemQty = orderAlloc.getQtyToFulfill();

            itemQty = itemQty.subtract(orderAlloc.getQtyFulfilled());
            itemQty = UOMUtil.convertQty(itemQty, orderAlloc.getItemUomId(), orderAlloc.getPartUomId(), true);
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING_SOURCE, new Object[]{
                        orderAlloc.getPartNum(), "open Purchase Orders"});
            }

            qty = qty.add(itemQty);
        }

        return qty;
    }

    private Map<String, Quantity> getOnOrderOutsourced(Integer[] locationGroupIds, java.util.Date begDate, java.util.Date endDate) {
        // Map version of the outsourced total, keyed like getOrderAlloc so that the two maps can
        // be merged.
        Map<String, Quantity> qtyMap = new HashMap<>();

        List<OrderAllocTransformer> orderAllocList = getPoItemRepository().getOnOrderOutsourced(locationGroupIds, begDate, endDate);
        Quantity itemQty;
        String key;
        for (OrderAllocTransformer orderAlloc : orderAllocList) {
            itemQty = orderAlloc.getQtyToFulfill();
            itemQty = itemQty.subtract(orderAlloc.getQtyFulfilled());

            itemQty = UOMUtil.convertQty(itemQty, orderAlloc.getItemUomId(), orderAlloc.getPartUomId(), true);
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING_SOURCE, new Object[]{orderAlloc.getPartNum(), "open Purchase Orders"});
            }

            key = orderAlloc.getPartId() + "-" + orderAlloc.getLocationGroupId();
            qtyMap.merge(key, itemQty, Quantity::add);
        }

        return qtyMap;
    }

    @FbReadOnlyTransactional
    public Quantity getQtyOnOrder(int partId, Integer[] locationGroupIds, java.util.Date begDate, java.util.Date endDate) {
        // A null class filter is passed, so only the location groups and dates restrict the query.
        return getQtyOnOrder(partId, null, locationGroupIds, begDate, endDate);
    }

    @FbReadOnlyTransactional
    public Quantity getQtyOnOrder(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, java.util.Date begDate, java.util.Date endDate) {
        // On-order quantity is the open purchase-type quantity plus the open outsourced quantity;
        // for example, 8 open on purchase lines and 2 on outsourced lines gives 10.
        Quantity onOrder = getOrderAlloc(partId, new Integer[]{POItemTypeConst.PURCHASE.getId()}, qbClassIds, locationGroupIds, begDate, endDate);

        Quantity outsourcedOrder = getOnOrderOutsourced(partId, qbClassIds, locationGroupIds, begDate, endDate);

        return onOrder.add(outsourcedOrder);
    }

    @FbReadOnlyTransactional
    public Map<String, Quantity> getQtyOnOrder(Integer[] locationGroupIds, java.util.Date begDate, java.util.Date endDate) {
        Map<String, Quantity> onOrderMap = getOrderAlloc(new Integer[]{POItemTypeConst.PURCHASE.getId()}, locationGroupIds, begDate, endDate);
        Map<String, Quantity> outSourcedMap = getOnOrderOutsourced(locationGroupIds, begDate, endDate);

        // Outsourced totals are merged into the purchase map, and quantities are added when a
        // part-group key exists in both.
        for (Map.Entry<String, Quantity> entry : outSourcedMap.entrySet()) {
            onOrderMap.merge(entry.getKey(), entry.getValue(), Quantity::add);
        }
        return onOrderMap;
    }

    @FbReadOnlyTransactional
    public Quantity getQtyAllocated(int partID, boolean byClass, Integer[] idList, java.util.Date begDate, java.util.Date endDate) {
        // byClass decides whether idList filters by class or by location group; the other filter
        // is passed as null.
        if (byClass) {
            return getQtyAllocated(partID, idList, null, begDate, endDate);
        }
        return getQtyAllocated(partID, null, idList, begDate, endDate);
    }

    @FbReadOnlyTransactional
    public Quantity getQtyAllocated(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, java.util.Date begDate, java.util.Date endDate) {
        // Allocated quantity covers credit-return and outsourced items, so outsourced lines count
        // toward both the allocated and the on-order totals.
        return getOrderAlloc(partId, new Integer[]{POItemTypeConst.CREDIT_RETURN.getId(),
                POItemTypeConst.OUT_SOURCED.getId()}, qbClassIds, locationGroupIds, begDate, endDate);
    }

    @FbReadOnlyTransactional
    public Map<String, Quantity> getQtyAllocated(Integer[] locationGroupIds, java.util.Date begDate, java.util.Date endDate) {
        return getOrderAlloc(new Integer[]{POItemTypeConst.CREDIT_RETURN.getId(), POItemTypeConst.OUT_SOURCED.getId()}, locationGroupIds, begDate, endDate);
    }

    @FbTransactional
    public String moToPo(MO mo, boolean createAnyway, int moToPoOption) throws FBException {

        // Three system properties decide whether the MO item's unit is kept, whether quantities
        // round up, and whether lines for the same part, vendor and unit become one line.
        boolean useMoUOM = SystemPropertyConst.MO_MO_TO_PO_MO_UOM.getBoolean();
        boolean roundUp = SystemPropertyConst.MO_MO_TO_PO_ROUND.getBoolean();
        boolean combineLineItems = SystemPropertyConst.MO_MO_TO_PO_COMBINE.getBoolean();
        // firstPOItemList holds one combined DTO per part:vendor:unit key, while allPOItemDTOs
        // keeps every request separately. combineLineItems decides which of the two becomes the PO
        // lines.
        Map<String, PoItemDto> firstPOItemList = new HashMap<>();
        List<PoItemDto> allPOItemDTOs = new ArrayList<>();
        StringBuilder partNums = new StringBuilder();
        StringBuilder createdPONums = new StringBuilder();
        HashMap<Integer, PO> poList = new HashMap<>();

        List<ManufactureOrderItemFpo> moItemFPOs = getManufactureOrderItemRepository().findAllByMOId(mo.getID());
        // Work order items are grouped by part for every non-finished-good MO item with a parent;
        // getTotalQtyOnMO reads this grouping.
        List<Integer> moItemIds = moItemFPOs.stream()
                .filter(moItem -> moItem.getParentId() >= 1 && moItem.getTypeId() != BOMItemTypeConst.FINISHED_GOOD.getId())
                .map(FbEntity::getId)
                .collect(Collectors.toList());
        Map<Integer, List<WorkOrderItemFpo>> partToWoItems = getWoItemRepository().findAllByMoItemIdsGroupedByPartId(moItemIds);
        Map<Integer, Quantity> qtyOnPrevLineItemsMap = new HashMap<>();
        for (ManufactureOrderItemFpo moItem : moItemFPOs) {
            // Requests are raised only for component items that have a part. Each of their work
            // order items asks for its target minus what the MO item has already fulfilled, in the
            // work order item's unit.
            if ((moItem.getParentId() != 0) && (moItem.getTypeId() != BOMItemTypeConst.FINISHED_GOOD.getId()) && (moItem.getPartId() != 0)) {
                List<WorkOrderItemFpo> woItems = getWoItemRepository().findAllByMOItem(moItem.getId());
                for (WorkOrderItemFpo woItem : woItems) {
                    handleRequest(mo, partToWoItems, woItem.getPartId(),
                            woItem.getQtyTarget().subtract(moItem.getQtyFulfilled()),
                            woItem.getUomId(), "", createAnyway, partNums,
                            useMoUOM, roundUp, moToPoOption, allPOItemDTOs,
                            firstPOItemList, qtyOnPrevLineItemsMap, "");
                }
            }
        }

        // Parts without a usable vendor part are collected in partNums. Unless createAnyway is
        // set, they abort the whole conversion and are listed in the exception.
        if ((partNums.length() > 0) && !createAnyway) {
            throw new FBException(14, new String[]{partNums.toString()});
        }

        if (firstPOItemList.isEmpty()) {
            throw new FBException("No Purchase Orders could be (or needed to be) created.");
        }

        List<PoItemDto> poItemDtoList;
        if (combineLineItems) {
            poItemDtoList = new ArrayList<>(firstPOItemList.values());
        } else {
            // Separate lines may carry negative requests, which are netted against the positive
            // lines of the same part before the POs are built.
            handleNegativeQuantities(allPOItemDTOs);
            poItemDtoList = allPOItemDTOs;
        }
        // One PO per vendor: the first DTO for a vendor creates and fills the header, and later
        // DTOs add items to it.
        for (PoItemDto dto : poItemDtoList) {
            PO po;
            if (poList.containsKey(dto.getVendorId()))
                po = poList.get(dto.getVendorId());
            else {
                po = createNewPO();
                setVendor(po, dto.getVendorId());
                po.setVendorCostRules(objectManager.getVendorCostRules(dto.getVendorId()));

                po.setType(POTypeConst.STANDARD.getId());
                po.setStatus(POStatusConst.BID_REQUEST.getId());
                po.setLocationGroupID(mo.getLocGroup().getLocationGroupID());
                po.setQbClassID(mo.getQbClassID());
                // The currency follows the vendor when multi-currency is on. Outside the US, the
                // vendor's tax rate, when set, becomes the PO tax.
                setCurrenciesBasedOnVendor(po, dto.getVendorId());

                if (!PropertyUtil.isUs()) {
                    VendorFpo vendorFpo = getVendorRepository().findById(dto.getVendorId());
                    if (vendorFpo.getTaxRateId() > 0) {
                        TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(vendorFpo.getTaxRateId());
                        po.setTax(taxRateSearch);
                    }
                }

                String poNumber = getNextPoNum();
                if (poNumber == null)
                    throw new IllegalStateException("Purchase Order Auto-number must be turned on for MO To PO to work.");

                po.setNumber(poNumber);
                Util.addCommaSeparatedString(createdPONums, po.getNumber());
                po.getPoFpo().setNote("Originating Manufacture Order #" + mo.getNum() + "\nOriginating Notes: "
                        + mo.getNote());

                // The ship-to is the default shipping address of account 1 for the MO's location
                // group. Its contact name is used when there is one, otherwise the name of company
                // 1.
                AddressFpo customerAddress = logicAddress.getDefaultAddressByType(1, AddressTypeConst.SHIPPING, mo.getLocGroup().getLocationGroupID());
                AddressInformationFpo information = UtilAddress.getContact(customerAddress.getAddressInformationList());
                if (information != null) {
                    po.setCustomerAddress(customerAddress, information.getName());
                } else {
                    CompanyFpo company = getCompanyRepository().findById(1);
                    po.setCustomerAddress(customerAddress, company.getName());
                }
                SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
                po.getPoFpo().setBuyer(sysUserFpo.getUserName(), sysUserFpo.getId());
            }
            PartFpo partFpo = getPartRepository().findById(dto.getPartFpo().getId());

            List<VendorPartHelper> vendorPartList = logicVendor.getByPartId(dto.getPartFpo().getId());
            // The item is created from the part's vendor-part list and then set to the DTO's unit
            // and vendor.
            POItem poItem = po.createPOItem(partFpo, vendorPartList, null);
            poItem.setUomId(dto.getUomId());
            poItem.setVendorID(dto.getVendorId());

            if (poItem.getPoItemFPO().getUomId() != dto.getUomId()) {
                Money cost = UOMUtil.convertMoney(poItem.getPoItemFPO().getTotalCost(),
                        poItem.getPoItemFPO().getUomId(), dto.getUomId(), true);
                poItem.getPoItemFPO().updateCosts(cost);
            }

            poItem.getPoItemFPO().setQbClassId(mo.getQbClassID());

            // A fractional quantity on a unit that allows only whole numbers is rejected, unless
            // rounding up is on.
            if (!dto.getQty().isIntegral()) {
                UOM uom = UOMUtil.getUom(dto.getUomId(), true);
                if (uom.isIntegral() && !roundUp) {
                    throw new IllegalArgumentException("Invalid quantity for an integral type of UOM.");
                }
            }
            // The vendor minimum may raise the DTO quantity before it is copied onto the item, and
            // rounding applies after that. Example: a request of 2.4 with minimum 5 gives 5; a
            // request of 7.2 with rounding up gives 8.
            useVendorPartMinQty(dto, vendorPartList);
            if (roundUp) {
                poItem.setQuantity(dto.getQty().roundUp());
            } else {
                poItem.setQuantity(dto.getQty());
            }
            poItem.recalculateVendorPrice();
            poItem.getPoItemFPO().setNote(dto.getNote());

            // Zero-quantity lines are not added, but the PO is still registered for its vendor and
            // is saved below.
            if (!poItem.getQuantity().isZero()) {
                po.addItem(poItem);
            }

            poList.put(dto.getVendorId(), po);
        }
        PO po;
        // Each PO is saved through updatePo without issuing and then gets a memo naming the MO,
        // written by the current user.
        for (Map.Entry<Integer, PO> entry : poList.entrySet()) {
            po = entry.getValue();

            updatePo(po, false);
            SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
            MemoFpo memoFpo = new MemoFpo();
            memoFpo.setMemo("Created from manufacture order number: " + mo.getNum());
            memoFpo.setDateCreated(new Date());
            memoFpo.setRecordId(po.getID());
            memoFpo.setTableId(RecordTypeConst.PO.getId());
            memoFpo.setUserName(sysUserFpo.getUserName());
            getMemoRepository().save(memoFpo);
        }

        return createdPONums.toString();
    }


    /**
     * if <code>SystemPropertyConst.VENDOR_USE_MIN_QTY_AUTO_GEN_PO</code> is enabled, and
     * it finds the POItem in the vendorPartList, and vendorPartHelper.qtyMin > dto.qty, then
     * dto.qty = vendorPartHelper.qtyMin
     *
     * @param dto            - object to compare quantity with vendorPartHelper.qtyMin
     * @param vendorPartList - list of all part-vendor entries, where part match
     */
    private void useVendorPartMinQty(PoItemDto dto, List<VendorPartHelper> vendorPartList) {

        // Only the first vendor-part row for the DTO's vendor is consulted. Example: minimum 10
        // with 4 requested gives 10, while 12 requested stays 12.
        if (!SystemPropertyConst.VENDOR_USE_MIN_QTY_AUTO_GEN_PO.getBoolean()) return;

        VendorPartHelper vendorPartHelper = vendorPartList.stream()
                .filter(vendorPart -> vendorPart.getVendorId() == dto.getVendorId())
                .findFirst().orElse(null);

        if (vendorPartHelper != null && vendorPartHelper.getQtyMin().greaterThan(dto.getQty())) {
            dto.setQty(vendorPartHelper.getQtyMin());
        }
    }

    /**
     * Orders may have items for the same part, where one element has a positive value and one
     * a negative. A negative order cannot be placed, so any negative values are subtracted
     * from the positives.
     */
    private void handleNegativeQuantities(List<PoItemDto> poItemDTOs) {
        // Works per part. Positive lines are used in list order until their running sum covers the
        // negative total; that line keeps the difference and the lines after it stay whole.
        // Example: positives 5, 3 and 4 against negatives summing -6 reach 8 at the second line,
        // which becomes 2, leaving 2 and 4. Positives 6 and 4 use the first line exactly and drop
        // it, leaving 4. If the positives never cover the negatives, nothing of the part remains.
        Map<Integer, PositivesAndNegatives> itemMap = splitPositivesAndNegatives(poItemDTOs);
        List<PoItemDto> results = new ArrayList<>();
        for (PositivesAndNegatives items : itemMap.values()) {
            List<PoItemDto> positives = items.positives;
            Quantity negativeSum = items.sumNegatives();
            // Zero-quantity lines were sorted among the negatives, so they are dropped at this
            // point as well.
            if (negativeSum.isZero()) { // no negatives, finished
                results.addAll(positives);
                continue;
            }
            Quantity positiveSum = Quantity.ZERO;
            for (int i = 0; i < positives.size(); i++) {
                positiveSum = positiveSum.add(positives.get(i).getQty());
                if (positiveSum.greaterThanOrEqualTo(negativeSum.abs())) {
                    Quantity difference = positiveSum.add(negativeSum);
                    if (difference.isZero()) {
                        i++;
                    } else {
                        positives.get(i).setQty(difference);
                    }
                    results.addAll(positives.subList(i, positives.size()));
                    break;
                }
            }
            // if we reach here the positive sum is less than the negative sum,
            // so there are no results for this item
        }
        // The caller's list is replaced in place, grouped by part in HashMap order rather than in
        // the original order.
        poItemDTOs.clear();
        poItemDTOs.addAll(results);
    }


    /**
     * Sort items into positives and negatives
     */
    private Map<Integer, PositivesAndNegatives> splitPositivesAndNegatives(List<PoItemDto> poItemDTOs) {
        // Groups the lines by part id; PositivesAndNegatives.add does the sign test.
        Map<Integer, PositivesAndNegatives> itemMap = new HashMap<>();
        for (PoItemDto item : poItemDTOs) {
            int partId = item.getPartFpo().getId();
            if (!itemMap.containsKey(partId)) {
                itemMap.put(partId, new PositivesAndNegatives());
            }
            itemMap.get(partId).add(item);
        }
        return itemMap;
    }


    @FbReadOnlyTransactional
    public PO createNewPO() {
        return createPurchaseOrder(null);
    }

    public void setCurrenciesBasedOnVendor(PO po, int vendorId) {
        // The vendor's default currency comes from the vendor cache. It is used only when
        // multi-currency is on and the vendor has a currency; otherwise the home currency and its
        // rate are set.
        VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(vendorId);
        int vendorCurrencyId = vendorSearch.getCurrencyDefault();
        if (UtilCurrency.isMultiCurrency() && (vendorCurrencyId > 0)) {
            po.setCurrencyId(vendorCurrencyId);
            // A zero rate on the vendor falls back to the rate stored on the currency itself.
            double currencyRate = vendorSearch.getCurrencyRate().doubleValue();

            Quantity currencyCheck = new Quantity(currencyRate);

            if (currencyCheck.isZero()) {
                CurrencyFpo vendorCurrency = CacheListType.CURRENCY.getFbData(vendorCurrencyId);
                currencyRate = vendorCurrency.getRate();
            }
            po.setCurrencyRate(currencyRate);
        } else {
            CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();
            po.setCurrencyId(homeCurrency.getId());
            po.setCurrencyRate(homeCurrency.getRate());
        }
    }

    public boolean handleRequest(MO mo,
                                 Map<Integer, List<WorkOrderItemFpo>> partToWoItems,
                                 int partId,
                                 Quantity qty,
                                 Integer moItemUomId,
                                 String note,
                                 boolean createAnyway,
                                 StringBuilder partNums,
                                 boolean useUom,
                                 boolean roundUp,
                                 int orderToPOOption,
                                 List<PoItemDto> allPoItemDtos,
                                 Map<String, PoItemDto> firstPoItemList,
                                 Map<Integer, Quantity> qtyOnPrevLineItemsMap,
                                 String description) {

        // Turns one MO component request into a PoItemDto, or records the part as missing. It
        // returns false, adding nothing, for overhead and labor parts, for parts with no active or
        // usable vendor part, and for parts whose stock already covers the need.
        VendorPartFpo matchMOItem = null;
        VendorPartFpo matchDefault = null;
        VendorPartFpo matchPart = null;

        PartFpo partFpo = getPartRepository().findById(partId);

        if ((partFpo.getTypeId() == PartTypeConst.OVERHEAD.getId()) || (partFpo.getTypeId() == PartTypeConst.LABOR.getId())) {
            return false;
        }

        List<VendorPartFpo> vendorPartFpoList = getVendorPartRepository().findActiveByPartId(partId);
        if (vendorPartFpoList.isEmpty()) {
            logMissing(moItemUomId, createAnyway, partNums, partFpo.getNum());
            return false;
        }
        UOM matchDefaultUOM;
        // One pass over the active vendor parts fills three candidates. matchDefault is the first
        // default-flagged row, and with the MO-unit property on it must also be in the MO item's
        // unit. matchPart is the first row in the part's own unit. matchMOItem is the default row
        // when it is in the MO item's unit, otherwise the first row in that unit.
        for (VendorPartFpo vendorPart : vendorPartFpoList) {
            if ((matchDefault == null) && (vendorPart.isDefaultFlag()) && (
                    !SystemPropertyConst.MO_MO_TO_PO_MO_UOM.getBoolean() || vendorPart.getUomId() == moItemUomId)) {
                matchDefault = vendorPart;
            }
            if ((matchPart == null) && (vendorPart.getUomId() == partFpo.getUomId())) {
                matchPart = vendorPart;
            }
            if ((matchDefault != null) && (matchDefault.getUomId() == moItemUomId)) {
                matchMOItem = matchDefault;
            }
            if ((matchMOItem == null) && (vendorPart.getUomId() == moItemUomId)) {
                matchMOItem = vendorPart;
            }
        }

        // The request is converted into the part's unit, which all the availability arithmetic
        // below uses.
        Quantity qtyInPartUOM = convertUomQuantity(qty, moItemUomId, partFpo.getUomId());

        int vendorId;
        int poItemUomId;
        VendorPartFpo vendorPartFpo = null;
        // With the MO unit kept, only a vendor part in that unit qualifies; without one, the part
        // is logged as missing.
        if (useUom) {
            poItemUomId = moItemUomId;
            vendorPartFpo = matchMOItem;
            if (vendorPartFpo == null) {
                logMissing(poItemUomId, createAnyway, partNums, partFpo.getNum());
                return false;
            }
        } else {
            // Otherwise the priority is the default row when isVendorPartAMatch accepts its unit
            // and quantity, then the part-unit row, then the first listed row, then the MO-unit
            // row. The first listed row is kept only when its unit is whole-number, the converted
            // quantity is whole, or rounding up is on.
            if (matchPart != null) {
                vendorPartFpo = matchPart;
            }
            if (matchDefault != null) {
                matchDefaultUOM = UOMUtil.getUom(matchDefault.getUomId(), true);
                Quantity qtyInDefaultVPRUOM = UOMUtil.convertQty(qtyInPartUOM, partFpo.getUomId(), matchDefault.getUomId(), true);
                if (qtyInDefaultVPRUOM == null) {
                    throw new ExceptionMainFree(CodeObjectConst.UOM, CodeErrorConst.UOM_CONV_FAIL, new Object[]{UOMUtil.getUom(partFpo.getUomId(), true).getName() + " to " + UOMUtil.getUom(matchDefault.getUomId(), true).getName()});
                }
                if (isVendorPartAMatch(matchDefaultUOM.isIntegral(), qtyInDefaultVPRUOM.isIntegral(), roundUp)) {
                    vendorPartFpo = matchDefault;
                }
            }
            if (vendorPartFpo == null) {
                vendorPartFpo = vendorPartFpoList.get(0);
                UOM matchDefaultUOM2 = UOMUtil.getUom(vendorPartFpo.getUomId(), true);
                Quantity qtyInDefaultVPRUOM = UOMUtil.convertQty(qtyInPartUOM, partFpo.getUomId(), vendorPartFpo.getUomId(), true);
                if ((!matchDefaultUOM2.isIntegral() || !qtyInDefaultVPRUOM.isIntegral()) && !roundUp) {
                    vendorPartFpo = null;
                }
            }
            if (vendorPartFpo == null) {
                vendorPartFpo = matchMOItem;
            }
            if (vendorPartFpo == null) {
                logMissing(partFpo.getUomId(), createAnyway, partNums, partFpo.getNum());
                return false;
            }
            poItemUomId = vendorPartFpo.getUomId();
        }
        vendorId = vendorPartFpo.getVendorId();

        // Any option other than 10 checks stock first. The available quantity has the MO's own
        // open work order need added back, and on-order quantity counts only for the first request
        // of a part. Example: available -4, MO need 6, nothing on order: 2 is below 6, so a PO
        // line is needed.
        if (orderToPOOption != 10) {
            Integer[] locGroups = {mo.getLocGroup().getLocationGroupID()};
            Quantity qtyAvailToSale = logicInventory.getQtyAvailableToSale(partId, partFpo.getUomId(), locGroups);
            Quantity qtyOnOtherOrders = getQtyOnOrder(partId, locGroups, null, null);
            Quantity totalQtyOnMO = getTotalQtyOnMO(partToWoItems, partId, partFpo.getUomId());
            qtyAvailToSale = qtyAvailToSale.add(totalQtyOnMO);
            Quantity qtyToSaleOrOnOrder = qtyAvailToSale;
            if (!qtyOnPrevLineItemsMap.containsKey(partId)) {
                qtyToSaleOrOnOrder = qtyToSaleOrOnOrder.add(qtyOnOtherOrders);
            }
            if (qtyToSaleOrOnOrder.greaterThanOrEqualTo(totalQtyOnMO)) {
                return false;
            }

            // Option 20 trims the line to the shortfall. Example: available plus MO need of 4, a
            // first line of 6 and nothing on other orders: the running total is 6, 4 minus 6 is
            // not positive, and the line becomes 6 minus (4 minus 0), which is 2.
            if (orderToPOOption == 20) {
                if (!qtyOnPrevLineItemsMap.containsKey(partId)) {
                    qtyOnPrevLineItemsMap.put(partId, qtyInPartUOM);
                } else {
                    qtyOnPrevLineItemsMap.put(partId, qtyOnPrevLineItemsMap.get(partId).add(qtyInPartUOM));
                }

                if (getTotalQtyAlreadyOrdered(allPoItemDtos, partFpo.getUomId(), partId).isZero() &&
                        qtyAvailToSale.isPositive()) {
                    if (qtyAvailToSale.subtract(qtyOnPrevLineItemsMap.get(partId)).isPositive())
                        return false;
                    Quantity qtyAlreadyOrdered = qtyOnPrevLineItemsMap.get(partId).subtract(qtyInPartUOM);
                    Quantity qtyAlreadyOrderedMinusQtyOnOtherOrders = qtyAlreadyOrdered.subtract(qtyOnOtherOrders);
                    if (!qtyOnPrevLineItemsMap.containsKey(partId)) {
                        qtyAlreadyOrderedMinusQtyOnOtherOrders = qtyAlreadyOrdered.subtract(qtyOnOtherOrders);
                    }
                    qtyInPartUOM = qtyInPartUOM.subtract(qtyAvailToSale.subtract(qtyAlreadyOrderedMinusQtyOnOtherOrders));
                }
            }
        }
        // Lines are keyed by part, vendor and PO unit, so only requests agreeing on all three
        // combine.
        addToMaps(firstPoItemList, allPoItemDtos, getPartKey(partFpo.getId(), vendorId, poItemUomId), vendorId, note, qtyInPartUOM, partFpo, poItemUomId, description);

        return true;
    }

    private void handleRequest(SO so, int partId, Quantity qty, Integer soItemUomId, String note, boolean createAnyway, StringBuilder partNums, boolean useUom, boolean roundUp, int orderToPoOption, List<PoItemDto> allPOItemDTOs, Map<String, PoItemDto> firstPoItemList, String itemDescription) {
        // The running-total map is created fresh on every call, so it holds only this line's
        // quantity.
        Map<Integer, Quantity> qtyOnPrevLineItemsMap = new HashMap<>();
        VendorPartFpo matchSOItem = null;
        VendorPartFpo matchDefault = null;
        VendorPartFpo matchPart = null;

        PartFpo partFpo = getPartRepository().findById(partId);


        List<VendorPartFpo> vendorPartFpoList = getVendorPartRepository().findActiveByPartId(partId);
        if (vendorPartFpoList.isEmpty()) {
            logMissing(soItemUomId, createAnyway, partNums, partFpo.getNum());
            return;
        }
        UOM matchDefaultUOM;
        for (VendorPartFpo vendorPart : vendorPartFpoList) {
            // Unlike the MO version, the first default-flagged row is taken whatever its unit.
            if ((matchDefault == null) && (vendorPart.isDefaultFlag())) {
                matchDefault = vendorPart;
            }
            if ((matchPart == null) && (vendorPart.getUomId() == partFpo.getUomId())) {
                matchPart = vendorPart;
            }
            if ((matchDefault != null) && (matchDefault.getUomId() == soItemUomId)) {
                matchSOItem = matchDefault;
            }
            if ((matchSOItem == null) && (vendorPart.getUomId() == soItemUomId)) {
                matchSOItem = vendorPart;
            }
        }
        Quantity qtyInPartUOM = convertUomQuantity(qty, soItemUomId, partFpo.getUomId());

        VendorPartFpo vendorPartFpo = null;
        int poItemUomId;
        if (useUom) {
            poItemUomId = soItemUomId;
            vendorPartFpo = matchSOItem;
            if (vendorPartFpo == null) {
                logMissing(poItemUomId, createAnyway, partNums, partFpo.getNum());
                return;
            }
        } else {
            if (matchPart != null) {
                vendorPartFpo = matchPart;
            }
            if (matchDefault != null) {
                matchDefaultUOM = UOMUtil.getUom(matchDefault.getUomId(), true);
                Quantity qtyInDefaultVPRUOM = UOMUtil.convertQty(qtyInPartUOM, partFpo.getUomId(), matchDefault.getUomId(), true);

                if (isVendorPartAMatch(matchDefaultUOM.isIntegral(), qtyInDefaultVPRUOM.isIntegral(), roundUp)) {
                    vendorPartFpo = matchDefault;
                }
            }
            if (vendorPartFpo == null) {
                vendorPartFpo = vendorPartFpoList.get(0);
                UOM matchDefaultUom = UOMUtil.getUom(vendorPartFpo.getUomId(), true);
                Quantity qtyInDefaultVPRUOM = UOMUtil.convertQty(qtyInPartUOM, partFpo.getUomId(), vendorPartFpo.getUomId(), true);
                if ((!matchDefaultUom.isIntegral() || !qtyInDefaultVPRUOM.isIntegral()) && !roundUp) {
                    vendorPartFpo = null;
                }
            }
            if (vendorPartFpo == null) {
                vendorPartFpo = matchSOItem;
            }
            if (vendorPartFpo == null) {
                logMissing(partFpo.getUomId(), createAnyway, partNums, partFpo.getNum());
                return;
            }
            poItemUomId = vendorPartFpo.getUomId();
        }
        int vendorId = vendorPartFpo.getVendorId();

        // The stock check runs for every option except ALL_ITEMS. Since the SO's open quantity is
        // added to the available quantity and then compared against itself, the request is dropped
        // whenever the available quantity is zero or more.
        if (orderToPoOption != SoToPoConst.ALL_ITEMS.getId()) {
            Integer[] locGrps = new Integer[]{so.getSoFpo().getLocationGroupId()};
            Quantity qtyAvailToSale = logicInventory.getQtyAvailableToSale(partId, partFpo.getUomId(), locGrps);
            Quantity totalQtyOnSO = getTotalQtyOnSO(so, partId, partFpo.getUomId());
            qtyAvailToSale = qtyAvailToSale.add(totalQtyOnSO);

            if (qtyAvailToSale.greaterThanOrEqualTo(totalQtyOnSO)) return;

            // Example: available -3 and 5 open on the SO give 2, which is positive. 2 minus 5 is
            // not positive, so the line of 5 becomes 5 minus (2 minus 0), which is 3, the
            // shortfall.
            if (orderToPoOption == SoToPoConst.SHORT_ITEMS_QTY_SHORT.getId()) {
                if (!qtyOnPrevLineItemsMap.containsKey(partId))
                    qtyOnPrevLineItemsMap.put(partId, qtyInPartUOM);
                else
                    qtyOnPrevLineItemsMap.put(partId, qtyOnPrevLineItemsMap.get(partId).add(qtyInPartUOM));

                if (getTotalQtyAlreadyOrdered(allPOItemDTOs, partFpo.getUomId(), partId).isZero() && qtyAvailToSale.isPositive()) {
                    if (qtyAvailToSale.subtract(qtyOnPrevLineItemsMap.get(partId)).isPositive()) return;

                    Quantity qtyAlreadyOrdered = qtyOnPrevLineItemsMap.get(partId).subtract(qtyInPartUOM);
                    qtyInPartUOM = qtyInPartUOM.subtract(qtyAvailToSale.subtract(qtyAlreadyOrdered));
                }
            }
        }
        addToMaps(firstPoItemList, allPOItemDTOs, getPartKey(partFpo.getId(), vendorId, poItemUomId), vendorId, note, qtyInPartUOM, partFpo, poItemUomId, itemDescription);
    }

    private String getPartKey(int partId, int vendorId, int poItemUomId) {
        // Example: part 12, vendor 4 and unit 1 give the key 12:4:1.
        return partId + ":" + vendorId + ":" + poItemUomId;
    }

    protected void addToMaps(Map<String, PoItemDto> firstPOItemList, List<PoItemDto> allPoItemDtoList, String partKey, int vendorID, String soNote, Quantity qtyInPartUOM, PartFpo partFpo, int poItemUOMID, String description) {
        PoItemDto poItemDTO1;
        PoItemDto poItemDTO;
        Quantity poItemQty;

        // The request is converted from the part's unit into the PO item's unit before it is
        // stored in either collection.
        Quantity qtyInPOItemUOMID = UOMUtil.convertQty(qtyInPartUOM, partFpo.getUomId(), poItemUOMID, true);
        // For a known key, the request is kept as its own DTO in the full list and also added to
        // the combined DTO's quantity.
        if (firstPOItemList.containsKey(partKey)) {
            poItemDTO = firstPOItemList.get(partKey);

            poItemDTO1 = createNewPoItemDto(partFpo, poItemDTO.getVendorId(), poItemUOMID, qtyInPOItemUOMID, soNote, description);
            allPoItemDtoList.add(poItemDTO1);

            poItemQty = qtyInPOItemUOMID;
            if (poItemDTO.getUomId() != poItemUOMID) {
                qtyInPOItemUOMID = convertUomQuantity(qtyInPOItemUOMID, poItemUOMID, partFpo.getUomId());
                poItemQty = UOMUtil.convertQty(qtyInPOItemUOMID, partFpo.getUomId(), poItemDTO.getUomId(), true);
            }
            poItemDTO.setQty(poItemDTO.getQty().add(poItemQty));

            // Notes are joined with line breaks, and empty notes are skipped so that no blank
            // lines appear.
            String prevNote = poItemDTO.getNote();
            if (!soNote.isEmpty()) {
                if (!prevNote.isEmpty()) {
                    prevNote = prevNote + "\n";
                }
                poItemDTO.setNote(prevNote + soNote);
            }

            firstPOItemList.put(partKey, poItemDTO);
        } else {
            // A first request creates two separate DTOs. Quantities later added to the combined
            // one therefore do not change the entry in the full list.
            poItemDTO = createNewPoItemDto(partFpo, vendorID, poItemUOMID, qtyInPOItemUOMID, soNote, description);
            allPoItemDtoList.add(poItemDTO);

            poItemDTO = createNewPoItemDto(partFpo, vendorID, poItemUOMID, qtyInPOItemUOMID, soNote, description);
            firstPOItemList.put(partKey, poItemDTO);
        }
    }


    private PoItemDto createNewPoItemDto(PartFpo partFpo, int vendorId, int poItemUomId, Quantity poItemQty, String soNote, String description) {
        PoItemDto dto = new PoItemDto();

        // The description is copied only when the SO-to-PO description property is on; the DTO
        // otherwise leaves it unset.
        if (SystemPropertyConst.SO_SO_TO_PO_DESCRIPTION.getBoolean()) {
            dto.setDescription(description);
        }

        dto.setVendorId(vendorId);
        dto.setPartFpo(partFpo);
        dto.setUomId(poItemUomId);
        dto.setQty(poItemQty);
        dto.setNote(soNote);

        return dto;
    }

    private Quantity getTotalQtyAlreadyOrdered(List<PoItemDto> allPOItemDTOs, int uomId, int partId) {
        // Sums the DTO quantities already requested for the part, each converted into the part's
        // own unit. The uomId argument is used only in the error message of a failed conversion.
        Quantity total = Quantity.ZERO;
        for (PoItemDto poItemDTO : allPOItemDTOs) {
            if (poItemDTO.getPartFpo().getId() != partId) continue;

            Quantity q = poItemDTO.getQty();
            q = convertUomQuantity(q, poItemDTO.getUomId(), poItemDTO.getPartFpo().getUomId());
            if (q == null) {
                String poItemUomCode = UOMUtil.getUom(poItemDTO.getUomId(), false).getCode();
                String uomCode = UOMUtil.getUom(uomId, false).getCode();
                throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.UOM_CONV_MISSING_TO_AND_FROM, new Object[]{"", poItemUomCode, uomCode});
            }
            total = total.add(q);
        }
        return total;
    }

    private Quantity getTotalQtyOnSO(SO so, int partID, int uomId) {
        // Open quantity of the part across the SO's lines, quantity to fulfill minus picked,
        // converted into the given unit.
        Quantity total = Quantity.ZERO;
        for (SOItem soItem : so.getSoItems()) {
            if (soItem.getPartID() == partID) {
                Quantity q = soItem.getSalesOrderItemFpo().getQtyToFulfill().subtract(soItem.getSalesOrderItemFpo().getQtyPicked());
                q = UOMUtil.convertQty(q, soItem.getSalesOrderItemFpo().getUomId(), uomId, true);
                total = total.add(q);
            }
        }
        return total;
    }

    private Quantity getTotalQtyOnMO(Map<Integer, List<WorkOrderItemFpo>> partToWoItems, int partId, int uomId) {
        // Open work order quantity of the part, target minus used, converted into the given unit;
        // a part with no work order items gives zero.
        return partToWoItems.getOrDefault(partId, Collections.emptyList()).stream()
                .map(woItem -> {
                    Quantity q = woItem.getQtyTarget().subtract(woItem.getQtyUsed());
                    return UOMUtil.convertQty(q, woItem.getUomId(), uomId, true);
                })
                .reduce(Quantity.ZERO, Quantity::add);
    }

    private void logMissing(int uomID, boolean createAnyway, StringBuilder partNums, String partNum) {
        // With createAnyway set nothing is recorded, so the missing part does not stop the
        // conversion. Otherwise the entry reads as the part number followed by the unit code in
        // parentheses.
        if (!createAnyway) {
            Util.addCommaSeparatedString(partNums, partNum + " (" + UOMUtil.getUomCode(uomID) + ")");
        }
    }

    private void updateVendorLastCost(PO po) {
        if (!SystemPropertyConst.PO_UPDATE_VENDOR_PRICING.getBoolean())
            return;

        // Only purchase-type items update vendor prices. With multi-currency on, the unit cost is
        // divided by the PO rate, so 125 at a rate of 1.25 is stored as 100.
        List<PurchaseOrderItemFpo> poItemList = getPoItemRepository().findAllByPOId(po.getID());
        for (PurchaseOrderItemFpo poItem : poItemList) {
            if (poItem.getTypeId() == POItemTypeConst.PURCHASE.getId()) {
                Money unitCost = poItem.getUnitCost();
                if (UtilCurrency.isMultiCurrency()) {
                    unitCost = unitCost.divide(po.getCurrencyRate());
                }
                logicVendor.updateVendorPartPrice(po.getVendorID(), poItem.getPartId(), poItem.getVendorPartNum(), unitCost, poItem.getUomId(), 0, false, false);
            }
        }
    }

    protected int checkStatus(int poId) {
        // Reduces item statuses to one value, or -1 when the PO has no items. A closed-short,
        // picking, partial or void item decides the result at once. Otherwise the items must all
        // share one status: a FULFILLED, PICKED or SHIPPED item after a different status returns
        // PARTIAL. ENTERED after a status with a higher id also returns PARTIAL. Example:
        // fulfilled and fulfilled give FULFILLED; entered then fulfilled gives PARTIAL.
        List<PurchaseOrderItemFpo> poItemList = getPoItemRepository().findAllByPOId(poId);
        int status = -1;
        for (PurchaseOrderItemFpo poItem : poItemList) {
            POItemStatusConst curStatus = POItemStatusConst.getConstant(poItem.getStatusId());
            switch (curStatus) {
                case CLOSED_SHORT:
                case PICKING:
                case PARTIAL:
                case VOID:
                    return curStatus.getId();
                case FULFILLED:
                    if (status == POItemStatusConst.FULFILLED.getId()) continue;
                    if (status == -1) status = POItemStatusConst.FULFILLED.getId();
                    else return POItemStatusConst.PARTIAL.getId();
                    break;
                case ENTERED:
                    if (status > POItemStatusConst.ENTERED.getId()) {
                        return POItemStatusConst.PARTIAL.getId();
                    } else {
                        status = POItemStatusConst.ENTERED.getId();
                    }
                    break;
                case PICKED:
                    if (status == POItemStatusConst.PICKED.getId()) continue;
                    if (status == -1) status = POItemStatusConst.PICKED.getId();
                    else return POItemStatusConst.PARTIAL.getId();
                    break;
                case SHIPPED:
                    if (status == POItemStatusConst.SHIPPED.getId()) continue;
                    if (status == -1) status = POItemStatusConst.SHIPPED.getId();
                    else return POItemStatusConst.PARTIAL.getId();
                    break;
            }
        }
        return status;
    }

    /**
     * Get list of purchase orders for display in the grid view.
     *
     * @param startRecord start record number
     * @param recordCount number of records to search
     * @param poNum                        po number
     * @param poType                       po type
     * @param vendorSo                     vendor sales order
     * @param issuedTo                     issued date range end
     * @param issuedFrom                   issued date range begin
     * @param completedTo                  completed date range end
     * @param completedFrom                completed date range begin
     * @param customFields                 list of selected custom fields
     * @param vendorName                   vendor name criteria
     * @param partNum                      part num criteria
     * @param partDescription              part description criteria
     * @param partDetails                  part details criteria
     * @param byPartInfo                   if to search by part attributes
     * @param status                       po status criteria
     * @param orderBy                      field to order the search results
     * @param limitToUser                  if to limit search to user POs
     * @param customerSo                   so criteria
     * @param locationGroupId              location group criteria
     * @param vendorPartNum                vendor part number criteria
     * @return list of POSearchs
     */
    @FbReadOnlyTransactional
    public SearchResults<POSearch> getPoSearchList(int startRecord, int recordCount,
                                                   String poNum, String poType,
                                                   String vendorSo, java.util.Date issuedTo,
                                                   java.util.Date issuedFrom, java.util.Date completedTo,
                                                   java.util.Date completedFrom, List<CustomField> customFields,
                                                   String vendorName, String partNum,
                                                   String partDescription, String partDetails,
                                                   boolean byPartInfo, String status, String orderBy,
                                                   boolean limitToUser, String customerSo, int locationGroupId,
                                                   String vendorPartNum, int buyerId,
                                                   String remitTo, String shipTo, String customerName) {
        // Restricted to the current user's location groups and user id. The count comes from the
        // repository query, as in the calendar search.
        Integer[] locGroups = logicLocationGroup.getUserLocationGroups();
        SearchResultsTransformer<PoSearchTransformer> poSearchResults = getPoRepository()
        .getPOListSearchResults(startRecord, recordCount, vendorSo, issuedTo,
                issuedFrom, completedTo,
                completedFrom, vendorName, partNum, partDescription, partDetails, byPartInfo,
                status, limitToUser, customerSo, locationGroupId, vendorPartNum, locGroups, getUserID(), customFields,
                poNum, poType, buyerId, remitTo, shipTo, customerName);

        List<POSearch> list = new ArrayList<>();

        for (PoSearchTransformer poInfo : poSearchResults.getResultList()) {
            POSearch po = new POSearchImpl();
            po.setVendor(poInfo.getVendorName());
            po.setId(poInfo.getPoId());
            po.setVendorID(poInfo.getVendorId());
            po.setNum(poInfo.getPoNum());
            po.setStatus(poInfo.getStatusName());
            po.setIssuedDate(poInfo.getDateIssued());
            po.setDateScheduled(poInfo.getDateFirstShip());
            list.add(po);
        }

        return new SearchResults<>(poSearchResults.getCount(), list);
    }

    /**
     * Get part records for display in datagrid
     *
     * @param partId - partId
     * @param start - db start row
     * @param count - db max rows
     * @return list of filled OnOrderItemsSearchs
     */
    @FbReadOnlyTransactional
    public SearchResults<OnOrderItemsSearch> getNextPartOrder(Integer partId, int start, int count) {
        Integer[] userLocationGroups = logicLocationGroup.getUserLocationGroups();
        SearchResultsTransformer<NextOrderViewFpo> nextOrderViewList = getNextOrderViewRepository().findNextOrders(partId, userLocationGroups, start, count);
        List<OnOrderItemsSearch> onOrderData = new ArrayList<>();

        for (NextOrderViewFpo nextOrderView : nextOrderViewList.getResultList()) {
            OnOrderItemsSearch data = new OnOrderItemsSearchImpl();

            data.setTypeId(nextOrderView.getTypeId());
            data.setOrderNum(nextOrderView.getNum());
            data.setId(nextOrderView.getId());
            // Each row's quantity is the open quantity of the order line, converted into the
            // part's unit.
            data.setQuantity(UOMUtil.convertQty(nextOrderView.getQtyToFulfill().subtract(nextOrderView.getQtyFulfilled()), nextOrderView.getOrderItemUomId(), nextOrderView.getPartUomId(), true));
            data.setScheduledDate(nextOrderView.getDateScheduledFulfillment());
            data.setNote(nextOrderView.getNote());

            onOrderData.add(data);
        }
        return new SearchResults<>(nextOrderViewList.getCount(), onOrderData);
    }

    /**
     * Loading a po from the given poId or a PO Num
     *
     * @param poId  - the Id of the PO that is loaded
     * @param poNum - po number that is loaded
     * @return po fpo, or null
     */
    @FbReadOnlyTransactional
    public PurchaseOrderFpo getPurchaseOrderFpo(Integer poId, String poNum) {
        PurchaseOrderFpo poFpo = null;

        // The id takes precedence over the number; when both are null the result is null.
        if (poId != null)
            poFpo = getPoRepository().findById(poId);
        else if (poNum != null)
            poFpo = getPoRepository().findByNum(poNum);

        return poFpo;
    }

    /**
     * @param poId po id
     * @return po items
     */
    @FbReadOnlyTransactional
    public List<PurchaseOrderItemFpo> getPoItems(int poId) {
        return getPoItemRepository().findAllByPOId(poId);
    }

    @FbTransactional
    public String so2po(SO so, boolean createAnyway, int soToPOOption) throws FBException {

        boolean roundUp = SystemPropertyConst.SO_SO_TO_PO_ROUND.getBoolean();
        boolean useSoUom = SystemPropertyConst.SO_SO_TO_PO_SO_UOM.getBoolean();
        boolean combineLineItems = SystemPropertyConst.SO_SO_TO_PO_COMBINE.getBoolean();
        Map<String, PoItemDto> firstPoItemList = new HashMap<>();
        List<PoItemDto> allPoItemDtos = new ArrayList<>();
        StringBuilder partNums = new StringBuilder();
        StringJoiner createdPoNums = new StringJoiner(", ");
        Map<Integer, PO> poList = new HashMap<>();

        for (SOItem soItem : so.getSoItems()) {
            SalesOrderItemFpo soItemFpo = soItem.getSalesOrderItemFpo();
            // Non-sale lines and lines with nothing left after picked and fulfilled quantities are
            // skipped.
            if ((soItemFpo.getTypeId() != SOItemTypeConst.SALE.getId()) ||
                    (soItemFpo.getQtyToFulfill().subtract(soItemFpo.getQtyPicked()).subtract(soItemFpo.getQtyFulfilled()
                    ).lessThanOrEqualTo(0))) {
                continue;
            }

            List<SoItemToMoItemFpo> soToMoList = getSoItemToMoItemRepository().findAllBySoItemId(soItemFpo.getId());
            // A line without MO links is requested directly for its remaining quantity. A linked
            // line instead requests the raw-good inventory or non-inventory parts of its MO items,
            // each for that MO item's quantity to fulfill.
            if (soToMoList.isEmpty()) {
                int partId = soItem.getPartID();
                Quantity quantity = soItemFpo.getQtyToFulfill().subtract(soItemFpo.getQtyPicked()).subtract(soItemFpo.getQtyFulfilled());
                handleRequest(so, partId, quantity, soItemFpo.getUomId(), soItemFpo.getNote(), createAnyway, partNums, useSoUom, roundUp, soToPOOption, allPoItemDtos, firstPoItemList, soItemFpo.getDescription());
            } else {
                for (SoItemToMoItemFpo soItemToMoItemFpo : soToMoList) {
                    ManufactureOrderItemFpo moItemFPO = getManufactureOrderItemRepository().findById(soItemToMoItemFpo.getMoItemId());
                    int partId = moItemFPO.getPartId();
                    if (partId > 0 && moItemFPO.getTypeId() == BOMItemTypeConst.RAW_GOOD.getId()) {
                        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
                        if ((partSearch.getTypeID() == PartTypeConst.INVENTORY.getId())
                                || (partSearch.getTypeID() == PartTypeConst.NON_INVENTORY.getId())) {
                            handleRequest(so, partId, moItemFPO.getQtyToFulfill(), moItemFPO.getUomId(),
                                    "", createAnyway, partNums, useSoUom, roundUp, soToPOOption, allPoItemDtos, firstPoItemList,
                                    soItemFpo.getDescription());
                        }
                    }
                }

            }
        }
        // Missing parts abort the conversion unless createAnyway is set, as in moToPo.
        if ((partNums.length() > 0) && !createAnyway) {
            throw new FBException(14, new String[]{partNums.toString()});
        }

        if (firstPoItemList.isEmpty()) {
            throw new FBException("No Purchase Orders could be (or needed to be) created.");
        }

        List<PoItemDto> poItemDTOCollection;
        // Unlike moToPo, negative lines are not netted here before the POs are built.
        if (combineLineItems) {
            poItemDTOCollection = new ArrayList<>(firstPoItemList.values());
        } else {
            poItemDTOCollection = allPoItemDtos;
        }

        // One PO per vendor. Its header takes the SO's location group and class, optionally the SO
        // carrier, the vendor currency and tax, a new auto number and a ship-to address built as
        // in moToPo.
        for (PoItemDto dto : poItemDTOCollection) {
            PO po;
            if (poList.containsKey(dto.getVendorId())) {
                po = poList.get(dto.getVendorId());
            } else {
                po = createNewPO();
                setVendor(po, dto.getVendorId());
                po.setVendorCostRules(objectManager.getVendorCostRules(dto.getVendorId()));

                po.setType(POTypeConst.STANDARD.getId());
                po.setStatus(POStatusConst.BID_REQUEST.getId());
                po.setLocationGroupID(so.getSoFpo().getLocationGroupId());
                po.setQbClassID(so.getSoFpo().getQbClassId());

                if (SystemPropertyConst.SO_SO_TO_PO_CARRIER.getBoolean())
                    po.getPoFpo().setCarrierId(so.getSoFpo().getCarrierId());
                setCurrenciesBasedOnVendor(po, dto.getVendorId());

                if (!PropertyUtil.isUs()) {
                    VendorFpo vendorFpo = getVendorRepository().findById(dto.getVendorId());
                    if (vendorFpo.getTaxRateId() > 0) {
                        TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(vendorFpo.getTaxRateId());
                        po.setTax(taxRateSearch);
                    }
                }

                String poNumber = getNextPoNum();
                if (poNumber == null)
                    throw new FBException("Purchase Order Auto-number must be turned on for SO To PO to work.");

                po.setNumber(poNumber);
                createdPoNums.add(poNumber);
                po.getPoFpo().setNote("Originating Sales Order #" + so.getSoFpo().getNum() + "\nOriginating Notes: "
                        + so.getSoFpo().getNote());

                AddressFpo customerAddress = logicAddress.getDefaultAddressByType(1, AddressTypeConst.SHIPPING, so.getSoFpo
                        ().getLocationGroupId());
                AddressInformationFpo information = UtilAddress.getContact(customerAddress.getAddressInformationList());
                if (information != null) {
                    po.setCustomerAddress(customerAddress, information.getName());
                } else {
                    CompanyFpo company = getCompanyRepository().findById(1);
                    po.setCustomerAddress(customerAddress, company.getName());
                }
                SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
                po.getPoFpo().setBuyer(sysUserFpo.getUserName(), sysUserFpo.getId());
                // The SO number is recorded as the customer SO on the new PO.
                po.getPoFpo().setCustomerSO(so.getSoFpo().getNum());
            }

            PartFpo partFpo = getPartRepository().findById(dto.getPartFpo().getId());
            List<VendorPartHelper> vendorPartList = logicVendor.getByPartId(dto.getPartFpo().getId());
            POItem poItem = po.createPOItem(partFpo, vendorPartList, null);
            poItem.setUomId(dto.getUomId());
            poItem.setVendorID(dto.getVendorId());
            // Each item carries the SO's customer id, and the DTO description replaces the item's
            // own description when it is not empty.
            poItem.getPoItemFPO().setCustomerId(so.getSoFpo().getCustomerId());
            if (!Util.isEmpty(dto.getDescription())) {
                poItem.getPoItemFPO().setDescription(dto.getDescription());
            }

            if (poItem.getPoItemFPO().getUomId() != dto.getUomId()) {
                Money cost = UOMUtil.convertMoney(poItem.getPoItemFPO().getTotalCost(), poItem.getPoItemFPO().getUomId(), dto.getUomId(), true);
                poItem.getPoItemFPO().updateCosts(cost);
            }
            poItem.getPoItemFPO().setQbClassId(so.getSoFpo().getQbClassId());

            // Quantity checks, the vendor minimum, rounding and the zero-quantity skip work as in
            // moToPo, except that the whole-number failure is an FBException.
            if (!dto.getQty().isIntegral()) {
                UOM uom = UOMUtil.getUom(dto.getUomId(), true);
                if (uom.isIntegral() && !roundUp) {
                    throw new FBException("Invalid quantity for an integral type of UOM.");
                }
            }
            useVendorPartMinQty(dto, vendorPartList);
            if (roundUp) {
                poItem.setQuantity(dto.getQty().roundUp());
            } else {
                poItem.setQuantity(dto.getQty());
            }
            poItem.recalculateVendorPrice();
            poItem.getPoItemFPO().setNote(dto.getNote());
            if (!poItem.getQuantity().isZero()) {
                po.addItem(poItem);
            }
            poList.put(dto.getVendorId(), po);
        }
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
        // Each PO is saved without issuing and then gets a memo naming the SO; the returned string
        // lists the new numbers separated by commas.
        for (Map.Entry<Integer, PO> entry : poList.entrySet()) {
            PO po = entry.getValue();
            updatePo(po, false);

            MemoFpo memoFpo = new MemoFpo();
            memoFpo.setMemo("Created from sales order number: " + so.getSoFpo().getNum());
            memoFpo.setDateCreated(new Date());
            memoFpo.setRecordId(po.getID());
            memoFpo.setTableId(RecordTypeConst.PO.getId());
            memoFpo.setUserName(sysUserFpo.getUserName());
            getMemoRepository().save(memoFpo);
        }
        return createdPoNums.toString();
    }

    public boolean shouldChangeOrderStatusId(List<PurchaseOrderItemFpo> poItems) {
        // True for a null or empty list, or when every item status is FULFILLED or above. The
        // first item below FULFILLED makes it false.
        if (poItems == null)
            return true;

        for (PurchaseOrderItemFpo poItem : poItems) {
            if (poItem.getStatusId() >= POItemStatusConst.FULFILLED.getId())
                continue;
            return false;
        }

        return true;
    }

    private boolean isDependentRecordsExists(PurchaseOrderFpo po, List<Integer> selectedIdsToCloseShort) {
        // Entered or packed shipments for the order count as dependent records before any receipt
        // is checked.
        List<ShipFpo> pendingShipmentList = getShipRepository().findByOrderIdAndTypeAndStatus(po.getId(), OrderTypeConst.PO.getId(), ShipStatusConst.ENTERED);
        if (!Util.isEmpty(pendingShipmentList))
            return true;

        pendingShipmentList = getShipRepository().findByOrderIdAndTypeAndStatus(po.getId(), OrderTypeConst.PO.getId(), ShipStatusConst.PACKED);
        if (!Util.isEmpty(pendingShipmentList))
            return true;

        // An empty selection is filled in place with every item id of the PO, and closeShort then
        // works on that filled list.
        if (Util.isEmpty(selectedIdsToCloseShort)) {
            List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(po.getId());
            for (PurchaseOrderItemFpo poItem : poItems) {
                selectedIdsToCloseShort.add(poItem.getId());
            }
        }
        List<ReceiptFpo> receiptList = getReceiptRepository().findAllByOrderId(po.getId(), OrderTypeConst.PO.getId());
        List<ReceiptItemFpo> receiptItemFpoList;
        // For each selected item and each receipt of the order, receipt items matching the
        // repository's status and type filters (30 with 10, or 20) count as dependent.
        for (Integer poItemId : selectedIdsToCloseShort) {
            for (ReceiptFpo receiptFpo : receiptList) {
                receiptItemFpoList = getReceiptItemRepository().
                        findByStatusTypeReceiptIdAndItemNum(30, 10, receiptFpo.getId(),
                                poItemId, OrderTypeConst.PO.getId());
                if (!Util.isEmpty(receiptItemFpoList))
                    return true;

                receiptItemFpoList = getReceiptItemRepository().findByStatusReceiptIdAndItemNum(20, receiptFpo.getId(), poItemId, OrderTypeConst.PO.getId());
                if (!Util.isEmpty(receiptItemFpoList))
                    return true;
            }
        }

        // Finally, any committed pick item of the order counts as dependent.
        return getPickItemRepository().hasPickItemInStatus(po.getId(), OrderTypeConst.PO, PickItemStatusConst.COMMITTED);
    }


    @FbReadOnlyTransactional
    public int getCustomerFromDropShip(Integer poItemId) {
        return getPoItemRepository().getCustomerFromDropShip(poItemId);
    }

    private boolean isInTransit(List<PurchaseOrderItemFpo> poItemFpoList) {
        // An outsourced item with more picked than fulfilled is in transit; for example, 5 picked
        // and 3 fulfilled gives true.
        for (PurchaseOrderItemFpo poItem : poItemFpoList) {
            if ((poItem.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) &&
                    (poItem.getQtyPicked().greaterThan(poItem.getQtyFulfilled())))
                return true;
        }
        return false;
    }

    private boolean deletePoItems(List<POItem> poItemList) {
        // Items are deleted one at a time. The first refusal returns false and leaves the items
        // before it already deleted.
        for (POItem poItem : poItemList) {
            // Accounting and receiving dependency counts must sum to zero for the item to be
            // deleted.
            boolean returnOk = firePoItemPreDelete(poItem.getPoItemFPO());
            if (!returnOk) {
                return false;
            }

            List<PickItemFpo> pickItems = getPickItemRepository().findAllByPoItemId(poItem.getPoItemFPO().getId());
            boolean pickFulfilled = false;
            // A FINISHED pick item refuses the deletion; otherwise all of the item's pick items
            // are deleted.
            for (PickItemFpo pickItem : pickItems) {
                if (pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
                    pickFulfilled = true;
                    break;
                }
            }
            if (pickFulfilled) {
                return false;
            }
            for (PickItemFpo pickItem : pickItems) {
                getPickItemRepository().delete(pickItem);
            }

            // Receipt items with status 10 on the order's receipt that point to this PO item are
            // deleted before the item itself.
            ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(poItem.getPoItemFPO().getPoId(), OrderTypeConst.PO.getId());
            if (receiptFpo != null) {
                for (ReceiptItemFpo receiptItemFpo : getReceiptItemRepository().findByStatusAndReceiptId(10, receiptFpo.getId())) {
                    if (poItem.getPoItemFPO().getId() == receiptItemFpo.getPoItemId()) {
                        getReceiptItemRepository().delete(receiptItemFpo);
                    }
                }
            }
            getPoItemRepository().delete(poItem.getPoItemFPO());
        }
        return true;
    }

    @FbTransactional
    public void voidPo(PurchaseOrderFpo poFpo) throws FBException {
        // Drop-ship orders are refused before the stale check, which works as in deletePo.
        if (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
            throw new FBException("Purchase Orders of type Drop Ship cannot be Voided.\nYou must Void/Close Short the Parent Sales Order.");
        }
        PurchaseOrderFpo original = getPoRepository().findById(poFpo.getId());
        if (original.getStatusId() != poFpo.getStatusId()) {
            throw new FBException("This status of this PO has changed.  Please reload PO " + original.getNum() + ".");
        }

        // The status is set to VOID and the current user is recorded before the items are
        // processed.
        poFpo.setStatusId(POStatusConst.VOID.getId());
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
        poFpo.setUsername(sysUserFpo.getUserName());

        Set<Integer> pickIdSet = new HashSet<>();

        // Pick items are deleted, with a FINISHED one aborting the void, and each item is saved as
        // VOID. The ids of the affected picks go into a set so that each pick is checked once.
        for (PurchaseOrderItemFpo poItem : getPoItemRepository().findAllByPOId(poFpo.getId())) {
            for (PickItemFpo pickItemFpo : getPickItemRepository().findAllByPoItemId(poItem.getId())) {
                if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId())
                    throw new FBException("Cannot unissue this sales order.  The current status of an associated Pick Item is FINISHED.");

                pickIdSet.add(pickItemFpo.getPickId());
                getPickItemRepository().delete(pickItemFpo);
            }

            poItem.setStatusId(POItemStatusConst.VOID.getId());
            getPoItemRepository().save(poItem);
        }

        for (Integer pickId : pickIdSet) {
            PickFpo pickFpo = getPickRepository().findById(pickId);
            logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.PO.getId(), poFpo.getId());
        }
        poFpo = saveAndFireEvent(poFpo);

        ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(poFpo.getId(), OrderTypeConst.PO.getId());
        // A null selection and a false flag are passed together with the order's receipt to
        // removeEnteredItems after the header is saved.
        logicReceiving.removeEnteredItems(null, false, receiptFpo);

    }

    private boolean firePoItemPreDelete(PurchaseOrderItemFpo poItem) {
        // Dependencies are counted by accounting and receiving; only a total of zero allows
        // deletion.
        int results = logicAccounting.onDeletePOItem(poItem.getId());
        results += logicReceiving.checkPoItemDependencies(poItem.getId());

        return results == 0;
    }

    public String getNextPoNum() {
        // Increments the auto-number property and returns the next number; every caller treats a
        // null result as auto-numbering being turned off.
        return logicSysProperties.getIncProperty(SystemPropertyConst.PO_AUTO_NUMBER.getName());
    }

    /**
     * Determines if a vendor part data is valid to replace Part Uom
     *
     * @param uomIsIntegral           - if current UoM is integral
     * @param qtyIsIntegral           - if current Qty is integral
     * @param isRoundUpTurnedOn       - if rounding up is turned on
     * @return true if UoM is not integral, quantity is integral, or rounding up is enabled
     */
    public static boolean isVendorPartAMatch(boolean uomIsIntegral, boolean qtyIsIntegral, boolean isRoundUpTurnedOn) {
        // Example: a whole-number unit with quantity 2.5 and rounding off gives false; the same
        // with rounding on gives true.
        return !uomIsIntegral || qtyIsIntegral || isRoundUpTurnedOn;
    }


    /**
     * Holds one part's request lines split by sign, for handleNegativeQuantities.
     */
    private static class PositivesAndNegatives {
        private List<PoItemDto> positives;
        private List<PoItemDto> negatives;

        private PositivesAndNegatives() {
            positives = new ArrayList<>();
            negatives = new ArrayList<>();
        }

        public void add(PoItemDto item) {
            // Only strictly positive quantities count as positives; zero goes with the negatives,
            // where it adds nothing to the sum.
            if (item.getQty().isPositive()) {
                positives.add(item);
            } else {
                negatives.add(item);
            }
        }

        public Quantity sumNegatives() {
            Quantity negativeSum = Quantity.ZERO;
            for (PoItemDto item : negatives) {
                negativeSum = negativeSum.add(item.getQty());
            }
            return negativeSum;
        }
    }
}
