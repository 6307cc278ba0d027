/*
 * Keeps in-memory caches of database records per table, so repeated lookups of the same id, name
 * or key reach the database only once per CachedLookup instance. The constructor builds one
 * MapAndManager per table, pairing a table manager built on the shared DBManager with an empty
 * HashMap. Each getter takes its pair from masterMap and answers from the map when the key is
 * present. Otherwise it calls the manager's finder, stores the result and returns it. Entries live
 * until reset() empties every map, so callers that change rows behind this cache must call reset()
 * or the getTag refresh form to see new data.
 */
package com.peldatec.common.data.util;

import com.peldatec.common.tables.Account.AccountManager;
import com.peldatec.common.tables.Account.AccountRecord;
import com.peldatec.common.tables.accountgroup.AccountGroupManager;
import com.peldatec.common.tables.accountgroup.AccountGroupRecord;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.customerstatus.CustomerStatusManager;
import com.peldatec.common.tables.customerstatus.CustomerStatusRecord;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.parttracking.PartTrackingManager;
import com.peldatec.common.tables.parttracking.PartTrackingRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.pricingrule.PricingRuleManager;
import com.peldatec.common.tables.pricingrule.PricingRuleRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.producttree.ProductTreeManager;
import com.peldatec.common.tables.producttree.ProductTreeRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.shipterms.ShipTermsManager;
import com.peldatec.common.tables.shipterms.ShipTermsRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.common.tables.vendorstatus.VendorStatusManager;
import com.peldatec.common.tables.vendorstatus.VendorStatusRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.woitem.WOItemManager;
import com.peldatec.common.tables.woitem.WOItemRecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

/**
 * The caches are plain HashMaps, and no method locks around its check-then-store sequence, so an
 * instance shared between threads needs outside coordination. Records are handed out by reference:
 * a caller that edits a returned record changes what every later call on this instance returns for
 * that key.
 */
public class CachedLookup {

