/*
 * Manages receipts and their item rows for purchase, sales and transfer orders. It keeps the
 * entered rows in step with the order lines, reconciles billed and landed costs, receives or
 * rejects quantities into inventory, steps rows back on void, and spreads landed costs across
 * items. Most public entry points load each ReceiptItemFpo by the id on a ReceiveItem, check its
 * last-modified date, change its status and cost fields and save it. They then recompute the
 * receipt status with updateReceiptStatus and the order status through the order logic classes.
 * The batch methods load the receipt from the first row they handle and reuse it for every later
 * row, so one call should carry rows of a single receipt. Inventory, cost-layer and accounting
 * effects are handed to the injected Receiving, CostManager and LogicAccounting services.
 */
package com.peldatec.eve.modules.logic.receiving;

import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.inventory.LogicTransferOrder;
import com.peldatec.eve.modules.logic.misc.LogicOrderHistory;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicRma;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.receiving.Receiving;
import com.peldatec.fb.receiving.ReceivingInfo;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.RmaItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.DefaultLocationFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.receiving.ReceiptSearchTransformer;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbdata.warehouse.ReceivingSearch;
import com.dortevia.fbdata.warehouse.ReceivingSearchImpl;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.dortevia.sdk.constants.ReceiptItemStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators below are field-injected. The ImplController base supplies
 * the repositories, the current user id and the module-changed event used throughout.
 */
@Service
public class LogicReceiving extends ImplController
{
   /**
    * Supplies the current user's location group ids. These limit getList and act as the fallback
    * groups when a default receiving location is looked up without a group.
    */
   @Autowired
   private LogicLocationGroup logicLocationGroup;
   /**
    * Used to save sales orders and recompute their status when reconciling drop-ship purchase
    * lines or fulfilling credit-return receipts changes their lines.
    */
   @Autowired
   private LogicSalesOrder logicSalesOrder;
   /**
    * Recomputes purchase order status after reconciling or voiding receipt rows of a purchase
    * order.
    */
   @Autowired
   private LogicPurchaseOrder logicPurchaseOrder;
   /**
    * Recomputes transfer order status after transfer receipt rows are reconciled.
    */
   @Autowired
   private LogicTransferOrder logicTransferOrder;
   /**
    * Recomputes RMA status after a credit RMA item is resolved by receiving its linked sales line.
    */
   @Autowired
   private LogicRma logicRma;
   /**
    * Writes the order history entries for receipt creation and for receipt status changes.
    */
   @Autowired
   private LogicOrderHistory logicOrderHistory;
   /**
    * Receives the reconcile trigger, split notifications, void hooks and the receipt tax call; a
    * non-zero result from the reconcile trigger aborts reconciling.
    */
   @Autowired
   private LogicAccounting logicAccounting;
   
   /**
    * Turns stored rows back into ReceiveItem objects and looks up the tracking and tag that a void
    * needs.
    */
   @Autowired
   private ObjectManager objectManager;
   /**
    * Applies reconcile cost differences to cost layers and reports whether a transfer row can
    * still be voided.
    */
   @Autowired
   private CostManager costManager;
   /**
    * Provides the item lines shown in receipt details and the RMA links checked after receiving.
    */
   @Autowired
   private InventoryManager inventoryManager;
   /**
    * Performs the inventory side of receiving for each order type and of voiding receipts.
    */
   @Autowired
   private Receiving receiving;
   
   /**
    * Replaces the injected ObjectManager, which decides how rows become ReceiveItem objects and
    * where tracking and tags come from.
    */
   public void setObjectManager(ObjectManager objectManager) {
      this.objectManager = objectManager;
   }

   /**
    * Replaces the injected Receiving service that performs the inventory moves for receive and
    * void.
    */
   public void setReceiving(Receiving receiving) {
      this.receiving = receiving;
   }
   
   /**
    * Saves first, so the module-changed event carries the saved receipt. The receipt given back by
    * save is returned, and callers such as updatePoReceipts reassign it.
    */
   public ReceiptFpo saveAndFireEvent(ReceiptFpo receipt) {
      receipt = super.getReceiptRepository().save(receipt);
      super.fireModuleChangedEvent(receipt, Module.RECEIVING);

      return receipt;
   }

   /**
    * Deletes only the receipt itself. Callers such as deleteReceipts and removeEnteredItems delete
    * or empty its item rows beforehand.
    */
   public void deleteAndFireEvent(ReceiptFpo receipt) {
      super.getReceiptRepository().delete(receipt);
      super.fireModuleChangedEvent(receipt, Module.RECEIVING);
   }

   /**
    * Runs the receipt search, limited to the user's location groups, and maps each result row to a
    * ReceivingSearch with id, type, order number, status and counterparty name. The count in the
    * result comes from the search itself, not from the mapped list. Each transfer row costs three
    * extra lookups: the receipt, the transfer order and a location group.
    */
   @FbReadOnlyTransactional
   public SearchResults<ReceivingSearch> getList(String orderNum, int orderType, int receiptStatus, int startRecord, int recordCount, Date dateIssuedBegin, Date dateIssuedEnd, Date dateFulfilledBegin, Date dateFulfilledEnd, Date dateReceivedBegin, Date dateReceivedEnd, Date dateReconciledBegin, Date dateReconciledEnd, String partNum, String partDesc, int locGroupId, String rmaNum, String vendorName)
   {
      Integer[] locationGroupIds = logicLocationGroup.getUserLocationGroups();
      SearchResultsTransformer<ReceiptSearchTransformer> searchResult = getReceiptRepository().receivingSearch(startRecord, recordCount, orderNum, orderType, receiptStatus, dateIssuedBegin, dateIssuedEnd, dateFulfilledBegin, dateFulfilledEnd, dateReceivedBegin, dateReceivedEnd, dateReconciledBegin, dateReconciledEnd, partNum, partDesc, locGroupId, rmaNum, vendorName, locationGroupIds);

      List<ReceivingSearch> list = new ArrayList<>();
      for(ReceiptSearchTransformer data: searchResult.getResultList()) {
         int rsReceiptId = data.getReceiptId();
         String rsOrderType = data.getOrderType();
         // getColumnByOrderType reads the SO, PO or TO number column depending on the type name,
         // and gives an empty string for any other type.
         String rsOrderNum = getColumnByOrderType(data, "orderNum", rsOrderType);
         String rsReceiptStatus = data.getReceiptStatusName();
         String rsVendor;
         // Transfers have no vendor or customer, so the name shown is the location group at the
         // other end. A receipt held by the from group shows the ship-to group, and any other
         // receipt shows the from group. Example: a transfer from group 3 to group 5 with a
         // receipt in group 3 shows group 5's name.
         if(rsOrderType.equals(OrderTypeConst.TO.getName())) {
            ReceiptFpo receipt = getReceiptRepository().findById(rsReceiptId);
            XoFpo toFpo = getXoRepository().findById(receipt.getXoId());
            LocationGroupFpo locationGroupFpo;
            if(receipt.getLocationGroupId() == toFpo.getFromLGId()) {
               locationGroupFpo = getLocationGroupRepository().findById(toFpo.getShipToLGId());
            } else {
               locationGroupFpo = getLocationGroupRepository().findById(toFpo.getFromLGId());
            }
            rsVendor = locationGroupFpo.getName();
         } else {
            // Sales rows show the customer name and purchase rows the vendor name; any other type
            // gets an empty string.
            rsVendor = getColumnByOrderType(data, "contactType", rsOrderType);
         }

         ReceivingSearch receivingSearch = new ReceivingSearchImpl();
         receivingSearch.setId(rsReceiptId);
         receivingSearch.setOrderType(rsOrderType);
         receivingSearch.setOrderNum(rsOrderNum);
         receivingSearch.setReceiptStatus(rsReceiptStatus);
         receivingSearch.setVendorName(rsVendor);
         list.add(receivingSearch);
      }
      // The total from the search is kept so paging still knows how many receipts match beyond
      // this page.
      return new SearchResults<>(searchResult.getCount(), list);
   }

   @FbReadOnlyTransactional
   public ReceiptItemFpo getReceiptItem(int receiptItemId) {
      return super.getReceiptItemRepository().findById(receiptItemId);
   }

   /**
    * Copies the ref number and bill date from each ReceiveItem onto its stored row and saves it,
    * then writes the row's new last-modified date back onto the ReceiveItem. That write-back
    * matters because reconcileItems and receiveItems compare the stored date with the item's date
    * right after this call. Without it they would report the receipt as not up to date.
    */
   public void setRefNoAndBillDateOnItems(List<ReceiveItem> reconcileList, boolean setDateIfNull) throws FbiException {
      for(ReceiveItem receiveItem: reconcileList) {
         ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(receiveItem.getID());
         // A row deleted since the item was loaded stops the whole batch with
         // RECEIPT_NOT_UP_TO_DATE.
         if(receiptItemFpo == null) {
            throw new FbiException(FbiMessage.RECEIPT_NOT_UP_TO_DATE);
         }
         receiptItemFpo.setRefNo(receiveItem.getRefNo());
         Date dateBilled = receiveItem.getBillDate();
         // With setDateIfNull a missing bill date becomes now. Without it a null bill date is
         // written as null and clears any stored date.
         if(setDateIfNull && dateBilled == null) {
            dateBilled = new Date();
         }
         receiptItemFpo.setDateBilled(dateBilled);
         receiptItemFpo = super.getReceiptItemRepository().save(receiptItemFpo);
         receiveItem.setDateLastModified(receiptItemFpo.getDateLastModified());
      }
   }

   /**
    * Builds a display map under fixed keys: the order object under a type-specific key, a
    * counterparty name, the item lines from InventoryManager under ReceiptItemDetails, and the
    * order type id. A sales order's customer name is also stored under "Vendor Name". Any order
    * type other than PO, SO or TO throws FBException before items are loaded.
    */
   @FbReadOnlyTransactional
   public Map<String, Object> getReceiptDetails(ReceiptFpo receiptFpo) throws FBException, FbiException {
      Map<String, Object> resultMap = new HashMap<>();

      int orderTypeId = receiptFpo.getOrderTypeId();
      String orderNum;
      switch (OrderTypeConst.getConstant(orderTypeId)) {
         case PO:
            PurchaseOrderFpo poFpo = getPoRepository().findById(receiptFpo.getPoId());
            resultMap.put("Purchase Order", poFpo);
            orderNum = poFpo.getNum();
            VendorFpo vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
            resultMap.put("Vendor Name", vendorFpo.getName());
            break;
         case SO:
            SalesOrderFpo soFpo = getSoRepository().findById(receiptFpo.getSoId());
            resultMap.put("Sales Order", soFpo);
            orderNum = soFpo.getNum();
            CustomerFpo customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());
            resultMap.put("Vendor Name", customerFpo.getName());
            break;
         case TO:
            XoFpo toFpo = getXoRepository().findById(receiptFpo.getXoId());
            resultMap.put("TO", toFpo);
            orderNum = toFpo.getNum();
            String toGroupKey = "toLocationGroup";
            String fromGroupKey = "fromLocationGroup";
            // The two keys swap when the receipt is not held by the ship-to group, so each key
            // describes the group relative to this receipt. Example: ship-to 5, from 3, receipt in
            // group 3: toLocationGroup gets group 3's name and fromLocationGroup gets group 5's
            // name.
            if(receiptFpo.getLocationGroupId() != toFpo.getShipToLGId()) {
               toGroupKey = "fromLocationGroup";
               fromGroupKey = "toLocationGroup";
            }
            resultMap.put(toGroupKey, getLocationGroupRepository().findById(toFpo.getShipToLGId()).getName());
            resultMap.put(fromGroupKey, getLocationGroupRepository().findById(toFpo.getFromLGId()).getName());
            break;
         default:
            throw new FBException("Order Type not supported.");
      }

      int locationGroupId = receiptFpo.getLocationGroupId();
      // The lines are fetched by order number, order type and the receipt's location group, with 0
      // as the third argument.
      ArrayList<ReceiveItem> lineItems = inventoryManager.getReceiveItems(orderNum, orderTypeId, 0, locationGroupId);

      resultMap.put("ReceiptItemDetails", lineItems);
      resultMap.put("OrderType", orderTypeId);

