/*
 * Runs the server's desktop control window and its system-tray icon around a single Eve engine.
 * The constructor builds the Swing frame and the AWT tray menu, then registers itself as a
 * property listener on the engine. From then on, "started", "connections" and similar events from
 * the engine drive the status text, the icons, the button states and the connections table.
 * Starting checks the license and activation keys first and then launches the engine on a
 * background thread guarded by a shared lock. Stopping can first warn connected clients, wait a
 * chosen number of minutes and kick them. The Logging tab reads and writes the log4j and server
 * property files, and the Support tab checks a remote support login before resetting the admin
 * password in the database.
 */
package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.database.DBSelectionDialog;
import com.peldatec.eve.dialogs.AboutDialog;
import com.peldatec.eve.dialogs.EVEStatusDialog;
import com.peldatec.eve.dialogs.ForceShutdownDialog;
import com.peldatec.eve.dialogs.KeysDialog;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.fb.util.LicenseUtil;
import com.peldatec.security.Password;
import com.peldatec.ui.LookAndFeelManager;
import com.peldatec.util.Log4jProperties;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.gui.button.FBSideToolbar;
import com.dortevia.gui.button.FBSideToolbarButton;
import com.dortevia.gui.misc.FBTabbedPane;
import com.dortevia.gui.table.FBTable;
import com.dortevia.gui.table.FBTableModel;
import com.dortevia.gui.textfield.FBLabel;
import com.dortevia.gui.textfield.FBPasswordField;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.k.DeAct;
import com.dortevia.k.DeLic;
import com.dortevia.util.BrowserLauncher;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.UpdateInfo;
import com.dortevia.util.logging.FBLogger;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideMenu;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Serves as both the main frame and the engine's property listener, so every UI update caused by
 * the engine passes through propertyChange.
 */
public class ServerUI extends JFrame implements PropertyChangeListener {

    /**
     * Used as the tray icon's initial tooltip and as the prefix of the tooltip set when the
     * company name changes.
     */
    public static final String APP_NAME = "Fishbowl Inventory Server";

    /**
     * setStatus picks one of these three icons for btnStatus inside the window, and the matching
     * TT_ image below for the tray icon.
     */
    public static final ImageIcon STATUS_ICON_RED = new ImageIcon(ServerUI.class.getResource("/side_toolbar/status_red16.png"));
    public static final ImageIcon STATUS_ICON_YELLOW = new ImageIcon(ServerUI.class.getResource("/side_toolbar/status_mustard16.png"));
    public static final ImageIcon STATUS_ICON_GREEN = new ImageIcon(ServerUI.class.getResource("/side_toolbar/status_green16.png"));

    /**
     * These codes are only passed to setStatus, whose switch treats any value other than YELLOW or
     * GREEN as red.
     */
    private static final int STATUS_RED = 10;
    private static final int STATUS_YELLOW = 20;
    private static final int STATUS_GREEN = 30;

    /**
     * Tray images that mirror the three status colours; setStatus swaps them on trayIcon only when
     * a system tray is supported.
     */
    private static final Image TT_STATUS_ICON_RED = new ImageIcon(ServerUI.class.getResource("/logos/fb_server_red16.png")).getImage();
    private static final Image TT_STATUS_ICON_YELLOW = new ImageIcon(ServerUI.class.getResource("/logos/fb_server_yellow16.png")).getImage();
    private static final Image TT_STATUS_ICON_GREEN = new ImageIcon(ServerUI.class.getResource("/logos/fb_server16.png")).getImage();

    /**
     * The logger key that saveLoggingInfo sets to TRACE when "Show SQL Queries" is checked and
     * removes from the log4j properties on every save.
     */
    private static final String HQL_BINDING_LOG = "log4j.logger.org.hibernate.type.descriptor.sql.BasicBinder";

    /**
     * Doubles as a state marker: showServerUi compares the status label with this text to detect a
     * start that is still in progress.
     */
    private static final String STARTING = "Starting...";

    /**
     * Static, so every EveThread shares it, and the isStarted check and eve.start() happen as one
     * step even when two start requests overlap.
     */
    private static final Object syncLock = new Object();
    /**
     * Set once in the constructor and used for update checks and as the company name in the
     * support login; startService and checkValidKey fetch fresh Keys instances instead, because
     * the key dialogs can replace them.
     */
    private final Keys keys;

    /**
     * While false and a tray exists, closing the window only hides it; the two Exit menu handlers
     * set it to true so exitForm stops the engine and ends the process.
     */
    private boolean closeApplicationOnExit;
    /**
     * Guard against overlapping checkForUpdates calls, for example a menu click while the start-up
     * check thread is still showing its dialog.
     */
    private boolean versionDialogOpen;
    /**
     * Set at the end of startService, so formWindowOpened auto-starts the engine only the first
     * time the window opens.
     */
    private boolean serviceBeenStartedOnce;
    private Eve eve;
    private EVEStatusDialog eveStatusDialog;
    private TrayIcon trayIcon;
    /**
     * Stays null until the constructor creates it after tblConnections exists, which is why
     * updateConnectionsList checks it first.
     */
    private FBTableModel<ConnectionRowData> tblModel;
    /**
     * An AWT PopupMenu rather than a Swing one, because TrayIcon accepts only java.awt.PopupMenu;
     * it must be built before setupTrayIcon passes it in.
     */
    private PopupMenu mnuServer;
    private MenuItem mniHideShow;
    private MenuItem mniStartStop;
    private JLabel txtStatus;
    private JButton btnStart;
    private JButton btnStop;
    private JideButton btnStatus;
    private FBLabel txtVersion;
    private FBLabel txtDatabase;
    private FBLabel txtURL;
    private FBTable tblConnections;
    private JLabel levelLabel;
    private JSlider levelSlider;
    private JCheckBox chkShowSQL;
    /**
     * setStatus enables the children of this panel only while the status is green, so the
     * admin-password reset is usable only while the engine runs.
     */
    private JPanel pnlSupport;
    private FBTextField txtUsername;
    private FBPasswordField txtPassword;

