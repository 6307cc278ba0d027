/*
 * Manages report records held by a repository together with their compiled JasperReports files on
 * disk. Uploads write `.jasper` bytes into `../reports/Custom`. Every load or save reconciles the
 * parameters declared in the compiled file with those stored for the report. Filling and printing
 * turn a report plus parameter values into a JasperPrint sent to a print service. Per-user
 * defaults for location group, salesperson and date range are stored as user property rows in
 * category 3 and applied when a report is loaded with those defaults. `setUserGroupLogic` must be
 * called before saving a new upload or copying a tree, because both grant the report's right to
 * every group.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.peldatec.common.tables.userproperties.UserPropertiesManager;
import com.peldatec.common.tables.userproperties.UserPropertiesRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.util.KeyConst;
import com.dortevia.factory.FactoryReports;
import com.dortevia.fbdata.misc.Module;
import com.dortevia.fbdata.reports.Report;
import com.dortevia.fbdata.reports.ReportParameter;
import com.dortevia.fbdata.reports.ReportParameterImpl;
import com.dortevia.fbdata.reports.ReportTree;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.repo.RepositoryReports;
import com.dortevia.reporthelpers.ReportHelperDataSourceFactory;
import com.dortevia.sdk.constants.ActiveConst;
import com.dortevia.sdk.constants.ParamTypeConst;
import com.dortevia.sdk.constants.reports.ReportParameterTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Apart from its three collaborators it keeps no state: every parameter lookup reloads the
 * compiled file from disk, so a replaced `.jasper` file takes effect on the next call.
 */
public class LogicReportImpl implements LogicReport {
  private RepositoryReports reportRepo;
  private EVETransactionManager etm;
  /**
   * Null until `setUserGroupLogic` runs; it is dereferenced when a new upload is saved and when
   * reports are copied in `copyTree`.
   */
  private LogicUserGroup userGroupLogic;

  public LogicReportImpl(RepositoryReports reportRepo, EVETransactionManager etm) {
    this.reportRepo = reportRepo;
    this.etm = etm;
  }

  @Override
  public void setUserGroupLogic(LogicUserGroup userGroupLogic) {
    this.userGroupLogic = userGroupLogic;
  }

  @Override
  public Report saveReport(Report report, String fileName, List<byte[]> fileBytes) {
    boolean isUpload = fileBytes != null && fileName != null;
    boolean overwrite = false;

    if (isUpload) {
      // An ID above zero marks an existing report, so its file is overwritten in place instead of
      // receiving a new numbered name.
      if (report.getId() > 0) {
        overwrite = true;
        // The caller's name is replaced by the last segment of the stored path, e.g.
        // `../reports/Custom/sales.jasper` gives `sales.jasper`, so `uploadReport` writes to
        // `Custom/sales.jasper`.
        fileName = extractFileNameFromReportPath(report.getPath());
      }
      String reportPath = uploadReport(fileBytes, fileName, overwrite);
      report.setPath(reportPath);
    }

    try {
      report = saveReport(report);
    } catch (ExceptionMainFree e) {
      // Only a newly created file is removed; an overwritten file already holds the new bytes and
      // stays as written.
      if (isUpload && !overwrite) {
        deleteReportFile(report);
      }
      throw e;
    }

    // Rights are granted to all groups only for new reports; an overwrite keeps the rights that
    // already exist.
    if (isUpload && !overwrite) {
      userGroupLogic.addRightToAllGroups(report.getReportRightName());
    }

    return report;
  }

  public String extractFileNameFromReportPath(String fileName) {
    // With no `/`, `lastIndexOf` gives -1 and the start becomes 0, returning the whole string;
    // `a/b/c.jasper` has its last slash at 3, so the result starts at 4: `c.jasper`. Only forward
    // slashes are split, which matches the paths `uploadReport` returns.
    int startIndex = Math.max(0, fileName.lastIndexOf("/") + 1);
    return fileName.substring(startIndex, fileName.length());
  }

