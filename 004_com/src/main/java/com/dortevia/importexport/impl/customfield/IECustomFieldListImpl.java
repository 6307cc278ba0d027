/*
 * Imports and exports custom lists and their items as rows with the columns Type, Name and
 * Description. A row whose Type is List names a list, and each following row of any other type is
 * an item of the last list seen, so row order carries the list-to-item link. Import updates lists
 * and items found by name or creates them, saves each through the EVEModule and commits once at
 * the end, rolling everything back on the first error. Export writes every list followed directly
 * by its items, the order the import expects.
 */
package com.dortevia.importexport.impl.customfield;

import com.peldatec.common.tables.customlist.CustomListRecord;
import com.peldatec.common.tables.customlistitem.CustomListItemRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IECustomFieldListImpl implements IImport, IExport
{
	private static final String defaultExportFilename = "CustomFieldLists.csv";
	private static final String exportDescription = "Export the Custom Field List definitions.";
	private static final String importDescription = "Import Custom Field List definitions.";

	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/customfield/importCustomFieldLists.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/customfield/importCustomFieldLists.html";

	private final transient Log log = LogFactory.getLog(getClass());

	/**
	 * Column order used for export and when the import file has no header row.
	 */
	public static final String[] defaultHeader = {"Type", "Name", "Description"};

	private void init(EVEModule eveModule)
	{
		IEUtil.init(eveModule);
	}

	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException
	{
		init(eveModule);    // initialize the manager "utility" objects

		int lineNumber = 0; //use to track line number in case import errors occur

		try
		{
			StringRowData header = null; //used to handle the case where no header is found
			// Declared outside the loop so it keeps the list from the latest List row while the
			// item rows after it are read.
			CustomListRecord customList = null;
			if (data instanceof List)
			{
				StringRowData row;
				List<StringRowData> list = (List) data;
				CustomListItemRecord customListItem;
				for (StringRowData aList : list)
				{
					row = aList;

					lineNumber++;

					// Only the first row can be a header, detected by a first cell of Type in any
					// case.
					if (lineNumber == 1 && row.get(0).equalsIgnoreCase("Type"))
					{
						header = row;
						continue;
					}

					if (header == null)
						header = new StringRowData(defaultHeader);//use the default header to process the buffer

					row.setColumnNames(header);

					// Rows with a blank Name are skipped whatever their Type, so items after a
					// skipped List row still go to the list before it.
					String itemName = row.getString("Name");
					if (itemName.trim().length() < 1)
						continue;

					// Type matches List in any case, and every other value is treated as an item
					// row. Example: List Colors, Item Red, Item Blue, List Sizes, Item Small puts
					// Red and Blue in Colors and Small in Sizes.
					if (row.getString("Type").equalsIgnoreCase("List"))
					{
						customList = IEUtil.customListManager.findByName(itemName);
						if (customList == null)
						{
							customList = IEUtil.customListManager.getNewRecord();
							customList.setName(itemName);
						}
						customList.setDescription(row.getString("Description"));
						eveModule.save(customList);
					}
					else
					{
						// An item row before any List row has no list to join, so the whole import
						// fails.
						if (customList != null)
						{
							// Items are looked up by name inside the current list, so equal item
							// names in different lists stay separate records.
							customListItem = IEUtil.customListItemManager.findByNameListID(itemName, customList.getID());
							if (customListItem == null)
							{
								customListItem = IEUtil.customListItemManager.getNewRecord();
								customListItem.setName(itemName);
							}
							customListItem.setDescription(row.getString("Description"));
							customListItem.setListID(customList.getID());
							eveModule.save(customListItem);
						}
						else
							throw new FBException("Bad file format.");
					}
				}
			}
			else
			{
				throw new FBException(1505);
			}

			// One commit for the whole file, after every row has been saved.
			eveModule.commit();

			return (true);
		}
		catch (Exception e)
		{
			// Undoes every list and item saved before the failing row; the reported line number
			// counts a header row too.
			eveModule.rollback();
			FBException fbe = new FBException(e, log);
			fbe.setMessage(
				"The following lines of the CSV import do not have the correct format or contain incompatible data. " +
				"Due to these errors, no information was imported. Please make the appropriate changes to these lines " +
				"and re-import the file.\n\n" + e.getMessage() + "\nLine Number: " + lineNumber);
			throw fbe;
		}
	}

	/**
	 * Export the custom lists and their items to csv rows.
	 */
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
	{
		init(eveModule);    // initialize the manager "utility" objects
		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();

		try
		{
			StringRowData header = new StringRowData(defaultHeader);
			exportedData.add(header);

			/*
				Custom list fields
			*/
			Collection<CustomListRecord> list = IEUtil.customListManager.findAll();
			// Each list row is written before its items, keeping the order the import needs to
			// link items to lists.
			for(CustomListRecord customListRecord : list)
			{

				StringRowData row = new StringRowData(header.size());
				row.setColumnNames(header);

				row.set("Type", "List");
				row.set("Name", customListRecord.getName());
				row.set("Description", customListRecord.getDescription());

				exportedData.add(row);

				Collection<CustomListItemRecord> itemList = IEUtil.customListItemManager.findAllByListID(customListRecord.getID());
				for(CustomListItemRecord itemObj : itemList)
				{
					CustomListItemRecord customListItemRecord = itemObj;
					row = new StringRowData(header.size());
					row.setColumnNames(header);

					row.set("Type", "Item");
					row.set("Name", customListItemRecord.getName());
					row.set("Description", customListItemRecord.getDescription());

					exportedData.add(row);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, and the rows collected up to that point are returned.
			log.error(e.getMessage());
		}

		return exportedData;
	}

	public String getDefaultExportFilename()
	{
		return (defaultExportFilename);
	}

	public String getExportDescription()
	{
		return exportDescription;
	}

	public String getImportDescription()
	{
		return importDescription;
	}

	public String getExportInstructionFile()
	{
		return exportInstructionFile;
	}

	public String getImportInstructionFile()
	{
		return importInstructionFile;
	}
}
