package com.peldatec.eve.modules.logic.sales;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.po.POItemException;
import com.peldatec.eve.modules.ImplController;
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

@Service
public class LogicSalesOrder extends ImplController {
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

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicCustomField logicCustomField;

    public void setLogicPick(LogicPick logicPick) {
       this.logicPick = logicPick;
    }

    protected void setValidatorSalesOrder(ValidatorSalesOrder validatorSalesOrder) {
       this.validatorSalesOrder = validatorSalesOrder;
    }

    /**
     * Only orders still at ESTIMATE become EXPIRED. Ids of orders at any other status are skipped
     * without error.
     */
    @FbTransactional
    public void expireSalesOrders(List<Integer> soIdList) {
       for (Integer soId : soIdList) {
          SalesOrderFpo salesOrderFpo = (SalesOrderFpo)this.getSoRepository().findById(soId);
          if (salesOrderFpo.getStatusId() == SOStatusConst.ESTIMATE.getId()) {
             salesOrderFpo.setStatusId(SOStatusConst.EXPIRED.getId());
             this.getSoRepository().save(salesOrderFpo);
          }
       }
    }

    @FbReadOnlyTransactional
    public SalesOrderFpo getSoFpo(String soNum) {
       return this.getSoRepository().findByNum(soNum);
    }

    @FbReadOnlyTransactional
    public SO getSoDetails(int soId) {
       SO so = this.getSo(soId);
       so.setEveModule(this.getEveModule());
       return so;
    }

    @FbReadOnlyTransactional
    public SearchResults<SOSearch> getSoList(SOSearchParams soSearchParams) {
       SearchResultsTransformer<SOSearch> countAndResultList = this.getSoRepository().salesOrderSearch(soSearchParams, this.getEveModule().getUserID(), this.logicLocationGroup.getUserLocationGroups(true));
       List<SOSearch> list = countAndResultList.getResultList();
       int resultCount = list.size();
       // A full page or a later page means there may be more rows than returned
       if (resultCount == soSearchParams.getCount() || soSearchParams.getStart() > 0) {
          resultCount = countAndResultList.getCount();
       }

       return new SearchResults<>(resultCount, list);
    }

    /**
     * A product whose part record is missing is priced against an empty PartFpo. With no customer
     * part, the customer part number is an empty string.
     */
    @FbReadOnlyTransactional
    public void setProductPricing(SOItem soItem, int productId, int customerId) {
       ProductFpo productFpo = (ProductFpo)this.getProductRepository().findById(productId);
       PartFpo partFpo = (PartFpo)this.getPartRepository().findById(productFpo.getPartId());
       if (partFpo == null) {
          partFpo = new PartFpo();
       }

       PricingManager pricingManager = this.logicPricing.getPricingManager(productFpo, customerId);
       CustomerPartFpo customerPartFpo = this.logicCustomerPart.getCustomerPartByCustomerAndProduct(customerId, productId);
       Money markupCost = null;
       // Markup cost is only computed when the show-markup property is on. Otherwise null is
       // passed through.
       if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean()) {
          markupCost = this.logicProduct.getMarkupCost(productFpo);
       }

       String customerPartNumber = "";
       if (customerPartFpo != null) {
          customerPartNumber = customerPartFpo.getCustomerPartNumber();
       }