    /**
     * Maps a table key to its cache and manager. Most keys are the Integer RECORD_TYPE values of
     * the record classes; the two String keys give payment terms and tax rates a second,
     * name-keyed cache beside their id-keyed one. Because put replaces an existing entry, two
     * constants with equal values end up sharing one entry, the one registered last.
     */
    private HashMap<Serializable, MapAndManager> masterMap = new HashMap<Serializable, MapAndManager>();
    private static final Integer UOM_KEY = UOMRecord.RECORD_TYPE;
    private static final Integer CUSTOMER_KEY = CustomerRecord.RECORD_TYPE;
    private static final Integer CUSTOMER_STATUS_KEY = CustomerStatusRecord.RECORD_TYPE;
    private static final Integer VENDOR_KEY = VendorRecord.RECORD_TYPE;
    private static final Integer VENDOR_STATUS_KEY = VendorStatusRecord.RECORD_TYPE;
    private static final Integer ACCOUNT_KEY = AccountRecord.RECORD_TYPE;
    private static final Integer ACCOUNT_GROUP_KEY = AccountGroupRecord.RECORD_TYPE;
    private static final Integer AS_ACCOUNT_KEY = ASAccountRecord.RECORD_TYPE;
    private static final Integer PAYMENT_TERMS_KEY = PaymentTermsRecord.RECORD_TYPE;
    private static final Integer PO_KEY = PORecord.RECORD_TYPE;
    private static final Integer PO_ITEM_KEY = POItemRecord.RECORD_TYPE;
    private static final Integer SHIP_KEY = ShipRecord.RECORD_TYPE;
    private static final Integer SHIP_ITEM_KEY = ShipItemRecord.RECORD_TYPE;
    private static final Integer SHIP_TERMS_KEY = ShipTermsRecord.RECORD_TYPE;
    private static final Integer SO_KEY = SORecord.RECORD_TYPE;
    private static final Integer SO_ITEM_KEY = SOItemRecord.RECORD_TYPE;
    private static final Integer WO_KEY = WORecord.RECORD_TYPE;
    private static final Integer WO_ITEM_KEY = WOItemRecord.RECORD_TYPE;
    private static final Integer PART_KEY = PartRecord.RECORD_TYPE;
    private static final Integer PART_TRACKING_KEY = PartTrackingRecord.RECORD_TYPE;
    private static final Integer PRODUCT_KEY = ProductRecord.RECORD_TYPE;
    private static final Integer PRODUCT_TREE_KEY = ProductTreeRecord.RECORD_TYPE;
    private static final Integer VENDOR_PARTS_KEY = VendorPartsRecord.RECORD_TYPE;
    private static final Integer TAG_KEY = TagRecord.RECORD_TYPE;
    private static final Integer CARRIER_KEY = CarrierRecord.RECORD_TYPE;
    private static final Integer QB_CLASS_KEY = QBClassRecord.RECORD_TYPE;
    private static final Integer LOCATION_KEY = LocationRecord.RECORD_TYPE;
    private static final Integer LOCATION_GROUP_KEY = LocationGroupRecord.RECORD_TYPE;
	private static final Integer PARTCOST_KEY = PartCostRecord.RECORD_TYPE;
	private static final Integer RECEIPT_KEY = ReceiptRecord.RECORD_TYPE;
	private static final Integer RECEIPTITEM_KEY = ReceiptItemRecord.RECORD_TYPE;
	private static final Integer SYSPROPERTIES_KEY = SysPropertiesRecord.RECORD_TYPE;
	/**
	 * Holds the same value as SYSPROPERTIES_KEY, so both constants name one masterMap entry; the
	 * String keys stored by getIntSysProperties all live in that single map.
	 */
	private static final Integer SYSPROPERTIES_BY_KEY_KEY = SysPropertiesRecord.RECORD_TYPE;
	private static final Integer SYSUSER_KEY = SysUserRecord.RECORD_TYPE;
	/**
	 * Equal to SYSUSER_KEY, so getSysUser(int) and getSysUser(String) read and fill one shared
	 * map. An Integer id never equals a String username, so their entries do not overwrite each
	 * other.
	 */
	private static final Integer SYSUSER_BY_USERNAME_KEY = SysUserRecord.RECORD_TYPE;
	private static final Integer TAX_RATE_KEY = TaxRateRecord.RECORD_TYPE;
	private static final Integer PRICING_RULE_KEY = PricingRuleRecord.RECORD_TYPE;
	private static final Integer XO_KEY = XORecord.RECORD_TYPE;
	private static final Integer XO_ITEM_KEY = XOItemRecord.RECORD_TYPE;

	/**
	 * A String key can never equal an Integer RECORD_TYPE key, so these name caches cannot replace
	 * an id cache in masterMap.
	 */
	private static final String PAYMENT_TERMS_BY_NAME_KEY = "PaymentTermsByName";
	private static final String TAX_RATE_BY_NAME_KEY = "TaxRateByName";


