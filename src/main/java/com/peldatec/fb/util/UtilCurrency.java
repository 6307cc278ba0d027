/*
 * Formats numbers as currency text for a chosen locale and finds the home currency among cached
 * currency records. Formatting reuses one shared NumberFormat and builds a new one only when a
 * call passes a different locale. The no-argument lookups read the currency list from the cache
 * and hand it to the list-taking overloads; when no record is marked home, the symbol lookup falls
 * back to the United States symbol.
 */
package com.peldatec.fb.util;

import com.peldatec.client.common.EVEManagerUtil;
import com.dortevia.fbdata.setup.Currency;
import com.dortevia.sdk.constants.CacheListTypeConst;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class UtilCurrency {

  private static Locale classLocale = Locale.US;
  private static NumberFormat classFormat = NumberFormat.getCurrencyInstance(classLocale);

  /**
   * Synchronized because classLocale and classFormat are shared static state, and NumberFormat
   * instances are not thread-safe.
   */
  public static synchronized String getFormattedCurrency(Locale currencyLocale, Number rate) {
    if (!classLocale.equals(currencyLocale)) { // Rebuild the cached format when the locale changes.
      classFormat = NumberFormat.getCurrencyInstance(currencyLocale);
      classLocale = currencyLocale;
    }

    return classFormat.format(rate);
  }

  public static CurrencySymbolConst getHomeCurrencySymbolConst() {
    List<Currency> currencyList = EVEManagerUtil.getEveManager().getCacheFBData().getList(CacheListTypeConst.CURRENCY);

    return getHomeCurrencySymbolConst(currencyList);
  }

  public static CurrencySymbolConst getHomeCurrencySymbolConst(List<Currency> currencyList) {
    Currency homeCurrency = getHomeCurrency(currencyList);

    if (homeCurrency == null) {
      return CurrencySymbolConst.UNITED_STATES;
    }

    return homeCurrency.getSymbolConst();
  }


  public static Currency getHomeCurrency() {
    List<Currency> currencyList = EVEManagerUtil.getEveManager().getCacheFBData().getList(CacheListTypeConst.CURRENCY);

    return getHomeCurrency(currencyList);
  }

  /**
   * Returns the first currency flagged as home, so a duplicate flag is ignored; an empty list or
   * no flag gives null.
   */
  public static Currency getHomeCurrency(List<Currency> currencyList) {
    for (Currency currency : currencyList) {
      if (currency.isHomeCurrency()) {
        return currency;
      }
    }

    return null;
  }

  /**
   * For example, "USD" becomes "(USD)", and a null code becomes "(null)".
   */
  public static String wrapCurrencySummaryCode(String code) {
    return "(" + code + ")";
  }

}
