/*
 * Wraps one DatabaseSettings object as a read-only table row with four fixed columns, whose
 * indices come from a shared static counter. getSettings builds the column layout for the table,
 * and getRow fills an array using the same column positions. Equality and hashing delegate to the
 * wrapped settings, so rows for equal settings compare equal.
 */
package com.peldatec.eve.database;

import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;

/**
 * RowData implementation for the database settings table
 */
public class DatabaseSettingsRowData implements RowData {
	/**
	 * Each column below increments this as it is initialized in declaration order, giving indices
	 * 0 to 3 and leaving the value 4. It must stay above the columns: otherwise its own
	 * initializer would reset it to 0 after they ran, and getRow would build an empty array.
	 */
	private static int colCount = 0;
	private final static FBTableColumn COL_TYPE = new FBTableColumn(colCount++, "Type", String.class, 100);
	private final static FBTableColumn COL_HOST = new FBTableColumn(colCount++, "Host", String.class, 150);
	private final static FBTableColumn COL_DB_NAME = new FBTableColumn(colCount++, "Database Name", String.class, 150, "",
			FBTableColumnEditable.NOT_EDITABLE, false, true);
	private final static FBTableColumn COL_USER_NAME = new FBTableColumn(colCount++, "Username", String.class, 200);

	private DatabaseSettings dbSettings;

	public DatabaseSettingsRowData(DatabaseSettings dbSettings) {
		this.dbSettings = dbSettings;
	}

	public DatabaseSettings getDbSettings() {
		return dbSettings;
	}

	@Override
	public int getID() {
		return dbSettings.getId();
	}

	@Override
	public String getValue() {
		// Example: type MySQL, host db1 and user admin give MySQL:db1:admin; the port is left out.
		return dbSettings.getType() + ":" + dbSettings.getHost() + ":" + dbSettings.getUsername();
	}

	@Override
	public Object[] getRow() {
		Object[] row = new Object[colCount];
		row[COL_TYPE.getColIndex()] = dbSettings.getType();
		// Host and port share one column, for example db1:3306.
		row[COL_HOST.getColIndex()] = dbSettings.getHost() + ":" + dbSettings.getPort();
		row[COL_DB_NAME.getColIndex()] = dbSettings.getDbName();
		row[COL_USER_NAME.getColIndex()] = dbSettings.getUsername();
		return row;
	}

	@Override
	public void setValueAt(int columnID, Object value) {
		// no-op, there aren't any editable parameters
	}

	@Override
	public boolean isCellEditable(int columnID) {
		return false;
	}

	public static FBTableColumnSettings getSettings() {
		FBTableColumnSettings settings = new FBTableColumnSettings(false, true);
		settings.addColumn(COL_TYPE);
		settings.addColumn(COL_HOST);
		settings.addColumn(COL_DB_NAME);
		settings.addColumn(COL_USER_NAME);
		return settings;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DatabaseSettingsRowData rowData = (DatabaseSettingsRowData) o;

		// Two rows that both wrap null are equal, matching hashCode returning 0 for null.
		return dbSettings != null ? dbSettings.equals(rowData.dbSettings) : rowData.dbSettings == null;
	}

	@Override
	public int hashCode() {
		return dbSettings != null ? dbSettings.hashCode() : 0;
	}
}
