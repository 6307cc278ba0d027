/*
 * Imports and exports vendors as CSV rows made of the address and contact columns in
 * defaultCustomerVendorHeader, followed by a CF- column for each active vendor custom field.
 * importData finds or creates each vendor by name, stores the row's address through IEUtil's
 * entity helpers, then saves the vendor and its custom field values. Each vendor must end with a
 * default main address; the import commits at the end or per row and rolls back on errors.
 * exportData writes a header and then the rows IEUtil.getEntityData returns for each selected
 * vendor, with custom field values placed by column name.
 */
package com.dortevia.importexport.impl.vendor;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.VendorModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.accounts.Account;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IEVendorImpl implements IImport, IExport {

    private static final String defaultExportFilename = "Vendors.csv";
    private static final String exportDescription = "Export Vendor information.";
    private static final String importDescription = "Import Vendors.";
    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/customer/importCustomerVendors.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/customer/importCustomerVendors.html";

    /**
     * These are the leading columns of both the import and the export header; CF- custom field
     * columns follow them.
     */
    public static final String[] defaultCustomerVendorHeader = new String[]{
            "Name",
            "AddressName",
            "AddressContact",
            "AddressType",
            "IsDefault",
            "Address",
            "City",
            "State",
            "Zip",
            "Country",
            "Main",
            "Home",
            "Work",
            "Mobile",
            "Fax",
            "Email",
            "Pager",
            "Web",
            "Other"
    };

    /**
     * Returns false without throwing when the custom fields can't be read; otherwise it returns
     * true or throws an FBException naming the failing line.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                              boolean commitEachLine) throws FBException {

        init(eveModule);
        int lineNumber = 0;

        try {
            StringRowData header = null;
            CustomFieldModule customFieldModule = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);
            VendorModule vendorModule = (VendorModule) eveModule.getInstance(VendorModule.class);
            Collection<CustomFieldRecord> customFields = null;
            try {
                // Read once up front: active fields extend the expected header, while every field,
                // active or not, is matched against each row later.
                customFields = IEUtil.customFieldManager.findByTableID(VendorRecord.RECORD_TYPE);
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
            // The expected header is the 19 fixed columns plus CF-<name> per active custom field,
            // e.g. CF-Region for an active field named Region.
            ArrayList<String> vendorHeaderArray = new ArrayList<String>(Arrays.asList(defaultCustomerVendorHeader));
            for (CustomFieldRecord customFieldRecord : customFields) {
                if (customFieldRecord.isActiveFlag()) {
                    vendorHeaderArray.add("CF-" + customFieldRecord.getName());
                }
            }
            StringRowData vendorHeader = new StringRowData(vendorHeaderArray.toArray());

            // the list of CSVRows to import
            if (data instanceof List) {
                List<StringRowData> rows = (List<StringRowData>) data;
                for (StringRowData row : rows) {
                    lineNumber++;
                    Boolean addressNameExists = false;
                    // Only the first row may be a header, recognised by a first cell of Name in
                    // any case; a file without one must follow the expected header's column order.
                    if (lineNumber == 1 && row.get(0).equalsIgnoreCase("Name")) {
                        header = row;
                        continue;
                    } else if (header == null) {
                        header = vendorHeader;
                    }
                    row.setColumnNames(header);

                    String name = CSVUtil.unwrap(row.get("Name"));

                    // Rows with an empty name are skipped; a name of 42 or more characters fails
                    // the whole import.
                    if (name != null && name.length() > 0) {

                        if (name.length() > 41) {
                            throw new FBException("Customer Names can not be more then 41 characters long.");
                        }

                        // A vendor may not share its name with an existing customer.
                        CustomerRecord customerRecord = IEUtil.customerManager.findByName(name);
                        if (customerRecord != null && customerRecord.getID() > 0) {
                            throw new FBException("Vendor Names must be unique and not match any Customer Names.");
                        }

                        // Matching ignores case, so names differing only in case update the same
                        // vendor.
                        VendorRecord vendorRecord = IEUtil.vendorManager.findByNameInsensitive(name);

                        if (vendorRecord == null) {
                            vendorRecord = IEUtil.vendorManager.getNewRecord();
                            vendorRecord.setDefaultValues();
                            vendorRecord.setDefaultPaymentTermsID(1);
                            vendorRecord.setDefaultShipTermsID(ShippingTermsConst.PREPAID_BILLED.getId());
                            vendorRecord.setDefaultCarrierID(1);
                            vendorRecord.setStatusID(10);
                            vendorRecord.setName(name);
                        } else if (!IEUtil.checkColumnsExist(header, vendorHeader)) {
                            throw new Exception("All columns are required when doing an update or adding another address.");
                        }

                        String addressName = CSVUtil.unwrap(row.get("AddressName"));

                        // A non-empty AddressName updates an entry on the vendor's current account
                        // through updateEntity; without one, createEntity builds a new account
                        // from the row. Either way the vendor is pointed at the account that comes
                        // back.
                        if (addressName != null && addressName.length() > 0) {
                            addressNameExists = true;
                        } else {
                            addressName = name;
                        }

                        Account accountRecord;

                        if (addressNameExists) {
                            accountRecord = IEUtil.updateEntity(addressName, row, vendorRecord.getAccountID());
                        } else {
                            accountRecord = IEUtil.createEntity(name, 10, row);
                        }

                        vendorRecord.setAccountID(accountRecord.getId());

                        // Saved before the custom fields, whose save is keyed by the vendor's ID.
                        eveModule.save(vendorRecord);

                        ArrayList<CustomFieldDTO> customFieldValues = new ArrayList<CustomFieldDTO>();
                        // Loops over every vendor custom field, inactive ones too, and skips those
                        // whose CF- column in the row is null.
                        for (Iterator iterator = customFields.iterator(); iterator.hasNext(); ) {
                            CustomFieldRecord is = (CustomFieldRecord) iterator.next();
                            CustomFieldRecord customFieldRecord = (CustomFieldRecord) (is);
                            String columnName = "CF-" + customFieldRecord.getName();
                            if (row.getString(columnName) == null) {
                                continue;
                            }

                            String columnValue = row.getString(columnName);

                            CustomFieldDTO customFieldDTO
                                    = (CustomFieldDTO) DTOProxyFactory.createValueObject(CustomFieldDTO.class);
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
                        customFieldModule.saveCustomFields(customFieldValues, vendorRecord.getID());

                        // Checked after the address is stored, so a row can itself supply the
                        // required default main address.
                        Boolean mainExists = IEUtil.checkMainDefaultExists(vendorRecord.getAccountID());
                        if (!mainExists) {
                            throw new Exception("Vendor must have a default main office address.");
                        }

                        if (commitEachLine) {
                            eveModule.commit();
                        }
                    }
                }
            } else {
                throw new FBException(1505);
            }
            eveModule.commit();
            // The vendor list is refreshed only after a successful final commit.
            vendorModule.listVendorsBigRefresh();
        } catch (Exception e) {
            eveModule.rollback();
            FBException fbe = new FBException(e);
            e.printStackTrace();
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMessage() + "\n" + "line Number: " + lineNumber);
            throw fbe;
        } catch (ExceptionMainFree e) {
            eveModule.rollback();
            FBException fbe = new FBException();
            e.printStackTrace();
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMsgErr() + "\n" + "line Number: " + lineNumber);
            throw fbe;
        }
        return true;
    }

    /**
     * On any failure this returns an empty list, without even the header row.
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {

        init(eveModule);
        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
        try {
            Collection vendors = null;

            VendorManager vendorManager = VendorManager.getInstance(IEUtil.dbManager);
            AccountManager accountManager = AccountManager.getInstance(IEUtil.dbManager);
            CustomFieldModule customFieldModule = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);
            boolean includeInactiveVendors = ((Boolean) args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString())).booleanValue();
            boolean includeAllVendors = ((Boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString())).booleanValue();

            if (includeAllVendors) {
                vendors = vendorManager.getAll();
            } else {
                vendors = (ArrayList) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());
            }
            ArrayList<String> vendorHeader = new ArrayList<String>(Arrays.asList(defaultCustomerVendorHeader));
            // Built like the expected import header, so the export's column set matches it.
            Collection customFieldList = IEUtil.customFieldManager.findByTableID(VendorRecord.RECORD_TYPE);
            for (Iterator iterator = customFieldList.iterator(); iterator.hasNext();) {
                CustomFieldRecord cfRecord = (CustomFieldRecord) iterator.next();
                if(cfRecord.isActiveFlag()) {
                    vendorHeader.add("CF-" + cfRecord.getName());
                }
            }
            StringRowData header = new StringRowData(vendorHeader.toArray());
            exportedData.add(header);
            for (Object vendor : vendors) {
                VendorRecord vendorRecord = null;
                if (vendor instanceof DefaultListItem) {
                    DefaultListItem defaultListItem = (DefaultListItem) vendor;
                    vendorRecord = IEUtil.cachedLookup.getVendor(defaultListItem.getID());
                } else {
                    vendorRecord = (VendorRecord) vendor;
                }
                // A selected list is exported in full; when exporting all vendors, inactive ones
                // are dropped unless the inactive flag is set.
                if (!includeAllVendors || (includeInactiveVendors || !includeAllVendors || vendorRecord.isActiveFlag())) {
                    AccountRecord accountRecord = accountManager.findByID(vendorRecord.getAccountID());
                    int accountID = accountRecord.getID();
                    // A vendor for which this returns no rows adds nothing to the export.
                    List<StringRowData> list = IEUtil.getEntityData(vendorRecord.getName(), accountID);
                    if (list.size() > 0) {
                        for (StringRowData row : list) {
                            row.setColumnNames(header);
                            // Fetched again for each row of the same vendor.
                            Collection customFields = customFieldModule.getCustomFields(VendorRecord.RECORD_TYPE, vendorRecord.getID(), true);
                            //append blank columns
                            for (int count = 0; count <= customFields.size(); count++) {
                                row.append("");
                            }

                            for (Iterator iterator = customFields.iterator(); iterator.hasNext();) {
                                Object o = iterator.next();
                                CustomFieldDTO customFieldDTO = (CustomFieldDTO) o;
                                // Values go in by column name, so their position follows the
                                // header rather than the order returned.
                                row.set("CF-" + customFieldDTO.getName(), customFieldDTO.getInfo());
                            }
                            exportedData.add(row);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<StringRowData>();
        }
        return exportedData;
    }

    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    public String getExportDescription() {
        return exportDescription;
    }

    public String getImportDescription() {
        return importDescription;
    }

    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    public String getImportInstructionFile() {
        return importInstructionFile;
    }

    /**
     * Called at the start of each import and export so the IEUtil managers are set up from this
     * module.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }

}
