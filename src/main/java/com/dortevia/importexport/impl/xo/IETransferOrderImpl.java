/*
 * Converts transfer orders between lists of string rows and the order model, in both directions.
 * On import, doImport builds the order header (with one "CF-" column per custom field) and the
 * item header, and passes them to the base class. importRow then handles one "TO" row: it checks
 * and fills a new order, reads the following "Item" rows through buildLineItem, and saves the
 * order through logicTransferOrder. On export, doExport writes the order header row and the item
 * header row first, then each order row followed by its item rows, which is the grouping importRow
 * reads. The injected logic services and the repositories inherited from IEBaseImpl are shared by
 * both directions.
 */
package com.dortevia.importexport.impl.xo;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicTransferOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.orders.TransferOrderImpl;
import com.dortevia.fbo.impl.orders.TransferOrderItemImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;
import com.dortevia.util.FbiException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The two annotations register this one class as both the transfer order importer and the transfer
 * order exporter; repositories such as getXoRepository and getCarrierRepository come from
 * IEBaseImpl.
 */
@FishbowlImport(name = "ImportTransferOrder")
@FishbowlExport(name = "ExportTransferOrder")
public class IETransferOrderImpl extends IEBaseImpl {

    /**
     * First column of both row layouts; its value, ORDER_FLAG or ITEM_FLAG, tells importRow
     * whether a row starts a new order or adds a line to the current one.
     */
    public static final String COL_FLAG = "Flag";
    /**
     * Appears in both layouts: on an order row it sets the order's scheduled date, and on an item
     * row it sets that line's scheduled date.
     */
    public static final String COL_FULFILLMENT_DATE = "FulfillmentDate";
    /**
     * Also shared by both layouts, so an order row and an item row each carry their own note.
     */
    public static final String COL_NOTE = "Note";

    //Transfer Order Header Columns
    public static final String COL_ORDER_NUMBER = "TONum";
    /**
     * Compared case-insensitively with the PUTAWAY, MOVE and SHIP constant names; importRow
     * rejects any other value.
     */
    public static final String COL_ORDER_TYPE = "TOType";
    /**
     * Holds the numeric status id; import accepts only the ENTERED or ISSUED id and treats an
     * empty value as ENTERED.
     */
    public static final String COL_ORDER_STATUS = "Status";
    public static final String COL_ORDER_FROM_LOCATION_GROUP = "FromLocationGroup";
    /**
     * Read only for putaway orders, where the name is looked up inside the from location group.
     */
    public static final String COL_ORDER_FROM_LOCATION = "FromLocation";
    /**
     * The From and To address columns are checked only when the type is SHIP; other types ignore
     * them on import.
     */
    public static final String COL_ORDER_FROM_ADDRESS_NAME = "FromAddressName";
    public static final String COL_ORDER_FROM_ADDRESS_STREET = "FromAddressStreet";
    public static final String COL_ORDER_FROM_ADDRESS_CITY = "FromAddressCity";
    public static final String COL_ORDER_FROM_ADDRESS_STATE = "FromAddressState";
    public static final String COL_ORDER_FROM_ADDRESS_ZIP = "FromAddressZip";
    public static final String COL_ORDER_FROM_ADDRESS_COUNTRY = "FromAddressCountry";
    public static final String COL_ORDER_TO_LOCATION_GROUP = "ToLocationGroup";
    public static final String COL_ORDER_TO_ADDRESS_NAME = "ToAddressName";
    public static final String COL_ORDER_TO_ADDRESS_STREET = "ToAddressStreet";
    public static final String COL_ORDER_TO_ADDRESS_CITY = "ToAddressCity";
    public static final String COL_ORDER_TO_ADDRESS_STATE = "ToAddressState";
    public static final String COL_ORDER_TO_ADDRESS_ZIP = "ToAddressZip";
    public static final String COL_ORDER_TO_ADDRESS_COUNTRY = "ToAddressCountry";
    /**
     * Parsed with Boolean.parseBoolean, so only a case-insensitive "true" gives true; empty or any
     * other text means false.
     */
    public static final String COL_ORDER_OWNER_IS_FROM = "OwnerIsFrom";
    /**
     * CreatedDate and IssuedDate are written on export but not read on import, which stamps the
     * creation time itself and sets the issued date to now for issued orders.
     */
    public static final String COL_ORDER_CREATED_DATE = "CreatedDate";
    public static final String COL_ORDER_ISSUED_DATE = "IssuedDate";
    public static final String COL_ORDER_COMPLETED_DATE = "CompletedDate";
    public static final String COL_ORDER_CONFIRMED_DATE = "ConfirmedDate";
    /**
     * Required on import for every order type; the name must match an existing carrier.
     */
    public static final String COL_ORDER_CARRIER_NAME = "CarrierName";
    /**
     * Optional; matched first by service name and then by service code, both within the carrier
     * found from CarrierName.
     */
    public static final String COL_ORDER_CARRIER_SERVICE = "CarrierService";

