/*
 * Connects the payment module to an external card payment service through its REST API. It covers
 * keyed card sales, charges against a stored card, refunds and voids, and hosted payment links for
 * a sales order's unpaid balance. It also imports payments made through those links as POS
 * transactions. Every API call goes through performRestRequest, which first fetches a fresh bearer
 * token from getAuthentication using the merchant id and secret from the stored credentials.
 * Payment links carry the sales order number as metadata, and the import uses that number to match
 * each processed payment back to its order.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.panels.PinchPaymentsCreditCardPanel;
import com.peldatec.eve.modules.logic.payment.panels.PinchPaymentsSetupPanel;
import com.peldatec.util.DateUtil;
import com.peldatec.util.GsonParser;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.entity.sales.PosTransactionRepository;
import com.dortevia.entity.sales.SalesOrderRepository;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.integration.pinchpayments.rest.objects.requests.PinchPaymentsChargeRequest;
import com.dortevia.integration.pinchpayments.rest.objects.requests.PinchPaymentsCreateUpdatePayerRequest;
import com.dortevia.integration.pinchpayments.rest.objects.requests.PinchPaymentsPaymentLinkRequest;
import com.dortevia.integration.pinchpayments.rest.objects.requests.PinchPaymentsRefundRequest;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchAuthentication;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPayer;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentAttempt;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentSource;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentsChargeResponse;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentsError;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentsErrorVoidDelete;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentsProcessedPayment;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentsRefundResponse;
import com.dortevia.integration.pinchpayments.rest.objects.responses.PinchPaymentsTransactionsResponse;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import org.apache.http.client.utils.URIBuilder;
import org.jspecify.annotations.NonNull;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Gateway implementation whose public overrides are called by the generic payment module. All of
 * its monetary amounts are sent and received as whole cents.
 */
public class PinchPaymentsGateway extends PaymentGateway {
    /**
     * Used as the gateway's display name, as the gateway key when looking up and creating customer
     * wallets, and in the comparison that decides whether the gateway is hidden.
     */
    public static final String NAME = "Pinch Payments";
    /**
     * Key read from the JSON stored in the credentials' login field to obtain the merchant id used
     * for token requests.
     */
    public static final String APPLICATION_ID = "APPLICATION_ID";
    /**
     * Optional wallet supplied through setWalletFpo; only saleKeyed reads it, to charge under an
     * existing payer instead of sending a name.
     */
    private WalletFpo walletFpo;

    /**
     * Registers the gateway's metadata, setup panel and feature flags.
     */
    public PinchPaymentsGateway() {
        setName(NAME);
        setWebsiteUrl(URLConst.EXT_PINCH_PAYMENTS_SIGNUP.getUrl());
        setSignUpUrl(URLConst.EXT_PINCH_PAYMENTS_SIGNUP.getUrl());
        setConnectButton(new ImageIcon(getClass().getResource("/side_toolbar/fishbowl_payments.png")));
        setSetupPanel(PinchPaymentsSetupPanel.class);
        // The gateway stays hidden unless the SHOW_PAYMENT_GATEWAY system property equals NAME,
        // ignoring case.
        setHidden(!SystemPropertyConst.SHOW_PAYMENT_GATEWAY.getString().equalsIgnoreCase(NAME));
        setFeatures(PaymentGatewayFeatureConst.CARD_ON_FILE, PaymentGatewayFeatureConst.PAYMENT_LINK);
    }

