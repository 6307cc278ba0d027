/*
 * Holds one custom list header (a CustomListFpo) together with its item records, and turns those
 * items into rows for two kinds of table views. Name, description and id reads and writes go
 * straight through to the header object, while add and remove edit the item list in place.
 * getTableItemOfItems yields generic five-value rows, and getItemRowDataList wraps each item in a
 * CustomListItemRowData that points back to this list.
 */
package com.peldatec.common.data.util;

import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.jdc.components.DefaultTableRowArray;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * CustomList, contains the CustomListFpo along with CustomListItems
 * <p>
 */
public class CustomList implements Serializable {

	private CustomListFpo customListFpo;
	private List<CustomListItemFpo> customListItems;

	/**
	 * Stores both references as given, so later add and remove calls change the caller's list too.
	 */
	public CustomList(CustomListFpo customListFpo,
			List<CustomListItemFpo> customListItems) {
		this.customListFpo = customListFpo;
		this.customListItems = customListItems;
	}

	/**
	 * Starts with a blank header and an empty ArrayList so the delegating accessors and add can be
	 * used without any setup.
	 */
	public CustomList() {
		CustomListFpo customListFpo = new CustomListFpo();
		List<CustomListItemFpo> customListItems = new ArrayList<CustomListItemFpo>();
		this.customListFpo = customListFpo;
		this.customListItems = customListItems;
	}

	public CustomListFpo getCustomListFpo() {
		return customListFpo;
	}

	public void setCustomListFpo(CustomListFpo customListFpo) {
		this.customListFpo = customListFpo;
	}

	public List<CustomListItemFpo> getCustomListItems() {
		return customListItems;
	}

	public void setCustomListItems(List<CustomListItemFpo> customListItems) {
		this.customListItems = customListItems;
	}

	public void setName(String name) {
		getCustomListFpo().setName(name);
	}

	public String getName() {
		return getCustomListFpo().getName();
	}

	public void setDescription(String description) {
		getCustomListFpo().setDescription(description);
	}

	public String getDescription() {
		return getCustomListFpo().getDescription();
	}

	public void add(CustomListItemFpo customListItemFpo) {
		customListItems.add(customListItemFpo);
	}

	public void remove(CustomListItemFpo customListItemFpo) {
		customListItems.remove(customListItemFpo);
	}

	public int getId() {
		return getCustomListFpo().getId();
	}

	public List<CustomListItemFpo> getItems() {
		return getCustomListItems();
	}

	/**
	 * Builds one row per item in list order, each holding name, description, list id, item id and
	 * finally the item object itself; two items give two rows, and an empty list gives an empty
	 * result.
	 */
	public ArrayList<TableRowData> getTableItemOfItems() {
		ArrayList<TableRowData> listItems = new ArrayList<TableRowData>();
		for (CustomListItemFpo customListItemFpo : getCustomListItems()) {

			Object[] row = { customListItemFpo.getName(),
					customListItemFpo.getDescription(),
					customListItemFpo.getListId(), customListItemFpo.getId(),
					customListItemFpo };

			DefaultTableRowArray dtrd = new DefaultTableRowArray(row);
			listItems.add(dtrd);

		}
		return listItems;
	}
	
	public List<CustomListItemRowData> getItemRowDataList() {
		List<CustomListItemRowData> rowDataList = new ArrayList<CustomListItemRowData>();
		for (CustomListItemFpo customListItemFpo : customListItems) {
			rowDataList.add(new CustomListItemRowData(this, customListItemFpo));
		}
		return rowDataList;
	}
}
