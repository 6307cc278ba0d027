/*
 * Holds only a Pinch payer's id, with no setter, so only deserialization fills it.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

/**
 * A payer at Pinch: the person a payment or payment link is for.
 */
public class PinchPayer {

    private String id;

    public String getId() {
        return id;
    }
}
