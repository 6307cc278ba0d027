package com.peldatec.common.data.inventory;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.part.ClientPart;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility class that is used to check inventory for the items of a Sales Order.
 * 
 */
public class CheckInventoryManager {

	private SO so;
	private Date startDate;
	private Date endDate;
	private boolean useDateRange = false;
	private EVEManager eveManager;
	private boolean doneCheck = false;
	private ArrayList<Object[]> shortList = new ArrayList<Object[]>();
	private boolean checkBOMItems = false;

	public CheckInventoryManager(SO so, EVEManager eveManager) {
		super();
		this.so = so;
		this.eveManager = eveManager;

		if (SystemPropertyConst.SO_CHECK_BOM_ITEMS_INVENTORY.getBoolean()) {
			checkBOMItems = true;
		}

		startDate = new Date();
		// The range end defaults to the order's first ship date and the start to now; both only
		// matter once setUseDateRange(true) is called.
		endDate = so.getSoFpo().getDateFirstShip();
	}

	/**
	 * Check the items of the Sales Order to determine what items are short in inventory. This will use the date range (inclusive) stored in this class when
	 * the inventory is retrieved.
	 * 
	 * @return true if there is an inventory short
	 */
	public boolean hasShort() {
		doInventoryCheck();
		return shortList.size() > 0;
	}

	/**
	 * Check the items of the Sales Order to determine what items are short in inventory. This will use the date range (inclusive) stored in this class when
	 * the inventory is retrieved.
	 * 
	 * @return a list of items short on the order. Each row holds the item number, the description, the Quantity needed and the Shortage qty.
	 */
	public List getShortList() {
		doInventoryCheck();
		return shortList;
	}

	private void checkPart(ArrayList<Object[]> shortList, int partID, Quantity qtyNeeded, String num, String description) {

		// qty's on hand and available
		InvQtys invQtysDTO = getInvQtys(partID);

		if (invQtysDTO == null) {
			FBLogger.warn("Unable to get inventory quantities for partID: " + partID);
			return;
		}

		Quantity qtyShort = new Quantity(0L);

		// if the so is past the estimate stage and its first ship date falls within the date range (always true when no date range is used),
		// only a negative available qty counts as short
		if (so.getSoFpo().getStatusId() > SOStatusConst.ESTIMATE.getId() && (isDateWithinTheDateRange(so.getSoFpo().getDateFirstShip()))) {
			// if the avail qty is negative then qty avail is by definition short
			if (invQtysDTO.getQtyAvailable().lessThan(0)) {
				qtyShort = invQtysDTO.getQtyAvailable().negate();
			}
		} else {
			if (qtyNeeded.greaterThan(invQtysDTO.getQtyAvailable())) {
				qtyShort = qtyNeeded.subtract(invQtysDTO.getQtyAvailable());
			}
		}

		if (qtyShort.greaterThan(new Quantity(0L))) {
			Object rowOfData[] = new Object[4];
			rowOfData[0] = num;
			rowOfData[1] = description;
			rowOfData[2] = qtyNeeded;
			rowOfData[3] = qtyShort;
			shortList.add(rowOfData);
		}
	}

