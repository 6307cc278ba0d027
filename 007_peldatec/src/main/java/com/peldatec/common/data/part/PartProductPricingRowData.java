/*
 * Holds one combined part, product and vendor-part line as mostly text fields plus two Money
 * amounts, and turns it into delimited-file rows. The static getHeader builds the column-name row
 * and also stores the custom field definitions in static fields. getRowData reads those static
 * fields to decide which custom field columns to write, so getHeader must run before any
 * getRowData call, and every instance then shares that one header layout. getRowData must add
 * values in exactly the order getHeader adds names, including the tax column that both choose from
 * AccountingModule.isInternational(), or values land under the wrong headings.
 */
package com.peldatec.common.data.part;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sdk.constants.CustomFieldTypeConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A row object that is filled through its setters or the copy constructor and then written out
 * with getRowData; the two static header collections are class state, not row state, so Java
 * serialization does not carry them.
 */
public class PartProductPricingRowData implements Serializable {
    /**
     * Column names written by getHeader; a change here changes the header text but not the order,
     * which is fixed by the sequence of add calls in getHeader and getRowData.
     */
    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_PART_DESCRIPTION = "PartDescription";
    public static final String COL_PART_DETAILS = "PartDetails";
    public static final String COL_PART_UOM = "UOM";
    public static final String COL_PART_UPC = "UPC";
    public static final String COL_PART_TYPE_ID = "PartTypeID";
    public static final String COL_PART_ACTIVE = "Active";
    public static final String COL_PART_TAXABLE = "Taxable";
    public static final String COL_PART_TAX_CODE = "PartTaxCode";
    public static final String COL_PART_STD_COST = "StdCost";
    public static final String COL_PART_ASSET_ACCOUNT = "AssetAccount";
    public static final String COL_PART_COGS_ACCOUNT = "COGSAccount";
    public static final String COL_PART_ADJUSTMENT_ACCOUNT = "AdjustmentAccount";
    public static final String COL_PART_SCRAP_ACCOUNT = "ScrapAccount";
    public static final String COL_PART_VARIANCE_ACCOUNT = "VarianceAccount";
    public static final String COL_PART_ABC_CODE = "ABCCode";
    public static final String COL_PART_WEIGHT = "Weight";
    public static final String COL_PART_WEIGHT_UOM = "WeightUOM";
    public static final String COL_PART_WIDTH = "Width";
    public static final String COL_PART_HEIGHT = "Height";
    public static final String COL_PART_LENGTH = "Len";
    public static final String COL_PART_SIZE_UOM = "SizeUOM";
    public static final String COL_PART_PICTURE_URL = "PartPictureURL";
    public static final String COL_PRODUCT_NUMBER = "ProductNumber";
    public static final String COL_PRODUCT_DESCRIPTION = "ProductDescription";
    public static final String COL_PRODUCT_DETAILS = "ProductDetails";
    public static final String COL_PRODUCT_PRICE = "Price";
    public static final String COL_PRODUCT_SKU = "ProductSKU";
    public static final String COL_PRODUCT_UPC = "ProductUPC";
    public static final String COL_PRODUCT_ACTIVE = "ProductActive";
    public static final String COL_PRODUCT_TAXABLE = "ProductTaxable";
    public static final String COL_PRODUCT_TAX_CODE = "ProductTaxCode";
    public static final String COL_PRODUCT_SO_ITEM_TYPE_ID = "ProductSOItemTypeID";
    public static final String COL_PRODUCT_INCOME_ACCOUNT = "IncomeAccount";
    public static final String COL_PRODUCT_PICTURE_URL = "ProductPictureURL";
    public static final String COL_VENDOR_NAME = "Vendor";
    public static final String COL_VENDOR_DEFAULT = "DefaultVendor";
    public static final String COL_VENDOR_PART_NUMBER = "VendorPartNumber";
    public static final String COL_VENDOR_COST = "Cost";
    public static final String COL_VENDOR_UOM = "VendorUOM";


    /**
     * Set only by getHeader and read by getRowData for every instance; while null, getRowData
     * writes no part custom field columns at all.
     */
    private static Collection<CustomFieldRecord> hdrPartCustomFields;
    /**
     * Product counterpart of hdrPartCustomFields, with the same lifecycle and null handling.
     */
    private static Collection<CustomFieldRecord> hdrProductCustomFields;

