/*
 * Adapts either a SourceProxy or an ApiSession into a read-only, three-column table row showing
 * name, last activity and client type. A static initializer builds the shared column definitions
 * once, and getSettings hands those same column objects to the table. getRow sizes its array from
 * the column count and fills each slot by that column's index. Each instance holds just one of the
 * two sources, and getValue and getRow test apiSession for null to choose which one to read.
 */
package com.peldatec.eve;

import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.util.Util;
import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;

import java.util.Date;

public class ConnectionRowData implements RowData
{
	// STATICS
	//
	protected static int colCount;
	protected static FBTableColumn colName;
	protected static FBTableColumn colActivity;
	protected static FBTableColumn colClientType;

	static {
		// Runs once at class load, so the columns and colCount are set before any getRow or
		// getSettings call.
		init();
	}

	// MEMBERS
	//
	private SourceProxy sourceProxy;
	private ApiSession apiSession;

	/**
	 * Leaves apiSession null, which makes getValue and getRow read from the proxy.
	 */
	public ConnectionRowData(SourceProxy sourceProxy)
	{
		this.sourceProxy = sourceProxy;
	}

	/**
	 * Leaves sourceProxy null; getValue and getRow take the session branch because apiSession is
	 * non-null.
	 */
	public ConnectionRowData(ApiSession apiSession)
	{
		this.apiSession = apiSession;
	}

	protected static void init()
	{
		// colCount is post-incremented per column, so Name gets index 0, Last Activity 1, Client
		// Type 2, and colCount ends at 3.
		colCount = 0;

		colName = new FBTableColumn(colCount++, "Name", String.class, 200, "",
				FBTableColumnEditable.NOT_EDITABLE, false, true);

		colActivity = new FBTableColumn(colCount++, "Last Activity", String.class, 100, "",
				FBTableColumnEditable.NOT_EDITABLE, false, false);

		colClientType = new FBTableColumn(colCount++, "Client Type", String.class, 100, "",
				FBTableColumnEditable.NOT_EDITABLE, false, false);
	}

	public int getID()
	{
		// Every row reports -1, so no row carries a distinct id.
		return -1;
	}


	public String getValue() {
		if (apiSession == null)
		{
			return sourceProxy.getName();
		}

		return apiSession.getUserCredentials().getUsername();
	}

	public SourceProxy getSourceProxy() {
		return sourceProxy;
	}

	public ApiSession getApiSession() {
		return apiSession;
	}

	public Object[] getRow()
	{
		Object[] row = new Object[colCount];

		if (apiSession == null)
		{
			row[colName.getColIndex()] = sourceProxy.getName();
			// getLastEvent is passed to the Date constructor, so it is read as milliseconds since
			// the epoch.
			row[colActivity.getColIndex()] = Util.DATE_SQL_FORMATTER.format(new Date(sourceProxy.getLastEvent()));
			row[colClientType.getColIndex()] = sourceProxy.getClientType();
		}
		else
		{
			row[colName.getColIndex()] = apiSession.getUserCredentials().getUsername() + "@" + apiSession.getIpAddress();
			row[colActivity.getColIndex()] = Util.DATE_SQL_FORMATTER.format(new Date(apiSession.getLastAccess()));
			row[colClientType.getColIndex()] = "Fishbowl API";
		}

		return row;
	}

	public void setValueAt(int columnID, Object value)
	{
	}

	public boolean isCellEditable(int columnID)
	{
		return false;
	}

	public static FBTableColumnSettings getSettings()
	{
		FBTableColumnSettings settings = new FBTableColumnSettings(true, true);

		settings.addColumn(colName);
		settings.addColumn(colActivity);
		settings.addColumn(colClientType);

		return settings;
	}
}
