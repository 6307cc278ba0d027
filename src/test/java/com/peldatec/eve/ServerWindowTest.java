/*
 * Drives the server window through Swing on a real display; without one every test is skipped.
 * Each test builds a ServerUI on the event thread, keeps it in window and disposes of it
 * afterwards. The first two tests start from a stopped Eve and show the start halting at the keys
 * dialog, once from the window and once from the launch with -s. The others use openStarted, which
 * shows the window for the fixture's running server, and check connected users, log levels, the
 * support login, the update check and the about, status and options windows. Shared state a test
 * changes is put back in finally.
 */
package com.peldatec.eve;

import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.database.DBSelectionDialog;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.dialogs.AboutDialog;
import com.peldatec.eve.dialogs.EVEStatusDialog;
import com.peldatec.eve.dialogs.KeysDialog;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Log4jProperties;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.util.PropertyConst;

import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.WindowDriver.answer;
import static com.peldatec.eve.WindowDriver.assumeDisplay;
import static com.peldatec.eve.WindowDriver.find;
import static com.peldatec.eve.WindowDriver.later;
import static com.peldatec.eve.WindowDriver.onEdt;
import static com.peldatec.eve.WindowDriver.press;
import static com.peldatec.eve.WindowDriver.type;
import static com.peldatec.eve.WindowDriver.waitClosed;
import static com.peldatec.eve.WindowDriver.waitFor;
import static com.peldatec.eve.WindowDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server window driven on a display: the start from the window, which stops at the licence
 * keys; and, for the started server of the engine fixture, the connected users, the log level, the
 * support tab, the update check and the about, status and options windows.
 */
class ServerWindowTest {

    /**
     * The window this test opened; closeWindow disposes of it, and the launch test stores the
     * window it waited for here too.
     */
    private ServerUI window;

    @BeforeAll
    static void display() {
        // Skips the whole class when no display is available, before any window is made.
        assumeDisplay();
    }

    @AfterEach
    void closeWindow() throws Exception {
        // JUnit makes a new instance per test, so window is null unless this test opened one.
        if (window != null) {
            onEdt(() -> {
                window.dispose();
                return null;
            });
        }
    }

    private ServerUI open(Eve eve) throws Exception {
        // Built on the event thread, as Swing components must be.
        window = onEdt(() -> new ServerUI(eve));
        return window;
    }

    /** The window of the fixture's server, green as when the start has ended. */
    private ServerUI openStarted() throws Exception {
        // Makes sure the engine and its database are up before the window shows them.
        EngineFixture.get();
        Eve eve = SpringFactoryEve.getBean(Eve.class);
        ServerUI ui = open(eve);
        onEdt(() -> {
            ui.setVisible(true);
            // Setting false then true makes the window see a change to started even when Eve
            // already was started.
            eve.setStarted(false);
            eve.setStarted(true);
            return null;
        });
        return ui;
    }

    @Test
    void startStopsAtTheLicenceKeys() throws Exception {
        Eve eve = SpringFactoryEve.getBean(Eve.class);
        boolean wasStarted = eve.isStarted();
        // The window must see a stopped server for Start to run the start; the old flag is put
        // back in finally.
        eve.setStarted(false);
        try {
            ServerUI ui = open(eve);
            press(ui, "btnStart");
            KeysDialog keys = waitFor(KeysDialog.class);
            // The keys dialog opens with the message that the current key is invalid.
            assertTrue(((JLabel) find(keys, "lblMessage")).getText().startsWith("The license key is invalid."));
            type(keys, "txtRegisterName", "Test Company");
            type(keys, "txtLicenseKey", "ABCDE-FGHIJ-KLMNO");
            press(keys, "btnOk");
            // The entered key is refused and the dialog stays open for another try.
            assertEquals("The license key is not valid.", answer("License Key Error", JOptionPane.OK_OPTION));
            assertTrue(keys.isShowing());
            press(keys, "btnCancel");
            waitClosed(keys);

            assertFalse(eve.isStarted());
            assertEquals("Stopped", ((JLabel) find(ui, "txtStatus")).getText());
            // The refused key was not saved.
            assertNotEquals("ABCDE-FGHIJ-KLMNO", ServerProperties.getProperty(PropertyConst.LICENSE_KEY));
            // Stop on the stopped server ends with its button disabled and Start enabled.
            press(ui, "btnStop");
            JButton stop = find(ui, "btnStop");
            // Polled, since the button state changes on the event thread some time after the
            // press.
            waitUntil(() -> !stop.isEnabled());
            assertTrue(((JButton) find(ui, "btnStart")).isEnabled());
        } finally {
            eve.setStarted(wasStarted);
        }
    }

