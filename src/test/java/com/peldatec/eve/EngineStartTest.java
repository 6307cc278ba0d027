/*
 * Checks the server started by the fixture: the new database needs no schema update and has the
 * expected MySQL user, a loaded module answers a currency request sent through the fixture, and a
 * message handler told to stop before it runs still answers the request already queued and then
 * finishes.
 */
package com.peldatec.eve;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.dortevia.dbversioning.DatabaseUpdater;
import com.dortevia.dbversioning.DatabaseUtil;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.peldatec.eve.event.MesgConst;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start behind the licence check on a database made by the new-database path: the schema check
 * finds it current, the read-only user exists, the modules are loaded and answer requests.
 */
class EngineStartTest {

    @Test
    void newDatabaseIsCurrentAndReadOnlyUserExists() throws Exception {
        EngineFixture fixture = EngineFixture.get();
        // needsUpdate false means the schema made by the new-database path is already current.
        assertFalse(new DatabaseUpdater(fixture.getDatabaseSettings(), true).needsUpdate());
        try (Connection connection = MySqlConnectionBuilder.createHostConnection(fixture.getDatabaseSettings())) {
            // The user is looked up in the server's mysql.user table through a host connection,
            // not in the company database.
            assertTrue(DatabaseUtil.hasResults(connection, "SELECT 1 FROM mysql.user WHERE user = 'gone'"));
        }
    }

    @Test
    void loadedModuleAnswersARequest() throws Exception {
        EngineFixture fixture = EngineFixture.get();
        // The engine's module pool holds the Currency module once init has loaded the modules.
        assertTrue(fixture.getEngine().getModulePool().containsKey("Currency"));
        EVEvent reply = fixture.call(MethodConst.GET_CURRENCY, request -> request.add(KeyConst.ID, 1));
        // The reply's error message is shown only when the reply is an exception.
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        CurrencyFpo currency = reply.getObject(KeyConst.CURRENCY, CurrencyFpo.class);
        // Currency id 1 of the new US company is the home currency USD.
        assertEquals("USD", currency.getCode());
        assertTrue(currency.isHomeCurrency());
    }

    @Test
    void stopStillAnswersQueuedRequestsAndEnds() throws Exception {
        EngineFixture fixture = EngineFixture.get();
        // Fresh queues, apart from the fixture's, so this handler sees only the one request and
        // its reply is counted alone.
        OrderedEventQueue in = new OrderedEventQueue();
        OrderedEventQueue out = new OrderedEventQueue();
        MessageHandler handler = new MessageHandler(in, out);
        handler.setProcessingEngine(fixture.getEngine());
        EVEvent request = new EVEventImpl(new EventLocation(EngineFixture.CLIENT, "test", "reply"),
                new EventLocation(SpringFactoryEve.SERVER_NAME, MethodConst.GET_CURRENCY), MesgConst.MSG_REQUEST, MesgConst.NORMAL);
        request.add(KeyConst.ID, 1);
        in.add(request);
        // the stop comes while the request still waits in the handler's queue
        handler.requestStop();
        Thread thread = new Thread(handler, "Handler Thread");
        thread.start();
        // join waits at most 30 seconds; isFinished then tells whether run has returned.
        thread.join(TimeUnit.SECONDS.toMillis(30));
        assertTrue(handler.isFinished());
        // out is polled every 50 ms for up to 30 seconds rather than read once.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (out.size() == 0 && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(50);
        }
        // Exactly one event arrives: the reply to the single request.
        assertEquals(1, out.size());
    }
}
