/*
 * Exercises the licence checks around the server start and shows that they refuse what they are
 * given. The keys panel's validation rejects a bad registered name and bad keys without storing
 * them. The activation dialog, driven on a display, refuses an empty and a typed key and hands
 * back what was typed once cancelled. Starting an engine on a database one version older ends
 * without a start when no contract is confirmed and the upgrade code is refused. Keys written to
 * ServerProperties are removed and saved after each test.
 */
package com.peldatec.eve;

import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.dialogs.DlgActivation;
import com.peldatec.eve.dialogs.ExpiredDialog;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.panels.KeysPanel;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.ServerProperties;
import com.dortevia.dbversioning.creation.NewDatabaseController;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.installer.IndustryTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.WindowDriver.answer;
import static com.peldatec.eve.WindowDriver.assumeDisplay;
import static com.peldatec.eve.WindowDriver.press;
import static com.peldatec.eve.WindowDriver.type;
import static com.peldatec.eve.WindowDriver.waitClosed;
import static com.peldatec.eve.WindowDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence dialogs and checks behind the start refuse what the stand-ins of the key decoders and
 * of the vendor's services refuse: entered keys, an activation key, an upgrade code, and the update
 * of a database whose support contract cannot be confirmed.
 */
class LicenceDialogsTest {

    /**
     * Tests set keys in the shared ServerProperties; clearing and saving after each keeps them out
     * of the next test and out of other classes' start checks.
     */
    @AfterEach
    void clearKeys() {
        ServerProperties.removeProperty(PropertyConst.REGISTER_NAME.getName());
        ServerProperties.removeProperty(PropertyConst.LICENSE_KEY.getName());
        ServerProperties.removeProperty(PropertyConst.ACTIVATION_KEY.getName());
        ServerProperties.saveProperties();
    }

    private static JTextField field(Container container, String name) {
        return WindowDriver.find(container, name);
    }

    @Test
    void enteredKeysAreCheckedAndNotStored() throws Exception {
        KeysPanel panel = new KeysPanel();
        field(panel, "txtRegisterName").setText("Test");
        field(panel, "txtLicenseKey").setText("ABCDE-FGHIJ-KLMNO");
        // "Test" fails on the name before the key is looked at; the following cases use a name
        // that passes, so the key check is reached.
        assertEquals("The registered name is not valid.", assertThrows(FbiException.class, panel::validateKeys).getMessage());

        field(panel, "txtRegisterName").setText("Test Company");
        field(panel, "txtLicenseKey").setText("ABCD");
        // A key that is too short and a well-formed one are both refused with the same message.
        assertEquals("The license key is not valid.", assertThrows(FbiException.class, panel::validateKeys).getMessage());

        field(panel, "txtLicenseKey").setText("ABCDE-FGHIJ-KLMNO");
        assertEquals("The license key is not valid.", assertThrows(FbiException.class, panel::validateKeys).getMessage());
        // The name is not written to the properties when the key is refused.
        assertNotEquals("Test Company", ServerProperties.getProperty(PropertyConst.REGISTER_NAME));
    }

    @Test
    void activationIsRefused() throws Exception {
        // Skips the test when no display is available, since the activation dialog must be shown.
        assumeDisplay();
        ServerProperties.setProperty(PropertyConst.REGISTER_NAME, "Test Company");
        ServerProperties.setProperty(PropertyConst.LICENSE_KEY, "ABCDE-FGHIJ-KLMNO");
        AtomicReference<String> result = new AtomicReference<>();
        // the online activation reaches no service, so the activation dialog asks for a key
        Thread activation = new Thread(() -> result.set(ActivationUtil.doActivation(null, null)));
        activation.start();
        DlgActivation dialog = waitFor(DlgActivation.class);
        // The dialog is filled in beforehand with the licence key from the properties.
        assertEquals("ABCDE-FGHIJ-KLMNO", field(dialog, "ActivateLicenseKey").getText());
        press(dialog, "ActivateActivatebtn");
        assertEquals("Activation key is required.", answer("Activation Error", JOptionPane.OK_OPTION));
        // Typed in lower case; the result checked below shows the dialog returns it upper-cased.
        type(dialog, "ActivateActivationKey", "k2x9-a7");
        press(dialog, "ActivateActivatebtn");
        assertEquals("Unable to activate license key.", answer("Activation Error", JOptionPane.OK_OPTION));
        // A refused key leaves the dialog open for another try.
        assertTrue(dialog.isShowing());
        press(dialog, "ActivateCancelbtn");
        // join bounds the wait for doActivation to return after Cancel.
        activation.join(30_000);
        waitClosed(dialog);
        assertEquals("K2X9-A7", result.get());
        // Even after the activation attempt, the start still refuses the keys.
        FbiException refusal = assertThrows(FbiException.class, SpringFactoryEve.getBean(Eve.class)::start);
        assertEquals("Invalid License Key.", refusal.getMessage());
    }

