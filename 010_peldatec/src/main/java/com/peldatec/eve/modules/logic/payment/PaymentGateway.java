/*
 * Holds a payment gateway's display data, decrypted credentials, UI panel classes and feature
 * flags, and sends credit card operations to the sale, refund and void methods that each concrete
 * gateway must supply. build creates a gateway by reflection from a stored record that names its
 * Java class. It then hands the gateway the logic callback, decrypts the four stored credential
 * strings with a shared Encryptor and attaches them with the expiration date. processCreditCard
 * checks the arguments each processing type needs before dispatching. The account status, e-check
 * and card-on-file methods do nothing or return null unless a subclass overrides them.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.security.Encryptor;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.payment.PaymentGatewayFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Subclasses need an accessible no-argument constructor, because build creates them through
 * Class.newInstance. A subclass constructor runs after this one, so its own setName call replaces
 * the default name.
 */
public abstract class PaymentGateway implements Serializable {

    /**
     * Fetched once when the class loads and shared by every build call; as a static field it is
     * not part of a gateway's serialized state.
     */
    private static final Encryptor ENCRYPTOR = Encryptor.getInstance();

    private boolean isDeprecated = false;
    private String name;
    private String description;
    private String websiteUrl;
    private String signUpUrl;
    private boolean hidden;

    private ImageIcon connectButton;
    private PaymentGatewayCredentials credentials;

    private Class setupPanel;
    private Class paymentPanel;
    private Class eCheckPanel;

    /**
     * Null until setFeatures runs; hasFeature treats that as having no features.
     */
    private List<PaymentGatewayFeatureConst> features;

    /**
     * For custom payment gateways, initialize with a description.
     */
    public PaymentGateway() {
        setName("Payment Gateway");
        setDescription("Integrate with your gateway to process payments through Fishbowl.");
    }

