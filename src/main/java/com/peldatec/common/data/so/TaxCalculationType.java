/*
 * Chooses how tax is calculated from the region, whether QuickBooks is integrated, a rounding
 * system property and the multi-currency flag.
 */
package com.peldatec.common.data.so;

import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyUtil;

public enum TaxCalculationType {
    AU_RECKON,
    AU_OTHER,
    CA_OR_INTERNATIONAL,
    US_MULTI_CURRENCY,
    SINGLE_CURRENCY,
    CA_QUICKBOOKS_DESKTOP;

    public static TaxCalculationType getCalculationType(boolean isMultiCurrency) {
        // Checked first, so it wins even when isMultiCurrency is false; otherwise single currency
        // overrides every region, and for example an AU multi-currency setup with QuickBooks
        // integrated yields AU_RECKON.
        if (PropertyUtil.isCaOrInternational() && AccountingTypeConst.QUICK_BOOKS.isIntegrated()
                && SystemPropertyConst.ACCOUNTING_MATCH_QBD_ROUNDING.getBoolean()) {
            return TaxCalculationType.CA_QUICKBOOKS_DESKTOP;
        } else if (!isMultiCurrency) {
            return SINGLE_CURRENCY;
        } else if (PropertyUtil.isAu()) {
            return AccountingTypeConst.QUICK_BOOKS.isIntegrated() ? AU_RECKON : AU_OTHER;
        } else if (PropertyUtil.isCaOrInternational()) {
            return CA_OR_INTERNATIONAL;
        } else {
            return US_MULTI_CURRENCY;
        }
    }
}
