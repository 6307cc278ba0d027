/*
 * Imports and exports custom field definitions, matched by field name within the table of a
 * module's record type. importRow resolves the module, the optional custom list, and either the
 * existing definition or a new one. saveCustomFieldData copies the remaining columns onto the
 * definition, checks the type and list rules, settles the sort order, saves it and adds it to the
 * server cache. A definition imported for BOM instruction items is saved a second time as a
 * matching work order instruction definition. doExport writes a header and one row per stored
 * definition, skipping work order instruction ones.
 */
package com.dortevia.importexport.impl.customfield;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomFieldTypeFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(
				name = "ImportCustomFields")
@FishbowlExport(
				name = "ExportCustomFields")
public class IECustomFieldImpl extends IEBaseImpl
{
	// Constants
	private static final String defaultFilename = "CustomFields.csv";
	private static final String exportDescription = "Export the Custom Field definitions.";
	private static final String importDescription = "Import Custom Field definitions.";
	private static final String instructionFilename = "/importexport/customfield/importCustomFields.html";

	// This is the "natural key", the attribute that helps us distinguish the imported object to just once object in our database
	public static final String COL_FIELD_NAME = "FieldName";
	public static final String COL_DESCRIPTION = "Description";
	public static final String COL_TYPE = "Type";
	public static final String COL_MODULE_NAME = "ModuleName";
	public static final String COL_REQUIRED = "Required";
	public static final String COL_SORT_ORDER = "SortOrder";
	public static final String COL_ACTIVE = "Active";
	public static final String COL_LIST_NAME = "ListName";


	// Header
	public static final String[] defaultHeader = new String[] 
	{ 
		COL_FIELD_NAME,
		COL_DESCRIPTION,
		COL_TYPE,
		COL_MODULE_NAME,
		COL_REQUIRED,
		COL_SORT_ORDER,
		COL_ACTIVE,
		COL_LIST_NAME
	};


	/**
	 * Used only by setCustomFieldType, to ask whether a definition already has data stored under
	 * it.
	 */
	@Autowired
	private LogicCustomField logicCustomField;
	

	public IECustomFieldImpl()
	{
		super(defaultFilename, exportDescription, importDescription, instructionFilename);
	}

	
	/**
	 * Spring proxy of this bean, passed to the base import so calls to importRow go through the
	 * proxy and its FbNewTransactional annotation applies.
	 */
	@Autowired
	private IECustomFieldImpl self;

	
	@Override
	public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException
	{
		return doImport(data, args, COL_FIELD_NAME, defaultHeader, self, null, commitEachLine);
	}


	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException
	{
		// The custom-field mapping is tried first; if it gives nothing, the name is read as a
		// plain record type constant, accepted only when that type reports custom field support.
		RecordTypeConst recordType = RecordTypeConst.getRecordTypeForCustomField(row.getString(COL_MODULE_NAME));
		
		if (recordType == null)
		{
			recordType = RecordTypeConst.getConst(row.getString(COL_MODULE_NAME));
			if (recordType == null || !recordType.hasCustomFields())
			{
				throw new FBException("Module \"" + row.getString(COL_MODULE_NAME) + "\" does not support custom fields.");
			}			
		}
		
		int tableId = recordType.getId();

		// First, get custom list if it exists
		int listId = 0;
		String listName = row.getString(COL_LIST_NAME);
		// A blank list name leaves listId at 0, meaning no list; saveCustomFieldData rejects 0
		// when the field's type is LIST.
		if (!Util.isEmpty(listName))
		{
			CustomListFpo listFPO = getCustomListRepository().findByName(listName);
			if (listFPO == null)
			{
				throw new FBException("Custom List \"" + listName + "\" not found.");	
			}
			listId = listFPO.getId();
		}

		// Now find the matching Custom Field
		String fieldName = row.getString(COL_FIELD_NAME);
		if (Util.isEmpty(fieldName))
		{
			throw new FBException("Custom field name is required.");
		}
		
		// Name plus table id is the match, so the same name can exist separately on each module;
		// with no match, a new unsaved definition starts with only name and table set.
		CustomFieldFpo customFieldFpo = getCustomFieldRepository().findByNameTableId(fieldName, tableId);
		if (customFieldFpo == null)
		{
			customFieldFpo = new CustomFieldFpo();
			customFieldFpo.setName(fieldName);
			customFieldFpo.setTableId(tableId);
		}
		
		saveCustomFieldData(row, recordType, tableId, listId, customFieldFpo);
		
        if (customFieldFpo.getTableId() == RecordTypeConst.BOM_INSTRUCTION_ITEM.getId())
        {
			// BOM instruction custom fields are mirrored onto work order instructions. Reuse the existing
			// work order custom field of the same name, if any, so repeated imports don't create duplicates.
			RecordTypeConst woRecordType = RecordTypeConst.WO_INSTRUCTION;
        	CustomFieldFpo woCustomFieldFpo = new CustomFieldFpo(customFieldFpo);
        	woCustomFieldFpo.setTableId(woRecordType.getId());
    		CustomFieldFpo originalWoCustomFieldFpo = getCustomFieldRepository().findByNameTableId(customFieldFpo.getName(), woRecordType.getId());
    		if (originalWoCustomFieldFpo != null)
    		{
        		woCustomFieldFpo.setId(originalWoCustomFieldFpo.getId());
    		}
			saveCustomFieldData(row, woRecordType, woRecordType.getId(), listId, woCustomFieldFpo);
        }
		
	}
	

