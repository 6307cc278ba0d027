/*
 * Defines a closed set of typed cache keys, each tied to the MethodConst that loads its list; the
 * private constructor lets only the constants below exist, and each adds itself to a static
 * registry in declaration order so values() can enumerate them. Reads go to the client FBDataCache
 * held by the EVE manager when one exists, and otherwise to ServerCache, except for four location
 * variants that throw on that path. Every search helper scans getList() in order and returns the
 * first match or null. Equality and hashing use only the register method, so a deserialized copy
 * still finds its entry in a map keyed by the constant.
 */
package com.peldatec.common;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.eve.ServerCache;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.general.BiScriptSearch;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.misc.CalCategoryFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.RegisterFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.CustomListSearch;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Indicates a list of FBData that should be kept in the local cache on a
 * client.
 */
public class CacheListType<T extends FBData<T>> implements Serializable {
    /**
     * Must stay above the constants: static initializers run in textual order, so if this came
     * later the constructors would call add on a null list and class initialization would fail.
     */
    private static final List<CacheListType<?>> VALUES = new ArrayList<>();

    /**
     * Each constant registers itself when built, so its place in values() follows its place in
     * this file; FBDataCacheImpl.registerList creates one data source per entry, so every constant
     * declared here is loaded on the client at connect.
     */
    public static final CacheListType<AddressFpo> ADDRESS = new CacheListType<>(MethodConst.LIST_ADDRESS);

    public static final CacheListType<AccountFBData> AS_ACCOUNT = new CacheListType<>(MethodConst.GET_ACCOUNTING_ASACCOUNT_LIST);

    public static final CacheListType<BiScriptSearch> BI_SCRIPT = new CacheListType<>(MethodConst.LIST_BI_SCRIPT);

    public static final CacheListType<BOMCache> BOM = new CacheListType<>(MethodConst.LIST_BOM);

    public static final CacheListType<CalCategoryFpo> CALENDAR_CATEGORY = new CacheListType<>(MethodConst.LIST_CALENDAR_CATEGORY);

    public static final CacheListType<CarrierSearch> CARRIER = new CacheListType<>(MethodConst.LIST_CARRIER);

    public static final CacheListType<CarrierServiceFpo> CARRIER_SERVICE = new CacheListType<>(MethodConst.LIST_CARRIER_SERVICE);

    public static final CacheListType<RegisterFpo> CASH_REGISTER = new CacheListType<>(MethodConst.LIST_REGISTER);

    public static final CacheListType<CountryFpo> COUNTRY = new CacheListType<>(MethodConst.LIST_COUNTRY);

    public static final CacheListType<CurrencyFpo> CURRENCY = new CacheListType<>(MethodConst.LIST_CURRENCY);

    public static final CacheListType<CustomFieldFpo> CUSTOM_FIELD = new CacheListType<>(MethodConst.LIST_CUSTOM_FIELDS);

    public static final CacheListType<CustomListSearch> CUSTOM_FIELD_LIST = new CacheListType<>(MethodConst.LIST_CUSTOM_FIELD_LIST);

    public static final CacheListType<CustomerSearchImpl> CUSTOMER = new CacheListType<>(MethodConst.LIST_CUSTOMERS);

    public static final CacheListType<AccountGroupFpo> CUSTOMER_GROUP = new CacheListType<>(MethodConst.GET_CUSTOMER_GROUP_LIST);

    public static final CacheListType<DiscountFpo> DISCOUNT = new CacheListType<>(MethodConst.LIST_DISCOUNT);

    public static final CacheListType<FobPointFpo> FOB_POINT = new CacheListType<>(MethodConst.LIST_FOB_POINT);

    /**
     * Shares its element type with LOCATION_INCLUDE_READ_ONLY but uses a different method, so the
     * two are separate keys holding separate lists.
     */
    public static final CacheListType<LocationSearch> LOCATION = new CacheListType<>(MethodConst.LIST_OF_LOCATIONS);

    /**
     * Location CacheListType that includes read only locations.
     * This is only available to the client cache.
     */
    public static final CacheListType<LocationSearch> LOCATION_INCLUDE_READ_ONLY = new CacheListType<>(
            MethodConst.LIST_OF_LOCATIONS_INCLUDE_READ_ONLY);

    /**
     * Location Group CacheListType.  This is only available to the client cache.
     */
    public static final CacheListType<LocationGroup> LOCATION_GROUP = new CacheListType<>(MethodConst.LIST_USER_LOCATION_GROUP);

    /**
     * Location Group CacheListType for the entire list of location groups.
     * This is only available to the client cache.
     */
    public static final CacheListType<LocationGroup> LOCATION_GROUP_ALL = new CacheListType<>(MethodConst.LIST_ENTIRE_LOCATION_GROUP);

    /**
     * Location Group CacheListType that includes read only lists.
     * This is only available to the client cache.
     */
    public static final CacheListType<LocationGroup> LOCATION_GROUP_INCLUDE_READ_ONLY = new CacheListType<>(
            MethodConst.LIST_USER_LOCATION_GROUP_INCLUDE_READ_ONLY);

    public static final CacheListType<PartSearchImpl> PART = new CacheListType<>(MethodConst.LIST_PARTS);

    public static final CacheListType<PaymentTermsFpo> PAYMENT_TERM = new CacheListType<>(MethodConst.LIST_PAYMENT_TERMS);