    /**
     * Most values are kept as the raw text that goes into the file; only cost and price are Money,
     * and getRowData formats those itself.
     */
    private String partNumber;
    private String partDescription;        // Part/Product Table
    private String partDetails;            // Part/Product Table
    private String UOM;                    // Part/Product Table
    private String partTypeID;            // Part Table
    private String partPictureURL;        // Part Table
    private String UPC;                    // Part Table
    /**
     * Written as a zero amount when null, so the Cost column is never left empty.
     */
    private Money cost;                    // Vendor Part Table
    private String vendor;                // Vendor Part Table
    /**
     * Primitive, so a row whose vendor default was never set writes "false".
     */
    private boolean defaultVendor;        // Vendor Part Table
    private String vendorPartNumber;    // Vendor Part Table
    private String productNumber;
    private String productDescription;
    private String productDetails;
    private String productUPC;
    private String productSKU;            // Product Table
    private Money price;                // Product Table
    private String vendorUOM;        // Vendor Part Table

    /**
     * Stored as text; setActive only accepts "true" or "false" in any letter case, and isActive
     * parses it with Boolean.valueOf, so null reads as false.
     */
    private String active;
    private String partTaxable;
    private String partTaxCode;
    /**
     * Passed through as text with no parsing; getRowData writes it unchanged in the StdCost
     * column.
     */
    private String stdCost;

    private String assetAccount;
    private String cogsAccount;
    private String adjustmentAccount;
    private String scrapAccount;
    private String varienceAccount;
    private String abcCode;

    private String weight;
    private String weightUOM;
    private String width;
    private String height;
    private String len;
    private String sizeUOM;

    /**
     * getRowData walks this in step with hdrPartCustomFields, so its DTOs must appear in the same
     * sort order as those records; elements are cast to CustomFieldDTO when read.
     */
    private Collection<CustomFieldDTO> partCustomFields;
    private Collection<CustomFieldDTO> productCustomFields;

    private String incomeAccount;
    private String productPictureURL;
    private String productActive;
    private String productTaxable;
    private String productTaxCode;
    private String productSOItemTypeID;

    /**
     * One Boolean per tracking type given to getHeader, in that same order; getRowData iterates it
     * directly, so it must be set (non-null) before a row is written.
     */
    private ArrayList<Boolean> partTracksList;  // part table
    /**
     * Kept only through its getter and setter; getRowData does not write it and the copy
     * constructor does not copy it.
     */
    private String fileLineNum;


    public PartProductPricingRowData() {
    }

    /**
     * Shallow copy: Money values, partTracksList and both custom field collections are the same
     * objects as in the source, so changing a list through one row changes it for the other.
     */
    public PartProductPricingRowData(PartProductPricingRowData in) {
        this.partNumber = in.partNumber;
        this.partDescription = in.partDescription;
        this.partDetails = in.partDetails;
        this.UOM = in.UOM;
        this.partTypeID = in.partTypeID;
        this.partPictureURL = in.partPictureURL;
        this.UPC = in.UPC;
        this.cost = in.cost;
        this.vendor = in.vendor;
        this.defaultVendor = in.defaultVendor;
        this.vendorPartNumber = in.vendorPartNumber;
        this.productNumber = in.productNumber;
        this.productDescription = in.productDescription;
        this.productDetails = in.productDetails;
        this.productUPC = in.productUPC;
        this.productSKU = in.productSKU;
        this.price = in.price;
        this.vendorUOM = in.vendorUOM;
        this.active = in.active;
        this.partTaxable = in.partTaxable;
        this.partTaxCode = in.partTaxCode;
        this.setStdCost(in.stdCost);
        this.partTracksList = in.partTracksList;
        this.assetAccount = in.assetAccount;
        this.cogsAccount = in.cogsAccount;
        this.scrapAccount = in.scrapAccount;
        this.adjustmentAccount = in.adjustmentAccount;
        this.varienceAccount = in.varienceAccount;
        this.abcCode = in.abcCode;
        this.weight = in.weight;
        this.weightUOM = in.weightUOM;
        this.width = in.width;
        this.height = in.height;
        this.len = in.len;
        this.sizeUOM = in.sizeUOM;
        this.incomeAccount = in.incomeAccount;
        this.productPictureURL = in.productPictureURL;
        this.productActive = in.productActive;
        this.productTaxable = in.productTaxable;
        this.productTaxCode = in.productTaxCode;
        this.productSOItemTypeID = in.productSOItemTypeID;

        this.partCustomFields = in.partCustomFields;
        this.productCustomFields = in.productCustomFields;
    }

