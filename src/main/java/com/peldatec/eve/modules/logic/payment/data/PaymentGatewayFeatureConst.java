/*
 * Each feature carries display text. getName gives "Card on File" for CARD_ON_FILE, while Enum's
 * own name() still gives the constant's name.
 */
package com.peldatec.eve.modules.logic.payment.data;

/**
 * What a payment gateway can do besides charging a card: the client shows the matching options
 * only for gateways that list the feature.
 */
public enum PaymentGatewayFeatureConst {
    ACH("ACH"),
    CARD_ON_FILE("Card on File"),
    ECHECK("E-Check"),
    PAYMENT_LINK("Payment Link"),
    WALLET("Wallet");

    private final String name;

    PaymentGatewayFeatureConst(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
