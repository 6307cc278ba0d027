/*
 * Manages currency records: saving and deleting them through the repository while keeping the
 * server's currency cache in step, and searching or fetching them in read-only transactions.
 * Static helpers read that cache for case-insensitive lookups by name or code. They also map an
 * ISO currency code to a symbol constant through each constant's locale, and convert a price by an
 * exchange rate.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.Money;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class LogicCurrency extends ImplController {
    @FbTransactional
    public CurrencyFpo saveCurrency(CurrencyFpo currency) {
        // The duplicate-name check runs before any other step, so a clash throws DB_DUPLICATE and
        // nothing is saved or cached.
        if (!getCurrencyRepository().isNameUnique(currency.getId(), currency.getName())) {
            throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.DB_DUPLICATE,
                    new Object[] { "name" });
        }
        attemptAutoMethods(currency);
        // The repository's returned instance is what is cached and returned, so callers should use
        // the return value rather than their argument.
        currency = getCurrencyRepository().save(currency);
        ServerCache.addCacheObject(CacheListType.CURRENCY, currency);
        return currency;
    }

    @FbReadOnlyTransactional
    public List<CurrencyFpo> getSearchList(String nameFilter, String codeFilter, int activeFilter) {
        return getCurrencyRepository().findSearchList(nameFilter, codeFilter, activeFilter);
    }

    @FbTransactional
    public void deleteCurrency(int id) {
        // Dependency checks run before the delete, so a referenced currency throws and both the
        // database and the cache stay untouched.
        checkDependencies(id);
        getCurrencyRepository().delete(id);
        ServerCache.removeCacheObject(CacheListType.CURRENCY, id);
    }

    /**
     * Checks run in the order purchase orders, vendors, customers, sales orders, and only the
     * first dependency found is reported.
     */
    private void checkDependencies(int currencyId) {
        if (getPoRepository().countPoWithCurrency(currencyId) > 0) {
            throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.DB_DEPENDENCIES,
                    new Object[] { "(Purchase Order)" });
        }

        if (getVendorRepository().countVendorWithCurrency(currencyId) > 0) {
            throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.DB_DEPENDENCIES,
                    new Object[] { "(Vendor)" });
        }
        if (getCustomerRepository().countCustomersWithCurrency(currencyId) > 0) {
            throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.DB_DEPENDENCIES,
                    new Object[] { "(Customer)" });
        }
        if (getSoRepository().countOrdersWithCurrency(currencyId) > 0) {
            throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.DB_DEPENDENCIES,
                    new Object[] { "(Sales Order)" });
        }
    }

    @FbReadOnlyTransactional
    public CurrencyFpo findCurrency(int id) {
        return getCurrencyRepository().findById(id);
    }

    @FbReadOnlyTransactional
    public List<CurrencyFpo> getAllCurrencies() {
        return getCurrencyRepository().findAll();
    }

    public static CurrencySymbolConst getCurrencySymbolConstByCode(String currencyCode) {
        // Each constant's ISO code is derived from its locale's currency format and compared
        // case-sensitively. A code such as "usd", null, or one with no matching constant falls
        // back to UNITED_STATES.
        for (CurrencySymbolConst currency : CurrencySymbolConst.values()) {
            String currentCurrencyCode = getLocalesCurrencyCode(currency.getLocale());
            if (currentCurrencyCode.equals(currencyCode)) {
                return currency;
            }
        }
        return CurrencySymbolConst.UNITED_STATES;
    }

    /**
     * Being static synchronized, concurrent calls are serialized on the class lock.
     */
    private synchronized static String getLocalesCurrencyCode(Locale locale) {
        NumberFormat classFormat = NumberFormat.getCurrencyInstance(locale);
        return classFormat.getCurrency().getCurrencyCode();
    }

    public static CurrencyFpo getCurrency(String name) {
        // These lookups read only the cache, so they see a currency once saveCurrency has added it
        // there.
        return CacheListType.CURRENCY.getByPropertyIgnoreCase(name, CurrencyFpo::getName);
    }

    public static CurrencyFpo getCurrencyByCode(String code) {
        return CacheListType.CURRENCY.getByPropertyIgnoreCase(code, CurrencyFpo::getCode);
    }

    public static Money convertToCurrency(Money unitPrice, double currencyRate) {
        // Prices pass through unchanged when the AU property is set or multi-currency is off.
        // Otherwise they are divided by the rate, so 10.00 at rate 2 gives 5.00.
        if (PropertyUtil.isAu() || !PropertyUtil.isMultiCurrency()) {
            return unitPrice;
        }
        return unitPrice.divide(currencyRate);
    }
}