    /**
     * Registers every cache with an empty map and its own manager, all built on the same
     * dbManager. No finder is called here; records are fetched only on the first lookup of each
     * key.
     */
    public CachedLookup(DBManager dbManager) {
        masterMap.put( UOM_KEY, new MapAndManager( new UOMManager(dbManager) ) );
        masterMap.put( CUSTOMER_KEY, new MapAndManager( new CustomerManager(dbManager) ) );
        masterMap.put( CUSTOMER_STATUS_KEY, new MapAndManager( new CustomerStatusManager(dbManager) ) );
        masterMap.put( VENDOR_KEY, new MapAndManager( new VendorManager(dbManager) ) );
        masterMap.put( VENDOR_STATUS_KEY, new MapAndManager( new VendorStatusManager(dbManager) ) );
        masterMap.put( ACCOUNT_KEY, new MapAndManager( new AccountManager(dbManager) ) );
        masterMap.put( ACCOUNT_GROUP_KEY, new MapAndManager( new AccountGroupManager(dbManager) ) );
        masterMap.put( AS_ACCOUNT_KEY, new MapAndManager( new ASAccountManager(dbManager) ) );
        masterMap.put( PAYMENT_TERMS_KEY, new MapAndManager( new PaymentTermsManager(dbManager) ) );
        masterMap.put( PO_KEY, new MapAndManager( new POManager(dbManager) ) );
        masterMap.put( PO_ITEM_KEY, new MapAndManager( new POItemManager(dbManager) ) );
        masterMap.put( SHIP_KEY, new MapAndManager( new ShipManager(dbManager) ) );
        masterMap.put( SHIP_ITEM_KEY, new MapAndManager( new ShipItemManager(dbManager) ) );
        masterMap.put( SHIP_TERMS_KEY, new MapAndManager( new ShipTermsManager(dbManager) ) );
        masterMap.put( SO_KEY, new MapAndManager( new SOManager(dbManager) ) );
        masterMap.put( SO_ITEM_KEY, new MapAndManager( new SOItemManager(dbManager) ) );
        masterMap.put( WO_KEY, new MapAndManager( new WOManager(dbManager) ) );
        masterMap.put( WO_ITEM_KEY, new MapAndManager( new WOItemManager(dbManager) ) );
        masterMap.put( PART_KEY, new MapAndManager( new PartManager(dbManager) ) );
        masterMap.put( PART_TRACKING_KEY, new MapAndManager( new PartTrackingManager(dbManager) ) );
        masterMap.put( PRODUCT_KEY, new MapAndManager( new ProductManager(dbManager) ) );
        masterMap.put( PRODUCT_TREE_KEY, new MapAndManager( new ProductTreeManager(dbManager) ) );
        masterMap.put( VENDOR_PARTS_KEY, new MapAndManager (new VendorPartsManager(dbManager) ) );
        masterMap.put( TAG_KEY, new MapAndManager (new TagManager(dbManager) ) );
        masterMap.put( CARRIER_KEY, new MapAndManager (new CarrierManager(dbManager) ) );
        masterMap.put( QB_CLASS_KEY, new MapAndManager (new QBClassManager(dbManager) ) );
        masterMap.put( LOCATION_KEY, new MapAndManager (new LocationManager(dbManager) ) );
        masterMap.put( LOCATION_GROUP_KEY, new MapAndManager( new LocationGroupManager(dbManager) ) );
        masterMap.put( PARTCOST_KEY, new MapAndManager( new PartCostManager(dbManager) ) );
        masterMap.put( RECEIPT_KEY, new MapAndManager( new ReceiptManager(dbManager) ) );
        masterMap.put( RECEIPTITEM_KEY, new MapAndManager( new ReceiptItemManager(dbManager) ) );
        // The next put uses an equal key and replaces this entry, so only the manager created on
        // that next line is ever used for system properties.
        masterMap.put( SYSPROPERTIES_KEY, new MapAndManager( new SysPropertiesManager(dbManager) ) );
        masterMap.put( SYSPROPERTIES_BY_KEY_KEY, new MapAndManager( new SysPropertiesManager(dbManager) ) );
        // Replaced by the next put for the same reason as the system-properties pair above; the
        // username and id lookups share the manager registered there.
        masterMap.put( SYSUSER_KEY, new MapAndManager( new SysUserManager(dbManager) ) );
        masterMap.put( SYSUSER_BY_USERNAME_KEY, new MapAndManager( new SysUserManager(dbManager) ) );
        masterMap.put( TAX_RATE_KEY, new MapAndManager( new TaxRateManager(dbManager) ) );
        masterMap.put( PRICING_RULE_KEY, new MapAndManager( new PricingRuleManager(dbManager) ) );
        masterMap.put( XO_KEY, new MapAndManager( new XOManager(dbManager) ) );
        masterMap.put( XO_ITEM_KEY, new MapAndManager( new XOItemManager(dbManager) ) );

        // The name caches get their own manager and map. One payment term can therefore sit both
        // in the id cache and in this one, each filled by its own query.
        masterMap.put( PAYMENT_TERMS_BY_NAME_KEY, new MapAndManager( new PaymentTermsManager(dbManager) ) );
        masterMap.put( TAX_RATE_BY_NAME_KEY, new MapAndManager( new TaxRateManager(dbManager) ) );
    }

