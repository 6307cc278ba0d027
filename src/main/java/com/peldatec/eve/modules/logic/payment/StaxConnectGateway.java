/*
 * Connects to the Stax payment API to charge keyed cards and cards on file, refund and void
 * charges, enroll a merchant, and read the merchant's account and underwriting status. Every
 * remote call goes through performRestRequest. It sends the request object as JSON with the stored
 * secret as a bearer token and returns the parsed reply. A status other than 200, or a reply
 * marked unsuccessful, becomes an FBException. determineAccountStatus fills the cached status
 * fields that the overridden getters return, so it must run before them. saleKeyed may also build
 * a wallet and card-on-file profile through a blocking request to the event manager.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.data.StaxEnrollmentRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxEnrollmentResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxMerchantAccountInfo;
import com.peldatec.eve.modules.logic.payment.data.StaxMerchantRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxPaymentRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxPaymentResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxRefundOrVoidResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxRegistration;
import com.peldatec.eve.modules.logic.payment.data.StaxResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxUser;
import com.peldatec.eve.modules.logic.payment.panels.StaxCreditCardPanel;
import com.peldatec.eve.modules.logic.payment.panels.StaxPaySetupPanel;
import com.peldatec.util.GsonParser;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMethod;

public class StaxConnectGateway extends PaymentGateway {

    public static final String NAME             = "Stax Pay";

    public static final String USER_AGENT       = "Fishbowl Desktop";

    /**
     * Compared without regard to case against the statuses returned by the account status
     * endpoint.
     */
    public static final String ACTIVE           = "active";
    public static final String INACTIVE         = "inactive";
    public static final String PENDED           = "pended";

    /**
     * Results of the last determineAccountStatus call; each stays null until that call has run
     * once.
     */
    private String accountStatus;
    private String underwritingStatus;
    private String underwritingNotes;
    private String additionalInfo;
    private URLConst additionalInfoLink;

    public StaxConnectGateway() {
        setName(NAME);
        setConnectButton(new ImageIcon(getClass().getResource("/side_toolbar/stax_pay.png")));

        setSetupPanel(StaxPaySetupPanel.class);
        setPaymentPanel(StaxCreditCardPanel.class);

        setFeatures(PaymentGatewayFeatureConst.CARD_ON_FILE);
    }

    /**
     * For callers that already hold decrypted credentials rather than going through build;
     * getAccountStatus reads the login from them.
     */
    public StaxConnectGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    /* Stax Specific Methods */

    public StaxEnrollmentResponse enrollMerchant(StaxMerchantRequest merchant, StaxUser user, String contactPhone, AddressFpo address)
            throws FBException {
        // The contact email fills both of the first two registration positions. State and country
        // are read as codes, so the address must have both set.
        StaxRegistration registration = new StaxRegistration(merchant.getContactEmail(),
                merchant.getContactEmail(),
                contactPhone,
                address.getStreet(),
                address.getCity(),
                address.getState().getCode(),
                address.getZip(),
                address.getCountry().getCode());
        StaxEnrollmentRequest enrollment = new StaxEnrollmentRequest(merchant, registration, user);

        String endpoint = URLConst.FB_FISHBOWL_PAY_STAX_ENROLL_MERCHANT.getUrl();
        // The test flag opens a query string with '?', while getAccountStatus appends its own flag
        // with '&'.
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
            endpoint += "?test=true";
        }

        return performRestRequest(RequestMethod.POST, endpoint, enrollment, StaxEnrollmentResponse.class);
    }


    /* Interface Methods */

    /**
     * Charges the gateway payment id of the transaction's card on file through the Stax API.
     *
     * @param transaction
     * @param paymentProfile
     * @return PaymentResponse for this transaction
     * @throws FBException
     */
    @Override
    public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile) throws FBException {
        // The card on file is put on the transaction first because the StaxPaymentRequest below is
        // built from the transaction, so the charge carries the saved gateway payment id.
        transaction.setCreditCard(new CreditCard(transaction.getPaymentProfile().getCardOnFileFpo().getGatewayPaymentId(), 0, 0));
        StaxPaymentRequest staxPaymentRequest = new StaxPaymentRequest(transaction);

        String endpoint = URLConst.EXT_STAX_PAY_CHARGE.getUrl();
        StaxPaymentResponse response = performRestRequest(RequestMethod.POST, endpoint, staxPaymentRequest, StaxPaymentResponse.class);

        // Unlike saleKeyed, this attaches no profile, because the card is already on file.
        return new PaymentResponse(response.getId(), response.getAuthId(), "", response.getLastFour());
    }

    /**
     * Cards on file are left in place on the Stax side.
     *
     * @param paymentProfile
     */
    @Override
    public void removeCardOnFile(PaymentProfile paymentProfile) {
    }

    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
        StaxPaymentRequest staxPaymentRequest = new StaxPaymentRequest(transaction);

        String endpoint = URLConst.EXT_STAX_PAY_CHARGE.getUrl();
        StaxPaymentResponse response = performRestRequest(RequestMethod.POST, endpoint, staxPaymentRequest, StaxPaymentResponse.class);

        PaymentProfile paymentProfile = null;
        if (transaction.isCreateProfile()) {
            // The expiry comes back as month and four-digit year, so "042027" parses to 1 April
            // 2027. A null or unparsable value falls back to the current date, so the profile is
            // still saved.
            String dateString = response.getCardExp();
            SimpleDateFormat formatter = new SimpleDateFormat("MMyyyy", Locale.ENGLISH);
            Date date = null;
            try {
                date = formatter.parse(dateString);
            } catch (Exception e) {
                // This shouldn't happen...
                date = new Date();
            }

            // Must run before the two setters below, since it creates the CardOnFileFpo they
            // change.
            paymentProfile = createCustomer(so, response.getPaymentMethodId());
            paymentProfile.getCardOnFileFpo().setExpDate(date);
            // For example, card type "visa" with last four "4242" gives "Visa - 4242".
            paymentProfile.getCardOnFileFpo().setInfo(StringUtils.capitalize(response.getCardType()) + " - " + response.getLastFour());
        }

        return new PaymentResponse(response.getId(), response.getAuthId(), "", response.getLastFour(), paymentProfile);
    }

    /**
     * Asks the event manager, blocking, for the customer's existing wallet with this gateway, and
     * reuses it so one customer's saved cards share a wallet. Only when none comes back is a new
     * WalletFpo made from the gateway name, payment method id and customer id. The card on file is
     * tied to that wallet's id.
     */
    private PaymentProfile createCustomer(SO so, String paymentMethodId) {
        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_CARDS_ON_FILE);
        request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
        request.add(KeyConst.PAYMENT_GATEWAY, NAME);

        EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
        WalletFpo walletFpo = response.getObject(KeyConst.WALLET, WalletFpo.class);

        if (walletFpo == null) {
            walletFpo = new WalletFpo(NAME, paymentMethodId, so.getSoFpo().getCustomerId());
        }
        CardOnFileFpo paymentFpo = new CardOnFileFpo(walletFpo.getId(), paymentMethodId);

        return new PaymentProfile(walletFpo, paymentFpo);
    }

    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String authCode) throws FBException {
        // The body is one JSON field, so an amount of 12.50 is sent as {"total":12.50}. The
        // original charge id goes into the endpoint URL, not the body.
        Map<String, BigDecimal> staxRefundRequest = Collections.singletonMap("total",
                transaction.getAmount().bigDecimalValue());

        String endpoint = URLConst.EXT_STAX_PAY_REFUND.getUrl(transactionId);
        StaxRefundOrVoidResponse response = performRestRequest(RequestMethod.POST, endpoint, staxRefundRequest,
                StaxRefundOrVoidResponse.class);

        return new PaymentResponse(response.getId());
    }

    @Override
    public PaymentResponse voidByTransaction(String transactionId, String authCode) throws FBException {
        // Sent with a null body, so performRestRequest leaves output off; the charge id in the URL
        // alone identifies what is voided.
        String endpoint = URLConst.EXT_STAX_PAY_VOID.getUrl(transactionId);
        StaxRefundOrVoidResponse response = performRestRequest(RequestMethod.POST, endpoint, null,
                StaxRefundOrVoidResponse.class);

        return new PaymentResponse(response.getId());
    }

    @Override
    public String getAccountStatusText() {
        return accountStatus;
    }

    @Override
    public String getUnderwritingStatus() {
        return underwritingStatus;
    }

    @Override
    public String getUnderwritingNotes() {
        return underwritingNotes;
    }

    @Override
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public URLConst getAdditionalInfoLink() {
        return additionalInfoLink;
    }

    @Override
    public void determineAccountStatus() throws FBException {
        // Needs credentials to be set, since the status lookup uses their login.
        StaxMerchantAccountInfo merchantAccountInfo = getAccountStatus();

        // Every field is reset from the fresh reply, and the additional info is cleared, so
        // nothing from an earlier call lingers.
        accountStatus = merchantAccountInfo.getAccountStatus();
        underwritingStatus = merchantAccountInfo.getUnderwritingStatus();
        underwritingNotes = merchantAccountInfo.getUnderwritingNote();
        additionalInfo = null;
        additionalInfoLink = null;

        // Underwriting details survive only when the account is neither active nor inactive; a
        // null account status also takes this branch.
        if (!ACTIVE.equalsIgnoreCase(merchantAccountInfo.getAccountStatus()) &&
                !INACTIVE.equalsIgnoreCase(merchantAccountInfo.getAccountStatus())) {
            // For example, account status "pending" with underwriting "PENDED" gets the login text
            // and signup link.
            if (Util.isEmpty(underwritingStatus) ||
                    PENDED.equalsIgnoreCase(underwritingStatus)) {
                additionalInfo = "To continue your application and/or to address any of the information needed, please " +
                        "click here to login:";
                additionalInfoLink = URLConst.EXT_STAX_PAY_SIGNUP;
            }

            if (Util.isEmpty(underwritingStatus)) {
                // If the signature isn't present, they haven't started their application. Else they just need to wait for review.
                if (Util.isEmpty(merchantAccountInfo.getSignatureTimestamp())) {
                    underwritingStatus = "AWAITING SIGNATURE";
                } else {
                    underwritingStatus = "AWAITING REVIEW";
                }
            }

            // This tests the raw underwriting status from the reply, not the field, which may have
            // been replaced above. Raw "PENDED" with sub-status "Need ID\nNeed bank letter"
            // becomes "PENDED - Need ID, Need bank letter" and keeps its notes. An empty raw
            // status ends as an AWAITING status with its notes cleared.
            if (!PENDED.equalsIgnoreCase(merchantAccountInfo.getUnderwritingStatus())) {
                underwritingNotes = null; // Notes are only kept for pended applications.
            } else if (!Util.isEmpty(merchantAccountInfo.getUnderwritingSubStatus())) {
                // Not an official status, but clarifying as much as we can.
                underwritingStatus += " - " + merchantAccountInfo.getUnderwritingSubStatus().replace("\n", ", ");
            }
        } else {
            underwritingNotes = null;
            underwritingStatus = null; // If the status was active or inactive, we don't care about Underwriting statuses.
        }
    }

    /* REST Methods */

    URL getURL(String endpoint) throws MalformedURLException {
        // Any non-empty string must be an absolute URL. Otherwise MalformedURLException, an
        // IOException, is thrown, which performRestRequest wraps in FBException.
        if (Util.isEmpty(endpoint)) {
            return null;
        }

        return new URL(endpoint);
    }

    StaxMerchantAccountInfo getAccountStatus() throws FBException {
        // The login is substituted into the URL to select the merchant account.
        String endpoint = URLConst.FB_FISHBOWL_PAY_STAX_ACCOUNT_STATUS.getUrl(getCredentials().getLogin());
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
            endpoint += "&test=true";
        }

        return performRestRequest(RequestMethod.GET, endpoint, null, StaxMerchantAccountInfo.class);
    }

    <T extends StaxResponse> T performRestRequest(RequestMethod verb, String restEndpoint, Object requestBody,
                                                  Class<T> response) throws FBException {
        // Steps run in a fixed order: configure the connection, write the body, read the status,
        // then parse. The finally block disconnects on every path, including thrown FBExceptions.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) getURL(restEndpoint).openConnection();
            // If this Stax Pay request has a request body (POST calls, mostly), OUT is true, else it's false
            connection.setDoOutput(requestBody != null);
            connection.setDoInput(true);
            connection.setRequestMethod(verb.name());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // With no credentials the header is left out rather than failing, so the request goes
            // out unauthenticated.
            if (getCredentials() != null) {
                connection.setRequestProperty("Authorization", "Bearer " + getCredentials().getSecret());
            }
            connection.setRequestProperty("User-Agent", USER_AGENT);

            String jsonString = "";

            if (requestBody != null) {
                jsonString = GsonParser.GSON.toJson(requestBody);

                OutputStream output = connection.getOutputStream();
                // The JSON is always encoded as UTF-8, whatever the platform default charset is.
                output.write(jsonString.getBytes(StandardCharsets.UTF_8));
                // The body has to be written before getResponseCode, which sends the request and
                // blocks for the reply.
                output.flush();
            }

            int responseCode = connection.getResponseCode();
            // The request body may hold card or account data, so only the URL is logged.
            FBLogger.info(String.format("Stax API Request: %s", connection.getURL().toString()));
            FBLogger.info(String.format("Stax API Response: %d - %s", responseCode, connection.getResponseMessage()));

            // Any status other than exactly 200 counts as an error, including other 2xx codes such
            // as 201.
            if (responseCode != HttpStatus.OK.value()) {
                // getErrorStream can be null when the server sent no error body.
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    throw new FBException("Unknown error occurred.");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));

                // A 400 body is read as a StaxResponse, and its message becomes the exception
                // text.
                if (responseCode == HttpStatus.BAD_REQUEST.value()) {
                    StaxResponse staxResponse = GsonParser.GSON.fromJson(reader, StaxResponse.class);
                    throw new FBException(staxResponse.getMessage());
                } else {
                    // If the body is not a map of lists, the remaining raw text is used with all
                    // braces removed, so {oops} becomes oops.
                    String errorMessage;
                    try {
                        // Other error bodies are read as field names mapped to message lists and
                        // joined with spaces, in map order. For example, {"total":["must be
                        // positive"],"card":["expired"]} gives "must be positive expired". A JSON
                        // null body gives an empty string.
                        Map<String, List<String>> errorMap = GsonParser.GSON.fromJson(reader, new TypeToken<Map<String, List<String>>>() {
                        }.getType());
                        errorMessage = errorMap == null ? ""
                                : errorMap.values().stream().flatMap(Collection::stream).collect(Collectors.joining(" "));
                    } catch (JsonSyntaxException e) {
                        // It wasn't in the Map<String, List<String>> we expected.
                        errorMessage = reader.lines().collect(Collectors.joining("\n")).replaceAll("\\{|}", "");
                    }

                    // Both parse paths end here. An empty result turns into the generic error.
                    errorMessage = modifyMessage(errorMessage);

                    if (Util.isEmpty(errorMessage)) {
                        throw new FBException("Unknown error occurred.");
                    } else {
                        throw new FBException(errorMessage);
                    }
                }
            }

            InputStream in = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            // A 200 reply can still fail: if isSuccess on the parsed body is false, the body's
            // message is thrown.
            T staxResponse = GsonParser.GSON.fromJson(br, response);
            if (staxResponse.isSuccess()) {
                return staxResponse;
            } else {
                throw new FBException(staxResponse.getMessage());
            }
        } catch (IOException e) {
            // Connection, stream and URL failures reach the caller as FBException, with the
            // original exception as cause.
            throw new FBException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * matches needs the whole string to fit, and '.' does not cross line breaks, so the
     * case-sensitive phrase is recognised only in a message with no line break. Any other message
     * comes back unchanged.
     */
    String modifyMessage(String message) {
        String result = message;

        if (message.matches("^.*user brand must match api key brand.*")) {
            result = "This user email is already in use. Please use a different email address to signup or contact the" +
                    " Support Team.";
        }

        return result;
    }

}
