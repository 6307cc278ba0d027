/*
 * A modal Swing dialog collects MySQL connection details (database name, host, port, username,
 * password and, for some installs, a country), checks them and prepares the target database.
 * Pressing Connect runs validateData, then testConnection, then createDatabaseSettings, and closes
 * the dialog only if every step succeeds. testConnection requires a server version of 5.7 or
 * later, creates the named database when USE fails, and accepts an existing database only if it is
 * empty or its databaseversion and part tables can be queried. The caller reads the outcome after
 * the dialog closes: getDatabaseSettings stays null after Cancel or a failed attempt, and the
 * needsTables and newDatabase flags report what setup is still required.
 */
package com.peldatec.eve.database;

import com.peldatec.security.Encryptor;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.gui.textfield.FBPasswordField;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.textfield.FBTextFieldInt;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.DbConfig;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Because the dialog is modal, a caller that shows it blocks until closeDialog runs and can then
 * read the getters below.
 */
public class NewDatabaseDialog extends JDialog {
    private static final Logger LOGGER = FBLogger.getLogger(NewDatabaseDialog.class);
    /**
     * Stays null until a Connect attempt passes every check, so a null value after closing means
     * the user cancelled.
     */
    private DatabaseSettings databaseSettings = null;
    /**
     * Set to true when the database was just created or has no tables, so the schema still has to
     * be built.
     */
    private boolean needsTables;
    /**
     * Set to true only when testConnection ran CREATE DATABASE; an existing empty database sets
     * needsTables but leaves this false.
     */
    private boolean newDatabase;

    /**
     * The components must exist before the password is prefilled, the default button is set and
     * the country combo is configured, so initComponents runs first.
     */
    public NewDatabaseDialog() {
        super(UtilGui.getParentFrame(), true);
        initComponents();
        // The password field starts with the decrypted DbConfig.MY_PW value, so the "Password is
        // required" check passes unless the user clears it.
        txtPassword.setText(Encryptor.getInstance().decrypt(DbConfig.MY_PW));
        getRootPane().setDefaultButton(btnConnect);
        txtDatabase.requestFocusInWindow();
        // The country choice is shown only when the server property is AU in any letter case, and
        // then offers AU and NZ; otherwise the label and combo are hidden and getCountry falls
        // back to the property.
        if("AU".equalsIgnoreCase(ServerProperties.getProperty(PropertyConst.DB_COUNTRY))) {
            cboCountry.setModel(new DefaultComboBoxModel<>(new String[]{"AU", "NZ"}));
        }
        else {
            lblCountry.setVisible(false);
            cboCountry.setVisible(false);
        }
    }

    /**
     * Returns null unless Connect succeeded, because only createDatabaseSettings assigns this
     * field.
     */
    public DatabaseSettings getDatabaseSettings() {
        return databaseSettings;
    }

    public boolean isNeedsTables() {
        return needsTables;
    }

    /**
     * Reads the check box directly, so it reflects its state when the dialog closed, including
     * after Cancel.
     */
    public boolean includeDemoData() {
        return chkDemoData.isSelected();
    }

    public boolean isNewDatabase() {
        return newDatabase;
    }

    /**
     * Follows the same AU test as the constructor, so the combo selection is only used while the
     * combo is visible; for any other property value that value is returned unchanged.
     */
    public String getCountry() {
        String countryProperty = ServerProperties.getProperty(PropertyConst.DB_COUNTRY);
        if("AU".equalsIgnoreCase(countryProperty)) {
            return (String) cboCountry.getSelectedItem();
        }
        else {
            return countryProperty;
        }
    }

    /**
     * Each step stops the flow on failure and leaves the dialog open, so the user can correct a
     * field and press Connect again.
     */
    private void btnConnectActionPerformed() {
        if(!validateData()) {
            return;
        }
        if(!testConnection()) {
            return;
        }
        createDatabaseSettings();
        closeDialog();
    }

