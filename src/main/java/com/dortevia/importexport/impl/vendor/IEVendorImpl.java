/*
 * Imports vendors from CSV rows and exports them back in the same column layout, one row per
 * vendor address. doImport looks up the default payment terms, the vendor custom fields and the
 * header once, stores the terms and header in args, and then hands each row to importRow on the
 * injected self reference. importRow checks the name, finds or creates the vendor, applies the
 * optional column importers, creates or updates the account and address, saves, and refreshes the
 * vendor cache. doExport builds the same header that getDefaultHeader gives, then writes one row
 * for each address of each selected vendor, repeating the vendor-level columns on every row.
 */
package com.dortevia.importexport.impl.vendor;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchases.VendorSearchImpl;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.VendorStatusConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportVendors")
@FishbowlExport(name = "ExportVendors")
public class IEVendorImpl extends IEBaseImpl {
    /**
     * Key column passed to the base doImport; importRow also uses it to find an existing vendor or
     * create a new one.
     */
    public static final String COL_NAME = "Name";

    /**
     * Address columns; on export they are filled from each AddressFpo, and on import they are
     * handed to IEUtil together with the whole row.
     */
    public static final String COL_ADDRESS_NAME = "AddressName";
    public static final String COL_ADDRESS_CONTACT = "AddressContact";
    public static final String COL_ADDRESS_TYPE = "AddressType";
    public static final String COL_IS_DEFAULT = "IsDefault";
    public static final String COL_ADDRESS = "Address";
    public static final String COL_CITY = "City";
    public static final String COL_STATE = "State";
    public static final String COL_ZIP = "Zip";
    public static final String COL_COUNTRY = "Country";

    /**
     * Contact columns; on export each one holds the address information entry of the matching
     * AddressInformationTypeConst chosen by getAddressInformation.
     */
    public static final String COL_MAIN = "Main";
    public static final String COL_HOME = "Home";
    public static final String COL_WORK = "Work";
    public static final String COL_MOBILE = "Mobile";
    public static final String COL_FAX = "Fax";
    public static final String COL_EMAIL = "Email";
    public static final String COL_PAGER = "Pager";
    public static final String COL_WEB = "Web";
    public static final String COL_OTHER = "Other";

    /**
     * Present only in the international header; importRow reads it only when the installation is
     * not US.
     */
    public static final String COL_TAX_CODE = "TaxCode";

    /**
     * Appended by getHeader only when multi-currency is enabled, and read by importMultiCurrency
     * under the same condition.
     */
    public static final String COL_ORDER_CURRENCY_NAME = "CurrencyName";
    public static final String COL_ORDER_CURRENCY_RATE = "CurrencyRate";

    public static final String COL_DEFAULT_TERMS = "DefaultTerms";
    public static final String COL_DEFAULT_SHIPPING_TERMS = "DefaultShippingTerms";
    public static final String COL_STATUS = "Status";
    public static final String COL_ALERT_NOTES = "AlertNotes";
    public static final String COL_URL = "URL";
    public static final String COL_DEFAULT_CARRIER = "DefaultCarrier";
    public static final String COL_MIN_ORDER_AMOUNT = "MinOrderAmount";
    public static final String COL_ACTIVE = "Active";
    public static final String COL_ACCOUNT_NUMBER = "AccountNumber";

    /**
     * US column order; it is the exported column order and, plus CF- columns, the set of columns
     * an update row must carry.
     */
    public static final String[] defaultCustomerVendorHeader =
            {
                    COL_NAME,
                    COL_ADDRESS_NAME,
                    COL_ADDRESS_CONTACT,
                    COL_ADDRESS_TYPE,
                    COL_IS_DEFAULT,
                    COL_ADDRESS,
                    COL_CITY,
                    COL_STATE,
                    COL_ZIP,
                    COL_COUNTRY,
                    COL_MAIN,
                    COL_HOME,
                    COL_WORK,
                    COL_MOBILE,
                    COL_FAX,
                    COL_EMAIL,
                    COL_PAGER,
                    COL_WEB,
                    COL_OTHER,
                    COL_DEFAULT_TERMS,
                    COL_DEFAULT_SHIPPING_TERMS,
                    COL_STATUS,
                    COL_ALERT_NOTES,
                    COL_URL,
                    COL_DEFAULT_CARRIER,
                    COL_MIN_ORDER_AMOUNT,
                    COL_ACTIVE,
                    COL_ACCOUNT_NUMBER
            };

