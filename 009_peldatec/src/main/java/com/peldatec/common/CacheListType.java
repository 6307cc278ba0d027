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
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Typed keys for the cached data lists, each tied to the MethodConst that loads its list. Lookups go to the client
 * cache when an EVEManager is present and to the server cache otherwise.
 */
public class CacheListType<T extends FBData<T>> implements Serializable {

    /**
     * Filled by the private constructor as each constant below is initialized, so values() returns
     * the constants in declaration order. Any static field declared above this list would see it
     * still null while the constants are being created.
     */
    private static final List<CacheListType<?>> VALUES = new ArrayList<>();

    /**
     * Each constant's type argument must match the element type that its MethodConst's list
     * returns. Nothing here checks that, so a mismatch only shows up later as a ClassCastException
     * in the caller.
     */
    public static final CacheListType<AddressFpo> ADDRESS = new CacheListType<>(MethodConst.LIST_ADDRESS);
    public static final CacheListType<AccountFBData> AS_ACCOUNT = new CacheListType<>(MethodConst.GET_ACCOUNTING_ASACCOUNT_LIST);
    public static final CacheListType<BiScriptSearch> BI_SCRIPT = new CacheListType<>(MethodConst.LIST_BI_SCRIPT);
    public static final CacheListType<BOMCache> BOM = new CacheListType<>(MethodConst.LIST_BOM);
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
    public static final CacheListType<LocationSearch> LOCATION = new CacheListType<>(MethodConst.LIST_OF_LOCATIONS);
    /**
     * LOCATION_GROUP and LOCATION_GROUP_ALL share the LocationGroup element type but use different
     * load methods. They stay distinct keys because equality and hashing go by the method, not by
     * the type.
     */
    public static final CacheListType<LocationGroup> LOCATION_GROUP = new CacheListType<>(MethodConst.LIST_USER_LOCATION_GROUP);
    public static final CacheListType<LocationGroup> LOCATION_GROUP_ALL = new CacheListType<>(MethodConst.LIST_ENTIRE_LOCATION_GROUP);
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

    /**
     * This is the sole identity of the key, used by equals and hashCode. Two constants given the
     * same MethodConst would be equal and would collide in any map keyed by them.
     */
    private MethodConst registerMethod;

    /**
     * Private, so the static constants above are the only instances. Registering in VALUES happens
     * here, so a constant added to the list shows up in values() with no further change.
     */
    private CacheListType(MethodConst registerMethod) {
        this.registerMethod = registerMethod;
        CacheListType.VALUES.add(this);
    }

    public MethodConst getRegisterMethod() {
        return registerMethod;
    }

    /**
     * Gets the cached list for this type.
     *
     * @return A list of the provided CacheListType.
     * @throws UnsupportedOperationException When used on the server for a LOCATION_GROUP or LOCATION_GROUP_ALL cache
     * list.
     */
    public List<T> getList() {
        // A non-null EVEManager means the code is running on the client, so the client-side cache
        // answers. Otherwise the lookup falls through to the server cache.
        if (EVEManagerUtil.getEveManager() != null) {
            return EVEManagerUtil.getEveManager().getCacheFBData().getList(this);
        }
        // The server cache holds no location group lists, so these two keys fail fast rather than
        // reaching ServerCache.
        if (this == LOCATION_GROUP || this == LOCATION_GROUP_ALL) {
            throw new UnsupportedOperationException("Location group cache is not available on the server.");
        }
        return ServerCache.getCacheList(this);
    }

    /**
     * Gets a cached element of this type by id.
     *
     * @param id The id for which to look.
     * @return A provided CacheListType with the provided id.
     * @throws UnsupportedOperationException When used on the server for a LOCATION_GROUP or LOCATION_GROUP_ALL cache
     * list.
     */
    public T getFbData(int id) {
        // This uses the same client or server choice as getList, so an id lookup and a list lookup
        // always read from the same cache.
        if (EVEManagerUtil.getEveManager() != null) {
            return EVEManagerUtil.getEveManager().getCacheFBData().getData(this, id);
        }
        if (this == LOCATION_GROUP || this == LOCATION_GROUP_ALL) {
            throw new UnsupportedOperationException("Location group cache is not available on the server.");
        }
        return ServerCache.getCacheObject(this, id);
    }

