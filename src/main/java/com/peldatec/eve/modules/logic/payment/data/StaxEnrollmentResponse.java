/*
 * Gson target for an enrollment answer. It holds the nested merchant with its id and hosted page
 * token, and the API key.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to an enrollment: the new merchant and the API key the gateway signs in with.
 */
public class StaxEnrollmentResponse extends StaxResponse {

    private Merchant merchant;

    /**
     * The key the gateway later signs in with. It is null when the answer has no api_key field.
     */
    @SerializedName("api_key")
    private String apiKey;

    public Merchant getMerchant() {
        return merchant;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * The merchant account made by the enrollment.
     */
    public static class Merchant {

        private String id;

        /**
         * The token that the hosted payment page takes the merchant's payments with.
         */
        @SerializedName("hosted_payments_token")
        private String hostedPaymentsToken;

        public String getId() {
            return id;
        }

        public String getHostedPaymentsToken() {
            return hostedPaymentsToken;
        }
    }
}
