/*
 * Runs the brand payments gateway against a local processor that answers JSON over HTTP and
 * records each request's method, path, query, authorization header and body. Every test connects
 * the payment client first and disconnects it after. Orders come from PaymentClient.order, and
 * cards on file are stored and read through client calls. The tests cover charging, keeping and
 * reusing a card, refunds and voids, and how errors are worded. They also cover merchant
 * enrollment and account status, payment-link invoices, and a scheduled import of paid
 * transactions into order payments.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ScheduleModuleTest;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.eve.modules.logic.payment.data.StaxMerchantRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxUser;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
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

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The brand payments gateway on the Stax API (job 11.3) as the client's payment panels and setup
 * panel use it, against a processor on this machine.
 */
class BrandPaymentsGatewayTest {

    /**
     * An approved charge reply. card_exp 072031 is read as month 07 of 2031, as the wallet check
     * shows, and payment_method_id PM-9 becomes the stored card's gateway id.
     */
    private static final String CHARGED = "{\"id\":\"TX-1\",\"auth_id\":\"AUTH-1\",\"success\":true,\"payment_method_id\":\"PM-9\","
            + "\"payment_method\":{\"card_type\":\"visa\",\"card_last_four\":\"4242\",\"card_exp\":\"072031\"}}";

    /**
     * Created fresh for each test, so recorded requests and set answers start empty.
     */
    private ProcessorStandIn processor;
    /**
     * merchant-1 appears in the account status path, and api-key-1 appears in the bearer
     * authorization header.
     */
    private final FishbowlPaymentsGateway gateway = new FishbowlPaymentsGateway(new PaymentGatewayCredentials("merchant-1", "api-key-1"));

    @BeforeEach
    void start() throws Exception {
        processor = new ProcessorStandIn();
        // Started after the processor; stop disconnects the client before the processor is closed.
        PaymentClient.connect();
    }

    @AfterEach
    void stop() {
        PaymentClient.disconnect();
        processor.close();
    }

    @Test
    void cardIsChargedKeptOnFileChargedAgainRefundedAndVoided() throws Exception {
        SO so = PaymentClient.order("Stax Buyer");
        // the processor declines unless told otherwise
        processor.answer("POST", "/ext/stax/charge", 200, "{\"success\":false,\"message\":\"Card declined.\"}");
        // The decline reply's message field becomes the exception message unchanged.
        FBException declined = assertThrows(FBException.class,
                () -> gateway.processCreditCard(sale("tok-1", "25.00", true), null, null, null, PaymentProcessingTypeConst.SALE, so));
        assertEquals("Card declined.", declined.getMessage());

        // A later answer for the same method and path takes the place of the earlier one.
        processor.answer("POST", "/ext/stax/charge", 200, CHARGED);
        PaymentResponse charged = gateway.processCreditCard(sale("tok-1", "25.00", true), null, null, null, PaymentProcessingTypeConst.SALE, so);
        assertEquals("TX-1", charged.getTransactionId());
        assertEquals("AUTH-1", charged.getAuthCode());
        ProcessorStandIn.Request sent = processor.last("/ext/stax/charge");
        assertEquals("Bearer api-key-1", sent.authorization());
        assertTrue(sent.body().contains("\"payment_method_id\":\"tok-1\""), sent.body());
        // 25.00 is sent as the JSON number 25, with no trailing zeros.
        assertTrue(sent.body().contains("\"total\":25"), sent.body());

        // the card is kept on file in a new wallet of the customer, with what the processor told
        PaymentProfile profile = charged.getPaymentProfile();
        // The wallet id is still 0 here; the profile is saved only by the SAVE_CUSTOMER_WALLET
        // call below.
        assertEquals(0, profile.getWalletFpo().getId());
        assertEquals(so.getSoFpo().getCustomerId(), profile.getWalletFpo().getCustomerId());
        assertEquals("PM-9", profile.getCardOnFileFpo().getGatewayPaymentId());
        // Info joins the card type, capitalized, with the last four digits: visa and 4242 give
        // Visa - 4242.
        assertEquals("Visa - 4242", profile.getCardOnFileFpo().getInfo());
        // card_exp 072031 is split as MMyyyy, giving July 2031.
        assertEquals("07/2031", new SimpleDateFormat("MM/yyyy").format(profile.getCardOnFileFpo().getExpDate()));
        // Saving the profile is what lets the two lookups that follow find the wallet and the
        // card.
        TestClient.call(MethodConst.SAVE_CUSTOMER_WALLET, request -> request.addObject(KeyConst.PAYMENT_PROFILE, profile));

        // the next charge finds the stored card and charges it by its id
        WalletFpo wallet = TestClient.call(MethodConst.GET_CUSTOMER_CARDS_ON_FILE, request -> {
            request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
            request.add(KeyConst.PAYMENT_GATEWAY, FishbowlPaymentsGateway.NAME);
        }).getObject(KeyConst.WALLET, WalletFpo.class);
        // The same request as for the wallet, read this time for its first card on file; at this
        // point the customer has exactly one stored card.
        CardOnFileFpo card = TestClient.call(MethodConst.GET_CUSTOMER_CARDS_ON_FILE, request -> {
            request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
            request.add(KeyConst.PAYMENT_GATEWAY, FishbowlPaymentsGateway.NAME);
        }).getList(KeyConst.CARD_ON_FILE, CardOnFileFpo.class).get(0);
        // No token is given, so the card comes only from the stored profile and the charge must
        // use its gateway id PM-9.
        PaymentTransaction again = sale(null, "12.50", false);
        again.setPaymentProfile(new PaymentProfile(wallet, card));
        // The processor still answers with CHARGED, so the transaction id is TX-1 again.
        assertEquals("TX-1", gateway.processCardOnFile(again, again.getPaymentProfile(), so).getTransactionId());
        assertTrue(processor.last("/ext/stax/charge").body().contains("\"payment_method_id\":\"PM-9\""));
        // a second sale with a stored card adds it to the same wallet
        assertEquals(wallet.getId(), gateway.saleKeyed(sale("tok-2", "5.00", true), so).getPaymentProfile().getWalletFpo().getId());

        // A refund and a void both go to the same path named after the transaction; what differs
        // is the body.
        processor.answer("POST", "/ext/stax/transaction/TX-1/void-or-refund", 200, "{\"id\":\"RF-1\",\"success\":true}");
        PaymentResponse refunded = gateway.processCreditCard(sale(null, "10.00", false), "TX-1", null, null, PaymentProcessingTypeConst.REFUND, so);
        assertEquals("RF-1", refunded.getTransactionId());
        // The refund total is written with five decimals: 10.00 goes out as 10.00000.
        assertEquals("{\"total\":10.00000}", processor.last("/ext/stax/transaction/TX-1").body());
        gateway.processCreditCard(null, "TX-1", null, null, PaymentProcessingTypeConst.VOID, so);
        // A void sends an empty body.
        assertEquals("", processor.last("/ext/stax/transaction/TX-1").body());

        // a refund without the transaction it refunds is refused before the processor is asked
        int sentBefore = processor.requests().size();
        // An empty transaction id counts as missing.
        assertThrows(FBException.class, () -> gateway.processCreditCard(sale(null, "1.00", false), "", null, null, PaymentProcessingTypeConst.REFUND, so));
        assertEquals(sentBefore, processor.requests().size());
    }

