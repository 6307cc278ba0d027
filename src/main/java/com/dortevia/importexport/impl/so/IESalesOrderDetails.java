/*
 * Imports and exports sales orders as CSV rows, where each row holds the order's columns followed
 * by one item's columns. doImport builds the expected column list and hands rows to
 * doImportIterator, which calls importRow through the injected proxy. For an order number not yet
 * stored, importRow creates the order from the first row, then reads the following rows with the
 * same SONum as its items, and saves the whole order. For a stored order, it updates the header
 * fields from the current row only. The fields kitHeaderId and hasKitItems track an open kit
 * across addSoItem calls and are checked again in saveOrder. doExport writes one header row, then
 * one row per item with the order's columns repeated on each.
 */
package com.dortevia.importexport.impl.so;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.OrderManager;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.misc.CalCategoryFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under both an import name and an export name, so one class serves both directions.
 * The column lists below must stay in step between doExport, doImport and getDefaultHeader.
 */
@FishbowlImport(name = "ImportSalesOrderDetails")
@FishbowlExport(name = "ExportSalesOrderDetails")
public class IESalesOrderDetails extends IESalesOrderBase {

    /**
     * Appended to the end of the order columns by getOrderHeader, but only when multi-currency is
     * on.
     */
    public static final String[] DEFAULT_ORDER_HEADER_MULTICURRENCY = new String[]{
            "CurrencyName",
            "CurrencyRate",
            "PriceIsHomeCurrency"
    };
    /**
     * Order columns used when neither the CA/international check nor the AU check matches in
     * getOrderHeader. The tax column here is TaxRateName, which the US tax path reads.
     */
    public static final String[] HEADER_SO_DEFAULT = new String[]{
            "SONum",
            "Status",
            "CustomerName",
            "CustomerContact",
            "BillToName",
            "BillToAddress",
            "BillToCity",
            "BillToState",
            "BillToZip",
            "BillToCountry",
            "ShipToName",
            "ShipToAddress",
            "ShipToCity",
            "ShipToState",
            "ShipToZip",
            "ShipToCountry",
            "ShipToResidential",
            "CarrierName",
            "TaxRateName",
            "PriorityId",
            "PONum",
            "VendorPONum",
            "Date",
            "Salesman",
            "ShippingTerms",
            "PaymentTerms",
            "FOB",
            "Note",
            "QuickBooksClassName",
            "LocationGroupName",
            "OrderDateScheduled",
            "URL",
            "CarrierService",
            "DateExpired",
            "Phone",
            "Email",
            "Category"
    };
    /**
     * Same as the default list except that TaxCode replaces TaxRateName. Used whenever
     * PropertyUtil.isCaOrInternational() is true, which getOrderHeader checks before the AU case.
     */
    public static final String[] HEADER_SO_DEFAULT_CA = new String[]{
            "SONum",
            "Status",
            "CustomerName",
            "CustomerContact",
            "BillToName",
            "BillToAddress",
            "BillToCity",
            "BillToState",
            "BillToZip",
            "BillToCountry",
            "ShipToName",
            "ShipToAddress",
            "ShipToCity",
            "ShipToState",
            "ShipToZip",
            "ShipToCountry",
            "ShipToResidential",
            "CarrierName",
            "TaxCode",
            "PriorityId",
            "PONum",
            "VendorPONum",
            "Date",
            "Salesman",
            "ShippingTerms",
            "PaymentTerms",
            "FOB",
            "Note",
            "QuickBooksClassName",
            "LocationGroupName",
            "OrderDateScheduled",
            "URL",
            "CarrierService",
            "DateExpired",
            "Phone",
            "Email",
            "Category"
    };
    /**
     * Like the CA list, with TotalIncludesTax added after PriorityId. createOrder and
     * updateExistingOrder read that column only when PropertyUtil.isAu() is true.
     */
    public static final String[] HEADER_SO_DEFAULT_AU = new String[]{
            "SONum",
            "Status",
            "CustomerName",
            "CustomerContact",
            "BillToName",
            "BillToAddress",
            "BillToCity",
            "BillToState",
            "BillToZip",
            "BillToCountry",
            "ShipToName",
            "ShipToAddress",
            "ShipToCity",
            "ShipToState",
            "ShipToZip",
            "ShipToCountry",
            "ShipToResidential",
            "CarrierName",
            "TaxCode",
            "PriorityId",
            "TotalIncludesTax",
            "PONum",
            "VendorPONum",
            "Date",
            "Salesman",
            "ShippingTerms",
            "PaymentTerms",
            "FOB",
            "Note",
            "QuickBooksClassName",
            "LocationGroupName",
            "OrderDateScheduled",
            "URL",
            "CarrierService",
            "DateExpired",
            "Phone",
            "Email",
            "Category"
    };
    /**
     * Item columns for US installations, chosen by getItemHeader. Unlike the international list,
     * it includes the Taxable column.
     */
    public static final String[] HEADER_SO_ITEM_DEFAULT = new String[]{
            "SOItemTypeID",
            "ProductNumber",
            "ProductDescription",
            "ProductQuantity",
            "UOM",
            "ProductPrice",
            "Taxable",
            "TaxCode",
            "ItemNote",
            "ItemQuickBooksClassName",
            "ItemDateScheduled",
            "ShowItem",
            "KitItem",
            "RevisionLevel",
            "CustomerPartNumber"
    };
    /**
     * Item columns for every non-US installation, including AU. Compared with the US list, it has
     * no Taxable column.
     */
    public static final String[] HEADER_SO_ITEM_DEFAULT_INTERNATIONAL = new String[]{
            "SOItemTypeID",
            "ProductNumber",
            "ProductDescription",
            "ProductQuantity",
            "UOM",
            "ProductPrice",
            "TaxCode",
            "ItemNote",
            "ItemQuickBooksClassName",
            "ItemDateScheduled",
            "ShowItem",
            "KitItem",
            "RevisionLevel",
            "CustomerPartNumber"
    };
    /**
     * Default file name passed to the base constructor, together with the descriptions and the US
     * instruction files below.
     */
    private static final String defaultFilename = "SalesOrderDetails.csv";
    private static final String exportDescription = "Export a Sales Order suitable for importing into a different installation of Fishbowl.";
    private static final String importDescription = "This wizard will walk you through the process of importing SOs from an outside source, such as a " +
            "spreadsheet, into Fishbowl Inventory. If it already exists it will update the order details but will not alter items.";
    /**
     * The three export/import pairs are chosen per region by getExportInstructionFile and
     * getImportInstructionFile.
     */
    protected static final String INSTRUCTION_FILE_EXPORT = "/importexport/so/exportSalesOrderDetails.html";
    protected static final String INSTRUCTIONS_FILE_IMPORT = "/importexport/so/importSODetails.html";
    protected static final String INSTRUCTION_FILE_EXPORT_CA = "/importexport/so/exportSalesOrderCADetails.html";
    protected static final String INSTRUCTIONS_FILE_IMPORT_CA = "/importexport/so/importSOCADetails.html";
    protected static final String INSTRUCTION_FILE_EXPORT_AU = "/importexport/so/exportSalesOrderAUDetails.html";
    protected static final String INSTRUCTIONS_FILE_IMPORT_AU = "/importexport/so/importSOAUDetails.html";

