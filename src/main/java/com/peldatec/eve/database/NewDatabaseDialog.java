/*
 * Collects MySQL connection details in a modal dialog, checks them against the server and, on
 * success, packages them as DatabaseSettings for the caller. Pressing the connect button runs a
 * fixed chain: spaces in the database name become underscores, the fields are validated, and a
 * connection reads the server version and then uses, creates or inspects the target database. Only
 * after all of that are the settings built and the dialog closed. The needsTables, newDatabase and
 * isMysql8 flags are set during the check and read through getters, so callers query them after
 * the dialog closes. A second constructor reuses the same form for migrating an existing database.
 */
package com.peldatec.eve.database;

import com.peldatec.security.Encryptor;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.gui.textfield.FBPasswordField;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.textfield.FBTextFieldInt;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.installer.IndustryTypeConst;
import com.dortevia.util.DbConfig;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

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

public class NewDatabaseDialog extends JDialog
{
	/**
	 * Labels shown in the country list; COUNTRY_CA is only matched against the stored property,
	 * while COUNTRY_CA_INT is the list item it selects.
	 */
	private static final String COUNTRY_US = "US";
	private static final String COUNTRY_AU = "AU";
	private static final String COUNTRY_NZ = "NZ";
	private static final String COUNTRY_CA = "CA";
	private static final String COUNTRY_CA_INT = "CA / International";

	/**
	 * Stays null until a connect attempt fully succeeds, so a null result after the dialog closes
	 * means it was cancelled.
	 */
	private DatabaseSettings databaseSettings = null;
	/**
	 * True when the target database was just created or exists with no tables.
	 */
	private boolean needsTables;
	/**
	 * True only when this dialog issued CREATE DATABASE successfully.
	 */
	private boolean newDatabase;
	/**
	 * Decides the type string written into the settings; set from the server version on every
	 * connect attempt.
	 */
	private boolean isMysql8;

	public NewDatabaseDialog()
	{
		// Modal, so setVisible(true) blocks the caller until closeDialog hides the window.
		super(UtilGui.getParentFrame(), true);
		initComponents();
		// Overrides the size chosen by pack() in initComponents.
		setSize(340, 355);
		// The default password is stored encrypted and is decrypted only to prefill the field; the
		// default port replaces the 3306 set in initComponents.
		txtPassword.setText(Encryptor.getInstance().decrypt(DbConfig.getDefaultPassword()));
		txtPort.setInt(DbConfig.getDefaultPort());
		// Pressing Enter anywhere in the dialog runs the connect chain.
		getRootPane().setDefaultButton(btnConnect);
		txtDatabase.requestFocusInWindow();
		initCountryComboBox();
		initIndustryComboBox();
		lblMigrationDescription.setVisible(false);
	}

	/**
	 * Migration mode: same form and checks, with the database name prefilled and demo data
	 * unavailable.
	 */
	public NewDatabaseDialog(final String databaseName)
	{
		this();
		// Shorter window because the demo-data checkbox is hidden, and without it the country and
		// industry rows can never be shown.
		setSize(340, 300);
		setTitle("Database Migration");
		btnConnect.setText("Migrate");
		lblMigrationDescription.setVisible(true);
		chkDemoData.setVisible(false);
		txtDatabase.setText(databaseName);
	}

	/**
	 * Lists the name of every IndustryTypeConst in enum order; getIndustry maps the chosen name
	 * back to its constant.
	 */
	private void initIndustryComboBox()
	{
		cboIndustry.setModel(new DefaultComboBoxModel<>(Arrays.stream(IndustryTypeConst.values())
				.map(IndustryTypeConst::getName)
				.toArray(String[]::new)));

		// Hidden and disabled until the demo-data checkbox is ticked.
		lblIndustry.setVisible(false);
		cboIndustry.setVisible(false);
		cboIndustry.setEnabled(false);
	}

