/*
 * Starts one socket server on a free port for the whole class and talks to it through Client.
 * Client writes and reads messages framed by a four-byte length, sent either as encoded events or
 * as raw XML and JSON API text. Each test opens fresh connections and checks replies, status codes
 * and the database rows the server leaves behind. Names and keys carry TAG so that rows from
 * earlier runs do not collide. The idle and discovery tests do not use that server: Idle captures
 * what a timed-out connection is sent, and the discovery test starts a UDP server of its own.
 */
package com.peldatec.eve.io;

import com.peldatec.client.common.Keys;
import com.peldatec.common.MethodConst;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.parser.EventEncoder;
import com.peldatec.eve.parser.EventParser;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.dortevia.fbdata.general.IntegratedAppSearch;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.PropertyConst;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Connections over the socket, as clients and integrated applications make them: the login is
 * refused at the seat limit (the licence stand-in allows no users), requests before a login are
 * refused, client files are listed and sent, integrated applications need approval, idle
 * connections are logged off and the LAN discovery answers.
 */
class SourceProxySocketTest {

    /**
     * Base-36 of nanoTime at class load. It is appended to property keys, application names and
     * keys so that each run works with its own rows.
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);
    /**
     * The refusal text every login in this class ends at, because the limit is 0 users.
     */
    private static final String LIMIT_MESSAGE = "The login limit of 0 users has been reached.";
    /** The name a connection goes by before its login. */
    private static final String UNREGISTERED = "<unknown>@127.0.0.1";

    /**
     * Shared by every test that uses Client, and stopped once all tests have run.
     */
    private static IPSocketServer socketServer;
    private static int port;

