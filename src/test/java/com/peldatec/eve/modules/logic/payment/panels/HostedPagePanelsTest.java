/*
 * Tests the hosted-page card panels from page answer to saved card: FishbowlBrowser.setPage
 * installs a function that answers the page's script with a chosen callback and values,
 * validateData takes the token or error from that answer, and processPayment sends the charge to a
 * ProcessorStandIn that replies with the JSON registered for its path. Every test gets a new
 * processor, connection and order, and the teardown clears the page before disconnecting. The
 * card-on-file setting is switched on once for the whole class. Within a test, validateData has to
 * run before processPayment because the token comes from it.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.eve.modules.logic.payment.FishbowlPaymentsGateway;
import com.peldatec.eve.modules.logic.payment.PaymentClient;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.eve.modules.logic.payment.PinchPaymentsGateway;
import com.peldatec.eve.modules.logic.payment.ProcessorStandIn;
import com.peldatec.eve.modules.logic.payment.StaxConnectGateway;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.FishbowlBrowser;

import java.awt.GraphicsEnvironment;
import java.util.Map;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.logic.payment.panels.CardPanelsTest.answer;
import static com.peldatec.eve.modules.logic.payment.panels.CardPanelsTest.payment;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The card panels that take the card in the processor's own page (jobs 11.3 and 11.5, the
 * payment panel contract of job 11.8): the page gives a token, the gateway charges it and the card
 * is kept on file when the customer chooses so.
 */
class HostedPagePanelsTest {

    /**
     * Name of the system property that turns card-on-file on; it is set to "true" for the whole
     * class and cleared after it.
     */
    private static final String CARD_ON_FILE = SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getName();

    /**
     * Created new for each test and closed in stop, so registered answers and recorded requests
     * never carry over; answers must be registered before processPayment, and last(path) gives the
     * latest request sent to that path.
     */
    private ProcessorStandIn processor;
    /**
     * The order every payment in a test is built against; its customer id is what the card-on-file
     * queries look up.
     */
    private SO so;

    @BeforeAll
    static void offerCardsOnFile() throws Exception {
        // with a display the panels' messages are dialogs that wait for a click
        assumeTrue(GraphicsEnvironment.isHeadless());
        // Set on the server before any test, so every panel offers keeping the card and the store
        // choice is on unless a test clears it.
        TestClient.setProperties(Map.of(CARD_ON_FILE, "true"));
    }

    @AfterAll
    static void stopOfferingCardsOnFile() throws Exception {
        // Cleared with an empty value so that later test classes do not see cards offered on file.
        TestClient.setProperties(Map.of(CARD_ON_FILE, ""));
    }

    @BeforeEach
    void start() throws Exception {
        // A fresh processor each time means that last(...) only ever sees requests from the
        // current test.
        processor = new ProcessorStandIn();
        PaymentClient.connect();
        so = PaymentClient.order("Page Buyer");
    }

    @AfterEach
    void stop() {
        // The page is cleared first so that a panel made later, in another test, cannot get this
        // test's scripted answer.
        FishbowlBrowser.setPage(null);
        PaymentClient.disconnect();
        processor.close();
    }