       soItem.setProductPricing(productFpo, partFpo, pricingManager, customerPartNumber, markupCost);
    }

    @FbTransactional
    public void updateSoDates(int soId, Date dateStart, Date dateEnd) {
       SalesOrderFpo soFpo = (SalesOrderFpo)this.getSoRepository().findById(soId);
       soFpo.setDateFirstShip(DateUtil.getStartOfDay(dateStart));
       soFpo.setDateCalStart(dateStart);
       soFpo.setDateCalEnd(dateEnd);
       this.getSoRepository().save(soFpo);
    }

    @FbTransactional
    public void saveSoSearch(SOSearch soSearch) {
       // An id with no stored order raises a save error carrying the search row's number.
       SalesOrderFpo soFpo = (SalesOrderFpo)this.getSoRepository().findById(soSearch.getId());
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
     * True once anything on the order has been posted with INVOICE status.
     */
    @FbReadOnlyTransactional
    public boolean isSoPosted(int soId) {
       return this.getPostSoRepository().hasSomethingBeenPosted(soId, PostOrderStatusConst.INVOICE.getId());
    }

    /**
     * The created PO number is written back as the order's vendor PO only when none is set yet. A
     * null poNum leaves the order untouched.
     */
    @FbTransactional
    public String so2po(int soId, boolean createAnyway, int soToPoOption) throws FBException {
       SO so = loadSO(soId, this.getEveModule());
       so.setEveModule(this.getEveModule());
       String poNum = this.logicPurchaseOrder.so2po(so, createAnyway, soToPoOption);
       if (Util.isEmpty(so.getSoFpo().getVendorPO()) && poNum != null) {
          so.getSoFpo().setVendorPO(poNum);
          so.setSoFpo(this.saveAndFireEvent(so.getSoFpo()));
       }

       return poNum;
    }

    /**
     * Runs in its own new transaction. Any failure rolls back the status change and every deletion
     * together.
     */
    @FbNewTransactional
    public SalesOrderFpo unissueSo(int soId) throws FBException {
       SO so = loadSO(soId, this.getEveModule());
       so.setEveModule(this.getEveModule());
       return this.unissueSo(so);
    }

    private SalesOrderFpo unissueSo(SalesOrderFpo soFpo) throws FBException {
       SO so = loadSO(soFpo, this.getEveModule());
       so.setEveModule(this.getEveModule());
       return this.unissueSo(so);
    }

    /**
     * Returns an issued order to ESTIMATE, clears its issue date and saves it before touching any
     * item. Every check inside the item loop can still throw afterwards. Only the surrounding
     * transaction undoes the status change then.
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
                // Only the first MO item's order is checked. An item whose MO id is zero or
                // negative has no manufacture order and is skipped.
                int moId = ((MOItem)soItem.getMoItems().getFirst()).getMOId();
                if (moId > 0) {
                   // moCache means each manufacture order is loaded once even when several items
                   // share it. Any order not still ENTERED blocks the whole unissue.
                   ManufactureOrderFpo mo = (ManufactureOrderFpo)moCache.get(((MOItem)soItem.getMoItems().getFirst()).getMOId());
                   if (mo == null) {
                      mo = (ManufactureOrderFpo)this.getManufactureOrderRepository().findById(moId);
                      moCache.put(moId, mo);
                   }

                   if (mo.getStatusId() != MOStatusConst.ENTERED.getId()) {
                      throw new FBException("Must unissue the Manufacture Order first.");
                   }
                }
             }

             if (soItem.getType() == SOItemTypeConst.ASSOC_PRICE) {
                this.getSoItemRepository().savePriceLocked(soItem.getSalesOrderItemFpo().getId(), false);
             }

             if (soItem.getType() == SOItemTypeConst.DROP_SHIP) {
                this.deleteDropShip(soItem.getSalesOrderItemFpo().getId());
                // Unissuing a drop-ship line clears the order's vendor PO field. That field is
                // where so2po records the created purchase order number.
                so.getSoFpo().setVendorPO("");
             }

             // A FINISHED pick item aborts the unissue, so work already picked is never undone
             // here. Other pick items are deleted, and their pick ids are collected without
             // duplicates.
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

          // Picks are handled only after every item's pick items are deleted, so deleteEmptyPick
          // sees the final state of each pick.
          for (Integer pickId : pickIdList) {
             PickFpo pickFpo = (PickFpo)this.getPickRepository().findById(pickId);
             this.logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.SO.getId(), so.getSoFpo().getId());
          }

          this.logicReceiving.deleteReceipts(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
          // This is the second save, which keeps the vendor PO change from drop-ship items. The
          // first save happened before the loop.
          SalesOrderFpo soFpo = this.saveAndFireEvent(so.getSoFpo());
          so.setSoFpo(soFpo);
          return soFpo;
       }
    }

    /**
     * Unlinks every purchase-order line tied to this SO item by a type-10 object link. Any linked
     * PO at ISSUED status or later stops the whole operation. Returns the numbers of POs deleted
     * because they were left empty.
     */
    private List<String> deleteDropShip(Integer soItemId) throws FBException {
       List<String> deletedPoList = new ArrayList();
       List<Integer> poIdList = new ArrayList();
       List<ObjectToObjectFpo> objectToObjectList = this.getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemId, 10);

       for (ObjectToObjectFpo objectToObjectFpo : objectToObjectList) {
          PurchaseOrderItemFpo poItemRecord = (PurchaseOrderItemFpo)this.getPoItemRepository().findById(objectToObjectFpo.getRecordId2());
          PurchaseOrderFpo poFpo = (PurchaseOrderFpo)this.getPoRepository().findById(poItemRecord.getPoId());
          if (poFpo.getStatusId() >= POStatusConst.ISSUED.getId()) {
             throw new FBException("The Drop Ship Purchase Order has already been issued. Please unissue the Purchase Order first.");
          }

          if (!poIdList.contains(poItemRecord.getPoId())) {
             poIdList.add(poItemRecord.getPoId());
          }

          this.updatePoItems(objectToObjectFpo, poItemRecord, poFpo);
       }

       // Purchase orders left without items are removed
       for (Integer poId : poIdList) {
          List<PurchaseOrderItemFpo> items = this.getPoItemRepository().findAllByPOId(poId);
          if (Util.isEmpty(items)) {
             PurchaseOrderFpo poFpo = (PurchaseOrderFpo)this.getPoRepository().findById(poId);
             deletedPoList.add(poFpo.getNum());
             this.logicPurchaseOrder.deleteAndFireEvent(poFpo);
          }
       }

       return deletedPoList;
    }

    /**
     * Removes the line through the PO model so the remaining lines are re-saved and the PO's
     * totals are refreshed. Only then are the line row and its SO link deleted.
     */
    private void updatePoItems(ObjectToObjectFpo objectToObjectFpo, PurchaseOrderItemFpo poItemFpo, PurchaseOrderFpo poFpo) throws FBException {
       PO po = this.logicPurchaseOrder.createPurchaseOrder(poFpo);

       try {
          po.removeItem(poItemFpo.getPoLineItem());
       } catch (POItemException e) {
          // Wraps the item-level exception so callers only need to handle FBException.
          throw new FBException(e);
       }

       for (POItem otherPOItem : po.getPoItems()) {
          this.getPoItemRepository().save(otherPOItem.getPoItemFPO());
       }

       this.logicPurchaseOrder.saveAndFireEvent(po.getPoFpo());
       this.getPoItemRepository().delete(poItemFpo);
       this.getObjectToObjectRepository().delete(objectToObjectFpo);
    }

    /**
     * Saves without issuing, keeping pick-by-order off and pick updates on. If the user changed
     * the order number, the stored auto-number is then moved one past the new number.
     */
    @FbTransactional
    public SO saveSo(SO so) throws FBException {
       SO savedSo = this.updateSo(so, false, false, true);
       SalesOrderFpo soFpo = savedSo.getSoFpo();
       // A changed order number moves the auto-number property past it
       if (savedSo.getOriginalSoNumber() != null && !soFpo.getNum().equals(savedSo.getOriginalSoNumber())) {
          SysPropertyFpo property = this.getSysPropertyRepository().findByKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
          if (property == null) {
             property = new SysPropertyFpo();
             property.setDefaultValues();
             property.setSysKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
          }

          // When incrementStr returns empty, the stored property is deleted rather than saved. The
          // JVM system property is still set to that empty value.
          String soNumber = Util.incrementStr(soFpo.getNum());
          if (Util.isEmpty(soNumber)) {
             this.getSysPropertyRepository().delete(property);
          } else {
             property.setSysValue(soNumber);
             this.getSysPropertyRepository().save(property);
          }

          // Mirrors the stored value into the JVM-wide system properties so later reads in this
          // process see the new next number without a reload.
          System.setProperty(SystemPropertyConst.SO_AUTO_NUMBER.getName(), soNumber);
       }

       return savedSo;
    }

    @FbTransactional
    public SO updateSo(SO so, boolean issue, boolean pickByOrderOnly, boolean updatePick) throws FBException {
       return this.updateSo(so, issue, pickByOrderOnly, updatePick, true);
    }
}
