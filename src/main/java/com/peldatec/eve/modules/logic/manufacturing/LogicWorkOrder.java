/*
 * Manages work orders for manufacture orders: it builds them from an MO item tree, saves edits,
 * starts, fulfils, splits, voids and deletes them, and answers list and calendar searches. The
 * main path is saveWo(WO, boolean). It writes the header, then the notes and raw goods, spreads
 * the raw good cost over the finished goods, then saves the finished goods, and deletes stored
 * items that no save matched. On fulfilment it moves inventory, closes open pick items, completes
 * the instruction stages and posts accounting. Instruction stages (Start, one per BOM instruction,
 * Finish) are kept per work order and advanced by start, fulfil, split and void. Pick items and MO
 * item quantities and statuses are kept in step through LogicPick and LogicManufactureOrder.
 */
package com.peldatec.eve.modules.logic.manufacturing;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.manufacture.WOSearch;
import com.dortevia.fbdata.manufacture.WOSearchImpl;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomInstructionItemFpo;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbdata.manufacturing.BomItemToLocationFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WoInstructionFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderAssignedUsersFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.WOSearchTransformer;
import com.dortevia.fbdata.transformers.manufacturing.WoCalendarSearchTransformer;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.User;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.impl.wo.ConsumeItem;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.impl.wo.WOImpl;
import com.dortevia.fbo.impl.wo.WoDetails;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.gui.rowdata.RowData;
import com.dortevia.row.tracking.TrackingRowData;
import com.dortevia.row.tracking.TrackingSerialRowData;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service for the work order logic; the collaborators below are injected, and the
 * get...Repository accessors used throughout are inherited from ImplController.
 */
@Service
public class LogicWorkOrder extends ImplController
{

   @Autowired
   private CostManager costManager;
   @Autowired
   private ObjectManager objectManager;
   @Autowired
   private LogicAccounting logicAccounting;
   @Autowired
   private LogicUser logicUser;
   @Autowired
   private LogicMemo logicMemo;
   @Autowired
   private LogicManufactureOrder logicManufactureOrder;
   @Autowired
   private LogicInventory logicInventory;
   @Autowired
   private LogicPick logicPick;
   @Autowired
   private LogicLocationGroup logicLocationGroup;
   @Autowired
   private LogicCustomField logicCustomField;

   /**
    * Replaces the injected LogicManufactureOrder, which this class uses for MO status refreshes
    * and default pick locations.
    */
   public void setLogicManufactureOrder(LogicManufactureOrder logicManufactureOrder)
   {
      this.logicManufactureOrder = logicManufactureOrder;
   }

   @FbReadOnlyTransactional
   public WoDetails getWoDetails(String woNumber)
   {
      // When no work order has this number the private overload still runs, with id 0 for every
      // lookup.
      WorkOrderFpo woFpo = getWorkOrderRepository().findByNum(woNumber);
      return getWoDetails(woFpo);
   }

   @FbReadOnlyTransactional
   public WoDetails getWoDetails(int woId)
   {
      WorkOrderFpo woFpo = getWorkOrderRepository().findById(woId);
      return getWoDetails(woFpo);
   }

   /**
    * Gathers the header, BOM name, items, memos, stages and assigned users for one work order. A
    * null record leaves the id at 0, so every lookup runs for id 0 and the details carry a null
    * work order.
    */
   private WoDetails getWoDetails(WorkOrderFpo woFpo)
   {
      int woId = 0;
      if (woFpo != null)
         woId = woFpo.getId();

      String bomName = getWorkOrderRepository().getBomNameByWoId(woId);

      List<WorkOrderItemFpo> woItemFpoList = getWoItemRepository().findAllByWorkOrderId(woId);

      List<MemoFpo> memoFpoList = logicMemo.getMemoList(RecordTypeConst.WO, woId);

      List<WoInstructionFpo> instructionList = getWorkOrderInstructionRepository().findAllByWoId(woId);

      List<User> assignedUserList = new ArrayList<>();
      // A failure to load assigned users is swallowed so the rest of the details still load, with
      // an empty user list.
      try
      {
         assignedUserList = objectManager.getAssignedUserList(woId);
      }
      catch (FbiException ignore)
      {
      }

      return new WoDetails(woFpo, woItemFpoList, memoFpoList, bomName, assignedUserList, instructionList);
   }

   /**
    * @param woDetails with WorkOrderFPO
    * @param memos to be saved or updated
    * @param memoDeletes to be deleted
    */
   @FbTransactional
   public WoDetails saveWoDetails(WoDetails woDetails, MemoFpo[] memos, MemoFpo[] memoDeletes)
   {
      WorkOrderFpo woFpo = woDetails.getWoFpo();

      // Validate that our object has the most recent version
      WorkOrderFpo originalWoFpo = getWorkOrderRepository().findById(woFpo.getId());
      // The stored last-modified date must equal the caller's copy; any difference means another
      // save happened in between, and nothing is written.
      if (!originalWoFpo.getDateLastModified().equals(woFpo.getDateLastModified()))
         throw new ExceptionMainFree("The work order is out of date. Please reload and try again.");

      // Now save the work order.
      // Everything, including custom fields, could be set by this point, so just do it.
      woFpo = getWorkOrderRepository().save(woFpo);

      // Stages and users are synchronized after the header save, using the id of the saved record.
      saveWoInstructions(woDetails.getInstructionList(), woFpo.getId());

      // Save updated assigned users.
      saveAssignedUsers(woDetails.getAssignedUserList(), woFpo.getId());

      logicMemo.updateMemos(memos, memoDeletes, RecordTypeConst.WO, woFpo.getId());

      // Re-reads everything so the caller holds the new last-modified date, which the check above
      // needs on the next save.
      return getWoDetails(woFpo.getId());
   }

   private void saveWoInstructions(List<WoInstructionFpo> instructionList, int woId)
   {
      // Makes the stored stages match the given list. Each given stage updates the stored record
      // with the same id or becomes a new record on this work order, and stored stages that no
      // given id matched are deleted. Example: stored stages 1, 2 and 3 with input 1, 3 and one
      // new stage update 1 and 3, insert one, and delete 2.
      List<WoInstructionFpo> oldInstructionList = getWorkOrderInstructionRepository().findAllByWoId(woId);

      for (WoInstructionFpo woInstructionFpo : instructionList)
      {
         WoInstructionFpo existingInstructionFpo = getWorkOrderInstructionRepository().findById(woInstructionFpo.getLongId());
         if (existingInstructionFpo != null)
         {
            // Removing each matched record leaves only the stages missing from the input for the
            // delete loop below.
            oldInstructionList.remove(existingInstructionFpo);
         }
         else
         {
            existingInstructionFpo = new WoInstructionFpo();
            existingInstructionFpo.setWoId(woId);
         }

         // Copies the input values onto the stored or new record, so the record keeps its own id
         // and work order link.
         existingInstructionFpo.setValues(woInstructionFpo);
         getWorkOrderInstructionRepository().save(existingInstructionFpo);
      }
      for (WoInstructionFpo oldInstructionFpo : oldInstructionList)
      {
         getWorkOrderInstructionRepository().delete(oldInstructionFpo);
      }
   }

   /* *****************************************************************************
    *  Create Work Orders
    * **************************************************************************** */

   /**
    * Saves each of the given work orders, optionally updates their picks and
    * starts the picks of the work orders that are started.
    */
   @FbTransactional
   public void saveWo(boolean splitWo, boolean startPick, boolean updatePick, List<WO> orders) throws FbiException
   {

      // Every order is saved before any pick change, so the pick update and pick start below see
      // saved ids and locations.
      for (WO wo : orders)
      {
         saveWo(wo, splitWo);
      }

      if (updatePick)
      {
         updatePick(orders);
      }

      if (startPick)
      {
         for (WO wo : orders)
         {
            // Only orders whose status is exactly STARTED get their picks started; fulfilled
            // orders are skipped.
            if (wo.getStatus() == WOStatusConst.STARTED)
            {
               logicPick.startPicks(wo.getID(), OrderTypeConst.WO.getId());
            }
         }
      }
   }

   @FbTransactional
   public void saveWo(boolean splitWo, boolean startPick, boolean updatePick, Pick pick, WO wo) throws FbiException
   {
      // Saves a caller-edited pick before the work order, then starts the order's picks on
      // request.
      saveWo(wo, pick, splitWo, updatePick);

      if (startPick)
      {
         logicPick.startPicks(wo.getID(), OrderTypeConst.WO.getId());
      }
   }

   private void saveWo(WO wo, Pick pick, boolean splitWo, boolean updatePick) throws FbiException
   {
      // A null order is rejected before the pick is saved, and a returned id of zero or below
      // counts as a failed save.
      if (wo == null)
         throw new FbiException(FbiMessage.GENERAL, "No Work Order passed to Server");

      if (pick != null)
         logicPick.savePick(pick);

      int woId = saveWo(wo, splitWo);

      if (woId <= 0)
         throw new FbiException(FbiMessage.WO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.WO_SAVE_ERROR));

