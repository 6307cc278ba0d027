/*
 * Imports and exports each part's standard cost as CSV rows of part number, description and cost.
 * importData reads each row against the fixed three-column header, finds the part by number, sets
 * its standard cost and saves it. It collects every per-line problem into one message and then
 * commits all saves or rolls them back. exportData writes the header row and then one row per
 * part. Both methods first call IEUtil.init, which must run before the IEUtil.partManager lookups.
 */
package com.dortevia.importexport.impl.part;

import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.uom.IEUomImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEPartStdCostImpl implements IImport, IExport {

    private static final String defaultExportFilename = "PartStdCost.csv";
    private static final String exportDescription = "Export Part Standard Cost Information.";
    private static final String importDescription = "Import Part Standard Cost Information.";

    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/part/importPartStdCost.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/part/importPartStdCost.html";

    /**
     * Import maps columns by position through these names, so the file's columns must come in this
     * order. In a row "P-100,Bolt,2.50", "2.50" is read as StandardCost.
     */
    public static final String[] defaultPartStdCostHeader =
            {
                    "PartNumber",
                    "PartDescription",
                    "StandardCost"
            };


    private static final transient Log log = LogFactory.getLog(IEUomImpl.class);

    /**
     * Returns true only after the final commit succeeds; any collected line error or commit
     * failure ends in an FBException instead.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {
        init(eveModule);
        StringBuilder msg = new StringBuilder();
        StringRowData header = new StringRowData(defaultPartStdCostHeader);
        int lineNumber = 0;

        if (data instanceof List) {
            List<StringRowData> rows = (List) data;
            PartRecord partRecord;
            for (StringRowData row : rows) {
                lineNumber++;
                // A row whose second cell equals "PartDescription" in any case is treated as a
                // header and skipped. This test runs on every line, not just the first.
                if (!row.get(1).equalsIgnoreCase(header.get(1))) {
                    row.setColumnNames(header);

                    String partNumber = row.getString("PartNumber");

                    if (partNumber != null && partNumber.length() > 0) {
                        // Parts whose number contains this marker text are skipped on import,
                        // matching the filter in exportData.
                        if (partNumber.indexOf("123Dummy Part321") >= 0) {
                            continue;
                        }
                        try {
                            partRecord = IEUtil.partManager.findByNum(partNumber);
                            if (partRecord == null) {
                                // A missing part does not stop the loop; the message is kept, and
                                // its presence later forces the rollback.
                                msg.append("Could not find Part: ").append(partNumber).append(" on Line: ").append(lineNumber).append("\n");
                            } else {
                                Money cost;
                                // A cost that cannot be parsed throws here and is recorded by the
                                // catch below with its line number.
                                cost = row.getMoney("StandardCost");
                                partRecord.setStdCost(cost);
                                eveModule.save(partRecord);
                                // With commitEachLine set, each saved part is committed at once
                                // rather than waiting for the single commit after the loop.
                                if (commitEachLine) {
                                    eveModule.commit();
                                }
                            }
                        } catch (Exception e) {
                            msg.append("Exception ").append(e.getMessage()).append(" on line:").append(lineNumber).append("\n");
                        }
                    } else {
                        msg.append("There was no PartNumber provided for line: ").append(lineNumber).append("\n");
                    }
                }
            }
            try {
                // An empty message means every line succeeded, so all saves are committed
                // together; otherwise they are rolled back.
                if (msg.toString().length() == 0) {
                    eveModule.commit();
                } else {
                    eveModule.rollback();
                    throw new FBException(msg.toString());
                }
            } catch (Exception e) {
                // Every failure here, including the FBException thrown just above with the line
                // errors, is wrapped into one FBException carrying the full message list.
                msg.append("Exception when committing.\n");
                msg.append(e.getMessage());
                throw new FBException("The following lines of the CSV import do not have the correct format or contain incompatible data. " +
                        "Due to these errors, no information was imported. Please make the appropriate changes to " +
                        "these lines and re-import the file.\n\n" + msg.toString(), e);
            }
        } else {
            // Any data that is not a List is rejected with this coded error before anything is
            // read or saved.
            throw new FBException(1505);
        }

        return true;
    }

    /**
     * The first row is always the header. On any exception the rows built so far are dropped and
     * an empty list is returned.
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        init(eveModule);

        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData row;

        try {

            StringRowData header = new StringRowData(defaultPartStdCostHeader);
            exportedData.add(header);

            // Get all parts
            Collection<PartRecord> parts = IEUtil.partManager.findAll();

            for (PartRecord partRecord : parts) {
                // This uses a contains test, so any part number holding the marker text is left
                // out.
                if (partRecord.getNum().indexOf("123Dummy Part321") >= 0) {
                    continue;
                }
                row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set("PartNumber", partRecord.getNum());
                row.set("PartDescription", partRecord.getDescription());
                // The cost is written without a currency symbol or grouping separators, so it can
                // be read back by the import's getMoney.
                row.set("StandardCost", partRecord.getStdCost().toFullStringNoSymbolNoGrouping());

                exportedData.add(row);
            }

        } catch (Exception x) {
            log.fatal(x.getMessage());
            x.printStackTrace();
            return new ArrayList();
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
     * Sets up the shared IEUtil managers from this module; both import and export call it first.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }

}
