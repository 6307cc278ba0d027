/*
 * Manages user-defined custom fields on record types, the custom lists that supply their choices,
 * and the values each record stores for them. Values live in one repository per storage kind:
 * integer for checkbox and count, timestamp for date, decimal for money and quantity, set for list
 * and radio group, and varchar or long varchar for text. Read methods turn repository rows into
 * either CustomFieldImpl objects or CustomFieldDTO proxies, loading the custom list whenever a
 * field's list id is above zero. Write methods switch on the field type and call a per-type helper
 * that inserts, updates or deletes the single value row for a field and record. Sort order within
 * a table is shifted or renumbered by deleteCustomField and adjustSortOrder, and renaming or
 * deactivating a field rewrites or removes user access rows named module + "-Edit Custom Field-" +
 * field name.
 */
package com.peldatec.eve.modules.logic.extra;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomDecimalFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomIntegerFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbdata.custom.CustomSetFpo;
import com.dortevia.fbdata.custom.CustomTimeStampFpo;
import com.dortevia.fbdata.custom.CustomVarCharFpo;
import com.dortevia.fbdata.custom.CustomVarCharLongFpo;
import com.dortevia.fbdata.setup.UserAccessFpo;
import com.dortevia.fbdata.transformers.custom.CustomFieldTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomFields;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.CustomListItem;
import com.dortevia.fbo.impl.CustomFieldImpl;
import com.dortevia.fbo.impl.CustomListImpl;
import com.dortevia.fbo.impl.CustomListItemImpl;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

/**
 * Read methods are annotated FbReadOnlyTransactional and write methods FbTransactional;
 * isCustomFieldInUse and the static mapCustomFields carry neither annotation, and every repository
 * comes from the ImplController getters.
 */
@Service
public class LogicCustomField extends ImplController {

	//****************************************** Custom Fields ***************************************

	@FbReadOnlyTransactional
	public ArrayList<CustomFieldFpo> getCustomFields(RecordTypeConst recordType) {
		// A null record type yields a new empty list instead of a query, which deleteCustomValues
		// relies on to do nothing for a null module.
		if (recordType == null) {
			return new ArrayList<>();
		}
		// The cast succeeds only when the repository returns an ArrayList instance; any other List
		// implementation throws ClassCastException here.
		return (ArrayList<CustomFieldFpo>) getCustomFieldRepository().findByTableId(recordType.getId());
	}

	@FbReadOnlyTransactional
	public CustomFieldFpo getCustomField(String customFieldName, RecordTypeConst recordType) {
		// Unlike getCustomFields, recordType is dereferenced without a check, so a null record
		// type throws NullPointerException.
		return getCustomFieldRepository().findByNameTableId(customFieldName, recordType.getId());
	}

	@FbReadOnlyTransactional
	public List<CustomField> getCustomFieldsFbo(RecordTypeConst recordType, int recordId, boolean includeActiveOnly) {
		final List<CustomField> customFields = new ArrayList<>();
		// Each row map holds the field definition under "customField" and the record's value text
		// under "customFieldView", which is null when the record has no stored value.
		for (Map<String, Object> row : getCustomFieldRepository().getCustomFieldObjectList(recordType, recordId, includeActiveOnly)) {
			CustomFieldFpo customFieldFpo = (CustomFieldFpo) row.get("customField");
			CustomField customField = new CustomFieldImpl();
			customField.setID(customFieldFpo.getId());
			customField.setName(customFieldFpo.getName());
			customField.setDescription(customFieldFpo.getDescription());
			customField.setSortOrder(customFieldFpo.getSortOrder());
			customField.setTypeID(customFieldFpo.getCustomFieldTypeId());
			customField.setRequired(customFieldFpo.isRequired());
			customField.setAccessRight(customFieldFpo.isAccessRight());

			final int listId = customFieldFpo.getListId();
			// A list id above zero marks a field whose choices come from a custom list; each such
			// field costs one list query plus one item query, even when several fields share the
			// same list.
			if (listId > 0) {
				CustomList customList = getCustomListFbo(listId);
				customField.setCustomList(customList);
			}
			final String info = (String) row.get("customFieldView");
			// When the view value is null, setInfo is not called, so the field keeps whatever info
			// CustomFieldImpl starts with.
			if (info != null) {
				customField.setInfo(info);
			}
			customFields.add(customField);
		}
		return customFields;
	}

	/**
	 * DTO form of getCustomFieldsFbo. Unlike it, this sets the table id and list id, skips the
	 * access right flag, wraps the list in the common CustomList type, and records the record id
	 * only for fields that carry a value.
	 */
	@FbReadOnlyTransactional
	public List<CustomFieldDTO> getCustomFieldList(RecordTypeConst recordType, int recordId, boolean includeActiveOnly) {
		final List<CustomFieldDTO> customFieldList = new ArrayList<>();
		for (Map<String, Object> row : getCustomFieldRepository().getCustomFieldObjectList(recordType, recordId, includeActiveOnly)) {
			CustomFieldFpo customFieldFpo = (CustomFieldFpo) row.get("customField");
			CustomFieldDTO customFieldDTO = (CustomFieldDTO) DTOProxyFactory.createValueObject(CustomFieldDTO.class);
			customFieldDTO.setID(customFieldFpo.getId());
			customFieldDTO.setName(customFieldFpo.getName());
			customFieldDTO.setDescription(customFieldFpo.getDescription());
			customFieldDTO.setSortOrder(customFieldFpo.getSortOrder());
			customFieldDTO.setTableID(customFieldFpo.getTableId());
			customFieldDTO.setTypeID(customFieldFpo.getCustomFieldTypeId());
			customFieldDTO.setRequired(customFieldFpo.isRequired());

			final int listId = customFieldFpo.getListId();
			customFieldDTO.setListID(listId);
			if (listId > 0) {
				com.peldatec.common.data.util.CustomList customList = getCustomList(listId);
				customFieldDTO.setCustomList(customList);
			}

			final String info = (String) row.get("customFieldView");
			if (info != null) {
				// The record id is set only alongside a value, so DTOs for fields without a stored
				// value keep the proxy's default record id.
				customFieldDTO.setRecordID(recordId);
				customFieldDTO.setInfo(info);
			}
			customFieldList.add(customFieldDTO);
		}
		return customFieldList;
	}

