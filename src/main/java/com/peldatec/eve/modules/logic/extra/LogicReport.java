/*
 * Stores report definitions that point at compiled .jasper files and turns them into filled,
 * printable reports. Saving can first write uploaded bytes into a Custom folder under the reports
 * directory. Each read passes the report through mergeParameters, which reloads the Jasper file,
 * filters and sorts its declared parameters, and lays saved values, user defaults or schedule
 * values over them. formatValue turns the stored string values into the typed objects, wildcards
 * or SQL fragments a fill expects. getJasperPrint then fills the report on the session's own JDBC
 * connection inside a rollback-only transaction, and printReport sends the result to a printer.
 * Report trees group reports into folders that inherit an owner from their parent, and deleting or
 * copying a tree walks it recursively.
 */
package com.peldatec.eve.modules.logic.extra;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;
import com.peldatec.util.DateUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ReportHelper;
import com.peldatec.util.Util;
import com.peldatec.util.UtilDateRange;
import com.dortevia.fbdata.misc.ModuleFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.FbScheduleReportParameterFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.UserPropertiesFpo;
import com.dortevia.fbo.impl.reports.CustomReport;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.reporthelpers.ReportHelperDataSourceFactory;
import com.dortevia.sdk.constants.ActiveConst;
import com.dortevia.sdk.constants.ParamTypeConst;
import com.dortevia.sdk.constants.PropertyCategoryConst;
import com.dortevia.sdk.constants.reports.ReportParameterPanelTypeConst;
import com.dortevia.sdk.constants.reports.ReportParameterTypeConst;
import com.dortevia.util.DateRange;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.UtilRepository;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.ListItem;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.hibernate.engine.spi.SessionImplementor;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Spring service whose repository getters and getEveModule are inherited, since this class does
 * not declare them; the instance holds no report state of its own, so every method works only from
 * its arguments, the database and the report files on disk.
 */
@Service
public class LogicReport extends ImplController {

    // This constant is left in this class instead of ReportFpo because it is
    // specifically
    // used to delineate parameter fields.
    public static final String USER_PARAM_DELIMITER = ";";

    /**
     * This is the parameter name that indicates if the report is broken up into pages or if it is a continuous document
     */
    public static final String PAGINATION = "IS_IGNORE_PAGINATION";

    /**
     * Location where all our reports are generated
     */
    public static final String JASPERREPORT_DIR = "../reports";

    /**
     * Parameter that is sent to subreports by Jasper, can be ignored.
     */
    public static final String REPORT_DESCRIPTION = "REPORTDESCRIPTION";

    /**
     * This is the path back to where a report is located
     */
    public static final String PATH = "path";

    /**
     * This is the reference to this module
     */
    public static final String MODULE = "module";

    /**
     * This is the user related to this module
     */
    public static final String CURRENT_USER = "currentUser";

    /**
     * Is Australian Flag
     */
    public static final String IS_AU = "IsAU";

    /**
     * This is subreport parameter that is sent to subreports by Jasper, can be ignored.
     */
    public static final String REPORT_CONTEXT = "REPORT_CONTEXT";

    /**
     * The is the suffix that indicates a sort parameter that is automatically added by leaving it out of the Jasper file.
     */
    public static final String SORTAUTO = "sortAuto99";

    /**
     * The is the suffix that indicates a date range parameter that is automatically added by leaving it out of the Jasper file.
     */
    public static final String DATERANGEAUTO = "dateRangeAuto99";

    /**
     * Listed in EXCLUSION_LIST, so a Jasper parameter with this name never reaches the parameter
     * screens or the merged parameter list.
     */
    public static final String LOAD_REPORT = "LoadReport";

    /**
     * This is the constant we use for determining if we have to be searching for a date range.
     */
    public static final String DATE_RANGE_STRING = "dateRangeString";

    /**
     * The name of the parameter for our report helper
     */
    public static final String FBI_HELPER = "FBI_Helper";

    /**
     * The mysql wildcard
     */
    public static final String WILDCARD = "%";

    /**
     * A list of parameter names to exclude
     */
    public static final String[] EXCLUSION_LIST = {REPORT_DESCRIPTION, PATH, MODULE, CURRENT_USER, LOAD_REPORT, IS_AU,
            "REPORTKEYWORDS"};

    /**
     * Grants a new report's right to every user group after a fresh upload, a custom-folder save
     * or a tree copy.
     */
    @Autowired
    private LogicUserGroup logicUserGroup;
    /**
     * Supplies every location group id when a LOCATION_GROUP_ID parameter is left empty or
     * negative in formatValue.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;
    /**
     * Supplies every customer group id when a CUSTOMER_GROUP_ID parameter is left empty or
     * negative in formatValue.
     */
    @Autowired
    private LogicCustomer logicCustomer;
    /**
     * Unwrapped in getJasperPrint to reach the Hibernate session's physical JDBC connection, so
     * the report queries run on the same connection as the current transaction.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Constructor.
     */
    public LogicReport() {
        super();
    }

