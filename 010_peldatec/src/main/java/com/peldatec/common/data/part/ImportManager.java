/*
 * Prepares a part import and sends it to the server. The caller picks an import type, loads a data
 * file that is parsed either into rows or into one string, then calls execute, which sends that
 * data with the type id in one blocking request. Type names come from a shared list model that
 * getTypes builds lazily. A bean name is formed from a type name by removing spaces and adding the
 * "Import" prefix, and it is then looked up in importBeanMap so the implementation can be created
 * by reflection for descriptions, instruction files and default filenames. Failures are logged and
 * stored in errorMessage.
 */
package com.peldatec.common.data.part;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;

public class ImportManager implements ImportExportManager {

    private final String IMPORT_PREFIX = "Import";

    private DefaultListModel<String> listModelMap = IEUtil.getImportExportList(IMPORT_PREFIX, false, false);
    /**
     * The starting type is the id IEUtil gives this bean name within listModelMap; setDataFile
     * compares type against ids from the same map.
     */
    private int type = IEUtil.getIETypeIDByBeanName("ExportPartProductAndVendorPricing", listModelMap);
    private File dataFile;
    private String errorMessage = "";
    private String xmlString;
    private List<StringRowData> rows;
    private EVEManager eveManager;
    /**
     * Static, so every instance shares it. It stays null until getTypes runs, and setType
     * dereferences it directly, so getTypes has to be called first.
     */
    private static DefaultListModel<String> defaultListModel;
    private Map<String, String> importBeanMap;
    private String filename;

    private int numOfEntries;

    // True if the data file should be deleted after a successful 'execute()'.
    private boolean deleteImportedFile = true;


    public ImportManager(EVEManager eveManager) {
        this.eveManager = eveManager;
        importBeanMap = IEUtil.getIEBeanList(IMPORT_PREFIX, false, false);
    }