    /**
     * Finds the first cached element for which the function returns true.
     *
     * @param predicate The function with which to test each element.
     * @return The first element that passes the test, else null if no element passes the test.
     * @throws UnsupportedOperationException When used on the server for a LOCATION_GROUP or LOCATION_GROUP_ALL cache
     * list.
     */
    public T getByProperty(Function<T, Boolean> predicate) {
        // Passes true as the value with Objects::equals. An element matches only when the function
        // returns Boolean.TRUE, so a null result counts as no match.
        return getByProperty(true, predicate);
    }

    /**
     * Finds the first cached element whose property equals the value.
     *
     * @param value    The value to test.
     * @param function The property on which to test.
     * @param <U>      The type of the value.
     * @return The first element that passes the test, else null if no element passes the test.
     * @throws UnsupportedOperationException When used on the server for a LOCATION_GROUP or LOCATION_GROUP_ALL cache
     * list.
     */
    public <U> T getByProperty(U value, Function<T, U> function) {
        return getByProperty(value, function, Objects::equals);
    }

    /**
     * Finds the first cached element whose property equals the name, ignoring case.
     *
     * @param name     The name for which to search.
     * @param function The property on which to test.
     * @return The first element that matches the provided name.
     * @throws UnsupportedOperationException When used on the server for a LOCATION_GROUP or LOCATION_GROUP_ALL cache
     * list.
     */
    public T getByPropertyIgnoreCase(String name, Function<T, String> function) {
        // The cached property is the receiver of equalsIgnoreCase. An element whose property is
        // null throws NullPointerException rather than being skipped, while a null name simply
        // matches nothing.
        return getByProperty(name, function, String::equalsIgnoreCase);
    }

    /**
     * Finds the first cached element whose property matches the value according to the predicate.
     *
     * @param value     The value to test.
     * @param function  The property on which to test.
     * @param predicate The predicate used to test the property value.
     * @param <U>       The type of the value.
     * @return The first element that passes the test, else null if no element passes the test.
     * @throws UnsupportedOperationException When used on the server for a LOCATION_GROUP or LOCATION_GROUP_ALL cache
     * list.
     */
    public <U> T getByProperty(U value, Function<T, U> function, BiPredicate<U, U> predicate) {
        // This is a linear scan of the whole list on every call, returning the first match in list
        // order. When several elements match, which one is returned depends on the cache's
        // ordering.
        for (T item : getList()) {
            // The element's property goes first and the search value second. Asymmetric predicates
            // such as equalsIgnoreCase rely on that order.
            if (predicate.test(function.apply(item), value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds the first cached element that passes the predicate.
     *
     * @param predicate The predicate used to test the property value.
     * @return The first element that passes the test, else null if no element passes the test.
     * @throws UnsupportedOperationException When used on the server for a LOCATION_GROUP or LOCATION_GROUP_ALL cache
     * list.
     */
    public T getByPredicate(Predicate<T> predicate) {
        for (T item : getList()) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns an array of this class's constants in the order declared.
     *
     * @return An array containing the constants of this type with the wildcard ?. The array's element type is
     * CacheListType rather than ?.
     */
    public static CacheListType<?>[] values() {
        // The result is a fresh array on each call, so callers may change it without touching
        // VALUES.
        return VALUES.toArray(new CacheListType[0]);
    }

    @Override
    public int hashCode() {
        return registerMethod.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CacheListType)) {
            return false;
        }
        // The raw cast is enough because identity rests only on registerMethod. Keys with
        // different type arguments but the same method compare equal.
        return registerMethod.equals(((CacheListType) obj).registerMethod);
    }
}
