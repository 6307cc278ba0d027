/*
 * Immutable body of a USPS token request whose three components become client_id, client_secret
 * and grant_type in JSON.
 */
package com.dortevia.integration.usps;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body that asks the USPS OAuth service for an access token with the company's API
 * client (client credentials grant).
 */
public record UspsOauthRequest(
        @JsonProperty("client_id") String clientId,
        @JsonProperty("client_secret") String clientSecret,
        @JsonProperty("grant_type") String grantType) {

    /**
     * Convenience constructor that fixes the grant type to client_credentials.
     */
    public UspsOauthRequest(String clientId, String clientSecret) {
        this(clientId, clientSecret, "client_credentials");
    }
}
