/*
 * Keeps each part's inventory cost in step with its stock movements. It maintains three kinds of
 * record: a part cost record holding quantity and total cost for average costing, cost layers
 * holding quantity and cost per receipt for FIFO and LIFO, and link rows tying each inventory log
 * to the layers it drew from. Callers use add when stock comes in, remove when it goes out, and
 * cancel when a receipt item is voided. Each of these writes the part cost record and the layers
 * together, then returns the cost chosen by the costing method in a system property. Reconcile
 * re-costs a received item afterwards by rewinding and replaying the inventory logs since the
 * receipt, updating ship, sales order, PO and work order costs on the way.
 */
package com.peldatec.fb.inventory;

import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.costlayer.CostLayerManager;
import com.peldatec.common.tables.costlayer.CostLayerRecord;
import com.peldatec.common.tables.inventorylog.InventoryLogManager;
import com.peldatec.common.tables.inventorylog.InventoryLogRecord;
import com.peldatec.common.tables.inventorylogtocostlayer.InventoryLogToCostLayerManager;
import com.peldatec.common.tables.inventorylogtocostlayer.InventoryLogToCostLayerRecord;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postwo.PostWOManager;
import com.peldatec.common.tables.postwo.PostWORecord;
import com.peldatec.common.tables.postwoitem.PostWOItemManager;
import com.peldatec.common.tables.postwoitem.PostWOItemRecord;
import com.peldatec.common.tables.postxo.PostXOManager;
import com.peldatec.common.tables.postxoitem.PostXOItemManager;
import com.peldatec.common.tables.postxoitem.PostXOItemRecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.woitem.WOItemManager;
import com.peldatec.common.tables.woitem.WOItemRecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.fb.util.Util;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.CostLayerStatusConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PostStatusConst;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one table manager per table it touches, plus an InventoryModule taken from the EVEModule.
 * The only per-instance state besides these is the costing method field.
 */
public class CostManager {

	private Log log = LogFactory.getLog(getClass());
	/**
	 * Starts as average costing, and the constructor replaces it through setCostingMethod. The
	 * cost calculations in this class call the static getCostingMethod, so they follow the system
	 * property rather than this field.
	 */
	private CostingMethodConst costingMethod = CostingMethodConst.CM_AVG;

	/**
	 * Supplies the database manager, saving of records, the current user ID, the transaction
	 * manager and other module instances.
	 */
	private EVEModule eveModule;

	private CostLayerManager costLayerManager = null;
	private InventoryLogManager inventoryLogManager = null;
	private InventoryLogToCostLayerManager inventoryLogToCostLayerManager = null;

	private PartManager partManager = null;
	private PartCostManager partCostManager = null;

	private XOItemManager xoItemManager = null;
	private XOManager xoManager = null;
	private WOItemManager woItemManager = null;
	private ReceiptManager receiptManager = null;
	private ReceiptItemManager receiptItemManager = null;
	private TagManager tagManager = null;
	private LocationManager locationManager = null;
	private PostXOManager postXOManager = null;
	private PostXOItemManager postXOItemManager = null;
	private PostManager postManager = null;
	private PostWOItemManager postWOItemManager = null;
	private PostWOManager postWOManager = null;

	private InventoryModule inventoryModule = null;

	/**
	 * Thrown as IllegalStateException when a reconcile would re-cost stock that is already
	 * consumed. Inside reconcileUpdateCostLayer the catch-all wraps it into an
	 * IllegalArgumentException with a prefix. From getReconciledTotalCost it reaches the caller
	 * unwrapped, because reconcileUpdateAvgCost catches only SQLException.
	 */
	public static final String ERROR_UNABLE_TO_RECONCILE = "At least one item on this Receipt has been used and cannot be reconciled.\n\n" +
		"You cannot change or land a cost if the part has already been used on a partially fulfilled Work Order, if the part \n" +
		"is used on a multi-level Bill of Material, or if the Work Order's finished good has been sold.\n\n" +
		"If you reconcile the parts one at a time, you can still adjust the cost of the parts that have not yet been used.";

	/**
	 * Binds every table manager to the module's own DBManager.
	 */
	public CostManager(EVEModule eveModule) {
		this(eveModule, eveModule.getDBManager());
	}

	/**
	 * The table managers use the given dbManager. The CachedLookup in reconcile, the UOM
	 * conversions and the queries in isReconcilable still use eveModule.getDBManager(), so those
	 * paths read through the module's manager.
	 */
	public CostManager(EVEModule eveModule, DBManager dbManager) {
		this.eveModule = eveModule;

		costLayerManager = new CostLayerManager(dbManager);
		inventoryLogManager = new InventoryLogManager(dbManager);
		inventoryLogToCostLayerManager = new InventoryLogToCostLayerManager(dbManager);

		partManager = new PartManager(dbManager);
		partCostManager = new PartCostManager(dbManager);
		xoItemManager = new XOItemManager(dbManager);
		xoManager = new XOManager(dbManager);
		woItemManager = new WOItemManager(dbManager);
		receiptManager = new ReceiptManager(dbManager);
		receiptItemManager = new ReceiptItemManager(dbManager);
		tagManager = new TagManager(dbManager);
		locationManager = new LocationManager(dbManager);
		postXOManager = new PostXOManager(dbManager);
		postXOItemManager = new PostXOItemManager(dbManager);
		postManager = new PostManager(dbManager);
		postWOItemManager = new PostWOItemManager(dbManager);
		postWOManager = new PostWOManager(dbManager);

		// Gives the on-hand quantities stored on reconcile logs and used when rewinding to the
		// time of receipt.
		inventoryModule = (InventoryModule) eveModule.getInstance(InventoryModule.class);

		// Copies the property-derived method into the field. A debug message is logged only if it
		// differs from the average default.
		setCostingMethod(getCostingMethod());
	}

