/*
 * Currency view typed to CurrencyFpo through FBData; setRate is its only mutator, and getRate
 * returns a boxed Double while setRate takes a primitive double.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;

/**
 * A currency as clients read it from their cache. The rate converts an amount in this currency to
 * the home currency.
 */
public interface Currency extends FBData<CurrencyFpo> {

    String getName();

    String getCode();

    Double getRate();

    void setRate(double rate);

    CurrencySymbolConst getSymbolConst();

    boolean isHomeCurrency();

    boolean isExcludeFromUpdate();
}
