package com.dortevia.importexport.impl.location;

import com.peldatec.common.tables.defaultlocation.DefaultLocationRecord;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.PartTypeConst;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports and exports a part's default location within each location group. An empty location
 * removes the existing default.
 */
public class IEDefaultLocationImpl implements IImport, IExport {

    private final static String defaultExportFilename = "DefaultLocations.csv";
    private final static String exportDescription = "Export the Default Locations.";
    private final static String importDescription = "Import Default Locations.";
    private final static String exportInstructionFile = "/com/dortevia/importexport/impl/location/importDefaultLocation.html";
    private final static String importInstructionFile = "/com/dortevia/importexport/impl/location/importDefaultLocation.html";

    /**
     * Also the export header. Import reads columns by position, as part, location, then group, so
     * a header row does not reorder them.
     */
    public static final String[] defaultHeader = new String[]{"PartNum", "Location", "LocationGroup"};

    private final transient Log LOG = LogFactory.getLog(getClass());

    /**
     * Process the list of lines to an import file into the eve.
     *
     * @param module
     * @param data
     * @param defaults
     * @param objects
     * @return boolean
     * @throws FBException
     */
    public boolean importData(EVEModule module, Object data, HashMap defaults, Object[] objects, boolean commit) throws FBException {

        init(module);
        int lineNumber = 0;
        try {

            StringRowData header = null;
            if (!(data instanceof List)) throw new FBException(1505);
            List<StringRowData> rows = (List<StringRowData>) data;
            for (StringRowData rowItem : rows) {
                StringRowData row = rowItem;
                ++lineNumber;
                // determine if we have column names here instead.  if we do, then
                //	store it as header data

                if (lineNumber == 1) {
                    // A first cell of "PartID" marks the header row and it is skipped. A "PartNum"
                    // header falls through here and is skipped by the check below instead.
                    if (row.get(0).equalsIgnoreCase("PartID")) {
                        header = row;
                        continue;
                    }
                }
                if (header == null) header = new StringRowData(defaultHeader);
                // load up the columns names and values for this row
                row.setColumnNames(header);
                String partNum = row.get(0);
                String locationName = row.get(1);
                String locationGroupName = row.get(2);

                // Skips a first-row "PartNum" header (quoted or not) and rows where both group and
                // location are blank. A blank group with a location still fails the group lookup.
                if ((lineNumber == 1 && (partNum.equalsIgnoreCase("PartNum") || partNum.equalsIgnoreCase("\"PartNum\""))) || (locationGroupName.trim().isEmpty() && locationName.trim().isEmpty()))
                    continue;

                PartRecord partRec = IEUtil.partManager.findByNum(partNum);
                if (partRec == null) {
                    throw new FBException("Unknown Part Number: " + partNum);
                }

                LocationGroupRecord lgRec = IEUtil.locationGroupManager.findByName(locationGroupName);
                if (lgRec == null) {
                    throw new FBException("Unknown Location Group: " + locationGroupName);
                }
                // A blank location is allowed and leaves locID at 0. That means "no default", and
                // the existing record for this part and group is deleted.
                LocationRecord locRec = IEUtil.locationManager.findByNameLocGrpID(locationName, lgRec.getID());
                if (locRec == null && !locationName.trim().isEmpty()) {
                    throw new FBException("Unknown Location: " + locationName);
                }

                int locID = 0;
                if (locRec != null) {
                    locID = locRec.getID();
                }
                DefaultLocationRecord dlRecord = IEUtil.defaultLocationManager.findByPartLocationGroup(partRec.getID(), lgRec.getID());
                // Without an existing record and without a location, nothing is done. So importing
                // the same file again does not add duplicates.
                if (dlRecord == null) {
                    if (locID != 0) {
                        dlRecord = IEUtil.defaultLocationManager.getNewRecord();
                        dlRecord.setDefaultValues();
                        dlRecord.setPartID(partRec.getID());
                        dlRecord.setLocationGroupID(lgRec.getID());
                        dlRecord.setLocationID(locID);
                        module.save(dlRecord);
                    }
                } else {
                    if (locID == 0) {
                        // The delete is part of the same transaction, so a later failing row also
                        // undoes it through the rollback.
                        dlRecord.delete();    // delete it if there is no location specified
                    } else {
                        dlRecord.setLocationID(locID);
                        module.save(dlRecord);
                    }
                }
            }

            // commit all the changes
            module.commit();

            return true;

        } catch (Exception e) {
            module.rollback();
            FBException fbe = new FBException(e, LOG);


            fbe.setMessage("The following lines of the CSV import do not have the correct " +
                    "format or contain incompatible data. Due to these errors, no information was imported. " +
                    "Please make the appropriate changes to these lines and re-import the file.\n\n" +

                    e.getMessage() + "\nline Number: " + lineNumber);
            throw fbe;
        }
    }

    /**
     * Exports Default Location Information
     *
     * @param module
     * @param defaults
     * @param objects
     * @return List
     */
    public List exportData(EVEModule module, HashMap defaults, Object[] objects) {

        init(module);
        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
        try {
            // create the header row and add to the export buffer
            StringRowData header = new StringRowData(defaultHeader);
            exportedData.add(header);
            SelectHelper helper = new SelectHelper(module.getDBManager(), "Part");

            helper.addAlias("Part.num", "partNum");
            helper.addAlias("Location.name", "locationName");
            helper.addAlias("LocationGroup.name", "locationGroupName");

            helper.addLeftJoin("DefaultLocation", "PartID", "Part.ID");
            helper.addLeftJoin("Location", "ID", "DefaultLocation.LocationID");
            helper.addLeftJoin("LocationGroup", "ID", "DefaultLocation.LocationGroupID");

            //Filter out non-inventory type parts.
            helper.andFilter("Part.typeID", PartTypeConst.INVENTORY.getId());

            ResultSet rs = helper.runSelect();
            while (rs.next()) {
                String partNum = rs.getString("partNum");
                String locationName = rs.getString("locationName");
                String locationGroupName = rs.getString("locationGroupName");

                StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);    // initialize for writing

                // put the values to the column for the particular individual row
                row.set("PartNum", partNum);
                // The group is only written when a location is present, so rows without a default
                // come back blank and are skipped on re-import.
                if (locationName != null) {
                    row.set("Location", locationName);
                    row.set("LocationGroup", locationGroupName);
                }
                exportedData.add(row);
            }


        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        return exportedData;
    }

    /**
     * Returns the default export filename.
     *
     * @return String
     */
    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    /**
     * Returns the description of what information will be exported.
     *
     * @return String
     */
    public String getExportDescription() {
        return exportDescription;
    }

    /**
     * Returns the description of what information will be imported.
     *
     * @return String
     */
    public String getImportDescription() {
        return importDescription;
    }

    /**
     * Returns the filename of the html file containing instructions
     * on how to use this import/export utility
     *
     * @return String
     */
    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    /**
     * Returns the filename of the html file containing instructions
     * on how to use this import/export utility
     *
     * @return String
     */
    public String getImportInstructionFile() {
        return importInstructionFile;
    }

    private void init(EVEModule module) {

        IEUtil.init(module);
    }


}
