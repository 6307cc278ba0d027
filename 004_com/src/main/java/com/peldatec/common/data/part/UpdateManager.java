package com.peldatec.common.data.part;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A utility class for Import Techniques. Using this class,
 * import data can be set, imported and their results after
 * import can be retrieved.
 * 
 */
public class UpdateManager
{

	
	
	
	private static final transient Log log=LogFactory.getLog( UpdateManager.class );
	private final String IMPORT_PREFIX = "Import";
	/**
	 * This list is built with flags false,false and is per instance; the range check and bean-name
	 * lookup use the static defaultListModel, built with true,true, so indexes from one list need
	 * not match the other.
	 */
	private DefaultListModel listModelMap = IEUtil.getImportExportList(IMPORT_PREFIX, false, false);
	/**
	 * The default import type is resolved by bean name against listModelMap, not by a fixed index.
	 */
	private int updateType = IEUtil.getIETypeIDByBeanName("ExportPartProductAndVendorPricing", listModelMap);
	private File dataFile = null;
	private String errorMessage = "";
	private int locationID = -1;
	private boolean pricingImportUpdate = true;
	private String xmlString = null;

	private List<StringRowData> rows = null;
	private EVEManager eveManager = null;
	private ListableBeanFactory beanFactory = null;

	// Statistics
	private int numOfEntries = 0;
	private int numOfMatching = 0;
	private int numOfUpdated = 0;
	private int numOfUnknown = 0;

	private boolean deleteImportedFile = true;

	/**
	 * Constructs a new UpdateManager with the
	 * given eveManager.
	 * @param eveManager The EVEManager to use.
	 */
	public UpdateManager(EVEManager eveManager)
	{
		this.eveManager = eveManager;
		String confName = "importExportConf.xml";
		this.beanFactory = new ClassPathXmlApplicationContext(confName);
	}

	/**
	 * Executes the import using the given parameters.
	 * Makes a remote call to the server for updating.
	 * @return true if the execute was successful; otherwise, false.
	 */
	public boolean execute()
	{
		// Needs rows or xmlString set by setDataFile; with neither, nothing is sent and the error
		// message is left unchanged.
		if (rows == null && xmlString == null)
		{
			log.fatal( "There is no data to process." );
			return false;
		}
		EVEvent event = eveManager.createRequest(
			"Part",
			"importPartInfo");
		try
		{
			if (rows != null)
			{
				// The rows are copied into an ArrayList before being added to the request.
				ArrayList<StringRowData> al = new ArrayList<StringRowData>(rows);
				event.addObject("Import Row Data", al);
			}
			else
			{
				// When rows is null the raw file text is sent under the same key, so the server
				// gets either a row list or a string.
				event.addObject("Import Row Data", xmlString);
			}
			event.add("Import Type", updateType);
			// Zero and negative IDs are left out of the request, so any value below 1 means all
			// locations.
			if (locationID > 0)
				event.add("Import LocationID", locationID);
			event.add("Import Pricing Update", pricingImportUpdate);
		}
		catch (Exception e)
		{
			setErrorMessage(e.getMessage());
			return false;
		}
		EVEvent response = eveManager.sendAndWait(event);
		// Any reply type other than 102 is treated as failure, and its error text is kept in
		// errorMessage.
		if (response.getMessageType() != 102)
		{
			String errorMessage = ErrorHandler.getJustTheErrorMessage(response);
			log.fatal( errorMessage );
			setErrorMessage(errorMessage);
			return false;
		}

		// The data file is deleted only after a successful reply, so a failed import leaves it on
		// disk.
		if (isDeleteImportedFile() && dataFile != null)
			dataFile.delete();
		return true;
	}

	/**
	 * Returns the EVEManager being used for import events.
	 * @return The EVEManager being used for eve calls.
	 */
	public EVEManager getEVEManager()
	{
		return eveManager;
	}

	/**
	 * Returns the currently set import type, an index
	 * into the list of import types.
	 * @return The import type.
	 */
	public int getUpdateType()
	{
		return updateType;
	}

	/**
	 * Sets the import type to the given updateType, an index
	 * into the list of import types.
	 * @param updateType The import type.
	 */
	public void setUpdateType(int updateType)
	{
		// getMaxImports() itself is accepted, allowing one past the last index; the message gives
		// the same inclusive bound.
		if (updateType < 0 || updateType > getMaxImports())
			throw new IllegalArgumentException(
				"importType must be between 0 and " + defaultListModel.size() + " inclusive.");
		this.updateType = updateType;
	}

	/**
	 * Returns the specified type as a bean name, matching the 
	 * importExportConf.xml. Returns an empty string if the
	 * list of import types has not been loaded.
	 * @param updateType The index of the import type to look for.
	 * @return The bean name of the import type.
	 */
	public String getUpdateTypeAsString(int updateType)
	{
		if (defaultListModel == null)
			return "";
		// Throws if updateType is outside the static list, since DefaultListModel.get checks the
		// index.
		String beanName = (String) defaultListModel.get(updateType);
		// Spaces are removed and the prefix added, e.g. "Cycle Count Data" becomes
		// "ImportCycleCountData".
		beanName = beanName.replaceAll(" ", "");
		beanName = IMPORT_PREFIX + beanName;
		return beanName;
	}