    /**
     * Runs the default setup first, so the credentials are applied on top of the standard
     * metadata.
     */
    public PinchPaymentsGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    /**
     * Returns the hosted payment URL, or null when the order has nothing left to pay. A missing or
     * JSON-null url field in the reply is reported as an FBException.
     */
    @Override
    public String createPaymentLink(SO salesOrder) throws FBException {
        PinchPaymentsPaymentLinkRequest request = constructPaymentLinkRequest(salesOrder);
        if (request == null) {
            return null;
        }
        // Parsed as a generic JsonObject because only the url field is read.
        JsonObject object = performRestRequest(RequestMethod.POST, URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/payment-links", request, JsonObject.class);
        if (object.has("url") && !object.get("url").isJsonNull()) {
            return object.get("url").getAsString();
        } else {
            throw new FBException("Payment link creation failed: URL not returned in response");
        }
    }

    /**
     * Builds the link request for the current balance. It returns null when the balance is zero or
     * negative, so no payer is created in that case.
     */
    private PinchPaymentsPaymentLinkRequest constructPaymentLinkRequest(SO salesOrder) throws FBException {
        PinchPaymentsPaymentLinkRequest request = new PinchPaymentsPaymentLinkRequest();
        Money balanceDue = getSalesOrderBalance(salesOrder);
        if (balanceDue.lessThanOrEqualTo(Money.ZERO)) return null;
        // Converts the balance to cents, so a balance of 12.34 is sent as 1234.
        request.setAmount(balanceDue.bigDecimalValue().movePointRight(2).intValue());
        // Creates a new payer on the service from the order's email and customer name on every
        // call, then links that payer's id to the link.
        request.setPayerId(createPayer(salesOrder).getId());
        request.setDescription("Payment for " + salesOrder.getSoFpo().getNum());
        request.setReturnUrl("");
        // The order number stored here is what importGatewayPayments later passes to findByNum to
        // attach the payment to this order.
        request.setMetadata(salesOrder.getSoFpo().getNum());
        List<String> allowedPaymentMethods = List.of("credit-card");
        request.setAllowedPaymentMethods(allowedPaymentMethods);
        return request;
    }

    /**
     * Rejects an empty id before any network call; the id is URL-encoded so it cannot alter the
     * request path.
     */
    public void deletePaymentLink(String id) throws FBException {
        if (Util.isEmpty(id))
            throw new FBException("Failed to delete payment link, payment link id is empty");
        // A null response class makes performRestRequest skip parsing and return null after a 200
        // or 201.
        performRestRequest(RequestMethod.DELETE, URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/payment-links/" + Util.urlEncode(id), null, null);
    }

    /**
     * Computes what the customer still owes. For an order whose status id is at or below ISSUED,
     * the estimated tax is added to the total.
     */
    @Override
    public Money getSalesOrderBalance(SO salesOrder) {
        Money totalPrice;
        // Example: total 100, estimated tax 8 and paid 30 give 78 while the order is issued or
        // earlier; later statuses ignore the estimate and give 70.
        if (salesOrder.getStatus() <= SOStatusConst.ISSUED.getId()) {
            totalPrice = salesOrder.getTotalPrice()
                    .add(salesOrder.getSoFpo().getEstimatedTax());
        } else {
            totalPrice = salesOrder.getTotalPrice();
        }
        return totalPrice.subtract(salesOrder.getTotalPaid());
    }

    /**
     * Credit card payments use the gateway's own card entry panel; every other payment type falls
     * back to the base class.
     */
    @Override
    public Class getPaymentPanelType(PaymentTypeConst paymentType) throws FbiException {
        if (paymentType.equals(PaymentTypeConst.CREDIT_CARD)) {
            return PinchPaymentsCreditCardPanel.class;
        }
        return super.getPaymentPanelType(paymentType);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public boolean hasModuleOptions() {
        return false;
    }

    /**
     * Charges a stored card. The card on file supplies the source id and the wallet supplies the
     * payer id. If the service returns a different source id for the approved attempt, the new id
     * is saved back to the wallet before the response is built.
     */
    @Override
    public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile, SO so) throws FBException {
        PinchPaymentsChargeRequest request = new PinchPaymentsChargeRequest();
        // set the card on file's gateway payment id as the source id
        String sourceId = paymentProfile.getCardOnFileFpo().getGatewayPaymentId();
        request.setSourceId(sourceId);
        // The sign is dropped and the amount sent in cents: -25.50 becomes 2550.
        request.setAmount(transaction.getAmount().abs().bigDecimalValue().movePointRight(2).intValue());
        request.setDescription("Payment for " + so.getSoFpo().getNum());
        if (!Util.isEmpty(transaction.getEmail())) {
            request.setEmail(transaction.getEmail());
        }
        if (!Util.isEmpty(so.getSoFpo().getPhone())) {
            request.setMobileNumber(so.getSoFpo().getPhone());
        }
        String payerId = paymentProfile.getWalletFpo().getGatewayProfileId();
        request.setPayerId(payerId);
        PinchPaymentsChargeResponse response;
        try {
            response = performRestRequest(RequestMethod.POST, URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/payments/realtime", request, PinchPaymentsChargeResponse.class);
            // Any status other than approved is turned into an FBException carrying the service's
            // status text, and the catch below logs it.
            if (!response.isApproved()) {
                throw new FBException("Transaction failed: " + response.getStatus());
            }
            PinchPaymentSource source = extractSource(response);
            String newSourceId = source != null ? source.getId() : null;
            // The update is skipped when no approved attempt carries a source or the id is
            // unchanged, so the save event fires only on a real change.
            if (!Util.isEmpty(newSourceId) && !newSourceId.equals(sourceId)) {
                paymentProfile.getCardOnFileFpo().setGatewayPaymentId(newSourceId);
                // The profile object was already modified in place above, so the event carries the
                // new source id to the wallet save.
                EVEvent event = EVEManagerUtil.getEveManager().createRequest(MethodConst.SAVE_CUSTOMER_WALLET);
                event.addRawObject(KeyConst.PAYMENT_PROFILE, paymentProfile);
                EVEManagerUtil.getEveManager().send(event);
            }
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }

        // Card info comes from the card on file, so it reflects the stored description rather than
        // the charge response.
        return new PaymentResponse(
                response.getId(), response.getAttemptId(), paymentProfile.getCardOnFileFpo().getInfo(), paymentProfile);
    }

    /**
     * Fetches one payer by id. A null parse result becomes an FBException, and every failure is
     * logged before being rethrown.
     */
    private PinchPayer getPayer(String payerId) throws FBException {
        try {
            PinchPayer response = performRestRequest(RequestMethod.GET, URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/payers/" + payerId, null, PinchPayer.class);
            if (response == null) {
                throw new FBException("Failed to retrieve payer with payerId: " + payerId);
            }
            return response;
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void removeCardOnFile(PaymentProfile paymentProfile) {
        // Removal of card is not supported
    }

    /**
     * Finds the card source used by the charge: the source of the first attempt whose status is
     * exactly "approved", or null when there are no attempts or none was approved.
     */
    private PinchPaymentSource extractSource(PinchPaymentsChargeResponse response) {
        if (Util.isEmpty(response.getAttempts())) {
            return null;
        } else {
            return response.getAttempts().stream()
                    .filter(attempt -> "approved".equals(attempt.getStatus()))
                    .findFirst()
                    .map(PinchPaymentAttempt::getSource)
                    .orElse(null);
        }
    }

    /**
     * Charges a newly entered card. On approval it can also build a payment profile from the
     * returned payer and card source, so the card can be reused later through processCardOnFile.
     */
    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        PinchPaymentsChargeRequest request = new PinchPaymentsChargeRequest();
        CreditCard creditCard = transaction.getCreditCard();
        request.setDescription("Payment for " + so.getSoFpo().getNum());
        // The card's number field is sent as the charge token, not as a raw card number.
        request.setToken(creditCard.getNumber());
        request.setAmount(transaction.getAmount().abs().bigDecimalValue().movePointRight(2).intValue());
        if (!Util.isEmpty(transaction.getEmail())) {
            request.setEmail(transaction.getEmail());
        }
        if (!Util.isEmpty(so.getSoFpo().getPhone())) {
            request.setMobileNumber(so.getSoFpo().getPhone());
        }
        // If a payer already exists on the wallet fpo, use it
        if (walletFpo != null) {
            request.setPayerId(walletFpo.getGatewayProfileId());
        } else {
            request.setFullName(transaction.getName());
        }
        PinchPaymentsChargeResponse response;
        try {
            response = performRestRequest(RequestMethod.POST, URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/payments/realtime", request, PinchPaymentsChargeResponse.class);
            if (!response.isApproved()) {
                throw new FBException("Transaction failed: " + response.getStatus());
            }
            // Attempt to create customer
            PinchPaymentSource source = extractSource(response);
            // The placeholder is used when no approved attempt has a source, so the response text
            // is still filled.
            String cardLast4 = source != null ? source.getDisplayCardNumber() : "****";
            String sourceId = source != null ? source.getId() : null;
            PaymentProfile paymentProfile = null;
            // A profile is built only when the caller asked for one and the service returned a
            // source id to store as the card's gateway payment id.
            if (transaction.isCreateProfile() && !Util.isEmpty(sourceId)) {
                // The payer id may be null if the response omits the payer; createCustomer then
                // passes it into a new wallet only when no wallet already exists.
                String payerId = response.getPayer() != null ? response.getPayer().getId() : null;
                paymentProfile = createCustomer(so, payerId, sourceId, cardLast4);
            }

            // The profile is null unless one was built above.
            return new PaymentResponse(
                    response.getId(), response.getAttemptId(), "Card # Last Four: " + cardLast4, paymentProfile);

        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Creates a payer from the order's email and customer name. A null parse result is treated as
     * a failure.
     */
    private PinchPayer createPayer(SO salesOrder) throws FBException {
        PinchPaymentsCreateUpdatePayerRequest request = new PinchPaymentsCreateUpdatePayerRequest();
        request.setEmailAddress(salesOrder.getSoFpo().getEmail());
        request.setFullName(salesOrder.getCustomerName());
        PinchPayer response;
        try {
            response = performRestRequest(RequestMethod.POST, URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/payers", request, PinchPayer.class);
            if (response == null) {
                throw new FBException("Failed to create payer");
            }
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }

        return response;
    }

    /**
     * Shared HTTP call for every API endpoint. It attaches a bearer token, sends the body as JSON
     * and maps the status to either a parsed result or an FBException. 200 and 201 count as
     * success. A status of 400 or above uses the error body, and any other status gives a generic
     * error.
     */
    private <T> T performRestRequest(RequestMethod verb, String restEndpoint, Object requestBody, Class<T> response) throws FBException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(restEndpoint).openConnection();
            // Output is enabled only when there is a body to send, which keeps GET and body-less
            // DELETE calls from opening a request stream.
            connection.setDoOutput(requestBody != null);
            connection.setDoInput(true);
            connection.setRequestMethod(verb.name());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Fishbowl Desktop");
            // Calls getAuthentication each time, so every API request is preceded by its own token
            // request.
            connection.setRequestProperty("Authorization", "Bearer " + getAuthentication());
            connection.setRequestProperty("pinch-version", "2020.1");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // The body is serialized with the shared Gson instance, so field names follow that
            // instance's configuration.
            if (requestBody != null) {
                String jsonRequest = GsonParser.GSON.toJson(requestBody);
                OutputStream output = connection.getOutputStream();
                output.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
                output.flush();
            }

            // getResponseCode sends the request and waits, bounded by the 30-second connect and
            // read timeouts set above.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpStatus.OK.value() || responseCode == HttpStatus.CREATED.value()) {
                InputStream in = connection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String jsonResponse = br.lines().collect(Collectors.joining("\n"));

                // Callers that pass a null class, such as deletePaymentLink, get null even when
                // the body has content.
                if (response == null) {
                    return null;
                }

                return GsonParser.GSON.fromJson(jsonResponse, response);

            } else if (responseCode >= 400) {
                // The error body is logged in full, while the exception carries only the messages
                // buildErrorMessage pulls out of it.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                    String errorMessage = reader.lines().collect(Collectors.joining("\n"));
                    FBLogger.error(errorMessage);
                    throw new FBException("Error: " + buildErrorMessage(errorMessage));
                }
            } else {
                // Reached for statuses below 400 other than 200 and 201, for example a redirect.
                throw new FBException("Error: Unknown error occurred.");
            }
        } catch (FBException e) {
            // FBExceptions thrown above pass through unchanged so they are not wrapped a second
            // time.
            throw e;
        } catch (Exception e) {
            // I/O, URL and JSON parsing failures are wrapped. The message is reduced to an "error"
            // field when the exception text happens to be JSON.
            String errorMessage = parseErrorMessage(e.getMessage());
            throw new FBException(errorMessage, e);
        } finally {
            // Runs on success and failure alike, so no connection is left open.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Requests an access token using an OAuth client-credentials grant. It authenticates with HTTP
     * Basic built from the merchant id and the credentials' secret, and only a 200 reply is
     * accepted.
     */
    private String getAuthentication() throws FBException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(URLConst.EXT_PINCH_PAYMENTS_TOKEN.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            // If the login JSON cannot be read, getMerchantId yields an empty id and the token
            // request proceeds with it.
            connection.setRequestProperty("Authorization", "Basic " + encodeAuthentication(getMerchantId(), getCredentials().getSecret()));
            connection.setDoOutput(true);
            connection.setDoInput(true);

            OutputStream output = connection.getOutputStream();
            // A form-encoded body, matching the content type above, requesting the api1 scope.
            String requestBody = "grant_type=client_credentials&scope=api1";
            output.write(requestBody.getBytes(StandardCharsets.UTF_8));
            output.flush();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpStatus.OK.value()) {
                InputStream in = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String jsonResponse = br.lines().collect(Collectors.joining("\n"));

                Gson gson = new Gson();
                PinchAuthentication pinchAuthentication = gson.fromJson(jsonResponse, PinchAuthentication.class);

                // Parsed with a plain Gson instance and only the access token is returned; the
                // token is not kept between calls.
                return pinchAuthentication.getAccessToken();

            } else if (responseCode >= 400) {
                // Unlike performRestRequest, the raw error body is put directly into the message
                // without parsing.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                    String errorMessage = reader.lines().collect(Collectors.joining("\n"));
                    throw new FBException("Failed to authenticate with Pinch Payments: " + errorMessage);
                }
            } else {
                // Covers any status other than 200 below 400, including 201.
                throw new FBException("Failed to authenticate with Pinch Payments: Unknown error occurred.");
            }
        } catch (FBException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = parseErrorMessage(e.getMessage());
            throw new FBException(errorMessage, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds the Basic credential as Base64 of "username:password" in UTF-8.
     */
    private String encodeAuthentication(String username, String password) throws FBException {
        String authString = username + ":" + password;
        authString = Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8));
        return authString;
    }

    /**
     * Extracts a readable message from JSON text, falling back to the text itself.
     */
    private String parseErrorMessage(String message) {
        if (Util.isEmpty(message)) return "Unknown error occurred.";
        try {
            JsonObject errorObject = GsonParser.GSON.fromJson(message, JsonObject.class);
            // If the text is not JSON or has no "error" field, the exception is caught below and
            // the original text is returned.
            String error = errorObject.get("error").getAsString();
            if (Util.isEmpty(error)) {
                return message;
            }
            return error;
        } catch (Exception e) {
            return message;
        }
    }

    /**
     * Builds a payment profile for a newly saved card. It asks for the customer's existing wallet
     * for this gateway and creates a new wallet only when none is returned. The profile is only
     * assembled in memory here.
     */
    private PaymentProfile createCustomer(SO so, String payerId, String sourceId, String cardLast4) {
        // Check if the wallet exists
        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_CARDS_ON_FILE);
        request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
        request.add(KeyConst.PAYMENT_GATEWAY, NAME);
        // Blocks until the wallet lookup answers, so the wallet decision below uses current data.
        EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
        WalletFpo walletFpo = response.getRawObject(KeyConst.WALLET, WalletFpo.class);
        // A new wallet records the gateway name, the payer id from the charge and the order's
        // customer id.
        if (walletFpo == null) {
            // Create a new wallet for the customer
            walletFpo = new WalletFpo(NAME, payerId, so.getSoFpo().getCustomerId());
        }

        // The card on file points at the wallet's id and stores the service's source id as its
        // gateway payment id.
        CardOnFileFpo paymentFpo = new CardOnFileFpo(walletFpo.getId(), sourceId);
        paymentFpo.setInfo("Card # Last Four: " + cardLast4);

        return new PaymentProfile(walletFpo, paymentFpo);
    }

    /**
     * Refunds part or all of an earlier payment, identified by the gateway transaction id. Only
     * the statuses "failed" and "cancelled-declined", in any case, are treated as failures; any
     * other status is accepted and its refund id returned.
     */
    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String tenderId, Money originalTransactionAmount) throws FBException {
        PinchPaymentsRefundRequest request = new PinchPaymentsRefundRequest();
        PinchPaymentsRefundResponse response = null;
        request.setPaymentId(transactionId);
        // The refund amount comes from the transaction, made positive and converted to cents.
        request.setAmount(transaction.getAmount().abs().bigDecimalValue().movePointRight(2).intValue());
        request.setReason("Requested by payer");
        try {
            response = performRestRequest(RequestMethod.POST, URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/refunds", request, PinchPaymentsRefundResponse.class);
            // The refund reason sent to the service is always the fixed text above.
            if ("failed".equalsIgnoreCase(response.getStatus()) || "cancelled-declined".equalsIgnoreCase(response.getStatus())) {
                throw new FBException("Transaction failed: " + response.getStatus());
            }
            return new PaymentResponse(response.getId());
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * There is no separate void call; a void is a refund of the transaction's own amount.
     */
    @Override
    public PaymentResponse voidByTransaction(PaymentTransaction transaction, String transactionId, String merchantId) throws FBException {
        return refundTransaction(transaction, transactionId, null, transaction.getAmount());
    }

    /**
     * Reads the merchant id from the credentials' login field, which holds JSON with an
     * APPLICATION_ID entry. Any parsing or lookup failure is logged and gives an empty string.
     */
    public String getMerchantId() {
        try {
            JsonObject credentials = GsonParser.GSON.fromJson(getCredentials().getLogin(), JsonObject.class);
            return credentials.get(APPLICATION_ID).getAsString();
        } catch (Exception e) {
            FBLogger.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Sets the wallet that later saleKeyed calls use to charge under an existing payer.
     */
    public void setWalletFpo(WalletFpo walletFpo) {
        this.walletFpo = walletFpo;
    }

    /**
     * Turns an error body into readable text. It first tries an array of errors, then an object
     * holding an error list, then parseErrorMessage. Each step falls through to the next when it
     * yields nothing.
     */
    private String buildErrorMessage(String messageJson) {
        if (Util.isEmpty(messageJson)) return "Unknown error occurred.";
        try {
            // first try to parse an array of Pinch errors
            PinchPaymentsError[] errors = GsonParser.GSON.fromJson(messageJson, PinchPaymentsError[].class);
            // A JSON object body makes the array parse throw JsonSyntaxException, which leads to
            // the object attempt below.
            if (!Util.isEmpty(errors)) {
                String messages = extractErrorMessage(Arrays.stream(errors));
                if (!Util.isEmpty(messages)) return messages;
            }
        } catch (JsonSyntaxException e) {
            // failed to parse array, try to parse as an object
            try {
                // Any failure here is ignored so the final fallback still runs.
                PinchPaymentsErrorVoidDelete errorVoidDelete = GsonParser.GSON.fromJson(messageJson, PinchPaymentsErrorVoidDelete.class);
                if (errorVoidDelete != null && !Util.isEmpty(errorVoidDelete.errorMessages())) {
                    String messages = extractErrorMessage(errorVoidDelete.errorMessages().stream());
                    if (!Util.isEmpty(messages)) return messages;
                }
            } catch (Exception ignore) {
            }
        } catch (Exception ignore) {
        }
        // Reached when neither structured form produced any messages; it returns the "error" field
        // or the raw text.
        return parseErrorMessage(messageJson);
    }

    /**
     * Joins the non-empty messages with newlines and drops repeats, so two errors with the same
     * message give one line. When nothing remains it returns an empty string, and callers treat
     * that as no result.
     */
    private static @NonNull String extractErrorMessage(Stream<PinchPaymentsError> errorStream) {
        return errorStream
                .filter(error -> error != null && !Util.isEmpty(error.errorMessage()))
                .map(PinchPaymentsError::errorMessage)
                .distinct()
                .collect(Collectors.joining("\n"));
    }

    // region Payment Link Import

    @Override
    public List<PosTransactionFpo> importGatewayPayments(PosTransactionRepository posTransactionRepository, SalesOrderRepository salesOrderRepository, Date transactionDate) throws FBException {
        // Collects approved payment-link payments processed since the last recorded import run, as
        // unsaved POS transactions. The start comes from the last-run system property, and paging
        // and de-duplication are shared across all pages.
        String lastStartDate = SystemPropertyConst.FISHBOWL_PAYMENTS_SCHEDULED_PAYMENT_IMPORT_LAST_RUN.getString();
        Paginator paginator = new Paginator(lastStartDate);

        List<PosTransactionFpo> transactionList = new ArrayList<>();
        // Ids already taken in this run, so a payment repeated on a later page is not imported
        // twice.
        Set<String> transactionIds = new HashSet<>();

        importGatewayPaymentsPage(posTransactionRepository, salesOrderRepository, transactionDate, transactionList, transactionIds, paginator);
        return transactionList;
    }

    /**
     * Fetches pages in turn, each through paginator.getUrl, which advances the page counter.
     * Results are added into the shared list and id set.
     */
    private void importGatewayPaymentsPage(PosTransactionRepository posTransactionRepository, SalesOrderRepository salesOrderRepository, Date transactionDate, List<PosTransactionFpo> transactionList, Set<String> transactionIds, Paginator paginator) throws FBException {
        PinchPaymentsTransactionsResponse response;
        // The loop stops when a page is empty or the page just read is at or past the reported
        // total, for example after reading page 3 of 3.
        do {
            response = performRestRequest(RequestMethod.GET, paginator.getUrl().toASCIIString(), null, PinchPaymentsTransactionsResponse.class);

            // An empty or missing page ends the whole import, keeping whatever was collected from
            // earlier pages.
            if (response == null || Util.isEmpty(response.getData())) {
                return;
            }

            for (PinchPaymentsProcessedPayment payment : response.getData()) {
                // Only approved payments are imported; any other status is skipped silently.
                if ("approved".equals(payment.getStatus()) && !transactionIds.contains(payment.getId())) {
                    PosTransactionFpo posTransactionFpo = extractFromPinchPaymentsItems(payment, posTransactionRepository, salesOrderRepository, transactionDate);

                    if (posTransactionFpo != null) {
                        transactionList.add(posTransactionFpo);
                        // The stored transaction id equals the payment id, so this matches the
                        // contains check above.
                        transactionIds.add(posTransactionFpo.getTransactionId());
                    }
                }
            }
        } while (response.getPage() < response.getTotalPages());
    }

    /**
     * Maps one processed payment to a POS transaction for its sales order. It returns null when
     * the order cannot be found or the payment was imported before.
     */
    private PosTransactionFpo extractFromPinchPaymentsItems(
            PinchPaymentsProcessedPayment payment,
            PosTransactionRepository posTransactionRepository,
            SalesOrderRepository salesOrderRepository,
            Date transactionDate) throws FBException {
        // The payment's metadata is the order number that constructPaymentLinkRequest stored on
        // the link.
        SalesOrderFpo soFpo = salesOrderRepository.findByNum(payment.getMetadata());
        if (soFpo == null) {
            FBLogger.warn("The sales order (num=%s) was not found in the database for transaction: %s".formatted(payment.getMetadata(), payment.getId()));
            return null;
        }

        // Checks the repository for earlier imports, which the in-memory id set cannot see.
        if (posTransactionRepository.existsByTransactionId(payment.getId())) {
            return null;
        }

        PosTransactionFpo posTransactionFpo = new PosTransactionFpo();
        // The service reports cents, so 1234 becomes 12.34.
        posTransactionFpo.setAmount(new Money(new BigDecimal(payment.getAmount()).movePointLeft(2)));
        posTransactionFpo.setSoId(soFpo.getId());
        posTransactionFpo.setTransactionId(payment.getId());
        // The user id is fixed at 1, and the payment method comes from the online payment method
        // system property.
        posTransactionFpo.setUserId(1);
        posTransactionFpo.setPaymentMethodId(SystemPropertyConst.FISHBOWL_PAYMENTS_ONLINE_PAYMENT_METHOD.getInt());
        posTransactionFpo.setInfo("Payment made via Payment Link");
        // Uses the date passed to the import, not the time the service processed the payment.
        posTransactionFpo.setDateTime(transactionDate);

        return posTransactionFpo;
    }

    /**
     * Builds the processed-payments URL for each page while keeping the date window fixed across
     * pages.
     */
    private static class Paginator {
        /**
         * Starts at page 1 and is incremented by each getUrl call, so each call asks for the next
         * page.
         */
        int page = 1;
        String startDate;
        String endDate;

        Paginator(String startDate) {
            // The last-run text is read in SQL date format and rewritten in Zulu time format. An
            // empty or unparseable value leaves the start null, and the start filter is then left
            // out.
            this.startDate = DateUtil.tryParseDate(Util.DATE_SQL_FORMATTER, startDate)
                    .map(date -> DateUtil.formatDate(Util.DATE_ZULU_TIME_FORMATTER, date))
                    .orElse(null);
            // The end is fixed when the paginator is built, so payments processed during the
            // import do not shift later pages.
            endDate = Util.DATE_ZULU_TIME_FORMATTER.format(new Date());
        }

        /**
         * Every call has a side effect: it returns the URL for the current page and advances to
         * the next one.
         */
        URI getUrl() {
            URIBuilder uriBuilder = null;
            try {
                uriBuilder = new URIBuilder(URLConst.EXT_PINCH_PAYMENTS_API.getUrl() + "/payments/processed");
                if (!Util.isEmpty(startDate)) {
                    uriBuilder.addParameter("startDate", startDate);
                }
                uriBuilder.addParameter("endDate", endDate);
                uriBuilder.addParameter("page", Integer.toString(page++));

                return uriBuilder.build();
            } catch (URISyntaxException e) {
                // Wrapped as unchecked because the base URL comes from a constant, not from user
                // input.
                throw new RuntimeException(e);
            }
        }
    }

    // endregion
}