  @Override
  public Report findDuplicateReport(Report report) {
    // Duplicates are judged by name within one report tree node only, so equal names in different
    // folders do not match.
    return reportRepo.getReportByNameAndTreeID(report.getName(), report.getReportTreeID());
  }

  @Override
  public Report getReport(int reportID) {
    // Null defaults mean only file and stored parameters are merged; no per-user values are
    // applied.
    return getReport(reportID, null);
  }

  @Override
  public Report getReport(int reportID, Map<String, String> userDefaultParamters) {
    Report report = reportRepo.getReportByID(reportID);
    // Every load reconciles stored parameters with the compiled file, so the returned parameter
    // list reflects the file's current declarations.
    mergeParameters(report, userDefaultParamters);
    return report;
  }

  @Override
  public Report getReportByModule(String module, Map<String, String> userDefaultParamters) {
    Report report = reportRepo.getReportByModule(module);
    // The guard lets a module without a report return null instead of failing inside
    // `mergeParameters`.
    if (report != null) {
      mergeParameters(report, userDefaultParamters);
    }
    return report;
  }

  @Override
  public Report saveReport(Report report) {
    // The repository result is merged again without user defaults, so the returned object carries
    // fresh parameter objects matching the file, and stored entries the file no longer declares
    // are dropped from its list.
    Report rpt = reportRepo.saveReport(report);
    // clean up
    mergeParameters(rpt, null);
    return rpt;
  }

  @Override
  public ReportTree saveReportTree(ReportTree reportTree) {
    return reportRepo.saveReportTree(reportTree);
  }

  @Override
  public List<ReportTree> getReportTreeListFull(int userID) {
    return reportRepo.getReportTrees(userID);
  }

  @Override
  public List<String> getReportFilePaths() {
    // Resolved against the working directory; this is the same root that holds the `Custom` upload
    // folder.
    File root = new File(".." + File.separator + "reports");
    return getReportFilePaths(root);
  }

  @Override
  public List<Report> getReportSearchList(String name, String description, ActiveConst active, boolean removeRequired) {
    // Results are scoped to the current user ID from the transaction manager.
    List<Report> reportList = reportRepo.findReports(name, description, active, etm.getUserID());

    // This will filter out the reports that have a required parameter
    if (removeRequired) {
      // Each candidate's `.jasper` file is loaded to inspect its visible parameters. A missing
      // file throws `NOT_FOUND` and aborts the whole search. A report is dropped at its first
      // REQUIRED parameter, so it is removed at most once.
      for (Iterator<Report> it = reportList.iterator(); it.hasNext();) {
        Report report = it.next();
        List<JRParameter> paramList = filterParameters(getJasperParameters(report));
        for (JRParameter param : paramList) {
          ReportParameter rParam = new ReportParameterImpl(param);
          if (rParam.getType() == ReportParameterTypeConst.REQUIRED) {
            it.remove();
            break;
          }
        }
      }
    }

    return reportList;
  }

