/*
 * Describes one try at taking a payment, which PinchPaymentsChargeResponse collects in order.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

/**
 * One attempt to take a Pinch payment, with its status ("approved" when it succeeded) and the
 * source it was taken from.
 */
public class PinchPaymentAttempt {

    private String id;
    /**
     * getAttemptId compares this with "approved" ignoring case, so "Approved" counts as well.
     */
    private String status;
    private PinchPaymentSource source;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public PinchPaymentSource getSource() {
        return source;
    }
}
