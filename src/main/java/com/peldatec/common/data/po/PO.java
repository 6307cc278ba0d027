/*
 * Holds one purchase order while it is edited: a PurchaseOrderFpo header, a list of POItem lines,
 * the removed lines still to be deleted on the server, and a map from part ID to part type ID.
 * Client-side constructors use an EVEManager request and reply to fetch the next PO number and the
 * company's ship-to address. The server-side constructors read stored lines through a BaseModule's
 * repositories instead. Line numbers are 1-based positions in poItems and are rewritten after
 * removals and moves. The static save methods send the header, lines and deletions together, then
 * load the reply back into the PO, which replaces the lines and clears the deletions.
 */
package com.peldatec.common.data.po;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.CacheListType;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.MemoBase;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.po.POItemException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.fb.util.ClientUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.PropertyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.purchasing.LogicVendor;
import com.dortevia.entity.setup.UomRepository;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.peldatec.eve.event.MesgConst;

public class PO implements Serializable {
    /**
     * Header record. Most setters here write straight into it, and clearData and load replace it,
     * so a reference to the old header that a caller kept stops reflecting this PO.
     */
    private PurchaseOrderFpo poFpo;
    /**
     * Lines in display order: list index i holds line number i + 1, and each line's stored line
     * item number is kept equal to that position.
     */
    private List<POItem> poItems;
    /**
     * Lines with positive IDs removed since the last load; save sends them as poItemsDelete, and
     * load empties the list again.
     */
    private List<POItem> deletedPOItems;
    /**
     * Part ID to part type ID, filled by addItem(POItem) and by load; isItemFulfillable and
     * getItemPartType read it.
     */
    private HashMap<Integer, Integer> partTypes;
    private AddressFpo addressCustomer;
    private AddressFpo addressVendor;
    private String vendorName;
    /**
     * When true and an EVEManager is present, init asks the server for the next PO number.
     */
    protected boolean getNextPONum = true;
    /**
     * Source of temporary IDs for new lines, counting down from -1 so they never collide with
     * stored positive IDs. For example, the first added line gets -1 and the next gets -2.
     * removeItems relies on the sign to tell unsaved lines from stored ones.
     */
    private int tempPoId = -1;
    /**
     * Transient, so it is not serialized; after deserialization it stays null until setEveManager
     * is called, and the client-only methods need it.
     */
    private transient EVEManager eveManager;
    private transient BaseModule eveModule;
    /**
     * The PO number fetched by init; it is null when the fetch returned nothing.
     */
    private String orgPONumber = null;
    private ArrayList<VendorCostRule> vendorCostRules;
    /**
     * -1 makes init pick the company's shipping address by type alone; any other value picks the
     * shipping address of that location group. This field is separate from the header's location
     * group, which init always sets to 1.
     */
    private int locationGroupId;

    /**
     * Without an EVEManager, init only applies defaults and makes no server calls.
     */
    public PO() {
        init();
    }
    public PO(EVEManager eveManager) {
        this(eveManager, true, -1);
    }
    
    public PO(EVEManager eveManager, boolean getNextPONum) {
        this(eveManager, getNextPONum, -1);
    }

    /**
     * The fields must be assigned before init runs, because init reads eveManager, getNextPONum
     * and locationGroupId.
     */
    public PO(EVEManager eveManager, boolean getNextPONum, int locationGroupId) {
        this.eveManager = eveManager;
        this.getNextPONum = getNextPONum;
        this.locationGroupId = locationGroupId;
        init();
    }

    public PO(boolean getNextPONum) {
        // init calls clearData, which replaces this header with a new one, so only getNextPONum
        // has any effect here.
        poFpo = new PurchaseOrderFpo();
        this.getNextPONum = getNextPONum;
        init();
    }

