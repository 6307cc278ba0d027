/*
 * Tests the card and bank-account gateway against a local processor that answers each POST to the
 * API path with a set XML reply and records what was sent. Each test starts with a processor that
 * declines everything, so a test expecting approval must swap in an approved reply first.
 * Assertions read the XML the gateway built from the recorded request body, and read the gateway's
 * result or FBException from the parsed reply. The e-check test builds the gateway's own Swing
 * panel reflectively and fills its fields. The last test covers the emulator gateway, whose checks
 * fail before anything is sent.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.panels.PaymentPanel;
import com.peldatec.util.Money;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.gui.combobox.FBConstComboBox;
import com.dortevia.sdk.constants.payment.BankAccountType;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Authorize.Net card and e-check payments (job 11.2) through the Authorize.Net client, whose service address
 * the server settings point at a processor on this machine; and the emulator gateway's checks
 * before it sends anything.
 */
class AuthorizeDotNetGatewayTest {

    /**
     * Path that every transaction is posted to; the processor answers and records requests under
     * it.
     */
    private static final String API = "/ext/authorize-net/api/xml/v1/request.api";
    /**
     * Reply with an Error result code and response code 2. Its errorCode and errorText become the
     * FBException message.
     */
    private static final String DECLINED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<createTransactionResponse xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\">"
            + "<messages><resultCode>Error</resultCode><message><code>E00027</code><text>The transaction was unsuccessful.</text></message></messages>"
            + "<transactionResponse><responseCode>2</responseCode><transId>0</transId>"
            + "<errors><error><errorCode>2</errorCode><errorText>This transaction has been declined.</errorText></error></errors>"
            + "</transactionResponse></createTransactionResponse>";

    /**
     * A new processor per test, closed after it, so recorded requests and answers never carry over
     * between tests.
     */
    private ProcessorStandIn processor;
    /**
     * Its login and key must appear in every request as name and transactionKey.
     */
    private final AuthorizeDotNetGateway gateway = new AuthorizeDotNetGateway(new PaymentGatewayCredentials("api-login-6", "key-6"));

    @BeforeEach
    void start() throws Exception {
        // answer returns the processor itself, so it can be created and primed in one expression.
        processor = new ProcessorStandIn().answer("POST", API, 200, DECLINED);
    }

    @AfterEach
    void stop() {
        processor.close();
    }

    @Test
    void cardIsChargedAuthorizedCapturedRefundedAndVoided() throws Exception {
        // The amount 10.001 carries a tenth of a cent beyond 10.00; the request checked below must
        // show it as 10.01.
        FBException declined = assertThrows(FBException.class,
                () -> gateway.processCreditCard(card("10.001"), null, null, null, PaymentProcessingTypeConst.SALE, null));
        // The message joins a fixed line, the errorCode and the errorText from DECLINED with line
        // breaks.
        assertEquals("Failed to process transaction.\nError Code: 2\nError Message: This transaction has been declined.", declined.getMessage());
        String sent = processor.last(API).body();
        assertTrue(sent.contains("<name>api-login-6</name>") && sent.contains("<transactionKey>key-6</transactionKey>"), sent);
        // a fraction of a cent is charged, not dropped; the name on the card gives first and last name
        assertTrue(sent.contains("<transactionType>authCaptureTransaction</transactionType>") && sent.contains("<amount>10.01</amount>"), sent);
        // The card name has three words. The first word is sent as the first name and the last
        // word as the last name, so the middle word appears in neither.
        assertTrue(sent.contains("<firstName>Mary</firstName>") && sent.contains("<lastName>Smith</lastName>"), sent);
        // The invoice number comes from card(), so the transaction's invoiceNum is passed through
        // unchanged.
        assertTrue(sent.contains("<cardNumber>4111111111111111</cardNumber>") && sent.contains("<invoiceNumber>SO-88</invoiceNumber>"), sent);

        // From here on every request is approved, so the later calls check only what was sent.
        processor.answer("POST", API, 200, approved("60012345678", "ABC123"));
        PaymentResponse sale = gateway.processCreditCard(card("25.00"), null, null, null, PaymentProcessingTypeConst.SALE, null);
        assertEquals("60012345678", sale.getTransactionId());
        assertEquals("ABC123", sale.getAuthCode());
        // The masked account number is taken from the reply's accountNumber, not from the card.
        assertEquals("XXXX1111", sale.getMerchantAccountNum());
        // Misc holds the description of the message inside the reply's transactionResponse.
        assertEquals("This transaction has been approved.", sale.getMisc());

        gateway.processCreditCard(card("25.00"), null, null, null, PaymentProcessingTypeConst.AUTHORIZATION, null);
        assertTrue(processor.last(API).body().contains("<transactionType>authOnlyTransaction</transactionType>"));
        // A capture sends only the earlier transaction id: no card, and, as checked below, no
        // amount.
        gateway.processCreditCard(null, "60012345678", null, null, PaymentProcessingTypeConst.CAPTURE, null);
        sent = processor.last(API).body();
        assertTrue(sent.contains("priorAuthCaptureTransaction") && sent.contains("<refTransId>60012345678</refTransId>") && !sent.contains("<amount>"), sent);
        // A refund sends both the amount from the card transaction, 5.00, and the id of the
        // transaction it refunds.
        gateway.processCreditCard(card("5.00"), "60012345678", null, null, PaymentProcessingTypeConst.REFUND, null);
        sent = processor.last(API).body();
        assertTrue(sent.contains("refundTransaction") && sent.contains("<refTransId>60012345678</refTransId>") && sent.contains("<amount>5.00</amount>"), sent);
        gateway.processCreditCard(null, "60012345678", null, null, PaymentProcessingTypeConst.VOID, null);
        assertTrue(processor.last(API).body().contains("voidTransaction"));
    }