    /**
     * Holds the id of the kit item that later KitItem rows attach to, or 0 when no kit is open.
     * Reset for each order in importRow and changed as addSoItem reads rows.
     */
    private int kitHeaderId;
    /**
     * Becomes true once a child row has been attached to the open kit. When a kit header ends with
     * this still false, addSoItem or saveOrder calls addDefaultKitItems.
     */
    private boolean hasKitItems;

    /**
     * Key under which doImport puts the SO item custom field list into args, so importRow can pass
     * it on to addSoItem.
     */
    private static final String KEY_ITEM_CUSTOM_FIELDS = "keyItemCustomFields";

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private OrderManager orderManager;

    @Autowired
    private LogicAddress logicAddress;

    @Autowired
    private LogicSalesOrder logicSalesOrder;

    @Autowired
    private LogicQbClass logicQbClass;

    @Autowired
    private IESalesOrderDetails self;

    /**
     * Passes the US instruction files to the base class; the overridden getters below return the
     * regional files instead.
     */
    public IESalesOrderDetails() {
        super(defaultFilename, exportDescription, importDescription, INSTRUCTION_FILE_EXPORT, INSTRUCTIONS_FILE_IMPORT);
    }

    @Override
    public ObjectManager getObjectManager() {
        return objectManager;
    }

    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    @Override
    public LogicAddress getLogicAddress() {
        return logicAddress;
    }

    /**
     * Overrides the supertype accessor so it reports this class's kit tracking state.
     */
    @Override
    public int getKitHeaderId() {
        return kitHeaderId;
    }

    @Override
    public boolean isHasKitItems() {
        return hasKitItems;
    }

    @Override
    public void setHasKitItems(boolean hasKitItems) {
        this.hasKitItems = hasKitItems;
    }

