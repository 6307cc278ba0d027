/*
 * Sends card sales, refunds and voids to the CardConnect processor as key-value requests. Every
 * request starts from newRequest, which puts the merchant id. saleKeyed chooses between a terminal
 * (EMV), track or token sale and fills card and billing fields, then authorize adds amount and
 * capture and sends the request through the client from getClient. Every answer passes
 * checkApproved, which throws on a decline, and becomes a PaymentResponse. When the transaction
 * asks for a stored profile, createPaymentProfile, which subclasses override, builds the wallet
 * entry.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.panels.CardConnectCreditCardPanel;
import com.peldatec.eve.modules.logic.payment.panels.CardConnectSetupPanel;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.integration.cardconnect.CardConnectClient;
import com.dortevia.integration.cardconnect.CardConnectResponse;
import com.dortevia.sdk.constants.EmvConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Card payments through the CardConnect card processor. The card number is turned into a token
 * by the processor's tokenizer before it reaches the gateway (see the credit card panel), or comes
 * as the raw track of a card reader; the gateway authorizes and captures it in one request, and
 * refunds or voids a transaction by the processor's reference.
 * <p>
 * Credentials (see {@link CardConnectSetupPanel}): the login is "username:password" of the
 * processor's API user, the secret the merchant id, and other the processor's host.
 */
public class CardConnectGateway extends PaymentGateway {

    public static final String NAME = "Card Connect";

    /**
     * Sets name, description, setup panel and features; a subclass constructor runs this first and
     * may set its own values over them.
     */
    public CardConnectGateway() {
        setName(NAME);
        setDescription("Process credit card payments through Card Connect.");
        setSetupPanel(CardConnectSetupPanel.class);
        setFeatures(PaymentGatewayFeatureConst.WALLET);
    }

    /**
     * Credentials are set after the defaults, and getClient and newRequest read them on every
     * request.
     */
    public CardConnectGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    @Override
    public Class getPaymentPanelType(PaymentTypeConst paymentType) throws FbiException {
        // Only credit cards get the CardConnect entry panel; other payment types fall back to the
        // base gateway's panel.
        if (paymentType == PaymentTypeConst.CREDIT_CARD) {
            return CardConnectCreditCardPanel.class;
        }
        return super.getPaymentPanelType(paymentType);
    }

    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
        CreditCard creditCard = transaction.getCreditCard();
        // An EMV sale (see the EMV card panels) brings no card: the merchant's terminal reads it
        // from the card, or takes it keyed in on the terminal.
        if ((creditCard == null || Util.isEmpty(creditCard.getNumber())) && transaction.getEmv() != null) {
            // An EMV request carries only the entry mode plus the fields authorize adds, and goes
            // to authCard rather than authorize. Any EMV value other than EmvConst.CARD is sent as
            // keyed.
            Map<String, String> request = newRequest();
            request.put("entry", transaction.getEmv() == EmvConst.CARD ? "card" : "keyed");
            return authorize(getClient()::authCard, request, transaction, so);
        }
        // Reached when there is neither a card number nor an EMV mode.
        if (creditCard == null || Util.isEmpty(creditCard.getNumber())) {
            throw new FBException("Unable to process transaction. Missing credit card.");
        }

