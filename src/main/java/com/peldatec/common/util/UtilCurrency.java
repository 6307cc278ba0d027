/*
 * Provides static currency helpers. It formats amounts through one cached NumberFormat and finds
 * the home currency in the currency cache, falling back to the dollar currency. It converts money
 * to and from the home currency by an exchange rate and wraps money with the locale of a given
 * currency. Multi-currency checks combine a global property with an id comparison against the home
 * currency.
 */
package com.peldatec.common.util;

import com.peldatec.common.CacheListType;
import com.peldatec.util.LocalizedMoney;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;
import com.dortevia.util.PropertyUtil;

import java.text.NumberFormat;
import java.util.Locale;

public class UtilCurrency
{

   /**
    * This locale and formatter pair is shared by all callers and starts as US.
    * getFormattedCurrency replaces it only when a different locale arrives, under the class lock
    * so the two stay matched.
    */
   static private Locale classLocale;
   static private NumberFormat classFormat;

   static
   {
      classLocale = Locale.US;
      classFormat = NumberFormat.getCurrencyInstance(classLocale);
   }

   private UtilCurrency()
   {
      super();
   }

   public static synchronized String getFormattedCurrency(final Locale locale, final Number value)
   {
      if (!classLocale.equals(locale))
      {
         classFormat = NumberFormat.getCurrencyInstance(locale);
         classLocale = locale;
      }

      return classFormat.format(value);
   }

   public static CurrencySymbolConst getHomeCurrencySymbolConst()
   {

      CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();

      if (homeCurrency == null)
      {
         return CurrencySymbolConst.UNITED_STATES;
      }

      return homeCurrency.getSymbolConst();

   }

   public static CurrencyFpo getHomeCurrency()
   {
      CurrencyFpo currencyFpo = CacheListType.CURRENCY.getByProperty(CurrencyFpo::isHomeCurrency);

      if (currencyFpo != null)
      {
         return currencyFpo;
      }

      return CurrencyFpo.getCurrencyDollar();
   }

   public static String wrapCurrencySummaryCode(final String currencyCode)
   {
      return "(" + currencyCode + ")";
   }

   public static Money convertToHomeCurrency(final Money money, final Quantity exchangeRate)
   {
      // Multiplies by the rate, so 10.00 at rate 1.25 gives 12.50 in home currency.
      return money.multiply(exchangeRate);
   }

   public static Money convertToHomeCurrency(final Money money, final double exchangeRate)
   {
      return money.multiply(exchangeRate);
   }

   public static Money convertFromHomeCurrency(final Money money, final Quantity exchangeRate)
   {
      // This is the inverse of convertToHomeCurrency: dividing 12.50 by rate 1.25 gives back
      // 10.00.
      return money.divide(exchangeRate);
   }

   public static Money convertFromHomeCurrency(final Money money, final double exchangeRate)
   {
      return money.divide(exchangeRate);
   }

   public static LocalizedMoney localize(final Money money, final int currencyId)
   {

      CurrencyFpo currencyFpo = CacheListType.CURRENCY.getFbData(currencyId);

      // An id missing from the cache falls back to the home currency's locale instead of failing.
      if (currencyFpo == null)
      {
         currencyFpo = getHomeCurrency();
      }

      final Locale locale = currencyFpo.getSymbolConst().getLocale();

      return new LocalizedMoney(money, locale);
   }

   public static boolean isMultiCurrency(final CurrencyFpo currencyFpo)
   {
      // True only when multi-currency is enabled, the currency is non-null, and its id differs
      // from the home currency's id.
      return UtilCurrency.isMultiCurrency() && currencyFpo != null && currencyFpo.getId() != UtilCurrency.getHomeCurrency().getId();
   }

   public static boolean isMultiCurrency()
   {
      return PropertyUtil.isMultiCurrency();
   }

}
