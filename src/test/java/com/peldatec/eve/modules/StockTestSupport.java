/*
 * Sends module requests to the engine fixture as user id 1 ("admin") and reads stored rows
 * straight from its database. Every request passes through call, which attaches new credentials
 * before the caller's fill runs; client wraps that same path in an EVEManager proxy for
 * client-side helpers. The new* builders create parts, products, part trackings, locations and
 * tags under names from unique, and rows, row, longValue and number read back what the engine
 * stored.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.tracking.PartTrackingImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Requests of the part, product and inventory tests, sent as the desktop client sends them (its
 * socket requests carry the user's credentials object, from which the modules take the session's
 * user), and reads of the stored rows.
 */
final class StockTestSupport {

    /** Starting locations of a new company database, both in location group 1 (Main). */
    static final int STOCK = 1;
    static final int RECEIVING = 2;

    /**
     * Shared by all callers of unique; the increment keeps two names made in the same millisecond
     * apart.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private StockTestSupport() {
    }

    /** A name no other test uses. */
    static String unique(String prefix) {
        // Millisecond clock reduced modulo 100000000 and written in base 36, then the counter:
        // prefix Bolt, remainder 35 and counter 1 give Bolt-z1.
        return prefix + "-" + Long.toString(System.currentTimeMillis() % 100000000L, 36) + SEQUENCE.incrementAndGet();
    }

