/*
 * Runs card, saved-card, refund and eCheck payments through the Intuit Payments SDK. Each
 * operation builds a RequestContext from the credentials' login, choosing sandbox when the
 * dev-testing property is set and otherwise pointing production at a configured base URL, and then
 * calls the token, charge, card or eCheck service. A keyed sale can also save the card under the
 * customer id "FB-" plus the customer id, building a PaymentProfile from the customer's wallet,
 * which is fetched by an event request. When the SDK raises AuthorizationException, each operation
 * refreshes the OAuth tokens, stores the new credentials and calls itself again. Voids are always
 * refused.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.panels.IntuitPaymentsECheckPanel;
import com.peldatec.eve.modules.logic.payment.panels.IntuitPaymentsSetupPanel;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.ECheck;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.integration.intuit.IntuitConnection;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.BankAccountType;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;
import com.intuit.oauth2.data.BearerTokenResponse;
import com.intuit.payment.config.RequestContext;
import com.intuit.payment.data.Address;
import com.intuit.payment.data.BankAccount;
import com.intuit.payment.data.Card;
import com.intuit.payment.data.Charge;
import com.intuit.payment.data.PaymentContext;
import com.intuit.payment.data.Refund;
import com.intuit.payment.data.Token;
import com.intuit.payment.exception.AuthorizationException;
import com.intuit.payment.exception.BaseException;
import com.intuit.payment.services.CardService;
import com.intuit.payment.services.ChargeService;
import com.intuit.payment.services.ECheckService;
import com.intuit.payment.services.TokenService;

import java.math.BigDecimal;
import java.util.Date;

import javax.swing.ImageIcon;

/**
 * Gateway for accessing Intuit Payments.
 */
// Intuit Payments is deprecated.
public class IntuitPaymentsGateway extends PaymentGateway {

    /**
     * The gateway's name, also sent as the gateway key when fetching a customer's wallet and given
     * to any new WalletFpo built in createCustomer.
     */
    public static final String NAME = "Intuit Payments";

    /**
     * Created lazily by getIntuitConnection and used only to refresh the access token; as a
     * transient field it is not serialized with the gateway.
     */
    private transient IntuitConnection intuitConnection;
    /**
     * Used by saveCredentials only when no event manager is available, so it must be set through
     * setLogicPaymentGateway before a token refresh can happen in that setting.
     */
    private transient LogicPaymentGateway logicPaymentGateway;

    /**
     * Sets up presentation and capabilities only and makes no call to Intuit; the advertised
     * features are eCheck and card on file.
     */
    public IntuitPaymentsGateway() {
        setName(NAME);
        setWebsiteUrl(URLConst.EXT_INTUIT_PAYMENTS.getUrl());
        setSignUpUrl(URLConst.FB_INTUIT_PAYMENTS.getUrl());
        setConnectButton(new ImageIcon(getClass().getResource("/side_toolbar/intuitpayments.png")));
        setSetupPanel(IntuitPaymentsSetupPanel.class);
        setFeatures(PaymentGatewayFeatureConst.ECHECK, PaymentGatewayFeatureConst.CARD_ON_FILE);
        seteCheckPanel(IntuitPaymentsECheckPanel.class);

        // Show Intuit Payments UI only when US or CA
        setHidden(!PropertyUtil.isUs() && CountryConst.CA.getId() != SystemPropertyConst.HOME_COUNTRY.getInt());

        // Flags the gateway as deprecated; the constructor still configures it fully, so existing
        // setups keep working.
        setDeprecated(true);
    }

    /**
     * Calls the no-argument constructor first so that name, panels, features and visibility are
     * set before the credentials are attached.
     */
    public IntuitPaymentsGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    /**
     * Creates the connection on first use; a gateway that never refreshes its token never creates
     * one.
     */
    private IntuitConnection getIntuitConnection() {
        if (intuitConnection == null) {
            intuitConnection = new IntuitConnection();
        }

        return intuitConnection;
    }

    @Override
    public void setLogicPaymentGateway(LogicPaymentGateway logicPaymentGateway) {
        this.logicPaymentGateway = logicPaymentGateway;
    }

    /**
     * Tokenizes the keyed card, charges the token, then optionally saves the card at Intuit and
     * builds a payment profile for it.
     */
    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
        try {
            // Production is the default; the FB_DEV_TESTING system property switches every request
            // in this class to the SDK's sandbox.
            RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
                environment = RequestContext.Environment.SANDBOX;
            }

