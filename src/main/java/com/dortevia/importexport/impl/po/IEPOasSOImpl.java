/*
 * Turns purchase orders into rows laid out for the sales order import. The output starts with the
 * sales order and item header rows taken from IESalesOrderImpl, then for each purchase order one
 * SO row followed by one Item row per line item. The default company is written as the customer,
 * with a bill-to address from its account, while ship-to, carrier, terms and notes come from the
 * PO. Only export is supported; doImport does nothing and returns false.
 */
package com.dortevia.importexport.impl.po;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.DataIdentifierConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlExport(name = "ExportPurchaseOrderAsSalesOrder")
public class IEPOasSOImpl extends IEBaseImpl {
    private static final String defaultFilename = "SalesOrder.csv";
    private static final String exportDescription = "Export a Purchase Order suitable for importing as a Sales Order.";
    private static final String instructionFilename = "/importexport/po/exportPurchaseOrder.html";

    //AutoWire
    @Autowired
    private LogicAddress logicAddress;
    @Autowired
    private LogicQbClass logicQbClass;

    public IEPOasSOImpl() {
        // The import description is left empty; doImport below returns false.
        super(defaultFilename, exportDescription, "", instructionFilename);
    }

    public LogicAddress getLogicAddress() {
        return logicAddress;
    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();

        Date date = new Date();
        // Both header rows are copied from the sales order importer's constants so the column
        // names match what that import reads.
        List<String> soHeaderData = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_DEFAULT));
        List<String> soItemHeaderData = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT));
        StringRowData soHeader = new StringRowData(soHeaderData.toArray());
        StringRowData soItemHeader = new StringRowData(soItemHeaderData.toArray());

        // Both headers precede all data rows, so every export holds at least these two rows, even
        // when it stops early.
        exportedData.add(soHeader);
        exportedData.add(soItemHeader);

        int[] poNums;

        // Without a requested PO id, export every purchase order
        if (!args.containsKey("po ID")) {
            List<PurchaseOrderFpo> poList = getPoRepository().findAll();
            if (Util.isEmpty(poList)) {
                // With no purchase orders the export is just the two header rows.
                poNums = new int[0];
            } else {
                poNums = new int[poList.size()];
                int i = 0;
                for (PurchaseOrderFpo po : poList) {
                    poNums[i++] = po.getId();
                }
            }
        } else {
            // When present, the value under po ID must be an int array of purchase order ids; it
            // is cast directly.
            poNums = (int[]) args.get("po ID");
        }

        for (int poId : poNums) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(poId);
            // An id with no purchase order ends the whole export, returning the rows built so far;
            // later ids are not processed.
            if (poFpo == null) return exportedData;

            // A null or empty vendor SO number leaves SONum as an empty string.
            String vendorSONum = "";
            if (poFpo.getVendorSO() != null && poFpo.getVendorSO().length() > 0) {
                vendorSONum = poFpo.getVendorSO();
            }

            // The customer is always the default company, so every exported order names it as
            // customer.
            CompanyFpo company = getCompanyRepository().getDefaultCompany();
            String customerName = company.getName();

            List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(company.getAccountId());
            AddressFpo companyBillTo = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
            if (addressList != null && addressList.size() > 0) {
                companyBillTo = addressList.get(0);
            }

            // Without a bill-to address the export stops here, keeping rows from earlier orders
            // but writing nothing for this one.
            if (companyBillTo == null) {
                FBLogger.error("There must be a Bill To address provided.");
                return exportedData;
            }

            String contactName = "";
            // The contact is the buyer's first and last name joined by a space, or blank when no
            // user has the buyer's username.
            SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(poFpo.getBuyer());
            if (sysUserFpo != null) {
                contactName = sysUserFpo.getFirstName() + " " + sysUserFpo.getLastName();
            }

            // Example: a PO in BID_REQUEST status exports that status id, while a PO in any other
            // status exports the ISSUED id.
            int soStatus = poFpo.getStatusId() == POStatusConst.BID_REQUEST.getId() ? POStatusConst.BID_REQUEST.getId() : POStatusConst.ISSUED.getId();

            StringRowData row = new StringRowData(soHeader.size());
            row.setColumnNames(soHeader);
            row.set("Flag", "SO");
            row.set("SONum", vendorSONum);
            row.set("Status", Integer.toString(soStatus));
            row.set("CustomerName", customerName);
            row.set("CustomerContact", contactName);
            row.set("BillToName", companyBillTo.getName());
            row.set("BillToAddress", companyBillTo.getStreet());
            row.set("BillToCity", companyBillTo.getCity());
            // State and country are written only when the address has them; otherwise those
            // columns stay unset.
            if (companyBillTo.getState() != null) {
                row.set("BillToState", getStateCode(companyBillTo.getState().getId()));
            }
            row.set("BillToZip", companyBillTo.getZip());
            if (companyBillTo.getCountry() != null) {
                row.set("BillToCountry", getCountry(companyBillTo.getCountry().getId()));
            }
            row.set("ShipToName", poFpo.getShipToName());
            row.set("ShipToAddress", poFpo.getShipToAddress());
            row.set("ShipToCity", poFpo.getShipToCity());
            // The ship-to state and country ids go through the helpers below, which yield an empty
            // string for ids of zero or less.
            row.set("ShipToState", getStateCode(poFpo.getShipToStateId()));
            row.set("ShipToZip", poFpo.getShipToZip());
            row.set("ShipToCountry", getCountry(poFpo.getShipToCountryId()));
            row.set("CarrierName", IEUtil.getCarrier(poFpo.getCarrierId()));
            // The tax rate is fixed to None, and the item rows below are all marked not taxable.
            row.set("TaxRateName", "None");

            row.set("PONum", DataIdentifierConst.PURCHASE_ORDER.getPrefix() + poFpo.getNum());
            // Orders with no issue date take the date captured once before the loop, so all such
            // orders in one export share it.
            row.set("Date", poFpo.getDateIssued() == null ? Util.format(date) : Util.format(poFpo.getDateIssued()));
            row.set("ShippingTerms", getShipTermRepository().findById(poFpo.getShipTermsId()).getName());
            PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(poFpo.getPaymentTermsId());
            if (paymentTermsFpo != null) {
                row.set("PaymentTerms", paymentTermsFpo.getName());
            }
            row.set("FOB", IEUtil.getFOB(poFpo.getFobPointId()));
            row.set("Note", poFpo.getNote());
            row.set("QuickBooksClassName", logicQbClass.getFullQbClassName(poFpo.getQbClassId()));
            row.set("LocationGroupName", getLocationGroupRepository().findById(poFpo.getLocationGroupId()).getName());
            exportedData.add(row);

            List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(poFpo.getId());
            for (PurchaseOrderItemFpo poItemFpo : poItems) {
                row = new StringRowData(soItemHeader.size());
                row.setColumnNames(soItemHeader);
                row.set("Flag", "Item");
                row.set("SOItemTypeID", Integer.toString(poItemFpo.getTypeId()));
                // Items use the vendor's part number as the product number and the quantity still
                // to fulfill as the quantity.
                row.set("ProductNumber", poItemFpo.getVendorPartNum());
                row.set("ProductQuantity", poItemFpo.getQtyToFulfill().toStringNoGrouping());
                row.set("UOM", UOMUtil.getUom(poItemFpo.getUomId(), true).getCode());
                // Unit cost on the PO becomes the price on the sales order line.
                row.set("ProductPrice", poItemFpo.getUnitCost().toStringNoSymbolNoGrouping());
                row.set("Taxable", Boolean.FALSE.toString());
                row.set("Note", poItemFpo.getNote());
                row.set("ItemQuickBooksClassName", logicQbClass.getFullQbClassName(poItemFpo.getQbClassId()));
                exportedData.add(row);
            }
        }

        return exportedData;
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Import is not supported; this returns false without reading the data.
        return false;
    }

    /**
     * Looks the country up in the cached country list; an id of zero or less, or one not in the
     * cache, gives an empty string, so the column is left blank.
     */
    private String getCountry(int id) {
        if (id <= 0) return "";
        CountryFpo country = CacheListType.COUNTRY.getFbData(id);
        if (country != null) {
            return country.getName();
        }
        return "";
    }

    /**
     * Works like getCountry but returns the state's code rather than its name.
     */
    private String getStateCode(int id) {
        if (id <= 0) return "";
        StateFpo state = CacheListType.STATE.getFbData(id);
        if (state != null) {
            return state.getCode();
        }
        return "";
    }

    /**
     * The SO header comes first, at index 0 as the default, with the item header second.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(IESalesOrderImpl.HEADER_SO_DEFAULT));
        headerList.add(new StringRowData(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT));

        return headerList;
    }
}
