/*
 * Provides the shared base for import/export handlers. exportData runs the subclass's doExport in
 * a read-only transaction. importData refuses to run when the subscription property is off, calls
 * the subclass's doImport, and turns any failure into an FBException whose text ends with the
 * current lineNumber. The protected row-walking helpers reset and advance lineNumber, detect an
 * optional header row by its first cell, and pass each row to an importRow override. With
 * commitEachLine set, rows go through the object given to setSelf, so setSelf must be called
 * before such an import.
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Base implementation class from which all other import and export classes inherit
 */
public abstract class IEBaseImpl extends ImplController implements IExport, IImport, IImportWoCommit {
    /**
     * Counts the rows walked so far, header rows included. Each row-walking helper resets it to 0,
     * and getErrorMessage reads it, so an error reports the row being processed when it was
     * thrown.
     */
    protected int lineNumber = 0;
    /**
     * When false, getErrorMessage leaves the message as it is and adds no line number.
     */
    protected boolean displayLineNumber = true;

    /**
     * These are set once by a constructor and returned unchanged by the getters below.
     */
    private String defaultFilename,
            exportDescription,
            importDescription,
            exportInstructionFilename,
            importInstructionFilename;

    /**
     * Receives every importRow call when commitEachLine is true; this instance handles the rows
     * otherwise. It stays null until setSelf is called.
     */
    private IEBaseImpl self;

    protected IEBaseImpl(String defaultFilename,
                         String exportDescription,
                         String importDescription,
                         String exportInstructionFilename,
                         String importInstructionFilename) {
        this.defaultFilename = defaultFilename;
        this.exportDescription = exportDescription;
        this.importDescription = importDescription;
        this.exportInstructionFilename = exportInstructionFilename;
        this.importInstructionFilename = importInstructionFilename;
    }

    /**
     * Uses one instruction file for both directions, so getExportInstructionFile and
     * getImportInstructionFile return the same value.
     */
    protected IEBaseImpl(String defaultFilename,
                         String exportDescription,
                         String importDescription,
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

    @Override
    @FbTransactional
    public boolean importData(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {
        // Delegates to the five-argument overload with commitFlag true, inside the transaction the
        // annotation declares.
        return importData(data, args, locGrpIDs, commitEachLine, true);
    }

    @Override
    public boolean importData(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine, boolean commitFlag) throws FBException {
        String message;
        
        // The read-only check happens before doImport, so a disabled subscription rejects the
        // import without touching any rows.
        if (!SystemPropertyConst.SUBSCRIPTION_ACTIVE.getBoolean()) {
            message = "Fishbowl server is in Read Only Mode.";
            FBLogger.error(message);
            throw new FBException(message);
        }
        
        try {
            boolean importSuccess;
            importSuccess = doImport(data, args, locGrpIDs, commitEachLine);
            return importSuccess;
        }
        catch (ExceptionMainFree e) {
            FBException fbe;
            fbe = new FBException();
            FBLogger.error(e.getMessage(), e);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain " +
                    "incompatible data. Due to these errors, only some information was imported." +
                    " Please make the appropriate changes to these lines and re-import the file.\n\n" + getErrorMessage(e.getMsgErr()));
            throw  fbe;
        }
        catch (ThreadDeath e) {
            throw e;
        }
        catch (Throwable e) {
            FBException fbe;
            fbe = new FBException(e.getMessage(), e);
            FBLogger.error(e.getMessage(), e);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain " +
                    "incompatible data. Due to these errors, only some information was imported." +
                    " Please make the appropriate changes to these lines and re-import the file.\n\n" + getErrorMessage(e.getMessage()));
            throw  fbe;
        }
    }

    /**
     * @param message error message
     * @return error message with currently processed line number
     */
    private String getErrorMessage(String message) {
        // For example, "Bad qty" at lineNumber 7 becomes "Bad qty\nLine Number: 7". A null message
        // becomes "null\nLine Number: 7" through string concatenation.
        if (displayLineNumber)
            message += "\nLine Number: " + lineNumber;

        return message;
    }

