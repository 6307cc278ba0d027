/*
 * Exercises the UPS and USPS methods of IntegrationModule the way the shipping and setup screens
 * call them. UPS state lives in sysproperties rows and in the upsaccount table; tests seed it with
 * TestClient.setProperties and StoredRows.insert and read it back with count queries, and
 * UpsConnection.getRequests shows what was sent to UPS. For USPS, a ServiceStandIn HTTP server
 * answers the token and address paths and records each request, so the test can check headers,
 * bodies and how many calls were made. ok is used where a call must succeed and call where an
 * error reply is expected.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.integration.LogicUPS;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.integration.ShipUpsDetailsFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.shipping.UpsAccountFpo;
import com.dortevia.fbo.impl.shipping.CartonImpl;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.integration.ups.AccessLicenseRequest;
import com.dortevia.integration.ups.ManageAccountRequest;
import com.dortevia.integration.ups.RegisterRequest;
import com.dortevia.integration.ups.RatedShipment;
import com.dortevia.integration.ups.ShipmentAcceptResponse;
import com.dortevia.integration.ups.ShipmentConfirmResponse;
import com.dortevia.integration.ups.UPSConst;
import com.dortevia.integration.ups.UpsConnection;
import com.dortevia.integration.ups.UpsShipment;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The UPS integration (job 7.22) and USPS address validation (jobs 7.24, 12.2) through
 * IntegrationModule as the shipping and setup screens call it. UPS is the stand-in that rates and
 * labels what it is sent; USPS is a service the test starts.
 */
class IntegrationModuleTest {

    @Test
    void registrationKeepsTheLicenseTheUserAndItsAccount() throws Exception {
        // A request with a password but no user name has to be refused with a message naming both
        // fields.
        RegisterRequest register = new RegisterRequest();
        register.setPassword("secret");
        assertTrue(register(register).getErrorMessage().contains("user name and password"));

        String user = unique("upsuser");
        // The licence request is sent with the agreement text fetched from the server; accepting
        // it stores the access licence number property.
        AccessLicenseRequest licence = new AccessLicenseRequest();
        licence.setCompanyName(user);
        licence.setAccessLicenseText(ok(MethodConst.INTEGRATION_UPS_GET_LICENSE_AGREEMENT, request -> { })
                .getObject(UPSConst.LICENSE_AGREEMENT.getString(), String.class));
        ok(MethodConst.INTEGRATION_UPS_ACCESS_LICENSE_REQUEST, request -> request.addObject(KeyConst.UPS_ACCESS_LICENSE_REQUEST, licence));
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM sysproperties WHERE sysKey = ?", LogicUPS.PROPERTY_ACCESS_LICENSE_NUMBER));

        register.setUserName(user);
        // The account number is "R" followed by the user name's hash modulo 100000; a hash of
        // 1234567, for example, gives "R34567".
        register.setShipperAccountNumber("R" + user.hashCode() % 100000);
        assertFalse(register(register).isMessageException());
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM sysproperties WHERE sysKey = ? AND sysValue = ?", LogicUPS.PROPERTY_USER_ID, user));
        // count returns the first column of the first row, so selecting defaultFlag and expecting
        // 1 means this account became the default.
        assertEquals(1, TestClient.count("SELECT defaultFlag FROM upsaccount WHERE accountNumber = ?", register.getShipperAccountNumber()));
        assertTrue(integrated(true));
        // UPS refuses a user name it has registered before
        assertTrue(register(register).getErrorMessage().contains("already registered"));
        // Unregistering clears the registration, so other tests start unregistered.
        ok(MethodConst.INTEGRATION_UPS_UNREGISTER, request -> { });
    }

