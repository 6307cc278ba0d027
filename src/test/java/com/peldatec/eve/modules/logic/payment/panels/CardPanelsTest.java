/*
 * Tests the card, terminal, hosted-page and bank-account panels the way the payment dialog uses
 * them: validateData first, then processPayment. processPayment fills the PosTransactionFpo and
 * may keep the card in the customer's wallet or on file, after which a test may save the payment
 * with the order. The processor and tokenizer clients answer only what setAnswer gives them and
 * record each request. The hosted payment page is a callback set with FishbowlBrowser.setPage.
 * Stored cards are turned on for the whole class. Each test gets a fresh connection, order and
 * empty request lists, and answers are reset afterwards so no test sees another's.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.eve.modules.logic.payment.CardConnectGateway;
import com.peldatec.eve.modules.logic.payment.CloverConnectGateway;
import com.peldatec.eve.modules.logic.payment.PaymentClient;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.eve.modules.logic.payment.RunPaymentsGateway;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.integration.cardconnect.CardConnectClient;
import com.dortevia.integration.cardconnect.CardConnectResponse;
import com.dortevia.integration.cardconnect.cardsecure.CardSecureClient;
import com.dortevia.integration.cardconnect.cardsecure.CardSecureResponse;
import com.dortevia.integration.runpayments.RunPaymentsClient;
import com.dortevia.integration.runpayments.RunPaymentsResponse;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.FishbowlBrowser;
import com.teamdev.jxbrowser.js.JsFunctionCallback;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.jidesoft.field.creditcard.CreditCardTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The card panels of the CardConnect, Clover Connect and Run Payments gateways (job 11.6) as the
 * client's payment dialog drives them: validateData, then processPayment, then the payment is
 * stored as a POS transaction of the order (job 11.8). The processors are the stand-ins, which
 * decline until a test sets an approval.
 */
class CardPanelsTest {

    /**
     * Turned on before all tests, so a charge can ask the processor to keep the card and the
     * result is stored.
     */
    private static final Map<String, String> SETTINGS = Map.of(
            SystemPropertyConst.PAYMENT_GATEWAY_USE_WALLET.getName(), "true",
            SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getName(), "true");
    /**
     * One set of credentials serves both the CardConnectGateway and the CloverConnectGateway
     * panels.
     */
    private static final PaymentGatewayCredentials CREDENTIALS = new PaymentGatewayCredentials("api:secret", "MERCHANT-9", "processor.test");

    private SO so;

    @BeforeAll
    static void turnOnStoredCards() throws Exception {
        // with a display the panels' messages are dialogs that wait for a click
        assumeTrue(GraphicsEnvironment.isHeadless());
        TestClient.setProperties(SETTINGS);
    }

    @AfterAll
    static void turnOffStoredCards() throws Exception {
        // Covers exactly the keys turned on, so no other setting is touched.
        Map<String, String> off = new HashMap<>();
        SETTINGS.keySet().forEach(key -> off.put(key, ""));
        TestClient.setProperties(off);
    }

    @BeforeEach
    void start() throws Exception {
        PaymentClient.connect();
        // A new order for each test; every payment below is tied to its id.
        so = PaymentClient.order("Panel Buyer");
        // Emptied so request indexes in each test count from that test's first request.
        CardConnectClient.clearRequests();
        RunPaymentsClient.clearRequests();
    }

    @AfterEach
    void stop() {
        // Null answers make the clients unavailable again, which is the state each test expects at
        // its start.
        CardSecureClient.setAnswer(null);
        CardConnectClient.setAnswer(null);
        RunPaymentsClient.setAnswer(null);
        PaymentClient.disconnect();
    }

