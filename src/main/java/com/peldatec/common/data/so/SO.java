/*
 * Holds one sales order on the client: a SalesOrderFpo header plus an ordered list of SOItem
 * lines, with lookup maps that addItem fills from each line's product and part. Each SO is driven
 * by one of two back ends: an EVEManager that sends request events and waits for the reply, or a
 * BaseModule that calls repositories and modules directly. Adding or moving lines renumbers them
 * and reruns the totals chain: recalculate() fills the amounts of subtotal, discount, tax and
 * associated-price lines, getSubTotal() sums the lines, and calcTotalTax() works out the header
 * tax. Removing lines only renumbers them. The SO listens to each line it adds, so a unit price
 * change recomputes the totals. Saving, issuing, voiding, closing short and cancelling are
 * requests to the server, and each copies results from the SO in the reply or returns that SO.
 */
package com.peldatec.common.data.so;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.CacheListType;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.MemoBase;
import com.peldatec.common.data.ql.QLInsertItemsRow;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.so.SOItemException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.PaymentTermsModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.fb.util.ClientUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.entity.setup.SysPropertyRepository;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.QuickListItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.commons.lang3.StringUtils;

/**
 * Serializable so an SO can travel inside request events. eveManager and eveModule are transient,
 * so an SO taken from a reply has no back end until one is attached again, which save() and
 * unissue() do through setEveManager().
 */
@SuppressWarnings("ALL")
public class SO implements PropertyChangeListener, Serializable {

    // so handler
    public static final String HANDLER_EDIT = "Edit";
    public static final String HANDLER_DELETE = "Delete";
    public static final String HANDLER_LIST = "List";
    public static final String HANDLER_SOITEM_DETAILS = "SOItemDetails";
    public static final String HANDLER_PAYMENT_GATEWAY_REFRESH = "paymentGatewayRefresh";

    // error codes
    public static final int ERROR_NONE = 0;
    /**
     * Result codes of voidSo() and deleteSo(). ERROR_SO_ENTERED means the order is still an
     * estimate or expired. ERROR_SO_INPROGRESS means the server refused, or the order cannot be
     * closed short. ERROR_SO_FULFILLED means the order is already fulfilled, closed short,
     * cancelled or void.
     */
    public static final int ERROR_SO_ENTERED = 5;
    public static final int ERROR_SO_INPROGRESS = 10;
    public static final int ERROR_SO_FULFILLED = 20;
    /**
     * Re-entry guard for propertyChange(). Because it is static, it is shared by every SO in the
     * JVM: while any order is recomputing totals after a unit price change, unitPrice events from
     * all orders return at once.
     */
    public static boolean handlingUnitPricePropertyChange = false;

  private final static transient Logger LOGGER = FBLogger.getLogger(SO.class);

    // private members
    private List<SOItem> soItems;
    /**
     * Lines that removeItems() took out and that already have an id above 0, exposed through
     * getDeletedSOItems(). The list is emptied by clearDeletedItems() and replaced by clearData().
     */
    private List<SOItem> deletedSOItems;
    /**
     * soProducts maps product id to product, productToPartHash maps product id to part id, and
     * partTypes maps part id to part type id. getItemPartType() chains the last two, getProduct()
     * reads the first, and only lines added with a product are entered.
     */
    private Map<Integer, ProductFpo> soProducts;
    private Map<Integer, Integer> partTypes;
    private Map<Integer, Integer> productToPartHash;
    /**
     * Cached customer. With eveManager set, getCustomerFpo() fills it on first use and falls back
     * to an empty CustomerFpo, so it never returns null in that case; without eveManager it may
     * stay null. clearData() does not reset it.
     */
    private CustomerFpo customerFpo = null;
    /**
     * Copied from the customer in setCustomerId(). With isAvalaraIntegrated false, it makes new US
     * lines non-taxable in createSoItem() and forces tax rate 1 onto lines in
     * updateSoItemTaxInfo().
     */
    private boolean taxExempt = false;
    private boolean isAvalaraIntegrated;
    private AddressFpo addressBillTo;
    private AddressFpo addressShipTo;
    private String customerName;
    /**
     * Most methods try eveManager first and use eveModule only when the manager is null.
     * Server-only actions such as unissue, void, cancel and payment searches call eveManager
     * without checking it.
     */
    private transient EVEManager eveManager;
    private transient BaseModule eveModule;
    private SalesOrderFpo soFpo;

    /**
     * Number that init() allocated when getNewSoNumber was true; it is stored even when null.
     * getOriginalSoNumber() and getOrgSONumber() return it after soFpo's number may have been
     * edited.
     */
    private String orgSONumber = null;
    /**
     * Constructors that pass false leave the header number empty and orgSONumber null after
     * init().
     */
    private boolean getNewSoNumber = true;
    /**
     * Source of temporary ids for lines added by addItem(SOItem, boolean): each such line gets
     * -newItemsAdded, so the first gets -1 and the next -2. The ids stay apart from saved ids,
     * which this class treats as above 0, and getItemByTempId() finds lines by them.
     */
    private int newItemsAdded = 1;
    private boolean refreshStatus;

    // constructors
    public SO() {
        soFpo = new SalesOrderFpo();
        // Without eveManager or eveModule, init() fills only the defaults that need no back end.
        // The order gets no salesman, number, carrier or payment terms, and clearData() stores
        // customer id -1 as is.
        init();
    }

    public SO(EVEManager eveManager) {
        soFpo = new SalesOrderFpo();
        this.eveManager = eveManager;
        init();
    }

    /**
     * getNewSoNumber false skips number allocation in init(), leaving the header number as the
     * empty string set by clearData().
     */
    public SO(EVEManager eveManager, boolean getNewSoNumber) {
        soFpo = new SalesOrderFpo();
        this.eveManager = eveManager;
        this.getNewSoNumber = getNewSoNumber;
        init();
    }

    public SO(BaseModule eveModule) {
        soFpo = new SalesOrderFpo();
        this.eveModule = eveModule;
        init();
    }

    public SO(BaseModule eveModule, boolean getNewSoNumber) {
        soFpo = new SalesOrderFpo();
        this.eveModule = eveModule;
        this.getNewSoNumber = getNewSoNumber;
        init();
    }

    /**
     * Unlike setEveManager(), existing lines are not updated here. getItem() instead hands the
     * current module to a line each time that line is fetched.
     */
    public void setEveModule(BaseModule eveModule) {
        this.eveModule = eveModule;
    }

    /**
     * Only replaces the cached customer. The header's customer id, currency, carrier, addresses
     * and tax rate stay as they were, unlike with the setCustomerId overloads.
     */
    public void setCustomerFpo(CustomerFpo customerFpo) {
        this.customerFpo = customerFpo;
    }



    public boolean isRefreshStatus() {
        return refreshStatus;
    }

    public void setRefreshStatus(boolean refreshStatus) {
        this.refreshStatus = refreshStatus;
    }

    // public methods
    public void init() {

        // clear the soFpo
        soFpo = new SalesOrderFpo();

        // init() can be called again to reset this object to a fresh estimate. soFpo is replaced
        // just before this call, so the cleared number and blank addresses are written into the
        // new header and not the old one.
        clearData();

        setTypeId(SOTypeConst.STANDARD.getId());             // set the type of the sales order

        soFpo.setDateCreated(new Date());                            // set the date the so was created
        soFpo.setDateFirstShip(new Date());
        setStatus(SOStatusConst.ESTIMATE.getId());          // set the status of the sales order
        soFpo.setLocationGroupId(1);                               // set the location id
        // setTaxRateId() returns early when the id is unchanged. The tax name and rate are
        // therefore copied from the tax cache only when the new header's tax rate id is not
        // already 0.
        setTaxRateId(0);                           // set the tax rate
        soFpo.setTotalIncludesTax(SystemPropertyConst.SO_TOTAL_INCLUDES_TAX.getBoolean());
        // Example: with SO_EXPIRED_DAYS = 30, the expiry date is the day 30 days ahead, set to
        // midnight by DateUtil. A value of 0 or less leaves the expiry date unset.
        if (SystemPropertyConst.SO_EXPIRED_DAYS.getInt() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, SystemPropertyConst.SO_EXPIRED_DAYS.getInt());
            DateUtil.setMidnight(calendar);
            soFpo.setDateExpired(calendar.getTime());
        }

