/*
 * Builds the records the accounting tests need by sending the same requests the client sends, then
 * reads the stored rows back over plain JDBC. The builders chain together: product saves a part,
 * stocks it, then saves the product on it; shipSo takes a sales order through save, issue, pick,
 * pack and ship; issuedPo fills a purchase order on the client side and saves it. Customers and
 * products must exist before shipSo can use them. All row reads share one data source, created
 * lazily from the engine fixture's database settings.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

/**
 * The records the accounting tests start from (parts with stock, customers, vendors, a shipped
 * sales order, an issued purchase order), made through the requests the client sends, and plain
 * reads of the stored rows.
 */
final class AccountingData {

    /** The stock location of the seeded location group. */
    static final int STOCK = 1;

    /**
     * Counter that unique appends, so two calls in the same millisecond still give different
     * numbers; being atomic, it stays correct across threads.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    /**
     * Created on the first read by dataSource() and reused by every later read and insert.
     */
    private static DataSource dataSource;

    private AccountingData() {
    }

    /**
     * Keeps the last eight digits of the clock, then adds the counter. For example, millis
     * 1234567890123 with counter 5 and prefix "SO" give "SO-67890123-5". The time part separates
     * runs, and the counter separates calls within a run.
     */
    static String unique(String prefix) {
        return prefix + "-" + System.currentTimeMillis() % 100000000 + "-" + SEQUENCE.incrementAndGet();
    }

