/*
 * Checks end to end, through the shared EngineFixture, how the engine routes requests. It checks
 * that the expected modules are in the module pool, that a keep-alive is answered without data,
 * and that a SessionClient call reaches a handler only when both its module name and its handler
 * name exist. Each test reads only its own reply, so the tests can run in any order. The tests
 * that open a SessionClient close it in try-with-resources, so the session ends even when an
 * assertion fails.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.shipping.FobPointFpo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Requests are routed to their module's handler by module and handler name; unknown modules and
 * handlers are answered with their error codes, and the keep-alive is answered empty.
 */
class EVEModuleRoutingTest {

    @Test
    void sessionAndAdministrationModulesAreLoaded() {
        // containsAll is used rather than equality, so extra modules in the pool do not fail the
        // test; only the listed names must be present as keys.
        assertTrue(EngineFixture.get().getEngine().getModulePool().keySet().containsAll(List.of(Module.USER.getName(),
                Module.USER_GROUP.getName(), Module.PROPERTY.getName(), Module.SETTINGS.getName(), SetupModule.MODULE_NAME,
                Module.SERVER.getName(), Module.SERVER_ADMINISTRATION.getName(), Module.UTIL.getName(),
                Module.REQUEST_PROCESSOR.getName(), Module.MY_FISHBOWL.getName(), Module.HOME.getName(), Module.DASHBOARD.getName(),
                Module.DASHBOARD_COMPANY.getName(), Module.DASHBOARD_USER.getName(), Module.DASHBOARD_PRODUCTION_SCHEDULING.getName())));
    }

    @Test
    void keepAliveIsAnsweredEmpty() throws Exception {
        // The request builder adds nothing, so the reply checked below answers a bare refresh.
        EVEvent reply = EngineFixture.get().call(MethodConst.TIMEOUT_REFRESH, request -> { });
        // 102 is the same message type the inventory tests expect back from their successful
        // calls; an empty data-key iterator shows that the refresh carries no payload.
        assertEquals(102, reply.getMessageType());
        assertFalse(reply.getDataKeys().hasNext());
    }

    @Test
    void unknownModuleAndHandlerAreRefused() throws Exception {
        // Opens a session as user "router"; leaving the block closes it.
        try (SessionClient client = SessionClient.connect("router", "pw")) {
            // The USER module exists but has no handler of this name, and that case is answered
            // with error code 5, unlike the 4 below for an unknown module name.
            EVEvent noHandler = client.call(new EventLocation(SpringFactoryEve.SERVER_NAME, Module.USER.getName(), "renameEveryone"),
                    request -> { });
            assertEquals(5, noHandler.getInt("errorCode"));
            EVEvent noModule = client.call(new EventLocation(SpringFactoryEve.SERVER_NAME, "Weather", "getForecast"), request -> { });
            assertEquals(4, noModule.getInt("errorCode"));
        }
    }

    @Test
    void handlerMarkedWithTheSdkAnnotationIsRouted() throws Exception {
        // The setup module marks its handlers with the SDK's annotation.
        try (SessionClient client = SessionClient.connect("router", "pw")) {
            // The request is empty; the setup module answers with its FOB point list.
            EVEvent reply = client.call(new EventLocation(SpringFactoryEve.SERVER_NAME, SetupModule.MODULE_NAME,
                    SetupModule.METHOD_GET_FOB_POINT_LIST), request -> { });
            // The server's error message is passed as the assertion message, so a failure shows
            // the server's reason.
            assertFalse(reply.isMessageException(), reply.getErrorMessage());
            List<FobPointFpo> points = reply.getList(KeyConst.FOB_POINT_LIST, FobPointFpo.class);
            // The seeded point named "N/A" is present in the database, so finding it shows that
            // the handler answered with the stored list and not an empty one.
            assertTrue(points.stream().anyMatch(point -> "N/A".equals(point.getName())), points.toString());
        }
    }
}