	/**
	 * Loads the part and delegates. A failed lookup is logged and rethrown as
	 * IllegalArgumentException, like the other int-ID overloads below.
	 */
	public PartCost createPartCost(int partID) {
		try {
			PartRecord partRecord = partManager.findByID(partID);
			return createPartCost(partRecord);
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Builds a PartCost snapshot without a quantity. Non-inventory parts give null, so callers
	 * must check before use. The snapshot carries the part cost row, the open layers in FIFO
	 * order, and a last-known unit cost taken from a layer.
	 */
	public PartCost createPartCost(PartRecord partRecord) {

		if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
			return null;

		PartCostRecord partCostRecord;
		List<CostLayerRecord> costLayerRecords;
		Money mostRecentAvgCost;

		try {

			partCostRecord = partCostManager.findByPartID(partRecord.getID());

			// A part that was never costed gets a fresh unsaved record, so the snapshot can still
			// be built for it.
			if (partCostRecord == null)
				partCostRecord = partCostManager.getNewRecord();

			costLayerRecords = costLayerManager.findFIFO(partRecord.getID());

			CostLayerRecord costLayerRecord;

			// With open layers, the last element of the FIFO list supplies the unit cost. For
			// example, layers at 2.00 and 2.50 give 2.50. With none open, the most recent layer is
			// asked for instead.
			if (costLayerRecords.size() <= 0)
				costLayerRecord = costLayerManager.findMostRecentLayer(partRecord.getID());
			else
				costLayerRecord = costLayerRecords.get(costLayerRecords.size() - 1);

			if (costLayerRecord != null) {
				mostRecentAvgCost = costLayerRecord.getUnitCost();
			} else {
				// Zero only when the part has no layer at all.
				mostRecentAvgCost = Money.moneyZero;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		PartCost partCost = new PartCost(partRecord, partCostRecord, costLayerRecords, mostRecentAvgCost, getCostingMethod());

		return partCost;
	}

	/**
	 * Loads the part and delegates to the quantity-aware form.
	 */
	public PartCost createPartCost(int partID, Quantity qty) {
		try {
			PartRecord partRecord = partManager.findByID(partID);
			return createPartCost(partRecord, qty);
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Same lookups as the one-argument form, but the quantity is handed to PartCost so it can
	 * split that quantity over the layers. remove relies on this through getUsedQuantities and
	 * getTotalCost. The part cost record is passed exactly as findByPartID returned it.
	 */
	public PartCost createPartCost(PartRecord partRecord, Quantity qty) {

		if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
			return null;

		PartCostRecord partCostRecord;
		List<CostLayerRecord> costLayerRecords;
		Money mostRecentAvgCost;
		try {
			partCostRecord = partCostManager.findByPartID(partRecord.getID());
			costLayerRecords = costLayerManager.findFIFO(partRecord.getID());

			CostLayerRecord costLayerRecord;

			if (costLayerRecords.size() <= 0)
				costLayerRecord = costLayerManager.findMostRecentLayer(partRecord.getID());
			else
				costLayerRecord = costLayerRecords.get(costLayerRecords.size() - 1);

			if (costLayerRecord != null) {
				mostRecentAvgCost = costLayerRecord.getUnitCost();
			} else {
				mostRecentAvgCost = Money.moneyZero;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		PartCost partCost = new PartCost(qty, partRecord, partCostRecord, costLayerRecords, mostRecentAvgCost, getCostingMethod());

		return partCost;
	}

	/**
	 * Loads the part and delegates to getCurCost(PartRecord).
	 */
	public Money getCurCost(int partID) {
		try {
			PartRecord partRecord = partManager.findByID(partID);
			return getCurCost(partRecord);
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Returns a unit cost. Non-inventory parts always report their standard cost, whatever the
	 * costing method. Inventory parts use the PartCost average, the standard cost, or the unit
	 * cost of a single layer under FIFO or LIFO.
	 */
	public Money getCurCost(PartRecord partRecord) {
		if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
			return partRecord.getStdCost();

		Money cost = Money.moneyZero;

		switch (getCostingMethod()) {
			case CM_AVG:
				PartCost partCost = createPartCost(partRecord);
				cost = partCost.getAvgCost();
				break;
			case CM_STANDARD:
				cost = partRecord.getStdCost();
				break;
			case CM_LIFO:
			case CM_FIFO:
				try {
					CostLayerRecord costLayerRecord;

					// Only the first layer in the chosen order is priced, not a blend. Under LIFO
					// that is the first LIFO layer and under FIFO the first FIFO layer.
					if (getCostingMethod() == CostingMethodConst.CM_LIFO)
						costLayerRecord = costLayerManager.findFirstLIFO(partRecord.getID());
					else
						costLayerRecord = costLayerManager.findFirstFIFO(partRecord.getID());

					if (costLayerRecord != null) {
						cost = costLayerRecord.getUnitCost();
					} else {
						// With no open layer, the most recent layer's unit cost is used. If the
						// part has no layers at all, cost stays zero.
						costLayerRecord = costLayerManager.findMostRecentLayer(partRecord.getID());
						if (costLayerRecord != null)
							cost = costLayerRecord.getUnitCost();
					}
				} catch (SQLException e) {
					// A lookup failure here yields zero instead of an exception, unlike the other
					// branches.
					e.printStackTrace();
					cost = Money.moneyZero;
				}
				break;
			default:
				// Reached only if CostingMethodConst yields a value outside the four handled here.
				String msg = "Unknown Costing Method.  CostingMethodID = " + getCostingMethod();
				log.error(msg);
				throw new IllegalArgumentException(msg);
		}
		return cost;
	}

	/**
	 * Loads the part and delegates to the PartRecord form.
	 */
	public Money getCurCostForQty(int partID, Quantity qty) {
		try {
			PartRecord partRecord = partManager.findByID(partID);
			return getCurCostForQty(partRecord, qty);
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the total cost for qty rather than a unit cost. Non-inventory parts and standard
	 * costing use stdCost × qty, for example 3.00 × 4 = 12.00.
	 */
	public Money getCurCostForQty(PartRecord partRecord, Quantity qty) {
		Money totalCost;

		if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId()) {
			Money cost = partRecord.getStdCost();
			return cost.multiply(qty);
		}

		switch (getCostingMethod()) {
			case CM_AVG:
			case CM_LIFO:
			case CM_FIFO:
				PartCost partCost = createPartCost(partRecord, qty);
				// Without open layers, the most recent layer prices the whole quantity, for
				// example 2.50 × 4 = 10.00. If the part has no layer at all the total is zero.
				if (partCost.getCostLayerRecords().size() == 0) {
					CostLayerRecord costLayerRecord = costLayerManager.findMostRecentLayer(partRecord.getID());
					if (costLayerRecord == null)
						totalCost = Money.moneyZero;
					else
						totalCost = costLayerRecord.getUnitCost().multiply(qty);
				} else
					totalCost = partCost.getTotalCost();
				break;
			case CM_STANDARD:
				Money cost = partRecord.getStdCost();
				totalCost = cost.multiply(qty);
				break;
			default:
				String msg = "Unknown Costing Method.  CostingMethodID = " + getCostingMethod();
				log.error(msg);
				throw new IllegalArgumentException(msg);
		}
		return totalCost;
	}

	/**
	 * Records incoming stock. The assert on a positive quantity runs only when assertions are
	 * enabled. The part cost row is created if missing, and PartCostRecord.add folds the quantity
	 * and cost into it before it is saved. A new cost layer and its link row are written only when
	 * inventoryLog is non-null. The return value is the totalCost passed in.
	 */
	public Money add(int partID, Quantity qty, Money totalCost, InventoryLog inventoryLog) {

		assert qty.isPositive();

		try {
			PartCostRecord partCostRecord = partCostManager.findByPartID(partID);

			if (partCostRecord == null) {
				partCostRecord = partCostManager.getNewRecord();
				partCostRecord.setPartID(partID);
				partCostRecord.setDateCreated(new Date());
			}

			// Gives add a zero to sum onto when an existing row has no total yet.
			if (partCostRecord.getTotalCost() == null)
				partCostRecord.setTotalCost(Money.moneyZero);

			partCostRecord.add(qty, totalCost);
			eveModule.save(partCostRecord);
		} catch (SQLException e) {
			String msg = "Unable to add costing information: " + e.getMessage();
			log.fatal(msg);
			throw new IllegalArgumentException(msg, e);
		}

		// Passing a null log updates the average record without creating a layer.
		if (inventoryLog != null)
			addNewCostLayer(partID, qty, totalCost, inventoryLog);

		return totalCost;
	}

	/**
	 * Seeds a zero-total part cost row carrying the given average cost. If a row already exists it
	 * is saved back unchanged and avgCost is not applied.
	 */
	public void addEmptyAverageCost(int partID, Money avgCost) {
		try {
			PartCostRecord partCostRecord = partCostManager.findByPartID(partID);

			if (partCostRecord == null) {
				partCostRecord = partCostManager.getNewRecord();
				partCostRecord.setPartID(partID);
				partCostRecord.setDateCreated(new Date());
				partCostRecord.setAvgCost(avgCost);
				partCostRecord.setTotalCost(Money.moneyZero);
			}

			eveModule.save(partCostRecord);
		} catch (SQLException e) {
			String msg = "Unable to add costing information: " + e.getMessage();
			log.fatal(msg);
			throw new IllegalArgumentException(msg, e);
		}
	}

	/**
	 * Creates a layer whose original and current quantity and total start equal. It stamps the
	 * layer with the table and record the inventory log points at, which is how
	 * findByTableAndRecordID later finds the layer for a receipt item.
	 */
	private void addNewCostLayer(int partID, Quantity qty, Money totalCost, InventoryLog inventoryLog) {
		CostLayerRecord costLayerRecord = costLayerManager.getNewRecord();
		costLayerRecord.setPartID(partID);
		costLayerRecord.setOrgQty(qty);
		costLayerRecord.setOrgTotalCost(totalCost);
		costLayerRecord.setQty(qty);
		costLayerRecord.setTotalCost(totalCost);
		costLayerRecord.setTableID(inventoryLog.getTableID());
		costLayerRecord.setRecordID(inventoryLog.getRecordID());
		costLayerRecord.setDateCreated(new Date());
		try {
			// The layer is saved before the link row is built, and the link then reads the layer's
			// ID.
			eveModule.save(costLayerRecord);
		} catch (SQLException e) {
			log.fatal("Unable to save/update CostLayerRecord.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		// Incoming links hold a positive quantity. Links written by removeFromCostLayers hold
		// negative quantities.
		InventoryLogToCostLayerRecord inventoryLogToCostLayerRecord = inventoryLogToCostLayerManager.getNewRecord();
		inventoryLogToCostLayerRecord.setInventoryLogID(inventoryLog.getID());
		inventoryLogToCostLayerRecord.setQty(qty);
		inventoryLogToCostLayerRecord.setCostLayerID(costLayerRecord.getID());

		try {
			eveModule.save(inventoryLogToCostLayerRecord);
		} catch (SQLException e) {
			log.fatal("Unable to save/update InventoryLogToCostLayerRecord.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Applies a cost change to an already received item. The cost layer step runs first. When it
	 * returns false (outsourced inventory PO items, TO receipts, non-inventory parts), the average
	 * rebuild is skipped. Both steps share one CachedLookup.
	 */
	public void reconcile(ReceiptItemRecord receiptItemRecord, Money changeTotalCost) {
		CachedLookup cachedLookup = new CachedLookup(eveModule.getDBManager());
		if (!reconcileUpdateCostLayer(receiptItemRecord, changeTotalCost, cachedLookup))
			return;

		reconcileUpdateAvgCost(receiptItemRecord, changeTotalCost, cachedLookup);
	}

	/**
	 * Takes one of two paths. Outsourced inventory PO items and TO receipts are re-costed by
	 * moving the quantity out at current cost and back in with the change added, and then false is
	 * returned. Other inventory receipts get their own layer's original total adjusted, and true
	 * is returned. Any exception is wrapped in IllegalArgumentException.
	 */
	private boolean reconcileUpdateCostLayer(ReceiptItemRecord receiptItemRecord, Money changeTotalCost, CachedLookup cachedLookup) {
		try {

			ObjectManager objectManager = SapiFactory.createSapiCreator(eveModule).createObjectManager();
			int partID = receiptItemRecord.getPartID();

			ReceiptRecord receiptRecord = cachedLookup.getReceipt(receiptItemRecord.getReceiptID());
			PartRecord partRecord = cachedLookup.getPart(partID);

			POItemRecord poItemRecord = null;
			if (receiptRecord != null && receiptRecord.getOrderTypeID() == 10) //if receipt is PO receipt
				poItemRecord = cachedLookup.getPOItem(receiptItemRecord.getOrderItemID());

			// A TO receipt enters this branch whatever its part type, because the order type test
			// stands on its own in the OR.
			if ((poItemRecord != null && poItemRecord.getTypeID() == POItemTypeConst.OUT_SOURCED.getId() && receiptItemRecord.getPartTypeID() == PartTypeConst.INVENTORY.getId())
					|| (receiptRecord != null && receiptRecord.getOrderTypeID() == 40)) { //if TO receipt

				// When createPostForTO returns false, there is no landed cost on an inventory part
				// to move through the layers, so nothing further happens.
				if (receiptRecord.getOrderTypeID() == 40) { //if reconciling TO with cost
					//post the TO cost; stop here if there is no landed cost to apply
					if (!createPostForTO(receiptRecord, receiptItemRecord, partRecord))
						return false;
				}

				Quantity qtyInPartUOM;
				Tracking tracking = null;
				//for serialized parts, take the serials from the receipt item, else from the ship item
				if (partRecord.isSerializedFlag()) {
					tracking = objectManager.getTracking(ReceiptItemRecord.RECORD_TYPE, receiptItemRecord.getID());
					if (tracking.getSerialList() == null || tracking.getSerialList().isEmpty()) {
						tracking = objectManager.getTracking(ShipItemRecord.RECORD_TYPE, receiptItemRecord.getShipItemID());
					}
					// A null tracking means no serial numbers are set on the two logs below.
					if (tracking.getSerialList() == null || tracking.getSerialList().isEmpty()) {
						tracking = null;
					}
				}

				//swap logs
				//so, create inventory log for receiving, primarily for location, tag number, etc
				qtyInPartUOM = Util.convertQtyToPartUOM(eveModule.getDBManager(), receiptItemRecord.getQty(), receiptItemRecord.getUOMID(), receiptItemRecord.getPartID());

				PartCostRecord partCostRecord = partCostManager.findByPartID(partID);
				// The quantity on the part cost record must cover the quantity being re-costed.
				// For example, 5 on hand against 8 received gives −3, and the reconcile is refused
				// with ERROR_UNABLE_TO_RECONCILE.
				Quantity remaining = partCostRecord.getQty().subtract(qtyInPartUOM);
				if (remaining.isNegative()) {
					throw new IllegalStateException(ERROR_UNABLE_TO_RECONCILE);
				}

				// The outgoing log is saved before remove so that the link rows remove writes
				// carry its ID.
				InventoryLog invLogOut = createInventoryLog4Reconcile(receiptRecord, receiptItemRecord, partRecord, tracking, qtyInPartUOM, cachedLookup);
				invLogOut.save();

				//remove TO cost from avg cost
				Money totalCost = remove(partID, qtyInPartUOM, invLogOut);
				//so, create inventory log for landing, type landing 71
				InventoryLog invLogIn = new InventoryLog(eveModule, invLogOut.copy(), tracking);
				invLogIn.setChangeQty(qtyInPartUOM);
				if (partRecord.isSerializedFlag() && tracking != null) {
					invLogIn.setSerialNum(tracking.getSerialList());
				}

				invLogIn.save();

				totalCost = totalCost.add(changeTotalCost);
				//add cost
				add(partID, qtyInPartUOM, totalCost, invLogIn);

				// Returning false stops reconcile from also adjusting the average, since add
				// already brought in the new cost.
				return false;
			}

			// Non-inventory parts reach here only from PO receipts that are not outsourced
			// inventory.
			if (receiptItemRecord.getPartTypeID() != PartTypeConst.INVENTORY.getId())
				return false; // only update cost layers for inventory parts

			// Only a layer still ENTERED or FULFILLED is re-costed. A voided receipt layer is not
			// found and is left alone.
			CostLayerRecord costLayerRecord = costLayerManager.findByTableAndRecordID(ReceiptItemRecord.RECORD_TYPE,
				receiptItemRecord.getID(),
				new Object[]
					{
						Integer.valueOf(CostLayerStatusConst.ENTERED.getId()),
						Integer.valueOf(CostLayerStatusConst.FULFILLED.getId())
					});

			if (costLayerRecord != null) {
				// The original total takes the whole change. An untouched layer (orgQty equals
				// qty) copies it. A partly used layer is repriced pro rata, for example 10 @ 40.00
				// + 5.00 = 45.00, then 4.50 × 4 remaining = 18.00. A used-up layer keeps its
				// total.
				costLayerRecord.setOrgTotalCost(costLayerRecord.getOrgTotalCost().add(changeTotalCost));

				if (costLayerRecord.getQty().greaterThan(0)) {
					if (costLayerRecord.getOrgQty().equals(costLayerRecord.getQty())) {
						costLayerRecord.setTotalCost(costLayerRecord.getOrgTotalCost());
					} else {
						Money unitCost = costLayerRecord.getOrgTotalCost().divide(costLayerRecord.getOrgQty().doubleValue());
						costLayerRecord.setTotalCost(unitCost.multiply(costLayerRecord.getQty()));
					}
				}

				eveModule.save(costLayerRecord);

			}
		} catch (Exception e) {
			String msg = "Unable to add costing information: " + e.getMessage();
			log.fatal(msg);
			throw new IllegalArgumentException(msg, e);
		}
		// True means the caller should also rebuild the part's average cost.
		return true;
	}

	/**
	 * Posts the TO receipt's billed cost and tells the caller whether landed cost remains to push
	 * through the layers. When both landed and billed totals are zero, nothing is posted and false
	 * is returned.
	 */
	private boolean createPostForTO(ReceiptRecord receiptRecord, ReceiptItemRecord receiptItemRecord, PartRecord partRecord) throws SQLException {
		if (receiptItemRecord.getLandedTotalCost().isZero() && receiptItemRecord.getBilledTotalCost().isZero())
			return false;

		Date postDate;

		if (receiptItemRecord.getDateReceived() == null) //not received yet, post on the reconcile date
			postDate = receiptItemRecord.getDateReconciled();
		else
			postDate = receiptItemRecord.getDateReceived();

		// Reuses an unposted post item for this receipt item when one exists. doCommonStuff
		// receives whatever the lookup returned.
		PostXOItemRecord postXOItemRecord = postXOItemManager.findByRecordIDUnposted(receiptItemRecord.getID());
		postXOItemRecord = postXOManager.doCommonStuff(postXOItemRecord, receiptItemRecord.getOrderItemID(), receiptItemRecord.getID(), receiptItemRecord.getQty(), receiptItemRecord.getBilledTotalCost(), this.eveModule.getTransactionManager());
		postXOManager.addItem(postXOItemRecord, receiptRecord.getOrderID(), postDate, this.eveModule.getTransactionManager());

		// True only for inventory parts with a non-zero landed cost.
		return (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId() && !receiptItemRecord.getLandedTotalCost().isZero());
	}

	/**
	 * Builds an unsaved type 71 log with a negative quantity, the part, and the receipt item as
	 * its table and record. The location comes from the receipt item's tag. TO receipts without a
	 * tag take it from the TO's location group. PO receipts without a tag get no location.
	 */
	private InventoryLog createInventoryLog4Reconcile(ReceiptRecord receiptRecord, ReceiptItemRecord receiptItemRecord,
													  PartRecord partRecord, Tracking tracking, Quantity qtyInPartUOM, CachedLookup cachedLookup) throws SQLException {
		TagRecord tagRecord = tagManager.findByID(receiptItemRecord.getTagID());
		InventoryLog invLog;

		// The log text names the PO item or the TO item, depending on the receipt's order type.
		if (receiptRecord.getOrderTypeID() == 10) {//if receipt is PO receipt
			POItemRecord poItemRecord = cachedLookup.getPOItem(receiptItemRecord.getOrderItemID());
			invLog = new InventoryLog(eveModule, 71, "Reconciled: PO Item " + poItemRecord.getID(), eveModule.getUserID());
		} else {
			XOItemRecord toItemRecord = cachedLookup.getXOItem(receiptItemRecord.getOrderItemID());
			invLog = new InventoryLog(eveModule, 71, "Reconciled: TO Item " + toItemRecord.getID(), eveModule.getUserID());
		}

		invLog.setChangeQty(qtyInPartUOM.negate());

		if (partRecord.isSerializedFlag() && tracking != null) {
			invLog.setSerialNum(tracking.getSerialList());
		}

		// With a real tag, the begin and end tag and location are the same, and on-hand is
		// measured for that location's group.
		if (tagRecord != null && tagRecord.getID() > 0) {

			invLog.setBegTagNum(tagRecord.getNum());
			invLog.setEndTagNum(tagRecord.getNum());

			invLog.setBegLocationID(tagRecord.getLocationID());
			invLog.setEndLocationID(tagRecord.getLocationID());

			LocationRecord locationRecord = cachedLookup.getLocation(tagRecord.getLocationID());
			invLog.setQtyOnHand(inventoryModule.getQtyOnHand(receiptItemRecord.getPartID(), new Object[]{Integer.valueOf(locationRecord.getLocationGroupID())}));
			invLog.setLocationGroupID(locationRecord.getLocationGroupID());

		} else if (receiptRecord.getOrderTypeID() == 40) {	//if receipt is TO receipt without tag
			XOItemRecord toItemRecord = xoItemManager.findByID(receiptItemRecord.getOrderItemID());
			XORecord toRecord = xoManager.findByID(toItemRecord.getXOID());
			int locGroupID;
			// XO items of type 10 take the ship-to group, and every other type takes the from
			// group.
			if (toItemRecord.getTypeID() == 10)
				locGroupID = toRecord.getShipToLGID();
			else
				locGroupID = toRecord.getFromLGID();

			// prefer the default location of type 30 in the group
			LocationRecord locationRecord = null;
			// Takes the first location, then replaces it with each default-flagged one, so the
			// result is the last default in the list, or the first location when none is default.
			for (LocationRecord locRec : locationManager.findAllByType(30, locGroupID)) {
				if (locationRecord != null && !locRec.isDefaultFlag())
					continue;
				locationRecord = locRec;
			}

			// Falls back to any location in the group. iterator().next() needs the group to have
			// at least one location.
			if (locationRecord == null) {
				Collection<LocationRecord> locations = locationManager.findAllByGroupID(locGroupID);
				locationRecord = (LocationRecord) locations.iterator().next();
			}

			invLog.setBegLocationID(locationRecord.getID());
			invLog.setEndLocationID(locationRecord.getID());

			invLog.setQtyOnHand(inventoryModule.getQtyOnHand(receiptItemRecord.getPartID(), new Object[]{Integer.valueOf(locationRecord.getLocationGroupID())}));
			invLog.setLocationGroupID(locationRecord.getLocationGroupID());
		}

		// Points the log at the receipt item whatever branch set the location.
		invLog.setPartID(receiptItemRecord.getPartID());
		invLog.setTableInfo(ReceiptItemRecord.RECORD_TYPE, receiptItemRecord.getID());

		return invLog;
	}

	/**
	 * Rebuilds the part's total cost after a receipt cost change. It loads the logs of the listed
	 * types since the receipt, rewinds to the values at the receipt, swaps the old landed cost for
	 * the new one, then replays the logs forward while re-costing what they consumed. The final
	 * total is saved on the part cost record.
	 */
	private void reconcileUpdateAvgCost(ReceiptItemRecord receiptItemRecord, Money changeTotalCost, CachedLookup cachedLookup) {
		try {
			int partID = receiptItemRecord.getPartID();

			PartCostRecord partCostRecord = partCostManager.findByPartID(partID);

			// These types match the cases handled by both switches below. A type missing here is
			// never seen, and one handled by neither switch would make the rewind throw.
			List<InventoryLogRecord> inventoryLogRecords = inventoryLogManager.findAllSinceRecord(partID, ReceiptItemRecord.RECORD_TYPE, receiptItemRecord.getID(),
				new int[]
					{
						15,
						50,
						10,
						20,
						65,
						64,
						67
					});

			PartCostRecord valuesAtTimeOfReceipt = getValuesAtTimeOfReceipt(partID, inventoryLogRecords, cachedLookup);
			Money totalCostAtTimeOfReceipt = valuesAtTimeOfReceipt.getTotalCost();
			//unland at time of receive then add the new cost

			//unland,
			totalCostAtTimeOfReceipt = totalCostAtTimeOfReceipt.subtract(receiptItemRecord.getLandedTotalCost());
			//reland with new cost
			totalCostAtTimeOfReceipt = totalCostAtTimeOfReceipt.add(receiptItemRecord.getLandedTotalCost().add(changeTotalCost));

			Money newTotalCost = getReconciledTotalCost(receiptItemRecord, changeTotalCost, totalCostAtTimeOfReceipt,
				valuesAtTimeOfReceipt.getQty(), inventoryLogRecords, cachedLookup);

			partCostRecord.setTotalCost(newTotalCost);
			// With nothing on hand, the total cannot carry the change into an average, so the
			// whole change is added to the stored average cost, for example 4.00 + 5.00 = 9.00.
			if (partCostRecord.getQty().isZero()) {
				partCostRecord.setAvgCost(partCostRecord.getAvgCost().add(changeTotalCost));
			}

			eveModule.save(partCostRecord);
		} catch (SQLException e) {
			String msg = "Unable to add costing information: " + e.getMessage();
			log.fatal(msg);
			throw new IllegalArgumentException(msg, e);
		}
	}

	/**
	 * Rewinds the current total and on-hand quantity to just before the logged events, walking the
	 * logs from last to first. Each log's cost is subtracted and its quantity change undone. The
	 * result is an unsaved PartCostRecord used only to carry the two values.
	 */
	private PartCostRecord getValuesAtTimeOfReceipt(int partID, List<InventoryLogRecord> inventoryLogRecords, CachedLookup cachedLookup) throws SQLException {

		PartCostRecord valuesAtTimeOfReceipt = new PartCostRecord();

		PartCostRecord partCostRecord = partCostManager.findByPartID(partID);

		Money curTotalCost = partCostRecord.getTotalCost();

		InventoryModule inventoryModule = (InventoryModule) eveModule.getInstance(InventoryModule.class);
		// A null filter asks for on-hand across all location groups. The equality assert runs only
		// when assertions are enabled.
		Quantity curQtyOnHand = inventoryModule.getQtyOnHand(partID, null);

		assert curQtyOnHand.equals(partCostRecord.getQty()) : "Current Quantity doesn't match partCostRecord";

		// walk the logs backwards to undo each event since the receipt
		for (int i = inventoryLogRecords.size() - 1; i >= 0; i--) {
			InventoryLogRecord inventoryLogRecord = inventoryLogRecords.get(i);

			Money logTotalCost;
			Quantity logChangeQty;

			// Sign rule: logTotalCost is the value the event added to stock, so subtracting it
			// undoes the event, and logChangeQty is the quantity to add back.
			switch (inventoryLogRecord.getTypeID()) {
				case 10:
				case 15:
					// A log whose receipt item cannot be found changes nothing.
					ReceiptItemRecord ilReceiptItemRecord = cachedLookup.getReceiptItem(inventoryLogRecord.getRecordID());
					if (ilReceiptItemRecord == null) {
						logTotalCost = Money.moneyZero;
						logChangeQty = Quantity.quantityZero;
						break;
					}
					// Type 10 undoes the landed cost and the received quantity. Type 15 undoes
					// them with the opposite signs.
					logTotalCost = ilReceiptItemRecord.getLandedTotalCost();
					if (inventoryLogRecord.getTypeID() == 15)
						logTotalCost = logTotalCost.negate();
					logChangeQty = ilReceiptItemRecord.getQty();
					if (inventoryLogRecord.getTypeID() == 10)
						logChangeQty = logChangeQty.negate();
					break;
				// Outgoing stock had removed its cost, so the negated ship, receipt or SO cost is
				// subtracted, putting value and quantity back.
				case 20:
					if (inventoryLogRecord.getTableID() == ShipItemRecord.RECORD_TYPE) {
						ShipItemRecord shipItemRecord = cachedLookup.getShipItem(inventoryLogRecord.getRecordID());
						logTotalCost = shipItemRecord.getTotalCost().negate();
						logChangeQty = shipItemRecord.getQtyShipped();
					} else if (inventoryLogRecord.getTableID() == ReceiptItemRecord.RECORD_TYPE) {
						ReceiptItemRecord receiptItemRecord = cachedLookup.getReceiptItem(inventoryLogRecord.getRecordID());
						logTotalCost = receiptItemRecord.getLandedTotalCost().negate();
						logChangeQty = receiptItemRecord.getQty();
					} else {
						SOItemRecord soItemRecord = cachedLookup.getSOItem(inventoryLogRecord.getRecordID());
						logTotalCost = soItemRecord.getTotalCost().negate();
						logChangeQty = soItemRecord.getQtyFulfilled();
					}
					break;
				// The WO item's unit cost is its cost over the quantity used in part UOM. For
				// example, 30.00 / 6 = 5.00, and a log change of −2 gives logChangeQty 2 and
				// logTotalCost −10.00.
				case 50:
					WOItemRecord woItemRecord = cachedLookup.getWOItem(inventoryLogRecord.getRecordID());
					logChangeQty = inventoryLogRecord.getChangeQty().negate();
					Quantity woItemQtyUsedInPartUOM = Util.convertQtyToPartUOM(eveModule.getDBManager(), woItemRecord.getQtyUsed(), woItemRecord.getUomID(), partID);
					Money unitCost = woItemRecord.getCost().divide(woItemQtyUsedInPartUOM.doubleValue());
					logTotalCost = unitCost.multiply(logChangeQty);
					logTotalCost = logTotalCost.negate();
					break;
				// Prices the adjustment at the current stored average. For example, a change of +3
				// at 4.00 removes 12.00 and 3 units on the way back.
				case 64:
				case 65:
				case 67:
					Money curAvgCost = partCostRecord.getAverageCost();
					logChangeQty = inventoryLogRecord.getChangeQty();
					logTotalCost = curAvgCost.multiply(logChangeQty);
					logChangeQty = logChangeQty.negate();
					break;
				default:
					// Any other type aborts, which the caller wraps as a costing failure.
					throw new IllegalArgumentException("Unknown event.");
			}

			curTotalCost = curTotalCost.subtract(logTotalCost);
			curQtyOnHand = curQtyOnHand.add(logChangeQty);
		}

		valuesAtTimeOfReceipt.setTotalCost(curTotalCost);
		valuesAtTimeOfReceipt.setQty(curQtyOnHand);

		return valuesAtTimeOfReceipt;
	}

	/**
	 * Replays the logs from first to last starting from the rewound totals. Consumers are
	 * re-costed at the running average under AVG, or from their linked layers under FIFO and LIFO,
	 * and each changed record is saved. Every handled case adds logTotalCost to the running total
	 * and subtracts logChangeQty from the running quantity.
	 */
	private Money getReconciledTotalCost(ReceiptItemRecord receiptItemRecord, Money changeTotalCost, Money curTotalCost,
										 Quantity curQtyOnHand, List<InventoryLogRecord> inventoryLogRecords, CachedLookup cachedLookup) throws SQLException {

		Money logTotalCost = Money.moneyZero;

		CostingMethodConst costingMethod = getCostingMethod();
		// Holds WO items whose old cost has already been stripped from the finished good, the work
		// order and the layer, so a WO item with several logs loses its old cost only once.
		// Membership depends on WOItemRecord's equals and hashCode.
		HashSet<WOItemRecord> woItemSet = new HashSet<WOItemRecord>();

		for (InventoryLogRecord inventoryLogRecord : inventoryLogRecords) {
			Quantity logChangeQty;

			switch (inventoryLogRecord.getTypeID()) {
				// Same as in the rewind but applied forward. Type 10 adds the landed cost and its
				// quantity.
				case 10:
				case 15:
					ReceiptItemRecord ilReceiptItemRecord = cachedLookup.getReceiptItem(inventoryLogRecord.getRecordID());
					if (ilReceiptItemRecord == null) {
						logTotalCost = Money.moneyZero;
						logChangeQty = Quantity.quantityZero;
						break;
					}
					logTotalCost = ilReceiptItemRecord.getLandedTotalCost();
					if (inventoryLogRecord.getTypeID() == 15)
						logTotalCost = logTotalCost.negate();
					logChangeQty = ilReceiptItemRecord.getQty();
					if (inventoryLogRecord.getTypeID() == 10)
						logChangeQty = logChangeQty.negate();
					break;
				case 20:
					if (inventoryLogRecord.getTableID() == ShipItemRecord.RECORD_TYPE)
					{
						ShipItemRecord shipItemRecord = cachedLookup.getShipItem(inventoryLogRecord.getRecordID());
						logChangeQty = shipItemRecord.getQtyShipped();
						// The shipment is repriced at the running average. For example, 105.00
						// over 10 gives 10.50, and 4 shipped gives 42.00 against an old 40.00, a
						// diff of 2.00. The diff goes to the SO item and SO for order type 20, or
						// to the PO item for order type 10.
						if (costingMethod == CostingMethodConst.CM_AVG) {
							Money newShipTotalCost = curTotalCost;
							Money newUnitCost;
							if (curQtyOnHand.isZero()) {
								newUnitCost = Money.moneyZero;
							} else {
								newUnitCost = newShipTotalCost.divide(curQtyOnHand.doubleValue());
							}
							newShipTotalCost = newUnitCost.multiply(shipItemRecord.getQtyShipped());
							Money diff = newShipTotalCost.subtract(shipItemRecord.getTotalCost());
							shipItemRecord.setTotalCost(newShipTotalCost);
							eveModule.save(shipItemRecord);
							if (shipItemRecord.getOrderTypeID() == 20) {
								updateSOItemCost(shipItemRecord.getOrderItemID(), diff, cachedLookup);
							} else if (shipItemRecord.getOrderTypeID() == 10) //update the PO item
							{
								POItemRecord poItemRec = cachedLookup.getPOItem(shipItemRecord.getOrderItemID());
								poItemRec.setTotalCost(poItemRec.getTotalCost().add(diff));
								eveModule.save(poItemRec);
							}
						} else if ((costingMethod == CostingMethodConst.CM_FIFO || costingMethod == CostingMethodConst.CM_LIFO)) {
							// Removal links hold negative quantities, so each is negated and
							// priced at its layer's current unit cost, which may already include
							// this reconcile's change.
							List<InventoryLogToCostLayerRecord> inventoryLogToCostLayerRecords = inventoryLogToCostLayerManager.findAllByInventoryLogID(inventoryLogRecord.getID());
							Money newShipTotalCost = Money.moneyZero;
							for (InventoryLogToCostLayerRecord inventoryLogToCostLayerRecord : inventoryLogToCostLayerRecords) {
								CostLayerRecord costLayerRecord = costLayerManager.findByID(inventoryLogToCostLayerRecord.getCostLayerID());
								Money costLayerTotalCost = costLayerRecord.getUnitCost().multiply(inventoryLogToCostLayerRecord.getQty().negate());
								newShipTotalCost = newShipTotalCost.add(costLayerTotalCost);
							}
							Money diff = newShipTotalCost.subtract(shipItemRecord.getTotalCost());
							shipItemRecord.setTotalCost(newShipTotalCost);
							eveModule.save(shipItemRecord);
							if (shipItemRecord.getOrderTypeID() == 10) {
								POItemRecord poItemRec = cachedLookup.getPOItem(shipItemRecord.getOrderItemID());
								poItemRec.setTotalCost(poItemRec.getTotalCost().add(diff));
								eveModule.save(poItemRec);
							} else if (shipItemRecord.getOrderTypeID() == 20) {
								updateSOItemCost(shipItemRecord.getOrderItemID(), diff, cachedLookup);
							}
						}
						// The repriced ship total is negated because shipping lowers the stock
						// value.
						logTotalCost = shipItemRecord.getTotalCost().negate();
					} else if (inventoryLogRecord.getTableID() == ReceiptItemRecord.RECORD_TYPE) {
						// the PO item of the receipt is linked to its sales order item
						ReceiptItemRecord receiptItemRecord1 = cachedLookup.getReceiptItem(inventoryLogRecord.getRecordID());
						ObjectToObjectManager objectToObjectManager = ObjectToObjectManager.getInstance(eveModule.getDBManager());
						// The assert expecting one link runs only when assertions are enabled. The
						// first match is used in any case.
						ArrayList<ObjectToObjectRecord> o2oList = objectToObjectManager.findByRecord2AndType(POItemRecord.RECORD_TYPE, receiptItemRecord1.getOrderItemID(), 10);
						assert o2oList.size() == 1 : "Expected to have only one objectToObject record found.";
						SOItemRecord soItemRecord = cachedLookup.getSOItem(o2oList.get(0).getRecordID1());
						logChangeQty = receiptItemRecord1.getQty();
						// This repricing only changes the linked SO item and SO. The receipt item
						// itself is not rewritten.
						if (costingMethod == CostingMethodConst.CM_AVG) {
							Money newShipTotalCost = curTotalCost;
							Money newUnitCost;
							if (curQtyOnHand.isZero()) {
								newUnitCost = Money.moneyZero;
							} else {
								newUnitCost = newShipTotalCost.divide(curQtyOnHand.doubleValue());
							}
							newShipTotalCost = newUnitCost.multiply(receiptItemRecord1.getQty());
							Money diff = newShipTotalCost.subtract(receiptItemRecord1.getLandedTotalCost());
							updateSOItemCost(soItemRecord.getID(), diff, cachedLookup);
						} else if (costingMethod == CostingMethodConst.CM_FIFO || costingMethod == CostingMethodConst.CM_LIFO) {
							List<InventoryLogToCostLayerRecord> inventoryLogToCostLayerRecords = inventoryLogToCostLayerManager.findAllByInventoryLogID(inventoryLogRecord.getID());
							Money newShipTotalCost = Money.moneyZero;
							for (InventoryLogToCostLayerRecord inventoryLogToCostLayerRecord : inventoryLogToCostLayerRecords) {
								CostLayerRecord costLayerRecord = costLayerManager.findByID(inventoryLogToCostLayerRecord.getCostLayerID());
								Money costLayerTotalCost = costLayerRecord.getUnitCost().multiply(inventoryLogToCostLayerRecord.getQty().negate());
								newShipTotalCost = newShipTotalCost.add(costLayerTotalCost);
							}
							Money diff = newShipTotalCost.subtract(receiptItemRecord1.getLandedTotalCost());
							updateSOItemCost(soItemRecord.getID(), diff, cachedLookup);
						}
						// The receipt being reconciled leaves stock at its new landed cost. Any
						// other receipt leaves at its stored landed cost.
						if (receiptItemRecord1.getID() == receiptItemRecord.getID()) {
							logTotalCost = receiptItemRecord1.getLandedTotalCost().add(changeTotalCost).negate();
						} else {
							logTotalCost = receiptItemRecord1.getLandedTotalCost().negate();
						}

					} else {
						SOItemRecord soItemRecord = cachedLookup.getSOItem(inventoryLogRecord.getRecordID());
						logChangeQty = soItemRecord.getQtyFulfilled();
						// Standard costing leaves the SO item's cost as it was.
						if (costingMethod == CostingMethodConst.CM_AVG) {
							Money newSOTotalCost = curTotalCost;
							Money newUnitCost;
							if (curQtyOnHand.isZero()) {
								newUnitCost = Money.moneyZero;
							} else {
								newUnitCost = newSOTotalCost.divide(curQtyOnHand.doubleValue());
							}
							newSOTotalCost = newUnitCost.multiply(soItemRecord.getQtyFulfilled());
							Money diff = newSOTotalCost.subtract(soItemRecord.getTotalCost());

							updateSOItemCost(soItemRecord.getID(), diff, cachedLookup);
						} else if ((costingMethod == CostingMethodConst.CM_FIFO || costingMethod == CostingMethodConst.CM_LIFO)) {
							List<InventoryLogToCostLayerRecord> inventoryLogToCostLayerRecords = inventoryLogToCostLayerManager.findAllByInventoryLogID(inventoryLogRecord.getID());
							Money newSOTotalCost = Money.moneyZero;
							for (InventoryLogToCostLayerRecord inventoryLogToCostLayerRecord : inventoryLogToCostLayerRecords) {
								CostLayerRecord costLayerRecord = costLayerManager.findByID(inventoryLogToCostLayerRecord.getCostLayerID());
								Money costLayerTotalCost = costLayerRecord.getUnitCost().multiply(inventoryLogToCostLayerRecord.getQty().negate());
								newSOTotalCost = newSOTotalCost.add(costLayerTotalCost);
							}
							Money diff = newSOTotalCost.subtract(soItemRecord.getTotalCost());
							updateSOItemCost(soItemRecord.getID(), diff, cachedLookup);
						} else if (costingMethod == CostingMethodConst.CM_STANDARD) {
						}
						logTotalCost = soItemRecord.getTotalCost().negate();
					}
					break;
				case 50:
					/*
					 * re-cost the consumed WO item and move the difference onto the
					 * work order's single finished good and its cost layer
					 */
					WOItemRecord woItemRecord = cachedLookup.getWOItem(inventoryLogRecord.getRecordID());
					logChangeQty = inventoryLogRecord.getChangeQty().negate();

					// Refuses when any finished good of the work order was consumed or shipped
					// since the receipt. That IllegalStateException passes through
					// reconcileUpdateAvgCost unwrapped.
					if (!isReconcilable(receiptItemRecord, woItemRecord))
						throw new IllegalStateException(ERROR_UNABLE_TO_RECONCILE);

					WORecord woRecord = cachedLookup.getWO(woItemRecord.getWoID());

					if (costingMethod == CostingMethodConst.CM_AVG) {
						Money newWOItemTotalCost = curTotalCost;
						Money newUnitCost;

						if (curQtyOnHand.isZero())
							newUnitCost = Money.moneyZero;
						else
							newUnitCost = newWOItemTotalCost.divide(curQtyOnHand.doubleValue());

						// Requires exactly one finished good. The SQLException for zero or several
						// is wrapped by reconcileUpdateAvgCost.
						ArrayList<WOItemRecord> woFGItems = woItemManager.findAllFGByWOID(woItemRecord.getWoID());

						if (woFGItems == null || woFGItems.isEmpty()) {
							throw new SQLException("Unable to find finished goods");
						} else if (woFGItems.size() > 1) {
							throw new SQLException("You can only reconcile WO items consumed on work orders with only one finished good");
						} else {
							for (WOItemRecord woFGItem : woFGItems) {
								CostLayerRecord costLayerRecord = costLayerManager.findByTableAndRecordID(WOItemRecord.RECORD_TYPE,
									woFGItem.getID(),
									new Object[]
										{
											Integer.valueOf(CostLayerStatusConst.ENTERED.getId()),
											Integer.valueOf(CostLayerStatusConst.FULFILLED.getId())
										});

								// On a WO item's first visit, its old cost is taken off the
								// finished good, the work order and the layer's original total,
								// then its cost is zeroed. For example, old 10.00 and new 12.00
								// take a finished good of 50.00 to 40.00 and then to 52.00.
								if (!woItemSet.contains(woItemRecord)) {
									woItemSet.add(woItemRecord);
									woFGItem.setCost(woFGItem.getCost().subtract(woItemRecord.getCost()));
									woRecord.setCost(woRecord.getCost().subtract(woItemRecord.getCost()));
									costLayerRecord.setOrgTotalCost(costLayerRecord.getOrgTotalCost().subtract(woItemRecord.getCost()));
									woItemRecord.setCost(Money.moneyZero);
								}
								// The new cost is the running average times the quantity consumed,
								// the log change being negative for consumption.
								newWOItemTotalCost = newUnitCost.multiply(inventoryLogRecord.getChangeQty().negate());

								woItemRecord.setCost(woItemRecord.getCost().add(newWOItemTotalCost));
								eveModule.save(woItemRecord);

								woFGItem.setCost(woFGItem.getCost().add(newWOItemTotalCost));

								woRecord.setCost(woRecord.getCost().add(newWOItemTotalCost));

								eveModule.save(woFGItem);
								eveModule.save(woRecord);

								costLayerRecord.setOrgTotalCost(costLayerRecord.getOrgTotalCost().add(newWOItemTotalCost));

								// The finished good's open layer is repriced as in
								// reconcileUpdateCostLayer, and the change is added to that part's
								// cost record. For example, org 52.00 for 4 with 2 left gives
								// 26.00, and an old 25.00 means +1.00.
								if (costLayerRecord.getQty().greaterThan(0)) {
									Money totalDiff = costLayerRecord.getTotalCost();
									if (costLayerRecord.getOrgQty().equals(costLayerRecord.getQty())) {
										costLayerRecord.setTotalCost(costLayerRecord.getOrgTotalCost());
									} else {
										Money unitCost = costLayerRecord.getOrgTotalCost().divide(costLayerRecord.getOrgQty().doubleValue());
										costLayerRecord.setTotalCost(unitCost.multiply(costLayerRecord.getQty()));
									}
									totalDiff = costLayerRecord.getTotalCost().subtract(totalDiff);
									PartCostRecord partCostRecord = partCostManager.findByPartID(costLayerRecord.getPartID());
									partCostRecord.setTotalCost(partCostRecord.getTotalCost().add(totalDiff));
									eveModule.save(partCostRecord);
								}

								eveModule.save(costLayerRecord);

								logTotalCost = newWOItemTotalCost;

								// When a post exists for the finished good's WO item, its PostWO
								// record gets status 70 and is saved.
								PostWOItemRecord postWoItem = (PostWOItemRecord) postWOItemManager.findRecord("WOItemID", woFGItem.getID());
								if (postWoItem != null && postWoItem.getID() > 0) {
									PostWORecord postWO = postWOManager.findByID(postWoItem.getPostWOID());
									postWO.setStatusID(70);
									eveModule.save(postWO);
								}
							}
						}

					} else if ((costingMethod == CostingMethodConst.CM_FIFO || costingMethod == CostingMethodConst.CM_LIFO)) {
						// Sums the consumed layers. Only the work order's cost and the layer
						// stored under the work order record are adjusted, and no part cost record
						// is touched here.
						List<InventoryLogToCostLayerRecord> inventoryLogToCostLayerRecords = inventoryLogToCostLayerManager.findAllByInventoryLogID(inventoryLogRecord.getID());
						Money newWOItemTotalCost = Money.moneyZero;

						for (InventoryLogToCostLayerRecord inventoryLogToCostLayerRecord : inventoryLogToCostLayerRecords) {
							CostLayerRecord costLayerRecord = costLayerManager.findByID(inventoryLogToCostLayerRecord.getCostLayerID());
							Money costLayerTotalCost = costLayerRecord.getUnitCost().multiply(inventoryLogToCostLayerRecord.getQty().negate());
							newWOItemTotalCost = newWOItemTotalCost.add(costLayerTotalCost);
						}

						CostLayerRecord costLayerRecord = costLayerManager.findByTableAndRecordID(WORecord.RECORD_TYPE,
							woRecord.getID(),
							new Object[]
								{
									Integer.valueOf(CostLayerStatusConst.ENTERED.getId()),
									Integer.valueOf(CostLayerStatusConst.FULFILLED.getId())
								});

						if (!woItemSet.contains(woItemRecord)) {
							woItemSet.add(woItemRecord);
							woRecord.setCost(woRecord.getCost().subtract(woItemRecord.getCost()));
							costLayerRecord.setOrgTotalCost(costLayerRecord.getOrgTotalCost().subtract(woItemRecord.getCost()));
							woItemRecord.setCost(Money.moneyZero);
						}

						woItemRecord.setCost(woItemRecord.getCost().add(newWOItemTotalCost));
						eveModule.save(woItemRecord);
						woRecord.setCost(woRecord.getCost().add(newWOItemTotalCost));
						eveModule.save(woRecord);

						costLayerRecord.setOrgTotalCost(costLayerRecord.getOrgTotalCost().add(newWOItemTotalCost));

						if (costLayerRecord.getQty().greaterThan(0)) {
							if (costLayerRecord.getOrgQty().equals(costLayerRecord.getQty())) {
								costLayerRecord.setTotalCost(costLayerRecord.getOrgTotalCost());
							} else {
								Money unitCost = costLayerRecord.getOrgTotalCost().divide(costLayerRecord.getOrgQty().doubleValue());
								costLayerRecord.setTotalCost(unitCost.multiply(costLayerRecord.getQty()));
							}
						}
						eveModule.save(costLayerRecord);
						logTotalCost = newWOItemTotalCost;
					} else if (costingMethod == CostingMethodConst.CM_STANDARD) {
						// Under standard costing the WO item's cost is used as it stands, so
						// nothing is rewritten.
						logTotalCost = woItemRecord.getCost();
					} else {
						throw new IllegalArgumentException("Unknown costing method.");
					}
					// Consumption lowers the stock value, so the cost is negated before it is
					// added to the running total.
					logTotalCost = logTotalCost.negate();

					break;
				case 64:
				case 65:
				case 67:
					// The adjustment is priced at the replay's running average, while the rewind
					// used the stored average.
					Money curAvgCost = Money.moneyZero;
					if (!curQtyOnHand.isZero()) {
						curAvgCost = curTotalCost.divide(curQtyOnHand.doubleValue());
					}
					logChangeQty = inventoryLogRecord.getChangeQty();
					logTotalCost = curAvgCost.multiply(logChangeQty);
					logChangeQty = logChangeQty.negate();
					// Type 64 logs also own a layer, whose original total becomes the new
					// adjustment value and whose current total is repriced from it.
					if (inventoryLogRecord.getTypeID() == 64) {
						CostLayerRecord costLayerRecord = costLayerManager.findByTableAndRecordID(InventoryLogRecord.RECORD_TYPE,
							inventoryLogRecord.getID(),
							new Object[]
								{
									Integer.valueOf(CostLayerStatusConst.ENTERED.getId()),
									Integer.valueOf(CostLayerStatusConst.FULFILLED.getId())
								});
						costLayerRecord.setOrgTotalCost(logTotalCost);

						if (costLayerRecord.getQty().greaterThan(0)) {
							if (costLayerRecord.getOrgQty().equals(costLayerRecord.getQty())) {
								costLayerRecord.setTotalCost(costLayerRecord.getOrgTotalCost());
							} else {
								Money unitCost = costLayerRecord.getOrgTotalCost().divide(costLayerRecord.getOrgQty().doubleValue());
								costLayerRecord.setTotalCost(unitCost.multiply(costLayerRecord.getQty()));
							}
						}

						eveModule.save(costLayerRecord);
					}
					// A positive record ID is used as a Post record ID, and that post's amount is
					// rewritten.
					if (inventoryLogRecord.getRecordID() > 0) {
						PostRecord postRecord = postManager.findByID(inventoryLogRecord.getRecordID());
						Money newAmount = logTotalCost;
						//keep the sign of the existing post amount
						if (newAmount.isPositive() ^ postRecord.getAmount().isPositive()
								&& !postRecord.getAmount().isZero()) {
							newAmount = newAmount.negate();
						}
						postRecord.setAmount(newAmount);
						// The post goes back to ENTERED after its amount changes.
						postRecord.setStatusID(PostStatusConst.ENTERED.getId());
						eveModule.save(postRecord);
					}
					break;
				default:
					// Unlisted types skip the running totals entirely.
					continue;
			}
			curTotalCost = curTotalCost.add(logTotalCost);
			curQtyOnHand = curQtyOnHand.subtract(logChangeQty);
		}

		// This replayed total becomes the part cost record's new total in reconcileUpdateAvgCost.
		return curTotalCost;
	}

	/**
	 * Adds the same difference to the SO item's total cost and to its sales order's cost, saving
	 * both.
	 */
	private void updateSOItemCost(int soItemID, Money diff, CachedLookup cachedLookup) throws SQLException {
		SOItemRecord soItemRecord = cachedLookup.getSOItem(soItemID);
		soItemRecord.setTotalCost(soItemRecord.getTotalCost().add(diff));
		eveModule.save(soItemRecord);
		SORecord soRecord = cachedLookup.getSO(soItemRecord.getSOID());
		soRecord.setCost(soRecord.getCost().add(diff));
		eveModule.save(soRecord);
	}

	/**
	 * For each finished good of the work order, two inventory log queries run from the receipt
	 * date to now. One looks for type 50 logs on WO items for that part, the other for type 20
	 * ship logs for that part. Any row makes the item unreconcilable. A work order with no
	 * finished goods passes.
	 */
	private boolean isReconcilable(ReceiptItemRecord receiptItemRecord, WOItemRecord woItemRecord) throws SQLException {
		ArrayList<WOItemRecord> woFGItems = woItemManager.findAllFGByWOID(woItemRecord.getWoID());

		for (WOItemRecord woFGItem : woFGItems) {
			// finished good consumed on another work order since the receipt
			SelectHelper sqlMultiLevel = new SelectHelper(eveModule.getDBManager(), "InventoryLog");
			sqlMultiLevel.addInnerJoin("WOItem", "ID", "InventoryLog.recordID");
			sqlMultiLevel.addAlias("InventoryLog.ID", "logID");
			sqlMultiLevel.andFilter("InventoryLog.tableID", Integer.valueOf(WOItemRecord.RECORD_TYPE));
			sqlMultiLevel.andFilter("WOItem.partID", Integer.valueOf(woFGItem.getPartID()));
			sqlMultiLevel.andFilter("InventoryLog.typeID", Integer.valueOf(50));
			sqlMultiLevel.dateRangeFilter("InventoryLog.eventDate", receiptItemRecord.getDateReceived(), Calendar.getInstance().getTime(), false);

			ResultSet rsMultiLevel = null;
			try {
				rsMultiLevel = sqlMultiLevel.runSelect();
				if (rsMultiLevel.next())
					return false;
			} finally {
				// Closing in finally releases the result set even when the method returns early on
				// a hit.
				DBUtil.closeResultSet(rsMultiLevel);
			}

			// finished good shipped since the receipt
			SelectHelper sqlSoldFG = new SelectHelper(eveModule.getDBManager(), "InventoryLog");
			sqlSoldFG.addAlias("InventoryLog.ID", "logID");
			sqlSoldFG.andFilter("InventoryLog.tableID", Integer.valueOf(ShipItemRecord.RECORD_TYPE));
			sqlSoldFG.andFilter("InventoryLog.typeID", Integer.valueOf(20));
			sqlSoldFG.andFilter("InventoryLog.partID", Integer.valueOf(woFGItem.getPartID()));
			sqlSoldFG.dateRangeFilter("InventoryLog.eventDate", receiptItemRecord.getDateReceived(), Calendar.getInstance().getTime(), false);

			ResultSet rsSoldFG = null;

			try {
				rsSoldFG = sqlSoldFG.runSelect();
				if (rsSoldFG.next())
					return false;
			} finally {
				DBUtil.closeResultSet(rsSoldFG);
			}
		}
		return true;
	}

	/**
	 * Cost the inventory by removing
	 * the correct cost based on costing method and the quantity removed.
	 * The cost will be based on three different pieces of data that will
	 * need to be saved: PartCost Record,list of CostLayerRecords, and
	 * list of InventoryLogToCostLayerRecords
	 *
	 * @param partID
	 * @param qty
	 * @param inventoryLog
	 * @return totalCost based on costing method.
	 */
	public Money remove(int partID, Quantity qty, InventoryLog inventoryLog) {
		// Loads the part and delegates. A failed lookup becomes IllegalArgumentException.
		try {
			PartRecord partRecord = partManager.findByID(partID);
			return remove(partRecord, qty, inventoryLog);
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Cost the inventory by removing
	 * the correct cost based on costing method and the quantity removed.
	 * The cost will be based on three different pieces of data that will
	 * need to be saved: PartCost Record,list of CostLayerRecords, and
	 * list of InventoryLogToCostLayerRecords
	 *
	 * @param partRecord
	 * @param qty
	 * @param inventoryLog
	 * @return totalCost based on costing method.
	 */
	public Money remove(PartRecord partRecord, Quantity qty, InventoryLog inventoryLog) {
		// Both the average record and the layers are drawn down on every call, whatever the
		// method, so the two views stay consistent. Only the returned cost depends on the costing
		// method.
		Money totalCost;

		PartCost partCost = createPartCost(partRecord, qty);

		Money avgTotalCost;
		Money ifoTotalCost;
		try {
			// PartCostRecord.remove reduces the record and returns the average cost of qty, and
			// the record is saved before any layer changes.
			avgTotalCost = partCost.getPartCostRecord().remove(qty);
			eveModule.save(partCost.getPartCostRecord());

			ifoTotalCost = removeFromCostLayers(partCost, inventoryLog);
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		switch (getCostingMethod()) {
			case CM_AVG:
				totalCost = avgTotalCost;
				break;
			case CM_STANDARD:
				// Standard cost times quantity, for example 3.00 × 4 = 12.00.
				totalCost = partCost.getStdCost().multiply(qty);
				break;
			case CM_LIFO:
			case CM_FIFO:
				totalCost = ifoTotalCost;
				break;
			default:
				String msg = "Unknown Costing Method.  CostingMethodID = " + getCostingMethod();
				log.error(msg);
				throw new IllegalArgumentException(msg);
		}

		return totalCost;
	}

	/**
	 * Update the Cost Layers and InventoryLogToCostLayer table
	 *
	 * @param partCost
	 * @param inventoryLog
	 * @return totalCost IFO (FIFO, LIFO) cost based on removal
	 * @throws SQLException throw by dbManager
	 */
	private Money removeFromCostLayers(PartCost partCost, InventoryLog inventoryLog) throws SQLException {
		// Draws each listed layer down by its used quantity, which relies on getUsedQuantities
		// being index-aligned with getCostLayerRecords. For example, layers 5 @ 2.00 and 5 @ 3.00
		// with used quantities 5 and 2 cost 10.00 + 6.00 = 16.00, leaving the second layer at 3
		// for 9.00.
		List<CostLayerRecord> costLayerRecords = partCost.getCostLayerRecords();
		List<Quantity> usedQuantities = partCost.getUsedQuantities();

		Money ifoTotalCost = Money.moneyZero;

		int i = 0;
		for (CostLayerRecord costLayerRecord : costLayerRecords) {
			Money layerCost = costLayerRecord.getUnitCost().multiply(usedQuantities.get(i).doubleValue());
			ifoTotalCost = ifoTotalCost.add(layerCost);

			Quantity remainingQty = costLayerRecord.getQty().subtract(usedQuantities.get(i));
			costLayerRecord.setQty(remainingQty);
			// A layer at or below zero is marked FULFILLED, but its total is forced to zero only
			// at exactly zero.
			if (remainingQty.isZero() || remainingQty.isNegative())
				costLayerRecord.setStatusID(CostLayerStatusConst.FULFILLED.getId());

			Money remainingTotalCost = costLayerRecord.getTotalCost().subtract(layerCost);

			if (remainingQty.isZero()) {
				remainingTotalCost = Money.moneyZero;
			}

			costLayerRecord.setTotalCost(remainingTotalCost);
			eveModule.save(costLayerRecord);

			InventoryLogToCostLayerRecord inventoryLogToCostLayerRecord = inventoryLogToCostLayerManager.getNewRecord();
			inventoryLogToCostLayerRecord.setInventoryLogID(inventoryLog.getID());
			// The negative link quantity is what the reconcile FIFO and LIFO branches negate back
			// to price consumption.
			inventoryLogToCostLayerRecord.setQty(usedQuantities.get(i).negate());
			inventoryLogToCostLayerRecord.setCostLayerID(costLayerRecord.getID());
			eveModule.save(inventoryLogToCostLayerRecord);

			i++;
		}
		return ifoTotalCost;
	}

	/**
	 * This is to reduce the ReceiptItem qty and corresponding cost when canceled the
	 * ReceiptItem.  The purpose is to reduce the layer amounts and qty and then move
	 * that layer cost into a new layer that can be used to relieve individual
	 * InventoryLog's cost.  This will also reduce the avg cost by cancelling the qty.
	 *
	 * @param partID
	 * @param qty
	 * @param totalCost
	 * @param tableID
	 * @param recordID
	 * @param inventoryLog
	 * @return totalCost based on Costing Method
	 */
	public Money cancel(int partID, Quantity qty, Money totalCost, int tableID, int recordID, InventoryLog inventoryLog) {
		// Loads the part and delegates. A failed lookup becomes IllegalArgumentException.
		try {
			PartRecord partRecord = partManager.findByID(partID);
			return cancel(partRecord, qty, totalCost, tableID, recordID, inventoryLog);
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Reverses a receipt item's cost. The assert requiring a receipt item table runs only when
	 * assertions are enabled. If the receipt item has its own layer, a link row with the log's
	 * quantity is written and the layer is voided. If not, qty is drawn from the layer held under
	 * the part cost record, moved into a new layer for the receipt item, and that layer is voided.
	 */
	public Money cancel(PartRecord partRecord, Quantity qty, Money totalCost, int tableID, int recordID, InventoryLog inventoryLog) {
		Money avgTotalCost;

		PartCost partCost = createPartCost(partRecord, qty);

		assert tableID == ReceiptItemRecord.RECORD_TYPE;

		try {
			CostLayerRecord costLayerRecord = costLayerManager.findByTableAndRecordID(tableID, recordID);

			if (costLayerRecord == null || costLayerRecord.getID() == 0) {
				costLayerRecord = costLayerManager.findByTableAndRecordID(PartCostRecord.RECORD_TYPE, partCost.getPartCostRecord().getID());
				assert (costLayerRecord != null);
				// The caller's totalCost is replaced by the part-level layer's price, for example
				// 2.50 × 4 = 10.00.
				totalCost = costLayerRecord.getUnitCost().multiply(qty);

				Money layerCost = costLayerRecord.getUnitCost().multiply(qty);

				Quantity remainingQty = costLayerRecord.getQty().subtract(qty);
				costLayerRecord.setQty(remainingQty);
				if (remainingQty.isZero() || remainingQty.isNegative())
					costLayerRecord.setStatusID(CostLayerStatusConst.FULFILLED.getId());

				Money remainingTotalCost = costLayerRecord.getTotalCost().subtract(layerCost);

				if (remainingQty.isZero()) {
					remainingTotalCost = Money.moneyZero;
				}

				costLayerRecord.setTotalCost(remainingTotalCost);
				eveModule.save(costLayerRecord);

				// The new layer is stamped with the receipt item's table and record, so later
				// lookups for that receipt item find it.
				costLayerRecord = costLayerManager.getNewRecord();
				costLayerRecord.setPartID(partRecord.getID());
				costLayerRecord.setOrgQty(qty);
				costLayerRecord.setOrgTotalCost(totalCost);
				costLayerRecord.setQty(qty);
				costLayerRecord.setTotalCost(totalCost);
				costLayerRecord.setTableID(tableID);
				costLayerRecord.setRecordID(recordID);
				costLayerRecord.setDateCreated(new Date());

				eveModule.save(costLayerRecord);
			} else {
				InventoryLogToCostLayerRecord inventoryLogToCostLayerRecord = inventoryLogToCostLayerManager.getNewRecord();
				inventoryLogToCostLayerRecord.setInventoryLogID(inventoryLog.getID());
				inventoryLogToCostLayerRecord.setQty(inventoryLog.getChangeQty());
				inventoryLogToCostLayerRecord.setCostLayerID(costLayerRecord.getID());
				eveModule.save(inventoryLogToCostLayerRecord);
			}

			// These asserts expect an untouched layer of exactly qty. They run only when
			// assertions are enabled.
			assert costLayerRecord.getOrgQty().equals(costLayerRecord.getQty());
			assert costLayerRecord.getOrgQty().equals(qty);

			// Fills a null totalCost from the layer's unit cost, so the part cost record's cancel
			// always receives a value.
			if (totalCost == null)
				totalCost = costLayerRecord.getUnitCost().multiply(qty);

			costLayerRecord.setStatusID(CostLayerStatusConst.VOID.getId());
			eveModule.save(costLayerRecord);

			// PartCostRecord.cancel takes the quantity and cost out of the average record,
			// returning the average total, and the record is saved.
			avgTotalCost = partCost.getPartCostRecord().cancel(qty, totalCost);

			eveModule.save(partCost.getPartCostRecord());
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		switch (getCostingMethod()) {
			case CM_AVG:
				totalCost = avgTotalCost;
				break;
			case CM_STANDARD:
				totalCost = partCost.getStdCost().multiply(qty);
				break;
			case CM_LIFO:
			case CM_FIFO:
				// FIFO and LIFO return totalCost as passed in or as derived from the layer above.
				break;
			default:
				String msg = "Unknown Costing Method.  CostingMethodID = " + getCostingMethod();
				log.error(msg);
				throw new IllegalArgumentException(msg);
		}
		return totalCost;
	}

	/**
	 * Loads the part; unlike most lookups here, the SQLException reaches the caller.
	 */
	public Money getPartCost(int partID, int uomID) throws SQLException {
		PartRecord partRecord = partManager.findByID(partID);
		return getPartCost(partRecord, uomID);
	}

	/**
	 * Current unit cost converted from the part's UOM to uomID with UOMModule.
	 */
	public Money getPartCost(PartRecord partRecord, int uomID) throws SQLException {
		Money currentValue = getCurCost(partRecord);
		currentValue = UOMModule.convertMoney(currentValue, partRecord.getUomID(), uomID);
		return currentValue;
	}

	/**
	 * A receipt item can be voided only if all of these hold. It has a layer. That layer is
	 * untouched. Since its receipt date, no log of types 65, 64, 67 or 70 points at a table other
	 * than receipt items. Its receipt's order type is not 20. Items not yet received skip the log
	 * check. Database errors give false.
	 */
	public boolean isVoidable(int receiptItemID) {
		try {
			CostLayerRecord costLayerRecord = costLayerManager.findByTableAndRecordID(ReceiptItemRecord.RECORD_TYPE, receiptItemID);
			if (costLayerRecord == null)
				return false;

			if (!costLayerRecord.getOrgQty().equals(costLayerRecord.getQty()))
				return false;

			ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(receiptItemID);
			if (receiptItemRecord.getDateReceived() != null) {
				int[] logTypes =
					{
						65,
						64,
						67,
						70
					};

				List<InventoryLogRecord> inventoryLogRecords = inventoryLogManager.findAllSinceDate(receiptItemRecord.getPartID(), receiptItemRecord.getDateReceived(), logTypes);
				for (InventoryLogRecord invLogRec : inventoryLogRecords) {
					if (invLogRec.getTableID() != ReceiptItemRecord.RECORD_TYPE)
						return false;
				}
			}

			ReceiptRecord receiptRecord = receiptManager.findByID(receiptItemRecord.getReceiptID());
			if (receiptRecord.getOrderTypeID() == 20)
				return false;

			return true;
		} catch (SQLException e) {
			log.fatal(e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads the "Acct Costing Method" system property on every call, so a change to it affects
	 * later calculations immediately. CostingMethodConst maps the string to a method.
	 */
	public static CostingMethodConst getCostingMethod() {
		String costingMethod = System.getProperty("Acct Costing Method");

		return CostingMethodConst.getCostingMethodConst(costingMethod);
	}

	/**
	 * Logs the old and new value at debug level only when the method actually changes.
	 */
	public void setCostingMethod(CostingMethodConst costingMethod) {
		if (this.costingMethod != costingMethod) {
			log.debug("Costing Method was: " + this.costingMethod);
			this.costingMethod = costingMethod;
			log.debug("Costing Method is: " + this.costingMethod);
		}
	}
}
