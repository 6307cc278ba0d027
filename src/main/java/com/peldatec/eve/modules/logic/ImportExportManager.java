/*
 * Spring service that connects string-based callers to the Import and Export engines. For an
 * import, comma-separated strings are wrapped as StringRowData and passed to one cached Import,
 * together with a date, a note, a pricing-update flag and the current user's location groups. For
 * an export, the type name is resolved to an id from the export list, rows are fetched from one
 * cached Export, and each row is turned back into a string. The same IEUtil name lists supply the
 * available import and export names and the ids. The Import and Export instances live in fields,
 * are built on first use and can be replaced through their setters.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.Export;
import com.dortevia.importexport.Import;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultListModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportExportManager extends ImplController{

    /**
     * Supplies the user's location groups, which are passed on every import and export call to
     * limit them to the current user.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;

    /**
     * The Import object, reference passes through to the Import
     * Implementation.
     * @see Import
     */
    private Import imp = null;


    /**
     * The Export object, reference passed through to the Export
     * Implementation.
     * @see Export
     */
    private Export exp = null;


    /**
     * Gets an Import Object to do Import Functionality.
     * @return <code>Import</code> The Import object, created on first
     * use, to do the Import functionality.
     */
    public Import getImport()
    {
        // An instance given through setImport is kept as long as it is non-null; otherwise one is
        // built from the module on first call and reused afterwards.
        if(imp == null)
        {
            imp = new Import(getEveModule());
        }
        return imp;
    }

    /**
     * @param imp the imp to set
     */
    public void setImport(Import imp)
    {
        this.imp = imp;
    }

    /**
     * Gets an Export Object to do Export Functionality.
     * @return <code>Export</code> The Export object, created on first
     * use, to do the Export functionality.
     */
    public Export getExport()
    {
        // Same pattern as getImport: a non-null injected Export wins, otherwise one is built once
        // and cached.
        if(exp == null)
        {
            exp = new Export(getEveModule());
        }
        return exp;
    }

    /**
     * @param exp the exp to set
     */
    public void setExport(Export exp)
    {
        this.exp = exp;
    }

    /**
     * Method to import the rows of data for the given type to the
     * db.
     * @param type The IE type for the data being imported.
     * @param rowList The list of rows of the data being imported.
     * @throws FbiException
     */
    @FbNewTransactional
    public void importData(String type, List<String> rowList, Date date, String note) throws FbiException
    {
        FBLogger.debug("Doing an Import of type: "+type);
        HashMap<String, Serializable> args = new HashMap<>();
        args.put("Import Date", date);
        args.put("Import Note", note);
        // The pricing-update flag is always TRUE; callers can set only the date and the note.
        args.put("Import Pricing Update", Boolean.TRUE);

        ArrayList<StringRowData> srdRows = new ArrayList<>();
        for (String row : rowList)
        {
           // The comma is passed as the field delimiter, so every incoming string is read as one
           // comma-separated row.
           srdRows.add(new StringRowData(row, ','));
        }

        // This resolves to the private overload because srdRows is an ArrayList of StringRowData
        // rather than a List of String.
        importData( type, srdRows, args );
    }


    /**
     * Method to get all of the data for the given Importable Type.
     * @param type The Importable type.
     * @return ArrayList<String> The List of data from the DB
     * @throws ExceptionMainFree if the type is not a known export type.
     */
    public ArrayList<String> exportData(String type)
    {
        HashMap<String, Boolean> args = new HashMap<>();

        // All three inclusion flags are always set, so an export never leaves out inactive parts
        // or custom fields and callers cannot narrow it.
        args.put(KeyConst.INCLUDE_INACTIVE_PARTS.getString(), Boolean.TRUE);
        args.put(KeyConst.INCLUDE_ALL_PARTS.getString(), Boolean.TRUE);
        args.put(KeyConst.INCLUDE_CUSTOM_FIELDS.getString(), Boolean.TRUE);

        // The name is looked up against the export list only; -1 means it is not there, so a name
        // that exists only as an import type also gets -1.
        int id = IEUtil.getIETypeIDByBeanName(type, IEUtil.getImportExportList("Export", false, false));
        if (id == -1)
                throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, new Object[] {"Invalid Type: " + type});

        ArrayList<String> rows = new ArrayList<>();
        // Each exported row is turned back into a single string with toString, the reverse of the
        // wrapping done on import.
        for (StringRowData rowData : getExport().getExportData(id, args, logicLocationGroup.getUserLocationGroups()))
                rows.add(rowData.toString());

        return rows;
    }

    public ArrayList<String> getExportList()
    {
        DefaultListModel<String> listModel = IEUtil.getImportExportList("Export", false, false);
        ArrayList<String> exportList = new ArrayList<>();

        // elements() returns a raw Enumeration, so every entry is cast to String while it is
        // copied into a plain list.
        Enumeration list = listModel.elements();

        while(list.hasMoreElements())
        {
            String exportName = (String) list.nextElement();
            exportList.add(exportName);
        }
        return exportList;
    }

    public ArrayList<String> getImportList()
    {
        DefaultListModel<String> listModel = IEUtil.getImportExportList("Import", false, false);
        ArrayList<String> importList = new ArrayList<>();

        // Same copy as getExportList, but from the "Import" list.
        Enumeration list = listModel.elements();

        while(list.hasMoreElements())
        {
            String importName = (String) list.nextElement();
            importList.add(importName);
        }
        return importList;
    }

    /**
     * Method to import the data for the given type and list of
     * StringRowData Objects.
     * @param importType The type of data being imported.
     * @param rows The rows of data being imported.
     * @throws FbiException
     */
    private void importData(String importType, ArrayList<StringRowData> rows, HashMap<String, Serializable> args) throws FbiException
    {
        try
        {
            getImport().importData(importType, rows, args, logicLocationGroup.getUserLocationGroups());
        }
        catch (FBException e)
        {
            FBLogger.error("There are import errors:" + e.getMessage(), e);
            // Only FBException is caught: it is logged and rethrown as FbiException with
            // IMPORT_MALFORMED and the original message and cause. Any other exception passes
            // through unchanged.
            throw new FbiException(FbiMessage.IMPORT_MALFORMED, e.getMessage(), e);
        }
    }

    public List<String> getHeaderData(String type){
        // The type id comes from the import list, not the export list, and the header rows come
        // back as one string each.
        List<StringRowData> headerData = getImport().getHeaderData(IEUtil.getIETypeIDByBeanName(type, IEUtil.getImportExportList("Import", false, false)));
        List<String> response = new ArrayList<>();
        for (StringRowData rowData : headerData){
            response.add(rowData.toString());
        }
        return response;
    }
}