    /**
     * Builds the column-name row and, as a side effect, stores both custom field collections for
     * later getRowData calls; none of the three arguments may be null because each is iterated.
     * With tracking types named A and B, the columns after StdCost are "Tracks-A" then "Tracks-B",
     * then AssetAccount.
     */
    public static StringRowData getHeader(Collection<CustomFieldRecord> partCustomFields, Collection<CustomFieldRecord> productCustomFields, ArrayList<PartTracking> fullPartTrackingList) {
        hdrPartCustomFields = partCustomFields;
        hdrProductCustomFields = productCustomFields;

        ArrayList<String> headerData = new ArrayList<String>();
        headerData.add(COL_PART_NUMBER);
        headerData.add(COL_PART_DESCRIPTION);
        headerData.add(COL_PART_DETAILS);
        headerData.add(COL_PART_UOM);
        headerData.add(COL_PART_UPC);
        headerData.add(COL_PART_TYPE_ID);
        headerData.add(COL_PART_ACTIVE);
        // International mode writes the tax code column in place of the taxable flag; getRowData
        // checks the same flag, so header and rows agree as long as it does not change between the
        // calls.
        if (AccountingModule.isInternational())
            headerData.add(COL_PART_TAX_CODE);
        else
            headerData.add(COL_PART_TAXABLE);
        headerData.add(COL_PART_STD_COST);

        // add the part tracking types to the csvFile
        for (PartTracking partTracking : fullPartTrackingList)
            headerData.add("Tracks-" + partTracking.getName());

        headerData.add(COL_PART_ASSET_ACCOUNT);
        headerData.add(COL_PART_COGS_ACCOUNT);
        headerData.add(COL_PART_ADJUSTMENT_ACCOUNT);
        headerData.add(COL_PART_SCRAP_ACCOUNT);
        headerData.add(COL_PART_VARIANCE_ACCOUNT);
        headerData.add(COL_PART_ABC_CODE);
        headerData.add(COL_PART_WEIGHT);
        headerData.add(COL_PART_WEIGHT_UOM);
        headerData.add(COL_PART_WIDTH);
        headerData.add(COL_PART_HEIGHT);
        headerData.add(COL_PART_LENGTH);
        headerData.add(COL_PART_SIZE_UOM);

        // Only active records get a "CF-" column; getRowData skips inactive records the same way,
        // which keeps the header and data column counts equal.
        for (CustomFieldRecord customFieldRecord : partCustomFields)
            if (customFieldRecord.isActiveFlag())
                headerData.add("CF-" + customFieldRecord.getName());

        headerData.add(COL_PRODUCT_NUMBER);
        headerData.add(COL_PRODUCT_DESCRIPTION);
        headerData.add(COL_PRODUCT_DETAILS);
        headerData.add(COL_PRODUCT_PRICE);
        headerData.add(COL_PRODUCT_SKU);
        headerData.add(COL_PRODUCT_UPC);
        headerData.add(COL_PRODUCT_ACTIVE);
        // Same international switch as the part tax column, applied to the product tax column.
        if (AccountingModule.isInternational())
            headerData.add(COL_PRODUCT_TAX_CODE);
        else
            headerData.add(COL_PRODUCT_TAXABLE);
        headerData.add(COL_PRODUCT_SO_ITEM_TYPE_ID);
        headerData.add(COL_PRODUCT_INCOME_ACCOUNT);

        // Vendor columns sit between the product columns and the product custom fields, mirroring
        // the order in getRowData.
        headerData.add(COL_VENDOR_NAME);
        headerData.add(COL_VENDOR_DEFAULT);
        headerData.add(COL_VENDOR_PART_NUMBER);
        headerData.add(COL_VENDOR_COST);
        headerData.add(COL_VENDOR_UOM);

        // Product custom fields use the "CFP-" prefix so their names stay distinct from part "CF-"
        // columns with the same name.
        for (CustomFieldRecord customFieldRecord : productCustomFields)
            if (customFieldRecord.isActiveFlag())
                headerData.add("CFP-" + customFieldRecord.getName());

        return new StringRowData(headerData.toArray());
    }

