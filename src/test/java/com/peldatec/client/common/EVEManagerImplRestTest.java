/*
 * Tests EVEManagerImpl against the running server, using logins made through ClientSession. Each
 * test logs in afresh, builds a manager with connect or open, and then checks the manager's
 * registration, connection and message after requests, server pushes or the end of the session.
 * The server side is driven directly: Eve.getApiSession finds the session by token, and
 * ApiSessionSourceProxy sends messages, log-offs and kicks to it. Global state that a test
 * changes, the manager held by EVEManagerUtil and the JavaPOS registry entries, is reset in
 * finally blocks.
 */
package com.peldatec.client.common;

import com.peldatec.client.repository.FBDataCache;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.io.ApiSessionSourceProxy;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.util.PropertyConst;

import java.util.List;

import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connection manager over HTTP: the REST login and its login steps, requests and their
 * replies, server messages and log-offs pushed to the client, and the end of the session.
 */
class EVEManagerImplRestTest {

    @Test
    void logsInOverHttpSendsRequestsAndLogsOut() throws Exception {
        FishbowlRestClient client = ClientSession.restClient();
        FishbowlRestClient.LoginResponseRest login = client.login("admin", "admin", false);
        // A successful login returns a token. The admin user has id 1, and the session id has the
        // form user@host.
        assertNotNull(login.getToken());
        assertEquals(1, login.getUser().getId());
        assertEquals("admin@127.0.0.1", login.getSessionId());

        EVEManagerImpl manager = ClientSession.connect(client, login);
        try {
            // The manager's message serves as the failure text if the login steps did not register
            // it.
            assertTrue(manager.isRegistered(), manager.getMessage());
            assertEquals(1, manager.getUserCredentials().getUserId());
            assertEquals("admin@127.0.0.1", manager.getSourceLocation().getPrimaryAddress());

            EVEvent request = manager.createRequest(MethodConst.GET_CURRENCY);
            request.add(KeyConst.ID, 1);
            // sendAndWait blocks until the reply arrives and returns it directly.
            EVEvent reply = manager.sendAndWait(request);
            assertFalse(reply.isMessageException(), reply.getErrorMessage());
            assertEquals("USD", reply.getObject(KeyConst.CURRENCY, CurrencyFpo.class).getCode());

            // a reply to a request sent without waiting goes to the handler named as its source
            EventReceiver receiver = new EventReceiver();
            // The receiver is registered before sending, so the reply addressed to its handler
            // name "currencies" can be delivered to it.
            manager.registerEventHandler(receiver);
            EVEvent list = manager.createRequest(MethodConst.LIST_CURRENCY, receiver, "currencies");
            assertTrue(manager.send(list));
            EVEvent listed = receiver.waitForEvent();
            assertEquals("currencies", listed.getDestination().getHandler());
            assertFalse(listed.isMessageException(), listed.getErrorMessage());
            @SuppressWarnings("unchecked")
            List<CurrencyFpo> currencies = (List<CurrencyFpo>) listed.getZip(FBDataCache.KEY_WHOLE_LIST);
            assertTrue(currencies.stream().anyMatch(currency -> "USD".equals(currency.getCode())));

            // the settings and licence details of the server the client is connected to
            EVEManagerUtil.setEveManager(manager);
            Keys keys = Keys.getInstance();
            assertEquals(ServerProperties.getProperty(PropertyConst.LICENSE_KEY), keys.getLicenseKey());
            assertFalse(keys.isManufacturing());
            assertEquals("", keys.getProductString());
        } finally {
            manager.disconnect();
            EVEManagerUtil.setEveManager(null);
        }
        assertFalse(manager.isConnected());
        // After the disconnect, the server no longer holds a session for the token.
        assertNull(Eve.getApiSession(login.getToken()));
    }

    @Test
    void aRefusedLoginGivesNoSession() throws Exception {
        FishbowlRestClient client = ClientSession.restClient();
        // With a wrong password the login returns null, and the client counts itself as logged
        // out.
        assertNull(client.login("admin", "not-the-password", false));
        assertTrue(client.isLoggedOut());
    }

    @Test
    void serverMessagesAndLogOffsReachTheClient() throws Exception {
        FishbowlRestClient client = ClientSession.restClient();
        FishbowlRestClient.LoginResponseRest login = client.login("admin", "admin", false);
        EVEManagerImpl manager = ClientSession.connect(client, login);
        ApiSession session = Eve.getApiSession(login.getToken());

        new ApiSessionSourceProxy(session).message("Stock count starts at 4", "bob");
        // formatted() expands %n into the line separator. A message with a sender names that
        // sender in the text.
        ClientSession.await(() -> ("bob sent you the following message:%nStock count starts at 4").formatted().equals(manager.getMessage()));
        new ApiSessionSourceProxy(session).message("Back in five minutes");
        // Without a sender, the text names the server instead.
        ClientSession.await(() -> ("The server has sent you the following message:%nBack in five minutes").formatted().equals(manager.getMessage()));

        // A log-off reaches the client only through polling, so the checks below wait for it.
        new ApiSessionSourceProxy(session).logoff("Closing for maintenance");
        // the client drops its registration, then its connection
        ClientSession.await(() -> !manager.isRegistered() && !manager.isConnected());
        assertEquals("The server has logged you out with the following message: Closing for maintenance", manager.getMessage());
        assertFalse(manager.isConnected());
        assertNull(Eve.getApiSession(login.getToken()));
    }

    @Test
    void aSessionTheServerDroppedEndsAtTheNextRequest() throws Exception {
        FishbowlRestClient client = ClientSession.restClient();
        FishbowlRestClient.LoginResponseRest login = client.login("admin", "admin", false);
        EVEManagerImpl manager = ClientSession.connect(client, login);
        // kick drops the session on the server without telling the client. The client finds out
        // only at its next send, which still returns true.
        new ApiSessionSourceProxy(Eve.getApiSession(login.getToken())).kick();

        EVEvent request = manager.createRequest(MethodConst.GET_CURRENCY);
        request.add(KeyConst.ID, 1);
        assertTrue(manager.send(request));
        assertFalse(manager.isRegistered());
        // A dropped session is reported with the client's timeout text, in the same wording as a
        // log-off.
        assertEquals("The server has logged you out with the following message: " + FishbowlRestClient.TIMEOUT_ERROR_MESSAGE,
                manager.getMessage());
        assertFalse(manager.isConnected());
    }

    @Test
    void posDevicesNamedInTheJavaPosSettingsAreOpenedAndTheMissingServiceIsReported() throws Exception {
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        // Registry entries with null properties name the devices, but no service backs them. They
        // are removed in finally so that later managers find no entries.
        registry.addJposEntry(new SimpleEntry("CashDrawer", null));
        registry.addJposEntry(new SimpleEntry("LineDisplay", null));
        EVEManagerImpl manager = ClientSession.open();
        try {
            // no device service is installed here: the open fails and is logged, no device is given
            assertNull(manager.getCashDrawer());
            assertNull(manager.getLineDisplay());
            // Closing devices that were never opened must complete without throwing.
            manager.closeCashDrawer();
            manager.closeLineDisplay();
        } finally {
            manager.disconnect();
            registry.removeJposEntry("CashDrawer");
            registry.removeJposEntry("LineDisplay");
        }
    }
}
