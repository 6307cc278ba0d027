/*
 * Connects the Avalara plugin once for the class, then ships or receives orders taxed by the
 * AVATAX rate while a ServiceStandIn answers Avalara's REST paths. connectAvalara saves the two
 * tax rates, gives location group 1 a main office address and stores the plugin settings;
 * disconnectAvalara deletes those settings afterwards. The static customer and products are shared
 * by all tests. Each test opens its own ServiceStandIn in try-with-resources, registers answers
 * per path, and then checks both the requests recorded there and the soitem and ship rows. The
 * last test calls LogicAvalara directly against the sandbox paths.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.integration.LogicAvalara;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.plugins.PluginDataFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.impl.TaxRateImpl;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.FbiException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.avalara.avatax.rest.client.models.AddressValidationInfo;
import net.avalara.avatax.rest.client.models.ValidatedAddressInfo;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Avalara sales tax (job 12.3): with the Avalara plugin connected, an order taxed by the AVATAX
 * rate gets its tax from Avalara when it ships, as a fulfilled "Total AvaTax" line. Avalara is a
 * service the test starts; it holds one rate and taxes the amount of each line sent.
 */
class AvalaraTaxTest {

    /**
     * The one rate that avalara() applies to every line amount, so 5% of the 30.00 shipped gives
     * 1.50.
     */
    private static final BigDecimal RATE = new BigDecimal("0.05");
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Set once in connectAvalara and reused by every test, which is why these fields are static.
     */
    private static CustomerFpo customer;
    private static ProductFpo widget;
    private static ProductFpo bolt;
    /**
     * Id of the AVATAX percentage rate that orders carry so they are taxed through Avalara.
     */
    private static int avaTaxId;

    @BeforeAll
    static void connectAvalara() throws Exception {
        // AVATAX is the rate the orders carry. Total AvaTax is a flat rate, and the tax line is
        // expected to bear its name.
        avaTaxId = saveRate("AVATAX", TaxRateTypeConst.PERCENTAGE);
        saveRate("Total AvaTax", TaxRateTypeConst.FLAT_RATE);
        // the order's tax is worked out from the address of its location group
        EVEvent details = ok(MethodConst.GET_COMPANY_LIST, request -> { });
        // UPDATE_COMPANY takes back the company together with its whole address list, so the new
        // address is appended to the list read here rather than sent alone.
        CompanyFpo company = details.getObject(KeyConst.COMPANY, CompanyFpo.class);
        @SuppressWarnings("unchecked")
        ArrayList<AddressFpo> addresses = (ArrayList<AddressFpo>) details.getObject(KeyConst.ADDRESS);
        // Main office for location group 1. Its street is expected as line1 of the shipFrom
        // address.
        AddressFpo origin = new AddressFpo();
        origin.setName(unique("Main group office "));
        origin.setStreet("900 Warehouse Way");
        origin.setCity("Sandy");
        origin.setZip("84070");
        origin.setCountryId(2);
        origin.setType(AddressTypeConst.MAIN_OFFICE);
        origin.setLocationGroupId(1);
        addresses.add(origin);
        ok(MethodConst.UPDATE_COMPANY, request -> {
            request.addObject(KeyConst.COMPANY, company);
            request.addObject(KeyConst.ADDRESS, addresses);
        });

        // The account number and license key are stored encrypted. The header check later expects
        // them in plain form as 1100:KEY9.
        Encryptor encryptor = Encryptor.getInstance();
        ArrayList<PluginDataFpo> settings = new ArrayList<>();
        // Map.of gives no fixed order, which does not matter here because each setting is saved as
        // its own PluginDataFpo under the Avalara name with an empty group.
        for (Map.Entry<String, String> setting : Map.of("connected", "true", "accountNumber", encryptor.encrypt("1100"),
                "licenseKey", encryptor.encrypt("KEY9"), "companyCode", "SHOP").entrySet()) {
            settings.add(new PluginDataFpo("Avalara", "", setting.getKey(), setting.getValue()));
        }
        ok(MethodConst.SAVE_PLUGIN_DATA, request -> request.addList(KeyConst.PLUGIN_DATA, settings));

        customer = SalesData.customer(unique("Tax Customer "));
        // Priced at 10.00 and 2.50 with 20 in stock each, enough for every order these tests pick
        // or return.
        widget = SalesData.stockedProduct(unique("TW"), 10.00, 20);
        bolt = SalesData.stockedProduct(unique("TB"), 2.50, 20);
    }

