/*
 * Builds CSV rows that present purchase orders in the sales-order import layout, so a purchase
 * order can be loaded back as a sales order. exportData first calls IEUtil.init, which supplies
 * the shared IEUtil managers and cached lookups used for every read. It then emits the sales-order
 * header row and the item header row. For each purchase order it writes one "SO" row followed
 * directly by that order's "Item" rows. The customer and bill-to fields come from the default
 * company rather than from the purchase order, while ship-to, terms and items come from the
 * purchase order.
 */
package com.dortevia.importexport.impl.po;

import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.Lookup;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exports Purchase Orders as Sales Orders.
 */
public class IEPOasSOImpl implements IExport {
    private static final String defaultExportFilename = "SalesOrder.csv";
    private static final String exportDescription = "Export a Purchase Order suitable for importing as a Sales Order.";
    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/po/exportPurchaseOrder.html";

    private final transient Log log = LogFactory.getLog(getClass());

    /**
     * Export Purchase Orders
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        // Must run first: cachedLookup, companyManager, sysUserManager, poItemManager and
        // dbManager on IEUtil are all read below.
        init(eveModule);

        ArrayList<StringRowData> exportedData = new ArrayList<>();
        Date date = new Date();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

        try {
            // The two header rows are written before any data and also act as column-name maps for
            // every later row. The output is therefore header, item header, then for each purchase
            // order its SO row and its item rows.
            ArrayList<String> soHeaderData = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_DEFAULT));
            ArrayList<String> soItemHeaderData = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT));

            StringRowData soHeader = new StringRowData(soHeaderData.toArray());
            StringRowData soItemHeader = new StringRowData(soItemHeaderData.toArray());

            // Add headerData
            exportedData.add(soHeader);
            exportedData.add(soItemHeader);

            int[] poNums;
            // Without a "po ID" argument every purchase order is exported. If the argument is
            // present, its value must be an int[]; any other type throws, and the catch below then
            // returns an empty list.
            if (!args.containsKey("po ID")) {
                poNums = IEUtil.getAllPOIDs();
            } else {
                poNums = (int[]) args.get("po ID");
            }

            for (int poNum : poNums) {
                PORecord poRecord = IEUtil.cachedLookup.getPO(poNum);

                // An ID with no record ends the whole export and returns the rows built so far, so
                // any later IDs are not exported.
                if (poRecord == null) {
                    return exportedData;
                }

                // VendorSO is supposed to be compatible with a customer so number.
                String vendorSONum = "";
                // A null and an empty vendor SO number both give "" in the SONum column.
                if (poRecord.getVendorSO() != null && poRecord.getVendorSO().length() > 0) {
                    vendorSONum = poRecord.getVendorSO();
                }

                // Customer Data is defaulted from the company record
                CompanyRecord companyRecord = IEUtil.companyManager.getDefaultCompany();
                String customerName = companyRecord.getName();

                RepositoryAccounts accountsRepository = eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
                List<Address> addressList = accountsRepository.getAddressesByAccountID(companyRecord.getAccountID());
                // Prefers the company's default billing or main-office address. If there is none,
                // it falls back to the first address on the account.
                Address companyBillTo = LogicAddress.getDefaultAddressesByType(addressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
                if (companyBillTo == null && addressList != null && addressList.size() > 0) {
                    companyBillTo = addressList.get(0);
                }

                // With no company address at all, the export stops here and returns only the rows
                // of earlier purchase orders.
                if (companyBillTo == null) {
                    log.fatal("There must be a Bill To address provided.");
                    return exportedData;
                }

                // The buyer's username is looked up to form a "First Last" contact name. An
                // unknown buyer leaves the contact empty.
                SysUserRecord sysUserRecord = IEUtil.sysUserManager.findByUsername(poRecord.getBuyer());
                String contactName = "";
                if (sysUserRecord != null) {
                    contactName = sysUserRecord.getFirstName() + " " + sysUserRecord.getLastName();
                }

                // Only two status values are ever written. A bid-request purchase order keeps the
                // bid-request ID, and every other status, for example one already fulfilled, is
                // written as the issued ID.
                int soStatus = (poRecord.getStatusID() == POStatusConst.BID_REQUEST.getId()) ? POStatusConst.BID_REQUEST.getId() : POStatusConst.ISSUED.getId();

                StringRowData row = new StringRowData(soHeader.size());
                // set addresses columns by name, so the column names must be attached before any
                // value is set.
                row.setColumnNames(soHeader);
                row.set("Flag", "SO");
                row.set("SONum", vendorSONum);
                row.set("Status", Integer.toString(soStatus));
                row.set("CustomerName", customerName);
                row.set("CustomerContact", contactName);
                row.set("BillToName", companyBillTo.getName());
                row.set("BillToAddress", companyBillTo.getStreet());
                row.set("BillToCity", companyBillTo.getCity());
                // The state and country lookups run only when the address has them. getStateCode
                // and getCountry also return "" for an ID of zero or less.
                if (companyBillTo.getState() != null) {
                    row.set("BillToState", getStateCode(accountsRepository, companyBillTo.getState().getId()));
                } else {
                    row.set("BillToState", "");
                }
                row.set("BillToZip", companyBillTo.getZip());
                if (companyBillTo.getCountry() != null) {
                    row.set("BillToCountry", getCountry(accountsRepository, companyBillTo.getCountry().getId()));
                } else {
                    row.set("BillToCountry", "");
                }
                row.set("ShipToName", poRecord.getShipToName());
                row.set("ShipToAddress", poRecord.getShipToAddress());
                row.set("ShipToCity", poRecord.getShipToCity());
                row.set("ShipToState", getStateCode(accountsRepository, poRecord.getShipToStateID()));
                row.set("ShipToZip", poRecord.getShipToZip());
                row.set("ShipToCountry", getCountry(accountsRepository, poRecord.getShipToCountryID()));
                row.set("CarrierName", Lookup.getCarrier(IEUtil.dbManager, poRecord.getCarrierID()));
                row.set("TaxRateName", "None");
                // The purchase-order number is prefixed so the sales order can refer back to it,
                // e.g. number 1042 becomes "P1042".
                row.set("PONum", "P" + poRecord.getNum());
                // Uses the issue date when present and otherwise today's date, both in the
                // locale's short date format.
                row.set("Date", (poRecord.getDateIssued() == null ? df.format(date) : df.format(poRecord.getDateIssued())));
                row.set("Salesman", poRecord.getBuyer());
                row.set("ShippingTerms", Lookup.getShipTerm(IEUtil.dbManager, poRecord.getShipTermsID()));
                row.set("PaymentTerms", Lookup.getPaymentTerm(IEUtil.dbManager, poRecord.getPaymentTermsID()));
                row.set("FOB", Lookup.getFOB(IEUtil.dbManager, poRecord.getFOBPointID()));
                row.set("Note", poRecord.getNote());
                row.set("QuickBooksClassName", Lookup.getFullQBClassName(IEUtil.dbManager, poRecord.getQbClassID()));
                row.set("LocationGroupName", Lookup.getLocationGroup(IEUtil.dbManager, poRecord.getLocationGroupID()));
                exportedData.add(row);

                Collection<POItemRecord> poItems = IEUtil.poItemManager.findAllByPOID(poRecord.getID());
                for (POItemRecord poItemRecord : poItems) {

                    row = new StringRowData(soItemHeader.size());
                    row.setColumnNames(soItemHeader);
                    row.set("Flag", "Item");
                    row.set("SOItemTypeID", Integer.toString(poItemRecord.getTypeID()));
                    row.set("ProductNumber", poItemRecord.getVendorPartNum());
                    // The quantity to fulfil and the unit cost are written without grouping
                    // separators, so the values stay single CSV fields.
                    row.set("ProductQuantity", poItemRecord.getQtyToFulfill().toStringNoGrouping());
                    row.set("UOM", Lookup.getUOMAbbrev(IEUtil.dbManager, poItemRecord.getUOMID()));
                    row.set("ProductPrice", poItemRecord.getUnitCost().toStringNoSymbolNoGrouping());
                    row.set("Taxable", "false");
                    row.set("Note", poItemRecord.getNote());
                    row.set("QuickBooksClassName", Lookup.getFullQBClassName(IEUtil.dbManager, poItemRecord.getQbClassID()));

                    exportedData.add(row);
                }
            }

            return exportedData;

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return new ArrayList();
    }

    /**
     * Returns the country name for an ID. It returns "" when the ID is zero or negative, or when
     * no country is found.
     */
    private String getCountry(RepositoryAccounts accountsRepo, int id){
        String country = "";
        if(id > 0){
            Country c = accountsRepo.getCountry(id);
            if(c!=null) country = c.getName();
        }
        return country;
    }

    /**
     * Returns the state code (not the name) for an ID. It returns "" when the ID is zero or
     * negative, or when no state is found.
     */
    private String getStateCode(RepositoryAccounts accountsRepo, int id){
        String state = "";
        if(id > 0){
            State s = accountsRepo.getState(id);
            if(s!=null) state = s.getCode();
        }
        return state;
    }

    /**
     * provide a default export filename
     */
    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    /**
     * provide the export description
     */
    public String getExportDescription() {
        return exportDescription;
    }

    /**
     * get the html file name that contains the appropriate instructions for
     * exporting a particular file type
     */
    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }

}
