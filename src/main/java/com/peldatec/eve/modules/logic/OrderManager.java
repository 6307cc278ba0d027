package com.peldatec.eve.modules.logic;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.so.SOItemException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.converters.accounting.TaxRateConverter;
import com.peldatec.eve.modules.logic.converters.sales.SalesOrderConverter;
import com.peldatec.eve.modules.logic.converters.sales.SalesOrderItemConverter;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.inventory.LogicTransferOrder;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.InventoryQuantities;
import com.dortevia.fbdata.inventory.PartTrackingFpo;
import com.dortevia.fbdata.manufacture.WOSearch;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchParams;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.PaymentTransformer;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbdata.warehouse.ShipSearch;
import com.dortevia.fbdata.warehouse.TOSearch;
import com.dortevia.fbo.Carrier;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Discount;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.CarrierImpl;
import com.dortevia.fbo.impl.CarrierService;
import com.dortevia.fbo.impl.DiscountImpl;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.orders.PaymentImpl;
import com.dortevia.fbo.impl.shipping.ShipNowOrder;
import com.dortevia.fbo.impl.shipping.ShipSearchItemImpl;
import com.dortevia.fbo.impl.shipping.ShipmentImpl;
import com.dortevia.fbo.impl.tracking.PartTrackingImpl;
import com.dortevia.fbo.impl.wo.MOImpl;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.message.request.GetSOListRequest;
import com.dortevia.fbo.message.request.GetSoSearchListRequest;
import com.dortevia.fbo.orders.Payment;
import com.dortevia.fbo.orders.PurchaseOrder;
import com.dortevia.fbo.orders.PurchaseOrderItem;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickSearchItem;
import com.dortevia.fbo.shipping.ShipSearchItem;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all field-injected; most methods take the current user's
 * id from getEveModule() to decide defaults, location groups and access limits.
 */
@Service
public class OrderManager extends ImplController
{
    /**
     * Used by the sales order save to record the customer's part number for each product line.
     */
    @Autowired
    private LogicCustomerPart logicCustomerPart;
    /**
     * Receives new discounts from createDiscount.
     */
    @Autowired
    private LogicDiscount logicDiscount;
    /**
     * Resolves a payment method by name and saves the POS transaction record in makePayment.
     */
    @Autowired
    private LogicPayment paymentLogic;
    @Autowired
    private LogicReport logicReport;
    /**
     * Supplies product pricing for new lines, plus the update, cancel, void, delete and
     * close-short operations on loaded SO wrappers.
     */
    @Autowired
    private LogicSalesOrder logicSalesOrder;
    /**
     * Saves the purchase order header through saveAndFireEvent before its lines are written, so
     * new headers get their id first.
     */
    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;
    @Autowired
    private LogicWorkOrder logicWorkOrder;
    /**
     * Voids a started pick before an existing sales order changes, and suggests tags and saves
     * picks during quickShip.
     */
    @Autowired
    private LogicPick logicPick;
    /**
     * Gives the current user's location groups, used both to limit order searches and to measure
     * stock in isPartShort.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;
    /**
     * Saves the manufacture order produced by buildBom.
     */
    @Autowired
    private LogicManufactureOrder logicManufactureOrder;
    @Autowired
    private LogicMemo logicMemo;
    @Autowired
    private LogicTransferOrder logicTransferOrder;
    /**
     * Reports available quantities per part and location group for the shortage checks.
     */
    @Autowired
    private LogicInventory logicInventory;
    @Autowired
    private LogicShipping logicShipping;
    /**
     * Hands out the next manufacture order number in createNewMo.
     */
    @Autowired
    private LogicSysProperties logicSysProperties;
    @Autowired
    private LogicCustomField logicCustomField;
    @Autowired
    private LogicProduct logicProduct;
    /**
     * Converts between SalesOrder request objects and SO wrappers in both directions.
     */
    @Autowired
    private SalesOrderConverter salesOrderConverter;
    /**
     * Converts stored sales order items back into request items, and builds a new item record in
     * addSOItem.
     */
    @Autowired
    private SalesOrderItemConverter salesOrderItemConverter;
    @Autowired
    private TaxRateConverter taxRateConverter;

    /**
     * Loads BOMs, picks, transfer orders, work orders and location groups by id or number.
     */
    @Autowired
    private ObjectManager objectManager;
    /**
     * Turns stored purchase order headers and items into PurchaseOrder objects.
     */
    @Autowired
    private DataManager dataManager;
    /**
     * Runs the pick search that quickShip works through.
     */
    @Autowired
    private InventoryManager inventoryManager;

    /**
     * Replaces the injected collaborator with one the caller supplies; the three setters below do
     * the same for their fields.
     */
    @SuppressWarnings("unused")
    public void setLogicInventory(LogicInventory logicInventory) {
        this.logicInventory = logicInventory;
    }

    @SuppressWarnings("unused")
    public void setLogicShipping(LogicShipping logicShipping) {
        this.logicShipping = logicShipping;
    }

    @SuppressWarnings("unused")
    protected void setLogicSalesOrder(LogicSalesOrder logicSalesOrder) {
        this.logicSalesOrder = logicSalesOrder;
    }

    @SuppressWarnings("unused")
    protected void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Returns only purchase orders in BID_REQUEST status within the named location group,
     * reloading each by number so its lines are included; this costs one header query and one line
     * query per order found.
     */
    public List<PurchaseOrder> getPurchaseOrderList(String locationGroup) throws FbiException
    {
        List<PurchaseOrder> pOrder = new ArrayList<>();
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locationGroup);
        if (locationGroupFpo == null)
        {
            // An unknown location group name is reported as an error rather than giving an empty
            // list.
            throw new FbiException(FbiMessage.LOCATIONGROUP_NOT_FOUND);
        }
        List<PurchaseOrderFpo> poList = getPoRepository().findAllByStatusAndLocationGroup(POStatusConst.BID_REQUEST.getId(), locationGroupFpo.getId());

