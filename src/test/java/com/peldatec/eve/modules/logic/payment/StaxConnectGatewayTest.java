package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Stax Pay gateway (job 11.3, the gateway that speaks to the Stax API itself), against a
 * processor on this machine.
 */
class StaxConnectGatewayTest {

    private ProcessorStandIn processor;
    /**
     * The second value is sent as the bearer token of each request, as checked after the charge.
     */
    private final StaxConnectGateway gateway = new StaxConnectGateway(new PaymentGatewayCredentials("merchant-2", "api-key-2"));

    @BeforeEach
    void start() throws Exception {
        processor = new ProcessorStandIn();
        PaymentClient.connect();
    }

    @AfterEach
    void stop() {
        PaymentClient.disconnect();
        processor.close();
    }

    @Test
    void cardIsChargedKeptOnFileRefundedAndVoided() throws Exception {
        // The order the payments and the kept card belong to.
        SO so = PaymentClient.order("Stax Pay Buyer");
        processor.answer("POST", "/ext/stax/charge", 400, "{\"message\":\"The card was declined.\",\"error\":[\"declined\"]}");
        // A 400 answer's "message" field becomes the exception message.
        assertEquals("The card was declined.", assertThrows(FBException.class, () -> gateway.saleKeyed(sale("tok-3", "40.00", true), so)).getMessage());
        // an error without a body
        processor.answer("POST", "/ext/stax/charge", 502, "");
        // With no body to read, the gateway falls back to a fixed message.
        assertEquals("Unknown error occurred.", assertThrows(FBException.class, () -> gateway.saleKeyed(sale("tok-3", "40.00", true), so)).getMessage());

        // success true with a payment_method gives a profile whose card info is built from
        // card_type and card_last_four, so "mastercard" and "4444" become "Mastercard - 4444".
        processor.answer("POST", "/ext/stax/charge", 200, "{\"id\":\"TX-3\",\"auth_id\":\"A-3\",\"success\":true,\"payment_method_id\":\"PM-3\","
                + "\"payment_method\":{\"card_type\":\"mastercard\",\"card_last_four\":\"4444\",\"card_exp\":\"112030\"}}");
        PaymentResponse charged = gateway.processCreditCard(sale("tok-3", "40.00", true), null, null, PaymentProcessingTypeConst.SALE, so);
        assertEquals("TX-3", charged.getTransactionId());
        assertEquals("Mastercard - 4444", charged.getPaymentProfile().getCardOnFileFpo().getInfo());
        assertEquals(StaxConnectGateway.NAME, charged.getPaymentProfile().getWalletFpo().getGatewayName());
        assertEquals("Bearer api-key-2", processor.last("/ext/stax/charge").authorization());

        // refunds and voids have endpoints of their own here
        processor.answer("POST", "/ext/stax/transaction/TX-3/refund", 200, "{\"id\":\"RF-3\"}")
                .answer("POST", "/ext/stax/transaction/TX-3/void", 200, "{\"id\":\"VD-3\",\"success\":true}");
        // A refund carries no token, so sale gives it no card; the amount 15.00 is sent as
        // "total":15.
        assertEquals("RF-3", gateway.processCreditCard(sale(null, "15.00", false), "TX-3", null, PaymentProcessingTypeConst.REFUND, so).getTransactionId());
        assertTrue(processor.last("/ext/stax/transaction/TX-3/refund").body().contains("\"total\":15"));
        assertEquals("VD-3", gateway.processCreditCard(null, "TX-3", null, PaymentProcessingTypeConst.VOID, so).getTransactionId());

        // A 200 answer with success false still fails, carrying the answer's message.
        processor.answer("POST", "/ext/stax/transaction/TX-3/void", 200, "{\"success\":false,\"message\":\"Already settled.\"}");
        assertEquals("Already settled.", assertThrows(FBException.class,
                () -> gateway.processCreditCard(null, "TX-3", null, PaymentProcessingTypeConst.VOID, so)).getMessage());
    }

    @Test
    void accountWaitingForReviewPointsTheUserAtTheSignUpPages() throws Exception {
        // The status call is a GET on a path holding the merchant id from the credentials.
        processor.answer("GET", "/payments/stax/account/merchant-2/status", 200, "{\"accountStatus\":\"pending\",\"signatureTimestamp\":\"2024-05-01\"}");
        gateway.determineAccountStatus();
        // "pending" is reported as "AWAITING REVIEW", with the sign-up page as the link for more
        // information.
        assertEquals("AWAITING REVIEW", gateway.getUnderwritingStatus());
        assertEquals(URLConst.EXT_STAX_PAY_SIGNUP, gateway.getAdditionalInfoLink());
    }

    private static PaymentTransaction sale(String token, String amount, boolean keepOnFile) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(new Money(amount));
        if (token != null) {
            // The token takes the card number's place, with month and year 0.
            transaction.setCreditCard(new CreditCard(token, 0, 0));
        }
        transaction.setCreateProfile(keepOnFile);
        return transaction;
    }
}
