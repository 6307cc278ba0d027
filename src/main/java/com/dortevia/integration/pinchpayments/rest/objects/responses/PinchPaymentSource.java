/*
 * Identifies the card or account a payment came from, with an id for later charges.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

/**
 * The card or account a Pinch payment was paid from, which can be charged again by its id.
 */
public class PinchPaymentSource {

    /**
     * The value a later charge can pass as sourceId in PinchPaymentsChargeRequest.
     */
    private String id;

    /**
     * The card number as Pinch shows it, e.g. "4242".
     */
    private String displayCardNumber;

    public String getId() {
        return id;
    }

    public String getDisplayCardNumber() {
        return displayCardNumber;
    }
}
