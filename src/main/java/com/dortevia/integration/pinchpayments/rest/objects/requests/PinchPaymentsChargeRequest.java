/*
 * Collects the fields of one Pinch real-time payment through setters only, so nothing in the
 * program reads them back; they leave only when the object is written out as the request body. The
 * caller chooses what to fill: a card token or a stored source to pay from, and an existing payer
 * id or a full name with contact details.
 */
package com.dortevia.integration.pinchpayments.rest.objects.requests;

/**
 * Request body of a real-time payment at Pinch: a card token or a stored source, for a payer (or a new payer by name), with the amount in cents.
 */
public class PinchPaymentsChargeRequest {

    private String token;
    private String sourceId;
    private String payerId;
    private String fullName;
    /**
     * An Integer caps the amount at 2147483647 cents, and null leaves it unset.
     */
    private Integer amount;
    private String description;
    private String email;
    private String mobileNumber;

    public void setToken(String token) {
        this.token = token;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
