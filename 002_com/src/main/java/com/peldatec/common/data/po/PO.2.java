package com.peldatec.common.data.po;

import com.peldatec.client.common.ClientProperties;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.CacheListType;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.MemoBase;
import com.peldatec.common.data.inventory.ReorderPart;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.po.POItemException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.CurrencyModule;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.VendorModule;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.fb.util.ClientUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.entity.setup.UomRepository;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.LocationGroupImpl;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.qb.QBType;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PO helper class.
 */
@SuppressWarnings("java:S2160")
public class PO implements Serializable {

    private PurchaseOrderFpo poFpo;
    private List<POItem> poItems;
    private List deletedPOItems;
    private HashMap<Integer, Integer> partTypes; // key: part ID value: type ID
    private AddressFpo addressCustomer;
    private AddressFpo addressVendor;
    private String vendorName;
    protected boolean getNextPONum = true;
    private int tempPoId = -1;
    private transient EVEManager eveManager;
    private transient BaseModule eveModule;
    private String orgPONumber = null; // originally assigned PO number
    private ArrayList<VendorCostRule> vendorCostRules;
    private int locationGroupId;

    public PO() {}

    public PO(EVEManager manager) {
        this(manager, true, -1);
    }

    public PO(EVEManager manager, boolean getNumber) {
        this(manager, getNumber, -1);
    }

    public PO(EVEManager manager, boolean getNumber, int locationGroupID) {
        eveManager = manager;
        getNextPONum = getNumber;
        locationGroupId = locationGroupID;
        init();
    }

    public PO(PurchaseOrderFpo poFPO, BaseModule eveModule) {
        this(poFPO, eveModule, null);
    }

