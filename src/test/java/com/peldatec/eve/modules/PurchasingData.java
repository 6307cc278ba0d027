/*
 * Static helpers for the purchasing, receiving and manufacturing tests, built on one request path.
 * Every engine call goes through call, which adds administrator credentials with user id 1 after
 * the caller's fields. ok then fails the test on an error reply and hands a good reply back for
 * chaining. The save helpers return the stored copy from the reply, and its id is what vendorPart,
 * costRule, poLine and bom read, so parts must be saved before those builders use them. client()
 * lets the client's own PO classes send their requests through that same call, and value, sum and
 * intValue read stored rows through one DataSource built on first use.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.VendorCostRuleImpl;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.fbo.impl.wo.BOMImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * What the purchasing, receiving and manufacturing tests share: requests sent as the logged-in
 * administrator, records made through the handlers and client classes the client uses (parts,
 * vendors, purchase orders, bills of materials), and plain reads of stored rows.
 */
final class PurchasingData {

    /** The Stock location of a new company database. */
    static final int STOCK = 1;

    /**
     * One pool for the whole test run, made by db on first use and reused by every read after
     * that.
     */
    private static DataSource dataSource;

    /**
     * Only static helpers, so no instances are made.
     */
    private PurchasingData() {
    }

    /** A unique name for a record of one test run. */
    static String unique(String prefix) {
        // The nanosecond clock is written in base 36 to keep names short: a reading of 1295 with
        // prefix "W" gives "W-zz".
        return prefix + "-" + Long.toString(System.nanoTime(), 36);
    }

