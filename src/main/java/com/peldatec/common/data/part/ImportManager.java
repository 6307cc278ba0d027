package com.peldatec.common.data.part;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.AccessRights;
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
import com.peldatec.eve.event.MesgConst;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;

/**
 * Loads rows from a data file and sends them to the server as an import of the selected type.
 */
public class ImportManager implements ImportExportManager {

  private DefaultListModel<String> defaultListModel;
  private final String IMPORT_PREFIX = "Import";
  private String type = "ExportPartProductAndVendorPricing";
  private File dataFile;
  private String errorMessage = "";
  private String xmlString;
  private List<StringRowData> rows;
  private EVEManager eveManager;
  private Map<String, String> importBeanMap;
  private String filename;
  private int numOfEntries;
  private boolean deleteImportedFile = true;

  public ImportManager(EVEManager eveManager) {
    this.eveManager = eveManager;
    importBeanMap = IEUtil.getIEBeanList(IMPORT_PREFIX, false, false);
  }

  /** Executes the import */
  @SuppressWarnings("unchecked")
  public boolean execute() {

    if (rows == null && xmlString == null) {
      FBLogger.error("There is no data to process.");
      return false;
    }

    // Create an event, set the parameters and send it.
    EVEvent request = eveManager.createRequest(MethodConst.IMPORT_PART_INFO);
    if (rows != null) {
      // Sends a copy of the rows, so the list sent is an ArrayList whatever list type was read.
      ArrayList<StringRowData> al = new ArrayList<>(rows);
      request.addRawObject("Import Row Data", al);
    } else {
      request.addRawObject("Import Row Data", xmlString);
    }
    request.add("Import Type", type);
    EVEvent response = eveManager.sendAndWait(request);

    // if there is a problem then display it to the user.
    if (response.getMessageType() != MesgConst.MSG_RESPONSE) {
      String errorMessage = ErrorHandler.getJustTheErrorMessage(response);
      FBLogger.error(errorMessage);
      setErrorMessage(errorMessage);
      return false;
    }

    if (deleteImportedFile && dataFile != null) {
      dataFile.delete();
    }

    return true;
  }

  /**
   * Returns the Import type as a string
   *
   * @return A bean Name
   */
  @Override
  public String getType() {
    return type;
  }

  /**
   * sets the Import type as a string Only uses the Name from the Import Type pulldown (not the
   * internal bean name).
   *
   * @param name the display name of the import type
   */
  public void setType(String name) {
    if (Util.isEmpty(name)) {
      throw new IllegalArgumentException("No import type selected.");
    }

    String beanName = getImportTypeAsString(name);
    if (this.filename == null || !Objects.equals(this.type, beanName)) {
      if (beanName.isEmpty()) {
        this.filename = "";
        return;
      }
      IExport exportImpl = getImportImpl(beanName);
      if (exportImpl == null) {
        return;
      }
      this.filename = exportImpl.getDefaultExportFilename();
      JFileChooser chooser = new JFileChooser();
      File defDir = chooser.getFileSystemView().getDefaultDirectory();
      try {
        this.filename = defDir.getCanonicalPath() + File.separator + this.filename;
      } catch (Exception e) {
        FBLogger.error("Cannot create the default import filename: " + this.filename, e);
      }
    }

    this.type = beanName;
  }

  /**
   * Takes in the index of the Import type in the list and returns the Internal Bean Name.
   *
   * @param importType
   * @return
   */
  public String getImportTypeAsString(int importType) {
    if (defaultListModel == null) {
      return "";
    }
    String beanName = defaultListModel.get(importType).toString();
    beanName = beanName.replaceAll(" ", "");
    beanName = IMPORT_PREFIX + beanName;

    return beanName;
  }

  /**
   * An empty name or one missing from the list gives "". A name not in the list gives index -1,
   * which throws in the index overload.
   */
  public String getImportTypeAsString(String importType) {
    if (defaultListModel == null || Util.isEmpty(importType)) {
      return "";
    }
    int index = defaultListModel.indexOf(importType);
    return getImportTypeAsString(index);
  }

