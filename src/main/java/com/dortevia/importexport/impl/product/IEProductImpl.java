/*
 * Converts products to and from rows of named string columns. On export, doExport loads the
 * product custom-field definitions and every product, and getExportList writes a header row
 * followed by one row per non-kit product. On import, doImport hands the header, the custom-field
 * list and the injected self to the inherited import. For each row, importRow resolves the part,
 * builds or updates the product through the per-column setters, validates it, saves it, optionally
 * makes it the part's default, and puts a search record into the server cache. PropertyUtil.isUs()
 * is read on both paths: it picks the Taxable or the TaxCode column, the header array and the
 * instruction page.
 */
package com.dortevia.importexport.impl.product;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.shipping.CartonTypeFpo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.impl.product.ProductImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.product.Product;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hibernate.exception.DataException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Export rows use the same column names that the import setters read, so an exported file can be
 * fed back through import. Columns left blank on export, such as ProductPictureURL, are skipped on
 * import.
 */
@FishbowlImport(name = "ImportProduct")
@FishbowlExport(name = "ExportProduct")
public class IEProductImpl extends IEBaseImpl {

   /**
    * Column names shared by export (row.set) and import (row.get, getIfExists, hasColumn); the
    * header arrays below fix their order.
    */
   public static final String COL_PART_NUMBER = "PartNumber";
   public static final String COL_PRODUCT_NUMBER = "ProductNumber";
   public static final String COL_PRODUCT_DESCRIPTION = "ProductDescription";
   public static final String COL_PRODUCT_DETAILS = "ProductDetails";
   public static final String COL_UOM = "UOM";
   public static final String COL_PRICE = "Price";
   public static final String COL_CLASS = "Class";
   public static final String COL_ACTIVE = "Active";
   public static final String COL_TAXABLE = "Taxable";
   public static final String COL_TAX_CODE = "TaxCode";
   public static final String COL_COMBO_BOX = "ComboBox";
   public static final String COL_ALLOW_UOM = "AllowUOM";
   public static final String COL_ALERT_NOTE = "AlertNote";
   public static final String COL_PRODUCT_URL = "ProductURL";
   public static final String COL_PRODUCT_PICTURE_URL = "ProductPictureURL";
   public static final String COL_PRODUCT_UPC = "ProductUPC";
   public static final String COL_PRODUCT_SKU = "ProductSKU";
   public static final String COL_PRODUCT_SO_ITEM_TYPE = "ProductSOItemType";
   public static final String COL_INCOME_ACCOUNT = "IncomeAccount";
   public static final String COL_WEIGHT = "Weight";
   public static final String COL_WEIGHT_UOM = "WeightUOM";
   public static final String COL_WIDTH = "Width";
   public static final String COL_HEIGHT = "Height";
   public static final String COL_LENGTH = "Length";
   public static final String COL_SIZE_UOM = "sizeUOM";
   public static final String COL_DEFAULT = "DefaultFlag";
   public static final String COL_CARTON_COUNT = "CartonCount";
   public static final String COL_CARTON_TYPE = "CartonType";
   /**
    * US header order, with Taxable in ninth position; the international array is identical except
    * that TaxCode takes that slot.
    */
   public static final String[] defaultHeader =
           {COL_PART_NUMBER, COL_PRODUCT_NUMBER, COL_PRODUCT_DESCRIPTION, COL_PRODUCT_DETAILS, COL_UOM, COL_PRICE, COL_CLASS, COL_ACTIVE,
                   COL_TAXABLE, COL_COMBO_BOX, COL_ALLOW_UOM, COL_PRODUCT_URL, COL_PRODUCT_PICTURE_URL,
                   COL_PRODUCT_UPC, COL_PRODUCT_SKU, COL_PRODUCT_SO_ITEM_TYPE, COL_INCOME_ACCOUNT, COL_WEIGHT, COL_WEIGHT_UOM,
                   COL_WIDTH, COL_HEIGHT, COL_LENGTH, COL_SIZE_UOM, COL_DEFAULT, COL_ALERT_NOTE,
                   COL_CARTON_COUNT, COL_CARTON_TYPE};
   public static final String[] defaultHeaderInternational =
           {COL_PART_NUMBER, COL_PRODUCT_NUMBER, COL_PRODUCT_DESCRIPTION, COL_PRODUCT_DETAILS, COL_UOM, COL_PRICE, COL_CLASS, COL_ACTIVE,
                   COL_TAX_CODE, COL_COMBO_BOX, COL_ALLOW_UOM, COL_PRODUCT_URL, COL_PRODUCT_PICTURE_URL,
                   COL_PRODUCT_UPC, COL_PRODUCT_SKU, COL_PRODUCT_SO_ITEM_TYPE, COL_INCOME_ACCOUNT, COL_WEIGHT, COL_WEIGHT_UOM,
                   COL_WIDTH, COL_HEIGHT, COL_LENGTH, COL_SIZE_UOM, COL_DEFAULT, COL_ALERT_NOTE,
                   COL_CARTON_COUNT, COL_CARTON_TYPE};
   /**
    * Returned by getInstructionFile for US installations; the international path is returned
    * otherwise.
    */
   protected static final String INSTRUCTION_PATH = "/importexport/product/importProduct.html";
   protected static final String INSTRUCTION_PATH_INTERNATIONAL = "/importexport/product/importProductInternational.html";
   @Autowired
   private ObjectManager objectManager;
   @Autowired
   private LogicPart logicPart;
   @Autowired
   private LogicProduct logicProduct;
   @Autowired
   private LogicQbClass logicQbClass;
   /**
    * Injected reference to this same bean, passed by doImport to the inherited import in place of
    * this, so the row work is reached through the container-managed bean.
    */
   @Autowired
   private IEProductImpl self;