	/**
	 * Builds the FBO form of a list and its items. The findById result is used without a null
	 * check, so a list id the repository cannot resolve ends in NullPointerException here, whereas
	 * getCustomList(int) throws IllegalArgumentException.
	 */
	private CustomList getCustomListFbo(int listId) {
		final CustomList customList = new CustomListImpl();
		CustomListFpo customListFpo = getCustomListRepository().findById(listId);
		customList.setID(customListFpo.getId());
		customList.setName(customListFpo.getName());
		customList.setDescription(customListFpo.getDescription());
		ArrayList<CustomListItem> customListItems = new ArrayList<>();

		List<CustomListItemFpo> itemFPOs = getCustomListItemRepository().findAllByListId(customListFpo.getId());
		for (CustomListItemFpo itemFPO : itemFPOs) {
			CustomListItem customListItem = new CustomListItemImpl();
			customListItem.setID(itemFPO.getId());
			customListItem.setName(itemFPO.getName());
			customListItem.setDescription(itemFPO.getDescription());
			customListItems.add(customListItem);
		}
		customList.setCustomListItems(customListItems);
		return customList;
	}

	/**
	 * Validates the name, then assigns a sort order to a new field or guards the type change of an
	 * existing one, saves, and finally keeps the access right rows in step with the saved field.
	 */
	@FbTransactional
	public void update(CustomFieldFpo customFieldFpo) throws FBException {
		// The uniqueness check receives the field's own id, so an existing field can be saved
		// again under its current name.
		if (!getCustomFieldRepository().isCustomFieldNameUnique(customFieldFpo.getId(), customFieldFpo.getName(), customFieldFpo.getTableId())) {
			throw new FBException("The custom field name must be unique.");
		}
		CustomFieldFpo orgCustomFieldFpo = null;
		String orgCustomFieldName = null;
		// An id of zero or less means a new field, and it takes the value getMaxSortOrder returns
		// for its table without adjustment.
		if (customFieldFpo.getId() <= 0) {
			int maxSortOrder = getCustomFieldRepository().getMaxSortOrder(customFieldFpo.getTableId());
			customFieldFpo.setSortOrder(maxSortOrder);
		} else {
			// The stored row is read before saving so its old name and type are still available
			// for the checks and access right updates that follow.
			orgCustomFieldFpo = getCustomFieldRepository().findById(customFieldFpo.getId());
			// Changing the type is refused only when isCustomFieldInUse finds values in the
			// repository of the original type; an unused field can change type freely.
			if (customFieldFpo.getCustomFieldTypeId() != orgCustomFieldFpo.getCustomFieldTypeId() && isCustomFieldInUse(orgCustomFieldFpo)) {
				throw new FBException("There are already records with data stored using the original type.  Try creating a new custom field and inactivate this one.");
			}
			orgCustomFieldName = orgCustomFieldFpo.getName();
		}

		// The saved instance replaces the argument, so the active flag and new name below are read
		// from what the repository returned.
		customFieldFpo = getCustomFieldRepository().save(customFieldFpo);

		if (orgCustomFieldFpo != null) { // if editing an existing custom field, update the Access Rights config
			if (!customFieldFpo.isActiveFlag()) {
				// The original row is passed so the access right is deleted under the name it was
				// created with, even if this save also renamed the field.
				deleteCustomFieldAccessRight(orgCustomFieldFpo);
			} else {
				final String moduleName = RecordTypeConst.getModuleNameForCustomFields(customFieldFpo.getTableId());
				// Rows are found by the old name and rewritten with the new one; with an unchanged
				// name each row is saved with the same string. This lookup runs even when
				// moduleName is null, but the loop below is then skipped.
				final List<UserAccessFpo> userAccessFpoList = getUserAccessRepository().findAllByName(moduleName + "-Edit Custom Field-" + orgCustomFieldName);
				if (moduleName != null && userAccessFpoList != null) {
					for (UserAccessFpo userAccessFpo : userAccessFpoList) {
						userAccessFpo.setModuleName(moduleName + "-Edit Custom Field-" + customFieldFpo.getName());
						getUserAccessRepository().save(userAccessFpo);
					}
				}
			}
		}
	}