    @Test
    void brandPaymentsPageTokenIsChargedAndTheCardKeptOnFile() throws Exception {
        // Three-part credentials: merchant, API key and the token used by the page.
        FishbowlPaymentsGateway gateway = new FishbowlPaymentsGateway(new PaymentGatewayCredentials("merchant-1", "api-key-1", "page-token-1"));
        // The first answer is the tokenize error callback; validateData has to turn the
        // processor's state message into the panel's own Bill To message and throw.
        FishbowlBrowser.setPage((script, window) -> answer(script, window, "handleTokenizeError", "The address state field must have a value."));
        PosTransactionFpo payment = payment(so, "64.00");
        FishbowlPaymentsCreditCardPanel panel = new FishbowlPaymentsCreditCardPanel(payment, so, gateway);
        // Only the start is checked, since the thrown message may carry more text after it.
        assertTrue(assertThrows(FbiException.class, panel::validateData).getMessage().startsWith("The Bill To address requires a state."));

        // The same panel is validated again with a successful token, which shows that a failed
        // validation can be retried on one panel.
        FishbowlBrowser.setPage((script, window) -> answer(script, window, "handleTokenize", "pm-token-64"));
        panel.validateData();
        // The reply carries the transaction id, auth id and a saved payment method id, and the
        // card details from which the panel builds "Visa - 4242" from card_type "visa" and the
        // last four digits.
        processor.answer("POST", "/ext/stax/charge", 200, "{\"id\":\"TX-64\",\"auth_id\":\"A-64\",\"success\":true,\"payment_method_id\":\"PM-64\","
                + "\"payment_method\":{\"card_type\":\"visa\",\"card_last_four\":\"4242\",\"card_exp\":\"082031\"}}");
        panel.processPayment();
        // The charge sends the page's token as payment_method_id, while the card kept on file uses
        // PM-64 from the reply.
        assertTrue(processor.last("/ext/stax/charge").body().contains("\"payment_method_id\":\"pm-token-64\""));
        assertEquals("TX-64", payment.getTransactionId());
        assertEquals("A-64", payment.getAuthCode());
        assertEquals("Visa - 4242", payment.getInfo());
        // Exactly one card row must exist in this customer's wallet for this gateway, holding the
        // reply's payment method id and info.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM cardonfile c JOIN wallet w ON w.id = c.walletId WHERE w.customerId = ?"
                + " AND w.gatewayName = ? AND c.gatewayPaymentId = 'PM-64' AND c.info = 'Visa - 4242'", so.getSoFpo().getCustomerId(), FishbowlPaymentsGateway.NAME));

        // a card not kept on file keeps its auth code as well
        PosTransactionFpo once = payment(so, "5.00");
        // No new answer is registered, so the earlier charge reply answers again; that is why this
        // payment also gets auth code A-64.
        FishbowlPaymentsCreditCardPanel oncePanel = new FishbowlPaymentsCreditCardPanel(once, so, gateway);
        ((AbstractButton) CardPanelsTest.named(oncePanel, "chkStoreCardOnFile")).setSelected(false);
        oncePanel.validateData();
        oncePanel.processPayment();
        assertEquals("A-64", once.getAuthCode());
    }

    @Test
    void pinchPageTokenIsChargedAndTheCardKeptOnFile() throws Exception {
        // The login is a JSON object holding the application id, followed by the secret and the
        // publishable key.
        PinchPaymentsGateway gateway = new PinchPaymentsGateway(new PaymentGatewayCredentials("{\"APPLICATION_ID\":\"app-4\"}", "secret-4", "publishable-4"));
        // Both replies are registered up front; answer returns the processor, so the calls chain.
        // One path gives the access token and the other the realtime payment, whose attempt holds
        // the card source.
        processor.answer("POST", "/ext/pinch/connect/token", 200, "{\"access_token\":\"AT-4\"}")
                .answer("POST", "/ext/pinch/api/payments/realtime", 200, "{\"id\":\"pmt_70\",\"status\":\"approved\",\"payer\":{\"id\":\"pyr_70\"},"
                        + "\"attempts\":[{\"id\":\"att_70\",\"status\":\"approved\",\"source\":{\"id\":\"src_70\",\"displayCardNumber\":\"7070\"}}]}");
        // The tokenize callback gets the token, expiry month and year, cardholder name, two empty
        // values and the country.
        FishbowlBrowser.setPage((script, window) -> answer(script, window, "handleTokenize", "tkn_70", "03", "2031", "Pat Owner", "", "", "AU"));
        PosTransactionFpo payment = payment(so, "70.00");
        PinchPaymentsCreditCardPanel panel = new PinchPaymentsCreditCardPanel(payment, so, gateway);
        panel.validateData();
        panel.processPayment();

        String sent = processor.last("/ext/pinch/api/payments/realtime").body();
        // The amount is sent in cents, so 70.00 becomes 7000; the body is shown in the failure
        // message.
        assertTrue(sent.contains("\"token\":\"tkn_70\"") && sent.contains("\"amount\":7000") && sent.contains("\"fullName\":\"Pat Owner\""), sent);
        assertEquals("pmt_70", payment.getTransactionId());
        // Info is built from the attempt's displayCardNumber, not from a card type.
        assertEquals("Card # Last Four: 7070", payment.getInfo());
        // The wallet is keyed by the payer id from the reply and the card by the attempt's source
        // id.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM cardonfile c JOIN wallet w ON w.id = c.walletId WHERE w.customerId = ?"
                + " AND w.gatewayProfileId = 'pyr_70' AND c.gatewayPaymentId = 'src_70'", so.getSoFpo().getCustomerId()));
        // A negative amount is refused by processPayment itself, on a new panel that was never
        // validated.
        assertEquals("Amount cannot be negative.", assertThrows(FbiException.class,
                () -> new PinchPaymentsCreditCardPanel(payment(so, "-1.00"), so, gateway).processPayment()).getMessage());
    }

    @Test
    void staxPayPageTokenIsCharged() throws Exception {
        // This gateway posts to the same charge path as the brand gateway, with its own three-part
        // credentials.
        StaxConnectGateway gateway = new StaxConnectGateway(new PaymentGatewayCredentials("merchant-2", "api-key-2", "page-token-2"));
        FishbowlBrowser.setPage((script, window) -> answer(script, window, "handleTokenize", "pm-token-15"));
        // This reply has last_four at the top level and no payment_method object, so the payment
        // info is just the four digits.
        processor.answer("POST", "/ext/stax/charge", 200, "{\"id\":\"TX-15\",\"auth_id\":\"A-15\",\"success\":true,\"last_four\":\"1515\"}");
        PosTransactionFpo payment = payment(so, "15.00");
        StaxCreditCardPanel panel = new StaxCreditCardPanel(payment, so, gateway);
        panel.validateData();
        panel.processPayment();
        assertEquals("TX-15", payment.getTransactionId());
        assertEquals("1515", payment.getInfo());
    }
}
