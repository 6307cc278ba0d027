/*
 * Runs the sales order service: it loads orders with their lines, saves and issues them, and keeps
 * the dependent picks, manufacture order items, drop-ship purchase orders, receipts and posting
 * records in step. updateSo is the central save path. It checks for concurrent edits and moves the
 * order status, then saves the header and lets updateSoPicks adjust existing picks and saveSoItems
 * process each line in line order. Afterwards it saves again and refreshes picks, status, receipts
 * and the invoice record. Fulfillment flows from fireSoItemFulfilled to the discount, tax and
 * subtotal lines that follow and to kit headers, which get posting rows through createPostSoItem.
 * The rest is lifecycle operations (unissue, cancel, void, close short, delete, duplicate) and
 * REST wrappers that check rights and location group access before delegating.
 */
package com.peldatec.eve.modules.logic.sales;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.po.POItemException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.PickModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.eve.modules.validators.ValidatorSalesOrder;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.customer.CustomerPartFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.misc.SoItemToMoItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchParams;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;
import java.util.Calendar;
import com.peldatec.common.CacheListType;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.wo.MOImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.MO;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.integration.LogicAvalara;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import java.util.Iterator;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.peldatec.fb.util.QboTaxUtil;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.so.SoDuplicationRulesConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import java.io.Serializable;
import com.peldatec.common.AccessRights;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.salesOrder.SalesOrderRest;
import com.dortevia.sdk.constants.ReceiptItemStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.QuickListItemFpo;
import com.dortevia.fbdata.sales.RegisterFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.transformers.ship.ShipmentTrackingTransformer;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.jdc.components.DefaultListItem;
import java.util.function.Supplier;
import org.hibernate.HibernateException;
import com.peldatec.common.exceptions.FBRestException;
import com.dortevia.rest.data.common.NextOrderNumberRest;
import com.dortevia.rest.data.common.SearchResultsRest;
import com.dortevia.rest.data.memo.MemoRest;
import com.dortevia.rest.data.salesOrder.SalesOrderSearchParamsRest;
import com.dortevia.rest.data.salesOrder.SalesOrderSearchRest;
import com.dortevia.sdk.constants.so.PaidStatusConst;
import org.springframework.http.HttpStatus;

/**
 * This class is responsible for handling <code>SO</code>s
 */
@Service
public class LogicSalesOrder extends ImplController {
    /**
     * saveSoItems updates customer pricing through this field, while setProductPricing and
     * updateCustomerPart use logicCustomerPart, which has the same type.
     */
    @Autowired
    private LogicCustomerPart customerPartLogic;

    @Autowired
    private LogicWorkOrder logicWorkOrder;

    @Autowired
    private LogicManufactureOrder logicManufactureOrder;

    @Autowired
    private LogicMemo logicMemo;

    @Autowired
    private LogicPricing logicPricing;

    @Autowired
    private LogicInventory logicInventory;

    @Autowired
    private LogicLocationGroup logicLocationGroup;

    @Autowired
    private LogicPayment logicPayment;

    @Autowired
    private LogicPick logicPick;

    @Autowired
    private LogicShipping logicShipping;

    @Autowired
    private LogicReceiving logicReceiving;

    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;

    @Autowired
    private LogicProduct logicProduct;

    @Autowired
    private LogicCustomerPart logicCustomerPart;

    @Autowired
    private LogicSysProperties logicSysProperties;

    @Autowired
    private LogicAccounting logicAccounting;

    @Autowired
    private ValidatorSalesOrder validatorSalesOrder;

    @Autowired
    private CostManager costManager;

    /**
     * Supplies manufacture orders and MO items as domain objects, used when grouping new MO items
     * and when reloading edited manufacture orders.
     */
    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicCustomField logicCustomField;

    /**
     * Replaces the pick logic that every pick call in this class goes through.
     */
    public void setLogicPick(LogicPick logicPick) {
       this.logicPick = logicPick;
    }

    /**
     * Replaces the validator used by the REST methods for access checks and for building orders.
     */
    protected void setValidatorSalesOrder(ValidatorSalesOrder validatorSalesOrder) {
       this.validatorSalesOrder = validatorSalesOrder;
    }

    /**
     * Only estimates become EXPIRED; other orders in the list are left as they are, and each
     * changed order is saved on its own.
     */
    @FbTransactional
    public void expireSalesOrders(List<Integer> soIdList) {
       for (Integer soId : soIdList) {
          SalesOrderFpo salesOrderFpo = this.getSoRepository().findById(soId);
          if (salesOrderFpo.getStatusId() == SOStatusConst.ESTIMATE.getId()) {
             salesOrderFpo.setStatusId(SOStatusConst.EXPIRED.getId());
             this.getSoRepository().save(salesOrderFpo);
          }
       }
    }

    /**
     * Looks up by order number; the int overload looks up by ID.
     */
    @FbReadOnlyTransactional
    public SalesOrderFpo getSoFpo(String soNum) {
       return this.getSoRepository().findByNum(soNum);
    }

    /**
     * The SO comes from getSo, so it already carries the plugin connection flag, and the current
     * module is attached for later calls on it.
     */
    @FbReadOnlyTransactional
    public SO getSoDetails(int soId) {
       SO so = this.getSo(soId);
       so.setEveModule(this.getEveModule());
       return so;
    }

    /**
     * The search is limited by the current user and the user's location groups.
     */
    @FbReadOnlyTransactional
    public SearchResults<SOSearch> getSoList(SOSearchParams soSearchParams) {
       SearchResultsTransformer<SOSearch> countAndResultList = this.getSoRepository().salesOrderSearch(soSearchParams, this.getEveModule().getUserID(), this.logicLocationGroup.getUserLocationGroups(true));
       List<SOSearch> list = countAndResultList.getResultList();
       // The separate count is used only when the page may be incomplete. Example: a page size of
       // 50 that returns 50 rows, or any page after the first, uses the repository count; 12 rows
       // on the first page gives 12.
       int resultCount = list.size();
       // A full page or a later page means there may be more rows than returned
       if (resultCount == soSearchParams.getCount() || soSearchParams.getStart() > 0) {
          resultCount = countAndResultList.getCount();
       }

       return new SearchResults<>(resultCount, list);
    }

    /**
     * Fills pricing on the given line from the product, its part, the customer's pricing manager
     * and customer part number, and the markup cost when the markup property is on. A product
     * without a part gets an empty PartFpo.
     */
    @FbReadOnlyTransactional
    public void setProductPricing(SOItem soItem, int productId, int customerId) {
       ProductFpo productFpo = this.getProductRepository().findById(productId);
       PartFpo partFpo = this.getPartRepository().findById(productFpo.getPartId());
       if (partFpo == null) {
          partFpo = new PartFpo();
       }

       PricingManager pricingManager = this.logicPricing.getPricingManager(productFpo, customerId);
       CustomerPartFpo customerPartFpo = this.logicCustomerPart.getCustomerPartByCustomerAndProduct(customerId, productId);
       Money markupCost = null;
       if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean()) {
          markupCost = this.logicProduct.getMarkupCost(productFpo);
       }

       // An empty string stands for a customer without a customer part number for this product.
       String customerPartNumber = "";
       if (customerPartFpo != null) {
          customerPartNumber = customerPartFpo.getCustomerPartNumber();
       }

