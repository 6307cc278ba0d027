/*
 * Keeps in-memory lookup lists and maps of accounting reference data for callers to fill and read:
 * classes, payment methods, terms, salesmen, tax references, ship methods, vendors, currencies,
 * customers, accounts and units of measure. The constructor calls reset, so every collection
 * exists and is empty from the start. The getters hand out the live collections, so callers
 * populate the cache by adding to them directly.
 */
package com.peldatec.common.data.accounting;

import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.misc.UomFpo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBCache {
    private List<String> cachedClass;

    private List<String> cachedPaymentMethod;

    private List<String> cachedPaymentTerm;

    private List<String> cachedSalesman;

    private List<String> cachedSalesTaxRef;

    private List<String> cachedShipMethod;

    private List<String> cachedVendor;

    private List<String> cachedCurrencies;

    private Map<Integer, String> cachedCustomerMap;
    
    private Map<String, String> cachedAccountMap;

    /**
     * Keyed by Integer and holding account objects, unlike cachedAccountMap, which maps strings to
     * strings.
     */
    private Map<Integer, AsAccountFpo> accountMap;

    private Map<String, UomFpo> cachedUomMap;

    public QBCache() {
        reset();
    }

    /**
     * Replaces each collection with a new empty one instead of clearing it. A list or map that a
     * caller got before reset keeps its old contents and is no longer part of the cache, so
     * callers must fetch the collections again after a reset.
     */
    public void reset() {
        cachedClass = new ArrayList<>();
        cachedPaymentMethod = new ArrayList<>();
        cachedPaymentTerm = new ArrayList<>();
        cachedSalesman = new ArrayList<>();
        cachedSalesTaxRef = new ArrayList<>();
        cachedShipMethod = new ArrayList<>();
        cachedVendor = new ArrayList<>();
        cachedCurrencies = new ArrayList<>();
        cachedCustomerMap = new HashMap<>();
        cachedAccountMap = new HashMap<>();
        accountMap = new HashMap<>();
        cachedUomMap = new HashMap<>();
    }
    
    public List<String> getCachedClass() {
        return cachedClass;
    }
    
    public List<String> getCachedPaymentMethod() {
        return cachedPaymentMethod;
    }

    
    public List<String> getCachedPaymentTerm() {
        return cachedPaymentTerm;
    }

    
    public List<String> getCachedSalesman() {
        return cachedSalesman;
    }

    public List<String> getCachedSalesTaxRef() {
        return cachedSalesTaxRef;
    }

    
    public List<String> getCachedShipMethod() {
        return cachedShipMethod;
    }

    
    public List<String> getCachedVendor() {
        return cachedVendor;
    }

    
    public List<String> getCachedCurrencies() {
        return cachedCurrencies;
    }

    
    public Map<Integer, String> getCachedCustomerMap() {
        return cachedCustomerMap;
    }

    
    public Map<String, String> getCachedAccountMap() {
        return cachedAccountMap;
    }
    
    
    public Map<Integer, AsAccountFpo> getAccountMap() {
        return accountMap;
    }

    
    public Map<String, UomFpo> getCachedUomMap() {
        return cachedUomMap;
    }
    
}
