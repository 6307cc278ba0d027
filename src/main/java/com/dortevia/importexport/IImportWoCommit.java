/*
 * Stand-alone importData contract with an extra ignoreLot flag; it does not extend IImport.
 */
package com.dortevia.importexport;

import com.peldatec.common.exceptions.FBException;

import java.util.Map;

public interface IImportWoCommit {

    public boolean importData( Object rows, Map args, Integer[] locGrpIDs, boolean commitLine, boolean ignoreLot ) throws FBException;

}
