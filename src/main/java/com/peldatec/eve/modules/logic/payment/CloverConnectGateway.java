/*
 * Reuses the Card Connect requests and client for Clover Connect, changing the entry panel, the
 * feature and the kind of profile saved, and adding charges to a card on file. The inherited
 * authorize calls the createPaymentProfile defined here. A sale that asks for a profile therefore
 * ends with a CardOnFileFpo, and processCardOnFile later sends that card's gateway payment id as
 * the profile.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.panels.CloverConnectCreditCardPanel;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.integration.cardconnect.CardConnectResponse;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.util.FbiException;

import java.util.Map;

/**
 * Card payments through Clover Connect, which runs on the same card processor as Card Connect and
 * takes the same credentials. A customer's card can be kept on file with the processor and
 * charged again later; a merchant may keep several Clover Connect gateway records.
 */
public class CloverConnectGateway extends CardConnectGateway {

    public static final String NAME = "Clover Connect";

    public CloverConnectGateway() {
        // Set after the Card Connect constructor has run, so this name and description replace its
        // values; the Card Connect setup panel set there is left as it is.
        setName(NAME);
        setDescription("Process credit card payments through Clover Connect.");
        setFeatures(PaymentGatewayFeatureConst.CARD_ON_FILE);
    }

    /**
     * Credentials come after the defaults of the no-argument constructor, the same order as in
     * Card Connect.
     */
    public CloverConnectGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    @Override
    public Class getPaymentPanelType(PaymentTypeConst paymentType) throws FbiException {
        // Only credit cards get the Clover Connect entry panel; other payment types use the Card
        // Connect lookup and then the base gateway's.
        if (paymentType == PaymentTypeConst.CREDIT_CARD) {
            return CloverConnectCreditCardPanel.class;
        }
        return super.getPaymentPanelType(paymentType);
    }

    /**
     * Charges a card on file: the processor's profile and the card in it stand in for the card.
     */
    @Override
    public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile) throws FBException {
        CardOnFileFpo cardOnFile = paymentProfile.getCardOnFileFpo();
        // Without a stored gateway payment id there is nothing to charge, so it throws before any
        // request.
        if (cardOnFile == null || Util.isEmpty(cardOnFile.getGatewayPaymentId())) {
            throw new FBException("Unable to process transaction. The card on file has no gateway payment.");
        }
        Map<String, String> request = newRequest();
        // The profile and account id built by createPaymentProfile stand in for the card; no
        // email, expiry or card fields are sent, and no new profile is asked for.
        request.put("profile", cardOnFile.getGatewayPaymentId());
        request.put("amount", toAmount(transaction.getAmount()));
        request.put("capture", "Y");
        putIfPresent(request, "orderid", transaction.getInvoiceNum());
        // Goes through checkApproved like every other request, so a decline throws with the
        // processor's text.
        CardConnectResponse response = checkApproved(getClient().authorize(request));
        // The card's description comes from the stored card on file, since the request carried no
        // card.
        return new PaymentResponse(response.getRetref(), response.getAuthcode(), cardOnFile.getInfo(), response.getExpiry(),
                paymentProfile);
    }

    /**
     * The customer's wallet of this gateway (a new one when the customer has none) with the new
     * card on file. Nothing is saved here; the payment panel saves it.
     */
    @Override
    PaymentProfile createPaymentProfile(SO so, String profileId, String accountId) {
        int customerId = so.getSoFpo().getCustomerId();
        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_CARDS_ON_FILE);
        request.add(KeyConst.CUSTOMER_ID, customerId);
        request.add(KeyConst.PAYMENT_GATEWAY, getName());
        EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
        WalletFpo walletFpo = response.getRawObject(KeyConst.WALLET, WalletFpo.class);
        if (walletFpo == null) {
            walletFpo = new WalletFpo(getName(), profileId, customerId);
        }
        // Same wallet lookup as Card Connect, but the card is kept as a card on file whose id
        // joins the profile id and account id with a slash.
        CardOnFileFpo cardOnFile = new CardOnFileFpo(walletFpo.getId(), profileId + "/" + accountId);
        return new PaymentProfile(walletFpo, cardOnFile);
    }
}