        Map<String, String> request = newRequest();
        String number = creditCard.getNumber();
        // A card reader gives its raw track (";4111...=2512...?"), which the processor reads
        // itself; a keyed card comes as the tokenizer's token.
        if (number.indexOf('=') >= 0 || number.startsWith(";") || number.startsWith("%")) {
            // Any '=' in the number, or a leading ';' or '%', marks reader track data; it is sent
            // whole under track, with no account, expiry or code.
            request.put("track", number);
        } else {
            // Anything else is sent as the account, with expiry and code only when present.
            request.put("account", number);
            if (creditCard.getMonth() > 0 && creditCard.getYear() > 0) {
                // Expiry is MMYY: month 3 and year 2027 give "0327", and year 27 gives the same.
                // It is sent only when both parts are positive.
                request.put("expiry", String.format("%02d%02d", creditCard.getMonth(), creditCard.getYear() % 100));
            }
            // The entry panel passes the card's security code in this field.
            if (!Util.isEmpty(creditCard.getEncryptedNumber())) {
                request.put("cvv2", creditCard.getEncryptedNumber());
            }
        }
        // Name and billing fields are added for both track and account sales, each only when
        // non-empty.
        putIfPresent(request, "name", transaction.getName());
        PaymentAddress billingAddress = transaction.getBillingAddress();
        if (billingAddress != null) {
            putIfPresent(request, "address", billingAddress.getStreetAddress());
            putIfPresent(request, "city", billingAddress.getCity());
            putIfPresent(request, "region", billingAddress.getState());
            putIfPresent(request, "postal", billingAddress.getZip());
            putIfPresent(request, "country", billingAddress.getCountry());
        }
        return authorize(getClient()::authorize, request, transaction, so);
    }

    /**
     * Authorizes and captures the sale's amount with the card of the request, keeping the card
     * with the processor when the transaction asks for it.
     */
    private PaymentResponse authorize(Function<Map<String, String>, CardConnectResponse> send, Map<String, String> request, PaymentTransaction transaction,
            SO so) throws FBException {
        // The amount and capture Y make this a single authorize-and-capture request; toAmount
        // always gives a positive amount.
        request.put("amount", toAmount(transaction.getAmount()));
        request.put("capture", "Y");
        putIfPresent(request, "orderid", transaction.getInvoiceNum());
        putIfPresent(request, "email", transaction.getEmail());
        // Asks the processor to keep the card; the profile id in the answer decides whether a
        // profile is built.
        if (transaction.isCreateProfile()) {
            request.put("profile", "Y");
        }

        // A decline throws here, before any profile is built.
        CardConnectResponse response = checkApproved(send.apply(request));
        PaymentProfile paymentProfile = null;
        // No profile is built when the processor returns no profile id, even if one was asked for;
        // the sale still succeeds.
        if (transaction.isCreateProfile() && !Util.isEmpty(response.getProfileid())) {
            paymentProfile = createPaymentProfile(so, response.getProfileid(), response.getAcctid());
        }
        // retref is the processor's reference, which refunds and voids later send back.
        return new PaymentResponse(response.getRetref(), response.getAuthcode(), response.getAccount(), response.getExpiry(),
                paymentProfile);
    }

    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String originalTransactionAuthCode,
            Money originalTransactionAmount) throws FBException {
        Map<String, String> request = newRequest();
        // The transaction id given is the processor's reference returned by the sale.
        request.put("retref", transactionId);
        // The refund is for the amount of this transaction, so part of a payment can be refunded.
        request.put("amount", toAmount(transaction.getAmount()));
        CardConnectResponse response = checkApproved(getClient().refund(request));
        return new PaymentResponse(response.getRetref(), response.getAuthcode(), response.getAccount(), response.getExpiry());
    }

    @Override
    public PaymentResponse voidByTransaction(PaymentTransaction transaction, String paymentTransactionId, String originalTransactionAuthCode)
            throws FBException {
        Map<String, String> request = newRequest();
        request.put("retref", paymentTransactionId);
        // A void sends only the reference, no amount.
        CardConnectResponse response = checkApproved(getClient().voidTransaction(request));
        return new PaymentResponse(response.getRetref(), response.getAuthcode(), response.getAccount(), response.getExpiry());
    }

    /**
     * The client for the merchant's processor account, signed in with the API user of the
     * credentials.
     */
    CardConnectClient getClient() throws FBException {
        PaymentGatewayCredentials credentials = getCredentials();
        // A missing login throws before any request; the host (other) and merchant id (secret) are
        // not checked here.
        if (credentials == null || Util.isEmpty(credentials.getLogin())) {
            throw new FBException(getName() + " is not set up.");
        }
        String login = credentials.getLogin();
        // Splits at the first colon only: "api:pa:ss" gives the user "api" and the password
        // "pa:ss", and a login without a colon is used whole as the user with an empty password.
        int colon = login.indexOf(':');
        String username = colon < 0 ? login : login.substring(0, colon);
        String password = colon < 0 ? "" : login.substring(colon + 1);
        return new CardConnectClient(credentials.getOther(), username, password);
    }

    /**
     * A request for the merchant of the credentials.
     */
    Map<String, String> newRequest() {
        // A LinkedHashMap keeps the fields in the order they are put, with merchid first.
        Map<String, String> request = new LinkedHashMap<>();
        request.put("merchid", getCredentials().getSecret());
        return request;
    }

    /**
     * @throws FBException with the processor's text when the request was not approved
     */
    CardConnectResponse checkApproved(CardConnectResponse response) throws FBException {
        if (!response.isApproved()) {
            // An empty processor text is replaced by a generic message, which is logged and
            // becomes the exception's message.
            String text = Util.isEmpty(response.getResptext()) ? "Transaction declined." : response.getResptext();
            FBLogger.info(getName() + " declined a request: " + text);
            throw new FBException(text);
        }
        return response;
    }

    /**
     * The customer's stored payment for the processor's new profile: the customer's wallet of
     * this gateway (a new one when the customer has none) and the card in it. Nothing is saved
     * here; the payment panel saves it.
     */
    PaymentProfile createPaymentProfile(SO so, String profileId, String accountId) {
        int customerId = so.getSoFpo().getCustomerId();
        // The customer's existing wallet is asked for through the manager, by customer id and this
        // gateway's name, and the call waits for the answer.
        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_CARDS_ON_FILE);
        request.add(KeyConst.CUSTOMER_ID, customerId);
        request.add(KeyConst.PAYMENT_GATEWAY, getName());
        EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
        WalletFpo walletFpo = response.getRawObject(KeyConst.WALLET, WalletFpo.class);
        if (walletFpo == null) {
            // A new wallet takes the processor's profile id.
            walletFpo = new WalletFpo(getName(), profileId, customerId);
        }
        WalletPaymentFpo walletPaymentFpo = new WalletPaymentFpo();
        walletPaymentFpo.setWalletId(walletFpo.getId());
        // Both processor ids go into one string, profile id and account id joined by a slash.
        walletPaymentFpo.setGatewayPaymentId(profileId + "/" + accountId);
        return new PaymentProfile(walletFpo, walletPaymentFpo);
    }

    /**
     * An amount as the processor takes it, e.g. "25.00".
     */
    static String toAmount(Money amount) {
        // abs turns the negative amounts of refunds positive, and HALF_UP rounds to cents, so
        // -12.345 becomes "12.35"; toPlainString avoids exponent form.
        return amount.abs().bigDecimalValue().setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static void putIfPresent(Map<String, String> request, String key, String value) {
        // Empty and null values are left out, so the processor never gets blank fields.
        if (!Util.isEmpty(value)) {
            request.put(key, value);
        }
    }
}