	/**
	 * Chooses the value repository from the field's type and asks whether any value rows exist for
	 * the field id. A type outside the listed cases falls through to true, so update treats it as
	 * in use and refuses a type change.
	 */
	public boolean isCustomFieldInUse(CustomFieldFpo customFieldFpo) {
		switch (CustomFieldTypeConst.getConstant(customFieldFpo.getCustomFieldTypeId())) {
			case CFT_CHECKBOX:
			case CFT_COUNT:
				return getCustomIntegerRepository().isCustomFieldInUse(customFieldFpo.getId());
			case CFT_DATE:
				return getCustomTimeStampRepository().isCustomFieldInUse(customFieldFpo.getId());
			case CFT_MONEY:
			case CFT_QUANTITY:
				return getCustomDecimalRepository().isCustomFieldInUse(customFieldFpo.getId());
			case CFT_LIST:
			case CFT_RADIO_GROUP:
				return getCustomSetRepository().isCustomFieldInUse(customFieldFpo.getId());
			case CFT_TEXT:
				return getCustomVarCharRepository().isCustomFieldInUse(customFieldFpo.getId());
			case CFT_LONG_TEXT:
				return getCustomVarCharLongRepository().isCustomFieldInUse(customFieldFpo.getId());
		}
		return true;
	}

	/**
	 * Record types for which getModuleNameForCustomFields returns null have no access right to
	 * delete, so nothing is removed for them.
	 */
	private void deleteCustomFieldAccessRight(CustomFieldFpo customFieldFpo) {
		final String moduleName = RecordTypeConst.getModuleNameForCustomFields(customFieldFpo.getTableId());
		if (moduleName != null) {
			String accessRight = moduleName + "-Edit Custom Field-" + customFieldFpo.getName();
			getUserAccessRepository().deleteByModuleName(accessRight);
		}
	}

	/**
	 * Deletes the definition and its access right, then closes the gap in sort order. Example:
	 * fields at 1 to 5, deleting 3 moves 4 to 3 and 5 to 4, and the lookup for 6 finds nothing and
	 * ends the loop.
	 */
	@FbTransactional
	public void deleteCustomField(CustomFieldFpo customFieldFpo) {
		final int tableId = customFieldFpo.getTableId();
		int sortOrder = customFieldFpo.getSortOrder();

		getCustomFieldRepository().delete(customFieldFpo);

		deleteCustomFieldAccessRight(customFieldFpo);

		// The loop stops at the first sort order with no field, so fields beyond an existing gap
		// keep their numbers.
		while (customFieldFpo != null) { // Reset the sort order
			sortOrder++;
			customFieldFpo = getCustomFieldRepository().findByTableIdSortOrder(tableId, sortOrder);
			if (customFieldFpo != null) {
				customFieldFpo.setSortOrder(sortOrder - 1);
				getCustomFieldRepository().save(customFieldFpo);
			}
		}
	}

	/**
	 * Moves a field by adjustAmount positions by swapping sort orders with the field at the
	 * target. Example: a field at 3 with adjustAmount -1 trades places with the field at 2, ending
	 * at 2 while that field moves to 3.
	 */
	@FbTransactional
	public void adjustSortOrder(CustomFieldFpo customFieldFpo, int adjustAmount) {
		int curSortOrder = customFieldFpo.getSortOrder();
		int newSortOrder = curSortOrder + adjustAmount;
		// Only negative targets are rejected; a target of zero passes and can be stored.
		if (newSortOrder < 0) {
			return; // cannot adjust to a negative number
		}

		CustomFieldFpo otherCustomFieldFpo = getCustomFieldRepository().findByTableIdSortOrder(customFieldFpo.getTableId(), newSortOrder);
		// When the target position is occupied, a single swap is enough and the final save below
		// moves this field.
		if (otherCustomFieldFpo != null) {
			otherCustomFieldFpo.setSortOrder(curSortOrder);
			getCustomFieldRepository().save(otherCustomFieldFpo);
		} else {
			// Reset all the custom fields for the table
			List<CustomFieldFpo> customFields = getCustomFieldRepository().findByTableId(customFieldFpo.getTableId());
			// Orders ascending by sort order; List.sort is stable, so fields with equal numbers
			// keep the order findByTableId returned them in.
			Comparator<CustomFieldFpo> comparator = (cf1, cf2) -> {
				int sortOrder1 = cf1.getSortOrder();
				int sortOrder2 = cf2.getSortOrder();
				if (sortOrder1 < sortOrder2) {
					return -1;
				} else if (sortOrder1 > sortOrder2) {
					return 1;
				} else {
					return 0;
				}
			};
			customFields.sort(comparator);
			int sortOrder = 1;
			for (CustomFieldFpo customField : customFields) {
				// Numbering restarts at 1 here even though adjustSortOrder accepts a target of 0
				// above.
				customField.setSortOrder(sortOrder++);
				getCustomFieldRepository().save(customField);
			}
			// Adjust the custom field
			if (customFieldFpo.getId() >= 1) {
				// Renumbering saved separate copies from findByTableId, so the caller's object
				// still holds its old number and is reloaded; a field with an id below 1 is not
				// reloaded and keeps the number it was passed with.
				customFieldFpo = getCustomFieldRepository().findById(customFieldFpo.getId());
			}
			curSortOrder = customFieldFpo.getSortOrder();
			newSortOrder = curSortOrder + adjustAmount;

			otherCustomFieldFpo = getCustomFieldRepository().findByTableIdSortOrder(customFieldFpo.getTableId(), newSortOrder);
			// If the target is still empty after renumbering, as when moving the last field past
			// the end, no swap happens and the field simply takes the new number, for example 4 in
			// a table of three.
			if (otherCustomFieldFpo != null) {
				otherCustomFieldFpo.setSortOrder(curSortOrder);
				getCustomFieldRepository().save(otherCustomFieldFpo);
			}
		}
		// Both branches end here, writing the computed target to the moving field.
		customFieldFpo.setSortOrder(newSortOrder);
		getCustomFieldRepository().save(customFieldFpo);
	}