    /**
     * The order matters: fonts and look-and-feel go into UIManager before any component is created
     * so the new defaults apply, the tray menu is built before the tray icon that uses it, and
     * enableSupport needs pnlSupport from initComponents.
     */
    public ServerUI(Eve newEve) {
        setDefaultFonts();
        setUI();

        initComponents();
        initManuallyManagedComponents();

        setupTrayIcon();

        enableSupport(false);

        txtVersion.setText(new Versioning().getInstalledVersion());
        txtDatabase.setText("");
        txtURL.setText("");

        this.keys = Keys.getServerInstance();
        eve = newEve;
        // Registered before the lock check, so this frame already receives engine events while the
        // rest of the constructor runs.
        eve.addPropertyChangeListener(this);

        // A locked engine means another server instance already holds the lock; the process shows
        // an error and exits with status 0 before any engine work starts.
        if (eve.isLocked()) {
            UtilGui.showMessageDialog("Fishbowl Server is already running.", "Fishbowl Server", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        txtVersion.setText(eve.getVersionStamp() + " " + keys.getProductString());
        txtDatabase.setText(eve.getDatabase());
        txtURL.setText(eve.getDatabaseHost());

        // From here on updateConnectionsList really fills the table; earlier calls return without
        // doing anything.
        tblModel = new FBTableModel<>(tblConnections, ConnectionRowData.getSettings());

        // Syncs the logging slider, its label and the Show SQL checkbox with the values now stored
        // in the property files.
        loadLoggingInfo();

        // Setup status dialog
        eveStatusDialog = new EVEStatusDialog(this, false, eve);
        // The status dialog is created hidden and non-modal and reused for both starting and
        // stopping; it is shown only while the frame is visible.
        eveStatusDialog.setLocationRelativeTo(this);

        eve.addPropertyChangeListener(this);
    }

    /**
     * Handles four event names, compared without regard to case, and ignores all others; a
     * "started" event whose new value is null would throw when it is unboxed to boolean.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();

        // "started" reports the result of EveThread's start or of stopServer; this is the only
        // place that turns the status green or, after a normal stop, red.
        if (property.equalsIgnoreCase("started")) {
            boolean isStarted = (Boolean) evt.getNewValue();
            if (isStarted) {
                setStatus("Started and ready for Client connections...", STATUS_GREEN);

                btnStop.setEnabled(true);
                btnStart.setEnabled(false);

                eveStatusDialog.setVisible(false);

                // The event value and the engine state are read separately; the label shows the
                // company name only when the engine itself also reports started, otherwise it
                // falls back to the database name.
                if (eve.isStarted()) {
                    txtDatabase.setText(eve.getCompany());
                } else {
                    txtDatabase.setText(eve.getDatabase());
                }

                // The host label is refreshed only when the engine has a data source, so it keeps
                // its previous text if there is none.
                if (eve.getMysqlDataSource() != null) {
                    txtURL.setText(eve.getDatabaseHost());
                }
            } else {
                setStatus("Stopped", STATUS_RED);

                btnStop.setEnabled(false);
                btnStart.setEnabled(true);

                eveStatusDialog.setVisible(false);
                txtDatabase.setText(eve.getDatabase());
            }
        } else if (property.equalsIgnoreCase("Update required")) {
            // trayIcon exists only when a tray is supported, so every tray call in this class
            // repeats this check to avoid a NullPointerException.
            if (SystemTray.isSupported()) {
                String name = (String) evt.getNewValue();
                trayIcon.displayMessage("Database Update", "The Fishbowl database(" + name + ") is being updated.  Please wait.", TrayIcon.MessageType.NONE);
            }
        } else if (property.equalsIgnoreCase("DatabaseNameChange")) {
            if (SystemTray.isSupported()) {
                String companyName = (String) evt.getNewValue();
                trayIcon.setToolTip(APP_NAME + " - " + companyName);
            }
        } else if (property.equalsIgnoreCase("connections")) {
            // Fired by the engine when clients connect or disconnect; the whole table is rebuilt,
            // not patched.
            updateConnectionsList();
        }
    }

    /**
     * Update connections list
     */
    public void updateConnectionsList() {
        // Wraps each SourceProxy from the engine's connection view in a ConnectionRowData and
        // replaces the table's data in one call, so selections and row order follow the engine's
        // list each time.
        List<?> rowList = new ArrayList<ConnectionRowData>();
        for (SourceProxy proxy : eve.getConnectionsView()) {
            ConnectionRowData connectionRowData = new ConnectionRowData(proxy);
            ((List<ConnectionRowData>) rowList).add(connectionRowData);
        }
        // Calls made before the constructor has created the model do nothing instead of failing.
        if (tblModel != null) {
            tblModel.setTableData((List<ConnectionRowData>) rowList);
        }

    }

    /**
     * Synchronized on the frame, so menu, button and window-open triggers cannot run the key and
     * activation checks at the same time; the engine itself is started later by EveThread.
     */
    public synchronized void startService() {
        // If the engine already runs, only the button states are brought back in line with it.
        if (eve != null && eve.isStarted()) {
            btnStop.setEnabled(true);
            btnStart.setEnabled(false);
            return;
        }

        Keys keys = Keys.getServerInstance();

        // A false result means the user cancelled a license key dialog or the license is blocked,
        // so nothing is started.
        if (!checkValidKey(keys)) {
            return;
        }

        // Fetched again because checkValidKey may have saved new keys through KeysDialog.
        keys = Keys.getServerInstance();

        // May start a background thread that shows the update dialog while start-up continues
        // here.
        checkForUpdatesOnStart();

        // Trial keys skip activation entirely.
        if (!keys.isTrial()) {
            try {
                // An activation key that is missing or shorter than 5 characters triggers
                // activation, and the key it stores in the server properties is copied into keys
                // before validation.
                if (keys.getActivationKey() == null || keys.getActivationKey().length() < 5) {
                    ActivationUtil.doActivation(null, null);
                    keys.setActivationKey(ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY));
                }

                // If DeAct rejects the key pair, activation runs again and this call returns; the
                // user has to press Start again to continue.
                DeAct deAct = new DeAct(keys.getActivationKey(), keys.getLicenseKey());
                if (!deAct.isValid()) {
                    ActivationUtil.doActivation(null, null);
                    // the user will need to start the service again
                    return;
                }
            } catch (NumberFormatException e) {
                // A NumberFormatException while handling the keys is treated like a failed
                // activation: activation runs and the start is abandoned.
                ActivationUtil.doActivation(null, null);
                return;
            }
        }

        try {
            setStatus(STARTING, STATUS_YELLOW);

            // When running hidden in the tray, no dialog appears; the tray icon still turns yellow
            // through setStatus.
            if (isVisible()) {
                eveStatusDialog.setLocationRelativeTo(this);
                eveStatusDialog.setVisible(true);
            }

            // The engine starts off the event thread so the window stays responsive; success
            // arrives later as a "started" event, and an FbiException is reported by EveThread
            // itself.
            new EveThread(eve).start();
        } catch (Exception e) {
            setStatus("Error", STATUS_RED);
            UtilGui.showMessageDialog(e.getMessage(), "Server Error", JOptionPane.ERROR_MESSAGE);
            FBLogger.error(e.getMessage(), e);
        }

        // Also reached after the catch block, so an error still counts as a first start and
        // opening the window will not retry it.
        serviceBeenStartedOnce = true;
    }

    /**
     * Despite its name, this toggles the main window through showServerUi; the status dialog
     * appears only when a start is still in progress.
     */
    public void showStatusDialog() {
        popItmShowActionPerformed();
    }

    /**
     * pack() in initComponents uses this size, so the frame opens at 550 by 400 pixels whatever
     * the layout would compute.
     */
    @Override
    public Dimension getPreferredSize() {
        // TODO Maybe create constants instead of setting values directly.
        return new Dimension(550, 400);
    }

    /**
     * Each show or hide refreshes the connections table and reloads the logging settings from the
     * files, which discards slider or checkbox changes that were not applied.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        updateConnectionsList();
        loadLoggingInfo();
    }

    /**
     * Touches only the direct children of pnlSupport, which are the labels, the two fields and the
     * reset button.
     */
    private void enableSupport(boolean enable) {
        for (Component component : pnlSupport.getComponents()) {
            component.setEnabled(enable);
        }
    }

    /**
     * Without tray support trayIcon stays null and the popup menu is never shown; exitForm then
     * closes the application instead of hiding it.
     */
    private void setupTrayIcon() {
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();

            MouseListener mouseListener = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Refreshes the Start/Stop and Show/Hide labels on each press, so they match
                    // the state before the popup opens.
                    updatePopupMenuItems();
                    // A press that reaches a click count of 2 toggles the main window, the same as
                    // the Show/Hide menu item.
                    if (e.getClickCount() == 2) {
                        popItmShowActionPerformed();
                    }
                }
            };

            // Starts red to match the "Stopped" text that initComponents puts in the status label.
            trayIcon = new TrayIcon(TT_STATUS_ICON_RED, APP_NAME, mnuServer);
            trayIcon.addMouseListener(mouseListener);

