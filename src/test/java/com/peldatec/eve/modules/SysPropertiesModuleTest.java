/*
 * Exercises the property module through the engine fixture and checks results in replies, in the
 * sysproperties, userproperties and guiproperty tables through SessionClient.rows, and in the
 * JVM's System properties. Keys carry a class-wide nanosecond TAG and a per-test prefix, so rows
 * from earlier runs and other tests don't clash. Most requests go through the local call, which
 * does not check for errors; the window test instead logs in a SessionClient as a newly saved
 * user, and the concurrency test calls LogicSysProperties directly from four threads.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.Keys;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * System, user and window properties: stored values, counters handed out by increment, the
 * property records clients edit, and the mirror of system values in the JVM's properties.
 */
class SysPropertiesModuleTest {

    /**
     * Static, so all tests of a run share one suffix and differ only by key prefix.
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void propertyIsSetReadAndCounted() throws Exception {
        String key = "NextCountNum" + TAG;
        assertFalse(call(MethodConst.SET_PROPERTY, request -> {
            request.add(SysPropertiesModule.KEY_KEY, key);
            request.add(SysPropertiesModule.KEY_VALUE, "CC-0099");
        }).isMessageException());
        assertEquals("CC-0099", call(MethodConst.GET_PROPERTY, request -> request.add(SysPropertiesModule.KEY_KEY, key))
                .getString(SysPropertiesModule.KEY_VALUE));
        // The stored value is mirrored into System properties under the same key.
        assertEquals("CC-0099", System.getProperty(key));

        // Each increment hands out the stored value and keeps the next one.
        assertEquals("CC-0099", call(MethodConst.GET_INC_PROPERTY, request -> request.add(SysPropertiesModule.KEY_KEY, key))
                .getString(SysPropertiesModule.KEY_VALUE));
        // CC-0099 becomes CC-0100: the numeric tail is incremented with its prefix and zero
        // padding kept.
        assertEquals("CC-0100", storedValue(key));

        // Plain increment of an unknown key returns no value and creates no row.
        EVEvent unknown = call(MethodConst.GET_INC_PROPERTY, request -> request.add(SysPropertiesModule.KEY_KEY, "Missing" + TAG));
        assertFalse(unknown.contains(SysPropertiesModule.KEY_VALUE));
        assertTrue(SessionClient.rows("SELECT 1 FROM sysproperties WHERE sysKey = ?", "Missing" + TAG).isEmpty());

        String counter = "Counter" + TAG;
        // The not-null variant starts a missing counter: it hands out 1 and stores 2.
        assertEquals("1", call(MethodConst.GET_INC_PROPERTY_NOT_NULL, request -> request.add(SysPropertiesModule.KEY_KEY, counter))
                .getString(SysPropertiesModule.KEY_VALUE));
        assertEquals("2", storedValue(counter));

        // The missing key is left out of the returned map rather than mapped to null.
        EVEvent both = call(MethodConst.GET_PROPERTIES,
                request -> request.add(SysPropertiesModule.KEY_LIST, new String[] {key, counter, "Missing" + TAG}));
        assertEquals(Map.of(key, "CC-0100", counter, "2"),
                both.getMap(SysPropertiesModule.KEY_PROPERTY_LIST, String.class, String.class));
    }

    @Test
    void concurrentIncrementsHandOutDistinctValues() throws Exception {
        String key = "Parallel" + TAG;
        call(MethodConst.SET_PROPERTY, request -> {
            request.add(SysPropertiesModule.KEY_KEY, key);
            request.add(SysPropertiesModule.KEY_VALUE, "100");
        });
        // The logic instance comes from the module pool entry named Property, so request handling
        // is bypassed.
        LogicSysProperties logic = EngineFixture.get().getEngine().getModulePool().get("Property").getInstance(LogicSysProperties.class);
        Set<String> values = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // 100 increments on 4 threads from a start of 100: 100 distinct values means no two calls
        // read the same stored value, and the stored value ends at 200.
        for (int i = 0; i < 100; i++) {
            pool.submit(() -> values.add(logic.getIncProperty(key)));
        }
        pool.shutdown();
        // Waits at most a minute; a timeout fails the test.
        assertTrue(pool.awaitTermination(1, TimeUnit.MINUTES));
        assertEquals(100, values.size());
        assertEquals("200", storedValue(key));
    }

    @Test
    void emptyValueIsRefusedBySetAndDeletesInSetProperties() throws Exception {
        EVEvent refused = call(MethodConst.SET_PROPERTY, request -> {
            request.add(SysPropertiesModule.KEY_KEY, "Empty" + TAG);
            request.add(SysPropertiesModule.KEY_VALUE, "");
        });
        // SET_PROPERTY refuses an empty value and stores nothing.
        assertTrue(refused.isMessageException());
        assertTrue(SessionClient.rows("SELECT 1 FROM sysproperties WHERE sysKey = ?", "Empty" + TAG).isEmpty());

        String first = "First" + TAG;
        String second = "Second" + TAG;
        // The read and write flags apply to every property in the map.
        call(MethodConst.SET_PROPERTIES, request -> {
            request.addObject(SysPropertiesModule.KEY_PROPERTY_LIST, new HashMap<>(Map.of(first, "one", second, "two")));
            request.add(SysPropertiesModule.KEY_READABLE, false);
            request.add(SysPropertiesModule.KEY_WRITABLE, true);
        });
        // ORDER BY fixes the list order; the flags must come back as Boolean for the maps to
        // match.
        assertEquals(List.of(Map.of("sysKey", first, "sysValue", "one", "readAllowed", false, "writeAllowed", true),
                        Map.of("sysKey", second, "sysValue", "two", "readAllowed", false, "writeAllowed", true)),
                SessionClient.rows("SELECT sysKey, sysValue, readAllowed, writeAllowed FROM sysproperties WHERE sysKey IN (?, ?) ORDER BY sysKey",
                        first, second));

        // Unlike SET_PROPERTY, an empty value here deletes the stored key, and keys left out of
        // the map stay untouched.
        call(MethodConst.SET_PROPERTIES, request ->
                request.addObject(SysPropertiesModule.KEY_PROPERTY_LIST, new HashMap<>(Map.of(first, ""))));
        assertTrue(SessionClient.rows("SELECT 1 FROM sysproperties WHERE sysKey = ?", first).isEmpty());
        assertEquals("two", storedValue(second));
    }

    @Test
    void userPropertiesArePerUserAndCategory() throws Exception {
        // A new user per run, so the row count below counts only this test's properties.
        SysUserFpo user = UserModuleTest.saveUser("prop" + TAG, "Pat", "pw", true, List.of(), List.of());
        setUserProperties(user.getId(), 5, Map.of("width", "800", "height", "600"));
        // The same key in another category is a separate row.
        setUserProperties(user.getId(), 6, Map.of("width", "1024"));
        // An empty value leaves the stored one.
        setUserProperties(user.getId(), 5, Map.of("width", ""));

        EVEvent reply = call(MethodConst.GET_USERPROPERTIES, request -> {
            request.add(SysPropertiesModule.KEY_CATEGORY_ID, 5);
            request.add(SysPropertiesModule.KEY_USER_ID, user.getId());
        });
        assertEquals(Map.of("width", "800", "height", "600"),
                reply.getMap(SysPropertiesModule.KEY_PROPERTY_LIST, String.class, String.class));
        // Three rows: width and height in category 5 and width in category 6; the empty-value call
        // added none.
        assertEquals(3, SessionClient.rows("SELECT 1 FROM userproperties WHERE userId = ?", user.getId()).size());
    }

    @Test
    void propertyRecordsAreListedEditedAndDeleted() throws Exception {
        String key = "Record" + TAG;
        call(MethodConst.SET_PROPERTIES, request -> request.addObject(SysPropertiesModule.KEY_PROPERTY_LIST,
                new HashMap<>(Map.of(key + "A", "alpha", key + "B", "beta"))));
        @SuppressWarnings("unchecked")
        List<Object[]> rows = (List<Object[]>) call(MethodConst.GET_SYSPROPERTIES_LIST, request -> {
            request.add(SysPropertiesModule.KEY_KEY, key);
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 10);
        }).getTable(KeyConst.SEARCH_RESULTS);
        assertEquals(List.of(key + "A", key + "B"), rows.stream().map(row -> row[0]).toList());
        int id = (Integer) rows.get(0)[2];

        SysPropertyFpo record = call(MethodConst.GET_SYSPROPERTIES_DETAILS,
                request -> request.add(SysPropertiesModule.KEY_SYSPROPERTIES_ID, id))
                .getObject(SysPropertiesModule.KEY_SYSPROPERTIES, SysPropertyFpo.class);
        assertEquals("alpha", record.getSysValue());

        // Changing the value updates both the table and the System property mirror.
        record.setSysValue("gamma");
        assertFalse(call(MethodConst.UPDATE_SYSPROPERTIES_ITEM,
                request -> request.addObject(SysPropertiesModule.KEY_SYSPROPERTIES, record)).isMessageException());
        assertEquals("gamma", storedValue(key + "A"));
        assertEquals("gamma", System.getProperty(key + "A"));

        // Another record's key may not be taken.
        record.setSysKey(key + "B");
        assertTrue(call(MethodConst.UPDATE_SYSPROPERTIES_ITEM,
                request -> request.addObject(SysPropertiesModule.KEY_SYSPROPERTIES, record)).isMessageException());

        // Deleting by id also removes the System property mirror.
        call(MethodConst.DELETE_SYSPROPERTIES_ITEM, request -> request.add(SysPropertiesModule.KEY_SYSPROPERTIES_ID, id));
        assertTrue(SessionClient.rows("SELECT 1 FROM sysproperties WHERE id = ?", id).isEmpty());
        assertNull(System.getProperty(key + "A"));
    }

    @Test
    void windowPropertiesBelongToTheSessionUser() throws Exception {
        SysUserFpo user = UserModuleTest.saveUser("gui" + TAG, "Gus", "pw-gus", true, List.of(), List.of());
        Properties window = new Properties();
        window.setProperty("Part.split", "240");
        window.setProperty("Part.columns", "num,description");
        // Logged in as the new user: window properties are stored under the session's user, as the
        // row count for that user id shows.
        try (SessionClient client = SessionClient.connect(user.getUserName(), "pw-gus")) {
            client.login();
            client.call(MethodConst.SAVE_GUI_PROPERTIES, request -> request.addObject(KeyConst.GUI_PROPERTIES, window));
            assertEquals(window, client.call(MethodConst.LOAD_GUI_PROPERTIES, request -> { })
                    .getObject(KeyConst.GUI_PROPERTIES, Properties.class));
            // The whole Properties object is one row for the user, not one row per entry.
            assertEquals(1, SessionClient.rows("SELECT 1 FROM guiproperty WHERE userId = ?", user.getId()).size());

            client.call(MethodConst.DELETE_GUI_PROPERTIES, request -> request.add(KeyConst.USER_ID, user.getId()));
            assertTrue(SessionClient.rows("SELECT 1 FROM guiproperty WHERE userId = ?", user.getId()).isEmpty());
        }
    }

    @Test
    void keysAndDefaultsAreOffered() throws Exception {
        Keys keys = call(MethodConst.GET_PROPERTY_KEYS, request -> { }).getObject("KeyInfo", Keys.class);
        // The license key offered must equal the server's own property.
        assertEquals(ServerProperties.getProperty(PropertyConst.LICENSE_KEY), keys.getLicenseKey());

        EVEvent all = call(MethodConst.GET_ALL_SYSPROPERTIES, request -> { });
        assertTrue(all.getList(SysPropertiesModule.KEY_PROPERTY_NAME_LIST, String.class).contains("company.name"));
        // A format not stored in the company's properties is offered with its default.
        assertEquals(SystemPropertyConst.PROPERTY_SHORT_DATE.getDefaultValue(), all.getMap(SysPropertiesModule.KEY_PROPERTY_LIST,
                String.class, String.class).get(SystemPropertyConst.PROPERTY_SHORT_DATE.getName()));
    }

    private static void setUserProperties(int userId, int category, Map<String, String> properties) throws Exception {
        EVEvent reply = call(MethodConst.SET_USERPROPERTIES, request -> {
            // The map travels through addMap; an error reply fails the test with the server's
            // message.
            request.addMap(SysPropertiesModule.KEY_PROPERTY_LIST, properties);
            request.add(SysPropertiesModule.KEY_CATEGORY_ID, category);
            request.add(SysPropertiesModule.KEY_USER_ID, userId);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
    }

    private static String storedValue(String key) throws Exception {
        // Reads the table directly; get(0) throws when the key has no row.
        return (String) SessionClient.rows("SELECT sysValue FROM sysproperties WHERE sysKey = ?", key).get(0).get("sysValue");
    }

    private static EVEvent call(MethodConst method, java.util.function.Consumer<EVEvent> fill) throws Exception {
        // No error check here; tests assert on the reply themselves.
        return EngineFixture.get().call(method, fill);
    }
}
