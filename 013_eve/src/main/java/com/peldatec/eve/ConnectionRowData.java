/*
 * Turns one connection's proxy into a read-only table row with three columns: name, time of the
 * last event, and client type. A static initializer builds the shared column definitions once and
 * numbers them in order. Every row array is sized by that count and filled through each column's
 * own index, and getSettings hands the same column objects to the table setup.
 */
package com.peldatec.eve;

import com.peldatec.eve.io.SourceProxy;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Util;
import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;

import java.util.Date;

public class ConnectionRowData implements RowData
{
	protected static int colCount;
	protected static FBTableColumn colName;
	protected static FBTableColumn colActivity;
	protected static FBTableColumn colClientType;

	static
	{
		init();
	}

	private SourceProxy	sourceProxy;

	public ConnectionRowData(SourceProxy sourceProxy)
	{
		this.sourceProxy = sourceProxy;
	}

	// Protected Methods
	protected static void init()
	{
		// initialize the column settings
		colCount = 0;
		// colCount++ gives the columns positions 0, 1 and 2 and leaves colCount at 3, which getRow
		// uses as the array length.
		colName = new FBTableColumn(colCount++, "Name", String.class, 200, "", FBTableColumnEditable.NOT_EDITABLE, false, true);
		colActivity = new FBTableColumn(colCount++, "Last Activity", String.class, 100, "", FBTableColumnEditable.NOT_EDITABLE, false, false);
		colClientType = new FBTableColumn(colCount++, "Client Type", String.class, 100, "", FBTableColumnEditable.NOT_EDITABLE, false, false);
	}

	public int getID() {
		return -1;
	}

	public String getValue()
	{
		return sourceProxy.getName();
	}

	public SourceProxy getSourceProxy()
	{
		return sourceProxy;
	}

	public Object[] getRow()
	{
		Object[] row = new Object[colCount];

		row[colName.getColIndex()] = sourceProxy.getName();
		// getLastEvent is read as milliseconds since the epoch, so a value of 0 would show the
		// epoch moment.
		row[colActivity.getColIndex()] = DateUtil.formatDate(Util.DATE_SQL_FORMATTER, new Date(sourceProxy.getLastEvent()));
		// When Util.isEmpty reports the client type as empty, a fixed default label is shown
		// instead.
		row[colClientType.getColIndex()]=(!Util.isEmpty(sourceProxy.getClientType())?sourceProxy.getClientType():"Fishbowl API");
		return row;
	}

	public void setValueAt(int columnId, Object value)
	{
		// not editable
	}

	public boolean isCellEditable(int columnId)
	{
		// Always false, which matches setValueAt ignoring every write.
		return false;
	}

	public static FBTableColumnSettings getSettings() {
		FBTableColumnSettings settings;
		settings = new FBTableColumnSettings(true, true);
		settings.addColumn(colName);
		settings.addColumn(colActivity);
		settings.addColumn(colClientType);
		return settings;
	}
}
