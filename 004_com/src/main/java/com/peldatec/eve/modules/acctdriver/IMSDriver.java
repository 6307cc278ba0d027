package com.peldatec.eve.modules.acctdriver;

import com.peldatec.util.Money;

import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Interface that standardizes the ways payment processing 3rd parties
 * should interface with the application.
 */
public interface IMSDriver {

    /**
     * Constant used for the important data stored in the
     * settings HashMap.
     */
    public final static String CONNECTIONTICKET = "ticket";
    /**
     * Keys into the settings map passed to setSettings and returned by configure.
     */
    public final static String LOGINID = "login";
    public final static String ACCOUNTTYPE = "account";

    void init();

    public void setDevelopmentEnvironment(boolean isDevelopmentEnvironment);

    public boolean getDevelopmentEnvironment();

    // Verify CC number with AVS check
    public HashMap<String, String> isValidCreditCard(
            String ticket,
            int expiryMonth,
            int expiryYear,
            Money amount,
            String ccNumber,
            String ccType,
            String nameOnCard,
            String streetOnCard,
            String cityOnCard,
            String zipOnCard,
            Money tax,
            boolean track1used,
            boolean addressVerify,
            boolean settle)
            throws Exception;

    // Verify CC number
    public HashMap<String, String> isValidCreditCard(
            String ticket,
            Money amount,
            String ccNumber,
            String ccExp,
            String nameOnCard,
            String streetOnCard,
            String cityOnCard,
            String zipOnCard,
            Money tax)
            throws Exception;

    // Capture a previsouly authorized transactino
    public HashMap<String, String> creditCardCapture(
            String transID, // connection token
            Money amount)
            throws Exception;

    // Charge a CC number with AVS
    public HashMap<String, String> creditCardCharge(
            String ticket,
            int expiryMonth,
            int expiryYear,
            Money amount,
            String ccNumber,
            String ccType,
            String nameOnCard,
            String streetOnCard,
            String cityOnCard,
            String zipOnCard,
            Money tax,
            boolean track1used,
            boolean addressVerify,
            boolean settle)
            throws Exception;

    // Charge a CC transaction
    public HashMap<String, String> creditCardCharge(
            String transID, // connection token
            Money amount,
            String ccNumber,
            String ccExp,
            String nameOnCard,
            String streetOnCard,
            String cityOnCard,
            String zipOnCard,
            Money tax)
            throws Exception;

    // Void a previously charged transaction, NO AVS check
    public HashMap<String, String> creditCardVoid(
            String ticket)
            throws Exception;

    // Refund a previous charge transaction
    public HashMap<String, String> creditCardRefund(
            String ticket, // connection token
            String transID, // previously charged transID
            int expiryMonth,
            int expiryYear,
            Money amount,
            String ccNumber,
            String ccType,
            Money tax,
            boolean track1used,
            boolean addressVerify)
            throws Exception;

    // Refund a previous charge transaction
    public HashMap<String, String> creditCardRefund(
            String ticket, // connection token
            String transID, // previously charged transID
            Money amount,
            String ccNumber,
            String ccExp,
            Money tax)
            throws Exception;

    public String getName();

    public String getDescription();

    public String getURLMain();

    public String getURLSignup();

    public ImageIcon getIcon();

    public String getURLTicket();

    public HashMap<String, String> configure();

    public void setSettings(HashMap<String, String> settings);
}
