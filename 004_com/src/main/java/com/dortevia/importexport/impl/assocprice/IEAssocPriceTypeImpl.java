/*
 * Imports and exports associated price types as rows of name, description and account. Import
 * matches each row's unwrapped name against existing types and creates a type when none matches.
 * It links the account by name when one is given, then saves and commits. Any failure rolls back
 * and is rethrown with the row number. Export lists every type with its account name, or an empty
 * cell when no account is found. Both directions call init first so the IEUtil managers refer to
 * the given module.
 */
package com.dortevia.importexport.impl.assocprice;

import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Associated Price Type Import/Export implementation
 */
public class IEAssocPriceTypeImpl implements IImport, IExport {
    private static final String defaultExportFilename = "AssocPricingType.csv";
    private static final String exportDescription = "Export Associated Pricing Types.";
    private static final String importDescription = "Import Associated Pricing Types.";
    private static final String exportInstructionFile =
        "/com/dortevia/importexport/impl/assocprice/importAssocPricingType.html";
    private static final String importInstructionFile =
        "/com/dortevia/importexport/impl/assocprice/importAssocPricingType.html";

    /**
     * Column order used when the first row is not a header, and the header row written first on
     * export.
     */
    public static final String[] defaultHeader = new String[]{"AssocPriceType", "Description", "Account"};

    private final transient Log log = LogFactory.getLog(getClass());

    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine)
        throws FBException {
        init(eveModule);
        // 1-based count of rows read, header included, reported in the error message; the first
        // data row after a header is 2.
        int lineNumber = 0;

        try {
            StringRowData header = null;
            if (data instanceof List) {
                final List<StringRowData> rows = (List) data;
                for (StringRowData row : rows) {
                    // Only the first row can be a header, recognised by a case-insensitive
                    // AssocPriceType in its first column; without it every row is read by
                    // defaultHeader positions.
                    if (++lineNumber == 1 && row.get(0).equalsIgnoreCase("AssocPriceType")) {
                        header = row;
                        continue;
                    }
                    if (header == null) {
                        header = new StringRowData(defaultHeader);
                    }
                    row.setColumnNames(header);


                    // The unwrapped value is used for the emptiness test, the name lookup and the
                    // saved name.
                    final String name = CSVUtil.unwrap(row.get("AssocPriceType"));
                    // A null or empty name stops the whole import via the exception below; a name
                    // matching an existing type updates that type, so a name repeated in the file
                    // ends with the last row's values.
                    if (name != null && name.length() > 0) {
                        AssocPriceTypeRecord aptRecord = IEUtil.assocPriceTypeManager.findByName(name);
                        if (aptRecord == null) {
                            aptRecord = IEUtil.assocPriceTypeManager.getNewRecord();
                        }
                        // Runs for found and new records alike, before the row's values are
                        // written onto the record.
                        aptRecord.setDefaultValues();
                        aptRecord.setName(name);
                        aptRecord.setDescription(row.get("Description"));
                        String account = row.get("Account");
                        // An empty Account cell skips the account lookup; a non-empty one must
                        // name an existing account, or the import fails.
                        if(!account.isEmpty()) {
                            final ASAccountRecord asAccountRecord = IEUtil.asAccountManager.findByName(account);
                            if(asAccountRecord == null) {
                                throw new FBException("QuickBooks Account does not exist: "+account);
                            } else {
                                aptRecord.setAccountID(asAccountRecord.getID());
                            }
                        }
                        eveModule.save(aptRecord);
                        // With commitEachLine each row is committed as soon as it is saved; the
                        // commit after the loop runs either way, and an empty list commits and
                        // returns true.
                        if (commitEachLine) eveModule.commit();
                    } else {
                        throw new FBException("Unusable Associated Price Type Name!");
                    }
                }
                eveModule.commit();
            } else {
                throw new FBException(1505);
            }
            return true;
        } catch (Exception e) {
            eveModule.rollback();
            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain " +
                "incompatible data. Due to these errors, no information was imported. Please make the appropriate changes " +
                "to these lines and re-import the file.\n\n" + e.getMessage() + "\nline Number: " + lineNumber);
            throw fbe;
        }
    }


    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        init(eveModule);
        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
        try {
            final StringRowData header = new StringRowData(defaultHeader);
            exportedData.add(header);
            final Collection<AssocPriceTypeRecord> list = IEUtil.assocPriceTypeManager.findAll();
            for (AssocPriceTypeRecord aptRecord : list) {
                final StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set("AssocPriceType", aptRecord.getName());
                row.set("Description", aptRecord.getDescription());
                final ASAccountRecord accountRecord = IEUtil.asAccountManager.findByID(aptRecord.getAccountID());
                // A missing account exports as an empty cell, which import reads back as no
                // account to look up.
                row.set("Account" , accountRecord == null ? "" : accountRecord.getName());
                exportedData.add(row);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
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
     * Points the shared IEUtil managers at this module; import and export both call it first.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }

}