	//****************************************** Custom Lists ***************************************

	@FbReadOnlyTransactional
	public CustomListFpo getCustomList(String listName) {
		return getCustomListRepository().findByName(listName);
	}

	@FbReadOnlyTransactional
	public com.peldatec.common.data.util.CustomList getCustomList(int listId) {
		// Ids below 1 mean no list and return null, while an unknown positive id throws.
		if (listId < 1) {
			return null;
		}
		CustomListFpo customListFpo = getCustomListRepository().findById(listId);
		if (customListFpo == null) {
			throw new IllegalArgumentException("Invalid custom list id: " + listId);
		}
		List<CustomListItemFpo> customListItems = getCustomListItemRepository().findAllByListId(listId);
		return new com.peldatec.common.data.util.CustomList(customListFpo, customListItems);
	}

	@FbReadOnlyTransactional
	public ArrayList<com.peldatec.common.data.util.CustomList> getCustomLists() {
		final ArrayList<com.peldatec.common.data.util.CustomList> customLists = new ArrayList<>();
		// Runs one item query per list, so cost grows with the number of lists.
		for (CustomListFpo customListFpo : getCustomListRepository().findAll()) {
			List<CustomListItemFpo> customListItems = getCustomListItemRepository().findAllByListId(customListFpo.getId());
			com.peldatec.common.data.util.CustomList customList = new com.peldatec.common.data.util.CustomList(customListFpo, customListItems);
			customLists.add(customList);
		}
		return customLists;
	}

	/**
	 * Saves the list header, then brings its items in line with the given list: incoming items are
	 * checked, updated or inserted, and stored items absent from the input are deleted. The
	 * argument is returned as passed in; the saved instances held in local variables are not put
	 * back into it.
	 */
	@FbTransactional
	public com.peldatec.common.data.util.CustomList saveCustomList(com.peldatec.common.data.util.CustomList customList) throws FBException {
		CustomListFpo customListFpo = customList.getCustomListFpo();
		List<CustomListItemFpo> listItems = customList.getCustomListItems();

		// An existing list is reloaded so only name and description come from the caller and other
		// stored columns keep their values.
		if (customListFpo.getId() >= 1) {
			String customListFPOName = customListFpo.getName();
			String customListFPODescription = customListFpo.getDescription();
			customListFpo = getCustomListRepository().findById(customListFpo.getId());
			customListFpo.setName(customListFPOName);
			customListFpo.setDescription(customListFPODescription);
		}

		customListFpo = getCustomListRepository().save(customListFpo);

		// Maps item id to item as stored before this save; entries still left after the loop below
		// are the items the caller dropped.
		HashMap<Integer,CustomListItemFpo> orgItemsMap = new HashMap<>();
		List<CustomListItemFpo> orgItems = getCustomListItemRepository().findAllByListId(customListFpo.getId());

		// All org items that aren't part of the list after saving the changes will be removed in the orgItemsMap
		Iterator<CustomListItemFpo> iter = orgItems.iterator();
		while (iter.hasNext()) {
			CustomListItemFpo customListItemFpo = iter.next();
			orgItemsMap.put(customListItemFpo.getId(), customListItemFpo);
		}

		iter = listItems.iterator();
		while (iter.hasNext()) {
			CustomListItemFpo customListItemFpo = iter.next();
			// The item's own id is passed so a renamed or unchanged item does not clash with
			// itself; a duplicate name throws ExceptionMainFree carrying that name.
			if (!getCustomListItemRepository().isNameUniqueWithinList(customListFpo.getId(), customListItemFpo.getId(), customListItemFpo.getName())) {
				throw new ExceptionMainFree(CodeObjectConst.CUSTOM_LIST, CodeErrorConst.DB_DUPLICATE, customListItemFpo.getName());
			}
			// Items with an id of one or more are reloaded and updated with the new name and
			// description; other items are saved as new rows.
			if (customListItemFpo.getId() >= 1) {
				String name = customListItemFpo.getName();
				String description = customListItemFpo.getDescription();
				customListItemFpo = getCustomListItemRepository().findById(customListItemFpo.getId());
				customListItemFpo.setName(name);
				customListItemFpo.setDescription(description);
			}
			// Every item gets the saved list's id, which attaches new items to the list even when
			// the list itself was created by this call.
			customListItemFpo.setListId(customListFpo.getId());

			customListItemFpo = getCustomListItemRepository().save(customListItemFpo);
			// Removing by the id returned from save drops updated items from the map; new items
			// were never in it, so the removal is a no-op for them.
			orgItemsMap.remove(customListItemFpo.getId());
		}

		iter = orgItemsMap.values().iterator();
		while (iter.hasNext()) {
			CustomListItemFpo customListItemFpo = iter.next();
			// The check runs item by item, so dropped items handled earlier in the loop have
			// already been deleted before an in-use item throws.
			if (getEveModule().getRmaItemRepository().isListItemUsed(customListItemFpo.getId())) {
				throw new FBException("The list item is in use by the RMA Module.");
			}
			getCustomListItemRepository().delete(customListItemFpo);
		}

		return customList;
	}

