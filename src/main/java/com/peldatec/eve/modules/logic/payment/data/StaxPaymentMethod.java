/*
 * Gson target for the card type, last four digits and expiry of a payment method, read from
 * snake_case keys.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.google.gson.annotations.SerializedName;

/**
 * The card or bank account a Stax transaction was paid with.
 */
public class StaxPaymentMethod {

    @SerializedName("card_type")
    private String cardType;

    /**
     * Kept as text, so leading zeros such as 0042 are not lost.
     */
    @SerializedName("card_last_four")
    private String cardLastFour;

    /**
     * Expiry of the card as MMyyyy (e.g. 122027).
     */
    @SerializedName("card_exp")
    private String cardExp;

    public String getCardType() {
        return cardType;
    }

    public String getCardLastFour() {
        return cardLastFour;
    }

    public String getCardExp() {
        return cardExp;
    }
}
