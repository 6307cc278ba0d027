/*
 * Imports and exports units of measure as rows keyed by name. importRow finds an existing UOM by
 * name or creates one, then writes the fields only when the read-only rule allows, saves it and
 * refreshes the server cache. Export writes every stored UOM with the same columns.
 */
package com.dortevia.importexport.impl.uom;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlExport(name = "ExportUnitsOfMeasure")
@FishbowlImport(name = "ImportUnitsOfMeasure")
public class IEUomImpl
    extends IEBaseImpl {
  public static final String COL_NAME = "Name";
  public static final String COL_DETAILS = "Details";
  public static final String COL_ABBREV = "Abbrev";
  public static final String COL_READ_ONLY = "ReadOnly";
  public static final String COL_ACTIVE = "Active";
  public static final String COL_UOM_TYPE_ID = "UomTypeID";
  public static final String[] defaultHeader = {COL_NAME, COL_DETAILS, COL_ABBREV, COL_READ_ONLY, COL_ACTIVE, COL_UOM_TYPE_ID};

  private static final String defaultFilename = "UOMs.csv";
  private static final String exportDescription = "Export Unit of Measure terms.";
  private static final String importDescription = "Create (or update/import) Units of Measure.";
  private static final String instructionFilename = "/importexport/uom/exportUOM.html";

  @Autowired
  private IEUomImpl self;

  public IEUomImpl() {
    super(defaultFilename, exportDescription, importDescription, instructionFilename);
  }

  @Override
  public boolean doImport(Object data, Map args, final Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
    // Name is the key column; self lets the base class call importRow through the Spring bean so
    // its transactional annotation can apply.
    return super.doImport(data, args, COL_NAME, defaultHeader, self, null, commitEachLine);
  }

  @Override
  @FbNewTransactional
  public void importRow(StringRowData row, Map args, final List<CustomFieldFpo> customFieldFpoList) throws FBException {

    String name = row.get(COL_NAME);
    String description = row.get(COL_DETAILS);
    String code = row.get(COL_ABBREV);
    boolean readOnly = row.getBoolean(COL_READ_ONLY);
    boolean active = row.getBoolean(COL_ACTIVE);
    // 0 is also the fallback passed to getInteger, so a row that yields no integer is rejected the
    // same way as an explicit 0.
    int uomTypeId = row.getInteger(COL_UOM_TYPE_ID, 0);

    if (uomTypeId == 0) {
      throw new FBException("UomTypeID is a required field.");
    }
    UomFpo uomFpo = getUomRepository().findByName(name);

    // The abbreviation check runs only when no UOM has this name, so a new UOM cannot reuse
    // another's code, while a row matched by name skips the check.
    if (uomFpo == null) {
      uomFpo = getUomRepository().findByCode(code);
      if (uomFpo != null) {
        throw new FBException("Abbreviation is already in use: " + code);
      }
    }

    if (uomFpo == null) {
      uomFpo = new UomFpo();
      // The name is set only on new records; a matched UOM keeps its name as found.
      uomFpo.setName(name);
    }
    if (!uomFpo.isReadOnly() || (getEveModule().getUserID() == 1 && uomFpo.getId() != UOMConst.EACH.getId())) { // read-only UOMs are only updated by user 1, and never EACH
      uomFpo.setDescription(description);
      // Integral is cleared on every write whatever it was before; the header has no column for
      // it.
      uomFpo.setIntegral(false);
      uomFpo.setCode(code);
      uomFpo.setUomType(uomTypeId);
      uomFpo.setReadOnly(readOnly);
      uomFpo.setActiveFlag(active);

      // Saving and caching happen only when the gate above passes; a blocked read-only row is
      // skipped silently rather than failing.
      uomFpo = getUomRepository().save(uomFpo);
      ServerCache.addCacheObject(CacheListType.UOM, uomFpo);
    }
  }

  @Override
  public List<StringRowData> doExport(Map args, final Integer[] locationGroupIds) {
    List<StringRowData> exportedData = new ArrayList<>();

    StringRowData header = new StringRowData(defaultHeader);
    exportedData.add(header);

    // Every UOM is exported, read-only ones included, with flags as "true" or "false" and the type
    // id as integer text.
    List<UomFpo> uomList = getUomRepository().findAll();

    for (UomFpo uomFPO : uomList) {
      StringRowData row = new StringRowData(header.size());
      row.setColumnNames(header);

      row.set(COL_NAME, uomFPO.getName());
      row.set(COL_DETAILS, uomFPO.getDescription());
      row.set(COL_ABBREV, uomFPO.getCode());
      row.set(COL_READ_ONLY, Boolean.toString(uomFPO.isReadOnly()));
      row.set(COL_ACTIVE, Boolean.toString(uomFPO.isActiveFlag()));
      row.set(COL_UOM_TYPE_ID, Integer.toString(uomFPO.getUomType()));

      exportedData.add(row);
    }
    return exportedData;
  }

  @Override
  public List<StringRowData> getDefaultHeader(boolean isImport) {
    List<StringRowData> headerList = new ArrayList<>();
    StringRowData header = new StringRowData(defaultHeader);
    headerList.add(header);

    return headerList;
  }
}
