/*
 * Imports and exports kit definitions as CSV made of two row kinds: a Product row that describes
 * the kit itself, followed by KitItem rows for its parts. On import, doImport builds the Product
 * header with one CF- column per product custom field and hands both headers and the injected self
 * bean to doImportIterator. importRow takes one Product row and the shared row iterator. It saves
 * the kit, then pulls the following KitItem rows from that iterator, and steps back one row when
 * it meets the next Product row so that row stays unread. Existing kit items and options are
 * deleted and rebuilt, not merged. Export writes the two header rows, then each kit with its
 * items, and writes optional items in the same grouped shape that import reads back.
 */
package com.dortevia.importexport.impl.product;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.KitOptionFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registers one import name and one export name on this class. The column constants below are the
 * CSV layout shared by import, export and the default header, so renaming one changes the file
 * format in all three places.
 */
@FishbowlImport(name = "ImportKitItems")
@FishbowlExport(name = "ExportKitItems")
public class IEKitItemsImpl extends IEBaseImpl {
	/**
	 * The Flag column separates row kinds, and import compares it case-insensitively. A file must
	 * start a kit with "Product". Inside a kit, "KitItem" rows are read and rows with any other
	 * flag are skipped silently.
	 */
	public static final String COL_FLAG = "Flag";
	public static final String COL_PRODUCT_NUMBER = "ProductNumber";
	public static final String COL_DESCRIPTION = "Description";
	public static final String COL_DETAILS = "Details";
	public static final String COL_PRICE = "Price";
	public static final String COL_SKU = "SKU";
	public static final String COL_UPC = "UPC";
	public static final String COL_ACTIVE = "Active";
	public static final String COL_TAXABLE = "Taxable";
	public static final String COL_INCOME_ACCOUNT = "IncomeAccount";
	public static final String COL_PICTURE_URL = "PictureURL";
	public static final String COL_SHOW_ON_SO_COMBOBOX = "ShowOnSOComboBox";
	public static final String COL_SPECIFY_KIT_PRICE = "SpecifyKitPrice";
	public static final String COL_ADD_KIT_AS_GROUP = "AddKitAsGroup";
	public static final String COL_DISPLAY_TYPE = "DisplayType";
	public static final String COL_QUICK_BOOKS_CLASS_NAME = "QuickBooksClassName";
	public static final String COL_QUANTITY = "Quantity";
	public static final String COL_UOM = "UOM";
	public static final String COL_NOTE = "Note";
	public static final String COL_SO_ITEM_TYPE_ID = "SOItemTypeID";
	public static final String COL_KIT_ITEM_TYPE_ID = "KitItemTypeID";
	public static final String COL_MIN_QTY = "MinQty";
	public static final String COL_MAX_QTY = "MaxQty";
	public static final String COL_QTY_PRICE_ADJUSTMENT = "QtyPriceAdjustment";
	public static final String COL_SORT_ORDER = "SortOrder";
	public static final String COL_DEFAULT_FLAG = "DefaultFlag";
	public static final String COL_OPTIONAL_PRODUCT_NUMBER = "OptionalProductNumber";
	public static final String COL_PRICE_ADJUSTMENT = "PriceAdjustment";
	public static final String COL_TAX_RATE_NAME = "TaxRateName";
	public static final String COL_DISCOUNT_NAME = "DiscountName";

	/**
	 * Column order for Product rows. Custom field columns, named CF- plus the field name, are
	 * appended after these at run time, so the fixed columns stay in front.
	 */
	public static final String[] defaultKitProductHeader = new String[] {COL_FLAG, COL_PRODUCT_NUMBER, COL_DESCRIPTION,
		COL_DETAILS, COL_PRICE, COL_SKU, COL_UPC, COL_ACTIVE, COL_TAXABLE, COL_INCOME_ACCOUNT, COL_PICTURE_URL,
		COL_SHOW_ON_SO_COMBOBOX, COL_SPECIFY_KIT_PRICE, COL_ADD_KIT_AS_GROUP, COL_DISPLAY_TYPE, COL_QUICK_BOOKS_CLASS_NAME};

