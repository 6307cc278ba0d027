/*
 * Keeps a sales order's header record (a SalesOrderFpo) and its ordered list of SOItem lines in
 * step, and recomputes the header's subtotal, tax, total and multi-currency tax after lines are
 * added, moved, removed or repriced. Server work goes through an EVEManager request/response
 * channel when one is set, or else straight through a BaseModule; the constructors choose one and
 * init() fills in defaults such as order number, salesman, carrier and payment terms. Each line
 * gets a back-reference through setSO, and this object listens for its unitPrice changes to
 * refresh totals. recalculate() walks the lines in order to price subtotal, percentage-discount,
 * associated-price and tax lines before the sums are taken. Save, issue, unissue, void,
 * close-short, cancel and delete send the whole object to the server and either return the
 * server's copy or copy back its status.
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
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Line numbers are 1-based positions in soItems: every path that adds, moves or removes lines ends
 * by setting soLineItem to index + 1, either directly or through refreshLineItems().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SO implements PropertyChangeListener, Serializable {
    // ---------- handler variables ---------- //
    public static final String HANDLER_EDIT = "Edit";
    public static final String HANDLER_DELETE = "Delete";
    public static final String HANDLER_LIST = "List";
    public static final String HANDLER_SOITEM_DETAILS = "SOItemDetails";
    public static final String HANDLER_PAYMENT_GATEWAY_REFRESH = "paymentGatewayRefresh";

    // ---------- delete so error code variables ---------- //
    public static final int ERROR_NONE = 0;
    // These are the result codes of deleteSo and voidSo. ERROR_SO_ENTERED is returned for estimate
    // or expired orders in voidSo. ERROR_SO_INPROGRESS is returned when the server answers with
    // message type 201 or close-short is not allowed. ERROR_SO_FULFILLED is returned for
    // closed-short, fulfilled, cancelled or void orders.
    public static final int ERROR_SO_ENTERED = 5;
    public static final int ERROR_SO_INPROGRESS = 10;
    public static final int ERROR_SO_FULFILLED = 20;

    // just keep it simple and make sure we return when
    // propertyChange is called from within itself
    // instead of having to manage stack of objects
    public static boolean handlingUnitPricePropertyChange = false;

    // List order is the line order. Kit children are expected to follow their kit header directly,
    // because moveLineItem gathers them by scanning forward from the header.
    private List<SOItem> soItems;
    // Only lines that already have a database id (id > 0) are recorded here by removeItems. The
    // list is exposed through getDeletedSOItems and emptied by clearDeletedItems or clearData.
    private List<SOItem> deletedSOItems; // needed for deletion of items
    // These three maps are filled only when a line is added with both a product and a part.
    // getItemPartType reads them in a chain: product id to part id, then part id to part type.
    // soProducts backs getProduct.
    private Map<Integer, ProductFpo> soProducts;
    private Map<Integer, Integer> partTypes;
    private Map<Integer, Integer> productToPartHash;
    // Holds the cached customer. getCustomerFpo loads it on demand, and every setCustomerId
    // overload that takes a customer replaces it. clearData does not reset it.
    private CustomerFpo customerFpo = null;
    // taxExempt and isAvalaraIntegrated together decide line taxability in createSoItem and
    // updateSoItemTaxInfo. When isAvalaraIntegrated is true, the exempt flag is ignored there.
    private boolean taxExempt = false;
    private boolean isAvalaraIntegrated;
    private AddressFpo addressBillTo;
    private AddressFpo addressShipTo;
    private String customerName;
    // Both channels are transient and come back null after deserialization. save() and unissue()
    // reattach a manager to the returned SO, and setEveModule exists for the module side.
    private transient EVEManager eveManager;
    private transient BaseModule eveModule;
    private SalesOrderFpo soFpo;
    // Holds the number handed out by init(), even when it is null. getOriginalSoNumber returns it,
    // so it stays available after soFpo's number is edited.
    private String orgSONumber = null; // orginal so number
    // When false, init() skips fetching a new order number, so the number stays the empty string
    // that clearData sets.
    private boolean getNewSoNumber = true;
    // A counter used only by addItem(SOItem, boolean) to give new lines negative temp ids: the
    // first gets -1, the next -2, and so on. It is never reset by clearData.
    private int newItemsAdded = 1;
    private boolean refreshStatus;

    // With neither a manager nor a module, init() fills only the defaults that need no server.
    // Number, salesman, carrier and payment terms are left unset.
    public SO() {
        soFpo = new SalesOrderFpo();
        init();
    }

    public SO(EVEManager eveManager) {
        soFpo = new SalesOrderFpo();
        this.eveManager = eveManager;
        init();
    }

    // Passing false for getNewSoNumber keeps init() from consuming a number from the auto-number
    // property.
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

    // The module-based path reads defaults straight from repositories instead of sending requests.
    public SO(BaseModule eveModule, boolean getNewSoNumber) {
        soFpo = new SalesOrderFpo();
        this.eveModule = eveModule;
        this.getNewSoNumber = getNewSoNumber;
        init();
    }



    /**
     * The module is transient, so it has to be set again on a deserialized SO.
     * @param eveModule
     */
    public void setEveModule(BaseModule eveModule) {
        this.eveModule = eveModule;
    }

    public void setCustomerFpo(CustomerFpo customerFpo) {
        this.customerFpo = customerFpo;
    }

    public boolean isRefreshStatus() {
        return refreshStatus;
    }

    public void setRefreshStatus(boolean refreshStatus) {
        this.refreshStatus = refreshStatus;
    }

    // Replaces soFpo with a fresh record and resets all line collections through clearData, so any
    // earlier header data is lost. Type and status then start as STANDARD and ESTIMATE, location
    // group 1, and the created and first-ship dates become now. Tax-inclusive totals follow the
    // system property.
    public void init() {
        soFpo = new SalesOrderFpo();
        clearData();

        setTypeId(SOTypeConst.STANDARD.getId());
        soFpo.setDateCreated(new Date());
        soFpo.setDateFirstShip(new Date());

        setStatus(SOStatusConst.ESTIMATE.getId());
        soFpo.setLocationGroupId(1);

        // setTaxRateId returns early when the id already matches, so this call only changes the
        // rate if the fresh record's tax rate id differs from 0.
        setTaxRateId(0);
        soFpo.setTotalIncludesTax(SystemPropertyConst.SO_TOTAL_INCLUDES_TAX.getBoolean());

        // Example: SO_EXPIRED_DAYS = 30 on the 1st gives an expiry at midnight of the 31st. A
        // value of 0 or less leaves the expiry date unset.
        if (SystemPropertyConst.SO_EXPIRED_DAYS.getInt() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, SystemPropertyConst.SO_EXPIRED_DAYS.getInt());
            DateUtil.setMidnight(calendar);
            soFpo.setDateExpired(calendar.getTime());
        }

        // The manager branch wins when both a manager and a module are set. Its salesman goes
        // through setSalesmanId, which also fills name and initials from the user cache. The
        // module branch sets only the id.
        if (eveManager != null) {
            int currentUserId = eveManager.getUserCredentials().getUserId();
            setSalesmanId(currentUserId);
            soFpo.setCreatedByUserId(currentUserId);

            if (getNewSoNumber) {
                String soNumber = ClientUtil.getNextNumber(SystemPropertyConst.SO_AUTO_NUMBER.getName(),
                        MethodConst.GET_NEXT_SO_NUMBER);
                if (soNumber != null) {
                    soFpo.setNum(soNumber);
                }
                // This is recorded even when the server hands back null, in which case soFpo keeps
                // the empty number from clearData.
                orgSONumber = soNumber;
            }
            initCarrier();
            // On a new SO customerFpo is still null, so this falls back to PaymentTermsModule's
            // default. A customer set earlier on the same object would be used instead, because
            // clearData keeps customerFpo.
            soFpo.setPaymentTermsId(getDefaultPaymentTermsId());
        } else if (eveModule != null) {
            int currentUserId = eveModule.getUserID();
            soFpo.setSalesmanId(currentUserId);
            soFpo.setCreatedByUserId(currentUserId);

            if (getNewSoNumber) {
                String soNumber = getNextOrderNumber();
                if (soNumber != null) {
                    soFpo.setNum(soNumber);
                }
                orgSONumber = soNumber;
            }
            // The module path takes the carrier from the default company directly instead of
            // calling initCarrier, so no init-data event is built here.
            CompanyFpo company = eveModule.getCompanyRepository().getDefaultCompany();
            int carrierId = company.getDefaultCarrier();
            soFpo.setCarrierId(carrierId);
            soFpo.setPaymentTermsId(getDefaultPaymentTermsId());
        }
    }

    // Reads the SO_AUTO_NUMBER property and passes the value straight back through
    // setSysProperties with both flags true. It returns null, and changes nothing, when the module
    // has no repository.
    private String getNextOrderNumber() {
        String nextOrderNumber = null;
        SysPropertyRepository sysPropertyRepository = eveModule.getSysPropertyRepository();
        if (sysPropertyRepository != null) {
            nextOrderNumber = sysPropertyRepository
                    .getSysProperties(SystemPropertyConst.SO_AUTO_NUMBER.getName());
            sysPropertyRepository.setSysProperties(SystemPropertyConst.SO_AUTO_NUMBER.getName(),
                    nextOrderNumber, true, true);
        }
        return nextOrderNumber;
    }

    // ---------- begin Address methods ------------------------------------- //
    public void loadBillToAddress() {
        addressBillTo = new AddressFpo();
        addressBillTo.setType(AddressTypeConst.BILLING);
        addressBillTo.setAttn(soFpo.getBillToName());
        addressBillTo.setStreet(soFpo.getBillToAddress());
        addressBillTo.setCity(soFpo.getBillToCity());
        addressBillTo.setZip(soFpo.getBillToZip());
        addressBillTo.setState((StateFpo) CacheListType.STATE.getFbData(soFpo.getBillToStateId()));
        addressBillTo.setCountry((CountryFpo) CacheListType.COUNTRY.getFbData(soFpo.getBillToCountryId()));
    }

    public void loadShipToAddress() {
        addressShipTo = LogicAddress.buildShippingAddress(soFpo);
    }
    // ---------- end Address methods --------------------------------------- //

    /**
     * Finds the company default carrier and sets it on this SO.
     */
    public void initCarrier() {
        // The default carrier comes from a COMPANY object in the init-data response, fetched by
        // request or from SOModule. With neither channel, or a null response, the carrier is left
        // as it was.
        EVEvent response = null;

        if (eveManager != null) {
            response = eveManager.sendAndWait(eveManager.createRequest(MethodConst.GET_SO_INIT_DATA));
        } else if (eveModule != null) {
            SOModule soModule = (SOModule) eveModule.getInstance(SOModule.class);
            response = soModule.getInitData(EVEventUtil.createEvent());
        }

        if (response != null) {
            CompanyFpo company = (CompanyFpo) response.getRawObject(KeyConst.COMPANY, CompanyFpo.class);
            int carrierId = company.getDefaultCarrier();
            soFpo.setCarrierId(carrierId);
        }
    }

    // Resets lines, deleted lines and the product/part maps, blanks the customer id and name, and
    // sets empty bill-to and ship-to addresses. Those empty addresses are flattened into soFpo
    // with state and country ids of 0.
    public void clearData() {
        soItems = new ArrayList();
        deletedSOItems = new ArrayList();
        soProducts = new HashMap();
        partTypes = new HashMap();
        productToPartHash = new HashMap();

        // With a manager this goes through setCustomerId(int, boolean), which stores 0 for any id
        // <= 0. Without one, -1 is stored as is.
        setCustomerId(-1);
        customerName = null;

        // -- clear out addresses
        addressBillTo = new AddressFpo();
        addressBillTo.setType(AddressTypeConst.BILLING);
        setBillTo(addressBillTo);
        addressShipTo = new AddressFpo();
        addressShipTo.setType(AddressTypeConst.SHIPPING);
        setShipTo(addressShipTo);
        soFpo.setNum("");
    }

    public int getStatus() {
        return soFpo.getStatusId();
    }

    public String getStatusString() {
        // Assumes the stored status id maps to a SOStatusConst; the name comes from that constant.
        return SOStatusConst.getConstant(soFpo.getStatusId()).getName();
    }

    public void setStatus(int status) {
        soFpo.setStatusId(status);
    }

    public SOTypeConst getType() {
        return SOTypeConst.getConstant(soFpo.getTypeId());
    }

    public void setType(SOTypeConst type) {
        setTypeId(type.getId());
    }

    public void setTypeId(int id) {
        soFpo.setTypeId(id);
    }

    public String getPaymentLink() {
        return soFpo.getPaymentLink();
    }

    public void setPaymentLink(String paymentLink) {
        soFpo.setPaymentLink(paymentLink);
    }

    // returns the lineItem number (1-based index)
    public int addItem(int productId, Quantity qty) {
        if (eveManager != null) {
            return addItem(eveManager, productId, qty);
        }
        return 0;
    }

    private int addItem(EVEManager eveManager, int productId, Quantity qty) {
        // One GET_PRODUCT_DETAILS request, keyed by customer and product id, returns the product,
        // the part and a customer-specific PricingManager together.
        EVEvent request = eveManager.createRequest(MethodConst.GET_PRODUCT_DETAILS);
        request.add("customer ID", soFpo.getCustomerId());
        request.add("ID", Integer.valueOf(productId));
        EVEvent response = eveManager.sendAndWait(request);

        if (response == null) {
            return -1;
        }

        ProductFpo product = (ProductFpo) response.getRawObject("Product", ProductFpo.class);
        PartFpo part = (PartFpo) response.getRawObject("Part", PartFpo.class);
        PricingManager pricingManager = (PricingManager) response.getRawObject("pricing manager", PricingManager.class);

        int lineItem = addItem(product, part, pricingManager, SOItemTypeConst.SALE.getId(), qty);
        // The item was already moved to its best price inside the inner addItem. Here the price is
        // set explicitly from the pricing manager for the requested quantity at the order's
        // creation date, and the totals are then refreshed again.
        setItemPrice(lineItem, pricingManager.getPrice(qty, soFpo.getDateCreated()));
        getTotalPrice();
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();

        SOItem soItem = getItem(lineItem);
        soItem.addPropertyChangeListener(this);

        return lineItem;
    }

    // Outside multi-currency mode the foreign-currency total tax is not touched at all. Callers
    // run it after setting the home total tax so that both stay in step.
    public void setMcTotalTax() {
        if (UtilCurrency.isMultiCurrency()) {
            soFpo.setMcTotalTax(calcMcTotalTax());
        }
    }

    /* these are dummy adds for manually entering items */
    public int addItem() {
        // Creates a MISC_SALE line with no product or part and a quantity of 1. createSoItem still
        // gives it the SO's tax defaults.
        return addItem(null, null, null, SOItemTypeConst.MISC_SALE.getId(), new Quantity(1L));
    }

    public int addItem(ProductFpo product, PartFpo part, Quantity qty) {
        return addItem(product, part, null, SOItemTypeConst.SALE.getId(), qty);
    }

    public int addItem(ProductFpo product, PartFpo part) {
        return addItem(product, part, null, SOItemTypeConst.SALE.getId(), new Quantity(1L));
    }

    // Builds the line through createSoItem, so it picks up SO defaults (tax rate, taxability,
    // first-ship date, class). It then sets status ENTERED, quantity and type, appends the line,
    // and recalculates totals. When a product is given, part must be non-null, because its id and
    // type are read.
    public int addItem(ProductFpo product, PartFpo part, PricingManager pricingManager, int type, Quantity qty) {
        SOItem soItem = createSoItem();
        if (pricingManager != null) {
            soItem.setPricingManager(pricingManager);
            soItem.updateToBestPrice(soFpo.getDateCreated()); // update to best price
        }
        soItem.setStatus(SOItemStatusConst.ENTERED);
        soItem.setQtyToFulfill(qty);
        soItem.setTypeID(type);

        // Outside the US the line's tax rate is chosen before the product data is applied, and
        // product may be null here.
        if (!PropertyUtil.isUs()) {
            soItem.setItemTaxRateBySoOrRecord(product);
        }

        if (product != null) {
            soItem.setData(product, part);
            partTypes.put(part.getId(), Integer.valueOf(part.getTypeId()));
            productToPartHash.put(product.getId(), part.getId());
            soProducts.put(product.getId(), product);
        }

        // in Canada, we'll also have a customer tax rate that somehow
        // overrides the SOItem's taxability (all or none)
        if (PropertyUtil.isCaOrInternational()) {
            // A tax id above 1 forces the line taxable. Id 1 is the 'None' rate per the comments
            // in updateSoItemTaxInfo and setQbClassId.
            if (soItem.getSalesOrderItemFpo().getTaxId() > 1)
                soItem.setTaxableFlag(true);
        }

        // New lines always go to the end, so the line number is the new list size. setSO comes
        // before the totals so the line can reach its SO during recalculation.
        soItems.add(soItem);
        soItem.setSO(this); // lets the item communicate with its SO
        int lineNumber = soItems.size();
        soItem.getSalesOrderItemFpo().setSoLineItem(lineNumber);
        // getTotalPrice runs recalculate() through getSubTotal and stores the total tax, so
        // derived lines are priced before the header total is written.
        getTotalPrice(); // force total prices update
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();

        soItem.addPropertyChangeListener(this);

        return lineNumber;
    }

    public void addItem(SOItem soItem) throws FbiException {
        addItem(soItem, true);
    }

    /**
     * Validates newly added SO LI quantity against the new SOItem's UOM when adding
     * to the SO.
     */
    public void addItem(SOItem soItem, boolean validateUom) throws FbiException {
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

        // Adjustments are refreshed and status forced to ENTERED whatever status the incoming item
        // carried.
        soItem.updateAdjustments();
        soItem.setStatus(SOItemStatusConst.ENTERED);
        ProductFpo productFpo = soItem.getProductFpo();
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
        // The counter moves only after the item is appended, so each call's temp id, set above as
        // the negated counter, is unique within this SO.
        newItemsAdded++;
        getTotalPrice(); // force total prices update
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();

        soItem.addPropertyChangeListener(this);
    }

    /**
     * Moves the specified line item to the specified line item location.
     *
     * @return The row number selected after the move.
     */
    public int moveLineItem(int prevLineItemNum, int newLineItemNum) {
        return moveLineItem(prevLineItemNum, newLineItemNum, false);
    }

    // Moves one line, or a kit header with its children, to a new 1-based position. The target is
    // first shifted so it does not fall inside a kit unless substituting is true. The lines are
    // removed and reinserted, renumbered, and the totals are refreshed. The return value counts
    // visible rows, not raw lines.
    public int moveLineItem(int prevLineItemNum, int newLineItemNum, boolean substituting) {
        // Both positions must lie in 1..size. For example, with 5 lines, 0 or 6 throws
        // IllegalArgumentException before anything changes.
        if (prevLineItemNum <= 0 || prevLineItemNum > soItems.size())
            throw new IllegalArgumentException(prevLineItemNum + " is an invalid line number");
        if (newLineItemNum <= 0 || newLineItemNum > soItems.size())
            throw new IllegalArgumentException(newLineItemNum + " is an invalid line number");

        List<SOItem> soItemList = new ArrayList();
        List lineNumList = new ArrayList();

        boolean moveDown = (newLineItemNum - prevLineItemNum) > 0;
        SOItem removeItem = soItems.get(prevLineItemNum - 1);
        boolean isKit = false;

        if (removeItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId()) {
            int kitId = removeItem.getBestID();
            lineNumList.add(Integer.valueOf(prevLineItemNum));
            int i;
            for (i = prevLineItemNum + 1; i < soItems.size() + 1; i++) {
                removeItem = soItems.get((i) - 1);
                if (removeItem.getKitParentLink() == kitId) {
                    lineNumList.add(Integer.valueOf(i));
                } else {
                    break;
                }
            }
            // When moving down into or onto the block being moved, the target becomes the first
            // line after the kit. In the example, moving header 2 down to 3 makes the target 5, as
            // long as 5 <= size.
            if (moveDown && i > newLineItemNum && i <= soItems.size())
                newLineItemNum = i;
            isKit = true;
        } else if (removeItem.hasKitParentLink()) {
            isKit = true;
        } else {
            lineNumList.add(Integer.valueOf(prevLineItemNum));
        }

        // The target's kit is the target itself when it is a header, otherwise its parent link.
        // The walk below runs only for a non-zero kit id.
        int targetKitId;
        SOItem targetSoItem = soItems.get(newLineItemNum - 1);
        if (targetSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId())
            targetKitId = targetSoItem.getBestID();
        else
            targetKitId = targetSoItem.getKitParentLink();
        boolean changedTarget = false;
        while (((targetSoItem.getKitParentLink() == targetKitId) ||
                (targetSoItem.getBestID() == targetKitId)) &&
                (targetKitId != 0 && (newLineItemNum > 1) && (newLineItemNum < soItems.size()) && !substituting)) {
            changedTarget = true;
            if (moveDown) {
                newLineItemNum++;
            } else {
                newLineItemNum--;
            }
            targetSoItem = soItems.get(newLineItemNum - 1);
        }
        if (changedTarget) {
            if ((newLineItemNum < soItems.size()) && moveDown &&
                    (targetSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId())) {
                newLineItemNum--;
            } else if (!isKit && (newLineItemNum < soItems.size()) && moveDown) {
                newLineItemNum--;
            } else if (newLineItemNum >= 1 && !moveDown) {
                if (newLineItemNum == 1) {
                    SOItem firstSoItem = soItems.getFirst();
                    if (!firstSoItem.hasKitParentLink() &&
                            (firstSoItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.KIT.getId()))
                        newLineItemNum++;
                } else {
                    newLineItemNum++;
                }
            }
        }

        /* there are 3 possible cases here: normal line item, kit header item,
         * or kit line item. when moving line item, being moved after a subitem
         * of a kit is toss-up if we should bump it after the kit as a whole, or
         * simply add it where we are. */

        int diff = soItems.size() - newLineItemNum;
        // diff counts the lines that will stay below the insertion point. The -1 sentinel lets the
        // kit adjustment below place the block at the very end.
        if (!changedTarget && !targetSoItem.hasKitParentLink()) {
            diff--;
        } else if (changedTarget && (soItems.size() == newLineItemNum) && (targetSoItem.hasKitParentLink())) {
            diff = -1; // -1 will make it add in at the end
        } else if (changedTarget && (targetSoItem.hasKitParentLink() ||
                (targetSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId()))) {
            diff--;
        }
        // Lines are removed from the highest number down so earlier indexes stay valid. This
        // reverses them: [2, 3, 4] yields [line4, line3, line2]. Inserting each at the same index
        // below reverses them back to header, child, child.
        for (int i = lineNumList.size() - 1; i >= 0; i--) {
            Integer lineNum = (Integer) lineNumList.get(i);
            SOItem soItem = soItems.remove(lineNum.intValue() - 1);
            soItemList.add(soItem);
        }

        /* adjust the new location when a kit is moved down. */
        if ((moveDown && isKit) && (newLineItemNum > soItems.size())) {
            // After removal soItems is shorter by soItemList.size(). A downward kit move therefore
            // rebases its target, either counting back diff lines from the new end or shifting
            // back by the block length minus one.
            newLineItemNum = soItems.size() - diff;
        } else if ((moveDown && isKit) && (newLineItemNum >= soItems.size()) && (newLineItemNum < soItems.size() + soItemList.size())) {
            newLineItemNum = soItems.size() - diff;
        } else if ((moveDown && isKit) && (newLineItemNum == soItems.size()) && (newLineItemNum == soItems.size() + soItemList.size())) {
            newLineItemNum = newLineItemNum - soItemList.size() + 1;
        } else if ((moveDown && isKit)) {
            newLineItemNum = newLineItemNum - soItemList.size() + 1;
        }

        for (SOItem soItem : soItemList) {
            soItems.add(newLineItemNum - 1, soItem);
        }

        // Renumbering has to come before the totals, because recalculation and calcTax use
        // positions and exchange line numbers.
        refreshLineItems();
        getTotalPrice(); // force total prices update
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();

        // Counts the lines up to the new position whose show flag is set, so the result matches a
        // table that hides some kit children.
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

    // For the US setting every line's taxability and rate are reapplied from the current customer
    // and SO rate. With updatePricing, each line is also repriced through a fresh GET_PRICING_LIST
    // request on the manager. Kit children whose header product uses its own price are skipped.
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

            // Only a non-null response whose message type is not 201 replaces the line's pricing
            // manager. Otherwise this line keeps its current price.
            if ((event != null) && (event.getMessageType() != 201)) {
                pricingManager = (PricingManager) event.getRawObject("pricing manager", PricingManager.class);
                soItem.setPricingManager(pricingManager);
            }

            if (pricingManager != null) {
                // Pricing is looked up in the product's UOM and then converted back. Example: 2
                // cases of 12 become 24 each for the lookup, and the per-each price is converted
                // to a per-case price before it is set.
                Quantity qtyToFulfill = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                qtyToFulfill = UOMUtil.convertQty(qtyToFulfill, soItem.getUom().getUomId(), soItem.getProductFpo().getUomId());
                Money newItemPrice = pricingManager.getPrice(qtyToFulfill, soFpo.getDateCreated());

                // Credit-return lines always get a negative price, even when the pricing manager
                // returns a positive one.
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

    // Note, subtotal and tax lines are left alone. An exempt customer without isAvalaraIntegrated
    // makes every other line non-taxable at rate 1. Otherwise the product's taxable flag decides;
    // lines without a product are taxable only when the SO rate is not 1.
    private void updateSoItemTaxInfo(SOItem soItem) {
        SOItemTypeConst soItemType = soItem.getType();
        if (!(soItemType == SOItemTypeConst.NOTE || soItemType == SOItemTypeConst.SUBTOTAL || soItemType == SOItemTypeConst.TAX)) {
            if (taxExempt && !isAvalaraIntegrated) {
                soItem.setTaxableFlag(false);
                soItem.setItemTaxRate((TaxRateSearch) CacheListType.TAX.getFbData(1));
                return;
            }
            boolean taxableFlag;
            if (soItem.getProductFpo() != null) taxableFlag = soItem.getProductFpo().isTaxableFlag();
            else taxableFlag = (soFpo.getTaxRateId() != 1); // different than 'None'
            soItem.setTaxableFlag(taxableFlag);
            if (!taxableFlag) {
                soItem.setItemTaxRate((TaxRateSearch) CacheListType.TAX.getFbData(1));
            } else {
                soItem.setItemTaxRate((TaxRateSearch) CacheListType.TAX.getFbData(soFpo.getTaxRateId()));
            }
        }
    }

    // Wraps a single line number in a list so it shares removeItems' status and exchange-line
    // checks.
    public boolean removeItem(int lineItem) throws SOItemException {
        List<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(lineItem));
        return removeItems(list);
    }

    /**
     * Method for removing all items from this SO. Just a wrapper of removeItems.
     *
     * @throws SOItemException
     */
    public void removeAllItems() throws SOItemException {
        // Collects the current line numbers of all lines. removeItems then removes them highest
        // first.
        List<Integer> list = new ArrayList<Integer>();
        for (SOItem soItem : soItems) {
            list.add(soItem.getSalesOrderItemFpo().getSoLineItem());
        }
        removeItems(list);
    }

    // Removes the given 1-based lines together with any exchange partner, recording persisted ones
    // in deletedSOItems, and then renumbers the rest.
    public boolean removeItems(List<Integer> lineItems) throws SOItemException {
        boolean success = false;

        // Sorts the caller's list in place, in natural order. Example: [2, 5, 3] becomes [2, 3, 5]
        // and is processed as 5, 3, 2, so each removal leaves lower numbers unshifted.
        lineItems.sort(null);
        for (int i = lineItems.size() - 1; i >= 0; i--) {
            int lineItem = lineItems.get(i).intValue();
            SOItem soItem = soItems.get(lineItem - 1);
            int exchangeLineItemIndex = soItem.getSalesOrderItemFpo().getExchangeSoLineItem();
            SOItem exchangeSoItem = null;
            if (exchangeLineItemIndex > 0)
                // must subtract one because soLineItem is one based
                exchangeSoItem = soItems.get(exchangeLineItemIndex - 1);

            // Any line whose status id is above BUILT makes the call throw. Lines handled earlier
            // in the same call stay removed, and refreshLineItems is not reached.
            if (soItem.getSalesOrderItemFpo().getStatusId() > SOItemStatusConst.BUILT.getId()) {
                throw new SOItemException("Cannot remove item " + soItem.getSalesOrderItemFpo().getSoLineItem() +
                        " because it is " + soItem.getStatus());
            }

            // The exchange partner has to still be ENTERED, or the line cannot be removed.
            if (exchangeSoItem != null) {
                if (exchangeSoItem.getStatus() != SOItemStatusConst.ENTERED) {
                    throw new SOItemException("Cannot remove item " + exchangeSoItem.getSalesOrderItemFpo().getSoLineItem() +
                            " because it is " + exchangeSoItem.getStatus());
                }
            }

            if (soItem.getSalesOrderItemFpo().getId() > 0) {
                deletedSOItems.add(soItem);
            }
            if (exchangeSoItem != null && exchangeSoItem.getSalesOrderItemFpo().getId() > 0) {
                deletedSOItems.add(exchangeSoItem);
            }
            soItems.remove(lineItem - 1);
            if (exchangeSoItem != null) {
                if (exchangeLineItemIndex > lineItem)
                    exchangeLineItemIndex--;
                // -- must subtract one because soLineItem is one based
                soItems.remove(exchangeLineItemIndex - 1);
            }
        }

        // -- need to go through and update line item numbers
        //
        refreshLineItems();

        return success;
    }

    // figures out the kit display type of a line: a kit header whose
    // children are hidden, or a hidden child whose header is shown, gives
    // SHOW_HEADER; everything else gives SHOW_ALL
    public int getDisplayTypeId(int lineNum) {
        // Looks the line up by its stored soLineItem, not by list index. An unknown number falls
        // through to SHOW_ALL.
        SOItem soItem = null;
        for (SOItem selectedItem : soItems)
            if (selectedItem.getSalesOrderItemFpo().getSoLineItem() == lineNum) {
                soItem = selectedItem;
                break;
            }

        if (soItem == null || (!soItem.hasKitParentLink() &&
                (soItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.KIT.getId()))) {
            return KitDisplayTypeConst.SHOW_ALL.getId();
        }

        // The first child is found by the header's bestID. A kit whose children are all hidden is
        // detected from the first child alone.
        SOItem childSoItem = getFirstLinkedSoItem(soItem.getBestID());

        if ((soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId()) &&
                (childSoItem != null && !childSoItem.getSalesOrderItemFpo().isShowItemFlag())) {
            return KitDisplayTypeConst.SHOW_HEADER.getId();
        }

        // For a kit child, a hidden child under a visible header reports SHOW_HEADER, matching
        // what the header itself reports.
        SOItem parentSoItem = getItemById(soItem.getKitParentLink());
        if ((soItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.KIT.getId()) &&
                (!soItem.getSalesOrderItemFpo().isShowItemFlag()) &&
                (parentSoItem != null && parentSoItem.getSalesOrderItemFpo().isShowItemFlag())) {
            return KitDisplayTypeConst.SHOW_HEADER.getId();
        }

        return KitDisplayTypeConst.SHOW_ALL.getId();
    }

    // takes a parent soID and returns the first
    // detail as an item or null
    private SOItem getFirstLinkedSoItem(int parentId) {
        for (SOItem soItem : soItems) {
            if (soItem.getKitParentLink() == parentId) {
                return soItem;
            }
        }

        return null;
    }

    // Returns the children of a kit in list order as a new list. It is empty when nothing links to
    // parentId.
    public List<SOItem> getLinkedSoItems(int parentId) {
        List<SOItem> linkedSoItemList = new ArrayList<SOItem>();

        for (SOItem soItem : soItems) {
            if (soItem.getKitParentLink() == parentId) {
                linkedSoItemList.add(soItem);
            }
        }

        return linkedSoItemList;
    }

    public int getItemPartType(int lineNum) {
        // A product that was never registered by addItem yields a null part id; HashMap.get(null)
        // then gives null and the method returns 0.
        Integer i = partTypes.get(productToPartHash.get(getItem(lineNum).getSalesOrderItemFpo().getProductId()));
        if (i != null)
            return i.intValue();
        else
            return 0;
    }

    public ProductFpo getProduct(SOItem soItem) {
        // Null for lines added without a product, or whose product was not registered through
        // addItem.
        return soProducts.get(soItem.getSalesOrderItemFpo().getProductId());
    }

    private void refreshLineItems() {
        // -- need to go through and update line item numbers
        //
        for (int i = 0; i < soItems.size(); i++) {
            SOItem soItem = soItems.get(i);
            if (soItem != null) {
                int delta = (i + 1) - soItem.getSalesOrderItemFpo().getSoLineItem();
                // Update the soLineItem based on array index
                soItem.getSalesOrderItemFpo().setSoLineItem(i + 1);
                // -- update exchange item line number if necessary
                if (soItem.getSalesOrderItemFpo().getExchangeSoLineItem() > 0) {
                    soItem.getSalesOrderItemFpo().setExchangeSoLineItem(
                            soItem.getSalesOrderItemFpo().getExchangeSoLineItem() + delta);
                }
            }
        }
    }

    public SOItem getItem(int lineItem) {
        // lineItem is 1-based. The module is attached on every lookup because it is transient and
        // may be missing on deserialized items.
        SOItem soItem = soItems.get(lineItem - 1);
        soItem.setEveModule(eveModule);
        return soItem;
    }

    public SOItem getItemById(int soItemId) {
        SOItem soItem = null;

        for (SOItem currentSoItem : soItems) {
            // Matches on bestID and returns the first hit, or null. Kit parent links hold these
            // same ids.
            if (currentSoItem.getBestID() == soItemId) {
                soItem = currentSoItem;
                break;
            }
        }

        return soItem;
    }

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
        // Goes through SOItem.setUnitPrice, so any unitPrice property change the item fires
        // reaches propertyChange here.
        getItem(lineItem).setUnitPrice(unitPrice);
    }

    public Money getSubTotal() {

        return getSubTotal(false);
    }

    public Money getCurrencySubTotal() {

        return getSubTotal(true);
    }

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
                // In currency mode, percentage-discount lines use the mcTotalPrice that
                // recalculate stored, not a conversion of the home price.
                if (item.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                    moneyList.add(item.getSalesOrderItemFpo().getMcTotalPrice());
                } else {
                    moneyList.add(item.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(), soFpo.getCurrencyRate()));
                }
            } else {
                moneyList.add(item.getTotalPrice(soFpo.isTotalIncludesTax(), isAu));
            }
        }
        // The parts are summed and rounded once, so rounding happens on the sum and not per line.
        Money subTotal = total.add(moneyList).round();
        if (soFpo.isTotalIncludesTax()) {
            subTotal = subTotal.subtract(isMultiCurrency ? soFpo.getMcTotalTax() : soFpo.getTotalTax());
        }
        // Only the home-currency subtotal is stored on soFpo; the currency subtotal is returned
        // but not kept.
        if (!isMultiCurrency) {
            soFpo.setSubTotal(subTotal);
        }
        return subTotal;
    }

    // The US setting uses block-aware calcTax at the SO's single rate. Other settings add up
    // per-line taxes through calcTaxInternational. getTotalTax and getCurrencyTotalTax follow the
    // same two routes.
    public Money calcTotalTax() {
        if(!PropertyUtil.isUs()) {
            return calcTaxInternational(false);
        }
        return calcTax(soItems, new Quantity(soFpo.getTaxRate()));
    }

    public Money calcMcTotalTax() {
        if(!PropertyUtil.isUs()) {
            return calcTaxInternational(true);
        }
        return calcTax(soItems, new Quantity(soFpo.getTaxRate()), true);
    }

    // The calculation type is chosen once per call, then each line's tax is computed, converted
    // from home currency where the type asks, and summed. Example with converted amounts of 0.333
    // on two lines: AU_RECKON rounds each to 0.33 for 0.66, while US_MULTI_CURRENCY sums 0.666 and
    // rounds the total to 0.67.
    protected Money calcTaxInternational(boolean isMultiCurrency) {

        Money totalTax = Money.ZERO;
        TaxCalculationType calculationType = TaxCalculationType.getCalculationType(isMultiCurrency);
        for (SOItem soItem : soItems) {
            Money previousTotalTax = totalTax;
            Money itemTax;
            itemTax = switch (calculationType) {
                case AU_RECKON -> UtilCurrency
                        .convertFromHomeCurrency(soItem.getTotalPriceNotRounded().multiply(soItem.getSalesOrderItemFpo().getTaxRate()),
                                soFpo.getCurrencyRate()).round();
                case CA_QUICKBOOKS_DESKTOP -> // use item taxAmount
                        UtilCurrency.convertFromHomeCurrency(soItem.getTaxAmountNotRounded(), soFpo.getCurrencyRate());
                case AU_OTHER, CA_OR_INTERNATIONAL ->
                        UtilCurrency.convertFromHomeCurrency(soItem.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getTaxRate()),
                                soFpo.getCurrencyRate()).round();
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
     * Calculates the tax of the given items at the given rate.
     *
     * @param soItemList
     * @param taxRate
     * @return a negative/positive monetary amount or zero
     */
    public Money calcTax(List<SOItem> soItemList, Quantity taxRate) {
        return calcTax(soItemList, taxRate, false);
    }

    public Money getCurrencyTotalTax() {
        if(!PropertyUtil.isUs()) {
            return calcTaxInternational(true);
        }
        return calcTax(soItems, new Quantity(soFpo.getTaxRate()), true);
    }

    public Money getTotalTax() {
        if(!PropertyUtil.isUs()) {
            return calcTaxInternational(false);
        }
        return calcTax(soItems, new Quantity(soFpo.getTaxRate()), false);
    }

    // Walks the list in order, collects the taxable amount of each line into
    // allTaxableItemAmountsList, and multiplies the sum by taxRate once, rounding only at the end.
    // Subtotal lines are passed over (continue), and tax lines never enter the taxable base.
    private Money calcTax(List<SOItem> soItemList, Quantity taxRate, boolean isMultiCurrency) {
        Money total = Money.ZERO;
        Money nonTaxableTotal = Money.ZERO;
        int size = soItemList.size();
        List<Money> allTaxableItemAmountsList = new ArrayList<Money>();
        Money currentTaxes = Money.ZERO;
        Money previousTaxes = Money.ZERO;
        boolean allTaxAndDiscounts = true;
        SOItem prevSoItem = null;
        for (int i = 0; i < size; i++) {
            SOItem soItem = soItemList.get(i);
            if (soItem.getType() == SOItemTypeConst.SUBTOTAL) {
                SOItem nextItem = null;
                if ((i + 1) < size) {
                    nextItem = soItemList.get(i + 1);
                }
                if (nextItem != null && nextItem.getSalesOrderItemFpo().isTaxableFlag() &&
                        isDiscount(nextItem) && nextItem.getTotalPrice().lessThan(Money.ZERO)) {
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
                continue;
            } else if (soItem.getSalesOrderItemFpo().isTaxableFlag()) {
                // Negative taxable discounts reduce the base. A percentage discount after lines in
                // the same block, following a taxable or tax line, counts in full. One following a
                // non-taxable line is kept out. Any other discount is prorated by the taxable
                // share of the block above.
                if ((soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT ||
                        soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) &&
                        soItem.getTotalPrice().lessThan(Money.ZERO)) {
                    // discount
                    if ((soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) &&
                            !allTaxAndDiscounts && (prevSoItem.getSalesOrderItemFpo().isTaxableFlag() ||
                            prevSoItem.getType() == SOItemTypeConst.TAX)) {
                        allTaxableItemAmountsList.add(getItemTotalPrice(soItem, isMultiCurrency));
                    } else if ((soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) &&
                            !allTaxAndDiscounts && prevSoItem.getType() != SOItemTypeConst.TAX) {
                        nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
                    } else {
                        // Example: the block above holds 80 taxable and 20 non-taxable, and the
                        // discount is -10. The ratio is 0.8, so -8 enters the taxable base. An
                        // empty block gives ratio 0 and adds nothing.
                        Money tti = getTotalOfTaxableItemsInPrevBlock(soItemList, i, true);
                        Money tnti = getTotalOfTaxableItemsInPrevBlock(soItemList, i, false);
                        Money tai = tti.add(tnti);
                        Quantity ratio = Quantity.ZERO;
                        if (!tai.isZero()) {
                            ratio = tti.divide(tai);
                        }
                        Money ta = getItemTotalPrice(soItem, isMultiCurrency).multiply(ratio);
                        allTaxableItemAmountsList.add(ta);
                    }
                } else {
                    // A regular taxable line counts in full and marks the block as holding more
                    // than tax and discounts, which enables the first discount branch for later
                    // lines. prevSoItem cannot be null there, because that flag turns false only
                    // after a line has been seen.
                    allTaxAndDiscounts = false;
                    allTaxableItemAmountsList.add(getItemTotalPrice(soItem, isMultiCurrency));
                }
            } else if (soItem.getType() != SOItemTypeConst.TAX) {
                nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
                allTaxAndDiscounts = false;
            } else {
                currentTaxes = currentTaxes.add(soItem.getTotalPrice());
            }

            prevSoItem = soItem;
        }

        // Example: taxable amounts 100.00 and -8.00 at a rate of 0.0825 give 92.00 × 0.0825 = 7.59
        // after rounding.
        total = total.add(allTaxableItemAmountsList).multiply(taxRate);

        return total.round();
    }

    private Money getItemTotalPrice(SOItem soItem, boolean isMultiCurrency) {
        // The currency amount is the unrounded home price divided by the SO rate and then rounded.
        // Example: 100.00 at rate 0.8 gives 125.00.
        if (isMultiCurrency) {
            return soItem.getTotalPriceNotRounded().divide(soFpo.getCurrencyRate()).round();
        }
        return soItem.getTotalPrice();
    }


    // The first loop skips back over discount and subtotal lines directly above index i. The i++
    // lets the second loop restart at the first other line and sum lines with the requested
    // taxable flag until the next subtotal. Example: [A taxable 80, B non 20, SUBTOTAL, DISC] at i
    // = 3 gives 80 for taxable and 20 for non-taxable.
    private Money getTotalOfTaxableItemsInPrevBlock(List soItemList, int i, boolean taxableFlag) {
        SOItem soItem;
        Money total = Money.ZERO;
        while (--i >= 0) {
            soItem = (SOItem) soItemList.get(i);
            if (soItem.getType() != SOItemTypeConst.DISCOUNT_AMOUNT &&
                    soItem.getType() != SOItemTypeConst.DISCOUNT_PERCENTAGE &&
                    soItem.getType() != SOItemTypeConst.SUBTOTAL) {
                break;
            }
        }
        i++;
        while (--i >= 0) {
            soItem = (SOItem) soItemList.get(i);
            if (soItem.getType() == SOItemTypeConst.SUBTOTAL) {
                break;
            }
            if (soItem.getSalesOrderItemFpo().isTaxableFlag() == taxableFlag &&
                    !(soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT) &&
                    !(soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE)) {
                total = total.add(soItem.getTotalPrice());
            }
        }

        return total;
    }

    // The subtotal call already refreshed the stored total tax, so adding it here gives a total
    // consistent with that tax. The result is written to soFpo as well as returned.
    public Money getTotalPrice() {
        Money total = getSubTotal();
        total = total.add(soFpo.getTotalTax());
        soFpo.setTotalPrice(total);
        return total;
    }

    // Markup is the subtotal minus the summed margin cost × quantity to fulfill, skipping kit
    // headers of child-priced kits. Example: subtotal 150, with costs 40 × 2 and 10 × 1, gives 60.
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

    // Lines with zero cost and zero unit price are skipped entirely. Profit comes from unit price
    // minus cost times quantity, and the divisor from each line's stored total price. Example:
    // unit 10, cost 6, quantity 5, total 50 gives 20 / 50 = 40%. No contributing price returns
    // zero percent.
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

    // Unlike getTotalPrice, the currency total is not stored on soFpo.
    public Money getTotalCurrencyPrice() {
        Money total = getCurrencySubTotal();
        total = total.add(getCurrencyTotalTax());

        return total;
    }

    public List<SOItem> getSoItems(boolean getAllItems) {
        // true returns the live backing list, so changes to it bypass renumbering and totals.
        // false returns a new list holding only lines whose show flag is set.
        if (getAllItems) return getSoItems();
        else {
            List<SOItem> itemList = new ArrayList<SOItem>();

            for (SOItem soItem : getSoItems()) {
                if (!soItem.getSalesOrderItemFpo().isShowItemFlag()) {
                    continue;
                }

                itemList.add(soItem);
            }

            return itemList;
        }
    }

    // Same as the four-argument save with updateExpiredToEstimate set to true.
    public SO save(boolean issue, MemoBase memoPanel, boolean pickByOrderOnly) throws FBException {
        return save(issue, memoPanel, pickByOrderOnly, true);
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
        MethodConst destination = MethodConst.SAVE_SO;
        if (issue) {
            destination = MethodConst.ISSUE_SO;
        }

        EVEvent request = EVEManagerUtil.getEveManager().createRequest(destination);
        // The whole SO, lines included, travels as a raw object under SO_NEW, and the current
        // user's name is stamped on it first.
        request.addRawObject(KeyConst.SO_NEW, this);
        soFpo.setUsername(EVEManagerUtil.getUserCredentials().getUsername());

        if (memoPanel != null) {
            memoPanel.store(request);
        }
        // The pickByOrderOnly key is added only when it is true; updateExpiredToEstimate is always
        // sent.
        if(pickByOrderOnly) {
            request.add("pickByOrderOnly", pickByOrderOnly);
        }
        request.add("updateExpiredToEstimate",updateExpiredToEstimate);
        EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);

        if (response != null) {
            // Message type 102 yields a new SO built from the response, not this object, so
            // callers must keep the returned instance. The manager is reattached because it is
            // transient. Any other non-null response throws FBException with its message.
            if (response.getMessageType() == 102) {
                SO so = (SO) response.getRawObject(KeyConst.SO_NEW, SO.class);
                so.setEveManager(EVEManagerUtil.getEveManager());
                return so;
            }
            String message = getErrorMessage(response);
            throw new FBException(message);
        }
        // A null response leaves this object as it was and returns it.
        return this;
    }

    public SO unissue() throws FBException {
        // Uses this object's own manager rather than EVEManagerUtil, so it needs one to be set.
        // Only the order id is sent.
        EVEvent event = eveManager.createRequest(MethodConst.UNISSUE_SO);
        event.add("soID", soFpo.getId());
        EVEvent response = eveManager.sendAndWait(event);

        if (response != null) {
            if (response.getMessageType() == 102) {
                SO so = (SO) response.getRawObject(KeyConst.SO_NEW, SO.class);
                so.setEveManager(eveManager);
                return so;
            }
            String message = getErrorMessage(response);
            throw new FBException(message);
        }
        return this;
    }

    private static String getErrorMessage(EVEvent event) {
        // Error code 11 gets its own duplicate-number message; all other codes use ErrorHandler's
        // text.
        if (event.getInt("errorCode") == 11)
            return "The specified order number already exists.";

        return ErrorHandler.getErrorMessage(event);
    }

    public void clearDeletedItems() {
        deletedSOItems.clear();
    }

    // Issued and in-progress orders go through voidSo, which uses the field manager. Closed-short
    // and fulfilled orders are refused. Every other status sends DELETE_SO through the eveManager
    // parameter. Only ERROR_SO_INPROGRESS results show a dialog.
    public int deleteSo(List<Integer> selectedIdsToCloseShort, boolean calledByBtnCloseShort, EVEManager eveManager) {
        int errorType = ERROR_NONE;
        String msg = "";
        switch (SOStatusConst.getConstant(getStatus())) {
            case IN_PROGRESS:
            case ISSUED:
                errorType = voidSo(selectedIdsToCloseShort);
                break;
            case CLOSED_SHORT:
            case FULFILLED:
                errorType = ERROR_SO_FULFILLED;
                break;
            default:
                EVEvent event = eveManager.createRequest(MethodConst.DELETE_SO);
                event.addRawObject(KeyConst.SO_NEW, this);
                event = eveManager.sendAndWait(event);
                // A 201 reply means the server refused; its own errorMessage, when non-empty, is
                // shown instead of the generic text below.
                if (event.getMessageType() == 201) {
                    errorType = ERROR_SO_INPROGRESS;
                    msg = event.getString("errorMessage");
                }
                break;
        }

        if (errorType == ERROR_SO_INPROGRESS) {
            if (!Util.isEmpty(msg)) {
                UtilGui.showMessageDialog(msg, "Delete SO", JOptionPane.ERROR_MESSAGE);
            } else {
                // The generic text fills in the order number, the verb (Closed Short or Deleted,
                // depending on calledByBtnCloseShort) and the current status name.
                String message = "SO %s can not be %s because the SO is %s.  \n" +
                        "The associated shipments, picks and/or work orders must be voided first. Any associated manufacture orders must also be unlinked before the sales order can be closed short or voided.";
                String title;
                if (calledByBtnCloseShort) {
                    message = message.formatted(soFpo.getNum(), "Closed Short", SOStatusConst.getConstant(getStatus()).getName());
                    title = "Close Short SO";
                } else {
                    message = message.formatted(soFpo.getNum(), "Deleted", SOStatusConst.getConstant(getStatus()).getName());
                    title = "Delete SO";
                }
                UtilGui.showMessageDialog(message, title, JOptionPane.ERROR_MESSAGE);
            }
        }

        return errorType;
    }

    // Only in-progress orders qualify, and every line is checked. A partial line blocks once any
    // quantity has been picked. A picking line passes only when it has manufacture-order items;
    // otherwise it falls through to default and blocks.
    public boolean canCloseShortSo() {
        if (getStatus() != SOStatusConst.IN_PROGRESS.getId()) {
            return false;
        }

        for (SOItem soItem : soItems) {
            switch (soItem.getStatus()) {
                case AWAITING_BUILD:
                case BUILT:
                case CLOSED_SHORT:
                case FULFILLED:
                case ENTERED:
                    // any of these item statuses are ok
                    continue;
                case PARTIAL:
                    if (soItem.getSalesOrderItemFpo().getQtyPicked().greaterThan(Quantity.ZERO)) return false;
                    break;
                case PICKING:
                    // if this is a manufacture line item, keep moving
                    // or else we can't close short
                    if (!Util.isEmpty(soItem.getMoItems())) continue;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Void the SO. Returns the error code if there is a problem.
     *
     * @return
     */
    public int voidSo(List<Integer> selectedIdsToCloseShort) {
        int errorCode = ERROR_NONE; // assume there's no error

        // Issued orders are voided and in-progress orders closed short when allowed. The status is
        // then copied from the SO in the response, and nothing else on this object changes.
        // Statuses not listed leave ERROR_NONE.
        switch (SOStatusConst.getConstant(getStatus())) {
            case ISSUED: {
                EVEvent request = eveManager.createRequest(MethodConst.VOID_SO);
                request.addRawObject(KeyConst.SO_NEW, this);
                EVEvent response = eveManager.sendAndWait(request);

                if (response.getMessageType() == 201) {
                    errorCode = ERROR_SO_INPROGRESS;
                } else {
                    SO so = (SO) response.getRawObject(KeyConst.SO_NEW, SO.class);
                    soFpo.setStatusId(so.soFpo.getStatusId());
                }
            }
            break;

            case IN_PROGRESS:
                if (canCloseShortSo()) {
                    EVEvent request = eveManager.createRequest(MethodConst.CLOSE_SHORT_SO);
                    request.addRawObject(KeyConst.SO_NEW, this);
                    // The ids to close short are sent only when the caller passes a list.
                    if (selectedIdsToCloseShort != null) request.addRawList(KeyConst.SO_ITEM_LIST, selectedIdsToCloseShort);
                    EVEvent response = eveManager.sendAndWait(request);

                    if (response.getMessageType() == 201) {
                        errorCode = ERROR_SO_INPROGRESS;
                    } else {
                        SO so = (SO) response.getRawObject(KeyConst.SO_NEW, SO.class);
                        soFpo.setStatusId(so.soFpo.getStatusId());
                    }
                } else {
                    errorCode = ERROR_SO_INPROGRESS;
                }
                break;

            case CLOSED_SHORT:
            case FULFILLED:
            case CANCELLED:
            case VOID:
                errorCode = ERROR_SO_FULFILLED;
                break;

            case EXPIRED:
            case ESTIMATE:
                errorCode = ERROR_SO_ENTERED;
                break;
        }

        return errorCode;
    }

    public void cancelSo() {
        // Failure shows the server's message in a dialog; success copies only the returned status
        // onto this order.
        EVEvent request = eveManager.createRequest(MethodConst.CANCEL_SO);
        request.addRawObject(KeyConst.SO_NEW, this);
        EVEvent response = eveManager.sendAndWait(request);

        if (response.getMessageType() == 201) {
            UtilGui.showMessageDialog(response.getErrorMessage());
        } else {
            SO so = (SO) response.getRawObject(KeyConst.SO_NEW, SO.class);
            soFpo.setStatusId(so.soFpo.getStatusId());
        }
    }

    public int getSoItemCount() {
        return soItems.size();
    }

    public AddressFpo getBillTo() {
        return addressBillTo;
    }

    // The bill-to address is flattened into soFpo's fields. A missing state or country is stored
    // as id 0, and the address itself must be non-null because its fields are read at once.
    public void setBillTo(AddressFpo addressBillTo) {
        this.addressBillTo = addressBillTo;
        soFpo.setBillToName(addressBillTo.getAttn());
        soFpo.setBillToAddress(addressBillTo.getStreet());
        soFpo.setBillToCity(addressBillTo.getCity());
        if (addressBillTo.getState() != null)
            soFpo.setBillToStateId(addressBillTo.getState().getId());
        else
            soFpo.setBillToStateId(0);
        soFpo.setBillToZip(addressBillTo.getZip());
        if (addressBillTo.getCountry() != null)
            soFpo.setBillToCountryId(addressBillTo.getCountry().getId());
        else
            soFpo.setBillToCountryId(0);
    }

    public AddressFpo getShipTo() {
        return addressShipTo;
    }

    // Same as setBillTo, but it also copies the residential flag.
    public void setShipTo(AddressFpo addressShipTo) {
        this.addressShipTo = addressShipTo;
        soFpo.setShipToName(addressShipTo.getAttn());
        soFpo.setShipToAddress(addressShipTo.getStreet());
        soFpo.setShipToCity(addressShipTo.getCity());
        if (addressShipTo.getState() != null)
            soFpo.setShipToStateId(addressShipTo.getState().getId());
        else
            soFpo.setShipToStateId(0);
        soFpo.setShipToZip(addressShipTo.getZip());
        if (addressShipTo.getCountry() != null)
            soFpo.setShipToCountryId(addressShipTo.getCountry().getId());
        else
            soFpo.setShipToCountryId(0);
        soFpo.setShipToResidential(addressShipTo.isResidential());
    }

    public String getRevisionString() {
        // Gives the formatted last-modified date followed by " Rev: " and the revision number.
        return Util.format(soFpo.getDateLastModified()) + " Rev: " + soFpo.getRevisionNum();
    }

    public List<SOItem> getDeletedSOItems() {
        return deletedSOItems;
    }

    public QuickListItemFpo getQuickListItem(QLInsertItemsRow row) {
        // The row's id is used as a 1-based line number. Only SALE lines produce a quick-list
        // item; other lines return null.
        SOItem soItem = getItem(row.getID());

        if (SOItemTypeConst.SALE == SOItemTypeConst.getConstant(soItem.getSalesOrderItemFpo().getTypeId())) {
            QuickListItemFpo qli = new QuickListItemFpo();
            qli.setQuantity(row.getItemQuantity());
            qli.setProductId(soItem.getSalesOrderItemFpo().getProductId());

            return qli;
        }

        return null;
    }

    // only sale items can become quick list items,
    // not notes, subtotals, discounts, etc
    public List<QLInsertItemsRow> possibleQuickListItems(int selectedLineItem) {
        // One row per SALE line in line order, with the row id set to the line number. Only the
        // row matching selectedLineItem starts out included.
        List<QLInsertItemsRow> rv = new ArrayList<QLInsertItemsRow>();

        for (SOItem soItem : soItems) {
            if (SOItemTypeConst.SALE != soItem.getType()) continue;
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

        return rv;
    }

    // A single pass prices derived lines from the lines above them. Running block sums are kept
    // home/currency and with/without tax, and each subtotal line closes a block and resets them.
    // The flags describe the block so far: allDiscounts (only discounts), allTaxRates (only
    // non-zero tax lines) and allTaxAndDiscounts (only those two kinds).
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
            // prevSoItem is taken before the null check, so after a null entry the next line sees
            // a null previous line.
            prevSoItem = soItem;
            soItem = soItems.get(i);
            if (soItem == null) {
                FBLogger.error("soItem was NULL.  We never expected this.  Fix it.");
                continue;
            }

            // is SUBTOTAL?
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId()) {
                // The same block flags drive four subtotal lists. Each call returns the list to
                // use next, which may be a fresh one, so the results must be reassigned. The
                // currency calls store mcTotalPrice and the home calls totalPrice.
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
                    // Derived lines are priced before their amounts are added to the running sums
                    // below, so the block sums include their new values.
                    recalculateDiscountPercentage(allDiscounts, soItem, prevSoItem, subtotalsWithoutTax, subtotalsWithoutTaxMc, i);
                // is ASSOC_PRICE?
                } else if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.ASSOC_PRICE.getId()) {
                    recalculateAssociatedPrice(soItem, i);
                // is TAX?
                } else if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId()) {
                    recalculateTax(allDiscounts, allTaxAndDiscounts, soItem, prevSoItem, i);
                } else if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && UtilCurrency.isMultiCurrency()) {
                    // Fixed discounts in multi-currency mode get their currency total rebuilt only
                    // when the rate is positive and the unit price is non-zero.
                    if (soFpo.getCurrencyRate().greaterThan(Quantity.ZERO) && soItem.getSalesOrderItemFpo().getUnitPrice() != null && !soItem.getSalesOrderItemFpo().getUnitPrice().isZero()) {
                        soItem.getSalesOrderItemFpo().setMcTotalPrice(soItem.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(),soFpo.getCurrencyRate()));
                    }
                }
                // The second argument is true outside the US setting.
                subtotalWithoutTax = subtotalWithoutTax.add(soItem.getTotalPrice(false, !PropertyUtil.isUs()));
                subtotalWithoutTaxMc = subtotalWithoutTaxMc.add(soItem.getCurrencyTotalPrice(false, soFpo.getCurrencyRate()));
                subtotal = subtotal.add(soItem.getTotalPrice(soFpo.isTotalIncludesTax(), !PropertyUtil.isUs()));
                subtotalMC = subtotalMC.add(soItem.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(), soFpo.getCurrencyRate()));
                // Only discounts at the very start of a block, before any other line, make up the
                // continuous discount amount that recalculateSubtotal sets apart.
                if (!isDiscount(soItem)) {
                    allDiscounts = false;
                } else if (allDiscounts) {
                    continuousDiscountAmount = recalculateContinuousDiscount(soItem, continuousDiscountAmount, false);
                    continuousDiscountAmountMC = recalculateContinuousDiscount(soItem, continuousDiscountAmountMC, true);
                }

                // One non-tax line or zero-percentage tax line is enough to make allTaxRates false
                // for the rest of the block.
                if ((soItem.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.TAX.getId()) ||
                        soItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
                    allTaxRates = false;
                }

                if (!((soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId()) || isDiscount(soItem)) ||
                        (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() &&
                                soItem.getSalesOrderItemFpo().getAdjustPercentage().isZero())) {
                    allTaxAndDiscounts = false;
                }
            }
        }
    }

    /**
     * Based on the current soItem, add upto the total with its value and return it for the
     * next iteration.
     *
     * @param soItem
     * @param continuousDiscountAmount
     * @return
     */
    protected Money recalculateContinuousDiscount(SOItem soItem, Money continuousDiscountAmount, boolean isMultiCurrency) {
        // In currency mode a stored non-zero mcTotalPrice is used as is; otherwise the home price
        // is divided by the SO rate. Example: -10.00 at rate 0.5 gives -20.00.
        if (isMultiCurrency) {
            if (!soItem.getSalesOrderItemFpo().getMcTotalPrice().equals(Money.ZERO)) {
                return continuousDiscountAmount.add(soItem.getSalesOrderItemFpo().getMcTotalPrice());
            }
            return continuousDiscountAmount.add(soItem.getTotalPrice().divide(soFpo.getCurrencyRate()));
        }
        return continuousDiscountAmount.add(soItem.getTotalPrice());
    }

    private void recalculateTax(boolean allDiscounts, boolean allTaxAndDiscounts, SOItem soItem, SOItem prevSoItem, int i) {
        // A zero-percentage tax line keeps whatever price it already has. Only percentage tax
        // lines are derived here.
        if (soItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
            return;
        }

        // A previous line that is not taxable and not a tax or subtotal line, or no previous line
        // at all, zeroes the tax line (else branch at the end).
        if (prevSoItem != null && (prevSoItem.getSalesOrderItemFpo().isTaxableFlag() || prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() || isSubtotal(prevSoItem))) {
            if (prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() || prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                // A tax line right after a discount is zeroed when the block also holds
                // non-discount lines.
                if (!allDiscounts) {
                    soItem.setUnitPrice(Money.ZERO);
                    soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
                    return;
                }
            }
            // basically the same as for Discount Percent without subtrack
            if (isSubtotal(prevSoItem)) {
                SOItem prevPrevSOItem = null;
                if (i > 1)
                    prevPrevSOItem = soItems.get(i - 2);
                // if only discounts btw. subtotal and tax: this amount of item is taxable (comp. disc %)
                if (i > 1 && (isSubtotal(prevPrevSOItem) || (allTaxAndDiscounts && (!isTax(prevPrevSOItem) || isDiscount(prevPrevSOItem))))) {
                    List<SOItem> soItemList = new ArrayList<SOItem>();
                    for (int j = 0; j < i; j++) {
                        SOItem soItem2 = soItems.get(j);
                        soItemList.add(soItem2);
                    }

                    Money taxLineAmount = calcTax(soItemList, soItem.getSalesOrderItemFpo().getAdjustPercentage());
                    soItem.setUnitPrice(taxLineAmount);
                    soItem.getSalesOrderItemFpo().setTotalPrice(taxLineAmount);
                } else if (i > 1) {
                    List<SOItem> soItemList = new ArrayList<SOItem>();
                    for (int j = i - 2; j >= 0; j--) {
                        SOItem soItem2 = soItems.get(j);
                        if (isSubtotal(soItem2))
                            break;
                        soItemList.addFirst(soItem2);
                    }

                    Money taxLineAmount = calcTax(soItemList, soItem.getSalesOrderItemFpo().getAdjustPercentage());
                    soItem.setUnitPrice(taxLineAmount);
                    soItem.getSalesOrderItemFpo().setTotalPrice(taxLineAmount);
                    return;
                }
            } else {
                // if we only discounts: comp. last block amount and don't subtrack
                if (allDiscounts) {
                    boolean foundFirstSubtotal = false;
                    List<SOItem> soItemList = new ArrayList<SOItem>();
                    for (int j = i - 1; j >= 0; j--) {
                        SOItem soItem2 = soItems.get(j);
                        if (isSubtotal(soItem2) && !foundFirstSubtotal) {
                            // wehn tax comes directly after the first subtotal
                            // we need to take all soItems into the calculation
                            if (j > 0 && isSubtotal(soItems.get(j - 1))) {
                                soItemList = soItems;
                                break;
                            }
                            soItemList.addFirst(soItem2);
                            foundFirstSubtotal = true;
                        } else if (isSubtotal(soItem2)) {
                            break;
                        } else {
                            soItemList.addFirst(soItem2);
                        }
                    }

                    // tax based on entire discount list
                    Money taxLineAmount = calcTax(soItemList, soItem.getSalesOrderItemFpo().getAdjustPercentage());
                    soItem.setUnitPrice(taxLineAmount);
                    soItem.getSalesOrderItemFpo().setTotalPrice(taxLineAmount);
                    return;
                }
                // When the previous line is a tax line at zero percent, the nearest line above
                // that is not a tax or discount decides. If it is taxable, the tax is the previous
                // tax line's price times this percentage; otherwise it is zero.
                if (prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() || prevSoItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId()) {
                    if (prevSoItem.getSalesOrderItemFpo().getAdjustPercentage().isZero()) {
                        soItem.setUnitPrice(Money.ZERO);
                        soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);

                        boolean resetPrice = true;
                        for (int j = i - 2; j >= 0; j--) {
                            SOItem itemInside = soItems.get(j);
                            if (itemInside.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() ||
                                    itemInside.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() ||
                                    itemInside.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                                continue;
                            }
                            if (itemInside.getSalesOrderItemFpo().isTaxableFlag()) {
                                Money taxAmount = prevSoItem.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
                                soItem.setUnitPrice(taxAmount);
                                soItem.getSalesOrderItemFpo().setTotalPrice(taxAmount);
                                resetPrice = false;
                            } else {
                                resetPrice = !itemInside.getSalesOrderItemFpo().isTaxableFlag();
                            }
                            break;
                        }
                        if (resetPrice) {
                            soItem.setUnitPrice(Money.ZERO);
                            soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
                        }

                        return;
                    } else {
                        // Otherwise the run of non-zero tax lines is skipped, so stacked taxes
                        // share one base. Example: a 100.00 taxable item, then 5% giving 5.00,
                        // then 2% giving 2.00, computed on 100.00 and not on 105.00.
                        SOItem itemToUse = null;
                        for (int j = i - 2; j >= 0; j--) {
                            itemToUse = soItems.get(j);
                            if (!(itemToUse.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId() &&
                                    !itemToUse.getSalesOrderItemFpo().getAdjustPercentage().isZero())) {
                                break;
                            }
                        }

                        if (itemToUse != null && ((itemToUse.getSalesOrderItemFpo().isTaxableFlag() ||
                                itemToUse.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId()) &&
                                (itemToUse.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.SUBTOTAL.getId() &&
                                        itemToUse.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.DISCOUNT_AMOUNT.getId() &&
                                        itemToUse.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()))) {
                            Money taxAmount = itemToUse.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
                            soItem.setUnitPrice(taxAmount);
                            soItem.getSalesOrderItemFpo().setTotalPrice(taxAmount);
                        } else {
                            soItem.setUnitPrice(Money.ZERO);
                            soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
                        }
                        return;
                    }

                }
                // take prev. soItem for tax calculation
                Money taxAmount = prevSoItem.getTotalPrice().multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
                soItem.setUnitPrice(taxAmount);
                soItem.getSalesOrderItemFpo().setTotalPrice(taxAmount);
            }
        } else {
            soItem.setUnitPrice(Money.ZERO);
            soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
            return;
        }
    }

    private void recalculateAssociatedPrice(SOItem soItem, int i) {
        // Locked lines keep their price. With a positive rate and a non-zero unit price in
        // multi-currency mode, only the currency total is updated from the looked-up home amount.
        // Otherwise the unit and total prices are both set.
        if (soItem.getSalesOrderItemFpo().isPriceLocked())
            return;

        Money assocPrice = calcAssocPriceTotal(i);
        if ( UtilCurrency.isMultiCurrency() &&
                soFpo.getCurrencyRate().greaterThan(Quantity.ZERO) &&
                soItem.getSalesOrderItemFpo().getUnitPrice() != null &&
                !soItem.getSalesOrderItemFpo().getUnitPrice().isZero()) {

            soItem.getSalesOrderItemFpo().setMcTotalPrice(UtilCurrency.convertFromHomeCurrency(assocPrice, soFpo.getCurrencyRate()));
        } else {
            soItem.setUnitPrice(assocPrice);
            soItem.getSalesOrderItemFpo().setTotalPrice(assocPrice);
        }
    }

    // A first-line percentage discount is zero. With non-discount lines in the block, or no
    // subtotal yet, the base is the nearest line above that is not a percentage discount or
    // non-zero tax. Example: unit 20.00 with no adjustment, quantity 3, 10% gives -6.00. A block
    // of only discounts uses the last subtotal instead: 150.00 at 10% gives -15.00.
    protected void recalculateDiscountPercentage(boolean allDiscounts, SOItem soItem, SOItem prevSoItem, List<Money> subtotalsWithoutTax, List<Money> subtotalsWithoutTaxMc, int i) {
        Money discount;
        Money discountMc;
        if (prevSoItem == null) {
            soItem.getSalesOrderItemFpo().setMcTotalPrice(Money.ZERO);
            soItem.setUnitPrice(Money.ZERO);
            soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
            return; // no previous we are taking 0 amount
        }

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

            // If the walk back reaches the top through adjustment lines only, there is no base and
            // the discount is zero.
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
            Money prevSubtotalAmount = subtotalsWithoutTax.getLast();
            Money prevSubtotalAmountMc = subtotalsWithoutTaxMc.getLast();
            discount = prevSubtotalAmount.multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
            discountMc = prevSubtotalAmountMc.multiply(soItem.getSalesOrderItemFpo().getAdjustPercentage());
        }
        // Discounts are always stored negative, in both currencies, whatever the sign of the base.
        discount = discount.negate();
        discountMc = discountMc.negate();

        soItem.getSalesOrderItemFpo().setMcTotalPrice(discountMc);
        soItem.setUnitPrice(discount);
        soItem.getSalesOrderItemFpo().setTotalPrice(discount);
    }

    // this is the subtotal
    private List<Money> recalculateSubtotal(Money subtotal, boolean allDiscounts, boolean allTaxRates, boolean allTaxAndDiscounts, boolean hasBeenASubtotalBefore, SOItem soItem, SOItem prevSoItem, List<Money> subtotals, Money continuousDiscountAmount, boolean isMultiCurrency) {
        // There are three cases. A subtotal right after a subtotal sums every remembered subtotal
        // and restarts the list. A block of only discounts or tax rates pops the last subtotal and
        // adds the block: 100 then -10 gives 90. Otherwise the block stands alone, with its
        // leading discounts set apart once a subtotal came before: -5 then 50 gives 50, pushing -5
        // and then 50.
        if (isSubtotal(prevSoItem)) {
            for (Money subtotalItem : subtotals) {
                subtotal = subtotal.add(subtotalItem);
            }
            if (isMultiCurrency) {
                soItem.getSalesOrderItemFpo().setMcTotalPrice(subtotal);
            } else {
                soItem.getSalesOrderItemFpo().setTotalPrice(subtotal);
            }

            subtotals = new ArrayList<Money>();

        } else if ((allDiscounts || allTaxRates || allTaxAndDiscounts) && subtotals.size() > 0) {
            Money prevSubtotalAmount = subtotals.removeLast();
            subtotal = subtotal.add(prevSubtotalAmount);
            if (isMultiCurrency) {
                soItem.getSalesOrderItemFpo().setMcTotalPrice(subtotal);
            } else {
                soItem.getSalesOrderItemFpo().setTotalPrice(subtotal);
            }

        } else {
            if (hasBeenASubtotalBefore) {
                subtotal = subtotal.subtract(continuousDiscountAmount);
                subtotals.add(continuousDiscountAmount);
            }
            if (isMultiCurrency) {
                soItem.getSalesOrderItemFpo().setMcTotalPrice(subtotal);
            } else {
                soItem.getSalesOrderItemFpo().setTotalPrice(subtotal);
            }

        }
        // Each subtotal pushes its own value, so the next block or a following subtotal can build
        // on it.
        if (isMultiCurrency) {
            subtotals.add(soItem.getSalesOrderItemFpo().getMcTotalPrice());
        } else {
            subtotals.add(soItem.getTotalPrice());
        }

        return subtotals;
    }

    /**
     * Iterates over the soItems backwards until an associated price line of the
     * same associated price type is found or we have no more items to search.
     * For every product item we collect product id, associated price type,
     * product UOM, item UOM and quantity, and the total associated price
     * of that list is returned.
     *
     * @param soItemIndex
     * @return
     */

    protected Money calcAssocPriceTotal(int soItemIndex) {
        // Index 0 has nothing above it and returns zero. The backward scan stops only at an
        // associated-price line with the same description; ones with other descriptions are passed
        // over. Example: [P1, ASSOC X, P2, P3, ASSOC X] at index 4 collects P3 and P2.
        Money subtotal = new Money(0L);

        if (soItemIndex <= 0) {
            return subtotal;
        }

        SOItem soItemAssocPrice = soItems.get(soItemIndex);
        String assocPriceTypeName = soItemAssocPrice.getSalesOrderItemFpo().getDescription();
        ArrayList<Object[]> soItemsWithAssocPrice = new ArrayList<Object[]>();
        for (int i = soItemIndex - 1; i >= 0; i--) {
            SOItem soItem = soItems.get(i);
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.ASSOC_PRICE.getId()) {
                if (soItem.getSalesOrderItemFpo().getDescription().equals(assocPriceTypeName)) {
                    break;
                }
            } else {
                ProductFpo productFpo = soItem.getProductFpo();
                if (productFpo != null) {
                    // Each entry holds product id, the associated-price description, product UOM,
                    // line UOM and quantity to fulfill, in that order, for the pricing lookup.
                    Object[] productInfo = new Object[] {
                            productFpo.getId(),
                            soItemAssocPrice.getSalesOrderItemFpo().getDescription(),
                            productFpo.getUomId(),
                            soItem.getSalesOrderItemFpo().getUomId(),
                            soItem.getSalesOrderItemFpo().getQtyToFulfill()
                    };
                    soItemsWithAssocPrice.add(productInfo);
                }
            }
        }

        if (eveManager != null) {
            try {
                EVEvent request = eveManager.createRequest(MethodConst.GET_ASSOC_PRICE_BY_LIST);
                request.addRawObject("assocPriceList", soItemsWithAssocPrice);
                EVEvent response = eveManager.sendAndWait(request);

                // With a manager, a missing response, a message type other than 102, or an
                // ExceptionMainFree gives zero. A successful response without an assocPrice key
                // also gives zero, from the starting value.
                if (response == null || response.getMessageType() != 102) {
                    return Money.ZERO;
                } else {
                    if (response.contains("assocPrice"))
                        subtotal = response.getMoney("assocPrice");
                }

            } catch (ExceptionMainFree ignore) {
                return Money.ZERO;
            }
        } else if (eveModule != null) {
            LogicPricing logicPricing = (LogicPricing) eveModule.getInstance(LogicPricing.class);
            subtotal = logicPricing.getAssocPriceByList(soItemsWithAssocPrice);
        } else {
            return Money.ZERO;
        }

        return subtotal;
    }

    // These checks return false for null, so they are safe with the null prevSoItem seen on the
    // first line.
    private boolean isDiscount(SOItem soItem) {
        return soItem != null && (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId());
    }

    private boolean isTax(SOItem soItem) {
        return soItem != null && soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.TAX.getId();
    }

    private boolean isSubtotal(SOItem soItem) {
        return soItem != null && soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only unitPrice changes refresh the totals. The flag is static, so it blocks nested
        // refreshes from every SO in the JVM while one runs; recalculation sets unit prices on
        // derived lines and would otherwise re-enter here.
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
     * Without an EVEManager only the customer id is set; the customer FPO
     * is then lazy loaded through getCustomerFpo().
     *
     * @param customerId
     */
    public void setCustomerId(int customerId) {
        if (eveManager != null) {
            // With a manager this loads the customer from the server and reprices lines
            // (updateLineItems true).
            setCustomerId(customerId, true);
        } else {
            soFpo.setCustomerId(customerId);
        }
    }

    // Loads once and caches the result. With a manager it never returns null, falling back to an
    // empty CustomerFpo when the id is not positive or the response is an exception. Without a
    // manager it can return null.
    public CustomerFpo getCustomerFpo() {
        if (customerFpo == null) {
            if (eveManager != null) {
                if (soFpo.getCustomerId() > 0) {
                    EVEvent event = eveManager.createRequest(MethodConst.GET_CUSTOMER_DETAILS);
                    event.add("customer ID", soFpo.getCustomerId());

                    EVEvent response = eveManager.sendAndWait(event);

                    if (!response.isMessageException()) {
                        customerFpo = (CustomerFpo) response.getRawObject("customer", CustomerFpo.class);
                    }
                }

                if (customerFpo == null) {
                    customerFpo = new CustomerFpo();
                }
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

    public void setCustomerId(int customerId, boolean updateLineItems) {
        // Ids of 0 or less store 0 and return early, leaving customer, addresses and tax
        // untouched.
        if (customerId <= 0) {
            soFpo.setCustomerId(0);
            return;
        }

        // get customer details from server
        EVEvent event = eveManager.createRequest(MethodConst.GET_CUSTOMER_DETAILS);
        event.add("customer ID", customerId);
        EVEvent response = eveManager.sendAndWait(event);

        // The customer and their address list come back in one GET_CUSTOMER_DETAILS response.
        customerFpo = (CustomerFpo) response.getRawObject("customer", CustomerFpo.class);
        List<AddressFpo> customerAddressList = response.getRawList(KeyConst.ADDRESS, AddressFpo.class);

        setCustomerId(customerFpo, updateLineItems, customerAddressList);
    }

    public void setCustomerId(CustomerFpo customerFpo, boolean updateLineItems, List<AddressFpo> customerAddressList) {
        // This path always clears isAvalaraIntegrated.
        setCustomerId(customerFpo, updateLineItems,false, customerAddressList);
    }

        /**
         * @param customerFpo
         * @param updateLineItems
         * @param isAvalaraIntegrated
         * @param customerAddressList
         */
    public void setCustomerId(CustomerFpo customerFpo, boolean updateLineItems, boolean isAvalaraIntegrated, List<AddressFpo> customerAddressList) {
        // Applies a customer to the order in a fixed order: currency, carrier, service, priority,
        // addresses with email and phone, contact, print/email flags, tax rate, then customer part
        // numbers and line repricing. The line updates run last so they see the new tax rate.
        this.isAvalaraIntegrated = isAvalaraIntegrated;
        soFpo.setCustomerId(customerFpo.getId());

        if (PropertyUtil.isMultiCurrency() && customerFpo.getCurrencyId() > 0) {
            soFpo.setCurrencyId(customerFpo.getCurrencyId());
            if (customerFpo.getCurrencyRate().greaterThan(Quantity.ZERO)) { //Get a greater than zero rate, so set that
                soFpo.setCurrencyRate(customerFpo.getCurrencyRate());
            } else { //Get zero or negative rate, so get the value from the currency master instead
                CurrencyFpo currency = (CurrencyFpo)CacheListType.CURRENCY.getFbData(customerFpo.getCurrencyId());
                soFpo.setCurrencyRate(currency.getRate());
            }
        } else { //so that when a non-multi-currency Customer is inserted into the Record, it resets both Currency Id and Rate
            soFpo.setCurrencyId(0);
            soFpo.setCurrencyRate(Quantity.ONE);
        }
        this.customerFpo = customerFpo;
        if (customerFpo.getDefaultCarrierId() > 0) soFpo.setCarrierId(customerFpo.getDefaultCarrierId());
        else initCarrier();

        // Values below -1 are raised to -1.
        soFpo.setCarrierServiceId(Math.max(customerFpo.getCarrierServiceId(), -1));
        if (customerFpo.getDefaultPriorityId() > 0) soFpo.setPriorityId(customerFpo.getDefaultPriorityId());

        // update the address based on what this Customer provides
        AddressFpo billAddress;
        AddressFpo shipAddress;
        // Addresses, email and phone change only when the customer has addresses; otherwise the SO
        // keeps its current ones. The chosen addresses are cloned before their type is set, so
        // editing the order does not alter the customer's list.
        if (!Util.isEmpty(customerAddressList)) {
            AddressFpo billAddress1 = UtilAddress.getDefaultAddressesByType(customerAddressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
            AddressFpo shipAddress1 = UtilAddress.getDefaultAddressesByType(customerAddressList, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
            // email and phone come from the ship-to address first, then from the bill-to address
            AddressInformationFpo emailInfo = UtilAddress.getDefaultAddressInformationByType(shipAddress1.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
            if (emailInfo == null) emailInfo = UtilAddress.getDefaultAddressInformationByType(billAddress1.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
            if (emailInfo != null) soFpo.setEmail(emailInfo.getData());
            else soFpo.setEmail("");
            // -- and now the officePhone
            AddressInformationFpo phoneInfo = UtilAddress.getDefaultAddressInformationByType(shipAddress1.getAddressInformationList(), AddressInformationTypeConst.MAIN);
            if (phoneInfo == null) phoneInfo = UtilAddress.getDefaultAddressInformationByType(billAddress1.getAddressInformationList(), AddressInformationTypeConst.MAIN);
            if (phoneInfo != null) soFpo.setPhone(phoneInfo.getData());
            else soFpo.setPhone("");
            // -- add all these new addresses
            billAddress1 = (AddressFpo) Util.cloneObject(billAddress1);
            billAddress1.setType(AddressTypeConst.BILLING);
            billAddress = billAddress1;
            shipAddress1 = (AddressFpo) Util.cloneObject(shipAddress1);
            shipAddress1.setType(AddressTypeConst.SHIPPING);
            shipAddress = shipAddress1;
            setBillTo(billAddress);
            setShipTo(shipAddress);
        }
        customerName = customerFpo.getName();
        // set contact
        if (!Util.isEmpty(addressShipTo.getAttn())) soFpo.setCustomerContact(addressShipTo.getAttn());
        else soFpo.setCustomerContact(addressBillTo.getAttn());

        soFpo.setToBeEmailed(customerFpo.isToBeEmailed());
        soFpo.setToBePrinted(customerFpo.isToBePrinted());

        setTaxExempt(customerFpo.isTaxExempt());
        boolean trackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean();
        // A real tax rate is chosen when isAvalaraIntegrated is set, when the customer is not
        // exempt and sales-tax tracking is on, or when SO_CHANGE_TAX_EXEMPT_TAX is set. Otherwise
        // rate 1 is used.
        if (isAvalaraIntegrated || !(isTaxExempt() || !trackingSalesTax) ||
                SystemPropertyConst.SO_CHANGE_TAX_EXEMPT_TAX.getBoolean()) {
            // The default rate replaces a US customer rate id below 1, or a non-US customer rate
            // of 1. Any other customer rate is used as is.
            boolean usVersionNeedsDefaultTaxRate = PropertyUtil.isUs() && customerFpo.getTaxRateId() < 1; // US version but no Customer taxRate
            boolean internationalVersionNeedsDefaultTaxRate =
                    !PropertyUtil.isUs() && customerFpo.getTaxRateId() == 1; // international versions with a customer taxRate of None
            if (usVersionNeedsDefaultTaxRate || internationalVersionNeedsDefaultTaxRate) {
                // grab the default tax rate
                setTaxRateId(getDefaultTaxRateId());
            } else { // set to tax rate of Customer
                setTaxRateId(customerFpo.getTaxRateId());
            }
        } else setTaxRateId(1);

        updateCustomerPartNumbers();
        updateItems(updateLineItems);
    }

    public void setAvalaraIntegrated(boolean avalaraIntegrated) {
        isAvalaraIntegrated = avalaraIntegrated;
    }

    protected void updateCustomerPartNumbers() {
        for (SOItem soItem : soItems) {
            // Refreshes each line's customer part number for the current customer, so customerFpo
            // must be non-null.
            soItem.setCustomerPartNum(customerFpo.getId(), soItem.getSalesOrderItemFpo().getProductId());
        }
    }

    private int getDefaultTaxRateId() {
        // Uses the first cached tax rate flagged as default, and 1 when none is.
        TaxRateSearch taxRate = (TaxRateSearch) CacheListType.TAX.getByProperty(TaxRateSearch::isDefaultFlag);
        if (taxRate != null) return taxRate.getId();
        return 1;
    }

    public void setTaxExempt(boolean taxExempt) {
        this.taxExempt = taxExempt;
    }

    public boolean isTaxExempt() {
        return taxExempt;
    }

    /**
     * Instantiates a soLi with the parent SO, doesn't actually
     * add it to this SO.
     *
     * @return
     */
    public SOItem createSoItem() {
        SOItem soItem;
        // Returns null when neither channel is set. The item is given the SO id but is not added
        // to soItems.
        if (eveManager != null) {
            soItem = new SOItem(eveManager, this);
        } else if (eveModule != null) {
            soItem = new SOItem(eveModule, this);
        } else {
            return null;
        }

        soItem.getSalesOrderItemFpo().setSoId(soFpo.getId());
        soItem.setItemTaxRateBySoOrRecord(null);
        // with Avalara every line is taxable, otherwise taxability follows the tax exempt setting
        if (PropertyUtil.isUs()) {
            if (isAvalaraIntegrated) {
                soItem.setTaxableFlag(true);
            } else {
                soItem.setTaxableFlag(!taxExempt);
            }
        }

        // New lines are scheduled for the order's first-ship date and inherit its class.
        soItem.setDateScheduledFulfillment(soFpo.getDateFirstShip());
        soItem.getSalesOrderItemFpo().setQbClassId(soFpo.getQbClassId());

        return soItem;
    }

    public int getDefaultShipTermsId() {
        // Falls back to PREPAID_BILLED when there is no customer or the customer's terms id is not
        // positive.
        if (customerFpo != null) {
            if (customerFpo.getDefaultShipTermsId() > 0) return customerFpo.getDefaultShipTermsId();
        }
        return ShippingTermsConst.PREPAID_BILLED.getId();
    }

    public int getDefaultPaymentTermsId() {
        if (customerFpo != null) {
            if (customerFpo.getDefaultPaymentTermsId() > 0) return customerFpo.getDefaultPaymentTermsId();
        }
        return PaymentTermsModule.getDefaultPaymentTermsID();
    }

    public List<SOItem> getSoItems() {
        // Creates the list if it is missing and returns the live list, not a copy.
        if (soItems == null) soItems = new ArrayList<SOItem>();
        return soItems;
    }

    public void setSoItems(List<SOItem> soItems) {
        this.soItems = soItems;
    }

    public EVEManager getEveManager() {
        return eveManager;
    }

    public void setEveManager(EVEManager eveManager) {
        // Pushes the manager to every line too, because both are transient and lost on
        // deserialization.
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

    public void setSalesmanId(int salesmanId) {
        // The id has to be in the user cache, since name and initials are read from the cached
        // user.
        SysUserFpo user = (SysUserFpo) CacheListType.USER.getFbData(salesmanId);
        soFpo.setSalesman(user.getUserName());
        soFpo.setSalesmanInitials(user.getInitials());
        soFpo.setSalesmanId(user.getId());
    }

    public void setQbClassId(int id) {
        // Any non-positive id, or any id while class tracking is off, becomes 1.
        if (id <= 0 || !SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) id = 1;    // reset to 'none' if tracking is off
        soFpo.setQbClassId(id);
    }

    // Unlike setTaxRateId, this recalculates the home and currency total tax right away.
    public void setTaxRate(float taxRate) {
        soFpo.setTaxRate(taxRate);
        soFpo.setTotalTax(calcTotalTax());
        setMcTotalTax();
    }

    public void setTaxRateId(int taxRateId) {
        // Setting the same id again does nothing. An id missing from the cache stores the name and
        // rate of an empty TaxRateSearch. Totals are not recalculated here.
        if (taxRateId == soFpo.getTaxRateId()) return;

        soFpo.setTaxRateId(taxRateId);
        TaxRateSearch taxRateSearch = (TaxRateSearch) CacheListType.TAX.getFbData(taxRateId);
        if (taxRateSearch == null) taxRateSearch = new TaxRateSearch();
        soFpo.setTaxRateName(taxRateSearch.getName());
        soFpo.setTaxRate(taxRateSearch.getRate());
    }

    public List<PaymentSearch> getSharedPaymentInfo(boolean includePostedPayments) {
        // Searches payments by exact SO number with no record limit. Without posted payments only
        // ENTERED ones are requested. Any message type other than 102 gives an empty list.
        EVEvent event = eveManager.createRequest(MethodConst.SEARCH_PAYMENT_VIEWER);
        event.add(KeyConst.SO_NUM, soFpo.getNum());
        event.add(KeyConst.SO_EXACT, true);
        event.add(KeyConst.RECORD_COUNT, Integer.valueOf(Integer.MAX_VALUE));

        if (!includePostedPayments) {
            event.add(KeyConst.POSTED, PostStatusConst.ENTERED.getId());
        }

        EVEvent response = eveManager.sendAndWait(event);

        if (response.getMessageType() != 102) {
            return new ArrayList();
        }

        return response.getRawList(KeyConst.SEARCH_RESULTS, PaymentSearch.class);
    }

    // Sums the amounts of the entered (unposted) payments only.
    public Money getUnpostedPaymentTotal() {
        Money total = Money.ZERO;

        for (PaymentSearch paymentSearch : getSharedPaymentInfo(false)) {
            total = total.add(paymentSearch.getAmount());
        }
        return total;
    }

    public Money getTotalPaid() {

        Money paid = Money.ZERO;

        // Sums all payments, posted and unposted.
        for (PaymentSearch payment : getSharedPaymentInfo(true)) {
            paid = paid.add(payment.getAmount());
        }

        return paid;
    }

    /**
     * This method returns the entire SO weight in the default company weight
     * UOM, whatever that is.
     *
     * @return
     * @throws FBException if no conversion rule is found for converting from the
     * item weight UOM to the default company weight UOM.
     */
    public Quantity getTotalWeight() throws FBException {
        // Credit returns and lines without a product are skipped. A line sold in a weight UOM
        // contributes its own quantity converted. Other lines contribute product weight × quantity
        // in the product UOM. Example: 2 lb per each and 3 cases of 12 give 72 lb.
        Quantity total = new Quantity(0L);
        Quantity itemQuantity;

        // The target weight UOM comes from SHIP_DEFAULT_WEIGHT_UOM, with LogicShipping's default
        // as the fallback.
        int defaultWeightUomId = SystemPropertyConst.SHIP_DEFAULT_WEIGHT_UOM.getInteger(LogicShipping.getDefaultWeightUomId());

        for (SOItem soItem : soItems) {
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()) continue;

            if (soItem.getProductFpo() == null) continue; // skip notes/subtotals/discounts/etc

            Quantity weight;
            if (soItem.getUom().getType() == UOMTypeConst.WEIGHT) {
                itemQuantity = Quantity.ONE;
                weight = convertWeight(defaultWeightUomId, soItem.getSalesOrderItemFpo().getQtyToFulfill(), soItem.getUom().getUomId());
            } else {
                itemQuantity = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                weight = convertWeight(defaultWeightUomId, soItem.getProductFpo().getWeight(), soItem.getProductFpo().getWeightUomId());
                if (soItem.getUom().getType() != UOMTypeConst.WEIGHT) {
                    if ((soItem.getSalesOrderItemFpo().getUomId() != soItem.getProductFpo().getUomId())) {
                        // Without a manager the conversion is called with an extra true argument.
                        // A failed quantity conversion falls back to the unconverted quantity
                        // rather than throwing.
                        if (eveManager != null) {
                            itemQuantity = UOMUtil.convertQty(itemQuantity, soItem.getSalesOrderItemFpo().getUomId(), soItem.getProductFpo().getUomId());
                        } else {
                            itemQuantity = UOMUtil.convertQty(itemQuantity, soItem.getSalesOrderItemFpo().getUomId(), soItem.getProductFpo().getUomId(), true);
                        }

                        if (itemQuantity == null) itemQuantity = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                    }
                }
            }

            weight = weight.multiply(itemQuantity);
            total = total.add(weight);
        }

        // The total is tagged with the default weight UOM before it is returned.
        total.setUOMID(defaultWeightUomId);
        return total;
    }

    private Quantity convertWeight(int weightUomId, Quantity weight, int fromUomId) throws FBException {
        // A null conversion result turns into FBException naming both UOMs.
        weight = UOMUtil.convertQty(weight, fromUomId, weightUomId, true);

        if (weight == null) {
            throw new FBException("No conversion rule from '" + UOMUtil.getUOMName(fromUomId) +
                    "' into '" + UOMUtil.getUOMName(weightUomId) + "'");
        }

        return weight;
    }

    public boolean isItemsIssuable() {
        // True as soon as any line is not a subtotal, discount, tax or note. Empty orders and
        // adjustment-only orders give false.
        for (SOItem soItem : soItems) {
            switch (soItem.getType()) {
                case SUBTOTAL, DISCOUNT_AMOUNT, DISCOUNT_PERCENTAGE, TAX, NOTE -> {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Method for removing the deleted Po from a SO without messing with the revisions.
     *
     * @param deletedPoNumList
     */
    public void removePoNums(List<String> deletedPoNumList) {
        // Splits on runs of spaces and commas, drops exact, case-sensitive matches, and rejoins
        // with ", ". Example: "100, 200 300" with ["200"] gives "100, 300". An empty field is left
        // as it is.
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

    public CurrencyFpo getCustomerCurrency() {
        // Without a customer name returns null. Otherwise the customer is looked up in the cache
        // and then their currency, so the customer id must be cached.
        if (getCustomerName() == null) return null;
        CustomerSearchImpl customerSearch = (CustomerSearchImpl) CacheListType.CUSTOMER.getFbData(soFpo.getCustomerId());
        return (CurrencyFpo) CacheListType.CURRENCY.getFbData(customerSearch.getCurrencyId());
    }

    public CustomerSearchImpl getCustomer() {
        if (getCustomerName() == null) return null;
        return (CustomerSearchImpl) CacheListType.CUSTOMER.getFbData(soFpo.getCustomerId());
    }

    /**
     * Convenience method for getting the company name from the SO.
     *
     * @return Bill to company name if it exists, else Ship to company name if it
     * exists else customer name.
     */
    public String getCompanyName() {
        // Tries bill-to attention, then ship-to attention, then the customer name.
        if (!StringUtils.isEmpty(getBillTo().getAttn())) return getBillTo().getAttn();
        else if (!StringUtils.isEmpty(getShipTo().getAttn())) return getShipTo().getAttn();
        return getCustomerName();
    }

    public SalesOrderFpo getSoFpo() {
        return soFpo;
    }

    public void setSoFpo(SalesOrderFpo soFpo) {
        // Replaces the header record only; lines, addresses and customer cache are not touched.
        this.soFpo = soFpo;
    }
}