    /**
     * Empties every cache but keeps the managers, so each getter's next call for any key queries
     * again. This also drops cached null results; apart from getTag(id, false), it is the only way
     * shown here to retry a key whose earlier lookup came back empty.
     */
    public void reset() {
        for (MapAndManager mam : masterMap.values()) {
            mam.map.clear();
        }
    }

    /**
     * Shows the pattern every id getter follows. Example: the first getUOM(7) finds no key 7,
     * calls findByID(7), stores the result under Integer 7 and returns it. A second getUOM(7)
     * finds the key and returns that same object with no query.
     */
    public UOMRecord getUOM(int id) throws SQLException {
        MapAndManager mam = masterMap.get(UOM_KEY);
        HashMap map = mam.map;
        // Uses containsKey rather than a null check on get. If findByID returns null, that null is
        // stored too, so later calls return null without another query until reset().
        if (map.containsKey(id)) {
            return (UOMRecord)map.get(id);
        } else {
            // This cast matches the manager registered for UOM_KEY in the constructor; pairing the
            // key with another manager type would make this line throw ClassCastException.
            UOMManager manager = (UOMManager) mam.manager;
            UOMRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Cached by customer id. The returned record is the cached instance itself, so edits to it
     * show up in later getCustomer calls for that id.
     */
    public CustomerRecord getCustomer(int id) throws SQLException {
        MapAndManager mam = masterMap.get(CUSTOMER_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (CustomerRecord)map.get(id);
        } else {
            CustomerManager manager = (CustomerManager) mam.manager;
            CustomerRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    public CustomerStatusRecord getCustomerStatus(int id) throws SQLException {
        MapAndManager mam = masterMap.get(CUSTOMER_STATUS_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (CustomerStatusRecord)map.get(id);
        } else {
            CustomerStatusManager manager = (CustomerStatusManager) mam.manager;
            // If findByID throws, the put below is skipped, so a failed query is not remembered
            // and the next call for this id tries again.
            CustomerStatusRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Same id-keyed read-through as getUOM; the SQLException from the finder reaches the caller
     * unchanged.
     */
    public VendorRecord getVendor(int id) throws SQLException {
        MapAndManager mam = masterMap.get(VENDOR_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (VendorRecord)map.get(id);
        } else {
            VendorManager manager = (VendorManager) mam.manager;
            VendorRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Vendor statuses get a map separate from vendors, so loading a vendor here caches no status
     * record.
     */
    public VendorStatusRecord getVendorStatus(int id) throws SQLException {
        MapAndManager mam = masterMap.get(VENDOR_STATUS_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (VendorStatusRecord)map.get(id);
        } else {
            VendorStatusManager manager = (VendorStatusManager) mam.manager;
            VendorStatusRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Account groups have their own entry keyed by ACCOUNT_GROUP_KEY and are filled only by this
     * method.
     */
    public AccountGroupRecord getAccountGroup(int id) throws SQLException {
        MapAndManager mam = masterMap.get(ACCOUNT_GROUP_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (AccountGroupRecord)map.get(id);
        } else {
            AccountGroupManager manager = (AccountGroupManager) mam.manager;
            AccountGroupRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Read-through by id for AS accounts, following the getUOM pattern.
     */
    public ASAccountRecord getASAccount(int id) throws SQLException {
        MapAndManager mam = masterMap.get(AS_ACCOUNT_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (ASAccountRecord)map.get(id);
        } else {
            ASAccountManager manager = (ASAccountManager) mam.manager;
            ASAccountRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Id cache for payment terms. getPaymentTermByName keeps its own copy keyed by name, and
     * reset() is what clears both.
     */
    public PaymentTermsRecord getPaymentTerms(int id) throws SQLException {
        MapAndManager mam = masterMap.get(PAYMENT_TERMS_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (PaymentTermsRecord)map.get(id);
        } else {
            PaymentTermsManager manager = (PaymentTermsManager) mam.manager;
            PaymentTermsRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Keys the name cache by the exact string, and String keys compare with equals. Example: "Net
     * 30" and "net 30" become two HashMap entries and cost two findByName queries. A record read
     * here is not placed in the getPaymentTerms id cache.
     */
    public PaymentTermsRecord getPaymentTermByName(String paymentTerm) throws SQLException {
        MapAndManager mam = masterMap.get(PAYMENT_TERMS_BY_NAME_KEY);
        HashMap map = mam.map;
        if (map.containsKey(paymentTerm)) {
            return (PaymentTermsRecord)map.get(paymentTerm);
        } else {
            PaymentTermsManager manager = (PaymentTermsManager) mam.manager;
            PaymentTermsRecord record = manager.findByName(paymentTerm);
            map.put(paymentTerm, record);
            return record;
        }
    }

    /**
     * Same name-keyed scheme as getPaymentTermByName, with its own TaxRateManager and map separate
     * from the getTaxRate id cache.
     */
    public TaxRateRecord getTaxRateByName(String taxRate) throws SQLException {
        MapAndManager mam = masterMap.get(TAX_RATE_BY_NAME_KEY);
        HashMap map = mam.map;
        if (map.containsKey(taxRate)) {
            return (TaxRateRecord) map.get(taxRate);
        } else {
            TaxRateManager manager = (TaxRateManager) mam.manager;
            TaxRateRecord record = manager.findByName(taxRate);
            map.put(taxRate, record);
            return record;
        }
    }

    public TaxRateRecord getTaxRate(int id) throws SQLException {
        MapAndManager mam = masterMap.get(TAX_RATE_KEY);
        // mam is a raw MapAndManager, so this typed declaration is an unchecked assignment. It
        // behaves the same as the raw HashMap the other getters use.
        HashMap<Integer, BaseRecord> map = mam.map;
        if (map.containsKey(id)) {
            return (TaxRateRecord) map.get(id);
        } else {
            TaxRateManager manager = (TaxRateManager) mam.manager;
            TaxRateRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Pricing rules are cached by id only; no other lookup form exists for them here.
     */
    public PricingRuleRecord getPricingRule(int id) throws SQLException {
        MapAndManager mam = masterMap.get(PRICING_RULE_KEY);
        HashMap<Integer, BaseRecord> map = mam.map;
        if (map.containsKey(id)) {
            return (PricingRuleRecord) map.get(id);
        } else {
            PricingRuleManager manager = (PricingRuleManager) mam.manager;
            PricingRuleRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }


    /**
     * Fills the PO_KEY map that getPOList bypasses; calling getPOList neither refreshes nor adds
     * to these cached orders.
     */
    public PORecord getPO(int id) throws SQLException {
        MapAndManager mam = masterMap.get(PO_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (PORecord)map.get(id);
        } else {
            POManager manager = (POManager) mam.manager;
            PORecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Receipts and their items are cached separately; loading a receipt here puts none of its
     * items into the RECEIPTITEM_KEY map.
     */
    public ReceiptRecord getReceipt(int id) throws SQLException {
        MapAndManager mam = masterMap.get(RECEIPT_KEY);
        HashMap<Integer, BaseRecord> map = mam.map;
        if (map.containsKey(id)) {
            return (ReceiptRecord)map.get(id);
        } else {
            ReceiptManager manager = (ReceiptManager) mam.manager;
            ReceiptRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Filled only by direct item lookups; see getReceipt.
     */
    public ReceiptItemRecord getReceiptItem(int id) throws SQLException {
        MapAndManager mam = masterMap.get(RECEIPTITEM_KEY);
        HashMap<Integer, BaseRecord> map = mam.map;
        if (map.containsKey(id)) {
            return (ReceiptItemRecord)map.get(id);
        } else {
            ReceiptItemManager manager = (ReceiptItemManager) mam.manager;
            ReceiptItemRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Always runs findAll and returns the full list of POs, whatever getPO has cached. That result
     * is not stored.
     */
    public Collection getPOList() throws SQLException {
        MapAndManager mam = masterMap.get(PO_KEY);
        HashMap map = mam.map;
        Collection poList = null;
        if (poList == null || poList.isEmpty()) {
            POManager manager = (POManager) mam.manager;
            // Uses the same POManager instance as getPO. Nothing here places the returned records
            // into the getPO cache.
            poList = manager.findAll();
        }
        return poList;
    }

    /**
     * Same rule as getPOList: it always runs findAll and returns the full list of sales orders.
     * The findAll result is not cached.
     */
    public Collection getSOList() throws SQLException {
        MapAndManager mam = masterMap.get(SO_KEY);
        HashMap map = mam.map;
        Collection soList = null;
        if (soList == null || soList.isEmpty()) {
            SOManager manager = (SOManager) mam.manager;
            // Shares the SOManager with getSO; the list is built fresh by findAll on each call and
            // never stored.
            soList = manager.findAll();
        }
        return soList;
    }

    /**
     * Uses the same SO_KEY entry as getSOList, but only this method fills its map.
     */
    public SORecord getSO(int id) throws SQLException {
        MapAndManager mam = masterMap.get(SO_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (SORecord)map.get(id);
        } else {
            SOManager manager = (SOManager) mam.manager;
            SORecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Purchase-order items are keyed by their own id, separate from the PO_KEY cache.
     */
    public POItemRecord getPOItem(int id) throws SQLException {
        MapAndManager mam = masterMap.get(PO_ITEM_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (POItemRecord)map.get(id);
        } else {
            POItemManager manager = (POItemManager) mam.manager;
            POItemRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Sales-order items get their own map; getSO does not fill it.
     */
    public SOItemRecord getSOItem(int id) throws SQLException {
        MapAndManager mam = masterMap.get(SO_ITEM_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (SOItemRecord)map.get(id);
        } else {
            SOItemManager manager = (SOItemManager) mam.manager;
            SOItemRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Work orders follow the getUOM pattern keyed by WO id.
     */
    public WORecord getWO(int id) throws SQLException {
        MapAndManager mam = masterMap.get(WO_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (WORecord)map.get(id);
        } else {
            WOManager manager = (WOManager) mam.manager;
            WORecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Work-order items are cached separately from work orders.
     */
    public WOItemRecord getWOItem(int id) throws SQLException {
        MapAndManager mam = masterMap.get(WO_ITEM_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (WOItemRecord)map.get(id);
        } else {
            WOItemManager manager = (WOItemManager) mam.manager;
            WOItemRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Parts are cached by id; the part-tracking and product caches are filled separately.
     */
    public PartRecord getPart(int id) throws SQLException  {
        MapAndManager mam = masterMap.get(PART_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (PartRecord)map.get(id);
        } else {
            PartManager manager = (PartManager) mam.manager;
            PartRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Part-tracking rows are keyed by their own id, not by part id.
     */
    public PartTrackingRecord getPartTracking(int id) throws SQLException  {
        MapAndManager mam = masterMap.get(PART_TRACKING_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (PartTrackingRecord)map.get(id);
        } else {
            PartTrackingManager manager = (PartTrackingManager) mam.manager;
            PartTrackingRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Read-through by product id.
     */
    public ProductRecord getProduct(int id) throws SQLException {
        MapAndManager mam = masterMap.get(PRODUCT_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (ProductRecord)map.get(id);
        } else {
            ProductManager manager = (ProductManager) mam.manager;
            ProductRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Product-tree rows are cached by their own id, separate from products.
     */
    public ProductTreeRecord getProductTree(int id) throws SQLException {
        MapAndManager mam = masterMap.get(PRODUCT_TREE_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (ProductTreeRecord)map.get(id);
        } else {
            ProductTreeManager manager = (ProductTreeManager) mam.manager;
            ProductTreeRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Reads through the cache, like the other id getters.
     */
    public TagRecord getTag(int id) throws SQLException {
    	return getTag(id, true);
    }
    /**
     * With checkCache false, the cached entry is skipped and the record is read again. The fresh
     * result, even null, replaces the old entry, so later cached calls see it. With true it
     * behaves like getUOM.
     */
    public TagRecord getTag(int id, boolean checkCache) throws SQLException  {
        MapAndManager mam = masterMap.get(TAG_KEY);
        HashMap map = mam.map;
        if (checkCache && map.containsKey(id)) {
            return (TagRecord)map.get(id);
        } else {
            TagManager manager = (TagManager) mam.manager;
            TagRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Carriers are cached by id with the standard pattern.
     */
    public CarrierRecord getCarrier(int id) throws SQLException  {
        MapAndManager mam = masterMap.get(CARRIER_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (CarrierRecord)map.get(id);
        } else {
            CarrierManager manager = (CarrierManager) mam.manager;
            CarrierRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Read-through by id.
     */
    public QBClassRecord getQBClass(int id) throws SQLException  {
        MapAndManager mam = masterMap.get(QB_CLASS_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (QBClassRecord)map.get(id);
        } else {
            QBClassManager manager = (QBClassManager) mam.manager;
            QBClassRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Locations and location groups have separate caches; loading a location does not cache its
     * group.
     */
    public LocationRecord getLocation(int id) throws SQLException  {
        MapAndManager mam = masterMap.get(LOCATION_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (LocationRecord)map.get(id);
        } else {
            LocationManager manager = (LocationManager) mam.manager;
            LocationRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Read-through by location-group id.
     */
    public LocationGroupRecord getLocationGroup(int id) throws SQLException {
    	MapAndManager mam = masterMap.get(LOCATION_GROUP_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (LocationGroupRecord)map.get(id);
        } else {
            LocationGroupManager manager = (LocationGroupManager) mam.manager;
            LocationGroupRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    	
    }
    
    /**
     * Returns the named property's SYSValue as an int, or -1 when the query throws, no record is
     * found, or the value is not a decimal integer, so a stored value of -1 looks like a failure.
     * Only the record is cached, and the value is parsed again on each call. Example: "30" gives
     * 30, while "30 " or "thirty" makes parseInt throw and gives -1.
     */
    public int getIntSysProperties(String key) {
    	MapAndManager mam = masterMap.get(SYSPROPERTIES_BY_KEY_KEY);
    	// String property keys go into a map whose field is declared Integer-keyed. The raw
    	// MapAndManager makes this assignment unchecked, and erasure lets the String keys be
    	// stored.
    	HashMap<String, BaseRecord> map = mam.map;
    	SysPropertiesRecord sysPropertiesRecord;
    	if (map.containsKey(key)) {
    		sysPropertiesRecord = (SysPropertiesRecord) map.get(key);
    	} else {
          try {
	          SysPropertiesManager manager = (SysPropertiesManager) mam.manager;
	          sysPropertiesRecord = manager.findByKey(key);
	          map.put(key, sysPropertiesRecord);
          } catch (SQLException e) {
            return -1;
          }
    	}
        if (sysPropertiesRecord == null) {
          return -1;
        }
        try {
          return Integer.parseInt(sysPropertiesRecord.getSYSValue());
        } catch (NumberFormatException e) {
          return -1;
        }
    }
    
    /**
     * Throws on a failed query, unlike the username form, and shares that form's map.
     */
    public SysUserRecord getSysUser(int id) throws SQLException {
      MapAndManager mam = masterMap.get(SYSUSER_KEY);
      HashMap<Integer, BaseRecord> map = mam.map;
      if (map.containsKey(id)) {
        return (SysUserRecord) map.get(id);
      } else {
        SysUserManager manager = (SysUserManager) mam.manager;
        SysUserRecord sysUserRecord = manager.findByID(id);
        map.put(id, sysUserRecord);
        return sysUserRecord;
      }
    }
    
    /**
     * Unlike the id form, this catches SQLException and returns null, so callers cannot tell a
     * failed query from an unknown username. A failed query is not cached, while a null result
     * from findByUsername is.
     */
    public SysUserRecord getSysUser(String username) {
      MapAndManager mam = masterMap.get(SYSUSER_BY_USERNAME_KEY);
      HashMap<Serializable, BaseRecord> map = mam.map;
      SysUserRecord sysUserRecord = null;
      if (map.containsKey(username)) {
        sysUserRecord = (SysUserRecord) map.get(username);
      } else {
        try {
          SysUserManager manager = (SysUserManager) mam.manager;
          sysUserRecord = manager.findByUsername(username);
          map.put(username, sysUserRecord);
        } catch (SQLException e) {
        }
      }
      return sysUserRecord;
    }
    
    /**
     * Shipments, their items and shipping terms each have their own cache; loading one fills none
     * of the others.
     */
    public ShipRecord getShip(int id) throws SQLException {
        MapAndManager mam = masterMap.get(SHIP_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (ShipRecord)map.get(id);
        } else {
            ShipManager manager = (ShipManager) mam.manager;
            ShipRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Shipment items keyed by their own id.
     */
    public ShipItemRecord getShipItem(int id) throws SQLException {
        MapAndManager mam = masterMap.get(SHIP_ITEM_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (ShipItemRecord)map.get(id);
        } else {
            ShipItemManager manager = (ShipItemManager) mam.manager;
            ShipItemRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Shipping terms cached by id.
     */
    public ShipTermsRecord getShipTerms(int id) throws SQLException {
        MapAndManager mam = masterMap.get(SHIP_TERMS_KEY);
        HashMap map = mam.map;
        if (map.containsKey(id)) {
            return (ShipTermsRecord)map.get(id);
        } else {
            ShipTermsManager manager = (ShipTermsManager) mam.manager;
            ShipTermsRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Read-through by id for XO records.
     */
    public XORecord getXO(int id) throws SQLException {
        MapAndManager mam = masterMap.get(XO_KEY);
        HashMap<Integer, BaseRecord> map = mam.map;
        if (map.containsKey(id)) {
            return (XORecord) map.get(id);
        } else {
            XOManager manager = (XOManager) mam.manager;
            XORecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    public XOItemRecord getXOItem(int id) throws SQLException {
        MapAndManager mam = masterMap.get(XO_ITEM_KEY);
        // getMap() returns the same live map the other getters read straight from the field.
        HashMap<Integer, BaseRecord> map = mam.getMap();
        if (map.containsKey(id)) {
            return (XOItemRecord) map.get(id);
        } else {
            XOItemManager manager = (XOItemManager) mam.manager;
            XOItemRecord record = manager.findByID(id);
            map.put(id, record);
            return record;
        }
    }

    /**
     * Pairs one table's manager with its cache. It is an inner class used raw through masterMap,
     * so manager comes back as BaseManager and each getter casts it to the concrete manager
     * registered in the constructor.
     */
    private class MapAndManager<T extends BaseManager> {
        /**
         * Declared Integer-keyed, but the name, username and property caches store String keys in
         * it through raw access. Erasure means no check happens at runtime.
         */
        HashMap<Integer, BaseRecord> map;
        T manager;

        public MapAndManager(T manager) {
            this.manager = manager;
            map = new HashMap<Integer, BaseRecord>();
        }

        /**
         * Returns the live map, not a copy; changes made through it change the cache.
         */
        public HashMap<Integer, BaseRecord> getMap() {
            return map;
        }
    }
}
