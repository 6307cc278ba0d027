/*
 * Gson target for the answer to a charge. Besides the transaction, auth and stored method ids, it
 * reaches into the nested payment method, which supplies the card type, the expiry and, when
 * needed, the last four digits.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.google.gson.annotations.SerializedName;

/**
 * The transaction the Stax API answers a charge with.
 */
public class StaxPaymentResponse extends StaxResponse {

    private String id;

    @SerializedName("auth_id")
    private String authId;

    @SerializedName("last_four")
    private String lastFour;

    @SerializedName("payment_method_id")
    private String paymentMethodId;

    @SerializedName("payment_method")
    private StaxPaymentMethod paymentMethod;

    public String getId() {
        return id;
    }

    public String getAuthId() {
        return authId;
    }

    /**
     * @return the last four digits of the card, or those of the payment method when the
     *         transaction does not give them
     */
    public String getLastFour() {
        // A top-level last_four is used even when it is empty; only a missing one falls back. With
        // no payment method either, the result is null.
        if (lastFour == null && paymentMethod != null) {
            return paymentMethod.getCardLastFour();
        }
        return lastFour;
    }

    /**
     * @return the id of the stored payment method that was charged (kept for a card on file)
     */
    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getCardType() {
        // Null when the answer has no nested payment method.
        return paymentMethod == null ? null : paymentMethod.getCardType();
    }

    /**
     * @return the card's expiry as MMyyyy, or null when the answer has no payment method
     */
    public String getCardExp() {
        return paymentMethod == null ? null : paymentMethod.getCardExp();
    }
}
