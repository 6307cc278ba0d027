/*
 * Contract for an importer that takes rows with an argument map, location group IDs and a
 * commitLine flag, and returns a boolean result or throws FBException. Each implementation also
 * gives an instruction file and a description.
 */
package com.dortevia.importexport;

import com.peldatec.common.exceptions.FBException;

import java.util.Map;

public interface IImport {

    /**
     * As interface fields these are implicitly public static final. All three hold the same text,
     * ending in two newlines.
     */
    final String ERROR_IMPORT_ALL =
    "The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, only some information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n";

    final String ERROR_IMPORT_REST =
        
    "The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, only some information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n";

    final String ERROR_IMPORT_ERRORS =
        
    "The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, only some information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n";

    
    /**
     * Rows is typed Object, so each implementation must cast it to the form it expects.
     */
    public boolean importData( Object rows, Map args, Integer[] locGrpIDs, boolean commitLine ) throws FBException;

    public String getImportInstructionFile( );

    public String getImportDescription( );

}
