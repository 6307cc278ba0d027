/*
 * Imports and exports purchase orders as rows of a single CSV in which the first column flags each
 * row as "PO" (an order header) or "Item" (a line of the PO row above it). importData binds each
 * row to the matching header, validates a PO row into a saved PORecord, creating missing vendors
 * and QuickBooks classes on the way, and adds the following Item rows to the in-memory PO;
 * POModule.updatePO receives that PO when the next PO row arrives or after the last row. Errors
 * are gathered per row, and any error rolls the whole import back and is reported in one
 * exception. exportData writes two header rows and then, for each PO, its PO row followed by its
 * item rows, in the layout importData reads. AU accounting settings switch both directions to
 * header lists with TaxCode columns, and both entry points initialise the shared IEUtil managers
 * first.
 */
package com.dortevia.importexport.impl.po;

import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.fobpoint.FOBPointRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.shipterms.ShipTermsRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.POModule;
import com.peldatec.eve.modules.VendorModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Lookup;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.TaxRateSearchImpl;
import com.dortevia.fbdata.accounts.Account;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.TaxRate;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sapi.SapiManager;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IEPOImpl implements IImport, IExport {

    /**
     * Name suggested for the export file, handed out by getDefaultExportFilename; the two
     * description strings below are handed out the same way by their getters near the end of the
     * class.
     */
    private static final String DEFAULT_EXPORT_FILENAME = "PurchaseOrder.csv";
    private static final String EXPORT_DESCRIPTION = "Export a Purchase Order.";
    private static final String IMPORT_DESCRIPTION = "Import Purchase Orders.";
    /**
     * Resource path of the help page; getInstructions returns it unless AccountingModule.isAu() is
     * true, in which case the AU path below is used.
     */
    protected static final String INSTRUCTION_FILE = "/com/dortevia/importexport/impl/po/importPurchaseOrder.html";
    /**
     * Built by replacing ".html" with "AU.html", so ".../po/importPurchaseOrder.html" becomes
     * ".../po/importPurchaseOrderAU.html". String.replace changes every occurrence, so any other
     * ".html" in the path would be rewritten too.
     */
    protected static final String INSTRUCTION_FILE_AU = INSTRUCTION_FILE
            .replace(".html", "AU.html");

    /**
     * Column names shared by the file format, the default headers below, every row.get lookup in
     * importData and every row.set in exportData, so renaming one changes the CSV format in both
     * directions. COL_FLAG names the first column, whose cell is "PO" or "Item" on data rows and
     * "Flag" on a header row; importData compares it ignoring case.
     */
    public static final String COL_FLAG = "Flag";
    public static final String COL_FULFILLMENT_DATE = "FulfillmentDate";
    public static final String COL_NOTE = "Note";
    public static final String COL_QB_CLASS = "QuickBooksClassName";
    public static final String COL_ORDER_NUMBER = "PONum";
    public static final String COL_ORDER_STATUS = "Status";
    public static final String COL_ORDER_VENDOR_NAME = "VendorName";
    public static final String COL_ORDER_VENDOR_CONTACT = "VendorContact";
    public static final String COL_ORDER_REMIT_TO_NAME = "RemitToName";
    public static final String COL_ORDER_REMIT_TO_ADDRESS = "RemitToAddress";
    public static final String COL_ORDER_REMIT_TO_CITY = "RemitToCity";
    public static final String COL_ORDER_REMIT_TO_STATE = "RemitToState";
    public static final String COL_ORDER_REMIT_TO_ZIP = "RemitToZip";
    public static final String COL_ORDER_REMIT_TO_COUNTRY = "RemitToCountry";
    public static final String COL_ORDER_SHIP_TO_NAME = "ShipToName";
    public static final String COL_ORDER_DELIVER_TO_NAME = "DeliverToName";
    public static final String COL_ORDER_SHIP_TO_ADDRESS = "ShipToAddress";
    public static final String COL_ORDER_SHIP_TO_CITY = "ShipToCity";
    public static final String COL_ORDER_SHIP_TO_STATE = "ShipToState";
    public static final String COL_ORDER_SHIP_TO_ZIP = "ShipToZip";
    public static final String COL_ORDER_SHIP_TO_COUNTRY = "ShipToCountry";
    public static final String COL_ORDER_CARRIER_NAME = "CarrierName";
    /**
     * The order-level and item-level tax columns both use the text "TaxCode". They never clash
     * because order rows and item rows are bound to separate header rows; this one appears only in
     * the AU order header.
     */
    public static final String COL_ORDER_TAX_CODE = "TaxCode";
    public static final String COL_ORDER_VENDOR_SO_NUM = "VendorSONum";
    public static final String COL_ORDER_CUSTOMER_SO_NUM = "CustomerSONum";
    public static final String COL_ORDER_CREATED_DATE = "CreatedDate";
    public static final String COL_ORDER_COMPLETED_DATE = "CompletedDate";
    public static final String COL_ORDER_CONFIRMED_DATE = "ConfirmedDate";
    public static final String COL_ORDER_ISSUED_DATE = "IssuedDate";
    public static final String COL_ORDER_BUYER = "Buyer";
    public static final String COL_ORDER_SHIPPING_TERMS = "ShippingTerms";
    public static final String COL_ORDER_PAYMENT_TERMS = "PaymentTerms";
    public static final String COL_ORDER_FOB = "FOB";
    public static final String COL_ORDER_LG_NAME = "LocationGroupName";
    public static final String COL_URL = "URL";
    public static final String COL_ITEM_TYPE_ID = "POItemTypeID";
    public static final String COL_ITEM_PART_NUMBER = "PartNumber";
    public static final String COL_ITEM_VENDOR_PART_NUMBER = "VendorPartNumber";
    public static final String COL_ITEM_PART_QUANTITY = "PartQuantity";
    public static final String COL_ITEM_FULFILLED_QUANTITY = "FulfilledQuantity";
    public static final String COL_ITEM_PICKED_QUANTITY = "PickedQuantity";
    public static final String COL_ITEM_UOM = "UOM";
    public static final String COL_ITEM_PART_PRICE = "PartPrice";
    public static final String COL_ITEM_TAX_CODE = "TaxCode";
    public static final String COL_ITEM_LAST_FULFILLMENT_DATE = "LastFulfillmentDate";
    public static final String COL_ITEM_REVISION_LEVEL = "RevisionLevel";

    /**
     * Default order header when AccountingModule.isAu() is false: 34 columns, Flag first. The
     * position of each name is the column position used by export and, unless the data brings its
     * own header in its first row, by import. getOrderHeader copies it into a new list, so
     * appending CF- columns never touches this array.
     */
    public static final String[] DEFAULT_ORDER_HEADER = {COL_FLAG,
            COL_ORDER_NUMBER, COL_ORDER_STATUS, COL_ORDER_VENDOR_NAME,
            COL_ORDER_VENDOR_CONTACT, COL_ORDER_REMIT_TO_NAME,
            COL_ORDER_REMIT_TO_ADDRESS, COL_ORDER_REMIT_TO_CITY,
            COL_ORDER_REMIT_TO_STATE, COL_ORDER_REMIT_TO_ZIP,
            COL_ORDER_REMIT_TO_COUNTRY, COL_ORDER_SHIP_TO_NAME,
            COL_ORDER_DELIVER_TO_NAME, COL_ORDER_SHIP_TO_ADDRESS,
            COL_ORDER_SHIP_TO_CITY, COL_ORDER_SHIP_TO_STATE,
            COL_ORDER_SHIP_TO_ZIP, COL_ORDER_SHIP_TO_COUNTRY,
            COL_ORDER_CARRIER_NAME, COL_ORDER_VENDOR_SO_NUM,
            COL_ORDER_CUSTOMER_SO_NUM, COL_ORDER_CREATED_DATE,
            COL_ORDER_COMPLETED_DATE, COL_ORDER_CONFIRMED_DATE,
            COL_FULFILLMENT_DATE, COL_ORDER_ISSUED_DATE, COL_ORDER_BUYER,
            COL_ORDER_SHIPPING_TERMS, COL_ORDER_PAYMENT_TERMS, COL_ORDER_FOB,
            COL_NOTE, COL_QB_CLASS, COL_ORDER_LG_NAME, COL_URL,};

    /**
     * AU order header: the same 34 names with COL_ORDER_TAX_CODE inserted after CarrierName, 35
     * columns in all. Without its own header row, a file laid out with the non-AU columns would be
     * read under AU settings with every column from TaxCode onward shifted by one place.
     */
    public static final String[] DEFAULT_ORDER_HEADER_AU = {COL_FLAG,
            COL_ORDER_NUMBER, COL_ORDER_STATUS, COL_ORDER_VENDOR_NAME,
            COL_ORDER_VENDOR_CONTACT, COL_ORDER_REMIT_TO_NAME,
            COL_ORDER_REMIT_TO_ADDRESS, COL_ORDER_REMIT_TO_CITY,
            COL_ORDER_REMIT_TO_STATE, COL_ORDER_REMIT_TO_ZIP,
            COL_ORDER_REMIT_TO_COUNTRY, COL_ORDER_SHIP_TO_NAME,
            COL_ORDER_DELIVER_TO_NAME, COL_ORDER_SHIP_TO_ADDRESS,
            COL_ORDER_SHIP_TO_CITY, COL_ORDER_SHIP_TO_STATE,
            COL_ORDER_SHIP_TO_ZIP, COL_ORDER_SHIP_TO_COUNTRY,
            COL_ORDER_CARRIER_NAME, COL_ORDER_TAX_CODE,
            COL_ORDER_VENDOR_SO_NUM, COL_ORDER_CUSTOMER_SO_NUM,
            COL_ORDER_CREATED_DATE, COL_ORDER_COMPLETED_DATE,
            COL_ORDER_CONFIRMED_DATE, COL_FULFILLMENT_DATE,
            COL_ORDER_ISSUED_DATE, COL_ORDER_BUYER, COL_ORDER_SHIPPING_TERMS,
            COL_ORDER_PAYMENT_TERMS, COL_ORDER_FOB, COL_NOTE, COL_QB_CLASS,
            COL_ORDER_LG_NAME, COL_URL};

    /**
     * Default item header, 14 columns. FulfillmentDate, Note and QuickBooksClassName reuse the
     * same names as order columns; each row is bound to one header only, so the shared names still
     * resolve to the right cell.
     */
    public static final String[] DEFAULT_ITEM_HEADER = {
            COL_FLAG,
            COL_ITEM_TYPE_ID,
            COL_ITEM_PART_NUMBER,
            COL_ITEM_VENDOR_PART_NUMBER,
            COL_ITEM_PART_QUANTITY,
            COL_ITEM_FULFILLED_QUANTITY,
            COL_ITEM_PICKED_QUANTITY,
            COL_ITEM_UOM,
            COL_ITEM_PART_PRICE,
            COL_FULFILLMENT_DATE,
            COL_ITEM_LAST_FULFILLMENT_DATE,
            COL_ITEM_REVISION_LEVEL,
            COL_NOTE,
            COL_QB_CLASS
    };

    /**
     * AU item header: TaxCode inserted after PartPrice, 15 columns in all. setTaxCode reads that
     * column with getIfExists, so a file's own item header may leave it out.
     */
    public static final String[] DEFAULT_ITEM_HEADER_AU = {
            COL_FLAG,
            COL_ITEM_TYPE_ID,
            COL_ITEM_PART_NUMBER,
            COL_ITEM_VENDOR_PART_NUMBER,
            COL_ITEM_PART_QUANTITY,
            COL_ITEM_FULFILLED_QUANTITY,
            COL_ITEM_PICKED_QUANTITY,
            COL_ITEM_UOM,
            COL_ITEM_PART_PRICE,
            COL_ITEM_TAX_CODE,
            COL_FULFILLMENT_DATE,
            COL_ITEM_LAST_FULFILLMENT_DATE,
            COL_ITEM_REVISION_LEVEL,
            COL_NOTE,
            COL_QB_CLASS
    };

    /**
     * Imports POs from data, which must be a List of StringRowData rows; anything else fails with
     * FBException(1505) once the headers are prepared. Rows are read in order: each PO row closes
     * and saves the previous PO, and each following Item row becomes a line item of the current
     * PO. Failures are collected per line instead of stopping the run; if any exist the
     * transaction is rolled back and a single FBException lists them all. commitEachLine is
     * forwarded unchanged to every POModule.updatePO call, and true is returned only after a
     * successful commit.
     */
    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args,
                              Object[] locGrpIDs, boolean commitEachLine) throws FBException {
        // Must run first: every IEUtil manager used below, such as poManager, vendorManager and
        // carrierManager, is set up by this call.
        init(eveModule);

        // Collects one block per failed row; whether it is still empty after the loop decides
        // between commit and rollback.
        StringBuilder msg = new StringBuilder();
        // When true while a row is already held, the loop processes the held row again instead of
        // advancing; it is reset to false on every pass right after the read check.
        boolean alreadyGotIt = false;
        // Counts rows taken from the iterator, starting at 1. It decides which rows may be header
        // rows and is the number quoted in every collected error message.
        int lineNumber = 0;
        StringRowData row = null;
        // The PO being filled. It stays set while Item rows are attached and is only flushed to
        // POModule.updatePO when the next PO row arrives or after the loop, so an order's items
        // must directly follow its PO row.
        PO po = null;
        PORecord poRecord;
        POItem poItem;
        // Next automatic PO number, read once from the "Auto PO Number" system property. Null
        // means auto-numbering is off, and any PO row with a blank PONum then fails. Each use
        // advances it and writes it back at once, and the final value is written again after the
        // commit.
        String nextOrderNumber = IEUtil.sysPropertiesManager.getSysProperties("Auto PO Number");
        // Short date style of the default locale. Every date cell is parsed with it and exportData
        // formats with the same style, so a file exported and re-imported on the same locale reads
        // back. A cell that does not parse raises ParseException, which the generic catch records
        // against the row.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        // Position of the next item within the current PO: reset to 0 on each PO row and
        // incremented before each Item row, so an order's items are numbered 1, 2, 3 in file
        // order.
        int lineNum = 0;
        POModule poModule = (POModule) eveModule.getInstance(POModule.class);
        // Used for tax code lookups in AU mode, both for the order-level TaxCode and in setTaxCode
        // for items. A SapiException while creating it ends the import before any row is read.
        ObjectManager objectManager = getObjectManager(eveModule);
        CustomFieldModule customFieldModule = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);

        // getOrderHeader returns a new mutable list, so the CF- names appended below extend only
        // this import's header.
        List<String> poHeaderArray = getOrderHeader();
        Collection<CustomFieldRecord> customFields;
        try {
            // Every custom field defined for the PO table. Active ones become extra header columns
            // named "CF-" plus the field name; the whole collection, active or not, stays in
            // customFields and is walked again for each PO row to collect values.
            customFields = IEUtil.customFieldManager.findByTableID(PORecord.RECORD_TYPE);
            Iterator<CustomFieldRecord> iter = customFields.iterator();
            while (iter.hasNext()) {
                CustomFieldRecord cfRecord = iter.next();
                if (cfRecord.isActiveFlag()) {
                    poHeaderArray.add("CF-" + cfRecord.getName());
                }
            }
        } catch (SQLException e) {
            // A database error here ends the import with false before any row is read, so nothing
            // has been saved yet.
            e.printStackTrace();
            return false;
        }
        // Default headers built from the constant lists; they are replaced when the first or
        // second data row is itself a header row.
        StringRowData poHeader = new StringRowData(poHeaderArray.toArray());
        StringRowData poItemHeader = new StringRowData(getItemHeader().toArray());

        // Only a List is accepted. Its elements are cast to StringRowData one at a time outside
        // the per-line try, so an element of another type ends the import with ClassCastException
        // instead of a collected message.
        if (data instanceof List) {
            // Each line is a row in our StringRowData class which
            // is based on the import file.
            Iterator rows = ((List) data).iterator();
            // Rows are handled strictly in order because an Item row belongs to whichever PO row
            // came last.
            while (rows.hasNext()) {
                // Since an order and order item consist of multiple rows in our
                // raw data, we need to be aware when we are processing one or
                // the other.

                // If alreadyGotIt is true, we do not grab a new row of data.
                // However, in any case, if row is null, we grab a new row of
                // data.

                if (!alreadyGotIt || row == null) {
                    // The iterator only advances when alreadyGotIt is false or nothing is held
                    // yet, and lineNumber moves with it so messages point at the right row.
                    row = (StringRowData) rows.next();
                    lineNumber++;
                }

                // Since we've not done any processing on this line yet, reset.
                alreadyGotIt = false;

                // Header overrides are recognised only on the first two rows and only when the
                // first cell reads "Flag" in any case: the first replaces the PO header, the
                // second the item header. A file with just one header row therefore has its second
                // row treated as data, and a "Flag" row anywhere later fails the flag check below.
                // exportData writes exactly these two header rows first, so its output matches
                // this rule.
                if ((lineNumber == 1) && row.get(0).equalsIgnoreCase(COL_FLAG)) {
                    // We found a new header row. In this case, we'll just
                    // use this row of data as the header. We don't
                    // actually process any data here. Just get the next.
                    poHeader = row;
                    continue;
                }
                if ((lineNumber == 2) && row.get(0).equalsIgnoreCase(COL_FLAG)) {
                    // We found a new header row. In this case, we'll just
                    // use this row of data as the header. We don't
                    // actually process any data here. Just get the next.
                    poItemHeader = row;
                    continue;
                }

                // The flag is always the first thing apart of the row data.
                // The header for this first col is the string constant 'Flag'
                StringRowData header;
                // The flag picks which header names the row's columns. An unrecognised flag throws
                // here, before the per-line try, so it is not added to the collected messages and
                // leaves importData at once.
                if (row.get(0).equalsIgnoreCase("PO")) {
                    // It is indeed a PO line.
                    header = poHeader;
                } else if (row.get(0).equalsIgnoreCase("Item")) {
                    // It is indeed an Item line.
                    header = poItemHeader;
                } else {
                    // If it is neither a PO line or an Item line, no good.
                    throw new FBException("Unknown Line Flag: " + row.get(0));
                }

                // First, let's update our header information with the correct
                // header
                row.setColumnNames(header);

                // Now we can get to work on processing the data.
                poRecord = IEUtil.poManager.getNewRecord();

                // Everything from here to the catch blocks is handled per line: an exception
                // becomes a message tagged with lineNumber, and the loop goes on with the next
                // row, so one run reports every bad row. A fresh PORecord is taken just above for
                // every row, Item rows included.
                try {
                    if (row.get(COL_FLAG).equalsIgnoreCase("PO")) {
                        // We are done with the previous PO, let's call the
                        // appropriate Module to save it
                        if ((po != null)
                                && (po.getStatusID() == POStatusConst.ISSUED
                                .getId())) {
                            // Closing the previous PO: the second argument to updatePO is true
                            // when its status is Issued and false otherwise, and commitEachLine is
                            // passed through. Its items were only held in memory until this point.
                            poModule.updatePO(po, true, commitEachLine);
                        } else if (po != null) {
                            poModule.updatePO(po, false, commitEachLine);
                        }
                        // Cleared before the new order is validated. po is assigned again only
                        // near the end of this branch, when the PO object is built, so if any
                        // check before that throws, the Item rows that follow find po null and are
                        // skipped by the guard in the Item branch.
                        po = null;
                        lineNum = 0;

                        // New PO at this point.

                        // We don't collect this information, but it is
                        // necessary to commit the record to the database.
                        int userID = eveModule.getUserID();
                        // The current user's name is stored on the record; findByID is given
                        // eveModule.getUserID().
                        SysUserRecord sysUserRecord = IEUtil.sysUserManager
                                .findByID(userID);
                        poRecord.setUsername(sysUserRecord.getUserName());

                        // Null check before using the value
                        if ((row.get(COL_ORDER_BUYER) != null)
                                && (row.get(COL_ORDER_BUYER).trim().length() > 0)) {
                            // Buyer is stored trimmed, and only when the cell is non-blank.
                            poRecord.setBuyer(row.get(COL_ORDER_BUYER).trim());
                        }

                        // The default status is 'Bid Request'. This
                        // information is not always collected so if we find
                        // nothing use the default.
                        if ((row.get(COL_ORDER_STATUS) != null)
                                && (row.get(COL_ORDER_STATUS).trim().length() != 0)) {
                            // Only Bid Request and Issued are accepted as import statuses; any
                            // other number is a line error. Issued also stamps the issued date
                            // with the current time, which a non-blank IssuedDate cell later
                            // replaces. A blank or missing Status gives Bid Request.
                            int status = row.getInteger(COL_ORDER_STATUS); // The
                            // only
                            // good
                            // status'.
                            if ((status == POStatusConst.BID_REQUEST
                                    .getId())
                                    || (status == POStatusConst.ISSUED
                                    .getId())) {
                                poRecord.setStatusID(status);
                                if (status == POStatusConst.ISSUED.getId()) {
                                    poRecord.setDateIssued(new Date());
                                }
                            } else {
                                // Was not a good status so something is amiss
                                // in the file.
                                throw new FBException("Unknown Status Number: "
                                        + row.get(COL_ORDER_STATUS));
                            }
                        } else {
                            // Status was not present in the raw data so use
                            // the default.
                            poRecord.setStatusID(POStatusConst.BID_REQUEST.getId());
                        }

                        // The URL is copied as given, with no check.
                        poRecord.setURL(row.get(COL_URL));

                        String remitToName = row
                                .get(COL_ORDER_REMIT_TO_NAME);
                        String remitToAddress = row
                                .get(COL_ORDER_REMIT_TO_ADDRESS);
                        String remitToCity = row
                                .get(COL_ORDER_REMIT_TO_CITY);
                        String remitToZip = row
                                .get(COL_ORDER_REMIT_TO_ZIP);

                        // Remit-to name, address, city and zip are required and checked in that
                        // order through nested branches, so only the first missing one is
                        // reported: with both name and city blank the message is about the name
                        // alone. Each value is stored untrimmed once it passes.
                        if ((remitToName == null)
                                || remitToName.trim().equals("")) {
                            throw new FBException("Unknown Remit To Name: "
                                    + remitToName);
                        } else {
                            poRecord.setRemitToName(remitToName);
                            if ((remitToAddress == null)
                                    || remitToAddress.trim().equals("")) {
                                throw new FBException(
                                        "Unknown Remit To Address: "
                                                + remitToAddress);
                            } else {
                                poRecord.setRemitAddress(remitToAddress);
                                if ((remitToCity == null)
                                        || remitToCity.trim().equals("")) {
                                    throw new FBException(
                                            "Unknown Remit To City: "
                                                    + remitToCity);
                                } else {
                                    poRecord.setRemitCity(remitToCity);
                                    if ((remitToZip == null)
                                            || remitToZip.trim().equals("")) {
                                        throw new FBException(
                                                "Unknown Remit To Zip Code: "
                                                        + remitToZip);
                                    } else {
                                        poRecord.setRemitZip(remitToZip);

                                        // State and country go through IEUtil helpers given the
                                        // cell text and a message prefix; when they return null
                                        // the remit IDs are left unset, and the ship-to lookups
                                        // below fall back to those remit IDs.
                                        State remitToState = IEUtil
                                                .getState(
                                                        row.get(COL_ORDER_REMIT_TO_STATE),
                                                        "Unknown Remit To State: ",
                                                        IEUtil.accountRepository);
                                        if (remitToState != null) {
                                            poRecord.setRemitStateID(remitToState.getId());
                                        }
                                        Country remitToCountry = IEUtil
                                                .getCountry(
                                                        row.get(COL_ORDER_REMIT_TO_COUNTRY),
                                                        "Unknown Remit To Country: ",
                                                        IEUtil.accountRepository);
                                        if (remitToCountry != null) {
                                            poRecord.setRemitCountryID(remitToCountry
                                                    .getId());
                                        }

                                        // The deliver-to name is optional and copied unchecked.
                                        poRecord.setDeliverTo(row
                                                .get(COL_ORDER_DELIVER_TO_NAME));

                                        String shipToName = row
                                                .get(COL_ORDER_SHIP_TO_NAME);
                                        String shipToAddress = row
                                                .get(COL_ORDER_SHIP_TO_ADDRESS);
                                        String shipToCity = row
                                                .get(COL_ORDER_SHIP_TO_CITY);
                                        String shipToZip = row
                                                .get(COL_ORDER_SHIP_TO_ZIP);

                                        // Ship-to fields follow the same required order as
                                        // remit-to: name, address, city, then zip, each stored
                                        // untrimmed once it passes.
                                        if ((shipToName == null)
                                                || shipToName.trim().equals("")) {
                                            throw new FBException(
                                                    "Unknown Ship To Name: "
                                                            + shipToName);
                                        } else {
                                            poRecord.setShipToName(shipToName);
                                            if ((shipToAddress == null)
                                                    || shipToAddress.trim().equals(
                                                    "")) {
                                                throw new FBException(
                                                        "Unknown Ship To Address: "
                                                                + shipToAddress);
                                            } else {
                                                poRecord.setShipToAddress(shipToAddress);
                                                if ((shipToCity == null)
                                                        || shipToCity.trim().equals(
                                                        "")) {
                                                    throw new FBException(
                                                            "Unknown Ship To City: "
                                                                    + shipToCity);
                                                } else {
                                                    poRecord.setShipToCity(shipToCity);
                                                    if ((shipToZip == null)
                                                            || shipToZip.trim()
                                                            .equals("")) {
                                                        throw new FBException(
                                                                "Unknown Ship To Zip Code: "
                                                                        + shipToZip);
                                                    } else {
                                                        poRecord.setShipToZip(shipToZip);

                                                        State shipToState = IEUtil
                                                                .getState(
                                                                        row.get(COL_ORDER_SHIP_TO_STATE),
                                                                        "Unknown Ship To State: ",
                                                                        IEUtil.accountRepository);
                                                        // A ship-to state or country that resolves to null
                                                        // takes the remit-to ID instead, so a file can give
                                                        // the state and country once, on the remit-to side.
                                                        if (shipToState != null) {
                                                            poRecord.setShipToStateID(shipToState.getId());
                                                        } else {
                                                            poRecord.setShipToStateID(poRecord.getRemitStateID());
                                                        }

                                                        Country shipToCountry = IEUtil
                                                                .getCountry(
                                                                        row.get(COL_ORDER_SHIP_TO_COUNTRY),
                                                                        "Unknown Ship To Country: ",
                                                                        IEUtil.accountRepository);
                                                        if (shipToCountry != null) {
                                                            poRecord.setShipToCountryID(shipToCountry.getId());
                                                        } else {
                                                            poRecord.setShipToCountryID(poRecord.getRemitCountryID());
                                                        }

                                                        // There is no default
                                                        // carrier so we have to
                                                        // throw an exception if
                                                        // we get a bad carrier.
                                                        CarrierRecord carrierRecord = IEUtil.carrierManager.findByName(row
                                                                .get(COL_ORDER_CARRIER_NAME));
                                                        // Carrier has no default: a name that matches no
                                                        // carrier is a line error. The carrier found here
                                                        // also becomes the default carrier of a vendor
                                                        // created for this row further down.
                                                        if (carrierRecord == null) {
                                                            throw new FBException(
                                                                    "Unknown Carrier "
                                                                            + row
                                                                            .get(COL_ORDER_CARRIER_NAME));
                                                        }
                                                        poRecord.setCarrierID(carrierRecord
                                                                .getID());

                                                        // AU only. getIfExists is used because the TaxCode
                                                        // column may be absent from the header. A blank code
                                                        // leaves the order without a tax rate, while a
                                                        // non-blank code must match a tax rate or the line
                                                        // fails. The ID stored here is what setTaxCode falls
                                                        // back to for items without their own code.
                                                        if (AccountingModule.isAu()) {
                                                            String taxCode = row.getIfExists(COL_ORDER_TAX_CODE);

                                                            if (taxCode != null && !taxCode.isEmpty()) {
                                                                TaxRate taxRate = objectManager.getTaxRateByCode(taxCode);

                                                                if (taxRate == null) {
                                                                    throw new FBException("Unknown Tax Code " + taxCode);
                                                                }

                                                                poRecord.setTaxRateID(taxRate.getID());
                                                            }
                                                        }

                                                        // CreatedDate defaults to the current time when
                                                        // blank or missing; a non-blank cell must parse with
                                                        // df.
                                                        if ((row.get(COL_ORDER_CREATED_DATE) != null)
                                                                && (row.get(
                                                                COL_ORDER_CREATED_DATE)
                                                                .trim()
                                                                .length() > 0)) {
                                                            poRecord.setDateCreated(df
                                                                    .parse(row
                                                                            .get(COL_ORDER_CREATED_DATE)));
                                                        } else {
                                                            // Date is not
                                                            // enforced so if
                                                            // there isn't any
                                                            // date present,
                                                            // use the current
                                                            // time.
                                                            poRecord.setDateCreated(new Date()); // Default
                                                            // is
                                                            // now.
                                                        }

                                                        // Completed and confirmed dates are set only when
                                                        // given; otherwise the record keeps what
                                                        // getNewRecord provided.
                                                        if ((row.get(COL_ORDER_COMPLETED_DATE) != null)
                                                                && (row.get(
                                                                COL_ORDER_COMPLETED_DATE)
                                                                .trim()
                                                                .length() > 0)) {
                                                            poRecord.setDateCompleted(df
                                                                    .parse(row
                                                                            .get(COL_ORDER_COMPLETED_DATE)));
                                                        }

                                                        if ((row.get(COL_ORDER_CONFIRMED_DATE) != null)
                                                                && (row.get(
                                                                COL_ORDER_CONFIRMED_DATE)
                                                                .trim()
                                                                .length() > 0)) {
                                                            poRecord.setDateConfirmed(df
                                                                    .parse(row
                                                                            .get(COL_ORDER_CONFIRMED_DATE)));
                                                        }

                                                        // FulfillmentDate on a PO row is stored as the first
                                                        // ship date and, like CreatedDate, defaults to the
                                                        // current time.
                                                        if ((row.get(COL_FULFILLMENT_DATE) != null)
                                                                && (row.get(
                                                                COL_FULFILLMENT_DATE)
                                                                .trim()
                                                                .length() > 0)) {
                                                            poRecord.setDateFirstShip(df
                                                                    .parse(row
                                                                            .get(COL_FULFILLMENT_DATE)));
                                                        } else {
                                                            poRecord.setDateFirstShip(new Date()); // Default
                                                            // is
                                                            // now.
                                                        }

                                                        // A given IssuedDate is set for either status, and
                                                        // for Issued it replaces the current time stamped
                                                        // when the status was read.
                                                        if ((row.get(COL_ORDER_ISSUED_DATE) != null)
                                                                && (row.get(
                                                                COL_ORDER_ISSUED_DATE)
                                                                .trim()
                                                                .length() > 0)) {
                                                            poRecord.setDateIssued(df
                                                                    .parse(row
                                                                            .get(COL_ORDER_ISSUED_DATE)));
                                                        }

                                                        // If there are no ship
                                                        // terms, use the
                                                        // default of Prepaid
                                                        // and Billed.
                                                        ShipTermsRecord shipTermsRecord = IEUtil.shipTermsManager.findByName(row
                                                                .get(COL_ORDER_SHIPPING_TERMS));
                                                        // Ship terms resolve by name. Any name that finds no
                                                        // record, not only a blank one, silently falls back
                                                        // to Prepaid and Billed instead of failing the line.
                                                        if (shipTermsRecord == null) {
                                                            poRecord.setShipTermsID(ShippingTermsConst.PREPAID_BILLED.getId());
                                                        } else {
                                                            poRecord.setShipTermsID(shipTermsRecord
                                                                    .getID());
                                                        }

                                                        // If there is no
                                                        // payment term, use
                                                        // the default ID 1.
                                                        PaymentTermsRecord paymentTermsRecord = IEUtil.paymentTermsManager.findByName(row
                                                                .get(COL_ORDER_PAYMENT_TERMS));
                                                        // Payment terms fall back to ID 1 in the same silent
                                                        // way when the name finds no record.
                                                        if (paymentTermsRecord == null) {
                                                            poRecord.setPaymentTermsID(1);
                                                        } else {
                                                            poRecord.setPaymentTermsID(paymentTermsRecord
                                                                    .getID());
                                                        }

                                                        // There is no default
                                                        // FOB point.
                                                        FOBPointRecord fobPointRecord = IEUtil.fobPointManager.findByName(row
                                                                .get(COL_ORDER_FOB));
                                                        // The FOB point is optional: an unmatched name
                                                        // leaves the field unset without an error.
                                                        if (fobPointRecord != null) {
                                                            poRecord.setFOBPointID(fobPointRecord.getID());
                                                        }

                                                        // Collects a DTO for each custom field whose "CF-"
                                                        // column yields a non-null value on this row. They
                                                        // are saved only after poRecord, because
                                                        // saveCustomFields needs the new record's ID.
                                                        ArrayList<CustomFieldDTO> customFieldValues = new ArrayList<>();
                                                        Iterator<CustomFieldRecord> customFIterator = customFields
                                                                .iterator();
                                                        while (customFIterator.hasNext()) {
                                                            CustomFieldRecord customFieldRecord = customFIterator.next();
                                                            String columnName = "CF-" + customFieldRecord.getName();
                                                            if (row.getString(columnName) != null) {
                                                                String columnValue = row.getString(columnName);
                                                                CustomFieldDTO customFieldDTO = (CustomFieldDTO) DTOProxyFactory
                                                                        .createValueObject(CustomFieldDTO.class);
                                                                customFieldDTO.setID(customFieldRecord.getID());
                                                                customFieldDTO.setDescription(customFieldRecord.getDescription());
                                                                customFieldDTO.setInfo(columnValue);
                                                                customFieldDTO.setName(customFieldRecord.getName());
                                                                customFieldDTO.setRequired(customFieldRecord.isRequired());
                                                                customFieldDTO.setSortOrder(customFieldRecord.getSortOrder());
                                                                customFieldDTO.setTableID(customFieldRecord.getTableID());
                                                                customFieldDTO.setTypeID(customFieldRecord.getCustomFieldTypeID());
                                                                customFieldValues.add(customFieldDTO);
                                                            }
                                                        }

                                                        // Note and vendor contact are copied as given.
                                                        poRecord.setNote(row
                                                                .get(COL_NOTE));
                                                        // Get Vendor ID or
                                                        // issue an error.
                                                        poRecord.setVendorContact(row
                                                                .get(COL_ORDER_VENDOR_CONTACT));
                                                        String vendorName = row
                                                                .get(COL_ORDER_VENDOR_NAME);
                                                        // A blank vendor name is a line error. The vendor is
                                                        // only created after every earlier check on this row
                                                        // has passed, so a row rejected above never creates
                                                        // a vendor.
                                                        if (vendorName.trim()
                                                                .equals("")) {
                                                            throw new FBException(
                                                                    "Cannot create a purchase order without a vendor name.");
                                                        }

                                                        VendorRecord vendorRecord = IEUtil.vendorManager.findByName(vendorName);
                                                        // An unknown vendor is created on the fly with
                                                        // payment terms ID 1, Prepaid ship terms, status ID
                                                        // 10 and this row's carrier as its default carrier,
                                                        // plus an account made by IEUtil.createEntity for it
                                                        // to point to.
                                                        if (vendorRecord == null) {
                                                            // Let's create our
                                                            // Vendor.
                                                            vendorRecord = IEUtil.vendorManager.getNewRecord();
                                                            vendorRecord.setDefaultValues();
                                                            vendorRecord.setName(row
                                                                    .get(COL_ORDER_VENDOR_NAME));
                                                            vendorRecord.setDefaultPaymentTermsID(1);
                                                            vendorRecord
                                                                    .setDefaultShipTermsID(ShippingTermsConst.PREPAID
                                                                            .getId());
                                                            vendorRecord
                                                                    .setStatusID(10);
                                                            vendorRecord
                                                                    .setDefaultCarrierID(carrierRecord
                                                                            .getID());

                                                            // Create entity to
                                                            // point to.
                                                            Account accountRecord = IEUtil.createEntity(
                                                                    vendorRecord
                                                                            .getName(),
                                                                    10, row);

                                                            vendorRecord
                                                                    .setAccountID(accountRecord
                                                                            .getId());

                                                            // The vendor's main office address is filled from
                                                            // this PO's remit-to fields, so the new vendor's
                                                            // address mirrors the order's remit-to details.
                                                            RepositoryAccounts accountsRepository = eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
															
															List<Address> addressList = accountsRepository.getAddressesByAccountID(accountRecord.getId());
                                                            // Starts from the Main Office default among the
                                                            // account's addresses; the step below may replace
                                                            // it, and a brand new address is made only when
                                                            // neither gives one.
                                                            Address address = LogicAddress.getDefaultAddressesByType(addressList, AddressTypeConst.MAIN_OFFICE, AddressTypeConst.MAIN_OFFICE);

                                                            if ((addressList != null) && (addressList.size() > 0)) {
                                                                // If the list already contains an address, use that one instead, so the id will be updated.
                                                                address = addressList.get(0);
                                                            }

                                                            if (address == null) {
                                                                address = FactoryAccounts.createAddress();
                                                            }
                                                            address.setAccount(accountRecord);
                                                            address.setName("Main Office");
                                                            address.setAttn(vendorRecord.getName());
                                                            address.setStreet(poRecord.getRemitAddress());
                                                            address.setCity(poRecord.getRemitCity());
                                                            // State and country are fetched by the remit IDs set
                                                            // earlier; when the remit lookups gave null, those
                                                            // IDs still hold whatever value the new record
                                                            // started with.
                                                            State mainState = accountsRepository.getState(poRecord.getRemitStateID());
                                                            address.setState(mainState);
                                                            address.setZip(poRecord.getRemitZip());
                                                            Country mainCountry = accountsRepository.getCountry(poRecord.getRemitCountryID());
                                                            address.setCountry(mainCountry);

                                                            // Save our Vendor
                                                            // Record and
                                                            // Address.
                                                            eveModule
                                                                    .save(vendorRecord);

                                                            // Need to refresh
                                                            // the vendor list.
                                                            VendorModule vendorModule = (VendorModule) eveModule
                                                                    .getInstance(VendorModule.class);
                                                            // The vendor record is saved before this refresh,
                                                            // and the address is saved last, with the account
                                                            // ID, once the vendor exists.
                                                            vendorModule.listVendorsBigRefresh();

                                                            accountsRepository.saveAddress(address, accountRecord.getId());
                                                        }
                                                        // Add the vendor to the
                                                        // order.
                                                        poRecord.setVendorID(vendorRecord.getID());

                                                        // QuickBooks Class
                                                        if ((row.get(COL_QB_CLASS) != null)
                                                                && (row.get(
                                                                COL_QB_CLASS)
                                                                .trim()
                                                                .length() > 0)) {
                                                            // QuickBooks class: a non-blank name that finds no
                                                            // class creates and saves a new one, so any spelling
                                                            // is accepted, while a blank or missing cell gives
                                                            // class ID 1. Item rows apply the same rule for
                                                            // their own class.
                                                            QBClassRecord qbClassRecord = IEUtil.qbClassManager.findByName(row
                                                                    .get(COL_QB_CLASS));
                                                            if (qbClassRecord == null) {
                                                                qbClassRecord = IEUtil.qbClassManager.getNewRecord();
                                                                qbClassRecord.setDefaultValues();
                                                                qbClassRecord.setName(row.get(COL_QB_CLASS));
                                                                qbClassRecord.setDateCreated(new Date());
                                                                eveModule.save(qbClassRecord);
                                                            }
                                                            poRecord.setQbClassID(qbClassRecord.getID());
                                                        } else {
                                                            poRecord.setQbClassID(1); // The
                                                            // default
                                                            // is
                                                            // ID1.
                                                        }

                                                        // Location Group.
                                                        // If none, default to
                                                        // user group.
                                                        if ((row.get(COL_ORDER_LG_NAME) != null)
                                                                && (row.get(
                                                                COL_ORDER_LG_NAME)
                                                                .trim()
                                                                .length() > 0)) {
                                                            // A named location group must exist or the line
                                                            // fails; with no name the PO goes to the location
                                                            // group found for the current user.
                                                            LocationGroupRecord locationGroupRecord = IEUtil.locationGroupManager.findByName(row
                                                                    .get(COL_ORDER_LG_NAME));
                                                            if (locationGroupRecord == null) {
                                                                throw new FBException(
                                                                        "Unknown Location Group: "
                                                                                + row
                                                                                .get(COL_ORDER_LG_NAME));
                                                            }
                                                            poRecord.setLocationGroupID(locationGroupRecord
                                                                    .getID());
                                                        } else {
                                                            int defaultLGID = IEUtil.userToLGManager.findLocationGroupIDByUserID(eveModule.getUserID());
                                                            poRecord.setLocationGroupID(defaultLGID);
                                                        }

                                                        // Imported POs are always of the Standard type.
                                                        poRecord.setTypeID(POTypeConst.STANDARD.getId());

                                                        // Vendor and customer SO numbers are only set when
                                                        // the cell value is non-null; an empty string is
                                                        // still stored.
                                                        if (row.get(COL_ORDER_VENDOR_SO_NUM) != null) {
                                                            poRecord.setVendorSO(row.get(COL_ORDER_VENDOR_SO_NUM));
                                                        }

                                                        if (row.get(COL_ORDER_CUSTOMER_SO_NUM) != null) {
                                                            poRecord.setCustomerSO(row.get(COL_ORDER_CUSTOMER_SO_NUM));
                                                        }

                                                        // The PO number is trimmed before use. A blank
                                                        // number takes nextOrderNumber, which must be
                                                        // non-null; the counter then moves on with
                                                        // Util.incrementStr and is written back at once, so
                                                        // the next blank-numbered PO in the same file gets
                                                        // the following number.
                                                        if (row.get(COL_ORDER_NUMBER).trim().equals("")) {
                                                            // A PO Number
                                                            // wasn't provided
                                                            // so use auto
                                                            // assigned
                                                            // PONumber if set.
                                                            if (nextOrderNumber == null) {
                                                                throw new FBException(
                                                                        "PO does not have a PO Number.  Please turn on the auto-assign PO Number option in the Purchase Order Module Options or modify the import file.");
                                                            } else {
                                                                // From here po is the current order, so later Item
                                                                // rows attach to it, and setTaxCode reads the order
                                                                // tax rate through its getPoRecord().
                                                                po = new PO(poRecord, IEUtil.dbManager);
                                                                po.setNumber(nextOrderNumber);
                                                                nextOrderNumber = Util.incrementStr(nextOrderNumber);
                                                                IEUtil.sysPropertiesManager.setSysProperties(
                                                                        "Auto PO Number",
                                                                        nextOrderNumber,
                                                                        eveModule.getTransactionManager(), true,
                                                                        true, false);
                                                            }
                                                        } else {
                                                            // A PO Number was
                                                            // given.
                                                            po = new PO(poRecord,
                                                                    IEUtil.dbManager);
                                                            // A given number is checked with isPONumUnique
                                                            // against po's ID, and a clash is a line error.
                                                            po.setNumber(row
                                                                    .get(COL_ORDER_NUMBER).trim());
                                                            // We must make
                                                            // sure the number
                                                            // given is unique.
                                                            if (!IEUtil.poManager.isPONumUnique(po
                                                                    .getID(), po
                                                                    .getNumber())) {
                                                                // Fails when
                                                                // the PO
                                                                // number is
                                                                // NOT unique.
                                                                throw new FBException(
                                                                        "Duplicate Order Number: "
                                                                                + po.getNumber());
                                                            }
                                                        }

                                                        // Saved here, before any items exist; the items are
                                                        // added to po in memory and reach the database when
                                                        // updatePO runs for this order.
                                                        eveModule.save(poRecord);
                                                        customFieldModule.saveCustomFields(customFieldValues, poRecord.getID());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (row.get("Flag").equalsIgnoreCase("Item")) {
                        // This is an item of the current PO.
                        if (po == null) { // Guard
                            // Item rows before the first PO row, or after a PO row that failed
                            // before its PO object was built, are skipped with no message.
                            continue;
                        }

                        // Created from the current PO; its quantity to fulfil keeps whatever this
                        // gives unless the PartQuantity cell or the Shipping case sets one.
                        poItem = po.createPOItem();

                        // Incremented before any validation, so line numbers follow the order of
                        // Item rows in the file.
                        lineNum++;

                        // There is no item TypeID, so the default of
                        // Purchase will be used.
                        if (row.get(COL_ITEM_TYPE_ID).trim().equals("")) {
                            // A blank type gives Purchase; a non-blank one is read as an integer
                            // and must map to a constant for the switch below.
                            poItem.setTypeID(POItemTypeConst.PURCHASE.getId());
                        } else {
                            poItem.setTypeID(row.getInteger(COL_ITEM_TYPE_ID));
                        }

                        // We have the Item Type ID, so we can now handle
                        // each item type.
                        PartRecord partRecord = null;
                        // The type decides whether a part record is required. Types not listed
                        // reach default and set nothing, leaving partRecord null like the Misc
                        // types.
                        switch (POItemTypeConst.getConstant(poItem.getTypeID())) {
                            case CREDIT_RETURN :
                            case OUT_SOURCED :
                            // Credit return, outsourced and purchase lines need an existing part
                            // found by PartNumber; its ID and description are copied, and
                            // partRecord stays set for the UOM and price checks below.
                            case PURCHASE :
                                // These item types have a part.
                                partRecord = IEUtil.partManager.findByNum(row
                                        .get(COL_ITEM_PART_NUMBER));
                                if (partRecord == null) {
                                    throw new FBException("Unknown Part Number: "
                                            + row.get(COL_ITEM_PART_NUMBER));
                                }
                                poItem.setPartID(partRecord.getID());
                                poItem.setPartNum(row.get(COL_ITEM_PART_NUMBER));
                                poItem.setDescription(partRecord.getDescription());

                                break;

                            case MISC_CREDIT :
                            // Misc lines take PartNumber as free text with no lookup, so
                            // partRecord stays null and PartPrice becomes required.
                            case MISC_PURCHASE :
                                // The misc parts do not have part info apart
                                // from the number. This number could be anything
                                // so we don't have to check.
                                poItem.setPartNum(row.get(COL_ITEM_PART_NUMBER));
                                break;

                            // Shipping lines also need an existing part, but the stored part
                            // number is replaced by the Shipping constant's name, the quantity is
                            // forced to one and the UOM comes from the part rather than the file.
                            case SHIPPING :
                                partRecord = IEUtil.partManager.findByNum(row
                                        .get(COL_ITEM_PART_NUMBER));
                                if (partRecord == null) {
                                    throw new FBException(
                                            "Unknown Shipping Part Number: "
                                                    + row
                                                    .get(COL_ITEM_PART_NUMBER));
                                }
                                poItem.setPartID(partRecord.getID());
                                poItem.setDescription(partRecord.getDescription());
                                poItem
                                        .setPartNum(POItemTypeConst.SHIPPING.getName());
                                poItem.setQtyToFulfill(Quantity.quantityOne);
                                // Need to add the part's UOM to the item
                                // too.
                                poItem.setUOMID(partRecord.getUomID());
                                break;
                            default :
                                ;
                        }

                        // Vendor Part Number, falling back to the part number.
                        if (row.get(COL_ITEM_VENDOR_PART_NUMBER) != null) {
                            // The vendor part number falls back to PartNumber only when the cell
                            // is null; an empty cell is kept as empty.
                            poItem.setVendorPartNum(row
                                    .get(COL_ITEM_VENDOR_PART_NUMBER));
                        } else {
                            poItem.setVendorPartNum(row
                                    .get(COL_ITEM_PART_NUMBER));
                        }

                        // The poItem's part quantity is not used for
                        // shipping items.
                        if ((row.get(COL_ITEM_PART_QUANTITY) != null) && (poItem.getTypeID() != POItemTypeConst.SHIPPING.getId())) {
                            // PartQuantity is ignored for Shipping lines, which keep the quantity
                            // of one set above. Any other line with a present quantity of zero
                            // fails, and a fractional quantity is checked against the UOM further
                            // down.
                            if (row.getQuantity(COL_ITEM_PART_QUANTITY).isZero()) {
                                throw new FBException("Cannot create line item with a zero quantity to fulfill.");
                            }
                            poItem
                                    .setQtyToFulfill(row
                                            .getQuantity(COL_ITEM_PART_QUANTITY));
                        }

                        poItem.setNote(row.get(COL_NOTE));

                        // UOM
                        UOMRecord uomRecord = IEUtil.uomManager.findByCode(row
                                .get(COL_ITEM_UOM));
                        // The UOM cell must match a UOM code and that UOM must be active. Shipping
                        // lines are checked here too, even though their stored UOM comes from the
                        // part.
                        if (uomRecord == null) {
                            throw new FBException("Unknown UOM: " + row
                                    .get(COL_ITEM_UOM));
                        }

                        // If we have an item that is using an inactive UOM, we
                        // should throw up an exception.
                        if (!uomRecord.getActiveFlag()) {
                            throw new ExceptionMainForce(
                                    CodeObjectConst.PURCHASE_ORDER_ITEM,
                                    CodeErrorConst.UOM_INACTIVE, new Object[]{
                                    poItem.getPartNum(), uomRecord.getCode()});
                        }

                        // Misc items have no part record, so only check
                        // the part's UOM when there is one.
                        if (partRecord != null) {
                            // For lines with a part, the part's default UOM must also be active,
                            // and the chosen UOM must either be that same UOM or have a conversion
                            // record between the two. A file UOM with a different ID and no
                            // conversion record fails with "Incompatible UOM".
                            UOMRecord partDefaultUOM = IEUtil.uomManager.findByID(partRecord.getUomID());
                            if (!partDefaultUOM.getActiveFlag()) {
                                throw new ExceptionMainForce(
                                        CodeObjectConst.PURCHASE_ORDER_ITEM,
                                        CodeErrorConst.UOM_INACTIVE, new Object[]{
                                        poItem.getPartNum(),
                                        partDefaultUOM.getCode()});
                            }

                            // Because this uom is active, we still need to
                            // compare the active default uom to the
                            // selected
                            // uom.
                            UOMConversionRecord convertRecord = IEUtil.uomConversionManager.findConversion(uomRecord
                                    .getID(), partDefaultUOM.getID());

                            // The conversion found above only matters when the two IDs differ;
                            // equal IDs pass with no conversion record.
                            if ((uomRecord.getID() != partDefaultUOM.getID())
                                    && (convertRecord == null)) {
                                throw new FBException("Incompatible UOM: " + row
                                        .get(COL_ITEM_UOM));
                            }
                        }

                        // An integral UOM refuses a fractional quantity, so 2.5 with such a UOM is
                        // a line error while 3 passes. Shipping lines carry a quantity of one, so
                        // they pass this check.
                        if (uomRecord.isIntegral()
                                && !poItem.getQtyToFulfill().isIntegral()) {
                            throw new FBException(
                                    "Integer UOM cannot have non-Integer Quantity: "
                                            + row.getQuantity(COL_ITEM_PART_QUANTITY));
                        }

                        // Don't set the UOMID for a shipping type.
                        if (poItem.getTypeID() != POItemTypeConst.SHIPPING
                                .getId()) {
                            // Shipping lines keep the UOM copied from the part; every other line
                            // takes the validated UOM from the file.
                            poItem.setUOMID(uomRecord.getID());
                        }

                        // Now we want to collect the part price.
                        if ((row.get(COL_ITEM_PART_PRICE) == null) || row.get(COL_ITEM_PART_PRICE).equals("")) {
                            // A missing or empty price falls back to the part's standard cost,
                            // which needs a part record, so Misc lines and other part-less types
                            // must give PartPrice. The empty test does not trim, so a cell of
                            // spaces goes on to getMoney.
                            if (partRecord == null) {
                                throw new FBException("PartPrice is a required column for Misc. Parts and Shipping items.");
                            }

                            // Use the standard cost of the part already found for this line.
                            PartRecord tempPR = partRecord;
                            poItem.setUnitCost(tempPR.getStdCost());

                        } else {
                            poItem.setUnitCost(row.getMoney(COL_ITEM_PART_PRICE));
                        }

                        // Sets the line's tax rate, AU only; setTaxCode tries the item's own code
                        // first and then the order's rate.
                        setTaxCode(row, objectManager, poItem, po);

                        // QuickBooks Class
                        if ((row.get(COL_QB_CLASS) != null) && (row.get(COL_QB_CLASS).trim().length() > 0)) {
                            // Same QuickBooks class rule as the PO row: an unknown name creates a
                            // class, and a blank cell gives ID 1.
                            QBClassRecord qbClassRecord = IEUtil.qbClassManager.findByName(row
                                    .get(COL_QB_CLASS));
                            if (qbClassRecord == null) {
                                qbClassRecord = IEUtil.qbClassManager.getNewRecord();
                                qbClassRecord.setDefaultValues();
                                qbClassRecord.setName(row.get(COL_QB_CLASS));
                                qbClassRecord.setDateCreated(new Date());
                                eveModule.save(qbClassRecord);
                            }
                            poItem.setQbClassID(qbClassRecord.getID());
                        } else {
                            poItem.setQbClassID(1); // The default is ID1.
                        }

                        // The revision level is copied only when the cell is non-null.
                        if (row.get(COL_ITEM_REVISION_LEVEL) != null) {
                            poItem.setRevLevel(row.get(COL_ITEM_REVISION_LEVEL));
                        }

                        poItem.setPOID(poRecord.getID());

                        // Scheduled fulfillment date, defaulting to now.
                        // This date is stored as a string in the file.
                        if (row.get(COL_FULFILLMENT_DATE).trim().length() > 0) {
                            // Scheduled fulfilment date for the line, parsed with df and
                            // defaulting to the current time when blank.
                            poItem.setDateScheduledFulfillment(df.parse(row
                                    .get(COL_FULFILLMENT_DATE)));
                        } else {
                            poItem.setDateScheduledFulfillment(new Date());
                        }

                        // The last fulfilment date is set only when given.
                        if (row.get(COL_ITEM_LAST_FULFILLMENT_DATE).trim().length() > 0) {
                            poItem.setDateLastFulfillment(df.parse(row
                                    .get(COL_ITEM_LAST_FULFILLMENT_DATE)));
                        }

                        // Add the item to the current PO.
                        poItem.setPOID(po.getID());
                        // The POID set just above replaces the one taken from this row's fresh
                        // poRecord, so the item carries the current PO's ID; the line number is
                        // the running count for this order.
                        poItem.setPOLineItem(lineNum);
                        // Only added to the in-memory PO here; it is saved with the order when
                        // updatePO runs.
                        po.addItem(poItem);
                    } else {
                        // The row isn't a PO or an Order Item.
                        throw new FBException("Unknown Flag Type: "
                                + row.get(0));
                    }
                } catch (ExceptionMainForce e) {
                    // ExceptionMainForce supplies its text through getMsgErr and every other
                    // exception through getMessage. Either way the message is tagged with the row
                    // number and the loop continues with the next row.
                    msg.append("Exception on line: ");
                    msg.append(lineNumber);
                    msg.append("\n");
                    msg.append(e.getMsgErr());
                    msg.append("\n\n");
                } catch (Exception e) {
                    msg.append("Exception on line: ");
                    msg.append(lineNumber);
                    msg.append("\n");
                    msg.append(e.getMessage());
                    msg.append("\n\n");
                }
            }

            try {
                // Any collected message rolls the transaction back and throws. That FBException is
                // caught just below, and because msg is no longer empty, the collected lines
                // become the body of the final report.
                if (msg.length() != 0) {
                    eveModule.rollback();
                    throw new FBException(msg.toString());
                }

                // We are really done with the last PO.
                if ((po != null)
                        && (po.getStatusID() == POStatusConst.ISSUED.getId())) {
                    // The last PO has no following PO row to flush it, so it goes to updatePO
                    // here, with the same Issued test as inside the loop.
                    poModule.updatePO(po, true, commitEachLine);
                } else if (po != null) {
                    poModule.updatePO(po, false, commitEachLine);
                }
                // After the commit the auto-number property is written once more with the final
                // counter, using the five-argument overload.
                eveModule.commit();
                if (nextOrderNumber != null) {
                    IEUtil.sysPropertiesManager.setSysProperties(
                            "Auto PO Number", nextOrderNumber,
                            eveModule.getTransactionManager(), true, true);
                }
                return true;
            } catch (Exception e) {
                // An empty msg means the failure came from the final flush or commit, so that
                // exception's message is used; otherwise the collected line messages are reported.
                // The text is wrapped with the fixed explanation, and the cause is attached.
                if (msg.length() == 0) {
                    msg.append("Exception when committing.\n");
                    msg.append(e.getMessage());
                }
                e.printStackTrace();
                throw new FBException(
                        "The following lines of the CSV import do not have the "
                                + "correct format or contain incompatible data. Due to these errors, "
                                + "no information was imported. "
                                + "Please make the appropriate changes to these lines and re-import the file.\n\n"
                                + msg.toString(), e);
            }
        } else {
            // Non-List input fails with error code 1505.
            throw new FBException(1505);
        }
    }

    /**
     * Sets the line's tax rate in AU mode only. A non-blank TaxCode on the item row is resolved
     * with getTaxRateByCode; a blank or absent one falls back to the PO's own tax rate when its ID
     * is 1 or more. A code that resolves to nothing leaves the line without a tax rate and raises
     * no error, unlike the order-level code in importData. A found rate is copied into a
     * TaxRateSearchImpl with its ID, name, code and rate.
     */
    protected void setTaxCode(StringRowData row, ObjectManager objectManager, POItem poItem, PO po) {
        if (!AccountingModule.isAu()) {
                return;
            }

        String taxCode = row.getIfExists(IEPOImpl.COL_ITEM_TAX_CODE);

        TaxRate taxRate;
        if ((taxCode != null) && !(taxCode.isEmpty())) {
            taxRate = objectManager.getTaxRateByCode(taxCode);
        } else {
            // Fall back to the PO's tax rate, if set
            if ((po == null) || (po.getPoRecord().getTaxRateID() < 1)) {
                // No PO, or a tax rate ID below 1 on its record, means there is nothing to fall
                // back to.
                return;
            }
            taxRate = objectManager.getTaxRate(po.getPoRecord().getTaxRateID());
        }

        if (taxRate != null) {
            TaxRateSearch taxRateSearch = new TaxRateSearchImpl();
            taxRateSearch.setId(taxRate.getID());
            taxRateSearch.setName(taxRate.getName());
            taxRateSearch.setTaxCode(taxRate.getTaxCode());
            taxRateSearch.setRate(taxRate.getRate());
            poItem.setTaxRate(taxRateSearch);
        }
    }

    /**
     * Builds the ObjectManager through SapiFactory; a SapiException becomes a new
     * ExceptionMainFree made without arguments.
     */
    private ObjectManager getObjectManager(EVEModule eveModule) {
        try {
            SapiManager manager = SapiFactory.createSapiCreator(eveModule);
            ObjectManager objectManager = manager.createObjectManager();
            return objectManager;
        } catch (SapiException e) {
            throw new ExceptionMainFree();
        }
    }

    /**
     * Export data. POs need to be linked to their respective order items. The
     * order summary data and line items will be in the same CSV. Order rows
     * have PO in the first column, item rows have Item.
     */
    @Override
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        // Same setup as importData; the export reads POs, vendors and lookups through IEUtil.
        init(eveModule);

        PORecord poRecord;
        POItemRecord poItemRecord;
        // args must hold a Boolean under the INCLUDE_CUSTOM_FIELDS key; it is unboxed before the
        // try below, so a missing entry fails instead of giving an empty result.
        boolean includeCustomFields = ((Boolean) args.get(KeyConst.INCLUDE_CUSTOM_FIELDS.getString())).booleanValue();

        RepositoryAccounts accountsRepository = (RepositoryAccounts) eveModule
        		.getApplicationContext().getBean(RepositoryAccounts.class);
        List<StringRowData> exportedData = new ArrayList<>();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        CustomFieldModule customFieldModule = (CustomFieldModule) eveModule
                .getInstance(CustomFieldModule.class);

        // A fresh header list, extended with CF- columns only when custom fields are requested.
        List<String> poHeaderData = getOrderHeader();

        try {
            // Used only for item tax codes in AU mode; order tax codes come from
            // IEUtil.cachedLookup.
            ObjectManager om = SapiFactory.createSapiCreator(eveModule).createObjectManager();
            if (includeCustomFields) {
                Collection<CustomFieldRecord> customFieldList = IEUtil.customFieldManager.findByTableID(PORecord.RECORD_TYPE);
                Iterator<CustomFieldRecord> iter = customFieldList.iterator();
                while (iter.hasNext()) {
                    CustomFieldRecord cfRecord = iter.next();
                    if (cfRecord.isActiveFlag()) {
                        poHeaderData.add("CF-" + cfRecord.getName());
                    }
                }
            }

            StringRowData poHeader = new StringRowData(poHeaderData.toArray());
            StringRowData poItemHeader = new StringRowData(getItemHeader().toArray());

            // The two header rows come first, PO header then item header, the exact positions
            // importData checks for header overrides, so the output is read back with its own
            // headers.
            exportedData.add(poHeader);
            exportedData.add(poItemHeader);

            int[] poIDs;
            // Exports the POs given as an int array under "po ID", or every PO from
            // IEUtil.getAllPOIDs when the key is absent.
            if (!args.containsKey("po ID")) {
                poIDs = IEUtil.getAllPOIDs();
            } else {
                poIDs = (int[]) args.get("po ID");
            }

            for (int poNum : poIDs) {

                poRecord = IEUtil.cachedLookup.getPO(poNum);

                if (poRecord == null) {
                    // A PO ID with no record ends the export here, returning the headers and every
                    // order already added; IDs after it are not exported.
                    return exportedData;
                }

                String poNumber = poRecord.getNum();
                VendorRecord vendorRecord = IEUtil.vendorManager.findByID(poRecord.getVendorID());
                // The vendor name is read through the vendor ID; a vendor that cannot be found
                // makes this throw, and the catch at the end then returns an empty list.
                String vendorName = vendorRecord.getName();
                String contactName = poRecord.getVendorContact();

                StringRowData row = new StringRowData(poHeader.size());
                row.setColumnNames(poHeader);
                row.set(COL_FLAG, "PO");

                row.set(COL_ORDER_NUMBER, poNumber);
                // Status is written as its numeric ID, the form importData reads back with
                // getInteger.
                row.set(COL_ORDER_STATUS, poRecord.getStatusID() + "");
                row.set(COL_ORDER_VENDOR_NAME, vendorName);
                row.set(COL_ORDER_VENDOR_CONTACT, contactName);

                row.set(COL_ORDER_REMIT_TO_NAME, poRecord.getRemitToName());
                row.set(COL_ORDER_REMIT_TO_ADDRESS, poRecord.getRemitAddress());
                row.set(COL_ORDER_REMIT_TO_CITY, poRecord.getRemitCity());
                // State goes out as its code and country as its name through the helpers below,
                // which give an empty cell for an ID of 0 or less or an unknown ID.
                row.set(COL_ORDER_REMIT_TO_STATE, getStateCode(accountsRepository, poRecord.getRemitStateID()));
                row.set(COL_ORDER_REMIT_TO_ZIP, poRecord.getRemitZip());
                row.set(COL_ORDER_REMIT_TO_COUNTRY, getCountry(accountsRepository, poRecord.getRemitCountryID()));

                row.set(COL_ORDER_SHIP_TO_NAME, poRecord.getShipToName());
                row.set(COL_ORDER_DELIVER_TO_NAME, poRecord.getDeliverTo());
                row.set(COL_ORDER_SHIP_TO_ADDRESS, poRecord.getShipToAddress());
                row.set(COL_ORDER_SHIP_TO_CITY, poRecord.getShipToCity());
                row.set(COL_ORDER_SHIP_TO_STATE, getStateCode(accountsRepository, poRecord.getShipToStateID()));
                row.set(COL_ORDER_SHIP_TO_ZIP, poRecord.getShipToZip());
                row.set(COL_ORDER_SHIP_TO_COUNTRY, getCountry(accountsRepository, poRecord.getShipToCountryID()));
                // Carrier, terms, FOB, QuickBooks class and location group are written as names
                // looked up from their IDs, matching the name-based lookups importData performs.
                row.set(COL_ORDER_CARRIER_NAME, Lookup.getCarrier(IEUtil.dbManager, poRecord.getCarrierID()));

                // AU only: the order's tax code comes from the cached tax rate record, and no
                // record leaves the cell unset.
                if (AccountingModule.isAu()) {
                    TaxRateRecord taxRate = IEUtil.cachedLookup.getTaxRate(poRecord.getTaxRateID());
                    if (taxRate != null) {
                        row.set(COL_ORDER_TAX_CODE, taxRate.getCode());
                    }
                }

                row.set(COL_ORDER_VENDOR_SO_NUM, poRecord.getVendorSO());
                row.set(COL_ORDER_CUSTOMER_SO_NUM, poRecord.getCustomerSO());

                // Dates use the same short format importData parses with, and a null date becomes
                // an empty cell.
                row.set(COL_ORDER_CREATED_DATE, poRecord.getDateCreated() == null
                        ? ""
                        : df.format(poRecord.getDateCreated()));
                row.set(COL_ORDER_COMPLETED_DATE, poRecord
                        .getDateCompleted() == null
                        ? ""
                        : df.format(poRecord.getDateCompleted()));
                row.set(COL_ORDER_CONFIRMED_DATE, poRecord
                        .getDateConfirmed() == null
                        ? ""
                        : df.format(poRecord.getDateConfirmed()));
                row.set(COL_FULFILLMENT_DATE, poRecord.getDateFirstShip() == null
                        ? ""
                        : df.format(poRecord.getDateFirstShip()));
                row.set(COL_ORDER_ISSUED_DATE, poRecord.getDateIssued() == null
                        ? ""
                        : df.format(poRecord.getDateIssued()));

                row.set(COL_ORDER_BUYER, poRecord.getBuyer());
                row.set(COL_ORDER_SHIPPING_TERMS, Lookup.getShipTerm(IEUtil.dbManager, poRecord.getShipTermsID()));
                row.set(COL_ORDER_PAYMENT_TERMS, Lookup.getPaymentTerm(IEUtil.dbManager, poRecord.getPaymentTermsID()));
                row.set(COL_ORDER_FOB, Lookup.getFOB(IEUtil.dbManager, poRecord.getFOBPointID()));

                row.set(COL_NOTE, poRecord.getNote());
                row.set(COL_QB_CLASS, Lookup.getFullQBClassName(IEUtil.dbManager, poRecord.getQbClassID()));
                row.set(COL_ORDER_LG_NAME, Lookup.getLocationGroup(IEUtil.dbManager, poRecord.getLocationGroupID()));
                row.set(COL_URL, poRecord.getURL());

                // Rebinds the row to a header built from the same name list, CF- columns included,
                // before custom field values are set by name.
                row.setColumnNames(new StringRowData(poHeaderData.toArray()));

                if (includeCustomFields) {
                    // Values go into "CF-" plus field name columns, the naming importData looks
                    // for.
                    Collection customFields = customFieldModule.getCustomFields(PORecord.RECORD_TYPE, poRecord.getID(), true);

                    Iterator iter = customFields.iterator();
                    while (iter.hasNext()) {
                        CustomFieldDTO customFieldDTO = (CustomFieldDTO) iter.next();
                        row.set("CF-" + customFieldDTO.getName(), customFieldDTO.getInfo());
                    }
                }

                exportedData.add(row);
                // Order Items.

                Collection poItems = IEUtil.poItemManager.findAllByPOID(poRecord.getID());
                // Each PO's items follow its PO row directly, the order importData needs to attach
                // them to the right PO.
                Iterator iter = poItems.iterator();
                while (iter.hasNext()) {
                    poItemRecord = (POItemRecord) iter.next();

                    // Each item row is sized and named by the item header, with "Item" in the Flag
                    // column.
                    row = new StringRowData(poItemHeader.size());
                    row.setColumnNames(poItemHeader);
                    row.set(COL_FLAG, "Item");
                    row.set(COL_ITEM_TYPE_ID, Integer.toString(poItemRecord
                            .getTypeID()));
                    row.set(COL_ITEM_PART_NUMBER, poItemRecord.getPartNum());
                    row.set(COL_ITEM_VENDOR_PART_NUMBER, poItemRecord.getVendorPartNum());
                    row.set(COL_ITEM_PART_QUANTITY, poItemRecord.getQtyToFulfill().toStringNoGrouping());
                    row.set(COL_ITEM_FULFILLED_QUANTITY, poItemRecord.getQtyFulfilled().toStringNoGrouping());
                    row.set(COL_ITEM_PICKED_QUANTITY, poItemRecord.getQtyPicked().toStringNoGrouping());
                    row.set(COL_ITEM_UOM, Lookup.getUOMAbbrev(IEUtil.dbManager, poItemRecord.getUOMID()));
                    row.set(COL_ITEM_PART_PRICE, poItemRecord.getUnitCost().toStringNoSymbolNoGrouping());

                    if (AccountingModule.isAu()) {
                        // AU only: the item tax code comes from the ObjectManager using the item's
                        // tax ID, a different lookup path from the order-level code above.
                        TaxRate taxRate = om.getTaxRate(poItemRecord.getTaxID());
                        if (taxRate != null) {
                            row.set(COL_ITEM_TAX_CODE, taxRate.getTaxCode());
                        }
                    }

                    // Item dates follow the same null-to-empty rule as the order dates.
                    row.set(COL_FULFILLMENT_DATE, poItemRecord.getDateScheduledFulfillment() == null ? "" : df.format(poItemRecord.getDateScheduledFulfillment()));
                    row.set(COL_ITEM_LAST_FULFILLMENT_DATE, poItemRecord.getDateLastFulfillment() == null ? "" : df.format(poItemRecord.getDateLastFulfillment()));
                    row.set(COL_ITEM_REVISION_LEVEL, poItemRecord.getRevLevel());
                    row.set(COL_NOTE, poItemRecord.getNote());
                    row.set(COL_QB_CLASS, Lookup.getFullQBClassName(IEUtil.dbManager, poItemRecord.getQbClassID()));

                    exportedData.add(row);
                }
            }

        } catch (Exception e) {
            // Any exception discards every row built so far, headers included, and returns an
            // empty list after printing the stack trace.
            e.printStackTrace();

            List arrayList = new ArrayList();
            return arrayList;
        }
        return exportedData;
    }

    /**
     * Country name for an ID, or an empty string when the ID is 0 or less or no country is found.
     * Static, unlike getStateCode.
     */
    public static String getCountry(RepositoryAccounts accountsRepo, int id) {
        if (id <= 0) {
            return "";
        }
        Country country = accountsRepo.getCountry(id);
        if (country != null) {
            return country.getName();
        }
        return "";
    }

    /**
     * State code for an ID, with the same empty-string rule: an ID of 0 returns "" without a
     * repository call.
     */
    public String getStateCode(RepositoryAccounts accountsRepo, int id) {
        if (id <= 0) {
            return "";
        }
        State state = accountsRepo.getState(id);
        if (state != null) {
            return state.getCode();
        }
        return "";
    }

    /**
     * The following methods are from the IExport and IImport interfaces.
     * These methods determine the text and properties of the import/export
     * dialog
     * and the supporting help menu.
     */
    @Override
    public String getDefaultExportFilename() {
        return DEFAULT_EXPORT_FILENAME;
    }

    @Override
    public String getExportDescription() {
        return EXPORT_DESCRIPTION;
    }

    @Override
    public String getImportDescription() {
        return IMPORT_DESCRIPTION;
    }

    @Override
    public String getExportInstructionFile() {
        // Import and export share one help page, chosen by getInstructions.
        return getInstructions();
    }

    @Override
    public String getImportInstructionFile() {
        return getInstructions();
    }

    private String getInstructions() {
        // AU settings pick the AU page derived from INSTRUCTION_FILE.
        if (AccountingModule.isAu()) {
            return INSTRUCTION_FILE_AU;
        } else {
            return INSTRUCTION_FILE;
        }
    }

    private void init(EVEModule eveModule) {
        // Import and export both go through here, so IEUtil is initialised from the module in use
        // before any manager is touched.
        IEUtil.init(eveModule);
    }

    /**
     * Returns a new ArrayList copy of the item header, 15 names under AU settings and 14
     * otherwise, so callers may add to it without changing the constants.
     */
    public List<String> getItemHeader() {
        ArrayList<String> header;
        if (AccountingModule.isAu()) {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ITEM_HEADER_AU));
        } else {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ITEM_HEADER));
        }
        return header;
    }

    /**
     * Returns a new ArrayList copy of the order header, 35 names under AU settings and 34
     * otherwise; importData and exportData append CF- columns to this copy.
     */
    public List<String> getOrderHeader() {
        ArrayList<String> header;
        if (AccountingModule.isAu()) {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ORDER_HEADER_AU));
        } else {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ORDER_HEADER));
        }
        return header;
    }
}
