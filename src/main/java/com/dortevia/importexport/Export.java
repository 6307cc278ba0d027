package com.dortevia.importexport;

import com.peldatec.eve.modules.BaseModule;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultListModel;

import org.springframework.beans.BeansException;

/**
 * Initializes the implementation bean for export.
 */
public class Export {
    private BaseModule eveModule;

    private DefaultListModel<String> defaultListModel;

    /**
     * Default Constructor. Initializes the eve module and
     * default list model.
     *
     * @param eveModule module used to look up the export beans
     */
    public Export(BaseModule eveModule) {
        this.eveModule = eveModule;
        // Built once here, so later changes to the export list are not seen by this instance; the
        // int overloads read list indexes against this snapshot.
        defaultListModel = IEUtil.getImportExportList("Export", false, false);
    }

    /**
     * Main method for exporting data to a file.
     * The list of beans is looked up via the index selected.
     *
     * @param type         - index of the export type in the export list
     * @param args         - Map containing various data needed for export
     * @param locGrpIDs    - location group ids
     * @return List<StringRowData> of exported data
     */
    public List<StringRowData> getExportData(int type, HashMap args, Integer[] locGrpIDs) {
        try {
            String beanName = getExportTypeAsString(type);
            // A BeansException from the lookup yields an empty list rather than a thrown error, so
            // callers cannot tell a missing bean from an export with no rows.
            IExport exportImpl = getExportImpl(beanName);
            return exportImpl.exportData(args, locGrpIDs);
        }
        catch (BeansException e) {
            FBLogger.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Header of the type at the given index of the list, as for the bean name.
     */
    public List<StringRowData> getHeaderData(int type) {
        return getHeaderData(getExportTypeAsString(type));
    }

    /**
     * Returns an empty list when the bean lookup fails; the false argument asks the implementation
     * for its export header rather than its import header.
     */
    public List<StringRowData> getHeaderData(String type) {
        List<StringRowData> headerList = new ArrayList<>();
        try {
            IEBaseImpl exportImpl = (IEBaseImpl) getExportImpl(type);
            headerList = exportImpl.getDefaultHeader(false);
        }
        catch (BeansException e) {
            FBLogger.error(e.getMessage(), e);
        }
        return headerList;
    }

    public List<StringRowData> getExportData(String type, HashMap args, Integer[] locGrpIDs) {
        try {
            IExport exportImpl = getExportImpl(type);
            return exportImpl.exportData(args, locGrpIDs);
        }
        catch (BeansException e) {
            FBLogger.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Retrieves the beanName for the selected export index.
     *
     * @param type index of the export type in the export list
     * @return String bean name
     */
    public String getExportTypeAsString(int type) {
        // With no list model every index maps to an empty bean name; otherwise an index outside
        // the list throws from DefaultListModel.get.
        if (defaultListModel == null) {
            return "";
        }
        return defaultListModel.get(type);
    }

    /**
     * Initializes the implementation class of the chosen export method.
     *
     * @param beanName String value of the bean file name
     * @return Interface object
     */
    private IExport getExportImpl(String beanName) {
        // The bean must be an IEBaseImpl as well as an IExport, or the cast below throws
        // ClassCastException, which the callers do not catch.
        IExport exportImpl = (IExport) eveModule.getApiInstance(beanName);
        ((IEBaseImpl) exportImpl).setSelf((IEBaseImpl) exportImpl);
        return exportImpl;
    }
}
