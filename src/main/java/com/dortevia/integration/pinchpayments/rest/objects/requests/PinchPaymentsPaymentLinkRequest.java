/*
 * Collects a payment link request through setters, with no getters, so the values are read only
 * when the body is written. The metadata is what later identifies the payment among processed
 * payments.
 */
package com.dortevia.integration.pinchpayments.rest.objects.requests;

import java.util.List;

/**
 * Request body that creates a payment link at Pinch: the amount in cents for a payer, and the metadata (the sales order number) that comes back with the payment.
 */
public class PinchPaymentsPaymentLinkRequest {

    private Integer amount;
    private String payerId;
    private String description;
    private String returnUrl;
    /**
     * A single string, so the sales order number travels as text and comes back unchanged from
     * PinchPaymentsProcessedPayment.getMetadata.
     */
    private String metadata;
    private List<String> allowedPaymentMethods;

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setAllowedPaymentMethods(List<String> allowedPaymentMethods) {
        this.allowedPaymentMethods = allowedPaymentMethods;
    }
}