    public PO(PurchaseOrderFpo poFPO, BaseModule eveModule, EVEManager eveManager) {

        this.eveModule = eveModule;

        this.eveManager = eveManager;

        // init() replaces poFpo with a fresh object, so the passed-in PO data must be assigned
        // after it, not before.
        init();
        if (poFPO != null) {
            this.poFpo = poFPO;
        }

        if (poFPO != null) {

            // Each stored item is rebuilt with its custom fields, vendor parts and part record so
            // totals and vendor lookups work without further server calls.
            List<PurchaseOrderItemFpo> poItemFPOs = eveModule.getPoItemRepository().findAllByPOId(poFPO.getId());

            VendorModule vendorModule = (VendorModule) eveModule.getInstance(VendorModule.class);

            List<POItem> poItemArrayList = new ArrayList<>(poItemFPOs.size());

            boolean isInternational = AccountingModule.isInternational();

            CustomFieldModule customFieldModule = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);

            for (PurchaseOrderItemFpo poItemFPO : poItemFPOs) {

                PartFpo partFpo = eveModule.getPartRepository().findById(poItemFPO.getPartId());
                POItem poi = new POItem(poItemFPO);
                poi.setCustomFieldList(customFieldModule.getCustomFieldsFBO(RecordTypeConst.PO_ITEM, poItemFPO.getId(),
                        false));
                poi.setVendorPartList(vendorModule.getByPartId(poi.getPartId()));
                poi.setPartFpo(partFpo);

                // Tax codes are only resolved for international accounting; a tax ID missing from
                // the cache leaves the code unset.
                if (isInternational) {
                    TaxRateSearch taxRateSearch = (TaxRateSearch) CacheListType.TAX.getFbData(poi.getPoItemFPO()
                            .getTaxId());
                    if (taxRateSearch != null) {
                        poi.setTaxCode(taxRateSearch.getTaxCode());
                    }
                }
                poItemArrayList.add(poi);
            }
            setPoItems(poItemArrayList);
        }
    }

    /**
     * Resets everything, then fills defaults: location group 1, created and first-ship dates of
     * now, status bid request. Without an event manager it stops there, so server-side POs get no
     * number and no company ship-to address.
     */
    protected void init() {
        clearData();
        setLocationGroupID(1);
        poFpo.setDateCreated(new Date());
        poFpo.setDateFirstShip(new Date());
        setStatus(POStatusConst.BID_REQUEST.getId());
        poFpo.setTotalIncludesTax(SystemPropertyConst.PO_TOTAL_INCLUDES_TAX.getBoolean());

        if (eveManager == null) {
            return;
        }

        // The number is only fetched when requested; orgPONumber keeps the fetched value even when
        // it is null, so later code can compare against the number first handed out.
        if (getNextPONum) { // get next PO number from server
            String num = ClientUtil.getNextNumber(SystemPropertyConst.PO_AUTO_NUMBER.getName(),
                    MethodConst.GET_NEXT_PO_NUMBER);
            if (num != null) {
                getPoFpo().setNum(num);
            }

            orgPONumber = num;
        }

        EVEvent request = eveManager.createRequest(MethodConst.GET_COMPANY_DATA);
        EVEvent response = eveManager.sendAndWait(request);
        CompanyFpo companyFPO = (CompanyFpo) response.getObject(KeyConst.COMPANY, CompanyFpo.class);

        @SuppressWarnings("unchecked")
        ArrayList<AddressFpo> addresses = (ArrayList<AddressFpo>) response.getObject(KeyConst.ADDRESS);
        AddressFpo companyAddrFPO;
        if (locationGroupId == -1) {
            companyAddrFPO = UtilAddress.getDefaultAddressesByType(addresses, AddressTypeConst.SHIPPING,
                    AddressTypeConst.MAIN_OFFICE);
        } else {
            companyAddrFPO = UtilAddress.getDefaultAddressByTypeAndLGID(addresses, AddressTypeConst.SHIPPING,
                    locationGroupId);
        }

        // A missing default address keeps the empty ship-to address set up by clearData.
        if (companyAddrFPO != null) {
            companyAddrFPO.setType(AddressTypeConst.SHIPPING);
            companyAddrFPO.setAttn(companyFPO.getName());
        } else {
            companyAddrFPO = addressCustomer;
        }

        // The logged-in user becomes the buyer.
        setCustomerAddress(companyAddrFPO, eveManager.getUserCredentials().getUsername());
    }

    /** This clears all the data. */
    public void clearData() {
        // Each collection is replaced rather than cleared, so lists handed out earlier by getters
        // keep their old contents.
        poFpo = new PurchaseOrderFpo();
        poItems = new ArrayList<>();
        partTypes = new HashMap<>();
        deletedPOItems = new ArrayList<>();
        addressVendor = new AddressFpo();
        addressVendor.setType(AddressTypeConst.REMIT);
        // poFpo already exists at this point, so the empty remit and ship-to addresses also blank
        // the matching fields on the new poFpo.
        setVendorAddress(addressVendor, null);
        addressCustomer = new AddressFpo();
        addressCustomer.setType(AddressTypeConst.SHIPPING);
        setCustomerAddress(addressCustomer, null);

        // vendorCostRules is emptied in place, so a list previously passed to setVendorCostRules
        // is emptied too.
        if (vendorCostRules != null) {
            vendorCostRules.clear();
        }
        setNumber("");
    }

    public int getStatus() {
        return getStatusID();
    }

    public int getStatusID() {
        return poFpo.getStatusId();
    }

    public String getStatusString() {
        return POStatusConst.getConstant(poFpo.getStatusId()).toString();
    }

    public void setStatus(int status) {
        setStatusID(status);
    }

    public void setStatusID(int statusId) {
        poFpo.setStatusId(statusId);
    }

    public int getType() {
        return poFpo.getTypeId();
    }

    public String getTypeString() {
        return POTypeConst.getConstant(poFpo.getTypeId()).toString();
    }

    public void setType(int type) {
        poFpo.setTypeId(type);
    }

    public UomRepository getUomRepository() {

        return eveModule.getUomRepository();
    }

    /**
     * Adds a blank misc purchase line with quantity 1, dated at the first ship date, and returns
     * its 1-based line number.
     */
    public int addItem() {
        POItem newPO = new POItem(this);
        newPO.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());
        newPO.getPoItemFPO().setQtyToFulfill(new Quantity(1L));
        newPO.getPoItemFPO().setDateScheduledFulfillment(poFpo.getDateFirstShip());
        newPO.recalculateTotals();
        newPO.getPoItemFPO().setTypeId(POItemTypeConst.MISC_PURCHASE.getId());
        newPO.getPoItemFPO().setQbClassId(poFpo.getQbClassId());
        // New items get negative temporary IDs (-1, -2, ...) so they never clash with saved IDs;
        // removeItems relies on ID > 0 to tell saved items apart.
        newPO.getPoItemFPO().setId(tempPoId--);
        poItems.add(newPO);

        // set the line item value
        int lineNum = poItems.size();
        newPO.getPoItemFPO().setPoLineItem(lineNum);

        return lineNum;
    }

    public int addItem(POItem poi) {
        // Drop-ship POs accept no items here; 0 is returned instead of a line number, which no
        // real line can have.
        if (getType() == POTypeConst.DROP_SHIP.getId()) {
            return 0;
        }

        PartFpo part = poi.getPartFpo();
        poi.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());
        poi.getPoItemFPO().setId(tempPoId--);

        // add to the partTypes Map
        if (part != null) {
            // partTypes records the part's type so isItemFulfillable and getItemPartType can
            // answer without reloading the part.
            partTypes.put(part.getId(), part.getTypeId());
        }

        // if this part is a shipping part, adjust the type.
        if (part != null && part.getTypeId() == PartTypeConst.SHIPPING.getId()) {
            poi.getPoItemFPO().setTypeId(POItemTypeConst.SHIPPING.getId());
        }
        poItems.add(poi);

        // get the line number for the item just added.
        int lineNum = poItems.size();
        poi.getPoItemFPO().setPoLineItem(lineNum);

        return lineNum;
    }

    /**
     * index is a 1-based line number, not a list position.
     */
    public void removeItem(int index) throws POItemException {

        List<Integer> list = new ArrayList<>();
        list.add(index);
        removeItems(list);
    }

    /**
     * Deletes a collection of PO Items.
     *
     * @param lineItems list of line numbers that need to be removed.
     * @throws POItemException if line item status can't be deleted.
     */
    public void removeItems(List<Integer> lineItems) throws POItemException {

        // sort numeric so we can handle deleting of multiple
        Collections.sort(lineItems);

        // work backwards through the line numbers, so we
        // don't have to handle changing of line numbers
        // as we delete items.
        for (int i = lineItems.size() - 1; i >= 0; i--) {

            // Line numbers are 1-based, so the list position is one less. Sorting ascending and
            // walking from the end keeps lower line numbers valid while higher ones are removed;
            // e.g. removing lines 2 and 5 removes 5 first, then 2.
            int index = lineItems.get(i);
            POItem itemToRemove = (poItems.get(index - 1));

            // Only entered items can be removed. An item in any other listed state throws, and
            // items already removed earlier in this call stay removed, since the exception skips
            // refreshLineItems.
            switch (POItemStatusConst.getConstant(itemToRemove.getPoItemFPO().getStatusId())) {
                case ENTERED:
                    // Only items already saved (positive ID) are queued for server deletion;
                    // unsaved items just drop from the list.
                    if (itemToRemove.getPoItemFPO().getId() > 0) {
                        deletedPOItems.add(itemToRemove);
                    }
                    poItems.remove(index - 1);
                    break;
                case PARTIAL:
                case FULFILLED:
                case CLOSED_SHORT:
                case VOID:
                    String message = "Cannot remove this item because it is "
                            + POItemStatusConst.getConstant(itemToRemove.getPoItemFPO().getStatusId());
                    throw new POItemException(message);
                default:
                    break;
            }
        }

        refreshLineItems();
    }

    /**
     * Both numbers are 1-based and must lie within 1..item count. Removing first then inserting
     * means newLineItemNum is the item's final position, e.g. moving 1 to 3 in a 3-line PO yields
     * order 2,3,1.
     */
    public void moveLineItem(int prevLineItemNum, int newLineItemNum) {
        if (prevLineItemNum <= 0 || prevLineItemNum > poItems.size()) {
            throw new IllegalArgumentException("prevLineItemNum" + " is an invalid line number");
        } else if (newLineItemNum <= 0 || newLineItemNum > poItems.size()) {
            throw new IllegalArgumentException("newLineItemNum" + " is an invalid line number");
        }

        // pull out the items
        POItem itemToRemove = poItems.remove(prevLineItemNum - 1);
        poItems.add(newLineItemNum - 1, itemToRemove);
        refreshLineItems();
    }

    public int getNumItems() {
        return poItems.size();
    }

    /** refresh the line numbers from 1 to n for items in the poItems array list. */
    private void refreshLineItems() {
        for (int i = 0; i < poItems.size(); i++) {
            POItem item = poItems.get(i);
            item.getPoItemFPO().setPoLineItem(i + 1);
        }
    }

    public int getID() {
        return poFpo.getId();
    }

    public POItem getItem(int itemNumber) {
        return poItems.get(itemNumber - 1);
    }

    public boolean isItemFulfillable(int index) {
        // Only POs from issued up to, but not including, fulfilled can have fulfillable items;
        // this relies on status IDs being ordered.
        if (getStatus() >= POStatusConst.ISSUED.getId() && getStatus() < POStatusConst.FULFILLED.getId()) {
            POItem poi = getItem(index);

            // only credit return and misc credit items are checked further
            int poiTypeId = poi.getPoItemFPO().getTypeId();
            if (!(poiTypeId == POItemTypeConst.CREDIT_RETURN.getId() || poiTypeId == POItemTypeConst.MISC_CREDIT.getId())) {
                return false;
            }

            // A part missing from partTypes passes a null ID to getConstant.
            PartTypeConst partType = PartTypeConst.getConstant(partTypes.get(poi.getPartId()));

            return poi.isFulfillable(partType);
        }

        return false;
    }

    /**
     * Returns 0 when the item's part type was never recorded.
     */
    public int getItemPartType(int index) {
        Integer i = partTypes.get(getItem(index).getPartId());
        if (i != null) {
            return i;
        }

        return 0;
    }

    /**
     * Tax is only added for international accounting; otherwise the total is the subtotal.
     */
    public Money getTotalCost() {
        Money totalCost = getSubTotal();

        // add in the total taxes, if international version
        if (AccountingModule.isInternational()) {
            totalCost = totalCost.add(getTotalTax());
        }
        return totalCost;
    }

    /**
     * Unlike getTotalCost, currency tax is always added, whatever the accounting version.
     */
    public Money getTotalCurrencyCost() {
        Money totalCost = getCurrencySubTotal();
        totalCost = totalCost.add(getCurrencyTax());
        return totalCost;
    }

    public Money getCurrencySubTotal() {
        return getSubTotal(true);
    }

    public Money getCurrencyTax() {
        return calcTaxInternational(true);
    }

    /** Calculate the accumulated tax amounts. */
    protected Money calcTaxInternational(boolean currencyCost) {
        Money calcTax = Money.ZERO;
        for (POItem poItem : poItems) {
            if (currencyCost) {
                if (AccountingModule.isAu()) {
                    calcTax = calcTax.add(poItem.getTotalCostNotRounded()
                            .multiply(poItem.getPoItemFPO().getTaxRate()).divide(getCurrencyRate())).round();
                } else {
                    calcTax = calcTax.add(poItem.getTotalCostNotRounded().multiply(poItem.getPoItemFPO().getTaxRate())
                            .divide(getCurrencyRate()));
                }
            } else {
                calcTax = calcTax.add(poItem.getTaxAmount());
            }
        }
        return calcTax;
    }

    /** @return subTotal */
    public Money getSubTotal() {
        return getSubTotal(false);
    }

    /**
     * @param currencyCost default false
     * @return subTotal
     */
    private Money getSubTotal(boolean currencyCost) {
        // Null entries in the item list are skipped; an empty list gives zero.
        Money costSum = Money.ZERO;

        List<Money> costTotals = new ArrayList<>();

        for (POItem poi : poItems) {
            if (poi != null) {
                if (currencyCost) {
                    costTotals.add(poi.getCurrencyTotalCost(getCurrencyRate()));
                } else {
                    costTotals.add(poi.getTotalCostByUnitCost(false));
                }
            }
        }
        costSum = costSum.add(costTotals);

        return costSum;
    }

    public Money getTotalTax() {
        Money taxSum = Money.ZERO;

        for (POItem poi : poItems) {
            if (poi != null) {
                taxSum = taxSum.add(poi.getTotalTax());
            }
        }

        return taxSum;
    }

    /** Helper method for save method. */
    private static String getErrorMessage(final EVEvent messageEvent) {
        String returnMessage;
        switch (messageEvent.getInt("errorCode")) {
            case 2560:
                returnMessage =
                        "One or more POItems could not be deleted, perhaps the items" + " have already been received.";
                break;
            case 11:
                returnMessage = "The specified PO Number already exists.";
                break;
            default:
                returnMessage = ErrorHandler.getErrorMessage(messageEvent);
                break;
        }

        return returnMessage;
    }

    /**
     * Saves the PO to the server. If the PO does not exist on the server, the PO and POItem objects
     * are create.
     * @param po the PO to be saved to the server.
     * @param issuePO If true, the po will be saved and issued, else it's just saved.
     * @param memoPanel MemoPanel: if notes are included in PO.
     * @param customFieldList FBList: a list of custom fields.
     * @param manager EVEManager: a reference to the event manager for the session.
     * @throws FBException If a database error occurs this exception is thrown.
     * @see #load(EVEvent)
     */
    public static void save(PO po, boolean issuePO, MemoBase memoPanel, List<CustomField> customFieldList,
            EVEManager manager) throws FBException {

        // Issuing uses a different server method from a plain save; both send the whole PO, its
        // items and pending deletions.
        MethodConst event;
        if (issuePO) {
            event = MethodConst.UPDATE_ISSUE_PO_ITEM;
        } else {
            event = MethodConst.UPDATE_PO_ITEM;
        }

        EVEvent message = manager.createRequest(event);

        // The vendor name overrides the remit-to name only when set.
        if (po.getVendorName() != null) {
            po.getPoFpo().setRemitToName(po.getVendorName());
        }

        message.addObject("po", po.getPoFpo());
        message.addList("poItems", po.getPoItems());
        message.addList("poItemsDelete", po.getDeletedPOItems());

        /* Set Username of the Locker*/
        po.getPoFpo().setUsername(manager.getUserCredentials().getUsername());

        if (memoPanel != null) {
            memoPanel.store(message);
        }

        if (customFieldList != null) {
            message.addList(KeyConst.CUSTOM_FIELDS, customFieldList);
        }

        // Send the message, and wait for a reply
        EVEvent reply = manager.sendAndWait(message);

        // If a reply came back
        if (reply != null) {
            // 102 is the success message type; anything else throws with a message from
            // getErrorMessage. A null reply leaves the PO unchanged without error.
            if (reply.getMessageType() != 102) {
                String errorMessage = getErrorMessage(reply);
                throw new FBException(errorMessage);
            }

            // Loading the reply brings in server IDs and clears pending deletions, so a repeat
            // save does not delete twice.
            po.load(reply);

            if (memoPanel != null) {
                memoPanel.load(reply);
            }
        }
    }

    /**
     * send a notice to the server that the user is unissuing the po.
     *
     * @return PO as requested by server.
     * @throws FBException exception on server.
     */
    public PO unissue() throws FBException {
        EVEvent message = eveManager.createRequest(MethodConst.UNISSUE_PO);
        message.add("po ID", getID());

        // Send the message, and wait for a reply
        EVEvent replyMessage = eveManager.sendAndWait(message);

        // If a reply came back
        if (replyMessage != null) {

            // If the server rejected the request, report it
            if (replyMessage.getMessageType() != 102) {
                String errorMessage = getErrorMessage(replyMessage);
                throw new FBException(errorMessage);
            }

            load(replyMessage);
        }

        return this;
    }

    /**
     * Helper for save method. Loads the PO data from the event object.
     *
     * @param message the event containing the PO
     */
    public void load(EVEvent message) {

        // Extract item
        setPoFpo((PurchaseOrderFpo) message.getObject("po", PurchaseOrderFpo.class));

        // Extract list
        if (message.contains("poItems")) {
            @SuppressWarnings("unchecked")
            List<POItem> list = (ArrayList<POItem>) message.getObject("poItems");
            setPoItems(list);
        } else {
            setPoItems(new ArrayList<>());
        }

        if (message.contains("partTypes")) {
            @SuppressWarnings("unchecked")
            HashMap<Integer, Integer> map = (HashMap<Integer, Integer>) message.getObject("partTypes");
            setPartTypes(map);
        } else {
            setPartTypes(new HashMap<>());
        }

        // Deletions are cleared in place; a list given to setDeletedPOItems is emptied as well.
        deletedPOItems.clear();

        // vendorCostRules
        @SuppressWarnings("unchecked")
        ArrayList<VendorCostRule> vcrs = (ArrayList<VendorCostRule>) message.getObject("vendorCostRules");
        setVendorCostRules(vcrs);

        // Rebuilding the addresses also writes them back into poFpo and resets the vendor name to
        // the remit-to name.
        setVendorAddress(getVendorAddress(poFpo, eveManager), poFpo.getVendorContact());
        setCustomerAddress(getCustomerAddress(poFpo, eveManager), poFpo.getBuyer());
    }

    private AddressFpo getCustomerAddress(PurchaseOrderFpo poFpo, EVEManager eveManager) {
        AddressFpo addressFPO = new AddressFpo();
        addressFPO.setType(AddressTypeConst.SHIPPING);
        addressFPO.setAttn(poFpo.getShipToName());
        addressFPO.setStreet(poFpo.getShipToAddress());
        addressFPO.setCity(poFpo.getShipToCity());
        addressFPO.setZip(poFpo.getShipToZip());

        // State and country are only looked up for positive IDs; 0 means none.
        if (poFpo.getShipToStateId() > 0) {
            StateFpo state = (StateFpo) CacheListType.STATE.getFbData(poFpo.getShipToStateId());
            addressFPO.setState(state);
        }

        if (poFpo.getShipToCountryId() > 0) {
            CountryFpo country = (CountryFpo) CacheListType.COUNTRY.getFbData(poFpo.getShipToCountryId());
            addressFPO.setCountry(country);
        }

        return addressFPO;
    }

    private AddressFpo getVendorAddress(PurchaseOrderFpo poFpo, EVEManager eveManager) {
        AddressFpo addressFPO = new AddressFpo();
        addressFPO.setType(AddressTypeConst.REMIT);
        addressFPO.setAttn(poFpo.getRemitToName());
        addressFPO.setStreet(poFpo.getRemitAddress());
        addressFPO.setCity(poFpo.getRemitCity());
        addressFPO.setZip(poFpo.getRemitZip());

        if (poFpo.getRemitStateId() > 0) {
            StateFpo state = (StateFpo) CacheListType.STATE.getFbData(poFpo.getRemitStateId());
            addressFPO.setState(state);
        }

        if (poFpo.getRemitCountryId() > 0) {
            CountryFpo country = (CountryFpo) CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId());
            addressFPO.setCountry(country);
        }

        return addressFPO;
    }

    public static PO loadPO(int poID, EVEManager manager) {
        return load(poID, null, manager);
    }

    public static PO load(String poNumber, EVEManager manager) {
        return load(-1, poNumber, manager);
    }

    /**
     * Loads a PO from the server.
     *
     * @param poID database ID of the PO to load, used when poNumber is null.
     * @param poNumber number of the PO to load.
     * @param eveManager event manager used to query the server.
     * @return the loaded PO, or null without an event manager or when no PO is returned.
     * @see #save(PO, boolean, MemoBase, List, EVEManager)
     */
    public static PO load(int poID, String poNumber, EVEManager eveManager) {
        if (eveManager == null) {
            return null;
        }

        EVEvent message = eveManager.createRequest(MethodConst.GET_PO_DETAILS);
        if (poNumber != null) {
            message.add("num", poNumber);
        } else {
            message.add("po ID", poID);
        }

        // Send the message, and wait for a reply
        EVEvent replyMessage = eveManager.sendAndWait(message);
        if (replyMessage == null || replyMessage.getMessageType() != 102) {
            return null;
        }

        // The new PO fetches no new number, since the loaded one replaces it.
        PO tmpPO = new PO(eveManager, false);
        tmpPO.load(replyMessage);
        return tmpPO;
    }

    public String getNumber() {
        if (poFpo != null) {
            return poFpo.getNum();
        }
        return null;
    }

    public PurchaseOrderFpo getPoFpo() {
        return poFpo;
    }

    public void setPoFpo(PurchaseOrderFpo poFpo) {
        this.poFpo = poFpo;
    }

    public List<POItem> getPoItems() {
        return poItems;
    }

    public void setPoItems(List<POItem> poItems) {
        this.poItems = poItems;
    }

    public int getPoItemCount() {
        return poItems.size();
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * Never returns null; a missing contact becomes an empty string.
     */
    public String getVendorContact() {
        String nameStr = poFpo.getVendorContact();
        if (nameStr == null) {
            nameStr = "";
        }
        return nameStr;
    }

    public AddressFpo getVendorAddress() {
        return addressVendor;
    }

    /**
     * Server-side variant: reads the vendor through the repositories, so eveModule must be set.
     * The carrier is only filled in when none is chosen yet; payment and ship terms are always
     * overwritten.
     */
    public void setVendorIdOnServerPo(int vendorID) {

        VendorFpo vendorFPO = eveModule.getVendorRepository().findById(vendorID);

        getPoFpo().setVendorId(vendorFPO.getId());
        setVendorName(vendorFPO.getName());
        if (getPoFpo().getCarrierId() == 0) {
            getPoFpo().setCarrierId(vendorFPO.getDefaultCarrierId());
        }

        List<AddressFpo> addressList = eveModule.getAddressRepository().findAllByAccountId(
                vendorFPO.getAccountId());
        AddressFpo remitAddr = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT,
                AddressTypeConst.MAIN_OFFICE);
        // The vendor must have a remit or main office address, or this dereferences null.
        remitAddr.setType(AddressTypeConst.REMIT);
        setVendorAddress(remitAddr, poFpo.getVendorContact());

        getPoFpo().setPaymentTermsId(vendorFPO.getDefaultPaymentTermsId());
        getPoFpo().setShipTermsId(vendorFPO.getDefaultShipTermsId());
    }

    public void setVendorIdOnClientPo(int vendorID) {

        if(eveManager == null) {
            throw new IllegalArgumentException("Don't call this unless you are on the Client side with a valid EVEManager.");
        }

        EVEvent message = eveManager.createRequest(MethodConst.GET_VENDOR_DETAILS);
        message.add("vendor ID", vendorID);
        message = eveManager.sendAndWait(message);

        VendorFpo vendorFPO = (VendorFpo) message.getObject("vendor", VendorFpo.class);

        @SuppressWarnings("unchecked")
        ArrayList<VendorCostRule> vcrs = (ArrayList<VendorCostRule>) message.getObject("vendorCostRules");
        setVendorCostRules(vcrs);

        // A vendor currency rate of 0 or less falls back to the cached currency's rate.
        if (CurrencyModule.isMultiCurrency()) {
            if (vendorFPO.getCurrencyId() > 0) {
                setCurrencyId(vendorFPO.getCurrencyId());
                if (vendorFPO.getCurrencyRate() > 0.0) {
                    setCurrencyRate(vendorFPO.getCurrencyRate());
                } else {
                    CurrencyFpo currency =
                            (CurrencyFpo) CacheListType.CURRENCY.getFbData(vendorFPO.getCurrencyId());
                    setCurrencyRate(currency.getRate());
                }
            }
        }

        // the vendor's tax rate is only taken over for non-US accounting versions
        if (QBType.getConstant(SystemPropertyConst.ACCOUNTING_QB_VERSION.getString()) != QBType.US) {
            getPoFpo().setTaxRateId(vendorFPO.getTaxRateId());
        }
        getPoFpo().setVendorId(vendorFPO.getId());
        setVendorName(vendorFPO.getName());
        if (getPoFpo().getCarrierId() == 0) {
            getPoFpo().setCarrierId(vendorFPO.getDefaultCarrierId());
        }
        @SuppressWarnings("unchecked")
        ArrayList<AddressFpo> addresses = (ArrayList<AddressFpo>) message.getObject(KeyConst.ADDRESS);

        AddressFpo remitAddr = UtilAddress.getDefaultAddressesByType(addresses, AddressTypeConst.REMIT,
                AddressTypeConst.MAIN_OFFICE);

        remitAddr.setType(AddressTypeConst.REMIT);
        setVendorAddress(remitAddr, getPoFpo().getVendorContact());
        getPoFpo().setPaymentTermsId(vendorFPO.getDefaultPaymentTermsId());
        getPoFpo().setShipTermsId(vendorFPO.getDefaultShipTermsId());
    }

    /**
     * addrFPO must not be null when poFpo exists. Missing state or country is stored as ID 0,
     * matching the checks in getVendorAddress.
     */
    public void setVendorAddress(AddressFpo addrFPO, String vendorContact) {
        addressVendor = addrFPO;

        if (poFpo != null) {

            poFpo.setVendorContact(vendorContact);
            poFpo.setRemitToName(addrFPO.getAttn());
            poFpo.setRemitAddress(addrFPO.getStreet());
            poFpo.setRemitCity(addrFPO.getCity());
            if(addrFPO.getState() != null) {
                poFpo.setRemitStateId(addrFPO.getState().getId());
            } else {
                poFpo.setRemitStateId(0);
            }
            poFpo.setRemitZip(addrFPO.getZip());
            if(addrFPO.getCountry() != null) {
                poFpo.setRemitCountryId(addrFPO.getCountry().getId());
            } else {
                poFpo.setRemitCountryId(0);
            }
            // The remit-to name also becomes the vendor name, overriding any earlier
            // setVendorName.
            setVendorName(addrFPO.getAttn());

        }
    }

    public String getBuyer() {
        return poFpo.getBuyer();
    }

    public AddressFpo getCustomerAddress() {
        return addressCustomer;
    }

    public void setCustomer(Customer customer, AddressFpo addrFPO) {

        if (poFpo != null) {
            poFpo.setShipToName(customer.getName());

            // buyer needs to be a list
            List<AddressInformationFpo> addrInfoFPO = addrFPO.getAddressInformationList();

            // A null or empty list gives an empty buyer. The buyer ID is always set to 1 here.
            if (addrInfoFPO == null || addrInfoFPO.isEmpty()) {
                poFpo.setBuyer("", 1);
            } else {
                poFpo.setBuyer(addrInfoFPO.get(0).getName(), 1);
            }
            poFpo.setShipToAddress(addrFPO.getStreet());
            poFpo.setShipToCity(addrFPO.getCity());
            if(addrFPO.getState() != null) {
                poFpo.setShipToStateId(addrFPO.getState().getId());
            } else {
                poFpo.setShipToStateId(0);
            }
            poFpo.setShipToZip(addrFPO.getZip());
            if(addrFPO.getCountry() != null) {
                poFpo.setShipToCountryId(addrFPO.getCountry().getId());
            } else {
                poFpo.setShipToCountryId(0);
            }
        }
    }

    /**
     * With a module, the buyer ID comes from the user name, defaulting to 1 if unknown; without
     * one, the current ID is kept.
     */
    public void setCustomerAddress(AddressFpo addrFPO, String buyer) {

        addressCustomer = addrFPO;

        int buyerId = 1;

        if (eveModule != null) {
            if (buyer != null) {
                SysUserFpo sysUserFpo = eveModule.getSysUserRepository().findByUsername(buyer);
                if (sysUserFpo != null) {
                    buyerId = sysUserFpo.getId();
                }
            }
        } else {
            // This branch reads poFpo before the null check below, so poFpo must exist when there
            // is no module.
            buyerId = poFpo.getBuyerId();
        }

        if (poFpo != null) {

            poFpo.setShipToName(addrFPO.getAttn());
            poFpo.setBuyer(buyer, buyerId);
            poFpo.setShipToAddress(addrFPO.getStreet());
            poFpo.setShipToCity(addrFPO.getCity());
            if(addrFPO.getState() != null) {
                poFpo.setShipToStateId(addrFPO.getState().getId());
            } else {
                poFpo.setShipToStateId(0);
            }
            poFpo.setShipToZip(addrFPO.getZip());
            if(addrFPO.getCountry() != null) {
                poFpo.setShipToCountryId(addrFPO.getCountry().getId());
            } else {
                poFpo.setShipToCountryId(0);
            }
        }
    }

    public String getRevisionString() {
        return Util.format(poFpo.getDateLastModified()) + " Rev: " + poFpo.getRevisionNum();
    }

    public void setEveManager(EVEManager manager) {
        eveManager = manager;
    }

    public List getDeletedPOItems() {
        return deletedPOItems;
    }

    public void setDeletedPOItems(List deletedPOItems) {
        this.deletedPOItems = deletedPOItems;
    }

    public HashMap<Integer, Integer> getPartTypes() {
        return partTypes;
    }

    public void setPartTypes(HashMap<Integer, Integer> partTypes) {
        this.partTypes = partTypes;
    }

    /**
     * Without an event manager or module this returns null. The module path sets defaults that the
     * manager path leaves to POItem: entered status, each UOM, purchase type.
     */
    public POItem createPOItem() {

        POItem poItem;
        if (eveManager != null) {
            poItem = new POItem(eveManager, this);
        } else {
            if (eveModule == null) {
                return null;
            }
            poItem = new POItem(this);
            poItem.setEveModule(eveModule);
            poItem.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());

            poItem.setUomId(UOMConst.EACH.getId());
            poItem.getPoItemFPO().setTypeId(POItemTypeConst.PURCHASE.getId());
        }

        poItem.getPoItemFPO().setPoId(getID());
        if (getDateFirstShip() != null) {
            poItem.getPoItemFPO().setDateScheduledFulfillment(getDateFirstShip());
        } else {
            poItem.getPoItemFPO().setDateScheduledFulfillment(new Date());
        }
        poItem.getPoItemFPO().setQbClassId(getQbClassID());

        return poItem;
    }

    /**
     * set all of the part info based on the part id.
     *
     * @see #save(PO, boolean, MemoBase, List, EVEManager)
     * @param partID part id primary key
     * @param eveMngrOrBM event manager or base module
     * @return POItem
     */
    public POItem createPOItem(int partID, Object eveMngrOrBM) {

        return createPOItem(partID, eveMngrOrBM, null);
    }

    /**
     * Creates a new POItem with the specified attributes.
     *
     * @param partID database ID of the PartImpl to lookup.
     * @param uomId database ID of the UOM.
     * @param eveMngrOrBM event manager or base module
     * @return a new POItem with the specified properties, or null for labor and overhead parts.
     * @see #save(PO, boolean, MemoBase, List, EVEManager)
     */
    public POItem createPOItem(int partID, Object eveMngrOrBM, Integer uomId) { // NOSONAR - must allow this to be null

        // The second argument picks the path: a BaseModule also becomes this PO's module, anything
        // else is cast to EVEManager and becomes its manager.
        POItem poItem;

        if (eveMngrOrBM instanceof BaseModule) {
            poItem = new POItem(this);
            eveModule = (BaseModule) eveMngrOrBM;
            poItem.setPartID(partID, eveModule);
        } else {
            poItem = new POItem((EVEManager) eveMngrOrBM, this);
            poItem.setPartId(partID);
            eveManager = (EVEManager) eveMngrOrBM;
        }

        // A given UOM is set first but is overridden by the best vendor part's UOM when one is
        // found.
        if (uomId != null) {
            poItem.setUomId(uomId);
        }

        // get the best vendor part for this vendor/partid/uomId combo
        VendorPartHelper vph =
                VendorPartHelper.getVendorPartHelper(poItem.getVendorPartList(), getVendorID(), partID, uomId);
        if (vph != null) {
            poItem.setUomId(vph.getUomId());
        }

        // set the vendor id
        poItem.setVendorID(getVendorID());

        if (AccountingModule.isInternational() && eveMngrOrBM instanceof BaseModule) {
            poItem.setTaxRate((BaseModule) eveMngrOrBM);
        }

        // get this poitem date scheduled fulfillment
        if (vph != null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, vph.getLeadTime());
            poItem.getPoItemFPO().setDateScheduledFulfillment(cal.getTime());
        } else {
            VendorSearch vendorSearch = getVendorSearch(getVendorID());

            if (vendorSearch != null && vendorSearch.getLeadTime() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, vendorSearch.getLeadTime());
                poItem.getPoItemFPO().setDateScheduledFulfillment(cal.getTime());
            } else {
                if (poFpo.getDateFirstShip() != null) {
                    poItem.getPoItemFPO().setDateScheduledFulfillment(poFpo.getDateFirstShip());
                } else {
                    poItem.getPoItemFPO().setDateScheduledFulfillment(new Date());
                }
            }
        }

        // Totals are recalculated before the shipping cost override below, so a shipping line's
        // totals do not reflect its standard cost here.
        poItem.recalculateTotals();

        /*
         * Vendor Part Number may or may not have come through when creating PO Item. Use PartNum as
         * Vendor PartNum if not available.
         */
        String vendorPartNum = poItem.getPoItemFPO().getVendorPartNum();
        if (Util.isEmpty(vendorPartNum)) {
            vendorPartNum = poItem.getPoItemFPO().getPartNum();
        }
        poItem.getPoItemFPO().setVendorPartNum(vendorPartNum);

        // set the Quickbook class
        poItem.getPoItemFPO().setQbClassId(poFpo.getQbClassId());

        PartFpo partFpo = poItem.getPartFpo();

        if (partFpo != null) {
            // if this part is a shipping part, adjust the type.
            if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                poItem.getPoItemFPO().setTypeId(POItemTypeConst.SHIPPING.getId());
                // use the part's standard cost as the unit cost
                poItem.getPoItemFPO().setUnitCost(partFpo.getStdCost());
            }

            // labor and overhead parts get no PO item
            if (partFpo.getTypeId() == PartTypeConst.LABOR.getId()
                    || partFpo.getTypeId() == PartTypeConst.OVERHEAD.getId()) {
                return null;
            }
        }

        // A PO-level tax rate overrides the item's tax only for international accounting.
        int poTaxRateId = getPoFpo().getTaxRateId();
        if (AccountingModule.isInternational() && poTaxRateId > 0) {

            poItem.getPoItemFPO().setTaxId(poTaxRateId);
        }

        return poItem;
    }

    private VendorSearch getVendorSearch(int vendorId) {
        VendorSearch vendorSearch = null;

        if (eveManager != null) {
            vendorSearch = (VendorSearch) CacheListType.VENDOR.getFbData(vendorId);
        } else if (eveModule != null) {

            VendorModule vm = (VendorModule) eveModule.getInstance(VendorModule.class);
            vendorSearch = (VendorSearch) CacheListType.VENDOR.getFbData(vendorId);
        }

        return vendorSearch;
    }

    /**
     * Takes the best vendor price per item; in multi-currency mode the vendor's last cost is
     * treated as foreign and converted with the PO rate. Items without a vendor part keep their
     * cost and UOM.
     */
    public void updateItems() {

        for (POItem poItem : poItems) {
            // get the lowest cost price for this part, vendor combo.
            VendorPartHelper vph =
                    VendorPartHelper.getBestPrice(poItem.getVendorPartList(), getVendorID(), poItem.getPartId(),
                            poItem.getPoItemFPO().getUomId());

            if (vph != null) {
                Money foreignCost = vph.getLastCost();
                if (CurrencyModule.isMultiCurrency()) {
                    Money homeCost = UtilCurrency.convertToHomeCurrency(foreignCost, getCurrencyRate());
                    poItem.getPoItemFPO().setUnitCost(homeCost);
                } else {
                    poItem.getPoItemFPO().setUnitCost(foreignCost);
                }
                poItem.setUomId(vph.getUomId());
            }
        }
    }

    /** Update the VendorPartNum property of all items in POItems list. */
    public void updateVendorPartNumbers() {
        // Items without a matching vendor part fall back to their own part number.
        for (POItem poItem : poItems) {
            VendorPartHelper vph =
                    VendorPartHelper.getBestPrice(poItem.getVendorPartList(), getVendorID(), poItem.getPartId(),
                            poItem.getPoItemFPO().getUomId());

            if (vph != null) {
                poItem.getPoItemFPO().setVendorPartNum(vph.getVendorPartNum());
            } else {
                poItem.getPoItemFPO().setVendorPartNum(poItem.getPoItemFPO().getPartNum());
            }
        }
    }

    public void updateItemsTax(TaxRateSearch taxRateSearch) {
        for (POItem poItem : poItems) {
            poItem.setTaxRate(taxRateSearch);
        }
    }

    /**
     * The originally assigned PO number.
     */
    public String getOrgPONumber() {
        return orgPONumber;
    }

    public void setOrgPONumber(String num) {
        orgPONumber = num;
    }

    public void setQbClassID(int qbClassID) {
        // if qb class == 0 make it 1
        if (qbClassID <= 0) {
            qbClassID = 1;
        }

        poFpo.setQbClassId(qbClassID);
    }

    public int getQbClassID() {
        return poFpo.getQbClassId();
    }

    public Date getDateFirstShip() {
        return poFpo.getDateFirstShip();
    }

    /**
     * @return the db primary key ID of the PO's vendor.
     * @see #setVendorIdOnServerPo(int)
     * @see #setVendorIdOnClientPo(int)
     */
    public int getVendorID() {
        return poFpo.getVendorId();
    }

    public void setLocationGroupID(int locationGroupID) {
        poFpo.setLocationGroupId(locationGroupID);
    }

    public int getCurrencyId() {
        return poFpo.getCurrencyId();
    }

    public double getCurrencyRate() {
        return poFpo.getCurrencyRate();
    }

    public void setCurrencyId(int currencyID) {
        poFpo.setCurrencyId(currencyID);
    }

    public void setCurrencyRate(double currencyRate) {
        poFpo.setCurrencyRate(currencyRate);
    }

    /**
     * This will create the list of Purchase Orders. The reorder parts are grouped into one PO per
     * PO number.
     *
     * @param poInfo list of ReorderParts that need to be ordered.
     * @param manager event manager used to query the server.
     * @param locationGroupID location group to use, or 0 or less for the last used one.
     * @param customerId customer to ship to, or -1 for none.
     * @return the created POs.
     */
    public static List<PO> createPOs(List<ReorderPart> poInfo, EVEManager manager, int locationGroupID,
                                     int customerId) {

        Map<String, PO> poList = new HashMap<>();

        // make sure input args are valid
        if (manager == null || poInfo == null) {

            throw new IllegalArgumentException("Manager or poInfo is null.");
        }

        // look for the last location group id in the Client Properties.
        int defaultLocationGroupID = locationGroupID;

        // A location group of 0 or less falls back to the last used one stored in client
        // properties, then to 1; an unparsable value keeps the passed number.
        if (defaultLocationGroupID <= 0) {
            try {
                defaultLocationGroupID = Integer.parseInt(ClientProperties.getProperty("lastLGID", "1"));
            } catch (NumberFormatException e) {
                // keep the current value
            }
        }

        // look up the default Qb id for the Location Group.

        LocationGroupImpl lg =
                (LocationGroupImpl) CacheListType.LOCATION_GROUP.getFbData(defaultLocationGroupID);
        // The chosen location group must be in the cache, or this dereferences null.
        int defaultQBClassID = lg.getDefaultQBClassID();

        // if the master loc group doesn't have it, get it from client props
        if (defaultQBClassID <= 0) {

            try {
                defaultQBClassID = Integer.parseInt(ClientProperties.getProperty("lastQBClassID", "1"));
            } catch (NumberFormatException e) {
                // keep the current value
            }
        }

        for (ReorderPart reorderPart : poInfo) {
            // get the current po number from the poInfo entry
            String currentPoNumber = reorderPart.getPoNumber();

            PO currentPo;
            if (poList.containsKey(currentPoNumber)) {
                // if the list contains the po number, get it.
                currentPo = poList.get(currentPoNumber);

            } else {

                // create a new PO object without fetching a new PO number
                currentPo = new PO(manager, false, reorderPart.getLocationGroupId());

                // see if this PO number already exists in the database.
                EVEvent request = manager.createRequest(MethodConst.GET_PO_DETAILS);
                request.add("num", currentPoNumber);
                EVEvent result = manager.sendAndWait(request);

                // A successful lookup means the number exists, so the stored PO is used instead of
                // setting up vendor, number and class.
                if (result.getMessageType() == 102) {
                    currentPo.load(result);
                    PurchaseOrderFpo poTemp =
                            (PurchaseOrderFpo) result.getObject("po", PurchaseOrderFpo.class);
                    if (poTemp != null) {
                        currentPo.setPoFpo(poTemp);
                    }
                } else {

                    // set the vendor id
                    currentPo.setVendorIdOnClientPo(reorderPart.getVendorId());

                    // set the PO number
                    currentPo.setNumber(currentPoNumber);

                    // set the qb id for this PO
                    // search for a lgID in the reorderPart info
                    int lgID = reorderPart.getLocationGroupId();
                    if (lgID <= 0) {
                        lgID = defaultLocationGroupID;
                    }

                    currentPo.setLocationGroupID(lgID);
                    currentPo.setQbClassID(defaultQBClassID);
                }

                // A customer ID of -1 or less means no customer; otherwise the customer's first
                // address becomes the ship-to, so the customer needs at least one address.
                if (customerId > -1) {
                    EVEvent customerRequest = manager.createRequest(MethodConst.GET_CUSTOMER_OBJECT);
                    customerRequest.add("customer ID", customerId);
                    EVEvent customerResult = manager.sendAndWait(customerRequest);

                    Customer customer =
                            (Customer) customerResult.getObject("customer", Customer.class);

                    AddressFpo addressInfoFPO = (AddressFpo) customer.getAddresses().get(0);
                    currentPo.setCustomer(customer, addressInfoFPO);
                }

            }

            assert currentPo != null;

            // create the po item using the part id.
            POItem poItem =
                    currentPo.createPOItem(reorderPart.getPartId(), manager);

            // The reorder UOM overrides whatever createPOItem chose; a labor or overhead part
            // makes createPOItem return null and this line throw.
            poItem.setUomId(reorderPart.getReorderUomId());

            Quantity qty = reorderPart.getReorderQty();
            UOM consumptionUOM = poItem.getUOM();
            if (consumptionUOM == null) {
                consumptionUOM = UOMModule.getUom(poItem.getPoItemFPO().getUomId());
                if (consumptionUOM == null) {
                    throw new IllegalArgumentException("Unable to find UOM ID: "
                            + poItem.getPoItemFPO().getUomId());
                } else {
                    poItem.setUOM(consumptionUOM);
                }
            }

            // Fractional quantities are rounded for integral UOMs, e.g. 2.6 becomes 3 when the UOM
            // has no fractions.
            if (consumptionUOM.isIntegral() && !qty.isIntegral()) {
                qty = qty.round();
            }

            poItem.setQuantity(qty);

            // set the note from the poInfo entry
            poItem.getPoItemFPO().setNote(reorderPart.getNote());

            // set cost, because we need to add it to poItem before saving
            poItem.getPoItemFPO().setUnitCost(reorderPart.getUnitCost());

            // add the po item to the po object
            currentPo.addItem(poItem);

            // add the PO to the list
            poList.put(currentPoNumber, currentPo);
        }

        // Order of the returned POs follows the HashMap, not the input.
        return new ArrayList<>(poList.values());
    }

    /**
     * set the the new number for this po.
     *
     * @param newNumber number as string.
     */
    public void setNumber(String newNumber) {
        poFpo.setNum(newNumber);
    }

    /**
     * Sums weight times quantity for inventory, internal use and capital parts only. The first
     * counted part's weight UOM becomes the result's UOM, defaulting to pounds when none is
     * counted; a weight that cannot be converted throws.
     */
    public Quantity getTotalWeight() throws FBException {
        Quantity totalWeight = new Quantity(0L);
        int totalWeightUOMId = -1;

        for (POItem item : poItems) {
            // skip if there is no part on this POItem
            if (item.getPartFpo() == null) {
                continue;
            }

            // skip if this is not Inventory, Internal Use or Capital Equipment.
            PartTypeConst partTypeID = PartTypeConst.getConstant(Integer.valueOf(item.getPartFpo().getTypeId()));
            if (partTypeID != PartTypeConst.INVENTORY && partTypeID != PartTypeConst.INTERNAL_USE
                    && partTypeID != PartTypeConst.CAPITAL) {
                continue;
            }

            // if we don't have a source UOM, then use the first one in
            // the list.
            if (totalWeightUOMId == -1) {
                totalWeightUOMId = item.getPartFpo().getWeightUomId();
            }

            Quantity totalWeightQty = item.getPartFpo().getWeight();
            Quantity totalWeightQtyQty = item.getPoItemFPO().getQtyToFulfill();

            // convert the weight qty to the total weight uom
            if (item.getPartFpo().getWeightUomId() != totalWeightUOMId) {
                if (eveManager != null) {
                    totalWeightQty =
                            UOMUtil.convertQty(eveManager, totalWeightQty, item.getPartFpo().getWeightUomId(),
                                    totalWeightUOMId, true);
                } else {
                    totalWeightQty =
                            UOMModule.convertQty(totalWeightQty, item.getPartFpo().getWeightUomId(), totalWeightUOMId);
                }
                if (totalWeightQty == null) {
                    String from;
                    String to;
                    if (eveManager != null) {
                        from =
                                UOMUtil.getUOMNames(eveManager, item.getPartFpo().getWeightUomId());
                        to = UOMUtil.getUOMNames(eveManager, totalWeightUOMId);
                    } else {
                        UOM fromUom = UOMModule.getUom(item.getPartFpo().getWeightUomId());
                        from = fromUom.getName();
                        UOM toUom = UOMModule.getUom(totalWeightUOMId);
                        to = toUom.getName();
                    }

                    throw new FBException("No conversion rule from '" + from + "' into '" + to + "'");
                }
            }

            // convert the item qty into part uom
            if (item.getPoItemFPO().getUomId() != item.getPartFpo().getUomId()) {
                if (eveManager != null) {
                    totalWeightQtyQty =
                            UOMUtil.convertQty(eveManager, totalWeightQtyQty, item.getPoItemFPO().getUomId(),
                                    item.getPartFpo().getUomId());
                } else {
                    totalWeightQtyQty =
                            UOMModule.convertQty(totalWeightQtyQty, item.getPoItemFPO().getUomId(),
                                    item.getPartFpo().getUomId());
                }
            }

            // now multiply these two values together
            totalWeightQty = totalWeightQty.multiply(totalWeightQtyQty);

            // add valid values to total weight qty
            totalWeight = totalWeight.add(totalWeightQty);
        }

        // this adjusts for the default invalid weight uom id, if empty.
        if (totalWeightUOMId == -1) {
            totalWeightUOMId = UOMConst.POUND.getId();
        }
        totalWeight.setUOMID(totalWeightUOMId);

        return totalWeight;
    }

    public ArrayList<VendorCostRule> getVendorCostRules() {
        return vendorCostRules;
    }

    public void setVendorCostRules(ArrayList<VendorCostRule> vendorCostRules) {
        this.vendorCostRules = vendorCostRules;
    }

    /**
     * Only the PO's tax rate ID and name change; items keep their rates until updateItemsTax is
     * called.
     */
    public void setTax(TaxRateSearch taxRateSearch) {

        poFpo.setTaxRateId(taxRateSearch.getId());
        poFpo.setTaxRateName(taxRateSearch.getName());
    }
}
