/*
 * Base for import/export handlers that move rows of StringRowData. exportData hands off to the
 * subclass doExport inside a read-only transaction. importData first checks the subscription
 * property, then runs the subclass doImport and turns any failure into an FBException whose
 * message ends with the current line number. The doImport and doImportIterator helpers walk the
 * row list, pick the header row or build a default one, attach column names and pass each row to
 * importRow, which subclasses override. The loops share lineNumber with getErrorMessage, and the
 * overloads without a self argument use the stored self, so setSelf must run before they import
 * with commitEachLine true.
 */
package com.dortevia.importexport.impl;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class IEBaseImpl extends ImplController implements IExport, IImport, IImportWoCommit {

    /**
     * Count of rows fetched by the current import loop, reset to 0 at its start and counting the
     * header row too; after a header plus three data rows it is 4, and getErrorMessage reports
     * that value.
     */
    protected int lineNumber = 0;
    /**
     * When true, getErrorMessage appends the line number; subclasses can clear it when the count
     * would be misleading.
     */
    protected boolean displayLineNumber = true;
	private String defaultFilename;
	private String exportDescription;
	private String importDescription;
	private String exportInstructionFilename;
    private String importInstructionFilename;

    /**
     * Target of per-row importRow calls when commitEachLine is true; it stays null until setSelf
     * is called.
     */
    private IEBaseImpl self;

    /**
     * Use this constructor when export and import have different instruction files.
     */
    protected IEBaseImpl(String defaultFilename, String exportDescription, String importDescription,
                         String exportInstructionFilename, String importInstructionFilename) {
        this.defaultFilename = defaultFilename;
        this.exportDescription = exportDescription;
        this.importDescription = importDescription;
        this.exportInstructionFilename = exportInstructionFilename;
        this.importInstructionFilename = importInstructionFilename;
    }

    /**
     * Variant that uses one instruction file for both export and import.
     */
    protected IEBaseImpl(String defaultFilename, String exportDescription, String importDescription,
            String instructionFilename) {
        this.defaultFilename = defaultFilename;
        this.exportDescription = exportDescription;
        this.importDescription = importDescription;
        this.exportInstructionFilename = instructionFilename;
        this.importInstructionFilename = instructionFilename;
    }

    public IEBaseImpl getSelf() {
        return self;
    }

    public void setSelf(IEBaseImpl self) {
        this.self = self;
    }

    @Override
	@FbReadOnlyTransactional
	public List<StringRowData> exportData(Map args, Integer[] locGrpIDs) {
		return doExport(args, locGrpIDs);
	}

    /**
     * Delegates to the five-argument form with commitFlag true.
     */
    @Override
	@FbTransactional
    public boolean importData(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {
	    return importData(data, args, locGrpIDs, commitEachLine, true);
    }

    @Override
	public boolean importData(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine, boolean commitFlag) throws FBException {

		// Rejects the whole import before any row is read when the subscription property is false.
		if (!SystemPropertyConst.SUBSCRIPTION_ACTIVE.getBoolean()) {
			String message = "Fishbowl server is in Read Only Mode.";
			FBLogger.error(message);
			throw new FBException(message);
		}
            try {
                return doImport(data, args, locGrpIDs, commitEachLine);
            } catch (ExceptionMainFree e) {
                FBException fbe = new FBException();
                FBLogger.error(e.getMessage(), e);
                fbe.setMessage("The following lines of the CSV import do not have the correct format or " +
                        "contain incompatible data. Due to these errors, only some information was imported. Please " +
                        "make the appropriate changes to these lines and re-import the file.\n\n" + getErrorMessage(e.getMsgErr()));
                throw fbe;
            }
            catch (java.lang.ThreadDeath e) {
                throw e;                
            } catch (Throwable e) {
                FBException fbe = new FBException(e.getMessage(), e);
                FBLogger.error(e.getMessage(), e);
                fbe.setMessage("The following lines of the CSV import do not have the correct format or " +
                        "contain incompatible data. Due to these errors, only some information was imported. Please " +
                        "make the appropriate changes to these lines and re-import the file.\n\n" + getErrorMessage(e.getMessage()));
                throw fbe;
            }
	}

	/**
	 * Example: with message "Bad qty" and lineNumber 3 the result is "Bad qty\nLine Number: 3"; a
	 * null message becomes "null" through string concatenation.
	 */
	private String getErrorMessage(String message) {
        if (this.displayLineNumber) {
            message += "\nLine Number: " + this.lineNumber;
        }
        return message;
    }

    protected boolean doImport(Object data, Map args, String firstColumnName, String[] defaultHeader, IEBaseImpl self, List<CustomFieldFpo> customFieldList, boolean commitEachLine) throws FBException {

        lineNumber = 0;
        StringRowData header = null;
        for (Iterator<StringRowData> i = getRowList(data).iterator(); i.hasNext();) {
            lineNumber++;
            StringRowData row = i.next();
            if (lineNumber == 1 && firstColumnName.equalsIgnoreCase(row.get(0))) {
                header = row;
                continue;
            }
            if (header == null) {
                header = new StringRowData(defaultHeader);
            }
            row.setColumnNames(header);
            // Per-line mode goes through the self reference and pushes the server cache after
            // every row; otherwise the rows run on this with no push.
            if (commitEachLine) {
                self.importRow(row, args, customFieldList);
                ServerCache.pushServerCache(getEveModule().getBroadcaster());
            } else {
                this.importRow(row, args, customFieldList);
            }
        }
        return true;

    }

    /**
     * Same as the seven-argument doImport, with the bean's own self as the per-line target.
     */
    protected boolean doImport(Object data, Map args, String firstColumnName, String[] defaultHeader, List<CustomFieldFpo> customFieldList, boolean commitEachLine) throws FBException {
        return doImport(data, args, firstColumnName, defaultHeader, self, customFieldList, commitEachLine);
    }

    /**
     * No-op by default; subclasses that use doImport override it.
     */
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {

    }
    
    /**
     * No-op by default; overridden by subclasses that use doImportIterator.
     */
    public void importRow(ListIterator<StringRowData> iterator, StringRowData rowData, Map args, StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        
    }

    /**
     * Like doImport, but importRow also gets the live ListIterator, so it can call next or
     * previous to take in the rows that follow. Rows advanced that way do not add to lineNumber.
     */
    protected boolean doImportIterator(Object data, Map args, String firstColumnName, String[] defaultHeader, IEBaseImpl self, List<CustomFieldFpo> customFieldFpoList, boolean commitEachLine) throws FBException {

        lineNumber = 0;
        
        StringRowData header = null;
        List<StringRowData> rowList = getRowList(data);
        for (ListIterator<StringRowData> i = rowList.listIterator(); i.hasNext();) {
            lineNumber++;
            StringRowData row = i.next();
            if (lineNumber == 1 && firstColumnName.equalsIgnoreCase(row.get(0))) {
                header = row;
                continue;
            }
            if (header == null) {
                header = new StringRowData(defaultHeader);
            }
            row.setColumnNames(header);
            if (commitEachLine) {
                self.importRow(i, row, args, header, customFieldFpoList);
                ServerCache.pushServerCache(getEveModule().getBroadcaster());
            } else {
                this.importRow(i, row, args, header, customFieldFpoList);
            }
        }
        return true;

    }

    /**
     * Same as the seven-argument doImportIterator, with the bean's own self as the per-line target.
     */
    protected boolean doImportIterator(Object data, Map args, String firstColumnName, String[] defaultHeader, List<CustomFieldFpo> customFieldFpoList, boolean commitEachLine) throws FBException {
        return doImportIterator(data, args, firstColumnName, defaultHeader, self, customFieldFpoList, commitEachLine);
    }

    /**
     * Same as the eight-argument two-level doImportIterator, with the bean's own self as the
     * per-line target.
     */
    protected boolean doImportIterator(Object data, Map args, String firstColumnName, String[] parentHeader, String[] childHeader, List<CustomFieldFpo> customFieldFpoList, boolean commitEachLine) throws FBException {
        return doImportIterator(data, args, firstColumnName, parentHeader, childHeader, self, customFieldFpoList, commitEachLine);
    }

    protected boolean doImportIterator(Object data, Map args, String firstColumnName, String[] parentHeader, String[] childHeader, IEBaseImpl self, List<CustomFieldFpo> customFieldFpoList, boolean commitEachLine) throws FBException {

        lineNumber = 0;

        StringRowData header = null;
        StringRowData itemHeader = null;
        List<StringRowData> rowList = getRowList(data);
        for (ListIterator<StringRowData> i = rowList.listIterator(); i.hasNext();) {
            lineNumber++;
            StringRowData row = i.next();
            if (lineNumber == 1 && firstColumnName.equalsIgnoreCase(row.get(0))) {
                header = row;
                continue;
            } else if (lineNumber == 2 && firstColumnName.equalsIgnoreCase(row.get(0))) {
                itemHeader = row;
                continue;
            }
            if (header == null) {
                header = new StringRowData(parentHeader);
            }
            if (itemHeader == null) {
                itemHeader = new StringRowData(childHeader);
            }
            row.setColumnNames(header);
            if (commitEachLine) {
                self.importRow(i, row, args, itemHeader, customFieldFpoList);
                ServerCache.pushServerCache(getEveModule().getBroadcaster());
            } else {
                this.importRow(i, row, args, itemHeader, customFieldFpoList);
            }
        }
        return true;

    }

    protected abstract List<StringRowData> doExport(Map args, Integer[] locGrpIDs);

    protected abstract boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException;

    @Override
    public String getDefaultExportFilename() {
        return defaultFilename;
    }

    @Override
    public String getExportDescription() {
        return exportDescription;
    }

    @Override
    public String getExportInstructionFile() {
        return exportInstructionFilename;
    }

    @Override
    public String getImportDescription() {
        return importDescription;
    }

    @Override
    public String getImportInstructionFile() {
        return importInstructionFilename;
    }

    /**
     * Any List passes, unchecked; a non-List, including null since instanceof is false for null,
     * raises FBException. Elements of another type fail later with ClassCastException where they
     * are used.
     */
    protected List<StringRowData> getRowList(Object data) throws FBException {
        if (data instanceof List) {
            return (List<StringRowData>) data;
        } else {
            throw new FBException(FbiMessage.IMPORT_DATA_WRONG_TYPE);
        }
    }

    /**
     * Inserts the default header at index 0 of the caller's own list when the first cell does not
     * equal testString, ignoring case. lineNumber is then 0 so the inserted row is not counted;
     * otherwise it is 1. An empty list comes back untouched.
     */
    @Deprecated
    protected List<StringRowData> setupRows(Object data, String testString, String[] defaultHeader) throws FBException {
        List<StringRowData> rows;
        StringRowData row;
        try {
            rows = (List<StringRowData>) data;
            if (rows.size() == 0)
                return rows;
            row = rows.get(0);
        } catch (ClassCastException e) {
            throw new FBException(FbiMessage.IMPORT_DATA_WRONG_TYPE, e);
        }
        lineNumber = 1;
        if (!row.get(0).equalsIgnoreCase(testString)) {
            lineNumber = 0;
            StringRowData header = new StringRowData(defaultHeader);
            rows.add(0, header);
        }
        return rows;
    }

    /**
     * The base returns a new empty list on each call; subclasses supply real headers.
     */
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        return new ArrayList<StringRowData>();
    }
}
