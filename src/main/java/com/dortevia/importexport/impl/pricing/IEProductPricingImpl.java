/*
 * Exports one pricing row per active product and imports vendor last-cost rows into vendor-part
 * records, with both directions using the same six-column layout. Import reads rows in order and
 * treats a first row whose first cell reads "Vendor" as the header. Each data row resolves its
 * vendor, unit of measure and vendor part, then sets cost, date, lead time and default flag and
 * saves the record. Export writes the header, then one row per active product with the default
 * company's name in the vendor column.
 */
package com.dortevia.importexport.impl.pricing;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.misc.UOMFPO;
import com.dortevia.fbdata.part.PartFPO;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.vendor.VendorFPO;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The export writes the company name as vendor, so re-importing an exported file fails with
 * "Unknown Vendor" unless a vendor has that exact name.
 */
@FishbowlExport(name="ExportProductPricing")
@FishbowlImport(name="ImportVendorPricing")
public class IEProductPricingImpl extends IEBaseImpl
{
  private static final String defaultFilename                = "ProductPricing.csv";
  private static final String exportDescription              = "Export product pricing information.  This will export standard pricings for all active products.";
  private static final String importDescription              = "Import Vendor Last Cost information.";
  private static final String instructionFile                = "/importexport/pricing/exportProductPricing.html";

  public static final String  COL_VENDOR                     = "Vendor";
  public static final String  COL_PART_NUMBER                = "PartNumber";
  public static final String  COL_COST                       = "Cost";
  public static final String  COL_UOM                        = "UOM";
  public static final String  COL_LEAD_TIME                  = "LeadTime";
  public static final String  COL_DEFAULT_VENDOR             = "DefaultVendor";

  /**
   * Headerless import files are read in this column order by position.
   */
  public static String[]      defaultHeader                  = { COL_VENDOR, COL_PART_NUMBER, COL_COST, COL_UOM, COL_LEAD_TIME, COL_DEFAULT_VENDOR };

  private static final Logger LOGGER                         = FBLogger.getLogger(IEProductPricingImpl.class);

  public IEProductPricingImpl()
  {
    super(defaultFilename, exportDescription, importDescription, instructionFile);
  }

