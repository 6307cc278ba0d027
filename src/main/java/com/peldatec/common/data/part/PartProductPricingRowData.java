/*
 * Holds one row of a combined part, product and vendor pricing table as field values, and turns it
 * into a list of cells that lines up with a matching header row. getHeader builds the column names
 * and keeps the part and product custom field definitions in static fields. getRowData on each
 * instance then walks those same definitions and looks up each value by id on the attached PartFpo
 * and ProductFpo, so getHeader must run first for custom field cells to appear. Both methods pick
 * the tax columns from PropertyUtil.isUs() at call time, and both add tracking columns from lists
 * whose lengths must agree, so header and rows stay aligned only when these inputs match. The
 * setters for the two active flags accept nothing but true or false.
 */
package com.peldatec.common.data.part;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.util.PropertyUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Serializable, but the two static header lists are not part of an instance's serialized state, so
 * a deserialized row gets custom field cells only if getHeader has been called in the same JVM.
 */
public class PartProductPricingRowData implements Serializable
{

  /**
   * Column names for the fixed header cells. getHeader emits them in an order that getRowData
   * mirrors cell for cell, so a new column has to be added at the same position in both methods.
   */
  public static final String COL_PART_NUMBER = "PartNumber";
  public static final String COL_PART_DESCRIPTION = "PartDescription";
  public static final String COL_PART_DETAILS = "PartDetails";
  public static final String COL_PART_UOM = "UOM";
  public static final String COL_PART_UPC = "UPC";
  public static final String COL_PART_TYPE_ID = "PartTypeID";
  public static final String COL_PART_ACTIVE = "Active";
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
  public static final String COL_PART_URL = "PartURL";
  public static final String COL_PART_REVISION = "PartRevision";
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
  public static final String COL_PRODUCT_WEIGHT = "ProductWeight";
  public static final String COL_PRODUCT_WEIGHT_UOM = "ProductWeightUOM";
  public static final String COL_PRODUCT_WIDTH = "ProductWidth";
  public static final String COL_PRODUCT_HEIGHT = "ProductHeight";
  public static final String COL_PRODUCT_LENGTH = "ProductLen";
  public static final String COL_PRODUCT_SIZE_UOM = "ProductSizeUOM";
  public static final String COL_PRODUCT_PICTURE_URL = "ProductPictureURL";

  /**
   * Vendor columns sit after the product columns and before the product custom field columns, in
   * both the header and each row.
   */
  public static final String COL_VENDOR_NAME = "Vendor";
  public static final String COL_VENDOR_DEFAULT = "DefaultVendor";
  public static final String COL_VENDOR_PART_NUMBER = "VendorPartNumber";
  public static final String COL_VENDOR_COST = "Cost";
  public static final String COL_VENDOR_UOM = "VendorUOM";

  /**
   * Set by each getHeader call and read by every getRowData call on every instance. This is shared
   * static state, so the most recent header decides which custom field columns all rows produce.
   */
  private static List<CustomFieldFpo> hdrPartCustomFields;
  private static List<CustomFieldFpo> hdrProductCustomFields;

  private String partNumber;
  private String partDescription;
  private String partDetails;
  private String UOM;
  private String partTypeID;
  private String partUrl;
  private String partRevision;
  private String partPictureURL;
  private String UPC;  
  /**
   * cost and price are Money values; when either is null, getRowData writes Money.ZERO in its
   * place rather than an empty cell.
   */
  private Money cost;
  private String vendor;
  private boolean defaultVendor;
  private String vendorPartNumber;
  private String productNumber;
  private String productDescription;
  private String productDetails;
  private String productUPC;
  private String productSKU;
  private Money price;
  private String vendorUOM;
  /**
   * active, productActive and productTaxable keep the text exactly as given, and getRowData writes
   * that text. The is... accessors convert it with Boolean.valueOf.
   */
  private String active;
  private String partTaxCode;
  /**
   * Standard cost is held as text and written to the StdCost column unchanged, with no parsing.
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

  private String productWeight;
  private String productWeightUOM;
  private String productWidth;
  private String productHeight;
  private String productLen;
  private String productSizeUOM;
  /**
   * Stored and shared by the copy constructor, but getRowData takes product custom field values
   * from productFpo, not from this collection.
   */
  private Collection<CustomField> productCustomFields;

  private String incomeAccount;
  private String productPictureURL;
  private String productActive;
  private String productTaxable;
  private String productTaxCode;
  private String productSOItemTypeID;

