/*
 * Serves consignment screens. It lists consignment locations one page at a time and loads single
 * locations and location groups. It saves transfer orders with the default carrier applied, and it
 * builds one table row for each tag held at a location. Saving is handed to LogicTransferOrder,
 * and the stored order is read back through ObjectManager. Inventory rows combine repository
 * records with Tag, UOM and Tracking objects built by DataManager, UOMUtil and ObjectManager.
 */
package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.DataManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.Util;
import com.dortevia.fbdata.inventory.ConsignmentSearch;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultTableRowArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicConsignment extends ImplController {

	@Autowired
	private DataManager dataManager;

	@Autowired
	private ObjectManager objectManager;

	@Autowired
	private LogicTransferOrder logicTransferOrder;

	@FbTransactional
	public TransferOrder saveXo(TransferOrder xo) {
		// Any carrier already set on the order is overwritten with the default company's default
		// carrier before saving.
		xo.setCarrierID(getCompanyRepository().getDefaultCompany().getDefaultCarrier());
		try {
			int xoId = logicTransferOrder.saveTo(xo);
			// Reloads the order by the id that saveTo returned, so the caller gets the order as
			// ObjectManager reads it back.
			return objectManager.getTransferOrder(xoId);
		} catch (FBException | FbiException e) {
			FBLogger.error(e.getMessage(), e);
			// Both checked failures are logged and rethrown as one ExceptionMainFree marked as a
			// transfer-order save error.
			throw new ExceptionMainFree(CodeObjectConst.TRANSFER_ORDER, CodeErrorConst.DB_SAVE, e, new Object[0]);
		}
	}

	@FbReadOnlyTransactional
	public SearchResults<ConsignmentSearch> getConsignmentList(int locationGroupId, String locationName, String description, String tagNum, int startRecord, int recordCount) {
		int userId = getEveModule().getUserID();
		// An empty tagNum leaves tag at 0. Non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		long tag = 0;
		if (!Util.isEmpty(tagNum)) {
			tag = Long.parseLong(tagNum);
		}

		List<ConsignmentSearch> result = getLocationRepository().findConsignmentLocations(userId, locationGroupId, locationName, description, tag, startRecord, recordCount);

		// A short first page already holds every match, so no count query runs: with recordCount
		// 50 and startRecord 0, 12 rows give a total of 12. A full page, or any later page, needs
		// the separate count.
		int resultCount = result.size();
		if (resultCount == recordCount || startRecord > 0) {
			resultCount = getLocationRepository().countConsignmentLocations(userId, locationGroupId, locationName, description, tag);
		}
		return new SearchResults<>(resultCount, result);
	}

	@FbReadOnlyTransactional
	public LocationFpo getLocation(int locationId) {
		return getLocationRepository().findById(locationId);
	}

	@FbReadOnlyTransactional
	public LocationGroupFpo getLocationGroup(int locationGroupId) {
		return getLocationGroupRepository().findById(locationGroupId);
	}

	@FbReadOnlyTransactional
	public List<DefaultTableRowArray> getInventoryAtLocation(LocationFpo locationFpo) {
		List<DefaultTableRowArray> info = new ArrayList<>();
		Object[] row;

		List<TagFpo> tagList = getTagRepository().findAllByLocationId(locationFpo.getId());
		for (TagFpo tagFpo: tagList) {
			PartFpo partFpo = getPartRepository().findById(tagFpo.getPartId());
			UOM uom = UOMUtil.getUom(partFpo.getUomId(), true);
			Tracking tracking = objectManager.getTracking(tagFpo.getLongId(), tagFpo.isSerializedFlag(), true);
			// A part with no default product (id below 1) falls back to the first of its products
			// that is both active and a sale product. If none qualifies, the non-positive id goes
			// into the row.
			int productId = partFpo.getDefaultProductId();
			if (productId < 1) {
				List<ProductFpo> productFpoList = getProductRepository().findAllByPartId(partFpo.getId());
				for (ProductFpo product: productFpoList) {
					if (product.isActiveFlag() && isSaleProduct(product)) {
						productId = product.getId();
						break;
					}
				}
			}

			Tag tag = dataManager.getTag(tagFpo);
			tag.setLocation(dataManager.getLocation(locationFpo));

			LocationGroupFpo locationGroup = getLocationGroupRepository().findById(locationFpo.getLocationGroupId());

			try {
				// Columns are positional. Display values come first, among them on-hand quantity
				// minus committed quantity and the current time. Then come the objects and ids
				// behind them, and last the group's class id and the part's active flag.
				row = new Object[] {locationFpo.getName(), String.valueOf(tagFpo.getNum()), partFpo.getNum(), partFpo.getDescription(), tagFpo.getQty(), tagFpo.getQty().subtract(tagFpo.getQtyCommitted()),
					uom.getName(), tracking.toString(), new Date(), tagFpo.getDateCreated(), productId, locationFpo,
					tag, objectManager.getPart(partFpo, false), partFpo.getId(), uom, tracking,
					locationGroup.getQbClassId(), partFpo.isActiveFlag()};
			} catch (FbiException e) {
				FBLogger.error(e.getMessage(), e);
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_RETRIEVE, e, new Object[0]);
			}
			info.add(new DefaultTableRowArray(row));
		}
		return info;
	}

	private boolean isSaleProduct(ProductFpo product) {
		// A product whose number contains the core-mask property is never a sale product.
		// Otherwise its default sales-order item type must be SALE.
		String coreMask = SystemPropertyConst.PRODUCT_CORE_MASK.getString();

		if (product.getNum().contains(coreMask)) {
			return false;
		}
		return product.getDefaultSoItemType() == SOItemTypeConst.SALE.getId();
	}

}
