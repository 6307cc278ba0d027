/*
 * Connects the desktop client's manager through a socket accepted by the test itself, logs the
 * connection in by hand, and then exchanges real requests with the engine. The client's connect
 * runs on an executor thread while the test accepts the socket. Meanwhile the test builds the
 * connection, lists it in the engine's source list, opens its session and queues the user module's
 * login. The connection thread is started only while its queue is locked, so the queued answer is
 * handled before the client's own login. After that, a search request and a failing request are
 * checked, and disconnecting must take the connection off the list.
 */
package com.peldatec.eve.io;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.client.common.Keys;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.BOMModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.misc.UomFpo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop client's connection manager over the socket once its login is past the seat limit.
 * The licence stand-in allows no seats, so the test takes the login's steps after a passed seat
 * check itself: the connection, made as the socket server makes it, is listed under its user's
 * name and its login goes to the user module; the connection turns the answer into the client's
 * login reply. The client's own login message then finds the connection logged in.
 */
class ClientSocketSessionTest {

    /** The stored form of the administrator's password "admin", as the client sends it. */
    private static final String ADMIN_PASSWORD = "ISMvKXpXpadDiUoOSoAfww==";

    @Test
    void loggedInClientSendsRequestsAndWaitsForReplies() throws Exception {
        EngineFixture.get();
        // The engine's own source list and in-queue, so the connection is known to the same engine
        // that answers it.
        SourceList sources = SpringFactoryEve.getBean(SourceList.class);
        InQueue engine = SpringFactoryEve.getBean(InQueue.class);
        UserCredentialsImpl credentials = new UserCredentialsImpl("admin", ADMIN_PASSWORD);
        EVEManagerImpl manager = new EVEManagerImpl();
        // The manager's source location must report this name after login.
        manager.setSourceName("admin@127.0.0.1");
        ExecutorService client = Executors.newSingleThreadExecutor();
        IPSourceProxy proxy;
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client. Closing
        // the listener at the end of the block leaves the accepted socket open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // connect waits for the login reply, so it runs on the executor while this thread
            // accepts the socket and sets up the connection.
            Future<Boolean> connected = client.submit(() -> ClientSession.asClient(() -> manager.connect(
                    SpringFactoryEve.SERVER_NAME, "127.0.0.1", listener.getLocalPort(), credentials, "", null)));
            // as IPSocketServer.run makes the connection of an accepted socket
            proxy = new IPSourceProxy(sources, engine, listener.accept(), SpringFactoryEve.SERVER_NAME, Keys.getServerInstance());

            // what the login does before and after a passed seat check (sendRegistration, addSource)
            proxy.setClientType(MesgConst.FISHBOWL_CLIENT);
            // The user name, tag and list entry stand where a passed seat check would have put
            // them. The entry is keyed by getName, which the final wait expects to be removed.
            proxy.setUser(credentials.getUsername());
            proxy.setTag(1);
            sources.getSourceMap().put(proxy.getName(), proxy);
            // the session the connection opens at its start, on which the user module logs in
            EVEModule.createSession(proxy.hashCode());
            // The login goes from the connection to the user module's authenticate method. It
            // carries the session number opened just above, so the module logs in on that session,
            // and it asks for an XML reply.
            EVEvent login = new EVEventImpl(new EventLocation(proxy.getName(), "moduleCommander", "verifyRegistration"),
                    new EventLocation(SpringFactoryEve.SERVER_NAME, MethodConst.USER_AUTHENTICATE_USER), MesgConst.MSG_REQUEST, MesgConst.NORMAL);
            login.add("username", credentials.getUsername());
            login.add("password", credentials.getBasePassword());
            login.add(KeyConst.SESSION, proxy.hashCode());
            login.add(SourceProxy.KEY_RESPONSE_TYPE, SourceProxy.ResponseType.XML.getId());
            engine.add(login);
            // The connection's lock is its ordered queue. Seeing one entry means the user module's
            // answer has arrived before the connection thread has run.
            OrderedEventQueue queue = (OrderedEventQueue) proxy.getLock();
            await(() -> queue.size() == 1);

            // The connection hands the user module's answer to verifyRegistration once it has read
            // the client's first message (its type comes from that message); its queue is held
            // until then, so the answer comes before the client's own login, which then finds the
            // connection logged in.
            synchronized (queue) {
                new Thread(proxy, "IPSourceProxy").start();
                // Waiting inside the lock until the connection type is set means the client's
                // first message has been read while the queued answer is still held back.
                await(() -> proxy.getConnectionType() != null);
            }
            // Allows up to 60 seconds for the client's connect, and shows the manager's message if
            // it failed.
            assertTrue(connected.get(60, TimeUnit.SECONDS), manager.getMessage());
        } finally {
            client.shutdown();
        }

        try {
            // The registration flag, user id 1 and the primary address given through setSourceName
            // together show that the login reached the manager.
            assertTrue(manager.isRegistered());
            assertEquals(1, manager.getUserCredentials().getUserId());
            assertEquals("admin@127.0.0.1", manager.getSourceLocation().getPrimaryAddress());

            // A paged unit search for the first 100 rows. The result count must match the returned
            // list, which must include the common units.
            EVEvent units = manager.createRequest(MethodConst.UOM_GET_SEARCH_LIST);
            units.add(KeyConst.START_INDEX, 0);
            units.add(KeyConst.RECORD_COUNT, 100);
            EVEvent found = manager.sendAndWait(units);
            assertFalse(found.isMessageException(), found.getErrorMessage());
            List<UomFpo> list = found.getList(KeyConst.SEARCH_RESULTS, UomFpo.class);
            assertEquals(found.getInt(KeyConst.RESULT_COUNT), list.size());
            assertTrue(list.stream().map(UomFpo::getCode).toList().containsAll(List.of("ea", "ft", "lbs")), list.toString());

            EVEvent missing = manager.createRequest(MethodConst.GET_BOM);
            missing.add(BOMModule.KEY_BOM_NUM, "no such bill");
            // A bill that does not exist must come back as an exception reply of type 201 carrying
            // the module's not-found message.
            EVEvent refused = manager.sendAndWait(missing, false);
            assertTrue(refused.isMessageException());
            assertEquals(201, refused.getMessageType());
            assertEquals("The bill of materials was not found.", refused.getErrorMessage());
        } finally {
            manager.disconnect();
            // Clears the manager held by EVEManagerUtil, so it is not left set after this test.
            EVEManagerUtil.setEveManager(null);
        }
        // the closed socket ends the connection, which leaves the list
        await(() -> !sources.getSourceMap().containsValue(proxy));
    }

    /**
     * Polls every 50 ms for up to 30 seconds, then asserts once more. A condition met at the last
     * moment still passes, and a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