    /**
     * Adds each value in header order; null text fields are added as null elements, while null
     * Money fields become a formatted zero.
     */
    public StringRowData getRowData() {
        ArrayList<String> rowData = new ArrayList<String>();
        rowData.add(partNumber);
        rowData.add(partDescription);
        rowData.add(partDetails);
        rowData.add(UOM);
        rowData.add(UPC);
        rowData.add(partTypeID);
        rowData.add(active);
        if (AccountingModule.isInternational())
            rowData.add(partTaxCode);
        else
            rowData.add(partTaxable);
        rowData.add(getStdCost());
        // Writes "true" or "false" for each tracking flag, one column per "Tracks-" header.
        for (Boolean tracks : partTracksList)
            rowData.add(tracks.toString());
        rowData.add(assetAccount);
        rowData.add(cogsAccount);
        rowData.add(adjustmentAccount);
        rowData.add(scrapAccount);
        rowData.add(varienceAccount);
        rowData.add(abcCode);
        rowData.add(weight);
        rowData.add(weightUOM);
        rowData.add(width);
        rowData.add(height);
        rowData.add(len);
        rowData.add(sizeUOM);

        // Merge walk: each active header record takes the current DTO only when their sort orders
        // are equal, otherwise it gets "". Example: active records with sort orders 1, 2, 3 and
        // DTOs with 1 and 3 give info1, "", info3. The current DTO advances only on a match, so a
        // DTO matching no active record stays current and every later column comes out blank.
        CustomFieldDTO customFieldDTO = null;
        Iterator iter = null;
        // If getHeader was never called, this block is skipped and no part custom field columns
        // are written.
        if (hdrPartCustomFields != null) {
            // With no DTO collection, customFieldDTO stays null and each active record gets an
            // empty column.
            if (this.partCustomFields != null) {
                iter = this.partCustomFields.iterator();
                if (iter != null && iter.hasNext())
                    customFieldDTO = (CustomFieldDTO) iter.next();
            }
            for (CustomFieldRecord customFieldRecord : hdrPartCustomFields) {
                if (!customFieldRecord.isActiveFlag()) continue;
                boolean added = false;
                if (customFieldDTO != null && customFieldRecord.getSortOrder() == customFieldDTO.getSortOrder()) {
                    // Checkbox info "1" is written as "true"; any other text is written as
                    // "false".
                    if (customFieldDTO.getTypeID() == CustomFieldTypeConst.CFT_CHECKBOX.getId()) {
                        Boolean value = customFieldDTO.getInfo().equals("1");
                        rowData.add(value.toString());
                    } else
                        rowData.add(customFieldDTO.getInfo());
                    added = true;
                    // Cleared before fetching the next one, so once the iterator is exhausted no
                    // DTO is left to match and the remaining columns are blank.
                    customFieldDTO = null;
                    if (iter != null && iter.hasNext())
                        customFieldDTO = (CustomFieldDTO) iter.next();
                }
                if (!added) rowData.add("");
            }
        }

        rowData.add(productNumber);
        rowData.add(productDescription);
        rowData.add(productDetails);
        // A missing price is written as zero in the same no-symbol, no-grouping format as a real
        // amount, so the column always holds a number.
        if (price != null)
            rowData.add(price.toFullStringNoSymbolNoGrouping());
        else
            rowData.add(Money.moneyZero.toFullStringNoSymbolNoGrouping());
        rowData.add(productSKU);
        rowData.add(productUPC);
        rowData.add(productActive);
        if (AccountingModule.isInternational())
            rowData.add(productTaxCode);
        else
            rowData.add(productTaxable);
        rowData.add(productSOItemTypeID);
        rowData.add(incomeAccount);
        rowData.add(vendor);
        // Converts the primitive flag to "true" or "false" text.
        rowData.add(Boolean.toString(defaultVendor));
        rowData.add(vendorPartNumber);
        if (cost != null)
            rowData.add(cost.toFullStringNoSymbolNoGrouping());
        else
            rowData.add(Money.moneyZero.toFullStringNoSymbolNoGrouping());
        rowData.add(vendorUOM);

        // Reset so the product pass does not start with an iterator or DTO left over from the part
        // pass.
        iter = null;
        customFieldDTO = null;
        // Same matching walk as the part custom fields, against the product definitions stored by
        // getHeader.
        if (hdrProductCustomFields != null) {
            if (this.productCustomFields != null) {
                iter = this.productCustomFields.iterator();
                if (iter != null && iter.hasNext())
                    customFieldDTO = (CustomFieldDTO) iter.next();
            }
            for (CustomFieldRecord customFieldRecord : hdrProductCustomFields) {
                if (!customFieldRecord.isActiveFlag()) continue;
                boolean added = false;
                if (customFieldDTO != null && customFieldRecord.getSortOrder() == customFieldDTO.getSortOrder()) {
                    if (customFieldDTO.getTypeID() == CustomFieldTypeConst.CFT_CHECKBOX.getId()) {
                        Boolean value = customFieldDTO.getInfo().equals("1");
                        rowData.add(value.toString());
                    } else
                        rowData.add(customFieldDTO.getInfo());
                    added = true;
                    customFieldDTO = null;
                    if (iter != null && iter.hasNext())
                        customFieldDTO = (CustomFieldDTO) iter.next();
                }
                if (!added) rowData.add("");
            }
        }

        return new StringRowData(rowData.toArray());
    }


    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public void setPartDescription(String partDescription) {
        this.partDescription = partDescription;
    }