	@FbTransactional
	public void deleteCustomList(int listId) {
		CustomListFpo customListFpo = getCustomListRepository().findById(listId);
		if (customListFpo == null) {
			throw new IllegalArgumentException("Unable to find custom list id: " + listId);
		}

		if (customListFpo.getName().equals("RMA Resolution") || customListFpo.getName().equals("RMA Issue")) { // The list is used by the rma module
			throw new IllegalArgumentException("Custom list (" + customListFpo.getName() + ") is used by the RMA Module.");
		} else { // not used by the rma module
			List<CustomListItemFpo> orgItems = getCustomListItemRepository().findAllByListId(customListFpo.getId());
			for (CustomListItemFpo orgItem : orgItems) {
				getCustomListItemRepository().delete(orgItem);
			}
			getCustomListRepository().delete(customListFpo);
		}
	}

	//****************************************** Get/Save Custom Field Values ***************************************

	@FbReadOnlyTransactional
	public List<CustomField> getCustomFieldValues(RecordTypeConst recordType, boolean includeActiveOnly) {
		final List<CustomField> customFields = new ArrayList<>();
		for (CustomFieldFpo customFieldFpo : getCustomFieldRepository().findByTableId(recordType.getId(), includeActiveOnly)) {
			CustomField customField = new CustomFieldImpl();
			customField.setID(customFieldFpo.getId());
			customField.setName(customFieldFpo.getName());
			customField.setDescription(customFieldFpo.getDescription());
			customField.setTypeID(customFieldFpo.getCustomFieldTypeId());
			customField.setSortOrder(customFieldFpo.getSortOrder());
			customField.setRequired(customFieldFpo.isRequired());
			customField.setActive(customFieldFpo.isActiveFlag());
			customField.setAccessRight(customFieldFpo.isAccessRight());
			customField.setInfo("");

			int listId = customFieldFpo.getListId();
			if (listId > 0) {
				CustomList customList = getCustomListFbo(listId);
				customField.setCustomList(customList);
			}
			customFields.add(customField);
		}
		return customFields;
	}

	@FbReadOnlyTransactional
	public Map<Integer, List<CustomFieldDTO>> getCustomFields(RecordTypeConst recordType, boolean includeActiveOnly) {
		final Map<Integer, List<CustomFieldDTO>> hashMap = new HashMap<>();
		List<CustomFieldDTO> customFieldList = new ArrayList<>();
		// Stored date text is parsed with this pattern and reformatted by Util.format; text that
		// does not parse is passed through unchanged.
		final FastDateFormat dateFormatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSSS");
		// Minus one never matches a real record id, so the first row always selects its record's
		// list.
		int currentRecordId = -1;
		for (CustomFieldTransformer customFieldData : getCustomFieldRepository().findByTableIdAndActiveFlag(recordType.getId(), includeActiveOnly)) {
			CustomFieldDTO customFieldDto = (CustomFieldDTO) DTOProxyFactory.createValueObject(CustomFieldDTO.class);
			customFieldDto.setID(customFieldData.getId());
			customFieldDto.setName(customFieldData.getName());
			String description = "";
			if (customFieldData.getDescription() != null) {
				description = customFieldData.getDescription();
			}
			customFieldDto.setDescription(description);
			customFieldDto.setSortOrder(customFieldData.getSortOrder());
			customFieldDto.setTableID(customFieldData.getTableId());
			customFieldDto.setRecordID(customFieldData.getRecordId());
			customFieldDto.setTypeID(customFieldData.getTypeId());

			if (customFieldDto.getTypeID() == CustomFieldTypeConst.CFT_DATE.getId()) {
				try {
					customFieldDto.setInfo(Util.format(dateFormatter.parse(customFieldData.getInfo())));
				} catch (ParseException ignore) {
					customFieldDto.setInfo(customFieldData.getInfo());
				}
			} else {
				customFieldDto.setInfo(customFieldData.getInfo());
			}
			customFieldDto.setRequired(customFieldData.isRequired());

			// A change of record id switches to that record's list, and computeIfAbsent means a
			// record seen again later appends to its existing list. Example: rows for records 7,
			// 7, 9, 7 give record 7 three DTOs and record 9 one.
			if (currentRecordId != customFieldDto.getRecordID()) {
				currentRecordId = customFieldDto.getRecordID();
				customFieldList = hashMap.computeIfAbsent(currentRecordId, k -> new ArrayList<>());
			}

			customFieldDto.setListID(customFieldData.getListId());

			if (customFieldDto.getListID() > 0) {
				// The list is loaded again for every row that references it, so the same list is
				// queried once per record.
				com.peldatec.common.data.util.CustomList customList = getCustomList(customFieldDto.getListID());
				customFieldDto.setCustomList(customList);
			}
			customFieldList.add(customFieldDto);
		}
		return hashMap;
	}

