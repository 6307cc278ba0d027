/*
 * Carries a payer's full name and email address for a create or update call at Pinch, and has
 * setters only.
 */
package com.dortevia.integration.pinchpayments.rest.objects.requests;

/**
 * Request body that creates or updates a payer at Pinch.
 */
public class PinchPaymentsCreateUpdatePayerRequest {

    private String fullName;
    private String emailAddress;

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
