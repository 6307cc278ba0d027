/*
 * Imports rows of a part CSV, one row per call, each creating or updating an inventory part, its
 * product of the same number, an optional vendor link and optional stock on hand. importRow
 * validates the row first, then saves the part, then the product, then saves the part again with
 * that product as its default, so each later step can use the ids the earlier saves produce. The
 * vendor and quantity steps run only when their columns hold values. The part and product search
 * entries are pushed into the server cache at the end. Export is not supported and yields no rows.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.PartToTrackingFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name= "ImportPartAndQuantity")
public class IEPartAndQuantity extends IEBaseImpl
{
	// header constants
	public static final String COL_PART_NUM = "Number";
	public static final String COL_PART_DESC = "Description";
	public static final String COL_UOM = "UOM";
	public static final String COL_PRICE = "Price";
	public static final String COL_VENDOR = "Vendor";
	public static final String COL_QTY = "Quantity";
	public static final String COL_COST = "Cost";

	// columns
	public static final String[] DEFAULT_HEADER = { COL_PART_NUM, COL_PART_DESC, COL_UOM, COL_PRICE, COL_VENDOR, COL_QTY, COL_COST };

	private static final String DEFAULT_FILENAME = "PartAndQuantity.csv";
	private static final String EXPORT_DESCRIPTION = "";
	private static final String IMPORT_DESCRIPTION = "Import basic part information and quantity.";
	private static final String INSTRUCTION_FILE = "/importexport/misc/importPartAndQuantity.html";

	/**
	 * Injected reference to this bean, handed to the shared doImport so that row calls made
	 * through it go through the Spring proxy, where importRow's new-transaction annotation can
	 * apply.
	 */
	@Autowired
	private IEPartAndQuantity self;

	@Autowired
	private ObjectManager objectManager;

	@Autowired
	private LogicLocationGroup logicLocationGroup;

	@Autowired
	private LogicInventory logicInventory;

	@Autowired
	private LogicPart logicPart;

	@Autowired
	private LogicProduct logicProduct;

	public IEPartAndQuantity() {
		super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILE);
	}

	public ObjectManager getObjectManager() { return objectManager; }

	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		return doImport(data, args, COL_PART_NUM, DEFAULT_HEADER, self, null, commitEachLine );
	}

	/**
	 * Every check on number, description, UOM, type, tracking and cost runs before the first save,
	 * and each failure throws FBException with a message naming the bad value.
	 */
	@FbNewTransactional
	@Override
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
		String partNum = row.get(COL_PART_NUM);
		// A 70-character number passes; a 71-character number is rejected.
		if (Util.isEmpty(partNum)) {
			throw new FBException("Part number is required.");
		} else if (partNum.length() > 70) {
			throw new FBException("Part number is too long. Part number: " + partNum);
		}

		String partDesc = row.getString(COL_PART_DESC);
		if (Util.isEmpty(partDesc)) {
			throw new FBException("Part description is required.");
		}

		String uomCode = row.getString(COL_UOM);
		// The UOM code is resolved through the import helper with UOMTypeConst.NONE as the type,
		// and an unknown code stops the row.
		UomFpo uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), uomCode, UOMTypeConst.NONE);
		if (uomFpo == null) {
			throw new FBException("Unable to find UOM. UOM Code: " + uomCode);
		}

		PartFpo partFpo = getPartRepository().findByNum(partNum);
		// A new part defaults to inventory type, purchase PO item type and the shipping module's
		// weight and size UOMs, with the row's UOM as its stock UOM. An existing part keeps its
		// description and must already use the row's UOM.
		if (partFpo == null) {
			partFpo = new PartFpo();
			partFpo.setTypeId(PartTypeConst.INVENTORY.getId());
			partFpo.setDefaultPoItemTypeId(POItemTypeConst.PURCHASE.getId());
			partFpo.setWeightUomId(LogicShipping.getWeightUomId());
			partFpo.setSizeUomId(LogicShipping.getSizeUomId());
			partFpo.setNum(partNum);
			partFpo.setDescription(partDesc);
			partFpo.setUomId(uomFpo.getId());

			// The importing user's name is recorded as last changer only when the user is found in
			// the user cache.
			SysUserFpo sysUser = CacheListType.USER.getFbData(getUserID());
			if (sysUser != null) {
				partFpo.setLastChangedUser(sysUser.getUserName());
			}
		} else if (uomFpo.getId() != partFpo.getUomId()) {
			throw new FBException("UOM must match the part's unit of measure.");
		}

		// validate the part type and tracking
		if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
			// Reachable only for an existing part, since a new part was set to inventory type
			// above.
			throw new FBException("Only inventory type parts may be imported. Part number: " + partNum);
		}

		// this import only deals with simple parts (no serial, lot, or expiration tracking)
		List<PartToTrackingFpo> partTrackingList = getPartToTrackingRepository().findByPartID(partFpo.getId());
		if (!Util.isEmpty(partTrackingList)) {
			throw new FBException("Part cannot have tracking turned on. Part Number: " + partNum);
		}

		// A blank cost becomes zero, and zero is allowed. The same cost becomes the standard cost,
		// the vendor link's last cost and the inventory cost below.
		Money partCost = row.getMoney(COL_COST);
		if (partCost == null) {
			partCost = Money.ZERO;
		} else if (partCost.lessThan(Money.ZERO)) {
			throw new FBException("Part cannot have a negative cost. Part Number: " + partNum);
		}

		partFpo.setStdCost(partCost);
		// The first save gives a new part its id, which the product, vendor link and inventory
		// steps need.
		partFpo = getPartRepository().save(partFpo);

		// create or update product
		ProductFpo productFpo = getProductRepository().findByNumber(partNum);
		// Products are looked up by the part number. One with that number tied to a different part
		// stops the row, while one tied to this part is reused with only its price changed.
		if (productFpo != null && productFpo.getPartId() != partFpo.getId()) {
			throw new FBException("Product number already is attached to a separate part. Product number: " + partNum);
		}

		if (productFpo == null) {
			productFpo = new ProductFpo();
			productFpo.setPartId(partFpo.getId());
			productFpo.setNum(partNum);
			productFpo.setDescription(partDesc);
			productFpo.setUomId(partFpo.getUomId());
		}

		Money price = row.getMoney(COL_PRICE);
		// A blank price is stored as zero, overwriting any existing product price.
		if (price == null) {
			price = Money.ZERO;
		}

		productFpo.setPrice(price);
		productFpo = getProductRepository().save(productFpo);

		// update default product on part
		partFpo.setDefaultProductId(productFpo.getId());
		// The second part save stores the default product id, which exists only after the product
		// save above.
		partFpo = getPartRepository().save(partFpo);

		// create or update default vendor
		String vendorName = row.getString(COL_VENDOR);
		if (!Util.isEmpty(vendorName)) {
			VendorFpo vendorFpo = getVendorRepository().findByName(vendorName);
			if (vendorFpo == null) {
				throw new FBException("Unable to find vendor. Vendor name: " + vendorName);
			}

			// Looks for an existing link by vendor, part and UOM; if one is found, only its last
			// cost is updated and its default flag is left as is.
			VendorPartFpo vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(vendorFpo.getId(), partFpo.getId(), uomFpo.getId());
			if (vendorPartFpo == null) {
				vendorPartFpo = new VendorPartFpo();
				vendorPartFpo.setPartId(partFpo.getId());
				vendorPartFpo.setVendorId(vendorFpo.getId());
				vendorPartFpo.setVendorPartNumber(partNum); // default to the part number
				vendorPartFpo.setUomId(uomFpo.getId());
				vendorPartFpo.setUserId(getUserID());

				// reset other default flags
				VendorPartFpo defaultVendorPart = getVendorPartRepository().findDefaultForPartId(partFpo.getId());
				if (defaultVendorPart != null) {
					defaultVendorPart.setDefaultFlag(false);
				}
				// A newly created vendor link is always marked as the part's default.
				vendorPartFpo.setDefaultFlag(true);
			}

			// update cost
			vendorPartFpo.setLastCost(partCost);

			getVendorPartRepository().save(vendorPartFpo);
		}

		// update inventory quantity
		Quantity quantity = row.getQuantity(COL_QTY);
		// Blank, zero or negative quantities skip the inventory step entirely, so a row can set up
		// a part without stock.
		if (quantity != null && quantity.greaterThan(Quantity.ZERO)) {
			UOM uom = UOMUtil.getUom(uomFpo.getId(), true);
			UOMQuantityImpl uomQuantity = new UOMQuantityImpl(quantity, uom);

			try {
				// Checks that the quantity in the row's UOM can be converted; a failure is
				// reported as not convertible to each.
				UOMUtil.testQuantityWithUOM(uomQuantity);
			} catch (FbiException e) {
				throw new FBException("The quantity cannot be converted to each.", e);
			}

			// Stock goes to the default stock location of the importing user's default location
			// group.
			int locationGroupId = logicLocationGroup.getDefaultLocationGroupId(getUserID());
			LocationFpo defaultLocation = getLocationRepository().findDefaultLocationByType(LocationTypeConst.STOCK.getId(), locationGroupId);
			if (defaultLocation == null) {
				throw new FBException("Unable to find the default stock location.");
			}

			// The inventory logic reads the part from the part cache, which a new part is not in yet.
			ServerCache.addCacheObject(CacheListType.PART, logicPart.getPartSearch(partFpo));
			// Any exception from the cycle is rethrown as FBException carrying the part number.
			try {
				logicInventory.cycleByLocation(null, quantity, partCost, defaultLocation.getId(), partFpo.getId(),
						null, "Added through csv import.", 0, 0, true, null, false, null);
			} catch (Exception e) {
				throw new FBException("Unable to add inventory for part: " + partFpo.getNum(), e);
			}
		}

		// add to part cache
		PartSearchImpl partSearch = logicPart.getPartSearch(partFpo);
		// The cache is refreshed after all saves, so the entry reflects the default product id;
		// the product search entry is then built from this part search.
		ServerCache.addCacheObject(CacheListType.PART, partSearch);

		// add to product cache
		ProductSearchImpl productSearch = logicProduct.getProductSearch(productFpo, partSearch);
		ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
	}

	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		// no export
		return new ArrayList<StringRowData>();
	}

	/**
	 * The same single header row serves import and export; isImport is not consulted.
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(DEFAULT_HEADER));
		return headerList;
	}
}
