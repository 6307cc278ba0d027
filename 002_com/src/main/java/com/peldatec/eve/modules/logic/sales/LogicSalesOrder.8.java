package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.eve.modules.validators.ValidatorSalesOrder;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.salesOrder.SalesOrderRest;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.ReceiptItemStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicSalesOrder extends ImplController {

	@Autowired
	private LogicWorkOrder logicWorkOrder;

	@Autowired
	private LogicManufactureOrder logicManufactureOrder;

	@Autowired
	private LogicInventory logicInventory;

	@Autowired
	private LogicPick logicPick;

	@Autowired
	private LogicShipping logicShipping;

	@Autowired
	private LogicReceiving logicReceiving;

	@Autowired
	private LogicProduct logicProduct;

	@Autowired
	private ValidatorSalesOrder validatorSalesOrder;

	@FbTransactional
	public SO cancelSo(final SO so) throws FBException {
		SalesOrderFpo soFpo = so.getSoFpo();
		final SalesOrderFpo original = getSoRepository().findById(soFpo.getId());

		// Optimistic check: the caller's copy must still carry the stored status, otherwise a
		// cancel based on an outdated view is refused.
		if (original.getStatusId() != soFpo.getStatusId()) {
			throw new FBException("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}

		final Set<Integer> pickIdSet = new HashSet<>();
		final Set<Integer> voidedPickIdSet = new HashSet<>();

		final List<SalesOrderItemFpo> soItemFpoList = getSoItemRepository().findAllBySOId(soFpo.getId());
		
		for (SalesOrderItemFpo soItemFpo : soItemFpoList) {
			final int productId = soItemFpo.getProductId();
			// A fulfilled service item blocks cancelling the order; items with productId 0 or
			// below are never checked.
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
					// The set makes each pick void once, even when several of its items belong to
					// this order; the item itself is still deleted below on every pass.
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
							throw new FBException(e.getMessage(), e);
						}
					}
				}
				pickIdSet.add(pickItemFpo.getPickId());
				getPickItemRepository().delete(pickItemFpo);
			}

			// Receipts are found by order id, so every item pass sees the same receipts; after the
			// first pass deletes them, later passes find none.
			final List<ReceiptFpo> receiptFpoList = getReceiptRepository()
					                                        .findAllByOrderId(soItemFpo.getSoId(), OrderTypeConst.SO.getId());
			for (ReceiptFpo receiptFpo : receiptFpoList) {
				final List<ReceiptItemFpo> rcvItemFpos = getReceiptItemRepository().findAllByReceiptId(receiptFpo.getId());
				for (ReceiptItemFpo receiptItemFpo : rcvItemFpos) {
					// Only items still in ENTERED status may be deleted; anything past it aborts
					// the cancel, and the transaction undoes earlier deletes.
					if (receiptItemFpo.getStatusId() > ReceiptItemStatusConst.ENTERED.getId()) {
						throw new FBException("Cannot cancel this sales order. An associated receipt item is received or reconciled.");
					}
					getReceiptItemRepository().delete(receiptItemFpo);
				}
				getReceiptRepository().delete(receiptFpo);
			}

			removeMoLink(soItemFpo.getId());

			// The item is reloaded because the deletes and MO unlinking above may have saved newer
			// copies of this row; saving the stale loop copy would overwrite them.
			soItemFpo = getSoItemRepository().findById(soItemFpo.getId());
			setSoItemStatus(soItemFpo, SOItemStatusConst.CANCELLED);
		}

		//delete batched picking with no items
		for (Integer pickId : pickIdSet) {
			final PickFpo pickFpo = getPickRepository().findById(pickId);
			logicPick.deleteEmptyPick(pickFpo, OrderTypeConst.SO.getId(), soFpo.getId());
		}

		// The order is reloaded for the same reason, so the vendor PO set to an empty string on
		// the loop copy is not what gets saved here.
		soFpo = getSoRepository().findById(soFpo.getId());
		soFpo.setStatusId(SOStatusConst.CANCELLED.getId());
		final SysUserFpo sysUserFpo = (SysUserFpo) CacheListType.USER.getFbData(getEveModule().getUserID());
		soFpo.setUsername(sysUserFpo.getUserName());
		so.setSoFpo(saveAndFireEvent(soFpo));

		final ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(soFpo.getId(), OrderTypeConst.SO.getId());
		// A null item list is passed here, so the call is not limited to particular items; the
		// receipt may already be gone after the deletes above.
		logicReceiving.removeEnteredItems(null, false, receiptFpo);

		return loadSO(soFpo.getId(), getEveModule());
	}

	@FbTransactional
	public SO voidSo(final SO so) throws FBException {
		SalesOrderFpo soFpo = so.getSoFpo();
		final SalesOrderFpo original = getSoRepository().findById(soFpo.getId());

		if (original.getStatusId() != soFpo.getStatusId()) {
			throw new FBException("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}

		// In voidSo the status is set on the caller's copy before the loop and saved at the end,
		// so the vendor PO cleared in the loop is kept in that save.
		soFpo.setStatusId(SOStatusConst.VOID.getId());
		final SysUserFpo sysUserFpo = (SysUserFpo) CacheListType.USER.getFbData(getEveModule().getUserID());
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
				// Unlike cancelSo, voidSo never voids a pick; any committed or finished pick item
				// refuses the void outright.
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
	 * True when the order still has an ENTERED or PACKED shipment, or a COMMITTED pick item that
	 * is not build-to-order.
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
				continue;
			}

			switch (soItem.getStatus()) {
				case FULFILLED:
				case CLOSED_SHORT:
					// the user submitted an item to close short that we shouldn't.  Ignore it
					continue;

				case AWAITING_BUILD:
				case BUILDING:
					// Items waiting on a build or being built cannot be closed short.
					throw new FBException("Error Code: 53");

				case PICKING:
					final List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());

					for (PickItemFpo pickItem : pickItemFpoList) {
						// Only build-to-order pick items are uncommitted and marked SHORT here;
						// any other pick item in a PICKING line stops the whole close.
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
				soItem.setQtyToFulfill(Quantity.ZERO);
				soItem.getSalesOrderItemFpo().setQtyFulfilled(Quantity.ZERO);
				soItem.getSalesOrderItemFpo().setTotalPrice(Money.ZERO);
			}

			soItem.getSalesOrderItemFpo().setDateLastFulfillment(new java.util.Date());
			soItem.setStatus(SOItemStatusConst.CLOSED_SHORT);

			final List<PickItemFpo> pickItems = getPickItemRepository().findAllBySoItemId(soItem.getSalesOrderItemFpo().getId());
			for (PickItemFpo pickItemFpo : pickItems) {
				if (pickItemFpo.getStatusId() != PickItemStatusConst.FINISHED.getId()) {
					final List<PickItemFpo> otherItems = getPickItemRepository().findAllNoneFulfilledByPickId(pickItemFpo.getPickId());
					// Size 1 or less means this item is the last unfulfilled one on its pick, so
					// the pick is finished before the item is deleted.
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

			// The quantity is copied through its storage string so that the ordered amount stays
			// fixed when qtyToFulfill is changed on the next line.
			final Quantity originalQuantity = new Quantity(soItem.getQuantity().toStringStorageValue());

			// set the quantity to fulfill to the quantity fulfilled
			// and keep the original quantity as the ordered quantity.
			soItem.setQtyToFulfill(soItem.getSalesOrderItemFpo().getQtyFulfilled());
			soItem.getSalesOrderItemFpo().setQtyOrdered(originalQuantity);

			soItem.setSalesOrderItemFpo(getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
		}

		final boolean changeOrderStatus = shouldOrderStatusIdChange(so.getSoItems());

		// If no items were given or all of the items are fulfilled or closed short, set the order status to CLOSED_SHORT
		if (Util.isEmpty(itemIdsToCloseShort) || changeOrderStatus) {
			so.getSoFpo().setStatusId(SOStatusConst.CLOSED_SHORT.getId());
		}

		so.getSoFpo().setDateCompleted(new java.util.Date());

		// update the current tax based on the new price
		// and store it on the SO.
		so.getSoFpo().setTotalTax(so.calcTotalTax());
		so.setMcTotalTax();
		so.setSoFpo(saveAndFireEvent(so.getSoFpo()));

		final SO newSo = loadSO(so.getSoFpo().getId(), getEveModule());

		// force the totalPrice field in the so object to be updated
		newSo.getTotalPrice();

		//  update the current tax based on changed pricing

		newSo.getSoFpo().setTotalTax(newSo.calcTotalTax());
		newSo.setMcTotalTax();

		updateSo(newSo, false, false, true);

		// clean up unused picks
		logicPick.cleanUpPicks();

		final ReceiptFpo receiptFpo = getReceiptRepository().findByOrderId(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
		// changeOrderStatus is passed so that receipt clean-up can tell whether the whole order
		// closed or only the listed items.
		logicReceiving.removeEnteredItems(itemIdsToCloseShort, changeOrderStatus, receiptFpo);
		
		return loadSO(so.getSoFpo().getId(), getEveModule());
	}

	/**
	 * A null or empty list counts as all items done and returns true.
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

	private void removeMoLink(final int soItemId) throws FBException {
		final Set<Integer> moIdSet = new TreeSet<>();
		final List<ManufactureOrderItemFpo> moItemFpoList = getManufactureOrderItemRepository().findAllBySoItemId(soItemId);
		for (ManufactureOrderItemFpo moItemFpo : moItemFpoList) {
			final List<WorkOrderFpo> woFpoList = getWorkOrderRepository().findAllByMoItemId(moItemFpo.getId());
			for (WorkOrderFpo woFpo : woFpoList) {
				// Only ENTERED work orders may be deleted; any later status stops the unlink.
				if (woFpo.getStatusId() > WOStatusConst.ENTERED.getId()) {
					throw new FBException("Cannot unissue this sales order.  Please void the associated Work Orders first and unissue the Manufacture Order.");
				}
				logicWorkOrder.deleteWo(woFpo.getId());
			}
			moIdSet.add(moItemFpo.getMoId());
			// Setting MO id 0 detaches the item from its MO; the ids were collected first so that
			// now-empty MOs can be deleted afterwards.
			moItemFpo.setMoId(0);
			getManufactureOrderItemRepository().save(moItemFpo);
		}

		logicManufactureOrder.deleteEmptyOrders(moIdSet);
	}

	private void setSoItemStatus(SalesOrderItemFpo soItemFpo, SOItemStatusConst soItemStatus) {
		soItemFpo.setStatusId(soItemStatus.getId());
		getSoItemRepository().save(soItemFpo);
	}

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

	private SalesOrderRest buildSalesOrderRest(SO so, ReferenceObjectRest locationGroupRef) {
		final List<Pair<SalesOrderItemFpo, Integer>> soItemFpoList = so.getSoItems().stream()
				                                                             .map(soItem -> Pair.of(soItem.getSalesOrderItemFpo(), soItem.getKitParentLink()))
				                                                             .collect(Collectors.toList());

		final SalesOrderRest soRest = new SalesOrderRest(so.getSoFpo(), soItemFpoList, locationGroupRef,
				so.getTotalPrice(), so.getTotalCurrencyPrice(), so.getCurrencyTotalTax());
		// Without the custom-field-tab right, custom fields are sent as an empty list instead of
		// being left out.
		if (!hasAccess(AccessRights.SO_VIEW_CUSTOM_FIELD_TAB)) {
			soRest.setCustomFieldList(new ArrayList<>());
		}
		return soRest;
	}

	@FbTransactional
	public void deleteSoRest(int soId) throws FBException {
		final SalesOrderFpo soFpo = validatorSalesOrder.validateSoAccess(soId, AccessRights.SO_DELETE);
		validateLocationGroupAccess(soFpo.getLocationGroupId());

		final SOStatusConst status = SOStatusConst.getConstant(soFpo.getStatusId());
		// Only ESTIMATE, EXPIRED and HISTORICAL orders may be deleted; every other status throws
		// an exception.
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

}
