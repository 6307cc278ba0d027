/*
 * Builds a CSV-style export of tags and their parts: a header row, then one row per tag fetched
 * for the given location groups. Each tag's part is looked up to fill in the part number and
 * whether the part is serialized. The shared header array fixes the column order for both the
 * export and the default header.
 */
package com.dortevia.importexport.impl.tag;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.inventory.TagFPO;
import com.dortevia.fbdata.part.PartFPO;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.impl.IEBaseImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@FishbowlExport(name = "ExportTagInformation")
public class IETagImpl extends IEBaseImpl {


    public static final String COL_TAG = "Tag";
    public static final String COL_PART_NUM = "PartNum";
    public static final String COL_HAS_SERIAL_NUM = "HasSerialNum";


    /**
     * Column order for the header and every data row; doExport and getDefaultHeader both build
     * from this array, so reordering it changes both.
     */
    public static final String[] defaultHeader = {COL_TAG, COL_PART_NUM, COL_HAS_SERIAL_NUM};


    // ------------ Private Fields ------------ //
    private static final String defaultFilename = "TagData.csv";
    private static final String exportDescription = "Export Tag/Part information.";
    private static final String instructionFilename = "/importexport/tag/exportTag.html";


    // ---------------------------- Constructor (4) ----------------------------- //
    public IETagImpl() {
        // defaultFilename, export.description, import.description, instructionFilename
        super(defaultFilename, exportDescription, "", instructionFilename);
    }

    // ---------------------------------- Import -------------------------------- //


    @Override
    /** {@inheritDoc} */
    protected boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {
        return false;
    }


    // ---------------------------------- Export -------------------------------- //


    /**
     * Method to export Tag/Part info for the given location groups.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
        List<StringRowData> exportedData = new ArrayList<>();

        // The header is added first so it is always row 0, even when no tags are found.
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);

        List<TagFPO> tags = getTagRepository().findAll(locGrpIDs);

        for ( TagFPO tagFPO: tags ){
            // Each tag triggers its own part lookup by the tag's part id.
            PartFPO partFpo = getPartRepository().findById(tagFPO.getPartId());

            StringRowData row = new StringRowData(new String[0]);
            // The empty row takes the header's column names so the set calls below can address
            // cells by name.
            row.setColumnNames(header);
            row.set(COL_TAG, Long.toString(tagFPO.getNum()));
            row.set(COL_PART_NUM, partFpo.getNum());
            // A serialized part is written as "Y", any other part as "N".
            row.set(COL_HAS_SERIAL_NUM, partFpo.isSerializedFlag() ? "Y" : "N");
            exportedData.add(row);
        }

        return exportedData;
    }


    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        // The same single header row is returned whether isImport is true or false.
        headerList.add(new StringRowData(defaultHeader));

        return headerList;
    }
}