            CreditCard creditCard = transaction.getCreditCard();
            // Year and month become strings, with the month zero-padded to two digits, so month 3
            // with year 2030 is sent as "03" and "2030".
            Card card = new Card.Builder()
                    .expYear(Integer.toString(creditCard.getYear()))
                    .expMonth(String.format("%02d", creditCard.getMonth()))
                    .name(transaction.getName())
                    .cvc(transaction.getCsc())
                    .number(creditCard.getNumber())
                    .build();

            // Add the billing address if we have it.
            PaymentAddress billingAddress = transaction.getBillingAddress();
            // The billing address is optional; without it the card is tokenized with no address.
            if (billingAddress != null) {
                Address address = new Address.Builder()
                        .region(billingAddress.getState())
                        .postalCode(billingAddress.getZip())
                        .streetAddress(billingAddress.getStreetAddress())
                        .city(billingAddress.getCity())
                        .country(billingAddress.getCountry())
                        .build();
                card.setAddress(address);
            }

            Token tokenRequest = new Token.Builder()
                    .card(card)
                    .build();

            // The credentials' login serves as the bearer token, as saveCredentials stores the
            // access token there.
            RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                    .build();
            // Must run before any service is built from this context, because the services read
            // the base URL set here.
            setServiceAddress(requestContext, environment);
            TokenService tokenService = new TokenService(requestContext);
            // The charge refers to this token value instead of the card number.
            Token token = tokenService.createToken(tokenRequest);

            // Flags are passed as the strings "false" for both mobile and e-commerce.
            PaymentContext paymentContext = new PaymentContext.Builder()
                    .mobile(Boolean.FALSE.toString())
                    .isEcommerce(Boolean.FALSE.toString())
                    .build();
            // The amount goes through a plain string such as "1234.50", without symbol or
            // grouping, because BigDecimal cannot parse "1,234.50". The currency is the home
            // currency code.
            Charge chargeRequest = new Charge.Builder()
                    .amount(new BigDecimal(transaction.getAmount().toFullStringNoSymbolNoGrouping()))
                    .token(token.getValue())
                    .currency(UtilCurrency.getHomeCurrencySymbolConst().getCurrencyCode())
                    .context(paymentContext)
                    .created(new Date())
                    .build();

            ChargeService chargeService = new ChargeService(requestContext);
            Charge chargeResponse = chargeService.create(chargeRequest);

            // Only a DECLINED status becomes an error; any other status continues to build a
            // successful response.
            if (chargeResponse.getStatus() == Charge.ChargeStatus.DECLINED) {
                throw new FBException("Credit card was declined.");
            } // endif charge failed.

            PaymentProfile paymentProfile = null;
            if (transaction.isCreateProfile()) {
                CardService cardService = new CardService(requestContext);
                // Customers are keyed at Intuit as "FB-" plus the local id, so customer 42 becomes
                // "FB-42"; removeCardOnFile deletes cards using the same format.
                String customerId = "FB-" + so.getSoFpo().getCustomerId();
                // A new token is requested from the same card data for saving the card, instead of
                // reusing the one passed to the charge.
                token = tokenService.createToken(tokenRequest);
                // Saving the card is best effort: an SDK failure here is only logged, and the
                // already completed charge is returned with a null payment profile.
                try {
                    Card customerCard = cardService.createFromToken(token, customerId);
                    paymentProfile = createCustomer(so, customerCard.getId());
                } catch (BaseException e) {
                    FBLogger.error(e.getMessage(), e);
                }
            } // endif incl save for next time

