/*
 * Reads and writes tax rates as header-keyed rows, with a column layout chosen by
 * PropertyUtil.isUs(). The US layout carries a percentage or flat-rate type, a flat amount and a
 * default flag. The other layout reuses the TaxType column for an order type id. doImport hands
 * the data to the base class keyed on the name column, and importRow fills one record per row
 * through the set* helpers, saves it and refreshes the server cache. The tax rate with id 1 is
 * never changed by import and never written by export.
 */
package com.dortevia.importexport.impl.taxrate;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlExport(name = "ExportTaxRates")
@FishbowlImport(name = "ImportTaxRates")
public class IETaxRateImpl
    extends IEBaseImpl {
  public static final String COL_NAME = "TaxName";
  public static final String COL_CODE = "TaxCode";
  public static final String COL_DESCRIPTION = "Description";
  public static final String COL_TYPE = "TaxType";
  public static final String COL_RATE = "Rate";
  public static final String COL_AMOUNT = "Amount";
  public static final String COL_TAX_AGENCY_NAME = "TaxAgencyName";
  public static final String COL_DEFAULT_FLAG = "DefaultFlag";
  public static final String COL_ACTIVE_FLAG = "ActiveFlag";
  /**
   * Column order for the US layout; getHeader picks this or the international array, and export
   * and the blank template both use the chosen one.
   */
  public static final String[] HEADER_DEFAULT = {COL_NAME, COL_CODE, COL_DESCRIPTION, COL_TYPE, COL_RATE, COL_AMOUNT, COL_TAX_AGENCY_NAME, COL_DEFAULT_FLAG, COL_ACTIVE_FLAG};
  /**
   * The international layout has no Amount or DefaultFlag column and places TaxType last, where it
   * holds an order type id rather than a type name.
   */
  public static final String[] HEADER_DEFAULT_INTERNATIONAL = {COL_NAME, COL_CODE, COL_DESCRIPTION, COL_RATE, COL_TAX_AGENCY_NAME, COL_ACTIVE_FLAG, COL_TYPE};
  protected static final String INSTRUCTION_FILE = "/importexport/taxrate/importTaxRates.html";
  protected static final String INSTRUCTION_FILE_INTERNATIONAL = "/importexport/taxrate/importTaxRatesInternational.html";
  private static final String defaultFilename = "TaxRates.csv";
  private static final String exportDescription = "Export Tax Rates.";
  private static final String importDescription = "Import tax rates.";


  @Autowired
  private IETaxRateImpl self;

  public IETaxRateImpl() {
    // The instruction file given here is the US one; both instruction getters override it with the
    // file for the current layout.
    super(defaultFilename, exportDescription, importDescription, INSTRUCTION_FILE);
  }

  @Override
  public String getExportInstructionFile() {
    return getInstructions();
  }

  @Override
  public String getImportInstructionFile() {
    return getInstructions();
  }

  public String[] getHeader() {
    if (PropertyUtil.isUs()) {
      return HEADER_DEFAULT;
    } else {
      return HEADER_DEFAULT_INTERNATIONAL;
    }
  }

  @Override
  public boolean doImport(Object data, Map args, final Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
    // Passing the injected self reference rather than this lets the base class call importRow
    // through the Spring bean, so its transactional annotation can apply to each row.
    return super.doImport(data, args, COL_NAME, getHeader(), self, null, commitEachLine);
  }

  @Override
  @FbNewTransactional
  public void importRow(StringRowData row, Map args, final List<CustomFieldFpo> customFieldFpoList) throws FBException {
    String name = row.get(COL_NAME);

    if (Util.isEmpty(name)) {
      throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.INVALID_INFORMATION_LISTED, new Object[]{"Name", "A valid name is required"});
    }
    if (name.contains(":")) {
      throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.INVALID_INFORMATION_LISTED, new Object[]{"Name", "Name can't contain a ':'"});
    }
    // Lookup is by name only, so a row whose name matches an existing rate updates that record and
    // any other name creates a new one.
    TaxRateFpo taxRateFpo = getTaxRateRepository().findByName(name);

    if ((taxRateFpo != null) && (taxRateFpo.getId() == 1)) {
      return; // can't update the default tax rate
    }

    if (taxRateFpo == null) {
      taxRateFpo = new TaxRateFpo();
      // setType below always sets the type again, so this value only fills the new object until
      // then.
      taxRateFpo.setTypeId(TaxRateTypeConst.PERCENTAGE.getId()); // default if not setting flat rate
      taxRateFpo.setDateCreated(new Date());
    }
    taxRateFpo.setName(name);
    setCode(row, taxRateFpo);
    taxRateFpo.setDescription(row.get(COL_DESCRIPTION));
    setType(row, taxRateFpo);
    setOrderTypeId(row, taxRateFpo);
    String active = row.get(COL_ACTIVE_FLAG).toLowerCase(Locale.US);

    // Matching is case-insensitive, so "TRUE" or "False" pass, while "yes", "1" or a blank cell
    // are rejected.
    if (active.isEmpty() || (!"false".equals(active) && !"true".equals(active))) {
      throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.INVALID_INFORMATION_LISTED, new Object[]{COL_ACTIVE_FLAG, "ActiveFlag must contain either \"true\" or \"false\""});
    }
    taxRateFpo.setActiveFlag(row.getBoolean(COL_ACTIVE_FLAG));

    // Runs after setType and the active flag assignment because its branches read both; in US mode
    // it can also clear the default flag on other saved rates.
    setDefaultFlag(row, taxRateFpo);

    // The tax agency is a vendor looked up by the name in TaxAgencyName; a row with no matching
    // vendor fails instead of saving a rate without one.
    VendorFpo vendorFpo = getVendorRepository().findByName(row.get(COL_TAX_AGENCY_NAME));

    if (vendorFpo == null) {
      throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.INVALID_INFORMATION_LISTED, new Object[]{taxRateFpo.getName(), CodeObjectConst.TAX_AGENCY.getName()});
    }
    taxRateFpo.setVendorId(vendorFpo.getId());

    getTaxRateRepository().save(taxRateFpo);
    // The cache entry is built from the record after it has been saved.
    ServerCache.addCacheObject(CacheListType.TAX, LogicTaxRate.getTaxRateSearch(taxRateFpo));
  }

  @Override
  public List<StringRowData> doExport(Map args, final Integer[] locationGroupIds) {
    List<StringRowData> exportedData = new ArrayList<>();

    StringRowData header = new StringRowData(getHeader());
    exportedData.add(header);

    List<TaxRateFpo> taxRateList = getTaxRateRepository().findAll();
    VendorFpo vendorFpo;
    String vendorName;

    for (TaxRateFpo taxRate : taxRateList) {
      // Id 1 is left out here as on import, so a round trip never touches it.
      if (taxRate.getId() == 1) {
        continue;
      }
      vendorFpo = getVendorRepository().findById(taxRate.getVendorId());
      // A rate whose vendor id finds no vendor is still exported, with an empty agency name.
      vendorName = "";
      if (vendorFpo != null) {
        vendorName = vendorFpo.getName();
      }
      // Each row is sized to the header and named by it so setRowData can set cells by column
      // name.
      StringRowData row = new StringRowData(header.size());
      row.setColumnNames(header);
      setRowData(taxRate, row, vendorName);
      exportedData.add(row);
    }
    return exportedData;
  }

  protected void setCode(StringRowData row, TaxRateFpo taxRateFpo) {
    // A code that is empty or not found stops the row with a missing-information error; the code
    // is required in both layouts.
    String code = row.getIfExists(COL_CODE);    // is taxcode field missing

    if (Util.isEmpty(code)) {
      throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.MISSING_INFORMATION_LISTED, new Object[]{"", COL_CODE});
    }
    taxRateFpo.setCode(code);
  }

  protected void setOrderTypeId(StringRowData row, TaxRateFpo taxRateFpo) {

    // Only the international layout has an order type; in US mode the record's order type id is
    // left unchanged.
    if (!PropertyUtil.isUs()) {
      String orderType = row.getIfExists(COL_TYPE);
      if (orderType == null || orderType.isEmpty()) {
        throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.MISSING_INFORMATION_LISTED, new Object[]{"", COL_TYPE});
      } else {
        // need to make sure it is valid value
        if ("0".equals(orderType) || "10".equals(orderType) || "20".equals(orderType)) {
          // Reached only for the exact strings "0", "10" or "20"; values such as "010" or "10.0"
          // are rejected below.
          taxRateFpo.setOrderTypeId(Integer.valueOf(orderType));
        } else {
          throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.INVALID_INFORMATION_LISTED, new Object[]{"", COL_TYPE});
        }
      }
    }
  }

  protected void setType(StringRowData row, TaxRateFpo taxRateFpo) {
    // In US mode the TaxType cell selects the type; an unrecognised value and every non-US row
    // fall back to percentage.
    TaxRateTypeConst type = TaxRateTypeConst.getValue(row.get(COL_TYPE));

    if (type == null || !PropertyUtil.isUs()) {
      type = TaxRateTypeConst.PERCENTAGE;
    }
    taxRateFpo.setTypeId(type.getId());

    switch (type) {
      case FLAT_RATE:
        // Flat-rate rows store the absolute Amount as the unit cost and zero the rate, so an
        // Amount of -2.50 is saved as 2.50.
        taxRateFpo.setUnitCost(row.getMoney(COL_AMOUNT).abs());
        taxRateFpo.setRate(0);
        break;
      default:
        // Percentage rows take Rate as a percent, treat a missing value as 0, and clear any unit
        // cost left from an earlier flat-rate version of the record.
        Percent percent = row.getPercent(COL_RATE);
        if (percent != null) {
          taxRateFpo.setRate(percent.doubleValue());
        } else {
          taxRateFpo.setRate(0);
        }
        taxRateFpo.setUnitCost(Money.ZERO);
    }
  }

  protected void setRowData(TaxRateFpo taxRateFpo, StringRowData row, String vendorName) {
    row.set(COL_NAME, taxRateFpo.getName());
    row.set(COL_CODE, taxRateFpo.getCode());
    row.set(COL_DESCRIPTION, taxRateFpo.getDescription());
    // Rate is written in both layouts, so a flat-rate record exports a rate of zero alongside its
    // amount.
    row.set(COL_RATE, new Percent(taxRateFpo.getRate()).toString());
    row.set(COL_TAX_AGENCY_NAME, vendorName);
    row.set(COL_ACTIVE_FLAG, Boolean.toString(taxRateFpo.isActiveFlag()));

    // Type name, amount and default flag exist only in the US header; the other layout puts the
    // order type id in the TaxType column instead.
    if (PropertyUtil.isUs()) {
      row.set(COL_TYPE, TaxRateTypeConst.getConstant(taxRateFpo.getTypeId()).getName());
      row.set(COL_AMOUNT, taxRateFpo.getUnitCost().toStringNoSymbolNoGrouping());
      row.set(COL_DEFAULT_FLAG, Boolean.toString(taxRateFpo.isDefaultFlag()));
    } else {
      row.set(COL_TYPE, String.valueOf(taxRateFpo.getOrderTypeId()));
    }
  }

  private String getInstructions() {
    if (PropertyUtil.isUs()) {
      return INSTRUCTION_FILE;
    } else {
      return INSTRUCTION_FILE_INTERNATIONAL;
    }
  }

  private void setDefaultFlag(StringRowData row, TaxRateFpo taxRateFpo) throws FBException {
    // Outside US mode the default flag is neither read nor changed, so an existing record keeps
    // its value.
    if (!PropertyUtil.isUs()) {
      return;
    }
    else if (row.getBoolean(COL_DEFAULT_FLAG) && !taxRateFpo.isActiveFlag()) {
      // A requested default on an inactive rate is dropped to false without an error.
      taxRateFpo.setDefaultFlag(false);
    } else if (row.getBoolean(COL_DEFAULT_FLAG) && taxRateFpo.getTypeId() == TaxRateTypeConst.PERCENTAGE.getId()) {
      // Making a percentage rate the default first clears and saves the flag on every other
      // default rate, so after this row only this rate is marked default; the record itself is
      // skipped by the id comparison.
      List<TaxRateFpo> defaultTaxRates = getTaxRateRepository().findDefaultTaxRates();
      for (TaxRateFpo defaultTaxRate : defaultTaxRates) {
        if (defaultTaxRate.getId() != taxRateFpo.getId()) {
          defaultTaxRate.setDefaultFlag(false);
          getTaxRateRepository().save(defaultTaxRate);
        }
      }
      taxRateFpo.setDefaultFlag(true);
    } else if (row.getBoolean(COL_DEFAULT_FLAG) && taxRateFpo.getTypeId() == TaxRateTypeConst.FLAT_RATE.getId()) {
      // A flat-rate default fails the whole row with an error rather than being quietly cleared.
      throw new FBException("The flat rate tax \"" + taxRateFpo.getName()
          + "\" cannot be the default rate.\nOnly percentage tax rates may be set to the default rate.");
    } else {
      // A row not asking to be default clears the flag, demoting a rate that was the default
      // before.
      taxRateFpo.setDefaultFlag(false);
    }
  }

  @Override
  public List<StringRowData> getDefaultHeader(boolean isImport) {
    List<StringRowData> headerList = new ArrayList<>();
    StringRowData header = new StringRowData(getHeader());
    headerList.add(header);

    return headerList;
  }
}