    /**
     * Resets all state, then applies the defaults: location group 1, both dates set to now, bid
     * request status, and the tax-included flag taken from the system property. With no EVEManager
     * it stops there. Otherwise it may fetch a PO number and then always requests company data to
     * fill in the ship-to address and buyer.
     */
    protected void init() {
        clearData();
        setLocationGroupID(1);
        poFpo.setDateCreated(new Date());
        poFpo.setDateFirstShip(new Date());
        setStatus(POStatusConst.BID_REQUEST.getId());
        poFpo.setTotalIncludesTax(SystemPropertyConst.PO_TOTAL_INCLUDES_TAX.getBoolean());

        if (this.eveManager == null) {
            return;
        }

        // If the server returns no number, the header keeps the empty number set by clearData, but
        // orgPONumber is still overwritten with null.
        if (getNextPONum) {
            String poNumber = ClientUtil.getNextNumber(SystemPropertyConst.PO_AUTO_NUMBER.getName(), MethodConst.GET_NEXT_PO_NUMBER);
            if (poNumber != null) {
                getPoFpo().setNum(poNumber);
            }
            orgPONumber = poNumber;
        }

        // Set default ship to address
        EVEvent request = eveManager.createRequest(MethodConst.GET_COMPANY_DATA);
        EVEvent response = eveManager.sendAndWait(request);

        // The reply carries the company record and its address list; the company name is used as
        // the attention line of the ship-to address.
        CompanyFpo company = response.getObject(KeyConst.COMPANY, CompanyFpo.class);

        ArrayList<AddressFpo> companyAddresses = (ArrayList<AddressFpo>) response.getObject(KeyConst.ADDRESS);

        AddressFpo shipToAddress;
        // With no location group given, the helper chooses by the shipping and main office types;
        // otherwise it matches shipping addresses for the given location group.
        if (locationGroupId == -1) {
            shipToAddress = UtilAddress.getDefaultAddressesByType(companyAddresses, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
        } else {
            shipToAddress = UtilAddress.getDefaultAddressByTypeAndLGID(companyAddresses, AddressTypeConst.SHIPPING, locationGroupId);
        }

        // A found address is retyped as shipping. When no address is found, the blank shipping
        // address created by clearData is used, so the header's ship-to fields stay empty.
        if (shipToAddress != null) {
            shipToAddress.setType(AddressTypeConst.SHIPPING);
            shipToAddress.setAttn(company.getName());
        } else {
            shipToAddress = addressCustomer;
        }
                
        // The buyer is the logged-in username; setCustomerAddress resolves it to a user ID.
        setCustomerAddress(shipToAddress, eveManager.getUserCredentials().getUsername());
    }

    /**
     * Replaces the header and both lists, so status, type, dates and number are all lost until set
     * again. Both address setters run with a null contact or buyer. The header already exists at
     * that point, so its remit and ship-to fields are blanked.
     */
    public void clearData() {
        poFpo = new PurchaseOrderFpo();
        poItems = new ArrayList<POItem>();
        partTypes = new HashMap<Integer, Integer>();
        deletedPOItems = new ArrayList<POItem>();
        addressVendor = new AddressFpo();
        addressVendor.setType(AddressTypeConst.REMIT);
        setVendorAddress(addressVendor, null);
        addressCustomer = new AddressFpo();
        addressCustomer.setType(AddressTypeConst.SHIPPING);
        setCustomerAddress(addressCustomer, null);
        // The cost rule list is emptied in place rather than replaced, so a list that a caller
        // passed to setVendorCostRules empties too.
        if (vendorCostRules != null) {
            vendorCostRules.clear();
        }

        setNumber("");
    }

    public int getStatus() {
        return this.getStatusID();
    }

    public int getStatusID() {
        return poFpo.getStatusId();
    }

    /**
     * Relies on POStatusConst.getConstant finding a constant for the stored status ID.
     */
    public String getStatusString() {
        return POStatusConst.getConstant(poFpo.getStatusId()).toString();
    }

    public void setStatus(int status) {
        this.setStatusID(status);
    }
    
    public void setStatusID(int statusID) {
        poFpo.setStatusId(statusID);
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

    public int addItem() {
        POItem poItem = new POItem(this);
        poItem.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());

        poItem.getPoItemFPO().setQtyToFulfill(new Quantity(1L));
        poItem.getPoItemFPO().setDateScheduledFulfillment(poFpo.getDateFirstShip());
        poItem.recalculateTotals();
        poItem.getPoItemFPO().setTypeId(POItemTypeConst.MISC_PURCHASE.getId());
        poItem.getPoItemFPO().setQbClassId(poFpo.getQbClassId());
        poItem.getPoItemFPO().setId(tempPoId--);
        poItems.add(poItem);
        int lineNumber = poItems.size();
        poItem.getPoItemFPO().setPoLineItem(lineNumber);

        return lineNumber;
    }


    /*
     * Appends the item as a new line and returns its line number; drop-ship POs take no items and return 0.
     */
    public int addItem(POItem poItem) {
        if (this.getType() == POTypeConst.DROP_SHIP.getId()) {
            return 0;
        }

        // The part's type is recorded in partTypes so that later fulfillment and part type checks
        // can find it without loading the part again.
        PartFpo partFpo = poItem.getPartFpo();

        poItem.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());
        poItem.getPoItemFPO().setId(tempPoId--);
        if (partFpo != null) {
            partTypes.put(partFpo.getId(), partFpo.getTypeId());
        }

        // A part of the shipping type forces the shipping line type, whatever type the caller set.
        if (partFpo != null && partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
            poItem.getPoItemFPO().setTypeId(POItemTypeConst.SHIPPING.getId());
        }


        poItems.add(poItem);

        // The new line number is the list size after the add, for example 5 when four lines were
        // already present.
        int lineNumber =  poItems.size();
        poItem.getPoItemFPO().setPoLineItem(lineNumber);
        return lineNumber;
    }


    /**
     * Wraps a single line number in a list so the same checks and removal path apply.
     */
    public void removeItem(int lineItem) throws POItemException {
        List<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(lineItem));

