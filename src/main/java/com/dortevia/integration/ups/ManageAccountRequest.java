/*
 * Holds the four values needed to link an existing UPS account to the company's user, as a
 * serializable bean with a getter and setter per field.
 */
package com.dortevia.integration.ups;

import java.io.Serializable;

/**
 * Adds a UPS shipper account to the company's UPS user. UPS checks the account against its\npostal and country code.
 */
public class ManageAccountRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountNumber;
    private String accountName;
    /**
     * Kept as a string, so leading zeros and letters in postal codes survive.
     */
    private String postalCode;
    /**
     * Works with the postal code so UPS can match the account to its location.
     */
    private String countryCode;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
