/*
 * Imports and exports custom field definitions as rows of StringRowData, one row per field, in the
 * column layout of defaultHeader. Import turns each row's module, optional list and type names
 * into IDs through the shared IEUtil managers. It then updates the field with that name in that
 * module, or creates one, and saves it through the EVEModule, with one commit at the end. Any
 * failure rolls the whole import back and reports the line reached. Export turns each stored
 * field's IDs back into names, so its output has the columns the import reads.
 */
package com.dortevia.importexport.impl.customfield;

import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.customfieldtype.CustomFieldTypeRecord;
import com.peldatec.common.tables.customlist.CustomListRecord;
import com.peldatec.common.tables.tablereference.TableReferenceRecord;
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

public class IECustomFieldImpl implements IImport, IExport
{
	private static final String defaultExportFilename = "CustomFields.csv";

	private static final String exportDescription = "Export the Custom Field definitions.";
	private static final String importDescription = "Import Custom Field definitions.";

	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/customfield/importCustomFields.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/customfield/importCustomFields.html";

	private final transient Log log = LogFactory.getLog(getClass());

	/**
	 * Column order used for export, and for import files whose first row is not a header; import
	 * reads cells by these names once they are attached to a row.
	 */
	public static final String[] defaultHeader = {"FieldName", "Description", "Type", "ModuleName", "Required", "SortOrder", "Active", "ListName"};

	/**
	 * Must run before any IEUtil manager is used, so both import and export call it first.
	 */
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
			// Only a List of StringRowData rows is accepted; anything else fails with error code
			// 1505 below.
			if (data instanceof List)
			{
				StringRowData row = null;
				List<StringRowData> list = (List) data;
				for (Object rowObj : list)
				{
					row = (StringRowData) rowObj;

					lineNumber++;

					// Only the first row can be a header, recognised by a first cell of FieldName
					// in any case; a file header lets its own column names and order be used
					// instead of defaultHeader.
					if (lineNumber == 1 && row.get(0).equalsIgnoreCase("FieldName"))
					{
						header = row;
						continue;
					}

					if (header == null)
						header = new StringRowData(defaultHeader);//use the default header to process the buffer

					row.setColumnNames(header);

					// The module name must match a table reference, and a table ID of 0 is treated
					// as not found and stops the whole import.
					int tableID = IEUtil.tableReferenceManager.findByName(row.getString("ModuleName")).getTableID();
					if (tableID == 0)
						throw new FBException("Module \"" + row.getString("ModuleName") + "\" not found.");

					int listID = 0;
					String listName = row.getString("ListName");

					// A blank or missing ListName leaves the field unlinked with list ID 0, while
					// a named list that does not exist fails the import.
					if (listName != null && listName.trim().length() > 0)
					{
						CustomListRecord listRecord = IEUtil.customListManager.findByName(listName);
						if (listRecord == null)
							throw new FBException("Custom List \"" + listName + "\" not found.");

						listID = listRecord.getID();
					}

					String fieldName = row.getString("FieldName");

					// Fields are keyed by name plus module, so the same name in two modules gives
					// two records, and re-importing a row updates the existing record instead of
					// adding another.
					CustomFieldRecord customFieldRecord = IEUtil.customFieldManager.findByNameTableID(fieldName, tableID);
					if (customFieldRecord == null)
					{
						customFieldRecord = IEUtil.customFieldManager.getNewRecord();
						customFieldRecord.setName(fieldName);
						customFieldRecord.setTableID(tableID);
					}

					customFieldRecord.setDescription(row.getString("Description"));

					// The type name must resolve; unlike the list, there is no blank-means-none
					// case.
					CustomFieldTypeRecord typeRecord = IEUtil.customFieldTypeManager.findByName(row.getString("Type"));
					if (typeRecord != null)
					{
						customFieldRecord.setCustomFieldTypeID(typeRecord.getID());
					}
					else
						throw new FBException("Custom Field Type not found!");

					customFieldRecord.setRequired(row.getBoolean("Required"));
					customFieldRecord.setActiveFlag(row.getBoolean("Active"));
					customFieldRecord.setListID(listID);

					// A missing SortOrder, or one the manager reports as already used in this
					// module, is replaced by getMaxSortOrder for the module; for example a row
					// asking for 3 when 3 is taken gets that maximum instead.
					Integer sortOrder = row.getInteger("SortOrder");
					if (sortOrder == null || IEUtil.customFieldManager.isSortOrderUsed(tableID, sortOrder, customFieldRecord.getID()))
					{
						sortOrder = IEUtil.customFieldManager.getMaxSortOrder(tableID);
					}

					customFieldRecord.setSortOrder(sortOrder);

					// Saves are not committed here; every row joins the single commit after the
					// loop, so a later bad row also discards the rows saved before it.
					eveModule.save(customFieldRecord);
				}
			}
			else
			{
				throw new FBException(1505);
			}

			eveModule.commit();

			return (true);
		}
		catch (Exception e)
		{
			// Rolls back every row saved so far, then wraps the error with the last line number
			// counted, which includes a header row.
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
	 * Starts with a header row from defaultHeader, then adds one row per stored field; a list,
	 * module or type ID with no matching record is written as an empty name. Errors are only
	 * logged, and the rows gathered up to that point are returned.
	 */
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
	{
		init(eveModule);    // initialize the manager "utility" objects
		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
		try
		{
			StringRowData header = new StringRowData(defaultHeader);

			exportedData.add(header);

			Collection<CustomFieldRecord> list = IEUtil.customFieldManager.findAll();
			for(CustomFieldRecord customFieldRecord : list)
			{
				CustomListRecord customList = IEUtil.customListManager.findByID(customFieldRecord.getListID());
				String listName = "";
				if (customList != null)
					listName = customList.getName();

				TableReferenceRecord tableReferenceRecord = IEUtil.tableReferenceManager.findByTableID(customFieldRecord.getTableID());
				String tableName = "";
				if (tableReferenceRecord != null)
					tableName = tableReferenceRecord.getTableRefName();

				String typeName = "";
				CustomFieldTypeRecord typeRecord = IEUtil.customFieldTypeManager.findByID(customFieldRecord.getCustomFieldTypeID());
				if (typeRecord != null)
					typeName = typeRecord.getName();

				StringRowData row = new StringRowData(header.size());
				row.setColumnNames(header);

				row.set("FieldName", customFieldRecord.getName());
				row.set("Description", customFieldRecord.getDescription());
				row.set("Type", typeName);
				row.set("ModuleName", tableName);
				row.set("Required", Boolean.toString(customFieldRecord.getRequired()));
				row.set("SortOrder", Integer.toString(customFieldRecord.getSortOrder()));
				row.set("Active", Boolean.toString(customFieldRecord.getActiveFlag()));
				row.set("ListName", listName);

				exportedData.add(row);
			}
		}
		catch (Exception e)
		{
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
