/*
 * Provides a modal support window that checks a user name and password against a remote support
 * login URL, then lets the signed-in user type SQL, run it against the database described by the
 * DatabaseSettings passed to showDialog, and view the results in a table. A run goes from the run
 * button through a session-time check, the two query history stacks and a remote query log call.
 * It then takes either a SELECT path that returns rows or an update path that reports one row per
 * statement, and both store a DataExportResult in queryData, which buildTable turns into table
 * rows. The back and next buttons walk the history stacks without running anything. Callers must
 * open the window through showDialog, because only it sets dbSettings and the login state that
 * every run depends on.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.client.common.Keys;
import com.peldatec.eve.DataExportResultRowData;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.gui.button.ButtonAction;
import com.dortevia.gui.button.FBSideToolbar;
import com.dortevia.gui.button.FBSideToolbarButton;
import com.dortevia.gui.misc.IconTitleBorderPanel;
import com.dortevia.gui.table.FBTable;
import com.dortevia.gui.table.FBTableColumnSettings;
import com.dortevia.gui.table.FBTableModel;
import com.dortevia.gui.textfield.FBPasswordField;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.textfield.FbCodeEditor;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jidesoft.grid.TableUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Add the ability to run a query to the database
 * The window opens (if support logged in)
 * There is a text box to input a query
 * The table will then show the values of that query
 */
public class DataQueryDialog extends JDialog {
    /**
     * Session length in minutes; it starts at 15 and the constructor multiplies it by 4 (giving
     * 60) when the employee check in Util passes.
     */
    private int supportTimeoutLimit = 15;
    /**
     * Executed queries with the oldest at the bottom; the top is always the query shown after a
     * back or next step, and resizeStack caps the size.
     */
    private Stack<String> sqlHistoryStack = new Stack<>();
    /**
     * Newer queries stepped over by the back button, with the most recently stepped-over one on
     * top; next moves them back, and a new run folds them all back into sqlHistoryStack.
     */
    private Stack<String> poppedHistoryStack = new Stack<>();
    /**
     * Result of the latest run, read by buildTable both after a run and when the Raw data check
     * box is toggled.
     */
    private DataExportResult queryData;
    private FBTableModel<DataExportResultRowData> mdlResults;
    private boolean supportLoggedIn;
    /**
     * Set at successful login and measured against by isSupportLoggedIn; it is only read while
     * supportLoggedIn is true, so its initial null is never dereferenced.
     */
    private Date supportLoginTime;
    private String supportUsername;
    /**
     * Connection details kept by showDialog; each run builds a fresh data source from them.
     */
    private DatabaseSettings dbSettings;

    public DataQueryDialog() {
        // The true flag makes the dialog modal, so setVisible in showDialog blocks until the
        // window is closed.
        super(UtilGui.getParentFrame(), "Support Query", true);
        // Must run before the model and key bindings below, because it creates tblResults and the
        // three toolbar buttons they use.
        initComponents();
        if (Util.isFishbowlEmployee())
            supportTimeoutLimit *= 4;

        mdlResults = new FBTableModel<>(tblResults, new FBTableColumnSettings(true, false));
        // Keyboard shortcuts: Ctrl+Enter runs the query, Ctrl+Shift+B steps back in history and
        // Ctrl+Shift+N steps forward.
        ButtonAction.registerCtrlKeyEvent(btnSqlRun, KeyEvent.VK_ENTER);
        ButtonAction.registerCtrlShiftKeyEvent(btnSqlBack, KeyEvent.VK_B);
        ButtonAction.registerCtrlShiftKeyEvent(btnSqlNext, KeyEvent.VK_N);
    }

    public void showDialog(DatabaseSettings dbSettings) {
        this.dbSettings = dbSettings;

        // The dialog is shown only after a successful support login; on cancel or failure
        // showDialog returns without showing anything.
        if (validateLogin()) {
            setVisible(true);
        }
    }

