/*
 * Acts as a client connection inside the test JVM. connect creates an engine session keyed by the
 * object's hashCode and puts the object in the engine's source map under a random name, so that
 * events the engine routes to that name arrive in a blocking queue through queueEvent. call builds
 * a request whose reply is addressed back to that name, adds the user's credentials and the
 * session, puts it on the engine's InQueue and waits in next for the reply. close must be called
 * to remove the source and invalidate the session; the static rows helper reads the company
 * database directly for assertions.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sql.DataSource;

/**
 * A client connection of its own, for tests that need their own session: registered with the
 * engine under its own name and user, with a session of its own, sending its requests with its
 * user's credentials as a client connection does. {@link #login()} sends the login request that a
 * connection sends for its client (user name and stored form of the password), so the session
 * runs as that user afterwards; the shared session of the engine fixture is left as it is.
 */
final class SessionClient extends SourceProxy implements AutoCloseable {

    /** The stored form of the administrator's password "admin". */
    static final String ADMIN_PASSWORD = "ISMvKXpXpadDiUoOSoAfww==";

    /**
     * The random name is the key in the engine's source map and the module part of every reply
     * address, which keeps concurrent connections apart.
     */
    private final String name = "client-" + UUID.randomUUID();
    private final String password;
    private final BlockingQueue<EVEvent> events = new LinkedBlockingQueue<>();

    private SessionClient(String username, String password) {
        this.password = password;
        // The user set here is what call reads back through getUser to build each request's
        // credentials.
        setUser(username);
    }

    /**
     * Registers a connection of the given user with the engine; it is not logged in yet.
     */
    static SessionClient connect(String username, String password) {
        // Called only to make sure the engine and its Spring beans exist before the session and
        // the source map are touched.
        EngineFixture.get();
        SessionClient client = new SessionClient(username, password);
        // The session key is hashCode(), the same value that call adds under KeyConst.SESSION and
        // that close invalidates.
        EVEModule.createSession(client.hashCode());
        SpringFactoryEve.getBean(SourceList.class).getSourceMap().put(client.getName(), client);
        return client;
    }

    /** A connection of the administrator, logged in. */
    static SessionClient admin() throws InterruptedException {
        SessionClient client = connect("admin", ADMIN_PASSWORD);
        // Fails at once if the reply's loginResults flag is false, instead of leaving later calls
        // to run without a logged-in session.
        if (!client.login().getBoolean("loginResults")) {
            throw new IllegalStateException("The administrator could not log in");
        }
        return client;
    }

    EVEvent login() throws InterruptedException {
        // The request carries no fields of its own; the user name and password come from the
        // credentials that every call adds.
        return call(MethodConst.USER_AUTHENTICATE_USER, request -> { });
    }

    /**
     * Sends a request with this connection's credentials and session and waits for its reply.
     */
    EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        return call(new EventLocation(SpringFactoryEve.SERVER_NAME, method), fill);
    }

    /**
     * Sends a request to the given module and handler, named as a client names them.
     */
    EVEvent call(EventLocation destination, Consumer<EVEvent> fill) throws InterruptedException {
        // The reply goes to this connection's name with the handler "reply", which is what the
        // next("reply") below waits for.
        EVEvent request = new EVEventImpl(new EventLocation(name, "test", "reply"), destination, MesgConst.MSG_REQUEST, MesgConst.NORMAL);
        fill.accept(request);
        // Credentials and the session are added after fill has run, so every request carries them
        // whatever fill puts in.
        new UserCredentialsImpl(getUser(), password).addCredentialsToEvent(request);
        request.add(KeyConst.SESSION, hashCode());
        // The request enters the engine through its incoming queue; the reply is routed back by
        // name to queueEvent and picked up by next.
        SpringFactoryEve.getBean(InQueue.class).add(request);
        return next("reply");
    }

    /**
     * The next event sent to this connection for the given handler (e.g. "message" or
     * "unregister"); events for other handlers are passed over.
     */
    EVEvent next(String handler) throws InterruptedException {
        // A single 60-second deadline covers the whole wait; polling at most one second at a time
        // re-checks it, so a steady stream of other handlers' events cannot keep the loop running
        // past it.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (System.currentTimeMillis() < end) {
            EVEvent event = events.poll(1, TimeUnit.SECONDS);
            // Events for other handlers are taken off the queue and dropped, so a later next call
            // for those handlers will not see them.
            if (event != null && handler.equals(event.getDestination().getHandler())) {
                return event;
            }
        }
        throw new IllegalStateException("Nothing sent to " + handler);
    }

    /** Rows of a query on the company database, each as column label to value. */
    static List<Map<String, Object>> rows(String sql, Object... parameters) throws Exception {
        // A new data source is built from the fixture's database settings on every call, and the
        // connection is closed when the query ends.
        DataSource dataSource = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings());
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1, so parameters[0] fills the first question
                // mark.
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // A LinkedHashMap keeps the columns in query order, keyed by their labels, so
                    // an alias such as "name" is the key tests read.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                        row.put(result.getMetaData().getColumnLabel(column), result.getObject(column));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    @Override
    public void close() {
        // The source is removed before the session is invalidated, so the engine no longer routes
        // events to this connection once its session is gone.
        SpringFactoryEve.getBean(SourceList.class).removeSource(this);
        EVEModule.invalidateSession(hashCode());
    }

    @Override
    public void queueEvent(EVEvent event) {
        // Events the engine delivers to this connection are only queued; next is the single
        // reader.
        events.add(event);
    }

    /** A client's messages come as XML events, so the server lists the connection as a client's. */
    @Override
    public ResponseType getConnectionType() {
        return ResponseType.XML;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return "127.0.0.1";
    }

    @Override
    protected DataInputStream getInput() {
        // No stream is returned; this connection's events arrive through queueEvent instead.
        return null;
    }

    @Override
    protected DataOutputStream getOutput() {
        return null;
    }
}
