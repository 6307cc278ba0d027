package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.util.QboTaxUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.so.SoDuplicationRulesConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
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
	private LogicProduct logicProduct;
	@Autowired
	private LogicSysProperties logicSysProperties;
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
			StringBuilder address = new StringBuilder();
			if (!Util.isEmpty(poFpo.getRemitAddress())) {
				address.append(poFpo.getRemitAddress()).append("\n");
			}
			if (!Util.isEmpty(poFpo.getRemitCity())) {
				address.append(poFpo.getRemitCity());
			}
			// The separator is added only when both city and state are present, e.g. "Springfield,
			// IL  62701".
			if (!Util.isEmpty(poFpo.getRemitCity()) && poFpo.getRemitStateId() > 0) {
				address.append(", ");
			}
			if (poFpo.getRemitStateId() > 0) {
				StateFpo state = (StateFpo) CacheListType.STATE.getFbData(poFpo.getRemitStateId());
				address.append(state.getCode()).append("  ");
			}
			if (!Util.isEmpty(poFpo.getRemitZip())) {
				address.append(poFpo.getRemitZip());
			}
			if (poFpo.getRemitCountryId() > 0) {
				CountryFpo country = (CountryFpo) CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId());
				address.append("\n").append(country.getName());
			}
			// An address of just a newline or one character is not reported.
			if (address.length() > 1) {
				response.put("remitAddress", address.toString());
			}
		}

		return response;
	}

	@FbTransactional
	public String cloneSo(int soId, int soItemTypeId) {
		if (!SystemPropertyConst.SO_AUTO_NUMBER_ENABLED.getBoolean()) {
			throw new ExceptionMainFree("Sales Order Auto-number must be turned on for Duplicate to work.");
		}

		SalesOrderFpo oldSoFpo = getSoRepository().findById(soId);
		// The clone starts as a fresh estimate: id -1 marks it unsaved, and issue/completion
		// dates, customer and vendor PO numbers, revision and cost are reset so nothing carries
		// over from the source order's history.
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
		// Only an order using the QuickBooks rate, or otherwise the rate named AVATAX, is switched
		// to rate 1; any other rate is kept as is.
		if (qboTaxRate != null && newSoFpo.getTaxRateId() == qboTaxRate.getId()) {
			newSoFpo.setTaxRateId(1);
		} else {
			TaxRateSearch avalaraTaxRate = (TaxRateSearch) CacheListType.TAX.getByProperty("AVATAX", TaxRateSearch::getName);
			if (avalaraTaxRate != null && newSoFpo.getTaxRateId() == avalaraTaxRate.getId()) {
				newSoFpo.setTaxRateId(1);
			}
		}

		// The rule decides whom the clone is credited to: the source order's salesperson, the user
		// doing the duplicate, or the customer's default salesperson, falling back to the source
		// order's when that default user is not found.
		SoDuplicationRulesConst duplicationRule = SoDuplicationRulesConst.getConst(SystemPropertyConst.SO_DUP_RULE.getInt());
		switch (duplicationRule) {
			case SO_SALESPERSON :
				newSoFpo.setUsername(oldSoFpo.getUsername());
				newSoFpo.setSalesman(oldSoFpo.getSalesman());
				newSoFpo.setSalesmanId(oldSoFpo.getSalesmanId());
				newSoFpo.setSalesmanInitials(oldSoFpo.getSalesmanInitials());
				break;
			case USER_AS_SALESPERSON :
				SysUserFpo sysUserFpo = (SysUserFpo) CacheListType.USER.getFbData(getUserID());
				newSoFpo.setUsername(sysUserFpo.getUserName());
				newSoFpo.setSalesman(sysUserFpo.getUserName());
				newSoFpo.setSalesmanId(sysUserFpo.getId());
				newSoFpo.setSalesmanInitials(sysUserFpo.getInitials());
				break;
			case CUSTOMER_SALESPERSON :
				CustomerFpo customerFpo = getCustomerRepository().findById(oldSoFpo.getCustomerId());
				sysUserFpo = (SysUserFpo) CacheListType.USER.getFbData(customerFpo.getDefaultSalesmanId());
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
			// Any other rule value stops the whole duplicate rather than saving an order with no
			// salesperson choice made.
			default :
				String msg = "Unknown Duplication Rule: " + duplicationRule.getId();
				FBLogger.error(msg);
				throw new ExceptionMainFree(msg);
		}


		// The number comes from the auto-number property and is drawn before the first save; a
		// null means auto-numbering gave no number, so the duplicate is refused.
		String soNumber = getSoNumber();
		if (soNumber == null) {
			throw new ExceptionMainFree("Sales Order Auto-number must be turned on for Duplicate to work.");
		}
		newSoFpo.setNum(soNumber);

		newSoFpo = saveAndFireEvent(newSoFpo);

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

			// Status and fulfillment counters are reset so the cloned line is open for its full
			// ordered quantity.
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
				// Credit/return clones flip the sign of price, adjustment and total, e.g. a 25.00
				// sale line becomes -25.00; cost is flipped only where the part type allows
				// editing cost.
				newItemFpo.setUnitPrice(newItemFpo.getUnitPrice().negate());
				newItemFpo.setAdjustAmount(newItemFpo.getAdjustAmount().negate());
				newItemFpo.setTotalPrice(newItemFpo.getTotalPrice().negate());
				if (newItemFpo.getProductId() > 0) {
					final Part part = logicProduct.getProduct(newItemFpo.getProductId()).getPart();
					if (part != null && SOItem.ableToEditCost(soItemTypeId, part.getTypeID())) {
						newItemFpo.setTotalCost(newItemFpo.getTotalCost().negate());
					}
				}

				// Misc sale and misc credit swap, credit/return becomes sale and sale or drop ship
				// becomes credit/return, so each line reverses its direction; kit, discount, tax
				// and shipping keep their type and only change sign.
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
				if (newItemFpo.getTypeId() == SOItemTypeConst.SALE.getId()
						|| newItemFpo.getTypeId() == SOItemTypeConst.DROP_SHIP.getId()
						|| newItemFpo.getTypeId() == SOItemTypeConst.CREDIT_RETURN.getId()) {
					// For drop ship, prices are made positive with abs, so a former credit line of
					// -25.00 becomes 25.00 and matches the new drop ship type set below.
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

			// A zero ordered quantity would leave nothing to fulfill, so the clone is given at
			// least one unit.
			if (newItemFpo.getQtyToFulfill().equals(Quantity.ZERO)) {
				newItemFpo.setQtyToFulfill(Quantity.ONE);
			}

			if (soItemFpo.getProductId() > 0) {
				ProductFpo productFpo = (ProductFpo) getProductRepository().findById(soItemFpo.getProductId());
				if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean()) {
					newItemFpo.setMarkupCost(logicProduct.getMarkupCost(productFpo));
				}

				// inventory items don't keep their cost on the cloned line
				PartSearchImpl partSearch = (PartSearchImpl) CacheListType.PART.getFbData(productFpo.getPartId());
				// Only inventory parts lose the cost copied from the source line; other part types
				// keep it.
				if (partSearch != null && partSearch.getTypeID() == PartTypeConst.INVENTORY.getId()) {
					newItemFpo.setTotalCost(Money.ZERO);
				}
			}

			if (newItemFpo.getTypeId() != SOItemTypeConst.SUBTOTAL.getId()) {
				orderTotalPrice = orderTotalPrice.add(newItemFpo.getTotalPrice());
				// Tax is line total times the line's tax rate, e.g. 100.00 at rate 0.05 adds 5.00;
				// subtotal lines are skipped so their amounts are not counted twice.
				orderTaxTotal = orderTaxTotal.add(newItemFpo.getTotalPrice().multiply(newItemFpo.getTaxRate()));
				orderSubTotal = orderSubTotal.add(newItemFpo.getTotalPrice());
			}

			newItemFpo = getSoItemRepository().save(newItemFpo);

			//Do not clone MO related to Drop Ship Items
			if(soItemTypeId != SOItemTypeConst.DROP_SHIP.getId()){
				//Clone MO related to the SO item
				List<ManufactureOrderItemFpo> moList = getManufactureOrderItemRepository().findAllBySoItemId(soItemFpo.getId());
				Map<Integer, Integer> oldItemToNewItemMap = new HashMap<>();
				List<ManufactureOrderItemFpo> newMOItems = new ArrayList<>();
				for (ManufactureOrderItemFpo moItemFpo: moList) {
					ManufactureOrderItemFpo newMoItemFpo = saveCloneMoItem(moItemFpo, newItemFpo.getId());
					oldItemToNewItemMap.put(moItemFpo.getId(), newMoItemFpo.getId());
					newMOItems.add(newMoItemFpo);
				}
				//If any cloned MO item has a parent id, point it at the cloned parent and save it again
				for (ManufactureOrderItemFpo newMoItemFpo: newMOItems) {
					// Reloaded because the saved copy in the list may not reflect the persisted
					// state.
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
				// Each parent SO item is looked up once per source item even when several kit
				// links point at it; the map only caches within this item's links.
				SalesOrderItemFpo salesOrderItemFpo = parentMap.computeIfAbsent(kitLink.getRecordId2(), getSoItemRepository()::findById);
				ObjectToObjectFpo newKitLink = new ObjectToObjectFpo();
				newKitLink.setTableId1(RecordTypeConst.SO_ITEM.getId());
				newKitLink.setRecordId1(newItemFpo.getId());
				newKitLink.setTableId2(RecordTypeConst.SO_ITEM.getId());
				// The new parent is found by line number on the new order, so this relies on
				// cloned items keeping the source line numbers and on the parent line already
				// being saved; a kit parent appearing after its child in findAllBySOId order would
				// not be found yet.
				SalesOrderItemFpo newParentFpo = getSoItemRepository().findBySOIdAndLineNum(newSoFpo.getId(), salesOrderItemFpo.getSoLineItem());
				newKitLink.setRecordId2(newParentFpo.getId());
				newKitLink.setTypeId(30);
				getObjectToObjectRepository().save(newKitLink);
			}
		}
		// The order total is the sum of line totals plus the summed tax, e.g. lines of 100.00 and
		// 50.00 at 0.05 give 150.00 + 7.50 = 157.50.
		newSoFpo.setTotalPrice(orderTotalPrice.add(orderTaxTotal));
		newSoFpo.setSubTotal(orderSubTotal);
		newSoFpo.setTotalTax(orderTaxTotal);
		// Saved a second time because the items needed the new order id from the first save, and
		// the totals are only known after the item loop.
		newSoFpo = saveAndFireEvent(newSoFpo);
		return newSoFpo.getNum();
	}
	private String getSoNumber() {
		return logicSysProperties.getIncProperty(SystemPropertyConst.SO_AUTO_NUMBER.getName());
	}
	/**
	 * @param moItem MO Item that is cloned and saved; the clone keeps its relationships such as the parent.
	 * @param soItemId SO Item assigned to the cloned MO Item.
	 * @return the cloned/saved MO Item.
	 */
	private ManufactureOrderItemFpo saveCloneMoItem(ManufactureOrderItemFpo moItem, int soItemId) {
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
		newItem.setSoItemId(soItemId);
		return getManufactureOrderItemRepository().save(newItem);
	}
}