    /**
     * Same layout as the US header with TaxCode added as the last fixed column.
     */
    public static final String[] defaultCustomerVendorHeaderInternational =
            {
                    COL_NAME,
                    COL_ADDRESS_NAME,
                    COL_ADDRESS_CONTACT,
                    COL_ADDRESS_TYPE,
                    COL_IS_DEFAULT,
                    COL_ADDRESS,
                    COL_CITY,
                    COL_STATE,
                    COL_ZIP,
                    COL_COUNTRY,
                    COL_MAIN,
                    COL_HOME,
                    COL_WORK,
                    COL_MOBILE,
                    COL_FAX,
                    COL_EMAIL,
                    COL_PAGER,
                    COL_WEB,
                    COL_OTHER,
                    COL_DEFAULT_TERMS,
                    COL_DEFAULT_SHIPPING_TERMS,
                    COL_STATUS,
                    COL_ALERT_NOTES,
                    COL_URL,
                    COL_DEFAULT_CARRIER,
                    COL_MIN_ORDER_AMOUNT,
                    COL_ACTIVE,
                    COL_ACCOUNT_NUMBER,
                    COL_TAX_CODE
            };

    public static final String[] DEFAULT_ORDER_HEADER_MULTICURRENCY = {COL_ORDER_CURRENCY_NAME, COL_ORDER_CURRENCY_RATE};
    /**
     * Keys for values computed once in doImport and read back by importRow for every row.
     */
    private static final String KEY_DEFAULT_TERMS = "keyDefaultTerms";
    private static final String KEY_VENDOR_HEADER = "keyVendorHeader";

    protected static final String EXPORT_DESCRIPTION = "Export Vendor information.";
    protected static final String IMPORT_DESCRIPTION = "Import Vendors.";

    /**
     * getExportInstructionFile and getImportInstructionFile pick between these by region; the
     * constructor passes the US one to the base class.
     */
    protected static final String INSTRUCTION_FILE = "/importexport/vendor/importVendor.html";
    protected static final String INSTRUCTION_FILE_INTERNATIONAL = "/importexport/vendor/importVendorInternational.html";
    private static final String DEFAULT_FILE_EXPORT_NAME = "Vendors.csv";

    @Autowired
    private LogicAddress logicAddress;
    /**
     * Injected proxy of this bean, passed to the base import so that importRow is called through
     * the Spring bean and its transactional annotation is applied by the container rather than
     * bypassed by a direct this-call.
     */
    @Autowired
    private IEVendorImpl self;

    public IEVendorImpl() {
        super(DEFAULT_FILE_EXPORT_NAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILE);
    }

    public LogicAddress getLogicAddress() {
        return logicAddress;
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Looked up once per import run; it is only used when a row creates a new vendor, so a
        // missing default fails new vendors but not updates.
        PaymentTermsFpo defaultTerms = getPaymentTermsRepository().findDefault();

        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.VENDOR.getId(), true);

