/*
 * Tests the server administration calls through the engine fixture and through real client
 * sessions. The login-settings test reads the current server properties first and writes them back
 * in finally. The kick test registers an API session directly with Eve and kicks it together with
 * a desktop connection. The restart test is skipped when a launcher file sits in the working
 * directory. The password test deliberately breaks the admin password and then resets it in
 * finally, so later tests can still log in as admin.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.ConnectionRowData;
import com.peldatec.eve.Eve;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.security.Password;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.dortevia.util.PropertyConst;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Server administration: the login settings, logging users off, the remote restart and the reset
 * of the administrator's password.
 */
class ServerAdministrationModuleTest {

    /**
     * The nanoTime in base 36 makes user names and the API ticket distinct on every run.
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void loginSettingsAreSavedUnlessTheTimeoutIsNotPositive() throws Exception {
        // The previous values are captured before any save, so finally can put back exactly what
        // was there, including absence.
        String singleLogin = ServerProperties.getProperty(PropertyConst.SINGLE_LOGIN.getName());
        String timeout = ServerProperties.getProperty(PropertyConst.TIMEOUT.getName());
        try {
            EVEvent saved = save(true, 45);
            assertFalse(saved.isMessageException(), saved.getErrorMessage());
            EVEvent data = EngineFixture.get().call(MethodConst.SERVER_ADMINISTRATION_DATA, request -> { });
            assertTrue(data.getBoolean(KeyConst.SINGLE_LOGIN_PER_USER));
            assertEquals(45, data.getInt(KeyConst.INACTIVITY_TIMEOUT));

            // A zero timeout is refused with the error message, and the stored properties keep the
            // values from the accepted save of true and 45.
            EVEvent refused = save(false, 0);
            assertEquals("Timeout limit must be greater than zero.", refused.getErrorMessage());
            assertEquals("true", ServerProperties.getProperty(PropertyConst.SINGLE_LOGIN));
            assertEquals("45", ServerProperties.getProperty(PropertyConst.TIMEOUT));
        } finally {
            restore(PropertyConst.SINGLE_LOGIN, singleLogin);
            restore(PropertyConst.TIMEOUT, timeout);
            ServerProperties.saveProperties();
        }
    }

    @Test
    void kickedConnectionsAreLoggedOff() throws Exception {
        ApiSession apiSession = new ApiSession();
        apiSession.setTicket("ticket-" + TAG);
        apiSession.setUserCredentials(new UserCredentialsImpl("api" + TAG));
        apiSession.setLastAccess(System.currentTimeMillis());
        // The API session is added straight to Eve's session table, so the kick can be checked on
        // a non-socket connection too.
        Eve.addApiSession(apiSession);
        try (SessionClient desk = SessionClient.connect("kick" + TAG, "pw");
             SessionClient other = SessionClient.connect("stay" + TAG, "pw")) {
            // Only desk and the API session are listed, so other serves as the connection that
            // must stay untouched.
            EVEvent kicked = EngineFixture.get().call(MethodConst.KICK_USER, request -> request.addRawList(KeyConst.CONNECTION_LIST,
                    new ArrayList<>(List.of(new ConnectionRowData(desk), new ConnectionRowData(apiSession)))));
            assertFalse(kicked.isMessageException(), kicked.getErrorMessage());

            // The kicked desktop client receives an "unregister" event carrying the logoff message
            // before its stop is requested.
            EVEvent logoff = desk.next("unregister");
            assertEquals("You have been logged off the server by an administrator.", logoff.getString(KeyConst.MESSAGE));
            assertTrue(desk.isStopRequested());
            assertFalse(other.isStopRequested());
            assertNull(Eve.getApiSession(apiSession.getTicket()));
        }
    }

    @Test
    void restartNeedsTheRightAndTheServersLauncher() throws Exception {
        // A connection that has not logged in has no user, so it lacks the right.
        try (SessionClient guest = SessionClient.connect("guest" + TAG, "pw")) {
            EVEvent denied = guest.call(MethodConst.RESTART_SERVER, request -> request.add(KeyConst.RESTART_TIMER, 5));
            assertEquals("Access denied. Action requires Server Administration-Restart Server user right.", denied.getErrorMessage());
        }

        // The administrator has the right; with no launcher beside the server nothing is started
        // and the server keeps running.
        assumeFalse(new File("Fishbowl Server").exists() || new File("eve.sh").exists() || new File("Fishbowl Server.exe").exists()
                || new File("eve.bat").exists() || new File("Fishbowl Server.app").exists(), "a launcher is present: a restart would run it");
        try (SessionClient admin = SessionClient.admin()) {
            EVEvent refused = admin.call(MethodConst.RESTART_SERVER, request -> request.add(KeyConst.RESTART_TIMER, 5));
            assertEquals("Cannot find Fishbowl Server executable.", refused.getErrorMessage());
            assertTrue(EngineFixture.get().getEngine().isStarted());
        }
    }

    @Test
    void adminPasswordIsResetToTheDefault() throws Exception {
        // The admin password is replaced with a random hashed value so that logging in with the
        // default password must fail.
        EngineFixture.get().call(MethodConst.USER_SET_PASSWORD, request -> {
            request.add(UserModule.KEY_USER_NAME, "admin");
            request.add(UserModule.KEY_PASSWORD, Password.hash("forgotten-" + TAG));
        });
        EVEvent reset;
        try (SessionClient old = SessionClient.connect("admin", SessionClient.ADMIN_PASSWORD)) {
            assertFalse(old.login().getBoolean("loginResults"));
        } finally {
            // The reset runs in finally so the admin account is restored even if the failed-login
            // assertion throws.
            reset = EngineFixture.get().call(MethodConst.RESET_ADMIN_PASSWORD, request -> { });
        }
        assertFalse(reset.isMessageException(), reset.getErrorMessage());
        // After the reset the stored password equals SessionClient.ADMIN_PASSWORD and the MFA
        // secret and bypass counter are cleared.
        assertEquals(Map.of("userPwd", SessionClient.ADMIN_PASSWORD, "mfaSecret", "", "mfaBypassCounter", 0),
                SessionClient.rows("SELECT userPwd, mfaSecret, mfaBypassCounter FROM sysuser WHERE id = 1").get(0));
        try (SessionClient admin = SessionClient.connect("admin", SessionClient.ADMIN_PASSWORD)) {
            assertTrue(admin.login().getBoolean("loginResults"));
        }
    }

    private static EVEvent save(boolean singleLogin, int timeout) throws Exception {
        return EngineFixture.get().call(MethodConst.SAVE_SERVER_ADMINISTRATION, request -> {
            request.add(KeyConst.SINGLE_LOGIN_PER_USER, singleLogin);
            request.add(KeyConst.INACTIVITY_TIMEOUT, timeout);
        });
    }

    /**
     * A null value means the property was absent before the test, so it is removed rather than
     * set. This keeps the properties file as it was.
     */
    private static void restore(PropertyConst property, String value) {
        if (value == null) {
            ServerProperties.removeProperty(property);
        } else {
            ServerProperties.setProperty(property, value);
        }
    }
}