       soItem.setProductPricing(productFpo, partFpo, pricingManager, customerPartNumber, markupCost);
    }

    /**
     * The first ship date is cut to the start of the day, while the calendar start and end keep
     * their times.
     */
    @FbTransactional
    public void updateSoDates(int soId, Date dateStart, Date dateEnd) {
       SalesOrderFpo soFpo = this.getSoRepository().findById(soId);
       soFpo.setDateFirstShip(DateUtil.getStartOfDay(dateStart));
       soFpo.setDateCalStart(dateStart);
       soFpo.setDateCalEnd(dateEnd);
       this.getSoRepository().save(soFpo);
    }

    /**
     * Copies only the scheduling, calendar category and note fields from the search row; a missing
     * order fails with a save error naming its number.
     */
    @FbTransactional
    public void saveSoSearch(SOSearch soSearch) {
       SalesOrderFpo soFpo = this.getSoRepository().findById(soSearch.getId());
       if (soFpo == null) {
          throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.DB_SAVE, new Object[]{soSearch.getNum()});
       } else {
          soFpo.setDateFirstShip(soSearch.getDateScheduled());
          soFpo.setDateCalStart(soSearch.getDateCalStart());
          soFpo.setDateCalEnd(soSearch.getDateCalEnd());
          soFpo.setCalCategoryId(soSearch.getCalCategoryId());
          soFpo.setNote(soSearch.getNote());
          this.getSoRepository().save(soFpo);
       }
    }

    /**
     * An order counts as posted as soon as any invoice posting exists for it.
     */
    @FbReadOnlyTransactional
    public boolean isSoPosted(int soId) {
       return this.getPostSoRepository().hasSomethingBeenPosted(soId, PostOrderStatusConst.INVOICE.getId());
    }

    /**
     * Creates purchase orders for the order's lines through the purchasing logic and returns the
     * PO number, which may be null.
     */
    @FbTransactional
    public String so2po(int soId, boolean createAnyway, int soToPoOption) throws FBException {
       SO so = loadSO(soId, this.getEveModule());
       so.setEveModule(this.getEveModule());
       String poNum = this.logicPurchaseOrder.so2po(so, createAnyway, soToPoOption);
       // The vendor PO field is filled only while it is empty, so an existing reference is kept.
       if (Util.isEmpty(so.getSoFpo().getVendorPO()) && poNum != null) {
          so.getSoFpo().setVendorPO(poNum);
          so.setSoFpo(this.saveAndFireEvent(so.getSoFpo()));
       }

       return poNum;
    }

    /**
     * Runs in a new transaction; the loaded SO gets the current module before the shared unissue
     * steps.
     */
    @FbNewTransactional
    public SalesOrderFpo unissueSo(int soId) throws FBException {
       SO so = loadSO(soId, this.getEveModule());
       so.setEveModule(this.getEveModule());
       return this.unissueSo(so);
    }

    /**
     * Reloads the order from the given header, so the lines come from the repository rather than
     * from the caller.
     */
    private SalesOrderFpo unissueSo(SalesOrderFpo soFpo) throws FBException {
       SO so = loadSO(soFpo, this.getEveModule());
       so.setEveModule(this.getEveModule());
       return this.unissueSo(so);
    }

    /**
     * Returns an ISSUED order to ESTIMATE and removes what issuing created: pick items, drop-ship
     * PO lines, receipts and manufacture order links. It fails if a linked MO is past ENTERED, a
     * pick item is FINISHED, a drop-ship PO is issued or a linked work order is past ENTERED. The
     * header is saved before the lines are processed and again at the end.
     */
    private SalesOrderFpo unissueSo(SO so) throws FBException {
       if (so.getSoFpo().getStatusId() != SOStatusConst.ISSUED.getId()) {
          throw new FBException("Cannot unissue this sales order. Its current status is not ISSUED. If you feel you have received this message in error, try reloading the SO.");
       } else {
          so.getSoFpo().setStatusId(SOStatusConst.ESTIMATE.getId());
          so.getSoFpo().setDateIssued(null);
          so.setSoFpo(this.saveAndFireEvent(so.getSoFpo()));
          List<Integer> pickIdList = new ArrayList();
          Map<Integer, ManufactureOrderFpo> moCache = new HashMap();

          for (SOItem soItem : so.getSoItems()) {
             if (soItem.getMoItems() != null && !soItem.getMoItems().isEmpty()) {
                // Only the MO of a line's first MO item is checked; moCache loads each MO once
                // when several lines share it.
                int moId = soItem.getMoItems().get(0).getMOId();
                if (moId > 0) {
                   ManufactureOrderFpo mo = moCache.get(soItem.getMoItems().get(0).getMOId());
                   if (mo == null) {
                      mo = this.getManufactureOrderRepository().findById(moId);
                      moCache.put(moId, mo);
                   }

                   if (mo.getStatusId() != MOStatusConst.ENTERED.getId()) {
                      throw new FBException("Must unissue the Manufacture Order first.");
                   }
                }
             }

             // Associated price lines lose the price lock set when the order was issued.
             if (soItem.getType() == SOItemTypeConst.ASSOC_PRICE) {
                this.getSoItemRepository().savePriceLocked(soItem.getSalesOrderItemFpo().getId(), false);
             }

             // Drop-ship PO lines are removed and the vendor PO reference is cleared for the whole
             // order.
             if (soItem.getType() == SOItemTypeConst.DROP_SHIP) {
                this.deleteDropShip(soItem.getSalesOrderItemFpo().getId());
                so.getSoFpo().setVendorPO("");
             }

             // Pick items are deleted as they are met, so a FINISHED item later in the list fails
             // after earlier ones were removed; the pick IDs are kept for the clean-up below.
             for (PickItemFpo pickItemFpo : this.getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId())) {
                if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
                   throw new FBException("Cannot unissue this sales order.  The current status of an associated Pick Item is FINISHED.");
                }

                if (!pickIdList.contains(pickItemFpo.getPickId())) {
                   pickIdList.add(pickItemFpo.getPickId());
                }

                this.getPickItemRepository().delete(pickItemFpo);
             }

             this.removeMoLink(soItem.getSalesOrderItemFpo().getId());
          }

          // deleteEmptyPick runs once for each pick that held items of this order.
          for (Integer pickId : pickIdList) {
             PickFpo pickFpo = this.getPickRepository().findById(pickId);
             this.logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.SO.getId(), so.getSoFpo().getId());
          }

          // Receipts of the order are deleted before the final save.
          this.logicReceiving.deleteReceipts(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
          SalesOrderFpo soFpo = this.saveAndFireEvent(so.getSoFpo());
          so.setSoFpo(soFpo);
          return soFpo;
       }
    }

    /**
     * Removes the PO lines linked to a drop-ship line through link type 10, deletes POs left with
     * no lines, and returns their numbers. Any linked PO at or past ISSUED fails the call. Callers
     * use the returned numbers to take them out of the order's vendor PO text.
     */
    private List<String> deleteDropShip(Integer soItemId) throws FBException {
       List<String> deletedPoList = new ArrayList();
       List<Integer> poIdList = new ArrayList();
       List<ObjectToObjectFpo> objectToObjectList = this.getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemId, 10);

       for (ObjectToObjectFpo objectToObjectFpo : objectToObjectList) {
          PurchaseOrderItemFpo poItemRecord = this.getPoItemRepository().findById(objectToObjectFpo.getRecordId2());
          PurchaseOrderFpo poFpo = this.getPoRepository().findById(poItemRecord.getPoId());
          // The status check runs per link, so links processed earlier are already removed when a
          // later PO turns out to be issued.
          if (poFpo.getStatusId() >= POStatusConst.ISSUED.getId()) {
             throw new FBException("The Drop Ship Purchase Order has already been issued. Please unissue the Purchase Order first.");
          }

          if (!poIdList.contains(poItemRecord.getPoId())) {
             // Each PO ID is recorded once, so the emptiness check below runs once per PO.
             poIdList.add(poItemRecord.getPoId());
          }

          this.updatePoItems(objectToObjectFpo, poItemRecord, poFpo);
       }

       // Purchase orders left without items are removed
       for (Integer poId : poIdList) {
          // Only POs with no remaining lines are deleted; POs that still hold other lines remain.
          List<PurchaseOrderItemFpo> items = this.getPoItemRepository().findAllByPOId(poId);
          if (Util.isEmpty(items)) {
             PurchaseOrderFpo poFpo = this.getPoRepository().findById(poId);
             deletedPoList.add(poFpo.getNum());
             this.logicPurchaseOrder.deleteAndFireEvent(poFpo);
          }
       }

       return deletedPoList;
    }

    /**
     * Removes one line from a PO through the PO aggregate, saves the remaining lines and the PO,
     * then deletes the line row and its link row. A POItemException becomes an FBException.
     */
    private void updatePoItems(ObjectToObjectFpo objectToObjectFpo, PurchaseOrderItemFpo poItemFpo, PurchaseOrderFpo poFpo) throws FBException {
       PO po = this.logicPurchaseOrder.createPurchaseOrder(poFpo);

       try {
          po.removeItem(poItemFpo.getPoLineItem());
       } catch (POItemException e) {
          throw new FBException(e);
       }

       // The remaining lines are saved from the aggregate, so any changes it made to them are
       // stored.
       for (POItem otherPOItem : po.getPoItems()) {
          this.getPoItemRepository().save(otherPOItem.getPoItemFPO());
       }

       this.logicPurchaseOrder.saveAndFireEvent(po.getPoFpo());
       this.getPoItemRepository().delete(poItemFpo);
       this.getObjectToObjectRepository().delete(objectToObjectFpo);
    }

    /**
     * Saves without issuing, using the pick creation property and updating picks. When the user
     * changed the order number, the auto-number property moves to the value after the new number.
     */
    @FbTransactional
    public SO saveSo(SO so) throws FBException {
       SO savedSo = this.updateSo(so, false, false, true);
       SalesOrderFpo soFpo = savedSo.getSoFpo();
       // A changed order number moves the auto-number property past it
       if (savedSo.getOriginalSoNumber() != null && !soFpo.getNum().equals(savedSo.getOriginalSoNumber())) {
          SysPropertyFpo property = this.getSysPropertyRepository().findByKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
          // A missing property row is created with default values before it is written.
          if (property == null) {
             property = new SysPropertyFpo();
             property.setDefaultValues();
             property.setSysKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
          }

          // An empty increment deletes the property row instead of storing an empty value.
          String soNumber = Util.incrementStr(soFpo.getNum());
          if (Util.isEmpty(soNumber)) {
             this.getSysPropertyRepository().delete(property);
          } else {
             property.setSysValue(soNumber);
             this.getSysPropertyRepository().save(property);
          }

          // The JVM system property mirrors the stored value, so later reads in this process see
          // the new number.
          System.setProperty(SystemPropertyConst.SO_AUTO_NUMBER.getName(), soNumber);
       }

       return savedSo;
    }

    /**
     * Saves or issues the SO and updates its picks.
     */
    @FbTransactional
    public SO updateSo(SO so, boolean issue, boolean pickByOrderOnly) throws FBException {
       // updatePick defaults to true.
       return this.updateSo(so, issue, pickByOrderOnly, true);
    }

    /**
     * updateExpiredToEstimate defaults to true.
     */
    @FbTransactional
    public SO updateSo(SO so, boolean issue, boolean pickByOrderOnly, boolean updatePick) throws FBException {
       return this.updateSo(so, issue, pickByOrderOnly, updatePick, true);
    }

  /**
   * Main save path. pickByOrderOnly forces the order pick mode, updatePick lets existing picks and
   * pick items follow the lines, and updateExpiredToEstimate lets a saved EXPIRED order return to
   * ESTIMATE. The header is saved before and after saveSoItems. Auto assignment or a status
   * refresh follows, then pick clean-up, the receipt update and invoice recalculation.
   */
  @FbTransactional
  public SO updateSo(SO so, boolean issue, boolean pickByOrderOnly, boolean updatePick, boolean updateExpiredToEstimate)
    throws FBException {
    // FBException is logged and rethrown, and FbiException is logged and wrapped, so callers see
    // only FBException.
    try {
      // if no so date, set current datetime
      if (so.getSoFpo().getDateCreated() == null) {
        // Orders without a creation date get the current time.
        so.getSoFpo().setDateCreated(new Date());
      }

      // for an existing SO, remember the stored SO num and make sure it was not changed meanwhile
      SalesOrderFpo originalSoFpo = null;
      String originalSoNum = null;
      // For a stored order, the stored status and last-modified time must match the submitted
      // ones; otherwise another save happened meanwhile and the user must reload.
      if (so.getSoFpo() != null && so.getSoFpo().getId() > 0) {
        originalSoFpo = getSoRepository().findById(so.getSoFpo().getId());
        if (originalSoFpo != null)
          originalSoNum = originalSoFpo.getNum();
        if (originalSoFpo.getStatusId() != so.getSoFpo().getStatusId()
          || !DateUtil.isEqual(originalSoFpo.getDateLastModified(), so.getSoFpo().getDateLastModified())) {
          throw new FBException(
            "The status of this SO has changed.  Please reload SO " + originalSoFpo.getNum() + ".");
        }
      }

      // check for uniqueness of so#
      if (originalSoFpo == null || !so.getSoFpo().getNum().equals(originalSoFpo.getNum())) {
        // The uniqueness check runs only for new orders or changed numbers; a duplicate fails with
        // error code 11.
        if (!getSoRepository().isSONumUnique(so.getSoFpo().getId(), so.getSoFpo().getNum())) {
          throw new FBException(11);
        }
      }

      // increase revision num
      so.getSoFpo().setRevisionNum(so.getSoFpo().getRevisionNum() + 1);

      // Issuing moves an ESTIMATE or EXPIRED order to ISSUED with the current date, and issuing an
      // ISSUED order fails. Issuing an order in any other status leaves the status alone.
      if (issue && (so.getStatus() == SOStatusConst.ESTIMATE.getId()
        || so.getStatus() == SOStatusConst.EXPIRED.getId())) {

        so.getSoFpo().setStatusId(SOStatusConst.ISSUED.getId());
        so.getSoFpo().setDateIssued(new Date());

      } else if (issue && so.getStatus() == SOStatusConst.ISSUED.getId()) {
        throw new FBException("The status of this Sales Order has already been issued.");
      }
      // if status is expired
      else if(so.getStatus()==SOStatusConst.EXPIRED.getId() && updateExpiredToEstimate) {
        // A saved EXPIRED order becomes an estimate again with a new expiry date.
        so.getSoFpo().setStatusId(SOStatusConst.ESTIMATE.getId());
        //Update the expires date
        Calendar calendar = Calendar.getInstance();
        // The expiry date is today plus the SO_EXPIRED_DAYS property, set to midnight; with a
        // value of 30 the order expires at midnight 30 days from now.
        calendar.add(Calendar.DAY_OF_MONTH, SystemPropertyConst.SO_EXPIRED_DAYS.getInt());
        DateUtil.setMidnight(calendar);
        so.getSoFpo().setDateExpired(calendar.getTime());
      }

      // default tax rate
      if (so.getSoFpo().getTaxRateId() <= 0) {
        // A missing tax rate is filled before the first save, and that save gives a new order the
        // ID which saveSoItems writes onto each line.
        if (PropertyUtil.isUs())
          so.setTaxRateId(1); //Tax Rate No Tax
        else
          so.setTaxRateId(0);//Tax Rate no tax
      }

      // save SO
      so.setSoFpo(saveAndFireEvent(so.getSoFpo()));

      // pick creation mode: 1 unless the system property applies
      int pickCreation = 1;
      // pickByOrderOnly keeps mode 1, so the pick creation property is ignored. The mode decides
      // how getItemPickId and createNewPick group lines into picks.
      if (!pickByOrderOnly)
        pickCreation = SystemPropertyConst.PICK_PICK_CREATION.getInt();

      // pickHash maps a start-of-day date to a pick ID for date-based grouping. destTagId 0 means
      // the default destination tag is looked up when first needed, and pickId 0 means no pick is
      // known yet. Both are primitives, so values found inside saveSoItems do not come back here.
      Map<Date, Integer> pickHash = new HashMap<Date, Integer>();
      long destTagId = 0;
      int pickId = 0; // at first pick have not been created
      List<Integer> removePickIdList = new ArrayList<Integer>(); // list of picks that will be discarded during pick+item update

      // update the existing picks of an issued or in progress SO
      if (updatePick && !issue
        && (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()
          || so.getSoFpo().getStatusId() == SOStatusConst.IN_PROGRESS.getId())) {
        // Runs only for saves of ISSUED or IN_PROGRESS orders that update picks, not for issuing.
        // It returns the ID of a single entered pick to reuse, or 0.
        pickId = updateSoPicks(so, pickCreation, pickId, removePickIdList, originalSoNum);
      }

      // save all items for SO
      saveSoItems(so, issue, pickCreation, pickHash, destTagId, pickId, removePickIdList, updatePick);

      // finally save SO again after save all items
      so.setSoFpo(saveAndFireEvent(so.getSoFpo()));

      // with auto commit and existing picks, the picks are assigned instead of refreshing the status
      if ((issue || so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()
        || so.getSoFpo().getStatusId() == SOStatusConst.IN_PROGRESS.getId())
        && SystemPropertyConst.PICK_AUTO_COMMIT_SO.getBoolean()) {
        // With auto commit, existing picks are assigned and optionally finished, and the status
        // refresh is skipped.
        List<PickFpo> pickFpos =
          getPickRepository().findByOrderIdAndOrderTypeId(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
        if (!pickFpos.isEmpty()) {
          // auto assign (and optionally finish) the SO's picks
          for (PickFpo pickFpo : pickFpos) {
            logicPick.autoAssign(pickFpo.getId());
            if (SystemPropertyConst.PICK_AUTO_FULFILL_ORDERS.getBoolean())
              logicPick.autoFinish(pickFpo.getId());
          }
          // This branch clears the refresh flag without calling updateStatus.
          so.setRefreshStatus(false);
        } else if (originalSoFpo == null || originalSoFpo.getStatusId() != so.getSoFpo().getStatusId()
          || so.isRefreshStatus() || !so.getDeletedSOItems().isEmpty()) {
          so.setRefreshStatus(false);
          updateStatus(so.getSoFpo(), 0, 0);
        }
      } else {
        // Without auto commit, the status is recomputed only for new orders, changed statuses, a
        // pending refresh or deleted lines.
        if (originalSoFpo == null || originalSoFpo.getStatusId() != so.getSoFpo().getStatusId()
          || so.isRefreshStatus() || !so.getDeletedSOItems().isEmpty()) {
          so.setRefreshStatus(false);
          updateStatus(so.getSoFpo(), 0, 0);
        }
      } // end if auto commit pickbySo

      // Runs after every save, whichever branch was taken.
      logicPick.cleanUpPicks();

      // update receipt status
      if (issue || so.getSoFpo().getStatusId() >= SOStatusConst.ISSUED.getId()) {
        // Receipt details are refreshed once the order is issued or further along.
        logicReceiving.updateRecieptDetails(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
      }

      // update the unposted invoice record
      PostSoFpo postSo=getPostSoRepository().findUnPostedBySoId(so.getSoFpo().getId());
      // The unposted invoice record of the order is recalculated after every save.
      logicAccounting.calculateInvoice(postSo);

      return so;

    } catch (FBException e) {
      FBLogger.error(e.getMessage(), e);
      throw e;
    } catch (FbiException e) {
      FBLogger.error(e.getMessage(), e);
      throw new FBException(e);
    }
  }

  /**
   * Saves or issues the SO with its memos; an expired SO that is saved becomes an estimate again.
   */
  @FbTransactional
  public SO updateSo(SO so, Boolean issue, Boolean pickByOrderOnly, MemoFpo[] memos, MemoFpo[] deletes)
    throws FBException {
    // updateExpiredToEstimate defaults to true.
    return updateSo(so, issue, pickByOrderOnly, memos, deletes, true);
  }

  @FbTransactional
  public SO updateSo(SO so, Boolean issue, Boolean pickByOrderOnly, MemoFpo[] memos, MemoFpo[] deletes, boolean updateExpiredToEstimate)
    throws FBException {
    // The Boolean arguments are unboxed here. Memos are written after the save, so a new order
    // already has its ID.
    SO newSo = updateSo(so, issue.booleanValue(), pickByOrderOnly.booleanValue(), true, updateExpiredToEstimate);
    int soId = newSo.getSoFpo().getId();
    //update memos
    logicMemo.updateMemos(memos, deletes, RecordTypeConst.SO, soId);
    //reload the so
    newSo = loadSO(soId, getEveModule());
    // The order is reloaded from the repository, so the caller gets the stored lines rather than
    // the objects it submitted.
    return newSo;
  }

  /**
   * Adjusts the existing picks of an order being saved. A pick that also holds items of other
   * orders is only recorded in removePickIdList. Other picks take the order's number change,
   * location group, optional priority and, in mode 1, the first ship date. Returns the ID of the
   * order's single entered pick, or the pickId passed in.
   */
  protected Integer updateSoPicks(SO so, int pickCreation, int pickId,
                               List<Integer> removePickIdList, String originalSoNum) {
    List<PickFpo> pickFpoList =
      getPickRepository().findByOrderIdAndOrderTypeId(so.getSoFpo().getId(), OrderTypeConst.SO.getId());

    // a single entered pick is saved again and reused for the SO's items
    if (pickFpoList.size() == 1 && pickFpoList.get(0).getStatusId() == PickStatusConst.ENTERED.getId()) {
      // A lone pick in ENTERED status is saved and its ID returned, so new pick items of this save
      // join it.
      PickFpo pickFpo = pickFpoList.get(0);
      pickFpo = logicPick.saveAndFireEvent(pickFpo);
      pickFpoList.set(0, pickFpo);
      pickId = pickFpo.getId();
    }

    // A pick counts as shared as soon as one of its items belongs to another order or order type.
    for (PickFpo pickFpo : pickFpoList) {
      // make sure this pick has only this SO in it
      boolean multiOrder = false;
      List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllByPickId(pickFpo.getId());
      for (PickItemFpo tempItem : pickItemFpoList) {
        if (tempItem.getOrderTypeId() != OrderTypeConst.SO.getId()
          || tempItem.getOrderId() != so.getSoFpo().getId()) {
          multiOrder = true;
          break;
        }
      }

      // Shared picks are left unchanged here, and saveSoItems also skips rescheduling them.
      if (multiOrder) {
        removePickIdList.add(pickFpo.getId());
      } else {

        // update pick scheduled date only if pick creation is 1
        if (pickCreation == PickModule.PICK_CREATION_ORDER) {
          pickFpo.setDateScheduled(so.getSoFpo().getDateFirstShip());
        }

        // The old order number is replaced wherever it occurs in the pick number. Example: pick
        // 10050-1 of order 10050, after the order is renamed 10077, becomes 10077-1.
        if (originalSoNum != null && !so.getSoFpo().getNum().equals(originalSoNum)) {
          String updatedNum;
          updatedNum = pickFpo.getNum().replace(originalSoNum, so.getSoFpo().getNum());
          pickFpo.setNum(updatedNum);
        }

        pickFpo.setLocationGroupId(so.getSoFpo().getLocationGroupId());

        // update pick priority based on the system property
        if (SystemPropertyConst.PICK_UPDATE_PRIORITY_FROM_SO.getBoolean())
          pickFpo.setPriority(so.getSoFpo().getPriorityId());

        // update pick
        logicPick.saveAndFireEvent(pickFpo);
      }
    } // end for picks for each SO
    // The returned value is the reused pick's ID or the unchanged pickId argument.
    return pickId;
  }//updateSoPicks

    /**
     * Processes each line in line order: checks, save, customer pricing, MO items, pick items,
     * misc receipt, drop-ship PO lines, fulfillment events and kit links. After the loop it
     * refreshes changed POs, saves or issues the MO that collects new MO items, and updates edited
     * issued MOs and their work orders. It then removes empty MOs, optionally issues new drop-ship
     * POs, fills the vendor PO text, deletes removed lines and recalculates each pick whose items
     * changed.
     */
    private void saveSoItems(SO so, boolean issue, int pickCreation, Map<Date, Integer> pickMap, long destTagId,
            int pickId, List<Integer> removePickIdList, boolean updatePick) throws FbiException, FBException {
        // MO collecting the MO items of this save; only saved when set
        MO moForNewItems = null;
        // Custom field values for a new MO are loaded at most once per call.
        List<CustomField> moCustomFieldList = null;
        // oldMoIdList holds MOs whose items were edited in place; editedPickIdList holds picks
        // whose items changed, handed to updatePickList at the end.
        List<Integer> oldMoIdList = new ArrayList<>();
        List<Integer> editedPickIdList = new ArrayList<>();
        // used to keep track of any POs we create so we can link SO item to
        // them
        // (if using drop ship)
        Map<Integer, PurchaseOrderFpo> dropShipMap = new HashMap<>();
        // for tracking POs needing refresh of status
        Set<Integer> changedPoIdSet = new HashSet<>();

        // The list is sorted in place by line number. It is also the list fireSoItemFulfilled
        // receives and walks to find the special lines after a fulfilled one.
        List<SOItem> soItemList = so.getSoItems();
        soItemList.sort(Comparator.comparingInt(item -> item.getSalesOrderItemFpo().getSoLineItem()));

        // ------ now go through each sales order item ------//
        for (final SOItem soItem : soItemList) {

            // original stays null for new lines, so every "original != null" test below separates
            // edits from additions.
            SOItem original = null;

            // If we are editing a SO Item we need to have a copy of the original
            // for comparisons later
            if (soItem.getSalesOrderItemFpo().getId() > 0) {
                // A clone of the stored row keeps the comparisons independent of the submitted
                // object.
                SalesOrderItemFpo encSOItemFPO = getSoItemRepository().findById(soItem.getSalesOrderItemFpo().getId());
                original = new SOItem(encSOItemFPO.clone());
            }

            // A line changing away from drop ship fails here if its PO is already issued.
            validateSoItemForSave(soItem, original);
            soItem.getSalesOrderItemFpo().setSoId(so.getSoFpo().getId());

            // verify tax rate still exists
            if (soItem.getType() == SOItemTypeConst.TAX) {
                // Tax and discount lines store the name of their tax rate or discount as the
                // product number, so a deleted rate or discount fails the save.
                TaxRateFpo trFPO = getTaxRateRepository().findByName(soItem.getSalesOrderItemFpo().getProductNum());
                if (trFPO == null) {
                    throw new FBException("The Tax Rate '" + soItem.getSalesOrderItemFpo().getProductNum()
                            + "' no longer exists. Please change this Line Item.");
                }
            }

            // verify discount still exists
            if (soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT
                    || soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                final DiscountFpo discountFPO = getDiscountRepository()
                        .findByName(soItem.getSalesOrderItemFpo().getProductNum());
                if (discountFPO == null) {
                    throw new FBException("The Discount '" + soItem.getSalesOrderItemFpo().getProductNum()
                            + "' no longer exists. Please change this Line Item.");
                }
            }
            // lock associated price if this is a SO and it just became issued
            if ((so.getStatus() == SOStatusConst.ISSUED.getId() || issue)
                    && soItem.getType() == SOItemTypeConst.ASSOC_PRICE) {
                // Associated price lines are locked when the order is issued or being issued.
                soItem.getSalesOrderItemFpo().setPriceLocked(true);
            }

            // Keep subtotals, tax, and discounts fulfilled when they were
            // fulfilled before
            PartFpo partFpo = null;
            final SOItemTypeConst type = soItem.getType();
            // A discount, subtotal or tax line that was FULFILLED keeps that status when the
            // submitted line would lower it. Its fulfilled quantity is set to the full quantity
            // and, when it has a part, the cost of the added quantity is added.
            if (soItem.getSalesOrderItemFpo().getStatusId() != SOItemStatusConst.FULFILLED.getId()
                    && (type == SOItemTypeConst.DISCOUNT_AMOUNT || type == SOItemTypeConst.DISCOUNT_PERCENTAGE
                            || type == SOItemTypeConst.SUBTOTAL || type == SOItemTypeConst.TAX)
                    && original != null && original.getStatus() != soItem.getStatus()
                    && original.getStatus() == SOItemStatusConst.FULFILLED) {
                soItem.setStatus(SOItemStatusConst.FULFILLED);
                soItem.getSalesOrderItemFpo().setDateLastFulfillment(new Date());
                soItem.getSalesOrderItemFpo().setQtyFulfilled(soItem.getSalesOrderItemFpo().getQtyToFulfill());

                if (soItem.getPartFpo() != null) {
                    Money newUnitCost = costManager.getPartCost(
                            new PartSearchImpl(soItem.getPartFpo(),
                                    UOMUtil.getUom(soItem.getPartFpo().getUomId(), true).getCode()),
                            soItem.getSalesOrderItemFpo().getUomId());
                    // Example: 2 fulfilled before and 3 now adds the unit cost times 1.
                    Quantity additionalQty = soItem.getSalesOrderItemFpo().getQtyFulfilled()
                            .subtract(original.getSalesOrderItemFpo().getQtyFulfilled());
                    soItem.getSalesOrderItemFpo().addCost(newUnitCost, additionalQty);
                }
            }

            // A service item that just became fulfilled with today's date gets the current time
            if (soItem.getStatus() == SOItemStatusConst.FULFILLED
                    && original != null && original.getStatus() != SOItemStatusConst.FULFILLED
                    && soItem.getType() != SOItemTypeConst.CREDIT_RETURN) {
                // The date check replaces a date-only value of today with the current time; other
                // fulfillment dates stay.
                boolean isServiceItem = getSoItemRepository().isServiceItem(soItem.getSalesOrderItemFpo().getProductId());
                if(isServiceItem && DateUtil.isEqual(soItem.getSalesOrderItemFpo().getDateLastFulfillment(),Util.getTodayNoTime())) {
                    soItem.getSalesOrderItemFpo().setDateLastFulfillment(new Date());
                }
            }

            // The line is saved before the steps below, so a new line has the ID that pick items,
            // MO links, PO links and kit links refer to.
            soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));

            // update saved pricing info for this customer
            if (soItem.getSalesOrderItemFpo().getProductId() > 0
                    && (issue || so.getStatus() >= SOStatusConst.ISSUED.getId())) {
                // Partial and fulfilled lines update the last-fulfilled date and price history;
                // other lines update only the associated pricing.
                if (soItem.getStatus() == SOItemStatusConst.PARTIAL
                        || soItem.getStatus() == SOItemStatusConst.FULFILLED) {
                    Money unitPrice = soItem.getSalesOrderItemFpo().getUnitPrice();
                    // The unit price is passed only for sale, drop-ship and kit lines.
                    if (soItem.getType() != SOItemTypeConst.SALE && soItem.getType() != SOItemTypeConst.DROP_SHIP
                            && soItem.getType() != SOItemTypeConst.KIT) {// if none of
                                                                         // these types,
                                                                         // we
                                                                         // do not update
                                                                         // the
                                                                         // fulfilled
                                                                         // amount
                        unitPrice = null;
                    }
                    // if the SO Item is Partial or Fulfilled then update the
                    // date last fulfilled and pricing history ONLY.
                    customerPartLogic.updateCustomerPart(soItem.getSalesOrderItemFpo().getDateLastFulfillment(),
                            so.getSoFpo().getCustomerId(), soItem.getSalesOrderItemFpo(), unitPrice);
                } else {
                    // If the SO Item is not Partial or Fulfilled then update the
                    // associated pricing ONLY.
                    customerPartLogic.updateCustomerPart(null, so.getSoFpo().getCustomerId(),
                            soItem.getSalesOrderItemFpo(), null);
                }
            }

            // create/update mo items
            if (soItem.getMoItems() != null && !soItem.getMoItems().isEmpty()
                    && soItem.getType() != SOItemTypeConst.CREDIT_RETURN) {
                // see if part is treated as short
                boolean isShort = isPartShort(so, soItem);

                // The first MO item's BOM decides the auto-create handling for the whole line;
                // isPartShort above also stores the line's available quantity.
                final BOM bom = soItem.getMoItems().get(0).getBom();
                // When issuing a line whose BOM auto-creates for order or short quantity and the
                // stock covers it, the line's MO items are deleted.
                if (bom != null && bom.getAutoCreateType() != null && !isShort
                        && (bom.getAutoCreateType() == BOMAutoCreateTypeConst.ORDER_QTY
                                || bom.getAutoCreateType() == BOMAutoCreateTypeConst.SHORT_QTY) // buildToOrder
                                                                                                // doesn't delete
                                                                                                // MO_Item
                        && issue) {
                    // delete MO items (& MOs if empty) that belong to this SO
                    // item
                    List<ManufactureOrderItemFpo> oldItemList = getManufactureOrderItemRepository()
                            .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
                    logicManufactureOrder.deleteMoItems(oldItemList, true);
                } else {
                    // Saving an estimate or an existing line without issuing syncs the MO items in
                    // place and links each saved MO item to this line.
                    if (!issue && (so.getStatus() <= SOStatusConst.ESTIMATE.getId() || original != null)) {// if
                                                                                                           // not
                                                                                                           // newly
                                                                                                           // (un)issued
                        // If SO has been issued before, then try to delete
                        // existing misc. MO items to update
                        // Get oldMoItems from Database and compare to new MO
                        // Item List, update, delete or create new MO items.
                        List<ManufactureOrderItemFpo> oldItems = getManufactureOrderItemRepository()
                                .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
                        List<MOItem> newMoItemList = soItem.getMoItems();
                        // saveMoItems compares the new list with the stored items and returns the
                        // IDs of the saved ones.
                        List<Integer> newMoItemIdList = logicManufactureOrder.saveMoItems(newMoItemList,
                                oldItems, null);
                        for (final Integer moItemId : newMoItemIdList) {
                            // update the so link, if this is a new line item its
                            // ID might have changed now
                            linkMoItemToSoItem(moItemId, soItem.getSalesOrderItemFpo().getId());
                        }

                        // If x items belong to the same MO, add the id once to
                        // track which MO have changed.
                        final int moID = newMoItemList.get(0).getMOId();
                        // The MO of the first new item is recorded once for the follow-up after
                        // the loop.
                        if (moID > 0 && !oldMoIdList.contains(moID)) {
                            oldMoIdList.add(moID);
                        }
                    } else { // SO is being issued or it was created with
                                 // MOs
                        if (moForNewItems == null) {
                            // check if there is an open MO for this SO that we can group
                            List<ManufactureOrderFpo> moFpoList = getManufactureOrderRepository().getMoIdsNotFulfilled(soItem.getSalesOrderItemFpo());
                            // Issuing or adding a line first tries to join an open MO found for
                            // this line. Only the first such line in the call looks; later lines
                            // reuse moForNewItems.
                            if (!moFpoList.isEmpty()) {
                                moForNewItems = objectManager.getMo(moFpoList.get(0).getId());
                            }
                        }

                        // Otherwise a new MO is built in memory and saved only after the loop.
                        if (moForNewItems == null) {
                            moForNewItems = new MOImpl();
                            moForNewItems.setNum("");
                            // With MO_USE_SO_NUMBER, the MO takes the order number unless an MO
                            // already has it; otherwise the number stays empty.
                            if (SystemPropertyConst.MO_USE_SO_NUMBER.getBoolean()) {
                                String soNumber = so.getSoFpo().getNum();
                                ManufactureOrderFpo moFpo = getManufactureOrderRepository().findByNum(soNumber);

                                if (moFpo == null) {
                                    moForNewItems.setNum(soNumber);
                                }
                            }
                            moForNewItems.setDateCreated(Calendar.getInstance().getTime());
                            moForNewItems.setDateScheduled(Calendar.getInstance().getTime());
                            moForNewItems.setRevision(0);
                            moForNewItems.setStatus(MOStatusConst.ENTERED);
                            // The scheduled date set above is replaced by this line's scheduled
                            // fulfillment date.
                            moForNewItems.setDateScheduled(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
                            moForNewItems.setQbClassID(soItem.getSalesOrderItemFpo().getQbClassId());
                            // lookup location group of SO
                            LocationGroup locationGroup = new LocationGroup();
                            locationGroup.setLocationGroupID(so.getSoFpo().getLocationGroupId());
                            moForNewItems.setLocGroup(locationGroup);

                            // link this MO to the so
                            moForNewItems.setSOID(soItem.getSalesOrderItemFpo().getSoId());

                            // save the custom fields
                            if (moCustomFieldList == null) {
                                moCustomFieldList = logicCustomField.getCustomFieldValues(RecordTypeConst.MO, true);
                            }
                            moForNewItems.setCustomFieldMap(LogicCustomField.createCustomFieldMap(moCustomFieldList));

                        }

                        // update classID to match SO classID
                        // only when issuing or for new items
                        if (issue || original == null) {
                            // The line's class is copied to its BOM-type MO items only when
                            // issuing or adding the line.
                            updateMoItemClass(soItem);
                        }
                        // add this MO item to the MO that we're creating.
                        moForNewItems.getItems().addAll(soItem.getMoItems());
                        // Get oldMoItems from Database and compare to new MO
                        // Item List, update, delete or create new MO items.
                        List<ManufactureOrderItemFpo> oldMoItemList = getManufactureOrderItemRepository()
                                .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());

                        // The items were added to the MO in memory above; here they are also saved
                        // and linked to the line.
                        List<MOItem> newMoItemList = soItem.getMoItems();
                        for (final Integer moItemId : logicManufactureOrder.saveMoItems(newMoItemList,
                                oldMoItemList, null)) {
                            // update the so link, if this is a new line item its
                            // ID might have changed now
                            linkMoItemToSoItem(moItemId, soItem.getSalesOrderItemFpo().getId());
                        }
                    }
                }
            } else { // no mo items, so delete all existing associated MO
                     // items
                List<ManufactureOrderItemFpo> oldItems = getManufactureOrderItemRepository()
                        .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());

                // Lines without MO items, and credit returns, lose any MO items stored for them.
                logicManufactureOrder.deleteMoItems(oldItems, true);
            }

            // Pick items exist only for sale lines whose part is inventory or non-inventory.
            if (updatePick) {
                // if issued and not kit or back taxes, create pick items
                if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SALE.getId()
                        && soItem.getPartFpo() != null
                        && (soItem.getPartFpo().getTypeId() == PartTypeConst.INVENTORY.getId()
                                || soItem.getPartFpo().getTypeId() == PartTypeConst.NON_INVENTORY.getId())) {
                    // The default destination tag is looked up once per call and reused for the
                    // following lines.
                    if (destTagId == 0) {
                        destTagId = logicPick.getDefaultDestTag(so.getSoFpo().getLocationGroupId());
                    }

                    // A line becomes BTO when any MO item has no BOM or a build-to-order BOM.
                    PickItemTypeConst pickType = PickItemTypeConst.NORMAL;

                    // if part is build-to-order, set pick item type
                    if (soItem.getMoItems() != null && !soItem.getMoItems().isEmpty()) {
                        for (MOItem moItem : soItem.getMoItems()) {
                            if (moItem.getBom() == null
                                    || moItem.getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER) {
                                pickType = PickItemTypeConst.BTO;
                                break;
                            }
                        }
                    }

                    // When issuing, every qualifying line gets a pick item for its full quantity
                    // to fulfill, in the pick chosen by getItemPickId.
                    if (issue) {
                        // find the pick this item belongs to
                        pickId = getItemPickId(so, soItem, pickMap, pickCreation, pickId);

                        logicPick.createNewPickItem(pickId, OrderTypeConst.SO.getId(),
                                so.getSoFpo().getId(), soItem.getPartID(), destTagId,
                                soItem.getSalesOrderItemFpo().getQtyToFulfill(), soItem.getSalesOrderItemFpo().getUomId(),
                                pickType, soItem.getSalesOrderItemFpo().getId(), 0, 0, 0);
                    } else if (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()
                            || so.getSoFpo().getStatusId() == SOStatusConst.IN_PROGRESS.getId()) {
                        // update the pick items of new or changed line items
                        boolean updatePickItem = false;
                        // A pick item update is needed for new lines, and for unfulfilled lines
                        // whose quantity, type, UOM or scheduled date changed.
                        if (original == null) {
                            updatePickItem = true;
                        } else if (soItem.getSalesOrderItemFpo().getStatusId() < SOItemStatusConst.FULFILLED.getId()) {
                            if (!soItem.getSalesOrderItemFpo().getQtyToFulfill().equals(original.getSalesOrderItemFpo().getQtyToFulfill())
                                    || (original.getSalesOrderItemFpo().getTypeId() != SOItemTypeConst.SALE.getId())
                                    || soItem.getSalesOrderItemFpo().getUomId() != original.getSalesOrderItemFpo().getUomId()
                                    || !DateUtil.isEqual(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment(), original
                                            .getSalesOrderItemFpo().getDateScheduledFulfillment())) {
                                updatePickItem = true;
                            }
                        }

                        if (updatePickItem) {
                            final List<PickItemFpo> pickItemFpoList = new ArrayList<>(
                                    getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId()));
                            // With exactly one unfinished pick item, that item is synced in place.
                            if (pickItemFpoList.size() == 1
                                    && pickItemFpoList.get(0).getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                // sync up the quantity to pick
                                PickItemFpo pickItemFpo = pickItemFpoList.get(0);

                                // Example: 10 to fulfill with 4 fulfilled leaves 6; for a part
                                // picked in its own UOM, with the line in a box that converts to
                                // 12, this becomes 72.
                                Quantity qtyLeft = soItem.getSalesOrderItemFpo().getQtyToFulfill()
                                        .subtract(soItem.getSalesOrderItemFpo().getQtyFulfilled());

                                if (partFpo == null) {
                                    partFpo = getPartRepository().findById(soItem.getPartID());
                                }
                                if (partFpo.isPickInUomOfPart()
                                        && soItem.getSalesOrderItemFpo().getUomId() != partFpo.getUomId()) {
                                    qtyLeft = UOMUtil.convertQty(qtyLeft, soItem.getSalesOrderItemFpo().getUomId(),
                                            partFpo.getUomId(), true);
                                }
                                // The pick item's UOM follows a changed line UOM unless the part
                                // is always picked in its own UOM.
                                if (!partFpo.isPickInUomOfPart()
                                        && soItem.getSalesOrderItemFpo().getUomId() != original.getSalesOrderItemFpo().getUomId()) {
                                    pickItemFpo.setUomId(soItem.getSalesOrderItemFpo().getUomId());
                                    pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                    if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                        editedPickIdList.add(pickItemFpo.getPickId());
                                    }
                                }
                                // In date mode, a changed scheduled date (compared in the short
                                // date format) moves the pick's scheduled date unless the pick is
                                // shared with other orders.
                                if (pickCreation == PickModule.PICK_CREATION_DATE && !DateUtil.isEqual(
                                        soItem.getSalesOrderItemFpo().getDateScheduledFulfillment(),
                                        original.getSalesOrderItemFpo().getDateScheduledFulfillment(),
                                        Util.DATE_SHORT_COMBOBOX_FORMATTER.get())
                                        && !removePickIdList.contains(pickItemFpo.getPickId())) {
                                    // Multiple pick, update pick scheduled if changed
                                    // schedDate.
                                    PickFpo pickFpoTemp = getPickRepository().findById(pickItemFpo.getPickId());
                                    pickFpoTemp.setDateScheduled(
                                            soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
                                    // save through the pick logic so the change event fires
                                    logicPick.saveAndFireEvent(pickFpoTemp);
                                }
                                // The quantity is saved only when it differs, and the pick is then
                                // marked as edited.
                                if (!pickItemFpo.getQty().equals(qtyLeft)) {
                                    pickItemFpo.setQty(qtyLeft);
                                    // mark that we changed this
                                    pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                    if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                        editedPickIdList.add(pickItemFpo.getPickId());
                                    }
                                }
                            } else {// multiple pick items

                                // If the original pick items don't match the SO item, create/update pick items.
                                // If original pick items have been pulled, and only date scheduled has been
                                // changed, do not
                                // create/update
                                // pick items.
                                if (original != null
                                        && !DateUtil.isEqual(
                                                soItem.getSalesOrderItemFpo().getDateScheduledFulfillment(),
                                                original.getSalesOrderItemFpo().getDateScheduledFulfillment())) {
                                    // see if all of the pick items have been
                                    // finished
                                    boolean allFinished = original.getSalesOrderItemFpo()
                                            .getTypeId() == SOItemTypeConst.SALE.getId();
                                    // When the date changed and every pick item is finished,
                                    // continue skips the rest of this line's steps. allFinished
                                    // starts true only for lines that were sales, so an empty list
                                    // for such a line also skips.
                                    for (final PickItemFpo pickItemFpo : pickItemFpoList) {
                                        if (pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                            allFinished = false;
                                            break;
                                        }
                                    }
                                    if (allFinished) {
                                        continue;
                                    }
                                }

                                // The quantity still to pick subtracts the fulfilled and picked
                                // quantities and then every committed pick item; uncommitted items
                                // are deleted and recreated. Example: 10 to fulfill, 2 fulfilled,
                                // 3 picked and one committed item of 4 gives 1.
                                Quantity qtyToPick = soItem.getSalesOrderItemFpo().getQtyToFulfill()
                                        .subtract(soItem.getSalesOrderItemFpo().getQtyFulfilled())
                                        .subtract(soItem.getSalesOrderItemFpo().getQtyPicked());

                                // release uncommitted pick items, count committed ones as already picked
                                for (PickItemFpo pickItemFpo : pickItemFpoList) {
                                    if (pickItemFpo.getStatusId() == PickItemStatusConst.COMMITTED.getId()) {
                                        Quantity qtyInSoUom = UOMUtil.convertQty(pickItemFpo.getQty(),
                                                pickItemFpo.getUomId(), soItem.getSalesOrderItemFpo().getUomId(), true);
                                        qtyToPick = qtyToPick.subtract(qtyInSoUom);
                                    } else if (pickItemFpo.getStatusId() < PickItemStatusConst.COMMITTED.getId()) {
                                        // Items below COMMITTED are deleted and their picks marked
                                        // as edited.
                                        getPickItemRepository().delete(pickItemFpo);
                                        if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                            editedPickIdList.add(pickItemFpo.getPickId());
                                        }
                                    }
                                }

                                // If there is a single entered pick for this sales order, use it
                                if (pickId == 0) {
                                    // A single entered pick of the order is reused before a new
                                    // one is made.
                                    List<PickFpo> picks = getPickRepository().findByOrderIdAndOrderTypeId(
                                            so.getSoFpo().getId(), OrderTypeConst.SO.getId());
                                    if (picks.size() == 1 && picks.get(0).getStatusId() == PickStatusConst.ENTERED.getId()) {
                                        pickId = picks.get(0).getId();
                                    }
                                }

                                // The value -1 means no pick item was created in this call.
                                int pickItemId = -1;
                                // if we didn't find a pick, create one
                                if (pickId == 0) {
                                    pickId = createNewPick(so, pickCreation, pickMap, soItem);
                                }

                                // Nothing is created when the remaining quantity is zero or less.
                                if (qtyToPick.greaterThan(Quantity.ZERO)) {
                                    pickItemId = logicPick.createNewPickItem(pickId, OrderTypeConst.SO.getId(),
                                            so.getSoFpo().getId(), soItem.getPartID(), destTagId, qtyToPick,
                                            soItem.getSalesOrderItemFpo().getUomId(), pickType,
                                            soItem.getSalesOrderItemFpo().getId(), 0, 0, 0);
                                }

                                // For configurable parts, mark the pick of the new pick item as edited
                                // so the pick gets updated.

                                if (partFpo == null) {
                                    partFpo = getPartRepository().findById(soItem.getProductFpo().getPartId());
                                }
                                // For configurable parts, the pick of the new item is marked as
                                // edited so it is recalculated.
                                if (pickItemId > 0 && partFpo.isConfigurable()) {
                                    // get newly created pick item data and add pick ID to default pick list to be
                                    // queried
                                    PickItemFpo item2 = getPickItemRepository().findById(pickItemId);
                                    if (!editedPickIdList.contains(item2.getPickId())) {
                                        editedPickIdList.add(item2.getPickId());
                                    }
                                }
                            }
                        }
                        // When a line keeps its line number but now sells another part, its
                        // unfinished pick items take the new part and the default destination tag.
                        if (original != null && soItem.getPartID() != original.getPartID()
                                && soItem.getSalesOrderItemFpo().getSoLineItem() == original.getSalesOrderItemFpo()
                                        .getSoLineItem()) {
                            // also check if part has changed on same sales order item, if so, change part on the pick
                            // item.
                            final List<PickItemFpo> pickItemFpoList = new ArrayList<>(
                                    getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId()));
                            if (partFpo == null) {
                                partFpo = getPartRepository().findById(soItem.getPartID());
                            }

                            for (PickItemFpo pickItemFpo : pickItemFpoList) {
                                if (pickItemFpo.getStatusId() < PickItemStatusConst.FINISHED.getId()) {
                                    pickItemFpo.setPartId(partFpo.getId());
                                    pickItemFpo.setDestTagId(
                                            logicPick.getDefaultDestTag(so.getSoFpo().getLocationGroupId()));
                                    pickItemFpo = getPickItemRepository().save(pickItemFpo);
                                    // mark that we changed the part ID on this pick item
                                    if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                        editedPickIdList.add(pickItemFpo.getPickId());
                                    }
                                }
                            }
                        }
                    }
                } else if (original != null && soItem.getType() != SOItemTypeConst.SALE
                        && original.getType() == SOItemTypeConst.SALE) {
                    // if the item is no longer a sale item, delete
                    // its pick items
                    List<PickItemFpo> pickItems = new ArrayList<>(
                            getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId()));

                    // A line that is no longer a sale loses its pick items, and a finished one
                    // fails the save.
                    for (PickItemFpo pickItemFpo : pickItems) {
                        if (pickItemFpo.getStatusId() == PickItemStatusConst.FINISHED.getId()) {
                            throw new FBException("Cannot unissue this sales order.  The current status of an "
                                    + "associated Pick Item is FINISHED.");
                        } else {
                            if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                                editedPickIdList.add(pickItemFpo.getPickId());
                            }
                            getPickItemRepository().delete(pickItemFpo);

                        }
                    }
                }
            }

            // If we had added a (fulfilled) service (i.e. freight) then construct Misc. Receipt
            // to increase stock, and cost of the service item
            // Only enter this block if the status of the item changed
            if (soItem.getStatus() == SOItemStatusConst.FULFILLED
                    && (original == null || original.getStatus() != SOItemStatusConst.FULFILLED)) {

                // Only misc credits, and credit returns of service items, create a misc receipt
                // when they become fulfilled.
                if (soItem.getType() == SOItemTypeConst.MISC_CREDIT
                        || (soItem.getType() == SOItemTypeConst.CREDIT_RETURN
                                && getSoItemRepository().isServiceItem(soItem.getSalesOrderItemFpo().getProductId()))) {

                    // If credit return has a service item, then we use qty fulfilled/received
                    // to determine if Misc Receipt is used. However qty fulfilled could be modified and
                    // we should use the original fulfilled qty
                    if (original != null
                            && !soItem.getSalesOrderItemFpo().getQtyFulfilled()
                                    .equals(original.getSalesOrderItemFpo().getQtyFulfilled())
                            && getSoItemRepository().isServiceItem(soItem.getSalesOrderItemFpo().getProductId())) {
                        // A changed fulfilled quantity is reset to the stored one before
                        // receiving.
                        soItem.getSalesOrderItemFpo().setQtyFulfilled(original.getSalesOrderItemFpo().getQtyFulfilled());
                        soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
                    }

                    // Receiving changes the order row, so the header is reloaded.
                    logicReceiving.receiveMiscItem(soItem.getSalesOrderItemFpo().getId(), OrderTypeConst.SO.getId());
                    // we changed the receiving status of the SO
                    // update our SO information
                    so.setSoFpo(getSoRepository().findById(so.getSoFpo().getId()));
                }
            }

            // Create or update the purchase order items behind a drop ship item
            if (soItem.getType() == SOItemTypeConst.DROP_SHIP) {
                // find PO items already linked to
                // our drop-ship item
                List<ObjectToObjectFpo> poLinkList = getObjectToObjectRepository()
                        .findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(),
                                soItem.getSalesOrderItemFpo().getId(),
                                10);
                // A PO line is created when issuing, or when the order is past ESTIMATE and before
                // CLOSED_SHORT, and only while the line has no linked PO line yet.
                if ((issue || !(so.getSoFpo().getStatusId() <= SOStatusConst.ESTIMATE.getId()
                        || so.getSoFpo().getStatusId() >= SOStatusConst.CLOSED_SHORT.getId()))
                        && (poLinkList == null || poLinkList.isEmpty())) {
                    // New sub purchase order for this SOItem
                    VendorPartFpo vendorPartFpo = getVendorPartRepository().findDefaultForPartId(soItem.getPartID(),
                            true);
                    // The part needs a default vendor; without one, the save fails naming the
                    // part.
                    if (vendorPartFpo == null) {
                        throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.MISSING_DEFAULT_VENDOR,
                                new Object[] { soItem.getPartFpo().getNum() });
                    }
                    VendorFpo vendorFpo = getVendorRepository().findById(vendorPartFpo.getVendorId());
                    if (partFpo == null) {
                        partFpo = getPartRepository().findById(soItem.getPartID());
                    }

                    // POs created in this call are kept per vendor in dropShipMap, so lines with
                    // the same default vendor share one PO.
                    PurchaseOrderFpo poFpo;
                    // see if we have a PO for this vendor yet
                    if (dropShipMap.containsKey(vendorPartFpo.getVendorId())) {
                        poFpo = dropShipMap.get(vendorPartFpo.getVendorId());
                    } else {
                        // The PO's buyer and user name come from the current user.
                        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
                        // create a new PO
                        poFpo = new PurchaseOrderFpo();

                        // use this as the main phone for this vendor
                        List<AddressInformationFpo> phoneInfoList = getContactRepository()
                                .findAllByAccountAndType(vendorFpo.getAccountId(), AddressInformationTypeConst.MAIN);
                        // The vendor's main contact supplies the phone and the contact name, and a
                        // missing contact leaves the phone empty.
                        AddressInformationFpo phoneInfo = UtilAddress
                                .getDefaultAddressInformationByType(phoneInfoList, AddressInformationTypeConst.MAIN);

                        if (phoneInfo != null) {
                            poFpo.setPhone(phoneInfo.getData());
                        } else {
                            poFpo.setPhone("");
                        }

                        // use this as the main email for this vendor
                        List<AddressInformationFpo> emailInfoList = getContactRepository()
                                .findAllByAccountAndType(vendorFpo.getAccountId(), AddressInformationTypeConst.EMAIL);
                        AddressInformationFpo emailInfo = UtilAddress
                                .getDefaultAddressInformationByType(emailInfoList, AddressInformationTypeConst.EMAIL);
                        if (emailInfo != null) {
                            poFpo.setEmail(emailInfo.getData());
                        } else {
                            poFpo.setEmail("");
                        }

                        poFpo.setBuyer(sysUserFpo.getUserName(), sysUserFpo.getId());

                        // The SO_USE_SO_ON_DROP_SHIP_CARRIER property chooses the order's carrier
                        // over the vendor's default.
                        if (SystemPropertyConst.SO_USE_SO_ON_DROP_SHIP_CARRIER.getBoolean()) {
                            poFpo.setCarrierId(so.getSoFpo().getCarrierId());
                            poFpo.setCarrierServiceId(so.getSoFpo().getCarrierServiceId());
                        } else {
                            poFpo.setCarrierId(vendorFpo.getDefaultCarrierId());
                            poFpo.setCarrierServiceId(vendorFpo.getDefaultCarrierServiceId());
                        }
                        poFpo.setDateCreated(Calendar.getInstance().getTime());
                        poFpo.setDateFirstShip(Calendar.getInstance().getTime());
                        poFpo.setDateRevision(Calendar.getInstance().getTime());
                        poFpo.setDeliverTo(so.getSoFpo().getCustomerContact());
                        poFpo.setLocationGroupId(so.getSoFpo().getLocationGroupId());
                        poFpo.setCustomerSO(so.getSoFpo().getNum());
                        // The PO note names the order and appends the order's note when it is not
                        // blank.
                        poFpo.setNote("Created for SO #" + so.getSoFpo().getNum());
                        if (so.getSoFpo().getNote() != null && so.getSoFpo().getNote().trim().length() > 0) {
                            poFpo.setNote(poFpo.getNote() + "\nSO Note: " + so.getSoFpo().getNote());
                        }
                        // The PO number comes from the incremented auto-number property and must
                        // not be in use yet.
                        String nextPoNum = logicSysProperties
                                .getIncPropertyNotNull(SystemPropertyConst.PO_AUTO_NUMBER.getName());
                        if (!logicPurchaseOrder.isPoNumUnique(nextPoNum)) {
                            throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER,
                                    CodeErrorConst.DUPLICATE_NUM, new Object[0]);
                        }
                        poFpo.setNum(nextPoNum);

                        poFpo.setPaymentTermsId(vendorFpo.getDefaultPaymentTermsId());
                        poFpo.setQbClassId(so.getSoFpo().getQbClassId());

                        // The remit address comes from the vendor's remit or main office address,
                        // and a missing country or state stores 0.
                        AddressFpo addressFpo = UtilAddress.getDefaultAddressesByType(
                                getAddressRepository().findAllByAccountId(vendorFpo.getAccountId()),
                                AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);

                        if (addressFpo != null) {
                            poFpo.setRemitAddress(addressFpo.getStreet());
                            poFpo.setRemitCity(addressFpo.getCity());
                            if (addressFpo.getCountry() != null) {
                                poFpo.setRemitCountryId(addressFpo.getCountry().getId());
                            } else {
                                poFpo.setRemitCountryId(0);
                            }
                            if (addressFpo.getState() != null) {
                                poFpo.setRemitStateId(addressFpo.getState().getId());
                            } else {
                                poFpo.setRemitStateId(0);
                            }
                            poFpo.setRemitToName(addressFpo.getAttn());
                            poFpo.setRemitZip(addressFpo.getZip());
                        }

                        poFpo.setShipTermsId(vendorFpo.getDefaultShipTermsId());
                        LogicAddress.setShippingAddress(so.getSoFpo(), poFpo);
                        poFpo.setDateFirstShip(so.getSoFpo().getDateFirstShip());
                        // New drop-ship POs start as BID_REQUEST and may be issued after the loop.
                        poFpo.setStatusId(POStatusConst.BID_REQUEST.getId());
                        poFpo.setTypeId(POTypeConst.DROP_SHIP.getId());
                        poFpo.setUsername(sysUserFpo.getUserName());
                        poFpo.setVendorId(vendorPartFpo.getVendorId());
                        // With multiple currencies, the PO uses the vendor's currency and rate, or
                        // the stored currency rate when the vendor has none; otherwise it uses the
                        // home currency.
                        if (UtilCurrency.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {
                            // if multicurrency is on, then set the currency on the PO to that of the vendor's
                            // currency as a default
                            poFpo.setCurrencyId(vendorFpo.getCurrencyId());
                            // if multicurrency is on, then set the currency rate on the PO to vendor's maintained
                            // currency rate. But if vendor's currency rate is empty then take the system defined
                            // currency rate as backup

                            if (vendorFpo.getCurrencyRate() > 0) {
                                poFpo.setCurrencyRate(vendorFpo.getCurrencyRate());
                            } else {
                                CurrencyFpo currency = getCurrencyRepository().findById(vendorFpo.getCurrencyId());
                                poFpo.setCurrencyRate(currency.getRate());
                            }
                        } else {
                            poFpo.setCurrencyId(UtilCurrency.getHomeCurrency().getId());
                        }
                        if (phoneInfo != null) {
                            poFpo.setVendorContact(phoneInfo.getName());
                        }
                        // Outside the US, the vendor's tax rate goes onto the PO header.
                        if (!PropertyUtil.isUs() && vendorFpo.getTaxRateId() > 0) {
                            poFpo.setTaxRateId(vendorFpo.getTaxRateId());
                        }
                        // save new PO
                        poFpo = logicPurchaseOrder.saveAndFireEvent(poFpo);

                        // The PO is registered under its vendor so later lines of this call join
                        // it.
                        dropShipMap.put(poFpo.getVendorId(), poFpo);
                    }

                    // add new line-item to PO
                    int totalItems = getPoItemRepository().findAllByPOId(poFpo.getId()).size();
                    PurchaseOrderItemFpo poItemFpo = new PurchaseOrderItemFpo();
                    poItemFpo.setPartData(partFpo);
                    poItemFpo.setPoId(poFpo.getId());
                    poItemFpo.setPoLineItem(totalItems + 1);
                    poItemFpo.setQbClassId(soItem.getSalesOrderItemFpo().getQbClassId());
                    poItemFpo.setQtyFulfilled(Quantity.ZERO); // did not fulfill yet
                    poItemFpo.setQtyPicked(Quantity.ZERO);
                    // The PO line uses the vendor part's UOM, so the quantity is converted below
                    // when the units differ.
                    poItemFpo.setUomId(vendorPartFpo.getUomId()); // use vendor part's UOM

                    poItemFpo.setCustomerId(so.getSoFpo().getCustomerId());

                    // set tax rate (for region)
                    if (!PropertyUtil.isUs()) { // US doesn't set a tax rate
                                                // on the PO item
                        int taxId = 1;
                        // Outside the US, the line takes the vendor's tax rate, else the part's,
                        // else ID 1 with rate 0.
                        double taxRate = 0.0d;
                        if (vendorFpo.getTaxRateId() > 0) {
                            TaxRateFpo taxFpo = getTaxRateRepository().findById(vendorFpo.getTaxRateId());
                            taxId = taxFpo.getId();
                            taxRate = taxFpo.getRate();
                        } else if (partFpo.getTaxId() > 0) {
                            TaxRateFpo taxFpo = getTaxRateRepository().findById(partFpo.getTaxId());
                            taxId = taxFpo.getId();
                            taxRate = taxFpo.getRate();
                        }
                        poItemFpo.setTaxId(taxId);
                        poItemFpo.setTaxRate(taxRate);
                    }

                    // if the Item UOM is different from the SO item UOM, figure out the conversion
                    if (poItemFpo.getUomId() != soItem.getSalesOrderItemFpo().getUomId()) {

                        // Required Arguments: fromQty, fromUomID, toUomID, isPerUnitPrice
                        Quantity qtyToFulfill = UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyToFulfill(),
                                soItem.getSalesOrderItemFpo().getUomId(), poItemFpo.getUomId(), true);

                        // A missing conversion fails the save, naming both UOM codes and the line
                        // number.
                        if (qtyToFulfill == null) {
                            throw new FBException("Missing UOM conversion from "
                                    + UOMUtil.getUom(soItem.getSalesOrderItemFpo().getUomId(), true).getCode() + " to "
                                    + UOMUtil.getUom(poItemFpo.getUomId(), true).getCode()
                                    + " on sales order line item #"
                                    + soItem.getSalesOrderItemFpo().getSoLineItem());
                        }

                        poItemFpo.setQtyToFulfill(qtyToFulfill);
                    } else {
                        poItemFpo.setQtyToFulfill(soItem.getSalesOrderItemFpo().getQtyToFulfill());
                    }

                    poItemFpo.setDateScheduledFulfillment(
                            soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
                    poItemFpo.setStatusId(POItemStatusConst.ENTERED.getId());
                    poItemFpo.setVendorPartNum(vendorPartFpo.getVendorPartNumber());

                    // Cost is the vendor part's last cost times the PO quantity, rounded, then
                    // converted to the home currency with the PO rate. Example: 2.50 times 4 gives
                    // 10.00 in the PO currency.
                    Money mcUnitCost = vendorPartFpo.getLastCost();
                    Money mcTotalCost = mcUnitCost.multiply(poItemFpo.getQtyToFulfill());
                    poItemFpo.setMcTotalCost(mcTotalCost.round());
                    poItemFpo.setMcUnitCost(mcUnitCost);
                    poItemFpo.updateCosts(UtilCurrency.convertToHomeCurrency(mcTotalCost, poFpo.getCurrencyRate()).round());

                    // set comment/note for poItem
                    if (soItem.getSalesOrderItemFpo().getNote() != null
                            && soItem.getSalesOrderItemFpo().getNote().trim().length() > 0) {
                        poItemFpo.setNote("SO Item Note: " + soItem.getSalesOrderItemFpo().getNote());
                    }
                    // save new PO item
                    poItemFpo = getPoItemRepository().save(poItemFpo);

                    // Create Link between SO Item and PO ITEM
                    ObjectToObjectFpo objectToObjectFpo = new ObjectToObjectFpo();
                    // Link type 10 ties the SO line to its PO line; deleteDropShip and
                    // getDropShipDetails follow it.
                    objectToObjectFpo.setRecordId1(soItem.getSalesOrderItemFpo().getId());
                    objectToObjectFpo.setTableId1(RecordTypeConst.SO_ITEM.getId());
                    objectToObjectFpo.setRecordId2(poItemFpo.getId());
                    objectToObjectFpo.setTableId2(RecordTypeConst.PO_ITEM.getId());
                    objectToObjectFpo.setTypeId(10);
                    getObjectToObjectRepository().save(objectToObjectFpo);
                } else {// if already exists, make changes to purchase orders
                    // retrieve item
                    for (final ObjectToObjectFpo objectToObjectFpo : poLinkList) {
                        // make changes to PO item
                        PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(objectToObjectFpo.getRecordId2());
                        // Existing PO lines follow the SO line only while ENTERED, and their POs
                        // are saved again after the loop.
                        if (poItemFpo.getStatusId() == POItemStatusConst.ENTERED.getId()) {
                            poItemFpo.setQbClassId(soItem.getSalesOrderItemFpo().getQbClassId());
                            // If the PO item UOM isn't the same as the SO item UOM, then we need to calculate the new
                            // quantity at the line item's uom.
                            if (poItemFpo.getUomId() != soItem.getSalesOrderItemFpo().getUomId()) {
                                // Required Arguments: fromQty, fromUomID, toUomID, isPerUnitPrice
                                poItemFpo.setQtyToFulfill(UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyToFulfill(),
                                        soItem.getSalesOrderItemFpo().getUomId(), poItemFpo.getUomId(), true));
                            } else {
                                poItemFpo.setQtyToFulfill(soItem.getSalesOrderItemFpo().getQtyToFulfill());
                            }

                            getPoItemRepository().save(poItemFpo);

                            // see which orders need to be refreshed
                           changedPoIdSet.add(poItemFpo.getPoId());
                        }
                    }
                }
            } else if (original != null && original.getType() == SOItemTypeConst.DROP_SHIP) {
                // delete the PO items we created for the drop ship
                List<String> poNums = deleteDropShip(soItem.getSalesOrderItemFpo().getId());
                // The numbers of deleted POs are removed from the order's vendor PO text.
                so.removePoNums(poNums);
            }

            if (soItem.getStatus() == SOItemStatusConst.FULFILLED
                    && (original == null || original.getStatus() != SOItemStatusConst.FULFILLED)
                    && soItem.getType() != SOItemTypeConst.CREDIT_RETURN) {
                // Newly fulfilled lines other than credit returns fire the fulfillment cascade
                // with the in-memory list, so the specials and the kit header see this save's
                // lines. The header status is refreshed afterwards.
                fireSoItemFulfilled(soItem.getSalesOrderItemFpo().getId(),
                        soItem.getSalesOrderItemFpo().getQtyFulfilled(),
                        soItem.getSalesOrderItemFpo().getUnitPrice(), soItem.getSalesOrderItemFpo().getId(), null,
                        new Date(), soItemList, 0, 0);
                // Refresh the header status
                so.setRefreshStatus(true);
            }

            // Need to link kit child items to the kit order
            // We do this in case the user adds, removes, or changes the quantity.
            if (soItem.hasKitParentLink()) {
                ObjectToObjectFpo kitParentLinkFpo = soItem.getKitParentLinkRecord();
                // A negative parent link names a parent line by its temporary ID, because the
                // parent may not have been saved before. The saved parent's real ID and this
                // line's ID are written into the link.
                if (soItem.getKitParentLink() < 0) { // if this is less than zero, we need to find the item with that
                                                     // tempID

                    // note: we should always first look for the item based on tempID.
                    // However if it was already saved, we don't have a tempID (which = 0)
                    SOItem parentItem = so.getItemByTempId(soItem.getKitParentLink());
                    // When no line has that temporary ID, the absolute value is used as a saved
                    // line ID.
                    if (parentItem == null) {
                        parentItem = so.getItem(Math.abs(soItem.getKitParentLink()));
                    }
                    kitParentLinkFpo.setRecordId2(parentItem.getSalesOrderItemFpo().getId());
                    kitParentLinkFpo.setRecordId1(soItem.getSalesOrderItemFpo().getId()); // re-set the child ID so it
                                                                                          // can be saved
                }

                // save the link
                getObjectToObjectRepository().save(kitParentLinkFpo);
            } else { // this was a child of another SO item, but no longer. Delete the old link.
                // A saved line without a kit parent loses any link type 30 rows.
                if (soItem.getSalesOrderItemFpo().getId() > 0) {
                    List<ObjectToObjectFpo> oldLinks = getObjectToObjectRepository().findByRecord1AndType(
                            RecordTypeConst.SO_ITEM.getId(), soItem.getSalesOrderItemFpo().getId(),
                            30);
                    for (final ObjectToObjectFpo linkFPO : oldLinks) {
                        // get rid of the association between this SO item and the parent item
                        getObjectToObjectRepository().delete(linkFPO);
                    }
                }
            }
        }

        // Each PO whose lines changed is saved once, so its totals and status follow.
        for (Integer integer : changedPoIdSet) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(integer);
            logicPurchaseOrder.saveAndFireEvent(poFpo);
        }

        // With MO_ISSUE_MO_ON_SO_ISSUE, the MO created or joined while issuing is saved as ISSUED.
        if (moForNewItems != null && issue && SystemPropertyConst.MO_ISSUE_MO_ON_SO_ISSUE.getBoolean()) {
            moForNewItems.setStatus(MOStatusConst.ISSUED);
        }

        if (moForNewItems != null) {
            logicManufactureOrder.saveMo(moForNewItems);
        }

        // allow back wo, etc to update to reflect new parts & qtys
        for (Integer moId : oldMoIdList) {
            // Edited MOs other than the one just saved get their work orders and status updated
            // when they are already issued.
            if (moForNewItems == null || moId != moForNewItems.getID()) {
                MO mo = objectManager.getMo(moId);
                if (mo.getStatus().isIssued()) {
                    // check MO for all changes, including items/qty
                    logicWorkOrder.updateWo(mo);
                    logicManufactureOrder.updateStatus(mo.getID());
                }
            }
        }

        // remove mo orders if for misc MOs that have no items
        if (!oldMoIdList.isEmpty()) {
            // MOs left with no items after the edits are deleted.
            logicManufactureOrder.deleteEmptyOrders(new HashSet<>(oldMoIdList));
        }

        // create and issue new purchase orders
        List<String> numList = new ArrayList<>();
        // New drop-ship POs may be issued right away through the purchasing logic.
        for (PurchaseOrderFpo poFpo : dropShipMap.values()) {
            numList.add(poFpo.getNum());

            // issue now if desired
            if (SystemPropertyConst.PO_AUTO_ISSUE_DROP_SHIP.getBoolean()) {
                PO po = logicPurchaseOrder.createPurchaseOrder(poFpo);
                logicPurchaseOrder.updatePo(po, true);
            }
        }

        // The PO numbers are sorted and joined with commas only when the order has no vendor PO
        // yet. Example: 1052 and 1049 give "1049, 1052".
        if (!Util.isEmpty(numList)) {
            // Update vendorPO if necessary
            if (Util.isEmpty(so.getSoFpo().getVendorPO())) {
                // sort the numbers
                Collections.sort(numList);

                // Create a comma separated string of all the PO numbers
                StringBuilder poString = new StringBuilder();
                boolean first = true;
                for (String num : numList) {
                    if (first) {
                        first = false;
                    } else {
                        poString.append(", ");
                    }
                    poString.append(num);
                }
                so.getSoFpo().setVendorPO(poString.toString());
            }
        }

        // remove drop ship POs and the SO items
        // that the user deleted
        for (final SOItem soItem : so.getDeletedSOItems()) {
            // Lines removed by the user release their drop-ship POs, and their picks are marked as
            // edited before the lines are deleted.
            if (soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
                // delete the PO items we created for the drop ship
                List<String> poNums = deleteDropShip(soItem.getSalesOrderItemFpo().getId());
                so.removePoNums(poNums);
            }

            // mark the picks of the deleted item for update
            final List<PickItemFpo> pickItemFpoList = getPickItemRepository()
                    .findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
            for (PickItemFpo pickItemFpo : pickItemFpoList) {
                if (!editedPickIdList.contains(pickItemFpo.getPickId())) {
                    editedPickIdList.add(pickItemFpo.getPickId());
                }
            }

            // delete SO item
            deleteSoItem(soItem.getSalesOrderItemFpo());
        }

        // This call recalculates pick status
        logicPick.updatePickList(editedPickIdList);
    }

    /**
     * Wraps each stored line in an SOItem and loads its tax code, MO items, build-to-order flag,
     * product and part, and kit parent link. Standard orders with SO_SHOW_DIFF_PRICE_AFTER_SAVE
     * also get a pricing manager. The new list replaces the order's lines.
     */
    public void convertFPOsToSoItems(SO so, List<SalesOrderItemFpo> soItemList) {
        List<SOItem> newSoItemList = new ArrayList<>();
        for (SalesOrderItemFpo soItemFpo : soItemList) {
            SOItem soItem = new SOItem(soItemFpo);
            soItem.setSO(so);
            newSoItemList.add(soItem);
            // The line is added before loading, so an FbiException only logs and leaves the line
            // with the data loaded so far.
            try {
                TaxRateSearch taxRate = CacheListType.TAX.getFbData(soItem.getSalesOrderItemFpo().getTaxId());
                if (taxRate != null) {
                    soItem.setTaxCode(taxRate.getTaxCode());
                }

                // The BOM cache is new for each line.
                Map<Integer, BOM> bomMap = new HashMap<>();
                List<ManufactureOrderItemFpo> moItemFpoList = getManufactureOrderItemRepository().findAllBySoItemId(soItemFpo.getId());
                ArrayList<MOItem> moItems = new ArrayList<>();
                for (ManufactureOrderItemFpo moItemFPO : moItemFpoList) {
                    MOItem moItem = objectManager.getMoItem(moItemFPO, true, bomMap);
                    moItems.add(moItem);
                }
                soItem.setMoItems(moItems);

                // The first MO item's BOM decides the line's build-to-order flag.
                if (!moItems.isEmpty() && moItems.get(0).getBom() != null) {
                    soItem.setBTO(moItems.get(0).getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER);
                }

                if (soItem.getSalesOrderItemFpo().getProductId() > 0) {
                    ProductFpo productFpo = getProductRepository().findById(soItem.getSalesOrderItemFpo().getProductId());
                    soItem.setProductFpo(productFpo);
                    if (productFpo.getPartId() > 0) {
                        soItem.setPartFpo(getPartRepository().findById(productFpo.getPartId()));
                    }
                }

                // Only the first kit link of the line is kept.
                List<ObjectToObjectFpo> kitLinks = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItem.getSalesOrderItemFpo().getId(), 30);
                if (!Util.isEmpty(kitLinks)) {
                    soItem.setKitParentLinkRecord(kitLinks.get(0));
                }

                if ((so.getSoFpo().getTypeId() == SOTypeConst.STANDARD.getId()) &&
                        SystemPropertyConst.SO_SHOW_DIFF_PRICE_AFTER_SAVE.getBoolean()) {
                    PricingManager pm = logicPricing.getPricingManager(soItem.getSalesOrderItemFpo().getProductId(), so.getSoFpo().getCustomerId());
                    soItem.setPricingManager(pm);
                }

            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
            }

        }
        so.setSoItems(newSoItemList);
    }

    @FbReadOnlyTransactional
    public SalesOrderFpo getSoFpo(int soId) {
        return getSoRepository().findById(soId);
    }

    /**
     * Guards the change of a drop-ship line to another type: every linked PO must still be below
     * ISSUED.
     */
    private void validateSoItemForSave(SOItem soItem, SOItem original) throws FBException {
        if (soItem.getType() != SOItemTypeConst.DROP_SHIP) {
            // Going from Drop Ship to another SO Item type?
            if (original != null && original.getType() == SOItemTypeConst.DROP_SHIP) {
                List<ObjectToObjectFpo> poLinkList = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItem.getSalesOrderItemFpo().getId(), 10);
                for (ObjectToObjectFpo objectToObjectFpo : poLinkList) {
                    PurchaseOrderItemFpo poItemRecord = getPoItemRepository().findById(objectToObjectFpo.getRecordId2());
                    PurchaseOrderFpo poFpo = getPoRepository().findById(poItemRecord.getPoId());
                    if (poFpo.getStatusId() >= POStatusConst.ISSUED.getId()) {
                        throw new FBException("The Drop Ship Purchase Order has already been issued. Please unissue the Purchase Order first.");
                    }
                }
            }
        }
    }

    /**
     * Only MO items of BOM type take the line's class.
     */
    protected void updateMoItemClass(SOItem soItem) {
        for (MOItem moItem : soItem.getMoItems()) {
            if (moItem.getType() == BOMItemTypeConst.BOM) {
                moItem.setQbClassID(soItem.getSalesOrderItemFpo().getQbClassId());

            }
        }
    }

    /**
     * Picks the pick for a line when no entered pick can be reused. In date mode, one pick per
     * start-of-day scheduled date is shared through pickMap. In item mode each call creates a
     * pick, and any other mode creates a pick dated with the order's first ship date.
     */
    protected int createNewPick(SO so, int pickCreation, Map<Date, Integer> pickMap, SOItem soItem) {
        int pickId;
        // Cutting to the start of day makes two lines scheduled on the same day share a map key.
        Date dateScheduledFulfillment = DateUtil.getStartOfDay(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
        switch (pickCreation) {
            case PickModule.PICK_CREATION_DATE:
                if (pickMap.containsKey(dateScheduledFulfillment)) {
                    pickId = pickMap.get(dateScheduledFulfillment);
                } else {
                    pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                    pickMap.put(dateScheduledFulfillment, pickId);
                }
                break;
            case PickModule.PICK_CREATION_ITEM:
                // Separate pick for each item
                pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                break;
            default:
                pickId = logicPick.createNewPick(so.getSoFpo(), so.getSoFpo().getDateFirstShip(), PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                break;
        }
        return pickId;
    }

    /**
     * Compares the line's quantity to fulfill with the quantity available for sale in the order's
     * location group, less what other sale lines of the same part need; the result is also stored
     * on the line. Other lines count when they are unsaved or the order is an estimate.
     */
    private boolean isPartShort(SO so, SOItem soItem) {
        Quantity qtyAvailable = logicInventory.getQtyAvailableToSale(soItem.getPartID(), soItem.getSalesOrderItemFpo().getUomId(), new Integer[]{so.getSoFpo().getLocationGroupId()});
        PartSearchImpl itemPartSearch = CacheListType.PART.getFbData(soItem.getPartID());
        // The running total is kept as a UOM quantity in the part's unit, so lines in different
        // units add up.
        UOMQuantity qtyAlreadyBeingUsed = new UOMQuantityImpl(Quantity.ZERO, UOMUtil.getUom(itemPartSearch.getUOMId(), true));
        for (SOItem soItemTemp : so.getSoItems()) {
            if (soItemTemp.getPartID() == soItem.getPartID()) {
                if (soItemTemp.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SALE.getId()) {
                    if ((soItemTemp.getSalesOrderItemFpo().getId() < 0 || so.getSoFpo().getStatusId() == SOStatusConst.ESTIMATE.getId()) && (soItemTemp != soItem)) {
                        UOMQuantity qtySoItem = new UOMQuantityImpl(soItemTemp.getSalesOrderItemFpo().getQtyToFulfill(), UOMUtil.getUom(soItemTemp.getSalesOrderItemFpo().getUomId(), true));
                        qtyAlreadyBeingUsed = qtyAlreadyBeingUsed.add(qtySoItem);
                    }
                }
            }
        }

        // Example: 10 available with another unsaved line of 4 leaves 6, so a line of 7 is short.
        qtyAvailable = qtyAvailable.subtract(qtyAlreadyBeingUsed.getQuantity(soItem.getSalesOrderItemFpo().getUomId()));
        soItem.setQtyAvailable(qtyAvailable);
        return !soItem.getSalesOrderItemFpo().getQtyToFulfill().lessThanOrEqualTo(qtyAvailable);
    }

    /**
     * Works like createNewPick, except that the default mode reuses the pickId passed in when it
     * is positive, so one pick holds all lines of the order.
     */
    protected int getItemPickId(SO so, SOItem soItem, Map<Date, Integer> pickMap, int pickCreation, int pickId) {
        Date dateScheduledFulfillment = DateUtil.getStartOfDay(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
        switch (pickCreation) {
            case PickModule.PICK_CREATION_DATE:
                if (pickMap.containsKey(dateScheduledFulfillment)) {
                    pickId = pickMap.get(dateScheduledFulfillment);
                } else {
                    pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                    pickMap.put(dateScheduledFulfillment, pickId);
                }
                break;
            case PickModule.PICK_CREATION_ITEM:
                // Separate pick for each item
                pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                break;
            default:
                if (pickId < 1) {
                    pickId = logicPick.createNewPick(so.getSoFpo(), so.getSoFpo().getDateFirstShip(), PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                }
                break;
        }
        return pickId;
    }

    /**
     * Loads the order and records the connection state reported by the plugin helper built on the
     * plugin module.
     */
    protected SO getSo(int soId) {
        // Loading SOFpo
        SO so = loadSO(soId, getEveModule());
        // Set if the Avalara plugin is integrated or not.
        LogicAvalara logicAvalara = new LogicAvalara(getPluginModule());
        so.setAvalaraIntegrated(logicAvalara.isConnected());
        return so;
    }

    /**
     * Convenience overload with no shipment or receipt.
     */
    @FbTransactional
    public void updateStatus(int soId) throws FbiException {
        SalesOrderFpo soFpo = getSoRepository().findById(soId);
        updateStatus(soFpo, 0, 0);
    }

    /**
     * Derives the header status from the lines through checkStatus, recomputes the cost and saves.
     * shipId and receiptId only choose the posting record used when discount and flat tax lines
     * are fulfilled.
     */
    @FbTransactional
    public SalesOrderFpo updateStatus(SalesOrderFpo soFpo, int shipId, int receiptId) throws FbiException {
        SOItemStatusConst status = checkStatus(soFpo.getId());
        // With no counted lines, an order that is not an estimate, not expired and not fulfilled
        // or further becomes ISSUED.
        if (status == null) {
            if ((soFpo.getStatusId() != SOStatusConst.ESTIMATE.getId()) && (soFpo.getStatusId() != SOStatusConst.EXPIRED.getId()) && (soFpo.getStatusId() < SOStatusConst.FULFILLED.getId())) {
                soFpo.setStatusId(SOStatusConst.ISSUED.getId());
            }
        } else {
            switch (status) {
                // The completion date is the latest fulfillment date of any line. The remaining
                // discount amount and flat tax lines are then fulfilled with that date.
                case FULFILLED:
                    // Grab the last fulfillment date (if any) from the SO Item records to use for the SO Completion Date
                    Date date = null;
                    for (SalesOrderItemFpo soItem : getSoItemRepository().findAllBySOId(soFpo.getId())) {
                        if ((soItem.getDateLastFulfillment() != null) && ((date == null) || soItem.getDateLastFulfillment().after(date))) {
                            date = soItem.getDateLastFulfillment();
                        }
                    }
                    if (date != null) {
                        soFpo.setDateCompleted(date);
                    }
                    soFpo.setStatusId(SOStatusConst.FULFILLED.getId());
                    fulfillDiscountAndFlatTaxAmounts(soFpo, shipId, receiptId, date);
                    break;
                case BUILDING:
                case BUILT:
                case PICKING:
                case PICKED:
                case PARTIAL:
                    soFpo.setStatusId(SOStatusConst.IN_PROGRESS.getId());
                    break;
                // Closing short stamps the completion date with the current time.
                case CLOSED_SHORT:
                    soFpo.setStatusId(SOStatusConst.CLOSED_SHORT.getId());
                    soFpo.setDateCompleted(new Date());
                    break;
                case VOID:
                    soFpo.setStatusId(SOStatusConst.VOID.getId());
                    break;
                // Entered lines return an order past ESTIMATE to ISSUED, while estimates stay
                // estimates.
                case ENTERED:
                case AWAITING_BUILD:
                    if (soFpo.getStatusId() > SOStatusConst.ESTIMATE.getId()) {
                        soFpo.setStatusId(SOStatusConst.ISSUED.getId());
                    }
                    break;
                default:
                    break;
            }
        }

        // The cost is recomputed on every status update.
        updateCost(soFpo);
        return saveAndFireEvent(soFpo);
    }

    /**
     * Folds the line statuses into one. Any building, picking or partial line gives PARTIAL at
     * once, and any void line gives VOID. Otherwise FULFILLED, CLOSED_SHORT and ENTERED lines
     * combine: ENTERED then FULFILLED gives PARTIAL, FULFILLED then CLOSED_SHORT gives
     * CLOSED_SHORT, and CLOSED_SHORT then FULFILLED stays CLOSED_SHORT. No counted lines gives
     * null.
     */
    public SOItemStatusConst checkStatus(int soId) {
        List<SalesOrderItemFpo> soItems = getSoItemRepository().findAllBySOId(soId);
        SOItemStatusConst status = null;

        for (SalesOrderItemFpo soItemFpo : soItems) {
            SOItemStatusConst soItemStatus = SOItemStatusConst.getConstant(soItemFpo.getStatusId());
            // Entered discount amount lines and entered flat rate tax lines are left out, so they
            // cannot hold the order back.
            if (soItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && soItemStatus == SOItemStatusConst.ENTERED) {
                // Skip discount amount lines that are still entered.
                continue;
            }
            if (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()) {
                TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(soItemFpo.getProductNum());
                if (taxRate != null && taxRate.getType() == TaxRateTypeConst.FLAT_RATE && soItemStatus == SOItemStatusConst.ENTERED) {
                    // Skip flat rate tax lines that are still entered.
                    continue;
                }
            }
            switch (soItemStatus) {
                case FULFILLED:
                    if (status == SOItemStatusConst.FULFILLED) {
                        break;
                    } else if (status == null) {
                        status = SOItemStatusConst.FULFILLED;
                        break;
                    } else if (status == SOItemStatusConst.CLOSED_SHORT) {
                        break;
                    } else {
                        return SOItemStatusConst.PARTIAL;
                    }
                case BUILDING:
                case BUILT:
                case PICKING:
                case PICKED:
                case PARTIAL:
                    return SOItemStatusConst.PARTIAL;
                // A closed-short line after an entered line keeps ENTERED.
                case CLOSED_SHORT:
                    if ((status != null) && (status != SOItemStatusConst.FULFILLED)) {
                        break;
                    } else {
                        status = SOItemStatusConst.CLOSED_SHORT;
                        break;
                    }
                case VOID:
                    return SOItemStatusConst.VOID;
                // An entered line after a line with a higher status ID gives PARTIAL.
                case ENTERED:
                case AWAITING_BUILD:
                    if ((status != null) && (status.getId() > SOItemStatusConst.ENTERED.getId())) {
                        return SOItemStatusConst.PARTIAL;
                    }
                    status = SOItemStatusConst.ENTERED;
                    break;
                default:
                    break;
            }
        }

        return status;
    }

    private void fulfillDiscountAndFlatTaxAmounts(SalesOrderFpo soFpo, int shipId, int receiptId, Date fulfillmentDate) throws FbiException {
        List<SalesOrderItemFpo> soItems = getSoItemRepository().findAllBySOId(soFpo.getId());
        for (SalesOrderItemFpo soItemFpo : soItems) {
            fulfillDiscountAndFlatTaxAmountsItem(shipId, receiptId, fulfillmentDate, soItemFpo);
        }
    }

    /**
     * Fulfills a discount amount line or a non-percentage tax line that is not yet fulfilled. It
     * records the line on the unposted posting record for the shipment, receipt or order, creating
     * one with FOR_INVOICE if needed, and recalculates that invoice. Other lines are returned
     * unchanged.
     */
    private SalesOrderItemFpo fulfillDiscountAndFlatTaxAmountsItem(int shipId, final int receiptId, final Date fulfillmentDate, SalesOrderItemFpo soItemFpo) throws FbiException {
        if (soItemFpo.getStatusId() != SOItemStatusConst.FULFILLED.getId()) {
            if ((soItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) || (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId())) {
                if (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()) {
                    TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(soItemFpo.getProductNum());
                    // Percentage tax lines, and tax lines whose rate cannot be found, are skipped.
                    if (taxRate == null || taxRate.getType() == TaxRateTypeConst.PERCENTAGE) {
                        // Percentage tax rates are not posted here.
                        return soItemFpo;
                    }
                }
                // A null date means the current time.
                soItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                if (fulfillmentDate == null) {
                    soItemFpo.setDateLastFulfillment(new Date());
                } else {
                    soItemFpo.setDateLastFulfillment(fulfillmentDate);
                }
                soItemFpo.setQtyFulfilled(soItemFpo.getQtyToFulfill());
                soItemFpo = getSoItemRepository().save(soItemFpo);
                // Create SO Posting record for Discount amount and tax
                PostSoFpo postSoFpo = getUnpostedPostSo(soItemFpo.getSoId(), shipId, receiptId);
                if (postSoFpo == null) {
                    postSoFpo = new PostSoFpo();
                    postSoFpo.setSoId(soItemFpo.getSoId());
                    postSoFpo.setStatusId(PostOrderStatusConst.FOR_INVOICE.getId());
                    postSoFpo.setPostDate(new Date());
                    postSoFpo = getPostSoRepository().save(postSoFpo);
                }
                // Each call adds a new posting line for the full quantity.
                PostSoItemFpo postSoItemFpo = new PostSoItemFpo();
                postSoItemFpo.setPostSOId(postSoFpo.getId());
                postSoItemFpo.setSoItemId(soItemFpo.getId());
                postSoItemFpo.setQty(soItemFpo.getQtyToFulfill());
                getPostSoItemRepository().save(postSoItemFpo);

                logicAccounting.calculateInvoice(postSoFpo);
                getPostSoRepository().save(postSoFpo);
                return soItemFpo;
            }
        }
        return soItemFpo;
    }

    /**
     * The unposted posting record is looked up by shipment, then by receipt, each with a fallback
     * for the order; without either ID it is looked up by order.
     */
    private PostSoFpo getUnpostedPostSo(int soId, int shipId, int receiptId) {
        PostSoFpo postSoFpo;
        if (shipId > 0) {
            postSoFpo = getPostSoRepository().findUnPostedByShipId(shipId);
            if (postSoFpo == null) {
                postSoFpo = getPostSoRepository().findUnPostedWithReceipt(soId, null);
            }
        } else if (receiptId > 0) {
            // For a receipt, the fallback is an unposted record with a shipment of the order.
            postSoFpo = getPostSoRepository().findUnPostedByReceiptId(receiptId, null);
            if (postSoFpo == null) {
                postSoFpo = getPostSoRepository().findUnPostedWithShipment(soId);
            }
        } else {
            postSoFpo = getPostSoRepository().findUnPostedBySoId(soId);
        }
        return postSoFpo;
    }

    /**
     * Sums the total cost of every line except subtotals onto the header.
     */
    private void updateCost(SalesOrderFpo soFpo) {
        Money totalCost = Money.ZERO;
        for (SalesOrderItemFpo soItem : getSoItemRepository().findAllBySOId(soFpo.getId())) {
            if (soItem.getTypeId() != SOItemTypeConst.SUBTOTAL.getId()) {
                totalCost = totalCost.add(soItem.getTotalCost());
            }
        }
        soFpo.setCost(totalCost);
    }

    /**
     * Adds a fulfilled shipping line priced at the freight of the shipment's cartons plus markup,
     * with the carton tracking numbers in its description, then fires fulfillment. Nothing is
     * added when there is neither freight nor tracking. Fails when no default shipping product is
     * set.
     */
    @FbTransactional
    public SalesOrderFpo addShippingCost(int shipId, int soId, Date dateFulfilled) throws FBException, FbiException {
        Money shippingCost = Money.ZERO;
        StringBuilder tracking = new StringBuilder("Tracking:");
        // The builder's starting length marks that no tracking number has been appended.
        int emptyTracking = tracking.length();
        for (ShipCartonFpo shipCartonFpo : getShipCartonRepository().findAllByShipId(shipId)) {
            shippingCost = shippingCost.add(shipCartonFpo.getFreightAmount());

            String cartonTracking = shipCartonFpo.getTrackingNum();
            if (!Util.isEmpty(cartonTracking)) {
                tracking.append(" ").append(shipCartonFpo.getTrackingNum());
            }

        }

        SO so = loadSO(soId, getEveModule());
        if (shippingCost.isZero() && tracking.length() == emptyTracking) {
            return so.getSoFpo();
        }

        SOItem soItem = so.createSoItem();
        so.addItem(soItem);

        int shippingProductId = SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt();
        if (shippingProductId > 0) {
            setProductPricing(soItem, shippingProductId, so.getSoFpo().getCustomerId());
            // When PropertyUtil.isAu() holds, the shipping line gets tax rate 1 if no stored line
            // has a tax ID above 0 other than 1.
            if (PropertyUtil.isAu()) {
                boolean removeTax = true;
                for (SalesOrderItemFpo item : getSoItemRepository().findAllBySOId(so.getSoFpo().getId())) {
                    if (item.getTaxId() > 0 && item.getTaxId() != 1) {
                        removeTax = false;
                        break;
                    }
                }
                if (removeTax) {
                    soItem.setItemTaxRate(CacheListType.TAX.getFbData(1));
                }
            }
            soItem.setQuantity(Quantity.ONE);
            // Example: freight of 5.00 and 7.50 with a markup property of 0.1 gives a unit price
            // of 13.75 and a cost of 12.50.
            double markupPercent = SystemPropertyConst.SO_SHIPPING_MARKUP.getDouble();
            Money shippingMarkup = shippingCost.multiply(markupPercent);

            soItem.setUnitPrice(shippingCost.add(shippingMarkup));
            soItem.getSalesOrderItemFpo().setTotalCost(shippingCost);
            if (tracking.length() > emptyTracking) {
                soItem.getSalesOrderItemFpo().setDescription(soItem.getSalesOrderItemFpo().getDescription() + " " + tracking.toString());
            }
            soItem.getSalesOrderItemFpo().setQtyFulfilled(Quantity.ONE);
            soItem.setStatus(SOItemStatusConst.FULFILLED);
            soItem.getSalesOrderItemFpo().setDateLastFulfillment(dateFulfilled);
            soItem.setDateScheduledFulfillment(dateFulfilled);

            //fulfill this item...
            soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
            // Fulfillment is fired with quantity 1 and the freight as the total cost.
            fireSoItemFulfilled(soItem.getSalesOrderItemFpo().getId(), Quantity.ONE, soItem.getSalesOrderItemFpo().getTotalCost(), soItem.getSalesOrderItemFpo().getId(), dateFulfilled, 0, 0);
            return so.getSoFpo();
        }

        throw new FBException("Default shipping item is not defined!");
    }

    /**
     * Adds a zero-priced fulfilled shipping line that only carries the tracking numbers; nothing
     * happens when no carton has a tracking number.
     */
    @FbTransactional
    public void addShippingTracking(int shipId, int soId, Date dateFulfilled) throws FBException, FbiException {

        StringBuilder tracking = new StringBuilder("Tracking:");
        int emptyTracking = tracking.length();
        for (ShipCartonFpo shipCartonFpo : getShipCartonRepository().findAllByShipId(shipId)) {

            String cartonTracking = shipCartonFpo.getTrackingNum();
            if (!Util.isEmpty(cartonTracking)) {
                tracking.append(" ").append(shipCartonFpo.getTrackingNum());
            }

        }
        if (tracking.length() == emptyTracking) {
            return;
        }

        SO so = loadSO(soId, getEveModule());

        SOItem soItem = so.createSoItem();
        so.addItem(soItem);

        int shippingProductId = SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt();
        if (shippingProductId > 0) {
            setProductPricing(soItem, shippingProductId, so.getSoFpo().getCustomerId());
            soItem.setQuantity(Quantity.ONE);

            soItem.setUnitPrice(Money.ZERO);
            soItem.getSalesOrderItemFpo().setTotalCost(Money.ZERO);

            soItem.getSalesOrderItemFpo().setDescription(soItem.getSalesOrderItemFpo().getDescription() + " " + tracking.toString());
            soItem.getSalesOrderItemFpo().setQtyFulfilled(Quantity.ONE);
            soItem.setStatus(SOItemStatusConst.FULFILLED);
            soItem.getSalesOrderItemFpo().setDateLastFulfillment(dateFulfilled);
            soItem.setDateScheduledFulfillment(dateFulfilled);

            //fulfill this item...
            soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
            fireSoItemFulfilled(soItem.getSalesOrderItemFpo().getId(), Quantity.ONE, soItem.getSalesOrderItemFpo().getTotalCost(), soItem.getSalesOrderItemFpo().getId(), dateFulfilled, 0, 0);
            return;
        }

        throw new FBException("Default shipping item is not defined!");
    }

    /**
     * refNo is passed as null.
     */
    @FbTransactional
    public void fireSoItemFulfilled(int soItemId, Quantity qty, Money totalCost, int refId, Date dateFulfilled, int shipId, int receiptId) throws FBException {
        fireSoItemFulfilled(soItemId, qty, totalCost, refId, null, dateFulfilled, shipId, receiptId);
    }

    /**
     * The FbiException of the main overload is wrapped for callers that only handle FBException.
     */
    @FbTransactional
    public void fireSoItemFulfilled(int soItemId, Quantity qty, Money totalCost, int refId, String refNo, Date dateFulfilled, int shipId, int receiptId) throws FBException {
        try {
            fireSoItemFulfilled(soItemId, qty, totalCost, refId, refNo, dateFulfilled, null, shipId, receiptId);
        } catch (FbiException e) {
            throw new FBException(e);
        }
    }

    /**
     * Posts the fulfillment through accounting and fulfills the special line that depends on this
     * line. It also fulfills every percentage discount, subtotal and percentage tax line of the
     * order, and finally updates the line's kit header.
     */
    @FbTransactional
    public void fireSoItemFulfilled(int soItemId, Quantity qty, Money totalCost, int refId, String refNo, Date dateFulfilled, List<SOItem> soItemList, int shipId, int receiptId) throws FbiException {
        //if the soItemList is not provided, create it from the database
        SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(soItemId);
        // Without a list, the lines are loaded from the repository in their stored order, and an
        // order without lines ends here.
        if (Util.isEmpty(soItemList)) {
            soItemList = new ArrayList<SOItem>();
            for (SalesOrderItemFpo soItemFpo : getSoItemRepository().findAllBySOId(salesOrderItemFpo.getSoId())) {
                soItemList.add(new SOItem(soItemFpo));
            }
            if (Util.isEmpty(soItemList)) {
                return;
            }
        }

        logicAccounting.onSOItemFulfilled(soItemId, qty, totalCost, refId, refNo, shipId, receiptId);

        //check for any special handling after this item was fulfilled.
        SOItem dependantSoItem = getDependentSoItem(soItemId, soItemList);
        // The dependent line is either a special right after this line or the next subtotal.
        if (dependantSoItem != null) {
            fulfillSpecialItems(dependantSoItem.getSalesOrderItemFpo().getId(), soItemList, dateFulfilled, receiptId, shipId);
        }

        // Percentage-based and subtotal lines anywhere on the order are fulfilled too, each with
        // the specials that follow it.
        for (SOItem soItem : soItemList) {
            //go through the list of items and fulfill all the specials:
            int type = soItem.getSalesOrderItemFpo().getTypeId();
            if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                    type == SOItemTypeConst.SUBTOTAL.getId() ||
                    (type == SOItemTypeConst.TAX.getId() && soItem.getSalesOrderItemFpo().getAdjustPercentage().greaterThan(0))
                    ) {
                fulfillSpecialItems(soItem.getSalesOrderItemFpo().getId(), soItemList, dateFulfilled, receiptId, shipId);
            }
        }

        fulfillKitHeader(salesOrderItemFpo, qty, soItemList, dateFulfilled, shipId, receiptId);
    }

    /**
     * Finds the line that depends on the given one: the next line when it is a percentage
     * discount, a subtotal or a percentage tax, otherwise the next subtotal further down,
     * otherwise null. A subtotal line has no dependent. Example: for sale A in A, B, subtotal, the
     * result is the subtotal.
     */
    public SalesOrderItemFpo getDependentSoItemFpo(int soItemId, List<SalesOrderItemFpo> soItemList) {
        //check for any special handling after this item was fulfilled.
        if (soItemId <= 0)
            return null;

        SalesOrderItemFpo salesOrderItemFpo = null, dependantSoItem = null;
        Iterator<SalesOrderItemFpo> iter = soItemList.iterator();
        // If the ID is not found, the loop ends on the last line, which then yields null because
        // no line follows it.
        while (iter.hasNext()) {
            salesOrderItemFpo = iter.next();
            if (salesOrderItemFpo.getId() == soItemId)
                break;
        }

        //if we have reached the subtotal, we do NOT set the id of the next item:
        if (salesOrderItemFpo != null && salesOrderItemFpo.getTypeId() == SOItemTypeConst.SUBTOTAL.getId())
            return null;

        if (iter.hasNext()) {
            salesOrderItemFpo = iter.next();
            int typeId = salesOrderItemFpo.getTypeId();

            if (typeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                    typeId == SOItemTypeConst.SUBTOTAL.getId() ||
                    (typeId == SOItemTypeConst.TAX.getId() && salesOrderItemFpo.getAdjustPercentage().greaterThan(0))
                    ) {
                //the next item is a special, so it depends on this one
                dependantSoItem = salesOrderItemFpo;
            } else {
                while (iter.hasNext()) {
                    salesOrderItemFpo = iter.next();
                    typeId = salesOrderItemFpo.getTypeId();
                    if (typeId == SOItemTypeConst.SUBTOTAL.getId()) {
                        dependantSoItem = salesOrderItemFpo;
                        break;
                    }
                }
            }
        }
        return dependantSoItem;

    }

    /**
     * Same walk as getDependentSoItemFpo, except that with SHIP_FULFILL_FLAT_DISCOUNT on, tax
     * lines of any kind and discount amount lines directly after the line also count.
     */
    public SOItem getDependentSoItem(int soItemId, List<SOItem> soItemList) {
        //check for any special handling after this item was fulfilled.
        if (soItemId <= 0)
            return null;

        SOItem soItem = null, dependantSoItem = null;
        Iterator<SOItem> iter = soItemList.iterator();
        while (iter.hasNext()) {
            soItem = iter.next();
            if (soItem.getSalesOrderItemFpo().getId() == soItemId)
                break;
        }

        //if we have reached the subtotal, we do NOT set the id of the next item:
        if (soItem != null && soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId())
            return null;

        if (iter.hasNext()) {
            soItem = iter.next();
            int typeId = soItem.getSalesOrderItemFpo().getTypeId();

            if (typeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                    typeId == SOItemTypeConst.SUBTOTAL.getId() ||
                    (typeId == SOItemTypeConst.TAX.getId() && (
                            soItem.getSalesOrderItemFpo().getAdjustPercentage().greaterThan(0)
                                    || SystemPropertyConst.SHIP_FULFILL_FLAT_DISCOUNT.getBoolean()
                    ))
                    || (typeId == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && SystemPropertyConst.SHIP_FULFILL_FLAT_DISCOUNT.getBoolean())
                    ) {
                //the next item is a special, so it depends on this one
                dependantSoItem = soItem;
            } else {
                while (iter.hasNext()) {
                    soItem = iter.next();
                    typeId = soItem.getSalesOrderItemFpo().getTypeId();
                    if (typeId == SOItemTypeConst.SUBTOTAL.getId()) {
                        dependantSoItem = soItem;
                        break;
                    }
                }
            }
        }
        return dependantSoItem;

    }

    //fulfill the given item and the special items (discounts, taxes, subtotals) that directly follow it
    private void fulfillSpecialItems(int soItemId, List<SOItem> soItemList, Date dateFulfilled, int receiptId, int shipId) throws FbiException {
        // When the ID is missing, the loop ends on the last line; the null check below only
        // catches an empty list.
        SOItem soItem = null;
        Iterator<SOItem> iter = soItemList.iterator();
        while (iter.hasNext()) {
            soItem = iter.next();
            if (soItem.getSalesOrderItemFpo().getId() == soItemId)
                break;
        }
        if (soItem == null) {
            FBLogger.error("Was not able to find specified soItemID in the list of soItems.");
            return;
        }
        SalesOrderItemFpo salesOrderItemFpo = soItem.getSalesOrderItemFpo();
        SOItemTypeConst type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());

        boolean special;
        // Starting at the given line, fulfills it when it is a special, then moves on while the
        // next line is a discount, tax or subtotal. Example: starting at a percentage discount in
        // sale, discount, tax, sale fulfills the discount and the tax and stops at the second
        // sale.
        do {
            if (salesOrderItemFpo.getStatusId() != SOItemStatusConst.FULFILLED.getId()) {
                // With SHIP_FULFILL_FLAT_DISCOUNT, discount amounts and zero-percentage tax lines
                // also get posting rows through fulfillDiscountAndFlatTaxAmountsItem.
                if (SystemPropertyConst.SHIP_FULFILL_FLAT_DISCOUNT.getBoolean()
                        && (type == SOItemTypeConst.DISCOUNT_AMOUNT
                        || (type == SOItemTypeConst.TAX && soItem.getSalesOrderItemFpo().getAdjustPercentage().equals(0)))) {
                    salesOrderItemFpo = fulfillDiscountAndFlatTaxAmountsItem(0, 0, dateFulfilled, salesOrderItemFpo);
                } else if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.SUBTOTAL ||
                        type == SOItemTypeConst.TAX ||
                        type == SOItemTypeConst.DISCOUNT_AMOUNT
                        ) {

                    // Other specials are only marked fulfilled with the given date and saved,
                    // without posting rows.
                    salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                    salesOrderItemFpo.setQtyFulfilled(salesOrderItemFpo.getQtyToFulfill());
                    salesOrderItemFpo.setDateLastFulfillment(dateFulfilled);
                    salesOrderItemFpo = getSoItemRepository().save(salesOrderItemFpo);
                }
            }
            // The saved row is put back into the list so later walks see the new status.
            soItem.setSalesOrderItemFpo(salesOrderItemFpo);

            special = false;
            if (iter.hasNext()) {
                soItem = iter.next();
                salesOrderItemFpo = soItem.getSalesOrderItemFpo();
                type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
                special = (type == SOItemTypeConst.DISCOUNT_AMOUNT ||
                        type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.TAX ||
                        type == SOItemTypeConst.SUBTOTAL);
            }
        } while (special);

    }


    //fulfill the given item and the special items (discounts, taxes, subtotals) that directly follow it
    private void fulfillSpecials(int soItemId, List<SalesOrderItemFpo> soItemList, Date dateFulfilled) {

        // Version for stored rows, used by recalculateKitHeader. A null list is loaded from the
        // order of the given line. Each visited row is reread, a stored fulfilled status wins, and
        // every visited row is saved, including the starting one. No posting rows are written.
        SalesOrderItemFpo salesOrderItemFpo = null;
        if (soItemList == null) {
            salesOrderItemFpo = getSoItemRepository().findById(soItemId);
            soItemList = getSoItemRepository().findAllBySOId(salesOrderItemFpo.getSoId());
        }

        Iterator<SalesOrderItemFpo> iter = soItemList.iterator();
        while (iter.hasNext()) {
            salesOrderItemFpo = iter.next();
            if (salesOrderItemFpo.getId() == soItemId)
                break;
        }
        if (salesOrderItemFpo == null) {
            FBLogger.error("Was not able to find specified soItemID in the list of soItems.");
            return;
        }

        SOItemTypeConst type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());

        boolean special;
        do {
            // Rereading keeps a row that another step already fulfilled from being overwritten
            // with the older copy.
            SalesOrderItemFpo existingSOItemFPO = getSoItemRepository().findById(salesOrderItemFpo.getId());
            if (existingSOItemFPO.getStatusId() == SOItemStatusConst.FULFILLED.getId()) {
                salesOrderItemFpo = existingSOItemFPO;
            }

            if (salesOrderItemFpo.getStatusId() != SOItemStatusConst.FULFILLED.getId()) {
                if (type == SOItemTypeConst.DISCOUNT_AMOUNT ||
                        type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.SUBTOTAL ||
                        type == SOItemTypeConst.TAX
                        ) {

                    salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                    salesOrderItemFpo.setQtyFulfilled(salesOrderItemFpo.getQtyToFulfill());
                    salesOrderItemFpo.setDateLastFulfillment(dateFulfilled);
                }
            }
            salesOrderItemFpo = getSoItemRepository().save(salesOrderItemFpo);

            special = false;
            if (iter.hasNext()) {
                salesOrderItemFpo = iter.next();
                type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
                special = (type == SOItemTypeConst.DISCOUNT_AMOUNT ||
                        type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.TAX ||
                        type == SOItemTypeConst.SUBTOTAL);
            }
        } while (special);

    }

	/**
	 * Recalculate kit header qty fulfilled based on kit demand items
	 * 
	 * @param soItem
	 * @param qtyBeingFulfilled
	 * @param soItemList
	 * @param dateFulfilled
	 * @param shipId
	 * @param receiptId
	 * @throws FbiException
	 */
	private void fulfillKitHeader(SalesOrderItemFpo soItem, Quantity qtyBeingFulfilled, List<SOItem> soItemList,
			Date dateFulfilled, int shipId, int receiptId) throws FbiException {

		// Lines without a link type 30 row are not kit components and end here.
		int soItemId = soItem.getId();

		// Get the parent in the o2o table (link type 30)
		List<ObjectToObjectFpo> kitLinks = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemId,
				30);

		if (Util.isEmpty(kitLinks))
			return;

		ObjectToObjectFpo o2oFpo = kitLinks.get(0);

		SalesOrderItemFpo currentSoItemFpo = soItem;
		SalesOrderItemFpo prevSoItemFpo = null;
        // The walk starts at the line directly above this one.
        if (currentSoItemFpo.getSoLineItem() > 1) {
            prevSoItemFpo = getSoItemRepository().findBySOIdAndLineNum(currentSoItemFpo.getSoId(), currentSoItemFpo.getSoLineItem() - 1);
        }

		// Check for dependents and adjust them accordingly.
		// Also adjust current item and any dependents that are affected
		// by the current items' fulfillment.
		Quantity currentQtyFulfill = qtyBeingFulfilled;

		boolean foundDependantItem = false;
		// Walks upward from the fulfilled line. Each open kit line other than this line's parent
		// has its fulfilled quantity raised in proportion. Percentage discounts and percentage
		// taxes are stepped over and make the specials after the next adjusted kit line be
		// fulfilled, and any other line stops the walk.
		while (currentSoItemFpo.getSoLineItem() > 1 && prevSoItemFpo != null && prevSoItemFpo.getId() > 0) {

			// This is a previous item
			if (prevSoItemFpo.getTypeId() == SOItemTypeConst.KIT.getId() && o2oFpo.getRecordId2() != prevSoItemFpo.getId()
					&& prevSoItemFpo.getStatusId() < SOItemStatusConst.FULFILLED.getId()) {

				// Recalculate qty for child.
				Quantity percentageFulfilled = currentQtyFulfill.divide(currentSoItemFpo.getQtyToFulfill().doubleValue());
				// Example: fulfilling 2 of a line with 4 to fulfill is 0.5, so a kit line above
				// with 6 to fulfill gains 3, and that 3 drives the proportion for the next line
				// up.
				Quantity qtyAdjustment = prevSoItemFpo.getQtyToFulfill().multiply(percentageFulfilled);

				// Add qty fulfilled
				prevSoItemFpo.setQtyFulfilled(prevSoItemFpo.getQtyFulfilled().add(qtyAdjustment));

				// Determine status
				if (prevSoItemFpo.getQtyFulfilled().greaterThanOrEqualTo(prevSoItemFpo.getQtyToFulfill()))
					prevSoItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
				else
					prevSoItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());

				// Update timestamp
				prevSoItemFpo.setDateLastFulfillment(new Date());
				prevSoItemFpo = getSoItemRepository().save(prevSoItemFpo);

				// Each raised kit line gets a posting row for the added quantity.
				createPostSoItem(prevSoItemFpo, qtyAdjustment, shipId, receiptId);

				if (foundDependantItem) {
					foundDependantItem = false;
					fulfillSpecialItems(prevSoItemFpo.getId(), soItemList, dateFulfilled, receiptId, shipId);
				}

				if (prevSoItemFpo.getSoLineItem() > 1) {
					currentSoItemFpo = prevSoItemFpo;
                    prevSoItemFpo = getSoItemRepository().findBySOIdAndLineNum(currentSoItemFpo.getSoId(), currentSoItemFpo.getSoLineItem() - 1);
					currentQtyFulfill = qtyAdjustment;
				} else
					prevSoItemFpo = null;

			} else if (prevSoItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
					|| (prevSoItemFpo.getTypeId() == SOItemTypeConst.TAX.getId() && prevSoItemFpo.getAdjustPercentage().greaterThan(0))) {
				foundDependantItem = true;
				// Set the next item is this is a discount
				if (prevSoItemFpo.getSoLineItem() > 1) {
					currentSoItemFpo = prevSoItemFpo;
                    prevSoItemFpo = getSoItemRepository().findBySOIdAndLineNum(currentSoItemFpo.getSoId(), currentSoItemFpo.getSoLineItem() - 1);
				} else
					prevSoItemFpo = null;

			} else
				// Reached the header
				break;

		}

		// adjust kit header
		int parentId = o2oFpo.getRecordId2();
		// The header's fulfilled quantity becomes the smallest number of complete kits its
		// components allow.
		SalesOrderItemFpo parentFpo = getSoItemRepository().findById(parentId);
		Quantity qtyToFulfill = parentFpo.getQtyToFulfill();
		Quantity qtyFulfilled = qtyToFulfill;
		List<SalesOrderItemFpo> components = getSoItemRepository().findAllByKitParent(parentId);

		for (SalesOrderItemFpo soItemFpo : components) {
			int soItemTypeId = soItemFpo.getTypeId();
			// Discount and tax components do not count. A header with zero quantity skips every
			// component, so its fulfilled quantity stays 0 and its status becomes FULFILLED.
			if (soItemTypeId == SOItemTypeConst.DISCOUNT_AMOUNT.getId() || 
				soItemTypeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
				soItemTypeId == SOItemTypeConst.TAX.getId() ||
				qtyToFulfill.isZero()) {
				continue;
			}

			// Per-kit quantity of the component. Example: a header of 2 with a component of 6
			// gives 3 per kit, so 3 fulfilled allows 1 kit. A second component of 4 with 4
			// fulfilled allows 2, so the header gets 1 and PARTIAL.
			Quantity qtyAdjustedToFulfill = soItemFpo.getQtyToFulfill().divide(qtyToFulfill);
			if (qtyAdjustedToFulfill.isZero())
				continue;

			//add qty fulfilled
			Quantity qtyAdjustedFulfilled;
			// For a drop-ship current line, the quantity being fulfilled is added to its stored
			// fulfilled quantity.
			if (soItemFpo.getId() == soItemId && soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId())
				// This is the current item and its a drop ship
				qtyAdjustedFulfilled = (soItemFpo.getQtyFulfilled().add(qtyBeingFulfilled)).divide(qtyAdjustedToFulfill);
			else
				qtyAdjustedFulfilled = soItemFpo.getQtyFulfilled().divide(qtyAdjustedToFulfill);
			if (qtyAdjustedFulfilled.lessThan(qtyFulfilled))
				qtyFulfilled = qtyAdjustedFulfilled;
		}

		// Update fulfillment qty
		Quantity qtyDifference = qtyFulfilled.subtract(parentFpo.getQtyFulfilled());
		parentFpo.setQtyFulfilled(qtyFulfilled);
		parentFpo.setDateLastFulfillment(dateFulfilled);

		// Determine status
		if (parentFpo.getQtyToFulfill().lessThanOrEqualTo(qtyFulfilled))
			parentFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
		else
			parentFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());

		parentFpo = getSoItemRepository().save(parentFpo);

		// Update lastpurchased on customer parts
		updateCustomerPart(dateFulfilled, parentFpo);

		// Only the change in the header's fulfilled quantity is posted.
		createPostSoItem(parentFpo, qtyDifference, shipId, receiptId);

		// Specials that depend on the header are fulfilled after it.
		SOItem dependantSoItem = getDependentSoItem(parentId, soItemList);
		if (dependantSoItem != null)
			fulfillSpecialItems(dependantSoItem.getSalesOrderItemFpo().getId(), soItemList, dateFulfilled, receiptId, shipId);

	}

	/**
	 * Recalculates the kit header qty fulfilled from its components. The so item is not posted again.
	 * 
	 * @param soItem
	 * @param soItemList
	 * @param dateFulfilled
	 */
	public void recalculateKitHeader(SalesOrderItemFpo soItem, List<SalesOrderItemFpo> soItemList, Date dateFulfilled) {
		// Uses the same header calculation as fulfillKitHeader but does not walk earlier lines or
		// write posting rows. It then fulfills the header's dependent specials through
		// fulfillSpecials.
		int soItemId = soItem.getId();

		// Get the parent in the o2o table (link type 30)
		List<ObjectToObjectFpo> kitLinks = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemId,
				30);

		if (Util.isEmpty(kitLinks))
			return;

		ObjectToObjectFpo o2oFpo = kitLinks.get(0);

		int parentId = o2oFpo.getRecordId2();
		SalesOrderItemFpo parentFpo = getSoItemRepository().findById(parentId);
		Quantity qtyToFulfill = parentFpo.getQtyToFulfill();
		Quantity qtyFulfilled = qtyToFulfill;
		List<SalesOrderItemFpo> components = getSoItemRepository().findAllByKitParent(parentId);

		for (SalesOrderItemFpo soItemFpo : components) {
			int soItemTypeId = soItemFpo.getTypeId();
			if (soItemTypeId == SOItemTypeConst.DISCOUNT_AMOUNT.getId() || soItemTypeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
					|| soItemTypeId == SOItemTypeConst.TAX.getId())
				continue;

			Quantity qtyAdjustedToFulfill = soItemFpo.getQtyToFulfill().divide(qtyToFulfill);
			if (qtyAdjustedToFulfill.isZero())
				continue;

			// add qty fulfilled
			Quantity qtyAdjustedFulfilled;
			if (soItemFpo.getId() == soItemId && soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId())
				// This is the current item and its a drop ship
				qtyAdjustedFulfilled = soItemFpo.getQtyFulfilled().divide(qtyAdjustedToFulfill);
			else
				qtyAdjustedFulfilled = soItemFpo.getQtyFulfilled().divide(qtyAdjustedToFulfill);
			if (qtyAdjustedFulfilled.lessThan(qtyFulfilled))
				qtyFulfilled = qtyAdjustedFulfilled;
		}

		// Update fulfillment qty
		parentFpo.setQtyFulfilled(qtyFulfilled);
		parentFpo.setDateLastFulfillment(dateFulfilled);

		// Determine status
		if (parentFpo.getQtyToFulfill().lessThanOrEqualTo(qtyFulfilled))
			parentFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
		else
			parentFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());

		// The header is saved with its new quantity and status before the customer part and
		// specials follow.
		parentFpo = getSoItemRepository().save(parentFpo);

		// Update lastpurchased on customer parts
		updateCustomerPart(dateFulfilled, parentFpo);

		SalesOrderItemFpo dependantSoItem = getDependentSoItemFpo(parentId, soItemList);
		if (dependantSoItem != null)
			fulfillSpecials(dependantSoItem.getId(), soItemList, dateFulfilled);
	}

	/**
	 * Adds qtyDifference to this line's posting row on the unposted record for the shipment,
	 * receipt or order, creating the record with FOR_INVOICE, and the row, when missing. Example:
	 * a row at 2 with a difference of 1 becomes 3, with a cost of 3 times the unit cost.
	 */
	private void createPostSoItem(SalesOrderItemFpo parentFpo, Quantity qtyDifference, int shipId, int receiptId) {
		PostSoFpo postSoFpo = getUnpostedPostSo(parentFpo.getSoId(), shipId, receiptId);

		// Create a default post SO
		if (postSoFpo == null) {

			postSoFpo = new PostSoFpo();
			postSoFpo.setSoId(parentFpo.getSoId());
			postSoFpo.setPostDate(new Date());

			postSoFpo.setStatusId(PostOrderStatusConst.FOR_INVOICE.getId());

			postSoFpo = getPostSoRepository().save(postSoFpo);
		}

		// Add this item to post so item
		// Must search exisitng post soitems to see its existence
		PostSoItemFpo postSoItemFpo = getPostSoItemRepository().findByPostSOAndSOItem(postSoFpo.getId(), parentFpo.getId());

		if (postSoItemFpo == null)
			postSoItemFpo = new PostSoItemFpo();

		postSoItemFpo.setPostSOId(postSoFpo.getId());
		postSoItemFpo.setSoItemId(parentFpo.getId());

		Quantity postSOItemQty = postSoItemFpo.getQty();

		// Adjust PostSoItemQty;
		postSoItemFpo.setQty(postSOItemQty.add(qtyDifference));

		// The posted cost covers the whole accumulated quantity, not only this difference.
		postSoItemFpo.setPostedTotalCost(parentFpo.getUnitCost().multiply(postSoItemFpo.getQty()));
		getPostSoItemRepository().save(postSoItemFpo);
	}

	/**
	 * Updates the customer part's last purchase for lines that carry a customer part number; other
	 * lines are skipped.
	 */
	private void updateCustomerPart(Date dateLastPurchased, SalesOrderItemFpo soItemFpo) {
		if (Util.isEmpty(soItemFpo.getCustomerPartNum()))
			return;

		SalesOrderFpo soFpo = getSoRepository().findById(soItemFpo.getSoId());

		if (soFpo != null && !Util.isEmpty(soItemFpo.getCustomerPartNum()))
			logicCustomerPart.updateCustomerPart(dateLastPurchased, soFpo.getCustomerId(), soItemFpo, soItemFpo.getUnitPrice());
	}

	/**
	 * Overload without a class filter.
	 */
	@FbReadOnlyTransactional
	public Quantity getQtyOnOrder(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
		return getQtyOnOrder(partId, null, locationGroupIds, begDate, endDate);
	}

	/**
	 * On-order quantity counts credit-return lines that are entered, built or partial, in the
	 * part's UOM.
	 */
	@FbReadOnlyTransactional
	public Quantity getQtyOnOrder(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PARTIAL.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.CREDIT_RETURN.getId() };
		return getOrderAllocDemand(partId, itemTypeIds, itemStatusIds, qbClassIds, locationGroupIds, begDate, endDate);
	}

	/**
	 * Per part and location group, keyed as in the map overload of getOrderAllocDemand.
	 */
	@FbReadOnlyTransactional
	public Map<String, Quantity> getQtyOnOrder(Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PARTIAL.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.CREDIT_RETURN.getId() };
		return getOrderAllocDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
	}

	/**
	 * Overload without a class filter.
	 */
	@FbReadOnlyTransactional
	public Quantity getQtyAllocated(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
		return getQtyAllocated(partId, null, locationGroupIds, begDate, endDate);
	}

	/**
	 * Allocated quantity counts sale and drop-ship lines that are entered, built, picking, partial
	 * or picked.
	 */
	@FbReadOnlyTransactional
	public Quantity getQtyAllocated(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.SALE.getId(), SOItemTypeConst.DROP_SHIP.getId() };
		return getOrderAllocDemand(partId, itemTypeIds, itemStatusIds, qbClassIds, locationGroupIds, begDate, endDate);
	}

	/**
	 * Same statuses and types as the single-part version, per part and location group.
	 */
	@FbReadOnlyTransactional
	public Map<String, Quantity> getQtyAllocated(Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.SALE.getId(), SOItemTypeConst.DROP_SHIP.getId() };
		return getOrderAllocDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
	}

	/**
	 * Only drop-ship lines, with the allocated statuses.
	 */
	@FbReadOnlyTransactional
	public Map<String, Quantity> getQtyDropShipped(Integer[] locationGroupIds, Date begDate, Date endDate) {
		Integer[] itemStatusIds = new Integer[] { SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		Integer[] itemTypeIds = new Integer[] { SOItemTypeConst.DROP_SHIP.getId() };
		return getOrderAllocDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
	}

	/**
	 * Sums the open quantity, to fulfill minus fulfilled, of each matching line after converting
	 * both into the part's UOM. Example: 2 boxes to fulfill with 1 fulfilled, and a box of 12,
	 * adds 12. A missing conversion fails naming the part.
	 */
	private Quantity getOrderAllocDemand(int partId, Integer[] itemTypeIds, Integer[] itemStatusIds, Integer[] qbClassIds,
			Integer[] locationGroupIds, Date begDate, Date endDate) {
		Quantity qtyOnOrder = Quantity.ZERO;
		List<OrderAllocTransformer> dataList = getSoItemRepository().getAllocatedOrderDemand(partId, itemTypeIds, itemStatusIds, qbClassIds, locationGroupIds,
				begDate, endDate);
		for (OrderAllocTransformer data : dataList) {
			Quantity qtyToFulfill = data.getQtyToFulfill();
			Quantity qtyFulfilled = data.getQtyFulfilled();
			int soItemUomId = data.getItemUomId();
			int partUomId = data.getPartUomId();
			qtyToFulfill = UOMUtil.convertQty(qtyToFulfill, soItemUomId, partUomId, true);
			qtyFulfilled = UOMUtil.convertQty(qtyFulfilled, soItemUomId, partUomId, true);
			boolean uomConversionFailed = qtyToFulfill == null || qtyFulfilled == null;
			if (uomConversionFailed)
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING, new Object[] { data.getPartNum() });
			qtyOnOrder = qtyOnOrder.add(qtyToFulfill.subtract(qtyFulfilled));
		}
		return qtyOnOrder;
	}

	/**
	 * The difference is converted once, then merged under the key partId-locationGroupId, so part
	 * 15 in location group 2 adds to "15-2".
	 */
	private Map<String, Quantity> getOrderAllocDemand(Integer[] itemTypeIds, Integer[] itemStatusIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
		Map<String, Quantity> qtyMap = new HashMap<>();
		List<OrderAllocTransformer> dataList = getSoItemRepository().getAllocatedOrderDemand(itemTypeIds, itemStatusIds, locationGroupIds, begDate, endDate);
		for (OrderAllocTransformer data : dataList) {
			Quantity qtyToFulfill = data.getQtyToFulfill();
			Quantity qtyFulfilled = data.getQtyFulfilled();
			int soItemUomId = data.getItemUomId();
			int partUomId = data.getPartUomId();
			// Qty left to fulfill (demand difference)
			Quantity qtyRemaining = UOMUtil.convertQty(qtyToFulfill.subtract(qtyFulfilled), soItemUomId, partUomId, true);
			if (qtyRemaining == null)
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_CONV_MISSING, new Object[] { data.getPartNum() });
			String key = data.getPartId() + "-" + data.getLocationGroupId();
			qtyMap.merge(key, qtyRemaining, Quantity::add);
		}
		return qtyMap;
	}

	/**
	 * Describes the PO behind a drop-ship line. All links write into the same keys, so with
	 * several links a later PO's values replace earlier ones for the keys it sets.
	 */
	@FbReadOnlyTransactional
	public Map<String, Serializable> getDropShipDetails(int soItemId) throws FBException {
		Map<String, Serializable> response = new HashMap<>();
		// 10 = drop ship link between SO item and PO item
		List<ObjectToObjectFpo> poLinkList = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemId, 10);

		for (ObjectToObjectFpo objectToObjectFpo : poLinkList) {

			PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(objectToObjectFpo.getRecordId2());
			if (poItemFpo == null) {
				throw new FBException("Unable to find linked PO Item.");
			}
			PurchaseOrderFpo poFpo = getPoRepository().findById(poItemFpo.getPoId());
			if (poFpo == null) {
				throw new FBException("Unable to find linked PO Item.");
			}
			if (poFpo.getNum() != null && poFpo.getNum().length() > 0) {
				response.put("num", poFpo.getNum());
			}
			response.put("status", poFpo.getStatusId());
			response.put("po ID", poFpo.getId());
			if (poFpo.getDateIssued() != null) {
				response.put("dateIssued", poFpo.getDateIssued());
			}
			if (poItemFpo.getDateScheduledFulfillment() != null) {
				response.put("dateScheduled", poItemFpo.getDateScheduledFulfillment());
			}
			if (poItemFpo.getDateLastFulfillment() != null) {
				response.put("dateCompleted", poItemFpo.getDateLastFulfillment());
			}
			if (!Util.isEmpty(poItemFpo.getNote())) {
				response.put("poItemNote", poItemFpo.getNote());
			}
			if (!Util.isEmpty(poFpo.getRemitToName())) {
				response.put("vendorName", poFpo.getRemitToName());
			}
			// The remit address is built from street, city with state code, zip, and country on
			// its own line, skipping missing parts; it is stored only when longer than one
			// character.
			StringBuilder address = new StringBuilder();
			if (!Util.isEmpty(poFpo.getRemitAddress())) {
				address.append(poFpo.getRemitAddress()).append("\n");
			}
			if (!Util.isEmpty(poFpo.getRemitCity())) {
				address.append(poFpo.getRemitCity());
			}
			if (!Util.isEmpty(poFpo.getRemitCity()) && poFpo.getRemitStateId() > 0) {
				address.append(", ");
			}
			if (poFpo.getRemitStateId() > 0) {
				StateFpo state = CacheListType.STATE.getFbData(poFpo.getRemitStateId());
				address.append(state.getCode()).append("  ");
			}
			if (!Util.isEmpty(poFpo.getRemitZip())) {
				address.append(poFpo.getRemitZip());
			}
			if (poFpo.getRemitCountryId() > 0) {
				CountryFpo country = CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId());
				address.append("\n").append(country.getName());
			}
			if (address.length() > 1) {
				response.put("remitAddress", address.toString());
			}
		}

		return response;
	}

	/**
	 * Copies an order as a new estimate with a fresh number, together with its lines, their MO
	 * items and kit links. With soItemTypeId set to credit return, the listed line types get
	 * negated prices and sales become credits. With drop ship, sale, drop-ship and credit lines
	 * become drop-ship lines with positive prices. Requires SO auto-numbering.
	 */
	@FbTransactional
	public String cloneSo(int soId, int soItemTypeId) {
		if (!SystemPropertyConst.SO_AUTO_NUMBER_ENABLED.getBoolean()) {
			throw new ExceptionMainFree("Sales Order Auto-number must be turned on for Duplicate to work.");
		}

		SalesOrderFpo oldSoFpo = getSoRepository().findById(soId);
		// The copy starts with ID -1 so the save creates a new row.
		SalesOrderFpo newSoFpo = oldSoFpo.clone();
		newSoFpo.setId(-1);
		newSoFpo.setStatusId(SOStatusConst.ESTIMATE.getId());
		newSoFpo.setDateCreated(new Date());
		newSoFpo.setCreatedByUserId(getEveModule().getUserID());
		newSoFpo.setDateIssued(null);
		newSoFpo.setDateCompleted(null);
		newSoFpo.setDateFirstShip(new Date());
		newSoFpo.setDateRevision(new Date());
		newSoFpo.setCustomerPO("");
		newSoFpo.setVendorPO("");
		newSoFpo.setRevisionNum(0);
		newSoFpo.setCost(Money.ZERO);
		newSoFpo.setTypeId(SOTypeConst.STANDARD.getId());

		//Replace the QuickBooks or Avalara tax rate with tax rate 1
		TaxRateSearch qboTaxRate = QboTaxUtil.getOrderTaxRate();
		// An order that used one of the two integration tax rates looked up here gets tax rate 1
		// instead.
		if (qboTaxRate != null && newSoFpo.getTaxRateId() == qboTaxRate.getId()) {
			newSoFpo.setTaxRateId(1);
		} else {
			TaxRateSearch avalaraTaxRate = CacheListType.TAX.getByProperty("AVATAX", TaxRateSearch::getName);
			if (avalaraTaxRate != null && newSoFpo.getTaxRateId() == avalaraTaxRate.getId()) {
				newSoFpo.setTaxRateId(1);
			}
		}

		// The SO_DUP_RULE property chooses the salesperson: the original one, the current user, or
		// the customer's default salesperson with the original as fallback. Any other rule fails.
		SoDuplicationRulesConst duplicationRule = SoDuplicationRulesConst.getConst(SystemPropertyConst.SO_DUP_RULE.getInt());
		switch (duplicationRule) {
			case SO_SALESPERSON :
				newSoFpo.setUsername(oldSoFpo.getUsername());
				newSoFpo.setSalesman(oldSoFpo.getSalesman());
				newSoFpo.setSalesmanId(oldSoFpo.getSalesmanId());
				newSoFpo.setSalesmanInitials(oldSoFpo.getSalesmanInitials());
				break;
			case USER_AS_SALESPERSON :
				SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
				newSoFpo.setUsername(sysUserFpo.getUserName());
				newSoFpo.setSalesman(sysUserFpo.getUserName());
				newSoFpo.setSalesmanId(sysUserFpo.getId());
				newSoFpo.setSalesmanInitials(sysUserFpo.getInitials());
				break;
			case CUSTOMER_SALESPERSON :
				CustomerFpo customerFpo = getCustomerRepository().findById(oldSoFpo.getCustomerId());
				sysUserFpo = CacheListType.USER.getFbData(customerFpo.getDefaultSalesmanId());
				if (sysUserFpo == null) {
					newSoFpo.setUsername(oldSoFpo.getUsername());
					newSoFpo.setSalesman(oldSoFpo.getSalesman());
					newSoFpo.setSalesmanId(oldSoFpo.getSalesmanId());
					newSoFpo.setSalesmanInitials(oldSoFpo.getSalesmanInitials());
				} else {
					newSoFpo.setUsername(sysUserFpo.getUserName());
					newSoFpo.setSalesman(sysUserFpo.getUserName());
					newSoFpo.setSalesmanId(sysUserFpo.getId());
					newSoFpo.setSalesmanInitials(sysUserFpo.getInitials());
				}
				break;
			default :
				String msg = "Unknown Duplication Rule: " + duplicationRule.getId();
				FBLogger.error(msg);
				throw new ExceptionMainFree(msg);
		}


		// Each call consumes the next auto number, and null means auto-numbering gives no number.
		String soNumber = getSoNumber();
		if (soNumber == null) {
			throw new ExceptionMainFree("Sales Order Auto-number must be turned on for Duplicate to work.");
		}
		newSoFpo.setNum(soNumber);

		// The header is saved first so the copied lines get its ID.
		newSoFpo = saveAndFireEvent(newSoFpo);

		// Totals are rebuilt from the copied lines, and subtotal lines do not count.
		Money orderTotalPrice = Money.ZERO;
		Money orderSubTotal = Money.ZERO;
		Money orderTaxTotal = Money.ZERO;
		for (SalesOrderItemFpo soItemFpo : getSoItemRepository().findAllBySOId(soId)) {
			SalesOrderItemFpo newItemFpo = soItemFpo.clone();
			newItemFpo.setId(-1);
			newItemFpo.setStatusId(SOItemStatusConst.ENTERED.getId());
			newItemFpo.setSoId(newSoFpo.getId());

			if (newItemFpo.getTypeId() == SOItemTypeConst.ASSOC_PRICE.getId()) {
				newItemFpo.setPriceLocked(false);
			}

			// The copy takes the original ordered quantity, so a closed-short line is copied at
			// its full ordered amount, with nothing fulfilled or picked.
			newItemFpo.setQtyToFulfill(soItemFpo.getQtyOrdered());
			newItemFpo.setQtyFulfilled(Quantity.ZERO);
			newItemFpo.setQtyPicked(Quantity.ZERO);
			newItemFpo.setDateLastFulfillment(null);
			newItemFpo.setDateScheduledFulfillment(new Date());
			newItemFpo.setRevLevel(null);

			// If the new order is a credit/return, we handle the item types and
			// their costs/prices differently.
			if (soItemTypeId == SOItemTypeConst.CREDIT_RETURN.getId() && //IS CREDIT RETURN
					(newItemFpo.getTypeId() == SOItemTypeConst.SALE.getId()
							|| newItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()
							|| newItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()
							|| newItemFpo.getTypeId() == SOItemTypeConst.KIT.getId()
							//Account Types are included so that the original items type gets changed from
							//Sales to Credit/Return
							|| newItemFpo.getTypeId() == SOItemTypeConst.MISC_SALE.getId()
							|| newItemFpo.getTypeId() == SOItemTypeConst.MISC_CREDIT.getId()
							|| newItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
							|| newItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()
							|| newItemFpo.getTypeId() == SOItemTypeConst.SHIPPING.getId())) {
				// Prices and the adjustment are negated; the cost is negated only when the part
				// type allows editing cost for the target type.
				newItemFpo.setUnitPrice(newItemFpo.getUnitPrice().negate());
				newItemFpo.setAdjustAmount(newItemFpo.getAdjustAmount().negate());
				newItemFpo.setTotalPrice(newItemFpo.getTotalPrice().negate());
				if (newItemFpo.getProductId() > 0) {
					final Part part = logicProduct.getProduct(newItemFpo.getProductId()).getPart();
					if (part != null && SOItem.ableToEditCost(soItemTypeId, part.getTypeID())) {
						newItemFpo.setTotalCost(newItemFpo.getTotalCost().negate());
					}
				}

				// Misc sales and misc credits swap, credit returns become sales, and sale and
				// drop-ship lines become credit returns; kit, discount, tax and shipping lines
				// keep their type.
				if (newItemFpo.getTypeId() == SOItemTypeConst.MISC_SALE.getId()) {
					newItemFpo.setTypeId(SOItemTypeConst.MISC_CREDIT.getId());
				} else if (newItemFpo.getTypeId() == SOItemTypeConst.MISC_CREDIT.getId()){
					newItemFpo.setTypeId(SOItemTypeConst.MISC_SALE.getId());
				}else if (newItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()) {
					newItemFpo.setTypeId(SOItemTypeConst.SALE.getId());
				} else if (newItemFpo.getTypeId() == SOItemTypeConst.SALE.getId() || newItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {// And the original item is a sales Item Type
					newItemFpo.setTypeId(SOItemTypeConst.CREDIT_RETURN.getId());
				}
			} else if (soItemTypeId == SOItemTypeConst.DROP_SHIP.getId()) {
				// Prices become positive and the line takes the drop-ship type.
				if (newItemFpo.getTypeId() == SOItemTypeConst.SALE.getId()
						|| newItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()
						|| newItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()) {
					newItemFpo.setUnitPrice(newItemFpo.getUnitPrice().abs());
					newItemFpo.setAdjustAmount(newItemFpo.getAdjustAmount().abs());
					newItemFpo.setTotalPrice(newItemFpo.getTotalPrice().abs());
					if (newItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()) {
						if (newItemFpo.getProductId() > 0) {
							final Part part = logicProduct.getProduct(newItemFpo.getProductId()).getPart();
							if (part != null && SOItem.ableToEditCost(soItemTypeId, part.getTypeID())) {
								newItemFpo.setTotalCost(newItemFpo.getTotalCost().negate());
							}
						}
					}
					newItemFpo.setTypeId(soItemTypeId);
				}
			}

			// A zero quantity becomes 1.
			if (newItemFpo.getQtyToFulfill().equals(Quantity.ZERO)) {
				newItemFpo.setQtyToFulfill(Quantity.ONE);
			}

			if (soItemFpo.getProductId() > 0) {
				ProductFpo productFpo = getProductRepository().findById(soItemFpo.getProductId());
				if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean()) {
					newItemFpo.setMarkupCost(logicProduct.getMarkupCost(productFpo));
				}

				// inventory items don't keep their cost on the cloned line
				PartSearchImpl partSearch = CacheListType.PART.getFbData(productFpo.getPartId());
				// Inventory parts carry no cost on the copy.
				if (partSearch != null && partSearch.getTypeID() == PartTypeConst.INVENTORY.getId()) {
					newItemFpo.setTotalCost(Money.ZERO);
				}
			}

			if (newItemFpo.getTypeId() != SOItemTypeConst.SUBTOTAL.getId()) {
				orderTotalPrice = orderTotalPrice.add(newItemFpo.getTotalPrice());
				// The tax total adds each line's total price times its tax rate.
				orderTaxTotal = orderTaxTotal.add(newItemFpo.getTotalPrice().multiply(newItemFpo.getTaxRate()));
				orderSubTotal = orderSubTotal.add(newItemFpo.getTotalPrice());
			}

			newItemFpo = getSoItemRepository().save(newItemFpo);

			//Do not clone MO related to Drop Ship Items
			if(soItemTypeId != SOItemTypeConst.DROP_SHIP.getId()){
				//Clone MO related to the SO item
				List<ManufactureOrderItemFpo> moList = getManufactureOrderItemRepository().findAllBySoItemId(soItemFpo.getId());
				// Maps original MO item IDs to their copies, so parent links can be redirected
				// once all copies exist.
				Map<Integer, Integer> oldItemToNewItemMap = new HashMap<>();
				List<ManufactureOrderItemFpo> newMOItems = new ArrayList<>();
				for (ManufactureOrderItemFpo moItemFpo: moList) {
					ManufactureOrderItemFpo newMoItemFpo = saveCloneMoItem(moItemFpo, newItemFpo.getId());
					oldItemToNewItemMap.put(moItemFpo.getId(), newMoItemFpo.getId());
					newMOItems.add(newMoItemFpo);
				}
				//If any cloned MO item has a parent id, point it at the cloned parent and save it again
				for (ManufactureOrderItemFpo newMoItemFpo: newMOItems) {
					// The copy is reread, and a parent ID that points to an original copied here
					// is replaced by the copy's ID.
					newMoItemFpo = getManufactureOrderItemRepository().findById(newMoItemFpo.getId());//reload the saved FPO
					if (newMoItemFpo.getParentId() > 0) {
						Integer newParentId = oldItemToNewItemMap.get(newMoItemFpo.getParentId());
						if (newParentId != null && newParentId > 0) {
							newMoItemFpo.setParentId(newParentId);
							getManufactureOrderItemRepository().save(newMoItemFpo);
						}
					}
				}
			}

			//Clone the Kit Child to Parent Link (link type 30)
			List<ObjectToObjectFpo> kitLinkList = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemFpo.getId(), 30);
			HashMap<Integer, SalesOrderItemFpo> parentMap = new HashMap<Integer, SalesOrderItemFpo>();
			for (ObjectToObjectFpo kitLink : kitLinkList) {
				// The original parent line is loaded once per parent ID.
				SalesOrderItemFpo salesOrderItemFpo = parentMap.computeIfAbsent(kitLink.getRecordId2(), getSoItemRepository()::findById);
				ObjectToObjectFpo newKitLink = new ObjectToObjectFpo();
				newKitLink.setTableId1(RecordTypeConst.SO_ITEM.getId());
				newKitLink.setRecordId1(newItemFpo.getId());
				newKitLink.setTableId2(RecordTypeConst.SO_ITEM.getId());
				// The new parent is found by the original parent's line number in the new order,
				// so it must be a line copied earlier in this loop.
				SalesOrderItemFpo newParentFpo = getSoItemRepository().findBySOIdAndLineNum(newSoFpo.getId(), salesOrderItemFpo.getSoLineItem());
				newKitLink.setRecordId2(newParentFpo.getId());
				newKitLink.setTypeId(30);
				getObjectToObjectRepository().save(newKitLink);
			}
		}
		// The header total adds the tax total to the line total.
		newSoFpo.setTotalPrice(orderTotalPrice.add(orderTaxTotal));
		newSoFpo.setSubTotal(orderSubTotal);
		newSoFpo.setTotalTax(orderTaxTotal);
		newSoFpo = saveAndFireEvent(newSoFpo);
		return newSoFpo.getNum();
	}

	/**
	 * Increments and returns the SO auto-number property.
	 */
	private String getSoNumber() {
		return logicSysProperties.getIncProperty(SystemPropertyConst.SO_AUTO_NUMBER.getName());
	}

	/**
	 * @param moItem MO Item that is cloned and saved; the clone keeps its relationships such as the parent.
	 * @param soItemId SO Item assigned to the cloned MO Item.
	 * @return the cloned/saved MO Item.
	 */
	private ManufactureOrderItemFpo saveCloneMoItem(ManufactureOrderItemFpo moItem, int soItemId) {
		// Starts from default values and copies the BOM, schedule, description, part, quantity,
		// cost, type and UOM; the status is ENTERED and nothing is fulfilled.
		ManufactureOrderItemFpo newItem = new ManufactureOrderItemFpo();
		newItem.setDefaultValues();
		newItem.setBomId(moItem.getBomId());
		newItem.setBomItemId(moItem.getBomItemId());
		newItem.setDateScheduled(moItem.getDateScheduled());
		newItem.setDateScheduledToStart(moItem.getDateScheduledToStart());
		newItem.setDescription(moItem.getDescription());
		newItem.setInstructionNote(moItem.getInstructionNote());
		newItem.setPriorityId(moItem.getPriorityId());
		newItem.setOneTimeItem(moItem.isOneTimeItem());
		newItem.setPartId(moItem.getPartId());
		// The parent ID still points to the original's parent until cloneSo redirects it.
		newItem.setParentId(moItem.getParentId());
		newItem.setPriceAdjustment(moItem.getPriceAdjustment());
		newItem.setQtyFulfilled(Quantity.ZERO);
		newItem.setQtyToFulfill(moItem.getQtyToFulfill());
		newItem.setSortIdInstruct(moItem.getSortIdInstruct());
		newItem.setStage(moItem.isStage());
		newItem.setStageLevel(moItem.getStageLevel());
		newItem.setStatusId(MOItemStatusConst.ENTERED.getId());
		newItem.setTotalCost(moItem.getTotalCost());
		newItem.setTypeId(moItem.getTypeId());
		newItem.setUomId(moItem.getUomId());
		newItem = getManufactureOrderItemRepository().save(newItem);
		// The copy is linked to the given SO line right after it is saved.
		linkMoItemToSoItem(newItem.getId(), soItemId);
		return newItem;
	}

	/**
	 * Links a manufacture order item to a sales order item. Existing links of the MO item are
	 * pointed at soItemId, since a new SO item only gets its id when saved; an MO item without a
	 * link gets a new one.
	 */
	private void linkMoItemToSoItem(int moItemId, int soItemId) {
		List<SoItemToMoItemFpo> links = getSoItemToMoItemRepository().findAllByMoItemId(moItemId);
		if (links.isEmpty()) {
			SoItemToMoItemFpo link = new SoItemToMoItemFpo();
			link.setMoItemId(moItemId);
			link.setSoItemId(soItemId);
			getSoItemToMoItemRepository().save(link);
		} else {
			for (SoItemToMoItemFpo link : links) {
				link.setSoItemId(soItemId);
				getSoItemToMoItemRepository().save(link);
			}
		}
	}

	/**
	 * Cancels an order. It refuses when the stored status differs or a fulfilled line sells a
	 * service part. For each line it removes drop-ship PO lines, voids committed picks after
	 * voiding packed shipments, deletes pick items and entered receipts, unlinks MO items and
	 * marks the line CANCELLED. Finally empty picks are deleted, the header is saved as CANCELLED
	 * with the current user's name, and the reloaded order is returned.
	 */
	@FbTransactional
	public SO cancelSo(final SO so) throws FBException {
		SalesOrderFpo soFpo = so.getSoFpo();
		final SalesOrderFpo original = getSoRepository().findById(soFpo.getId());

		if (original.getStatusId() != soFpo.getStatusId()) {
			throw new FBException("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}

		// pickIdSet gathers every pick touched, for the empty-pick clean-up; voidedPickIdSet makes
		// sure each committed pick is voided only once.
		final Set<Integer> pickIdSet = new HashSet<>();
		final Set<Integer> voidedPickIdSet = new HashSet<>();

		final List<SalesOrderItemFpo> soItemFpoList = getSoItemRepository().findAllBySOId(soFpo.getId());
		
		for (SalesOrderItemFpo soItemFpo : soItemFpoList) {
			final int productId = soItemFpo.getProductId();
			if (productId > 0 && soItemFpo.getStatusId() == SOItemStatusConst.FULFILLED.getId()) {
				if (logicProduct.getProduct(productId).getPart().getType() == PartTypeConst.SERVICE) {
					throw new FBException("Cannot cancel an order with a fulfilled service type item.");
				}
			}

			//deleting the drop-ship PO items
			if (soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
				deleteDropShip(soItemFpo.getId());
				soFpo.setVendorPO("");
			}
			
			// voiding picks
			final List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllBySoItemId(soItemFpo.getId());
			for (PickItemFpo pickItemFpo : pickItemFpoList) {
				if (pickItemFpo.getStatusId() >= PickItemStatusConst.COMMITTED.getId()) {
					if (voidedPickIdSet.add(pickItemFpo.getPickId())) {
						try {
							// check if there are shipping records that need to be voided first.
							final List<ShipFpo> shipFpoList = getShipRepository().findByOrderId(soFpo.getId(), OrderTypeConst.SO.getId());
							for (ShipFpo shipFpo : shipFpoList) {								
								if (shipFpo.getStatusId() == ShipStatusConst.PACKED.getId()) {
									logicShipping.voidShipment(shipFpo);
								} else if (shipFpo.getStatusId() == ShipStatusConst.SHIPPED.getId()) {

									throw new FBException("Cannot cancel this sales order. One or more items have already been shipped.");
								}
							}
							
							final PickFpo pickFpo = getPickRepository().findById(pickItemFpo.getPickId());
							logicPick.voidPick(pickFpo);
						} catch (FBException | FbiException e) {
							// Both exception types come back as FBException with the original
							// message.
							throw new FBException(e.getMessage(), e);
						}
					}
				}
				pickIdSet.add(pickItemFpo.getPickId());
				getPickItemRepository().delete(pickItemFpo);
			}

			final List<ReceiptFpo> receiptFpoList = getReceiptRepository()
					                                        .findAllByOrderId(soItemFpo.getSoId(), OrderTypeConst.SO.getId());
			for (ReceiptFpo receiptFpo : receiptFpoList) {
				final List<ReceiptItemFpo> rcvItemFpos = getReceiptItemRepository().findAllByReceiptId(receiptFpo.getId());
				for (ReceiptItemFpo receiptItemFpo : rcvItemFpos) {
					// A receipt item beyond ENTERED stops the cancel; entered items and their
					// receipt are deleted.
					if (receiptItemFpo.getStatusId() > ReceiptItemStatusConst.ENTERED.getId()) {
						throw new FBException("Cannot cancel this sales order. An associated receipt item is received or reconciled.");
					}
					getReceiptItemRepository().delete(receiptItemFpo);
				}
				getReceiptRepository().delete(receiptFpo);
			}

			removeMoLink(soItemFpo.getId());

			// The line is reread so the status is written on the stored row left by the steps
			// above.
			soItemFpo = getSoItemRepository().findById(soItemFpo.getId());
			setSoItemStatus(soItemFpo, SOItemStatusConst.CANCELLED);
		}

		//delete batched picking with no items
		for (Integer pickId : pickIdSet) {
			final PickFpo pickFpo = getPickRepository().findById(pickId);
			logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.SO.getId(), soFpo.getId());
		}

		// The header is reread for the same reason before CANCELLED is set.
		soFpo = getSoRepository().findById(soFpo.getId());
		soFpo.setStatusId(SOStatusConst.CANCELLED.getId());
		final SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
		soFpo.setUsername(sysUserFpo.getUserName());
		so.setSoFpo(saveAndFireEvent(soFpo));

		final ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(soFpo.getId(), OrderTypeConst.SO.getId());
		logicReceiving.removeEnteredItems(null, false, receiptFpo);

		return loadSO(soFpo.getId(), getEveModule());
	}

	/**
	 * Voids an order. Unlike cancelSo, any committed or finished pick item refuses the void
	 * instead of voiding the pick. Drop-ship PO lines, pick items, entered receipts and MO links
	 * are removed, and each line becomes VOID.
	 */
	@FbTransactional
	public SO voidSo(final SO so) throws FBException {
		SalesOrderFpo soFpo = so.getSoFpo();
		final SalesOrderFpo original = getSoRepository().findById(soFpo.getId());

		if (original.getStatusId() != soFpo.getStatusId()) {
			throw new FBException("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}

		// VOID is set on the submitted header, which is saved after the lines are processed.
		soFpo.setStatusId(SOStatusConst.VOID.getId());
		final SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
		soFpo.setUsername(sysUserFpo.getUserName());

		final Set<Integer> pickIdSet = new HashSet<>();
		final List<SalesOrderItemFpo> soItemFpoList = getSoItemRepository().findAllBySOId(soFpo.getId());
		for (SalesOrderItemFpo soItemFpo : soItemFpoList) {
			//deleting the drop-ship PO items
			if (soItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()) {
				deleteDropShip(soItemFpo.getId());
				soFpo.setVendorPO("");
			}
			// voiding picks
			final List<PickItemFpo> pickItemFpoList = new ArrayList<>(getPickItemRepository().findAllBySoItemId(soItemFpo.getId()));
			for (PickItemFpo pickItemFpo : pickItemFpoList) {
				if (pickItemFpo.getStatusId() >= PickItemStatusConst.COMMITTED.getId()) {
					throw new FBException("Cannot void this sales order. An associated pick item is committed or finished.");
				}
				pickIdSet.add(pickItemFpo.getPickId());

				getPickItemRepository().delete(pickItemFpo);
			}

			final List<ReceiptFpo> receiptFpoList = getReceiptRepository()
					                                        .findAllByOrderId(soItemFpo.getSoId(), OrderTypeConst.SO.getId());
			for (ReceiptFpo receiptFpo : receiptFpoList) {
				final List<ReceiptItemFpo> rcvItemFpos = getReceiptItemRepository().findAllByReceiptId(receiptFpo.getId());
				for (ReceiptItemFpo receiptItemFpo : rcvItemFpos) {
					if (receiptItemFpo.getStatusId() > ReceiptItemStatusConst.ENTERED.getId()) {
						throw new FBException("Cannot void this sales order. An associated receipt item is received or reconciled.");
					}
					getReceiptItemRepository().delete(receiptItemFpo);
				}
				getReceiptRepository().delete(receiptFpo);
			}

			//Delete the mo item link and delete empty mo
			removeMoLink(soItemFpo.getId());

			setSoItemStatus(soItemFpo, SOItemStatusConst.VOID);

		}

		//delete batched picking with no items
		for (Integer pickId : pickIdSet) {
			final PickFpo pickFpo = getPickRepository().findById(pickId);
			logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.SO.getId(), soFpo.getId());
		}

		so.setSoFpo(saveAndFireEvent(soFpo));

		final ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(soFpo.getId(), OrderTypeConst.SO.getId());
		logicReceiving.removeEnteredItems(null, false, receiptFpo);

		return loadSO(soFpo.getId(), getEveModule());
	}

	/**
	 * Open dependents are entered or packed shipments, or committed pick items that are not
	 * build-to-order.
	 */
	private boolean isDependentRecordsExists(final SO so) {
		return getShipRepository().existsByOrderIdAndTypeAndStatus(so.getSoFpo().getId(), OrderTypeConst.SO,
				ShipStatusConst.ENTERED, ShipStatusConst.PACKED) || getPickItemRepository()
				                                                                        .existsByOrderIdAndOrderTypeIdAndStatusAndNotBto(
						                                                                        so.getSoFpo().getId(), OrderTypeConst.SO,
						                                                                        PickItemStatusConst.COMMITTED);
	}

	// Close a short - A short close sets the quantity to fulfill to the quantity
	// fulfilled amount.
	@FbTransactional
	public SO closeShortSo(final SO so, final List<Integer> itemIdsToCloseShort) throws FBException {
		// An empty itemIdsToCloseShort closes every line; otherwise only the listed lines are
		// closed. The stored status must match, and open shipments or committed picks stop the
		// call.
		final SalesOrderFpo original = getSoRepository().findById(so.getSoFpo().getId());

		if (original.getStatusId() != so.getSoFpo().getStatusId()) {
			throw new FBException("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		} else if (isDependentRecordsExists(so)) {
			throw new FBException("The associated shipments, picks and/or work orders must " +
					                      "be voided first. Any associated manufacture orders must also be unlinked " +
					                      "before the sales order can be closed short or voided.");
		}

		final List<SOItem> soItems = so.getSoItems();
		for (SOItem soItem : soItems) {
			// if we were provided a list of items to close short, check this one
			if (!Util.isEmpty(itemIdsToCloseShort)
					    && !itemIdsToCloseShort.contains(soItem.getSalesOrderItemFpo().getId())) {
				// Lines not in a non-empty ID list are skipped.
				continue;
			}

			// Fulfilled and closed-short lines are skipped. Building lines fail with code 53 and
			// picked lines with 51. Picking lines fail with 50 unless all their pick items are
			// build-to-order, in which case those items are uncommitted and set to SHORT.
			switch (soItem.getStatus()) {
				case FULFILLED:
				case CLOSED_SHORT:
					// the user submitted an item to close short that we shouldn't.  Ignore it
					continue;

				case AWAITING_BUILD:
				case BUILDING:
					throw new FBException("Error Code: 53");

				case PICKING:
					final List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());

					for (PickItemFpo pickItem : pickItemFpoList) {
						if (pickItem.getTypeId() == PickItemTypeConst.BTO.getId()) {
							logicInventory.uncommitInventory(pickItem.getTagId(), pickItem.getQty(), pickItem.getUomId(), RecordTypeConst.PICK_ITEM, pickItem.getId());

							pickItem.setStatusId(PickItemStatusConst.SHORT.getId());
							getPickItemRepository().save(pickItem);
						} else {
							throw new FBException("Error Code: 50");
						}
					}

					break;

				case PICKED:
					throw new FBException("Error Code: 51");

			}

			// if this is a line that's a discount line, set the fulfilled quantity and totalPrice to zero before the close-short
			if ((soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT || soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE)
					&& soItem.getStatus() != SOItemStatusConst.FULFILLED) {
				// Open discount lines drop to zero quantity and price.
				soItem.setQtyToFulfill(Quantity.ZERO);
				soItem.getSalesOrderItemFpo().setQtyFulfilled(Quantity.ZERO);
				soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
			}

			soItem.getSalesOrderItemFpo().setDateLastFulfillment(new java.util.Date());
			soItem.setStatus(SOItemStatusConst.CLOSED_SHORT);

			// Unfinished pick items of the line are deleted; when a pick has at most one
			// unfulfilled item left, the pick is marked FINISHED first.
			final List<PickItemFpo> pickItems = getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
			for (PickItemFpo pickItemFpo : pickItems) {
				if (pickItemFpo.getStatusId() != PickItemStatusConst.FINISHED.getId()) {
					final List<PickItemFpo> otherItems = getPickItemRepository().findAllNoneFulfilledByPickId(pickItemFpo.getPickId());
					if (otherItems.size() <= 1) {
						final PickFpo pickFpo = getPickRepository().findById(pickItemFpo.getPickId());
						pickFpo.setDateFinished(Calendar.getInstance().getTime());
						pickFpo.setStatusId(PickStatusConst.FINISHED.getId());
						logicPick.saveAndFireEvent(pickFpo);
					}
					getPickItemRepository().delete(pickItemFpo);
				}
			}

			//if this is a drop ship line, we'll need to remove the PO#
			if (soItem.getType() == SOItemTypeConst.DROP_SHIP) {
				so.removePoNums(deleteDropShip(soItem.getSalesOrderItemFpo().getId()));
			}

			// Copying through the storage string gives a separate Quantity, so setting the
			// quantity to fulfill cannot change the ordered value kept below.
			final Quantity originalQuantity = new Quantity(soItem.getQuantity().toStringStorageValue());

			// set the quantity to fulfill to the quantity fulfilled
			// and keep the original quantity as the ordered quantity.
			soItem.setQtyToFulfill(soItem.getSalesOrderItemFpo().getQtyFulfilled());
			// Example: 10 ordered with 6 fulfilled becomes 6 to fulfill, while 10 stays as the
			// ordered quantity.
			soItem.getSalesOrderItemFpo().setQtyOrdered(originalQuantity);

			soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
		}

		// True when every line is fulfilled or closed short.
		final boolean changeOrderStatus = shouldOrderStatusIdChange(so.getSoItems());

		// If no items were given or all of the items are fulfilled or closed short, set the order status to CLOSED_SHORT
		if (Util.isEmpty(itemIdsToCloseShort) || changeOrderStatus) {
			so.getSoFpo().setStatusId(SOStatusConst.CLOSED_SHORT.getId());
		}

		so.getSoFpo().setDateCompleted(new java.util.Date());

		// update the current tax based on the new price
		// and store it on the SO.
		so.getSoFpo().setTotalTax(so.calcTotalTax());
		// Tax is recalculated on the closed quantities before the header save.
		so.setMcTotalTax();
		so.setSoFpo(saveAndFireEvent(so.getSoFpo()));

		// The order is reloaded, its tax recalculated again, and it is then saved through updateSo
		// without issuing, which also refreshes picks and status.
		final SO newSo = loadSO(so.getSoFpo().getId(), getEveModule());

		// force the totalPrice field in the so object to be updated
		newSo.getTotalPrice();

		//  update the current tax based on changed pricing

		newSo.getSoFpo().setTotalTax(newSo.calcTotalTax());
		newSo.setMcTotalTax();

		updateSo(newSo, false, false, true);

		// clean up unused picks
		logicPick.cleanUpPicks();

		// Entered receipt items of the closed lines are removed.
		final ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
		logicReceiving.removeEnteredItems(itemIdsToCloseShort, changeOrderStatus, receiptFpo);
		
		return loadSO(so.getSoFpo().getId(), getEveModule());
	}

	/**
	 * Returns true when every line is FULFILLED or CLOSED_SHORT; a null or empty list also gives
	 * true.
	 */
	protected boolean shouldOrderStatusIdChange(List<SOItem> soItemList) {
		if (soItemList != null) {
			for (final SOItem soItem : soItemList) {
				if (soItem.getSalesOrderItemFpo().getStatusId() != SOItemStatusConst.FULFILLED.getId()
						    && soItem.getSalesOrderItemFpo().getStatusId() != SOItemStatusConst.CLOSED_SHORT.getId()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Detaches the line's MO items from their MOs. Work orders past ENTERED block the call and
	 * entered ones are deleted. Each MO item gets MO ID 0, and MOs left without items are deleted.
	 */
	private void removeMoLink(final int soItemId) throws FBException {
		final Set<Integer> moIdSet = new TreeSet<>();
		final List<ManufactureOrderItemFpo> moItemFpoList = getManufactureOrderItemRepository().findAllBySoItemId(soItemId);
		for (ManufactureOrderItemFpo moItemFpo : moItemFpoList) {
			final List<WorkOrderFpo> woFpoList = getWorkOrderRepository().findAllByMoItemId(moItemFpo.getId());
			for (WorkOrderFpo woFpo : woFpoList) {
				if (woFpo.getStatusId() > WOStatusConst.ENTERED.getId()) {
					throw new FBException("Cannot unissue this sales order.  Please void the associated Work Orders first and unissue the Manufacture Order.");
				}
				logicWorkOrder.deleteWo(woFpo.getId());
			}
			moIdSet.add(moItemFpo.getMoId());
			moItemFpo.setMoId(0);
			getManufactureOrderItemRepository().save(moItemFpo);
		}

		logicManufactureOrder.deleteEmptyOrders(moIdSet);
	}

	/**
	 * Sets the status on the given row and saves it.
	 */
	private void setSoItemStatus(SalesOrderItemFpo soItemFpo, SOItemStatusConst soItemStatus) {
		soItemFpo.setStatusId(soItemStatus.getId());
		getSoItemRepository().save(soItemFpo);
	}

	/**
	 * Requires view rights on the order and access to its location group.
	 */
	@FbReadOnlyTransactional
	public SalesOrderRest getSalesOrderFpoRest(int id) throws FBException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(id, AccessRights.SO_VIEW);
		final ReferenceObjectRest locationGroupRef = validateLocationGroupAccess(soFpo.getLocationGroupId(), true);

		return buildSalesOrderRest(soFpo, locationGroupRef);
	}

	private SalesOrderRest buildSalesOrderRest(SalesOrderFpo soFpo, ReferenceObjectRest locationGroupRef) {
		final SO so = loadSO(soFpo, getEveModule());

		return buildSalesOrderRest(so, locationGroupRef);
	}

	/**
	 * Each line is paired with its kit parent link; custom fields are emptied for users without
	 * the custom field tab right.
	 */
	private SalesOrderRest buildSalesOrderRest(SO so, ReferenceObjectRest locationGroupRef) {
		final List<Pair<SalesOrderItemFpo, Integer>> soItemFpoList = so.getSoItems().stream()
				                                                             .map(soItem -> Pair.of(soItem.getSalesOrderItemFpo(), soItem.getKitParentLink()))
				                                                             .collect(Collectors.toList());

		final SalesOrderRest soRest = new SalesOrderRest(so.getSoFpo(), soItemFpoList, locationGroupRef,
				so.getTotalPrice(), so.getTotalCurrencyPrice(), so.getCurrencyTotalTax());
		if (!hasAccess(AccessRights.SO_VIEW_CUSTOM_FIELD_TAB)) {
			soRest.setCustomFieldList(new ArrayList<>());
		}
		return soRest;
	}

	/**
	 * REST delete: only estimate, expired and historical orders can be deleted.
	 */
	@FbTransactional
	public void deleteSoRest(int soId) throws FBException {
		final SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_DELETE);
		validateLocationGroupAccess(soFpo.getLocationGroupId());

		final SOStatusConst status = SOStatusConst.getConstant(soFpo.getStatusId());
		switch (status) {
			case ESTIMATE:
			case EXPIRED:
			case HISTORICAL:
				final List<SalesOrderItemFpo> soItemList = getSoItemRepository().findAllBySOId(soId);
				deleteSo(soFpo, soItemList);
			break;

			default:
				throw new FBException("Cannot delete sales order with status of " + status.getName());
		}
	}



	/**
	 * Deletes using the lines held by the SO.
	 */
	@FbTransactional
	public void deleteSo(SO so) throws FBException {
		List<SalesOrderItemFpo> soItemFpoList = so.getSoItems().stream()
				.map(SOItem::getSalesOrderItemFpo)
				.collect(Collectors.toList());

		deleteSo(so.getSoFpo(), soItemFpoList);
	}


	/**
	 * Refuses when the stored status differs or a payment exists. Otherwise it deletes each line
	 * with its dependents, cleans up picks, and deletes the memos and the header.
	 */
	private void deleteSo(SalesOrderFpo soFpo, List<SalesOrderItemFpo> soItemFpoList) throws FBException {
		SalesOrderFpo originalSoFpo = this.getSoRepository().findById(soFpo.getId());

		if (originalSoFpo.getStatusId() != soFpo.getStatusId()) {
			throw new FBException("The status of this SO has changed.  Please reload SO " + originalSoFpo.getNum() + ".");
		}

		List<PosTransactionFpo> payments = this.getPOSTransactionRepository().findAllBySOId(soFpo.getId());
		if (!Util.isEmpty(payments)) {
			throw new FBException("This sales order cannot be deleted because it has an associated payment. Try deleting the payment first or void the order.");
		}

		for(SalesOrderItemFpo soItemFpo :  soItemFpoList) {
			this.deleteSoItem(soItemFpo);
		}

		this.logicPick.cleanUpPicks();
		this.logicMemo.deleteMemos(RecordTypeConst.SO, soFpo.getId());

		this.deleteAndFireEvent(soFpo);
	}


	@FbReadOnlyTransactional
	public List<RegisterFpo> getRegisterList() {
		return this.getRegisterRepository().getRegisterList();
	}


	/**
	 * Removes the quick list entries of a product; a Hibernate failure stops at that entry and
	 * returns false.
	 */
	@FbTransactional
	public boolean productDeleting(int productId) {

		for(QuickListItemFpo quickListItemFpoList : this.getQuickListItemRepository().findAllByProductId(productId)) {
			try {
				this.getQuickListItemRepository().delete(quickListItemFpoList);
			}
			catch (HibernateException e) {
				FBLogger.error("Caught exception while trying to delete Quick List item: " + quickListItemFpoList.getId() + " Message: " + e.getMessage(), e);
				return false;
			}
		}

		return true;
	}


	/**
	 * Returns the next value of the given number property that no order uses yet, and each try
	 * advances the property. An empty value returns null.
	 */
	@FbTransactional
	public String getNextNumber(String property) {
		String number = this.logicSysProperties.getIncProperty(property);

		if (Util.isEmpty(number)) {
			return null;
		}

		while (!this.getSoRepository().isSONumUnique(0, number)) {
			number = this.logicSysProperties.getIncProperty(property);
		}

		return number;
	}


	/**
	 * Every header save goes through here, so a module change event follows each one.
	 */
	@FbTransactional
	public SalesOrderFpo saveAndFireEvent(SalesOrderFpo soFpo) {
		soFpo = this.getSoRepository().save(soFpo);
		fireModuleChangedEvent(soFpo, Module.SO);
		return soFpo;
	}

	/**
	 * Builds the order from the REST data, saves it through saveSo, checks location group access
	 * and returns the saved order.
	 */
	@FbTransactional
	public SalesOrderRest createSalesOrderRest(SalesOrderRest soRest) throws FBException {
		SO so = this.validatorSalesOrder.createSo(soRest);
		so = this.saveSo(so);
		final ReferenceObjectRest locationGroupRef = this.validateLocationGroupAccess(so.getSoFpo().getLocationGroupId());

		return this.buildSalesOrderRest(so, locationGroupRef);
	}

	private void deleteAndFireEvent(SalesOrderFpo soFpo) {
		this.getSoRepository().delete(soFpo);
		this.fireModuleChangedEvent(soFpo, Module.SO);
	}


	@FbTransactional
	public List<PosTransactionFpo> updatePosTransactions(List<PosTransactionFpo> posTransactionList) {
		for (PosTransactionFpo posTransactionFpo : posTransactionList) {
			PaymentMethodFpo paymentMethodFpo = this.logicPayment.getPaymentMethod(posTransactionFpo.getPaymentMethodId());

			// Credit card payments have their confirmation cleared; every transaction gets the
			// current user and is saved.
			if (paymentMethodFpo != null && paymentMethodFpo.isCreditCardType()) {
				posTransactionFpo.setConfirmation("");
			}

			posTransactionFpo.setUserId(this.getUserID());
			this.logicPayment.saveAndFire(posTransactionFpo);
		}
		return posTransactionList;
	}

	/**
	 * Delete a Register record
	 *
	 * @param registerId
	 */
	@FbTransactional
	public void deleteRegister(int registerId) {
		// The register is removed from the repository and from the server cache.
		this.getRegisterRepository().delete(this.getRegisterRepository().findById(registerId));

		ServerCache.removeCacheObject(CacheListType.CASH_REGISTER, registerId);
	}

	/**
	 * Update a Register record
	 *
	 * @param agrt
	 * @return
	 */
	@FbTransactional
	public RegisterFpo updateRegister(DefaultListItem agrt) {
		RegisterFpo registerFpo;
		// ID 0 creates a register. The name comes from the list item's toString and must be
		// unique, and the saved row is put into the cache.
		if (agrt.getID() == 0)
		{
			registerFpo = new RegisterFpo();
		}
		else
		{
			registerFpo = this.getRegisterRepository().findById(agrt.getID());
		}

		registerFpo.setName(agrt.toString());

		if (!this.getRegisterRepository().isRegisterNameUnique(registerFpo.getId(), registerFpo.getName())) {
			throw new ExceptionMainFree(CodeObjectConst.REGISTER, CodeErrorConst.DB_DUPLICATE, registerFpo.getName());
		}

		RegisterFpo savedRegisterFpo = this.getRegisterRepository().save(registerFpo);

		ServerCache.addCacheObject(CacheListType.CASH_REGISTER, savedRegisterFpo);
		return savedRegisterFpo;
	}

	@FbReadOnlyTransactional
	public boolean isCustomerPoNumUnique(int id, String orderNum) {
		return this.getSoRepository().isCustomerPONumUnique(id, orderNum);
	}

	/**
	 * Non-positive IDs give an empty name.
	 */
	@FbReadOnlyTransactional
	public String getRegisterName(int registerId) {
		if (registerId <= 0 )
		{
			return "";
		}

		RegisterFpo registerFpo = this.getRegisterRepository().findById(registerId);
		return registerFpo.getName();
	}

	/**
	 * Prepares an SO for an RMA. With RMA_USE_RMA_NUM, the number is "RMA " plus the RMA number,
	 * incremented until unused. Unless SO details come from defaults, the header details and
	 * location group are copied from the first RMA line linked to an existing order. Payment terms
	 * and class then come from the customer.
	 */
	@FbTransactional
	public SO setSoDetails(SO so, RMA rma) {
		boolean isDetailsFromDefault = SystemPropertyConst.RMA_SO_DETAILS_FROM_DEFAULT.getBoolean();

		if (SystemPropertyConst.RMA_USE_RMA_NUM.getBoolean()) {

			String soNum = "RMA " + rma.getNumber();
			// Example: when "RMA 1001" is taken, the next try is "RMA 1001-02", then "RMA
			// 1001-03".
			while(!this.getSoRepository().isSONumUnique(so.getSoFpo().getId(), soNum)) {
				soNum = LogicSalesOrder.incrementOrderNumber(soNum);
			}

			so.getSoFpo().setNum(soNum);
		}

		int locationGroupId = 0;
		if (!isDetailsFromDefault) {
			for (RMAItem rmaItem : rma.getRMAItemList()) {
				// link type 20: RMA item to SO item
				List<ObjectToObjectFpo> linkList = this.getObjectToObjectRepository().findByRecord1Table2AndType(RecordTypeConst.RMA_ITEM.getId(), rmaItem.getRMAItemID(), RecordTypeConst.SO_ITEM.getId(), 20);
				if (linkList.isEmpty()) {
					continue;
				}

				SalesOrderItemFpo salesOrderItemFpo = this.getSoItemRepository().findById(linkList.get(0).getRecordId2());
				SalesOrderFpo soFpo = this.getSoRepository().findById(salesOrderItemFpo.getSoId());
				if (soFpo == null) {
					continue;
				}

				// Only when PropertyUtil.isUs() holds is the original order's tax rate copied.
				if (PropertyUtil.isUs()) {
					so.setTaxRateId(soFpo.getTaxRateId());
				}

				so.setSalesmanId(soFpo.getSalesmanId());
				so.getSoFpo().setCustomerContact(soFpo.getCustomerContact());
				so.getSoFpo().setPaymentTermsId(soFpo.getPaymentTermsId());
				so.getSoFpo().setShipTermsId(soFpo.getShipTermsId());
				so.getSoFpo().setCarrierId(soFpo.getCarrierId());
				so.getSoFpo().setCarrierServiceId(soFpo.getCarrierServiceId());
				so.getSoFpo().setShipToName(soFpo.getShipToName());
				so.getSoFpo().setShipToAddress(soFpo.getShipToAddress());
				so.getSoFpo().setShipToCity(soFpo.getShipToCity());
				so.getSoFpo().setShipToStateId(soFpo.getShipToStateId());
				so.getSoFpo().setShipToCountryId(soFpo.getShipToCountryId());
				so.getSoFpo().setShipToZip(soFpo.getShipToZip());
				so.getSoFpo().setShipToResidential(soFpo.isShipToResidential());
				so.getSoFpo().setBillToName(soFpo.getBillToName());
				so.getSoFpo().setBillToAddress(soFpo.getBillToAddress());
				so.getSoFpo().setBillToCity(soFpo.getBillToCity());
				so.getSoFpo().setBillToStateId(soFpo.getBillToStateId());
				so.getSoFpo().setBillToCountryId(soFpo.getBillToCountryId());
				so.getSoFpo().setBillToZip(soFpo.getBillToZip());

				locationGroupId = soFpo.getLocationGroupId();
				break;
			}
		}

		CustomerFpo customer = this.getCustomerRepository().findById(rma.getCustomerID());
		// The customer's payment terms replace the ones copied above.
		so.getSoFpo().setPaymentTermsId(customer.getDefaultPaymentTermsId());
		so.setQbClassId(customer.getQbClassId());

		// When RMA_SO_LG equals 10, the linked order's location group wins if one was found;
		// otherwise the RMA's named group is used, with the user's default group as fallback.
		boolean locationGroupFromOrder = SystemPropertyConst.RMA_SO_LG.getInt() == 10;
		String locationGroupName = rma.getLocationGroup();
		LocationGroupFpo locationGroupFpo = null;
		if (locationGroupName != null && (!locationGroupFromOrder || locationGroupId == 0)) {
			locationGroupFpo = this.getLocationGroupRepository().findByName(locationGroupName);
		} else if (locationGroupFromOrder && locationGroupId > 0) {
			locationGroupFpo = this.getLocationGroupRepository().findById(locationGroupId);
		}

		if (locationGroupFpo == null) {
			locationGroupFpo = this.getLocationGroupRepository().findById(this.logicLocationGroup.getDefaultLocationGroupId(getUserID()));
		}

		so.getSoFpo().setLocationGroupId(locationGroupFpo.getId());

		// A customer without a class gets the location group's class when that class exists.
		if (customer.getQbClassId() == 0) {
			QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(locationGroupFpo.getQbClassId());

			if (qbClass != null) {
				so.setQbClassId(qbClass.getId());
			}
		}

		so.setPriority(PriorityConst.NORMAL);

		return so;
	}



	/**
	 * Appends or increments a two-digit suffix. Without a dash, or with non-numeric text after the
	 * last dash, the first 22 characters get "-02"; "A-7" becomes "A-08". When the prefix plus the
	 * new suffix would exceed 25 characters, the suffix overwrites the end of the number instead.
	 */
	public static String incrementOrderNumber(String orderNum) {
		Supplier<String> defaultIncrementer = () -> orderNum.substring(0, Math.min(orderNum.length(), 22)) + "-02";
		final int lastIndex = orderNum.lastIndexOf('-');

		if (lastIndex == -1) { // There is no '-' in the string
			return defaultIncrementer.get();
		}
		String endChars = orderNum.substring(lastIndex + 1);

		int endNumbers;
		try {
			endNumbers = Integer.parseInt(endChars);
		} catch (NumberFormatException ignore) {
			return defaultIncrementer.get();
		}

		String incrementedNumbers = "-%02d".formatted(endNumbers + 1);

		// The left side equals lastIndex. Example: a 25-character number ending in "-99" gets
		// "-100"; 22 plus 4 exceeds 25, so its first 21 characters plus "-100" are kept, 25 in
		// total.
		if (orderNum.length() - (orderNum.length() - lastIndex) + incrementedNumbers.length() > 25) {
			return orderNum.substring(0, orderNum.length() - incrementedNumbers.length()) + incrementedNumbers;
		}

		return orderNum.substring(0, lastIndex) + incrementedNumbers;
	}


	/**
	 * Returns one carrier and tracking number pair per tracked shipment of the line.
	 */
	@FbReadOnlyTransactional
	public ArrayList<String[]> getSoItemShipTrack(int soItemId)
	{
		ArrayList<String[]> trackNumList = new ArrayList<>();

		for (ShipmentTrackingTransformer data : this.getShipItemRepository().findShipmentWithTracking(soItemId)) {
			trackNumList.add(new String[]{data.getCarrierName(), data.getTrackingNum()});
		}

		return trackNumList;
	}


	/**
	 * A missing product or part falls back to an empty PartFpo, whose ID is then used for the
	 * quantity queries.
	 */
	@FbReadOnlyTransactional
	public Map<Object, Object> getSoItemDetails(int productId, int customerId)
	{
		Map<Object, Object> details = new HashMap<>();
		details.put("pricing manager", this.logicPricing.getPricingManager(productId, customerId));

		ProductFpo product = this.getProductRepository().findById(productId);
		details.put("Product", product);

		PartFpo part;
		if (product == null)
		{
			part = new PartFpo();
		}
		else {
			part = this.getPartRepository().findById(product.getPartId());
		}

		if (part == null)
		{
			part = new PartFpo();
		}
		details.put(KeyConst.PART, part);
		// The part's quantities over the user's location groups, as the inventory module gives them.
		details.put("QuantityOnHand", this.logicInventory.getQtyOnHand(part.getId(), this.logicLocationGroup.getUserLocationGroups()));
		details.put("QuantityAvailable", this.logicInventory.getQtyAvailable(part.getId(), this.logicLocationGroup.getUserLocationGroups()));

		return details;
	}



	/**
	 * Returns only the memo list, under KeyConst.MEMO_LIST.
	 */
	@FbReadOnlyTransactional
	public Map<Object, ArrayList> getSoDetailItems(int soId)
	{
		HashMap<Object, ArrayList> response = new HashMap<>();

		response.put(KeyConst.MEMO_LIST, (ArrayList) this.logicMemo.getMemoList(RecordTypeConst.SO, soId));
		return response;
	}


	/**
	 * Returns the order number when the order has at least one drop-ship line, otherwise null.
	 */
	@SuppressWarnings("UnusedAssignment")
	@FbReadOnlyTransactional
	public  String getSoFromCustomerSo(String soNum)
	{
		SalesOrderFpo soFpo = this.getSoRepository().findByNum(soNum);
		if (soFpo == null)
		{
			return null;
		}
		else
		{
			List<SalesOrderItemFpo> soItemList = this.getSoItemRepository().findAllBySOId(soFpo.getId());
			for (SalesOrderItemFpo soItem : soItemList) {
				SOItemTypeConst SOITypeFC = SOItemTypeConst.getConstant(soItem.getTypeId());
				if (SOITypeFC == SOItemTypeConst.DROP_SHIP) {
					return soFpo.getNum();
				}
			}

		}
		return null;
	}


	/**
	 * The link's target record is read as an SO line ID.
	 */
	@FbReadOnlyTransactional
	public SalesOrderItemFpo getRmaItem(RMAItemLink rmaItemLink) {
		return this.getSoItemRepository().findById(rmaItemLink.getToRecord());
	}


	/**
	 * Deletes one line with its dependents. Fulfilled MO items other than notes, or a finished
	 * pick item, stop the deletion. MO items, pick items, kit links, RMA links, receipt items and
	 * the row are removed in that order.
	 */
	private void deleteSoItem(SalesOrderItemFpo soItemFpo) throws FBException {
		List<ManufactureOrderItemFpo> moItemList = this.getManufactureOrderItemRepository().findAllBySoItemId(soItemFpo.getId());
		boolean includesFullfilled = moItemList.stream()
				.anyMatch(moItem -> moItem.getStatusId() == MOItemStatusConst.FULFILLED.getId()
						&& moItem.getTypeId() != BOMItemTypeConst.NOTE.getId());
		if (includesFullfilled) {
			throw new FBException("This Sales Order is currently linked to a Manufacture Order and cannot be edited unless the associated Manufacture Order is either unissued or unlinked from this Sales Order.");
		}

		// Then perform rest of deletion.
		this.logicManufactureOrder.deleteMoItems(moItemList, true);

		// Pick items are deleted as they are met, so an error on a later finished item comes after
		// earlier ones were removed.
		for (PickItemFpo pickItem : this.getPickItemRepository().findAllBySoItemId(soItemFpo.getId())) {
			if (pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId())
			{
				throw new FBException("SO Item has a Fulfilled Pick. Cannot delete.");
			}
			else
			{
				this.getPickItemRepository().delete(pickItem);
			}
		}

		// link type 30: kit links of the SO item
		for (ObjectToObjectFpo kitLink : this.getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemFpo.getId(), 30)) {
			this.getObjectToObjectRepository().delete(kitLink);
		}

		// link type 20: RMA item links to the SO item
		for (ObjectToObjectFpo rmaLink : this.getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.SO_ITEM.getId(), soItemFpo.getId(), 20)) {
			this.getObjectToObjectRepository().delete(rmaLink);
		}

		this.logicReceiving.deleteReceiptItemsByOrderItemId(soItemFpo.getSoId(), soItemFpo.getId(), OrderTypeConst.SO.getId());

		this.getSoItemRepository().delete(soItemFpo);
	}


	/**
	 * Load the SO with the given id, or an empty SO when the id is not positive
	 *
	 * @param soId
	 * @param eveModule
	 * @return
	 */
	public static SO loadSO(int soId, BaseModule eveModule) {
		// Without a module there is no repository, so null is returned.
		if (eveModule == null) {
			return null;
		}

		SalesOrderFpo soFpo;

		// A non-positive ID gives a new, unsaved header with no lines.
		if (soId > 0) {
			soFpo = eveModule.getSoRepository().findById(soId);
		}
		else {
			soFpo = new SalesOrderFpo();
		}

		return loadSO(soFpo, eveModule);
	}


	/**
	 * Builds the SO from the header. Lines come through convertFPOsToSoItems on the service
	 * instance from the module. Saved orders also get the customer name, tax exemption and
	 * customer, and every order gets its bill-to and ship-to addresses.
	 */
	public static SO loadSO(SalesOrderFpo soFpo, BaseModule eveModule) {
		SO so = new SO(eveModule, false);
		so.setSoFpo(soFpo);

		List<SalesOrderItemFpo> soItems;

		if (soFpo.getId() > 0)
		{
			soItems = eveModule.getSoItemRepository().findAllBySOId(soFpo.getId());
		}
		else {
			soItems = new ArrayList<>();
		}

		LogicSalesOrder logicSalesOrder = eveModule.getInstance(LogicSalesOrder.class);
		logicSalesOrder.convertFPOsToSoItems(so, soItems);

		if (soFpo.getId() > 0) {
			CustomerFpo customer = eveModule.getCustomerRepository().findById(soFpo.getCustomerId());
			so.setCustomerName(customer.getName());
			so.setTaxExempt(customer.isTaxExempt());
			so.setCustomerFpo(customer);
		}

		// A freshly loaded order starts with no pending deletions for saveSoItems.
		so.clearDeletedItems();

		so.loadBillToAddress();
		so.loadShipToAddress();

		return so;
	}

	/**
	 * Returns a two-line display string for a sales order item, each line cut to 20 characters.
	 *
	 * @return a String representing the SOItem.
	 */
	public static String getLineDisplayString(SOItem soItem) {
		String row1, row2;
		SalesOrderItemFpo salesOrderItemFpo = soItem.getSalesOrderItemFpo();
		// Misc lines show quantity at price, notes only their text, and subtotals, associated
		// prices, discounts, shipping and tax show their total. Other lines show product number
		// and description with quantity at price.
		switch (SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId())) {
			case MISC_SALE:
			case MISC_CREDIT:
				row1 = salesOrderItemFpo.getDescription();
				row2 = salesOrderItemFpo.getQtyToFulfill() + "@" + salesOrderItemFpo.getUnitPrice();
				break;
			case NOTE:
				row1 = salesOrderItemFpo.getDescription();
				row2 = "";
				break;
			case ASSOC_PRICE:
			case SUBTOTAL:
				row1 = salesOrderItemFpo.getDescription();
				row2 = soItem.getTotalPrice().toString();
				break;
			case DISCOUNT_AMOUNT:
			case DISCOUNT_PERCENTAGE:
			case SHIPPING:
			case TAX:
				row1 = salesOrderItemFpo.getProductNum();
				row2 = soItem.getTotalPrice().toString();
				break;
			default:
				row1 = salesOrderItemFpo.getProductNum() + " " + salesOrderItemFpo.getDescription();
				row2 = salesOrderItemFpo.getQtyToFulfill() + "@" + salesOrderItemFpo.getUnitPrice();
				break;
		}
		if (row1.length() > 20) {
			row1 = row1.substring(0, 20);
		}
		if (row2.length() > 20) {
			row2 = row2.substring(0, 20);
		}
		return row1 + "\n" + row2;
	}

	/**
	 * Returns the unit price plus the item's adjustment amount spread over the quantity to fulfill.
	 * @return unit price
	 */
	public static Money getUnitPriceWithAdjustment(SalesOrderItemFpo soItemFpo) {
		Money unitAmount = soItemFpo.getUnitPrice();
		// Example: a unit price of 5.00 with an adjustment of -2.00 over 4 units gives 4.50; a
		// zero adjustment returns the unit price unchanged.
		if (!soItemFpo.getAdjustAmount().isZero()) {
			Money unitAdjust = soItemFpo.getAdjustAmount().divide(soItemFpo.getQtyToFulfill());
			unitAmount = unitAmount.add(unitAdjust);
		}
		return unitAmount;
	}

	/**
	 * Linear search that returns null when no row has the ID.
	 */
	public static SalesOrderItemFpo findSoItemById(int soItemId, List<SalesOrderItemFpo> soItemList) {
		for (SalesOrderItemFpo soItemFpo : soItemList) {
			if (soItemFpo.getId() == soItemId) {
				return soItemFpo;
			}
		}
		return null;
	}

	/**
	 * REST issue: only estimates and expired orders can be issued, and they are saved through
	 * updateSo with issuing and pick updates on.
	 */
	@FbTransactional
	public SalesOrderRest issueSoRest(int soId) throws FBException {
		SalesOrderFpo salesOrderFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_ISSUE);
		if (SOStatusConst.ESTIMATE.getId() != salesOrderFpo.getStatusId() && SOStatusConst.EXPIRED.getId() != salesOrderFpo.getStatusId()) {
			throw new FBRestException("Can only issue a sales order with a status of estimate or expired.");
		}
		ReferenceObjectRest locationGroupRef = validateLocationGroupAccess(salesOrderFpo.getLocationGroupId());
		SO so = loadSO(salesOrderFpo, getEveModule());
		so = updateSo(so, true, false, true);
		return buildSalesOrderRest(so.getSoFpo(), locationGroupRef);
	}

	/**
	 * Returns a JSON object containing the next sales order number from the system properties,
	 * incrementing the stored auto-number property.
	 * @return JSON object with the order number
	 * @throws FBException if access is denied or auto-numbering is not enabled
	 */
	@FbTransactional
	public NextOrderNumberRest getNextSalesOrderNumberRest() throws FBException {
		validateAccess(AccessRights.SO_EDIT);
		if (!SystemPropertyConst.SO_AUTO_NUMBER_ENABLED.getBoolean()) {
			throw new FBRestException("Sales order auto-numbering is not enabled. Enable it in the Module Options or supply the order number manually when creating a sales order.");
		}
		// Each call consumes the next auto number.
		String orderNumber = logicSysProperties.getIncPropertyNotNull(SystemPropertyConst.SO_AUTO_NUMBER.getName());
		return new NextOrderNumberRest(orderNumber);
	}

	@FbTransactional
	public SalesOrderRest unissueSoRest(int soId) throws FBException {
		SalesOrderFpo salesOrderFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_ISSUE);
		ReferenceObjectRest locationGroupRef = validateLocationGroupAccess(salesOrderFpo.getLocationGroupId());
		// Reloads the order from the header and unissues it through the shared path.
		SalesOrderFpo soFpo = unissueSo(salesOrderFpo);
		return buildSalesOrderRest(soFpo, locationGroupRef);
	}

	/**
	 * Only IN_PROGRESS orders can be closed short through REST; the empty list closes all lines.
	 */
	@FbTransactional
	public SalesOrderRest closeShortSoRest(int soId) throws FBException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_CLOSE_SHORT);
		if (soFpo.getStatusId() != SOStatusConst.IN_PROGRESS.getId()) {
			throw new FBRestException("Cannot close short an order with a status of " + SOStatusConst.getConstant(soFpo.getStatusId()).getName() + ".");
		}
		ReferenceObjectRest locationGroupRefObject = validateLocationGroupAccess(soFpo.getLocationGroupId());
		SO so = loadSO(soFpo, getEveModule());
		so = closeShortSo(so, new ArrayList<>());
		return buildSalesOrderRest(so, locationGroupRefObject);
	}

	/**
	 * Checks that the line exists, belongs to the order and is ENTERED or PARTIAL before closing
	 * only that line.
	 */
	@FbTransactional
	public SalesOrderRest closeShortSoItemRest(int soId, int soItemId) throws FBException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_CLOSE_SHORT);
		if (soFpo.getStatusId() != SOStatusConst.IN_PROGRESS.getId()) {
			throw new FBRestException("Cannot close short an order with a status of " + SOStatusConst.getConstant(soFpo.getStatusId()).getName() + ".");
		}
		SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(soItemId);
		if (soItemFpo == null) {
			throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the sales order item.", "SO Item ID: " + soItemId);
		}
		if (soItemFpo.getSoId() != soFpo.getId()) {
			throw new FBRestException("This sales order item does not belong to the specified sales order.", "Sales order item ID: " + soItemFpo.getId() + ". Sales order ID: " + soFpo.getId());
		}
		if (soItemFpo.getStatusId() != SOItemStatusConst.ENTERED.getId() && soItemFpo.getStatusId() != SOItemStatusConst.PARTIAL.getId()) {
			throw new FBRestException("Cannot close short an item with a status of " + SOItemStatusConst.getConstant(soItemFpo.getStatusId()).getName() + ".");
		}
		ReferenceObjectRest locationGroupRefObject = validateLocationGroupAccess(soFpo.getLocationGroupId());
		SO so = loadSO(soFpo, getEveModule());
		so = closeShortSo(so, Collections.singletonList(soItemId));
		return buildSalesOrderRest(so, locationGroupRefObject);
	}

	/**
	 * Rows outside the user's location group list are marked read-only.
	 */
	public SearchResultsRest<SalesOrderSearchRest> getSalesOrderSearchListRest(SalesOrderSearchParamsRest params) throws FBRestException {
		validateAccess(AccessRights.SO_VIEW);
		SOSearchParams searchParams = mapRestSearchParams(params);
		Set<Integer> writableLocationGroupIdSet = new HashSet<>(logicLocationGroup.getUserLocationGroupList());

		SearchResults<SOSearch> result = getSoList(searchParams);
		List<SalesOrderSearchRest> resultList = result.getList()
				.stream()
				.map(soSearch -> {
					boolean readOnly = !writableLocationGroupIdSet.contains(soSearch.getLocationGroupId());
					return new SalesOrderSearchRest(soSearch, readOnly);
				})
				.toList();
		
		int totalCount = result.getFullCount();
		// A page number below 1 is reported as page 1.
		int currentPage = params.getPageNumber() > 0 ? params.getPageNumber() : 1;
		
		return new SearchResultsRest<>(totalCount, currentPage, params.getPageSize(), resultList);
	}

	/**
	 * Maps the REST filters onto SOSearchParams. Custom field filters need the custom field tab
	 * right, and limitToUser applies without the right to see others' orders. End dates move to
	 * the end of their day, and the print and email flags are tri-state: true, false or ignored.
	 */
	private SOSearchParams mapRestSearchParams(SalesOrderSearchParamsRest params) throws FBRestException {

		List<CustomField> customFieldList;
		List<CustomField> itemCustomFieldList;
		if (hasAccess(AccessRights.SO_VIEW_CUSTOM_FIELD_TAB)) {
			customFieldList = LogicCustomField.mapCustomFieldsRest(params.getCustomFieldList(), RecordTypeConst.SO);
			itemCustomFieldList = LogicCustomField.mapCustomFieldsRest(params.getItemCustomFieldList(), RecordTypeConst.SO_ITEM);
		} else {
			customFieldList = new ArrayList<>();
			itemCustomFieldList = new ArrayList<>();
		}

		boolean limitToUser = !hasAccess(AccessRights.SO_OTHERS_SO);
		SOSearchParams searchParams = new SOSearchParams();
		searchParams.setSoNum(params.getSoNumber());
		searchParams.setCustomerPONum(params.getCustomerPoNumber());
		searchParams.setVendorPONum(params.getVendorPoNumber());
		searchParams.setCustomerName(params.getCustomerName());
		searchParams.setAccountNumber(params.getAccountNumber());
		searchParams.setBillTo(params.getBillTo());
		searchParams.setShipTo(params.getShipTo());
		searchParams.setProductNum(params.getProductNumber());
		searchParams.setProductDesc(params.getProductDescription());
		searchParams.setProductDetails(params.getProductDetails());
		searchParams.setCustomerPartNum(params.getCustomerPartNumber());
		searchParams.setSalesman(params.getSalespersonId() == null ? "" : params.getSalespersonId().toString());
		searchParams.setLocGrp(params.getLocationGroupId() == null ? "" : params.getLocationGroupId().toString());
		searchParams.setStatus(params.getStatus());
		searchParams.setType(params.getSoType());
		searchParams.setStart(params.getStartCount());
		searchParams.setCount(params.getPageSize());
		searchParams.setCarrierId(params.getCarrierId());
		searchParams.setLimitToUser(limitToUser);
		searchParams.setDateIssuedFrom(params.getIssuedFrom());
		searchParams.setDateIssuedTo(DateUtil.getEndOfDay(params.getIssuedTo()));
		searchParams.setDateCreatedFrom(params.getCreatedFrom());
		searchParams.setDateCreatedTo(DateUtil.getEndOfDay(params.getCreatedTo()));
		searchParams.setDateLastModifiedFrom(params.getModifiedFrom());
		searchParams.setDateLastModifiedTo(DateUtil.getEndOfDay(params.getModifiedTo()));
		searchParams.setDateFirstShipFrom(params.getScheduledFrom());
		searchParams.setDateFirstShipTo(DateUtil.getEndOfDay(params.getScheduledTo()));
		searchParams.setDateCompletedFrom(params.getFulfilledFrom());
		searchParams.setDateCompletedTo(DateUtil.getEndOfDay(params.getFulfilledTo()));
		searchParams.setCustomFields(customFieldList);
		searchParams.setItemCustomFields(itemCustomFieldList);

		// Three states for this search: yes, no, ignore
		if (params.getToBePrinted() == Boolean.TRUE) {
			searchParams.setPrintYes(true);
			searchParams.setPrintNo(false);
		} else if (params.getToBePrinted() == Boolean.FALSE) {
			searchParams.setPrintYes(false);
			searchParams.setPrintNo(true);
		} else {
			searchParams.setPrintYes(false);
			searchParams.setPrintNo(false);
		}

		if (params.getToBeEmailed() == Boolean.TRUE) {
			searchParams.setEmailYes(true);
			searchParams.setEmailNo(false);
		} else if (params.getToBeEmailed() == Boolean.FALSE) {
			searchParams.setEmailYes(false);
			searchParams.setEmailNo(true);
		} else {
			searchParams.setEmailYes(false);
			searchParams.setEmailNo(false);
		}

		searchParams.setStartMoney(params.getTotalPriceFrom());
		searchParams.setEndMoney(params.getTotalPriceTo());

		searchParams.setPaidStatus(PaidStatusConst.getConst(params.getPaymentStatus()));

		return searchParams;
	}

	/**
	 * REST cancel: only estimates, issued orders and in-progress orders can be cancelled.
	 */
	@FbTransactional
	public SalesOrderRest cancelSoRest(int id) throws FBException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(id, AccessRights.SO_VOID);
		ReferenceObjectRest locationGroupRef = validateLocationGroupAccess(soFpo.getLocationGroupId());
		if (soFpo.getStatusId() != SOStatusConst.ESTIMATE.getId() && soFpo.getStatusId() != SOStatusConst.ISSUED.getId() && soFpo.getStatusId() != SOStatusConst.IN_PROGRESS.getId()) {
			throw new FBRestException("Can only cancel a sales order with a status of estimate, issued or in progress.");
		}
		SO so = loadSO(soFpo, getEveModule());
		so = cancelSo(so);
		return buildSalesOrderRest(so, locationGroupRef);
	}

	/**
	 * Requires view rights and location group access, and maps the memos to REST objects.
	 */
	@FbReadOnlyTransactional
	public List<MemoRest> getMemoListRest(int id) throws FBRestException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(id, AccessRights.SO_VIEW);
		validateLocationGroupAccess(soFpo.getLocationGroupId(), true);
		return logicMemo.getMemoList(RecordTypeConst.SO, id)
				.stream()
				.map(MemoRest::new)
				.collect(Collectors.toList());
	}

	@FbReadOnlyTransactional
	public MemoRest getMemoRest(int soId, int memoId) throws FBRestException {
		MemoFpo memoFpo = validatorSalesOrder.validateMemo(soId, memoId, false, AccessRights.SO_VIEW, true);
		return new MemoRest(memoFpo);
	}

	/**
	 * validateMemo runs with edit rights before the memo is deleted.
	 */
	@FbTransactional
	public void deleteMemoRest(int soId, int memoId) throws FBRestException {
		MemoFpo memoFpo = validatorSalesOrder.validateMemo(soId, memoId, true, AccessRights.SO_EDIT, false);
		getMemoRepository().delete(memoFpo.getId());
	}

	@FbTransactional
	public MemoRest updateMemoRest(int soId, int memoId, MemoRest memoRest) throws FBRestException {
		// A body ID, when given, must match the memo ID from the path.
		if (memoRest.getId() > 0 && memoId != memoRest.getId()) {
			throw new FBRestException("Memo ID does not match the URL.");
		}
		MemoFpo memoFpo = validatorSalesOrder.validateMemo(soId, memoId, true, AccessRights.SO_EDIT, false);
		return logicMemo.buildMemoRest(soId, RecordTypeConst.SO, memoRest, memoFpo);
	}

	@FbTransactional
	public MemoRest createMemoRest(int soId, MemoRest memoRest) throws FBRestException {
		SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_EDIT);
		validateLocationGroupAccess(soFpo.getLocationGroupId());
		// Orders at or past FULFILLED need the extra memo right.
		if (soFpo.getStatusId() >= SOStatusConst.FULFILLED.getId()) {
			validateAccess(AccessRights.SO_CAN_ALWAYS_MEMOS);
		}
		return logicMemo.buildMemoRest(soId, RecordTypeConst.SO, memoRest, new MemoFpo());
	}
}