    public String getPartDetails() {
        return partDetails;
    }

    public void setPartDetails(String partDetails) {
        this.partDetails = partDetails;
    }

    public Money getCost() {
        return cost;
    }

    public void setCost(Money cost) {
        this.cost = cost;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorPartNumber() {
        return vendorPartNumber;
    }

    public void setVendorPartNumber(String vendorPartNumber) {
        this.vendorPartNumber = vendorPartNumber;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(String productDetails) {
        this.productDetails = productDetails;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public String getFileLineNum() {
        return fileLineNum;
    }

    public void setFileLineNum(String fileLineNum) {
        this.fileLineNum = fileLineNum;
    }


    public String getUOM() {
        return UOM;
    }

    public void setUOM(String UOM) {
        this.UOM = UOM;
    }

    public String getProductUPC() {
        return productUPC;
    }

    public void setProductUPC(String productUPC) {
        this.productUPC = productUPC;
    }

    public String getProductSKU() {
        return productSKU;
    }

    public void setProductSKU(String productSKU) {
        this.productSKU = productSKU;
    }

    public String getProductSOItemTypeID() {
        return productSOItemTypeID;
    }

    public void setProductSOItemTypeID(String productSOItemTypeID) {
        this.productSOItemTypeID = productSOItemTypeID;
    }

    public String getPartTypeID() {
        return partTypeID;
    }

    public void setPartTypeID(String partTypeID) {
        this.partTypeID = partTypeID;
    }


    public String getVendorUOM() {
        return vendorUOM;
    }

    public void setVendorUOM(String vendorUOM) {
        this.vendorUOM = vendorUOM;
    }

    public String getPartPictureURL() {
        return partPictureURL;
    }

    public void setPartPictureURL(String partPictureURL) {
        this.partPictureURL = partPictureURL;
    }

    public String getProductPictureURL() {
        return productPictureURL;
    }

    public void setProductPictureURL(String productPictureURL) {
        this.productPictureURL = productPictureURL;
    }

    /**
     * Boolean.valueOf gives true only for "true" ignoring case; null or any other text gives
     * false.
     */
    public boolean isActive() {
        return Boolean.valueOf(active);
    }

    public String getActive() {
        return active;
    }

    /**
     * Rejects anything but "true" or "false" with an FBException before storing; a null argument
     * fails in checkBooleanString with a NullPointerException, since it calls a method on the
     * value.
     */
    public void setActive(String active) throws FBException {
        checkBooleanString(active);
        this.active = active;
    }

    /**
     * Case-insensitive check, so "TRUE" and "False" pass and are stored with their original
     * casing.
     */
    private void checkBooleanString(String boolStr) throws FBException {
        if (!boolStr.equalsIgnoreCase("true") && !boolStr.equalsIgnoreCase("false"))
            throw new FBException("Boolean values must be either \"true\" or \"false\".  Value = " + boolStr);
    }

    /**
     * Reads the text flag with Boolean.valueOf, so an unset or non-"true" value counts as not
     * taxable.
     */
    public boolean isTaxable() {
        return Boolean.valueOf(partTaxable);
    }

    public String getTaxable() {
        return partTaxable;
    }

    /**
     * Unlike setActive, no check is made, so any text is stored and written to the Taxable column
     * as given.
     */
    public void setTaxable(String taxable) {
        this.partTaxable = taxable;
    }

    public String getPartTaxCode() {
        return partTaxCode;
    }

    public void setPartTaxCode(String taxCode) {
        this.partTaxCode = taxCode;
    }


    public boolean isProductActive() {
        return Boolean.valueOf(productActive);
    }

    public String getProductActive() {
        return productActive;
    }

    /**
     * Same validation as setActive, applied to the product active flag.
     */
    public void setProductActive(String productActive) throws FBException {
        checkBooleanString(productActive);
        this.productActive = productActive;
    }

    public boolean isProductTaxable() {
        return Boolean.valueOf(productTaxable);
    }

    public String getProductTaxable() {
        return productTaxable;
    }

    /**
     * Stored without the boolean check; isProductTaxable treats anything but "true" as false.
     */
    public void setProductTaxable(String productTaxable) {
        this.productTaxable = productTaxable;
    }

    public String getProductTaxCode() {
        return productTaxCode;
    }

    public void setProductTaxCode(String productTaxCode) {
        this.productTaxCode = productTaxCode;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in getRowData output.
     */
    public void setPartTracksList(ArrayList<Boolean> partTracksList) {
        this.partTracksList = partTracksList;
    }

    public ArrayList<Boolean> getPartTracksList() {
        return partTracksList;
    }

    public String getAssetAccount() {
        return assetAccount;
    }

    public void setAssetAccount(String assetAccount) {
        this.assetAccount = assetAccount;
    }

    public String getCOGSAccount() {
        return cogsAccount;
    }

    public void setCOGSAccount(String cogsAccount) {
        this.cogsAccount = cogsAccount;
    }

    public String getAdjustmentAccount() {
        return adjustmentAccount;
    }

    public void setAdjustmentAccount(String adjustmentAccount) {
        this.adjustmentAccount = adjustmentAccount;
    }

    public String getScrapAccount() {
        return scrapAccount;
    }

    public void setScrapAccount(String scrapAccount) {
        this.scrapAccount = scrapAccount;
    }

    public String getVarienceAccount() {
        return varienceAccount;
    }

    public void setVarienceAccount(String varienceAccount) {
        this.varienceAccount = varienceAccount;
    }

    public String getABCCode() {
        return abcCode;
    }

    public void setABCCode(String abcCode) {
        this.abcCode = abcCode;
    }

    public String getIncomeAccount() {
        return incomeAccount;
    }

    public void setIncomeAccount(String incomeAccount) {
        this.incomeAccount = incomeAccount;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeightUOM() {
        return weightUOM;
    }

    public void setWeightUOM(String weightUOM) {
        this.weightUOM = weightUOM;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getLen() {
        return len;
    }

    public void setLen(String len) {
        this.len = len;
    }

    public String getSizeUOM() {
        return sizeUOM;
    }

    public void setSizeUOM(String sizeUOM) {
        this.sizeUOM = sizeUOM;
    }

    public String getUPC() {
        return UPC;
    }

    public void setUPC(String UPC) {
        this.UPC = UPC;
    }

    public boolean isDefaultVendor() {
        return defaultVendor;
    }

    public void setDefaultVendor(boolean defaultVendor) {
        this.defaultVendor = defaultVendor;
    }

    /**
     * Sets the part custom field DTOs despite the generic name; the raw Collection is stored
     * unchecked, so every element must be a CustomFieldDTO or getRowData's cast fails.
     */
    public void setCustomFields(Collection customFields) {
        this.partCustomFields = customFields;
    }

    public Collection getCustomFields() {
        return this.partCustomFields;
    }

    /**
     * Product counterpart of setCustomFields, with the same element-type rule.
     */
    public void setProductCustomFields(Collection customFields) {
        this.productCustomFields = customFields;
    }

    public Collection getProductCustomFields() {
        return this.productCustomFields;
    }

    public String getStdCost() {
        return stdCost;
    }

    /**
     * Stored verbatim as text; the copy constructor also sets it through this setter.
     */
    public void setStdCost(String stdCost) {
        this.stdCost = stdCost;
    }
}
