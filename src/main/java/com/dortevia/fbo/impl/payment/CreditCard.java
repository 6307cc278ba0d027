/*
 * Holds a payment card's number with its expiry month and year, plus an encrypted value, and turns
 * the expiry into a year-month string for a gateway request.
 */
package com.dortevia.fbo.impl.payment;

import java.io.Serializable;

/**
 * A card (or a gateway's token for one) with its expiry month and year, and the card security code
 * where a panel passes it encrypted.
 */
public class CreditCard implements Serializable {

    /**
     * Fixed value, so serialized copies stay readable; changing it makes streams written with the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * Month and year stay 0 after the no-argument constructor, and getExpirationString reads 0 as
     * no expiry.
     */
    private int month;
    private int year;
    private String encryptedNumber;

    public CreditCard() {
    }

    public CreditCard(String number, int month, int year) {
        this.number = number;
        this.month = month;
        this.year = year;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getEncryptedNumber() {
        return encryptedNumber;
    }

    public void setEncryptedNumber(String encryptedNumber) {
        this.encryptedNumber = encryptedNumber;
    }

    /** The expiry as "YYYY-MM", e.g. "2030-03"; null when no expiry is set. */
    public String getExpirationString() {
        // Either part at zero or below gives null rather than a malformed string; any positive
        // month is passed through as given.
        if (month <= 0 || year <= 0) {
            return null;
        }
        // Both parts are zero-padded: year 30 with month 3 gives "0030-03", and year 2030 with
        // month 11 gives "2030-11".
        return String.format("%04d-%02d", year, month);
    }
}
