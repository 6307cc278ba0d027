/*
 * Parsed USPS token answer that ignores unknown JSON fields and turns issue time plus lifetime
 * into an expiry string.
 */
package com.dortevia.integration.usps;

import com.peldatec.util.Util;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The USPS OAuth service's answer: the access token, when it was issued (epoch milliseconds) and
 * how many seconds it lasts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UspsOauthResponse(
        @JsonProperty("access_token") String accessToken,
        @JsonProperty("token_type") String tokenType,
        @JsonProperty("issued_at") Long issuedAt,
        @JsonProperty("expires_in") Long expiresIn) {

    /**
     * @return when the token expires, as UTC time in the form the company settings store it
     *         (e.g. 2025-03-04T17:05:00Z); the issue time is taken as now when the answer has
     *         none
     */
    public String expirationDate() {
        // A null issuedAt falls back to the current clock, so the expiry is then counted from the
        // moment this method is called.
        long issued = issuedAt != null ? issuedAt : System.currentTimeMillis();
        long lasts = expiresIn != null ? expiresIn : 0L;
        // Seconds become milliseconds: issued 1,000 with expiresIn 3600 gives 3,601,000, one hour
        // later; a null expiresIn counts as 0, so the expiry equals the issue time.
        return Util.DATE_ZULU_TIME_FORMATTER.format(new Date(issued + lasts * 1000L));
    }
}
