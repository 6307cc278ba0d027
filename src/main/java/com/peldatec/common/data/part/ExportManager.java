package com.peldatec.common.data.part;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Manages the export process: builds the export request, sends it to the
 * server and writes the returned data to the chosen file.
 */
public class ExportManager implements ImportExportManager
{
    // List of export types.
    private static DefaultListModel<String> defaultListModel;

    /** A String prefix to all export class names */
    private final String EXPORT_PREFIX = "Export";

    /** A boolean flag to set or get whether we export all parts or only certain vendor parts */
    private boolean includeAllParts = true;
    /** A boolean flag to set or get whether we should include inactive parts in the export */
    private boolean includeInactiveParts = true;
    /** A boolean flag to set or get whether we include custom field values in the export */
    private boolean includeCustomFields = true;
    /** A List to maintain the vendors that we are exporting */
    @SuppressWarnings("rawtypes")
    private ArrayList vendors = new ArrayList();

    /** The index of the export data type */
    private int type;

    /** A String to hold the export filename */
    private String filename;

    /** A File object that contains the export filename */
    private File file;

    /** Holds the last error message */
    private String errorMessage = "";

    private int[] poIds = new int[0];

    private int[] soIds = new int[0];

    private int[] shipIds = new int[0];

    private int[] bomIds = new int[0];

    private int[] partIds = new int[0];

    private EVEManager eveManager;

    private Map<String, String> exportBeanMap;

    public ExportManager(EVEManager eveManager)
    {
        this.eveManager = eveManager;
        exportBeanMap = IEUtil.getIEBeanList(EXPORT_PREFIX, false, false);
    }

