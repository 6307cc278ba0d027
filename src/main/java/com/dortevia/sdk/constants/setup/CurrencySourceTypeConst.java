package com.dortevia.sdk.constants.setup;

import com.dortevia.sdk.constants.FBConst;

/**
 * Where exchange rates are imported from, stored by name in a system property.
 */
public enum CurrencySourceTypeConst implements FBConst {
    YAHOO(10, "Yahoo");

    private final int id;
    private final String name;

    CurrencySourceTypeConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