    @Test
    void processorErrorsAreReportedAsTheProcessorWordsThem() throws Exception {
        // The entries of a 400 reply's error list are joined with line breaks, and its top-level
        // message is not shown.
        processor.answer("POST", "/ext/stax/charge", 400, "{\"message\":\"Invalid request\",\"error\":[\"total is required\",\"currency is invalid\"]}");
        assertEquals("total is required\ncurrency is invalid",
                assertThrows(FBException.class, () -> gateway.saleKeyed(sale("tok", "1.00", false), null)).getMessage());
        // A 422 reply carrying an email entry is reported with a fixed sentence rather than the
        // processor's wording.
        processor.answer("POST", "/ext/stax/charge", 422, "{\"email\":[\"user brand must match api key brand\"]}");
        assertTrue(assertThrows(FBException.class, () -> gateway.saleKeyed(sale("tok", "1.00", false), null)).getMessage()
                .startsWith("This user email is already in use."));
        // A 500 reply with an empty JSON object and a 502 reply with an empty body both give the
        // same generic message.
        processor.answer("POST", "/ext/stax/charge", 500, "{}");
        assertEquals("Unknown error occurred.", assertThrows(FBException.class, () -> gateway.saleKeyed(sale("tok", "1.00", false), null)).getMessage());
        processor.answer("POST", "/ext/stax/charge", 502, "");
        assertEquals("Unknown error occurred.", assertThrows(FBException.class, () -> gateway.saleKeyed(sale("tok", "1.00", false), null)).getMessage());
    }