	/**
	 * Returns the data file import. If no data file has 
	 * been set or an error occurs while setting the file,
	 * null is returned.
	 * @return The data file, or null.
	 */
	public File getDataFile()
	{
		return dataFile;
	}

	/**
	 * Sets a new import data file to the be used.
	 * @param dataFile The data file to import.
	 * @return True if the dataFile was set correctly; otherwise, false.
	 */
	public boolean setDataFile(File dataFile)
	{
		try
		{
			// The type tests run against the current updateType, so setUpdateType must be called
			// before the file is set or the wrong reader is used.
			if (updateType == IEUtil.getIETypeIDByBeanName("ImportYahooShoppingCart", listModelMap))
			{
				rows = null;
				xmlString = Util.readFileToString(dataFile);
			}
			else if (updateType == IEUtil.getIETypeIDByBeanName("ImportMivaShoppingCart", listModelMap))
			{
				// This type is read as tab-delimited; other non-XML types are read as CSV.
				rows = CSVUtil.readDelimitedData(dataFile, '\t');
			}
			else
			{
				rows = CSVUtil.readCSVData(dataFile);
			}
			
		}
		catch (Exception e)
		{
			// On a read failure the file and rows are cleared, but an xmlString from an earlier
			// call is kept.
			this.dataFile = null;
			rows = null;
			setErrorMessage(e.getMessage());
			return false;
		}
		// With the system property "Commit each import line" set to true, stats are not computed
		// and keep their old values.
		Boolean commitEachLine = Boolean.parseBoolean(System.getProperty("Commit each import line", "false"));

		if (!commitEachLine)
		{
			calculateStats();
		}
		// dataFile is set only after a successful read, so getDataFile returns null after a
		// failure.
		this.dataFile = dataFile;
		return true;
	}

	/**
	 * Returns true if new data was set to be imported; 
	 * otherwise, false.
	 * @return true if new data was set to be imported.
	 */
	public boolean setDataFile()
	{
		try
		{
			// This overload reads the stored dataFile; the tab-delimited type is read as
			// tab-delimited and other non-XML types as CSV.
			if (updateType == IEUtil.getIETypeIDByBeanName("ImportMivaShoppingCart", listModelMap))
			{
				rows = CSVUtil.readDelimitedData(dataFile, '\t');
			}
			else if (updateType != IEUtil.getIETypeIDByBeanName("ImportYahooShoppingCart", listModelMap))
			{
				rows = CSVUtil.readCSVData(dataFile);
			}
			else
			{
				rows = null;
				xmlString = Util.readFileToString(dataFile);
			}
			
		}
		catch (Exception e)
		{
			dataFile = null;
			rows = null;
			setErrorMessage(e.getMessage());
			return false;
		}
		Boolean commitEachLine = Boolean.parseBoolean(System.getProperty("Commit each import line", "false"));

		if (!commitEachLine)
		{
			calculateStats();
		}
		return true;
	}

	/**
	 * Calculates the stats for the imported file. 
	 */
	private void calculateStats()
	{
		numOfMatching = 0;
		numOfUpdated = 0;
		numOfUnknown = 0;

		// With XML data rows is null, so every count is zero and hasStats() returns true.
		if (rows == null)
		{
			numOfEntries = 0;
			return;
		}
		numOfEntries = rows.size();
		String updateString = IEUtil.getIEBeanNameByTypeID(updateType, listModelMap);
		// Only these three bean names get per-row counts; for other types the counts stay zero
		// while numOfEntries is the row count, so hasStats() is false unless there are no rows.
		if (updateString.equals("ImportCycleCountData")) {
			// Column pairs are compared per row; cycle count and receiving compare columns 1 and
			// 2, picking compares 3 and 4.
			calcStatsCompareStrings(1, 2);
		} else if (updateString.equals("ImportPickingData")) {
			calcStatsCompareStrings(3, 4);
		} else if (updateString.equals("ImportReceivingData")) {
			calcStatsCompareStrings(1, 2);
		}
	}
	
	/**
	 * Compares two columns to see if they equal each other
	 * and update the count accordingly.
	 * @param col1 The first column to compare.
	 * @param col2 The second column to compare.
	 */
	private void calcStatsCompareStrings(int col1, int col2)
	{
		for (StringRowData row1 : rows)
		{
			StringRowData row = (StringRowData) row1;
			int numOfStrings = row.size();
			// Rows too short to hold both columns are counted as unknown.
			if (col1 >= numOfStrings || col2 >= numOfStrings)
			{
				// Unknown entry. 
				numOfUnknown ++;
				continue;
			}
			// An empty second column counts as an update, not as a match.
			if (row.get(col2) == null || row.get(col2).length() == 0)
			{
				// This will be updated
				numOfUpdated++;
				continue;
			}
			if (row.get(col2).equals(row.get(col1)))
			{
				// Matching entry
				numOfMatching++;
				continue;
			}
			// Updated entry
			numOfUpdated++;
		}
	}