    //Transfer Order Line Columns
    public static final String COL_ITEM_PART_NUMBER = "PartNumber";
    /**
     * Must parse to a quantity greater than zero, or the line is rejected.
     */
    public static final String COL_ITEM_PART_QUANTITY = "PartQuantity";
    /**
     * A UOM code that must exist, be active, and be the part's default UOM or have a conversion to
     * it.
     */
    public static final String COL_ITEM_UOM = "UOM";


    /**
     * Both flags are compared case-insensitively, so "to" and "ITEM" are accepted as well.
     */
    public static final String ORDER_FLAG = "TO";
    public static final String ITEM_FLAG = "Item";

    /**
     * Column order of an order row; doImport, doExport and getDefaultHeader each append the
     * "CF-<name>" custom field columns to a copy of this list.
     */
    public static final String[] DEFAULT_ORDER_HEADER = new String[]{
            COL_FLAG,
            COL_ORDER_NUMBER,
            COL_ORDER_TYPE,
            COL_ORDER_STATUS,
            COL_ORDER_FROM_LOCATION_GROUP,
            COL_ORDER_FROM_LOCATION,
            COL_ORDER_FROM_ADDRESS_NAME,
            COL_ORDER_FROM_ADDRESS_STREET,
            COL_ORDER_FROM_ADDRESS_CITY,
            COL_ORDER_FROM_ADDRESS_STATE,
            COL_ORDER_FROM_ADDRESS_ZIP,
            COL_ORDER_FROM_ADDRESS_COUNTRY,
            COL_ORDER_TO_LOCATION_GROUP,
            COL_ORDER_TO_ADDRESS_NAME,
            COL_ORDER_TO_ADDRESS_STREET,
            COL_ORDER_TO_ADDRESS_CITY,
            COL_ORDER_TO_ADDRESS_STATE,
            COL_ORDER_TO_ADDRESS_ZIP,
            COL_ORDER_TO_ADDRESS_COUNTRY,
            COL_ORDER_OWNER_IS_FROM,
            COL_ORDER_CREATED_DATE,
            COL_ORDER_ISSUED_DATE,
            COL_ORDER_COMPLETED_DATE,
            COL_FULFILLMENT_DATE,
            COL_ORDER_CONFIRMED_DATE,
            COL_ORDER_CARRIER_NAME,
            COL_ORDER_CARRIER_SERVICE,
            COL_NOTE,
    };

    /**
     * Column order of an item row; no custom field columns are ever added to it.
     */
    public static final String[] DEFAULT_ITEM_HEADER = new String[]{
            COL_FLAG,
            COL_ITEM_PART_NUMBER,
            COL_ITEM_PART_QUANTITY,
            COL_ITEM_UOM,
            COL_FULFILLMENT_DATE,
            COL_NOTE,
    };

    /**
     * Returned as the instruction file for both import and export.
     */
    protected static final String INSTRUCTION_FILE = "/importexport/xo/ieTransferOrder.html";

    private static final String DEFAULT_EXPORT_FILENAME = "TransferOrder.csv";
    private static final String EXPORT_DESCRIPTION = "Export a Transfer Order.";
    private static final String IMPORT_DESCRIPTION = "Import Transfer Orders.";

    /**
     * Export uses it through IEUtil to turn stored state and country ids back into text.
     */
    @Autowired
    private LogicAddress logicAddress;
    /**
     * Export uses it to find a location from the number of the order's main location tag.
     */
    @Autowired
    private LogicLocation logicLocation;
    /**
     * Saves each order after all of its item rows have been read.
     */
    @Autowired
    private LogicTransferOrder logicTransferOrder;
    /**
     * Supplies the next auto-assigned order number when TONum is empty.
     */
    @Autowired
    private LogicSysProperties logicSysProperties;
    /**
     * Resolves location groups by name and location tags by location id; it is read through
     * getObjectManager and can be replaced with setObjectManager.
     */
    @Autowired
    private ObjectManager objectManager;

    /**
     * Hands the export file name, the two descriptions and the instruction path to the base class.
     */
    public IETransferOrderImpl() {
        super(DEFAULT_EXPORT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILE);
    }

