/*
 * Holds Pinch's refund id and status; callers judge success from the status string.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

/**
 * Pinch's answer to a refund: the refund and its status ("failed" or "cancelled-declined" when
 * it did not go through).
 */
public class PinchPaymentsRefundResponse {

    private String id;
    private String status;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
