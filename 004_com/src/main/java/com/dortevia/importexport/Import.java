/*
 * Runs an import by looking up an IImport bean in IEUtil's bean factory, by name or by its index
 * in the Import list. The bean receives the rows, args, location group IDs and the
 * commit-each-line setting read from system properties. Each importData call also resets three
 * public error-message fields. They hold one shared text when lines are not committed one by one,
 * and three distinct texts when they are.
 */
package com.dortevia.importexport;

import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.DBManager;
import com.dortevia.importexport.impl.IEUtil;

import java.util.HashMap;

import javax.swing.DefaultListModel;

import org.springframework.beans.BeansException;

public class Import
{
	/**
	 * These fields start with the all-or-nothing text and are overwritten by every importData
	 * call, so a reader sees the values set by the most recent call.
	 */
	public String ERROR_IMPORT_ALL =
			"The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n";
	public String ERROR_IMPORT_REST =
			ERROR_IMPORT_ALL;
	public String ERROR_IMPORT_ERRORS =
			ERROR_IMPORT_ALL;
	private DBManager dbManager;
	private EVEModule eveModule;
	private DefaultListModel defaultListModel = null;

	/**
	 * dbManager is kept for reading system properties, and IEUtil.init runs before the Import list
	 * is fetched.
	 */
	public Import(EVEModule eveModule)
	{
		this.eveModule = eveModule;
		dbManager = eveModule.getDBManager();
		IEUtil.init(eveModule);
		defaultListModel = IEUtil.getImportExportList("Import", false, false);
	}

	public String getImportTypeAsString(int type)
	{
		if (defaultListModel == null) return "";
		return (String) defaultListModel.get(type);
	}

	// type is the import bean name, rows the data to import, args misc arguments.
	public boolean importData(String type, Object rows, HashMap args, Object[] locGrpIDs) throws FBException
	{
		try
		{
			boolean commitEachLine = SysPropertiesManager.getInstance(dbManager).getBooleanSysProperty("Commit each import line");
			// The separate texts for stopped imports and for skipped erroneous lines are set only
			// when the bean is told to commit each line.
			if (commitEachLine)
			/* The separate unique strings are for the commit each import line property. This way, the user is
			informed correctly about the current import. */
			{
				ERROR_IMPORT_ALL =
						"The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n";
				ERROR_IMPORT_REST =
						"The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors the import stopped importing. Please make the appropriate changes to these lines and re-import everything from the erroneous line and down.\n\n";
				ERROR_IMPORT_ERRORS =
						"The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, these lines were not imported. Please make the appropriate changes to these lines and re-import only the erroneous lines.\n\n";
			}
			else
			{
				ERROR_IMPORT_ALL =
						"The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n";
				ERROR_IMPORT_REST =
						ERROR_IMPORT_ALL;
				ERROR_IMPORT_ERRORS =
						ERROR_IMPORT_ALL;
			}

			// A bean name that cannot be resolved raises a BeansException, which is rethrown below
			// as FBException with a generic message.
			IImport importImpl = (IImport) IEUtil.beanFactory.getBean(type);

			return importImpl.importData(eveModule, rows, args, locGrpIDs, commitEachLine);
		}
		catch (BeansException e)
		{
			e.printStackTrace();
			String errorMessage = "Tried to execute an update with a bad update type.";

			throw new FBException(errorMessage);
		}
	}

	/**
	 * Maps the index through getImportTypeAsString; an index outside the list throws
	 * ArrayIndexOutOfBoundsException before any bean lookup.
	 */
	public boolean importData(int type, Object rows, HashMap args, Object[] locGrpIDs) throws FBException
	{
		String beanName = getImportTypeAsString(type);
		return importData(beanName, rows, args, locGrpIDs);
	}
}
