/*
 * Drives the Pinch Payments gateway against a local processor scripted by method and path. It
 * covers tokenised card sales, charging a card on file by its source, refunds and voids, error
 * messages, payment links, and a scheduled import of paid links. Every gateway call signs in at
 * the connect/token path first, so setup scripts that reply before connecting the client, and
 * teardown disconnects before closing the processor. Cards on file are read back through the
 * engine. The import test registers the gateway and removes it, and resets the import's last-run
 * property, in a finally block.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ScheduleModuleTest;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pinch Payments (job 11.5): tokenised card sales, cards on file, payment links and the import of
 * paid links, against a processor on this machine.
 */
class PinchPaymentsGatewayTest {

    /**
     * Recreated before each test, so scripted answers and recorded requests do not carry over
     * between tests.
     */
    private ProcessorStandIn processor;
    /**
     * The first value is JSON whose APPLICATION_ID, together with the second value, forms the
     * Basic sign-in credential checked in the first test.
     */
    private final PinchPaymentsGateway gateway = new PinchPaymentsGateway(
            new PaymentGatewayCredentials("{\"APPLICATION_ID\":\"app-4\"}", "secret-4", "publishable-4"));

    @BeforeEach
    void start() throws Exception {
        // The access token in this reply is what later calls send as "Bearer AT-4".
        processor = new ProcessorStandIn().answer("POST", "/ext/pinch/connect/token", 200, "{\"access_token\":\"AT-4\"}");
        PaymentClient.connect();
    }

    @AfterEach
    void stop() {
        PaymentClient.disconnect();
        processor.close();
    }

    @Test
    void tokenisedCardIsChargedKeptOnFileAndChargedAgain() throws Exception {
        SO so = PaymentClient.order("Pinch Buyer");
        // A declined payment with no attempts fails with the processor's status appended to
        // "Transaction failed: ".
        processor.answer("POST", "/ext/pinch/api/payments/realtime", 200, "{\"id\":\"pmt_1\",\"status\":\"declined\",\"attempts\":[]}");
        assertEquals("Transaction failed: declined",
                assertThrows(FBException.class, () -> gateway.processCreditCard(sale("tkn_1", "19.99", true), null, null, null, PaymentProcessingTypeConst.SALE, so))
                        .getMessage());
        // every call signs in first with the merchant's application id and secret
        ProcessorStandIn.Request signIn = processor.last("/ext/pinch/connect/token");
        // The Basic credential is the Base64 form of "id:secret" encoded as UTF-8 bytes.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("app-4:secret-4".getBytes(StandardCharsets.UTF_8)), signIn.authorization());
        // Sign-in is a form-encoded client-credentials grant for the api1 scope.
        assertEquals("grant_type=client_credentials&scope=api1", signIn.body());
        assertEquals("Bearer AT-4", processor.last("/ext/pinch/api/payments/realtime").authorization());

        // This answer replaces the declined one. The gateway skips the declined attempt and takes
        // the approved one: its id becomes the auth code, its source the card on file, and its
        // displayCardNumber ends up in the misc text.
        processor.answer("POST", "/ext/pinch/api/payments/realtime", 200, "{\"id\":\"pmt_2\",\"status\":\"approved\",\"payer\":{\"id\":\"pyr_7\"},"
                + "\"attempts\":[{\"id\":\"att_1\",\"status\":\"declined\"},{\"id\":\"att_2\",\"status\":\"approved\",\"source\":{\"id\":\"src_1\",\"displayCardNumber\":\"1234\"}}]}");
        PaymentResponse charged = gateway.processCreditCard(sale("tkn_1", "19.99", true), null, null, null, PaymentProcessingTypeConst.SALE, so);
        assertEquals("pmt_2", charged.getTransactionId());
        assertEquals("att_2", charged.getAuthCode());
        assertEquals("Card # Last Four: 1234", charged.getMisc());
        String body = processor.last("/ext/pinch/api/payments/realtime").body();
        // amounts go in cents
        assertTrue(body.contains("\"token\":\"tkn_1\"") && body.contains("\"amount\":1999"), body);
        PaymentProfile profile = charged.getPaymentProfile();
        // The payer id becomes the wallet's gateway profile id, and the approved attempt's source
        // id becomes the card's gateway payment id.
        assertEquals("pyr_7", profile.getWalletFpo().getGatewayProfileId());
        assertEquals("src_1", profile.getCardOnFileFpo().getGatewayPaymentId());
        // Stores the wallet and card under the customer so the card-on-file charge below can load
        // them.
        TestClient.call(MethodConst.SAVE_CUSTOMER_WALLET, request -> request.addObject(KeyConst.PAYMENT_PROFILE, profile));

        // the card on file is charged by its source; a new source from the processor replaces it
        WalletFpo wallet = cardsOnFile(so).getObject(KeyConst.WALLET, WalletFpo.class);
        CardOnFileFpo card = cardsOnFile(so).getList(KeyConst.CARD_ON_FILE, CardOnFileFpo.class).get(0);
        processor.answer("POST", "/ext/pinch/api/payments/realtime", 200,
                "{\"id\":\"pmt_3\",\"status\":\"approved\",\"attempts\":[{\"id\":\"att_3\",\"status\":\"approved\",\"source\":{\"id\":\"src_2\"}}]}");
        // With a null token no card is set, so the charge can only come from the profile. Its body
        // carries the stored source and payer ids.
        PaymentResponse again = gateway.processCardOnFile(sale(null, "5.00", false), new PaymentProfile(wallet, card), so);
        assertEquals("pmt_3", again.getTransactionId());
        body = processor.last("/ext/pinch/api/payments/realtime").body();
        assertTrue(body.contains("\"sourceId\":\"src_1\"") && body.contains("\"payerId\":\"pyr_7\""), body);
        // After the charge answers with src_2, the customer has exactly that one card. The new
        // source replaced src_1 rather than being added beside it.
        assertEquals(List.of("src_2"), cardsOnFile(so).getList(KeyConst.CARD_ON_FILE, CardOnFileFpo.class).stream()
                .map(CardOnFileFpo::getGatewayPaymentId).toList());
    }

