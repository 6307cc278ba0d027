/*
 * Connects gateway code under test to the engine the way the desktop client does. connect installs
 * a proxy EVEManager in EVEManagerUtil, and that proxy turns each created request into a
 * TestClient call for the same method. disconnect clears the manager again. order creates a
 * customer and saves a sales order through the engine methods the order screen uses, failing the
 * test on any error reply. connect must run first, because order hands the stored order the
 * installed manager.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.client.repository.FBDataCache;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.peldatec.eve.event.MesgConst;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The desktop client's side of a payment: the connection through which the gateways and panels
 * send their requests (handed to the engine as a logged-in client's are), and the orders they pay.
 */
public final class PaymentClient {

    /**
     * Only static helpers, so no instances.
     */
    private PaymentClient() {
    }

    /**
     * Makes the client's connection the one the gateways and panels reach through
     * EVEManagerUtil: requests are created, sent and answered as the engine answers a client.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static EVEManager connect() {
        // Makes sure the engine is running before any proxied request is forwarded to it.
        EngineFixture.get();
        // The client's copies of the server's lists are the server's own lists here.
        FBDataCache cache = (FBDataCache) Proxy.newProxyInstance(FBDataCache.class.getClassLoader(), new Class<?>[] {FBDataCache.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // Only getList and getData are served, both straight from ServerCache. Any
                    // other cache method throws, so unexpected client-side cache use surfaces as a
                    // test failure.
                    case "getList" -> ServerCache.getCacheList((CacheListType) args[0]);
                    case "getData" -> ServerCache.getCacheObject((CacheListType) args[0], (Integer) args[1]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // Records which engine method each created request targets. IdentityHashMap keys by
        // reference, so every request object keeps its own entry whatever its equals does.
        Map<EVEvent, MethodConst> methods = Collections.synchronizedMap(new IdentityHashMap<>());
        EVEManager manager = (EVEManager) Proxy.newProxyInstance(EVEManager.class.getClassLoader(), new Class<?>[] {EVEManager.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "createRequest" -> {
                        MethodConst called = (MethodConst) args[0];
                        // The request is addressed from the fixture's client to the server, with
                        // the called method as its destination.
                        EVEvent request = new EVEventImpl(new EventLocation(EngineFixture.CLIENT, "test", "reply"),
                                new EventLocation(SpringFactoryEve.SERVER_NAME, called), MesgConst.MSG_REQUEST, MesgConst.NORMAL);
                        methods.put(request, called);
                        yield request;
                    }
                    // remove ties each request to a single send. A second send of the same request
                    // finds no method and passes null to send.
                    case "sendAndWait" -> send(methods.remove(args[0]), (EVEvent) args[0]);
                    // Forwards the request just as sendAndWait does, but reports only whether the
                    // reply was free of a message exception.
                    case "send" -> !send(methods.remove(args[0]), (EVEvent) args[0]).isMessageException();
                    case "getCacheFBData" -> cache;
                    case "getUserCredentials" -> administrator();
                    // Proxies route hashCode, equals and toString through this handler too, so
                    // without these cases they would throw UnsupportedOperationException.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "test client connection";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        EVEManagerUtil.setEveManager(manager);
        return manager;
    }

    /** The logged-in user of the client: the administrator, as the engine fixture's session is. */
    private static UserCredentials administrator() {
        // User id 1 with the name admin, the same identity the engine fixture's session uses.
        UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
        credentials.setUserId(1);
        return credentials;
    }

    public static void disconnect() {
        // After this, EVEManagerUtil no longer holds the proxy from connect.
        EVEManagerUtil.setEveManager(null);
    }

    private static EVEvent send(MethodConst method, EVEvent request) throws InterruptedException {
        // TestClient builds a fresh request for the method, and the original request's data map is
        // copied into it wholesale. The engine's reply, errors included, is returned unchanged.
        return TestClient.call(method, copy -> ((EVEventImpl) copy).getData().putAll(((EVEventImpl) request).getData()));
    }

    /**
     * Fails the test with the method and the engine's error text if the reply is an exception, and
     * otherwise returns the reply.
     */
    private static EVEvent ok(MethodConst method, java.util.function.Consumer<EVEvent> fill) throws InterruptedException {
        EVEvent reply = TestClient.call(method, fill);
        assertFalse(reply.isMessageException(), method + ": " + reply.getErrorMessage());
        return reply;
    }

    /**
     * A saved, not yet paid order of a new customer (named from the prefix, one main office
     * address), as the order screen builds it.
     */
    public static SO order(String customerPrefix) throws InterruptedException {
        // The suffix is nanoTime modulo 10^12 written in base 36, for example 35 gives "z". It is
        // at most eight characters, since 36^8 is above 10^12, and it gives each order its own
        // customer.
        String customerName = customerPrefix + " " + Long.toString(System.nanoTime() % 1_000_000_000_000L, 36);
        CustomerFpo customer = new CustomerFpo();
        customer.setName(customerName);
        customer.setStatusId(10);
        customer.setDefaultPaymentTermsId(1);
        customer.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        customer.setTaxRateId(1);
        AddressFpo address = new AddressFpo();
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setDefaultFlag(true);
        address.setName("Main Office");
        address.setAttn(customerName);
        address.setStreet("12 Harbour Road\nUnit 4");
        address.setCity("Ogden");
        address.setZip("84401");
        // A mutable list holding the single address, sent along with the customer.
        ArrayList<AddressFpo> addresses = new ArrayList<>(List.of(address));
        // The engine answers with the stored customer, whose id is used to load its details.
        CustomerFpo saved = ok(MethodConst.UPDATE_CUSTOMER_ITEM, request -> {
            request.addObject(CustomerModule.KEY_CUSTOMER, customer);
            request.addObject(KeyConst.ADDRESS, addresses);
        }).getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class);

        SO so = new SO();
        EVEvent details = ok(MethodConst.GET_CUSTOMER_DETAILS, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId()));
        // Loads the customer and its addresses as the engine stored them, and sets them on the
        // order with the true flag.
        so.setCustomerId(details.getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class), true, details.getList(KeyConst.ADDRESS, AddressFpo.class));
        // The order gets the company's default carrier, read from the order screen's init data.
        so.getSoFpo().setCarrierId(ok(MethodConst.GET_SO_INIT_DATA, request -> { }).getObject(KeyConst.COMPANY, CompanyFpo.class).getDefaultCarrier());
        // Draws the next number from the sales-order auto-number sequence.
        so.getSoFpo().setNum(ok(MethodConst.GET_NEXT_SO_NUMBER,
                request -> request.add(KeyConst.TYPE, SystemPropertyConst.SO_AUTO_NUMBER.getName())).getString(KeyConst.ORDER_NUM));
        // Strips non-word characters and lowercases the name, so "Intuit Buyer 1a2b" gives the
        // local part "intuitbuyer1a2b".
        so.getSoFpo().setEmail(customerName.replaceAll("\\W", "").toLowerCase() + "@example.com");
        so.getSoFpo().setPhone("801-555-0134");
        // Everything after this works on the engine's saved copy, not the order built above.
        SO stored = ok(MethodConst.SAVE_SO, request -> request.addObject(KeyConst.SO_NEW, so)).getObject(KeyConst.SO_NEW, SO.class);
        // Set on the stored copy because gateway code reads it. The Pinch link test expects it as
        // the payer's full name.
        stored.setCustomerName(customerName);
        // Lets code that receives the order reach the engine through the connection installed by
        // connect.
        stored.setEveManager(EVEManagerUtil.getEveManager());
        return stored;
    }
}