	@FbTransactional
	public void saveCustomFields(CustomFields customFields) {
		// If the custom field ids are not available in the customFields that are coming in, set them by name if possible.
		final List<CustomField> customFieldList = checkForIds(customFields);
		// An empty result means there is nothing to save.
		if (Util.isEmpty(customFieldList)) {
			return;
		}

		// The CustomFields id is taken as the id of the record the values belong to.
		int recordId = customFields.getID();
		for (CustomField customField : customFieldList) {
			// Types outside these cases are skipped silently, and fields whose id is still below 1
			// after checkForIds reach the helpers with that id.
			switch (customField.getType()) {
				case CFT_CHECKBOX:
					saveCustomFieldBoolean(customField, recordId);
					break;
				case CFT_COUNT:
					saveCustomFieldInteger(customField, recordId);
					break;
				case CFT_DATE:
					saveCustomFieldTimestamp(customField, recordId);
					break;
				case CFT_MONEY:
					// The text is converted before the helper runs, so the helper's empty checks
					// act on the raw text while the decimal it compares and stores is this
					// converted value.
					Money money = new Money(customField.getInfo());
					saveCustomFieldDecimal(customField, recordId, money.bigDecimalValue());
					break;
				case CFT_QUANTITY:
					Quantity quantity = new Quantity(customField.getInfo());
					saveCustomFieldDecimal(customField, recordId, quantity.bigDecimalValue());
					break;
				case CFT_LIST:
				case CFT_RADIO_GROUP:
					saveCustomFieldSet(customField, recordId);
					break;
				case CFT_TEXT:
					saveCustomFieldText(customField, recordId);
					break;
				case CFT_LONG_TEXT:
					saveCustomFieldLongText(customField, recordId);
					break;
			}
		}
	}

	/**
	 * Fills in missing ids by looking up each nameless-id field by name within the table, changing
	 * the caller's field objects in place. Fields without a match or without a name keep their id,
	 * and every field is returned in input order.
	 */
	private List<CustomField> checkForIds(CustomFields customFields) {
		final List<CustomField> returnList = new ArrayList<>();

		int tableID = customFields.getTableID();
		for (CustomField cField : customFields.getCustomFieldList()) {
			if (cField.getID() < 1) {	// if no id is present, check by name and populate if necessary
				if (cField.getName() != null) {
					CustomFieldFpo cfFPO = getCustomFieldRepository().findByNameTableId(cField.getName(), tableID);
					if (cfFPO != null) {
						cField.setID(cfFPO.getId());
					}
				}
			}
			returnList.add(cField);
		}

		return returnList;
	}

