/*
 * Keeps each part's inventory cost in step with stock movements under the costing method chosen by
 * a system property: average, standard, FIFO or LIFO. Two stores are shared by every path. The
 * part cost row holds a running quantity and total cost per part. Cost layers are quantity batches
 * with their own unit cost, linked to inventory log entries through link rows that carry signed
 * quantities. Add and remove update both stores. Reconcile rewrites the cost of an already
 * received receipt item, then rewinds and replays later inventory logs so that shipments, sales
 * order items, work order consumption and adjustments are repriced. The lookup methods read the
 * same stores without changing them.
 */
package com.peldatec.fb.inventory;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.CostLayerFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounting.PostWoFpo;
import com.dortevia.fbdata.accounting.PostWoItemFpo;
import com.dortevia.fbdata.accounting.PostXoFpo;
import com.dortevia.fbdata.accounting.PostXoItemFpo;
import com.dortevia.fbdata.inventory.InventoryLogFpo;
import com.dortevia.fbdata.inventory.InventoryLogToCostLayerFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostLayerStatusConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose fields are only injected collaborators, so nothing is held between
 * calls. All state lives in what the repositories read and write, and each method works on
 * whatever is persisted when it runs.
 */
@Service
public class CostManager
        extends ImplController {

    /**
     * Thrown by reconcileUpdateCostLayer when the part's costed quantity is smaller than the
     * receipt being reissued. Also thrown by getReconciledWoConsumeCost when a finished good of
     * the consuming work order has been consumed or shipped since the receipt date. It is public
     * so callers can show or match the same text.
     */
    public static final String ERROR_UNABLE_TO_RECONCILE = "At least one item on this Receipt has" +
            " been used and cannot be reconciled." +
            "\n\nYou cannot change or land a cost if the part has already been used on a partially fulfilled Work Order," +
            " if the part \nis used on a multi-level Bill of Material, or if the Work Order's finished" +
            " good has been sold.\n\nIf you reconcile the parts one at a time," +
            " you can still adjust the cost of the parts that have not yet been used.";

    /**
     * Supplies quantity on hand per part, optionally limited to location groups. It is used both
     * when stamping reconcile logs and when checking that the part cost row agrees with stock.
     */
    @Autowired
    private LogicInventory logicInventory;

    /**
     * Sales orders whose cost changes during reconcile are saved through this, so its
     * save-and-fire path runs instead of a bare repository save.
     */
    @Autowired
    private LogicSalesOrder logicSalesOrder;

    @Autowired
    private ObjectManager objectManager;

    /**
     * reconcileUpdateCostLayer reaches serial tracking through this getter rather than through the
     * field.
     */
    public ObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * Builds a PartCost with no quantity to draw from the layers; it returns null for unknown or
     * non-inventory parts.
     */
    public PartCost createPartCost(int partId) {
        return createPartCost(partId, null);
    }

    /**
     * Resolves the part through the part cache; a null cache result ends in a null return from the
     * private builder.
     */
    public PartCost createPartCost(int partId, Quantity qty) {
        return createPartCost(CacheListType.PART.getFbData(partId), qty);
    }

    public PartCost createPartCost(PartSearchImpl partSearch) {
        return createPartCost(partSearch, null);
    }
	/**
	 * Returns null for a null or non-inventory part, which is why every public caller of remove
	 * and cancel checks for null and throws. The layer list always comes from findFIFO whatever
	 * the method is; PartCost receives the method together with qty and decides how much each
	 * layer supplies, which removeFromCostLayers later reads back as getUsedQuantityList.
	 */
	private PartCost createPartCost(PartSearchImpl partSearch, Quantity qty) {

		if (partSearch == null || partSearch.getTypeID() != PartTypeConst.INVENTORY.getId()) {
			return null;
		}
		PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partSearch.getId());
		// A part that has never been costed gets a fresh, unsaved row, so its average cost and
		// totals are the entity's defaults and nothing is written here.
		if (partCostFpo == null) {
			partCostFpo = new PartCostFpo();
		}
        List<CostLayerFpo> costLayerFpoList = getCostLayerRepository().findFIFO(partSearch.getId());
        return new PartCost(
                qty,
                partSearch,
                partCostFpo,
                costLayerFpoList,
                partCostFpo.getAvgCost(),
                getCostingMethod()
        );
	}

    /**
     * Convenience overload that resolves the part through the cache before pricing one unit.
     */
    public Money getCurrentUnitCost(int partId) {
        return getCurrentUnitCost(CacheListType.PART.getFbData(partId));
    }

    /**
     * Returns the cost of one unit in the part's own UOM. A null part costs zero, and a
     * non-inventory part always uses its standard cost whatever the method is.
     */
    public Money getCurrentUnitCost(PartSearchImpl partSearch) {

        if (partSearch == null) {
            return Money.ZERO;
        }

        if (partSearch.getTypeID() != PartTypeConst.INVENTORY.getId()) {
            return partSearch.getStandardCost();
        }

        Money unitCost = Money.ZERO;

        switch (getCostingMethod()) {
            // A part with no cost row yet falls back to the zero set above rather than failing.
            case CM_AVG: {
                PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partSearch.getId());
                if (partCostFpo != null) {
                    unitCost = partCostFpo.getAvgCost();
                }
                break;
            }
            case CM_STANDARD: {
                unitCost = partSearch.getStandardCost();
                break;
            }
            // Both methods share one branch. The first open layer comes in LIFO or FIFO order; if
            // every layer is used up, the newest layer's unit cost is used, so a sold-out part
            // keeps its last price. A part with no layers at all costs zero.
            case CM_LIFO:
            case CM_FIFO: {
                CostLayerFpo costLayerFpo;
                if (getCostingMethod() == CostingMethodConst.CM_LIFO) {
                    costLayerFpo = getCostLayerRepository().findFirstLIFO(partSearch.getId());
                } else {
                    costLayerFpo = getCostLayerRepository().findFirstFIFO(partSearch.getId());
                }

                if (costLayerFpo != null) {
                    unitCost = costLayerFpo.getUnitCost();
                    break;
                } else {
                    costLayerFpo = getCostLayerRepository().findMostRecentLayer(partSearch.getId());
                    if (costLayerFpo != null) {
                        unitCost = costLayerFpo.getUnitCost();
                    }
                    break;
                }
            }
            default: {
                // getCostingMethod reads the system property again here, so an unrecognised
                // property value is logged and reported before anything is priced.
                String msg = "Unknown Costing Method.  CostingMethodID = " + CostManager.getCostingMethod();
                FBLogger.error(msg);
                throw new ExceptionMainFree(
                        CodeObjectConst.PART_COST,
                        CodeErrorConst.FREE_MESSAGE,
                        new Object[]{msg}
                );
            }

        }
        return unitCost;
    }

    /**
     * partSearch is dereferenced straight away, so null is not accepted here, unlike
     * getCurrentUnitCost. Non-inventory parts and standard costing both price qty at standard
     * cost.
     */
    public Money getCurrentCostForQty(PartSearchImpl partSearch, Quantity qty) {
        if (partSearch.getTypeID() != PartTypeConst.INVENTORY.getId()) {
            Money stdCost = partSearch.getStandardCost();
            return stdCost.multiply(qty);
        }

        Money totalCost;

        switch (getCostingMethod()) {

            case CM_AVG:
            case CM_LIFO:
            case CM_FIFO: {
                // Average costing also goes through PartCost, so its total comes from the same
                // object that works out the layer split rather than from the part cost row's
                // average.
                PartCost partCost = createPartCost(partSearch, qty);
                if (partCost == null) {
                    throw new ExceptionMainFree("Cannot create a part cost record for part: " + partSearch.getNumber());
                }
                // When no open layers exist, the whole qty is priced at the newest layer's unit
                // cost, for example 4 units at 2.50 give 10.00. With no layers at all the result
                // is zero.
                if (Util.isEmpty(partCost.getCostLayerFpoList())) {
                    CostLayerFpo costLayerFpo = getCostLayerRepository().findMostRecentLayer(partSearch.getId());
                    if (costLayerFpo == null) {
                        totalCost = Money.ZERO;
                    } else {
                        totalCost = costLayerFpo.getUnitCost().multiply(qty);
                    }

                } else {
                    totalCost = partCost.getTotalCost();
                }
                break;
            }
            case CM_STANDARD:
                Money stdCost = partSearch.getStandardCost();
                totalCost = stdCost.multiply(qty);
                break;

            default:
                String msg = "Unknown Costing Method.  CostingMethodID = " + CostManager.getCostingMethod();
                FBLogger.error(msg);
                throw new ExceptionMainFree(CodeObjectConst.PART_COST,
                        CodeErrorConst.FREE_MESSAGE,
                        new Object[]{msg});
        }

        return totalCost;
    }

	/**
	 * Only positive quantities are accepted. A missing cost row is created, and a null cost counts
	 * as zero. For example, a row at qty 10 and total 50 that gets 5 units for 30 ends at qty 15
	 * and total 80; the stored average cost field is not touched here. A layer is opened only when
	 * a log is given, so passing null updates the totals alone.
	 */
	public void add(int partId, Quantity qty, Money totalCost, InventoryLog inventoryLog) {
		if (!qty.isPositive()) {
			throw new ExceptionMainFree(CodeObjectConst.PART_COST, CodeErrorConst.FREE_MESSAGE, new Object[]{"Quantity to add must be positive."});
		}
		PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partId);
		if (partCostFpo == null) {
			partCostFpo = new PartCostFpo();
			partCostFpo.setPartId(partId);
			partCostFpo.setDateCreated(new Date());
		}

		if (totalCost == null) {
			totalCost = Money.ZERO;
		}

		// Always true after the guard above, so the totals are updated on every call that gets
		// this far.
		if (qty.isPositive()) {
			Quantity total = qty.add(partCostFpo.getQty());
			Money cost = partCostFpo.getTotalCost().add(totalCost);
			partCostFpo.setTotalCost(cost);
			partCostFpo.setQty(total);
        }
		getPartCostRepository().save(partCostFpo);

        // The layer link stores the log's id, so callers save the log first;
        // reconcileUpdateCostLayer does this before it calls add.
        if (inventoryLog != null) {
            addNewCostLayer(partId, qty, totalCost, inventoryLog);
        }
    }

	/**
	 * Adds stock like the four-argument add. When the stock comes back from an earlier removal
	 * (originalConsumptionLogId is that removal's inventory log id, above zero), the cost layers
	 * the removal drew from are refilled at their own unit cost, so the stock returns to the layers
	 * it left; only a quantity beyond what that removal took opens a new layer.
	 */
	public void add(int partId, Quantity qty, Money totalCost, InventoryLog inventoryLog, long originalConsumptionLogId) {
		// Without a previous removal or without a log there is nothing to refill, so it behaves
		// exactly like the four-argument add.
		if (originalConsumptionLogId <= 0 || inventoryLog == null) {
			add(partId, qty, totalCost, inventoryLog);
			return;
		}
		// Part cost totals first, without a layer.
		add(partId, qty, totalCost, null);
		// Needed because the leftover quantity below is priced from totalCost.
		if (totalCost == null) {
			totalCost = Money.ZERO;
		}

		Quantity remainingQty = qty;
		// Each link of the earlier removal names one layer and the quantity taken from it. Links
		// are refilled in the order returned until the returned quantity runs out, so an
		// oversupplied removal is never refilled twice.
		for (InventoryLogToCostLayerFpo consumedFpo : getInventoryLogToCostLayerRepository().findAllByInventoryLogId(originalConsumptionLogId)) {
			if (!remainingQty.isPositive()) {
				break;
			}
			// Removal links hold negative quantities.
			Quantity consumedQty = consumedFpo.getQty().negate();
			CostLayerFpo costLayerFpo = getCostLayerRepository().findById(consumedFpo.getCostLayerId());
			// Links that took nothing, and layers that no longer exist, are passed over without
			// using any of the returned quantity.
			if (!consumedQty.isPositive() || costLayerFpo == null) {
				continue;
			}
			// Takes the smaller of what the removal took and what is still to return. For example,
			// a removal took 3 from layer A and 5 from layer B, and 6 come back: A gets 3, B gets
			// 3, and nothing is left over for a new layer.
			Quantity returnedQty = consumedQty.lessThan(remainingQty) ? consumedQty : remainingQty;
			costLayerFpo.setQty(costLayerFpo.getQty().add(returnedQty));
			// The refill is valued at the layer's own unit cost, not at the totalCost passed in,
			// so the layer keeps its price per unit.
			costLayerFpo.setTotalCost(costLayerFpo.getTotalCost().add(costLayerFpo.getUnitCost().multiply(returnedQty)));
			// A layer that had been used up becomes open again, so later removals can draw from
			// it.
			costLayerFpo.setStatusId(CostLayerStatusConst.ENTERED.getId());
			costLayerFpo = getCostLayerRepository().save(costLayerFpo);

			// The return is linked with a positive quantity, the opposite sign of the removal's
			// link.
			InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo = new InventoryLogToCostLayerFpo();
			inventoryLogToCostLayerFpo.setInventoryLogId(inventoryLog.getInventoryLogFpo().getLongId());
			inventoryLogToCostLayerFpo.setQty(returnedQty);
			inventoryLogToCostLayerFpo.setCostLayerId(costLayerFpo.getId());
			getInventoryLogToCostLayerRepository().save(inventoryLogToCostLayerFpo);

			remainingQty = remainingQty.subtract(returnedQty);
		}
		if (remainingQty.isPositive()) {
			// Any quantity beyond what the removal took is priced at the average of the whole add.
			// For example, 10 units for 40 give 4 per unit, so 2 leftover units open a layer worth
			// 8.
			addNewCostLayer(partId, remainingQty, calculateUnitCost(qty, totalCost).multiply(remainingQty), inventoryLog);
		}
	}

	/**
	 * Acts only for a part with no cost row: it creates one with zero total cost and the given
	 * average, leaving quantity at the entity default. An existing row is never changed.
	 */
	public void addEmptyAverageCost(int partId, Money avgCost) {
		PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partId);
		if (partCostFpo == null) {
			partCostFpo = new PartCostFpo();
			partCostFpo.setPartId(partId);
			partCostFpo.setDateCreated(new Date());
			partCostFpo.setAvgCost(avgCost);
			partCostFpo.setTotalCost(Money.ZERO);
			getPartCostRepository().save(partCostFpo);
		}
	}

    /**
     * A new layer starts with original and current quantity and cost equal. It records the log's
     * source table and record, which is how reconcile, cancel and isVoidable find it again by
     * findByTableAndRecordId. Its status is left at the entity default.
     */
    private void addNewCostLayer(int partId, Quantity qty, Money totalCost, InventoryLog inventoryLog) {
        CostLayerFpo costLayerFpo = new CostLayerFpo();
        costLayerFpo.setPartId(partId);
        costLayerFpo.setOrgQty(qty);
        costLayerFpo.setOrgTotalCost(totalCost);
        costLayerFpo.setQty(qty);
        costLayerFpo.setTotalCost(totalCost);
        costLayerFpo.setTableId(inventoryLog.getInventoryLogFpo().getTableId());
        costLayerFpo.setRecordId(inventoryLog.getInventoryLogFpo().getRecordId());
        costLayerFpo.setDateCreated(new Date());

        costLayerFpo = getCostLayerRepository().save(costLayerFpo);

        // The link ties the layer to the log with the positive quantity added, so the reconcile
        // replay can later work out which layers a log touched.
        InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo = new InventoryLogToCostLayerFpo();
        inventoryLogToCostLayerFpo.setInventoryLogId(inventoryLog.getInventoryLogFpo().getLongId());
        inventoryLogToCostLayerFpo.setQty(qty);
        inventoryLogToCostLayerFpo.setCostLayerId(costLayerFpo.getId());

        getInventoryLogToCostLayerRepository().save(inventoryLogToCostLayerFpo);
    }

    // updates the total costs of the receiptItemFpo, poItemFpo, postXoItemFpo, postXoFpo, and the part cost records
    public void reconcile(ReceiptItemFpo receiptItemFpo, Money changeTotalCost) throws FbiException {
        // A false result means the part is not inventory, the receipt was reissued through remove
        // and add, or a transfer order receipt had nothing to post. In each case the average-cost
        // replay below is skipped.
        if (!reconcileUpdateCostLayer(receiptItemFpo, changeTotalCost)) {
            return;
        }

        reconcileUpdateAvgCost(receiptItemFpo, changeTotalCost);
    }

    // return true if action is an inventory part
    private boolean reconcileUpdateCostLayer(ReceiptItemFpo receiptItemFpo, Money changeTotalCost) throws FbiException {
        // Chooses between two paths. An outsourced PO item for an inventory part, or any transfer
        // order receipt, is reissued by removing and re-adding its quantity. A plain inventory
        // receipt instead has its own layer patched, and then the average-cost replay runs.
        int partId = receiptItemFpo.getPartId();
        ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        PurchaseOrderItemFpo poItemFpo = null;
        if ((receiptFpo != null) && (receiptFpo.getOrderTypeId() == OrderTypeConst.PO.getId())) {
            poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
        }

        // && binds tighter than ||, so the transfer order test stands on its own and does not need
        // the outsourced or inventory conditions.
        if (
                (poItemFpo != null) &&
                (poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) &&
                (receiptItemFpo.getPartTypeId() == PartTypeConst.INVENTORY.getId())
                || ((receiptFpo != null) && (receiptFpo.getOrderTypeId() == OrderTypeConst.TO.getId()))
        ) {
            // Transfer order receipts first get their posting record. They go no further unless
            // the part is inventory and carries a landed cost.
            if (receiptFpo.getOrderTypeId() == OrderTypeConst.TO.getId()) {
                boolean result = createPostForTo(receiptFpo, receiptItemFpo, partSearch);
                if (!result) {
                    return false;
                }
            }

            Tracking tracking = null;

            // Serials come from the receipt item's tracking, or else from the ship item it came
            // from. If neither has serials, tracking is null and the logs carry no serial numbers.
            if (partSearch.isSerialized()) {
                tracking = getObjectManager().getTracking(RecordTypeConst.RECEIPT_ITEM, receiptItemFpo.getId());
                if (Util.isEmpty(tracking.getSerialList())) {
                    tracking = getObjectManager().getTracking(RecordTypeConst.SHIP_ITEM, receiptItemFpo.getShipItemId());
                }
                if (Util.isEmpty(tracking.getSerialList())) {
                    tracking = null;
                }
            }

            // Remove, add and the stock check all work in the part's UOM, so the receipt quantity
            // is converted once here.
            Quantity qtyInPartUom = UOMUtil.convertQty(
                    receiptItemFpo.getQty(),
                    receiptItemFpo.getUomId(),
                    partSearch.getUOMId(),
                    true
            );

            // this should probably do an extra check to see that the part is going into the correct location
            PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partId);
            // The receipt quantity must still be present in the costed totals. For example, totals
            // of 4 against a receipt of 6 leave -2, and the user sees the cannot-reconcile
            // message.
            Quantity remaining = partCostFpo.getQty().subtract(qtyInPartUom);
            if (remaining.isNegative()) {
                throw new FbiException(ERROR_UNABLE_TO_RECONCILE);
            }

            // The outgoing log is saved before remove, because removeFromCostLayers links layers
            // to the log's id.
            InventoryLog invLogOut = createInventoryLogForReconcile(receiptFpo, receiptItemFpo, partSearch, tracking, qtyInPartUom);
            invLogOut.save();
            // remove returns the removed cost under the active method. The incoming log is cloned
            // from the outgoing one and given the positive quantity, then saved before add links
            // its new layer.
            Money totalCost = remove(partSearch, qtyInPartUom, invLogOut);
            InventoryLog invLogIn = new InventoryLog(getEveModule(), invLogOut.getInventoryLogFpo().clone(), tracking);
            invLogIn.getInventoryLogFpo().setChangeQty(qtyInPartUom);
            if (partSearch.isSerialized() && tracking != null) {
                invLogIn.setSerialNum(tracking.getSerialList());
            }
            invLogIn.save();

            // The adjustment rides on the re-add. For example, if 6 units come out at 60 and the
            // change is 12, they go back in at 72, which gives a new layer at 12 per unit.
            totalCost = totalCost.add(changeTotalCost);
            add(partId, qtyInPartUom, totalCost, invLogIn);

            // add has already carried the change into the totals, so false keeps reconcile from
            // applying it again through the average-cost replay.
            return false;
        } else if (receiptItemFpo.getPartTypeId() == PartTypeConst.INVENTORY.getId()) {
            // Only a layer that is still entered or fulfilled is patched; a voided one is not
            // found.
            CostLayerFpo costLayerFpo = getCostLayerRepository().findByTableAndRecordId(
                    RecordTypeConst.RECEIPT_ITEM.getId(),
                    receiptItemFpo.getId(),
                    new Integer[] {CostLayerStatusConst.ENTERED.getId(), CostLayerStatusConst.FULFILLED.getId()}
            );
            if (costLayerFpo != null) {
                // The change always goes into the original total. The current total is recomputed
                // only while stock remains: an untouched layer takes the whole original total, and
                // a partly used one takes the original unit cost times what is left. For example,
                // 10 units originally at 100 plus a change of 20 gives 120, so 4 remaining units
                // are worth 48.
                costLayerFpo.setOrgTotalCost(costLayerFpo.getOrgTotalCost().add(changeTotalCost));
                if (costLayerFpo.getQty().greaterThan(Quantity.ZERO)) {
                    if (costLayerFpo.getOrgQty().equals(costLayerFpo.getQty())) {
                        costLayerFpo.setTotalCost(costLayerFpo.getOrgTotalCost());
                    } else {
                        Money unitCost = costLayerFpo.getOrgTotalCost().divide(costLayerFpo.getOrgQty());
                        costLayerFpo.setTotalCost(unitCost.multiply(costLayerFpo.getQty()));
                    }
                }
                getCostLayerRepository().save(costLayerFpo);
            }
            // Returns true even when no layer was found, so the average-cost replay still runs for
            // any inventory receipt.
            return true;
        }
        return false;
    }

	/**
	 * Nothing is posted when both the landed and the billed cost are zero.
	 */
	private boolean createPostForTo(ReceiptFpo receiptFpo, ReceiptItemFpo receiptItemFpo, PartSearchImpl partSearch) {
        if (receiptItemFpo.getLandedTotalCost().isZero() && receiptItemFpo.getBilledTotalCost().isZero()) {
            return false;
        }

        Date postDate;
		// The post date falls back to the reconcile date for items that have not been received.
		if (receiptItemFpo.getDateReceived() == null) {
            postDate = receiptItemFpo.getDateReconciled();
        } else {
            postDate = receiptItemFpo.getDateReceived();
        }

        // An unposted posting item already held by this receipt item is split or overwritten by
        // doCommonStuff. If there is none, a new one is made for the billed cost.
        PostXoItemFpo postXoItemFpo = getPostXoItemRepository().findByRecordIdUnposted(receiptItemFpo.getId());
        postXoItemFpo = doCommonStuff(
                postXoItemFpo,
                receiptItemFpo.getXoItemId(),
                receiptItemFpo.getId(),
                receiptItemFpo.getQty(),
                receiptItemFpo.getBilledTotalCost()
        );
        addXoItem(postXoItemFpo, receiptFpo.getXoId(), postDate);

        // If the receipt adds an anticipated landed cost prior to receipt (in the landed cost screen) then potentially we could need to create a cost layer
        return (partSearch.getTypeID() == PartTypeConst.INVENTORY.getId()) && !receiptItemFpo.getLandedTotalCost().isZero();
	}

    /**
     * Uses the transfer order's unposted posting record, or creates one ready for journal entry.
     * An earlier postDate moves the record's date back but never forward, so postDate must not be
     * null when a record exists.
     */
    public void addXoItem(PostXoItemFpo postXoItemFpo, int toId, Date postDate) {
        PostXoFpo newPostXoFpo = getPostXoRepository().findUnPostedByXOId(toId);
        if (newPostXoFpo == null) {
            newPostXoFpo = new PostXoFpo();
            newPostXoFpo.setXOId(toId);
            newPostXoFpo.setPostDate(postDate);
            newPostXoFpo.setStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
            newPostXoFpo = getPostXoRepository().save(newPostXoFpo);
        } else if (postDate.before(newPostXoFpo.getPostDate())) {
            newPostXoFpo.setPostDate(postDate);
            newPostXoFpo = getPostXoRepository().save(newPostXoFpo);
        }

        // An item with no id yet is simply attached to the record and saved.
        if (postXoItemFpo.getId() < 1) {
            postXoItemFpo.setPostXOId(newPostXoFpo.getId());
            getPostXoItemRepository().save(postXoItemFpo);
            return;
        }

        // An existing postXoItem is moved to the new postXo, which takes over the posting data of its previous parent;
        //  the previous parent is deleted once it has no items left.
        PostXoFpo existingPostXo = getPostXoRepository().findById(postXoItemFpo.getPostXOId());
        // The receiving record takes over the old record's posting data only if it has none of its
        // own.
        if (newPostXoFpo.getDatePosted() == null) {
            newPostXoFpo.setDatePosted(existingPostXo.getDatePosted());
            newPostXoFpo.setExtTxnId(existingPostXo.getExtTxnId());
            newPostXoFpo.setExtTxnHash(existingPostXo.getExtTxnHash());
            newPostXoFpo.setExtRefNumber(existingPostXo.getExtRefNumber());
            newPostXoFpo = getPostXoRepository().save(newPostXoFpo);
        }

        postXoItemFpo.setPostXOId(newPostXoFpo.getId());
        getPostXoItemRepository().save(postXoItemFpo);
        // The old record is deleted once it holds no items. If the item already belonged to the
        // same record, the list still holds it and nothing is deleted.
        List<PostXoItemFpo> postXoItemList = getPostXoItemRepository().findAllByPostXOId(existingPostXo.getId());
        if (Util.isEmpty(postXoItemList)) {
            getPostXoRepository().delete(existingPostXo);
        }
    }

    /**
     * Produces the posting item for one reconciliation. With none found, it makes a new unsaved
     * item; with the same quantity, it overwrites the cost on the existing item. Otherwise it
     * splits the existing item and returns a separate unsaved item; the caller saves whichever one
     * comes back.
     */
    public PostXoItemFpo doCommonStuff(PostXoItemFpo postXoItemFpo, int toItemId, int recordId, Quantity qty, Money totalCost) {
        if (postXoItemFpo == null) {
            postXoItemFpo = new PostXoItemFpo();
            postXoItemFpo.setXOItemId(toItemId);
            postXoItemFpo.setRecordId(recordId);
            postXoItemFpo.setQty(qty);
            postXoItemFpo.setPostedTotalCost(totalCost);
            return postXoItemFpo;
        }
        if (postXoItemFpo.getQty().equals(qty)) {
            postXoItemFpo.setPostedTotalCost(totalCost);
            return postXoItemFpo;
        }

        // The old item keeps the quantity difference at its old unit cost. For example, 10 posted
        // at 50 is 5 per unit, and reconciling 4 leaves the old item at 6 units for 30.
        Money unitCost = postXoItemFpo.getPostedTotalCost().divide(postXoItemFpo.getQty());
        Quantity remainingQty = postXoItemFpo.getQty().subtract(qty);
        Money newTotalCost = unitCost.multiply(remainingQty);
        postXoItemFpo.setQty(remainingQty);
        postXoItemFpo.setPostedTotalCost(newTotalCost);
        getPostXoItemRepository().save(postXoItemFpo);

        // need to use an existing post xo but not one that is already posted
        PostXoItemFpo reconciledPostXoItem = new PostXoItemFpo();
        reconciledPostXoItem.setXOItemId(toItemId);
        reconciledPostXoItem.setRecordId(recordId);
        reconciledPostXoItem.setQty(qty);
        reconciledPostXoItem.setPostedTotalCost(totalCost);
        return reconciledPostXoItem;
    }

	/**
	 * Builds an unsaved outgoing log of type 71 with the negated quantity, tied to the receipt
	 * item. Its location comes from the receipt item's tag if there is one. Otherwise a transfer
	 * order uses a receiving location of its group, and any other order uses the location already
	 * logged for this receipt item.
	 */
	private InventoryLog createInventoryLogForReconcile(ReceiptFpo receiptFpo, ReceiptItemFpo receiptItemFpo, PartSearchImpl partSearch,
                                                        Tracking tracking, Quantity qtyInPartUom) {

        InventoryLog invLog;
        if (receiptFpo.getOrderTypeId() == OrderTypeConst.PO.getId()) {
            invLog = new InventoryLog(getEveModule(), 71, "Reconciled: PO Item " + receiptItemFpo.getPoItemId());
        } else {
            invLog = new InventoryLog(getEveModule(), 71, "Reconciled: TO Item " + receiptItemFpo.getXoItemId());

        }
		invLog.getInventoryLogFpo().setChangeQty(qtyInPartUom.negate());

		if (partSearch.isSerialized() && tracking != null) {
		    invLog.setSerialNum(tracking.getSerialList());
		}

		TagFpo tagFpo = getTagRepository().findById(receiptItemFpo.getTagId());
		if (tagFpo != null) {
		    invLog.getInventoryLogFpo().setBegTagNum(tagFpo.getNum());
		    invLog.getInventoryLogFpo().setEndTagNum(tagFpo.getNum());
		    invLog.getInventoryLogFpo().setBegLocationId(tagFpo.getLocationId());
		    invLog.getInventoryLogFpo().setEndLocationId(tagFpo.getLocationId());

		    LocationFpo locationFpo = getLocationRepository().findById(tagFpo.getLocationId());
		    // Quantity on hand is taken for the tag location's whole group, not for the single
		    // location.
		    invLog.getInventoryLogFpo().setQtyOnHand(logicInventory.getQtyOnHand(receiptItemFpo.getPartId(), new Integer[] {locationFpo.getLocationGroupId()}));
		    invLog.getInventoryLogFpo().setLocationGroupId(locationFpo.getLocationGroupId());

		} else if (receiptFpo.getOrderTypeId() == OrderTypeConst.TO.getId()) {
            XoItemFpo xoItemFpo = getXoItemRepository().findById(receiptItemFpo.getXoItemId());
            XoFpo xoFpo = getXoRepository().findById(xoItemFpo.getXoId());
            int locationGroupId;
            // DATA_SEND transfer items are located in the ship-to group; all other transfer items
            // are located in the from group.
            if (xoItemFpo.getTypeId() == TOItemTypeConst.DATA_SEND.getId()) {
                locationGroupId = xoFpo.getShipToLGId();
            } else {
                locationGroupId = xoFpo.getFromLGId();
            }

            LocationFpo locationFpo = null;
            List<LocationFpo> locFpoList = getLocationRepository().findAllByType(LocationTypeConst.RECEIVING.getId(), locationGroupId);
            // The group's default receiving location is preferred; failing that, the first
            // location listed for the group is used.
            for (LocationFpo locFpo : locFpoList) {
                if (locFpo.isDefaultFlag()) {
                    locationFpo = locFpo;
                    break;
                }
            }
            if (locationFpo == null) {
                List<LocationFpo> locationList = getLocationRepository().findAllByGroupId(locationGroupId);
                locationFpo = locationList.get(0);
            }
            invLog.getInventoryLogFpo().setBegLocationId(locationFpo.getId());
            invLog.getInventoryLogFpo().setEndLocationId(locationFpo.getId());

            invLog.getInventoryLogFpo().setQtyOnHand(logicInventory.getQtyOnHand(receiptItemFpo.getPartId(), new Integer[] {locationFpo.getLocationGroupId()}));
            invLog.getInventoryLogFpo().setLocationGroupId(locationFpo.getLocationGroupId());

        } else {
            // The receipt's own earlier log of type 40 supplies locations and tag numbers for
            // other orders without a tag.
            InventoryLogFpo previousLogEntry =
                    getInventoryLogRepository().
                            findByTableIdRecordIdAndTypeId(
                                    RecordTypeConst.RECEIPT_ITEM.getId(),
                                    receiptItemFpo.getId(),
                                    40
                            );
            invLog.getInventoryLogFpo().setBegLocationId(previousLogEntry.getBegLocationId());
            invLog.getInventoryLogFpo().setEndLocationId(previousLogEntry.getEndLocationId());
            invLog.getInventoryLogFpo().setLocationGroupId(previousLogEntry.getLocationGroupId());
            invLog.getInventoryLogFpo().setBegTagNum(previousLogEntry.getBegTagNum());
            invLog.getInventoryLogFpo().setEndTagNum(previousLogEntry.getEndTagNum());
        }

        invLog.getInventoryLogFpo().setPartId(receiptItemFpo.getPartId());
		invLog.setTableInfo(RecordTypeConst.RECEIPT_ITEM.getId(), receiptItemFpo.getId());

        return invLog;
    }

    /**
     * Rewinds the part's totals to the moment of receipt, adds the change, and replays every later
     * log of the listed types to get a corrected total cost. Only the total cost is written back;
     * the quantity is not.
     */
    private void reconcileUpdateAvgCost(ReceiptItemFpo receiptItemFpo, Money changeTotalCost) {
        int partId = receiptItemFpo.getPartId();
        PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partId);

        Integer[] eventTypes = {15, 50, 10, 20, 65, 67};

        List<InventoryLogFpo> inventoryLogList = getInventoryLogRepository().findAllSinceRecord(
                partId,
                RecordTypeConst.RECEIPT_ITEM.getId(),
                receiptItemFpo.getId(),
                eventTypes
        );

        // Throws if the part cost quantity no longer matches stock on hand, since the rewind would
        // otherwise start from a wrong base.
        PartCostFpo valuesAtTimeOfReceipt = getValuesAtTimeOfReceipt(partId, inventoryLogList);

        // The replay starts from the corrected base, so each later movement is repriced as if the
        // receipt had cost the new amount.
        Money totalCostAtTimeOfReceipt = valuesAtTimeOfReceipt.getTotalCost().add(changeTotalCost);

        Money newTotalCost;
        try {
            newTotalCost = getReconciledTotalCost(
                    receiptItemFpo,
                    changeTotalCost,
                    totalCostAtTimeOfReceipt,
                    valuesAtTimeOfReceipt.getQty(),
                    inventoryLogList
            );
        } catch (FBException e) {
            String msg = "Unable to add costing information: " + e.getMessage();
            FBLogger.error(msg);
            throw new ExceptionMainFree(
                    CodeObjectConst.PART_COST,
                    CodeErrorConst.FREE_MESSAGE,
                    new Object[]{msg, e}
            );
        }
        partCostFpo.setTotalCost(newTotalCost);

        // With no stock left, the running total cannot carry the change, so it is folded into the
        // stored average instead. For example, an average of 5 plus a change of 20 over 10
        // received units gives 7; a zero converted quantity leaves the average alone.
        if (partCostFpo.getQty().isZero()) {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
            Quantity partQuantity = UOMUtil.convertQty(
                    receiptItemFpo.getQty(),
                    receiptItemFpo.getUomId(),
                    partSearch.getUOMId()
            );

            if (!partQuantity.isZero()) {
                partCostFpo.setAvgCost(partCostFpo.getAvgCost().add(changeTotalCost.divide(partQuantity)));
            }
        }
        getPartCostRepository().save(partCostFpo);
    }

    /**
     * Works back from current values by undoing each log from newest to oldest. Each case yields a
     * cost and a signed quantity: the cost is subtracted and the quantity added. The replay in
     * getReconciledTotalCost applies the same pair with the opposite signs.
     */
    private PartCostFpo getValuesAtTimeOfReceipt(int partId, List<InventoryLogFpo> inventoryLogList) {
        PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partId);
        Money currentTotalCost = partCostFpo.getTotalCost();
        Quantity currentQtyOnHand = logicInventory.getQtyOnHand(partId, null);

        // Quantity on hand across all locations must equal the costed quantity, or the rewind has
        // no reliable starting point.
        if (!currentQtyOnHand.equals(partCostFpo.getQty())) {
            throw new ExceptionMainFree(
                    CodeObjectConst.PART_COST,
                    CodeErrorConst.FREE_MESSAGE,
                    new Object[]{"Current Quantity doesn't match partCostRecord"}
            );
        }
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        // walk the logs backwards to undo each event since the receipt
        for (int i = inventoryLogList.size()-1; i >= 0; --i) {
            InventoryLogFpo inventoryLogFpo = inventoryLogList.get(i);
            Money logTotalCost;
            Quantity logChangeQty;
            switch (inventoryLogFpo.getTypeId()) {
                case 10:
                case 15: {
                    ReceiptItemFpo invLogReceiptItemFpo = getReceiptItemRepository().findById(inventoryLogFpo.getRecordId());

                    // A vanished receipt item contributes nothing but still counts as a processed
                    // entry.
                    if (invLogReceiptItemFpo == null) {
                        logTotalCost = Money.ZERO;
                        logChangeQty = Quantity.ZERO;
                        break;
                    }
                    logTotalCost = invLogReceiptItemFpo.getLandedTotalCost();

                    // The cost is negated for type 15 entries and for receipts tied to a sales
                    // order item. The quantity is negated for type 10 entries. Undoing an incoming
                    // receipt therefore lowers both totals.
                    if ((inventoryLogFpo.getTypeId() == 15) || (invLogReceiptItemFpo.getSoItemId() > 0)) {
                        logTotalCost = logTotalCost.negate();
                    }
                    logChangeQty = UOMUtil.convertQty(
                            invLogReceiptItemFpo.getQty(),
                            invLogReceiptItemFpo.getUomId(),
                            partSearch.getUOMId(),
                            true
                    );
                    if (inventoryLogFpo.getTypeId() == 10) {
                        logChangeQty = logChangeQty.negate();
                    }
                    break;
                }
                // Type 20 entries are priced from a ship item, from a receipt item or from a sales
                // order item, according to the log's table. Each negative cost is subtracted,
                // which adds back the value that left. For example, a shipment of 3 at 15 raises
                // the rewound total by 15 and the quantity by 3.
                case 20: {
                    if (inventoryLogFpo.getTableId() == RecordTypeConst.SHIP_ITEM.getId()) {
                        ShipItemFpo shipItem = getShipItemRepository().findById(inventoryLogFpo.getRecordId());
                        if (shipItem == null) {
                            // Missing source records are skipped entirely, so the totals are left
                            // unchanged for that log.
                            continue;
                        }
                        logTotalCost = shipItem.getTotalCost().negate();
                        logChangeQty = UOMUtil.convertQty(
                                shipItem.getQtyShipped(),
                                shipItem.getUomId(),
                                partSearch.getUOMId(),
                                true
                        );
                    } else if (inventoryLogFpo.getTableId() == RecordTypeConst.RECEIPT_ITEM.getId()) {
                        ReceiptItemFpo dropShipReceiptItemFpo = getReceiptItemRepository().findById(inventoryLogFpo.getRecordId());
                        if (dropShipReceiptItemFpo == null) {
                            continue;
                        }
                        logTotalCost = dropShipReceiptItemFpo.getLandedTotalCost().negate();
                        logChangeQty = dropShipReceiptItemFpo.getQty();
                    } else {
                        SalesOrderItemFpo posItemFpo = getSalesOrderItemRepository().findById(inventoryLogFpo.getRecordId());
                        if (posItemFpo == null) {
                            continue;
                        }
                        logTotalCost = posItemFpo.getTotalCost().negate();
                        logChangeQty = posItemFpo.getQtyFulfilled();
                    }
                    break;
                }
                // Only work order consumption can be undone. For example, a work order item costed
                // 40 for 8 used has a unit cost of 5, so a log of -2 adds 10 back to the total and
                // 2 back to the quantity.
                case 50: {
                    logChangeQty = inventoryLogFpo.getChangeQty().negate();
                    if (inventoryLogFpo.getTableId() == RecordTypeConst.WO_ITEM.getId()) {
                        WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(inventoryLogFpo.getRecordId());

                        Quantity woItemQtyUsedInPartUom = UOMUtil.convertQty(
                                woItemFpo.getQtyUsed(),
                                woItemFpo.getUomId(),
                                partSearch.getUOMId(),
                                true
                        );
                        Money unitCost = woItemFpo.getCost().divide(woItemQtyUsedInPartUom);
                        logTotalCost = unitCost.multiply(logChangeQty).negate();
                    } else if (inventoryLogFpo.getTableId() == RecordTypeConst.RECEIPT_ITEM.getId()) {
                        // Consumption by receipt items is refused outright rather than estimated.
                        throw new ExceptionMainFree("You cannot reconcile consumed outsourced parts.");
                    } else {
                        throw new ExceptionMainFree(
                                CodeObjectConst.PART_COST,
                                CodeErrorConst.FREE_MESSAGE,
                                new Object[]{"Unable to find inventory event that corresponds to inventory log id " + inventoryLogFpo.getLongId()}
                        );
                    }
                    break;
                }
                // These entries are valued at the part's stored average cost. For example, a
                // change of -3 at an average of 4 gives -12, so undoing it adds 12 back and 3
                // units back.
                case 64:
                case 65:
                case 67: {
                    logChangeQty = inventoryLogFpo.getChangeQty().negate();
                    logTotalCost = partCostFpo.getAvgCost().multiply(inventoryLogFpo.getChangeQty());
                    break;
                }
                // Any other log type stops the rewind, because it cannot be valued.
                default: {
                    throw new ExceptionMainFree(
                            CodeObjectConst.PART_COST,
                            CodeErrorConst.FREE_MESSAGE,
                            new Object[]{"Unknown event."}
                    );
                }
            }
            currentTotalCost = currentTotalCost.subtract(logTotalCost);
            currentQtyOnHand = currentQtyOnHand.add(logChangeQty);
        }
        PartCostFpo valuesAtTimeOfReceipt = new PartCostFpo();
        valuesAtTimeOfReceipt.setTotalCost(currentTotalCost);
        valuesAtTimeOfReceipt.setQty(currentQtyOnHand);
        return valuesAtTimeOfReceipt;
    }

    /**
     * Replays the same logs from oldest to newest, starting from the rewound and corrected totals.
     * Each outflow is repriced from the running average, or from the layers linked to its log
     * under FIFO or LIFO, and the new cost is written to the records that carry it. The cost is
     * added and the quantity subtracted, the mirror of the rewind. Unknown log types are skipped
     * here rather than refused.
     */
    private Money getReconciledTotalCost(
            ReceiptItemFpo receiptItemFpo,
            Money changeTotalCost,
            Money currentTotalCost,
            Quantity currentQtyOnHand,
            List<InventoryLogFpo> inventoryLogList
    ) throws FBException {
        Money logTotalCost = Money.ZERO;
        PartSearchImpl partSearch = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
        // Lives for the whole replay, so a work order item consumed by several logs has its old
        // cost cleared only once.
        Set<WorkOrderItemFpo> woItemSet = new HashSet<>();

        for (InventoryLogFpo inventoryLogFpo : inventoryLogList) {
            Quantity logChangeQty;
            switch (inventoryLogFpo.getTypeId()) {
                case 10:
                case 15: {
                    ReceiptItemFpo logReceiptItemFpo = getReceiptItemRepository().findById(inventoryLogFpo.getRecordId());
                    if (logReceiptItemFpo == null) {
                        logTotalCost = Money.ZERO;
                        logChangeQty = Quantity.ZERO;
                        break;// switch (inventoryLogFpo.getTypeId())
                    }
                    // Receipts against sales orders are repriced. Under average costing the
                    // running unit cost is applied to the log's quantity; under FIFO or LIFO the
                    // linked layers are summed. The difference is pushed onto the sales order item
                    // and the receipt item.
                    if (logReceiptItemFpo.getOrderTypeId() == OrderTypeConst.SO.getId()) {
                        Money totalCostDifference = Money.ZERO;
                        if (getCostingMethod() == CostingMethodConst.CM_AVG) {
                            Money newUnitCost = calculateUnitCost(
                                    currentQtyOnHand,
                                    currentTotalCost
                            );

                            // negative numbers
                            Money newTotalCost = newUnitCost.multiply(inventoryLogFpo.getChangeQty()).negate();
                            totalCostDifference = newTotalCost.subtract(logReceiptItemFpo.getLandedTotalCost());
                            logTotalCost = newTotalCost;
                        } else if (
                                (getCostingMethod() == CostingMethodConst.CM_FIFO) ||
                                (getCostingMethod() == CostingMethodConst.CM_LIFO)) {
                            Money newTotalCost = Money.ZERO;
                            List<InventoryLogToCostLayerFpo> inventoryLogToCostLayerList =
                                    getInventoryLogToCostLayerRepository().findAllByInventoryLogId(inventoryLogFpo.getLongId());

                            for (InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo : inventoryLogToCostLayerList) {
                                CostLayerFpo costLayerFpo = getCostLayerRepository().findById(inventoryLogToCostLayerFpo.getCostLayerId());
                                // Removal links hold negative quantities, so negating them gives
                                // the units drawn from each layer.
                                Money costLayerTotalCost = costLayerFpo.getUnitCost().multiply(inventoryLogToCostLayerFpo.getQty().negate());
                                newTotalCost = newTotalCost.add(costLayerTotalCost);
                            }
                            totalCostDifference = newTotalCost.subtract(logReceiptItemFpo.getLandedTotalCost());
                        }
                        updateSoItemCost(logReceiptItemFpo.getSoItemId(), totalCostDifference);
                        updateReceiptItemCost(logReceiptItemFpo, totalCostDifference);
                    } else {
                        logTotalCost = logReceiptItemFpo.getLandedTotalCost();
                    }

                    if ((inventoryLogFpo.getTypeId() == 15) || (logReceiptItemFpo.getSoItemId() > 0)) {
                        logTotalCost = logTotalCost.negate();
                    }
                    logChangeQty = UOMUtil.convertQty(
                            logReceiptItemFpo.getQty(),
                            logReceiptItemFpo.getUomId(),
                            partSearch.getUOMId(),
                            true
                    );
                    if (inventoryLogFpo.getTypeId() == 10) {
                        logChangeQty = logChangeQty.negate();
                    }
                    break;
                }
                case 20: {
                    // Shipments get a new cost, for example a running 100 over 20 units is 5 per
                    // unit, so 3 shipped units become 15. The difference of the new cost over the
                    // stored one goes to the sales order item, or to the PO item for PO shipments.
                    if (inventoryLogFpo.getTableId() == RecordTypeConst.SHIP_ITEM.getId()) {
                        ShipItemFpo shipItemFpo = getShipItemRepository().findById(inventoryLogFpo.getRecordId());
                        if (shipItemFpo == null) {
                            continue;
                        }
                        logChangeQty = UOMUtil.convertQty(
                                shipItemFpo.getQtyShipped(),
                                shipItemFpo.getUomId(),
                                partSearch.getUOMId(),
                                true
                        );
                        if (getCostingMethod() == CostingMethodConst.CM_AVG) {
                            Money newUnitCost = calculateUnitCost(
                                    currentQtyOnHand,
                                    currentTotalCost
                            );

                            Money newShipTotalCost = newUnitCost.multiply(logChangeQty);
                            Money totalCostDifference = newShipTotalCost.subtract(shipItemFpo.getTotalCost());
                            shipItemFpo.setTotalCost(newShipTotalCost);
                            shipItemFpo = getShipItemRepository().save(shipItemFpo);

                            if (shipItemFpo.getOrderTypeId() == OrderTypeConst.SO.getId()) {
                                updateSoItemCost(shipItemFpo.getSoItemId(), totalCostDifference);
                            } else  if (shipItemFpo.getOrderTypeId() == OrderTypeConst.PO.getId()) {
                                PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(shipItemFpo.getPoItemId());
                                poItemFpo.setTotalCost(poItemFpo.getTotalCost().add(totalCostDifference));
                                getPoItemRepository().save(poItemFpo);
                            }
                        } else  if ((getCostingMethod() == CostingMethodConst.CM_FIFO) || (getCostingMethod() == CostingMethodConst.CM_LIFO)) {
                            Money newShipTotalCost = Money.ZERO;
                            List<InventoryLogToCostLayerFpo> inventoryLogToCostLayerList =
                                    getInventoryLogToCostLayerRepository().findAllByInventoryLogId(inventoryLogFpo.getLongId());

                            for (InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo : inventoryLogToCostLayerList) {
                                CostLayerFpo costLayerFpo = getCostLayerRepository().findById(inventoryLogToCostLayerFpo.getCostLayerId());
                                Money costLayerTotalCost = costLayerFpo.getUnitCost().multiply(inventoryLogToCostLayerFpo.getQty().negate());
                                newShipTotalCost = newShipTotalCost.add(costLayerTotalCost);
                            }
                            Money totalCostDifference = newShipTotalCost.subtract(shipItemFpo.getTotalCost());
                            shipItemFpo.setTotalCost(newShipTotalCost);
                            shipItemFpo = getShipItemRepository().save(shipItemFpo);
                            if (shipItemFpo.getOrderTypeId() == OrderTypeConst.PO.getId()) {
                                PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(shipItemFpo.getPoItemId());
                                poItemFpo.setTotalCost(poItemFpo.getTotalCost().add(totalCostDifference));
                                getPoItemRepository().save(poItemFpo);
                            } else if (shipItemFpo.getOrderTypeId() == OrderTypeConst.SO.getId()) {
                                updateSoItemCost(shipItemFpo.getSoItemId(), totalCostDifference);
                            }
                        }
                        // Read after the save, so the replay subtracts the new shipment cost from
                        // the running total.
                        logTotalCost = shipItemFpo.getTotalCost().negate();
                    } else if (inventoryLogFpo.getTableId() == RecordTypeConst.RECEIPT_ITEM.getId()) {
                        ReceiptItemFpo dropShipReceiptItemFpo = getReceiptItemRepository().findById(inventoryLogFpo.getRecordId());
                        if (dropShipReceiptItemFpo == null) {
                            continue;
                        }

                        // The sales order item for a drop-shipped receipt is taken from the first
                        // type 10 object link whose second record is the receipt's PO item.
                        List<ObjectToObjectFpo> o2oList = getObjectToObjectRepository().findByRecord2AndType(
                                RecordTypeConst.PO_ITEM.getId(),
                                dropShipReceiptItemFpo.getPoItemId(),
                                10
                        );
                        SalesOrderItemFpo soItemFpo = getSalesOrderItemRepository().findById(o2oList.get(0).getRecordId1());
                        logChangeQty = dropShipReceiptItemFpo.getQty();

                        if (getCostingMethod() == CostingMethodConst.CM_AVG) {
                            Money newUnitCost = calculateUnitCost(
                                    currentQtyOnHand,
                                    currentTotalCost
                            );
                            Money newShipTotalCost = newUnitCost.multiply(dropShipReceiptItemFpo.getQty());
                            Money totalCostDifference = newShipTotalCost.subtract(dropShipReceiptItemFpo.getLandedTotalCost());
                            updateSoItemCost(soItemFpo.getId(), totalCostDifference);
                        } else  if (
                                (getCostingMethod() == CostingMethodConst.CM_FIFO) ||
                                        (getCostingMethod() == CostingMethodConst.CM_LIFO)
                                ) {
                            Money newShipTotalCost = Money.ZERO;
                            List<InventoryLogToCostLayerFpo> inventoryLogToCostLayerList =
                                    getInventoryLogToCostLayerRepository().findAllByInventoryLogId(inventoryLogFpo.getLongId());

                            for (InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo : inventoryLogToCostLayerList) {
                                CostLayerFpo costLayerFpo = getCostLayerRepository().findById(inventoryLogToCostLayerFpo.getCostLayerId());
                                Money costLayerTotalCost = costLayerFpo.getUnitCost().multiply(inventoryLogToCostLayerFpo.getQty().negate());
                                newShipTotalCost = newShipTotalCost.add(costLayerTotalCost);
                            }
                            Money totalCostDifference = newShipTotalCost.subtract(dropShipReceiptItemFpo.getLandedTotalCost());
                            updateSoItemCost(soItemFpo.getId(), totalCostDifference);
                        }

                        // The receipt being reconciled has not had its landed cost updated yet, so
                        // the change is added here to keep the replay consistent.
                        if (dropShipReceiptItemFpo.getId() == receiptItemFpo.getId()) {
                            logTotalCost = dropShipReceiptItemFpo.getLandedTotalCost().add(changeTotalCost).negate();
                        } else {
                            logTotalCost = dropShipReceiptItemFpo.getLandedTotalCost().negate();
                        }
                    } else {
                        // For sales order items, the repriced cost difference goes through
                        // updateSoItemCost, which saves its own copy of the item, and the running
                        // total is moved by the cost held on this item.
                        SalesOrderItemFpo posItemFpo = getSalesOrderItemRepository().findById(inventoryLogFpo.getRecordId());
                        if (posItemFpo == null) {
                            continue;
                        }
                        logChangeQty = posItemFpo.getQtyFulfilled();
                        if (getCostingMethod() == CostingMethodConst.CM_AVG) {
                            Money newUnitCost = calculateUnitCost(
                                    currentQtyOnHand,
                                    currentTotalCost
                            );
                            Money newSoTotalCost = newUnitCost.multiply(posItemFpo.getQtyFulfilled());
                            Money totalCostDifference = newSoTotalCost.subtract(posItemFpo.getTotalCost());
                            updateSoItemCost(posItemFpo.getId(), totalCostDifference);
                        } else  if (
                                (getCostingMethod() == CostingMethodConst.CM_FIFO) ||
                                        (getCostingMethod() == CostingMethodConst.CM_LIFO)
                                ) {
                            Money newSoTotalCost = Money.ZERO;
                            List<InventoryLogToCostLayerFpo> inventoryLogToCostLayerList =
                                    getInventoryLogToCostLayerRepository().findAllByInventoryLogId(inventoryLogFpo.getLongId());

                            for (InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo : inventoryLogToCostLayerList) {
                                CostLayerFpo costLayerFpo = getCostLayerRepository().findById(inventoryLogToCostLayerFpo.getCostLayerId());
                                Money costLayerTotalCost = costLayerFpo.getUnitCost().multiply(inventoryLogToCostLayerFpo.getQty().negate());
                                newSoTotalCost = newSoTotalCost.add(costLayerTotalCost);
                            }
                            Money totalCostDifference = newSoTotalCost.subtract(posItemFpo.getTotalCost());
                            updateSoItemCost(posItemFpo.getId(), totalCostDifference);
                        }
                        logTotalCost = posItemFpo.getTotalCost().negate();
                    }
                    break;
                }
                // Work order consumption is repriced, and its effects reach the finished good, in
                // getReconciledWoConsumeCost. The FBException for receipt-item consumption is
                // converted by reconcileUpdateAvgCost.
                case 50: {
                    logChangeQty = inventoryLogFpo.getChangeQty().negate();
                    if (inventoryLogFpo.getTableId() == RecordTypeConst.WO_ITEM.getId()) {
                        logTotalCost = getReconciledWoConsumeCost(
                                receiptItemFpo.getDateReceived(),
                                currentTotalCost,
                                currentQtyOnHand,
                                logTotalCost,
                                woItemSet,
                                inventoryLogFpo
                        );
                    } else if (inventoryLogFpo.getTableId() == RecordTypeConst.RECEIPT_ITEM.getId()) {
                        throw new FBException("You cannot reconcile consumed outsourced parts.");
                    } else {
                        throw new ExceptionMainFree(
                                CodeObjectConst.PART_COST,
                                CodeErrorConst.FREE_MESSAGE,
                                new Object[]{"Unable to find inventory event that corresponds to inventory log id " + inventoryLogFpo.getLongId()}
                        );
                    }
                    break;
                }
                case 64:
                case 65:
                case 67: {
                    // Adjustments are valued at the running average rather than the stored one, so
                    // they pick up the change in cost.
                    Money curAvgCost = calculateUnitCost(currentQtyOnHand, currentTotalCost);
                    logChangeQty = inventoryLogFpo.getChangeQty().negate();
                    logTotalCost = curAvgCost.multiply(inventoryLogFpo.getChangeQty());
                    // A type 64 entry owns a layer recorded against the log itself. Its original
                    // total becomes the new value, and the current total follows the same
                    // untouched or partly used rule as receipt layers.
                    if (inventoryLogFpo.getTypeId() == 64) {
                        CostLayerFpo costLayerFpo = getCostLayerRepository().findByTableAndRecordId(
                                RecordTypeConst.INVENTORY_LOG.getId(),
                                inventoryLogFpo.getLongId(),
                                new Integer[]{
                                        CostLayerStatusConst.ENTERED.getId(),
                                        CostLayerStatusConst.FULFILLED.getId()
                                }
                        );

                        costLayerFpo.setOrgTotalCost(logTotalCost);
                        if (costLayerFpo.getQty().greaterThan(Quantity.ZERO)) {
                            if (costLayerFpo.getOrgQty().equals(costLayerFpo.getQty())) {
                                costLayerFpo.setTotalCost(costLayerFpo.getOrgTotalCost());
                            } else {
                                Money unitCost = costLayerFpo.getOrgTotalCost().divide(costLayerFpo.getOrgQty());
                                costLayerFpo.setTotalCost(unitCost.multiply(costLayerFpo.getQty()));
                            }
                        }
                        getCostLayerRepository().save(costLayerFpo);
                    }
                    // The linked posting record gets the new amount, and its status returns to
                    // entered. The old sign is kept when the old amount was not zero: for example,
                    // an old -12 and a new 15 become -15.
                    if (inventoryLogFpo.getRecordId() > 0) {
                        PostFpo postFpo = getPostRepository().findById(inventoryLogFpo.getRecordId());
                        Money newAmount = logTotalCost;
                        if ((newAmount.isPositive() != postFpo.getAmount().isPositive()) && !postFpo.getAmount().isZero()) {
                            newAmount = newAmount.negate();
                        }

                        postFpo.setAmount(newAmount);
                        postFpo.setStatusId(PostStatusConst.ENTERED.getId());
                        getPostRepository().save(postFpo);
                    }
                    break;
                }
                default: {
                    continue;
                }
            }
            currentTotalCost = currentTotalCost.add(logTotalCost);
            currentQtyOnHand = currentQtyOnHand.subtract(logChangeQty);
        }
        return currentTotalCost;
    }

    /**
     * Refuses when any finished good of the work order has been consumed or shipped since the
     * receipt. Otherwise it moves the consumed part's new cost into the work order, its single
     * finished good, that good's layer and part totals, and flags the work order posting for
     * journal entry. It returns the negated new cost, because consumption lowers the running
     * total.
     */
    private Money getReconciledWoConsumeCost(
            Date dateReceived,
            Money currentTotalCost,
            Quantity currentQtyOnHand,
            Money logTotalCost,
            Set<WorkOrderItemFpo> woItemSet,
            InventoryLogFpo inventoryLogFpo
    ) throws FBException {
        WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(inventoryLogFpo.getRecordId());
        if (!isReconcilable(
                dateReceived,
                woItemFpo
        )) {
            throw new FBException(ERROR_UNABLE_TO_RECONCILE);
        }
        WorkOrderFpo woFpo = getWorkOrderRepository().findById(woItemFpo.getWoId());
        // Under average costing, the consumed quantity is priced at the running unit cost.
        if (getCostingMethod() == CostingMethodConst.CM_AVG) {
            Money newUnitCost = calculateUnitCost(
                    currentQtyOnHand,
                    currentTotalCost
            );

            List<WorkOrderItemFpo> woFinishedGoodList = getWoItemRepository().findAllFinishedGoodsByWOId(woItemFpo.getWoId());
            if (Util.isEmpty(woFinishedGoodList)) {
                throw new FBException("Unable to find finished goods");
            }
            // Work orders with more than one finished good are refused, because the cost could not
            // be assigned to a single good.
            if (woFinishedGoodList.size() > 1) {
                throw new FBException("You can only reconcile WO items consumed on work orders with only one finished good");
            }

            for (WorkOrderItemFpo woFinishedGoodItem : woFinishedGoodList) {
                CostLayerFpo costLayerFpo = getCostLayerRepository().findByTableAndRecordId(
                        RecordTypeConst.WO_ITEM.getId(),
                        woFinishedGoodItem.getId(),
                        new Integer[]{
                                CostLayerStatusConst.ENTERED.getId(),
                                CostLayerStatusConst.FULFILLED.getId()
                        }
                );

                // The first time a work order item is seen, its old cost is taken out of the
                // finished good, the work order and the layer's original total, and the item is
                // zeroed. Each log then adds its new cost on top. For example, with an old item
                // cost of 20 and a new one of 24, a finished good at 100 goes to 80 and then to
                // 104.
                if (!woItemSet.contains(woItemFpo)) {
                    woItemSet.add(woItemFpo);
                    woFinishedGoodItem.setCost(woFinishedGoodItem.getCost().subtract(woItemFpo.getCost()));
                    woFpo.setCost(woFpo.getCost().subtract(woItemFpo.getCost()));
                    costLayerFpo.setOrgTotalCost(costLayerFpo.getOrgTotalCost().subtract(woItemFpo.getCost()));
                    woItemFpo.setCost(Money.ZERO);
                }

                Money newWoItemTotalCost = newUnitCost.multiply(inventoryLogFpo.getChangeQty().negate());
                woItemFpo.setCost(woItemFpo.getCost().add(newWoItemTotalCost));
                woItemFpo = getWoItemRepository().save(woItemFpo);

                woFinishedGoodItem.setCost(woFinishedGoodItem.getCost().add(newWoItemTotalCost));
                woFpo.setCost(woFpo.getCost().add(newWoItemTotalCost));
                woFinishedGoodItem = getWoItemRepository().save(woFinishedGoodItem);
                woFpo = getWorkOrderRepository().save(woFpo);

                costLayerFpo.setOrgTotalCost(costLayerFpo.getOrgTotalCost().add(newWoItemTotalCost));
                if (costLayerFpo.getQty().greaterThan(Quantity.ZERO)) {
                    // The layer total is captured before the recompute, so only the difference
                    // reaches the finished good's part cost row.
                    Money totalCostDifference = costLayerFpo.getTotalCost();
                    if (costLayerFpo.getOrgQty().equals(costLayerFpo.getQty())) {
                        costLayerFpo.setTotalCost(costLayerFpo.getOrgTotalCost());
                    } else {
                        Money unitCost = costLayerFpo.getOrgTotalCost().divide(costLayerFpo.getOrgQty());
                        costLayerFpo.setTotalCost(unitCost.multiply(costLayerFpo.getQty()));
                    }

                    totalCostDifference = costLayerFpo.getTotalCost().subtract(totalCostDifference);
                    PartCostFpo partCostFpo = getPartCostRepository().findByPartId(costLayerFpo.getPartId());
                    partCostFpo.setTotalCost(partCostFpo.getTotalCost().add(totalCostDifference));
                    getPartCostRepository().save(partCostFpo);
                }
                getCostLayerRepository().save(costLayerFpo);

                logTotalCost = newWoItemTotalCost;
                PostWoItemFpo postWoItemFpo = getPostWoItemRepository().findByWoItemId(woFinishedGoodItem.getId());
                if ((postWoItemFpo != null) && (postWoItemFpo.getId() > 0)) {
                    PostWoFpo postWoFpo = getPostWoRepository().findById(postWoItemFpo.getPostWoId());
                    postWoFpo.setStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
                    getPostWoRepository().save(postWoFpo);
                }
            }
        } else  if ((getCostingMethod() == CostingMethodConst.CM_FIFO) || (getCostingMethod() == CostingMethodConst.CM_LIFO)) {
            // Under FIFO or LIFO the new cost is the sum of the layers this consumption log drew
            // from, each at its own unit cost.
            List<InventoryLogToCostLayerFpo> inventoryLogToCostLayerList =
                    getInventoryLogToCostLayerRepository().findAllByInventoryLogId(inventoryLogFpo.getLongId());

            Money newWoItemTotalCost = Money.ZERO;
            for (InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo : inventoryLogToCostLayerList) {
                CostLayerFpo costLayerFpo = getCostLayerRepository().findById(inventoryLogToCostLayerFpo.getCostLayerId());
                Money costLayerTotalCost = costLayerFpo.getUnitCost().multiply(inventoryLogToCostLayerFpo.getQty().negate());
                newWoItemTotalCost = newWoItemTotalCost.add(costLayerTotalCost);
            }

            List<WorkOrderItemFpo> woFinishedGoodItemList = getWoItemRepository().findAllFinishedGoodsByWOId(woItemFpo.getWoId());
            if (Util.isEmpty(woFinishedGoodItemList)) {
                throw new FBException("Unable to find finished goods");
            }
            if (woFinishedGoodItemList.size() > 1) {
                throw new FBException("You can only reconcile WO items consumed on work orders with only one finished good");
            }

            for (WorkOrderItemFpo woFinishedGoodItem : woFinishedGoodItemList) {
                CostLayerFpo costLayerFpo = getCostLayerRepository().findByTableAndRecordId(
                        RecordTypeConst.WO_ITEM.getId(),
                        woFinishedGoodItem.getId(),
                        new Integer[]{
                                CostLayerStatusConst.ENTERED.getId(),
                                CostLayerStatusConst.FULFILLED.getId()
                        }
                );

                if (!woItemSet.contains(woItemFpo)) {
                    woItemSet.add(woItemFpo);
                    woFinishedGoodItem.setCost(woFinishedGoodItem.getCost().subtract(woItemFpo.getCost()));
                    woFpo.setCost(woFpo.getCost().subtract(woItemFpo.getCost()));
                    costLayerFpo.setOrgTotalCost(costLayerFpo.getOrgTotalCost().subtract(woItemFpo.getCost()));
                    woItemFpo.setCost(Money.ZERO);
                }

                woItemFpo.setCost(woItemFpo.getCost().add(newWoItemTotalCost));
                woItemFpo = getWoItemRepository().save(woItemFpo);

                woFinishedGoodItem.setCost(woFinishedGoodItem.getCost().add(newWoItemTotalCost));
                woFpo.setCost(woFpo.getCost().add(newWoItemTotalCost));
                woFinishedGoodItem = getWoItemRepository().save(woFinishedGoodItem);
                woFpo = getWorkOrderRepository().save(woFpo);

                costLayerFpo.setOrgTotalCost(costLayerFpo.getOrgTotalCost().add(newWoItemTotalCost));
                if (costLayerFpo.getQty().greaterThan(Quantity.ZERO)) {
                    Money totalCostDifference = costLayerFpo.getTotalCost();
                    if (costLayerFpo.getOrgQty().equals(costLayerFpo.getQty())) {
                        costLayerFpo.setTotalCost(costLayerFpo.getOrgTotalCost());
                    } else {
                        Money unitCost = costLayerFpo.getOrgTotalCost().divide(costLayerFpo.getOrgQty());
                        costLayerFpo.setTotalCost(unitCost.multiply(costLayerFpo.getQty()));
                    }

                    totalCostDifference = costLayerFpo.getTotalCost().subtract(totalCostDifference);
                    PartCostFpo partCostFpo = getPartCostRepository().findByPartId(costLayerFpo.getPartId());
                    partCostFpo.setTotalCost(partCostFpo.getTotalCost().add(totalCostDifference));
                    getPartCostRepository().save(partCostFpo);
                }
                getCostLayerRepository().save(costLayerFpo);

                logTotalCost = newWoItemTotalCost;
                PostWoItemFpo postWoItemFpo = getPostWoItemRepository().findByWoItemId(woFinishedGoodItem.getId());
                if ((postWoItemFpo != null) && (postWoItemFpo.getId() > 0)) {
                    PostWoFpo postWoFpo = getPostWoRepository().findById(postWoItemFpo.getPostWoId());
                    postWoFpo.setStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
                    getPostWoRepository().save(postWoFpo);
                }
            }
        } else if (getCostingMethod() == CostingMethodConst.CM_STANDARD) {
            logTotalCost = woItemFpo.getCost();
        } else {
            throw new ExceptionMainFree(
                    CodeObjectConst.PART_COST,
                    CodeErrorConst.FREE_MESSAGE,
                    new Object[]{"Unknown costing method."}
            );
        }
        logTotalCost = logTotalCost.negate();
        return logTotalCost;
    }

    /**
     * Returns zero for a zero quantity instead of dividing, so empty stock prices every later
     * movement at zero.
     */
    private Money calculateUnitCost(Quantity qty, Money totalCost) {
        Money unitCost = Money.ZERO;

        if (!qty.isZero()) {
            unitCost = totalCost.divide(qty);
        }

        return unitCost;
    }

    /**
     * A zero difference writes nothing. Otherwise both the item and its order move by the
     * difference, and the order is saved through logicSalesOrder.
     */
    private void updateSoItemCost(int soItemId, Money totalCostDifference) {
        if (totalCostDifference.isZero()) {
            return;
        }
        SalesOrderItemFpo salesOrderItemFpo = getSalesOrderItemRepository().findById(soItemId);
        salesOrderItemFpo.setTotalCost(salesOrderItemFpo.getTotalCost().add(totalCostDifference));
        salesOrderItemFpo = getSalesOrderItemRepository().save(salesOrderItemFpo);

        SalesOrderFpo soFpo = getSoRepository().findById(salesOrderItemFpo.getSoId());
        soFpo.setCost(soFpo.getCost().add(totalCostDifference));

        logicSalesOrder.saveAndFireEvent(soFpo);
    }

    /**
     * Only receipts against sales orders are changed. Billed and landed cost move together. When
     * the order's rate differs from 1.0, the multi-currency fields get the difference converted
     * from the home currency.
     */
    private void updateReceiptItemCost(ReceiptItemFpo receiptItemFpo, Money totalCostDifference) {
        if (totalCostDifference.isZero()) {
            return;
        }

        if (receiptItemFpo.getOrderTypeId() == OrderTypeConst.SO.getId()) {
            receiptItemFpo.setBilledTotalCost(receiptItemFpo.getBilledTotalCost().add(totalCostDifference));
            receiptItemFpo.setLandedTotalCost(receiptItemFpo.getLandedTotalCost().add(totalCostDifference));
            SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(receiptItemFpo.getSoItemId());
            SalesOrderFpo soFpo = getSoRepository().findById(soItemFpo.getSoId());
            if (soFpo.getCurrencyRate() != 1.0) {
                Money mcTotalCostDifference =  UtilCurrency.convertFromHomeCurrency(
                        totalCostDifference,
                        soFpo.getCurrencyRate()
                );
                receiptItemFpo.setMcBilledTotalCost(receiptItemFpo.getMcBilledTotalCost().add(mcTotalCostDifference));
                receiptItemFpo.setMcLandedTotalCost(receiptItemFpo.getMcLandedTotalCost().add(mcTotalCostDifference));
            }
            getReceiptItemRepository().save(receiptItemFpo);
        }
    }

	/**
	 * A work order's consumption can be reconciled only if none of its finished good parts has
	 * consume or ship logs since the given date.
	 */
	private boolean isReconcilable(Date dateReceived, WorkOrderItemFpo woItemFpo) {

		List<WorkOrderItemFpo> woFinishedGoodItemList = getWoItemRepository().findAllFinishedGoodsByWOId(woItemFpo.getWoId());
		for (WorkOrderItemFpo woFgItemFpo : woFinishedGoodItemList) {
			if (isConsumed(dateReceived, woFgItemFpo.getPartId())) {
                return false;
			}
		}
		return true;
	}

	private boolean isReconcilable(Date dateReceived, ReceiptItemFpo receiptItemFpo) {
		return !isConsumed(dateReceived, receiptItemFpo.getPartId());
	}

	/**
	 * Consumption or shipment of the part since the date, as reported by the log repository, makes
	 * it unreconcilable.
	 */
	private boolean isConsumed(Date dateReceived, int partId) {
        if (getInventoryLogRepository().hasConsumeLogs(dateReceived, partId)) {
    	    return true;
        }
	    if (getInventoryLogRepository().hasShipLogs(dateReceived, partId)) {
	        return true;
        }
		return false;
	}

	/**
	 * Always updates both stores: the totals are reduced at their average, and layers are drawn as
	 * PartCost decided. The value returned follows the active method. The log must already be
	 * saved so that the layer links carry its id.
	 */
	public Money remove(PartSearchImpl partSearch, Quantity qty, InventoryLog inventoryLog) {
		PartCost partCost = createPartCost(partSearch, qty);
		if (partCost == null) {
			throw new ExceptionMainFree("Cannot create a part cost record for part: " + partSearch.getNumber());
		}

		Money avgTotalCost = remove(qty, partCost.getPartCostFpo());
		// The totals row is saved before layers are drawn, and the saved instance replaces the one
		// held by PartCost.
		partCost.setPartCostFpo(getPartCostRepository().save(partCost.getPartCostFpo()));
		Money ifoTotalCost = removeFromCostLayers(partCost, inventoryLog);

		switch (getCostingMethod()) {
			case CM_AVG: {
				return avgTotalCost;
			}
			case CM_STANDARD: {
				return partCost.getStdCost().multiply(qty);
			}
			case CM_LIFO:
			case CM_FIFO: {
				return ifoTotalCost;
			}
			default: {
				String msg = "Unknown Costing Method.  CostingMethodID = " + getCostingMethod();
				FBLogger.error(msg);
				throw new ExceptionMainFree(
						CodeObjectConst.PART_COST,
						CodeErrorConst.FREE_MESSAGE,
						new Object[]{msg}
				);
			}
		}
	}

    /**
     * The two lists run in parallel: entry i gives a layer and the quantity taken from it. For
     * example, a layer of 5 units worth 10 that gives up 3 keeps 2 units worth 4. A layer at zero
     * or below is marked fulfilled and its total set to zero.
     */
    private Money removeFromCostLayers(PartCost partCost, InventoryLog inventoryLog) {
        List<CostLayerFpo> costLayerFpoList = partCost.getCostLayerFpoList();
        List<Quantity> usedQuantityList = partCost.getUsedQuantityList();

        Money ifoTotalCost = Money.ZERO;
        for (int i = 0; i < costLayerFpoList.size(); i++) {
            CostLayerFpo costLayerFpo = costLayerFpoList.get(i);
            Quantity usedQuantity = usedQuantityList.get(i);
            Money layerCost = costLayerFpo.getUnitCost().multiply(usedQuantity);

            ifoTotalCost = ifoTotalCost.add(layerCost);

            Quantity remainingQty = costLayerFpo.getQty().subtract(usedQuantity);
            costLayerFpo.setQty(remainingQty);

            Money remainingTotalCost = costLayerFpo.getTotalCost().subtract(layerCost);

            if (remainingQty.isZero() || remainingQty.isNegative()) {
                costLayerFpo.setStatusId(CostLayerStatusConst.FULFILLED.getId());
                remainingTotalCost = Money.ZERO;
            }
            costLayerFpo.setTotalCost(remainingTotalCost);

            costLayerFpo = getCostLayerRepository().save(costLayerFpo);

            // The link stores a negative quantity, which is the sign that the five-argument add
            // and the reconcile replay negate when they read it back.
            InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo = new InventoryLogToCostLayerFpo();
            inventoryLogToCostLayerFpo.setInventoryLogId(inventoryLog.getInventoryLogFpo().getLongId());
            inventoryLogToCostLayerFpo.setQty(usedQuantity.negate());
            inventoryLogToCostLayerFpo.setCostLayerId(costLayerFpo.getId());
            getInventoryLogToCostLayerRepository().save(inventoryLogToCostLayerFpo);
        }
        return ifoTotalCost;
    }

    /**
     * Undoes stock that was added for the given table and record. The layer created for that
     * record is linked to the log and voided. The totals then drop by totalCost, which falls back
     * to the layer's unit cost times qty when null. The value returned follows the active method.
     */
    public Money cancel(PartSearchImpl partSearch, Quantity qty, Money totalCost, int tableId, int recordId, InventoryLog inventoryLog) {
        PartCost partCost = createPartCost(partSearch, qty);

        if (partCost == null) {
            throw new ExceptionMainFree("Cannot create a part cost record for part: " + partSearch.getNumber());
        }

        CostLayerFpo costLayerFpo = getCostLayerRepository().findByTableAndRecordId(tableId, recordId);

        if (costLayerFpo == null) {
            // With no layer for the record, the layer recorded against the part cost row is used.
            // The quantity is split off it at that layer's unit cost, which replaces the caller's
            // totalCost.
            costLayerFpo = getCostLayerRepository().findByTableAndRecordId(RecordTypeConst.PART_COST.getId(), partCost.getPartCostFpo().getId());

            if (costLayerFpo == null) {
                throw new ExceptionMainFree(
                        CodeObjectConst.PART_COST,
                        CodeErrorConst.FREE_MESSAGE,
                        new Object[]{"Cannot find cost layer!"}
                );
            }
            totalCost = costLayerFpo.getUnitCost().multiply(qty);

            Money layerTotalCost = costLayerFpo.getUnitCost().multiply(qty);

            Quantity remainingQty = costLayerFpo.getQty().subtract(qty);
            costLayerFpo.setQty(remainingQty);

            // The source layer is marked fulfilled at zero or below, while its total is zeroed
            // only at exactly zero.
            if (remainingQty.isZero() || remainingQty.isNegative()) {
                costLayerFpo.setStatusId(CostLayerStatusConst.FULFILLED.getId());
            }
            Money remainingTotalCost = costLayerFpo.getTotalCost().subtract(layerTotalCost);
            if (remainingQty.isZero()) {
                remainingTotalCost = Money.ZERO;
            }
            costLayerFpo.setTotalCost(remainingTotalCost);
            getCostLayerRepository().save(costLayerFpo);

            // The split-off quantity becomes its own layer tied to the cancelled record, and it is
            // voided below like a directly found layer.
            CostLayerFpo splitCostLayerFpo = new CostLayerFpo();

            splitCostLayerFpo.setPartId(partSearch.getId());
            splitCostLayerFpo.setOrgQty(qty);
            splitCostLayerFpo.setOrgTotalCost(totalCost);
            splitCostLayerFpo.setQty(qty);
            splitCostLayerFpo.setTotalCost(totalCost);
            splitCostLayerFpo.setTableId(tableId);
            splitCostLayerFpo.setRecordId(recordId);
            splitCostLayerFpo.setDateCreated(new Date());

            costLayerFpo = getCostLayerRepository().save(splitCostLayerFpo);
        } else {
            InventoryLogToCostLayerFpo inventoryLogToCostLayerFpo = new InventoryLogToCostLayerFpo();
            inventoryLogToCostLayerFpo.setInventoryLogId(inventoryLog.getInventoryLogFpo().getLongId());
            inventoryLogToCostLayerFpo.setQty(inventoryLog.getInventoryLogFpo().getChangeQty());
            inventoryLogToCostLayerFpo.setCostLayerId(costLayerFpo.getId());
            getInventoryLogToCostLayerRepository().save(inventoryLogToCostLayerFpo);
        }
        if (totalCost == null) {
            totalCost = costLayerFpo.getUnitCost().multiply(qty);
        }

        // Whichever path was taken, the layer tied to the cancelled record ends up void.
        costLayerFpo.setStatusId(CostLayerStatusConst.VOID.getId());
        getCostLayerRepository().save(costLayerFpo);


        // Reduces the totals by the layer-based or caller's cost and saves the row back into
        // PartCost.
        Money avgTotalCost = cancel(qty, totalCost, partCost.getPartCostFpo());
        partCost.setPartCostFpo(getPartCostRepository().save(partCost.getPartCostFpo()));

        switch (getCostingMethod()) {
            case CM_AVG: {
                return avgTotalCost;
            }
            case CM_STANDARD: {
                return partCost.getStdCost().multiply(qty);
            }
            case CM_LIFO:
            case CM_FIFO: {
                return totalCost;
            }
            default: {
                String msg = "Unknown Costing Method.  CostingMethodID = " + getCostingMethod();
                FBLogger.error(msg);
                throw new ExceptionMainFree(
                        CodeObjectConst.PART_COST,
                        CodeErrorConst.FREE_MESSAGE,
                        new Object[]{msg}
                );
            }
        }
    }

    /**
     * Read-only transactional entry that resolves the part through the cache.
     */
    @FbReadOnlyTransactional
    public Money getPartCost(int partId, int uomId) {
        return getPartCost(CacheListType.PART.getFbData(partId), uomId);
    }

    /**
     * Takes the one-unit cost in the part's own UOM from getCurrentUnitCost and converts it to the
     * cost per unit of uomId.
     */
    public Money getPartCost(PartSearchImpl partSearch, int uomId) {

        Money currentValue = getCurrentUnitCost(partSearch);

        // uom convert this value to the correct uom
        currentValue = UOMUtil.convertMoney(currentValue, partSearch.getUOMId(), uomId, true);
        return currentValue;
    }

    /**
     * A receipt can be voided only if its layer is untouched, that is, the original quantity still
     * equals the current one. It also needs no log of the listed types for the part since receipt
     * from a source other than a receipt item, and it must not be a sales order receipt. A receipt
     * with no layer is never voidable.
     */
    public boolean isVoidable(int receiptItemId) {
        CostLayerFpo costLayerFpo = getCostLayerRepository().findByTableAndRecordId(
                RecordTypeConst.RECEIPT_ITEM.getId(),
                receiptItemId
        );

        if (costLayerFpo == null) {
            return false;
        }

        if (!costLayerFpo.getOrgQty().equals(costLayerFpo.getQty())) {
            return false;
        }

        ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(receiptItemId);

        if (receiptItemFpo.getDateReceived() != null) {
            Integer[] logTypes = {65, 64, 67, 70};

            List<InventoryLogFpo> inventoryLogList =
                    getInventoryLogRepository().findAllSinceDate(
                            receiptItemFpo.getPartId(),
                            receiptItemFpo.getDateReceived(),
                            logTypes
                    );

            for (InventoryLogFpo inventoryLogFpo : inventoryLogList) {
                if (inventoryLogFpo.getTableId() != RecordTypeConst.RECEIPT_ITEM.getId()) {
                    return false;
                }
            }
        }

        ReceiptFpo receiptFpo = getReceiptRepository().findById(receiptItemFpo.getReceiptId());

        return receiptFpo.getOrderTypeId() != OrderTypeConst.SO.getId();
    }

	/**
	 * Reads the system property on every call, so a changed setting takes effect on the next call
	 * in every method here.
	 */
	public static CostingMethodConst getCostingMethod() {
		String value = SystemPropertyConst.ACCOUNTING_COSTING_METHOD.getString();
        return  CostingMethodConst.getCostingMethodConst(value);
	}

	/**
	 * Removing everything takes the whole stored total, so no rounding remainder is left behind.
	 * Otherwise the removed part and the remainder are both priced at the average: for example, 10
	 * units worth 55 average 5.50, so removing 4 takes 22 and leaves 6 worth 33.
	 */
	private Money remove(Quantity qty, PartCostFpo partCostFpo) {
		Quantity remainingQty = partCostFpo.getQty().subtract(qty);

		if (remainingQty.isNegative()) {
			throw new ExceptionMainFree(CodeObjectConst.PART_COST, CodeErrorConst.FREE_MESSAGE, new Object[]{"Unable to remove more qty than there is available PartCostID: " + partCostFpo.getId()});
		}

        // totalCostOfRemoved is based on the average cost of the current parts in stockroom,
        // If standard costing is used, that information is thrown away.
        Money totalCostOfRemoved;

		if (remainingQty.isZero()) {
			partCostFpo.setQty(Quantity.ZERO);
			totalCostOfRemoved = partCostFpo.getTotalCost();
			partCostFpo.setTotalCost(Money.ZERO);
		} else {
            Money avgCost = calculateUnitCost(
                    partCostFpo.getQty(),
                    partCostFpo.getTotalCost()
            );
			partCostFpo.setQty(remainingQty);
			partCostFpo.setTotalCost(avgCost.multiply(remainingQty));
			totalCostOfRemoved = avgCost.multiply(qty);
		}
		return totalCostOfRemoved;
	}

	/**
	 * Unlike remove, the caller's total is subtracted as given, not recomputed from the average.
	 * For example, 10 units worth 50, cancelling 4 at 24, leaves 6 worth 26 and returns 24. When
	 * nothing remains, the stored total is returned instead.
	 */
	public Money cancel(Quantity qty, Money totalCost, PartCostFpo partCostFpo) {
		Quantity remainingQty = partCostFpo.getQty().subtract(qty);

		if (remainingQty.isNegative()) {
			throw new ExceptionMainFree(CodeObjectConst.PART_COST, CodeErrorConst.FREE_MESSAGE, new Object[]{"Unable to remove more qty than there is available PartCostID: " + partCostFpo.getId()});
		}

		if (remainingQty.isZero()) {
			partCostFpo.setQty(Quantity.ZERO);
			totalCost = partCostFpo.getTotalCost();
			partCostFpo.setTotalCost(Money.ZERO);
		} else {
			partCostFpo.setQty(remainingQty);
			partCostFpo.setTotalCost(partCostFpo.getTotalCost().subtract(totalCost));
		}

        return totalCost;
	}

    /**
     * Checks type 50 consumption logs since this receipt. Work order consumption depends on that
     * order's finished goods, receipt-item consumption depends on the part, and other tables do
     * not block. The record id is narrowed to int for the lookups.
     */
    @FbReadOnlyTransactional
    public boolean isReconcilable(ReceiveItem receiveItem) {
        List<InventoryLogFpo> inventoryLogList = getInventoryLogRepository().findAllSinceRecord(
                receiveItem.getPart().getID(),
                RecordTypeConst.RECEIPT_ITEM.getId(),
                receiveItem.getID(),
            new Integer[] {50}
        );

        for (InventoryLogFpo inventoryLogFpo : inventoryLogList) {
            if (inventoryLogFpo.getTableId() == RecordTypeConst.WO_ITEM.getId()) {
                WorkOrderItemFpo woItemFpo = getWoItemRepository().findById(
                        Long.valueOf(inventoryLogFpo.getRecordId()).intValue()
                );
                if (!isReconcilable(
                        receiveItem.getDateReceived(),
                        woItemFpo

                )) {
                    return false;
                }
            } else if (inventoryLogFpo.getTableId() == RecordTypeConst.RECEIPT_ITEM.getId()) {
                ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(
                        Long.valueOf(inventoryLogFpo.getRecordId()).intValue()
                );
                if (!isReconcilable(
                        receiveItem.getDateReceived(),
                        receiptItemFpo

                )) {
                    return false;
                }
            }
        }
        return true;
    }
}