      // Destination updates run only after the save, so the search by order number finds the saved
      // order's picks.
      if (updatePick)
         updatePick(Collections.singletonList(wo));
   }

   /**
    * This function can do three things.
    * One, it can save a work order to the database.
    * Two, it can save and fulfill a work order.
    * Three, it can split and fulfill a work order.
    *
    * @param splitWo true if we should split the WO.
    * @return the (possibly new) work order id.
    */
   @FbTransactional
   public int saveWo(WO wo, boolean splitWo) throws FbiException
   {
      // The configuration must be valid before anything is read or written; the message names the
      // order number.
      if (!wo.isConfigurationValid())
         throw new FbiException(FbiMessage.CONFIGURATION_INVALID,
            "Work Order " + wo.getNum() + " " + UtilFbiMessage.formatMessage(FbiMessage.CONFIGURATION_INVALID));

      WorkOrderFpo woFpo;
      // A positive id means a stored order. Zero or a negative id means a new order, and a
      // negative id also marks a remainder split from the order whose id is its absolute value
      // (see the clone step after the header save).
      boolean isExistingWo = wo.getID() > 0;
      if (isExistingWo)
      {
         // WO already exists - we are updating it or fulfilling it.
         woFpo = getWorkOrderRepository().findById(wo.getID());
         if (woFpo == null)
            throw new FbiException(FbiMessage.WO_NOT_FOUND);

         // The concurrency check only runs when both dates are present, so an order object without
         // a date skips it.
         if (woFpo.getDateLastModified() != null && wo.getDateLastModified() != null &&
            !DateUtil.isEqual(woFpo.getDateLastModified(), wo.getDateLastModified()))
            throw new FbiException(FbiMessage.WO_NOT_UP_TO_DATE);

         // Saving an already fulfilled order with a fulfilled status only updates the note. Items,
         // inventory, picks and stages are left unchanged.
         if (wo.getStatus().isFulfilled() && woFpo.getStatusId() == WOStatusConst.FULFILLED.getId())
         {
            woFpo.setNote(wo.getNote());
            getWorkOrderRepository().save(woFpo);
            return wo.getID();
         }

         woFpo.setNum(wo.getNum());

         // The stored location is compared before the header overwrite below; only a changed
         // location re-points the pick items.
         if (woFpo.getLocationId() != wo.getLocationID())
         {
            updatePickItemsDestinationLocation(wo);
         }
      }
      else
      {
         //Creating an new Work Order
         woFpo = new WorkOrderFpo();
         woFpo.setDateCreated(new Date());
         woFpo.setStatusId(WOStatusConst.ENTERED.getId());
         ManufactureOrderFpo moFpo = getManufactureOrderRepository().findByMOItemId(wo.getMoItemID());
         // A new order is numbered with its MO's number plus the next three-digit sequence.
         // Example: if the MO's last order ends in ":002", the new order ends in ":003".
         woFpo.setNum(moFpo.getNum() + ":" + getNextWoNumber(moFpo.getId()));
      }

      // Any status at or beyond STARTED needs a start date, and a missing one becomes now.
      // Statuses are compared by numeric id, so the id order of WOStatusConst matters here.
      if (wo.getStatus().getId() >= WOStatusConst.STARTED.getId())
      {
         if (wo.getDateStarted() == null)
         {
            wo.setDateStarted(Calendar.getInstance().getTime());
         }
         woFpo.setDateStarted(wo.getDateStarted());
         // Only a first start changes the stored status and moves the stage quantities. An order
         // that jumps straight to FULFILLED skips the stage move, because finishWoInstructions
         // later marks every stage complete.
         if (woFpo.getStatusId() < WOStatusConst.STARTED.getId())
         {
            woFpo.setStatusId(WOStatusConst.STARTED.getId());
            if (wo.getStatus() != WOStatusConst.FULFILLED)
            {
               // Update wo stages from entered to started
               updateStartedWoQty(woFpo.getId(), wo.getQtyOrdered());
            }
         }
      }

      // True only on the move into fulfilment: the stored status is below FULFILLED and the
      // requested one is at or above it. It gates the inventory, pick-closing, stage and
      // accounting steps below, so later saves of a fulfilled order do not repeat them.
      boolean todoFulfill = woFpo.getStatusId() < WOStatusConst.FULFILLED.getId() &&
         wo.getStatus().getId() >= WOStatusConst.FULFILLED.getId();

      /* Update the WO Header from the object. */
      woFpo.setDateScheduled(wo.getDateScheduled());
      woFpo.setDateScheduledToStart(wo.getDateScheduledToStart());
      woFpo.setLocationGroupId(wo.getLocationGroupId());
      if (wo.getLocation() != null)  // @todo Why is this surrounded by null check but not the other fields???
         woFpo.setLocationId(wo.getLocationID());
      woFpo.setMoItemId(wo.getMoItemID());
      woFpo.setNote(wo.getNote());
      woFpo.setQtyOrdered(wo.getQtyOrdered());
      woFpo.setQtyScrapped(wo.getQtyScrapped());
      woFpo.setQtyTarget(wo.getQtyTarget());
      woFpo.setUserId(getUserID());
      woFpo.setQbClassId((wo.getQbClassID()));

      /* Update calendar category id */
      woFpo.setCalCategoryId(wo.getCalCategoryId());
      // The customer comes from the order object as given; createWoFpo fills it from the MO item
      // when orders are first built.
      woFpo.setCustomerId(wo.getCustomerID());

      // Update the priority id for start and scheduled to start as set by the user.
      if (wo.getPriorityID() != 0)
         woFpo.setPriorityId(wo.getPriorityID());

      // Use the work order class, or the location group class, when class tracking is enabled.
      int qbClassId = 1;
      // With class tracking off the class is 1. With it on, the order's own class is used when
      // positive, and otherwise the class of the order's location group. This is the value saved
      // below, in place of the one set from the order above.
      if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean())
      {
         if (wo.getQbClassID() > 0)
         {
            qbClassId = wo.getQbClassID();
         }
         else
         {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(wo.getLocationGroupId());
            qbClassId = locationGroupFpo.getQbClassId();
         }
      }
      woFpo.setQbClassId(qbClassId);

      woFpo = getWorkOrderRepository().save(woFpo);

      if (!isExistingWo)
      {
         // For a new order, the absolute value of the incoming id finds the order it was split
         // from; the split code below gives the remainder the original id negated (for example -57
         // for order 57). Stages are cloned only when that order belongs to the same MO item.
         int oldWoId = Math.abs(wo.getID());
         WorkOrderFpo oldWoFpo = getWorkOrderRepository().findById(oldWoId);
         if (oldWoFpo != null && oldWoFpo.getMoItemId() == wo.getMoItemID())
         {
            // Copies the original order's stages with their progress divided by
            // cloneWoInstructions; if work already done exceeds what the original keeps, the new
            // order is set to started now.
            boolean shouldStart = cloneWoInstructions(oldWoFpo, woFpo.getId(), woFpo.getQtyOrdered());
            if (shouldStart)
            {
               woFpo.setStatusId(WOStatusConst.STARTED.getId());
               woFpo.setDateStarted(new Date());
            }
         }
      }

      /* returns the generated ID back with the work order. */
      wo.setID(woFpo.getId());

      // Assigned users are synchronized using the id the saved header produced.
      saveAssignedUsers(wo.getAssignedUsers(), wo.getID());

      // The list starts as every stored item of the order. The note, raw good and finished good
      // saves each remove the records they match, so what is left are items the caller dropped,
      // which are deleted after the finished goods are saved.
      List<WorkOrderItemFpo> oldWoItemList = getWoItemRepository().findAllByWorkOrderId(wo.getID());
      saveWoItemNote(wo, oldWoItemList);

      try
      {
         // Raw goods run first because their consumed cost is the total that updateWoCosts spreads
         // over the finished goods, which are then received into inventory at those costs.
         Money totalCost = saveWoItemRawGoods(wo, splitWo, todoFulfill, oldWoItemList);

         updateWoCosts(totalCost, wo);
         woFpo.setCost(totalCost);

         if (wo.getStatus().isFulfilled())
         {
            // When the order is fulfilled, pick items that were picked but not consumed, or only
            // partly consumed, have the rest uncommitted. Tags are cached by id, so pick items on
            // the same tag pass one shared Tag object to uncommitInventory.
            List<ConsumeItem> consumeItems = wo.getConsumeItems();
            List<PickItem> pickItems = objectManager.getPickItemsByOrder(wo.getID(), OrderTypeConst.WO.getId());
            List<PickItem> notConsumedPickItemList = getNotConsumedPickItems(consumeItems, pickItems);

            Map<Long, Tag> tagHash = new HashMap<>();
            for (PickItem pickItem : notConsumedPickItemList)
            {
               Tag tag = tagHash.computeIfAbsent(pickItem.getTag().getTagID(), k -> pickItem.getTag());
               logicInventory.uncommitInventory(tag, pickItem.getQty(), pickItem.getUOM().getUomId(), pickItem.getTracking());
            }
         }

         // Finished goods come after the cost spread, so receive uses the spread cost. The method
         // may also save and return a newer header record.
         woFpo = saveWoItemFinishedGoods(wo, splitWo, woFpo, todoFulfill, oldWoItemList);

         // Now we know what fields are in use and what, if anything, to split off.
         deleteWoItems(oldWoItemList);

         // Splitting only happens in the same save that fulfils. The remainder order gets the raw
         // goods not fully consumed and the finished goods not fully built.
         if (todoFulfill && splitWo)
         {
            List<WOItem> notConsumedItemList = getNotConsumedItems(wo.getItems());

            if (!Util.isEmpty(notConsumedItemList))
            {
               WO remainingWo = new WOImpl();
               // The negated id makes the nested saveWo treat the remainder as new and clone
               // stages from this order.
               remainingWo.setID(wo.getID() * -1);
               remainingWo.setStatus(WOStatusConst.ENTERED);
               remainingWo.setAssignedUsers(wo.getAssignedUsers());
               remainingWo.setDateScheduled(wo.getDateScheduled());
               remainingWo.setDateScheduledToStart(wo.getDateScheduledToStart());
               remainingWo.setLocation(wo.getLocation());
               remainingWo.setMoItemID(wo.getMoItemID());
               remainingWo.setNote(wo.getNote());
               remainingWo.setQbClass(wo.getQbClass());
               remainingWo.setQbClassID(wo.getQbClassID());
               remainingWo.setPriorityID(wo.getPriorityID());

               remainingWo.setQtyOrdered(1);  //Set once the FG Item loop is complete and you see how much was partially built.
               remainingWo.setQtyTarget(1);   //Set once the FG Item loop is complete and you see how much was partially built.
               remainingWo.setUser(objectManager.getUser(getUserID()));
               remainingWo.setCalCategoryId(wo.getCalCategoryId());

               final List<WOItem> fgList = wo.getItemsFinishedGoods();

               boolean resetWoQty = false;
               for (WOItem fgItem : fgList)
               {
                  // The unbuilt finished good quantity is what was planned minus what was actually
                  // used.
                  Quantity qtyRemaining = fgItem.getQtyToFulfill().subtract(fgItem.getQtyUsed());
                  if (qtyRemaining.greaterThan(Quantity.ZERO))
                  {
                     WOItem woItem = splitWoItem(fgItem, qtyRemaining);
                     notConsumedItemList.add(woItem);
                     if (!resetWoQty)
                     {
                        // Converts the unbuilt finished goods back to order units and rounds up.
                        // Example: order quantity 5 and a finished good of 10 give a ratio of 2;
                        // with 6 used, 4 remain, and 4 / 2 = 2 for the remainder, so this order
                        // keeps 5 - 2 = 3. Only the first finished good with a remainder sets the
                        // quantity.
                        double fgRatio = fgItem.getQtyToFulfill().doubleValue() / wo.getQtyOrdered();
                        Quantity newWoQty = new Quantity(qtyRemaining.doubleValue() / fgRatio);
                        newWoQty = newWoQty.roundUp();
                        remainingWo.setQtyOrdered(newWoQty.intValue());
                        remainingWo.setQtyTarget(newWoQty.intValue());
                        resetWoQty = true;
                     }
                  }
               }
               remainingWo.setItems(notConsumedItemList);
               // The nested save has status ENTERED and splitWo false, so it neither fulfils nor
               // splits again.
               saveWo(remainingWo, false);

               // This order keeps only the quantity that did not move to the remainder, for both
               // ordered and target.
               int oldWoQty = woFpo.getQtyOrdered() - remainingWo.getQtyOrdered();
               woFpo.setQtyOrdered(oldWoQty);
               woFpo.setQtyTarget(oldWoQty);
               woFpo = getWorkOrderRepository().save(woFpo);
            }
         }

         /* Do we need to change the picks? */
         if (wo.getStatus() != WOStatusConst.FULFILLED)
         {
            // For any status other than FULFILLED, the pick items are rebuilt from the current
            // items and their destination tags; a cleanup runs only when updateWoPicks reports it
            // is needed.
            boolean cleanupPicks = logicPick.updateWoPicks(wo, getDestinationTagIdMap(wo));
            if (cleanupPicks)
               logicPick.cleanUpPicks();
         }
         if (todoFulfill)
         {  // If the work order is fulfilled, handle any pick-issue items.
            woFpo.setDateFinished(wo.getDateFinished());
            woFpo.setStatusId(WOStatusConst.FULFILLED.getId());
            woFpo = getWorkOrderRepository().save(woFpo);

            Set<Integer> editedPickIdList = new HashSet<>();
            // On fulfilment every pick item of this order that is not yet fulfilled is deleted.
            // Its pick id is remembered so the picks can be cleaned and their statuses recomputed
            // once afterwards.
            List<PickItemFpo> unfulfilledPickItemList = getPickItemRepository().findAllNoneFulfilledByOrderId(woFpo.getId(), OrderTypeConst.WO.getId());
            for (PickItemFpo pickItemFpo : unfulfilledPickItemList)
            {
               editedPickIdList.add(pickItemFpo.getPickId());
               getPickItemRepository().delete(pickItemFpo);
            }

            // update mo item status
            ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(woFpo.getMoItemId());
            // For a BOM-type MO item, the status is recomputed from all its work orders; when that
            // gives FULFILLED, the fulfilled quantity is set to the full quantity to fulfil.
            if (moItemFpo != null)
            {
               updateMoItemStatusBomType(moItemFpo);
               if (moItemFpo.getStatusId() == MOItemStatusConst.FULFILLED.getId())
                  moItemFpo.setQtyFulfilled(moItemFpo.getQtyToFulfill());
               getManufactureOrderItemRepository().save(moItemFpo);
            }

            if (!Util.isEmpty(editedPickIdList))
            {
               logicPick.cleanUpPicks();
               logicPick.updatePicksStatus(editedPickIdList);
            }
            // Runs last in the fulfilment block, after the header reached FULFILLED, to mark every
            // stage done for the final ordered quantity.
            finishWoInstructions(woFpo.getId(), woFpo.getQtyOrdered());
         }

         // Notify listeners that the work order changed.
         fireModuleChangedEvent(woFpo.getId(), Module.WORK_ORDER);

         // Now, update the mo item and mo.
         ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(woFpo.getMoItemId());
         // The MO status and its children's statuses are refreshed on every save, not only on
         // fulfilment; this expects the order's MO item to exist.
         logicManufactureOrder.updateStatus(moItemFpo.getMoId());
         logicManufactureOrder.updateMoItemChildrenStatus(moItemFpo.getMoId());

         /* Now, do the accounting aspects of the Work Order. */
         if (todoFulfill)
         {
            // Accounting is posted only on the fulfilling save, after the inventory movements and
            // status changes above.
            logicAccounting.onManufactureEvent(woFpo.getId());
         }

      }
      /* Catching exceptions thrown while trying to save the work order(s). */
      catch (DuplicateSerialNumberException e)
      {
         // Duplicate serial numbers are logged and rethrown with a message that names the cause.
         FBLogger.error(e.getMessage(), e);
         throw new FbiException(FbiMessage.GENERAL, "Duplicate serial number found. " + e.getMessage(), e);
      }
      catch (FBException e)
      {
         // Other inventory and save errors are logged and rethrown as FbiException with the
         // original message.
         FBLogger.error(e.getMessage(), e);
         throw new FbiException(FbiMessage.GENERAL, e.getMessage(), e);
      }
      // For a new order this is the id generated by the save.
      return wo.getID();
   }

   private void finishWoInstructions(int woId, int qtyOrdered)
   {
      Date now = new Date();
      // Marks every stage fully done for qtyOrdered, with nothing waiting.
      List<WoInstructionFpo> woInstructionFpoList = getWorkOrderInstructionRepository().findAllByWoId(woId);
      for (WoInstructionFpo woInstructionFpo : woInstructionFpoList)
      {
         // A stage already showing the full quantity fulfilled with nothing ready is left alone,
         // so its dates are kept.
         if (woInstructionFpo.getQtyFulfilled() == qtyOrdered &&
            woInstructionFpo.getQtyReady() == 0)
            continue;

         // A stage that never had work ready gets now as its first-ready date; a stage that was
         // short of the full quantity gets now as its last-fulfilled date.
         if (woInstructionFpo.getDateFirstReady() == null)
            woInstructionFpo.setDateFirstReady(now);

         if (woInstructionFpo.getQtyFulfilled() < qtyOrdered)
            woInstructionFpo.setDateLastFulfilled(now);

         woInstructionFpo.setQtyFulfilled(qtyOrdered);
         woInstructionFpo.setQtyReady(0);
         getWorkOrderInstructionRepository().save(woInstructionFpo);
      }
   }

   private void updateStartedWoQty(int woId, int qtyReady)
   {
      Date dateFirstReady = new Date();
      // On the first start the whole quantity leaves the Start stage (sort order 1) and becomes
      // ready at the second stage. Example: quantity 10 gives Start 10 fulfilled and 0 ready, and
      // the second stage 10 ready. Orders without a Start stage are left alone.
      WoInstructionFpo firstInstruction = getWorkOrderInstructionRepository().findByWoIdAndSortOrder(woId, 1);
      if (firstInstruction == null)
         return;

      firstInstruction.setQtyFulfilled(qtyReady);
      firstInstruction.setQtyReady(0);
      firstInstruction.setDateLastFulfilled(dateFirstReady);
      getWorkOrderInstructionRepository().save(firstInstruction);

      // Stage lists built by createWoInstructions always have at least Start and Finish, so a
      // second stage exists for them.
      WoInstructionFpo secondInstruction = getWorkOrderInstructionRepository().findByWoIdAndSortOrder(woId, 2);
      secondInstruction.setQtyReady(qtyReady);
      secondInstruction.setDateFirstReady(dateFirstReady);
      getWorkOrderInstructionRepository().save(secondInstruction);
   }

   private void createWoInstructions(int woId, int moItemId, int qtyOrdered)
   {
      // Builds the stages of a new order: Start at sort order 1 with the whole quantity ready, one
      // stage per BOM instruction of the MO item's BOM in repository order, and Finish last.
      // Example: a BOM with two instructions gives 1 Start, 2 and 3 from the BOM, and 4 Finish.
      int sortOrder = 1;
      // Create a Start stage
      WoInstructionFpo startInstruction = new WoInstructionFpo();
      startInstruction.setWoId(woId);
      startInstruction.setSortOrder(sortOrder++);
      startInstruction.setName("Start");
      startInstruction.setQtyReady(qtyOrdered);
      startInstruction.setDateFirstReady(new Date());
      getWorkOrderInstructionRepository().save(startInstruction);

      // The work order instruction custom field map is loaded once and given to every BOM stage;
      // values from each BOM instruction item are then mapped onto it.
      Map<Integer, JsonCustomField> woInstructionCustomFieldMap = LogicCustomField.createCustomFieldMap(logicCustomField.getCustomFieldValues(RecordTypeConst.WO_INSTRUCTION, true));
      ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(moItemId);
      List<BomInstructionItemFpo> bomInstructionItemFpoList = getBomInstructionItemRepository().findAllByBomId(moItemFpo.getBomId());
      for (BomInstructionItemFpo bomInstructionItemFpo : bomInstructionItemFpoList)
      {
         WoInstructionFpo woInstructionFpo = new WoInstructionFpo();
         woInstructionFpo.setWoId(woId);
         woInstructionFpo.setSortOrder(sortOrder++);
         woInstructionFpo.setName(bomInstructionItemFpo.getName());
         woInstructionFpo.setDescription(bomInstructionItemFpo.getDescription());
         woInstructionFpo.setDetails(bomInstructionItemFpo.getDetails());
         woInstructionFpo.setUrl(bomInstructionItemFpo.getUrl());
         woInstructionFpo.setBomInstructionItemId(bomInstructionItemFpo.getLongId());
         woInstructionFpo.setCustomFieldMap(woInstructionCustomFieldMap);
         LogicCustomField.mapCustomFields(bomInstructionItemFpo.getCustomFieldMap(), woInstructionFpo, RecordTypeConst.BOM_INSTRUCTION_ITEM, RecordTypeConst.WO_INSTRUCTION);
         getWorkOrderInstructionRepository().save(woInstructionFpo);
      }

      // Create a Finish stage.
      WoInstructionFpo finishInstruction = new WoInstructionFpo();
      finishInstruction.setWoId(woId);
      // Finish takes the current sort order without incrementing it and starts with nothing ready.
      finishInstruction.setSortOrder(sortOrder);
      finishInstruction.setName("Finish");
      getWorkOrderInstructionRepository().save(finishInstruction);
   }

   protected boolean cloneWoInstructions(WorkOrderFpo oldWoFpo, int newWoId, int qtyToFulfill)
   {
      // Copies the stages of an order being split onto the new order and divides the progress.
      // qtyToFulfill is the new order's quantity, and qtyRemaining is what stays with the old
      // order, because the old order's quantity is only reduced after this runs. Returns true when
      // any stage had more fulfilled than the old order keeps, meaning work on the new order has
      // already begun.
      boolean shouldStart = false;
      Date now = new Date();
      int qtyRemaining = oldWoFpo.getQtyOrdered() - qtyToFulfill;
      for (WoInstructionFpo oldInstruction : getWorkOrderInstructionRepository().findAllByWoId(oldWoFpo.getId()))
      {
         WoInstructionFpo woInstructionFpo = new WoInstructionFpo();
         woInstructionFpo.setWoId(newWoId);
         woInstructionFpo.setSortOrder(oldInstruction.getSortOrder());
         woInstructionFpo.setName(oldInstruction.getName());
         woInstructionFpo.setDescription(oldInstruction.getDescription());
         woInstructionFpo.setDetails(oldInstruction.getDetails());
         woInstructionFpo.setUrl(oldInstruction.getUrl());
         woInstructionFpo.setBomInstructionItemId(oldInstruction.getBomInstructionItemId());

         // The Start stage first gets the whole new quantity as ready; the rules below can then
         // override that.
         if (woInstructionFpo.getSortOrder() == 1)
         {
            woInstructionFpo.setDateFirstReady(now);
            woInstructionFpo.setQtyReady(qtyToFulfill);
         }

         // Ready work moves as follows. If the stage already fulfilled at least the old order's
         // share, all its ready units move. If more are ready than the old order keeps, the excess
         // moves. Otherwise, ready units beyond what the new order still needs are carried over.
         // Example with old 10 and new 4 (qtyRemaining 6): a stage with 7 fulfilled and 3 ready
         // gives 3 ready; a stage with 0 fulfilled and 7 ready gives 1.
         if (oldInstruction.getQtyFulfilled() >= qtyRemaining)
         {
            woInstructionFpo.setDateFirstReady(now);
            woInstructionFpo.setQtyReady(oldInstruction.getQtyReady());
         }
         else if (oldInstruction.getQtyReady() > qtyRemaining)
         {
            woInstructionFpo.setDateFirstReady(now);
            woInstructionFpo.setQtyReady(oldInstruction.getQtyReady() - qtyRemaining);
         }
         else if (oldInstruction.getQtyReady() < qtyRemaining && oldInstruction.getQtyFulfilled() < qtyToFulfill)
         {
            // Example: old 10, new 4, a stage with 2 fulfilled and 5 ready. The new order still
            // needs 4 - 2 = 2, so 5 - 2 = 3 ready units carry over.
            int qtyNeeded = qtyToFulfill - oldInstruction.getQtyFulfilled();
            if (oldInstruction.getQtyReady() <= qtyNeeded)
            {
               woInstructionFpo.setQtyReady(0);
            }
            else
            {
               woInstructionFpo.setDateFirstReady(now);
               woInstructionFpo.setQtyReady(oldInstruction.getQtyReady() - qtyNeeded);
            }
         }
         else if (oldInstruction.getQtyReady() < qtyRemaining)
         {
            woInstructionFpo.setDateFirstReady(now);
            woInstructionFpo.setQtyReady(oldInstruction.getQtyReady());
         }

         // Fulfilled units beyond the old order's share move to the new order and mark it as
         // started. Example: 10 fulfilled with 6 kept gives the new stage 4 fulfilled. The Start
         // stage also gives up the new quantity from its ready count when it has that much.
         if (oldInstruction.getQtyFulfilled() > qtyRemaining)
         {
            if (woInstructionFpo.getQtyReady() >= qtyToFulfill && woInstructionFpo.getSortOrder() == 1)
            {
               woInstructionFpo.setQtyReady(woInstructionFpo.getQtyReady() - qtyToFulfill);
            }
            woInstructionFpo.setDateFirstReady(now);
            woInstructionFpo.setQtyFulfilled(oldInstruction.getQtyFulfilled() - qtyRemaining);
            woInstructionFpo.setDateLastFulfilled(now);
            shouldStart = true;
         }

         getWorkOrderInstructionRepository().save(woInstructionFpo);
      }
      return shouldStart;
   }

   @FbTransactional
   public void updateWo(MO mo) throws FbiException, FBException
   {
      // Reconciles the stored work orders with an MO. It creates orders for top-level MO items
      // (children of id 0) that lack one, saves each order the MO carries, and deletes stored
      // orders the MO no longer carries.
      List<WO> oldWoList = objectManager.getWoByMoId(mo.getID());
      List<MOItem> parentItemList = mo.getChildren(0);

      for (MOItem parentItem : parentItemList)
      {
         createWo(mo, parentItem);
      }

      for (WO wo : mo.getWorkOrders())
      {
         saveWo(wo, false);
         // Matching by id removes still-present orders, leaving only those to delete.
         oldWoList.removeIf(oldWo -> oldWo.getID() == wo.getID());
      }

      List<Integer> woIdList = new ArrayList<>();
      for (WO wo : oldWoList)
      {
         // Orders to delete have their picks updated against an empty item list, and the picks are
         // cleaned, before deleteWo removes their items.
         wo.setItems(null);
         Map<Integer, Long> destinationTagIdMap = getDestinationTagIdMap(wo);
         logicPick.updateWoPicks(wo, destinationTagIdMap);
         woIdList.add(wo.getID());
      }
      if (!Util.isEmpty(oldWoList))
      {
         logicPick.cleanUpPicks();
      }

      for (Integer woId : woIdList)
      {
         deleteWo(woId);
      }
   }

   protected static void updateWoCosts(Money actualCost, WO wo)
   {
      // Spreads actualCost over the finished goods that were built (quantity used above zero), in
      // proportion to each one's share of the total finished good cost. The last entry takes what
      // is left, so the parts add up to actualCost when that entry was built. Example: actual 100
      // with costs 20 and 30 (total 50) gives 100 × 0.4 = 40, then the remaining 60.
      List<WOItem> fgList = wo.getItemsFinishedGoods();
      Money remainingCost = actualCost;
      Money totalFgCost = wo.getTotalCostFG();
      for (int i = 0; i < fgList.size(); i++)
      {
         WOItem fgItem = fgList.get(i);
         if (!fgItem.getQtyUsed().lessThanOrEqualTo(Quantity.ZERO))
         {
            if (i == fgList.size() - 1)
            {
               fgItem.setCost(remainingCost);
            }
            else if (!fgItem.getCost().isZero())
            {
               double ratio = fgItem.getCost().divide(totalFgCost);
               Money cost = actualCost.multiply(ratio);
               fgItem.setCost(cost);
               remainingCost = remainingCost.subtract(cost);
            }
         }
      }
   }

   private void createWo(MO mo, MOItem parentItem) throws FbiException, FBException
   {
      // Recursively creates one work order per MO item that has children and no work order yet.
      // Each child becomes an item of this order. A child that has children is either a REPAIR,
      // whose first child is added here as the finished good, or a sub-assembly, for which
      // recursion starts at its first child.
      List<MOItem> childrenList = mo.getChildren(parentItem.getID());

      // If we don't have any children, skip it.
      if (childrenList.isEmpty())
         return;

      // Check if it has a wo already
      List<WorkOrderFpo> woFpoList = getWorkOrderRepository().findAllByMoItemId(parentItem.getID());
      // Skipping items that already have a work order lets repeated MO saves avoid duplicate
      // orders.
      if (!woFpoList.isEmpty())
         return;

      WorkOrderFpo parentWoFpo = createWoFpo(mo, parentItem);
      parentWoFpo = getWorkOrderRepository().save(parentWoFpo);
      int parentWoId = parentWoFpo.getId();
      // Stages are built from the saved header, so they use its generated id and its ordered
      // quantity.
      createWoInstructions(parentWoFpo.getId(), parentWoFpo.getMoItemId(), parentWoFpo.getQtyOrdered());

      // Keyed by work order id; only this order's entry is read below, since recursive calls keep
      // their own maps.
      Map<Integer, List<WOItem>> woItemMap = new HashMap<>();
      for (MOItem moItem : childrenList)
      {
         updateWoItemFromMoItem(parentWoId, woItemMap, moItem);

         List<MOItem> moItemChildrenList = mo.getChildren(moItem.getID());

         if (moItemChildrenList.isEmpty())
            continue;

         if (moItem.getType() == BOMItemTypeConst.REPAIR)
         {
            // Add the Finished Good item here - even if it will also get a wo id, we're done with it.
            updateWoItemFromMoItem(parentWoId, woItemMap, moItemChildrenList.get(0));
         }
         else
         {   // recurse.
            createWo(mo, moItemChildrenList.get(0));
         }
      }

      // We now have the items list for our wo.
      WO wo = objectManager.getWo(parentWoId);
      // The freshly loaded order gets exactly the items collected here before its picks are built,
      // with destination tags from getDestinationTagIdMap.
      wo.setItems(woItemMap.get(parentWoId));
      Map<Integer, Long> destinationTagIdMap = getDestinationTagIdMap(wo);
      logicPick.updateWoPicks(wo, destinationTagIdMap);

      // On an issued MO with auto-commit on, each new pick of this order is auto-assigned, and
      // also auto-finished when auto-fulfil is on.
      if (mo.getStatus() == MOStatusConst.ISSUED && SystemPropertyConst.PICK_AUTO_COMMIT_WO.getBoolean())
      {
         List<PickFpo> newPicks = getPickRepository().findByOrderIdAndOrderTypeId(parentWoId, OrderTypeConst.WO.getId());
         for (PickFpo pickFpo : newPicks)
         {
            logicPick.autoAssign(pickFpo.getId());

            if (SystemPropertyConst.PICK_AUTO_FULFILL_ORDERS.getBoolean())
               logicPick.autoFinish(pickFpo.getId());
         }
      }
   }

   protected static List<WOItem> getNotConsumedItems(List<WOItem> woItemList)
   {
      // Collects the raw goods still short after fulfilment, as new items for the remainder order.
      // One-time items are taken at their full quantity but only added when at least one regular
      // raw good is short; with nothing short the result is empty and no split happens.
      List<WOItem> notConsumedList = new ArrayList<>();
      List<WOItem> oneTimeItemList = new ArrayList<>();
      for (WOItem woItem : woItemList)
      {
         if (!woItem.isRawGood())
            continue;

         if (woItem.isOneTimeItem())
         {
            oneTimeItemList.add(splitWoItem(woItem, woItem.getQtyToFulfill()));
            continue;
         }

         addNotConsumedItem(woItem, notConsumedList);
      }

      if (!Util.isEmpty(notConsumedList))
      {
         notConsumedList.addAll(oneTimeItemList);
      }
      return notConsumedList;
   }

   protected static void addNotConsumedItem(WOItem woItem, List<WOItem> notConsumedList)
   {
      // Consumed quantities are summed in the item's own UOM. Example: 10 to fulfil with 6
      // consumed adds a new item of 4; 10 or more consumed adds nothing.
      Quantity qtyConsumed = Quantity.ZERO;
      for (ConsumeItem consumeItem : woItem.getConsumeItems())
      {
         qtyConsumed = qtyConsumed.add(consumeItem.getUomQuantity().getQuantity(woItem.getUOM()));
      }
      if (qtyConsumed.lessThan(woItem.getQtyToFulfill()))
      {
         WOItem newWoItem = splitWoItem(woItem, woItem.getQtyToFulfill().subtract(qtyConsumed));
         notConsumedList.add(newWoItem);
      }
   }

   private static WOItem splitWoItem(WOItem woItem, Quantity qtyNew)
   {
      // Builds the split item from Util.cloneObject of the source, gives it the negated id, and
      // clears cost, consumption, tracking, scrap and use, with qtyNew as both the current and
      // original quantity.
      WOItem splitItem = Util.cloneObject(woItem);
      splitItem.setID(woItem.getID() * -1);
      splitItem.setCost(Money.ZERO);
      splitItem.setConsumeItems(new ArrayList<>());
      splitItem.setTracking(new TrackingImpl());
      splitItem.setQtyScrapped(Quantity.ZERO);
      splitItem.setQtyUsed(Quantity.ZERO);
      splitItem.setQtyToFulfill(qtyNew);
      splitItem.setOriginalQtyToFulfill(qtyNew);
      return splitItem;

   }

   /**
    * Update the destination location for the picks related to the workOrders
    *
    * @param workOrderList A list with all workOrders that need to have their destination location for pick items updated
    */
   private void updatePick(List<WO> workOrderList) throws FbiException
   {
      // Picks are found by searching on the order number with the WO order type and no record
      // limit. Each pick moves to the location group of the order's location. Only pick items
      // without a destination tag get the location's tag; the rest keep theirs.
      for (WO wo : workOrderList)
      {
         SearchResults<PickSearch> pickResults = this.logicPick.getPickSearchList(0, Integer.MAX_VALUE, null,
            wo.getNum(), OrderTypeConst.WO.getId() + "", null, null, -1, null, null, null, null, null, null, false,
            false, null, null, null, false, null);

         for (PickSearch pickSearch : pickResults.getList())
         {
            Pick pick = logicPick.getPick(pickSearch.getId());
            pick.setLocationGroupID(wo.getLocation().getLocationGroupID());
            for (PickItem pickItem : pick.getItemsList())
            {
               if (pickItem.getDestinationTag() == null)
               {
                  pickItem.setDestinationTag(objectManager.getTag(wo.getLocation().getTagID()));
               }
            }
            logicPick.savePick(pick);
         }
      }
   }

   // Copies new item data from moItem to woItem.
   private void updateWoItemFromMoItem(int woId, Map<Integer, List<WOItem>> woItemMap, MOItem moItem) throws FbiException
   {
      // Reuses the item record for this work order and MO item when one exists.
      WorkOrderItemFpo woItemFpo = getWoItemRepository().findByWOAndMOItem(woId, moItem.getID());
      if (woItemFpo == null)
      {
         woItemFpo = new WorkOrderItemFpo();
         woItemFpo.setWoId(woId);
      }

      // Data is copied only for a new record whose MO item is not yet issued, or for a NOTE item.
      // Other existing or issued items are saved unchanged.
      if ((woItemFpo.getId() <= 0 && moItem.getStatusID() < MOStatusConst.ISSUED.getId()) ||
         moItem.getType() == BOMItemTypeConst.NOTE)
      {
         // Only copy the data for a new item that isn't issued yet, or if we are adding the note.
         woItemFpo.setMoItemId(moItem.getID());
         woItemFpo.setDescription(moItem.getDescription());
         woItemFpo.setQtyTarget(moItem.getQtyToFulfill());
         woItemFpo.setOneTimeItem(moItem.isOneTimeItem());

         if (moItem.getPartId() > 0)
            woItemFpo.setPartId(moItem.getPartId());
         woItemFpo.setTypeId(moItem.getTypeID());
         if (moItem.getUOM() != null && moItem.getUOM().getUomId() > 0)
            woItemFpo.setUomId(moItem.getUOM().getUomId());
         else
            woItemFpo.setUomId(0);
         woItemFpo.setSortId(moItem.getSortID());
      }
      woItemFpo = getWoItemRepository().save(woItemFpo);

      // One item per serial in list.
      if (moItem.getTracking() != null)
      {
         // Tracking is associated with a quantity equal to the serial count, or 1 without serials.
         // Example: three serials give 3.
         Tracking moItemTracking = moItem.getTracking();
         Quantity qty = new Quantity(moItemTracking.getSerialList().size());
         if (qty.isZero())
            qty = Quantity.ONE;

         TrackingUtil.saveAssocTracking(moItem.getTracking(), qty, RecordTypeConst.WO_ITEM, woItemFpo.getId(), getEveModule());
      }

      // Add to the hash map of items for this wo.
      List<WOItem> woItemList = woItemMap.computeIfAbsent(woId, k -> new ArrayList<>());
      // The built item is added to the map under its order id, for createWo to assign after all
      // children are processed.
      woItemList.add(objectManager.getWoItem(woItemFpo, moItem));
   }

   @FbTransactional
   public void deleteWo(int woId) throws FBException
   {
      // Deletes in dependency order: memos, items (which fails if any pick item is committed),
      // assigned users, stages, then the order itself.
      logicMemo.deleteMemos(RecordTypeConst.WO, woId);
      List<WorkOrderItemFpo> woItemList = getWoItemRepository().findAllByWorkOrderId(woId);
      deleteWoItems(woItemList);
      getWorkOrderAssignedUsersRepository().deleteAllByWoId(woId);
      getWorkOrderInstructionRepository().deleteAllByWoId(woId);
      getWorkOrderRepository().delete(woId);
   }

   @FbTransactional
   public void deleteWoList(List<WorkOrderFpo> woFpoList) throws FBException
   {
      // Each order is deleted in turn; the first failure stops the loop.
      for (WorkOrderFpo woFpo : woFpoList)
         deleteWo(woFpo.getId());
   }

   @FbTransactional
   public void deleteWoItems(List<WorkOrderItemFpo> woItemFpoList) throws FBException
   {
      // Deletes each item's pick items, but a pick item at or beyond COMMITTED stops the whole
      // call with an FBException.
      Set<Integer> pickIdList = new HashSet<>();
      for (WorkOrderItemFpo woItemFpo : woItemFpoList)
      {
         List<PickItemFpo> pickItemList = getPickItemRepository().findAllByWoItemId(woItemFpo.getId());
         for (PickItemFpo pickItem : pickItemList)
         {
            if (pickItem.getStatusId() >= PickItemStatusConst.COMMITTED.getId())
               throw new FBException("Unable to delete the work order pick. Pick must be voided before we can alter pick records.");

            pickIdList.add(pickItem.getPickId());
            getPickItemRepository().delete(pickItem);
         }

         // For a finished good, the BTO pick items on SOs and MOs that reference its MO item
         // revert to NORMAL type.
         if (woItemFpo.getTypeId() == BOMItemTypeConst.FINISHED_GOOD.getId())
         {
            for (PickItemFpo pickItemFpo : getBtoPickItemList(woItemFpo.getMoItemId()))
            {
               pickItemFpo.setTypeId(PickItemTypeConst.NORMAL.getId());
               getPickItemRepository().save(pickItemFpo);
            }
         }
         getWoItemRepository().delete(woItemFpo);
      }

      // Touched picks are cleaned and refreshed once at the end instead of once per item.
      if (!Util.isEmpty(pickIdList))
      {
         logicPick.cleanUpPicks();
         logicPick.updatePickList(new ArrayList<>(pickIdList));
      }
   }

   public static List<ConsumeItem> getConsumeItems(WO wo, List<PickItem> pickItemList)
   {
      // Builds the default consumption list for fulfilment. Each non-pickable raw good consumes
      // its full quantity, and each finished pick item consumes its picked quantity and tracking;
      // ids count up from 1.
      int id = 1;
      List<ConsumeItem> consumeItemList = new ArrayList<>();
      // add partsearch items that are not pickable right now.
      for (WOItem woItem : wo.getItemsRawGoods())
      {
         if (!woItem.getPickItemType().isPickable())
         {
            ConsumeItem consumeItem = new ConsumeItem();
            consumeItem.setId(id++);
            consumeItem.setWoItemId(woItem.getID());
            consumeItem.setPartId(woItem.getPartId());
            UOMQuantity qtyConsume = new UOMQuantityImpl(woItem.getQtyToFulfill(), woItem.getUOM());
            consumeItem.setUomQuantity(qtyConsume);
            consumeItem.setOriginalUomQuantity(qtyConsume);
            consumeItemList.add(consumeItem);
         }
      }

      // Keys of unfinished pick items; a finished pick item sharing one of these keys is on a line
      // that is still partly unpicked.
      List<String> shortOrderItemIdList = new ArrayList<>();
      // It's possible there could still be pick items in the main pick that were not consumed.
      for (PickItem pickItem : pickItemList)
      {
         // If any of the items in the main pick aren't finished, we will still consume them later.
         if (pickItem.getStatus().isFinished())
         {
            ConsumeItem consumeItem = new ConsumeItem();
            consumeItem.setId(id++);
            consumeItem.setWoItemId(pickItem.getWoItemId());
            consumeItem.setPartId(pickItem.getPart().getID());
            consumeItem.setPickItem(pickItem);
            consumeItem.setTracking(Util.cloneObject(pickItem.getTracking()));
            UOMQuantity qtyConsume = new UOMQuantityImpl(pickItem.getQty(), pickItem.getUOM());
            consumeItem.setUomQuantity(qtyConsume);
            consumeItemList.add(consumeItem);
         }
         else
         {
            shortOrderItemIdList.add(getPickItemHash(pickItem));
         }
      }

      for (ConsumeItem consumeItem : consumeItemList)
      {
         // A consume item is flagged short when an unfinished pick item exists for the same order
         // type, order and order item.
         if (consumeItem.getPickItem() != null && shortOrderItemIdList.contains(getPickItemHash(consumeItem.getPickItem())))
         {
            consumeItem.setShort(true);
         }
      }

      return consumeItemList;
   }

   private static String getPickItemHash(PickItem pickItem)
   {
      // Key "orderType:orderId:orderItemId", used only to match pick items of the same order line.
      return pickItem.getOrderTypeID() + ":" + pickItem.getOrderID() + ":" + getOrderItemId(pickItem);
   }

   private static int getOrderItemId(PickItem pickItem)
   {
      // PO, WO and TO use their own item id fields; every other order type falls back to the SO
      // item id.
      OrderTypeConst orderType = OrderTypeConst.getConstant(pickItem.getOrderTypeID());
      switch (orderType)
      {
         case PO:
            return pickItem.getPoItemId();
         case WO:
            return pickItem.getWoItemId();
         case TO:
            return pickItem.getXoItemId();
         default:
            return pickItem.getSoItemId();
      }
   }

   @FbReadOnlyTransactional
   public SearchResults<WOSearch> getWoSearchList(int startRecord, int recordCount, String woNum, String moNum, String bomNum, String bomDesc, String woStatus,
                                       String locGroup, String woCategory, Integer assignedUserId, String priority, Date startStarted, Date endStarted,
                                       Date startScheduled, Date endScheduled, Date startFinished, Date endFinished,
                                       List<CustomField> customFields, String sortBy)
   {
      // Returns one page of matching work orders, limited to the user's location groups; the total
      // count comes from the repository, not the page size.
      List<WOSearch> resultList = new ArrayList<>();
      Integer[] userLocationGroups = logicLocationGroup.getUserLocationGroups();

      // If user doesn't have the right to view all assignedUsers, return the WOs of the current user in session.
      if (!logicUser.hasAccess(getUserID(), AccessRights.WO_VIEW_ALL_ASSIGNED.getAccessRight()))
         assignedUserId = getUserID();

      SearchResultsTransformer<WOSearchTransformer> searchListResult = getWorkOrderRepository().getWOSearchList(woNum, moNum, bomNum, bomDesc, woStatus, locGroup,
         woCategory, assignedUserId, priority, startStarted, endStarted, startScheduled, endScheduled, startFinished, endFinished,
         customFields, userLocationGroups, startRecord, recordCount);
      for (WOSearchTransformer data : searchListResult.getResultList())
      {
         WOSearch wo = new WOSearchImpl();
         wo.setId(data.getWoId());
         wo.setWONum(data.getWoNum());
         wo.setMOID(data.getMoId());
         wo.setMONum(data.getMoNum());
         wo.setStatus(WOStatusConst.getConst(data.getStatusId()));
         wo.setDateScheduledFulfillment(data.getDateScheduled());
         wo.setDateScheduledToStart(data.getDateScheduledToStart());
         // Rows without a BOM leave the BOM number and id unset.
         if (data.getBomNum() != null)
            wo.setBOMNum(data.getBomNum());
         if (data.getBomId() != null)
            wo.setBOMID(data.getBomId());
         wo.setStageLevel(data.getStageLevel());
         wo.setQuantity(data.getQuantity());
         resultList.add(wo);
      }
      return new SearchResults<>(searchListResult.getCount(), resultList);
   }

   @FbReadOnlyTransactional
   public SearchResults<WOSearch> getWoSearchForCalendar(Date startDate, Date endDate)
   {
      List<WOSearch> resultList = new ArrayList<>();
      Integer[] userLocationGroups = logicLocationGroup.getUserLocationGroups();
      // Returns every order in the date window for the user's location groups, with no paging, so
      // the count equals the list size.
      List<WoCalendarSearchTransformer> dataList = getWorkOrderRepository().getWOSearchForCalendar(startDate, endDate, userLocationGroups);
      for (WoCalendarSearchTransformer data : dataList)
      {
         WOSearch wo = new WOSearchImpl();
         wo.setId(data.getId());
         wo.setWONum(data.getNum());
         wo.setStatus(WOStatusConst.getConst(data.getStatusId()));
         wo.setDateScheduledFulfillment(data.getDateScheduled());
         wo.setDateScheduledToStart(data.getDateScheduledToStart());
         wo.setCalCategoryId(data.getCalCategoryId());
         wo.setNote(data.getNote());
         wo.setLocationId(data.getLocationId());
         String bomNum = data.getBomNum();
         // Rows without a BOM number show the MO item description instead.
         if (Util.isEmpty(bomNum))
            wo.setBOMNum(data.getMoItemDescription());
         else
            wo.setBOMNum(bomNum);
         if (data.getBomId() != null)
            wo.setBOMID(data.getBomId());
         resultList.add(wo);
      }
      return new SearchResults<>(resultList.size(), resultList);
   }

   /**
    * User changes the start and/or scheduled finished dates for a WO on the Calendar.
    *
    * @param woId
    * @param dateScheduledToStart
    * @param dateScheduledToFinish
    */
   @FbTransactional
   public void updateWoDates(int woId, Date dateScheduledToStart, Date dateScheduledToFinish) throws FbiException
   {
      // Loads the full order, changes only the two dates and runs the full save without a split.
      // The stored and requested statuses are equal, so no fulfilment runs, but picks and the MO
      // status are refreshed.
      WO wo = objectManager.getWo(woId);
      wo.setDateScheduledToStart(dateScheduledToStart);
      wo.setDateScheduled(dateScheduledToFinish);
      saveWo(wo, false);
   }

   /**
    * User changes calendar category or note from the calendar.
    *
    * @param woSearch
    */
   @FbTransactional
   public void saveWoSearch(WOSearch woSearch)
   {
      // Writes calendar edits straight to the record, without the date check or pick updates. A
      // missing order is ignored, a negative category leaves the category unchanged, and the
      // location changes without re-pointing pick destinations.
      WorkOrderFpo woFpo = getWorkOrderRepository().findById(woSearch.getId());
      if (woFpo == null)
         return;

      if (woSearch.getCalCategoryId() >= 0)
         woFpo.setCalCategoryId(woSearch.getCalCategoryId());
      woFpo.setNote(woSearch.getNote());
      woFpo.setDateScheduled(woSearch.getDateScheduledFulfillment());
      woFpo.setDateScheduledToStart(woSearch.getDateScheduledToStart());
      woFpo.setLocationId(woSearch.getLocationId());
      getWorkOrderRepository().save(woFpo);
   }

   @FbTransactional
   public void saveAssignedUsers(List<User> assignedUserList, List<Integer> woIdList)
   {
      // Applies the same user list to each order, adding and removing assignments per order.
      for (Integer woId : woIdList)
         saveAssignedUsers(assignedUserList, woId);

   }

   /**
    * Returns "false" for any work order that is fulfilled or not found. These records
    * cannot be voided.
    *
    * @param orderId id of the work order
    * @return true if this work order can be voided.
    */
   @FbReadOnlyTransactional
   public boolean canVoid(int orderId)
   {
      WorkOrderFpo wo = getWorkOrderRepository().findById(orderId);

      return wo != null && wo.getStatusId() < WOStatusConst.FULFILLED.getId();
   }

   private void saveAssignedUsers(List<User> userList, int woId)
   {
      // Synchronizes the assignments. Users already assigned keep their row, new users get a row
      // after a uniqueness check, and rows for users missing from the list are deleted; an empty
      // list removes every assignment.
      List<WorkOrderAssignedUsersFpo> oldAssignedUsersList = getWorkOrderAssignedUsersRepository().findAllByWoId(woId);
      for (User user : userList)
      {
         WorkOrderAssignedUsersFpo assignedUserFpo = getWorkOrderAssignedUsersRepository().findByUserAndWo(user.getID(), woId);
         // check also that we do not have duplicates!
         if (assignedUserFpo != null)
         {
            oldAssignedUsersList.remove(assignedUserFpo);
         }
         else
         {
            // A new assignment that would duplicate an existing one stops the save with a
            // DB_DUPLICATE error naming the user id.
            boolean userIdUniqueToWo = getWorkOrderAssignedUsersRepository().isUserIdUniqueToWo(-1, user.getID(), woId);
            if (!userIdUniqueToWo)
               throw new ExceptionMainFree(CodeObjectConst.WORK_ORDER_ASSIGNED_USER, CodeErrorConst.DB_DUPLICATE, user.getID());

            assignedUserFpo = new WorkOrderAssignedUsersFpo();
            assignedUserFpo.setWoId(woId);
            assignedUserFpo.setUserId(user.getID());
            getWorkOrderAssignedUsersRepository().save(assignedUserFpo);
         }
      }
      for (WorkOrderAssignedUsersFpo assignedUserRec : oldAssignedUsersList)
         getWorkOrderAssignedUsersRepository().delete(assignedUserRec);
   }

   private WorkOrderFpo saveWoItemFinishedGoods(WO wo, boolean splitWo, WorkOrderFpo woFpo, boolean todoFulfill, List<WorkOrderItemFpo> oldWoItemList) throws FbiException, FBException
   {
      // Right now, there should only be one configurable finished good, but we'll code for multiple just in case.
      boolean configurable = false;
      // Only the fulfilment branch uses the configurable flag, so the BOM is only looked up when
      // fulfilling.
      if (todoFulfill)
      {
         BomFpo bomFpo = getBomRepository().findByMOItemId(wo.getMoItemID());
         configurable = bomFpo != null && bomFpo.isConfigurable();
      }

      List<WOItem> fgItemList = wo.getItemsFinishedGoods();
      // getWOItemSaveSort puts finished goods last and orders each group by descending id.
      fgItemList.sort(getWOItemSaveSort());  // We process finished goods last so BTOs and repairs are already saved.

      for (WOItem woItem : fgItemList)
      {
         WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(woItem.getID());
         if (woItemFpo == null)
         {
            woItemFpo = new WorkOrderItemFpo();
         }
         else
         {  // Should nearly always get a hit for this - it can be zero right now if this wo item is from a repair.
            oldWoItemList.remove(woItemFpo);
         }

         // An MO item id of zero or below means the item was added on the work order, so a new MO
         // item is created under the order's MO item.
         if (woItem.getMoItemID() > 0)
            woItemFpo.setMoItemId(woItem.getMoItemID());
         else
         {  // This is a new MO item.
            ManufactureOrderItemFpo moItemFpo = getNewMoItem(woItem, woFpo.getMoItemId());
            moItemFpo = getManufactureOrderItemRepository().save(moItemFpo);
            woItemFpo.setMoItemId(moItemFpo.getId());
         }

         woItemFpo.setDescription(woItem.getDescription());
         if (woItem.getPartId() > 0)
            woItemFpo.setPartId(woItem.getPartId());
         woItemFpo.setQtyScrapped(woItem.getQtyScrapped());
         woItemFpo.setQtyTarget(woItem.getQtyToFulfill());
         woItemFpo.setQtyUsed(woItem.getQtyUsed());
         woItemFpo.setTypeId(woItem.getType().getId());
         if (woItem.getUOM() != null)
            woItemFpo.setUomId(woItem.getUOM().getUomId());
         woItemFpo.setWoId(wo.getID());
         woItemFpo.setSortId(woItem.getSortID());

         woItemFpo = getWoItemRepository().save(woItemFpo);
         // The saved id is written back so the split and pick steps later in saveWo use the stored
         // id.
         woItem.setID(woItemFpo.getId());

         if (!todoFulfill)
            continue;

         // Only FINISHED_GOOD and REPAIR_FG items change inventory; other items in this list are
         // just saved and tracked.
         if (woItem.getType() == BOMItemTypeConst.FINISHED_GOOD || woItem.getType() == BOMItemTypeConst.REPAIR_FG)
         {
            /* Create this item as added inventory. */
            if (woItem.getPartSearch().getTypeID() != PartTypeConst.INVENTORY.getId())
            {
               // @TODO what to do with caclulated parts?
               if (woItem.getPartSearch().getTypeID() == PartTypeConst.NON_INVENTORY.getId())
               {
                  // update pick items based on tracking
                  updateBto(woItemFpo, woItem, null);
               }
               woItemFpo.setCost(woItem.getCost());
               // Non-inventory finished goods are not received. Their standard cost is the part
               // standard cost times the quantity used, converted to the part's UOM; example: 3
               // used at 4.00 gives 12.00.
               Quantity qtyPartUom = UOMUtil.convertQty(woItem.getQtyUsed(), woItem.getUOM().getUomId(), woItem.getPartSearch().getUOMId(), true);
               woItemFpo.setStandardCost(woItem.getPartSearch().getStandardCost().multiply(qtyPartUom));
            }
            else
            {
               Location location = woItem.getDestLocation();
               // The destination location is required only when something was built.
               if (location == null && woItem.getQtyUsed().greaterThan(Quantity.ZERO))
                  throw new FbiException(FbiMessage.WO_SAVE_ERROR, "The destination location is required for the finished good.");

               // A non-configurable good reuses a tag at the location that matches its part and
               // tracking; configurable goods always get a new tag, linked to this item through
               // setWOItemID.
               Tag tag = null;

               // If it's a configurable, it always gets a new tag!
               if (!configurable && location != null && woItem.getQtyUsed().greaterThan(Quantity.ZERO))
                  tag = objectManager.getTagByTracking(location.getLocationID(), woItem.getPartId(), woItem.getTracking(), -1);

               if (tag == null)
               {
                  // Mis-matched item, or we are not using this tag.
                  PartSearchImpl partSearch = CacheListType.PART.getFbData(woItem.getPartId());
                  tag = new TagImpl();
                  tag.setNum(getTagRepository().getNextTagNum());
                  tag.setPartID(partSearch.getId());
                  tag.setLocation(location);
                  tag.setDateCreated(new Date());
                  tag.setSerializedFlag(partSearch.isSerialized());
                  tag.setTracking(woItem.getTracking());
                  if (configurable)
                  {
                     tag.setWOItemID(woItem.getID());
                  }
               }
               else if (!tag.isCompatible(woItem.getTracking(), woItem.getPartId()))
               {
                  // A reused tag must accept this part and tracking, otherwise the save fails.
                  throw new FbiException(FbiMessage.WO_SAVE_ERROR, "The destination tag is not compatible with the part or the tracking information.");
               }
               Quantity qtyUsedInPartUom = UOMUtil.convertQty(woItem.getQtyUsed(), woItem.getUOM().getUomId(),
                  woItem.getPartSearch().getUOMId(), true);

               // When nothing was built, the receive step and this item's tracking association and
               // MO item quantity update below are all skipped.
               if (qtyUsedInPartUom.lessThanOrEqualTo(Quantity.ZERO))
               {  // no need to add to inventory if no quantity.
                  continue;
               }

               // receive takes a serial list, so an item without tracking gets an empty tracking
               // object.
               if (woItem.getTracking() == null)
               {
                  woItem.setTracking(new TrackingImpl());
               }
               // Receives the built quantity at the item cost set earlier by updateWoCosts. The
               // transaction is linked to this item record and dated at the order's finish date.
               logicInventory.receive(tag, qtyUsedInPartUom, woItem.getCost(), woItem.getTracking().getSerialList(),
                  "Finished Good WO#" + wo.getNum(), RecordTypeConst.WO_ITEM.getId(), woItemFpo.getId(), wo.getDateFinished());
               woItemFpo.setCost(woItem.getCost());
               woItemFpo.setStandardCost(woItem.getPartSearch().getStandardCost().multiply(qtyUsedInPartUom));

               // When splitting, the target drops to what was built, because the unbuilt rest
               // moves to the remainder order.
               if (splitWo)
               {  // No need to split if all the BTOs were built!
                  woItemFpo.setQtyTarget(woItemFpo.getQtyUsed());
               }

               // @TODO should we allow this to be auto generated for configurables?
               updateBto(woItemFpo, woItem, tag);
            }
         }
         woItemFpo = getWoItemRepository().save(woItemFpo);

         Quantity qtyToFulfillInPartUom = UOMUtil.convertQty(woItem.getQtyToFulfill(), woItem.getUOM().getUomId(),
            woItem.getPartSearch().getUOMId(), true);
         // Tracking is associated for the planned quantity in the part's UOM, not the built
         // quantity.
         TrackingUtil.saveAssocTracking(woItem.getTracking(), qtyToFulfillInPartUom, RecordTypeConst.WO_ITEM,
            woItemFpo.getId(), getEveModule());

         woFpo = getWorkOrderRepository().save(woFpo);

         ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(woItemFpo.getMoItemId());
         // The quantity used is added to the MO item's fulfilled quantity and the MO item status
         // is recomputed.
         moItemFpo.setQtyFulfilled(moItemFpo.getQtyFulfilled().add(woItemFpo.getQtyUsed()));
         LogicManufactureOrder.updateMoItemStatus(moItemFpo, null);
         getManufactureOrderItemRepository().save(moItemFpo);
      }
      return woFpo;
   }

   private Money saveWoItemRawGoods(WO wo, boolean splitWo, boolean doFulfill, List<WorkOrderItemFpo> oldWoItemList) throws FbiException, FBException
   {
      // The finish date is fixed before any inventory moves, so every removal and receipt in this
      // save uses the same date.
      if (doFulfill && wo.getDateFinished() == null)
         wo.setDateFinished(new Date());

      List<WOItem> rgItemList = wo.getItemsRawGoods();

      rgItemList.sort(getWOItemSaveSort());  // We process raw goods after other.

      // Sum of the costs of all consumed raw goods and repair items, returned to saveWo to spread
      // over the finished goods.
      Money totalCost = Money.ZERO;
      for (WOItem woItem : rgItemList)
      {
         WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(woItem.getID());
         if (woItemFpo == null)
         {
            woItemFpo = new WorkOrderItemFpo();
         }
         else
         {  // Should always get a hit for this.
            // The matched record is removed from the list so the delete step in saveWo keeps it.
            oldWoItemList.remove(woItemFpo);
         }

         boolean createdNewMoItem = false;
         if (woItem.getMoItemID() > 0)
            woItemFpo.setMoItemId(woItem.getMoItemID());
         else
         {  // This is a new MO item.
            ManufactureOrderItemFpo moItemFpo = getNewMoItem(woItem, wo.getMoItemID());
            moItemFpo = getManufactureOrderItemRepository().save(moItemFpo);
            woItemFpo.setMoItemId(moItemFpo.getId());
            createdNewMoItem = true;
         }

         woItemFpo.setDescription(woItem.getDescription());
         if (woItem.getPartId() > 0)
            woItemFpo.setPartId(woItem.getPartId());
         woItemFpo.setQtyScrapped(woItem.getQtyScrapped());
         woItemFpo.setQtyTarget(woItem.getQtyToFulfill());
         woItemFpo.setQtyUsed(woItem.getQtyUsed());
         // for deleted items or for clones, use the locked standardCost in the fpo.
         if (woItemFpo.getId() < 0)
         {
            // Only a record with a negative id takes the item cost as both its cost and standard
            // cost here.
            woItemFpo.setCost(woItem.getCost());
            woItemFpo.setStandardCost(woItem.getCost());
         }

         woItemFpo.setTypeId(woItem.getType().getId());
         woItemFpo.setOneTimeItem(woItem.isOneTimeItem());
         if (woItem.getUOM() != null)
            woItemFpo.setUomId(woItem.getUOM().getUomId());
         woItemFpo.setWoId(wo.getID());
         woItemFpo.setSortId(woItem.getSortID());

         woItemFpo = getWoItemRepository().save(woItemFpo);
         woItem.setID(woItemFpo.getId());

         // If this is a repair wo item, and we are new, we need an MO item for the FG as well.
         // Basically, it's like a subassembly except that repair items have their own tree hanging off the main repair item.
         if (createdNewMoItem && woItem.getType() == BOMItemTypeConst.REPAIR)
         {  // Create a bto the same way we do for normal subassemblies.
            // For a REPAIR item added on the work order, a second MO item of type REPAIR_FG is
            // created under the new MO item, with a matching work order item, so the repaired part
            // also appears as a finished good.
            ManufactureOrderItemFpo moItemFgFpo = getNewMoItem(woItem, wo.getMoItemID());
            moItemFgFpo.setParentId(woItemFpo.getMoItemId());
            moItemFgFpo.setTypeId(BOMItemTypeConst.REPAIR_FG.getId());
            moItemFgFpo = getManufactureOrderItemRepository().save(moItemFgFpo);

            WorkOrderItemFpo woItemFgFpo = new WorkOrderItemFpo();
            woItemFgFpo.setCost(woItem.getCost());
            woItemFgFpo.setDescription(woItemFpo.getDescription());
            woItemFgFpo.setPartId(woItemFpo.getPartId());
            woItemFgFpo.setQtyScrapped(woItemFpo.getQtyScrapped());
            woItemFgFpo.setQtyTarget(woItemFpo.getQtyTarget());
            woItemFgFpo.setQtyUsed(woItemFpo.getQtyUsed());
            woItemFgFpo.setSortId(woItemFpo.getSortId());
            woItemFgFpo.setUomId(woItemFpo.getUomId());
            woItemFgFpo.setWoId(woItemFpo.getWoId());
            woItemFgFpo.setTypeId(BOMItemTypeConst.REPAIR_FG.getId());
            woItemFgFpo.setMoItemId(moItemFgFpo.getId());
            getWoItemRepository().save(woItemFgFpo);
         }

         // Without fulfilment the item is only saved; nothing is consumed or costed.
         if (!doFulfill)
            continue;

         if (woItem.getType() == BOMItemTypeConst.RAW_GOOD || woItem.getType() == BOMItemTypeConst.REPAIR)
         {
            // For a non-inventory part, the quantity used is rebuilt from the consume items in
            // each one's base UOM. Parts other than labor also restart their cost at zero.
            if (woItem.getPartSearch().getTypeID() != PartTypeConst.INVENTORY.getId())
            {
               // Sum the qty used.
               woItemFpo.setQtyUsed(Quantity.ZERO);
               if (woItem.getPartSearch().getTypeID() != PartTypeConst.LABOR.getId())
               {
                  woItemFpo.setCost(Money.ZERO);
                  woItemFpo.setStandardCost(Money.ZERO);
               }

               PartSearchImpl partSearch = null;
               for (ConsumeItem consumeItem : woItem.getConsumeItems())
               {
                  UOMQuantity qtyConsume = consumeItem.getUomQuantity();
                  // Example: consume items of 2 and 3 in base units give a quantity used of 5.
                  woItemFpo.setQtyUsed(woItemFpo.getQtyUsed().add(qtyConsume.getQuantity(qtyConsume.getBaseUOM())));

                  if (partSearch == null)
                     partSearch = CacheListType.PART.getFbData(woItemFpo.getPartId());

                  Quantity qtyPartUom = qtyConsume.getQuantity(partSearch.getUOMId());
                  // A consumed quantity must convert to the part's UOM, otherwise the save fails
                  // with an error naming the part number.
                  if (qtyPartUom == null)
                  {
                     // This is unexpected - we should have a conversion. We worked hard to have a number in this uom.
                     throw new ExceptionMainFree(CodeObjectConst.WORK_ORDER_ITEM, CodeErrorConst.UOM_CONV_MISSING, woItem.getPartSearch().getNumber());
                  }

                  // Accept a cost that was set explicitly.
                  if (woItem.getPartSearch().getTypeID() == PartTypeConst.LABOR.getId() && !woItemFpo.getCost().isZero())
                     continue;

                  // Line cost is the part standard cost times the consumed quantity in the part's
                  // UOM; example: 3 at 5.00 gives 15.00. A labor item whose record already has a
                  // cost keeps it.
                  Money lineCost = partSearch.getStandardCost().multiply(qtyPartUom);
                  woItemFpo.setCost(woItemFpo.getCost().add(lineCost));
                  woItemFpo.setStandardCost(woItemFpo.getStandardCost().add(lineCost));
               }
               totalCost = totalCost.add(woItemFpo.getCost());
            }
            else
            { // Inventory items can have multiple tags so we multiple items.
               // For an inventory part, each consume item is taken from the tag of its pick item.
               // The tracking of the consumed stock is merged into the item's tracking.
               Tracking woItemTracking = woItem.getTracking();
               if (woItemTracking == null)
                  woItemTracking = new TrackingImpl();

               // we need this later to update the pick item
               UOMQuantity totalQtyConsumed = new UOMQuantityImpl(Quantity.ZERO, woItem.getUOM());
               Money itemTotalCost = Money.ZERO;
               for (ConsumeItem consumeItem : woItem.getConsumeItems())
               {
                  UOMQuantity qtyConsumed = consumeItem.getUomQuantity();
                  totalQtyConsumed = totalQtyConsumed.add(qtyConsumed);
                  PickItemFpo pickItemFpo = getPickItemRepository().findById(consumeItem.getPickItem().getPickItemID());
                  Tag tag = objectManager.getTag(pickItemFpo.getTagId());

                  // Stock must come from a real stock tag; location and parent tags are rejected.
                  if (tag == null || tag.getType() == TagTypeConst.LOCATION || tag.getType() == TagTypeConst.PARENT)
                     throw new FbiException(FbiMessage.WO_SAVE_ERROR, "Destination Location is bad.");

                  Tracking consumeItemTracking = consumeItem.getTracking();
                  if (consumeItemTracking != null && consumeItemTracking.isTrackingSomething())
                  {
                     // add the connected tracking to the tracking object
                     if (Util.isEmpty(woItemTracking.getSerialList()))
                     {
                        // Without serials on the item, all consumed tracking items are appended;
                        // with serials, the serials and the common tracking items are appended
                        // instead.
                        woItemTracking.getTrackingItemList().addAll(consumeItemTracking.getTrackingItemList());
                     }
                     else
                     {
                        woItemTracking.getSerialList().addAll(consumeItemTracking.getSerialList());
                        woItemTracking.getTrackingItemList().addAll(consumeItemTracking.getCommonTrackingItems());
                     }
                  }
                  // remove qty from this tag
                  Quantity qtyConsumeInPartUom = qtyConsumed.getQuantity(woItem.getPartSearch().getUOMId());

                  // all qty need to be removed from the commit and inventory in TagItem
                  logicInventory.uncommitInventory(tag, qtyConsumeInPartUom, woItem.getPartSearch().getUOMId(), consumeItemTracking);

                  // Only serial-tracked consumption passes serials to removeInventory.
                  List<SerialBox> serialList = new ArrayList<>();
                  if (consumeItemTracking != null && consumeItemTracking.isTrackingSN())
                     serialList = consumeItemTracking.getSerialList();

                  Money cost = logicInventory.removeInventory(tag, qtyConsumeInPartUom, serialList, "Raw Good WO#" + wo.getNum(),
                     wo.getDateFinished(), RecordTypeConst.WO_ITEM, woItemFpo.getId());
                  // The item cost is the sum of the costs removeInventory reports, not the
                  // standard cost.
                  itemTotalCost = itemTotalCost.add(cost);
               }

               // store total tracking
               woItem.setTracking(woItemTracking);
               // The quantity used becomes the consumed total in the item's UOM, replacing what
               // the caller sent.
               woItem.setQtyUsed(totalQtyConsumed.getQuantity(woItem.getUOM()));

               woItemFpo.setCost(itemTotalCost);
               Quantity qtyUsedInPartUom = UOMUtil.convertQty(woItem.getQtyUsed(), woItem.getUOM().getUomId(), woItem.getPartSearch().getUOMId(), true);
               woItemFpo.setStandardCost(woItem.getPartSearch().getStandardCost().multiply(qtyUsedInPartUom));
               woItemFpo.setQtyUsed(woItem.getQtyUsed());

               // When splitting, the target drops to what was consumed, because the rest moves to
               // the remainder order.
               if (splitWo)  // No need to split if all the BTOs were built!
                  woItemFpo.setQtyTarget(woItemFpo.getQtyUsed());

               totalCost = totalCost.add(woItemFpo.getCost());
            }
         }

         woItemFpo = getWoItemRepository().save(woItemFpo);
         // Now, add the association with tracking (only for the qty to fulfill). This might save extra tracking info if it's an inventory part.
         Quantity qtyToFulfillInPartUom = UOMUtil.convertQty(woItem.getQtyToFulfill(), woItem.getUOM().getUomId(), woItem.getPartSearch().getUOMId(), true);
         // Tracking is associated for the planned quantity in the part's UOM.
         TrackingUtil.saveAssocTracking(woItem.getTracking(), qtyToFulfillInPartUom, RecordTypeConst.WO_ITEM, woItemFpo.getId(), getEveModule());

         ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(woItemFpo.getMoItemId());
         // The quantity used is added to the MO item's fulfilled quantity and the status is
         // recomputed; this also runs for unfulfilled saves.
         moItemFpo.setQtyFulfilled(moItemFpo.getQtyFulfilled().add(woItemFpo.getQtyUsed()));
         LogicManufactureOrder.updateMoItemStatus(moItemFpo, null);
         getManufactureOrderItemRepository().save(moItemFpo);
      }
      return totalCost;
   }

   private void saveWoItemNote(WO wo, List<WorkOrderItemFpo> oldWoItemList)
   {
      // Saves each NOTE item, with only its description, sort order and MO item; a new note gets
      // quantity zero. Matched stored notes leave the list so the delete step keeps them.
      for (WOItem woItem : wo.getItems())
      {
         if (woItem.getType() != BOMItemTypeConst.NOTE)
            continue;

         WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(woItem.getID());
         if (woItemFpo == null)
         {
            woItemFpo = new WorkOrderItemFpo();
            woItemFpo.setWoId(wo.getID());
            woItemFpo.setTypeId(BOMItemTypeConst.NOTE.getId());
            woItemFpo.setQtyTarget(Quantity.ZERO);
         }
         else
         {  // Should nearly always get a hit for this - it can be zero right now if this wo item is from a repair.
            oldWoItemList.remove(woItemFpo);
         }

         if (woItem.getMoItemID() > 0)
            woItemFpo.setMoItemId(woItem.getMoItemID());
         else
         {  // This is a new MO item.
            // A note added on the work order gets its own new MO item; getNewMoItem leaves part,
            // quantity and UOM unset for notes.
            ManufactureOrderItemFpo moItemFpo = getNewMoItem(woItem, wo.getMoItemID());
            moItemFpo = getManufactureOrderItemRepository().save(moItemFpo);
            woItemFpo.setMoItemId(moItemFpo.getId());
         }

         woItemFpo.setDescription(woItem.getDescription());
         woItemFpo.setSortId(woItem.getSortID());

         getWoItemRepository().save(woItemFpo);
      }
   }

   private void updatePickItemsDestinationLocation(WO wo)
   {
      // If any pick item of the order is already FINISHED, no destination changes.
      boolean hasItems = getPickItemRepository().hasPickItemInStatus(wo.getID(), OrderTypeConst.WO, PickItemStatusConst.FINISHED);
      if (hasItems)
         return;

      List<PickItemFpo> pickItemList = getPickItemRepository().findAllByOrderIdAndOrderTypeId(wo.getID(), OrderTypeConst.WO.getId());
      for (PickItemFpo pickItemFpo : pickItemList)
      {
         // Every pick item is pointed at the location tag of the order's location; only items that
         // differ are saved.
         TagFpo tag = getTagRepository().findLocationTag(wo.getLocation().getLocationID());
         if (tag.getLongId() != pickItemFpo.getDestTagId())
         {
            pickItemFpo.setDestTagId(tag.getLongId());
            getPickItemRepository().save(pickItemFpo);
         }
      }
   }

   private ManufactureOrderItemFpo getNewMoItem(WOItem woItem, int moItemId)
   {
      // Builds a new MO item in the same MO as moItemId and as its child, tied to no BOM (BOM and
      // BOM item ids 0), with status ENTERED.
      ManufactureOrderItemFpo moItemFpo = new ManufactureOrderItemFpo();
      moItemFpo.setDefaultValues();
      ManufactureOrderFpo moFpo = getManufactureOrderRepository().findByMOItemId(moItemId);
      moItemFpo.setMoId(moFpo.getId());
      moItemFpo.setBomId(0);
      moItemFpo.setBomItemId(0);
      moItemFpo.setDescription(woItem.getDescription());
      moItemFpo.setParentId(moItemId);
      moItemFpo.setTypeId(woItem.getType().getId());

      // NOTE items carry no part, quantity or UOM.
      if (woItem.getType() != BOMItemTypeConst.NOTE)
      {
         moItemFpo.setPartId(woItem.getPartId());
         moItemFpo.setQtyToFulfill(woItem.getQtyToFulfill());
         moItemFpo.setUomId(woItem.getUOM().getUomId());
      }
      moItemFpo.setStatusId(MOItemStatusConst.ENTERED.getId());
      return moItemFpo;
   }

   private void updateBto(WorkOrderItemFpo woItemFpo, WOItem woItem, Tag tag) throws FbiException
   {
      // Commits the short BTO pick items that wait on this finished good, up to the quantity
      // built; only SHORT pick items are handled. Each pick is loaded once into the map and saved
      // once at the end.
      List<PickItemFpo> btoPickItemList = getBtoPickItemList(woItemFpo.getMoItemId());
      if (Util.isEmpty(btoPickItemList))
         return;

      Map<Integer, Pick> picksToSaveMap = new HashMap<>();
      UOMQuantity qtyWoItem = new UOMQuantityImpl(woItem.getQtyUsed(), woItem.getUOM());
      for (PickItemFpo pickItemFpo : btoPickItemList)
      {
         if (pickItemFpo.getStatusId() != PickItemStatusConst.SHORT.getId())
            continue;

         Pick pick = picksToSaveMap.get(pickItemFpo.getPickId());
         if (pick == null)
         {
            pick = objectManager.getPick(pickItemFpo.getPickId());
            picksToSaveMap.put(pick.getPickID(), pick);
         }
         PickItem pickItem = pick.getPickItemByID(pickItemFpo.getId());

         // Skip if the pick item isn't found or the qty we need has been used up.
         if (pickItem == null || !qtyWoItem.greaterThanZero())
            continue;

         // subtract the qty and leave the rest as short.
         UOMQuantity qtyPickItem = new UOMQuantityImpl(pickItem.getQty(), pickItem.getUOM());

         // When the built quantity is smaller than the pick item, the pick item is split: it keeps
         // the built quantity and is committed, and a new item (id -1) keeps the rest as short.
         // Example: built 5 with short items of 3 and 4 commits 3, then splits 4 into a committed
         // 2 and a short 2, and stops.
         if (qtyWoItem.lessThan(qtyPickItem))
         {
            PickItem newPickItem = Util.cloneObject(pickItem);
            newPickItem.setPickItemID(-1);

            // set the np pick item to the left over qty
            Quantity qtyWoItemInPickUom = qtyWoItem.getQuantity(pickItem.getUOM());
            newPickItem.setQty(newPickItem.getQty().subtract(qtyWoItemInPickUom));

            // set the pick item qty to what is in the wo item
            pickItem.setQty(qtyWoItemInPickUom);

            // add the new item to the pick item list
            pick.getItemsList().add(newPickItem);
         }

         // For inventory parts the committed item takes the receiving tag, its location and the
         // item's tracking; other parts are called with a null tag and never reach this branch.
         if (woItem.getPartSearch().getTypeID() == PartTypeConst.INVENTORY.getId())
         {
            pickItem.setTag(tag);
            pickItem.setSourceLocation(tag.getLocation());

            updatePickItemTracking(pickItem, woItem);
         }
         pickItem.setStatus(PickItemStatusConst.COMMITTED);

         // The remaining built quantity drops by the pick item's quantity taken before any split;
         // at zero or below the loop stops.
         qtyWoItem = qtyWoItem.subtract(qtyPickItem);
         if (qtyWoItem.lessThanOrEqualToZero())
            break;
      }

      for (Pick pick : picksToSaveMap.values())
         logicPick.savePick(pick);
   }

   private List<PickItemFpo> getBtoPickItemList(int moItemId)
   {
      List<PickItemFpo> pickItemList = new ArrayList<>();
      // BTO pick items from sales orders come first, then those from manufacture orders.
      pickItemList.addAll(getPickItemRepository().getBtoPickItemsForSo(moItemId));
      pickItemList.addAll(getPickItemRepository().getBtoPickItemsForMo(moItemId));
      return pickItemList;
   }

   protected WorkOrderFpo createWoFpo(MO mo, MOItem moItem)
   {
      // Builds an unsaved ENTERED header from the MO and MO item. The location is the default pick
      // location for the BOM and location group, the customer comes from checkForCustomerOnWO, and
      // both ordered and target quantities are the MO item quantity's intValue.
      WorkOrderFpo woFpo = new WorkOrderFpo();
      woFpo.setDateCreated(new Date());
      woFpo.setStatusId(WOStatusConst.ENTERED.getId());
      woFpo.setDateScheduled(moItem.getDateScheduled());
      woFpo.setDateScheduledToStart(moItem.getDateScheduledToStart());
      woFpo.setLocationGroupId(mo.getLocGroup().getLocationGroupID());
      woFpo.setNote(moItem.getInstructionNote());

      // set the qb class to same as mo item.
      woFpo.setQbClassId(moItem.getQbClassID());
      woFpo.setPriorityId(moItem.getPriorityID());

      BOM bom = moItem.getBom();
      woFpo.setLocationId(logicManufactureOrder.getDefaultPickLocation(bom, woFpo.getLocationGroupId()));
      woFpo.setMoItemId(moItem.getID());
      if (bom != null)
      {
         woFpo.setCalCategoryId(bom.getDefaultCalCategoryId());
      }
      // The number is the MO number plus the next three-digit sequence for that MO.
      woFpo.setNum(mo.getNum() + ":" + getNextWoNumber(mo.getID()));

      int customerId = getManufactureOrderItemRepository().checkForCustomerOnWO(moItem);
      woFpo.setCustomerId(customerId);

      int qtyTarget = moItem.getQtyToFulfill().intValue();
      woFpo.setQtyOrdered(qtyTarget);
      woFpo.setQtyScrapped(0);
      woFpo.setQtyTarget(qtyTarget);
      woFpo.setUserId(getUserID());
      return woFpo;
   }

   protected String getNextWoNumber(Integer moId)
   {
      // Takes the last order number of the MO and increments the part after its last colon.
      // Example: ":004" gives "005".
      String nextWoNumber = getWorkOrderRepository().getLastWoNumberByMoId(moId);

      // With no previous number, or a part that is not a number, the sequence starts at "001".
      if (Util.isEmpty(nextWoNumber))
         return "001";

      // Without a colon, lastIndexOf returns -1, so the whole string is parsed.
      int index = nextWoNumber.lastIndexOf(':') + 1;
      String currentNumber = nextWoNumber.substring(index);

      try{
         int nextNumber = Integer.parseInt(currentNumber) + 1;
         // The pattern "000" only sets a minimum width, so sequence 1000 prints as "1000".
         return new DecimalFormat("000").format(nextNumber);
      }catch (NumberFormatException ignore){}
      return "001";
   }

   private Map<Integer, Long> getDestinationTagIdMap(WO wo)
   {
      // Maps each raw good's item id to its destination tag id. The default is the tag of the
      // order's location, looked up by location id when the location object holds no tag id (below
      // 1).
      long locationTagId = wo.getLocation().getTagID();
      if (locationTagId < 1)
      {
         TagFpo tag = getTagRepository().findLocationTag(wo.getLocationID());
         locationTagId = tag.getLongId();
      }
      Map<Integer, Long> locationTagMap = new HashMap<>();
      // populate the map, using location tag as default
      for (WOItem woItem : wo.getItemsRawGoods())
      {
         locationTagMap.put(woItem.getID(), locationTagId);

         ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(woItem.getMoItemID());
         if (moItemFpo != null && moItemFpo.getBomItemId() != 0)
         {
            // check if we have use item location
            BomItemFpo bomItemFpo = getBomItemRepository().findById(moItemFpo.getBomItemId());
            // A raw good whose BOM item uses item locations takes that BOM item's default location
            // tag for the order's location group, when one exists.
            if (bomItemFpo.isUseItemLocation())
            {
               Long locationTag = getBomItemToLocationRepository().findDefaultLocationTagId(bomItemFpo.getId(), wo.getLocationGroupId());
               if (locationTag != null)
                  locationTagMap.put(woItem.getID(), locationTag);
            }
         }
      }

      return locationTagMap;
   }

   @FbTransactional
   public void voidWo(int woId) throws FBException
   {
      // A missing order or an id below 1 is ignored, and a fulfilled order cannot be voided.
      WorkOrderFpo woFpo = getWorkOrderRepository().findById(woId);
      if (woFpo == null || woFpo.getId() < 1)
         return;

      if (woFpo.getStatusId() == WOStatusConst.FULFILLED.getId())
         throw new FBException("The Work Order is fulfilled and cannot be voided.");

      // The header returns to ENTERED with no start date; items, inventory and picks are not
      // touched here.
      woFpo.setStatusId(WOStatusConst.ENTERED.getId());
      woFpo.setDateStarted(null);
      getWorkOrderRepository().save(woFpo);

      // Update the instructions. Should do this with one query in the session but this is quicker to code at the moment.
      List<WoInstructionFpo> woInstructionFpoList = getWorkOrderInstructionRepository().findAllByWoId(woId);
      for (WoInstructionFpo woInstructionFpo : woInstructionFpoList)
      {
         // Stages reset as for a new order: Start has the whole ordered quantity ready, later
         // stages have nothing ready, and nothing is fulfilled.
         if (woInstructionFpo.getSortOrder() == 1)
         {
            woInstructionFpo.setQtyReady(woFpo.getQtyOrdered());
            woInstructionFpo.setDateFirstReady(new Date());
         }
         else
         {
            woInstructionFpo.setQtyReady(0);
            woInstructionFpo.setDateFirstReady(null);
         }

         woInstructionFpo.setQtyFulfilled(0);
         woInstructionFpo.setDateLastFulfilled(null);
         getWorkOrderInstructionRepository().save(woInstructionFpo);
      }
   }

   @FbTransactional
   public List<WO> voidWo(List<WO> woList) throws FBException, FbiException
   {
      // Voids each order in turn and returns freshly loaded copies; the first failure stops the
      // loop.
      List<WO> updatedWOList = new ArrayList<>();
      for (WO wo : woList)
      {
         voidWo(wo.getID());
         updatedWOList.add(objectManager.getWo(wo.getID()));
      }
      return updatedWOList;
   }

   /**
    * Compare two lists.  Return list of all items from the first list that don't match in the second list.
    * This could be slow for large lists.  Note that we don't look for lists of different lengths - in the
    * normal course of things, only one item should be changing if we are comparing the two lists in full.
    * If we used this code to compare a subset, we might get close to O(n) performance.
    *
    * @return pick items that were not involved in the work order.
    */
   public static List<PickItem> getNotConsumedPickItems(List<ConsumeItem> consumeItemList, List<PickItem> pickItemList)
   {
      // Example: a pick item of 10 with 7 consumed yields a copy of 3 with the consumed serials
      // subtracted. A pick item without a consume item is returned whole only at STARTED or later,
      // and a fully consumed one is dropped. Quantities are compared in the pick item's UOM.
      List<PickItem> notConsumedPickItemList = new ArrayList<>();

      for (PickItem pickItem : pickItemList)
      {
         ConsumeItem consumeItem = findConsumeItem(consumeItemList, pickItem);

         // If we didn't use the item, add it to the list if it was started, meaning it could have taken inventory.
         if (consumeItem == null)
         {
            if (pickItem.getStatusID() >= PickItemStatusConst.STARTED.getId())
               notConsumedPickItemList.add(pickItem);

            continue;
         }

         // If the item was not fully used, add the portion that was not.
         if (!consumeItem.getUomQuantity().getQuantity(pickItem.getUOM().getUomId()).equals(pickItem.getQty()))
         {
            PickItem splitPickItem = Util.cloneObject(pickItem);
            splitPickItem.setQty(pickItem.getQty().subtract(consumeItem.getUomQuantity().getQuantity(pickItem.getUOM().getUomId())));

            // Strip off used serials and add the info to the new item.
            if (consumeItem.getTracking() != null)
            {
               // @TODO this isn't quite right since we're checking all tracking items even though the uom may differ.
               Tracking newTracking = TrackingUtil.subtractSerialNumbers(pickItem.getTracking(), consumeItem.getTracking());
               splitPickItem.setTracking(newTracking);
            }

            notConsumedPickItemList.add(splitPickItem);
         }
      }
      return notConsumedPickItemList;
   }

   @FbReadOnlyTransactional
   public List<WOItem> getWoItemCosts(List<WOItem> woItemList)
   {
      // Sets each item's original cost from the cost manager's current cost for its quantity in
      // the part's UOM. Items with zero quantity keep their cost, and the same list is returned.
      for (WOItem woItem : woItemList)
      {
         UOMQuantity qtyToFulfill = new UOMQuantityImpl(woItem.getQtyToFulfill(), woItem.getUOM());
         if (qtyToFulfill.greaterThanZero())
         {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(woItem.getPartId());
            Quantity qtyInPartUom = qtyToFulfill.getQuantity(partSearch.getUOMId());
            Money cost = costManager.getCurrentCostForQty(partSearch, qtyInPartUom);
            woItem.setOriginalCost(cost);
         }
      }
      return woItemList;
   }

   private static ConsumeItem findConsumeItem(List<ConsumeItem> consumeItemList, PickItem pickItem)
   {
      // Returns the first consume item with the same pick item id; consume items without a pick
      // item never match.
      ConsumeItem foundConsumeItem = null;
      for (ConsumeItem consumeItem : consumeItemList)
      {
         PickItem consumePickItem = consumeItem.getPickItem();
         if (consumePickItem != null && pickItem.getPickItemID() == consumePickItem.getPickItemID())
         {
            foundConsumeItem = consumeItem;
            break;
         }
      }
      return foundConsumeItem;
   }

   /**
    * This function gets a list of preferred tag ids for a work order item based on the location group
    * of the parent mo to the bom item associated to the work order item and the part of the work order item.
    */
   @FbReadOnlyTransactional
   public List<Tag> getPreferredTagList(int woItemId) throws FbiException
   {
      // A missing work order item is an error.
      WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(woItemId);
      if (woItemFpo == null)
         throw new FbiException(FbiMessage.WO_GENERAL_ERROR, "Work order item not found. id: " + woItemId);

      List<Tag> preferredTagList = new ArrayList<>();
      ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(woItemFpo.getMoItemId());
      // Tags at the BOM item's locations for the MO's location group come first, at any quantity;
      // tags at the order's own location follow only when they have quantity available.
      if (moItemFpo != null && moItemFpo.getBomItemId() > 0)
      {
         ManufactureOrderFpo moFpo = getManufactureOrderRepository().findById(moItemFpo.getMoId());
         List<BomItemToLocationFpo> bomItemToLocationList = getBomItemToLocationRepository().findAllByBomItemId(moItemFpo.getBomItemId());

         for (BomItemToLocationFpo bomItemLocationFpo : bomItemToLocationList)
         {
            if (bomItemLocationFpo.getLocationGroupId() == moFpo.getLocationGroupId())
            {
               List<Tag> tagList = logicInventory.getTagDataForPartLocation(woItemFpo.getPartId(), bomItemLocationFpo.getLocationId());
               preferredTagList.addAll(tagList);
            }
         }
      }
      WorkOrderFpo woFpo = getWorkOrderRepository().findById(woItemFpo.getWoId());
      List<Tag> woTagList = logicInventory.getTagDataForPartLocation(woItemFpo.getPartId(), woFpo.getLocationId());
      for (Tag tag : woTagList)
      {
         if (tag.getQuantityAvailable().greaterThan(Quantity.ZERO))
            preferredTagList.add(tag);
      }
      return preferredTagList;
   }

   /**
    * After fulfilling a work order, update the MO Item status.
    *
    * @param moItemFpo
    */
   protected void updateMoItemStatusBomType(ManufactureOrderItemFpo moItemFpo)
   {
      // Only MO items of BOM type are recomputed; other types keep their status.
      if (moItemFpo.getTypeId() != BOMItemTypeConst.BOM.getId())
         return;

      moItemFpo.setStatusId(checkMoItemStatus(moItemFpo.getId()).getId());
   }

   /**
    * This logic checks the status of the MO Item after fulfilling a Work Order
    *
    * @param moItemId
    * @return
    */
   protected MOItemStatusConst checkMoItemStatus(int moItemId)
   {
      // Folds the statuses of all work orders of the MO item. With no orders the result is ALL. An
      // unfulfilled order seen after a fulfilled one gives PARTIAL at once; that test compares
      // numeric ids, so the outcome depends on the ids of ALL, ENTERED and FULFILLED.
      MOItemStatusConst status = MOItemStatusConst.ALL;

      List<WorkOrderFpo> woList = getWorkOrderRepository().findAllByMoItemId(moItemId);

      for (WorkOrderFpo woFpo : woList)
      {
         if (WOStatusConst.getConst(woFpo.getStatusId()) == WOStatusConst.FULFILLED)
         {
            // A fulfilled order after an unfulfilled one gives PARTIAL at once.
            if (status.getId() != MOItemStatusConst.FULFILLED.getId() && status.getId() != MOItemStatusConst.ALL.getId())
               return MOItemStatusConst.PARTIAL;
            status = MOItemStatusConst.FULFILLED;
         }
         else
         {
            if (status.getId() > MOItemStatusConst.ENTERED.getId())
               return MOItemStatusConst.PARTIAL;
            status = MOItemStatusConst.ENTERED;
         }
      }
      return status;
   }

   @FbTransactional
   public void startWorkOrders(List<Integer> woIdList, Date dateStarted, boolean startPick) throws FbiException
   {
      // Starts each order at dateStarted; ids whose order fails to load are skipped.
      for (Integer woId : woIdList)
      {
         WO wo;
         try
         {
            wo = objectManager.getWo(woId);
         }
         catch (FbiException ignore)
         {
            continue;
         }

         wo.setDateStarted(dateStarted);
         wo.setDateScheduledToStart(dateStarted);

         // Be sure to set the end date to be at least 30 minutes after start.
         if (wo.getDateScheduledToStart().after(wo.getDateScheduled()))
         {
            // If the new start is after the scheduled finish, the finish moves to 30 minutes after
            // the start. Example: a start of 10:00 with a finish of 09:00 moves the finish to
            // 10:30.
            Calendar calScheduledFinish = Calendar.getInstance();
            calScheduledFinish.setTime(wo.getDateScheduledToStart());
            calScheduledFinish.add(Calendar.MINUTE, 30);
            wo.setDateScheduled(calScheduledFinish.getTime());
         }

         wo.setStatus(WOStatusConst.STARTED);
         // Each order goes through the full save without a pick, split or pick update, which moves
         // the stages from Start to the second stage.
         saveWo(wo, null, false, false);

         if (startPick)
            logicPick.startPicks(woId, OrderTypeConst.WO.getId());
      }
   }

   protected static void updatePickItemTracking(PickItem pickItem, WOItem woItem)
   {
      // Serial-tracked items give the pick item only as many serials as its quantity; failing to
      // do that raises QUANTITY_INVALID. Other items hand over their tracking object as is.
      if (woItem.getTracking().isTrackingSN())
      {
         try
         {
            Tracking limitedTracking = woItem.getTracking().limitSerialNumbers(pickItem.getQty(), new ArrayList<>());
            pickItem.setTracking(limitedTracking);
         }
         catch (FBException e)
         {
            throw new ExceptionMainFree(CodeObjectConst.PICK_ITEM, CodeErrorConst.QUANTITY_INVALID, e);
         }
      }
      else
      {
         pickItem.setTracking(woItem.getTracking());
      }
   }

   private static Comparator<WOItem> getWOItemSaveSort()
   {
      // Finished goods (FINISHED_GOOD and REPAIR_FG) sort last, and each group is in descending id
      // order. Example: ids 4 (finished good), 7 and -2 sort as 7, -2, 4.
      return (o1, o2) -> {
         if (o1.getType() == BOMItemTypeConst.FINISHED_GOOD || o1.getType() == BOMItemTypeConst.REPAIR_FG)
         {
            if (o2.getType() == BOMItemTypeConst.FINISHED_GOOD || o2.getType() == BOMItemTypeConst.REPAIR_FG)
               return (-1 * Integer.compare(o1.getID(), o2.getID()));  // 2nd dates first!
            return 1;  // o1 is FG - must be later in the list.
         }

         if (o2.getType() == BOMItemTypeConst.FINISHED_GOOD || o2.getType() == BOMItemTypeConst.REPAIR_FG)
            return -1;  // o2 is last so o1 first.

         // We don't really care about sort order otherwise. We basically want the FG item (there should only be one),
         // but not a repair_fg, to be last so any subassemblies built already are included.  We should only have
         // one FG item, but we check for both types anyway in case for strange reason, we have both.
         return (-1 * Integer.compare(o1.getID(), o2.getID()));  // 2nd dates first!
      };
   }

   public static Map<PartTrackingTypeConst, List<RowData>> createTrackingDataMap(WO wo)
   {
      // Builds one list of row data per tracking type from the consumption of tracked raw goods.
      // Check-box tracking is skipped and DATE_EXPIRE is grouped with DATE. Row ids count up from
      // 1 across all types.
      Map<PartTrackingTypeConst, List<RowData>> trackingDataMap = new HashMap<>();
      int id = 1;
      for (WOItem rgItem : wo.getItemsRawGoods())
      {
         if (!rgItem.getPartSearch().hasTracking())
            continue;

         for (ConsumeItem consumeItem : rgItem.getConsumeItems())
         {
            for (TrackingItem trackingItem : consumeItem.getTracking().getTrackingItemList())
            {
               PartTrackingTypeConst trackingType = trackingItem.getPartTrackingType();
               if (trackingType == PartTrackingTypeConst.CHECK_BOX)
                  continue;

               // Normalize DATE_EXPIRE to DATE
               if (trackingType == PartTrackingTypeConst.DATE_EXPIRE)
                  trackingType = PartTrackingTypeConst.DATE;

               // We need one row per serial number for UI, otherwise we add just one row per trackingItem.
               // Inventory and ProtoPartPickList code both require that serial number tracking never be lumped together.
               if (trackingType == PartTrackingTypeConst.SERIAL_NUM)
               {
                  // Serial tracking gets one row per serial, each holding a clone of the tracking
                  // item with that single serial and quantity 1.
                  List<TrackingSerialRowData> serialTrackingList = new ArrayList<>();
                  for (SerialBox serialBox : trackingItem.getSerialList())
                  {
                     TrackingItem serialTracking = trackingItem.clone();
                     serialTracking.setSerialList(Quantity.ONE, Collections.singletonList(serialBox));
                     TrackingSerialRowData trackingSerialRowData = new TrackingSerialRowData(id++, rgItem.getPartSearch().getNumber(), serialTracking);
                     serialTrackingList.add(trackingSerialRowData);
                  }
                  trackingDataMap.computeIfAbsent(trackingType, k -> new ArrayList<>()).addAll(serialTrackingList);
               }
               else
               {
                  TrackingRowData trackingRowData = new TrackingRowData(id++, rgItem.getPartSearch().getNumber(), trackingItem);
                  trackingDataMap.computeIfAbsent(trackingType, k -> new ArrayList<>()).add(trackingRowData);
               }
            }
         }
      }
      return trackingDataMap;
   }

}
