/*
 * Runs IntuitPaymentsGateway against the local processor object, which is given one answer per
 * method and path under API and records each request for later checks. Each test gets a new
 * processor in start(), which also answers token requests with tok-5, and PaymentClient connects
 * after it. Sales first post the card to payments/tokens and then charge with the returned token;
 * that is why both requests are checked. The card-on-file test also registers the gateway with the
 * server through TestClient and removes it again in finally, so the other tests run without it.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.ECheck;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.integration.intuit.IntuitConnection;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Intuit Payments (job 11.4) through Intuit's payments client, whose service address the server
 * settings point at a processor on this machine: card sales kept on file, refunds, e-checks and
 * the removal of a card on file.
 */
class IntuitPaymentsGatewayTest {

    /**
     * Shared path prefix for every answer registered with the processor and every recorded request
     * read back.
     */
    private static final String API = "/ext/intuit/quickbooks/v4/";

    private ProcessorStandIn processor;
    /**
     * The access token given here is expected as the Bearer authorization on charges; a 401 reply
     * makes the gateway try to renew it with the refresh token.
     */
    private final IntuitPaymentsGateway gateway = new IntuitPaymentsGateway(new PaymentGatewayCredentials("access-5", "refresh-5"));

    @BeforeEach
    void start() throws Exception {
        // Every sale first asks payments/tokens for a token, so that answer is set here for all
        // tests.
        processor = new ProcessorStandIn().header("intuit_tid", "tid-5").answer("POST", API + "payments/tokens", 200, "{\"value\":\"tok-5\"}");
        PaymentClient.connect();
    }

    @AfterEach
    void stop() {
        PaymentClient.disconnect();
        processor.close();
    }