    @AfterAll
    static void disconnectAvalara() throws Exception {
        // Removes the four keys saved in connectAvalara, so that other test classes run with
        // Avalara disconnected.
        ok(MethodConst.DELETE_PLUGIN_DATA, request -> {
            request.add(KeyConst.NAME, "Avalara");
            request.add(KeyConst.GROUP, "");
            request.addList(KeyConst.PLUGIN_DATA, new ArrayList<>(List.of("connected", "accountNumber", "licenseKey", "companyCode")));
        });
    }

    @Test
    void shippedOrderGetsItsTaxFromAvalara() throws Exception {
        // An order of 2 widgets and 4 bolts, already picked and ready to ship.
        int soId = pickedOrder();
        // Closing the service at the end of the block keeps its answers from reaching other tests.
        try (ServiceStandIn avalara = avalara()) {
            ok(MethodConst.SHIP_BY_ORDER, request -> {
                request.add(ShipModule.KEY_ORDER_ID, soId);
                request.add(ShipModule.KEY_ORDER_TYPE_ID, 20);
                request.add(ShipModule.KEY_SHIP_DATE, new Date());
            });

            // The first create-transaction request that was recorded. Its header is Basic auth:
            // the account number and license key joined by a colon and Base64-encoded.
            ServiceStandIn.Request sent = avalara.sent("/ext/avalara/api/v2/transactions/create").get(0);
            assertEquals("Basic " + Base64.getEncoder().encodeToString("1100:KEY9".getBytes(StandardCharsets.UTF_8)), sent.authorization());
            JsonNode transaction = JSON.readTree(sent.body());
            assertEquals("SHOP", transaction.get("companyCode").asText());
            // The transaction code is the shipment number, read from this order's ship row.
            assertEquals(value("SELECT num FROM ship WHERE soId = ?", soId), transaction.get("code").asText());
            assertEquals("900 Warehouse Way", transaction.get("addresses").get("shipFrom").get("line1").asText());
            assertEquals("12 Harbour Road", transaction.get("addresses").get("shipTo").get("line1").asText());
            // One transaction line is expected per item shipped: the widgets and the bolts.
            assertEquals(2, transaction.get("lines").size());
        }
        // 5% of 20.00 and 10.00, added as a fulfilled tax line
        Map<String, Object> taxLine = SalesData.rows("SELECT typeId, productNum, totalPrice FROM soitem WHERE soId = ? AND typeId = ?",
                soId, SOItemTypeConst.TAX.getId()).get(0);
        // The answer's totalTax (2 × 10.00 + 4 × 2.50 = 30.00, at 5% = 1.50) comes back as a TAX
        // soitem named after the flat rate.
        assertEquals("Total AvaTax", taxLine.get("productNum"));
        // compareTo is used rather than equals so the check ignores whatever BigDecimal scale the
        // database returns.
        assertEquals(0, new BigDecimal("1.50").compareTo((BigDecimal) taxLine.get("totalPrice")));
        // The shipment counts as shipped once the tax call has succeeded.
        assertEquals(ShipStatusConst.SHIPPED.getId(), value("SELECT statusId FROM ship WHERE soId = ?", soId));
    }