    @Test
    void launchWithStatusOptionShowsTheWindowAfterTheKeysAreRefused() throws Exception {
        Eve eve = SpringFactoryEve.getBean(Eve.class);
        boolean wasStarted = eve.isStarted();
        // The launch may change the UI mode property, so it is put back and saved in finally.
        String uiMode = ServerProperties.getProperty(PropertyConst.UI_MODE);
        eve.setStarted(false);
        // a keys dialog left by another test would be taken for the one the launch opens
        for (Window shown : Window.getWindows()) {
            if (shown instanceof KeysDialog) {
                shown.dispose();
            }
        }
        // main runs on its own thread because it blocks while the keys dialog waits.
        Thread launch = new Thread(() -> Eve.main(new String[] {"-s"}));
        try {
            launch.start();
            KeysDialog refused = waitFor(KeysDialog.class);
            press(refused, "btnCancel");
            waitClosed(refused);
            // The window opens only after the first keys dialog is cancelled.
            window = waitFor(ServerUI.class);
            // the window's first opening tries the start again, which asks for the keys once more
            KeysDialog again = waitFor(KeysDialog.class);
            press(again, "btnCancel");
            waitClosed(again);
            launch.join(30_000);
            // On failure, the launch thread's stack shows where main is still blocked.
            assertFalse(launch.isAlive(), () -> Arrays.toString(launch.getStackTrace()));
            assertEquals("Stopped", ((JLabel) find(window, "txtStatus")).getText());
            // the patch check before the launch finds nothing at the update service
            assertFalse(new File(Util.PATCH_DIR).exists() && new File(Util.PATCH_DIR).list().length > 0);
        } finally {
            eve.setStarted(wasStarted);
            ServerProperties.setProperty(PropertyConst.UI_MODE, uiMode);
            ServerProperties.saveProperties();
        }
    }

    @Test
    void connectedUserGetsAMessageAndIsLoggedOff() throws Exception {
        ServerUI ui = openStarted();
        User user = new User();
        // Putting the user in the source map is all it takes to be listed as connected after
        // Refresh.
        SpringFactoryEve.getBean(SourceList.class).getSourceMap().put(user.getName(), user);
        try {
            press(ui, "btnRefresh");
            JTable table = find(ui, "tblConnections");
            // Polled until the refresh has filled the table; rows are read on the event thread.
            waitUntil(() -> onEdt(() -> rowOf(table, user.getName()) >= 0));
            onEdt(() -> {
                int row = rowOf(table, user.getName());
                table.setRowSelectionInterval(row, row);
                return null;
            });

            press(ui, "btnSendMessage");
            // Answers the input dialog with OK and the given text, which must arrive at the user
            // as the message.
            answer("Send Message to User", JOptionPane.OK_OPTION, "The count starts at noon");
            assertEquals("The count starts at noon", user.next().getString(KeyConst.MESSAGE));

            press(ui, "btnLogOff");
            // The confirmation names the user; Yes sends the logoff.
            assertTrue(answer("Logout confirmation", JOptionPane.YES_OPTION).contains(user.getName()));
            EVEvent logoff = user.next();
            // The logoff is an event for the unregister handler carrying the administrator
            // message.
            assertEquals("unregister", logoff.getDestination().getHandler());
            assertEquals("You have been logged off the server by an administrator.", logoff.getString(KeyConst.MESSAGE));
        } finally {
            // Removed so the user does not appear in other tests' connection lists.
            SpringFactoryEve.getBean(SourceList.class).getSourceMap().remove(user.getName());
        }
    }