    @Test
    void cardSaleIsKeptOnFileRefundedAndTheCardRemoved() throws Exception {
        SO so = PaymentClient.order("Intuit Buyer");
        processor.answer("POST", API + "payments/charges", 200, "{\"id\":\"CH-1\",\"status\":\"DECLINED\"}");
        // A charge reply with status DECLINED becomes an FBException even though the HTTP status
        // is 200.
        assertEquals("Credit card was declined.", assertThrows(FBException.class,
                () -> gateway.processCreditCard(card("30.00", true), null, null, PaymentProcessingTypeConst.SALE, so)).getMessage());

        // Because this sale asks to keep the card on file, the gateway also creates a card from
        // the token under the customer id prefixed with FB-; the returned CARD-2 becomes the
        // profile's gateway payment id.
        processor.answer("POST", API + "payments/charges", 200, "{\"id\":\"CH-2\",\"status\":\"CAPTURED\",\"authCode\":\"AC-2\"}")
                .answer("POST", API + "customers/FB-" + so.getSoFpo().getCustomerId() + "/cards/createFromToken", 200, "{\"id\":\"CARD-2\"}");
        PaymentResponse charged = gateway.processCreditCard(card("30.00", true), null, null, PaymentProcessingTypeConst.SALE, so);
        assertEquals("CH-2", charged.getTransactionId());
        assertEquals("AC-2", charged.getAuthCode());
        assertEquals("Bearer access-5", processor.last(API + "payments/charges").authorization());
        String charge = compact(processor.last(API + "payments/charges").body());
        assertTrue(charge.contains("\"amount\":30.00") && charge.contains("\"token\":\"tok-5\""), charge);
        String token = compact(processor.last(API + "payments/tokens").body());
        // Month 3 from card() is sent zero-padded as "03", and the postal code comes from the
        // billing address.
        assertTrue(token.contains("\"expMonth\":\"03\"") && token.contains("\"postalCode\":\"84401\""), token);
        assertEquals("CARD-2", charged.getPaymentProfile().getCardOnFileFpo().getGatewayPaymentId());
        assertEquals(IntuitPaymentsGateway.NAME, charged.getPaymentProfile().getWalletFpo().getGatewayName());

        processor.answer("POST", API + "payments/charges/CH-2/refunds", 200, "{\"id\":\"RF-2\",\"status\":\"ISSUED\"}");
        // The refund is posted under the path of the original charge, CH-2, taken from the second
        // argument.
        assertEquals("RF-2", gateway.processCreditCard(card("10.00", false), "CH-2", null, PaymentProcessingTypeConst.REFUND, so).getTransactionId());
        // A void is refused with this message; no void answer is registered with the processor.
        assertEquals("Cannot void a transaction through Intuit Payments. Try a refund or use the payment portal.",
                assertThrows(FBException.class, () -> gateway.processCreditCard(null, "CH-2", null, PaymentProcessingTypeConst.VOID, so)).getMessage());

        // with the gateway set up, removing the customer's card on file removes it at Intuit too
        PaymentProfile profile = charged.getPaymentProfile();
        // The display info is set on the card before the wallet is saved.
        profile.getCardOnFileFpo().setInfo("Visa - 1111");
        TestClient.call(MethodConst.SETUP_GATEWAY, request -> request.addObject(KeyConst.PAYMENT_GATEWAY, gateway));
        try {
            TestClient.call(MethodConst.SAVE_CUSTOMER_WALLET, request -> request.addObject(KeyConst.PAYMENT_PROFILE, profile));
            List<CardOnFileFpo> cards = TestClient.call(MethodConst.LOAD_CARD_ON_FILE, request -> request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId()))
                    .getList(KeyConst.CARD_ON_FILE, CardOnFileFpo.class);
            // The delete answer is registered under the customers/ path rather than under the full
            // card path checked below.
            processor.answer("DELETE", API + "customers/", 204, "");
            TestClient.call(MethodConst.DELETE_CARD_ON_FILE, request -> request.addObject(KeyConst.CARD_ON_FILE, cards.get(0)));
            // Removing the card through the server is expected to send a DELETE for CARD-2 under
            // that customer and to remove the stored cardonfile row.
            assertEquals("DELETE", processor.last(API + "customers/FB-" + so.getSoFpo().getCustomerId() + "/cards/CARD-2").method());
            assertEquals(0, TestClient.count("SELECT COUNT(*) FROM cardonfile WHERE gatewayPaymentId = 'CARD-2'"));
        } finally {
            // The gateway is removed even when an assertion fails, so later tests do not run with
            // it set up.
            TestClient.call(MethodConst.REMOVE_GATEWAY, request -> { });
        }
    }

    @Test
    void aKeyedSaleSendsTheCardsSecurityCode() throws Exception {
        SO so = PaymentClient.order("Intuit Code");
        processor.answer("POST", API + "payments/charges", 200, "{\"id\":\"CH-3\",\"status\":\"CAPTURED\",\"authCode\":\"AC-3\"}");
        PaymentTransaction sale = card("8.00", false);
        // The security code set here is expected as cvc in the token request, not in the charge.
        sale.setCsc("123");
        gateway.saleKeyed(sale, so);
        String token = compact(processor.last(API + "payments/tokens").body());
        assertTrue(token.contains("\"cvc\":\"123\""), token);
    }

    @Test
    void eCheckIsTakenFromTheBankAccount() throws Exception {
        SO so = PaymentClient.order("Intuit Check");
        processor.answer("POST", API + "payments/echecks", 200,
                "{\"id\":\"EC-1\",\"status\":\"PENDING\",\"authCode\":\"EA-1\",\"bankAccount\":{\"accountNumber\":\"xxxx6789\"}}");
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(new Money("120.00"));
        ECheck check = new ECheck();
        check.setNameOnAccount("Pat Owner");
        check.setAccountNumber("123456789");
        check.setRoutingNumber("021000021");
        // "Savings" is expected to go out as PERSONAL_SAVINGS, with paymentMode WEB added by the
        // gateway.
        check.setAccountType("Savings");
        check.setPhoneNumber("8015550100");
        transaction.setECheck(check);

        PaymentResponse taken = gateway.processECheck(transaction, so);
        assertEquals("EC-1", taken.getTransactionId());
        // The masked account number is read from the bankAccount part of the reply.
        assertEquals("xxxx6789", taken.getMerchantAccountNum());
        String sent = compact(processor.last(API + "payments/echecks").body());
        assertTrue(sent.contains("\"accountType\":\"PERSONAL_SAVINGS\"") && sent.contains("\"paymentMode\":\"WEB\""), sent);
    }

    @Test
    void expiredAccessIsRenewedThroughIntuitsSignIn() throws Exception {
        SO so = PaymentClient.order("Intuit Expired");
        // A 401 on the charge makes the gateway try a refresh, which IntuitConnection records
        // among its requests.
        processor.answer("POST", API + "payments/charges", 401, "{\"errors\":[{\"code\":\"AuthenticationFailed\"}]}");
        // the sign-in service is not reachable from here, so the renewal fails and the sale with it
        assertEquals(IntuitConnection.NOT_AVAILABLE, assertThrows(FBException.class, () -> gateway.saleKeyed(card("5.00", false), so)).getMessage());
        assertTrue(IntuitConnection.getRequests().contains("refresh"));
    }

    /** The client writes its JSON spread over lines. */
    private static String compact(String json) {
        // All whitespace is removed, including spaces inside values, so the checks look only at
        // values without spaces.
        return json.replaceAll("\\s+", "");
    }

    /**
     * Builds a card sale with a fixed number, expiry month 3 of 2031 and a billing address;
     * keepOnFile decides whether the gateway also creates a card on file.
     */
    private static PaymentTransaction card(String amount, boolean keepOnFile) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(new Money(amount));
        transaction.setCreditCard(new CreditCard("4111111111111111", 3, 2031));
        transaction.setName("Pat Owner");
        transaction.setBillingAddress(new PaymentAddress("Pat Owner", "12 Harbour Road", null, "Ogden", "UT", "84401", "US"));
        transaction.setCreateProfile(keepOnFile);
        return transaction;
    }
}