    @Test
    void refusedTaxLeavesTheShipmentUnshipped() throws Exception {
        int soId = pickedOrder();
        // A ServiceStandIn with no tax answer, so create-transaction gets the 400 registered below
        // instead of a tax.
        try (ServiceStandIn avalara = new ServiceStandIn()) {
            avalara.answer("/ext/avalara/api/v2/transactions/create", request -> new ServiceStandIn.Answer(400,
                    "{\"error\":{\"code\":\"InvalidAddress\",\"message\":\"The address could not be found.\"}}"));
            EVEvent reply = call(MethodConst.SHIP_BY_ORDER, request -> {
                request.add(ShipModule.KEY_ORDER_ID, soId);
                request.add(ShipModule.KEY_ORDER_TYPE_ID, 20);
                request.add(ShipModule.KEY_SHIP_DATE, new Date());
            });
            // The message inside Avalara's error body is expected to reach the reply's error text.
            assertTrue(reply.getErrorMessage().contains("The address could not be found."), reply.getErrorMessage());
        }
        // The failed tax call leaves the shipment ENTERED and adds no tax line.
        assertEquals(ShipStatusConst.ENTERED.getId(), value("SELECT statusId FROM ship WHERE soId = ?", soId));
        assertEquals(0L, value("SELECT COUNT(*) FROM soitem WHERE soId = ? AND typeId = ?", soId, SOItemTypeConst.TAX.getId()));
    }

    @Test
    void receivedReturnGetsItsTaxFromAvalara() throws Exception {
        // 1 widget and 2 bolts, 10.00 + 5.00 = 15 to be credited.
        SO so = SalesData.order(customer, widget, 1, bolt, 2);
        // the order screen prices a line made a credit return as a credit
        so.getSoItems().forEach(line -> {
            line.setType(SOItemTypeConst.CREDIT_RETURN);
            line.updateToBestPrice(new Date());
        });
        // Set after the lines are re-priced, so the whole order is taxed by AVATAX.
        so.setTaxRateId(avaTaxId);
        int soId = SalesData.save(SalesData.save(so, false), true).getSoFpo().getId();
        try (ServiceStandIn avalara = avalara()) {
            // Receiving the return into location 1 of group 1 is what sends the order to Avalara.
            ok(MethodConst.RECEIVE_ORDER, request -> {
                request.add(ReceivingModule.KEY_ORDER_ID, soId);
                request.add(ReceivingModule.KEY_ORDER_TYPE, OrderTypeConst.SO.getId());
                request.add(ReceivingModule.KEY_LOCATION_GROUP_ID, 1);
                request.add(ReceivingModule.KEY_LOCATION_ID, 1);
            });
            // the returned goods are credited, and so is their tax
            JsonNode transaction = JSON.readTree(avalara.sent("/ext/avalara/api/v2/transactions/create").get(0).body());
            // For a return, the transaction code is the order number, not a shipment number.
            assertEquals(value("SELECT num FROM so WHERE id = ?", soId), transaction.get("code").asText());
            // The two line amounts are summed rather than checked one by one, so their order does
            // not matter: -10 + -5 = -15.
            assertEquals(0, new BigDecimal("-15").compareTo(transaction.get("lines").get(0).get("amount").decimalValue()
                    .add(transaction.get("lines").get(1).get("amount").decimalValue())));
        }
        Map<String, Object> taxLine = SalesData.rows("SELECT productNum, totalPrice FROM soitem WHERE soId = ? AND typeId = ?",
                soId, SOItemTypeConst.TAX.getId()).get(0);
        assertEquals("Total AvaTax", taxLine.get("productNum"));
        // -15 × 0.05 = -0.75, a negative tax line for the credit.
        assertEquals(0, new BigDecimal("-0.75").compareTo((BigDecimal) taxLine.get("totalPrice")));
    }

