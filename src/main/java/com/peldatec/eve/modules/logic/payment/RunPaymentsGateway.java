/*
 * Turns payment transactions into ordered string maps for the Run Payments client and turns its
 * answers into PaymentResponse objects. Each operation builds its map, gets a client made from the
 * secret key through getClient, and passes the answer through checkApproved, which throws on a
 * decline before any result is built. Merchant ids come from the JSON login through getLoginValue.
 * A sale that asks for a profile and gets a token back also looks up or starts the customer's
 * wallet with a server request in createPaymentProfile. Amounts always go out as unsigned cents
 * from toCents.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.panels.RunPaymentsAchPanel;
import com.peldatec.eve.modules.logic.payment.panels.RunPaymentsCreditCardPanel;
import com.peldatec.util.GsonParser;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.integration.runpayments.RunPaymentsClient;
import com.dortevia.integration.runpayments.RunPaymentsResponse;
import com.dortevia.sdk.constants.EmvConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Card and ACH payments through Run Payments. The processor's hosted page (see the payment
 * panels) turns the card or bank account into a token; the gateway charges the token, refunds and
 * reverses transactions, and can keep a card on file.
 * <p>
 * Credentials: the login holds the merchant ids as a JSON object ({@value #MERCHANT_ID} for cards,
 * {@value #ACH_MERCHANT_ID} for bank payments), the secret the private API key, other the token of
 * the hosted page and other2 the public key the page signs in with.
 */
public class RunPaymentsGateway extends PaymentGateway {

    public static final String NAME = "Run Payments";
    public static final String MERCHANT_ID = "MERCHANT_ID";
    public static final String ACH_MERCHANT_ID = "ACH_MERCHANT_ID";

    public RunPaymentsGateway() {
        setName(NAME);
        setDescription("Process credit card and ACH payments through Run Payments.");
        // Only these two features are listed, so the client offers card on file and ACH for this
        // gateway but not e-check, payment links or wallet.
        setFeatures(PaymentGatewayFeatureConst.CARD_ON_FILE, PaymentGatewayFeatureConst.ACH);
    }

    public RunPaymentsGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    @Override
    public Class getPaymentPanelType(PaymentTypeConst paymentType) throws FbiException {
        // Card and ACH each get a hosted-page panel, and any other type falls back to what the
        // base gateway returns.
        switch (paymentType) {
            case CREDIT_CARD:
                return RunPaymentsCreditCardPanel.class;
            case ACH:
                return RunPaymentsAchPanel.class;
            default:
                return super.getPaymentPanelType(paymentType);
        }
    }

    /**
     * @return the merchant that takes card payments; empty when the credentials have none
     */
    public String getMerchantId() {
        return getLoginValue(MERCHANT_ID);
    }

    /**
     * @return the merchant that takes bank (ACH) payments; empty when the credentials have none
     */
    public String getAchMerchantId() {
        return getLoginValue(ACH_MERCHANT_ID);
    }

    /**
     * Parses the login again on every call. A login that parses to nothing, a missing key or a
     * JSON null gives an empty string. A login that is not a JSON object, or a null credentials
     * object, throws inside the try; the error is logged and the result is also empty. For example
     * {"MERCHANT_ID":"m1"} gives "m1" for MERCHANT_ID and empty for ACH_MERCHANT_ID.
     */
    private String getLoginValue(String key) {
        try {
            JsonObject merchantIds = GsonParser.GSON.fromJson(getCredentials().getLogin(), JsonObject.class);
            JsonElement value = merchantIds == null ? null : merchantIds.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        } catch (RuntimeException e) {
            FBLogger.error(e.getMessage(), e);
            return "";
        }
    }

    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
        CreditCard creditCard = transaction.getCreditCard();
        // The EMV check comes first, so a transaction that has no card token but has an EMV mode
        // goes to the terminal instead of failing on the next check.
        if ((creditCard == null || Util.isEmpty(creditCard.getNumber())) && transaction.getEmv() != null) {
            return terminalSale(transaction, so);
        }
        if (creditCard == null || Util.isEmpty(creditCard.getNumber())) {
            throw new FBException("Unable to process transaction. Missing payment token.");
        }
        // ACH uses the bank merchant id and type ach. Every other payment type is sent as a card
        // with the card merchant id.
        boolean ach = transaction.getPaymentType() == PaymentTypeConst.ACH;

