/*
 * Converts stored records (the Fpo types read from repositories and from CacheListType caches)
 * into the API objects used by callers, and converts parts and products back the other way. It
 * also adds memos to records found by number or name, runs data-export queries as rows of text,
 * and prints or emails reports built with JasperReports. Reports follow one path: load the report,
 * check the user's access, turn each report parameter into a typed value with formatValue, build a
 * JasperPrint, then write a PDF, send it to a printer or email it. The final service triggers the
 * accounting export. The repositories, getEveModule and getAccountingModule all come from
 * ImplController, so every method depends on that base class being wired by Spring.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.general.LogicDataExport;
import com.peldatec.eve.modules.logic.inventory.LogicPartTracking;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.eve.modules.logic.schedulerunner.ScheduleEmailer;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.peldatec.util.UtilDateRange;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.customer.CustomerStatusFpo;
import com.dortevia.fbdata.general.DataExportFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.KitOptionFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.PricingRuleFpo;
import com.dortevia.fbdata.sales.RmaFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.PricingRule;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.User;
import com.dortevia.fbo.Vendor;
import com.dortevia.fbo.VendorPartNumber;
import com.dortevia.fbo.impl.CustomerImpl;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.UserImpl;
import com.dortevia.fbo.impl.VendorImpl;
import com.dortevia.fbo.impl.VendorPartNumberImpl;
import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.fbo.impl.message.request.AddMemoRequest;
import com.dortevia.fbo.impl.orders.PurchaseOrderImpl;
import com.dortevia.fbo.impl.orders.PurchaseOrderItemImpl;
import com.dortevia.fbo.impl.orders.SalesOrderImpl;
import com.dortevia.fbo.impl.orders.TransferOrderImpl;
import com.dortevia.fbo.impl.orders.TransferOrderItemImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.impl.picking.PickImpl;
import com.dortevia.fbo.impl.picking.PickItemImpl;
import com.dortevia.fbo.impl.product.AssociatedProductImpl;
import com.dortevia.fbo.impl.product.KitItemImpl;
import com.dortevia.fbo.impl.product.KitOptionImpl;
import com.dortevia.fbo.impl.product.ProductImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.orders.PurchaseOrder;
import com.dortevia.fbo.orders.PurchaseOrderItem;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.accounts.CustomerStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.reports.ReportParameterPanelTypeConst;
import com.dortevia.sdk.constants.reports.ReportParameterTypeConst;
import com.dortevia.util.DateRange;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.ListItem;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultTreeModel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRClassLoader;
import net.sf.jasperreports.view.JRSaveContributor;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service that holds no per-call state of its own. Every field except the constant is an
 * injected collaborator, so one instance can serve many calls. Most converters build a new API
 * object field by field and only read the Fpo they are given. formatValue and the report methods
 * are the exception: they write into the caller's parameter map and into the report's
 * ReportParameterFpo objects.
 */
@Service
public class DataManager extends ImplController {

    /**
     * Match-all text for report filters. formatValue returns the same "%" literal directly instead
     * of reading this constant, so changing the constant alone changes nothing there.
     */
    private static final String WILDCARD = "%";

    /**
     * Supplies the address logic to callers through the getter and setter below. No method in this
     * class calls it.
     */
    @Autowired
    private LogicAddress logicAddress;
    /**
     * Runs the raw SQL for executeSQLQuery and returns headers plus result rows.
     */
    @Autowired
    private LogicDataExport logicDataExport;
    /**
     * Reads the stored image bytes of a part or product, keyed by table name and record id.
     */
    @Autowired
    private LogicImage logicImage;
    /**
     * Finds reports by module, merges parameters and builds the JasperPrint used by the print and
     * email paths.
     */
    @Autowired
    private LogicReport logicReport;
    /**
     * Answers the data-view and module-access checks made in executeQuery and userHasReportAccess.
     */
    @Autowired
    private LogicUser logicUser;
    /**
     * Supplies the customer group list that formatValue turns into an id list when no group is
     * chosen.
     */
    @Autowired
    private LogicCustomer logicCustomer;
    /**
     * Supplies the location groups that formatValue turns into an id list when no group is chosen.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;
    /**
     * Stores the memos built by addMemo.
     */
    @Autowired
    private LogicMemo logicMemo;
    /**
     * Provides a part's tracking list when getPart is asked for tracking.
     */
    @Autowired
    private LogicPartTracking logicPartTracking;
    /**
     * Turns a stored pricing rule into a PricingRule, using the product tree that getPricingRule
     * builds.
     */
    @Autowired
    private LogicPricing logicPricing;
    /**
     * Builds the product tree that getPricingRule passes to the pricing logic.
     */
    @Autowired
    private LogicProduct logicProduct;
    /**
     * Resolves a customer's QB class id into the full class name shown on the Customer.
     */
    @Autowired
    private LogicQbClass logicQbClass;
    /**
     * Its configuredBefore call runs before every accounting export in exportToQB.
     */
    @Autowired
    private LogicAccounting logicAccounting;
    /**
     * Handed to ScheduleEmailer so the emailed report uses the stored system settings.
     */
    @Autowired
    private LogicSysProperties logicSysProperties;
    /**
     * Computes the current cost of a quantity of a part for getCurrentPartCost.
     */
    @Autowired
    private CostManager costManager;

    /**
     * Loads full Product objects for associated kit items.
     */
    @Autowired
    private ObjectManager objectManager;
    /**
     * Gives the default locations of a part when getPart is asked for them.
     */
    @Autowired
    private InventoryManager inventoryManager;

    public DataManager() {
        super();
    }

    public LogicAddress getLogicAddress() {
        return logicAddress;
    }

    /**
     * Replaces the injected bean, so later calls use whatever is set here.
     */
    public void setLogicAddress(LogicAddress logicAddress) {
        this.logicAddress = logicAddress;
    }

    public LogicUser getLogicUser() {
        return logicUser;
    }
    public LogicDataExport getLogicDataExport() {
        return logicDataExport;
    }

    public LogicImage getLogicImage() {
        return logicImage;
    }

    public LogicReport getLogicReport() {
        return logicReport;
    }

