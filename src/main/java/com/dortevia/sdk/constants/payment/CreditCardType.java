/*
 * Detects a card's brand from its number by stripping separators, rejecting anything non-numeric,
 * and comparing the leading two, three, four and six digits against each brand's ranges in a fixed
 * order.
 */
package com.dortevia.sdk.constants.payment;

/**
 * Card brands, told apart by the leading digits (issuer identification number) of a card number.
 */
public enum CreditCardType {
    VISA("Visa"),
    MASTERCARD("MasterCard"),
    AMERICAN_EXPRESS("American Express"),
    DISCOVER("Discover"),
    DINERS_CLUB("Diners Club"),
    JCB("JCB"),
    UNKNOWN("Unknown");

    private final String name;

    CreditCardType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the brand of the card number, UNKNOWN when its leading digits are no brand's.
     * Spaces and dashes in the number are ignored.
     */
    public static CreditCardType detect(String cardNumber) {
        if (cardNumber == null) {
            return UNKNOWN;
        }
        // Removes whitespace and hyphens, so "4111 1111-1111 1111" becomes "4111111111111111".
        String digits = cardNumber.replaceAll("[\\s-]", "");
        // Any other character left after stripping gives UNKNOWN rather than a guess from the
        // digits before it.
        if (digits.isEmpty() || !digits.chars().allMatch(Character::isDigit)) {
            return UNKNOWN;
        }
        // Tested first and on one digit alone, so any number starting with 4 is VISA whatever its
        // length.
        if (digits.startsWith("4")) {
            return VISA;
        }
        // A prefix longer than the number is -1, which falls outside every range below, so "55"
        // still matches MASTERCARD but "2" matches nothing.
        int two = leading(digits, 2);
        int three = leading(digits, 3);
        int four = leading(digits, 4);
        int six = leading(digits, 6);
        // E.g. "5500000000000004" has two = 55, and "2221000000000009" has four = 2221; both are
        // MASTERCARD.
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return MASTERCARD;
        }
        if (two == 34 || two == 37) {
            return AMERICAN_EXPRESS;
        }
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649) || (six >= 622126 && six <= 622925)) {
            return DISCOVER;
        }
        if ((three >= 300 && three <= 305) || two == 36 || two == 38 || two == 39 || four == 3095) {
            return DINERS_CLUB;
        }
        // E.g. "3530111333300000" gives two 35, three 353 and four 3530, misses every earlier test
        // and lands here.
        if (four >= 3528 && four <= 3589) {
            return JCB;
        }
        return UNKNOWN;
    }

    /**
     * The number formed by the first count digits, or -1 when there are fewer digits.
     */
    private static int leading(String digits, int count) {
        // At most six digits are parsed, which always fits an int; detect has already checked that
        // they are digits.
        return digits.length() < count ? -1 : Integer.parseInt(digits.substring(0, count));
    }
}
