/*
 * Imports customers from CSV rows and exports them back as CSV rows with the same column layout.
 * Both entry points first call init, which binds IEUtil to the given module; the rest of the code
 * reads IEUtil's static managers and helpers. importData walks the rows and, for each one, finds
 * or creates a customer and creates or updates its account address. It then resolves tax rate,
 * salesman, number, payment terms, group and custom fields, and saves through the EVEModule. A
 * failure rolls the module back and rethrows with the line reached. exportData builds a header
 * row, then one row per address of each selected customer.
 */
package com.dortevia.importexport.impl.customer;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.accountgroup.AccountGroupRecord;
import com.peldatec.common.tables.accountgrouprelation.AccountGroupRelationRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Lookup;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.Account;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A single class serves three roles: full import, import whose final commit the caller can
 * suppress, and export.
 */
public class IECustomerImpl implements IImport, IExport, IImportWoCommit {
    private static final String FILENAME_EXPORT_DEFAULT = "Customers.csv";
    private static final String DESCRIPTION_EXPORT = "Export Customer information.";
    private static final String DESCRIPTION_IMPORT = "Import Customers.";
    private static final String FILE_INSTRUCTIONS = "/com/dortevia/importexport/impl/customer/importCustomerVendors.html";

    private final transient Log log = LogFactory.getLog(getClass());

    private static final String COL_URL = "URL";

    /**
     * Column order shared by import and export, with active custom fields appended as "CF-<name>".
     * On export, IEUtil.getEntityData fills Name through Other, and the code appends Group through
     * URL in exactly this order, so reordering here shifts exported values into the wrong columns.
     */
    public static final String[] defaultCustomerVendorHeader = { "Name", "AddressName",
            "AddressContact", "AddressType", "IsDefault", "Address", "City",
            "State", "Zip", "Country", "Main", "Home", "Work", "Mobile",
            "Fax", "Email", "Pager", "Web", "Other", "Group", "TaxRate",
            "Salesman", "Number", "PaymentTerms", "TaxExempt",
            "TaxExemptNumber",COL_URL};

