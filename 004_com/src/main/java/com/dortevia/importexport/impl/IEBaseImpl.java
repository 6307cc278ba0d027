package com.dortevia.importexport.impl;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base abstract class for Impl classes.  Contains some commonly used methods such
 * as importData, exportData, etc.
 */
public abstract  class IEBaseImpl
              implements IExport, IImport, IImportWoCommit
{
	/**
	 * Set by setupRows: 1 when the data brought its own header row, 0 when the default header was
	 * inserted. It is shown as "Line Number" in import failure messages and is kept per instance,
	 * not per call.
	 */
	protected int lineNumber = 0;
	private String defaultFilename = "Change Me";
	private String exportDescription = "Change Me";
	private String importDescription = "Change Me";
	private String exportInstructionFilename = "Change Me";
	private String importInstructionFilename = "Change Me";
	private Logger logger = Logger.getLogger(IEBaseImpl.class.getName());

	/**
	 * Constructor for each implementation class to call.
	 * Sets values of protected members.
	 */
	protected IEBaseImpl(String defaultFilename, String exportDescription, String importDescription,
		String exportInstructionFilename, String importInstructionFilename)
	{
		this.defaultFilename = defaultFilename;
		this.exportDescription = exportDescription;
		this.importDescription = importDescription;
		this.exportInstructionFilename = exportInstructionFilename;
		this.importInstructionFilename = importInstructionFilename;
	}

	/**
	 * Constructor for each implementation class to call, uses same HTML instruction for
	 * import and export.
	 *
	 * Sets values of protected members.
	 */
	protected IEBaseImpl(String defaultFilename, String exportDescription, String importDescription, String instructionFilename)
	{
		this.defaultFilename = defaultFilename;
		this.exportDescription = exportDescription;
		this.importDescription = importDescription;
		this.exportInstructionFilename = instructionFilename;
		this.importInstructionFilename = instructionFilename;
	}

	/**
	 * Exports data according to the doExport method
	 */
	public List exportData(EVEModule eveModule, HashMap args, Object [] locGrpIDs)
	{
		// IEUtil must be initialised for this module before doExport uses its managers.
		init(eveModule);
		return doExport(eveModule, args, locGrpIDs);
	}

	/**
	 * Calls importData with commit set to true by default.
	 */
	public boolean importData(EVEModule eveModule, Object data, HashMap args,
		Object [] locGrpIDs, boolean commitEachLine)
		throws FBException
	{
		return importData(eveModule, data, args, locGrpIDs, commitEachLine, true);
	}

	/**
	 * Template for importData.  Initializes data, calls to doImport, catches exceptions
	 * pertaining to the import function.
	 */
	public boolean importData(EVEModule eveModule, Object data, HashMap args,
		Object [] locGrpIDs, boolean commitEachLine, boolean commit)
		throws FBException
	{
		// Initialise IEUtil before doImport so its managers refer to this module.
		init(eveModule);
		boolean importSuccess;
		try	{
			importSuccess = doImport(eveModule, data, args, locGrpIDs, commitEachLine);
		} catch (Exception e)	{
			// Roll back before rethrowing so no rows from a partly finished import remain,
			// matching the message that nothing was imported.
			eveModule.rollback();
			FBException fbe = new FBException(e);
			logger.log(Level.SEVERE, e.getMessage(), e);
			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain " +
				"incompatible data. Due to these errors, no information was imported. Please make the appropriate changes " +
				"to these lines and re-import the file.\n\n" + e.getMessage() + "\nLine Number: " + lineNumber);
			throw fbe;
		} catch (ExceptionMainFree e)	{
			eveModule.rollback();
			FBException fbe = new FBException();
			logger.log(Level.SEVERE, e.getMessage(), e);
			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain " +
				"incompatible data. Due to these errors, no information was imported. Please make the appropriate changes " +
				"to these lines and re-import the file.\n\n" + e.getMsgErr() + "\nLine Number: " + lineNumber);
			throw fbe;
		}

		// With commit false the caller owns the transaction and must commit it. postCommit then
		// never runs here.
		if (commit){
			eveModule.getTransactionManager().commit();
			postCommit(eveModule);
		}

		return importSuccess;
	}

	/**
	 * Hook for subclasses. It runs only after a successful commit made by importData.
	 */
	protected void postCommit(EVEModule eveModule) {
		// no operation
	}

	/* Methods contained in derived classes */
	protected abstract List doExport(EVEModule eveModule, HashMap args, Object [] locGrpIDs);
	/**
	 * Implementations may throw anything. importData rolls back and rethrows every failure as an
	 * FBException carrying the CSV error message.
	 */
	protected abstract boolean doImport(EVEModule eveModule, Object data, HashMap args,
		Object [] locGrpIDs, boolean commitEachLine) throws FBException;

	/**
	 * Gets default filename for export.
	 */
	public String getDefaultExportFilename()
	{
		return defaultFilename;
	}

	/**
	 * Gets export description.
	 */
	public String getExportDescription()
	{
		return exportDescription;
	}

	/**
	 * Gets html filename containing export instructions.
	 */
	public String getExportInstructionFile()
	{
		return exportInstructionFilename;
	}

	/**
	 * Gets import description.
	 */
	public String getImportDescription()
	{
		return importDescription;
	}

	/**
	 * Gets html filename containing import instructions.
	 */
	public String getImportInstructionFile()
	{
		return importInstructionFilename;
	}

	/* Initializes IEUtil for the module. */
	protected void init(EVEModule eveModule)
	{
		IEUtil.init(eveModule);
	}

	/*
	 * Treats the data as a list of rows.  If the first column of the first row does not
	 * match testString, the default header is inserted at the beginning of the rows.
	 */
	protected List<StringRowData> setupRows(Object data, String testString, String[] defaultHeader)
		throws FBException
	{
		List<StringRowData> rows;
		StringRowData row;
		try	{
			// Data that is not a List fails with error 1505. An empty list is returned unchanged
			// and lineNumber is not touched.
			rows	= (List) data;
			if (rows.size() == 0)
				return rows;
			row = rows.get(0);
		} catch (ClassCastException e)	{
			throw new FBException(1505);
		}

		lineNumber = 1;
		// Only the first column of the first row is compared, ignoring case. On a mismatch the
		// default header is added at index 0 of the caller's list itself, so that list must accept
		// inserts.
		if (!row.get(0).equalsIgnoreCase(testString)) {
			lineNumber = 0;
			StringRowData header = new StringRowData(defaultHeader);
			rows.add(0, header);
		}

		return rows;
	}
}