    /**
     * Builds the full column list in the same order that doExport writes it. That order is:
     * regional order columns, then CF- order custom fields, then regional item columns, then CFI-
     * item custom fields.
     */
    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine)
            throws FBException {

        List<String> soHeaderArray = getOrderHeader();
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO.getId(), true);
        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            soHeaderArray.add("CF-" + customFieldFpo.getName());
        }

        List<String> soItemHeaderArray = getItemHeader();
        List<CustomFieldFpo> itemCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO_ITEM.getId(), true);
        for (CustomFieldFpo customFieldFpo : itemCustomFieldList) {
            soItemHeaderArray.add("CFI-" + customFieldFpo.getName());
        }

        // args is the same map that importRow receives, so the item custom field list travels with
        // it to each row.
        args.put(KEY_ITEM_CUSTOM_FIELDS, itemCustomFieldList);

        List<String> headerData = new ArrayList<>();
        headerData.addAll(soHeaderArray);
        headerData.addAll(soItemHeaderArray);

        // SONum is given as the key column, and self rather than this is passed so that each
        // importRow call runs through the transactional proxy.
        return doImportIterator(data, args, "SONum", headerData.toArray(new String[]{}), self, customFieldFpoList, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(ListIterator<StringRowData> iterator, StringRowData rowData, Map args, StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        try {
            String orderNum = rowData.get("SONum");

            /**
             * We cant update the SO if the SO number was not included in the import.
             */
            if (Util.isEmpty(orderNum))
                throw new FBException("Order number must be specified to use this import.");

            // Clears the kit state left by the previous order, so a kit open at the end of one
            // order cannot take items from the next.
            kitHeaderId = 0;
            hasKitItems = false;

            // The SO returned here is either replaced by the one createOrder reloads after its
            // save, or changed in place on the update path.
            SO so = orderManager.loadExistingSO(orderNum,
                    false,
                    false);

            /*
             * Orders at Fulfilled or beyond cannot be updated, except Cancelled and Expired ones
             */
            if (so.getStatus() != SOStatusConst.CANCELLED.getId()
                    && so.getStatus() >= SOStatusConst.FULFILLED.getId()
                    && so.getStatus() != SOStatusConst.EXPIRED.getId()) {
                throw new FBException("Unable to update a Fulfilled, Cancelled, or Historical Order.");
            }

            // Uniqueness is checked against the loaded SO's own id and number, so a stored order
            // does not conflict with itself.
            if (!getSoRepository().isSONumUnique(so.getSoFpo().getId(), so.getSoFpo().getNum()))
                throw new FBException("Duplicate Order Number: " + so.getSoFpo().getNum());

            // Choosing between create and update depends only on whether an order with this number
            // is already stored.
            SalesOrderFpo soFpo = getSoRepository().findByNum(orderNum);
            if (soFpo == null) {
                //new order
                so = createOrder(rowData, so, customFieldFpoList);

                //add the first SO item on the same row as the order
                StringRowData itemRowData = rowData;
                // itemRowData refers to the same object as rowData, not a copy. Setting the column
                // names lets the item fields on the order's first row be read by name.
                itemRowData.setColumnNames(header);

                addSoItem(iterator, header, itemRowData, so, (List<CustomFieldFpo>) args.get(KEY_ITEM_CUSTOM_FIELDS));

                // An order's item rows must be contiguous and carry the same SONum, compared
                // without regard to case. The first row with a different number ends this order.
                while (iterator.hasNext()) {
                    itemRowData = iterator.next();
                    itemRowData.setColumnNames(header);
                    orderNum = itemRowData.get("SONum");
                    if (!orderNum.equalsIgnoreCase(so.getSoFpo().getNum())) {
                        //new order number, start a new so
                        saveOrder(so);
                        // Without this step back, the first row of the next order would be
                        // skipped, because next() has already returned it.
                        iterator.previous(); //reverses the fact that we called next() so we arent out of sync
                        return;
                    }

                    //update line number
                    lineNumber++;

                    addSoItem(iterator, header, itemRowData, so, (List<CustomFieldFpo>) args.get(KEY_ITEM_CUSTOM_FIELDS));
                }

                //we're at the end of the file, save it here
                saveOrder(so);
            } else {
                // Only the current row is used here. No items are added or changed for an order
                // that already exists.
                updateExistingOrder(rowData, so, customFieldFpoList);
            }
        } catch (Exception e) {
            // Any failure, including runtime exceptions, is wrapped as an FBException so the row
            // fails as a whole.
            throw new FBException(e);
        }
    }

    /**
     * Finishes an order built by importRow. It first closes a kit header that never got child rows
     * by adding that kit's default items, then saves the order.
     */
    private void saveOrder(SO so) throws FBException {

        if (kitHeaderId != 0 && !hasKitItems) {
            addDefaultKitItems(so);
        }

        try {
            // Issued orders take the current time as their issue date here, replacing any date
            // createOrder set from the Date column.
            if (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()) {
                so.getSoFpo().setDateIssued(new Date());
                // updateSo issues only an estimate; it sets the issued status itself
                so.getSoFpo().setStatusId(SOStatusConst.ESTIMATE.getId());
                logicSalesOrder.updateSo(so, true, false);
            } else if (so.getSoFpo().getStatusId() == SOStatusConst.ESTIMATE.getId() ||
                    so.getSoFpo().getStatusId() == SOStatusConst.HISTORICAL.getId()) {
                logicSalesOrder.updateSo(so, false, false);
            }
        } catch (Exception e) {
            // The error is logged before being rethrown, so the cause is recorded even if a caller
            // reduces it to a message.
            FBLogger.error(e.getMessage(), e);
            throw new FBException(e);
        }
    }

    /**
     * Creates the SalesOrder object in Fishbowl.
     *
     * @param row The CSV row that contains the SO data.
     * @return the saved and reloaded SO
     * @throws FBException if the row contains invalid order data
     */
    private SO createOrder(StringRowData row, SO so, List<CustomFieldFpo> customFieldFpoList)
            throws FBException {

        // Unlike updateExistingOrder, this sets URL even when the column is empty.
        so.getSoFpo().setUrl(row.get("URL"));

        //get the status
        if (Util.isEmpty(row.get("Status"))) {
            so.getSoFpo().setStatusId(SOStatusConst.ESTIMATE.getId());
        } else {
            SOStatusConst soStatus;

            // A numeric value such as 20 is looked up by id; any value that fails to parse as an
            // integer is looked up by name instead.
            try {
                soStatus = SOStatusConst.getConstant(Integer.parseInt(row.get("Status")));
            } catch (NumberFormatException ignore) {
                soStatus = SOStatusConst.getConstant(row.get("Status"));
            }

            //Cancelled is not allowed to be set in the import
            if (soStatus == null ||
                    (soStatus != SOStatusConst.ESTIMATE &&
                            soStatus != SOStatusConst.ISSUED &&
                            soStatus != SOStatusConst.HISTORICAL)) {
                throw new FBException("Sales orders may only have a status of Estimate (10), Issued (20), or Historical (95)");
            }

            so.getSoFpo().setStatusId(soStatus.getId());
        }

        //bill to address
        AddressFpo billTo = getAddress("BillTo", row);
        // A new order always needs a bill-to street, even when a separate ship-to address is
        // given.
        String street = billTo.getStreet();
        if (Util.isEmpty(street))
            throw new FBException("Address is required: " + billTo.getName());

        setBillToAddress(billTo, so);

        //ship to address
        AddressFpo shipTo = getAddress("ShipTo", row);
        street = shipTo.getStreet();

        // With no ship-to street, the row fails if checkAddress(shipTo) is true. Otherwise the
        // bill-to address is copied to the ship-to.
        if (Util.isEmpty(street)) {
            if (checkAddress(shipTo))
                throw new FBException("Address is required: " + shipTo.getName());
            else
                setShipToAddress(billTo, so);
        } else {
            //valid ship to address
            setShipToAddress(shipTo, so);
        }

        String customerName = row.get("CustomerName");
        if (Util.isEmpty(customerName)) {
            throw new FBException("Customer name is required.");
        }

        // A customer name that is not found creates a new customer, built from the bill-to
        // address.
        CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);
        if (customerFpo == null) {
            customerFpo = createNewCustomer(so, row, billTo, customerName);
        }

        // Payment terms are resolved with the customer record, so getPaymentTermsID can fall back
        // to the customer's terms.
        so.getSoFpo().setPaymentTermsId(getPaymentTermsID(row.get("PaymentTerms"), customerFpo));
        so.setCustomerId(customerFpo, false, false, null);

        //set customer contact name
        String contact = row.get("CustomerContact");
        if (!Util.isEmpty(contact)) {
            so.getSoFpo().setCustomerContact(contact);
        }


        // The carrier is always looked up by name, so a row with an empty CarrierName must still
        // match a stored carrier or the import fails.
        CarrierFpo carrier = getCarrierRepository().findByName(row.get("CarrierName"));
        if (carrier == null) {
            throw new FBException("Unknown Carrier: " + row.get("CarrierName"));
        }


        so.getSoFpo().setCarrierId(carrier.getId());

        /*
         * Don't require a Carrier Service.  In other words, it is possible to have no
         * value in Carrier Service at all.  But for correctness, if there is a value,
         * then make sure it is a valid Carrier Service.
         */
        CarrierServiceFpo carrierService =
                getCarrierServiceRepository().findByName(carrier.getId(), row.get("CarrierService"));
        if (carrierService == null && !Util.isEmpty(row.get("CarrierService"))) {
            throw new FBException("Unknown carrier service for carrier: " + row.get("CarrierService"));
        }

        if (carrierService != null) {
            so.getSoFpo().setCarrierServiceId(carrierService.getId());
        } else {
            so.getSoFpo().setCarrierServiceId(0);
        }

        // PriorityId is always resolved here, even when blank; getPriorityId decides what a blank
        // value becomes.
        int orderPriorityId = getPriorityId(row.get("PriorityId"));

        so.getSoFpo().setPriorityId(orderPriorityId);

        if (PropertyUtil.isAu()) {
            if (!Util.isEmpty(row.get("TotalIncludesTax"))) {
                so.getSoFpo().setTotalIncludesTax(row.getBoolean("TotalIncludesTax"));
            }
        }

        // With sales tax tracking off, the column is ignored and the order gets rate id 1. With
        // tracking on, US rows read TaxRateName and all other rows read TaxCode, matching the
        // regional headers.
        if (!SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean()) {
            TaxRateFpo noneTaxRate = getTaxRateRepository().findById(1); //Id=1 "None"
            so.getSoFpo().setTaxRate(noneTaxRate.getRate());
            so.getSoFpo().setTaxRateName(noneTaxRate.getName());
        } else {
            if (PropertyUtil.isUs()) {
                setOrderTax(row, so);
            } else {
                setOrderTaxInternational(row, so);
            }
        }

        // The Date column sets the created date, and also the issue date when the status is
        // Issued. With no Date, both default to the current time.
        if (!Util.isEmpty(row.get("Date"))) {
            Date orderDate = row.getDateOrThrow("Date");
            if (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()) {
                so.getSoFpo().setDateIssued(orderDate);
            }

            so.getSoFpo().setDateCreated(orderDate);
        } else {
            if (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()) {
                so.getSoFpo().setDateIssued(new Date());
            }

            so.getSoFpo().setDateCreated(new Date());
        }

        if (!Util.isEmpty(row.get("DateExpired"))) {
            so.getSoFpo().setDateExpired(row.getDateOrThrow("DateExpired"));
        }

        // A blank or unknown ShippingTerms value falls back to the Prepaid Billed terms instead of
        // failing.
        ShipTermFpo shipTermFpo = getShipTermRepository().findByName(row.get("ShippingTerms"));
        if (shipTermFpo == null) {
            so.getSoFpo().setShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        } else {
            so.getSoFpo().setShipTermsId(shipTermFpo.getId());
        }

        // An unknown or blank FOB value leaves the order's FOB point unchanged.
        FobPointFpo fobPointFpo = getFobPointRepository().findByName(row.get("FOB"));
        if (fobPointFpo != null) {
            so.getSoFpo().setFobPointId(fobPointFpo.getId());
        }

        if (!Util.isEmpty(row.get("OrderDateScheduled"))) {
            so.getSoFpo().setDateFirstShip(row.getDateOrThrow("OrderDateScheduled"));
        } else {
            so.getSoFpo().setDateFirstShip(new Date());
        }

        so.getSoFpo().setNote(row.get("Note"));

        // getSalesman falls back to the customer's default or the current user when the column is
        // blank.
        SysUserFpo sysUserFpo = getSalesman(row, customerFpo);
        so.setSalesman(sysUserFpo);

        // With no class name given, the class id is set to 1.
        if (!Util.isEmpty(row.get("QuickBooksClassName"))) {
            setOrderClass(row, so);
        } else {
            so.setQbClassId(1);
        }

        // A given location group must exist. With none given, the current user's default location
        // group from the user-to-location-group mapping is used.
        if (!Util.isEmpty(row.get("LocationGroupName"))) {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(row.get("LocationGroupName"));
            if (locationGroupFpo == null) {
                throw new FBException("Unknown Location Group: " + row.get("LocationGroupName"));
            }

            so.getSoFpo().setLocationGroupId(locationGroupFpo.getId());
        } else {
            int defaultLocationGroupId = getUserToLgRepository().findLocationGroupIdByUserId(getEveModule().getUserID());
            so.getSoFpo().setLocationGroupId(defaultLocationGroupId);
        }

        //set poNum
        String customerPoNum = row.get("PONum");

        if (!Util.isEmpty(customerPoNum)) {

            // Customer PO uniqueness is enforced only when the company property asks for it. The
            // order's own id is passed so it is not compared with itself.
            if (SystemPropertyConst.COMPANY_VALIDATE_CUSTOMER_PO.getBoolean()
                    && !(getSoRepository().isCustomerPONumUnique(so.getSoFpo().getId(), customerPoNum))) {
                throw new FBException("Duplicate customer PO number: " + row.get("PONum"));
            }

            so.getSoFpo().setCustomerPO(customerPoNum);
        }

        // Unlike the other optional columns, VendorPONum is copied whenever it is non-null, even
        // if empty.
        if (row.get("VendorPONum") != null) {
            so.getSoFpo().setVendorPO(row.get("VendorPONum"));
        }

        //multicurrency
        if (UtilCurrency.isMultiCurrency() && customerFpo.getCurrencyId() > 0) {
            //Multi-Currency info
            so.getSoFpo().setCurrencyId(customerFpo.getCurrencyId());
            Double currencyRate;
            try {
                currencyRate = row.getDouble("CurrencyRate");
            } catch (NumberFormatException e) {
                throw new FBException("Currency rate must be a numeric value: " + row.get("CurrencyRate"), e);
            }

            // A rate of 0 or below is rejected, not treated as missing. Only a blank cell falls
            // through to the customer and currency defaults.
            if (currencyRate != null) {
                if (currencyRate <= 0)
                    throw new FBException("Currency rate must be greater than zero.");

                so.getSoFpo().setCurrencyRate(currencyRate);
            } else if (customerFpo.getCurrencyRate().greaterThan(Quantity.ZERO)) {
                so.getSoFpo().setCurrencyRate(customerFpo.getCurrencyRate().doubleValue());
            } else {
                CurrencyFpo currency = getCurrencyRepository().findById(customerFpo.getCurrencyId());
                so.getSoFpo().setCurrencyRate(currency.getRate());
            }
        }

        if (!Util.isEmpty(row.getString("Phone"))) {
            so.getSoFpo().setPhone(row.getString("Phone"));
        }
        if (!Util.isEmpty(row.getString("Email"))) {
            so.getSoFpo().setEmail(row.getString("Email"));
        }

        // A given calendar category must exist by name, or the row fails.
        if (!Util.isEmpty(row.getString("Category"))) {
            CalCategoryFpo calCategoryFpo = getCalCategoryRepository().findByName(row.getString("Category"));
            if (calCategoryFpo == null) {
                throw new FBException("Invalid Calendar Category: " + row.getString("Category"));
            }

            so.getSoFpo().setCalCategoryId(calCategoryFpo.getId());
        }

        //custom fields
        SalesOrderFpo soFpo = so.getSoFpo();
        // Values read from the row's CF- columns are merged into the order's current custom field
        // map.
        soFpo.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, row, soFpo.getCustomFieldMap()));

        //save the so
        soFpo = logicSalesOrder.saveAndFireEvent(soFpo);

        //reload so
        so = LogicSalesOrder.loadSO(soFpo.getId(), getEveModule());
        so.setEveModule(getEveModule());

        return so;
    }

    /**
     * Resolves a status the same way as createOrder: by numeric id first, then by name when the
     * text does not parse as an integer. It is used by the update path to test for Cancelled.
     */
    private static SOStatusConst parseSoStatus(String status) {
        try {
            return SOStatusConst.getConstant(Integer.parseInt(status));
        } catch (NumberFormatException ignore) {
            return SOStatusConst.getConstant(status);
        }
    }

    /**
     * Changes an existing order's header from one row. In general only non-empty columns overwrite
     * stored values; the tax branch and the multi-currency currency id also change the order when
     * their columns are blank.
     */
    private void updateExistingOrder(StringRowData row, SO so, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        if (!Util.isEmpty(row.get("URL"))) {
            so.getSoFpo().setUrl(row.get("URL"));
        }

        //get the status
        String rowSoStatus = row.get("Status");
        // Status is only changed while the stored order is at Issued or lower, and never to
        // Cancelled here; Cancelled is handled by cancelSo further down. The Status may be given
        // by number or by name.
        if (!Util.isEmpty(rowSoStatus) &&
                so.getStatus() <= SOStatusConst.ISSUED.getId() &&
                parseSoStatus(rowSoStatus) != SOStatusConst.CANCELLED) {
            SOStatusConst soStatus;

            try {
                // A numeric status that matches no constant fails here with a message that
                // includes the given value.
                soStatus = SOStatusConst.getConstant(Integer.parseInt(rowSoStatus));
                if (soStatus == null) {
                    throw new FBException(rowSoStatus + " is not a valid SO Status");
                }
            } catch (NumberFormatException ignore) {
                soStatus = SOStatusConst.getConstant(rowSoStatus);
            }

            // The status is set before it is checked. A value other than Estimate or Issued still
            // fails the row through the exception below, so Historical cannot be applied by an
            // update.
            so.getSoFpo().setStatusId(soStatus.getId());

            if (soStatus != SOStatusConst.ESTIMATE &&
                    soStatus != SOStatusConst.ISSUED) {
                throw new FBException("Updating existing sales orders may only have a status of Estimate (10) or Issued (20)");
            }
        }

        // billTo stays null unless this row gives a BillToAddress. It is used later both as the
        // ship-to fallback and when creating a new customer.
        AddressFpo billTo = null;
        //bill to address
        if (!Util.isEmpty(row.get("BillToAddress"))) {
            billTo = getAddress("BillTo", row);
            String street = billTo.getStreet();
            if (Util.isEmpty(street))
                throw new FBException("Bill To Address is required: " + billTo.getName());

            //Set the new Bill To Address
            setBillToAddress(billTo, so);
        }

        //ship to address
        if (!Util.isEmpty(row.get("ShipToAddress"))) {
            AddressFpo shipTo = getAddress("ShipTo", row);
            String street = shipTo.getStreet();

            // Copying the bill-to address to the ship-to works here only when the same row also
            // gave a bill-to address. Otherwise the row fails.
            if (Util.isEmpty(street)) {
                if (checkAddress(shipTo))
                    throw new FBException("Ship To Address is required: " + shipTo.getName());
                else if (billTo != null) {
                    //new ship to address is not given & billTo has a valid address
                    setShipToAddress(billTo, so);
                } else {
                    throw new FBException("Ship To Address is required: " + shipTo.getName());
                }
            } else {
                //valid ship to address
                setShipToAddress(shipTo, so);
            }
        }

        if (!Util.isEmpty(row.get("CarrierName"))) {
            CarrierFpo carrier = getCarrierRepository().findByName(row.get("CarrierName"));
            if (carrier == null) {
                throw new FBException("Unknown Carrier: " + row.get("CarrierName"));
            }

            so.getSoFpo().setCarrierId(carrier.getId());

            // On update, the carrier service is matched by name and then by code, whereas
            // createOrder matches by name only. A service is only checked when a carrier name is
            // also given.
            if (!Util.isEmpty(row.get("CarrierService"))) {
                CarrierServiceFpo carrierService =
                        getCarrierServiceRepository().findByName(carrier.getId(), row.get("CarrierService"));
                if (carrierService == null) {
                    carrierService =
                            getCarrierServiceRepository().findByCode(carrier.getId(), row.get("CarrierService"));
                }
                if (carrierService == null) {
                    throw new FBException("Unknown carrier service for carrier: " + row.get("CarrierService"));
                }

                so.getSoFpo().setCarrierServiceId(carrierService.getId());
            }
        }


        if (!Util.isEmpty(row.get("PriorityId"))) {
            so.getSoFpo().setPriorityId(getPriorityId(row.get("PriorityId")));
        }

        if (PropertyUtil.isAu()) {
            if (!Util.isEmpty(row.get("TotalIncludesTax"))) {
                so.getSoFpo().setTotalIncludesTax(row.getBoolean("TotalIncludesTax"));
            }
        }

        // With sales tax tracking off, the tax rate is reset to id 1 on every update, whatever the
        // row holds. With tracking on, the tax changes only when the regional tax column is
        // filled.
        if (!SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean()) {
            TaxRateFpo noneTaxRate = getTaxRateRepository().findById(1); //Id=1 "None"
            so.getSoFpo().setTaxRate(noneTaxRate.getRate());
            so.getSoFpo().setTaxRateName(noneTaxRate.getName());
        } else {
            if (PropertyUtil.isUs()) {
                if (!Util.isEmpty(row.get("TaxRateName"))) {
                    setOrderTax(row, so);
                }
            } else if (!Util.isEmpty(row.get("TaxCode"))) {
                setOrderTaxInternational(row, so);
            }
        }

        if (!Util.isEmpty(row.get("Date"))) {
            Date orderDate = row.getDateOrThrow("Date");
            if (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()) {
                so.getSoFpo().setDateIssued(orderDate);
            }
            so.getSoFpo().setDateCreated(orderDate);
        }

        if (!Util.isEmpty(row.get("DateExpired"))) {
            so.getSoFpo().setDateExpired(row.getDateOrThrow("DateExpired"));
        }

        // A non-empty but unknown ShippingTerms value replaces the stored terms with Prepaid
        // Billed; it is not an error.
        if (!Util.isEmpty(row.get("ShippingTerms"))) {
            ShipTermFpo shipTermFpo = getShipTermRepository().findByName(row.get("ShippingTerms"));
            if (shipTermFpo == null) {
                so.getSoFpo().setShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
            } else {
                so.getSoFpo().setShipTermsId(shipTermFpo.getId());
            }
        }

        if (!Util.isEmpty(row.get("FOB"))) {
            FobPointFpo fobPointFpo = getFobPointRepository().findByName(row.get("FOB"));
            if (fobPointFpo != null) {
                so.getSoFpo().setFobPointId(fobPointFpo.getId());
            }
        }

        if (!Util.isEmpty(row.get("OrderDateScheduled"))) {
            so.getSoFpo().setDateFirstShip(row.getDateOrThrow("OrderDateScheduled"));
        }

        if (!Util.isEmpty(row.get("Note"))) {
            so.getSoFpo().setNote(row.get("Note"));
        }

        if (!Util.isEmpty(row.get("CustomerContact"))) {
            //set customer contact name
            String contact = row.get("CustomerContact");
            so.getSoFpo().setCustomerContact(contact);
        }

        //update the customer info
        String customerName = row.get("CustomerName");
        // Payment terms, salesman and currency are changed only in rows that also give
        // CustomerName, because they are resolved against that customer.
        if (!Util.isEmpty(customerName)) {
            CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);
            if (customerFpo == null) {
                customerFpo = createNewCustomer(so, row, billTo, customerName);
            }
            so.setCustomerId(customerFpo.getId());

            if (!Util.isEmpty(row.get("PaymentTerms"))) {
                so.getSoFpo().setPaymentTermsId(getPaymentTermsID(row.get("PaymentTerms"), customerFpo));
            }

            if (!Util.isEmpty(row.get("Salesman"))) {
                so.setSalesman(getSalesman(row, customerFpo));
            }

            //multicurrency
            if (UtilCurrency.isMultiCurrency()) {
                //Multi-Currency info
                so.getSoFpo().setCurrencyId(customerFpo.getCurrencyId());
                Double currencyRate;
                try {
                    currencyRate = row.getDouble("CurrencyRate");
                } catch (NumberFormatException e) {
                    throw new FBException("Currency rate must be a numeric value: " + row.get("CurrencyRate"), e);
                }

                if (currencyRate != null) {
                    if (currencyRate <= 0)
                        throw new FBException("Currency rate must be greater than zero.");

                    so.getSoFpo().setCurrencyRate(currencyRate);
                }
            }
        }

        if (!Util.isEmpty(row.get("QuickBooksClassName"))) {
            setOrderClass(row, so);
        }

        if (!Util.isEmpty(row.get("LocationGroupName"))) {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(row.get("LocationGroupName"));
            if (locationGroupFpo == null) {
                throw new FBException("Unknown Location Group: " + row.get("LocationGroupName"));
            }

            so.getSoFpo().setLocationGroupId(locationGroupFpo.getId());
        }

        //set poNum
        String customerPoNum = row.get("PONum");

        if (!Util.isEmpty(customerPoNum)) {

            if (SystemPropertyConst.COMPANY_VALIDATE_CUSTOMER_PO.getBoolean()
                    && !(getSoRepository().isCustomerPONumUnique(so.getSoFpo().getId(), customerPoNum))) {
                throw new FBException("Duplicate customer PO number: " + row.get("PONum"));
            }

            so.getSoFpo().setCustomerPO(customerPoNum);
        }

        if (!Util.isEmpty(row.get("VendorPONum"))) {
            so.getSoFpo().setVendorPO(row.get("VendorPONum"));
        }

        if (!Util.isEmpty(row.getString("Phone"))) {
            so.getSoFpo().setPhone(row.getString("Phone"));
        }
        if (!Util.isEmpty(row.getString("Email"))) {
            so.getSoFpo().setEmail(row.getString("Email"));
        }
        if (!Util.isEmpty(row.getString("Category"))) {
            CalCategoryFpo calCategoryFpo = getCalCategoryRepository().findByName(row.getString("Category"));
            if (calCategoryFpo == null) {
                throw new FBException("Invalid Calendar Category: " + row.getString("Category"));
            }

            so.getSoFpo().setCalCategoryId(calCategoryFpo.getId());
        }

        // Cancelling happens after the other header changes are applied and before the save below.
        // Cancelled is excluded from the status block above, so it is handled only here.
        if (!Util.isEmpty(rowSoStatus) && parseSoStatus(rowSoStatus) == SOStatusConst.CANCELLED) {
            logicSalesOrder.cancelSo(so);
        }

        //custom fields
        SalesOrderFpo soFpo = so.getSoFpo();
        soFpo.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, row, soFpo.getCustomFieldMap()));

        //save the so
        soFpo = logicSalesOrder.saveAndFireEvent(soFpo);

        //reload so
        so = LogicSalesOrder.loadSO(soFpo.getId(), getEveModule());
        so.setEveModule(getEveModule());
    }

    /**
     * Resolves the salesman. A blank column gives the customer's default salesman, when the system
     * property enables that and the customer has one (id above 0), or else the current user. A
     * given name is looked up as a username.
     */
    private SysUserFpo getSalesman(StringRowData row, CustomerFpo customerFpo) throws FBException {
        SysUserFpo sysUserFpo;
        String salesmanName = row.get("Salesman");
        if (Util.isEmpty(salesmanName)) {
            if (SystemPropertyConst.SO_USE_CUSTOMER_DEF_SALESMAN.getBoolean() && customerFpo.getDefaultSalesmanId() > 0) {
                sysUserFpo = CacheListType.USER.getFbData(customerFpo.getDefaultSalesmanId());
            } else {
                sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
            }
        } else {
            sysUserFpo = getSysUserRepository().findByUsername(salesmanName);
        }

        // The message shows the given name, which is blank when one of the fallback lookups
        // returned nothing.
        if (sysUserFpo == null) {
            throw new FBException("Unknown Salesman: " + salesmanName);
        }
        return sysUserFpo;
    }

    /**
     * Adds a sales order item to the sales order.
     *
     * @param row The CSV row that represents the SO item.
     */
    private void addSoItem(ListIterator<StringRowData> iterator, StringRowData header, StringRowData row, SO so, List<CustomFieldFpo> itemCustomFieldList)
            throws FBException, FbiException {

        // When SOItemTypeID is blank, the type comes from the product's default SO item type. In
        // that case the product is looked up here; when the type is given, product stays null for
        // the builders.
        Integer soItemTypeId = row.getInteger("SOItemTypeID");
        ProductFpo product = null;
        if (soItemTypeId == null) {
            product = getProductRepository().findByNumber(row.get("ProductNumber"));
            if (product == null) {
                throw new FBException("SOItemTypeID is required. " +
                        "Can not get default from unknown product: " +
                        row.get("ProductNumber"));
            }
            soItemTypeId = product.getDefaultSoItemType();
        }

        SOItemTypeConst soItemType = SOItemTypeConst.getConstant(soItemTypeId);
        // AU installations do not allow Tax item lines.
        if (soItemType == null || (PropertyUtil.isAu() && soItemType == SOItemTypeConst.TAX)) {
            throw new FBException("A valid SOItemTypeID is required.");
        }

        boolean kitItem = row.getBoolean("KitItem");
        // A KitItem row is only valid while a kit header is open, meaning kitHeaderId is not 0.
        if (kitItem && kitHeaderId == 0) {
            throw new FBException("A kit item must follow a kit header.");
        }

        // A non-kit row closes the open kit. If that kit got no child rows, its default items are
        // added before this row's item, so they sit next to the kit header.
        if (!kitItem && kitHeaderId != 0 && !hasKitItems) {
            addDefaultKitItems(so);
            kitHeaderId = 0;
        }

        if (!kitItem) {
            kitHeaderId = 0;
            hasKitItems = false;
        }

        SOItem soItem;
        // Each builder returns a new SOItem, which is added to the order. Only the product branch
        // below changes the kit state.
        switch (soItemType) {
            case SUBTOTAL:
                soItem = buildSubTotal(so);
                so.addItem(soItem);
                break;
            case NOTE:
                soItem = buildNote(row, so);
                so.addItem(soItem);
                break;
            case TAX:
                soItem = buildTaxItem(row, so);
                so.addItem(soItem);
                break;
            case DISCOUNT_AMOUNT:
            case DISCOUNT_PERCENTAGE:
                soItem = buildDiscountItem(row, so, soItemType);
                so.addItem(soItem);
                break;
            case MISC_CREDIT:
            case MISC_SALE:
                soItem = buildMiscItem(row, so, product, soItemType);
                so.addItem(soItem);
                break;
            case ASSOC_PRICE:
                soItem = buildAssociatedPrice(row, so);
                so.addItem(soItem);
                break;
            // A configuration item row met here as a row's own type is rejected, because it has no
            // sale item before it to attach to.
            case CONFIG_ITEM:
                throw new FBException("BOM configuration item must follow a sale item.");
            default:
                soItem = buildProductItem(iterator, header, row, so, product, soItemType);
                so.addItem(soItem);
                // Example: row A is a kit with KitItem false, so kitHeaderId becomes A's id. Row B
                // has KitItem true, so it links to A, takes its visibility from ShowItem, and sets
                // hasKitItems. A nested kit row, one that is itself a kit with KitItem true, links
                // to the open header but leaves hasKitItems false.
                if (kitItem && soItem.getType() == SOItemTypeConst.KIT) {
                    soItem.setKitParentLink(kitHeaderId);
                    hasKitItems = false;
                } else if (kitItem && kitHeaderId != 0) {
                    soItem.getSalesOrderItemFpo().setShowItemFlag(row.getBoolean("ShowItem"));
                    soItem.setKitParentLink(kitHeaderId);
                    hasKitItems = true;
                } else if (soItem.getType() == SOItemTypeConst.KIT) {
                    kitHeaderId = soItem.getBestID();
                    hasKitItems = false;
                }
                break;

        }

        // Items on a Historical order are marked Historical as well.
        if (so.getStatus() == SOStatusConst.HISTORICAL.getId()) {
            soItem.setStatus(SOItemStatusConst.HISTORICAL);
        }

        setItemClass(row, soItem);

        // ItemNote is copied even when empty, which clears any note the builder set.
        soItem.getSalesOrderItemFpo().setNote(row.get("ItemNote"));

        //custom fields
        soItem.getSalesOrderItemFpo().setCustomFieldMap
                (IEUtil.getCustomFields("CFI-", itemCustomFieldList, row, soItem.getSalesOrderItemFpo().getCustomFieldMap()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        Boolean includeCustomFields = true;
        List<String> soHeaderData = getOrderHeader();
        List<String> soItemHeaderData = getItemHeader();
        int[] soIds = null;
        // The soID entry, when present, must be an int array of order ids. With no such entry,
        // every open order is exported.
        if (!args.containsKey("soID")) {
            soIds = getAllOpenSalesOrders();
        } else {
            soIds = (int[]) args.get("soID");
        }
        // Custom field columns are included unless args holds a Boolean false under that key.
        if (args.containsKey(KeyConst.INCLUDE_CUSTOM_FIELDS.getString())) {
            includeCustomFields = (Boolean) args.get(KeyConst.INCLUDE_CUSTOM_FIELDS.getString());
        }


        if (includeCustomFields) {
            List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO.getId(), true);
            for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
                soHeaderData.add("CF-" + customFieldFpo.getName());
            }

            List<CustomFieldFpo> itemCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO_ITEM.getId(), true);
            for (CustomFieldFpo customField : itemCustomFieldList) {
                soItemHeaderData.add("CFI-" + customField.getName());
            }
        }

        /* Data that will be written to the file. */
        List<StringRowData> exportedData = new ArrayList<StringRowData>();

        List<String> headerData = new ArrayList<String>();
        headerData.addAll(soHeaderData);
        headerData.addAll(soItemHeaderData);
        StringRowData headerRow = new StringRowData(headerData.toArray());

        exportedData.add(headerRow);

        for (int soId : soIds) {
            SalesOrderFpo soFpo = getSoRepository().findById(soId);
            // An id with no stored order ends the export at that point and returns only the orders
            // before it.
            if (soFpo == null) {
                return exportedData;
            }

            CustomerFpo customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());
            // The customer name is written in its full form, built from its parent, so the import
            // can find it again by name.
            String customerName = LogicCustomer.getCustomerFullName(customerFpo.getName(), customerFpo.getParentId());
            String contactName = soFpo.getCustomerContact();

            StringRowData orderRow = new StringRowData(headerRow.size());
            orderRow.setColumnNames(headerRow);
            orderRow.set("SONum", soFpo.getNum());
            // Status is written as its numeric id, which the import parses by id.
            orderRow.set("Status", soFpo.getStatusId() + "");
            orderRow.set("CustomerName", customerName);
            orderRow.set("CustomerContact", contactName);
            orderRow.set("BillToName", soFpo.getBillToName());
            orderRow.set("BillToAddress", soFpo.getBillToAddress());
            orderRow.set("BillToCity", soFpo.getBillToCity());
            orderRow.set("BillToState", IEUtil.getStateCode(getLogicAddress(), soFpo.getBillToStateId()));
            orderRow.set("BillToZip", soFpo.getBillToZip());
            orderRow.set("BillToCountry", IEUtil.getCountry(getLogicAddress(), soFpo.getBillToCountryId()));
            orderRow.set("ShipToName", soFpo.getShipToName());
            orderRow.set("ShipToAddress", soFpo.getShipToAddress());
            orderRow.set("ShipToCity", soFpo.getShipToCity());
            orderRow.set("ShipToState", IEUtil.getStateCode(getLogicAddress(), soFpo.getShipToStateId()));
            orderRow.set("ShipToZip", soFpo.getShipToZip());
            orderRow.set("ShipToCountry", IEUtil.getCountry(getLogicAddress(), soFpo.getShipToCountryId()));
            orderRow.set("ShipToResidential", Boolean.toString(soFpo.isShipToResidential()));
            orderRow.set("CarrierName", IEUtil.getCarrier(soFpo.getCarrierId()));

            if (soFpo.getCarrierServiceId() > 0) {
                orderRow.set("CarrierService", getCarrierServiceRepository().findById(soFpo.getCarrierServiceId()).getName());
            }
            // Non-US exports write the tax rate's code under TaxCode; US exports write the name
            // under TaxRateName. Each matches the regional header, so the other column does not
            // exist.
            if (!PropertyUtil.isUs()) {
                TaxRateFpo taxRate = getTaxRateRepository().findById(soFpo.getTaxRateId());
                if (taxRate != null) {
                    orderRow.set("TaxCode", taxRate.getCode());
                }
            } else {
                orderRow.set("TaxRateName", soFpo.getTaxRateName());
            }
            orderRow.set("PONum", soFpo.getCustomerPO());
            orderRow.set("VendorPONum", soFpo.getVendorPO());
            orderRow.set("Date", (soFpo.getDateCreated() == null ? "" : Util.format(soFpo.getDateCreated())));
            orderRow.set("DateExpired", (soFpo.getDateExpired() == null ? "" : Util.format(soFpo.getDateExpired())));
            orderRow.set("Salesman", soFpo.getSalesman());
            orderRow.set("ShippingTerms", getShipTermRepository().findById(soFpo.getShipTermsId()).getName());
            PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(soFpo.getPaymentTermsId());
            if (paymentTermsFpo == null) {
                orderRow.set("PaymentTerms", "");
            } else {
                orderRow.set("PaymentTerms", paymentTermsFpo.getName());
            }
            orderRow.set("FOB", IEUtil.getFOB(soFpo.getFobPointId()));
            orderRow.set("Note", soFpo.getNote());

            orderRow.set("PriorityId", String.valueOf(soFpo.getPriorityId()));
            if (PropertyUtil.isAu()) {
                orderRow.set("TotalIncludesTax", Boolean.toString(soFpo.isTotalIncludesTax()));
            }
            // Currency name and rate are written only for orders that have a currency.
            // PriceIsHomeCurrency is written as true for every order when multi-currency is on.
            if (UtilCurrency.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
                CurrencyFpo currency = getCurrencyRepository().findById(soFpo.getCurrencyId());
                String currencyName = currency.getName();
                orderRow.set("CurrencyName", currencyName);
                orderRow.set("CurrencyRate", String.valueOf(soFpo.getCurrencyRate()));
            }

            if (UtilCurrency.isMultiCurrency()) {
                orderRow.set("PriceIsHomeCurrency", String.valueOf(true));
            }

            orderRow.set("QuickBooksClassName", logicQbClass.getFullQbClassName(soFpo.getQbClassId()));

            orderRow.set("LocationGroupName",
                    getLocationGroupRepository().findById(soFpo.getLocationGroupId()).getName());

            orderRow.set("OrderDateScheduled", Util.format(soFpo.getDateFirstShip()));

            orderRow.set("URL", soFpo.getUrl());

            orderRow.set("Phone", soFpo.getPhone());
            orderRow.set("Email", soFpo.getEmail());
            orderRow.set("Category", getCalCategoryFullName(soFpo.getCalCategoryId()));


            //custom fields
            if (includeCustomFields) {
                IEUtil.exportCustomFields(orderRow, soFpo.getCustomFieldMap());
            }

            List<SalesOrderItemFpo> soItems = getSalesOrderItemRepository().findAllBySOId(soFpo.getId());

            for (SalesOrderItemFpo soItemFpo : soItems) {
                int soItemTypeID = soItemFpo.getTypeId();

                // Each item row starts as a copy of the order row, so every line carries the full
                // order columns. The import uses the SONum on each line to group the items back
                // together.
                StringRowData itemRow = orderRow.clone();

                exportItemTax(itemRow, soItemFpo);

                itemRow.set("SOItemTypeID", Integer.toString(soItemFpo.getTypeId()));
                itemRow.set("ItemDateScheduled",
                        Util.format(soItemFpo.getDateScheduledFulfillment())); //NOT DATE COMPLETED

                // Subtotal, discount, associated price and note lines go through
                // exportSpecialLine. Every other type, including products and misc lines, goes
                // through exportSaleLine.
                if (soItemTypeID == SOItemTypeConst.SUBTOTAL.getId() ||
                        soItemTypeID == SOItemTypeConst.DISCOUNT_AMOUNT.getId() ||
                        soItemTypeID == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                        soItemTypeID == SOItemTypeConst.ASSOC_PRICE.getId() ||
                        soItemTypeID == SOItemTypeConst.NOTE.getId()) {
                    exportSpecialLine(itemRow, soItemFpo, soItemTypeID, soFpo.isTotalIncludesTax(), "ItemNote");
                } else {
                    exportSaleLine(itemRow, soItemFpo, soItemTypeID, soFpo.isTotalIncludesTax(), "ItemNote");
                }

                //custom fields
                if (includeCustomFields) {
                    IEUtil.exportCustomFields("CFI-", itemRow, soItemFpo.getCustomFieldMap());
                }
                exportedData.add(itemRow);
            }
        }

        return exportedData;
    }

    /**
     * Returns the ids of orders in any open status, or an empty array when there are none.
     */
    private int[] getAllOpenSalesOrders() {

        List<SalesOrderFpo> soList = getSoRepository().findAllByStatus(SOStatusConst.ALL_OPEN);
        if (Util.isEmpty(soList)) {
            return new int[0];
        }

        int[] soNums = new int[soList.size()];
        for (int i = 0; i < soList.size(); i++) {
            soNums[i] = soList.get(i).getId();
        }
        return soNums;
    }


    /**
     * The CA/international check comes before the AU check, so an installation matching both gets
     * the CA file.
     */
    @Override
    public String getExportInstructionFile() {
        if (PropertyUtil.isCaOrInternational()) {
            return INSTRUCTION_FILE_EXPORT_CA;
        } else if (PropertyUtil.isAu()) {
            return INSTRUCTION_FILE_EXPORT_AU;
        } else {
            return INSTRUCTION_FILE_EXPORT;
        }
    }

    @Override
    public String getImportInstructionFile() {
        if (PropertyUtil.isCaOrInternational()) {
            return INSTRUCTIONS_FILE_IMPORT_CA;
        } else if (PropertyUtil.isAu()) {
            return INSTRUCTIONS_FILE_IMPORT_AU;
        } else {
            return INSTRUCTIONS_FILE_IMPORT;
        }
    }

    /**
     * Only US installations get the list with the Taxable column. AU and all other regions get the
     * international list.
     */
    public static List<String> getItemHeader() {
        if (PropertyUtil.isUs()) {
            return new ArrayList<String>(Arrays.asList(HEADER_SO_ITEM_DEFAULT));
        } else {
            return new ArrayList<String>(Arrays.asList(HEADER_SO_ITEM_DEFAULT_INTERNATIONAL));
        }
    }

    /**
     * Returns a new, changeable list on each call, so callers can append custom field columns
     * without touching the static arrays.
     */
    public static List<String> getOrderHeader() {
        List<String> header;

        if (PropertyUtil.isCaOrInternational()) {
            header = new ArrayList<String>(Arrays.asList(HEADER_SO_DEFAULT_CA));
        } else if (PropertyUtil.isAu()) {
            header = new ArrayList<String>(Arrays.asList(HEADER_SO_DEFAULT_AU));
        } else {
            header = new ArrayList<String>(Arrays.asList(HEADER_SO_DEFAULT));
        }

        if (UtilCurrency.isMultiCurrency()) {
            header.addAll(Arrays.asList(DEFAULT_ORDER_HEADER_MULTICURRENCY));
        }

        return header;
    }

    /**
     * Returns the same single row of column names that doImport expects, whatever the value of
     * isImport.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<String> soHeaderData = getOrderHeader();
        List<CustomFieldFpo> orderCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO.getId(), true);
        for (CustomFieldFpo customField : orderCustomFieldList) {
            soHeaderData.add("CF-" + customField.getName());
        }

        List<String> soItemHeaderData = getItemHeader();
        List<CustomFieldFpo> itemCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO_ITEM.getId(), true);
        for (CustomFieldFpo customField : itemCustomFieldList) {
            soItemHeaderData.add("CFI-" + customField.getName());
        }

        List<String> headerList = new ArrayList<String>();
        headerList.addAll(soHeaderData);
        headerList.addAll(soItemHeaderData);

        return Collections.singletonList(new StringRowData(headerList.toArray()));
    }
}