    /**
     * Delegates with commitFlag true, so the whole import is committed once at the end unless
     * commitEachLine also commits row by row.
     */
    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args,
                              Object[] locGrpIDs, boolean commitEachLine) throws FBException {
        return importData(eveModule,data,args,locGrpIDs,commitEachLine,true);
    }

    /**
     * Returns true only after every row is saved and the customer list is refreshed. Any row error
     * rolls back the module and throws an FBException naming the line reached, so a failed import
     * is all or nothing unless rows were already committed per line.
     */
    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args,
            Object[] locGrpIDs, boolean commitEachLine,boolean commitFlag) throws FBException {
        // Must run before any IEUtil manager is used below.
        init(eveModule);
        int lineNumber = 0;
        try {
            AccountGroupRecord agr = null;
            boolean rc = false;
            CustomerModule cm = (CustomerModule) eveModule.getInstance(CustomerModule.class);
            CustomFieldModule cfm = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);
            // Do this outside of Line loop for performance:
            Collection<CustomFieldRecord> customFields;
            try {
                // The custom field definitions are read once for all rows. On SQLException the
                // method returns false before touching any row.
                customFields = IEUtil.customFieldManager.findByTableID(CustomerRecord.RECORD_TYPE);
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
            StringRowData header = null;
            ArrayList<String> customerHeaderArray = new ArrayList<String>(Arrays.asList(defaultCustomerVendorHeader));
            for (Object customField1 : customFields){
                CustomFieldRecord customField = (CustomFieldRecord)customField1;
                // Only active custom fields join the default header, so files relying on that
                // header cannot carry values for inactive fields.
                if (customField.isActiveFlag()){ //skip inactive custom fields
                    customerHeaderArray.add("CF-" + customField.getName());
                }
            }
            StringRowData customerHeader = new StringRowData(customerHeaderArray.toArray());
            if (data instanceof List) {
                List<StringRowData> rows = (List) data;
                for (StringRowData row : rows) {
                    lineNumber++;
                    boolean addressNameExists = false;
                    // A header is recognised only on the first line, when its first cell equals
                    // "Name" ignoring case. That row is kept as the header and not imported.
                    if (lineNumber == 1 && row.get(0).equalsIgnoreCase("Name")) {
                        header = row;
                        continue;
                    }
                    // Without a header row, columns are read positionally against the default
                    // header plus active custom fields.
                    if (header == null) {
                        header = customerHeader;
                    }
                    // Binding column names lets every later row.get use a column name instead of a
                    // position.
                    row.setColumnNames(header);
                    String name = CSVUtil.unwrap(row.get("Name"));
                    // Rows with a blank Name are skipped silently, but they still advance
                    // lineNumber, so reported line numbers count them.
                    if (name == null || name.length() <= 0) {
                        continue;
                    }

                    CustomerRecord cust;
                    name = Util.removeReturnChars(Util.trimAroundColon(name));

                    // A colon-separated name is split, and only the last segment is limited to 41
                    // characters. For example, "Acme:East" checks only "East", which is 4
                    // characters.
                    String[] names = name.split(":");
                    if (names[names.length - 1].length() > 41)
                        throw new FBException("Customer Names can not be more then 41 characters long.");

                    // A customer name equal to any vendor name, ignoring case, rejects the whole
                    // import.
                    VendorRecord vendorRecord = IEUtil.vendorManager.findByNameInsensitive(name);
                    if (vendorRecord != null && vendorRecord.getID() > 0){
                        throw new FBException("Customer Names must be unique and not match any Vendor Names.");
                    }

                    // An unknown name creates a customer with defaults: payment terms 1,
                    // prepaid-billed shipping and status 10. An existing name is an update and
                    // requires the file header to contain every column of customerHeader.
                    cust = IEUtil.customerManager.findByName(name);
                    if (cust == null) {
                        cust = IEUtil.customerManager.getNewRecord(name);
                        cust.setDateCreated(new Date());
                        int userID = IEUtil.eveModule.getUserID();
                        cust.setLastChangedUser(IEUtil.sysUserManager.findByID(userID).getUserName());
                        cust.setDefaultPaymentTermsID(1);
                        cust.setDefaultShipTermsID(ShippingTermsConst.PREPAID_BILLED.getId());
                        cust.setStatusID(10); // active!
                    } else {  // this is an Update, thus all columns must exist:
                        if (!IEUtil.checkColumnsExist(header, customerHeader)){
                            throw new Exception("All columns are required when doing an update or adding another address.");
                        }
                    }

                    String addressName = CSVUtil.unwrap(row.get("AddressName"));
                    // A non-empty AddressName updates or adds that named address on the customer's
                    // existing account. Otherwise a new entity is created under the customer name
                    // with type value 10, and the customer name is also used as the address name.
                    if (addressName != null && addressName.length() > 0) {
                        addressNameExists = true;
                    } else {
                        addressName = name;
                    }
                    addressName = Util.removeReturnChars(addressName);

                    Account acc;
                    if (addressNameExists){
                        acc = IEUtil.updateEntity(addressName, row, cust.getAccountID());
                    } else {
                        acc = IEUtil.createEntity(name,10,row);
                    }

                    // The customer always ends up pointing at the account returned by the address
                    // step.
                    cust.setAccountID(acc.getId());

                    // Tax rate is reset to 0 first, so an empty TaxRate cell clears any rate an
                    // existing customer had.
                    cust.setTaxRateID(0);
                    String text = CSVUtil.unwrap(row.get("TaxRate"));
                    if (text != null && text.length() > 0) {
                        text = Util.removeReturnChars(text);
                        TaxRateRecord taxRateRecord = IEUtil.taxRateManager.findByName(text);
                        if (taxRateRecord == null) {
                            throw new FBException("Unable to find Tax Rate: "
                                    + text);
                        }
                        cust.setTaxRateID(taxRateRecord.getID());
                    }
                    String salesmanName = CSVUtil.unwrap(row.get("Salesman"));
                    SysUserRecord sysUserRecord = IEUtil.sysUserManager
                            .findByUsername(salesmanName);
                    // An empty Salesman cell stores 0. A non-empty name must match a user or the
                    // import fails.
                    if (salesmanName.length() == 0) {
                        cust.setDefaultSalesmanID(0);
                    } else {
                        if (sysUserRecord == null) {
                            throw new FBException("Unknown Salesman: "
                                    + salesmanName);
                        }
                        cust.setDefaultSalesmanID(sysUserRecord.getID());
                    }
                    // Number is cleared first. A supplied number must not belong to a different
                    // customer. With no number, CustomerModule.insureNumberIsUnique is asked to
                    // produce a unique one for this account.
                    cust.setNumber(null);
                    text = CSVUtil.unwrap(row.get("Number"));
                    if (text != null && text.length() > 0) {
                        text = Util.removeReturnChars(text);
                        CustomerRecord cRec = IEUtil.customerManager.findByNumber(text);
                        if (cRec != null && cRec.getID() != cust.getID())
                            throw new FBException(
                                    "Customer number must be unique. Customer Number: " + text);
                        cust.setNumber(text);
                    }

                    else {
                    	cm.insureNumberIsUnique(cust, acc.getId());
                    }
                    // PaymentTerms is read without CSVUtil.unwrap. A blank cell leaves the current
                    // value, which for a new customer is the default 1 set above.
                    String pTerms = row.get("PaymentTerms");
                    if (pTerms != null && pTerms.length() > 0) {
                        pTerms = Util.removeReturnChars(pTerms);
                        PaymentTermsRecord paymentTermsRecord = IEUtil.paymentTermsManager
                                .findByName(pTerms);
                        if (paymentTermsRecord == null) {
                            throw new FBException("Unknown Payment Term: "
                                    + pTerms);
                        }
                        cust.setDefaultPaymentTermsID(paymentTermsRecord.getID());
                    }
                    String exempt = CSVUtil.unwrap(row.get("TaxExempt"));
                    // TaxExempt is changed only when the cell is non-empty. A blank cell keeps the
                    // stored flag.
                    if(exempt!=null && exempt.length()>0){
                    	cust.setTaxExempt(row.getBoolean("TaxExempt"));
                    }
                    String taxExemptNum = row.get("TaxExemptNumber");
                    if (taxExemptNum != null && taxExemptNum.length() > 0){
                    	cust.setTaxExemptNumber(taxExemptNum);
                    }
                    cust.setURL(row.get(COL_URL));
                    // The customer is saved before groups and custom fields because those steps
                    // use the account ID and cust.getID().
                    eveModule.save(cust);

                    String groupName = CSVUtil.unwrap(row.get("Group"));
                    if (groupName != null && groupName.length() > 0) {
                        // The last group found is cached in agr, so consecutive rows naming the
                        // same group, ignoring case, skip the lookup.
                        if (agr == null
                                || !agr.getName().equalsIgnoreCase(groupName)) {
                            // Save last group loop
                            agr = IEUtil.accountGroupManager
                                    .findByNameInsensitive(groupName);
                            if (agr == null) {
                                throw new FBException(
                                        "Unable to find Customer Group: "
                                                + groupName);
                            }
                        }
                        AccountGroupRelationRecord agrr;
                        // Any exception from the relation lookup is treated as "no relation yet",
                        // and a new relation record is created instead.
                        try {
                            agrr = IEUtil.accountGroupRelationManager
                                    .findByAccountAndGroupID(acc.getId(),
                                            agr.getID());
                        } catch (Exception e) {
                            agrr = IEUtil.accountGroupRelationManager.getNewRecord();
                        }
                        agrr.setAccountID(acc.getId());
                        agrr.setGroupID(agr.getID());
                        eveModule.save(agrr);
                    }
                    // line below deals with custom fields
                    ArrayList<CustomFieldDTO> customFieldValues = new ArrayList<>();
                    // Only custom fields whose "CF-" column has a non-null value are sent. Fields
                    // absent from the row are left out of the list passed to saveCustomFields.
                    for (CustomFieldRecord cfRecord : customFields) {
                        String columnName = "CF-" + cfRecord.getName();
                        if (row.getString(columnName) != null) {
                            String columnValue = row.getString(columnName);
                            CustomFieldDTO customField = (CustomFieldDTO) DTOProxyFactory.createValueObject(CustomFieldDTO.class);
                            customField.setID(cfRecord.getID());
                            customField.setDescription(cfRecord.getDescription());
                            customField.setInfo(columnValue);
                            customField.setName(cfRecord.getName());
                            customField.setRequired(cfRecord.isRequired());
                            customField.setSortOrder(cfRecord.getSortOrder());
                            customField.setTableID(cfRecord.getTableID());
                            customField.setTypeID(cfRecord.getCustomFieldTypeID());
                            customFieldValues.add(customField);
                        }
                    }
                    //save custom fields
                    cfm.saveCustomFields(customFieldValues,cust.getID());

                    //the customer must end up with a default main office address:
                    Boolean mainExists = IEUtil.checkMainDefaultExists(cust.getAccountID());
                    // Checked after the address work, so a row that leaves the account without a
                    // default main address aborts the import.
                    if (mainExists != true){
                        throw new Exception("Customer must have a default main office address.");
                    }

                    //save the entire entity:
                    if (commitEachLine) {
                        eveModule.commit();

                    }
                }
                // When commitFlag is false and commitEachLine is false, nothing is committed here.
                if (commitFlag){
                    eveModule.commit();
                }
                // Runs only after every row succeeded, so the customer list reflects the imported
                // data.
                cm.listCustomersBigRefresh();
                rc = true;
            } else {
                // Only a List of StringRowData is accepted. Any other input fails with code 1505
                // and takes the rollback path.
                throw new FBException(1505);
            }
            return rc;
        } catch (Exception e) {
            // The rollback runs before the error is wrapped, so uncommitted rows are discarded
            // whatever the cause.
            eveModule.rollback();
            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n"
                    + e.getMessage() + "\nline Number: " + lineNumber);
            throw fbe;
        } catch (ExceptionMainFree e){
            eveModule.rollback();
            FBException fbe = new FBException();
            e.printStackTrace();
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n"
                    + e.getMsgErr() + "\nline Number: " + lineNumber);
            throw fbe;
        }
    }

    /**
     * Returns a header row followed by customer rows. On any exception it returns an empty list,
     * dropping rows already built.
     */
    @Override
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        init(eveModule);
        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();

        try {
            CustomerManager cm = CustomerManager.getInstance(IEUtil.dbManager);
            AccountManager am = AccountManager.getInstance(IEUtil.dbManager);
            CustomFieldModule cfm = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);
            Collection customers;

            // Both flags are read from args. INCLUDE_ALL_PARTS chooses between every customer and
            // the list passed under VENDOR_LIST.
            boolean inactiveCustomers = (Boolean)args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString());
            boolean allCustomers = (Boolean)args.get(KeyConst.INCLUDE_ALL_PARTS.getString());
            if(allCustomers) {
                customers = cm.getAll();
            }
            else {
                // Entries in the passed list may be DefaultListItem wrappers or CustomerRecord
                // objects. Both forms are handled in the loop below.
                customers = (ArrayList)TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());
            }

            ArrayList<String> customerHeader = new ArrayList<String>(Arrays.asList(defaultCustomerVendorHeader));
            Collection<CustomFieldRecord> customFieldList = IEUtil.customFieldManager.findByTableID(CustomerRecord.RECORD_TYPE);
            for (Object customFieldList1 : customFieldList){
                CustomFieldRecord cfRecord = (CustomFieldRecord)customFieldList1;
                if (cfRecord.isActiveFlag()){
                    customerHeader.add("CF-" + cfRecord.getName());
                }
            }
            StringRowData header = new StringRowData(customerHeader.toArray());
            exportedData.add(header);
            for (Object xpCust1 : customers) {
                CustomerRecord xpCust;
                if (xpCust1 instanceof DefaultListItem){
                    DefaultListItem defaultListItem = (DefaultListItem)xpCust1;
                    // A list item carries only an ID, so the customer record is fetched through
                    // the cached lookup.
                    xpCust = IEUtil.cachedLookup.getCustomer(defaultListItem.getID());
                } else { //a real customer record here
                    xpCust = (CustomerRecord)xpCust1;
                }
                //check to see if we do exclude inactive parts:
                if (allCustomers && !inactiveCustomers && xpCust.isActiveFlag() != true){
                    continue;  // another iteration of the for is done with this customer, skipped
                }
                AccountRecord accountRecord = am.findByID(xpCust.getAccountID());
                int accountID = accountRecord.getID();
                // The exported name is built from the customer's name and parent ID.
                String fullName = ((CustomerModule) eveModule
                        .getInstance(CustomerModule.class))
                        .getCustomerFullName(xpCust.getName(), xpCust
                                .getParentID());
                // getEntityData yields one row per address of the account. A customer with no
                // addresses produces no rows.
                List<StringRowData> list = IEUtil.getEntityData(fullName, accountID);
                if (list.size() >= 1) {
                    for (StringRowData entityRow : list) {
                        StringRowData row = entityRow;
                        // A blank cell is written for Group, so group membership is not exported.
                        row.append("");
                        row.append(Lookup.getTaxRate(xpCust.getTaxRateID()));
                        row.append(Lookup.getUsername(IEUtil.dbManager, xpCust.getDefaultSalesmanID()));
                        row.append(xpCust.getNumber());
                        row.append(Lookup.getPaymentTerm(IEUtil.dbManager, xpCust.getDefaultPaymentTermsID()));
                        row.append(Boolean.toString(xpCust.isTaxExempt()));
                        row.append(xpCust.getTaxExemptNumber());
                        row.append(xpCust.getURL());
                        // Names are bound after the fixed columns are appended, so the custom
                        // field cells can later be set by column name.
                        row.setColumnNames(header);
                        Collection customFields = cfm.getCustomFields(CustomerRecord.RECORD_TYPE, xpCust.getID(),true);
                        // Blank cells are padded first, one more than the number of fields
                        // returned, so the set calls below have cells to fill.
                        for (int count = 0; count <= customFields.size(); count++){
                            row.append("");
                        }
                        for (Object customField1 : customFields) {
                            CustomFieldDTO customField = (CustomFieldDTO) customField1;
                            // Each value lands in its "CF-<name>" column. A field not in the
                            // header, such as an inactive one, has no matching column.
                            row.set("CF-" + customField.getName(), customField.getInfo());
                        }
                        exportedData.add(row);
                    }
                }
            }
        } catch (Exception e) {
            //any errors are caught, but we quietly return nothing since we printstack'd it.
            e.printStackTrace();
            return  new ArrayList<>();
        }

        return exportedData;
    }

    @Override
    public String getDefaultExportFilename() {
        return FILENAME_EXPORT_DEFAULT;
    }

    @Override
    public String getExportDescription() {
        return DESCRIPTION_EXPORT;
    }

    @Override
    public String getImportDescription() {
        return DESCRIPTION_IMPORT;
    }

    /**
     * Import and export share one instructions resource.
     */
    @Override
    public String getExportInstructionFile() {
        return FILE_INSTRUCTIONS;
    }

    @Override
    public String getImportInstructionFile() {
        return FILE_INSTRUCTIONS;
    }

    /**
     * Rebinds IEUtil to the given module on every call, so the shared helpers always use the
     * caller's module.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }



}
