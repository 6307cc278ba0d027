package com.dortevia.integration.usps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The USPS Addresses API's answer to an address lookup: the standardized address that was found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UspsAddressResponse(
        @JsonProperty("firm") String firm,
        @JsonProperty("address") UspsAddress address) {

    /**
     * A standardized US address.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record UspsAddress(
            @JsonProperty("streetAddress") String streetAddress,
            @JsonProperty("secondaryAddress") String secondaryAddress,
            @JsonProperty("city") String city,
            @JsonProperty("state") String state,
            @JsonProperty("ZIPCode") String ZIPCode,
            @JsonProperty("ZIPPlus4") String ZIPPlus4) {
    }
}
