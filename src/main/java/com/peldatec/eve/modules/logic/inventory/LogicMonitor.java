/*
 * Manages a user's part watches. It saves a watch on an inventory part, lists watches with current
 * quantities, deletes watches, and auto-creates up to MAX_CREATEABLE watches from part reorder
 * points. Quantities come from LogicInventory through getQtyInfoLogic, whose location-group scope
 * follows the watch's sum type. They are copied into Watch objects, with a negative available
 * quantity shown as zero. Auto-creation walks every part and then each part's reorder rows, and it
 * saves a watch for each row that meets the chosen criterion.
 */
package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.monitor.Watch;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.WatchFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.sdk.constants.LGSumTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitor logic is responsible for all processing for watches. That includes
 * creating watches, and deleting watches, along with getting up to date
 * values for each
 */
@Service
public class LogicMonitor extends ImplController {

	/**
	 * Cap on how many watches one autoCreateWatches call creates and returns. It is checked before
	 * each part and after each added watch.
	 */
	private static final int MAX_CREATEABLE = 50;

	@Autowired
	private LogicLocationGroup logicLocationGroup;

	@Autowired
	private LogicInventory logicInventory;

	@FbTransactional
	public WatchFpo saveWatch(WatchFpo watchFpo) {
		PartSearchImpl partSearch = CacheListType.PART.getFbData(watchFpo.getItemId());
		// Only inventory-type parts may be watched. The part is read from the part cache, not from
		// the repository.
		if (partSearch.getTypeID() != PartTypeConst.INVENTORY.getId()) {
			throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.NOT_INVENTORY);
		}
		return getWatchRepository().save(watchFpo);
	}

	/**
	 * Get a list of the watches for the user.
	 *
	 * @return list of Watches for the user.
	 */
	@FbTransactional
	public List<Watch> getWatches(int userId) {
		List<WatchFpo> watchFpoList = getWatchRepository().findAllByUserId(userId);
		List<Watch> watchList = new ArrayList<>();
		for (WatchFpo watchFpo: watchFpoList) {
			PartFpo partFpo = getPartRepository().findById(watchFpo.getItemId());
			// Listing also deletes any watch whose part no longer exists, which is why this method
			// runs in a writable transaction.
			if (partFpo == null) {
				getWatchRepository().delete(watchFpo);
				continue;
			}

			Watch watch = new Watch(watchFpo);
			watchList.add(watch);

			Map<String, Object> returnVal = getQtyInfoLogic(watchFpo);
			watch.setQtyOnHand((Quantity)returnVal.get("QuantityOnHand"));
			watch.setQtyAllocated((Quantity)returnVal.get("QuantityAllocated"));
			Quantity qtyAvailable = (Quantity)returnVal.get("QuantityAvailable");
			// Available quantity can come back negative. The watch shows zero instead.
			if (qtyAvailable.isNegative()) {
				qtyAvailable = Quantity.ZERO;
			}
			watch.setQtyAvailable(qtyAvailable);

			watch.setQtyNotAvailable((Quantity)returnVal.get("QuantityNotAvailable"));
			watch.setQtyCommitted((Quantity)returnVal.get("QuantityCommitted"));
			watch.setQtyOnOrder((Quantity)returnVal.get("QuantityOnOrder"));
		}
		return watchList;
	}

	/**
	 * Delete the watches from the database.
	 *
	 * @param watchIdList watches to be deleted
	 */
	@FbTransactional
	public void deleteWatches(List<Integer> watchIdList) {
		// A null or empty list is rejected as missing information rather than treated as nothing
		// to do.
		if (Util.isEmpty(watchIdList)) {
			throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.MISSING_INFORMATION);
		}
		watchIdList.forEach(getWatchRepository()::delete);
	}

	@FbTransactional
	public void deleteAllWatches() {
		// Works on the current session's user, whereas deleteWatchDependencies takes the user id
		// as a parameter.
		getWatchRepository().deleteAllByUserId(getUserID());
	}

	@FbReadOnlyTransactional
	public WatchFpo getWatch(int id) {
		return getWatchRepository().findById(id);
	}

	public Map<String, Object> getQtyInfo(WatchFpo watchFpo) {
		Map<String, Object> returnVal = getQtyInfoLogic(watchFpo);

		// The per-group quantity list is kept only when the result's booleanflag is true.
		if (!(Boolean)returnVal.get("booleanflag")) {
			returnVal.remove("QuantityLGList");
		}

		return returnVal;
	}

	/**
	 * Creates Part Watches for each part that is under it's reorder point.
	 *
	 * @param autoCreateType
	 *            - the criterion for creating a watch
	 * @param deleteFlag
	 *            - whether all watches should be deleted before auto creation
	 * @param locationGroupId
	 *            - location group to use if the sumtype is Selected
	 * @param sumType
	 *            lg sum type
	 * @return list of created watches
	 */
	@FbTransactional
	public List<Watch> autoCreateWatches(int userId, int autoCreateType, boolean deleteFlag, int locationGroupId, int sumType) {
		// With deleteFlag, every watch of the user is removed first.
		if (deleteFlag) {
			getWatchRepository().deleteAllByUserId(userId);
		}

		List<Watch> watchList = new ArrayList<>();
		for (PartFpo partFpo: getPartRepository().findAll()) {
			// This cap check, together with the one in the inner loop, ends the whole scan once 50
			// watches exist. Without it, the outer loop would go on to the next part.
			if (watchList.size() >= MAX_CREATEABLE) {
				break;
			}
			if (!partFpo.isActiveFlag()) {
				continue;
			}
			if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
				continue;
			}
			List<PartReorderFpo> reorderFpoList = getPartReorderRepository().findAllByPartId(partFpo.getId());
			for (PartReorderFpo reorderFpo: reorderFpoList) {
				Watch watch = null;
				// With the Selected sum type, only reorder rows for that location group count.
				// Other sum types use every reorder row of the part.
				if (sumType == LGSumTypeConst.SELECTED.getId()) {
					if (reorderFpo.getLocationGroupId() == locationGroupId) {
						watch = createWatchFromReorderRecord(reorderFpo, partFpo, autoCreateType, userId, locationGroupId, sumType);
					}
				} else {
					watch = createWatchFromReorderRecord(reorderFpo, partFpo, autoCreateType, userId, locationGroupId, sumType);
				}

				if (watch != null) {
					watchList.add(watch);
					if (watchList.size() >= MAX_CREATEABLE) {
						break;
					}
				}
			}
		}
		return watchList;
	}

	private Watch createWatchFromReorderRecord(PartReorderFpo reorderFpo, PartFpo partFpo, int autoCreateType, int userId, int locationGroupId, int sumType) {
		if (reorderFpo == null) {
			return null;
		}

		Quantity alertLevel = reorderFpo.getReorderPoint();
		// The critical level is half the reorder point: a reorder point of 10 gives alert 10 and
		// critical 5.
		Quantity criticalLevel = alertLevel.divide(2.0);

		if (partFpo.getUomId() == UOMConst.EACH.getId()) {
			// parts counted in each get whole-number levels
			alertLevel = alertLevel.round();
			criticalLevel = criticalLevel.round();
		}

		Quantity quantityOnHand;
		// On hand is measured within the reorder row's own location group when it has one (id
		// above 0). Otherwise it is measured with a null group filter.
		if (reorderFpo.getLocationGroupId() > 0) {
			quantityOnHand = logicInventory.getQtyOnHand(partFpo.getId(), new Integer[]{reorderFpo.getLocationGroupId()});
		} else {
			quantityOnHand = logicInventory.getQtyOnHand(partFpo.getId(), null);
		}
		boolean createWatch = false;
		// Type 0 creates a watch when on hand is at or below the alert level, 1 when it is at or
		// below the critical level, 2 always, and any other value never. With alert 10 and
		// critical 5, on hand 4 qualifies under 0 and 1, and on hand 7 only under 0.
		switch (autoCreateType) {
			case 0:
				if (quantityOnHand.lessThanOrEqualTo(alertLevel)) {
					createWatch = true;
				}
				break;
			case 1:
				if (quantityOnHand.lessThanOrEqualTo(criticalLevel)) {
					createWatch = true;
				}
				break;
			case 2:
				createWatch = true;
				break;
			default:
				break;
		}
		// if the criterion is met, save the watch
		Watch watch = null;
		if (createWatch) {
			WatchFpo watchFpo = new WatchFpo();
			watchFpo.setSysUserId(userId);
			watchFpo.setItemId(partFpo.getId());
			watchFpo.setStrId(partFpo.getNum());
			watchFpo.setItemDesc(partFpo.getDescription());
			watchFpo.setAlertLevel(alertLevel);
			watchFpo.setCriticalLevel(criticalLevel);
			// watch the on hand quantity of the part's tags
			watchFpo.setTypeId(1);
			watchFpo.setColumnName("QtyOnHand");
			watchFpo.setComparison(1);
			watchFpo.setTableId(RecordTypeConst.TAG.getId());

			watchFpo.setLgSumTypeId(sumType);
			if (sumType == LGSumTypeConst.SELECTED.getId()) {
				watchFpo.setLocationGroupId(locationGroupId);
			}

			watch = new Watch(watchFpo);
			// Displayed quantities use the watch's sum-type scope through getQtyInfo. That scope
			// can differ from the reorder row's group used in the decision above.
			Map<String, Object> qtyInfo = getQtyInfo(watchFpo);
			watch.setQtyOnHand((Quantity)qtyInfo.get("QuantityOnHand"));
			watch.setQtyAllocated((Quantity)qtyInfo.get("QuantityAllocated"));
			Quantity qtyAvailable = (Quantity)qtyInfo.get("QuantityAvailable");
			if (qtyAvailable.isNegative()) {
				qtyAvailable = Quantity.ZERO;
			}
			watch.setQtyAvailable(qtyAvailable);

			watch.setQtyNotAvailable((Quantity)qtyInfo.get("QuantityNotAvailable"));
			watch.setQtyCommitted((Quantity)qtyInfo.get("QuantityCommitted"));
			watch.setQtyOnOrder((Quantity)qtyInfo.get("QuantityOnOrder"));
			getWatchRepository().save(watchFpo);
		}
		return watch;
	}

	/**
	 * Get quantity information for the watch's part, resolved by the watch's
	 * location group sum type.
	 *
	 * @param watchFpo current watchFpo
	 * @return Map qt information
	 */
	@FbReadOnlyTransactional
	public Map<String, Object> getQtyInfoLogic(WatchFpo watchFpo) {
		// ALL passes a null group filter, SELECTED passes the watch's single group, and any other
		// sum type passes the current user's location groups.
		switch (LGSumTypeConst.getConstant(watchFpo.getLgSumTypeId())) {
			case ALL:
				return logicInventory.getQtyInfo(watchFpo.getItemId(), null, false);
			case SELECTED:
				return logicInventory.getQtyInfo(watchFpo.getItemId(),
					 new Integer[] {watchFpo.getLocationGroupId()}, false);
			default:
				return logicInventory.getQtyInfo(watchFpo.getItemId(), logicLocationGroup.getUserLocationGroups(), false);
		}
	}

	@FbTransactional
	public boolean deleteWatchDependencies(int userId) {
		try {
			// A HibernateException is reported as false rather than thrown.
			getWatchRepository().deleteAllByUserId(userId);
			return true;
		} catch (HibernateException ignore) {
			return false;
		}
	}

}
