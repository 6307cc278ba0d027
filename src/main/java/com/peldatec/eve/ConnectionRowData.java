/*
 * Turns one live connection into a read-only, three-column table row. The row wraps either a
 * source proxy or an API session, depending on which constructor was used. The static initializer
 * builds the shared column definitions once. getSettings gives them to a table, and getRow fills
 * an array of colCount cells at each column's index.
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

public class ConnectionRowData  implements RowData {

    protected static FBTableColumn colName;
    protected static FBTableColumn colActivity;
    protected static FBTableColumn colClientType;
    protected static int colCount;

    static {
        // Runs before any row or settings object is built, so colCount is already 3 and the column
        // fields are set.
        init();
    }

    private SourceProxy sourceProxy;
    private ApiSession apiSession;

    public ConnectionRowData(final SourceProxy sourceProxy) {
        this.sourceProxy = sourceProxy;
    }
    public ConnectionRowData(final ApiSession apiSession) {
        this.apiSession = apiSession;
    }

    /**
     * colCount++ gives out indexes 0, 1 and 2 in declaration order and leaves colCount at 3. A
     * column added here gets the next index and enlarges every row.
     */
    protected static void init() {
        colCount = 0;
        colName = new FBTableColumn(colCount++, "Name", String.class, 200, "", FBTableColumnEditable.NOT_EDITABLE, false, true);
        colActivity = new FBTableColumn(colCount++, "Last Activity", String.class, 100, "", FBTableColumnEditable.NOT_EDITABLE, false, false);
        colClientType = new FBTableColumn(colCount++, "Client Type", String.class, 100, "", FBTableColumnEditable.NOT_EDITABLE, false, false);
    }

    /**
     * Connections have no database id, so every row reports -1.
     */
    public int getID() {
        return -1;
    }

    public String getValue() {
        // Each constructor sets only one field; a null apiSession means the row wraps a source
        // proxy.
        if (this.apiSession == null) {
            return this.sourceProxy.getName();
        } else {
            return this.apiSession.getUserCredentials().getUsername();
        }
    }

    public SourceProxy getSourceProxy() {
        return this.sourceProxy;
    }

    public ApiSession getApiSession() {
        return this.apiSession;
    }

    @Override
    public Object[] getRow() {
        final Object[] row = new Object[colCount];
        if (this.apiSession == null) {
            row[colName.getColIndex()] = sourceProxy.getName();
            // The last event time is a millisecond timestamp, formatted with the shared SQL date
            // pattern.
            row[colActivity.getColIndex()] = Util.DATE_SQL_FORMATTER.format(new Date(sourceProxy.getLastEvent()));
            row[colClientType.getColIndex()] = sourceProxy.getClientType();
        } else {
            // API rows combine user name and IP address, so one user's sessions from different
            // hosts appear as separate names.
            row[colName.getColIndex()] = apiSession.getUserCredentials().getUsername() + "@" + apiSession.getIpAddress();
            row[colActivity.getColIndex()] = Util.DATE_SQL_FORMATTER.format(new Date(apiSession.getLastAccess()));
            // An API session without a client name is labeled as the generic API client.
            if (Util.isEmpty(apiSession.getClient())) {
                row[colClientType.getColIndex()] = "Fishbowl API";
            } else {
                row[colClientType.getColIndex()] = apiSession.getClient();
            }
        }
        return row;
    }

    /**
     * Rows are read-only, so edits are ignored.
     */
    @Override
    public void setValueAt(int columnId, Object value) {
    }

    @Override
    public boolean isCellEditable(int columnId) {
        return false;
    }

    public static FBTableColumnSettings getSettings() {
        final FBTableColumnSettings settings = new FBTableColumnSettings(true, true);
        settings.addColumn(colName);
        settings.addColumn(colActivity);
        settings.addColumn(colClientType);
        return settings;
    }

}
