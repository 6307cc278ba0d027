/*
 * Holds the payment card for UPS shipping charges as a serializable bean. The type, number, expiry
 * and security code are kept as strings, exactly as set.
 */
package com.dortevia.integration.ups;

import java.io.Serializable;

/**
 * The card that pays the shipping charges of a UPS shipment.
 */
public class CreditCard implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The UPS code of the card type, e.g. 06 for Visa.
     */
    private String type;
    private String number;
    /**
     * The expiry as MMYYYY.
     */
    private String expirationDate;
    private String securityCode;
    /**
     * The card's billing address, which must be Serializable for this object to serialize.
     */
    private UpsAddress address;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public UpsAddress getAddress() {
        return address;
    }

    public void setAddress(UpsAddress address) {
        this.address = address;
    }
}
