/*
 * Builds the customers, parts, products, stock and orders the sales tests start from, each through
 * the same engine requests the client screens send, and reads stored rows back for checks. Every
 * request goes through call, which adds admin credentials for user 1, or through ok, which also
 * fails the test on an error reply. order gathers details from several requests into an unsaved
 * SO, save stores or issues it, and pickOrder completes its pick. rows and value query the
 * database directly through the engine fixture's settings.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Records the sales tests start from, made through the engine as the desktop client makes them,
 * and plain reads of the stored rows.
 */
final class SalesData {

    /**
     * Counts up across all calls to unique, so two names made in the same millisecond still
     * differ.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private SalesData() {
    }

    /** A name no other test uses. */
    static String unique(String prefix) {
        // The clock is cut to its last eight digits and the sequence is appended: at 1712345678901
        // ms on the third call, prefix "OW" gives "OW45678901-3".
        return prefix + System.currentTimeMillis() % 100_000_000 + "-" + SEQUENCE.incrementAndGet();
    }

    /**
     * Sends a request as the socket client sends it: with the user's credentials object, which
     * tells the module the user of the session.
     */
    static EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        // Credentials for admin as user 1 are made fresh for each call.
        UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
        credentials.setUserId(1);
        return EngineFixture.get().call(method, request -> {
            fill.accept(request);
            // Added after the fill, so the credentials are on every request whatever the fill put
            // in.
            request.addObject("userCreds", credentials);
        });
    }

    /** Like call, and fails the test when the reply is an error. */
    static EVEvent ok(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        EVEvent reply = call(method, fill);
        // The failure message names the method and the server's error text.
        assertFalse(reply.isMessageException(), method + ": " + reply.getErrorMessage());
        return reply;
    }

    /**
     * A new customer with the choices the new-customer wizard starts from: normal status, the
     * default payment terms, prepaid and billed shipping, no tax.
     */
    static CustomerFpo newCustomer(String name) {
        CustomerFpo customer = new CustomerFpo();
        customer.setName(name);
        customer.setStatusId(10);
        customer.setDefaultPaymentTermsId(1);
        customer.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        customer.setTaxRateId(1);
        return customer;
    }

    /** A customer with one main office address, saved as the new-customer wizard saves it. */
    static CustomerFpo customer(String name) throws InterruptedException {
        // Starts from the wizard defaults of newCustomer and adds a single default main office
        // address.
        CustomerFpo customer = newCustomer(name);
        AddressFpo address = new AddressFpo();
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setDefaultFlag(true);
        address.setName("Main Office");
        address.setAttn(name + " buyer");
        address.setStreet("12 Harbour Road");
        address.setCity("Ogden");
        address.setZip("84401");
        ArrayList<AddressFpo> addresses = new ArrayList<>(List.of(address));
        // The customer and its address list go in together; the reply's customer carries the ID
        // the server gave it.
        EVEvent reply = ok(MethodConst.UPDATE_CUSTOMER_ITEM, request -> {
            request.addObject(CustomerModule.KEY_CUSTOMER, customer);
            request.addObject(KeyConst.ADDRESS, addresses);
        });
        return reply.getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class);
    }

    /**
     * An inventory part with a product of the same number, and qty on hand in the Stock location
     * at a unit cost of 3.00.
     */
    static ProductFpo stockedProduct(String num, double price, int qty) throws InterruptedException {
        // Saved as an inventory part so that it can hold stock.
        ProductFpo product = product(num, price, PartTypeConst.INVENTORY);
        // With a qty of 0, no tag is added and the product has nothing on hand.
        if (qty > 0) {
            // The stock goes into location 1 of location group 1.
            LocationImpl stock = new LocationImpl();
            stock.setLocationID(1);
            stock.setLocationGroupID(1);
            TagImpl tag = new TagImpl();
            tag.setLocation(stock);
            tag.setPartID(product.getPartId());
            ok(MethodConst.ADD_INVENTORY_TAG, request -> {
                request.addObject("Tag", tag);
                request.add("Quantity", new Quantity(qty));
                // The cost value is the total at 3.00 a unit: 20 units are recorded at 60.00.
                request.add("Part Cost Value", new Money(3.0 * qty));
                request.add("ActionDate", new Date());
                request.add("CustomerID", 0);
                request.add("qbClassID", 1);
            });
        }
        return product;
    }

    /** A part of the type with a product of the same number, as the part and product screens save them. */
    static ProductFpo product(String num, double price, PartTypeConst type) throws InterruptedException {
        // The part is saved first, because the product needs its ID.
        PartFpo part = new PartFpo();
        part.setNum(num);
        part.setDescription("Part " + num);
        part.setTypeId(type.getId());
        part.setDefaultPoItemTypeId(POItemTypeConst.PURCHASE.getId());
        part.setUomId(1);
        part.setWeight(new Quantity(1.5));
        // Weight and size units come from the shipping logic, and the product copies them from the
        // saved part.
        part.setWeightUomId(LogicShipping.getWeightUomId());
        part.setSizeUomId(LogicShipping.getSizeUomId());
        PartFpo savedPart = ok(MethodConst.SAVE_PART, request -> {
            request.addObject(KeyConst.PART, part);
            request.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>());
        }).getObject(KeyConst.PART, PartFpo.class);

        ProductFpo product = new ProductFpo();
        product.setId(-1);
        product.setNum(num);
        product.setDescription("Product " + num);
        product.setPartId(savedPart.getId());
        product.setUomId(1);
        product.setPrice(new Money(price));
        product.setWeight(savedPart.getWeight());
        product.setWeightUomId(savedPart.getWeightUomId());
        product.setSizeUomId(savedPart.getSizeUomId());
        // The product goes in with its part ID and an empty list of associated products; callers
        // use the saved product from the reply for its ID and part ID.
        return ok(MethodConst.UPDATE_PRODUCT, request -> {
            request.addObject(ProductModule.KEY_PRODUCT, product);
            request.add(ProductModule.KEY_PART_ID, savedPart.getId());
            request.addObject(ProductModule.KEY_ASSOC_PROD, new ArrayList<>());
        }).getObject(ProductModule.KEY_PRODUCT, ProductFpo.class);
    }

    /**
     * A new, unsaved order for the customer with one sale line per product and quantity, built as
     * the order screen builds it for the signed-in user (1) as salesman: customer details and
     * addresses, the company's default carrier, the customer's payment terms, the next order
     * number and each product's details and pricing from the server.
     */
    static SO order(CustomerFpo customer, Object... productsAndQtys) throws InterruptedException {
        SO so = new SO();
        so.setSalesmanId(1);
        so.getSoFpo().setCreatedByUserId(1);
        // Customer details and addresses come from the server, as the order screen reads them.
        EVEvent details = ok(MethodConst.GET_CUSTOMER_DETAILS, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, customer.getId()));
        so.setCustomerId(details.getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class), true,
                details.getList(KeyConst.ADDRESS, AddressFpo.class));
        CompanyFpo company = ok(MethodConst.GET_SO_INIT_DATA, request -> { }).getObject(KeyConst.COMPANY, CompanyFpo.class);
        so.getSoFpo().setCarrierId(company.getDefaultCarrier());
        // Read after setCustomerId, so the payment terms are the customer's default.
        so.getSoFpo().setPaymentTermsId(so.getDefaultPaymentTermsId());
        // Each call takes the next automatic order number from the server.
        so.getSoFpo().setNum(ok(MethodConst.GET_NEXT_SO_NUMBER,
                request -> request.add(KeyConst.TYPE, SystemPropertyConst.SO_AUTO_NUMBER.getName())).getString(KeyConst.ORDER_NUM));
        // The lines are made as the order screen makes them; the module only stands in for the
        // screen's connection while the lines are built.
        so.setEveModule(EngineFixture.get().getEngine().getModulePool().get(Module.SO.getName()));
        // Arguments come in product and quantity pairs: order(customer, widget, 2, bolt, 10) makes
        // two lines, 2 widgets and then 10 bolts. An odd count fails on the missing quantity, and
        // a quantity that is not an Integer fails the cast.
        for (int i = 0; i < productsAndQtys.length; i += 2) {
            ProductFpo product = (ProductFpo) productsAndQtys[i];
            int qty = (Integer) productsAndQtys[i + 1];
            // Details are looked up for this customer, and the pricing manager that comes back is
            // what addItem prices the line with.
            EVEvent productDetails = ok(MethodConst.GET_PRODUCT_DETAILS, request -> {
                request.add(CustomerModule.KEY_CUSTOMER_ID, customer.getId());
                request.add("ID", product.getId());
            });
            so.addItem(productDetails.getObject(ProductModule.KEY_PRODUCT, ProductFpo.class),
                    productDetails.getObject(ProductModule.KEY_PART, PartFpo.class),
                    productDetails.getObject("pricing manager", PricingManager.class), lineType(product), new Quantity(qty));
        }
        // The module is cleared again, so the returned order keeps no reference to it.
        so.setEveModule(null);
        return so;
    }

    /** The line type a product's line starts with: its own default, else a sale. */
    private static int lineType(ProductFpo product) {
        // A default above 0 is used as it stands; 0 or less falls back to a sale line.
        return product.getDefaultSoItemType() > 0 ? product.getDefaultSoItemType() : SOItemTypeConst.SALE.getId();
    }

    /** Saves (or issues) the order and returns the server's copy. */
    static SO save(SO so, boolean issue) throws InterruptedException {
        // Callers save an estimate first and issue the returned copy, so the issue carries the
        // server's IDs.
        EVEvent reply = ok(issue ? MethodConst.ISSUE_SO : MethodConst.SAVE_SO, request -> request.addObject(KeyConst.SO_NEW, so));
        return reply.getObject(KeyConst.SO_NEW, SO.class);
    }

    /** Picks the whole of the order's open pick, taking the tags the server suggests. */
    @SuppressWarnings("unchecked")
    static Pick pickOrder(int soId) throws Exception {
        // The open pick is looked up by the order's ID and the sales order type.
        EVEvent reply = ok(MethodConst.GET_PICK, request -> {
            request.add(PickModule.KEY_ORDER_NUM, soId);
            request.add(PickModule.KEY_ORDER_TYPE, OrderTypeConst.SO.getId());
        });
        Pick pick = reply.getObject(PickModule.KEY_PICK, Pick.class);
        // The preference map is asked for with the pick just fetched, so it must come second.
        HashMap<Integer, Boolean> preferences = ok(MethodConst.GET_PICK_PREFERENCE_MAP,
                request -> request.addObject(PickModule.KEY_PICK, pick)).getObject(PickModule.KEY_PREFERENCE, HashMap.class);
        // Suggested tags fill the pick items from the locations, default locations and preferred
        // tags in the first reply.
        pick.setItemsList(LogicPick.getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(),
                reply.getObject(PickModule.KEY_LOC_LIST, HashMap.class),
                reply.getObject(PickModule.KEY_DEFAULT_LOC_MAP, HashMap.class),
                reply.getObject(PickModule.KEY_LIST_PREFERRED_TAGS, HashMap.class), preferences));
        // The pick is marked finished before saving, so the save completes the whole pick.
        pick.setStatusID(PickStatusConst.FINISHED.getId());
        ok(MethodConst.SAVE_PICK, request -> request.addObject(PickModule.KEY_PICK, pick));
        return pick;
    }

    /** The stored rows of a query, each as column label to value. */
    static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Opens a new data source and connection for each query, from the database settings the
        // engine fixture uses.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters count from 1, so params[0] binds the first placeholder.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // A LinkedHashMap keeps the columns in select order, which value relies on to
                    // take the first column.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The single value of a query with one row and one column. */
    static Object value(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = rows(sql, params);
        // Fails unless exactly one row came back, naming the query in the failure.
        assertEquals(1, rows.size(), sql);
        // Returns the first column's value; a MySQL COUNT(*) comes back as a Long, which is why
        // the tests compare counts with 1L and 0L.
        return rows.get(0).values().iterator().next();
    }
}
