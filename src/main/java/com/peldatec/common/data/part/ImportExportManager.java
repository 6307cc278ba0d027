/*
 * Gives import and export code its instruction file, type, error reporting and event manager.
 */
package com.peldatec.common.data.part;

import com.peldatec.client.common.EVEManager;

public interface ImportExportManager {

	String getInstructionFilename();

	void setErrorMessage(String errorMessage);

	EVEManager getEveManager();

	String getType();

}
