package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.logic.setup.LogicCurrency;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.CustomFieldImpl;
import com.dortevia.fbo.impl.UOMImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ActiveStatusTypeConst;
import com.dortevia.qbfc.jibx.Address;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.FromModifiedDate;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListFilter;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.ModifiedDateRangeFilter;
import com.dortevia.qbfc.jibx.PurchaseOrderQueryRq;
import com.dortevia.qbfc.jibx.PurchaseOrderQueryRs;
import com.dortevia.qbfc.jibx.PurchaseOrderRet;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.SalesAndPurchase;
import com.dortevia.qbfc.jibx.SalesOrPurchase;
import com.dortevia.qbfc.jibx.SalesOrderQueryRq;
import com.dortevia.qbfc.jibx.SalesOrderQueryRs;
import com.dortevia.qbfc.jibx.SalesOrderRet;
import com.dortevia.qbfc.jibx.base.Iterator;
import com.dortevia.qbfc.jibx.base.RequestIteratorBase;
import com.dortevia.qbfc.jibx.company.CompanyQueryRq;
import com.dortevia.qbfc.jibx.company.CompanyQueryRs;
import com.dortevia.qbfc.jibx.company.CompanyRet;
import com.dortevia.qbfc.jibx.currency.CurrencyQueryRs;
import com.dortevia.qbfc.jibx.currency.CurrencyRet;
import com.dortevia.qbfc.jibx.customer.CustomerListQuery;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRq;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRs;
import com.dortevia.qbfc.jibx.customer.CustomerRet;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountQueryRq;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountQueryRs;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountRet;
import com.dortevia.qbfc.jibx.inventory.ItemGroupLine;
import com.dortevia.qbfc.jibx.inventory.ItemGroupQueryRq;
import com.dortevia.qbfc.jibx.inventory.ItemGroupQueryRs;
import com.dortevia.qbfc.jibx.inventory.ItemGroupRet;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyLine;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyQueryRq;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyQueryRs;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyRet;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryQueryRq;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryQueryRs;
import com.dortevia.qbfc.jibx.inventory.ItemInventoryRet;
import com.dortevia.qbfc.jibx.inventory.UnitOfMeasureSetQueryRq;
import com.dortevia.qbfc.jibx.inventory.UnitOfMeasureSetQueryRs;
import com.dortevia.qbfc.jibx.inventory.UnitOfMeasureSetRet;
import com.dortevia.qbfc.jibx.invoice.InvoiceQueryRq;
import com.dortevia.qbfc.jibx.invoice.InvoiceQueryRs;
import com.dortevia.qbfc.jibx.invoice.InvoiceRet;
import com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryQueryRq;
import com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryQueryRs;
import com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryRet;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeQueryRq;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeQueryRs;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeRet;
import com.dortevia.qbfc.jibx.itemservice.ItemServiceQueryRq;
import com.dortevia.qbfc.jibx.itemservice.ItemServiceQueryRs;
import com.dortevia.qbfc.jibx.itemservice.ItemServiceRet;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRq;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRs;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsRet;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRq;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRs;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsRet;
import com.dortevia.qbfc.jibx.preferences.AccountingPreferences;
import com.dortevia.qbfc.jibx.preferences.PreferencesQueryRq;
import com.dortevia.qbfc.jibx.preferences.PreferencesQueryRs;
import com.dortevia.qbfc.jibx.preferences.PreferencesRet;
import com.dortevia.qbfc.jibx.preferences.PurchasesAndVendorsPreferences;
import com.dortevia.qbfc.jibx.preferences.SalesTaxPreferences;
import com.dortevia.qbfc.jibx.qbclass.ClassQueryRq;
import com.dortevia.qbfc.jibx.qbclass.ClassQueryRs;
import com.dortevia.qbfc.jibx.qbclass.ClassRet;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRq;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRs;
import com.dortevia.qbfc.jibx.salesrep.SalesRepRet;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupQueryRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupQueryRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupRet;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxRef;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxRet;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRq;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRs;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeRet;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodQueryRq;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodQueryRs;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodRet;
import com.dortevia.qbfc.jibx.txn.TxnFilter;
import com.dortevia.qbfc.jibx.vendor.VendorListRef;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRq;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRs;
import com.dortevia.qbfc.jibx.vendor.VendorRet;
import com.dortevia.qbfc.util.UtilJibx;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Pulls QuickBooks list and transaction data over a NexusConnectionManager and maps it into the
 * app's data objects. One instance holds paging state (iteratorId, hasMore, firstTime, lastName,
 * moreItems, chunkSize) shared by every chunked getter. So initGetItems must run before each new
 * import type, or a later query continues the previous type's iterator.
 */
public class QBImport implements AccountingConst {
    /**
     * Log text used when a vendor fetch fails and when sending an iterator stop request fails. It
     * is public, static and not final, so any code in the process can read or reassign the one
     * shared value.
     */
    public static String ERROR_QB_CONNECTION = "Error communicating with QuickBooks.";

    /**
     * Formats the "from modified date" sent in transaction filters as a plain calendar day.
     * Example: 90 days back from 2 March gives a string like 2023-12-03, with no time part.
     */
    private static final FastDateFormat DATE_FILTER_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * cached map of all the QB accounts to Fishbowl accounts
     */
    private static Map<String, Integer> cachedAccountIdMap;
    /**
     * Maximum records requested per chunk. The name-range getters raise it by 10 whenever a chunk
     * ends on the same name as the previous chunk. It is never reset here, so the larger size
     * carries into every later query on this instance.
     */
    public int chunkSize = 251;
    /**
     * Running count of items read, reset by initGetItems.
     */
    public int numItemsRead;
    /**
     * The name-range getters skip the name filter only while this is true; they set it false after
     * each call.
     */
    public boolean firstTime = true;
    /**
     * Last name read by a name-range getter; the next chunk starts its name filter here. The row
     * with this name is dropped from a full chunk so it is read again as the first row of the next
     * chunk.
     */
    public String lastName = "";
    /**
     * Driver that receives the tracking flags and default tax code names found in preferences,
     * supplies the currency query for getParsedCurrencies, and answers the non-taxable code name
     * used by isSalesTaxCodeRefTaxable.
     */
    private QuickBooksDriver quickBooksDriver;
    /**
     * Connection every query goes through. The constructor leaves it null, so
     * setQbConnectionManager must run before any get method sends a request.
     */
    private NexusConnectionManager qbConnectionManager;
    /**
     * Turns false once a name-range getter or getShipMethods sees a short or failed page;
     * hasMoreItems reports it and initGetItems sets it back to true. The iterator-based getters
     * never touch it and rely on hasMore instead.
     */
    private boolean moreItems = true;
    /**
     * Buffer that getUsers and getClasses clear, fill and return as the same object. A caller that
     * keeps the returned list sees it emptied by the next call, so each chunk must be consumed
     * before the next one is requested.
     */
    private ArrayList<OneToManyWrapper> itemList;
    /**
     * ListID -> raw QuickBooks ret object for every item parsed by this instance. Assembly BOM
     * lines and item group lines look up their components here. Component item types must be
     * imported before assemblies and groups, or the lookups miss.
     */
    private Map<String, Object> oldItemMap;
    /**
     * Lazily loaded sales tax code name -> taxable flag; stays null until isSalesTaxCodeRefTaxable
     * first runs.
     */
    private Map<String, Boolean> salesTaxCodeRefMap;
    /**
     * Iterator ID from the latest iterator response. Empty means the next iterator getter sends
     * START; any other value makes it send CONTINUE with this ID, whatever entity type opened the
     * iterator.
     */
    private String iteratorId = "";
    /**
     * Whether the latest iterator response reported remaining records; hasMoreIter combines it
     * with iteratorIdNull to decide whether another chunk is needed.
     */
    private boolean hasMore;

    /**
     * Only the driver is supplied here; the connection manager arrives later through its setter.
     */
    public QBImport(QuickBooksDriver quickBooksDriver) {
        this.quickBooksDriver = quickBooksDriver;
        // Created once per instance and never cleared, so ListIDs registered by every import type
        // on this instance stay resolvable for the groups and assemblies parsed afterwards.
        oldItemMap = new HashMap<>();
    }

    public NexusConnectionManager getQbConnectionManager() {
        return qbConnectionManager;
    }

    /**
     * Must be called before the first query, since every get method sends straight through this
     * field.
     */
    public void setQbConnectionManager(NexusConnectionManager qbConnectionManager) {
        this.qbConnectionManager = qbConnectionManager;
    }

    /**
     * Resets all paging state before a new chunked import. It must be called before the first get*
     * call of each import type. itemList is reused because getUsers and getClasses clear and
     * refill it, and hasMoreItems may have set it to null.
     */
    public void initGetItems() {
        // With firstTime true, the next getUsers, getClasses or getShipMethods call sends no name
        // filter and reads from the start of the list.
        firstTime = true;
        moreItems = true;
        lastName = "";
        numItemsRead = 0;
        if (itemList == null) {
            itemList = new ArrayList<>(chunkSize);
        } else {
            itemList.clear();
        }
        // An empty ID makes the next iterator getter open a fresh iterator with START instead of
        // continuing the previous import's one.
        iteratorId = "";
        hasMore = false;
    }

    /**
     * Null and empty both mean no iterator is open: getters then send START, and iteratorStop
     * skips sending a stop request.
     */
    private boolean iteratorIdNull() {
        return iteratorId == null || iteratorId.isEmpty();
    }

    /**
     * Adds the last chunk's size to numItemsRead, so it must be called once per chunk and after
     * the chunk is fetched. When no more items remain it releases itemList, so initGetItems must
     * run before getUsers or getClasses is used again.
     */
    public boolean hasMoreItems() {
        FBLogger.debug("in hasMoreItems");
        // itemList must be non-null here, so once moreItems is false this method can run only once
        // before initGetItems restores the buffer. For getShipMethods, which returns its own list,
        // the untouched buffer adds nothing to the count.
        numItemsRead += itemList.size();
        // The buffer is released only on the last chunk; a caller loop that ends when this returns
        // false never touches itemList again before the next initGetItems.
        if (!moreItems) {
            itemList.clear();
            itemList = null;
        }
        return moreItems;
    }

    /**
     * True before the first iterator call (no ID yet) or while QuickBooks reports records
     * remaining. This makes a loop on it always fetch at least one chunk.
     */
    public boolean hasMoreIter() {
        return iteratorIdNull() || hasMore;
    }