    @Test
    void refundsVoidsAndProcessorErrors() throws Exception {
        SO so = PaymentClient.order("Pinch Refund");
        // A status of "processing" is accepted as a successful refund.
        processor.answer("POST", "/ext/pinch/api/refunds", 200, "{\"id\":\"rfd_1\",\"status\":\"processing\"}");
        assertEquals("rfd_1", gateway.processCreditCard(sale(null, "7.50", false), "pmt_2", null, null, PaymentProcessingTypeConst.REFUND, so).getTransactionId());
        // A refund of 7.50 is sent as 750 cents against the given payment id.
        assertTrue(processor.last("/ext/pinch/api/refunds").body().contains("\"paymentId\":\"pmt_2\",\"amount\":750"));
        // a void is a refund of the whole payment
        gateway.processCreditCard(sale(null, "19.99", false), "pmt_2", null, null, PaymentProcessingTypeConst.VOID, so);
        // The void sent 1999, which is the amount of the transaction passed in, 19.99.
        assertTrue(processor.last("/ext/pinch/api/refunds").body().contains("\"amount\":1999"));

        // Even with HTTP 200, a refund whose status is not accepted fails with "Transaction
        // failed: " plus that status.
        processor.answer("POST", "/ext/pinch/api/refunds", 200, "{\"id\":\"rfd_2\",\"status\":\"cancelled-declined\"}");
        assertEquals("Transaction failed: cancelled-declined",
                assertThrows(FBException.class, () -> gateway.refundTransaction(sale(null, "1.00", false), "pmt_2", null, null)).getMessage());
        // A 400 answer holds a list of field errors. The two identical messages come out once, as
        // "Error: Refund exceeds payment".
        processor.answer("POST", "/ext/pinch/api/refunds", 400,
                "[{\"propertyName\":\"amount\",\"errorMessage\":\"Refund exceeds payment\"},{\"propertyName\":\"x\",\"errorMessage\":\"Refund exceeds payment\"}]");
        assertEquals("Error: Refund exceeds payment",
                assertThrows(FBException.class, () -> gateway.refundTransaction(sale(null, "99.00", false), "pmt_2", null, null)).getMessage());
        // When sign-in is rejected, the refund fails with an authentication message regardless of
        // the refunds answer.
        processor.answer("POST", "/ext/pinch/connect/token", 401, "{\"error\":\"invalid_client\"}");
        assertTrue(assertThrows(FBException.class, () -> gateway.refundTransaction(sale(null, "1.00", false), "pmt_2", null, null)).getMessage()
                .startsWith("Failed to authenticate with Pinch Payments"));
    }

