/*
 * Adapts one custom list item to a read-only two-column table row showing its name and
 * description, and keeps a reference to the owning CustomList. getSettings supplies the matching
 * column definitions, and getRow returns values in the same order as the column ids 0 and 1.
 */
package com.peldatec.common.data.util;

import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;
import com.dortevia.gui.table.FBTableSettings;

/**
 * RowData for CustomListItemFpo objects.
 * <p>
 */
public class CustomListItemRowData implements RowData {

	/**
	 * Column definitions are static, so every settings object from getSettings shares these same
	 * instances; Name sorts ascending, Description is unsorted.
	 */
	private static final FBTableColumn colName = new FBTableColumn(0, "Name",
			String.class, 400, "", FBTableColumnEditable.NOT_EDITABLE, false,
			FBTableColumn.Sort.ASC);

	private static final FBTableColumn colDescription = new FBTableColumn(1,
			"Description", String.class, 400, "",
			FBTableColumnEditable.NOT_EDITABLE, false, FBTableColumn.Sort.NONE);

	private CustomList customList;
	private CustomListItemFpo customListItemFpo;

	public CustomListItemRowData(CustomList customList,
			CustomListItemFpo customListItemFpo) {
		this.customListItemFpo = customListItemFpo;
		this.customList = customList;
	}

	/**
	 * Row identity is the item's id, and getValue exposes its name.
	 */
	@Override
	public int getID() {
		return customListItemFpo.getId();
	}

	@Override
	public String getValue() {
		return customListItemFpo.getName();
	}

	public CustomListItemFpo getCustomListItemFpo() {
		return customListItemFpo;
	}

	public CustomList getCustomList() {
		return customList;
	}

	@Override
	public Object[] getRow() {
		return new Object[] { customListItemFpo.getName(),
				customListItemFpo.getDescription() };
	}

	/**
	 * Left empty because no column is editable, matching isCellEditable returning false for every
	 * column.
	 */
	@Override
	public void setValueAt(int columnId, Object value) {

	}

	@Override
	public boolean isCellEditable(int columnId) {
		return false;
	}

	/**
	 * Returns the FBTable Settings for CustomListItemRowData
	 * 
	 * @return FBTableSettings with appropriate columns
	 */
	public static FBTableSettings getSettings() {
		FBTableColumnSettings settings = new FBTableColumnSettings(true, true);
		settings.addColumn(colName);
		settings.addColumn(colDescription);
		return settings;
	}

}