        Map<String, String> request = new LinkedHashMap<>();
        request.put("merchant", ach ? getAchMerchantId() : getMerchantId());
        request.put("type", ach ? "ach" : "card");
        request.put("token", creditCard.getNumber());
        // The total is the absolute amount in cents, so the sign never reaches the processor; the
        // direction of the money depends only on which client call is made.
        request.put("total", toCents(transaction.getAmount()));
        putIfPresent(request, "order", transaction.getInvoiceNum());
        putIfPresent(request, "name", transaction.getName());
        putIfPresent(request, "email", transaction.getEmail());
        // store asks the processor to keep the payment method. The token it returns is used only
        // when it is not empty.
        if (transaction.isCreateProfile()) {
            request.put("store", "Y");
        }

        // checkApproved throws on a decline, so for a declined sale nothing after this line runs
        // and no profile is built.
        RunPaymentsResponse response = checkApproved(getClient().sale(request));
        PaymentProfile paymentProfile = null;
        if (transaction.isCreateProfile() && !Util.isEmpty(response.getToken())) {
            paymentProfile = createPaymentProfile(so, response);
        }
        return new PaymentResponse(response.getId(), response.getAuthorization(), null, response.getLastFour(), paymentProfile);
    }

    /**
     * An EMV sale (see the EMV card panel) brings no card: the merchant's terminal reads it from
     * the card, or takes it keyed in on the terminal. The answer names the card as the terminal
     * read it (last four digits) and gives its expiry (MMYY).
     */
    private PaymentResponse terminalSale(PaymentTransaction transaction, SO so) throws FBException {
        Map<String, String> request = new LinkedHashMap<>();
        // A terminal sale always uses the card merchant id, whatever the payment type.
        request.put("merchant", getMerchantId());
        // Any EMV mode other than CARD is sent as keyed entry.
        request.put("entry", transaction.getEmv() == EmvConst.CARD ? "card" : "keyed");
        request.put("total", toCents(transaction.getAmount()));
        putIfPresent(request, "order", transaction.getInvoiceNum());
        putIfPresent(request, "email", transaction.getEmail());
        if (transaction.isCreateProfile()) {
            request.put("store", "Y");
        }

        RunPaymentsResponse response = checkApproved(getClient().terminalSale(request));
        PaymentProfile paymentProfile = null;
        if (transaction.isCreateProfile() && !Util.isEmpty(response.getToken())) {
            paymentProfile = createPaymentProfile(so, response);
        }
        // Here the third slot gets the last four digits with a label, and the fourth slot gets the
        // MMYY expiry where saleKeyed puts the last four digits.
        return new PaymentResponse(response.getId(), response.getAuthorization(), "Card # Last Four: " + response.getLastFour(),
                response.getExpiration(), paymentProfile);
    }

    @Override
    public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile) throws FBException {
        CardOnFileFpo cardOnFile = paymentProfile.getCardOnFileFpo();
        // A profile without card-on-file data, or without its gateway payment id, cannot be
        // charged, so this fails before any request is sent.
        if (cardOnFile == null || Util.isEmpty(cardOnFile.getGatewayPaymentId())) {
            throw new FBException("Unable to process transaction. The card on file has no gateway payment.");
        }
        Map<String, String> request = new LinkedHashMap<>();
        request.put("merchant", getMerchantId());
        request.put("type", "card");
        request.put("token", cardOnFile.getGatewayPaymentId());
        request.put("total", toCents(transaction.getAmount()));
        putIfPresent(request, "order", transaction.getInvoiceNum());
        RunPaymentsResponse response = checkApproved(getClient().sale(request));
        // The card's stored info text is returned in place of digits from the processor.
        return new PaymentResponse(response.getId(), response.getAuthorization(), null, cardOnFile.getInfo(), paymentProfile);
    }

    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String originalTransactionAuthCode,
            Money originalTransactionAmount) throws FBException {
        Map<String, String> request = new LinkedHashMap<>();
        // Only the original transaction id and an amount are sent. A 10.00 refund against a 25.00
        // sale sends total 1000.
        request.put("transaction", transactionId);
        request.put("total", toCents(transaction.getAmount()));
        RunPaymentsResponse response = checkApproved(getClient().refund(request));
        return new PaymentResponse(response.getId(), response.getAuthorization(), null, response.getLastFour());
    }

    @Override
    public PaymentResponse voidByTransaction(PaymentTransaction transaction, String paymentTransactionId, String originalTransactionAuthCode)
            throws FBException {
        Map<String, String> request = new LinkedHashMap<>();
        // A reversal sends only the transaction id and no amount.
        request.put("transaction", paymentTransactionId);
        RunPaymentsResponse response = checkApproved(getClient().reverse(request));
        return new PaymentResponse(response.getId(), response.getAuthorization(), null, response.getLastFour());
    }

    /**
     * Makes a new client from the private key for every request. The request maps are built before
     * this runs, so without credentials the merchant lookups first return empty and this then
     * throws before anything is sent.
     */
    private RunPaymentsClient getClient() throws FBException {
        if (getCredentials() == null || Util.isEmpty(getCredentials().getSecret())) {
            throw new FBException(getName() + " is not set up.");
        }
        return new RunPaymentsClient(getCredentials().getSecret());
    }

    private RunPaymentsResponse checkApproved(RunPaymentsResponse response) throws FBException {
        // The processor's message, when there is one, becomes the exception text the caller sees;
        // otherwise a generic decline text is used. The decline is logged at info level, not as an
        // error.
        if (!response.isApproved()) {
            String message = Util.isEmpty(response.getMessage()) ? "Transaction declined." : response.getMessage();
            FBLogger.info(getName() + " declined a request: " + message);
            throw new FBException(message);
        }
        return response;
    }

    /**
     * The customer's wallet of this gateway (a new one when the customer has none) with the stored
     * card, its last four digits and expiry. Nothing is saved here; the payment panel saves it.
     */
    private PaymentProfile createPaymentProfile(SO so, RunPaymentsResponse response) {
        // Blocks on a server round trip that finds the customer's existing wallet for this gateway
        // by name, so each stored card joins that wallet.
        int customerId = so.getSoFpo().getCustomerId();
        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_CARDS_ON_FILE);
        request.add(KeyConst.CUSTOMER_ID, customerId);
        request.add(KeyConst.PAYMENT_GATEWAY, NAME);
        EVEvent reply = EVEManagerUtil.getEveManager().sendAndWait(request);
        WalletFpo walletFpo = reply.getRawObject(KeyConst.WALLET, WalletFpo.class);
        // A new wallet is made only when the customer has none for this gateway. It is built from
        // this sale's token and the customer id.
        if (walletFpo == null) {
            walletFpo = new WalletFpo(NAME, response.getToken(), customerId);
        }
        CardOnFileFpo cardOnFile = new CardOnFileFpo(walletFpo.getId(), response.getToken());
        cardOnFile.setInfo("Card # Last Four: " + response.getLastFour());
        // The processor gives the expiry as MMYY; the card is taken to expire in that month.
        String expiration = response.getExpiration();
        // An expiry that is missing or is not exactly four digits leaves the card without an
        // expiry date instead of failing.
        if (expiration != null && expiration.matches("\\d{4}")) {
            Calendar expires = Calendar.getInstance();
            expires.clear();
            // Example: 1227 gives year 2000 + 27 = 2027 and month 12 - 1 = 11, which Calendar
            // counts from zero as December, so the date is 1 December 2027 at midnight. The
            // clear() above keeps the current time of day out of it.
            expires.set(2000 + Integer.parseInt(expiration.substring(2)), Integer.parseInt(expiration.substring(0, 2)) - 1, 1);
            cardOnFile.setExpDate(expires.getTime());
        }
        return new PaymentProfile(walletFpo, cardOnFile);
    }

    /**
     * An amount in cents, as the processor takes it: 25.00 is "2500".
     */
    private static String toCents(Money amount) {
        // Rounds half up after moving the point: 12.345 becomes 1234.5 and then 1235. An amount of
        // -8.10 becomes 810, because abs() drops the sign first.
        return amount.abs().bigDecimalValue().movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Keys with an empty value are left out of the request instead of being sent blank.
     */
    private static void putIfPresent(Map<String, String> request, String key, String value) {
        if (!Util.isEmpty(value)) {
            request.put(key, value);
        }
    }
}
