package com.dortevia.integration.usps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of an error answer of the USPS APIs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UspsErrorResponse(
        @JsonProperty("apiVersion") String apiVersion,
        @JsonProperty("error") UspsError error) {

    /**
     * What went wrong: a code and a message for the user.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record UspsError(
            @JsonProperty("code") String code,
            @JsonProperty("message") String message) {
    }
}
