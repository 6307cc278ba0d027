/*
 * Converts stored custom-field, custom-list and list-item records into API objects, and list items
 * back into records. toObject can pull in the field's list through toListObject. That method loads
 * every item of the list from the item repository and maps each one through toListItemObject, so
 * one field conversion can read both repositories.
 */
package com.peldatec.eve.modules.logic.converters.setup;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.CustomListItem;
import com.dortevia.fbo.impl.CustomFieldImpl;
import com.dortevia.fbo.impl.CustomListImpl;
import com.dortevia.fbo.impl.CustomListItemImpl;
import com.dortevia.sdk.constants.CustomFieldTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CustomFieldConverter extends ImplController {
	/*-------------------------------CustomField---------------------------------*/
	public CustomField toObject (CustomFieldFpo record, Boolean hasList) {
		CustomField object = new CustomFieldImpl();

		object.setActive(record.isActiveFlag());
		// The list record is fetched by the field's list id only when hasList is true; otherwise
		// the custom list stays unset. Because hasList is a Boolean, a null value fails here on
		// unboxing.
		if (hasList) {
			CustomListFpo listFPO = getCustomListRepository().findById(record.getListId());
			object.setCustomList(toListObject(listFPO));
		}
		object.setDescription(record.getDescription());
		object.setID(record.getId());
		object.setName(record.getName());
		object.setRequired(record.isRequired());
		object.setSortOrder(record.getSortOrder());
		// The type is kept in two forms: the constant resolved from the type id here, and the raw
		// id on the next line.
		object.setType(CustomFieldTypeConst.getConstant(record.getCustomFieldTypeId()));
		object.setTypeID(record.getCustomFieldTypeId());
		object.setAccessRight(record.isAccessRight());

		return object;
	}

	/*------------------------CustomList and CustomListItem-----------------------*/
	public CustomList toListObject (CustomListFpo record) {
		CustomList object = new CustomListImpl();

		//Items
		ArrayList<CustomListItem> listItems = new ArrayList<>();
		// Items are found by this list's id and added in the order the repository returns them, so
		// no items gives an empty item list rather than null.
		List<CustomListItemFpo> fpoItems = getCustomListItemRepository().findAllByListId(record.getId());
		for (CustomListItemFpo itemFPO : fpoItems) {
			CustomListItem item = toListItemObject(itemFPO);
			listItems.add(item);
		}
		object.setCustomListItems(listItems);

		object.setDescription(record.getDescription());
		object.setID(record.getId());
		object.setName(record.getName());

		return object;
	}

	public CustomListItemFpo toListItemFPO (CustomListItem object, Integer listId) throws FBException {
		// A null list id is rejected because the record links an item to its list only through
		// this id.
		if (listId == null)
			throw new FBException("The custom list item must be tied to a list.");

		CustomListItemFpo fpo = new CustomListItemFpo();
		// Defaults are applied first so that the fields copied below override them.
		fpo.setDefaultValues();

		fpo.setDescription(object.getDescription());
		fpo.setId(object.getID());
		fpo.setListId(listId);
		fpo.setName(object.getName());

		return fpo;
	}

	public CustomListItem toListItemObject (CustomListItemFpo fpo) {
		CustomListItem object = new CustomListItemImpl();

		object.setDescription(fpo.getDescription());
		object.setID(fpo.getId());
		object.setName(fpo.getName());

		return object;
	}
}