            // If adding fails, only a warning is logged; trayIcon stays assigned, so later tray
            // calls still run on an icon that is not shown.
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                FBLogger.warn("TrayIcon could not be added.", e);
            }

        }
    }

    private void setUI() {
        LookAndFeelManager lfManager = new LookAndFeelManager(this);
        lfManager.loadLAF();
    }

    /**
     * The labels are only for display; mniStartStopActionPerformed checks eve.isStarted() itself
     * instead of reading the label.
     */
    private void updatePopupMenuItems() {

        if (eve != null && eve.isStarted()) {
            mniStartStop.setLabel("Stop");
        } else {
            mniStartStop.setLabel("Start");
        }

        if (isVisible()) {
            mniHideShow.setLabel("Hide");
        } else {
            mniHideShow.setLabel("Show");
        }
    }

    @SuppressWarnings("unused")
    private void setDefaultFonts() {
        // Every font is plain at 12 points: text fields and tooltips use SansSerif, password
        // fields Monospaced, text and editor panes Serif, and all other listed components Dialog.
        int defaultFontSize = 12;

        final javax.swing.plaf.FontUIResource nbDialogPlain = new javax.swing.plaf.FontUIResource(new Font("Dialog", Font.PLAIN, defaultFontSize));
        final javax.swing.plaf.FontUIResource nbSerifPlain = new javax.swing.plaf.FontUIResource(new Font("Serif", Font.PLAIN, defaultFontSize));
        final javax.swing.plaf.FontUIResource nbSansSerifPlain = new javax.swing.plaf.FontUIResource(new Font("SansSerif", Font.PLAIN, defaultFontSize));
        final javax.swing.plaf.FontUIResource nbMonoSpacedPlain = new javax.swing.plaf.FontUIResource(new Font("Monospaced", Font.PLAIN, defaultFontSize));

        // Buttons
        UIManager.getDefaults().put("Button.font", nbDialogPlain);
        UIManager.getDefaults().put("ToggleButton.font", nbDialogPlain);
        UIManager.getDefaults().put("RadioButton.font", nbDialogPlain);
        UIManager.getDefaults().put("CheckBox.font", nbDialogPlain);
        UIManager.getDefaults().put("ColorChooser.font", nbDialogPlain);
        UIManager.getDefaults().put("ComboBox.font", nbDialogPlain);
        UIManager.getDefaults().put("Label.font", nbDialogPlain);
        UIManager.getDefaults().put("List.font", nbDialogPlain);
        UIManager.getDefaults().put("MenuBar.font", nbDialogPlain);
        UIManager.getDefaults().put("MenuItem.font", nbDialogPlain);
        UIManager.getDefaults().put("RadioButtonMenuItem.font", nbDialogPlain);
        UIManager.getDefaults().put("CheckBoxMenuItem.font", nbDialogPlain);
        UIManager.getDefaults().put("Menu.font", nbDialogPlain);
        UIManager.getDefaults().put("PopupMenu.font", nbDialogPlain);
        UIManager.getDefaults().put("OptionPane.font", nbDialogPlain);
        UIManager.getDefaults().put("Panel.font", nbDialogPlain);
        UIManager.getDefaults().put("ProgressBar.font", nbDialogPlain);
        UIManager.getDefaults().put("ScrollPane.font", nbDialogPlain);
        UIManager.getDefaults().put("Viewport.font", nbDialogPlain);
        UIManager.getDefaults().put("TabbedPane.font", nbDialogPlain);
        UIManager.getDefaults().put("Table.font", nbDialogPlain);
        UIManager.getDefaults().put("TableHeader.font", nbDialogPlain);
        UIManager.getDefaults().put("TextField.font", nbSansSerifPlain);
        UIManager.getDefaults().put("PasswordField.font", nbMonoSpacedPlain);
        UIManager.getDefaults().put("TextArea.font", nbDialogPlain);
        UIManager.getDefaults().put("TextPane.font", nbSerifPlain);
        UIManager.getDefaults().put("EditorPane.font", nbSerifPlain);
        UIManager.getDefaults().put("TitledBorder.font", nbDialogPlain);
        UIManager.getDefaults().put("ToolBar.font", nbDialogPlain);
        UIManager.getDefaults().put("ToolTip.font", nbSansSerifPlain);
        UIManager.getDefaults().put("Tree.font", nbDialogPlain);
    }

    private void mnuItmOptionsActionPerformed() {
        showOptionsDialog();
    }

    private void mnuItmExitActionPerformed() {
        // Setting the flag first makes exitForm stop the engine and exit the process instead of
        // just hiding the window.
        closeApplicationOnExit = true;
        exitForm();
    }

    private void mnuItmContentsActionPerformed() {
        // Opens the help page by adding the page name "Getting_Started" to the configured help
        // base URL.
        String url = URLConst.FB_WIKI_BASE.getUrl() + "Getting_Started";
        BrowserLauncher.openURL(url);
    }

    private void mnuItmUpdatesActionPerformed() {
        checkForUpdates(false);
    }

    /**
     * Called with checkDownloaded true only from the start-up thread, where an update already
     * downloaded produces no dialog, and with false from the menus, where the dialog always shows.
     */
    private void checkForUpdates(boolean checkDownloaded) {
        // Returns at once if a check is already running, so two update dialogs cannot appear
        // together.
        if (versionDialogOpen) {
            return;
        }
        versionDialogOpen = true;

        UpdateInfo updateInfo = getUpdateInfo();
        if (updateInfo.isUpdateNeeded() && checkDownloaded) {
            // The archive name is built from the latest version; for a latest version "1.2" the
            // code looks for "updates-1.2.zip" in the updates directory.
            String fileName = "updates-" + updateInfo.getLatestVersion() + ".zip";
            File updateFile = new File(Util.UPDATES_DIR + File.separator + fileName);
            if (updateFile.exists()) {
                // don't show dialog saying this new version has already been downloaded
                versionDialogOpen = false;
                return;
            }
        }

        // Hosted installs and text-only mode get no dialog, but a download done by the update
        // lookup is still recorded below.
        if (!Util.isFishbowlHosted() && !eve.isTextOnly()) {
            UtilGui.showMessageDialog(updateInfo.getPanel(), updateInfo.getTitle(), JOptionPane.PLAIN_MESSAGE);
        }
        if (updateInfo.downloadedFiles()) {
            // Records in the engine's static state that a server update was downloaded.
            Eve.setServerUpdateDownloaded(true);
        }

        versionDialogOpen = false;
    }

    private void mnuItmAboutActionPerformed() {
        new AboutDialog().setVisible(true);
    }

    private void btnStartActionPerformed() {
        startService();
    }

    private void btnStopActionPerformed() {
        stopService();
    }

    private void btnStatusActionPerformed() {
        // Centred again before each display, in case the main frame has been moved since the last
        // time.
        eveStatusDialog.setLocationRelativeTo(ServerUI.this);
        eveStatusDialog.setVisible(true);
    }

    private void popItmShowActionPerformed() {
        showServerUi();
    }

    private void thisWindowOpened() {
        formWindowOpened();
    }

    private void thisWindowClosing() {
        exitForm();
    }

    private void btnSendMessageActionPerformed() {
        // With no row selected nothing happens and no input dialog appears.
        if (tblConnections.getSelectedRowCount() < 1) {
            return;
        }
        String msg = UtilGui.showInputDialog("Message: ", "Send Message to User", JOptionPane.INFORMATION_MESSAGE);

        // An empty or cancelled input sends nothing; otherwise each selected connection receives
        // the same text.
        if (!Util.isEmpty(msg)) {
            for (ConnectionRowData rowData : tblModel.getSelectedRowsData()) {
                rowData.getSourceProxy().message(msg);
            }
        }
    }

    private void btnLogOffActionPerformed() {
        if (tblConnections.getSelectedRowCount() < 1) {
            return;
        }
        // Asks once per selected row; the selected rows are read once before the loop, so
        // refreshing the table inside the loop does not change the rows visited.
        for (ConnectionRowData rowData : tblModel.getSelectedRowsData()) {
            String message = "Are you sure you would like to logout " + rowData.getValue() + "?";
            int option = UtilGui.showConfirmDialog(message, "Logout confirmation", JOptionPane.YES_NO_OPTION);
            // 0 is JOptionPane.YES_OPTION for a YES_NO dialog; the connection is kicked and the
            // table rebuilt at once.
            if (0 == option) {
                rowData.getSourceProxy().kick();
                updateConnectionsList();
            }
        }
    }

    private void levelSliderStateChanged() {
        // Only the label follows the slider; the level is applied to log4j and saved only when
        // Apply is pressed.
        levelLabel.setText(getCurrentLevel());
    }

    private void applyButtonActionPerformed() {
        saveLoggingInfo();
    }

    private void restoreButtonActionPerformed() {
        // Throws away the changes that were not applied by reading the level and SQL flag back
        // from the property files.
        loadLoggingInfo();
    }

    private void defaultButtonActionPerformed() {
        // Saves the default level directly, skipping the validity check done for slider values.
        saveLoggingInfo(FBLogger.DEFAULT_LOG_LEVEL);
    }

    private void formWindowOpened() {
        // Paints the frame at once so it is not blank while startService may block on key or
        // activation dialogs.
        ServerUI.this.update(getGraphics());
        // Auto-start happens only on the first window open; later opens leave the engine as it is.
        if (eve != null && !serviceBeenStartedOnce) {
            startService();
        }
    }

    private void exitForm() {
        // Without a tray there would be no way to show a hidden window again, so in that case
        // closing always tries to stop and exit.
        if (!closeApplicationOnExit && SystemTray.isSupported()) {
            setVisible(false);
        } else {
            // The process exits only when stopService succeeds; cancelling the force-shutdown
            // dialog or a failed stop leaves it running.
            if (stopService()) {
                System.exit(0);
            }
        }
    }

    /**
     * A named thread that starts the engine away from the event thread; it holds no state except
     * the engine reference.
     */
    private class EveThread extends Thread {
        private Eve eve;

        public EveThread(Eve eve) {
            super("EveThread");
            this.eve = eve;
        }

        @Override
        public void run() {
            try {
                // The check and the start share one critical section on the static lock, so a
                // second thread that was waiting finds the engine started and returns.
                synchronized (syncLock) {
                    if (eve.isStarted()) {
                        return;
                    }
                    eve.start();
                }

            } catch (FbiException e) {
                // Only FbiException is caught here; it sets the red error status and shows the
                // message, while a successful start is reported by the engine's "started" event.
                FBLogger.error(e.getMessage(), e);
                setStatus("Error", STATUS_RED);
                UtilGui.showMessageDialog(e.getMessage(), "Server Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private String getCurrentLevel() {
        // The slider runs from 1 to 4, so it is shifted to a zero-based index; slider value 3
        // reads LOG_LEVEL_LABELS[2].
        return FBLogger.LOG_LEVEL_LABELS[levelSlider.getValue() - 1];
    }

    private void loadLoggingInfo() {
        Properties props = Log4jProperties.getProperties();
        for (Enumeration<?> propertyNames = props.propertyNames(); propertyNames.hasMoreElements(); ) {
            String key = (String) propertyNames.nextElement();
            // Only the root logger entry sets the slider; other log4j keys are ignored here.
            if (key.equals("log4j.rootLogger")) {
                String level = props.getProperty(key);
                // Takes the level before the first comma, so "ERROR, stdout, file" gives "ERROR";
                // the value must contain a comma, which saveLoggingInfo always writes.
                level = level.substring(0, level.indexOf(","));
                // A level missing from LOG_LEVEL_MAP falls back to the default level, so the
                // slider always gets a mapped position.
                if (FBLogger.LOG_LEVEL_MAP.get(level) == null) {
                    level = FBLogger.DEFAULT_LOG_LEVEL;
                }
                levelSlider.setValue(FBLogger.LOG_LEVEL_MAP.get(level));
                levelLabel.setText(level);
            }
        }

        // The checkbox reflects the stored SHOW_QUERIES flag, or its default when the flag is
        // absent.
        chkShowSQL.setSelected(Boolean.valueOf(ServerProperties.getProperty(PropertyConst.SHOW_QUERIES, PropertyConst.SHOW_QUERIES.getDefaultValue())));

        FBLogger.turnOffGuiLogging();
    }

    private void saveLoggingInfo() {
        String currentLevel = getCurrentLevel();

        // Guards against a slider label that has no entry in the level map; the error lists every
        // valid label, joined with commas.
        if (FBLogger.LOG_LEVEL_MAP.get(currentLevel) == null) {
            UtilGui.showMessageDialog("The selected level is invalid - the logging level must be one of: " + String.join(", ", FBLogger.LOG_LEVEL_LABELS), "Invalid Logging Command", JOptionPane.ERROR_MESSAGE);
            return;
        }

        saveLoggingInfo(currentLevel);
    }

    /**
     * Rewrites the root logger and binder entries, applies the level to the running log4j at once,
     * stores the SQL flag, saves both property files and reloads the UI from what was written.
     */
    private void saveLoggingInfo(String currentLevel) {
        Properties props = Log4jProperties.getProperties();
        for (Enumeration<?> propertyNames = props.propertyNames(); propertyNames.hasMoreElements(); ) {
            String key = (String) propertyNames.nextElement();
            // Matches keys by prefix, so variants that start with these names are removed as well
            // before the new entries are written.
            if (key.startsWith("log4j.rootLogger") || key.startsWith(HQL_BINDING_LOG)) {
                props.remove(key);
            }
        }

        // Always writes the same two appenders after a comma, which keeps the value in the format
        // that loadLoggingInfo parses.
        props.setProperty("log4j.rootLogger", currentLevel + ", stdout, file");

        // Changes the live root level at once; the SQL binder setting written below takes effect
        // only after a restart, as the checkbox text says.
        Configurator.setRootLevel(Level.getLevel(currentLevel));

        String showQueries = "false";
        if (chkShowSQL.isSelected()) {
            showQueries = "true";
            // The binder logger is set to TRACE only when SQL display is on; when it is off, the
            // key removed above stays absent.
            props.setProperty(HQL_BINDING_LOG, "TRACE");
        }
        ServerProperties.setProperty(PropertyConst.SHOW_QUERIES, showQueries);

        ServerProperties.saveProperties();
        Log4jProperties.saveProperties();

        loadLoggingInfo();
    }

    private void showOptionsDialog() {
        DBSelectionDialog optionsDialog = new DBSelectionDialog(DBSelectionDialog.MODE_DIALOG, eve);
        optionsDialog.setLocationRelativeTo(this);
        optionsDialog.setVisible(true);
        // The labels are read again once setVisible returns, from the saved DB_NAME property and
        // the engine's current host.
        txtDatabase.setText(ServerProperties.getProperty(PropertyConst.DB_NAME));
        txtURL.setText(eve.getDatabaseHost());
    }

    /**
     * Runs the checks in a fixed order: registered name, license key length, DeLic validity, key
     * version, then expiry. Each failure opens KeysDialog, where cancelling returns false and
     * saving reloads the keys and continues.
     */
    private boolean checkValidKey(Keys keys) {
        // INSTALLATION_DATE must hold epoch milliseconds as a decimal number; a missing or
        // non-numeric value makes parseLong throw out of startService.
        long installationDate = Long.parseLong(ServerProperties.getProperty(PropertyConst.INSTALLATION_DATE));

        String invalidKeyMessage = "The license key is invalid.";

        // A registered name that is missing or shorter than 5 characters counts as an invalid key.
        if (keys.getRegisteredName() == null || keys.getRegisteredName().length() < 5) {
            FBLogger.error("Registered name is not valid.");
            if (!showKeyErrorDialog(keys, invalidKeyMessage)) {
                return false;
            } else {
                keys = Keys.getServerInstance();
            }
        }
        if (keys.getLicenseKey() == null || keys.getLicenseKey().length() < 5) {
            FBLogger.error("License key length is not valid.");

            if (!showKeyErrorDialog(keys, invalidKeyMessage)) {
                return false;
            } else {
                keys = Keys.getServerInstance();
            }
        }

        DeLic licenseKey = keys.getDeLic();
        if (licenseKey == null || !licenseKey.isValid()) {
            FBLogger.error("License key is invalid.");

            if (!showKeyErrorDialog(keys, invalidKeyMessage)) {
                return false;
            } else {
                keys = Keys.getServerInstance();
            }
            // After new keys are saved, the whole sequence runs again from the top, so it repeats
            // until the keys pass or the user cancels.
            return checkValidKey(keys);

        }

        // For keys whose version is 22 or lower, a contract response with zero or fewer days
        // blocks the start with an error and no key dialog.
        if (licenseKey.getVersion() <= 22) {
            if (LicenseUtil.getLicenseContractResponse().getDays() <= 0) {
                invalidKeyMessage = "For software versions 23.4 and newer, you will need a new license key. Please contact support.";
                UtilGui.showErrorMessageDialog(invalidKeyMessage, "Expired License Key");
                return false;
            }

            String version = new Versioning().getInstalledVersion();
            // When the installed version string contains a dot, the key dialog opens again; saving
            // continues with the licenseKey already read rather than checking the new one.
            if (version.contains(".")) {
                FBLogger.error("Please contact your Account Manager to update your license key.");

                if (!showKeyErrorDialog(keys, invalidKeyMessage)) {
                    return false;
                }
            }
        }

        // Keys whose year field is 97 skip all expiry and date checks.
        if (licenseKey.getYear() != 97) {
            if (licenseKey.isExpired()) {
                // On an expired key, saving in the dialog lets the start continue without checking
                // the saved key again.
                if (!showKeyErrorDialog(keys, "License Key has expired.")) {
                    return false;
                }
            } else if (System.currentTimeMillis() < installationDate) {
                if (!showKeyErrorDialog(keys, "Installed in the Future!?")) {
                    return false;
                }
            } else {
                Calendar now = Calendar.getInstance();

                Calendar expDate = Calendar.getInstance();
                // The key's year is an offset from 2000, so a year field of 25 gives 2025.
                int expirationYear = 2000 + licenseKey.getYear();

                expDate.set(Calendar.YEAR, expirationYear);
                // The key's month goes straight into Calendar.MONTH, which counts from zero, and
                // the message below prints month + 1; a month field of 2 sets March and is shown
                // as "3".
                expDate.set(Calendar.MONTH, licenseKey.getMonth());
                expDate.set(Calendar.DAY_OF_MONTH, licenseKey.getDay());

                // Compares day-of-year only: an expiry on day 100 with today on day 80 gives 20
                // days; expiry on day 20 with today on day 350 gives -330, which the next lines
                // change to 20 + (365 - 350) = 35.
                int daysLeft = expDate.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
                if (daysLeft < 0) {
                    daysLeft = expDate.get(Calendar.DAY_OF_YEAR) + (365 - now.get(Calendar.DAY_OF_YEAR));
                }
                // Warns within 45 days and never blocks the start; without a tray, the dialog is
                // shown on its own thread so startService keeps running.
                if (daysLeft <= 45) {
                    String expireString = (licenseKey.getMonth() + 1) + "/" + licenseKey.getDay() + "/" + expirationYear;
                    final String msg = "Warning: The License Key will expire in " + daysLeft + " days. (" + expireString + ")";
                    if (SystemTray.isSupported()) {
                        trayIcon.displayMessage("License Key Expiration", msg, TrayIcon.MessageType.WARNING);
                    } else {
                        (new Thread("EveUI-LicenseKeyExp") {
                            @Override
                            public void run() {
                                UtilGui.showMessageDialog(msg, "License Key Expiration", JOptionPane.INFORMATION_MESSAGE);
                            }
                        }).start();
                    }
                }
            }
        }

        // Reached when no check blocked the start, including the cases where the user saved keys
        // in a dialog along the way.
        return true;
    }

    /**
     * Treats a non-null getKeys() after the dialog as "keys saved" and null as cancelled; callers
     * fetch Keys again themselves instead of using the dialog's result.
     */
    private boolean showKeyErrorDialog(Keys keys, String message) {
        KeysDialog keysDialog = new KeysDialog(keys, "License Key Error", message);
        keysDialog.setVisible(true);

        return keysDialog.getKeys() != null;
    }

    /**
     * Returns true when the engine was already stopped or has now stopped, and false when the user
     * cancelled or eve.stop() threw; exitForm uses this to decide whether to exit.
     */
    private synchronized boolean stopService() {
        if (!eve.isStarted()) {
            btnStop.setEnabled(false);
            btnStart.setEnabled(true);
            return true;
        }

        List<SourceProxy> connectionList = eve.getConnectionsView();
        // The force-shutdown dialog appears only when clients are connected; with none, the engine
        // stops directly.
        if (!connectionList.isEmpty()) { // not empty
            ForceShutdownDialog forceShutdownDialog = new ForceShutdownDialog();
            forceShutdownDialog.setVisible(true);

            // A return value of 2 cancels the shutdown and leaves the engine running.
            if (forceShutdownDialog.getReturnValue() == 2) {
                return false;
            }

            int minutes = forceShutdownDialog.getMinutes();

            // With 0 minutes nobody is warned or kicked here and the stop goes ahead at once; with
            // more, clients are warned and the engine is marked as shutting down during the wait.
            if (minutes > 0) {
                eve.setShuttingDown(true);
                Thread timerThread = notifyClient(connectionList, minutes);

                try {
                    // Blocks the calling thread for the full delay; an interrupt ends the wait
                    // early and the shutdown carries on.
                    timerThread.join();
                } catch (InterruptedException e) {
                    // continue
                }

                // Kicks the connections captured before the wait; clients that connected during
                // the wait are not in this list.
                for (SourceProxy connection : connectionList) {
                    connection.kick();
                }

                updateConnectionsList();
            }
        }

        boolean success = stopServer();
        // Clears the engine's API sessions after every stop attempt, whether it succeeded or not.
        Eve.clearApiSessionMap();
        updateConnectionsList();
        return success;
    }

    /**
     * Returns the timer thread in both cases; when minutes is 0 it is never started, and join on a
     * thread that was never started returns at once.
     */
    private Thread notifyClient(List<SourceProxy> connectionList, int minutes) {
        Thread timerThread = new Thread(() -> {
            try {
                TimeUnit.MINUTES.sleep(minutes);
            } catch (InterruptedException e) {
                // continue
            }
        });

        if (minutes > 0) {
            for (SourceProxy connection : connectionList) {
                // With minutes = 5 each client gets "The server will shutdown in 5 minutes."
                connection.message("The server will shutdown in " + minutes + " minutes.");
            }
            timerThread.start();
        }
        return timerThread;
    }

    private synchronized boolean stopServer() {
        // Clears the shutting-down mark set in stopService before the real stop begins.
        eve.setShuttingDown(false);
        setStatus("Stopping...", STATUS_YELLOW);

        try {
            if (isVisible()) {
                eveStatusDialog.setLocationRelativeTo(this);
                eveStatusDialog.setVisible(true);
            }
            // On success the red "Stopped" status comes from the engine's "started" event, not
            // from this method.
            eve.stop();
            return true;
        } catch (Exception e) {
            // On failure the status turns red and the error is shown and logged, and exitForm
            // keeps the process alive.
            setStatus("Error", STATUS_RED);
            UtilGui.showMessageDialog(e.getMessage(), "Server Error", JOptionPane.ERROR_MESSAGE);
            FBLogger.error(e.getMessage(), e);
            return false;
        }
    }

    private void checkForUpdatesOnStart() {
        // When no update is needed, nothing more happens; otherwise the lookup runs again inside
        // checkForUpdates on a new thread, so start-up does not wait for the dialog.
        if (!getUpdateInfo().isUpdateNeeded()) {
            return;
        }

        Runnable run = () -> checkForUpdates(true);
        Thread runThread = new Thread(run, "EveUI-checkForUpdatesOnStart");
        runThread.start();
    }

    private UpdateInfo getUpdateInfo() {
        // Every lookup also stores in the engine's static state whether a server update is
        // available.
        UpdateInfo updateInfo = new Versioning().checkUpdates(keys);
        Eve.setServerUpdateAvailable(updateInfo.isUpdateNeeded());

        return updateInfo;
    }

    /**
     * Yellow leaves the support panel as it is, green enables it, and red or any other code
     * disables it.
     */
    private void setStatus(String text, int status) {
        txtStatus.setText(text);

        switch (status) {
            case STATUS_YELLOW:
                btnStatus.setIcon(STATUS_ICON_YELLOW);
                if (SystemTray.isSupported()) {
                    trayIcon.setImage(TT_STATUS_ICON_YELLOW);
                }
                break;
            case STATUS_GREEN:
                btnStatus.setIcon(STATUS_ICON_GREEN);
                enableSupport(true);
                if (SystemTray.isSupported()) {
                    trayIcon.setImage(TT_STATUS_ICON_GREEN);
                }
                break;
            default:
                btnStatus.setIcon(STATUS_ICON_RED);
                enableSupport(false);
                if (SystemTray.isSupported()) {
                    trayIcon.setImage(TT_STATUS_ICON_RED);
                }
                break;
        }
    }

    private void btnResetActionPerformed() {
        // The support credentials are checked remotely, with the registered name as the company,
        // before any database change; if they fail, the typed values stay in the fields.
        if (!validateLogin(keys.getRegisteredName())) {
            return;
        }
        // Uses the engine's data source, so it works only while the engine has one, which in
        // practice means while the status is green.
        try (Connection connection = eve.getMysqlDataSource().getConnection()) {
            try (Statement statement = connection.createStatement()) {
                // Sets the account with id 1 to the hash of "admin" made in Java and marks the
                // password as just changed.
                statement.executeUpdate("UPDATE sysuser SET userpwd='" + Password.hash("admin") + "', passwordLastModified=NOW() WHERE id=1");
                UtilGui.showMessageDialog("Admin password has been updated to \"admin\".\nPlease reset this after you login.", "Reset Admin Password", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (SQLException ignore) {
            UtilGui.showMessageDialog("Unable to reset. Please try again.", "Reset Admin Password", JOptionPane.ERROR_MESSAGE);
        }

        // The fields are cleared after every reset attempt that passed the support login, so
        // credentials do not stay in the panel.
        txtUsername.setText("");
        txtPassword.setText("");
    }

    private boolean validateLogin(String companyName) {
        String username = txtUsername.getText();
        String password = txtPassword.getText();

        // Empty fields return false with no message, so pressing Enter with a blank field does
        // nothing visible.
        if (Util.isEmpty(username) || Util.isEmpty(password)) {
            return false;
        }

        StringBuilder url = new StringBuilder(URLConst.FB_SUPPORT_LOGIN.getUrl());
        // Each value is percent-encoded; a null company name comes back as null and StringBuilder
        // adds it as the text "null".
        url.append("?c=").append(encodeQueryValue(companyName));
        url.append("&name=").append(encodeQueryValue(username));
        url.append("&pass=").append(encodeQueryValue(password));

        try {
            // Encoding has already turned spaces in the values into %20, so this replacement
            // affects only spaces in the base URL.
            URL webSite = new URL(url.toString().replaceAll(" ", "%20"));

            URLConnection yc = webSite.openConnection();

            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()))) {
                String inputLine;
                // Lines are joined with no separator, so a reply of "Val" and "id" on two lines
                // still matches.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            // Only a body exactly equal to "Valid" counts; any other reply, including an empty
            // one, shows the login error.
            if (!Util.isEmpty(response.toString()) && "Valid".equals(response.toString())) {
                return true;
            } else {
                UtilGui.showMessageDialog("Support login is invalid.", "Support Login Failed", JOptionPane.ERROR_MESSAGE);
            }
        } catch (MalformedURLException e) {
            FBLogger.warn("Unable to create url for support login.", e);
            UtilGui.showMessageDialog("You are unable to connect to the support login.", "Unable to login.", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            FBLogger.warn("Stream is invalid.", e);
            UtilGui.showMessageDialog("You are unable to connect to the support login.", "Unable to login.", JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    // Percent-encodes a query value so characters like '&' or '#' can't alter the request
    private static String encodeQueryValue(String value) {
        // Null passes through unchanged, which validateLogin relies on for a missing company name.
        if (value == null) {
            return null;
        }
        try {
            // URLEncoder writes spaces as '+', which is then changed to %20; a literal '+' is
            // already %2B, so "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this fallback does not run in
            // practice.
            return value;
        }
    }

    private void mniStartStopActionPerformed() {
        // Decides from the engine's live state rather than the menu label, which may be out of
        // date.
        if (eve.isStarted()) {
            stopService();
        } else {
            startService();
        }
    }

    private void mniExitActionPerformed() {
        // Same as the File menu's Exit: stop the engine and end the process rather than hide the
        // window.
        closeApplicationOnExit = true;
        exitForm();
    }

    private void mniOptionsActionPerformed() {
        showOptionsDialog();

    }

    private void checkUpdatesMenuItemActionPerformed() {
        checkForUpdates(false);
    }

    private void mniHideShowActionPerformed() {
        showServerUi();
    }

    private void showServerUi() {
        // Toggles the window, so the same call hides a visible frame and shows a hidden one.
        setVisible(!isVisible());

        // Show status dialog while the server is still starting
        if (!eve.isStarted() && isVisible() && txtStatus.getText().equals(STARTING)) {
            btnStop.setEnabled(false);
            btnStart.setEnabled(true);

            eveStatusDialog.setLocationRelativeTo(this);
            eveStatusDialog.setVisible(true);
        }

        // Showing also restores the window from minimized, brings it forward and looks for
        // downloaded updates; hiding does nothing more.
        if (isVisible()) {
            setState(JFrame.NORMAL);
            toFront();
            checkForPendingUpdates();
        }
    }

    private void checkForPendingUpdates() {
        // Nothing happens without an updates directory, without a .zip inside it (matched without
        // regard to case), or when the apply-update marker file already exists.
        File updatesFolder = new File(Util.UPDATES_DIR);
        if (!updatesFolder.exists()) {
            return;
        }
        File[] zipFiles = updatesFolder.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".zip"));
        // listFiles returns null when the path is not a directory or cannot be read, which is
        // handled like an empty folder.
        if (zipFiles == null || zipFiles.length == 0) {
            return;
        }

        File tempFile = new File(Util.APPLY_UPDATE_FILE);
        // An existing marker means the updates were already accepted, so the user is not asked
        // again on each show.
        if (tempFile.exists()) {
            return;
        }

        int response;
        // Hosted installs accept updates without a prompt.
        if (Util.isFishbowlHosted()) {
            response = JOptionPane.YES_OPTION;
        } else {
            String confirmMessage = "Do you want to apply updates on server restart?";
            response = JOptionPane.showConfirmDialog(this, confirmMessage, "Fishbowl Updates", JOptionPane.YES_NO_OPTION);
        }
        if (response == JOptionPane.YES_OPTION) {
            try {
                //noinspection ResultOfMethodCallIgnored
                new File(Util.APPLY_UPDATE_FILE).createNewFile();

            } catch (IOException e) {
                FBLogger.error(e.getMessage(), e);
            }
        }
    }

    private void txtUsernameKeyPressed(KeyEvent e) {
        // Enter in either support field starts the same reset as the button.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            btnResetActionPerformed();
        }
    }

    private void txtPasswordKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            btnResetActionPerformed();
        }
    }

    private void btnRefreshActionPerformed() {
        updateConnectionsList();
    }

    /**
     * Builds the AWT tray menu in the order Start/Stop, Options, Check For Updates, separator,
     * Hide/Show, Exit; the Start and Show labels are only starting values, replaced on each tray
     * mouse press.
     */
    private void initManuallyManagedComponents() {
        mnuServer = new PopupMenu();
        mniStartStop = new MenuItem();
        mniHideShow = new MenuItem();
        MenuItem mniOptions = new MenuItem();
        MenuItem mniCheckUpdates = new MenuItem();
        MenuItem mniExit = new MenuItem();

        mnuServer.setLabel("Fishbowl Server");
        mnuServer.setName("mnuServer");

        mniStartStop.setLabel("Start");
        mniStartStop.setName("mniOptions");
        mniStartStop.addActionListener(evt -> mniStartStopActionPerformed());
        mnuServer.add(mniStartStop);

        mniOptions.setLabel("Options");
        mniOptions.setName("mniOptions");
        mniOptions.addActionListener(evt -> mniOptionsActionPerformed());
        mnuServer.add(mniOptions);

        mniCheckUpdates.setLabel("Check For Updates");
        mniCheckUpdates.setName("mniCheckUpdates");
        mniCheckUpdates.addActionListener(evt -> checkUpdatesMenuItemActionPerformed());
        mnuServer.add(mniCheckUpdates);

        mnuServer.addSeparator();

        mniHideShow.setLabel("Show");
        mniHideShow.setName("mniHideShow");
        mniHideShow.addActionListener(evt -> mniHideShowActionPerformed());
        mnuServer.add(mniHideShow);

        mniExit.setLabel("Exit");
        mniExit.setName("mniExit");
        mniExit.addActionListener(evt -> mniExitActionPerformed());
        mnuServer.add(mniExit);
    }

    /**
     * Lays out the frame in three rows: the banner, the status bar with Start, Stop and status
     * buttons, and a tabbed area that takes all extra height; the Info, Connections, Logging and
     * Support tabs are then filled in turn.
     */
    private void initComponents() {
        javax.swing.JMenuBar mnuBar = new javax.swing.JMenuBar();
        JideMenu mnuFile = new JideMenu();
        JMenuItem mnuItmExit = new JMenuItem();
        JideMenu mnuTools = new JideMenu();
        JMenuItem mnuItmOptions = new JMenuItem();
        JideMenu mnuHelp = new JideMenu();
        JMenuItem mnuItmContents = new JMenuItem();
        JMenuItem mnuItmUpdates = new JMenuItem();
        JMenuItem mnuItmAbout = new JMenuItem();
        JLabel lblTitle = new JLabel();
        JPanel panel1 = new JPanel();
        javax.swing.JSeparator separator2 = new javax.swing.JSeparator();
        JLabel lblStatus = new JLabel();
        txtStatus = new JLabel();
        btnStart = new JButton();
        btnStop = new JButton();
        btnStatus = new JideButton();
        javax.swing.JSeparator separator3 = new javax.swing.JSeparator();
        JPanel pnlContent = new JPanel();
        FBTabbedPane pnlTabs = new FBTabbedPane();
        JPanel pnlInfo = new JPanel();
        JLabel lblVersion = new JLabel();
        txtVersion = new FBLabel();
        JLabel lblDatabase = new JLabel();
        txtDatabase = new FBLabel();
        JLabel lblHost = new JLabel();
        txtURL = new FBLabel();
        JPanel pnlConnections = new JPanel();
        FBSideToolbar tbrConnection = new FBSideToolbar();
        FBSideToolbarButton btnSendMessage = new FBSideToolbarButton();
        FBSideToolbarButton btnLogOff = new FBSideToolbarButton();
        FBSideToolbarButton btnRefresh = new FBSideToolbarButton();
        JScrollPane jScrollPane1 = new JScrollPane();
        tblConnections = new FBTable();
        JPanel pnlLogging = new JPanel();
        JPanel panel2 = new JPanel();
        JLabel jLabel1 = new JLabel();
        levelLabel = new JLabel();
        JPanel jPanel2 = new JPanel();
        JLabel jLabel3 = new JLabel();
        levelSlider = new JSlider();
        JLabel jLabel2 = new JLabel();
        chkShowSQL = new JCheckBox();
        JPanel jPanel3 = new JPanel();
        JButton applyButton = new JButton();
        JButton restoreButton = new JButton();
        JButton defaultButton = new JButton();
        pnlSupport = new JPanel();
        JLabel lblUsername = new JLabel();
        txtUsername = new FBTextField();
        JLabel lblPassword = new JLabel();
        txtPassword = new FBPasswordField();
        JButton btnReset = new JButton();

        setTitle("Fishbowl Server");
        setIconImage(
                new ImageIcon(getClass().getResource("/logos/fb_server32.png"))
                        .getImage());
        setName("this");
        // Closing goes through exitForm and the first open starts the engine; the default close
        // operation is not changed, so JFrame's default HIDE_ON_CLOSE also hides the frame even
        // when exitForm keeps the process running.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing();
            }

            @Override
            public void windowOpened(WindowEvent e) {
                thisWindowOpened();
            }
        });

        //======== this ========
        {
            Container contentPane = getContentPane();
            // Only the third row has weight 1.0, so resizing the window grows the tab area while
            // the banner and status bar keep their height.
            contentPane.setLayout(new GridBagLayout());
            ((GridBagLayout) contentPane.getLayout()).columnWidths = new int[]{0, 0};
            ((GridBagLayout) contentPane.getLayout()).rowHeights = new int[]{0, 0, 0, 0};
            ((GridBagLayout) contentPane.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
            ((GridBagLayout) contentPane.getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0, 1.0E-4};

            //======== mnuBar ========
            {
                mnuBar.setName("mnuBar");

                //======== mnuFile ========
                {
                    mnuFile.setText("File");
                    mnuFile.setMnemonic('F');
                    mnuFile.setName("mnuFile");

                    //---- mnuItmExit ----
                    mnuItmExit.setText("Exit");
                    mnuItmExit.setMnemonic('X');
                    mnuItmExit.setName("mnuItmExit");
                    mnuItmExit.addActionListener(e -> mnuItmExitActionPerformed());
                    mnuFile.add(mnuItmExit);
                }
                mnuBar.add(mnuFile);

                //======== mnuTools ========
                {
                    mnuTools.setText("Tools");
                    mnuTools.setMnemonic('T');
                    mnuTools.setName("mnuTools");

                    //---- mnuItmOptions ----
                    mnuItmOptions.setText("Options");
                    mnuItmOptions.setMnemonic('O');
                    mnuItmOptions.setName("mnuItmOptions");
                    mnuItmOptions.addActionListener(e -> mnuItmOptionsActionPerformed());
                    mnuTools.add(mnuItmOptions);
                }
                mnuBar.add(mnuTools);

                //======== mnuHelp ========
                {
                    mnuHelp.setText("Help");
                    mnuHelp.setMnemonic('H');
                    mnuHelp.setName("mnuHelp");

                    //---- mnuItmContents ----
                    mnuItmContents.setText("Contents");
                    mnuItmContents.setMnemonic('C');
                    mnuItmContents.setName("mnuItmContents");
                    mnuItmContents.addActionListener(e -> mnuItmContentsActionPerformed());
                    mnuHelp.add(mnuItmContents);

                    //---- mnuItmUpdates ----
                    mnuItmUpdates.setText("Check For Updates");
                    mnuItmUpdates.setMnemonic('U');
                    mnuItmUpdates.setName("mnuItmUpdates");
                    mnuItmUpdates.addActionListener(e -> mnuItmUpdatesActionPerformed());
                    mnuHelp.add(mnuItmUpdates);

                    //---- mnuItmAbout ----
                    mnuItmAbout.setText("About");
                    mnuItmAbout.setMnemonic('A');
                    mnuItmAbout.setName("mnuItmAbout");
                    mnuItmAbout.addActionListener(e -> mnuItmAboutActionPerformed());
                    mnuHelp.add(mnuItmAbout);
                }
                mnuBar.add(mnuHelp);
            }
            setJMenuBar(mnuBar);

            //---- lblTitle ----
            lblTitle.setIcon(new ImageIcon(getClass().getResource("/logos/fb_banner.png")));
            lblTitle.setName("lblTitle");
            // The banner image sits in row 0 with 5-pixel margins above and below, at its natural
            // size.
            contentPane.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                    new Insets(5, 0, 5, 0), 0, 0));

            //======== panel1 ========
            {
                panel1.setName("panel1");
                panel1.setLayout(new GridBagLayout());
                ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0, 0, 0, 0, 0};
                ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0, 0, 0};
                ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 1.0E-4};
                ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 1.0E-4};

                //---- separator2 ----
                separator2.setName("separator2");
                // The separators span all five status columns, framing the status row above and
                // below.
                panel1.add(separator2, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                //---- lblStatus ----
                lblStatus.setText("Server Status:");
                lblStatus.setName("lblStatus");
                panel1.add(lblStatus, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 5, 5, 10), 0, 0));

                //---- txtStatus ----
                txtStatus.setText("Stopped");
                txtStatus.setName("txtStatus");
                // The status label's column has weight 1.0 in this panel, so it takes the spare
                // width and pushes the buttons to the right edge.
                panel1.add(txtStatus, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 5, 5, 10), 0, 0));

                //---- btnStart ----
                btnStart.setText("Start");
                btnStart.setName("btnStart");
                btnStart.addActionListener(e -> btnStartActionPerformed());
                panel1.add(btnStart, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 5), 0, 0));

                //---- btnStop ----
                btnStop.setText("Stop");
                btnStop.setName("btnStop");
                btnStop.addActionListener(e -> btnStopActionPerformed());
                panel1.add(btnStop, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 5), 0, 0));

                //---- btnStatus ----
                btnStatus.setIcon(new ImageIcon(getClass().getResource("/side_toolbar/status_red16.png")));
                // The status icon looks like a plain icon; clicking it shows the status dialog.
                btnStatus.setBorderPainted(false);
                btnStatus.setFocusable(false);
                btnStatus.setName("btnStatus");
                btnStatus.addActionListener(e -> btnStatusActionPerformed());
                panel1.add(btnStatus, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                //---- separator3 ----
                separator3.setName("separator3");
                panel1.add(separator3, new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
            }
            contentPane.add(panel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));

            //======== pnlContent ========
            {
                pnlContent.setName("pnlContent");
                pnlContent.setLayout(new GridBagLayout());
                ((GridBagLayout) pnlContent.getLayout()).columnWidths = new int[]{0, 0};
                ((GridBagLayout) pnlContent.getLayout()).rowHeights = new int[]{0, 0};
                ((GridBagLayout) pnlContent.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
                ((GridBagLayout) pnlContent.getLayout()).rowWeights = new double[]{1.0, 1.0E-4};

                //======== pnlTabs ========
                {
                    pnlTabs.setName("pnlTabs");

                    //======== pnlInfo ========
                    {
                        pnlInfo.setName("pnlInfo");
                        pnlInfo.setLayout(new GridBagLayout());
                        ((GridBagLayout) pnlInfo.getLayout()).columnWidths = new int[]{0, 0, 0};
                        ((GridBagLayout) pnlInfo.getLayout()).rowHeights = new int[]{0, 0, 0, 0};
                        ((GridBagLayout) pnlInfo.getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0E-4};
                        ((GridBagLayout) pnlInfo.getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 1.0E-4};

                        //---- lblVersion ----
                        lblVersion.setText("Version:");
                        lblVersion.setName("lblVersion");
                        pnlInfo.add(lblVersion, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 5, 5, 15), 0, 0));

                        //---- txtVersion ----
                        txtVersion.setText("Versioning Info");
                        txtVersion.setName("txtVersion");
                        pnlInfo.add(txtVersion, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 5, 5, 5), 0, 0));

                        //---- lblDatabase ----
                        lblDatabase.setText("Database:");
                        lblDatabase.setName("lblDatabase");
                        pnlInfo.add(lblDatabase, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 5, 5, 15), 0, 0));

                        //---- txtDatabase ----
                        txtDatabase.setText("Database Info");
                        txtDatabase.setName("txtDatabase");
                        pnlInfo.add(txtDatabase, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 5, 5, 5), 0, 0));

                        //---- lblHost ----
                        lblHost.setText("Database Host:");
                        lblHost.setName("lblHost");
                        pnlInfo.add(lblHost, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 5, 0, 15), 0, 0));

                        //---- txtURL ----
                        txtURL.setText("Database URL Info");
                        txtURL.setName("txtURL");
                        pnlInfo.add(txtURL, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 5, 0, 5), 0, 0));
                    }
                    // Tab order is Info, Connections, Logging, Support; the connection and logging
                    // handlers rely on their components, not on tab positions.
                    pnlTabs.addTab("Info", pnlInfo);

                    //======== pnlConnections ========
                    {
                        pnlConnections.setName("pnlConnections");
                        pnlConnections.setLayout(new BorderLayout());

                        //======== tbrConnection ========
                        {
                            tbrConnection.setFloatable(false);
                            tbrConnection.setOrientation(SwingConstants.VERTICAL);
                            tbrConnection.setRollover(true);
                            tbrConnection.setName("tbrConnection");

                            //---- btnSendMessage ----
                            btnSendMessage.setIcon(new ImageIcon(getClass().getResource("/side_toolbar/email16.png")));
                            btnSendMessage.setToolTipText("Send Message");
                            btnSendMessage.setName("btnSendMessage");
                            btnSendMessage.addActionListener(e -> btnSendMessageActionPerformed());
                            tbrConnection.add(btnSendMessage);

                            //---- btnLogOff ----
                            btnLogOff.setIcon(new ImageIcon(getClass().getResource("/side_toolbar/delete_red16.png")));
                            btnLogOff.setToolTipText("Log off");
                            btnLogOff.setName("btnLogOff");
                            btnLogOff.addActionListener(e -> btnLogOffActionPerformed());
                            tbrConnection.add(btnLogOff);

                            //---- btnRefresh ----
                            btnRefresh.setIcon(new ImageIcon(getClass().getResource("/side_toolbar/refresh16.png")));
                            btnRefresh.setToolTipText("Refresh");
                            btnRefresh.setName("btnRefresh");
                            btnRefresh.addActionListener(e -> btnRefreshActionPerformed());
                            tbrConnection.add(btnRefresh);
                        }
                        // The send-message, log-off and refresh buttons sit in a vertical toolbar
                        // on the right of the table.
                        pnlConnections.add(tbrConnection, BorderLayout.EAST);

                        //======== jScrollPane1 ========
                        {
                            jScrollPane1.setName("jScrollPane1");

                            //---- tblConnections ----
                            tblConnections.setShowHorizontalLines(false);
                            tblConnections.setName("tblConnections");
                            jScrollPane1.setViewportView(tblConnections);
                        }
                        pnlConnections.add(jScrollPane1, BorderLayout.CENTER);
                    }
                    pnlTabs.addTab("Connections", pnlConnections);

                    //======== pnlLogging ========
                    {
                        pnlLogging.setName("pnlLogging");
                        pnlLogging.setLayout(new GridBagLayout());

                        //======== panel2 ========
                        {
                            panel2.setName("panel2");
                            panel2.setLayout(new FlowLayout());

                            //---- jLabel1 ----
                            jLabel1.setText("Logging Detail Level:");
                            jLabel1.setName("jLabel1");
                            panel2.add(jLabel1);

                            //---- levelLabel ----
                            levelLabel.setText("Info");
                            levelLabel.setName("levelLabel");
                            panel2.add(levelLabel);
                        }
                        pnlLogging.add(panel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));

                        //======== jPanel2 ========
                        {
                            jPanel2.setName("jPanel2");
                            jPanel2.setLayout(new FlowLayout());

                            //---- jLabel3 ----
                            jLabel3.setText("Low");
                            jLabel3.setName("jLabel3");
                            jPanel2.add(jLabel3);

                            //---- levelSlider ----
                            levelSlider.setMajorTickSpacing(1);
                            // The range 1 to 4 must match the length of LOG_LEVEL_LABELS, because
                            // getCurrentLevel indexes it with the slider value minus one.
                            levelSlider.setMinimum(1);
                            levelSlider.setPaintTicks(true);
                            levelSlider.setSnapToTicks(true);
                            levelSlider.setToolTipText("Setting the logging level will determine what type of information is logged from the Fishbowl server. It is recommended to set the logging to ERROR for normal use.");
                            // Only a starting position; the constructor's loadLoggingInfo moves it
                            // to the stored level.
                            levelSlider.setValue(1);
                            levelSlider.setMinimumSize(new Dimension(150, 27));
                            levelSlider.setName("ServerAboutLogDetailslider");
                            levelSlider.setPreferredSize(new Dimension(150, 27));
                            levelSlider.setMaximum(4);
                            levelSlider.addChangeListener(e -> levelSliderStateChanged());
                            jPanel2.add(levelSlider);

                            //---- jLabel2 ----
                            jLabel2.setText("High");
                            jLabel2.setName("jLabel2");
                            jPanel2.add(jLabel2);
                        }
                        pnlLogging.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));

                        //---- chkShowSQL ----
                        chkShowSQL.setText("Show SQL Queries (server restart required)");
                        chkShowSQL.setName("chkShowSQL");
                        // Read and written only by the logging load and save methods; ticking it
                        // changes nothing until Apply is pressed.
                        pnlLogging.add(chkShowSQL, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));

                        //======== jPanel3 ========
                        {
                            jPanel3.setName("jPanel3");
                            jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT));

                            //---- applyButton ----
                            applyButton.setText("Apply");
                            applyButton.setName("ServerAboutApplybtn");
                            // Apply validates and saves the slider level, Restore reloads from the
                            // files, and Defaults saves the default level.
                            applyButton.addActionListener(e -> applyButtonActionPerformed());
                            jPanel3.add(applyButton);

                            //---- restoreButton ----
                            restoreButton.setText("Restore");
                            restoreButton.setName("ServerAboutRestorebtn");
                            restoreButton.addActionListener(e -> restoreButtonActionPerformed());
                            jPanel3.add(restoreButton);

                            //---- defaultButton ----
                            defaultButton.setText("Defaults");
                            defaultButton.setName("SeverAboutDefaultbtn");
                            defaultButton.addActionListener(e -> defaultButtonActionPerformed());
                            jPanel3.add(defaultButton);
                        }
                        pnlLogging.add(jPanel3, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                new Insets(0, 0, 0, 0), 0, 0));
                    }
                    pnlTabs.addTab("Logging", pnlLogging);

                    //======== pnlSupport ========
                    {
                        pnlSupport.setName("pnlSupport");
                        // The weighted first and last rows and columns take up the spare space,
                        // keeping the login fields and reset button centred in the tab.
                        pnlSupport.setLayout(new GridBagLayout());
                        ((GridBagLayout) pnlSupport.getLayout()).columnWidths = new int[]{0, 0, 0, 0, 0};
                        ((GridBagLayout) pnlSupport.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0, 0};
                        ((GridBagLayout) pnlSupport.getLayout()).columnWeights = new double[]{1.0, 0.0, 0.0, 1.0, 1.0E-4};
                        ((GridBagLayout) pnlSupport.getLayout()).rowWeights = new double[]{1.0, 0.0, 0.0, 0.0, 1.0, 1.0E-4};

                        //---- lblUsername ----
                        lblUsername.setText("Username:");
                        lblUsername.setName("lblUsername");
                        pnlSupport.add(lblUsername, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 5, 10), 0, 0));

                        //---- txtUsername ----
                        txtUsername.setMinimumSize(new Dimension(150, 24));
                        txtUsername.setPreferredSize(new Dimension(150, 24));
                        txtUsername.setName("txtUsername");
                        txtUsername.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyPressed(KeyEvent e) {
                                txtUsernameKeyPressed(e);
                            }
                        });
                        pnlSupport.add(txtUsername, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 5, 5), 0, 0));

                        //---- lblPassword ----
                        lblPassword.setText("Password:");
                        lblPassword.setName("lblPassword");
                        pnlSupport.add(lblPassword, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 5, 10), 0, 0));

                        //---- txtPassword ----
                        txtPassword.setName("txtPassword");
                        txtPassword.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyPressed(KeyEvent e) {
                                txtPasswordKeyPressed(e);
                            }
                        });
                        pnlSupport.add(txtPassword, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 5, 5), 0, 0));

                        //---- btnReset ----
                        btnReset.setText("Reset Admin Password");
                        btnReset.setName("btnReset");
                        btnReset.addActionListener(e -> btnResetActionPerformed());
                        // The reset button spans the label and field columns, under the password
                        // field.
                        pnlSupport.add(btnReset, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(10, 0, 5, 5), 0, 0));
                    }
                    pnlTabs.addTab("Support", pnlSupport);
                }
                pnlContent.add(pnlTabs, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
            }
            contentPane.add(pnlContent, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            // pack() sizes the frame to the overridden preferred size, and getOwner() is null for
            // this unowned frame, so the window is centred on the screen.
            pack();
            setLocationRelativeTo(getOwner());
        }
    }

}