  /**
   * Sources for custom field values: getRowData looks up each active header field by id on these.
   * While one is null, its whole block of custom field cells is left out.
   */
  private PartFpo partFpo;
  private ProductFpo productFpo;

  /**
   * One flag per tracking column, written in list order, so it must follow the same order and
   * length as the tracking list passed to getHeader. It must be set before getRowData, which
   * iterates it directly.
   */
  private ArrayList<Boolean> partTracksList;

  /**
   * Kept with the row but never written by getRowData, and not carried over by the copy
   * constructor.
   */
  private String fileLineNum;

  public PartProductPricingRowData()
  {
  }

  /**
   * Copy constructor. Money, the Fpo objects, partTracksList and productCustomFields are shared
   * with the source row, not duplicated, so changing one changes the other. fileLineNum is not
   * copied and starts as null.
   */
  public PartProductPricingRowData(PartProductPricingRowData row)
  {
    partNumber = row.partNumber;
    partDescription = row.partDescription;
    partDetails = row.partDetails;
    UOM = row.UOM;
    partTypeID = row.partTypeID;
    partPictureURL = row.partPictureURL;
    UPC = row.UPC;
    cost = row.cost;
    vendor = row.vendor;
    defaultVendor = row.defaultVendor;
    vendorPartNumber = row.vendorPartNumber;
    productNumber = row.productNumber;
    productDescription = row.productDescription;
    productDetails = row.productDetails;
    productUPC = row.productUPC;
    productSKU = row.productSKU;
    price = row.price;
    vendorUOM = row.vendorUOM;
    active = row.active;
    partTaxCode = row.partTaxCode;
    setStdCost(row.stdCost);
    partTracksList = row.partTracksList;
    assetAccount = row.assetAccount;
    cogsAccount = row.cogsAccount;
    scrapAccount = row.scrapAccount;
    adjustmentAccount = row.adjustmentAccount;
    varienceAccount = row.varienceAccount;
    abcCode = row.abcCode;
    weight = row.weight;
    weightUOM = row.weightUOM;
    width = row.width;
    height = row.height;
    len = row.len;
    sizeUOM = row.sizeUOM;
    partUrl = row.partUrl;
    partRevision = row.partRevision;
    productWeight = row.productWeight;
    productWeightUOM = row.productWeightUOM;
    productWidth = row.productWidth;
    productHeight = row.productHeight;
    productLen = row.productLen;
    productSizeUOM = row.productSizeUOM;
    incomeAccount = row.incomeAccount;
    productPictureURL = row.productPictureURL;
    productActive = row.productActive;
    productTaxable = row.productTaxable;
    productTaxCode = row.productTaxCode;
    productSOItemTypeID = row.productSOItemTypeID;
    partFpo = row.partFpo;
    productFpo = row.productFpo;
    productCustomFields = row.productCustomFields;
  }