  @Override
  public JasperPrint getJasperPrint(Report report, Map<String, Object> parameters, EVEModule module) {

    JasperReport jasperReport = getJasperReport(report);
    // Put before the data source is created, so both the data source factory and the report fill
    // see the module.
    parameters.put("module", module);
    JRDataSource jrDataSource = ReportHelperDataSourceFactory.createDataSource(jasperReport, parameters, module);

    try {
      return JasperFillManager.fillReport(jasperReport, parameters, jrDataSource);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.JASPER, e);
    }
  }

  @Override
  public List<Module> getModuleList(Boolean onlyModules) {
    return reportRepo.getModules(onlyModules);
  }

  @Override
  public void saveParameters(List<ReportParameter> parameterList) {
    reportRepo.saveParameters(parameterList);
  }

  @Override
  public void deleteParameters(Report report) {
    reportRepo.deleteParameters(report);
  }

  @Override
  public List<Report> getModuleReports(String moduleName) {
    return reportRepo.getModuleReports(moduleName);
  }

  @Override
  public Boolean setUserDefaultParameters(Map<String, String> parameters) {
    UserPropertiesManager usrPropertiesManager = new UserPropertiesManager(etm.getDBManager());
    // The map must contain a numeric user ID under `USER_ID`; otherwise parsing throws before any
    // row is touched.
    int userID = Integer.parseInt(parameters.get(KeyConst.USER_ID.toString()));
    String dateRange = parameters.get(KeyConst.REPORT_USER_DEFAULT_DATE_RANGE
        .toString());
    String salesPerson = parameters.get(KeyConst.REPORT_USER_DEFAULT_SALESPERSON
        .toString());
    String locationGroup = parameters.get(KeyConst.REPORT_USER_DEFAULT_LG
        .toString());

    try {
      // All three settings follow one pattern within category 3, the same category
      // `getUserDefaultParameters` reads back: an existing row is updated or deleted, and a
      // missing row is inserted.
      UserPropertiesRecord dateRangeRecord = usrPropertiesManager.findByUserIDAndCategoryAndKey(
          userID, 3, KeyConst.REPORT_USER_DEFAULT_DATE_RANGE.toString());
      if (dateRangeRecord != null) {
        // A null value clears the preference by deleting the existing row. When no row exists, the
        // code takes the else branch below, which inserts a row holding whatever value was passed.
        if (dateRange != null) {
          dateRangeRecord.setUserValue(dateRange);
          etm.save(dateRangeRecord);
        } else {
          etm.delete(dateRangeRecord);
        }
      } else {
        dateRangeRecord = usrPropertiesManager.getNewRecord();
        dateRangeRecord.setDefaultValues();
        dateRangeRecord.setUserID(userID);
        dateRangeRecord.setCategoryID(3);
        dateRangeRecord.setUserKey(KeyConst.REPORT_USER_DEFAULT_DATE_RANGE
            .toString());
        dateRangeRecord.setUserValue(dateRange);
        etm.save(dateRangeRecord);
      }

      UserPropertiesRecord lgRecord = usrPropertiesManager.findByUserIDAndCategoryAndKey
          (userID, 3, KeyConst.REPORT_USER_DEFAULT_LG.toString());
      if (lgRecord != null) {
        // Location group uses the string `-1` instead of null to mean cleared, so `locationGroup`
        // must be non-null whenever a row already exists.
        if (!locationGroup.equals("-1")) {
          lgRecord.setUserValue(locationGroup);
          etm.save(lgRecord);
        } else {
          etm.delete(lgRecord);
        }
      } else {
        lgRecord = usrPropertiesManager.getNewRecord();
        lgRecord.setDefaultValues();
        lgRecord.setUserID(userID);
        lgRecord.setCategoryID(3);
        lgRecord.setUserKey(KeyConst.REPORT_USER_DEFAULT_LG.toString());
        lgRecord.setUserValue(locationGroup);
        etm.save(lgRecord);
      }

      UserPropertiesRecord salesPersonRecord = usrPropertiesManager.findByUserIDAndCategoryAndKey
          (userID, 3, KeyConst.REPORT_USER_DEFAULT_SALESPERSON.toString());
      if (salesPersonRecord != null) {
        if (salesPerson != null) {
          salesPersonRecord.setUserValue(salesPerson);
          etm.save(salesPersonRecord);
        } else {
          etm.delete(salesPersonRecord);
        }
      } else {
        salesPersonRecord = usrPropertiesManager.getNewRecord();
        salesPersonRecord.setDefaultValues();
        salesPersonRecord.setUserID(userID);
        salesPersonRecord.setCategoryID(3);
        salesPersonRecord.setUserKey(KeyConst.REPORT_USER_DEFAULT_SALESPERSON.toString());
        salesPersonRecord.setUserValue(salesPerson);
        etm.save(salesPersonRecord);
      }
    } catch (SQLException e) {
      e.printStackTrace();
      // Lookup failures surface as `USER_PROPERTY`/`DB_SAVE`; when nothing throws, the method
      // always returns true.
      throw new ExceptionMainFree(CodeObjectConst.USER_PROPERTY, CodeErrorConst.DB_SAVE, e);
    }

    return true;
  }

  @Override
  public void deleteReportTree(ReportTree reportTree, boolean overrideReadOnly) {
    reportRepo.deleteReportTree(reportTree, overrideReadOnly);
  }

  @Override
  public void deleteReport(Report report) {
    reportRepo.deleteReport(report);
  }

  private void deleteReportFile(Report report) {
    // Used only to roll back a freshly uploaded file when the first save fails.
    File reportFile = new File(report.getPath());
    reportFile.delete();
  }

  @Override
  public ReportTree getReportTreeByUserID(Integer userID) {
    return reportRepo.getReportTreeByUserID(userID);
  }

  @Override
  public Map<String, String> getUserDefaultParameters() {
    Map<String, String> rtnList = new HashMap<>();
    // Reads every category 3 row for the current user as key to value. The keys are the `KeyConst`
    // strings written by `setUserDefaultParameters`, which `getUserDefaultValue` looks up.
    String sql = "SELECT userkey, uservalue FROM userproperties WHERE userid=" +
        Integer.toString(etm.getUserID()) + " AND categoryid=" + 3;

    ResultSet rs = null;
    try {
      rs = etm.getDBManager().select(sql);
      while (rs.next()) {
        rtnList.put(rs.getString("userkey"), rs.getString("uservalue"));
      }
    } catch (SQLException e) {
      // On failure the method returns whatever was read before the error, possibly an empty map,
      // and the result set is still closed.
      e.printStackTrace();
    } finally {
      DBUtil.closeResultSet(rs);
    }

    return rtnList;
  }

  @Override
  public String uploadReport(List<byte[]> reportBytes, String fileName, boolean overwrite) {
    File customDir = getCustomReportDir();

    if (!customDir.exists()) {
      // `mkdir` creates only the last level, so `../reports` must already exist; failure throws
      // `UNKNOWN`.
      if (!customDir.mkdir()) {
        throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN);
      }
    }

    String newName = customDir.getPath() + File.separator + fileName;
    File newFile = new File(newName);

    // If we have the same name, append a number to the end starting with 2
    if (!overwrite) {
      // Numbering inserts `(n)` before the extension until the name is free: if `sales.jasper` and
      // `sales(2).jasper` exist, the file becomes `sales(3).jasper`. A name without `.jasper` gets
      // the suffix appended, e.g. `sales(2)`.
      int count = 2;
      while (newFile.exists()) {
        String numberedName = fileName.replaceAll(".jasper", "(" + count + ").jasper");
        if (numberedName.equals(fileName)) {
          numberedName = fileName + "(" + count + ")";
        }
        newName = customDir.getPath() + File.separator + numberedName;
        newFile = new File(newName);
        count++;
      }
    }

    // Runs after numbering and before writing, so a name that resolves outside `Custom`, for
    // instance one containing `../`, throws and no file is created.
    if (!isInsideDir(customDir, newFile)) {
      throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN);
    }

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(newFile);
      // Chunks are written in list order, so their concatenation forms the file contents.
      for (byte[] reportByte : reportBytes) {
        byte[] buf = (byte[]) reportByte;
        fos.write(buf);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN, e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
          fos.flush();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    String path = newFile.getPath();
    // Backslashes are turned into `/`, so `..\reports\Custom\a.jasper` is stored as
    // `../reports/Custom/a.jasper`, which `extractFileNameFromReportPath` can split.
    return path.replace("\\", "/");
  }

  private boolean isInsideDir(File dir, File file) {
    try {
      // Canonical paths resolve `..` segments and links before comparing. The trailing separator
      // stops a sibling such as `/r/Custom2/x` from matching base `/r/Custom`. Any I/O error
      // counts as outside.
      String base = dir.getCanonicalPath();
      String path = file.getCanonicalPath();
      return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  public File getCustomReportDir() {
    // Lies under the same `../reports` root that `getReportFilePaths` scans, so uploaded files
    // also appear in that list.
    File jasperReportsDirFile = new File("../reports");
    return new File(jasperReportsDirFile.getPath() + "/Custom");
  }

  @Override
  public List<Report> getFullReportList() {
    return reportRepo.getFullReportList();
  }

  @Override
  public void saveModuleDefaultReports(List<Module> moduleList) {
    reportRepo.saveModules(moduleList);
  }

  @Override
  public void copyTree(Integer oldTreeID, ReportTree reportTree) {
    // copy the parent link to save new tree ID
    reportTree = reportRepo.saveReportTree(reportTree);

    // traverse the tree and copy sub folders
    List<Integer> parentIDs = new ArrayList<>();
    // Returns a map from each old subfolder ID to its new copy's ID. The root pair is added
    // afterwards, so the report loop below covers the top folder as well.
    Map<Integer, Integer> newReportTrees = findSubTrees(oldTreeID, reportTree.getId(), parentIDs);
    newReportTrees.put(oldTreeID, reportTree.getId());

    // copy reports from the original tree to the new trees with new IDs
    for (Integer reportParent : newReportTrees.keySet()) {
      //get reports from old parent
      List<Report> reportList = reportRepo.getReportListByParentID(reportParent);
      // Reports whose right the current user lacks are skipped. The other reports are cloned
      // through an XML round trip, saved so their parameters are merged, and their new right is
      // granted to every group.
      for (Report report : reportList) {
        //private reports or no access skip
        if (etm.hasAccess(etm.getUserID(), report.getReportRightName())) {
          // copy the report
          Report newReport = FactoryReports.createReport(report.toXML());
          // An ID of -1 fails the `id > 0` test used elsewhere for existing reports, so the copy
          // is stored separately from its source; clearing read-only makes the copy editable.
          newReport.setId(-1);
          newReport.setReadOnly(false);
          // Set the parent tree so we put in the correct folder
          newReport.setReportTreeID(newReportTrees.get(reportParent));
          newReport = saveReport(newReport);
          userGroupLogic.addRightToAllGroups(newReport.getReportRightName());
        }
      }
    }
  }

  /**
   * Walks the old tree depth first, copying each child folder under its new parent and collecting
   * old-to-new IDs. `parentIDs` holds the IDs of the new folders created so far. A child whose ID
   * is in that list is a fresh copy and is skipped. For example, copying folder 5 into new folder
   * 9 placed under 5: 9 shows up among 5's children but is not copied again, which ends the
   * recursion.
   */
  protected HashMap<Integer, Integer> findSubTrees(Integer oldTreeID, int id, List<Integer> parentIDs) {
    parentIDs.add(id);

    // recursively copy sub trees
    List<ReportTree> treeList = reportRepo.getReportTreeListByParentID(oldTreeID);
    HashMap<Integer, Integer> returnMap = new HashMap<>();
    for (ReportTree reportTree : treeList) {
      if (!parentIDs.contains(reportTree.getId())) {
        ReportTree newTree = copyTree(reportTree, id);
        returnMap.put(reportTree.getId(), newTree.getId());
        returnMap.putAll(findSubTrees(reportTree.getId(), newTree.getId(), parentIDs));
      }
    }
    return returnMap;
  }

  /**
   * Clones the folder through its XML form, clears its ID and reparents it under the new folder
   * `id`. The caller reads the new ID from the returned object after the save.
   */
  protected ReportTree copyTree(ReportTree reportTree, int id) {
    ReportTree tree2 = FactoryReports.createReportTree(reportTree.toXML());
    tree2.setId(-1);
    tree2.setParentID(id);

    reportRepo.saveReportTree(tree2);
    return tree2;
  }

  public static void printReport(JasperPrint jasperPrint, String printerName, boolean useSystemPrinting,
      boolean hidePrintOptions) throws Exception {
    // System printing shows the print dialog unless `hidePrintOptions` is set. Its errors are
    // shown in a dialog and not rethrown.
    if (useSystemPrinting) {
      try {
        JasperPrintManager.printReport(jasperPrint, !hidePrintOptions);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(UtilGui.getParentFrame(), e, "Error Printing report",
            JOptionPane.ERROR_MESSAGE);
      }
    } else {
      PrinterJob job = PrinterJob.getPrinterJob();
      PrintService services[] = PrintServiceLookup.lookupPrintServices(null, null);
      PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
      int selectedService = 0;
      boolean printerFound = false;
      // The loop does not break, so if several services share the name ignoring case, the last one
      // wins.
      for (int i = 0; i < services.length; i++) {
        if (services[i].getName().equalsIgnoreCase(printerName)) {
          selectedService = i;
          printerFound = true;
        }
      }

      if (!printerFound) {
        // The literal `Use Default` suppresses the error dialog; any unmatched name falls back to
        // the default service.
        if (!printerName.equals("Use Default")) {
          String error = "Cannot find printer: " + printerName;
          JOptionPane.showMessageDialog(UtilGui.getParentFrame(), error, "Error printing report",
              JOptionPane.ERROR_MESSAGE);
        }
        job.setPrintService(defaultService);
      } else {
        job.setPrintService(services[selectedService]);
      }

      JRPrintServiceExporter exporter = new JRPrintServiceExporter();
      exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
      if (printerFound) {
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, job.getPrintService());
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, job
            .getPrintService().getAttributes());
        // Request attributes are filled with the default service's default values for each
        // category the chosen printer reports, not the chosen printer's own defaults.
        Attribute[] attributes = job.getPrintService().getAttributes().toArray();
        PrintRequestAttributeSet defaults = new HashPrintRequestAttributeSet();
        for (Attribute attribute : attributes) {
          Object defaultAttribute = defaultService.getDefaultAttributeValue(attribute.getCategory());
          if (defaultAttribute != null) {
            defaults.add((Attribute) defaultAttribute);
          }
        }
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, defaults);
      } else {
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, defaultService);
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET,
            defaultService.getAttributes());
        Attribute[] attributes = defaultService.getAttributes().toArray();
        PrintRequestAttributeSet defaults = new HashPrintRequestAttributeSet();
        for (Attribute attribute : attributes) {
          Object defaultAttribute = defaultService.getDefaultAttributeValue(attribute.getCategory());
          if (defaultAttribute != null) {
            defaults.add((Attribute) defaultAttribute);
          }
        }
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, defaults);
      }
      // The page setup dialog is never shown; the print dialog follows `hidePrintOptions` as in
      // the system path.
      exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
      exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, !hidePrintOptions);
      exporter.exportReport();
    }
  }

  public List<JRParameter> getJasperParameters(Report report) {
    JasperReport jr = getJasperReport(report);
    List<JRParameter> parameterList = new ArrayList<>();
    // The parameter array is copied into a new list, and each call reloads the report, so later
    // filtering does not affect the compiled object.
    Collections.addAll(parameterList, jr.getParameters());
    for (JRParameter param : parameterList) {
      // The built-in ignore-pagination parameter gets the report's own flag as its description,
      // `true` or `false`, so callers see the compiled setting.
      if (param.getName().equals(JRParameter.IS_IGNORE_PAGINATION)) {
        param.setDescription(Boolean.toString(jr.isIgnorePagination()));
      }
    }
    return parameterList;
  }

  protected List<String> getReportFilePaths(File dir) {
    List<String> list = new ArrayList<>();
    // A missing path or plain file yields an empty list. Subfolders are searched recursively
    // except those named `subReports` in any case, and only names ending in `.jasper`,
    // case-sensitive, are collected.
    if (!dir.isDirectory()) {
      return list;
    }

    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        if (!file.getName().equalsIgnoreCase("subReports")) {
          list.addAll(getReportFilePaths(file));
        }
      } else {
        if (file.getName().endsWith(".jasper")) {
          list.add(file.getPath());
        }
      }
    }
    return list;
  }

  protected void mergeParameters(Report report, Map<String, String> userDefaultParameters) {
    // For example, if the file declares A and B and the stored report holds A, C and `Printer:x`:
    // A is replaced by a fresh object keeping its ID and value, B is added, C is removed, and
    // `Printer:x` is kept with type PRINTER.
    List<JRParameter> jasperParameterList = filterParameters(getJasperParameters(report));
    Map<String, ReportParameter> jasperParameters = new HashMap<>();

    // first loop through the report file's parameters and create a list of
    // ReportParameters so we can compare the report parameters to the db'd report parameters
    for (JRParameter parameter : jasperParameterList) {
      mergeParameter(report, userDefaultParameters, jasperParameters, parameter);
    }

    // if there are parameters in the database that don't exist in the file, we can remove them
    Set<Map.Entry<String, ReportParameter>> reportOriginalParameters = report.
        getParameterMap().entrySet();
    for (Map.Entry<String, ReportParameter> entry : reportOriginalParameters) {
      // Printer entries never come from the file, so they are exempt from removal and only
      // retyped.
      if (entry.getKey().startsWith("Printer:")) {
        entry.getValue().setType(ReportParameterTypeConst.PRINTER);
      } else {
        if (!jasperParameters.containsKey(entry.getKey())) {
          report.getParameters().remove(entry.getValue());
        }
      }
    }
    // force recompile of the map now that we've deleted some parameters
    report.getParameterMap().clear();
    report.getParameterMap();
  }

  protected void mergeParameter(Report report, Map<String, String> userDefaultParameters,
      Map<String, ReportParameter> jasperParameters, JRParameter parameter) {
    ReportParameter param = new ReportParameterImpl(parameter);
    // Collected so the cleanup loop in `mergeParameters` knows which names the file still
    // declares.
    jasperParameters.put(param.getName(), param);
    param.setReport(report);

    // if we're looking for the user's default parameters such as date range and such
    if (userDefaultParameters != null) {
      // The user default is applied first. When a stored parameter exists, `handleSavedParameter`
      // then overwrites the value, so saved values win over user defaults.
      handleUserDefaultParameter(userDefaultParameters, param);
    }
    if (report.getParameterMap().containsKey(param.getName())) {
      handleSavedParameter(report, param);
    } else {
      if (param.getType() == ReportParameterTypeConst.REQUIRED) {
        // A new REQUIRED parameter starts with an empty value instead of a file default.
        param.setValue("");
      }
      report.addParameter(param);
    }
  }

  protected void handleSavedParameter(Report report, ReportParameter param) {
    // if the parameter exists, add the report and value info to the report
    ReportParameter savedParameter = report.getParameterMap().get(param.getName());
    // Taking the saved ID lets a later save update the existing row instead of inserting a new
    // one.
    param.setId(savedParameter.getId());
    if (param.getName().startsWith("dateRange1")) {
      // A date range parameter gets its range text from the companion `dateRangeString` entry when
      // one is stored.
      if (report.getParameterMap().get("dateRangeString") != null) {
        param.setDateRange(report.getParameterMap().get("dateRangeString").getValue());
      }
    }
    param.setValue(savedParameter.getValue());
    // replace the saved parameter with the new one
    int index = report.getParameters().indexOf(savedParameter);
    report.getParameters().set(index, param);
  }

  protected void handleUserDefaultParameter(Map<String, String> userDefaultParameters, ReportParameter param) {
    String userDefault = getUserDefaultValue(param.getName(), userDefaultParameters);
    if (userDefault != null) {
      if (param.getName().startsWith("dateRange1")) {
        // Date range parameters also carry the default as range and description; every matched
        // parameter gets it as both value and report value.
        param.setDateRange(userDefault);
        param.setDescription(userDefault);
      }
      param.setValue(userDefault);
      param.setReportValue(userDefault);
    }
  }

  protected JasperReport getJasperReport(Report report) {
    File jasperFile = new File(report.getPath());
    return getJasperReportFromPath(jasperFile);
  }

  protected JasperReport getJasperReportFromPath(File jasperFile) {
    // A missing file throws `NOT_FOUND` with the absolute path; a load failure becomes `UNKNOWN`.
    // The cast expects the file to hold a compiled report.
    if (!jasperFile.exists()) {
      throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.NOT_FOUND, jasperFile.getAbsolutePath());
    }

    JasperReport jr;
    try {
      jr = (JasperReport) JRLoader.loadObject(jasperFile);
      return jr;
    } catch (JRException e) {
      e.printStackTrace();
      throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.UNKNOWN, e);
    }
  }

  protected List<JRParameter> filterParameters(List<JRParameter> parameterList) {
    List<String> exclusionList = new ArrayList<>();

    Collections.addAll(exclusionList, EXCLUSION_LIST);
    List<JRParameter> paramList = new ArrayList<>();
    for (JRParameter param : parameterList) {
      // System-defined parameters are hidden except ignore-pagination. User parameters are kept
      // unless their exact name is in `EXCLUSION_LIST`.
      if (param.isSystemDefined()) {
        if (param.getName().equalsIgnoreCase(JRParameter.IS_IGNORE_PAGINATION)) {
          paramList.add(param);
        }
      } else {
        if (!exclusionList.contains(param.getName())) {
          paramList.add(param);
        }
      }
    }

    // Sorting gives callers and the merge a stable order grouped by type.
    Collections.sort(paramList, new ReportParameterComparator());

    return paramList;
  }

  /**
   * Sorts report parameters by type, in reverse order of their type constant. If the parameters are of the same
   * type, sort them by name.
   */
  private class ReportParameterComparator implements Comparator<JRParameter> {
    @Override
    public int compare(JRParameter jrParameter, JRParameter jrParameter1) {
      ParamTypeConst paramType = ParamTypeConst.getConstant(jrParameter.getValueClassName());
      ParamTypeConst paramType1 = ParamTypeConst.getConstant(jrParameter1.getValueClassName());

      if (paramType == paramType1) {
        // Names use case-sensitive `String` order, so `Zone` sorts before `amount`.
        return jrParameter.getName().compareTo(jrParameter1.getName());
      }
      return paramType.compareTo(paramType1) * -1;
    }
  }

  protected String getUserDefaultValue(String paramName, Map<String, String> defaultValues) {
    // Matching is by prefix, so `locationGroupID2` also receives the location group default.
    // Checks run in a fixed order, and null means no default applies.
    if (paramName.startsWith("locationGroupID") &&
        defaultValues.containsKey(KeyConst.REPORT_USER_DEFAULT_LG.toString())) {
      return defaultValues.get(KeyConst.REPORT_USER_DEFAULT_LG
          .toString());
    } else {
      if (paramName.startsWith("salesPerson") &&
          defaultValues.containsKey(KeyConst.REPORT_USER_DEFAULT_SALESPERSON
              .toString())) {
        return defaultValues.get(KeyConst.REPORT_USER_DEFAULT_SALESPERSON
            .toString());
      } else {
        if (paramName.startsWith("dateRange1") &&
            defaultValues.containsKey(KeyConst.REPORT_USER_DEFAULT_DATE_RANGE
                .toString())) {
          return defaultValues.get(KeyConst.REPORT_USER_DEFAULT_DATE_RANGE.toString());

        }
      }
    }
    return null;
  }
}