    @BeforeAll
    static void startSocketServer() throws Exception {
        EngineFixture.get();
        // A probe socket finds a free port and is closed straight away so that the server can bind
        // to it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        socketServer = new IPSocketServer(port, SpringFactoryEve.getBean(SourceList.class), SpringFactoryEve.getBean(InQueue.class),
                SpringFactoryEve.SERVER_NAME, Keys.getServerInstance());
        // The server runs on its own thread for the life of the class. requestStop in
        // stopSocketServer ends it.
        new Thread(socketServer, "IP Socket Server").start();
    }

    @AfterAll
    static void stopSocketServer() {
        socketServer.requestStop();
    }

    @Test
    void clientLoginIsRefusedAtTheSeatLimitAndLogsOff() throws Exception {
        // Login rows for user 1 are counted first, so the refused login must add none to them.
        int logins = countLogins();
        try (Client client = new Client()) {
            // The installed version passes the version check, so only the seat limit is left to
            // refuse the login.
            client.sendEvent(registration(new Versioning().getInstalledVersion()));
            EVEvent reply = client.receiveEvent();
            assertEquals(201, reply.getMessageType());
            assertFalse(reply.getBoolean("loginResults"));
            assertEquals(LIMIT_MESSAGE, reply.getString(KeyConst.MESSAGE));
            assertEquals(logins, countLogins());
            // After the refused login, no connection may remain listed under the admin name.
            assertTrue(SpringFactoryEve.getBean(SourceList.class).getSourceMap().keySet().stream()
                    .noneMatch(name -> name.toString().startsWith("admin@127.0.0.1")));

            // The client logs off under the name the connection took from its login.
            client.sendEvent(new EVEventImpl(new EventLocation("admin@127.0.0.1", "moduleCommander", "unregister"),
                    new EventLocation(SpringFactoryEve.SERVER_NAME, "moduleCommander", "unregister"), MesgConst.MSG_COMMAND, MesgConst.NORMAL));
            // The acknowledgement is addressed to the name taken from the login, not to
            // UNREGISTERED.
            EVEvent acknowledged = client.receiveEvent();
            assertEquals("unregister", acknowledged.getDestination().getHandler());
            assertEquals("admin@127.0.0.1", acknowledged.getDestination().getPrimaryAddress());
        }
    }

    @Test
    void clientOfAnotherReleaseIsNotLoggedIn() throws Exception {
        try (Client client = new Client()) {
            // A full version from an older release is refused before any seat check.
            client.sendEvent(registration("17.1.20170101"));
            EVEvent reply = client.receiveEvent();
            assertFalse(reply.getBoolean("loginResults"));
            // Releases up to 17.3 are too old to update themselves.
            assertFalse(reply.getBoolean(KeyConst.UPGRADE));
        }
        try (Client client = new Client()) {
            // Without any version, the refusal asks for a manual upgrade instead.
            client.sendEvent(registration(null));
            EVEvent reply = client.receiveEvent();
            assertEquals("You cannot auto update to this version. Please upgrade the client manually.", reply.getString(KeyConst.MESSAGE));
        }
    }

    @Test
    void requestBeforeLoginIsNotPassedOn() throws Exception {
        // A unique property key shows whether the refused request was ever carried out: no row
        // with this key may appear.
        String key = "BeforeLogin" + TAG;
        try (Client client = new Client()) {
            EVEvent request = new EVEventImpl(new EventLocation(UNREGISTERED, "moduleCommander", "reply"),
                    new EventLocation(SpringFactoryEve.SERVER_NAME, MethodConst.SET_PROPERTY), MesgConst.MSG_REQUEST, MesgConst.NORMAL);
            request.add("key", key);
            request.add("value", "set");
            client.sendEvent(request);
            // The connection handles its messages in order: once the next one is answered, the
            // request has been refused (the refusal goes to a failed login's handling, so the
            // client is not told).
            EVEvent company = client.commander("requestCompanyName", next -> { });
            assertEquals(System.getProperty("company.name"), company.getString(KeyConst.MESSAGE));
        }
        // Two seconds give a request that had been passed on time to write its row before the
        // table is checked.
        TimeUnit.SECONDS.sleep(2);
        assertTrue(rows("SELECT 1 FROM sysproperties WHERE sysKey = ?", key).isEmpty());
    }

    @Test
    void clientFilesAreListedAndSent() throws Exception {
        try (Client client = new Client()) {
            EVEvent list = client.commander("requestUpdateList", request -> { });
            // A missing shared folder is reported first; the list follows either way.
            while (list.getMessageType() == MesgConst.MSG_EXCEPTION) {
                list = client.receiveEvent();
            }
            // Every path in the list must name an existing file on this machine.
            for (String path : list.getList("requestUpdateList", String.class)) {
                assertTrue(new File(path).isFile(), path);
            }

            // eve.properties in the working directory serves as a file known to exist. Its bytes
            // must come back unchanged as the reply's object.
            File settings = new File("eve.properties").getAbsoluteFile();
            EVEvent file = client.commander("requestUpdateFile", request -> request.add("requestUpdateFile", settings.getPath()));
            assertEquals(102, file.getMessageType());
            assertArrayEquals(Files.readAllBytes(settings.toPath()), (byte[]) file.getObject("requestUpdateFile"));

            // A TAG-named jar that cannot exist must come back as a 201 reply whose error text
            // reports the file as not found.
            EVEvent missing = client.commander("requestUpdateFile",
                    request -> request.add("requestUpdateFile", new File("missing-" + TAG + ".jar").getAbsolutePath()));
            assertEquals(201, missing.getMessageType());
            assertTrue(missing.getString("errorMessage").contains("Unable to find File"), missing.getString("errorMessage"));
        }
    }

    @Test
    void integratedApplicationNeedsApprovalBeforeItsLogin() throws Exception {
        String app = "Label Printer " + TAG;
        try (Client client = new Client()) {
            // The first login of an unknown application gets 1105 and records it as pending under
            // its key. The same key again gets 1104, and a different key gets 1103.
            assertEquals(1105, client.api(apiLogin(app, "key-" + TAG)).statusCode);
            assertEquals(List.of(Map.of("statusId", IntegratedApplicationStatusConst.PENDING.getId(), "appKey", "key-" + TAG)),
                    rows("SELECT statusId, appKey FROM integratedapp WHERE name = ?", app));
            assertEquals(1104, client.api(apiLogin(app, "key-" + TAG)).statusCode);
            assertEquals(1103, client.api(apiLogin(app, "other-key")).statusCode);
        }

        // Approval goes through the engine's update call with ACCEPTED and a one-name list. The
        // application search must then show the application as Accepted.
        EVEvent approved = EngineFixture.get().call(MethodConst.UPDATE_INTEGRATED_APPLICATION, request -> {
            request.addObject(KeyConst.INTEGRATED_APP_STATUS, IntegratedApplicationStatusConst.ACCEPTED);
            request.addList(KeyConst.INTEGRATED_APP_NAME_LIST, new ArrayList<>(List.of(app)));
        });
        assertFalse(approved.isMessageException(), approved.getErrorMessage());
        assertTrue(EngineFixture.get().call(MethodConst.GET_INTEGRATED_APPLICATIONS, request -> { })
                .getList(KeyConst.INTEGRATED_APP_SEARCH_LIST, IntegratedAppSearch.class).stream()
                .anyMatch(search -> app.equals(search.getName()) && "Accepted".equals(search.getStatus())));

        // Approved, the login goes on to the seat limit, over XML and over JSON alike.
        try (Client client = new Client()) {
            ApiReply xml = client.api(apiLogin(app, "key-" + TAG));
            assertEquals(1106, xml.statusCode);
            assertEquals(LIMIT_MESSAGE, xml.statusMessage);
        }
        try (Client client = new Client()) {
            // The same login fields as apiLogin, placed under FbiJson with an empty ticket key.
            JSONObject login = new JSONObject(Map.of("IAID", "key-" + TAG, "IAName", app, "IADescription", "Prints labels",
                    "UserName", "admin", "UserPassword", "ISMvKXpXpadDiUoOSoAfww=="));
            JSONObject message = new JSONObject(Map.of("FbiJson", new JSONObject(Map.of("Ticket", new JSONObject(Map.of("Key", "")),
                    "FbiMsgsRq", new JSONObject(Map.of("LoginRq", login))))));
            // The JSON reply nests its status under FbiJson and then FbiMsgsRs, unlike the XML
            // reply's attributes.
            JSONObject reply = new JSONObject(client.exchange(message.toString())).getJSONObject("FbiJson").getJSONObject("FbiMsgsRs");
            assertEquals(1106, reply.getInt("statusCode"));
            assertEquals(LIMIT_MESSAGE, reply.getString("statusMessage"));
        }

        // Deleted through the engine, so the application's row does not outlast the test.
        EngineFixture.get().call(MethodConst.DELETE_INTEGRATED_APPLICATION,
                request -> request.addList(KeyConst.INTEGRATED_APP_NAME_LIST, new ArrayList<>(List.of(app))));
        assertTrue(rows("SELECT 1 FROM integratedapp WHERE name = ?", app).isEmpty());
    }

    @Test
    void apiRequestWithoutASessionIsRefused() throws Exception {
        try (Client client = new Client()) {
            // An unknown ticket gets 1101 over XML. Over JSON, a logout with the same ticket gets
            // 1102.
            assertEquals(1101, client.api("<FbiXml><Ticket><Key>made-up</Key></Ticket></FbiXml>").statusCode);
            JSONObject reply = new JSONObject(client.exchange("{\"FbiJson\":{\"Ticket\":{\"Key\":\"made-up\"},\"FbiMsgsRq\":{\"LogoutRq\":\"\"}}}"));
            assertEquals(1102, reply.getJSONObject("FbiJson").getJSONObject("FbiMsgsRs").getInt("statusCode"));
        }
    }

    @Test
    void jsonRequestWithAnEmptyKeyAndNoRequestsIsRefused() throws Exception {
        try (Client client = new Client()) {
            // A JSON message with an empty key and no FbiMsgsRq part gets 1103.
            JSONObject reply = new JSONObject(client.exchange("{\"FbiJson\":{\"Ticket\":{\"Key\":\"\"}}}"));
            assertEquals(1103, reply.getJSONObject("FbiJson").getJSONObject("FbiMsgsRs").getInt("statusCode"));
        }
    }

    @Test
    void connectionEndingAfterABadLengthStops() throws Exception {
        // The threads already running are recorded so that the new connection's thread can be told
        // apart from older ones of the same name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            Thread proxy = null;
            // Makes up to 50 checks, 100 ms apart, for the server to start the connection's
            // thread.
            for (int wait = 0; wait < 50 && proxy == null; wait++) {
                TimeUnit.MILLISECONDS.sleep(100);
                proxy = Thread.getAllStackTraces().keySet().stream()
                        .filter(thread -> "IPSourceProxy".equals(thread.getName()) && !before.contains(thread)).findFirst().orElse(null);
            }
            // A length of 0, then the end of the stream.
            new DataOutputStream(socket.getOutputStream()).writeInt(0);
            socket.shutdownOutput();
            // Allows up to 10 seconds for the thread to end after the zero length and the closed
            // output.
            proxy.join(10_000);
            assertFalse(proxy.isAlive());
        }
    }

    @Test
    void jsonSessionEndsAtLogoutOrWhenIdle() throws Exception {
        // One session last used 25 hours ago and one used now, both registered directly with Eve
        // without a login.
        ApiSession idle = apiSession("idle-" + TAG, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        ApiSession active = apiSession("active-" + TAG, System.currentTimeMillis());
        try (Client client = new Client()) {
            // The idle session's query gets 1108 and removes that session. The active session's
            // logout gets 1107 and removes it too.
            assertEquals(1108, jsonStatus(client, idle.getTicket(), "\"ExecuteQueryRq\":{\"Query\":\"SELECT 1\"}"));
            assertNull(Eve.getApiSession(idle.getTicket()));
            assertEquals(1107, jsonStatus(client, active.getTicket(), "\"LogoutRq\":\"\""));
            assertNull(Eve.getApiSession(active.getTicket()));
        }
    }

    @Test
    void idleConnectionIsLoggedOff() throws Exception {
        // The timeout property is restored in finally, or removed if it was unset before, so that
        // other tests keep their setting.
        String timeout = ServerProperties.getProperty(PropertyConst.TIMEOUT.getName());
        ServerProperties.setProperty(PropertyConst.TIMEOUT, 0);
        // Idle has no streams, so the logoff it is sent is caught by queueEvent instead of going
        // to a socket.
        Idle idle = new Idle();
        try {
            idle.startTimer();
            // The timer first looks 10 seconds after the login.
            EVEvent logoff = idle.events.poll(30, TimeUnit.SECONDS);
            assertEquals("unregister", logoff.getDestination().getHandler());
            assertEquals("You have been logged off due to inactivity.", logoff.getString(KeyConst.MESSAGE));
            // The stop follows the message on the timer's thread.
            for (int wait = 0; wait < 50 && !idle.isStopRequested(); wait++) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assertTrue(idle.isStopRequested());
        } finally {
            if (timeout == null) {
                ServerProperties.removeProperty(PropertyConst.TIMEOUT);
            } else {
                ServerProperties.setProperty(PropertyConst.TIMEOUT, timeout);
            }
        }
    }

    @Test
    void lanDiscoveryAnswersWithTheCompanyName() throws Exception {
        // A free UDP port is found the same way as the TCP port.
        int udpPort;
        try (DatagramSocket probe = new DatagramSocket()) {
            udpPort = probe.getLocalPort();
        }
        UDPSocketServer udpServer = new UDPSocketServer(udpPort);
        new Thread(udpServer, "UDP Socket Server").start();
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(5000);
            byte[] request = "request".getBytes(StandardCharsets.US_ASCII);
            // A 1024-byte buffer for the reply. getLength gives the part that was actually
            // received.
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            // The server may still be opening its socket: the probe is sent again until answered.
            for (int attempt = 0; ; attempt++) {
                client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), udpPort));
                try {
                    client.receive(answer);
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    // Four sends in all, each waiting 5 seconds, before the timeout is passed on.
                    if (attempt == 3) {
                        throw e;
                    }
                }
            }
            // The reply is "response:" followed by the company.name system property, decoded from
            // the received bytes only.
            assertEquals("response:" + System.getProperty("company.name"),
                    new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII));
        } finally {
            udpServer.requestStop();
        }
    }

    /**
     * An attemptRegistration command from the admin name, with client type and credentials. The
     * version is added only when given, so null tests a client that sends none.
     */
    private static EVEvent registration(String version) {
        EVEvent event = new EVEventImpl(new EventLocation("admin@127.0.0.1", "moduleCommander", "attemptRegistration"),
                new EventLocation(SpringFactoryEve.SERVER_NAME, "moduleCommander", "attemptRegistration"), MesgConst.MSG_COMMAND, MesgConst.NORMAL);
        event.add(KeyConst.CLIENT_TYPE, "Fishbowl Client");
        if (version != null) {
            event.add(KeyConst.FB_VERSION_FULL, version);
        }
        event.add("username", "admin");
        event.add("password", "ISMvKXpXpadDiUoOSoAfww==");
        return event;
    }

    private static ApiSession apiSession(String ticket, long lastAccess) {
        ApiSession session = new ApiSession();
        session.setTicket(ticket);
        session.setIpAddress("127.0.0.1");
        session.setUserCredentials(new UserCredentialsImpl("admin"));
        session.setLastAccess(lastAccess);
        Eve.addApiSession(session);
        return session;
    }

    /**
     * Wraps the given request parts in an FbiJson message under the ticket, and returns the
     * statusCode of FbiMsgsRs from the reply.
     */
    private static int jsonStatus(Client client, String ticket, String request) throws Exception {
        String message = "{\"FbiJson\":{\"Ticket\":{\"Key\":\"" + ticket + "\"},\"FbiMsgsRq\":{" + request + "}}}";
        return new JSONObject(client.exchange(message)).getJSONObject("FbiJson").getJSONObject("FbiMsgsRs").getInt("statusCode");
    }

    /**
     * An XML login with an empty Ticket. The app and key are inserted as they are, so they must
     * not contain XML markup.
     */
    private static String apiLogin(String app, String key) {
        return "<FbiXml><Ticket/><FbiMsgsRq><LoginRq><IAID>" + key + "</IAID><IAName>" + app + "</IAName>"
                + "<IADescription>Prints labels</IADescription><UserName>admin</UserName>"
                + "<UserPassword>ISMvKXpXpadDiUoOSoAfww==</UserPassword></LoginRq></FbiMsgsRq></FbiXml>";
    }

    private static int countLogins() throws Exception {
        // Each login writes one userlog row for user 1, so the number of rows counts the logins.
        return rows("SELECT 1 FROM userlog WHERE userId = 1").size();
    }

    /**
     * Runs a query on a new connection to the engine's database and returns each row as a map from
     * column label to value, in column order. Parameters are bound in order starting at index 1.
     */
    private static List<Map<String, Object>> rows(String sql, Object... parameters) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (java.sql.Connection connection = com.peldatec.eve.database.MySqlConnectionBuilder
                .createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (java.sql.ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Map<String, Object> row = new java.util.LinkedHashMap<>();
                    for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                        row.put(result.getMetaData().getColumnLabel(column), result.getObject(column));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The statusCode and statusMessage attributes of an XML reply's FbiMsgsRs element.
     */
    private record ApiReply(int statusCode, String statusMessage) {
    }

    /**
     * A client on the socket: length-framed messages each way, as clients and integrations send.
     */
    private static final class Client implements AutoCloseable {
        /**
         * Connects to the class's server over loopback as soon as a Client is constructed.
         */
        private final Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        private final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        private final DataInputStream in = new DataInputStream(socket.getInputStream());

        Client() throws Exception {
            // A 60-second read timeout turns a missing reply into a SocketTimeoutException instead
            // of a hang.
            socket.setSoTimeout(60_000);
        }

        void send(String message) throws Exception {
            // The frame's length is the UTF-8 byte count, not the character count, written as a
            // big-endian int.
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        String receive() throws Exception {
            // readFully waits until the whole framed length has arrived. A stream that ends first
            // throws EOFException.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        String exchange(String message) throws Exception {
            send(message);
            return receive();
        }

        void sendEvent(EVEvent event) throws Exception {
            send(new EventEncoder().encodeEvent(event));
        }

        EVEvent receiveEvent() throws Exception {
            // The reply text is turned back into UTF-8 bytes, because the parser reads from a
            // stream.
            return new EventParser().parseMessage(new ByteArrayInputStream(receive().getBytes(StandardCharsets.UTF_8)));
        }

        /** A request to the connection itself, as the client's update asks for files. */
        EVEvent commander(String handler, java.util.function.Consumer<EVEvent> fill) throws Exception {
            // Sent from UNREGISTERED, which is how these commands reach the connection before any
            // login.
            EVEvent request = new EVEventImpl(new EventLocation(UNREGISTERED, "moduleCommander", handler),
                    new EventLocation(SpringFactoryEve.SERVER_NAME, "moduleCommander", handler), MesgConst.MSG_COMMAND, MesgConst.NORMAL);
            request.add(KeyConst.CLIENT_TYPE, "Fishbowl Client");
            fill.accept(request);
            sendEvent(request);
            return receiveEvent();
        }

        ApiReply api(String message) throws Exception {
            // Parses the XML reply and reads FbiMsgsRs. A reply without that element, or without a
            // statusCode, makes this throw.
            org.jdom2.Element reply = new org.jdom2.input.SAXBuilder()
                    .build(new java.io.StringReader(exchange(message))).getRootElement().getChild("FbiMsgsRs");
            return new ApiReply(Integer.parseInt(reply.getAttributeValue("statusCode")), reply.getAttributeValue("statusMessage"));
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /**
     * A logged-in connection left idle; what the server sends it is kept.
     */
    private static final class Idle extends SourceProxy {
        /**
         * Every event the server queues for this connection, which the test polls with a timeout.
         */
        private final BlockingQueue<EVEvent> events = new LinkedBlockingQueue<>();

        @Override
        public void queueEvent(EVEvent event) {
            events.add(event);
        }

        @Override
        public String getAddress() {
            return "127.0.0.1";
        }

        @Override
        protected DataInputStream getInput() {
            // No streams at all, so nothing reaches a socket and queueEvent keeps every message
            // instead.
            return null;
        }

        @Override
        protected DataOutputStream getOutput() {
            return null;
        }
    }
}