    /**
     * Saves a report whose file is either uploaded or, for a custom report without file bytes,
     * one already in the custom reports folder (as getCustomReports lists them).
     *
     * @param report
     * @param fileName name of the uploaded file, or of the file in the custom reports folder
     * @param fileBytes the uploaded file, or null
     * @param isCustom whether the report uses a file of the custom reports folder
     * @return the saved report
     */
    @FbTransactional
    public ReportFpo saveReport(ReportFpo report, String fileName, List<byte[]> fileBytes, boolean isCustom) {
        // Only a custom report with a name and no bytes takes the branch below; an upload, a
        // non-custom report or a missing name falls through to the upload overload unchanged.
        if (!isCustom || fileBytes != null || fileName == null) {
            return saveReport(report, fileName, fileBytes);
        }
        // Throws when the name resolves outside the custom folder, so a path such as "../x.jasper"
        // never reaches the isFile check.
        File customReportFile = getCustomReportFile(fileName);
        if (!customReportFile.isFile()) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.FREE_MESSAGE,
                    "Custom report file not found: " + fileName);
        }
        // Must be read before saveReport, because the saved report is no longer new and the right
        // would never be granted.
        boolean isNew = report.getId() <= 0;
        // Backslashes become forward slashes, which keeps the "/Custom/" test in
        // extractFileNameFromReportPath working for paths built on Windows.
        report.setPath(customReportFile.getPath().replace("\\", "/"));
        report = saveReport(report);
        // As for an uploaded report, a new report's right goes to every group.
        if (isNew) {
            logicUserGroup.addRightToAllGroups(report.getReportRightName());
        }
        return report;
    }

    /**
     * Uploads report and saves report fpo in db.
     *
     * @param report
     * @param fileName
     * @param fileBytes
     * @return
     */
    @FbTransactional
    public ReportFpo saveReport(ReportFpo report, String fileName, List<byte[]> fileBytes) {
        // A save counts as an upload only when both bytes and a name are given; otherwise the
        // stored path is kept and just the row is saved.
        boolean isUpload = fileBytes != null && fileName != null;
        boolean overwrite = false;
        if (isUpload) {
            // An existing report overwrites the file it already points at, whatever name came with
            // the upload, so its path and right name stay the same.
            if (report.getId() > 0) {
                overwrite = true;
                fileName = extractFileNameFromReportPath(report.getPath());
            }
            // Writes the file before the row is saved, so the path stored on the report always
            // names a file that exists.
            File newFile = uploadReport(fileBytes, fileName, overwrite);
            String reportPath = newFile.getPath().replace("\\", "/");
            report.setPath(reportPath);
        }
        try {
            report = saveReport(report);
        } catch (ExceptionMainFree ex) {
            // Only a fresh upload's file is removed when the save fails; an overwritten file keeps
            // the new bytes because the backup step was skipped for it.
            if (isUpload && !overwrite) {
                deleteReportFile(report);
            }
            throw ex;
        }
        // Rights are granted only for a new report; re-uploading an existing one keeps the rights
        // it already has.
        if (isUpload && !overwrite) {
            logicUserGroup.addRightToAllGroups(report.getReportRightName());
        }
        return report;
    }

    /**
     * Extracts the Jasper file's name from a path
     *
     * @param fileName
     * @return
     */
    private String extractFileNameFromReportPath(String fileName) {
        int startIndex;
        // Custom paths are stored with forward slashes, so they split at the last "/"; any other
        // path splits at the last backslash, and with none found lastIndexOf gives -1 and the
        // whole string is returned. Example: "../reports/Custom/sales.jasper" yields
        // "sales.jasper".
        if (fileName.contains("/Custom/")) {
            startIndex = Math.max(0, fileName.lastIndexOf("/") + 1);
            return fileName.substring(startIndex, fileName.length());
        } else {
            startIndex = Math.max(0, fileName.lastIndexOf("\\") + 1);
            return fileName.substring(startIndex, fileName.length());
        }
    }

    /**
     * Find duplicate report
     *
     * @param report
     * @return
     */
    @FbReadOnlyTransactional
    public ReportFpo findDuplicateReport(ReportFpo report) {
        // Matches on name within the same tree folder, the same rule saveReport uses to refuse a
        // duplicate new report.
        return getReportRepository().findReportByNameAndTreeId(report.getName(), report.getReportTreeId());
    }

    /**
     * Grabs the new report option in the db
     *
     * @return
     */
    @FbReadOnlyTransactional
    public ReportFpo getNoRightsReport() {
        // The report is merged with its Jasper file but without user defaults, so only saved
        // values fill its parameters.
        ReportFpo report = getReportRepository().findNoRightsReport();
        mergeParameters(report, null);
        return report;
    }

    /**
     * Get the report based on the passed reportId.
     *
     * @return ReportVo
     */
    @FbReadOnlyTransactional
    public ReportFpo getReport(int reportId) {
        return getReport(reportId, null);
    }

    /**
     * Get the report based on the passed reportId.
     *
     * @return ReportVo
     */
    @FbReadOnlyTransactional
    public ReportFpo getReport(int reportId, Map<String, String> userDefaultParameters) {
        // Loading goes through mergeParameters, which reads the .jasper file from disk and throws
        // NOT_FOUND if the stored path no longer exists.
        ReportFpo report = getReportRepository().findById(reportId);
        mergeParameters(report, userDefaultParameters);
        return report;
    }

    /**
     * This will get a report and view parameters based off what values were saved in the schedule table.
     *
     * @param scheduleId
     * @param reportId
     * @return
     */
    @FbReadOnlyTransactional
    public ReportFpo getScheduledReport(int scheduleId, int reportId) {
        FbScheduleFpo schedule = getScheduleRepository().findById(scheduleId);
        // When the caller asks for a different report than the schedule holds, the schedule's
        // values are ignored and the report is loaded with the user's defaults instead.
        if (reportId > 0 && reportId != schedule.getReportId()) {
            return getReport(reportId, getUserDefaultParameters());
        }
        ReportFpo report = getReportRepository().findById(schedule.getReportId());
        Map<String, ReportParameterFpo> reportParameterMap = report.getParameterMap();
        List<FbScheduleReportParameterFpo> scheduleReportParameters = getScheduleReportParameterRepository()
                .findAllByScheduleId(scheduleId);
        // Schedule values overwrite saved values of the same name; names the report has no
        // parameter for are added as OPTIONAL with id -1, and mergeParameters later drops any of
        // them the Jasper file does not declare, apart from names starting with "Printer:".
        for (FbScheduleReportParameterFpo parameter : scheduleReportParameters) {
            if (reportParameterMap.containsKey(parameter.getName())) {
                reportParameterMap.get(parameter.getName()).setValue(parameter.getParamValue());
            } else {
                ReportParameterFpo reportParameter = new ReportParameterFpo(-1, report, parameter.getName(),
                        ReportParameterTypeConst.OPTIONAL, parameter.getParamValue());
                report.addParameter(reportParameter);
            }
        }
        mergeParameters(report, null);
        return report;
    }

    @FbReadOnlyTransactional
    public ReportFpo getReportByModule(String module, Map<String, String> userDefaultParameters) {
        // A module without a report returns null instead of throwing, so callers must check the
        // result.
        ReportFpo report = getReportRepository().findByModule(module);
        if (report != null) {
            mergeParameters(report, userDefaultParameters);
        }
        return report;
    }

    /**
     * Save a report.
     *
     * @return ReportVo
     */
    @FbTransactional
    public ReportFpo saveReport(ReportFpo report) {
        if (report == null) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.DB_SAVE);
        }
        if (report.getId() > 0) {
            ReportFpo oldReport = getReportRepository().findById(report.getId());
            Date dateLastModified = oldReport.getDateLastModified();
            // Optimistic check: a stored report whose last-modified date no longer matches the one
            // the caller loaded has been changed since, and the save is refused as out of date; a
            // stored report with no date is never refused.
            if (dateLastModified != null && !DateUtil.isEqual(report.getDateLastModified(), dateLastModified)) {
                throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.DB_OUT_OF_DATE, report.getName());
            }
        } else {
            // A new report may not share its name with another report in the same tree folder;
            // existing reports skip this test.
            ReportFpo reportDup = getReportRepository()
                    .findReportByNameAndTreeId(report.getName(), report.getReportTreeId());
            if (reportDup != null) {
                throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.DB_DUPLICATE,
                        "'" + report.getName() + "'");
            }
        }
        // Parameters are cleared before saving and rebuilt from the Jasper file by mergeParameters
        // afterwards, so the returned report always carries a fresh, merged parameter list.
        report.setParameters(null);
        ReportTreeFpo parent = getReportTreeRepository().findById(report.getReportTreeId());
        if (parent != null) {
            // A report always takes the owning user of its folder, so moving it into a personal
            // folder makes it personal.
            report.setUserId(parent.getUserId());
        }
        report.setLastChangedUserId(getEveModule().getUserID());
        ReportFpo savedReport = getReportRepository().save(report);
        mergeParameters(savedReport, null);
        return savedReport;
    }

    /**
     * Save the given report tree
     *
     * @param reportTree
     * @return
     */
    @FbTransactional
    public ReportTreeFpo saveReportTree(ReportTreeFpo reportTree) {
        if (reportTree == null) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT_TREE, CodeErrorConst.DB_SAVE);
        }
        ReportTreeFpo parent;
        // A root tree has no parent, so its own stored row is read instead; either way the tree
        // inherits that row's owner before the name test below.
        if (reportTree.getParentId() != null) {
            parent = getReportTreeRepository().findById(reportTree.getParentId());
        } else {
            parent = getReportTreeRepository().findById(reportTree.getId());
        }
        if (parent != null) {
            reportTree.setUserId(parent.getUserId());
        }
        // Uniqueness is checked among siblings of the same parent and owner; an existing tree with
        // a clashing name is refused, while a new one is passed to updateName before it is saved.
        if (!getReportTreeRepository().isNameUnique(reportTree.getName(), reportTree.getParentId(),
                reportTree.getUserId())) {
            if (reportTree.getId() > 0) {
                throw new ExceptionMainFree(CodeObjectConst.REPORT_TREE, CodeErrorConst.DB_DUPLICATE,
                        "'" + reportTree.getName() + "'");
            } else {
                getReportTreeRepository().updateName(reportTree);
            }
        }
        return getReportTreeRepository().save(reportTree);
    }

    /**
     * Get the entire report tree.
     *
     * @return List<ReportTreeVo>
     */
    @FbReadOnlyTransactional
    public List<ReportTreeFpo> getReportTreeListFull(int userId) {
        return getReportTreeRepository().findAllByUserId(userId);
    }

    /**
     * Get the list of Reports that match the search critera.
     *
     * @return List<ReportVo>
     */
    @FbReadOnlyTransactional
    public List<ReportFpo> getReportSearchList(String name, String description, ActiveConst active,
            boolean removeRequired, boolean serverRunnable) {
        List<ReportFpo> reportList = getReportRepository().searchReports(name, description, active,
                getEveModule().getUserID());

        // Get the list of parameters, then if one of them are on our removal list, then remove the report from the result.
        Iterator<ReportFpo> reportIterator = reportList.iterator();
        // Filtering only happens when a flag is set; with both false every found report is
        // returned. Reports whose .jasper file cannot be loaded are dropped rather than failing
        // the search.
        while (reportIterator.hasNext() && (removeRequired || serverRunnable)) {
            ReportFpo report = reportIterator.next();
            List<JRParameter> paramList;
            try {
                paramList = filterParameters(getJasperParameters(report));
            } catch (ExceptionMainFree ignore) {
                reportIterator.remove();
                continue;
            }
            for (JRParameter param : paramList) {
                ReportParameterFpo parameter = new ReportParameterFpo(param);
                // A REQUIRED parameter removes the report whenever filtering runs, even when only
                // serverRunnable is set.
                if (parameter.getType() == ReportParameterTypeConst.REQUIRED) {
                    reportIterator.remove();
                    break;
                }
                if (serverRunnable) {
                    // A report with a sort parameter cannot run on the server, so it is dropped
                    // only for serverRunnable searches.
                    if (ReportParameterPanelTypeConst.SORT.getName().equals(parameter.getName())) {
                        reportIterator.remove();
                        break;
                    }
                }
            }
        }
        return reportList;
    }

    /**
     * Gets the jasper print object based on the parameters map passed in.
     *
     * @param report
     * @param parameters
     * @return
     */
    @FbNewTransactional
    public JasperPrint getJasperPrint(ReportFpo report, Map<String, Object> parameters) {
        JasperReport jasperReport = getJasperReport(report);

        // The caller's map is changed in place: these two entries are added and, below, plain
        // dates are shifted a day, so a map reused for another fill has already been adjusted.
        parameters.put(MODULE, getReportHelperModule());
        parameters.put(CURRENT_USER, getEveModule().getUserID());

        // Due to some dates being broken down into SQL dates and some being broken down into normal dates I need to handle them both constantly
        handleBrokenDates(parameters);
        JRDataSource jrDataSource;
        try {
            // The fill runs in its own new transaction marked rollback-only, so nothing the
            // report's SQL writes is committed.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            // Reaches the JDBC connection behind the entity manager so the report's query and
            // subreports run on the same connection and transaction as this method.
            SessionImplementor sessionImplementor = entityManager.unwrap(SessionImplementor.class);
            Connection dataConnection = sessionImplementor.getJdbcCoordinator().getLogicalConnection()
                    .getPhysicalConnection();

            parameters.put("REPORT_CONNECTION", dataConnection);
            // Continuation runners let subreports fill on the calling thread instead of separate
            // threads, so they share the same connection.
            jasperReport.setProperty("net.sf.jasperreports.subreport.runner.factory",
                    "net.sf.jasperreports.engine.fill.JRContinuationSubreportRunnerFactory");
            // Reports declaring the helper parameter get their rows from a data source the factory
            // builds; all others run their own embedded query on the connection.
            if (ReportHelperDataSourceFactory.findParameter(jasperReport, FBI_HELPER) != null) {
                checkForSubreport(jasperReport);
                jrDataSource = ReportHelperDataSourceFactory.createDataSource(jasperReport, parameters, getEveModule(),
                        dataConnection);
                return JasperFillManager.fillReport(jasperReport, parameters, jrDataSource);
            }
            return JasperFillManager.fillReport(jasperReport, parameters, dataConnection);
        } catch (JRException e) {
            FBLogger.error(e.getMessage(), e);
            ExceptionMainFree exceptionMainFree = new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.JASPER,
                    e, report.getName());
            // The error carries the report's query text so the failing SQL can be shown with the
            // message.
            exceptionMainFree.setMsgSQL(jasperReport.getQuery().getText());
            throw exceptionMainFree;
        }
    }

    /**
     * Some of the code passes dates using a custom LocalDate which has no time component and some passes regular dates. When we convert to a sqlDate we are losing a day. If it
     * is not an SQLDate I will add one day to handle broken date aggregations.
     *
     * @param parameters
     */
    private void handleBrokenDates(Map<String, Object> parameters) {
        // Only values that are java.util.Date but not java.sql.Date move forward one day; for
        // example a value at midnight on one day becomes midnight on the next. java.sql.Timestamp
        // also extends java.util.Date without extending java.sql.Date, so it is shifted as well
        // and comes back as a plain Date.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof Date) {
                if (!(entry.getValue() instanceof java.sql.Date)) {
                    Calendar range = Calendar.getInstance();
                    range.setTime((Date) entry.getValue());
                    range.add(Calendar.DATE, 1); // we need to bump forward one day because of how we handled date aggregation before.
                    // Putting an existing key only replaces its value, so the map is not
                    // structurally changed while its entries are iterated.
                    parameters.put(entry.getKey(), range.getTime());
                }
            }
        }
    }

    /**
     * Helps to check to see if a report uses subreports
     *
     * @param jasperReport
     */
    private void checkForSubreport(JasperReport jasperReport) {
        // Helper reports draw all rows from one data source, so any subreport element placed
        // directly in a band makes the whole fill fail before it starts.
        for (JRBand jrBand : jasperReport.getAllBands()) {
            for (JRElement jrElement : jrBand.getElements()) {
                if (jrElement instanceof JRDesignSubreport) {
                    throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.FREE_MESSAGE,
                            "You cannot have a subreport on a report with a report helper.");
                }
            }
        }
    }

    /**
     * Get the modules with default reports.
     *
     * @return List<ModuleVo>
     */
    @FbReadOnlyTransactional
    public List<ModuleFpo> getModuleList(boolean onlyModules) {
        return getModuleRepository().findModules(onlyModules);
    }

    /**
     * Saves the new parameter list
     *
     * @param parameterList
     */
    @FbTransactional
    public void saveParameters(List<ReportParameterFpo> parameterList) {
        // The list must hold at least one element, since get(0) on an empty list throws; its first
        // element's report decides which stored parameters are compared.
        if (parameterList.get(0) != null) {
            ReportParameterFpo aParameter = parameterList.get(0);
            ReportFpo report = getReportRepository().findById(aParameter.getReport().getId());
            // Stored parameters of that report that the new list no longer holds are deleted
            // first, so the table ends up matching the list.
            List<ReportParameterFpo> toDelete = UtilRepository
                    .getFBDataToDelete(getReportParameterRepository().findByReport(report), parameterList);
            for (ReportParameterFpo oldParameter : toDelete) {
                getReportParameterRepository().delete(oldParameter);
            }
        }
        for (ReportParameterFpo parameter : parameterList) {
            // REQUIRED parameters are never stored; they come back empty from the Jasper file on
            // every merge.
            if (parameter != null && !(parameter.getType() == ReportParameterTypeConst.REQUIRED)) {
                getReportParameterRepository().save(parameter);
            }
        }
    }

    /**
     * Deletes all the parameters for a given report
     *
     * @param report
     */
    @FbTransactional
    public void deleteParameters(ReportFpo report) {
        // The in-memory list is cleared too, so a later save of this report object does not write
        // the deleted rows again.
        getReportParameterRepository().deleteByReport(report);
        report.setParameters(null);
    }

    /**
     * Get the reports for the given module.
     *
     * @param moduleName
     * @return List<ReportVo>
     */
    @FbReadOnlyTransactional
    public List<ReportFpo> getModuleReports(String moduleName) {
        int userId = getEveModule().getUserID();
        List<ReportFpo> reportList = getModuleRepository().findModuleReports(userId, moduleName);
        List<ReportFpo> returnVals = new ArrayList<>();

        for (ReportFpo report : reportList) {
            // A report owned by the user is always shown; one owned by another user never is, and
            // one with no owner is shown only when the user holds its right.
            if (report.getUserId() != null && report.getUserId() == userId) {
                returnVals.add(report);
            } else if (report.getUserId() == null) {
                if (hasAccess(userId, report.getReportRightName())) {
                    returnVals.add(report);
                }
            }
        }
        return returnVals;
    }

    /**
     * Deletes the given Tree reference from the DB
     *
     * @param reportTree
     * @param overrideReadOnly
     */
    @FbTransactional
    public void deleteReportTree(ReportTreeFpo reportTree, boolean overrideReadOnly) {
        // A read-only tree is refused unless the caller overrides it; children are always deleted
        // with the override off, so a read-only folder anywhere below stops the delete with an
        // error.
        if (reportTree == null || (reportTree.isReadOnly() && !overrideReadOnly)) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT_TREE, CodeErrorConst.DB_DELETE);
        }
        // Child folders go first, then this folder's reports, and the folder itself last, so no
        // report or child is left pointing at a deleted parent.
        List<ReportTreeFpo> treeList = getReportTreeRepository().findAllByParentId(reportTree.getId());
        for (ReportTreeFpo tree : treeList) {
            deleteReportTree(tree, false);
        }
        List<ReportFpo> reportList = getReportRepository().findListByParentId(reportTree.getId());
        for (ReportFpo report : reportList) {
            deleteReport(report);
        }
        getReportTreeRepository().delete(reportTree);
    }

    /**
     * deletes the given report
     *
     * @param report
     */
    @FbTransactional
    public void deleteReport(ReportFpo report) {
        // Read-only reports cannot be deleted; parameters are removed first so no parameter row is
        // left for the report.
        if (report == null || report.isReadOnly()) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.DB_DELETE);
        }
        deleteParameters(report);

        List<ModuleFpo> moduleList = getModuleRepository().findModules(false);
        // Any module using this report as its default is reset to 0, so no module keeps pointing
        // at the deleted report.
        for (ModuleFpo module : moduleList) {
            if (module.getDefaultReportId() == report.getId()) {
                module.setDefaultReportId(0);
                getModuleRepository().save(module);
            }
        }
        report.addModulesToList(null);
        getReportRepository().delete(report);
    }

    /**
     * Fetches user default report trees
     *
     * @param userId
     * @return
     */
    @FbReadOnlyTransactional
    public ReportTreeFpo getReportTreeByUserID(Integer userId) {
        return getReportTreeRepository().findByUserId(userId);
    }

    /**
     * Retrieves user default parameters
     *
     * @return
     */
    @FbReadOnlyTransactional
    public Map<String, String> getUserDefaultParameters() {
        // Keys are the stored user keys, later rows with the same key replacing earlier ones;
        // getUserDefaultValue reads three known keys from this map.
        Map<String, String> defaultParameters = new HashMap<>();
        List<UserPropertiesFpo> userPropertyList = getUserPropertiesRepository()
                .findByUserIDAndCategory(getEveModule().getUserID(), PropertyCategoryConst.DEFAULT_REPORT_PARAMETER.getId());

        for (UserPropertiesFpo userProperty : userPropertyList) {
            defaultParameters.put(userProperty.getUserKey(), userProperty.getUserValue());
        }
        return defaultParameters;
    }

    /**
     * Writes the uploaded report bytes to the custom reports directory, backing up an existing file on a fresh upload.
     *
     * @param reportBytes
     * @param fileName
     */
    private File uploadReport(List<byte[]> reportBytes, String fileName, boolean overwrite) {
        // The name is checked against the custom folder before anything on disk is touched.
        File newFile = getCustomReportFile(fileName);
        if (!overwrite) {
            // we only care to backup a file on a FRESH upload
            File backupDir = getBackupReportDir();
            // mkdir creates only the last level, so the reports directory must already exist or
            // the upload fails with UNKNOWN.
            if (!backupDir.exists() && !backupDir.mkdir()) {
                throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN);
            }
            // On a fresh upload an existing file of the same name is moved into Backup, first
            // deleting any earlier backup of that name, because renameTo may fail when the target
            // already exists.
            if (newFile.exists()) {
                File backupFile = newFile;
                File checkExists = new File(backupDir.getPath(), backupFile.getName());
                if (checkExists.exists()) {
                    checkExists.delete();
                }
                boolean backupSuccess = backupFile.renameTo(new File(backupDir.getPath(), backupFile.getName()));
                if (!backupSuccess) {
                    throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN);
                }
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newFile);
            // Chunks are written in list order and together form the file; in overwrite mode the
            // existing file is truncated and rewritten in place with no backup.
            for (Object reportByte : reportBytes) {
                byte[] buf = (byte[]) reportByte;
                fos.write(buf);
            }
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    fos.flush();
                } catch (IOException e) {
                    FBLogger.error(e.getMessage(), e);
                }
            }
        }
        return newFile;
    }

    private File getCustomReportFile(String fileName) {
        File customDir = getCustomReportDir();

        // The name is appended as given, so it may contain sub-folders or ".." parts until the
        // canonical check below resolves them.
        String newName = customDir.getPath() + File.separator + fileName;

        File newFile = new File(newName);
        try {
            // The trailing separator keeps a sibling folder such as "Custom2" from passing the
            // prefix test; any name that resolves outside the Custom folder is refused.
            String customDirPath = customDir.getCanonicalPath() + File.separator;
            if (!newFile.getCanonicalPath().startsWith(customDirPath)) {
                throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.FREE_MESSAGE,
                        "Invalid report file name: " + fileName);
            }
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN, e);
        }
        return newFile;
    }

    /**
     * Gets the directory for the custom reports
     *
     * @return
     */
    private File getCustomReportDir() {
        // JASPERREPORT_DIR is relative, so the folder is resolved against the process's working
        // directory; it is created on first use, but only its last level.
        File jasperReportsDirFile = new File(JASPERREPORT_DIR);
        File customDirectory = new File(jasperReportsDirFile.getPath() + "/Custom");
        if (!customDirectory.exists() && !customDirectory.mkdir()) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.FREE_MESSAGE,
                    "Unable to create custom reports directory.");
        }
        return customDirectory;
    }

    private File getBackupReportDir() {
        File jasperReportsDirFile = new File(JASPERREPORT_DIR);
        // The backup folder is not created here; uploadReport creates it when a backup is needed.
        return new File(jasperReportsDirFile.getPath() + "/Backup");
    }

    /**
     * Saves the listed modules.
     *
     * @param moduleList
     */
    @FbTransactional
    public void saveModuleDefaultReports(List<ModuleFpo> moduleList) {
        // Each module is saved as passed, so its default report id is stored exactly as the caller
        // set it.
        for (ModuleFpo module : moduleList) {
            getModuleRepository().save(module);
        }
    }

    /**
     * Copies a ReportTree structure
     *
     * @param oldTreeId
     * @param reportTree
     */
    @FbTransactional
    public void copyTree(Integer oldTreeId, ReportTreeFpo reportTree) {
        // The new root is saved first so its id exists before copies of the old tree's children
        // are attached beneath it.
        reportTree = saveReportTree(reportTree);
        List<Integer> parentIDs = new ArrayList<>();
        // Maps each old folder id to its new copy's id; the old root is added by hand so its own
        // reports are copied into the new root.
        Map<Integer, Integer> newReportTrees = findSubTrees(oldTreeId, reportTree.getId(), parentIDs);
        newReportTrees.put(oldTreeId, reportTree.getId());

        for (Integer reportParent : newReportTrees.keySet()) {
            List<ReportFpo> reportList = getReportRepository().findListByParentId(reportParent);
            for (ReportFpo report : reportList) {
                // Only reports the current user may open are copied; each copy gets a new id, is
                // not read-only, sits in the matching new folder and has its right granted to
                // every group.
                if (hasAccess(getEveModule().getUserID(), report.getReportRightName())) {
                    // The report is prepared for marshalling before cloning and the clone finished
                    // afterwards, so the deep copy goes through the same path as serialization.
                    report.prepareForMarshalling();
                    ReportFpo newReport = Util.cloneObject(report);
                    newReport.setId(-1);
                    newReport.setReadOnly(Boolean.FALSE);
                    newReport.setReportTreeId(newReportTrees.get(reportParent));
                    newReport.finishAfterMarshalling();
                    newReport = saveReport(newReport);
                    logicUserGroup.addRightToAllGroups(newReport.getReportRightName());
                }
            }
        }
    }

    private HashMap<Integer, Integer> findSubTrees(Integer oldTreeId, int id, List<Integer> parentIdList) {
        // New folder ids are recorded so that, when a tree is copied into its own subtree, the
        // fresh copies appearing as children of old folders are skipped. Example: copying folder 5
        // into new folder 9 that sits under 5 finds 9 among 5's children and does not copy it
        // again.
        parentIdList.add(id);
        // Recurses depth first, adding each child's mapping and then its whole subtree's mappings
        // into one map.
        List<ReportTreeFpo> treeList = getReportTreeRepository().findAllByParentId(oldTreeId);
        HashMap<Integer, Integer> returnMap = new HashMap<>();
        for (ReportTreeFpo reportTree : treeList) {
            if (!parentIdList.contains(reportTree.getId())) {
                ReportTreeFpo newTree = copyTree(reportTree, id);
                returnMap.put(reportTree.getId(), newTree.getId());
                returnMap.putAll(findSubTrees(reportTree.getId(), newTree.getId(), parentIdList));
            }
        }
        return returnMap;
    }

    private ReportTreeFpo copyTree(ReportTreeFpo reportTree, int id) {
        // The clone keeps the source's name and other fields; only its id and parent change before
        // saveReportTree applies the owner and name rules.
        ReportTreeFpo clonedTree = Util.cloneObject(reportTree);
        clonedTree.setId(-1);
        clonedTree.setParentId(id);
        saveReportTree(clonedTree);
        return clonedTree;
    }

    /**
     * @param printerName      may be blank which means use default printer, if no printer name is specified.
     * @param hidePrintOptions when printing should options be displayed
     * @param isClientSide     determines whether or not error messages are shown in a dialog
     */
    public static void printReport(JasperPrint jasperPrint, String printerName, boolean useSystemPrinting,
            boolean hidePrintOptions, boolean isClientSide) throws JRException, PrinterException {

        String error;

        // System printing hands the whole job to JasperPrintManager, and its errors are logged or
        // shown but never thrown to the caller.
        if (useSystemPrinting) {
            try {
                JasperPrintManager.printReport(jasperPrint, !hidePrintOptions);
            } catch (JRException e) {
                FBLogger.error(e.getMessage(), e);

                if (isClientSide) {
                    UtilGui.showMessageDialog(e.getMessage(), "Error Printing report", JOptionPane.ERROR_MESSAGE);
                }
            }

            return;
        }

        PrintService selectedService = null;
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        // Printer names match case-insensitively and the first match wins.
        for (PrintService service : services) {
            if (service.getName().equalsIgnoreCase(printerName)) {
                selectedService = service;
                break;
            }
        }
        PrinterJob job = PrinterJob.getPrinterJob();

        // An unknown printer falls back to the default service; the error is reported only when
        // the name was not the "Use Default" choice.
        if (selectedService == null) {
            if (!printerName.equals("Use Default")) {
                error = "Cannot find printer: " + printerName;
                FBLogger.error(error);

                if (isClientSide) {
                    UtilGui.showMessageDialog(error, "Error printing report", JOptionPane.ERROR_MESSAGE);
                }
            }
            job.setPrintService(PrintServiceLookup.lookupDefaultPrintService());
        } else {
            job.setPrintService(selectedService);
        }

        // The page dialog is never shown; the print dialog only when print options are not hidden
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, !hidePrintOptions);
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, job.getPrintService());
        // The service's own attributes and a request set of its default values are both passed, so
        // the paper settings come from the chosen printer.
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET,
                job.getPrintService().getAttributes());
        PrintRequestAttributeSet attributeSet = createPrinterDefaults(job.getPrintService());
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, attributeSet);
        exporter.exportReport();
    }

    /**
     * Creates attribute set with Default values set. This is necessary for making the JasperReports set the paper attributes.
     */
    private static PrintRequestAttributeSet createPrinterDefaults(PrintService printService) {
        PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
        // For each category the service reports, its default value is added when it has one;
        // categories without a default are left out of the set.
        for (Attribute attribute : printService.getAttributes().toArray()) {
            Object defaultAttribute = printService.getDefaultAttributeValue(attribute.getCategory());
            if (defaultAttribute != null) {
                attributeSet.add((Attribute) defaultAttribute);
            }
        }
        return attributeSet;
    }

    /**
     * Gets a list of Jasper parameters based on the given ReportVo
     *
     * @return List<JRParameter>
     */
    protected List<JRParameter> getJasperParameters(ReportFpo report) {
        // The .jasper file is loaded again on every call; a missing file throws NOT_FOUND and an
        // unreadable one UNKNOWN.
        JasperReport jr = getJasperReport(report);
        List<JRParameter> parameterList = new ArrayList<>();
        Collections.addAll(parameterList, jr.getParameters());
        for (JRParameter param : parameterList) {
            // Pagination is a system parameter with no description, so the report's own
            // ignore-pagination flag, "true" or "false", is stored there for the screens to show.
            if (param.getName().equals(PAGINATION)) {
                // System parameters all descriptions are null so we fill in this one on to get the isIgnorePagination to show up
                param.setDescription(Boolean.toString(jr.isIgnorePagination()));
            }
        }
        return parameterList;
    }

    /**
     * Retrieves a list of all the file paths for jasper files
     *
     * @param dir
     * @return
     */
    protected List<String> getReportFilePaths(File dir) {
        List<String> list = new ArrayList<>();
        // A path that is not a directory yields an empty list instead of an error.
        if (!dir.isDirectory()) {
            return list;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Folders named subReports, in any case, are skipped, so compiled subreports
                    // are never listed as reports; only names ending in ".jasper", in that exact
                    // case, are collected.
                    if (!"subReports".equalsIgnoreCase(file.getName())) {
                        list.addAll(getReportFilePaths(file));
                    }
                } else if (file.getName().endsWith(".jasper")) {
                    list.add(file.getPath());
                }
            }
        }
        return list;
    }

    /**
     * Generates the report parameters based on the user saved ones. This is utilized by the Schedules for automatically logging in
     */
    public void mergeParameters(ReportFpo report, Map<String, String> userDefaultParameters) {
        // Each filtered Jasper parameter is merged into the report, building the set of names the
        // file declares for the pruning below.
        List<JRParameter> jasperParameterList = filterParameters(getJasperParameters(report));
        Map<String, ReportParameterFpo> jasperParameters = new HashMap<>();
        for (JRParameter parameter : jasperParameterList) {
            mergeParameter(report, userDefaultParameters, jasperParameters, parameter);
        }
        // So original parameters is orderd by the order is sentto us via jasperreport
        // jasperparameters doesn't care and we just need to search and see if it's there.
        // These parameters are same on database type so I just want to make sure I am doing this right
        Set<Map.Entry<String, ReportParameterFpo>> reportOriginalParameters = report.getParameterMap().entrySet();
        for (Map.Entry<String, ReportParameterFpo> entry : reportOriginalParameters) {
            // Parameters whose names start with "Printer:" are kept even though no Jasper
            // parameter matches and are marked PRINTER; any other saved parameter the file does
            // not declare is removed from the list.
            if (entry.getKey().startsWith("Printer:")) {
                entry.getValue().setType(ReportParameterTypeConst.PRINTER);
            } else if (!jasperParameters.containsKey(entry.getKey())) {
                // Removal goes through the parameter list, not the map being iterated, so the
                // map's iteration is not disturbed.
                report.getParameters().remove(entry.getValue());
            }
        }
        report.getParameterMap().clear();
        report.getParameterMap(); // reinjects every parameter into the map
    }

    /**
     * This will handle a single parameter when it comes to merging them with a report This just makes everything cleaner
     *
     * @param report
     * @param userDefaultParameters
     * @param jasperParameters
     * @param parameter
     */
    protected void mergeParameter(ReportFpo report, Map<String, String> userDefaultParameters,
            Map<String, ReportParameterFpo> jasperParameters, JRParameter parameter) {
        // A fresh parameter is built from the Jasper definition every time; user defaults are
        // applied first, so a saved value below always overrides them.
        ReportParameterFpo param = new ReportParameterFpo(parameter);
        jasperParameters.put(param.getName(), param);
        param.setReport(report);
        if (userDefaultParameters != null) {
            handleUserDefaultParameter(userDefaultParameters, param);
        }
        if (report.getParameterMap().containsKey(param.getName())) {
            handleSavedParameter(report, param);
        } else {
            // A REQUIRED parameter with no saved value always starts empty, even when a user
            // default was applied just above.
            if (param.getType() == ReportParameterTypeConst.REQUIRED) {
                param.setValue("");
            }
            report.addParameter(param);
        }
    }

    /**
     * This will handle when the report already has a saved parameter that matches one of the options that the jasper file has.
     *
     * @param report
     * @param param
     */
    protected void handleSavedParameter(ReportFpo report, ReportParameterFpo param) {
        ReportParameterFpo savedParameter = report.getParameterMap().get(param.getName());
        // Copying the saved id makes a later save update the existing row instead of inserting a
        // new one.
        param.setId(savedParameter.getId());
        String dateRangeDefaultText = "dateRange1";
        // The suffix after "dateRange1" names the matching range string. Example: "dateRange1Ship"
        // gives "Ship", so the range text comes from "dateRangeStringShip" when that parameter
        // exists.
        String paramLabel = param.getName().replace(dateRangeDefaultText, "");
        if (param.getName().startsWith(dateRangeDefaultText)
                && report.getParameterMap().get(DATE_RANGE_STRING + paramLabel) != null) {
            param.setDateRange(report.getParameterMap().get(DATE_RANGE_STRING + paramLabel).getValue());
        }
        param.setValue(savedParameter.getValue());
        List<ReportParameterFpo> reportParameters = report.getParameters();
        // The fresh parameter takes the saved one's slot in the list, so the order of saved
        // parameters is kept.
        if (reportParameters.contains(savedParameter)) {
            int index = report.getParameters().indexOf(savedParameter);
            report.getParameters().set(index, param);
        }
    }

    /**
     * This is only used when we have a user user saved default (obviously), and it will set the value for a given parameter
     *
     * @param userDefaultParameters
     * @param param
     */
    protected void handleUserDefaultParameter(Map<String, String> userDefaultParameters, ReportParameterFpo param) {
        String userDefault = getUserDefaultValue(param.getName(), userDefaultParameters);
        if (userDefault != null) {
            // For a first date range parameter the default is also the range text and description,
            // so the screens show the chosen range name.
            if (param.getName().startsWith("dateRange1")) {
                param.setDateRange(userDefault);
                param.setDescription(userDefault);
            }
            param.setValue(userDefault);
            // Both the value and the report value take the default, so it applies whether the
            // screen or the fill reads the parameter.
            param.setReportValue(userDefault);
        }
    }

    /**
     * Creates the Jasper reports file.
     *
     * @return JasperReport
     */
    private JasperReport getJasperReport(ReportFpo report) {
        File jasperFile = new File(report.getPath());
        return getJasperReportFromPath(jasperFile);
    }

    private JasperReport getJasperReportFromPath(File jasperFile) {
        JasperReport jr;
        if (!jasperFile.exists()) {
            // The absolute path is put in the error so a missing file can be located even though
            // stored paths are relative.
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.NOT_FOUND, jasperFile.getAbsolutePath());
        }
        try {
            jr = (JasperReport) JRLoader.loadObject(jasperFile);
        } catch (JRException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN, e);
        }
        return jr;
    }

    /**
     * Takes in a set of parameters and will filter known parameters out. This prevents them from showing up on the various screens(isIgnorePagination)
     *
     * @param parameterList
     * @return
     */
    protected List<JRParameter> filterParameters(List<JRParameter> parameterList) {
        List<String> exclusionList = new ArrayList<>();
        Collections.addAll(exclusionList, EXCLUSION_LIST);
        List<JRParameter> paramList = new ArrayList<>();
        for (JRParameter param : parameterList) {
            String paramName = param.getName();
            // System parameters are dropped except pagination and report context, matched in any
            // case; all other parameters pass unless listed for exclusion.
            if (param.isSystemDefined()) {
                if (paramName.equalsIgnoreCase(PAGINATION) || paramName.equalsIgnoreCase(REPORT_CONTEXT)) {
                    paramList.add(param);
                }
            } else {
                // Parameters prefixed for the Australian build are hidden unless that property is
                // on, and Canadian ones unless the build is Canadian or international; both checks
                // use the current properties on every call.
                boolean australianParameter = paramName.startsWith("AU_") || paramName.startsWith("col_AU_");
                boolean canadianParameter = paramName.startsWith("CA_") || paramName.startsWith("col_CA_");
                if (!PropertyUtil.isAu() && australianParameter) {
                    exclusionList.add(paramName);
                }
                if (!PropertyUtil.isCaOrInternational() && canadianParameter) {
                    exclusionList.add(paramName);
                }
                if (!exclusionList.contains(paramName)) {
                    paramList.add(param);
                }
            }
        }
        paramList.sort(new ReportParameterComparator());
        return paramList;
    }

    /**
     * This generates the report parameters sorted by type then name
     */
    private static class ReportParameterComparator implements Comparator<JRParameter> {
        @Override
        public int compare(JRParameter jrParameter, JRParameter jrParameter1) {
            // Parameters of the same type sort by name; different types sort in reverse order of
            // their type constants, so higher constants come first.
            ParamTypeConst paramType = ParamTypeConst.getConstant(jrParameter.getValueClassName());
            ParamTypeConst paramType1 = ParamTypeConst.getConstant(jrParameter1.getValueClassName());

            if (paramType == paramType1) {
                return jrParameter.getName().compareTo(jrParameter1.getName());
            }
            return paramType.compareTo(paramType1) * -1;
        }
    }

    /**
     * Some parameters can have more than one set of "tags" that represent then so I will parse them out as needed.
     *
     * @param paramName
     * @param defaultValues
     * @return String
     */
    private String getUserDefaultValue(String paramName, Map<String, String> defaultValues) {
        // Only three prefixes map to defaults: location group, sales person and first date range.
        // Example: "locationGroupIDShip" takes the stored location group default, while any other
        // name gets null and keeps its value.
        if (paramName.startsWith("locationGroupID")
                && defaultValues.containsKey(KeyConst.REPORT_USER_DEFAULT_LG.toString())) {
            return defaultValues.get(KeyConst.REPORT_USER_DEFAULT_LG.toString());
        } else if (paramName.startsWith("salesPerson")
                && defaultValues.containsKey(KeyConst.REPORT_USER_DEFAULT_SALESPERSON.toString())) {
            return defaultValues.get(KeyConst.REPORT_USER_DEFAULT_SALESPERSON.toString());
        } else if (paramName.startsWith("dateRange1")
                && defaultValues.containsKey(KeyConst.REPORT_USER_DEFAULT_DATE_RANGE.toString())) {
            return defaultValues.get(KeyConst.REPORT_USER_DEFAULT_DATE_RANGE.toString());
        }
        return null;
    }

    /**
     * Deletes the related jasper file for the already uploaded report fpo
     *
     * @param report
     */
    private void deleteReportFile(ReportFpo report) {
        File reportFile = new File(report.getPath());
        // The result of delete is ignored, so a file that cannot be removed stays on disk without
        // an error.
        reportFile.delete();
    }

    /**
     * Indicates if the given user has access to the specified right, or the REPORT_ALL_REPORTS right.
     *
     * @param userId
     * @param rightName
     * @return
     */
    private boolean hasAccess(int userId, String rightName) {
        // User id 1 passes without a query; every other user needs the named right in the access
        // table.
        return (userId == 1 || getUserAccessRepository().userHasAccess(userId, rightName));
    }

    /**
     * Since we are grabbing report parameters in SQL statements it is important to know what type they are and wrap them accordingly. This is how to handle the cases when
     * System parameters end in a % in a like statement but not for example a name.
     *
     * @return Object to set into the parameter list for a jasper report
     */
    public Object formatValue(ReportParameterFpo parameter, List<ReportParameterFpo> allParameters) {
        return formatValue(parameter, allParameters, null);
    }

    public Object formatValue(ReportParameterFpo parameter, List<ReportParameterFpo> allParameters,
            FbScheduleFpo schedule) {
        String value = parameter.getValue();

        // A parameter flagged as a custom field is always treated as one; every other parameter's
        // panel type comes from its name and value type.
        ReportParameterPanelTypeConst panelType = parameter.getPanelType() == ReportParameterPanelTypeConst.CUSTOM_FIELD
                .getSortId() ? ReportParameterPanelTypeConst.CUSTOM_FIELD
                : ReportParameterPanelTypeConst.getConstant(parameter.getName(), parameter.getParamType());

        switch (panelType) {
            case SORT:
            case COMBO_BOX:
                return value;
            case PART_NUM:
            case WO_NUM:
            case SO_NUM:
            case KIT_NUM:
            case PO_NUM:
            case PRODUCT_NUM:
            case PICK_NUM:
            case TO_NUM:
            case SALES_PERSON:
            case RMA_NUM:
            case CARRIER:
            case MO_NUM:
            case BOM_NUM:
            case ORDER_NUMBERS:
                // Empty number fields become "%" so a LIKE test in the report's SQL matches every
                // row.
                if (Util.isEmpty(value)) {
                    return WILDCARD;
                }
                return value;
            case RECEIPT_ID:
            case ACCOUNT_ID:
            case SHIP_ID:
            case LOCATION_ID:
            case VENDOR_ID:
            case CUSTOMER_ID:
            case QB_CLASS_ID:
                // Negative ids also mean no filter and become "%"; a value that is not a number
                // makes parseInt throw.
                if (Util.isEmpty(value) || Integer.parseInt(value) < 0) {
                    return WILDCARD;
                }
                return value;
            case PAYMENT_METHOD:
                // Payment methods treat 0 as no filter as well, so any value below 1 becomes "%".
                if (Util.isEmpty(value) || Integer.parseInt(value) < 1) {
                    return WILDCARD;
                }
                return value;
            case BIG_DECIMAL:
                if (Util.isEmpty(value)) {
                    return BigDecimal.ZERO;
                } else {
                    return new BigDecimal(value);
                }
            case BOOLEAN:
                // An empty value is false; anything else is resolved by ReportHelper.
                return !Util.isEmpty(value) && ReportHelper.resolveBooleanDefault(value);
            case BYTE:
                if (Util.isEmpty(value)) {
                    return Byte.valueOf("0"); // NOPMD
                } else {
                    return Byte.valueOf(value);
                } // NOPMD
            case DOUBLE:
                if (Util.isEmpty(value)) {
                    return 0.0;
                } else {
                    return Double.valueOf(value); // NOPMD
                }
            case FLOAT:
                if (Util.isEmpty(value)) {
                    return 0.0f;
                } else {
                    return Float.valueOf(value); // NOPMD
                }
            case INTEGER:
                if (Util.isEmpty(value)) {
                    return 0; // NOPMD
                } else {
                    return Integer.valueOf(value); // NOPMD
                }
            case LONG:
                if (Util.isEmpty(value)) {
                    return 0L;
                } else {
                    return Long.valueOf(value); // NOPMD
                }
            case SHORT:
                if (Util.isEmpty(value)) {
                    return Short.valueOf("0");
                } else {
                    return Short.valueOf(value); // NOPMD
                }
            case CUSTOM_FIELD:
                try {
                    // Builds a SQL fragment reading the field's value from the JSON column, using
                    // the alias when set. Example: id 7 on table "so" gives
                    // json_unquote(json_extract(so.customFields,'$."7".value')); a negative or
                    // non-numeric id gives an empty SQL string literal.
                    int customFieldId = Integer.parseInt(value);
                    if (customFieldId < 0) {
                        return "''";
                    } else {
                        String table = Util.isEmpty(parameter.getCustomFieldAlias()) ? parameter.getCustomFieldTable()
                                : parameter.getCustomFieldAlias();
                        return "json_unquote(json_extract(" + table + ".customFields,'$.\"" + customFieldId
                                + "\".value'))";
                    }
                } catch (NumberFormatException ex) {
                    return "''";
                }
            case STRING:
                // While I don't think we use a string for a column value I added check to be safe.
                // STRING values that are in parameters that are resolved as a column need a boolean.
                if (parameter.getType() == ReportParameterTypeConst.COLUMN) {
                    return ReportHelper.resolveBooleanDefault(value);
                }
                if (Util.isEmpty(value)) {
                    return WILDCARD;
                } else {
                    return value;
                }
            case LOCATION_GROUP_ID:
                // An empty or negative group means all groups: their ids are joined after a
                // leading 0. Example: groups 1 and 3 give "0,1,3".
                if (Util.isEmpty(value) || Integer.parseInt(value) < 0) {
                    List<LocationGroup> locationGroups = logicLocationGroup.getLocationGroupList(-1);
                    StringBuilder idList = new StringBuilder("0");
                    for (LocationGroup locationGroup : locationGroups) {
                        idList.append(",").append(locationGroup.getId());
                    }
                    return idList.toString();
                } else {
                    return value;
                }
            case PRODUCT_TREE_1:
                // Only the third part reaches the report; with an empty value it is "0".
                String[] productTreeParts = parseProductTreeValue(value); // installnode, trees, ids
                return productTreeParts[2];
            case CUSTOMER_GROUP_ID:
                if (Util.isEmpty(value) || Integer.parseInt(value) < 0) {
                    List<ListItem> customerGroups = logicCustomer.getGroupList();
                    StringBuilder idList = new StringBuilder("0");
                    for (ListItem customerGroup : customerGroups) {
                        idList.append(",").append(customerGroup.getID());
                    }
                    return idList.toString();
                } else {
                    return value;
                }
            case TRACKING_1:
                // The value is split on the delimiter and padded to at least two entries. Example:
                // "A" gives ["A", ""]; split drops trailing empty parts, so "A;" also gives ["A",
                // ""].
                String[] tracking = value.split(USER_PARAM_DELIMITER);
                int counter = 0;
                List<String> trackingValues = new ArrayList<>();
                for (String trackValue : tracking) {
                    trackingValues.add(trackValue);
                    counter++;
                }
                for (; counter < 2; counter++) {
                    trackingValues.add("");
                }
                return trackingValues;
            case CHECK_BOX:
                // Only true or false, in any case, become booleans; other check box values pass
                // through as text.
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    return Boolean.valueOf(value);
                } else {
                    return value;
                }
            case DATE:
            case TIMESTAMP:
                // A missing or unparseable date becomes the current moment instead of an error.
                if (value == null) {
                    return new Date();
                }
                try {
                    return Util.parse(value);
                } catch (ParseException e) {
                    return new Date();
                }
            case SQL_DATE:
                if (value == null) {
                    return new java.sql.Date(new Date().getTime());
                }
                try {
                    return DateUtil.parseSqlDate(value);
                } catch (Exception e) {
                    return new java.sql.Date(new Date().getTime());
                }
            case DATE_RANGE_1:
                ReportParameterFpo dateRangeString = findMatchingParam(
                        "dateRangeString" + parameter.getName().substring(10), allParameters, schedule);
                if (dateRangeString == null) {
                    Calendar fromCal = Calendar.getInstance();
                    // With no companion the start is an extreme past bound; day 0 of month 0 rolls
                    // back under the lenient default calendar, so the bound lands on the last day
                    // of the year before the one given.
                    fromCal.set(1000, 0, 0, 0, 0, 0);
                    return fromCal.getTime();
                }
                // An empty range string with an explicit value means a chosen start date; one
                // second is taken off, so a midnight start becomes 23:59:59 on the day before and
                // a strictly-greater test still includes that day.
                if (Util.isEmpty(dateRangeString.getValue()) && !Util.isEmpty(value)) {
                    try {
                        Date fromDate = Util.parse(value);
                        Calendar fromCal = Calendar.getInstance();
                        fromCal.setTime(fromDate);
                        fromCal.add(Calendar.SECOND, -1);
                        return fromCal.getTime();
                    } catch (ParseException ignored) {
                    }
                }
                // A named range gives its start date, falling back to the earliest range date,
                // again one second earlier.
                Date fromDate = UtilDateRange.getFromDate(dateRangeString.getValue());
                if (fromDate == null) {
                    fromDate = DateRange.getFirstDate();
                }
                Calendar fromCal = Calendar.getInstance();
                fromCal.setTime(fromDate);
                fromCal.add(Calendar.SECOND, -1);
                return fromCal.getTime();
            case DATE_RANGE_2:
                ReportParameterFpo dateRangeString2 = findMatchingParam(
                        "dateRangeString" + parameter.getName().substring(10), allParameters, schedule);
                if (dateRangeString2 == null) {
                    Calendar toCal = Calendar.getInstance();
                    toCal.set(4000, 0, 0, 0, 0, 0);
                    return toCal.getTime();
                }
                if (Util.isEmpty(dateRangeString2.getValue()) && !Util.isEmpty(value)) {
                    try {
                        Date toDate = Util.parse(value);
                        Calendar toCal = Calendar.getInstance();
                        toCal.setTime(toDate);
                        // An explicit end date is moved to the last second of that day: one day is
                        // added and one second taken off, so midnight becomes 23:59:59 of the same
                        // day.
                        toCal.add(Calendar.DAY_OF_MONTH, 1);
                        toCal.add(Calendar.SECOND, -1);
                        return toCal.getTime();
                    } catch (ParseException ignored) {
                    }
                }
                // A named range's end date is returned as given, without the second adjustment the
                // start receives.
                Date toDate = UtilDateRange.getToDate(dateRangeString2.getValue());
                if (toDate == null) {
                    toDate = DateRange.getLastDate();
                }
                return toDate;
            case SQL_DATE_RANGE_1:
                ReportParameterFpo dateRangeString3 = findMatchingParam(
                        DATE_RANGE_STRING + parameter.getName().substring(10), allParameters, schedule);
                if (dateRangeString3 == null) {
                    Calendar sqlFromCal = Calendar.getInstance();
                    sqlFromCal.set(1000, 0, 0, 0, 0, 0);
                    return new java.sql.Date(sqlFromCal.getTime().getTime());
                }
                // SQL date ranges carry no time, so an explicit value is parsed as is with no
                // second adjustment; an unparseable one falls through to the named range.
                if (Util.isEmpty(dateRangeString3.getValue()) && !Util.isEmpty(value)) {
                    try {
                        return DateUtil.parseSqlDate(value);
                    } catch (Exception ignored) {
                    }
                }
                Date fromDate3 = UtilDateRange.getFromDate(dateRangeString3.getValue());
                if (fromDate3 == null) {
                    fromDate3 = DateRange.getFirstDate();
                }
                return new java.sql.Date(fromDate3.getTime());
            case SQL_DATE_RANGE_2:
                ReportParameterFpo dateRangeString4 = findMatchingParam(
                        DATE_RANGE_STRING + parameter.getName().substring(10), allParameters, schedule);
                if (dateRangeString4 == null) {
                    Calendar toCal = Calendar.getInstance();
                    toCal.set(4000, 0, 0, 0, 0, 0);
                    return new java.sql.Date(toCal.getTime().getTime());
                }
                if (Util.isEmpty(dateRangeString4.getValue()) && !Util.isEmpty(value)) {
                    try {
                        return DateUtil.parseSqlDate(value);
                    } catch (Exception ignored) {
                    }
                }
                Date toDate4 = UtilDateRange.getToDate(dateRangeString4.getValue());
                if (toDate4 == null) {
                    toDate4 = DateRange.getLastDate();
                }
                return new java.sql.Date(toDate4.getTime());
            case TIMESTAMP_RANGE_1:
                ReportParameterFpo timeStampRangeString = findMatchingParam(
                        "timeStampRangeString" + parameter.getName().substring(10), allParameters, schedule);
                if (timeStampRangeString == null) {
                    return "";
                }
                // An empty timestamp range string is set to "All" on the companion parameter
                // itself, so the change stays visible to later callers.
                if (Util.isEmpty(timeStampRangeString.getValue())) {
                    timeStampRangeString.setValue("All");
                }
                Date fromTimeStamp = UtilDateRange.getFromDate(timeStampRangeString.getValue());
                if (fromTimeStamp == null) {
                    fromTimeStamp = DateRange.getFirstDate();
                }
                return fromTimeStamp;
            case TIMESTAMP_RANGE_2:
                ReportParameterFpo timeStampRangeString2 = findMatchingParam(
                        "timeStampRangeString" + parameter.getName().substring(10), allParameters, schedule);
                if (timeStampRangeString2 == null) {
                    return "";
                }
                if (Util.isEmpty(timeStampRangeString2.getValue())) {
                    timeStampRangeString2.setValue("All");
                }

                Date toTimeStamp = UtilDateRange.getToDate(timeStampRangeString2.getValue());
                if (toTimeStamp == null) {
                    toTimeStamp = DateRange.getLastDate();
                }
                return toTimeStamp;
            case SQL_DATE_RANGE_AUTO:
            case DATE_RANGE_AUTO:
                // The result is a two-item list: the parameter's value and the matching default
                // range, each replaced by an empty string when null.
                List<String> dateRangeAutoValues = new ArrayList<>();
                ReportParameterFpo dateRangeDefault = findMatchingParam(
                        "dateRangeDefault" + parameter.getName().substring(10), allParameters, schedule);
                if (dateRangeDefault == null) {
                    return "";
                }
                if (value == null) {
                    dateRangeAutoValues.add("");
                } else {
                    dateRangeAutoValues.add(value);
                }
                if (dateRangeDefault.getValue() == null) {
                    dateRangeAutoValues.add("");
                } else {
                    dateRangeAutoValues.add(dateRangeDefault.getValue());
                }
                return dateRangeAutoValues;
            default:
                return "";
        }
    }

    /**
     * Parse install node and location from product tree values.
     *
     * @param value in format like "[9, 0]" installnodeId, locationid
     * @return String[] of up to three comma separated parts, the third defaulting to "0"
     */
    public String[] parseProductTreeValue(String value) {
        // Unfilled parts stay empty, except the third, which defaults to "0". Example: "[9, 0]"
        // gives {"9", "0", "0"} and "[9, 0, 12]" gives {"9", "0", "12"}; parts beyond three are
        // ignored.
        String[] result = new String[]{"", "", "0"};
        if (Util.isEmpty(value)) {
            return result;
        }
        String cleaned = value.replace("[", "").replace("]", "");
        // Parts are split on a comma followed by one space, so values written without the space
        // stay in the first part.
        String[] parts = cleaned.split(", ");
        for (int i = 0; i < Math.min(parts.length, 3); i++) {
            result[i] = parts[i];
        }
        return result;
    }

    private ReportParameterFpo findMatchingParam(String paramName, List<ReportParameterFpo> reportParameters, FbScheduleFpo schedule) {
        // The report's own parameters win; the schedule's saved values are consulted only when no
        // parameter of that name is in the list.
        for (ReportParameterFpo parameter : reportParameters) {
            if (parameter.getName().equals(paramName)) {
                return parameter;
            }
        }
        if (schedule == null) {
            return null;
        }
        FbScheduleReportParameterFpo savedParameter = getScheduleReportParameterRepository().findByNameAndScheduleId(schedule.getId(), paramName);
        if (savedParameter == null) {
            return null;
        }
        // A saved schedule value is wrapped as an OPTIONAL parameter with id -1 attached to an
        // empty report, so it is never mistaken for a stored report parameter.
        return new ReportParameterFpo(-1, new ReportFpo(), savedParameter.getName(), ReportParameterTypeConst.OPTIONAL, savedParameter.getParamValue());
    }

    public List<CustomReport> getCustomReports() {
        File customReportDir = getCustomReportDir();
        List<CustomReport> customReportList = new ArrayList<>();
        // Lists only files ending in ".jasper" directly in the custom folder; sub-folders are not
        // searched.
        for (File file : customReportDir.listFiles((FilenameFilter) new SuffixFileFilter(".jasper"))) {
            // The file's last-modified time is converted from the default zone to UTC, with the
            // non-strict flag so times in a daylight-saving gap are adjusted instead of rejected.
            CustomReport customReport = new CustomReport(file.getName(), DateTimeZone.getDefault().convertLocalToUTC(file.lastModified(), false));
            customReportList.add(customReport);
        }
        return customReportList;
    }
}
