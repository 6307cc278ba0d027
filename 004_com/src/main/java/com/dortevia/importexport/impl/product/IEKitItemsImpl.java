/*
 * Imports and exports kit products as CSV-style rows. A "Product" row defines a kit parent, and
 * the "KitItem" rows after it define that kit's components; optional items take one row per
 * option. importData walks the rows with one list iterator and keeps the current parent, an item
 * count and a running sort order in locals from row to row. Each Product row for an existing
 * product first clears that product's kit items through deleteAllKitItems. Row errors are gathered
 * into one message, and the import is rolled back if any exist or committed once if none do.
 * exportData writes the same layout back: two header rows, then each kit's Product row followed by
 * its item rows.
 */
package com.dortevia.importexport.impl.product;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customfield.CustomFieldManager;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.kitoption.KitOptionRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.ProductModule;
import com.peldatec.eve.modules.TaxRateModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One object serves as both importer and exporter. It keeps no per-call state in fields: every
 * import value lives in locals of importData, and every manager is reached through IEUtil.
 */
public class IEKitItemsImpl implements IImport, IExport
{

   /**
    * Only exportData writes to this log, and only when an SQLException ends the export early.
    */
   private final transient Log log = LogFactory.getLog(getClass());

   private static final String defaultExportFilename = "KitItems.csv";
   private static final String exportDescription =
         "Export Kit definitions of products.";
   private static final String importDescription =
         "Create (or update) Kit definition of products.";
   /**
    * Export and import point at the same HTML instruction resource.
    */
   private static final String exportInstructionFile = "/com/dortevia/importexport/impl/product/importKitItems.html";
   private static final String importInstructionFile = "/com/dortevia/importexport/impl/product/importKitItems.html";

   /**
    * Column order of a Product row. The import uses it when the first row is not a "Flag" header.
    * At runtime both import and export append one "CF-<name>" column per active product custom
    * field after these columns.
    */
   public static final String[] defaultKitProductHeader = {"Flag",
      "ProductNumber",
      "Description",
      "Details",
      "Price",
      "SKU",
      "UPC",
      "Active",
      "Taxable",
      "IncomeAccount",
      "PictureURL",
      "ShowOnSOComboBox",
      "SpecifyKitPrice",
      "AddKitAsGroup",
      "DisplayType"};

   /**
    * Column order of a KitItem row. The export builds its KitItem rows as plain text in this
    * order, and the three option columns appear only on optional item rows.
    */
   public static final String[] defaultKitItemHeader = {"Flag",
      "ProductNumber",
      "Quantity",
      "UOM",
      "Note",
      "SOItemTypeID",
      "KitItemTypeID",
      "Description",
      "MinQty",
      "MaxQty",
      "QtyPriceAdjustment",
      "SortOrder",
      "OptionalProductNumber",
      "DefaultFlag",
      "PriceAdjustment",
      "TaxRateName",
      "DiscountName"};

   /**
    * Accepts only a List of StringRowData, and any other objData type is rejected with error 1505.
    * The method returns true only after a final commit; every failure ends in a thrown
    * FBException, except the custom-field lookup failure, which returns false. With commitEachLine
    * set, each saved KitItem row is also committed on its own.
    */
   public boolean importData(EVEModule eveModule, Object objData, HashMap params, Object[] locGrpIDs, boolean commitEachLine) throws FBException
   {
      // initialize EVEModule utility
      init(eveModule);

      // Holds one entry per failed row. Any text here at the end makes the whole import roll back.
      StringBuilder msg = new StringBuilder();
      // get logic classes
      LogicImage imageLogic = (LogicImage) eveModule.getInstance(LogicImage.class);
      LogicProduct productLogic = (LogicProduct) eveModule.getInstance(LogicProduct.class);
      CustomFieldModule customFieldModule = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);
      ProductModule productModule = (ProductModule) eveModule.getInstance(ProductModule.class);