	/**
	 * Column order for KitItem rows. The last five columns are only used by optional, discount or
	 * tax rate items. The option rows of an optional item repeat every other column of that item.
	 */
	public static final String[] defaultKitItemHeader = new String[] {COL_FLAG, COL_PRODUCT_NUMBER, COL_QUANTITY,
		COL_UOM, COL_NOTE, COL_SO_ITEM_TYPE_ID, COL_KIT_ITEM_TYPE_ID, COL_DESCRIPTION, COL_MIN_QTY, COL_MAX_QTY,
		COL_QTY_PRICE_ADJUSTMENT, COL_SORT_ORDER, COL_OPTIONAL_PRODUCT_NUMBER, COL_DEFAULT_FLAG, COL_PRICE_ADJUSTMENT,
		COL_TAX_RATE_NAME, COL_DISCOUNT_NAME};
	private static final String defaultFilename = "KitItems.csv";
	private static final String exportDescription = "Export Kit definitions of products.";
	private static final String importDescription = "Create (or update) Kit definition of products.";
	private static final String instructionFilename = "/importexport/product/importKitItems.html";
	@Autowired
	private LogicImage logicImage;
	@Autowired
	private LogicProduct logicProduct;
	/**
	 * Own bean reference, passed to doImportIterator instead of this. Calls to importRow then go
	 * through the injected instance, where its FbNewTransactional annotation can apply.
	 */
	@Autowired
	private IEKitItemsImpl self;

	public IEKitItemsImpl() {
		super(defaultFilename, exportDescription, importDescription, instructionFilename);
	}

