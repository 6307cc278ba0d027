/*
 * Gathers three CacheListType values as static constants. The class has no state and cannot be
 * instantiated.
 */
package com.dortevia.sdk.constants;

import com.peldatec.common.CacheListType;

/**
 * The cached lists that setup screens refresh by name. Each is the list of CacheListType of the
 * same name. They are declared without their element type because callers read them through the
 * client's own views of the cached objects (e.g. a list of Currency for CURRENCY).
 */
@SuppressWarnings("rawtypes")
public final class CacheListTypeConst {

    public static final CacheListType CURRENCY = CacheListType.CURRENCY;

    public static final CacheListType FOB_POINT = CacheListType.FOB_POINT;

    public static final CacheListType PAYMENT_TERM = CacheListType.PAYMENT_TERM;

    /**
     * The private constructor keeps the class a holder of constants only, with no instances.
     */
    private CacheListTypeConst() {
    }
}
