/*
 * Starts a real TCP socket server and a UDP discovery server inside the test process on free
 * ports, then drives the client connection manager against them. Both servers are built once for
 * the class, after the engine and its beans exist, and are asked to stop after the last test.
 * Every test shares them. A connect registers its manager as the process-wide connection, so that
 * connection is cleared after each test to keep it from reaching the next one. The login tests
 * expect a refusal at the seat limit, and the discovery test expects this machine's server to
 * answer a search.
 */
package com.peldatec.client.common;

import com.peldatec.client.common.UDPServerFinder.ServerListItem;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.io.IPSocketServer;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.io.UDPSocketServer;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.jdc.components.JLookupComboBox;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connection manager over the program's socket server and the LAN discovery, as the server's
 * start runs them (Eve.startWorkerThreads): the login stops at the seat limit, which the licence
 * stand-in sets to no users.
 */
class EVEManagerImplSocketTest {

    private static IPSocketServer socketServer;
    private static UDPSocketServer udpServer;
    /**
     * Both ports are chosen in startServers before any test runs, and every test reads them.
     */
    private static int port;
    private static int udpPort;

    @BeforeAll
    static void startServers() throws Exception {
        // The engine and its Spring beans must exist before the socket server is built, because it
        // takes its source list and queue from the bean factory.
        EngineFixture.get();
        // Binding to port 0 makes the system pick free ports. The probes close at the end of the
        // try, so the servers can then bind the same numbers.
        try (ServerSocket probe = new ServerSocket(0); DatagramSocket udpProbe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
            udpPort = udpProbe.getLocalPort();
        }
        socketServer = new IPSocketServer(port, SpringFactoryEve.getBean(SourceList.class), SpringFactoryEve.getBean(InQueue.class),
                SpringFactoryEve.SERVER_NAME, Keys.getServerInstance());
        // Each server runs on its own thread, so the tests can talk to it from the JUnit thread.
        new Thread(socketServer, "IP Socket Server").start();
        udpServer = new UDPSocketServer(udpPort);
        new Thread(udpServer, "UDP Socket Server").start();
    }

    /** A connect makes its manager the process's connection; the server shares this process. */
    @AfterEach
    void forgetTheConnection() {
        EVEManagerUtil.setEveManager(null);
    }

    @AfterAll
    static void stopServers() {
        // Stopping is only requested; the server threads are not joined here.
        socketServer.requestStop();
        udpServer.requestStop();
    }

    @Test
    void loginOverTheSocketStopsAtTheSeatLimit() {
        EVEManagerImpl manager = new EVEManagerImpl();
        manager.setSourceName("admin@127.0.0.1");

        // The credentials are accepted, but the seat limit is zero, so the server refuses the
        // login. The message text is matched exactly.
        assertFalse(manager.connect(SpringFactoryEve.SERVER_NAME, "127.0.0.1", port, new UserCredentialsImpl("admin", "admin"), "", null));
        assertEquals("The login limit of 0 users has been reached.", manager.getMessage());
        assertFalse(manager.isRegistered());
        assertFalse(manager.isConnected());
        assertEquals(EVEManagerClient.CONNECTION_STATE_NOTCONNECTED, manager.getConnectionState());
        // The refused login must leave no entry in the server's shared source list whose name
        // starts with this manager's source name.
        assertTrue(SpringFactoryEve.getBean(SourceList.class).getSourceMap().keySet().stream()
                .noneMatch(name -> name.toString().startsWith("admin@127.0.0.1")));
    }

    @Test
    void aLoginAfterARequestedDisconnectReachesTheServer() {
        // The old value is saved so the finally block can restore this static. Otherwise later
        // tests in the same JVM would inherit the longer wait.
        int waitReply = EVEManagerImpl.DEFAULT_WAIT_REPLY;
        // a login that is not sent waits for no answer longer than this
        EVEManagerImpl.DEFAULT_WAIT_REPLY = 10_000;
        try {
            EVEManagerImpl manager = new EVEManagerImpl();
            // The disconnect is requested before any connect. The refusal below can only arrive if
            // the next connect still sends its login.
            manager.requestDisconnect();
            manager.setSourceName("admin@127.0.0.1");

            assertFalse(manager.connect(SpringFactoryEve.SERVER_NAME, "127.0.0.1", port, new UserCredentialsImpl("admin", "admin"), "", null));
            assertEquals("The login limit of 0 users has been reached.", manager.getMessage());
        } finally {
            EVEManagerImpl.DEFAULT_WAIT_REPLY = waitReply;
        }
    }

    @Test
    void aServerThatDoesNotAnswerIsReported() throws Exception {
        int closedPort;
        // The port is bound and then released, so nothing listens on it when connect runs.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        EVEManagerImpl manager = new EVEManagerImpl();
        manager.setSourceName("admin@127.0.0.1");

        assertFalse(manager.connect(SpringFactoryEve.SERVER_NAME, "127.0.0.1", closedPort, new UserCredentialsImpl("admin", "admin"), "", null));
        // The expected text comes from the same static method with the same argument, so the
        // wording is not repeated here.
        assertEquals(EVEManagerImpl.getCouldNotConnectErrorMessage(false), manager.getMessage());
        assertFalse(manager.isConnected());
    }

    @Test
    void findsTheServerOnTheLan() throws Exception {
        JLookupComboBox servers = new JLookupComboBox();
        // the search asks this machine, not the network
        ClientProperties.getProperties().setProperty("ServerSearchAddress", "127.0.0.1");
        UDPServerFinder finder = new UDPServerFinder(udpPort, servers);
        Thread listener = new Thread(finder, "UDP Server Finder");
        listener.start();
        // The finder's run loop is started on its own thread before the search request goes out.
        finder.sendRequest();

        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        // The loop polls for at most 10 seconds in 100 ms steps. The empty invokeAndWait lets
        // pending work on the Swing event thread finish before the item count is read again.
        while (servers.getItemCount() == 0 && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertEquals(1, servers.getItemCount());
        ServerListItem server = (ServerListItem) servers.getItemAt(0);
        // String.valueOf turns a missing company.name property into the text "null", so the
        // comparison still has a value when the property is unset.
        assertEquals(String.valueOf(System.getProperty("company.name")), server.getName());
        assertEquals(server, servers.getSelectedItem());
        // The finder thread is interrupted rather than joined.
        listener.interrupt();
    }
}