  /**
   * Builds the header and, as a side effect, records both custom field lists for later getRowData
   * calls. The column order is: fixed part columns, an optional PartTaxCode, StdCost, one
   * "Tracks-" column per tracking entry, the remaining part columns, a "CF-" column per active
   * part custom field, the product columns with either ProductTaxCode or ProductTaxable, the
   * vendor columns, and finally a "CFP-" column per active product custom field. Example with
   * isUs() true and trackings Lot and Serial: ..., Active, StdCost, Tracks-Lot, Tracks-Serial,
   * AssetAccount, ...
   */
  public static StringRowData getHeader(List<CustomFieldFpo> partCustomFields, List<CustomFieldFpo> productCustomFields, List<PartTracking> fullPartTrackingList)
  {
    hdrPartCustomFields = partCustomFields;
    hdrProductCustomFields = productCustomFields;

    List<String> headerData = new ArrayList<String>();

    headerData.add(COL_PART_NUMBER);
    headerData.add(COL_PART_DESCRIPTION);
    headerData.add(COL_PART_DETAILS);
    headerData.add(COL_PART_UOM);
    headerData.add(COL_PART_UPC);
    headerData.add(COL_PART_TYPE_ID);
    headerData.add(COL_PART_ACTIVE);
    // The part tax code column exists only when isUs() is false. With isUs() true the part section
    // has no tax column at all, while the product section swaps in ProductTaxable instead.
    if (!PropertyUtil.isUs())
    {
      headerData.add(COL_PART_TAX_CODE);
    }


    headerData.add(COL_PART_STD_COST);
    // Names come from the full tracking list, so every row gets one column per tracking entry, and
    // each row's flags must follow that same list.
    for (PartTracking partTracking : fullPartTrackingList)
    {
      headerData.add("Tracks-" + partTracking.getName());
    }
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
    headerData.add(COL_PART_URL);
    headerData.add(COL_PART_REVISION);

    // Inactive custom fields get no column; getRowData skips them by the same test so that
    // positions match.
    for (CustomFieldFpo customFieldFpo : partCustomFields)
    {
      if (customFieldFpo.isActiveFlag())
      {
        headerData.add("CF-" + customFieldFpo.getName());
      }
    }

    headerData.add(PartProductPricingRowData.COL_PRODUCT_NUMBER);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_DESCRIPTION);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_DETAILS);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_PRICE);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_SKU);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_UPC);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_ACTIVE);
    // The product section always has exactly one tax column: ProductTaxCode when isUs() is false,
    // ProductTaxable when it is true.
    if (!PropertyUtil.isUs())
    {
      headerData.add(PartProductPricingRowData.COL_PRODUCT_TAX_CODE);
    }
    else
    {
      headerData.add(PartProductPricingRowData.COL_PRODUCT_TAXABLE);
    }

    headerData.add(PartProductPricingRowData.COL_PRODUCT_SO_ITEM_TYPE_ID);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_INCOME_ACCOUNT);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_WEIGHT);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_WEIGHT_UOM);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_WIDTH);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_HEIGHT);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_LENGTH);
    headerData.add(PartProductPricingRowData.COL_PRODUCT_SIZE_UOM);

    headerData.add(PartProductPricingRowData.COL_VENDOR_NAME);
    headerData.add(PartProductPricingRowData.COL_VENDOR_DEFAULT);
    headerData.add(PartProductPricingRowData.COL_VENDOR_PART_NUMBER);
    headerData.add(PartProductPricingRowData.COL_VENDOR_COST);
    headerData.add(PartProductPricingRowData.COL_VENDOR_UOM);

    // The "CFP-" prefix keeps product custom field columns distinct from part "CF-" columns that
    // share a name.
    for (CustomFieldFpo customFieldFpo : productCustomFields)
    {
      if (customFieldFpo.isActiveFlag())
      {
        headerData.add("CFP-" + customFieldFpo.getName());
      }
    }

    return new StringRowData(headerData.toArray());
  }

  /**
   * Produces this row's cells in the header's column order. Null text fields go in as null
   * entries, and a missing price or cost becomes zero. A custom field cell is blank when the
   * entity has no entry for that field, when the value is empty, or when a date fails to parse.
   */
  public StringRowData getRowData()
  {
    ArrayList<String> rowData = new ArrayList<String>();
    rowData.add(partNumber);
    rowData.add(partDescription);
    rowData.add(partDetails);
    rowData.add(UOM);
    rowData.add(UPC);
    rowData.add(partTypeID);
    rowData.add(active);
    // Must give the same answer here as in getHeader for the cells to line up with their column
    // names.
    if (!PropertyUtil.isUs())
    {
      rowData.add(partTaxCode);
    }
    rowData.add(getStdCost());
    for (Boolean tracks : partTracksList)
    {
      // Each flag is written as "true" or "false"; a null entry in the list would throw here.
      rowData.add(tracks.toString());
    }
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
    rowData.add(partUrl);
    rowData.add(partRevision);

    // Runs only when getHeader has recorded part custom fields and a PartFpo is attached;
    // otherwise this section adds no cells at all.
    if (hdrPartCustomFields != null && partFpo != null)
    {
      for (CustomFieldFpo hdrPartCustomField : hdrPartCustomFields)
      {
        // the header lists only active custom fields
        if (!hdrPartCustomField.isActiveFlag())
        {
          continue;
        }
        // The lookup uses the header field's id. A null result means the part has no entry for
        // that field, and the cell is written blank.
        JsonCustomField customField = partFpo.getCustomField(hdrPartCustomField.getId());
        if (customField == null)
        {
          rowData.add("");
        }
        else
        {
          // Date values are parsed with Util.parse and written back out with Util.format, so the
          // cell uses that formatter's layout. A ParseException leaves the cell blank instead of
          // stopping the row.
          if (CustomFieldTypeConst.DATE.getName().equals(customField.getType()))
          {
            Date date;
            try
            {
              date = Util.parse(customField.getValue(), 4);
              rowData.add(Util.format(date));
            }
            catch (ParseException e)
            {
              rowData.add("");
            }
          }
          else
          {
            // Non-date values are written as stored, except that a value Util.isEmpty reports as
            // empty is written as an empty string.
            if (Util.isEmpty(customField.getValue()))
            {
              rowData.add("");
            }
            else
            {
              rowData.add(customField.getValue());
            }
          }
        }
      }
    }
    rowData.add(productNumber);
    rowData.add(productDescription);
    rowData.add(productDetails);
    // A set price is written without a currency symbol or grouping separators. A null price falls
    // back to the text of Money.ZERO, so the column is never empty.
    if (price != null)
    {
      rowData.add(price.toFullStringNoSymbolNoGrouping());
    }
    else
    {
      rowData.add(Money.ZERO.toFullStringNoSymbolNoGrouping());
    }
    rowData.add(productSKU);
    rowData.add(productUPC);
    rowData.add(productActive);
    if (!PropertyUtil.isUs())
    {
      rowData.add(productTaxCode);
    }
    else
    {
      rowData.add(productTaxable);
    }

    rowData.add(productSOItemTypeID);
    rowData.add(incomeAccount);
    rowData.add(productWeight);
    rowData.add(productWeightUOM);
    rowData.add(productWidth);
    rowData.add(productHeight);
    rowData.add(productLen);
    rowData.add(productSizeUOM);
    rowData.add(vendor);
    // defaultVendor is a primitive, so this cell is always "true" or "false", even on a row whose
    // vendor is never set.
    rowData.add(Boolean.toString(defaultVendor));
    rowData.add(vendorPartNumber);
    // Same null-to-zero rule as price, applied to the vendor cost.
    if (cost != null)
    {
      rowData.add(cost.toFullStringNoSymbolNoGrouping());
    }
    else
    {
      rowData.add(Money.ZERO.toFullStringNoSymbolNoGrouping());
    }
    rowData.add(vendorUOM);

    // Mirrors the part custom field block, using the product list and productFpo. Because it comes
    // last, it has no effect on the positions of earlier cells.
    if (hdrProductCustomFields != null && productFpo != null)
    {
      for (CustomFieldFpo hdrProductCustomField : hdrProductCustomFields)
      {
        // the header lists only active custom fields
        if (!hdrProductCustomField.isActiveFlag())
        {
          continue;
        }
        JsonCustomField customField = productFpo.getCustomField(hdrProductCustomField.getId());
        if (customField == null)
        {
          rowData.add("");
        }
        else
        {
          if (CustomFieldTypeConst.DATE.getName().equals(customField.getType()))
          {
            Date date;
            try
            {
              date = Util.parse(customField.getValue(), 4);
              rowData.add(Util.format(date));
            }
            catch (ParseException e)
            {
              rowData.add("");
            }
          }
          else
          {
            if (Util.isEmpty(customField.getValue()))
            {
              rowData.add("");
            }
            else
            {
              rowData.add(customField.getValue());
            }
          }
        }
      }
    }

    // The cell list becomes an Object array for StringRowData, in the same order as the header
    // built by getHeader.
    return new StringRowData(rowData.toArray());
  }

  public String getPartNumber()
  {
    return partNumber;
  }

  public void setPartNumber(String partNumber)
  {
    this.partNumber = partNumber;
  }

  public String getPartDescription()
  {
    return partDescription;
  }

  public void setPartDescription(String partDescription)
  {
    this.partDescription = partDescription;
  }

  public String getPartDetails()
  {
    return partDetails;
  }

  public void setPartDetails(String partDetails)
  {
    this.partDetails = partDetails;
  }

  public Money getCost()
  {
    return cost;
  }

  public void setCost(Money cost)
  {
    this.cost = cost;
  }

  public String getVendor()
  {
    return vendor;
  }

  public void setVendor(String vendor)
  {
    this.vendor = vendor;
  }

  public String getVendorPartNumber()
  {
    return vendorPartNumber;
  }

  public void setVendorPartNumber(String vendorPartNumber)
  {
    this.vendorPartNumber = vendorPartNumber;
  }

  public String getProductNumber()
  {
    return productNumber;
  }

  public void setProductNumber(String productNumber)
  {
    this.productNumber = productNumber;
  }

  public String getProductDescription()
  {
    return productDescription;
  }

  public void setProductDescription(String productDescription)
  {
    this.productDescription = productDescription;
  }

  public String getProductDetails()
  {
    return productDetails;
  }

  public void setProductDetails(String productDetails)
  {
    this.productDetails = productDetails;
  }

  public Money getPrice()
  {
    return price;
  }

  public void setPrice(Money price)
  {
    this.price = price;
  }

  /**
   * Not written by getRowData and not carried over by the copy constructor; it travels only with
   * this instance.
   */
  public String getFileLineNum()
  {
    return fileLineNum;
  }

  public void setFileLineNum(String fileLineNum)
  {
    this.fileLineNum = fileLineNum;
  }

  public String getUOM()
  {
    return UOM;
  }

  public void setUOM(String UOM)
  {
    this.UOM = UOM;
  }

  public String getProductUPC()
  {
    return productUPC;
  }

  public void setProductUPC(String productUPC)
  {
    this.productUPC = productUPC;
  }

  public String getProductSKU()
  {
    return productSKU;
  }

  public void setProductSKU(String productSKU)
  {
    this.productSKU = productSKU;
  }

  public String getProductSOItemTypeID()
  {
    return productSOItemTypeID;
  }

  public void setProductSOItemTypeID(String productSOItemTypeID)
  {
    this.productSOItemTypeID = productSOItemTypeID;
  }

  public String getPartTypeID()
  {
    return partTypeID;
  }

  public void setPartTypeID(String partTypeID)
  {
    this.partTypeID = partTypeID;
  }

  public String getVendorUOM()
  {
    return vendorUOM;
  }

  public void setVendorUOM(String vendorUOM)
  {
    this.vendorUOM = vendorUOM;
  }

  public String getPartUrl()
  {
    return partUrl;
  }

  public void setPartUrl(String partUrl)
  {
    this.partUrl = partUrl;
  }

  public void setPartRevision(String partRevision)
  {
    this.partRevision = partRevision;
  }

  public String getPartPictureURL()
  {
    return partPictureURL;
  }

  public void setPartPictureURL(String partPictureURL)
  {
    this.partPictureURL = partPictureURL;
  }

  public String getProductPictureURL()
  {
    return productPictureURL;
  }

  public void setProductPictureURL(String productPictureURL)
  {
    this.productPictureURL = productPictureURL;
  }

  /**
   * Boolean.valueOf ignores case and returns false for null or for any other text, so an unset
   * active value reads as false.
   */
  public boolean isActive()
  {
    return Boolean.valueOf(active);
  }

  public String getActive()
  {
    return active;
  }

  /**
   * The value is checked before it is stored, so a rejected value throws FBException and leaves
   * the previous value in place.
   */
  public void setActive(String active) throws FBException
  {
    checkBooleanString(active);

    this.active = active;
  }

  /**
   * Accepts "true" or "false" in any letter case: "TRUE" passes, while "yes" or "1" fails. Null
   * also fails, because equalsIgnoreCase returns false for a null argument. The caller keeps its
   * own spelling, since the stored text is not normalised.
   */
  private void checkBooleanString(String boolStr) throws FBException
  {
    if (!Boolean.TRUE.toString().equalsIgnoreCase(boolStr) && !Boolean.FALSE.toString().equalsIgnoreCase(boolStr))
    {
      throw new FBException("Boolean values must be either \"true\" or \"false\".  Value = " + boolStr);
    }
  }

  public String getPartTaxCode()
  {
    return partTaxCode;
  }

  public void setPartTaxCode(String taxCode)
  {
    partTaxCode = taxCode;
  }

  public boolean isProductActive()
  {
    return Boolean.valueOf(productActive);
  }

  public String getProductActive()
  {
    return productActive;
  }

  /**
   * The same true/false check as setActive; a failure throws FBException before the field changes.
   */
  public void setProductActive(String productActive) throws FBException
  {
    checkBooleanString(productActive);
    this.productActive = productActive;
  }

  public boolean isProductTaxable()
  {
    return Boolean.valueOf(productTaxable);
  }

  public String getProductTaxable()
  {
    return productTaxable;
  }

  /**
   * Stored without the true/false check that the active setters use. isProductTaxable therefore
   * treats anything other than "true", in any case, as false.
   */
  public void setProductTaxable(String productTaxable)
  {
    this.productTaxable = productTaxable;
  }

  public String getProductTaxCode()
  {
    return productTaxCode;
  }

  public void setProductTaxCode(String productTaxCode)
  {
    this.productTaxCode = productTaxCode;
  }

  /**
   * The list is kept by reference, not copied, and rows made with the copy constructor share it.
   */
  public void setPartTracksList(ArrayList<Boolean> partTracksList)
  {
    this.partTracksList = partTracksList;
  }

  public ArrayList<Boolean> getPartTracksList()
  {
    return partTracksList;
  }

  public String getAssetAccount()
  {
    return assetAccount;
  }

  public void setAssetAccount(String assetAccount)
  {
    this.assetAccount = assetAccount;
  }

  public String getCOGSAccount()
  {
    return cogsAccount;
  }

  public void setCOGSAccount(String cogsAccount)
  {
    this.cogsAccount = cogsAccount;
  }

  public String getAdjustmentAccount()
  {
    return adjustmentAccount;
  }

  public void setAdjustmentAccount(String adjustmentAccount)
  {
    this.adjustmentAccount = adjustmentAccount;
  }

  public String getScrapAccount()
  {
    return scrapAccount;
  }

  public void setScrapAccount(String scrapAccount)
  {
    this.scrapAccount = scrapAccount;
  }

  public String getVarienceAccount()
  {
    return varienceAccount;
  }

  public void setVarienceAccount(String varienceAccount)
  {
    this.varienceAccount = varienceAccount;
  }

  public String getABCCode()
  {
    return abcCode;
  }

  public void setABCCode(String abcCode)
  {
    this.abcCode = abcCode;
  }

  public String getIncomeAccount()
  {
    return incomeAccount;
  }

  public void setIncomeAccount(String incomeAccount)
  {
    this.incomeAccount = incomeAccount;
  }

  public String getWeight()
  {
    return weight;
  }

  public void setWeight(String weight)
  {
    this.weight = weight;
  }

  public String getWeightUOM()
  {
    return weightUOM;
  }

  public void setWeightUOM(String weightUOM)
  {
    this.weightUOM = weightUOM;
  }

  public String getWidth()
  {
    return width;
  }

  public void setWidth(String width)
  {
    this.width = width;
  }

  public String getHeight()
  {
    return height;
  }

  public void setHeight(String height)
  {
    this.height = height;
  }

  public String getLen()
  {
    return len;
  }

  public void setLen(String len)
  {
    this.len = len;
  }

  public String getSizeUOM()
  {
    return sizeUOM;
  }

  public void setSizeUOM(String sizeUOM)
  {
    this.sizeUOM = sizeUOM;
  }

  public String getProductWeight()
  {
    return productWeight;
  }

  public void setProductWeight(String productWeight)
  {
    this.productWeight = productWeight;
  }

  public String getProductWeightUOM()
  {
    return productWeightUOM;
  }

  public void setProductWeightUOM(String productWeightUOM)
  {
    this.productWeightUOM = productWeightUOM;
  }

  public String getProductWidth()
  {
    return productWidth;
  }

  public void setProductWidth(String productWidth)
  {
    this.productWidth = productWidth;
  }

  public String getProductHeight()
  {
    return productHeight;
  }

  public void setProductHeight(String productHeight)
  {
    this.productHeight = productHeight;
  }

  public String getProductLen()
  {
    return productLen;
  }

  public void setProductLen(String productLen)
  {
    this.productLen = productLen;
  }

  public String getProductSizeUOM()
  {
    return productSizeUOM;
  }

  public void setProductSizeUOM(String productSizeUOM)
  {
    this.productSizeUOM = productSizeUOM;
  }

  public String getUPC()
  {
    return UPC;
  }

  public void setUPC(String UPC)
  {
    this.UPC = UPC;
  }

  public boolean isDefaultVendor()
  {
    return defaultVendor;
  }

  public void setDefaultVendor(boolean defaultVendor)
  {
    this.defaultVendor = defaultVendor;
  }

  /**
   * The raw Collection is assigned to a Collection<CustomField> field without checking its
   * elements.
   */
  public void setProductCustomFields(Collection customFields)
  {
    this.productCustomFields = customFields;
  }

  public Collection getProductCustomFields()
  {
    return productCustomFields;
  }

  public String getStdCost()
  {
    return stdCost;
  }

  /**
   * Stores the text as given; getRowData writes it in the StdCost column with no parsing.
   */
  public void setStdCost(String stdCost)
  {
    this.stdCost = stdCost;
  }

  /**
   * Attach before calling getRowData, or that row will have no part custom field cells.
   */
  public void setPart(PartFpo part)
  {
    this.partFpo = part;
  }

  /**
   * Attach before calling getRowData, or that row will have no product custom field cells.
   */
  public void setProduct(ProductFpo product)
  {
    this.productFpo = product;
  }
}