    /**
     * This is where the whole work of export happens.<br>
     * It sends a <code>MethodConst.EXPORT_PART_INFO</code> to the server which waits for the response.
     * <Ul>
     * <li>If there are any error response it sets the error message and returns false.
     * <li>Otherwise:
     * <ol>
     * <li>If the filename specified in this export manager is an excel/or excelX then use Apache POI to export this file.
     * <li>If the file is of any other type (say .txt etc..) write it in simple text format
     * </ol>
     * <li>The file specified is created if needed and the exported data is written to it
     * </ul>
     * 
     */
    public boolean execute()
    {
        // The file and any missing parent directories are created before the server is asked, so a
        // bad path fails fast without a round trip. An existing file skips this block and is
        // overwritten below.
        if (!file.exists())
        {
            try
            {
                // The directory is everything before the last File.separator. A bare name with no
                // separator has no directory to create.
                int sepIndex = filename.lastIndexOf(File.separator);
                String path = filename.substring(0, Math.max(sepIndex, 0));
                File dir = new File(path);
                if (sepIndex >= 0 && !dir.exists())
                    if (!dir.mkdirs())
                    {
                        setErrorMessage("Unable to create filepath: " + path);
                        return false;
                    }
                if (!file.createNewFile())
                {
                    setErrorMessage("Unable to create the file: " + filename);
                    return false;
                }
            }
            catch (IOException e)
            {
                FBLogger.error(e.getMessage(), e);
                setErrorMessage(e.getMessage());
                return false;
            }

            // canWrite is checked only for a file created here; an existing file is not checked
            // until the writer opens it.
            if (!file.canWrite())
            {
                setErrorMessage("Unable to write to file: " + filename);
                return false;
            }
        }

        EVEvent request = eveManager.createRequest(MethodConst.EXPORT_PART_INFO);
        request.add(KeyConst.INCLUDE_INACTIVE_PARTS, Boolean.valueOf(includeInactiveParts));
        request.add(KeyConst.INCLUDE_ALL_PARTS, Boolean.valueOf(includeAllParts));
        request.add(KeyConst.INCLUDE_CUSTOM_FIELDS, Boolean.valueOf(includeCustomFields));
        request.addObject(KeyConst.VENDOR_LIST, getVendors());

        request.add(KeyConst.EXPORT_TYPE, type);

        // Each id array is sent only when non-empty, so the defaults of new int[0] leave the key
        // out of the request entirely. A setter given null instead of an empty array throws
        // NullPointerException here.
        if (poIds.length > 0)
        {
            request.add("po ID", poIds);
        }
        if (soIds.length > 0)
        {
            request.add("soID", soIds);
        }
        if (shipIds.length > 0)
        {
            request.add("shipID", shipIds);
        }
        if (bomIds.length > 0)
        {
            request.add(KeyConst.BOM_ID, bomIds);
        }
        if (partIds.length > 0)
        {
            request.add(KeyConst.PART_IDS, partIds);
        }

        EVEvent response = eveManager.sendAndWait(request);

        // 102 is the server's success result type
        if (response.getMessageType() != MesgConst.MSG_RESPONSE)
        {
            String errorMessage = ErrorHandler.getJustTheErrorMessage(response);
            FBLogger.error(errorMessage);
            setErrorMessage(errorMessage);
            return false;
        }

        List<StringRowData> exportedData = response.getList(KeyConst.EXPORT_DATA, StringRowData.class);

        // Both ".xls" and ".xlsx" are written as an XSSF workbook, so a ".xls" file holds the
        // newer xlsx format despite its extension. The check is case-sensitive, so ".XLSX" goes to
        // the text branch.
        if (filename.endsWith(".xls") || filename.endsWith(".xlsx"))
        {
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("export");

            // Row and cell indexes follow the list order: item 0 of exportedData becomes the first
            // sheet row, and string i becomes column i. Every value is stored as a text cell, even
            // numbers.
            for (int rowNum = 0; rowNum < exportedData.size(); rowNum++)
            {
                StringRowData rowData = exportedData.get(rowNum);
                XSSFRow xssfRow = sheet.createRow(rowNum);

                List<String> strings = rowData.getStrings();
                for (int i = 0; i < strings.size(); i++)
                {
                    String value = strings.get(i);
                    Cell cell = xssfRow.createCell(i);
                    cell.setCellValue(value);
                }
            }

            try
            {
                // An IOException while writing the workbook sets the error message and execute
                // returns false.
                try (FileOutputStream fos = new FileOutputStream(file))
                {
                    workbook.write(fos);
                }
            }
            catch (IOException e)
            {
                FBLogger.error(e.getMessage(), e);
                setErrorMessage(e.getMessage());
                return false;
            }

        }
        else
        {

            // Each row is written with StringRowData.toString followed by the platform line
            // separator.
            try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(file)))
            {
                for (StringRowData rowData : exportedData)
                {
                    bufWriter.write(rowData.toString());
                    bufWriter.newLine();
                }
            }
            catch (IOException e)
            {
                FBLogger.error(e.getMessage(), e);
                setErrorMessage(e.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * @return the bean name of the selected export type
     */
    @Override
    public String getType()
    {
        return getExportTypeAsString(type);
    }

    /**
     * Sets the type from the passed in name. The type is the index of passed in
     * name from <code>defaultListModel</code><br>
     * Sets the filename with the default filename of this export type
     * 
     * @see IEBaseImpl#getDefaultExportFilename()
     */
    public void setType(String name)
    {
        if (Util.isEmpty(name))
            throw new IllegalArgumentException("No export type selected.");

        String beanName = getExportTypeAsString(name);
        // type is the position of the name in the shared list model; an unknown name gives -1.
        int typeId = defaultListModel.indexOf(name);
        // Reselecting the current type keeps the filename already set, so a path chosen by the
        // user is not replaced by the default.
        if (filename != null && type == typeId)
            return;
        // The filename is cleared when no bean name is found; type is left unchanged.
        if (Util.isEmpty(beanName))
        {
            filename = "";
            return;
        }

        // If the implementation cannot be created, both filename and type keep their old values.
        IExport exportImpl = getExportImpl(beanName);
        if (exportImpl == null)
            return;
        filename = exportImpl.getDefaultExportFilename();

        // The default filename is placed in the user's default directory as reported by the Swing
        // file chooser's file system view.
        JFileChooser chooser = new JFileChooser();
        File defDir = chooser.getFileSystemView().getDefaultDirectory();
        try
        {
            filename = defDir.getCanonicalPath() + File.separator + filename;
        }
        catch (IOException e2)
        {
            FBLogger.error("Cannot create the default export filename: " + filename, e2);
            return;
        }
        // type is updated only after the filename has been built, so a failure above leaves the
        // previous type in place.
        type = typeId;
    }

    /**
     * The bean name is "Export" plus the list entry with its spaces removed, for example "Part
     * Vendor" gives "ExportPartVendor". An index of -1 or out of range makes get throw.
     */
    public String getExportTypeAsString(int type)
    {
        if (defaultListModel == null)
            return "";
        String beanName = defaultListModel.get(type);
        beanName = beanName.replaceAll(" ", "");
        // This literal matches EXPORT_PREFIX, which is also the prefix used to build
        // exportBeanMap.
        beanName = "Export" + beanName;
        return beanName;
    }

    public String getExportTypeAsString(String name)
    {
        if (defaultListModel == null)
            return "";

        return getExportTypeAsString(defaultListModel.indexOf(name));
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String _filename)
    {
        // File and filename are set together so execute sees the same path in both. setType
        // changes filename but not file.
        file = new File(_filename);
        filename = _filename;
    }

    public File getFile()
    {
        return file;
    }

    public void setIncludeCustomFields(boolean _includeCustomFields)
    {
        includeCustomFields = _includeCustomFields;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String message)
    {
        errorMessage = message;
    }

    public void setIncludeAllParts(boolean _includeAllParts)
    {
        includeAllParts = _includeAllParts;
    }

    @SuppressWarnings("rawtypes")
    public void setVendors(ArrayList list)
    {
        vendors = list;
    }

    @SuppressWarnings("rawtypes")
    public ArrayList getVendors()
    {
        return vendors;
    }

    @Override
    public String getInstructionFilename()
    {
        // This uses the stored type index, unlike getDescription, which looks the type up by its
        // list name.
        String beanName = getExportTypeAsString(type);
        if (Util.isEmpty(beanName))
            return "";

        IExport exportImpl = getExportImpl(beanName);
        if (exportImpl == null)
            return "";

        return exportImpl.getExportInstructionFile();
    }

    public String getDescription(String name)
    {
        String beanName = getExportTypeAsString(name);
        if (Util.isEmpty(beanName))
            return "";

        IExport exportImpl = getExportImpl(beanName);
        if (exportImpl == null)
            return "";

        return exportImpl.getExportDescription();
    }

    public void setPoIds(int[] poIds)
    {
        this.poIds = poIds;
    }

    public void setBomIds(int[] bomIds)
    {
        this.bomIds = bomIds;
    }

    public void setPartIds(int[] partIds)
    {
        this.partIds = partIds;
    }

    @Override
    public EVEManager getEveManager()
    {
        return eveManager;
    }

    public void setEveManager(EVEManager eveManager)
    {
        this.eveManager = eveManager;
    }

    public void setSoIds(int[] soIds)
    {
        this.soIds = soIds;
    }

    public void setShipIds(int[] shipIds)
    {
        this.shipIds = shipIds;
    }

    public void setIncludeInactiveParts(boolean _includeInactiveParts)
    {
        includeInactiveParts = _includeInactiveParts;
    }

    /**
     * The type list is static and loaded lazily on first call, so all instances share it. Until
     * some instance calls this, the name lookups return "" and setType has no list to search.
     */
    public DefaultListModel<String> getTypes()
    {
        if (defaultListModel == null)
            defaultListModel = IEUtil.getImportExportList(EXPORT_PREFIX, true, true);

        return defaultListModel;
    }

    public int getMaxExports()
    {
        return getTypes().size();
    }

    /**
     * A new instance is created on every call through the public no-argument constructor of the
     * class mapped to beanName. An unmapped name passes null to Class.forName, which throws
     * NullPointerException; that is not caught here.
     */
    public IEBaseImpl getExportImpl(String beanName)
    {
        String beanValue = exportBeanMap.get(beanName);
        try
        {
            Class<?> bean = Class.forName(beanValue);
            return (IEBaseImpl) bean.getConstructor().newInstance();
        }
        catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e2)
        {
            FBLogger.error("Cannot create the default export filename: " + filename, e2);
            return null;
        }
    }
}
