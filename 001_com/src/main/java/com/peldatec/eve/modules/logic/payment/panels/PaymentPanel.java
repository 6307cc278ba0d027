/*
 * Base for Swing panels that take and charge a payment: subclasses supply validateData and
 * processPayment, and saveWalletInfo then stores a customer wallet from a processed response.
 * close is an empty hook for subclasses that hold resources.
 */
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

public abstract class PaymentPanel extends JPanel {


    /**
     * Subclasses throw FbiException to report why the entered payment can't be used.
     */
    public abstract void validateData() throws FbiException;

    public abstract void processPayment() throws FbiException;

    /**
     * Returns quietly when the response has no profile; if the profile lacks a wallet the card was
     * still charged, so only an information dialog is shown. Otherwise the wallet payment gets the
     * transaction's expiry, info and payment method id before the save request goes out.
     */
    public void saveWalletInfo(PaymentResponse paymentResponse, PosTransactionFpo posTransactionFpo) {
        if (paymentResponse.getPaymentProfile() == null) {
            return;
        }
        PaymentProfile paymentProfile = paymentResponse.getPaymentProfile();
        if (paymentProfile.getWalletFpo() == null) {
            UtilGui.showMessageDialog("Credit card processed.\n\nUnable to create customer profile.", "Success", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        paymentProfile.getWalletPaymentFpo().setExpDate(posTransactionFpo.getExpDate());
        paymentProfile.getWalletPaymentFpo().setInfo(posTransactionFpo.getInfo());
        paymentProfile.getWalletPaymentFpo().setPaymentMethodId(posTransactionFpo.getPaymentMethodId());

        // Uses send rather than sendAndWait, so no reply is read back here.
        EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SAVE_CUSTOMER_WALLET);
        request.addObject(KeyConst.PAYMENT_PROFILE, paymentProfile);
        EVEManagerUtil.getEveManager().send(request);
    }

    public void close() {
    }
}