    @Test
    void updateOfAnOlderDatabaseIsRefusedWithoutAConfirmedContract() throws Exception {
        // Called only for its effects: the engine, its properties and its database are up before
        // the start below runs beside them.
        EngineFixture.get();
        DatabaseSettings older = new DatabaseSettings();
        older.setHost("127.0.0.1");
        older.setPort(3306);
        older.setDbName("eve_older_" + System.nanoTime());
        older.setUsername("root");
        older.setCleanPassword("");
        new NewDatabaseController(older, CostingMethodConst.CM_AVG.getName(), CountryConst.US, IndustryTypeConst.OTHER)
                .createHibernateMySQLDatabase(true, false);
        // The fixture's database name, put back in finally so later tests use the fixture's
        // database again.
        String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME);
        Eve eve = SpringFactoryEve.getBean(Eve.class);
        AtomicReference<Object> status = new AtomicReference<>();
        // Keeps the last statusDatabase value Eve reports, to check below why the start stopped.
        eve.addPropertyChangeListener(event -> {
            if ("statusDatabase".equals(event.getPropertyName())) {
                status.set(event.getNewValue());
            }
        });
        try (Connection connection = MySqlConnectionBuilder.createHostConnection(older);
             Statement statement = connection.createStatement()) {
            // Lowering the stored version by one makes the new database look older, so the start
            // finds an update due.
            statement.execute("UPDATE `" + older.getDbName() + "`.databaseversion SET version = version - 1");
            ServerProperties.setProperty(PropertyConst.DB_NAME, older.getDbName());
            ServerProperties.setProperty(PropertyConst.REGISTER_NAME, "Test Company");
            ServerProperties.setProperty(PropertyConst.LICENSE_KEY, "ABCDE-FGHIJ-KLMNO");
            // A second engine on the shared source list and in queue; only its init is called,
            // never its routing loop, and the fixture's engine keeps running.
            ProcessingEngine engine = new ProcessingEngine(SpringFactoryEve.getBean(SourceList.class), SpringFactoryEve.getBean(InQueue.class));
            engine.setEve(eve);
            // init runs on its own thread because on a display it waits on the expired dialog
            // driven below.
            Thread start = new Thread(engine::init);
            start.start();
            // Without a display the dialog is not driven and init must end by itself within the
            // join.
            if (!GraphicsEnvironment.isHeadless()) {
                ExpiredDialog dialog = waitFor(ExpiredDialog.class);
                type(dialog, "txtCode", "UPGRADE-1234");
                press(dialog, "btnOk");
                assertEquals("Upgrade code is not valid.", answer("Code Not Valid", JOptionPane.OK_OPTION));
            }
            start.join(60_000);
            // The engine did not start and the database status says the update could not be made.
            assertFalse(engine.isStarted());
            assertEquals("Unable to update database", status.get());
        } finally {
            ServerProperties.setProperty(PropertyConst.DB_NAME, dbName);
            // Resets the status the refused start left on Eve, which the fixture's server shares.
            eve.setStatusDatabase("Started");
            try (Connection connection = MySqlConnectionBuilder.createHostConnection(older);
                 Statement statement = connection.createStatement()) {
                // The older copy is dropped here; the fixture's shutdown hook only drops its own
                // database.
                statement.execute("DROP DATABASE IF EXISTS `" + older.getDbName() + "`");
            }
        }
    }
}
