/*
 * Imports and exports customer part records, which tie a product and a customer to the customer's
 * own part number and a last price. doExport gathers either all records or only those of the
 * customers selected in args, and getExportData turns each record into a row, resolving product
 * number and customer name from the CacheListType caches. Import goes through the inherited
 * doImport with the injected self. importRow resolves the product and customer, finds or creates
 * the record, updates it and saves it. It then writes the part number into the cached product's
 * customer part map and re-adds the product to ServerCache.
 */
package com.dortevia.importexport.impl.customer;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerPartFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(
        name = "ImportCustomerParts"
)
@FishbowlExport(
        name = "ExportCustomerParts"
)
public class IECustomerPartsImpl extends IEBaseImpl {

    public static final String COL_PRODUCT_NUMBER = "ProductNumber";
    public static final String COL_CUSTOMER = "Customer";
    public static final String COL_CUSTOMER_PART_NUMBER = "CustomerPartNumber";
    public static final String COL_CUSTOMER_LAST_PART_PRICE = "CustomerLastPartPrice";

    public static final String EXPORT_DESCRIPTION = "Export Customer Parts information.";
    public static final String IMPORT_DESCRIPTION = "Import Customer Parts information.";
    public static final String INSTRUCTION_PATH = "/importexport/customer/importCustomerParts.html";

    /**
     * Column order for export rows, import rows and getDefaultHeader.
     */
    public static final String[] defaultHeader = new String[]{
            COL_PRODUCT_NUMBER,
            COL_CUSTOMER,
            COL_CUSTOMER_PART_NUMBER,
            COL_CUSTOMER_LAST_PART_PRICE
    };

    /**
     * Passed to the base constructor in the first position, the slot the group importer fills with
     * its CSV file name.
     */
    private static final String DEFAULT_INSTRUCTION_PATH = "CustomerParts.csv";

    @Autowired
    private IECustomerPartsImpl self;

    public IECustomerPartsImpl() {
        super(DEFAULT_INSTRUCTION_PATH, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_PATH);
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        // args must hold this flag as a Boolean; if it is missing, unboxing the null value throws
        // NullPointerException.
        boolean includeAllCustomers = (Boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString());
        List<CustomerPartFpo> customerPartsList = new ArrayList<>();
        try {
            if (includeAllCustomers) {
                customerPartsList = getCustomerPartRepository().findAll();
            } else {
                // The selection list is read from the VENDOR_LIST key, and each item's ID is used
                // as a customer id. If an IOException occurs, it is logged and the export
                // continues with whatever records were gathered, possibly only the header row.
                List<DefaultListItem> selectedCustomers = (ArrayList<DefaultListItem>) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());
                for (DefaultListItem item : selectedCustomers) {
                    customerPartsList.addAll(getCustomerPartRepository().getCustomerPartsByCustomerId(item.getID()));
                }
            }
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
        }

        List<StringRowData> exportedData = new ArrayList<>();
        List<String> headerArray = getHeader();
        StringRowData header = new StringRowData(headerArray.toArray());
        exportedData.add(header);
        exportedData.addAll(getExportData(header, customerPartsList));