	/**
	 * Builds the Product header the same way doExport and getDefaultHeader do, so an exported file
	 * lines up with what import expects. Custom field columns follow the fixed ones in the order
	 * the repository returns them.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		// Get custom field definitions for table and add them to the header array.
		List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository()
			.findByTableId(RecordTypeConst.PRODUCT.getId(), true);
		List<String> productHeaderArray = new ArrayList<>(Arrays.asList(defaultKitProductHeader));
		for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
			productHeaderArray.add("CF-" + customFieldFpo.getName());
		}
		return doImportIterator(data, args, COL_FLAG, productHeaderArray.toArray(new String[0]), defaultKitItemHeader,
			self, customFieldFpoList, commitEachLine);
	}

	/**
	 * Imports one kit. rowData must be a Product row, and the iterator must sit just after it. The
	 * kit is validated and saved first. Every following KitItem row is then consumed until the
	 * next Product row, which is pushed back with previous(), or until the input ends. Each
	 * validation failure throws FBException, except an unreadable picture, which throws
	 * IllegalArgumentException.
	 */
	@FbNewTransactional
	@Override
	@SuppressWarnings("unchecked")
	public void importRow(ListIterator<StringRowData> iterator, StringRowData rowData, Map args, StringRowData header,
		List<CustomFieldFpo> customFieldFpoList) throws FBException {
		ProductFpo parentProductFpo;
		String parentProductNumber = rowData.get(COL_PRODUCT_NUMBER);
		// Only a Product row may start a kit. Any other flag here falls through to the error at
		// the end of this if.
		if ("Product".equalsIgnoreCase(rowData.get(COL_FLAG))) {
			if (parentProductNumber == null) {
				throw new FBException("Product number is a required field.");
			}
			parentProductFpo = getProductRepository().findByNumber(parentProductNumber);
			// A new product is created as a kit counted in EACH. An existing product must already
			// be a kit, which is checked below after its old kit items are cleared.
			if (parentProductFpo == null) {
				// Create a new Kit
				parentProductFpo = new ProductFpo();
				parentProductFpo.setDefaultValues();
				parentProductFpo.setKitFlag(true);
				parentProductFpo.setUomId(UOMConst.EACH.getId());
				parentProductFpo.setNum(rowData.getString(COL_PRODUCT_NUMBER));
			} else {
				// Clear any existing Kit Items
				List<KitItemFpo> itemItemList = getKitItemRepository().findAllByKitProduct(parentProductFpo.getId(),
					KitTypeConst.KIT_ITEM);
				for (KitItemFpo kitItem : itemItemList) {
					List<KitOptionFpo> kitOptionList = getKitOptionRepository().findAllByKitItem(kitItem.getId());
					if (!Util.isEmpty(kitOptionList)) {
						for (KitOptionFpo kitOptionItem : kitOptionList) {
							getKitOptionRepository().delete(kitOptionItem);
						}
					}
					getKitItemRepository().delete(kitItem);
				}
			}
			// This check covers both branches, but a newly created product always passes because
			// its kit flag was just set.
			if (!parentProductFpo.isKitFlag()) {
				throw new FBException(
					"Product: " + parentProductFpo.getNum() + " is a product and cannot be set as a kit header.");
			}
			//populate parentProductFpo
			boolean specifyKitPrice;
			if (rowData.getString(COL_SPECIFY_KIT_PRICE) != null) {
				specifyKitPrice = rowData.getBoolean(COL_SPECIFY_KIT_PRICE);
			} else {
				specifyKitPrice = true;
			}
			// Description is required even when updating an existing kit. Blank Details, SKU, UPC
			// or Price columns leave the stored values unchanged.
			if (rowData.getString(COL_DESCRIPTION) != null) {
				parentProductFpo.setDescription(rowData.getString(COL_DESCRIPTION));
			} else {
				throw new FBException("Description is a required field.");
			}
			if (rowData.getString(COL_DETAILS) != null) {
				parentProductFpo.setDetails(rowData.getString(COL_DETAILS));
			}
			if (rowData.getString(COL_PRICE) != null && specifyKitPrice) {
				parentProductFpo.setPrice(rowData.getMoney(COL_PRICE));
			}
			if (!specifyKitPrice) {
				parentProductFpo.setPrice(new Money(0L));
			}
			if (rowData.getString(COL_SKU) != null) {
				parentProductFpo.setSku(rowData.getString(COL_SKU));
			}
			if (rowData.getString(COL_UPC) != null) {
				parentProductFpo.setUpc(rowData.getString(COL_UPC));
			}
			// A blank Active, Taxable or ShowOnSOComboBox column sets that flag to true. This
			// happens even on an existing kit whose stored value was false.
			if (rowData.getString(COL_ACTIVE) != null) {
				parentProductFpo.setActiveFlag(rowData.getBoolean(COL_ACTIVE));
			} else {
				parentProductFpo.setActiveFlag(true);
			}
			if (rowData.getString(COL_TAXABLE) != null) {
				parentProductFpo.setTaxableFlag(rowData.getBoolean(COL_TAXABLE));
			} else {
				parentProductFpo.setTaxableFlag(true);
			}
			// The income account is matched by exact name. A name with no match fails the whole
			// kit instead of being left empty.
			if (rowData.getString(COL_INCOME_ACCOUNT) != null) {
				AsAccountFpo incomeAccount = getAsAccountRepository().findByName(rowData.getString(COL_INCOME_ACCOUNT));
				if (incomeAccount == null) {
					throw new FBException(
						"Income Account does not match any account in Fishbowl. Missing account: " + rowData.getString(COL_INCOME_ACCOUNT));
				}
				parentProductFpo.setIncomeAccountId(incomeAccount.getId());
			}
			if (rowData.getString(COL_SHOW_ON_SO_COMBOBOX) != null) {
				parentProductFpo.setShowSoComboFlag(rowData.getBoolean(COL_SHOW_ON_SO_COMBOBOX));
			} else {
				parentProductFpo.setShowSoComboFlag(true);
			}
			// The usePrice flag copies specifyKitPrice, so the grouping check below also sees the
			// defaulted value.
			parentProductFpo.setUsePriceFlag(specifyKitPrice);
			if (rowData.getString(COL_ADD_KIT_AS_GROUP) != null) {
				parentProductFpo.setKitGroupedFlag(rowData.getBoolean(COL_ADD_KIT_AS_GROUP));
			} else {
				parentProductFpo.setKitGroupedFlag(true);
			}
			// Both flags default to true. A row with AddKitAsGroup=false must therefore also set
			// SpecifyKitPrice=false, because leaving it blank fails here.
			if (!parentProductFpo.isKitGroupedFlag() && parentProductFpo.isUsePriceFlag()) {
				throw new FBException("The kit must be grouped if the price is specified.");
			}
			// The display type is a raw integer id, stored as given. A blank column means show
			// all.
			if (rowData.getInteger(COL_DISPLAY_TYPE) != null) {
				parentProductFpo.setDisplayTypeId(rowData.getInteger(COL_DISPLAY_TYPE));
			} else {
				parentProductFpo.setDisplayTypeId(KitDisplayTypeConst.SHOW_ALL.getId());
			}
			// An empty class name leaves any existing class on the product unchanged. A non-empty
			// name that matches no QbClassFpo fails.
			if (!Util.isEmpty(rowData.get(COL_QUICK_BOOKS_CLASS_NAME))) {
				QbClassFpo qbClassFpo = getQbClassRepository().findByName(rowData.get(COL_QUICK_BOOKS_CLASS_NAME));
				if (qbClassFpo == null) {
					throw new FBException("Unable to find QB Class.");
				} else {
					parentProductFpo.setQbClassId(qbClassFpo.getId());
				}
			}

			// Custom fields are read from the CF- prefixed columns. The id > 0 test passes along
			// whether the product already has a saved record.
			parentProductFpo.setCustomFieldMap(IEUtil.getCustomFields("CF-", parentProductFpo.getId() > 0, customFieldFpoList, rowData, parentProductFpo.getCustomFieldMap()));
			// Saved before the image and the kit items, because both need the product's id. A new
			// product only gets its id here.
			parentProductFpo = getProductRepository().save(parentProductFpo);
			String imageUrl = rowData.getString(COL_PICTURE_URL);
			if (imageUrl != null) {
				// The picture URL is downloaded and stored encoded against the product table. A
				// read failure surfaces as IllegalArgumentException, not FBException.
				try (InputStream is = ObjectManager.toImageUrl(imageUrl).openStream()) {
					byte[] imageBytes = IOUtils.toByteArray(is);

					logicImage.saveImage(TableConst.PRODUCT.getName(), parentProductFpo.getId(), Util.encodeBytes(imageBytes));
				} catch (IOException e) {
					throw new IllegalArgumentException("File was unable to be converted to a URL: " + imageUrl, e);
				}
			}
		} else {
			throw new FBException("Expected flag 'Product', but found '" + rowData.get(COL_FLAG) + "'");
		}
		// kitItemCount enforces at least one item per kit. sortOrderNum is a running counter that
		// a SortOrder column can reset. For example, two rows without SortOrder get 1 and 2, a row
		// with 10 gets 10, and the next row without it gets 11.
		int kitItemCount = 0;
		int sortOrderNum = 1;
		while (iterator.hasNext()) {
			StringRowData itemRow = iterator.next();
			// Set column names so we can use names to refer to fields
			itemRow.setColumnNames(header);
			// A Product row here means the next kit has started. The current kit must already have
			// items, and the row is stepped back so it stays unread in the shared iterator.
			if ("Product".equalsIgnoreCase(itemRow.get(COL_FLAG))) {
				if (kitItemCount < 1) {
					throw new FBException("Kits must have at least one kit item. Please add kit items for: " + parentProductFpo.getNum());
				}
				iterator.previous();
				return;
			} else if ("KitItem".equalsIgnoreCase(itemRow.get(COL_FLAG))) {
				lineNumber++; // Only increment the line number on KitItems
				kitItemCount++;
				KitItemFpo kitItemFpo = new KitItemFpo();
				kitItemFpo.setKitTypeId(KitTypeConst.KIT_ITEM.getId());
				UomFpo uomFpo;
				// A blank UOM is reported with the UOM_INACTIVE error code. An unknown or inactive
				// UOM code fails just after. The UOM object is kept for the whole-number checks
				// below.
				if (Util.isEmpty(itemRow.getString(COL_UOM))) {
					throw new FBException(
						ExceptionMainUtil.getErrorMessage(CodeObjectConst.KIT_ITEM, CodeErrorConst.UOM_INACTIVE, new Object[] {itemRow.getString(COL_PRODUCT_NUMBER)}));
				}
				uomFpo = getUomRepository().findByCode(itemRow.getString(COL_UOM));
				if (uomFpo == null || !uomFpo.isActiveFlag()) {
					throw new FBException("UOM doesn't match any known UOM in Fishbowl.  Missing UOM code: " + itemRow.getString(COL_UOM));
				}
				int uomId = uomFpo.getId();
				UOM uom = UOMUtil.getUom(uomId, true);
				// The type defaults to STANDARD when KitItemTypeID is blank. Otherwise the id from
				// the column is used as given.
				kitItemFpo.setKitItemTypeId(KitItemTypeConst.STANDARD.getId());
				Integer kitItemTypeId = itemRow.getInteger(COL_KIT_ITEM_TYPE_ID);
				if (kitItemTypeId != null) {
					kitItemFpo.setKitItemTypeId(kitItemTypeId);
				}
				ProductFpo tempProduct = null;
				ProductFpo childProductFpo;
				// Discount and tax rate items have no product. For every other type, the product
				// is looked up by ProductNumber, or by OptionalProductNumber when ProductNumber is
				// blank.
				if (kitItemFpo.getKitItemTypeId() != KitItemTypeConst.DISCOUNT.getId() && kitItemFpo
					.getKitItemTypeId() != KitItemTypeConst.TAX_RATE.getId()) {
					if (itemRow.getString(COL_PRODUCT_NUMBER) != null) {
						tempProduct = getProductRepository().findByNumber(itemRow.getString(COL_PRODUCT_NUMBER));
					} else if (itemRow.getString(COL_OPTIONAL_PRODUCT_NUMBER) != null) {
						tempProduct = getProductRepository().findByNumber(itemRow.get(COL_OPTIONAL_PRODUCT_NUMBER));
					}
					// A UOM other than the product's own needs a stored conversion from the
					// product's UOM, or the row fails.
					if (tempProduct != null && tempProduct.getUomId() != uomId) {
						UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(tempProduct.getUomId(), uomId);
						if (uomConversionFpo == null) {
							throw new FBException("UOM does not have a conversion to the product's stored UOM.");
						}
					}
					// STANDARD and VARIABLE items must name their product in ProductNumber itself.
					// Other types may rely on OptionalProductNumber.
					if (Util.isEmpty(itemRow.getString(COL_PRODUCT_NUMBER)) && (
						kitItemFpo.getKitItemTypeId() == KitItemTypeConst.STANDARD.getId()
							|| kitItemFpo.getKitItemTypeId() == KitItemTypeConst.VARIABLE.getId())) {
						throw new FBException("Product number is required.");
					}
					childProductFpo = tempProduct;
					if (childProductFpo == null) {
						throw new FBException(
							"Child product number doesn't match any known product number in Fishbowl.  Missing Child Product Num: " + itemRow
								.getString(COL_PRODUCT_NUMBER));
					}
					// This only catches a kit that lists itself directly. Deeper cycles are left
					// to checkKitLoop after the item is saved.
					if (childProductFpo.getNum().equals(parentProductFpo.getNum())) {
						throw new FBException("The parent product cannot be added as a child product in it's own Kit.");
					}
					kitItemFpo.setProductId(childProductFpo.getId());
					// The child product's description is only a default. A Description column
					// further down replaces it.
					kitItemFpo.setDescription(childProductFpo.getDescription());
				}
				kitItemFpo.setKitProductId(parentProductFpo.getId());
				// qty first holds the default quantity. The same variable is reused below for
				// MaxQty and MinQty.
				Quantity qty = itemRow.getQuantity(COL_QUANTITY);
				checkItemQuantities(kitItemFpo, qty);
				// An integral UOM rejects fractions. For example, Quantity 2.5 in such a UOM
				// fails.
				if (uom.isIntegral() && !qty.isIntegral()) {
					throw new FBException("The UOM requires that the Quantity column be a whole number.");
				}
				kitItemFpo.setDefaultQty(qty);
				kitItemFpo.setUomId(uomId);
				if (itemRow.getInteger(COL_SO_ITEM_TYPE_ID) != null) {
					kitItemFpo.setSoItemTypeId(itemRow.getInteger(COL_SO_ITEM_TYPE_ID));
				} else {
					throw new FBException("SOItemTypeID is a required field.");
				}
				// For STANDARD and VARIABLE items, the product number is prefixed unless the text
				// already starts with it, ignoring case. With ProductNumber B200, "Bolt" becomes
				// "B200 - Bolt", while "b200 bolt" is kept as it is. Exported descriptions already
				// carry the prefix, so a round trip does not double it.
				if (itemRow.getString(COL_DESCRIPTION) != null) {
					if (kitItemFpo.getKitItemTypeId() == KitItemTypeConst.STANDARD.getId() || kitItemFpo
						.getKitItemTypeId() == KitItemTypeConst.VARIABLE.getId()) {
						if (itemRow.getString(COL_DESCRIPTION).toUpperCase(Locale.US)
							.startsWith(itemRow.getString(COL_PRODUCT_NUMBER).toUpperCase(Locale.US))) {
							kitItemFpo.setDescription(itemRow.getString(COL_DESCRIPTION));
						} else {
							kitItemFpo.setDescription(itemRow.getString(COL_PRODUCT_NUMBER) + " - " + itemRow.getString(COL_DESCRIPTION));
						}
					} else {
						kitItemFpo.setDescription(itemRow.getString(COL_DESCRIPTION));
					}
				}
				// VARIABLE and VARIABLE_OPTIONAL items let the customer pick a quantity, so they
				// get the range checks below.
				int kitItemTypeID = kitItemFpo.getKitItemTypeId();
				boolean isVariableQty = kitItemTypeID == KitItemTypeConst.VARIABLE.getId()
					|| kitItemTypeID == KitItemTypeConst.VARIABLE_OPTIONAL.getId();
				// MaxQty is handled before MinQty because the MinQty check compares against the
				// max already set. For variable types, MaxQty must be above zero, and MinQty must
				// be zero or more and no larger than MaxQty. For example, MinQty 5 with MaxQty 3
				// fails.
				if (itemRow.getQuantity(COL_MAX_QTY) != null) {
					qty = itemRow.getQuantity(COL_MAX_QTY);
					if (isVariableQty && qty.lessThanOrEqualTo(Quantity.ZERO)) {
						throw new FBException("The MaxQty must be greater than zero for the Kit Item.");
					}
					if (uom.isIntegral() && !qty.isIntegral()) {
						throw new FBException("The UOM requires that the MaxQty column be a whole number.");
					}
					kitItemFpo.setMaxQty(qty);
				}
				if (itemRow.getQuantity(COL_MIN_QTY) != null) {
					qty = itemRow.getQuantity(COL_MIN_QTY);
					if (isVariableQty && qty.lessThan(Quantity.ZERO)) {
						throw new FBException("The MinQty must be a positive number for the Kit Item.");
					}
					if (uom.isIntegral() && !qty.isIntegral()) {
						throw new FBException("The UOM requires that the MinQty column be a whole number.");
					}
					if (isVariableQty && kitItemFpo.getMaxQty().lessThan(qty)) {
						throw new FBException("The MaxQty must be greater than or equal to the MinQty for the Kit Item.");
					}
					kitItemFpo.setMinQty(qty);
				}
				// For variable types, the default quantity must not fall below MinQty. For
				// example, Quantity 1 with MinQty 2 fails.
				if (isVariableQty && kitItemFpo.getDefaultQty().lessThan(kitItemFpo.getMinQty())) {
					throw new FBException("The Quantity must be greater than or equal to the MinQty for the Kit Item.");
				}
				if (itemRow.getMoney(COL_QTY_PRICE_ADJUSTMENT) != null) {
					kitItemFpo.setQtyPriceAdjustment(itemRow.getMoney(COL_QTY_PRICE_ADJUSTMENT));
				}
				if (itemRow.getInteger(COL_SORT_ORDER) != null) {
					sortOrderNum = itemRow.getInteger(COL_SORT_ORDER);
				}
				// Post-increment, so the next item without a SortOrder gets the following number.
				kitItemFpo.setSortOrder(sortOrderNum++);
				if (itemRow.getString(COL_NOTE) != null) {
					kitItemFpo.setNote(CSVUtil.unwrap(itemRow.getString(COL_NOTE)));
				}
				// A discount item needs an existing discount, matched by name. Its Description is
				// stored as given, without the product number prefix.
				if (kitItemFpo.getKitItemTypeId() == KitItemTypeConst.DISCOUNT.getId()) {
					if (itemRow.getString(COL_DISCOUNT_NAME) == null) {
						throw new FBException("DiscountName is a required field for Discount kit item types.");
					}
					DiscountFpo discountFpo = getDiscountRepository().findByName(itemRow.getString(COL_DISCOUNT_NAME));
					if (discountFpo == null) {
						throw new FBException("Discount does not match any discount in Fishbowl. Missing Discount name: " + itemRow
							.getString(COL_DISCOUNT_NAME));
					}
					kitItemFpo.setDiscountId(discountFpo.getId());
					if (itemRow.getString(COL_DESCRIPTION) != null) {
						kitItemFpo.setDescription(itemRow.getString(COL_DESCRIPTION));
					}
				}
				// Tax rate items follow the same rules as discounts: the named tax rate must
				// exist, and the Description is stored unprefixed.
				if (kitItemFpo.getKitItemTypeId() == KitItemTypeConst.TAX_RATE.getId()) {
					if (itemRow.getString(COL_TAX_RATE_NAME) == null) {
						throw new FBException("TaxRateName is a required field for Tax Rate kit item types.");
					}
					TaxRateFpo taxRateFpo = getTaxRateRepository().findByName(itemRow.getString(COL_TAX_RATE_NAME));
					if (taxRateFpo == null) {
						throw new FBException(
							"Tax Rate does not match any tax rate in Fishbowl. Missing Tax Rate name: " + itemRow.getString(COL_TAX_RATE_NAME));
					}
					kitItemFpo.setTaxRateId(taxRateFpo.getId());
					if (itemRow.getString(COL_DESCRIPTION) != null) {
						kitItemFpo.setDescription(itemRow.getString(COL_DESCRIPTION));
					}
				}
				// The item is saved before its options because each option stores this item's id.
				kitItemFpo = getKitItemRepository().save(kitItemFpo);
				// The KitItem row itself is the group's first option. Following rows whose
				// Description equals the group's Description exactly (case-sensitive) are further
				// options, whatever their flag. The group must end with exactly one option whose
				// DefaultFlag is true.
				if (kitItemFpo.getKitItemTypeId() == KitItemTypeConst.OPTIONAL.getId() || kitItemFpo
					.getKitItemTypeId() == KitItemTypeConst.VARIABLE_OPTIONAL.getId()) {
					// Save an option for each following row of this option group
					String curDescription = itemRow.getString(COL_DESCRIPTION);
					boolean hasDefault = false;
					while (true) {
						KitOptionFpo kitOptionFpo = new KitOptionFpo();
						kitOptionFpo.setKitItemId(kitItemFpo.getId());
						// Every option, the first included, takes its product from
						// OptionalProductNumber.
						ProductFpo productFpo = getProductRepository().findByNumber(itemRow.get(COL_OPTIONAL_PRODUCT_NUMBER));
						if (productFpo == null) {
							throw new FBException("Can't find a product whose number is: " + itemRow.get(COL_OPTIONAL_PRODUCT_NUMBER));
						}
						kitOptionFpo.setProductId(productFpo.getId());
						kitOptionFpo.setDefaultFlag(itemRow.getBoolean(COL_DEFAULT_FLAG));
						kitOptionFpo.setPriceAdjustment(itemRow.getMoney(COL_PRICE_ADJUSTMENT));
						if (kitOptionFpo.isDefaultFlag()) {
							if (hasDefault) {
								throw new FBException("Only one default allowed per option group. Group Name: " + curDescription);
							} else {
								hasDefault = true;
							}
						}
						getKitOptionRepository().save(kitOptionFpo);
						// A row that does not continue the group is stepped back, so the outer
						// loop reads it next. A group at the end of the input also ends here.
						if (iterator.hasNext()) {
							itemRow = iterator.next();
							// Set column names so we can use names to refer to fields
							itemRow.setColumnNames(header);
							if (itemRow.getString(COL_DESCRIPTION) != null && itemRow.getString(COL_DESCRIPTION).equals(curDescription)) {
								lineNumber++;
								// Nothing to do - loop again to catch other options
								continue;
							} else {
								iterator.previous();
							}
						}
						// Reached once the group ends. Zero defaults fails here, and a second
						// default has already failed above.
						if (hasDefault) {
							break;
						} else {
							throw new FBException("The option group needs a default.  Group Name: " + curDescription);
						}
					}
				}
				// check for loop in kit
				logicProduct.checkKitLoop(parentProductFpo.getId(), new Stack<>());
				// The kit's cached search entry is refreshed after every item, so the cache
				// reflects the items saved so far.
				ProductSearchImpl productSearch = logicProduct.getProductSearch(parentProductFpo);
				ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
			}
		}
		// Reached when the input runs out. The last kit in the file gets the same
		// at-least-one-item check as the others.
		if (kitItemCount < 1) {
			throw new FBException("Kits must have at least one kit item. Please add kit items for: " + parentProductFpo.getNum());
		}
	}