	private void initCountryComboBox()
	{
		cboCountry.setModel(new DefaultComboBoxModel<>(new String[] {COUNTRY_US, COUNTRY_AU, COUNTRY_NZ, COUNTRY_CA_INT}));

		// The stored country code is upper-cased before matching, so "au" selects AU; "CA" selects
		// index 3, the "CA / International" item, and unknown codes fall back to US.
		switch (ServerProperties.getProperty(PropertyConst.DB_COUNTRY).toUpperCase())
		{
			case COUNTRY_US:
				cboCountry.setSelectedIndex(0);
				break;
			case COUNTRY_AU:
				cboCountry.setSelectedIndex(1);
				break;
			case COUNTRY_CA:
				cboCountry.setSelectedIndex(3);
				break;
			default:
				cboCountry.setSelectedIndex(0);
				break;
		}

		// Hidden until demo data is requested, like the industry list.
		lblCountry.setVisible(false);
		cboCountry.setVisible(false);
		cboCountry.setEnabled(false);
	}

	public DatabaseSettings getDatabaseSettings()
	{
		return databaseSettings;
	}

	public boolean isNeedsTables()
	{
		return needsTables;
	}

	public boolean includeDemoData()
	{
		return chkDemoData.isSelected();
	}

	public boolean isNewDatabase()
	{
		return newDatabase;
	}

	/**
	 * Maps the visible label back to a constant, for example "CA / International" to
	 * CountryConst.CA; a null selection yields US.
	 */
	public CountryConst getCountry()
	{
		final String country = (String) cboCountry.getSelectedItem();

		if (country == null)
		{
			return CountryConst.US;
		}

		switch (country)
		{
			case COUNTRY_CA_INT:
				return CountryConst.CA;
			case COUNTRY_AU:
				return CountryConst.AU;
			case COUNTRY_NZ:
				return CountryConst.NZ;
			case COUNTRY_US:
			default:
				return CountryConst.US;
		}
	}

	/**
	 * A null selection yields OTHER; any other text is resolved by name through
	 * IndustryTypeConst.getConstant.
	 */
	public IndustryTypeConst getIndustry()
	{
		final String industry = (String) cboIndustry.getSelectedItem();

		if (industry == null)
		{
			return IndustryTypeConst.OTHER;
		}
		else
		{
			return IndustryTypeConst.getConstant(industry);
		}
	}

	/**
	 * Cleanup runs before validation so a name typed as "my shop data" becomes "my_shop_data" and
	 * passes the word-character check instead of being rejected.
	 */
	private void btnConnectActionPerformed()
	{
		cleanupDatabaseName();

		if (!validateData())
		{
			return;
		}

		if (!testConnection())
		{
			return;
		}

		createDatabaseSettings();
		closeDialog();
	}