    protected boolean doImport(Object data,
                               Map args,
                               String firstColumnName,
                               String[] defaultHeader,
                               List<CustomFieldFpo> cflist, boolean commitEachLine)
            throws FBException {
        lineNumber = 0;

        StringRowData tempStringRow = null;

        for (StringRowData row : getRowList(data)) {
            lineNumber++;

            if (lineNumber == 1) { /* potentially, our first row is a header row */
                if (firstColumnName.equalsIgnoreCase(row.get(0))) {
                    tempStringRow = row;
                    continue;
                }
            }
            // With no header row, defaultHeader is built once on the first data row and reused for
            // every later row.
            if (tempStringRow == null) {
                tempStringRow = new StringRowData(defaultHeader);
            }

            // Every row gets the same header object, so columns are looked up by name in either
            // the file's header or the default one.
            row.setColumnNames(tempStringRow);

            // Per-line mode routes the row through self and pushes the server cache after each
            // row. Batch mode calls this instance and pushes nothing.
            if (commitEachLine) {
                self.importRow(row, args, cflist);
                ServerCache.pushServerCache(getEveModule().getBroadcaster());
            }
            else {
                importRow(row, args, cflist);
            }
        }
        return true;
    }

    /**
     * This is an empty default. A subclass overrides whichever importRow variant its helper calls,
     * so a row sent to a variant that is not overridden is silently dropped.
     */
    public void importRow(final StringRowData row,
                          final Map args,
                          List<CustomFieldFpo> cflist)
            throws FBException {
    }
    
    /**
     * Receives the loop's own iterator. An override that calls next() consumes rows the loop then
     * never visits, and lineNumber does not count them.
     */
    public void importRow(final ListIterator<StringRowData> iterator,
    						   final StringRowData row,
    						   final Map args,
                               final StringRowData tempStringRow,
                               List<CustomFieldFpo> cflist)
            throws FBException {
    }

    /**
     * Walks the rows like doImport but passes the shared iterator and the active header row to
     * importRow.
     */
    protected boolean doImportIterator(Object data,
                                       Map args,
                                       String firstColumnName,
                                       String[] defaultHeader,
                                       List<CustomFieldFpo> cflist, boolean commitEachLine)
            throws FBException {
        lineNumber = 0;

        StringRowData tempStringRow = null;

        List<StringRowData> rows = getRowList(data);
        ListIterator<StringRowData> iterator = rows.listIterator();

        while (iterator.hasNext()) {
            ++lineNumber;
            StringRowData row = iterator.next();

            if (lineNumber == 1) { /* potentially, our first row is a header row */
                if (firstColumnName.equalsIgnoreCase(row.get(0))) {
                    tempStringRow = row;
                    continue;
                }
            }
            if (tempStringRow == null) {
                tempStringRow = new StringRowData(defaultHeader);
            }

            row.setColumnNames(tempStringRow);

            if (commitEachLine) {
                self.importRow(iterator, row, args, tempStringRow, cflist);
                ServerCache.pushServerCache(getEveModule().getBroadcaster());
            }
            else {
                importRow(iterator, row, args, tempStringRow, cflist);
            }
        }
        return true;
    }

