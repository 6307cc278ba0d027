/*
 * Imports and exports unit-of-measure conversions. Each imported row names two UOMs by code plus a
 * Factor and a Multiply, one of which must be 1. After validation it is saved as two records, one
 * per direction with the numbers swapped, and each is put in the server cache. Export writes one
 * row per stored record, so both directions of a pair appear.
 */
package com.dortevia.importexport.impl.uom;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlExport(name = "ExportUnitOfMeasureConversions")
@FishbowlImport(name = "ImportUnitOfMeasureConversions")
public class IEUOMConvImpl
    extends IEBaseImpl {
  public static final String COL_TO_UOM = "ToUOM";
  public static final String COL_FROM_UOM = "FromUOM";
  public static final String COL_DESCRIPTION = "Description";
  public static final String COL_FACTOR = "Factor";
  public static final String COL_MULTIPLY = "Multiply";
  public static final String[] defaultHeader = {COL_TO_UOM, COL_FROM_UOM, COL_DESCRIPTION, COL_FACTOR, COL_MULTIPLY};

  @Autowired
  private IEUOMConvImpl self;

  public IEUOMConvImpl() {
    super("UOMConv.csv", "Export Unit of Measure conversions.", "Create (or update) Unit of Measure Conversions.",
        "/importexport/uom/exportUOMConv.html");
  }

  @Override
  public boolean doImport(Object data, Map args, final Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
    // ToUOM is the key column handed to the base import, and the self reference routes importRow
    // through the Spring bean so its transactional annotation can apply.
    return super.doImport(data, args, COL_TO_UOM, defaultHeader, self, null, commitEachLine);
  }

  @Override
  @FbNewTransactional
  public void importRow(StringRowData row, Map args, final List<CustomFieldFpo> customFieldFpoList) throws FBException {

    String toUOM = row.get(COL_TO_UOM);
    String fromUOM = row.get(COL_FROM_UOM);

    // Both numbers are checked for presence as doubles before being read as quantities, so a blank
    // cell gives a required-field error.
    if (row.getDouble(COL_FACTOR) == null) {
      throw new FBException("Factor is a required field.");
    }
    if (row.getDouble(COL_MULTIPLY) == null) {
      throw new FBException("Multiply is a required field.");
    }
    // Rounding to four places happens before every check, so the equality and ratio tests below
    // see the rounded values.
    Quantity factor = row.getQuantity(COL_FACTOR).round(4);
    Quantity multiply = row.getQuantity(COL_MULTIPLY).round(4);

    // The "must be 1" check comes first, so factor 1 with multiply 0 passes it and is rejected by
    // the positivity check below.
    if (!factor.equals(1) && !multiply.equals(1)) {
      throw new FBException("Either Factor or Multiply must be 1.");
    }

    if (factor.lessThanOrEqualTo(0) || multiply.lessThanOrEqualTo(0)) {
      throw new FBException("Both Factor and Multiply must be greater than 0.");
    }

    UomFpo toUomFpo = getUomRepository().findByCode(toUOM);
    UomFpo fromUomFpo = getUomRepository().findByCode(fromUOM);

    if (toUomFpo == null) {
      throw new FBException("UOM does not exist in Fishbowl: " + toUOM);
    }
    if (fromUomFpo == null) {
      throw new FBException("UOM does not exist in Fishbowl: " + fromUOM);
    }
    // For an integral target the ratio multiply/factor must be whole: factor 1 and multiply 12
    // gives 12 and passes, factor 3 and multiply 1 gives about 0.333 and fails, while factor 0.5
    // and multiply 1 gives 2 and passes.
    if (toUomFpo.isIntegral()) { // must be integer
      Quantity value = multiply.divide(factor.doubleValue());
      if (!value.isIntegral()) {
        throw new FBException("The conversion to an Integral UOM requires an Integer for the Ratio.");
      }
    }

    // The same rule from the other side: an integral source UOM needs factor/multiply to be whole.
    if (fromUomFpo.isIntegral()) { // must be integer
      Quantity value = factor.divide(multiply.doubleValue());
      if (!value.isIntegral()) {
        throw new FBException("The conversion to an Integral UOM requires an Integer for the Ratio.");
      }
    }

    ServerCache.addCacheObject(CacheListType.UOM_CONVERSION, addUOMConversion(toUomFpo, fromUomFpo, factor.doubleValue(), multiply.doubleValue()));
    // This second call swaps both the UOMs and the numbers, so the reverse record is stored too;
    // each call updates its direction if it already exists.
    ServerCache.addCacheObject(CacheListType.UOM_CONVERSION, addUOMConversion(fromUomFpo, toUomFpo, multiply.doubleValue(), factor.doubleValue()));
  }

  @Override
  public List<StringRowData> doExport(Map args, final Integer[] locationGroupIds) {
    List<StringRowData> exportedData = new ArrayList<>();

    StringRowData header = new StringRowData(defaultHeader);
    exportedData.add(header);

    List<UomConversionFpo> uoms = getUomConversionRepository().findAll();

    for (UomConversionFpo uomConversionFpo : uoms) {
      // Codes are resolved from the stored ids through UOMUtil.
      String toUOM = UOMUtil.getUom(uomConversionFpo.getToUomId(), true).getCode();
      String fromUOM = UOMUtil.getUom(uomConversionFpo.getFromUomId(), true).getCode();
      StringRowData row = new StringRowData(header.size());
      row.setColumnNames(header);
      row.set(COL_TO_UOM, toUOM);
      row.set(COL_FROM_UOM, fromUOM);
      row.set(COL_DESCRIPTION, uomConversionFpo.getDescription());
      // Double.toString writes whole numbers with a decimal part, so 12 appears as "12.0".
      row.set(COL_FACTOR, Double.toString(uomConversionFpo.getFactor()));
      row.set(COL_MULTIPLY, Double.toString(uomConversionFpo.getMultiply()));
      exportedData.add(row);
    }
    return exportedData;
  }

  private UomConversionFpo addUOMConversion(UomFpo toUomFpo, UomFpo fromUomFpo, double factor, double multiply) {
    // The repository lookup takes the from id first and the to id second, the reverse of this
    // method's parameter order.
    UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(fromUomFpo.getId(), toUomFpo.getId());

    if (uomConversionFpo == null) {
      uomConversionFpo = new UomConversionFpo();
      uomConversionFpo.setToUomId(toUomFpo.getId());
      uomConversionFpo.setFromUomId(fromUomFpo.getId());
    }
    String description;
    // The description starts from the unit whose side is 1: with from A, to B, factor 1 and
    // multiply 12 it reads "1 A = 12.0 B", and the reverse call (units swapped, factor 12,
    // multiply 1) yields the same text.
    if (Quantity.ONE.equals(new Quantity(factor))) {
      description = "1 " + fromUomFpo.getName() + " = " + multiply + " " + toUomFpo.getName();
    } else {
      description = "1 " + toUomFpo.getName() + " = " + factor + " " + fromUomFpo.getName();
    }
    uomConversionFpo.setDescription(description);
    uomConversionFpo.setFactor(factor);
    uomConversionFpo.setMultiply(multiply);

    return getUomConversionRepository().save(uomConversionFpo);
  }

  @Override
  public List<StringRowData> getDefaultHeader(boolean isImport) {
    List<StringRowData> headerList = new ArrayList<>();
    StringRowData header = new StringRowData(defaultHeader);
    headerList.add(header);

    return headerList;
  }

}
