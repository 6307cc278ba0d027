/*
 * Drives the payment gateway and stored payment requests through the same event calls the screens
 * use, then checks both the replies and the database rows they leave. Each test sets up a gateway
 * with setUp, and later setups replace or add to it. The paymentgateway table and the gateway
 * setting in sysproperties are the state shared between calls, and removeGateway empties them
 * after every test. Stored wallets, wallet payments and cards on file are keyed by customer and
 * gateway name, so each test makes its own customer through SalesData and reads the results back
 * with the list and load helpers below.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.AuthorizeDotNetGateway;
import com.peldatec.eve.modules.logic.payment.CardConnectGateway;
import com.peldatec.eve.modules.logic.payment.CloverConnectGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.eve.modules.logic.payment.PinchPaymentsGateway;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.rows;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Payment gateway setup (jobs 7.33, 11.1, 11.7) and the customer's stored payments and cards
 * (job 7.14) through PaymentGatewayModule and CustomerModule, as the setup and payment panels call
 * them.
 */
class PaymentGatewayModuleTest {

    /**
     * Decrypts the stored credential columns so they can be compared with the plain values that
     * were sent.
     */
    private static final Encryptor ENCRYPTOR = Encryptor.getInstance();

    /**
     * Runs after every test, passed or failed, so the next test starts with no gateway stored. A
     * test that already removed its gateway makes this a second removal.
     */
    @AfterEach
    void removeGateway() throws Exception {
        ok(MethodConst.REMOVE_GATEWAY, request -> { });
    }

    @Test
    void gatewayIsSetUpWithEncryptedCredentialsLoadedAndRemoved() throws Exception {
        // One day ahead (86,400,000 ms), so the expiration read back can be compared with an exact
        // Date.
        Date expires = new Date(System.currentTimeMillis() + 86_400_000L);
        // Five-argument credentials: login, secret, other, a null other2 and the expiration. The
        // asserts below map them to the login, secret, other and other2 columns.
        setUp(new PinchPaymentsGateway(new PaymentGatewayCredentials("merchant-7", "secret-key-7", "publishable-7", null, expires)));

        List<Map<String, Object>> stored = rows("SELECT * FROM paymentgateway");
        assertEquals(1, stored.size());
        Map<String, Object> row = stored.get(0);
        assertEquals(PinchPaymentsGateway.NAME, row.get("name"));
        assertEquals(PinchPaymentsGateway.class.getName(), row.get("javaClass"));
        // credentials are stored encrypted; an empty other2 stays as it is
        assertNotEquals("secret-key-7", row.get("secret"));
        assertEquals("merchant-7", ENCRYPTOR.decrypt((String) row.get("login")));
        assertEquals("secret-key-7", ENCRYPTOR.decrypt((String) row.get("secret")));
        assertEquals("publishable-7", ENCRYPTOR.decrypt((String) row.get("other")));
        assertNull(row.get("other2"));
        // Setup also records the chosen gateway's name under the payment gateway system property,
        // which the remove step later clears.
        assertEquals(PinchPaymentsGateway.NAME, value("SELECT sysValue FROM sysproperties WHERE sysKey = ?",
                SystemPropertyConst.PAYMENT_GATEWAY.getName()));

        // the client gets the gateway built from its record, with the credentials decrypted
        PaymentGateway loaded = loadGateway();
        // The gateway comes back as the class named in javaClass, not only as the base type.
        assertInstanceOf(PinchPaymentsGateway.class, loaded);
        assertEquals("merchant-7", loaded.getCredentials().getLogin());
        assertEquals("secret-key-7", loaded.getCredentials().getSecret());
        assertEquals("publishable-7", loaded.getCredentials().getOther());
        assertEquals(expires, loaded.getCredentials().getDateExpiration());

        // choosing another gateway replaces the first
        setUp(new AuthorizeDotNetGateway(new PaymentGatewayCredentials("api-login", "transaction-key")));
        // Only one row remains, and it is the new gateway's, so this setup deleted the earlier
        // record.
        assertEquals(List.of("Authorize.Net"), rows("SELECT name FROM paymentgateway").stream().map(r -> r.get("name")).toList());
        assertEquals("transaction-key", loadGateway().getCredentials().getSecret());

        ok(MethodConst.REMOVE_GATEWAY, request -> { });
        assertEquals(0L, value("SELECT COUNT(*) FROM paymentgateway"));
        // the setting naming the gateway is emptied, as the settings screens empty one
        assertEquals(0L, value("SELECT COUNT(*) FROM sysproperties WHERE sysKey = ?", SystemPropertyConst.PAYMENT_GATEWAY.getName()));
        // With no record left, the load reply holds no gateway object, so loadGateway returns null
        // rather than failing.
        assertNull(loadGateway());
    }