      // The current kit parent. It is replaced on every Product row and read by the KitItem rows
      // that follow it.
      ProductRecord parentProductRecord = null;
      // Reset on each Product row and checked after each kit item is saved, to decide whether the
      // parent is saved again.
      boolean parentProductModified = false;
      // Counts every row in the list, header rows included, so the line numbers in error messages
      // are 1-based positions in the list.
      int lineNumber = 0;
      StringRowData kitItemHeader = null;
      // Sort order for the next kit item. It restarts at 1 for each kit and advances by one per
      // item.
      int sortOrderNum = 1;
      // Counts the KitItem rows since the last Product row. A kit is rejected when this is still
      // zero as the next kit starts or as the file ends.
      int kitItemCount = 0;
      java.util.Collection<CustomFieldRecord> customFields;
      try
      {
         // If the custom-field lookup fails, the method returns false before any row is read and
         // without building any message.
         customFields = IEUtil.customFieldManager.findByTableID(ProductRecord.RECORD_TYPE);
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         return false;
      }
      // Product columns are the defaults plus "CF-" and the name of each active custom field. For
      // example, an active field named Color adds the column "CF-Color".
      ArrayList<String> productHeaderArray = new ArrayList<String>(Arrays.asList(defaultKitProductHeader));
      for (CustomFieldRecord customFieldRecord : customFields)
      {
         if (customFieldRecord.isActiveFlag())
         {
            productHeaderArray.add("CF-" + customFieldRecord.getName());
         }
      }
      StringRowData productHeader = new StringRowData(productHeaderArray.toArray());
      if (objData instanceof List)
      {
         //For some reason, this represents the list of kits
         List<StringRowData> rows = (List) objData;
         ListIterator<StringRowData> iter = rows.listIterator();
         while (iter.hasNext())
         {
            StringRowData row = iter.next();
            lineNumber++;
            // A "Flag" header in the first row replaces the Product header, and a "Flag" header in
            // the second row replaces the KitItem header. Header rows anywhere else are not
            // recognized.
            if (lineNumber == 1 && row.get(0).equalsIgnoreCase("Flag"))
            {
               productHeader = row;
               continue;
            }
            else if (lineNumber == 2 && row.get(0).equalsIgnoreCase("Flag"))
            {
               kitItemHeader = row;
               continue;
            }
            else if (productHeader == null)
            {
               //Set the header to the default header, and continue to process
               productHeader = new StringRowData(defaultKitProductHeader);
            }
            // Reached for the first data row when the second row was not a header, so KitItem rows
            // fall back to the default column order.
            if (kitItemHeader == null)
            {
               //Set the header to the default header, and continue to process
               kitItemHeader = new StringRowData(defaultKitItemHeader);
            }
            try
            {
               // A row is read by name only after setColumnNames binds it to the header that
               // matches its Flag value.
               if (row.get(0).equalsIgnoreCase("Product"))
               {
                  row.setColumnNames(productHeader);
                  // The previous kit must have had at least one KitItem row. For example, rows
                  // Product A then Product B fail on B's line, naming A.
                  if (kitItemCount < 1 && parentProductRecord != null)
                  {
                     throw new FBException("Kits must have at least one kit item. Please add kit items for: " + parentProductRecord.getNum());
                  }
                  kitItemCount = 0;
                  // clear out previous information
                  String parentProductNumber = row.get("ProductNumber");
                  // An existing product number means the existing product is updated: its old kit
                  // items are deleted, and the fields in this row overwrite its values.
                  parentProductRecord = IEUtil.productManager.findByNumber(parentProductNumber);
                  parentProductModified = false;
                  if (parentProductNumber == null) throw new FBException("Product number is a required field.");
                  // A product number not yet stored creates a new record with default values, the
                  // kit flag set, and the number from this row.
                  if (parentProductRecord == null)
                  {
                     // create new record
                     parentProductRecord = IEUtil.productManager.getNewRecord();
                     parentProductRecord.setDefaultValues();
                     parentProductRecord.setKitFlag(true);
                     parentProductRecord.setNum(row.getString("ProductNumber"));
                  }
                  else
                  {
                     //Pre-delete all existing Kit Items for the Product
                     deleteAllKitItems(parentProductRecord);
                  }
                  sortOrderNum = 1;
                  boolean specifyKitPrice;
                  // A blank SpecifyKitPrice counts as true.
                  if (row.getString("SpecifyKitPrice") != null)
                  {
                     specifyKitPrice = row.getBoolean("SpecifyKitPrice");
                  }
                  else
                  {
                     specifyKitPrice = true;
                  }
                  if (row.getString("Description") == null) throw new FBException("Description is a required field.");

                  // save records
                  parentProductRecord.setDescription(row.getString("Description"));


                  if (row.getString("Details") != null) parentProductRecord.setDetails(row.getString("Details"));
                  // The Price column is used only while the kit price is specified. With
                  // SpecifyKitPrice=false, a Price of 12.50 is ignored and the price is set to
                  // zero.
                  if (row.getString("Price") != null && specifyKitPrice)
                     parentProductRecord.setPrice(row.getMoney("Price"));
                  if (!specifyKitPrice)
                     parentProductRecord.setPrice(new Money(0L));
                  if (row.getString("SKU") != null) parentProductRecord.setSKU(row.getString("SKU"));
                  if (row.getString("UPC") != null) parentProductRecord.setUPC(row.getString("UPC"));
                  // Active, Taxable, ShowOnSOComboBox and AddKitAsGroup all default to true when
                  // their column is blank.
                  if (row.getString("Active") != null)
                     parentProductRecord.setActiveFlag(row.getBoolean("Active"));
                  else
                     parentProductRecord.setActiveFlag(true);//Setting this to the unedited value
                  if (row.getString("Taxable") != null)
                     parentProductRecord.setTaxableFlag(row.getBoolean("Taxable"));
                  else
                     parentProductRecord.setTaxableFlag(true);//Forcing the true value here.
                  // The income account is matched by name. A name that matches no account fails
                  // the row, and a blank column leaves the account unchanged.
                  if (row.getString("IncomeAccount") != null)
                  {
                     ASAccountRecord incomeAccount = IEUtil.asAccountManager.findByName(row.getString("IncomeAccount"));
                     if (incomeAccount == null)
                        throw new FBException("Income Account does not match any account in Fishbowl. Missing account: " + row.getString("IncomeAccount"));

                     parentProductRecord.setIncomeAccountID(incomeAccount.getID());
                  }
                  if (row.getString("ShowOnSOComboBox") != null)
                  {
                     parentProductRecord.setShowSOComboFlag(row.getBoolean("ShowOnSOComboBox"));
                  }
                  else
                  {
                     parentProductRecord.setShowSOComboFlag(true);
                  }
                  // The use-price flag mirrors the resolved SpecifyKitPrice, so the grouping check
                  // below sees the defaulted value.
                  parentProductRecord.setUsePriceFlag(specifyKitPrice);

                  if (row.getString("AddKitAsGroup") != null)
                  {
                     parentProductRecord.setKitGroupedFlag(row.getBoolean("AddKitAsGroup"));
                  }
                  else
                  {
                     parentProductRecord.setKitGroupedFlag(true);
                  }
                  // check conditions for invalid input combinations

                  if (!parentProductRecord.isKitGroupedFlag() && parentProductRecord.isUsePriceFlag())
                  {
                     // This is reached when AddKitAsGroup is false while SpecifyKitPrice is true
                     // or blank (blank counts as true). An ungrouped kit therefore needs
                     // SpecifyKitPrice=false stated explicitly.
                     throw new FBException("The kit must be grouped if the price is specified.");
                  }

                  // DisplayType is taken as a raw integer id. When it is blank, SHOW_ALL is used.
                  if (row.getInteger("DisplayType") != null)
                  {
                     parentProductRecord.setDisplayTypeID(row.getInteger("DisplayType"));
                  }
                  else
                  {
                     parentProductRecord.setDisplayTypeID(KitDisplayTypeConst.SHOW_ALL.getId());
                  }
                  // One DTO is built for each custom field whose "CF-" column has a value in this
                  // row. Blank columns leave that field out of the values passed to
                  // saveCustomFields.
                  ArrayList<CustomFieldDTO> customFieldValues = new ArrayList<CustomFieldDTO>();
                  for (java.util.Iterator<CustomFieldRecord> iterator = customFields.iterator(); iterator.hasNext();)
                  {
                     CustomFieldRecord customFieldRecord = iterator.next();
                     String columnName = "CF-" + customFieldRecord.getName();
                     if (row.getString(columnName) != null)
                     {
                        String columnValue = row.getString(columnName);
                        CustomFieldDTO customFieldDTO = (CustomFieldDTO) DTOProxyFactory.createValueObject(CustomFieldDTO.class);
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
                  }
                  // The parent is saved before its custom fields, its picture and its kit items,
                  // because all of them are keyed by the parent's ID.
                  eveModule.save(parentProductRecord);
                  customFieldModule.saveCustomFields(customFieldValues, parentProductRecord.getID());
                  if (row.getString("PictureURL") != null)
                  {
                     try
                     {
                        // The picture text is turned into a URL and read from its stream. The
                        // system property "ImageModule.Product.save" decides whether the full-size
                        // image is kept.
                        URL url = ObjectManager.toImageUrl(row.getString("PictureURL"));

                        InputStream is = url.openStream();
                        boolean saveFullSize = Boolean.getBoolean("ImageModule.Product.save");
                        imageLogic.saveFile(is, "Product", parentProductRecord.getID(), saveFullSize);
                     }
                     catch (java.io.IOException e)
                     {
                        // This IllegalArgumentException is caught by the general Exception handler
                        // below, so the picture error is recorded and the remaining rows are still
                        // processed.
                        throw new IllegalArgumentException("File was unable to be converted to a URL: " + row.getString("PictureURL"), e);
                     }
                  }
               }


               // This is a separate check, not else-if. A row whose Flag is neither Product nor
               // KitItem matches neither check and is skipped without error.
               if (row.get(0).equalsIgnoreCase("KitItem"))
               {
                  row.setColumnNames(kitItemHeader);
                  // The row is counted before it is validated, so a KitItem row that fails still
                  // counts toward the kit's item total.
                  kitItemCount++;
                  // create new kitItem record
                  KitItemRecord kitItemRecord = IEUtil.kitItemManager.getNewRecord();
                  // Items are stored under the KIT_ITEM kit type. That is the same type exportData
                  // and deleteAllKitItems query by.
                  kitItemRecord.setKitTypeID(KitTypeConst.KIT_ITEM.getId());

                  //  check for UOM requirements
                  if (row.getString("UOM") != null && row.getString("UOM").trim().length() > 0)
                  {
                     // The UOM code must match a UOM that exists and is active.
                     UOMRecord uomRecord = IEUtil.uomManager.findByCode(row.getString("UOM"));
                     if (uomRecord == null || !uomRecord.isActiveFlag())//You can't add products using an inactive UOM.
                     {
                        throw new FBException("UOM doesn't match any known UOM in Fishbowl.  Missing UOM code: " + row.getString("UOM"));
                     }
                     int uomID = uomRecord.getID();

                     // check for uom conversion
                     ProductRecord tempProduct = null;
                     // The product for the conversion check is taken from ProductNumber, or from
                     // OptionalProductNumber when ProductNumber is blank.
                     if (row.getString("ProductNumber") != null)
                        tempProduct = IEUtil.productManager.findByNumber(row.getString("ProductNumber"));
                     else if (row.getString("OptionalProductNumber") != null)
                        tempProduct = IEUtil.productManager.findByNumber(row.get("OptionalProductNumber"));
                     // If that product is stored in a different UOM, a conversion from its UOM to
                     // the row's UOM must exist.
                     if (tempProduct != null && tempProduct.getUOMID() != uomID)
                     {
                        UOMConversionRecord uomConversion = IEUtil.uomConversionManager.findConversion(tempProduct.getUOMID(), uomID);

                        if (uomConversion == null) throw new FBException("UOM does not have a conversion to the product's stored UOM.");
                     }
                     // get uom record for import requirements
                     UOMRecord uomRecord1 = IEUtil.uomManager.findByID(uomID);

                     // find product by number (maybe)
                     if (row.getString("ProductNumber") != null)
                     {
                        // The child is looked up by number. Its number must differ from the
                        // parent's, so a kit cannot list itself directly.
                        ProductRecord childProductRecord = IEUtil.productManager.findByNumber(row.getString("ProductNumber"));

                        if (childProductRecord == null)
                           throw new FBException("Child product number doesn't match any known product number in Fishbowl.  Missing Child Product Num: " + row.getString("ProductNumber"));

                        if (childProductRecord.getNum().equals(parentProductRecord.getNum()))
                           throw new FBException("The parent product cannot be added as a child product in it's own Kit.");
                        // set domain objects
                        kitItemRecord.setProductID(childProductRecord.getID());
                        // This description stays in place unless a Description column value
                        // replaces it below.
                        kitItemRecord.setDescription(childProductRecord.getDescription());
                     }
                     // The item is linked to the current parent, so a KitItem row before any
                     // Product row cannot attach to a kit.
                     kitItemRecord.setKitProductID(parentProductRecord.getID());
                     Quantity qty = row.getQuantity("Quantity");
                     // Quantity must be above zero. An integral UOM also requires a whole number,
                     // so 2.5 fails while 3 passes.
                     if (qty.lessThanOrEqualTo(0)) throw new FBException("The Quantity must be greater than zero for the Kit Item.");
                     if (uomRecord1.isIntegral() && !qty.isIntegral())
                     {
                        throw new FBException("The UOM requires that the Quantity column be a whole number.");
                     }
                     kitItemRecord.setDefaultQty(qty);
                     kitItemRecord.setUomID(uomID);

                     // check for required field
                     if (row.getInteger("SOItemTypeID") == null)
                        throw new FBException("SOItemTypeID is a required field.");
                     // SOItemTypeID is required. KitItemTypeID defaults to STANDARD when blank.
                     kitItemRecord.setSoItemTypeID(row.getInteger("SOItemTypeID"));
                     kitItemRecord.setKitItemTypeID(KitItemTypeConst.STANDARD.getId());
                     if (row.getInteger("KitItemTypeID") != null) 
                        kitItemRecord.setKitItemTypeID(row.getInteger("KitItemTypeID"));

                     // Standard and variable items get the product number as a prefix on their
                     // description, unless the description already starts with it
                     // (case-insensitive). For example, ProductNumber B100 with Description "Bolt"
                     // becomes "B100 - Bolt", while "b100 bolt" is kept as is. All other types
                     // keep the text unchanged.
                     if (row.getString("Description") != null)
                     {
                        //The desired description requrement is that the Kit will always have the products
                        //Number first, then the Description after that, unless it is a product line which allows
                        //different descriptions.
                        if (kitItemRecord.getKitItemTypeID() != KitItemTypeConst.STANDARD.getId() &&
                            kitItemRecord.getKitItemTypeID() != KitItemTypeConst.VARIABLE.getId())
                        {
                           kitItemRecord.setDescription(row.getString("Description"));
                        }
                        else if (row.getString("Description").toUpperCase(Locale.US).startsWith(row.getString("ProductNumber").toUpperCase(Locale.US)))
                        {
                           kitItemRecord.setDescription(row.getString("Description"));
                        }
                        else
                        {
                           kitItemRecord.setDescription(row.getString("ProductNumber") + " - " + row.getString("Description"));
                        }
                     }

                     // check requirements for variable items
                     int kitItemTypeID = kitItemRecord.getKitItemTypeID();
                     // Only variable and variable-optional items enforce the quantity-range rules
                     // below.
                     boolean isVariableQty = kitItemTypeID == KitItemTypeConst.VARIABLE.getId() ||
                                             kitItemTypeID == KitItemTypeConst.VARIABLE_OPTIONAL.getId();
                     // MaxQty is read before MinQty so that the MinQty check can compare against
                     // the maximum already set on the record.
                     if (row.getQuantity("MaxQty") != null)
                     {
                        qty = row.getQuantity("MaxQty");
                        if (isVariableQty && qty.lessThanOrEqualTo(0)) throw new FBException("The MaxQty must be greater than zero for the Kit Item.");
                        if (uomRecord1.isIntegral() && !qty.isIntegral())
                        {
                           throw new FBException("The UOM requires that the MaxQty column be a whole number.");
                        }
                        kitItemRecord.setMaxQty(qty);
                     }
                     if (row.getQuantity("MinQty") != null)
                     {
                        qty = row.getQuantity("MinQty");
                        // For variable types, MinQty may be zero but not negative, and it must not
                        // exceed MaxQty. For example, Min 5 with Max 3 fails.
                        if (isVariableQty && qty.lessThan(0)) throw new FBException("The MinQty must be a positive number for the Kit Item.");
                        if (uomRecord1.isIntegral() && !qty.isIntegral())
                        {
                           throw new FBException("The UOM requires that the MinQty column be a whole number.");
                        }
                        if (isVariableQty && kitItemRecord.getMaxQty().lessThan(qty))
                           throw new FBException("The MaxQty must be greater than or equal to the MinQty for the Kit Item.");
                        kitItemRecord.setMinQty(qty);
                     }
                     // For variable types, the default quantity must be at least the minimum. For
                     // example, MinQty 2 with Quantity 1 fails.
                     if (isVariableQty && kitItemRecord.getDefaultQty().lessThan(kitItemRecord.getMinQty())) throw new FBException("The Quantity must be greater than or equal to the MinQty for the Kit Item.");

                     if (row.getMoney("QtyPriceAdjustment") != null)
                        kitItemRecord.setQtyPriceAdjustment(row.getMoney("QtyPriceAdjustment"));
                     // An explicit SortOrder resets the running counter, and later rows continue
                     // from it. For example, 10 and then blank give 10 and 11.
                     if (row.getInteger("SortOrder") != null)
                        sortOrderNum = row.getInteger("SortOrder");

                     // Post-increment: the current value goes on this item, and the next item gets
                     // that value plus one.
                     kitItemRecord.setSortOrder(sortOrderNum++);
                     if (row.getString("Note") != null)
                        kitItemRecord.setNote(com.peldatec.util.CSVUtil.unwrap(row.getString("Note")));

                     //  check for discounts or taxes
                     if (kitItemRecord.getKitItemTypeID() == 50)  // Discount
                     {
                        // Discount items (type 50) need a DiscountName that matches a stored
                        // discount. Their Description column is taken verbatim, replacing any
                        // prefixed form.
                        if (row.getString("DiscountName") == null)
                           throw new FBException("DiscountName is a required field for Discount kit item types.");
                        ItemAdjustRecord discountRecord = IEUtil.itemAdjustManager.findByName(row.getString("DiscountName"));
                        if (discountRecord == null)
                           throw new FBException("Discount does not match any discount in Fishbowl. Missing Discount name: " + row.getString("DiscountName"));
                        kitItemRecord.setDiscountID(discountRecord.getID());
                        if (row.getString("Description") != null)
                           kitItemRecord.setDescription(row.getString("Description"));
                     }
                     if (kitItemRecord.getKitItemTypeID() == 60)  // Tax Rate
                     {
                        // Tax-rate items (type 60) need a TaxRateName that matches a stored tax
                        // rate. Their Description is also taken verbatim.
                        if (row.getString("TaxRateName") == null)
                           throw new FBException("TaxRateName is a required field for Tax Rate kit item types.");
                        TaxRateRecord taxRateRecord = IEUtil.taxRateManager.findByName(row.getString("TaxRateName"));
                        if (taxRateRecord == null)
                           throw new FBException("Tax Rate does not match any tax rate in Fishbowl. Missing Tax Rate name: " + row.getString("TaxRateName"));
                        kitItemRecord.setTaxRateID(taxRateRecord.getID());
                        if (row.getString("Description") != null)
                           kitItemRecord.setDescription(row.getString("Description"));
                     }

                     // The kit item is saved before its options, because each option stores this
                     // item's ID.
                     eveModule.save(kitItemRecord);
                     //Check for optional kit items which don't require the kit item twice
                     if (kitItemRecord.getKitItemTypeID() == KitItemTypeConst.OPTIONAL.getId() ||
                         kitItemRecord.getKitItemTypeID() == KitItemTypeConst.VARIABLE_OPTIONAL.getId())
                     {
                        //Collaspe all Optional Kit Items of the same item type (Description field must match the previous descriptions)
                        boolean stillTheSameProduct = true;
                        // Consecutive rows with exactly the same Description (case-sensitive)
                        // become options of this single kit item, and the current row is the first
                        // option. For example, three rows described Color give one item with three
                        // options, and a following Size row starts a new item.
                        String curDescription = row.getString("Description");
                        //Determine if a group is required and if a default exists
                        boolean hasDefault = false;
                        do
                        {
                           KitOptionRecord kitOptionRecord = IEUtil.kitOptionManager.getNewRecord();
                           kitOptionRecord.setKitItemID(kitItemRecord.getID());
                           // Each option row needs an OptionalProductNumber that matches a stored
                           // product.
                           ProductRecord productRecord = IEUtil.productManager.findByNumber(row.get("OptionalProductNumber"));
                           if (productRecord == null)
                              throw new FBException("Can't find a product whose number is: " + row.get("OptionalProductNumber"));
                           kitOptionRecord.setProductID(productRecord.getID());
                           // Each group must have exactly one default. A second default throws
                           // inside the loop, and a group with no default throws once the loop
                           // ends.
                           kitOptionRecord.setDefaultFlag(row.getBoolean("DefaultFlag"));
                           kitOptionRecord.setPriceAdjustment(row.getMoney("PriceAdjustment"));
                           if (kitOptionRecord.isDefaultFlag())
                           {
                              if (hasDefault)
                              {
                                 throw new FBException("Only one default allowed per option group. Group Name: " + curDescription);
                              }
                              hasDefault = true;
                           }
                           eveModule.save(kitOptionRecord);
                           // Advancing here consumes the following row inside this outer
                           // iteration. From an absorbed row only the Description,
                           // OptionalProductNumber, DefaultFlag and PriceAdjustment columns are
                           // read, and its Flag column is not checked.
                           if (iter.hasNext())
                           {
                              row = iter.next();
                              // The next row is bound to the KitItem header before its Description
                              // is compared.
                              row.setColumnNames(kitItemHeader);
                              lineNumber++;
                              if (row == null || row.getString("Description") == null || !row.getString("Description").equals(curDescription))
                              {
                                 stillTheSameProduct = false;
                                 // On a Description mismatch, the iterator and line counter step
                                 // back, so the outer loop processes that row itself.
                                 iter.previous();
                                 lineNumber--;
                              }
                           }
                           else
                           {
                              // Reaching the end of the list also ends the option group.
                              stillTheSameProduct = false;
                           }
                        }
                        while (stillTheSameProduct);

                        //Determine if a group is required and if a default exists
                        if (!hasDefault)
                           throw new FBException("The option group needs a default.  Group Name: " + curDescription);
                     }

                     // Once the item and its options are saved, checkKitLoop is called on the
                     // parent with an empty stack, and with commitEachLine set the work so far is
                     // committed.
                     if (parentProductModified)
                     {
                        eveModule.save(parentProductRecord);
                     }

                     // check kit loop
                     productLogic.checkKitLoop(parentProductRecord.getID(), new Stack<>());

                     // commit at this point
                     if (commitEachLine)
                        eveModule.commit();
                  }
                  else
                  {
                     // a missing UOM is reported as an inactive UOM
                     throw new ExceptionMainForce(CodeObjectConst.KIT_ITEM, CodeErrorConst.UOM_INACTIVE, new Object[]{row.getString("ProductNumber")});
                  }
               }

            }
            catch (FBException e)
            {
               // An FBException records the line and parent number, then stops reading rows at the
               // first such error.
               msg.append("Exception on line: ").append(lineNumber).append("\nParent Product Num: ").append(parentProductRecord == null ? "" : parentProductRecord.getNum()).append("\n")
                                              .append(e.getMessage()).append("\n");
               break;
            }
            catch (ExceptionMainForce e)
            {
               // An ExceptionMainForce also stops at the first error. Its text comes from
               // getMsgErr, and this path is reached, for example, by a KitItem row with a blank
               // UOM.
               msg.append("Exception on line: ").append(lineNumber).append("\nParent Product Num: ").append(parentProductRecord == null ? "" : parentProductRecord.getNum()).append("\n")
                                              .append(e.getMsgErr()).append("\n");
               break;
            }
            catch (Exception e)
            {
               // Any other exception is recorded, and reading continues, so several of these
               // errors can collect in one message.
               msg.append("Exception on line: ").append(lineNumber).append("\nParent Product Num: ").append(parentProductRecord == null ? "" : parentProductRecord.getNum()).append("\n")
                                              .append(e.getMessage()).append("\n");
            }
         }
         // Reached only without errors. No Product row at all means a format error; otherwise the
         // last kit had no items.
         if (msg.length() == 0 && kitItemCount < 1)
         {
            if (parentProductRecord == null)
            {
               throw new FBException("The import file is formatted incorrectly.  Please read the import documentation and reformat the file.");
            }
            throw new FBException("Kits must have at least one kit item. Please add kit items for: " + parentProductRecord.getNum());

         }
      }
      else
      {
         throw new FBException(1505);
      }
      try
      {
         // Any recorded error rolls back and throws one exception that lists every failed line.
         if (msg.toString().length() != 0)
         {
            eveModule.rollback();
            throw new com.peldatec.fb.util.FBException("The following lines of the CSV import do not have the correct format or contain incompatible data. " +
                                                   "Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" +
                                                   msg.toString());
         }
         else
         {
            // On success, one commit is followed by a refresh of the product list.
            eveModule.commit();
            productModule.listProductsBigRefresh();
            return true;
         }

      }
      catch (InvalidTypeException e)
      {
         // A failure while committing or rolling back is wrapped into the same user message, with
         // a commit note appended.
         msg.append("Exception when committing.\n");
         throw new com.peldatec.fb.util.FBException("The following lines of the CSV import do not have the correct format or contain incompatible data. " +
                                                "Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" +
                                                msg.toString(), e);
      }
      catch (SQLException e)
      {
         msg.append("Exception when committing.\n");
         throw new com.peldatec.fb.util.FBException("The following lines of the CSV import do not have the correct format or contain incompatible data. " +
                                                "Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" +
                                                msg.toString(), e);
      }

   }