    @Test
    void accountsAreKeptWithOneDefault() throws Exception {
        // Setting a licence number directly avoids a registration; two accounts are seeded, and
        // only the first is the default.
        TestClient.setProperties(Map.of(LogicUPS.PROPERTY_ACCESS_LICENSE_NUMBER, "AL" + unique("")));
        int first = StoredRows.insert("INSERT INTO upsaccount (accountNumber, defaultFlag) VALUES ('A11111', 1)");
        int second = StoredRows.insert("INSERT INTO upsaccount (accountNumber, defaultFlag) VALUES ('A22222', 0)");
        assertTrue(integrated(false));

        // the number is checked before UPS is asked; a new one is added to the user at UPS and kept
        assertTrue(manage("").getErrorMessage().contains("account number is required"));
        // "a11111" matches the stored "A11111", so the duplicate check ignores case.
        assertTrue(manage("a11111").getErrorMessage().contains("already been added"));
        assertFalse(manage("A33333").isMessageException());
        // A newly added account is not made the default.
        assertEquals(0, TestClient.count("SELECT defaultFlag FROM upsaccount WHERE accountNumber = 'A33333'"));

        ok(MethodConst.INTEGRATION_UPS_SET_DEFAULT_ACCOUNT, request -> request.add(KeyConst.UPS_ACCOUNT_ID, second));
        assertEquals(1, TestClient.count("SELECT defaultFlag FROM upsaccount WHERE id = ?", second));
        assertEquals(0, TestClient.count("SELECT defaultFlag FROM upsaccount WHERE id = ?", first));
        // Account id 0 matches no account and is refused.
        assertTrue(call(MethodConst.INTEGRATION_UPS_SET_DEFAULT_ACCOUNT, request -> request.add(KeyConst.UPS_ACCOUNT_ID, 0)).isMessageException());
        assertTrue(integrated(true));

        List<UpsAccountFpo> accounts = ok(MethodConst.INTEGRATION_UPS_ACCOUNTS, request -> { }).getList(KeyConst.UPS_ACCOUNTS, UpsAccountFpo.class);
        assertTrue(accounts.stream().anyMatch(account -> account.getId() == first && !account.isDefaultFlag()));
        // The last account is the most recently added one, A33333.
        assertEquals("A33333", ok(MethodConst.INTEGRATION_UPS_GET_LAST_ACCOUNT, request -> { })
                .getObject(KeyConst.UPS_ACCOUNT, UpsAccountFpo.class).getAccountNumber());

        // removing the default makes the oldest one left the default
        ok(MethodConst.INTEGRATION_UPS_REMOVE_ACCOUNT, request -> request.add(KeyConst.UPS_ACCOUNT_ID, second));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM upsaccount WHERE id = ?", second));
        assertEquals(1, TestClient.count("SELECT defaultFlag FROM upsaccount WHERE id = ?", first));

        ok(MethodConst.INTEGRATION_UPS_UNREGISTER, request -> { });
        // Unregistering deletes every UPS account and the licence number, after which the module
        // reports itself as not integrated.
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM upsaccount"));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM sysproperties WHERE sysKey = ?", LogicUPS.PROPERTY_ACCESS_LICENSE_NUMBER));
        assertFalse(integrated(false));
    }

    @Test
    void customerClassificationIsKeptAndCleared() throws Exception {
        // The code is stored and read back; saving an empty string clears it, so the next read
        // returns null.
        ok(MethodConst.INTEGRATION_UPS_SAVE_CLASSIFICATION_CODE, request -> request.add(KeyConst.UPS_CLASSIFICATION_CODE, "04"));
        EVEvent reply = ok(MethodConst.INTEGRATION_UPS_GET_CUSTOMER_CLASSIFICATION, request -> { });
        assertEquals("04", reply.getString(KeyConst.UPS_CLASSIFICATION_CODE));
        ok(MethodConst.INTEGRATION_UPS_SAVE_CLASSIFICATION_CODE, request -> request.add(KeyConst.UPS_CLASSIFICATION_CODE, ""));
        assertNull(ok(MethodConst.INTEGRATION_UPS_GET_CUSTOMER_CLASSIFICATION, request -> { }).getString(KeyConst.UPS_CLASSIFICATION_CODE));
    }

    @Test
    void shipmentsAreRatedLabelledVoidedAndReturned() throws Exception {
        CustomerFpo customer = SalesData.customer(unique("UPS Customer "));
        ProductFpo widget = SalesData.stockedProduct(unique("UW"), 9.00, 10);
        ProductFpo bolt = SalesData.stockedProduct(unique("UB"), 1.00, 10);
        // The order is saved twice, first with false and then with true, and the second result is
        // what gets rated and shipped.
        SO so = SalesData.save(SalesData.save(SalesData.order(customer, widget, 2, bolt, 3), false), true);

        // every service is rated when none is named; each carton bills at its weight rounded up
        UpsShipment rateRequest = new UpsShipment();
        // Cartons of 2.5 and 4 bill at 3 and 4, so every rated service must show a billing weight
        // of 7.
        rateRequest.setCartons(List.of(carton(2.5), carton(4)));
        List<RatedShipment> rates = ok(MethodConst.INTEGRATION_UPS_SEND_RATES_REQUEST, request -> {
            request.addObject(KeyConst.SO, so);
            request.addObject(KeyConst.SHIPMENT, rateRequest);
        }).getList(KeyConst.UPS_RESPONSE, RatedShipment.class);
        assertTrue(rates.size() > 1);
        assertTrue(rates.stream().allMatch(rate -> rate.getBillingWeight().intValue() == 7 && rate.getTotalCharges().isPositive()));
        List<Object> sent = UpsConnection.getRequests();
        // The last request UPS received holds the ship-to postal code taken from the order.
        assertEquals("84401", ((UpsShipment) sent.get(sent.size() - 1)).getShipTo().getPostalCode());

        SalesData.pickOrder(so.getSoFpo().getId());
        // Picking the order creates a ship row, which is found by the order id.
        int shipId = (Integer) SalesData.value("SELECT id FROM ship WHERE soId = ?", so.getSoFpo().getId());
        Shipment shipment = ok(MethodConst.GET_SHIP_DETAILS, request -> request.add(ShipModule.KEY_SHIP_ID, shipId))
                .getObject(ShipModule.KEY_SHIPMENT, Shipment.class);
        // A carrier service with code '03' is inserted and put on the shipment so that the confirm
        // request has a UPS service to name.
        shipment.setCarrierServiceId(StoredRows.insert("INSERT INTO carrierservice (activeFlag, carrierId, readOnly, code, name) VALUES (1, 0, 0, '03', 'UPS Ground')"));
        ShipmentConfirmResponse confirmed = ok(MethodConst.INTEGRATION_UPS_SEND_CONFIRM, request -> {
            request.addObject("shipment", shipment);
            // Confirming with an empty details object stores one shipupsdetails row for this
            // shipment.
            request.addObject("ShipUPSDetails", new ShipUpsDetailsFpo());
        }).getObject(KeyConst.SHIP_CONFIRM_RESPONSE, ShipmentConfirmResponse.class);
        assertTrue(confirmed.getTotalCharges().isPositive());
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM shipupsdetails WHERE shipId = ?", shipId));

        // the accepted shipment carries UPS's number and a tracking number per carton, kept when saved
        Shipment labelled = ok(MethodConst.INTEGRATION_UPS_SEND_ACCEPT, request -> request.addObject("shipment", shipment))
                .getObject(KeyConst.SHIPMENT, Shipment.class);
        // Saving the accepted shipment stores UPS's shipment number on the ship row and the first
        // carton's tracking number on its shipcarton row.
        ok(MethodConst.SAVE_SHIP, request -> request.addObject(ShipModule.KEY_SHIPMENT, labelled));
        assertEquals(confirmed.getShipmentIdentificationNumber(), SalesData.value("SELECT shipmentIdentificationNumber FROM ship WHERE id = ?", shipId));
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM shipcarton WHERE shipId = ? AND trackingNum = ?", shipId,
                labelled.getCartons().get(0).getTrackingNum()));
        // The unsaved shipment object is sent to accept a second time and is refused as not
        // confirmed.
        assertTrue(call(MethodConst.INTEGRATION_UPS_SEND_ACCEPT, request -> request.addObject("shipment", shipment))
                .getErrorMessage().contains("has not been confirmed"));

        // a voided shipment is gone at UPS, so a second void is refused
        ok(MethodConst.INTEGRATION_UPS_SEND_VOID, request -> request.addObject("shipment", labelled));
        // The shipment was already voided, so a second void is refused.
        assertTrue(call(MethodConst.INTEGRATION_UPS_SEND_VOID, request -> request.addObject("shipment", labelled)).isMessageException());

        UpsShipment returned = new UpsShipment();
        returned.setServiceCode("03");
        // A service code alone is not enough for a return; the return service code is also
        // required.
        assertTrue(returnShipment(returned, shipment).getErrorMessage().contains("return service is required"));
        returned.setReturnServiceCode("9");
        EVEvent returnedReply = returnShipment(returned, shipment);
        assertFalse(returnedReply.isMessageException());
        // the return's label and tracking number come back to be kept
        ShipmentAcceptResponse label = returnedReply.getObject(KeyConst.UPS_RESPONSE, ShipmentAcceptResponse.class);
        // The first package result must carry a tracking number starting with "1Z" and a label
        // image.
        assertTrue(label.getPackageResults().get(0).getTrackingNumber().startsWith("1Z") && label.getPackageResults().get(0).getLabelImage() != null);
    }

    /**
     * Builds a carton with only its freight weight set, which is all that rating reads here.
     */
    private static Carton carton(double weight) {
        Carton carton = new CartonImpl();
        carton.setFreightWeight(new Quantity(weight));
        return carton;
    }

    /**
     * Sends the return request together with the original shipment, through call, so errors come
     * back for the caller to check.
     */
    private static EVEvent returnShipment(UpsShipment returned, Shipment shipment) throws Exception {
        return call(MethodConst.INTEGRATION_UPS_SEND_RETURN_SHIPMENT, request -> {
            request.addObject(KeyConst.UPS_SHIPMENT, returned);
            request.addObject(KeyConst.SHIPMENT, shipment);
        });
    }

    /**
     * Sends a registration through call so a refusal can be inspected.
     */
    private static EVEvent register(RegisterRequest register) throws Exception {
        return call(MethodConst.INTEGRATION_UPS_REGISTER, request -> request.addObject(KeyConst.UPS_REGISTER_REQUEST, register));
    }

    @Test
    void uspsValidatesTheAddressWithATokenItRenewsWhenExpired() throws Exception {
        // The state code is "Q" plus the first four digits of a unique value with all non-digits
        // stripped, which keeps it unique per run; that value must hold at least four digits.
        String code = "Q" + unique("").replaceAll("\\D", "").substring(0, 4);
        int stateId = ok(MethodConst.ADD_STATE, request -> request.addObject(KeyConst.STATE_NEW, new StateFpo("Quay " + code, code, CountryConst.US.getId())))
                .getInt(KeyConst.STATE_ID);
        Encryptor encryptor = Encryptor.getInstance();
        // The client id and secret are stored encrypted, and the token and its expiry are blanked,
        // so the first validation has to fetch a token.
        TestClient.setProperties(Map.of(SystemPropertyConst.COMPANY_USPS_CLIENT_ID.getName(), encryptor.encrypt("client-1"),
                SystemPropertyConst.COMPANY_USPS_CLIENT_SECRET.getName(), encryptor.encrypt("secret-1"),
                SystemPropertyConst.COMPANY_USPS_OAUTH.getName(), "", SystemPropertyConst.COMPANY_USPS_OAUTH_EXPIRATION.getName(), ""));
        // Counts token requests and numbers the tokens T1, T2 and so on, so the test can tell
        // which token each call used.
        AtomicInteger tokens = new AtomicInteger();
        try (ServiceStandIn usps = new ServiceStandIn()) {
            // a token that lasts an hour; the address comes back in standard form
            usps.answer("/ext/usps/oauth2/v3/token", request -> new ServiceStandIn.Answer(200, "{\"access_token\":\"T" + tokens.incrementAndGet()
                    + "\",\"token_type\":\"Bearer\",\"issued_at\":" + System.currentTimeMillis() + ",\"expires_in\":3600}"));
            // The query is split on "&" and at the first "=" of each pair, with no URL decoding.
            // The street's leading number picks the answer: "0 " gives a JSON 400 error, "9 "
            // gives a 503 HTML page, "1 " gives a fixed answer with no second line or ZIP+4, and
            // any other street is echoed in upper case with "STE 4" and ZIP+4 "1234".
            usps.answer("/ext/usps/api/addresses/v3/address", request -> {
                Map<String, String> query = new HashMap<>();
                for (String pair : request.query().split("&")) {
                    query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                if (query.get("streetAddress").startsWith("0 ")) {
                    return new ServiceStandIn.Answer(400, "{\"apiVersion\":\"3\",\"error\":{\"code\":\"400\",\"message\":\"Address Not Found.\"}}");
                }
                if (query.get("streetAddress").startsWith("9 ")) {
                    return new ServiceStandIn.Answer(503, "<html>USPS is down</html>");
                }
                if (query.get("streetAddress").startsWith("1 ")) {
                    return new ServiceStandIn.Answer(200, "{\"address\":{\"streetAddress\":\"1 MAIN ST\",\"city\":\"OGDEN\",\"state\":\""
                            + query.get("state") + "\",\"ZIPCode\":\"84401\"}}");
                }
                return new ServiceStandIn.Answer(200, "{\"address\":{\"streetAddress\":\"" + query.get("streetAddress").toUpperCase()
                        + "\",\"secondaryAddress\":\"STE 4\",\"city\":\"" + query.get("city").toUpperCase() + "\",\"state\":\""
                        + query.get("state") + "\",\"ZIPCode\":\"" + query.get("ZIPCode") + "\",\"ZIPPlus4\":\"1234\"}}");
            });

            // The second line is joined to the street with a newline and the ZIP+4 is appended
            // with a hyphen, while the local state id and the US country id are kept.
            AddressFpo validated = validate(usAddress("12 harbour rd", stateId, "84401")).getObject(KeyConst.ADDRESS, AddressFpo.class);
            assertEquals("12 HARBOUR RD\nSTE 4", validated.getStreet());
            assertEquals("OGDEN", validated.getCity());
            assertEquals(stateId, validated.getStateId());
            assertEquals("84401-1234", validated.getZip());
            assertEquals(CountryConst.US.getId(), validated.getCountryId());
            // The token request body carries the decrypted client id, the address call sends the
            // token as a Bearer header, and the stored token is kept encrypted.
            assertTrue(usps.sent("/ext/usps/oauth2").get(0).body().contains("\"client_id\":\"client-1\""));
            assertEquals("Bearer T1", usps.sent("/ext/usps/api").get(0).authorization());
            assertEquals("T1", encryptor.decrypt((String) StoredRows.value("SELECT sysValue FROM sysproperties WHERE sysKey = ?",
                    SystemPropertyConst.COMPANY_USPS_OAUTH.getName())));

            // the kept token serves until it expires; then a new one is asked for and kept
            assertTrue(validate(usAddress("0 nowhere", stateId, "84401-0000")).getErrorMessage().contains("Address Not Found."));
            assertEquals(1, tokens.get());
            // An expiry in the past forces a new token, T2, which the third address request (index
            // 2) must carry.
            TestClient.setProperties(Map.of(SystemPropertyConst.COMPANY_USPS_OAUTH_EXPIRATION.getName(), "2020-01-01T00:00:00Z"));
            assertFalse(validate(usAddress("12 harbour rd", stateId, "84401")).isMessageException());
            assertEquals(2, tokens.get());
            assertEquals("Bearer T2", usps.sent("/ext/usps/api").get(2).authorization());

            // a refused token stops the validation
            TestClient.setProperties(Map.of(SystemPropertyConst.COMPANY_USPS_OAUTH_EXPIRATION.getName(), "2020-01-01T00:00:00Z"));
            // The expiry is reset to the past so a token has to be requested, and this time the
            // token endpoint refuses it.
            usps.answer("/ext/usps/oauth2/v3/token", request -> new ServiceStandIn.Answer(401, "{\"error\":\"invalid_client\"}"));
            assertTrue(validate(usAddress("12 harbour rd", stateId, "84401")).getErrorMessage().contains("Unable to obtain USPS OAuth token"));

            assertTrue(validate(usAddress("", stateId, "84401")).getErrorMessage().contains("without a street"));
            assertTrue(validate(usAddress("12 harbour rd", 0, "84401")).getErrorMessage().contains("without a state"));
            // The blank-street and zero-state checks refuse before any address call, as does the
            // refused token, so only the first three address requests ever reached USPS.
            assertEquals(3, usps.sent("/ext/usps/api").size());

            // an address without a zip; an answer without a second line or ZIP+4; an error page that is not JSON
            usps.answer("/ext/usps/oauth2/v3/token", request -> new ServiceStandIn.Answer(200, "{\"access_token\":\"T3\",\"expires_in\":3600}"));
            // An address with a null zip is accepted; the answer has no second line and no ZIP+4,
            // so the street and zip come back unchanged.
            validated = validate(usAddress("1 main st", stateId, null)).getObject(KeyConst.ADDRESS, AddressFpo.class);
            assertEquals("1 MAIN ST", validated.getStreet());
            assertEquals("84401", validated.getZip());
            // The body of the non-JSON error page is passed back in the error message.
            assertTrue(validate(usAddress("9 main st", stateId, "84401")).getErrorMessage().contains("USPS is down"));
        }
    }

    /**
     * Builds a US address in lower case, so the upper-case values in USPS answers show that the
     * reply data replaced it.
     */
    private static AddressFpo usAddress(String street, int stateId, String zip) {
        AddressFpo address = new AddressFpo();
        address.setName("Dock");
        address.setStreet(street);
        address.setCity("ogden");
        address.setStateId(stateId);
        address.setZip(zip);
        address.setCountryId(CountryConst.US.getId());
        return address;
    }

    private static EVEvent validate(AddressFpo address) throws Exception {
        return call(MethodConst.INTEGRATION_USPS_VALIDATE_ADDRESS, request -> request.addObject(KeyConst.ADDRESS, address));
    }

    /**
     * The shipping-module flag is sent only when inShipping is true; the result is read under
     * UPSConst.INTEGRATED.
     */
    private static boolean integrated(boolean inShipping) throws Exception {
        return ok(MethodConst.INTEGRATION_UPS_IS_INTEGRATED, request -> {
            if (inShipping) {
                request.add(KeyConst.IS_SHIPPING_MODULE, true);
            }
        }).getBoolean(UPSConst.INTEGRATED.getString());
    }

    /**
     * Wraps the number in a manage-account request and sends it through call, so refusals come
     * back for the caller to inspect.
     */
    private static EVEvent manage(String accountNumber) throws Exception {
        ManageAccountRequest manage = new ManageAccountRequest();
        manage.setAccountNumber(accountNumber);
        return call(MethodConst.INTEGRATION_UPS_MANAGE_ACCOUNT, request -> request.addObject(KeyConst.UPS_MANAGE_ACCOUNT_REQUEST, manage));
    }
}
