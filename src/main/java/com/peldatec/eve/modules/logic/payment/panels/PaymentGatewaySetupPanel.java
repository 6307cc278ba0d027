/*
 * Abstract Swing panel that a payment gateway's setup dialog fills in with two values before use:
 * the gateway being set up and a callback that renames the dialog's OK button. Subclasses build
 * their own fields and supply the credentials and the validation. They may override the gateway
 * setter to react to the gateway, calling super so the getter still returns it. logIntegration is
 * the shared helper a subclass calls once its validation has passed.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.dortevia.util.logging.FBLogger;

import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * Base class of the panels that set up a payment gateway. The setup dialog hands the panel the
 * gateway being set up, lets the panel name its OK button, and on OK calls {@link #validateData()}
 * and then takes the credentials from {@link #getPaymentGatewayCredentials()}.
 */
public abstract class PaymentGatewaySetupPanel extends JPanel {

    /**
     * Null until the dialog calls setPaymentGateway; subclasses that override the setter must call
     * super or getPaymentGateway keeps returning null.
     */
    private PaymentGateway paymentGateway;
    private Consumer<String> okButtonTextSetter;

    /**
     * @return the credentials entered in the panel, for the gateway to be saved with
     */
    public abstract PaymentGatewayCredentials getPaymentGatewayCredentials();

    /**
     * Checks the entries, telling the user about the first one that is wrong.
     *
     * @return true when the gateway can be saved
     */
    public abstract boolean validateData();

    public PaymentGateway getPaymentGateway() {
        return paymentGateway;
    }

    public void setPaymentGateway(PaymentGateway paymentGateway) {
        this.paymentGateway = paymentGateway;
    }

    /**
     * @return what sets the text of the dialog's OK button; null until the dialog gives one
     */
    public Consumer<String> getOkButtonTextSetter() {
        return okButtonTextSetter;
    }

    /**
     * Receives what sets the text of the dialog's OK button, so a panel can name the action OK
     * takes.
     */
    public void setOkButtonTextSetter(Consumer<String> okButtonTextSetter) {
        this.okButtonTextSetter = okButtonTextSetter;
    }

    /**
     * Writes to the log that the user has set up the named integration.
     */
    protected void logIntegration(String integrationName) {
        // Logged at info level with the name appended as given, so a null name is written as
        // "null".
        FBLogger.info("Payment gateway integration set up: " + integrationName);
    }
}
