/*
 * Holds a gateway's answer to a payment request. The constructors chain so that the
 * profile-bearing forms reuse the four-string form. The form without a merchant account number
 * passes null for it to the five-argument form, which calls the four-string form and then sets the
 * profile. Any field a constructor does not take stays null until its setter is called.
 */
package com.dortevia.fbo.impl.payment;

import java.io.Serializable;

/**
 * What a payment gateway answered: the transaction id, the authorization code, the merchant
 * account number, a gateway-specific extra value (e.g. the last four digits or the card expiry)
 * and the payment profile it stored.
 */
public class PaymentResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String authCode;
    private String merchantAccountNum;
    private String misc;
    private PaymentProfile paymentProfile;

    /**
     * Only the transaction id is set; auth code, merchant account number, misc and profile stay
     * null.
     */
    public PaymentResponse(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * The two four-argument constructors differ only in the type of the fourth parameter, so a
     * call with a bare null there is ambiguous and will not compile; cast the null to String or
     * PaymentProfile.
     */
    public PaymentResponse(String transactionId, String authCode, String merchantAccountNum, String misc) {
        this.transactionId = transactionId;
        this.authCode = authCode;
        this.merchantAccountNum = merchantAccountNum;
        this.misc = misc;
    }

    /**
     * A response with no merchant account number; misc holds the gateway's text about the
     * payment method (e.g. the last four digits of the card).
     */
    public PaymentResponse(String transactionId, String authCode, String misc, PaymentProfile paymentProfile) {
        // Passing null as the merchant account number leads to the five-argument constructor, so
        // the result equals calling that constructor directly with null.
        this(transactionId, authCode, null, misc, paymentProfile);
    }

    public PaymentResponse(String transactionId, String authCode, String merchantAccountNum, String misc,
            PaymentProfile paymentProfile) {
        // A constructor's this(...) call must come before any other statement, so the four strings
        // are set first and the profile is added afterwards.
        this(transactionId, authCode, merchantAccountNum, misc);
        this.paymentProfile = paymentProfile;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getMerchantAccountNum() {
        return merchantAccountNum;
    }

    public void setMerchantAccountNum(String merchantAccountNum) {
        this.merchantAccountNum = merchantAccountNum;
    }

    public String getMisc() {
        return misc;
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    public PaymentProfile getPaymentProfile() {
        return paymentProfile;
    }

    public void setPaymentProfile(PaymentProfile paymentProfile) {
        this.paymentProfile = paymentProfile;
    }
}
