package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Money;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;

import java.util.Calendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The legacy merchant service over QuickBooks (job 10.8): card charges in qbmsXML against a
 * merchant service on this machine.
 */
class QbmsGatewayTest {

    private static final String GATEWAY = "/ext/qb-merchant-services/j/AppGateway";

    private ProcessorStandIn processor;
    /**
     * JUnit makes a new instance of the class for each test, so each test has its own gateway.
     */
    private final QbmsGateway gateway = new QbmsGateway(new PaymentGatewayCredentials("TICKET-8", ""));

    @BeforeEach
    void start() throws Exception {
        // A decline is the default, so a charge the test has not set up to pass fails instead of
        // reaching an approval by accident.
        processor = new ProcessorStandIn().answer("POST", GATEWAY, 200, response(
                "<CustomerCreditCardChargeRs statusCode=\"10401\" statusMessage=\"The request to process this transaction has been declined.\"/>"));
    }

    @AfterEach
    void stop() {
        processor.close();
    }

    @Test
    void cardIsChargedWithTheConnectionTicket() throws Exception {
        assertEquals("The request to process this transaction has been declined.",
                assertThrows(FBException.class, () -> gateway.processCreditCard(card("4111111111111111", "18.40"), null, null, PaymentProcessingTypeConst.SALE, null))
                        .getMessage());
        String sent = processor.last(GATEWAY).body();
        assertTrue(sent.contains("<ConnectionTicket>TICKET-8</ConnectionTicket>"), sent);
        assertTrue(sent.contains("<CreditCardNumber>4111111111111111</CreditCardNumber>") && sent.contains("<Amount>18.40</Amount>"), sent);
        assertTrue(sent.contains("<CreditCardAddress>12 Harbour Road</CreditCardAddress>"), sent);

        // Same method and path as the default, so this approval replaces the decline for the rest
        // of the test.
        processor.answer("POST", GATEWAY, 200, response("<CustomerCreditCardChargeRs statusCode=\"0\" statusMessage=\"Status OK\">"
                + "<CreditCardTransID>YY1000000001</CreditCardTransID><AuthorizationCode>AUTH01</AuthorizationCode>"
                + "<MerchantAccountNumber>5247710000000001</MerchantAccountNumber><ReconBatchID>420</ReconBatchID>"
                + "</CustomerCreditCardChargeRs>"));
        PaymentResponse charged = gateway.processCreditCard(card("4111111111111111", "18.40"), null, null, PaymentProcessingTypeConst.SALE, null);
        assertEquals("YY1000000001", charged.getTransactionId());
        assertEquals("AUTH01", charged.getAuthCode());
        assertEquals("5247710000000001", charged.getMerchantAccountNum());
        // The response's ReconBatchID ends up in the misc text as "Batch: 420".
        assertTrue(charged.getMisc().contains("Batch: 420"), charged.getMisc());

        // refunds and voids are made in the merchant's portal
        assertThrows(FBException.class, () -> gateway.processCreditCard(card("4111111111111111", "1.00"), "YY1000000001", null, PaymentProcessingTypeConst.REFUND, null));
        assertThrows(FBException.class, () -> gateway.processCreditCard(null, "YY1000000001", null, PaymentProcessingTypeConst.VOID, null));
    }

    @Test
    void cardAndAmountAreCheckedTogetherBeforeSending() {
        // An 11-digit number, a zero amount and, on the next line, month 0 each break one rule.
        PaymentTransaction wrong = card("41111111111", "0.00");
        wrong.getCreditCard().setMonth(0);
        FBException refused = assertThrows(FBException.class, () -> gateway.saleKeyed(wrong, null));
        // All three errors come in one message, each on a line of its own, in the order number,
        // month, amount.
        assertEquals("\nCard Number length Error. Please check the Card Number.\nCard Exp Month must be between 1 and 12."
                + "\nAmount must be GREATER than ZERO.", refused.getMessage());
        // No request at all shows that the checks ran before sending.
        assertEquals(0, processor.requests().size());
    }

    @Test
    void serviceErrorIsReportedWithItsCode() {
        // Replaces the default decline for this test only; the body is plain text, not XML.
        processor.answer("POST", GATEWAY, 500, "Service unavailable");
        // The HTTP status and the body make up the message.
        assertEquals("Code: 500  Message: Service unavailable",
                assertThrows(FBException.class, () -> gateway.saleKeyed(card("4111111111111111", "2.00"), null)).getMessage());
    }

    private static String response(String chargeResponse) {
        // A sign-on response with status 0 wraps the charge response, so only the charge's own
        // status decides the outcome.
        return "<?xml version=\"1.0\"?><QBMSXML><SignonMsgsRs><SignonDesktopRs statusCode=\"0\" statusMessage=\"OK\"/></SignonMsgsRs>"
                + "<QBMSXMLMsgsRs>" + chargeResponse + "</QBMSXMLMsgsRs></QBMSXML>";
    }

    private static PaymentTransaction card(String number, String amount) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(new Money(amount));
        // Month 6 of the year after next, so the card is not expired whenever the test runs.
        transaction.setCreditCard(new CreditCard(number, 6, Calendar.getInstance().get(Calendar.YEAR) + 2));
        transaction.setName("Pat Owner");
        transaction.setBillingAddress(new PaymentAddress("Pat Owner", "12 Harbour Road", null, "Ogden", "UT", "84401", "US"));
        return transaction;
    }
}
