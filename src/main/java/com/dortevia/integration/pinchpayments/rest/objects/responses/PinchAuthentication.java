/*
 * Holds the token that Pinch's token service returns, which the program needs before it can sign
 * any API call.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of Pinch's token service: the access token that signs the API calls.
 */
public class PinchAuthentication {

    /**
     * Gson maps the JSON key access_token onto this camel-case field; without the annotation the
     * names differ and the token stays null.
     */
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