	/**
	 * Returns true when the target database is usable, setting isMysql8, and newDatabase and
	 * needsTables where they apply; every failure path shows a message and returns false.
	 */
	private boolean testConnection()
	{
		// The connection is built from host, port, user and password only; the target database is
		// selected afterwards with USE.
		try (final Connection connection = MySqlConnectionBuilder.createHostConnection(txtHost.getText(), txtPort.getInt(), txtUsername.getText(), txtPassword.getText());
			 Statement statement = connection.createStatement())
		{
			//Read the MySQL server version to tell 5.7 from 8
			try (ResultSet resultSet = statement.executeQuery("SELECT VERSION()"))
			{
				// No row means the version cannot be read, which is reported as an unsupported
				// server.
				if (!resultSet.next())
				{
					UtilGui.showMessageDialog("Unable to verify MySQL version. Server must be on 5.7 or 8.", "Database Connection", JOptionPane.ERROR_MESSAGE);

					return false;
				}

				// A version string such as "8.0.36" sets isMysql8 to true; "5.7.44" sets it to
				// false.
				isMysql8 = resultSet.getString(1).startsWith("8");
			}
			catch (final SQLException ignore)
			{
				UtilGui.showMessageDialog("MySQL server must be version 5.7 or 8.", "Database Connection", JOptionPane.ERROR_MESSAGE);

				return false;
			}

			//Check if the specified target database exists or not
			try
			{
				// A failing USE is taken to mean the database does not exist. The name has already
				// passed the word-character check, so only letters, digits and underscores reach
				// this statement.
				statement.execute("USE " + txtDatabase.getText());
			}
			catch (final SQLException ignore)
			{
				// An exception thrown here escapes to the outer catch and is reported as a
				// connection failure.
				final int result = statement.executeUpdate("CREATE DATABASE " + txtDatabase.getText() + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");

				// A positive update count is treated as success; the new database is empty, so the
				// table check below is skipped.
				if (result > 0)
				{
					this.newDatabase = true;
					this.needsTables = true;
				}
				else
				{
					UtilGui.showMessageDialog("Unable to create database on host " + txtHost.getText() + ".", "Database Connection", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				return true;
			}

			//Check if the specified target database is empty
			try (ResultSet resultSet = statement.executeQuery("SHOW TABLES"))
			{
				// An existing database with any tables is accepted only if both databaseversion
				// and part can be queried; if either query fails, the database is treated as
				// holding unrelated data.
				if (resultSet.next())
				{
					//Check that the database contains required tables and columns
					try (ResultSet rs = statement.executeQuery("SELECT * FROM databaseversion");
						 ResultSet rs2 = statement.executeQuery("SELECT * FROM part LIMIT 0,1"))
					{
					}
					catch (final SQLException e)
					{
						FBLogger.error(e.getMessage(), e);
						UtilGui.showMessageDialog("This database already contains information.", "Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				else
				{
					// empty database
					this.needsTables = true;
				}
			}
		}
		catch (final SQLException e)
		{
			// Covers failures to connect and errors from CREATE DATABASE or SHOW TABLES.
			FBLogger.error(e.getMessage(), e);
			UtilGui.showMessageDialog("Unable to connect to the database.", "Database Connection", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Checks fields top to bottom, stops at the first problem and moves focus to the field that
	 * needs fixing.
	 */
	private boolean validateData()
	{
		if (Util.isEmpty(txtHost.getText()))
		{
			UtilGui.showMessageDialog("Host is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
			txtHost.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtPort.getText()))
		{
			UtilGui.showMessageDialog("Port is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
			txtPort.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtDatabase.getText()))
		{
			UtilGui.showMessageDialog("Database is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
			txtDatabase.requestFocusInWindow();
			return false;
		}

		// Allows letters, digits and underscore only, so "shop-2" or "shop.db" is rejected.
		if (!txtDatabase.getText().matches("^\\w+$"))
		{
			UtilGui.showMessageDialog("Database name can only contain letters, numbers, and underscore.", "Data Validation", JOptionPane.ERROR_MESSAGE);
			txtDatabase.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtUsername.getText()))
		{
			UtilGui.showMessageDialog("Username is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
			txtUsername.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtPassword.getText()))
		{
			UtilGui.showMessageDialog("Password is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
			txtPassword.requestFocusInWindow();
			return false;
		}

		return true;
	}

	/**
	 * Called only after testConnection succeeds, so isMysql8 reflects the server just checked; the
	 * password is passed through as typed.
	 */
	private void createDatabaseSettings()
	{
		databaseSettings = new DatabaseSettings();
		databaseSettings.setType(isMysql8 ? "MySQL8" : "MySQL");
		databaseSettings.setHost(txtHost.getText());
		databaseSettings.setPort(txtPort.getInt());
		databaseSettings.setDbName(txtDatabase.getText());
		databaseSettings.setUsername(txtUsername.getText());
		databaseSettings.setCleanPassword(txtPassword.getText());
	}

	private void btnCancelActionPerformed()
	{
		closeDialog();
	}

	/**
	 * Hiding the window releases the blocked modal caller, and dispose frees the window's native
	 * resources.
	 */
	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	private void txtDatabaseFocusLost()
	{
		cleanupDatabaseName();
	}

	/**
	 * Replaces every space, not just leading or trailing ones; runs both on focus loss and before
	 * validation.
	 */
	private void cleanupDatabaseName()
	{
		txtDatabase.setText(txtDatabase.getText().replace(" ", "_"));
	}

	/**
	 * The country and industry rows are shown and enabled together, only while demo data is
	 * ticked.
	 */
	private void chkDemoDataActionPerformed()
	{
		final boolean isDemo = chkDemoData.isSelected();

		lblCountry.setVisible(isDemo);
		cboCountry.setVisible(isDemo);
		cboCountry.setEnabled(isDemo);

		lblIndustry.setVisible(isDemo);
		cboIndustry.setVisible(isDemo);
		cboIndustry.setEnabled(isDemo);
	}

	/**
	 * Builds a two-column grid of labels and fields above a right-aligned button row; fields are
	 * assigned to members here, so they are null until this runs.
	 */
	private void initComponents()
	{
		final JPanel pnlDialog = new JPanel();
		final JPanel pnlContent = new JPanel();
		lblMigrationDescription = new JLabel();
		final JLabel lblDatabase = new JLabel();
		txtDatabase = new FBTextField();
		final JLabel lblHost = new JLabel();
		txtHost = new FBTextField();
		final JLabel lblPort = new JLabel();
		txtPort = new FBTextFieldInt();
		final JLabel lblUsername = new JLabel();
		txtUsername = new FBTextField();
		final JLabel lblPassword = new JLabel();
		txtPassword = new FBPasswordField();
		chkDemoData = new JCheckBox();
		lblCountry = new JLabel();
		cboCountry = new JComboBox<>();
		lblIndustry = new JLabel();
		cboIndustry = new JComboBox<>();
		final JPanel pnlButtons = new JPanel();
		btnConnect = new JButton();
		final JButton btnCancel = new JButton();

		//======== this ========
		setTitle("Database Connection");
		setName("this");
		final Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== pnlDialog ========
		{
			pnlDialog.setBorder(new EmptyBorder(12, 12, 12, 12));
			pnlDialog.setName("pnlDialog");
			pnlDialog.setLayout(new BorderLayout());

			//======== pnlContent ========
			{
				pnlContent.setName("pnlContent");
				pnlContent.setLayout(new GridBagLayout());
				((GridBagLayout) pnlContent.getLayout()).columnWidths = new int[] {0, 182, 0};
				((GridBagLayout) pnlContent.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				((GridBagLayout) pnlContent.getLayout()).columnWeights = new double[] {0.0, 1.0, 0.0001};
				((GridBagLayout) pnlContent.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0001};

				//---- lblMigrationDescription ----
				lblMigrationDescription.setText("<html>The database will be migrated to MySQL 8. Please specify the MySQL 8 details below.</html>");
				// Fixed preferred width with a two-line height so the HTML text wraps instead of
				// widening the dialog.
				lblMigrationDescription.setPreferredSize(new Dimension(340, 32));
				lblMigrationDescription.setName("lblMigrationDescription");
				pnlContent.add(lblMigrationDescription, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));

				//---- lblDatabase ----
				lblDatabase.setText("Database:");
				lblDatabase.setName("lblDatabase");
				pnlContent.add(lblDatabase, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

				//---- txtDatabase ----
				txtDatabase.setMaxCharacters(64);
				txtDatabase.setHorizontalAlignment(SwingConstants.TRAILING);
				txtDatabase.setName("txtDatabase");
				// Applies the space-to-underscore cleanup as soon as the user leaves the field.
				txtDatabase.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(final FocusEvent e)
					{
						txtDatabaseFocusLost();
					}
				});
				pnlContent.add(txtDatabase, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				//---- lblHost ----
				lblHost.setText("Host:");
				lblHost.setName("lblHost");
				pnlContent.add(lblHost, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

				//---- txtHost ----
				txtHost.setHorizontalAlignment(SwingConstants.TRAILING);
				txtHost.setText("localhost");
				txtHost.setName("txtHost");
				pnlContent.add(txtHost, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				//---- lblPort ----
				lblPort.setText("Port:");
				lblPort.setName("lblPort");
				pnlContent.add(lblPort, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

				//---- txtPort ----
				txtPort.setInt(3306);
				// Grouping is off so a port like 33060 is not displayed as "33,060".
				txtPort.setGroupingUsed(false);
				txtPort.setHorizontalAlignment(SwingConstants.TRAILING);
				txtPort.setName("txtPort");
				pnlContent.add(txtPort, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				//---- lblUsername ----
				lblUsername.setText("Username:");
				lblUsername.setName("lblUsername");
				pnlContent.add(lblUsername, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

				//---- txtUsername ----
				txtUsername.setHorizontalAlignment(SwingConstants.TRAILING);
				txtUsername.setText("root");
				txtUsername.setName("txtUsername");
				pnlContent.add(txtUsername, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				//---- lblPassword ----
				lblPassword.setText("Password:");
				lblPassword.setName("lblPassword");
				pnlContent.add(lblPassword, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

				//---- txtPassword ----
				txtPassword.setHorizontalAlignment(SwingConstants.TRAILING);
				txtPassword.setName("txtPassword");
				pnlContent.add(txtPassword, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				//---- chkDemoData ----
				chkDemoData.setText("Include Demo Data");
				chkDemoData.setHorizontalAlignment(SwingConstants.RIGHT);
				chkDemoData.setHorizontalTextPosition(SwingConstants.LEFT);
				chkDemoData.setName("chkDemoData");
				chkDemoData.addActionListener(e -> chkDemoDataActionPerformed());
				pnlContent.add(chkDemoData, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				//---- lblCountry ----
				lblCountry.setText("Country:");
				lblCountry.setName("lblCountry");
				pnlContent.add(lblCountry, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

				//---- cboCountry ----
				cboCountry.setMaximumRowCount(4);
				// Starts disabled; chkDemoDataActionPerformed enables it when demo data is ticked.
				cboCountry.setEnabled(false);
				cboCountry.setName("cboCountry");
				pnlContent.add(cboCountry, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				//---- lblIndustry ----
				lblIndustry.setText("Industry");
				lblIndustry.setName("lblIndustry");
				pnlContent.add(lblIndustry, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

				//---- cboIndustry ----
				cboIndustry.setMaximumRowCount(4);
				cboIndustry.setEnabled(false);
				cboIndustry.setName("cboIndustry");
				pnlContent.add(cboIndustry, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			pnlDialog.add(pnlContent, BorderLayout.CENTER);

			//======== pnlButtons ========
			{
				pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
				pnlButtons.setName("pnlButtons");
				pnlButtons.setLayout(new GridBagLayout());
				((GridBagLayout) pnlButtons.getLayout()).columnWidths = new int[] {0, 85, 80};
				((GridBagLayout) pnlButtons.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

				//---- btnConnect ----
				btnConnect.setText("Connect");
				btnConnect.setName("btnConnect");
				btnConnect.addActionListener(e -> btnConnectActionPerformed());
				pnlButtons.add(btnConnect, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

				//---- btnCancel ----
				btnCancel.setText("Cancel");
				btnCancel.setName("btnCancel");
				btnCancel.addActionListener(e -> btnCancelActionPerformed());
				pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			pnlDialog.add(pnlButtons, BorderLayout.SOUTH);
		}
		contentPane.add(pnlDialog, BorderLayout.CENTER);
		// Sizes and centres on the packed layout; both constructors resize the dialog after this.
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Components read by the action handlers and getters after layout; they are created in
	 * initComponents.
	 */
	private JLabel lblMigrationDescription;
	private FBTextField txtDatabase;
	private FBTextField txtHost;
	private FBTextFieldInt txtPort;
	private FBTextField txtUsername;
	private FBPasswordField txtPassword;
	private JCheckBox chkDemoData;
	private JLabel lblCountry;
	private JComboBox<String> cboCountry;
	private JLabel lblIndustry;
	private JComboBox<String> cboIndustry;
	private JButton btnConnect;
}