  @Override
  public boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException
  {
    List<StringRowData> rows = getRowList(data);
    StringRowData header = null;
    // One timestamp taken before the loop becomes the last-cost date of every imported row.
    Date date = new Date();

    // lineNumber is inherited state; it is reset so that only the first row of this import is
    // tested as a header.
    lineNumber = 0;

    for (StringRowData row : rows)
    {
      lineNumber++;

      // The header row is kept only for column names and is not imported; a first row starting
      // "Acme" is imported as data under the default header.
      if ((lineNumber == 1) && (row.get(0).equalsIgnoreCase(defaultHeader[0])))
      {
        header = row;
      }
      else
      {
        if (header == null)
        {
          header = new StringRowData(defaultHeader);
        }

        // Cells are read by name, so a file header with reordered columns is honoured.
        row.setColumnNames(header);
        String vendor = CSVUtil.unwrap(row.get(COL_VENDOR));

        // Rows with an empty vendor cell are skipped without error.
        if ((vendor != null) && (vendor.length() > 0))
        {
          VendorFPO vendorRecord = getVendorRepository().findByName(vendor);

          if (vendorRecord == null)
          {
            // Throwing here skips the final commit, so only rows already committed through
            // commitEachLine are committed.
            throw new FBException("Unknown Vendor: " + vendor);
          }

          String partNumber    = CSVUtil.unwrap(row.get(COL_PART_NUMBER));
          String costStr       = CSVUtil.unwrap(row.get(COL_COST));
          String uomStr        = CSVUtil.unwrap(row.get(COL_UOM));
          UOMFPO uomFpo        = null;

          // A blank UOM cell is looked up as "ea".
          if(!Util.isEmpty(uomStr))
          {
            uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(),uomStr, UOMTypeConst.NONE);
          }
          else
          {
            uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(),"ea", UOMTypeConst.NONE);
          }

          if (!uomFpo.isActiveFlag())
          {
            // The error carries the raw UOM cell, which is empty when the "ea" default was used.
            throw new ExceptionMainFree(CodeObjectConst.VENDOR, CodeErrorConst.UOM_INACTIVE, new Object[] { vendor, uomStr });
          }

          // The part-number cell is first matched as the vendor's own part number for that UOM.
          VendorPartFpo vendorPartFpo = getVendorPartRepository().findByVendorPartNumberAndUOM(vendorRecord.getId(), partNumber,uomFpo.getId());

          // If that fails, the cell is tried as an internal part number; an unknown part skips the
          // row silently.
          if (vendorPartFpo == null)
          {
            PartFPO partFpo = getPartRepository().findByNum(partNumber);

            if(partFpo == null)
            {
              continue;
            }

            // An existing vendor part for this vendor, part and UOM is reused; otherwise a new one
            // takes the cell text as its vendor part number.
            vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(vendorRecord.getId(), partFpo.getId(), uomFpo.getId());
            boolean newVendorPart = (vendorPartFpo == null);

            if(vendorPartFpo == null)
            {
              vendorPartFpo = new VendorPartFpo();
              vendorPartFpo.setVendorPartNumber(partNumber);
            }
            vendorPartFpo.setVendorId(vendorRecord.getId());
            vendorPartFpo.setPartId(partFpo.getId());
            vendorPartFpo.setUomId(uomFpo.getId());

            // A new vendor part becomes the default only when the part has no vendor parts yet:
            // zero existing gives true, one or more gives false.
            boolean defaultFlag = true;

            List<VendorPartFpo> vendorPartFPOList = getVendorPartRepository().findByPartId(partFpo.getId());
            if(vendorPartFPOList.size() > 0)
            {
              defaultFlag = false;
            }
            if(newVendorPart)
            {
              vendorPartFpo.setDefaultFlag(defaultFlag);
            }
          }

          // The cost cell is parsed by Money whatever branch found the record.
          vendorPartFpo.setLastCost(new Money(costStr));
          vendorPartFpo.setLastDate(date);

          // Lead time is optional; a blank cell keeps the stored value, and a negative one aborts
          // the import.
          if(row.get(COL_LEAD_TIME) != null && !row.get(COL_LEAD_TIME).isEmpty())
          {
            int leadTime = row.getInteger(COL_LEAD_TIME);
            if(leadTime < 0)
              throw new FBException("Lead Time must be greater than or equal to zero. \nLeadTime = " + leadTime);
            vendorPartFpo.setLeadTime(leadTime);
          }

          boolean defaultFlag = row.getBoolean(COL_DEFAULT_VENDOR);

          // Before this row is marked default, a different record currently default for the part
          // is cleared and saved.
          if(defaultFlag)
          {
            VendorPartFpo defaultVendorPart = getVendorPartRepository().findDefaultForPartId(vendorPartFpo.getPartId());
            if(defaultVendorPart != null && defaultVendorPart.getId() != vendorPartFpo.getId())
            {
              defaultVendorPart.setDefaultFlag(false);
              getVendorPartRepository().save(defaultVendorPart);
            }
          }

          // Only a non-blank DefaultVendor cell overrides the flag; a blank cell keeps the stored
          // flag or the one chosen for a new record.
          if(row.get(COL_DEFAULT_VENDOR).trim().length() > 0)
          {
            vendorPartFpo.setDefaultFlag(defaultFlag);
          }

          getVendorPartRepository().save(vendorPartFpo);

          // Without per-line commits, every row is committed together at the end.
          if (commitEachLine)
          {
            getTransactionRepository().commit();
          }
        }
      }
    }

    getTransactionRepository().commit();

    return true;
  }

  @Override
  public List<StringRowData> doExport(Map args, Integer[] locGrpIDs)
  {
    List<StringRowData> exportedData = new ArrayList<>();
    StringRowData header = new StringRowData(defaultHeader);
    // The header is always the first exported row.
    exportedData.add(header);

    try
    {
      String companyName = getCompanyRepository().getDefaultCompany().getName();
      List<ProductFpo> products = getProductRepository().findAll();

      for (ProductFpo productFPO : products)
      {
        // Only active products with a nonzero id are exported.
        if (productFPO.isActiveFlag() && productFPO.getId() != 0)
        {
          PartFPO partFpo = getPartRepository().findById(productFPO.getPartId());
          StringRowData row = new StringRowData(header.size());

          row.setColumnNames(header);
          row.set(COL_VENDOR, companyName);
          row.set(COL_PART_NUMBER, productFPO.getNum());
          // The price is written without currency symbol or grouping; LeadTime and DefaultVendor
          // are left unset.
          row.set(COL_COST, productFPO.getPrice().toStringNoSymbolNoGrouping());

          // The UOM comes from the product's part, or the EACH code when no part is found.
          if (partFpo != null)
          {
            row.set(COL_UOM, UOMUtil.getUomCode(partFpo.getUomId()));
          }
          else
          {
            row.set(COL_UOM, UOMConst.EACH.getCode());
          }

          exportedData.add(row);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and rethrown unchecked, so no partial list is returned.
      LOGGER.log(Level.ERROR, e.getMessage(), e);
      throw new RuntimeException(e.getMessage(), e);
    }

    return exportedData;
  }

  @Override
  public List<StringRowData> getDefaultHeader(boolean isImport)
  {
    // The same single header row is returned for import and export.
    List<StringRowData> headerList = new ArrayList<>();
    headerList.add(new StringRowData(defaultHeader));
    return headerList;
  }
}