	/**
	 * Variable types accept zero, so Quantity 0 passes. All other types need more than zero, so 0
	 * or -1 fails.
	 */
	protected void checkItemQuantities(KitItemFpo kitItemFpo, Quantity qty) throws FBException {
		if (kitItemFpo.getKitItemTypeId() == KitItemTypeConst.VARIABLE.getId() || kitItemFpo
			.getKitItemTypeId() == KitItemTypeConst.VARIABLE_OPTIONAL.getId()) {
			if (qty.isNegative()) {
				throw new FBException("The Quantity must be zero or greater for the Kit Item.");
			}
		} else if (qty.lessThanOrEqualTo(0)) {
			throw new FBException("The Quantity must be greater than zero for the Kit Item.");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		// Get custom field definitions for table and add them to the header array.
		List<String> productHeader = new ArrayList<>(Arrays.asList(defaultKitProductHeader));

		List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);
		for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
			productHeader.add("CF-" + customFieldFpo.getName());
		}
		List<StringRowData> exportedData = new ArrayList<>();
		StringRowData kitHeader = new StringRowData(productHeader.toArray());
		StringRowData kitItemHeader = new StringRowData(defaultKitItemHeader);
		exportedData.add(kitHeader);
		exportedData.add(kitItemHeader);
		List<ProductFpo> productList = getProductRepository().findAllByKitFlag();
		for (ProductFpo productFpo : productList) {
			StringRowData pRow = new StringRowData(kitHeader.size());
			pRow.setColumnNames(kitHeader);
			pRow.set(COL_FLAG, "Product");
			pRow.set(COL_PRODUCT_NUMBER, productFpo.getNum());
			pRow.set(COL_DESCRIPTION, productFpo.getDescription());
			pRow.set(COL_DETAILS, productFpo.getDetails());
			// Money and quantities are written without grouping separators.
			pRow.set(COL_PRICE, productFpo.getPrice().toStringNoGrouping());
			pRow.set(COL_SKU, productFpo.getSku());
			pRow.set(COL_UPC, productFpo.getUpc());
			pRow.set(COL_ACTIVE, Boolean.toString(productFpo.isActiveFlag()));
			pRow.set(COL_TAXABLE, Boolean.toString(productFpo.isTaxableFlag()));
			// An income account id with no matching account exports as an empty column.
			AsAccountFpo incomeAccount = getAsAccountRepository().findById(productFpo.getIncomeAccountId());
			if (incomeAccount != null) {
				pRow.set(COL_INCOME_ACCOUNT, incomeAccount.getName());
			} else {
				pRow.set(COL_INCOME_ACCOUNT, "");
			}
			pRow.set(COL_SHOW_ON_SO_COMBOBOX, Boolean.toString(productFpo.isShowSoComboFlag()));
			pRow.set(COL_SPECIFY_KIT_PRICE, Boolean.toString(productFpo.isUsePriceFlag()));
			pRow.set(COL_ADD_KIT_AS_GROUP, Boolean.toString(productFpo.isKitGroupedFlag()));
			pRow.set(COL_DISPLAY_TYPE, Integer.toString(productFpo.getDisplayTypeId()));
			// The class name is only written for a positive class id, and it uses the class's full
			// name from the cache.
			if (productFpo.getQbClassId() > 0) {
				pRow.set(COL_QUICK_BOOKS_CLASS_NAME,
					CacheListType.QB_CLASS.getFbData(productFpo.getQbClassId()).getFullName());
			}
			IEUtil.exportCustomFields(pRow, productFpo.getCustomFieldMap());
			exportedData.add(pRow);
			List<KitItemFpo> kitItems = getKitItemRepository().findAllByKitProduct(productFpo.getId(), KitTypeConst.KIT_ITEM);
			if (kitItems.size() > 0) {
				for (KitItemFpo kitItemFpo : kitItems) {
					String kitProduct = "";
					// A product id of 0 means the item has no product, as with discount and tax
					// rate items, so ProductNumber is left empty.
					if (kitItemFpo.getProductId() != 0) {
						ProductFpo kitProductFpo = getProductRepository().findById(kitItemFpo.getProductId());
						kitProduct = kitProductFpo.getNum();
					}
					UOM uom = UOMUtil.getUom(kitItemFpo.getUomId(), true);
					StringRowData itemRow = new StringRowData(kitItemHeader.size());
					itemRow.setColumnNames(kitItemHeader);
					itemRow.set(COL_FLAG, "KitItem");
					itemRow.set(COL_PRODUCT_NUMBER, kitProduct);
					itemRow.set(COL_QUANTITY, kitItemFpo.getDefaultQty().toStringNoGrouping());
					itemRow.set(COL_UOM, uom.getCode());
					itemRow.set(COL_NOTE, kitItemFpo.getNote());
					itemRow.set(COL_SO_ITEM_TYPE_ID, String.valueOf(kitItemFpo.getSoItemTypeId()));
					itemRow.set(COL_KIT_ITEM_TYPE_ID, String.valueOf(kitItemFpo.getKitItemTypeId()));
					itemRow.set(COL_DESCRIPTION, kitItemFpo.getDescription());
					itemRow.set(COL_SORT_ORDER, String.valueOf(kitItemFpo.getSortOrder()));
					boolean optionalStuff = false;
					// Type ids below 50 carry MinQty, MaxQty and QtyPriceAdjustment. Ids 50 and 60
					// instead carry the name of their discount or tax rate.
					if (kitItemFpo.getKitItemTypeId() < 50) { //Other normal Kit Items
						itemRow.set(COL_MIN_QTY, kitItemFpo.getMinQty().toStringNoGrouping());
						itemRow.set(COL_MAX_QTY, kitItemFpo.getMaxQty().toStringNoGrouping());
						itemRow.set(COL_QTY_PRICE_ADJUSTMENT, kitItemFpo.getQtyPriceAdjustment().toStringNoGrouping());
						// An optional item is not written as a row of its own. Each option becomes
						// a clone of the item row with its option columns filled in. All clones
						// share the KitItem flag and the Description, which is exactly the group
						// shape importRow reads back. An optional item with no options therefore
						// exports nothing.
						if (kitItemFpo.getKitItemTypeId() == KitItemTypeConst.OPTIONAL.getId() || kitItemFpo
							.getKitItemTypeId() == KitItemTypeConst.VARIABLE_OPTIONAL.getId()) { //Optional Kit Items
							// Add another line for this option
							optionalStuff = true;
							List<KitOptionFpo> kitOptions = getKitOptionRepository().findAllByKitItem(kitItemFpo.getId());
							for (KitOptionFpo kitOption : kitOptions) {
								StringRowData optionRowData = itemRow.clone();
								ProductFpo optionalProductFpo = getProductRepository().findById(kitOption.getProductId());
								optionRowData.set(COL_OPTIONAL_PRODUCT_NUMBER, optionalProductFpo.getNum());
								optionRowData.set(COL_DEFAULT_FLAG, String.valueOf(kitOption.isDefaultFlag()));
								optionRowData.set(COL_PRICE_ADJUSTMENT, kitOption.getPriceAdjustment().toStringNoGrouping());
								exportedData.add(optionRowData);
							}
						}
					} else if (kitItemFpo.getKitItemTypeId() == 50) { // DISCOUNT
						DiscountFpo discountRecord = CacheListType.DISCOUNT.getFbData(kitItemFpo.getDiscountId());
						itemRow.set(COL_DISCOUNT_NAME, discountRecord.getName());
					} else if (kitItemFpo.getKitItemTypeId() == 60) { // TAX RATE
						itemRow.set(COL_TAX_RATE_NAME, CacheListType.TAX.getFbData(kitItemFpo.getTaxRateId()).getName());
					}
					if (!optionalStuff) {
						exportedData.add(itemRow);
					}
				}
			} else {
				continue;
			}
		}
		return exportedData;
	}

	/**
	 * @param isImport unused parameter
	 * @return {@link List<StringRowData>}
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		ArrayList<String> productHeader = new ArrayList<String>(Arrays.asList(defaultKitProductHeader));

		List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);

		for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
			productHeader.add("CF-" + customFieldFpo.getName());
		}

		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(productHeader.toArray()));
		headerList.add(new StringRowData(defaultKitItemHeader));

		return headerList;
	}
}