        PurchaseOrder po;
        for (PurchaseOrderFpo poRecord : poList)
        {
            // Reloading by number is what attaches the line items; the search record alone holds
            // only the header.
            po = loadPurchaseOrder(poRecord.getNum());
            pOrder.add(po);
        }
        return pOrder;
    }

    /**
     * Builds a PO wrapper from the stored record with the given number; when no record matches,
     * the fresh wrapper is returned untouched, and loadExistingPo treats that as a new order.
     */
    private PO loadPo(String orderNumber, boolean getNewPoNumber)
    {
        PO po = new PO(getNewPoNumber);
        PurchaseOrderFpo poFpo = getPoRepository().findByNum(orderNumber);
        if (poFpo == null)
        {
            return po;
        }
        po.setPoFpo(poFpo);
        // Looks up the vendor by the id stored on the record so that the wrapper carries the
        // vendor's display name.
        VendorFpo vendorFpo = getVendorRepository().findById(po.getPoFpo().getVendorId());
        po.setVendorName(vendorFpo.getName());

        // The remit address is rebuilt from the flat remit columns of the record, with state and
        // country resolved from the cache by their stored ids.
        AddressFpo addressRemit = new AddressFpo();
        addressRemit.setType(AddressTypeConst.MAIN_OFFICE);
        addressRemit.setAttn(poFpo.getRemitToName());
        addressRemit.setStreet(poFpo.getRemitAddress());
        addressRemit.setCity(poFpo.getRemitCity());
        addressRemit.setZip(poFpo.getRemitZip());
        addressRemit.setState(CacheListType.STATE.getFbData(poFpo.getRemitStateId()));
        addressRemit.setCountry(CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId()));

        // The vendor contact travels with the remit address into the wrapper.
        po.setVendorAddress(addressRemit, poFpo.getVendorContact());

        // The ship-to address is rebuilt the same way but also keeps the residential flag.
        AddressFpo addressShipTo = new AddressFpo();
        addressShipTo.setType(AddressTypeConst.MAIN_OFFICE);
        addressShipTo.setAttn(poFpo.getShipToName());
        addressShipTo.setStreet(poFpo.getShipToAddress());
        addressShipTo.setCity(poFpo.getShipToCity());
        addressShipTo.setZip(poFpo.getShipToZip());
        addressShipTo.setState(CacheListType.STATE.getFbData(poFpo.getShipToStateId()));
        addressShipTo.setCountry(CacheListType.COUNTRY.getFbData(poFpo.getShipToCountryId()));
        addressShipTo.setResidential(poFpo.isShipToResidential());

        // The buyer is attached together with the ship-to address.
        po.setCustomerAddress(addressShipTo, poFpo.getBuyer());
        return po;
    }

    /**
     * Loads a PO and its items from the database and converts them into a PurchaseOrder object.
     * @param number String
     * @throws FbiException
     * @return PurchaseOrder
     */
    public PurchaseOrder loadPurchaseOrder(String number) throws FbiException
    {
        // A missing order gives null instead of an exception, so callers must check the result.
        PurchaseOrderFpo po = getPoRepository().findByNum(number);
        if (po == null)
        {
            return null;
        }
        int poID = po.getId();
        // The header is converted first, then each stored line is appended in the order the
        // repository returns them.
        PurchaseOrder pOrder = dataManager.getPurchaseOrder(po);
        List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(poID);
        PurchaseOrderItem pItem;
        for (PurchaseOrderItemFpo poItemFpo : poItems)
        {
            pItem = dataManager.getPurchaseOrderItem(poItemFpo);
            pOrder.addPurchaseOrderItem(pItem);
        }
        return pOrder;
    }

    /**
     * Maps every filter of the request onto SOSearchParams, runs the search, then fully reloads
     * each hit through loadSalesOrder; unlike getSalesOrderSearchList it sets no start or count,
     * so every match is loaded.
     */
    @FbReadOnlyTransactional
    public List<SalesOrder> getSalesOrderList(GetSOListRequest request)
    {
        List<SalesOrder> salesOrderList = new ArrayList<>();

        SOSearchParams searchParams = new SOSearchParams(request.getSoNum(), request.getStatus());
        searchParams.setCustomerPONum(request.getCustomerPo());
        searchParams.setVendorPONum(request.getVendorPo());
        searchParams.setCustomerName(request.getCustomerName());
        searchParams.setAccountNumber(request.getAccountNumber());
        searchParams.setBillTo(request.getBillTo());
        searchParams.setShipTo(request.getShipTo());
        searchParams.setProductNum(request.getProductNum());
        searchParams.setProductDesc(request.getProductDesc());
        searchParams.setProductDetails(request.getProductDetails());
        searchParams.setSalesman(request.getSalesman());

        // The location group filter is given by name and passed to the search as the group's id in
        // string form.
        if (request.getLocationGroup() != null)
            searchParams.setLocGrp(String.valueOf(getLocationGroupRepository().findByName(request.getLocationGroup()).getId()));

        searchParams.setType(request.getType());
        // The flag is set when the user lacks the SO_OTHERS_SO access right, so the search is then
        // restricted by the user id passed below.
        boolean limitToUser = !getUserAccessRepository().userHasAccess(getEveModule().getUserID(), AccessRights.SO_OTHERS_SO.getAccessRight());
        searchParams.setLimitToUser(limitToUser);
        searchParams.setDateIssuedFrom(request.getDateIssuedFrom());
        searchParams.setDateIssuedTo(request.getDateIssuedTo());
        searchParams.setDateCreatedFrom(request.getDateCreatedFrom());
        searchParams.setDateCreatedTo(request.getDateCreatedTo());
        searchParams.setDateLastModifiedFrom(request.getDateLastModifiedFrom());
        searchParams.setDateLastModifiedTo(request.getDateLastModifiedTo());
        // The request's scheduled date range is applied to the first-ship date fields.
        searchParams.setDateFirstShipFrom(request.getDateScheduledFrom());
        searchParams.setDateFirstShipTo(request.getDateScheduledTo());
        searchParams.setDateCompletedFrom(request.getDateCompletedFrom());
        searchParams.setDateCompletedTo(request.getDateCompletedTo());

        // Add groups per user
        Integer[] userLocationGroups = logicLocationGroup.getUserLocationGroups();

        // Besides the parameters, the search also receives the user id and the user's location
        // groups.
        SearchResultsTransformer<SOSearch> searchObjects = getSoRepository().salesOrderSearch(searchParams, getEveModule().getUserID(), userLocationGroups);
        for (SOSearch data : searchObjects.getResultList())
        {
            // Each result number is loaded again in full, so the cost grows with the number of
            // matches.
            SalesOrder so = loadSalesOrder(data.getNum());
            salesOrderList.add(so);
        }

        return salesOrderList;
    }

    /**
     * Turns the POS transactions recorded against the sales order id into Payment objects; only
     * amount, dates, method name and info are copied, and an order with no transactions gives an
     * empty list.
     */
    @FbReadOnlyTransactional
    public List<Payment> getPaymentList(int soId)
    {
        List<Payment> paymentList = new ArrayList<>();

        List<PaymentTransformer> fbPaymentList = getPOSTransactionRepository().findPosTransactionsBySoId(soId);
        for (PaymentTransformer transformer : fbPaymentList)
        {
            Payment payment = new PaymentImpl();
            payment.setAmount(transformer.getAmount());
            payment.setPaymentDate(transformer.getDateTime());
            payment.setExpirationDate(transformer.getExpDate());
            payment.setPaymentMethod(transformer.getPaymentMethodName());
            payment.setInfo(transformer.getInfo());
            paymentList.add(payment);
        }
        return paymentList;
    }

    /**
     * Uses the same filter mapping as getSalesOrderList but adds paging through start index and
     * record count, and returns the raw search rows without loading any order.
     */
    @FbReadOnlyTransactional
    public List<SOSearch> getSalesOrderSearchList(GetSoSearchListRequest request)
    {
        SOSearchParams searchParams = new SOSearchParams(request.getSoNum(), request.getStatus());
        searchParams.setStart(request.getStartIndex());
        searchParams.setCount(request.getRecordCount());
        searchParams.setCustomerPONum(request.getCustomerPo());
        searchParams.setVendorPONum(request.getVendorPo());
        searchParams.setCustomerName(request.getCustomerName());
        searchParams.setAccountNumber(request.getAccountNumber());
        searchParams.setBillTo(request.getBillTo());
        searchParams.setShipTo(request.getShipTo());
        searchParams.setProductNum(request.getProductNum());
        searchParams.setProductDesc(request.getProductDesc());
        searchParams.setProductDetails(request.getProductDetails());
        searchParams.setSalesman(request.getSalesman());

        if (request.getLocationGroup() != null)
            searchParams.setLocGrp(String.valueOf(getLocationGroupRepository().findByName(request.getLocationGroup()).getId()));

        searchParams.setType(request.getType());

        boolean limitToUser = !getUserAccessRepository().userHasAccess(getEveModule().getUserID(), AccessRights.SO_OTHERS_SO.getAccessRight());
        searchParams.setLimitToUser(limitToUser);
        searchParams.setDateIssuedFrom(request.getDateIssuedFrom());
        searchParams.setDateIssuedTo(request.getDateIssuedTo());
        searchParams.setDateCreatedFrom(request.getDateCreatedFrom());
        searchParams.setDateCreatedTo(request.getDateCreatedTo());
        searchParams.setDateLastModifiedFrom(request.getDateLastModifiedFrom());
        searchParams.setDateLastModifiedTo(request.getDateLastModifiedTo());
        searchParams.setDateFirstShipFrom(request.getDateScheduledFrom());
        searchParams.setDateFirstShipTo(request.getDateScheduledTo());
        searchParams.setDateCompletedFrom(request.getDateCompletedFrom());
        searchParams.setDateCompletedTo(request.getDateCompletedTo());

        // Restricts the results to the location groups the user belongs to.
        Integer[] userLocationGroups = logicLocationGroup.getUserLocationGroups();

        SearchResultsTransformer<SOSearch> searchObjects = getSoRepository().salesOrderSearch(searchParams, getEveModule().getUserID(), userLocationGroups);

        return searchObjects.getResultList();
    }


    @SuppressWarnings("checkstyle:JavadocVariable")
    @FbReadOnlyTransactional
    public SalesOrder loadSalesOrder(String number)
    {
        SalesOrderFpo soRecord = getSoRepository().findByNum(number);
        if (soRecord == null)
            return null;

        SO so = loadSO(soRecord.getNum(), false);
        return salesOrderConverter.toObject(so);
    }

    /**
     * Acts only when the price is not in the home currency and the PO has a positive currency id;
     * the line's total cost is then passed through UtilCurrency.convertFromHomeCurrency with the
     * PO's rate and the costs are updated from the result.
     */
    private void setUnitCost(PurchaseOrderItemFpo itemFpo, int currencyId, double currencyRate, boolean priceIsHomeCurrency)
    {
        if (!priceIsHomeCurrency)
        {
            if (currencyId > 0)
            {
                itemFpo.updateCosts(UtilCurrency.convertFromHomeCurrency(itemFpo.getTotalCost(), currencyRate));
            }
        }
    }

    /**
     * Saves a PurchaseOrder: it checks the status, builds the header, resolves vendor, currency,
     * QB class and location group, assigns the number and saves the header; it then writes the
     * lines in request order and deletes the stored lines the request no longer lists.
     */
    public PurchaseOrder savePurchaseOrder(PurchaseOrder purchaseOrder) throws FbiException
    {
        // The status must be a known POStatusConst id; the check runs before anything is written.
        if (POStatusConst.getConstant(purchaseOrder.getStatus()) == null)
            throw new FbiException(FbiMessage.INVALID_STATUS, UtilFbiMessage.formatMessage(FbiMessage.INVALID_STATUS, purchaseOrder.getStatus()));

        // savePORecord reuses the stored header for the number or starts a new one and copies the
        // request's fields, but it does not save.
        PurchaseOrderFpo poFpo = savePORecord(purchaseOrder);
        // The vendor name must exist; remit and ship-to addresses left blank by the request are
        // filled with the vendor's default addresses.
        VendorFpo vendorFpo = setPOAddresses(purchaseOrder, poFpo);

        // Currency and rate are resolved from the vendor only when multi-currency is on.
        if (UtilCurrency.isMultiCurrency())
        {
            setPoCurrency(purchaseOrder, poFpo);
        }
        // An empty class name sets class id 1; a named class that is not found stops the save.
        String qbClass =  purchaseOrder.getQBClass();
        if (!Util.isEmpty(qbClass))
        {
            QbClassFpo qbClassFpo = getQbClassRepository().findByName(qbClass);
            if (qbClassFpo == null)
                throw new FbiException(FbiMessage.UNKNOWN_CLASS, UtilFbiMessage.formatMessage(FbiMessage.UNKNOWN_CLASS, qbClass));

            poFpo.setQbClassId(qbClassFpo.getId());
        }
        else
            poFpo.setQbClassId(1);

        // A named location group must exist; with no name, the group mapped to the current user is
        // used.
        if (!Util.isEmpty(purchaseOrder.getLocationGroup()))
        {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(purchaseOrder.getLocationGroup());
            if (locationGroupFpo == null)
                throw new FbiException(FbiMessage.LOCATIONGROUP_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.LOCATIONGROUP_NOT_FOUND, purchaseOrder.getLocationGroup()));

            poFpo.setLocationGroupId(locationGroupFpo.getId());
        }
        else
            poFpo.setLocationGroupId(getUserToLgRepository().findLocationGroupIdByUserId(getEveModule().getUserID()));

        // A vendor SO number is only overwritten when the request supplies one.
        if (purchaseOrder.getVendorSONum() != null)
            poFpo.setVendorSO(purchaseOrder.getVendorSONum());

        // A blank number takes the next auto number; a given number must be unique apart from this
        // PO's own id.
        String poNum = setPONum(purchaseOrder.getNumber(), poFpo.getId());
        poFpo.setNum(poNum);

        // The header is saved before the lines because each line needs the header id, which a new
        // PO only gets when it is saved.
        poFpo = logicPurchaseOrder.saveAndFireEvent(poFpo);
        // NOW GO INTO THE ITEMS
        PurchaseOrderItemFpo poItem;
        List<PurchaseOrderItem> itemList = purchaseOrder.getPurchaseOrderItems();
        // This list starts as every stored line of the PO; each request line removes its match,
        // and whatever is left after the loop is deleted.
        List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(poFpo.getId());
        // Lines are renumbered 1, 2, 3 and so on in request order, whatever numbers they had
        // before.
        int lineNum = 1 ;
        for (PurchaseOrderItem orderItem : itemList)
        {
            // A positive id edits the stored line; any other id creates a new line.
            int id = orderItem.getID();
            if (id > 0)
            {
                poItem = getPoItemRepository().findById(id);
            }
            else
            {
                poItem = new PurchaseOrderItemFpo();
            }
            // Removes the stored line with the same id from the delete list so that it survives.
            poItems = checkPOItem(poItems, poItem);

            poItem.setPoId(poFpo.getId());

            // The part must exist and must not be configurable.
            PartFpo partFpo = getPartRepository().findByNum(orderItem.getPartNumber());
            if (partFpo == null)
                throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, orderItem.getPartNumber()));

            if (partFpo.isConfigurable())
                throw new FbiException(FbiMessage.CONFIGURABLE_PART_PO, UtilFbiMessage.formatMessage(FbiMessage.CONFIGURABLE_PART_PO, partFpo.getNum()));

            // Get the UOM and check if is Integer and to fullfill is integer
            UomFpo uomFPO = getUomRepository().findByCode(orderItem.getUOMCode());
            if (uomFPO == null)
            {
                // The UOM is tried by code, then by name, and then falls back to the part's own
                // UOM.
                uomFPO = getUomRepository().findByName(orderItem.getUOMCode());
                if (uomFPO == null)
                    uomFPO = getUomRepository().findById(partFpo.getUomId());
            }

            // This tests the request quantity, or the item's own quantity when none is given.
            Quantity requestedQty = orderItem.getQuantity() != null ? orderItem.getQuantity() : poItem.getQtyToFulfill();
            // For example, a quantity of 2.5 is rejected when the chosen UOM is integral.
            if (uomFPO.isIntegral() && !requestedQty.isIntegral())
                throw new FbiException(FbiMessage.UOM_INTEGER_NONINT_VALUE, UtilFbiMessage.formatMessage(FbiMessage.UOM_INTEGER_NONINT_VALUE, orderItem.getUOMCode()));

            poItem.setUomId(uomFPO.getId());

            // The vendor part is matched on the part's default UOM, not on the UOM chosen for the
            // line.
            VendorPartFpo vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(vendorFpo.getId(), partFpo.getId(), partFpo.getUomId());

            poItem.setPartId(partFpo.getId());
            poItem.setPartNum(orderItem.getPartNumber());
            poItem.setDescription(partFpo.getDescription());
            // The vendor part number is taken from the request first, then from the vendor part
            // record; otherwise the stored value stays.
            if (orderItem.getVendorPartNum() != null)
            {
                poItem.setVendorPartNum(orderItem.getVendorPartNum());
            }
            else if (vendorPartFpo != null)
            {
                poItem.setVendorPartNum(vendorPartFpo.getVendorPartNumber());
            }
            int itemType = orderItem.getType();
            // Item type and item status must both be known constants, otherwise the save stops
            // with INVALID_TYPE or INVALID_STATUS.
            if (POItemTypeConst.getConstant(itemType) == null)
                throw new FbiException(FbiMessage.INVALID_TYPE, UtilFbiMessage.formatMessage(FbiMessage.INVALID_TYPE, itemType));

            poItem.setTypeId(orderItem.getType());
            if (POItemStatusConst.getConstant(orderItem.getStatus()) == null)
                throw new FbiException(FbiMessage.INVALID_STATUS, UtilFbiMessage.formatMessage(FbiMessage.INVALID_STATUS, orderItem.getStatus()));

            poItem.setStatusId(orderItem.getStatus());
            // A null quantity keeps the line's stored quantity to fulfill.
            if (orderItem.getQuantity() != null)
            {
                poItem.setQtyToFulfill(orderItem.getQuantity());
            }
            poItem.setNote(orderItem.getNote());
            // Outsourced lines carry zero cost in both total and multi-currency total.
            if (poItem.getTypeId() == POItemTypeConst.OUT_SOURCED.getId())
            {
                poItem.updateCosts(Money.ZERO);
                poItem.setMcTotalCost(Money.ZERO);
            }
            else
            {
                // Cost comes from the first available of: the request's unit cost, the vendor's
                // last cost, or the part's standard cost, each multiplied by the quantity; for
                // example, a unit cost of 2.00 with quantity 5 gives a total of 10.00.
                if (orderItem.getUnitCost() != null)
                {
                    poItem.updateCosts(orderItem.getUnitCost().multiply(poItem.getQtyToFulfill()));
                }
                else
                {
                    if (vendorPartFpo != null)
                    {
                        Money totalCost = vendorPartFpo.getLastCost().multiply(poItem.getQtyToFulfill());
                        // When the line UOM differs from the vendor part UOM the total is
                        // converted; a null conversion leaves the unconverted total in place.
                        if (poItem.getUomId() != vendorPartFpo.getUomId()) {
                            Money convertedCost = UOMUtil.convertMoney(totalCost, poItem.getUomId(), vendorPartFpo.getUomId(), true);
                            if (convertedCost != null) {
                                totalCost = convertedCost;
                            }
                        }

                        // Credit returns are negated on both fallback cost paths; a unit cost
                        // given on the request is used as given.
                        if (poItem.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()) // Negate if Credit return
                        {
                            totalCost = totalCost.negate();
                        }
                        poItem.updateCosts(totalCost);
                    }
                    else
                    {
                        // Same cost rule using the part's standard cost, with the UOM conversion
                        // and the credit-return negation repeated.
                        PartFpo tempPR = getPartRepository().findByNum(poItem.getPartNum());
                        Money totalCost = tempPR.getStdCost().multiply(poItem.getQtyToFulfill());
                        if (poItem.getUomId() != tempPR.getUomId()) {
                            Money convertedCost = UOMUtil.convertMoney(totalCost, poItem.getUomId(), tempPR.getUomId(), true);
                            if (convertedCost != null) {
                                totalCost = convertedCost;
                            }
                        }

                        if (poItem.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()) // Negate if Credit return
                        {
                            totalCost = totalCost.negate();
                        }
                        poItem.updateCosts(totalCost);
                    }
                }
            }
            // The line's QB class follows the header rule: a null name gives id 1, and an unknown
            // name stops the save.
            if (orderItem.getQBClass() != null)
            {
                QbClassFpo qbClassFpo = getQbClassRepository().findByName(orderItem.getQBClass());
                if (qbClassFpo == null)
                    throw new FbiException(FbiMessage.UNKNOWN_CLASS, UtilFbiMessage.formatMessage(FbiMessage.UNKNOWN_CLASS, orderItem.getQBClass()));

                poItem.setQbClassId(qbClassFpo.getId());
            }
            else
                poItem.setQbClassId(1);

            // Revision, quantity fulfilled and quantity picked are only overwritten when the
            // request supplies them.
            if (orderItem.getRevisionLevel() != null)
            {
                poItem.setRevLevel(orderItem.getRevisionLevel());
            }
            if (orderItem.getQuantityFulfilled() != null)
            {
                poItem.setQtyFulfilled(orderItem.getQuantityFulfilled());
            }
            if (orderItem.getQuantityPicked() != null)
            {
                poItem.setQtyPicked(orderItem.getQuantityPicked());
            }
            poItem.setPoId(poFpo.getId());
            // A missing scheduled date defaults to the time of the save.
            if (orderItem.getScheduledFulfillmentDate() != null)
            {
                poItem.setDateScheduledFulfillment(orderItem.getScheduledFulfillmentDate());
            }
            else
            {
                poItem.setDateScheduledFulfillment(new Date());
            }
            if (orderItem.getLastFulfillmentDate() != null)
            {
                poItem.setDateLastFulfillment(orderItem.getLastFulfillmentDate());
            }
            poItem.setPoId(poFpo.getId());
            // lineNum advances here only, so the line numbers follow the order of the request
            // list.
            poItem.setPoLineItem(lineNum++);
            // The multi-currency total takes the cost before setUnitCost may convert the line
            // costs below.
            poItem.setMcTotalCost(poItem.getTotalCost());

            if (UtilCurrency.isMultiCurrency())
            {
                // Convert the cost out of the home currency when it wasn't given in it
                setUnitCost(poItem, poFpo.getCurrencyId(), poFpo.getCurrencyRate(), purchaseOrder.isCostIsHomeCurrency());
            }
            getPoItemRepository().save(poItem);
        }

        // Stored lines that no request line claimed are deleted.
        for (PurchaseOrderItemFpo itemFpo : poItems) {
            getPoItemRepository().delete(itemFpo);
        }

        // Returns the saved header converted back through dataManager.
        return dataManager.getPurchaseOrder(poFpo);
    }

    /**
     * Shortcut that rebuilds the items from the request and allows a new SO number when loading.
     */
    @FbNewTransactional
    public SalesOrder saveSalesOrder(SalesOrder salesOrder, boolean saveSo) throws FbiException
    {
        return saveSalesOrder(salesOrder, saveSo, false, true);
    }

    /**
     * Saves a SalesOrder in a new transaction. <br>
     * @param salesOrder    the order to save
     * @param saveSo        true to persist the order
     * @param ignoreItems   true to keep the stored items of an existing order
     * @param getNewSoNumber passed on when loading an existing order
     * @return {@link SalesOrder}
     * @throws FbiException on failure to save.
     */
    @FbNewTransactional
    public SalesOrder saveSalesOrder(SalesOrder salesOrder, boolean saveSo, boolean ignoreItems, boolean getNewSoNumber) throws FbiException
    {
        // Always false; loadExistingSO only checks number uniqueness when it turns this on for a
        // number it cannot find.
        final boolean newFlag = false;
        SO so;
        if (Util.isEmpty(salesOrder.getNumber()))
        {
            // With no number given, the current auto number is read; createNewSO uses it only when
            // the order is actually being saved.
            String nextOrderNumber = getSysPropertyRepository().getSysProperties(SystemPropertyConst.SO_AUTO_NUMBER.getName());
            so = createNewSO(saveSo, nextOrderNumber);
        }
        else
        {
            so = loadExistingSO(salesOrder.getNumber(), newFlag, getNewSoNumber);
        }
        // If the number belongs to a stored order whose id differs from the request's, the number
        // is taken; for example, sending id 0 with an existing order's number fails, so updates
        // must carry the order id.
        if (so.getSoFpo().getId() > 0 && so.getSoFpo().getId() != salesOrder.getID())
            throw new FbiException(FbiMessage.DUPLICATE_ORDER_NUMBER, UtilFbiMessage.formatMessage(FbiMessage.DUPLICATE_ORDER_NUMBER, salesOrder.getNumber()));

        // Issuing is only allowed from ESTIMATE status on an existing order.
        if (so.getSoFpo().getId() > 0 && salesOrder.getIssueFlag() && SOStatusConst.getConstant(so.getStatus()) != SOStatusConst.ESTIMATE)
        {
            throw new FbiException("Order is already issued.");
        }


        // Void a single started pick of an existing order before it changes
        if (so.getSoFpo().getId() > 0)
        {
            List<PickFpo> pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
            // Only when there is exactly one pick and it is STARTED is it voided before the lines
            // change; other picks are left as they are.
            if (pickFpoList.size() == 1 && pickFpoList.get(0).getStatusId() == PickStatusConst.STARTED.getId())
            {
                try {
                    logicPick.voidPick(pickFpoList.get(0));
                } catch (FBException e) {
                    throw new FbiException(e.getMessage());
                }
            }
        }

        // FIRST TAKE EVERYTHING THAT WAS THERE FROM THE GET AND ENTER INTO SO
        so = salesOrderConverter.toRecord(salesOrder, so);
        // For an existing order this path keeps the stored lines: they are turned back into
        // request items, replacing any items the caller sent, and the order is saved without
        // rebuilding them.
        if (ignoreItems && so.getSoFpo().getId() > 0)
        {
            try
            {
                List<SalesOrderItem> itemList = new ArrayList<>();
                for (SOItem soItem : so.getSoItems())
                {
                    itemList.add(salesOrderItemConverter.toObject(soItem.getSalesOrderItemFpo()));
                }
                salesOrder.setSalesOrderItems(new ArrayList<>(itemList));

                so = saveSalesOrder(salesOrder, so, saveSo);
                salesOrder.setID(so.getSoFpo().getId());
                salesOrder.setTotalPrice(so.getTotalPrice());
                salesOrder.setTotalTax(so.getSoFpo().getTotalTax());

                return salesOrder;
            }
            catch (IllegalArgumentException | FBException e)
            {
                FBLogger.error(e.getMessage(), e);
                throw new FbiException(FbiMessage.GENERAL_SO_ERROR, e.getMessage(), e);
            }
        }

        // Remove the existing items; they are rebuilt from the passed item list
        try
        {
            // All current lines are cleared; the loop below recreates them from the request.
            so.removeAllItems();
        }
        catch (SOItemException e)
        {
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, e.getMessage(), e);
        }

        // Kit tracking: kitHeaderID holds the id of the most recent KIT header and hasKitItems
        // says whether a kit line followed it; for example KIT, kit line, SALE is accepted, but
        // KIT, SALE fails at SALE with SO_KIT_FOLLOW_HEADER.
        int kitHeaderID = 0;
        boolean hasKitItems = false;

        List<SalesOrderItem> itemList = salesOrder.getSalesOrderItems();

        // A null item list is treated as empty, so the order is saved with no lines.
        if (itemList == null)
        {
            itemList = new ArrayList<>();
        }

        for (SalesOrderItem orderItem : itemList)
        {
            SOItem soItem;
            boolean exists = false;
            try
            {
                // Looks up the line number the request names; an IndexOutOfBoundsException means
                // there is no such line and a new item is created further down.
                soItem = so.getItem(orderItem.getLineItem());
                exists = true;
            }
            catch (IndexOutOfBoundsException ignore)
            {
                soItem = null;
            }

            boolean kitItem;
            switch (SOItemTypeConst.getConstant(orderItem.getItemType()))
            {
                // Subtotal lines get a fixed name and are never taxable; outside the US they also
                // take the cached tax entry with id 1.
                case SUBTOTAL:
                    if (soItem == null)
                    {
                        soItem = so.createSoItem();
                        so.addItem(soItem);
                    }
                    soItem.setTypeID(SOItemTypeConst.SUBTOTAL.getId());
                    soItem.setSubtotalName("Subtotal");
                    soItem.getSalesOrderItemFpo().setTaxableFlag(false);
                    if (!PropertyUtil.isUs())
                    {
                        TaxRateSearch taxRate = CacheListType.TAX.getFbData(1);
                        soItem.getSalesOrderItemFpo().setTaxId(taxRate.getId());
                        soItem.getSalesOrderItemFpo().setTaxRate(taxRate.getRate());
                    }
                    break;
                // Note lines carry only a description and are never taxable.
                case NOTE:
                    if (soItem == null)
                    {
                        soItem = so.createSoItem();
                        so.addItem(soItem);
                    }
                    soItem.setTypeID(SOItemTypeConst.NOTE.getId());
                    soItem.getSalesOrderItemFpo().setDescription(orderItem.getDescription());
                    soItem.getSalesOrderItemFpo().setTaxableFlag(false);
                    break;
                // The discount is found by name through the product number field; a missing
                // discount is reported as PRODUCT_NOT_FOUND.
                case DISCOUNT_AMOUNT:
                case DISCOUNT_PERCENTAGE:
                    if (soItem == null)
                    {
                        soItem = so.createSoItem();
                        so.addItem(soItem);
                    }
                    soItem.setTypeID(orderItem.getItemType());
                    DiscountFpo discountFpo = null;
                    if (orderItem.getProductNumber() != null)
                    {
                        discountFpo = getDiscountRepository().findByName(orderItem.getProductNumber());
                    }
                    if (discountFpo == null) {
                        throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PRODUCT_NOT_FOUND, orderItem.getProductNumber()));
                    }
                    // Stores the discount id together with the request's total price as the
                    // discount amount.
                    soItem.setDiscount(discountFpo.getId(), orderItem.getTotalPrice());
                    if (orderItem.getTaxable() != null)
                    {
                        soItem.getSalesOrderItemFpo().setTaxableFlag(orderItem.getTaxable());
                    }
                    else
                    {
                        // Discounts are taxable unless the request says otherwise.
                        soItem.getSalesOrderItemFpo().setTaxableFlag(true);
                    }
                    setItemTax(orderItem.getTaxName(), soItem);
                    kitItem = orderItem.getKitItemFlag();

                    // A kit line after a kit header is linked to that header and ends the case
                    // here.
                    if (kitItem && kitHeaderID != 0)
                    {
                        soItem.getSalesOrderItemFpo().setShowItemFlag(orderItem.getShowItemFlag());
                        soItem.setKitParentLink(kitHeaderID);
                        hasKitItems = true;
                        break;
                    }

                    if (kitItem)
                    {
                        throw new FbiException(FbiMessage.SO_KIT_FOLLOW_HEADER, UtilFbiMessage.formatMessage(FbiMessage.SO_KIT_FOLLOW_HEADER, orderItem.getProductNumber()));
                    }

                    // A plain line right after a kit header that had no kit lines breaks the kit
                    // rule.
                    if (!kitItem && kitHeaderID != 0 && !hasKitItems)
                    {
                        throw new FbiException(FbiMessage.SO_KIT_FOLLOW_HEADER, UtilFbiMessage.formatMessage(FbiMessage.SO_KIT_FOLLOW_HEADER, orderItem.getProductNumber()));
                    }
                    kitHeaderID = 0;
                    break;
                // The tax line's rate is found by name through the product number field.
                case TAX:
                    if (soItem == null)
                    {
                        soItem = so.createSoItem();
                        so.addItem(soItem);
                    }
                    soItem.setTypeID(orderItem.getItemType());

                    TaxRateFpo taxRateItem = null;
                    if (orderItem.getProductNumber() != null)
                        taxRateItem = getTaxRateRepository().findByName(orderItem.getProductNumber());

                    if (taxRateItem == null)
                    {
                        throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PRODUCT_NOT_FOUND, orderItem.getProductNumber()));
                    }

                    // A flat-rate tax with a positive total on the request uses that amount;
                    // otherwise the stored rate applies.
                    if ((taxRateItem.getTypeId() == TaxRateTypeConst.FLAT_RATE.getId()) && orderItem.getTotalPrice().greaterThan(Money.ZERO))
                    {
                        soItem.setTaxRate(taxRateItem.getId(), orderItem.getTotalPrice());
                    }
                    else
                    {
                        soItem.setTaxRate(taxRateItem.getId());
                    }

                    kitItem = orderItem.getKitItemFlag();

                    if (kitItem && kitHeaderID != 0)
                    {
                        soItem.getSalesOrderItemFpo().setShowItemFlag(orderItem.getShowItemFlag());
                        soItem.setKitParentLink(kitHeaderID);
                        hasKitItems = true;
                        break;
                    }

                    if (kitItem)
                    {
                        throw new FbiException(FbiMessage.SO_KIT_FOLLOW_HEADER, UtilFbiMessage.formatMessage(FbiMessage.SO_KIT_FOLLOW_HEADER, orderItem.getProductNumber()));
                    }

                    if (!kitItem && kitHeaderID != 0 && !hasKitItems)
                    {
                        throw new FbiException(FbiMessage.SO_KIT_FOLLOW_HEADER, UtilFbiMessage.formatMessage(FbiMessage.SO_KIT_FOLLOW_HEADER, orderItem.getProductNumber()));
                    }

                    kitHeaderID = 0;
                    break;
                // Misc lines need no product; they take product number, description, note,
                // quantity and price directly from the request.
                case MISC_CREDIT:
                case MISC_SALE:
                    if (soItem == null)
                    {
                        soItem = so.createSoItem();
                        so.addItem(soItem);
                    }
                    soItem.setTypeID(orderItem.getItemType());
                    soItem.getSalesOrderItemFpo().setProductNum(orderItem.getProductNumber());
                    soItem.getSalesOrderItemFpo().setDescription(orderItem.getDescription());
                    soItem.getSalesOrderItemFpo().setNote(orderItem.getNote());

                    // Get the UOM and check
                    UomFpo uomFPO = null;
                    // A valid UOM code is required; there is no fallback for misc lines.
                    if (orderItem.getUOMCode() != null)
                    {
                        uomFPO = getUomRepository().findByCode(orderItem.getUOMCode());
                    }
                    if (uomFPO == null) {
                        throw new FbiException(FbiMessage.UOM_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.UOM_NOT_FOUND, orderItem.getUOMCode()));
                    }
                    // This tests the request quantity that is set on the next lines.
                    if (uomFPO.isIntegral() && orderItem.getQuantity() != null && !orderItem.getQuantity().isIntegral()) {
                        // Integral UOM is not valid for this value
                        throw new FbiException(FbiMessage.UOM_INTEGER_NONINT_VALUE, UtilFbiMessage.formatMessage(FbiMessage.UOM_INTEGER_NONINT_VALUE,
                                uomFPO.getName()));
                    }
                    soItem.setUomId(uomFPO.getId());

                    // Quantity and price are written after the integral check above, so a
                    // non-integral quantity never reaches the line.
                    soItem.setQuantity(orderItem.getQuantity());
                    soItem.setUnitPrice(orderItem.getProductPrice());
                    soItem.getSalesOrderItemFpo().setCustomFieldMap(LogicCustomField.getCustomFieldMap(orderItem.getCustomFieldList(),
                            RecordTypeConst.SO_ITEM.getId()));
                    setItemTax(orderItem.getTaxName(), soItem);
                    if (orderItem.getTaxable() != null)
                    {
                        soItem.getSalesOrderItemFpo().setTaxableFlag(orderItem.getTaxable());
                    }
                    soItem.getSalesOrderItemFpo().setQbClassId(getItemQbClass(orderItem));
                    break;
                default:
                    // Product lines: the product must exist, found by number.
                    ProductFpo productFpo = null;
                    if (orderItem.getProductNumber() != null)
                        productFpo = getProductRepository().findByNumber(orderItem.getProductNumber());
                    if (productFpo == null)
                    {
                        throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PRODUCT_NOT_FOUND, orderItem.getProductNumber()));
                    }

                    PartFpo partFpo;

                    // A product with part id 0 gets an empty PartFpo, so the part checks below see
                    // default values.
                    if (productFpo.getPartId() == 0)
                    {
                        partFpo = new PartFpo();
                    }
                    else
                    {
                        partFpo = getPartRepository().findById(productFpo.getPartId());
                    }

                    // Only a new line is priced for the customer and takes the product's taxable
                    // flag; an existing line keeps its pricing.
                    if (soItem == null)
                    {
                        soItem = so.createSoItem();
                        logicSalesOrder.setProductPricing(soItem, productFpo.getId(), so.getSoFpo().getCustomerId());
                        soItem.getSalesOrderItemFpo().setTaxableFlag(productFpo.isTaxableFlag());
                    }
                    soItem.getSalesOrderItemFpo().setCustomFieldMap(LogicCustomField.getCustomFieldMap(orderItem.getCustomFieldList(),
                            RecordTypeConst.SO_ITEM.getId()));
                    setItemTax(orderItem.getTaxName(), soItem);
                    // Without a quantity on the request, the quantity already on the line is kept.
                    if (orderItem.getQuantity() != null)
                        soItem.setQtyToFulfill(orderItem.getQuantity());

                    soItem.setTypeID(orderItem.getItemType());
                    soItem.getSalesOrderItemFpo().setNote(orderItem.getNote());

                    UOM partDefaultUOM = UOMUtil.getUom(partFpo.getUomId(), true);

                    UomFpo uomFPO2 = null;
                    if (orderItem.getUOMCode() != null)
                    {
                        // The UOM is taken by code when given, otherwise from the part's UOM.
                        uomFPO2 = getUomRepository().findByCode(orderItem.getUOMCode());
                    }
                    if (uomFPO2 == null)
                        uomFPO2 = getUomRepository().findById(partFpo.getUomId());

                    UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(uomFPO2.getId(), partDefaultUOM.getUomId());

                    // A UOM other than the part's default needs a stored conversion to the part's
                    // UOM.
                    if ((uomFPO2.getId() != partDefaultUOM.getUomId()) && (uomConversionFpo == null))
                    {
                        throw new FbiException(FbiMessage.UOM_INCOMPATABLE);
                    }
                    // The integral check runs on the line's quantity, which may be the one already
                    // on the line when the request gave none.
                    if (uomFPO2.isIntegral() && !soItem.getQuantity().isIntegral())
                    { // Integral UOM is not valid for this value
                        throw new FbiException(FbiMessage.UOM_INTEGER_NONINT_VALUE, UtilFbiMessage.formatMessage(FbiMessage.UOM_INTEGER_NONINT_VALUE, uomFPO2.getName()));
                    }
                    soItem.setUomId(uomFPO2.getId());

                    if (orderItem.getProductPrice() != null)
                    {
                        // When totals include tax the request price is taken as gross: for
                        // example, 110 with a tax rate of 0.10 gives a unit price of 100.
                        if (so.getSoFpo().isTotalIncludesTax())
                        {
                            soItem.setUnitPrice(orderItem.getProductPrice().divide(1.0 + orderItem.getTaxRate()));
                        }
                        else
                        {
                            soItem.setUnitPrice(orderItem.getProductPrice());
                        }
                    }
                    else
                    {
                        // With no price given, the total is the line's unit price times one chosen
                        // UOM expressed in the part's UOM; for example, if one chosen unit
                        // converts to 12 part units, the total is the unit price times 12.
                        Money totPrice;
                        if (uomFPO2.getId() == partDefaultUOM.getUomId())
                        {
                            totPrice = soItem.getSalesOrderItemFpo().getUnitPrice();
                        }
                        else
                        {
                            Quantity newQty = UOMUtil.convertQty(Quantity.ONE, uomFPO2.getId(), partDefaultUOM.getUomId(), true);
                            totPrice = soItem.getSalesOrderItemFpo().getUnitPrice().multiply(newQty);

                        }
                        soItem.getSalesOrderItemFpo().setTotalPrice(totPrice);
                        // The price that was used is written back onto the request item.
                        orderItem.setProductPrice(soItem.getSalesOrderItemFpo().getUnitPrice());
                    }

                    // Parts that are not inventory parts get a total cost of standard cost times
                    // the quantity converted into the part's UOM.
                    if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId())
                    {
                        Quantity qty = UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyToFulfill(), uomFPO2.getId(), partDefaultUOM.getUomId(), true);
                        soItem.getSalesOrderItemFpo().setTotalCost(partFpo.getStdCost().multiply(qty));
                    }

                    if (orderItem.getTaxable() != null)
                    {
                        soItem.getSalesOrderItemFpo().setTaxableFlag(orderItem.getTaxable());
                    }

                    soItem.getSalesOrderItemFpo().setQbClassId(getItemQbClass(orderItem));
                    soItem.getSalesOrderItemFpo().setCustomerPartNum(orderItem.getCustomerPartNum());

                    // Records the customer part number for this customer and line.
                    logicCustomerPart.updateCustomerPart(null, so.getSoFpo().getCustomerId(), soItem.getSalesOrderItemFpo(), null);

                    // Parts marked always-manufacture get manufacture items from their default
                    // BOM, except on credit return lines.
                    if (partFpo.isAlwaysManufacture())
                    {
                        if (soItem.getType().getId() != SOItemTypeConst.CREDIT_RETURN.getId())
                        {
                            BOM bom = objectManager.getBom(partFpo.getDefaultBomId());
                            int locationGroupID = so.getSoFpo().getLocationGroupId();

                            boolean manufacture = true;
                            //if this BOM can check on the fly and can't build this part at this time, ignore the manufacture order

                            if (bom != null && (bom.getAutoCreateTypeID() == BOMAutoCreateTypeConst.ORDER_QTY.getId() || bom.getAutoCreateTypeID() == BOMAutoCreateTypeConst.SHORT_QTY.getId()))
                            {
                                Quantity qtyInPartUOM = UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyToFulfill(), soItem.getSalesOrderItemFpo().getUomId(), partFpo.getUomId(), true);
                                manufacture = isPartShort(partFpo.getId(), qtyInPartUOM, locationGroupID, soItem);
                            }

                            if (bom != null && manufacture)
                            {
                                ArrayList<MOItem> moItems = new ArrayList<>();
                                Quantity qtyToBuild;
                                // SHORT_QTY builds only the shortfall: needing 10 with 4 available
                                // gives 6, while with -3 available min(10, 13) gives 10; other
                                // types build the whole quantity.
                                if (bom.getAutoCreateTypeID() == BOMAutoCreateTypeConst.SHORT_QTY.getId())
                                    qtyToBuild = Quantity.min(soItem.getSalesOrderItemFpo().getQtyToFulfill(), soItem.getSalesOrderItemFpo().getQtyToFulfill().subtract(soItem.getQtyAvailable()));
                                else
                                    qtyToBuild = soItem.getSalesOrderItemFpo().getQtyToFulfill();
                                Quantity qtyInBomUOM = UOMUtil.convertQty(qtyToBuild, soItem.getSalesOrderItemFpo().getUomId(), partFpo.getUomId(), true);
                                // Builds the MO item tree from temporary id 0 at stage level 1,
                                // using the order's class and priority.
                                populateMOItems(0, qtyInBomUOM, bom, so.getSoFpo().getQbClassId(), moItems, locationGroupID, 1, so.getSoFpo().getPriorityId());
                                soItem.setMoItems(moItems);
                                soItem.updateMoItems();
                                // The manufacture items are scheduled for the line's fulfillment
                                // date.
                                LogicManufactureOrder.updateMoItemDateScheduled(soItem.getMoItems(), soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
                            }
                        }
                    }

                    // New product lines are added only after all their fields are set; the other
                    // cases add their line as soon as it is created.
                    if (!exists)
                    {
                        so.addItem(soItem);
                    }

                    kitItem = orderItem.getKitItemFlag();

                    if (kitItem && kitHeaderID != 0)
                    {
                        soItem.getSalesOrderItemFpo().setShowItemFlag(orderItem.getShowItemFlag());
                        soItem.setKitParentLink(kitHeaderID);
                        hasKitItems = true;
                        break;
                    }

                    // A KIT line starts a new kit; the previous header must have had at least one
                    // kit line.
                    if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.KIT.getId())
                    {
                        if (!hasKitItems && kitHeaderID != 0)
                        {
                            throw new FbiException(FbiMessage.SO_KIT_FOLLOW_HEADER, UtilFbiMessage.formatMessage(FbiMessage.SO_KIT_FOLLOW_HEADER, orderItem.getProductNumber()));
                        }
                        // getBestID is the value later kit lines link to as their parent.
                        kitHeaderID = soItem.getBestID();
                        hasKitItems = false;
                        break;
                    }

                    if (kitItem)
                    {
                        throw new FbiException(FbiMessage.SO_KIT_FOLLOW_HEADER, UtilFbiMessage.formatMessage(FbiMessage.SO_KIT_FOLLOW_HEADER, orderItem.getProductNumber()));
                    }

                    if (!kitItem && kitHeaderID != 0 && !hasKitItems)
                    {
                        throw new FbiException(FbiMessage.SO_KIT_FOLLOW_HEADER, UtilFbiMessage.formatMessage(FbiMessage.SO_KIT_FOLLOW_HEADER, orderItem.getProductNumber()));
                    }
                    kitHeaderID = 0;
                    break;

            }
            // Puts the item's line number back on the request item so the loop after the save can
            // find the saved item.
            orderItem.setLineItem(soItem.getSalesOrderItemFpo().getSoLineItem());
        }

        try
        {
            so.getTotalPrice();
            so = saveSalesOrder(salesOrder, so, saveSo);
            // After the save, each request item receives the stored id, unit price, total and part
            // tracking flag of the line with the same number.
            for (SalesOrderItem salesOrderItem : itemList)
            {
                SOItem soItem = so.getItem(salesOrderItem.getLineItem());
                if (soItem != null) {
                    salesOrderItem.setID(soItem.getSalesOrderItemFpo().getId());
                    salesOrderItem.setProductPrice(soItem.getSalesOrderItemFpo().getUnitPrice());
                    salesOrderItem.setTotalPrice(soItem.getTotalPrice());
                    if (soItem.getPartFpo() != null)
                    {
                        salesOrderItem.setTracking(soItem.getPartFpo().isTrackingFlag());
                    }
                }
            }
            // The request object is returned with its list, id, total price and total tax
            // refreshed.
            salesOrder.setSalesOrderItems(new ArrayList<>(itemList));
            salesOrder.setID(so.getSoFpo().getId());
            salesOrder.setTotalPrice(so.getTotalPrice());
            salesOrder.setTotalTax(so.getSoFpo().getTotalTax());

            return salesOrder;
        }
        catch (FBException e)
        {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, e.getMessage(), e);
        }
    }

    /**
     * With saveSo false, the wrapper is returned unsaved and nothing is written; otherwise the
     * header is saved and updateSo runs with the request's issue flag.
     */
    private SO saveSalesOrder(SalesOrder salesOrder, SO so, boolean saveSo) throws FBException
    {
        if (!saveSo)
        {
            return so;
        }
        SalesOrderFpo salesOrderFpo = getSoRepository().save(so.getSoFpo());
        so.setSoFpo(salesOrderFpo);
        so = logicSalesOrder.updateSo(so, salesOrder.getIssueFlag(), false);

        // only when the SO number differs from the original one
        if (so.getOriginalSoNumber() != null && !so.getSoFpo().getNum().equals(so.getOriginalSoNumber()))
        {
            SysPropertyFpo property = getSysPropertyRepository().findByKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
            if (property == null)
            {
                property = new SysPropertyFpo();
                property.setDefaultValues();
                property.setSysKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
            }

            String soNumber = Util.incrementStr(so.getSoFpo().getNum());
            if (Util.isEmpty(soNumber))
            {
                getSysPropertyRepository().delete(property);
            }
            else
            {
                property.setSysValue(soNumber);
                getSysPropertyRepository().save(property);
            }
            System.setProperty(SystemPropertyConst.SO_AUTO_NUMBER.getName(), soNumber);
        }
        // The final number and id are copied back onto the request.
        salesOrder.setNumber(so.getSoFpo().getNum());
        salesOrder.setID(so.getSoFpo().getId());

        if (salesOrder.hasMemos())
        {
            // Memos are saved only when the request has some.
            logicMemo.saveMemos(salesOrder);
        }

        return so;
    }

    /**
     * Has no effect in the US; elsewhere the tax is found by name, then by code, then falls back
     * to the tax rate with id 1.
     */
    private void setItemTax(String taxName, SOItem soItem)
    {
        if (PropertyUtil.isUs())
        {
            return;
        }
        TaxRateFpo taxRate = getTaxRateRepository().findByName(taxName);

        if (taxRate == null)
        {
            taxRate = getTaxRateRepository().findByCode(taxName);
        }
        if (taxRate == null)
        {
            taxRate = getTaxRateRepository().findById(1);
        }
        soItem.getSalesOrderItemFpo().setTaxId(taxRate.getId());
        soItem.getSalesOrderItemFpo().setTaxRate(taxRate.getRate());
    }

    /**
     * Measures one part at one location group: the part is short unless the available quantity is
     * at least the quantity needed, so needing 5 with 5 available is not short. An empty result
     * counts as short with 0 available. When a line is passed, the available quantity is stored on
     * it.
     */
    protected boolean isPartShort(int partId, Quantity qtyNeeded, int locationGroupId, SOItem soItem)
    {
        Quantity quantityAvailable = Quantity.ZERO;
        boolean isShort = true;
        ArrayList<Integer> partIDs = new ArrayList<>();
        partIDs.add(partId);
        ArrayList<Integer> lgIDs = new ArrayList<>();
        lgIDs.add(locationGroupId);
        List<InventoryQuantities> inventory = logicInventory.getInventoryNumbers(partIDs, lgIDs);

        if (!Util.isEmpty(inventory))
        {
            InventoryQuantities iq = inventory.get(0);
            quantityAvailable = iq.getQtyAvailable();
            if (iq.getQtyAvailable().greaterThanOrEqualTo(qtyNeeded))
            {
                isShort = false;
            }
        }
        if (soItem != null)
        {
            soItem.setQtyAvailable(quantityAvailable);
        }

        return isShort;
    }

    /**
     * Same test but across all the user's location groups, using only the first row returned and
     * storing nothing.
     */
    private boolean isPartShort(int partId, Quantity qtyNeeded)
    {
        boolean isShort = true;
        ArrayList<Integer> partIDs = new ArrayList<>();
        partIDs.add(partId);
        ArrayList<Integer> locGrpIDs = logicLocationGroup.getUserLocationGroupList();
        List<InventoryQuantities> inventoryQtys = logicInventory.getInventoryNumbers(partIDs, locGrpIDs);

        if (!Util.isEmpty(inventoryQtys))
        {
            InventoryQuantities iq = inventoryQtys.get(0);
            if (iq.getQtyAvailable().greaterThanOrEqualTo(qtyNeeded))
            {
                isShort = false;
            }

        }
        return isShort;
    }

    /**
     * Appends the MO items for a BOM to moItems, recursing into stage BOMs. Ids are temporary
     * negatives that count down from parentId: called with 0, the parent gets -1 and its items -2,
     * -3 and so on.
     */
    private void populateMOItems(int parentId, Quantity qtyToFulfill, BOM bom, int qbClassID, List<MOItem> moItems, int locationGroupID, int stageLevel,
                                 int orderPriorityId) throws FbiException
    {
        // Preps a new parent to be made and populated
        int oldParentID = parentId;
        parentId--; // Setting it to negative because we arent saved yet
        int newId = parentId;
        MOItem parent = LogicManufactureOrder.createMoItem(bom, newId);
        if (stageLevel > 1)
        {
            // Only stage parents, below level 1, link back to the item they build for.
            parent.setParentItemID(oldParentID);
        }
        parent.setQtyToFulfill(qtyToFulfill);
        parent.setStageLevel(stageLevel);
        parent.setStage(stageLevel > 1);
        parent.setQbClassID(qbClassID);
        parent.setPriorityID(orderPriorityId);

        int moItemID;
        moItems.add(parent);
        for (BOMItem bomItem : bom.getItems())
        {
            // Items with zero quantity, and group items that are not the group default, are
            // skipped.
            if (bomItem.getQty().isZero())
            {
                continue; // Don't include zero qty requirements.
            }
            else if (bomItem.getGroupID() > 0 && !bomItem.isGroupDefault())
            {
                continue; // If this item is not in the default group, skip it.
            }

            parentId--;
            moItemID = parentId;
            MOItem moItem = LogicManufactureOrder.createMoItem(bomItem, bom, moItemID, parent);

            Quantity fulfillQty;
            // One-time items keep their BOM quantity; the others scale with the parent, so 2 per
            // unit for a parent of 5 gives 10.
            if (moItem.isOneTimeItem())
            {
                fulfillQty = moItem.getQtyToFulfill();
            }
            else
            {
                fulfillQty = moItem.getQtyToFulfill().multiply(parent.getQtyToFulfill());
            }

            moItem.setQtyToFulfill(fulfillQty);
            moItems.add(moItem);

            // Only stage items can bring in a sub-BOM.
            if (!bomItem.isStage())
            {
                continue;
            }

            // adds the item as well as the sub stage item
            int stageBOMID = bomItem.getStageBOMID();
            BOM stageBOM = objectManager.getBom(stageBOMID);

            // ALWAYS_CREATE and BUILD_TO_ORDER stages are always built, SHORT_QTY and ORDER_QTY
            // ones only when the part is short at the location group, and any other type is
            // skipped.
            switch (stageBOM.getAutoCreateType()) {
                // If its always added
                case ALWAYS_CREATE:
                case BUILD_TO_ORDER:
                    break;
                // Check the qty on hand vs qty needed for Order Qty and Short Qty
                case SHORT_QTY:
                case ORDER_QTY:
                    if (!isPartShort(bomItem.getPartId(), moItem.getQtyToFulfill(), locationGroupID, null))
                    {
                        continue;
                    }
                    break;
                default:
                    continue;
            }

            Quantity qtyNeeded = moItem.getQtyToFulfill();

            UOMQuantity bomBuildQty = null;
            //find this part as finished good in the stage.
            //This quantity is how many that BOM will produce
            for (BOMItem bomItemTemp : stageBOM.getItems())
            {
                if ((bomItemTemp.getType() == BOMItemTypeConst.FINISHED_GOOD || bomItemTemp.getType() == BOMItemTypeConst.REPAIR_FG) && bomItemTemp.getPartId() == moItem.getPartId())
                {
                    bomBuildQty = new UOMQuantityImpl(bomItemTemp.getQty(), bomItemTemp.getUOM());
                    break;
                }
            }
            Quantity qtyBOMBuilds = Quantity.ZERO;
            if (bomBuildQty != null)
            {
                qtyBOMBuilds = bomBuildQty.getQuantity(moItem.getUOM());
                if (qtyBOMBuilds == null)
                {
                    qtyBOMBuilds = Quantity.ZERO;
                }
            }
            // A stage that produces nothing of the part is skipped, which also avoids dividing by
            // zero.
            if (qtyBOMBuilds.lessThanOrEqualTo(0)) //don't divide by less than/equal to  0
            {
                continue;
            }

            // Rounds builds up: needing 10 at 4 per build gives 2.5, truncated to 2, and since 10
            // is more than 8 the loop raises it to 3.
            Quantity temp = qtyNeeded.divide(qtyBOMBuilds.doubleValue());

            // Ceiling
            int qtyForStage = (int) temp.doubleValue();
            // Keep adding on if needed
            while (qtyNeeded.greaterThan(qtyBOMBuilds.multiply(qtyForStage)))
            {
                qtyForStage++;
            }

            // After the recursion, parentId moves to the lowest id now in the list, so later
            // siblings never reuse an id the stage took.
            populateMOItems(parentId, new Quantity(qtyForStage), stageBOM, qbClassID, moItems, locationGroupID, moItem.getStageLevel() + 1, orderPriorityId);
            for (MOItem added : moItems)
            {
                if (added.getID() < parentId)
                {
                    parentId = added.getID();
                }
            }
        }
    }

    /**
     * An empty class name gives id 1; a named class must exist.
     */
    protected int getItemQbClass(SalesOrderItem orderItem) throws FbiException
    {
        if (Util.isEmpty(orderItem.getQBClass()))
        {
            return 1;
        }

        QbClassFpo qbClassFpo = getQbClassRepository().findByName(orderItem.getQBClass());
        if (qbClassFpo == null)
            throw new FbiException(FbiMessage.UNKNOWN_CLASS, UtilFbiMessage.formatMessage(FbiMessage.UNKNOWN_CLASS, orderItem.getQBClass()));

        return qbClassFpo.getId();
    }

    /**
     * Saves the transfer order and reloads it by the returned id; a reload failure is rethrown as
     * FBException.
     */
    @FbNewTransactional
    public TransferOrder saveTransferOrder(TransferOrder to) throws FBException
    {
        int id = logicTransferOrder.saveTo(to);
        try
        {
            return objectManager.getTransferOrder(id);
        }
        catch (FbiException e)
        {
            throw new FBException(e);
        }
    }

    public TransferOrder loadTransferOrder(String number) throws FbiException
    {
        return objectManager.getTransferOrder(number);
    }

    /**
     * Pulls the search filters from the map by key; START_INDEX and RECORD_COUNT are unboxed to
     * int, so both entries must be present. Only the numbers of the matching transfer orders are
     * returned.
     */
    public ArrayList<String> getTransferOrderList(Map<Object, Object> values)
    {
        // the params
        int startIndex = (Integer) values.get(KeyConst.START_INDEX);
        int count = (Integer) values.get(KeyConst.RECORD_COUNT);
        String toNum = (String) values.get("TONumber");
        String toStatus = (String) values.get("TOStatus");
        String toType = (String) values.get("TOType");
        String toUser = (String) values.get("TOUser");
        String toFromLG = (String) values.get("TOFromLocationGroup");
        String toToLG = (String) values.get("TOToLocationGroup");
        Date dateIssuedStart = (Date) values.get("TOStartIssued");
        Date dateIssuedEnd = (Date) values.get("TOEndIssued");
        Date dateScheduledStart = (Date) values.get("TOStartFulfillment");
        Date dateScheduledEnd = (Date) values.get("TOEndFulfillment");
        Date dateReceivedStart = (Date) values.get("TOStartReceived");
        Date dateReceivedEnd = (Date) values.get("TOEndReceived");
        String containPartNum = (String) values.get("TOItemPartNum");
        String containPartDesc = (String) values.get("TOItemPartDescription");
        List<CustomField> customFields = (List<CustomField>) values.get(KeyConst.CUSTOM_FIELDS);
        String sortBy = (String) values.get(KeyConst.ORDER_BY);

        SearchResults<TOSearch> searchResults = logicTransferOrder.getTOSearchList(startIndex, count, toNum, toType, toStatus, toUser,
                toFromLG, toToLG, dateIssuedStart, dateIssuedEnd, dateScheduledStart,
                dateScheduledEnd, dateReceivedStart, dateReceivedEnd, containPartNum,
                containPartDesc, customFields, sortBy);

        ArrayList<String> numberList = new ArrayList<>();
        for (TOSearch toSearch : searchResults.getList())
        {
            numberList.add(toSearch.getNum());
        }

        return numberList;
    }

    /**
     * Wraps the shipping search: the filters this method does not take are sent as an empty
     * string, -1 or null, and each result row is copied into a ShipSearchItem.
     */
    public List<ShipSearchItem> getShipList(int startRecord, int recordCount, String orderNum, String shipNum, int orderTypeID,
                                            ShipStatusConst status, String locGroup, String carrier)
    {

        SearchResults<ShipSearch> results = logicShipping.getShipList(startRecord, recordCount, orderNum, shipNum, orderTypeID, "", status, locGroup, carrier, -1,
                null, null, null, null, null, null, null, null, null, null, null);

        List<ShipSearch> searchList = results.getList();

        List<ShipSearchItem> shipList = new ArrayList<>();

        for (ShipSearch shipSearch : searchList)
        {
            ShipSearchItem ship = new ShipSearchItemImpl();

            ship.setId(shipSearch.getId());
            ship.setShipNum(shipSearch.getShipNum());
            ship.setOrderNum(shipSearch.getOrderNum());
            ship.setCarrier(shipSearch.getCarrier());
            ship.setCarrierService(shipSearch.getCarrierService());
            ship.setDateScheduled(shipSearch.getDateScheduled());
            ship.setDateShipped(shipSearch.getDateShipped());
            ship.setOrderType(shipSearch.getOrderType());
            ship.setShipTo(shipSearch.getShipTo());
            ship.setShipToNum(shipSearch.getShipToNum());
            ship.setStatus(shipSearch.getStatus());

            shipList.add(ship);
        }
        return shipList;
    }

    /**
     * Gets shipment information by shipment number passed.
     *
     * @param shipNum shipment number of the shipment
     * @return Object containing shipment information
     * @throws FbiException thrown if shipment number passed is not found
     */
    public Shipment getShipDetails(String shipNum) throws FbiException
    {
        // Resolves the number to a record id and delegates; an unknown number raises
        // SHIPMENT_NOT_FOUND.
        ShipFpo shipFpo = getShipRepository().findByNum(shipNum);
        if (shipFpo != null)
        {
            return getShipDetails(shipFpo.getId());
        }
        throw new FbiException(FbiMessage.SHIPMENT_NOT_FOUND, shipNum);
    }

    /**
     * Gets shipment information by shipmentID(DB id) passed.
     *
     * @param shipID shipment ID of the shipment
     * @return Object containing shipment information
     * @throws FbiException thrown if shipment ID passed is not found
     */
    public Shipment getShipDetails(int shipID) throws FbiException
    {
        return logicShipping.getShipDetails(shipID);
    }

    /**
     * Carrier names are turned into ids and the location group name into a one-element id array;
     * the service flag is true only when the order reports exactly "Yes".
     */
    public List<Shipment> getShipNowList(List<Carrier> carriers, String locationGroup)
    {
        List<Integer> carrierList = new ArrayList<>();
        for (Carrier carrier : carriers)
        {
            CarrierFpo carrierFpo = getCarrierRepository().findByName(carrier.getName());
            carrierList.add(carrierFpo.getId());
        }

        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locationGroup);
        Integer [] lgList = {locationGroupFpo.getId()};


        List<ShipNowOrder> shipList = logicShipping.getShipNowList(carrierList, lgList);

        List<Shipment> returnList = new ArrayList<>();

        for (ShipNowOrder order : shipList)
        {
            Shipment ship = new ShipmentImpl();

            ship.setOrderType(order.getOrderType());
            ship.setOrderNumber(order.getOrderNum());
            ship.setShipToName(order.getShipToName());
            ship.setCartonCount(order.getCartonCount());
            ship.setCarrier(order.getCarrierName());
            ship.setServiceItemFlag("Yes".equals(order.getHasService()));
            ship.setID(order.getShipId());
            ship.setStatus(order.getShipStatusId());

            returnList.add(ship);
        }

        return returnList;
    }

    /**
     * Saves shipment related information that is passed in shipment object.
     *
     * @param shipment the Shipment object containing update information
     * @throws FBException thrown if the shipment can't be saved
     */
    @FbNewTransactional
    public void saveShipment(Shipment shipment) throws FBException {
        // Passes null as the second argument to the shipping logic.
        logicShipping.saveShipment(shipment, null);
    }

    /**
     * Marks all ships by the shipment IDs passed in the List parameter as shipped.
     *
     * @param shipments the shipment IDs to mark as shipped
     * @param shipDate the date/time to mark the shipment as shipped
     * @param fulfillService true to mark service items on the SO as fulfilled
     * @throws FbiException thrown if shipments passed have already been shipped
     */
    public void shipShipment(List<String> shipments, Date shipDate, Boolean fulfillService) throws FbiException
    {
        try
        {
            if (shipDate == null)
            {
                shipDate = new Date();
            }
            if (fulfillService == null)
            {
                fulfillService = SystemPropertyConst.SHIP_FULFILL_SERVICE_ITEM.getInteger() == 3;
            }
            List<ShipFpo> shipFpos = new ArrayList<>();

            for (String ship : shipments)
            {
                // Ids arrive as strings; a non-numeric id throws NumberFormatException, which the
                // general catch below reports as SHIP_GENERAL_ERROR.
                ShipFpo shipFpo = getShipRepository().findById(Integer.parseInt(ship));
                if (shipFpo.getStatusId() == ShipStatusConst.SHIPPED.getId())
                    throw new FbiException(FbiMessage.SHIPMENT_ALREADY_SHIPPED, UtilFbiMessage.formatMessage(FbiMessage.SHIPMENT_ALREADY_SHIPPED, shipFpo.getNum()));

                shipFpos.add(shipFpo);
            }
            logicShipping.shipShipment(shipFpos, shipDate, true, fulfillService, false, true);
        }
        catch (FbiException e)
        {
            // FbiExceptions pass through unchanged so that their specific message is kept.
            throw e;
        }
        catch (Exception e)
        {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, e);
        }
    }

    /**
     * Retrieves the Ship record entity ID for a list of ship numbers passed.
     * A number starting with an order type short name is looked up for that order type; otherwise a Sales Order is assumed.
     *
     * @param shipNumList List of String containing the ship numbers to retrieve corresponding ID numbers for
     * @param allowEntered true to allow shipments in Entered status
     * @return a list of ids corresponding to the list of ship numbers passed
     * @throws FbiException thrown if a single Ship record could not be found for the ship number passed.
     */
    public List<String> getShipIds(List<String> shipNumList, Boolean allowEntered) throws FbiException
    {
        if (allowEntered == null)
        {
            allowEntered = Boolean.FALSE;
        }

        List<String> shipIdList = new ArrayList<>();

        for (String shipNum : shipNumList)
        {
            int orderTypeID = OrderTypeConst.getIdByShortName(shipNum.substring(0, 1));
            String orderNum = shipNum;
            if (orderTypeID <= 0)
            {
                orderTypeID = OrderTypeConst.SO.getId();
            }
            else
            {
                orderNum = shipNum.substring(1);
            }

            //get shipment record DB ID for given order Type and number.  (May have multiple shipments under this order, but for Ship now purposes, only 1 will exist)
            int shipID = getShipRepository().findByOrderNum(orderTypeID, orderNum, allowEntered);
            // The repository returns 0 when no matching shipment exists.
            if (shipID == 0)
            {
                throw new FbiException(FbiMessage.SHIPMENT_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.SHIPMENT_NOT_FOUND, shipNum));
            }

            shipIdList.add(Integer.toString(shipID));
        }

        return shipIdList;
    }

    /**
     * Returns the names of all active carriers.
     *
     * @return the names of the active carriers
     */
    public List<String> getCarrierStringList()
    {
        // Only carriers with an active status are listed.
        List<String> returnList = new ArrayList<>();

        List<CarrierFpo> carriers = getCarrierRepository().findByStatus(Boolean.TRUE);
        for (CarrierFpo carrier : carriers)
        {
            returnList.add(carrier.getName());
        }
        return returnList;
    }

    /**
     * Gets a list of all active carriers with their services.
     *
     * @return List of transactional objects containing requested information on all active carriers
     */
    public List<Carrier> getCarrierList()
    {
        List<Carrier> returnList = new ArrayList<>();
        List<CarrierFpo> carriers = getCarrierRepository().findByStatus(Boolean.TRUE);

        for (CarrierFpo carrierFpo : carriers)
        {
            Carrier carrier = new CarrierImpl();
            carrier.setID(carrierFpo.getId());
            carrier.setName(carrierFpo.getName());
            carrier.setDescription(carrierFpo.getDescription());
            carrier.setActiveFlag(carrierFpo.getActiveFlag());
            carrier.setReadOnly(carrierFpo.getReadOnly());
            carrier.setScac(carrierFpo.getScac());

            List<CarrierService> carrierServiceList = getCarrierServiceRepository().findByCarrier(carrierFpo.getId())
                    .stream()
                    .map(carrierServiceFpo -> {
                        CarrierService carrierService = new CarrierService();
                        carrierService.setId(carrierServiceFpo.getId());
                        carrierService.setName(carrierServiceFpo.getName());

                        return carrierService;
                    })
                    .collect(Collectors.toList());
            carrier.setCarrierServiceList(carrierServiceList);

            returnList.add(carrier);
        }
        return returnList;
    }

    /**
     * With activeOnly set, inactive discounts are left out; the type name comes from
     * ItemAdjustTypeConst by type id.
     */
    public List<Discount> getDiscountList(boolean activeOnly)
    {
        List<Discount> returnList = new ArrayList<>();

        List<DiscountFpo> discountList = getDiscountRepository().findAll();
        for (DiscountFpo discountFpo : discountList)
        {
            if (activeOnly && !discountFpo.isActive())
            {
                continue;
            }
            Discount discount = new DiscountImpl();
            discount.setID(discountFpo.getId());
            discount.setAmount(discountFpo.getAmount());
            discount.setDescription(discountFpo.getDescription());
            discount.setName(discountFpo.getName());
            discount.setPercentage(discountFpo.getPercentage());
            discount.setTaxableFlag(discountFpo.getTaxableFlag());
            discount.setType(ItemAdjustTypeConst.getConstant(discountFpo.getTypeId()).getName());
            discount.setTypeID(discountFpo.getTypeId());
            discount.setActive(discountFpo.isActive());

            returnList.add(discount);
        }
        return returnList;
    }

    public void createDiscount(Discount discount)
    {
        logicDiscount.saveDiscount(discount);
    }

    /**
     * Creates or updates the tax rate by name, then refreshes the TAX cache so lookups through
     * CacheListType.TAX see the saved values.
     */
    @FbNewTransactional
    public void createTaxRate(TaxRate taxRate)
    {
        TaxRateFpo taxRateFpo = getTaxRateRepository().findByName(taxRate.getName());
        if (taxRateFpo == null)
        {
            taxRateFpo = new TaxRateFpo();
        }
        taxRateFpo.setDefaultFlag(taxRate.isDefault());
        taxRateFpo.setDescription(taxRate.getDescription());
        taxRateFpo.setName(taxRate.getName());
        taxRateFpo.setCode(taxRate.getTaxCode());
        taxRateFpo.setRate(taxRate.getRate());
        taxRateFpo.setTypeId(taxRate.getTypeID());
        taxRateFpo.setVendorId(taxRate.getVendorID());

        taxRateFpo = getTaxRateRepository().save(taxRateFpo);

        ServerCache.addCacheObject(CacheListType.TAX, LogicTaxRate.getTaxRateSearch(taxRateFpo));
    }

    /**
     * Gets a list of Work orders by filter criteria passed.
     *
     * @param startRecord the index(0 based: starts at zero to get the first record in search list) in the search list of the first work order to get
     * @param recordCount the number of work order to be returned beginning at index 'startRecord' of search list
     * @param woNum the number of the work order to search for
     * @param moNum the number of the manufacture order to search for
     * @param bomNum the number of the bill of material to search for
     * @param bomDesc the description of the bill of material to search for
     * @param woStatus the status of the work order to search for
     * @param bomType not used in the search
     * @param locGroup the location group of the work order to search for
     * @param startStarted the start date for the date started range of work orders to search for
     * @param endStarted the end date for the date started range of work orders to search for
     * @param startScheduled the start date for the date sceduled range of work orders to search for
     * @param endScheduled the end date for the date scheduled range of work orders to search for
     * @param startFinished the start date for the date finished range of work orders to search for
     * @param endFinished the end date for the date finished range of work orders to search for
     * @param customFields the custom fields of the work orders to search for
     * @param sortBy the field to sort the list of work orders by
     * @return List of Work orders that match search criteria
     */
    @FbReadOnlyTransactional
    public List<WOSearch> getWorkOrderList(int startRecord, int recordCount, String woNum, String moNum, String bomNum, String bomDesc,
                                           String woStatus, String bomType, String locGroup, Date startStarted, Date endStarted,
                                           Date startScheduled, Date endScheduled, Date startFinished, Date endFinished, List<CustomField> customFields, String sortBy)
    {
        return logicWorkOrder.getWoSearchList(startRecord, recordCount, woNum, moNum, bomNum, bomDesc, woStatus, locGroup, "",
                null, null, startStarted, endStarted, startScheduled, endScheduled, startFinished, endFinished, customFields, sortBy).getList();
    }

    /**
     * Saves the passed {@link WO} object.
     *
     * @param wo the work order to be saved
     * @param splitWorkOrder if true splits the work order
     * @return the internal work order ID (DB Fpo entity ID)
     * @throws FbiException if the work order can't be saved
     */
    public int saveWorkOrder(WO wo, boolean splitWorkOrder) throws FbiException
    {
        // Save failures are rewrapped as WO_SAVE_ERROR with the original message.
        try
        {
            return logicWorkOrder.saveWo(wo, splitWorkOrder);
        }
        catch (FbiException e)
        {
            throw new FbiException(FbiMessage.WO_SAVE_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Adds a WOItem to the item list for the work order specified.
     *
     * @param orderNum the work order number for the item to be added to
     * @param woItem   the work order item to be added
     * @throws FbiException if the work order isn't found, is fulfilled or can't be saved
     */
    public void addWoItem(String orderNum, WOItem woItem) throws FbiException
    {
        WO order = objectManager.getWo(orderNum);
        if (order == null)
            throw new FbiException(FbiMessage.WO_NOT_FOUND);
        if (order.getStatus() == WOStatusConst.FULFILLED)
            throw new FbiException(FbiMessage.GENERAL, "Unable to update fulfilled Work Orders.");

        order.addItem(woItem);
        logicWorkOrder.saveWo(order, false);
    }

    /**
     * Returns a list of the available tax rate objects the system has.
     *
     * @return a list of the available tax rate objects
     */
    public ArrayList<TaxRate> getTaxRateList()
    {
        ArrayList<TaxRate> returnList = new ArrayList<>();
        List<TaxRateFpo> taxRates = getTaxRateRepository().findAll();
        for (TaxRateFpo taxRate : taxRates)
        {
            returnList.add(taxRateConverter.toObject(taxRate));
        }

        return returnList;
    }

    /**
     * Makes a payment according to what is set on the payment object passed.
     *
     * @param payment Object containing the information to use in making the payment
     * @return Payment object setup with the information used in making the payment
     * @throws FbiException thrown if the payment cannot be made based on the information provided
     */
    @FbNewTransactional
    public Payment makePayment(Payment payment) throws FbiException
    {
        Money amount = payment.getAmount().round();
        if (amount.isZero())
            throw new FbiException(FbiMessage.GENERAL_PAYMENT_ERROR, "Unable to take $0 payment");

        PosTransactionFpo posTransactionFpo = new PosTransactionFpo();
        posTransactionFpo.setDefaultValues();
        posTransactionFpo.setAmount(amount);
        posTransactionFpo.setUserId(getEveModule().getUserID());
        // The rate is set before the sales order number is checked; setCurrencyRate tolerates a
        // missing order.
        setCurrencyRate(payment, posTransactionFpo);

        // Exception if SONumber does not exist
        if (Util.isEmpty(payment.getSalesOrderNumber()))
            throw new FbiException(FbiMessage.GENERAL_PAYMENT_ERROR, "Sales Order Number is required.");
        SalesOrderFpo soFpo = getSoRepository().findByNum(payment.getSalesOrderNumber());
        if (soFpo == null || soFpo.getId() <= 0)
            throw new FbiException(FbiMessage.GENERAL_PAYMENT_ERROR, "Sales Order Number not found: " + payment.getSalesOrderNumber());
        posTransactionFpo.setSoId(soFpo.getId());

        if (Util.isEmpty(payment.getPaymentMethod()))
            throw new FbiException(FbiMessage.GENERAL_PAYMENT_ERROR, "PaymentMethod is required.");
        PaymentMethodFpo paymentMethodFpo = paymentLogic.getPaymentMethod(payment.getPaymentMethod());
        if (paymentMethodFpo == null)
            throw new FbiException(FbiMessage.GENERAL_PAYMENT_ERROR, "PaymentMethod not found: " + payment.getPaymentMethod());
        posTransactionFpo.setPaymentMethodId(paymentMethodFpo.getId());

        String ref = payment.getReference();
        if (!Util.isEmpty((ref)))
            posTransactionFpo.setInfo(ref);

        String confirmation = payment.getConfirmation();
        if (!Util.isEmpty((confirmation)))
            posTransactionFpo.setConfirmation(confirmation);

        String depositAccountName = payment.getDepositAccountName();
        if (!Util.isEmpty((depositAccountName)))
        {
            AsAccountFpo asAccountFpo = getAsAccountRepository().findByName(depositAccountName);
            if (asAccountFpo == null)
                throw new FbiException(FbiMessage.GENERAL_PAYMENT_ERROR, "Unknown DepositAccount name: " + depositAccountName);
            posTransactionFpo.setDepositToAccountId(asAccountFpo.getId());
        }
        else
            // Use the default based on the payment method
            posTransactionFpo.setDepositToAccountId(paymentMethodFpo.getDepositAccountId());

        Date paymentDate = payment.getPaymentDate();
        if (paymentDate == null)
            paymentDate = new Date();
        posTransactionFpo.setDateTime(paymentDate);

        Date expirationDate = payment.getExpirationDate();
        if (expirationDate != null)
            posTransactionFpo.setExpDate(expirationDate);

        if (!Util.isEmpty(payment.getTransactionID()))
            posTransactionFpo.setTransactionId(payment.getTransactionID());

        if (!Util.isEmpty(payment.getAuthorizationCode()))
            posTransactionFpo.setAuthCode(payment.getAuthorizationCode());

        if (!Util.isEmpty(payment.getMerchantAccount()))
            posTransactionFpo.setMerchantActNum(payment.getMerchantAccount());

        posTransactionFpo = paymentLogic.saveAndFire(posTransactionFpo);

        // The result is built from the saved transaction along with the method and order number
        // the caller gave.
        return new PaymentImpl(posTransactionFpo, payment.getPaymentMethod(), payment.getSalesOrderNumber());
    }

    /**
     * Orders with a currency id above 0 take the payment's rate when it is positive, else the
     * order's rate; all other cases use 1.0.
     */
    private void setCurrencyRate(Payment payment, PosTransactionFpo posTransactionFpo)
    {
        SalesOrderFpo soRecord = getSoRepository().findByNum(payment.getSalesOrderNumber());
        if (soRecord != null && soRecord.getCurrencyId() > 0)
        {
            if (payment.getCurrencyRate() > 0)
            {
                posTransactionFpo.setCurrencyRate(payment.getCurrencyRate());
            }
            else
            {
                posTransactionFpo.setCurrencyRate(soRecord.getCurrencyRate());
            }
        }
        else
        {
            posTransactionFpo.setCurrencyRate(1.0);
        }
    }

    /**
     * Fully ships a sales order: an estimate is issued first, each unfinished pick gets suggested
     * tags and is saved as finished, each open shipment for the order is shipped, and service
     * items can be marked fulfilled. Optionally it then fails when the order did not reach
     * FULFILLED.
     */
    @FbTransactional
    public void quickShip(String orderNumber, boolean fulfillService, String locationGroup, Date shipDate, boolean errorIfNotFulfilled)
            throws FbiException
    {
        if (Util.isEmpty(orderNumber))
            throw new FbiException(FbiMessage.SHIPMENT_INVALID, "You must specify an order number.");

        SalesOrderFpo soFpo = getSoRepository().findByNum(orderNumber);
        if (soFpo == null)
            throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.NOT_FOUND);

        if (shipDate == null)
            shipDate = new Date();

        if (SOStatusConst.getConstant(soFpo.getStatusId()) == SOStatusConst.ESTIMATE)
            issueSO(orderNumber);

        try
        {
            // Pick search starting at 0 with a count of 99, limited to SO picks for this order
            // number and location group.
            List<PickSearchItem> pickList = inventoryManager.getPickOrders(0, 99, null, orderNumber,
                    Integer.toString(OrderTypeConst.SO.getId()), null, null,
                    null, null, null,
                    null, false, false, locationGroup);
            for (PickSearchItem pickItem : pickList)
            {
                Pick pick = objectManager.getPick(pickItem.getPickId());
                // Picks already at FINISHED status or beyond are left alone.
                if (pick.getStatusID() < PickStatusConst.FINISHED.getId())
                {
                    HashMap<String, ArrayList<LocationInfo>> pickLocations = logicPick.getPickLocations(pick);
                    HashMap<String, HashMap<Integer, Integer>> defaultLocHash = logicPick.getDefaultLocationList(pick);
                    HashMap<String, ArrayList<LocationInfo>> prefTagList = logicPick.getPreferredTagList(pick);
                    pick = logicPick.getSuggestedPickTags(pick, pickLocations, defaultLocHash, prefTagList,
                            logicPick.getPickItemPreference(pick));
                    pick.setStatusID(PickStatusConst.FINISHED.getId());

                    logicPick.savePick(pick);
                }
            }

            List<ShipSearchItem> shipSearchList = getShipList(0, 9999, orderNumber, null, OrderTypeConst.SO.getId(), ShipStatusConst.ALL_OPEN, locationGroup, null);
            for (ShipSearchItem shipSearchItem : shipSearchList)
            {
                // Only shipments whose order number equals orderNumber exactly are shipped, one
                // call per shipment.
                if (shipSearchItem.getOrderNum().equals(orderNumber))
                {
                    List<String> shipList = new ArrayList<>();
                    shipList.add(Integer.toString(shipSearchItem.getId()));
                    shipShipment(shipList, shipDate, fulfillService);
                }
            }

            if (fulfillService)
            {
                SO so = LogicSalesOrder.loadSO(soFpo.getId(), getEveModule());
                for (SOItem soItem : so.getSoItems())
                {
                    // Service-type lines that qualify are marked fulfilled with their full
                    // quantity and the ship date.
                    if (soItem.isQuickShippable())
                    {
                        soItem.setStatus(SOItemStatusConst.FULFILLED);
                        soItem.getSalesOrderItemFpo().setDateLastFulfillment(shipDate);
                        soItem.getSalesOrderItemFpo().setQtyFulfilled(soItem.getSalesOrderItemFpo().getQtyToFulfill());
                    }
                }
                logicSalesOrder.saveSo(so);
            }
        }
        catch (FBException e)
        {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL, e.getMessage(), e);
        }
        catch (FbiException e)
        {
            FBLogger.error(e.getMessage(), e);
            // Keeps the original message key when rewrapping.
            throw new FbiException(e.getFbiMessage(), e.getMessage(), e);
        }

        // Throw exception if desired and the order wasn't fulfilled
        if (errorIfNotFulfilled)
        {
            // Re-reads the order after shipping so the status check sees the result.
            SalesOrderFpo shippedOrder = getSoRepository().findByNum(orderNumber);
            if (shippedOrder.getStatusId() != SOStatusConst.FULFILLED.getId())
            {
                throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, "Sales Order " + orderNumber + " was not completely fulfilled.");
            }
        }
    }

    /**
     * Issues the SO with the existing data saved in the record.
     * @param orderNumber the SO num to issue.
     * @throws FbiException on failure to issue.
     */
    @FbNewTransactional
    public void issueSO(String orderNumber) throws FbiException
    {
        final SalesOrderFpo soFpo = getSoRepository().findByNum(orderNumber);
        if (soFpo == null)
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, UtilFbiMessage.formatMessage(FbiMessage.GENERAL_SO_ERROR, orderNumber));

        if (SOStatusConst.getConstant(soFpo.getStatusId()) != SOStatusConst.ESTIMATE)
        {
            throw new FbiException("Order is already issued.");
        }

        SO so = loadSO(orderNumber);

        try
        {
            logicSalesOrder.updateSo(so, true, false);
        }
        catch (FBException e)
        {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("checkstyle:DuplicatedCode")
    @FbNewTransactional
    public void cancelSO(String orderNumber) throws FbiException
    {
        final SalesOrderFpo soFpo = getSoRepository().findByNum(orderNumber);
        if (soFpo == null)
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, UtilFbiMessage.formatMessage(FbiMessage.GENERAL_SO_ERROR, orderNumber));

        SO so = loadSO(orderNumber);

        try
        {
            if (so.getStatus() == SOStatusConst.ESTIMATE.getId() || so.getStatus() == SOStatusConst.ISSUED.getId() ||
                so.getStatus() == SOStatusConst.IN_PROGRESS.getId())
            {
                logicSalesOrder.cancelSo(so);
            }
            else
            {
                throw new FBException("SO " + so.getSoFpo().getNum() + " can not be cancelled because the SO is " + SOStatusConst.getConstant(so.getStatus()).getName());
            }
        }
        catch (FBException e)
        {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, e.getMessage(), e);
        }
    }

    @FbNewTransactional
    public void voidSO(String orderNumber) throws FbiException
    {
        final SalesOrderFpo soFpo = getSoRepository().findByNum(orderNumber);
        if (soFpo == null)
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, UtilFbiMessage.formatMessage(FbiMessage.GENERAL_SO_ERROR, orderNumber));

        SO so = loadSO(orderNumber);

        try
        {
            if (so.getStatus() == SOStatusConst.ESTIMATE.getId() || so.getStatus() == SOStatusConst.EXPIRED.getId())
            {
                logicSalesOrder.deleteSo(so);
            }
            else
            {
                logicSalesOrder.voidSo(so);
            }
        }
        catch (FBException e)
        {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, e.getMessage(), e);
        }
    }

    @SuppressWarnings("checkstyle:DuplicatedCode")
    @FbNewTransactional
    public void closeShortSO(String orderNumber) throws FbiException
    {
        final SalesOrderFpo soFpo = getSoRepository().findByNum(orderNumber);
        if (soFpo == null)
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, UtilFbiMessage.formatMessage(FbiMessage.GENERAL_SO_ERROR, orderNumber));

        SO so = loadSO(orderNumber);

        try
        {
            logicSalesOrder.closeShortSo(so, null);
        }
        catch (FBException e)
        {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL_SO_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Appends one line to a stored sales order that is not fulfilled and saves it without issuing;
     * the new line is always shown.
     */
    @FbNewTransactional
    public void addSOItem(String soNum, SalesOrderItem orderItem) throws FbiException
    {
        final SalesOrderFpo soFpo = getSoRepository().findByNum(soNum);
        if (soFpo == null)
            throw new FbiException("Sales order not found.");

        if (soNum != null)
        {
            SO so = loadSO(soNum);

            if (so.getStatus() == SOStatusConst.FULFILLED.getId())
                throw new FbiException(FbiMessage.GENERAL, "Unable to update fulfilled Sales Orders.");

            orderItem.setShowItemFlag(true); // Always showing item

            SalesOrderItemFpo soItem = salesOrderItemConverter.toFpo(so, orderItem);

            List<SOItem> itemList = so.getSoItems();

            // Find the next available Line Item number
            int lineNumber = 1;
            for (SOItem item : itemList)
            {
                if (item.getSalesOrderItemFpo().getSoLineItem() >= lineNumber)
                {
                    lineNumber = item.getSalesOrderItemFpo().getSoLineItem() + 1;
                }
            }
            soItem.setSoLineItem(lineNumber);

            if (soItem.getProductId() > 0)
            {
                // Markup cost is filled in only for product lines when SO_SHOW_MARK_UP is on.
                if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean())
                {
                    ProductFpo productFpo = getProductRepository().findById(soItem.getProductId());
                    soItem.setMarkupCost(logicProduct.getMarkupCost(productFpo));
                }
            }

            itemList.add(new SOItem(soItem));

            so.setSoItems(itemList);

            try
            {
                logicSalesOrder.updateSo(so, false, false);
            }
            catch (FBException e)
            {
                FBLogger.error(e.getMessage(), e);
                throw new FbiException(FbiMessage.GENERAL_SO_ERROR, e.getMessage(), e);
            }
        }
        else
            throw new FbiException(FbiMessage.GENERAL, "Sales Order not found.");
    }

    /**
     * Saves the report under the named report tree as an active, editable report.
     *
     * @param report The report to save.
     * @param reportTree The report tree name.
     * @return the saved report.
     */
    @FbNewTransactional
    public ReportFpo saveReport(ReportFpo report, String reportTree)
    {
        ReportTreeFpo tree = getReportTreeRepository().findByName(reportTree);
        if (tree == null)
        {
            throw new ExceptionMainFree(CodeObjectConst.REPORT_TREE, CodeErrorConst.NOT_FOUND);
        }
        report.setActiveFlag(Boolean.TRUE);
        report.setReadOnly(Boolean.FALSE);
        report.setReportTreeId(tree.getId());

        return logicReport.saveReport(report);
    }

    /**
     * Finds a state within a country by name, then by code, then treats the text as a cached state
     * id; text that is not numeric logs the error and gives null.
     */
    private StateFpo getState(String identity, int countryID)
    {
        if (Util.isEmpty(identity))
        {
            return null;
        }
        StateFpo state = getStateRepository().findByNameAndCountryId(identity, countryID);
        if (state == null)
        {
            state = getStateRepository().findByCodeAndCountryId(identity, countryID);
        }
        if (state == null)
        {
            try
            {
                state = CacheListType.STATE.getFbData(Integer.valueOf(identity));
            }
            catch (java.lang.NumberFormatException e)
            {
                FBLogger.error(e.getMessage(), e);
            }
        }
        return state;
    }

    /**
     * Finds a country by code, then by name, then as a cached numeric id; unmatched text gives
     * null after logging.
     */
    private CountryFpo getCountry(String countryCode)
    {
        if (Util.isEmpty(countryCode))
        {
            return null;
        }

        CountryFpo country = getCountryRepository().findByCode(countryCode);
        if (country == null)
        {
            country = getCountryRepository().findByName(countryCode);
        }
        if (country == null)
        {
            try
            {
                country = CacheListType.COUNTRY.getFbData(Integer.valueOf(countryCode));
            }
            catch (java.lang.NumberFormatException e)
            {
                FBLogger.error("Country not found, leave ID 0", e);
            }
        }
        return country;
    }
    // method to return ID number of Country
    protected int getCountryID(String countryCode)
    {
        CountryFpo country = getCountry(countryCode);
        if (country == null)
            return 0;
        return country.getId();
    }

    /**
     * Copies the request onto the stored header with this number, or onto a new one; it does not
     * save. The type is always STANDARD, the buyer defaults to the current user's name, a named
     * carrier must exist, and an unknown FOB point is ignored.
     */
    protected PurchaseOrderFpo savePORecord(PurchaseOrder purchaseOrder) throws FbiException
    {
        PurchaseOrderFpo poFpo = null;
        String orderNumber = purchaseOrder.getNumber();

        if (orderNumber != null)
        {
            poFpo = getPoRepository().findByNum(orderNumber);
        }
        if (poFpo == null)
        {
            poFpo = new PurchaseOrderFpo();
        }

        poFpo.setNote(purchaseOrder.getNote());
        poFpo.setStatusId(purchaseOrder.getStatus());
        poFpo.setTypeId(POTypeConst.STANDARD.getId());

        setPOAddressInformation(purchaseOrder, poFpo);
        setPOTerms(purchaseOrder, poFpo);
        setPODates(purchaseOrder, poFpo);

        String buyer = purchaseOrder.getBuyer();
        int userId = getEveModule().getUserID();

        if (Util.isEmpty(buyer))
        {
            // buyer is blank - use logged in user by default
            buyer = CacheListType.USER.<SysUserFpo>getFbData(userId).getUserName();
        }
        poFpo.setBuyer(buyer, userId);


        String poCarrier = purchaseOrder.getCarrier();
        if (!Util.isEmpty(poCarrier))
        {
            CarrierFpo carrier = getCarrierRepository().findByName(poCarrier);
            if (carrier == null)
            {
                throw new FbiException(FbiMessage.UNKNOWN_CARRIER,UtilFbiMessage.formatMessage(FbiMessage.UNKNOWN_CARRIER ,poCarrier));
            }
            poFpo.setCarrierId(carrier.getId());
        }

        FobPointFpo fobPointFpo = null;
        if (purchaseOrder.getFOB() != null)
        {
            fobPointFpo = getFobPointRepository().findByName(purchaseOrder.getFOB());
        }
        if (fobPointFpo != null)
        {
            poFpo.setFobPointId(fobPointFpo.getId());
        }
        return poFpo;
    }

    /**
     * Finds the currency with the given id.
     * @param id The currency id
     * @return A {@link CurrencyFpo} object.
     */
    protected CurrencyFpo findCurrencyById(int id)
    {
        return getCurrencyRepository().findById(id);
    }


    /**
     * Takes the currency from the vendor. Without one, an entered rate is refused and nothing
     * changes. Otherwise the rate is the request's when positive, else the vendor's when positive,
     * else the currency's own.
     */
    protected void setPoCurrency(PurchaseOrder importedPurchaseOrder, PurchaseOrderFpo poFpo) throws FbiException
    {
        VendorFpo vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
        if (vendorFpo == null)
            return;

        CurrencyFpo currency = this.findCurrencyById(vendorFpo.getCurrencyId());
        if (currency == null)
        {
            if (importedPurchaseOrder.getCurrencyRate() != null)
                throw new FbiException(FbiMessage.GENERAL, "To enter a currency rate the vendor must have a valid currency.");

            return;
        }

        // Switching to the vendor's currency also sets its rate, which the rate choice below may
        // replace.
        if (currency.getId() != poFpo.getCurrencyId())
        {
            poFpo.setCurrencyId(currency.getId());
            poFpo.setCurrencyRate(currency.getRate());
        }

        // Check if we have a good rate we can use
        if ((importedPurchaseOrder.getCurrencyRate() != null) && (importedPurchaseOrder.getCurrencyRate() > 0)  )
        {
            poFpo.setCurrencyRate(importedPurchaseOrder.getCurrencyRate());
        }
        else if (vendorFpo.getCurrencyRate() > 0)
        {
            poFpo.setCurrencyRate(vendorFpo.getCurrencyRate());
        }
        else
        {
            poFpo.setCurrencyRate(currency.getRate());
        }
    }

    /**
     * Requires the vendor named on the request and stores its id. Remit and ship-to addresses left
     * blank are filled from the vendor's addresses, passing REMIT or SHIPPING as the wanted type
     * and MAIN_OFFICE as the second type; a missing state or country becomes id 0.
     */
    private VendorFpo setPOAddresses(PurchaseOrder purchaseOrder, PurchaseOrderFpo poFpo)
    {
        String vendorContact = purchaseOrder.getVendorContact();
        poFpo.setVendorContact(vendorContact);

        VendorFpo vendorFpo = getVendorRepository().findByName(purchaseOrder.getVendorName());
        if (vendorFpo == null)
        {
            throw new ExceptionMainFree(CodeObjectConst.VENDOR, CodeErrorConst.NOT_FOUND, purchaseOrder.getVendorName());
        }

        List<AddressFpo> addressList = getAddressesByAccount(vendorFpo.getAccountId());

        if (Util.isEmpty(poFpo.getRemitAddress()))
        {
            AddressFpo remit = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);
            if (remit != null)
            {
                poFpo.setRemitAddress(remit.getStreet());
                poFpo.setRemitCity(remit.getCity());
                if (remit.getCountry() != null)
                {
                    poFpo.setRemitCountryId(remit.getCountry().getId());
                }
                else
                {
                    poFpo.setRemitCountryId(0);
                }
                if (remit.getState() != null)
                {
                    poFpo.setRemitStateId(remit.getState().getId());
                }
                else
                {
                    poFpo.setRemitStateId(0);
                }
                poFpo.setRemitToName(remit.getName());
                poFpo.setRemitZip(remit.getZip());
            }
        }
        if (Util.isEmpty(poFpo.getShipToAddress()))
        {
            AddressFpo shipTo = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
            if (shipTo != null)
            {
                poFpo.setShipToAddress(shipTo.getStreet());
                poFpo.setShipToCity(shipTo.getCity());
                if (shipTo.getCountry() != null)
                {
                    poFpo.setShipToCountryId(shipTo.getCountry().getId());
                }
                else
                {
                    poFpo.setShipToCountryId(0);
                }
                poFpo.setShipToName(shipTo.getName());
                if (shipTo.getState() != null)
                {
                    poFpo.setShipToStateId(shipTo.getState().getId());
                }
                else
                {
                    poFpo.setShipToStateId(0);
                }
                poFpo.setShipToZip(shipTo.getZip());
            }
        }
        poFpo.setVendorId(vendorFpo.getId());
        return vendorFpo;
    }

    /**
     * The created date defaults to now; the other dates are only written when supplied.
     */
    private void setPODates(PurchaseOrder purchaseOrder, PurchaseOrderFpo poFpo)
    {
        if (purchaseOrder.getDateCreated() != null)
        {
            poFpo.setDateCreated(purchaseOrder.getDateCreated());
        }
        else
        {
            poFpo.setDateCreated(new Date());
        }
        if (purchaseOrder.getDateCompleted() != null)
        {
            poFpo.setDateCompleted(purchaseOrder.getDateCompleted());
        }
        if (purchaseOrder.getDateConfirmed() != null)
        {
            poFpo.setDateConfirmed(purchaseOrder.getDateConfirmed());
        }
        if (purchaseOrder.getDateFirstShip() != null)
        {
            poFpo.setDateFirstShip(purchaseOrder.getDateFirstShip());
        }
        if (purchaseOrder.getDateIssued() != null)
        {
            poFpo.setDateIssued(purchaseOrder.getDateIssued());
        }
    }

    /**
     * Overwrites both addresses with the request's values, empty ones included; the country is
     * resolved first because the state lookup is limited to that country.
     */
    private void setPOAddressInformation(PurchaseOrder purchaseOrder, PurchaseOrderFpo poFpo)
    {
        poFpo.setRemitToName(purchaseOrder.getRemitToName());
        poFpo.setRemitAddress(purchaseOrder.getRemitToAddress());
        poFpo.setRemitCity(purchaseOrder.getRemitToCity());
        poFpo.setRemitZip(purchaseOrder.getRemitToZip());
        poFpo.setRemitCountryId(getCountryID(purchaseOrder.getRemitToCountry()));
        StateFpo remitState = getState(purchaseOrder.getRemitToState(), poFpo.getRemitCountryId());
        if (remitState == null)
        {
            poFpo.setRemitStateId(0);
        }
        else
        {
            poFpo.setRemitStateId(remitState.getId());
        }

        poFpo.setDeliverTo(purchaseOrder.getDeliverToName());

        poFpo.setShipToName(purchaseOrder.getShipToName());
        poFpo.setShipToAddress(purchaseOrder.getShipToAddress());
        poFpo.setShipToCity(purchaseOrder.getShipToCity());
        poFpo.setShipToZip(purchaseOrder.getShipToZip());
        poFpo.setShipToCountryId(getCountryID(purchaseOrder.getShipToCountry()));
        StateFpo shipToState = getState(purchaseOrder.getShipToState(), poFpo.getShipToCountryId());
        if (shipToState == null)
        {
            poFpo.setShipToStateId(0);
        }
        else
        {
            poFpo.setShipToStateId(shipToState.getId());
        }
    }

    /**
     * A positive shipping terms id is looked up and falls back to PREPAID_BILLED when unknown;
     * payment terms are looked up by name and fall back to id 1.
     */
    protected void setPOTerms(PurchaseOrder pOrder, PurchaseOrderFpo poFpo)
    {
        ShipTermFpo shipTermFpo = null;
        if (pOrder.getShippingTerms() > 0)
        {
            shipTermFpo = getShipTermRepository().findById(pOrder.getShippingTerms());
        }

        if (shipTermFpo == null)
        {
            poFpo.setShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        }
        else
        {
            poFpo.setShipTermsId(shipTermFpo.getId());
        }
        PaymentTermsFpo paymentTermsFpo = null;
        if (pOrder.getPaymentTerms() != null)
        {
            paymentTermsFpo = getPaymentTermsRepository().findByName(pOrder.getPaymentTerms());
        }

        if (paymentTermsFpo == null)
        {
            poFpo.setPaymentTermsId(1);
        }
        else
        {
            poFpo.setPaymentTermsId(paymentTermsFpo.getId());
        }
    }

    /**
     * Creates and saves an issued manufacture order that builds the given quantity of a BOM in the
     * user's default location group, expanding the BOM into items with generated ids and dropping
     * zero-quantity items.
     */
    public void buildBom(BOM bom, Quantity quantity, Date dateScheduled) throws FbiException
    {
        List<MOItem> moItemList = new ArrayList<>();

        int locationGroupId = logicLocationGroup.getDefaultLocationGroupId(getUserModule().getUserID());
        MO newMo = createNewMo();

        LocationGroup lg = new LocationGroup();
        LocationGroup lgItem = objectManager.getLocationGroup(locationGroupId);
        lg.setLocationGroupID(lgItem.getId());
        lg.setDefaultQBClassID(lgItem.getDefaultQBClassID());
        lg.setLocationGroupName(lgItem.getLocationGroupName());

        newMo.setLocGroup(lg);
        newMo.setQbClassID(lgItem.getDefaultQBClassID());
        newMo.setDateScheduled(dateScheduled);
        newMo.setStatus(MOStatusConst.ISSUED);

        MOItem parentMOItem = LogicManufactureOrder.createMoItem(bom, Util.generateNewID());

        // Build the parent item and add it to the list
        moItemList.add(parentMOItem);
        parentMOItem.setQtyToFulfill(quantity);
        populateMOItems(moItemList, parentMOItem, bom.getItems());

        newMo.setItems(getMoItems(moItemList));

        logicManufactureOrder.saveMo(newMo);
    }

    private MO createNewMo() throws FbiException
    {

        // Auto numbering must be enabled; the number comes from the incremented MO auto number
        // property.
        if (!SystemPropertyConst.MO_AUTO_NUMBER_ENABLED.getBoolean())
            throw new FbiException(FbiMessage.MO_SAVE_ERROR, "Manufacture Order Auto Numbering must be enabled to create new orders.");

        String moNum = logicSysProperties.getIncPropertyNotNull(SystemPropertyConst.MO_AUTO_NUMBER.getName());

        MO mo = new MOImpl();
        mo.setNum(moNum);
        mo.setDateCreated(Calendar.getInstance().getTime());
        mo.setDateScheduled(Calendar.getInstance().getTime());
        mo.setRevision(0);
        mo.setStatus(MOStatusConst.ENTERED);

        return mo;
    }

    /**
     * Gives BOM-type items NORMAL priority and drops items with zero quantity, except notes.
     */
    private List<MOItem> getMoItems(List<MOItem> firstTierItems)
    {
        List<MOItem> items = new ArrayList<>();

        for (MOItem moItem : firstTierItems)
        {
            if (moItem.getType() == BOMItemTypeConst.BOM)
            {
                moItem.setPriorityID(PriorityConst.NORMAL.getId());
            }

            if (moItem.getQtyToFulfill().isZero() && moItem.getType() != BOMItemTypeConst.NOTE)
            {
                continue; // Don't include zero qty requirements.
            }
            items.add(moItem);
        }

        return items;
    }

    /**
     * Sorts bomItems in place, so the caller's list is reordered. Items of a group are handled
     * once per group id, adding only that group's default items; ungrouped items are added
     * directly.
     */
    public void populateMOItems(List<MOItem> moItemsTOPOP, MOItem parentMOItem, List<BOMItem> bomItems) throws FbiException
    {
        if (bomItems == null || bomItems.isEmpty())
            return;

        bomItems.sort(new BOMItemConfigSort());

        ArrayList<Integer> doneGroups = new ArrayList<>();
        for (BOMItem bomItem : bomItems)
        {
            if (bomItem.getGroupID() > 0)
            {
                if (doneGroups.contains(bomItem.getGroupID()))
                    continue;

                BOM bom = objectManager.getBom(bomItem.getBomID());
                List<BOMItem> groupItemList = bom.getGroupItems(bomItem.getGroupID());

                for (BOMItem groupItem : groupItemList)
                    if (groupItem.isGroupDefault())
                        createMoItem(moItemsTOPOP, parentMOItem, groupItem);

                doneGroups.add(bomItem.getGroupID());
            }
            else
                createMoItem(moItemsTOPOP, parentMOItem, bomItem);

        }
    }

    /**
     * A one-time item keeps its BOM quantity; any other is multiplied by the parent's quantity
     * before the item is added and checked for a stage.
     */
    private void createMoItem(List<MOItem> moItemsTOPOP, MOItem parentMOItem, BOMItem bomItem) throws FbiException
    {
        BOM groupBom = objectManager.getBom(bomItem.getBomID());
        MOItem item = LogicManufactureOrder.createMoItem(bomItem, groupBom, Util.generateNewID(), parentMOItem);

        Quantity fulfillQty;
        // Figure out the qty needed
        if (item.isOneTimeItem())
        {
            fulfillQty = item.getQtyToFulfill();
        }
        else
        {
            // Multiply by the parent item
            fulfillQty = item.getQtyToFulfill().multiply(parentMOItem.getQtyToFulfill());
        }
        item.setQtyToFulfill(fulfillQty);
        // Add the item
        moItemsTOPOP.add(item);
        populateStage(moItemsTOPOP, item, bomItem);
    }

    /**
     * Adds a sub-assembly item for a stage BOM item when the parent makes a positive quantity and
     * the stage's auto-create type allows it, then expands that stage BOM's items below it.
     */
    private void populateStage(List<MOItem> moItemsTOPOP, MOItem parentMOItem, BOMItem bomItem) throws FbiException
    {
        if(!bomItem.isStage())
        {
            return;
        }
        if (parentMOItem.getQtyToFulfill().lessThanOrEqualTo(Quantity.ZERO))
        {
            // no need to make stage, the parent isn't making anything
            return;
        }
        // adds the item as well as the sub stage item
        int stageBOMID = bomItem.getStageBOMID();
        BOM stageBOM = objectManager.getBom(stageBOMID);

        switch (stageBOM.getAutoCreateType())
        {
            // If its always added
            case ALWAYS_CREATE:
            case BUILD_TO_ORDER:
                break;
            // Check the qty on hand vs qty needed for Order Qty and Short Qty
            case SHORT_QTY:
            case ORDER_QTY:
                if(!isPartShort(bomItem.getPartId(), parentMOItem.getQtyToFulfill()))
                {
                    return;
                }
                break;
            default:
                return;
        }

        MOItem stageItem = LogicManufactureOrder.createMoItem(stageBOM, Util.generateNewID());
        stageItem.setParentItemID(parentMOItem.getID());
        stageItem.setStageLevel(parentMOItem.getStageLevel() + 1); // increases the stage level
        stageItem.setQbClassID(parentMOItem.getQbClassID());
        stageItem.setPriorityID(parentMOItem.getPriorityID());

        Quantity qtyNeeded = parentMOItem.getQtyToFulfill();

        UOMQuantity bomBuildQty = null;
        //find this part as finished good in the stage.  This quantity is how many that BOM will produce
        for (BOMItem bomItemTemp : stageBOM.getItems())
        {
            if ((bomItemTemp.getType() == BOMItemTypeConst.FINISHED_GOOD || bomItemTemp.getType() == BOMItemTypeConst.REPAIR_FG) && bomItemTemp.getPartId() == parentMOItem.getPartId())
            {
                bomBuildQty = new UOMQuantityImpl(bomItemTemp.getQty(), bomItemTemp.getUOM());
                break;
            }
        }
        // Unlike the sales order path, a stage BOM without a finished good for the part is an
        // error here.
        if (bomBuildQty == null)
        {
            throw new ExceptionMainFree(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, "The BOM you are trying to add has " +
                    "an error in its configuration.\n  A stage is trying to build a bom that no longer has a finished good of the needed part.");
        }
        Quantity qtyBOMBuilds = getQuantityThroughPartUOMConversions(bomBuildQty, parentMOItem);
        if (qtyBOMBuilds == null)
        {
            qtyBOMBuilds = Quantity.ZERO;
        }
        if (qtyBOMBuilds.lessThanOrEqualTo(0)) //don't divide by less than/equal to  0)
        {
            return;
        }
        // Same round-up as the sales order path: needing 7 at 3 per build gives 2.33, truncated to
        // 2, and since 7 is more than 6 it becomes 3.
        Quantity temp = qtyNeeded.divide(qtyBOMBuilds.doubleValue());

        // Ceiling
        int qtyForStage = (int) temp.doubleValue();
        // Keep adding on if needed
        while (qtyNeeded.greaterThan(qtyBOMBuilds.multiply(qtyForStage)))
        {
            qtyForStage++;
        }
        stageItem.setQtyToFulfill(new Quantity(qtyForStage));
        moItemsTOPOP.add(stageItem);

        populateMOItems(moItemsTOPOP, stageItem, stageBOM.getItems());
    }

    /**
     * Converts the BOM's build quantity into the part's default UOM and from there into the item's
     * UOM, so the two need not convert directly.
     */
    private Quantity getQuantityThroughPartUOMConversions(UOMQuantity qty, MOItem parentMOItem)
    {
        if (parentMOItem == null || qty == null)
        {
            throw new ExceptionMainFree(CodeObjectConst.UOM, CodeErrorConst.MISSING_INFORMATION);
        }
        UOM partUom = UOMUtil.getUom(parentMOItem.getPartSearch().getUOMId(), true);
        Quantity qtyInPartUom = qty.getQuantity(partUom);
        UOMQuantity newQty = new UOMQuantityImpl(qtyInPartUom, partUom);
        return newQty.getQuantity(parentMOItem.getUOM());
    }

    /**
     * A blank number takes the stored PO auto number incremented by Util.incrementStr and stores
     * that same value back; a given number must be unique apart from this PO's id.
     */
    private String setPONum(String poNum, int poId) throws FbiException
    {
        String orderNum = poNum;
        if (Util.isEmpty(poNum))
        {
            orderNum = getSysPropertyRepository().getSysProperties(SystemPropertyConst.PO_AUTO_NUMBER.getName());

            if (orderNum == null)
                throw new FbiException(FbiMessage.NO_PO_NUMBER);

            orderNum = Util.incrementStr(orderNum);
            getSysPropertyRepository().setSysProperties(SystemPropertyConst.PO_AUTO_NUMBER.getName(), orderNum, true, true);
        }
        else
        {
            if (!getPoRepository().isNumUnique(poId, orderNum.trim()))
                throw new FbiException(FbiMessage.DUPLICATE_ORDER_NUMBER, UtilFbiMessage.formatMessage(FbiMessage.DUPLICATE_ORDER_NUMBER, poNum.trim()));
        }

        return orderNum;
    }

    /**
     * Load the SO. With a new SO number.
     * @param orderNumber the order number for the SO.
     * @return the new SO.
     */
    protected SO loadSO(String orderNumber)
    {
        return loadSO(orderNumber, true);
    }

    /**
     * Builds the SO wrapper with its items, customer name, tax-exempt flag and both addresses; an
     * unknown number returns the fresh wrapper unchanged.
     */
    private SO loadSO(String orderNumber, boolean getNewSONumber)
    {
        SO so = new SO(getEveModule(), getNewSONumber);

        SalesOrderFpo soRecord = getSoRepository().findByNum(orderNumber);
        if (soRecord == null)
            return so;

        so.setSoFpo(soRecord);
        logicSalesOrder.convertFPOsToSoItems(so, getSalesOrderItemRepository().findAllBySOId(soRecord.getId()));

        // get Customer name
        CustomerFpo customerFpo = getCustomerRepository().findById(so.getSoFpo().getCustomerId());
        so.setCustomerName(customerFpo.getName());
        so.setTaxExempt(customerFpo.isTaxExempt());
        so.clearDeletedItems(); // just in case

        // get Bill to Address
        AddressFpo addressBillTo = new AddressFpo();
        addressBillTo.setType(AddressTypeConst.MAIN_OFFICE);
        addressBillTo.setAttn(soRecord.getBillToName());
        addressBillTo.setStreet(soRecord.getBillToAddress());
        addressBillTo.setCity(soRecord.getBillToCity());
        addressBillTo.setZip(soRecord.getBillToZip());
        addressBillTo.setState(CacheListType.STATE.getFbData(soRecord.getBillToStateId()));
        addressBillTo.setCountry(CacheListType.COUNTRY.getFbData(soRecord.getBillToCountryId()));
        so.setBillTo(addressBillTo);

        // get Ship to Address
        AddressFpo addressShipTo = new AddressFpo();
        addressShipTo.setType(AddressTypeConst.MAIN_OFFICE);
        addressShipTo.setAttn(soRecord.getShipToName());
        addressShipTo.setStreet(soRecord.getShipToAddress());
        addressShipTo.setCity(soRecord.getShipToCity());
        addressShipTo.setZip(soRecord.getShipToZip());
        addressShipTo.setState(CacheListType.STATE.getFbData(soRecord.getShipToStateId()));
        addressShipTo.setCountry(CacheListType.COUNTRY.getFbData(soRecord.getShipToCountryId()));
        addressShipTo.setResidential(soRecord.isShipToResidential());
        so.setShipTo(addressShipTo);

        return so;
    }

    /**
     * Gives a number only when saving: the order takes the current auto number and the property
     * advances to its incremented value. Without an auto number, saving fails with SO_AUTO_NUMBER.
     */
    private SO createNewSO(boolean saveSo, String nextOrderNumber) throws FbiException
    {
        SO so = new SO(getEveModule(), false);
        if (saveSo)
        {
            /* check for auto number */
            if (nextOrderNumber == null)
            {
                throw new FbiException(FbiMessage.SO_AUTO_NUMBER);
            }
            String newOrderNumber = Util.incrementStr(nextOrderNumber);

            getSysPropertyRepository().setSysProperties(SystemPropertyConst.SO_AUTO_NUMBER.getName(), newOrderNumber, true, true);
            so.getSoFpo().setNum(nextOrderNumber);
        }
        return so;
    }

    /**
     * An unknown number yields a new wrapper with that number and forces the uniqueness check; a
     * stored order just has the current module attached.
     */
    public SO loadExistingSO(String orderNumber, boolean newFlag, boolean getNewSoNumber) throws FbiException
    {
        SO so = loadSO(orderNumber, getNewSoNumber);

        if (Util.isEmpty(so.getSoFpo().getNum()))
        {
            so = new SO(getEveModule(), false);
            so.getSoFpo().setNum(orderNumber);
            if (so.getSoFpo().getId() <= 0)
                newFlag = true;
        }
        else
            so.setEveModule(getEveModule());

        if (newFlag && !getSoRepository().isSONumUnique(so.getSoFpo().getId(), so.getSoFpo().getNum()))
            throw new FbiException(FbiMessage.DUPLICATE_ORDER_NUMBER, UtilFbiMessage.formatMessage(FbiMessage.DUPLICATE_ORDER_NUMBER, orderNumber));

        return so;
    }

    /**
     * Same as loadExistingSO for purchase orders, but failures are raised as FBException.
     */
    @SuppressWarnings("SameParameterValue")
    public PO loadExistingPo(String orderNumber, boolean newFlag) throws FBException
    {
        PO po = loadPo(orderNumber, newFlag);

        if (Util.isEmpty(po.getPoFpo().getNum()))
        {
            po.getPoFpo().setNum(orderNumber);
            if (po.getPoFpo().getId() <= 0)
                newFlag = true;
        }

        if (newFlag && !getPoRepository().isNumUnique(po.getPoFpo().getId(), po.getPoFpo().getNum()))
            throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.DUPLICATE_ORDER_NUMBER, orderNumber));

        return po;
    }

    /**
     * Copies every part tracking type, active or not, into PartTracking objects.
     */
    public List<PartTracking> getPartTrackingList()
    {
        List<PartTracking> partTrackingList = new ArrayList<>();
        for (PartTrackingFpo partTrackingFpo : getPartTrackingRepository().findAll())
        {
            PartTracking partTracking = new PartTrackingImpl();
            partTracking.setID(partTrackingFpo.getId());
            partTracking.setName(partTrackingFpo.getName());
            partTracking.setDescription(partTrackingFpo.getDescription());
            partTracking.setAbbr(partTrackingFpo.getAbbr());
            partTracking.setTrackingTypeID(partTrackingFpo.getTypeId());
            partTracking.setActive(partTrackingFpo.isActiveFlag());
            partTracking.setSortOrder(partTrackingFpo.getSortOrder());
            partTracking.setGs1Code(partTrackingFpo.getGs1Code());
            partTrackingList.add(partTracking);
        }

        return partTrackingList;
    }

    /**
     * Removes the first stored line whose id matches and stops, which avoids changing the list
     * while iterating; the list passed in is changed and returned.
     */
    private List<PurchaseOrderItemFpo> checkPOItem(List<PurchaseOrderItemFpo> currentPOItems, PurchaseOrderItemFpo poItem)
    {
        for (PurchaseOrderItemFpo itemRecord : currentPOItems)
        {
            if (itemRecord.getId() == poItem.getId())
            {
                currentPOItems.remove(itemRecord);
                break;
            }
        }
        return currentPOItems;
    }

    private List<AddressFpo> getAddressesByAccount(int accountID)
    {
        return getAddressRepository().findAllByAccountId(accountID);
    }

    @SuppressWarnings("unused")
    private Money convertCost(Money cost, Quantity quantity, int fromId, int toID, int poType)
    {
        Quantity qty = UOMUtil.convertQty(quantity, fromId, toID, true);
        Money finalCost = cost.multiply(qty);
        // Negate if Credit return
        if (poType == POItemTypeConst.CREDIT_RETURN.getId())
        {
            finalCost = finalCost.multiply(-1.0);
        }
        return finalCost;
    }

    // Sorts BOM items by BOM, then by their group's sort order or their configuration sort order
    private class BOMItemConfigSort implements Comparator<BOMItem>
    {
        /**
         * Orders by BOM id first. Within a BOM, grouped items use their group's sort order and
         * others their configuration sort order, and a BOM lookup failure sorts the item as -1.
         * Each comparison of grouped items may load the BOM again.
         */
        @Override
        public int compare(BOMItem o1, BOMItem o2)
        {
            if (o1.getBomID() != o2.getBomID())
            {
                return Integer.compare(o1.getBomID(), o2.getBomID());
            }
            int o1Sort = o1.getSortIDConfig();
            int o2Sort = o2.getSortIDConfig();
            if (o1.getGroupID() > 0)
            {
                try
                {
                    BOM bom = objectManager.getBom(o1.getBomID());
                    BOMItemGroup group = bom.getItemGroup(o1.getGroupID());
                    o1Sort = group.getSortOrder();
                }
                catch (FbiException ignore)
                {
                    o1Sort = -1;
                }
            }
            if (o2.getGroupID() > 0)
            {
                try
                {
                    BOM bom = objectManager.getBom(o2.getBomID());
                    BOMItemGroup group = bom.getItemGroup(o2.getGroupID());
                    o2Sort = group.getSortOrder();
                }
                catch (FbiException ignore)
                {
                    o2Sort = -1;
                }
            }
            return Integer.compare(o1Sort, o2Sort);
        }
    }

}
