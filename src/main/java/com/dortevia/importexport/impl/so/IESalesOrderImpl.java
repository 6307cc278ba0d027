/*
 * Imports and exports sales orders as flat rows, where an order row flagged "SO" is followed by
 * its rows flagged "Item". On import, doImport builds the header names, adding a "CF-" column per
 * order custom field and a "CFI-" column per item custom field, then hands off to the inherited
 * doImportIterator, which calls importRow once per order through the self bean. importRow checks
 * and saves the order header, consumes item rows through addSoItem until the next "SO" row, and
 * ends with checkLastSoImport. The three kit and item fields carry state between these calls and
 * are reset at the start of each order. On export, doExport writes the two header rows and then
 * each order's row followed by its item rows, using the same locale-dependent column lists.
 */
package com.dortevia.importexport.impl.so;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import/Export for Sales Orders
 **/
@FishbowlImport(name = "ImportSalesOrder")
@FishbowlExport(name = "ExportSalesOrder")
public class IESalesOrderImpl extends IESalesOrderBase {

    /**
     * Columns appended after the locale columns of every order header, only when multiple
     * currencies are enabled; see getOrderHeader.
     */
    public static final String[] DEFAULT_ORDER_HEADER_MULTICURRENCY = {
            "CurrencyName",
            "CurrencyRate",
            "PriceIsHomeCurrency"
    };

    /**
     * Order columns used when the locale is neither CA/international nor AU. This list has a
     * TaxRateName column where the other two order lists have TaxCode.
     */
    public final static String[] HEADER_SO_DEFAULT = {
            "Flag",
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
     * Order columns for CA and international locales: identical to HEADER_SO_DEFAULT except that
     * TaxCode replaces TaxRateName.
     */
    public final static String[] HEADER_SO_DEFAULT_CA = {
            "Flag",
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
     * Order columns for AU: the CA list with TotalIncludesTax inserted after PriorityId. importRow
     * reads that column and doExport writes it only in the AU locale.
     */
    public final static String[] HEADER_SO_DEFAULT_AU = {
            "Flag",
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
     * Item columns for the US locale; the only item list with a Taxable column.
     */
    public final static String[] HEADER_SO_ITEM_DEFAULT = {
            "Flag",
            "SOItemTypeID",
            "ProductNumber",
            "ProductDescription",
            "ProductQuantity",
            "UOM",
            "ProductPrice",
            "Taxable",
            "TaxCode",
            "Note",
            "ItemQuickBooksClassName",
            "ItemDateScheduled",
            "ShowItem",
            "KitItem",
            "RevisionLevel",
            "CustomerPartNumber"
    };

    /**
     * Item columns for every non-US locale, including CA and AU: HEADER_SO_ITEM_DEFAULT without
     * Taxable.
     */
    public final static String[] HEADER_SO_ITEM_DEFAULT_INTERNATIONAL = {
            "Flag",
            "SOItemTypeID",
            "ProductNumber",
            "ProductDescription",
            "ProductQuantity",
            "UOM",
            "ProductPrice",
            "TaxCode",
            "Note",
            "ItemQuickBooksClassName",
            "ItemDateScheduled",
            "ShowItem",
            "KitItem",
            "RevisionLevel",
            "CustomerPartNumber"
    };

    /**
     * The file name and the two descriptions below reach the base class through the constructor.
     */
    private static final String defaultFilename = "SalesOrder.csv";
    private static final String exportDescription = "Export a Sales Order suitable for importing into a different installation of Fishbowl.";
    private static final String importDescription = "This wizard will walk you through the process of importing SOs from an outside source, such as a spreadsheet, into Fishbowl Inventory.";

    /**
     * Default-locale instruction pages, returned by the two instruction getters when neither the
     * CA/international branch nor the AU branch applies.
     */
    protected static final String INSTRUCTION_FILE_EXPORT = "/importexport/so/exportSalesOrder.html";
    protected static final String INSTRUCTIONS_FILE_IMPORT = "/importexport/so/importSO.html";

    /**
     * CA and international instruction pages; both instruction getters check this locale before
     * AU.
     */
    protected static final String INSTRUCTION_FILE_EXPORT_CA = "/importexport/so/exportSalesOrderCA.html";
    protected static final String INSTRUCTIONS_FILE_IMPORT_CA = "/importexport/so/importSOCA.html";

    /**
     * AU instruction pages, chosen only when the CA/international check has failed.
     */
    protected static final String INSTRUCTION_FILE_EXPORT_AU = "/importexport/so/exportSalesOrderAU.html";
    protected static final String INSTRUCTIONS_FILE_IMPORT_AU = "/importexport/so/importSOAU.html";

    /**
     * Key under which doImport stores the item custom field list in the args map. importRow reads
     * it back for every "Item" row and passes it to addSoItem to fill the "CFI-" columns.
     */
    private static final String KEY_ITEM_CUSTOM_FIELD_LIST = "keyItemCustomFieldList";

    /**
     * Id of the most recent kit header item in the current order, or 0 when no kit is open.
     * addSoItem sets it from the kit item's getBestID; it is reset to 0 at each new order and
     * whenever a non-kit row closes the kit.
     */
    private int kitHeaderId;
    /**
     * Whether the open kit header has received at least one explicit kit item row. If the kit
     * closes while this is still false, addDefaultKitItems fills the kit instead.
     */
    private boolean hasKitItems;
    /**
     * Set once any item row is added to the current order; checkLastSoImport rejects an order that
     * ends with it still false.
     */
    private boolean hasItems;

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicAddress logicAddress;

    @Autowired
    private LogicSalesOrder logicSalesOrder;

    @Autowired
    private LogicQbClass logicQbClass;

    @Autowired
    private LogicSysProperties logicSysProperties;

    /**
     * The container-managed reference to this bean, passed to doImportIterator instead of this.
     * importRow is then invoked through the Spring proxy, so its FbNewTransactional annotation
     * applies to each order.
     */
    @Autowired
    private IESalesOrderImpl self;

    /**
     * Constructor
     */
    public IESalesOrderImpl() {
        // Registers the default file name, descriptions and default-locale instruction pages with
        // the base class; the overriding getters below supply the locale-specific pages.
        super(defaultFilename, exportDescription, importDescription, "/importexport/so/exportSalesOrder.html", "/importexport/so/importSO.html");
    }

    @Override
    public ObjectManager getObjectManager() {
        return objectManager;
    }

    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * Gets logicAddress.
     *
     * @return Value of logicAddress.
     */
    @Override
    public LogicAddress getLogicAddress() {
        return logicAddress;
    }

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
     * This is the primary method used during a normal import.
     *
     * @param data              A list of strings pertaining to a certain import type.
     * @param args              A map that may be used to store variables passed between methods.
     * @param commitEachLine    whether each line is committed on its own
     * @return  true if it succeeded; false, otherwise.
     * @throws FBException      if there is a problem
     */
    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // getOrderHeader returns a fresh mutable list, so appending custom field columns here
        // leaves the static arrays untouched.
        List<String> soHeaderArray = getOrderHeader();
        // Each order custom field becomes a column named "CF-" plus its name; a field named
        // Region, for example, becomes "CF-Region". The same list goes to the driver so that
        // importRow can read those columns.
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO.getId(), true);
        //Generates the custom field columns for the selected wizard
        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            soHeaderArray.add("CF-" + customFieldFpo.getName());
        }

        List<String> soItemHeaderArray = getItemHeader();
        // Item custom fields get the "CFI-" prefix, which matches the prefixed
        // IEUtil.getCustomFields call in addSoItem.
        List<CustomFieldFpo> itemCustomFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO_ITEM.getId(), true);
        for (CustomFieldFpo customFieldFpo : itemCustomFieldFpoList) {
            soItemHeaderArray.add("CFI-" + customFieldFpo.getName());
        }