    @Test
    void merchantIsEnrolledAndItsAccountStatusRead() throws Exception {
        // The enrollment reply carries the merchant id, the hosted payments token and the new api
        // key, which enrollMerchant returns.
        processor.answer("POST", "/payments/enroll/merchant", 200,
                "{\"merchant\":{\"id\":\"M-77\",\"hosted_payments_token\":\"HPT-1\"},\"api_key\":\"KEY-77\"}");
        AddressFpo address = new AddressFpo();
        address.setStreet("12 Harbour Road");
        address.setCity("Ogden");
        address.setState(new StateFpo("Utah", "UT", 2));
        address.setZip("84401");
        address.setCountry(new CountryFpo("United States", "US"));
        StaxMerchantRequest merchant = new StaxMerchantRequest("Harbour Supply", "Pat Owner", "owner@harbour.example");
        // Built without credentials, and the enrollment request below is checked to carry no
        // authorization header.
        FishbowlPaymentsGateway enrolling = new FishbowlPaymentsGateway();
        assertEquals("KEY-77", enrolling.enrollMerchant(merchant, new StaxUser("owner@harbour.example", "Pat Owner", "pw-1", "pw-1"), "801-555-0100", address).getApiKey());
        ProcessorStandIn.Request sent = processor.last("/payments/enroll/merchant");
        assertNull(sent.authorization());
        // The state goes out as its code, UT, not its name.
        assertTrue(sent.body().contains("\"businessLocationAddressState\":\"UT\""), sent.body());

        // underwritingSubStatus holds id and bank on separate lines.
        processor.answer("GET", "/payments/account/merchant-1/status", 200,
                "{\"accountStatus\":\"pending\",\"underwritingStatus\":\"PENDED\",\"underwritingSubStatus\":\"id\\nbank\",\"underwritingNote\":\"Send a bank letter\"}");
        gateway.determineAccountStatus();
        // The status joins the underwriting status, a dash, and the sub-status lines separated by
        // a comma and space: PENDED with id and bank gives PENDED - id, bank.
        assertEquals("PENDED - id, bank", gateway.getUnderwritingStatus());
        assertEquals("Send a bank letter", gateway.getUnderwritingNotes());
        // A pended account also gets the login link as its additional-info link.
        assertEquals(URLConst.FB_FISHBOWL_PAYMENTS_LOGIN, gateway.getAdditionalInfoLink());

        // Each new answer is read only when determineAccountStatus is called again.
        processor.answer("GET", "/payments/account/merchant-1/status", 200, "{\"accountStatus\":\"pending\",\"signatureTimestamp\":\"\"}");
        gateway.determineAccountStatus();
        assertEquals("AWAITING SIGNATURE", gateway.getUnderwritingStatus());
        // For an active, approved account the status text is the account status, and the
        // underwriting status and additional info are null.
        processor.answer("GET", "/payments/account/merchant-1/status", 200, "{\"accountStatus\":\"active\",\"underwritingStatus\":\"APPROVED\"}");
        gateway.determineAccountStatus();
        assertEquals("active", gateway.getAccountStatusText());
        assertNull(gateway.getUnderwritingStatus());
        assertNull(gateway.getAdditionalInfo());
    }

    @Test
    void payLinkInvoiceIsMadeForTheCustomerAndUpdatedLater() throws Exception {
        SO so = PaymentClient.order("Link Buyer");
        // Marks the order as taxed through the tax service, with an estimated tax of 42.50 that
        // the invoice below sends as 42.5.
        so.getSoFpo().setTaxRateName("AVATAX");
        so.getSoFpo().setEstimatedTax(new Money("42.50"));
        // Answers set for each call the link needs: the customer search, customer creation,
        // invoice creation and the later invoice update.
        processor.answer("GET", "/ext/stax/customer", 200, "{\"data\":[]}")
                .answer("POST", "/ext/stax/customer", 200, "{\"id\":\"CUST-5\"}")
                .answer("POST", "/ext/stax/invoice", 200, "{\"id\":\"INV-8\"}")
                .answer("PUT", "/ext/stax/invoice/INV-8", 200, "{\"id\":\"INV-8\",\"success\":true}");

        String link = gateway.createPaymentLink(so);
        // The link is the pay-now address built from the invoice id INV-8.
        assertEquals(URLConst.EXT_STAX_PAY_NOW_LINK.getUrl("INV-8"), link);
        // no customer had the order's company name, so one was made and the invoice is hers
        assertEquals("company=" + so.getCompanyName(), processor.requests().get(0).query());
        assertEquals("{\"company\":\"" + so.getCompanyName() + "\"}", processor.last("/ext/stax/customer").body());
        String invoice = processor.last("/ext/stax/invoice").body();
        assertTrue(invoice.contains("\"customerId\":\"CUST-5\""), invoice);
        assertTrue(invoice.contains("\"SOId\":\"" + so.getSoFpo().getId() + "\""), invoice);
        // an order taxed through the tax service is billed with its estimated tax until it ships
        assertTrue(invoice.contains("\"total\":42.5"), invoice);

        // a link the order already has is given back without a new invoice
        so.setPaymentLink(link);
        // Counted so that the repeat call can be shown to send nothing.
        int sentBefore = processor.requests().size();
        assertEquals(link, gateway.createPaymentLink(so));
        assertEquals(sentBefore, processor.requests().size());

        // The search now finds CUST-5, and the update sends a PUT to the invoice named by the
        // link.
        processor.answer("GET", "/ext/stax/customer", 200, "{\"data\":[{\"id\":\"CUST-5\"}]}");
        assertTrue(gateway.updatePaymentLink(so));
        assertEquals("PUT", processor.last("/ext/stax/invoice/INV-8").method());
        // With no link there is no invoice to update, and the call gives false.
        so.setPaymentLink(null);
        assertEquals(false, gateway.updatePaymentLink(so));
    }

