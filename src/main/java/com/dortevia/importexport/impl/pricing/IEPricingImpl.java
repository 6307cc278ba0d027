/*
 * Imports and exports pricing rules as CSV rows, one rule per row, keyed by the rule name. On
 * import, the base class's row loop calls importRow for each row. That method copies the row's
 * flags, amounts and dates onto a found or new rule, turns the customer, product, adjustment and
 * rounding type names into ids, and saves the rule. On export, every stored rule becomes a row
 * under the same header, with ids turned back into names, customer names and colon-separated
 * product tree paths. getPath and getProductFromPath are the two directions of that path format:
 * one builds it from parent links, the other walks it from the root down.
 */
package com.dortevia.importexport.impl.pricing;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.product.ProductTreeFpo;
import com.dortevia.fbdata.sales.PricingRuleFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.PABaseAmountTypeConst;
import com.dortevia.sdk.constants.PATypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;
import com.dortevia.sdk.constants.RndTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under the import and export names given in the annotations; the constructor hands the
 * base class its file name, descriptions and instruction page.
 */
@FishbowlImport(name = "ImportPricingRules")
@FishbowlExport(name = "ExportPricingRules")
public class IEPricingImpl extends IEBaseImpl {
    /**
     * Column names serve both as header cells and as the keys for reading and writing row cells,
     * so renaming one changes the CSV format on both sides.
     */
    public static final String COL_NAME = "name";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_IS_ACTIVE = "isActive";
    public static final String COL_PRODUCT_INCL_TYPE = "productInclType";
    public static final String COL_PRODUCT_INCL = "product";
    public static final String COL_PA_APPLIES = "paApplies";
    public static final String COL_PA_TYPE = "paType";
    public static final String COL_PA_PERCENT = "paPercent";
    public static final String COL_PA_BASE_AMOUNT_TYPE = "paBaseAmountType";
    public static final String COL_PA_AMOUNT = "paAmount";
    public static final String COL_RND_APPLIES = "rndApplies";
    public static final String COL_RND_TYPE = "roundType";
    public static final String COL_RND_TO_AMOUNT = "rndToAmount";
    public static final String COL_RND_IS_MINUS = "rndIsMinus";
    public static final String COL_RND_PMAMOUNT = "rndPMAmount";
    public static final String COL_CUSTOMER_INCL_TYPE = "customerInclType";
    public static final String COL_CUSTOMER_INCL = "customer";
    public static final String COL_DATE_APPLIES = "dateApplies";
    public static final String COL_DATE_BEGIN = "dateBegin";
    public static final String COL_DATE_END = "dateEnd";
    public static final String COL_QTY_APPLIES = "qtyApplies";
    public static final String COL_QTY_MIN = "qtyMin";
    public static final String COL_QTY_MAX = "qtyMax";
    public static final String COL_IS_AUTO_APPLY = "isAutoApply";
    public static final String COL_IS_TIER2 = "isTier2";
    public static final String COL_DATE_CREATED = "dateCreated";
    public static final String COL_DATE_LAST_MODIFIED = "dateLastModified";
    /**
     * Sets the column order of the exported file and of the header offered for import. doExport
     * sizes each row from this list and sets cells by name, so a column added here is not filled
     * in exports until doExport sets it.
     */
    public static final String[] DEFAULT_HEADER = {
            COL_NAME,
            COL_DESCRIPTION,
            COL_IS_ACTIVE,
            COL_PRODUCT_INCL_TYPE,
            COL_PRODUCT_INCL,
            COL_PA_APPLIES,
            COL_PA_TYPE,
            COL_PA_PERCENT,
            COL_PA_BASE_AMOUNT_TYPE,
            COL_PA_AMOUNT,
            COL_RND_APPLIES,
            COL_RND_TYPE,
            COL_RND_TO_AMOUNT,
            COL_RND_IS_MINUS,
            COL_RND_PMAMOUNT,
            COL_CUSTOMER_INCL_TYPE,
            COL_CUSTOMER_INCL,
            COL_DATE_APPLIES,
            COL_DATE_BEGIN,
            COL_DATE_END,
            COL_QTY_APPLIES,
            COL_QTY_MIN,
            COL_QTY_MAX,
            COL_IS_AUTO_APPLY,
            COL_IS_TIER2,
            COL_DATE_CREATED,
            COL_DATE_LAST_MODIFIED,
    };
    /**
     * The default file name, the two descriptions and the classpath location of the import
     * instructions are all passed to the base class by the constructor.
     */
    private static final String defaultFilename = "PricingRules.csv";
    private static final String exportDescription = "Export Pricing Rules.";
    private static final String importDescription = "Import Pricing Rules.";
    private static final String instructionFile = "/importexport/pricing/importPricing.html";
    /**
     * The container-injected instance of this class. Passing it to the base importer, instead of
     * this, makes importRow get called through the Spring proxy; a plain this call would bypass
     * annotations such as the one on importRow.
     */
    @Autowired
    private IEPricingImpl self;