    @Test
    void paymentLinkIsMadeForTheBalanceAndDeleted() throws Exception {
        SO so = PaymentClient.order("Pinch Link");
        // The order has no items, so the 80.00 of tax is the whole balance due. That is why the
        // link amount is 8000 cents.
        so.getSoFpo().setEstimatedTax(new Money("80.00"));
        // Making a link posts a payer first and then the link. The DELETE answer covers any link
        // id under the prefix.
        processor.answer("POST", "/ext/pinch/api/payers", 200, "{\"id\":\"pyr_9\"}")
                .answer("POST", "/ext/pinch/api/payment-links", 200, "{\"url\":\"https://pay.example/l/abc\"}")
                .answer("DELETE", "/ext/pinch/api/payment-links/", 200, "");

        assertEquals("https://pay.example/l/abc", gateway.createPaymentLink(so));
        assertTrue(processor.last("/ext/pinch/api/payers").body().contains("\"fullName\":\"" + so.getCustomerName() + "\""));
        String link = processor.last("/ext/pinch/api/payment-links").body();
        // The link's metadata is the order number, the same field the import test uses to match
        // payments to orders.
        assertTrue(link.contains("\"amount\":8000") && link.contains("\"payerId\":\"pyr_9\"") && link.contains("\"metadata\":\"" + so.getSoFpo().getNum() + "\""), link);

        // A link reply without a URL makes createPaymentLink throw instead of returning null.
        processor.answer("POST", "/ext/pinch/api/payment-links", 200, "{\"url\":null}");
        assertEquals("Payment link creation failed: URL not returned in response",
                assertThrows(FBException.class, () -> gateway.createPaymentLink(so)).getMessage());
        // nothing is due on an order whose balance is paid, so no link is made
        so.getSoFpo().setEstimatedTax(Money.ZERO);
        // With the estimated tax set to zero, the request count shows that createPaymentLink
        // returns null without calling the processor.
        int sentBefore = processor.requests().size();
        assertNull(gateway.createPaymentLink(so));
        assertEquals(sentBefore, processor.requests().size());

        gateway.deletePaymentLink("lnk 5");
        // The link id is URL-encoded into the path, so "lnk 5" is sent as "lnk+5".
        assertEquals("/ext/pinch/api/payment-links/lnk+5", processor.last("/ext/pinch/api/payment-links/").path());
        // An empty link id is rejected with FBException.
        assertThrows(FBException.class, () -> gateway.deletePaymentLink(""));
    }