	/**
	 * The type is set and checked before the LIST rule reads typeFPO, so a type name that is not
	 * found fails with the not-found message before typeFPO.getId() is reached.
	 */
	public void saveCustomFieldData(StringRowData row, RecordTypeConst recordType, int tableId, int listId, CustomFieldFpo customFieldFpo) throws FBException
	{
		customFieldFpo.setDescription(row.getString(COL_DESCRIPTION));
		customFieldFpo.setActiveFlag(row.getBoolean(COL_ACTIVE));
		CustomFieldTypeFpo typeFPO = getCustomFieldTypeRepository().findByName(row.getString(COL_TYPE));
		setCustomFieldType(customFieldFpo, typeFPO);
		
		// Line-item and instruction tables leave the Required flag as it is, so the column is
		// ignored for those five record types.
		if ((recordType != RecordTypeConst.PO_ITEM) && (recordType != RecordTypeConst.SO_ITEM) 
			&& (recordType != RecordTypeConst.BOM_ITEM) && (recordType != RecordTypeConst.BOM_INSTRUCTION_ITEM)
			&& (recordType != RecordTypeConst.WO_INSTRUCTION))
		{
			customFieldFpo.setRequired(row.getBoolean(COL_REQUIRED));
		}

		if ((typeFPO.getId() == CustomFieldTypeConst.LIST.getId()) && (listId == 0))
		{
			throw new FBException("You must select a List for this type of custom field.");
		}
		customFieldFpo.setListId(listId);

		// Fall back to the next free sort order when none is given or the given one is taken
		Integer sortOrder = row.getInteger(COL_SORT_ORDER);
		// Example: a field already at 3 given 3 keeps it, even though 3 counts as used by itself;
		// given 5 while another field on the table holds 5, it gets getMaxSortOrder(tableId); a
		// blank column does the same.
		if ((sortOrder == null) || ((sortOrder != customFieldFpo.getSortOrder()) && getCustomFieldRepository().isSortOrderUsed(tableId, sortOrder)))
		{
			sortOrder = getCustomFieldRepository().getMaxSortOrder(tableId);
		}
		customFieldFpo.setSortOrder(sortOrder);

		// The instance returned by the repository, not the one passed in, is what goes into the
		// cache.
		customFieldFpo = getCustomFieldRepository().save(customFieldFpo);
		ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD, customFieldFpo);

	}

	/**
	 * A definition that already has a type (non-zero id) may switch to another type only while
	 * logicCustomField reports it unused. A new definition (type 0) or an unchanged type skips
	 * that check. A type that was not found ends in the not-found error whatever the definition's
	 * state.
	 */
	protected void setCustomFieldType(CustomFieldFpo customFieldFpo, CustomFieldTypeFpo typeFPO) throws FBException
	{
		if ((customFieldFpo.getCustomFieldTypeId() != 0) && (typeFPO != null) && (typeFPO.getId() != customFieldFpo.getCustomFieldTypeId()) && logicCustomField.isCustomFieldInUse(customFieldFpo))
		{
			throw new FBException("There are already records with data stored using the original type.  Try creating a new custom field and inactivate this one.");
		}

		if (typeFPO != null)
		{
			customFieldFpo.setCustomFieldTypeId(typeFPO.getId());
		}
		else
		{
			throw new FBException("Custom Field Type not found!");
		}
	}

	/**
	 * Rows follow findAllSorted's order after a header row; lookups that find nothing give blank
	 * cells instead of failing the export.
	 */
	@Override
	public List<StringRowData> doExport(Map args, Integer[] locationGroupIds)
	{
		ArrayList<StringRowData> exportedData = new ArrayList<>();
		StringRowData row;

		StringRowData header = new StringRowData(defaultHeader);
		exportedData.add(header);

		// Now get the sorted, custom fields
		List<CustomFieldFpo> list = getCustomFieldRepository().findAllSorted();
		for (CustomFieldFpo customFieldFpo : list)
		{
			// If no list is found for the definition's list id, the list name column stays empty.
			CustomListFpo customList = getCustomListRepository().findById(customFieldFpo.getListId());
			String listName = "";
			if (customList != null)
			{
				listName = customList.getName();
			}

			// Ignore the work order instructions because we will create some of those implicitly.
			RecordTypeConst recordType = RecordTypeConst.getConst(customFieldFpo.getTableId());
			if (recordType == RecordTypeConst.getConst(RecordTypeConst.WO_INSTRUCTION.getId()))
			{
				continue;
			}
			String moduleName = "";
			// A table id with no matching record type exports an empty module name, which
			// importRow would then reject on re-import.
			if (recordType != null)
			{
				moduleName = recordType.getModuleName();
			}
			String typeName = "";
			CustomFieldTypeFpo typeFPO = getCustomFieldTypeRepository().findById(customFieldFpo.getCustomFieldTypeId());
			if (typeFPO != null)
			{
				typeName = typeFPO.getName();
			}

			row = new StringRowData(header.size());
			row.setColumnNames(header);
			row.set(COL_FIELD_NAME, customFieldFpo.getName());
			row.set(COL_DESCRIPTION, customFieldFpo.getDescription());
			row.set(COL_TYPE, typeName);
			row.set(COL_MODULE_NAME, moduleName);
			// Booleans are written with Boolean.toString as "true" or "false", and the sort order
			// as a plain decimal integer.
			row.set(COL_REQUIRED, Boolean.toString(customFieldFpo.isRequired()));
			row.set(COL_SORT_ORDER, Integer.toString(customFieldFpo.getSortOrder()));
			row.set(COL_ACTIVE, Boolean.toString(customFieldFpo.isActiveFlag()));
			row.set(COL_LIST_NAME, listName);
			exportedData.add(row);
		}

		return exportedData;
	}

	/**
	 * A single header row, identical for import and export; isImport is not consulted.
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport)
	{
		List<StringRowData> headerList = new ArrayList<>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}


}