    public void setDeprecated(boolean isDeprecated) {
        this.isDeprecated = isDeprecated;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public void setSignUpUrl(String signUpUrl) {
        this.signUpUrl = signUpUrl;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public ImageIcon getConnectButton() {
        return connectButton;
    }

    public void setConnectButton(ImageIcon connectButton) {
        this.connectButton = connectButton;
    }

    public PaymentGatewayCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(PaymentGatewayCredentials credentials) {
        this.credentials = credentials;
    }

    public Class getSetupPanel() {
        return setupPanel;
    }

    public void setSetupPanel(Class setupPanel) {
        this.setupPanel = setupPanel;
    }

    public Class getPaymentPanel() {
        return paymentPanel;
    }

    public void setPaymentPanel(Class paymentPanel) {
        this.paymentPanel = paymentPanel;
    }

    public Class geteCheckPanel() {
        return eCheckPanel;
    }

    public void seteCheckPanel(Class eCheckPanel) {
        this.eCheckPanel = eCheckPanel;
    }

    public List<PaymentGatewayFeatureConst> getFeatures() {
        return features;
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, so adding to or removing from
     * the list that getFeatures returns throws UnsupportedOperationException. A call with no
     * arguments gives an empty list.
     */
    public void setFeatures(PaymentGatewayFeatureConst... features) {
        this.features = Arrays.asList(features);
    }

    public boolean hasFeature(PaymentGatewayFeatureConst feature) {
        if (features == null) {
            return false;
        }
        return features.contains(feature);
    }

    /**
     * Does nothing by default; a gateway that reports status overrides this to fill the values the
     * getters below return, so it has to run before them.
     */
    public void determineAccountStatus() throws FBException {
    }

    /**
     * Without an override, this getter and the four after it return null.
     */
    public String getAccountStatusText() {
        return null;
    }

    public String getUnderwritingStatus() {
        return null;
    }

    public String getUnderwritingNotes() {
        return null;
    }

    public String getAdditionalInfo() {
        return null;
    }

    public URLConst getAdditionalInfoLink() {
        return null;
    }

    /* Callbacks */

    public void setLogicPaymentGateway(LogicPaymentGateway logicPaymentGateway) {
    }

    /* Interface Methods */

    public PaymentResponse processCreditCard(PaymentTransaction transaction, String transactionId,
                                             String authCode, PaymentProcessingTypeConst methodType, SO so) throws FBException {
        // Stays null for any processing type no case handles, so such a call returns null without
        // reaching the gateway.
        PaymentResponse paymentResponse = null;
        switch (methodType) {
            case SALE:
                if (transaction != null) {
                    paymentResponse = saleKeyed(transaction, so);
                } else {
                    throw new FBException("Unable to process transaction. Missing transaction method.");
                }
                break;
            case REFUND:
                // A refund needs both the transaction, whose amount the gateway refunds, and a
                // non-empty id of the original charge.
                if (transaction != null && !Util.isEmpty(transactionId)) {
                    paymentResponse = refundTransaction(transaction, transactionId, authCode);
                } else {
                    throw new FBException("Unable to process transaction. Missing transaction to refund. Please choose" +
                            " the Refund Credit Card method or process your refund through the Payment Viewer module.");
                }
                break;
            case VOID:
                // A void only needs the transaction id; transaction may be null on this path.
                if (!Util.isEmpty(transactionId)) {
                    paymentResponse = voidByTransaction(transactionId, authCode);
                } else {
                    throw new FBException("Unable to process transaction. Missing transaction id to void.");
                }
                break;
        }
        return paymentResponse;
    }

    /**
     * Required for all PaymentGateway implementations
     *
     * @param transaction transaction that will be processed
     * @param so sales order to process
     * @return PaymentResponse
     * @throws FBException throws FBException on errors
     */
    public abstract PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException;

    public abstract PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String authCode) throws FBException;

    public abstract PaymentResponse voidByTransaction(String transactionId, String authCode) throws FBException;

    /**
     * Optional Methods
     */

    public PaymentResponse processECheck(PaymentTransaction transaction, SO so) throws FBException {
        // Default Implementation (Feature Doesn't Exist)
        return null;
    }

    /**
     * Returns null unless overridden; the Stax gateway overrides it and declares CARD_ON_FILE
     * through setFeatures.
     */
    public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile) throws FBException {
        // Default Implementation (Feature Doesn't Exist)
        return null;
    }

    public void removeCardOnFile(PaymentProfile paymentProfile) {
        // Default Implementation
    }

    /* Static Methods */

    public static PaymentGateway build(PaymentGatewayFpo gatewayFpo, LogicPaymentGateway logicPaymentGateway) {
        PaymentGateway paymentGateway;
        try {
            // The stored record names the concrete gateway by fully qualified class name, so that
            // class must be on the classpath.
            Class gatewayClass = Class.forName(gatewayFpo.getJavaClass());
            paymentGateway = (PaymentGateway) gatewayClass.newInstance();

            // The callback arrives before credentials are set, so an override of
            // setLogicPaymentGateway cannot read getCredentials yet.
            paymentGateway.setLogicPaymentGateway(logicPaymentGateway);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // ExceptionMainFree is unchecked here, since build declares no checked exceptions; it
            // carries the gateway's display name and the cause.
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_GATEWAY, CodeErrorConst.FREE_MESSAGE,
                    new Object[]{"Unable to load payment gateway class for " + gatewayFpo.getName(), e});
        }

        // Each credential is stored encrypted and decrypted separately. Its meaning depends on the
        // subclass: for example, the Stax gateway sends the secret as a bearer token and puts the
        // login into its account status URL.
        String login = ENCRYPTOR.decrypt(gatewayFpo.getLogin());
        String secret = ENCRYPTOR.decrypt(gatewayFpo.getSecret());
        String other = ENCRYPTOR.decrypt(gatewayFpo.getOther());
        String other2 = ENCRYPTOR.decrypt(gatewayFpo.getOther2());
        PaymentGatewayCredentials credentials = new PaymentGatewayCredentials(login, secret, other, other2,
                gatewayFpo.getDateExpiration());

        // Credentials are set last, so the gateway returned is ready for calls that read
        // getCredentials.
        paymentGateway.setCredentials(credentials);

        return paymentGateway;
    }

}
