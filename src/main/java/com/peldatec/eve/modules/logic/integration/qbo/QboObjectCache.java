/*
 * Holds one map per kind of QuickBooks Online entity, from local numeric id to the cached name,
 * remote id and sync token, and hands entries out as fresh ReferenceType objects. Callers fill a
 * kind with its addAll method and then read single entries. The reference getters return null for
 * an id that was never added. Every instance method is synchronized on the cache. Every map is a
 * ConcurrentHashMap, so a null id, key or value passed in throws NullPointerException.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.ReferenceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QboObjectCache {
    /**
     * Local id to cached entry; each map is touched only through its own add and get pair.
     */
    private Map<Integer, CacheObject> classMap;
    private Map<Integer, CacheObject> customerMap;
    private Map<Integer, CacheObject> currencyMap;
    private Map<Integer, CacheObject> partItemMap;
    private Map<Integer, CacheObject> paymentTermMap;
    private Map<Integer, CacheObject> paymentMethodMap;
    private Map<Integer, CacheObject> productItemMap;
    private Map<Integer, CacheObject> taxCodeMap;
    private Map<Integer, CacheObject> vendorMap;

    public QboObjectCache() {
        this.classMap = new ConcurrentHashMap<>();
        this.customerMap = new ConcurrentHashMap<>();
        this.currencyMap = new ConcurrentHashMap<>();
        this.partItemMap = new ConcurrentHashMap<>();
        this.paymentTermMap = new ConcurrentHashMap<>();
        this.paymentMethodMap = new ConcurrentHashMap<>();
        this.productItemMap = new ConcurrentHashMap<>();
        this.taxCodeMap = new ConcurrentHashMap<>();
        this.vendorMap = new ConcurrentHashMap<>();
    }

    public synchronized void addAllClasses(Map<Integer, CacheObject> mapToCache){
        // putAll merges: ids already present are overwritten and the others are kept, so repeated
        // calls accumulate entries.
        this.classMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getClass(Integer fishbowlId){
    	// A new ReferenceType is made on every call, so callers can change it without touching the
    	// cache.
    	return getReferenceType(this.classMap.get(fishbowlId));
    }

    public synchronized void addAllCurrencies(Map<Integer, CacheObject> mapToCache){
        this.currencyMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getCurrency(Integer fishbowlId){
        return getReferenceType(this.currencyMap.get(fishbowlId));
    }

    public synchronized void addAllCustomers(Map<Integer, CacheObject> mapToCache){
        this.customerMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getCustomer(Integer fishbowlId){
        return getReferenceType(this.customerMap.get(fishbowlId));
    }

    public synchronized String getCustomerSyncToken(Integer fishbowlId) {
        // Unlike the reference getters, this has no null guard. An id that was never added makes
        // get return null and the call throws NullPointerException, so only ask for customers
        // already cached.
        return this.customerMap.get(fishbowlId).getSyncToken();
    }

    public synchronized void addAllTaxCode(Map<Integer, CacheObject> mapToCache){
        this.taxCodeMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getTaxCode(Integer fishbowlId){
        return getReferenceType(this.taxCodeMap.get(fishbowlId));
    }

    public synchronized void addAllPaymentTerms(Map<Integer, CacheObject> mapToCache){
        this.paymentTermMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getPaymentTerm(Integer fishbowlId){
        return getReferenceType(this.paymentTermMap.get(fishbowlId));
    }

    public synchronized void addAllProductItems(Map<Integer, CacheObject> mapToCache){
        this.productItemMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getProductItem(Integer fishbowlId){
        return getReferenceType(this.productItemMap.get(fishbowlId));
    }

    public synchronized void addAllVendors(Map<Integer, CacheObject> mapToCache){
        this.vendorMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getVendor(Integer fishbowlId){
        return getReferenceType(this.vendorMap.get(fishbowlId));
    }

    public synchronized String getVendorSyncToken(Integer fishbowlId) {
        // Same rule as getCustomerSyncToken: the vendor id must already be cached.
        return this.vendorMap.get(fishbowlId).getSyncToken();
    }

    public synchronized void addAllPartItems(Map<Integer, CacheObject> mapToCache){
        this.partItemMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getPartItem(Integer fishbowlId){
        return getReferenceType(this.partItemMap.get(fishbowlId));
    }

    public synchronized void addAllPaymentMethods(Map<Integer, CacheObject> mapToCache){
        this.paymentMethodMap.putAll(mapToCache);
    }

    public synchronized ReferenceType getPaymentMethod(Integer fishbowlId){
        return getReferenceType(this.paymentMethodMap.get(fishbowlId));
    }

    /**
     * Static, so its synchronized locks the class rather than the instance; it reads only its
     * argument.
     */
    public static synchronized ReferenceType getReferenceType(CacheObject cacheObject) {
        if (cacheObject == null) {
            return null;
        }
        ReferenceType referenceType = new ReferenceType();
        // Copies only the value and name, leaving the sync token in the cache. An entry built from
        // a name alone gives a reference whose value is null.
        referenceType.setValue(cacheObject.getValue());
        referenceType.setName(cacheObject.getName());
        return referenceType;
    }


    /**
     * One cached entity: value holds the remote id, name the matched name, and syncToken the
     * remote entity's sync token.
     */
    public static class CacheObject {
        private String value;
        private String name;
        private String syncToken;

        /**
         * Name-only form, used by the builders before the remote entity is known; value and
         * syncToken start null.
         */
        public CacheObject(String name) {
            this.name = name;
        }

        /**
         * Copies the id and sync token from a fetched entity; the name is passed in separately
         * rather than read from the entity.
         */
        public CacheObject(IntuitEntity entity, String name) {
            this.value = entity.getId();
            this.syncToken = entity.getSyncToken();
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSyncToken() {
            return syncToken;
        }

        public void setSyncToken(String syncToken) {
            this.syncToken = syncToken;
        }
    }
}