    /**
     * Used by doExport when it converts state and country ids.
     */
    public LogicAddress getLogicAddress() {
        return logicAddress;
    }

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * Replaces the manager that importRow reads through getObjectManager.
     */
    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * Custom field columns go only on the order header, and the same custom field list is passed
     * on so importRow can map the "CF-" values onto the order.
     */
    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine)
            throws FBException {
        // getOrderHeader returns a new mutable list, so appending custom field columns leaves
        // DEFAULT_ORDER_HEADER unchanged.
        List<String> xoHeaderList = getOrderHeader();
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.XO.getId(), true);
        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            xoHeaderList.add("CF-" + customFieldFpo.getName());
        }
        return doImportIterator(data, args, COL_FLAG, xoHeaderList.toArray(new String[0]),
                getItemHeader().toArray(new String[0]), customFieldFpoList, commitEachLine);
    }

    /**
     * Import is treated per row
     *
     * @param data Iterator over the rows; the item rows following the order row are consumed
     *             until the next order row is reached.
     * @throws FBException
     */
    @Override
    public void importRow(ListIterator<StringRowData> data, StringRowData stringRowData, Map arguments,
                          StringRowData columnNames, List<CustomFieldFpo> customFields) throws FBException {

        // Every row given to importRow must be an order row, so a file whose first data row is an
        // item row fails here.
        if (!ORDER_FLAG.equalsIgnoreCase(stringRowData.get(COL_FLAG))) {
            throw new FBException("Expected flag '" + ORDER_FLAG + "', but found '" + stringRowData.get(COL_FLAG) + "'");
        }

        //Create the transfer order
        int orderLineNum = 0;
        // Both dates start as now; a non-empty FulfillmentDate later overwrites the scheduled
        // date.
        TransferOrder transferOrder = new TransferOrderImpl();
        transferOrder.setDateCreated(new Date());
        transferOrder.setDateScheduled(new Date());

        // Set the transfer order number, if one is not supplied in the file, it gets
        // the next value set up in Settings.
        if (Util.isEmpty(stringRowData.get(COL_ORDER_NUMBER))) {
            // The property call gives the next auto number; a null result ends the row with the
            // message that tells the user to turn on auto-assign or add TONum to the file.
            String nextOrderNumber = logicSysProperties.getIncProperty(SystemPropertyConst.TO_AUTO_NUMBER.getName());
            if (nextOrderNumber == null) {
                throw new FBException(
                        "TO does not have a TO Number.  Please turn on the auto-assign TO Number option " +
                                "in the Transfer Order Module Options or modify the import file.");
            }
            transferOrder.setTransferOrderNum(nextOrderNumber);
        } else {
            // The number is trimmed before the uniqueness check, so " 1001 " and "1001" count as
            // the same number.
            transferOrder.setTransferOrderNum(stringRowData.get(COL_ORDER_NUMBER).trim());
            if (!getXoRepository().isXONumUnique(transferOrder.getID(), transferOrder.getTransferOrderNum())) {
                throw new FBException("Duplicate Order Number: " + transferOrder.getTransferOrderNum());
            }
        }

        // The order's user name comes from the cached user list, keyed by the id of the module's
        // current user.
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
        transferOrder.setUserName(sysUserFpo.getUserName());

        // Set the transfer order status
        if (Util.isEmpty(stringRowData.get(COL_ORDER_STATUS))) {
            transferOrder.setStatusID(TOStatusConst.ENTERED.getId());
        } else {
            // Only two ids are accepted here: ENTERED, or ISSUED, which also stamps DateIssued
            // with now; any other id, even a valid status, aborts the row.
            int status = stringRowData.getInteger(COL_ORDER_STATUS);
            if (!(status == TOStatusConst.ENTERED.getId() || status == TOStatusConst.ISSUED.getId())) {
                throw new FBException("Only orders with a status of entered or issued may be imported.");
            } else {
                transferOrder.setStatusID(status);
                if (status == TOStatusConst.ISSUED.getId()) {
                    transferOrder.setDateIssued(new Date());
                }
            }
        }

        // Set from Location Group
        LocationGroup fromLocationGroup;
        try {
            // Any lookup failure is rethrown as FBException naming the group; the group is kept in
            // a local because the putaway branch needs its id.
            fromLocationGroup = getObjectManager().getLocationGroup(stringRowData.get(COL_ORDER_FROM_LOCATION_GROUP));
            transferOrder.setShipFromLG(fromLocationGroup);
        } catch (Exception e) {
            throw new FBException("Unknown ship from Location Group: " +
                    stringRowData.get(COL_ORDER_FROM_LOCATION_GROUP) + " - " + e.getMessage());
        }

        // Set To Location Group
        try {
            // The to group is needed only on the order, so it is not kept outside the try block.
            LocationGroup toLocationGroup = getObjectManager().getLocationGroup(stringRowData.get(COL_ORDER_TO_LOCATION_GROUP));
            transferOrder.setShipToLG(toLocationGroup);
        } catch (Exception e) {
            throw new FBException("Unknown ship to Location Group: " +
                    stringRowData.get(COL_ORDER_TO_LOCATION_GROUP));
        }

        //Set the transfer order type
        if (TOTypeConst.PUTAWAY.getName().equalsIgnoreCase(stringRowData.get(COL_ORDER_TYPE))) {
            // A putaway needs a from location; its tag becomes the order's main location tag, and
            // an empty name or a name not in the from group aborts the row.
            transferOrder.setTypeID(TOTypeConst.PUTAWAY.getId());
            String locationName = stringRowData.get(COL_ORDER_FROM_LOCATION);
            if (!Util.isEmpty(locationName)) {
                // The lookup is limited to the from group's id, so a location with the same name
                // in another group is not matched.
                LocationFpo locationFpo = getLocationRepository().findByNameLocationGroupId(locationName, fromLocationGroup.getId());
                if (locationFpo == null) {
                    throw new FBException("Unknown ship from location: " + locationName);
                }
                Tag locationTag = getObjectManager().getLocationTag(locationFpo.getId());
                transferOrder.setMainLocaitonTag(locationTag);
            } else {
                throw new FBException("A from location must be set for a putaway order.");
            }
        } else if (TOTypeConst.MOVE.getName().equalsIgnoreCase(stringRowData.get(COL_ORDER_TYPE))) {
            // A move order needs no addresses and no location.
            transferOrder.setTypeID(TOTypeConst.MOVE.getId());
        } else if (TOTypeConst.SHIP.getName().equalsIgnoreCase(stringRowData.get(COL_ORDER_TYPE))) {
            transferOrder.setTypeID(TOTypeConst.SHIP.getId());
            // The from address is checked first, so when both addresses have gaps the from address
            // error is the one reported.
            setFromAddress(transferOrder, stringRowData);
            setToAddress(transferOrder, stringRowData);

        } else {
            // The error echoes the raw TOType text so the user can see the value that did not
            // match.
            throw new FBException("Unknown order type: " + stringRowData.getString(COL_ORDER_TYPE));
        }

        // Parsed from OwnerIsFrom, which defaults to false.
        transferOrder.setOwner(Boolean.parseBoolean(stringRowData.get(COL_ORDER_OWNER_IS_FROM)));

        // The carrier check applies to every order type, including move and putaway.
        if (Util.isEmpty(stringRowData.get(COL_ORDER_CARRIER_NAME))) {
            throw new FBException("Carrier Name is Required");
        }
        CarrierFpo carrier = getCarrierRepository().findByName(stringRowData.get(COL_ORDER_CARRIER_NAME));
        if (carrier == null) {
            throw new FBException("Unknown Carrier Name");
        }
        transferOrder.setCarrierID(carrier.getId());
        if(!Util.isEmpty(stringRowData.get(COL_ORDER_CARRIER_SERVICE))){
            // Tries the service name first and then the code; for example, a value that equals a
            // service's code but no service's name is found by the second lookup.
            CarrierServiceFpo carrierService = getCarrierServiceRepository().findByName(carrier.getId(), stringRowData.get(COL_ORDER_CARRIER_SERVICE));
            if(carrierService == null){
                carrierService = getCarrierServiceRepository().findByCode(carrier.getId(), stringRowData.get(COL_ORDER_CARRIER_SERVICE));
            }
            if(carrierService == null){
                throw new FBException("Unknown carrier service for carrier: " + stringRowData.get(COL_ORDER_CARRIER_SERVICE));
            }
            transferOrder.setCarrierServiceId(carrierService.getId());
        }
        // Completed and confirmed dates are set only when the column is non-empty, so empty cells
        // leave them unset rather than failing to parse.
        if (!Util.isEmpty(stringRowData.get(COL_ORDER_COMPLETED_DATE))) {
            transferOrder.setDateFinished(stringRowData.getDate(COL_ORDER_COMPLETED_DATE));
        }
        if (!Util.isEmpty(stringRowData.get(COL_ORDER_CONFIRMED_DATE))) {
            transferOrder.setDateConfirmed(stringRowData.getDate(COL_ORDER_CONFIRMED_DATE));
        }
        // Overrides the default scheduled date of now that was set when the order was created.
        if (!Util.isEmpty(stringRowData.get(COL_FULFILLMENT_DATE))) {
            transferOrder.setDateScheduled(stringRowData.getDate(COL_FULFILLMENT_DATE));
        }
        transferOrder.setNote(stringRowData.get(COL_NOTE));
        // Custom field values from the row are merged into the order's existing map.
        transferOrder.setCustomFieldMap(IEUtil.getCustomFields(customFields, stringRowData, transferOrder.getCustomFieldMap()));
        // Rows after the order row are consumed here until another order row or the end of the
        // data.
        while (data.hasNext()) {
            StringRowData itemData = data.next();
            // Applies the column names passed in by the caller so the item row's cells can be read
            // by name.
            itemData.setColumnNames(columnNames);
            // The next order row ends this order: the order is saved and previous() steps the
            // iterator back one row so the caller's next next() returns that order row. For rows
            // TO, Item, Item, TO, the order is saved with two lines and the second TO is read
            // again by the caller.
            if (ORDER_FLAG.equalsIgnoreCase(itemData.get(COL_FLAG))) {
                // An order row followed directly by another order row has no lines and is
                // rejected.
                if (orderLineNum == 0) {
                    throw new FBException("Transfer orders require items.");
                }
                logicTransferOrder.saveTo(transferOrder);
                data.previous();
                return;
            } else if (ITEM_FLAG.equalsIgnoreCase(itemData.get(COL_FLAG))) {
                // The count goes in and comes back incremented, so lines are numbered 1, 2, 3 in
                // file order.
                orderLineNum = buildLineItem(transferOrder, itemData, orderLineNum);
            } else {
                // Any flag other than order or item stops the import at this row.
                throw new FBException("Unknown Flag Type: " + itemData.get(0));
            }
        }

        // The last order in the file ends at the end of the data, so the same line check and save
        // are repeated here.
        if (orderLineNum == 0) {
            throw new FBException("Transfer orders require items.");
        }
        logicTransferOrder.saveTo(transferOrder);
    }

    /**
     * Builds one order line from an item row, adds it to the order and returns the new line count;
     * it also increments the inherited lineNumber counter.
     */
    private int buildLineItem(TransferOrder transferOrder, StringRowData row, int orderLineNum) throws FBException {
        lineNumber++;
        TransferOrderItem transferOrderItem = new TransferOrderItemImpl();
        // Line numbers start at 1 because the caller passes 0 before the first item.
        orderLineNum++;
        transferOrderItem.setLineItem(orderLineNum);
        transferOrderItem.setNote(row.get(COL_NOTE));
        // Looks up the part by number; no match aborts the row and names the part in the message.
        PartSearchImpl partSearch = LogicPart.getPart(row.get(COL_ITEM_PART_NUMBER));
        if (partSearch == null)
            throw new FBException("Unknown part: " + row.getString(COL_ITEM_PART_NUMBER));
        // Only the part's id and type are copied onto a new PartImpl for the line.
        Part part = new PartImpl();
        part.setID(partSearch.getId());
        part.setTypeID(partSearch.getTypeID());
        transferOrderItem.setPart(part);
        // The part number is stored on the line through setLineNumber, and the part description is
        // stored as the line description.
        transferOrderItem.setLineNumber(partSearch.getNumber());
        transferOrderItem.setLineDescription(partSearch.getDescription());
        Quantity qty = row.getQuantity(COL_ITEM_PART_QUANTITY);
        // Rejects a missing quantity and any quantity at or below zero; for example "0" and "-2"
        // both fail.
        if (qty == null || qty.lessThanOrEqualTo(Quantity.ZERO)) {
            throw new FBException("The item quantity must be greater than zero.");
        }
        transferOrderItem.setQuantityToFulfill(qty);

        // FbiException thrown by the UOM checks is rethrown as FBException with the same message,
        // so importRow only has to deal with FBException.
        try {
            UomFpo uomFpo = validateUom(row, transferOrderItem, partSearch);
            transferOrderItem.setUOM(UOMUtil.getUom(uomFpo.getId(), false));
        } catch (FbiException e) {
            throw new FBException(e.getMessage());
        }
        // Date Scheduled
        if (row.get(COL_FULFILLMENT_DATE).trim().length() > 0) {
            try {
                transferOrderItem.setDateScheduled(Util.parse(row.get(COL_FULFILLMENT_DATE)));
            } catch (ParseException e) {
                throw new FBException("Unable to parse line item FulfillmentDate");
            }
        } else {
            transferOrderItem.setDateScheduled(new Date());
        }

        // Add the item
        transferOrder.addTransferOrderItem(transferOrderItem);
        // The caller keeps this count to number the next line and to tell whether the order got
        // any lines.
        return orderLineNum;
    }

    /**
     * Checks the row's UOM against the part and returns the matching UOM record; the quantity must
     * already be set on the line because the fractional check reads it.
     */
    private UomFpo validateUom(StringRowData row, TransferOrderItem transferOrderItem, PartSearchImpl partSearch) throws FBException, FbiException {
        UomFpo uomFpo = getUomRepository().findByCode(row.get(COL_ITEM_UOM));
        if (uomFpo == null) {
            throw new FBException("Unknown UOM: " + row.get(COL_ITEM_UOM));
        }
        if (!uomFpo.isActiveFlag()) {
            throw new FBException("Transfer order item " + partSearch.getNumber() + " UOM \"" + uomFpo.getCode() +
                    "\" is inactive.");
        }
        // A UOM other than the part's default needs a conversion from the file's UOM to the
        // default; without one the line is rejected as incompatible.
        if (uomFpo.getId() != partSearch.getUOMId()) {
            UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(uomFpo.getId(), partSearch.getUOMId());
            if (uomConversionFpo == null) {
                throw new FBException("Incompatible UOM: " + row.get(COL_ITEM_UOM));
            }
        }

        // Check for fractional UOM quantities
        UOM partDefaultUom = UOMUtil.getUom(partSearch.getUOMId(), true);
        // The quantity as entered is tested against the part's default UOM, not against the file's
        // UOM; a failure arrives in buildLineItem as FbiException.
        UOMUtil.testQuantityWithUOM(new UOMQuantityImpl(transferOrderItem.getQuantityToFulfill(), partDefaultUom));
        return uomFpo;
    }

    /**
     * Builds the ship-to address for a SHIP order: name, street, city and zip are checked in that
     * order and the first empty one is reported. Country and state are optional; the address is
     * only attached to the order here, not saved.
     */
    private void setToAddress(TransferOrder transferOrder, StringRowData row) throws FBException {
        String toAddressName = row.get(COL_ORDER_TO_ADDRESS_NAME);
        String toAddressStreet = row.get(COL_ORDER_TO_ADDRESS_STREET);
        String toAddressCity = row.get(COL_ORDER_TO_ADDRESS_CITY);
        String toAddressZip = row.get(COL_ORDER_TO_ADDRESS_ZIP);
        StateFpo toAddressState;
        if (Util.isEmpty(toAddressName)) {
            throw new FBException("Ship To address name is required for ship type transfer orders: " + toAddressName);
        } else if (Util.isEmpty(toAddressStreet)) {
            throw new FBException("Ship To address street is required for ship type transfer orders: " + toAddressStreet);
        } else if (Util.isEmpty(toAddressCity)) {
            throw new FBException("Ship To address city is required for ship type transfer orders: " + toAddressCity);
        } else if (Util.isEmpty(toAddressZip)) {
            throw new FBException("Ship To address zip code is required for ship type transfer orders: " + toAddressZip);
        }
        // A country that cannot be found is not an error; it is left null, and the state is then
        // searched without a country.
        CountryFpo toAddressCountry = getCountryRepository().findByCodeOrName(row.get(COL_ORDER_TO_ADDRESS_COUNTRY));
        if (toAddressCountry != null) {
            toAddressState = getStateRepository().findByCodeOrName(row.get(COL_ORDER_TO_ADDRESS_STATE), toAddressCountry.getId());
            // Once a country is found, a non-empty state that does not match within that country
            // is rejected, while an empty state is allowed.
            if (toAddressState == null && !Util.isEmpty(row.get(COL_ORDER_TO_ADDRESS_STATE))) {
                throw new FBException("Unknown state: " + row.get(COL_ORDER_TO_ADDRESS_STATE) + " For country: " +
                        row.get(COL_ORDER_TO_ADDRESS_COUNTRY) + ".");
            }
        } else {
            // With no country found, the state is looked up on its own, and a miss leaves the
            // state null without an error.
            toAddressState = getStateRepository().findByCodeOrName(row.get(COL_ORDER_TO_ADDRESS_STATE));
        }
        AddressFpo toAddress = new AddressFpo();
        toAddress.setName(toAddressName);
        toAddress.setStreet(toAddressStreet);
        toAddress.setCity(toAddressCity);
        toAddress.setZip(toAddressZip);
        toAddress.setState(toAddressState);
        toAddress.setCountry(toAddressCountry);
        transferOrder.setShipTo(toAddress);
    }

    /**
     * Builds the ship-from address with the same required fields, lookups and error rules as
     * setToAddress, reading the From columns instead.
     */
    private void setFromAddress(TransferOrder transferOrder, StringRowData row) throws FBException {
        String fromAddressName = row.get(COL_ORDER_FROM_ADDRESS_NAME);
        String fromAddressStreet = row.get(COL_ORDER_FROM_ADDRESS_STREET);
        String fromAddressCity = row.get(COL_ORDER_FROM_ADDRESS_CITY);
        String fromAddressZip = row.get(COL_ORDER_FROM_ADDRESS_ZIP);
        StateFpo fromAddressState;
        if (Util.isEmpty(fromAddressName)) {
            throw new FBException("From address name is required for ship type transfer orders: " + fromAddressName);
        } else if (Util.isEmpty(fromAddressStreet)) {
            throw new FBException("From address street is required for ship type transfer orders: " + fromAddressStreet);
        } else if (Util.isEmpty(fromAddressCity)) {
            throw new FBException("From address city is required for ship type transfer orders: " + fromAddressCity);
        } else if (Util.isEmpty(fromAddressZip)) {
            throw new FBException("From address zip code is required for ship type transfer orders: " + fromAddressZip);
        }
        // As with the to address, an unknown or empty country leaves the country null instead of
        // failing.
        CountryFpo fromAddressCountry = getCountryRepository().findByCodeOrName(row.get(COL_ORDER_FROM_ADDRESS_COUNTRY));

        if (fromAddressCountry != null) {
            fromAddressState = getStateRepository().findByCodeOrName(row.get(COL_ORDER_FROM_ADDRESS_STATE), fromAddressCountry.getId());
            if (fromAddressState == null && !Util.isEmpty(row.get(COL_ORDER_FROM_ADDRESS_STATE))) {
                throw new FBException("Unknown state: " + row.get(COL_ORDER_FROM_ADDRESS_STATE) + " For country: " +
                        row.get(COL_ORDER_FROM_ADDRESS_COUNTRY) + ".");
            }
        } else {
            fromAddressState = getStateRepository().findByCodeOrName(row.get(COL_ORDER_FROM_ADDRESS_STATE));
        }
        AddressFpo fromAddress = new AddressFpo();
        fromAddress.setName(fromAddressName);
        fromAddress.setStreet(fromAddressStreet);
        fromAddress.setCity(fromAddressCity);
        fromAddress.setZip(fromAddressZip);
        fromAddress.setState(fromAddressState);
        fromAddress.setCountry(fromAddressCountry);
        transferOrder.setShipFrom(fromAddress);
    }

    @Override
    public List<StringRowData> doExport(Map arguments, Integer[] locationGroupIds) {
        // The arguments must contain the include-custom-fields key with a Boolean value, because
        // it is unboxed here.
        boolean includeCustomFields = (boolean) arguments.get(KeyConst.INCLUDE_CUSTOM_FIELDS.getString());
        List<StringRowData> exportedDataList = new ArrayList<>();
        //Export headers
        List<String> xoHeaderData = getOrderHeader();
        // Custom field columns are added to the exported header only when asked for, so the order
        // row width follows this choice.
        if (includeCustomFields) {
            List<CustomFieldFpo> customFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.XO.getId(), true);
            for (CustomFieldFpo cfFpo : customFieldList) {
                xoHeaderData.add("CF-" + cfFpo.getName());
            }
        }
        // The first two rows are always the order header and then the item header, even when no
        // orders are exported.
        StringRowData xoHeader = new StringRowData(xoHeaderData.toArray());
        exportedDataList.add(xoHeader);
        StringRowData xoItemHeader = new StringRowData(getItemHeader().toArray());
        exportedDataList.add(xoItemHeader);

        //Get list of XO ids to export a single row per item
        List<Integer> xoIdList = new ArrayList<>();
        // Without a "TOID" entry every open order is exported; with one, the value must be an
        // int[] of order ids.
        if (!arguments.containsKey("TOID")) {
            List<XoFpo> xoList = getXoRepository().findAllOpen();
            if (!Util.isEmpty(xoList)) {
                for (XoFpo xo : xoList) {
                    xoIdList.add(xo.getId());
                }
            }
        } else {
            int[] xoIds = (int[]) arguments.get("TOID");
            for (int xoId : xoIds) {
                xoIdList.add(xoId);
            }
        }

        //Export each order and its items
        for (Integer xoId : xoIdList) {
            XoFpo xoFpo = getXoRepository().findById(xoId);
            // Ids with no stored order are skipped without an error.
            if (xoFpo == null) {
                continue;
            }
            // Sized to the order header, including any custom field columns, so set can address
            // every column by name.
            StringRowData orderRow = new StringRowData(xoHeader.size());
            orderRow.setColumnNames(xoHeader);
            orderRow.set(COL_FLAG, ORDER_FLAG);
            // The type is written as its constant name, the same text importRow compares against
            // TOType.
            orderRow.set(COL_ORDER_TYPE, TOTypeConst.getConstant(xoFpo.getTypeId()).getName());
            orderRow.set(COL_ORDER_NUMBER, xoFpo.getNum());
            // The status is written as its numeric id; importRow accepts only the entered and
            // issued ids, so orders in other statuses cannot be imported again as they are.
            orderRow.set(COL_ORDER_STATUS, "" + xoFpo.getStatusId());
            orderRow.set(COL_ORDER_FROM_LOCATION_GROUP, (getLocationGroupRepository().findById(xoFpo.getFromLGId())).getName());
            // The main location tag is turned back into a location name through the tag's number;
            // FromLocation stays empty when the order has no such tag.
            TagFpo tagFpo = getTagRepository().findById(xoFpo.getMainLocationTagId());
            if (tagFpo != null) {
                LocationFpo locationFpo = logicLocation.findLocationByTag(tagFpo.getNum());
                orderRow.set(COL_ORDER_FROM_LOCATION, locationFpo.getName());
            }
            orderRow.set(COL_ORDER_FROM_ADDRESS_NAME, xoFpo.getFromName());
            orderRow.set(COL_ORDER_FROM_ADDRESS_STREET, xoFpo.getFromAddress());
            orderRow.set(COL_ORDER_FROM_ADDRESS_CITY, xoFpo.getFromCity());
            // State and country ids are converted to text by IEUtil using the address logic.
            orderRow.set(COL_ORDER_FROM_ADDRESS_STATE, IEUtil.getStateCode(getLogicAddress(), xoFpo.getFromStateId()));
            orderRow.set(COL_ORDER_FROM_ADDRESS_ZIP, xoFpo.getFromZip());
            orderRow.set(COL_ORDER_FROM_ADDRESS_COUNTRY, IEUtil.getCountry(getLogicAddress(), xoFpo.getFromCountryId()));
            orderRow.set(COL_ORDER_TO_LOCATION_GROUP, (getLocationGroupRepository().findById(xoFpo.getShipToLGId())).getName());
            orderRow.set(COL_ORDER_TO_ADDRESS_NAME, xoFpo.getShipToName());
            orderRow.set(COL_ORDER_TO_ADDRESS_STREET, xoFpo.getShipToAddress());
            orderRow.set(COL_ORDER_TO_ADDRESS_CITY, xoFpo.getShipToCity());
            orderRow.set(COL_ORDER_TO_ADDRESS_STATE, IEUtil.getStateCode(getLogicAddress(), xoFpo.getShipToStateId()));
            orderRow.set(COL_ORDER_TO_ADDRESS_ZIP, xoFpo.getShipToZip());
            orderRow.set(COL_ORDER_TO_ADDRESS_COUNTRY, IEUtil.getCountry(getLogicAddress(), xoFpo.getShipToCountryId()));
            orderRow.set(COL_ORDER_OWNER_IS_FROM, String.valueOf(xoFpo.isOwnerIsFrom()));
            orderRow.set(COL_ORDER_CARRIER_NAME, IEUtil.getCarrier(xoFpo.getCarrierId()));
            // A service is written only for ids above zero.
            if(xoFpo.getCarrierServiceId() > 0){
                orderRow.set(COL_ORDER_CARRIER_SERVICE, getCarrierServiceRepository().findById(xoFpo.getCarrierServiceId()).getName());
            }
            // Each date column is filled only when the stored date is not null; Util.format is
            // used for every date.
            if (xoFpo.getDateCreated() != null) {
                orderRow.set(COL_ORDER_CREATED_DATE, Util.format(xoFpo.getDateCreated()));
            }
            if (xoFpo.getDateIssued() != null) {
                orderRow.set(COL_ORDER_ISSUED_DATE, Util.format(xoFpo.getDateIssued()));
            }
            if (xoFpo.getDateCompleted() != null) {
                orderRow.set(COL_ORDER_COMPLETED_DATE, Util.format(xoFpo.getDateCompleted()));
            }
            if (xoFpo.getDateScheduled() != null) {
                orderRow.set(COL_FULFILLMENT_DATE, Util.format(xoFpo.getDateScheduled()));
            }
            // The confirmed date, like the other dates, may be empty in the exported row.
            if (xoFpo.getDateConfirmed() != null) {
                orderRow.set(COL_ORDER_CONFIRMED_DATE, Util.format(xoFpo.getDateConfirmed()));
            }
            orderRow.set(COL_NOTE, xoFpo.getNote());
            // The column names are set again from a new header row built from the same list before
            // custom fields are written.
            orderRow.setColumnNames(new StringRowData(xoHeaderData.toArray()));
            if (includeCustomFields) {
                IEUtil.exportCustomFields(orderRow, xoFpo.getCustomFieldMap());
            }
            exportedDataList.add(orderRow);

            // Item rows come right after their order row, which is the grouping importRow relies
            // on to assign lines to orders.
            List<XoItemFpo> xoItems = getXoItemRepository().findAllByXOId(xoFpo.getId());
            for (XoItemFpo xoItemFpo : xoItems) {
                StringRowData itemRow = new StringRowData(xoItemHeader.size());
                itemRow.setColumnNames(xoItemHeader);
                itemRow.set(COL_FLAG, ITEM_FLAG);
                itemRow.set(COL_ITEM_PART_NUMBER, xoItemFpo.getPartNum());
                // The quantity is written without digit grouping, so the value stays one plain
                // number when read back as PartQuantity.
                itemRow.set(COL_ITEM_PART_QUANTITY, xoItemFpo.getQtyToFulfill().toStringNoGrouping());
                // The UOM is written as its code, the form that validateUom looks up on import.
                itemRow.set(COL_ITEM_UOM, UOMUtil.getUom(xoItemFpo.getUomId(), true).getCode());
                if (xoItemFpo.getDateScheduledFulfillment() != null) {
                    itemRow.set(COL_FULFILLMENT_DATE, Util.format(xoItemFpo.getDateScheduledFulfillment()));
                }
                itemRow.set(COL_NOTE, xoItemFpo.getNote());
                exportedDataList.add(itemRow);
            }


        }

        // The list holds the two header rows and then each order row followed by its items.
        return exportedDataList;
    }

    /**
     * Export and import share one instruction file.
     */
    @Override
    public String getExportInstructionFile() {
        return getInstructions();
    }

    @Override
    public String getImportInstructionFile() {
        return getInstructions();
    }

    /**
     * Both instruction getters return this same path.
     */
    private String getInstructions() {
        return INSTRUCTION_FILE;
    }

    /**
     * Returns a new mutable copy, so callers can change it without touching DEFAULT_ITEM_HEADER.
     */
    public List<String> getItemHeader() {
        ArrayList<String> header = new ArrayList<>(Arrays.asList(DEFAULT_ITEM_HEADER));
        return header;
    }

    /**
     * Returns a new mutable copy, so appending custom field columns does not change
     * DEFAULT_ORDER_HEADER.
     */
    public List<String> getOrderHeader() {
        ArrayList<String> header = new ArrayList<>(Arrays.asList(DEFAULT_ORDER_HEADER));
        return header;
    }

    /**
     * Gives two header rows, order then item; the "CF-" columns are added whether isImport is true
     * or false.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<String> xoHeaderData = getOrderHeader();
        List<CustomFieldFpo> customFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.XO.getId(), true);
        for (CustomFieldFpo cfFpo : customFieldList) {
            xoHeaderData.add("CF-" + cfFpo.getName());
        }
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(xoHeaderData.toArray()));
        headerList.add(new StringRowData(getItemHeader().toArray()));
        return headerList;
    }

}