      return resultMap;
   }

   @FbTransactional
   public void fulfillItems(List<ReceiveItem> fulfillList) throws FbiException, FBException
   {
      setRefNoAndBillDateOnItems(fulfillList, true);
      List<ReceiveItem> reconcileList = new ArrayList<>();
      List<ReceiveItem> receiveList = new ArrayList<>();
      List<ReceiveItem> receiveAndReconcileList = new ArrayList<>();
      for(ReceiveItem item: fulfillList)
      {
         switch(item.getItemStatus()) {
            case 20:
               receiveList.add(item);
               break;
            case 30:
               reconcileList.add(item);
               break;
            default:
               receiveAndReconcileList.add(item);
         }
      }
      
      // Reconcile-only items run with reconcileOnly true. The receive steps pass doCheckDates
      // false because setRefNoAndBillDateOnItems has just refreshed each item's last-modified
      // date.
      if(!reconcileList.isEmpty()) {
         reconcileItems(reconcileList, true);
      }
      
      if(!receiveList.isEmpty()) {
         receiveItems(receiveList, false);
      }
      
      if(!receiveAndReconcileList.isEmpty()) {
         // reconcileItems returns fresh ReceiveItem copies built from the saved rows. Receiving
         // then works from the reconciled quantity, costs and dates rather than from the caller's
         // stale objects.
         receiveAndReconcileList = reconcileItems(receiveAndReconcileList, false);
         receiveItems(receiveAndReconcileList, false);
      }
      
   }

   @FbReadOnlyTransactional
   public ReceiptFpo getReceipt(int receiptId) {
      return getReceiptRepository().findById(receiptId);
   }

   @FbReadOnlyTransactional
   public ReceiptFpo getReceiptByOrder(int orderId, OrderTypeConst type) {
      return getReceiptRepository().findByOrderId(orderId, type.getId());
   }

   @FbTransactional
   public void reconcileItems(List<ReceiveItem> reconcileList) throws FbiException {
      setRefNoAndBillDateOnItems(reconcileList, true);
      reconcileItems(reconcileList, true);
   }

   @FbTransactional
   public void updateAndReceiveItems(List<ReceiveItem> receiveList) throws FbiException, FBException {
      setRefNoAndBillDateOnItems(receiveList, false);
      receiveItems(receiveList);
   }

   /**
    * Reconciles each item against its stored row and returns ReceiveItems rebuilt for the whole
    * input list. Items with status 30 on non-transfer receipts are completed: their cost
    * difference goes to cost layers, or for drop-ship purchase orders to the linked sales lines.
    * All other items move to status 20 at the to-receive quantity, splitting any remainder into a
    * new status 10 row. On receipts of type 30 they are fulfilled at once, raising the order
    * line's fulfilled quantity. Afterwards the receipt and order statuses are recomputed, and
    * purchase receipts raise the accounting trigger.
    */
   private List<ReceiveItem> reconcileItems(List<ReceiveItem> reconcileList, boolean reconcileOnly) throws FbiException {
      int receiptId = 0;
      ReceiptFpo receiptFpo = null;
      List<ReceiptItemFpo> reconciledReceiptItemFpos = new ArrayList<>();
      for(ReceiveItem receiveItem: reconcileList) {
         // Zero to-receive items are skipped here, yet they still appear in the returned list,
         // rebuilt from their unchanged rows.
         if(receiveItem.getQuantityToReceive().isZero()) { continue; }
         int statusId = receiveItem.getItemStatus();
         ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(receiveItem.getID());
         if(receiptItemFpo == null) {
            throw new FbiException(FbiMessage.RECEIPT_NOT_UP_TO_DATE);
         }
         // The stale-date check applies only to rows linked to a purchase, sales or transfer line,
         // and compares through a short date-only format; rows with no order line skip it.
         if((receiptItemFpo.getPoItemId() > 0 || receiptItemFpo.getSoItemId() > 0 ||  receiptItemFpo.getXoItemId() > 0) && !DateUtil.isEqual(receiptItemFpo.getDateLastModified(), receiveItem.getDateLastModified(), DateFormat.getDateInstance(DateFormat.SHORT))) {
            throw new FbiException(FbiMessage.RECEIPT_NOT_UP_TO_DATE);
         }

         // Customer ids of zero or below are stored as 0.
         if(receiveItem.getCustomerId() > 0) {
            receiptItemFpo.setCustomerId(receiveItem.getCustomerId());
         } else {
            receiptItemFpo.setCustomerId(0);
         }
         if(receiveItem.getTaxRate() != null) {
            receiptItemFpo.setTaxId(receiveItem.getTaxRate().getID());
            receiptItemFpo.setTaxRate(receiveItem.getTaxRate().getRate());
         }

         receiptItemFpo.setShipItemId(receiveItem.getShipItemId());
         receiptId = receiptItemFpo.getReceiptId();
         // Loaded once from the first handled row; every later row is treated as belonging to this
         // same receipt.
         if(receiptFpo == null) {
            receiptFpo = getReceiptRepository().findById(receiptId);
         }

         OrderTypeConst orderType = OrderTypeConst.getConstant(receiptFpo.getOrderTypeId());
         // For transfers the to-receive quantity may not exceed the item's quantity; 12 to receive
         // against 10 throws INVALID_RECEIVE_QTY.
         if(orderType == OrderTypeConst.TO && receiveItem.getQuantityToReceive().greaterThan(receiveItem.getQuantity())) {
            throw new FbiException(FbiMessage.INVALID_RECEIVE_QTY);
         }

         // Only the reconcile-only path checks this, and it checks only purchase items whose item
         // status is not 30. An outsourced purchase line must be received before it can be
         // reconciled on its own.
         if(reconcileOnly && orderType == OrderTypeConst.PO && statusId != 30) {
            PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
            if(poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {
               throw new FbiException("You must receive an outsourced item before you can reconcile it.");
            }
         }

         // The reconcile date is stamped on every handled row before the branches below, so the
         // status 30 branch can use it as a fallback receive date.
         receiptItemFpo.setDateReconciled(new Date());

         // Decided by the item's status, not the row's. On transfer receipts even status 30 items
         // take the else branch.
         if(statusId == 30 && receiptFpo.getOrderTypeId() != OrderTypeConst.TO.getId()) {
            if(receiveItem.getItemType() != 30) {
               receiptItemFpo.setStatusId(40);
            }

            if(receiptItemFpo.getDateReceived() == null) {
               receiptItemFpo.setDateReceived(receiptItemFpo.getDateReconciled());
            }

            // When the landed total is unchanged there is no cost difference to post. The row gets
            // the vendor last-cost update, is saved and added to the results, and the tracking,
            // carrier and receive-date copying further down is skipped.
            if(receiptItemFpo.getLandedTotalCost().equals(receiveItem.getLandedTotalCost())) {
               updateVendorLastCost(receiptItemFpo);
               receiptItemFpo = super.getReceiptItemRepository().save(receiptItemFpo);
               reconciledReceiptItemFpos.add(receiptItemFpo);
               continue;
            }

            // Stays true for sales receipts, for purchase lines that cannot be found and for
            // non-drop-ship orders, so those post the difference to cost layers.
            boolean updateCostLayers = true;

            if(receiptFpo.getOrderTypeId() == OrderTypeConst.PO.getId()) {
               PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
               if(poItemFpo != null) {
                  PurchaseOrderFpo poFpo = getPoRepository().findById(poItemFpo.getPoId());
                  // Drop-ship lines do not touch cost layers. Instead the cost difference goes
                  // onto every sales line linked to the PO item with link type 10, and onto that
                  // sales order's cost. Example: stored billed 100 and new landed 120 give a
                  // change of 20 on each linked line and order. A linked line with nothing
                  // fulfilled is first reset to zero, so it ends at exactly the change.
                  if(poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
                     updateCostLayers = false;
                     Money orgPoTotalCost = receiptItemFpo.getBilledTotalCost();
                     Money reconciledTotalCost = receiveItem.getLandedTotalCost();
                     Money changeTotalCost = reconciledTotalCost.subtract(orgPoTotalCost);

                     List<ObjectToObjectFpo> links = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(), poItemFpo.getId(), 10);
                     for(ObjectToObjectFpo objectToObjectFpo: links) {
                        SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(objectToObjectFpo.getRecordId1());
                        if(salesOrderItemFpo.getQtyFulfilled().isZero()) {
                           salesOrderItemFpo.setTotalCost(Money.ZERO);
                        }

                        salesOrderItemFpo.setTotalCost(salesOrderItemFpo.getTotalCost().add(changeTotalCost));
                        salesOrderItemFpo = getSoItemRepository().save(salesOrderItemFpo);

                        SalesOrderFpo soFpo = getSoRepository().findById(salesOrderItemFpo.getSoId());
                        soFpo.setCost(soFpo.getCost().add(changeTotalCost));
                        logicSalesOrder.saveAndFireEvent(soFpo);
                     }
                  }
               }
            }

            // The change is the new landed total minus the row's stored billed total; landed 115
            // against billed 100 sends 15 to CostManager.reconcile.
            if(updateCostLayers) {
               Money orgPoTotalCost = receiptItemFpo.getBilledTotalCost();
               Money reconciledTotalCost = receiveItem.getLandedTotalCost();
               Money changeTotalCost = reconciledTotalCost.subtract(orgPoTotalCost);
               costManager.reconcile(receiptItemFpo, changeTotalCost);
            }

            // The new totals are written only after the difference was computed from the old
            // billed total; in the reverse order the change would always come out as the
            // landed-minus-billed gap of the new values.
            receiptItemFpo.setBilledTotalCost(receiveItem.getBilledTotalCost());
            receiptItemFpo.setLandedTotalCost(receiveItem.getLandedTotalCost());
            receiptItemFpo.setMcBilledTotalCost(receiveItem.getMcBilledTotalCost());
            receiptItemFpo.setMcLandedTotalCost(receiveItem.getMcLandedTotalCost());
         } else {
            receiptItemFpo.setStatusId(20);

            // Unit costs are taken from the old quantity before setQty overwrites it, because they
            // price the split-off remainder. Example: billed 100 over 10 units gives 10 per unit.
            Money oldBilledUnitCost = receiptItemFpo.getBilledTotalCost().divide(receiptItemFpo.getQty());
            Money oldMcBilledUnitCost = receiptItemFpo.getMcBilledTotalCost().divide(receiptItemFpo.getQty());
            Quantity qty = receiveItem.getQuantityToReceive();
            receiptItemFpo.setQty(qty);
            receiptItemFpo.setBilledTotalCost(receiveItem.getBilledTotalCost());
            receiptItemFpo.setLandedTotalCost(receiveItem.getLandedTotalCost());
            receiptItemFpo.setMcBilledTotalCost(receiveItem.getMcBilledTotalCost());
            receiptItemFpo.setMcLandedTotalCost(receiveItem.getMcLandedTotalCost());

            // A remainder row is split off only when something is left, when not the whole
            // original quantity is left, and when the item refers to a stored row. Example:
            // original 10 with 6 to receive gives a new status 10 row of 4 priced at 4 × 10 = 40,
            // while this row keeps 6 at the caller's billed total.
            Quantity qtyNeeded = receiveItem.getOriginalQuantity().subtract(qty);
            if(qtyNeeded.greaterThan(Quantity.ZERO) && !qtyNeeded.equals(receiveItem.getOriginalQuantity()) && receiveItem.getID() > 0)
            {
               ReceiptItemFpo newItemFpo = createNewItemDetailFPO(receiptItemFpo);
               newItemFpo.setQty(qtyNeeded);
               newItemFpo.setStatusId(10);
               // The new remainder row has not been reconciled, so it must not inherit the
               // reconcile date that createNewItemDetailFPO copied from the original.
               newItemFpo.setDateReconciled(null);
               newItemFpo.setBilledTotalCost(oldBilledUnitCost.multiply(qtyNeeded));
               newItemFpo.setLandedTotalCost(newItemFpo.getBilledTotalCost());
               newItemFpo.setMcBilledTotalCost(oldMcBilledUnitCost.multiply(qtyNeeded));
               newItemFpo.setMcLandedTotalCost(newItemFpo.getMcBilledTotalCost());

               newItemFpo = super.getReceiptItemRepository().save(newItemFpo);

               // After a split the landed totals of this row are reset to its billed totals, so
               // any landed amount the caller sent is dropped for split rows.
               receiptItemFpo.setBilledTotalCost(receiveItem.getBilledTotalCost());
               receiptItemFpo.setLandedTotalCost(receiptItemFpo.getBilledTotalCost());
               receiptItemFpo.setMcBilledTotalCost(receiveItem.getMcBilledTotalCost());
               receiptItemFpo.setMcLandedTotalCost(receiptItemFpo.getMcBilledTotalCost());

               // Tells LogicAccounting that the row was split, passing the shrunk original and the
               // new remainder row.
               afterReceiptItemSplit(receiptItemFpo, newItemFpo);
            }

            // On receipts of type 30 reconciling also completes the row. It becomes status 40, and
            // the order line's fulfilled quantity grows by the row quantity: FULFILLED when it
            // reaches the quantity to fulfill, PARTIAL otherwise.
            if (receiptFpo.getTypeId() == 30) {
               receiptItemFpo.setStatusId(40);
               switch(orderType) {
                  case PO:
                     PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
                     poItemFpo.setQtyFulfilled(poItemFpo.getQtyFulfilled().add(receiptItemFpo.getQty()));
                     poItemFpo.setDateLastFulfillment(Calendar.getInstance().getTime());
                     
                     // Sales lines linked to the PO item with link type 10 follow the PO line's
                     // fulfilled or partial status, and each sales order's status is then
                     // recomputed.
                     List<ObjectToObjectFpo> links = getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.PO_ITEM.getId(), poItemFpo.getId(), 10);

                     if(poItemFpo.getQtyToFulfill().equals(poItemFpo.getQtyFulfilled())) {
                        poItemFpo.setStatusId(POItemStatusConst.FULFILLED.getId());
                        for(ObjectToObjectFpo objectToObjectFpo: links) {
                           SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(objectToObjectFpo.getRecordId1());
                           salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                           salesOrderItemFpo.setDateLastFulfillment(Calendar.getInstance().getTime());
                           salesOrderItemFpo = getSoItemRepository().save(salesOrderItemFpo);
                           logicSalesOrder.updateStatus(salesOrderItemFpo.getSoId());
                        }
                     }
                     else {
                        poItemFpo.setStatusId(POItemStatusConst.PARTIAL.getId());
                        for(ObjectToObjectFpo objectToObjectFpo: links) {
                           SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(objectToObjectFpo.getRecordId1());
                           salesOrderItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
                           salesOrderItemFpo.setDateLastFulfillment(Calendar.getInstance().getTime());
                           salesOrderItemFpo = getSoItemRepository().save(salesOrderItemFpo);
                           logicSalesOrder.updateStatus(salesOrderItemFpo.getSoId());
                        }
                     }
                     getPoItemRepository().save(poItemFpo);
                     break;
                  case SO:
                     // A credit-return sales line gains the row quantity; for example 3 fulfilled
                     // of 5 plus a row of 2 gives 5, which equals the quantity to fulfill and
                     // marks it FULFILLED.
                     SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(receiptItemFpo.getSoItemId());
                     salesOrderItemFpo.setQtyFulfilled(salesOrderItemFpo.getQtyFulfilled().add(receiptItemFpo.getQty()));
                     salesOrderItemFpo.setDateLastFulfillment(Calendar.getInstance().getTime());
                     
                     if (salesOrderItemFpo.getQtyToFulfill().equals(salesOrderItemFpo.getQtyFulfilled())) {
                        salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                     }
                     else {
                        salesOrderItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
                     }
                     
                     getSoItemRepository().save(salesOrderItemFpo);
                     break;
                  case TO:
                     XoItemFpo toItemFpo = getXoItemRepository().findById(receiptItemFpo.getXoItemId());
                     toItemFpo.setQtyFulfilled(toItemFpo.getQtyFulfilled().add(receiptItemFpo.getQty()));
                     toItemFpo.setDateLastFulfillment(Calendar.getInstance().getTime());
                     
                     if(toItemFpo.getQtyToFulfill().equals(toItemFpo.getQtyFulfilled())) {
                        toItemFpo.setStatusId(TOItemStatusConst.FULFILLED.getId());
                     } else {
                        toItemFpo.setStatusId(TOItemStatusConst.PARTIAL.getId());
                     }
                     getXoItemRepository().save(toItemFpo);
                     break;
               }
            }
         }
         // Runs for every row that reaches this point, including split and transfer rows;
         // updateVendorLastCost itself ignores anything but purchase lines.
         updateVendorLastCost(receiptItemFpo);
         // Transfer rows always post the difference between the caller's landed total and the
         // stored billed total to CostManager, even when it is zero. Once they carry a receive
         // date they become status 40.
         if(receiptFpo.getOrderTypeId() == OrderTypeConst.TO.getId()){
            Money orgToTotalCost = receiptItemFpo.getBilledTotalCost();
            Money reconciledTotalCost = receiveItem.getLandedTotalCost();
            Money changeTotalCost = reconciledTotalCost.subtract(orgToTotalCost);

            costManager.reconcile(receiptItemFpo, changeTotalCost);

            receiptItemFpo.setBilledTotalCost(receiveItem.getBilledTotalCost());
            receiptItemFpo.setLandedTotalCost(receiveItem.getLandedTotalCost());
            receiptItemFpo.setMcBilledTotalCost(receiveItem.getMcBilledTotalCost());
            receiptItemFpo.setMcLandedTotalCost(receiveItem.getMcLandedTotalCost());
            if(receiptItemFpo.getDateReceived() != null) {
               receiptItemFpo.setStatusId(40);
            }
         }
         // Only the combined reconcile-and-receive paths copy the caller's receive date onto a row
         // that has none.
         if(receiptItemFpo.getDateReceived() == null && !reconcileOnly) {
            receiptItemFpo.setDateReceived(receiveItem.getDateReceived());
         }
         receiptItemFpo.setDeliverTo(receiveItem.getDeliverTo());
         receiptItemFpo.setTrackingNum(receiveItem.getTrackingNum());
         receiptItemFpo.setPackageCount(receiveItem.getPackageCount());
         receiptItemFpo.setCarrierId(receiveItem.getCarrierId());
         receiptItemFpo.setCarrierServiceId(receiveItem.getCarrierServiceId());
         // The saved row, not the loaded one, is collected so the accounting trigger below sees
         // stored values.
         receiptItemFpo = super.getReceiptItemRepository().save(receiptItemFpo);
         reconciledReceiptItemFpos.add(receiptItemFpo);
      }

      // receiptId stays 0 when every item was skipped for zero quantity, and then no status is
      // recomputed.
      if(receiptId != 0) {
         updateReceiptStatus(receiptId);
         OrderTypeConst orderType = OrderTypeConst.getConstant(receiptFpo.getOrderTypeId());
         switch(orderType) {
            case PO:
               // PO line statuses are recomputed against the receipt type before the purchase
               // order status, which depends on them.
               updatePoItemsStatus(receiptFpo.getPoId(), receiptFpo.getTypeId());
               logicPurchaseOrder.updateStatus(receiptFpo.getPoId());
               break;
            case SO:
               logicSalesOrder.updateStatus(receiptFpo.getSoId());
               break;
            case TO:
               logicTransferOrder.updateStatus(receiptFpo.getXoId());
               break;
         }
      }

      // Purchase reconciles raise the accounting trigger with the PO id and the saved rows. A
      // non-zero result fails the whole call with a general FbiException.
      if(receiptFpo != null && receiptFpo.getOrderTypeId() == OrderTypeConst.PO.getId() && !Util.isEmpty(reconcileList)) {
         EVEvent trigger = EVEventUtil.createEvent();
         trigger.add("Purchase Order", receiptFpo.getPoId());
         trigger.addList("ReceiptItemDetails", reconciledReceiptItemFpos);
         int errorCode = logicAccounting.onReconciledItems(trigger);
         if(errorCode != 0) {
            String errorMsg = "Error when throwing the Reconcile New Item trigger.";
            throw new FbiException(FbiMessage.GENERAL, errorMsg);
         }
      }

      // Every input item, including skipped ones, is rebuilt from its current stored row so
      // callers get the saved quantities, costs and dates.
      List<ReceiveItem> reconciledList = new ArrayList<>();
      for(ReceiveItem item: reconcileList) {
         ReceiveItem receivingItem = objectManager.getReceivingItem(item, getReceiptItemRepository().findById(item.getID()));
         reconciledList.add(receivingItem);
      }

      return reconciledList;
   }

   @FbReadOnlyTransactional
   public int checkPoItemDependencies(int poItemId) {
      List<ReceiptItemFpo> receiptItemFpoList = getReceiptItemRepository().checkForPoItemDependencies(poItemId);
      if(!Util.isEmpty(receiptItemFpoList)) {
         return receiptItemFpoList.get(0).getId();
      }
      return 0;


   }

   @FbTransactional
   public void deleteReceiptItemsByOrderItemId(int orderId, int orderItemId, int orderTypeId) {
      ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(orderId, orderTypeId);
      if(receiptFpo != null) {
         List<ReceiptItemFpo> receiptItemList = getReceiptItemRepository().findByOrderItemId(orderItemId, receiptFpo.getId(),orderTypeId);
         for(ReceiptItemFpo receiptItem : receiptItemList) {
            getReceiptItemRepository().delete(receiptItem);
         }
      }
   }

   @FbTransactional
   public void receiveItems(List<ReceiveItem> receiveList) throws FBException {
      receiveItems(receiveList, true);
   }


   @FbTransactional
   public void receiveItems(List<ReceiveItem> receiveList, boolean doCheckDates) throws FBException {
      ReceiptFpo receiptFpo = null;
      // Caches purchase orders by id across the items so each order is loaded once per call.
      Map<Integer, PurchaseOrderFpo> poFpoMap = new HashMap<>();

      // A configured credit resolution id above 0 lets fully received credit returns resolve their
      // RMA items.
      int creditResolutionId = SystemPropertyConst.RMA_RESOLVE_CREDIT.getInt();
      for(ReceiveItem receiveItem: receiveList) {
         ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(receiveItem.getID());
         // validateReceiveItem either returns true or throws, so a stale, missing or badly located
         // item stops the whole batch.
         if(!validateReceiveItem(doCheckDates, receiptItemFpo, receiveItem)) {
            continue;
         }

         // A missing receive date, or one equal to today with no time part, becomes the current
         // instant.
         if(receiveItem.getDateReceived() == null ||
                 receiveItem.getDateReceived().getTime() == Util.getTodayNoTime().getTime()) {
            receiveItem.setDateReceived(new Date());
         }

         boolean wasSplit = false;
         // Receiving fewer units than the row holds splits it. Example: a row of 10 with 4
         // arriving: splitReceiveItem saves a new row of 4, which is received here, and leaves 6
         // on the original.
         if(receiveItem.getItemType() == 10) {
            Quantity qtyNeeded = receiptItemFpo.getQty().subtract(receiveItem.getQuantity());
            if(qtyNeeded.greaterThan(Quantity.ZERO)) {
               wasSplit = true;
               ReceiptItemFpo tempItem = splitReceiveItem(receiptItemFpo, receiveItem);
               // The original row was just saved with a new last-modified date. Copying that date
               // onto list entries with the same id stops a later entry for that row from failing
               // the date check.
               for(ReceiveItem item : receiveList) {
                  if(item.getID() == receiptItemFpo.getId()) {
                     item.setDateLastModified(receiptItemFpo.getDateLastModified());
                  }
               }
               receiptItemFpo = tempItem;
            }
         }

         // Loaded from the first item's row only. The current user is set on it and stored when
         // updateReceiptStatus saves the receipt.
         if(receiptFpo == null) {
            receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
            receiptFpo.setUserId(getUserID());
         }

         boolean isFulfilled = false;
         if(receiveItem.getItemType() == 10) {
            // Costs the caller sent are applied only when no split happened; a split row keeps the
            // totals splitReceiveItem gave it.
            updateItemDetailFpo(receiptItemFpo, receiveItem, wasSplit);

            // Rows at status 10 or below become 30, except on receipts of type 20, the type
            // updateSoReciepts creates. Rows already past 10, and every row on a type 20 receipt,
            // become 40.
            if(receiptItemFpo.getStatusId() <= 10 && receiptFpo.getTypeId() != 20) {
               receiptItemFpo.setStatusId(30);
            } else {
               receiptItemFpo.setStatusId(40);
            }

            receiptItemFpo = super.getReceiptItemRepository().save(receiptItemFpo);

            // Each branch returns whether the order line is now fully fulfilled, which decides
            // whether RMA credit links are resolved.
            switch(OrderTypeConst.getConstant(receiptFpo.getOrderTypeId())) {
               case PO:
                  isFulfilled = receivePoItem(poFpoMap, receiveItem, receiptItemFpo);
                  break;
               case SO:
                  isFulfilled = receiveSoItem(receiveItem, receiptItemFpo);
                  break;
               case TO:
                  isFulfilled = receiveToItem(receiveItem, receiptItemFpo);
                  break;
               default:
                  throw new FBException("Order type is not supported.");
            }
         } else if(receiveItem.getItemType() == 20) {
            rejectItem(receiptItemFpo.getId(), receiveItem.getQuantity(),
                       receiveItem.getRejectResponsibilityId(), receiveItem.getRejectReason(), receiveItem.getTracking());
         }
         receiveItem.setItemStatus(30);

         // Runs for every handled item; nothing happens unless a credit resolution is configured
         // and the line was fully fulfilled.
         updateRmaItemLinks(receiptItemFpo, receiptFpo.getOrderTypeId(), creditResolutionId, isFulfilled);

         updateVendorLeadTime(receiptItemFpo);
      }

      // Null only when the list was empty, in which case nothing further happens.
      if(receiptFpo != null) {
         updateReceiptStatus(receiptFpo.getId());
         OrderTypeConst orderType = OrderTypeConst.getConstant(receiptFpo.getOrderTypeId());
         // Receipt taxes are handed to LogicAccounting for drop-ship purchase orders and for sales
         // orders; other purchase receipts and transfers skip this.
         if(orderType == OrderTypeConst.PO) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(receiptFpo.getPoId());
            if(poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
               logicAccounting.handleAvalaraReceiptTaxes(receiptFpo.getId(), null);
            }
         } else if(orderType == OrderTypeConst.SO) {
            logicAccounting.handleAvalaraReceiptTaxes(receiptFpo.getId(), null);
         }
      }
   }

   /**
    * Resolves RMA credit items once their sales line is fully received. The RMA item must be
    * linked through a "Credit Return Sales Order" link and be of credit type; it then gets the
    * configured resolution and today's date, and its RMA status is recomputed.
    */
   private void updateRmaItemLinks(ReceiptItemFpo receiptItemRecord, int orderTypeId, int creditResolutionId, boolean isFulfilled) {
      if(creditResolutionId > 0 && isFulfilled) {
         ArrayList<RMAItemLink> rmaItemLinks = inventoryManager.getRMALinks(receiptItemRecord, orderTypeId, true);
         for(RMAItemLink rmaItemLink : rmaItemLinks) {
            if(rmaItemLink.getDescription().equals("Credit Return Sales Order")) {
               RmaItemFpo rmaItemFpo = getRmaItemRepository().findById(rmaItemLink.getFromRecord());
               if(rmaItemFpo.getTypeId() == RMAItemTypeConst.CREDIT.getId()) {
                  rmaItemFpo.setResolutionId(creditResolutionId);
                  rmaItemFpo.setDateResolved(new Date());
                  rmaItemFpo = getRmaItemRepository().save(rmaItemFpo);
                  logicRma.updateStatus(rmaItemFpo.getRmaId());
               }
            }
         }
      }
   }

   /**
    * Records vendor lead time for purchase lines of real, non-tax parts. The vendor part matching
    * vendor, part and unit of measure is used, or created when missing. Its lead time is the
    * elapsed count between PO issue date and the row's receive date, as DateUtil.elapsed returns
    * it with unit argument 5.
    */
   private void updateVendorLeadTime(ReceiptItemFpo receiptItemFpo) {
      ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
      if(receiptFpo.getOrderTypeId() != OrderTypeConst.PO.getId()) {
         return;
      }

      PurchaseOrderFpo poFpo = getPoRepository().findById(receiptFpo.getPoId());
      PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());

      if(receiptItemFpo.getPartId() > 0 && receiptItemFpo.getPartTypeId() != PartTypeConst.TAX.getId()
              && poItemFpo.getTypeId() == POItemTypeConst.PURCHASE.getId()) {
         VendorPartFpo vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(poFpo.getVendorId(), receiptItemFpo.getPartId(), receiptItemFpo.getUomId());
         // A missing match, or a record with id 0, is replaced by a new one that the save below
         // inserts.
         if(vendorPartFpo == null || vendorPartFpo.getId() == 0) {
            vendorPartFpo = new VendorPartFpo();
         }

         Date dateReceived = receiptItemFpo.getDateReceived();
         Date dateIssued = poFpo.getDateIssued();
         // Without a receive date the lead time is left as it was, while vendor part number, last
         // date and unit are still updated.
         if(dateReceived != null) {
            int leadTime = DateUtil.elapsed(dateIssued, dateReceived, 5);
            vendorPartFpo.setLeadTime(leadTime);
         }

         vendorPartFpo.setVendorId(poFpo.getVendorId());
         vendorPartFpo.setPartId(receiptItemFpo.getPartId());
         vendorPartFpo.setVendorPartNumber(poItemFpo.getVendorPartNum());
         vendorPartFpo.setLastDate(new Date());
         vendorPartFpo.setUomId(receiptItemFpo.getUomId());
         getVendorPartRepository().save(vendorPartFpo);
      }
   }

   /**
    * Receives a transfer row through Receiving.receiveTo, passing the tag of the shipped item when
    * there is one. Once receipts against that ship item add up to at least the shipped quantity,
    * the ship item's tag is cleared to 0. Example: shipped 5 and received 5 so far clears it,
    * while received 3 keeps it. Returns whether the transfer line's fulfilled quantity has reached
    * its quantity to fulfill.
    */
   private boolean receiveToItem(ReceiveItem receiveItem, ReceiptItemFpo stockFpo) throws FBException
   {
      XoItemFpo toItemFpo = getXoItemRepository().findById(stockFpo.getXoItemId());
      ShipItemFpo shipItem = getShipItemRepository().findById(receiveItem.getShipItemId());
      long origTagId = 0L;
      if(shipItem != null && shipItem.getTagId() != null) {
         origTagId = shipItem.getTagId();
      }
      receiving.receiveTo(stockFpo, receiveItem.getTracking(), toItemFpo, receiveItem.getPart(), 0L, 0L, origTagId);
      if(origTagId > 0L) {
         Quantity qtyReceived = getReceiptItemRepository().getQtyReceived(OrderTypeConst.TO.getId(), shipItem.getId());
         if(shipItem.getQtyShipped().lessThanOrEqualTo(qtyReceived)) {
            shipItem.setTagId(0L);
            getShipItemRepository().save(shipItem);
         }
      }
      return toItemFpo.getQtyFulfilled().greaterThanOrEqualTo(toItemFpo.getQtyToFulfill());
   }

   /**
    * Receives a credit-return sales row through Receiving.receiveSo and reports whether the sales
    * line is now fully fulfilled.
    */
   private boolean receiveSoItem(ReceiveItem receiveItem, ReceiptItemFpo stockFpo) throws FBException
   {
      SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(stockFpo.getSoItemId());
      receiving.receiveSo(stockFpo, receiveItem.getTracking(), salesOrderItemFpo, receiveItem.getPart(), 0L, 0L);

      return salesOrderItemFpo.getQtyFulfilled().greaterThanOrEqualTo(salesOrderItemFpo.getQtyToFulfill());
   }

   /**
    * Chooses the Receiving call by order and line type. Drop-ship orders use receiveDropShipPo.
    * Outsourced lines use receiveOutSourcedItem with the shipped tag, clearing it once the shipped
    * quantity is fully received, as for transfers. All other lines use receivePo. Returns whether
    * the PO line is fully fulfilled.
    */
   private boolean receivePoItem(Map<Integer, PurchaseOrderFpo> poFpoMap, ReceiveItem receiveItem, ReceiptItemFpo stockFpo) throws FBException {
      PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(stockFpo.getPoItemId());
      // Orders already loaded for an earlier item of the batch are reused from the map.
      PurchaseOrderFpo poFpo = poFpoMap.computeIfAbsent(poItemFpo.getPoId(), poId -> getPoRepository().findById(poId));

      if (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()){
         receiving.receiveDropShipPo(stockFpo, receiveItem.getTracking(), poItemFpo, receiveItem.getPart());
      }
      else if (poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()){
         ShipItemFpo shipItem = getShipItemRepository().findById(receiveItem.getShipItemId());
         long origTagId = 0L;
         if(shipItem != null && shipItem.getTagId()!=null) {
            origTagId = shipItem.getTagId();
         }
         receiving.receiveOutSourcedItem(stockFpo, receiveItem.getTracking(), poItemFpo, receiveItem.getPart(), origTagId);
         if(origTagId > 0L) {
            Quantity qtyReceived = getReceiptItemRepository().getQtyReceived(OrderTypeConst.PO.getId(), shipItem.getId());
            if(shipItem.getQtyShipped().lessThanOrEqualTo(qtyReceived)) {
               shipItem.setTagId(0L);
               getShipItemRepository().save(shipItem);
            }
         }
      }
      else {
         receiving.receivePo(stockFpo, receiveItem.getTracking(), poItemFpo, receiveItem.getPart(), 0L, 0L);
      }
      return poItemFpo.getQtyFulfilled().greaterThanOrEqualTo(poItemFpo.getQtyToFulfill());
   }

   /**
    * Creates and saves a new row for the received quantity, which becomes the row being received.
    * If the original is not yet at status 30 or 40, it is shrunk by that quantity. Unit costs come
    * from the original totals over its old quantity.
    */
   private ReceiptItemFpo splitReceiveItem(ReceiptItemFpo receiptItemFpo, ReceiveItem receiveItem) {
      Money billedUnitCost = receiptItemFpo.getBilledTotalCost().divide(receiptItemFpo.getQty());
      Money landedUnitCost = receiptItemFpo.getLandedTotalCost().divide(receiptItemFpo.getQty());
      Money mcBilledUnitCost = receiptItemFpo.getMcBilledTotalCost().divide(receiptItemFpo.getQty());
      Money mcLandedUnitCost = receiptItemFpo.getMcLandedTotalCost().divide(receiptItemFpo.getQty());

      ReceiptItemFpo newItemFpo = createNewItemDetailFPO(receiptItemFpo);
      newItemFpo.setQty(receiveItem.getQuantity());
      newItemFpo.setStatusId(receiveItem.getItemStatus());
      // A new row at status 10 or below takes the caller's billed totals as both billed and landed
      // and gets no receive or reconcile date. Otherwise totals are prorated, for example a unit
      // cost of 10 × 4 received = 40.
      if(receiveItem.getItemStatus() <= 10) {
         newItemFpo.setStatusId(10);
         newItemFpo.setDateReceived(null);
         newItemFpo.setDateReconciled(null);
         newItemFpo.setBilledTotalCost(receiveItem.getBilledTotalCost());
         newItemFpo.setLandedTotalCost(newItemFpo.getBilledTotalCost());
         newItemFpo.setMcBilledTotalCost(receiveItem.getMcBilledTotalCost());
         newItemFpo.setMcLandedTotalCost(newItemFpo.getMcBilledTotalCost());
         newItemFpo.setDateBilled(receiveItem.getBillDate());
         newItemFpo.setRefNo(receiveItem.getRefNo());
      } else {
         newItemFpo.setBilledTotalCost(billedUnitCost.multiply(receiveItem.getQuantity()));
         newItemFpo.setLandedTotalCost(landedUnitCost.multiply(receiveItem.getQuantity()));
         newItemFpo.setMcBilledTotalCost(mcBilledUnitCost.multiply(receiveItem.getQuantity()));
         newItemFpo.setMcLandedTotalCost(mcLandedUnitCost.multiply(receiveItem.getQuantity()));
         newItemFpo.setDateBilled(receiveItem.getBillDate());
         newItemFpo.setRefNo(receiveItem.getRefNo());
      }
      newItemFpo = super.getReceiptItemRepository().save(newItemFpo);

      // Example: 10 units billed 100 with 4 received leaves the original at 6 units and 60, and
      // the new row holds 4. Originals at status 30 or 40 keep their quantity and totals.
      if(receiptItemFpo.getStatusId() != 30 && receiptItemFpo.getStatusId() != 40) {
         receiptItemFpo.setQty(receiptItemFpo.getQty().subtract(receiveItem.getQuantity()));
         receiptItemFpo.setBilledTotalCost(billedUnitCost.multiply(receiptItemFpo.getQty()));
         receiptItemFpo.setLandedTotalCost(landedUnitCost.multiply(receiptItemFpo.getQty()));
         receiptItemFpo.setMcBilledTotalCost(mcBilledUnitCost.multiply(receiptItemFpo.getQty()));
         receiptItemFpo.setMcLandedTotalCost(mcLandedUnitCost.multiply(receiptItemFpo.getQty()));

         ReceiptItemFpo tempItem = super.getReceiptItemRepository().save(receiptItemFpo);
         // Copies the new last-modified date onto the caller's object, which receiveItems then
         // spreads to matching list entries.
         receiptItemFpo.setDateLastModified(tempItem.getDateLastModified());

         // The accounting split notification is sent only when the original row was actually
         // shrunk.
         afterReceiptItemSplit(tempItem, newItemFpo);
      }
      return newItemFpo;
   }

   /**
    * Throws FBException on the first failed rule and otherwise returns true.
    */
   private boolean validateReceiveItem(boolean doCheckDates, ReceiptItemFpo receiptItemFpo, ReceiveItem receiveItem) throws FBException {
      if(receiptItemFpo == null || receiptItemFpo.getId() == 0) {
         throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.RECEIPT_NOT_UP_TO_DATE));
      }
      // The date check is skipped when doCheckDates is false, as in fulfillItems and receiveOrder,
      // which have just refreshed the rows.
      if(!DateUtil.isEqual(receiptItemFpo.getDateLastModified(), receiveItem.getDateLastModified(), DateFormat.getDateInstance(DateFormat.SHORT)) && doCheckDates) {
         throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.RECEIPT_NOT_UP_TO_DATE));
      }
      // Inventory parts need a positive location id, found in the location cache, in a group the
      // user may access, and marked receivable.
      if(receiveItem.getPartType() == PartTypeConst.INVENTORY) {
         if(receiveItem.getSuggestedLocationId() <= 0) {
            throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.MISSING_RECEIVE_LOCATION, receiveItem.getPart().getNum()));
         }
         LocationSearch location = CacheListType.LOCATION.getFbData(receiveItem.getSuggestedLocationId());
         if(location == null) {
            throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_FOUND));
         }

         // The denial is logged with the user and group ids before the message naming the group is
         // thrown.
         if(!super.getUserToLgRepository().userHasAccess(location.getLocationGroupId(), getUserID())) {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(location.getLocationGroupId());
            FBLogger.error("LG No Access.\nUser ID: " + getUserID() + "\nLG ID: " + location.getLocationGroupId());
            throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, locationGroupFpo.getName()));
         }

         if(!location.isReceivable()) {
            throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_RECEIVABLE, location.getName()));
         }
      }
      // An outsourced purchase line cannot receive more than the row holds; a row of 5 with 6 to
      // receive throws. The line is looked up by the item's PO item id.
      if(receiptItemFpo.getOrderTypeId() == OrderTypeConst.PO.getId()) {
         PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiveItem.getPoItemId());
         if(poItemFpo != null && poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId() && receiptItemFpo.getQty().lessThan(receiveItem.getQuantity())) {
            throw new FBException("You cannot receive more than was out sourced on a Purchase Order.");
         }
      }
      return true;
   }

   /**
    * Recomputes and saves the status of every line of the purchase order against the given receipt
    * type.
    */
   private void updatePoItemsStatus(int poId, int receiptTypeId)
   {
      for(PurchaseOrderItemFpo poItemFpo : getPoItemRepository().findAllByPOId(poId))
         updatePoItemStatus(poItemFpo, receiptTypeId);
   }

   /**
    * Sets a PO line's status from its fulfilled quantity, from the quantity reconciled across
    * receipt rows, or from both, depending on the receipt type, and saves it. Credit return, misc
    * credit and close-short lines are left alone.
    */
   public void updatePoItemStatus(PurchaseOrderItemFpo poItemFpo, int receiptTypeId)
   {
      if(poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() ||
         poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId() ||
         poItemFpo.getStatusId() == POItemStatusConst.CLOSED_SHORT.getId()) {
         return;
      }

      Quantity qtyReconciled = getReceiptItemRepository().getQtyReconciled(poItemFpo.getId(), OrderTypeConst.PO.getId());
      Quantity qtyReceived = poItemFpo.getQtyFulfilled();
      Quantity qtyNeeded = poItemFpo.getQtyToFulfill();

      // Example: 10 to fulfill, 4 fulfilled and 10 reconciled. Receipt type 20 gives PARTIAL from
      // the 4 received, type 30 gives FULFILLED from the 10 reconciled, and any other type gives
      // PARTIAL because both must reach 10.
      switch(receiptTypeId) {
         case 20:
            if(qtyReceived.greaterThanOrEqualTo(qtyNeeded)) {
               poItemFpo.setStatusId(POItemStatusConst.FULFILLED.getId());
            } else if(qtyReceived.lessThanOrEqualTo(0)) {
               poItemFpo.setStatusId(POItemStatusConst.ENTERED.getId());
            } else {
               poItemFpo.setStatusId(POItemStatusConst.PARTIAL.getId());
            }
            break;
         case 30:
            if(qtyReconciled.greaterThanOrEqualTo(qtyNeeded)) {
               poItemFpo.setStatusId(POItemStatusConst.FULFILLED.getId());
            } else if(qtyReconciled.lessThanOrEqualTo(0)) {
               poItemFpo.setStatusId(POItemStatusConst.ENTERED.getId());
            } else {
               poItemFpo.setStatusId(POItemStatusConst.PARTIAL.getId());
            }
            break;
         default:
            if(qtyReceived.greaterThanOrEqualTo(qtyNeeded) && qtyReconciled.greaterThanOrEqualTo(qtyNeeded)) {
               poItemFpo.setStatusId(POItemStatusConst.FULFILLED.getId());
            } else if(qtyReceived.lessThanOrEqualTo(0) && qtyReconciled.lessThanOrEqualTo(0) && poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {
               poItemFpo.setStatusId(POItemStatusConst.SHIPPED.getId());
            } else if(qtyReceived.lessThanOrEqualTo(0) && qtyReconciled.lessThanOrEqualTo(0)) {
               poItemFpo.setStatusId(POItemStatusConst.ENTERED.getId());
            } else {
               poItemFpo.setStatusId(POItemStatusConst.PARTIAL.getId());
            }
      }
      getPoItemRepository().save(poItemFpo);
   }

   /**
    * Copies location, type, quantity, reject details, unit of measure, shipping fields, dates and
    * ref number from the caller onto the row in place and returns the same row. Costs are copied
    * only for unsplit rows.
    */
   private ReceiptItemFpo updateItemDetailFpo(ReceiptItemFpo receiptItemFpo, ReceiveItem receiveItem, boolean wasSplit) {
      receiptItemFpo.setLocationId(receiveItem.getSuggestedLocationId());
      receiptItemFpo.setTypeId(receiveItem.getItemType());
      receiptItemFpo.setQty(receiveItem.getQuantity());
      receiptItemFpo.setReason(receiveItem.getRejectReason());
      receiptItemFpo.setResponsibilityId(receiveItem.getRejectResponsibilityId());
      receiptItemFpo.setShipItemId(receiveItem.getShipItemId());
      receiptItemFpo.setUomId(receiveItem.getUomId());
      receiptItemFpo.setTrackingNum(receiveItem.getTrackingNum());
      receiptItemFpo.setCarrierId(receiveItem.getCarrierId());
      receiptItemFpo.setCarrierServiceId(receiveItem.getCarrierServiceId());
      receiptItemFpo.setPackageCount(receiveItem.getPackageCount());
      receiptItemFpo.setDeliverTo(receiveItem.getDeliverTo());
      receiptItemFpo.setDateReceived(receiveItem.getDateReceived());
      receiptItemFpo.setDateReconciled(receiveItem.getDateReconciled());
      receiptItemFpo.setRefNo(receiveItem.getRefNo());

      // Negative ship item ids are stored as 0, overriding the raw value set just above.
      if(receiveItem.getShipItemId() < 0) {
         receiptItemFpo.setShipItemId(0);
      } else {
         receiptItemFpo.setShipItemId(receiveItem.getShipItemId());
      }

      if(receiveItem.getCustomerId() > 0) {
         receiptItemFpo.setCustomerId(receiveItem.getCustomerId());
      } else {
         receiptItemFpo.setCustomerId(0);
      }

      // A split row already carries prorated or caller-supplied totals from splitReceiveItem, so
      // they are kept. An unsplit row takes the caller's totals.
      if(!wasSplit) {
         receiptItemFpo.setBilledTotalCost(receiveItem.getBilledTotalCost());
         receiptItemFpo.setLandedTotalCost(receiveItem.getLandedTotalCost());
         
         receiptItemFpo.setMcBilledTotalCost(receiveItem.getMcBilledTotalCost());
         receiptItemFpo.setMcLandedTotalCost(receiveItem.getMcLandedTotalCost());
      }
      return receiptItemFpo;
   }

   /**
    * Deletes every receipt of an order with its rows and returns the receipt ids. It throws as
    * soon as a row past status 10 is found; rows met before that have already been deleted in this
    * call.
    */
   @FbTransactional
   public List<Integer> deleteReceipts(int orderId, int orderType) throws FBException {
      List<ReceiptFpo> receiptFpos = getReceiptRepository().findAllByOrderId(orderId, orderType);
      List<Integer> receiptIds = new ArrayList<>();
      for (ReceiptFpo receiptFpo : receiptFpos) {
         for(ReceiptItemFpo receiptItemFpo : getReceiptItemRepository().findByReceiptId(receiptFpo.getId())) {
            if(receiptItemFpo.getStatusId() > 10) {
               throw new FBException("Cannot unissue this order.  Items have already been received.");
            }
            getReceiptItemRepository().delete(receiptItemFpo);
         }
         receiptIds.add(receiptFpo.getId());
         deleteAndFireEvent(receiptFpo);
      }
      return receiptIds;
   }

   /**
    * Brings the receipt items of an order in line with the order's current items.
    *
    * @param orderId
    */
   @FbTransactional
   public void updateRecieptDetails(int orderId, int orderTypeId) {
      // Order types other than PO, SO and TO match no case and nothing happens.
      OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
      switch(orderType) {
         case PO:
            updatePoReceipts(orderId);
            break;
         case SO:
            updateSoReciepts(orderId);
            break;
         case TO:
            updateToReceipts(orderId);
            break;
      }
   }

   /**
    * Only ship-type transfers get receipts. DATA_SEND items go on the ship-to group's receipt and
    * all others on the from group's receipt. Each receipt is created on demand and kept only if
    * some item lands on it. Unfulfilled items get their entered (status 10) row created or
    * resized. Afterwards, entered rows whose transfer item is gone are deleted.
    */
   private void updateToReceipts(int orderId) {
      XoFpo toFpo = getXoRepository().findById(orderId);
      if(toFpo.getTypeId() != TOTypeConst.SHIP.getId()) {
         return;
      }

      ReceiptFpo toReceiptFpo = getReceiptRepository().findByOrderIdLocGroup(orderId, OrderTypeConst.TO.getId(), toFpo.getShipToLGId());
      ReceiptFpo fromReceiptFpo = getReceiptRepository().findByOrderIdLocGroup(orderId, OrderTypeConst.TO.getId(), toFpo.getFromLGId());
      // When both ends are the same group, the loaded receipt is handled only as the ship-to
      // receipt; from-side items then get a receipt created for them.
      if(toFpo.getShipToLGId() == toFpo.getFromLGId()) {
         fromReceiptFpo = null;
      }

      boolean keepToRecord = false;
      boolean keepFromRecord = false;
      ArrayList<Integer> toItemList = new ArrayList<>();
      ArrayList<Integer> fromItemList = new ArrayList<>();
      List<XoItemFpo> toItemFPOs = getXoItemRepository().findAllByXOId(orderId);
      for(XoItemFpo toItemFpo : toItemFPOs) {
         int receiptId;
         int toItemType = toItemFpo.getTypeId();
         if(toItemType == TOItemTypeConst.DATA_SEND.getId()) {
            if(toReceiptFpo == null) {
               toReceiptFpo = createReceiptFpo(orderId, OrderTypeConst.TO.getId(), toFpo.getShipToLGId());
            }
            keepToRecord = true;
            receiptId = toReceiptFpo.getId();
            toItemList.add(toItemFpo.getId());
         } else {
            if(fromReceiptFpo == null) {
               fromReceiptFpo = createReceiptFpo(orderId, OrderTypeConst.TO.getId(), toFpo.getFromLGId());
            }
            keepFromRecord = true;
            receiptId = fromReceiptFpo.getId();
            fromItemList.add(toItemFpo.getId());
         }

         // Items at or past FULFILLED still keep their receipt and their entered rows through the
         // lists above, but get no row work.
         if(toItemFpo.getStatusId() >= TOItemStatusConst.FULFILLED.getId()) {
            continue;
         }

         ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findByStatusOrderItemAndReceiptId(10, toItemFpo.getId(), receiptId, OrderTypeConst.TO.getId());
         Quantity receivableQty = getReceiptItemRepository().getReceivableQty(toItemFpo.getId(), OrderTypeConst.TO.getId());
         Quantity toItemQty = toItemFpo.getQtyToFulfill();
         if(!receivableQty.equals(toItemQty)) {
            Quantity newQuantity;
            if(receivableQty.lessThan(toItemQty)) {
               newQuantity = toItemQty.subtract(receivableQty);
            } else {
               newQuantity = receivableQty.subtract(toItemQty);
            }
            if(receiptItemFpo != null) {
               receiptItemFpo.setQty(toItemQty.subtract(toItemFpo.getQtyFulfilled()));
            } else {
               receiptItemFpo = createItemDetailFpo(toItemFpo, newQuantity, receiptId, toFpo.getCarrierId(), toFpo.getCarrierServiceId());
            }
         } else if(receivableQty.equals(0)) {
            receiptItemFpo = createItemDetailFpo(toItemFpo, toItemQty, receiptId, toFpo.getCarrierId(), toFpo.getCarrierServiceId());
         }

         // Rows found or made have their unit of measure and carrier refreshed from the order.
         // When no entered row exists and none was made, one for the full line quantity is
         // created.
         if(receiptItemFpo != null) {
            if(toItemFpo.getUomId() != receiptItemFpo.getUomId()) {
               receiptItemFpo.setUomId(toItemFpo.getUomId());
            }
            receiptItemFpo.setCarrierId(toFpo.getCarrierId());
            receiptItemFpo.setCarrierServiceId(toFpo.getCarrierServiceId());

         } else {
            receiptItemFpo = createItemDetailFpo(toItemFpo, toItemQty, receiptId, toFpo.getCarrierId(), toFpo.getCarrierServiceId());
         }
         getReceiptItemRepository().save(receiptItemFpo);
      }

      // Entered rows on the ship-to receipt whose transfer item is no longer in the order are
      // deleted; rows past status 10 stay.
      if(toReceiptFpo != null) {
         List<ReceiptItemFpo> receiptItemFpos = getReceiptItemRepository().findByStatusAndReceiptId(10, toReceiptFpo.getId());
         for(ReceiptItemFpo receiptItemFpo : receiptItemFpos) {
            if(!toItemList.contains(receiptItemFpo.getXoItemId())) {
               getReceiptItemRepository().delete(receiptItemFpo);
            }
         }
         // A receipt that got no items is deleted along with the event; otherwise its status is
         // recomputed.
         if(keepToRecord) {
            updateReceiptStatus(toReceiptFpo.getId());
         } else {
            deleteAndFireEvent(toReceiptFpo);
         }
      }
      if(fromReceiptFpo != null) {
         List<ReceiptItemFpo> receiptItemFpos = getReceiptItemRepository().findByStatusAndReceiptId(10, fromReceiptFpo.getId());
         for(ReceiptItemFpo receiptItemFpo : receiptItemFpos) {
            if(!fromItemList.contains(receiptItemFpo.getXoItemId())) {
               getReceiptItemRepository().delete(receiptItemFpo);
            }
         }
         if(keepFromRecord) {
            updateReceiptStatus(fromReceiptFpo.getId());
         } else {
            deleteAndFireEvent(fromReceiptFpo);
         }
      }
   }

   /**
    * Loads the sales order and rebuilds its receipt rows.
    */
   private void updateSoReciepts(int orderId) {
      SalesOrderFpo soFpo = getSoRepository().findById(orderId);
      updateSoReciepts(soFpo);
   }

   /**
    * Only credit-return lines of a sales order are received. The receipt is created with type 20
    * when missing, and it follows the order's location group. Each unfulfilled line's entered row
    * is created or resized, then priced at unit price times the remaining quantity. Entered rows
    * of lines no longer present are deleted, and the receipt is dropped when the order has no
    * credit-return lines.
    */
   private void updateSoReciepts(SalesOrderFpo soFpo)
   {
      boolean keepRecord = false;
      ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(soFpo.getId(), OrderTypeConst.SO.getId());
      if(receiptFpo == null) {
         receiptFpo = createReceiptFpo(soFpo.getId(), OrderTypeConst.SO.getId(), soFpo.getLocationGroupId(), 20);
      } else if(receiptFpo.getLocationGroupId() != soFpo.getLocationGroupId()) {
         receiptFpo.setLocationGroupId(soFpo.getLocationGroupId());
         saveAndFireEvent(receiptFpo);
      }
      int receiptId = receiptFpo.getId();

      Set<Integer> soItemSet = new HashSet<>();
      List<SalesOrderItemFpo> salesOrderItemFpos = getSoItemRepository().findAllBySOId(soFpo.getId());
      for(SalesOrderItemFpo soItemFpo : salesOrderItemFpos) {
         int soItemType = soItemFpo.getTypeId();
         if(soItemType != SOItemTypeConst.CREDIT_RETURN.getId()) {
            continue;
         }

         soItemSet.add(soItemFpo.getId());
         keepRecord = true;

         if(soItemFpo.getStatusId() >= SOItemStatusConst.FULFILLED.getId()) {
            continue;
         }

         ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findByStatusOrderItemAndReceiptId(10, soItemFpo.getId(), receiptId, OrderTypeConst.SO.getId());
         Quantity receivableQty = getReceiptItemRepository().getReceivableQty(soItemFpo.getId(), OrderTypeConst.SO.getId());
         Quantity soItemQty = soItemFpo.getQtyToFulfill();
         if(!receivableQty.equals(soItemQty)) {
            Quantity newQuantity;
            if(receivableQty.lessThan(soItemQty)) {
               newQuantity = soItemQty.subtract(receivableQty);
            } else {
               newQuantity = receivableQty.subtract(soItemQty);
            }
            if(receiptItemFpo != null) {
               receiptItemFpo.setQty(soItemQty.subtract(soItemFpo.getQtyFulfilled()));
            } else {
               receiptItemFpo = createItemDetailFpo(soItemFpo, newQuantity, receiptId, soFpo.getCarrierId(), soFpo.getCarrierServiceId(), soFpo.getCurrencyRate());
            }
         } else if(receivableQty.equals(0)) {
            receiptItemFpo = createItemDetailFpo(soItemFpo, soItemQty, receiptId, soFpo.getCarrierId(), soFpo.getCarrierServiceId(), soFpo.getCurrencyRate());
         }

         if(receiptItemFpo != null) {
            if(soItemFpo.getUomId() != receiptItemFpo.getUomId()) {
               receiptItemFpo.setUomId(soItemFpo.getUomId());
            }

            // Tax id and rate are synced from the line only when PropertyUtil.isUs() is false.
            if(!PropertyUtil.isUs() && soItemFpo.getTaxId() != receiptItemFpo.getTaxId()) {
               receiptItemFpo.setTaxId(soItemFpo.getTaxId());
               receiptItemFpo.setTaxRate(soItemFpo.getTaxRate());
            }
            // Example: unit price 4.00, 10 to fulfill and 3 fulfilled give a fulfilled price of
            // 12.00 and 40.00 − 12.00 = 28.00 remaining. That amount is used as billed and landed,
            // and the multi-currency totals convert it with the order's currency rate.
            Money fulfilledPrice = soItemFpo.getUnitPrice().multiply(soItemFpo.getQtyFulfilled()).round();
            Money totalPriceRemaining = soItemFpo.getUnitPrice().multiply(soItemFpo.getQtyToFulfill()).subtract(fulfilledPrice);
            
            receiptItemFpo.setBilledTotalCost(totalPriceRemaining);
            receiptItemFpo.setLandedTotalCost(totalPriceRemaining);
            receiptItemFpo.setMcBilledTotalCost(UtilCurrency.convertFromHomeCurrency(totalPriceRemaining, soFpo.getCurrencyRate()));
            receiptItemFpo.setMcLandedTotalCost(receiptItemFpo.getMcBilledTotalCost());
            receiptItemFpo.setCarrierId(soFpo.getCarrierId());
            receiptItemFpo.setCarrierServiceId(soFpo.getCarrierServiceId());
            getReceiptItemRepository().save(receiptItemFpo);
         }

      }

      // Entered rows for lines that are gone or no longer credit returns are deleted; rows past
      // status 10 remain.
      List<ReceiptItemFpo> receiptItemFpos = getReceiptItemRepository().findByStatusAndReceiptId(10, receiptId);
      for(ReceiptItemFpo receiptItemFpo : receiptItemFpos) {
         if(!soItemSet.contains(receiptItemFpo.getSoItemId())) {
            getReceiptItemRepository().delete(receiptItemFpo);
         }
      }

      if(keepRecord) {
         updateReceiptStatus(receiptFpo.getId());
      } else {
         deleteAndFireEvent(receiptFpo);
      }
   }

   /**
    * Keeps a purchase order's single receipt aligned with its purchase, outsourced, misc purchase
    * and shipping lines; other line types are ignored and their entered rows removed. Unfulfilled
    * lines get their entered row created or resized and repriced to the unfulfilled part of the
    * line total. The receipt follows the order's location group and is deleted when no counted
    * line remains.
    */
   private void updatePoReceipts(int orderId)
   {
      PurchaseOrderFpo poFpo = getPoRepository().findById(orderId);
      boolean keepRecord = false;
      ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(orderId, OrderTypeConst.PO.getId());
      if (receiptFpo == null) {
         receiptFpo = createReceiptFpo(orderId, OrderTypeConst.PO.getId(), poFpo.getLocationGroupId());
      }
      else if (receiptFpo.getLocationGroupId() != poFpo.getLocationGroupId()) {
         receiptFpo.setLocationGroupId(poFpo.getLocationGroupId());
         receiptFpo = saveAndFireEvent(receiptFpo);
      }
      int receiptId = receiptFpo.getId();

      Set<Integer> poItemSet = new HashSet<>();
      List<PurchaseOrderItemFpo> poItemFpoList = getPoItemRepository().findAllByPOId(orderId);
      for(PurchaseOrderItemFpo poItemFpo : poItemFpoList) {
         int poItemType = poItemFpo.getTypeId();
         if(poItemType != POItemTypeConst.PURCHASE.getId() && poItemType != POItemTypeConst.OUT_SOURCED.getId() &&
                 poItemType != POItemTypeConst.MISC_PURCHASE.getId() && poItemType != POItemTypeConst.SHIPPING.getId()) {
            continue;
         }

         poItemSet.add(poItemFpo.getId());
         keepRecord = true;

         if(poItemFpo.getStatusId() >= POItemStatusConst.FULFILLED.getId()) {
            continue;
         }

         ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findByStatusOrderItemAndReceiptId(10, poItemFpo.getId(), receiptId, OrderTypeConst.PO.getId());
         Quantity receivableQty = getReceiptItemRepository().getReceivableQty(poItemFpo.getId(), OrderTypeConst.PO.getId());
         Quantity poItemQty = poItemFpo.getQtyToFulfill();
         if(!receivableQty.equals(poItemQty)) {
            Quantity newQuantity;
            if(receivableQty.lessThan(poItemQty)) {
               newQuantity = poItemQty.subtract(receivableQty);
            } else {
               newQuantity = receivableQty.subtract(poItemQty);
            }
            if(receiptItemFpo == null) {
               receiptItemFpo = createItemDetailFpo(poItemFpo, newQuantity, receiptId, poFpo.getCarrierId(), poFpo.getCarrierServiceId());
            } else {
               receiptItemFpo.setQty(poItemQty.subtract(poItemFpo.getQtyFulfilled()));
            }
         } else if(receivableQty.equals(0)) {
            receiptItemFpo = createItemDetailFpo(poItemFpo, poItemQty, receiptId, poFpo.getCarrierId(), poFpo.getCarrierServiceId());
         }

         if(receiptItemFpo != null) {
            // updateReceiptItemPart takes the outsourced part for outsourced lines and the
            // ordinary part otherwise, and refreshes the part type from the cache.
            if(poItemFpo.getOutsourcedPartId() != receiptItemFpo.getPartId()) {
               updateReceiptItemPart(poItemFpo, receiptItemFpo);
            }

            if(poItemFpo.getUomId() != receiptItemFpo.getUomId()) {
               receiptItemFpo.setUomId(poItemFpo.getUomId());
            }

            if(!PropertyUtil.isUs() && poItemFpo.getTaxId() != receiptItemFpo.getTaxId()) {
               receiptItemFpo.setTaxId(poItemFpo.getTaxId());
               receiptItemFpo.setTaxRate(poItemFpo.getTaxRate());
            }

            receiptItemFpo.setCustomerId(poItemFpo.getCustomerId());

            // Rows are repriced only while quantity remains after subtracting fulfilled and status
            // 20 quantities. For example 10 to fulfill, 4 fulfilled and 6 at status 20 leave 0,
            // and the save below is skipped.
            Quantity qtyLeftToFulfill = poItemFpo.getQtyToFulfill().subtract(poItemFpo.getQtyFulfilled());
            Quantity qtyReconciled = getReceiptItemRepository().getQtyByStatus(20, poItemFpo.getId(), OrderTypeConst.PO.getId());
            qtyLeftToFulfill = qtyLeftToFulfill.subtract(qtyReconciled);

            if (qtyLeftToFulfill.lessThanOrEqualTo(0)){
               continue;
            }

            // Example: unit cost 2.50 and total 25.00 for 10 units, 3 fulfilled: the fulfilled
            // cost is 7.50 and 17.50 remains. With a multi-currency total of 50.00 the fulfilled
            // share is 50.00 / 10 × 3 = 15.00 and 35.00 remains.
            Money fulfilledCost = poItemFpo.getUnitCost().multiply(poItemFpo.getQtyFulfilled()).round();
            Money mcFulfilledCost = poItemFpo.getMcTotalCost().divide(poItemFpo.getQtyToFulfill()).multiply(poItemFpo.getQtyFulfilled()).round();
            Money totalCostRemaining = poItemFpo.getTotalCost().subtract(fulfilledCost);
            Money mcTotalCostRemaining = poItemFpo.getMcTotalCost().subtract(mcFulfilledCost);
            receiptItemFpo.setBilledTotalCost(totalCostRemaining);
            receiptItemFpo.setLandedTotalCost(totalCostRemaining);
            receiptItemFpo.setMcBilledTotalCost(mcTotalCostRemaining);
            receiptItemFpo.setMcLandedTotalCost(mcTotalCostRemaining);
            receiptItemFpo.setCarrierId(poFpo.getCarrierId());
            receiptItemFpo.setCarrierServiceId(poFpo.getCarrierServiceId());
            
            getReceiptItemRepository().save(receiptItemFpo);
         }

      }

      // Entered rows for dropped or non-counted lines are deleted; rows past status 10 stay.
      List<ReceiptItemFpo> receiptItemFpos = getReceiptItemRepository().findByStatusAndReceiptId(10, receiptId);
      for(ReceiptItemFpo receiptItemFpo : receiptItemFpos) {
         if(!poItemSet.contains(receiptItemFpo.getPoItemId())) {
            getReceiptItemRepository().delete(receiptItemFpo);
         }
      }

      if(keepRecord) {
         updateReceiptStatus(receiptFpo.getId());
      } else {
         deleteAndFireEvent(receiptFpo);
      }
   }

   /**
    * Builds an unsaved status 10, type 1 row for a sales line, priced at unit price times the full
    * quantity to fulfill whatever qty is given. updateSoReciepts reprices it to the remaining
    * amount afterwards.
    */
   public ReceiptItemFpo createItemDetailFpo(SalesOrderItemFpo soItemFpo, Quantity qty, int receiptId, int carrierId, int carrierServiceId, double currencyRate) {
      ReceiptItemFpo receiptItemFpo = new ReceiptItemFpo();
      receiptItemFpo.setCarrierId(carrierId);
      receiptItemFpo.setCarrierServiceId(carrierServiceId);
      receiptItemFpo.setBilledTotalCost(soItemFpo.getUnitPrice().multiply(soItemFpo.getQtyToFulfill()));
      receiptItemFpo.setLandedTotalCost(receiptItemFpo.getBilledTotalCost());
      receiptItemFpo.setMcBilledTotalCost(UtilCurrency.convertFromHomeCurrency(receiptItemFpo.getBilledTotalCost(), currencyRate));
      receiptItemFpo.setMcLandedTotalCost(receiptItemFpo.getMcBilledTotalCost());
      receiptItemFpo.setSoItemId(soItemFpo.getId());
      receiptItemFpo.setOrderTypeId(OrderTypeConst.SO.getId());

      // The part comes from the line's product; without a product the part id stays unset.
      ProductFpo productFpo = getProductRepository().findById(soItemFpo.getProductId());
      if(productFpo != null) {
         receiptItemFpo.setPartId(productFpo.getPartId());
      }
      receiptItemFpo.setQty(qty);
      receiptItemFpo.setReceiptId(receiptId);
      receiptItemFpo.setStatusId(10);
      receiptItemFpo.setTypeId(1);

      // If the part is found in the cache, then the part type is set to the part's type, otherwise
      // the part type is set to MISC or TAX if the soItemFpo type is a tax item.
      PartSearchImpl partSearch = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
      if(partSearch != null && partSearch.getId() > 0) {
         receiptItemFpo.setPartTypeId(partSearch.getTypeID());      
      }
      else if (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()){
         receiptItemFpo.setPartTypeId(PartTypeConst.TAX.getId());
      }
      else {
         receiptItemFpo.setPartTypeId(PartTypeConst.MISC.getId());
      }

      receiptItemFpo.setUomId(soItemFpo.getUomId());
      receiptItemFpo.setTaxId(soItemFpo.getTaxId());
      receiptItemFpo.setTaxRate(soItemFpo.getTaxRate());
      return receiptItemFpo;
   }

   @FbTransactional
   public void updateLocGroup(int typeId, int orderId, int oldLocationGroupId, int newLocationGroupId) {
      ReceiptFpo receiptFpo = getReceiptRepository().findByOrderIdLocGroup(orderId, typeId, oldLocationGroupId);
      if(receiptFpo == null) {
         return;
      }

      receiptFpo.setLocationGroupId(newLocationGroupId);
      saveAndFireEvent(receiptFpo);
   }

   @FbReadOnlyTransactional
   public ReceiptFpo getReceipt(int orderId, int typeId, int locationGroupId) {
      return getReceiptRepository().findByOrderIdLocGroup(orderId, typeId, locationGroupId);
   }

   @FbTransactional
   public void receiveOrder(int locationId, List<ReceiveItem> lineItemList) throws FbiException, FBException {
      List<ReceiveItem> deleteItemList = new ArrayList<>();
      for(ReceiveItem receiveItem: lineItemList) {
         // Items still waiting on a shipment, as isXoItemLocked and isOutSourcedLocked define it,
         // cannot be received here.
         if(isXoItemLocked(receiveItem) || isOutSourcedLocked(receiveItem)) {
            deleteItemList.add(receiveItem);
            continue;
         }
         receiveItem.setItemType(10);
         receiveItem.setSuggestedLocationId(locationId);
      }
      lineItemList.removeAll(deleteItemList);
      if(!Util.isEmpty(lineItemList)) {
         // Order receiving reconciles first and then receives the reconciled copies, both with
         // date checks off.
         lineItemList = reconcileItems(lineItemList, false);
         receiveItems(lineItemList, false);
      }
   }

   @FbTransactional
   public int getDefaultReceivingLocationId(int partId, int partTypeId, int locationGroupId) {
      int defaultLocationId = 0;
      if(partTypeId == PartTypeConst.INVENTORY.getId())
      {
         if(SystemPropertyConst.RECEIVING_USE_DEF_RECEIVING_LOC.getBoolean()) {
            defaultLocationId = getDefaultReceiveLocationId(locationGroupId);
            if(defaultLocationId <= 0) {
               // Negative results from getPartDefaultLocationId mean an unusable default and count
               // as not found, so -7 falls back like 0.
               defaultLocationId = getPartDefaultLocationId(partId, locationGroupId);
            }
         } else {
            defaultLocationId = getPartDefaultLocationId(partId, locationGroupId);
            if(defaultLocationId <= 0) {
               defaultLocationId = getDefaultReceiveLocationId(locationGroupId);
            }
         }

         // The group scan returns the first active, receivable location in repository order; when
         // none qualifies the non-positive value found so far is returned.
         if(defaultLocationId <= 0) {
            if(locationGroupId <= 0) {
               for(Integer userLocationGroupId: logicLocationGroup.getUserLocationGroups()) {
                  for(LocationFpo locationFpo : getLocationRepository().findAllByGroupId(userLocationGroupId)) {
                     if(locationFpo.isActiveFlag() && locationFpo.isReceivable()) {
                        return locationFpo.getId();
                     }
                  }
               }
            } else {
               for(LocationFpo locationFpo : getLocationRepository().findAllByGroupId(locationGroupId)) {
                  if(locationFpo.isActiveFlag() && locationFpo.isReceivable()) {
                     return locationFpo.getId();
                  }
               }
            }
         }
      }
      return defaultLocationId;
   }
   
   /**
    * With no group given, the user's location group from the user-to-group repository is used. A
    * found default returns its id when active and receivable, and its negated id otherwise:
    * inactive location 7 gives -7. With no default it returns 0.
    */
   private int getPartDefaultLocationId(int partId, int locationGroupId) {
      if(locationGroupId <= 0){
         locationGroupId = getUserToLgRepository().findLocationGroupIdByUserId(getUserID());
      }
      DefaultLocationFpo defaultLocationFpo = getDefaultLocationRepository().findByPartLocationGroup(partId, locationGroupId);
      if(defaultLocationFpo != null) {
         LocationSearch location = CacheListType.LOCATION.getFbData(defaultLocationFpo.getLocationId());
         if(location.isActive() && location.isReceivable()) {
            return location.getId();
         } else {
            return location.getId() * - 1;
         }
      }
      return 0;
   }

   /**
    * Looks up the RECEIVING-type default location of the given group, or of the first of the
    * user's groups when none is given. It returns 0 unless that location exists and is receivable.
    * The lookup indexes [0], so the user must belong to at least one group.
    */
   private int getDefaultReceiveLocationId(int locationGroupId) {
      if(locationGroupId > 0) {
         LocationFpo defaultLocation = getLocationRepository().findDefaultLocationByType(LocationTypeConst.RECEIVING.getId(), locationGroupId);
         if(defaultLocation != null && defaultLocation.isReceivable()) {
            return defaultLocation.getId();
         }
      } else {
         LocationFpo defaultLocation = getLocationRepository().findDefaultLocationByType(LocationTypeConst.RECEIVING.getId(), logicLocationGroup.getUserLocationGroups()[0]);
         if(defaultLocation != null && defaultLocation.isReceivable()) {
            return defaultLocation.getId();
         }
      }
      return 0;
    }

   @FbReadOnlyTransactional
   public int getDefaultReceivingLocationId(PartFpo partFpo, int locationGroupId) {
      return getDefaultReceivingLocationId(partFpo.getId(), partFpo.getTypeId(), locationGroupId);
   }

   @FbTransactional
   public void removeEnteredItems(List<Integer> selectedIdsToCloseShort, boolean shouldOrderStatusChange, ReceiptFpo receiptFpo) throws FBException{
      if(receiptFpo == null) {
         return;
      }

      int receiptId = receiptFpo.getId();
      List<ReceiptItemFpo> itemList = getReceiptItemRepository().findByStatusAndReceiptId(10, receiptId);

      if(Util.isEmpty(selectedIdsToCloseShort) || shouldOrderStatusChange) {
         for(ReceiptItemFpo receiptItemFpo : itemList) {
            removePostItems(receiptItemFpo);
            getReceiptItemRepository().delete(receiptItemFpo);
         }
      } else {
         for(Integer closeShortId : selectedIdsToCloseShort) {
            for(ReceiptItemFpo receiptItemFpo : itemList) {
               // Post records are removed only for the matched item.
               int baseRecordId = getOrderItemId(receiptItemFpo);
               if(baseRecordId == closeShortId) {
                  removePostItems(receiptItemFpo);
                  getReceiptItemRepository().delete(receiptItemFpo);
                  // Only the first matching row per selected id is removed, so a line with two
                  // entered rows keeps one.
                  break;
               }
            }
         }
      }
      if(Util.isEmpty(getReceiptItemRepository().findAllByReceiptId(receiptId))) {
         deleteAndFireEvent(receiptFpo);
      } else {
         updateReceiptStatus(receiptId);
      }
   }

   /**
    * Any order type other than PO and TO is read as a sales line.
    */
   private int getOrderItemId(ReceiptItemFpo receiptItem) {
      switch(OrderTypeConst.getConstant(receiptItem.getOrderTypeId())) {
         case PO:
            return receiptItem.getPoItemId();
         case TO:
            return receiptItem.getXoItemId();
         default:
            return receiptItem.getSoItemId();
      }
   }

   /**
    * Deletes each post record linked to the row together with all its items. A record still
    * waiting to void an item receipt or a bill throws instead, naming the accounting display name.
    */
   private void removePostItems(ReceiptItemFpo receiptItemFpo) throws FBException {
      for(PostPoItemFpo postPoItemFpo: getPostPoItemRepository().findByReceiptItemIdOnly(receiptItemFpo.getId())) {
         PostPoFpo postPoFpo = getPostPoRepository().findById(postPoItemFpo.getPostPoId());
         if(postPoFpo.getStatusId() == PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId()) {
            throw new FBException("Cannot remove receipt item, please post to " + PropertyUtil.getAccountingDisplayName() + " and try again.");
         }
         if(postPoFpo.getStatusId() == PostOrderStatusConst.FOR_VOID_BILL.getId()) {
            throw new FBException("Cannot remove bill, please post to " + PropertyUtil.getAccountingDisplayName() + " and try again.");
         }

         getPostPoItemRepository().deleteAllPostPoId(postPoFpo.getId());
         getPostPoRepository().delete(postPoFpo);
      }
   }

   /**
    * Builds an unsaved status 10, type 1 row priced at the line's full home and multi-currency
    * totals, with the vendor-bill flag set and the line's customer and tax copied.
    */
   public ReceiptItemFpo createItemDetailFpo(PurchaseOrderItemFpo poItemFpo, Quantity qty, int receiptId, int carrierId, int carrierServiceId) {
      ReceiptItemFpo receiptItemFpo = new ReceiptItemFpo();
      receiptItemFpo.setCarrierId(carrierId);
      receiptItemFpo.setCarrierServiceId(carrierServiceId);
      receiptItemFpo.setBilledTotalCost(poItemFpo.getTotalCost());
      receiptItemFpo.setLandedTotalCost(poItemFpo.getTotalCost());
      receiptItemFpo.setMcBilledTotalCost(poItemFpo.getMcTotalCost());
      receiptItemFpo.setMcLandedTotalCost(poItemFpo.getMcTotalCost());
      receiptItemFpo.setPoItemId(poItemFpo.getId());
      receiptItemFpo.setOrderTypeId(OrderTypeConst.PO.getId());
      receiptItemFpo.setQty(qty);
      receiptItemFpo.setReceiptId(receiptId);
      receiptItemFpo.setStatusId(10);
      receiptItemFpo.setTypeId(1);
      receiptItemFpo.setBillVendorFlag(true);
      receiptItemFpo.setCustomerId(poItemFpo.getCustomerId());
      receiptItemFpo.setTaxId(poItemFpo.getTaxId());
      receiptItemFpo.setTaxRate(poItemFpo.getTaxRate());

      updateReceiptItemPart(poItemFpo, receiptItemFpo);

      receiptItemFpo.setUomId(poItemFpo.getUomId());
      return receiptItemFpo;
   }

   /**
    * Builds an unsaved status 10, type 1 row for a transfer line. All four totals are the line's
    * total cost, and the part type comes from the cache, with MISC when the part is not cached.
    */
   public ReceiptItemFpo createItemDetailFpo(XoItemFpo toItemFpo, Quantity qty, int receiptId, int carrierId, int carrierServiceId) {
      ReceiptItemFpo receiptItemFpo = new ReceiptItemFpo();
      receiptItemFpo.setCarrierId(carrierId);
      receiptItemFpo.setCarrierServiceId(carrierServiceId);
      receiptItemFpo.setXoItemId(toItemFpo.getId());
      receiptItemFpo.setOrderTypeId(OrderTypeConst.TO.getId());
      receiptItemFpo.setPartId(toItemFpo.getPartId());
      receiptItemFpo.setQty(qty);
      receiptItemFpo.setReceiptId(receiptId);
      receiptItemFpo.setStatusId(10);
      receiptItemFpo.setTypeId(1);

      Money totalCost = toItemFpo.getTotalCost();
      receiptItemFpo.setBilledTotalCost(totalCost);
      receiptItemFpo.setLandedTotalCost(totalCost);
      receiptItemFpo.setMcBilledTotalCost(totalCost);
      receiptItemFpo.setMcLandedTotalCost(totalCost);
      PartSearchImpl partSearch = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
      if(partSearch != null && partSearch.getId() > 0) {
         receiptItemFpo.setPartTypeId(partSearch.getTypeID());
      } else {
         receiptItemFpo.setPartTypeId(PartTypeConst.MISC.getId());
      }

      receiptItemFpo.setUomId(toItemFpo.getUomId());
      return receiptItemFpo;
   }

   /**
    * Outsourced lines receive their outsourced part and all other lines their ordinary part. The
    * part type is read from the cache, and an uncached or id 0 part becomes MISC.
    */
   private void updateReceiptItemPart(PurchaseOrderItemFpo poItemFpo, ReceiptItemFpo receiptItemFpo) {
      if(poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {
         receiptItemFpo.setPartId(poItemFpo.getOutsourcedPartId());
      } else {
         receiptItemFpo.setPartId(poItemFpo.getPartId());
      }

      PartSearchImpl partSearch = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
      if(partSearch != null && partSearch.getId() > 0) {
         receiptItemFpo.setPartTypeId(partSearch.getTypeID());
      } else {
         receiptItemFpo.setPartTypeId(PartTypeConst.MISC.getId());
      }
   }

   /**
    * Receipts created without a type get type 10; updateSoReciepts passes 20 instead.
    */
   private ReceiptFpo createReceiptFpo(int orderId, int orderType, int locationGroupId) {
      return createReceiptFpo(orderId, orderType, locationGroupId, 10);
   }

   /**
    * Creates a status 10 receipt for the current user, setting the PO, SO or TO id by order type.
    * It is saved with the change event before the order history entry is written, because the
    * entry needs the new receipt id.
    */
   private ReceiptFpo createReceiptFpo(int orderId, int orderTypeId, int locationGroupId, int receiptType) {
      ReceiptFpo receiptFpo = new ReceiptFpo();
      switch (OrderTypeConst.getConstant(orderTypeId)){
         case PO:
            receiptFpo.setPoId(orderId);
            break;
         case SO:
            receiptFpo.setSoId(orderId);
            break;
         case TO:
            receiptFpo.setXoId(orderId);
            break;

      }
      receiptFpo.setOrderTypeId(orderTypeId);
      receiptFpo.setStatusId(10);
      receiptFpo.setUserId(getUserID());
      receiptFpo.setLocationGroupId(locationGroupId);
      receiptFpo.setTypeId(receiptType);
      receiptFpo = saveAndFireEvent(receiptFpo);

      logicOrderHistory.createOrderHistory(orderTypeId, orderId, "Receipt Created", RecordTypeConst.RECEIPT.getId(), receiptFpo.getId());
      return receiptFpo;
   }

   @FbTransactional
   public void rejectItem(int receiveItemId, Quantity qtyReject, int responsibleId, String reason, Tracking tracking)
   {
      ReceiptItemFpo rejectItem = getReceiptItemRepository().findById(receiveItemId).clone();
      rejectItem.setId(-1);
      rejectItem.setQty(qtyReject);

      rejectItem.setBilledTotalCost(Money.ZERO);
      rejectItem.setMcBilledTotalCost(Money.ZERO);
      rejectItem.setLandedTotalCost(Money.ZERO);
      rejectItem.setMcLandedTotalCost(Money.ZERO);

      rejectItem.setTypeId(20);
      rejectItem.setStatusId(30);

      rejectItem.setReason(reason);
      if(responsibleId > 0){
         rejectItem.setResponsibilityId(responsibleId);
      }

      rejectItem = getReceiptItemRepository().save(rejectItem);

      TrackingUtil.saveAssocTracking(tracking, qtyReject, RecordTypeConst.RECEIPT_ITEM, rejectItem.getId(), getEveModule());
   }

   /**
    * Counts rows by status, leaving out type 20 rows and counting type 30 rows with a reconcile
    * date as 40. Any row at 10 makes the receipt 10. Otherwise the receipt becomes 40 when all
    * counted rows are 40 or the receipt type is 20 or 30. It becomes 30 with some 30s and no 20s,
    * 20 with some 20s and no 30s, and 40 when neither occurs. Examples: 30, 30, 40 gives 30; 20
    * and 30 together saves the receipt unchanged; no counted rows gives 40.
    */
   private void updateReceiptStatus(int receiptId) {
      Map<Integer, Integer> statusMap = new HashMap<>();
      int total = 0;
      for(ReceiptItemFpo itemDetailFpo: getReceiptItemRepository().findByReceiptId(receiptId)) {
         int statusId = itemDetailFpo.getStatusId();
         if(itemDetailFpo.getTypeId() == 30 && itemDetailFpo.getDateReconciled() != null) {
            statusId = 40;
         } else if(itemDetailFpo.getTypeId() == 20) {
            continue;
         }
         // Starts a status at 1 the first time it is seen and adds 1 afterwards.
         statusMap.compute(statusId, (k, count) -> count == null ? 1 : count + 1);
         total++;
      }

      ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptId);

      int enteredCount = statusMap.getOrDefault(10, 0);
      if(enteredCount > 0) {
         receiptFpo.setStatusId(10);
         saveAndFireEvent(receiptFpo);
         return;
      }

      int fulfilledCount = statusMap.getOrDefault(40, 0);
      int receivedCount = statusMap.getOrDefault(30, 0);
      int reconciledCount = statusMap.getOrDefault(20, 0);

      if(fulfilledCount == total || receiptFpo.getTypeId() == 20 || receiptFpo.getTypeId() == 30) {
         receiptFpo.setStatusId(40);
         saveAndFireEvent(receiptFpo);
         // The history entry is written with order id 0 and the receipt id as the record.
         logicOrderHistory.createOrderHistory(receiptFpo.getOrderTypeId(), 0, "Receipt Fulfilled", RecordTypeConst.RECEIPT.getId(), receiptFpo.getId());
      } else if(receivedCount > 0 && reconciledCount == 0) {
         receiptFpo.setStatusId(30);
         saveAndFireEvent(receiptFpo);
         logicOrderHistory.createOrderHistory(receiptFpo.getOrderTypeId(), 0, "Receipt Received", RecordTypeConst.RECEIPT.getId(), receiptFpo.getId());
      } else if(receivedCount == 0 && reconciledCount > 0){
         receiptFpo.setStatusId(20);
         saveAndFireEvent(receiptFpo);
         logicOrderHistory.createOrderHistory(receiptFpo.getOrderTypeId(), 0, "Receipt Reconciled", RecordTypeConst.RECEIPT.getId(), receiptFpo.getId());
      } else if(receivedCount == 0) {
         receiptFpo.setStatusId(40);
         saveAndFireEvent(receiptFpo);
      } else {
         saveAndFireEvent(receiptFpo);
      }
   }

   /**
    * Builds an unsaved copy of the order links, part, costs, status, reconcile date, shipping and
    * tax fields. Quantity, receive and bill dates, ref number, location and id are left for the
    * caller to set.
    */
   private ReceiptItemFpo createNewItemDetailFPO(ReceiptItemFpo oldFpo) {
      ReceiptItemFpo itemRecord = new ReceiptItemFpo();
      itemRecord.setTypeId(1);
      itemRecord.setReceiptId(oldFpo.getReceiptId());
      itemRecord.setBilledTotalCost(oldFpo.getBilledTotalCost());
      itemRecord.setLandedTotalCost(oldFpo.getLandedTotalCost());
      itemRecord.setMcBilledTotalCost(oldFpo.getMcBilledTotalCost());
      itemRecord.setMcLandedTotalCost(oldFpo.getMcLandedTotalCost());
      itemRecord.setPartId(oldFpo.getPartId());
      itemRecord.setPartTypeId(oldFpo.getPartTypeId());
      itemRecord.setPoItemId(oldFpo.getPoItemId());
      itemRecord.setSoItemId(oldFpo.getSoItemId());
      itemRecord.setXoItemId(oldFpo.getXoItemId());
      itemRecord.setOrderTypeId(oldFpo.getOrderTypeId());
      itemRecord.setStatusId(oldFpo.getStatusId());
      itemRecord.setUomId(oldFpo.getUomId());
      itemRecord.setDateReconciled(oldFpo.getDateReconciled());
      itemRecord.setTrackingNum(oldFpo.getTrackingNum());
      itemRecord.setCarrierId(oldFpo.getCarrierId());
      itemRecord.setCarrierServiceId(oldFpo.getCarrierServiceId());
      itemRecord.setPackageCount(oldFpo.getPackageCount());
      itemRecord.setDeliverTo(oldFpo.getDeliverTo());
      itemRecord.setShipItemId(oldFpo.getShipItemId());
      itemRecord.setCustomerId(oldFpo.getCustomerId());
      itemRecord.setTaxId(oldFpo.getTaxId());
      itemRecord.setTaxRate(oldFpo.getTaxRate());

      return itemRecord;
   }

   /**
    * Lets LogicAccounting react to a row being split into the original and a new row.
    */
   private void afterReceiptItemSplit(ReceiptItemFpo receiptItemFpo, ReceiptItemFpo newReceiptItemFpo) {
      logicAccounting.onReceiptItemSplit(receiptItemFpo, newReceiptItemFpo);
   }

   /**
    * Only when RECEIVING_UPDATE_VENDOR_PRICING is on, and only for PO rows linked to a purchase
    * line of a real, non-tax part, stores the vendor part's last cost as the multi-currency billed
    * total over quantity. For example 45.00 over 3 gives 15.00. The vendor part is created when
    * none matches vendor, part and unit of measure.
    */
   private void updateVendorLastCost(ReceiptItemFpo receiptItemFpo) {
      if(!SystemPropertyConst.RECEIVING_UPDATE_VENDOR_PRICING.getBoolean()) {
         return;
      }

      ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
      if(receiptFpo.getOrderTypeId() != OrderTypeConst.PO.getId() || receiptItemFpo.getPoItemId() < 1) {
         return;
      }

      PurchaseOrderFpo poFpo = getPoRepository().findById(receiptFpo.getPoId());
      PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());

      if(receiptItemFpo.getPartId() > 0 && receiptItemFpo.getPartTypeId() != PartTypeConst.TAX.getId()
              && poItemFpo.getTypeId() == POItemTypeConst.PURCHASE.getId()) {
         VendorPartFpo vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(poFpo.getVendorId(), receiptItemFpo.getPartId(), receiptItemFpo.getUomId());
         if(vendorPartFpo == null) {
            vendorPartFpo = new VendorPartFpo();
         }
         Money lastCost = receiptItemFpo.getMcBilledTotalCost().divide(receiptItemFpo.getQty());
         vendorPartFpo.setLastCost(lastCost);
         vendorPartFpo.setVendorId(poFpo.getVendorId());
         vendorPartFpo.setPartId(receiptItemFpo.getPartId());
         vendorPartFpo.setVendorPartNumber(poItemFpo.getVendorPartNum());
         vendorPartFpo.setLastDate(new Date());
         vendorPartFpo.setUomId(receiptItemFpo.getUomId());

         getVendorPartRepository().save(vendorPartFpo);
      }
   }

   /**
    * Picks a search column by order type name: order numbers for SO, PO and TO, and customer or
    * vendor name for SO and PO. Anything else gives an empty string.
    */
   private String getColumnByOrderType(ReceiptSearchTransformer data, String column, String orderType) {
      if("orderNum".equalsIgnoreCase(column)) {
         switch(orderType) {
            case "SO":
               return data.getSoNum();
            case "PO":
               return data.getPoNum();
            case "TO":
               return data.getXoNum();
         }
      } else if("contactType".equalsIgnoreCase(column)) {
         switch(orderType) {
            case "SO":
               return data.getCustomerName();
            case "PO":
               return data.getVendorName();
            default:
               return "";
         }
      }

      return "";
   }

   @FbTransactional
   public List<ReceiveItem> calculateLandedCost(ReceiveItem item, List<ReceiveItem> itemList, String landedCostType, CurrencyFpo currencyFpo) throws FBException {
      Money mcTotalCost = item.getMcBilledTotalCost();
      Money totalCost = item.getBilledTotalCost();

      switch(landedCostType) {
         case "Cost":
            return landedCostByCost(totalCost, mcTotalCost, itemList, item.getOrderTypeId(), currencyFpo);
         case "Size":
            return landedCostBySize(totalCost, mcTotalCost, itemList, currencyFpo);
         case "Weight":
            return landedCostByWeight(totalCost, mcTotalCost, itemList, currencyFpo);
         case "Quantity":
            return landedCostByQuantity(totalCost, mcTotalCost, itemList, currencyFpo);

      }
      return new ArrayList<>();
   }

   @FbTransactional
   public void createNewReceipts(List<ReceiveItem> receiveItemList) {
      for(ReceiveItem receiveItem : receiveItemList) {
         ReceiptItemFpo receiptItemFpo = new ReceiptItemFpo();
         if(receiveItem.getPartType() != PartTypeConst.TAX) {
            receiptItemFpo.setPartId(receiveItem.getPart().getID());
         } else {
            receiptItemFpo.setPartId(receiveItem.getTaxRate().getID());
         }
         receiptItemFpo.setPartTypeId(receiveItem.getPartType().getId());
         receiptItemFpo.setQty(receiveItem.getQuantity());
         receiptItemFpo.setReceiptId(receiveItem.getReceiptId());
         receiptItemFpo.setStatusId(receiveItem.getItemStatus());
         receiptItemFpo.setDateReceived(receiveItem.getDateReceived());
         receiptItemFpo.setDateReconciled(receiveItem.getDateReconciled());
         receiptItemFpo.setBilledTotalCost(receiveItem.getBilledTotalCost());
         receiptItemFpo.setLandedTotalCost(receiveItem.getLandedTotalCost());
         receiptItemFpo.setMcBilledTotalCost(receiveItem.getMcBilledTotalCost());
         receiptItemFpo.setMcLandedTotalCost(receiveItem.getMcLandedTotalCost());
         receiptItemFpo.setTypeId(receiveItem.getItemType());
         receiptItemFpo.setUomId(getUomRepository().findByName(receiveItem.getUOMName()).getId());
         receiptItemFpo.setBillVendorFlag(receiveItem.getBillVendorFlag());
         receiptItemFpo.setDateBilled(receiveItem.getBillDate());
         receiptItemFpo.setRefNo(receiveItem.getRefNo());
         receiptItemFpo.setOrderTypeId(receiveItem.getOrderTypeId());
         receiptItemFpo.setSoItemId(receiveItem.getSoItemId());
         receiptItemFpo.setPoItemId(receiveItem.getPoItemId());
         receiptItemFpo.setXoItemId(receiveItem.getXoItemId());
         receiptItemFpo = super.getReceiptItemRepository().save(receiptItemFpo);
         receiveItem.setID(receiptItemFpo.getId());
      }
   }

   @FbTransactional
   public void voidItems(List<Integer> voidList, int voidToStatus) throws FbiException, FBException, ExceptionMainForce {
      List<ReceiptItemFpo> voidItemList = new ArrayList<>();
      // Fills voidItemList with the rows past status 10 and throws when the selection breaks a
      // void rule.
      validateVoidItems(voidList, voidItemList);
      ReceiptFpo receiptFpo = null;
      boolean firsttime = true;
      for(ReceiptItemFpo receiptItemFpo : voidItemList) {
         if(receiptFpo == null) {
            receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
         }
         OrderTypeConst orderType = OrderTypeConst.getConstant(receiptFpo.getOrderTypeId());
         // LogicAccounting is told once, with the whole list, before any row is changed.
         if(firsttime) {
            firsttime = false;
            if(orderType == OrderTypeConst.PO) {
               logicAccounting.onVoidPOReceipt(receiptFpo, voidItemList);
            } else if(orderType == OrderTypeConst.TO) {
               logicAccounting.onVoidXoReceipt(receiptFpo, voidItemList);
            }
         }

         ReceivingInfo receivingInfo = new ReceivingInfo();
         receivingInfo.setReceiptFpo(receiptFpo);

         if(receiptItemFpo.getStatusId() <= 10) {
            throw new FBException("Cannot void this receipt item.  The status is " + ReceiptItemStatusConst.getConstant(receiptItemFpo.getStatusId()) + ".");
         } else if(receiptItemFpo.getSoItemId() == 0 && receiptItemFpo.getPoItemId() == 0 && receiptItemFpo.getXoItemId() == 0) {
            List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findByReceiptItemIdOnly(receiptItemFpo.getId());
            for(PostPoItemFpo postPoItem : postPoItemList) {
               getPostPoItemRepository().delete(postPoItem);
            }
            getReceiptItemRepository().delete(receiptItemFpo);
            continue;
         } else {
            PartFpo partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
            receivingInfo.setPartFpo(partFpo);
         }

         // Original order pricing for the row's quantity. Example: PO unit cost 2.50 × 4 = 10.00,
         // and the multi-currency amount is the line's multi-currency total / quantity to fulfill
         // × 4. Transfers keep tax id 1 and rate 0.
         PurchaseOrderItemFpo poItemFpo = null;
         Money oldTotalCost = Money.ZERO;
         Money oldMcTotalCost = Money.ZERO;
         double oldTaxRate = 0;
         int oldTaxRateId = 1;
         Quantity receiptItemQuantity = receiptItemFpo.getQty();
         switch(orderType){
            case PO:
               poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
               oldTotalCost = poItemFpo.getUnitCost().multiply(receiptItemQuantity);
               oldMcTotalCost = poItemFpo.getMcTotalCost().divide(poItemFpo.getQtyToFulfill()).multiply(receiptItemQuantity);
               receiptItemFpo.setCustomerId(poItemFpo.getCustomerId());
               receivingInfo.setPOItemRecord(poItemFpo);
               oldTaxRateId = poItemFpo.getTaxId();
               oldTaxRate = poItemFpo.getTaxRate();
               break;
            case SO:
               SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(receiptItemFpo.getSoItemId());
               SalesOrderFpo soFpo = getSoRepository().findById(soItemFpo.getSoId());
               oldTotalCost = soItemFpo.getUnitPrice().multiply(receiptItemQuantity);
               oldMcTotalCost = soItemFpo.getMcTotalPrice().divide(soItemFpo.getQtyToFulfill()).multiply(receiptItemQuantity);
               receiptItemFpo.setCustomerId(soFpo.getCustomerId());
               receivingInfo.setSOItemFPO(soItemFpo);
               oldTaxRateId = soItemFpo.getTaxId();
               oldTaxRate = soItemFpo.getTaxRate();
               break;
            case TO:
               XoItemFpo toItemFPO = getXoItemRepository().findById(receiptItemFpo.getXoItemId());
               oldTotalCost = toItemFPO.getTotalCost().divide(toItemFPO.getQtyToFulfill()).multiply(receiptItemQuantity);
               oldMcTotalCost = oldTotalCost;
               receiptItemFpo.setCustomerId(0);
               receivingInfo.setTOItemRecord(toItemFPO);
               break;
         }

         // Restores the order line's tax and clears the ref number and bill date before either
         // void path saves the row.
         resetTaxRefBill(receiptItemFpo, oldTaxRate, oldTaxRateId);

         // A row at status 20 goes straight back to 10 with order pricing and no reconcile date. A
         // transfer row with landed cost must first be reported voidable by CostManager, after
         // which Receiving removes its transit landed cost.
         if(receiptItemFpo.getStatusId() == 20) {
            if(receiptFpo.getOrderTypeId() == OrderTypeConst.TO.getId()) {
               if(receiptItemFpo.getLandedTotalCost().greaterThan(Money.ZERO) && !costManager.isVoidable(receiptItemFpo.getId())) {
                  throw new FBException(Receiving.getVoidErrorMessage(Receiving.VOID_FAILURE_QTY_SOLD_FROM_CL));
               }
               receiving.voidTransitItemLandedCost(receiptItemFpo);
            }
            receiptItemFpo.setBilledTotalCost(oldTotalCost);
            receiptItemFpo.setLandedTotalCost(oldTotalCost);
            receiptItemFpo.setMcBilledTotalCost(oldMcTotalCost);
            receiptItemFpo.setMcLandedTotalCost(oldMcTotalCost);
            receiptItemFpo.setDateReconciled(null);
            receiptItemFpo.setStatusId(10);

            receiptItemFpo = super.getReceiptItemRepository().save(receiptItemFpo);

            // The restored row is merged with other entered rows of the same order line.
            if(receiptItemFpo.getPoItemId() > 0 || receiptItemFpo.getSoItemId() > 0 || receiptItemFpo.getXoItemId() > 0) {
               combineEnteredReceipts(receiptFpo.getId(), getOrderItemId(receiptItemFpo), receiptItemFpo.getOrderTypeId());
            }

            receiptFpo.setStatusId(10);
            saveAndFireEvent(receiptFpo);
            if(orderType == OrderTypeConst.PO){
               updatePoItemStatus(poItemFpo, receiptFpo.getTypeId());
               logicPurchaseOrder.updateStatus(receiptFpo.getPoId());
            }
         } else {
            // Received rows go through voidReceive, then entered rows of the line are merged, and
            // the receipt is deleted once it has no rows left.
            voidReceive(voidToStatus, receiptItemFpo, oldTotalCost, oldMcTotalCost, receivingInfo);
            combineEnteredReceipts(receiptFpo.getId(), getOrderItemId(receiptItemFpo), receiptFpo.getOrderTypeId());
            if(super.getReceiptItemRepository().findByReceiptId(receiptFpo.getId()).isEmpty()) {
               deleteAndFireEvent(receiptFpo);
            }
         }
      }

      // Entered rows of purchase and sales receipts are resized to what is still open on their
      // lines.
      if(receiptFpo != null && receiptFpo.getOrderTypeId() != OrderTypeConst.TO.getId()) {
         resetVoidedQty(receiptFpo.getId(), receiptFpo.getOrderTypeId());
      }

      if(receiptFpo != null) {
         updateReceiptStatus(receiptFpo.getId());
      }
   }

   /**
    * Restores the given tax id and rate and clears the ref number and bill date on the row in
    * memory; the caller saves it.
    */
   public void resetTaxRefBill(ReceiptItemFpo receiptItemFpo, double oldTaxRate, int oldTaxRateId) {
      receiptItemFpo.setTaxId(oldTaxRateId);
      receiptItemFpo.setTaxRate(oldTaxRate);
      receiptItemFpo.setRefNo("");
      receiptItemFpo.setDateBilled(null);
   }

   /**
    * Resizes entered rows after a void to what is still open on their line. For PO lines that is
    * the quantity to fulfill minus the quantity in non-entered rows; outsourced lines are skipped
    * and rows with nothing open are deleted. For SO lines it is the quantity to fulfill minus the
    * fulfilled quantity, without repricing. Any other order type throws.
    */
   private void resetVoidedQty(int receiptId, int orderTypeId) throws FBException
   {
      for(ReceiptItemFpo receiptItem : getReceiptItemRepository().findAllByReceiptId(receiptId)) {
         if(receiptItem.getStatusId() > 10) {
            continue;
         }

         OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
         switch(orderType) {
            case PO:
               PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItem.getPoItemId());
               if(poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {
                  continue;
               }

               Quantity qtyProcessed = getReceiptItemRepository().getQtyNotEntered(receiptItem.getPoItemId(), orderTypeId);
               Quantity qtyRemaining = poItemFpo.getQtyToFulfill().subtract(qtyProcessed);

               if(qtyRemaining.lessThanOrEqualTo(Quantity.ZERO)) {
                  getReceiptItemRepository().delete(receiptItem);
                  continue;
               }

               // Example: 10 to fulfill with 7 in non-entered rows resizes the entered row to 3,
               // priced at unit cost 2.50 × 3 = 7.50.
               if(!qtyRemaining.equals(receiptItem.getQty())) {
                  receiptItem.setQty(qtyRemaining);
                  Money totalCost = poItemFpo.getUnitCost().multiply(qtyRemaining);
                  Money mcTotalCost = poItemFpo.getMcTotalCost().divide(poItemFpo.getQtyToFulfill()).multiply(qtyRemaining);
                  receiptItem.setBilledTotalCost(totalCost);
                  receiptItem.setLandedTotalCost(totalCost);
                  receiptItem.setMcBilledTotalCost(mcTotalCost);
                  receiptItem.setMcLandedTotalCost(mcTotalCost);
                  getReceiptItemRepository().save(receiptItem);
               }
               continue;
            case SO:
               SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(receiptItem.getSoItemId());
               qtyRemaining = salesOrderItemFpo.getQtyToFulfill().subtract(salesOrderItemFpo.getQtyFulfilled());
               if(!qtyRemaining.equals(receiptItem.getQty())) {
                  receiptItem.setQty(qtyRemaining);
                  getReceiptItemRepository().save(receiptItem);
               }
               continue;
            default:
               throw new FBException("Unsupported order type!");
         }
      }
   }

   /**
    * Decides how far a voided row steps back and hands the inventory reversal to
    * Receiving.voidReceipt. For type 10 rows the tag must still exist. A row at 40 voided to 20
    * keeps its costs. One voided to 30 gets order pricing back and is only saved, with no
    * inventory reversal. Any other case goes to 10 with order billed totals. Type 20 reject rows
    * are passed on as reject details.
    */
   public void voidReceive(int voidToStatus, ReceiptItemFpo receiptItemFpo, Money oldTotalCost, Money oldMcTotalCost, ReceivingInfo receivingInfo) throws ExceptionMainForce, FBException {
      boolean voidReceive = true;
      if (receiptItemFpo.getTypeId() == 10){
         Tracking tracking = objectManager.getTracking(RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId());
         receivingInfo.setStockDetailFPO(receiptItemFpo);
         receivingInfo.setStockTracking(tracking);

         Tag tag = objectManager.getTag(receiptItemFpo.getTagId());
         // A missing tag means the received inventory has changed since receiving, so the void is
         // refused with ORDER_NO_VOID_INV_MODIFIED.
         if(tag == null) {
            throw new ExceptionMainForce(CodeObjectConst.RECEIPT_ITEM, CodeErrorConst.ORDER_NO_VOID_INV_MODIFIED);
         }
         receivingInfo.setTagID(tag.getTagID());
         receivingInfo.setTagNum(tag.getNum());
         receivingInfo.setTag(tag);

         if(receiptItemFpo.getStatusId() == 40 && voidToStatus != 10) {
            if(voidToStatus == 20) {
               receiptItemFpo.setStatusId(20);
               if(receiptItemFpo.getTypeId() <= 30) {
                  receiptItemFpo.setTypeId(1);
               }
            } else if(voidToStatus == 30) {
               receiptItemFpo.setStatusId(30);
               receiptItemFpo.setBilledTotalCost(oldTotalCost);
               receiptItemFpo.setLandedTotalCost(oldTotalCost);
               receiptItemFpo.setMcBilledTotalCost(oldMcTotalCost);
               receiptItemFpo.setMcLandedTotalCost(oldMcTotalCost);
               receiptItemFpo.setDateReconciled(null);
               voidReceive = false;
               super.getReceiptItemRepository().save(receiptItemFpo);
            }
         } else{
            receiptItemFpo.setStatusId(10);
            if(receiptItemFpo.getTypeId() <= 30) {
               receiptItemFpo.setTypeId(1);
            }
            receiptItemFpo.setBilledTotalCost(oldTotalCost);
            receiptItemFpo.setMcBilledTotalCost(oldMcTotalCost);

            // Set the landed costs for non-inventory items to the originally ordered cost.
            if(receiptItemFpo.getPartTypeId() != PartTypeConst.INVENTORY.getId()){
               receiptItemFpo.setLandedTotalCost(oldTotalCost);
               receiptItemFpo.setMcLandedTotalCost(oldMcTotalCost);
            }

            receiptItemFpo.setDateReconciled(null);
         }
      } else if(receiptItemFpo.getTypeId() == 20) {
         Tracking tracking = objectManager.getTracking(RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId());
         receivingInfo.setRejectDetailFPO(receiptItemFpo);
         receivingInfo.setRejectTracking(tracking);
      }

      // Skipped only for the void to status 30, which reverses no inventory.
      if(voidReceive) {
         receiving.voidReceipt(receivingInfo);
      }
   }

   /**
    * Merges entered rows of one order line that share a ship item id. Rows come in repository
    * order, and each run of consecutive rows with the same ship item id collapses into its first
    * row. That row takes the summed quantity and billed totals, using them for both billed and
    * landed; the other rows and their post items are deleted. Example: rows of 2 (ship 0), 3 (ship
    * 0) and 1 (ship 9) end as 5 on the first row and 1 on the third.
    */
   private void combineEnteredReceipts(int receiptId, int itemNum, int orderTypeId) {
      List<ReceiptItemFpo> enteredReceipts = getReceiptItemRepository().findByStatusReceiptIdAndItemNum(10, receiptId, itemNum, orderTypeId);

      // Zero or one entered row leaves nothing to merge.
      if(enteredReceipts.size() <= 1) {
         return;
      }

      Quantity totalQty = Quantity.ZERO;
      Money totalCost = Money.ZERO;
      Money mcTotalCost = Money.ZERO;
      ReceiptItemFpo firstFpo = null;
      int shipItemId = 0;
      boolean isFirst = true;
      for(ReceiptItemFpo receiptItemFpo : enteredReceipts) {
         if(shipItemId != receiptItemFpo.getShipItemId()) {
            shipItemId = receiptItemFpo.getShipItemId();
            if(firstFpo != null) {
               firstFpo.setQty(totalQty);
               firstFpo.setBilledTotalCost(totalCost);
               firstFpo.setLandedTotalCost(totalCost);
               firstFpo.setMcBilledTotalCost(mcTotalCost);
               firstFpo.setMcLandedTotalCost(mcTotalCost);
               super.getReceiptItemRepository().save(firstFpo);
            }
            isFirst = true;
            totalQty = Quantity.ZERO;
            totalCost = Money.ZERO;
            mcTotalCost = Money.ZERO;
            firstFpo = null;
         }

         totalQty = totalQty.add(receiptItemFpo.getQty());
         totalCost = totalCost.add(receiptItemFpo.getBilledTotalCost());
         mcTotalCost = mcTotalCost.add(receiptItemFpo.getMcBilledTotalCost());

         if(isFirst) {
            firstFpo = receiptItemFpo;
            isFirst = false;
            continue;
         }

         for(PostPoItemFpo postPoItem: getPostPoItemRepository().findByReceiptItemIdOnly(receiptItemFpo.getId())) {
            getPostPoItemRepository().delete(postPoItem);
         }

         getReceiptItemRepository().delete(receiptItemFpo);
      }

      firstFpo.setQty(totalQty);
      firstFpo.setBilledTotalCost(totalCost);
      firstFpo.setLandedTotalCost(totalCost);
      firstFpo.setMcBilledTotalCost(mcTotalCost);
      firstFpo.setMcLandedTotalCost(mcTotalCost);
      super.getReceiptItemRepository().save(firstFpo);
   }

   /**
    * Checks each selected row and adds those past status 10 to voidItemList. A row's unit of
    * measure must equal its part's or convert in either direction, otherwise FBException names
    * both units. A partial void is refused when a row was exported or when only some of the
    * receipt's landed-cost rows are chosen.
    */
   private void validateVoidItems(List<Integer> voidIdList, List<ReceiptItemFpo> voidItemList) throws FBException {
      int landedCostCount = 0;
      boolean exportedToQb = false;
      ReceiptFpo receiptFpo = null;

      for(Integer receiptItemId : voidIdList) {
         ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(receiptItemId.intValue());

         if(receiptFpo == null) {
            receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
         }

         if(receiptFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.RECEIPT, CodeErrorConst.DB_UNABLE_TO_FIND);
         }

         int uomId = receiptItemFpo.getUomId();
         int partUomId = uomId;
         if(receiptItemFpo.getPartId() > 0) {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
            partUomId = partSearch.getUOMId();
         }

         // Rows in the part's own unit always pass; others need a conversion in either direction.
         boolean canBeVoided = (partUomId == uomId);

         UomConversionFpo uomConversionFpo = super.getUomConversionRepository().findConversion(uomId, partUomId);
         if(!canBeVoided) {
            if(uomConversionFpo == null) {
               uomConversionFpo = super.getUomConversionRepository().findConversion(partUomId, uomId);
            }

            if(uomConversionFpo != null)
               canBeVoided = true;
         }

         // Convertible rows at status 10 or below are left out silently. A row whose landed total
         // differs from its billed total counts as a landed-cost row.
         if(canBeVoided && receiptItemFpo.getStatusId() > 10) {
            voidItemList.add(receiptItemFpo);
            if(!receiptItemFpo.getLandedTotalCost().equals(receiptItemFpo.getBilledTotalCost())) {
               landedCostCount++;
            }
            if(!exportedToQb && getReceiptItemRepository().postedToQB(receiptItemFpo.getId(), receiptFpo.getOrderTypeId())) {
               exportedToQb = true;
            }

         } else if(!canBeVoided) {
            String to = UOMUtil.getUomName(partUomId);
            String from = UOMUtil.getUomName(uomId);
            String message = "This item cannot be voided because there is no longer a valid unit of measure conversion from " + from + " to " + to;
            throw new FBException(message);
         }
      }

      // Voiding every voidable row of the receipt always passes. Example of a failure: the receipt
      // has 3 landed-cost rows and the selection holds 2, which throws VOID_FAILURE_LANDED_COST.
      int voidableItemCount = getReceiptRepository().getVoidableItemCount(receiptFpo.getId());

      if(voidableItemCount == voidItemList.size()) {
         return;

      } else if(exportedToQb) {
         throw new FBException(Receiving.getVoidErrorMessage(Receiving.VOID_FAILURE_QB_POSTED));

      } else if((landedCostCount > 0) && (landedCostCount != getReceiptRepository().getLandedItemCount(receiptFpo.getId()))) {
         throw new FBException(Receiving.getVoidErrorMessage(Receiving.VOID_FAILURE_LANDED_COST));
      }
   }

   /**
    * @param actualCost is the amount to land
    * @param mcActualCost is the amount to land in multi currency
    * @param itemList is the list of items to land the cost on; the last item takes the remainder.
    * @param currencyFpo is the currency used for rounding
    *
    * @return modified itemList
    */
   private List<ReceiveItem> landCostEvenly(Money actualCost, Money mcActualCost, List<ReceiveItem> itemList, CurrencyFpo currencyFpo) {
      Money mcRemainingCost = mcActualCost;
      Money remainingCost = actualCost;
      for(int i = 0; i < itemList.size(); i++) {
         ReceiveItem item = itemList.get(i);
         // Each item's share is the same fraction of the total, rounded in the given currency.
         double rate = 1.0 / itemList.size();
         Money mcAdjustment = UtilCurrency.localize(mcActualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();
         Money adjustment = UtilCurrency.localize(actualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();

         // The last item takes whatever is left so the shares add up exactly: 100.00 over three
         // items in a two-decimal currency gives 33.33, 33.33 and 33.34. When nothing positive
         // remains, the last item gets its own rounded share instead.
         if(i == itemList.size() - 1 && mcRemainingCost.greaterThan(Money.ZERO)) {
            item.setMcLandedTotalCost(mcRemainingCost);
            item.setLandedTotalCost(remainingCost);
         } else {
            mcRemainingCost = mcRemainingCost.subtract(mcAdjustment);
            remainingCost = remainingCost.subtract(adjustment);
            item.setMcLandedTotalCost(mcAdjustment);
            item.setLandedTotalCost(adjustment);
         }
      }
      return itemList;
   }

   /**
    * @param actualCost is the amount to land
    * @param mcActualCost is the amount to land in multi currency
    * @param itemList is the list of items to land the cost on; the last item takes the remainder.
    * @param currencyFpo is the currency used for rounding
    *
    * @return modified itemList
    */
   private List<ReceiveItem> landedCostByQuantity(Money actualCost, Money mcActualCost, List<ReceiveItem> itemList, CurrencyFpo currencyFpo) {
      Quantity totalQuantity = Quantity.ZERO;

      for(ReceiveItem item : itemList) {
         totalQuantity = totalQuantity.add(item.getQuantityToReceive());
      }

      Money mcRemainingCost = mcActualCost;
      Money remainingCost = actualCost;
      for(int i = 0; i < itemList.size(); i++) {
         ReceiveItem item = itemList.get(i);
         Quantity partQty = item.getQuantityToReceive();

         Quantity rate = partQty.divide(totalQuantity.doubleValue());
         Money mcAdjustment = UtilCurrency.localize(mcActualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();
         Money adjustment = UtilCurrency.localize(actualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();

         if(i == itemList.size() - 1 && mcRemainingCost.greaterThan(Money.ZERO)) {
            item.setMcLandedTotalCost(mcRemainingCost);
            item.setLandedTotalCost(remainingCost);
         } else {
            mcRemainingCost = mcRemainingCost.subtract(mcAdjustment);
            remainingCost = remainingCost.subtract(adjustment);
            item.setMcLandedTotalCost(mcAdjustment);
            item.setLandedTotalCost(adjustment);
         }
      }

      return itemList;
   }

   /**
    * @param actualCost is the amount to land
    * @param mcActualCost is the amount to land in multi currency
    * @param itemList is the list of items to land the cost on; the last item takes the remainder.
    * @param currencyFpo is the currency used for rounding
    *
    * @return modified itemList
    */
   private List<ReceiveItem> landedCostByCost(Money actualCost, Money mcActualCost, List<ReceiveItem> itemList, int orderTypeId, CurrencyFpo currencyFpo) {
      if (orderTypeId == OrderTypeConst.TO.getId()){
         return landCostEvenly(actualCost, mcActualCost, itemList, currencyFpo);
      }

      Money mcTotalCost = Money.ZERO;
      Money totalCost = Money.ZERO;
      for(ReceiveItem item: itemList) {
         Money mcUnitCost = Money.ZERO;
         Money unitCost = Money.ZERO;
         // Items with zero quantity get a zero unit cost instead of a division by zero and add
         // nothing to the total.
         if(!item.getQuantity().isZero()) {
            mcUnitCost = item.getMcBilledTotalCost().divide(item.getQuantity());
            unitCost = item.getBilledTotalCost().divide(item.getQuantity());
         }
         Money mcLineTotal = mcUnitCost.multiply(item.getQuantityToReceive());
         Money lineTotal = unitCost.multiply(item.getQuantityToReceive());

         mcTotalCost = mcTotalCost.add(UtilCurrency.localize(mcLineTotal, currencyFpo.getId()).getRoundedMoney());
         totalCost = totalCost.add(UtilCurrency.localize(lineTotal, currencyFpo.getId()).getRoundedMoney());
      }


      if(mcTotalCost.isZero() && totalCost.isZero()) {
         return landCostEvenly(actualCost, mcActualCost, itemList, currencyFpo);
      }

      Money mcRemainingCost = mcActualCost;
      Money remainingCost = actualCost;
      for(int i = 0; i < itemList.size(); i++) {
         ReceiveItem item = itemList.get(i);
         Money unitCost = Money.ZERO;
         if(!item.getQuantity().isZero()) {
            unitCost = item.getMcBilledTotalCost().divide(item.getQuantity());
         }

         double rate = (unitCost.multiply(item.getQuantityToReceive())).divide(mcTotalCost);
         Money mcAdjustment = UtilCurrency.localize(mcActualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();
         Money adjustment = UtilCurrency.localize(actualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();

         if(i == itemList.size() - 1 && mcRemainingCost.greaterThan(Money.ZERO)) {
            item.setMcLandedTotalCost(mcRemainingCost);
            item.setLandedTotalCost(remainingCost);
         } else {
            mcRemainingCost = mcRemainingCost.subtract(mcAdjustment);
            remainingCost = remainingCost.subtract(adjustment);
            item.setMcLandedTotalCost(mcAdjustment);
            item.setLandedTotalCost(adjustment);
         }
      }

      return itemList;
   }

   /**
    * @param actualCost is the amount to land
    * @param mcActualCost is the amount to land in multi currency
    * @param itemList is the list of items to land the cost on; the last item takes the remainder.
    * @param currencyFpo is the currency used for rounding
    *
    * @return modified itemList
    */
   private List<ReceiveItem> landedCostBySize(Money actualCost, Money mcActualCost, List<ReceiveItem> itemList, CurrencyFpo currencyFpo) throws FBException {
      Quantity totalVolume = Quantity.ZERO;
      Map<Integer, Quantity> volumeMap = new HashMap<>();
      for(ReceiveItem item : itemList) {
         Part part = item.getPart();

         int partUomId = part.getUomID();
         int itemUomId = item.getUomId();

         Quantity volume = (part.getLength().multiply(part.getWidth().multiply(part.getHeight()))).multiply(item.getQuantityToReceive());

         if(itemUomId != partUomId) {
            UomConversionFpo uomConversionFpo = super.getUomConversionRepository().findConversion(partUomId, itemUomId);
            if(uomConversionFpo == null) {
               throw new FBException("Cannot convert from " + UOMUtil.getUom(partUomId, true).getName() + " to " + item.getUOMName());
            }

            volume = UOMUtil.convertQty(volume, itemUomId, partUomId, true);
         }

         totalVolume = totalVolume.add(volume);
         volumeMap.put(item.getID(), volume);
      }

      if(totalVolume.isZero()) {
         return landCostEvenly(actualCost, mcActualCost, itemList, currencyFpo);
      }
      Money mcRemainingCost = mcActualCost;
      Money remainingCost = actualCost;

      for(int i = 0; i < itemList.size(); i++) {
         ReceiveItem item = itemList.get(i);

         double rate = volumeMap.get(item.getID()).divide(totalVolume.doubleValue()).doubleValue();
         Money mcAdjustment = UtilCurrency.localize(mcActualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();
         Money adjustment = UtilCurrency.localize(actualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();

         if(i == itemList.size() - 1 && mcRemainingCost.greaterThan(Money.ZERO)) {
            item.setMcLandedTotalCost(mcRemainingCost);
            item.setLandedTotalCost(remainingCost);
         } else {
            mcRemainingCost = mcRemainingCost.subtract(mcAdjustment);
            remainingCost = remainingCost.subtract(adjustment);
            item.setMcLandedTotalCost(mcAdjustment);
            item.setLandedTotalCost(adjustment);
         }
      }

      return itemList;
   }

   /**
    * @param actualCost is the amount to land
    * @param mcActualCost is the amount to land in multi currency
    * @param itemList is the list of items to land the cost on; the last item takes the remainder.
    * @param currencyFpo is the currency used for rounding
    *
    * @return modified itemList
    */
   private List<ReceiveItem> landedCostByWeight(Money actualCost, Money mcActualCost, List<ReceiveItem> itemList, CurrencyFpo currencyFpo) throws FBException {
      Quantity totalWeight = Quantity.ZERO;
      Map<Integer, Quantity> weightMap = new HashMap<>();
      int targetWeightUomId = 0;
      for(ReceiveItem item : itemList) {
         Part part = item.getPart();

         int weightUomId = part.getWeightUOMID();
         int partUomId = part.getUomID();
         int itemUomId = item.getUomId();

         if(targetWeightUomId < 1) {
            targetWeightUomId = weightUomId;
         }
         Quantity partQty = UOMUtil.convertQty(item.getQuantityToReceive(), itemUomId, partUomId, true);
         if(partQty == null) {
            throw new FBException("Cannot convert from " + UOMUtil.getUom(partUomId, true).getName() + " to " + item.getUOMName());
         }
         Quantity partWeight = partQty.multiply(part.getWeight());

         Quantity targetWeight = UOMUtil.convertQty(partWeight, weightUomId, targetWeightUomId, true);
         if(targetWeight == null) {
            throw new FBException("Cannot convert from " + UOMUtil.getUom(weightUomId, true).getName() + " to " +  UOMUtil.getUom(targetWeightUomId, true).getName());
         }

         totalWeight = totalWeight.add(targetWeight);
         weightMap.put(item.getID(), targetWeight);
      }

      // If the total weight is zero, land the costs evenly.
      boolean isZero = false;
      if(totalWeight.equals(0)) {
         totalWeight = Quantity.ONE;
         isZero = true;
      }
      Money mcRemainingCost = mcActualCost;
      Money remainingCost = actualCost;

      for(int i = 0; i < itemList.size(); i++) {
         // With zero total weight the first pass hands everything to landCostEvenly, so the
         // Quantity.ONE divisor is never used.
         if(isZero) {
            return landCostEvenly(actualCost, mcActualCost, itemList, currencyFpo);
         }
         ReceiveItem item = itemList.get(i);

         double rate = weightMap.get(item.getID()).divide(totalWeight.doubleValue()).doubleValue();
         Money mcAdjustment = UtilCurrency.localize(mcActualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();
         Money adjustment = UtilCurrency.localize(actualCost.multiply(rate), currencyFpo.getId()).getRoundedMoney();

         if(i == itemList.size() - 1 && mcRemainingCost.greaterThan(Money.ZERO)) {
            item.setMcLandedTotalCost(mcRemainingCost);
            item.setLandedTotalCost(remainingCost);
         } else {
            mcRemainingCost = mcRemainingCost.subtract(mcAdjustment);
            remainingCost = remainingCost.subtract(adjustment);
            item.setMcLandedTotalCost(mcAdjustment);
            item.setLandedTotalCost(adjustment);
         }
      }

      return itemList;
   }

   @FbTransactional
   public void receiveMiscItem(int orderItemId, int orderType) throws FBException {
      ReceiptFpo receiptFpo = getReceiptRepository().findByOrderItemAndType(orderItemId, orderType);
      if(receiptFpo == null) {
         return;
      }

      Date dateReceived = null;
      if (orderType == OrderTypeConst.SO.getId()){
         SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(orderItemId);
         dateReceived = salesOrderItemFpo.getDateLastFulfillment();
      }

      List<ReceiveItem> receiveList = new ArrayList<>();
      for(ReceiptItemFpo receiptItemFpo : getReceiptItemRepository().findByOrderItemId(orderItemId, receiptFpo.getId(), receiptFpo.getOrderTypeId())) {
         ReceiveItem item;
         try {
            item = objectManager.getReceivingItem(null, receiptItemFpo);
         } catch(FbiException e) {
            throw new FBException(e);
         }
         item.setOrderTypeId(orderType);
         item.setItemType(10);
         if (dateReceived != null){
            item.setDateReceived(dateReceived);
         }
         receiveList.add(item);
      }

      receiveItems(receiveList);
   }

   /**
    * True for transfer items with a real inventory or non-inventory part and a positive line
    * number that have no ship item yet; receiveOrder drops such items.
    */
   public static boolean isXoItemLocked(ReceiveItem receiveItem) {
      return receiveItem.getOrderTypeId() == OrderTypeConst.TO.getId() &&
             receiveItem.getShipItemId() < 1 &&
             receiveItem.getPart().getID() > 0 &&
             receiveItem.getLineNum() > 0 &&
             (receiveItem.getPartType() == PartTypeConst.INVENTORY || receiveItem.getPartType() == PartTypeConst.NON_INVENTORY);
   }

   /**
    * True for outsourced purchase items with a real inventory or non-inventory part that have no
    * ship item yet; receiveOrder drops such items.
    */
   public static boolean isOutSourcedLocked(ReceiveItem receiveItem) {
      return receiveItem.getOrderTypeId() == OrderTypeConst.PO.getId()
               && receiveItem.getOrderItemType() == POItemTypeConst.OUT_SOURCED.getId() &&
               receiveItem.getShipItemId() < 1 &&
               receiveItem.getPart().getID() > 0 &&
               (receiveItem.getPartType() == PartTypeConst.INVENTORY ||
                receiveItem.getPartType() == PartTypeConst.NON_INVENTORY);
   }
}