    public static final CacheListType<ProductSearchImpl> PRODUCT = new CacheListType<>(MethodConst.LIST_PRODUCTS);

    public static final CacheListType<QBClassSearch> QB_CLASS = new CacheListType<>(MethodConst.GET_QBCLASS_LIST);

    public static final CacheListType<ShipTermFpo> SHIPPING_TERMS = new CacheListType<>(MethodConst.LIST_SHIP_TERMS);

    public static final CacheListType<StateFpo> STATE = new CacheListType<>(MethodConst.LIST_STATES);

    public static final CacheListType<TaxRateSearch> TAX = new CacheListType<>(MethodConst.GET_LIST_TAX_RATE);

    public static final CacheListType<SysUserFpo> USER = new CacheListType<>(MethodConst.USER_LIST_USER);

    public static final CacheListType<UomConversionFpo> UOM_CONVERSION = new CacheListType<>(MethodConst.LIST_UOM_CONVERSION);

    public static final CacheListType<UomFpo> UOM = new CacheListType<>(MethodConst.LIST_UOM);

    public static final CacheListType<VendorSearch> VENDOR = new CacheListType<>(MethodConst.LIST_VENDORS);

    // Method used to load the list into the cache
    private MethodConst registerMethod;

    /**
     * Constructor
     * The location and location group variants are for use on the client cache only and
     * should not access the server cache directly.
     *
     * @param register method to retrieve the data to store in the cache
     */
    private CacheListType(MethodConst register) {
        // The key's identity for equals and hashCode; it has no setter, so hashing stays stable
        // while the instance sits in a map.
        registerMethod = register;
        // Registration happens inside the constructor, so deserializing an instance, which skips
        // constructors, never adds a duplicate to VALUES.
        VALUES.add(this);
    }

    public MethodConst getRegisterMethod() {
        return registerMethod;
    }

    /**
     * Retrieves the list stored in the respective cache on the client
     * or server cache based on if the client cache is available.
     */
    public List<T> getList() {
        // A non-null EVE manager marks the client side; that cache returns an empty list for a key
        // that was never registered or set, rather than null.
        if (EVEManagerUtil.getEveManager() != null) {
            return EVEManagerUtil.getEveManager().getCacheFBData().getList(this);
        }
        else if (this != LOCATION_GROUP && this != LOCATION_GROUP_ALL
                && this != LOCATION_GROUP_INCLUDE_READ_ONLY && this != LOCATION_INCLUDE_READ_ONLY) {
            // Reached only with no EVE manager; the four client-only location constants are
            // excluded by identity, so only they fall through to the exception below.
            return ServerCache.getCacheList(this);
        }
        else {
            // LOCATION_GROUP, LOCATION_GROUP_ALL, LOCATION_GROUP_INCLUDE_READ_ONLY and
            // LOCATION_INCLUDE_READ_ONLY end up here when called without an EVE manager.
            throw new UnsupportedOperationException("Location group cache is not available on the server.");
        }
    }

    public T getFbData(int id) {
        if (EVEManagerUtil.getEveManager() != null) {
            // On the client this yields null both when the id is absent and when the list was
            // never loaded.
            return EVEManagerUtil.getEveManager().getCacheFBData().getData(this, id);
        }
        else if (this != LOCATION_GROUP && this != LOCATION_GROUP_ALL
                && this != LOCATION_GROUP_INCLUDE_READ_ONLY && this != LOCATION_INCLUDE_READ_ONLY) {
            return ServerCache.getCacheObject(this, id);
        }
        else {
            throw new UnsupportedOperationException("Location group cache is not available on the server.");
        }
    }

    public Optional<T> tryGet(int id) {
        // Folds both null cases from getFbData into an empty Optional, so callers cannot tell a
        // missing id from an unloaded list.
        return Optional.ofNullable(getFbData(id));
    }

    public T getByProperty(Function<T, Boolean> property) {
        // Matches the function's result against true with Objects.equals, so a result of false or
        // null both count as no match.
        return getByProperty(true, property);
    }

    public <U> T getByProperty(U u, Function<T, U> property) {
        // Objects.equals accepts null on either side, so passing u as null returns the first
        // element whose property value is null.
        return getByProperty(u, property, Objects::equals);
    }

    public T getByPropertyIgnoreCase(String s, Function<T, String> property) {
        // The property value is the receiver of equalsIgnoreCase, so the function must not return
        // null for any element scanned before a match.
        return getByProperty(s, property, String::equalsIgnoreCase);
    }

    /**
     * The property value is passed first and u second; each call fetches the list again and scans
     * it linearly, so with 500 parts and no match it makes 500 property calls and returns null.
     */
    public <U> T getByProperty(U u, Function<T, U> property, BiPredicate<U, U> equalPredicate) {
        for (T t : getList()) {
            if (equalPredicate.test(property.apply(t), u)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same first-match scan as getByProperty; on an empty list it returns null without testing
     * anything.
     */
    public T getByPredicate(Predicate<T> predicate) {
        for (T t : getList()) {
            if (predicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    public static CacheListType<?>[] values() {
        // Builds a fresh array on each call, in declaration order, so callers may change it
        // without touching the registry.
        return VALUES.toArray(new CacheListType[0]);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same single field.
        return registerMethod.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof CacheListType<?>)) {
            return false;
        }

        return registerMethod.equals(((CacheListType<?>) obj).registerMethod);
    }
}