    /**
     * Sends a request as the administrator, with the credentials object that the client's
     * connection puts into every request it sends (the session's user is taken from it).
     */
    static EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        // A new credentials object is made for each request, and only its user id is set here, to
        // 1.
        UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
        credentials.setUserId(1);
        // The caller's fields go in first and the credentials last, so every request carries them
        // whatever the filler added.
        return EngineFixture.get().call(method, r -> {
            fill.accept(r);
            r.addObject(UserCredentials.KEY_USER_CREDS, credentials);
        });
    }

    static EVEvent ok(EVEvent reply) {
        // The failure message is built only when the assertion fails, and a good reply comes back
        // unchanged so calls nest as ok(call(...)).
        assertFalse(reply.isMessageException(), () -> "error reply: " + reply.getErrorMessage());
        return reply;
    }

    /** Saves a part of the given type in Each, as the part screen does. */
    static PartFpo part(String num, PartTypeConst type, Money stdCost) throws Exception {
        PartFpo part = new PartFpo();
        part.setNum(num);
        part.setDescription(num + " description");
        part.setTypeId(type.getId());
        part.setUomId(1);
        part.setStdCost(stdCost);
        part.setDefaultPoItemTypeId(POItemTypeConst.PURCHASE.getId());
        // Weight and size units come from the shipping logic, so the part carries the same units
        // the shipping code reads.
        part.setWeightUomId(LogicShipping.getWeightUomId());
        part.setSizeUomId(LogicShipping.getSizeUomId());
        EVEvent reply = ok(call(MethodConst.SAVE_PART, r -> {
            r.addObject(KeyConst.PART, part);
            // The save request carries an empty tracking list, so the part is saved with no
            // tracking.
            r.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>());
        }));
        // The part read from the reply is returned, not the one sent, because it carries the id
        // the save assigned.
        return reply.getObject(KeyConst.PART, PartFpo.class);
    }

    /** Saves an active vendor with a main office address, as the vendor screen does. */
    static VendorFpo vendor(String name) throws Exception {
        // Saves the vendor with no vendor parts and no cost rules.
        return vendor(name, new ArrayList<>(), new ArrayList<>());
    }

    /** Saves an active vendor with a main office address and the given parts and cost rules. */
    static VendorFpo vendor(String name, ArrayList<VendorPartHelper> parts, ArrayList<VendorCostRule> rules) throws Exception {
        VendorFpo vendor = new VendorFpo();
        vendor.setName(name);
        // Payment terms, carrier and currency all use id 1, and the currency rate is 1.0.
        vendor.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        vendor.setDefaultPaymentTermsId(1);
        vendor.setDefaultCarrierId(1);
        vendor.setCurrencyId(1);
        vendor.setCurrencyRate(1.0);
        ArrayList<AddressFpo> addresses = new ArrayList<>();
        // The only address is a main office that carries the vendor's own name.
        addresses.add(address(name, AddressTypeConst.MAIN_OFFICE, "1 Main St"));
        EVEvent reply = ok(call(MethodConst.UPDATE_VENDOR_ITEM, r -> {
            r.addObject(VendorModule.KEY_VENDOR, vendor);
            r.addObject(KeyConst.ADDRESS, addresses);
            r.addObject(VendorModule.KEY_PART_LIST, parts);
            r.addObject(VendorModule.KEY_VENDOR_COST_RULES, rules);
        }));
        // The vendor read from the reply is returned, with the id it was stored under.
        return reply.getObject(VendorModule.KEY_VENDOR, VendorFpo.class);
    }

    /** A vendor's part as the vendor screen lists it: the vendor's number and last cost, in Each. */
    static VendorPartHelper vendorPart(PartFpo part, double lastCost, boolean isDefault) {
        // Only the part id is set in the constructor. The vendor's number is the part number with
        // "V-" in front, so part "B1" gives "V-B1", and the minimum order quantity is one.
        VendorPartHelper vendorPart = new VendorPartHelper(0, 0, part.getId());
        vendorPart.setVendorPartNum("V-" + part.getNum());
        vendorPart.setLastCost(new Money(lastCost));
        vendorPart.setUomId(1);
        vendorPart.setQtyMin(Quantity.ONE);
        vendorPart.setDefaultFlag(isDefault);
        return vendorPart;
    }

    /** A vendor's price for a quantity of a part and more. */
    static VendorCostRule costRule(String name, PartFpo part, int qty, double unitCost) {
        // No vendor is set on the rule itself. It reaches a vendor through the rule list passed to
        // vendor(name, parts, rules).
        VendorCostRuleImpl rule = new VendorCostRuleImpl();
        rule.setName(name);
        rule.setPartId(part.getId());
        rule.setQty(new Quantity(qty));
        rule.setUnitCost(new Money(unitCost));
        return rule;
    }

    /**
     * A new purchase order as the client's PO class starts it: the next number, the vendor's
     * terms, remit address and currency, the company's ship-to address.
     */
    static PO newPo(EVEManager client, VendorFpo vendor) throws Exception {
        // The PO is built on the given client, so any request it sends itself goes through that
        // connection; pass one made by client().
        PO po = new PO(client, false);
        // The number is fetched with a next-number request of type "PO" before the vendor is set.
        po.getPoFpo().setNum(ok(call(MethodConst.GET_NEXT_PO_NUMBER, r -> r.add(KeyConst.TYPE, "PO"))).getString(KeyConst.ORDER_NUM));
        po.setVendorIdOnClientPo(vendor.getId());
        return po;
    }

    /** Adds a purchase line of a part, as the PO screen does. */
    static POItem poLine(PO po, PartFpo part, int qty, double unitCost) {
        // The line is built against its PO but added to it only at the end, once its totals are
        // worked out.
        POItem item = new POItem(po);
        item.setPartFpo(part);
        item.getPoItemFPO().setPartId(part.getId());
        item.setPartNum(part.getNum());
        item.getPoItemFPO().setDescription(part.getDescription());
        item.getPoItemFPO().setTypeId(POItemTypeConst.PURCHASE.getId());
        item.getPoItemFPO().setUnitCost(new Money(unitCost));
        item.setQuantity(new Quantity(qty));
        // Totals are recalculated after both unit cost and quantity are set; an earlier call would
        // leave them on the old values.
        item.recalculateTotals();
        // Every line is scheduled for the moment it is built.
        item.getPoItemFPO().setDateScheduledFulfillment(new Date());
        po.addItem(item);
        return item;
    }

    /** Issues a purchase order of the given lines: part, quantity (int), unit cost (double) ... */
    static PO issuedPo(EVEManager client, VendorFpo vendor, Object... lines) throws Exception {
        PO po = newPo(client, vendor);
        // Arguments are read in threes, so issuedPo(client, v, bolt, 10, 2.5, nut, 4, 0.75) makes
        // two lines. The casts need an Integer quantity and a Double cost: a cost written as 3
        // instead of 3.0 throws ClassCastException. A count that is not a multiple of three runs
        // past the end of the array.
        for (int i = 0; i < lines.length; i += 3) {
            poLine(po, (PartFpo) lines[i], (Integer) lines[i + 1], (Double) lines[i + 2]);
        }
        // All lines are in place before the single save, which goes through the same client.
        PO.save(po, true, null, null, client);
        return po;
    }

    /** Receives a whole purchase order into the Stock location; returns the receipt id. */
    static int receiveWholePo(PO po) throws Exception {
        // The whole order is received in one request, into location group 1 and the Stock
        // location, and the reply's receipt id is returned.
        return ok(call(MethodConst.RECEIVE_ORDER, r -> {
            r.add(ReceivingModule.KEY_ORDER_ID, po.getID());
            r.add(ReceivingModule.KEY_ORDER_TYPE, OrderTypeConst.PO.getId());
            r.add(ReceivingModule.KEY_LOCATION_GROUP_ID, 1);
            r.add(ReceivingModule.KEY_LOCATION_ID, STOCK);
        })).getInt(ReceivingModule.KEY_RECEIPT_ID);
    }

    /**
     * A bill of materials as the BOM screen builds it: one finished good of the given part, then
     * one raw good per further pair of arguments (part, quantity), all in Each.
     */
    static BOM bom(String num, PartFpo finishedGood, Object... rawGoods) {
        BOM bom = new BOMImpl();
        bom.setNum(num);
        bom.setDescription(num + " description");
        bom.setAutoCreateType(BOMAutoCreateTypeConst.NEVER);
        // The finished good gets id -1 and a quantity of one.
        bom.getItems().add(bomItem(BOMItemTypeConst.FINISHED_GOOD, finishedGood, Quantity.ONE, -1));
        // Raw goods are read in pairs and numbered by -2 - i/2: the pair at i = 0 gets -2 and the
        // pair at i = 2 gets -3. Each item of the new BOM therefore has its own negative id. The
        // casts need a PartFpo and an Integer.
        for (int i = 0; i < rawGoods.length; i += 2) {
            bom.getItems().add(bomItem(BOMItemTypeConst.RAW_GOOD, (PartFpo) rawGoods[i],
                    new Quantity((Integer) rawGoods[i + 1]), -2 - i / 2));
        }
        return bom;
    }

    static BOMItem bomItem(BOMItemTypeConst type, PartFpo part, Quantity qty, int id) {
        // Each item uses unit of measure 1 and takes its description from the part.
        BOMItem item = new BOMItemImpl();
        item.setID(id);
        item.setType(type);
        item.setPartId(part.getId());
        item.setDescription(part.getDescription());
        item.setQty(qty);
        item.setUOM(UOMUtil.getUom(1, false));
        return item;
    }

    /** Saves a bill of materials through the BOM handler and returns it as stored. */
    static BOM saveBom(BOM bom) throws Exception {
        EVEvent reply = ok(call(MethodConst.SAVE_BOM, r -> {
            r.addObject(KeyConst.BOM, bom);
            // The reload flag is sent with the BOM, and the BOM read back from the reply is
            // returned, not the one sent.
            r.add(BOMModule.KEY_RELOAD_BOM, true);
        }));
        return reply.getObject(KeyConst.BOM, BOM.class);
    }

    static AddressFpo address(String name, AddressTypeConst type, String street) {
        AddressFpo address = new AddressFpo();
        address.setName(name);
        address.setType(type);
        address.setStreet(street);
        // City, zip and country id are the same fixed values for every address, and each address
        // is flagged as default.
        address.setCity("Springfield");
        address.setZip("84000");
        address.setCountryId(2);
        address.setDefaultFlag(true);
        return address;
    }

    /**
     * A client connection that hands each request it sends to the engine fixture, so the client's
     * own classes (PO, POItem ...) build the requests and read the replies.
     */
    static EVEManager client() {
        // Requests are matched by object identity rather than equals, so each sent request finds
        // the method it was created for. The map is synchronized so that use from several threads
        // keeps it consistent.
        Map<EVEvent, MethodConst> methods = Collections.synchronizedMap(new IdentityHashMap<>());
        UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
        return (EVEManager) Proxy.newProxyInstance(EVEManager.class.getClassLoader(), new Class<?>[] {EVEManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "createRequest":
                            EVEvent request = new EVEventImpl();
                            // createRequest records the requested method against a new, empty
                            // request.
                            methods.put(request, (MethodConst) args[0]);
                            return request;
                        case "sendAndWait":
                            EVEvent sent = (EVEvent) args[0];
                            // The entry is removed on sending, so it is used once. The request's
                            // data is copied into a fresh call, which adds the id-1 credentials,
                            // and the engine's reply goes back to the client class unchanged.
                            return call(methods.remove(sent), r -> r.getData().putAll(sent.getData()));
                        case "getUserCredentials":
                            // These credentials have the name "admin" but no user id set; the
                            // requests still go out with the credentials added by call.
                            return credentials;
                        case "hashCode":
                            // Identity-based hashCode and equals let the proxy serve as a map key
                            // and be compared.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            // Any other client method fails at once and names itself, so a client
                            // class that needs more of the connection stops here.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** A number the query finds, 0 when it finds none. */
    static double sum(String sql, Object... params) throws Exception {
        Object found = value(sql, params);
        // No row, or an SQL NULL such as SUM over no rows, gives 0; any numeric type is widened to
        // double.
        return found == null ? 0 : ((Number) found).doubleValue();
    }

    static int intValue(String sql, Object... params) throws Exception {
        // A row with a non-null value is needed; otherwise the null reaches the cast and the call
        // and throws NullPointerException.
        return ((Number) value(sql, params)).intValue();
    }

    static synchronized DataSource db() {
        // The pool is built from the fixture's database settings the first time only, and the
        // method is synchronized so concurrent first calls still build just one.
        if (dataSource == null) {
            dataSource = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings());
        }
        return dataSource;
    }

    /** The first column of the first row of a query, or null when it finds no row. */
    static Object value(String sql, Object... params) throws Exception {
        try (Connection connection = db().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Parameters bind in order to 1-based placeholders: value("... WHERE a = ? AND b = ?",
            // 5, "x") binds 5 to the first and "x" to the second.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first row is read. The connection, statement and result set are closed
                // by the try blocks, even when the query throws.
                return rows.next() ? rows.getObject(1) : null;
            }
        }
    }
}