   /**
    * Returns the two header rows as StringRowData, then each kit's Product row as StringRowData
    * followed by its item rows as StringBuilder text. An SQLException is logged and the rows built
    * so far are returned.
    */
   public java.util.List exportData(EVEModule eveModule, HashMap params, Object[] locGrpIDs)
   {
      // initialize EVEModule utility
      init(eveModule);


      ArrayList<Serializable> exportedData = new ArrayList<Serializable>();

      try
      {
         CustomFieldModule customFieldModule = (CustomFieldModule) eveModule.getInstance(CustomFieldModule.class);
         // The custom-field manager is taken directly here, while the import uses IEUtil's shared
         // manager. Both query the product table's fields.
         CustomFieldManager customFieldManager = CustomFieldManager.getInstance(IEUtil.dbManager);
         // The header is built exactly as in the import, so an exported file can be imported
         // unchanged.
         ArrayList<String> productHeader = new ArrayList<String>(Arrays.asList(defaultKitProductHeader));
         java.util.Collection<CustomFieldRecord> customFieldList;
         customFieldList = customFieldManager.findByTableID(ProductRecord.RECORD_TYPE);
         for (CustomFieldRecord cfRecord : customFieldList)
         {
            if (cfRecord.isActiveFlag())
            {
               productHeader.add("CF-" + cfRecord.getName());
            }
         }
         StringRowData kitHeader = new StringRowData(productHeader.toArray());
         StringRowData kitItemHeader = new StringRowData(defaultKitItemHeader);

         ((ArrayList) exportedData).add(kitHeader);
         ((ArrayList) exportedData).add(kitItemHeader);

         // Every product with the kit flag is exported, whether or not it is active.
         Collection<ProductRecord> products = IEUtil.productManager.findAllByKitFlag();

         for (ProductRecord productRecord : products)
         {
            // The row is sized to the full header, custom-field columns included, before values
            // are set by column name.
            StringRowData pRow = new StringRowData(kitHeader.size());
            pRow.setColumnNames(kitHeader);
            pRow.set("Flag", "Product");
            pRow.set("ProductNumber", productRecord.getNum());
            pRow.set("Description", productRecord.getDescription());
            pRow.set("Details", productRecord.getDetails());
            // Price is written with no currency symbol or grouping, so the import's money parsing
            // can read it back.
            pRow.set("Price", productRecord.getPrice().toStringNoSymbolNoGrouping());
            pRow.set("SKU", productRecord.getSKU());
            pRow.set("UPC", productRecord.getUPC());
            pRow.set("Active", Boolean.toString(productRecord.getActiveFlag()));
            pRow.set("Taxable", Boolean.toString(productRecord.getTaxableFlag()));

            //To get the account name from the account record.
            pRow.set("IncomeAccount", IEUtil.asAccountManager.findByID(productRecord.getIncomeAccountID()).getName());

            pRow.set("ShowOnSOComboBox", Boolean.toString(productRecord.getShowSOComboFlag()));
            pRow.set("SpecifyKitPrice", Boolean.toString(productRecord.getUsePriceFlag()));
            pRow.set("AddKitAsGroup", Boolean.toString(productRecord.getKitGroupedFlag()));

            pRow.set("DisplayType", Integer.toString(productRecord.getDisplayTypeID()));

            // Custom-field values are written into the column "CF-" plus the field name, the same
            // naming the import reads.
            java.util.Collection customFields = customFieldModule.getCustomFields(ProductRecord.RECORD_TYPE, productRecord.getID(), true);
            for (java.util.Iterator iterator1 = customFields.iterator(); iterator1.hasNext();)
            {
               CustomFieldDTO customFieldDTO = (CustomFieldDTO) iterator1.next();
               pRow.set("CF-" + customFieldDTO.getName(), customFieldDTO.getInfo());
            }

            ((ArrayList) exportedData).add(pRow);
            // Only KIT_ITEM entries are exported, the same set that deleteAllKitItems removes on
            // import.
            Collection<KitItemRecord> kitItems = IEUtil.kitItemManager.findAllByKitProduct(productRecord.getID(), KitTypeConst.KIT_ITEM);
            if (kitItems.size() > 0)
            {
               KitItemRecord kitItemRecord;
               for (Iterator iter1 = kitItems.iterator(); iter1.hasNext();)
               {
                  kitItemRecord = (KitItemRecord) iter1.next();
                  ProductRecord kitProductRecord = IEUtil.cachedLookup.getProduct(kitItemRecord.getProductID());
                  String kitProduct;
                  // A product ID of zero is exported as a blank product number, so the cached
                  // product looked up above is not used for it.
                  if (kitItemRecord.getProductID() == 0)
                  {
                     kitProduct = "";
                  }
                  else
                  {
                     kitProduct = kitProductRecord.getNum();
                  }
                  UOMRecord uomRecord = IEUtil.cachedLookup.getUOM(kitItemRecord.getUomID());
                  StringBuilder row = new StringBuilder();
                  // The row text begins with the KitItem header's first seven columns: Flag,
                  // ProductNumber, Quantity, UOM, Note, SOItemTypeID, KitItemTypeID.
                  row.append("KitItem,")
                     .append(com.peldatec.util.Util.csvWrap(kitProduct))
                     .append(",")
                     .append(kitItemRecord.getDefaultQty().toStringNoGrouping())
                     .append(",")
                     .append(com.peldatec.util.Util.csvWrap(uomRecord.getCode()));
                  row.append(",");
                  row.append(com.peldatec.util.CSVUtil.wrap(kitItemRecord.getNote()));
                  row.append(",").append(kitItemRecord.getSoItemTypeID());
                  row.append(",").append(kitItemRecord.getKitItemTypeID());

                  boolean optionalStuff = false;
                  // Types below 50 also write Description, MinQty, MaxQty, QtyPriceAdjustment and
                  // SortOrder. Quantities are written without grouping.
                  if (kitItemRecord.getKitItemTypeID() < 50)
                  {
                     row.append(",").append(Util.csvWrap(kitItemRecord.getDescription()));
                     row.append(",").append(kitItemRecord.getMinQty().toStringNoGrouping());
                     row.append(",").append(kitItemRecord.getMaxQty().toStringNoGrouping());
                     row.append(",").append(kitItemRecord.getQtyPriceAdjustment().doubleValue());
                     row.append(",").append(kitItemRecord.getSortOrder());
                     if (kitItemRecord.getKitItemTypeID() == KitItemTypeConst.OPTIONAL.getId() ||
                         kitItemRecord.getKitItemTypeID() == KitItemTypeConst.VARIABLE_OPTIONAL.getId())
                     {
                        // Optional items are written once per option: each option row repeats the
                        // shared prefix and adds OptionalProductNumber, DefaultFlag and
                        // PriceAdjustment. The base row itself is not added, and the repeated
                        // Description lets the import regroup these rows.
                        optionalStuff = true;
                        Collection<KitOptionRecord> kitOptions = IEUtil.kitOptionManager.findAllByKitItem(kitItemRecord.getID());
                        for (Iterator iter2 = kitOptions.iterator(); iter2.hasNext();)
                        {
                           KitOptionRecord kitOptionRecord = (KitOptionRecord) iter2.next();
                           // The prefix is copied, so each option appends to a fresh builder while
                           // the shared row stays unchanged.
                           StringBuilder optionRow = new StringBuilder(row.toString());
                           ProductRecord optionalProductRecord = IEUtil.cachedLookup.getProduct(kitOptionRecord.getProductID());
                           optionRow.append(",").append(com.peldatec.util.Util.csvWrap(optionalProductRecord.getNum()));
                           optionRow.append(",").append(kitOptionRecord.getDefaultFlag());
                           optionRow.append(",").append(kitOptionRecord.getPriceAdjustment().doubleValue());
                           exportedData.add(optionRow);
                        }

                     }
                  }
                  else if (kitItemRecord.getKitItemTypeID() == 50)   // Discount
                  {
                     // The discount row fills Description, leaves MinQty, MaxQty and
                     // QtyPriceAdjustment empty, and writes SortOrder. It then leaves four option
                     // and tax columns empty and ends with DiscountName, giving seventeen columns.
                     ItemAdjustRecord discountRecord = IEUtil.itemAdjustManager.findByID(kitItemRecord.getDiscountID());
                     row.append(",").append(Util.csvWrap(kitItemRecord.getDescription()));
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(",").append(kitItemRecord.getSortOrder());
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(Util.csvWrap(discountRecord.getName()));

                  }
                  else if (kitItemRecord.getKitItemTypeID() == 60)   // Tax Rate
                  {
                     // The tax-rate row uses the same layout as the discount row but stops at
                     // TaxRateName, so the DiscountName column is left off the end.
                     row.append(",").append(Util.csvWrap(kitItemRecord.getDescription()));
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(",").append(kitItemRecord.getSortOrder());
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(Util.csvWrap(TaxRateModule.getTaxRate(kitItemRecord.getTaxRateID()).getName()));
                  }
                  else
                  {
                     // Any other type leaves Description through QtyPriceAdjustment empty and ends
                     // at SortOrder.
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(",");
                     row.append(",").append(kitItemRecord.getSortOrder());
                  }
                  // Non-optional items become a single row. For optional items, only the option
                  // rows added above are exported.
                  if (!optionalStuff)
                  {
                     exportedData.add(row);
                  }
               }
            }

         }
      }
      catch (SQLException e)
      {
         // Only the exception message is logged, and the caller gets a partial list with no sign
         // of the failure.
         log.error(e.getMessage());
      }

      return exportedData;
   }

