/*
 * Collects everything one payment request needs before it goes to a gateway: the amount and a
 * separate tax amount, and the payment type. It holds every possible source of funds side by side:
 * a keyed card with its security code, a bank account, swipe track data, an EMV entry mode or a
 * stored profile. It also carries the payer's name, email, both addresses and the invoice number.
 * Only a default constructor exists, so fields start null, or false for createProfile, and are
 * filled through setters; nothing here ties the source that is set to paymentType.
 */
package com.dortevia.fbo.impl.payment;

import com.dortevia.sdk.constants.EmvConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A payment to send to a gateway: the amount and tax, the card, check or stored profile to charge,
 * the payer's name, email and addresses, the invoice it pays, and whether to store the payment
 * method as a profile.
 */
public class PaymentTransaction implements Serializable {

    /**
     * Fixed value, so serialized requests stay readable; changing it breaks deserialization of
     * streams written with the old value.
     */
    private static final long serialVersionUID = 1L;

    private Money amount;
    /**
     * Tax is held apart from amount, and this class never adds or compares the two.
     */
    private Money taxAmount;
    private PaymentTypeConst paymentType;
    private CreditCard creditCard;
    /**
     * The security code is kept on the transaction, not on CreditCard, so it has to be set next to
     * the card on each request.
     */
    private String csc;
    /**
     * The lower-case e gives the accessors getECheck and setECheck; default serialization keys on
     * field names, so renaming it changes the serialized form.
     */
    private ECheck eCheck;
    private String swipeData;
    private EmvConst emv;
    /**
     * The stored profile to charge; it is separate from the profile a gateway sends back in
     * PaymentResponse.
     */
    private PaymentProfile paymentProfile;
    /**
     * Defaults to false, so a profile is requested only when a caller sets it.
     */
    private boolean createProfile;
    private String name;
    private String email;
    private PaymentAddress billingAddress;
    private PaymentAddress shippingAddress;
    private String invoiceNum;

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public Money getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(Money taxAmount) {
        this.taxAmount = taxAmount;
    }

    public PaymentTypeConst getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentTypeConst paymentType) {
        this.paymentType = paymentType;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    /** The card security code. */
    public String getCsc() {
        return csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public ECheck getECheck() {
        return eCheck;
    }

    public void setECheck(ECheck eCheck) {
        this.eCheck = eCheck;
    }

    /** The track data read from a card swipe. */
    public String getSwipeData() {
        return swipeData;
    }

    public void setSwipeData(String swipeData) {
        this.swipeData = swipeData;
    }

    /** How an EMV terminal takes the card (inserted or keyed in). */
    public EmvConst getEmv() {
        return emv;
    }

    public void setEmv(EmvConst emv) {
        this.emv = emv;
    }

    public PaymentProfile getPaymentProfile() {
        return paymentProfile;
    }

    public void setPaymentProfile(PaymentProfile paymentProfile) {
        this.paymentProfile = paymentProfile;
    }

    /** True when the gateway is to store the payment method as a profile for later use. */
    public boolean isCreateProfile() {
        return createProfile;
    }

    public void setCreateProfile(boolean createProfile) {
        this.createProfile = createProfile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PaymentAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(PaymentAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    public PaymentAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(PaymentAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /** The number of the order the payment is for. */
    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }
}