    /**
     * Shows pnlLogin in an option dialog and sends the typed credentials, plus the registered
     * company name, as query parameters to the support login URL. It accepts only when the whole
     * response body, with its lines joined without separators, equals "Valid". On success it
     * records the login state, tells the user the session length and returns true; every failure
     * path shows an error and returns false.
     */
    private boolean validateLogin() {
        int result = UtilGui.showOptionDialog(pnlLogin, "Support Login", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so pressing OK passes this test,
        // while Cancel or closing the window returns false.
        if (result != JOptionPane.YES_OPTION)
            return false;
        // A blank user name or password is rejected locally, without contacting the server.
        if (Util.isEmpty(txtUserName) || Util.isEmpty(txtPassword)) {
            UtilGui.showMessageDialog("Support login is invalid.", "Support Login Failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String supportUserName = txtUserName.getText();
        String password = new String(txtPassword.getPassword());
        String companyName = Keys.getServerInstance().getRegisteredName();
        // Each parameter goes through encodeParam, so a user name such as "a b&c" becomes
        // "a%20b%26c" and cannot split the query string.
        StringBuilder url = new StringBuilder(URLConst.FB_SUPPORT_LOGIN.getUrl());
        url.append("?c=").append(encodeParam(companyName));
        url.append("&name=").append(encodeParam(supportUserName));
        url.append("&pass=").append(encodeParam(password));

        try {
            // The parameters are already encoded, so this replacement only affects literal spaces
            // in the base URL.
            URL webSite = new URL(url.toString().replaceAll(" ", "%20"));
            URLConnection urlConnection = webSite.openConnection();
            StringBuilder response = new StringBuilder();

            // try-with-resources closes the reader and the underlying stream even when reading
            // fails part way.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
            // The comparison is exact and case-sensitive, so "valid" or "Valid." fails; readLine
            // strips line endings, so a body of "Valid\n" still matches.
            if (!Util.isEmpty(response) && "Valid".equals(response.toString())) {
                // These three fields together form the session that isSupportLoggedIn and the run
                // handler rely on.
                supportLoggedIn = true;
                supportLoginTime = new Date();
                supportUsername = supportUserName;
                String message = "You have successfully logged in as " + supportUserName + ".\nYour session will expire in " + supportTimeoutLimit + " minutes.";
                UtilGui.showMessageDialog(message, "Support Login Success", JOptionPane.INFORMATION_MESSAGE);
                return true;
            } else {
                UtilGui.showMessageDialog("Support login is invalid.", "Support Login Failed", JOptionPane.ERROR_MESSAGE);
            }

        } catch (MalformedURLException e) {
            // URL errors and network errors end the same way: a logged warning, a message to the
            // user and the false return below.
            FBLogger.warn("Unable to create url for support login.", e);
            UtilGui.showMessageDialog("You are unable to connect to the support login.", "Unable to login.", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            FBLogger.warn("Stream is invalid.", e);
            UtilGui.showMessageDialog("You are unable to connect to the support login.", "Unable to login.", JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    /**
     * Percent-encodes a value as UTF-8 for a URL query. URLEncoder writes spaces as "+", which is
     * turned into "%20", while a literal plus was already encoded as "%2B" and is left alone. A
     * null value becomes the text "null" through String.valueOf.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }


    //When run is clicked, run the query and load the table
    private void btnSqlRunActionPerformed() {
        // The session is checked on every run, not only at login, so an expired session blocks
        // queries even while the dialog stays open.
        if (!isSupportLoggedIn()) {
            UtilGui.showErrorMessageDialog("Support session has expired. Login to run queries.", "Session Expired");
            return;
        }

        String query = txtSql.getText();

        // History and the remote log are updated before execution, so a query is recorded even
        // when it then fails.
        updateSqlHistory(query);

        logQuery(query, supportUsername);

        // A new data source is made for each run; try-with-resources closes the connection and
        // statement after the branch below.
        MariaDbDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {

            if (query.replaceFirst("(?s)^(\\s*(/\\*.*?\\*/|(--\\s|#)[^\\n]*(\\n|$)))*\\s*", "").regionMatches(true, 0, "SELECT", 0, 6))
                queryData = getSelectResults(statement, query);
            else
                queryData = runSupportQuery(statement, query);

        } catch (Throwable e) {
            // Any failure, including the wrapped exceptions from getSelectResults, is logged and
            // shown with its message; queryData is not assigned in that case.
            FBLogger.error(e.getMessage(), e);
            UtilGui.showErrorMessageDialog(e.getMessage(), "Query Error");
        }
        
        // Rebuilds the table from queryData whether or not the run succeeded.
        buildTable();
    }

    /**
     * Sends the registered company name, the support user name and the query text as parameters to
     * the query log URL; the response is not used.
     */
    private void logQuery(String query, String username) {
        Keys keyInfo = Keys.getServerInstance();
        Map<String, String> params = new HashMap<>();
        params.put("c", keyInfo.getRegisteredName());
        params.put("username", username);
        params.put("query", query);
        Util.getResponseFromUrl(URLConst.FB_QUERY_LOG.getUrl(), params);
    }

    /**
     * Runs non-SELECT text with executeUpdate one statement at a time and reports each statement
     * as a row of Query, Entities Changed and Message. A failing statement records 0 and its error
     * and the loop continues, so later statements still run on the same Statement.
     */
    private DataExportResult runSupportQuery(Statement statement, String query) {
        String[] concurrentQueries;
        // Splits on every semicolon not preceded by a backslash, so "UPDATE t SET s='x\;y'; DELETE
        // FROM u" yields two statements. String.split drops trailing empty pieces, so "UPDATE t;"
        // gives one statement, but a trailing semicolon followed by spaces leaves a blank piece
        // that is still executed and reported.
        if (query.contains(";"))
            concurrentQueries = query.split("(?<!\\\\);");
        else
            concurrentQueries = new String[]{query};

        DataExportResult dataExportResult = new DataExportResult();
        // Headers and types are added in pairs, so index i of each list describes column i of
        // every row added below.
        dataExportResult.getHeaders().add("Query");
        dataExportResult.getTypes().add(String.class);
        dataExportResult.getHeaders().add("Entities Changed");
        dataExportResult.getTypes().add(Integer.class);
        dataExportResult.getHeaders().add("Message");
        dataExportResult.getTypes().add(String.class);

        for (String nativeQuery : concurrentQueries) {
            // Turns the escaped "\;" back into a plain semicolon, so the statement sent to the
            // database contains the character the user meant.
            nativeQuery = nativeQuery.replace("\\;", ";").trim();
            List<Serializable> row = new LinkedList<>();
            row.add(nativeQuery);
            try {
                // JDBC returns the affected row count here, or 0 for statements that return
                // nothing, such as DDL.
                int entitiesChanged = statement.executeUpdate(nativeQuery);
                row.add(entitiesChanged);
                row.add("Success");

            } catch (SQLException e) {
                row.add(0);
                // Prefers the innermost message when the driver wraps an SQLException inside
                // another cause; otherwise it uses the message of the cause or of the exception
                // itself. Newlines become spaces so the message fits one table cell, and a null
                // message shows as "null".
                if (e.getCause() instanceof SQLException && e.getCause().getCause() != null)
                    row.add(e.getCause().getCause().getMessage().replace('\n', ' '));
                else
                    row.add(String.valueOf((e.getCause() != null ? e.getCause() : e).getMessage()).replace('\n', ' '));
            }
            dataExportResult.getResults().add(row);
        }
        return dataExportResult;
    }

    //Runs a select query and collects its headers, column types and rows
    private DataExportResult getSelectResults(Statement statement, String nativeQuery) {
        // Executes the query and copies the column labels, the Java class of each column from the
        // metadata, and every row into a DataExportResult held fully in memory.
        DataExportResult result = new DataExportResult();
        try (ResultSet rs = statement.executeQuery(nativeQuery)) {
            int colCount = rs.getMetaData().getColumnCount();

            // Add headers to the result
            for (int i = 1; i <= colCount; i++) {
                // getColumnLabel returns the AS alias when one is given, so "SELECT id AS partId"
                // shows the header partId.
                result.getHeaders().add(rs.getMetaData().getColumnLabel(i));
                // Loads the class name reported by the driver so buildTable can format values by
                // type; a name that cannot be loaded becomes an ExceptionMainFree with UNKNOWN.
                result.getTypes().add(Class.forName(rs.getMetaData().getColumnClassName(i)));
            }
            //Iterate through the result set and add the rows.
            while (rs.next()) {
                List<Serializable> resultRow = new ArrayList<Serializable>();
                // JDBC columns are 1-based, so both loops run from 1 through colCount inclusive.
                for (int i = 1; i <= colCount; i++) {
                    // A null value passes the cast, but a value of a non-Serializable type throws
                    // ClassCastException, which is not caught here and reaches the Throwable
                    // handler in btnSqlRunActionPerformed.
                    resultRow.add((Serializable) rs.getObject(i));
                }
                result.getResults().add(resultRow);
            }
        } catch (SQLException e) {
            // SQL errors are wrapped with the driver's message so the caller's error dialog can
            // show it.
            throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.DB_FAILED_EXECUTE, e, e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.UNKNOWN, e);
        }
        return result;
    }

    //This is the method that populates the result table
    private void buildTable() {
        // Because the table is cleared first, a null queryData leaves an empty table; the row
        // count label is only rewritten on the non-null path.
        mdlResults.clearData();
        if (queryData == null)
            return;

        // Column settings are derived from the headers and types in queryData; the Raw data flag
        // selects formatted or unformatted display, which is why toggling the check box only needs
        // this rebuild.
        mdlResults.setSettings(DataExportResultRowData.getSettings(queryData, chkRawData.isSelected(), false));
        //List considered to contain list of rows
        List<DataExportResultRowData> rowData = new ArrayList<>();
        int rowCount = 0;
        //Create the row data to add to the table
        for (List<Serializable> list : queryData.getResults()) {
            // Each row gets a zero-based index in result order: the first result row is 0 and the
            // second is 1.
            DataExportResultRowData row = new DataExportResultRowData(rowCount++, list);
            rowData.add(row);
        }
        //Add to the table the information
        mdlResults.setTableData(rowData);
        mdlResults.setTableFixedWidth(false);

        //Format the table
        TableUtils.autoResizeAllColumns(tblResults);
        // Shows the model's row count, for example "3" after a SELECT returning three rows, or the
        // number of statements after an update run.
        lblRowDisplay.setText(mdlResults.getRowCount() + "");
    }

    //A session limit for each support login.
    private boolean isSupportLoggedIn() {
        // The session expires lazily, only when this check is called, and once the flag is cleared
        // it stays false because nothing in the dialog logs in again.
        Date nowTime = new Date();
        if (supportLoggedIn) {
            long diff = nowTime.getTime() - supportLoginTime.getTime();
            // The limit is in milliseconds: 15 minutes gives 1000*60*15 = 900000, and 60 minutes
            // gives 3600000. At exactly the limit the session is still valid, because the test is
            // strictly greater.
            if (diff > (1000 * 60 * supportTimeoutLimit)) {
                supportLoggedIn = false;
            }
        }
        return supportLoggedIn;
    }

    //Methods to keep track of history
    private void updateSqlHistory(String query) {
        // Back becomes available when at least one query came before this one; Next is disabled
        // because a new run is always the newest entry.
        btnSqlBack.setEnabled(sqlHistoryStack.size() > 0);
        btnSqlNext.setEnabled(false);

        // Entries skipped with Back are restored before the new query is pushed. Example: A,B,C
        // after two Back steps is A, with popped holding C,B and B on top; popping moves B and
        // then C back, giving A,B,C, and the new query D lands on top as A,B,C,D.
        if (poppedHistoryStack.empty()) {
            sqlHistoryStack.push(query);
        } else {
            int poppedSize = poppedHistoryStack.size();
            for (int i = 0; i < poppedSize; i++) {
                sqlHistoryStack.push(poppedHistoryStack.pop());
            }
            sqlHistoryStack.push(query);
        }

        // The capacity comes from a system property that is read again on every run.
        int size = SystemPropertyConst.DATA_EXPORT_SQL_HISTORY_SIZE.getInt();

        if (sqlHistoryStack.size() > size) {
            resizeStack(size);
        }
    }

    /**
     * Keeps the newest size entries and drops the older ones, preserving their order through two
     * reversals. Example with size 3: A,B,C,D with D on top goes to an intermediate D,C,B and then
     * back to B,C,D, dropping A. The caller only calls this when the stack is larger than size, so
     * the pops never run out.
     */
    private void resizeStack(int size) {
        Stack<String> intermediateStack = new Stack<>();
        Stack<String> newStack = new Stack<>();

        for (int i = 0; i < size; i++) {
            intermediateStack.push(sqlHistoryStack.pop());
        }

        for (int i = 0; i < size; i++) {
            newStack.push(intermediateStack.pop());
        }
        // Replaces the field with the new stack object instead of refilling the old one.
        sqlHistoryStack = newStack;
    }

    private void btnSqlBackActionPerformed() {
        // Back with no history only disables itself.
        if (sqlHistoryStack.empty()) {
            btnSqlBack.setEnabled(false);
            return;
        }

        // Next is enabled unconditionally; when nothing was actually stepped over, the first Next
        // click finds poppedHistoryStack empty and only disables itself.
        btnSqlNext.setEnabled(true);

        // At least one entry always stays in sqlHistoryStack, so the peek below has a query to
        // show; with one entry left, Back shows it again and disables itself.
        if (sqlHistoryStack.size() > 1) {
            poppedHistoryStack.push(sqlHistoryStack.pop());
            if (sqlHistoryStack.size() <= 1) {
                btnSqlBack.setEnabled(false);
            }
        } else {
            btnSqlBack.setEnabled(false);
        }
        // Only the editor text changes; the shown query does not run until Run is pressed.
        txtSql.setText(sqlHistoryStack.peek());
    }

    private void btnSqlNextActionPerformed() {
        // Next with nothing stepped over only disables itself, mirroring Back.
        if (poppedHistoryStack.empty()) {
            btnSqlNext.setEnabled(false);
            return;
        }

        btnSqlBack.setEnabled(true);
        if (poppedHistoryStack.size() >= 1) {
            // Moves the most recently stepped-over query back on top of the history so the peek
            // below shows it; the history then holds at least two entries, which is why Back was
            // re-enabled.
            sqlHistoryStack.push(poppedHistoryStack.pop());
            if (poppedHistoryStack.empty()) {
                btnSqlNext.setEnabled(false);
            }
        } else {
            btnSqlNext.setEnabled(false);
        }
        txtSql.setText(sqlHistoryStack.peek());
    }

    /**
     * Reformats the stored queryData without touching the database.
     */
    private void chkRawDataActionPerformed() {
        //Rerun the formatting for the data based on the checked value
        buildTable();
    }

    private void tableMouseClicked(MouseEvent e) {
        // A double click allows selecting whole columns, and any other click count switches column
        // selection back off.
        if (e.getClickCount() == 2) {
            tblResults.setColumnSelectionAllowed(true);
        } else {
            tblResults.setColumnSelectionAllowed(false);
        }
    }

    /**
     * Creates and lays out the widgets and assigns the fields that the constructor then uses for
     * the model and key bindings. The query editor and the side toolbar sit in the top half of a
     * vertical split. The results table, the Raw data check box and the row count sit in the
     * bottom half.
     */
    private void initComponents() {
        //Create all the UI components
        JPanel panel1 = new JPanel();
        JSplitPane splitPane1 = new JSplitPane();
        IconTitleBorderPanel pnlQuery = new IconTitleBorderPanel();
        txtSql = new FbCodeEditor();
        FBSideToolbar tbrSql = new FBSideToolbar();
        btnSqlRun = new FBSideToolbarButton();
        btnSqlBack = new FBSideToolbarButton();
        btnSqlNext = new FBSideToolbarButton();
        IconTitleBorderPanel pnlTableIcon = new IconTitleBorderPanel();
        JPanel pnlTable = new JPanel();
        chkRawData = new JCheckBox();
        JScrollPane scrollPane1 = new JScrollPane();
        tblResults = new FBTable();
        JLabel lblRowCount = new JLabel();
        lblRowDisplay = new JLabel();
        pnlLogin = new JPanel();
        JLabel lblUserName = new JLabel();
        txtUserName = new FBTextField();
        JLabel lblPassword = new JLabel();
        txtPassword = new FBPasswordField();

        setTitle("Support Query");
        setName("this");
        //This portion configures and lays out these user interface elements
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(5, 5));

        //======== panel1 ========
        {
            panel1.setBorder(new EmptyBorder(5, 5, 5, 5));
            panel1.setName("panel1");
            panel1.setLayout(new BorderLayout(5, 5));

            //======== splitPane1 ========
            {
                splitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
                // A weight of 0.5 shares extra height equally between the query and data panels
                // when the dialog is resized.
                splitPane1.setResizeWeight(0.5);
                splitPane1.setName("splitPane1");

                //======== pnlQuery ========
                {
                    pnlQuery.setTitle("SQL");
                    pnlQuery.setPreferredSize(new Dimension(77, 200));
                    pnlQuery.setName("pnlQuery");
                    pnlQuery.setLayout(new GridBagLayout());
                    ((GridBagLayout) pnlQuery.getLayout()).columnWidths = new int[]{0, 0, 0};
                    ((GridBagLayout) pnlQuery.getLayout()).rowHeights = new int[]{0, 0};
                    ((GridBagLayout) pnlQuery.getLayout()).columnWeights = new double[]{1.0, 0.0, 1.0E-4};
                    ((GridBagLayout) pnlQuery.getLayout()).rowWeights = new double[]{1.0, 1.0E-4};

                    //---- txtSql ----
                    txtSql.setAutoInspecting(true);
                    txtSql.setVirtualSpaceAllowed(false);
                    txtSql.setName("txtSql");
                    // Column 0 has weight 1.0 in this layout, so the editor takes the free width
                    // and the toolbar keeps its preferred width.
                    pnlQuery.add(txtSql, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 5), 0, 0));

                    //======== tbrSql ========
                    {
                        tbrSql.setName("tbrSql");

                        //---- btnSqlRun ----
                        btnSqlRun.setIcon(new ImageIcon(getClass().getResource("/side_toolbar/media_play_green16.png")));
                        btnSqlRun.setToolTipText("Run Query");
                        btnSqlRun.setName("btnSqlRun");
                        // The buttons call their handlers through lambdas; the keyboard shortcuts
                        // registered in the constructor trigger the same buttons.
                        btnSqlRun.addActionListener(e -> btnSqlRunActionPerformed());
                        tbrSql.add(btnSqlRun);

                        //---- btnSqlBack ----
                        btnSqlBack.setIcon(new ImageIcon(getClass().getResource("/side_toolbar/navigate_left16.png")));
                        btnSqlBack.setToolTipText("Get previously executed query from history.");
                        btnSqlBack.setName("btnSqlBack");
                        btnSqlBack.addActionListener(e -> btnSqlBackActionPerformed());
                        tbrSql.add(btnSqlBack);

                        //---- btnSqlNext ----
                        btnSqlNext.setIcon(new ImageIcon(getClass().getResource("/side_toolbar/navigate_right16.png")));
                        btnSqlNext.setToolTipText("Get next query from history.");
                        btnSqlNext.setName("btnSqlNext");
                        btnSqlNext.addActionListener(e -> btnSqlNextActionPerformed());
                        tbrSql.add(btnSqlNext);
                    }
                    pnlQuery.add(tbrSql, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
                }
                splitPane1.setTopComponent(pnlQuery);

                //======== pnlTableIcon ========
                {
                    pnlTableIcon.setTitle("Data");
                    pnlTableIcon.setPreferredSize(new Dimension(100, 200));
                    pnlTableIcon.setName("pnlTableIcon");
                    pnlTableIcon.setLayout(new GridBagLayout());
                    ((GridBagLayout) pnlTableIcon.getLayout()).columnWidths = new int[]{0, 0};
                    ((GridBagLayout) pnlTableIcon.getLayout()).rowHeights = new int[]{0, 0};
                    ((GridBagLayout) pnlTableIcon.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
                    ((GridBagLayout) pnlTableIcon.getLayout()).rowWeights = new double[]{1.0, 1.0E-4};

                    //======== pnlTable ========
                    {
                        pnlTable.setName("pnlTable");
                        pnlTable.setLayout(new GridBagLayout());
                        ((GridBagLayout) pnlTable.getLayout()).columnWidths = new int[]{0, 0, 0, 0};
                        ((GridBagLayout) pnlTable.getLayout()).rowHeights = new int[]{0, 0, 0};
                        ((GridBagLayout) pnlTable.getLayout()).columnWeights = new double[]{1.0, 0.0, 0.0, 1.0E-4};
                        ((GridBagLayout) pnlTable.getLayout()).rowWeights = new double[]{1.0, 0.0, 1.0E-4};

                        //---- chkRawData ----
                        chkRawData.setText("Raw data");
                        chkRawData.setToolTipText("Shows the data without formatting.");
                        chkRawData.setName("chkRawData");
                        chkRawData.addActionListener(e -> chkRawDataActionPerformed());
                        pnlTable.add(chkRawData, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));

                        //======== scrollPane1 ========
                        {
                            scrollPane1.setName("scrollPane1");

                            //---- tblResults ----
                            tblResults.setName("tblResults");
                            // Forwards every click to tableMouseClicked, which switches column
                            // selection by click count.
                            tblResults.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mouseClicked(MouseEvent e) {
                                    tableMouseClicked(e);
                                }
                            });
                            scrollPane1.setViewportView(tblResults);
                        }
                        // The scroll pane spans all three columns of row 0, above the check box,
                        // the label and the count in row 1.
                        pnlTable.add(scrollPane1, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));

                        //---- lblRowCount ----
                        lblRowCount.setText("Row Count:");
                        lblRowCount.setName("lblRowCount");
                        pnlTable.add(lblRowCount, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 5), 0, 0));

                        //---- lblRowDisplay ----
                        lblRowDisplay.setText("0");
                        // Starts at 0 and is rewritten by buildTable after each non-null result.
                        lblRowDisplay.setName("lblRowDisplay");
                        pnlTable.add(lblRowDisplay, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
                    }
                    pnlTableIcon.add(pnlTable, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
                }
                splitPane1.setBottomComponent(pnlTableIcon);
            }
            panel1.add(splitPane1, BorderLayout.CENTER);
        }
        contentPane.add(panel1, BorderLayout.CENTER);
        setSize(520, 440);
        // Called after setSize, so the centering on the owner uses the final dialog size.
        setLocationRelativeTo(getOwner());

        //======== pnlLogin ========
        {
            // pnlLogin is never added to the content pane; validateLogin shows it as the body of
            // the login option dialog.
            pnlLogin.setName("pnlLogin");
            pnlLogin.setLayout(new GridBagLayout());
            ((GridBagLayout) pnlLogin.getLayout()).columnWidths = new int[]{0, 126, 0};
            ((GridBagLayout) pnlLogin.getLayout()).rowHeights = new int[]{0, 0, 0};
            ((GridBagLayout) pnlLogin.getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0E-4};
            ((GridBagLayout) pnlLogin.getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0E-4};

            //---- lblUserName ----
            lblUserName.setText("User Name:");
            lblUserName.setName("lblUserName");
            pnlLogin.add(lblUserName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0));

            //---- txtUserName ----
            txtUserName.setMinimumSize(new Dimension(150, 24));
            // Matching minimum and preferred sizes keep the user name field 150 pixels wide inside
            // the option dialog.
            txtUserName.setPreferredSize(new Dimension(150, 24));
            txtUserName.setName("txtUserName");
            pnlLogin.add(txtUserName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(5, 0, 5, 5), 0, 0));

            //---- lblPassword ----
            lblPassword.setText("Password:");
            lblPassword.setName("lblPassword");
            pnlLogin.add(lblPassword, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 5, 5, 5), 0, 0));

            //---- txtPassword ----
            txtPassword.setName("txtPassword");
            // validateLogin reads this field through getPassword and requires it to be non-empty.
            pnlLogin.add(txtPassword, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));
        }
    }

    //Variables Required for the Whole GUI
    private FBSideToolbarButton btnSqlRun;
    private FBSideToolbarButton btnSqlBack;
    private FBSideToolbarButton btnSqlNext;
    private FBTable tblResults;
    private JLabel lblRowDisplay;
    private JPanel pnlLogin;
    private FBTextField txtUserName;
    private FBPasswordField txtPassword;
    private FbCodeEditor txtSql;
    private JCheckBox chkRawData;
}
