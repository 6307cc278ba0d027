/*
 * Logs client tests in over HTTP to the server that EngineFixture starts. restClient builds a REST
 * client on the fixture's web port. On its first call it logs in once so the server registers the
 * application, then marks that application accepted directly in the integratedapp table. connect
 * hands a later login to a new EVEManagerImpl inside asClient, because client and server share one
 * JVM and its system properties. A daemon thread disposes error dialogs when a display exists, and
 * await polls for what the client receives asynchronously.
 */
package com.peldatec.client.common;

import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.ServerProperties;
import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.PropertyConst;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop client library logged in to the engine fixture's server over HTTP, as a client
 * program without windows does it: a REST login of the client application (approved once, as the
 * administrator approves an integrated application), then the connection manager takes the REST
 * client and runs its login steps. Over the socket the login stops at the seat limit.
 */
public final class ClientSession {

    /**
     * Read and written only inside the synchronized restClient, so the approval update runs at
     * most once per JVM once it has succeeded.
     */
    private static boolean approved;
    /**
     * Non-null once the closing thread has started, which stops a second thread from being
     * started.
     */
    private static Thread closer;

    private ClientSession() {
    }

    public static int webPort() {
        // get() is called first, with its result dropped, so the fixture exists before the server
        // property is read.
        EngineFixture.get();
        return ServerProperties.getPropertyInteger(PropertyConst.WEB_PORT);
    }

    /** A REST client of the client application, approved on the server. */
    public static synchronized FishbowlRestClient restClient() throws Exception {
        FishbowlRestClient client = new FishbowlRestClient("http", "127.0.0.1", webPort());
        if (!approved) {
            // the first login of the application registers it for approval
            client.login("admin", "admin", false);
            try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
                 PreparedStatement statement = connection.prepareStatement("UPDATE integratedapp SET statusId = ? WHERE name = ?")) {
                statement.setInt(1, IntegratedApplicationStatusConst.ACCEPTED.getId());
                statement.setString(2, FishbowlRestClient.CLIENT_NAME);
                statement.executeUpdate();
            }
            // Set only after the update has run. If the login or the update throws, the next call
            // tries the approval again.
            approved = true;
        }
        return client;
    }

    /** A connection manager without a user interface, logged in as the administrator. */
    public static EVEManagerImpl open() throws Exception {
        closeErrorWindows();
        FishbowlRestClient client = restClient();
        // This second login, made after approval, is the one whose response is handed to the
        // manager.
        return connect(client, client.login("admin", "admin", false));
    }

    /**
     * On a display, the connection shows the server's refusals in an error window that waits for
     * the user; a user closes each as it opens.
     */
    private static synchronized void closeErrorWindows() {
        // Without a display no windows open, and a closer that has already started keeps running
        // for the rest of the JVM.
        if (GraphicsEnvironment.isHeadless() || closer != null) {
            return;
        }
        closer = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof DlgExceptionMain && window.isShowing()) {
                        // Disposal is queued onto the Swing event thread rather than done from
                        // this thread.
                        SwingUtilities.invokeLater(window::dispose);
                    }
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop and therefore the thread.
                    return;
                }
            }
        }, "error window closer");
        // As a daemon thread, it never keeps the JVM alive after the tests end.
        closer.setDaemon(true);
        closer.start();
    }

    /** Hands the REST client and its login to a new connection manager, which runs its login steps. */
    public static EVEManagerImpl connect(FishbowlRestClient client, FishbowlRestClient.LoginResponseRest login) throws Exception {
        EVEManagerImpl manager = new EVEManagerImpl();
        manager.setSourceLocation(login.getSessionId());
        manager.setDestLocation(SpringFactoryEve.SERVER_NAME);
        manager.setUserCredentials(new UserCredentialsImpl("admin", "admin"));
        // Installing the REST client runs the login steps, and these load server settings into
        // system properties; that is why it runs inside asClient.
        asClient(() -> manager.setFishbowlRestClient(client, login, manager.getUserCredentials()));
        return manager;
    }

    /**
     * Runs a step of the client that loads the server's settings into the system properties. A
     * client runs in a program of its own; here it shares the server's, so the server's own
     * properties (e.g. the subscription state it sets at its start) are put back afterwards.
     */
    public static <T> T asClient(Callable<T> step) throws Exception {
        // The clone is a snapshot. The finally block restores it even if the step throws, and
        // drops any keys the step added.
        Properties server = (Properties) System.getProperties().clone();
        try {
            return step.call();
        } finally {
            System.getProperties().clear();
            System.getProperties().putAll(server);
        }
    }

    public static void asClient(Runnable step) throws Exception {
        asClient(() -> {
            step.run();
            return null;
        });
    }

    /** Waits up to ten seconds for what the client's broadcast polling brings. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from now, and the condition is checked every 100 ms until
        // then.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        // The condition is checked one last time, so a timeout fails the test rather than
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
