/*
 * Immutable record of one card swipe. The constructor sets all five values once, and they are only
 * read after that. UtilCreditCard builds it, leaving the number and names empty and both expiry
 * values 0 when the swipe held nothing readable for them.
 */
package com.peldatec.creditcard;

/**
 * What a card reader's swipe tells about a card: its number, expiry and the name on it.
 */
public class CreditCardSwipeData {

    private final String creditCardNumber;
    /**
     * From UtilCreditCard, month and year are either both 0 or both read from the same four-digit
     * expiry.
     */
    private final int expMonth;
    private final int expYear;
    private final String nameFirst;
    private final String nameLast;

    /**
     * @param expMonth the expiry month, 1 to 12
     * @param expYear  the expiry year with its century, e.g. 2027
     */
    public CreditCardSwipeData(String creditCardNumber, int expMonth, int expYear, String nameFirst, String nameLast) {
        this.creditCardNumber = creditCardNumber;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.nameFirst = nameFirst;
        this.nameLast = nameLast;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    /**
     * @return the expiry month, 1 (January) to 12
     */
    public int getExpMonth() {
        return expMonth;
    }

    /**
     * @return the expiry year with its century, e.g. 2027
     */
    public int getExpYear() {
        return expYear;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameLast() {
        return nameLast;
    }
}
