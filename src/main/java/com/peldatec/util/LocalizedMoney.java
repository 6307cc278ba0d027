/*
 * Pairs an amount with a locale and rounds it to that locale's currency decimals through
 * Money.getCurrencyDigits. A null amount becomes zero and a null locale becomes the Money locale
 * current at construction.
 */
package com.peldatec.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * An amount in the currency of a given locale, which may differ from the home currency that
 * {@link Money} formats with. Immutable.
 */
public class LocalizedMoney implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Money money;
    private final Locale locale;

    public LocalizedMoney(Money money, Locale locale) {
        this.money = money == null ? Money.ZERO : money;
        // The fallback locale is read once here, so a later Money.setLocale does not change this
        // object.
        this.locale = locale == null ? Money.getLocale() : locale;
    }

    /**
     * The amount rounded half up to the decimals of this locale's currency, e.g. two for dollars
     * and none for yen.
     */
    public Money getRoundedMoney() {
        return money.round(Money.getCurrencyDigits(locale));
    }
}
