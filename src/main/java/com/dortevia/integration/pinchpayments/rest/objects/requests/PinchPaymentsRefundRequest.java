/*
 * Names the Pinch payment to refund, how much and why, through setters only.
 */
package com.dortevia.integration.pinchpayments.rest.objects.requests;

/**
 * Request body that refunds (part of) a Pinch payment, the amount in cents.
 */
public class PinchPaymentsRefundRequest {

    private String paymentId;
    /**
     * An Integer caps the refund at 2147483647 cents.
     */
    private Integer amount;
    private String reason;

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