    protected boolean doImportIterator(Object data,
                           Map args,
                           String firstColumnName, String[] parentheader, String[] defaultHeader,
                           List<CustomFieldFpo> cflist, boolean commitEachLine)
            throws FBException {
        lineNumber = 0;

        StringRowData tempStringRow = null;
        StringRowData tempStringRowParent = null;

		List<StringRowData> rows = getRowList(data);
		ListIterator<StringRowData> iterator = rows.listIterator();

		while (iterator.hasNext()) {
			++lineNumber;
			StringRowData row = iterator.next();

            if (lineNumber == 1) { /* potentially, our first row is a header row */
                if (firstColumnName.equalsIgnoreCase(row.get(0))) {
                    tempStringRow = row;
                    continue;
                }
            }
            if (lineNumber == 2) { /* this an item row */
                if (firstColumnName.equalsIgnoreCase(row.get(0))) {
                    tempStringRowParent = row;
                    continue;
                }
            }
            // parentheader is the fallback for the column names set on rows, and defaultHeader is
            // the fallback for the header passed to importRow.
            if (tempStringRow == null) {
                tempStringRow = new StringRowData(parentheader);
            }
            if (tempStringRowParent == null){
                tempStringRowParent=new StringRowData(defaultHeader);
            }
            // Rows always get the line-1 header. The line-2 header only reaches the override as an
            // argument.
            row.setColumnNames(tempStringRow);

            if (commitEachLine) {
				self.importRow(iterator, row, args, tempStringRowParent, cflist);
                ServerCache.pushServerCache(getEveModule().getBroadcaster());

            }
            else {
				importRow(iterator, row, args, tempStringRowParent, cflist);
            }
        }
        return true;
    }

    /**
     * You must create your own doExport method for any class extending IEBaseImpl
     *
     * @param args      Map
     * @param locGrpIDs location group ids
     * @return List
     */
    protected abstract List<StringRowData> doExport(Map args, Integer[] locGrpIDs);

    /**
     * You must create your own doImport method for any class extending IEBaseImpl
     *
     * @param data    Object
     * @param args    Map
     * @param locGrpIDs location group ids
     * @param commitEachLine whether each line is committed separately
     * @return boolean
     * @throws com.peldatec.common.exceptions.FBException
     */
    protected abstract boolean doImport(Object data,
                                        Map args,
                                        Integer[] locGrpIDs,
                                        boolean commitEachLine)
            throws FBException;

    // ================= Standard Getters =================

    @Override
    public String getDefaultExportFilename() {
        // Each getter returns the value given to the constructor.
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
     * Casts Object to a List object
     *
     * @param data Object
     * @return List<StringRowData>
     * @throws com.peldatec.common.exceptions.FBException if data is not a List
     */
    @SuppressWarnings("unchecked")
    protected List<StringRowData> getRowList(Object data) throws FBException {
        // Only the container is checked. Elements are cast unchecked, so a non-StringRowData
        // element fails later with ClassCastException where it is used. Null data is not a List
        // and gets the wrong-type FBException.
        if (data instanceof List) {
            return (List<StringRowData>) data;
        }
        else {
            throw new FBException(FbiMessage.IMPORT_DATA_WRONG_TYPE);
        }
    }

    /**
     * Casts Object data to a List object, adding the default header row at the top
     * if the first row is not a header row
     *
     * @param data       Object
     * @param testString  first column name (header) String
     * @param defaultHeader default column names
     * @return List<StringRowData>
     * @throws com.peldatec.common.exceptions.FBException if data cannot be cast to List type
     */
    @Deprecated
    protected List<StringRowData> setupRows(Object data, String testString, String[] defaultHeader)
        throws FBException {
        List<StringRowData> rows;
        StringRowData row;

        // The generic cast checks only that data is a List. A non-List fails here and is rethrown
        // as the wrong-type FBException.
        try {
            rows = (List<StringRowData>) data;
            // An empty list is returned as it is, with no header inserted and lineNumber
            // unchanged.
            if (rows.size() == 0) {
                return rows;
            }
            row = rows.getFirst();
        }
        catch (ClassCastException e) {
            throw new FBException(FbiMessage.IMPORT_DATA_WRONG_TYPE, e);
        }

        lineNumber = 1;

        if (!row.get(0).equalsIgnoreCase(testString)) {
            lineNumber = 0;
            StringRowData header = new StringRowData(defaultHeader);
            // Inserts the header into the caller's own list rather than a copy, so the list passed
            // in gains an extra first row.
            rows.addFirst(header);
        }

        return rows;
    }

    public List<StringRowData> getDefaultHeader(boolean isImport) {
        // Returns a new empty list on every call, whatever isImport is.
        return new ArrayList<>();
    }
}
