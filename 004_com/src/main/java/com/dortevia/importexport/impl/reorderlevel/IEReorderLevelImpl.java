/*
 * Imports and exports part reorder levels as CSV rows keyed by part number and an optional
 * location group. importData reads a list of StringRowData rows and replaces the existing reorder
 * records for each part with one new record. When the locationGroupReordering system property is
 * true, it replaces them only for that part and location group. It commits once at the end or
 * after each line, and any failure rolls back and is rethrown with the line reached. exportData
 * builds a header row plus one row per reorder record whose part is active. Both methods first
 * call init, which passes the module to IEUtil so its shared managers are ready.
 */
package com.dortevia.importexport.impl.reorderlevel;

import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partreorder.PartReorderRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Lookup;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEReorderLevelImpl implements IImport, IExport {
  private static final String defaultExportFilename = "ReorderLevels.csv";
  private static final String exportDescription =
    "Export part reordering level information.";
  private static final String importDescription =
    "Import part reordering information.";
  private static final String exportInstructionFile =
    "/com/dortevia/importexport/impl/reorderlevel/reorderLevels.html";
  private static final String importInstructionFile =
    "/com/dortevia/importexport/impl/reorderlevel/reorderLevels.html";
  public static final String[] defaultHeader = {"PartNumber", "Description", "LocationGroup", "ReorderPoint",
    "OrderUpToLevel"};

  private final transient Log log = LogFactory.getLog(getClass());

  /**
   * Rows are processed in list order, and each row deletes prior reorder records before saving its
   * own, so duplicate part lines leave only the last row's values. Returns true on success;
   * otherwise it throws an FBException whose message carries the line number.
   */
  public boolean importData(EVEModule eveModule, Object data,
      HashMap args, Object[] locGrpIDs, boolean commitEachLine)
      throws FBException {
    init(eveModule);
    int lineNumber = 0;

    try {
      StringRowData header = new StringRowData(defaultHeader);
      if (!(data instanceof List))
        throw new FBException(1505);

      for (Iterator i = ((List) data).iterator(); i.hasNext();) {
        StringRowData row = (StringRowData) i.next();

        // lineNumber is counted before the header check, so it is the row's 1-based position in
        // the list, header included, and the catch block reports it.
        if (++lineNumber == 1 && row.toString().indexOf("PartNumber") > 0) {
          header = row;
          continue;
        }

        // Maps the chosen header's names onto this row so the get-by-name calls below find their
        // cells.
        row.setColumnNames(header);
        PartReorderRecord partReorderRecord = IEUtil.partReorderManager.getNewRecord();
        // The location group ID is set only in the location-group branch below; otherwise it keeps
        // whatever this call sets.
        partReorderRecord.setDefaultValues();
        String partNumber = CSVUtil.unwrap(row.get("PartNumber"));
        String locationGroup = CSVUtil.unwrap(row.get("LocationGroup"));
        String reorderPoint = CSVUtil.unwrap(row.get("ReorderPoint"));
        String orderUpToLevel = CSVUtil.unwrap(row.get("OrderUpToLevel"));

        // A missing or empty part number is rejected before lookup, which fails the whole import
        // through the catch block.
        if (partNumber == null || partNumber.length() <= 0)
          throw new FBException("Unknown Part Number: " + partNumber);
        PartRecord partRecord = IEUtil.partManager.findByNum(partNumber);
        if (partRecord == null)
          throw new FBException("Unknown Part Number: " + partNumber);
        //Check if location group setting is enabled
        LocationGroupRecord locationGroupRecord = null;
        // Boolean.getBoolean reads a JVM system property and is true only when it equals "true"
        // ignoring case; when it is unset, the part-wide branch runs.
        if (Boolean.getBoolean("locationGroupReordering")) {
          if (locationGroup != null && locationGroup.length() > 0) {
            locationGroupRecord = IEUtil.locationGroupManager.findByNameInsensitive(locationGroup);
            if (locationGroupRecord == null) {
              throw new FBException("Location group \"" + locationGroup + "\" doesn't exist.");
            }
            partReorderRecord.setLocationGroupID(locationGroupRecord.getID());
          } else
          {
            throw new FBException("Location group is required.");
          }
        // Delete previous ROL's for this part/locationGroup
          Collection <PartReorderRecord> prevROLs = IEUtil.partReorderManager.findAllByPartAndLocationGroup(partRecord.getID(), locationGroupRecord.getID());
          // Deletes run in the same transaction as the later save, so a failure in this row rolls
          // them back too, unless an earlier commit already covered them.
          for (PartReorderRecord partReorderRec : prevROLs) {
            eveModule.delete(partReorderRec);
          }
        } else { // All ROL's for this part should be deleted when ROLs are not handled by location
          // Without location grouping, every reorder record of the part is removed, including any
          // tied to a location group.
          Collection <PartReorderRecord> prevROLs = IEUtil.partReorderManager.findAllByPart(partRecord.getID());
          for (PartReorderRecord partReorderRec : prevROLs) {
            eveModule.delete(partReorderRec);
          }
        }
        // Example: ReorderPoint 5 with OrderUpToLevel 3 fails the check below, while 5 with 5
        // passes because equal values are allowed.
        Quantity qReorderPoint = new Quantity(reorderPoint);
        Quantity qOrderUpToLevel = new Quantity(orderUpToLevel);
        if (qOrderUpToLevel.lessThan(qReorderPoint))
          throw new FBException(
              "An \"Order Up To Level\" must be greater than or equal to the Reorder Point.");

        partReorderRecord.setPartID(partRecord.getID());
        partReorderRecord.setReorderPoint(qReorderPoint);
        partReorderRecord.setOrderUptoLevel(qOrderUpToLevel);
        eveModule.save(partReorderRecord);
        // With commitEachLine, each row's deletes and save are committed at once, so a later
        // failing row can roll back only the rows after the last commit.
        if (commitEachLine)
          eveModule.commit();
      }
      eveModule.commit();
      return true;
    } catch (Exception e) {
      // Rollback undoes everything since the last commit; the original exception text and the line
      // reached are appended to the user message.
      eveModule.rollback();
      FBException fbe = new FBException(e, log);
      fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMessage() +
                     "\nline Number: " + lineNumber);
      throw fbe;
    }
  }



  /**
   * Returns the header followed by one row per reorder record of an active part, and records of
   * inactive parts are skipped. On any exception the failure is logged and an empty list is
   * returned, without even the header.
   */
  public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
    init(eveModule);
    ArrayList exportedData = new ArrayList();
    try {
      Collection <PartReorderRecord> rols = IEUtil.partReorderManager.findAll();
      StringRowData header = new StringRowData(defaultHeader);
      // Header cells are written unwrapped.
      header.setWrap(false);
      exportedData.add(header);
      for (PartReorderRecord partReorderRecord : rols) {
        PartRecord partRecord = IEUtil.cachedLookup.getPart(partReorderRecord.getPartID());
        if (partRecord.isActiveFlag()) {
          StringRowData row = new StringRowData(header.size());
          row.setColumnNames(header);
          row.set("PartNumber", partRecord.getNum());
          row.set("Description", partRecord.getDescription());
          // The stored location group ID is written as the group's name, the same form that import
          // resolves by name.
          row.set("LocationGroup", Lookup.getLocationGroup(IEUtil.dbManager, partReorderRecord.getLocationGroupID()));
          // Quantities are written without grouping separators, for example 1000 rather than a
          // grouped form.
          row.set("ReorderPoint", partReorderRecord.getReorderPoint().toStringNoGrouping());
          row.set("OrderUpToLevel", partReorderRecord.getOrderUptoLevel().toStringNoGrouping());
          exportedData.add(row);
        }
      }
    }
    catch (Exception e) {
      log.error("The Export of Reorder Levels failed.  " + e.getMessage());
      exportedData = new ArrayList();
    }
    return exportedData;
  }

  public String getDefaultExportFilename() {
    return defaultExportFilename;
  }

  public String getExportDescription() {
    return exportDescription;
  }

  public String getImportDescription() {
    return importDescription;
  }

  public String getExportInstructionFile() {
    return exportInstructionFile;
  }

  public String getImportInstructionFile() {
    return importInstructionFile;
  }

  /**
   * Must run before any IEUtil manager is used, which is why both import and export call it first.
   */
  private void init(EVEModule eveModule) {
    IEUtil.init(eveModule);
  }

}
