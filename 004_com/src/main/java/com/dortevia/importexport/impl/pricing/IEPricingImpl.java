/*
 * Imports and exports pricing rules as CSV rows whose columns follow the pricing-rule record's own
 * column order. Seven ID columns are replaced by readable type names and referenced names, and
 * four columns are dropped. getColumnNames and deleteUnusedCols are shared by both directions, so
 * the header and the value rows keep the same positions. importData maps each row to a new or
 * existing rule by its name, resolves the readable names back to IDs, and saves the rule. Any
 * failure rolls back and is reported with the row's position. exportData reads every rule,
 * converts dates, type IDs, referenced IDs and money values to text, and drops the same unused
 * columns.
 */
package com.dortevia.importexport.impl.pricing;

import com.peldatec.common.tables.accountgroup.AccountGroupManager;
import com.peldatec.common.tables.accountgroup.AccountGroupRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.pricingrule.PricingRuleRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.producttree.ProductTreeManager;
import com.peldatec.common.tables.producttree.ProductTreeRecord;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.PABaseAmountTypeConst;
import com.dortevia.sdk.constants.PATypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;
import com.dortevia.sdk.constants.RndTypeConst;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEPricingImpl implements IImport, IExport {

  private static final String defaultExportFilename = "PricingRules.csv";
  private static final String exportDescription = "Export Pricing Rules.";
  private static final String importDescription = "Import Pricing Rules.";
  /**
   * Export and import point to the same instruction page.
   */
  private static final String exportInstructionFile =
    "/com/dortevia/importexport/impl/pricing/importPricing.html";
  private static final String importInstructionFile =
    "/com/dortevia/importexport/impl/pricing/importPricing.html";

  /**
   * These labels replace the record's column names at fixed indices in getColumnNames. Their
   * columns hold type names and referenced names rather than database IDs, and importData reads
   * them back by these labels.
   */
  public static final String PRICING_COL_CUSTOMER_INCL_TYPE = "customerInclType";
  public static final String PRICING_COL_CUSTOMER_INCL = "customer";

  public static final String PRICING_COL_PA_TYPE = "paType";
  public static final String PRICING_COL_PA_PERCENT_ADJ_TYPE = "paPercentAdjType";

  public static final String PRICING_COL_PA_BASE_AMOUNT_TYPE = "paBaseAmountType";

  public static final String PRICING_COL_PRODUCT_INCL = "product";
  public static final String PRICING_COL_PRODUCT_INCL_TYPE = "productInclType";

  public static final String PRICING_COL_RND_TYPE = "roundType";

    private final transient Log log = LogFactory.getLog(getClass());

    /** provide a default export filename */
  public String getDefaultExportFilename() {
    return defaultExportFilename;
  }

  public boolean importData(EVEModule eveModule, Object obj, HashMap params,
      Object[] locGrpIDs, boolean commitEachLine) throws FBException {
    init(eveModule);
    // The parameter must be present. When it is true, a rule whose name matches case-insensitively
    // is updated; otherwise, or when no rule matches, a new rule is created.
    boolean importUpdate = (Boolean)params.get("Import Pricing Update");
    int lineNumber = 0;
    try{
      CustomerManager customerManager = CustomerManager.getInstance(eveModule.getDBManager());
      ProductManager productManager = ProductManager.getInstance(eveModule.getDBManager());
      AccountGroupManager accountGroupManager = AccountGroupManager.getInstance(eveModule.getDBManager());
      ProductTreeManager productTreeManager = ProductTreeManager.getInstance(eveModule.getDBManager());
      // This default header is used only when the first row is not recognised as a header.
      Object[] columnNames = getColumnNames();
      StringRowData header  = new StringRowData(columnNames);
      int userID = eveModule.getUserID();
      // Anything other than a List causes FBException 1505. The catch below then wraps that
      // exception like any other error.
      if(obj instanceof List){
        List rows = (List)obj;
        for (Object row1 : rows) {
          StringRowData row = (StringRowData) row1;
          lineNumber++;
          // a first line containing "name" is the header
          if (lineNumber == 1 && row.toString().indexOf("name") > 0) {
            // Later rows are mapped by the file's own header names, so their columns may come in
            // any order.
            header = row;
          } else {
            row.setColumnNames(header);
            String name = CSVUtil.unwrap(row.get("name"));
            // Rows with a missing or empty name are skipped without error, but they still count
            // toward lineNumber.
            if (name != null && name.length() > 0) {
              PricingRuleRecord pricingRuleRecord = null;
              if (importUpdate) {
                pricingRuleRecord = IEUtil.pricingRuleManager.findByNameInsensitive(name);
              }
              // Only new records get default values and the imported name. An updated record keeps
              // its stored name and has every field below overwritten from the row.
              if (pricingRuleRecord == null) {
                pricingRuleRecord = IEUtil.pricingRuleManager.getNewRecord();
                pricingRuleRecord.setDefaultValues();
                pricingRuleRecord.setName(name);
              }
              pricingRuleRecord.setDateApplies(row.getBoolean("dateApplies"));
              pricingRuleRecord.setDateBegin(row.getDate("dateBegin"));
              pricingRuleRecord.setDateCreated(row.getDate("dateCreated"));
              pricingRuleRecord.setDateEnd(row.getDate("dateEnd"));
              pricingRuleRecord.setDateLastModified(row.getDate("dateLastModified"));
              pricingRuleRecord.setDescription(row.get("description"));
              pricingRuleRecord.setIsActive(row.getBoolean("isActive"));
              pricingRuleRecord.setIsAutoApply(row.getBoolean("isAutoApply"));
              pricingRuleRecord.setIsTier2(row.getBoolean("isTier2"));
              pricingRuleRecord.setPaAmount(row.getMoney("paAmount"));
              pricingRuleRecord.setPaApplies(row.getBoolean("paApplies"));
              pricingRuleRecord.setPaPercent(row.getPercent("paPercent"));
              pricingRuleRecord.setQtyApplies(row.getBoolean("qtyApplies"));
              pricingRuleRecord.setQtyMax(row.getQuantity("qtyMax"));
              pricingRuleRecord.setQtyMin(row.getQuantity("qtyMin"));
              pricingRuleRecord.setRndApplies(row.getBoolean("rndApplies"));
              pricingRuleRecord.setRndIsMinus(row.getBoolean("rndIsMinus"));
              pricingRuleRecord.setRndPMAmount(row.getMoney("rndPMAmount"));
              pricingRuleRecord.setRndToAmount(row.getMoney("rndToAmount"));
              
              int id;
              // The customer include type is required. A missing or unknown value aborts the
              // entire import through the catch block.
              CustomerInclTypeConst customerInclType = CustomerInclTypeConst.getConstant(row.get(PRICING_COL_CUSTOMER_INCL_TYPE));
              if (customerInclType == null){
                throw new FBException("customerInclType field must be provided.");
              } 
              String customer = CSVUtil.unwrap(row.get(PRICING_COL_CUSTOMER_INCL));

              // The stored customer include ID is 0 for ALL, a customer ID found by name, or an
              // account-group ID found case-insensitively. A name that cannot be found aborts the
              // import.
              switch (customerInclType) {
              case ALL:
            	  id = 0;
            	  break;
              case CUSTOMER:
                  CustomerRecord customerRecord = customerManager.findByName(customer);
                  if (customerRecord != null) {
                    id = customerRecord.getID();
                  } else {
                    throw new FBException("Customer does not exist: " + customer);
                  }
                  break;
              case CUSTOMER_GROUP:
                  AccountGroupRecord accountGroupRecord = accountGroupManager.findByNameInsensitive(customer);
                  if (accountGroupRecord != null) {
                    id = accountGroupRecord.getID();
                  } else {
                    throw new FBException("Customer Group does not exist: " + customer);
                  }
                  break;
              default:
          		// This branch sets -1 instead of throwing, so the row is still saved.
          		log.error("Invalid customer include type ID: " + customerInclType.getId() + ".  ");
        		id = -1;
              }
              
              pricingRuleRecord.setCustomerInclID(id);
              pricingRuleRecord.setCustomerInclTypeID(customerInclType.getId());

              // Product Include Type
              String typeStr = row.get(IEPricingImpl.PRICING_COL_PRODUCT_INCL_TYPE);
              if (typeStr == null){
                throw new FBException("productInclType field must be provided.");
              }

              ProductInclTypeConst productIncludeType = ProductInclTypeConst.getConstant(typeStr);
              if (productIncludeType == null){
                throw new FBException("productInclType invalid field value.");
              }

              name = row.get(IEPricingImpl.PRICING_COL_PRODUCT_INCL);
              
              
              // PRODUCT resolves the value as a product number, and PRODUCT_TREE resolves it as a
              // tree node name. A failed lookup aborts the import, and ALL stores 0.
              switch(productIncludeType) {
              	case ALL:
              		id = 0;
              		break;
              	case PRODUCT:
      				ProductRecord productRecord = productManager.findByNumber(name);
      				if (productRecord == null) {
      				  throw new FBException("Product does not exist: " + name);
      				}
      				id = productRecord.getID();
              		break;
              	case PRODUCT_TREE:
      				ProductTreeRecord productTreeRecord = productTreeManager.findByName(name);
      				if (productTreeRecord == null) {
      				  throw new FBException("Product Tree node does not exist: " + name);
      				}
      				id = productTreeRecord.getID();
      				break;
              	default:
              		log.error("Invalid product include type ID: " + id + ".  ");
              		id = -1;
              }
              
              pricingRuleRecord.setProductInclID(id);
              pricingRuleRecord.setProductInclTypeID(productIncludeType.getId());
              // Amount type
              name = row.get(IEPricingImpl.PRICING_COL_PA_TYPE);
              // A negative ID means the amount-type text was not recognised.
              int typeID = PATypeConst.getID(name);
				if(typeID < 0){
					throw new FBException("paType invalid field value.");
				}
              pricingRuleRecord.setPaTypeID(typeID);

              // Adjustment amount type
              name = row.get(IEPricingImpl.PRICING_COL_PA_BASE_AMOUNT_TYPE);
              // The base amount type reports an unknown name as exactly -1.
              typeID = PABaseAmountTypeConst.getID(name);
              if(typeID == -1){
            	  throw new FBException("Amount type \"" + name + "\" not found.");
              }
              pricingRuleRecord.setPaBaseAmountTypeID(typeID);
              
              //rounding type
              name = row.get(PRICING_COL_RND_TYPE);
              RndTypeConst rndTypeConst = RndTypeConst.getConstant(name);
              if (rndTypeConst == null){
                throw new FBException("Round type \"" + name + "\" not found.");
              }
              typeID = rndTypeConst.getId();
    		pricingRuleRecord.setRndTypeID(typeID);

              pricingRuleRecord.setUserID(userID);

              // Each rule is saved at once. When commitEachLine is set, every row is committed as
              // it goes; otherwise the single commit after the loop makes the import
              // all-or-nothing.
              eveModule.save(pricingRuleRecord);
              if (commitEachLine){
                eveModule.commit();
              }
            }
          }
        }// for (Object row1 : rows)
        eveModule.commit();
      } else{
        throw new FBException(1505);
      }
    }
    catch(Exception e)
    {
      eveModule.rollback();
      FBException fbe = new FBException(e, log);
      fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file." + "\n\n" + e.getMessage() +
          "\n" + "line Number: " + lineNumber);
      throw fbe;
    }
    return true;
  }

  @SuppressWarnings({ "unchecked", "ConstantConditions" })
