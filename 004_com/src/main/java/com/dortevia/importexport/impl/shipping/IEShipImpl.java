/*
 * Imports a CSV of sales order numbers and ships the packed shipments of each order. importData
 * reads each row's SONum and optional Date and finds the sales order. It loads that order's
 * shipments of type 20 in PACKED status and passes them to the ShipModule. An unknown order or one
 * with nothing packed fails the whole import. The six-argument form lets the caller leave the
 * final commit to itself, while the five-argument form commits on success; any failure rolls back
 * and is rethrown with the line reached.
 */
package com.dortevia.importexport.impl.shipping;

import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.ShipModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.DataIdentifierConst;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEShipImpl implements IImport, IImportWoCommit {
  private static final String defaultExportFilename = "Shipping.csv";
  private static final String exportDescription = "Export shipping information.";
  private static final String importDescription = "Import Shipping Data.";
  private static final String exportInstructionFile =
    "/com/dortevia/importexport/impl/shipping/exportShipping.html";
  private static final String importInstructionFile =
    "/com/dortevia/importexport/impl/shipping/importShipping.html";
  private String[] defaultHeaderShipping = new String[] {"SONum"};

  private final transient Log log = LogFactory.getLog(getClass());

  public boolean importData(EVEModule eveModule, Object data,
      HashMap args, Object[] locGrpIDs,
      boolean commitEachLine) throws FBException {
    // Delegates with commitFlag true, so this form commits at the end on success.
    return importData(eveModule, data, args, locGrpIDs, commitEachLine, true);
  }
  /**
   *
   * @param eveModule EVEModule
   * @param data Object
   * @param args HashMap
   * @param locGrpIDs Object[]
   * @param commitEachLine boolean
   * @param commitFlag boolean
   * @return boolean
   * @throws FBException
   */
  public boolean importData(EVEModule eveModule, Object data,
      HashMap args, Object[] locGrpIDs,
      boolean commitEachLine, boolean commitFlag) throws FBException
   {
    init(eveModule);
    // The ship module is fetched once and reused for every row.
    ShipModule shipModule = (ShipModule) eveModule.getInstance(ShipModule.class);
    int lineNumber = 0;

    try {
      StringRowData header = null;
      if (!(data instanceof List))
        throw new FBException(1505);

      for (Iterator i = ((List) data).iterator(); i.hasNext();) {
        StringRowData row = (StringRowData) i.next();

        // A first row whose first cell equals SONum, ignoring case, becomes the header and is not
        // processed as data.
        if (++lineNumber == 1 &&
            row.get(0).equalsIgnoreCase("SONum")) {
          header = row;
          continue;
        }

        // Headerless files fall back to the default header, which is built on the first data row
        // and kept for the rest.
        if (header == null)
          header = new StringRowData(defaultHeaderShipping);

        row.setColumnNames(header);
        String soNum = row.get("SONum");
        Date date = row.getDate("Date");
        // A missing Date makes the shipment use the current time.
        if (date==null)
          date = new Date(System.currentTimeMillis());

        // strip a leading data identifier prefix if the number has one
        if(DataIdentifierConst.getType(soNum.substring(0,1))!=9999)
          soNum = DataIdentifierConst.stripPrefix(soNum);

        // Lookup uses the number after any prefix has been stripped, so a prefixed number and a
        // plain number reach the same order.
        SORecord soRecord = IEUtil.soManager.findByNum(soNum);
        if (soRecord == null)
          throw new FBException("Unknown sales order number: " + soNum);

        // Only this order's shipments of type 20 in PACKED status are selected, and all of them go
        // to one shipShipment call with the row's date.
        ArrayList < ShipRecord > shipRecords = new ArrayList<ShipRecord> (IEUtil.shipManager
          .findByOrderIDAndTypeAndStatus(soRecord.getID(),
                                         20,
                                         ShipStatusConst.PACKED)
          );
        // With no packed shipment, the whole import stops with an error naming the order.
        if (shipRecords!=null && shipRecords.size()>0) {
          shipModule.shipShipment(shipRecords, date,
                                  false, true, false, false);
          if (commitEachLine)
            eveModule.commit();
        }
        else {
          throw new FBException(
              "Sales order has not been packed: " + soNum);
        }
      }
      // With commitFlag false nothing is committed here, and rows already committed through
      // commitEachLine stay committed.
      if (commitFlag)
        eveModule.commit();
      return true;
    } catch (Exception e) {
      // Rollback covers work since the last commit, and the message reports the line reached, with
      // the header row counted.
      eveModule.rollback();
      FBException fbe = new FBException(e, log);
      fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMessage() +
                     "\nline Number: " + lineNumber);
      throw fbe;
    }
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

  private void init(EVEModule eveModule) {
    IEUtil.init(eveModule);
  }
}