    @Test
    void cloverConnectKeepsItsRecordsWhenSavedAgainWhileOtherGatewaysAreReplaced() throws Exception {
        // Three-argument credentials: login, secret and other, with the secret read back below.
        setUp(new CloverConnectGateway(new PaymentGatewayCredentials("api:one", "MERCHANT-A", "processor.test")));
        setUp(new CloverConnectGateway(new PaymentGatewayCredentials("api:two", "MERCHANT-B", "processor.test")));
        // CloverConnectGateway rows accumulate, so two saves leave two rows instead of one.
        assertEquals(2L, value("SELECT COUNT(*) FROM paymentgateway"));
        // the latest record is the one in use
        assertEquals("MERCHANT-B", loadGateway().getCredentials().getSecret());

        setUp(new CardConnectGateway(new PaymentGatewayCredentials("api:three", "MERCHANT-C", "processor.test")));
        setUp(new CardConnectGateway(new PaymentGatewayCredentials("api:four", "MERCHANT-D", "processor.test")));
        // CardConnectGateway replaces on each save: the two CloverConnectGateway rows and the
        // first CardConnectGateway row are all gone, leaving one.
        assertEquals(1L, value("SELECT COUNT(*) FROM paymentgateway"));
        assertEquals("MERCHANT-D", loadGateway().getCredentials().getSecret());
    }

    @Test
    void storedGatewayWhoseClassIsGoneIsReportedWhenLoaded() throws Exception {
        setUp(new CardConnectGateway(new PaymentGatewayCredentials("api:x", "MERCHANT-X", "processor.test")));
        // Opens a separate JDBC connection to the test database so the stored class name can be
        // changed without going through the module. Try-with-resources closes the statement and
        // connection before the load call.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             Statement statement = connection.createStatement()) {
            // Points every stored row at a class name that is not on the classpath.
            statement.executeUpdate("UPDATE paymentgateway SET javaClass = 'com.example.RetiredGateway'");
        }