	@SuppressWarnings("unchecked")
	private void doInventoryCheck() {
		// Results are cached until a setter changes the dates or range flag; the list is rebuilt
		// from scratch each time so earlier rows are not repeated.
		if (doneCheck) {
			return;
		}

		shortList = new ArrayList<Object[]>();

		for (int i = 0; i < so.getNumItems(); i++) {
			//
			// process only inventory parts, skipping credit returns
			//

			SOItem soItem = so.getItem(i + 1);
			PartFpo partFpo = soItem.getPartFpo();
			Quantity qtyNeeded;
			String num;
			String description;
			if (partFpo == null || partFpo.getTypeId() != PartTypeConst.INVENTORY.getId() || soItem.getType() == SOItemTypeConst.CREDIT_RETURN) {
				continue;
			}

			// Calc outstanding qtys in the part's units
			Quantity qtyToFulfill = UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyToFulfill(), soItem.getSalesOrderItemFpo().getUomId(), soItem.getPartFpo().getUomId());

			// Outstanding and fulfilled qtys are both converted to the part's units before the
			// fulfilled qty is subtracted: 12 to fulfil, 5 fulfilled gives 7 needed.
			qtyNeeded = qtyToFulfill.subtract(UOMUtil.convertQty(soItem.getSalesOrderItemFpo().getQtyFulfilled(), soItem.getSalesOrderItemFpo().getUomId(), soItem.getPartFpo().getUomId()));
			//
			// Check against the available qtys. If this is a manufactured part and BOM items
			// should be checked, find the raw goods BOM items and check them
			// instead
			//
			if ((partFpo.isAlwaysManufacture() || partFpo.isConfigurable()) && checkBOMItems) {
				ClientPart part = new ClientPart();
				part.load(soItem.getPartID());

				// If we do not have a default BOM, do nothing
				if (part.getDefaultBomId() == 0) {
					continue;
				}
				BOMCache bomCache = CacheListType.BOM.getFbData(part.getDefaultBomId());
				if (part.getDefaultBomId() < 1 || bomCache.getAutoCreateTypeID() == BOMAutoCreateTypeConst.NEVER.getId()) {
					// Nothing to check when the BOM is never auto created
				} else {
					EVEvent request = eveManager.createRequest(MethodConst.GET_BOM);
					request.add(KeyConst.BOM_ID, bomCache.getId());
					EVEvent response = eveManager.sendAndWait(request);
					BOM bom = response.getObject(KeyConst.BOM, BOM.class);
					List<BOMItem> items = bom.getItems();

					for (BOMItem bomItem : items) {
						if (bomItem.getType() != BOMItemTypeConst.RAW_GOOD && bomItem.getType() != BOMItemTypeConst.REPAIR
						// only default inventory parts are checked
								|| bomItem.getPartSearch().getTypeID() != PartTypeConst.INVENTORY.getId() || !bomItem.isGroupDefault()) {
							continue;
						}

						UOMQuantity soItemQuantity = new UOMQuantityImpl(qtyNeeded, soItem.getUom());
						UOMQuantity bomRGQuantity = new UOMQuantityImpl(bomItem.getQty(), bomItem.getUOM());
						UOMQuantity multiplier = null;

						int autoCreatePartId = soItem.getPartID();
						for (BOMItem item : items) {
							if (item.isFinishedGood() && item.getPartId() == autoCreatePartId) {
								UOMQuantity bomFGQuantity = new UOMQuantityImpl(item.getQty(), item.getUOM());
								if (bomFGQuantity.lessThan(soItemQuantity)) {
									// The BOM is scaled by the order qty over the finished-good
									// qty, rounded up: needing 7 from a BOM that yields 3 gives a
									// multiplier of 3. It stays 1 when the finished good already
									// covers the need.
									multiplier = soItemQuantity.divide(bomFGQuantity).roundUp();
								}
							}
						}

						// Default to a multiplier of 1
						if (multiplier == null) {
							multiplier = new UOMQuantityImpl(Quantity.ONE, bomItem.getUOM());
						}

						PartSearchImpl partSearch = bomItem.getPartSearch();
						// Calculate the parts Qty
						Quantity partQuantity = bomRGQuantity.getQuantity(bomRGQuantity.getBaseUOM()).multiply(multiplier.getQuantity(multiplier.getBaseUOM()));
						checkPart(shortList, partSearch.getId(), partQuantity, partSearch.getNumber(), partSearch.getDescription());
					}
				}
			} else {
				num = soItem.getSalesOrderItemFpo().getProductNum();
				description = soItem.getSalesOrderItemFpo().getDescription();
				checkPart(shortList, partFpo.getId(), qtyNeeded, num, description);
			}
		}
		doneCheck = true;
	}

	/**
	 * Tells us if the given date falls between the start date/end date, inclusive. Always true if no date range is used.
	 * 
	 * @param date
	 *            the date in question
	 * @return true if the date is within the date range
	 */
	private boolean isDateWithinTheDateRange(Date date) {
		// Inclusive at both ends; a null date or bound with the range on would throw.
		if (useDateRange && (date.before(startDate) || date.after(endDate))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Retrieves the inventory quantities for the given part, passing the date range set in the object if useDateRange is true.
	 * 
	 * @param partID
	 *            the Part to check
	 * @return the inventory quantities for the part, or null if they could not be retrieved
	 */
	private InvQtys getInvQtys(int partID) {
		EVEvent request = eveManager.createRequest(MethodConst.GET_INVENTORY_QTYS);
		request.add("Part ID", partID);

		if (useDateRange) {
			request.add("Begin Date", getStartDate());
			request.add("EndDate", getEndDate());
		}

		EVEvent response = eveManager.sendAndWait(request);

		InvQtys invQtys = null;
		// Only a type-102 response yields quantities; anything else returns null, and checkPart
		// then logs and skips the part.
		if (response.getMessageType() == MesgConst.MSG_RESPONSE) {
			invQtys = response.getObject("invQtys", InvQtys.class);
		}

		return invQtys;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		// Reference comparison: a different Date object with the same time still clears the cache,
		// which only costs a recheck.
		if (this.startDate != startDate) {
			this.startDate = startDate;
			doneCheck = false;
		}
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		if (this.endDate != endDate) {
			this.endDate = endDate;
			doneCheck = false;
		}
	}

	public boolean useDateRange() {
		return useDateRange;
	}

	public void setUseDateRange(boolean useDateRange) {
		if (this.useDateRange != useDateRange) {
			this.useDateRange = useDateRange;
			doneCheck = false;
		}
	}

	/**
	 * @return the so
	 */
	public SO getSo() {
		return so;
	}
}