	/**
	 * Stores a checkbox as an integer row. "TRUE" and "FALSE" in any case become "1" and "0" on
	 * the caller's field, empty info removes an existing row, and a value of zero is never kept as
	 * a row. Example: an existing row holding 1 with info "false" becomes 0 and is deleted.
	 */
	private void saveCustomFieldBoolean(CustomField customField, int recordId) {
		CustomIntegerFpo customIntegerFpo = getCustomIntegerRepository().findByCustomFieldIdAndRecordId(customField.getID(), recordId);

		if ("TRUE".equalsIgnoreCase(customField.getInfo())) {
			customField.setInfo("1");
		} else if ("FALSE".equalsIgnoreCase(customField.getInfo())) {
			customField.setInfo("0");
		}

		if (customIntegerFpo == null) {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				return;
			}
			customIntegerFpo = new CustomIntegerFpo();
			customIntegerFpo.setCustomFieldId(customField.getID());
			customIntegerFpo.setRecordId(recordId);
		} else {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				getCustomIntegerRepository().delete(customIntegerFpo);
				return;
			}
		}

		// Integer.parseInt throws NumberFormatException for text that is not an integer once the
		// TRUE and FALSE mapping is done, such as "yes".
		if (customIntegerFpo.getInfo() != Integer.parseInt(customField.getInfo())) {
			int value = Integer.parseInt(customField.getInfo());
			customIntegerFpo.setInfo(value);
			if (value == 0) {
				// A zero on a row not yet saved, with an id below 1, is dropped without touching
				// the repository.
				if (customIntegerFpo.getId() < 1) {
					return;
				}
				getCustomIntegerRepository().delete(customIntegerFpo);
			} else {
				getCustomIntegerRepository().save(customIntegerFpo);
			}
		}
	}

	/**
	 * Stores a count as an integer row: empty info deletes an existing row, and unlike checkbox a
	 * zero count is stored; the row is saved only when the parsed value differs.
	 */
	private void saveCustomFieldInteger(CustomField customField, int recordId) {
		CustomIntegerFpo customIntegerFpo = getCustomIntegerRepository().findByCustomFieldIdAndRecordId(customField.getID(), recordId);

		if (customIntegerFpo == null) {
			if (Util.isEmpty(customField.getInfo())) {
				return;
			}
			customIntegerFpo = new CustomIntegerFpo();
			customIntegerFpo.setCustomFieldId(customField.getID());
			customIntegerFpo.setRecordId(recordId);
			customIntegerFpo.setInfo(Integer.parseInt(customField.getInfo()));
			getCustomIntegerRepository().save(customIntegerFpo);
		} else {
			if (Util.isEmpty(customField.getInfo())) {
				getCustomIntegerRepository().delete(customIntegerFpo);
			} else if (customIntegerFpo.getInfo() != Integer.parseInt(customField.getInfo())) {
				customIntegerFpo.setInfo(Integer.parseInt(customField.getInfo()));
				getCustomIntegerRepository().save(customIntegerFpo);
			}
		}
	}

	/**
	 * Stores a date as a timestamp row. Empty info returns early or deletes an existing row; text
	 * containing a hyphen goes through java.sql.Date.valueOf, which expects year-month-day and
	 * gives midnight, and other text goes through Util.parse.
	 */
	private void saveCustomFieldTimestamp(CustomField customField, int recordId) {
		CustomTimeStampFpo customTimeStampFpo = getCustomTimeStampRepository().findByCustomFieldIdAndRecordId(customField.getID(), recordId);
		if (customTimeStampFpo == null) {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				return;
			}
			customTimeStampFpo = new CustomTimeStampFpo();
			customTimeStampFpo.setCustomFieldId(customField.getID());
			customTimeStampFpo.setRecordId(recordId);
		} else {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				getCustomTimeStampRepository().delete(customTimeStampFpo);
				return;
			}
		}

		Date newDate;
		try {
			if (customField.getInfo().contains("-")) {
				newDate = java.sql.Date.valueOf(customField.getInfo());
			} else {
				newDate = Util.parse(customField.getInfo());
			}
		} catch (IllegalArgumentException | ParseException ignore) {
			// A parse failure leaves newDate null, and the check below still decides whether that
			// null is written to the row.
			newDate = null;
		}

		// A row whose date is null is saved whatever newDate is; otherwise it is saved only when
		// DateUtil.isEqual reports a difference.
		if (customTimeStampFpo.getInfo() == null || !DateUtil.isEqual(customTimeStampFpo.getInfo(), newDate)) {
			customTimeStampFpo.setInfo(newDate);
			getCustomTimeStampRepository().save(customTimeStampFpo);
		}
	}

	/**
	 * Stores money or quantity as a decimal row from the already converted value. Objects.equals
	 * uses BigDecimal.equals, which compares scale, so 1.0 against 1.00 counts as a change and the
	 * row is saved again.
	 */
	private void saveCustomFieldDecimal(CustomField customField, int recordId, BigDecimal infoValue) {
		CustomDecimalFpo customDecimalFpo = getCustomDecimalRepository().findByCustomFieldIdAndRecordId(customField.getID(), recordId);
		if (customDecimalFpo == null) {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				return;
			}
			customDecimalFpo = new CustomDecimalFpo();
			customDecimalFpo.setCustomFieldId(customField.getID());
			customDecimalFpo.setRecordId(recordId);
		} else {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				getCustomDecimalRepository().delete(customDecimalFpo);
				return;
			}
		}

		if (!Objects.equals(customDecimalFpo.getInfo(), infoValue)) {
			customDecimalFpo.setInfo(infoValue);
			getCustomDecimalRepository().save(customDecimalFpo);
		}
	}

	/**
	 * Stores a list or radio selection as a set row. Null or empty info skips a new row; for an
	 * existing row there is no empty check, so null deletes it while an empty string is saved as
	 * the value.
	 */
	private void saveCustomFieldSet(CustomField customField, int recordId) {
		CustomSetFpo customSetFpo = getCustomSetRepository().findByCustomFieldIdAndRecordId(customField.getID(), recordId);

		if (customSetFpo == null) {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				return;
			}
			customSetFpo = new CustomSetFpo();
			customSetFpo.setDefaultValues();
			customSetFpo.setCustomFieldId(customField.getID());
			customSetFpo.setRecordId(recordId);
		}

		// String.equals(null) is false, so null info always reaches the delete branch below for an
		// existing row.
		if (!customSetFpo.getInfo().equals(customField.getInfo())) {
			customSetFpo.setInfo(customField.getInfo());
			if (customField.getInfo() == null) {
				getCustomSetRepository().delete(customSetFpo);
			} else {
				getCustomSetRepository().save(customSetFpo);
			}
		}
	}

	/**
	 * Stores short text: empty info returns early or deletes an existing row, and equal text skips
	 * the save.
	 */
	private void saveCustomFieldText(CustomField customField, int recordId) {
		CustomVarCharFpo customVarCharFpo = getCustomVarCharRepository().findByCustomFieldIdAndRecordId(customField.getID(), recordId);
		if (customVarCharFpo == null) {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				return;
			}
			customVarCharFpo = new CustomVarCharFpo();
			customVarCharFpo.setCustomFieldId(customField.getID());
			customVarCharFpo.setRecordId(recordId);
		} else {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				getCustomVarCharRepository().delete(customVarCharFpo);
				return;
			}
		}

		if (customVarCharFpo.getInfo() == null || !customVarCharFpo.getInfo().equals(customField.getInfo())) {
			customVarCharFpo.setInfo(customField.getInfo());
			getCustomVarCharRepository().save(customVarCharFpo);
		}
	}

	/**
	 * Same rules as saveCustomFieldText, applied to the long text repository.
	 */
	private void saveCustomFieldLongText(CustomField customField, int recordId) {
		CustomVarCharLongFpo customVarCharLongFpo = getCustomVarCharLongRepository().findByCustomFieldIdAndRecordId(customField.getID(), recordId);
		if (customVarCharLongFpo == null) {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				return;
			}
			customVarCharLongFpo = new CustomVarCharLongFpo();
			customVarCharLongFpo.setCustomFieldId(customField.getID());
			customVarCharLongFpo.setRecordId(recordId);
		} else {
			if (customField.getInfo() == null || customField.getInfo().length() <= 0) {
				getCustomVarCharLongRepository().delete(customVarCharLongFpo);
				return;
			}
		}

		if (customVarCharLongFpo.getInfo() == null || !customVarCharLongFpo.getInfo().equals(customField.getInfo())) {
			customVarCharLongFpo.setInfo(customField.getInfo());
			getCustomVarCharLongRepository().save(customVarCharLongFpo);
		}
	}

	@FbTransactional
	public void cloneCustomFields(RecordTypeConst recordType, int recordId, int newRecordId) {
		for (CustomFieldFpo customFieldFpo : getCustomFieldRepository().findByTableId(recordType.getId())) {
			switch (CustomFieldTypeConst.getConstant(customFieldFpo.getCustomFieldTypeId())) {
				case CFT_CHECKBOX:
				case CFT_COUNT: {
					CustomIntegerFpo oldFpo = getCustomIntegerRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
					if (oldFpo != null) {
						CustomIntegerFpo newFpo = new CustomIntegerFpo();
						newFpo.setDefaultValues();
						newFpo.setCustomFieldId(oldFpo.getCustomFieldId());
						newFpo.setInfo(oldFpo.getInfo());
						newFpo.setRecordId(newRecordId);
						getCustomIntegerRepository().save(newFpo);
					}
					break;
				}
				case CFT_DATE: {
					CustomTimeStampFpo oldFpo = getCustomTimeStampRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
					if (oldFpo != null) {
						CustomTimeStampFpo newFpo = new CustomTimeStampFpo();
						newFpo.setDefaultValues();
						newFpo.setCustomFieldId(oldFpo.getCustomFieldId());
						newFpo.setInfo(oldFpo.getInfo());
						newFpo.setRecordId(newRecordId);
						getCustomTimeStampRepository().save(newFpo);
					}
					break;
				}
				case CFT_MONEY:
				case CFT_QUANTITY: {
					CustomDecimalFpo oldFpo = getCustomDecimalRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
					if (oldFpo != null) {
						CustomDecimalFpo newFpo = new CustomDecimalFpo();
						newFpo.setDefaultValues();
						newFpo.setRecordId(newRecordId);
						newFpo.setInfo(oldFpo.getInfo());
						newFpo.setCustomFieldId(oldFpo.getCustomFieldId());
						getCustomDecimalRepository().save(newFpo);
					}
					break;
				}
				case CFT_LIST:
				case CFT_RADIO_GROUP: {
					CustomSetFpo oldFpo = getCustomSetRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
					if (oldFpo != null) {
						CustomSetFpo newFpo = new CustomSetFpo();
						newFpo.setCustomFieldId(oldFpo.getCustomFieldId());
						newFpo.setInfo(oldFpo.getInfo());
						newFpo.setRecordId(newRecordId);
						getCustomSetRepository().save(newFpo);
					}
					break;
				}
				case CFT_TEXT: {
					CustomVarCharFpo oldFpo = getCustomVarCharRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
					if (oldFpo != null) {
						CustomVarCharFpo newFpo = new CustomVarCharFpo();
						newFpo.setRecordId(newRecordId);
						newFpo.setInfo(oldFpo.getInfo());
						newFpo.setCustomFieldId(oldFpo.getCustomFieldId());
						getCustomVarCharRepository().save(newFpo);
					}
					break;
				}
				case CFT_LONG_TEXT: {
					CustomVarCharLongFpo oldFpo = getCustomVarCharLongRepository().findByCustomFieldIdAndRecordId(customFieldFpo.getId(), recordId);
					if (oldFpo != null) {
						CustomVarCharLongFpo newFpo = new CustomVarCharLongFpo();
						newFpo.setRecordId(newRecordId);
						newFpo.setInfo(oldFpo.getInfo());
						newFpo.setCustomFieldId(oldFpo.getCustomFieldId());
						getCustomVarCharLongRepository().save(newFpo);
					}
					break;
				}
				// Any type not matched above, including a constant with no case here, copies
				// nothing.
				default:	// unknown type
					break;
			}
		}
	}

	@FbTransactional
	public void deleteCustomValues(RecordTypeConst module, int recordId) {
		for (CustomFieldFpo customField : getCustomFields(module)) {
			switch (CustomFieldTypeConst.getConstant(customField.getCustomFieldTypeId())) {
				case CFT_CHECKBOX:
				case CFT_COUNT:
					getCustomIntegerRepository().deleteByCustomFieldIdAndRecordId(customField.getId(), recordId);
					break;
				case CFT_DATE:
					getCustomTimeStampRepository().deleteByCustomFieldIdAndRecordId(customField.getId(), recordId);
					break;
				case CFT_MONEY:
				case CFT_QUANTITY:
					getCustomDecimalRepository().deleteByCustomFieldIdAndRecordId(customField.getId(), recordId);
					break;
				case CFT_LIST:
				case CFT_RADIO_GROUP:
					getCustomSetRepository().deleteByCustomFieldIdAndRecordId(customField.getId(), recordId);
					break;
				case CFT_TEXT:
					getCustomVarCharRepository().deleteByCustomFieldIdAndRecordId(customField.getId(), recordId);
					break;
				case CFT_LONG_TEXT:
					getCustomVarCharLongRepository().deleteByCustomFieldIdAndRecordId(customField.getId(), recordId);
					break;
			}
		}
	}

	/**
	 * Copies info from one field list to another without any repository access. Fields match by
	 * name and type id, and list or radio fields must also share a custom list name, so both must
	 * carry a list. Because the inner loop does not stop, a target takes the info of the last
	 * matching source.
	 */
	public static void mapCustomFields(List<CustomField> copyFromList, List<CustomField> copyToList) {
		for (CustomField toCustomField : copyToList) {
			for (CustomField fromCustomField : copyFromList) {
				if (toCustomField.getName().equals(fromCustomField.getName()) && (toCustomField.getTypeID() == fromCustomField.getTypeID()) &&
					((toCustomField.getType() != CustomFieldTypeConst.CFT_LIST && toCustomField.getType() != CustomFieldTypeConst.CFT_RADIO_GROUP)
						|| (toCustomField.getCustomList().getName().equals(fromCustomField.getCustomList().getName())))) {
					toCustomField.setInfo(fromCustomField.getInfo());
				}
			}
		}
	}
}