    @Test
    void requestsMissingWhatTheyNeedAreRefusedBeforeSending() {
        // Counts the recorded requests first, so the final check proves that none of the four
        // calls reached the processor.
        int sent = processor.requests().size();
        // Each call lacks what its type needs. The sale has no card; the refund, capture and void
        // have no usable transaction id, either null or empty.
        assertThrows(FBException.class, () -> gateway.processCreditCard(null, null, null, null, PaymentProcessingTypeConst.SALE, null));
        assertThrows(FBException.class, () -> gateway.processCreditCard(card("5.00"), "", null, null, PaymentProcessingTypeConst.REFUND, null));
        assertThrows(FBException.class, () -> gateway.processCreditCard(null, null, null, null, PaymentProcessingTypeConst.CAPTURE, null));
        assertThrows(FBException.class, () -> gateway.processCreditCard(null, "", null, null, PaymentProcessingTypeConst.VOID, null));
        assertEquals(sent, processor.requests().size());
    }

    @Test
    void requestRefusedAsAWholeReportsTheProcessorsMessage() {
        // An error at the messages level with no transactionResponse, so the message code and text
        // are reported instead of a transaction error.
        processor.answer("POST", API, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<createTransactionResponse xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\">"
                + "<messages><resultCode>Error</resultCode><message><code>E00007</code>"
                + "<text>User authentication failed due to invalid authentication values.</text></message></messages>"
                + "</createTransactionResponse>");
        // saleKeyed reports a refusal of the whole request in the same three-line format as a
        // declined transaction.
        assertEquals("Failed to process transaction.\nError Code: E00007\nError Message: User authentication failed due to invalid authentication values.",
                assertThrows(FBException.class, () -> gateway.saleKeyed(card("1.00"), null)).getMessage());
    }