    /** Sends the request as the desktop client does: the user's credentials ride along. */
    static EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        // Delegates so that these fixtures and the stock tests send requests the same way.
        return StockTestSupport.call(method, fill);
    }

    static EVEvent ok(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        return StockTestSupport.ok(method, fill);
    }

    /** Stores a setting as the settings screen does. */
    static void setProperty(String key, String value) throws InterruptedException {
        ok(MethodConst.SET_PROPERTY, r -> {
            r.add(SysPropertiesModule.KEY_KEY, key);
            r.add(SysPropertiesModule.KEY_VALUE, value);
        });
    }

    /**
     * Saves a new inventory part whose number doubles as its description stem, with unit of
     * measure 1 and a weight of one in the shipping weight unit. It returns the copy the server
     * sends back, which carries the id that later calls need.
     */
    static PartFpo part(String num) throws InterruptedException {
        PartFpo part = new PartFpo();
        part.setNum(num);
        part.setDescription(num + " part");
        part.setTypeId(PartTypeConst.INVENTORY.getId());
        part.setUomId(1);
        part.setDefaultPoItemTypeId(POItemTypeConst.PURCHASE.getId());
        part.setWeight(Quantity.ONE);
        part.setWeightUomId(LogicShipping.getWeightUomId());
        part.setSizeUomId(LogicShipping.getSizeUomId());
        return ok(MethodConst.SAVE_PART, r -> {
            r.addObject(KeyConst.PART, part);
            // An empty tracking list goes with the part, so it is saved with no tracking.
            r.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>());
        }).getObject(KeyConst.PART, PartFpo.class);
    }

    /** Adds stock of the part to the stock location as a new tag, as the add-inventory wizard does. */
    static void addInventory(int partId, int qty, double totalCost, int qbClassId) throws InterruptedException {
        // Always the stock location in location group 1, matching STOCK.
        LocationImpl location = new LocationImpl();
        location.setLocationID(STOCK);
        location.setLocationGroupID(1);
        TagImpl tag = new TagImpl();
        tag.setLocation(location);
        tag.setPartID(partId);
        ok(MethodConst.ADD_INVENTORY_TAG, r -> {
            r.addObject("Tag", tag);
            r.add("Quantity", new Quantity(qty));
            // This is the total cost of the quantity, not a unit cost: 10 units at 30 give 3 each.
            r.add("Part Cost Value", new Money(totalCost));
            r.add("ActionDate", new Date());
            r.add("CustomerID", 0);
            r.add("qbClassID", qbClassId);
        });
    }

    /** A product sold at the price, on a new part with ten in stock at 3 each. */
    static ProductFpo product(String num, double price) throws InterruptedException {
        // Each product gets its own new part, so num must not clash with an existing part number.
        PartFpo part = part(num);
        addInventory(part.getId(), 10, 30, 0);
        ProductFpo product = new ProductFpo();
        // The product has no stored id yet, so -1 is sent and the returned copy is used instead.
        product.setId(-1);
        product.setNum(num);
        product.setDescription(num + " product");
        product.setPartId(part.getId());
        product.setUomId(1);
        product.setPrice(new Money(price));
        // Weight and units are copied from the part, so the product and its part agree on them.
        product.setWeight(part.getWeight());
        product.setWeightUomId(part.getWeightUomId());
        product.setSizeUomId(part.getSizeUomId());
        return ok(MethodConst.UPDATE_PRODUCT, r -> {
            r.addObject(ProductModule.KEY_PRODUCT, product);
            r.add(ProductModule.KEY_PART_ID, part.getId());
            r.addObject(ProductModule.KEY_ASSOC_PROD, new ArrayList<>());
        }).getObject(ProductModule.KEY_PRODUCT, ProductFpo.class);
    }

    /**
     * Sets defaults first and then overrides payment terms 1, carrier 1 and prepaid-billed
     * shipping. It sends one main-office address built from the name and returns the stored
     * customer.
     */
    static CustomerFpo customer(String name) throws InterruptedException {
        CustomerFpo customer = new CustomerFpo();
        customer.setDefaultValues();
        customer.setName(name);
        customer.setDefaultPaymentTermsId(1);
        customer.setDefaultCarrierId(1);
        customer.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        return ok(MethodConst.UPDATE_CUSTOMER_ITEM, r -> {
            r.addObject("customer", customer);
            // The address goes in a modifiable list, unlike the one List.of returns.
            r.addObject(KeyConst.ADDRESS, new ArrayList<>(List.of(address(name))));
        }).getObject("customer", CustomerFpo.class);
    }

    /**
     * Currency 1 at rate 1.0 keeps purchase costs in the home amounts the tests expect. Like
     * customer, it sends one address and returns the stored vendor.
     */
    static VendorFpo vendor(String name) throws InterruptedException {
        VendorFpo vendor = new VendorFpo();
        vendor.setName(name);
        vendor.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        vendor.setDefaultPaymentTermsId(1);
        vendor.setDefaultCarrierId(1);
        vendor.setCurrencyId(1);
        vendor.setCurrencyRate(1.0);
        return ok(MethodConst.UPDATE_VENDOR_ITEM, r -> {
            r.addObject(VendorModule.KEY_VENDOR, vendor);
            r.addObject(KeyConst.ADDRESS, new ArrayList<>(List.of(address(name))));
        }).getObject(VendorModule.KEY_VENDOR, VendorFpo.class);
    }

    /**
     * Every customer and vendor gets the same street, city, zip and country 2, with its name as
     * both name and attention. It is flagged as the default address.
     */
    private static AddressFpo address(String name) {
        AddressFpo address = new AddressFpo();
        address.setName(name);
        address.setAttn(name);
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setStreet("1 Main St");
        address.setCity("Springfield");
        address.setZip("84000");
        address.setCountryId(2);
        address.setDefaultFlag(true);
        return address;
    }

    /**
     * Sells the quantities of the products to the customer and ships the order in one carton with
     * the freight amount: saved, issued, picked in full and shipped, as the sales order, picking
     * and shipping screens do.
     *
     * @return the id of the shipment
     */
    static int shipSo(CustomerFpo customer, Map<ProductFpo, Integer> lines, double freight) throws Exception {
        // Loads the stored customer and its addresses, so the order takes them from the server
        // rather than from the caller's copy.
        EVEvent details = ok(MethodConst.GET_CUSTOMER_DETAILS, r -> r.add("customer ID", customer.getId()));
        // The order object is built on the engine's own SO module, in-process.
        SO so = new SO(EngineFixture.get().getEngine().getModulePool().get(com.peldatec.common.Module.SO.getName()));
        so.getSoFpo().setNum(unique("SO"));
        so.setCustomerId(details.getObject("customer", CustomerFpo.class), true, details.getList(KeyConst.ADDRESS, AddressFpo.class));
        for (Map.Entry<ProductFpo, Integer> line : lines.entrySet()) {
            // Fetches each product priced for this customer; addItem needs the product, its part
            // and the pricing manager this returns.
            EVEvent product = ok(MethodConst.GET_PRODUCT_DETAILS, r -> {
                r.add("customer ID", customer.getId());
                r.add("ID", line.getKey().getId());
            });
            so.addItem(product.getObject("Product", ProductFpo.class), product.getObject("Part", PartFpo.class),
                    product.getObject("pricing manager", PricingManager.class), SOItemTypeConst.SALE.getId(), new Quantity(line.getValue()));
        }
        // Issuing works on the saved copy, which carries the ids the save assigned. The order id
        // is read from the issued result.
        SO saved = ok(MethodConst.SAVE_SO, r -> r.addObject(KeyConst.SO_NEW, so)).getObject(KeyConst.SO_NEW, SO.class);
        int soId = ok(MethodConst.ISSUE_SO, r -> r.addObject(KeyConst.SO_NEW, saved)).getObject(KeyConst.SO_NEW, SO.class).getSoFpo().getId();

        // Finds the pick for this order by order number and order type.
        EVEvent picking = ok(MethodConst.GET_PICK, r -> {
            r.add(PickModule.KEY_ORDER_NUM, soId);
            r.add(PickModule.KEY_ORDER_TYPE, OrderTypeConst.SO.getId());
        });
        Pick pick = picking.getObject(PickModule.KEY_PICK, Pick.class);
        HashMap preferences = ok(MethodConst.GET_PICK_PREFERENCE_MAP, r -> r.addObject(PickModule.KEY_PICK, pick))
                .getObject(PickModule.KEY_PREFERENCE, HashMap.class);
        // Fills the pick lines with suggested tags from the location list, default locations,
        // preferred tags and pick preferences. Marking the pick finished then picks everything.
        // This relies on the stock added by product.
        pick.setItemsList(LogicPick.getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(),
                picking.getObject(PickModule.KEY_LOC_LIST, HashMap.class), picking.getObject(PickModule.KEY_DEFAULT_LOC_MAP, HashMap.class),
                picking.getObject(PickModule.KEY_LIST_PREFERRED_TAGS, HashMap.class), preferences));
        pick.setStatusID(PickStatusConst.FINISHED.getId());
        ok(MethodConst.SAVE_PICK, r -> {
            r.addObject(PickModule.KEY_PICK, pick);
            // The pick is saved with the reload flag set.
            r.add(PickModule.KEY_RELOAD_PICK, true);
        });

        // The shipment is found by its order, and the first row is taken. If no row exists, value
        // gives null and the cast throws a NullPointerException.
        int shipId = ((Number) value("SELECT id FROM ship WHERE soId = ?", soId)).intValue();
        Shipment shipment = ok(MethodConst.GET_SHIP_DETAILS, r -> r.add(ShipModule.KEY_SHIP_ID, shipId)).getObject(ShipModule.KEY_SHIPMENT, Shipment.class);
        shipment.setStatus(ShipStatusConst.PACKED.getId());
        // Only the first carton is set, at weight 4 and the given freight, so the method expects a
        // single carton.
        shipment.getCartons().get(0).setFreightWeight(new Quantity(4));
        shipment.getCartons().get(0).setFreightAmount(new Money(freight));
        ok(MethodConst.SAVE_SHIP, r -> r.addObject(ShipModule.KEY_SHIPMENT, shipment));
        // Marks the shipment shipped now, fulfils service items and does not override a hold.
        ok(MethodConst.SET_STATUS_SHIPPED, r -> {
            r.addList(KeyConst.SHIP_STATUS, new ArrayList<>(List.of(shipId)));
            r.add("ShipDate", new Date());
            r.add("Fulfill Service Items", Boolean.TRUE);
            r.add("Override Hold Status", false);
        });
        return shipId;
    }

    /**
     * Saves and issues a purchase order from the vendor for the quantities of the parts at the unit
     * costs, through the client's purchase order class.
     */
    static PO issuedPo(VendorFpo vendor, Map<PartFpo, double[]> lines) throws Exception {
        // Built through the client's PO class, unlike shipSo, which uses the engine module
        // directly.
        EVEManager client = PurchasingData.client();
        PO po = new PO(client, false);
        // Takes the next order number from the server, so it follows the numbering sequence.
        po.getPoFpo().setNum(ok(MethodConst.GET_NEXT_PO_NUMBER, r -> { }).getString(KeyConst.ORDER_NUM));
        po.setVendorIdOnClientPo(vendor.getId());
        // Each value array holds the quantity at [0] and the unit cost at [1]. For example, {5,
        // 2.5} gives a line of 5 at 2.5 each.
        for (Map.Entry<PartFpo, double[]> line : lines.entrySet()) {
            POItem item = new POItem(po);
            item.setPartFpo(line.getKey());
            item.getPoItemFPO().setPartId(line.getKey().getId());
            item.setPartNum(line.getKey().getNum());
            item.getPoItemFPO().setDescription(line.getKey().getDescription());
            item.getPoItemFPO().setTypeId(POItemTypeConst.PURCHASE.getId());
            item.getPoItemFPO().setUnitCost(new Money(line.getValue()[1]));
            item.setQuantity(new Quantity(line.getValue()[0]));
            // Runs after both unit cost and quantity are set, so the totals reflect both.
            item.recalculateTotals();
            item.getPoItemFPO().setDateScheduledFulfillment(new Date());
            po.addItem(item);
        }
        PO.save(po, true, null, null, client);
        // Returns the object built here, not a copy read back from the server.
        return po;
    }

    /** The first column of the first row, or null when there is none. */
    static Object value(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = rows(sql, params);
        // A LinkedHashMap keeps column order, so the first value is the first column.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    static double number(String sql, Object... params) throws Exception {
        Object value = value(sql, params);
        // A missing row or a NULL result reads as 0. For example, a SUM over no rows gives NULL
        // and so returns 0.
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    /** Runs an insert and gives the key of the new row. */
    static int insert(String sql, Object... params) throws Exception {
        // Each call opens and closes its own connection.
        try (Connection connection = dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] fills the first "?".
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // Reads the key of the first inserted row only.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Returns every row as a map from column label to value, in column order, or an empty list
     * when nothing matches. Two columns with the same label leave only the later value.
     */
    static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        try (Connection connection = dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // Uses labels rather than names, so a column alias in the SQL becomes the
                        // key.
                        row.put(meta.getColumnLabel(i), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Synchronized so that threads racing on the first read create only one data source.
     */
    private static synchronized DataSource dataSource() {
        if (dataSource == null) {
            dataSource = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings());
        }
        return dataSource;
    }
}
