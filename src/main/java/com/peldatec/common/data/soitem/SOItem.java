/*
 * Holds one sales-order line. It wraps a SalesOrderItemFpo record together with its product, part,
 * unit of measure, kit-parent link and manufacture-order items, and keeps the record's quantity,
 * price, adjustment, tax and total fields consistent as they change. Setters such as setQuantity,
 * setDiscount, setTaxRate, setNote and setSubtotalName rewrite the record's type and figures, and
 * they route through setQtyToFulfill and recalculateTotals so the stored total follows quantity,
 * unit price and adjust amount. When an owning SO is attached, kit items reach their children
 * through it to share tax settings, scheduled dates and rolled-up cost. Remote lookups go through
 * an EVEManager request/response and are skipped without one; MO item deletion falls back to a
 * BaseModule repository.
 */
package com.peldatec.common.data.soitem;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.util.DateUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.util.PropertyUtil;
import com.peldatec.eve.event.MesgConst;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SOItem implements Serializable, Cloneable {

	/**
	 * Default description that setSubtotalName stores when it is given a null or empty name.
	 */
	public static final String SUBTOTAL_STR = "Subtotal";

	/**
	 * Neither connection is serialized, so after deserialization both are null until setEveManager
	 * or setEveModule is called; methods that send requests then skip their lookups.
	 */
	private transient EVEManager eveManager;
	private transient BaseModule eveModule;

	/**
	 * Cache filled lazily by getUom from the record's UOM ID; setUomId clears it so the next
	 * getUom reloads.
	 */
	private transient UOM uom;

	/**
	 * Backing record; nearly every getter and setter here reads or writes through it, and clone
	 * deep-copies it.
	 */
	private SalesOrderItemFpo salesOrderItemFpo;

	private PartFpo partFpo;
	private ProductFpo productFpo;

	/**
	 * Created lazily by getMoItems, so that getter never returns null even when this field is.
	 */
	private ArrayList<MOItem> moItems;

	private boolean isBTO = false;
	private SO so = null;

	/**
	 * Link whose recordId2 holds the parent kit item's ID; null means this item has no kit parent.
	 */
	private ObjectToObjectFpo kitParentLink;
	/**
	 * Identifier used before the record is saved; getBestID falls back to it while the record ID
	 * is not positive.
	 */
	private int tempID = 0;

	private ArrayList<String[]> trackNumbers = null;

	/**
	 * Both account IDs are assigned only by setDiscount, copied from the discount record.
	 */
	private int expenseAccountID;
	private int incomeAccountID;

	private PricingManager pricingManager = null;

	private Quantity qtyAvailable;

	/**
	 * Kept apart from the record's adjust amount so updateAdjustments can add it to the MO price
	 * adjustments.
	 */
	private Money kitAdjustAmount = Money.ZERO;

	private boolean showChildren = false;

	private String taxCode;

	/**
	 * Evaluated once when the instance is built; the non-US paths below give each item its own tax
	 * rate.
	 */
	private boolean isNotUs = !PropertyUtil.isUs();

	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	private List<CustomField> customFieldList;

	/**
	 * Leaves the SO, managers, status and UOM unset; only an empty record is created.
	 */
	public SOItem() {
		salesOrderItemFpo = new SalesOrderItemFpo();
	}

	/**
	 * Goes through init, so the item starts as ENTERED with the EACH unit of measure.
	 */
	public SOItem(EVEManager eveManager, SO so) {
		this.eveManager = eveManager;
		init(so);
	}

	public SOItem(BaseModule eveModule, SO so) {
		this.eveModule = eveModule;
		init(so);
	}

	/**
	 * Wraps an existing record as it is; the SO, managers and product data stay unset until their
	 * setters are called.
	 */
	public SOItem(SalesOrderItemFpo soItemFpo) {
		this.salesOrderItemFpo = soItemFpo;
		this.trackNumbers = null;
	}

	/**
	 * setUomId also drops any cached UOM, so getUom resolves EACH on first use.
	 */
	private void init(SO so) {
		salesOrderItemFpo = new SalesOrderItemFpo();
		setStatus(SOItemStatusConst.ENTERED);
		setUomId(UOMConst.EACH.getId());
		this.so = so;
		this.trackNumbers = null;
	}

	public PricingManager getPricingManager() {
		return pricingManager;
	}

	public void setPricingManager(PricingManager pricingManager) {
		this.pricingManager = pricingManager;
	}

	/**
	 * Gets the best ID to use for this item. This will be either it's database ID (if saved) or its temp one.
	 *
	 * @return The best ID to use for this item.
	 */
	public int getBestID() {
		// A positive record ID means the item is saved; otherwise tempID is returned, e.g. ID 0
		// with tempID 7 yields 7.
		if (salesOrderItemFpo.getId() > 0) {
			return salesOrderItemFpo.getId();
		} else {
			return tempID;
		}
	}

	public int getTempID() {
		return tempID;
	}

	public void setTempID(int tempID) {
		this.tempID = tempID;
	}

	/**
	 * Lazy creation lets callers iterate or add without a null check.
	 */
	public ArrayList<MOItem> getMoItems() {
		if (moItems == null) {
			moItems = new ArrayList<>();
		}
		return moItems;
	}

	public void setMoItems(ArrayList<MOItem> moItems) {
		this.moItems = moItems;
	}

	public void setBTO(boolean BTO) {
		isBTO = BTO;
	}

	public boolean isBTO() {
		return isBTO;
	}

	/**
	 * Sets the product pricing information on an existing item.
	 * 
	 * @param modifiedProductFpo The product to use.
	 * @param partFpo The part to use.
	 * @param pricing The priceing manager to use.
	 * @param customerPartNum The customer part number.
	 * @param markupCost The markup cost.
	 */
	public void setProductPricing(ProductFpo modifiedProductFpo, PartFpo partFpo, PricingManager pricing,
			String customerPartNum, Money markupCost) {

		// Only a product with a positive ID replaces the description, number, UOM and item type;
		// otherwise the existing fields stay and only tax, price, markup and customer number are
		// applied.
		if (modifiedProductFpo.getId() > 0) {
			setData(modifiedProductFpo, partFpo);
			setTypeID(modifiedProductFpo.getDefaultSoItemType());
		}

		// Outside the US the item tax comes from the product's tax ID, unless the SO's own rate
		// takes precedence.
		if (isNotUs) {
			setItemTaxRateBySoOrRecord(modifiedProductFpo);
		}

		// change our local variables and
		// prices here
		if (pricing != null) {
			setPricingManager(pricing);
			// Prices are looked up for the SO's creation date when an SO is attached, else for the
			// current moment.
			Date date = (so == null)
					? new Date()
					: so.getSoFpo().getDateCreated();
			updateToBestPrice(date);
		}

		// Markup sign follows the item type: for a normal sale -5 becomes 5, while for a credit
		// return or misc credit 5 becomes -5.
		if (markupCost != null) {
			if (modifiedProductFpo.getDefaultSoItemType() != SOItemTypeConst.CREDIT_RETURN.getId()
					&& modifiedProductFpo.getDefaultSoItemType() != SOItemTypeConst.MISC_CREDIT.getId()) {
				markupCost = markupCost.abs();
			} else {
				markupCost = markupCost.abs().negate();
			}
			salesOrderItemFpo.setMarkupCost(markupCost);
		}

		// A null or blank customer part number is stored as an empty string, never as null.
		if(!Util.isEmpty(customerPartNum)) salesOrderItemFpo.setCustomerPartNum(customerPartNum);
        else salesOrderItemFpo.setCustomerPartNum("");

	}

	/**
	 * Sets the product ID on a SOItem, and the product is then looked up and its information is populated.
	 *
	 * @param productID The product ID of the product to use.
	 * @param customerID The customer ID of the customer.
	 */
	public void setProductID(int productID, int customerID) {
		// The product ID is stored first, so it stays set even when there is no manager or no
		// response.
		salesOrderItemFpo.setProductId(productID);
		if (eveManager != null) {
			EVEvent request = eveManager.createRequest(MethodConst.GET_PRODUCT_DETAILS);
			// A customerID of -1 leaves the customer key out of the request.
			if (customerID != -1) {
				request.add("customer ID", customerID);
			}
			request.add("ID", productID);
			EVEvent response = eveManager.sendAndWait(request);
			// With no response only the product ID is changed.
			if (response == null) {
				return;
			}

			ProductFpo productFpo = response.getObject("Product", ProductFpo.class);
			PartFpo partFpo = response.getObject("Part", PartFpo.class);
			PricingManager manager = response.getObject("pricing manager", PricingManager.class);

			// setCustomerPartNum sends a second request and stores its result, which
			// setProductPricing then writes again along with the product, part, pricing manager
			// and part cost from the first response.
			setProductPricing(productFpo, partFpo, manager, setCustomerPartNum(customerID, productID),
					(Money) response.getObject(KeyConst.PART_COST));
		}
	}

	/**
	 * Stores the looked-up customer part number and returns it; without a manager it returns an
	 * empty string and leaves the record untouched.
	 */
	public String setCustomerPartNum(int customerID, int productID) {

		if (eveManager != null) {
			EVEvent request = eveManager.createRequest(MethodConst.GET_CUSTOMER_PART_NUM_BY_CUSTOMER_AND_PRODUCT);
			request.add(KeyConst.PRODUCT_ID, productID);
			request.add(KeyConst.CUSTOMER_ID, customerID);
			EVEvent response = eveManager.sendAndWait(request);

			// A null response or one without the customer part key clears the stored number to an
			// empty string.
			if (response != null && response.contains(KeyConst.CUSTOMER_PART)) {
				salesOrderItemFpo.setCustomerPartNum(response.getString(KeyConst.CUSTOMER_PART));
			} else {
				salesOrderItemFpo.setCustomerPartNum("");
			}
			return salesOrderItemFpo.getCustomerPartNum();
		}

		return "";
    }

    /**
     * Picks an item tax rate ID from the record: the product's tax ID, the discount's tax rate ID,
     * in Australia the rate whose code is GST, else 0. It then resolves the rate from the cache,
     * where an SO-level rate usually wins over the item rate.
     */
    public void setItemTaxRateBySoOrRecord(Object record) {
		int taxRateId;
		if (record instanceof ProductFpo) {
			taxRateId = ((ProductFpo) record).getTaxId();
		} else if (record instanceof DiscountFpo) {
			taxRateId = ((DiscountFpo) record).getTaxRateId();
		} else if (PropertyUtil.isAu()) {
			taxRateId = getTaxRateId();
		} else {
			taxRateId = 0;
		}

		TaxRateSearch tax;
		// Requires an attached SO. Example: SO rate 4 and item rate 9 at zero percent, in Canada
		// or internationally with the always-use-item-tax property on, gives rate 9; with the
		// property off it gives rate 4.
		if (so.getSoFpo().getTaxRateId() > 0) {
			TaxRateSearch itemTax = CacheListType.TAX.getFbData(taxRateId);
			if (itemTax != null && itemTax.getRate() == 0 && PropertyUtil.isCaOrInternational() && SystemPropertyConst.TAX_RATE_CA_ALWAYS_USE_ITEM_TAX_WHEN_ZERO.getBoolean()) {
				tax = itemTax;
			} else {
				tax = CacheListType.TAX.getFbData(so.getSoFpo().getTaxRateId());
			}
		} else if (taxRateId > 0) {
			// Without an SO rate a positive item rate is used; otherwise the code falls back to
			// cache entry 1.
			tax = CacheListType.TAX.getFbData(taxRateId);
		} else {
			tax = CacheListType.TAX.getFbData(1);	//Default to none in case there is no default.
		}
		setItemTaxRate(tax);
	}

	/**
	 * Case-insensitive search of the tax cache by code; returns 0 when no rate has that code.
	 */
	private int getTaxRateId() {
		TaxRateSearch taxRate = CacheListType.TAX.getByPropertyIgnoreCase("GST", TaxRateSearch::getTaxCode);
		if(taxRate!=null) return taxRate.getId();
		return 0;
	}

	/**
	 * A null rate is replaced by a new TaxRateSearch, so the record takes whatever ID, code and
	 * rate that empty object reports rather than failing.
	 */
	public void setItemTaxRate(TaxRateSearch taxRate) {
		if (taxRate == null) {
			taxRate = new TaxRateSearch();
		}
		salesOrderItemFpo.setTaxId(taxRate.getId());
		setTaxCode(taxRate.getTaxCode());
		salesOrderItemFpo.setTaxRate(taxRate.getRate());
	}

	public ArrayList<String[]> getTrackNumbers() {
		return trackNumbers;
	}

	public void setTrackNumbers(ArrayList<String[]> trackNumbers) {
		this.trackNumbers = trackNumbers;
	}

	/**
	 * Writes the number only; the product and part data are not changed.
	 */
	public void setProductNumNoLookup(String productNum) {
		salesOrderItemFpo.setProductNum(productNum);
	}


	// updates the items product num (no lookup performed!)
	public void setProductNum(String productNum) {
		salesOrderItemFpo.setProductNum(productNum);
	}

	/**
	 * For a kit with an SO, each non-tax child is given this flag plus the kit's current tax code,
	 * rate and ID, and a child that is itself a kit cascades further. If any child is already past
	 * entry, the whole call returns early and even the kit's own flag stays as it was.
	 */
	public void setTaxableFlag(boolean isTaxable) {
		if (salesOrderItemFpo.getTypeId() == SOItemTypeConst.KIT.getId() && so != null) {
			if (!canChangeTaxable()) {
				return;
			}
			List<SOItem> childSOItems = so.getLinkedSoItems(getBestID());
			for (SOItem childSoItem : childSOItems) {
				if (childSoItem.salesOrderItemFpo.getTypeId() != SOItemTypeConst.TAX.getId()) {
					childSoItem.setTaxableFlag(isTaxable);
					childSoItem.setTaxCode(getTaxCode());
					childSoItem.getSalesOrderItemFpo().setTaxRate(getSalesOrderItemFpo().getTaxRate());
					childSoItem.getSalesOrderItemFpo().setTaxId(getSalesOrderItemFpo().getTaxId());
				}
			}
		}
		salesOrderItemFpo.setTaxableFlag(isTaxable);
	}

	/**
	 * True only when every linked child has nothing fulfilled and is not fulfilled, closed short
	 * or void; an empty child list gives true.
	 */
	private boolean canChangeTaxable() {
		List<SOItem> childSOItems = so.getLinkedSoItems(getBestID());
		for (SOItem childSoItem : childSOItems) {
			boolean canChangeTaxable = (childSoItem.salesOrderItemFpo.getQtyFulfilled().isZero()
					&& (childSoItem.getStatus() != SOItemStatusConst.FULFILLED)
					&& (childSoItem.getStatus() != SOItemStatusConst.CLOSED_SHORT)
					&& (childSoItem.getStatus() != SOItemStatusConst.VOID));
			if (!canChangeTaxable) {
				return false;
			}
		}
		return true;
	}

	// sets the tableID2 link to the parent kit item
	public void setKitParentLink(int kitSoItemID) {
		// The link record is built once with both table IDs set to SO item; later calls only
		// replace the parent ID in recordId2.
		if (kitParentLink == null) {
			kitParentLink = new ObjectToObjectFpo();
			kitParentLink.setTableId1(RecordTypeConst.SO_ITEM.getId());
			kitParentLink.setTableId2(RecordTypeConst.SO_ITEM.getId());
			kitParentLink.setTypeId(30);
		}
		kitParentLink.setRecordId2(kitSoItemID);
	}

	// gets the soitem id of the kit parent item
	public int getKitParentLink() {
		// Returns 0 when there is no link; hasKitParentLink tests for the record itself, so a link
		// holding ID 0 still counts as a parent link.
		if (kitParentLink == null) {
			return 0;
		}
		return kitParentLink.getRecordId2();
	}

	// returns whether or not this item has a parent kit item
	public boolean hasKitParentLink() {
		return (kitParentLink != null);
	}

	/**
	 * This determines whether this child item is part of a kit that's been priced.
	 * @return True if 'this' is child of a kit where the kit is 'use price as entered'.
	 */
	public boolean isKitHeaderOfThisChildPriced() {
		// Needs both a parent link and an SO; false when the parent item is not found or has no
		// product.
		if (hasKitParentLink() && so != null) {
			SOItem kitItem = so.getItemById(getKitParentLink());
			return kitItem != null && kitItem.getProductFpo() != null && kitItem.getProductFpo().isUsePriceFlag();
		}
		return false;
	}

	/**
	 * Part type 0 stands in when there is no part. Cost-editable lines and fulfilled lines report
	 * the entered unit cost, and all others report the markup cost.
	 */
	private Money getOwnMarginUnitCost() {
		int partType = (partFpo != null) ? partFpo.getTypeId() : 0;
		if (ableToEditCost(getType().getId(), partType) || (getStatus() == SOItemStatusConst.FULFILLED)) {
			return salesOrderItemFpo.getUnitCost();
		} else {
			return salesOrderItemFpo.getMarkupCost();
		}
	}

	/**
	 * Gets the Cost of this item.
	 *
	 * @return The Cost of this item if it can be edited or its status is FULFILLED, otherwise the Markup Cost. For a
	 * kit that uses its entered price, the children's costs are rolled up into it.
	 */
	public Money getMarginUnitCost() {
		// Only a kit whose product uses its entered price rolls up child costs; other kits and
		// plain items report their own cost.
		if (getType() == SOItemTypeConst.KIT && productFpo != null && productFpo.isUsePriceFlag()) {
			return getKitRolledUpUnitCost();
		}
		return getOwnMarginUnitCost();
	}

	/**
	 * Example: kit quantity 2 with own cost 1.00, a part child of quantity 4 at 3.00, a note
	 * child, and a sub-kit child of quantity 2 rolled up to 5.00 gives (12 + 10) / 2 = 11, so
	 * 12.00. A zero kit quantity returns the own cost before any division.
	 */
	private Money getKitRolledUpUnitCost() {
		Money marginCost = getOwnMarginUnitCost();
		if (so == null || getQuantity().isZero()) {
			return marginCost;
		}

		Money kitRolledUpCost = Money.ZERO;
		List<SOItem> childItems = so.getLinkedSoItems(getBestID());
		for (SOItem childItem : childItems) {
			SOItemTypeConst childItemType = childItem.getType();
			if (!doesNotContributeCostToKit(childItemType)) {
				Money childMarginCost = (childItemType == SOItemTypeConst.KIT) ? childItem.getKitRolledUpUnitCost()
						: childItem.getOwnMarginUnitCost();
				kitRolledUpCost = kitRolledUpCost.add(childMarginCost.multiply(childItem.getQuantity()));
			}
		}
		// Spread the children's cost over the kit quantity.
		kitRolledUpCost = kitRolledUpCost.divide(getQuantity());
		return marginCost.add(kitRolledUpCost);
	}

	/**
	 * See if the item provided will contribute to cost for Kit purposes.
	 *
	 * @param type Type of item to check.
	 * @return 'true' if item does not contribute to kit cost, otherwise 'false'.
	 */
	public static boolean doesNotContributeCostToKit(SOItemTypeConst type) {
		boolean result;
		switch (type) {
			case NOTE:
			case SUBTOTAL:
			case DISCOUNT_AMOUNT:
			case DISCOUNT_PERCENTAGE:
			case TAX:
			case ASSOC_PRICE:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	public ObjectToObjectFpo getKitParentLinkRecord() {
		return kitParentLink;
	}

	public void setKitParentLinkRecord(ObjectToObjectFpo kitParentLink) {
		this.kitParentLink = kitParentLink;
	}

	/**
	 * Always reprices for the new quantity.
	 */
	public void setQuantity(Quantity qtyOrdered) {
		setQuantity(qtyOrdered, true);
	}

	/**
	 * The quantity is stored before repricing so price breaks see the new amount; with updatePrice
	 * false the unit price is left as it was.
	 */
	public void setQuantity(Quantity qtyOrdered, boolean updatePrice) {
		setQtyToFulfill(qtyOrdered);
		if (updatePrice) {
			updateToBestPrice(so == null ? new Date() : so.getSoFpo().getDateCreated());
			recalculateTotals();
		}


		// For non-inventory, shipping and service parts the total cost is rebuilt from standard
		// cost times quantity and converted from the part's UOM to the item's UOM, whether or not
		// the price was updated.
		if(this.getPartFpo() != null && (this.getPartFpo().getTypeId() == PartTypeConst.NON_INVENTORY.getId() ||
											this.getPartFpo().getTypeId() == PartTypeConst.SHIPPING.getId() ||
											this.getPartFpo().getTypeId() == PartTypeConst.SERVICE.getId()) ){
			Money totalCost = this.getPartFpo().getStdCost().multiply(qtyOrdered);
			totalCost = UOMUtil.convertMoney(totalCost, this.getPartFpo().getUomId(), this.getUom().getUomId());
			this.salesOrderItemFpo.setTotalCost(totalCost);
		}
	}

	public void setQtyToFulfill(Quantity newQtyOrdered) {

		// The per-unit adjustment is read before the quantity changes so it scales with it: an
		// adjustment of 10 on quantity 2 becomes 20 when the quantity is set to 4.
		Money unitAdjustAmount = getUnitAdjustAmount();

		salesOrderItemFpo.setQtyToFulfill(newQtyOrdered);
		salesOrderItemFpo.setAdjustAmount(unitAdjustAmount.multiply(newQtyOrdered));

		recalculateTotals();

		updateMoItems();
	}

	/**
	 * Rescales this item's manufacture-order items to the current quantity. It finds the top MO
	 * item, takes the finished-good quantity per build for this part, converts the quantity to
	 * build through item, product, part and BOM units, and rounds up to whole builds.
	 */
	public void updateMoItems() {
		// Nothing to do without MO items or with an unset UOM.
		if (Util.isEmpty(getMoItems()) || salesOrderItemFpo.getUomId() <= 0) {
			return;
		}

		// The top MO item is the first one whose parent item ID is 0; without it the items are
		// left alone.
		MOItem parentMoItem = null;
		for (MOItem moItem : getMoItems()) {
			if (moItem.getParentItemID() == 0) {
				parentMoItem = moItem;
				break;
			}
		}

		if (parentMoItem == null) {
			return;
		}

		MOItem moItemTemp;
		Quantity oneFinishedGoodQty = Quantity.ZERO;
		int bomItemUomId = 0;

		for (int i = 0; i < getMoItems().size(); i++) {
			moItemTemp = getMoItems().get(i);
			if ((moItemTemp.getType() == BOMItemTypeConst.FINISHED_GOOD || moItemTemp.getType()
					== BOMItemTypeConst.REPAIR_FG) && moItemTemp.getParentItemID() == parentMoItem.getID() && moItemTemp
					.getPartId() == getPartID()) {
				// Finished goods per build: a finished-good quantity of 6 under a parent quantity
				// of 2 gives 3.
				oneFinishedGoodQty = moItemTemp.getQtyToFulfill().divide(parentMoItem.getQtyToFulfill().doubleValue());
				bomItemUomId = moItemTemp.getUOM().getUomId();
				break;
			}
		}

		// A missing or non-positive per-build quantity leaves the MO items unchanged.
		if (oneFinishedGoodQty.lessThanOrEqualTo(Quantity.ZERO)) {
			return;
		}

		Quantity convertedFromMoItemQty = getQuantityToBuild();
		// Requires product and part data to be set, since their UOM IDs drive the conversions.
		Quantity soItemQtyInProductUom = UOMUtil.convertQty(convertedFromMoItemQty, salesOrderItemFpo.getUomId(), getProductFpo().getUomId());
		Quantity soItemQtyInPartUom = UOMUtil.convertQty(soItemQtyInProductUom, getProductFpo().getUomId(), getPartFpo().getUomId());

		Quantity soItemQtyInPartUomInBomUom = UOMUtil.convertQty(soItemQtyInPartUom, getPartFpo().getUomId(), bomItemUomId);
		// Example: 10 units at 3 per build gives 3.33, rounded up to 4; 3 × 4 = 12 covers 10, so
		// the loop below adds nothing.
		Quantity newQtyForFG = soItemQtyInPartUomInBomUom.divide(oneFinishedGoodQty);
		newQtyForFG = newQtyForFG.roundUp();
		// Guards against rounding leaving the builds short of the requested amount by adding one
		// build at a time.
		while (soItemQtyInPartUomInBomUom.greaterThan(oneFinishedGoodQty.multiply(newQtyForFG))) {
			newQtyForFG = newQtyForFG.add(Quantity.ONE);
		}

		// Zero or fewer builds, as when stock already covers a short-quantity BOM, removes the MO
		// items entirely.
		if (newQtyForFG.lessThanOrEqualTo(Quantity.ZERO)) {
			// Delete MoItems
			if (eveManager != null) {
				EVEvent deleteMOIsRequestEvent = eveManager.createRequest(MethodConst.DELETE_MO_ITEMS);
				deleteMOIsRequestEvent.addList("moItem", getMoItems());
				eveManager.send(deleteMOIsRequestEvent);
			} else {
				for (MOItem moItemToDelete : getMoItems()) {
					eveModule.getManufactureOrderItemRepository().delete(moItemToDelete.getID());
				}
			}
			// Replacing the list drops the deleted items from this SO item.
			setMoItems(new ArrayList<MOItem>());
		} else {
			LogicManufactureOrder.updateMoItemQuantities(getMoItems(), newQtyForFG);
		}
	}

	/**
	 * The first MO item's BOM decides. No BOM, or an auto-create type other than SHORT_QTY, builds
	 * the full quantity; SHORT_QTY builds only the shortfall. Example: quantity 10 with 4
	 * available builds min(10, 6) = 6, and with -3 available min(10, 13) = 10. A null availability
	 * counts as zero.
	 */
	private Quantity getQuantityToBuild() {
		boolean customBOM = (getMoItems().get(0)).getBom() == null;
		Quantity soItemQtyToBuild;
		if (customBOM || (getMoItems().get(0)).getBom().getAutoCreateType() != BOMAutoCreateTypeConst.SHORT_QTY) {
			soItemQtyToBuild = salesOrderItemFpo.getQtyToFulfill();
		} else {
			Quantity qtyAvailable = getQtyAvailable();
			if (qtyAvailable == null) {
				qtyAvailable = Quantity.ZERO;
			}
			soItemQtyToBuild = Quantity.min(salesOrderItemFpo.getQtyToFulfill(),
					salesOrderItemFpo.getQtyToFulfill().subtract(qtyAvailable));
		}
		return soItemQtyToBuild;
	}

	public Quantity getQuantity() {
		return salesOrderItemFpo.getQtyToFulfill();
	}

	public SOItemTypeConst getType() {
		return SOItemTypeConst.getConstant(
				salesOrderItemFpo.getTypeId());
	}

	public void setType(SOItemTypeConst type) {
		setTypeID(type.getId());
	}

	/**
	 * Switching to SUBTOTAL also runs the default subtotal setup, which resets the description,
	 * quantity and taxable flag.
	 */
	public void setTypeID(int typeID) {
		salesOrderItemFpo.setTypeId(typeID);
		if (typeID == SOItemTypeConst.SUBTOTAL.getId()) {
			setSubtotalName(null);
		}
	}

	/**
	 * Subtotal lines get quantity 1 and are not taxable; outside the US they are also given tax
	 * cache entry 1.
	 */
	public void setSubtotalName(String subtotalName) {
		if (Util.isEmpty(subtotalName)) {
			subtotalName = SUBTOTAL_STR;
		}
		salesOrderItemFpo.setTypeId(SOItemTypeConst.SUBTOTAL.getId());
		salesOrderItemFpo.setDescription(subtotalName);
		setQtyToFulfill(Quantity.ONE);
		setTaxableFlag(false);
		if (isNotUs) {
			setItemTaxRate(CacheListType.TAX.getFbData(1));
		}
	}

	/**
	 * Unlike subtotals, notes are given tax cache entry 1 in every region; getTotalPriceNotRounded
	 * counts them as zero.
	 */
	public void setNote(String description) {
		salesOrderItemFpo.setTypeId(SOItemTypeConst.NOTE.getId());
		salesOrderItemFpo.setDescription(description);
		setQtyToFulfill(Quantity.ONE);
		setTaxableFlag(false);
		setItemTaxRate(CacheListType.TAX.getFbData(1));
	}

	/**
	 * @param taxRateID The tax rate record ID to set this SOItem to represent.
	 * @return The TaxRateSearch that this corresponds to, null if the ID didn't exist.
	 */
	public TaxRateSearch setTaxRate(int taxRateID) {
		TaxRateSearch taxRate = CacheListType.TAX.getFbData(taxRateID);
		if (taxRate == null) {
			return null;
		}

		// these are on automatically since tax needs to have them done
		setQtyToFulfill(Quantity.ONE);
		setTaxableFlag(false);
		setTaxCode(taxRate.getTaxCode());

		// set the type to be what it is
		setType(SOItemTypeConst.TAX);
		if (taxRate.getType() == TaxRateTypeConst.PERCENTAGE) {
			salesOrderItemFpo.setAdjustPercentage(new Percent(taxRate.getRate()));
		} else {
			salesOrderItemFpo.setUnitPrice(taxRate.getAmount());
			salesOrderItemFpo.setTotalPrice(taxRate.getAmount());
		}

		// we want the name to show up in the SO Item Table
		salesOrderItemFpo.setProductNum(taxRate.getName());
		// The item's own tax rate is zeroed so the tax line is not taxed itself, while its tax ID
		// points at the rate it represents.
		salesOrderItemFpo.setTaxId(taxRateID);
		salesOrderItemFpo.setTaxRate(0);
		salesOrderItemFpo.setDescription(taxRate.getDescription());
		return taxRate;
	}

	/**
	 * The given amount overwrites the unit and total price even for a percentage rate, which keeps
	 * its adjust percentage as well.
	 */
	public void setTaxRate(int taxRateID, Money taxAmount) {
		TaxRateSearch taxRate = setTaxRate(taxRateID);
		if (taxRate != null) {
			salesOrderItemFpo.setUnitPrice(taxAmount);
			salesOrderItemFpo.setTotalPrice(taxAmount);
		}
	}

	/**
	 * Treats the supplied price as already in the home currency.
	 */
	public void setDiscount(int discountID, Money discountUnitPrice) {
		setDiscount(discountID, discountUnitPrice, true);
	}

	/**
	 * This will put the adjustAmount in the home currency.  If current FC isn't currency of the text amount, you must
	 * pass a false for isHomeCurrency.
	 */
	public void setDiscount(int discountID, Money discountUnitPrice, boolean isHomeCurrency) {
		// An unknown discount ID leaves the item untouched.
		DiscountFpo discountFpo = CacheListType.DISCOUNT.getFbData(discountID);
		if (discountFpo == null) {
			return;
		}

		// these are on automatically since tax needs to have them done
		setQtyToFulfill(Quantity.ONE);
		setTaxableFlag(discountFpo.isTaxableFlag());
		// The discount's expense and income accounts are kept for getExpenseAccountID and
		// getIncomeAccountID.
		expenseAccountID = discountFpo.getExpenseAsAccountId();
		incomeAccountID = discountFpo.getIncomeAsAccountId();

		if (discountFpo.getTypeId() == ItemAdjustTypeConst.AMOUNT.getId()) {
			setType(SOItemTypeConst.DISCOUNT_AMOUNT);

			// get the unit price
			if (discountUnitPrice == null || discountUnitPrice.isZero() || discountUnitPrice.isPositive()) {
				discountUnitPrice = discountFpo.getAmount().negate();
			}

			// Invoice item amounts standard get entered in the home currency.  Thus its adjustment should be in the
			// home currency even if the SO is not.
			if (UtilCurrency.isMultiCurrency() && !isHomeCurrency) {
				// This conversion requires an attached SO, whose currency rate is used.
				discountUnitPrice = UtilCurrency.convertToHomeCurrency(discountUnitPrice, so.getSoFpo().getCurrencyRate());
			}

			salesOrderItemFpo.setUnitPrice(discountUnitPrice);
			salesOrderItemFpo.setTotalPrice(discountUnitPrice);
		} else {
			setType(SOItemTypeConst.DISCOUNT_PERCENTAGE);
			salesOrderItemFpo.setAdjustPercentage(discountFpo.getPercentage());
		}


		// Outside the US the line takes the discount's tax rate, subject to the SO-level rate
		// taking precedence.
		if (isNotUs) {
			setItemTaxRateBySoOrRecord(discountFpo);
		}

		// we want the name to show up in the SO Item Table
		salesOrderItemFpo.setProductNum(discountFpo.getName());
		salesOrderItemFpo.setItemAdjustId(discountFpo.getId());
		salesOrderItemFpo.setDescription(discountFpo.getDescription());
	}

	/**
	 * Does nothing without a manager, and throws IllegalArgumentException when there is no reply
	 * or the reply is not a response message.
	 */
	public void setAssocPriceType(int assocPriceTypeID) {
		if (eveManager != null) {
			EVEvent assocPriceTypeReq = eveManager.createRequest(MethodConst.GET_ASSOC_PRICE_TYPE_DETAILS);
			assocPriceTypeReq.add("ID", assocPriceTypeID);
			EVEvent resp = eveManager.sendAndWait(assocPriceTypeReq);

			if ((resp == null) || (resp.getMessageType() != MesgConst.MSG_RESPONSE)) {
				throw new IllegalArgumentException(
						"Unable to find the specified Associated Price Type using ID = " + assocPriceTypeID);
			} else {
				AssocPriceTypeFpo assocPriceTypeFpo = resp.getObject("assocPriceType",
						AssocPriceTypeFpo.class);
				salesOrderItemFpo.setDescription(assocPriceTypeFpo.getName());
				setQtyToFulfill(Quantity.ONE);

				// Outside the US the tax comes from the SO or, with no record, from the regional
				// default; in the US only the price type's taxable flag is applied.
				if (isNotUs) {
					setItemTaxRateBySoOrRecord(null);
				} else {
					setTaxableFlag(assocPriceTypeFpo.isTaxableFlag());
				}

				setTypeID(SOItemTypeConst.ASSOC_PRICE.getId());
			}
		}
	}

	/**
	 * Offline variant: sets name, quantity and type but leaves tax untouched; a null argument is
	 * ignored.
	 */
	public void setAssocPriceType(AssocPriceTypeFpo assocPriceTypeFpo) {
		if (assocPriceTypeFpo == null) {
			return;
		}

		salesOrderItemFpo.setDescription(assocPriceTypeFpo.getName());
		setQtyToFulfill(Quantity.ONE);
		setTypeID(SOItemTypeConst.ASSOC_PRICE.getId());
	}

	/**
	 * Returns 0 when no part is attached.
	 */
	public int getPartID() {
		if (partFpo == null) {
			return 0;
		}
		return partFpo.getId();
	}

	public PartFpo getPartFpo() {
		return partFpo;
	}

	public void setPartFpo(PartFpo partFpo) {
		this.partFpo = partFpo;
	}

	public ProductFpo getProductFpo() {
		return productFpo;
	}

	public void setProductFpo(ProductFpo productFpo) {
		this.productFpo = productFpo;
	}

	public SalesOrderItemFpo getSalesOrderItemFpo() {
		return salesOrderItemFpo;
	}

	public void setSalesOrderItemFpo(SalesOrderItemFpo salesOrderItemFpo) {
		this.salesOrderItemFpo = salesOrderItemFpo;
	}

	/**
	 * Copies the product's identity, description, number and UOM into the record, where the UOM
	 * change also clears the cached unit.
	 */
	public void setData(ProductFpo modifiedProductFpo, PartFpo partFpo) {
		this.productFpo = modifiedProductFpo;
		this.partFpo = partFpo;
		this.getSalesOrderItemFpo().setProductId(modifiedProductFpo.getId());
		this.getSalesOrderItemFpo().setDescription(modifiedProductFpo.getDescription());
		this.getSalesOrderItemFpo().setProductNum(modifiedProductFpo.getNum());
		this.setUomId(modifiedProductFpo.getUomId());

		if (modifiedProductFpo.getQbClassId() > 0) {
			this.getSalesOrderItemFpo().setQbClassId(modifiedProductFpo.getQbClassId());
		}
		//We can override the taxable flag by setting the product to not taxable
		if (!this.getSalesOrderItemFpo().isTaxableFlag() || !modifiedProductFpo.isTaxableFlag()) {
			this.getSalesOrderItemFpo().setTaxableFlag(false);
		}
		// In the US a taxable line takes the SO's tax rate, which needs an attached SO, and any
		// other line takes cache entry 1.
		if (PropertyUtil.isUs()) {
			if (this.getSalesOrderItemFpo().isTaxableFlag()) {
				setItemTaxRate(CacheListType.TAX.getFbData(getSO().getSoFpo().getTaxRateId()));
			} else {
				setItemTaxRate(CacheListType.TAX.getFbData(1)); //Default to none in case there is no default.
			}
		}
	}

	/**
	 * Compares the stored adjust amount with the sum of MO price adjustments and is false without
	 * MO items. Example: MO adjustments of 3 and 2 on a credit return match a stored -5, so no
	 * adjustment is needed.
	 */
	public boolean needPriceAdjustment() {
		if (getMoItems().isEmpty()) {
			return false;
		}

		Money moAdjust = getMOPriceAdjustment();

		//One extra check since for Credit Returns we can't keep the adjustment amounts positive...
		if (getType().getId() == SOItemTypeConst.CREDIT_RETURN.getId()) {
			moAdjust = moAdjust.negate();
		}

		return !(salesOrderItemFpo.getAdjustAmount().equals(moAdjust));
	}

	/**
	 * MO items with a null price adjustment are skipped.
	 */
	private Money getMOPriceAdjustment() {
		Money moAdjust = Money.ZERO;
		for (MOItem moItem : getMoItems()) {
			if (moItem.getPriceAdjustment() != null) {
				moAdjust = moAdjust.add(moItem.getPriceAdjustment());
			}
		}
		return moAdjust;
	}

	/**
	 * Stores MO adjustments plus the kit adjustment as the adjust amount; the total price is not
	 * recalculated here.
	 */
	public void updateAdjustments() {
		if (getMoItems() == null || getMoItems().isEmpty()) {
			return;
		}

		Money moAdjust = getMOPriceAdjustment();
		Money kitAdjust = getKitAdjustAmount();

		Money totalAdjust = moAdjust.add(kitAdjust);
		salesOrderItemFpo.setAdjustAmount(totalAdjust);
	}

	/**
	 * Per-unit share of the adjust amount, e.g. 12 over quantity 3 is 4; zero quantity returns
	 * zero instead of dividing.
	 */
	public Money getUnitAdjustAmount() {
		if (salesOrderItemFpo.getQtyToFulfill().isZero()) {
			return Money.ZERO;
		}
		return salesOrderItemFpo.getAdjustAmount().divide(salesOrderItemFpo.getQtyToFulfill());
	}

	//Used for passing into the MOItem for divy'ing of Adjustments amongst kitted MO items.  Includes only the MO adjustments, to exclude kit adjustment
	// amounts from the unit price adjust amount.  The kit adjustment amounts will be entered elsewhere.
	public Money getMOUnitAdjustAmount() {
		if (salesOrderItemFpo.getQtyToFulfill().isZero()) {
			return Money.ZERO;
		}
		return getMOPriceAdjustment().divide(salesOrderItemFpo.getQtyToFulfill());
	}

	public String getTypeString() {
		return SOItemTypeConst.getName(salesOrderItemFpo.getTypeId());
	}

	public UOM getUom() {
		if (uom == null) {
			uom = UOMUtil.getUom(salesOrderItemFpo.getUomId(), true);
		}
		return uom;
	}

	public void setUomId(int uom) {
		this.uom = null;
		salesOrderItemFpo.setUomId(uom);
	}

	/**
	 * A null unit only clears the cache and leaves the record's UOM ID, so the next getUom reloads
	 * that old ID.
	 */
	public void setUom(UOM uom) {
		this.uom = uom;
		if (uom != null) {
			salesOrderItemFpo.setUomId(uom.getUomId());
		}
	}

	/**
	 * Quick ship requires a status not yet picked, built, fulfilled, voided or closed short, and
	 * excludes subtotals, credit returns, percentage discounts, percentage tax and kits. Lines
	 * with inventory or non-inventory parts are excluded, while lines without a part pass that
	 * check, and the line must also be fulfillable from the SO.
	 */
	public boolean isQuickShippable() {
		PartTypeConst partTypeConst = null;
		if (getPartFpo() != null) {
			partTypeConst = PartTypeConst.getConstant(getPartFpo().getTypeId());
		}
		return (getStatus() != SOItemStatusConst.FULFILLED &&
				getStatus() != SOItemStatusConst.AWAITING_BUILD &&
				getStatus() != SOItemStatusConst.BUILDING &&
				getStatus() != SOItemStatusConst.PICKING &&
				getStatus() != SOItemStatusConst.PICKED &&
				getStatus() != SOItemStatusConst.VOID &&
				getStatus() != SOItemStatusConst.CLOSED_SHORT &&
				getType() != SOItemTypeConst.SUBTOTAL &&
				getType() != SOItemTypeConst.CREDIT_RETURN && // Not allowing credit returns in quick ship.
				getType() != SOItemTypeConst.DISCOUNT_PERCENTAGE && // Not allowing percentage discount items in quick ship.
				// Not allowing percentage tax items in quick ship.
				!(getType() == SOItemTypeConst.TAX && getSalesOrderItemFpo().getAdjustPercentage().greaterThan(0)) &&
				partTypeConst != PartTypeConst.NON_INVENTORY &&
				partTypeConst != PartTypeConst.INVENTORY &&
				getType() != SOItemTypeConst.KIT)
				&& isFulfillableFromSO();
	}


	/**
	 * Fixed tax, amount discounts, misc sales and credits, associated prices and notes can be
	 * fulfilled directly. Fulfilled lines, percentage discounts, subtotals and percentage tax
	 * cannot, and any other line type gives false unless one of the checks below applies.
	 */
	public boolean isFulfillableFromSO() {
		boolean retValue = false;

		if (getStatus() == SOItemStatusConst.FULFILLED) {
			return retValue;
		}

		int type = salesOrderItemFpo.getTypeId();
		if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
				|| type == SOItemTypeConst.SUBTOTAL.getId()
				|| (type == SOItemTypeConst.TAX.getId() && salesOrderItemFpo.getAdjustPercentage().greaterThan(0))) {
			return retValue;
		}

		if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
				|| type == SOItemTypeConst.TAX.getId()) {
			retValue = true;
		} else if (type == SOItemTypeConst.MISC_SALE.getId()
				|| type == SOItemTypeConst.MISC_CREDIT.getId()
				|| type == SOItemTypeConst.ASSOC_PRICE.getId()
				|| type == SOItemTypeConst.NOTE.getId()) {
			retValue = true;
		} else if (getPartFpo() != null
				&& ((getPartFpo().getTypeId() == PartTypeConst.SERVICE.getId()
						&& type != SOItemTypeConst.DROP_SHIP.getId())
						|| type == SOItemTypeConst.SHIPPING.getId())) {
			if (!isBTO()) {
				retValue = true;
			} else {
				for (MOItem moItem : getMoItems()) {
					if (moItem.getType() == BOMItemTypeConst.BOM
							&& moItem.getStatus() ==  MOItemStatusConst.FULFILLED) {
						retValue = true;
						break;
					}
				}
			}
		}
		return retValue;
	}

	public EVEManager getEveManager() {
		return eveManager;
	}

	public void setEveManager(EVEManager eveManager) {
		this.eveManager = eveManager;
	}

	public void setEveModule(BaseModule eveModule) {
		this.eveModule = eveModule;
	}

	/**
	 * Acts only when the date actually changes, which also ends the recursion through kit
	 * children.
	 */
	public void setDateScheduledFulfillment(Date dateScheduledShip) {
		if (!DateUtil.isEqual(this.salesOrderItemFpo.getDateScheduledFulfillment(), dateScheduledShip)) {
			this.salesOrderItemFpo.setDateScheduledFulfillment(dateScheduledShip);

			// A saved kit with a manager pushes its date onto every SO item whose kit parent link
			// is this kit's ID; this needs an attached SO.
			if (getType() == SOItemTypeConst.KIT && salesOrderItemFpo.getId() > 0 && eveManager != null) {
				// change all sub-item's date to kit's date
				int kitID = salesOrderItemFpo.getId();
				ArrayList<SOItem> soItems = (ArrayList) this.getSO().getSoItems();
				for (SOItem kitItem : soItems) {
					if (kitItem.getKitParentLink() == kitID) {
						kitItem.setDateScheduledFulfillment(salesOrderItemFpo.getDateScheduledFulfillment());
					}
				}
			}

			// Now let's update the MoItem's date, if we have any
			LogicManufactureOrder.updateMoItemDateScheduled(getMoItems(), dateScheduledShip);
		}
	}

	/**
	 * @return The unit price, plus any item adjustments.
	 */
	public Money getTotalUnitPrice() {
		// Example: unit price 10 with adjust amount 6 on quantity 3 gives 12.
		Money unitPriceWithAdj = salesOrderItemFpo.getUnitPrice();
		if (salesOrderItemFpo.getAdjustAmount() != null && !salesOrderItemFpo.getAdjustAmount().isZero()) {
			unitPriceWithAdj = unitPriceWithAdj.add(getUnitAdjustAmount());
		}
		return unitPriceWithAdj;
	}

	public SO getSO() {
		return so;
	}

	public void setSO(SO SO) {
		this.so = SO;
	}

	/**
	 * Takes the pricing manager's price for the current quantity and date, or keeps the existing
	 * unit price without one. The total is not recalculated here; setQuantity does that
	 * afterwards.
	 */
	public void updateToBestPrice(Date date) {
		Money bestPrice = salesOrderItemFpo.getUnitPrice();

		if (pricingManager != null) {
			bestPrice = pricingManager.getPrice(salesOrderItemFpo.getQtyToFulfill(), date);
		}

		switch (getType()) {
			case MISC_CREDIT:
			case CREDIT_RETURN:
				// Credit lines are forced negative: 8 becomes -8, and an already negative price
				// stays as it is.
				if (bestPrice.isPositive()) {
					bestPrice = bestPrice.negate();
				}
				break;
		}
		salesOrderItemFpo.setUnitPrice(bestPrice);
	}

	public int getExpenseAccountID() {
		return expenseAccountID;
	}

	public int getIncomeAccountID() {
		return incomeAccountID;
	}

	public Quantity getQtyAvailable() {
		return qtyAvailable;
	}

	public void setQtyAvailable(Quantity qtyAvailable) {
		this.qtyAvailable = qtyAvailable;
	}

	public Money getKitAdjustAmount() {
		return kitAdjustAmount;
	}

	/**
	 * Replaces the record's adjust amount with the kit amount, dropping any MO adjustment there,
	 * and does not recalculate the total.
	 */
	public void setKitAdjustAmount(Money kitAdjust) {
		this.salesOrderItemFpo.setAdjustAmount(kitAdjust);
		this.kitAdjustAmount = kitAdjust;
	}

	public void setShowChildren(boolean showChildren) {
		this.showChildren = showChildren;
	}

	public boolean showChildren() {
		return showChildren;
	}

	public SOItemStatusConst getStatus() {
		return SOItemStatusConst.getConstant(salesOrderItemFpo.getStatusId());
	}

	public void setStatus(SOItemStatusConst status) {
		salesOrderItemFpo.setStatusId(status.getId());
	}

	public void setTaxCode( String taxCode ){
		this.taxCode = taxCode;
	}

	public String getTaxCode(){
		return taxCode;
	}

	/**
	 * Determine if we can edit the costs of this item.
	 * @param soItemTypeId The item type.
	 * @param partTypeId The part type.
	 * @return 'true' if the cost can be edited or 'false' if it cannot.
	 */
	public static boolean ableToEditCost(int soItemTypeId, int partTypeId) {
		return (soItemTypeId == SOItemTypeConst.MISC_SALE.getId())
				|| (soItemTypeId == SOItemTypeConst.MISC_CREDIT.getId())
				|| (partTypeId == PartTypeConst.NON_INVENTORY.getId())
				|| (partTypeId == PartTypeConst.SERVICE.getId())
				|| (partTypeId == PartTypeConst.SHIPPING.getId());
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void setUnitPrice(Money unitPrice) {
		Money oldUnitPrice = getSalesOrderItemFpo().getUnitPrice();
		Money newUnitPrice = unitPrice;

		// The old price is read before this write so listeners receive the old/new pair, and the
		// total is recomputed before the event fires.
		getSalesOrderItemFpo().setUnitPrice(newUnitPrice);

		this.recalculateTotals();

		// Report the event
		if (propertyChangeSupport != null) {
			// PropertyChangeSupport does not fire when old and new values are equal and non-null.
			propertyChangeSupport.firePropertyChange("unitPrice", oldUnitPrice, newUnitPrice);
		}
	}

	/**
	 * Skipped while the unit price is null; the total stored is the rounded one from
	 * getTotalPrice.
	 */
	private void recalculateTotals() {
		if (getSalesOrderItemFpo().getUnitPrice() != null) {
			Money total = getTotalPrice();
			getSalesOrderItemFpo().setTotalPrice(total);
		}
	}

	/**
	 * A null price counts as zero; the result is not written to the record.
	 */
	public Money calcTotalPrice(Quantity qtyOrdered, Money unitPrice) {
		Money retVal;

		if (unitPrice == null) {
			unitPrice = Money.ZERO;
		}

		retVal = unitPrice.multiply(qtyOrdered);

		return retVal;
	}

	/**
	 * Without tax this is the rounded total. With tax and accounting integration, the rounded
	 * total and rounded tax are added; otherwise both are added unrounded and rounded once, which
	 * can differ by a cent.
	 */
	public Money getTotalPrice(boolean includeTax, boolean isAu) {
		if (includeTax) {
			// With QuickBooks integrated, the rounded total and the rounded tax are added together.
			if (AccountingTypeConst.QUICK_BOOKS.isIntegrated()) {
				return getTotalPrice().add(getTaxAmount(isAu));
			} else {
				// Otherwise the unrounded total and tax are added and rounded once.
				return getTotalPriceNotRounded().add(getTaxAmountNotRounded()).round();
			}
		}
		return getTotalPrice();
	}

	/**
	 * Unrounded total times the item's tax rate.
	 */
	public Money getTaxAmountNotRounded() {
		return getTotalPriceNotRounded().multiply(getSalesOrderItemFpo().getTaxRate());
	}

	public Money getTaxAmount(boolean isAu) {
		// Tax is rounded from the unrounded total in Australia with accounting integration, or
		// when the SO's total includes tax; otherwise the rounded total is taxed and rounded
		// again.
		if ((isAu && AccountingTypeConst.QUICK_BOOKS.isIntegrated()) || (so != null && so.getSoFpo().isTotalIncludesTax())) {
			return getTaxAmountNotRounded().round();
		} else {
			return getTotalPrice().multiply(getSalesOrderItemFpo().getTaxRate()).round();
		}
	}

	public Money getTotalPriceNotRounded() {
		Money retVal;

		// Notes count as zero, subtotals and percentage discounts report their stored total, and
		// amount discounts use the unit price without quantity. Tax lines count as zero unless
		// sales tax is tracked.
		switch (SOItemTypeConst.getConstant(getSalesOrderItemFpo().getTypeId())) {
			case NOTE:
				retVal = Money.ZERO;
				break;

			case SUBTOTAL:
			case DISCOUNT_PERCENTAGE:
				retVal = getSalesOrderItemFpo().getTotalPrice(); // for subtotals getTotalPrice is where the value lies
				break;

			case DISCOUNT_AMOUNT:
				retVal = getSalesOrderItemFpo().getUnitPrice();
				break;

			case TAX:
				boolean trackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean();
				if (!trackingSalesTax) {
					retVal = Money.ZERO;
					break;
				} // Else fall through to default.
			default:
				// The adjust amount is a line total, not per unit: 3 × 4.50 + 1.00 = 14.50.
				Money unitPrice = getSalesOrderItemFpo().getUnitPrice();

				retVal = unitPrice.multiply(getSalesOrderItemFpo().getQtyToFulfill());
				retVal = retVal.add(getSalesOrderItemFpo().getAdjustAmount());
		}
		return retVal;
	}

	public Money getTotalPrice() {
		return getTotalPriceNotRounded().round();
	}

	/**
	 * Converts by dividing the unrounded total by the rate, e.g. 100 at rate 1.25 gives 80, then
	 * adds tax computed the unrounded way and rounds once.
	 */
	public Money getCurrencyTotalPrice(boolean includeTax, Quantity currencyRate) {
		if (includeTax) {
			return getTotalPriceNotRounded().divide(currencyRate).add(getCurrencyTaxAmount(true, currencyRate)).round();
		}
		return getTotalPriceNotRounded().divide(currencyRate).round();
	}

	/**
	 * With isAu the tax is taken from the unrounded total; otherwise from the rounded total,
	 * divided by the rate and rounded.
	 */
	public Money getCurrencyTaxAmount(boolean isAu, Quantity currencyRate) {
		if (isAu) {
			return getTotalPriceNotRounded().multiply(getSalesOrderItemFpo().getTaxRate()).divide(currencyRate).round();
		} else {
			return getTotalPrice().multiply(getSalesOrderItemFpo().getTaxRate()).divide(currencyRate).round();
		}
	}

	/**
	 * Unit cost is total cost over quantity; zero quantity returns zero instead of dividing.
	 */
	public Money getUnitCost() {
		if (getSalesOrderItemFpo().getQtyToFulfill().isZero()) {
			return Money.ZERO;
		}
		return getSalesOrderItemFpo().getTotalCost().divide(getSalesOrderItemFpo().getQtyToFulfill());
	}

	/**
	 * Unlike setKitAdjustAmount, this also recalculates the total.
	 */
	public void setAdjustAmount(Money adjustAmount) {
		getSalesOrderItemFpo().setAdjustAmount(adjustAmount);
		this.recalculateTotals();
	}


	/**
	 * Starts from a shallow copy, then gives the copy its own record, part, product, available
	 * quantity and kit amount. Tracking numbers and MO items get new lists that still hold the
	 * same elements; when a list is empty the copy keeps the original's reference. The SO, kit
	 * link, pricing manager, cached unit and change support stay shared.
	 */
	@Override
	public SOItem clone() {
		SOItem copy;
		try {
			copy = (SOItem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("SOItem was not able to be cloned.");
		}
		copy.setSalesOrderItemFpo(getSalesOrderItemFpo().clone());
		if (getPartFpo() != null)
			copy.setPartFpo(getPartFpo().clone());
		if (getProductFpo() != null)
			copy.setProductFpo(getProductFpo().clone());
		if (getQtyAvailable() != null)
			copy.setQtyAvailable(getQtyAvailable().clone());
		// The kit amount is copied on its own, so the cloned FPO keeps its full adjust amount.
		copy.kitAdjustAmount = getKitAdjustAmount().clone();
		if (!Util.isEmpty(getTrackNumbers())) {
			copy.setTrackNumbers((ArrayList<String[]>)getTrackNumbers().clone());
		}
		if (!Util.isEmpty(getMoItems())) {
			copy.setMoItems((ArrayList<MOItem>)getMoItems().clone());
		}
		return copy;
	}
}