    private static int rowOf(JTable table, String name) {
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 0 holds the connection name; -1 comes back when no row matches.
            if (name.equals(table.getValueAt(row, 0))) {
                return row;
            }
        }
        return -1;
    }

    @Test
    void logLevelIsSavedAndTakenUpAtTheNextStart() throws Exception {
        File file = new File("log4j.properties");
        // Apply writes log4j.properties in the working folder; its bytes, or null when it is
        // absent, are restored in finally.
        byte[] saved = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        // A copy, because the shared properties object is changed in place.
        Properties before = (Properties) Log4jProperties.getProperties().clone();
        Level rootLevel = LogManager.getRootLogger().getLevel();
        try {
            ServerUI ui = openStarted();
            onEdt(() -> {
                ((JSlider) find(ui, "ServerAboutLogDetailslider")).setValue(4);
                ((JCheckBox) find(ui, "chkShowSQL")).setSelected(true);
                return null;
            });
            // Slider position 4 is shown as DEBUG.
            assertEquals("DEBUG", ((JLabel) find(ui, "levelLabel")).getText());
            press(ui, "ServerAboutApplybtn");
            // Polled until Apply has set the root level.
            waitUntil(() -> LogManager.getRootLogger().getLevel() == Level.DEBUG);
            Properties written = new Properties();
            try (var in = Files.newInputStream(file.toPath())) {
                written.load(in);
            }
            // Apply writes the root level with the stdout and file appenders; the SQL checkbox
            // turns BasicBinder logging to TRACE and sets SHOW_QUERIES.
            assertEquals("DEBUG, stdout, file", written.getProperty("log4j.rootLogger"));
            assertEquals("TRACE", written.getProperty("log4j.logger.org.hibernate.type.descriptor.sql.BasicBinder"));
            assertEquals("true", ServerProperties.getProperty(PropertyConst.SHOW_QUERIES));

            // the next start applies what was saved
            Configurator.setRootLevel(Level.ERROR);
            // The level was lowered to ERROR first, so DEBUG afterwards can only come from
            // applyLevels reading the saved properties.
            Log4jProperties.applyLevels();
            assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());

            // Default sets the level back to INFO in the label and on the root logger.
            press(ui, "SeverAboutDefaultbtn");
            waitUntil(() -> "INFO".equals(((JLabel) find(ui, "levelLabel")).getText()));
            assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
        } finally {
            // Contents are restored into the same object rather than replacing it.
            Log4jProperties.getProperties().clear();
            Log4jProperties.getProperties().putAll(before);
            // If no file existed before, the written one is deleted so the test leaves none
            // behind.
            if (saved == null) {
                file.delete();
            } else {
                Files.write(file.toPath(), saved);
            }
            ServerProperties.removeProperty(PropertyConst.SHOW_QUERIES.getName());
            ServerProperties.saveProperties();
            // Back to the root level the run had before the test.
            Configurator.setRootLevel(rootLevel);
        }
    }

    @Test
    void adminPasswordResetIsRefusedAtTheSupportLogin() throws Exception {
        ServerUI ui = openStarted();
        type(ui, "txtUsername", "support");
        type(ui, "txtPassword", "secret");
        press(ui, "btnReset");
        // The support login is refused with this message and no reset is made.
        assertEquals("You are unable to connect to the support login.", answer("Unable to login.", JOptionPane.OK_OPTION));
        // Read from the fixture's database directly, not through the engine.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT userPwd FROM sysuser WHERE id = 1")) {
            resultSet.next();
            // User 1's stored password still holds this value after the refused reset.
            assertEquals("ISMvKXpXpadDiUoOSoAfww==", resultSet.getString(1));
        }
    }

    @Test
    void updateCheckFindsNothingNew() throws Exception {
        ServerUI ui = openStarted();
        press(ui, "mnuItmUpdates");
        // The update check reports Latest Version; OK dismisses it.
        answer("Latest Version", JOptionPane.OK_OPTION);
        // No server update is flagged after the check.
        assertFalse(Eve.isServerUpdateAvailable());
    }

    @Test
    void aboutStatusAndOptionsWindowsOpen() throws Exception {
        ServerUI ui = openStarted();
        // the started server shows its company (the default company record) and database
        String company = ((JTextComponent) find(ui, "txtDatabase")).getText();
        // The field reads a company name followed by the database name in parentheses; the first
        // check pins the database, the second that a company name was found.
        assertTrue(company.endsWith(" (" + EngineFixture.get().getDatabaseSettings().getDbName() + ")"), company);
        assertFalse(company.startsWith("null"), company);
        press(ui, "mnuItmAbout");
        AboutDialog about = waitFor(AboutDialog.class);
        // The about window's version text begins with the installed version.
        assertTrue(((JTextComponent) find(about, "versionStampLabel")).getText().startsWith(new Versioning().getInstalledVersion()));
        onEdt(() -> {
            about.dispose();
            return null;
        });

        press(ui, "btnStatus");
        EVEStatusDialog status = waitFor(EVEStatusDialog.class);
        // Hide closes the status window.
        press(status, "btnHide");
        waitClosed(status);

        // a running server's database may not be changed from the options
        press(ui, "mnuItmOptions");
        DBSelectionDialog options = waitFor(DBSelectionDialog.class);
        try {
            assertFalse(find(options, "btnRestoreBrowse").isEnabled());
            assertFalse(find(options, "btnAdd").isEnabled());
        } finally {
            // Disposed in finally so a failed assertion leaves no options window for later tests.
            onEdt(() -> {
                options.dispose();
                return null;
            });
        }
    }

    /** A connected client as the server window lists it. */
    private static final class User extends SourceProxy {
        /**
         * Holds what the server sends to this user, taken out by next.
         */
        private final BlockingQueue<EVEvent> events = new LinkedBlockingQueue<>();

        User() {
            // setUser gives the connection the logged-in user clerk.
            setUser("clerk");
        }

        EVEvent next() throws InterruptedException {
            // Waits up to 30 seconds, then throws instead of returning null.
            EVEvent event = events.poll(30, TimeUnit.SECONDS);
            if (event == null) {
                throw new IllegalStateException("Nothing was sent to the user");
            }
            return event;
        }

        @Override
        public void queueEvent(EVEvent event) {
            events.add(event);
        }

        @Override
        public String getName() {
            return "window-user";
        }

        @Override
        public ResponseType getConnectionType() {
            // Reports an XML connection to the window.
            return ResponseType.XML;
        }

        @Override
        public String getAddress() {
            return "127.0.0.1";
        }

        @Override
        protected DataInputStream getInput() {
            // No streams; whatever is sent is caught by queueEvent.
            return null;
        }

        @Override
        protected DataOutputStream getOutput() {
            return null;
        }
    }
}
