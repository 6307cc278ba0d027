/*
 * Holds one purchase order in memory: a PORecord header, its ordered POItem lines, a map from part
 * ID to part type, and vendor and ship-to Address objects whose fields are mirrored into the
 * record's flat columns. A PO is built either from the server through EVEManager requests
 * (getInitData, getPODetails, getVendorDetails) or from the database through a DBManager, and
 * which manager is set decides how items, vendors and unit conversions are looked up. Line numbers
 * are the 1-based list positions and are rewritten after each removal or move. Removed lines that
 * were already saved wait in a deletion queue until save sends them with the header and items.
 * save, unissue and load(EVEvent) rebuild the PO from the server's reply, and createPOs turns runs
 * of reorder-report rows for one vendor into new POs.
 */
package com.peldatec.common.data.po;

import com.peldatec.client.MemoPanel;
import com.peldatec.client.common.ClientProperties;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.inventory.IReorderReportDTO;
import com.peldatec.common.data.inventory.InvBusinessLogic;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.vendorpart.VendorPartHelper;
import com.peldatec.common.exceptions.po.POItemException;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.TaxRateModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Util;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class PO {
    /**
     * The header record; nearly every getter and setter goes straight to it, so it must exist
     * before they are called. clearData creates it, while the no-argument constructor leaves it
     * null.
     */
    private PORecord poRecord;
    /**
     * Lines in display order; each item's PO line number is its position plus one, kept in step by
     * refreshLineItems.
     */
    private ArrayList<POItem> poItems;
    /**
     * Items removed from the PO that already had a positive database ID; sent as poItemsDelete on
     * the next save and cleared by load.
     */
    private ArrayList deletedPOItems;
    //map the partID to the partType, so the UI can have access
    //to the partType without having to go to the Server.
    private HashMap<Integer, Integer> partTypes;

    /**
     * Ship-to address; setCustomerAddress copies its fields into the record's ship-to columns.
     */
    private Address addressCustomer;
    /**
     * Remit-to address; setVendorAddress copies its fields into the record's remit columns.
     */
    private Address addressVendor;
    /**
     * Sent as the record's remit-to name on save when not null; setVendorAddress overwrites it
     * with the address's attention line.
     */
    private String vendorName;

    /**
     * Next temporary ID for items added through addItem(POItem): -1, then -2 and so on, so unsaved
     * items never carry a positive ID and removeItems does not queue them for deletion.
     */
    int tempPoId = -1;

    /**
     * Set on the client; when present, init, load and the vendor and weight methods go to the
     * server through it instead of the database.
     */
    private EVEManager eveManager;
    private DBManager dbManager;
    /**
     * PO number handed out by the auto-number lookup in init; save compares it with the saved
     * number to decide whether to update the stored auto-number.
     */
    private String orgPONumber = null;

    /**
     * Cost rules from the last vendor lookup or load; null when the reply carried none.
     */
    private ArrayList<VendorCostRule> vendorCostRules;

    /**
     * Leaves every field null; a record and an item list must be set before other methods are
     * used.
     */
    public PO() {

    }

    /**
     * eveManager is assigned before init so init can fetch the next auto PO number and the default
     * ship-to address from the server.
     */
    public PO(EVEManager eveManager) {
        this.eveManager = eveManager;
        init();
    }


    /**
     * Database-side load; init runs while eveManager is still null, so it only builds defaults,
     * which the given record and its stored items then replace. With a null record the PO keeps a
     * null header.
     */
    public PO(PORecord poRecord, DBManager dbManager) {
        init();
        this.dbManager = dbManager;
        this.poRecord = poRecord;

        if (poRecord != null) {
            try {
                PartManager partManager = PartManager.getInstance(dbManager);

                // Each stored item gets its part record and all vendor-part rows for its part; the
                // part-type map is not filled on this path.
                ArrayList poItemRecords = (ArrayList) POItemManager.getInstance(dbManager).findAllByPOID(poRecord.getID());
                VendorPartsManager vendorPartsManager = VendorPartsManager.getInstance(dbManager);

                ArrayList<POItem> poItems = new ArrayList<>(poItemRecords.size());
                // Read once before the loop; under Australian accounting each item's tax code is
                // taken from its tax rate.
                final boolean isAustralia = AccountingModule.isAu();
                PartRecord part;
                POItem poItem;
                for (Object poItemRecord1 : poItemRecords) {
                    POItemRecord poItemRecord = (POItemRecord) poItemRecord1;
                    part = partManager.findByID(poItemRecord.getPartID());
                    poItem = new POItem(poItemRecord.getCore());
                    poItem.setVendorPartList((ArrayList) vendorPartsManager.getByPartsID(poItem.getPartID()));
                    poItem.setPartRecord(part);
                    if (isAustralia) {
                        poItem.setTaxCode(TaxRateModule.getTaxRate(poItem.getTaxID()).getTaxCode());
                    }
                    poItems.add(poItem);
                }
                // Only reached when every lookup succeeded; if a SQLException is caught, it is
                // just printed and the empty list from init stays.
                setPoItems(poItems);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the PO to a new bid request in location group 1 dated now; clearData must run first
     * because every later step writes to the record it creates.
     */
    private void init() {
        clearData();
        setLocationGroupID(1);
        poRecord.setDateCreated(new Date());
        poRecord.setDateFirstShip(new Date());
        setStatus(POStatusConst.BID_REQUEST.getId());

        // Only with a client manager: takes the next auto PO number, keeps it as orgPONumber even
        // when null, and asks the server for company data to fill the default ship-to address.
        if (eveManager != null) {
            String poNumber = Util.getNextOrderNumber(eveManager, "Auto PO Number");
            if (poNumber != null) {
                getPoRecord().setNum(poNumber);
            }
            orgPONumber = poNumber;

            EVEvent event = eveManager.createRequest("Purchase Order", "getInitData");
            event = eveManager.sendAndWait(event);

            try {
                CompanyRecord company = new CompanyRecord((RecordCore) event.getObject(KeyConst.COMPANY));
                ArrayList<Address> companyAddresses = (ArrayList<Address>) event.getObject(KeyConst.ADDRESS);

                // Picks the company's default address from the SHIPPING and MAIN_OFFICE types,
                // forces its type to SHIPPING and addresses it to the company name; any exception
                // in this block is only printed.
                Address shipToAddress = LogicAddress.getDefaultAddressesByType(companyAddresses, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
                if (shipToAddress != null) {
                    shipToAddress.setType(AddressTypeConst.SHIPPING);
                    shipToAddress.setAttn(company.getName());
                }

                setCustomerAddress(shipToAddress, eveManager.getUserCredentials().getUsername());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the record, items, part types and deletion queue with new empty ones and sets blank
     * remit and ship-to addresses, which also blanks the record's address columns. Cost rules are
     * emptied in place rather than replaced.
     */
    public void clearData() {
        poRecord = new PORecord();
        poItems = new ArrayList<>();
        partTypes = new HashMap<>();
        deletedPOItems = new ArrayList<>();
        addressVendor = FactoryAccounts.createAddress();
        addressVendor.setType(AddressTypeConst.REMIT);
        setVendorAddress(addressVendor, null);
        addressCustomer = FactoryAccounts.createAddress();
        addressCustomer.setType(AddressTypeConst.SHIPPING);
        setCustomerAddress(addressCustomer, null);
        if (vendorCostRules != null) {
            vendorCostRules.clear();
        }
        setNumber("");
    }

    public int getStatus() {
        return getStatusID();
    }

    public int getStatusID() {
        return poRecord.getStatusID();
    }


    public String getStatusString() {
        return POStatusConst.getConstant(poRecord.getStatusID()).toString();
    }

    public void setStatus(int status) {
        setStatusID(status);
    }


    public void setStatusID(int statusID) {
        poRecord.setStatusID(statusID);
    }

    public int getType() {
        return poRecord.getTypeID();
    }

    public String getTypeString() {
        return POTypeConst.getConstant(poRecord.getTypeID()).toString();
    }

    public void setType(int type) {
        poRecord.setTypeID(type);
    }

    /**
     * Adds a blank miscellaneous line and returns its 1-based line number.
     */
    public int addItem() {
        return addItem(null, null);
    }


    /**
     * Builds a line with quantity 1, status ENTERED and the header's first ship date as scheduled
     * date. With a part it becomes a PURCHASE line and the part's type is recorded in partTypes;
     * without one it becomes a MISC_PURCHASE line carrying the PO's class ID. Returns the list
     * size after adding, e.g. 4 when three lines existed.
     */
    public int addItem(PartRecord part, ArrayList vendorPartList) {
        POItem poItem = new POItem(this);
        poItem.setStatusID(POItemStatusConst.ENTERED.getId());

        poItem.setQtyToFulfill(new Quantity(1L));
        poItem.setDateScheduledFulfillment(poRecord.getDateFirstShip());
        try {
            // Totals are computed before part data is set; a failure is printed and the line is
            // still added.
            poItem.recalculateTotals();
        } catch ( Exception e) {
            e.printStackTrace();
        }

        if (part != null) {
            partTypes.put(part.getID(), part.getTypeID());
            poItem.setData(part);
            poItem.setTypeID(POItemTypeConst.PURCHASE.getId());
        } else {
            poItem.setTypeID(POItemTypeConst.MISC_PURCHASE.getId());
            poItem.setQbClassID(poRecord.getQbClassID());
        }
        if (vendorPartList != null) {
            poItem.setVendorPartList(vendorPartList);
        }
        poItems.add(poItem);
        int lineNumber = poItems.size();

        poItem.setPOLineItem(lineNumber);

        return lineNumber;
    }

    /**
     * Appends a prepared item; a drop-ship PO refuses it and returns 0 instead of a line number,
     * leaving the list unchanged.
     */
    public int addItem(POItem poItem) {
        if (getType() == POTypeConst.DROP_SHIP.getId()) {
            //items cannot be added to a drop-ship PO
            return 0;
        }

        PartRecord partRecord = poItem.getPartRecord();
        poItem.setStatusID(POItemStatusConst.ENTERED.getId());
        // Marks the item as unsaved with the next negative temporary ID, overwriting any ID it
        // had.
        poItem.setID(tempPoId--);

        if (partRecord != null) {
            partTypes.put(partRecord.getID(), partRecord.getTypeID());
        }
        // Items for SHIPPING parts are typed SHIPPING; others keep the type they came with.
        if (partRecord != null && partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
            poItem.setTypeID(POItemTypeConst.SHIPPING.getId());
        }
        poItems.add(poItem);
        int lineNumber = poItems.size();

        poItem.setPOLineItem(lineNumber);

        return lineNumber;
    }

    public void removeItem(int lineItem) throws POItemException {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(lineItem);
        removeItems(list);
    }

    /**
     * Takes 1-based line numbers and sorts the caller's list in place. Every line is checked
     * before any is removed, so one PARTIAL, FULFILLED, CLOSED_SHORT or VOID line makes the whole
     * call throw with nothing removed. A number out of range throws IndexOutOfBoundsException from
     * the list.
     */
    public void removeItems(List<Integer> lineItems) throws POItemException {
        Collections.sort(lineItems);

        for (Integer line : lineItems) {
            POItemStatusConst status = POItemStatusConst.getConstant(poItems.get(line - 1).getStatusID());
            if (status == POItemStatusConst.PARTIAL || status == POItemStatusConst.FULFILLED ||
                    status == POItemStatusConst.CLOSED_SHORT || status == POItemStatusConst.VOID) {
                throw new POItemException("Cannot remove this item because it is " + status);
            }
        }

        for (int i = lineItems.size() - 1; i >= 0; i--) {
            int lineItem = lineItems.get(i).intValue();
            POItem poItem = poItems.get(lineItem - 1);

            // Only ENTERED items can be removed. Any item that has received, closed or voided
            // quantity raises POItemException before any line is removed.
            switch (POItemStatusConst.getConstant(poItem.getStatusID())) {
                case ENTERED:
                    //if the item has already been saved to the DB, we should delete it
                    if (poItem.getID() > 0) {
                        deletedPOItems.add(poItem);
                    }
                    poItems.remove(lineItem - 1);
                    break;
                case PARTIAL:
                case FULFILLED:
                case CLOSED_SHORT:
                case VOID:
                    String message = "Cannot remove this item because it is " + POItemStatusConst.getConstant(poItem.getStatusID());
                    throw new POItemException(message);
            }
        }
        // Renumbers the remaining lines from 1, closing the gaps.
        refreshLineItems();
    }

    /**
     * Moves a line item at prevLineItemNum to newLineItem num.
     *
     * @param prevLineItemNum The line item number (1 based index)
     * @param newLineItemNum  The new line number (1 based index)
     * @throws IllegalArgumentException Number must be greater than 0 and less than the maximum number of line items.
     */
    public void moveLineItem(int prevLineItemNum, int newLineItemNum) {
        if ((prevLineItemNum <= 0) || (prevLineItemNum > poItems.size())) {
            throw new IllegalArgumentException("prevLineItemNum is an invalid line number");
        } else if ((newLineItemNum <= 0) || (newLineItemNum > poItems.size())) {
            throw new IllegalArgumentException("newLineItemNum is an invalid line number");
        } else {
            POItem o = poItems.remove(prevLineItemNum - 1);
            poItems.add(newLineItemNum - 1, o);
            refreshLineItems();
        }
    }

    public int getNumItems() {
        return poItems.size();
    }

    private void refreshLineItems() {
        for (int i = 0; i < poItems.size(); i++) {
            POItem poItem = (POItem) poItems.get(i);
            poItem.setPOLineItem(i + 1);
        }
    }

    public int getID() {
        return poRecord.getID();
    }

    /**
     * lineItem is 1-based; 0 or a number past the count throws IndexOutOfBoundsException.
     */
    public POItem getItem(int lineItem) {
        return poItems.get(lineItem - 1);
    }

    /**
     * True only while the PO status ID lies from ISSUED up to but not including FULFILLED, and
     * only for CREDIT_RETURN or MISC_CREDIT lines; the item then decides using the part type from
     * partTypes, or null when its part is not in the map. Every other case returns false.
     */
    public boolean isItemFulfillable(int lineItem) {
        boolean retValue = false;

        if ((getStatus() >= POStatusConst.ISSUED.getId()) &&
                (getStatus() < POStatusConst.FULFILLED.getId())) {
            POItem poItem = getItem(lineItem);
            int poItemType = poItem.getTypeID();

            if ((poItemType == POItemTypeConst.CREDIT_RETURN.getId()) ||
                    (poItemType == POItemTypeConst.MISC_CREDIT.getId())) {

                Integer partTypeID = partTypes.get(poItem.getPartID());
                PartTypeConst partType = partTypeID != null ? PartTypeConst.getConstant(partTypeID) : null;

                retValue = poItem.isFulfillable(partType);
            }
        }

        return retValue;
    }

    /**
     * Returns 0 when the line's part has no entry in partTypes, e.g. a line added without a part
     * record.
     */
    public int getItemPartType(int lineItem) {
        Integer i = partTypes.get(getItem(lineItem).getPartID());

        if (i != null) {
            return i.intValue();
        }

        return 0;
    }

    /**
     * Sum of line totals; under Australian accounting the summed line tax is added on top,
     * otherwise tax is left out.
     */
    public Money getTotalCost() {
        Money total = getSubTotal();

        if (AccountingModule.isAu()) {
            total = total.add(getTotalTax());
        }

        return total;
    }

    /**
     * Null entries in the list are skipped.
     */
    private Money getSubTotal() {
        Money total = Money.moneyZero;
        for (POItem poItem : poItems) {
            if (poItem != null) {
                total = total.add(poItem.getTotalCost());
            }
        }
        return total;
    }

    public Money getTotalTax() {
        Money total = Money.moneyZero;
        for (POItem poItem : poItems) {
            if (poItem != null) {
                total = total.add(poItem.getTotalTax());
            }
        }
        return total;
    }

    /**
     * Maps server error codes 11 and 2560 to fixed messages and leaves all others to ErrorHandler.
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

    /**
     * Sends the header, all lines and the queued deletions to updatePO, or to updateIssuePO when
     * issue is set, together with memo and custom fields when given. A reply with message type 102
     * is loaded back into po and the memo panel; any other reply becomes an Exception with the
     * mapped message, and a null reply leaves po unchanged. Every exception, including those
     * thrown here, is rewrapped with its message.
     */
    public static void save(PO po, boolean issue, MemoPanel memoPanel, ArrayList<CustomFieldDTO> customFields, EVEManager eveManager) throws Exception {
        String destination;
        if (issue) {
            destination = "updateIssuePO";
        } else {
            destination = "updatePO";
        }
        EVEvent event = eveManager.createRequest("Purchase Order", destination);

        try {
            // vendorName tracks the remit address attention line, set by setVendorAddress.
            if (po.getVendorName() != null) {
                po.getPoRecord().setRemitToName(po.getVendorName());
            }

            event.addObject("po", po.getPoRecord().getCore());
            event.addRecordList("poItems", po.getPoItems());
            event.addRecordList("poItemsDelete", po.getDeletedPOItems());
            po.getPoRecord().setUsername(eveManager.getUserCredentials().getUsername());
            if (memoPanel != null) {
                memoPanel.store(event);
            }
            if (customFields != null) {
                event.addObject(KeyConst.CUSTOM_FIELDS, customFields);
            }
            EVEvent response = eveManager.sendAndWait(event);
            if (response != null) {
                if (response.getMessageType() == 102) {
                    po.load(response);
                    if (memoPanel != null) {
                        memoPanel.load(response);
                    }
                } else {
                    String message = getErrorMessage(response);
                    throw new Exception(message);
                }
            }

            //Update the default PO number if BOTH the PO number on the Server
            //changed from the default and the default contains a digit.
            if (po.getOrgPONumber() != null &&
                    !po.getNumber().equals(po.getOrgPONumber()) &&
                    com.peldatec.util.Util.hasDigitGroup(po.getNumber())) {
                // The incremented saved number is stored both on the server and as a JVM system
                // property; a failed reply here throws even though the PO itself was already
                // saved.
                event = eveManager.createRequest("Property", "setProperty");
                event.add("key", "Auto PO Number");
                String poNumber = com.peldatec.util.Util.incrementStr(po.getNumber());
                event.add("value", poNumber);
                response = eveManager.sendAndWait(event);
                if (response.getMessageType() == 102) {
                    System.setProperty("Auto PO Number", poNumber);
                } else {
                    String message = getErrorMessage(response);
                    throw new Exception(message);
                }

            }

        } catch (Exception e) {
            throw new Exception(e.getMessage(), e);
        }

    }

    /**
     * Needs an eveManager; asks the server to unissue this PO by ID, reloads the whole PO from the
     * reply and returns this PO. Error handling matches save.
     */
    public PO unissue() throws Exception {
        EVEvent request = eveManager.createRequest("Purchase Order", "unissuePO");
        request.add("po ID", getID());

        try {
            EVEvent response = eveManager.sendAndWait(request);
            if (response != null) {
                if (response.getMessageType() == 102) {
                    load(response);
                } else {
                    String message = getErrorMessage(response);
                    throw new Exception(message);
                }
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage(), e);
        }
        return this;
    }

    /**
     * Rebuilds the PO from a server reply: record, items and part types (empty when absent), an
     * empty deletion queue, and vendor cost rules that are null when the reply has none. The
     * address objects are then rebuilt from the record's flat remit and ship-to columns and
     * written back through the setters, so record and address objects agree.
     */
    public void load(EVEvent event) {
        //Note: We make sure everything is put back to where it once was

        setPoRecord((PORecord) event.getObject("po"));

        if (event.contains("poItems")) {
            ArrayList items = (ArrayList) event.getObject("poItems");
            setPoItems(items);

        } else {
            setPoItems(new ArrayList<>());
        }

        if (event.contains("partTypes")) {
            setPartTypes((HashMap) event.getObject("partTypes"));
        } else {
            setPartTypes(new HashMap<>());
        }

        deletedPOItems.clear();
        setVendorCostRules((ArrayList) event.getObject("vendorCostRules"));
        // Both address builders read state and country from the eveManager cache whenever those
        // IDs are positive, so a client manager must be set before loading such a record;
        // setVendorAddress also resets vendorName to the remit name.
        setVendorAddress(getVendorAddress(poRecord, eveManager), poRecord.getVendorContact());
        setCustomerAddress(getCustomerAddress(poRecord, eveManager), poRecord.getBuyer());
    }

    /**
     * Builds a SHIPPING address from the record's ship-to columns; an ID of 0 or less leaves state
     * or country unset.
     */
    private Address getCustomerAddress(PORecord poRecord, EVEManager eveManager) {
        Address address = FactoryAccounts.createAddress();

        address.setType(AddressTypeConst.SHIPPING);
        address.setAttn(poRecord.getShipToName());
        address.setStreet(poRecord.getShipToAddress());
        address.setCity(poRecord.getShipToCity());
        address.setZip(poRecord.getShipToZip());

        if (poRecord.getShipToStateID() > 0) {
            State state = (State) eveManager.getCacheFBData().getData(com.peldatec.eve.modules.logic.accounts.LogicAddress.SOURCE_STATE_LIST, poRecord.getShipToStateID());
            address.setState(state);
        }
        if (poRecord.getShipToCountryID() > 0) {
            Country country = (Country) eveManager.getCacheFBData().getData(com.peldatec.eve.modules.logic.accounts.LogicAddress.SOURCE_COUNTRY_LIST, poRecord.getShipToCountryID());
            address.setCountry(country);
        }

        return address;
    }

    /**
     * Same as getCustomerAddress but from the remit columns, producing a REMIT address.
     */
    private Address getVendorAddress(PORecord poRecord, EVEManager eveManager) {
        Address address = FactoryAccounts.createAddress();

        address.setType(AddressTypeConst.REMIT);
        address.setAttn(poRecord.getRemitToName());
        address.setStreet(poRecord.getRemitAddress());
        address.setCity(poRecord.getRemitCity());
        address.setZip(poRecord.getRemitZip());

        if (poRecord.getRemitStateID() > 0) {

            State state = (State) eveManager.getCacheFBData().getData(com.peldatec.eve.modules.logic.accounts.LogicAddress.SOURCE_STATE_LIST, poRecord.getRemitStateID());
            address.setState(state);
        }
        if (poRecord.getRemitCountryID() > 0) {
            Country country = (Country) eveManager.getCacheFBData().getData(com.peldatec.eve.modules.logic.accounts.LogicAddress.SOURCE_COUNTRY_LIST, poRecord.getRemitCountryID());
            address.setCountry(country);
        }

        return address;
    }

    public static PO loadPO(int poID, EVEManager manager) {
        return load(poID, null, manager);
    }

    public static PO load(String poNumber, EVEManager manager) {
        return load(-1, poNumber, manager);
    }


    /**
     * Asks the server for a PO by number when poNumber is not null, otherwise by ID. Returns null
     * when eveManager is null or any exception occurs, which is only printed.
     */
    public static PO load(int poID, String poNumber, EVEManager eveManager) {
        PO po = null;

        try {
            if (eveManager != null) {
                EVEvent event = eveManager.createRequest("Purchase Order", "getPODetails");
                if (poNumber != null) {
                    event.add("num", poNumber);
                } else {
                    event.add("po ID", poID);
                }
                EVEvent response = eveManager.sendAndWait(event);
                // Built with a null record and no manager so init fetches nothing from the server;
                // the record then comes from the reply.
                PO loaded = new PO(null,null);
                loaded.setEveManager(eveManager);
                loaded.load(response);
                po = loaded;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return po;
    }

    /**
     * Null only when the record is null.
     */
    public String getNumber() {
        if (poRecord != null) {
            return poRecord.getNum();
        } else {
            return null;
        }
    }

    public PORecord getPoRecord() {
        return poRecord;
    }

    public void setPoRecord(PORecord poRecord) {
        this.poRecord = poRecord;
    }

    public ArrayList<POItem> getPoItems() {
        return poItems;
    }

    public void setPoItems(ArrayList<POItem> poItems) {
        this.poItems = poItems;
    }

    public int getPoItemCount() {
        return this.poItems.size();
    }


    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorContact() {
        return poRecord.getVendorContact();
    }

    public Address getVendorAddress() {
        return addressVendor;
    }

    /**
     * Server-side vendor lookup through beans from the Spring context: copies the vendor's ID and
     * name, its default carrier only when the PO has none (carrier ID 0), its default remit
     * address, and its payment and ship terms, which always overwrite the current ones. Vendor
     * cost rules are not loaded on this path. A SQLException is printed and keeps whatever was set
     * before it.
     */
    public void setVendorID(int vendorID, ApplicationContext context) {
        try {
            VendorRecord vendor = (VendorRecord) VendorManager.getInstance(((EVETransactionManager) context.getBean(EVETransactionManager.class)).getDBManager()).
                    findByID(vendorID);

            getPoRecord().setVendorID(vendor.getID());
            setVendorName(vendor.getName());
            if (getPoRecord().getCarrierID() == 0) {
                getPoRecord().setCarrierID(vendor.getDefaultCarrierID());
            }

            final RepositoryAccounts repo = context.getBean(RepositoryAccounts.class);
            List<Address> addressList = repo.getAddressesByAccountID(vendor.getAccountID());
            // Picks the default address from the REMIT and MAIN_OFFICE types and forces its type
            // to REMIT; setVendorAddress then resets vendorName to that address's attention line.
            Address remitAddress = LogicAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);
            remitAddress.setType(AddressTypeConst.REMIT);
            setVendorAddress(remitAddress, poRecord.getVendorContact());
            getPoRecord().setPaymentTermsID(vendor.getDefaultPaymentTermsID());
            getPoRecord().setShipTermsID(vendor.getDefaultShipTermsID());


        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Client-side form of the lookup through the Vendor getVendorDetails request, which also loads
     * the vendor's cost rules. Without an eveManager it throws IllegalArgumentException; any other
     * exception is only printed.
     */
    public void setVendorID(int vendorID) {
        if (eveManager == null) {
            throw new IllegalArgumentException("Don't call this unless you are on the Client side with a valid EVEManager.");
        }

        try {
            EVEvent event = eveManager.createRequest("Vendor", "getVendorDetails");
            event.add("vendor ID", vendorID);
            event = eveManager.sendAndWait(event);

            VendorRecord vendor = new VendorRecord((RecordCore) event.getObject("vendor"));
            setVendorCostRules((ArrayList) event.getObject("vendorCostRules"));

            getPoRecord().setVendorID(vendor.getID());
            setVendorName(vendor.getName());
            if (getPoRecord().getCarrierID() == 0) {
                getPoRecord().setCarrierID(vendor.getDefaultCarrierID());
            }

            ArrayList<Address> vendorAddresses = (ArrayList<Address>) event.getObject(KeyConst.ADDRESS);

            Address remitAddress = LogicAddress.getDefaultAddressesByType(vendorAddresses, AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);
            remitAddress.setType(AddressTypeConst.REMIT);
            setVendorAddress(remitAddress, getPoRecord().getVendorContact());
            getPoRecord().setPaymentTermsID(vendor.getDefaultPaymentTermsID());
            getPoRecord().setShipTermsID(vendor.getDefaultShipTermsID());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the address and, when a record exists, copies its attention, street, city, state, zip
     * and country into the remit columns, writing 0 for a missing state or country. The address
     * must not be null while a record exists.
     */
    public void setVendorAddress(Address addressVendor, String vendorContact) {
        this.addressVendor = addressVendor;

        if (poRecord != null) {
            this.poRecord.setVendorContact(vendorContact);

            poRecord.setRemitToName(addressVendor.getAttn());
            poRecord.setRemitAddress(addressVendor.getStreet());
            poRecord.setRemitCity(addressVendor.getCity());

            if (addressVendor.getState() != null) {
                poRecord.setRemitStateID(addressVendor.getState().getId());
            } else {
                poRecord.setRemitStateID(0);
            }

            poRecord.setRemitZip(addressVendor.getZip());

            if (addressVendor.getCountry() != null) {
                poRecord.setRemitCountryID(addressVendor.getCountry().getId());
            } else {
                poRecord.setRemitCountryID(0);
            }

            // A name set earlier by setVendorID is replaced here when the address carries a
            // different attention line.
            setVendorName(addressVendor.getAttn());
        }
    }

    public String getBuyer() {
        return poRecord.getBuyer();
    }

    public Address getCustomerAddress() {
        return addressCustomer;
    }

    /**
     * Fills the ship-to columns from a customer and one of its addresses, using the customer name
     * as ship-to name and the first contact on the address as buyer, or an empty buyer when there
     * are no contacts. The addressCustomer field is left unchanged.
     */
    public void setCustomer(Customer customer, Address address) {
        if (poRecord != null) {
            poRecord.setShipToName(customer.getName());

            List<AddressInformation> contacts =  address.getAddressInformationList();
            if (contacts == null || contacts.isEmpty()) {
                poRecord.setBuyer("");
            } else {
                poRecord.setBuyer(contacts.get(0).getName());
            }

            poRecord.setShipToAddress(address.getStreet());
            poRecord.setShipToCity(address.getCity());

            if (address.getState() != null) {
                poRecord.setShipToStateID(address.getState().getId());
            } else {
                poRecord.setShipToStateID(0);
            }

            poRecord.setShipToZip(address.getZip());

            if (address.getCountry() != null) {
                poRecord.setShipToCountryID(address.getCountry().getId());
            } else {
                poRecord.setShipToCountryID(0);
            }
        }
    }

    /**
     * Stores the ship-to address and copies it with the buyer into the ship-to columns, writing 0
     * for a missing state or country.
     */
    public void setCustomerAddress(Address addressCustomer, String buyer) {
        this.addressCustomer = addressCustomer;

        if (poRecord != null) {

            poRecord.setShipToName(addressCustomer.getAttn());
            poRecord.setBuyer(buyer);
            poRecord.setShipToAddress(addressCustomer.getStreet());
            poRecord.setShipToCity(addressCustomer.getCity());

            if (addressCustomer.getState() != null) {
                poRecord.setShipToStateID(addressCustomer.getState().getId());
            } else {
                poRecord.setShipToStateID(0);
            }

            poRecord.setShipToZip(addressCustomer.getZip());

            if (addressCustomer.getCountry() != null) {
                poRecord.setShipToCountryID(addressCustomer.getCountry().getId());
            } else {
                poRecord.setShipToCountryID(0);
            }
        }
    }


    /**
     * For revision 3 the result is the formatted last-modified date followed by " Rev: 3".
     */
    public String getRevisionString() {
        return com.peldatec.util.Util.format(poRecord.getDateLastModified()) + " Rev: " + poRecord.getRevisionNum();
    }

    public void setEveManager(EVEManager eveManager) {
        this.eveManager = eveManager;
    }

    public ArrayList getDeletedPOItems() {
        return deletedPOItems;
    }

    public void setDeletedPOItems(ArrayList deletedPOItems) {
        this.deletedPOItems = deletedPOItems;
    }

    public HashMap<Integer, Integer> getPartTypes() {
        return partTypes;
    }

    public void setPartTypes(HashMap<Integer, Integer> partTypes) {
        this.partTypes = partTypes;
    }

    /**
     * Creates a line for this PO without adding it. With a client manager POItem's manager
     * constructor builds it; with only a database manager it starts as an ENTERED PURCHASE line in
     * EACH; with neither it returns null. The scheduled date is the first ship date, or now when
     * that is null, and the class ID comes from the header.
     */
    public POItem createPOItem() {
        POItem poItem;
        if (eveManager != null) {
            poItem = new POItem(eveManager, this);
        } else {
            if (dbManager == null) {
                return null;
            }
            poItem = new POItem(this);

            poItem.setStatusID(POItemStatusConst.ENTERED.getId());
            poItem.setUOMID(UOMConst.EACH.getId());

            poItem.setTypeID(POItemTypeConst.PURCHASE.getId());
        }
        poItem.setPOID(this.getID());
        if (this.getDateFirstShip() != null) {
            poItem.setDateScheduledFulfillment(this.getDateFirstShip());
        } else {
            poItem.setDateScheduledFulfillment(new Date());
        }
        poItem.setQbClassID(this.getQbClassID());
        return poItem;
    }

    /**
     * Creates a line for a part without adding it. The manager's runtime type picks the database
     * or client path and is stored on the PO for later calls. The UOM comes from the vendor
     * lead-time data when found. Returns null for LABOR or OVERHEAD parts.
     */
    public POItem createPOItem(int partID, Object manager) {
        POItem poItem;
        if (manager instanceof DBManager) {
            poItem = new POItem(this);
            poItem.setPartID(partID, (DBManager) manager);
            this.dbManager = (DBManager) manager;
        } else {
            poItem = new POItem((EVEManager) manager, this);
            poItem.setPartID(partID);
            this.eveManager = (EVEManager) manager;
        }

        VendorPartHelper vph = VendorPartHelper.getLeadTime(poItem.getVendorPartList(), this.getVendorID(), partID);
        if (vph != null) {
            poItem.setUOMID(vph.getUOMID());
        }

        poItem.setVendorID(this.getVendorID());

        // Without a first ship date the vendor lead time counts from today, e.g. a lead time of 5
        // schedules the line five days ahead; with no vendor data it is today.
        if (this.poRecord.getDateFirstShip() != null) {
            poItem.setDateScheduledFulfillment(this.poRecord.getDateFirstShip());
        } else {
            //If we do not have a date, we add the LeadTime to a date...
            if (vph != null) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, vph.getLeadTime());
                poItem.setDateScheduledFulfillment(c.getTime());
            } else {
                poItem.setDateScheduledFulfillment(new Date());
            }
        }


        //Re-calculate the totals in case the UOMID has changed.
        try {
            poItem.recalculateTotals();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty vendor part number falls back to the part's own number.
        String vpn = poItem.getVendorPartNum();
        if (vpn == null || vpn.equals("")) {
            vpn = poItem.getPartNum();
        }

        poItem.setVendorPartNum(vpn);
        poItem.setQbClassID(this.poRecord.getQbClassID());

        // SHIPPING parts become SHIPPING lines costed at the part's standard cost.
        PartRecord partRecord = poItem.getPartRecord();
        if (partRecord != null) {
            if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
                poItem.setTypeID(POItemTypeConst.SHIPPING.getId());
            }

            if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
                poItem.setUnitCost(partRecord.getStdCost());
            }
            // we don't allow Labor or Overhead to be ordered on POs....
            if ((partRecord.getTypeID() == PartTypeConst.LABOR.getId()) || (partRecord.getTypeID() == PartTypeConst.OVERHEAD.getId())) {
                return null;
            }
        }
        return poItem;
    }

    /**
     * For each line, takes the best-priced vendor-part row for the PO's vendor, the part and the
     * UOM, and copies its last cost, UOM and vendor part number; lines with no match keep their
     * values.
     */
    public void updateItems() {
        for (POItem poItem : poItems) {
            VendorPartHelper vph;
            vph = VendorPartHelper.getBestPrice(poItem.getVendorPartList(), this.getVendorID(), poItem.getPartID(), poItem.getUOMID());
            if (vph != null) {
                poItem.setUnitCost(vph.getLastCost());
                poItem.setUOMID(vph.getUOMID());
                poItem.setVendorPartNum(vph.getVendorPartNum());
            }
        }
    }

    /**
     * Applies the same tax-rate search to every line.
     */
    public void updateItemsTax(final TaxRateSearch taxRateSearch) {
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

    /**
     * IDs of 0 or less become 1, e.g. setQbClassID(-4) stores 1.
     */
    public void setQbClassID(int id) {
        if (id <= 0) {
            id = 1;
        }

        poRecord.setQbClassID(id);
    }

    public int getQbClassID() {
        return poRecord.getQbClassID();
    }


    public java.util.Date getDateFirstShip() {
        return poRecord.getDateFirstShip();
    }

    public int getVendorID() {
        return poRecord.getVendorID();
    }

    public void setLocationGroupID(int id) {
        poRecord.setLocationGroupID(id);
    }

    /**
     * Turns reorder-report rows into new client POs. A new PO starts whenever a row's vendor ID
     * differs from the previous row's, so rows must be grouped by vendor; the same vendor in two
     * separate runs gets two POs. Throws when manager or poInfo is null; an empty collection gives
     * an empty list.
     */
    public static ArrayList<PO> createPOs(Collection<IReorderReportDTO> poInfo, EVEManager manager, int locationGroupID) {
        ArrayList<PO> pos = new ArrayList<>();

        if ((manager != null) && (poInfo != null)) {
            int lastVendorID = 0;
            POItem poItem;
            PO po = null;
            Iterator<IReorderReportDTO> iter = poInfo.iterator();
            int lgID;
            int localLGID = locationGroupID;

            // Fallback location group when the argument is 0 or less: the client property
            // lastLGID, default "1"; a value that is not a number is ignored and the argument
            // stays.
            if (localLGID <= 0) {
                try {
                    localLGID = Integer.parseInt(ClientProperties.getProperty("lastLGID", "1"));
                } catch (Exception e) {

                }
            }

            while (iter.hasNext()) {
                IReorderReportDTO reorderReportDTO = (IReorderReportDTO) iter.next();

                // The finished PO is added before a new one starts; the check on 0 skips this for
                // the first row.
                if (reorderReportDTO.getVendorID() != lastVendorID) {
                    if (lastVendorID != 0) {
                        pos.add(po);
                    }

                    lastVendorID = reorderReportDTO.getVendorID();
                    po = new PO(manager);
                    po.setVendorID(lastVendorID);
                    // The first row's location group is used for the whole PO; e.g. with an
                    // argument of 0, lastLGID of 3 and a row group of 0, the PO gets group 3.
                    lgID = reorderReportDTO.getLocationGroupID();

                    if (lgID <= 0) {
                        lgID = localLGID;
                    }

                    po.setLocationGroupID(lgID);
                }

                assert po != null;
                poItem = po.createPOItem(reorderReportDTO.getPartID(), manager);
                // The reorder UOM replaces the one chosen in createPOItem.
                poItem.setUOMID(reorderReportDTO.getReorderUOMID());

                poItem.recalculateVendorPrice();

                Quantity quantity = reorderReportDTO.getReorderQty();
                // When the item has no UOM it is looked up in UOMModule; an unknown ID throws
                // IllegalArgumentException.
                UOM uom = poItem.getUOM();
                if (uom == null) {
                    uom = UOMModule.getUOM(poItem.getUOMID());
                    if (uom == null) {
                        throw new IllegalArgumentException("Unable to find UOM ID: " + poItem.getUOMID());
                    } else {
                        poItem.setUOM(uom);
                    }
                }

                // For whole-number UOMs a fractional reorder quantity such as 2.4 is rounded with
                // Quantity.round.
                if (uom.isIntegral()) {
                    if (quantity.isIntegral() == false) {
                        quantity = quantity.round();
                    }
                }

                poItem.setQuantity(quantity);


                // Loads the part record when the item has none, from the database or through
                // InvBusinessLogic depending on the manager type.
                if (poItem.getPartRecord() == null) {
                    try {
                        PartRecord partRecord;
                        if (manager instanceof DBManager) {
                            partRecord = (PartRecord) PartManager.getInstance((DBManager) manager).findByID(poItem.getPartID());
                        } else {
                            partRecord = new InvBusinessLogic(manager).sendGetPartRecord(poItem.getPartID());
                        }
                        poItem.setPartRecord(partRecord);
                    } catch (SQLException e) {
                        throw new IllegalArgumentException("Unable to find UOM ID: " + poItem.getUOMID(), e);
                    }
                }

                poItem.setNote(reorderReportDTO.getNote());

                // addItem gives the item its line number and a negative temporary ID.
                po.addItem(poItem);
            }

            if (lastVendorID != 0) {
                pos.add(po);
            }
        } else {
            throw new IllegalArgumentException("Manager or poInfo is null.");
        }

        return pos;
    }

    public void setNumber(String poNumber) {
        poRecord.setNum(poNumber);
    }

    /**
     * Adds weight times quantity for each line whose part is INVENTORY, INTERNAL_USE or CAPITAL,
     * in the weight UOM of the first such part. Other weights are converted into that UOM, and
     * each line quantity is first converted from the line UOM to the part's own UOM. If the first
     * part weighs 2 and its line orders 3 in the part's UOM, it adds 6. Throws FBException naming
     * both UOMs when a weight cannot be converted.
     */
    public Quantity getTotalWeight() throws FBException {
        //We can never have more than one UOM, however, we need to know if we have
        //colliding UOMs, therefore we set a position value to the WeightUOMID of the first part record
        //and if it changes during the iteration, it is not valid.
        //Initialize to a value that is impossible so we know it is the first object.
        Quantity total = Quantity.quantityZero;
        int firstUOMID = -1;

        for (POItem poItem : poItems) {
            if (poItem.getPartRecord() != null) {
                PartTypeConst partTypeID = PartTypeConst.getConstant(poItem.getPartRecord().getTypeID());
                if (partTypeID == PartTypeConst.INVENTORY || partTypeID == PartTypeConst.INTERNAL_USE || partTypeID == PartTypeConst.CAPITAL) {
                    if (firstUOMID == -1) {
                        firstUOMID = poItem.getPartRecord().getWeightUOMID();
                    }
                    Quantity weight = poItem.getPartRecord().getWeight();
                    Quantity wtQty = poItem.getQtyToFulfill();

                    if (poItem.getPartRecord().getWeightUOMID() != firstUOMID) {
                        if (eveManager != null) {
                            weight = UOMUtil.convertQty(eveManager, weight, poItem.getPartRecord().getWeightUOMID(), firstUOMID, true);
                        } else {
                            weight = UOMModule.convertQty(weight, poItem.getPartRecord().getWeightUOMID(), firstUOMID);
                        }
                        // UOM names come from the server with an eveManager, or from UOMManager
                        // otherwise; a failed database lookup leaves them empty.
                        if (weight == null) {
                            String fromUOMName = "";
                            String toUOMName = "";
                            if (eveManager != null) {
                                fromUOMName = UOMUtil.getUOMNames(eveManager, poItem.getPartRecord().getWeightUOMID());
                                toUOMName = UOMUtil.getUOMNames(eveManager, firstUOMID);
                            } else {
                                UOMManager uomManager = UOMManager.getInstance(dbManager);
                                UOMRecord uomRecord;

                                try {
                                    uomRecord = (UOMRecord) uomManager.findByID(poItem.getPartRecord().getWeightUOMID());
                                    fromUOMName = uomRecord.getName();
                                    uomRecord = (UOMRecord) uomManager.findByID(firstUOMID);
                                    toUOMName = uomRecord.getName();
                                } catch (SQLException e) {

                                }
                            }
                            throw new FBException("No conversion rule from '" + fromUOMName + "' into '" + toUOMName + "'");
                        }
                    }

                    if (poItem.getUOMID() != poItem.getPartRecord().getUomID()) {
                        if (eveManager != null) {
                            wtQty = UOMUtil.convertQty(eveManager, wtQty, poItem.getUOMID(), poItem.getPartRecord().getUomID());
                        } else {
                            wtQty = UOMModule.convertQty(wtQty, poItem.getUOMID(), poItem.getPartRecord().getUomID());
                        }
                    }

                    weight = weight.multiply(wtQty);
                    total = total.add(weight);
                }
            }
        }

        // With no weighed lines the result is zero with UOM ID 1.
        if (firstUOMID == -1) {
            firstUOMID = 1;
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
     * Copies only the rate's ID and name onto the header; lines are updated separately through
     * updateItemsTax.
     */
    public void setTax(final TaxRateSearch taxRate) {
        poRecord.setTaxRateID(taxRate.getId());
        poRecord.setTaxRateName(taxRate.getName());
    }
}
