/*
 * Contract for building export rows from an argument map and location group IDs, plus describing
 * text.
 */
package com.dortevia.importexport;

import com.peldatec.util.StringRowData;

import java.util.List;
import java.util.Map;

public interface IExport {

    public List<StringRowData> exportData( Map args, Integer[] locGrpIDs );
    public String getExportInstructionFile();
    public String getDefaultExportFilename();
    public String getExportDescription();

}