public List exportData(EVEModule eveModule, HashMap args,
      Object[] locGrpIDs) {
    init(eveModule);
    ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
    try{
    // Only an SQLException is caught. It makes the export return an empty list.
    Collection<PricingRuleRecord> pricings = IEUtil.pricingRuleManager.findAll();

    // always add column names - this makes sure they are written and in
    // the correct orhder
    Object[] columnNames = getColumnNames();

    // The header row comes from the same getColumnNames used by import, and wrapping is turned off
    // for it.
    StringRowData row = new StringRowData(columnNames);
    row.setWrap(false);
    exportedData.add(row);
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    String typeStr, str;
    for (PricingRuleRecord pricingRuleRecord : pricings) {
      // getValues returns the fields in the record's column order, which is what the fixed indices
      // below rely on. The four Date entries become short-format text.
      Object[] values = pricingRuleRecord.getValues();
      //alter the dates...
      if (values[18] != null) {
        values[18] = df.format((Date) values[18]);
      }
      if (values[19] != null) {
        values[19] = df.format((Date) values[19]);
      }
      if (values[28] != null) {
        values[28] = df.format((Date) values[28]);
      }
      if (values[29] != null) {
        values[29] = df.format((Date) values[29]);
      }

      //set proper "includes" values

      // Customer
      int id = (Integer) values[15];
      int refID = (Integer) values[16];
      switch(CustomerInclTypeConst.getConstant(id)) {
    	  case ALL:
    		typeStr = CustomerInclTypeConst.ALL.getName();
    		str = "";
    		break;
    	  case CUSTOMER:
    		  typeStr = CustomerInclTypeConst.CUSTOMER.getName();
    		  CustomerRecord customerRecord = IEUtil.cachedLookup.getCustomer(refID);
    		  if (customerRecord == null) {
    			  log.error("Unable to find customer for id: " + refID);
    			  str = "Unknown";
    		  } else {
    			  str = ((CustomerModule)eveModule.getInstance(CustomerModule.class)).getCustomerFullName(customerRecord.getName(), customerRecord.getParentID());
    		  }
    		  break;
    	  case CUSTOMER_GROUP:
    		  typeStr = CustomerInclTypeConst.CUSTOMER_GROUP.getName();
    		  AccountGroupRecord accountGroupRecord = IEUtil.cachedLookup.getAccountGroup(refID);
    		  str = accountGroupRecord.getName();
    		  break;
    	  default:
    		  log.error("Invalid customer include type ID: " + id + ".  ");
    		  str = "Unknown";
    		  typeStr = "Unknown";
      }
      values[16] = str;
      values[15] = typeStr;
      
      // Product (the order matters, otherwise the id is replaced before being looked up.
      id = (Integer) values[3];
      // Index 3 holds the product include type and index 4 the referenced ID. PRODUCT writes the
      // product number and PRODUCT_TREE writes the tree node name, matching how importData looks
      // them up.
      refID = (Integer) values[4];
      switch(ProductInclTypeConst.getConstant(id)){
      	case ALL:
      		typeStr = ProductInclTypeConst.ALL.getName();
      		str = "";
      		break;
      	case PRODUCT:
      		try {
	      		typeStr = ProductInclTypeConst.PRODUCT.getName();
	      		ProductRecord productRecord = IEUtil.cachedLookup.getProduct(refID);
					str = productRecord.getNum();
	      		break;
      		}catch(NullPointerException npe){
      			npe.printStackTrace();
      			log.error("Unable to find product for id: " + refID);
      			break;
      		}
      	case PRODUCT_TREE:
      		try{
      		typeStr = ProductInclTypeConst.PRODUCT_TREE.getName();
      		ProductTreeRecord productTreeRecord = IEUtil.cachedLookup.getProductTree(refID);
      		str = productTreeRecord.getName();
      		break;
      		}catch(NullPointerException npe){
      			npe.printStackTrace();
      			log.error("Unable to find product tree for id: " + refID);
      			break;
      		}
      	default:
      		log.error("Invalid product include type ID: " + id + ".  ");
    		  str = "Unknown";
    		  typeStr = "Unknown";
      }
      values[4] = str;
      values[3] = typeStr;

      // pricing rule amount type
      id = (Integer) values[6];
      // The amount type, base amount type and rounding type IDs at indices 6, 8 and 11 are
      // replaced by their constants' names, in the columns labelled with the matching PRICING_COL
      // names.
      typeStr = PATypeConst.getConst(id).getName();
      values[6] = typeStr;
      
      // adjustment base amount type
      id = (Integer) values[8];
      typeStr = PABaseAmountTypeConst.getConst(id).getName();
      values[8] = typeStr;

      // Rounding type 
      id = (Integer) values[11];
      typeStr = RndTypeConst.getConstant(id).getName();
      values[11] = typeStr;

      // Money fields written in full without grouping
      values[9] = ((Money)values[9]).toFullStringNoGrouping();
      values[12] = ((Money)values[12]).toFullStringNoGrouping();
      values[14] = ((Money)values[14]).toFullStringNoGrouping();

      // Eliminate unexported columns
      values = deleteUnusedCols(values);

      // add row to export
      row = new StringRowData(values);
      exportedData.add(row);
    }
    }catch(SQLException sqle){
      log.error("The Export of Pricing Rules failed.  " + sqle.getMessage());
      return new ArrayList();
    }

    return exportedData;
  }

  /**
   * Column names come from a blank record, and the overridden indices must match the ones
   * exportData rewrites. The result is trimmed by deleteUnusedCols in the same way as every data
   * row.
   */
  private Object[] getColumnNames() {
    PricingRuleRecord pricingRuleRecord = new PricingRuleRecord();
    String[] columnNames = pricingRuleRecord.getColumnNames();
    
    //temporary column names for the "join" columns
    columnNames[15] = PRICING_COL_CUSTOMER_INCL_TYPE;
    columnNames[16] = PRICING_COL_CUSTOMER_INCL;

    // product include column
    columnNames[4] = PRICING_COL_PRODUCT_INCL;
    
    // set columns with "friendly" lookup values
    columnNames[3] = PRICING_COL_PRODUCT_INCL_TYPE;
    columnNames[6] = PRICING_COL_PA_TYPE;
    columnNames[8] = PRICING_COL_PA_BASE_AMOUNT_TYPE;
    columnNames[11] = PRICING_COL_RND_TYPE;
    
    
    return deleteUnusedCols(columnNames);
}
  
private Object[] deleteUnusedCols(Object[] values){
    // The array needs at least 31 entries and loses indices 23, 24, 25 and 30. For example, 31
    // entries become 27, and the old index 26 moves to 23.
    ArrayList<Object> valueList = new ArrayList<Object>(Arrays.asList(values));

    // remove from the highest index down so earlier indexes stay valid
    valueList.remove(30);
    valueList.remove(25);
    valueList.remove(24);
    valueList.remove(23);
    
   	Object[] a = new Object[valueList.size()];
    return valueList.toArray(a);
}

/** provide the export description */
  public String getExportDescription() {
    return exportDescription;
  }

  /** provide the import description */
  public String getImportDescription() {
    return importDescription;
  }
  /** get the html file name that contains the appropriate instructions for
  exporting a particular file type */

  public String getExportInstructionFile() {
    return exportInstructionFile;
  }

  /** get the html file name that contains the appropriate instructions for
  importing a particular file type */

  public String getImportInstructionFile() {
    return importInstructionFile;
  }

  private void init(EVEModule eveModule) {
    IEUtil.init(eveModule);
  }

}