    public IEPricingImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFile);
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine)
            throws FBException {
        // Delegates to the base row loop with name as the key column and DEFAULT_HEADER as the
        // expected header. locationGroupIds is not passed on.
        return doImport(data, args, COL_NAME, DEFAULT_HEADER, self, null, commitEachLine);
    }

    /**
     * Builds or updates one rule from one row and saves it. Any unresolved name or bad type column
     * throws FBException before the save, which is the last step, so a rejected row stores
     * nothing.
     */
    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList)
            throws FBException {
        CustomerFpo customerFpo;
        ProductTreeFpo productTreeFpo;
        ProductFpo productFpo;
        PricingRuleFpo pricingRuleFpo;

        // Rules are updated by name unless the caller turns it off; the desktop client sends no
        // flag, the schedules and the integration API send true.
        boolean importUpdate = !Boolean.FALSE.equals(args.get("Import Pricing Update"));
        // The name is unwrapped before use and is the match key for updates; an empty or missing
        // name skips the row without an error.
        String name = CSVUtil.unwrap(row.get(COL_NAME));
        if (name == null || name.length() <= 0)
            return;

        // Only a Boolean FALSE in args turns off the lookup; a missing key, null, or a string such
        // as "false" leaves it on. With the lookup off, or when no rule has this name, a new rule
        // is created carrying the row's name.
        pricingRuleFpo = null;
        if (importUpdate)
            pricingRuleFpo = getPricingRuleRepository().findByName(name);

        if (pricingRuleFpo == null) {
            pricingRuleFpo = new PricingRuleFpo();
            pricingRuleFpo.setName(name);
        }

        // Plain fields are copied straight from the row with typed getters, overwriting every such
        // field on a found rule, not only the ones the row fills in.
        pricingRuleFpo.setDateApplies(row.getBoolean(COL_DATE_APPLIES));
        pricingRuleFpo.setDateBegin(row.getDate(COL_DATE_BEGIN));
        pricingRuleFpo.setDateEnd(row.getDate(COL_DATE_END));
        pricingRuleFpo.setDescription(row.get(COL_DESCRIPTION));
        pricingRuleFpo.setActive(row.getBoolean(COL_IS_ACTIVE));
        pricingRuleFpo.setAutoApply(row.getBoolean(COL_IS_AUTO_APPLY));
        pricingRuleFpo.setTier2(row.getBoolean(COL_IS_TIER2));
        pricingRuleFpo.setPaAmount(row.getMoney(COL_PA_AMOUNT));
        pricingRuleFpo.setPaApplies(row.getBoolean(COL_PA_APPLIES));
        pricingRuleFpo.setPaPercent(row.getPercent(COL_PA_PERCENT));
        pricingRuleFpo.setQtyApplies(row.getBoolean(COL_QTY_APPLIES));
        pricingRuleFpo.setQtyMax(row.getQuantity(COL_QTY_MAX));
        pricingRuleFpo.setQtyMin(row.getQuantity(COL_QTY_MIN));
        pricingRuleFpo.setRndApplies(row.getBoolean(COL_RND_APPLIES));
        pricingRuleFpo.setRndIsMinus(row.getBoolean(COL_RND_IS_MINUS));
        pricingRuleFpo.setRndPMAmount(row.getMoney(COL_RND_PMAMOUNT));
        pricingRuleFpo.setRndToAmount(row.getMoney(COL_RND_TO_AMOUNT));

        // customer include
        CustomerInclTypeConst customerInclType = CustomerInclTypeConst.getConstant(row.get(COL_CUSTOMER_INCL_TYPE));
        // A missing or unknown include type name yields null from getConstant and stops the row
        // here, before any lookup.
        if (customerInclType == null) {
            throw new FBException("customerInclType field must be provided.");
        }

        // id starts at 0, the value stored for the ALL case. It is reused for the product include
        // below, where each branch assigns it again.
        int id =0;
        String customer = CSVUtil.unwrap(row.get(COL_CUSTOMER_INCL));

        // Resolves the customer column according to the type. ALL ignores it; CUSTOMER looks the
        // name up with findByName; CUSTOMER_GROUP uses the case-insensitive group lookup. A name
        // that does not resolve aborts the row, and any other type is logged and stored with id
        // -1.
        switch (customerInclType) {
            case ALL:
                break;
            case CUSTOMER:
                customerFpo = this.getCustomerRepository().findByName(customer);
                if (customerFpo == null) {
                    throw new FBException("Customer does not exist: " + customer);
                }

                id = customerFpo.getId();
                break;
            case CUSTOMER_GROUP:
                AccountGroupFpo accountGroupFpo = this.getAccountGroupRepository().findByNameInsensitive(customer);
                if (accountGroupFpo == null) {
                    throw new FBException("Customer Group does not exist: " + customer);
                }

                id = accountGroupFpo.getId();
                break;
            default:
                FBLogger.error("Invalid customer include type ID: " + customerInclType.getId() + ".  ");
                id = -1;
                break;
        }
        // The stored id means a customer or an account group depending on the type id stored next
        // to it; for ALL it is 0.
        pricingRuleFpo.setCustomerInclId(id);
        pricingRuleFpo.setCustomerInclTypeId(customerInclType.getId());

        // product include
        String typeStr = row.get(COL_PRODUCT_INCL_TYPE);
        // A missing column and an unrecognised value are rejected with different messages, so the
        // error tells which case occurred.
        if (typeStr == null) {
            throw new FBException("productInclType field must be provided.");
        }
        ProductInclTypeConst productIncludeType = ProductInclTypeConst.getConstant(typeStr);
        if (productIncludeType == null) {
            throw new FBException("productInclType invalid field value.");
        }
        // The product column is reused in name. For PRODUCT it is a product number; for
        // PRODUCT_TREE it is a colon-separated path from a root node, for example Tools:Hand:Saws.
        name = row.get(COL_PRODUCT_INCL);

        // Each branch sets id: the product's id, the tree node's id, 0 for ALL, or -1 after
        // logging for any other type. A number or path that does not resolve aborts the row.
        switch (productIncludeType) {
            case PRODUCT:
                productFpo = getProductRepository().findByNumber(name);
                if (productFpo == null) {
                    throw new FBException("Product does not exist: " + name);
                }
                id = productFpo.getId();
                break;
            case PRODUCT_TREE:
                productTreeFpo = getProductFromPath(name);
                if (productTreeFpo == null) {
                    throw new FBException("Product Tree node does not exist: " + name);
                }
                id = productTreeFpo.getId();
                break;
            case ALL:
                id = 0;
                break;
            default:
                FBLogger.error("Invalid product include type ID: " + id + ".  ");
                id = -1;
                break;
        }
        pricingRuleFpo.setProductInclId(id);
        pricingRuleFpo.setProductInclTypeId(productIncludeType.getId());

        //pa type
        name = row.get(COL_PA_TYPE);

        // getID returns a negative value for an unrecognised name, and that rejects the row.
        int typeId = PATypeConst.getID(name);
        if (typeId < 0) {
            throw new FBException("paType invalid field value.");
        }
        pricingRuleFpo.setPaTypeId(typeId);

        // pa base amount type
        name = row.get(COL_PA_BASE_AMOUNT_TYPE);
        // Here only -1 is treated as not found, and the message quotes the name that failed.
        typeId = PABaseAmountTypeConst.getID(name);
        if (typeId == -1)
            throw new FBException("Amount type \"" + name + "\" not found.");

        pricingRuleFpo.setPaBaseAmountTypeId(typeId);

        // rnd type
        name = row.get(COL_RND_TYPE);
        // The round type is resolved to its constant first and that constant's id is stored; a
        // null constant rejects the row.
        RndTypeConst rndTypeConst = RndTypeConst.getConstant(name);
        if (rndTypeConst == null)
            throw new FBException("Round type \"" + name + "\" not found.");
        typeId = rndTypeConst.getId();
        pricingRuleFpo.setRndTypeId(typeId);

        // The rule is stamped with the current module user's id. Saving happens only after every
        // lookup above has succeeded.
        pricingRuleFpo.setUserId(this.getEveModule().getUserID());
        getPricingRuleRepository().save(pricingRuleFpo);
    }

    /**
     * Produces the header row followed by one row per stored rule; args and locationGroupIds are
     * not used.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        StringRowData row;
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(DEFAULT_HEADER);
        // The header row has wrapping turned off, while data rows keep the default.
        header.setWrap(false);
        exportedData.add(header);
        for (PricingRuleFpo pricingRuleFpo : getPricingRuleRepository().findAll()) {
            // Each row is sized from the header and given its column names, so the set calls below
            // address cells by name and may come in any order.
            row = new StringRowData(header.size());
            row.setColumnNames(header);

            row.set(COL_NAME, pricingRuleFpo.getName());
            row.set(COL_DESCRIPTION, pricingRuleFpo.getDescription());
            row.set(COL_IS_ACTIVE, Boolean.toString(pricingRuleFpo.isActive()));
            row.set(COL_PA_APPLIES, Boolean.toString(pricingRuleFpo.isPaApplies()));
            row.set(COL_PA_PERCENT, pricingRuleFpo.getPaPercent().toString());
            row.set(COL_RND_APPLIES, Boolean.toString(pricingRuleFpo.isRndApplies()));
            row.set(COL_RND_IS_MINUS, Boolean.toString(pricingRuleFpo.isRndIsMinus()));
            row.set(COL_DATE_APPLIES, Boolean.toString(pricingRuleFpo.isDateApplies()));
            row.set(COL_QTY_APPLIES, Boolean.toString(pricingRuleFpo.isQtyApplies()));
            row.set(COL_QTY_MIN, pricingRuleFpo.getQtyMin().toString());
            row.set(COL_QTY_MAX, pricingRuleFpo.getQtyMax().toString());
            row.set(COL_IS_AUTO_APPLY, Boolean.toString(pricingRuleFpo.isAutoApply()));
            row.set(COL_IS_TIER2, Boolean.toString(pricingRuleFpo.isTier2()));

            // Dates are written only when present; a null date leaves its cell unset rather than
            // writing a placeholder.
            if (pricingRuleFpo.getDateBegin() != null)
                row.set(COL_DATE_BEGIN, Util.format(pricingRuleFpo.getDateBegin()));

            if (pricingRuleFpo.getDateEnd() != null)
                row.set(COL_DATE_END, Util.format(pricingRuleFpo.getDateEnd()));

            if (pricingRuleFpo.getDateCreated() != null)
                row.set(COL_DATE_CREATED, Util.format(pricingRuleFpo.getDateCreated()));

            if (pricingRuleFpo.getDateLastModified() != null)
                row.set(COL_DATE_LAST_MODIFIED, Util.format(pricingRuleFpo.getDateLastModified()));

            // customer include
            int customerIncludeTypeId = pricingRuleFpo.getCustomerInclTypeId();
            int customerIncludeId = pricingRuleFpo.getCustomerInclId();
            String customerType;
            String customer;

            // Turns the stored type id back into its constant and the include id into a name. ALL
            // gives an empty name; CUSTOMER gives the customer's full name, built from its name
            // and parent id; CUSTOMER_GROUP gives the group name. A missing customer is logged and
            // written as Unknown; an unrecognised type writes Unknown in both columns.
            switch (CustomerInclTypeConst.getConstant(customerIncludeTypeId)) {
                case ALL:
                    customerType = CustomerInclTypeConst.ALL.getName();
                    customer = "";
                    break;

                case CUSTOMER:
                    customerType = CustomerInclTypeConst.CUSTOMER.getName();
                    CustomerFpo customerFpo = this.getCustomerRepository().findById(customerIncludeId);
                    if (customerFpo == null) {
                        FBLogger.error("Unable to find customer for id: " + customerIncludeId);
                        customer = "Unknown";
                    } else {
                        customer = LogicCustomer.getCustomerFullName(customerFpo.getName(), customerFpo.getParentId());
                    }
                    break;

                case CUSTOMER_GROUP:
                    customerType = CustomerInclTypeConst.CUSTOMER_GROUP.getName();
                    AccountGroupFpo accountGroupFpo = this.getAccountGroupRepository().findById(customerIncludeId);
                    customer = accountGroupFpo.getName();
                    break;
                default:
                    customer = "Unknown";
                    customerType = "Unknown";
                    FBLogger.error("Invalid customer include type ID: " + customerIncludeTypeId + ".  ");
                    break;
            }

            row.set(COL_CUSTOMER_INCL, customer);
            row.set(COL_CUSTOMER_INCL_TYPE, customerType); //customer type


            // Product Include
            int productIncludeTypeId = pricingRuleFpo.getProductInclTypeId();
            int productIncludeId = pricingRuleFpo.getProductInclId();
            // Both cells default to Unknown, so the unrecognised-type branch and a missing product
            // leave that text in the row.
            String product = "Unknown";
            String productType = "Unknown";

            switch (ProductInclTypeConst.getConstant(productIncludeTypeId)) {
                case ALL:
                    productType = ProductInclTypeConst.ALL.getName();
                    product = "";
                    break;

                case PRODUCT:
                    productType = ProductInclTypeConst.PRODUCT.getName();
                    ProductFpo productFpo = getProductRepository().findById(productIncludeId);
                    if (productFpo == null) {
                        FBLogger.error("Unable to find product for id: " + productIncludeId);
                    } else {
                        product = productFpo.getNum();
                    }
                    break;

                case PRODUCT_TREE:
                    productType = ProductInclTypeConst.PRODUCT_TREE.getName();
                    // Writes the node's colon path from getPath, the same format
                    // getProductFromPath reads on import.
                    product = getPath(productIncludeId);
                    break;
                default:
                    FBLogger.error("Invalid product include type ID: " + productIncludeTypeId + ".  ");
            }
            row.set(COL_PRODUCT_INCL, product);
            row.set(COL_PRODUCT_INCL_TYPE, productType);

            // paType ---
            int paTypeId = pricingRuleFpo.getPaTypeId();
            // The adjustment, base amount and round type ids are written as their constants'
            // names, the form the importer passes to getID and getConstant.
            String paType = PATypeConst.getConst(paTypeId).getName();
            row.set(COL_PA_TYPE, paType);

            // paBaseAmount ----
            int paBaseAmountTypeId = pricingRuleFpo.getPaBaseAmountTypeId();
            String paBaseAmountType = PABaseAmountTypeConst.getConst(paBaseAmountTypeId).getName();
            row.set(COL_PA_BASE_AMOUNT_TYPE, paBaseAmountType);

            // round type
            int rndTypeId = pricingRuleFpo.getRndTypeId();
            String rndType = RndTypeConst.getConstant(rndTypeId).getName();
            row.set(COL_RND_TYPE, rndType);

            // Money values are written in full form without grouping separators.
            row.set(COL_PA_AMOUNT, pricingRuleFpo.getPaAmount().toFullStringNoGrouping());
            row.set(COL_RND_TO_AMOUNT, pricingRuleFpo.getRndToAmount().toFullStringNoGrouping());
            row.set(COL_RND_PMAMOUNT, pricingRuleFpo.getRndPMAmount().toFullStringNoGrouping());

            exportedData.add(row);
        }
        return exportedData;
    }

    /**
     * Builds a node's path by recursing up parent links until it reaches a node whose parent id is
     * 0, joining names with colons from the root down. For node Saws under Hand under root Tools
     * this gives Tools:Hand:Saws. An id with no node gives an empty string, so a missing ancestor
     * leaves a leading colon, as in :Hand:Saws.
     */
    protected String getPath(int productId) {
        String path;
        ProductTreeFpo productTreeFpo = getProductTreeRepository().findById(productId);
        if (productTreeFpo == null)
            return "";
        
        if ( productTreeFpo.getParentId() == 0 )
            return productTreeFpo.getName();

        path = getPath(productTreeFpo.getParentId()) + ":" + productTreeFpo.getName();
        return path;
    }

    /**
     * Walks the path from the root: each segment is looked up by name under the previous segment's
     * id, starting from parent id 0, and the last node found is returned. For Tools:Hand:Saws it
     * finds Tools under 0, then Hand under Tools' id, then Saws under Hand's id. An empty path or
     * any missing segment returns null.
     */
    private ProductTreeFpo getProductFromPath(String path) {
        ProductTreeFpo productTreeFpo = null;
        if (path.isEmpty())
            return null;

        int parentID = 0;
        // A path without a colon is a single root-level name, so one lookup with parent id 0 is
        // enough.
        if (!path.contains(":")) {
            return getProductTreeRepository().findByNameAndParentId(path, parentID);
        } else {
            String[] names = path.split(":");
            for (String productName : names) {
                productTreeFpo = getProductTreeRepository().findByNameAndParentId(productName, parentID);
                if (productTreeFpo == null)
                    return null;

                parentID = productTreeFpo.getId();
            }
        }
        return productTreeFpo;
    }

    /**
     * Returns the same single header row whether isImport is true or false.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(DEFAULT_HEADER));
        return headerList;
    }
}