        //Store the custom fields to be used with RPC in the arguments.
        args.put(KEY_ITEM_CUSTOM_FIELD_LIST, itemCustomFieldFpoList);

        // import the sales orders using the driver method that is common to all the import types.
        return doImportIterator(data, args, "Flag", soHeaderArray.toArray(new String[]{}), soItemHeaderArray.toArray(new String[]{}), self, customFieldFpoList, commitEachLine);
    }

    /**
     * Create a single SO
     * @param iterator   all rows to be imported
     * @param rowData    current row being processed.
     * @param args       additional arguments that need to be passed around while processing
     * @param header     current header being processed
     * @param customFieldFpoList custom field list if any
     * @throws FBException FBException
     */
    @Override
    @FbNewTransactional
    public void importRow(ListIterator<StringRowData> iterator, StringRowData rowData, Map args, StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException {

        // make sure the order type is correct
        if (!rowData.get("Flag").equalsIgnoreCase("SO")) {
            // The driver must hand in an order row here. The comparison ignores case, so "so" is
            // accepted as well.
            throw new FBException("Expected flag 'SO', but found '" + rowData.get("Flag") + "'");
        }

        // These fields persist on the bean between rows. Without this reset, a kit left open by
        // the previous order would attach this order's kit items to the wrong header.
        kitHeaderId = 0;
        hasKitItems = false;
        hasItems = false;

        // Determine the order number
        SO so;
        // A blank SONum takes the next value of the SO auto-number property. A null from
        // getIncProperty is treated as auto-numbering being off and aborts the order.
        if (rowData.get("SONum").trim().isEmpty()) {
            String nextOrderNumber = logicSysProperties.getIncProperty(SystemPropertyConst.SO_AUTO_NUMBER.getName());
            if (nextOrderNumber == null) {
                throw new FBException("The so number is missing.  Please include the so number in the import file or turn on the Auto-Assign so Numbers in the so Module Options.");
            }
            so = new SO(getEveModule(), false);
            so.getSoFpo().setNum(nextOrderNumber);
        } else {
            // An explicit number is trimmed and must pass isSONumUnique. A duplicate aborts this
            // order before anything has been saved.
            so = new SO(getEveModule(), false);
            so.getSoFpo().setNum(rowData.get("SONum").trim());
            if (!getSoRepository().isSONumUnique(so.getSoFpo().getId(), so.getSoFpo().getNum())) {
                throw new FBException("Duplicate Order Number: " + so.getSoFpo().getNum());
            }
        }

        // Set the order URL
        so.getSoFpo().setUrl(rowData.get("URL"));

        // validate and set the status.
        if (Util.isEmpty(rowData.get("Status"))) {
            // A blank Status defaults to estimate.
            so.getSoFpo().setStatusId(SOStatusConst.ESTIMATE.getId());
        } else {
            // Any other value must be 10, 20 or 95. For example, "30" is stored first, then
            // rejected, and the whole order fails.
            int status = rowData.getInteger("Status");
            so.getSoFpo().setStatusId(status);
            if (status != SOStatusConst.ESTIMATE.getId()
                    && status != SOStatusConst.ISSUED.getId()
                    && status != SOStatusConst.HISTORICAL.getId()) {
                throw new FBException("Sales orders may only have a status of Estimate (10), Issued (20), or Historical (95)");
            }
        }

        // Determine the billTo address
        AddressFpo billTo = getAddress("BillTo", rowData);
        // getAddress builds the address from the BillTo-prefixed columns. A blank street rejects
        // the order, so a bill-to street is always required.
        String street = billTo.getStreet();
        if (Util.isEmpty(street)) {
            throw new FBException("Address is required: " + billTo.getName());
        }
        setBillToAddress(billTo, so);

        //Determine the ship to address and set to address.
        AddressFpo shipTo = getAddress("ShipTo", rowData);
        // A blank ship-to street is an error only when checkAddress returns true. Otherwise the
        // bill-to address is used for ship-to, so a row with no ship-to street ships to the
        // bill-to address.
        street = shipTo.getStreet();
        if (Util.isEmpty(street)) {
            if (checkAddress(shipTo)) {
                throw new FBException("Address is required: " + shipTo.getName());
            }
            setShipToAddress(billTo, so);
        } else {
            setShipToAddress(shipTo, so);
        }

        //Verify the customer exists or create a new customer.
        String customerName = rowData.get("CustomerName");
        // A customer name is required. A name that findByName does not match creates a new
        // customer from this row and the bill-to address instead of failing.
        if (Util.isEmpty(customerName)) {
            throw new FBException("Customer name is required.");
        }

        CustomerFpo customerFpo = getCustomerRepository().findByName(customerName);
        if (customerFpo == null) {
            customerFpo = createNewCustomer(so, rowData, billTo, customerName);
        }
        // Payment terms are resolved from the PaymentTerms column together with the customer, so
        // the customer must be known before this line.
        so.getSoFpo().setPaymentTermsId(getPaymentTermsID(rowData.get("PaymentTerms"), customerFpo));
        so.setCustomerId(customerFpo, false, false, null);

        //Give the customer a contact
        String contact = rowData.get("CustomerContact");
        if (!Util.isEmpty(contact)) {
            so.getSoFpo().setCustomerContact(contact);
        }

        //See if a carrier has been Specified.
        CarrierFpo carrier = getCarrierRepository().findByName(rowData.get("CarrierName"));
        // The carrier is mandatory: any CarrierName that findByName does not match aborts the
        // order.
        if (carrier == null) {
            throw new FBException("Unknown Carrier: " + rowData.get("CarrierName"));
        }
        so.getSoFpo().setCarrierId(carrier.getId());
        // The service is looked up within the chosen carrier. A blank CarrierService that finds
        // nothing stores id 0, while a named service that finds nothing aborts the order.
        CarrierServiceFpo carrierService = getCarrierServiceRepository().findByName(carrier.getId(), rowData.get("CarrierService"));
        if (carrierService == null && !Util.isEmpty(rowData.get("CarrierService"))) {
            throw new FBException("Unknown carrier service for carrier: " + rowData.get("CarrierService"));
        }

        if (carrierService != null) {
            so.getSoFpo().setCarrierServiceId(carrierService.getId());
        } else {
            so.getSoFpo().setCarrierServiceId(0);
        }

        //Check for a Priority Id
        int orderPriorityId = getPriorityId(rowData.get("PriorityId"));
        so.getSoFpo().setPriorityId(orderPriorityId);

        //Check if the total includes tax
        if (PropertyUtil.isAu() && !Util.isEmpty(rowData.get("TotalIncludesTax"))) {
            // TotalIncludesTax is honoured only in the AU locale, matching the column that only
            // HEADER_SO_DEFAULT_AU has; a blank cell leaves the order's value as it was.
            so.getSoFpo().setTotalIncludesTax(rowData.getBoolean("TotalIncludesTax"));
        }

        //Set order tax accordingly depending on user property settings.
        if (!SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean()) {
            // With sales tax tracking off, the order copies the rate and name of the tax rate
            // record with id 1, held here as noneTaxRate. With tracking on, US orders go through
            // setOrderTax and all other locales through setOrderTaxInternational.
            TaxRateFpo noneTaxRate = getTaxRateRepository().findById(1);
            so.getSoFpo().setTaxRate(noneTaxRate.getRate());
            so.getSoFpo().setTaxRateName(noneTaxRate.getName());
        } else if (PropertyUtil.isUs()) {
            setOrderTax(rowData, so);
        } else {
            setOrderTaxInternational(rowData, so);
        }


        //Determine the order date.
        if (!Util.isEmpty(rowData.get("Date"))) {
            // A date that is present but cannot be parsed throws through getDateOrThrow. A blank
            // Date gives the order the current time as its creation date.
            Date orderDate = rowData.getDateOrThrow("Date");
            so.getSoFpo().setDateCreated(orderDate);
        } else {
            so.getSoFpo().setDateCreated(new Date());
        }
        if (!Util.isEmpty(rowData.get("DateExpired"))) {
            // DateExpired is optional and stays unset when the cell is blank.
            so.getSoFpo().setDateExpired(rowData.getDateOrThrow("DateExpired"));
        }

        //Check if the shipping terms have been specified.
        ShipTermFpo shipTermFpo = getShipTermRepository().findByName(rowData.get("ShippingTerms"));
        // A blank or unknown ShippingTerms value does not fail the order; it falls back to
        // PREPAID_BILLED.
        if (shipTermFpo == null) {
            so.getSoFpo().setShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        } else {
            so.getSoFpo().setShipTermsId(shipTermFpo.getId());
        }

        //Set the FOB if it has been specified.
        FobPointFpo fobPointFpo = getFobPointRepository().findByName(rowData.get("FOB"));
        // A blank or unknown FOB is ignored, leaving the FOB point unchanged.
        if (fobPointFpo != null) {
            so.getSoFpo().setFobPointId(fobPointFpo.getId());
        }

        //Determine the order date scheduled.
        if (!Util.isEmpty(rowData.get("OrderDateScheduled"))) {
            // Like the order date, the scheduled first-ship date defaults to the current time.
            so.getSoFpo().setDateFirstShip(rowData.getDateOrThrow("OrderDateScheduled"));
        } else {
            so.getSoFpo().setDateFirstShip(new Date());
        }

        //Set the order notes.
        so.getSoFpo().setNote(rowData.get("Note"));

        //Determine the Salesman Name
        final String salesmanName = rowData.get("Salesman");
        // A named salesman must exist by username. A blank one uses the customer's default
        // salesman when SO_USE_CUSTOMER_DEF_SALESMAN is on and that id is positive; otherwise it
        // uses the importing user.
        final SysUserFpo sysUserFpo;
        if (Util.isEmpty(salesmanName)) {
            if (SystemPropertyConst.SO_USE_CUSTOMER_DEF_SALESMAN.getBoolean() && customerFpo.getDefaultSalesmanId() > 0) {
                sysUserFpo = CacheListType.USER.getFbData(customerFpo.getDefaultSalesmanId());
            } else {
                sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
            }
        } else {
            sysUserFpo = getSysUserRepository().findByUsername(salesmanName);
        }
        // A null result from any branch aborts the order. When Salesman was blank, the message
        // shows an empty name.
        if (sysUserFpo == null) {
            throw new FBException("Unknown Salesman: " + salesmanName);
        }
        so.setSalesman(sysUserFpo);

        //Set QuickBooks class name
        String qbClassName = rowData.get("QuickBooksClassName");
        // A given class name is resolved by setOrderClass; a blank one stores class id 1.
        if (!Util.isEmpty(qbClassName)) {
            setOrderClass(rowData, so);
        } else {
            so.setQbClassId(1);
        }

        //Check if a location group has been specified, otherwise use the user's default.
        if (!Util.isEmpty(rowData.get("LocationGroupName"))) {
            // A named location group must exist. A blank cell takes the importing user's default
            // location group from the user-to-location-group repository.
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(rowData.get("LocationGroupName"));
            if (locationGroupFpo == null) {
                throw new FBException("Unknown Location Group: " + rowData.get("LocationGroupName"));
            }
            so.getSoFpo().setLocationGroupId(locationGroupFpo.getId());
        } else {
            int defaultLGID = getUserToLgRepository().findLocationGroupIdByUserId(getEveModule().getUserID());
            so.getSoFpo().setLocationGroupId(defaultLGID);
        }

        //See if the customer purchase order has been set.
        String customerPoNum = rowData.get("PONum");
        if (!Util.isEmpty(customerPoNum)) {
            // Customer PO uniqueness is checked only when COMPANY_VALIDATE_CUSTOMER_PO is on;
            // otherwise duplicate PO numbers are accepted.
            if (SystemPropertyConst.COMPANY_VALIDATE_CUSTOMER_PO.getBoolean()) {
                if (!getSoRepository().isCustomerPONumUnique(so.getSoFpo().getId(), customerPoNum)) {
                    throw new FBException("Duplicate customer PO number: " + rowData.get("PONum"));
                }
            }
            so.getSoFpo().setCustomerPO(customerPoNum);
        }

        //Set the vendor purchase order number
        if (rowData.get("VendorPONum") != null) {
            // Unlike most columns, VendorPONum is stored whenever get returns non-null, including
            // an empty string.
            so.getSoFpo().setVendorPO(rowData.get("VendorPONum"));
        }

        //Set the currency and currency rate. If multiple currencies are not enabled, skip this step.
        if (UtilCurrency.isMultiCurrency() && customerFpo.getCurrencyId() > 0) {
            // Runs only when multiple currencies are enabled and the customer has a currency. The
            // currency id always comes from the customer; this method does not read CurrencyName
            // or PriceIsHomeCurrency.
            so.getSoFpo().setCurrencyId(customerFpo.getCurrencyId());
            Double currencyRate;
            try {
                // A null rate falls through to the fallbacks below. Text that getDouble cannot
                // parse, such as "abc", becomes an FBException naming the value.
                currencyRate = rowData.getDouble("CurrencyRate");
            } catch (NumberFormatException e) {
                throw new FBException("Currency rate must be a numeric value: " + rowData.get("CurrencyRate"), e);
            }
            if (currencyRate != null) {
                // A supplied rate must be positive: 1.35 is stored, while 0 or -2 aborts the
                // order.
                if (currencyRate <= 0) {
                    throw new FBException("Currency rate must be greater than zero.");
                } else {
                    so.getSoFpo().setCurrencyRate(currencyRate);
                }
            } else {
                // Without a supplied rate, a customer rate above zero is used; otherwise the
                // currency record's own rate is used.
                if (customerFpo.getCurrencyRate().greaterThan(Quantity.ZERO)) {
                    //If the currency rate is not specified in the import data,
                    //a.) if a customer-specific currency rate is specified, use that
                    //b.) use the default currency rate
                    so.getSoFpo().setCurrencyRate(customerFpo.getCurrencyRate().doubleValue());
                } else {
                    CurrencyFpo currency = getCurrencyRepository().findById(customerFpo.getCurrencyId());
                    so.getSoFpo().setCurrencyRate(currency.getRate());
                }
            }
        }

        // Phone and Email are copied only when non-empty, so blank cells leave the order's values
        // unchanged.
        if (!Util.isEmpty(rowData.getString("Phone"))) {
            so.getSoFpo().setPhone(rowData.getString("Phone"));
        }

        if (!Util.isEmpty(rowData.getString("Email"))) {
            so.getSoFpo().setEmail(rowData.getString("Email"));
        }

        if (!Util.isEmpty(rowData.getString("Category"))) {
            // A named calendar category must exist; a blank cell leaves the category unset.
            CalCategoryFpo calCategoryFpo = getCalCategoryRepository().findByName(rowData.getString("Category"));

            if (calCategoryFpo == null) {
                throw new FBException("Invalid Calendar Category: " + rowData.getString("Category"));
            } else {
                so.getSoFpo().setCalCategoryId(calCategoryFpo.getId());
            }
        }

        //Takes care of adding the custom field values to the sales order
        SalesOrderFpo soFpo = so.getSoFpo();
        // Order custom field values are read from the "CF-" columns and merged into the existing
        // map before the first save.
        soFpo.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, rowData, soFpo.getCustomFieldMap()));
        // The header is saved, with its event fired, before any item row is read.
        soFpo = logicSalesOrder.saveAndFireEvent(soFpo);

        // The order is reloaded by its new id and given the current module. The item rows below
        // are added to this reloaded instance, not to the one built above.
        so = LogicSalesOrder.loadSO(soFpo.getId(), getEveModule());
        so.setEveModule(getEveModule());

        //Process the item rows of this order.
        while(iterator.hasNext()) {
            // Each item row gets the item header's column names, so SOItemTypeID, KitItem and the
            // "CFI-" columns resolve by name.
            StringRowData itemRow = iterator.next();
            itemRow.setColumnNames(header);
            if (itemRow.get("Flag").equalsIgnoreCase("SO")) {
                // this order is done; step back so the next order row is read again.
                checkLastSoImport(so);
                // Trace for rows SO, Item, Item, SO, Item: this call adds the two items, meets the
                // second SO row, finishes the first order and rewinds one step. The next importRow
                // call then starts with that SO row.
                iterator.previous();
                return;
            }
            if (itemRow.get("Flag").equalsIgnoreCase("Item")) {
                // The item custom field list comes from the args map that doImport filled.
                List<CustomFieldFpo> itemCustomFieldFpoList = (List) args.get(KEY_ITEM_CUSTOM_FIELD_LIST);
                addSoItem(iterator, header, itemRow, so, itemCustomFieldFpoList);
            } else {
                // Any flag other than SO or Item, compared without case, aborts the order; the
                // message shows the row's first column.
                throw new FBException("Unknown Flag Type: " + itemRow.get(0));
            }
        }
        // Reached when the input ends after this order's items. The order is finished the same way
        // as when the next SO row appears.
        checkLastSoImport(so);
    }

    /**
     * Finishes an order after its last item row. It requires at least one item, fills an open kit
     * header that got no explicit kit rows with default kit items, and then writes the order
     * through updateSo.
     */
    private void checkLastSoImport(SO so) throws FBException {
        if (!hasItems) {
            throw new FBException("Sales orders require items.");
        }

        if (kitHeaderId != 0 && !hasKitItems) {
            addDefaultKitItems(so);
        }

        // Issued orders get the current date as issue date and call updateSo with true as its
        // second argument. Estimate and historical orders call it with false.
        if (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()) {
            so.getSoFpo().setDateIssued(new Date());
            // updateSo issues only an estimate; it sets the issued status itself
            so.getSoFpo().setStatusId(SOStatusConst.ESTIMATE.getId());
            logicSalesOrder.updateSo(so, true, false);
        } else if (so.getSoFpo().getStatusId() == SOStatusConst.ESTIMATE.getId()
                || so.getSoFpo().getStatusId() == SOStatusConst.HISTORICAL.getId()) {
            logicSalesOrder.updateSo(so, false, false);
        }
    }

    /**
     * Given the data, add it to the Sales Order
     *
     * @param iterator           needed to get additional rows.
     * @param header             header row
     * @param row                row containing a particular sales order item
     * @param so                 sales order
     * @param customFieldFpoList list of custom fields associated to sales order item
     * @throws FBException If unable to add the SOItem
     */
    private void addSoItem(ListIterator<StringRowData> iterator, StringRowData header, StringRowData row,
                           SO so, List<CustomFieldFpo> customFieldFpoList) throws FBException {

        // lineNumber is an inherited counter, advanced once per item row.
        lineNumber++;
        Integer soItemTypeId = row.getInteger("SOItemTypeID");
        ProductFpo product = null;

        // A blank SOItemTypeID falls back to the product's default SO item type, which needs a
        // known ProductNumber. Only in this case is a product passed on to the misc and product
        // builders; otherwise they receive null.
        if (soItemTypeId == null) {
            product = getProductRepository().findByNumber(row.get("ProductNumber"));
            if (product == null) {
                throw new FBException("SOItemTypeID is required. Can not get default from unknown product: " + row.get("ProductNumber"));
            }
            soItemTypeId = product.getDefaultSoItemType();
        }

        SOItemTypeConst type = SOItemTypeConst.getConstant(soItemTypeId);
        // Unknown type ids are rejected. The TAX type is also rejected in the AU locale.
        if (type == null || (PropertyUtil.isAu() && type == SOItemTypeConst.TAX)) {
            throw new FBException("A valid SOItemTypeID is required.");
        }
        boolean kitItem = row.getBoolean("KitItem");
        // A row marked KitItem needs a kit header opened by an earlier row in this order.
        if (kitItem && kitHeaderId == 0) {
            throw new FBException("A kit item must follow a kit header.");
        }

        // A non-kit row closes any open kit. For a kit header K followed directly by a plain
        // product row, K is filled by addDefaultKitItems and kitHeaderId drops to 0 before the
        // plain row is built. If K already had kit rows, the else branch just clears both fields.
        if (!kitItem && kitHeaderId != 0 && !hasKitItems) {
            addDefaultKitItems(so);
            kitHeaderId = 0;
        }  else if (!kitItem){
            kitHeaderId = 0;
            hasKitItems = false;
        }

        try {
            SOItem soItem;
            // Special types use their own builders. Every other type, kit headers included, goes
            // through buildProductItem, which alone also receives the iterator and the header.
            switch (type) {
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
                    soItem = buildDiscountItem(row, so, type);
                    so.addItem(soItem);
                    break;
                case MISC_CREDIT:
                case MISC_SALE:
                    soItem = buildMiscItem(row, so, product, type);
                    so.addItem(soItem);
                    break;
                case ASSOC_PRICE:
                    soItem = buildAssociatedPrice(row, so);
                    so.addItem(soItem);
                    break;
                case CONFIG_ITEM:
                    // A CONFIG_ITEM type that reaches this switch as its own row is always
                    // rejected.
                    throw new FBException("BOM configuration item must follow a sale item.");
                default:
                    soItem = buildProductItem(iterator, header, row, so, product, type);
                    so.addItem(soItem);

                    // A kit row whose item is itself a KIT is linked to the open header but sets
                    // hasKitItems to false. Any other kit row takes its ShowItem flag, is linked,
                    // and marks the header as filled. A non-kit row that builds a KIT item opens a
                    // new header using its getBestID.
                    if (kitItem  && soItem.getType() == SOItemTypeConst.KIT) {
                        soItem.setKitParentLink(kitHeaderId);
                        hasKitItems = false;
                    } else if (kitItem && kitHeaderId != 0) {
                        soItem.getSalesOrderItemFpo().setShowItemFlag(row.getBoolean("ShowItem"));
                        soItem.setKitParentLink(kitHeaderId);
                        hasKitItems = true;
                    }else if (soItem.getType() == SOItemTypeConst.KIT) {
                        kitHeaderId = soItem.getBestID();
                        hasKitItems = false;
                    }
            }

            // Items of a historical order are marked historical as well.
            if (so.getStatus() == SOStatusConst.HISTORICAL.getId()) {
                soItem.setStatus(SOItemStatusConst.HISTORICAL);
            }
            // The note and the "CFI-" custom fields are applied to every item type, after the item
            // has been added to the order.
            hasItems = true;
            soItem.getSalesOrderItemFpo().setNote(row.get("Note"));
            soItem.getSalesOrderItemFpo().setCustomFieldMap(IEUtil.getCustomFields("CFI-", customFieldFpoList, row, soItem.getSalesOrderItemFpo().getCustomFieldMap()));
        } catch (FbiException e) {
            throw new FBException(e);
        }
    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {

        // Custom field columns are included unless args maps INCLUDE_CUSTOM_FIELDS to false.
        // Without a soID entry every order is exported; otherwise soID must hold an int array of
        // order ids.
        Boolean includeCustomFields = true;
        List<String> soHeaderData = getOrderHeader();
        List<String> soItemHeaderData = getItemHeader();
        int[] soIDs;
        if (!args.containsKey("soID")) {
            soIDs = getAllSOIDs();
        } else {
            soIDs = (int[]) args.get("soID");
        }
        if (args.containsKey(KeyConst.INCLUDE_CUSTOM_FIELDS.getString())) {
            includeCustomFields = (Boolean) args.get(KeyConst.INCLUDE_CUSTOM_FIELDS.getString());
        }

        if (includeCustomFields) {
            List<CustomFieldFpo> customFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO.getId(), true);
            for (CustomFieldFpo cfFPO : customFieldList) {
                soHeaderData.add("CF-" + cfFPO.getName());
            }

            List<CustomFieldFpo> itemCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.SO_ITEM.getId(), true);
            for (CustomFieldFpo customField : itemCustomFieldList) {
                soItemHeaderData.add("CFI-" + customField.getName());
            }
        }

        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData soHeader = new StringRowData(soHeaderData.toArray());
        StringRowData soItemHeader = new StringRowData(soItemHeaderData.toArray());
        // The two header rows come first, order header then item header, the same layout that
        // getDefaultHeader returns.
        exportedData.add(soHeader);
        exportedData.add(soItemHeader);
        SalesOrderFpo soFpo;

        for (int soNum : soIDs) {
            soFpo = getSoRepository().findById(soNum);
            // An id with no order stops the loop and returns the rows built so far, so any later
            // ids are not written.
            if (soFpo == null) {
                return exportedData;
            }
            String soNumber = soFpo.getNum();
            CustomerFpo customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());
            // The customer column holds the name built by getCustomerFullName from the customer's
            // name and parent id.
            String customerName = LogicCustomer.getCustomerFullName(customerFpo.getName(), customerFpo.getParentId());
            String contactName = soFpo.getCustomerContact();

            // Each order row is sized to the order header and named by it, so that row.set can
            // address cells by column name.
            StringRowData row = new StringRowData(soHeader.size());
            row.setColumnNames(soHeader);
            row.set("Flag", "SO");
            row.set("SONum", soNumber);
            row.set("Status", soFpo.getStatusId() + "");
            row.set("CustomerName", customerName);
            row.set("CustomerContact", contactName);

            row.set("BillToName", soFpo.getBillToName());
            row.set("BillToAddress", soFpo.getBillToAddress());
            row.set("BillToCity", soFpo.getBillToCity());
            row.set("BillToState", IEUtil.getStateCode(getLogicAddress(), soFpo.getBillToStateId()));
            row.set("BillToZip", soFpo.getBillToZip());
            row.set("BillToCountry", IEUtil.getCountry(getLogicAddress(), soFpo.getBillToCountryId()));

            row.set("ShipToName", soFpo.getShipToName());
            row.set("ShipToAddress", soFpo.getShipToAddress());
            row.set("ShipToCity", soFpo.getShipToCity());
            row.set("ShipToState", IEUtil.getStateCode(getLogicAddress(), soFpo.getShipToStateId()));
            row.set("ShipToZip", soFpo.getShipToZip());
            row.set("ShipToCountry", IEUtil.getCountry(getLogicAddress(), soFpo.getShipToCountryId()));
            row.set("ShipToResidential", Boolean.toString(soFpo.isShipToResidential()));
            row.set("CarrierName", IEUtil.getCarrier(soFpo.getCarrierId()));
            // CarrierService is filled only for a positive service id; the import maps a blank
            // service back to id 0.
            if (soFpo.getCarrierServiceId() > 0) {
                row.set("CarrierService", getCarrierServiceRepository().findById(soFpo.getCarrierServiceId()).getName());
            }
            // The US locale writes TaxRateName. Other locales write the tax rate's code under
            // TaxCode, and leave it empty when no record is found.
            if (PropertyUtil.isUs()) {
                row.set("TaxRateName", soFpo.getTaxRateName());
            } else {
                TaxRateFpo taxRate = getTaxRateRepository().findById(soFpo.getTaxRateId());
                if (taxRate != null) {
                    row.set("TaxCode", taxRate.getCode());
                }
            }
            row.set("PONum", soFpo.getCustomerPO());
            row.set("VendorPONum", soFpo.getVendorPO());
            row.set("Date", soFpo.getDateCreated() == null ? "" : Util.format(soFpo.getDateCreated()));
            row.set("DateExpired", soFpo.getDateExpired() == null ? "" : Util.format(soFpo.getDateExpired()));
            row.set("Salesman", soFpo.getSalesman());
            row.set("ShippingTerms", getShipTermRepository().findById(soFpo.getShipTermsId()).getName());
            PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(soFpo.getPaymentTermsId());

            // A missing payment terms record exports an empty cell.
            if (paymentTermsFpo == null) {
                row.set("PaymentTerms", "");
            } else {
                row.set("PaymentTerms", paymentTermsFpo.getName());
            }
            row.set("FOB", IEUtil.getFOB(soFpo.getFobPointId()));
            row.set("Note", soFpo.getNote());
            row.set("PriorityId", String.valueOf(soFpo.getPriorityId()));
            // TotalIncludesTax exists only in the AU header, so it is written only there.
            if (PropertyUtil.isAu()) {
                row.set("TotalIncludesTax", Boolean.toString(soFpo.isTotalIncludesTax()));
            }
            // Currency name and rate are written only for orders with a currency.
            // PriceIsHomeCurrency is written as "true" for every order whenever multiple
            // currencies are enabled.
            if (UtilCurrency.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
                CurrencyFpo currency = getCurrencyRepository().findById(soFpo.getCurrencyId());
                String currencyName = currency.getName();
                row.set("CurrencyName", currencyName);
                row.set("CurrencyRate", String.valueOf(soFpo.getCurrencyRate()));
            }
            if (UtilCurrency.isMultiCurrency()) {
                row.set("PriceIsHomeCurrency", String.valueOf(true));
            }
            row.set("QuickBooksClassName", logicQbClass.getFullQbClassName(soFpo.getQbClassId()));
            row.set("LocationGroupName", getLocationGroupRepository().findById(soFpo.getLocationGroupId()).getName());
            row.set("OrderDateScheduled", Util.format(soFpo.getDateFirstShip()));
            row.set("URL", soFpo.getUrl());
            row.set("Phone", soFpo.getPhone());
            row.set("Email", soFpo.getEmail());
            row.set("Category", getCalCategoryFullName(soFpo.getCalCategoryId()));

            if (includeCustomFields) {
                IEUtil.exportCustomFields(row, soFpo.getCustomFieldMap());
            }
            exportedData.add(row);
            // Item rows directly follow their order row, the grouping that the import's row loop
            // relies on.
            List<SalesOrderItemFpo> soItems = getSalesOrderItemRepository().findAllBySOId(soFpo.getId());
            for (SalesOrderItemFpo soItemFpo : soItems) {
                int soItemTypeID = soItemFpo.getTypeId();
                row = new StringRowData(soItemHeader.size());
                row.setColumnNames(soItemHeader);

                row.set("Flag", "Item");
                // The tax columns are filled by exportItemTax before the type id and the scheduled
                // date.
                exportItemTax(row, soItemFpo);
                row.set("SOItemTypeID", Integer.toString(soItemFpo.getTypeId()));
                row.set("ItemDateScheduled", Util.format(soItemFpo.getDateScheduledFulfillment()));

                // only translate the special lines
                if ((soItemTypeID == SOItemTypeConst.SUBTOTAL.getId()) ||
                        (soItemTypeID == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) ||
                        (soItemTypeID == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) ||
                        (soItemTypeID == SOItemTypeConst.ASSOC_PRICE.getId()) ||
                        (soItemTypeID == SOItemTypeConst.NOTE.getId())) {

                    // set default info for special lines
                    exportSpecialLine(row, soItemFpo, soItemTypeID, soFpo.isTotalIncludesTax(), "Note");
                } else {
                    // Subtotal, discount, associated price and note lines go through
                    // exportSpecialLine above; every other type goes through exportSaleLine.
                    exportSaleLine(row, soItemFpo, soItemTypeID, soFpo.isTotalIncludesTax(), "Note");
                }

                if (includeCustomFields) {
                    IEUtil.exportCustomFields("CFI-", row, soItemFpo.getCustomFieldMap());
                }

                exportedData.add(row);
            }
        }
        return exportedData;
    }

    /**
     * Collects the ids of all orders. A null list from findAll yields an empty array, and doExport
     * then writes only the two header rows.
     */
    private int[] getAllSOIDs() {
        List<SalesOrderFpo> soList = getSoRepository().findAll();
        int[] soNums;
        if (soList == null) {
            soNums = new int[0];
        } else {
            soNums = new int[soList.size()];
            int i = 0;
            for (SalesOrderFpo orderFpo : soList) {
                soNums[i++] = orderFpo.getId();
            }
        }
        return soNums;
    }

    @Override
    public String getExportInstructionFile() {
        // CA/international is tested before AU, so its page is returned whenever that check holds.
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
     * Gets the base of what the I/E item headers look like
     *
     * @return header
     */
    public static List<String> getItemHeader() {
        // Returns a fresh ArrayList because Arrays.asList is fixed-size and callers append "CFI-"
        // columns. US gets the list with Taxable; all other locales get the international list.
        if (PropertyUtil.isUs()) {
            return new ArrayList<>(Arrays.asList(HEADER_SO_ITEM_DEFAULT));
        } else {
            return new ArrayList<>(Arrays.asList(HEADER_SO_ITEM_DEFAULT_INTERNATIONAL));
        }
    }

    /**
     * Gets the header associated to a sales order.
     *
     * @return list of the sales order header columns
     */
    public static List<String> getOrderHeader() {
        // The locale picks the base columns, checking CA/international before AU, and the currency
        // columns are appended after them. Each call returns a new mutable list.
        List<String> header;
        if (PropertyUtil.isCaOrInternational()) {
            header = new ArrayList<>(Arrays.asList(HEADER_SO_DEFAULT_CA));
        } else if (PropertyUtil.isAu()) {
            header = new ArrayList<>(Arrays.asList(HEADER_SO_DEFAULT_AU));
        } else {
            header = new ArrayList<>(Arrays.asList(HEADER_SO_DEFAULT));
        }

        if (UtilCurrency.isMultiCurrency()) {
            header.addAll(Arrays.asList(DEFAULT_ORDER_HEADER_MULTICURRENCY));
        }

        return header;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        // Builds the same two header rows that doExport starts with when custom fields are
        // included; isImport does not change the result.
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

        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(soHeaderData.toArray()));
        headerList.add(new StringRowData(soItemHeaderData.toArray()));
        return headerList;
    }

}