        // getDefaultHeader returns a single-row list; element 0 is the full header including CF-
        // custom field columns, and it also serves as the required column set for updates.
        StringRowData vendorHeader = getDefaultHeader(true).get(0);
        args.put(KEY_DEFAULT_TERMS, defaultTerms);
        args.put(KEY_VENDOR_HEADER, vendorHeader);
        return doImport(data, args, COL_NAME, vendorHeader.toArray(), self, customFieldFpoList, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // Row-level validation; any FBException thrown here or below fails the current row.
        String name = row.get(COL_NAME);
        if (Util.isEmpty(name)) {
            throw new FBException("Vendor name cannot be left blank.");
        }
        if (name.length() > 41) {
            throw new FBException("Vendor Names can not be more then 41 characters long.");
        }

        // Vendor names may not match a customer name; this check also runs when updating an
        // existing vendor.
        CustomerFpo customerFpo = getCustomerRepository().findByName(name);
        if (customerFpo != null) {
            throw new FBException("Vendor Names must be unique and not match any Customer Names.");
        }

        VendorFpo vendorFpo = getVendorRepository().findByName(name);
        // A new vendor gets defaults here, and the column importers below replace them only when
        // their columns are non-empty.
        if (vendorFpo == null) {
            vendorFpo = new VendorFpo();
            vendorFpo.setDefaultPaymentTermsId(1);
            vendorFpo.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());

            // Comes from doImport; null when no default payment term exists.
            PaymentTermsFpo defaultTerms = (PaymentTermsFpo) args.get(KEY_DEFAULT_TERMS);
            if (defaultTerms == null) {
                throw new FBException("Missing a default payment term.");
            }
            vendorFpo.setDefaultPaymentTermsId(defaultTerms.getId());
            vendorFpo.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
            vendorFpo.setStatusId(VendorStatusConst.ENTERED.getID());
            vendorFpo.setNote("");
            vendorFpo.setUrl("");
            vendorFpo.setDefaultCarrierId(1);
            vendorFpo.setStatusId(10);
            vendorFpo.setName(name);
        } else {
            // An existing vendor may only be updated from a row carrying every header column, so
            // partial rows cannot blank out fields by omission.
            if (!checkColumnsExist(row.getColumnNames(), (StringRowData) args.get(KEY_VENDOR_HEADER))) {
                throw new FBException("All columns are required when doing an update or adding another address.");
            }
        }

        // Each importer below returns early on a blank column, leaving the current or default
        // value, except importActive, which sets the vendor active on a blank column.
        importDefaultPaymentTerms(row, vendorFpo);
        importStatus(row, vendorFpo);
        importDefaultShippingTerms(row, vendorFpo);
        importAlertNotes(row, vendorFpo);
        importUrl(row, vendorFpo);
        importDefaultCarrier(row, vendorFpo);
        importMinOrderAmount(row, vendorFpo);
        importActive(row, vendorFpo);
        importAccountNumber(row, vendorFpo);

        AccountFpo accountFpoRecord;
        // A blank address name creates a new account and address for the vendor; a named one
        // updates the contact on the vendor's current account.
        String addressName = CSVUtil.unwrap(row.get(COL_ADDRESS_NAME));
        if (Util.isEmpty(addressName)) {
            accountFpoRecord = IEUtil.createAccountAndAddress(getEveModule(), getLogicAddress(), vendorFpo, 10, row);
        } else {
            accountFpoRecord = IEUtil.updateAccountAndContact(getEveModule(), getLogicAddress(), addressName, row, vendorFpo.getAccountId());
        }
        // The account id from IEUtil is stored so that save links the vendor to that account.
        vendorFpo.setAccountId(accountFpoRecord.getId());

        // Outside the US the tax rate is always set, so a blank TaxCode stores 0 and clears any
        // existing tax rate on update.
        if (!PropertyUtil.isUs()) {
            vendorFpo.setTaxRateId(getTaxRateId(row));
        }
        importMultiCurrency(row, vendorFpo);

        // Custom field values come from CF- prefixed columns; the flag is true when the vendor
        // already has an id, i.e. it is an update.
        vendorFpo.setCustomFieldMap(IEUtil.getCustomFields("CF-", vendorFpo.getId() > 0, customFieldFpoList, row, vendorFpo.getCustomFieldMap()));

        // The saved instance replaces the local one, so the cache entry below is built from the
        // persisted vendor and its id.
        vendorFpo = getVendorRepository().save(vendorFpo);

        //check if there is a default main address
        Boolean mainExists = IEUtil.checkMainDefaultExists(getAddressRepository(), vendorFpo.getAccountId());
        if (!mainExists) {
            throw new FBException("Vendor must have a default main office address.");
        }