	/**
	 * Returns the latest error message if an error occured; 
	 * otherwise, an empty string is returned.
	 * @return The latest error message.
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Sets the error message.
	 * @param errorMessage The error message.
	 */
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns the instruction file for the currently set
	 * import type.
	 * @return The instruction file filename, or an 
	 * empty string if no instruction file is available.
	 */
	public String getInstructionFilename()
	{
		String beanName = IEUtil.getIEBeanNameByTypeID(updateType, listModelMap);
		if (beanName.equals(""))
		   return "";
		IImport importImpl = (IImport) beanFactory.getBean(beanName);
		String htmlInstructionFile = importImpl.getImportInstructionFile();
		return htmlInstructionFile;
	}

   /**
	* Returns the description for the passed import type.
	* @return The import description, or an 
	* empty string if no import type is available.
	*/
	public String getDescription(int type)
	{
		if (type < 0) return "";
	   String beanName = getUpdateTypeAsString(type);
	   if (beanName.equals(""))
	      return "";
	   IImport importImpl = (IImport) beanFactory.getBean(beanName);
	   String descText = importImpl.getImportDescription();
	   return descText;
	}
	
	/**
	 * Returns the number of entries to be imported.
	 * @return The number of entries to be imported.
	 */
	public int getNumOfEntries()
	{
		return numOfEntries;
	}

	/**
	 * Returns the number of entries to be imported into the system
	 * that already match. The system information does match the
	 * imported information.
	 * @return The number of entries that already match.
	 * The system information does match the
	 * imported information.
	 */
	public int getNumOfMatching()
	{
		return numOfMatching;
	}

	/**
	 * Returns the number of entries to be imported into the system that
	 * do not already match. The system information does not match the
	 * imported information.
	 * @return The number of entries to be imported into the system that
	 * do not already match. The system information does not match the
	 * imported information.
	 */
	public int getNumOfUpdated()
	{
		return numOfUpdated;
	}

	/**
	 * Returns the number of entries to be imported into the system
	 * that are unknown.
	 * @return The number of entries to be imported into the system
	 * that are unknown.
	 */
	public int getNumOfUnknown()
	{
		return numOfUnknown;
	}

	/**
	 * Returns true, if the currently set import data has
	 * been processed ; otherwise, returns false.
	 * @return true, if the statistics on the imported data 
	 * have been calculated; otherwise, returns false.
	 */
	public boolean hasStats()
	{
		// Holds whenever every row falls into one of the three counts, which
		// calcStatsCompareStrings ensures for the types it handles.
		return numOfMatching + numOfUpdated + numOfUnknown == numOfEntries;
	}

	/**
	 * Returns the ID for the location you wish to import. 
	 * If all locations are to be imported -1 is returned.
	 * @return The ID for the location to be imported, or
	 * -1 if all locations.
	 */
	public int getLocationID()
	{
		return locationID;
	}

	/**
	 * Sets the location ID to import. If all locations are
	 * to be import, specify -1 or a number less than 0.
	 * @param locationID The ID of the location to import. -1 if
	 * all locations are to be imported.
	 */
	public void setLocationID(int locationID)
	{
		this.locationID = locationID;
	}

	/**
	 * Returns true if the imported file should be
	 * deleted after execute is called; otherwise, returns false.
	 * @return true if the imported file should be
	 * deleted after execute is called; otherwise, returns false.
	 */
	public boolean isDeleteImportedFile()
	{
		return deleteImportedFile;
	}

	/**
	 * Sets whether the imported file should be delete 
	 * after execute is called.
	 * @param deleteImportedFile Whether the file should be 
	 * deleted on execution. Default is true.
	 */
	public void setDeleteImportedFile(boolean deleteImportedFile)
	{
		this.deleteImportedFile = deleteImportedFile;
	}

	public void setPricingImportUpdate(boolean pricingImportUpdate)
	{
		this.pricingImportUpdate = pricingImportUpdate;
	}

	public boolean isPricingImportUpdate()
	{
		return pricingImportUpdate;
	}

	public DefaultListModel getTypes()
	{
		if (defaultListModel == null) {
			// The list is static and loaded once, then shared by all instances.
			defaultListModel = IEUtil.getImportExportList(IMPORT_PREFIX, true, true);
		}
		return defaultListModel;
	}

	private static DefaultListModel defaultListModel = null;
	public int getMaxImports()
	{
		if (defaultListModel == null) {
			defaultListModel = IEUtil.getImportExportList(IMPORT_PREFIX, true, true);
		}
		return defaultListModel.size();
	}

}