    public boolean execute() {
        if (rows == null && xmlString == null) {
            FBLogger.error("There is no data to process.");
            return false;
        }
        EVEvent request = eveManager.createRequest(MethodConst.IMPORT_PART_INFO);

        // Rows win over xmlString when both are set. A copy is attached, so later changes to rows
        // do not reach the request.
        if (rows != null) {
            ArrayList<StringRowData> al = new ArrayList<>(rows);
            request.addObject("Import Row Data", al);
        } else {
            request.addObject("Import Row Data", xmlString);
        }
        request.add("Import Type", type);
        EVEvent response = eveManager.sendAndWait(request);

        // 102 is the success type; for anything else the server's error text is extracted and
        // stored through setErrorMessage, because the local variable hides the field.
        if (response.getMessageType() != 102) {
            String errorMessage = ErrorHandler.getJustTheErrorMessage(response);
            FBLogger.error(errorMessage);
            setErrorMessage(errorMessage);
            return false;
        }
        // The file is removed only after a successful send and only if setDataFile recorded one;
        // the result of delete is ignored.
        if (deleteImportedFile) {
            if (dataFile != null) {
                dataFile.delete();
            }
        }

        return true;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(String name) {
        if (Util.isEmpty(name)) {
            throw new IllegalArgumentException("No import type selected.");
        }
        String beanName = getImportTypeAsString(name);
        int typeId = defaultListModel.indexOf(name);
        type = defaultListModel.indexOf(name);
        // type and typeId come from the same indexOf call, so this block runs only while filename
        // is still null.
        if (filename == null || type != typeId) {
            // An empty bean name clears the filename instead of creating an implementation.
            if (beanName.isEmpty()) {
                filename = "";
                return;
            }
            IExport exportImpl = getImportImpl(beanName);
            if (exportImpl == null) {
                return;
            }
            // The implementation's default name is prefixed with the platform's default user
            // directory; if the canonical path fails, the bare name is kept.
            filename = exportImpl.getDefaultExportFilename();
            JFileChooser chooser = new JFileChooser();
            File defDir = chooser.getFileSystemView().getDefaultDirectory();
            try {
                filename = defDir.getCanonicalPath() + File.separator + filename;
            } catch (Exception e) {
                FBLogger.error("Cannot create the default import filename: " + filename, e);
            }
        }
    }

    public String getImportTypeAsString(int type) {
        if (defaultListModel == null) {
            return "";
        }
        // Example: an entry "Part Pricing" becomes "PartPricing" and then "ImportPartPricing", the
        // key form used with importBeanMap.
        String beanName = defaultListModel.get(type);
        beanName = beanName.replaceAll(" ", "");
        beanName = IMPORT_PREFIX + beanName;
        return beanName;
    }

    public String getImportTypeAsString(String type) {
        if (defaultListModel == null || Util.isEmpty(type)) {
            return "";
        }
        int index = defaultListModel.indexOf(type);
        return getImportTypeAsString(index);
    }

    public boolean setDataFile(File dataFile) {
        try {
            // For the Yahoo type the whole file is kept as one string and the entry count is reset
            // to 0. For other types the extension picks the parser: any name not ending in txt or
            // csv goes to the xls reader, the Miva type reads txt or csv as tab-delimited, and
            // everything else is read as comma CSV.
            if (type == IEUtil.getIETypeIDByBeanName("ImportYahooShoppingCart", listModelMap)) {
                xmlString = Util.readFileToString(dataFile);
                rows = null;
                numOfEntries = 0;
            } else {
                String name = dataFile.getName();
                if (!Util.endsWithIgnoreCase(name, "txt") && !Util.endsWithIgnoreCase(name, "csv")) {
                    rows = CSVUtil.readXlsData(dataFile);
                } else if (type == IEUtil.getIETypeIDByBeanName("ImportMivaShoppingCart", listModelMap)) {
                    rows = CSVUtil.readDelimitedData(dataFile, '\t');
                } else {
                    rows = CSVUtil.readCSVData(dataFile);
                }
                numOfEntries = rows.size();
            }
        } catch (IOException | IllegalArgumentException e) {
            // On failure the recorded file and rows are dropped, so execute will not send or
            // delete them.
            FBLogger.error(e.getMessage(), e);
            this.dataFile = null;
            rows = null;
            setErrorMessage(e.getMessage());
            return false;
        }
        // The file is recorded only after a successful parse, and this is the file execute
        // deletes.
        this.dataFile = dataFile;
        return true;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getInstructionFilename() {

        // Depends on the current numeric type and on getTypes having run; otherwise the bean name
        // is empty and "" is returned.
        String beanName = getImportTypeAsString(type);
        if (Util.isEmpty(beanName)) {
            return "";
        }

        IImport importImpl = getImportImpl(beanName);
        if (importImpl == null) {
            return "";
        }

        return importImpl.getImportInstructionFile();
    }

    public String getDescription(String type) {
        if (Util.isEmpty(type)) {
            return "";
        }
        String beanName = getImportTypeAsString(type);
        if (Util.isEmpty(beanName)) {
            return "";
        }

        IImport importImpl = getImportImpl(beanName);
        if (importImpl == null) {
            return "";
        }

        return importImpl.getImportDescription();
    }

    public int getNumOfEntries() {
        return numOfEntries;
    }

    public void setDeleteImportedFile(boolean deleteImportedFile) {
        this.deleteImportedFile = deleteImportedFile;
    }

    public DefaultListModel<String> getTypes() {
        // Built once with both flags true, unlike listModelMap, and then reused by all instances.
        if (defaultListModel == null) {
            defaultListModel = IEUtil.getImportExportList(IMPORT_PREFIX, true, true);
        }
        return defaultListModel;
    }

    public int getMaxImports() {
        // Calling getTypes here also forces the list model to be built.
        return getTypes().size();
    }

    public IEBaseImpl getImportImpl(String beanName) {
        String beanValue = importBeanMap.get(beanName);
        // Creates the class named in importBeanMap through its no-argument constructor. Any of the
        // caught reflection failures is logged and gives null, which the callers turn into an
        // empty result.
        try {
            Class<?> bean = Class.forName(beanValue);
            return (IEBaseImpl) bean.getConstructor().newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            FBLogger.error("Cannot create the default import filename: " + beanName, e);
        }
        return null;
    }

    @Override
    public EVEManager getEveManager() {
        return eveManager;
    }
}
