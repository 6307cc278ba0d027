/*
 * Connects the payment-gateway framework to the Intuit Payments SDK for keyed card sales, charges
 * against a stored card, refunds, e-check debits and removal of a stored card. Each operation
 * builds a RequestContext from the stored login credential and calls the matching SDK service. It
 * uses the sandbox environment when the dev-testing system property is set. When the SDK throws
 * AuthorizationException, refreshCredentials trades the stored secret for a new token pair through
 * a lazily created IntuitConnection, and saveCredentials stores and persists that pair. The
 * operation is then called again with the same arguments. Other SDK failures become FBException,
 * except in removeWalletPayment, which only logs them.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.panels.IntuitPaymentsSetupPanel;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;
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

public class IntuitPaymentsGateway extends PaymentGateway {

    /**
     * Serves as the display name, as the gateway key in wallet lookups, and as the owner name of
     * wallets built in createCustomer.
     */
    public static final String NAME = "Intuit Payments";

    /**
     * Transient, so Java serialization leaves it out; getIntuitConnection creates it again on
     * first use.
     */
    private transient IntuitConnection intuitConnection;
    /**
     * Set through setLogicPaymentGateway; saveCredentials persists through it only when no event
     * manager is available.
     */
    private transient LogicPaymentGateway logicPaymentGateway;

    public IntuitPaymentsGateway() {
        setName(NAME);
        setWebsiteUrl(URLConst.EXT_INTUIT_PAYMENTS.getUrl());
        setSignUpUrl(URLConst.FB_INTUIT_PAYMENTS.getUrl());

        setConnectButton(new ImageIcon(getClass().getResource("/other/gateways/intuitpayments.png")));
        setSetupPanel(IntuitPaymentsSetupPanel.class);

        setFeatures(PaymentGatewayFeatureConst.WALLET);

        // Hidden unless PropertyUtil reports a US setup or the home-country system property equals
        // Canada's id; every other home country hides the gateway.
        setHidden(!PropertyUtil.isUs() && CountryConst.CA.getId() != SystemPropertyConst.HOME_COUNTRY.getInt());
    }

    /**
     * Runs the no-argument constructor first, so the fixed metadata is in place before the
     * credentials are attached.
     */
    public IntuitPaymentsGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    /**
     * Creates the connection lazily on first use; refreshCredentials is its only caller here.
     */
    private IntuitConnection getIntuitConnection() {
        if (intuitConnection == null) {
            this.intuitConnection = new IntuitConnection();
        }

        return intuitConnection;
    }

    /**
     * saveCredentials needs this as its persistence fallback when the event manager is absent.
     */
    @Override
    public void setLogicPaymentGateway(LogicPaymentGateway logicPaymentGateway) {
        this.logicPaymentGateway = logicPaymentGateway;
    }

    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
        try {
            RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
            // Sandbox when the dev-testing property is true, production otherwise; every operation
            // below repeats the same choice.
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) environment = RequestContext.Environment.SANDBOX;

            CreditCard creditCard = transaction.getCreditCard();

            // The month is zero-padded to two digits, so month 3 becomes "03", while the year is
            // the integer's plain text.
            Card card = new Card.Builder()
                    .expYear(Integer.toString(creditCard.getYear()))
                    .expMonth(String.format("%02d", creditCard.getMonth()))
                    .name(transaction.getName())
                    .cvc(transaction.getCsc())
                    .number(creditCard.getNumber())
                    .build();

            PaymentAddress billingAddress = transaction.getBillingAddress();
            // The address is optional; without one, the card is tokenized with no address data.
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

            // The login field holds the access token, because saveCredentials stores the access
            // token there and the refresh token in the secret.
            RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                    .build();

            TokenService tokenService = new TokenService(requestContext);
            Token token = tokenService.createToken(tokenRequest);

            // Marks the charge as neither mobile nor e-commerce; the SDK takes these flags as
            // strings, so Boolean.FALSE.toString() supplies "false".
            PaymentContext paymentContext = new PaymentContext.Builder()
                    .mobile(Boolean.FALSE.toString())
                    .isEcommerce(Boolean.FALSE.toString())
                    .build();

            Charge chargeRequest = new Charge.Builder()
                    .amount(new BigDecimal(transaction.getAmount().toFullStringNoSymbolNoGrouping()))
                    .token(token.getValue())
                    .currency(UtilCurrency.getHomeCurrencySymbolConst().getCurrencyCode())
                    .context(paymentContext)
                    .created(new Date())
                    .build();

            ChargeService chargeService = new ChargeService(requestContext);
            Charge chargeResponse = chargeService.create(chargeRequest);

            // Stays null unless the transaction asks for a profile, so by default the response
            // carries no profile.
            PaymentProfile paymentProfile = null;
            if (transaction.isCreateProfile()) {
                CardService cardService = new CardService(requestContext);

                // The card is stored under the customer id with an "FB-" prefix, so customer 42
                // becomes "FB-42"; removeWalletPayment builds the same id to delete it.
                String customerId = "FB-" + so.getSoFpo().getCustomerId();
                // A second token is created from the same request instead of reusing the token the
                // charge took.
                token = tokenService.createToken(tokenRequest);

                Card customerCard = cardService.createFromToken(token, customerId);
                // Links the SDK's stored-card id to the customer's wallet for this gateway.
                paymentProfile = createCustomer(so, customerCard.getId());
            }

            // The third argument stays empty for card charges; processECheck fills that slot with
            // the account number the SDK returns.
            PaymentResponse paymentResponse = new PaymentResponse(chargeResponse.getId(), chargeResponse.getAuthCode(), "", chargeResponse.getIntuit_tid());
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
     * Asks the event manager for the customer's existing wallet for this gateway and blocks until
     * the reply arrives. If none comes back, it builds a new wallet in memory around the
     * stored-card id. In both cases it attaches a wallet payment entry for that id. Nothing is
     * saved here; the returned profile carries both objects to the caller.
     */
    private PaymentProfile createCustomer(SO so, String profileId) {
        final EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_WALLET_PAYMENTS);
        request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
        request.add(KeyConst.PAYMENT_GATEWAY, NAME);
        final EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
        WalletFpo walletFpo = response.getObject(KeyConst.WALLET, WalletFpo.class);

        if (walletFpo == null) {
            walletFpo = new WalletFpo(NAME, profileId, so.getSoFpo().getCustomerId());
        }

        WalletPaymentFpo paymentFpo = new WalletPaymentFpo(walletFpo.getId(), profileId);

        return new PaymentProfile(walletFpo, paymentFpo);
    }

    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String tenderId) throws FBException {
        RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) environment = RequestContext.Environment.SANDBOX;

        RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                .build();

        Refund refundRequest = new Refund.Builder()
                .id(transactionId)
                .amount(transaction.getAmount().bigDecimalValue())
                .created(new Date())
                .build();

        ChargeService chargeService = new ChargeService(requestContext);
        try {
            // The charge id goes both into the request body and into the path argument of refund.
            Refund refundResponse = chargeService.refund(transactionId, refundRequest);
            return new PaymentResponse(refundResponse.getId());
        } catch (AuthorizationException e) {
            refreshCredentials();
            return refundTransaction(transaction, transactionId, tenderId);
        } catch (BaseException e) {
            // Only the message is kept, so unlike the charge paths the SDK exception is neither
            // logged nor attached as a cause.
            throw new FBException(e.getMessage());
        }
    }

    @Override
    public PaymentResponse voidByTransaction(String transactionId, String merchantId) throws FBException {
        throw new FBException("Cannot void a transaction through Intuit Payments. Try a refund or use the payment portal.");
    }

    @Override
    public PaymentResponse processWalletCard(PaymentTransaction transaction, PaymentProfile paymentProfile) throws FBException {
        try {
            RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) environment = RequestContext.Environment.SANDBOX;

            RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                    .build();

            PaymentContext paymentContext = new PaymentContext.Builder()
                    .mobile(Boolean.FALSE.toString())
                    .isEcommerce(Boolean.FALSE.toString())
                    .build();

            Charge chargeRequest = new Charge.Builder()
                    .amount(new BigDecimal(transaction.getAmount().toFullStringNoSymbolNoGrouping()))
                    .cardOnFile(paymentProfile.getWalletPaymentFpo().getGatewayPaymentId())
                    .currency(UtilCurrency.getHomeCurrencySymbolConst().getCurrencyCode())
                    .context(paymentContext)
                    .created(new Date())
                    .build();

            ChargeService chargeService = new ChargeService(requestContext);
            Charge chargeResponse = chargeService.create(chargeRequest);

            PaymentResponse paymentResponse = new PaymentResponse(chargeResponse.getId(), chargeResponse.getAuthCode(), "", chargeResponse.getIntuit_tid());
            paymentResponse.setPaymentProfile(paymentProfile);

            return paymentResponse;
        } catch (AuthorizationException e) {
            refreshCredentials();
            return processWalletCard(transaction, paymentProfile);
        } catch (BaseException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FBException(e);
        }
    }

    @Override
    public void removeWalletPayment(PaymentProfile paymentProfile) {
        try {
            RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) environment = RequestContext.Environment.SANDBOX;

            RequestContext requestContext = new RequestContext.Builder(getCredentials().getLogin(), environment)
                    .build();

            CardService cardService = new CardService(requestContext);
            cardService.delete("FB-" + paymentProfile.getWalletFpo().getCustomerId(), paymentProfile.getWalletPaymentFpo().getGatewayPaymentId());
        } catch (AuthorizationException e) {
            // This method declares no checked exception, so a refresh failure is logged and ends
            // the attempt; otherwise the delete runs again.
            try {
                refreshCredentials();
            } catch (FBException fbException) {
                FBLogger.error(fbException.getMessage(), fbException);
                return;
            }

            removeWalletPayment(paymentProfile);
        } catch (BaseException e) {
            FBLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Checking and savings map to the SDK's personal variants and business savings maps directly;
     * any other constant becomes business checking.
     */
    private BankAccount.AccountType getIntuitAccountType(String accountType) {
        switch(BankAccountType.getConst(accountType)) {
            case CHECKING:
                return BankAccount.AccountType.PERSONAL_CHECKING;
            case SAVINGS:
                return BankAccount.AccountType.PERSONAL_SAVINGS;
            case BUSINESS_SAVINGS:
                return BankAccount.AccountType.BUSINESS_SAVINGS;
            default:
                return BankAccount.AccountType.BUSINESS_CHECKING;
        }
    }

    @Override
    public PaymentResponse processECheck(PaymentTransaction transaction, SO so) throws FBException {
        RequestContext.Environment environment = RequestContext.Environment.PRODUCTION;
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) environment = RequestContext.Environment.SANDBOX;

        ECheck eCheckData = transaction.getECheck();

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

        ECheckService eCheckService = new ECheckService(requestContext);
        try {
            com.intuit.payment.data.ECheck eCheckResponse = eCheckService.create(eCheckRequest);
            return new PaymentResponse(eCheckResponse.getId(), eCheckResponse.getAuthCode(), eCheckResponse.getBankAccount().getAccountNumber(), eCheckResponse.getIntuit_tid());
        } catch (AuthorizationException e) {
            refreshCredentials();
            return processECheck(transaction, so);
        } catch (BaseException e) {
            throw new FBException(e.getMessage());
        }
    }

    /**
     * Exchanges the stored secret, which holds the refresh token, for a new token pair. A
     * QboApiException is logged and rethrown as FBException; on success, saveCredentials replaces
     * and persists both tokens.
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
     * Replaces the in-memory credentials, then persists the whole gateway: through a SETUP_GATEWAY
     * event when an event manager exists, otherwise through the LogicPaymentGateway, which must
     * have been set beforehand.
     */
    private void saveCredentials(BearerTokenResponse bearerTokenResponse) {
        setCredentials(new PaymentGatewayCredentials(bearerTokenResponse.getAccessToken(), bearerTokenResponse.getRefreshToken()));

        if (EVEManagerUtil.getEveManager() != null) {
            EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SETUP_GATEWAY);
            // The gateway itself is the payload, so the credentials set just above are the ones
            // that get saved.
            request.addObject(KeyConst.PAYMENT_GATEWAY, this);
            EVEManagerUtil.getEveManager().send(request);
        } else {
            logicPaymentGateway.savePaymentGateway(this);
        }
    }
}