        // Refreshes the server-side vendor cache so lookups that use it see the new or changed
        // vendor.
        VendorSearch vendorSearch = new VendorSearchImpl(vendorFpo);
        ServerCache.addCacheObject(CacheListType.VENDOR, vendorSearch);
    }

    /**
     * Returns true when every name in columns appears somewhere in header, ignoring case, order
     * and extra header entries; an empty columns list yields true. For example, columns {Name,
     * City} against header {name, CITY, Zip} gives true, while columns {Name, Fax} stops at Fax
     * and gives false.
     */
    protected boolean checkColumnsExist(StringRowData header, StringRowData columns) {
        boolean columnsExist = true;
        for (int i = 0; i < columns.size(); i++) {
            String columnName = columns.get(i);
            boolean columnFound = false;
            for (int headerIndex = 0; headerIndex < header.size(); headerIndex++) {
                String headerName = header.get(headerIndex);
                if (columnName.equalsIgnoreCase(headerName)) {
                    columnFound = true;
                    break;
                }
            }
            if (!columnFound) {
                columnsExist = false;
                break;
            }
        }
        return columnsExist;
    }

    /**
     * Only the text "false" in any case makes the vendor inactive; blank, "no", "0" and any other
     * value set it active, including on updates.
     */
    protected void importActive(StringRowData row, VendorFpo vendorFpo) {
        String active = row.get(COL_ACTIVE);
        if ("false".equalsIgnoreCase(active)) {
            vendorFpo.setActiveFlag(Boolean.parseBoolean(active));
        } else {
            vendorFpo.setActiveFlag(true);
        }
    }

    /**
     * A blank column keeps the current account number; more than 30 characters fails the row.
     */
    protected void importAccountNumber(StringRowData row, VendorFpo vendorFpo) throws FBException {
        String accountNumber = row.get(COL_ACCOUNT_NUMBER);
        if (Util.isEmpty(accountNumber)) {
            return;
        }
        if (accountNumber.length() > 30) {
            throw new FBException("The character limit for the account number is 30");
        }
        vendorFpo.setAccountNum(accountNumber);
    }

    /**
     * A blank column keeps the current amount; zero is accepted and negative values fail the row.
     * The stored value is the Money rounded by Money.round.
     */
    protected void importMinOrderAmount(StringRowData row, VendorFpo vendorFpo) throws FBException {
        if (Util.isEmpty(row.get(COL_MIN_ORDER_AMOUNT))) {
            return;
        }
        Money minOrderAmount = row.getMoney(COL_MIN_ORDER_AMOUNT);
        if (minOrderAmount.isNegative()) {
            throw new FBException("Min Order Amount cannot be negative: " + minOrderAmount);
        }
        vendorFpo.setMinOrderAmount(minOrderAmount.round());
    }

    /**
     * Looks up the carrier by its exact name; an unknown name fails the row instead of being
     * ignored.
     */
    protected void importDefaultCarrier(StringRowData row, VendorFpo vendorFpo) throws FBException {
        String defaultCarrierName = row.getString(COL_DEFAULT_CARRIER);
        if (Util.isEmpty(defaultCarrierName)) {
            return;
        }
        CarrierFpo carrier = getCarrierRepository().findByName(defaultCarrierName);
        if (carrier == null) {
            throw new FBException("Unable to find default carrier: " + defaultCarrierName + " on vendor " + vendorFpo.getName() + ".");
        }
        vendorFpo.setDefaultCarrierId(carrier.getId());
    }

    /**
     * A blank column keeps the current note; more than 90 characters fails the row.
     */
    protected void importAlertNotes(StringRowData row, VendorFpo vendorFpo) throws FBException {
        String alertNote = row.getString(COL_ALERT_NOTES);
        if(Util.isEmpty(alertNote)) {
            return;
        }
        if (alertNote.length() > 90) {
            throw new FBException("The character limit for the note is 90");
        }
        vendorFpo.setNote(row.getString(COL_ALERT_NOTES));
    }

    /**
     * A blank column keeps the current URL; more than 256 characters fails the row.
     */
    protected void importUrl(StringRowData row, VendorFpo vendorFpo) throws FBException {
        String url = row.getString(COL_URL);
        if(Util.isEmpty(url)) {
            return;
        }
        if(url.length() > 256) {
            throw new FBException("The character limit for the URL on vendor " + vendorFpo.getName() + " is 256.");
        }
        vendorFpo.setUrl(row.getString(COL_URL));
    }

    /**
     * Resolves a payment term by name to its id; an unknown name fails the row.
     */
    protected void importDefaultPaymentTerms(StringRowData row, VendorFpo vendorFpo) throws FBException {
        String defaultTermName = row.getString(COL_DEFAULT_TERMS);
        if (Util.isEmpty(defaultTermName)) {
            return;
        }
        PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findByName(defaultTermName);
        if (paymentTermsFpo == null) {
            throw new FBException("Unable to find default payment term: " + defaultTermName + " on vendor " + vendorFpo.getName() + ".");
        }
        vendorFpo.setDefaultPaymentTermsId(paymentTermsFpo.getId());
    }

    /**
     * Maps the status text through VendorStatusConst.getConstant; a non-blank name with no match
     * fails the row.
     */
    protected void importStatus(StringRowData row, VendorFpo vendorFpo) throws FBException {
        String statusName = row.getString(COL_STATUS);
        if (Util.isEmpty(statusName)) {
            return;
        }
        VendorStatusConst statusConst = VendorStatusConst.getConstant(statusName);
        if (statusConst != null) {
            vendorFpo.setStatusId(statusConst.getID());
            return;
        }

        throw new FBException("Unable to find status: " + statusName + " on vendor " + vendorFpo.getName() + ".");
    }


    /**
     * Resolves a shipping term by name to its id; an unknown name fails the row.
     */
    protected void importDefaultShippingTerms(StringRowData row, VendorFpo vendorFpo) throws FBException {
        String defaultShippingTermName = row.getString(COL_DEFAULT_SHIPPING_TERMS);
        if (Util.isEmpty(defaultShippingTermName)) {
            return;
        }
        ShipTermFpo shipTermFpo = getShipTermRepository().findByName(defaultShippingTermName);
        if (shipTermFpo == null) {
            throw new FBException("Unable to find default shipping term: " + defaultShippingTermName + " on vendor " + vendorFpo.getName() + ".");
        }
        vendorFpo.setDefaultShipTermsId(shipTermFpo.getId());
    }

    /**
     * Does nothing unless multi-currency is on and CurrencyName is filled in. A different currency
     * is only allowed while the vendor has no orders; keeping the same currency is always allowed.
     */
    protected void importMultiCurrency(StringRowData row, VendorFpo vendorFpo) throws FBException {
        if (!UtilCurrency.isMultiCurrency()) {
            return;
        }

        //the logic here is make sure vendor currency can only be updated before a purchase order is created.
        String currencyName = row.get(COL_ORDER_CURRENCY_NAME);
        if (Util.isEmpty(currencyName)) { //if currency name is empty - just return
            return;
        }
        CurrencyFpo currency = getCurrencyRepository().findByName(currencyName);
        if (currency == null) {
            throw new FBException("Unable to find currency: " + currencyName + " for vendor " + vendorFpo.getName() + ".");
        }

        if (vendorFpo.getCurrencyId() != currency.getId()) {
            if (getVendorRepository().hasOrders(vendorFpo.getId())) {
                throw new FBException("Cannot change vendor's currency after orders have been created: " + vendorFpo.getName() + ".");
            }
        }

        vendorFpo.setCurrencyId(currency.getId());

        // The rate is reset before parsing, so when getDouble yields null the vendor keeps a rate
        // of 0 rather than its previous one.
        vendorFpo.setCurrencyRate((double) 0);

        Double currencyRate = null;
        // Non-numeric text is reported as an FBException naming the raw value; a numeric rate
        // below zero is rejected, and zero is kept.
        try {
            currencyRate = row.getDouble(COL_ORDER_CURRENCY_RATE);
        } catch (NumberFormatException e) {
            throw new FBException("Currency rate must be a numeric value: " + row.get(COL_ORDER_CURRENCY_RATE), e);
        }

        if (currencyRate != null) {
            if (currencyRate < 0) {
                throw new FBException("Currency rate must be greater than or equal to zero.");
            }
            vendorFpo.setCurrencyRate(currencyRate);
        }
    }

    /**
     * Returns 0 for a blank TaxCode. In Canada or international mode the text is first matched
     * against tax rate names, then against PO-type tax codes; other non-US regions use only the
     * code lookup. A match whose order type is SO fails the row, so only purchase-side rates are
     * assigned.
     */
    protected int getTaxRateId(StringRowData row) throws FBException {
        String taxInfo = Util.removeReturnChars(row.get(COL_TAX_CODE));
        if (Util.isEmpty(taxInfo)) {
            return 0;
        }
        TaxRateFpo taxRateFpo = null;
        if (PropertyUtil.isCaOrInternational()) {
            taxRateFpo = getTaxRateRepository().findByName(taxInfo);
        }
        if (taxRateFpo == null) {
            taxRateFpo = getTaxRateRepository().findByCodeAndType(taxInfo, OrderTypeConst.PO);
        }
        if (taxRateFpo == null) {
            throw new FBException("Unable to find Tax Code: " + taxInfo);
        }
        if (taxRateFpo.getOrderTypeId() == OrderTypeConst.SO.getId()) {
            throw new FBException("Tax Code '" + taxInfo + "' is invalid for purchasing.");
        }
        return taxRateFpo.getId();
    }

    /**
     * Both flags are unboxed from args, so each must be present. With includeAll every vendor is
     * exported; otherwise only the vendors in the transported VENDOR_LIST are, and a read failure
     * logs and returns an empty list without even a header.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();
        boolean includeAllVendors = (boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString());

        List<VendorFpo> vendorList = new ArrayList<>();
        if (includeAllVendors) {
            vendorList = getVendorRepository().findAll();
        } else {
            try {
                for (DefaultListItem item : (ArrayList<DefaultListItem>) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString())) {
                    vendorList.add(getVendorRepository().findById(item.getID()));
                }
            } catch (IOException e) {
                FBLogger.error(e.getMessage(), e);
                return new ArrayList<>();
            }
        }

        // getHeader returns a new mutable list, so the CF- columns added here do not alter the
        // static header arrays.
        List<String> vendorHeader = getHeader();
        List<CustomFieldFpo> customFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.VENDOR.getId(), true);
        for(CustomFieldFpo cfFPO : customFieldList) {
            vendorHeader.add("CF-" + cfFPO.getName());
        }
        StringRowData header = new StringRowData(vendorHeader.toArray());
        exportedData.add(header);

        // Inactive vendors are skipped only in the all-vendors mode; vendors picked by hand are
        // exported whatever their active flag.
        boolean includeInactiveVendors = (boolean) args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString());
        for (VendorFpo vendor : vendorList) {
            if (includeAllVendors && !includeInactiveVendors && !vendor.isActiveFlag()) {
                continue;
            }
            List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(vendor.getAccountId());
            // Orders addresses by type id descending, then defaults before non-defaults; for
            // example a type 3 address comes before a type 2 one, and within type 2 the default
            // comes first.
            addressList.sort((address1, address2) -> {
                int sort = Integer.compare(address2.getType().getId(), address1.getType().getId());
                if (sort != 0) {
                    return sort;
                }
                return Boolean.compare(address2.isDefaultFlag(), address1.isDefaultFlag());
            });

            // One row per address, so a vendor without addresses produces no rows at all.
            for (AddressFpo address : addressList) {
                // The row starts empty and takes the header's column names, so set can address
                // cells by column name.
                StringRowData row = new StringRowData(new String[0]);
                row.setColumnNames(header);

                row.set(COL_NAME, vendor.getName());

                row.set(COL_ADDRESS_NAME, address.getName());
                row.set(COL_ADDRESS_CONTACT, address.getAttn());
                // The address type is written as its numeric id.
                row.set(COL_ADDRESS_TYPE, Integer.toString(address.getType().getId()));
                row.set(COL_IS_DEFAULT, Boolean.toString(address.isDefaultFlag()));

                row.set(COL_ADDRESS, address.getStreet());
                row.set(COL_CITY, address.getCity());
                // State and country are optional on an address; their cells stay unset when
                // absent.
                if (address.getState() != null) {
                    row.set(COL_STATE, address.getState().getCode());
                }
                row.set(COL_ZIP, address.getZip());
                if (address.getCountry() != null) {
                    row.set(COL_COUNTRY, address.getCountry().getName());
                }

                row.set(COL_MAIN, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.MAIN));
                row.set(COL_HOME, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.HOME));
                row.set(COL_WORK, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.WORK));
                row.set(COL_MOBILE, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.MOBILE));
                row.set(COL_FAX, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.FAX));
                row.set(COL_EMAIL, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.EMAIL));
                row.set(COL_PAGER, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.PAGER));
                row.set(COL_WEB, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.WEB));
                row.set(COL_OTHER, getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.OTHER));

                // Vendor-level values are repeated on every address row of the same vendor.
                exportDefaultPaymentTerms(vendor.getDefaultPaymentTermsId(), row);
                exportDefaultShipTerms(vendor.getDefaultShipTermsId(), row);
                exportStatus(vendor.getStatusId(), row);
                exportAlertNote(vendor.getNote(), row);
                exportUrl(vendor.getUrl(), row);
                exportDefaultCarrier(vendor.getDefaultCarrierId(), row);
                exportMinOrderAmount(vendor.getMinOrderAmount(), row);
                exportActive(vendor.isActiveFlag(), row);
                exportAccountNumber(vendor.getAccountNum(), row);

                // Tax code and currency are written only where the installation's region and
                // currency settings include those columns.
                exportTaxCode(vendor.getTaxRateId(), row);
                exportMultiCurrency(vendor, row);

                IEUtil.exportCustomFields(row, vendor.getCustomFieldMap());
                exportedData.add(row);
            }
        }
        return exportedData;
    }

    /**
     * Returns the data of the first entry of the given type, replaced by any later entry flagged
     * as default, or "" when none match. For entries A, B (default) and C of one type, A is taken,
     * B replaces it, and C is skipped because the value is already set and C is not default, so
     * the result is B.
     */
    private static String getAddressInformation(List<AddressInformationFpo> aiList, AddressInformationTypeConst type) {
        String aiValue = "";
        Iterator<AddressInformationFpo> it = aiList.iterator();
        while (it.hasNext()) {
            AddressInformationFpo addressInfo = it.next();

            if (addressInfo.getType() == type) {
                if (aiValue.isEmpty() || addressInfo.isDefaultFlag()) {
                    aiValue = addressInfo.getData();
                }
            }
        }

        return aiValue;
    }

    protected void exportActive(boolean activeFlag, StringRowData row) {
        row.set(COL_ACTIVE, Boolean.toString(activeFlag));
    }

    protected void exportAccountNumber(String accountNum, StringRowData row) {
        row.set(COL_ACCOUNT_NUMBER, accountNum);
    }

    /**
     * Written as plain digits without currency symbol or grouping separators, in the form
     * importMinOrderAmount reads back with getMoney.
     */
    protected void exportMinOrderAmount(Money minOrderAmount, StringRowData row) {
        row.set(COL_MIN_ORDER_AMOUNT, minOrderAmount.toFullStringNoSymbolNoGrouping());
    }

    /**
     * The carrier name comes from the server cache; an id of 0 or less leaves the cell unset.
     */
    protected void exportDefaultCarrier(int defaultCarrierId, StringRowData row) {
        if (defaultCarrierId > 0) {
            CarrierSearch search = CacheListType.CARRIER.getFbData(defaultCarrierId);
            String defaultShipTerm = search.getName();
            row.set(COL_DEFAULT_CARRIER, defaultShipTerm);
        }
    }

    /**
     * US installations never write a tax code. Canada and international write the tax rate name,
     * other regions its code, matching the name-first lookup used by getTaxRateId for the same
     * regions.
     */
    protected void exportTaxCode(int taxRateId, StringRowData row) {
        if (taxRateId <= 0) {
            return;
        }
        if (!PropertyUtil.isUs()) {
            TaxRateSearch taxRate = CacheListType.TAX.getFbData(taxRateId);
            if (PropertyUtil.isCaOrInternational()) {
                //Canada is using tax code name
                row.set(COL_TAX_CODE, taxRate.getName());
            } else {
                row.set(COL_TAX_CODE, taxRate.getTaxCode());
            }
        }
    }

    protected void exportUrl(String url, StringRowData row) {
        row.set(COL_URL, url);
    }

    protected void exportAlertNote(String note, StringRowData row) {
        row.set(COL_ALERT_NOTES, note);
    }

    /**
     * Converts the stored status id back to the name that importStatus accepts.
     */
    protected void exportStatus(int vendorStatusId, StringRowData row) {
        VendorStatusConst statusConst = VendorStatusConst.getConstant(vendorStatusId);
        row.set(COL_STATUS, statusConst.getName());
    }

    /**
     * The rate is written with String.valueOf, so 1.25 becomes "1.25" and a zero rate becomes
     * "0.0".
     */
    protected void exportMultiCurrency(VendorFpo vendorFpo, StringRowData row) {
        //Use the cache to get the currency name.
        if (UtilCurrency.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {
            CurrencyFpo currency = CacheListType.CURRENCY.getFbData(vendorFpo.getCurrencyId());
            String currencyName = currency.getName();
            row.set(COL_ORDER_CURRENCY_NAME, currencyName);
            row.set(COL_ORDER_CURRENCY_RATE, String.valueOf(vendorFpo.getCurrencyRate()));
        }
    }

    /**
     * Reads the payment term from the repository; an id of 0 or less leaves the cell unset.
     */
    protected void exportDefaultPaymentTerms(int defaultPaymentTermsId, StringRowData row) {
        if (defaultPaymentTermsId > 0) {
            PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(defaultPaymentTermsId);
            String defaultPaymentTerm = paymentTermsFpo.getName();
            row.set(COL_DEFAULT_TERMS, defaultPaymentTerm);
        }
    }

    /**
     * Reads the shipping term from the repository; an id of 0 or less leaves the cell unset.
     */
    protected void exportDefaultShipTerms(int defaultShipTermsId, StringRowData row) {
        if (defaultShipTermsId > 0) {
            ShipTermFpo shipTermFpo = getShipTermRepository().findById(defaultShipTermsId);
            String defaultShipTerm = shipTermFpo.getName();
            row.set(COL_DEFAULT_SHIPPING_TERMS, defaultShipTerm);
        }
    }

    /**
     * Export and import share one instruction file, chosen by whether the installation is US.
     */
    @Override
    public String getExportInstructionFile() {
        return PropertyUtil.isUs() ? INSTRUCTION_FILE : INSTRUCTION_FILE_INTERNATIONAL;
    }

    @Override
    public String getImportInstructionFile() {
        return PropertyUtil.isUs() ? INSTRUCTION_FILE : INSTRUCTION_FILE_INTERNATIONAL;
    }

    /**
     * Copies the region's header array into a new ArrayList, because the list from Arrays.asList
     * cannot grow and callers append CF- columns; the currency columns are added when
     * multi-currency is on.
     */
    protected List<String> getHeader() {
        List<String> header;
        if (PropertyUtil.isUs()) {
            header = new ArrayList<>(Arrays.asList(defaultCustomerVendorHeader));
        } else {
            header = new ArrayList<>(Arrays.asList(defaultCustomerVendorHeaderInternational));
        }
        if (UtilCurrency.isMultiCurrency()) {
            header.addAll(Arrays.asList(DEFAULT_ORDER_HEADER_MULTICURRENCY));
        }
        return header;
    }

    /**
     * isImport is not used; import and export get the same single header row, which ends with one
     * CF- column per vendor custom field.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<String> vendorHeader = getHeader();

        List<CustomFieldFpo> customFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.VENDOR.getId(), true);
        for(CustomFieldFpo cfFPO : customFieldList) {
            vendorHeader.add("CF-" + cfFPO.getName());
        }
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(vendorHeader.toArray()));
        return headerList;
    }
}
