/*
 * Checks the Dropbox authorisation calls and the per-module association flags. Authorisation is
 * expected to fail and to leave neither the access token property nor the integrated property in
 * sysproperties. Associations are saved as a map of module name to flag, then read back both as a
 * map and one module at a time, and are checked against their pluginproperty rows.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.integration.dropbox.DropboxConnection;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Dropbox link and the modules whose documents go to Dropbox (jobs 7.18 and 12.7) through
 * DropboxModule. Dropbox cannot be reached from here: its connection records each request and
 * refuses it.
 */
class DropboxModuleTest {

    @Test
    void authorisationIsAskedOfDropboxAndNothingIsStoredWhenRefused() throws Exception {
        // Asking for the authorise URL fails outright.
        assertTrue(call(MethodConst.GET_DROPBOX_AUTHORIZE_URL, request -> { }).isMessageException());
        String code = unique("code");
        EVEvent reply = call(MethodConst.CREATE_DROPBOX_ACCESS_TOKEN, request -> request.add(KeyConst.AUTH_CODE, code));
        assertTrue(reply.getErrorMessage().contains("Dropbox is not available"), reply.getErrorMessage());
        // The refused request still reached the connection, which recorded it as "token " followed
        // by the code.
        assertTrue(DropboxConnection.getRequests().contains("token " + code));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM sysproperties WHERE sysKey IN (?, ?)",
                SystemPropertyConst.DROPBOX_ACCESS_TOKEN.getName(), SystemPropertyConst.DROPBOX_INTEGRATED.getName()));
        // checkIntegrated reports false because no integrated property was written.
        assertFalse(DropboxModule.checkIntegrated());
    }

    @Test
    void moduleAssociationsAreSavedAndChanged() throws Exception {
        String sales = Module.SO.getName();
        String purchasing = Module.PO.getName();
        // One save carries two modules: sales on and purchasing off.
        save(Map.of(sales, true, purchasing, false));
        Map<String, Boolean> stored = ok(MethodConst.GET_DROPBOX_MODULE_ASSOCIATIONS, request -> { })
                .getMap(DropboxModule.KEY_MODULE_ASSOCIATIONS, String.class, Boolean.class);
        assertEquals(Boolean.TRUE, stored.get(sales));
        assertEquals(Boolean.FALSE, stored.get(purchasing));
        assertTrue(association(sales));

        // a second save changes the module's row rather than adding one
        save(Map.of(sales, false));
        assertFalse(association(sales));
        // After two saves, sales still has exactly one row.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM pluginproperty WHERE plugin = 'Dropbox' AND dataKey = ?", sales));
        // A module that was never saved reads as false.
        assertFalse(association(unique("No such module ")));
    }

    /**
     * The immutable Map.of argument is copied into a HashMap before addMap is called.
     */
    private static void save(Map<String, Boolean> associations) throws Exception {
        ok(MethodConst.SAVE_DROPBOX_MODULE_ASSOCIATION,
                request -> request.addMap(DropboxModule.KEY_MODULE_ASSOCIATIONS, new HashMap<>(associations)));
    }

    /**
     * Reads one module's flag by name under KeyConst.MODULE_NAME.
     */
    private static boolean association(String moduleName) throws Exception {
        return ok(MethodConst.GET_DROPBOX_MODULE_ASSOCIATION, request -> request.add(KeyConst.MODULE_NAME, moduleName))
                .getBoolean(DropboxModule.KEY_MODULE_ASSOCIATION);
    }
}
