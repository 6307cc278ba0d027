/*
 * Holds one processed Pinch payment from a listing page, read through getters only.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

/**
 * A processed Pinch payment: its status, the amount in cents and the metadata it was made with
 * (the sales order number, for a payment link).
 */
public class PinchPaymentsProcessedPayment {

    private String id;
    private String status;
    /**
     * A primitive, so an amount absent from the answer reads as 0, not null; 1050 means 10.50.
     */
    private long amount;
    private String metadata;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * @return the amount in cents
     */
    public long getAmount() {
        return amount;
    }

    public String getMetadata() {
        return metadata;
    }
}