        return exportedData;
    }

    protected List<StringRowData> getExportData(StringRowData header, List<CustomerPartFpo> customerPartList) {
        List<StringRowData> exportList = new ArrayList<>();
        for (CustomerPartFpo customerPart : customerPartList) {
            // Ids that are missing from the caches give empty cells instead of failing the export.
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            String productNumber = getProductNumber(customerPart.getProductId());
            String customerName = getCustomerName(customerPart.getCustomerId());
            row.set(COL_PRODUCT_NUMBER, productNumber);
            row.set(COL_CUSTOMER, customerName);
            row.set(COL_CUSTOMER_PART_NUMBER, customerPart.getCustomerPartNumber());
            // The price is written without a currency symbol or grouping separators.
            row.set(COL_CUSTOMER_LAST_PART_PRICE, customerPart.getLastPrice().toFullStringNoSymbolNoGrouping());
            exportList.add(row);
        }
        return exportList;
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        return doImport(data, args, COL_PRODUCT_NUMBER, defaultHeader, self, null, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // Values are trimmed, so " P100 " matches product P100. An unknown non-empty product or
        // customer throws an FBException that names it.
        String productNumber = row.get(COL_PRODUCT_NUMBER).trim();
        ProductSearchImpl product = getProductFromList(productNumber);
        String customerName = row.get(COL_CUSTOMER).trim();
        CustomerSearchImpl customer = getCustomerFromList(customerName);
        String customerPartNumber = row.get(COL_CUSTOMER_PART_NUMBER).trim();
        // Only a new record gets its product id, customer id and creation date, so an existing
        // record keeps its original creation date.
        CustomerPartFpo customerPart = getCustomerPartRepository().getCustomerPartByCustomerAndProduct(customer.getId(), product.getId());
        if (customerPart == null) {
            customerPart = new CustomerPartFpo();
            customerPart.setProductId(product.getId());
            customerPart.setCustomerId(customer.getId());
            customerPart.setDateCreated(new Date());
        }
        // Every imported row stamps the current user and overwrites the part number.
        customerPart.setLastChangedUserId(getEveModule().getUserID());
        customerPart.setCustomerPartNumber(customerPartNumber);
        // The price is optional and not trimmed. "12.50" becomes new Money("12.50"), while an
        // empty cell leaves the previous last price unchanged.
        String customerLastPrice = row.get(COL_CUSTOMER_LAST_PART_PRICE);
        if (!Util.isEmpty(customerLastPrice)) {
            customerPart.setLastPrice(new Money(customerLastPrice));
        }
        getCustomerPartRepository().save(customerPart);

        // The cached product's map is keyed by customer id, so the cache reflects the imported
        // part number without reloading the product.
        product.getCustomerPartNums().put(customer.getId(), customerPartNumber);
        ServerCache.addCacheObject(CacheListType.PRODUCT, product);
    }

    protected CustomerSearchImpl getCustomerFromList(String customerName) throws FBException {
        CustomerSearchImpl customer = LogicCustomer.getCustomer(customerName);
        // An empty name with no match returns null instead of throwing.
        if (customer == null && !customerName.isEmpty()) {
            throw new FBException("Customer '" + customerName + "' doesn't exist.");
        }
        return customer;
    }

    private String getCustomerName(Integer customerId) {
        // Reads only the customer cache and returns an empty string when the id is absent.
        CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(customerId);
        if (customerSearch != null) {
            return customerSearch.getName();
        }
        return "";
    }

    protected ProductSearchImpl getProductFromList(String productNumber) throws FBException {
        ProductSearchImpl product = LogicProduct.getProduct(productNumber);
        if (product == null && !productNumber.isEmpty()) {
            throw new FBException("Product '" + productNumber + "' doesn't exist.");
        }
        return product;
    }

    private String getProductNumber(int productId) {
        // Reads only the product cache and returns an empty string when the id is absent.
        ProductSearchImpl productSearch = CacheListType.PRODUCT.getFbData(productId);
        if (productSearch != null) {
            return productSearch.getProductNum();
        }
        return "";
    }

    /**
     * The product number, customer and customer part number must each be non-empty after trimming,
     * and they are checked in that order; the price is not checked.
     */
    protected void validateRow(StringRowData row) throws FBException {
        String productNumber = row.get(COL_PRODUCT_NUMBER).trim();
        if ((productNumber.isEmpty())) {
            throw new FBException("Product number cannot be left blank.");
        }
        String customerName = row.get(COL_CUSTOMER).trim();
        if ((customerName.isEmpty())) {
            throw new FBException("Customer cannot be left blank.");
        }
        String customerPartNumber = row.get(COL_CUSTOMER_PART_NUMBER).trim();
        if ((customerPartNumber.isEmpty())) {
            throw new FBException("Customer part number cannot be left blank.");
        }
    }

    protected List<String> getHeader() {
        // Returns a new mutable list on each call, so changing it leaves defaultHeader intact.
        return new ArrayList<>(Arrays.asList(defaultHeader));
    }

    @Override
    public String getImportInstructionFile(){
        return getInstructionFile();
    }

    @Override
    public String getExportInstructionFile(){
        return getInstructionFile();
    }

    private String getInstructionFile(){
        return INSTRUCTION_PATH;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));

        return headerList;
    }

}