    static EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        // Credentials are added before fill runs, so fill sees them and may replace them.
        return EngineFixture.get().call(method, request -> {
            UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
            credentials.setUserId(1);
            request.addObject(UserCredentials.KEY_USER_CREDS, credentials);
            fill.accept(request);
        });
    }

    /** Sends the request and fails the test on an error reply. */
    static EVEvent ok(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        EVEvent reply = call(method, fill);
        // The supplier builds the message only when the assertion fails.
        assertFalse(reply.isMessageException(), () -> method + ": " + reply.getErrorMessage());
        return reply;
    }

    /**
     * The client's connection as the client-side helpers (InvBusinessLogic ...) use it: each
     * request they build and send goes to the engine through {@link #call}.
     */
    static EVEManager client() {
        // Pairs each request made by createRequest with its method until sendAndWait takes it;
        // identity keys keep distinct request objects apart even when they compare equal.
        Map<EVEvent, MethodConst> methods = new java.util.IdentityHashMap<>();
        UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
        credentials.setUserId(1);
        // Only the method names in the switch are answered; any other EVEManager call throws
        // UnsupportedOperationException.
        return (EVEManager) Proxy.newProxyInstance(EVEManager.class.getClassLoader(), new Class<?>[]{EVEManager.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "createRequest" -> {
                        EVEvent request = new EVEventImpl();
                        methods.put(request, (MethodConst) args[0]);
                        yield request;
                    }
                    case "sendAndWait" -> {
                        EVEvent sent = (EVEvent) args[0];
                        // Removing the entry drops the request once sent. Its payload is copied
                        // into a new request built by call, so the engine gets the credentials
                        // call attaches; a request not made by createRequest finds no method and
                        // passes null on.
                        yield call(methods.remove(sent), request -> request.getData().putAll(sent.getData()));
                    }
                    // The same credentials object is returned every time, with user id 1 as in
                    // call.
                    case "getUserCredentials" -> credentials;
                    // hashCode and equals answer by identity, so the proxy behaves as a plain
                    // object in maps and sets.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /** Saves a new part of the type in Each with the given part tracking, as the part screen does. */
    static PartFpo newPart(String prefix, PartTypeConst type, PartTracking... tracking) throws InterruptedException {
        PartFpo part = new PartFpo();
        part.setNum(unique(prefix));
        part.setDescription(prefix + " part");
        part.setTypeId(type.getId());
        part.setUomId(1);
        part.setDefaultPoItemTypeId(POItemTypeConst.PURCHASE.getId());
        // Weight and size units come from LogicShipping's defaults.
        part.setWeightUomId(LogicShipping.getWeightUomId());
        part.setSizeUomId(LogicShipping.getSizeUomId());
        // The varargs are copied into an ArrayList, the list type the request carries; no tracking
        // gives an empty list.
        ArrayList<PartTracking> trackingList = new ArrayList<>(List.of(tracking));
        // The reply's part is returned because it carries the id assigned on save.
        return ok(MethodConst.SAVE_PART, request -> {
            request.addObject(KeyConst.PART, part);
            request.addObject(KeyConst.PART_TRACKING_LIST, trackingList);
        }).getObject(KeyConst.PART, PartFpo.class);
    }

    /** Saves a new product of the part, numbered as the part, with the price, as the product screen does. */
    static ProductFpo newProduct(PartFpo part, double price) throws InterruptedException {
        ProductFpo product = new ProductFpo();
        product.setId(-1);
        product.setNum(part.getNum());
        product.setDescription(part.getDescription());
        product.setUomId(part.getUomId());
        product.setPrice(new Money(price));
        return ok(MethodConst.UPDATE_PRODUCT, request -> {
            request.addObject(ProductModule.KEY_PRODUCT, product);
            request.add(ProductModule.KEY_PART_ID, part.getId());
        }).getObject(ProductModule.KEY_PRODUCT, ProductFpo.class);
    }

    /**
     * Adds a part tracking of the type to those set up for all parts (the setup screen sends the
     * whole list) and returns it as stored.
     */
    static PartTracking newTracking(PartTrackingTypeConst type) throws InterruptedException {
        // Current trackings are read first and the new one appended, since the save takes the
        // whole list.
        List<PartTracking> trackingList = new ArrayList<>(ok(MethodConst.GET_PART_TRACKING, request -> { })
                .getList(KeyConst.PART_TRACKING_LIST, PartTracking.class));
        PartTrackingImpl tracking = new PartTrackingImpl();
        tracking.setName(unique(type.getName()));
        // Abbreviation is the nanosecond clock modulo 100000000 in base 36, so at most six
        // characters.
        tracking.setAbbr(Long.toString(System.nanoTime() % 100000000L, 36));
        tracking.setTrackingType(type);
        trackingList.add(tracking);
        ok(MethodConst.SAVE_PART_TRACKING, request -> request.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>(trackingList)));
        // The list is read again to return the tracking with its stored id, matched by its unique
        // name.
        return ok(MethodConst.GET_PART_TRACKING, request -> { }).getList(KeyConst.PART_TRACKING_LIST, PartTracking.class)
                .stream().filter(saved -> saved.getName().equals(tracking.getName())).findFirst().orElseThrow();
    }

    /**
     * Saves a new location of the type in location group 1 with its location tag, numbered with
     * the next tag number as the location screen does, and returns its id.
     */
    static int newLocation(String prefix, LocationTypeConst type, boolean countedAsAvailable, boolean pickable) throws Exception {
        LocationFpo location = new LocationFpo();
        location.setName(unique(prefix));
        location.setDescription(prefix);
        location.setTypeId(type.getId());
        location.setLocationGroupId(1);
        location.setActiveFlag(true);
        // Every new location is receivable; countedAsAvailable and pickable come from the caller.
        location.setReceivable(true);
        location.setPickable(pickable);
        location.setCountedAsAvailable(countedAsAvailable);
        TagImpl locationTag = new TagImpl();
        locationTag.setTypeID(TagTypeConst.LOCATION.getId());
        // The tag number is fetched before the save so the location tag goes in with the update.
        locationTag.setNum(ok(MethodConst.GET_NEXT_INVENTORY_TAG_NUM, request -> { }).getLong(InventoryModule.KEY_TAG_NUM));
        ok(MethodConst.UPDATE_LOCATION_ITEM, request -> {
            request.addObject(LocationModule.KEY_LOCATION, location);
            request.addObject(LocationModule.KEY_TAG, locationTag);
        });
        // The save's reply is not used, so the id is looked up by the unique name and narrowed
        // from long to int.
        return (int) longValue("SELECT id FROM location WHERE name = ?", location.getName());
    }

    /** A location as the client's location list holds it. */
    static Location location(int id) throws Exception {
        // If no row has the id, row returns null and the lookup below throws NullPointerException;
        // numeric columns go through Number whatever type the driver returns.
        Map<String, Object> row = row("SELECT name, locationGroupId, typeId FROM location WHERE id = ?", id);
        LocationImpl location = new LocationImpl();
        location.setLocationID(id);
        location.setName((String) row.get("name"));
        location.setLocationGroupID(((Number) row.get("locationGroupId")).intValue());
        location.setTypeID(((Number) row.get("typeId")).intValue());
        return location;
    }

    /** A new tag of the part in the location, as the add-inventory wizard starts it. */
    static TagImpl newTag(int partId, int locationId) throws Exception {
        TagImpl tag = new TagImpl();
        tag.setPartID(partId);
        tag.setLocation(location(locationId));
        return tag;
    }

    /** Adds stock of an untracked part as a new tag, as the add-inventory wizard sends it. */
    static EVEvent addInventory(int partId, int locationId, int qty, double totalCost) throws Exception {
        // Null serials means the request carries no Serial List entry.
        return addInventory(newTag(partId, locationId), qty, totalCost, null);
    }

    /** Adds stock on the tag, with its serial numbers if any, as the add-inventory wizard sends it. */
    static EVEvent addInventory(Tag tag, int qty, double totalCost, ArrayList<SerialBox> serials) throws Exception {
        return call(MethodConst.ADD_INVENTORY_TAG, request -> {
            // Keys here are literal strings as the wizard sends them, not module constants.
            request.addObject("Tag", tag);
            request.add("Quantity", new Quantity(qty));
            request.add("Part Cost Value", new Money(totalCost));
            // The action date is the current time.
            request.add("ActionDate", new Date());
            request.add("CustomerID", -1);
            request.add("qbClassID", -1);
            if (serials != null) {
                request.addObject("Serial List", serials);
            }
        });
    }

    static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        // Each call builds a new data source from the fixture's settings and opens one connection,
        // closed with the statement by try-with-resources; StoredRows keeps its data source
        // instead.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(
                EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters count from 1, so params[i] binds to index i + 1.
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // Keys are column labels, so an AS alias becomes the key; LinkedHashMap keeps
                    // the select order, which longValue relies on.
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        row.put(result.getMetaData().getColumnLabel(i), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    static Map<String, Object> row(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = rows(sql, params);
        // Null, not an exception, when nothing matches.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The single value of the first row, e.g. an id or a count. */
    static long longValue(String sql, Object... params) throws Exception {
        // Throws NullPointerException when nothing matches; the first column comes from the map's
        // insertion order and any Number type is widened to long.
        return ((Number) row(sql, params).values().iterator().next()).longValue();
    }

    /** A stored decimal as a double, e.g. 2.5 for 2.500000000; 0 for null. */
    static double number(Object value) {
        // The cast expects a DECIMAL column; any other non-null type throws ClassCastException.
        return value == null ? 0 : ((BigDecimal) value).doubleValue();
    }
}