    @Test
    void keyedCardIsTokenisedChargedKeptInTheWalletAndStoredAsAPayment() throws Exception {
        PosTransactionFpo payment = payment(so, "42.00");
        CardConnectCreditCardPanel panel = new CardConnectCreditCardPanel(payment, so, new CardConnectGateway(CREDENTIALS));
        // The card fields sit inside the panel's entry container; named finds them by component
        // name.
        Container entry = (Container) named(panel, "pnlCardEntry");
        ((CreditCardTextField) named(entry, "POSCheckoutCreditCCNumbertxt")).setText("4111 1111 1111 1112");
        // A number one digit off from the valid one used next is refused by validateData, before
        // anything is sent.
        assertEquals("The card is not valid.", assertThrows(FbiException.class, panel::validateData).getMessage());
        ((CreditCardTextField) named(entry, "POSCheckoutCreditCCNumbertxt")).setText("4111 1111 1111 1111");
        ((JSpinner) named(entry, "POSCheckoutCreditExpDatespn")).setValue(monthsAhead(-2));
        // An expiry two months back is refused; fourteen months ahead passes below.
        assertTrue(assertThrows(FbiException.class, panel::validateData).getMessage().startsWith("This card appears to have expired."));
        ((JSpinner) named(entry, "POSCheckoutCreditExpDatespn")).setValue(monthsAhead(14));
        ((JTextComponent) named(entry, "POSCheckoutCreditCVCtxt")).setText("123");
        ((JTextComponent) named(entry, "POSCheckoutCreditNameOnCardtxt")).setText("Pat Owner");
        panel.validateData();

        // neither the tokenizer nor the processor answers here until told to
        assertEquals("Error encoding credit card. The card tokenizer is not available.", assertThrows(FbiException.class, panel::processPayment).getMessage());
        // The tokenizer's token is what the charge sends as the account.
        CardSecureClient.setAnswer(new CardSecureResponse(false, "9418594164541111"));
        assertEquals("The card processor is not available.", assertThrows(FbiException.class, panel::processPayment).getMessage());

        CardConnectClient.setAnswer(new CardConnectResponse(CardConnectResponse.APPROVED, "Approval", "RETREF-42", "AUTH42", "9418594164541111",
                "0327", "PROFILE-42", "1"));
        panel.processPayment();
        // The last request is the approved one, so earlier failed attempts don't shift what is
        // checked.
        Map<String, String> sent = CardConnectClient.getRequests().get(CardConnectClient.getRequests().size() - 1);
        assertEquals("9418594164541111", sent.get("account"));
        assertEquals("123", sent.get("cvv2"));
        assertEquals("42.00", sent.get("amount"));
        // "Y" asks the processor to keep the card, since the wallet and card-on-file settings are
        // on.
        assertEquals("Y", sent.get("profile"));
        assertEquals("RETREF-42", payment.getTransactionId());
        assertEquals("AUTH42", payment.getAuthCode());
        // Info is the card brand and the last four digits of the keyed number.
        assertEquals("Visa - 1111", payment.getInfo());
        // the processor's profile of the card is kept in the customer's wallet
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM walletpayment p JOIN wallet w ON w.id = p.walletId"
                + " WHERE w.customerId = ? AND p.gatewayPaymentId = 'PROFILE-42/1' AND p.info = 'Visa - 1111'", so.getSoFpo().getCustomerId()));

        // the payment dialog then stores the payment with the order
        EVEvent stored = TestClient.call(MethodConst.SAVE_PAYMENTS, request -> request.addList(SOModule.KEY_POSTRANSACTION, new ArrayList<>(List.of(payment))));
        assertTrue(!stored.isMessageException(), stored.getErrorMessage());
        // Stored as charged: amount 42, with the processor's ids and the card info.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM postransaction WHERE soId = ? AND transactionId = 'RETREF-42' AND authCode = 'AUTH42'"
                + " AND amount = 42 AND info = 'Visa - 1111' AND confirmation = ''", so.getSoFpo().getId()));
    }

    @Test
    void swipedCardIsReadFromItsTrack() throws Exception {
        PosTransactionFpo payment = payment(so, "18.75");
        CloverConnectCreditCardPanel panel = new CloverConnectCreditCardPanel(payment, so, new CloverConnectGateway(CREDENTIALS));
        ((AbstractButton) named(panel, "rbnDevice")).doClick();
        JTextComponent token = (JTextComponent) named((Container) named(panel, "pnlCardToken"), "POSCheckoutCreditNameOnCardtxt");
        token.setText(";4111");
        // A track holding only the start of a number is refused.
        assertEquals("The card token is not valid.", assertThrows(FbiException.class, panel::validateData).getMessage());
        token.setText(";5454545454545454=3012101?");
        panel.validateData();

        CardConnectClient.setAnswer(new CardConnectResponse(CardConnectResponse.APPROVED, "Approval", "RETREF-18", "AUTH18", "5454",
                "1230", null, null));
        panel.processPayment();
        // Index 0 is this test's first request, since validateData sent nothing.
        Map<String, String> sent = CardConnectClient.getRequests().get(0);
        // The swiped track goes to the processor as it was read, under "track".
        assertEquals(";5454545454545454=3012101?", sent.get("track"));
        assertEquals("MasterCard - 5454", payment.getInfo());
        // The returned expiry "1230" becomes December 2030.
        assertEquals("12/2030", new SimpleDateFormat("MM/yyyy").format(payment.getExpDate()));
        // a swiped card is not offered for keeping on file
        assertEquals(null, sent.get("profile"));
        // With no profile asked for, no wallet exists for the customer.
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM wallet WHERE customerId = ?", so.getSoFpo().getCustomerId()));

        // a refund needs the payment it refunds, which this panel does not have
        PosTransactionFpo refund = payment(so, "-5.00");
        CloverConnectCreditCardPanel refunding = new CloverConnectCreditCardPanel(refund, so, new CloverConnectGateway(CREDENTIALS));
        ((AbstractButton) named(refunding, "rbnDevice")).doClick();
        ((JTextComponent) named((Container) named(refunding, "pnlCardToken"), "POSCheckoutCreditNameOnCardtxt")).setText(";5454545454545454=3012101?");
        // The panel fails before sending, as it has no transaction id to refund.
        assertTrue(assertThrows(FbiException.class, refunding::processPayment).getMessage().startsWith("Unable to process transaction. Missing transaction to refund."));

        // a track cut off before the whole expiry date is refused before anything is sent
        CardConnectCreditCardPanel cut = new CardConnectCreditCardPanel(payment(so, "9.00"), so, new CardConnectGateway(CREDENTIALS));
        ((AbstractButton) named(cut, "rbnDevice")).doClick();
        ((JTextComponent) named((Container) named(cut, "pnlCardToken"), "POSCheckoutCreditNameOnCardtxt")).setText(";4111111111111111=30");
        // ";4111111111111111=30" has only two digits after "=", so validateData refuses it.
        assertEquals("The card token is not valid.", assertThrows(FbiException.class, cut::validateData).getMessage());
    }

    @Test
    void terminalReadsTheCardForEmvSales() throws Exception {
        PosTransactionFpo cardConnect = payment(so, "60.00");
        // Set before the panel runs, since the terminal request is the test's first.
        CardConnectClient.setAnswer(new CardConnectResponse(CardConnectResponse.APPROVED, "Approval", "RETREF-60", "AUTH60", "9418594164540026",
                "0931", null, null));
        new CardConnectEmvCardPanel(cardConnect, so, new CardConnectGateway(CREDENTIALS)).processPayment();
        // The EMV panel sends a terminal operation with card entry.
        assertEquals("terminal", CardConnectClient.getRequests().get(0).get(CardConnectClient.OPERATION));
        assertEquals("card", CardConnectClient.getRequests().get(0).get("entry"));
        // Info is the account value the processor returned, and "0931" becomes September 2031.
        assertEquals("9418594164540026", cardConnect.getInfo());
        assertEquals("09/2031", new SimpleDateFormat("MM/yyyy").format(cardConnect.getExpDate()));

        PosTransactionFpo clover = payment(so, "61.00");
        CloverConnectEmvCardPanel cloverPanel = new CloverConnectEmvCardPanel(clover, so, new CloverConnectGateway(CREDENTIALS));
        ((AbstractButton) named(cloverPanel, "rbtnManual")).doClick();
        CardConnectClient.setAnswer(new CardConnectResponse(CardConnectResponse.APPROVED, "Approval", "RETREF-61", "AUTH61", "9418594164540027",
                "1032", "PROFILE-61", "1"));
        cloverPanel.processPayment();
        // Index 1 is the second request, after the first terminal sale.
        assertEquals("keyed", CardConnectClient.getRequests().get(1).get("entry"));
        // The card is kept on file under the profile and account ids joined by "/".
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM cardonfile WHERE gatewayPaymentId = 'PROFILE-61/1'"));

        // The first credential is JSON holding the merchant id that the request carries.
        RunPaymentsGateway runPayments = new RunPaymentsGateway(new PaymentGatewayCredentials("{\"MERCHANT_ID\":\"RP-1\"}", "private-key", "page-token", "public-key", null));
        PosTransactionFpo run = payment(so, "62.00");
        RunPaymentsEmvCardPanel runPanel = new RunPaymentsEmvCardPanel(run, so, runPayments);
        // With no answer set, the terminal request fails as unavailable but is still recorded, so
        // the approved one below is at index 1.
        assertEquals("The payment processor is not available.", assertThrows(FbiException.class, runPanel::processPayment).getMessage());
        RunPaymentsClient.setAnswer(new RunPaymentsResponse(true, "Approved", "RP-TX-62", "RPA62", "0062", "0830", "RP-TOKEN-62"));
        runPanel.processPayment();
        Map<String, String> sent = RunPaymentsClient.getRequests().get(1);
        assertEquals("terminal", sent.get(RunPaymentsClient.OPERATION));
        assertEquals("RP-1", sent.get("merchant"));
        // Amounts are sent in cents: 62.00 goes as "6200".
        assertEquals("6200", sent.get("total"));
        assertEquals("Card # Last Four: 0062", run.getInfo());
        assertEquals("08/2030", new SimpleDateFormat("MM/yyyy").format(run.getExpDate()));
        // The returned token is kept on file with the same info.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM cardonfile WHERE gatewayPaymentId = 'RP-TOKEN-62' AND info = 'Card # Last Four: 0062'"));
        // the terminal takes no refunds
        assertEquals("Amount cannot be negative.", assertThrows(FbiException.class,
                () -> new RunPaymentsEmvCardPanel(payment(so, "-1.00"), so, runPayments).processPayment()).getMessage());
    }

    @Test
    void hostedPageTokensAreChargedForCardsAndBankAccounts() throws Exception {
        RunPaymentsGateway gateway = new RunPaymentsGateway(new PaymentGatewayCredentials("{\"MERCHANT_ID\":\"RP-1\",\"ACH_MERCHANT_ID\":\"RP-ACH-1\"}",
                "private-key", "page-token", "public-key", null));
        // the processor's page answers the request for a token a moment later, as a page does
        List<Object> given = new CopyOnWriteArrayList<>();
        // The callback gets each script the panel runs, along with the page's window. It records
        // the first payment token and public key the panel gave the window, then answers a
        // tokenize call.
        FishbowlBrowser.setPage((script, window) -> {
            if (given.isEmpty()) {
                given.add(window.get("paymentToken"));
                given.add(((FishbowlBrowser.PageObject) window.get("orderDetails")).get("publicKey"));
            }
            // Answers tokenize() through handleTokenize, with the card token first and then the
            // other values a page returns.
            answer(script, window, "handleTokenize", "card-token-1", "203011", "Pat Owner", "12 Harbour Road", "84401", "US");
        });
        try {
            PosTransactionFpo card = payment(so, "33.00");
            RunPaymentsCreditCardPanel cardPanel = new RunPaymentsCreditCardPanel(card, so, gateway);
            // validateData asks the page for a token and waits for the answer.
            cardPanel.validateData();
            // what the program gave the page to make its token with
            assertEquals(List.of("page-token", "public-key"), given);
            RunPaymentsClient.setAnswer(new RunPaymentsResponse(true, "Approved", "RP-TX-33", "RPA33", "1111", "1130", "RP-TOKEN-33"));
            cardPanel.processPayment();
            Map<String, String> sent = RunPaymentsClient.getRequests().get(0);
            // Card sales use MERCHANT_ID, send the page's token, send 33.00 as 3300, and send "Y"
            // to store the card.
            assertEquals(List.of("RP-1", "card", "card-token-1", "3300", "Y"),
                    List.of(sent.get("merchant"), sent.get("type"), sent.get("token"), sent.get("total"), sent.get("store")));
            assertEquals("RP-TX-33", card.getTransactionId());
            assertEquals("Card # Last Four: 1111", card.getInfo());
            assertEquals("11/2030", new SimpleDateFormat("MM/yyyy").format(card.getExpDate()));
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM cardonfile WHERE gatewayPaymentId = 'RP-TOKEN-33'"));

            // The page now answers through its error handler, and its message becomes the
            // exception.
            FishbowlBrowser.setPage((script, window) -> answer(script, window, "handleTokenizeError", "The routing number is not valid."));
            PosTransactionFpo ach = payment(so, "120.00");
            RunPaymentsAchPanel achPanel = new RunPaymentsAchPanel(ach, so, gateway);
            assertEquals("The routing number is not valid.", assertThrows(FbiException.class, achPanel::validateData).getMessage());
            FishbowlBrowser.setPage((script, window) -> answer(script, window, "handleTokenize", "ach-token-1"));
            achPanel.validateData();
            RunPaymentsClient.setAnswer(new RunPaymentsResponse(true, "Approved", "RP-TX-120", "RPA120", "6789", null, null));
            achPanel.processPayment();
            sent = RunPaymentsClient.getRequests().get(1);
            // Bank payments use ACH_MERCHANT_ID and type "ach", with 120.00 sent as 12000.
            assertEquals(List.of("RP-ACH-1", "ach", "ach-token-1", "12000"), List.of(sent.get("merchant"), sent.get("type"), sent.get("token"), sent.get("total")));
            // No store value is sent, so the bank account is not kept on file.
            assertEquals(null, sent.get("store"));
            assertEquals("Account # Last Four: 6789", ach.getInfo());
        } finally {
            // Cleared even when an assertion fails, so no later test gets this page.
            FishbowlBrowser.setPage(null);
        }
    }

    /**
     * The payment page's answer to the program's request for a token: it calls the given handler
     * of the window a moment later; other scripts get no answer.
     */
    static void answer(String script, FishbowlBrowser.PageObject window, String handler, Object... arguments) {
        // Only the tokenize script is answered; any other script returns at once.
        if (!"tokenize()".equals(script)) {
            return;
        }
        try {
            // The delay makes the panel wait for a later answer, as it would from a page in a
            // browser.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
        ((JsFunctionCallback) window.get(handler)).invoke(arguments);
    }

    static PosTransactionFpo payment(SO so, String amount) throws Exception {
        PosTransactionFpo payment = new PosTransactionFpo();
        payment.setSoId(so.getSoFpo().getId());
        payment.setAmount(new Money(amount));
        // Each payment gets a new credit-card payment method.
        payment.setPaymentMethodId(cardMethod());
        payment.setDateTime(new Date());
        return payment;
    }

    private static int cardMethod() throws Exception {
        // nanoTime keeps names apart between calls; the name is then used to read the method back.
        String name = "Card " + System.nanoTime() % 100_000_000;
        PaymentMethodFpo method = new PaymentMethodFpo();
        method.setName(name);
        method.setTypeId(PaymentTypeConst.CREDIT_CARD.getId());
        TestClient.call(MethodConst.SAVE_PAYMENT_VIEWER_METHOD, request -> request.addObject(KeyConst.PAYMENT_METHOD, method));
        // The id comes from reading the saved method back by its name.
        return TestClient.call(MethodConst.GET_PAYMENT_VIEWER_METHOD, request -> request.add(KeyConst.PAYMENT_METHOD_NAME, name))
                .getObject(KeyConst.PAYMENT_METHOD, PaymentMethodFpo.class).getId();
    }

    private static Date monthsAhead(int months) {
        Calendar date = Calendar.getInstance();
        // Negative months count back, so -2 is two months ago.
        date.add(Calendar.MONTH, months);
        return date.getTime();
    }

    /** The first component of the given name within the container, searched depth first. */
    static Component named(Container container, String name) {
        // Depth first: each child container is searched fully before the next sibling is looked
        // at.
        for (Component component : container.getComponents()) {
            if (name.equals(component.getName())) {
                return component;
            }
            if (component instanceof Container child) {
                try {
                    // A subtree without the name throws; the error is caught so the search goes on
                    // with the next component.
                    return named(child, name);
                } catch (AssertionError notHere) {
                    // look on in the next component
                }
            }
        }
        // Reached only when no component in the whole tree has the name.
        throw new AssertionError("No component named " + name);
    }
}
