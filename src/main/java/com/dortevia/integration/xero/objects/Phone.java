/*
 * Holds one phone entry of the organisation as separate parts: its kind, number, area code and
 * country code, kept apart rather than joined into one string.
 */
package com.dortevia.integration.xero.objects;

/**
 * A phone number of an organisation.
 */
public class Phone {

    private PhoneTypeCodeType phoneType;
    private String phoneNumber;
    private String phoneAreaCode;
    private String phoneCountryCode;

    public PhoneTypeCodeType getPhoneType() {
        return phoneType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneAreaCode() {
        return phoneAreaCode;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }
}
