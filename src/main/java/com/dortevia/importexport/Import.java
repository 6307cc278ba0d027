package com.dortevia.importexport;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultListModel;

import org.springframework.beans.BeansException;

/**
 * Initializes the implementation bean for import.
 */
public class Import {
    /**
     * These messages are public and mutable; importData rewrites all three on every call, so their
     * values reflect the most recent import's setting.
     */
    public String ERROR_IMPORT_ALL = "The following lines of the CSV import do not have the correct format or contain " +
            "incompatible data. Due to these errors, no information was imported." +
            " Please make the appropriate changes to these lines and re-import the file.\n\n";
    public String ERROR_IMPORT_REST = ERROR_IMPORT_ALL;
    public String ERROR_IMPORT_ERRORS = ERROR_IMPORT_ALL;

    private BaseModule eveModule;

    private DefaultListModel<String> defaultListModel;

    public Import(BaseModule eveModule) {
        this.eveModule = eveModule;
        defaultListModel = IEUtil.getImportExportList("Import", false, false);
    }

    /**
     * Retrieves the beanName for the selected import index.
     *
     * @param type index of the import type in the import list
     * @return String Bean name
     */
    public String getImportTypeAsString(int type) {
        if (defaultListModel == null) {
            return "";
        }
        return defaultListModel.get(type);
    }

    /**
     * Main method for importing data from a file.
     * The bean is looked up by the given type name.
     *
     * @param rows rows to import, contents depend on type of import
     * @return true if operation was successfully imported with no errors.
     * @throws FBException FBException
     */
    public boolean importData(String type, Object rows, HashMap args, Integer[] locGrpIDs)
            throws FBException {

        // When lines commit one by one, a failure can leave earlier lines saved, so the REST and
        // ERRORS messages tell the user to re-import only from or of the failing lines; otherwise
        // all three say nothing was imported.
        if (SystemPropertyConst.COMPANY_IMPORTS_COMMIT_LINE.getBoolean()) {
            ERROR_IMPORT_ALL = "The following lines of the CSV import do not have the correct format or contain " +
                    "incompatible data. Due to these errors, no information was imported." +
                    " Please make the appropriate changes to these lines and re-import the file.\n\n";
            ERROR_IMPORT_REST = "The following lines of the CSV import do not have the correct format or contain " +
                    "incompatible data. Due to these errors the import stopped importing." +
                    " Please make the appropriate changes to these lines and re-import everything from" +
                    " the erroneous line and down.\n\n";
            ERROR_IMPORT_ERRORS = "The following lines of the CSV import do not have the correct format or contain " +
                    "incompatible data. Due to these errors, these lines were not imported." +
                    " Please make the appropriate changes to these lines and re-import only the erroneous lines.\n\n";
        }
        else {
            ERROR_IMPORT_ALL = "The following lines of the CSV import do not have the correct format or contain " +
                    "incompatible data. Due to these errors, no information was imported." +
                    " Please make the appropriate changes to these lines and re-import the file.\n\n";
            ERROR_IMPORT_REST = ERROR_IMPORT_ALL;
            ERROR_IMPORT_ERRORS = ERROR_IMPORT_ALL;
        }

        try {
            IImport importImpl = getImportImpl(type);
            // The property is read a second time here, so it is the value passed to the
            // implementation, not necessarily the one used to pick the messages above.
            return importImpl.importData(rows, args, locGrpIDs, SystemPropertyConst.COMPANY_IMPORTS_COMMIT_LINE.getBoolean());
        }
        catch (BeansException e) {
            FBLogger.error(e.getMessage(), e);
            String errorMessage = "Tried to execute an update with a bad update type.";
            throw new FBException(errorMessage, e);
        }
    }

    /**
     * Index-based variant; with no list model the bean name is an empty string and the lookup then
     * decides what happens.
     */
    public boolean importData(int type, Object rows, HashMap args, Integer[] locGrpIDs)
            throws FBException {

        String beanName = getImportTypeAsString(type);
        return importData(beanName, rows, args, locGrpIDs);
    }

    /**
     * Initializes the implementation class of the chosen import method.
     *
     * @param beanName String value of the bean file name
     * @return Interface object
     */
    private IImport getImportImpl(String beanName) {
        IImport importImpl = (IImport) eveModule.getApiInstance(beanName);
        ((IEBaseImpl) importImpl).setSelf((IEBaseImpl) importImpl);
        return importImpl;
    }
    /**
     * Header of the type at the given index of the list, as for the bean name.
     */
    public List<StringRowData> getHeaderData(int type) {
        return getHeaderData(getImportTypeAsString(type));
    }

    /**
     * The true argument requests the import header; a failed lookup logs and returns an empty
     * list.
     */
    public List<StringRowData> getHeaderData(String type) {
        List<StringRowData> headerList = new ArrayList<>();
        try {
            IEBaseImpl importImpl = (IEBaseImpl) getImportImpl(type);
            headerList = importImpl.getDefaultHeader(true);
        }
        catch (BeansException e) {
            FBLogger.error(e.getMessage(), e);
        }
        return headerList;
    }
}