        removeItems(list);
    }

    /**
     * Sorts the caller's list in place. Line numbers are 1-based, and a number outside 1 to size
     * throws from List.get before anything is removed.
     */
    public void removeItems(List<Integer> lineItems) throws POItemException {
        Collections.sort(lineItems);

        // Every line is checked before any is removed, so a refused line leaves the list whole.
        for (Integer lineItem : lineItems) {
            POItem poItem = poItems.get(lineItem - 1);

            // Partial, fulfilled, closed short and void lines refuse removal; lines with any other
            // status pass this check.
            switch (POItemStatusConst.getConstant(poItem.getPoItemFPO().getStatusId())) {
                case PARTIAL:
                case FULFILLED:
                case CLOSED_SHORT:
                case VOID:
                    String message = "Cannot remove this item because it is " + POItemStatusConst.getConstant(poItem.getPoItemFPO().getStatusId());
                    throw new POItemException(message);
            }
        }

        for (int i = lineItems.size() - 1; i >= 0; i--) {
            int lineItem = lineItems.get(i);
            POItem poItem = poItems.get(lineItem - 1);

            // Only entered lines are actually removed; lines with any other status that passed the
            // first check stay in place.
            switch (POItemStatusConst.getConstant(poItem.getPoItemFPO().getStatusId())) {
                case ENTERED:
                    // A positive ID means the line is stored on the server, so it must be queued
                    // for deletion. Temporary negative IDs are simply dropped.
                    if (poItem.getPoItemFPO().getId() > 0) {
                        deletedPOItems.add(poItem);
                    }

                    poItems.remove(lineItem - 1);
                    break;
            }

        }

        // Closes the gaps, so the remaining lines are numbered 1 to size again.
        refreshLineItems();

    }

    public void moveLineItem(int prevLineItemNum, int newLineItemNum) {
        if (prevLineItemNum <= 0 || prevLineItemNum > poItems.size()) {
            throw new IllegalArgumentException("prevLineItemNum is an invalid line number");
        }

        if (newLineItemNum <= 0 || newLineItemNum > poItems.size()) {
            throw new IllegalArgumentException("newLineItemNum is an invalid line number");
        }

        Object o = poItems.remove(prevLineItemNum - 1);
        poItems.add((newLineItemNum - 1), (POItem)o);

        refreshLineItems();
    }

    public int getNumItems() {
        return poItems.size();
    }

    /**
     * Writes each line's position plus one into its stored line item number, the invariant that
     * getItem and removeItems depend on.
     */
    private void refreshLineItems() {
        for (int i = 0; i < poItems.size(); i++) {
            POItem poItem = poItems.get(i);
            poItem.getPoItemFPO().setPoLineItem(i + 1);
        }
    }

    public int getID() {
        return poFpo.getId();
    }

    public POItem getItem(int lineItem) {
        // lineItem is 1-based; 0 or a value above the line count throws IndexOutOfBoundsException.
        return poItems.get(lineItem - 1);
    }

    /**
     * Returns false unless the PO status ID lies from issued inclusive up to fulfilled exclusive
     * in numeric ID order, and the line is a credit return or misc credit. Only then does it defer
     * to the line's own check, passing the part type taken from partTypes.
     */
    public boolean isItemFulfillable(int lineItem) {
        if (getStatus() < POStatusConst.ISSUED.getId() || getStatus() >= POStatusConst.FULFILLED.getId()) {
            return false;
        }

        POItem poItem = getItem(lineItem);
        int poItemType = poItem.getPoItemFPO().getTypeId();

        if (poItemType != POItemTypeConst.CREDIT_RETURN.getId() && poItemType != POItemTypeConst.MISC_CREDIT.getId()) {
            return false;
        }

        PartTypeConst partType = PartTypeConst.getConstant(partTypes.get(poItem.getPartId()));
        return poItem.isFulfillable(partType);

    }

    public int getItemPartType(int lineItem) {
        // A part missing from partTypes, such as a line added by addItem() with no part, yields 0.
        Integer i = partTypes.get(getItem(lineItem).getPartId());
        if (i != null) {
            return i.intValue();
        }
        else {
            return 0;
        }
    }

    /**
     * Tax is added only when the region setting is not the US, so a US PO's total cost equals its
     * subtotal.
     */
    public Money getTotalCost() {
        Money total = getSubTotal();
        if (!PropertyUtil.isUs()) {
            total = total.add(getTotalTax());
        }

        return total;
    }
    public Money getTotalCurrencyCost() { // what's in Currency
        // Unlike getTotalCost, the currency total always includes tax, whatever the region.
        Money total = getCurrencySubTotal();
        total = total.add(getCurrencyTax());
        return total;
    }

    public Money getCurrencySubTotal() { // what's in Currency
        return getSubTotal(true);
    }
    /**
     * Sums each line's multi-currency tax. With the Australian setting, the running total is
     * rounded after every addition instead of once at the end, so the result can differ from
     * rounding the plain sum.
     */
    public Money getCurrencyTax() { // what's in Currency
        Money totalTax = Money.ZERO;
        for (POItem poItem : poItems) {
            if(PropertyUtil.isAu()) {
                totalTax =totalTax.add(poItem.getMcTotalTax()).round();
            } else  {
                totalTax =totalTax.add(poItem.getMcTotalTax());
            }
        }
        return totalTax;
    }

    public Money getSubTotal() {
        return getSubTotal(false);
    }

    /**
     * Collects one cost per non-null line and adds the whole list to Money.ZERO in a single call.
     * It uses currency total cost when isMultiCurrency is true, and otherwise the unit-cost-based
     * total with the false flag.
     */
    private Money getSubTotal(boolean isMultiCurrency) {
        Money total = Money.ZERO;
        List<Money> moneyList = new ArrayList<>();

        for (POItem poItem : poItems) {
            if (poItem != null) {
                if (isMultiCurrency) {
                    moneyList.add(poItem.getCurrencyTotalCost());
                } else {
                    moneyList.add(poItem.getTotalCostByUnitCost(false));
                }
            }
        }

        total = total.add(moneyList);
        return total;
    }

    /**
     * Sums the home-currency tax of all non-null lines, with no regional rounding, unlike
     * getCurrencyTax.
     */
    public Money getTotalTax() {
        Money total = Money.ZERO;
        for (POItem poItem : poItems) {
            if (poItem != null) {
                total = total.add(poItem.getTotalTax());
            }
        }

        return total;
    }

    /**
     * Reads the reply's errorCode. Two codes get fixed texts, about a duplicate PO number and
     * lines that could not be deleted; every other code is turned into text by ErrorHandler.
     */
    private static String getErrorMessage(EVEvent event) {
        String message;
        switch (event.getInt("errorCode")) {
            case 11:
                message = "The specified PO Number already exists.";
                break;
            case 2560:
                message = "One or more POItems could not be deleted, perhaps the items have already been received.";
                break;
            default:
                message = ErrorHandler.getErrorMessage(event);
                break;
        }
        return message;
    }

    /*
     * Save to DB
     */
    public static void save(PO po, boolean issue, MemoBase memoPanel, EVEManager eveManager) throws FBException {
        // Issuing uses its own server method; both methods take the same header, lines and
        // deletion list.
        MethodConst destination;
        if (issue) {
            destination = MethodConst.UPDATE_ISSUE_PO_ITEM;
        } else {
            destination = MethodConst.UPDATE_PO_ITEM;
        }

        EVEvent event = eveManager.createRequest(destination);

        // A null vendor name leaves the header's existing remit-to name alone.
        if (po.getVendorName() != null) {
            po.getPoFpo().setRemitToName(po.getVendorName());
        }
        event.addObject("po", po.getPoFpo());
        event.addList("poItems", po.getPoItems());
        event.addList("poItemsDelete", po.getDeletedPOItems());

        // The header's username is set to the logged-in user of the given manager.
        po.getPoFpo().setUsername(eveManager.getUserCredentials().getUsername());

        if (memoPanel != null) {
            memoPanel.store(event);
        }

        // A null reply leaves the PO as it was and throws nothing; only a reply of the wrong
        // message type throws.
        EVEvent response = eveManager.sendAndWait(event);

        if (response != null) {
            if (response.getMessageType() != MesgConst.MSG_RESPONSE) {
                String message = getErrorMessage(response);
                throw new FBException(message);
            }
            // Loading the reply replaces the header and lines with the server's versions and
            // clears the pending deletions.
            po.load(response);

            if (memoPanel != null) {
                memoPanel.load(response.getList(KeyConst.MEMO_LIST, MemoFpo.class));
            }
        }
    }

    /**
     * Uses this PO's own eveManager, so it must be set. On success the PO is reloaded from the
     * reply and returned for chaining, with the same null-reply and error handling as save.
     */
    public PO unissue() throws FBException {
        EVEvent request = eveManager.createRequest(MethodConst.UNISSUE_PO);

        request.add("po ID", getID());

        EVEvent response = eveManager.sendAndWait(request);

        if (response != null) {
            if (response.getMessageType() != MesgConst.MSG_RESPONSE) {
                String message = getErrorMessage(response);
                throw new FBException(message);
            }
            load(response);
        }

        return this;
    }

    /**
     * Rebuilds the whole PO from a reply. The header comes first, then lines and part types, which
     * default to empty when their keys are absent. Pending deletions are cleared and the cost
     * rules are taken from the reply. Finally the two address objects are rebuilt from the new
     * header's fields.
     */
    public void load(EVEvent event) {
        setPoFpo(event.getObject("po", PurchaseOrderFpo.class));
        if (event.contains("poItems")) {
            List items = (ArrayList<POItem>) event.getObject("poItems");
            setPoItems(items);
        } else {
            setPoItems(new ArrayList<POItem>());
        }
        if (event.contains("partTypes")) {
            setPartTypes((HashMap<Integer, Integer>) event.getObject("partTypes"));
        } else {
            setPartTypes(new HashMap<Integer, Integer>());
        }

        deletedPOItems.clear();

        setVendorCostRules((ArrayList<VendorCostRule>) event.getObject("vendorCostRules"));

        // Feeding the rebuilt addresses through the setters writes the same values back into the
        // header. It also sets vendorName to the remit-to name and resolves the buyer ID when the
        // header has none.
        setVendorAddress(getVendorAddress(poFpo), poFpo.getVendorContact());
        setCustomerAddress(getCustomerAddress(poFpo), poFpo.getBuyer());
    }

    /**
     * Builds a shipping address from the header's ship-to fields. State and country are looked up
     * in the cache only for IDs above 0, because the setters store 0 when none was given.
     */
    private AddressFpo getCustomerAddress(PurchaseOrderFpo poFpo) {
        AddressFpo address = new AddressFpo();

        address.setType(AddressTypeConst.SHIPPING);
        address.setAttn(poFpo.getShipToName());
        address.setStreet(poFpo.getShipToAddress());
        address.setCity(poFpo.getShipToCity());
        address.setZip(poFpo.getShipToZip());
        
        if (poFpo.getShipToStateId() > 0) {
            StateFpo state = CacheListType.STATE.getFbData(poFpo.getShipToStateId());
            address.setState(state);
        }
        
        if (poFpo.getShipToCountryId() > 0) {
            CountryFpo country = CacheListType.COUNTRY.getFbData(poFpo.getShipToCountryId());
            address.setCountry(country);
        }
        
        return address;
    }
    
    /**
     * Remit-to counterpart of getCustomerAddress, with the same rule of treating an ID of 0 as no
     * state or country.
     */
    private AddressFpo getVendorAddress(PurchaseOrderFpo poFpo) {
        AddressFpo address = new AddressFpo();

        address.setType(AddressTypeConst.REMIT);
        address.setAttn(poFpo.getRemitToName());
        address.setStreet(poFpo.getRemitAddress());
        address.setCity(poFpo.getRemitCity());
        address.setZip(poFpo.getRemitZip());

        if (poFpo.getRemitStateId() > 0) {
            StateFpo state = CacheListType.STATE.getFbData(poFpo.getRemitStateId());
            address.setState(state);
        }
        
        if (poFpo.getRemitCountryId() > 0) {
            CountryFpo country = CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId());
            address.setCountry(country);
        }
            
        return address;
    }

    /*
     * Load from DB
     */
    public static PO loadPO(int poID, EVEManager manager) {
        // A null number makes the general load use the ID.
        return PO.load(poID, null, manager);
    }

    /*
     * Load from DB
     */
    public static PO load(String poNumber, EVEManager manager) {
        // Passes -1 as the ID, which is ignored because a non-null number takes precedence.
        return PO.load(-1, poNumber, manager);
    }

    /*
     * Load from DB
     */
    public static PO load(int poID, String poNumber, EVEManager eveManager) {

        // Returns null instead of throwing when there is no manager.
        if (eveManager == null) {
            return null;
        }

        EVEvent request = eveManager.createRequest(MethodConst.GET_PO_DETAILS);

        // The number is sent when it is non-null; otherwise the ID is sent.
        if (poNumber != null) {
            request.add("num", poNumber);
        } else {
            request.add("po ID", poID);
        }
        EVEvent response = eveManager.sendAndWait(request);
        // A missing or failed reply yields null rather than an exception, unlike save and unissue.
        if (response == null || response.getMessageType() != MesgConst.MSG_RESPONSE) {
            return null;
        }

        // getNextPONum is false, so no new PO number is taken. init still fetches company data for
        // the ship-to address, and load then overwrites that data from the reply.
        PO po = new PO(eveManager, false);

        po.load(response);

        return po;
    }
    

    public String getNumber() {
        // Null only when the header is null; otherwise whatever number the header holds, which
        // clearData sets to an empty string.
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
        // Returns the live list, so changes a caller makes bypass line renumbering and the
        // drop-ship check.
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

    public String getVendorContact() {
        // A null contact is reported as an empty string.
        String vendorContact = poFpo.getVendorContact();

        if (vendorContact == null) {
            return "";
        } else {
            return vendorContact;
        }
    }

    public AddressFpo getVendorAddress() {
        return addressVendor;
    }

    /**
     * Client-side vendor switch that fetches the vendor's details from the server. It sets
     * currency, tax rate, vendor ID and name, the carrier if none is chosen, the remit address,
     * email, phone, and payment and ship terms. It throws when no EVEManager is present.
     */
    public void setVendorIdOnClientPo(int vendorID) {
        if (eveManager == null) {
            throw new IllegalArgumentException("Don't call this unless you are on the Client side with a valid EVEManager.");
        }

        EVEvent event = eveManager.createRequest(MethodConst.GET_VENDOR_DETAILS);
        event.add("vendor ID", vendorID);

        event = eveManager.sendAndWait(event);

        VendorFpo vendor = event.getObject("vendor", VendorFpo.class);

        setVendorCostRules((ArrayList<VendorCostRule>) event.getObject("vendorCostRules"));

        // With multi-currency on, the vendor's currency is used when it has one. Its rate comes
        // from the vendor when positive and from the currency cache otherwise. Every other case
        // falls back to the home currency, and setCurrencyRate forces 1.0 when multi-currency is
        // off.
        if (UtilCurrency.isMultiCurrency()) {
            if (vendor.getCurrencyId() > 0) {
                setCurrencyId(vendor.getCurrencyId());

                if (vendor.getCurrencyRate() > 0) {
                    setCurrencyRate(vendor.getCurrencyRate());
                } else {
                    CurrencyFpo currency = CacheListType.CURRENCY.getFbData(vendor.getCurrencyId());
                    setCurrencyRate(currency.getRate());
                }
            } else {
                CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();
                setCurrencyId(homeCurrency.getId());
                setCurrencyRate(homeCurrency.getRate());
            }
        } else {
            CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();
            setCurrencyId(homeCurrency.getId());
            setCurrencyRate(homeCurrency.getRate());
        }


        // Outside the US, the header takes the vendor's tax rate; US POs keep their current tax
        // rate ID.
        if (!PropertyUtil.isUs()) {
            this.getPoFpo().setTaxRateId(vendor.getTaxRateId());
        }

        this.getPoFpo().setVendorId(vendor.getId());
        setVendorName(vendor.getName());

        // A carrier ID of 0 means none is chosen, so only then does the vendor's default carrier
        // fill it.
        if (this.getPoFpo().getCarrierId() == 0) {
            this.getPoFpo().setCarrierId(vendor.getDefaultCarrierId());
        }

        ArrayList<AddressFpo> vendorAddresses = (ArrayList<AddressFpo>) event.getObject(KeyConst.ADDRESS);
        // Picks the remit address by the remit and main office types. The vendor needs such an
        // address, because the result is used on the next line without a null check.
        AddressFpo remitAddress = UtilAddress.getDefaultAddressesByType(vendorAddresses, AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);
        remitAddress.setType(AddressTypeConst.REMIT);
        setVendorAddress(remitAddress, this.getPoFpo().getVendorContact());
        
        // The header's email and phone come from the remit address's default email and main
        // entries; a missing entry blanks the field instead of leaving the old vendor's value.
        AddressInformationFpo emailInfo = UtilAddress.getDefaultAddressInformationByType(remitAddress.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
        if (emailInfo != null) {
            this.getPoFpo().setEmail(emailInfo.getData());
        } else {
            this.getPoFpo().setEmail("");
        }
        
        AddressInformationFpo phoneInfo = UtilAddress.getDefaultAddressInformationByType(remitAddress.getAddressInformationList(), AddressInformationTypeConst.MAIN);
        if (phoneInfo != null) {
            this.getPoFpo().setPhone(phoneInfo.getData());
        } else {
            this.getPoFpo().setPhone("");
        }

        // Payment and ship terms are always replaced by the vendor's defaults, unlike the carrier.
        this.getPoFpo().setPaymentTermsId(vendor.getDefaultPaymentTermsId());
        this.getPoFpo().setShipTermsId(vendor.getDefaultShipTermsId());
    }
    
    /**
     * Stores the address object and, when a header exists, copies its fields into the header's
     * remit fields, writing 0 for a missing state or country. vendorName also becomes the
     * address's attention line, which save later writes back as the remit-to name.
     */
    public void setVendorAddress(AddressFpo addressVendor, String vendorContact) {
        this.addressVendor = addressVendor;

        if (poFpo != null) {
            poFpo.setVendorContact(vendorContact);
            poFpo.setRemitToName(addressVendor.getAttn());
            poFpo.setRemitAddress(addressVendor.getStreet());
            poFpo.setRemitCity(addressVendor.getCity());
            
            if (addressVendor.getState() != null) {
                poFpo.setRemitStateId(addressVendor.getState().getId());
            } else {
                poFpo.setRemitStateId(0);
            }
            
            poFpo.setRemitZip(addressVendor.getZip());

            if (addressVendor.getCountry() != null) {
                poFpo.setRemitCountryId(addressVendor.getCountry().getId());
            } else {
                poFpo.setRemitCountryId(0);
            }
            
            setVendorName(addressVendor.getAttn());
        }
    }

    public String getBuyer() {
        return poFpo.getBuyer();
    }

    public AddressFpo getCustomerAddress() {
        return addressCustomer;
    }

    /**
     * Fills the header's ship-to fields from a customer, using the customer's name rather than the
     * address's attention line. Unlike setCustomerAddress, it does not replace addressCustomer, so
     * that object keeps its earlier value.
     */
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
     * Stores the address object and copies it into the header's ship-to fields and buyer. A
     * positive buyer ID already on the header is kept. Otherwise the buyer name is matched against
     * users ignoring case, and the ID falls back to 1 when nothing matches; for example, an empty
     * buyer with header ID 0 gives ID 1.
     */
    public void setCustomerAddress(AddressFpo addressCustomer, String buyer) {
        this.addressCustomer = addressCustomer;

        if (poFpo == null) {
            return;
        }

        int buyerId = 1;
        if (poFpo.getBuyerId() <= 0) {
            SysUserFpo sysUser = getSysUser(buyer);
            if (sysUser != null) {
                buyerId = sysUser.getId();
            }
        } else {
            buyerId = poFpo.getBuyerId();
        }

        poFpo.setShipToName(addressCustomer.getAttn());
        poFpo.setBuyer(buyer, buyerId);
        poFpo.setShipToAddress(addressCustomer.getStreet());
        poFpo.setShipToCity(addressCustomer.getCity());
        
        if (addressCustomer.getState() != null) {
            poFpo.setShipToStateId(addressCustomer.getState().getId());
        } else {
            poFpo.setShipToStateId(0);
        }
        
        poFpo.setShipToZip(addressCustomer.getZip());

        if (addressCustomer.getCountry() != null) {
            poFpo.setShipToCountryId(addressCustomer.getCountry().getId());
        } else {
            poFpo.setShipToCountryId(0);
        }
    }

    private SysUserFpo getSysUser(String username) {

        // An empty or null username skips the cache lookup and gives no user.
        if (Util.isEmpty(username)) {
            return null;
        }

        return CacheListType.USER.getByPropertyIgnoreCase(username, SysUserFpo::getUserName);
    }

    public String getRevisionString() {
        // Joins the formatted last-modified date, the text " Rev: " and the revision number.
        return Util.format(poFpo.getDateLastModified()) + " Rev: " + poFpo.getRevisionNum();
    }

    public void setEveManager(EVEManager eveManager) {
        this.eveManager = eveManager;
    }

    public List<POItem> getDeletedPOItems() {
        return deletedPOItems;
    }

    public void setDeletedPOItems(List<POItem> deletedPOItems) {
        this.deletedPOItems = deletedPOItems;
    }

    public HashMap<Integer, Integer> getPartTypes() {
        return partTypes;
    }

    public void setPartTypes(HashMap<Integer, Integer> partTypes) {
        this.partTypes = partTypes;
    }

    public POItem createPOItem() {
        // The new line is tied to this PO's ID but is not added to poItems; the caller adds it
        // with addItem(POItem).
        POItem poItem = new POItem(this);
        poItem.getPoItemFPO().setPoId(this.getID());

        // Without a first ship date the line is scheduled for the current moment.
        if (this.getDateFirstShip() != null) {
            poItem.getPoItemFPO().setDateScheduledFulfillment(getDateFirstShip());
        } else {
            poItem.getPoItemFPO().setDateScheduledFulfillment(new Date());
        }

        poItem.getPoItemFPO().setQbClassId(this.getQbClassID());

        return poItem;
    }

    /**
     * Builds an unattached line for a part. It validates the quantity against the part's unit and
     * copies the part data and default line type. It applies the vendor's unit, part number and
     * lead time, recalculates totals, and then applies shipping cost and tax. It returns null for
     * labor and overhead parts.
     */
    public POItem createPOItem(PartFpo partFpo, List<VendorPartHelper> vendorPartList, Integer uomId) {

        POItem poItem = new POItem(this);
        poItem.setPartFpo(partFpo);
        poItem.setVendorPartList(vendorPartList);
        if (partFpo != null) {
            poItem.getPoItemFPO().setPartId(partFpo.getId());

            // check quantity is integral if the uom is Each
            Quantity quantity = poItem.getQuantity();

            // The check uses the part's own unit. It throws when that unit is not found, or when
            // the unit is integral and the line's default quantity is fractional.
            UOM uom = UOMUtil.getUom(partFpo.getUomId(), true);
            if (uom == null || (uom.isIntegral() && !quantity.isIntegral())) {
                throw new IllegalArgumentException("Quantity value must be integral when the selected product has a unit of measure of type 'Each'.");
            }

            poItem.getPoItemFPO().setPartData(partFpo);
            poItem.getPoItemFPO().setTypeId(partFpo.getDefaultPoItemTypeId());
            // Outsourced lines also carry the part's default return item, with its number and
            // description read from the part cache.
            if (poItem.getType() == POItemTypeConst.OUT_SOURCED) {
                poItem.getPoItemFPO().setOutsourcedPartId(partFpo.getDefaultOutsourcedReturnItemId());

                PartSearchImpl partSearch = CacheListType.PART.getFbData(partFpo.getDefaultOutsourcedReturnItemId());

                poItem.getPoItemFPO().setOutsourcedPartNumber(partSearch.getNumber());
                poItem.getPoItemFPO().setOutsourcedPartDescription(partSearch.getDescription());
            }
        }

        // A caller-chosen unit is applied first, but a matching vendor part below overrides it
        // with the vendor's unit.
        if (uomId != null) {
            poItem.setUomId(uomId);
        }

        // apply the vendor's UOM and part number for this part
        VendorPartHelper vph = null;
        // The lookup matches the PO's vendor, this part and the caller's unit ID, which may be
        // null.
        if (partFpo != null) {
            vph = VendorPartHelper.getVendorPartHelper(
                    poItem.getVendorPartList(),
                    this.getVendorID(),
                    partFpo.getId(),
                    uomId);
            if (vph != null) {
                poItem.setUomId(vph.getUomId());
                poItem.getPoItemFPO().setVendorPartNum(vph.getVendorPartNum());
            }
        }

        poItem.setVendorID(this.getVendorID());

        if (!PropertyUtil.isUs()) {
            poItem.setTaxRate();
        }

        // The scheduled date is today plus the lead time in days: a lead time of 5 gives a date
        // five days from now. The vendor part's lead time wins over the vendor's own, and with
        // neither available the PO's first ship date or now is used.
        if (vph != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, vph.getLeadTime());
            poItem.getPoItemFPO().setDateScheduledFulfillment(c.getTime());
        } else {
            // set date fullfilled based on vendor LeadTime
            VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(this.getVendorID());
            if (vendorSearch != null && vendorSearch.getLeadTime() > 0) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, vendorSearch.getLeadTime());
                poItem.getPoItemFPO().setDateScheduledFulfillment(c.getTime());
            } else {
                // no lead time known, fall back to the PO's first ship date
                if (this.poFpo.getDateFirstShip() != null) {
                    poItem.getPoItemFPO().setDateScheduledFulfillment(poFpo.getDateFirstShip());
                } else {
                    poItem.getPoItemFPO().setDateScheduledFulfillment(new Date());
                }
            }
        }

        // Totals are recalculated before the shipping override below, so a shipping line ends up
        // costed at standard cost times quantity, not at the recalculated value.
        poItem.recalculateTotals();
        String vpn = poItem.getPoItemFPO().getVendorPartNum();
        // Without a vendor part number the line shows the plain part number.
        if (Util.isEmpty(vpn)) {
            vpn = poItem.getPoItemFPO().getPartNum();
        }

        poItem.getPoItemFPO().setVendorPartNum(vpn);

        poItem.getPoItemFPO().setQbClassId(poFpo.getQbClassId());


        if (partFpo != null) { 
            // A shipping part of quantity 3 and standard cost 4.00 gets a cost of 12.00.
            if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                poItem.getPoItemFPO().setTypeId(POItemTypeConst.SHIPPING.getId());
                poItem.getPoItemFPO().updateCosts(
                    partFpo.getStdCost().multiply(poItem.getQuantity()));
            }
            // The line is fully built before this check, but labor and overhead parts still return
            // null, so callers must handle a null result.
            if (partFpo.getTypeId() == PartTypeConst.LABOR.getId() || partFpo.getTypeId() == PartTypeConst.OVERHEAD.getId()) {
                // Do not create a PO item if the Product type is Overhead or Labor
                return null;
            }
        }
        // Outside the US, a positive header tax rate replaces the tax ID that setTaxRate gave the
        // line.
        int poTaxRateId = this.getPoFpo().getTaxRateId();
        if (!PropertyUtil.isUs() && poTaxRateId > 0) {
            poItem.getPoItemFPO().setTaxId((poTaxRateId));
        }

        return poItem;
    }

    /**
     * Re-prices every line from the best-priced vendor part for the PO's vendor, part and line
     * unit. Cost is last cost times quantity, localized to the PO currency and rounded, and is
     * stored as the multi-currency total. For example, 2.50 × 4 gives 10.00. That total is
     * converted to home currency at the PO rate when multi-currency is on. Lines with no match
     * keep their costs and unit.
     */
    public void updateItems() {

        for (POItem poItem : poItems) {

            VendorPartHelper vph = VendorPartHelper.getBestPrice(poItem.getVendorPartList(), this.getVendorID(), poItem.getPartId(), poItem.getPoItemFPO().getUomId());

            if (vph != null) {
                Money mcTotalCost = vph.getLastCost().multiply(poItem.getQuantity());
                // Rounding happens before the home-currency conversion, so the stored currency
                // amount is the rounded one.
                mcTotalCost = UtilCurrency.localize(mcTotalCost, this.getCurrencyId()).getRoundedMoney();

                poItem.getPoItemFPO().setMcTotalCost(mcTotalCost);

                Money totalCost = mcTotalCost;
                if (UtilCurrency.isMultiCurrency()) {
                    totalCost = UtilCurrency.convertToHomeCurrency(totalCost, this.getCurrencyRate());
                }
                poItem.getPoItemFPO().updateCosts(totalCost);
                // The unit is switched after the cost is computed, so a later lookup uses the
                // vendor part's unit.
                poItem.setUomId(vph.getUomId());
            }
        }
    }

    /**
     * Each line gets the best-priced vendor part's number; a line with no matching vendor part
     * falls back to its own part number.
     */
    public void updateVendorPartNumbers() {

        for (POItem poItem : poItems) {

            VendorPartHelper vph = VendorPartHelper.getBestPrice(poItem.getVendorPartList(), this.getVendorID(), poItem.getPartId(), poItem.getPoItemFPO().getUomId());

            if (vph != null) {
                poItem.getPoItemFPO().setVendorPartNum(vph.getVendorPartNum());
            }
            else {
                poItem.getPoItemFPO().setVendorPartNum(poItem.getPoItemFPO().getPartNum());
            }
        }
    }

     /**
      * Applies the same tax rate to every line; the header's tax rate ID is not changed here.
      */
     public void updateItemsTax(TaxRateSearch taxRateSearch ) {
        for (POItem poItem : poItems) {
            poItem.setTaxRate(taxRateSearch);
        }

    }

    public String getOrgPONumber() {
        return orgPONumber;
    }

    public void setOrgPONumber(String orgPONumber) {
        this.orgPONumber = orgPONumber;
    }

    public void setQbClassID(int id) {
        // Non-positive IDs are stored as 1: passing 0 or -3 both store 1.
        if (id <= 0) {
            id = 1;
        }

        poFpo.setQbClassId(id);
    }

    public int getQbClassID() {
        return this.poFpo.getQbClassId();
    }

    public Date getDateFirstShip(){
        return this.poFpo.getDateFirstShip();
    }

    public int getVendorID() {
        return this.poFpo.getVendorId();
    }

    public void setLocationGroupID(int id) {
        // Writes only to the header; the locationGroupId field used by init is not changed.
        this.poFpo.setLocationGroupId(id);
    }

    public int getCurrencyId() {
        return poFpo.getCurrencyId();
    }

    public double getCurrencyRate() {
        return poFpo.getCurrencyRate();
    }

    public void setCurrencyId(int id) {
        poFpo.setCurrencyId(id);
    }

    public void setCurrencyRate(double rate) {
        // With multi-currency off, the given rate is ignored and 1.0 is stored.
        if (UtilCurrency.isMultiCurrency()) {
            poFpo.setCurrencyRate(rate);
        } else {
            poFpo.setCurrencyRate(1.0d);
        }
    }

    public void setNumber(String poNumber){
        poFpo.setNum(poNumber);
    }

   /**
    * Sums weight times quantity for lines whose parts are inventory, internal use or capital. The
    * total is expressed in the weight unit of the first such part. Other weights are converted to
    * that unit, and a missing conversion throws FBException naming both units. For example, two
    * lines in the same unit with weights 2 and 0.5 and quantities 3 and 4 give 2 × 3 + 0.5 × 4 =
    * 8.
    */
   public Quantity getTotalWeight() throws FBException {
       Quantity total = new Quantity(0L);

       int firstUOMID = -1;

       for (POItem poItem : poItems) {

           if (poItem.getPartFpo() == null) {
               continue;
           } else {
               PartTypeConst partTypeID = PartTypeConst.getConstant(poItem.getPartFpo().getTypeId());

               if (partTypeID != PartTypeConst.INVENTORY && partTypeID != PartTypeConst.INTERNAL_USE && partTypeID != PartTypeConst.CAPITAL) {
                   continue;
               }
           }

           if (firstUOMID == -1) {
               firstUOMID = poItem.getPartFpo().getWeightUomId();
           }

           Quantity weight = poItem.getPartFpo().getWeight();
           // The quantity to fulfill, not the ordered quantity, drives the weight.
           Quantity wtQty = poItem.getPoItemFPO().getQtyToFulfill();

           if (poItem.getPartFpo().getWeightUomId() != firstUOMID) {
               if (eveManager !=null) {
                   weight = UOMUtil.convertQty(weight, poItem.getPartFpo().getWeightUomId(), firstUOMID, true);
               } else {
                   weight = UOMUtil.convertQty(weight, poItem.getPartFpo().getWeightUomId(), firstUOMID, true);
               }
               // A null conversion result means no rule links the two units; unit names are read
               // from the UOM records for the error text.
               if (weight == null) {
                   String fromUOMName;
                   String toUOMName;
                   if (eveManager !=null) {
                       fromUOMName = UOMUtil.getUOMName(poItem.getPartFpo().getWeightUomId());
                       toUOMName = UOMUtil.getUOMName(firstUOMID);
                   } else {
                       UOM fromUom = UOMUtil.getUom(poItem.getPartFpo().getWeightUomId(), true);
                       fromUOMName = fromUom.getName();
                       UOM toUom = UOMUtil.getUom(firstUOMID, true);
                       toUOMName = toUom.getName();
                   }
                   throw new FBException("No conversion rule from '" + fromUOMName + "' into '" + toUOMName + "'");
               }
           }

           // When the line's unit differs from the part's, the quantity is converted to the part's
           // unit first, because weight is per unit of the part.
           if (poItem.getPoItemFPO().getUomId() != poItem.getPartFpo().getUomId()) {
               if (eveManager !=null) {
                   wtQty = UOMUtil.convertQty(wtQty, poItem.getPoItemFPO().getUomId(), poItem.getPartFpo().getUomId());
               } else {
                   wtQty = UOMUtil.convertQty(wtQty, poItem.getPoItemFPO().getUomId(), poItem.getPartFpo().getUomId(), true);
               }
           }

           weight = weight.multiply(wtQty);
           total = total.add(weight);
       }

       // With no qualifying lines, the zero total is labelled in pounds.
       if (firstUOMID == -1) {
           firstUOMID = UOMConst.POUND.getId();
       }

       total.setUOMID(firstUOMID);

       return total;
   }

   public ArrayList<VendorCostRule> getVendorCostRules() {
        return vendorCostRules;
    }

    public void setVendorCostRules(ArrayList<VendorCostRule> vendorCostRules) {
        this.vendorCostRules = vendorCostRules;
    }

    /**
     * Copies both the tax rate ID and its name into the header; the lines' own tax settings are
     * unchanged.
     */
    public void setTax(TaxRateSearch taxRate) {
        poFpo.setTaxRateId(taxRate.getId());
        poFpo.setTaxRateName(taxRate.getName());
    }

    /**
     * Server-side constructor with no EVEManager, so init applies defaults only and makes no
     * server calls.
     */
    public PO(PurchaseOrderFpo poFPO, BaseModule eveModule) {
        this(poFPO, eveModule, null);
    }

    public PO(PurchaseOrderFpo poFPO, BaseModule eveModule, EVEManager eveManager) {

        // eveModule must be set before the item rebuild below, which reads all its repositories
        // through it.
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

            // The vendor logic and custom field logic are fetched once and reused for every line.
            LogicVendor logicVendor = eveModule.getInstance(LogicVendor.class);

            List<POItem> poItemArrayList = new ArrayList<>(poItemFPOs.size());

            boolean isInternational = AccountingModule.isInternational();

            LogicCustomField logicCustomField = eveModule.getInstance(LogicCustomField.class);

            for (PurchaseOrderItemFpo poItemFPO : poItemFPOs) {

                // Each line's part is loaded by ID and attached, so code that reads the part, such
                // as weight and type checks, works on these lines.
                PartFpo partFpo = eveModule.getPartRepository().findById(poItemFPO.getPartId());
                POItem poi = new POItem(poItemFPO);
                poi.setCustomFieldList(logicCustomField.getCustomFieldsFbo(RecordTypeConst.PO_ITEM, poItemFPO.getId(),
                        false));
                poi.setVendorPartList(logicVendor.getByPartId(poi.getPartId()));
                poi.setPartFpo(partFpo);

                // Tax codes are only resolved for international accounting; a tax ID missing from
                // the cache leaves the code unset.
                if (isInternational) {
                    TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(poi.getPoItemFPO()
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
     * Only usable on POs built with a BaseModule; the client constructors leave eveModule null.
     */
    public UomRepository getUomRepository() {

        return eveModule.getUomRepository();
    }

    /** Calculate the accumulated tax amounts. */
    protected Money calcTaxInternational(boolean currencyCost) {
        // With currencyCost true, each line adds unrounded total cost times tax rate divided by
        // the PO currency rate. For example, 100 × 0.1 ÷ 2 adds 5, and the Australian setting
        // rounds the running total after every line. With currencyCost false, it simply sums each
        // line's tax amount.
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

        // Custom fields are attached only when a list is given; otherwise the message has no
        // custom field entry.
        if (customFieldList != null) {
            message.addList(KeyConst.CUSTOM_FIELDS, customFieldList);
        }

        // Send the message, and wait for a reply
        EVEvent reply = manager.sendAndWait(message);

        // If a reply came back
        if (reply != null) {
            // 102 is the success message type; anything else throws with a message from
            // getErrorMessage. A null reply leaves the PO unchanged without error.
            if (reply.getMessageType() != MesgConst.MSG_RESPONSE) {
                String errorMessage = getErrorMessage(reply);
                throw new FBException(errorMessage);
            }

            // Loading the reply brings in server IDs and clears pending deletions, so a repeat
            // save does not delete twice.
            po.load(reply);

            // Memos are reloaded only after a successful reply, so a failed save leaves the panel
            // untouched.
            if (memoPanel != null) {
                memoPanel.load(reply.getList(KeyConst.MEMO_LIST, MemoFpo.class));
            }
        }
    }

    /**
     * Server-side variant: reads the vendor through the repositories, so eveModule must be set.
     * The carrier is only filled in when none is chosen yet; payment and ship terms are always
     * overwritten.
     */
    public void setVendorIdOnServerPo(int vendorID) {

        // The vendor must exist, because its fields are read without a null check.
        VendorFpo vendorFPO = eveModule.getVendorRepository().findById(vendorID);

        getPoFpo().setVendorId(vendorFPO.getId());
        setVendorName(vendorFPO.getName());
        if (getPoFpo().getCarrierId() == 0) {
            getPoFpo().setCarrierId(vendorFPO.getDefaultCarrierId());
        }

        // Addresses are looked up by the vendor's account ID, not its vendor ID.
        List<AddressFpo> addressList = eveModule.getAddressRepository().findAllByAccountId(
                vendorFPO.getAccountId());
        AddressFpo remitAddr = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT,
                AddressTypeConst.MAIN_OFFICE);
        // The vendor must have a remit or main office address, or this dereferences null.
        remitAddr.setType(AddressTypeConst.REMIT);
        // The header's current vendor contact is kept while the remit fields switch to the new
        // vendor.
        setVendorAddress(remitAddr, poFpo.getVendorContact());

        // Unlike the client variant, no currency, tax rate, email, phone or cost rules are set
        // here.
        getPoFpo().setPaymentTermsId(vendorFPO.getDefaultPaymentTermsId());
        getPoFpo().setShipTermsId(vendorFPO.getDefaultShipTermsId());
    }

}
