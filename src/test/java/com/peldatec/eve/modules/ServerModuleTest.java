/*
 * Drives server-module handlers and checks what each one changes: the replies, the root log4j
 * logger, the server properties and the fixture's database settings. Most requests go through the
 * shared engine fixture, while messaging uses SessionClient connections of its own so that events
 * sent to each client can be read back from its queue. Tests that change global state (the log
 * level, or the licence and activation keys) first read the old values and put them back in
 * finally blocks, so later tests in the same engine start from the same settings.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.FishbowlRestClient;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.ConnectionRowData;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.ProcessingEngine;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.dortevia.util.PropertyConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server module: logging level, connected users and messages to them, update checks, the
 * server's settings, and the licence queries that the licence stand-in refuses.
 */
class ServerModuleTest {

    /**
     * System.nanoTime written in radix 36 gives a short alphanumeric suffix; it is taken once per
     * class, so names built from it differ between runs but are shared by every test here.
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void loggingLevelIsSavedAndApplied() throws Exception {
        // The level is read through the handler rather than from log4j, so the finally block can
        // save back exactly the string the server held; the running logger level is kept apart
        // because saving a level also applies it to the root logger, as the DEBUG check below
        // shows.
        String before = EngineFixture.get().call(MethodConst.GET_LOGGING_LEVEL, request -> { }).getString(KeyConst.LOG_LEVEL);
        Level running = LogManager.getRootLogger().getLevel();
        try {
            EngineFixture.get().call(MethodConst.SAVE_LOGGING_LEVEL, request -> request.add(KeyConst.LOG_LEVEL, "DEBUG"));
            assertEquals("DEBUG", EngineFixture.get().call(MethodConst.GET_LOGGING_LEVEL, request -> { }).getString(KeyConst.LOG_LEVEL));
            assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
        } finally {
            // The stored setting is put back first and the live root level last, so the logger
            // ends at the level that was running even if the saved string names another one.
            EngineFixture.get().call(MethodConst.SAVE_LOGGING_LEVEL, request -> request.add(KeyConst.LOG_LEVEL, before));
            LogManager.getRootLogger().setLevel(running);
        }
    }

    @Test
    void messagesReachTheChosenClients() throws Exception {
        // The admin connection is logged in to send; the other three are only registered, which is
        // enough to list them and to queue events for them. try-with-resources unregisters and
        // invalidates all four even when an assertion fails.
        try (SessionClient admin = SessionClient.admin();
             SessionClient desk = SessionClient.connect("desk" + TAG, "pw");
             SessionClient till = SessionClient.connect("till" + TAG, "pw");
             SessionClient sync = SessionClient.connect("sync" + TAG, "pw")) {
            // Client types decide who may be sent messages: the first two receive broadcasts
            // below, and the third is used to show the refusal at the end.
            desk.setClientType("Fishbowl Client");
            till.setClientType("Checkout");
            sync.setClientType("Shop Sync");

            // Rows are matched by getValue against each connection's random client-UUID name, and
            // containsAll tolerates any other connections that happen to be listed.
            List<ConnectionRowData> connections = admin.call(MethodConst.GET_CONNECTED_USERS, request -> { })
                    .getRawList(KeyConst.CONNECTION_LIST, ConnectionRowData.class);
            List<String> names = connections.stream().map(ConnectionRowData::getValue).toList();
            assertTrue(names.containsAll(List.of(desk.getName(), till.getName(), sync.getName())), names.toString());

            EVEvent sent = admin.call(MethodConst.SEND_MESSAGE, request -> {
                // Only the connection in the list receives this message; till does not get it, or
                // its next message below would be this text instead of "Closing early".
                request.addRawList(KeyConst.CONNECTION_LIST, new ArrayList<>(List.of(new ConnectionRowData(desk))));
                request.add(KeyConst.MESSAGE, "Inventory count at 3pm");
            });
            assertFalse(sent.isMessageException(), sent.getErrorMessage());
            // next discards events for other handlers; the event names the sending user, admin,
            // not the sender's connection name.
            EVEvent message = desk.next("message");
            assertEquals("Inventory count at 3pm", message.getString(KeyConst.MESSAGE));
            assertEquals("admin", message.getString(KeyConst.NAME));

            // Without a connection the message goes to every client of the desktop and till types.
            admin.call(MethodConst.SEND_MESSAGE, request -> request.add(KeyConst.MESSAGE, "Closing early"));
            // Each next call takes one queued message off the queue, so these checks follow the
            // order in which the messages were sent.
            assertEquals("Closing early", desk.next("message").getString(KeyConst.MESSAGE));
            assertEquals("Closing early", till.next("message").getString(KeyConst.MESSAGE));

            // A user's broadcast reaches the same clients.
            admin.call(MethodConst.USER_BROADCAST_MESSAGE, request -> request.add(KeyConst.BROADCAST_MESSAGE, "Fire drill"));
            assertEquals("Fire drill", desk.next("message").getString(KeyConst.MESSAGE));
            assertEquals("Fire drill", till.next("message").getString(KeyConst.MESSAGE));

            // A connection of the third client type is answered with this error text instead of
            // having the message queued.
            EVEvent refused = admin.call(MethodConst.SEND_MESSAGE, request -> {
                request.addRawList(KeyConst.CONNECTION_LIST, new ArrayList<>(List.of(new ConnectionRowData(sync))));
                request.add(KeyConst.MESSAGE, "Hello");
            });
            assertEquals("Unable to broadcast a message to this user. You can only send messages to users using the Fishbowl clients.",
                    refused.getErrorMessage());
        }
    }

    @Test
    void aMessageToAllUsersPassesAnHttpSession() throws Exception {
        // The REST login adds an HTTP session to the server's connections, so the send-to-all
        // below has to pass over a connection that is not a client connection without failing.
        FishbowlRestClient rest = ClientSession.restClient();
        rest.login("admin", "admin", false);
        try (SessionClient admin = SessionClient.admin()) {
            EVEvent sent = admin.call(MethodConst.SEND_MESSAGE, request -> request.add(KeyConst.MESSAGE, "Stocktake at five"));
            assertFalse(sent.isMessageException(), sent.getErrorMessage());
        } finally {
            // Logging out in finally keeps this HTTP session from staying listed into later tests
            // such as anHttpSessionIsListedOnce.
            rest.logout();
        }
    }

    @Test
    void anHttpSessionIsListedOnce() throws Exception {
        FishbowlRestClient rest = ClientSession.restClient();
        // The token returned by login is the ticket carried by the API session on the matching
        // connection row, so it identifies exactly this login's row.
        String token = rest.login("admin", "admin", false).getToken();
        try {
            List<ConnectionRowData> connections = EngineFixture.get().call(MethodConst.GET_CONNECTED_USERS, request -> { })
                    .getRawList(KeyConst.CONNECTION_LIST, ConnectionRowData.class);
            // A count of exactly one shows that the HTTP session is not listed twice under the
            // same ticket.
            assertEquals(1, connections.stream().filter(row -> row.getApiSession() != null && token.equals(row.getApiSession().getTicket())).count());
            // The session's wrapper in the connections view, named user@address, is not listed beside it.
            assertFalse(connections.stream().anyMatch(row -> "admin@127.0.0.1".equals(row.getValue())), connections.toString());
        } finally {
            rest.logout();
        }
    }

    @Test
    void updateCheckAndSettingsAreAnswered() throws Exception {
        // With QUERY_WEBSITE false the reply comes from what the server already holds; it must
        // still report no update and carry the HAS_INTERNET key.
        EVEvent cached = EngineFixture.get().call(MethodConst.CHECK_FOR_UPDATES, request -> request.add(KeyConst.QUERY_WEBSITE, false));
        assertFalse(cached.getBoolean(KeyConst.NEEDS_UPDATE));
        assertTrue(cached.contains(KeyConst.HAS_INTERNET));
        // The update service is a stand-in with nothing new.
        assertFalse(EngineFixture.get().call(MethodConst.CHECK_FOR_UPDATES, request -> request.add(KeyConst.QUERY_WEBSITE, true))
                .getBoolean(KeyConst.NEEDS_UPDATE));

        // The settings come back as one java.util.Properties object; matching its database name
        // against the fixture's settings shows they are the running server's own settings.
        Properties settings = (Properties) EngineFixture.get().call(MethodConst.GET_SERVER_SETTINGS, request -> { })
                .getRawObject(KeyConst.PROPERTIES);
        assertEquals(EngineFixture.get().getDatabaseSettings().getDbName(), settings.getProperty(PropertyConst.DB_NAME.getName()));
    }

    @Test
    void licenceQueriesStayRefused() throws Exception {
        // The contract query asks the vendor's licence service, which cannot be reached.
        EVEvent contract = EngineFixture.get().call(MethodConst.CHECK_LICENSE, request -> { });
        assertTrue(contract.isMessageException());
        assertEquals("Unable to connect to Fishbowl License Validation server.", contract.getErrorMessage());

        // A licence entered by a client is stored and the old activation dropped; the start's check
        // still refuses it.
        String licence = ServerProperties.getProperty(PropertyConst.LICENSE_KEY.getName());
        // Either key may be absent and read as null; restore turns null into a removal rather than
        // storing it.
        String activation = ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY.getName());
        try {
            // An activation key is set first so that the test can see UPDATE_LICENSE remove it.
            ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, "AC-" + TAG);
            EngineFixture.get().call(MethodConst.UPDATE_LICENSE, request -> request.add(KeyConst.KEY, "LK-" + TAG));
            assertEquals("LK-" + TAG, ServerProperties.getProperty(PropertyConst.LICENSE_KEY));
            assertNull(ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY.getName()));
        } finally {
            restore(PropertyConst.LICENSE_KEY, licence);
            restore(PropertyConst.ACTIVATION_KEY, activation);
            // Saving the restored values writes the properties back as the test found them, after
            // both keys have been put back.
            ServerProperties.saveProperties();
        }

        // The licence allows no users, so the engine keeps its smallest thread pool.
        assertEquals(3, ProcessingEngine.poolSize);
    }

    /**
     * Puts one property back as it was: a null value means the property was absent, so it is
     * removed rather than set.
     */
    private static void restore(PropertyConst property, String value) {
        if (value == null) {
            ServerProperties.removeProperty(property);
        } else {
            ServerProperties.setProperty(property, value);
        }
    }
}