        // call is used rather than ok because the reply is expected to be an error here.
        EVEvent reply = call(MethodConst.LOAD_PAYMENT_GATEWAY, request -> { });
        assertTrue(reply.isMessageException());
        // The message names the gateway by its stored name, so the record can be identified even
        // though its class cannot be built. The full message is passed as the failure text.
        assertTrue(reply.getErrorMessage().contains("Unable to load payment gateway class for Card Connect"), reply.getErrorMessage());
    }

    @Test
    void walletPaymentsAreSavedListedAndDeleted() throws Exception {
        // A gateway must be set up first, since listing stored payments depends on one, as the end
        // of this test shows.
        setUp(new CardConnectGateway(new PaymentGatewayCredentials("api:secret", "MERCHANT-1", "processor.test")));
        // unique gives a fresh name, so this customer's wallets are not mixed with rows from other
        // runs.
        CustomerFpo customer = SalesData.customer(unique("Wallet Customer "));

        // the first payment brings a new wallet; the second is added to the wallet the panel finds
        saveWallet(new PaymentProfile(new WalletFpo(CardConnectGateway.NAME, "PROFILE-1", customer.getId()), walletPayment("PROFILE-1/1", "Checking - 6789")));
        // Reads the wallet back with its database id. Saving the next payment with it adds to that
        // wallet instead of creating a second one, which the wallet count of 1 below confirms.
        WalletFpo wallet = cardsOnFile(customer, CardConnectGateway.NAME).getObject(KeyConst.WALLET, WalletFpo.class);
        saveWallet(new PaymentProfile(wallet, walletPayment("PROFILE-1/2", "Savings - 4321")));

        EVEvent payments = ok(MethodConst.GET_CUSTOMER_WALLET_PAYMENTS, request -> {
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
            request.add(KeyConst.PAYMENT_GATEWAY, CardConnectGateway.NAME);
        });
        assertEquals("PROFILE-1", payments.getObject(KeyConst.WALLET, WalletFpo.class).getGatewayProfileId());
        List<WalletPaymentFpo> saved = payments.getList(KeyConst.WALLET_PAYMENT, WalletPaymentFpo.class);
        assertEquals(List.of("PROFILE-1/1", "PROFILE-1/2"), saved.stream().map(WalletPaymentFpo::getGatewayPaymentId).toList());
        // The saving user is recorded on each payment, and the test session's user comes back as
        // 1.
        assertEquals(1, saved.get(0).getLastChangedUserId());
        assertEquals(1L, value("SELECT COUNT(*) FROM wallet WHERE customerId = ?", customer.getId()));

        // LOAD_WALLET_PAYMENTS takes only the customer id, with no gateway name, and still finds
        // the same two payments in save order.
        List<WalletPaymentFpo> loaded = loadWalletPayments(customer);
        assertEquals(List.of("Checking - 6789", "Savings - 4321"), loaded.stream().map(WalletPaymentFpo::getInfo).toList());

        // Deleting one of two payments keeps the wallet.
        ok(MethodConst.DELETE_WALLET_PAYMENT, request -> request.addObject(KeyConst.WALLET_PAYMENT, loaded.get(0)));
        assertEquals(1, loadWalletPayments(customer).size());
        assertEquals(1L, value("SELECT COUNT(*) FROM wallet WHERE customerId = ?", customer.getId()));
        // the last payment takes its emptied wallet with it
        ok(MethodConst.DELETE_WALLET_PAYMENT, request -> request.addObject(KeyConst.WALLET_PAYMENT, loaded.get(1)));
        assertEquals(0L, value("SELECT COUNT(*) FROM wallet WHERE customerId = ?", customer.getId()));

        // without a gateway there are no stored payments to list
        ok(MethodConst.REMOVE_GATEWAY, request -> { });
        // The load answers with an empty list, not an error, when no gateway is set.
        assertEquals(0, loadWalletPayments(customer).size());
    }

    @Test
    void cardsOnFileAreSavedListedAndDeleted() throws Exception {
        setUp(new CloverConnectGateway(new PaymentGatewayCredentials("api:secret", "MERCHANT-2", "processor.test")));
        CustomerFpo customer = SalesData.customer(unique("Card Customer "));
        // Before any save, the customer has no wallet for this gateway: the reply holds a null
        // wallet and an empty card list.
        EVEvent none = cardsOnFile(customer, CloverConnectGateway.NAME);
        assertNull(none.getObject(KeyConst.WALLET, WalletFpo.class));
        assertEquals(0, none.getList(KeyConst.CARD_ON_FILE, CardOnFileFpo.class).size());

        // the payment panel saves each new card under the wallet it found (or a new one)
        saveWallet(new PaymentProfile(new WalletFpo(CloverConnectGateway.NAME, "PROFILE-9", customer.getId()), card("PROFILE-9/1", "Visa - 1111")));
        WalletFpo wallet = cardsOnFile(customer, CloverConnectGateway.NAME).getObject(KeyConst.WALLET, WalletFpo.class);
        saveWallet(new PaymentProfile(wallet, card("PROFILE-9/2", "Mastercard - 4444")));

        EVEvent found = cardsOnFile(customer, CloverConnectGateway.NAME);
        // The second card went into the wallet found above, so the same wallet id comes back.
        assertEquals(wallet.getId(), found.getObject(KeyConst.WALLET, WalletFpo.class).getId());
        List<CardOnFileFpo> cards = found.getList(KeyConst.CARD_ON_FILE, CardOnFileFpo.class);
        assertEquals(List.of("Visa - 1111", "Mastercard - 4444"), cards.stream().map(CardOnFileFpo::getInfo).toList());
        assertEquals(1, cards.get(1).getLastChangedUserId());
        assertEquals(2L, value("SELECT COUNT(*) FROM cardonfile WHERE walletId = ?", wallet.getId()));
        // another gateway's wallet of the same customer is not this one
        assertNull(cardsOnFile(customer, CardConnectGateway.NAME).getObject(KeyConst.WALLET, WalletFpo.class));

        List<CardOnFileFpo> loaded = loadCardsOnFile(customer);
        assertEquals(List.of("PROFILE-9/1", "PROFILE-9/2"), loaded.stream().map(CardOnFileFpo::getGatewayPaymentId).toList());

        ok(MethodConst.DELETE_CARD_ON_FILE, request -> request.addObject(KeyConst.CARD_ON_FILE, loaded.get(0)));
        assertEquals(List.of("PROFILE-9/2"), loadCardsOnFile(customer).stream().map(CardOnFileFpo::getGatewayPaymentId).toList());
        ok(MethodConst.DELETE_CARD_ON_FILE, request -> request.addObject(KeyConst.CARD_ON_FILE, loaded.get(1)));
        // Deleting the last card removes its wallet row as well, as it does for wallet payments.
        assertEquals(0L, value("SELECT COUNT(*) FROM wallet WHERE id = ?", wallet.getId()));
    }

    /**
     * Sends the whole gateway object. Depending on the gateway class, the stored record is either
     * replaced or added to.
     */
    static void setUp(PaymentGateway gateway) throws InterruptedException {
        ok(MethodConst.SETUP_GATEWAY, request -> request.addObject(KeyConst.PAYMENT_GATEWAY, gateway));
    }

    /**
     * Returns null when no gateway is stored.
     */
    static PaymentGateway loadGateway() throws InterruptedException {
        return ok(MethodConst.LOAD_PAYMENT_GATEWAY, request -> { }).getObject(KeyConst.PAYMENT_GATEWAY, PaymentGateway.class);
    }

    private static void saveWallet(PaymentProfile profile) throws InterruptedException {
        ok(MethodConst.SAVE_CUSTOMER_WALLET, request -> request.addObject(KeyConst.PAYMENT_PROFILE, profile));
    }

    /**
     * Returns the whole reply, because callers read both the wallet object and the card list from
     * it.
     */
    private static EVEvent cardsOnFile(CustomerFpo customer, String gatewayName) throws InterruptedException {
        return ok(MethodConst.GET_CUSTOMER_CARDS_ON_FILE, request -> {
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
            request.add(KeyConst.PAYMENT_GATEWAY, gatewayName);
        });
    }

    private static List<WalletPaymentFpo> loadWalletPayments(CustomerFpo customer) throws InterruptedException {
        return ok(MethodConst.LOAD_WALLET_PAYMENTS, request -> request.add(KeyConst.CUSTOMER_ID, customer.getId()))
                .getList(KeyConst.WALLET_PAYMENT, WalletPaymentFpo.class);
    }

    private static List<CardOnFileFpo> loadCardsOnFile(CustomerFpo customer) throws InterruptedException {
        return ok(MethodConst.LOAD_CARD_ON_FILE, request -> request.add(KeyConst.CUSTOMER_ID, customer.getId()))
                .getList(KeyConst.CARD_ON_FILE, CardOnFileFpo.class);
    }

    /**
     * The expiration is set to the current time. No test here checks its value, only that a
     * payment carrying one saves.
     */
    private static WalletPaymentFpo walletPayment(String gatewayPaymentId, String info) {
        WalletPaymentFpo payment = new WalletPaymentFpo();
        payment.setGatewayPaymentId(gatewayPaymentId);
        payment.setInfo(info);
        payment.setExpDate(new Date());
        return payment;
    }

    /**
     * Built like walletPayment but as a card on file, with the gateway payment id passed to the
     * constructor.
     */
    private static CardOnFileFpo card(String gatewayPaymentId, String info) {
        CardOnFileFpo card = new CardOnFileFpo(0, gatewayPaymentId);
        card.setInfo(info);
        card.setExpDate(new Date());
        return card;
    }
}