    public CostManager getCostManager () {
        return costManager;
    }
    public ObjectManager getObjectManager() {
        return objectManager;
    }
    /**
     * Used by getAssociatedProduct through its getter, so a replacement set here takes effect on
     * the next call.
     */
    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }
    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }
    /**
     * getPart reads this through getInventoryManager, so a replacement takes effect on the next
     * part conversion.
     */
    public void setInventoryManager(InventoryManager inventoryManager) {
        this.inventoryManager = inventoryManager;
    }

    /**
     * Replaces the memo logic that addMemo writes through.
     */
    public void setLogicMemo(LogicMemo logicMemo) {
        this.logicMemo = logicMemo;
    }

    /**
     * Copies a stored location into a new LocationImpl field by field. The parent id and group id
     * are copied as plain ids and are not resolved into objects.
     */
    public Location getLocation(LocationFpo locationFpo) {
        Location ret = new LocationImpl();
        ret.setLocationID(locationFpo.getId());
        ret.setLocationGroupID(locationFpo.getLocationGroupId());
        ret.setName(locationFpo.getName());
        ret.setDescription(locationFpo.getDescription());
        ret.setDefault(locationFpo.isDefaultFlag());
        ret.setParentID(locationFpo.getParentId());
        ret.setPickable(locationFpo.isPickable());
        ret.setCountedAsAvailable(locationFpo.isCountedAsAvailable());
        ret.setReceivable(locationFpo.isReceivable());
        ret.setSortOrder(locationFpo.getSortOrder());
        ret.setActive(locationFpo.isActiveFlag());
        ret.setTypeID(locationFpo.getTypeId());
        return ret;
    }

    /**
     * Builds a Tag from its stored form. A null input still gives a usable tag: it has an empty
     * LocationImpl, the CHILD type and no ids. Tags of the LOCATION type get no part data. Any
     * other tag has its part number, id and tracking flag taken from the part cache. The work
     * order number and id are looked up only when the tag points at a work order item (an id above
     * zero).
     */
    public Tag getTag(TagFpo tagFpo) {
        Tag tag = new TagImpl();
        // Set before the null check so even the empty tag returned for a null input has a non-null
        // location.
        tag.setLocation(new LocationImpl());
        tag.setType(TagTypeConst.CHILD);
        if (tagFpo == null) {
            return tag;
        }
        tag.setTagID(tagFpo.getLongId());
        tag.setNum(tagFpo.getNum());
        tag.setSerializedFlag(tagFpo.isSerializedFlag());
        tag.setQuantity(tagFpo.getQty());
        tag.setQuantityCommitted(tagFpo.getQtyCommitted());
        tag.setTypeID(tagFpo.getTypeId());
        tag.setDateCreated(tagFpo.getDateCreated());
        tag.setDateLastModified(tagFpo.getDateLastModified());
        tag.setDateLastCycleCount(tagFpo.getDateLastCycleCount());
        // Location tags hold no part, so the part cache lookup is skipped for them.
        if (tagFpo.getTypeId() != TagTypeConst.LOCATION.getId()) {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(tagFpo.getPartId());
            tag.setPartNumber(partSearch.getNumber());
            tag.setPartID(partSearch.getId());
            tag.setTrackingFlag(partSearch.hasTracking());
        }
        tag.setWOItemID(tagFpo.getWoItemId());
        // An id of zero or below means no work order item, and the repository is not queried.
        if (tagFpo.getWoItemId() > 0) {
            WorkOrderFpo woFPO = getWorkOrderRepository().findByWoItemId(tagFpo.getWoItemId());
            tag.setWONum(woFPO.getNum());
            tag.setWOID(woFPO.getId());
        }
        return tag;
    }

    /**
     * Wraps a kit item row as an associated product. The referenced Product is loaded through the
     * object manager with its second argument false. Any FbiException from that load propagates to
     * the caller.
     */
    public AssociatedProduct getAssociatedProduct(KitItemFpo kitItemFpo) throws FbiException {
        AssociatedProduct aProduct = new AssociatedProductImpl();
        aProduct.setID(kitItemFpo.getId());
        aProduct.setParentProductID(kitItemFpo.getKitProductId());
        Product product = getObjectManager().getProduct(kitItemFpo.getProductId(), false);
        aProduct.setProduct(product);
        aProduct.setNote(kitItemFpo.getNote());
        aProduct.setDateCreated(kitItemFpo.getDateCreated());
        aProduct.setDateModified(kitItemFpo.getDateLastModified());
        return aProduct;
    }

    /**
     * Copies a kit item row into a KitItem. The stored numeric ids for item type, SO item type and
     * kit type are turned into constants or names through the matching Const lookups.
     */
    public KitItem getKitItem(KitItemFpo kitItemFpo) {
        KitItem kitItem = new KitItemImpl();
        kitItem.setID(kitItemFpo.getId());
        kitItem.setDescription(kitItemFpo.getDescription());
        kitItem.setKitItemType(KitItemTypeConst.getConstant(kitItemFpo.getKitItemTypeId()));
        kitItem.setParentProductID(kitItemFpo.getKitProductId());
        kitItem.setQtyDefault(kitItemFpo.getDefaultQty());
        kitItem.setQtyMin(kitItemFpo.getMinQty());
        kitItem.setQtyMax(kitItemFpo.getMaxQty());
        kitItem.setQtyPriceAdjustment(kitItemFpo.getQtyPriceAdjustment());
        kitItem.setSortOrder(kitItemFpo.getSortOrder());
        kitItem.setNote(kitItemFpo.getNote());
        kitItem.setSOItemType(SOItemTypeConst.getName(kitItemFpo.getSoItemTypeId()));
        kitItem.setKitType(KitTypeConst.getConstant(kitItemFpo.getKitTypeId()));
        kitItem.setDateCreated(kitItemFpo.getDateCreated());
        kitItem.setDateModified(kitItemFpo.getDateLastModified());
        return kitItem;
    }

    /**
     * Loads a part by id and converts it with vendor part numbers, tracking and default locations,
     * but without its image. An id with no matching row raises FbiException with the UNKNOWN
     * message instead of returning null.
     */
    public Part getPart(int id) throws FbiException {
        PartFpo partFpo = getPartRepository().findById(id);
        if (partFpo != null) {
            return getPart(partFpo, false);
        } else {
            throw new FbiException(FbiMessage.UNKNOWN);
        }
    }

    /**
     * Copies only the id, user name, first and last names and initials. Other columns of the user
     * row do not reach the returned User.
     */
    public User getUser(SysUserFpo userFPO) {
        User user = new UserImpl();
        user.setID(userFPO.getId());
        user.setUserName(userFPO.getUserName());
        user.setFirstName(userFPO.getFirstName());
        user.setLastName(userFPO.getLastName());
        user.setInitials(userFPO.getInitials());
        return user;
    }

    /**
     * Returns the stored row itself, unconverted. The same holds for the ship-terms and tax-rate
     * lookups below.
     */
    public PaymentTermsFpo getPaymentTerms(int id) {
        return getPaymentTermsRepository().findById(id);
    }

    public ShipTermFpo getShipTerms(int id) {
        return getShipTermRepository().findById(id);
    }
    public TaxRateFpo getTaxRate(int id) {
        return getTaxRateRepository().findById(id);
    }

    /**
     * Copies a kit option row into a KitOption. Only ids, the default flag, the price adjustment
     * and the dates are carried over.
     */
    public KitOption getKitOption(KitOptionFpo kitOptionFpo) {
        KitOption kitOption = new KitOptionImpl();
        kitOption.setID(kitOptionFpo.getId());
        kitOption.setKitItemID(kitOptionFpo.getKitItemId());
        kitOption.setDefault(kitOptionFpo.isDefaultFlag());
        kitOption.setPriceAdjustment(kitOptionFpo.getPriceAdjustment());
        kitOption.setDateCreated(kitOptionFpo.getDateCreated());
        kitOption.setDateModified(kitOptionFpo.getDateLastModified());
        return kitOption;
    }

    /**
     * Builds a Customer by copying the row and then resolving related ids through caches and
     * repositories: currency, payment terms, carrier service, carrier, ship terms, status, tax
     * rate, salesperson, QB class and full name. The carrier service, default carrier, tax rate
     * and QB class are optional and are left unset when missing or zero. Payment terms, ship
     * terms, salesperson and the cached customer search entry are read without a null check, so
     * those lookups must succeed.
     */
    public Customer getCustomer(CustomerFpo customerFpo) {
        Customer ret = new CustomerImpl();
        ret.setAccount(customerFpo.getAccountId());
        ret.setAccountingID(customerFpo.getAccountingId());
        ret.setAccountingHash(customerFpo.getAccountingHash());
        ret.setActiveFlag(customerFpo.isActiveFlag());
        ret.setCreditLimit(customerFpo.getCreditLimit());
        ret.setCustomerID(customerFpo.getId());
        ret.setParentID(customerFpo.getParentId());
        ret.setDateCreated(customerFpo.getDateCreated());
        ret.setParentID(customerFpo.getParentId());
        ret.setURL(customerFpo.getUrl());
        ret.setTaxExempt(customerFpo.isTaxExempt());
        ret.setDateModified(customerFpo.getDateLastModified());
        ret.setLastChangeUser(customerFpo.getLastChangedUser());
        ret.setName(customerFpo.getName());
        ret.setNumber(customerFpo.getNumber());
        ret.setNote(customerFpo.getNote());
        ret.setTaxExempt(customerFpo.isTaxExempt());
        ret.setTaxExemptNumber(customerFpo.getTaxExemptNumber());

        // Currency fields are filled only when multi-currency is on and the customer has a
        // currency id above zero. Otherwise the Customer keeps its defaults.
        if (UtilCurrency.isMultiCurrency() && customerFpo.getCurrencyId() > 0) {
            CurrencyFpo currency = CacheListType.CURRENCY.getFbData(customerFpo.getCurrencyId());
            ret.setCurrencyName(currency.getName());
            ret.setCurrencyCode(currency.getCode());
            ret.setCurrencyId(currency.getId());
            Quantity currencyRate = customerFpo.getCurrencyRate();
            // A stored rate of zero falls back to the currency's own rate. For example, a customer
            // rate of 0 with a currency rate of 1.25 gives 1.25 on the Customer.
            if (currencyRate.isZero()) {
                currencyRate = new Quantity(currency.getRate().doubleValue());
            }
            ret.setCurrencyRate(currencyRate.doubleValue());
        }

        // If reading the job depth fails, the error is logged and conversion continues with the
        // job depth left unset.
        try {
            ret.setJobDepth(customerFpo.getJobDepth());
        } catch (FbiException e) {
            FBLogger.error(e.getMessage(), e);
        }
        PaymentTermsFpo paymentTerms = CacheListType.PAYMENT_TERM.getFbData(customerFpo.getDefaultPaymentTermsId());
        ret.setDefaultPaymentTerms(paymentTerms.getName());
        CarrierServiceFpo carrierService = getCarrierServiceRepository().findById(customerFpo.getCarrierServiceId());
        if (carrierService != null) {
            ret.setCarrierService(carrierService.getName());
        }
        if (customerFpo.getDefaultCarrierId() > 0) {
            CarrierSearch carr = CacheListType.CARRIER.getFbData(customerFpo.getDefaultCarrierId());
            if (carr != null) {
                ret.setDefaultCarrier(carr.getName());
            }
        }
        ShipTermFpo shipTermFpo = getShipTermRepository().findById(customerFpo.getDefaultShipTermsId());
        ret.setDefaultShipTerms(shipTermFpo.getName());
        String customerStatus = CustomerStatusConst.getConstant(customerFpo.getStatusId()).getName();
        ret.setStatus(customerStatus);
        TaxRateFpo taxRate = getTaxRate(customerFpo.getTaxRateId());

        if (taxRate != null) {
            ret.setTaxRate(taxRate.getName());
        }
        SysUserFpo sysUserFPO;
        // A salesman id below 1 also covers zero and negative values.
        if (customerFpo.getDefaultSalesmanId() < 1) {
            // no default salesman set, fall back to user 1
            sysUserFPO = CacheListType.USER.getFbData(1);
        } else {
            sysUserFPO = CacheListType.USER.getFbData(customerFpo.getDefaultSalesmanId());
        }
        ret.setDefaultSalesperson(sysUserFPO.getFirstName() + " " + sysUserFPO.getLastName());

        // The raw stored id is kept here even when the name and user name came from user 1, so a
        // customer with no salesman shows id 0 beside user 1's name.
        ret.setDefaultSalespersonId(customerFpo.getDefaultSalesmanId());
        ret.setDefaultSalespersonUsername(sysUserFPO.getUserName());

        // The QB class name is resolved only for ids above zero.
        if(customerFpo.getQbClassId() > 0) {
            ret.setQuickBooksClassName(logicQbClass.getFullQbClassName(customerFpo.getQbClassId()));
        }
        // The full name comes from the customer cache entry, not from the row, so the cache must
        // hold this customer id.
        CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(customerFpo.getId());
        ret.setFullName(customerSearch.getFullName());
        ret.setCustomFieldMap(customerFpo.getCustomFieldMap());

        return ret;
    }

    /**
     * Copies a vendor row into a Vendor. It resolves currency, payment terms, ship terms and
     * status through repository lookups. Status names come from the customer status table, looked
     * up by the vendor's status id.
     */
    public Vendor getVendor(VendorFpo vendorFpo) {
        Vendor ret = new VendorImpl();
        ret.setAccountID(vendorFpo.getAccountId());
        ret.setAccountingID(vendorFpo.getAccountingId());
        ret.setAccountingHash(vendorFpo.getAccountingHash());
        ret.setActive(vendorFpo.isActiveFlag());
        ret.setCreditLimit(vendorFpo.getCreditLimit());
        ret.setMinOrderAmount(vendorFpo.getMinOrderAmount());
        ret.setDateCreated(vendorFpo.getDateEntered());
        ret.setDateModified(vendorFpo.getDateLastModified());
        ret.setID(vendorFpo.getId());
        ret.setLastChangeUser(vendorFpo.getLastChangedUser());
        ret.setName(vendorFpo.getName());
        ret.setNumber(vendorFpo.getAccountNum());
        ret.setNote(vendorFpo.getNote());
        
        // Unlike getCustomer, the vendor's stored currency rate is copied as it is, with no
        // fallback to the currency's rate when it is zero.
        if (UtilCurrency.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {
            CurrencyFpo currency = getCurrencyRepository().findById(vendorFpo.getCurrencyId());
            ret.setCurrencyName(currency.getName());
            ret.setCurrencyId(currency.getId());
            ret.setCurrencyRate(vendorFpo.getCurrencyRate());
        }

        PaymentTermsFpo rec = getPaymentTerms(vendorFpo.getDefaultPaymentTermsId());
        ret.setDefaultPaymentTerms(rec.getName());
        ShipTermFpo shipTermFpo = getShipTerms(vendorFpo.getDefaultShipTermsId());

        ret.setDefaultShipTerms(shipTermFpo.getName());
        CustomerStatusFpo customerStatusFpo = getCustomerStatusRepository().findById(vendorFpo.getStatusId());
        ret.setStatus(customerStatusFpo.getName());

        return ret;
    }

    /**
     * Shorthand that turns on vendor parts, tracking and default locations, and leaves only the
     * image as a choice.
     */
    public Part getPart(PartFpo partFpo, boolean getImage) throws FbiException {
        return getPart(partFpo, true, true, true, getImage);
    }

    /**
     * Builds a Part from its row. The four flags decide which of the extra lookups run: tracking
     * list, vendor part numbers, default locations and image. Each extra costs a separate query,
     * so callers that list many parts can switch them off. The ABC code is taken as the first
     * character of the stored string, so that string must not be empty.
     */
    public Part getPart(PartFpo partFpo, boolean includeVendorParts, boolean includeTracking,
        boolean includeDefaultLocations, boolean getImage) throws FbiException {

        Part ret = new PartImpl();
        ret.setNum(partFpo.getNum());
        ret.setID(partFpo.getId());
        ret.setConfigurable(partFpo.isConfigurable());
        ret.setPickInUOMofPart(partFpo.isPickInUomOfPart());    
        ret.setActive(partFpo.isActiveFlag());
        ret.setABCCode(partFpo.getAbcCode().charAt(0));
        ret.setDescription(partFpo.getDescription());
        ret.setDetails(partFpo.getDetails());
        ret.setHeight(partFpo.getHeight());
        ret.setWeight(partFpo.getWeight());
        ret.setLength(partFpo.getLen());        
        ret.setPartClassID(partFpo.getPartClassId());
        ret.setStandardCost(partFpo.getStdCost());
        ret.setDefaultProductID(partFpo.getDefaultProductId());
        ret.setDefaultPoItemTypeId(partFpo.getDefaultPoItemTypeId());
        ret.setDefaultOutsourcedReturnItemId(partFpo.getDefaultOutsourcedReturnItemId());
        ret.setCustomFieldMap(partFpo.getCustomFieldMap());

        ret.setTypeID(partFpo.getTypeId());
        ret.setSerializedFlag(partFpo.isSerializedFlag());
        ret.setHasTracking(partFpo.isTrackingFlag());

        // The tracking list is fetched only when it is requested and the part is marked as
        // tracked. Asking for tracking on an untracked part adds nothing.
        if (includeTracking && ret.hasTracking()) {
            ret.setPartTrackingList(logicPartTracking.getPartTracking(ret.getID(), false));
        }

        ret.setUPC(partFpo.getUpc());
        ret.setAlertNote(partFpo.getAlertNote());
        ret.setWeight(partFpo.getWeight());
        ret.setWidth(partFpo.getWidth());

        // Only the vendor's part number string is copied into each VendorPartNumber. Other columns
        // of the vendor part row are not carried over.
        if (includeVendorParts) {
            List<VendorPartFpo> vParts = getVendorPartRepository().findByPartId(partFpo.getId());
            for (VendorPartFpo vendorPartFpo : vParts) {
                VendorPartNumber vpn = new VendorPartNumberImpl();
                vpn.setVendorPartNumber(vendorPartFpo.getVendorPartNumber());
                ret.addVendorPartNumber(vpn);
            }
        }

        if (includeDefaultLocations) {
            ret.setDefaultLocations(getInventoryManager().getJustDefaultLocationListByPart(partFpo.getId()));
        }

        String image = null;
        // When no image is requested, setImage is never called, so the Part keeps its default
        // image. When an image is requested but none is stored, the image is set to null.
        if (getImage) {
            byte[] imageBytes = getLogicImage().getImageData(TableConst.PART.getName(), partFpo.getId());
            if (imageBytes != null) {
                // The bytes are decoded with the platform's default charset into the String form
                // the Part holds.
                image = new String(imageBytes);
            }
            ret.setImage(image);
        }
        return ret;
    }
    
    /**
     * Builds a new PartFpo from a Part for saving. It is the reverse of getPart, but it also
     * copies the UOM, size UOM and weight UOM ids. Vendor parts, tracking, locations and the image
     * are not copied back. The method is static and reads only the Part.
     */
    public static PartFpo getPartFpo(Part part) {
        PartFpo partFpo = new PartFpo();
        partFpo.setNum(part.getNum());
        partFpo.setId(part.getID());
        partFpo.setConfigurable(part.isConfigurable());
        partFpo.setPickInUomOfPart(part.isPickInUOMofPart());
        partFpo.setActiveFlag(part.isActive());
        partFpo.setAbcCode(part.getABCCodeStr());
        partFpo.setDescription(part.getDescription());
        partFpo.setDetails(part.getDetails());
        partFpo.setHeight(part.getHeight());
        partFpo.setLen(part.getLength());
        partFpo.setWidth(part.getWidth());
        partFpo.setSizeUomId(part.getSizeUOMID());
        partFpo.setWeight(part.getWeight());
        partFpo.setWeightUomId(part.getWeightUOMID());
        partFpo.setPartClassId(part.getPartClassID());
        partFpo.setStdCost(part.getStandardCost());
        partFpo.setDefaultProductId(part.getDefaultProductID());
        partFpo.setTypeId(part.getTypeID());
        partFpo.setSerializedFlag(part.isSerialized());
        partFpo.setTrackingFlag(part.hasTracking());
        partFpo.setUpc(part.getUPC());
        partFpo.setAlertNote(part.getAlertNote());
        partFpo.setUomId(part.getUomID());
        partFpo.setDefaultPoItemTypeId(part.getDefaultPoItemTypeId());
        partFpo.setDefaultOutsourcedReturnItemId(part.getDefaultOutsourcedReturnItemId());
        
        partFpo.setCustomFieldMap(part.getCustomFieldMap());
        // The tax id is written only when the part has a tax, so a part without one leaves the
        // PartFpo's default tax id.
        if (part.getTax() != null) {
            partFpo.setTaxId(part.getTax().getID());
        }
        return partFpo;
    }
    
    /**
     * Runs in a new transaction, so the memo is saved or rolled back on its own. The record the
     * memo belongs to is found in one of two ways: by the request's table id and record id, or by
     * the item type together with a number or name that is looked up. When a lookup finds nothing,
     * a DB_UNABLE_TO_FIND error is raised for that kind of record.
     */
    @FbNewTransactional
    public void addMemo(AddMemoRequest request) {

        // A missing memo or empty memo text is rejected before any lookup runs.
        if (request.getMemo() == null || Util.isEmpty(request.getMemo().getMemo())) {
            throw new ExceptionMainFree(CodeObjectConst.MEMO, CodeErrorConst.MISSING_INFORMATION_LISTED, "", "memo");
        }
        // updateMemos takes an array, so the single converted memo is wrapped in an array of one.
        MemoFpo[] memoArray = new MemoFpo[1];
        memoArray[0] = convertMemo(request.getMemo());
        int recordId = request.getRecordId();
        RecordTypeConst recordType = null;
        
        // The table id is used only when positive. If it is zero and no item type matches,
        // recordType stays null and the check after the switch rejects the request.
        if (request.getTableId() > 0) {
            recordType =  RecordTypeConst.getConst(request.getTableId());
        }
        
        // A switch on a null String throws NullPointerException, so a null type is changed to ""
        // so that it falls through the switch and the request's own record id and table are used.
        if (request.getItemType() == null) {
            request.setItemType("");
        }
        
        // Each case needs its key (part number, product number, customer or vendor name, or order
        // number) and replaces both the record id and the record type with those of the record it
        // finds. For example, item type "SO" with order number 1005 looks up sales order 1005 and
        // uses its id with RecordTypeConst.SO. Types not listed here keep the values taken from
        // the request.
        switch (request.getItemType()) {
            case "Part":
                if (Util.isEmpty(request.getPartNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have a part number to save a memo.");
                }
                PartFpo partFpo = getPartRepository().findByNum(request.getPartNum());
                if (partFpo == null) {
                    throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = partFpo.getId();
                recordType = RecordTypeConst.PART;
                break;
            case "Product":
                if (Util.isEmpty(request.getProductNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have a product number to save a memo.");
                }
                ProductFpo productFpo = getProductRepository().findByNumber(request.getProductNum());
                if (productFpo == null) {
                    throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = productFpo.getId();
                recordType = RecordTypeConst.PRODUCT;
                break;
            case "Customer":
                if (Util.isEmpty(request.getCustomerName())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have a customer name to save a memo.");
                }
                CustomerFpo customerFpo = getCustomerRepository().findByName(request.getCustomerName());
                if (customerFpo == null) {
                    throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = customerFpo.getId();
                recordType = RecordTypeConst.CUSTOMER;
                break;
            case "Vendor":
                if (Util.isEmpty(request.getVendorName())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have a vendor name to save a memo.");
                }
                VendorFpo vendorFpo = getVendorRepository().findByName(request.getVendorName());
                if (vendorFpo == null) {
                    throw new ExceptionMainFree(CodeObjectConst.VENDOR, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = vendorFpo.getId();
                recordType = RecordTypeConst.VENDOR;
                break;
            case "SO":
                if (Util.isEmpty(request.getOrderNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have an order number to save a memo.");
                }
                SalesOrderFpo orderRecord = getSoRepository().findByNum(request.getOrderNum());
                if (orderRecord == null) {
                    throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = orderRecord.getId();
                recordType = RecordTypeConst.SO;
                break;
            case "PO":
                if (Util.isEmpty(request.getOrderNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have an order number to save a memo.");
                }
                PurchaseOrderFpo orderFpo = getPoRepository().findByNum(request.getOrderNum());
                if (orderFpo == null) {
                    throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = orderFpo.getId();
                recordType = RecordTypeConst.PO;
                break;
            case "TO":
                if (Util.isEmpty(request.getOrderNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE,
                            "You must have an order number to save a memo.");
                }
                XoFpo orderFPO = getXoRepository().findByNum(request.getOrderNum());
                if (orderFPO == null) {
                    throw new ExceptionMainFree(CodeObjectConst.TRANSFER_ORDER, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = orderFPO.getId();
                recordType = RecordTypeConst.XO;
                break;
            case "MO":
                if (Util.isEmpty(request.getOrderNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE,
                            "You must have an order number to save a memo.");
                }
                ManufactureOrderFpo moFPO = getManufactureOrderRepository().findByNum(request.getOrderNum());
                if (moFPO == null) {
                    throw new ExceptionMainFree(CodeObjectConst.MANUFACTURE_ORDER, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = moFPO.getId();
                recordType = RecordTypeConst.MO;
                break;
            case "RMA":
                if (Util.isEmpty(request.getOrderNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have an order number to save a memo.");
                }
                RmaFpo rmaFpo = getRmaRepository().findByNum(request.getOrderNum());
                if (rmaFpo == null) {
                    throw new ExceptionMainFree(CodeObjectConst.RMA, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = rmaFpo.getId();
                recordType = RecordTypeConst.RMA;
                break;
            case "BOM":
                if (Util.isEmpty(request.getOrderNum())) {
                    throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must have an order number to save a memo.");
                }
                BomFpo bomOrderFPO = getBomRepository().findByNum(request.getOrderNum());
                if (bomOrderFPO == null) {
                    throw new ExceptionMainFree(CodeObjectConst.BOM, CodeErrorConst.DB_UNABLE_TO_FIND);
                }
                recordId = bomOrderFPO.getId();
                recordType = RecordTypeConst.BOM;
                break;
        }
        // Reached only when the item type was unknown and the request gave no positive table id.
        if (recordType == null) {
            throw new ExceptionMainFree("You must have a valid record type to save a memo.");
        }
        // Catches a request that named a table but gave no record id, or gave zero or a negative
        // one.
        if (recordId <= 0) {
            throw new ExceptionMainFree("You must have a valid " + recordType.getTableName() + " id.");
        }
        logicMemo.updateMemos(memoArray, null, recordType, recordId);
    }
    
    /**
     * Always produces a new memo stamped with the current time. When the memo names no user, the
     * current session user's name is taken from the user cache.
     */
    protected MemoFpo convertMemo(Memo memo) {
        MemoFpo memoFpo = new MemoFpo();
        memoFpo.setDefaultValues();
        memoFpo.setId(0);//here regardless of what is sent currently new memo, no update
        memoFpo.setMemo(memo.getMemo());
        memoFpo.setDateCreated(new Date());
        String userName = memo.getUserName();
        if (Util.isEmpty(userName)) {
            SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
            userName = sysUserFpo.getUserName();
        }
        memoFpo.setUserName(userName);
        
        return memoFpo;
    }
    
    /**
     * Returns query results as text rows, header first. The query comes either from a saved data
     * export found by name or from the raw query text. A name, when given, takes priority over the
     * query text. When both are empty, the call is rejected. Access is checked only when the
     * company data-access system property is true.
     */
    public List<String> executeQuery(String name, String query) {
        if(SystemPropertyConst.COMPANY_DATA_ACCESS_API.getBoolean()){
              //If the system property is disabled, Ignore data view rights.
            if(!getLogicUser().hasAccess(getEveModule().getUserID(),
                    AccessRights.DATA_VIEW.getAccessRight())){
                throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.ACCESS_DENIED, 
                        AccessRights.DATA_VIEW.getAccessRight() + " for");
            }
        }
        
        List<String> rows;
        
        if (!Util.isEmpty(name)) {
            DataExportFpo dataExport = getDataExportRepository().findByName(name);
            if (dataExport == null) {
                throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.NOT_FOUND);
            }
            rows = executeSQLQuery(dataExport.getDataQuery());
        } else if (!Util.isEmpty(query)) {
            rows = executeSQLQuery(query);
        } else {
            throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "You must enter a query to execute.");
        }
        return rows;
    }
    /**
     * Runs the query and turns each row into one string with StringRowData. The header row comes
     * first, so an empty result still returns a list of one.
     */
    private List<String> executeSQLQuery(String query) {
        List<String> rows = new ArrayList<String>();
       
        DataExportResult dataExportResult = getLogicDataExport().runQuery(query);

        //Prepare the header row.
        StringRowData headerRowData = new StringRowData(dataExportResult.getHeaders().toArray());
        rows.add(headerRowData.toString());

        //Prepare rest of the rows
        for (List<Serializable> row : dataExportResult.getResults()) {
            StringRowData rowData = new StringRowData(row.toArray());
            rows.add(rowData.toString());
        }
        return rows;
    }

    /**
     * Loads the stored product with the same id and overwrites it with the Product's values. When
     * no row exists, a blank ProductFpo is used. Columns that convertProduct does not write keep
     * their stored values, so an update does not clear them.
     */
    public ProductFpo getProduct(Product product) {
        ProductFpo productFpo = getProductRepository().findById(product.getID());
        if (productFpo == null) {
            productFpo = new ProductFpo();
        }
        convertProduct(productFpo, product);
        return productFpo;
    }

    /**
     * Converts the given quantity into the part's own UOM before asking the cost manager, so a
     * quantity in any compatible UOM is priced as the matching number of stock units. The part
     * must be in the part cache.
     */
    public Money getCurrentPartCost(int partId, UOMQuantity qtyUom) {
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        Quantity qty = qtyUom.getQuantity(partSearch.getUOMId());

        return getCostManager().getCurrentCostForQty(partSearch, qty);
    }

    /**
     * Reads the image bytes only when asked, and decodes them with the platform default charset.
     * The rest of the conversion is done by the static convertProduct.
     */
    public Product getProduct(ProductFpo prodFPO, boolean getImage) {
        String image = null;

        if (getImage) {
            byte[] imageBytes = getLogicImage().getImageData(TableConst.PRODUCT.getName(), prodFPO.getId());
            if (imageBytes != null) {
                image = new String(imageBytes);
            }
        }
        return convertProduct(prodFPO, image);
    }
    
    /**
     * Only the id of the row is used. UOMUtil rebuilds the full UOM from that id, passing true as
     * its second argument.
     */
    public UOM getUOM(UomFpo uomFPO) {
        return UOMUtil.getUom(uomFPO.getId(), true);
    }
    /**
     * Copies a pick row. Status, type, priority and location group are kept as raw ids.
     */
    public Pick getPick(PickFpo pickFpo) {
        Pick pick = new PickImpl();
        pick.setPickID(pickFpo.getId());
        pick.setDateCreated(pickFpo.getDateCreated());
        pick.setDateLastModified(pickFpo.getDateLastModified());
        pick.setDateFinished(pickFpo.getDateFinished());
        pick.setDateScheduled(pickFpo.getDateScheduled());
        pick.setDateStarted(pickFpo.getDateStarted());
        pick.setPickNum(pickFpo.getNum());
        pick.setPriorityID(pickFpo.getPriority());
        pick.setLocationGroupID(pickFpo.getLocationGroupId());
        pick.setStatusID(pickFpo.getStatusId());
        pick.setTypeID(pickFpo.getTypeId());
        pick.setCustomFieldMap(pickFpo.getCustomFieldMap());

        return pick;
    }
    
    /**
     * Copies a pick item row. Status and type ids are turned into constants, and the order type
     * stays a raw id.
     */
    public PickItem getPickItem(PickItemFpo pickItemFpo){
        PickItem pickItem = new PickItemImpl();
        pickItem.setPickItemID(pickItemFpo.getId());
        pickItem.setPickID(pickItemFpo.getPickId());
        pickItem.setOrderTypeID(pickItemFpo.getOrderTypeId());
        pickItem.setQty(pickItemFpo.getQty());
        pickItem.setSlotNum(pickItemFpo.getSlotNum());
        pickItem.setStatus(PickItemStatusConst.getConst(pickItemFpo.getStatusId()));
        pickItem.setPickItemType(PickItemTypeConst.getConst(pickItemFpo.getTypeId()));
        return pickItem;
    }
    
    /**
     * Builds a SalesOrder for display. The carrier must resolve, or the method fails with a
     * DATABASE_SQL_ERROR. The customer lookup is also read without a check. Every other lookup
     * (countries, states, FOB point, location group, terms, QB class, tax rate, currency) is
     * optional and leaves its field unset when missing. States and countries are reported by their
     * codes.
     */
    public SalesOrder getSalesOrder(SalesOrderFpo soFpo) throws FbiException {
        SalesOrder sOrder = new SalesOrderImpl();
        CarrierSearch carrier = CacheListType.CARRIER.getFbData(soFpo.getCarrierId());
        if (carrier != null) {
            sOrder.setCarrier(carrier.getName());
        } else{
            throw new FbiException(FbiMessage.DATABASE_SQL_ERROR, "Unable to retrieve carrier.");
        }
        sOrder.setBillToAddress(soFpo.getBillToAddress());
        sOrder.setBillToCity(soFpo.getBillToCity());
        CountryFpo ccRecord = CacheListType.COUNTRY.getFbData(soFpo.getBillToCountryId());
        if (ccRecord != null){
        sOrder.setBillToCountry(ccRecord.getCode());
        }
        StateFpo state = CacheListType.STATE.getFbData(soFpo.getBillToStateId());
        if (state != null){
        sOrder.setBillToState(state.getCode());
        }
        sOrder.setBillToName(soFpo.getBillToName());
        sOrder.setBillToZip(soFpo.getBillToZip());
        sOrder.setCustomerContact(soFpo.getCustomerContact());
        CustomerFpo customer = getCustomerRepository().findById(soFpo.getCustomerId());
        sOrder.setCustomerName(customer.getName());
        sOrder.setCustomerID(customer.getId());
        sOrder.setDateCreated(soFpo.getDateCreated());
        sOrder.setDateFistShip(soFpo.getDateFirstShip());
        sOrder.setDateIssued(soFpo.getDateIssued());
        sOrder.setVendorPONumber(soFpo.getVendorPO());
        FobPointFpo fobPointFpo = getFobPointRepository().findById(soFpo.getFobPointId());
        if(fobPointFpo != null){
            sOrder.setFOB(fobPointFpo.getName());
        }
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(soFpo.getLocationGroupId());
        if(locationGroupFpo != null){
            sOrder.setLocationGroup(locationGroupFpo.getName());
        }
        sOrder.setNote(soFpo.getNote());
        sOrder.setNumber(soFpo.getNum());
        sOrder.setStatus(soFpo.getStatusId());
        PaymentTermsFpo payTermFPO = getPaymentTermsRepository().findById(soFpo.getPaymentTermsId());
        if(payTermFPO != null){
            sOrder.setPaymentTerms(payTermFPO.getName());
        }
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(soFpo.getQbClassId());
        if(qbClass != null) {
            sOrder.setQBClass(qbClass.getName());
        }
        sOrder.setSalesman(soFpo.getSalesman());
        ShipTermFpo shipTermFpo = getShipTermRepository().findById(soFpo.getShipTermsId());

        if (shipTermFpo != null) {
            sOrder.setShippingTerms(shipTermFpo.getName());

        }
        sOrder.setShipToAddress(soFpo.getShipToAddress());
        sOrder.setShipToCity(soFpo.getShipToCity());
        CountryFpo countryConstRec = CacheListType.COUNTRY.getFbData(soFpo.getShipToCountryId());
        if(countryConstRec != null) {
            sOrder.setShipToCountry(countryConstRec.getCode());
        }
        sOrder.setShipToName(soFpo.getShipToName());
        StateFpo scRec = CacheListType.STATE.getFbData(soFpo.getShipToStateId());
        if(scRec != null) {
            sOrder.setShipToState(scRec.getCode());
        }
        sOrder.setShipToZip(soFpo.getShipToZip());
        // getTaxRateSearch never returns null, so a missing tax rate gives an empty search object
        // and a null name.
        TaxRateSearch taxRateSearch = getTaxRateSearch(soFpo.getTaxRateId());
        if (taxRateSearch != null) {
            sOrder.setTaxRateName(taxRateSearch.getName());
        }
        sOrder.setTaxRatePercent(soFpo.getTaxRate());
        sOrder.setTotalTax(soFpo.getTotalTax());

        // The rate is copied whenever multi-currency is on. The currency name and the
        // multi-currency tax total are set only when the currency id is positive and the currency
        // exists.
        if (UtilCurrency.isMultiCurrency()) {
            sOrder.setCurrencyRate(soFpo.getCurrencyRate());
            if (soFpo.getCurrencyId() > 0) {
                CurrencyFpo currency = getCurrencyRepository().findById(soFpo.getCurrencyId());
                if (currency != null) {
                    sOrder.setCurrencyName(currency.getName());
                    sOrder.setMcTotalTax(soFpo.getMcTotalTax());
                }
            }
        }

        return sOrder;
    }
    
    /**
     * Builds a PurchaseOrder. As with sales orders, a missing carrier raises DATABASE_SQL_ERROR.
     * The remit state and country, FOB point, location group, payment terms, ship terms and vendor
     * are dereferenced directly, so each of these ids must resolve. Remit and ship-to states are
     * given by name here, while countries are given by code.
     */
    public PurchaseOrder getPurchaseOrder(PurchaseOrderFpo poFpo) throws FbiException {
        PurchaseOrder pOrder = new PurchaseOrderImpl();
        pOrder.setID(poFpo.getId());
        pOrder.setBuyer(poFpo.getBuyer());
        CarrierSearch carrier = CacheListType.CARRIER.getFbData(poFpo.getCarrierId());
        if (carrier != null) {
            pOrder.setCarrier(carrier.getName());
        } else{
            throw new FbiException(FbiMessage.DATABASE_SQL_ERROR, "Unable to retrieve carrier.");
        }
        StateFpo state = CacheListType.STATE.getFbData(poFpo.getRemitStateId());
        CountryFpo country = CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId());

        pOrder.setFOB(getFobPointRepository().findById(poFpo.getFobPointId()).getName());

        pOrder.setLocationGroup(getLocationGroupRepository().findById(poFpo.getLocationGroupId()).getName());
        pOrder.setRemitToCountry(country.getCode());
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(poFpo.getQbClassId());
        if (qbClass != null) {
            pOrder.setQBClass(qbClass.getName());
        }
        pOrder.setPaymentTerms(getPaymentTermsRepository().findById(poFpo.getPaymentTermsId()).getName());
        pOrder.setRemitToState(state.getName());
        StateFpo shipToState = CacheListType.STATE.getFbData(poFpo.getShipToStateId());
        if (shipToState != null) {
            pOrder.setShipToState(shipToState.getName());
        }
        CountryFpo shipToCountry = CacheListType.COUNTRY.getFbData(poFpo.getShipToCountryId());
        if (shipToCountry != null) {
            pOrder.setShipToCountry(shipToCountry.getCode());
        }
        pOrder.setShippingTerms(getShipTermRepository().findById(poFpo.getShipTermsId()).getId());
        pOrder.setVendorName(getVendorRepository().findById(poFpo.getVendorId()).getName());
        pOrder.setDateCompleted(poFpo.getDateCompleted());
        pOrder.setDateConfirmed(poFpo.getDateConfirmed());
        pOrder.setDateCreated(poFpo.getDateCreated());
        pOrder.setDateFirstShip(poFpo.getDateFirstShip());
        pOrder.setDateIssued(poFpo.getDateIssued());
        pOrder.setDeliverToName(poFpo.getDeliverTo());
        pOrder.setNote(poFpo.getNote());
        pOrder.setNumber(poFpo.getNum());
        pOrder.setRemitToAddress(poFpo.getRemitAddress());
        pOrder.setRemitToCity(poFpo.getRemitCity());
        pOrder.setRemitToName(poFpo.getRemitToName());
        pOrder.setRemitToZip(poFpo.getRemitZip());
        pOrder.setShipToAddress(poFpo.getShipToAddress());
        pOrder.setShipToCity(poFpo.getShipToCity());
        pOrder.setShipToName(poFpo.getShipToName());
        pOrder.setShipToZip(poFpo.getShipToZip());
        pOrder.setVendorSONum(poFpo.getVendorSO());
        pOrder.setStatus(poFpo.getStatusId());

        // The currency name is added only for a positive currency id that resolves. The rate is
        // copied whenever multi-currency is on.
        if (UtilCurrency.isMultiCurrency()) {
            pOrder.setCurrencyRate(poFpo.getCurrencyRate());
            if (poFpo.getCurrencyId() > 0) {
                CurrencyFpo currency = getCurrencyRepository().findById(poFpo.getCurrencyId());
                if (currency != null) {
                    pOrder.setCurrencyName(currency.getName());
                }
            }
        }
        return pOrder;
    }
    
    /**
     * Copies a purchase order item row. The UOM id is turned into its code through UOMUtil. The QB
     * class name is set only when the cache holds that class. The quantity to fulfill is stored as
     * the item's quantity.
     */
    public PurchaseOrderItem getPurchaseOrderItem(PurchaseOrderItemFpo poItemFpo) {
        PurchaseOrderItem pOrder = new PurchaseOrderItemImpl();
        pOrder.setDescription(poItemFpo.getDescription());
        pOrder.setID(poItemFpo.getId());
        pOrder.setLastFulfillmentDate(poItemFpo.getDateLastFulfillment());
        pOrder.setNote(poItemFpo.getNote());
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(poItemFpo.getQbClassId());
        if (qbClass != null) {
            pOrder.setQBClass(qbClass.getName());
        }
        pOrder.setUOMCode(UOMUtil.getUomCode(poItemFpo.getUomId()));
        pOrder.setPartNumber(poItemFpo.getPartNum());
        pOrder.setQuantityPicked(poItemFpo.getQtyPicked());
        pOrder.setQuantity(poItemFpo.getQtyToFulfill());
        pOrder.setQuantityFulfilled(poItemFpo.getQtyFulfilled());
        pOrder.setRevisionLevel(poItemFpo.getRevLevel());
        pOrder.setScheduledFulfillmentDate(poItemFpo.getDateScheduledFulfillment());
        pOrder.setStatus(poItemFpo.getStatusId());
        pOrder.setUnitCost(poItemFpo.getUnitCost());
        pOrder.setVendorPartNum(poItemFpo.getVendorPartNum());
        pOrder.setType(poItemFpo.getTypeId());
        return pOrder;
    }

    /**
     * Copies a transfer order header. Status and type stay raw ids. The owner flag comes from
     * isOwnerIsFrom.
     */
    public TransferOrder getTransferOrder(XoFpo toFPO) {
        TransferOrder ret = new TransferOrderImpl();

        ret.setID(toFPO.getId());
        ret.setTransferOrderNum(toFPO.getNum());
        ret.setDateConfirmed(toFPO.getDateConfirmed());
        ret.setDateCreated(toFPO.getDateCreated());
        ret.setDateFinished(toFPO.getDateCompleted());
        ret.setDateFirstShipped(toFPO.getDateFirstShip());
        ret.setDateIssued(toFPO.getDateIssued());
        ret.setDateLastModified(toFPO.getDateLastModified());
        ret.setDateScheduled(toFPO.getDateScheduled());
        ret.setNote(toFPO.getNote());
        ret.setOwner(toFPO.isOwnerIsFrom());
        ret.setRevision(toFPO.getRevisionNum());
        ret.setStatusID(toFPO.getStatusId());
        ret.setTypeID(toFPO.getTypeId());
        return ret;
    }

    /**
     * Copies a transfer order item. The row holds a total cost but no unit cost, so the unit cost
     * is derived here.
     */
    public TransferOrderItem getTransferOrderItem(XoItemFpo toItemFPO) {
        TransferOrderItem transferOrderItem = new TransferOrderItemImpl();
        transferOrderItem.setTransferOrderItemID(toItemFPO.getId());
        transferOrderItem.setDateFinished(toItemFPO.getDateLastFulfillment());
        transferOrderItem.setDateScheduled(toItemFPO.getDateScheduledFulfillment());
        transferOrderItem.setLineDescription(toItemFPO.getDescription());
        transferOrderItem.setLineItem(toItemFPO.getLineItem());
        transferOrderItem.setLineNumber(toItemFPO.getPartNum());
        transferOrderItem.setNote(toItemFPO.getNote());
        // Guarding on a positive quantity avoids dividing by zero. For example, a total cost of
        // 50.00 over a quantity of 4 gives a unit cost of 12.50. With a quantity of 0, the unit
        // cost is left unset.
        if (toItemFPO.getQtyToFulfill().greaterThan(0)) {
            Money unitCost = toItemFPO.getTotalCost().divide(toItemFPO.getQtyToFulfill());
            transferOrderItem.setUnitCost(unitCost);
        }
        transferOrderItem.setQuantityFulfilled(toItemFPO.getQtyFulfilled());
        transferOrderItem.setQuantityPicked(toItemFPO.getQtyPicked());
        transferOrderItem.setQuantityToFulfill(toItemFPO.getQtyToFulfill());
        transferOrderItem.setRevision(toItemFPO.getRevisionNum());
        transferOrderItem.setStatusID(toItemFPO.getStatusId());
        transferOrderItem.setTypeID(toItemFPO.getTypeId());
        
        return transferOrderItem;
        
    }

    /**
     * The product tree is rebuilt on every call and handed to the pricing logic. If that fails,
     * the error is logged and null is returned, so callers must handle a null rule.
     */
    public PricingRule getPricingRule(PricingRuleFpo pricingRuleFpo) {
        try {
            DefaultTreeModel treeModel = logicProduct.getProductTree();
            return logicPricing.convertToPricingRule(pricingRuleFpo, treeModel);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Runs the module's default report in a new transaction. Each stored parameter except
     * REPORT_CONTEXT is overridden by a non-null caller value when one exists. The result is
     * formatted by panel type code and written back into the caller's map, which is then used to
     * fill the report. With returnPdf the method returns a PDF temp file that is deleted when the
     * JVM exits, or null if export fails. Otherwise it prints and returns null.
     */
    @FbNewTransactional
    public File printDefaultReport(String moduleName, Map<String, Object> parameters, boolean returnPdf)
            throws PrinterException, JRException, FbiException {
        ReportFpo report = getLogicReport().getReportByModule(moduleName, null);
        if (report == null) {
            throw new FbiException("Unable to find default report for module " + moduleName);
        }
        
        if (!userHasReportAccess(report)) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT, CodeErrorConst.ACCESS_DENIED, " print ", report.getName());
        }
        // Parameters the caller did not pass still go into the map, using their stored value after
        // formatting. Both the caller's map and the report's parameter objects are changed.
        for (Map.Entry<String, ReportParameterFpo> parameter : report.getParameterMap().entrySet()) {
            if (parameter.getKey().equalsIgnoreCase("REPORT_CONTEXT")) {
                continue;
            }
            ReportParameterFpo value = parameter.getValue();
            if (parameters.containsKey(parameter.getKey())) {
                Object o = parameters.get(parameter.getKey());
                if (o != null) {
                    value.setValue(o.toString());
                }
            }
            parameters.put(parameter.getKey(), formatValue(value));
        }

        JasperPrint jasperPrint = getLogicReport().getJasperPrint(report, parameters);
        if (returnPdf) {
            File tempFile;
            // The report name and " - " form the prefix, and File.createTempFile adds a unique
            // part before the .pdf suffix.
            try {
                tempFile = File.createTempFile(report.getName() + " - ", ".pdf");
            } catch (IOException e) {
                throw new FbiException(FbiMessage.GENERAL, "Cannot create the report.", e);
            }
            try (OutputStream outputFile = new FileOutputStream(tempFile)) {
                JasperExportManager.exportReportToPdfStream(jasperPrint, outputFile);
                // Registered only after a successful export. Without it, repeated calls would
                // leave PDFs behind until someone removed them.
                tempFile.deleteOnExit();
                return tempFile;
            } catch (JRException | IOException e) {
                FBLogger.error(e.getMessage(), e);
                return null;
            }
        } else {
            // The printer is chosen from the user's default location group, or falls back to "Use
            // Default".
            String printerName = getPrinter(report);
            LogicReport.printReport(jasperPrint, printerName, true, true, false);
        }
        return null;
    }

    /**
     * Finds a report by name within a named report tree, checks access, fills parameters, saves a
     * PDF and emails it through ScheduleEmailer. Any failed step raises an exception. The email
     * settings are checked only after the PDF has been built, so an unconfigured server still pays
     * for the report run.
     */
    @FbNewTransactional
    public void emailReport(String reportName, String reportTreeName, String email, Map<String, Object> parameters)
            throws FBException, FbiException, ExceptionMainForce {
        ReportTreeFpo reportTree = getReportTreeRepository().findByName(reportTreeName);
        if (reportTree == null) {
            throw new FbiException(FbiMessage.UNKNOWN, "Unable to find report tree.");
        }
        ReportFpo report = getReportRepository().findReportByNameAndTreeId(reportName, reportTree.getId());
        if (report == null) {
            throw new FbiException(FbiMessage.UNKNOWN, "Unable to find report.");
        }
        if (!userHasReportAccess(report)) {
            throw new ExceptionMainForce(CodeObjectConst.REPORT, CodeErrorConst.ACCESS_DENIED, " email ", report.getName());
        }
        // Merges the report's parameters before the loop reads getParameterMap. Passing null means
        // no extra values are merged in.
        getLogicReport().mergeParameters(report, null);
        for (Map.Entry<String, ReportParameterFpo> parameter : report.getParameterMap().entrySet()) {
            // Only parameters shown on a panel (panel type not 0) are filled, plus those named
            // with the dateRange2 prefix. REPORT_CONTEXT and IS_IGNORE_PAGINATION are excluded.
            // Other panel-0 entries are left in the caller's map exactly as passed.
            if (!parameter.getKey().equalsIgnoreCase("REPORT_CONTEXT")
                    && !parameter.getKey().equalsIgnoreCase("IS_IGNORE_PAGINATION")
                    && (parameter.getValue().getPanelType() != 0
                    || parameter.getKey().startsWith("dateRange2"))) {
                ReportParameterFpo reportParameter = parameter.getValue();
                if (parameters.containsKey(parameter.getKey())) {
                    // The caller's value is stored as text on the parameter first, so formatValue
                    // reads it through getValue like any stored value.
                    reportParameter.setValue(parameters.get(parameter.getKey()).toString());
                } else {
                    // Only parameters of type REQUIRED must come from the caller. A missing
                    // optional one keeps its stored value.
                    if (parameter.getValue().getType() == ReportParameterTypeConst.REQUIRED) {
                        throw new FbiException(FbiMessage.GENERAL, "Required parameters are missing.");
                    }
                }
                Object formattedValue = formatValue(parameter.getValue(), report.getParameters());
                parameters.put(parameter.getKey(), formattedValue);
            } else if (parameter.getKey().equalsIgnoreCase("IS_IGNORE_PAGINATION")) {
                // Pagination is set from the report's own stored value, never from the caller's
                // map.
                parameters.put(parameter.getKey(), Boolean.valueOf(parameter.getValue().getValue()));
            }
        }
        JasperPrint jasperPrint = getLogicReport().getJasperPrint(report, parameters);
        File tempFile;
        try {
            // Only the unique name is kept: the empty file is removed at once, and the PDF save
            // contributor below writes the report to that path.
            tempFile = File.createTempFile(reportName + " - ", ".pdf");
            tempFile.delete();
        } catch (IOException e) {
            throw new FbiException(FbiMessage.GENERAL, "Cannot create the report.", e);
        }
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle("net/sf/jasperreports/view/viewer", Locale.getDefault());
            // The PDF save contributor is loaded by class name through JasperReports' class loader
            // and built with the default locale and the viewer resource bundle. Any failure is
            // logged and replaced by the bundle's "error.saving" message.
            Class pdfSaveContribClass = JRClassLoader.loadClassForName("net.sf.jasperreports.view.save.JRPdfSaveContributor");
            Constructor constructor = pdfSaveContribClass.getConstructor(Locale.class, ResourceBundle.class);
            JRSaveContributor pdfSaveContrib = (JRSaveContributor) constructor.newInstance(Locale.getDefault(), resourceBundle);
            pdfSaveContrib.save(jasperPrint, tempFile);
            tempFile.deleteOnExit();
        } catch (Exception e) {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(ResourceBundle.getBundle("net/sf/jasperreports/view/viewer").getString("error.saving"));
        }
        // A one-off schedule object carries the recipient address to ScheduleEmailer. The report
        // file is attached under the report's name.
        FbScheduleFpo schedule = new FbScheduleFpo("Email Report " + reportName, "", true, 1, "");
        schedule.setEmailReport(email);
        ScheduleEmailer emailer = new ScheduleEmailer(schedule, report.getName(), tempFile, logicSysProperties);

        if (ScheduleEmailer.isEmailConfigured()) {
            emailer.sendEmail();
        } else {
            throw new FbiException(FbiMessage.GENERAL, "Email is not configured.");
        }
    }

    /**
     * Turns a parameter's stored text into the value JasperReports expects, choosing by the panel
     * type that ReportParameterPanelTypeConst derives from the parameter's name and type. Empty
     * input usually becomes a neutral default: "%", zero, false, the current date or an all-ids
     * list. allParameters is needed because range parameters take their real value from a sibling
     * string parameter with a matching name suffix.
     */
    private Object formatValue(ReportParameterFpo parameter, List<ReportParameterFpo> allParameters) {
        String value = parameter.getValue();
        ReportParameterPanelTypeConst panelType = ReportParameterPanelTypeConst.getConstant(parameter.getName(), parameter.getParamType());
        switch (panelType) {
            case SORT:
            case COMBO_BOX:
                return value;
            case PART_NUM:
            case WO_NUM:
            case SO_NUM:
            case KIT_NUM:
            case PO_NUM:
            case PRODUCT_NUM:
            case PICK_NUM:
            case TO_NUM:
            case SALES_PERSON:
            case RMA_NUM:
            case CARRIER:
            case MO_NUM:
            case BOM_NUM:
            case ORDER_NUMBERS:
                // Empty number and name filters become "%" so the report matches every record.
                if (Util.isEmpty(value)) {
                    return "%";
                } else {
                    return value;
                }
            case RECEIPT_ID:
            case ACCOUNT_ID:
            case SHIP_ID:
            case LOCATION_ID:
            case VENDOR_ID:
            case CUSTOMER_ID:
            case QB_CLASS_ID:
                // Id filters treat a negative id as "all", while 0 passes through. A value that is
                // not numeric makes Integer.parseInt throw NumberFormatException out of this
                // method.
                if (Util.isEmpty(value) || Integer.parseInt(value) < 0) {
                    return "%";
                } else {
                    return value;
                }
            case PAYMENT_METHOD:
                // Here the cut-off is 1, so a payment method id of 0 also means "all".
                if (Util.isEmpty(value) || Integer.parseInt(value) < 1) {
                    return "%";
                } else {
                    return value;
                }
            case BIG_DECIMAL:
                if (Util.isEmpty(value)) {
                    return BigDecimal.ZERO;
                }
                return new BigDecimal(value);
            case BOOLEAN:
                // Empty text gives false, and any text other than "true" in any letter case also
                // gives false.
                return !Util.isEmpty(value) && Boolean.parseBoolean(value);
            case BYTE:
                if (Util.isEmpty(value)) {
                    return Byte.valueOf("0");
                }
                return Byte.valueOf(value);
            case DOUBLE:
                if (Util.isEmpty(value)) {
                    return 0.0;
                }
                return Double.valueOf(value);
            case FLOAT:
                if (Util.isEmpty(value)) {
                    return 0.0F;
                }
                return Float.valueOf(value);
            case INTEGER:
                if (Util.isEmpty(value)) {
                    return 0;
                }
                return Integer.valueOf(value);
            case LONG:
                if (Util.isEmpty(value)) {
                    return 0L;
                }
                return Long.valueOf(value);
            case SHORT:
                if (Util.isEmpty(value)) {
                    return Short.valueOf("0");
                }
                return Short.valueOf(value);
            case STRING:
                // COLUMN-type string parameters hold a flag for whether a column is shown, so they
                // are returned as a Boolean instead of text.
                if (parameter.getType() == ReportParameterTypeConst.COLUMN) {
                    return Boolean.parseBoolean(value);
                }
                if (Util.isEmpty(value)) {
                    return "%";
                }
                return value;
            case LOCATION_GROUP_ID:
                // A chosen group (0 or more) passes as it is. Otherwise a comma list of every
                // group id, starting with 0, is returned. For example, groups 2 and 5 give
                // "0,2,5".
                if (!Util.isEmpty(value) && Integer.parseInt(value) >= 0) {
                    return value;
                } else {
                    List<LocationGroup> locationGroups = logicLocationGroup.getLocationGroupList(-1);
                    StringBuilder idList = new StringBuilder("0");    //add 0 for Unspecified
                    for (LocationGroup locationGroup : locationGroups) {
                        idList.append(",").append(locationGroup.getId());
                    }
                    return idList.toString();
                }
            case PRODUCT_TREE_1:
                List<String> productTreeValues = new ArrayList<>();
                String parent = value;
                if (parent == null) {
                    parent = "";
                }
                // The value is the list's text form. For example, "[Tools, Saws]" becomes the list
                // Tools, Saws, "". Empty input gives three empty strings, since split on ""
                // returns one empty element. More than three levels are kept, not cut down.
                parent = parent.replace("[", "");
                parent = parent.replace("]", "");
                String[] children = parent.split(", ");
                int count = 0;
                for (String aChildren : children) {
                    productTreeValues.add(aChildren);
                    count++;
                }
                for (; count < 3; count++) {
                    productTreeValues.add("");
                }
                return productTreeValues;
            case CUSTOMER_GROUP_ID:
                // Same rule as for location groups: a value of 0 or more passes as it is.
                // Otherwise 0 followed by every customer group id is joined with commas.
                if (!Util.isEmpty(value) && Integer.parseInt(value) >= 0) {
                    return value;
                } else {
                    List<ListItem> customerGroups = logicCustomer.getGroupList();
                    StringBuilder idList = new StringBuilder("0");    //add 0 for Unspecified
                    for (ListItem customerGroup : customerGroups) {
                        idList.append(",").append(customerGroup.getID());
                    }
                    return idList.toString();
                }
            case TRACKING_1:
                // Splits on semicolons and pads the list to at least two entries. For example,
                // "LOT1" gives the list LOT1, "".
                String[] tracking = (value == null ? "" : value).split(";");
                int counter = 0;
                List<String> trackingValues = new ArrayList<>();
                for (String trackValue : tracking) {
                    trackingValues.add(trackValue);
                    counter++;
                }
                for (; counter < 2; counter++) {
                    trackingValues.add("");
                }
                return trackingValues;
            case CHECK_BOX:
                // Only "true" or "false" (in any letter case) become a Boolean. Any other text is
                // passed on unchanged.
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    return value;
                }
                return Boolean.valueOf(value);
            case DATE:
            case TIMESTAMP:
                // A null date becomes the current time, and so does text that Util.parse cannot
                // read.
                if (value == null) {
                    return new Date();
                }
                try {
                    return Util.parse(value);
                } catch (ParseException ignore) {
                    return new Date();
                }
            case DO_NOT_DISPLAY:
            case PATH:
            case FBI_HELPER:
            case PRODUCT_TREE_2:
            case TRACKING_2:
            case TRACKING_3:
            case SORT_NONE:
            case DATE_RANGE_NONE_STRING:
            case DATE_RANGE_DEFAULT:
            case DATE_RANGE_NONE:
                // These panel types get an empty string. Other parameters, or the report itself,
                // supply their data.
                return "";
            case DATE_RANGE_1:
                // The first ten characters of the parameter name are dropped to get its suffix.
                // For example, "dateRange1A" becomes "A", and the sibling "dateRangeStringA" is
                // looked up.
                ReportParameterFpo dateRangeString = findMatchingParam("dateRangeString"
                        + parameter.getName().substring(10), allParameters);
                if(dateRangeString == null) {
                    Calendar fromCal = Calendar.getInstance();
                    // With no sibling, a fixed date in year 1000 is returned. Month 0 is January,
                    // and day 0 rolls back under the lenient Calendar to the last day of the month
                    // before.
                    fromCal.set(1000, 0, 0, 0, 0, 0);
                    return fromCal.getTime();
                }
                // When the range string is empty but an explicit date was typed, that date is used
                // if it parses. If it does not parse, the range string is read instead.
                if (Util.isEmpty(dateRangeString.getValue()) && !Util.isEmpty(value)) {
                    try {
                        Date fromDate = Util.parse(value);
                        Calendar fromCal = Calendar.getInstance();
                        fromCal.setTime(fromDate);
                        return fromCal.getTime();
                    } catch (ParseException ignore) {
                    }
                }
                // Unreadable or empty range strings fall back to the first date DateRange knows.
                Date fromDate = UtilDateRange.getFromDate(dateRangeString.getValue());
                if (fromDate == null) {
                    fromDate = DateRange.getFirstDate();
                }
                return fromDate;
            case DATE_RANGE_2:
                ReportParameterFpo dateRangeString2 = findMatchingParam("dateRangeString"
                        + parameter.getName().substring(10), allParameters);
                if(dateRangeString2 == null) {
                    Calendar fromCal = Calendar.getInstance();
                    // The matching upper-end fallback: a fixed date in year 4000, with day 0
                    // rolled back by the lenient Calendar in the same way.
                    fromCal.set(4000, 0, 0, 0, 0, 0);
                    return fromCal.getTime();
                }
                if (Util.isEmpty(dateRangeString2.getValue()) && !Util.isEmpty(value)) {
                    try {
                        Date toDate = Util.parse(value);
                        Calendar toCal = Calendar.getInstance();
                        toCal.setTime(toDate);
                        return toCal.getTime();
                    } catch (ParseException ignore) {
                    }
                }
                // Resolves the range string to its end date, or to DateRange's last date when that
                // gives nothing.
                Date toDate = UtilDateRange.getToDate(dateRangeString2.getValue());
                if (toDate == null) {
                    toDate = DateRange.getLastDate();
                }
                return toDate;
            case TIMESTAMP_RANGE_1:
                ReportParameterFpo timeStampRangeString = findMatchingParam("timeStampRangeString"
                        + parameter.getName().substring(10), allParameters);
                if(timeStampRangeString == null) {
                    return "";
                }
                // An empty timestamp range string is changed to "All" on the sibling parameter
                // itself, so the change is still there for any later reader of that object.
                if (Util.isEmpty(timeStampRangeString.getValue())) {
                    timeStampRangeString.setValue("All");
                }
                Date fromTimeStamp = UtilDateRange.getFromDate(timeStampRangeString.getValue());
                if (fromTimeStamp == null) {
                    fromTimeStamp = DateRange.getFirstDate();
                }
                return fromTimeStamp;
            case TIMESTAMP_RANGE_2:
                ReportParameterFpo timeStampRangeString2 = findMatchingParam("timeStampRangeString"
                        + parameter.getName().substring(10), allParameters);
                if(timeStampRangeString2 == null) {
                    return "";
                }
                if (Util.isEmpty(timeStampRangeString2.getValue())) {
                    timeStampRangeString2.setValue("All");
                }
                Date toTimeStamp = UtilDateRange.getToDate(timeStampRangeString2.getValue());
                if (toTimeStamp == null) {
                    toTimeStamp = DateRange.getLastDate();
                }
                return toTimeStamp;
            case DATE_RANGE_AUTO:
                List<String> dateRangeAutoValues = new ArrayList<>();
                // Returns a two-item list: this parameter's value and its matching
                // dateRangeDefault sibling's value, with "" in place of either when null. With no
                // sibling, an empty string is returned instead of the list.
                ReportParameterFpo dateRangeDefault = findMatchingParam("dateRangeDefault"
                        + parameter.getName().substring(10), allParameters);
                if(dateRangeDefault == null) {
                    return "";
                }
                if ( value == null) {
                    dateRangeAutoValues.add("");
                } else {
                    dateRangeAutoValues.add(value);
                }
                if (dateRangeDefault.getValue() == null) {
                    dateRangeAutoValues.add("");
                } else {
                    dateRangeAutoValues.add(dateRangeDefault.getValue());
                }
                return dateRangeAutoValues;
            default:
                return "";
        }
    }
    
    /**
     * Linear scan that returns the first parameter whose name matches exactly, case included, or
     * null when none matches.
     */
    private ReportParameterFpo findMatchingParam(String paramName, List<ReportParameterFpo> reportParameters) {
        for(ReportParameterFpo parameter: reportParameters) {
            if(parameter.getName().equals(paramName)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * The printer is stored as a report parameter keyed by "Printer:" and the user's default
     * location group id. For example, group 3 looks up "Printer:3". The user must have a default
     * location group row.
     */
    public String getPrinter(ReportFpo report) {
        UserToLgFpo userToLgRec = getUserToLgRepository().findDefaultByUser(getEveModule().getUserID());

        ReportParameterFpo param = report.getParameterMap().get("Printer:"
                + userToLgRec.getLocationGroupId());
        if (param == null) {
            return "Use Default";
        } else {
            return param.getValue();
        }
    }

    /**
     * Runs the first-time accounting check, then exports everything through the accounting module.
     * Both an FBException from the check and a "FAIL" entry in the response become an
     * ExceptionMainFree with the COMMUNICATION error. The export is never reached when the check
     * fails.
     */
    public void exportToQB() {
        // do a first time setup sync first
        try {
            logicAccounting.configuredBefore();
        } catch (FBException e) {
            throwError(e.getMessage());
        }
        
        EVEvent response = getAccountingModule().exportAll(null);

        if (response.get("FAIL") != null) {
            throwError(response.getString("errorMessage"));
        }


    }
    /**
     * Never returns null. A missing tax id gives an empty TaxRateSearch, so callers can read it
     * without a null check.
     */
    protected TaxRateSearch getTaxRateSearch(int taxRateId) {
        TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(taxRateId);
        if (taxRateSearch == null) {
            taxRateSearch = new TaxRateSearch();
        }
        return taxRateSearch;
    }
    
    /**
     * Static conversion from a stored product to a new ProductImpl. The image is passed in, since
     * loading it needs the image logic. Stored type ids become the SO item type name and the kit
     * display type constant. Tax, UOM and custom fields are not copied.
     */
    protected static Product convertProduct(ProductFpo productFpo, String image) {
        Product ret = new ProductImpl();
        ret.setImage(image);
        ret.setID(productFpo.getId());
        ret.setPartID(productFpo.getPartId());
        ret.setNumber(productFpo.getNum());
        ret.setDescription(productFpo.getDescription());
        ret.setDetails(productFpo.getDetails());
        ret.setUPC(productFpo.getUpc());
        ret.setAlertNote(productFpo.getAlertNote());
        ret.setSKU(productFpo.getSku());
        ret.setPrice(productFpo.getPrice());
        ret.setDefaultSOItemType(SOItemTypeConst.getName(productFpo.getDefaultSoItemType()));
        ret.setDisplayType(KitDisplayTypeConst.getConstant(productFpo.getDisplayTypeId()));
        ret.setURL(productFpo.getUrl());
        ret.setWeight(productFpo.getWeight());
        ret.setWeightUOMID(productFpo.getWeightUomId());
        
        ret.setWidth(productFpo.getWidth());
        ret.setHeight(productFpo.getHeight());
        ret.setLength(productFpo.getLen());
        ret.setSizeUOMID(productFpo.getSizeUomId());
        ret.setIncomeAccountID(productFpo.getIncomeAccountId());
        ret.setAccountingID(productFpo.getAccountingId());
        ret.setAccountingHash(productFpo.getAccountingHash());
        ret.setSellableInOtherUOMs(productFpo.isSellableInOtherUoms());
        ret.setActiveFlag(productFpo.isActiveFlag());
        ret.setTaxableFlag(productFpo.isTaxableFlag());
        ret.setUsePrice(productFpo.isUsePriceFlag());
        ret.setKitFlag(productFpo.isKitFlag());
        ret.setKitGroupedFlag(productFpo.isKitGroupedFlag());
        ret.setShowOnSOComboFlag(productFpo.isShowSoComboFlag());
        ret.setDateCreated(productFpo.getDateCreated());
        ret.setDateModified(productFpo.getDateLastModified());
        ret.setQBClassID(productFpo.getQbClassId());
        ret.setCartonCount(productFpo.getCartonCount());
        ret.setDefaultCartonTypeId(productFpo.getDefaultCartonTypeId());
        return ret;
    }

    /**
     * Writes a Product's fields into an existing ProductFpo. The product's UOM, size UOM and
     * weight UOM must not be null, since their ids are read directly. The date last modified is
     * not written, so the target keeps its own.
     */
    protected static void convertProduct(ProductFpo productFpo, Product product) {
        productFpo.setId(product.getID());
        productFpo.setPartId(product.getPartID());
        productFpo.setNum(product.getNumber());
        productFpo.setDescription(product.getDescription());
        productFpo.setDetails(product.getDetails());
        productFpo.setUpc(product.getUPC());
        productFpo.setSku(product.getSKU());
        productFpo.setPrice(product.getPrice());
        productFpo.setDefaultSoItemType(product.getDefaultSOItemTypeID());
        
        // A null display type leaves the target's stored display type as it is.
        if (product.getDisplayType() != null) {
            productFpo.setDisplayTypeId(product.getDisplayType().getId());
        }
        productFpo.setUrl(product.getURL());
        productFpo.setWeight(product.getWeight());
        productFpo.setWeightUomId(product.getWeightUOMID());
        
        productFpo.setWidth(product.getWidth());
        productFpo.setHeight(product.getHeight());
        productFpo.setLen(product.getLength());
        productFpo.setSizeUomId(product.getSizeUOMID());
        productFpo.setIncomeAccountId(product.getIncomeAccountID());
        productFpo.setAccountingId(product.getAccountingID());
        productFpo.setAccountingHash(product.getAccountingHash());
        productFpo.setSellableInOtherUoms(product.isSellableInOtherUOMs());
        productFpo.setActiveFlag(product.isActive());
        productFpo.setTaxableFlag(product.isTaxable());
        TaxRate taxRate = product.getTax();
        // With no tax on the product, the tax id is set to 0 rather than kept, so removing a
        // product's tax clears the stored id.
        if (taxRate != null) {
            productFpo.setTaxId(taxRate.getID());
        } else {
            productFpo.setTaxId(0);
        }
        productFpo.setUsePriceFlag(product.usePrice());
        productFpo.setKitFlag(product.isKit());
        productFpo.setKitGroupedFlag(product.isKitGrouped());
        productFpo.setShowSoComboFlag(product.showOnSOCombo());
        productFpo.setDateCreated(product.getDateCreated());
        productFpo.setQbClassId(product.getQBClassID());
        
        productFpo.setUomId(product.getUOM().getUomId());
        // These overwrite the size and weight UOM ids set above from getSizeUOMID and
        // getWeightUOMID, so the UOM objects decide the saved ids.
        productFpo.setSizeUomId(product.getSizeUOM().getUomId());
        productFpo.setWeightUomId(product.getWeightUOM().getUomId());
        productFpo.setAlertNote(product.getAlertNote());
        
        //carton 
        productFpo.setCartonCount(product.getCartonCount());
        productFpo.setDefaultCartonTypeId(product.getDefaultCartonTypeId());
        productFpo.setCustomFieldMap(product.getCustomFieldMap());
    }

    /**
     * Simpler formatter used by printDefaultReport. It picks the Java type from the parameter's
     * numeric panel type code. For example, code 800 with "12" gives Integer 12, and code 400
     * reads the text as MM/dd/yyyy. Codes not listed return the text unchanged. If a number or
     * date fails to parse, the error is logged and the raw text is returned.
     */
    private Object formatValue(ReportParameterFpo parameter) {
        String value = parameter.getValue();
        try {
            // numeric panel type codes of the report parameter
            switch (parameter.getPanelType()) {
                case 100:
                    return new BigDecimal(value);
                case 200:
                    return Boolean.valueOf(value);
                case 300:
                    return Byte.valueOf(value);
                case 400:
                    FastDateFormat df = FastDateFormat.getInstance("MM/dd/yyyy");
                    return df.parse(value);
                case 600:
                    return Float.valueOf(value);
                case 800:
                    return Integer.valueOf(value);
                case 900:
                    return Long.valueOf(value);
                case 1100:
                    return Short.valueOf(value);
                case 201:
                    // Code 201 turns only "true" or "false" (any case) into a Boolean and keeps
                    // any other text, the same rule as CHECK_BOX in the other formatter.
                    if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                        return Boolean.valueOf(value);
                    } else {
                        return value;
                    }
                default:
                    return value;
            }
        } catch (NumberFormatException | ParseException e) {
            FBLogger.error(e.getMessage(), e);
            return value;
        }
    }

    /**
     * Access is granted in three ways: to user id 1, to the user who owns the report, or to anyone
     * whose module access list contains the report's right name. Otherwise the caller raises
     * ACCESS_DENIED.
     */
    private boolean userHasReportAccess(ReportFpo report) {
        if (getEveModule().getUserID() == 1) {
            return true;
        }
        // getUserId may be null for reports with no owner. It is checked first because comparing
        // it with an int would otherwise unbox null.
        if (report.getUserId() != null && getEveModule().getUserID() == report.getUserId()) {
            return true;
        }
        return getLogicUser().getModuleAccess(getEveModule().getUserID()).contains(report.getReportRightName());
    }

    /**
     * Wraps every accounting export failure in one error type, with the message of the exception
     * or response that caused it.
     */
    private void throwError(String message) {
        throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.COMMUNICATION, message);
    }
}