    @Test
    void connectionTestAndAddressValidationAskAvalara() throws Exception {
        Encryptor encryptor = Encryptor.getInstance();
        // The last argument, true, sends the calls to the avalara-sandbox paths, as the answers
        // registered below show.
        LogicAvalara sandbox = new LogicAvalara(encryptor.encrypt("1100"), encryptor.encrypt("KEY9"), null, null, "SHOP", true);
        AddressFpo address = new AddressFpo();
        // A street containing a newline, which buildAvalaraAddressValidationInfo is expected to
        // split into line1 and line2.
        address.setStreet("900 warehouse way\nDock 2");
        address.setCity("sandy");
        address.setZip("84070");
        AddressValidationInfo sent = LogicAvalara.buildAvalaraAddressValidationInfo(address);
        try (ServiceStandIn avalara = new ServiceStandIn()) {
            // Nothing answers bypostalcode yet, and testConnection is expected to report false
            // rather than throw.
            assertFalse(sandbox.testConnection(), "no answer is no connection");
            // Once bypostalcode answers 200 with a rate, the connection counts as working.
            avalara.answer("/ext/avalara-sandbox/api/v2/taxrates/bypostalcode", request -> new ServiceStandIn.Answer(200, "{\"totalRate\":0.0685}"));
            assertTrue(sandbox.testConnection());

            avalara.answer("/ext/avalara-sandbox/api/v2/addresses/resolve", request -> new ServiceStandIn.Answer(200,
                    "{\"validatedAddresses\":[{\"line1\":\"900 WAREHOUSE WAY\",\"line2\":\"DOCK 2\",\"city\":\"SANDY\",\"region\":\"UT\","
                    + "\"country\":\"US\",\"postalCode\":\"84070-1234\"}]}"));
            // The first validated address is returned, with the city and zip as Avalara wrote
            // them.
            ValidatedAddressInfo validated = sandbox.validateAddress(sent);
            assertEquals("SANDY", validated.getCity());
            assertEquals("84070-1234", validated.getPostalCode());
            // The second line goes out as 'Dock 2', with its original case kept.
            assertTrue(avalara.sent("/ext/avalara-sandbox/api/v2/addresses").get(0).body().contains("\"line2\":\"Dock 2\""));

            // An empty result that carries messages makes validateAddress throw with the message's
            // details, not its summary.
            avalara.answer("/ext/avalara-sandbox/api/v2/addresses/resolve", request -> new ServiceStandIn.Answer(200,
                    "{\"validatedAddresses\":[],\"messages\":[{\"summary\":\"Address not found\",\"details\":\"No street 900 in SANDY.\"}]}"));
            assertEquals("No street 900 in SANDY.", assertThrows(FbiException.class, () -> sandbox.validateAddress(sent)).getMessage());
        }
    }

    /** Avalara holding one rate: each line sent is taxed at it. */
    private static ServiceStandIn avalara() throws Exception {
        // Each create request is answered 201, echoing its own code, with totalTax equal to the
        // sum of the line amounts × RATE. A body that cannot be read gets a 500 carrying the
        // exception message.
        return new ServiceStandIn().answer("/ext/avalara/api/v2/transactions/create", request -> {
            try {
                JsonNode transaction = JSON.readTree(request.body());
                BigDecimal tax = BigDecimal.ZERO;
                for (JsonNode line : transaction.get("lines")) {
                    tax = tax.add(line.get("amount").decimalValue().multiply(RATE));
                }
                return new ServiceStandIn.Answer(201, "{\"code\":\"" + transaction.get("code").asText() + "\",\"totalTax\":" + tax + "}");
            } catch (Exception e) {
                return new ServiceStandIn.Answer(500, "{\"error\":{\"message\":\"" + e.getMessage() + "\"}}");
            }
        });
    }

    /**
     * Builds, saves and picks an AVATAX-taxed order of 2 widgets and 4 bolts, leaving it ready for
     * SHIP_BY_ORDER.
     */
    private static int pickedOrder() throws Exception {
        SO so = SalesData.order(customer, widget, 2, bolt, 4);
        so.setTaxRateId(avaTaxId);
        int soId = SalesData.save(SalesData.save(so, false), true).getSoFpo().getId();
        SalesData.pickOrder(soId);
        return soId;
    }

    /**
     * Saves an active rate with zero unit cost and returns the id the server assigns. The tax code
     * is the name with spaces removed, upper-cased, so 'Total AvaTax' becomes 'TOTALAVATAX'.
     */
    private static int saveRate(String name, TaxRateTypeConst type) throws Exception {
        TaxRate rate = new TaxRateImpl();
        rate.setName(name);
        rate.setTaxCode(name.replace(" ", "").toUpperCase());
        rate.setDescription(name);
        rate.setTypeID(type.getId());
        rate.setUnitCost(Money.ZERO);
        rate.setActiveFlag(true);
        return ok(MethodConst.TAX_RATE_UPDATE_ITEM, request -> request.addObject(TaxRateModule.KEY_TAX_RATE, rate))
                .getObject(TaxRateModule.KEY_TAX_RATE, TaxRate.class).getID();
    }
}
