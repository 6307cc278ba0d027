package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.FbiException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base class for payment entry panels. Callers are expected to run validateData before
 * processPayment.
 */
public abstract class PaymentPanel extends JPanel {


    public abstract void validateData() throws FbiException;
    public abstract void processPayment() throws FbiException;


    /**
     * Saves the gateway's stored payment profile as a customer wallet. Nothing happens when the
     * gateway returned no profile.
     */
    public void saveWalletInfo(PaymentResponse paymentResponse, PosTransactionFpo posTransactionFpo) {
        if(paymentResponse.getPaymentProfile() == null) {
            return;
        }

        PaymentProfile paymentProfile = paymentResponse.getPaymentProfile();

        // When no wallet was created, the user is told, and nothing is sent to the server.
        if(paymentProfile.getWalletFpo() == null) {
            UtilGui.showMessageDialog("Credit card processed.\n\nUnable to create customer profile.", "Success",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Expiry, info and payment method are copied from the POS transaction, so they must
        // already be set when this is called.
        paymentProfile.getWalletPaymentFpo().setExpDate(posTransactionFpo.getExpDate());
        paymentProfile.getWalletPaymentFpo().setInfo(posTransactionFpo.getInfo());
        paymentProfile.getWalletPaymentFpo().setPaymentMethodId(posTransactionFpo.getPaymentMethodId());

        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SAVE_CUSTOMER_WALLET);
        request.addObject(KeyConst.PAYMENT_PROFILE, paymentProfile);
        EVEManagerUtil.getEveManager().send(request);
    }

    /**
     * Saves the gateway's stored card as the customer's card on file. Nothing happens when the
     * gateway returned no profile.
     */
    public void saveCardOnFile(PaymentResponse paymentResponse, PosTransactionFpo posTransactionFpo) {
        if (paymentResponse.getPaymentProfile() == null) {
            return;
        }

        PaymentProfile paymentProfile = paymentResponse.getPaymentProfile();

        // When no wallet was created, the user is told, and nothing is sent to the server.
        if (paymentProfile.getWalletFpo() == null || paymentProfile.getCardOnFileFpo() == null) {
            addMessage("Unable to create customer profile.");
            return;
        }

        // Expiry and info are copied from the POS transaction, so they must already be set when
        // this is called.
        paymentProfile.getCardOnFileFpo().setExpDate(posTransactionFpo.getExpDate());
        paymentProfile.getCardOnFileFpo().setInfo(posTransactionFpo.getInfo());

        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SAVE_CUSTOMER_WALLET);
        request.addObject(KeyConst.PAYMENT_PROFILE, paymentProfile);
        EVEManagerUtil.getEveManager().send(request);
    }

    /**
     * Tells the user the outcome of the payment.
     */
    public void addMessage(String message) {
        UtilGui.showMessageDialog(message, "Success", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Releases what the panel holds open (e.g. an embedded browser). Nothing by default.
     */
    public void close() {
    }
}
