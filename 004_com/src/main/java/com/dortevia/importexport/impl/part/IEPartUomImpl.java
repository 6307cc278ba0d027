/*
 * Exports each part's unit of measure as CSV and, for the admin user only, imports new units onto
 * parts and their products. importData reads each row's part number and UOM code, looks up both
 * records, and makes changes only when the part's UOM differs. Before saving, it runs a chain of
 * checks: integral UOMs, serialized parts, labor and shipping types, and PartModule.checkUOM.
 * After saving the part, it sets the same UOM on every product linked to that part. Per-line
 * errors are gathered into one message, and the whole run is committed only when no line failed;
 * otherwise it is rolled back.
 */
package com.dortevia.importexport.impl.part;

import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.PartModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public class IEPartUomImpl implements IImport, IExport {
    private static final String defaultExportFilename = "PartUOMs.csv";
    private static final String exportDescription = "Export Part Units of Measure.";
    private static final String importDescription = "Update Units of Measure on Parts, Products, and BOMs.";

    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/part/exportPartUOM.html";
    private static final String importInstructionFile = "/com/dortevia/importexport/impl/part/importPartUOM.html";

    /**
     * Used only when the file's first row is not a header; the columns are then read as part
     * number, then UOM code.
     */
    public static final String[] defaultHeader =
            {
                    "PartNumber",
                    "UOM"
            };


    /**
     * The Commons log is used only by exportData; importData reports through the java.util.logging
     * logger below.
     */
    private final transient Log log = LogFactory.getLog(getClass());
    private Logger logger = Logger.getLogger(IEPartUomImpl.class.getName());

    /**
     * Never returns false. Any collected error ends in an FBException after the rollback, so a
     * normal return always yields true.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {

        // Only the admin user (ID 1) may run this import
        if (eveModule.getUserID() != 1) {
            throw new FBException("Only the admin can run this import.");
        }
        init(eveModule);
        StringBuilder msg = new StringBuilder();
        StringRowData header = null;
        int lineNumber = 0;

        if (data instanceof List) {
            List<StringRowData> rows = (List<StringRowData>) data;
            for (StringRowData row : rows) {
                lineNumber++;
                // Only the first line can be a header, recognised by its first cell being
                // "PartNumber". It then supplies the column names, so a file with UOM first still
                // maps correctly.
                if (lineNumber == 1 && row.get(0).equalsIgnoreCase(defaultHeader[0])) {
                    header = row;
                    continue;
                } else if (header == null) {
                    header = new StringRowData(defaultHeader);
                }
                row.setColumnNames(header);

                String num = row.get("PartNumber");
                String uom = row.get("UOM");
                try {
                    // An unknown or inactive UOM code fails the line before the part is looked up.
                    UOMRecord uomRecord = IEUtil.uomManager.findByCode(uom);
                    if (uomRecord == null) {
                        throw new ExceptionMainForce(
                                CodeObjectConst.UOM,
                                CodeErrorConst.UOM_MISSING,
                                "Unknown UOM: " + uom, new Exception(), "Create or remove UOM.", "");
                    }
                    if (!uomRecord.getActiveFlag()) {
                        throw new ExceptionMainForce(
                                CodeObjectConst.PART,
                                CodeErrorConst.UOM_INACTIVE,
                                new Object[]{num, uom});
                    }
                    int uomID = uomRecord.getID();
                    // If no part has this number, the next line throws, and the generic catch
                    // records it against this line.
                    PartRecord partRecord = IEUtil.partManager.findByNum(num);
                    // Rows whose UOM already matches the part's are skipped entirely: nothing is
                    // saved or committed for them.
                    if (partRecord.getUomID() != uomID) {
                        //Make sure the UOM is not integral
                        if (uomRecord.isIntegral()) {
                            throw new ExceptionMainForce(
                                    CodeObjectConst.PART,
                                    CodeErrorConst.DB_SAVE,
                                    "Cannot change the UOM on a part to an integral UOM. ",
                                    new Exception(),
                                    "Remove the lines trying to change serialized parts",
                                    "");
                        }
                        int partID = partRecord.getID();
                        // A serialized part may only move to a UOM whose getIntegral flag is set.
                        if (partRecord.isSerializedFlag() && !uomRecord.getIntegral()) {
                            throw new ExceptionMainForce(
                                    CodeObjectConst.PART,
                                    CodeErrorConst.DB_SAVE,
                                    "Cannot change the UOM on a serialized part. ",
                                    new Exception(),
                                    "Remove the lines trying to change serialized parts",
                                    "");
                        }
                        // A labor part needs a UOM whose type is time; for example, a labor part
                        // given a count-type UOM fails here.
                        if (partRecord.getTypeID() == PartTypeConst.LABOR.getId() && uomRecord.getUomType() != UOMTypeConst.TIME.getId()) {
                            throw new ExceptionMainForce(
                                    CodeObjectConst.PART,
                                    CodeErrorConst.DB_SAVE,
                                    "Labor type parts can only have UOM of type time. ",
                                    new Exception(),
                                    "Update labor type parts to only have UOM type of time.",
                                    "");
                        }
                        // Shipping parts are refused before checkUOM runs, whatever UOM is
                        // requested.
                        if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
                            throw new ExceptionMainForce(
                                    CodeObjectConst.PART,
                                    CodeErrorConst.DB_SAVE,
                                    "You cannot change the UOM of a shipping type item. ",
                                    new Exception(),
                                    "Remove shipping type items.",
                                    "");
                        }
                        try {
                            // checkUOM signals a blocked change by throwing. The catches below
                            // turn this into an open-orders error for the line.
                            PartModule partModule = (PartModule) eveModule.getInstance(PartModule.class);
                            partModule.checkUOM(partID, uomID);
                        } catch (SapiException e) {
                            // A SapiException with status 2405 is let through, and the change goes
                            // ahead; any other status stops the line.
                            if (e.getStatusCode() != 2405) {
                                logger.log(Level.SEVERE, "", e);
                                throw new ExceptionMainForce(
                                        CodeObjectConst.PART,
                                        CodeErrorConst.DB_SAVE,
                                        "Cannot change the UOM on a part that is used on open orders.",
                                        e,
                                        "Remove the lines trying to change the specified part.",
                                        "");
                            }
                        } catch (SQLException e) {
                            logger.log(Level.SEVERE, "", e);
                            throw new ExceptionMainForce(
                                    CodeObjectConst.PART,
                                    CodeErrorConst.DB_SAVE,
                                    "Cannot change the UOM on a part that is used on open orders.",
                                    e,
                                    "Remove the lines trying to change the specified part.",
                                    "");
                        }
                        // The part is saved first, then every product found for the part's ID is
                        // given the same UOM ID and saved.
                        partRecord.setUomID(uomID);
                        eveModule.save(partRecord);
                        Collection<ProductRecord> products = IEUtil.productManager.findAllByPartID(partID);
                        ProductRecord productRecord;
                        for (ProductRecord product : products) {
                            productRecord = product;
                            productRecord.setUOMID(uomID);
                            eveModule.save(productRecord);
                        }
                        // With commitEachLine set, the part and its products are committed
                        // together after each changed line.
                        if (commitEachLine) {
                            eveModule.commit();
                        }
                    }
                } catch (ExceptionMainForce e) {
                    logger.log(Level.SEVERE, "", e);
                    // ExceptionMainForce reports through getMsgErr, while other exceptions use
                    // getMessage. Either way, processing moves on to the next line.
                    msg.append("Exception on line: ").append(lineNumber).append("\nTrying to update uoms for part: '").append(num).append("'\n").append(e.getMsgErr()).append("\n");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "", e);
                    msg.append("Exception on line: ").append(lineNumber).append("\nTrying to update uoms for part: '").append(num).append("'\n").append(e.getMessage()).append("\n");
                }
            }
            // A commit failure is rolled back and added to the message, so it is reported by the
            // throw below just like a line error.
            if (msg.toString().length() == 0) {
                try {
                    eveModule.commit();
                } catch (Exception e) {
                    eveModule.rollback();
                    msg.append("Exception when committing.\n");
                    msg.append(e.getMessage());
                }
            } else {
                eveModule.rollback();
            }
            if (msg.toString().length() > 0) {
                throw new FBException(
                        "The following lines of the CSV import do not have the correct format or contain incompatible data. " +
                                "Due to these errors, no information was imported. Please make the appropriate changes to " +
                                "these lines and re-import the file.\n\n" +
                                msg.toString());
            }
            return msg.toString().length() == 0;
        } else {
            throw new FBException(1505);
        }
    }

    /**
     * The first row is always the header. If an exception occurs, it is logged, and the rows
     * gathered before it are still returned.
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        init(eveModule);
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData row;

        try {

            StringRowData header = new StringRowData(defaultHeader);
            exportedData.add(header);

            // Get all parts
            Collection<PartRecord> parts = IEUtil.partManager.findAll();

            PartRecord partRecord;
            UOMRecord uomRecord;
            for (PartRecord part : parts) {
                partRecord = part;
                // The UOM is looked up by the part's UOM ID so the export carries the code, which
                // is what the import's findByCode expects.
                uomRecord = IEUtil.uomManager.findByID(partRecord.getUomID());
                // Unlike the standard cost export, this skips only a part number exactly equal to
                // the marker.
                if (!partRecord.getNum().equals("123Dummy Part321")) {
                    row = new StringRowData(header.size());
                    row.setColumnNames(header);
                    row.set("PartNumber", partRecord.getNum());
                    row.set("UOM", uomRecord.getCode());
                    exportedData.add(row);
                }
            }

        } catch (Exception x) {
            log.error(x.getMessage());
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

    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }
}