    @Test
    void paidInvoicesAreImportedOnceAsPaymentsOfTheirOrders() throws Exception {
        SO so = PaymentClient.order("Import Buyer");
        int soId = so.getSoFpo().getId();
        // Four transactions come back from one query. They are a paid invoice of this order, a
        // declined one, a successful charge with no invoice, and a paid invoice of order id
        // 987654. Only the first must become a payment.
        processor.answer("GET", "/ext/stax/transaction", 200, "{\"data\":["
                + transaction("IMP-" + soId, "INV-1", true, soId)
                + "," + transaction("IMP-" + soId + "-declined", "INV-2", false, soId)
                + "," + transaction("IMP-" + soId + "-counter", "", true, soId)
                + "," + transaction("IMP-" + soId + "-gone", "INV-3", true, 987654) + "]}");
        // A schedule of the payment-import action. It is run by hand below rather than waiting for
        // its cron time.
        FbScheduleFpo schedule = new FbScheduleFpo("Import payments " + soId, "test", true, ScheduleActionTypeConst.IMPORT_GATEWAY_PAYMENTS.getId(), "");
        schedule.setCronString("0 0 5 * * *");
        int scheduleId = ScheduleModuleTest.save(schedule);
        // Sets this gateway up on the server, so the scheduled import runs through it with its
        // credentials.
        TestClient.call(MethodConst.SETUP_GATEWAY, request -> request.addObject(KeyConst.PAYMENT_GATEWAY, gateway));
        try {
            assertEquals("Success", run(scheduleId, 1));
            // only the successful charge of an invoice of a stored order becomes a payment
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM postransaction WHERE soId = ?", soId));
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM postransaction WHERE soId = ? AND transactionId = ? AND amount = 30.25"
                    + " AND info = 'visa - 1111' AND userId = 1", soId, "IMP-" + soId));
            // The import asks the processor for charges.
            assertTrue(processor.last("/ext/stax/transaction").query().contains("type=charge"));

            // a second run finds the payment already kept
            assertEquals("Success", run(scheduleId, 2));
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM postransaction WHERE soId = ?", soId));
        } finally {
            // Runs even when an assertion fails. It removes the gateway and clears the import's
            // last-run setting that the runs above may have written.
            TestClient.call(MethodConst.REMOVE_GATEWAY, request -> { });
            TestClient.setProperties(Map.of(SystemPropertyConst.FISHBOWL_PAYMENTS_SCHEDULED_PAYMENT_IMPORT_LAST_RUN.getName(), ""));
        }
    }

    /** Runs the schedule now and gives the result of its run with the given number. */
    private static String run(int scheduleId, int runNumber) throws Exception {
        // Polls the history table every 100 ms, up to 300 times, until it holds runNumber rows,
        // since the run's history row may appear only after the call returns.
        TestClient.call(MethodConst.RUN_FBSCHEDULE, request -> request.add(KeyConst.SCHEDULE_ID, scheduleId));
        for (int i = 0; i < 300 && TestClient.count("SELECT COUNT(*) FROM fbschedulehistory WHERE scheduleId = ?", scheduleId) < runNumber; i++) {
            Thread.sleep(100);
        }
        // If the count never reaches runNumber, the loop simply ends and the result still comes
        // from waitForHistory.
        return ScheduleModuleTest.waitForHistory(scheduleId).get(0);
    }

    private static String transaction(String id, String invoiceId, boolean success, int soId) {
        // Every transaction built here has total 30.25 and a visa card ending 1111 expiring
        // 122030. Only the id, invoice, success flag and order id differ between them.
        return "{\"id\":\"" + id + "\",\"invoice_id\":\"" + invoiceId + "\",\"success\":" + success + ",\"total\":30.25,"
                + "\"meta\":{\"SOId\":\"" + soId + "\"},\"payment_method\":{\"card_type\":\"visa\",\"card_last_four\":\"1111\",\"card_exp\":\"122030\"}}";
    }

    private static PaymentTransaction sale(String token, String amount, boolean keepOnFile) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(new Money(amount));
        if (token != null) {
            // The token is carried as the card number, with month and year 0, and the charge test
            // shows it sent as payment_method_id.
            transaction.setCreditCard(new CreditCard(token, 0, 0));
        }
        // True asks for the card to be kept on file, which is when the charge reply brings back a
        // payment profile.
        transaction.setCreateProfile(keepOnFile);
        return transaction;
    }
}