  /**
   * Sets the data file to use for the import
   *
   * @param dataFile Contains the path to the data file.
   */
  public boolean setDataFile(File dataFile) {
    try {
      if ("ImportYahooShoppingCart".equals(type)) {
        xmlString = Util.readFileToString(dataFile);
        rows = null;
        numOfEntries = 0;
      } else {
        String name = dataFile.getName();
        if (Util.endsWithIgnoreCase(name, "txt") || Util.endsWithIgnoreCase(name, "csv")) {
          if ("ImportMivaShoppingCart".equals(type)) {
            rows = CSVUtil.readDelimitedData(dataFile, '\t');
          } else {
            rows = CSVUtil.readCSVData(dataFile);
          }
        } else {
          rows = CSVUtil.readXlsData(dataFile);
        }
        numOfEntries = rows.size();
      }
    } catch (IOException ioe) {
      FBLogger.error(ioe.getMessage(), ioe);
      // On failure the file and rows are cleared, but an xmlString from an earlier call is kept
      // and execute would still send it.
      this.dataFile = null;
      rows = null;
      setErrorMessage(ioe.getMessage());
      return false;
    } catch (IllegalArgumentException iae) {
      FBLogger.error(iae.getMessage(), iae);
      this.dataFile = null;
      rows = null;
      setErrorMessage(iae.getMessage());
      return false;
    }

    this.dataFile = dataFile;
    return true;
  }

  /**
   * Gets the default import filename.
   *
   * @return file name to be imported from
   */
  public String getFilename() {
    return filename;
  }

  /**
   * Sets the file name
   *
   * @param filename The name of the file
   */
  public void setFilename(String filename) {
    this.filename = filename;
  }

  /**
   * Retrieves the Error message from the event.
   *
   * @return The error message from the server
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * This method retrieves the filename for the instruction file from the importImpl. Returns an
   * empty string if no type is set or the importImpl cannot be found.
   *
   * @return
   */
  @Override
  public String getInstructionFilename() {
    if (Util.isEmpty(type)) {
      return "";
    }
    IImport importImpl = getImportImpl(type);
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

  @Override
  public EVEManager getEveManager() {
    return eveManager;
  }

  /**
   * Returns the list of imports available to the user
   *
   * @return list model of import names
   */
  public DefaultListModel<String> getTypes() {
    if (defaultListModel == null) {
      defaultListModel = IEUtil.getImportExportList(IMPORT_PREFIX, true, true);
      String moduleName = AccessRights.IMPORT_EXPORT_VIEW.getModule().getName();
      // Goes from the end so removing an entry does not shift the ones still to check. A type
      // stays only if the user holds the right "module-Name Import".
      for (int i = defaultListModel.getSize() - 1; i >= 0; i--) {
        String accessRight = moduleName + "-" + defaultListModel.get(i) + " Import";
        if (!AccessRights.hasAccess(accessRight)) {
          defaultListModel.remove(i);
        }
      }
    }
    return defaultListModel;
  }

  public int getMaxImports() {
    return getTypes().size();
  }

  /**
   * Returns the concrete import implementation given the internal bean name.
   *
   * @param beanName The internal bean name to use to create importImpl bean
   * @return implementation importImpl or null
   */
  public IEBaseImpl getImportImpl(String beanName) {
    String beanValue =  importBeanMap.get(beanName);

    try {
      Class<?> bean = Class.forName(beanValue);
      return (IEBaseImpl) bean.getConstructor().newInstance();
    } catch (ClassNotFoundException
        | NoSuchMethodException
        | InvocationTargetException
        | IllegalAccessException
        | InstantiationException e) {
      FBLogger.error("Cannot create the default import filename: " + beanName, e);

      return null;
    }
  }
}
