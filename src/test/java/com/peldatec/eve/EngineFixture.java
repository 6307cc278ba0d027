/*
 * Starts one engine per test run against a newly created MySQL database and lets tests send
 * requests to it as a logged-in client. get builds the single instance lazily. The constructor
 * creates the database, writes its connection settings and a free web port to ServerProperties,
 * runs Eve.init, starts the engine's routing loop on a daemon thread and registers the private
 * Client under CLIENT with a session. call puts a request on the InQueue and blocks on the
 * Client's reply queue, where the engine delivers replies addressed to CLIENT. A shutdown hook
 * drops the database when the JVM exits.
 */
package com.peldatec.eve;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.dortevia.dbversioning.creation.NewDatabaseController;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.installer.IndustryTypeConst;
import com.dortevia.util.PropertyConst;
import com.peldatec.eve.event.MesgConst;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The server behind the licence check, for tests: a new company database made through the
 * program's own new-database path, settings pointed at it, the start steps that follow the licence
 * check (Eve.init: database check, modules, message handler) and the engine's routing thread. A
 * request is handed to the engine as the socket connection of a logged-in client hands it on
 * (event with the user's credentials and session), and the reply is read from the source the
 * engine routes it to. One engine serves every test of a run; its database is dropped at the end.
 */
public final class EngineFixture {

    /** The name under which the test client is registered with the engine. */
    public static final String CLIENT = "test-client";

    /**
     * Shared by all tests; set on the first successful get and never replaced.
     */
    private static EngineFixture instance;

    private final DatabaseSettings settings;
    private final Client client = new Client();
    /**
     * The client's identity hash serves as the session id; it is registered with
     * EVEModule.createSession in the constructor and sent with every request.
     */
    private final int sessionId = client.hashCode();

    /**
     * synchronized so tests calling at once build only one engine; if the constructor throws,
     * instance stays null and the next call tries the whole start again.
     */
    public static synchronized EngineFixture get() {
        if (instance == null) {
            try {
                instance = new EngineFixture();
            } catch (Exception e) {
                throw new IllegalStateException("The engine did not start: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    private EngineFixture() throws Exception {
        settings = new DatabaseSettings();
        settings.setHost("127.0.0.1");
        settings.setPort(3306);
        // The timestamp gives every run its own database on the local server.
        settings.setDbName("eve_test_" + System.currentTimeMillis());
        settings.setUsername("root");
        settings.setCleanPassword("");
        // The company of the new database uses average costing, the US as country and the OTHER
        // industry type; the two flags are passed as they stand.
        new NewDatabaseController(settings, CostingMethodConst.CM_AVG.getName(), CountryConst.US, IndustryTypeConst.OTHER)
                .createHibernateMySQLDatabase(true, false);
        // Registered right after creation, so the database is dropped even when a later start step
        // throws.
        Runtime.getRuntime().addShutdownHook(new Thread(this::dropDatabase));

        // These are set and saved before init is called, so the start below is pointed at the new
        // database.
        ServerProperties.setProperty(PropertyConst.DB_HOST, settings.getHost());
        ServerProperties.setProperty(PropertyConst.DB_PORT, settings.getPort());
        ServerProperties.setProperty(PropertyConst.DB_NAME, settings.getDbName());
        ServerProperties.setProperty(PropertyConst.DB_USERNAME, settings.getUsername());
        ServerProperties.setProperty(PropertyConst.DB_PASSWORD, settings.getPassword());
        // A port the system found free just now, so the web listener does not clash with one
        // already bound on the machine.
        ServerProperties.setProperty(PropertyConst.WEB_PORT, freePort());
        ServerProperties.saveProperties();

        Eve eve = SpringFactoryEve.getBean(Eve.class);
        eve.init();
        ProcessingEngine engine = SpringFactoryEve.getBean(ProcessingEngine.class);
        // isStarted tells whether init got through; without this check the fixture would hand out
        // an engine that answers nothing.
        if (!engine.isStarted()) {
            throw new IllegalStateException("ProcessingEngine.init did not complete");
        }
        // The engine is a Runnable whose run loop routes events; as a daemon thread it does not
        // keep the JVM alive after the tests.
        Thread routing = new Thread(engine, "Processing Engine");
        routing.setDaemon(true);
        routing.start();
        // as Eve.start does once the worker threads run (the schedule queue waits for it)
        eve.setStarted(true);

        // The session exists before any request carries sessionId.
        EVEModule.createSession(sessionId);
        // Registering under CLIENT in the source map is what lets replies addressed to CLIENT
        // reach the Client's queue.
        SpringFactoryEve.getBean(SourceList.class).getSourceMap().put(CLIENT, client);
    }

    public DatabaseSettings getDatabaseSettings() {
        return settings;
    }

    public ProcessingEngine getEngine() {
        return SpringFactoryEve.getBean(ProcessingEngine.class);
    }

    /**
     * Sends a request as the administrator (user 1) and waits for the reply.
     *
     * @param fill adds the request's keys, as the client does
     */
    public EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        // The source names CLIENT, so the engine routes the reply back to the Client; the
        // destination is the server and the method.
        EVEvent request = new EVEventImpl(new EventLocation(CLIENT, "test", "reply"),
                new EventLocation(SpringFactoryEve.SERVER_NAME, method), MesgConst.MSG_REQUEST, MesgConst.NORMAL);
        fill.accept(request);
        // a socket client sends its credentials with every request
        UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
        credentials.setUserId(1);
        request.addObject(UserCredentials.KEY_USER_CREDS, credentials);
        request.add(KeyConst.SESSION, sessionId);
        // On the engine's in queue the request is picked up by the routing thread.
        SpringFactoryEve.getBean(InQueue.class).add(request);
        // After 60 seconds poll returns null, which is turned into an IllegalStateException naming
        // the method.
        EVEvent reply = client.replies.poll(60, TimeUnit.SECONDS);
        if (reply == null) {
            throw new IllegalStateException("No reply to " + method);
        }
        return reply;
    }

    private void dropDatabase() {
        try (Connection connection = MySqlConnectionBuilder.createHostConnection(settings);
             Statement statement = connection.createStatement()) {
            // The name is backquoted and made only of the eve_test_ prefix and digits; any failure
            // is swallowed, as the comment below says.
            statement.execute("DROP DATABASE IF EXISTS `" + settings.getDbName() + "`");
        } catch (Exception e) {
            // the database is a throw-away one; a failed drop only leaves it behind
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes at the end of the block and
        // only the number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The registered client: the engine routes replies to it by its name.
     */
    private static final class Client extends SourceProxy {
        /**
         * Filled by the engine thread and drained by callers of call; the blocking queue hands
         * events between the two threads.
         */
        private final BlockingQueue<EVEvent> replies = new LinkedBlockingQueue<>();

        @Override
        public void queueEvent(EVEvent event) {
            // Every event routed to CLIENT lands here instead of going out through a socket.
            replies.add(event);
        }

        @Override
        public String getName() {
            return CLIENT;
        }

        @Override
        public String getAddress() {
            return "127.0.0.1";
        }

        @Override
        protected java.io.DataInputStream getInput() {
            // No streams exist; replies reach the test only through queueEvent.
            return null;
        }

        @Override
        protected java.io.DataOutputStream getOutput() {
            return null;
        }
    }
}
