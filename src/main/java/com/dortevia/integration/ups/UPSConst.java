/*
 * Fixed keys for the UPS answers: each constant holds the text key that getString returns, so
 * callers put values under one spelling rather than repeating literals.
 */
package com.dortevia.integration.ups;

/**
 * Names under which the UPS answers of the integration module travel to the client.
 */
public enum UPSConst {
    /** Whether the company is integrated with UPS (a boolean). */
    INTEGRATED("UPSIntegrated"),
    /** The text of the UPS access license agreement. */
    LICENSE_AGREEMENT("UPSLicenseAgreement");

    private final String string;

    UPSConst(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