            // Holds the charge id, the auth code, an empty third field and Intuit's transaction
            // id.
            PaymentResponse paymentResponse = new PaymentResponse(chargeResponse.getId(), chargeResponse.getAuthCode(), "",
                    chargeResponse.getIntuit_tid());
            paymentResponse.setPaymentProfile(paymentProfile);
            return paymentResponse;
        } catch (AuthorizationException e) {
            refreshCredentials();
            return saleKeyed(transaction, so);
        } catch (BaseException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FBException(e);
        }
    }

    /**
     * Asks the event manager for the customer's wallet for this gateway and waits for the reply.
     * If none exists, it builds a new, unsaved WalletFpo. The Intuit card id is then paired with
     * the wallet's id. LogicCardOnFile.saveWalletProfile later saves the wallet and resets the
     * card's wallet id from the saved wallet, which covers a wallet that is new here.
     */
    private PaymentProfile createCustomer(SO so, String profileId) {
        // Get the customer's profile data so that we can save the payment profile ID.
        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_CARDS_ON_FILE);
        request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
        request.add(KeyConst.PAYMENT_GATEWAY, NAME);
        EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
        WalletFpo walletFpo = response.getObject(KeyConst.WALLET, WalletFpo.class);
        if (walletFpo == null) {
            walletFpo = new WalletFpo(NAME, profileId, so.getSoFpo().getCustomerId());
        }

        // Build the payment profile from the wallet and the customer's card.
        CardOnFileFpo paymentFpo = new CardOnFileFpo(walletFpo.getId(), profileId);
        return new PaymentProfile(walletFpo, paymentFpo);
    }

    /**
     * Refunds against the original charge id. The context is built outside the try block, so only
     * the refund call itself takes part in the token refresh and retry.
     */
    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String tenderId) throws FBException {
        Refund refundRequest;

        RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
            environment = RequestContext.Environment.SANDBOX;
        }
        RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                .build();
        setServiceAddress(requestContext, environment);

        // The refund takes the transaction's full amount as a BigDecimal. The charge id is also
        // set as the refund's id and passed separately to the refund call.
        refundRequest = new Refund.Builder()
                .id(transactionId)
                .amount(transaction.getAmount().bigDecimalValue())
                .created(new Date())
                .build();

        ChargeService chargeService = new ChargeService(requestContext);

        try {
            Refund refundResponse = chargeService.refund(transactionId, refundRequest);
            return new PaymentResponse(refundResponse.getId());
        } catch (AuthorizationException e) {
            refreshCredentials();
            return refundTransaction(transaction, transactionId, tenderId);
        } catch (BaseException e) {
            // Unlike saleKeyed, nothing is logged here, and only the SDK message is carried into
            // the FBException.
            throw new FBException(e.getMessage());
        }
    }

    @Override
    public PaymentResponse voidByTransaction(String transactionId, String merchantId) throws FBException {
        // Always throws, whatever the arguments, so callers must use refundTransaction to reverse
        // a charge.
        throw new FBException("Cannot void a transaction through Intuit Payments. Try a refund or use the payment portal.");
    }

    /**
     * Charges a card saved at Intuit, using the card-on-file id in place of a token, and returns
     * the profile it was given on the response.
     */
    @Override
    public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile) throws FBException {
        try {
            RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
                environment = RequestContext.Environment.SANDBOX;
            }

            RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                    .build();
            setServiceAddress(requestContext, environment);

            PaymentContext paymentContext = new PaymentContext.Builder()
                    .mobile(Boolean.FALSE.toString())
                    .isEcommerce(Boolean.FALSE.toString())
                    .build();
            Charge chargeRequest = new Charge.Builder()
                    .amount(new BigDecimal(transaction.getAmount().toFullStringNoSymbolNoGrouping()))
                    .cardOnFile(paymentProfile.getCardOnFileFpo().getGatewayPaymentId())
                    .currency(UtilCurrency.getHomeCurrencySymbolConst().getCurrencyCode())
                    .context(paymentContext)
                    .created(new Date())
                    .build();

            ChargeService chargeService = new ChargeService(requestContext);
            Charge chargeResponse = chargeService.create(chargeRequest);

            PaymentResponse paymentResponse = new PaymentResponse(chargeResponse.getId(), chargeResponse.getAuthCode(), "",
                    chargeResponse.getIntuit_tid());
            paymentResponse.setPaymentProfile(paymentProfile);
            return paymentResponse;
        } catch (AuthorizationException e) {
            refreshCredentials();
            return processCardOnFile(transaction, paymentProfile);
        } catch (BaseException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FBException(e);
        }
    }

    /**
     * Deletes the saved card at Intuit and never throws. LogicCardOnFile.deleteWalletProfile calls
     * this before removing its local records, so local deletion goes ahead even when the remote
     * delete fails and is only logged.
     */
    @Override
    public void removeCardOnFile(PaymentProfile paymentProfile) {
        try {
            RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
                environment = RequestContext.Environment.SANDBOX;
            }

            RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                    .build();
            setServiceAddress(requestContext, environment);

            CardService cardService = new CardService(requestContext);
            // The customer id follows the "FB-" prefix used when saleKeyed created the card.
            cardService.delete("FB-" + paymentProfile.getWalletFpo().getCustomerId(),
                    paymentProfile.getCardOnFileFpo().getGatewayPaymentId());
        } catch (AuthorizationException e) {
            // If the refresh itself fails, the removal is abandoned after logging instead of being
            // retried.
            try {
                refreshCredentials();
            } catch (FBException fbException) {
                FBLogger.error(fbException.getMessage(), fbException);
                return;
            }
            removeCardOnFile(paymentProfile);
        } catch (BaseException e) {
            FBLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Outside development the service address comes from the server settings (see URLConst).
     */
    private static void setServiceAddress(RequestContext requestContext, RequestContext.Environment environment) {
        // Sandbox requests keep the SDK's default address; only production is redirected.
        if (environment == RequestContext.Environment.PRODUCTION) {
            requestContext.setBaseUrl(URLConst.EXT_INTUIT_PAYMENTS_API.getUrl());
        }
    }

    /**
     * Maps the local account type name to Intuit's account type; anything other than checking,
     * savings or business savings maps to business checking.
     */
    private BankAccount.AccountType getIntuitAccountType(String accountType) {
        switch (BankAccountType.getConst(accountType)) {
            case CHECKING:
                return BankAccount.AccountType.PERSONAL_CHECKING;
            case SAVINGS:
                return BankAccount.AccountType.PERSONAL_SAVINGS;
            case BUSINESS_SAVINGS:
                return BankAccount.AccountType.BUSINESS_SAVINGS;
            // Anything else defaults to Business Checking.
            case BUSINESS_CHECKING:
            default:
                return BankAccount.AccountType.BUSINESS_CHECKING;
        }
    }

    /**
     * Submits a single eCheck debit in WEB payment mode. The third field of the response is the
     * account number as returned by Intuit.
     */
    @Override
    public PaymentResponse processECheck(PaymentTransaction transaction, SO so) throws FBException {
        RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
            environment = RequestContext.Environment.SANDBOX;
        }

        ECheck eCheckData = transaction.getECheck();
        // The account type is translated by getIntuitAccountType, so an unrecognized type is sent
        // as business checking.
        BankAccount bankAccount = new BankAccount.Builder()
                .name(eCheckData.getNameOnAccount())
                .accountNumber(eCheckData.getAccountNumber())
                .routingNumber(eCheckData.getRoutingNumber())
                .accountType(getIntuitAccountType(eCheckData.getAccountType()))
                .phone(eCheckData.getPhoneNumber())
                .build();
        com.intuit.payment.data.ECheck eCheckRequest = new com.intuit.payment.data.ECheck.Builder()
                .bankAccount(bankAccount)
                .amount(new BigDecimal(transaction.getAmount().toFullStringNoSymbolNoGrouping()))
                .paymentMode(com.intuit.payment.data.ECheck.PaymentModeType.WEB)
                .build();

        RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                .build();
        setServiceAddress(requestContext, environment);

        ECheckService eCheckService = new ECheckService(requestContext);
        try {
            com.intuit.payment.data.ECheck eCheckResponse = eCheckService.create(eCheckRequest);
            return new PaymentResponse(eCheckResponse.getId(), eCheckResponse.getAuthCode(),
                    eCheckResponse.getBankAccount().getAccountNumber(), eCheckResponse.getIntuit_tid());
        } catch (AuthorizationException e) {
            refreshCredentials();
            return processECheck(transaction, so);
        } catch (BaseException e) {
            // Like refundTransaction, this passes only the message on and logs nothing.
            throw new FBException(e.getMessage());
        }
    }

    /**
     * The credentials' secret acts as the refresh token. A connection failure is logged and
     * rethrown as FBException, and in that case nothing is saved.
     */
    private void refreshCredentials() throws FBException {
        BearerTokenResponse bearerTokenResponse;

        try {
            bearerTokenResponse = getIntuitConnection().refreshAccessToken(getCredentials().getSecret());
        } catch (QboApiException ex) {
            FBLogger.error(ex.getMessage(), ex);
            throw new FBException(ex);
        }

        saveCredentials(bearerTokenResponse);
    }

    /**
     * Replaces the in-memory credentials with the new access and refresh tokens before persisting,
     * so the gateway sent or saved already carries them. When an event manager exists, a
     * SETUP_GATEWAY request is sent without waiting; otherwise the gateway is saved directly
     * through logicPaymentGateway.
     */
    private void saveCredentials(BearerTokenResponse bearerTokenResponse) {
        setCredentials(new PaymentGatewayCredentials(bearerTokenResponse.getAccessToken(), bearerTokenResponse.getRefreshToken()));
        if (EVEManagerUtil.getEveManager() != null) {
            EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SETUP_GATEWAY);
            request.addObject(KeyConst.PAYMENT_GATEWAY, this);
            EVEManagerUtil.getEveManager().send(request);
        } else {
            logicPaymentGateway.savePaymentGateway(this);
        }
    }
}