   /**
    * The US instruction path is passed here, but both instruction-file getters below choose the
    * path by locale at call time.
    */
   public IEProductImpl() {
      super("Product.csv", "Export Products", "Import Products", INSTRUCTION_PATH);
   }

   public void setObjectManager(ObjectManager objectManager) {
      this.objectManager = objectManager;
   }

   public void setLogicQbClass(LogicQbClass logicQbClass) {
      this.logicQbClass = logicQbClass;
   }

   @Override
   protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
      List<CustomFieldFpo> fullCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);
      List<Product> productList = objectManager.getProductList();
      return getExportList(productList, fullCustomFieldList);
   }

   /**
    * The header row is added first, and each data row is sized from it and given its column names,
    * so row.set by name lands in the header's position. Kits are skipped, matching validate, which
    * rejects kits on import.
    */
   protected List<StringRowData> getExportList(List<Product> productList, List<CustomFieldFpo> fullCustomFieldList) {
      List<StringRowData> exportedData = new ArrayList<>();
      StringRowData header = new StringRowData(getDefaultHeader(fullCustomFieldList));
      exportedData.add(header);

      for (Object aProductList : productList) {
         Product product = (Product) aProductList;
         if (product.isKit()) {
            continue;
         }
         Part part = product.getPart();
         StringRowData row = new StringRowData(header.size());
         row.setColumnNames(header);
         row.set(COL_PART_NUMBER, part.getNum());
         row.set(COL_PRODUCT_NUMBER, product.getNumber());
         row.set(COL_PRODUCT_DESCRIPTION, product.getDescription());
         row.set(COL_PRODUCT_DETAILS, product.getDetails());
         row.set(COL_ACTIVE, Boolean.toString(product.isActive()));
         // The cache lookup only confirms that the class exists; the value written is the full
         // name from logicQbClass, which setQBClass resolves back with getQbClassByFullName.
         QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(product.getQBClassID());
         if (qbClass != null) {
            row.set(COL_CLASS, logicQbClass.getFullQbClassName(product.getQBClassID()));
         }
         // When no income account is found for the stored id, the IncomeAccount cell is left
         // unset.
         AsAccountFpo incomeAccount = getAsAccountRepository().findById(product.getIncomeAccountID());
         if (incomeAccount != null) {
            row.set(COL_INCOME_ACCOUNT, incomeAccount.getName());
         }
         row.set(COL_COMBO_BOX, Boolean.toString(product.showOnSOCombo()));
         row.set(COL_ALLOW_UOM, Boolean.toString(product.isSellableInOtherUOMs()));
         row.set(COL_HEIGHT, product.getHeight().toString());
         row.set(COL_LENGTH, product.getLength().toString());
         row.set(COL_WEIGHT, product.getWeight().toString());
         row.set(COL_WIDTH, product.getWidth().toString());
         // Written without currency symbol or grouping, so setPrice can read the plain number back
         // with getMoney.
         row.set(COL_PRICE, product.getPrice().toFullStringNoSymbolNoGrouping());
         // Always exported empty; on import, setPictureURL skips an empty value, so a round trip
         // leaves the product image unchanged.
         row.set(COL_PRODUCT_PICTURE_URL, "");
         row.set(COL_PRODUCT_SKU, product.getSKU());
         row.set(COL_PRODUCT_SO_ITEM_TYPE, product.getDefaultSOItemType());
         row.set(COL_PRODUCT_UPC, product.getUPC());
         row.set(COL_PRODUCT_URL, product.getURL());
         row.set(COL_SIZE_UOM, product.getSizeUOM().getCode());
         row.set(COL_WEIGHT_UOM, product.getWeightUOM().getCode());
         row.set(COL_UOM, product.getUOM().getCode());
         // Only one of Taxable or TaxCode is filled, matching the header that getDefaultHeader
         // chose for the same locale.
         if (PropertyUtil.isUs()) {
            row.set(COL_TAXABLE, Boolean.toString(product.isTaxable()));
         }
         else {
            TaxRate taxRate = product.getTax();
            if (taxRate != null) {
               row.set(COL_TAX_CODE, taxRate.getTaxCode());
            }
         }
         // True only for the product whose id equals the part's default product id; on import,
         // setDefaultProduct acts only on a true value.
         row.set(COL_DEFAULT, Boolean.toString(part.getDefaultProductID() == product.getID()));
         row.set(COL_ALERT_NOTE, product.getAlertNote());
         // Count and type are written only for a count above zero. A zero count leaves both cells
         // blank, which setCartonDetails reads as zero and uses to clear the carton type.
         if (product.getCartonCount().greaterThan(Quantity.ZERO)) {
            row.set(COL_CARTON_COUNT, product.getCartonCount().toString());
            CartonTypeFpo cartonTypeFpo = getCartonTypeRepository().findById(product.getDefaultCartonTypeId());
            if (cartonTypeFpo != null) {
               row.set(COL_CARTON_TYPE, cartonTypeFpo.getName());
            }
         }

         // Custom field values go into the CF- columns that getDefaultHeader appended.
         IEUtil.exportCustomFields(row, product.getCustomFieldMap());
         exportedData.add(row);
      }
      return exportedData;
   }

   @Override
   protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
      // Custom-field definitions are loaded once per import and reused for the header and for
      // every row's setCustomFields.
      List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);
      return doImport(data, args, COL_PART_NUMBER, getDefaultHeader(customFieldFpoList), self, customFieldFpoList, commitEachLine);
   }


   /**
    * Steps run in a fixed order. The part is resolved first, then the product is built and
    * validated before anything is saved. The default-product update runs after the save so the
    * part points at the saved product. Last, the cache gets a fresh search record. A save failure
    * is rethrown as FBException with the product number prepended.
    */
   @Override
   @FbNewTransactional
   public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
      Part part = getPart(row);
      Product product = importRow(row, part, customFieldFpoList);
      validate(product);
      try {
         objectManager.saveProduct(product);
         // Uses product.getPart() rather than the row's part, because getProduct keeps an existing
         // product's own part when it differs from the row's.
         setDefaultProduct(row, product, product.getPart());
      }
      catch (FbiException e) {
         throw new FBException("Unable to save product " + product.getNumber() + ".\n" + e.getMessage(), e);
      }
      // The cache entry is rebuilt from the saved product, so later lookups see the imported
      // values and the product id.
      ProductSearchImpl productSearch = getProductSearch(product);
      ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
   }

   /**
    * Builds the cached search view by combining the cached part record, when present, with the
    * product's own fields. Part-derived fields are left unset if the part is missing from the
    * cache. The product's UOM fields come from the cached UOM record for the product's UOM id.
    */
   private ProductSearchImpl getProductSearch(Product product) {
      UomFpo uomFpo = CacheListType.UOM.getFbData(product.getUOM().getUomId());
      PartSearchImpl partSearch = CacheListType.PART.getFbData(product.getPartID());
      ProductSearchImpl productSearch = new ProductSearchImpl();
      productSearch.setActive(product.isActive());
      if (partSearch != null) {
         productSearch.setConfigurable(partSearch.isConfigurable());
         productSearch.setPartDesc(partSearch.getDescription());
         productSearch.setHasBOM(partSearch.hasBOM());
         productSearch.setPartID(partSearch.getId());
         productSearch.setPartNum(partSearch.getNumber());
         productSearch.setProductType(PartTypeConst.getConstant(partSearch.getTypeID()));
         productSearch.setPartUOM(partSearch.getUOMCode());
      }
      productSearch.setId(product.getID());
      productSearch.setProductDesc(product.getDescription());
      productSearch.setProductNum(product.getNumber());
      productSearch.setProductSKU(product.getSKU());
      productSearch.setProductUOM(uomFpo.getCode());
      productSearch.setProductUOMID(uomFpo.getId());
      productSearch.setProductUOMIsIntegral(uomFpo.isIntegral());
      productSearch.setProductUPC(product.getUPC());
      productSearch.setShowOnSO(product.showOnSOCombo());
      productSearch.setKitFlag(product.isKit());
      // Customer part numbers are looked up by product id, so this runs after saveProduct in
      // importRow.
      productSearch.setCustomerPartNums(logicProduct.getCustomerPartListByProduct(productSearch.getId()));
      productSearch.setPrice(product.getPrice());
      productSearch.setQbClassId(product.getQBClassID());
      productSearch.setTaxable(product.isTaxable());
      // A product without a tax rate leaves the tax id unset; the taxable flag is copied either
      // way.
      if(product.getTax() != null) {
         productSearch.setTaxId(product.getTax().getID());
      }
      return productSearch;
   }

   /**
    * Only SALE, DROP_SHIP, CREDIT_RETURN and SHIPPING are accepted as a product's default sales
    * order item type; null and every other constant return false.
    */
   protected static boolean isRightType(SOItemTypeConst type) {
      if (type == null) {
         return false;
      }
      switch (type) {
         case SALE:
         case DROP_SHIP:
         case CREDIT_RETURN:
         case SHIPPING:
            return true;
         default:
            return false;
      }
   }

   /**
    * Runs the checks in order and throws at the first failure, so a row with several problems
    * reports only one. It also changes the product: a default sales order item type id of 0
    * becomes SALE instead of being rejected.
    */
   protected void validate(Product product) {
      Part part = product.getPart();

      if (product.isKit()) {
         throw new ExceptionMainFree(CodeObjectConst.KIT,
                 CodeErrorConst.WRONG_IMPORT, product.getNumber());
      }
      // A conversion is needed only when the product UOM differs from the part UOM; a product in
      // the part's own UOM passes even when the conversion is null.
      UOMConversion conversion = product.getUOM().getConversionTo(part.getUomID());
      if (part.getUOM().getUomId() != product.getUOM().getUomId() && conversion == null) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.UOM_CONV_MISSING_TO_AND_FROM,
                 product.getNumber(), product.getUOM().getName(), part.getUOM().getName());
      }
      int defaultSOItemTypeID = product.getDefaultSOItemTypeID();
      if (defaultSOItemTypeID == 0) {
         product.setDefaultSOItemType(SOItemTypeConst.SALE);
      }
      else if (!isRightType(SOItemTypeConst.getConstant(defaultSOItemTypeID))) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.MISSING_INFORMATION_LISTED,
                 product.getNumber(), "default sales order item type");
      }
      // Dimensions may be zero but not negative; each failure names the field and the limit 0.
      if (product.getWeight().lessThan(0)) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.NUMBER_TOO_SMALL,
                 "Weight", "0");
      }
      if (product.getHeight().lessThan(0)) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.NUMBER_TOO_SMALL,
                 "Height", "0");
      }
      if (product.getLength().lessThan(0)) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.NUMBER_TOO_SMALL,
                 "Length", "0");
      }
      if (product.getWidth().lessThan(0)) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.NUMBER_TOO_SMALL,
                 "Width", "0");
      }

      // New products start with the part's description, and setDescription ignores an empty cell,
      // so this fails only when neither the part nor the row supplies one.
      if (Util.isEmpty(product.getDescription())) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.MISSING_INFORMATION_LISTED,
                 product.getNumber(), "description");
      }

      // The weight UOM must be of weight type and the size UOM of length type. An unknown code
      // from the row has already been replaced by lbs or ft in the setters, so this catches a
      // valid code of the wrong kind.
      if (product.getWeightUOM().getType() != UOMTypeConst.WEIGHT) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.UOM_WRONG,
                 product.getNumber(), "weight");
      }

      if (product.getSizeUOM().getType() != UOMTypeConst.LENGTH) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.UOM_WRONG,
                 product.getNumber(), "size");
      }
   }

   /**
    * An empty row returns null before any lookup. getProduct runs first because every setter works
    * on the product it returns, and setUOM also takes the row's part as its fallback UOM source.
    * setTaxable and setTaxCode are both called, but each acts only in its own locale.
    */
   protected Product importRow(StringRowData row, Part part, List<CustomFieldFpo> customFieldFpoList) throws FBException {
      if (row.size() == 0) {
         return null;
      }

      Product product = getProduct(row, part);
      setDescription(row, product);
      setDetails(row, product);
      setUOM(row, part, product);
      setPrice(row, product);
      setQBClass(row, product);
      setActive(row, product);
      setTaxable(row, product);
      setTaxCode(row, product);
      setComboBox(row, product);
      setAllowUom(row, product);
      setProductURL(row, product);
      setPictureURL(row, product);
      setUPC(row, product);
      setSKU(row, product);
      setSOItemType(row, product);
      setIncomeAccount(row, product);
      setWeight(row, product);
      setWeightUOM(row, product);
      setWidth(row, product);
      setHeight(row, product);
      setLength(row, product);
      setSizeUOM(row, product);
      setCustomFields(customFieldFpoList, row, product);
      setAlertNote(row, product);
      setCartonDetails(row, product);
      return product;
   }

   /**
    * A missing count is read as zero. A negative count is rejected. Zero clears both count and
    * carton type id. A positive count requires a carton type with the given name; for example,
    * CartonCount 12 with CartonType Box sets count 12 and Box's id, and throws if no type named
    * Box exists.
    */
   private void setCartonDetails(StringRowData row, Product product) throws FBException {
      Quantity cartonCount = row.getQuantity(COL_CARTON_COUNT);
      if (cartonCount == null) {
         cartonCount = Quantity.ZERO;
      }
      if (cartonCount.isNegative()) {
         throw new FBException("Carton count cannot be negative.");
      }
      if (cartonCount.isZero()) {
         product.setCartonCount(Quantity.ZERO);
         product.setDefaultCartonTypeId(0);
      }
      else {
         product.setCartonCount(cartonCount);
         CartonTypeFpo cartonType = getCartonTypeRepository().findByName(row.getString(COL_CARTON_TYPE));
         if (cartonType == null) {
            throw new FBException("Unable to find carton type: " + row.getString(COL_CARTON_TYPE));
         }
         product.setDefaultCartonTypeId(cartonType.getId());
      }
   }

   /**
    * Only a true flag changes anything: the part's default is set to this product and the part is
    * updated. A false value leaves the part's current default in place, so import cannot unset a
    * default.
    */
   private void setDefaultProduct(StringRowData row, Product product, Part part) throws FBException {
      Boolean defaultProduct = row.getBoolean(COL_DEFAULT);
      if (defaultProduct) {
         part.setDefaultProduct(product);
         try {
            logicPart.updatePart(part);
         }
         catch (FbiException e) {
            throw new FBException(e);
         }
      }
   }

   /**
    * A null parse leaves the price unchanged. When the parsed value equals zero, the raw text
    * decides: an empty cell leaves the price untouched, while non-empty text such as 0 is parsed
    * again by the Money constructor and applied.
    */
   protected void setPrice(StringRowData row, Product product) {
      Money price = row.getMoney(COL_PRICE);
      if (price == null) {
         return;
      }

      if (price.equals(Money.ZERO)) {
         String value = row.get(COL_PRICE);
         if (Util.isEmpty(value)) {
            return;
         }

         price = new Money(value);
      }
      product.setPrice(price);
   }

   /**
    * The class is resolved by the same full name that export writes; an empty cell keeps the
    * current class.
    */
   protected void setQBClass(StringRowData row, Product product) {
      String qbClass = row.get(COL_CLASS);
      if (!qbClass.isEmpty()) {
         QbClassFpo qbClassFpo = logicQbClass.getQbClassByFullName(qbClass, 1, true);
         product.setQBClassID(qbClassFpo.getId());
      }
   }

   /**
    * Sets the custom fields on the product using the column names in the import/export that start with "CF-".
    */
   protected void setCustomFields(List<CustomFieldFpo> customFieldFpoList, StringRowData row, Product product) throws FBException {
      // Whether the product already has an id (id > 0) is passed along with its current map, so
      // existing and new products are told apart.
      product.setCustomFieldMap(IEUtil.getCustomFields("CF-", product.getID() > 0, customFieldFpoList, row, product.getCustomFieldMap()));
   }

   /**
    * An unknown size UOM code falls back to ft. If that lookup also fails, the error is only
    * logged and the size UOM stays as before. A blank or missing cell changes nothing.
    */
   protected void setSizeUOM(StringRowData row, Product product) {
      String sizeUOM = row.getIfExists(COL_SIZE_UOM);
      if (!Util.isEmpty(sizeUOM)) {
         try {
            product.setSizeUOM(objectManager.getUom(sizeUOM));
         }
         catch (FbiException ignore) {
            try {
               product.setSizeUOM(objectManager.getUom("ft"));
            }
            catch (FbiException e1) {
               FBLogger.error(e1.getMessage(), e1);
            }
         }
      }
   }

   /**
    * Length, height, width and weight follow one rule: a missing column or a null parse keeps the
    * current value, which for new products is the part's.
    */
   protected void setLength(StringRowData row, Product product) {
      if (row.hasColumn(COL_LENGTH)) {
         Quantity length = row.getQuantity(COL_LENGTH);
         if (length != null) {
            product.setLength(length);
         }
      }
   }

   protected void setHeight(StringRowData row, Product product) {
      if (row.hasColumn(COL_HEIGHT)) {
         Quantity height = row.getQuantity(COL_HEIGHT);
         if (height != null) {
            product.setHeight(height);
         }
      }
   }

   protected void setWidth(StringRowData row, Product product) {
      if (row.hasColumn(COL_WIDTH)) {
         Quantity width = row.getQuantity(COL_WIDTH);
         if (width != null) {
            product.setWidth(width);
         }
      }
   }

   /**
    * An unknown weight UOM code falls back to lbs. If that lookup fails too, the error is only
    * logged and the weight UOM is left as it was.
    */
   protected void setWeightUOM(StringRowData row, Product product) {
      String weightUOM = row.getIfExists(COL_WEIGHT_UOM);
      if (!Util.isEmpty(weightUOM)) {
         try {
            product.setWeightUOM(objectManager.getUom(weightUOM));
         }
         catch (FbiException ignore) {
            try {
               product.setWeightUOM(objectManager.getUom("lbs"));
            }
            catch (FbiException e1) {
               FBLogger.error(e1.getMessage(), e1);
            }
         }
      }
   }

   protected void setWeight(StringRowData row, Product product) {
      if (row.hasColumn(COL_WEIGHT)) {
         Quantity weight = row.getQuantity(COL_WEIGHT);
         if (weight != null) {
            product.setWeight(weight);
         }
      }
   }

   /**
    * An account name that is not found falls back to the account returned for id 0 rather than
    * failing the row.
    */
   protected void setIncomeAccount(StringRowData row, Product product) {
      String incomeAccount = row.getIfExists(COL_INCOME_ACCOUNT);
      if (!Util.isEmpty(incomeAccount)) {
         AsAccountFpo asAccountFpo = getAsAccountRepository().findByName(incomeAccount);
         if (asAccountFpo == null) {
            asAccountFpo = getAsAccountRepository().findById(0);
         }
         product.setIncomeAccountID(asAccountFpo.getId());
      }
   }

   /**
    * Stored by name here; validate later checks the resulting id with isRightType.
    */
   protected void setSOItemType(StringRowData row, Product product) {
      String soItemType = row.getIfExists(COL_PRODUCT_SO_ITEM_TYPE);
      if (!Util.isEmpty(soItemType)) {
         product.setDefaultSOItemType(soItemType);
      }
   }

   protected void setSKU(StringRowData row, Product product) {
      String sku = row.getIfExists(COL_PRODUCT_SKU);
      // Unlike description and details, an empty string here is applied and clears the field. Only
      // a missing column is skipped. The same holds for UPC, alert note and product URL.
      if (sku != null) {
         product.setSKU(sku);
      }
   }

   protected void setUPC(StringRowData row, Product product) {
      String productUPC = row.getIfExists(COL_PRODUCT_UPC);
      if (productUPC != null) {
         product.setUPC(productUPC);
      }
   }

   protected void setAlertNote(StringRowData row, Product product) {
      String alertNote = row.getIfExists(COL_ALERT_NOTE);
      if (alertNote != null) {
         product.setAlertNote(alertNote);
      }
   }

   /**
    * An empty cell is skipped, unlike ProductURL, so export's empty picture column never clears an
    * image.
    */
   protected void setPictureURL(StringRowData row, Product product) {
      String productPictureURL = row.getIfExists(COL_PRODUCT_PICTURE_URL);
      if (!Util.isEmpty(productPictureURL)) {
         product.setImage(productPictureURL);
      }
   }

   protected void setProductURL(StringRowData row, Product product) {
      String productURL = row.getIfExists(COL_PRODUCT_URL);
      if (productURL != null) {
         product.setURL(productURL);
      }
   }

   /**
    * AllowUOM, ComboBox and Active change the product only when their column exists in the file.
    */
   protected void setAllowUom(StringRowData row, Product product) {
      if (row.hasColumn(COL_ALLOW_UOM)) {
         product.setSellableInOtherUOMs(row.getBoolean(COL_ALLOW_UOM, true));
      }
   }

   protected void setComboBox(StringRowData row, Product product) {
      if (row.hasColumn(COL_COMBO_BOX)) {
         product.setShowOnSOComboFlag(row.getBoolean(COL_COMBO_BOX, true));
      }
   }

   /**
    * Taxable is ignored outside the US, where setTaxCode handles tax instead.
    */
   protected void setTaxable(StringRowData row, Product product) {
      if (row.hasColumn(COL_TAXABLE) && PropertyUtil.isUs()) {
         product.setTaxableFlag(row.getBoolean(COL_TAXABLE, true));
      }
   }

   /**
    * Runs only outside the US and only when the TaxCode column exists. An empty cell sets the rate
    * whose code is None. A non-empty code must exist and, if it has an order type, that type must
    * be SO. A rate with a null order type is accepted.
    */
   protected void setTaxCode(StringRowData row, Product product) throws FBException {
      String taxCode = row.getIfExists(COL_TAX_CODE);
      if (!PropertyUtil.isUs() && taxCode != null) {
         TaxRate taxRate;
         if (!taxCode.isEmpty()) {
            taxRate = objectManager.getTaxRateByCode(taxCode);
            if (taxRate == null) {
               throw new FBException("Unable to import product: " + product.getNumber() + "\nTax code not found.");
            }
            if (taxRate.getOrderTypeID() != null && taxRate.getOrderTypeID() != OrderTypeConst.SO.getId()) {
               throw new FBException("Unable to import product: " + product.getNumber() + "\nRequires a sales order tax code.");
            }
         }
         else {
            taxRate = objectManager.getTaxRateByCode("None");
         }
         product.setTax(taxRate);
      }
   }

   protected void setActive(StringRowData row, Product product) {
      if (row.hasColumn(COL_ACTIVE)) {
         product.setActiveFlag(row.getBoolean(COL_ACTIVE, true));
      }
   }

   /**
    * An unknown UOM code falls back to the part's UOM instead of failing; a blank cell keeps the
    * current UOM. validate later checks that a conversion to the part UOM exists.
    */
   protected void setUOM(StringRowData row, Part part, Product product) {
      String uomCode = row.getIfExists(COL_UOM);
      if (!Util.isEmpty(uomCode)) {
         try {
            product.setUOM(objectManager.getUom(uomCode));
         }
         catch (FbiException ignore) {
            product.setUOM(part.getUOM());
         }
      }
   }

   /**
    * Details and description ignore empty cells, so import can set these fields but never clear
    * them.
    */
   protected void setDetails(StringRowData row, Product product) {
      String details = row.getIfExists(COL_PRODUCT_DETAILS);
      if (!Util.isEmpty(details)) {
         product.setDetails(details);
      }
   }

   protected void setDescription(StringRowData row, Product product) {
      String description = row.getIfExists(COL_PRODUCT_DESCRIPTION);
      if (!Util.isEmpty(description)) {
         product.setDescription(description);
      }
   }

   /**
    * The product number is required, and labor, overhead, internal-use and capital parts are
    * refused before any lookup, even for existing products. An existing product found by number
    * keeps its own part: if PartNumber A names a product already on part B, B stays. A lookup
    * failure creates a new product seeded from the part's description, details, UOM and
    * dimensions, so later setters overwrite only the columns the row supplies.
    */
   protected Product getProduct(StringRowData row, Part part) {
      String productNumber = row.get(COL_PRODUCT_NUMBER);
      if (Util.isEmpty(productNumber)) {
         throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.REQUIRED, "number");
      }
      if (part.getType() == PartTypeConst.LABOR
              || part.getType() == PartTypeConst.OVERHEAD
              || part.getType() == PartTypeConst.INTERNAL_USE
              || part.getType() == PartTypeConst.CAPITAL) {
         throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.FREE_MESSAGE,
                 "Cannot create a product with the part type: " + part.getType().getName());
      }
      Product product;
      try {
         product = objectManager.getProduct(productNumber, false);
         if (product.getPart().getID() != part.getID()) {
            part = product.getPart();
         }
      }
      catch (FbiException ignore) {
         product = new ProductImpl();
         product.setNumber(productNumber);
         product.setDescription(part.getDescription());
         product.setDetails(part.getDetails());
         product.setUOM(part.getUOM());
         product.setWeight(part.getWeight());
         product.setWeightUOM(part.getWeightUOM());
         product.setWidth(part.getWidth());
         product.setHeight(part.getHeight());
         product.setLength(part.getLength());
         product.setSizeUOM(part.getSizeUOM());
      }

      product.setPart(part);
      return product;
   }

   /**
    * The part number is trimmed before use. Both lookup exception types become one message saying
    * the part must exist before its products are imported.
    */
   protected Part getPart(StringRowData row) throws FBException {
      String partNumber = row.get(COL_PART_NUMBER).trim();
      if (Util.isEmpty(partNumber)) {
         throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.REQUIRED, "number");
      }
      try {
         return objectManager.getPart(partNumber);
      }
      catch (FbiException | DataException e) {
         throw new FBException("Part '" + partNumber + "' does not exist. Make sure all parts exist before creating products for them.", e);
      }

   }

   /**
    * The locale's array is copied into a growable list, then one CF- column per custom field is
    * appended after the fixed columns; for example, a field named Color adds CF-Color after
    * CartonType.
    */
   protected String[] getDefaultHeader(List<CustomFieldFpo> fullCustomFieldList) {
      List<String> headerList;
      if (PropertyUtil.isUs()) {
         headerList = new ArrayList<>(Arrays.asList(defaultHeader));
      }
      else {
         headerList = new ArrayList<>(Arrays.asList(defaultHeaderInternational));
      }
      for (Object aFullCustomFieldList : fullCustomFieldList) {
         CustomFieldFpo customField = (CustomFieldFpo) aFullCustomFieldList;
         headerList.add("CF-" + customField.getName());
      }
      return headerList.toArray(new String[headerList.size()]);
   }

   @Override
   public String getImportInstructionFile() {
      return getInstructionFile();
   }

   @Override
   public String getExportInstructionFile() {
      return getInstructionFile();
   }

   /**
    * Both instruction getters use this, so import and export show the same page for a locale.
    */
   private String getInstructionFile() {
      if (PropertyUtil.isUs()) {
         return INSTRUCTION_PATH;
      }
      return INSTRUCTION_PATH_INTERNATIONAL;
   }

   /**
    * isImport is not used: import and export get the same single header row, built from the
    * current custom-field definitions.
    */
   @Override
   public List<StringRowData> getDefaultHeader(boolean isImport) {
      List<CustomFieldFpo> fullCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);
      List<StringRowData> headerList = new ArrayList<>();
      headerList.add(new StringRowData(getDefaultHeader(fullCustomFieldList)));
      return headerList;
   }
}