   /**
    * Deletes every KIT_ITEM entry of the product through IEUtil's module. Each item's options are
    * deleted before the item itself, and a null option list is skipped.
    */
   private void deleteAllKitItems(ProductRecord productRecord) throws SQLException
   {
      try
      {
         ArrayList<KitItemRecord> itemItemList = IEUtil.kitItemManager.findAllByKitProduct(productRecord.getID(), KitTypeConst.KIT_ITEM);
         for (KitItemRecord kitItem : itemItemList)
         {
            ArrayList<KitOptionRecord> kitOptionList = IEUtil.kitOptionManager.findAllByKitItem(kitItem.getID());
            if (kitOptionList != null)
            {
               for (KitOptionRecord kitOptionItem : kitOptionList)
               {
                  IEUtil.eveModule.delete(kitOptionItem);
               }
            }
            IEUtil.eveModule.delete(kitItem);
         }
      }
      catch (SQLException e)
      {
         // The SQLException is rethrown with the product number added to its message. The original
         // exception is kept as the cause.
         throw new SQLException("Unable to delete current Kit items for product number: " + productRecord.getNum() + "\n" + e.getMessage(), e);
      }
   }

   /**
    * This getter and the four below return fixed constants and do not depend on init.
    */
   public String getDefaultExportFilename()
   {
      return defaultExportFilename;
   }

   public String getExportDescription()
   {
      return exportDescription;
   }

   public String getImportDescription()
   {
      return importDescription;
   }

   public String getExportInstructionFile()
   {
      return exportInstructionFile;
   }

   public String getImportInstructionFile()
   {
      return importInstructionFile;
   }

   /**
    * Binds IEUtil's shared managers to the given module. Both importData and exportData call this
    * before any IEUtil manager is used.
    */
   private void init(EVEModule eveModule)
   {
      IEUtil.init(eveModule);
   }
}