    @Test
    void paidLinksAreImportedPageByPageAsPaymentsOfTheirOrders() throws Exception {
        SO so = PaymentClient.order("Pinch Import");
        String num = so.getSoFpo().getNum();
        // Page 1 holds an approved payment for the order, a failed one, and an approved one whose
        // metadata matches no order. Page 2 repeats the first payment and adds another. Only the
        // two approved, matching, distinct payments should be posted: 12345 and 655 cents, that is
        // 123.45 and 6.55.
        processor.answer("GET", "/ext/pinch/api/payments/processed", 200, "{\"page\":1,\"totalPages\":2,\"data\":["
                + "{\"id\":\"pmt_i1_" + num + "\",\"status\":\"approved\",\"amount\":12345,\"metadata\":\"" + num + "\"},"
                + "{\"id\":\"pmt_i2_" + num + "\",\"status\":\"failed\",\"amount\":500,\"metadata\":\"" + num + "\"},"
                + "{\"id\":\"pmt_i3_" + num + "\",\"status\":\"approved\",\"amount\":500,\"metadata\":\"no such order\"}]}")
                .answer("GET", "/ext/pinch/api/payments/processed?page=2", 200, "{\"page\":2,\"totalPages\":2,\"data\":["
                + "{\"id\":\"pmt_i1_" + num + "\",\"status\":\"approved\",\"amount\":12345,\"metadata\":\"" + num + "\"},"
                + "{\"id\":\"pmt_i4_" + num + "\",\"status\":\"approved\",\"amount\":655,\"metadata\":\"" + num + "\"}]}");
        // A schedule of the import-gateway-payments action, run directly below rather than waiting
        // for its cron time.
        FbScheduleFpo schedule = new FbScheduleFpo("Import links " + num, "test", true, ScheduleActionTypeConst.IMPORT_GATEWAY_PAYMENTS.getId(), "");
        schedule.setCronString("0 0 6 * * *");
        int scheduleId = ScheduleModuleTest.save(schedule);
        // The schedule imports through whichever gateway is registered with the engine, so this
        // one is registered first.
        TestClient.call(MethodConst.SETUP_GATEWAY, request -> request.addObject(KeyConst.PAYMENT_GATEWAY, gateway));
        try {
            // The run finishes asynchronously, so the test waits for the schedule's history and
            // expects "Success" as the first entry.
            TestClient.call(MethodConst.RUN_FBSCHEDULE, request -> request.add(KeyConst.SCHEDULE_ID, scheduleId));
            assertEquals("Success", ScheduleModuleTest.waitForHistory(scheduleId).get(0));
            // a payment that shows on both pages is kept once
            List<ProcessorStandIn.Request> pages = processor.requests().stream().filter(r -> r.path().endsWith("/payments/processed")).toList();
            assertEquals(2, pages.size());
            // Paging stops after totalPages, here 2, and the second fetch asks for page 2 in its
            // query.
            assertTrue(pages.get(1).query().contains("page=2"), pages.get(1).query());
            // Two rows: the failed payment and the one with unmatched metadata are skipped, and
            // the repeated payment is stored once.
            assertEquals(2, TestClient.count("SELECT COUNT(*) FROM postransaction WHERE soId = ?", so.getSoFpo().getId()));
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM postransaction WHERE soId = ? AND amount = 6.55", so.getSoFpo().getId()));
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM postransaction WHERE soId = ? AND amount = 123.45"
                    + " AND info = 'Payment made via Payment Link'", so.getSoFpo().getId()));
        } finally {
            TestClient.call(MethodConst.REMOVE_GATEWAY, request -> { });
            // Clears the import's last-run mark so a value stored by this run does not carry into
            // other tests.
            TestClient.setProperties(Map.of(SystemPropertyConst.FISHBOWL_PAYMENTS_SCHEDULED_PAYMENT_IMPORT_LAST_RUN.getName(), ""));
        }
    }

    /**
     * Asks the engine for the customer's wallet and cards held under the Pinch gateway name.
     */
    private static com.peldatec.eve.event.EVEvent cardsOnFile(SO so) throws InterruptedException {
        return TestClient.call(MethodConst.GET_CUSTOMER_CARDS_ON_FILE, request -> {
            request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
            request.add(KeyConst.PAYMENT_GATEWAY, PinchPaymentsGateway.NAME);
        });
    }

    /**
     * A null token leaves the transaction without a card, as refunds and card-on-file charges
     * need. Otherwise the token takes the card number's place, with the month and year set to 0.
     */
    private static PaymentTransaction sale(String token, String amount, boolean keepOnFile) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(new Money(amount));
        if (token != null) {
            transaction.setCreditCard(new CreditCard(token, 0, 0));
        }
        transaction.setCreateProfile(keepOnFile);
        return transaction;
    }
}