        if (eveManager != null) {
            int currentUserId = eveManager.getUserCredentials().getUserId();
            // setSalesmanId() reads name and initials from the user cache, so the current user id
            // must be present there.
            setSalesmanId(currentUserId);
            soFpo.setCreatedByUserId(currentUserId);
            if (getNewSoNumber) {
                String soNumber = ClientUtil.getNextNumber(SystemPropertyConst.SO_AUTO_NUMBER.getName(), MethodConst.GET_NEXT_SO_NUMBER);
                if (soNumber != null) {
                    soFpo.setNum(soNumber);
                }
                // orgSONumber is assigned even when getNextNumber returned null; the header keeps
                // the empty number from clearData() in that case.
                orgSONumber = soNumber;
            }
            initCarrier();
            // getDefaultPaymentTermsId() uses customerFpo if it is still set from earlier use of
            // this object, since clearData() keeps it. On a brand-new SO it is null, so the
            // PaymentTermsModule default applies.
            soFpo.setPaymentTermsId(getDefaultPaymentTermsId());

        } else if (eveModule != null) {
            int currentUserId = eveModule.getUserID();
            // Only the id is stored here. Salesman name and initials are filled only by
            // setSalesmanId() and setSalesman(), so on this path they stay empty.
            soFpo.setSalesmanId(currentUserId);
            soFpo.setCreatedByUserId(currentUserId);

            if (getNewSoNumber) {
                String soNumber = getNextOrderNumber();
                if (soNumber != null) {
                    soFpo.setNum(soNumber);
                }
                orgSONumber = soNumber;
            }
            // The module path reads the default company directly instead of calling initCarrier();
            // getDefaultCompany() must return a company here.
            CompanyFpo company = eveModule.getCompanyRepository().getDefaultCompany();
            int carrierId = company.getDefaultCarrier();
            soFpo.setCarrierId(carrierId);
            soFpo.setPaymentTermsId(getDefaultPaymentTermsId());
        }
    }

    /**
     * Reads the current SO_AUTO_NUMBER property and passes the same value back to setSysProperties
     * with both flags true. It returns null when the module has no repository, and init() then
     * leaves the header number empty.
     */
    private String getNextOrderNumber() {
        String nextOrderNumber = null;
        SysPropertyRepository sysPropertyRepository = eveModule.getSysPropertyRepository();
        if (sysPropertyRepository != null) {
            nextOrderNumber = sysPropertyRepository.getSysProperties(SystemPropertyConst.SO_AUTO_NUMBER.getName());
            sysPropertyRepository.setSysProperties(SystemPropertyConst.SO_AUTO_NUMBER.getName(), nextOrderNumber, true, true);
        }

        return nextOrderNumber;

    }

    /**
     * Rebuilds addressBillTo from the header's flat bill-to fields, the reverse of setBillTo().
     * State and country objects are looked up in the caches by id. Only name, street, city, zip,
     * state and country are copied back.
     */
    public void loadBillToAddress() {
        addressBillTo = new AddressFpo();
        addressBillTo.setType(AddressTypeConst.BILLING);
        addressBillTo.setAttn(soFpo.getBillToName());
        addressBillTo.setStreet(soFpo.getBillToAddress());
        addressBillTo.setCity(soFpo.getBillToCity());
        addressBillTo.setZip(soFpo.getBillToZip());
        addressBillTo.setState(CacheListType.STATE.getFbData(soFpo.getBillToStateId()));
        addressBillTo.setCountry(CacheListType.COUNTRY.getFbData(soFpo.getBillToCountryId()));
    }

    /**
     * Ship-to counterpart of loadBillToAddress(); LogicAddress builds the address from the header.
     */
    public void loadShipToAddress() {
        addressShipTo = LogicAddress.buildShippingAddress(soFpo);
    }

    /**
     * Sets the header carrier to the company's default carrier. The company comes from the
     * server's SO init data, or from SOModule.getInitData() on the module path. With no back end
     * or no reply the carrier is left unchanged; a reply must carry a company object.
     */
    public void initCarrier() {
        EVEvent response = null;
        if (eveManager != null) {
            response = eveManager.sendAndWait(eveManager.createRequest(MethodConst.GET_SO_INIT_DATA));
        } else if (eveModule != null) {
            SOModule soModule = eveModule.getInstance(SOModule.class);
            response = soModule.getInitData(EVEventUtil.createEvent());
        }
        if (response != null) {
            CompanyFpo company = response.getObject(KeyConst.COMPANY, CompanyFpo.class);
            int carrierId = company.getDefaultCarrier();
            soFpo.setCarrierId(carrierId);
        }
    }

    /**
     * Empties the lines, the deleted lines and the three lookup maps, and resets customer, name,
     * addresses and number. Header fields such as status, dates and tax rate are kept, and so are
     * customerFpo and taxExempt.
     */
    public void clearData() {
        soItems = new ArrayList<>();
        deletedSOItems = new ArrayList<>();
        soProducts = new HashMap<>();
        partTypes = new HashMap<>();
        productToPartHash = new HashMap<>();

        // With eveManager set this goes through setCustomerId(-1, true), which stores 0. Without a
        // manager, -1 is stored as is.
        setCustomerId(-1);
        customerName = null;

        // initialize address
        addressBillTo = new AddressFpo();
        // Empty addresses are pushed through setBillTo() and setShipTo(), so the header's flat
        // address fields are blanked; state and country ids become 0 when the new address has
        // none.
        addressBillTo.setType(AddressTypeConst.BILLING);
        setBillTo(addressBillTo);
        addressShipTo = new AddressFpo();
        addressShipTo.setType(AddressTypeConst.SHIPPING);
        setShipTo(addressShipTo);

        // clear the so number
        soFpo.setNum("");
    }

    public int getStatus() {
        return soFpo.getStatusId();
    }

    public String getStatusString() {
        return SOStatusConst.getConstant(soFpo.getStatusId()).getName();
    }

    public void setStatus(int status) {
        soFpo.setStatusId(status);
    }

    public SOTypeConst getType() {
        return SOTypeConst.getConstant(soFpo.getTypeId());
    }

    public void setType(SOTypeConst type) {
        this.setTypeId(type.getId());
    }

    public void setTypeId(int id) {
        soFpo.setTypeId(id);
    }

  /**
   * Adds a sale line for a product id and returns the new 1-based line number. With eveManager,
   * the server supplies product, part and a pricing manager. With eveModule, the repositories
   * supply product and part, and the line gets no pricing manager. With no back end nothing is
   * added and 0 is returned.
   */
  public int addItem(int productID, Quantity qty) {
    if (eveManager != null) {
      return addItem(eveManager, productID, qty);
    }
    else if (eveModule != null) {
      ProductFpo product = null;
      PartFpo part = null;
      try {
        product = eveModule.getProductRepository().findById(productID);
        part = eveModule.getPartRepository().findById(product.getPartId());
      }
      catch (Exception e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
      }
      return addItem(product, part, qty);
    }
    else {
      return 0;
    }
  }

    /**
     * Returns -1 when the server gives no reply. The line is first added with the server's pricing
     * manager. Its unit price is then set again from pricingManager.getPrice() for the requested
     * quantity at the order's creation date, after which totals and header tax are recomputed.
     */
    private int addItem(EVEManager eveManager, int productId, Quantity qty) {
        // get the data for the product and create a pricing manager for it
        EVEvent request = eveManager.createRequest(MethodConst.GET_PRODUCT_DETAILS);
        request.add("customer ID", soFpo.getCustomerId());
        request.add("ID", Integer.valueOf(productId));
        EVEvent response = eveManager.sendAndWait(request);
        if (response == null) {
            return -1;
        }
        ProductFpo product = response.getObject("Product", ProductFpo.class);
        PartFpo part = response.getObject("Part", PartFpo.class);
        PricingManager pricingManager = response.getObject("pricing manager", PricingManager.class);
        // add the item to the sale and set the price
        int lineItem = addItem(product, part, pricingManager, SOItemTypeConst.SALE.getId(), qty);
        // now set the item price
        setItemPrice(lineItem, pricingManager.getPrice(qty, soFpo.getDateCreated()));
        getTotalPrice();
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();
        SOItem soItem = getItem(lineItem);
        soItem.addPropertyChangeListener(this);
        return lineItem;
    }

    /**
     * The multi-currency tax total is maintained only when UtilCurrency reports multi-currency;
     * otherwise the header's mc tax is left untouched.
     */
    public void setMcTotalTax() {
        if (UtilCurrency.isMultiCurrency()) {
            soFpo.setMcTotalTax(calcMcTotalTax());
        }
    }

    /**
     * A blank misc-sale line: no product, no pricing manager, quantity 1.
     */
    public int addItem() {
        return addItem(null, null, null, SOItemTypeConst.MISC_SALE.getId(), new Quantity(1L));
    }

    public int addItem(ProductFpo product, PartFpo part, Quantity qty) {
        return addItem(product, part, null, SOItemTypeConst.SALE.getId(), qty);
    }

    public int addItem(ProductFpo product, PartFpo part) {
        return addItem(product, part, null, SOItemTypeConst.SALE.getId(), new Quantity(1L));
    }

    /**
     * Core add path, which needs a back end because createSoItem() returns null without one. The
     * line starts from createSoItem(), so it inherits taxability, schedule date and class from the
     * header. Pricing, ENTERED status, quantity and type are then applied and the product is
     * registered in the lookup maps. Finally the line is appended and totals are recomputed. The
     * returned line number equals the list size after the append.
     */
    public int addItem(ProductFpo product, PartFpo part, PricingManager pricingManager, int type, Quantity qty) {
        SOItem soItem = createSoItem();
        if (pricingManager != null) {
            soItem.setPricingManager(pricingManager);
            // Best price is evaluated at the order's creation date, not the current date.
            soItem.updateToBestPrice(soFpo.getDateCreated()); // update to best price
        }
        soItem.setStatus(SOItemStatusConst.ENTERED);
        soItem.setQtyToFulfill(qty);
        soItem.setTypeID(type);

        // Outside the US, setItemTaxRateBySoOrRecord() chooses the line's tax rate, given the
        // product, which is null for misc lines.
        if (!PropertyUtil.isUs()) {
            soItem.setItemTaxRateBySoOrRecord(product);
        }

        if (product != null) {
            soItem.setData(product, part);
            // part must be non-null whenever product is, because its id and type id go straight
            // into the maps.
            partTypes.put(part.getId(), Integer.valueOf(part.getTypeId()));
            productToPartHash.put(product.getId(), part.getId());
            soProducts.put(product.getId(), product);
        }

        // in Canada, we'll also have a customer tax rate that somehow
        // overrides the SOItem's taxability (all or none)
        if (PropertyUtil.isCaOrInternational()) {
            // In this class, tax rate id 1 is what non-taxable lines receive (see
            // updateSoItemTaxInfo), so any tax id above 1 marks the line taxable.
            if (soItem.getSalesOrderItemFpo().getTaxId() > 1)
                soItem.setTaxableFlag(true);
        }

        soItems.add(soItem);
        soItem.setSO(this); // lets the item communicate with its SO
        // Line numbers are 1-based and match list positions; refreshLineItems() restores this
        // after moves and removals.
        int lineNumber = soItems.size();
        soItem.getSalesOrderItemFpo().setSoLineItem(lineNumber);
        // getTotalPrice() runs recalculate() and getSubTotal(), so the new line is included in
        // derived lines, subtotal and total price. The header tax is then stored again for the
        // current lines.
        getTotalPrice(); // force total prices update
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();

        // From here on, a unitPrice change on this line reruns the order totals through
        // propertyChange().
        soItem.addPropertyChangeListener(this);

        return lineNumber;
    }

    /**
     * Same as addItem(soItem, true): the line's quantity is checked against its UOM before it is
     * added.
     */
    public void addItem(SOItem soItem) throws FbiException {
        addItem(soItem, true);
    }

    /**
     * Validates newly added SO LI quantity against the new SOItem's UOM when adding
     * to the SO.
     */
    public void addItem(SOItem soItem, boolean validateUom) throws FbiException {
        // Throws when the quantity does not fit the line's UOM according to
        // UOMUtil.testQuantityWithUOM. For a part with id above 0 it also throws when the quantity
        // cannot be expressed in the part's UOM, for example a line unit with no conversion to the
        // part's unit.
        if (validateUom) {
            UOMQuantity proposedQuantity = new UOMQuantityImpl(soItem.getQuantity(), soItem.getUom());
            UOMUtil.testQuantityWithUOM(proposedQuantity);
            if (soItem.getPartFpo() != null &&
                    soItem.getPartFpo().getId() > 0 &&
                    proposedQuantity.getQuantity(Integer.valueOf(soItem.getPartFpo().getUomId())) == null) {
                throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT,
                        "Unable to find UOM Conversion between SO Item and Part (" + soItem.getPartFpo().getNum() + ").");
            }
        }

        soItem.updateAdjustments();
        soItem.setStatus(SOItemStatusConst.ENTERED);
        ProductFpo productFpo = soItem.getProductFpo();
        // The maps are filled only when both product and part are present, unlike the
        // five-argument addItem, which needs a part whenever a product is given.
        if (productFpo != null && soItem.getPartFpo() != null) {
            PartFpo partFpo = soItem.getPartFpo();
            partTypes.put(partFpo.getId(), partFpo.getTypeId());
            productToPartHash.put(productFpo.getId(), partFpo.getId());
            soProducts.put(productFpo.getId(), productFpo);
        }

        // set unique number value
        soItem.setTempID(newItemsAdded * -1);

        // in Canada, we'll also have a customer tax rate that somehow
        // overrides the SOItem's taxability (all or none)
        if (PropertyUtil.isCaOrInternational()) {
            if (soItem.getSalesOrderItemFpo().getTaxId() > 1)
                soItem.setTaxableFlag(true);
        }

        soItems.add(soItem);
        soItem.setSO(this); // lets the item communicate with its SO
        int lineNumber = soItems.size();
        soItem.getSalesOrderItemFpo().setSoLineItem(lineNumber);
        // The counter advances only after the line is appended, so the temp ids given out run -1,
        // -2, -3 for the first, second and third line added this way.
        newItemsAdded++;
        getTotalPrice(); // force total prices update
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();

        soItem.addPropertyChangeListener(this);
    }

    public int moveLineItem(int prevLineItemNum, int newLineItemNum) {
        return moveLineItem(prevLineItemNum, newLineItemNum, false);
    }

    /**
     * @param prevLineItemNum - line number of the item before the move.  Will move this item to newLineItemNum
     * @param newLineItemNum  - line number the item should be moved to.
     * @param substituting    - if true, was called from product substitution
     * @return the newly moved items row in the table, as displayed and used by the user
     */
    public int moveLineItem(int prevLineItemNum, int newLineItemNum, boolean substituting) {

        // Both line numbers are 1-based and must lie within 1..size, otherwise
        // IllegalArgumentException. A kit moves as a block: the header carries with it the child
        // lines directly below whose parent link equals its best id. The target is then nudged so
        // the block does not land inside another kit.
        if (prevLineItemNum <= 0 || prevLineItemNum > soItems.size()) {
            throw new IllegalArgumentException(prevLineItemNum + " is an invalid line number");
        }
        if (newLineItemNum <= 0 || newLineItemNum > soItems.size()) {
            throw new IllegalArgumentException(newLineItemNum + " is an invalid line number");
        }

        List<SOItem> soItemList = new ArrayList<>();
        List<Integer> lineNumList = new ArrayList<>();

        // Moving to the same line counts as moving up.
        boolean moveDown = (newLineItemNum - prevLineItemNum) > 0;
        SOItem removeItem = soItems.get(prevLineItemNum - 1);


        boolean isKit = false;
        if (removeItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId()) {
            int pID = removeItem.getBestID();
            lineNumList.add(prevLineItemNum);
            int i;
            for (i = prevLineItemNum + 1; i < soItems.size() + 1; i++) {
                removeItem = soItems.get(i - 1);
                if (removeItem.getKitParentLink() == pID) {
                    lineNumList.add(i);
                } else {
                    break;
                }
            }
            // Moving a kit down into the range of its own children is redirected to the first line
            // after the block. In the example above, moving the kit from 2 to 3 turns the target
            // into 5, provided 5 is within the list.
            if (moveDown && i > newLineItemNum && i <= soItems.size()) {
                newLineItemNum = i;
            }
            isKit = true;
        } else if (removeItem.hasKitParentLink()) {
            isKit = true;
        } else {
            lineNumList.add(prevLineItemNum);
        }
        // newParentID is the kit the target line belongs to: the target's own best id when it is a
        // kit header, otherwise its parent link, which is 0 for a plain line.
        SOItem targetSoItem = soItems.get(newLineItemNum - 1);
        int newParentID;
        if (targetSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId()) {
            newParentID = targetSoItem.getBestID();
        } else {
            newParentID = targetSoItem.getKitParentLink();
        }

        boolean changedTarget = false;
        // While the target lies inside that kit, it steps one line further in the direction of the
        // move, stopping before the first or last line. Substitution moves skip this adjustment.
        while ((targetSoItem.getKitParentLink() == newParentID
                || (targetSoItem.getBestID() == newParentID))
                && newParentID != 0
                && newLineItemNum > 1
                && newLineItemNum < soItems.size()
                && !substituting ) {
            if (moveDown) {
                newLineItemNum++;
            } else {
                newLineItemNum--;
            }
            targetSoItem = soItems.get(newLineItemNum - 1);
            changedTarget = true;
        }


        if (changedTarget) {
            if (newLineItemNum < soItems.size() && moveDown
                    && targetSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId()) {
                newLineItemNum--;
            } else if (!isKit && newLineItemNum < soItems.size() && moveDown) {
                newLineItemNum--;
            } else if (newLineItemNum >= 1 && !moveDown) {
                if (newLineItemNum == 1) {
                    SOItem firstSoItem = soItems.get(0);
                    if (!firstSoItem.hasKitParentLink() && firstSoItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.KIT.getId()) {
                        newLineItemNum++;
                    }
                } else {
                    newLineItemNum++;
                }
            }
        }
        // diff counts the lines below the target. For kits moving down it fixes the insertion
        // point as size - diff once the block has been removed.
        int diff = soItems.size() - newLineItemNum;


        /** If the target position is not the parent or the child of a Kit AND the
         * target line item to insert at is not the original line number of the SO
         * then remove one from the difference to identify the correct target position.
         */
        if (!changedTarget && !targetSoItem.hasKitParentLink()) {
            diff--;
        } else if (changedTarget && soItems.size() == newLineItemNum && targetSoItem.hasKitParentLink()) {
            // diff = -1 makes size - diff equal to size + 1, which appends the block after the
            // last line once the target is the last line and is a kit child.
            diff = -1;
        } else if (changedTarget && (targetSoItem.hasKitParentLink()
                || targetSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId())) {
            diff--;
        }


        // remove items
        //noinspection ForLoopReplaceableByForEach
        for (int i = lineNumList.size() - 1; i >= 0; i--) {
            // Removing from the highest line number down keeps the lower indexes valid. soItemList
            // ends up reversed, for example [4, 3, 2] for the kit above.
            Integer lineNum = lineNumList.get(i);
            SOItem soItem = soItems.remove(lineNum - 1);
            soItemList.add(soItem);
        }


        if (moveDown && isKit && newLineItemNum > soItems.size()) {
            newLineItemNum = soItems.size() - diff;
        } else if (moveDown && isKit && newLineItemNum >= soItems.size()
                && newLineItemNum < soItems.size() + soItemList.size()) {
            newLineItemNum = soItems.size() - diff;
        } else if (moveDown && isKit && newLineItemNum == soItems.size()
                && newLineItemNum == soItems.size() + soItemList.size()) {
            newLineItemNum = (newLineItemNum - soItemList.size()) + 1;
        } else if (moveDown && isKit) {
            newLineItemNum = (newLineItemNum - soItemList.size()) + 1;
        }


        // Each removed line is inserted at the same index, which turns the reversed list back into
        // order, so the header again sits above its children.
        for (SOItem removedItem : soItemList) {
            soItems.add(newLineItemNum - 1, removedItem);
        }

        // refresh line items
        refreshLineItems();
        getTotalPrice();
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();
        // The returned row counts only visible lines (isShowItemFlag) up to and including the new
        // position, so hidden kit children do not shift the table row.
        int row = 0;
        for (int i = 0; i < newLineItemNum; i++) {
            SOItem soItem = soItems.get(i);
            if (soItem.getSalesOrderItemFpo().isShowItemFlag()) {
                row++;
            }
        }

        return row;
    }

    public int getNumItems() {
        return soItems.size();
    }

    /**
     * For US orders, every line's taxability and rate are refreshed first. With updatePricing,
     * each line then gets a fresh pricing manager from the server and a new unit price; this path
     * needs eveManager. Kit children whose header product has the use-price flag keep their price.
     */
    public void updateItems(boolean updatePricing) {
        for (SOItem soItem : soItems) {
            if (PropertyUtil.isUs()) {
                updateSoItemTaxInfo(soItem);
            }
            if (!updatePricing) continue;
            if (soItem.hasKitParentLink()) {
                SOItem parentItem = getItemById(soItem.getKitParentLink());
                if (parentItem.getProductFpo() != null &&
                        parentItem.getProductFpo().isUsePriceFlag()) continue;
            }

            EVEvent event = eveManager.createRequest(MethodConst.GET_PRICING_LIST);

            event.add("product", soItem.getSalesOrderItemFpo().getProductId());
            event.add("customer data", soFpo.getCustomerId());
            event = eveManager.sendAndWait(event);
            PricingManager pricingManager = null;

            if ((event != null) && (event.getMessageType() != MesgConst.MSG_EXCEPTION)) {
                pricingManager = event.getObject("pricing manager", PricingManager.class);
                soItem.setPricingManager(pricingManager);
            }

            // The price is looked up in the product's UOM and converted back. The quantity goes
            // from the line UOM to the product UOM, and the price from the product UOM to the line
            // UOM, so 2 cases of 12 are priced as 24 units.
            if (pricingManager != null) {
                Quantity qtyToFulfill = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                qtyToFulfill = UOMUtil.convertQty(qtyToFulfill, soItem.getUom().getUomId(), soItem.getProductFpo().getUomId());
                Money newItemPrice = pricingManager.getPrice(qtyToFulfill, soFpo.getDateCreated());

                // Credit-return lines always carry a negative price, so a looked-up 10.00 becomes
                // -10.00.
                if ((soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()) &&
                        (newItemPrice.isPositive())) {
                    newItemPrice = newItemPrice.negate();
                }
                newItemPrice = UOMUtil.convertMoney(newItemPrice, soItem.getProductFpo().getUomId(),
                        soItem.getUom().getUomId());
                soItem.setUnitPrice(newItemPrice);
            }
        }
    }


    /**
     * Note, subtotal and tax lines are skipped. With the customer exempt and isAvalaraIntegrated
     * false, the line becomes non-taxable at rate 1. Otherwise a product line follows the
     * product's taxable flag, and a line without a product is taxable when the order's rate id is
     * not 1. Taxable lines take the order's tax rate.
     */
    private void updateSoItemTaxInfo(SOItem soItem) {
        SOItemTypeConst soItemType = soItem.getType();
        if (soItemType == SOItemTypeConst.NOTE || soItemType == SOItemTypeConst.SUBTOTAL || soItemType == SOItemTypeConst.TAX) {
            return;
        }
        if (taxExempt && !isAvalaraIntegrated) {
            soItem.setTaxableFlag(false);
            soItem.setItemTaxRate(CacheListType.TAX.getFbData(1));
            return;
        }

        boolean taxableFlag;
        if (soItem.getProductFpo() != null) {
            taxableFlag = soItem.getProductFpo().isTaxableFlag();
        } else {
            taxableFlag = soFpo.getTaxRateId() != 1;
        }
        soItem.setTaxableFlag(taxableFlag);
        if (!taxableFlag) {
            soItem.setItemTaxRate(CacheListType.TAX.getFbData(1));
        } else {
            soItem.setItemTaxRate(CacheListType.TAX.getFbData(soFpo.getTaxRateId()));
        }
    }

    public boolean removeItem(int lineItem) throws SOItemException {
        List<Integer> list = new ArrayList<>();
        list.add(lineItem);
        return removeItems(list);
    }

    /**
     * Collects every stored line number and removes them all. If any line is past BUILT, the
     * exception stops the removal partway.
     */
    public void removeAllItems() throws SOItemException {
        List<Integer> list = new ArrayList<>();
        for (SOItem soItem : soItems) {
            list.add(soItem.getSalesOrderItemFpo().getSoLineItem());
        }
        removeItems(list);
    }

    /**
     * Sorts the given 1-based line numbers in place, changing the caller's list, and removes them
     * from the highest down so earlier indexes stay valid. A line with an exchange partner is
     * removed together with that partner. A line past BUILT, or a partner not in ENTERED, throws
     * SOItemException, leaving the lines already handled removed and the list not renumbered.
     * Totals are not recomputed.
     */
    public boolean removeItems(List<Integer> lineItems) throws SOItemException {
        boolean success = false;
        lineItems.sort(null);
        for (int i = lineItems.size() - 1; i >= 0; i--) {
            int lineItem = lineItems.get(i);
            // get the item to remove and check for errors
            SOItem soItem = soItems.get(lineItem - 1);
            // The exchange line number is 1-based; 0 or less means the line has no partner.
            int exchangeLineItemIndex = soItem.getSalesOrderItemFpo().getExchangeSoLineItem();
            SOItem exchangeSoItem = null;
            if (exchangeLineItemIndex > 0) {
                exchangeSoItem = soItems.get(exchangeLineItemIndex - 1);
            }
            if (soItem.getSalesOrderItemFpo().getStatusId() > SOItemStatusConst.BUILT.getId()) {
                throw new SOItemException("Cannot remove item " + soItem.getSalesOrderItemFpo().getSoLineItem() +
                        " because it is " + soItem.getStatus());
            } else if (exchangeSoItem != null && exchangeSoItem.getStatus() != SOItemStatusConst.ENTERED) {
                throw new SOItemException("Cannot remove item " + exchangeSoItem.getSalesOrderItemFpo().getSoLineItem() +
                        " because it is " + exchangeSoItem.getStatus());
            }

            // if the id > 0, item has been saved so add to deleted list
            if (soItem.getSalesOrderItemFpo().getId() > 0) {
                deletedSOItems.add(soItem);
            }
            if (exchangeSoItem != null && exchangeSoItem.getSalesOrderItemFpo().getId() > 0) {
                deletedSOItems.add(exchangeSoItem);
            }

            // item is ok to remove
            soItems.remove(lineItem - 1);
            if (exchangeSoItem != null) {
                if (exchangeLineItemIndex > lineItem) {
                    exchangeLineItemIndex--;
                }
                soItems.remove(exchangeLineItemIndex - 1);
                // A partner that is also in the list is dropped from it, and listed lines after
                // the partner move up by one.
                for (int j = i - 1; j >= 0; j--) {
                    if (lineItems.get(j) == exchangeLineItemIndex) {
                        lineItems.remove(j);
                        i--;
                    } else if (lineItems.get(j) > exchangeLineItemIndex) {
                        lineItems.set(j, lineItems.get(j) - 1);
                    }
                }
            }
        }
        // refresh the line items
        refreshLineItems();
        return success;
    }

    /**
     * Finds the line by its stored line number, not by its list position. A kit header whose first
     * child is hidden, or a hidden child whose header is shown, gives SHOW_HEADER. Every other
     * line, including plain ones and a line number that is not found, gives SHOW_ALL.
     */
    public int getDisplayTypeId(int lineNum) {
        SOItem soItem = null;
        for (SOItem selectedItem : soItems) {
            if (selectedItem.getSalesOrderItemFpo().getSoLineItem() == lineNum) {
                soItem = selectedItem;
                break;
            }
        }
        if (soItem != null &&
                (soItem.hasKitParentLink() ||
                        soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId())) {
            SOItem childSoItem = getFirstLinkedSoItem(soItem.getBestID());
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId() && childSoItem != null && !childSoItem.getSalesOrderItemFpo().isShowItemFlag()) {
                return (KitDisplayTypeConst.SHOW_HEADER.getId());
            }
            SOItem parentSoItem = getItemById(soItem.getKitParentLink());
            if (soItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.KIT.getId() && !soItem.getSalesOrderItemFpo().isShowItemFlag() && (parentSoItem != null && parentSoItem.getSalesOrderItemFpo().isShowItemFlag())) {
                return (KitDisplayTypeConst.SHOW_HEADER.getId());
            }
            return (KitDisplayTypeConst.SHOW_ALL.getId());
        }
        return (KitDisplayTypeConst.SHOW_ALL.getId());
    }

    private SOItem getFirstLinkedSoItem(int parentId) {
        for (SOItem soItem : soItems) {
            if (soItem.getKitParentLink() == parentId) {
                return (soItem);
            }
        }
        return null;
    }

    public List<SOItem> getLinkedSoItems(int parentId) {
        List<SOItem> linkedSoItemList = new ArrayList<>();
        for (SOItem soItem : soItems) {
            if (soItem.getKitParentLink() == parentId) {
                linkedSoItemList.add(soItem);
            }
        }
        return (linkedSoItemList);
    }

    /**
     * The line number is the 1-based position. It returns 0 when the line's product was never
     * registered in the maps, for example on misc lines.
     */
    public int getItemPartType(int lineNum) {
        Integer i = partTypes.get(productToPartHash.get(getItem(lineNum).getSalesOrderItemFpo().getProductId()));
        if (i != null) {
            return i;
        }
        return (0);
    }

    /**
     * Only products added through an addItem path are found; other lines give null.
     */
    public ProductFpo getProduct(SOItem soItem) {
        return soProducts.get(soItem.getSalesOrderItemFpo().getProductId());
    }

    /**
     * Renumbers each line to its 1-based position and shifts its exchange reference by the same
     * delta. Example: a line stored as 5 that now sits at 3 has delta -2, so its exchange
     * reference 6 becomes 4. The partner reference is shifted by the line's own delta, not looked
     * up again.
     */
    private void refreshLineItems() {
        for (int i = 0; i < soItems.size(); i++) {
            SOItem soItem = soItems.get(i);
            if (soItem != null) {
                int delta = (i + 1) - soItem.getSalesOrderItemFpo().getSoLineItem();
                soItem.getSalesOrderItemFpo().setSoLineItem(i + 1);
                if (soItem.getSalesOrderItemFpo().getExchangeSoLineItem() > 0) {
                    soItem.getSalesOrderItemFpo().setExchangeSoLineItem(soItem.getSalesOrderItemFpo().getExchangeSoLineItem() + delta);
                }
            }
        }
    }

    /**
     * Takes a 1-based position. The current eveModule, possibly null, is handed to the line on
     * every fetch.
     */
    public SOItem getItem(int lineItem) {
        SOItem soItem = soItems.get(lineItem - 1);
        soItem.setEveModule(eveModule);
        return (soItem);
    }

    /**
     * Matches getBestID(), the same id that child lines hold as their kit parent link. Returns
     * null when no line matches.
     */
    public SOItem getItemById(int soItemId) {
        SOItem soItem = null;
        for (SOItem currentSoItem : soItems) {
            if (currentSoItem.getBestID() == soItemId) {
                soItem = currentSoItem;
                break;
            }
        }
        return soItem;
    }

    /**
     * Finds lines added through addItem(SOItem, boolean) by their negative temp id; returns null
     * when none matches.
     */
    public SOItem getItemByTempId(int tempId) {
        SOItem soItem = null;
        for (SOItem currentSoItem : soItems) {
            if (currentSoItem.getTempID() == tempId) {
                soItem = currentSoItem;
                break;
            }
        }
        return soItem;
    }

    private void setItemPrice(int lineItem, Money unitPrice) {
        getItem(lineItem).setUnitPrice(unitPrice);
    }

    public Money getSubTotal() {
        return getSubTotal(false);
    }

    public Money getCurrencySubTotal() {
        return getSubTotal(true);
    }

    /**
     * Runs recalculate() first so derived lines hold fresh amounts, and stores the header tax. It
     * then sums every line except subtotals and rounds once. When totals include tax, the header
     * tax is subtracted afterwards: lines summing to 108.00 with 8.00 tax give 100.00. Only the
     * home-currency result is written to soFpo.
     */
    private Money getSubTotal(boolean isMultiCurrency) {
        Money total = Money.ZERO;
        List<Money> moneyList = new ArrayList<Money>();
        boolean isAu = PropertyUtil.isAu();
        recalculate();
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();
        for (SOItem item : soItems) {

            // skip subtotal
            if (item.getType() == SOItemTypeConst.SUBTOTAL) continue;
            if (isMultiCurrency) {
                // Percentage discounts already carry their mc total from
                // recalculateDiscountPercentage, so that amount is used instead of converting the
                // home amount.
                if (item.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                    moneyList.add(item.getSalesOrderItemFpo().getMcTotalPrice());
                } else {
                    moneyList.add(item.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(), new Quantity(soFpo.getCurrencyRate())));
                }
            } else {
                moneyList.add(item.getTotalPrice(soFpo.isTotalIncludesTax(), isAu));
            }
        }
        // Rounding is applied once to the sum, not to each line.
        Money subTotal = total.add(moneyList).round();
        if (soFpo.isTotalIncludesTax()) {
            subTotal = subTotal.subtract(isMultiCurrency ? soFpo.getMcTotalTax() : soFpo.getTotalTax());
        }
        if (!isMultiCurrency) {
            soFpo.setSubTotal(subTotal);
        }
        return subTotal;
    }

    /**
     * US orders use the block-aware calcTax over all lines at the header rate; other regions add
     * up per-line tax in calcTaxInternational().
     */
    public Money calcTotalTax() {
        if (!PropertyUtil.isUs()) {
            return calcTaxInternational(false);
        }
        return calcTax(soItems, new Quantity(soFpo.getTaxRate()));
    }

    public Money calcMcTotalTax() {
        if (!PropertyUtil.isUs()) {
            return calcTaxInternational(true);
        }
        return (calcTax(soItems, new Quantity(soFpo.getTaxRate()), true));
    }

    /**
     * TaxCalculationType.getCalculationType(isMultiCurrency) selects one of six formulas. Each
     * line's tax is added to a running total, and the total is rounded at the end.
     */
    protected Money calcTaxInternational(boolean isMultiCurrency) {

        Money totalTax = Money.ZERO;
        TaxCalculationType calculationType = TaxCalculationType.getCalculationType(isMultiCurrency);
        for (SOItem soItem : soItems) {
            Money previousTotalTax = totalTax;
            Money itemTax;
            itemTax = switch (calculationType) {
                // This formula takes the unrounded line price times the line's rate, converts it
                // from the home currency, and rounds per line before adding.
                case AU_RECKON -> UtilCurrency
                        .convertFromHomeCurrency(soItem.getTotalPriceNotRounded().multiply(soItem.getSalesOrderItemFpo().getTaxRate()),
                                soFpo.getCurrencyRate()).round();
                // This formula uses the line's own unrounded tax amount, converted but not rounded
                // per line.
                case CA_QUICKBOOKS_DESKTOP -> // use item taxAmount
                        UtilCurrency.convertFromHomeCurrency(soItem.getTaxAmountNotRounded(), soFpo.getCurrencyRate());
                case AU_OTHER, CA_OR_INTERNATIONAL ->
                        UtilCurrency.convertFromHomeCurrency(soItem.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getTaxRate()),
                                soFpo.getCurrencyRate()).round();
                // Single currency takes each line's own tax amount with no conversion.
                case SINGLE_CURRENCY -> soItem.getTaxAmount(PropertyUtil.isAu());
                case US_MULTI_CURRENCY -> UtilCurrency
                        .convertFromHomeCurrency(soItem.getTotalPriceNotRounded().multiply(soItem.getSalesOrderItemFpo().getTaxRate()),
                                soFpo.getCurrencyRate());
            };
            totalTax = previousTotalTax.add(itemTax);
        }

        return totalTax.round();
    }

    /**
     * Home-currency form; recalculateTax() calls it with a tax line's percentage as the rate.
     */
    public Money calcTax(List<SOItem> soItemList, Quantity taxRate) {
        return calcTax(soItemList, taxRate, false);
    }

    /**
     * Computes like calcMcTotalTax() but stores nothing in soFpo; getTotalTax() below does the
     * same for the home currency.
     */
    public Money getCurrencyTotalTax() {
        if (!PropertyUtil.isUs()) {
            return calcTaxInternational(true);
        }
        return (calcTax(soItems, new Quantity(soFpo.getTaxRate()), true));
    }

    public Money getTotalTax() {
        if (!PropertyUtil.isUs()) {
            return calcTaxInternational(false);
        }
        return (calcTax(soItems, new Quantity(soFpo.getTaxRate()), false));
    }

    /**
     * Adds up the taxable amounts of the given lines, multiplies the sum by taxRate and rounds
     * once. Ordinary taxable lines count in full. A taxable negative discount counts in full,
     * counts not at all, or counts scaled by the taxable share of the lines above it, as the
     * branches below decide. Subtotal lines only close a block and reset the per-block flag.
     */
    private Money calcTax(List<SOItem> soItemList, Quantity taxRate, boolean isMultiCurrency) {
        Money total = Money.ZERO;
        Money nonTaxableTotal = Money.ZERO;
        List<Money> allTaxableItemAmountsList = new ArrayList<>();
        Money currentTaxes = Money.ZERO;
        Money previousTaxes = Money.ZERO;
        boolean allTaxAndDiscounts = true;
        SOItem nextItem;
        SOItem prevSoItem = null;
        for (int i = 0; i < soItemList.size(); i++) {
            SOItem soItem = soItemList.get(i);
            if (soItem.getType() == SOItemTypeConst.SUBTOTAL) {
                nextItem = null;
                if (i + 1 < soItemList.size()) {
                    nextItem = soItemList.get(i + 1);
                }
                // if the next item is being ignored
                if (nextItem != null && nextItem.getSalesOrderItemFpo().isTaxableFlag() && isDiscount(nextItem) && nextItem.getTotalPrice().lessThan(Money.ZERO)) {
                    if (allTaxAndDiscounts) {
                        nonTaxableTotal = nonTaxableTotal.add(previousTaxes);
                        previousTaxes = Money.ZERO;
                    }
                    nonTaxableTotal = nonTaxableTotal.add(currentTaxes);
                } else {
                    previousTaxes = previousTaxes.add(currentTaxes);
                }
                currentTaxes = Money.ZERO;
                allTaxAndDiscounts = true;
            } else {
                if (soItem.getSalesOrderItemFpo().isTaxableFlag()) {
                    if ((soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT ||
                            soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) &&
                            soItem.getTotalPrice().lessThan(Money.ZERO)) {
                        // A percentage discount that follows an ordinary line in its block counts
                        // in full when the line just above is taxable or a tax line.
                        if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE &&
                                !allTaxAndDiscounts && (prevSoItem.getSalesOrderItemFpo().isTaxableFlag() || prevSoItem.getType() == SOItemTypeConst.TAX)) {
                            allTaxableItemAmountsList.add(getItemTotalPrice(soItem, isMultiCurrency));
                        } else if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE &&
                                !allTaxAndDiscounts && prevSoItem.getType() != SOItemTypeConst.TAX) {
                            // A percentage discount that follows an ordinary line, with a
                            // non-taxable non-tax line just above, is kept out of the taxable sum.
                            nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
                        } else {
                            // Other discounts, such as amount discounts or a discount at the top
                            // of a block, are scaled by the taxable share of the block above.
                            // Example: 60.00 taxable and 40.00 non-taxable above a -10.00 discount
                            // give a ratio of 0.6 and add -6.00. With nothing above, the ratio
                            // stays 0.
                            Money tti = getTotalOfTaxableItemsInPrevBlock(soItemList, i, true);
                            Money tnti = getTotalOfTaxableItemsInPrevBlock(soItemList, i, false);
                            Money tai = tti.add(tnti);
                            double ratio = 0.0D;
                            if (!tai.isZero()) {
                                ratio = tti.divide(tai);
                            }
                            Money ta = getItemTotalPrice(soItem, isMultiCurrency).multiply(ratio);
                            allTaxableItemAmountsList.add(ta);
                        }
                    } else {
                        // A taxable 100.00 line at rate 0.08 contributes 8.00 to the result.
                        allTaxableItemAmountsList.add(getItemTotalPrice(soItem, isMultiCurrency));
                        allTaxAndDiscounts = false;
                    }
                } else if (soItem.getType() != SOItemTypeConst.TAX) {
                    nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
                    allTaxAndDiscounts = false;
                } else {
                    currentTaxes = currentTaxes.add(soItem.getTotalPrice());
                }
                prevSoItem = soItem;
            }
        }

        // now get the total which is taxable
        total = total.add(allTaxableItemAmountsList);
        // now multiply by the tax rate
        total = total.multiply(taxRate);
        return (total.round());
    }

    /**
     * In multi-currency mode the unrounded home price is divided by the currency rate and rounded,
     * so 100.00 at rate 1.25 gives 80.00.
     */
    private Money getItemTotalPrice(SOItem soItem, boolean isMultiCurrency) {
        if (isMultiCurrency) {
            return (soItem.getTotalPriceNotRounded().divide(soFpo.getCurrencyRate())).round();
        }
        return (soItem.getTotalPrice());
    }

    /**
     * Starting just above index i, first skips back over discount and subtotal lines, then adds up
     * lines with the requested taxable flag until the previous subtotal or the top, leaving
     * discounts out. calcTax calls it twice, with true and with false, to split the block into
     * taxable and non-taxable parts.
     */
    private Money getTotalOfTaxableItemsInPrevBlock(List soItemList, int i, boolean taxableFlag) {
        Money total = Money.ZERO;
        // skip discount
        SOItem soItem;

        // Example: with lines [taxable 60, non-taxable 40, SUBTOTAL, discount] and i = 3, this
        // loop stops on the 40.00 line, and the next loop sums 60 (taxable) or 40 (non-taxable).
        while (--i >= 0) {
            soItem = (SOItem) soItemList.get(i);
            if ((soItem.getType() != SOItemTypeConst.DISCOUNT_AMOUNT) && (soItem.getType() != SOItemTypeConst.DISCOUNT_PERCENTAGE) && (soItem.getType() != SOItemTypeConst.SUBTOTAL)) {
                break;
            }
        }
        i++;

        // look for taxable items until the beginning of the list or first subtotal found
        while (--i >= 0) {
            soItem = (SOItem) soItemList.get(i);
            if (soItem.getType() == SOItemTypeConst.SUBTOTAL) {
                break;
            }
            if (soItem.getSalesOrderItemFpo().isTaxableFlag() == taxableFlag && soItem.getType() != SOItemTypeConst.DISCOUNT_AMOUNT && soItem.getType() != SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                total = total.add(soItem.getTotalPrice());
            }
        }
        return (total);
    }

    /**
     * Subtotal plus header tax, stored as the header's total price. Because getSubTotal()
     * recalculates and stores the tax first, this is how addItem, moveLineItem and propertyChange
     * refresh all totals. With tax-inclusive totals, 100.00 net plus 8.00 tax gives 108.00.
     */
    public Money getTotalPrice() {
        Money total = getSubTotal();
        total = total.add(soFpo.getTotalTax());
        soFpo.setTotalPrice(total);
        return (total);
    }

    /**
     * Subtotal minus the summed margin cost (margin unit cost × quantity to fulfil) of each line.
     * Lines for which isKitHeaderOfThisChildPriced() is true are skipped. A subtotal of 150.00
     * with costs of 90.00 gives 60.00.
     */
    public Money getTotalMarkup() {
        Money totalCost = Money.ZERO;
        Money subTotal;
        for (SOItem soItem : soItems) {
            if (soItem.isKitHeaderOfThisChildPriced()) continue;
            totalCost = totalCost.add(soItem.getMarginUnitCost().multiply(soItem.getSalesOrderItemFpo().getQtyToFulfill()));
        }
        subTotal = getSubTotal();
        totalCost = subTotal.subtract(totalCost).round();
        return totalCost;
    }

    /**
     * Profit divided by revenue over the counted lines. Each counted line adds (total unit price −
     * margin cost) × quantity to profit and its stored total price to revenue. Lines skipped:
     * those with isKitHeaderOfThisChildPriced(), types excluded by doesNotContributeCostToKit, and
     * lines with zero cost and zero price. Example: 2 at 50.00 with cost 30.00 give 40.00 / 100.00
     * = 0.4. Zero revenue gives percentZero.
     */
    public Percent getTotalMargin() {
        Money totalProfit = Money.ZERO;
        Money totalPrice = Money.ZERO;
        // we use the total unit price instead of the totalPrice on the salesOrderItemFpo
        for (SOItem soItem : soItems) {
            if (soItem.isKitHeaderOfThisChildPriced()) continue;
            if (SOItem.doesNotContributeCostToKit(soItem.getType())) continue;
            Money markupCost = soItem.getMarginUnitCost();
            Money totalItemUnitPrice = soItem.getTotalUnitPrice();
            if (markupCost.isZero() && totalItemUnitPrice.isZero()) continue;
            totalPrice = totalPrice.add(soItem.getSalesOrderItemFpo().getTotalPrice());
            totalProfit = totalProfit.add(totalItemUnitPrice.subtract(markupCost).multiply(soItem.getQuantity()));
        }
        if (totalPrice.isZero()) return Percent.percentZero;
        return new Percent(totalProfit.divide(totalPrice), false);
    }

    /**
     * Multi-currency counterpart of getTotalPrice(); unlike that method it stores nothing in
     * soFpo.
     */
    public Money getTotalCurrencyPrice() {
        Money total = getCurrencySubTotal();
        total = total.add(getCurrencyTotalTax());

        return (total);
    }

    /**
     * true returns the live list itself; false returns a new list holding only lines whose show
     * flag is set.
     */
    public List<SOItem> getSoItems(boolean getAllItems) {
        if (getAllItems) {
            return (getSoItems());
        } else {
            List<SOItem> itemList = new ArrayList<>();
            for (SOItem soItem : getSoItems()) {
                if (!soItem.getSalesOrderItemFpo().isShowItemFlag()) {
                    continue;
                }
                itemList.add(soItem);
            }
            return itemList;
        }
    }

    /**
     * Shorthand for save(...) with updateExpiredToEstimate set to true.
     */
    public SO save(boolean issue, MemoBase memoPanel, boolean pickByOrderOnly) throws FBException {
        return save(issue, memoPanel, pickByOrderOnly, true);
    }

    /**
     * Needs eveManager. A normal reply returns the server's updated SO with this manager attached.
     * An error reply throws FBException with the server's message. No reply at all returns this
     * unchanged.
     */
    public SO unissue() throws FBException {
        EVEvent event = eveManager.createRequest(MethodConst.UNISSUE_SO);
        event.add("soID", soFpo.getId());
        EVEvent response = eveManager.sendAndWait(event);

        if (response != null) {
            if (response.getMessageType() == MesgConst.MSG_RESPONSE) {
                SO so = response.getObject(KeyConst.SO_NEW, SO.class);
                so.setEveManager(eveManager);
                return so;
            } else {
                String message = getErrorMessage(response);
                throw new FBException(message);
            }
        }
        return this;
    }

    /**
     * Error code 11 gets a fixed duplicate-number text; every other code is turned into a message
     * by ErrorHandler.
     */
    private static String getErrorMessage(EVEvent event) {
        if (event.getInt("errorCode") == 11) {
            return ("The specified order number already exists.");
        }
        return ErrorHandler.getErrorMessage(event);
    }

    public void clearDeletedItems() {
        deletedSOItems.clear();
    }

    /**
     * @param selectedIdsToCloseShort ids of the items to close short
     * @param calledByBtnCloseShort   whether the error message should speak of closing short instead of deleting
     * @return one of the ERROR_* result codes
     */
    public int deleteSo(List<Integer> selectedIdsToCloseShort, boolean calledByBtnCloseShort, EVEManager eveManager) {
        // Issued and in-progress orders are voided or closed short through voidSo(). Fulfilled and
        // closed-short orders are refused, and any other status is deleted on the server. Only
        // ERROR_SO_INPROGRESS shows a dialog: the server's message if there is one, otherwise a
        // text naming the order number, the action and the status. The eveManager parameter is
        // used only for the delete request, while voidSo() uses this object's field.
        int errorCode = ERROR_NONE;
        String msg = "";
        switch (SOStatusConst.getConstant(getStatus())) {
            case ISSUED:
            case IN_PROGRESS:
                errorCode = voidSo(selectedIdsToCloseShort);
                break;
            case FULFILLED:
            case CLOSED_SHORT:
                errorCode = ERROR_SO_FULFILLED;
                break;
            default:
                EVEvent event = eveManager.createRequest(MethodConst.DELETE_SO);
                event.addObject(KeyConst.SO_NEW, this);
                event = eveManager.sendAndWait(event);
                if (event.getMessageType() == MesgConst.MSG_EXCEPTION) {
                    errorCode = ERROR_SO_INPROGRESS;
                    msg = event.getString("errorMessage");
                }
        }
        if (errorCode == ERROR_SO_INPROGRESS) {
            if (!Util.isEmpty(msg)) {
                UtilGui.showMessageDialog(msg, "Delete SO", JOptionPane.ERROR_MESSAGE);
            } else {
                String message = "SO %s can not be %s because the SO is %s.  \nThe associated shipments, picks and/or work orders must be voided first. Any associated manufacture orders must also be unlinked before the sales order can be closed short or voided.";
                String title;
                if (calledByBtnCloseShort) {
                    message = String.format(message,
                            soFpo.getNum(),
                            "Closed Short", SOStatusConst.getConstant(getStatus()).getName());
                    title = "Close Short SO";
                } else {
                    message = String.format(message,
                            soFpo.getNum(),
                            "Deleted", SOStatusConst.getConstant(getStatus()).getName());
                    title = "Delete SO";
                }
                UtilGui.showMessageDialog(message, title, JOptionPane.ERROR_MESSAGE);
            }
        }
        return errorCode;
    }

    /**
     * Only in-progress orders qualify. Partial lines pass only when nothing is picked, and picking
     * lines pass only when they have MO items. Entered, fulfilled, awaiting-build, closed-short
     * and built lines pass, and any other status blocks the close. An in-progress order with no
     * lines qualifies.
     */
    public boolean canCloseShortSo() {


        if (getStatus() != SOStatusConst.IN_PROGRESS.getId()) {
            return (false);
        }

        for (SOItem soItem : soItems) {
            switch (soItem.getStatus()) {
                case PARTIAL:
                    if (soItem.getSalesOrderItemFpo().getQtyPicked().greaterThan(Quantity.ZERO)) {
                        return (false);
                    }
                    break;
                case ENTERED:
                case FULFILLED:
                case AWAITING_BUILD:
                case CLOSED_SHORT:
                case BUILT:
                    break;

                case PICKING:
                    if (!Util.isEmpty(soItem.getMoItems())) {
                        break;
                    }
                    // If no linked MO, fall through to error return

                default:
                    return (false);
            }
        }
        return (true);
    }


    /**
     * @param selectedIdsToCloseShort ids of the items to close short
     */
    public int voidSo(List<Integer> selectedIdsToCloseShort) // AKA "Delete" sales order
    {
        // Finished states return ERROR_SO_FULFILLED, and estimate or expired orders return
        // ERROR_SO_ENTERED. Issued orders are voided on the server, and in-progress orders are
        // closed short when canCloseShortSo() allows, otherwise ERROR_SO_INPROGRESS. On success
        // only the status id is copied back from the reply's SO. Statuses not listed here return
        // ERROR_NONE and do nothing.
        int errorCode = ERROR_NONE;
        switch (SOStatusConst.getConstant(getStatus())) {
            case CLOSED_SHORT:
            case FULFILLED:
            case CANCELLED:
            case VOID:
                // already fulfilled, closed, shipped, no action to take
                errorCode = ERROR_SO_FULFILLED;
                break;
            case ESTIMATE:
            case EXPIRED:
                // not issued yet
                errorCode = ERROR_SO_ENTERED;
                break;

            case ISSUED: {
                EVEvent request = eveManager.createRequest(MethodConst.VOID_SO);
                request.addObject(KeyConst.SO_NEW, this);
                EVEvent response = eveManager.sendAndWait(request);
                if (response.getMessageType() == MesgConst.MSG_EXCEPTION) {
                    errorCode = ERROR_SO_INPROGRESS;
                } else {
                    SO so = response.getObject(KeyConst.SO_NEW, SO.class);
                    soFpo.setStatusId(so.soFpo.getStatusId());
                }
                break;
            }
            case IN_PROGRESS: {
                if (canCloseShortSo()) {
                    EVEvent request = eveManager.createRequest(MethodConst.CLOSE_SHORT_SO);
                    request.addObject(KeyConst.SO_NEW, this);
                    if (selectedIdsToCloseShort != null) {
                        request.addList(KeyConst.SO_ITEM_LIST, selectedIdsToCloseShort);
                    }
                    EVEvent response = eveManager.sendAndWait(request);
                    if (response.getMessageType() == MesgConst.MSG_EXCEPTION) {
                        errorCode = ERROR_SO_INPROGRESS;
                    } else {
                        SO so = response.getObject(KeyConst.SO_NEW, SO.class);
                        soFpo.setStatusId(so.soFpo.getStatusId());
                    }
                    break;
                } else {
                    errorCode = ERROR_SO_INPROGRESS;
                    break;
                }
            }
        }
        return (errorCode);
    }


    /**
     * Server errors are shown in a dialog instead of being returned. On success only the status id
     * is copied from the reply.
     */
    public void cancelSo() {
        EVEvent request = eveManager.createRequest(MethodConst.CANCEL_SO);
        request.addObject(KeyConst.SO_NEW, this);
        EVEvent response = eveManager.sendAndWait(request);
        if (response.getMessageType() == MesgConst.MSG_EXCEPTION) {
            UtilGui.showMessageDialog(response.getErrorMessage());
        } else {
            SO so = response.getObject(KeyConst.SO_NEW, SO.class);
            soFpo.setStatusId(so.soFpo.getStatusId());
        }
    }

    public int getSoItemCount() {
        return (soItems.size());
    }

    public AddressFpo getBillTo() {
        return addressBillTo;
    }

    /**
     * Copies the address into the header's flat bill-to fields, with id 0 for a missing state or
     * country. The AddressFpo object is kept, so later edits to it reach soFpo only when
     * setBillTo() is called again.
     */
    public void setBillTo(AddressFpo addressBillTo) {
        this.addressBillTo = addressBillTo;
        soFpo.setBillToName(addressBillTo.getAttn());
        soFpo.setBillToAddress(addressBillTo.getStreet());
        soFpo.setBillToCity(addressBillTo.getCity());
        if (addressBillTo.getState() != null) {
            soFpo.setBillToStateId(addressBillTo.getState().getId());
        } else {
            soFpo.setBillToStateId(0);
        }
        soFpo.setBillToZip(addressBillTo.getZip());
        if (addressBillTo.getCountry() != null) {
            soFpo.setBillToCountryId(addressBillTo.getCountry().getId());
        } else {
            soFpo.setBillToCountryId(0);
        }
    }

    public AddressFpo getShipTo() {
        return addressShipTo;
    }

    /**
     * Same copying rule as setBillTo(), and the residential flag is copied as well.
     */
    public void setShipTo(AddressFpo addressShipTo) {
        this.addressShipTo = addressShipTo;
        soFpo.setShipToName(addressShipTo.getAttn());
        soFpo.setShipToAddress(addressShipTo.getStreet());
        soFpo.setShipToCity(addressShipTo.getCity());
        if (addressShipTo.getState() != null) {
            soFpo.setShipToStateId(addressShipTo.getState().getId());
        } else {
            soFpo.setShipToStateId(0);
        }
        soFpo.setShipToZip(addressShipTo.getZip());
        if (addressShipTo.getCountry() != null) {
            soFpo.setShipToCountryId(addressShipTo.getCountry().getId());
        } else {
            soFpo.setShipToCountryId(0);
        }
        soFpo.setShipToResidential(addressShipTo.isResidential());
    }

    public String getRevisionString() {
        return (Util.format(soFpo.getDateLastModified()) + " Rev: " + soFpo.getRevisionNum());
    }

    public List<SOItem> getDeletedSOItems() {
        return (deletedSOItems);
    }

    /**
     * The row id is read as a 1-based line number. Only sale lines give an item, carrying the
     * row's quantity; any other line gives null.
     */
    public QuickListItemFpo getQuickListItem(QLInsertItemsRow row) {
        SOItem soItem = getItem(row.getID());
        if (SOItemTypeConst.SALE == SOItemTypeConst.getConstant(soItem.getSalesOrderItemFpo().getTypeId())) {
            QuickListItemFpo qli = new QuickListItemFpo();
            qli.setQuantity(row.getItemQuantity());
            qli.setProductId(soItem.getSalesOrderItemFpo().getProductId());
            return (qli);
        }
        return (null);
    }

    /**
     * One row for each sale line, pre-selected when its line number equals selectedLineItem. The
     * row id is the line number that getQuickListItem() reads back.
     */
    public List<QLInsertItemsRow> possibleQuickListItems(int selectedLineItem) {
        List<QLInsertItemsRow> rv = new ArrayList<>();
        for (SOItem soItem : soItems) {
            if (SOItemTypeConst.SALE != soItem.getType()) {
                continue;
            }

            int lineNum = soItem.getSalesOrderItemFpo().getSoLineItem();
            QLInsertItemsRow row = new QLInsertItemsRow();
            row.setItemQuantity(soItem.getSalesOrderItemFpo().getQtyToFulfill());
            row.setProductId(soItem.getSalesOrderItemFpo().getProductId());
            row.setCustPartNumber(soItem.getSalesOrderItemFpo().getCustomerPartNum());
            row.setItemDescription(soItem.getSalesOrderItemFpo().getDescription());
            row.setIncludeItem(selectedLineItem == lineNum);
            row.setPartNumber(soItem.getSalesOrderItemFpo().getProductNum());
            row.setRowId(lineNum);
            rv.add(row);
        }
        return (rv);
    }

    /**
     * Walks the lines once from top to bottom, filling each derived line from the lines above it.
     * Running sums since the last subtotal line are kept four ways: without and with tax-inclusive
     * pricing, each in home and multi-currency. At each subtotal line they are turned into list
     * entries and reset. The flags record whether the block so far held only discounts, only
     * non-zero tax lines, or only those two kinds, and they steer the next subtotal, discount and
     * tax line.
     */
    public void recalculate() {
        Money subtotalWithoutTax = Money.ZERO;
        Money subtotalWithoutTaxMc = Money.ZERO;
        Money subtotal = Money.ZERO;
        Money subtotalMC = Money.ZERO;
        boolean allDiscounts = true; // track weather we have all discounts
        boolean allTaxRates = true; // track if we have all tax rates
        boolean allTaxAndDiscounts = true;
        boolean hasBeenASubtotalBefore = false;
        SOItem soItem = null, // this soItem
                prevSoItem; // previous soItem
        List<Money> subtotalsWithoutTax = new ArrayList<Money>();
        List<Money> subtotalsWithoutTaxMc = new ArrayList<Money>();
        List<Money> subtotals = new ArrayList<Money>();
        List<Money> subtotalsMC = new ArrayList<Money>();
        Money continuousDiscountAmount = Money.ZERO;
        Money continuousDiscountAmountMC = Money.ZERO;

        for (int i = 0; i < soItems.size(); i++) {
            prevSoItem = soItem;
            soItem = soItems.get(i);
            if (soItem == null) {
                FBLogger.error("soItem was NULL.  We never expected this.  Fix it.");
                continue;
            }

            // is SUBTOTAL?
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId()) {
                // The without-tax call and the tax-aware call both write the subtotal line's total
                // price. The later tax-aware value is the one the line keeps, while each list
                // keeps its own value.
                subtotalsWithoutTax = recalculateSubtotal(subtotalWithoutTax, allDiscounts, allTaxRates, allTaxAndDiscounts, hasBeenASubtotalBefore, soItem, prevSoItem, subtotalsWithoutTax, continuousDiscountAmount, false);
                subtotalsWithoutTaxMc = recalculateSubtotal(subtotalWithoutTaxMc, allDiscounts, allTaxRates, allTaxAndDiscounts, hasBeenASubtotalBefore, soItem, prevSoItem, subtotalsWithoutTaxMc, continuousDiscountAmountMC, true);
                subtotals = recalculateSubtotal(subtotal, allDiscounts, allTaxRates, allTaxAndDiscounts, hasBeenASubtotalBefore, soItem, prevSoItem, subtotals, continuousDiscountAmount, false);
                subtotalsMC = recalculateSubtotal(subtotalMC, allDiscounts, allTaxRates, allTaxAndDiscounts, hasBeenASubtotalBefore, soItem, prevSoItem, subtotalsMC, continuousDiscountAmountMC, true);
                subtotal = Money.ZERO;
                subtotalWithoutTax = Money.ZERO;
                subtotalWithoutTaxMc = Money.ZERO;
                subtotalMC = Money.ZERO;
                allDiscounts = true;
                allTaxRates = true;
                allTaxAndDiscounts = true;
                continuousDiscountAmount = Money.ZERO;
                continuousDiscountAmountMC = Money.ZERO;
                hasBeenASubtotalBefore = true;

            } else {
                // is DISCOUNT_PERCENT?
                if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                    // Percentage discounts read the without-tax subtotal lists, so a discount
                    // under a subtotal is based on the amount before tax.
                    recalculateDiscountPercentage(allDiscounts, soItem, prevSoItem, subtotalsWithoutTax, subtotalsWithoutTaxMc, i);
                // is ASSOC_PRICE?
                } else if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.ASSOC_PRICE.getId()) {
                    recalculateAssociatedPrice(soItem, i);
                // is TAX?
                } else if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId()) {
                    recalculateTax(allDiscounts, allTaxAndDiscounts, soItem, prevSoItem, i);
                } else if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && UtilCurrency.isMultiCurrency()) {
                    if (soFpo.getCurrencyRate() > 0 && soItem.getSalesOrderItemFpo().getUnitPrice() != null && !soItem.getSalesOrderItemFpo().getUnitPrice().isZero()) {
                        soItem.getSalesOrderItemFpo().setMcTotalPrice(soItem.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(),new Quantity(soFpo.getCurrencyRate())));
                    }
                }
                // The sums include the derived line just recalculated, so a discount lowers the
                // running subtotal of its block.
                subtotalWithoutTax = subtotalWithoutTax.add(soItem.getTotalPrice(false, !PropertyUtil.isUs()));
                subtotalWithoutTaxMc = subtotalWithoutTaxMc.add(soItem.getCurrencyTotalPrice(false, new Quantity(soFpo.getCurrencyRate())));
                subtotal = subtotal.add(soItem.getTotalPrice(soFpo.isTotalIncludesTax(), !PropertyUtil.isUs()));
                subtotalMC = subtotalMC.add(soItem.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(), new Quantity(soFpo.getCurrencyRate())));
                // While the block so far holds only discounts, their amounts accumulate as the
                // continuous discount. recalculateSubtotal() takes that amount back out when an
                // earlier subtotal exists.
                if (!isDiscount(soItem)) {
                    allDiscounts = false;
                } else if (allDiscounts) {
                    continuousDiscountAmount = recalculateContinuousDiscount(soItem, continuousDiscountAmount, false);
                    continuousDiscountAmountMC = recalculateContinuousDiscount(soItem, continuousDiscountAmountMC, true);
                }

                // allTaxRates stays true only while every line in the block is a tax line with a
                // non-zero percentage.
                if ((soItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.TAX.getId()) ||
                        soItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
                    allTaxRates = false;
                }

                // allTaxAndDiscounts turns false on any line that is neither a discount nor a tax
                // line with a non-zero percentage.
                if (!((soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId()) || isDiscount(soItem)) ||
                        (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() &&
                                soItem.getSalesOrderItemFpo().getAdjustPercentage().isZero())) {
                    allTaxAndDiscounts = false;
                }
            }
        }
    }

    /**
     * Adds the line's amount: its home total, or in multi-currency mode its stored mc total. When
     * that mc total is zero, the home total divided by the rate is used instead, so -20.00 at rate
     * 2 adds -10.00.
     */
    protected Money recalculateContinuousDiscount(SOItem soItem, Money continuousDiscountAmount, boolean isMultiCurrency) {
        if (isMultiCurrency) {
            if (!soItem.getSalesOrderItemFpo().getMcTotalPrice().equals(Money.ZERO)) {
                return (continuousDiscountAmount.add(soItem.getSalesOrderItemFpo().getMcTotalPrice()));
            } else {
                return (continuousDiscountAmount.add(soItem.getTotalPrice().divide(soFpo.getCurrencyRate())));
            }
        } else {
            return (continuousDiscountAmount.add(soItem.getTotalPrice()));
        }
    }


    /**
     * Sets a tax line's unit and total price from the lines before it, using the branches below. A
     * 0% tax line keeps whatever amount it already holds.
     */
    private void recalculateTax(boolean allDiscounts, boolean allTaxAndDiscounts, SOItem soItem, SOItem prevSoItem, int i) {

        // we can't do much with 0% taxes.  Just move on.
        if (soItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
            return;
        }

        // The amount becomes zero when the tax line is first, or follows a non-taxable ordinary
        // line, or follows a discount in a block that holds other lines too.
        if (prevSoItem == null || (!prevSoItem.getSalesOrderItemFpo().isTaxableFlag() && prevSoItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.TAX.getId() && !isSubtotal(prevSoItem)) ||
                ((prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() ||
                        prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) &&
                        !allDiscounts)) {
            soItem.setUnitPrice(Money.ZERO);
            soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
            return;
        } else if (isSubtotal(prevSoItem)) {
            // Right after a subtotal the block flags were just reset, so the first branch below
            // runs unless the line two above is a non-discount tax line. With the subtotal as the
            // very first line (i == 1), the tax line is left untouched.
            SOItem prevPrevSOItem = null;
            if (i > 1) {
                prevPrevSOItem = soItems.get(i - 2);
            }
            // Example: a taxable 100.00 line, then a SUBTOTAL, then a 5% tax line gives calcTax
            // over [100.00, SUBTOTAL] = 5.00.
            if (i > 1 && (isSubtotal(prevPrevSOItem) || allTaxAndDiscounts && (!isTax(prevPrevSOItem) || isDiscount(prevPrevSOItem)))) {
                List<SOItem> soItemList = new ArrayList<>();
                for (int j = 0; j < i; j++) {
                    SOItem targetItem = soItems.get(j);
                    soItemList.add(targetItem);
                }
                Money taxLineAmount = calcTax(soItemList, soItem.getSalesOrderItemFpo().getAdjustPercentage());
                soItem.setUnitPrice(taxLineAmount);
                soItem.getSalesOrderItemFpo().setTotalPrice(taxLineAmount);
            } else if (i > 1) {
                List<SOItem> soItemList = new ArrayList<>();
                for (int j = i - 2; j >= 0; j--) {
                    SOItem targetItem = soItems.get(j);
                    if (isSubtotal(targetItem)) {
                        break;
                    } else {
                        soItemList.add(0, targetItem);
                    }
                }
                Money taxLineAmount = calcTax(soItemList, soItem.getSalesOrderItemFpo().getAdjustPercentage());
                soItem.setUnitPrice(taxLineAmount);
                soItem.getSalesOrderItemFpo().setTotalPrice(taxLineAmount);
            }
        } else if (allDiscounts) {
            // In a block that so far holds only discounts, the taxed range runs back through the
            // nearest subtotal and the lines above it, up to the subtotal before that. Two
            // subtotals in a row widen the range to the whole order.
            boolean foundFirstSubtotal = false;
            List<SOItem> soItemList = new ArrayList<>();
            for (int j = i - 1; j >= 0; j--) {
                SOItem targetItem = soItems.get(j);
                if (isSubtotal(targetItem) && !foundFirstSubtotal) {
                    if (j > 0 && isSubtotal(soItems.get(j - 1))) {
                        soItemList = soItems;
                        break;
                    }
                    soItemList.add(0, targetItem);
                    foundFirstSubtotal = true;
                } else if (isSubtotal(targetItem)) {
                    break;
                } else {
                    soItemList.add(0, targetItem);
                }
            }
            Money taxLineAmount = calcTax(soItemList, soItem.getSalesOrderItemFpo().getAdjustPercentage());
            soItem.setUnitPrice(taxLineAmount);
            soItem.getSalesOrderItemFpo().setTotalPrice(taxLineAmount);
        } else if (prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() ||
                prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId()) {
            // After a 0% tax line, the amount is that line's total times this rate only when the
            // first ordinary line further up is taxable; otherwise it is zero.
            if (prevSoItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
                soItem.setUnitPrice(Money.ZERO);
                soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
                boolean resetPrice = true;
                for (int j = i - 2; j >= 0; j--) {
                    SOItem targetItem = soItems.get(j);
                    if (targetItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() ||
                            targetItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() ||
                            targetItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                    } else {
                        if (targetItem.getSalesOrderItemFpo().isTaxableFlag()) {
                            Money taxAmount = prevSoItem.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
                            soItem.setUnitPrice(taxAmount);
                            soItem.getSalesOrderItemFpo().setTotalPrice(taxAmount);
                            resetPrice = false;
                        } else {
                            resetPrice = !targetItem.getSalesOrderItemFpo().isTaxableFlag();
                        }
                        break;
                    }
                }
                if (resetPrice) {
                    soItem.setUnitPrice(Money.ZERO);
                    soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
                }
            } else {
                SOItem targetItem = null;
                for (int j = i - 2; j >= 0; j--) {
                    targetItem = soItems.get(j);
                    if (targetItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() &&
                            !targetItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
                    } else {
                        break;
                    }
                }
                if (targetItem != null) {
                    if ((targetItem.getSalesOrderItemFpo().isTaxableFlag() || targetItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId()) &&
                            targetItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.SUBTOTAL.getId() &&
                            targetItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.DISCOUNT_AMOUNT.getId() &&
                            targetItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                        Money taxAmount = targetItem.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
                        soItem.setUnitPrice(taxAmount);
                        soItem.getSalesOrderItemFpo().setTotalPrice(taxAmount);
                    } else {
                        soItem.setUnitPrice(Money.ZERO);
                        soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
                    }
                } else {
                    soItem.setUnitPrice(Money.ZERO);
                    soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
                }

            }
        } else {
            // Here the previous line is a taxable ordinary line, so 200.00 at 0.05 gives 10.00.
            Money taxAmount = prevSoItem.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
            soItem.setUnitPrice(taxAmount);
            soItem.getSalesOrderItemFpo().setTotalPrice(taxAmount);
        }


    }

    /**
     * Price-locked lines keep their amount. In multi-currency mode, a line that already has a
     * non-zero unit price gets the sum from calcAssocPriceTotal() as its mc total only. Every
     * other line takes that sum as its unit and total price.
     */
    private void recalculateAssociatedPrice(SOItem soItem, int i) {
        if (soItem.getSalesOrderItemFpo().isPriceLocked())
            return;

        Money assocPrice = calcAssocPriceTotal(i);
        if ( UtilCurrency.isMultiCurrency() &&
                soFpo.getCurrencyRate() > 0 &&
                soItem.getSalesOrderItemFpo().getUnitPrice() != null &&
                !soItem.getSalesOrderItemFpo().getUnitPrice().isZero()) {

            soItem.getSalesOrderItemFpo().setMcTotalPrice(UtilCurrency.convertFromHomeCurrency(assocPrice, soFpo.getCurrencyRate()));
        } else {
            soItem.setUnitPrice(assocPrice);
            soItem.getSalesOrderItemFpo().setTotalPrice(assocPrice);
        }
    }

    /**
     * Single-list form of the percentage-discount calculation; recalculate() calls the
     * six-argument overload below. The mc total here is converted from the home discount at the
     * header rate.
     */
    protected void recalculateDiscountPercentage(boolean allDiscounts, SOItem soItem, SOItem prevSoItem, List<Money> subtotals, int i) {
        if (prevSoItem == null) {
            soItem.getSalesOrderItemFpo().setMcTotalPrice(Money.ZERO);
            soItem.setUnitPrice(Money.ZERO);
            soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
        } else {
            Money discount;
            // The base is the nearest line above that is neither a percentage discount nor a
            // non-zero tax line, priced as (unit price + unit adjust amount) × quantity ×
            // percentage.
            if (!allDiscounts || subtotals.size() <= 0) {
                SOItem currentSOItem = null;
                for (int j = i - 1; j >= 0; j--) {
                    currentSOItem = soItems.get(j);
                    int currentSOItemType = currentSOItem.getSalesOrderItemFpo().getTypeId();
                    if (currentSOItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                        currentSOItem = null;
                    } else if (currentSOItemType == SOItemTypeConst.TAX.getId() && !currentSOItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
                        currentSOItem = null;
                    } else {
                        break;
                    }
                }
                if (currentSOItem != null) {
                    discount = (currentSOItem.getSalesOrderItemFpo().getUnitPrice().add((currentSOItem.getUnitAdjustAmount()))).multiply(currentSOItem.getSalesOrderItemFpo().getQtyToFulfill()).multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
                } else {
                    discount = Money.ZERO;
                }
            } else {
                Money prevSubtotalAmount = (subtotals.get(subtotals.size() - 1));
                discount = prevSubtotalAmount.multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
            }
            discount = discount.negate();
            soItem.getSalesOrderItemFpo().setMcTotalPrice(UtilCurrency.convertFromHomeCurrency(discount, soFpo.getCurrencyRate()));
            soItem.setUnitPrice(discount);
            soItem.getSalesOrderItemFpo().setTotalPrice(discount);
        }
    }

    /**
     * Computes one subtotal line's amount for one of the four running kinds and returns that
     * kind's updated list, whose last entry is then this subtotal. Directly after another subtotal
     * it adds up the whole list and starts a fresh one, giving a running grand total. A block
     * holding an ordinary line, or an empty list, gives the block sum. A block of only discounts
     * or tax lines is added onto the previous subtotal and replaces it in the list.
     */
    private List<Money> recalculateSubtotal(Money subtotal, boolean allDiscounts, boolean allTaxRates, boolean allTaxAndDiscounts, boolean hasBeenASubtotalBefore, SOItem soItem, SOItem prevSoItem, List<Money> subtotals, Money continuousDiscountAmount, boolean isMultiCurrency) {
        if (isSubtotal(prevSoItem)) {
            for (Money subtotal1 : subtotals) {
                subtotal = subtotal.add(subtotal1);
            }
            if (isMultiCurrency) {
                soItem.getSalesOrderItemFpo().setMcTotalPrice(subtotal);
            } else {
                soItem.getSalesOrderItemFpo().setTotalPrice(subtotal);
            }
            subtotals = new ArrayList<>();
        } else if ((!allDiscounts && !allTaxRates && !allTaxAndDiscounts) || subtotals.size() <= 0) {
            if (hasBeenASubtotalBefore) {
                // Example: SUBTOTAL 100.00, then a -10.00 discount and a 50.00 line, then
                // SUBTOTAL. The block sums to 40.00, so this subtotal becomes 40.00 - (-10.00) =
                // 50.00, and the list grows to [100.00, -10.00, 50.00].
                subtotal = subtotal.subtract(continuousDiscountAmount);
                // add the continuousDiscount to the subtotal list, so that if a subtotal
                // comes immediately after, we will add it right back!
                subtotals.add(continuousDiscountAmount);
            }
            if (isMultiCurrency) {
                soItem.getSalesOrderItemFpo().setMcTotalPrice(subtotal);
            } else {
                soItem.getSalesOrderItemFpo().setTotalPrice(subtotal);
            }
        } else {
            // Example: SUBTOTAL 100.00 followed only by a -10.00 discount and another SUBTOTAL
            // gives 90.00, which replaces 100.00 in the list.
            Money prevSubtotalAmount = subtotals.remove(subtotals.size() - 1);
            subtotal = subtotal.add(prevSubtotalAmount);
            if (isMultiCurrency) {
                soItem.getSalesOrderItemFpo().setMcTotalPrice(subtotal);
            } else {
                soItem.getSalesOrderItemFpo().setTotalPrice(subtotal);
            }
        }
        if (isMultiCurrency) {
            subtotals.add(soItem.getSalesOrderItemFpo().getMcTotalPrice());
        } else {
            subtotals.add(soItem.getTotalPrice());
        }

        return (subtotals);
    }

    /**
     * Walks up from the line just above to the previous associated-price line with the same
     * description. Other associated-price lines are passed over. For each product line it collects
     * product id, this line's description, product UOM, line UOM and quantity, then asks the
     * server or LogicPricing for the combined price. Index 0, a missing or failed reply,
     * ExceptionMainFree, a reply without assocPrice, or having no back end all give zero.
     */
    protected Money calcAssocPriceTotal(int soItemIndex) {
        Money subtotal = new Money(0L);
        if (soItemIndex <= 0) {
            return (subtotal);
        }
        SOItem soItemAssocPrice = soItems.get(soItemIndex);
        String assocPriceTypeName = soItemAssocPrice.getSalesOrderItemFpo().getDescription();
        ArrayList<Object[]> soItemsWithAssocPrice = new ArrayList<>();
        for (int i = soItemIndex - 1; i >= 0; i--) {
            SOItem soItem = soItems.get(i);
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.ASSOC_PRICE.getId()) {
                if (soItem.getSalesOrderItemFpo().getDescription().equals(assocPriceTypeName)) {
                    break;
                }
            } else {
                ProductFpo productFpo = soItem.getProductFpo();
                if (productFpo != null) {
                    // product id, associated price type, product uom id, item uom id, quantity
                    Object[] productInfo = new Object[5];
                    productInfo[0] = productFpo.getId();
                    productInfo[1] = soItemAssocPrice.getSalesOrderItemFpo().getDescription();
                    productInfo[2] = productFpo.getUomId();
                    productInfo[3] = soItem.getSalesOrderItemFpo().getUomId();
                    productInfo[4] = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                    soItemsWithAssocPrice.add(productInfo);
                }
            }
        }
        if (eveManager != null) {
            try {
                EVEvent request = eveManager.createRequest(MethodConst.GET_ASSOC_PRICE_BY_LIST);
                request.addObject("assocPriceList", soItemsWithAssocPrice);
                EVEvent response = eveManager.sendAndWait(request);
                if (response == null || response.getMessageType() != MesgConst.MSG_RESPONSE) {
                    return (Money.ZERO);
                }
                if (response.contains("assocPrice")) {
                    subtotal = response.getMoney("assocPrice");
                }
            } catch (ExceptionMainFree ignore) {
                return (Money.ZERO);
            }
        } else {
            if (eveModule == null) {
                return (Money.ZERO);
            }
            LogicPricing logicPricing = eveModule.getInstance(LogicPricing.class);
            subtotal = logicPricing.getAssocPriceByList(soItemsWithAssocPrice);
        }
        return (subtotal);

    }

    /**
     * These type tests accept null, because recalculate() and recalculateTax() pass a previous
     * line that is null for the first line.
     */
    private boolean isDiscount(SOItem soItem) {
        return (soItem != null && (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()));
    }

    private boolean isTax(SOItem soItem) {
        return (soItem != null && soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId());
    }

    private boolean isSubtotal(SOItem soItem) {
        return (soItem != null && soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId());
    }

    //*******************************
    // PropertyChangeListener methods
    //*******************************

    // SOItem changed update order total
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only unitPrice events refresh totals. recalculate() sets unit prices on derived lines
        // while totals are being recomputed, and the static guard makes any such nested event
        // return at once.
        if ("unitPrice".equals(evt.getPropertyName())) {
            if (handlingUnitPricePropertyChange) {
                return;
            }
            handlingUnitPricePropertyChange = true;
            getTotalPrice();
            soFpo.setTotalTax(calcTotalTax());
            setMcTotalTax();
            handlingUnitPricePropertyChange = false;
        }
    }

    /**
     * With eveManager set, the customer is loaded and fully applied, including line repricing.
     * Without a manager only the id is stored.
     */
    public void setCustomerId(int customerId) {
        if (eveManager != null) {
            setCustomerId(customerId, true);
        } else {
            soFpo.setCustomerId(customerId);
        }
    }

    public CustomerFpo getCustomerFpo() {
        if (customerFpo == null && eveManager != null) {
            if (soFpo.getCustomerId() > 0) {
                EVEvent event = eveManager.createRequest(MethodConst.GET_CUSTOMER_DETAILS);
                event.add("customer ID", soFpo.getCustomerId());
                EVEvent response = eveManager.sendAndWait(event);
                if (!response.isMessageException()) {
                    customerFpo = response.getObject("customer", CustomerFpo.class);
                }
            }
            if (customerFpo == null) {
                customerFpo = new CustomerFpo();
            }
        }
        return customerFpo;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerName() {
        return customerName;
    }

    /**
     * An id of 0 or less stores 0 and changes nothing else. Otherwise the customer and its
     * addresses are fetched from the server and applied, and the reply must contain a customer.
     */
    public void setCustomerId(int customerId, boolean updateLineItems) {
        if (customerId <= 0) {
            soFpo.setCustomerId(0);
            return;
        }

        EVEvent event = eveManager.createRequest(MethodConst.GET_CUSTOMER_DETAILS);
        event.add("customer ID", customerId);
        EVEvent response = eveManager.sendAndWait(event);
        customerFpo = response.getObject("customer", CustomerFpo.class);
        List<AddressFpo> customerAddressList = response.getList(KeyConst.ADDRESS, AddressFpo.class);
        setCustomerId(customerFpo, updateLineItems, customerAddressList);
    }


    public void setCustomerId(CustomerFpo customerFpo, boolean updateLineItems, List<AddressFpo> customerAddressList) {
        setCustomerId(customerFpo, updateLineItems, false, customerAddressList);
    }

    /**
     * Applies a customer in a fixed order: id and currency, then carrier, service and priority,
     * then email, phone and default addresses, then contact, email and print flags, tax exemption
     * and tax rate, and finally part numbers and line tax and pricing. Tax exemption and rate must
     * be set before updateItems(), because line tax info reads both.
     */
    public void setCustomerId(CustomerFpo customerFpo, boolean updateLineItems, boolean isAvalaraIntegrated, List<AddressFpo> customerAddressList) {
        this.isAvalaraIntegrated = isAvalaraIntegrated;
        soFpo.setCustomerId((customerFpo.getId()));
        // The customer's own rate is used when above zero, otherwise the currency cache rate.
        // Single-currency setups get currency id 0 and rate 1.
        if (PropertyUtil.isMultiCurrency() && customerFpo.getCurrencyId() > 0) {
            soFpo.setCurrencyId(customerFpo.getCurrencyId());
            if (customerFpo.getCurrencyRate().greaterThan(Quantity.ZERO)) {
                soFpo.setCurrencyRate(customerFpo.getCurrencyRate().doubleValue());
            } else {
                CurrencyFpo currency = CacheListType.CURRENCY.getFbData(customerFpo.getCurrencyId());
                soFpo.setCurrencyRate(currency.getRate());
            }
        } else {
            soFpo.setCurrencyId(0);
            soFpo.setCurrencyRate(1D);
        }
        this.customerFpo = customerFpo;
        if (customerFpo.getDefaultCarrierId() > 0) {
            soFpo.setCarrierId(customerFpo.getDefaultCarrierId());
        } else {
            initCarrier();
        }
        // Values below -1 are stored as -1, so -5 becomes -1; 0 and above are kept.
        soFpo.setCarrierServiceId(Math.max(customerFpo.getCarrierServiceId(), -1));
        if (customerFpo.getDefaultPriorityId() > 0) {
            soFpo.setPriorityId(customerFpo.getDefaultPriorityId());
        }
        // Default addresses are picked by UtilAddress from the BILLING or SHIPPING type together
        // with MAIN_OFFICE. Email and phone come from the ship-to address first, then the bill-to
        // address, and are empty when neither has one.
        if (!Util.isEmpty(customerAddressList)) {
            AddressFpo billAddress1 = UtilAddress.getDefaultAddressesByType(customerAddressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
            AddressFpo shipAddress1 = UtilAddress.getDefaultAddressesByType(customerAddressList, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
            AddressInformationFpo emailInfo = UtilAddress.getDefaultAddressInformationByType(shipAddress1.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
            if (emailInfo == null) {
                emailInfo = UtilAddress.getDefaultAddressInformationByType(billAddress1.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
            }
            if (emailInfo != null) {
                soFpo.setEmail(emailInfo.getData());
            } else {
                soFpo.setEmail("");
            }
            AddressInformationFpo phoneInfo = UtilAddress.getDefaultAddressInformationByType(shipAddress1.getAddressInformationList(), AddressInformationTypeConst.MAIN);
            if (phoneInfo == null) {
                phoneInfo = UtilAddress.getDefaultAddressInformationByType(billAddress1.getAddressInformationList(), AddressInformationTypeConst.MAIN);
            }
            if (phoneInfo != null) {
                soFpo.setPhone(phoneInfo.getData());
            } else {
                soFpo.setPhone("");
            }

            AddressFpo billAddress = Util.cloneObject(billAddress1);
            billAddress.setType(AddressTypeConst.BILLING);
            setBillTo(billAddress);
            AddressFpo shipAddress = Util.cloneObject(shipAddress1);
            shipAddress.setType(AddressTypeConst.SHIPPING);
            setShipTo(shipAddress);
        }
        customerName = customerFpo.getName();
        // The contact is the ship-to attention line, or the bill-to one when the ship-to is empty.
        if (!Util.isEmpty(addressShipTo.getAttn())) {
            soFpo.setCustomerContact(addressShipTo.getAttn());
        } else {
            soFpo.setCustomerContact(addressBillTo.getAttn());
        }
        soFpo.setToBeEmailed(customerFpo.isToBeEmailed());
        soFpo.setToBePrinted(customerFpo.isToBePrinted());
        this.setTaxExempt(customerFpo.isTaxExempt());

        /*
         * Without Avalara, a tax exempt customer or disabled sales tax tracking resets the tax rate,
         * unless the tax of tax exempt orders may be changed.
         */
        boolean trackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean();
        if (!isAvalaraIntegrated && (isTaxExempt() || !trackingSalesTax) && !SystemPropertyConst.SO_CHANGE_TAX_EXEMPT_TAX.getBoolean()) {
            this.setTaxRateId(1);
        } else {
            // US customers with a rate id below 1, and non-US customers with rate id 1, get the
            // cache's default tax rate, which falls back to 1 when no rate is flagged default.
            boolean usVersionNeedsDefaultTaxRate = PropertyUtil.isUs() && customerFpo.getTaxRateId() < 1;
            boolean internationalVersionNeedsDefaultTaxRate = !PropertyUtil.isUs() && customerFpo.getTaxRateId() == 1;

            if (usVersionNeedsDefaultTaxRate || internationalVersionNeedsDefaultTaxRate) {
                this.setTaxRateId(getDefaultTaxRateId());
            } else {
                this.setTaxRateId(customerFpo.getTaxRateId());
            }
        }

        // Part numbers and line tax and pricing are refreshed last, so the lines see the new
        // customer, exemption and rate.
        updateCustomerPartNumbers();
        updateItems(updateLineItems);
    }

    public void setAvalaraIntegrated(boolean avalaraIntegrated) {
        isAvalaraIntegrated = avalaraIntegrated;
    }

    /**
     * Needs customerFpo to be set; each line looks up its customer part number by customer id and
     * product id.
     */
    protected void updateCustomerPartNumbers() {
        for (SOItem soItem : soItems) {
            soItem.setCustomerPartNum(customerFpo.getId(), soItem.getSalesOrderItemFpo().getProductId());
        }
    }

    /**
     * The first cached tax rate with the default flag, or id 1 when none has it.
     */
    private int getDefaultTaxRateId() {
        TaxRateSearch taxRate = CacheListType.TAX.getByProperty(TaxRateSearch::isDefaultFlag);
        if (taxRate != null) {
            return taxRate.getId();
        }
        return 1;
    }

    public void setTaxExempt(boolean taxExempt) {
        this.taxExempt = taxExempt;
    }

    public boolean isTaxExempt() {
        return taxExempt;
    }

    /**
     * Returns null with no back end. A new line takes the order id, a tax rate chosen from the
     * order, the first ship date as its schedule date, and the class id. US lines are taxable
     * unless the customer is exempt, and always taxable when isAvalaraIntegrated is set.
     */
    public SOItem createSoItem() {
        SOItem soItem;
        if (eveManager != null) {
            soItem = new SOItem(eveManager, this);
        } else if (eveModule != null) {
            soItem = new SOItem(eveModule, this);
        } else {
            return (null);
        }
        soItem.getSalesOrderItemFpo().setSoId(soFpo.getId());
        soItem.setItemTaxRateBySoOrRecord(null);
        if (PropertyUtil.isUs()) {
            if (isAvalaraIntegrated) {
                soItem.setTaxableFlag(true);
            } else {
                soItem.setTaxableFlag(!taxExempt);
            }
        }
        soItem.setDateScheduledFulfillment(soFpo.getDateFirstShip());
        soItem.getSalesOrderItemFpo().setQbClassId(soFpo.getQbClassId());
        return soItem;
    }

    /**
     * Customer default ship terms when above 0, otherwise PREPAID_BILLED.
     */
    public int getDefaultShipTermsId() {
        if (customerFpo != null && customerFpo.getDefaultShipTermsId() > 0) {
            return (customerFpo.getDefaultShipTermsId());
        }
        return (ShippingTermsConst.PREPAID_BILLED.getId());
    }

    public int getDefaultPaymentTermsId() {
        if (customerFpo != null && customerFpo.getDefaultPaymentTermsId() > 0) {
            return (customerFpo.getDefaultPaymentTermsId());
        }
        return (PaymentTermsModule.getDefaultPaymentTermsID());
    }

    public List<SOItem> getSoItems() {
        if (soItems == null) {
            soItems = new ArrayList<>();
        }
        return soItems;
    }

    /**
     * Replaces the list directly. Lookup maps, line numbers, listeners and totals are not updated.
     */
    public void setSoItems(List<SOItem> soItems) {
        this.soItems = soItems;
    }

    public EVEManager getEveManager() {
        return eveManager;
    }

    /**
     * Also hands the manager to every line. Call it after taking an SO out of a reply, since the
     * field is transient.
     */
    public void setEveManager(EVEManager eveManager) {
        this.eveManager = eveManager;
        for (SOItem soItem : soItems) {
            soItem.setEveManager(eveManager);
        }
    }

    public String getOriginalSoNumber() {
        return orgSONumber;
    }

    public void setSalesman(SysUserFpo sysUserFpo) {
        soFpo.setSalesman(sysUserFpo.getUserName());
        soFpo.setSalesmanInitials(sysUserFpo.getInitials());
        soFpo.setSalesmanId(sysUserFpo.getId());
    }

    /**
     * Needs the user in the cache; the stored id comes from the cached user.
     */
    public void setSalesmanId(int salesmanId) {
        SysUserFpo user = CacheListType.USER.getFbData(salesmanId);
        soFpo.setSalesman(user.getUserName());
        soFpo.setSalesmanInitials(user.getInitials());
        soFpo.setSalesmanId(user.getId());
    }

    /**
     * Ids of 0 or less, and every id while class tracking is off, become 1.
     */
    public void setQbClassId(int id) {
        if (id <= 0 || !SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
            id = 1;
        }
        soFpo.setQbClassId(id);
    }

    /**
     * Unlike setTaxRateId(), this recomputes the header tax straight away.
     */
    public void setTaxRate(float taxRate) {
        soFpo.setTaxRate(taxRate);
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();
    }

    /**
     * Does nothing when the id is unchanged. Otherwise copies the name and rate from the tax
     * cache, or from an empty TaxRateSearch when the id is not cached. Header tax totals are not
     * recomputed here.
     */
    public void setTaxRateId(int taxRateId) {
        if (taxRateId == soFpo.getTaxRateId()) {
            return;
        }
        soFpo.setTaxRateId(taxRateId);
        TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(taxRateId);
        if (taxRateSearch == null) {
            taxRateSearch = new TaxRateSearch();
        }
        soFpo.setTaxRateName(taxRateSearch.getName());
        soFpo.setTaxRate(taxRateSearch.getRate());

    }

    /**
     * Searches payments by exact SO number with no record limit. includePostedPayments false
     * restricts the search to ENTERED posting status. A reply that is not a normal response gives
     * an empty list.
     */
    public List<PaymentSearch> getSharedPaymentInfo(boolean includePostedPayments) {
        EVEvent event = eveManager.createRequest(MethodConst.SEARCH_PAYMENT_VIEWER);
        event.add(KeyConst.SO_NUM, soFpo.getNum());
        event.add(KeyConst.SO_EXACT, true);
        event.add(KeyConst.RECORD_COUNT, Integer.valueOf(Integer.MAX_VALUE));
        if (!includePostedPayments) {
            event.add(KeyConst.POSTED, PostStatusConst.ENTERED.getId());
        }

        EVEvent response = eveManager.sendAndWait(event);
        if (response.getMessageType() != MesgConst.MSG_RESPONSE) {
            return new ArrayList<>();
        }

        return response.getList(KeyConst.SEARCH_RESULTS, PaymentSearch.class);
    }

    public Money getUnpostedPaymentTotal() {
        Money total = Money.ZERO;
        for (PaymentSearch paymentSearch : getSharedPaymentInfo(false)) {
            total = total.add(paymentSearch.getAmount());
        }
        return total;
    }

    /**
     * Sums the weight of product lines, skipping credit returns, in the default weight UOM: the
     * system property, or LogicShipping's default. Lines sold in a weight UOM count their quantity
     * as the weight. Other lines take product weight × quantity, with the quantity converted to
     * the product UOM when the units differ. Example: 3 of a unit worth 12 product units, at 0.5
     * per unit, give 36 × 0.5 = 18. Throws FBException when a weight cannot be converted.
     */
    public Quantity getTotalWeight() throws FBException {

        Quantity total = new Quantity(0L);

        int defaultWeightUomId = SystemPropertyConst.SHIP_DEFAULT_WEIGHT_UOM.getInteger(LogicShipping.getDefaultWeightUomId());
        for (SOItem soItem : soItems) {
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()) {
                continue;
            }
            if (soItem.getProductFpo() == null) {
                continue;
            }

            Quantity itemQuantity, weight;

            if (soItem.getUom().getType() == UOMTypeConst.WEIGHT) {
                itemQuantity = Quantity.ONE;
                weight = convertWeight(defaultWeightUomId, soItem.getSalesOrderItemFpo().getQtyToFulfill(), soItem.getUom().getUomId());
            } else {
                itemQuantity = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                weight = convertWeight(defaultWeightUomId, soItem.getProductFpo().getWeight(), soItem.getProductFpo().getWeightUomId());


                // If the quantity cannot be converted, the unconverted quantity is used. The
                // module path passes an extra true flag to convertQty.
                if (soItem.getUom().getType() != UOMTypeConst.WEIGHT && soItem.getSalesOrderItemFpo().getUomId() != soItem.getProductFpo().getUomId()) {
                    if (eveManager != null) {
                        itemQuantity = UOMUtil.convertQty(itemQuantity, soItem.getSalesOrderItemFpo().getUomId(), soItem.getProductFpo().getUomId());
                    } else {
                        itemQuantity = UOMUtil.convertQty(itemQuantity, soItem.getSalesOrderItemFpo().getUomId(), soItem.getProductFpo().getUomId(), true);
                    }
                    if (itemQuantity == null) {
                        itemQuantity = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                    }

                }
            }
            weight = weight.multiply(itemQuantity);

            total = total.add(weight);
        }

        total.setUOMID(defaultWeightUomId);
        return total;
    }

    /**
     * Converts with the trailing true flag and turns a null result into an FBException naming both
     * units.
     */
    private Quantity convertWeight(int weightUomId, Quantity weight, int fromUomId) throws FBException {
        weight = UOMUtil.convertQty(weight, fromUomId, weightUomId, true);
        if (weight == null) {
            throw new FBException("No conversion rule from '" + UOMUtil.getUOMName(fromUomId) + "' into '" + UOMUtil.getUOMName(weightUomId) + "'");
        }
        return weight;
    }

    /**
     * True as soon as one line is of a type other than subtotal, discount, tax or note. An order
     * with no lines, or with only those types, gives false.
     */
    public boolean isItemsIssuable() {

        for (SOItem soItem : soItems) {
            switch (soItem.getType()) {

                case SUBTOTAL:
                case DISCOUNT_AMOUNT:
                case DISCOUNT_PERCENTAGE:
                case TAX:
                case NOTE:
                    break;

                default:
                    return true;
            }
        }

        return false;

    }

    /**
     * Method for removing the deleted Po from a SO without messing with the revisions.
     *
     * @param deletedPoNumList
     */
    public void removePoNums(List<String> deletedPoNumList) {
        // Splits the vendor PO on spaces and commas, drops exact matches from the list, and joins
        // the rest with ", ". Example: "P1, P2 P3" minus P2 becomes "P1, P3". An empty vendor PO
        // is left alone.
        if (Util.isEmpty(soFpo.getVendorPO())) return;

        String[] poNums = soFpo.getVendorPO().split("[ ,]+");

        for (int i = 0; i < poNums.length; i++) {
            String separatePO = poNums[i];
            if (deletedPoNumList.contains(separatePO)) {
                poNums[i] = "";
            }
        }
        StringBuilder vendorNumString = new StringBuilder();
        for (String poNum : poNums) {
            if (!poNum.isEmpty()) {
                if (vendorNumString.length() == 0) {
                    vendorNumString.append(poNum);
                } else {
                    vendorNumString.append(", ");
                    vendorNumString.append(poNum);
                }
            }
        }

        soFpo.setVendorPO(vendorNumString.toString());
    }

    public void setPriority(PriorityConst priority) {
        soFpo.setPriorityId(priority.getId());
    }

    /**
     * customerName being set is the test for a chosen customer; the customer must then be in the
     * cache.
     */
    public CurrencyFpo getCustomerCurrency() {
        if (getCustomerName() == null) {
            return null;
        }
        CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(soFpo.getCustomerId());
        return CacheListType.CURRENCY.getFbData(customerSearch.getCurrencyId());
    }

    public CustomerSearchImpl getCustomer() {
        if (getCustomerName() == null) {
            return null;
        }
        return CacheListType.CUSTOMER.getFbData(soFpo.getCustomerId());
    }

    public SalesOrderFpo getSoFpo() {
        return soFpo;
    }

    /**
     * Replaces the header as a whole. Addresses, customerFpo and lines are not brought back in
     * line with it.
     */
    public void setSoFpo(SalesOrderFpo soFpo) {
        this.soFpo = soFpo;
    }

    public String getPaymentLink() {
        return soFpo.getPaymentLink();
    }

    public void setPaymentLink(String paymentLink) {
        soFpo.setPaymentLink(paymentLink);
    }

    /**
     * Send SO to FBServer, saving or issuing.
     *
     * @param issue         indicates whether to save or issue the SO.
     * @param memoPanel
     * @param pickByOrderOnly
     * @return
     */
    public SO save(boolean issue, MemoBase memoPanel, boolean pickByOrderOnly, boolean updateExpiredToEstimate) throws FBException {
        // Uses the shared EVEManagerUtil manager, not this object's eveManager, and stamps the
        // current user name on the header. pickByOrderOnly is sent only when true. A normal reply
        // returns the server's SO with a manager attached, an error reply throws, and no reply
        // returns this.
        MethodConst destination = MethodConst.SAVE_SO;
        if (issue) {
            destination = MethodConst.ISSUE_SO;
        }

        EVEvent request = EVEManagerUtil.getEveManager().createRequest(destination);
        request.addObject(KeyConst.SO_NEW, this);
        soFpo.setUsername(EVEManagerUtil.getUserCredentials().getUsername());

        if (memoPanel != null) {
            memoPanel.store(request);
        }
        if(pickByOrderOnly) {
            request.add("pickByOrderOnly", pickByOrderOnly);
        }
        request.add("updateExpiredToEstimate",updateExpiredToEstimate);
        EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);

        if (response != null) {
            if (response.getMessageType() == MesgConst.MSG_RESPONSE) {
                SO so = response.getObject(KeyConst.SO_NEW, SO.class);
                so.setEveManager(EVEManagerUtil.getEveManager());
                return so;
            }
            String message = getErrorMessage(response);
            throw new FBException(message);
        }
        return this;
    }

    /**
     * Sets a percentage-discount line to minus its base × its percentage, in home and
     * multi-currency. Without a previous line, the amount is zero.
     */
    protected void recalculateDiscountPercentage(boolean allDiscounts, SOItem soItem, SOItem prevSoItem, List<Money> subtotalsWithoutTax, List<Money> subtotalsWithoutTaxMc, int i) {
        Money discount;
        Money discountMc;
        if (prevSoItem == null) {
            soItem.getSalesOrderItemFpo().setMcTotalPrice(Money.ZERO);
            soItem.setUnitPrice(Money.ZERO);
            soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
            return; // no previous we are taking 0 amount
        }

        // After an ordinary line, or in an all-discount block with no subtotal yet, the base is
        // the nearest line above that is neither a percentage discount nor a non-zero tax line.
        // That base is (unit price + unit adjust amount) × quantity to fulfil, so 3 at 20.00 with
        // 10% gives -6.00. When no such line exists the discount is zero.
        if (!allDiscounts || subtotalsWithoutTax.isEmpty()) {
            // either if only discounts and no subtotal above or we come from a normal line item
            SOItem currentSOItem = null;

            for (int j = i - 1; j >= 0; j--) {
                currentSOItem = soItems.get(j);
                int currentSOItemType = currentSOItem.getSalesOrderItemFpo().getTypeId();
                // loop over any adjustment entries
                if ((currentSOItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) ||
                        ((currentSOItemType == SOItemTypeConst.TAX.getId()) &&
                                !currentSOItem.getSalesOrderItemFpo().getAdjustPercentage().isZero())) {
                    currentSOItem = null;
                } else {
                    break;
                }
            }

            if (currentSOItem != null) {
                discount = currentSOItem.getSalesOrderItemFpo().getUnitPrice().add(currentSOItem.getUnitAdjustAmount())
                        .multiply(currentSOItem.getSalesOrderItemFpo().getQtyToFulfill()).multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
                discountMc = UtilCurrency.convertFromHomeCurrency(discount, soFpo.getCurrencyRate());
            } else {
                discount = Money.ZERO;
                discountMc = Money.ZERO;
            }
        } else {
            // discount on top of a subtotal: based on the last subtotal
            Money prevSubtotalAmount = subtotalsWithoutTax.get(subtotalsWithoutTax.size() - 1);
            // In an all-discount block after a subtotal, the base is that subtotal's without-tax
            // amount in each currency, so 100.00 at 10% gives -10.00.
            Money prevSubtotalAmountMc = subtotalsWithoutTaxMc.get(subtotalsWithoutTaxMc.size() - 1);
            discount = prevSubtotalAmount.multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
            discountMc = prevSubtotalAmountMc.multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
        }
        discount = discount.negate();
        discountMc = discountMc.negate();

        soItem.getSalesOrderItemFpo().setMcTotalPrice(discountMc);
        soItem.setUnitPrice(discount);
        soItem.getSalesOrderItemFpo().setTotalPrice(discount);
    }

    /**
     * Counts all payments, posted or not; getUnpostedPaymentTotal() counts only ENTERED ones.
     */
    public Money getTotalPaid() {

        Money paid = Money.ZERO;

        for (PaymentSearch payment : getSharedPaymentInfo(true)) {
            paid = paid.add(payment.getAmount());
        }

        return paid;
    }

    /**
     * Convenience method for getting the company name from the SO.
     *
     * @return Bill to company name if it exists, else Ship to company name if it
     * exists else customer name.
     */
    public String getCompanyName() {
        if (!StringUtils.isEmpty(getBillTo().getAttn())) return getBillTo().getAttn();
        else if (!StringUtils.isEmpty(getShipTo().getAttn())) return getShipTo().getAttn();
        return getCustomerName();
    }

  public String getOrgSONumber() {
    return orgSONumber;
  }
}