    /**
     * Returns true only when the server version is accepted and the database was either created or
     * is empty or already has this application's tables; every failure shows its own message and
     * returns false.
     */
    private boolean testConnection() {
        // The host connection is opened without a database selected, so the later USE statement
        // decides whether the named database exists.
        try(Connection connection = MySqlConnectionBuilder.createHostConnection(txtHost.getText(), txtPort.getInt(), txtUsername.getText(), txtPassword.getText());
            Statement statement = connection.createStatement();) {
            // A failed version query is reported as a version error and not as a connection
            // failure.
            try(ResultSet resultSet = statement.executeQuery("SELECT VERSION()");) {
                if (!resultSet.next()) {
                    UtilGui.showMessageDialog("Unable to verify MySQL version. Server must be on 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                String version = resultSet.getString(1);
                // The version string is split on dots; "8.0.33" gives pieces "8", "0" and "33",
                // and a string without a dot is rejected before parsing.
                String[] versionPieces = version.split("\\.");
                if (versionPieces.length < 2) {
                    UtilGui.showMessageDialog("Unable to verify MySQL version. Server must be on 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                int majorVersion = Integer.parseInt(versionPieces[0]);
                int minorVersion = Integer.parseInt(versionPieces[1]);
                // Only major and minor are compared: "5.6.40" gives 5 and 6 and is rejected, while
                // "5.7.44" and "8.0.33" are accepted.
                if (majorVersion < 5 || (majorVersion == 5 && minorVersion < 7)) {
                    UtilGui.showMessageDialog("MySQL server must be version 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            catch(SQLException ignore) {
                UtilGui.showMessageDialog("MySQL server must be version 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // does database exist?
            try {
                // The name is joined straight into the SQL; validateData limits it to letters,
                // digits and underscore before this runs.
                statement.execute("USE " + txtDatabase.getText());
            }
            catch(SQLException ignore) {
                // database doesn't exist, so create it.
                int result = statement.executeUpdate("CREATE DATABASE " + txtDatabase.getText());
                // A positive update count is taken as success; an exception thrown by CREATE
                // DATABASE leaves this handler and reaches the outer catch, which shows the
                // generic connection message.
                if(result > 0) {
                    newDatabase = true;
                    needsTables = true;
                    return true;
                }
                else {
                    UtilGui.showMessageDialog("Unable to create database on host "  + txtHost.getText() + ".", "Database Connection", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            // an empty database needs tables; existing tables must be this application's.
            try(ResultSet resultSet = statement.executeQuery("SHOW TABLES")) {
                // SHOW TABLES returning any row means the database is in use; it is accepted only
                // if both the databaseversion and part queries run without error.
                if(resultSet.next()) {
                    try(ResultSet rs = statement.executeQuery("SELECT * FROM databaseversion");
                            ResultSet rs2 = statement.executeQuery("SELECT * FROM part LIMIT 0,1")) {
                        // the queries only have to succeed
                    }
                    catch(SQLException e) {
                        LOGGER.log(Level.ERROR, e.getMessage(), e);
                        UtilGui.showMessageDialog("This database already contains information.", "Database Connection", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                else {
                    // An existing database with no tables is reused as is, so only needsTables is
                    // set and newDatabase stays false.
                    needsTables = true;
                }
            }
            return true;

        } catch (SQLException e) {
            // Any SQL failure while connecting or creating the statement is logged and then falls
            // through to the generic connection message below.
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
        UtilGui.showMessageDialog("Unable to connect to the MySQL database.", "Database Connection", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Fields are checked top to bottom in a fixed order, and the first failing field gets focus so
     * the user lands on it.
     */
    private boolean validateData() {
        if(Util.isEmpty(txtHost.getText())) {
            UtilGui.showMessageDialog("Host is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
            txtHost.requestFocusInWindow();
            return false;
        }
        if(Util.isEmpty(txtPort.getText())) {
            UtilGui.showMessageDialog("Port is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
            txtPort.requestFocusInWindow();
            return false;
        }
        if(Util.isEmpty(txtDatabase.getText())) {
            UtilGui.showMessageDialog("Database is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
            txtDatabase.requestFocusInWindow();
            return false;
        }
        // The whole name must consist of letters, digits and underscore; "eve_db1" passes while
        // "eve-db" and "eve db" fail, which keeps the name usable in the USE and CREATE DATABASE
        // statements.
        if(!Pattern.matches("^[a-zA-Z0-9_]+$", txtDatabase.getText())) {
            UtilGui.showMessageDialog("Database name can only contain letters, numbers, and underscore.", "Data Validation", JOptionPane.ERROR_MESSAGE);
            txtDatabase.requestFocusInWindow();
            return false;
        }
        if(Util.isEmpty(txtUsername.getText())) {
            UtilGui.showMessageDialog("Username is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
            txtUsername.requestFocusInWindow();
            return false;
        }
        if(Util.isEmpty(txtPassword.getText())) {
            UtilGui.showMessageDialog("Password is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
            txtPassword.requestFocusInWindow();
            return false;
        }
        return true;
    }

    /**
     * Builds the settings from the same field values testConnection just used, so the saved
     * connection matches the one that was checked.
     */
    private void createDatabaseSettings() {
        databaseSettings = new DatabaseSettings();
        databaseSettings.setType("MySQL");
        databaseSettings.setHost(txtHost.getText());
        databaseSettings.setPort(txtPort.getInt());
        databaseSettings.setDbName(txtDatabase.getText());
        databaseSettings.setUsername(txtUsername.getText());
        // The password is stored through setCleanPassword exactly as typed in the field.
        databaseSettings.setCleanPassword(txtPassword.getText());
    }

    private void btnCancelActionPerformed() {
        closeDialog();
    }

    /**
     * Hiding the dialog ends the modal wait for the caller, and dispose then releases the window's
     * native resources.
     */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * The form is a seven-row GridBagLayout of label and field pairs with a right-aligned button
     * row underneath; the component fields are assigned here, so the constructor can only use them
     * after this call.
     */
    private void initComponents() {

        JPanel pnlDialog = new JPanel();
        JPanel pnlContent = new JPanel();
        JLabel lblDatabase = new JLabel();
        txtDatabase = new FBTextField();
        JLabel lblHost = new JLabel();
        txtHost = new FBTextField();
        JLabel lblPort = new JLabel();
        txtPort = new FBTextFieldInt();
        JLabel lblUsername = new JLabel();
        txtUsername = new FBTextField();
        JLabel lblPassword = new JLabel();
        txtPassword = new FBPasswordField();
        lblCountry = new JLabel();
        cboCountry = new JComboBox<>();
        chkDemoData = new JCheckBox();
        JPanel pnlButtons = new JPanel();
        btnConnect = new JButton();
        JButton btnCancel = new JButton();

        //======== this ========
        setTitle("Database Connection");
        setName("this");
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== pnlDialog ========
        {
            pnlDialog.setBorder(new EmptyBorder(12, 12, 12, 12));
            pnlDialog.setName("pnlDialog");
            pnlDialog.setLayout(new BorderLayout());

            //======== pnlContent ========
            {
                pnlContent.setName("pnlContent");
                // Column 1 has a minimum width of 182 and the only real weight, so the fields take
                // the extra width; the last column and row carry tiny weights that soak up any
                // leftover space.
                pnlContent.setLayout(new GridBagLayout());
                ((GridBagLayout)pnlContent.getLayout()).columnWidths = new int[] {0, 182, 0};
                ((GridBagLayout)pnlContent.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
                ((GridBagLayout)pnlContent.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
                ((GridBagLayout)pnlContent.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

                //---- lblDatabase ----
                lblDatabase.setText("Database:");
                lblDatabase.setName("lblDatabase");
                pnlContent.add(lblDatabase, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

                //---- txtDatabase ----
                txtDatabase.setMaxCharacters(64);
                // The 64-character limit set just above matches MySQL's maximum length for a
                // database name.
                txtDatabase.setHorizontalAlignment(SwingConstants.TRAILING);
                txtDatabase.setName("txtDatabase");
                pnlContent.add(txtDatabase, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

                //---- lblHost ----
                lblHost.setText("Host:");
                lblHost.setName("lblHost");
                pnlContent.add(lblHost, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

                //---- txtHost ----
                txtHost.setHorizontalAlignment(SwingConstants.TRAILING);
                txtHost.setText("localhost");
                txtHost.setName("txtHost");
                pnlContent.add(txtHost, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

                //---- lblPort ----
                lblPort.setText("Port:");
                lblPort.setName("lblPort");
                pnlContent.add(lblPort, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

                //---- txtPort ----
                txtPort.setInt(3306);
                // Grouping is turned off so the default MySQL port 3306 shows as 3306 and not with
                // a thousands separator.
                txtPort.setGroupingUsed(false);
                txtPort.setHorizontalAlignment(SwingConstants.TRAILING);
                txtPort.setName("txtPort");
                pnlContent.add(txtPort, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

                //---- lblUsername ----
                lblUsername.setText("Username:");
                lblUsername.setName("lblUsername");
                pnlContent.add(lblUsername, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

                //---- txtUsername ----
                txtUsername.setHorizontalAlignment(SwingConstants.TRAILING);
                txtUsername.setText("root");
                txtUsername.setName("txtUsername");
                pnlContent.add(txtUsername, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

                //---- lblPassword ----
                lblPassword.setText("Password:");
                lblPassword.setName("lblPassword");
                pnlContent.add(lblPassword, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

                //---- txtPassword ----
                txtPassword.setHorizontalAlignment(SwingConstants.TRAILING);
                txtPassword.setName("txtPassword");
                pnlContent.add(txtPassword, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

                //---- lblCountry ----
                lblCountry.setText("Country:");
                lblCountry.setName("lblCountry");
                pnlContent.add(lblCountry, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

                //---- cboCountry ----
                cboCountry.setMaximumRowCount(2);
                // Two visible rows are enough for the AU and NZ entries the constructor loads.
                cboCountry.setName("cboCountry");
                pnlContent.add(cboCountry, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

                //---- chkDemoData ----
                chkDemoData.setText("Include Demo Data");
                chkDemoData.setHorizontalAlignment(SwingConstants.RIGHT);
                chkDemoData.setHorizontalTextPosition(SwingConstants.LEFT);
                chkDemoData.setName("chkDemoData");
                // The demo-data check box spans both columns in row 6, the last real row of the
                // grid.
                pnlContent.add(chkDemoData, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
            pnlDialog.add(pnlContent, BorderLayout.CENTER);

            //======== pnlButtons ========
            {
                pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
                pnlButtons.setName("pnlButtons");
                // Column 0 takes all the extra width, which pushes the Connect and Cancel buttons
                // to the right edge.
                pnlButtons.setLayout(new GridBagLayout());
                ((GridBagLayout)pnlButtons.getLayout()).columnWidths = new int[] {0, 85, 80};
                ((GridBagLayout)pnlButtons.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

                //---- btnConnect ----
                btnConnect.setText("Connect");
                btnConnect.setName("btnConnect");
                // Connect is also the root pane's default button, so pressing Enter in any field
                // runs the same validation and connection flow.
                btnConnect.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        btnConnectActionPerformed();
                    }
                });
                pnlButtons.add(btnConnect, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

                //---- btnCancel ----
                btnCancel.setText("Cancel");
                btnCancel.setName("btnCancel");
                btnCancel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        btnCancelActionPerformed();
                    }
                });
                pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
            pnlDialog.add(pnlButtons, BorderLayout.SOUTH);
        }
        contentPane.add(pnlDialog, BorderLayout.CENTER);
        // The fixed size of 340 by 350 is set before the dialog is centred on its owner, because
        // centring uses the window's current size.
        setSize(340, 350);
        setLocationRelativeTo(getOwner());
    }

    /**
     * These components are declared as fields because other methods read them after layout; the
     * remaining labels and panels stay local to initComponents.
     */
    private FBTextField txtDatabase;
    private FBTextField txtHost;
    private FBTextFieldInt txtPort;
    private FBTextField txtUsername;
    private FBPasswordField txtPassword;
    private JLabel lblCountry;
    private JComboBox<String> cboCountry;
    private JCheckBox chkDemoData;
    private JButton btnConnect;
}
