/*
 * Stand-in for com.dortevia.qb.QBType of the QuickBooks desktop connector library, which no
 * registry serves. Its constants are the regional editions of QuickBooks desktop.
 */
package com.dortevia.qb;

import java.util.Locale;

/**
 * The regional edition of QuickBooks desktop the connector talks to, named by the country code of
 * the company (the "country" setting, e.g. "US").
 */
public enum QBType {
    US("US"),
    CA("CA"),
    UK("UK"),
    AU("AU");

    private final String name;

    QBType(String name) {
        this.name = name;
    }

    /**
     * The country code of the edition, e.g. "AU".
     */
    public String getName() {
        return name;
    }

    /**
     * The edition for a country code, ignoring case. Countries without an edition of their own use
     * the US edition.
     */
    public static QBType getConstant(String name) {
        if (name != null) {
            String code = name.trim().toUpperCase(Locale.ROOT);
            for (QBType type : values()) {
                if (type.name.equals(code)) {
                    return type;
                }
            }
        }
        return US;
    }
}