    /**
     * Fills company, address and contactList from the company query, then companyInfo from
     * preferences. Returns true only when the preferences query succeeds; company parsing failures
     * are silent.
     */
    public boolean getCompanyInfo(CompanyFpo company, AddressFpo address, CompanyInfo companyInfo,
                                  List<AddressInformationFpo> contactList) {
        FBLogger.debug("In getCompanyInfo");
        CompanyQueryRq companyRq = new CompanyQueryRq();
        QBXML request = new QBXML(companyRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        // The company and preferences queries go out as two separate messages, so a failed company
        // query does not stop the preferences query.
        QBXML response = qbConnectionManager.send(request);
        CompanyQueryRs companyQueryRs =
                response.getResponse(CompanyQueryRs.class);
        // parseCompany makes its own null and status checks and fills the caller's objects in
        // place, so a missing company response leaves them untouched and preferences still load.
        parseCompany(companyQueryRs, company, address, contactList);
        // Fetch and parse data from the Preferences object.
        PreferencesQueryRq preferencesRq = new PreferencesQueryRq();
        request = new QBXML(preferencesRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        response = qbConnectionManager.send(request);
        PreferencesQueryRs preferencesQueryRs =
                response.getResponse(PreferencesQueryRs.class);
        // A null response or failed status returns false without touching companyInfo or the
        // driver's flags.
        if (preferencesQueryRs != null) {
            if (QbStatusConst.isSuccess(preferencesQueryRs.getStatusCode())) {
                // parsePreferences also pushes tracking flags and default tax code names to the
                // driver, so later isSalesTaxCodeRefTaxable calls see this file's non-taxable
                // code.
                parsePreferences(preferencesQueryRs, companyInfo);
                return true;
            }
        }
        return false;
    }

    /**
     * Fetch and parse data from the SalesTaxCode and ItemSalesTax objects.
     *
     * @return the imported sales tax rates, including tax groups.
     */
    public List<OneToManyWrapper> getSalesTaxRates() {
        FBLogger.debug("In getSalesTaxCodes");
        // chunkSize only sizes the initial capacity; every tax item is read in one query with no
        // paging state used.
        List<OneToManyWrapper> items = new ArrayList<>(chunkSize);
        List<SalesTaxCodeRet> salesTaxCodeList = new ArrayList<>();
        // Tax codes are only fetched for Canadian or international files. For US files
        // salesTaxCodeList stays empty and tax rate codes come only from the truncated name.
        if (PropertyUtil.isCaOrInternational()) {
            SalesTaxCodeQueryRq taxCodeQueryRq = new SalesTaxCodeQueryRq();
            // A failed or missing tax code response leaves salesTaxCodeList empty, so single rates
            // keep their truncated names as codes and tax groups get the code "E".
            QBXML taxCodeRequest = new QBXML(taxCodeQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
            QBXML taxCodeResponse = qbConnectionManager.send(taxCodeRequest);
            SalesTaxCodeQueryRs salesTaxQueryRs = taxCodeResponse
                    .getResponse(SalesTaxCodeQueryRs.class);
            if (salesTaxQueryRs != null) {
                if (QbStatusConst.isSuccess(salesTaxQueryRs.getStatusCode())) {
                    salesTaxCodeList = salesTaxQueryRs.getSalesTaxCodeRetList();
                }
            }
        }
        // The tax item query runs in every region and is not chunked; a null response or failed
        // status returns the empty list and skips tax groups as well.
        ItemSalesTaxQueryRq itemSalesTaxQueryRq = new ItemSalesTaxQueryRq();
        QBXML request = new QBXML(itemSalesTaxQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
        QBXML response = qbConnectionManager.send(request);
        ItemSalesTaxQueryRs itemSalesTaxQueryRs = response.getResponse(
                ItemSalesTaxQueryRs.class);
        if (itemSalesTaxQueryRs != null) {
            if (QbStatusConst.isSuccess(itemSalesTaxQueryRs.getStatusCode())) {
                List<ItemSalesTaxRet> itemSalesTaxRetList = itemSalesTaxQueryRs
                        .getItemSalesTaxRetList();
                if (itemSalesTaxRetList == null) {
                    // An empty list is returned without querying tax groups.
                    return items;
                }
                // Keyed by ListID and built only from this response, then passed to
                // getSalesTaxGroupList so group rates are summed from the same set of items.
                Map<String, ItemSalesTaxRet> salesTaxMap = new HashMap<>();
                for (ItemSalesTaxRet item : itemSalesTaxRetList) {
                    // Registered in oldItemMap so item group lines that reference a tax item
                    // resolve to a TAX_RATE kit item. Also stored in salesTaxMap, which
                    // getSalesTaxGroupList needs to sum the rates of group members.
                    oldItemMap.put(item.getListCore().getListID(), item);
                    salesTaxMap.put(item.getListCore().getListID(), item);
                    TaxRateFpo taxRate = new TaxRateFpo();
                    taxRate.setName(item.getName());
                    // This truncated name stays the code unless a matching tax code replaces it
                    // below. Example: "County" gives "Cou"; a two-letter name stays as it is.
                    taxRate.setCode(getCodeValue(item.getName()));
                    String itemDesc = item.getItemDesc();
                    if (itemDesc != null) {
                        taxRate.setDescription(itemDesc);
                    }
                    // QuickBooks sends the rate as a percent string; it is stored as a fraction.
                    // Example: "8.25" -> 0.0825.
                    double rate = Double.valueOf(item.getTaxRate()) / 100;
                    taxRate.setRate(rate);
                    // ListID and EditSequence are kept as the accounting id and hash, tying the
                    // rate back to its QuickBooks record.
                    taxRate.setAccountingId(item.getListCore().getListID());
                    taxRate.setAccountingHash(item.getListCore().getEditSequence());
                    taxRate.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
                    taxRate.setTypeId(TaxRateTypeConst.PERCENTAGE.getId());

                    if (PropertyUtil.isCaOrInternational()) {
                        // Outside the US, the code becomes the name of the first tax code whose
                        // sales or purchase tax item has this item's name. This replaces the
                        // three-character default set above.
                        for (SalesTaxCodeRet taxCode : salesTaxCodeList) {
                            // Within each code the sales tax ref is checked before the purchase
                            // tax ref, and the first code in list order that matches either one
                            // wins. Example: codes [G, H], where H's sales item and G's purchase
                            // item both name this item, give G because G comes first.
                            if (taxCode.getItemSalesTaxRef() != null &&
                                    taxCode.getItemSalesTaxRef().getFullName().equals(item.getName())) {
                                taxRate.setCode(taxCode.getName());
                                break;
                            } else if (taxCode.getItemPurchaseTaxRef() != null &&
                                    taxCode.getItemPurchaseTaxRef().getFullName().equals(item.getName())) {
                                taxRate.setCode(taxCode.getName());
                                break;
                            }
                        }
                        // No matching tax code yields the code "E".
                        if (Util.isEmpty(taxRate.getCode())) {
                            taxRate.setCode("E");
                        }
                    }

                    // The tax agency is stored as a plain vendor name string, the only association
                    // a single rate can carry.
                    OneToManyWrapper oneToMany = new OneToManyWrapper(taxRate);
                    if (item.getTaxVendorRef() != null) {
                        String taxAgency = item.getTaxVendorRef().getFullName();
                        oneToMany.addAssociations(taxAgency);
                    }
                    items.add(oneToMany);
                }/* for ends here */
                // Get tax groups
                items.addAll(getSalesTaxGroupList(salesTaxCodeList, salesTaxMap));
            }
        }
        return items;
    }

    /**
     * Truncates to at most three characters. Example: "State Tax" -> "Sta". A null code throws.
     */
    protected String getCodeValue(String code) {
        // Limit code to three characters.
        if (code.length() > 3) {
            code = code.substring(0, 3);
        }
        return code;
    }

    /**
     * Fetch and parse data from the ItemSalesTaxGroup objects.
     *
     * @return the imported sales tax groups.
     */
    private List<OneToManyWrapper> getSalesTaxGroupList(List<SalesTaxCodeRet> salesTaxCodeList,
                                                        Map<String, ItemSalesTaxRet> salesTaxMap) {
        List<OneToManyWrapper> items = new ArrayList<>();
        ItemSalesTaxGroupQueryRq groupRq = new ItemSalesTaxGroupQueryRq();
        // A failed or missing group response yields no groups, while the single rates already
        // gathered by the caller are still returned.
        QBXML request = new QBXML(groupRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
        QBXML groupResponse = qbConnectionManager.send(request);
        ItemSalesTaxGroupQueryRs itemSalesTaxGroupQueryRs = groupResponse
                .getResponse(ItemSalesTaxGroupQueryRs.class);
        if (itemSalesTaxGroupQueryRs != null) {
            if (QbStatusConst.isSuccess(itemSalesTaxGroupQueryRs.getStatusCode())) {
                List<ItemSalesTaxGroupRet> itemSalesTaxGroupRet = itemSalesTaxGroupQueryRs
                        .getItemSalesTaxGroupRetList();
                if (itemSalesTaxGroupRet == null) {
                    return items;
                }
                for (ItemSalesTaxGroupRet item : itemSalesTaxGroupRet) {
                    TaxRateFpo taxRate = new TaxRateFpo();
                    // Groups get no accounting id, hash or creation date, unlike single rates. In
                    // US files their code is left unset, since getCodeValue is never applied to
                    // groups.
                    taxRate.setName(item.getName());
                    String itemDesc = item.getItemDesc();
                    if (itemDesc != null) {
                        taxRate.setDescription(itemDesc);
                    }

                    // Same code matching as for single rates, but here the code starts unset, so a
                    // group with no matching tax code ends with "E".
                    if (PropertyUtil.isCaOrInternational()) {
                        for (SalesTaxCodeRet taxCode : salesTaxCodeList) {
                            if (taxCode.getItemSalesTaxRef() != null &&
                                    taxCode.getItemSalesTaxRef().getFullName().equals(item.getName())) {
                                taxRate.setCode(taxCode.getName());
                                break;
                            } else if (taxCode.getItemPurchaseTaxRef() != null &&
                                    taxCode.getItemPurchaseTaxRef().getFullName().equals(item.getName())) {
                                taxRate.setCode(taxCode.getName());
                                break;
                            }
                        }
                        if (Util.isEmpty(taxRate.getCode())) {
                            taxRate.setCode("E");
                        }
                    }

                    List<ItemSalesTaxRef> itemSalesTaxRef = item.getItemSalesTaxRefList();
                    // Summing the member rates gives the group rate. Example: members at 5 and 2.5
                    // percent give 7.5, stored as 0.075. The sum is narrowed to float, unlike the
                    // single rates above.
                    double groupTaxRate = 0f;
                    double curHighTaxRate = 0f;
                    String taxAgency = null;
                    // Example: members A at 5 with agency X and B at 7 with agency Y pick X after
                    // A, then Y because 7 is above 5; the total 12 is stored as about 0.12. A
                    // member without a tax vendor never sets the agency, and a later member with
                    // an equal rate keeps the earlier agency.
                    for (ItemSalesTaxRef salesTaxRef : itemSalesTaxRef) {
                        // Members missing from salesTaxMap, meaning they were not returned by
                        // the ItemSalesTax query in the same call, are skipped.
                        ItemSalesTaxRet itemSalesTaxRet = salesTaxMap
                                .get(salesTaxRef.getSimpleListRef().getListID().getListID());
                        if (itemSalesTaxRet == null) {
                            continue;
                        }
                        double curTaxRate = Double.parseDouble(itemSalesTaxRet.getTaxRate());
                        groupTaxRate += curTaxRate;
                        // Assumption is made that tax with the highest
                        // percentage will have the primary tax agency.
                        if ((taxAgency == null || curTaxRate > curHighTaxRate)
                                && itemSalesTaxRet.getTaxVendorRef() != null) {
                            taxAgency = itemSalesTaxRet.getTaxVendorRef().getFullName();
                            curHighTaxRate = curTaxRate;
                        }
                    }
                    // Built before the rate is set; the wrapper holds the same TaxRateFpo, so the
                    // rate set below still shows through it.
                    OneToManyWrapper oneToMany = new OneToManyWrapper(taxRate);
                    if (taxAgency != null) {
                        oneToMany.addAssociations(taxAgency);
                    }
                    float rate = (float)(groupTaxRate / 100);
                    taxRate.setRate(rate);
                    taxRate.setTypeId(TaxRateTypeConst.PERCENTAGE.getId());
                    items.add(oneToMany);
                }/* for ends here */
            }
        }
        return items;
    }

    /**
     * Fetch and parse data from the DateDrivenTerms and StandardTerms objects.
     *
     * @return the imported payment terms.
     */
    public List<PaymentTermsFpo> getPaymentTerms() {
        FBLogger.debug("In getPaymentTerms");
        List<PaymentTermsFpo> items = new ArrayList<>(chunkSize);
        DateDrivenTermsQueryRq dateDrivenTermsQueryRq = new DateDrivenTermsQueryRq();
        StandardTermsQueryRq standardTermsQueryRq = new StandardTermsQueryRq();
        // Both term queries go in one STOP_ON_ERROR request. Responses are read by position:
        // date-driven at index 0, standard at index 1. Reordering the addRequest calls breaks the
        // lookups below.
        QBXML request = new QBXML(dateDrivenTermsQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        request.addRequest(standardTermsQueryRq);
        // With STOP_ON_ERROR, QuickBooks does not process the standard-terms request when the
        // date-driven one fails, so the second response is only meaningful after the first
        // succeeded.
        QBXML response = qbConnectionManager.send(request);
        DateDrivenTermsQueryRs dateDrivenTermsQueryRs = response
                .getResponse(DateDrivenTermsQueryRs.class);
        if (dateDrivenTermsQueryRs != null
                && QbStatusConst.isSuccess(dateDrivenTermsQueryRs.getStatusCode())) {
            List<DateDrivenTermsRet> dateDrivenTermsRetList = dateDrivenTermsQueryRs
                    .getDateDrivenTermsRetList();
            if (dateDrivenTermsRetList != null) {
                for (DateDrivenTermsRet dateDrivenTermsRet : dateDrivenTermsRetList) {
                    // Date-driven terms enter the list first and standard terms after them, each
                    // in the order QuickBooks returns.
                    PaymentTermsFpo paymentTermsFpo = createPaymentTerms(dateDrivenTermsRet);
                    items.add(paymentTermsFpo);
                }
            }
            // Standard terms are only read when the date-driven response succeeded.
            StandardTermsQueryRs standardTermsQueryRs = response
                    .getResponse(1, StandardTermsQueryRs.class);
            if (standardTermsQueryRs != null
                    && QbStatusConst.isSuccess(standardTermsQueryRs.getStatusCode())) {
                List<StandardTermsRet> standardTermsRetList = standardTermsQueryRs
                        .getStandardTermsRetList();
                if (standardTermsRetList != null) {
                    for (StandardTermsRet standardTermsRet : standardTermsRetList) {
                        PaymentTermsFpo paymentTermsFpo = createPaymentTerms(standardTermsRet);
                        items.add(paymentTermsFpo);
                    }
                }
            } else {
                FBLogger.error("The order of the responses may be off.  "
                        + "Looking for a StandardTermsQueryRs object and none was found.");
            }
        } else {
            FBLogger.error("The order of the responses may be off.  "
                    + "Looking for a DateDrivenTermsQueryRs object and none was found.");
        }
        return items;
    }

    /**
     * Standard terms map to NET: net and discount days count from the transaction date. A discount
     * percent such as "2" is stored as 0.02.
     */
    private PaymentTermsFpo createPaymentTerms(StandardTermsRet standardTermsRet) {
        PaymentTermsFpo paymentTermsFpo = new PaymentTermsFpo();
        paymentTermsFpo.setTypeId(PaymentTermsTypeConst.NET.getId());
        paymentTermsFpo.setName(standardTermsRet.getName());
        // StdDueDays and StdDiscountDays become net and discount days; nextMonth is left unset for
        // NET terms.
        paymentTermsFpo.setNetDays(standardTermsRet.getStdDueDays());
        paymentTermsFpo.setDiscountDays(standardTermsRet.getStdDiscountDays());
        paymentTermsFpo.setAccountingId(standardTermsRet.getListCore().getListID());
        paymentTermsFpo.setAccountingHash(standardTermsRet.getListCore().getEditSequence());
        paymentTermsFpo.setDateCreated(QBUtil.qbDateTimeToDate(standardTermsRet.getListCore().getTimeCreated()));
        if (standardTermsRet.getDiscountPct() != null) {
            // The percent string is parsed with Double.valueOf and divided by 100; with no
            // percent, the discount keeps the object's default.
            paymentTermsFpo.setDiscount(Double.valueOf(standardTermsRet.getDiscountPct()) / 100);
        }
        return paymentTermsFpo;
    }

    /**
     * Date-driven terms map to MONTH: net and discount days are days of the month.
     * getDueNextMonthDays goes to nextMonth.
     */
    private PaymentTermsFpo createPaymentTerms(DateDrivenTermsRet dateDrivenTermsRet) {
        PaymentTermsFpo paymentTermsFpo = new PaymentTermsFpo();
        paymentTermsFpo.setTypeId(PaymentTermsTypeConst.MONTH.getId());
        paymentTermsFpo.setName(dateDrivenTermsRet.getName());
        // Example: terms due on the 15th with a 2 percent discount by the 5th give netDays 15,
        // discountDays 5 and discount 0.02.
        paymentTermsFpo.setNetDays(dateDrivenTermsRet.getDayOfMonthDue());
        paymentTermsFpo.setDiscountDays(dateDrivenTermsRet.getDiscountDayOfMonth());
        paymentTermsFpo.setNextMonth(dateDrivenTermsRet.getDueNextMonthDays());
        paymentTermsFpo.setAccountingId(dateDrivenTermsRet.getListCore().getListID());
        paymentTermsFpo.setAccountingHash(dateDrivenTermsRet.getListCore().getEditSequence());
        paymentTermsFpo.setDateCreated(QBUtil.qbDateTimeToDate(dateDrivenTermsRet.getListCore().getTimeCreated()));
        if (dateDrivenTermsRet.getDiscountPct() != null) {
            paymentTermsFpo.setDiscount(Double.valueOf(dateDrivenTermsRet.getDiscountPct()) / 100);
        }
        return paymentTermsFpo;
    }

    /**
     * Fetch the next chunk of customers from QuickBooks.
     *
     * @param importJobs true if jobs/sub customers should be imported
     * @return a list of parsed customers
     */
    public ArrayList<OneToManyWrapper> getCustomers(boolean importJobs) {
        ArrayList<OneToManyWrapper> items = new ArrayList<>();
        CustomerQueryRq request = new CustomerQueryRq();
        QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
        // A fresh CustomerListQuery carries the owner ID and MaxReturned, so those settings live
        // on the list query rather than on the request itself.
        CustomerListQuery customerListQuery = new CustomerListQuery();
        request.setCustomerListQuery(customerListQuery);
        // Owner ID "0" asks QuickBooks to include public custom fields (DataExtRet) in each
        // record; parseCustomFields reads them.
        customerListQuery.addOwnerID("0");
        // chunkSize is read at call time, so a size raised earlier by a name-range getter on this
        // instance also applies here.
        customerListQuery.setMaxReturned(chunkSize);

        // An empty iteratorId starts a new QuickBooks iterator; otherwise the stored iterator
        // continues. initGetItems must have cleared it when switching entity types.
        if (iteratorIdNull()) {
            request.setIterator(Iterator.START);
        } else {
            request.setIterator(Iterator.CONTINUE);
            request.setIteratorID(iteratorId);
        }

        try {
            QBXML response = qbConnectionManager.send(qbxml);
            CustomerQueryRs customerQueryRs = response.getResponse(
                    CustomerQueryRs.class);
            if (customerQueryRs == null) {
                // A null response throws before any paging state changes, so iteratorId and
                // hasMore keep the previous chunk's values.
                throw new ExceptionMainFree("Unable to get response from QuickBooks. Error importing customers");
            }
            // Paging state is stored before the status check so iteratorStop can close the
            // iterator using this response's ID.
            hasMore = customerQueryRs.getIteratorRemainingCount().intValue() > 0;
            iteratorId = customerQueryRs.getIteratorID();

            if (!QbStatusConst.isSuccess(customerQueryRs.getStatusCode())) {
                // iteratorStop never returns normally, so parsing is skipped and the caller
                // receives an FBAccountingException instead of a partial list.
                iteratorStop(customerQueryRs.getStatusMessage(),
                        buildIteratorStopRequest(new CustomerQueryRq()),
                        "Error importing customers");
            } else {
                // parseCustomers appends into the fresh list, so each call returns only the
                // customers of this chunk.
                parseCustomers(customerQueryRs, items, importJobs);
            }
        } catch (FBAccountingException fbe) {
            FBLogger.error("Unable to load customer", fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Fills a fresh request of the same type with STOP and the current iteratorId. Call it only
     * after iteratorId has been updated from the failing response.
     */
    private QBXML buildIteratorStopRequest(RequestIteratorBase requestBase) {
        // A new, empty request of the matching type carries only the stop flag and iterator ID,
        // not the original filters, owner IDs or MaxReturned.
        requestBase.setIterator(Iterator.STOP);
        requestBase.setIteratorID(iteratorId);
        return new QBXML(requestBase, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
    }

    /**
     * Always throws FBAccountingException. When an iterator is open it first tries to stop it, and
     * a send failure on that stop is logged, not thrown, so the original error still reaches the
     * caller.
     */
    private void iteratorStop(String error, QBXML stopIteratorRequest, String apiError) {
        FBLogger.error(apiError);
        FBLogger.error(error);
        // Without an ID there is no iterator to close, so the error is thrown at once; both
        // branches end by throwing the same exception.
        if (iteratorIdNull()) {
            throw new FBAccountingException(error, apiError);
        } else {
            try {
                // Only a send failure of type ExceptionMainFree is caught and logged; the
                // FBAccountingException below is still thrown afterwards.
                qbConnectionManager.send(stopIteratorRequest);
            } catch (ExceptionMainFree e) {
                FBLogger.error(ERROR_QB_CONNECTION, e);
            }
            throw new FBAccountingException(error, apiError);
        }
    }

    /**
     * Iterator-paged like getCustomers: START on the first call after initGetItems, CONTINUE with
     * iteratorId afterwards, and iteratorStop on a failed status. hasMoreIter reflects this call's
     * response once it returns.
     */
    public List<OneToManyWrapper> getVendors() {
        FBLogger.debug("In getVendors");
        List<OneToManyWrapper> items = new ArrayList<>();
        try {
            VendorQueryRq request = new VendorQueryRq();
            // Same owner ID as the customer query, so vendor custom fields arrive as DataExtRet
            // entries for parseCustomFields.
            request.addOwnerID("0");
            request.setMaxReturned(chunkSize);
            if (iteratorIdNull()) {
                request.setIterator(Iterator.START);
            } else {
                request.setIterator(Iterator.CONTINUE);
                request.setIteratorID(iteratorId);
            }
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
            QBXML response = qbConnectionManager.send(qbxml);
            VendorQueryRs vendorQueryRs = response.getResponse(
                    VendorQueryRs.class);
            if (vendorQueryRs == null) {
                throw new ExceptionMainFree("Unable to get response from QuickBooks. Unable to import vendors");
            }
            hasMore = vendorQueryRs.getIteratorRemainingCount().intValue() > 0;
            iteratorId = vendorQueryRs.getIteratorID();
            if (!QbStatusConst.isSuccess(vendorQueryRs.getStatusCode())) {
                iteratorStop(vendorQueryRs.getStatusMessage(),
                        buildIteratorStopRequest(new VendorQueryRq()),
                        "Unable to import vendors");
            } else {
                // The count parseVendors returns is ignored here; callers receive only the list.
                parseVendors(vendorQueryRs, items);
            }
        } catch (FBAccountingException fbe) {
            // Logs with the shared connection message before rethrowing.
            FBLogger.error(ERROR_QB_CONNECTION, fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Reads all active currencies in one query through the driver rather than this class's
     * connection; no paging field is read or changed.
     */
    public List<CurrencyFpo> getParsedCurrencies() {
        FBLogger.debug("In getParsedCurrencies");
        List<CurrencyFpo> items = new ArrayList<>();
        CurrencyQueryRs currencyQueryRs = quickBooksDriver
                .getCurrenciesResponse(ActiveStatusTypeConst.ACTIVE_ONLY);
        parseCurrencies(currencyQueryRs, items);
        return items;
    }

    /**
     * Gets a list of users from QuickBooks' sales rep objects
     *
     * @return list of parsed users
     */
    public List<OneToManyWrapper> getUsers() {
        FBLogger.debug("In getUsers");
        // itemList must not be null here: initGetItems must run first, and hasMoreItems nulls it
        // after the last chunk.
        itemList.clear();
        try {
            SalesRepQueryRq request = new SalesRepQueryRq();
            request.setMaxReturned(chunkSize);
            // The list query and filter come from the request itself, so a name-range filter added
            // to this object goes out with the request.
            ListFilter listFilter = request.getListQuery().getListFilter();
            if (!firstTime) {
                // Skipped on the first call after initGetItems, so the first page starts at the
                // beginning of the sales rep list.
                UtilJibx.addNameRangeFilter(listFilter, lastName);
            }
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
            QBXML response = qbConnectionManager.send(qbxml);
            SalesRepQueryRs salesRepRs = response.getResponse(0,
                    SalesRepQueryRs.class);
            // Any non-zero status, including warnings, ends the import without an error.
            if (salesRepRs != null && salesRepRs.getStatusCode() == 0) {
                // parseUsers adds into the shared itemList, which was cleared above, so the buffer
                // holds only this chunk.
                int numRead = parseUsers(salesRepRs, itemList);
                // numRead counts only reps with an entity ref. If some are skipped, a full page
                // can count below chunkSize and end paging early.
                if (numRead < chunkSize) {
                    moreItems = false;
                    lastName = "";
                } else {
                    // Example with chunkSize 251: a full page of 251 reps ending with "Mia" saves
                    // "Mia" as lastName and drops that rep, returning 250; the next call filters
                    // from "Mia", so Mia comes back first.
                    OneToManyWrapper oneToManyWrapper = itemList.get(itemList.size() - 1);
                    SysUserFpo sysUserFpo = (SysUserFpo)oneToManyWrapper.getObject();
                    if (lastName.equalsIgnoreCase(sysUserFpo.getUserName())) {
                        // The raised size only affects the next request, letting a page that would
                        // again end on the same name reach past it instead of repeating.
                        chunkSize += 10;
                        FBLogger.error("Chunking size being increased to " + chunkSize);
                    }
                    lastName = sysUserFpo.getUserName();
                    // Dropping the last user makes this chunk return one fewer than read; the next
                    // chunk's name filter brings that user back.
                    itemList.remove(itemList.size() - 1);
                }
            } else {
                moreItems = false;
            }
        } finally {
            // Force iteration for non-hierarchical data.
            firstTime = false;
        }
        return itemList;
    }

    /**
     * Same name-range paging as getUsers. Inactive classes are skipped by parseClasses but still
     * counted, so a full page with inactive rows keeps paging.
     */
    public List<OneToManyWrapper> getClasses() {
        // Needs initGetItems first, like getUsers, since the shared buffer is cleared without a
        // null check.
        itemList.clear();
        try {
            ClassQueryRq request = new ClassQueryRq();
            request.setMaxReturned(chunkSize);
            ListFilter listFilter = request.getListQuery().getListFilter();
            if (!firstTime) {
                UtilJibx.addNameRangeFilter(listFilter, lastName);
            }
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
            QBXML response = qbConnectionManager.send(qbxml);
            ClassQueryRs classQueryRs = response.getResponse(0, ClassQueryRs.class);
            if (classQueryRs != null && classQueryRs.getStatusCode() == 0) {
                // numRead counts inactive classes too, but only active ones reach itemList, so the
                // entry dropped below is the last active class and lastName becomes its name.
                int numRead = parseClasses(classQueryRs, itemList);
                if (numRead < chunkSize) {
                    moreItems = false;
                    lastName = "";
                } else {
                    OneToManyWrapper oneToManyWrapper = itemList.get(itemList.size() - 1);
                    QbClassFpo qbClassFpo = (QbClassFpo)oneToManyWrapper.getObject();
                    if (lastName.equalsIgnoreCase(qbClassFpo.getName())) {
                        chunkSize += 10;
                        FBLogger.error("Chunking size being increased to " + chunkSize);
                    }
                    lastName = qbClassFpo.getName();
                    itemList.remove(itemList.size() - 1);
                }
            } else {
                moreItems = false;
            }
        } finally {
            // Force iteration for non-hierarchical data.
            firstTime = false;
        }
        return itemList;
    }

    /* Inventory items */
    public List<OneToManyWrapper> getInventory(boolean importInventoryQuantities,
                                               Map<String, UomFpo> uomMap) {
        FBLogger.debug("In getInventory");
        List<OneToManyWrapper> items = new ArrayList<>();
        try {
            // Add ItemInventoryQueryRq.
            ItemInventoryQueryRq request = new ItemInventoryQueryRq();
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

            // Owner ID "0" makes QuickBooks include public custom fields, which parseInventoryItem
            // passes to parseCustomFields.
            request.addOwnerID("0");

            request.setMaxReturned(chunkSize);
            if (iteratorIdNull()) {
                request.setIterator(Iterator.START);
            } else {
                request.setIterator(Iterator.CONTINUE);
                request.setIteratorID(iteratorId);
            }
            QBXML response = qbConnectionManager.send(qbxml);
            ItemInventoryQueryRs itemInventoryQueryRs = response
                    .getResponse(0, ItemInventoryQueryRs.class);
            // A null response throws before any paging state changes, so iteratorId and hasMore
            // keep the previous chunk's values.
            if (itemInventoryQueryRs == null) {
                throw new ExceptionMainFree("Unable to get a response from QB " +
                        "Unable to import inventory items.");
            } else if (!QbStatusConst.isSuccess(itemInventoryQueryRs.getStatusCode())) {
                // Paging state is set here, before iteratorStop, because the stop request needs
                // this response's iterator ID.
                hasMore = itemInventoryQueryRs.getIteratorRemainingCount().intValue() > 0;
                iteratorId = itemInventoryQueryRs.getIteratorID();
                iteratorStop(itemInventoryQueryRs.getStatusMessage(),
                        buildIteratorStopRequest(new ItemInventoryQueryRq()),
                        "Unable to import inventory items.");
            } else {
                // On success the iterator state is recorded the same way as on failure, before any
                // record is parsed.
                hasMore = itemInventoryQueryRs.getIteratorRemainingCount().intValue() > 0;
                iteratorId = itemInventoryQueryRs.getIteratorID();
                List<ItemInventoryRet> itemInventoryRetList = itemInventoryQueryRs
                        .getItemInventoryRetList();
                if (itemInventoryRetList != null) {
                    for (ItemInventoryRet itemInventoryRet : itemInventoryRetList) {
                        // Each record is mapped and registered in oldItemMap one at a time, so
                        // items and oldItemMap grow together.
                        parseInventoryItem(items, itemInventoryRet, importInventoryQuantities,
                                uomMap);
                    }
                } else {
                    FBLogger.debug("Fishbowl was not able to find any inventory items in QuickBooks.");
                }
            }
        } catch (FBAccountingException fbe) {
            FBLogger.error(fbe.getMessage(), fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Builds a part and product pair for one inventory item, with the product, custom fields,
     * reorder, vendor part and "VP|"-prefixed vendor name as associations. Association order
     * follows these add calls.
     */
    protected void parseInventoryItem(List<OneToManyWrapper> items,
                                      ItemInventoryRet itemInventoryRet, boolean importInventoryQuantities, Map<String, UomFpo> uomMap) {
        // Registered so later assembly and group lines can resolve this ListID by name.
        oldItemMap.put(itemInventoryRet.getListCore().getListID(), itemInventoryRet);
        PartFpo part = new PartFpo();
        // Set here from TimeCreated and set again below only when TimeCreated is present, so this
        // first call is the one that sees a missing time.
        part.setDateCreated(
                QBUtil.qbDateTimeToDate(itemInventoryRet.getListCore().getTimeCreated()));
        part.setAccountingId(itemInventoryRet.getListCore().getListID());
        part.setAccountingHash(itemInventoryRet.getListCore().getEditSequence());
        part.setTypeId(PartTypeConst.INVENTORY.getId());
        // uomMap is keyed by the unit-of-measure set's ListID; an absent or unknown set falls back
        // to id 1, and the product and vendor part copy the part's id later.
        if (itemInventoryRet.getUnitOfMeasureSetRef() != null &&
                uomMap.containsKey(itemInventoryRet.getUnitOfMeasureSetRef().getListID())) {
            part.setUomId(uomMap.get(itemInventoryRet.getUnitOfMeasureSetRef().getListID()).getId());
        } else {
            // Default Part UOM type.
            part.setUomId(1);
        }
        OneToManyWrapper oneToMany = new OneToManyWrapper(part);
        ProductFpo product = new ProductFpo();
        // The product is always the first association, ahead of custom fields, reorder data and
        // vendor entries.
        oneToMany.addAssociations(product);
        product.setDateCreated(
                QBUtil.qbDateTimeToDate(itemInventoryRet.getListCore().getTimeCreated()));
        product.setAccountingId(itemInventoryRet.getListCore().getListID());
        product.setAccountingHash(itemInventoryRet.getListCore().getEditSequence());
        String num = itemInventoryRet.getName();
        part.setNum(num);
        product.setNum(num);
        // parseCustomFields returns null for an item without DataExtRet entries, and that null is
        // added as the association.
        oneToMany.addAssociations(parseCustomFields(itemInventoryRet.getDataExtRetList()));
        // The wrapper goes into items before most fields are filled; the list and the wrapper
        // refer to the same objects, so later setters still apply.
        items.add(oneToMany);
        String salesDesc = itemInventoryRet.getSalesDesc();
        // The part prefers the purchase description, then the sales description, then the item
        // name. Text longer than 252 characters is also copied in full into details.
        if (itemInventoryRet.getPurchaseDesc() != null) {
            part.setDescription(itemInventoryRet.getPurchaseDesc());
            // Example: a 300-character purchase description becomes both description and details;
            // a 200-character one becomes only the description. Sales text never goes into part
            // details.
            if (itemInventoryRet.getPurchaseDesc().length() > 252) {
                part.setDetails(itemInventoryRet.getPurchaseDesc());
            }
        } else if (salesDesc != null) {
            part.setDescription(salesDesc);
        } else {
            part.setDescription(num);
        }
        // The product uses the sales description on its own, so a part and its product can carry
        // different descriptions.
        if (salesDesc != null) {
            product.setDescription(salesDesc);
            if (salesDesc.length() > 252) {
                product.setDetails(salesDesc);
            }
        } else {
            // Without a sales description the product reuses the part's description and any long
            // details.
            product.setDescription(part.getDescription());
            if (part.getDetails() != null && part.getDetails().length() > 0) {
                product.setDetails(part.getDetails());
            }
        }
        if (itemInventoryRet.getSalesPrice() != null) {
            // The sales price string is parsed with Double.valueOf before being wrapped in Money.
            product.setPrice(new Money(Double.valueOf(itemInventoryRet.getSalesPrice())));
        }
        part.setActiveFlag(itemInventoryRet.isActive());
        product.setActiveFlag(part.isActiveFlag());
        product.setUomId(part.getUomId());
        // Both reorder fields take the same QuickBooks reorder point; without one, no reorder
        // association is added.
        if (itemInventoryRet.getReorderPoint() != null) {
            PartReorderFpo reorderFPO = new PartReorderFpo();
            reorderFPO.setReorderPoint(new Quantity(itemInventoryRet.getReorderPoint()));
            // The order-up-to level is set equal to the reorder point.
            reorderFPO.setOrderUpToLevel(new Quantity(itemInventoryRet.getReorderPoint()));
            oneToMany.addAssociations(reorderFPO);
        }
        if (itemInventoryRet.getListCore().getTimeCreated() != null) {
            part.setDateCreated(
                    QBUtil.qbDateTimeToDate(itemInventoryRet.getListCore().getTimeCreated()));
            product.setDateCreated(part.getDateCreated());
        }
        if (itemInventoryRet.getSalesTaxCodeRef() != null) {
            String salesTaxCodeRef = itemInventoryRet.getSalesTaxCodeRef().getFullName();
            // The first taxable lookup on this instance loads the sales tax code list once; later
            // items reuse it.
            boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
            product.setTaxableFlag(taxableFlag);
            // Outside the US this also sets the product's tax id from the tax code; in US files it
            // does nothing.
            setPurchaseTaxCode(salesTaxCodeRef, product);
        }
        if (itemInventoryRet.getAverageCost() != null) {
            part.setStdCost(new Money(itemInventoryRet.getAverageCost()));
        }
        if (importInventoryQuantities && itemInventoryRet.getQuantityOnHand() != null) {
            // On-hand quantity goes into cycleCountTol and is imported only when the caller asks
            // for quantities.
            part.setCycleCountTol(new Quantity(itemInventoryRet.getQuantityOnHand()));
        }
        if (itemInventoryRet.getPrefVendorRef() != null) {
            GenericListRef vendor = itemInventoryRet.getPrefVendorRef();
            VendorPartFpo vendorPartFpo = new VendorPartFpo();
            vendorPartFpo.setDefaultFlag(true);
            // getPurchaseCost may be null, which is passed to Money here without a guard.
            vendorPartFpo.setLastCost(new Money(itemInventoryRet.getPurchaseCost()));
            vendorPartFpo.setUomId(part.getUomId());
            // The manufacturer part number becomes the vendor part number. If it is empty, the
            // item name is used.
            if (Util.isEmpty(itemInventoryRet.getManufacturerPartNumber())) {
                vendorPartFpo.setVendorPartNumber(part.getNum());
            } else {
                vendorPartFpo.setVendorPartNumber(itemInventoryRet.getManufacturerPartNumber());
            }
            // Association order here is vendor part, then the "VP|" name string, both after any
            // reorder data.
            oneToMany.addAssociations(vendorPartFpo);
            // The "VP|" prefix marks this string association as the preferred vendor's full name,
            // separate from other string associations.
            String vendorName = "VP|" + vendor.getFullName();
            oneToMany.addAssociations(vendorName);
        }
        // Add account IDs for accounting entries.
        if (itemInventoryRet.getCOGSAccountRef() != null) {
            // An account ListID with no cached match yields 0.
            part.setCogsAccountId(findCachedAccountID(itemInventoryRet.getCOGSAccountRef().
                    getListID()));
        }
        if (itemInventoryRet.getAssetAccountRef() != null) {
            // The asset account becomes the part's inventory account; the income account goes on
            // the product, not the part.
            part.setInventoryAccountId(findCachedAccountID(itemInventoryRet.getAssetAccountRef().
                    getListID()));
        }
        if (itemInventoryRet.getIncomeAccountRef() != null) {
            product.setIncomeAccountId(
                    findCachedAccountID(itemInventoryRet.getIncomeAccountRef().getListID()));
        }
    }

    /**
     * Fetch and parse data from the ItemInventoryAssembly objects.
     *
     * @return the imported inventory assemblies.
     */
    public List<OneToManyWrapper> getInventoryAssemblies(Map<String, UomFpo> uomMap) {
        FBLogger.debug("In getInventoryAssemblies");
        List<OneToManyWrapper> items = new ArrayList<>();
        try {
            //Add InventoryAssemblyQueryRq
            ItemInventoryAssemblyQueryRq request = new ItemInventoryAssemblyQueryRq();
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

            request.addOwnerID("0");

            request.setMaxReturned(chunkSize);
            if (iteratorIdNull()) {
                request.setIterator(Iterator.START);
            } else {
                request.setIterator(Iterator.CONTINUE);
                request.setIteratorID(iteratorId);
            }
            QBXML response = qbConnectionManager.send(qbxml);
            ItemInventoryAssemblyQueryRs itemInventoryAssemblyQueryRs =
                    
                            response.getResponse(ItemInventoryAssemblyQueryRs.class);
            if (itemInventoryAssemblyQueryRs == null) {
                throw new ExceptionMainFree("Unable to get response from QuickBooks. Unable to import inventory assemblies");
            }
            // Paging state is stored before the status check so iteratorStop can close this
            // response's iterator.
            hasMore = itemInventoryAssemblyQueryRs.getIteratorRemainingCount().intValue() > 0;
            iteratorId = itemInventoryAssemblyQueryRs.getIteratorID();
            if (!QbStatusConst.isSuccess(itemInventoryAssemblyQueryRs.getStatusCode())) {
                iteratorStop(itemInventoryAssemblyQueryRs.getStatusMessage(),
                        buildIteratorStopRequest(new ItemInventoryAssemblyQueryRq()),
                        "Unable to import inventory assemblies");
            } else {
                // parseAssemblies appends into the fresh list and registers each assembly in
                // oldItemMap.
                parseAssemblies(itemInventoryAssemblyQueryRs, items, uomMap);
            }
        } catch (FBAccountingException fbe) {
            FBLogger.error(fbe.getMessage(), fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Like parseInventoryItem, but on-hand quantity is always imported and the vendor part number
     * is always the item name. It also builds BOM lines from the assembly's component lines.
     */
    protected void parseAssemblies(
            ItemInventoryAssemblyQueryRs itemInventoryAssemblyQueryRs,
            List<OneToManyWrapper> items, Map<String, UomFpo> uomMap) {

        List<ItemInventoryAssemblyRet> itemInventoryAssemblyRetList =
                itemInventoryAssemblyQueryRs
                        .getItemInventoryAssemblyRetList();
        // A response without assemblies leaves items empty; paging state was already updated by
        // the caller.
        if (itemInventoryAssemblyRetList == null) {
            FBLogger.debug("Fishbowl was not able to find any inventory items in QuickBooks.");
            return;
        }
        for (ItemInventoryAssemblyRet item : itemInventoryAssemblyRetList) {
            // Registered before its BOM lines are read, so later item group lines can resolve the
            // assembly.
            oldItemMap.put(item.getListCore().getListID(), item);
            PartFpo partFpo = new PartFpo();
            partFpo.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            partFpo.setAccountingId(item.getListCore().getListID());
            partFpo.setAccountingHash(item.getListCore().getEditSequence());
            partFpo.setTypeId(PartTypeConst.INVENTORY.getId());
            if (item.getUnitOfMeasureSetRef() != null &&
                    uomMap.containsKey(item.getUnitOfMeasureSetRef().getListID())) {
                partFpo.setUomId(uomMap.get(item.getUnitOfMeasureSetRef().getListID()).getId());
            } else {
                // Default Part UOM type.
                partFpo.setUomId(1);
            }
            OneToManyWrapper oneToMany = new OneToManyWrapper(partFpo);
            ProductFpo productFpo = new ProductFpo();
            oneToMany.addAssociations(productFpo);
            productFpo.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            productFpo.setAccountingId(item.getListCore().getListID());
            productFpo.setAccountingHash(item.getListCore().getEditSequence());
            String num = item.getName();
            partFpo.setNum(num);
            productFpo.setNum(num);
            oneToMany.addAssociations(parseCustomFields(item.getDataExtRetList()));
            items.add(oneToMany);
            String salesDesc = item.getSalesDesc();
            String purchaseDesc = item.getPurchaseDesc();
            if (purchaseDesc != null) {
                partFpo.setDescription(purchaseDesc);
                if (purchaseDesc.length() > 252) {
                    partFpo.setDetails(purchaseDesc);
                }
            } else if (salesDesc != null) {
                partFpo.setDescription(salesDesc);
            } else {
                partFpo.setDescription(num);
            }
            if (salesDesc != null) {
                productFpo.setDescription(salesDesc);
                if (salesDesc.length() > 252) {
                    productFpo.setDetails(salesDesc);
                }
            } else {
                productFpo.setDescription(partFpo.getDescription());
                if (partFpo.getDetails() != null && partFpo.getDetails().length() > 0) {
                    productFpo.setDetails(partFpo.getDetails());
                }
            }
            if (item.getSalesPrice() != null) {
                productFpo.setPrice(new Money(Double.valueOf(item.getSalesPrice())));
            }
            // The active flag is always copied, inactive included, and the product follows the
            // part.
            partFpo.setActiveFlag(item.isActive());
            productFpo.setActiveFlag(partFpo.isActiveFlag());
            if (item.getListCore().getTimeCreated() != null) {
                partFpo.setDateCreated(
                        QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
                productFpo.setDateCreated(partFpo.getDateCreated());
            }
            if (item.getSalesTaxCodeRef() != null) {
                String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
                boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
                productFpo.setTaxableFlag(taxableFlag);
                setPurchaseTaxCode(salesTaxCodeRef, productFpo);
            }
            if (item.getAverageCost() != null) {
                partFpo.setStdCost(new Money(item.getAverageCost()));
            }
            if (item.getQuantityOnHand() != null) {
                partFpo.setCycleCountTol(new Quantity(item.getQuantityOnHand()));
            }
            if (item.getPrefVendorRef() != null) {
                GenericListRef vendor = item.getPrefVendorRef();
                VendorPartFpo vendorPartFpo = new VendorPartFpo();
                vendorPartFpo.setDefaultFlag(true);
                // No UOM id is set on this vendor part, unlike parseInventoryItem.
                vendorPartFpo.setLastCost(new Money(item.getPurchaseCost()));
                vendorPartFpo.setVendorPartNumber(partFpo.getNum());
                oneToMany.addAssociations(vendorPartFpo);
                String vendorName = "VP|" + vendor.getFullName();
                oneToMany.addAssociations(vendorName);
            }
            // import BOM
            List<BOMItem> bomItemList = new ArrayList<>();
            // BOM sort order starts at 1 and counts only inventory-ref lines that are kept.
            int count = 1;
            // Lines without an inventory ref are skipped without advancing count. Example: lines
            // [inventory, other kind, inventory] get sort ids 1 and 2.
            for (ItemInventoryAssemblyLine line : item.getItemInventoryAssemblyLineList()) {
                if ((line.getItemInventoryRef()) != null) {
                    BOMItem bomItem = new BOMItemImpl();
                    // only item we care about currently
                    bomItem.setQty(new Quantity(line.getQuantity()));
                    bomItem.setSortIDConfig(count);
                    // Every kept line becomes a RAW_GOOD with a new UOM object whose id is set
                    // next.
                    bomItem.setType(BOMItemTypeConst.RAW_GOOD);
                    bomItem.setUOM(new UOMImpl());
                    // -174 is set as the UOM id on every BOM line.
                    bomItem.getUOM().setUomId(-174);
                    count++;
                    // The component's short name comes from oldItemMap when it was imported
                    // earlier in this run. Otherwise the text after the last ':' of the full name
                    // is used. Example: "Parts:Bolt" -> "Bolt".
                    Object oldItem = oldItemMap.get(line.getItemInventoryRef().getListID());

                    if (oldItem != null) {
                        // A component found in oldItemMap uses its stored short name; the checks
                        // cover every kind this class registers except item groups and sales tax
                        // items, which fall to the last-segment rule.
                        if (oldItem instanceof ItemInventoryRet) {
                            bomItem.setDescription(((ItemInventoryRet)oldItem).getName());
                        } else if (oldItem instanceof ItemNonInventoryRet) {
                            bomItem.setDescription(((ItemNonInventoryRet)oldItem).getName());
                        } else if (oldItem instanceof ItemServiceRet) {
                            bomItem.setDescription(((ItemServiceRet)oldItem).getName());
                        } else if (oldItem instanceof ItemOtherChargeRet) {
                            bomItem.setDescription(((ItemOtherChargeRet)oldItem).getName());
                        } else if (oldItem instanceof ItemDiscountRet) {
                            bomItem.setDescription(((ItemDiscountRet)oldItem).getName());
                        } else if (oldItem instanceof ItemInventoryAssemblyRet) {
                            bomItem.setDescription(((ItemInventoryAssemblyRet)oldItem).getName());
                        } else {
                            // use the last segment of the full name
                            String sep = ":";
                            String name = line.getItemInventoryRef().getFullName();
                            if (name.contains(sep)) {
                                int lastIndex = name.lastIndexOf(sep);
                                name = name.substring(lastIndex + 1);
                            }
                            bomItem.setDescription(name);
                        }
                    } else {
                        // use the last segment of the full name
                        String sep = ":";
                        String name = line.getItemInventoryRef().getFullName();
                        if (name.contains(sep)) {
                            int lastIndex = name.lastIndexOf(sep);
                            name = name.substring(lastIndex + 1);
                        }
                        bomItem.setDescription(name);
                    }
                    bomItemList.add(bomItem);
                }
            }
            // An assembly with no inventory lines gets no BOM association at all rather than an
            // empty list.
            if (!bomItemList.isEmpty()) {
                oneToMany.addAssociations(bomItemList);
            }
            // Add account IDs for accounting entries.
            if (item.getCOGSAccountRef() != null) {
                // Accounts resolve through the static account map; a ListID not in it gives 0.
                partFpo.setCogsAccountId(findCachedAccountID(item.getCOGSAccountRef().
                        getListID()));
            }
            if (item.getAssetAccountRef() != null) {
                partFpo.setInventoryAccountId(findCachedAccountID(item.getAssetAccountRef().
                        getListID()));
            }
            if (item.getIncomeAccountRef() != null) {
                productFpo.setIncomeAccountId(findCachedAccountID(item.getIncomeAccountRef().
                        getListID()));
            }
        }
    }

    /**
     * Fetch and parse data from the ItemGroupQuery objects. Inventory Group Import..
     *
     * @return the imported inventory groups.
     */
    public List<OneToManyWrapper> getInventoryGroups() {
        FBLogger.debug("In getInventoryGroups");
        List<OneToManyWrapper> items = new ArrayList<>();
        try {
            //Add InventoryGroupsQueryRq
            ItemGroupQueryRq request = new ItemGroupQueryRq();
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
            request.addOwnerID("0");
            request.setMaxReturned(chunkSize);
            if (iteratorIdNull()) {
                request.setIterator(Iterator.START);
            } else {
                request.setIterator(Iterator.CONTINUE);
                request.setIteratorID(iteratorId);
            }
            QBXML response = qbConnectionManager.send(qbxml);
            ItemGroupQueryRs itemInventoryGroupsQueryRs =
                    
                            response.getResponse(ItemGroupQueryRs.class);
            if (itemInventoryGroupsQueryRs == null) {
                throw new ExceptionMainFree("Unable to get response from QuickBooks. Unable to import inventory groups");
            }
            // Paging state is stored before the status check so iteratorStop can close this
            // response's iterator.
            hasMore = itemInventoryGroupsQueryRs.getIteratorRemainingCount().intValue() > 0;
            iteratorId = itemInventoryGroupsQueryRs.getIteratorID();
            if (!QbStatusConst.isSuccess(itemInventoryGroupsQueryRs.getStatusCode())) {
                iteratorStop(itemInventoryGroupsQueryRs.getStatusMessage(),
                        buildIteratorStopRequest(new ItemGroupQueryRq()),
                        "Unable to import inventory groups");
            } else {
                // parseItemGroupQuery relies on oldItemMap, so groups should be fetched after
                // every other item type on this instance.
                parseItemGroupQuery(itemInventoryGroupsQueryRs, items);
            }
        } catch (FBAccountingException fbe) {
            FBLogger.error(fbe.getMessage(), fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Turns each QuickBooks item group into a kit product whose components are KitItemFpo lines
     * resolved through oldItemMap. A group naming any component not yet registered on this
     * instance is left out of items, so group import must follow the other item imports.
     */
    protected void parseItemGroupQuery(
            ItemGroupQueryRs itemInventoryGroupsQueryRs,
            List<OneToManyWrapper> items) {

        List<ItemGroupRet> itemGroupRetList =
                itemInventoryGroupsQueryRs
                        .getItemGroupRetList();

        if (itemGroupRetList == null) {
            FBLogger.debug("Fishbowl was not able to find any inventory items in QuickBooks.");
            return;
        }

        for (ItemGroupRet item : itemGroupRetList) {
            // Registered even when the group is left out below, so another group can still name it
            // as a component.
            oldItemMap.put(item.getListCore().getListID(), item);
            ProductFpo product = new ProductFpo();
            product.setNum(item.getName());
            if (item.getItemDesc() != null) {
                product.setDescription(item.getItemDesc());
            } else { // Description is required.
                product.setDescription(product.getNum());
            }
            // Details get the full text only past 252 characters, while the description keeps it
            // in every case.
            if (item.getItemDesc() != null && item.getItemDesc().length() > 252) {
                product.setDetails(item.getItemDesc());
            }
            product.setDateCreated(
                    QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            product.setAccountingId(item.getListCore().getListID());
            product.setAccountingHash(item.getListCore().getEditSequence());
            // Part id 0 and grouped-kit flags make the product a kit whose components are the
            // group lines below. Price comes from the components, not the kit.
            product.setPartId(0);
            product.setDefaultSoItemType(SOItemTypeConst.SALE.getId());
            product.setDisplayTypeId(KitDisplayTypeConst.SHOW_ALL.getId());
            product.setKitFlag(true);
            // we have kit items specified in groups
            product.setKitGroupedFlag(true);
            product.setShowSoComboFlag(true);
            product.setUsePriceFlag(false);
            // default UOM
            product.setUomId(1);

            // begin kit create
            OneToManyWrapper oneToMany = new OneToManyWrapper(product);
            // Custom fields are the first association, added before the kit lines; a group without
            // DataExtRet entries adds null here.
            oneToMany.addAssociations(parseCustomFields(item.getDataExtRetList()));
            // Becomes false if any line references an item not yet in oldItemMap; the whole group
            // is then left out of the result.
            boolean importGroup = true;
            List<KitItemFpo> kitItems = new ArrayList<>();
            int count = 1;
            for (ItemGroupLine line : item.getItemGroupLineList()) {
                KitItemFpo kitItem = new KitItemFpo();
                // Each line copies the group's creation date and, below, the group's UOM id 1.
                kitItem.setDateCreated(product.getDateCreated());
                kitItem.setDefaultQty(new Quantity(line.getQuantity()));
                // Zero or negative line quantities are raised to 1.
                if (kitItem.getDefaultQty().lessThanOrEqualTo(Quantity.ZERO)) {
                    kitItem.setDefaultQty(Quantity.ONE);
                }
                kitItem.setKitTypeId(KitTypeConst.KIT_ITEM.getId());
                kitItem.setMaxQty(Quantity.ZERO);
                kitItem.setMinQty(Quantity.ZERO);
                kitItem.setNote("");
                kitItem.setSoItemTypeId(SOItemTypeConst.SALE.getId());
                // Sort order follows the group's line order starting at 1, counting every line,
                // resolved or not.
                kitItem.setSortOrder(count++);
                kitItem.setQtyPriceAdjustment(Money.ZERO);
                kitItem.setUomId(product.getUomId());
                //now get the part we need to lookup
                Object oldItem = oldItemMap.get(line.getItemRef().getListID());
                if (oldItem != null) {
                    // Kinds map as follows: inventory, non-inventory, assembly, service and other
                    // charge give STANDARD lines with product id 1; tax items give TAX_RATE lines;
                    // discounts give DISCOUNT lines; any other registered kind, such as another
                    // group, gives a STANDARD line named by the reference's full name.
                    if (oldItem instanceof ItemInventoryRet) {
                        kitItem.setDescription(((ItemInventoryRet)oldItem).getName());
                        // The ids of 1 set on these kit items act as placeholders; the kit item
                        // type decides which id is used.
                        kitItem.setProductId(1);
                        kitItem.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
                    } else if (oldItem instanceof ItemNonInventoryRet) {
                        kitItem.setDescription(((ItemNonInventoryRet)oldItem).getName());
                        kitItem.setProductId(1);
                        kitItem.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
                    } else if (oldItem instanceof ItemInventoryAssemblyRet) {
                        kitItem.setDescription(((ItemInventoryAssemblyRet)oldItem).getName());
                        kitItem.setProductId(1);
                        kitItem.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
                    } else if (oldItem instanceof ItemServiceRet) {
                        kitItem.setDescription(((ItemServiceRet)oldItem).getName());
                        kitItem.setProductId(1);
                        kitItem.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
                    } else if (oldItem instanceof ItemOtherChargeRet) {
                        kitItem.setDescription(((ItemOtherChargeRet)oldItem).getName());
                        kitItem.setProductId(1);
                        kitItem.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
                    } else if (oldItem instanceof ItemSalesTaxRet) {
                        kitItem.setDescription(((ItemSalesTaxRet)oldItem).getName());
                        // Tax rate and discount lines set no product id; their own id field holds
                        // the placeholder instead.
                        kitItem.setTaxRateId(1);
                        // Tax and discount lines always get quantity 1, whatever QuickBooks sent.
                        kitItem.setDefaultQty(Quantity.ONE);
                        kitItem.setKitItemTypeId(KitItemTypeConst.TAX_RATE.getId());
                    } else if (oldItem instanceof ItemDiscountRet) {
                        kitItem.setDescription(((ItemDiscountRet)oldItem).getName());
                        kitItem.setDiscountId(1);
                        kitItem.setDefaultQty(Quantity.ONE);
                        kitItem.setKitItemTypeId(KitItemTypeConst.DISCOUNT.getId());
                    } else {
                        kitItem.setDescription(line.getItemRef().getFullName());
                        kitItem.setProductId(1);
                        kitItem.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
                    }
                } else { // the referenced item was not imported
                    importGroup = false;
                    // The line is still built and attached to the wrapper, but the wrapper itself
                    // is not added to items below.
                    kitItem.setDescription(line.getItemRef().getFullName());
                    kitItem.setKitProductId(1);
                    kitItem.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
                }
                kitItems.add(kitItem);
            }

            // A group with no lines gets no kit association.
            if (!kitItems.isEmpty()) {
                oneToMany.addAssociations(kitItems);
            }
            if (importGroup) {
                items.add(oneToMany);
            }
            // Runs after the wrapper may already be in items; the product object is shared, so the
            // flag still applies.
            product.setActiveFlag(item.isActive());
        }
    }

    /**
     * Returns the raw unit-of-measure sets; callers build the uomMap the item getters use. Throws
     * when there is no response or the status is not success.
     */
    public List<UnitOfMeasureSetRet> importUoms() {
        // Not paged; all unit-of-measure sets come back in one response and no paging field
        // changes.
        UnitOfMeasureSetQueryRq unitOfMeasureSetQueryRq = new UnitOfMeasureSetQueryRq();
        QBXML request = new QBXML(unitOfMeasureSetQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
        QBXML response = qbConnectionManager.send(request);
        UnitOfMeasureSetQueryRs unitOfMeasureSetQueryRs =
                
                        response.getResponse(UnitOfMeasureSetQueryRs.class);
        // Unlike most getters here, a failed status throws a plain ExceptionMainFree with the
        // QuickBooks message and no iterator handling.
        if (unitOfMeasureSetQueryRs == null) {
            throw new ExceptionMainFree("Unable to import units of measure from QuickBooks: Unable to get response from QuickBooks.");
        }
        if (!QbStatusConst.isSuccess(unitOfMeasureSetQueryRs.getStatusCode())) {
            throw new ExceptionMainFree("Unable to import units of measure from QuickBooks: " +
                    unitOfMeasureSetQueryRs.getStatusMessage());
        }
        return unitOfMeasureSetQueryRs.getUnitOfMeasureSetRetList();
    }

    /**
     * Fetch and parse data from the ItemNonInventory objects.
     *
     * @return the imported non-inventory items.
     */
    public List<OneToManyWrapper> getNonInventory(Map<String, UomFpo> uomMap) {
        FBLogger.debug("In get non-inventory");
        List<OneToManyWrapper> items = new ArrayList<>();
        try {
            // Add ItemNonInventoryQueryRq
            ItemNonInventoryQueryRq request = new ItemNonInventoryQueryRq();
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

            request.addOwnerID("0");
            request.setMaxReturned(chunkSize);
            if (iteratorIdNull()) {
                request.setIterator(Iterator.START);
            } else {
                request.setIterator(Iterator.CONTINUE);
                request.setIteratorID(iteratorId);
            }
            QBXML response = qbConnectionManager.send(qbxml);
            ItemNonInventoryQueryRs itemNonInventoryQueryRs =
                    response.getResponse(ItemNonInventoryQueryRs.class);
            if (itemNonInventoryQueryRs == null) {
                throw new ExceptionMainFree("Unable to get response from QuickBooks. Unable to import non-inventory items from QuickBooks");
            }
            // Paging state is stored before the status check so iteratorStop can close this
            // response's iterator.
            hasMore = itemNonInventoryQueryRs.getIteratorRemainingCount().intValue() > 0;
            iteratorId = itemNonInventoryQueryRs.getIteratorID();
            if (!QbStatusConst.isSuccess(itemNonInventoryQueryRs.getStatusCode())) {
                iteratorStop(itemNonInventoryQueryRs.getStatusMessage(), buildIteratorStopRequest(
                        new ItemNonInventoryQueryRq()), "Unable to import non-inventory items from QuickBooks");
            } else {
                // parseNonInventoryItems appends into the fresh list and registers each item in
                // oldItemMap.
                parseNonInventoryItems(itemNonInventoryQueryRs, items, uomMap);
            }
        } catch (FBAccountingException fbe) {
            FBLogger.error(fbe.getMessage(), fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Non-inventory items arrive either as SalesOrPurchase (one description and price) or as
     * SalesAndPurchase (separate purchase and sales sides). Only the second form carries cost,
     * vendor and accounts.
     */
    protected void parseNonInventoryItems(
            ItemNonInventoryQueryRs itemNonInventoryQueryRs,
            List<OneToManyWrapper> items, Map<String, UomFpo> uomMap) {

        List<ItemNonInventoryRet> itemNonInventoryRetList =
                itemNonInventoryQueryRs
                        .getItemNonInventoryRetList();

        if (itemNonInventoryRetList == null) {
            FBLogger.debug("Fishbowl was not able to find any non-inventory items in QuickBooks.");
            return;
        }

        for (ItemNonInventoryRet item : itemNonInventoryRetList) {
            oldItemMap.put(item.getListCore().getListID(), item);
            PartFpo part = new PartFpo();
            part.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            part.setAccountingId(item.getListCore().getListID());
            part.setAccountingHash(item.getListCore().getEditSequence());
            // Non-inventory items always become NON_INVENTORY parts.
            part.setTypeId(PartTypeConst.NON_INVENTORY.getId());
            if (item.getUnitOfMeasureSetRef() != null &&
                    uomMap.containsKey(item.getUnitOfMeasureSetRef().getListID())) {
                part.setUomId(uomMap.get(item.getUnitOfMeasureSetRef().getListID()).getId());
            } else {
                // Default Part UOM type.
                part.setUomId(1);
            }
            OneToManyWrapper oneToMany = new OneToManyWrapper(part);
            ProductFpo product = new ProductFpo();
            oneToMany.addAssociations(product);
            product.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            product.setAccountingId(item.getListCore().getListID());
            product.setAccountingHash(item.getListCore().getEditSequence());
            // Added to items before description and price are filled; the shared objects still
            // receive them.
            items.add(oneToMany);
            String num = item.getName();
            part.setNum(num);
            product.setNum(num);
            // The product takes the part's UOM id here, before pricing, unlike parseInventoryItem,
            // which copies it later.
            product.setUomId(part.getUomId());
            oneToMany.addAssociations(parseCustomFields(item.getDataExtRetList()));

            // Example of the SalesOrPurchase form: desc "Widget" and price "9.5" give part and
            // product description "Widget" and product price 9.5, with no cost, vendor or account
            // ids.
            if (item.getSalesOrPurchase() != null) {
                SalesOrPurchase salesOrPurchase = item.getSalesOrPurchase();
                if (salesOrPurchase.getDesc() != null) {
                    part.setDescription(salesOrPurchase.getDesc());
                    product.setDescription(part.getDescription());
                    if (salesOrPurchase.getDesc().length() > 252) {
                        part.setDetails(salesOrPurchase.getDesc());
                        product.setDetails(salesOrPurchase.getDesc());
                    }
                } else { // Description is required.
                    part.setDescription(part.getNum());
                    product.setDescription(part.getNum());
                }
                if (salesOrPurchase.getPrice() != null) {
                    product.setPrice(new Money(Double.valueOf(salesOrPurchase.getPrice())));
                }
            } else if (item.getSalesAndPurchase() != null) {
                SalesAndPurchase salesAndPurchase = item.getSalesAndPurchase();
                if (salesAndPurchase.getPurchaseDesc() != null) {
                    part.setDescription(salesAndPurchase.getPurchaseDesc());
                    if (salesAndPurchase.getPurchaseDesc().length() > 252) {
                        part.setDetails(salesAndPurchase.getPurchaseDesc());
                    }
                } else { // Description is required.
                    part.setDescription(part.getNum());
                }
                if (salesAndPurchase.getSalesDesc() != null) {
                    product.setDescription(salesAndPurchase.getSalesDesc());
                    if (salesAndPurchase.getSalesDesc().length() > 252) {
                        product.setDetails(salesAndPurchase.getSalesDesc());
                    }
                } else { // Description is required.
                    product.setDescription(part.getDescription());
                    if (part.getDetails() != null && part.getDetails().length() > 0) {
                        product.setDetails(part.getDetails());
                    }
                }
                if (salesAndPurchase.getPurchaseCost() != null) {
                    // The purchase cost string becomes the part's standard cost through
                    // Double.valueOf.
                    part.setStdCost(new Money(Double.valueOf(salesAndPurchase.getPurchaseCost())));
                }
                if (salesAndPurchase.getSalesPrice() != null) {
                    product.setPrice(new Money(Double.valueOf(salesAndPurchase.getSalesPrice())));
                }
                if (salesAndPurchase.getPrefVendorRef() != null) {
                    // The preferred vendor comes through getVendorListRef here, while inventory
                    // items read a GenericListRef directly.
                    VendorListRef vendor = salesAndPurchase.getPrefVendorRef().getVendorListRef();
                    VendorPartFpo vendorPartFpo = new VendorPartFpo();
                    vendorPartFpo.setUomId(part.getUomId());
                    vendorPartFpo.setDefaultFlag(true);
                    vendorPartFpo.setLastCost(new Money(salesAndPurchase.getPurchaseCost()));
                    vendorPartFpo.setVendorPartNumber(part.getNum());
                    oneToMany.addAssociations(vendorPartFpo);
                    String vendorName = "VP|" + vendor.getFullName();
                    oneToMany.addAssociations(vendorName);
                }
                // The expense account is used for both the COGS and inventory accounts; 0 when
                // absent or not cached.
                int asAccountID = 0;
                if (salesAndPurchase.getExpenseAccountRef() != null) {
                    asAccountID = findCachedAccountID(salesAndPurchase.getExpenseAccountRef().getListID());
                }
                part.setCogsAccountId(asAccountID);
                part.setInventoryAccountId(asAccountID);
                // Example: an expense account cached as 42 and no income account give COGS and
                // inventory ids 42 and an income id of 0.
                if (salesAndPurchase.getIncomeAccountRef() != null) {
                    asAccountID = findCachedAccountID(salesAndPurchase.getIncomeAccountRef().getListID());
                } else {
                    asAccountID = 0;
                }
                product.setIncomeAccountId(asAccountID);
            }

            // The active flag is set only when true; inactive items keep the objects' default
            // flag.
            if (item.isActive()) {
                part.setActiveFlag(item.isActive());
                product.setActiveFlag(part.isActiveFlag());
            }
            // Only the part's date is refreshed here; the product keeps the date set when it was
            // created.
            if (item.getListCore().getTimeCreated() != null) {
                part.setDateCreated(
                        QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            }
            if (item.getSalesTaxCodeRef() != null) {
                String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
                // Taxable status comes from the lazily loaded sales tax code map, with the
                // driver's non-taxable code as the fallback rule.
                boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
                product.setTaxableFlag(taxableFlag);
                setPurchaseTaxCode(salesTaxCodeRef, product);
            }
        }
    }

    /**
     * Fetch and parse data from the ItemService objects.
     *
     * @return the imported service items.
     */
    public List<OneToManyWrapper> getServiceItems(Map<String, UomFpo> uomMap) {
        List<OneToManyWrapper> items = new ArrayList<>();
        try {
            ItemServiceQueryRq request = new ItemServiceQueryRq();
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
            request.addOwnerID("0");
            request.setMaxReturned(chunkSize);
            if (iteratorIdNull()) {
                request.setIterator(Iterator.START);
            } else {
                request.setIterator(Iterator.CONTINUE);
                request.setIteratorID(iteratorId);
            }
            QBXML response = qbConnectionManager.send(qbxml);
            ItemServiceQueryRs itemServiceQueryRs = response.getResponse(0,
                    ItemServiceQueryRs.class);
            if (itemServiceQueryRs == null) {
                throw new ExceptionMainFree("Unable to get ItemServiceQueryRs from QuickBooks " +
                        "Unable to import service items");
            }
            // Paging state is stored before the status check so iteratorStop can close this
            // response's iterator.
            hasMore = itemServiceQueryRs.getIteratorRemainingCount().intValue() > 0;
            iteratorId = itemServiceQueryRs.getIteratorID();
            if (!QbStatusConst.isSuccess(itemServiceQueryRs.getStatusCode())) {
                iteratorStop(itemServiceQueryRs.getStatusMessage(), buildIteratorStopRequest(
                        new ItemServiceQueryRq()), "Unable to import service items");
            } else {
                // parseServiceItems appends into the fresh list and registers each item in
                // oldItemMap.
                parseServiceItems(itemServiceQueryRs, items, uomMap);
            }
        } catch (FBAccountingException fbe) {
            FBLogger.error(fbe.getMessage(), fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Same mapping as parseNonInventoryItems but with SERVICE part type, and the active flag is
     * always copied.
     */
    protected void parseServiceItems(
            ItemServiceQueryRs itemServiceQueryRs, List<OneToManyWrapper> items,
            Map<String, UomFpo> uomMap) {
        List<ItemServiceRet> itemServiceRetList = itemServiceQueryRs.getItemServiceRetList();
        if (itemServiceRetList == null) {
            FBLogger.debug("Fishbowl was not able to find any service items in QuickBooks.");
            return;
        }
        for (ItemServiceRet item : itemServiceRetList) {
            oldItemMap.put(item.getListCore().getListID(), item);
            PartFpo part = new PartFpo();
            part.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            part.setAccountingId(item.getListCore().getListID());
            part.setAccountingHash(item.getListCore().getEditSequence());
            // Services always become SERVICE parts; the rest mirrors parseNonInventoryItems,
            // including both description forms and the expense-for-both account rule.
            part.setTypeId(PartTypeConst.SERVICE.getId());
            if (item.getUnitOfMeasureSetRef() != null &&
                    uomMap.containsKey(item.getUnitOfMeasureSetRef().getListID())) {
                part.setUomId(uomMap.get(item.getUnitOfMeasureSetRef().getListID()).getId());
            } else {
                // Default Part UOM type.
                part.setUomId(1);
            }
            OneToManyWrapper oneToMany = new OneToManyWrapper(part);
            ProductFpo product = new ProductFpo();
            oneToMany.addAssociations(product);
            product.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            product.setAccountingId(item.getListCore().getListID());
            product.setAccountingHash(item.getListCore().getEditSequence());
            items.add(oneToMany);
            String num = item.getName();
            part.setNum(num);
            product.setNum(num);
            product.setUomId(part.getUomId());
            oneToMany.addAssociations(parseCustomFields(item.getDataExtRetList()));

            if (item.getSalesOrPurchase() != null) {
                SalesOrPurchase salesOrPurchase = item.getSalesOrPurchase();
                if (salesOrPurchase.getDesc() != null) {
                    part.setDescription(salesOrPurchase.getDesc());
                    product.setDescription(part.getDescription());
                    if (salesOrPurchase.getDesc().length() > 252) {
                        part.setDetails(salesOrPurchase.getDesc());
                        product.setDetails(salesOrPurchase.getDesc());
                    }
                } else { // Description is required.
                    part.setDescription(part.getNum());
                    product.setDescription(part.getNum());
                }
                if (salesOrPurchase.getPrice() != null) {
                    product.setPrice(new Money(Double.valueOf(salesOrPurchase.getPrice())));
                }
            } else if (item.getSalesAndPurchase() != null) {
                SalesAndPurchase salesAndPurchase = item.getSalesAndPurchase();
                if (salesAndPurchase.getPurchaseDesc() != null) {
                    part.setDescription(salesAndPurchase.getPurchaseDesc());
                    if (salesAndPurchase.getPurchaseDesc().length() > 252) {
                        part.setDetails(salesAndPurchase.getPurchaseDesc());
                    }
                } else { // Description is required.
                    part.setDescription(part.getNum());
                }
                if (salesAndPurchase.getSalesDesc() != null) {
                    product.setDescription(salesAndPurchase.getSalesDesc());
                    if (salesAndPurchase.getSalesDesc().length() > 252) {
                        product.setDetails(salesAndPurchase.getSalesDesc());
                    }
                } else { // Description is required.
                    product.setDescription(part.getDescription());
                    if (part.getDetails() != null && part.getDetails().length() > 0) {
                        product.setDetails(part.getDetails());
                    }
                }
                if (salesAndPurchase.getPurchaseCost() != null) {
                    part.setStdCost(new Money(Double.valueOf(salesAndPurchase.getPurchaseCost())));
                }
                if (salesAndPurchase.getSalesPrice() != null) {
                    product.setPrice(new Money(Double.valueOf(salesAndPurchase.getSalesPrice())));
                }
                if (salesAndPurchase.getPrefVendorRef() != null) {
                    VendorListRef vendor = salesAndPurchase.getPrefVendorRef().getVendorListRef();
                    VendorPartFpo vendorPartFpo = new VendorPartFpo();
                    vendorPartFpo.setDefaultFlag(true);
                    vendorPartFpo.setUomId(part.getUomId());
                    // Last cost comes from the purchase cost string as given, while the part's
                    // standard cost above is parsed with Double.valueOf.
                    vendorPartFpo.setLastCost(new Money(salesAndPurchase.getPurchaseCost()));
                    vendorPartFpo.setVendorPartNumber(part.getNum());
                    oneToMany.addAssociations(vendorPartFpo);
                    String vendorName = "VP|" + vendor.getFullName();
                    oneToMany.addAssociations(vendorName);
                }
                int asAccountID = 0;
                if (salesAndPurchase.getExpenseAccountRef() != null) {
                    asAccountID = findCachedAccountID(salesAndPurchase.getExpenseAccountRef().getListID());
                }
                part.setCogsAccountId(asAccountID);
                part.setInventoryAccountId(asAccountID);
                if (salesAndPurchase.getIncomeAccountRef() != null) {
                    asAccountID = findCachedAccountID(salesAndPurchase.getIncomeAccountRef().getListID());
                } else {
                    asAccountID = 0;
                }
                product.setIncomeAccountId(asAccountID);
            }

            // The active flag is copied in every case, inactive included.
            part.setActiveFlag(item.isActive());
            product.setActiveFlag(part.isActiveFlag());
            if (item.getListCore().getTimeCreated() != null) {
                part.setDateCreated(
                        QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            }
            if (item.getSalesTaxCodeRef() != null) {
                String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
                boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
                product.setTaxableFlag(taxableFlag);
                setPurchaseTaxCode(salesTaxCodeRef, product);
            }
        }
    }

    /**
     * Fetch and parse data from the ItemOtherCharge objects.
     *
     * @return the imported other charge items.
     */
    public List<OneToManyWrapper> getOtherChargeItems() {
        // Unlike the other item getters, there is no try block here, so an FBAccountingException
        // from iteratorStop reaches the caller without a second log entry.
        FBLogger.debug("In getOtherChargeItems");
        List<OneToManyWrapper> items = new ArrayList<>();
        ItemOtherChargeQueryRq request = new ItemOtherChargeQueryRq();
        QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
        request.addOwnerID("0");
        request.setMaxReturned(chunkSize);
        if (iteratorIdNull()) {
            request.setIterator(Iterator.START);
        } else {
            request.setIterator(Iterator.CONTINUE);
            request.setIteratorID(iteratorId);
        }
        QBXML response = qbConnectionManager.send(qbxml);
        ItemOtherChargeQueryRs itemOtherChargeQueryRs = response
                .getResponse(0, ItemOtherChargeQueryRs.class);
        if (itemOtherChargeQueryRs == null) {
            throw new ExceptionMainFree("Unable to get ItemOtherChargeQueryRs from QuickBooks " +
                    "Unable to import other charges.");
        }
        // Paging state is stored before the status check so iteratorStop can close this response's
        // iterator.
        hasMore = itemOtherChargeQueryRs.getIteratorRemainingCount().intValue() > 0;
        iteratorId = itemOtherChargeQueryRs.getIteratorID();
        if (!QbStatusConst.isSuccess(itemOtherChargeQueryRs.getStatusCode())) {
            iteratorStop(itemOtherChargeQueryRs.getStatusMessage(), buildIteratorStopRequest(
                    new ItemOtherChargeQueryRq()), "Unable to import other charges.");
        } else {
            // The item list comes first in this parser's arguments, the reverse of the other item
            // parsers.
            parseItemOtherChargeResponse(items, itemOtherChargeQueryRs);
        }
        return items;
    }

    /**
     * Maps other charges like non-inventory items, but always as SERVICE parts with UOM 1,
     * skipping those whose full name begins with "FB_".
     */
    protected void parseItemOtherChargeResponse(List<OneToManyWrapper> items,
                                                ItemOtherChargeQueryRs itemOtherChargeQueryRs) {
        List<ItemOtherChargeRet> itemOtherChargeRetList = itemOtherChargeQueryRs
                .getItemOtherChargeRetList();
        if (itemOtherChargeRetList == null) {
            FBLogger.debug("Fishbowl was not able to find any other charge items in QuickBooks.");
            return;
        }
        for (ItemOtherChargeRet item : itemOtherChargeRetList) {
            // Registered even for skipped "FB_" items so groups referencing them still resolve.
            oldItemMap.put(item.getListCore().getListID(), item);
            // Exclude FB system items.
            String name = item.getFullName();
            // Names starting with "FB_" are skipped and never become parts.
            if (name.startsWith("FB_")) {
                continue;
            }
            PartFpo part = new PartFpo();
            part.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            part.setAccountingId(item.getListCore().getListID());
            part.setAccountingHash(item.getListCore().getEditSequence());
            part.setTypeId(PartTypeConst.SERVICE.getId());
            // Default Part UOM type.
            part.setUomId(1);
            // No product UOM id is set for other charges, unlike non-inventory and service items,
            // and uomMap is not consulted.
            OneToManyWrapper oneToMany = new OneToManyWrapper(part);
            ProductFpo product = new ProductFpo();
            oneToMany.addAssociations(product);
            product.setDateCreated(QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            product.setAccountingId(item.getListCore().getListID());
            product.setAccountingHash(item.getListCore().getEditSequence());
            items.add(oneToMany);
            String num = item.getName();
            part.setNum(num);
            product.setNum(num);
            oneToMany.addAssociations(parseCustomFields(item.getDataExtRetList()));

            if (item.getSalesOrPurchase() != null) {
                SalesOrPurchase salesOrPurchase = item.getSalesOrPurchase();
                if (salesOrPurchase.getDesc() != null) {
                    part.setDescription(salesOrPurchase.getDesc());
                    product.setDescription(part.getDescription());
                    if (salesOrPurchase.getDesc().length() > 252) {
                        part.setDetails(salesOrPurchase.getDesc());
                        product.setDetails(salesOrPurchase.getDesc());
                    }
                } else { // Description is required.
                    part.setDescription(part.getNum());
                    product.setDescription(part.getNum());
                }
                if (salesOrPurchase.getPrice() != null) {
                    product.setPrice(new Money(Double.valueOf(salesOrPurchase.getPrice())));
                }
            } else if (item.getSalesAndPurchase() != null) {
                SalesAndPurchase salesAndPurchase = item.getSalesAndPurchase();
                if (salesAndPurchase.getPurchaseDesc() != null) {
                    part.setDescription(salesAndPurchase.getPurchaseDesc());
                    if (salesAndPurchase.getPurchaseDesc().length() > 252) {
                        part.setDetails(salesAndPurchase.getPurchaseDesc());
                    }
                } else { // Description is required.
                    part.setDescription(part.getNum());
                }
                if (salesAndPurchase.getSalesDesc() != null) {
                    product.setDescription(salesAndPurchase.getSalesDesc());
                    if (salesAndPurchase.getSalesDesc().length() > 252) {
                        product.setDetails(salesAndPurchase.getSalesDesc());
                    }
                } else { // Description is required.
                    product.setDescription(part.getDescription());
                    if (part.getDetails() != null && part.getDetails().length() > 0) {
                        product.setDetails(part.getDetails());
                    }
                }
                if (salesAndPurchase.getPurchaseCost() != null) {
                    part.setStdCost(new Money(Double.valueOf(salesAndPurchase.getPurchaseCost())));
                }
                if (salesAndPurchase.getSalesPrice() != null) {
                    product.setPrice(new Money(Double.valueOf(salesAndPurchase.getSalesPrice())));
                }
                if (salesAndPurchase.getPrefVendorRef() != null) {
                    VendorListRef vendor = salesAndPurchase.getPrefVendorRef().getVendorListRef();
                    VendorPartFpo vendorPartFpo = new VendorPartFpo();
                    vendorPartFpo.setDefaultFlag(true);
                    // No UOM id is set on this vendor part.
                    vendorPartFpo.setLastCost(new Money(salesAndPurchase.getPurchaseCost()));
                    vendorPartFpo.setVendorPartNumber(part.getNum());
                    oneToMany.addAssociations(vendorPartFpo);
                    String vendorName = "VP|" + vendor.getFullName();
                    oneToMany.addAssociations(vendorName);
                }
                int asAccountID = 0;
                if (salesAndPurchase.getExpenseAccountRef() != null) {
                    asAccountID = findCachedAccountID(salesAndPurchase.getExpenseAccountRef().getListID());
                }
                part.setCogsAccountId(asAccountID);
                part.setInventoryAccountId(asAccountID);
                if (salesAndPurchase.getIncomeAccountRef() != null) {
                    asAccountID = findCachedAccountID(salesAndPurchase.getIncomeAccountRef().getListID());
                } else {
                    asAccountID = 0;
                }
                product.setIncomeAccountId(asAccountID);
            }

            // The active flag is copied in every case, and the product follows the part.
            part.setActiveFlag(item.isActive());
            product.setActiveFlag(part.isActiveFlag());
            if (item.getListCore().getTimeCreated() != null) {
                part.setDateCreated(
                        QBUtil.qbDateTimeToDate(item.getListCore().getTimeCreated()));
            }
            if (item.getSalesTaxCodeRef() != null) {
                String salesTaxCodeRef = item.getSalesTaxCodeRef().getFullName();
                boolean taxableFlag = isSalesTaxCodeRefTaxable(salesTaxCodeRef);
                product.setTaxableFlag(taxableFlag);
                setPurchaseTaxCode(salesTaxCodeRef, product);
            }
        }
    }

    /**
     * Fetch and parse data from the ItemDiscount objects.
     *
     * @return the imported discounts.
     */
    public List<DiscountFpo> getDiscountItems() {
        List<DiscountFpo> items = new ArrayList<>();
        try {
            ItemDiscountQueryRq request = new ItemDiscountQueryRq();
            // STOP_ON_ERROR, unlike the other item iterators.
            QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
            request.addOwnerID("0");
            request.setMaxReturned(chunkSize);
            if (iteratorIdNull()) {
                request.setIterator(Iterator.START);
            } else {
                request.setIterator(Iterator.CONTINUE);
                request.setIteratorID(iteratorId);
            }
            QBXML response = qbConnectionManager.send(qbxml);
            ItemDiscountQueryRs itemDiscountQueryRs = response
                    .getResponse(ItemDiscountQueryRs.class);
            if (itemDiscountQueryRs == null) {
                throw new ExceptionMainFree("Did not get a response from QuickBooks." +
                        " Unable to import discounts");
            }
            // Paging state is stored before the status check so iteratorStop can close this
            // response's iterator.
            hasMore = itemDiscountQueryRs.getIteratorRemainingCount().intValue() > 0;
            iteratorId = itemDiscountQueryRs.getIteratorID();
            if (!QbStatusConst.isSuccess(itemDiscountQueryRs.getStatusCode())) {
                iteratorStop(itemDiscountQueryRs.getStatusMessage(), buildIteratorStopRequest(
                        new ItemDiscountQueryRq()), "Unable to import discounts");
            } else {
                parseDiscounts(items, itemDiscountQueryRs);
            }
        } catch (FBAccountingException fbe) {
            FBLogger.error(fbe.getMessage(), fbe);
            throw fbe;
        }
        return items;
    }

    /**
     * Builds one DiscountFpo per discount item, with no wrapper or associations; items whose full
     * name begins with "FB_" are registered in oldItemMap but not returned.
     */
    protected void parseDiscounts(List<DiscountFpo> items,
                                  ItemDiscountQueryRs itemDiscountQueryRs) {

        List<ItemDiscountRet> itemDiscountRetList =
                itemDiscountQueryRs
                        .getItemDiscountRetList();

        if (itemDiscountRetList == null) {
            FBLogger.debug("Fishbowl was not able to find any discount items in QuickBooks.");
            return;
        }

        for (ItemDiscountRet item : itemDiscountRetList) {
            // Registered before the "FB_" check, so item groups can still name skipped discounts
            // as DISCOUNT lines.
            oldItemMap.put(item.getListCore().getListID(), item);
            // Exclude FB system items.
            String name = item.getFullName();
            if (name.startsWith("FB_")) {
                continue;
            }
            DiscountFpo discountFpo = new DiscountFpo();
            // Added before its fields are filled; the same object receives them below.
            items.add(discountFpo);
            discountFpo.setName(item.getName());
            if (item.getItemDesc() != null) {
                discountFpo.setDescription(item.getItemDesc());
            }
            // Get the as account.
            AccountFBData account = CacheListType.AS_ACCOUNT.
                    getByPropertyIgnoreCase(item.getAccountRef().getFullName(), AccountFBData :: getName);
            if (account != null && account.getType() == ASAccountTypeConst.INCOME) {
                discountFpo.setIncomeAsAccountId(account.getId());
            } else if (account != null && account.getType() == ASAccountTypeConst.EXPENSE) {
                discountFpo.setExpenseAsAccountId(account.getId());
            }
            // A fixed discount rate takes precedence over a percent when both are present.
            if (item.getDiscountRate() != null) {
                discountFpo.setTypeId(ItemAdjustTypeConst.AMOUNT.getId());
                discountFpo.setAmount(new Money(Double.valueOf(item.getDiscountRate())));
            } else if (item.getDiscountRatePercent() != null) {
                discountFpo.setTypeId(ItemAdjustTypeConst.PERCENTAGE.getId());
                Percent percent = new Percent(item.getDiscountRatePercent());
                discountFpo.setPercentage(percent);
            }
        }
    }

    /**
     * Fetch and parse data from the ShipMethod objects.
     *
     * @return the imported carriers.
     */
    public List<CarrierFpo> getShipMethods() {
        // Name-range paging like getUsers, but on its own list, with STOP_ON_ERROR and no finally
        // block, so firstTime turns false only when a successful response arrives.
        FBLogger.debug("In getShipMethods");
        List<CarrierFpo> items = new ArrayList<>();
        ShipMethodQueryRq shipMethodQueryRq = new ShipMethodQueryRq();

        QBXML qbxml = new QBXML(shipMethodQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        // MaxReturned is set through the ListFilter constructor; the name filter, when added, goes
        // on this same filter object.
        ListFilter listFilter = new ListFilter(chunkSize);
        ListQuery listQuery = new ListQuery(listFilter);
        shipMethodQueryRq.setListQuery(listQuery);
        if (!firstTime) {
            UtilJibx.addNameRangeFilter(listFilter, lastName);
        }
        QBXML response = qbConnectionManager.send(qbxml);
        ShipMethodQueryRs shipMethodQueryRs = response.getResponse(0,
                ShipMethodQueryRs.class);
        if (shipMethodQueryRs != null) {
            if (QbStatusConst.isSuccess(shipMethodQueryRs.getStatusCode())) {
                List<ShipMethodRet> shipMethodRetList = shipMethodQueryRs.getShipMethodRetList();
                ShipMethodRet item = null;
                if (shipMethodRetList != null) {
                    for (ShipMethodRet shipMethodRet : shipMethodRetList) {
                        item = shipMethodRet;
                        CarrierFpo carrier = new CarrierFpo();
                        carrier.setName(item.getName());
                        // Required desc; hold this from the user.
                        carrier.setDescription("Imported from QuickBooks");
                        carrier.setActiveFlag(Boolean.TRUE);
                        carrier.setReadOnly(Boolean.FALSE);
                        items.add(carrier);
                    }
                    // Counts every returned row, since every ship method becomes a carrier.
                    // Example: 251 rows at chunkSize 251 keep paging and return 250 carriers.
                    if (shipMethodRetList.size() < chunkSize) {
                        moreItems = false;
                        lastName = "";
                    } else {
                        if (item != null) {
                            if (lastName.equalsIgnoreCase(item.getName())) {
                                chunkSize += 10;
                                FBLogger.error("Chunking size being increased to " + chunkSize);
                            }
                            lastName = item.getName();
                        }
                        // Drops the last carrier of a full chunk; its name starts the next chunk's
                        // filter.
                        items.remove(items.size() - 1);
                    }
                    firstTime = false;
                } else {
                    FBLogger.debug("Fishbowl was not able to find any ship method references in QuickBooks.");
                    moreItems = false;
                    firstTime = false;
                }
            } else {
                // A failed status or missing response ends paging without an error and returns the
                // list, which is empty at this point.
                moreItems = false;
            }
        } else {
            moreItems = false;
        }
        return items;
    }

    /**
     * Refreshes the driver's tracking flags from preferences; the throwaway CompanyInfo is
     * discarded.
     */
    protected void getCurrentSettings() {
        // A missing response or non-zero status changes nothing, leaving the driver's earlier
        // flags in place.
        PreferencesQueryRq request = new PreferencesQueryRq();
        QBXML qbxml = new QBXML(request, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = qbConnectionManager.send(qbxml);
        PreferencesQueryRs preferencesQueryRs = response.getResponse(0,
                PreferencesQueryRs.class);
        if (preferencesQueryRs != null) {
            if (preferencesQueryRs.getStatusCode() == 0) {
                CompanyInfo ci = new CompanyInfo(null);
                // Only the driver-side effects of parsePreferences matter here; the CompanyInfo is
                // never read.
                parsePreferences(preferencesQueryRs, ci);
                return;
            }
        }
    }

    /**
     * Sales reps without an entity ref are skipped and not counted. The rep's first name is used
     * as the user name. Returns only the count of users added.
     */
    private int parseUsers(SalesRepQueryRs salesRepRs, ArrayList<OneToManyWrapper> items) {
        int numReturned = 0;
        List<SalesRepRet> salesRepRetList = salesRepRs
                .getSalesRepRetList();
        if (salesRepRetList == null) {
            return 0;
        }
        for (SalesRepRet salesRepRet : salesRepRetList) {
            // The wrapper is built before the entity ref check and simply dropped when the rep is
            // skipped.
            SysUserFpo sysUserFpo = new SysUserFpo();
            OneToManyWrapper oneToMany = new OneToManyWrapper(sysUserFpo);
            if (salesRepRet.getSalesRepEntityRef() == null) {
                continue;
            }
            // Handle the EntityRef object attributes.
            String fullName = salesRepRet.getSalesRepEntityRef().getFullName();
            String firstName = QBUtil.getNameFirst(fullName);
            // This local shadows the lastName paging field; the field is not changed here.
            String lastName = QBUtil.getNameLast(fullName);
            // User name and first name hold the same value, the first part of the entity's full
            // name as QBUtil splits it.
            sysUserFpo.setUserName(firstName);
            sysUserFpo.setFirstName(firstName);
            sysUserFpo.setLastName(lastName);
            // Initials come straight from the sales rep record.
            sysUserFpo.setInitials(salesRepRet.getInitial());
            items.add(oneToMany);
            numReturned++;
        }
        return numReturned;
    }

    /**
     * Set data received from customerQueryRs into AccountingObject.
     *
     * @param customerQueryRs QuickBooks Customer Object that the parsed data will come from
     * @param items           an array list of customers (often empty) used to hold imported
     *                        customers
     * @param importJobs      true if jobs/sub customers should be imported
     */
    private void parseCustomers(CustomerQueryRs customerQueryRs, ArrayList<OneToManyWrapper> items,
                                boolean importJobs) {
        List<CustomerRet> customerRetList = customerQueryRs.getCustomerRetList();
        if (customerRetList == null) {
            return;
        }
        for (CustomerRet customerRet : customerRetList) {
            // Example: with importJobs false, a customer with a ParentRef is left out; with true
            // it is kept and its parent's ListID is written to the note.
            if (importJobs == false) {
                // Check to see if customer is a top level or a sub customer (gray).
                if (customerRet.getParentRef() != null) {
                    continue;
                }
            }
            // id to the parent id (so we can find later) for sub customers.
            String parentAccountID = null;
            if (customerRet.getParentRef() != null) {
                parentAccountID = customerRet.getParentRef().getListID();
            }
            CustomerFpo customerFpo = new CustomerFpo();
            OneToManyWrapper oneToMany = new OneToManyWrapper(customerFpo);
            if (parentAccountID != null) {
                // The note carries the parent's ListID rather than free text; customer notes go
                // into the memo below.
                customerFpo.setNote(parentAccountID);
            }
            if (customerRet.getName() != null) {
                customerFpo.setName(customerRet.getName());
            }
            // Currency is not set for Australian files.
            if (!PropertyUtil.isAu()) {
                addCustomerCurrency(customerFpo, customerRet);
            }
            customerFpo.setAccountingId(customerRet.getListCore().getListID());
            customerFpo.setAccountingHash(customerRet.getListCore().getEditSequence());
            customerFpo
                    .setDateCreated(QBUtil.qbDateTimeToDate(customerRet.getListCore().getTimeCreated()));

            // The sales rep becomes a SysUserFpo holding only initials, taken from the rep
            // reference's full name.
            if (customerRet.getSalesRepRef() != null) {
                String initials = customerRet.getSalesRepRef().getFullName();
                SysUserFpo salesRepFPO = new SysUserFpo();
                salesRepFPO.setInitials(initials);
                oneToMany.addAssociations(salesRepFPO);
            }

            AddressData billAddressData = null;
            if (customerRet.getBillAddress() != null) {
                billAddressData = customerRet.getBillAddress().getAddressData();
            }

            // The main address is always added, blank when QuickBooks has none; the shipping
            // address is added only when present.
            parseAddress(customerFpo.getName(), oneToMany, billAddressData,
                    AddressTypeConst.MAIN_OFFICE, "Main address");

            AddressData shipAddressData = null;
            if (customerRet.getShipAddress() != null) {
                shipAddressData = customerRet.getShipAddress().getAddressData();
            }

            parseAddress(customerFpo.getName(), oneToMany, shipAddressData, AddressTypeConst
                    .SHIPPING, "Shipping address");

            // Association order per customer is sales rep, main address, shipping address, custom
            // fields, contacts, then any memo.
            List contacts = parseContacts(customerRet);

            oneToMany.addAssociations(parseCustomFields(customerRet.getDataExtRetList()));
            for (Object contact : contacts) {
                oneToMany.addAssociations(contact);
            }

            // Get PaymentTerms
            int paymentTermID = 1;
            if (customerRet.getTermsRef() != null) {
                if (customerRet.getTermsRef().getSimpleListRef().getFullName() != null) {
                    String paymentTerm = customerRet.getTermsRef().getSimpleListRef()
                            .getFullName();
                    PaymentTermsFpo paymentTermsFpo = CacheListType.PAYMENT_TERM.getByPropertyIgnoreCase(paymentTerm,
                            PaymentTermsFpo::getName);
                    if (paymentTermsFpo != null) {
                        paymentTermID = paymentTermsFpo.getId();
                    }
                }
            }
            customerFpo.setDefaultPaymentTermsId(paymentTermID);
            GenericListRef customerRetSalesTaxCodeRef = customerRet.getSalesTaxCodeRef();
            if (customerRetSalesTaxCodeRef != null
                    && customerRetSalesTaxCodeRef.getFullName() != null) {
                // A sales tax code named "non", any case, marks the customer tax exempt.
                customerFpo.setTaxExempt("non".equalsIgnoreCase(customerRetSalesTaxCodeRef
                        .getFullName()));
            } else {
                customerFpo.setTaxExempt(false);
            }
            // The resale number becomes the tax exempt number whether or not the customer is
            // exempt.
            customerFpo.setTaxExemptNumber(customerRet.getResaleNumber());
            /* Get the tax rate for the customer: outside the US from the SalesTaxCodeRef
             * when present, otherwise from the ItemSalesTaxRef.
             */
            if (PropertyUtil.isUs() || customerRetSalesTaxCodeRef == null ||
                    Util.isEmpty(customerRetSalesTaxCodeRef.getFullName())) {
                int taxRateId = 0;
                if (customerRet.getItemSalesTaxRef() != null &&
                        customerRet.getItemSalesTaxRef().getFullName() != null) {
                    String taxRateName = customerRet.getItemSalesTaxRef().getFullName();
                    TaxRateSearch taxRate =
                            CacheListType.TAX.getByPropertyIgnoreCase(taxRateName,
                                    TaxRateSearch::getName);
                    if (taxRate != null) {
                        taxRateId = taxRate.getId();
                    }
                }
                customerFpo.setTaxRateId(taxRateId);
            } else {
                // No cached match leaves the tax rate id unset rather than 0.
                TaxRateSearch taxRate = CacheListType.TAX.getByPropertyIgnoreCase(customerRetSalesTaxCodeRef.getFullName(),
                        TaxRateSearch::getTaxCode);
                if(taxRate != null){
                    customerFpo.setTaxRateId(taxRate.getId());
                }
            }
            // Check for any unimportant info and put in the memo.
            StringBuilder notes = new StringBuilder(256);
            if (customerRet.getCompanyName() != null) {
                notes.append("Company name:\t");
                notes.append(customerRet.getCompanyName());
                notes.append("\n");
            }
            if (customerRet.getSalesRepRef() != null &&
                    customerRet.getSalesRepRef().getFullName() != null) {
                notes.append("Sales Rep:\t\t");
                notes.append(customerRet.getSalesRepRef().getFullName());
                notes.append("\n");
            }
            if (customerRet.getNotes() != null) {
                notes.append("\nNotes:\n\n");
                notes.append(customerRet.getNotes());
                notes.append("\n");
            }
            // import credit limit
            if (customerRet.getCreditLimit() != null) {
                customerFpo.setCreditLimit(new Money(customerRet.getCreditLimit()));
            }
            // A memo is only added when company name, sales rep or notes produced text.
            if (!Util.isEmpty(notes)) {
                MemoFpo memoFpo = new MemoFpo();
                memoFpo.setMemo(notes.toString());
                // Each customer memo gets its own creation time, unlike vendor memos, which share
                // one per call.
                memoFpo.setDateCreated(new Date());
                memoFpo.setUserName("QB Import");
                oneToMany.addAssociations(memoFpo);
            }
            items.add(oneToMany);
        } // next customer
    }

    /**
     * Handle Address objects.
     *
     * @param addressData AddressData from QB object
     * @param type        of address
     * @param addressName name
     */
    private void parseAddress(String customerName, OneToManyWrapper oneToMany,
                              AddressData addressData, AddressTypeConst type, String addressName) {
        AddressFpo address = null;

        // QBUtil builds the address from QuickBooks data, labelled by addressName and tied to the
        // customer's name.
        if (addressData != null) {
            address = QBUtil.getAddress(addressData, customerName, addressName);
            address.setTypeID(type.getId());
            address.setDefaultFlag(true);
            oneToMany.addAssociations(address);
        } else {
            if (type == AddressTypeConst.MAIN_OFFICE) {
                address = new AddressFpo();
                address.setName(addressName);
                address.setTypeID(type.getId());
                address.setDefaultFlag(true);
                oneToMany.addAssociations(address);
            }
        }
        if(address != null) {
            // Example: a bill address with no street lines gets the street "None"; a missing ship
            // address adds nothing and so is not touched.
            if (Util.isEmpty(address.getStreet())) {
                address.setStreet("None");
            }
        }
    }

    /**
     * Handle/parse the custom fields.
     *
     * @param data the incoming custom field list
     * @return the parsed custom field list
     */
    public ArrayList<CustomField> parseCustomFields(List<DataExtRet> data) {
        if (data == null) {
            return null;
        }
        ArrayList<CustomField> customFields = new ArrayList<>();
        for (DataExtRet dataExtRet : data) {
            CustomField cf = new CustomFieldImpl();
            cf.setName(dataExtRet.getDataExtName());
            // Data-ext types map to custom field types: date, count, quantity for percent and
            // quantity, money for amount and price, and text for both string lengths. Any other
            // type leaves the type id unset but still adds the field.
            switch (dataExtRet.getDataExt().getDataExt()) {
                case DATETIMETYPE:
                    cf.setTypeID(CustomFieldTypeConst.DATE.getId());
                    break;
                case INTTYPE:
                    cf.setTypeID(CustomFieldTypeConst.COUNT.getId());
                    break;
                case PERCENTTYPE:
                case QUANTYPE:
                    cf.setTypeID(CustomFieldTypeConst.QUANTITY.getId());
                    break;
                case AMTTYPE:
                case PRICETYPE:
                    cf.setTypeID(CustomFieldTypeConst.MONEY.getId());
                    break;
                case ST_R255_TYPE:
                case ST_R1024_TYPE:
                    cf.setTypeID(CustomFieldTypeConst.TEXT.getId());
                    break;
                default:
                    break;
            }
            // The value is kept as the raw string QuickBooks sent, whatever the field's type.
            cf.setInfo(dataExtRet.getDataExtValue().getDataExtValue());
            customFields.add(cf);
        }
        return customFields;
    }

    /**
     * Set data received from vendorRs into AccountingObject.
     *
     * @param vendorQueryRs Vendor response object returned from QuickBooks
     * @param items         object holding the imported vendors
     * @return number of items returned
     */
    public int parseVendors(VendorQueryRs vendorQueryRs, List<OneToManyWrapper> items) {
        // One timestamp is shared by every memo made in this call.
        Date dateCreated = new Date();
        int numReturned = 0;
        List<VendorRet> vendorRetList = vendorQueryRs
                .getVendorRetList();
        // A null or empty vendor list returns 0 and adds nothing.
        if (Util.isEmpty(vendorRetList)) {
            return 0;
        }
        for (VendorRet vendorRet : vendorRetList) {
            VendorFpo vendorFpo = new VendorFpo();
            OneToManyWrapper oneToMany = new OneToManyWrapper(vendorFpo);
            if (vendorRet.getName() != null) {
                vendorFpo.setName(vendorRet.getName());
            }
            vendorFpo.setAccountingId(vendorRet.getListCore().getListID());
            vendorFpo.setAccountingHash(vendorRet.getListCore().getEditSequence());
            vendorFpo
                    .setDateEntered(QBUtil.qbDateTimeToDate(vendorRet.getListCore().getTimeCreated()));
            if (!PropertyUtil.isAu()) {
                // Set foreign currency, if present.
                addVendorCurrency(vendorFpo, vendorRet);
            }
            // TODO: Allow multiple addresses to be handled.
            AddressFpo address;
            // A QuickBooks vendor address is used as the main address; otherwise a blank one is
            // built from the vendor's name.
            if (vendorRet.getVendorAddress() != null) {
                AddressData iAddress = vendorRet.getVendorAddress();
                address = QBUtil.getAddress(iAddress, vendorFpo.getName(), "Main address");
            } else {
                // Blank address
                address = new AddressFpo();
                address.setAttn(vendorFpo.getName());
                address.setName("Main address");
                // Required for a valid record.
                address.setStreet("None");
            }
            // The single address is always the default main office, so each vendor gets exactly
            // one address association.
            address.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
            address.setDefaultFlag(true);
            oneToMany.addAssociations(address);
            // Contacts
            List contacts = parseContacts(vendorRet);
            // Custom fields
            oneToMany.addAssociations(parseCustomFields(vendorRet.getDataExtRetList()));
            // Just add all now as one to many
            for (Object contact : contacts) {
                oneToMany.addAssociations(contact);
            }
            // Payment terms
            int paymentTermId = 1;
            if (vendorRet.getTermsRef() != null
                    && vendorRet.getTermsRef().getSimpleListRef().getFullName() != null) {
                String paymentTermName = vendorRet.getTermsRef().getSimpleListRef().getFullName();
                PaymentTermsFpo paymentTermsFpo =
                        CacheListType.PAYMENT_TERM.getByPropertyIgnoreCase(paymentTermName,
                                PaymentTermsFpo::getName);
                if (paymentTermsFpo != null) {
                    paymentTermId = paymentTermsFpo.getId();
                }
            }
            vendorFpo.setDefaultPaymentTermsId(paymentTermId);
            StringBuilder notes = new StringBuilder(256);
            if (vendorRet.getCompanyName() != null) {
                notes.append("Company name:\t");
                notes.append(vendorRet.getCompanyName());
                notes.append("\n");
            }
            if (vendorRet.getNotes() != null) {
                notes.append("\nNotes:\n\n");
                notes.append(vendorRet.getNotes());
                notes.append("\n");
            }
            if (!Util.isEmpty(notes)) {
                MemoFpo memoFpo = new MemoFpo();
                memoFpo.setMemo(notes.toString());
                memoFpo.setDateCreated(dateCreated);
                memoFpo.setUserName("QB Import");
                oneToMany.addAssociations(memoFpo);
            }
            // Counts every vendor returned, since none are skipped.
            numReturned++;
            items.add(oneToMany);
        } // next vendor
        return numReturned;
    }

    /**
     * Sets the vendor's currency from the QB currency reference, if it is known.
     *
     * @param rec       vendor being imported
     * @param vendorRet vendor retrieved from QB
     */
    protected void addVendorCurrency(VendorFpo rec, VendorRet vendorRet) {
        // Unlike addCustomerCurrency, the home currency is not filtered out, so a home-currency
        // vendor also gets a currency id.
        if (vendorRet.getCurrencyRef() != null) {
            String currencyName = vendorRet.getCurrencyRef().getFullName();
            CurrencyFpo currency = CacheListType.CURRENCY.getByPropertyIgnoreCase(currencyName,
                    CurrencyFpo::getName);
            if (currency != null) {
                rec.setCurrencyId(currency.getId());
                // A rate of 0.0 is stored, not QuickBooks' exchange rate.
                rec.setCurrencyRate(0.0);
            }
        }
    }

    /**
     * Sets the customer's currency from the QB currency reference when it is a known currency
     * other than the home currency; the home currency is left unset.
     */
    protected void addCustomerCurrency(CustomerFpo fpo, CustomerRet customerRet) {
        if (customerRet.getCurrencyRef() != null) {
            String currencyName = customerRet.getCurrencyRef().getFullName();
            CurrencyFpo currency = CacheListType.CURRENCY.getByPropertyIgnoreCase(currencyName,
                    CurrencyFpo::getName);
            // The home currency comes from UtilCurrency and is compared by id with the matched
            // currency.
            CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();
            // The home currency, compared by id, is skipped so only foreign-currency customers get
            // a currency id.
            if (currency != null && currency.getId() != homeCurrency.getId()) {
                fpo.setCurrencyId(currency.getId());
                fpo.setCurrencyRate(Quantity.ZERO);
            }
        }
    }

    /**
     * Skips inactive currencies and returns the count added. The symbol comes from the currency
     * code via LogicCurrency.
     */
    public int parseCurrencies(CurrencyQueryRs currencyQueryRs, List<CurrencyFpo> items) {
        int numReturned = 0;
        List<CurrencyRet> currencyRetList = currencyQueryRs.getCurrencyRetList();
        if (Util.isEmpty(currencyRetList)) {
            return 0;
        }
        for (CurrencyRet currencyRet : currencyRetList) {
            // Inactive currencies are skipped and not counted.
            if (!currencyRet.isActive()) {
                continue;
            }
            CurrencyFpo currency = new CurrencyFpo();
            if (currencyRet.getName() != null) {
                currency.setName(currencyRet.getName());
            }
            currency.setDateCreated(
                    QBUtil.qbDateTimeToDate(currencyRet.getListCore().getTimeCreated()));
            currency.setActiveFlag(Boolean.TRUE);
            currency.setCode(currencyRet.getCurrencyCode());
            // The symbol constant is looked up from the currency code and stored both as the
            // constant and as its id.
            CurrencySymbolConst correspondingCurrencyConst =
                    LogicCurrency.getCurrencySymbolConstByCode(currencyRet.getCurrencyCode());
            currency.setSymbolConst(correspondingCurrencyConst);
            currency.setSymbol(correspondingCurrencyConst.getId());
            // The exchange rate is copied as QuickBooks reports it.
            currency.setRate(currencyRet.getExchangeRate());
            numReturned++;
            items.add(currency);
        }
        return numReturned;
    }

    /**
     * Adds active classes to items and returns how many classes were read, active or not;
     * getClasses compares that count with chunkSize.
     */
    private int parseClasses(ClassQueryRs classQueryRs, ArrayList<OneToManyWrapper> items) {
        int numReturned = 0;
        List<ClassRet> classRetList = classQueryRs.getClassRetList();
        if (classRetList == null) {
            return 0;
        }
        for (ClassRet classRet : classRetList) {
            if (!classRet.isActive()) {
                numReturned++;
                continue;
            }
            QbClassFpo qbClassFpo = new QbClassFpo();
            OneToManyWrapper oneToMany = new OneToManyWrapper(qbClassFpo);
            if (classRet.getName() != null) {
                qbClassFpo.setName(classRet.getName());
            }
            // The parent's name lets a later step rebuild the class hierarchy from plain strings.
            if (classRet.getParentRef() != null) {
                // The parent's full name string is the only association on a class wrapper.
                oneToMany.addAssociations(classRet.getParentRef().getFullName());
            }
            qbClassFpo.setAccountingId(classRet.getListCore().getListID());
            qbClassFpo.setAccountingHash(classRet.getListCore().getEditSequence());
            qbClassFpo.setDateCreated(
                    QBUtil.qbDateTimeToDate(classRet.getListCore().getTimeCreated()));
            numReturned++;
            items.add(oneToMany);
        }
        return numReturned;
    }

    /**
     * Parse the QB customer contacts and add to the contact vector.
     *
     * @param customerRet customer retrieved from QB
     * @return List of contacts
     */
    protected static List<AddressInformationFpo> parseContacts(CustomerRet customerRet) {
        List<AddressInformationFpo> contacts = new ArrayList<>();
        String contactName1 = null;
        String contactName2 = null;
        String contactName3 = null;
        String contactName4 = null;
        StringBuilder name = new StringBuilder(256);
        String phone = null;
        String altPhone = null;
        String fax = null;
        String email = null;

        // Get phone, fax and email.
        if (customerRet.getCommInfo() != null) {
            if (customerRet.getCommInfo().getPhone() != null) {
                phone = customerRet.getCommInfo().getPhone();
            }
            if (customerRet.getCommInfo().getAltPhone() != null) {
                altPhone = customerRet.getCommInfo().getAltPhone();
            }
            if (customerRet.getCommInfo().getFax() != null) {
                fax = customerRet.getCommInfo().getFax();
            }
            if (customerRet.getCommInfo().getEmail() != null) {
                email = customerRet.getCommInfo().getEmail();
            }
        }
        // Main (display) name.
        if (customerRet.getName() != null) {
            contactName1 = customerRet.getName();
        }
        // Individual contact name.
        boolean needSpace = false;
        // Example: first "Ann", no middle name and last "Lee" give "Ann Lee"; a middle name alone
        // gives just that name.
        if (customerRet.getPersonName() != null) {
            if (customerRet.getPersonName().getFirstName() != null) {
                name.append(customerRet.getPersonName().getFirstName());
                needSpace = true;
            }
            if (customerRet.getPersonName().getMiddleName() != null) {
                if (needSpace) {
                    name.append(" ");
                }
                name.append(customerRet.getPersonName().getMiddleName());
                needSpace = true;
            }
            if (customerRet.getPersonName().getLastName() != null) {
                if (needSpace) {
                    name.append(" ");
                }
                name.append(customerRet.getPersonName().getLastName());
            }
        }
        // A person name equal to the display name is dropped, so the same name is not added twice.
        if (name.length() > 0) {
            contactName2 = name.toString();
            // contactName1 is null when the customer has no name, so this equals call would throw
            // when a person name is present.
            if (contactName1.equals(contactName2)) {
                contactName2 = null;
            }
        }
        // Address information name.
        if (customerRet.getCommInfo() != null) {
            // The contact is dropped when it matches the display or person name; the alternate
            // contact also when it matches the contact.
            if (customerRet.getCommInfo().getContact() != null) {
                contactName3 = customerRet.getCommInfo().getContact();
                if (contactName3.equals(contactName1) || contactName3.equals(contactName2)) {
                    contactName3 = null;
                }
            }
            if (customerRet.getCommInfo().getAltContact() != null) {
                contactName4 = customerRet.getCommInfo().getAltContact();
                if (contactName4.equals(contactName1) || contactName4.equals(contactName2) ||
                        contactName4.equals(contactName3)) {
                    contactName4 = null;
                }
            }
        }
        // Combine (Consolidate) phones.
        if (phone == null) {
            phone = altPhone;
        }
        // Import contacts.
        contacts.add(createContact(contactName1, phone, AddressInformationTypeConst.MAIN, true));
        boolean defaultFlag = true; // First contact will be default.
        // The first extra named contact is default; each later one is not.
        if (contactName2 != null) {
            contacts
                    .add(createContact(contactName2, phone, AddressInformationTypeConst.OTHER, defaultFlag));
            defaultFlag = false;
        }
        if (contactName3 != null) {
            contacts
                    .add(createContact(contactName3, phone, AddressInformationTypeConst.OTHER, defaultFlag));
            defaultFlag = false;
        }
        // When phone is null, altPhone was copied into it above and is then equal, so no extra
        // contact is added.
        if (contactName4 != null || (altPhone != null) && !phone.equals(altPhone)) {
            // Example: phone "A", alternate phone "B" and no alternate contact give a MOBILE
            // contact named by the customer's full name with data "B".
            if (contactName4 == null) {
                contactName4 = customerRet.getFullName();
            }
            contacts.add(
                    createContact(contactName4, altPhone, AddressInformationTypeConst.MOBILE, defaultFlag));
        }
        // Fax and email entries are always marked default, each in its own type.
        if (fax != null) {
            contacts.add(createContact("Fax", fax, AddressInformationTypeConst.FAX, true));
        }
        if (email != null) {
            contacts.add(createContact("Email", email, AddressInformationTypeConst.EMAIL, true));
        }
        return contacts;
    }

    /**
     * Parse the QB vendor contacts and add to the vendor object.
     *
     * @param personRet VendorRet from QB
     * @return List of contacts
     */
    protected static List<AddressInformationFpo> parseContacts(VendorRet personRet) {
        // Same rules as the customer version, except the extra alternate-phone entry has type
        // OTHER and no full-name fallback, so it may carry an empty name.
        List<AddressInformationFpo> contacts = new ArrayList<>();
        String contactName1 = null;
        String contactName2 = null;
        String contactName3 = null;
        String contactName4 = null;
        StringBuilder name = new StringBuilder(256);
        String phone = null;
        String altPhone = null;
        String fax = null;
        String email = null;

        // Get phone, fax and email.
        if (personRet.getCommInfo() != null) {
            if (personRet.getCommInfo().getPhone() != null) {
                phone = personRet.getCommInfo().getPhone();
            }
            if (personRet.getCommInfo().getAltPhone() != null) {
                altPhone = personRet.getCommInfo().getAltPhone();
            }
            if (personRet.getCommInfo().getFax() != null) {
                fax = personRet.getCommInfo().getFax();
            }
            if (personRet.getCommInfo().getEmail() != null) {
                email = personRet.getCommInfo().getEmail();
            }
        }
        // Main (display) name.
        if (personRet.getName() != null) {
            contactName1 = personRet.getName();
        }
        // Individual contact name.
        boolean needSpace = false;
        if (personRet.getPersonName() != null) {
            if (personRet.getPersonName().getFirstName() != null) {
                name.append(personRet.getPersonName().getFirstName());
                needSpace = true;
            }
            if (personRet.getPersonName().getMiddleName() != null) {
                if (needSpace) {
                    name.append(" ");
                }
                name.append(personRet.getPersonName().getMiddleName());
                needSpace = true;
            }
            if (personRet.getPersonName().getLastName() != null) {
                if (needSpace) {
                    name.append(" ");
                }
                name.append(personRet.getPersonName().getLastName());
            }
        }
        if (name.length() > 0) {
            contactName2 = name.toString();
            if (contactName1.equals(contactName2)) {
                contactName2 = null;
            }
        }
        // Address information name.
        if (personRet.getCommInfo() != null) {
            if (personRet.getCommInfo().getContact() != null) {
                contactName3 = personRet.getCommInfo().getContact();
                if (contactName3.equals(contactName1) || contactName3.equals(contactName2)) {
                    contactName3 = null;
                }
            }
            if (personRet.getCommInfo().getAltContact() != null) {
                contactName4 = personRet.getCommInfo().getAltContact();
                if (contactName4.equals(contactName1) || contactName4.equals(contactName2) ||
                        contactName4.equals(contactName3)) {
                    contactName4 = null;
                }
            }
        }
        // Combine (Consolidate) phones.
        if (phone == null) {
            phone = altPhone;
        }
        // Import contacts.
        contacts.add(createContact(contactName1, phone, AddressInformationTypeConst.MAIN, true));
        boolean defaultFlag = true; // First contact will be default.
        if (contactName2 != null) {
            contacts
                    .add(createContact(contactName2, phone, AddressInformationTypeConst.OTHER, defaultFlag));
            defaultFlag = false;
        }
        if (contactName3 != null) {
            contacts
                    .add(createContact(contactName3, phone, AddressInformationTypeConst.OTHER, defaultFlag));
            defaultFlag = false;
        }
        // Example: phone "A", alternate phone "B" and no alternate contact give an OTHER contact
        // with an empty name and data "B".
        if (contactName4 != null || (altPhone != null) && !phone.equals(altPhone)) {
            contacts.add(
                    createContact(contactName4, altPhone, AddressInformationTypeConst.OTHER, defaultFlag));
        }

        if (fax != null) {
            contacts.add(createContact("Fax", fax, AddressInformationTypeConst.FAX, true));
        }
        if (email != null) {
            contacts.add(createContact("Email", email, AddressInformationTypeConst.EMAIL, true));
        }
        return contacts;
    }

    /**
     * Create an AddressInformationFpo object.  If the contact is being added to another object, this
     * function should only be called in the parse function where the relationship to the owner
     * object has already been set up.
     *
     * @param contact ... name info
     * @param number  ... phone number info
     * @param type    ... id of the contact information type as defined in SDK
     * @return the AddressInformationFpo, not yet added to its owner, or null if there are no
     * valid contact fields to add
     */
    protected static AddressInformationFpo createContact(String contact, String number,
                                                         AddressInformationTypeConst type, boolean defaultFlag) {
        // Null name or number are treated as empty strings, so the stored fields are never null.
        if (contact == null) {
            contact = "";
        }
        if (number == null) {
            number = "";
        }
        // Returns null when both name and number are empty, so callers can get nulls in their
        // lists.
        if (contact.length() <= 0 && number.length() <= 0) {
            return null;
        }
        // The returned object is not attached to any owner; the caller adds it to its own list.
        AddressInformationFpo addressInformation = new AddressInformationFpo();
        addressInformation.setName(contact);
        addressInformation.setData(number);
        addressInformation.setTypeId(type.getId());
        addressInformation.setDefaultFlag(defaultFlag);
        return addressInformation;
    }

    /**
     * parse data from the company object.
     *
     * @param companyQueryRs company object
     * @param company        company FPO
     * @param addressObject  fpo for the address
     * @param contacts       fpo for the contacts
     */
    private void parseCompany(CompanyQueryRs companyQueryRs, CompanyFpo company,
                              AddressFpo addressObject, List<AddressInformationFpo> contacts) {
        if (companyQueryRs != null) {
            // Only a status code of exactly 0 is parsed; any other status leaves the caller's
            // objects untouched.
            if (companyQueryRs.getStatusCode() == 0) {
                CompanyRet companyRet = companyQueryRs.getCompanyRet();
                if (companyRet == null) {
                    return;
                }
                if (companyRet.getCompanyName() != null) {
                    company.setName(companyRet.getCompanyName());
                }
                // TODO: Multiple addresses?, parse AddressBlock
                Address iAddress = companyRet.getAddress();
                if (iAddress != null) {
                    AddressFpo address = QBUtil.getAddress(iAddress.getAddressData(),
                            company.getName(), "Main address");
                    // Fields are copied into the caller's address object, since assigning a new
                    // object to the parameter would not reach the caller.
                    addressObject.setAttn(address.getAttn());
                    addressObject.setName(address.getName());
                    addressObject.setStreet(address.getStreet());
                    addressObject.setCity(address.getCity());
                    addressObject.setCountry(address.getCountry());
                    addressObject.setState(address.getState());
                    addressObject.setZip(address.getZip());
                    addressObject.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
                    addressObject.setDefaultFlag(true);
                }
                // Main contact
                if (companyRet.getPhone() != null) {
                    // Each entry passes a fixed non-empty name, so createContact returns an object
                    // here, and all four are marked default.
                    AddressInformationFpo addressInformation = createContact("Phone",
                            companyRet.getPhone(), AddressInformationTypeConst.MAIN,
                            true);
                    contacts.add(addressInformation);
                }
                if (companyRet.getFax() != null) {
                    AddressInformationFpo addressInformation = createContact("Fax",
                            companyRet.getFax(), AddressInformationTypeConst.FAX,
                            true);
                    contacts.add(addressInformation);
                }
                if (companyRet.getEmail() != null) {
                    AddressInformationFpo addressInformation = createContact("Email",
                            companyRet.getEmail(), AddressInformationTypeConst.EMAIL,
                            true);
                    contacts.add(addressInformation);
                }
                if (companyRet.getCompanyWebSite() != null) {
                    AddressInformationFpo addressInformation = createContact("Website",
                            companyRet.getCompanyWebSite(), AddressInformationTypeConst.WEB,
                            true);
                    contacts.add(addressInformation);
                }
            }
        }
    }

    /**
     * parse preferences from preferences objects.
     *
     * @param preferencesQueryRs preferences objects
     * @param companyInfo        company settings to fill in
     */
    private void parsePreferences(PreferencesQueryRs preferencesQueryRs, CompanyInfo companyInfo) {
        PreferencesRet preferencesRet = preferencesQueryRs.getPreferencesRet();
        if (preferencesRet != null && QbStatusConst.isSuccess(preferencesQueryRs.getStatusCode())
        ) {
            SalesTaxPreferences salesTaxPrefs = preferencesRet.getSalesTaxPreferences();
            // No sales tax preferences means the file does not track sales tax. Driver state is
            // updated with companyInfo so later tax lookups use the current file's settings.
            if (salesTaxPrefs == null) {
                companyInfo.setTrackingSalesTax(false);
                quickBooksDriver.setCurTrackingSalesTax(false);
            } else {
                companyInfo.setTrackingSalesTax(true);
                quickBooksDriver.setCurTrackingSalesTax(true);
                if (salesTaxPrefs.getDefaultTaxableSalesTaxCodeRef() != null) {
                    // The default taxable and non-taxable code names go to both companyInfo and
                    // the driver; a missing ref leaves the earlier values in place.
                    String taxableSalesTaxCodeRef = salesTaxPrefs.getDefaultTaxableSalesTaxCodeRef().getSalesTaxCodeListRef().getFullName();
                    companyInfo.setTaxableSalesTaxCodeRef(taxableSalesTaxCodeRef);
                    quickBooksDriver.setTaxableSalesTaxCodeRef(taxableSalesTaxCodeRef);
                }
                if (salesTaxPrefs.getDefaultNonTaxableSalesTaxCodeRef() != null) {
                    String nonTaxableSalesTaxCodeRef = salesTaxPrefs
                            .getDefaultNonTaxableSalesTaxCodeRef().getSalesTaxCodeListRef().getFullName();
                    companyInfo.setNonTaxableSalesTaxCodeRef(nonTaxableSalesTaxCodeRef);
                    quickBooksDriver
                            .setNonTaxableSalesTaxCodeRef(nonTaxableSalesTaxCodeRef);
                }
            }
            AccountingPreferences accountingPreferences =
                    preferencesRet.getAccountingPreferences();
            // Missing accounting preferences mean class tracking is off on both companyInfo and
            // the driver.
            if (accountingPreferences == null) {
                companyInfo.setTrackingClasses(false);
                quickBooksDriver.setCurTrackingClasses(false);
            } else {
                companyInfo.setTrackingClasses(accountingPreferences.isUsingClassTracking());
                quickBooksDriver.setCurTrackingClasses(companyInfo.isTrackingClasses());
            }

            PurchasesAndVendorsPreferences purchasesAndVendorsPreferences =
                    preferencesRet.getPurchasesAndVendorsPreferences();
            // Inventory tracking is set only on the driver, not on companyInfo.
            quickBooksDriver.setCurTrackingInventory(purchasesAndVendorsPreferences != null &&
                    purchasesAndVendorsPreferences.isUsingInventory());
        }
    }

    /**
     * The map is assigned before the query, so a failed query leaves an empty map that is never
     * reloaded on this instance, and every code then takes the fallback rule.
     */
    private void loadSalesTaxCodeRefMap() {
        salesTaxCodeRefMap = new HashMap<>();

        SalesTaxCodeQueryRq salesTaxCodeQueryRq = new SalesTaxCodeQueryRq();
        QBXML request = new QBXML(salesTaxCodeQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = qbConnectionManager.send(request);
        SalesTaxCodeQueryRs salesTaxCodeQueryRs =
                response.getResponse(0, SalesTaxCodeQueryRs.class);
        if (salesTaxCodeQueryRs != null) {
            if (QbStatusConst.isSuccess(salesTaxCodeQueryRs.getStatusCode())) {
                List<SalesTaxCodeRet> salesTaxCodeRetList = salesTaxCodeQueryRs
                        .getSalesTaxCodeRetList();
                if (salesTaxCodeRetList != null) {
                    for (SalesTaxCodeRet salesTaxCodeRet : salesTaxCodeRetList) {
                        if (salesTaxCodeRet.getName() != null) {
                            String name = salesTaxCodeRet.getName();
                            boolean taxable = salesTaxCodeRet.isTaxable();
                            // Keys are exact names, so map lookups are case-sensitive, while the
                            // fallback comparison ignores case.
                            salesTaxCodeRefMap.put(name, taxable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Codes missing from the QuickBooks list count as taxable unless they equal the driver's
     * non-taxable code. That code comes from parsePreferences, so preferences should be loaded
     * first.
     */
    private boolean isSalesTaxCodeRefTaxable(String salesTaxCodeRef) {
        if (salesTaxCodeRefMap == null) {
            loadSalesTaxCodeRefMap();
        }
        // Example: with "Tax" mapped to true and the driver's non-taxable code "Non", "Tax" gives
        // true, an unlisted "NON" gives false and an unlisted "Ex" gives true.
        Boolean taxable = salesTaxCodeRefMap.get(salesTaxCodeRef);
        if (taxable == null) {
            // Taxable unless it matches the non-taxable sales tax code.
            return !salesTaxCodeRef.equalsIgnoreCase(
                    quickBooksDriver.getNonTaxableSalesTaxCodeRef());
        }
        return taxable.booleanValue();
    }

    /**
     * find the Fishbowl account ID for use by QB accounts
     *
     * @param listID string ID of the QB list
     * @return the Fishbowl account id
     */
    private int findCachedAccountID(String listID) {
        // The static map is built once from AS_ACCOUNT on first use and shared by every instance;
        // accounts added to the cache later are not picked up.
        if (cachedAccountIdMap == null) {
            cachedAccountIdMap = new HashMap<>();
            for (AccountFBData account : CacheListType.AS_ACCOUNT.getList()) {
                cachedAccountIdMap.put(account.getAccountingId(), account.getId());
            }
        }
        int rval = 0;
        // Any ListID not in the map, null included, returns 0.
        if (cachedAccountIdMap.containsKey(listID)) {
            rval = cachedAccountIdMap.get(listID).intValue();
        }
        return rval;
    }

    /**
     * Sets the tax id matching the tax code on a product or kit item (outside the US only).
     *
     * @param taxCode string ref for the purchase tax code
     * @param item    object we are setting the tax id on
     */
    private void setPurchaseTaxCode(String taxCode, Object item) {
        // Only non-US files with a non-empty code do anything; the tax rate is matched on its tax
        // code, ignoring case, not on its name.
        if (!PropertyUtil.isUs() && taxCode != null && !taxCode.isEmpty()) {
            TaxRateSearch taxRate =
                    CacheListType.TAX.getByPropertyIgnoreCase(taxCode, TaxRateSearch::getTaxCode);
            if (taxRate != null) {
                int id = taxRate.getId();
                // Only ProductFpo and KitItemFpo are handled; any other object is left unchanged.
                if (item instanceof ProductFpo) {
                    ProductFpo product = (ProductFpo)item;
                    product.setTaxId(id);
                } else if (item instanceof KitItemFpo) {
                    KitItemFpo kitItem = (KitItemFpo)item;
                    kitItem.setTaxRateId(id);
                }
            }
        }
    }

    /**
     * Get sales orders from QB
     *
     * @param days number of days back to look for modified sales orders
     * @return the sales orders in this chunk
     */
    public List<SalesOrderRet> getSalesOrders(int days) {

        List<SalesOrderRet> salesOrderList = new ArrayList<>();
        SalesOrderQueryRq salesOrderQueryRq = new SalesOrderQueryRq();
        // Line items are included so callers receive whole orders, not just headers.
        salesOrderQueryRq.setIncludeLineItems(true);
        TxnFilter txnFilter = new TxnFilter();
        // MaxReturned sits on the TxnFilter for transaction queries, not on the request as for
        // list queries.
        txnFilter.setMaxReturned(chunkSize);

        if (iteratorIdNull()) {
            salesOrderQueryRq.setIterator(Iterator.START);
        } else {
            salesOrderQueryRq.setIterator(Iterator.CONTINUE);
            salesOrderQueryRq.setIteratorID(iteratorId);
        }
        // The filter keeps only orders modified on or after the computed day; no end date is set.
        TxnFilter.Choice choice = new TxnFilter.Choice();
        ModifiedDateRangeFilter modifiedDateRangeFilter = new ModifiedDateRangeFilter();
        FromModifiedDate fromModifiedDate = new FromModifiedDate();
        //now - days (30, 90, etc) used to setup the date filter
        Calendar now = Calendar.getInstance();
        // Example: days = 30 on 31 March gives the 1 March filter date.
        now.add(Calendar.DATE, -1 * days);
        fromModifiedDate.setFromModifiedDate(DATE_FILTER_FORMATTER.format(now));
        modifiedDateRangeFilter.setFromModifiedDate(fromModifiedDate);
        choice.setModifiedDateRangeFilter(modifiedDateRangeFilter);
        txnFilter.setChoice(choice);
        salesOrderQueryRq.setTxnFilter(txnFilter);

        QBXML request = new QBXML(salesOrderQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = getQbConnectionManager().send(request);
        SalesOrderQueryRs salesOrderQueryRs = response
                .getResponse(SalesOrderQueryRs.class);
        if (salesOrderQueryRs == null) {
            throw new ExceptionMainFree("Unable to get response from QuickBooks. Error importing sales orders");
        }
        // Paging state is stored before the status check so iteratorStop can close this response's
        // iterator.
        hasMore = salesOrderQueryRs.getIteratorRemainingCount().intValue() > 0;
        iteratorId = salesOrderQueryRs.getIteratorID();

        if (!QbStatusConst.isSuccess(salesOrderQueryRs.getStatusCode())) {
            iteratorStop(salesOrderQueryRs.getStatusMessage(), buildIteratorStopRequest(new SalesOrderQueryRq()), "Error importing sales orders");
        } else {
            List<SalesOrderRet> salesOrderRetList = salesOrderQueryRs.getSalesOrderRetList();
            if (!Util.isEmpty(salesOrderRetList)) {
                // Raw QuickBooks records are returned unmapped, leaving conversion to the caller.
                salesOrderList.addAll(salesOrderRetList);
            }
        }
        return salesOrderList;
    }

    /**
     * Get Invoices from QB
     *
     * @param days number of days back to look for modified invoices
     * @return the invoices in this chunk
     */
    public List<InvoiceRet> getInvoices(int days) {
        List<InvoiceRet> invoiceList = new ArrayList<>();
        InvoiceQueryRq invoiceQueryRq = new InvoiceQueryRq();
        // Line items are included so callers receive whole invoices, not just headers.
        invoiceQueryRq.setIncludeLineItems(true);
        TxnFilter txnFilter = new TxnFilter();
        txnFilter.setMaxReturned(chunkSize);

        if (iteratorIdNull()) {
            invoiceQueryRq.setIterator(Iterator.START);
        } else {
            invoiceQueryRq.setIterator(Iterator.CONTINUE);
            invoiceQueryRq.setIteratorID(iteratorId);
        }
        TxnFilter.Choice choice = new TxnFilter.Choice();
        ModifiedDateRangeFilter modifiedDateRangeFilter = new ModifiedDateRangeFilter();
        FromModifiedDate fromModifiedDate = new FromModifiedDate();
        //Filter to today and X days in the past
        Calendar now = Calendar.getInstance();
        // Example: days = 90 moves the filter date 90 calendar days back from the current local
        // date.
        now.add(Calendar.DATE, -1 * days);
        fromModifiedDate.setFromModifiedDate(DATE_FILTER_FORMATTER.format(now));
        modifiedDateRangeFilter.setFromModifiedDate(fromModifiedDate);
        choice.setModifiedDateRangeFilter(modifiedDateRangeFilter);
        txnFilter.setChoice(choice);
        invoiceQueryRq.setTxnFilter(txnFilter);

        QBXML request = new QBXML(invoiceQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = getQbConnectionManager().send(request);
        InvoiceQueryRs invoiceQueryRs = response.getResponse(InvoiceQueryRs.class);
        if (invoiceQueryRs == null) {
            throw new ExceptionMainFree("Unable to get response from QuickBooks. Error importing invoices");
        }
        // Paging state is stored before the status check so iteratorStop can close this response's
        // iterator.
        hasMore = invoiceQueryRs.getIteratorRemainingCount().intValue() > 0;
        iteratorId = invoiceQueryRs.getIteratorID();

        if (!QbStatusConst.isSuccess(invoiceQueryRs.getStatusCode())) {
            iteratorStop(invoiceQueryRs.getStatusMessage(), buildIteratorStopRequest(new InvoiceQueryRq()), "Error importing invoices");
        } else {
            List<InvoiceRet> invoiceRetList = invoiceQueryRs.getInvoiceRetList();
            if (!Util.isEmpty(invoiceRetList)) {
                invoiceList.addAll(invoiceRetList);
            }
        }
        return invoiceList;
    }

    /**
     * Same iterator paging and modified-date filter as getSalesOrders and getInvoices, returning
     * raw purchase order records. Example: days = 0 filters from today.
     */
    public List<PurchaseOrderRet> getPurchaseOrders(int days) {
        List<PurchaseOrderRet> purchaseOrderList = new ArrayList<>();

        PurchaseOrderQueryRq purchaseOrderQueryRq = new PurchaseOrderQueryRq();
        purchaseOrderQueryRq.setIncludeLineItems(true);

        TxnFilter txnFilter = new TxnFilter();
        txnFilter.setMaxReturned(chunkSize);

        if (iteratorIdNull()) {
            purchaseOrderQueryRq.setIterator(Iterator.START);
        } else {
            purchaseOrderQueryRq.setIterator(Iterator.CONTINUE);
            purchaseOrderQueryRq.setIteratorID(iteratorId);
        }
        TxnFilter.Choice choice = new TxnFilter.Choice();
        ModifiedDateRangeFilter modifiedDateRangeFilter = new ModifiedDateRangeFilter();
        FromModifiedDate fromModifiedDate = new FromModifiedDate();
        //Filter to today and X days in the past
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, -1 * days);
        fromModifiedDate.setFromModifiedDate(DATE_FILTER_FORMATTER.format(now));
        modifiedDateRangeFilter.setFromModifiedDate(fromModifiedDate);
        choice.setModifiedDateRangeFilter(modifiedDateRangeFilter);
        txnFilter.setChoice(choice);
        purchaseOrderQueryRq.setTxnFilter(txnFilter);

        // STOP_ON_ERROR as for the other transaction queries; a null response throws before paging
        // state changes.
        QBXML request = new QBXML(purchaseOrderQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = getQbConnectionManager().send(request);
        PurchaseOrderQueryRs purchaseOrderQueryRs = response
                .getResponse(PurchaseOrderQueryRs.class);
        if (purchaseOrderQueryRs == null) {
            throw new ExceptionMainFree("Unable to get response from QuickBooks. Error importing purchase orders");
        }
        hasMore = purchaseOrderQueryRs.getIteratorRemainingCount().intValue() > 0;
        iteratorId = purchaseOrderQueryRs.getIteratorID();

        if (!QbStatusConst.isSuccess(purchaseOrderQueryRs.getStatusCode())) {
            iteratorStop(purchaseOrderQueryRs.getStatusMessage(), buildIteratorStopRequest(new PurchaseOrderQueryRq()), "Error importing purchase orders");
        } else {
            List<PurchaseOrderRet> purchaseOrderRetList = purchaseOrderQueryRs
                    .getPurchaseOrderRetList();
            if (!Util.isEmpty(purchaseOrderRetList)) {
                purchaseOrderList.addAll(purchaseOrderRetList);
            }
        }
        return purchaseOrderList;
    }
}