    @Test
    void eCheckPanelOfTheGatewayTakesTheBankAccountAndCharges() throws Exception {
        // with a display the panel's messages are dialogs that wait for a click
        assumeTrue(GraphicsEnvironment.isHeadless());
        // Connects the client that PaymentClient.order relies on; the disconnect in finally runs
        // even when an assertion fails.
        PaymentClient.connect();
        try {
            SO so = PaymentClient.order("E-Check Buyer");
            PosTransactionFpo payment = new PosTransactionFpo();
            payment.setAmount(new Money("75.50"));
            // The panel class is given at run time and built through its (PosTransactionFpo, SO,
            // PaymentGateway) constructor. payment is handed to the panel, and the final
            // assertions read the panel's results back from it.
            PaymentPanel panel = (PaymentPanel) gateway.geteCheckPanel().getConstructor(PosTransactionFpo.class, SO.class, PaymentGateway.class)
                    .newInstance(payment, so, gateway);
            // The text fields are taken in the order the panel holds them: name on account,
            // routing number, account number.
            List<JTextField> fields = Arrays.stream(panel.getComponents()).filter(JTextField.class::isInstance).map(JTextField.class::cast).toList();
            fields.get(0).setText("Mary Ann Smith");
            // Validation stops at the first missing item, so each fill moves the error on to the
            // next one.
            assertEquals("Enter a routing number.", assertThrows(FbiException.class, panel::validateData).getMessage());
            fields.get(1).setText("121042882");
            fields.get(2).setText("123456789");
            assertEquals("Select an account type.", assertThrows(FbiException.class, panel::validateData).getMessage());
            Arrays.stream(panel.getComponents()).filter(FBConstComboBox.class::isInstance).map(FBConstComboBox.class::cast).findFirst().orElseThrow()
                    .setSelectedID(BankAccountType.BUSINESS_CHECKING.getId());
            // Passes once an account type is chosen; BUSINESS_CHECKING is sent as
            // businessChecking, as checked below.
            panel.validateData();

            // The processor still declines at this point, and the panel's error message ends with
            // the decline text.
            assertTrue(assertThrows(FbiException.class, panel::processPayment).getMessage().endsWith("This transaction has been declined."));
            processor.answer("POST", API, 200, approved("60054321", ""));
            panel.processPayment();
            String sent = processor.last(API).body();
            assertTrue(sent.contains("<accountType>businessChecking</accountType>") && sent.contains("<routingNumber>121042882</routingNumber>")
                    && sent.contains("<accountNumber>123456789</accountNumber>") && sent.contains("<nameOnAccount>Mary Ann Smith</nameOnAccount>"), sent);
            // The invoice number is the order's number, and no creditCard element is present, so
            // the bank account is the only payment method sent.
            assertTrue(sent.contains("<amount>75.50</amount>") && sent.contains("<invoiceNumber>" + so.getSoFpo().getNum() + "</invoiceNumber>")
                    && !sent.contains("<creditCard>"), sent);
            assertEquals("60054321", payment.getTransactionId());
            // Info is built from the masked account number in the approved reply, XXXX1111.
            assertEquals("Account # - XXXX1111", payment.getInfo());
        } finally {
            PaymentClient.disconnect();
        }
    }

    @Test
    void emulatorChecksTheCardAndItsAddressBeforeSending() throws Exception {
        AuthorizeEmulatorGateway emulator = new AuthorizeEmulatorGateway(new PaymentGatewayCredentials("login", "key", ""));
        PaymentTransaction expired = card("5.00");
        // Month 13 and year 1999 are both out of range. Both errors appear in one message, so the
        // checks collect every problem before failing.
        expired.getCreditCard().setMonth(13);
        expired.getCreditCard().setYear(1999);
        FBException refused = assertThrows(FBException.class, () -> emulator.saleKeyed(expired, null));
        assertTrue(refused.getMessage().contains("Card Exp Month must be between 1 and 12."), refused.getMessage());
        assertTrue(refused.getMessage().contains("Card Exp Year must be between"), refused.getMessage());
        // with a good card, the missing emulator address is what stops the sale
        assertEquals("An emulator URL must be present to use the Authorize.Net Merchant Service Emulator.",
                assertThrows(FBException.class, () -> emulator.saleKeyed(card("5.00"), null)).getMessage());
        // A void with an empty transaction id is refused here as well.
        assertThrows(FBException.class, () -> emulator.processCreditCard(null, "", null, null, PaymentProcessingTypeConst.VOID, null));
        // the emulator takes sales, refunds and voids only
        assertNull(emulator.processCreditCard(card("1.00"), "T-1", null, null, PaymentProcessingTypeConst.CAPTURE, null));
    }

    /**
     * Builds an approved reply with result code Ok, response code 1 and the given ids. The account
     * number is always XXXX1111, which is why both the sale and the e-check tests expect it.
     */
    private static String approved(String transId, String authCode) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<createTransactionResponse xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\">"
                + "<messages><resultCode>Ok</resultCode><message><code>I00001</code><text>Successful.</text></message></messages>"
                + "<transactionResponse><responseCode>1</responseCode><authCode>" + authCode + "</authCode><transId>" + transId + "</transId>"
                + "<accountNumber>XXXX1111</accountNumber>"
                + "<messages><message><code>1</code><description>This transaction has been approved.</description></message></messages>"
                + "</transactionResponse></createTransactionResponse>";
    }

    /**
     * Gives a fresh transaction on every call, so a test can change one, as the expired-card check
     * does, without touching others. The billing address has no second street line.
     */
    private static PaymentTransaction card(String amount) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(new Money(amount));
        transaction.setCreditCard(new CreditCard("4111111111111111", 4, 2032));
        transaction.setCsc("123");
        transaction.setName("Mary Ann Smith");
        transaction.setInvoiceNum("SO-88");
        transaction.setBillingAddress(new PaymentAddress("Mary Ann Smith", "12 Harbour Road", null, "Ogden", "UT", "84401", "US"));
        return transaction;
    }
}
