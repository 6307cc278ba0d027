/*
 * Turns CSV rows into sales order items, customers and manufacturing items, and turns sales order
 * items back into CSV rows. Subclasses read the row stream and call the build methods here one row
 * at a time, passing a shared ListIterator so that a product row can consume the configuration
 * rows that follow it. Each item builder checks the row, then sets UOM, tax and price in that
 * order, because price derivation reads the tax rate already on the item. Manufacturing items get
 * temporary negative ids from the shared parentId counter, which the recursive BOM expansion links
 * parents and children with. The export methods reverse the import conversions, for example adding
 * tax back onto prices when the order total includes tax.
 */
package com.dortevia.importexport.impl.so;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.InventoryQuantities;
import com.dortevia.fbdata.misc.CalCategoryFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.KitOptionFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public abstract class IESalesOrderBase extends IEBaseImpl {

	/**
	 * Column header names used as keys into StringRowData for both import and export.
	 * COL_ORDER_TAX_CODE and COL_TAX_CODE hold the same text, so one "TaxCode" column is read at
	 * order level by setOrderTaxInternational and at item level by setItemTax.
	 */
	public static final String COL_FLAG            = "Flag";
	public static final String COL_SO_NUM          = "SONum";
	public static final String COL_STATUS          = "Status";
	public static final String COL_CUSTOMER_NAME   = "CustomerName";
    public static final String COL_CUSTOMER_CONTACT   = "CustomerContact";
	public static final String COL_BILL_TO_NAME    = "BillToName";
	public static final String COL_BILL_TO_ADDRESS = "BillToAddress";
	public static final String COL_BILL_TO_CITY        = "BillToCity";
	public static final String COL_BILL_TO_STATE       = "BillToState";
	public static final String COL_BILL_TO_ZIP         = "BillToZip";
	public static final String COL_BILL_TO_COUNTRY     = "BillToCountry";
	public static final String COL_SHIP_TO_NAME        = "ShipToName";
	public static final String COL_SHIP_TO_ADDRESS     = "ShipToAddress";
	public static final String COL_SHIP_TO_CITY        = "ShipToCity";
	public static final String COL_SHIP_TO_STATE       = "ShipToState";
	public static final String COL_SHIP_TO_ZIP         = "ShipToZip";
	public static final String COL_SHIP_TO_COUNTRY     = "ShipToCountry";
	public static final String COL_SHIP_TO_RESIDENTIAL = "ShipToResidential";
	public static final String COL_CARRIER_NAME        = "CarrierName";
	public static final String COL_TAX_RATE_NAME       = "TaxRateName";
	public static final String COL_ORDER_TAX_CODE      = "TaxCode";
	public static final String COL_PO_NUM              = "PONum";
	public static final String COL_VENDOR_PO_NUM       = "VendorPONum";
	public static final String COL_DATE                = "Date";
	public static final String COL_SALESMAN			   = "Salesman";
	public static final String COL_SHIPPING_TERMS      = "ShippingTerms";
	public static final String COL_PAYMENT_TERMS       = "PaymentTerms";
	public static final String COL_FOB                 = "FOB";
	public static final String COL_NOTE                = "Note";
	public static final String COL_ITEM_NOTE           = "ItemNote";
	public static final String COL_QUICK_BOOKS_CLASS_NAME = "QuickBooksClassName";
	public static final String COL_ITEM_QUICK_BOOKS_CLASS_NAME = "ItemQuickBooksClassName";
	public static final String COL_LOCATION_GROUP_NAME = "LocationGroupName";
	public static final String COL_SO_DATE_SCHEDULED = "OrderDateScheduled";
	public static final String COL_ITEM_DATE_SCHEDULED = "ItemDateScheduled";
	public static final String COL_DATE_EXPIRED = "DateExpired";
	public static final String COL_URL                   = "URL";
	public static final String COL_EMAIL                 = "Email";
	public static final String COL_PHONE                 = "Phone";
	public static final String COL_SOITEM_TYPE_ID        = "SOItemTypeID";
	public static final String COL_PRODUCT_NUMBER        = "ProductNumber";
	public static final String COL_PRODUCT_DESCRIPTION   = "ProductDescription";
	public static final String COL_PRODUCT_QUANTITY      = "ProductQuantity";
    public static final String COL_UOM = "UOM";
	public static final String COL_PRODUCT_PRICE         = "ProductPrice";
	public static final String COL_TAXABLE = "Taxable";
	public static final String COL_SHOW_ITEM = "ShowItem";
	public static final String COL_KIT_ITEM = "KitItem";
	public static final String COL_TAX_CODE = "TaxCode";
	public static final String COL_CARRIER_SERVICE = "CarrierService";
	public static final String COL_PRIORITY_ID = "PriorityId";
	public static final String COL_ORDER_CURRENCY_NAME = "CurrencyName";
	public static final String COL_ORDER_CURRENCY_RATE = "CurrencyRate";
	public static final String COL_PRICE_IS_HOME_CURRENCY = "PriceIsHomeCurrency";
	public static final String COL_REV_LEVEL = "RevisionLevel";
	public static final String COL_TOTAL_INCLUDES_TAX = "TotalIncludesTax";
	public static final String COL_CUSTOMER_PART_NUM = "CustomerPartNumber";
	public static final String COL_CATEGORY = "Category";

	/**
	 * Values of the Flag column that mark a row as an order header or an item. Item-row checks
	 * treat a row with no Flag column at all as an item row.
	 */
	public static final String ORDER_FLAG = "SO";
	public static final String ITEM_FLAG  = "Item";

	/**
	 * Source of temporary negative ids for manufacturing items, always taken with a pre-decrement
	 * so the first id after a reset is -1. handleItemManufacturing resets it to 0 before expanding
	 * a BOM, while configuration rows keep counting down from wherever it stands, so ids are
	 * unique only within one item's list.
	 */
	private int parentId;

	@Autowired
	private LogicSalesOrder logicSalesOrder;
	@Autowired
	private LogicInventory logicInventory;
	@Autowired
	private LogicQbClass   logicQbClass;
	@Autowired
	private LogicAccounting logicAccounting;
	@Autowired
	private LogicProduct logicProduct;

	public IESalesOrderBase(String defaultFilename, String exportDescription, String importDescription,
	                        String exportInstructionFilename, String importInstructionFilename) {
		super(defaultFilename, exportDescription, importDescription, exportInstructionFilename, importInstructionFilename);
	}

	/**
	 * Supplied by the concrete importer. The kit accessors let discount and tax rows attach
	 * themselves to the kit header item currently being built, with 0 meaning no open kit.
	 */
	public abstract LogicAddress getLogicAddress();
	public abstract ObjectManager getObjectManager();
	/**
	 * Lets callers replace the autowired inventory logic that isPartShort queries for available
	 * quantities.
	 */
	public void setLogicInventory(LogicInventory logicInventory) {
		this.logicInventory = logicInventory;
	}
	public abstract int getKitHeaderId();
	public abstract boolean isHasKitItems();
	public abstract void setHasKitItems(boolean hasKitItems);

	//split category by parent
	public String getCalCategoryFullName(int id) {
		if (id < 1){
			return "";
		}

		CalCategoryFpo calCategoryFpo = getCalCategoryRepository().findById(id);
		if (calCategoryFpo.getParentID() == null) {
			return calCategoryFpo.getName();
		}

		return getCategoryParentName(calCategoryFpo.getParentID(), calCategoryFpo.getName(), getCalCategoryRepository().findAll());
	}

	/**
	 * Walks one level up per call, prefixing the parent's name to the path built so far. When the
	 * parent's own parent id is set it recurses with the longer path, so "Bolts" under "Fasteners"
	 * under "Hardware" becomes "Fasteners:Bolts" and then "Hardware:Fasteners:Bolts". If a parent
	 * id is not present in the list, the result is "" and the whole path is dropped.
	 */
	private String getCategoryParentName(int parentId, String childName, List<CalCategoryFpo> customerList) {
		if (parentId < 1) {
			return "";
		}

		for (CalCategoryFpo parentData : customerList) {
			if (parentData.getId() == parentId) {
				String parentName;
				// An empty child name means this is the first name in the path, so no separator is
				// added.
				if (childName.isEmpty()) {
					parentName = parentData.getName();
				} else {
					parentName = parentData.getName() + ":" + childName;
				}
				if (parentData.getParentID() != null)
					parentName = getCategoryParentName(parentData.getParentID(), parentName, customerList);

				return parentName;
			}
		}

		return "";
	}

	// Protected methods
	protected CustomerFpo createNewCustomer(SO so,StringRowData row, AddressFpo billTo,String customerName) {
		CustomerFpo customerFpo = getCustomerRepository().createNewFPO(customerName);
		customerFpo.setDefaultShipTermsId(ShippingTermsConst.PREPAID.getId());
		// The status and shipping terms are fixed values for every imported customer. Payment
		// terms fall back to the default terms only when such a record exists.
		customerFpo.setStatusId(10);

		// set payment terms to default paymentTerms
		PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findDefault();
		if(paymentTermsFpo != null)
			customerFpo.setDefaultPaymentTermsId(paymentTermsFpo.getId());

		if (PropertyUtil.isUs())
			customerFpo.setTaxRateId(so.getSoFpo().getTaxRateId());

		AccountFpo accountFpo = createAccountAndAddress(billTo,customerFpo.getName());

		customerFpo.setAccountId(accountFpo.getId());

        // Runs before the save so that the customer number is adjusted against existing customers
        // belonging to other accounts.
        getCustomerModule().ensureNumberIsUnique(customerFpo, accountFpo.getId());

		customerFpo = getCustomerRepository().save(customerFpo);

		// Adds the new customer to the server cache so that later rows in the same import can find
		// it by name without another database lookup.
		ServerCache.addCacheObject(CacheListType.CUSTOMER, LogicCustomer.getCustomerSearchFromCustomer(customerFpo));

		// Phone and email contacts are built once here and cloned into each address below. Each
		// one is named after the CustomerContact column when it is present, otherwise after the
		// customer.
		AddressInformationFpo phone = null;
		if (!Util.isEmpty(row.get(COL_PHONE))) {
			phone = new AddressInformationFpo();
			phone.setAccountFPO(accountFpo);

			if (!Util.isEmpty(row.get(COL_CUSTOMER_CONTACT))) {
				phone.setName(row.get(COL_CUSTOMER_CONTACT));
			}else{
				phone.setName(customerName);
			}
			phone.setData(row.get(COL_PHONE));
			phone.setType(AddressInformationTypeConst.MAIN);
			phone.setDefaultFlag(true);
		}

		AddressInformationFpo email = null;
		if (!Util.isEmpty(row.get(COL_EMAIL))) {
			email = new AddressInformationFpo();
			email.setAccountFPO(accountFpo);
			if (!Util.isEmpty(row.get(COL_CUSTOMER_CONTACT))) {
				email.setName(row.get(COL_CUSTOMER_CONTACT));
			}else{
				email.setName(customerName);
			}
			email.setData(row.get(COL_EMAIL));
			email.setType(AddressInformationTypeConst.EMAIL);
			email.setDefaultFlag(true);
		}
		createMainOfficeAddress(so,customerFpo, accountFpo, phone, email);
		createBillToAddress(so,customerFpo, accountFpo, phone, email);
		createShipToAddress(so,customerFpo, accountFpo, phone, email);
		logicAccounting.createCustomerChangeRecord(customerFpo.getId());

		return customerFpo;
	}

	/**
	 * Saves a new account, then reuses the bill-to address parsed from the row as that account's
	 * default main-office address. The caller's AddressFpo object is changed in place: its
	 * account, type, default flag, name and attention are all overwritten.
	 */
	private AccountFpo createAccountAndAddress(AddressFpo billToAddress, String addressName) {
		AccountFpo accountFpo = new AccountFpo();
		accountFpo.setTypeId(10);
		accountFpo = getAccountRepository().save(accountFpo);

		billToAddress.setAccountFPO(accountFpo);
		billToAddress.setType(AddressTypeConst.MAIN_OFFICE);
		billToAddress.setDefaultFlag(true);
		billToAddress.setName(addressName);
		billToAddress.setAttn(addressName);
		getLogicAddress().saveAddress(billToAddress, accountFpo.getId());
		return accountFpo;
	}
	private void createMainOfficeAddress(SO so,CustomerFpo customerFpo, AccountFpo accountFpo, AddressInformationFpo phone,
	                                     AddressInformationFpo email) {
		AddressFpo address = null;
		// If the account already has a main-office address, the first one is updated in place
		// rather than a second one being added. The address fields come from the SO's bill-to
		// values, not from the billTo object.
		List<AddressFpo> addressList = getAddressRepository().findAllByAccountIdAndType(accountFpo.getId(), AddressTypeConst.MAIN_OFFICE);

		if (!Util.isEmpty(addressList)) {
			address = addressList.get(0);
		}

		if (address == null) {
			address = new AddressFpo();
		}

		address.setAccountFPO(accountFpo);
		address.setType(AddressTypeConst.MAIN_OFFICE);
		address.setName("Main Address");
		address.setAttn(customerFpo.getName());
		address.setStreet(so.getSoFpo().getBillToAddress());
		address.setCity(so.getSoFpo().getBillToCity());
		StateFpo state = CacheListType.STATE.getFbData(so.getSoFpo().getBillToStateId());
		address.setState(state);
		address.setZip(so.getSoFpo().getBillToZip());
		CountryFpo country = CacheListType.COUNTRY.getFbData(so.getSoFpo().getBillToCountryId());
		address.setCountry(country);
		address.setDefaultFlag(true);

		// Clones are used so that each address owns separate contact records instead of sharing
		// one instance across the three saves.
		if (phone != null || email != null) {
			List<AddressInformationFpo> addressInformationList = new ArrayList<>();
			if (phone != null) {
				addressInformationList.add(phone.clone());
			}
			if (email != null) {
				addressInformationList.add(email.clone());
			}
			address.setAddressInformationList(addressInformationList);
		}
		getLogicAddress().saveAddress(address, address.getAccountFPO().getId());
	}

	/**
	 * Fills the first existing shipping address on the account, or a new one, from the SO's
	 * ship-to fields through LogicAddress.buildShippingAddress. The account is reloaded by the
	 * customer's account id.
	 */
	private void createShipToAddress(SO so,CustomerFpo customerFpo, AccountFpo accountFpo, AddressInformationFpo phone,
	                                 AddressInformationFpo email) {
		AddressFpo shipToAddress = null;

		List<AddressFpo> shipToAddressList = getAddressRepository().findAllByAccountIdAndType(accountFpo.getId(), AddressTypeConst.SHIPPING);
		if (!Util.isEmpty(shipToAddressList))
			shipToAddress = shipToAddressList.get(0);
		if (shipToAddress == null) {
			shipToAddress = new AddressFpo();
		}

		LogicAddress.buildShippingAddress(so.getSoFpo(), shipToAddress);
		shipToAddress.setAccountFPO(getAccountRepository().findById(customerFpo.getAccountId()));
		shipToAddress.setAttn(customerFpo.getName());
		shipToAddress.setName("Shipping Address");
		shipToAddress.setDefaultFlag(true);

		if (phone != null || email != null) {
			List<AddressInformationFpo> addressInformationList = new ArrayList<>();
			if (phone != null) {
				addressInformationList.add(phone.clone());
			}
			if (email != null) {
				addressInformationList.add(email.clone());
			}
			shipToAddress.setAddressInformationList(addressInformationList);
		}

		getLogicAddress().saveAddress(shipToAddress, shipToAddress.getAccountFPO().getId());
	}

	/**
	 * Same pattern as the shipping address, but the bill-to fields are copied here directly and
	 * the address type is set explicitly to billing.
	 */
	private void createBillToAddress(SO so,CustomerFpo customerFpo, AccountFpo accountFpo, AddressInformationFpo phone,
	                                 AddressInformationFpo email) {
		AddressFpo billToAddress = null;

		List<AddressFpo> billToAddressList = getAddressRepository().findAllByAccountIdAndType(accountFpo.getId(), AddressTypeConst.BILLING);
		if (!Util.isEmpty(billToAddressList))
			billToAddress = billToAddressList.get(0);
		if (billToAddress == null)
			billToAddress = new AddressFpo();

		billToAddress.setAccountFPO(getAccountRepository().findById(customerFpo.getAccountId()));
		billToAddress.setType(AddressTypeConst.BILLING);
		billToAddress.setName("Billing Address");
		billToAddress.setAttn(customerFpo.getName());
		billToAddress.setStreet(so.getSoFpo().getBillToAddress());
		billToAddress.setCity(so.getSoFpo().getBillToCity());
		StateFpo billState = CacheListType.STATE.getFbData(so.getSoFpo().getBillToStateId());
		billToAddress.setState(billState);
		billToAddress.setZip(so.getSoFpo().getBillToZip());
		CountryFpo billCountry = CacheListType.COUNTRY.getFbData(so.getSoFpo().getBillToCountryId());
		billToAddress.setCountry(billCountry);
		billToAddress.setDefaultFlag(true);

		if (phone != null || email != null) {
			List<AddressInformationFpo> addressInformationList = new ArrayList<>();
			if (phone != null) {
				addressInformationList.add(phone.clone());
			}
			if (email != null) {
				addressInformationList.add(email.clone());
			}
			billToAddress.setAddressInformationList(addressInformationList);
		}

		getLogicAddress().saveAddress(billToAddress, billToAddress.getAccountFPO().getId());
	}

	/**
	 * Shared quantity check for product and configuration rows: a missing ProductQuantity and any
	 * value at or below zero are both rejected with an FBException.
	 */
	private Quantity getQuantityFromRow(StringRowData row) throws FBException {
		Quantity qty = row.getQuantity(COL_PRODUCT_QUANTITY);

		if (qty == null)
			throw new FBException("The ProductQuantity field is required.");

		if (qty.lessThanOrEqualTo(Quantity.ZERO))
			throw new FBException("The ProductQuantity must be greater than zero.");
		return qty;
	}

	/**
	 * Builds one product line, and possibly its manufacturing items, from the current row. The
	 * product is looked up again by ProductNumber; the product argument is used only in the UOM
	 * error message. The UOM is the row's UOM code if given, otherwise the product's default UOM,
	 * and it must equal or convert to the product's default UOM. Tax is set before the unit price
	 * because getUnitPrice reads the item's tax rate when order totals include tax. The iterator
	 * is advanced only when the next row is a configuration row.
	 */
	protected SOItem buildProductItem(ListIterator<StringRowData> iterator, StringRowData header, StringRowData row, SO so,
                                      ProductFpo product, SOItemTypeConst soItemType)
			throws FBException, FbiException {
		ProductFpo productFpo = getProductRepository().findByNumber(row.get(COL_PRODUCT_NUMBER));

		if (productFpo == null)
			throw new FBException("Unknown Product Number: " + row.get(COL_PRODUCT_NUMBER));

		// A kit product is always built as a KIT item, whatever type the row asked for.
		if (productFpo.isKitFlag() && soItemType != SOItemTypeConst.KIT)
			soItemType = SOItemTypeConst.KIT;

		SOItem soItem = so.createSoItem();

		Quantity qty = getQuantityFromRow(row);
		soItem.setQtyToFulfill(qty);
		// Pricing is taken from the product and the order's customer, so the SO's customer id must
		// be set before item rows are built.
		logicSalesOrder.setProductPricing(soItem, productFpo.getId(), so.getSoFpo().getCustomerId());

		if (!Util.isEmpty(row.get(COL_PRODUCT_DESCRIPTION))) {
			soItem.getSalesOrderItemFpo().setDescription(row.get(COL_PRODUCT_DESCRIPTION));
		}

		PartFpo partFpo = soItem.getPartFpo();
		setTotalCost(soItem, qty, partFpo);

		// A part of shipping type turns the line into a shipping item, overriding the requested
		// type. A part id of 0 or less skips this check.
		if (partFpo.getId() > 0 && partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
			soItem.setTypeID(SOItemTypeConst.SHIPPING.getId());
		}else {
			soItem.setTypeID(soItemType.getId());
		}

        UomFpo uomFpo;
        String uomCode = row.get(COL_UOM);
        if (!Util.isEmpty(uomCode)) {
            uomFpo = getUomRepository().findByCode(row.get(COL_UOM));
        }else {
            uomFpo = getUomRepository().findById(productFpo.getUomId());
        }

        validateItemUom(row, product, soItem, uomFpo);

		UOM productDefaultUom = UOMUtil.getUom(soItem.getProductFpo().getUomId(), true);
		UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(uomFpo.getId(), productDefaultUom.getUomId());
		if (uomFpo.getId() != productDefaultUom.getUomId() && uomConversionFpo == null)
			throw new FBException("Incompatible UOM: " + row.get(COL_UOM));

        soItem.setUomId(uomFpo.getId());
		setItemCustomerPartNumber(row, soItem);

		setItemTax(row, so, soItem, productFpo.getTaxId());
		setItemUnitPrice(row, so, soItemType, soItem, productDefaultUom);

		setItemClass(row, soItem);
        setItemFulfillmentDate(row, soItem);
        setItemRevLevel(row, soItem);

		boolean manualConfiguration = false;
		// Only SALE items look ahead. The next row is read and the cursor is stepped straight
		// back, so normal processing still sees that row. If the row is an item row of CONFIG_ITEM
		// type, the configuration handler takes over and consumes it together with any further
		// configuration rows.
		if ((soItem.getType() == SOItemTypeConst.SALE) && iterator.hasNext()) {
			StringRowData nextRow = iterator.next();
			nextRow.setColumnNames(header);
			iterator.previous(); // We have to put the cursor back since we are only peeking in.
			if (!nextRow.hasColumn(COL_FLAG) || nextRow.get(COL_FLAG).equalsIgnoreCase(ITEM_FLAG)) {
				SOItemTypeConst nextType = SOItemTypeConst.getConstant(getSoItemTypeId(nextRow));
				if (nextType == SOItemTypeConst.CONFIG_ITEM) {
					manualConfiguration = true;
					handleManufacturingConfiguration(iterator, header, soItem, so);
				}
			}
		}
		// Parts marked always-manufacture with no manual configuration get manufacturing items
		// from the part's default BOM, using the row's priority or the normal priority when that
		// column is empty.
		if (!manualConfiguration && partFpo.isAlwaysManufacture()) {
			// Always Manufacture parts with no configuration
			int orderPriorityId = getPriorityId(row.get(COL_PRIORITY_ID));
			handleItemManufacturing(so, orderPriorityId, soItem, partFpo);
		}
		return soItem;
	}

	/**
	 * Turns the configuration rows that follow a sale item into a manufacturing item list. The
	 * list holds a BOM parent, the sold product as finished good, and one raw good per
	 * configuration row. Historical orders are rejected because they cannot take custom
	 * configurations. Each configuration row needs a known part number, a positive quantity and an
	 * existing UOM code that equals or converts to the part's UOM.
	 */
	private void handleManufacturingConfiguration(ListIterator<StringRowData> iterator, StringRowData header, SOItem parentSoItem,
                                                  SO so)
			throws FBException, FbiException {
		if (so.getStatus() == SOStatusConst.HISTORICAL.getId())
			throw new FBException("Cannot configure custom configurations on a Historical Order.");

		// The configuration gets its own manufacturing items: a BOM parent item, the configured
		// product as the finished good under it, and every following configuration row as a raw good.
		ArrayList<MOItem> moItemList = new ArrayList<>();
		// The parent gets the first new negative id, and every child points back to it through
		// setParentItemID. sortId numbers the items 1, 2, 3 and so on in the order they are added.
		int newId = --parentId;
		int sortId = 1;
		MOItem parentItem = new MOItem();
		parentItem.setID(newId);
		parentItem.setAddToService(false);
		parentItem.setDescription(
				parentSoItem.getSalesOrderItemFpo().getProductNum() + " - " + parentSoItem.getSalesOrderItemFpo().getDescription());
		parentItem.setParentItemID(0);
		parentItem.setQtyFulfilled(Quantity.ZERO);
		parentItem.setSortID(sortId++);
		parentItem.setType(BOMItemTypeConst.BOM);
		parentItem.setQtyToFulfill(parentSoItem.getQuantity());
		parentItem.setStageLevel(1);
		parentItem.setStage(false);
		parentItem.setQbClassID(parentSoItem.getSalesOrderItemFpo().getQbClassId());
		parentItem.setPriorityID(so.getSoFpo().getPriorityId());
		moItemList.add(parentItem);

		// The configured product is added as the finished good child of the parent item
		MOItem fgMoItem = createMoItem(parentSoItem);
		fgMoItem.setParentItemID(parentItem.getID());
		fgMoItem.setSortID(sortId++);
		moItemList.add(fgMoItem);
		// add the raw parts from the following configuration rows
		while (iterator.hasNext()) {
			StringRowData nextRow = iterator.next();
			nextRow.setColumnNames(header);
			// A non-item row or a non-configuration row ends the block. The cursor is stepped back
			// so the caller reads that row next instead of losing it.
			if (nextRow.hasColumn(COL_FLAG) && !nextRow.get(COL_FLAG).equalsIgnoreCase(ITEM_FLAG)) {
				iterator.previous();
				break;
			}
			SOItemTypeConst nextType = SOItemTypeConst.getConstant(getSoItemTypeId(nextRow));
			if (nextType != SOItemTypeConst.CONFIG_ITEM) {
				iterator.previous();
				break;
			}
			PartFpo partFpo = getPartRepository().findByNum(nextRow.get(COL_PRODUCT_NUMBER));
			if (partFpo == null)
				throw new FBException("Unknown Configuration Part Number: " + nextRow.get(COL_PRODUCT_NUMBER));
			MOItem item = new MOItem();
			item.setID(--parentId);
			if (!Util.isEmpty(nextRow.get(COL_PRODUCT_DESCRIPTION))) {
				item.setDescription(nextRow.get(COL_PRODUCT_DESCRIPTION));
			}
			item.setParentItemID(parentItem.getID());
			item.setPartId(partFpo.getId());
			item.setQtyFulfilled(Quantity.ZERO);

			Quantity qty = getQuantityFromRow(nextRow);
			item.setQtyToFulfill(qty);

			item.setStage(false);
			item.setSortID(sortId++);
			item.setType(BOMItemTypeConst.RAW_GOOD);

            // Unlike product rows, configuration rows have no default UOM: an empty UOM column
            // fails with "UOM null not found" or "UOM  not found".
            String uomCode = nextRow.get(COL_UOM);
            UomFpo uomFpo = null;
            if (!Util.isEmpty(uomCode)) {
                uomFpo = getUomRepository().findByCode(uomCode);
            }

            if (uomFpo == null) {
                throw new FBException("UOM " + uomCode + " not found");
            }

            UOM uom = getObjectManager().getUom(uomFpo.getId());
            UOMUtil.testQuantityWithUOM(new UOMQuantityImpl(qty, uom));

            UOM partUom = UOMUtil.getUom(partFpo.getUomId(), true);
            UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(uomFpo.getId(), partUom.getUomId());
            if (uomFpo.getId() != partUom.getUomId() && uomConversionFpo == null)
                throw new FBException("Incompatible UOM: " + uomCode);

            item.setUOM(uom);

			item.setStageLevel(parentItem.getStageLevel());
			item.setOneTimeItem(false);
			item.setDateScheduled(parentItem.getDateScheduled());
			item.setDateScheduledToStartFromDateScheduled();
			item.setQbClassID(parentItem.getQbClassID());

			moItemList.add(item);
		}
		// Once the list is complete it is attached to the sale item and refreshed. Every item's
		// scheduled date is then recomputed from the sale item's fulfillment date, which is why
		// the dates copied from the parent while building the list do not settle the final
		// schedule.
		parentSoItem.setMoItems(moItemList);
		parentSoItem.updateMoItems();
		LogicManufactureOrder.updateMoItemDateScheduled(parentSoItem.getMoItems(),
				parentSoItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
	}

	/**
	 * Builds the finished-good manufacturing item for a configured sale item. It uses the sale
	 * item's quantity and UOM, which must equal or convert to the part's UOM, and its scheduled
	 * fulfillment date and class.
	 */
	private MOItem createMoItem(SOItem soItem) throws FbiException, FBException {
		MOItem item = new MOItem();
		item.setID(--parentId);
		item.setDescription(soItem.getProductFpo().getDescription());
		item.setPartId(soItem.getPartID());
		item.setQtyFulfilled(Quantity.ZERO);
		item.setQtyToFulfill(soItem.getQuantity());
		item.setStage(false);
		item.setType(BOMItemTypeConst.FINISHED_GOOD);
		UOM uom = soItem.getUom();

		UOMUtil.testQuantityWithUOM(new UOMQuantityImpl(item.getQtyToFulfill(), uom));

		UOM partUom = UOMUtil.getUom(soItem.getPartFpo().getUomId(), true);
		UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(uom.getUomId(), partUom.getUomId());
		if (uom.getUomId() != partUom.getUomId() && uomConversionFpo == null)
			throw new FBException("Incompatible UOM: " + uom.getCode());

		item.setUOM(uom);
		item.setStageLevel(1);
		item.setOneTimeItem(false);
		item.setDateScheduled(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
		item.setDateScheduledToStartFromDateScheduled();
		item.setQbClassID(soItem.getSalesOrderItemFpo().getQbClassId());

		return item;
	}

	/**
	 * Reads SOItemTypeID from the row. When that column is empty, it falls back to the default
	 * item type of the product named in ProductNumber, and an unknown product then raises an error
	 * naming both.
	 */
	private int getSoItemTypeId(StringRowData row) throws FBException {
		Integer soItemTypeId = row.getInteger(COL_SOITEM_TYPE_ID);
		if (soItemTypeId == null) {
			ProductFpo product = getProductRepository().findByNumber(row.get(COL_PRODUCT_NUMBER));
			if(product == null)
				throw new FBException(COL_SOITEM_TYPE_ID + " is required. Can not get default from unknown product: "
						+  row.get(COL_PRODUCT_NUMBER));

			soItemTypeId = product.getDefaultSoItemType();
		}
		return soItemTypeId;
	}

	/**
	 * Creates manufacturing items for an item whose part has a default BOM. Historical orders and
	 * parts without a BOM are left unchanged. For ORDER_QTY and SHORT_QTY BOMs, items are built
	 * only when isPartShort finds the location group short; that same call also stores the
	 * available quantity on the item. SHORT_QTY then builds only the shortfall: with 10 to fulfill
	 * and 4 available, min(10, 10 - 4) = 6, and with -2 available the min caps the build at 10.
	 */
	protected void handleItemManufacturing(SO so, Integer orderPriorityId, SOItem soItem, PartFpo partFpo) throws FBException {
		if (so.getStatus() == SOStatusConst.HISTORICAL.getId())
			return;

		BOM bom;
		try {
			bom = getObjectManager().getBom(partFpo.getDefaultBomId());
			if (bom == null)
				return;
		}
		catch (FbiException e) {
			throw new FBException(e);
		}
		int locationGroupId = so.getSoFpo().getLocationGroupId();

		if ((bom.getAutoCreateTypeID() == BOMAutoCreateTypeConst.ORDER_QTY.getId())
				|| bom.getAutoCreateTypeID() == BOMAutoCreateTypeConst.SHORT_QTY.getId()) {

			Quantity qtyInPartUOM = convertQty(soItem.getSalesOrderItemFpo().getUomId(), partFpo.getUomId(),
					soItem.getSalesOrderItemFpo().getQtyToFulfill());

			boolean manufacture = isPartShort(partFpo.getId(), qtyInPartUOM, locationGroupId, soItem);

			if (!manufacture)
				return;
		}
		ArrayList<MOItem> moItems = new ArrayList<>();
		// Resetting the counter means this item's BOM items start at id -1.
		parentId = 0;

		Quantity qtyToBuild;
		if (bom.getAutoCreateTypeID() == BOMAutoCreateTypeConst.SHORT_QTY.getId()) {
			qtyToBuild = Quantity.min(soItem.getSalesOrderItemFpo().getQtyToFulfill(),
					soItem.getSalesOrderItemFpo().getQtyToFulfill().subtract(soItem.getQtyAvailable()));
		}
		else {
			qtyToBuild = soItem.getSalesOrderItemFpo().getQtyToFulfill();
		}

		// The build quantity is converted from the item's UOM to the part's UOM before the BOM is
		// expanded at stage level 1 with the order's class.
		Quantity qtyInBomUom = convertQty(soItem.getSalesOrderItemFpo().getUomId(), partFpo.getUomId(), qtyToBuild);

		populateMoItems(qtyInBomUom, bom, so.getSoFpo().getQbClassId(), moItems, locationGroupId, 1,
				orderPriorityId);
		soItem.setMoItems(moItems);
		soItem.updateMoItems();
		LogicManufactureOrder.updateMoItemDateScheduled(soItem.getMoItems(),
				soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
	}

	/**
	 * @return qty converted to toUomId or exception thrown if uom conversion does not exist
	 */
	public static Quantity convertQty(int fromUomId, int toUomId, Quantity qty) throws FBException {
		Quantity qtyInToUom = UOMUtil.convertQty(qty, fromUomId, toUomId, true);
		if (qtyInToUom == null) {
			UomFpo fromUom = CacheListType.UOM.getFbData(fromUomId);
			UomFpo toUom = CacheListType.UOM.getFbData(toUomId);
			throw new FBException("UOM conversion not found: " + fromUom.getCode() + " to " + toUom.getCode());
		}
		return qtyInToUom;
	}

	/**
	 * Builds a misc line whose ProductNumber column holds the free-text description instead of a
	 * product. Its type comes straight from SOItemTypeID, and a UOM code is required because there
	 * is no product default to fall back on. The quantity must be above zero.
	 */
	protected SOItem buildMiscItem(StringRowData row, SO so, ProductFpo product, SOItemTypeConst type) throws FBException,
			FbiException {
		Quantity qty = row.getQuantity(COL_PRODUCT_QUANTITY);
		if (qty.lessThanOrEqualTo(0))
			throw new FBException("The ProductQuantity must be greater than zero.");
		SOItem soItem = so.createSoItem();
		soItem.setTypeID(row.getInteger(COL_SOITEM_TYPE_ID));
		soItem.getSalesOrderItemFpo().setDescription(row.get(COL_PRODUCT_NUMBER));
		soItem.setQuantity(qty);
		UomFpo uomFpo = getUomRepository().findByCode(row.get(COL_UOM));

		validateItemUom(row, product, soItem, uomFpo);

		soItem.setUomId(uomFpo.getId());
		setItemCustomerPartNumber(row, soItem);
		setItemTax(row, so, soItem, 0);
		// Passing a null part UOM is possible only because misc types never take the inventory
		// price branch in getUnitPrice, which is the only branch that reads it, unless a price
		// column is given.
		setItemUnitPrice(row, so, type, soItem, null);
		setItemClass(row, soItem);
        setItemFulfillmentDate(row, soItem);
        setItemRevLevel(row, soItem);

		return soItem;
	}

	/**
	 * A UOM that is missing or inactive is rejected. The inactive case raises the sales order
	 * UOM_INACTIVE error with the product number, or "" if no product was passed. The item's
	 * current quantity is then tested against the UOM by UOMUtil.testQuantityWithUOM, so the
	 * quantity must be set before this call.
	 */
	protected void validateItemUom(StringRowData row, ProductFpo product, SOItem soItem, UomFpo uomFpo)
			throws FBException, FbiException {
		if(uomFpo == null)
			throw new FBException("Unknown UOM: " + row.get(COL_UOM));

		if(!uomFpo.isActiveFlag()){
			String productNum = "";
			if(product != null) {
				productNum = product.getNum();
			}
			throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.UOM_INACTIVE, new Object[]{productNum, uomFpo.getCode()});
		}

		UOM uom = getObjectManager().getUom(uomFpo.getId());
		UOMUtil.testQuantityWithUOM(new UOMQuantityImpl(soItem.getQuantity(), uom));
	}

	/**
	 * Associated price rows name the price type in ProductNumber. No quantity, UOM or price is
	 * read from the row.
	 */
	protected SOItem buildAssociatedPrice(StringRowData row, SO so) throws FBException {
		AssocPriceTypeFpo assocPriceTypeFpo = getAssocPriceTypeRepository().findByName(row.get(COL_PRODUCT_NUMBER));
		if (assocPriceTypeFpo == null)
			throw new FBException("Unknown Associated Price: " + row.get(COL_PRODUCT_NUMBER));
		SOItem soItem = so.createSoItem();
		soItem.setTypeID(SOItemTypeConst.ASSOC_PRICE.getId());
		soItem.setAssocPriceType(assocPriceTypeFpo);
		return soItem;
	}

    /**
     * Sets the unit price derived by getUnitPrice. With multi-currency on and PriceIsHomeCurrency
     * not true, the price is multiplied by the order's currency rate, so 10.00 at rate 1.25
     * becomes 12.50. An empty PriceIsHomeCurrency column counts as false.
     */
    protected void setItemUnitPrice(StringRowData row, SO so, SOItemTypeConst type, SOItem soItem, UOM partDefaultUom)
			throws FBException {
		String rowColumnSalePrice = row.get(COL_PRODUCT_PRICE);
		Money unitSalePrice = getUnitPrice(row, soItem, partDefaultUom, rowColumnSalePrice, type);

		boolean isHomeCurrency = false;

		if (!Util.isEmpty(row.get(COL_PRICE_IS_HOME_CURRENCY))){
			isHomeCurrency = row.getBoolean(COL_PRICE_IS_HOME_CURRENCY);
		}
		if(UtilCurrency.isMultiCurrency() && !isHomeCurrency){
			unitSalePrice = getUnitPrice(row, soItem, partDefaultUom, rowColumnSalePrice, type).multiply(so.getSoFpo().getCurrencyRate());
		}

		soItem.setUnitPrice(unitSalePrice);
	}

    /**
     * The three setters below change the item only when their column is non-empty, so whatever
     * defaults createSoItem or product pricing set stay in place otherwise.
     */
    protected void setItemFulfillmentDate(StringRowData row, SOItem soItem) {
        if (!Util.isEmpty(row.get(COL_ITEM_DATE_SCHEDULED))) {
            soItem.setDateScheduledFulfillment(row.getDateOrThrow(COL_ITEM_DATE_SCHEDULED));
        }
    }

    protected void setItemRevLevel(StringRowData row, SOItem soItem) {
        if (!Util.isEmpty(row.getString(COL_REV_LEVEL))) {
            soItem.getSalesOrderItemFpo().setRevLevel(row.getString(COL_REV_LEVEL));
        }
    }

	protected void setItemCustomerPartNumber(StringRowData row, SOItem soItem) {
		if (!Util.isEmpty(row.getString(COL_CUSTOMER_PART_NUM))) {
			soItem.getSalesOrderItemFpo().setCustomerPartNum(row.getString(COL_CUSTOMER_PART_NUM));
		}
	}

	/**
	 * Resolves the item's class by full name. An unknown name is created: a colon path such as
	 * "West:Retail" is walked one segment at a time, starting with class id 1 as the parent. Each
	 * segment is found under the previous one or created and saved, and the item gets the last
	 * segment. An empty column sets class id 1.
	 */
	protected void setItemClass(StringRowData row, SOItem soItem) throws FBException {
		String qbClassName = row.get(COL_ITEM_QUICK_BOOKS_CLASS_NAME);
		if(!Util.isEmpty(qbClassName)){
			QbClassFpo qbClassFpo = getQbClassRepository().findByName(qbClassName);
			if(qbClassFpo == null){
				int qbClassId = 1;
				if (qbClassName.contains(":")){
					for (String name : qbClassName.split(":")) {
						QbClassFpo qbClassExists = getQbClassRepository().findByNameAndParentId(name, qbClassId);
						if(qbClassExists != null){
							qbClassFpo = qbClassExists;
							qbClassId = qbClassExists.getId();
						}else {
							qbClassFpo = new QbClassFpo();
							qbClassFpo.setDefaultValues();
							qbClassFpo.setName(name);
							qbClassFpo.setParentId(qbClassId);
							qbClassFpo = logicQbClass.saveQbClass(qbClassFpo);
							qbClassId = qbClassFpo.getId();
						}
					}
				} else {
					qbClassFpo = new QbClassFpo();
					qbClassFpo.setDefaultValues();
					qbClassFpo.setName(qbClassName);
					qbClassFpo = logicQbClass.saveQbClass(qbClassFpo);
				}
			}
			soItem.getSalesOrderItemFpo().setQbClassId(qbClassFpo.getId());
		}else{
			soItem.getSalesOrderItemFpo().setQbClassId(1);
		}
	}

	/**
	 * Builds a discount line from the discount named in ProductNumber. For DISCOUNT_AMOUNT, the
	 * amount comes from ProductPrice; when order totals include tax, the tax is first set from the
	 * discount's tax rate so that the amount can be reduced to its pre-tax value. For example,
	 * 11.00 at rate 0.10 gives 11.00 - (11.00 - 11.00 / 1.1) = 10.00. Other discount types pass a
	 * null amount.
	 */
	protected SOItem buildDiscountItem(StringRowData row, SO so, SOItemTypeConst type) throws FBException {
		DiscountFpo discountFpo = getDiscountRepository().findByName(row.get(COL_PRODUCT_NUMBER));

		if (discountFpo == null)
			throw new FBException("Unknown Discount Name: " + row.get(COL_PRODUCT_NUMBER));

		SOItem soItem = so.createSoItem();
		soItem.setTypeID(row.getInteger(COL_SOITEM_TYPE_ID));

        //if discount amount and tax included in total, set tax rate before price
        Money discountAmount = null;
        if (type == SOItemTypeConst.DISCOUNT_AMOUNT) {
            discountAmount = row.getMoney(COL_PRODUCT_PRICE);
            if (soItem.getSO().getSoFpo().isTotalIncludesTax()) {
                setItemTax(row, so, soItem, discountFpo.getTaxRateId());
                Money unitTax = discountAmount.subtract(discountAmount.divide(soItem.getSalesOrderItemFpo().getTaxRate() + 1));
                discountAmount = discountAmount.subtract(unitTax);
            }
        }

        soItem.setDiscount(discountFpo.getId(), discountAmount);

		if (!Util.isEmpty(row.get(COL_PRODUCT_DESCRIPTION))) {
			soItem.getSalesOrderItemFpo().setDescription(row.get(COL_PRODUCT_DESCRIPTION));
		}
		// Tax is set again for every discount type, including those that skipped the inclusive-tax
		// branch above.
		setItemTax(row, so, soItem, discountFpo.getTaxRateId());

		// While a kit header is open, the line becomes part of that kit, and ShowItem decides
		// whether it is shown.
		if (getKitHeaderId() != 0) {
			soItem.getSalesOrderItemFpo().setShowItemFlag(row.getBoolean(COL_SHOW_ITEM));
			soItem.setKitParentLink(getKitHeaderId());
			setHasKitItems(true);
		}
		return soItem;
	}

	/**
	 * Builds a tax line from the rate named in ProductNumber. Only flat-rate taxes take
	 * ProductPrice as the amount, and only when it is above zero; otherwise the rate record's own
	 * value is used.
	 */
	protected SOItem buildTaxItem(StringRowData row, SO so) throws FBException {
		TaxRateFpo taxRateFpo = getTaxRateRepository().findByName(row.get(COL_PRODUCT_NUMBER));
		if (taxRateFpo == null)
			throw new FBException("Unknown Tax Rate: " + row.get(COL_PRODUCT_NUMBER));
		SOItem soItem = so.createSoItem();
		soItem.setTypeID(SOItemTypeConst.TAX.getId());

		if (taxRateFpo.getTypeId() == TaxRateTypeConst.FLAT_RATE.getId()) {
			if (row.getMoney(COL_PRODUCT_PRICE).greaterThan(Money.ZERO)) {
				soItem.setTaxRate(taxRateFpo.getId(), row.getMoney(COL_PRODUCT_PRICE));
			}
			else {
				soItem.setTaxRate(taxRateFpo.getId());
			}
		}
		else {
			soItem.setTaxRate(taxRateFpo.getId());
		}

		if (!Util.isEmpty(row.get(COL_PRODUCT_DESCRIPTION))) {
			soItem.getSalesOrderItemFpo().setDescription(row.get(COL_PRODUCT_DESCRIPTION));
		}
		if (getKitHeaderId() != 0) {
			soItem.getSalesOrderItemFpo().setShowItemFlag(row.getBoolean(COL_SHOW_ITEM));
			soItem.setKitParentLink(getKitHeaderId());
			setHasKitItems(true);
		}
		return soItem;
	}

	/**
	 * A note line stores the ProductNumber column as its text.
	 */
	protected SOItem buildNote(StringRowData row, SO so) {
		SOItem soItem = so.createSoItem();
		soItem.setTypeID(SOItemTypeConst.NOTE.getId());
		soItem.getSalesOrderItemFpo().setDescription(row.getString(COL_PRODUCT_NUMBER));
		return soItem;
	}

	protected SOItem buildSubTotal(SO so) {
		SOItem soItem = so.createSoItem();
		soItem.setTypeID(SOItemTypeConst.SUBTOTAL.getId());
		soItem.setSubtotalName("Subtotal");
		return soItem;
	}

	// Find the rest of the items that need to be added to the order
	protected void addDefaultKitItems(SO so) throws FBException {
		SOItem kitHeaderItem = so.getItemById(getKitHeaderId());
		List<KitItemFpo> kitItemList = getKitItemRepository().findAllByKitProduct(kitHeaderItem.getProductFpo().getId(),
				KitTypeConst.KIT_ITEM);
		boolean addedItems = false;

		for (KitItemFpo kitItem : kitItemList) {
			SOItem item = so.createSoItem();
			// A type id of 0 or less keeps the type that createSoItem gave the item.
			if (kitItem.getSoItemTypeId() > 0) {
				item.setTypeID(kitItem.getSoItemTypeId());
			}
			item.setKitParentLink(getKitHeaderId());

			switch (KitItemTypeConst.getConstant(kitItem.getKitItemTypeId())) {
				case STANDARD:
				case VARIABLE:
					ProductFpo product = getProductRepository().findById(kitItem.getProductId());
					// Nested kits are refused for both standard and optional entries.
					if (product.isKitFlag()) // Covers REQUIRED and OPTIONAL kits
						throw new FBException("Multi-level kits are not supported through csv import.");

                    if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean()) {
                        item.getSalesOrderItemFpo().setMarkupCost(logicProduct.getMarkupCost(product));
                    }

                    PartFpo part = getPartRepository().findById(product.getPartId());
					item.setData(product, part);
					item.setUomId(kitItem.getUomId());
					item.setQtyToFulfill(kitItem.getDefaultQty().multiply(kitHeaderItem.getQuantity()));

					// Always-manufacture parts among the kit contents get BOM manufacturing items
					// at normal priority.
					if (part.isAlwaysManufacture()) {
						handleItemManufacturing(so, PriorityConst.NORMAL.getId(), item, part);
					}
					break;
				case DISCOUNT:
					item.setDiscount(kitItem.getDiscountId(), null); // The null indicates we need to default the amount to dynamic
					break;
				case TAX_RATE:
					item.setTaxRate(kitItem.getTaxRateId());
					break;
				// Only options flagged as default are applied, and each one overwrites the item's
				// product and quantity, so the last default option in the list wins. With no
				// default option the item keeps no product.
				case OPTIONAL:
				case VARIABLE_OPTIONAL:
					// Get the options
					List<KitOptionFpo> optionList = getKitOptionRepository().findAllByKitItem(kitItem.getId());
					// Find the default option and use it.
					for (KitOptionFpo option : optionList) {
						if (option.isDefaultFlag()) {
							ProductFpo productOption = getProductRepository().findById(option.getProductId());
							if (productOption.isKitFlag())
								throw new FBException("Multi-level kits are not supported through csv import.");

                            if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean()) {
                                item.getSalesOrderItemFpo().setMarkupCost(logicProduct.getMarkupCost(productOption));
                            }

							PartFpo partOption = getPartRepository().findById(productOption.getPartId());
							item.setData(productOption, partOption);
							item.setUomId(kitItem.getUomId());
							item.setQtyToFulfill(kitItem.getDefaultQty().multiply(kitHeaderItem.getQuantity()));
						}
					}
					break;
				default:
					throw new FBException("Invalid kit item type found on the kit. "
							+ kitHeaderItem.getProductFpo().getNum());
			}

			if (item.getQuantity().greaterThan(Quantity.ZERO)) {
				try {
					so.addItem(item);
					// Items added to a historical order are marked historical as well.
					if (so.getStatus() == SOStatusConst.HISTORICAL.getId())
						item.setStatus(SOItemStatusConst.HISTORICAL);
				}
				catch (FbiException e) {
					throw new FBException(e);
				}
				addedItems = true;
				setHasKitItems(true);
			}
		}
		if (!addedItems)
			throw new FBException("No kit items added, at least one item must have a default quantity greater than zero. "
					+ kitHeaderItem.getProductFpo().getNum());
	}

	/**
	 * Accepts a priority as a number or as a constant name, with empty meaning normal. Text that
	 * does not parse as an integer is looked up by name, and unknown values or ALL are rejected by
	 * validatePriorityId.
	 */
	protected int getPriorityId(String priorityValue) throws FBException {
		if (Util.isEmpty(priorityValue))
			return PriorityConst.NORMAL.getId();
		PriorityConst priority;
		try {
			priority = PriorityConst.getConstant(Integer.parseInt(priorityValue));
		}
		catch (NumberFormatException e) {
			priority = PriorityConst.getConstant(priorityValue);
		}
		validatePriorityId(priority);
		return priority.getId();
	}

	protected void validatePriorityId(PriorityConst priority) throws FBException {
		if (priority == null || priority == PriorityConst.ALL)
			throw new FBException("Invalid Priority ID");
	}

	/**
	 * Sets a total cost only for parts that are not inventory parts, as quantity times standard
	 * cost: 3 at 2.50 gives 7.50. Inventory parts keep the cost they already have.
	 */
	protected void setTotalCost(SOItem soItem, Quantity qty, PartFpo partFpo) {
		if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
			Quantity cost = qty.multiply(partFpo.getStdCost().doubleValue());
			soItem.getSalesOrderItemFpo().setTotalCost(new Money(cost.doubleValue()));
		}
	}

    /**
     * Picks the unit price from one of three sources. A non-empty price column is used as given.
     * Misc sale and misc credit items get zero. Any other item takes the product price already on
     * the item, times the number of part-default units in one item UOM: a price of 5.00 for an
     * item sold in a UOM worth 12 part units gives 60.00.
     */
    protected Money getUnitPrice(StringRowData row, SOItem soItem, UOM partDefaultUom, String rowColumnPrice, SOItemTypeConst type) throws FBException {
        Money unitPrice;

        if (!Util.isEmpty(rowColumnPrice)) {  // the price was entered
            unitPrice = row.getMoney(COL_PRODUCT_PRICE);
        } else if (type == SOItemTypeConst.MISC_CREDIT || type == SOItemTypeConst.MISC_SALE) {  // set misc items to zero, everything else is based on the inventory
            unitPrice = Money.ZERO;
        } else {  // use the inventory price if not specified (when it is not a misc item)
            Quantity qtyInPartUom = convertQty(soItem.getSalesOrderItemFpo().getUomId(), partDefaultUom.getUomId(), Quantity.ONE);
            unitPrice = soItem.getSalesOrderItemFpo().getUnitPrice().multiply(qtyInPartUom);
        }

        //make sure credit items are negative
        switch (type) {
            // Credit and return prices are forced negative regardless of the sign in the file, so
            // 5.00 and -5.00 both become -5.00.
            case MISC_CREDIT:
            case CREDIT_RETURN:
                unitPrice = unitPrice.abs().negate();
                break;
        }

        // Prices in tax-inclusive orders are reduced to their pre-tax value with the item's tax
        // rate: 110.00 at 0.10 gives 100.00. exportSaleLine adds the tax back on export.
        if (soItem.getSO().getSoFpo().isTotalIncludesTax()) {
			Money unitTax = unitPrice.subtract(unitPrice.divide(soItem.getSalesOrderItemFpo().getTaxRate() + 1));
			unitPrice = unitPrice.subtract(unitTax);
		}
		return unitPrice;
	}

	/**
	 * An unknown payment terms name falls back silently to the customer's default terms instead of
	 * raising an error.
	 */
	protected int getPaymentTermsID(String paymentTermsString, CustomerFpo customerFpo) {
		PaymentTermsFpo paymentTermsRow = getPaymentTermsRepository().findByName(paymentTermsString);
		if (paymentTermsRow == null) {
			return customerFpo.getDefaultPaymentTermsId();
		}
		return paymentTermsRow.getId();
	}
	/**
	 * Order-level tax for the US path: TaxRateName is required and must match an existing rate.
	 * The id, rate and name are all copied onto the order.
	 */
	protected void setOrderTax(StringRowData row, SO so) throws FBException {
		String taxRateName = row.get(COL_TAX_RATE_NAME);
		if (Util.isEmpty(taxRateName))
			throw new FBException("TaxRateName is required.");
		TaxRateFpo taxRateFpo = getTaxRateRepository().findByName(taxRateName);
		if (taxRateFpo == null)
			throw new FBException("Unknown Tax Rate: " + taxRateName);
		so.getSoFpo().setTaxRateId(taxRateFpo.getId());
		so.getSoFpo().setTaxRate(taxRateFpo.getRate());
        so.getSoFpo().setTaxRateName(taxRateName);
    }

	/**
	 * Order-level tax outside the US: an empty TaxCode clears only the rate name and leaves any
	 * existing rate id and rate unchanged.
	 */
	protected void setOrderTaxInternational(StringRowData row, SO so) throws FBException {
        String taxCode = row.get(COL_ORDER_TAX_CODE);
        if (Util.isEmpty(taxCode)) {
            so.getSoFpo().setTaxRateName("");
            return;
        }

        TaxRateFpo taxRateFpo = getObjectManager().getTaxRate(taxCode, OrderTypeConst.SO);
        so.getSoFpo().setTaxRateId(taxRateFpo.getId());
        so.getSoFpo().setTaxRate(taxRateFpo.getRate());
        so.getSoFpo().setTaxRateName(taxCode);
	}

	/**
	 * Resolves the order's class by full name, creating missing classes in the same way as
	 * setItemClass, with colon paths built segment by segment under class id 1. This method has no
	 * branch for an empty column.
	 */
	protected void setOrderClass(StringRowData row, SO so) throws FBException {
		QbClassFpo qbClassFpo = getQbClassRepository().findByName(row.get(COL_QUICK_BOOKS_CLASS_NAME));
		if (qbClassFpo == null) {
			String fullClassName = row.get(COL_QUICK_BOOKS_CLASS_NAME);
			int qbClassId = 1;
			if (fullClassName.contains(":")) {
				for (String name : fullClassName.split(":")) {
					QbClassFpo qbClassExists = getQbClassRepository().findByNameAndParentId(name, qbClassId);
					if (qbClassExists != null) {
						qbClassFpo = qbClassExists;
						qbClassId = qbClassExists.getId();
					}
					else {
						qbClassFpo = new QbClassFpo();
						qbClassFpo.setDefaultValues();
						qbClassFpo.setName(name);
						qbClassFpo.setParentId(qbClassId);
						qbClassFpo = logicQbClass.saveQbClass(qbClassFpo);
						qbClassId = qbClassFpo.getId();
					}
				}
			}
			else {
				qbClassFpo = new QbClassFpo();
				qbClassFpo.setDefaultValues();
				qbClassFpo.setName(fullClassName);
				qbClassFpo = logicQbClass.saveQbClass(qbClassFpo);
			}
		}
		so.setQbClassId(qbClassFpo.getId());
	}

	/**
	 * Sets the item's tax in one of two ways. In the US, the Taxable column (default false)
	 * chooses between the order's tax rate and the tax cache entry with id 1. Elsewhere, a TaxCode
	 * column selects a rate through the object manager; without one, the cache entry with id 1 is
	 * used, unless the Canada/international setting applies and the product's own tax id is
	 * positive with a rate of exactly zero, in which case that product rate is used.
	 */
	protected void setItemTax(StringRowData row, SO so, SOItem soItem, int taxId) throws FBException {
		if (PropertyUtil.isUs()) {
			boolean taxable = row.getBoolean(COL_TAXABLE, false);
			soItem.setTaxableFlag(taxable);

			if (taxable) {
				soItem.setItemTaxRate(CacheListType.TAX.getFbData(so.getSoFpo().getTaxRateId()));
			}
			else {
				soItem.setItemTaxRate(CacheListType.TAX.getFbData(1));
			}
		}
		else {
			// getIfExists is used because the TaxCode column may be absent from the file
			// altogether.
			String taxCode = row.getIfExists(COL_TAX_CODE);
			if (Util.isEmpty(taxCode)) {
					TaxRateSearch taxSearch = CacheListType.TAX.getFbData(1);

					if(PropertyUtil.isCaOrInternational()
							&& SystemPropertyConst.TAX_RATE_CA_ALWAYS_USE_ITEM_TAX_WHEN_ZERO.getBoolean()
							&& taxId > 0)
					{
						TaxRateSearch defaultTaxRate = CacheListType.TAX.getFbData(taxId);
						if (defaultTaxRate.getRate() == 0D){
							taxSearch = defaultTaxRate;
						}
					}

					soItem.getSalesOrderItemFpo().setTaxRate(taxSearch.getRate());
					soItem.setTaxCode(taxSearch.getTaxCode());
					soItem.getSalesOrderItemFpo().setTaxId(taxSearch.getId());
			}
			else {
				TaxRateFpo taxRateFpo = getObjectManager().getTaxRate(taxCode, OrderTypeConst.SO);
				soItem.getSalesOrderItemFpo().setTaxRate(taxRateFpo.getRate());
				soItem.setTaxCode(taxRateFpo.getCode());
				soItem.getSalesOrderItemFpo().setTaxId(taxRateFpo.getId());
			}
		}
	}

	/**
	 * Treats an address as present when any of name, state, country, city or zip is filled in. A
	 * street alone does not count.
	 */
	protected boolean checkAddress(AddressFpo shipTo) {
		return shipTo != null && (!Util.isEmpty(shipTo.getName()) || shipTo.getState() != null
				|| shipTo.getCountry() != null || !Util.isEmpty(shipTo.getCity()) || !Util.isEmpty(shipTo.getZip()));
	}

	/**
	 * Copies an address onto the order's bill-to fields. State and country ids are overwritten
	 * only when present, so an address without a country keeps the order's existing country id.
	 */
	protected void setBillToAddress(AddressFpo billTo, SO so) {
		so.getSoFpo().setBillToName(billTo.getName());
		so.getSoFpo().setBillToAddress(billTo.getStreet());
		so.getSoFpo().setBillToCity(billTo.getCity());
		so.getSoFpo().setBillToZip(billTo.getZip());
		if (billTo.getState() != null)
			so.getSoFpo().setBillToStateId(billTo.getState().getId());
		if (billTo.getCountry() != null)
			so.getSoFpo().setBillToCountryId(billTo.getCountry().getId());
	}

	/**
	 * Same as setBillToAddress for ship-to, and also copies the residential flag.
	 */
	protected void setShipToAddress(AddressFpo shipTo, SO so) {
		so.getSoFpo().setShipToName(shipTo.getName());
		so.getSoFpo().setShipToAddress(shipTo.getStreet());
		so.getSoFpo().setShipToCity(shipTo.getCity());
		so.getSoFpo().setShipToZip(shipTo.getZip());
		so.getSoFpo().setShipToResidential(shipTo.isResidential());
		if (shipTo.getState() != null)
			so.getSoFpo().setShipToStateId(shipTo.getState().getId());
		if (shipTo.getCountry() != null)
			so.getSoFpo().setShipToCountryId(shipTo.getCountry().getId());
	}

	/**
	 * Reads an address from columns named by appending suffixes to the prefix, for example
	 * "BillTo" + "City". The residential flag is true only for the text "true", ignoring case.
	 * When the country resolves, the state is searched within that country, and a non-empty state
	 * that is not found raises an error. Without a country, the state is looked up by code or name
	 * alone, and a miss simply leaves it null.
	 */
	protected AddressFpo getAddress(String prefix, StringRowData row) throws FBException {
		AddressFpo address = new AddressFpo();
		address.setType(AddressTypeConst.MAIN_OFFICE);
		address.setName(row.getString(prefix + "name"));
		address.setStreet(row.get(prefix + "Address"));
		address.setCity(row.get(prefix + "City"));
		address.setZip(row.get(prefix + "Zip"));
		address.setResidential(Boolean.parseBoolean(row.get(prefix + "Residential")));
		CountryFpo country = getCountryRepository().findByCodeOrName(row.get(prefix + "Country"));
		StateFpo state;
		if (country != null) {
			address.setCountry(country);
			state = getStateRepository().findByCodeOrName(row.get(prefix + "State"), country.getId());
			if (state == null && !Util.isEmpty(row.get(prefix + "State")))
				throw new FBException(
						"Unknown state: " + row.get(prefix + "State") + " For country: " + row.get(prefix + "Country") + ".");
		}
		else {
			state = getStateRepository().findByCodeOrName(row.get(prefix + "State"));
		}
		address.setState(state);
		return address;
	}

	/**
	 * Expands a BOM into manufacturing items, recursing into stage BOMs. Each call adds a parent
	 * item with a new id, then one item per BOM line. Lines with zero quantity (except notes) and
	 * non-default members of a group are skipped. Line quantities are multiplied by the parent
	 * quantity unless the line is a one-time item.
	 */
	protected void populateMoItems(Quantity qtyToFulfill, BOM bom, int qbClassId, ArrayList<MOItem> moItemList,
			int locationGroupId, int stageLevel, int orderPriorityId) throws FBException {
		// At a recursive call the counter still holds the id of the stage line item just created,
		// so oldParentId links the stage BOM's parent item under the line it builds. At stage
		// level 1 no parent link is set.
		int oldParentId = parentId;
		int newId = --parentId;
		MOItem parent = LogicManufactureOrder.createMoItem(bom, newId);
		if (stageLevel > 1) {
			parent.setParentItemID(oldParentId);
		}
		parent.setQtyToFulfill(qtyToFulfill);
		parent.setStageLevel(stageLevel);
		parent.setStage(stageLevel > 1);
		parent.setQbClassID(qbClassId);
		parent.setPriorityID(orderPriorityId);
		moItemList.add(parent);

		for (BOMItem bomItem : bom.getItems()) {
			if ((bomItem.getQty().isZero() && bomItem.getTypeID() != BOMItemTypeConst.NOTE.getId()) ||
					(bomItem.getGroupID() > 0 && !bomItem.isGroupDefault()))
				continue;

			int newId1 = --parentId;
			MOItem moItem = LogicManufactureOrder.createMoItem(bomItem, bom, newId1, parent);
			// If a one-time item then just select the quantity, otherwise multiply.
			Quantity fulfillQty;
			if (moItem.isOneTimeItem()) { // One Time Items
				fulfillQty = moItem.getQtyToFulfill();
			}
			else {
				fulfillQty = moItem.getQtyToFulfill().multiply(parent.getQtyToFulfill());
			}
			moItem.setQtyToFulfill(fulfillQty);
			moItemList.add(moItem);

			// If this BOM item will be made by another BOM then we need to recursively populate it.
			if (bomItem.isStage()) {
				int stageBomId = bomItem.getStageBOMID();
				BOM stageBom = null;
				try {
					stageBom = getObjectManager().getBom(stageBomId);
				}
				catch (FbiException e) {
					throw new FBException(e);
				}
				switch (stageBom.getAutoCreateType()) {
					case BUILD_TO_ORDER:
					case ALWAYS_CREATE:
						break;
					case SHORT_QTY:
						case ORDER_QTY:
							if (!isPartShort(bomItem.getPartId(), moItem.getQtyToFulfill(), locationGroupId, null))
								continue;
							break;
					default:
						continue;
				}

				// Calculate based on the qty from the moItem
				Quantity qtyNeeded = moItem.getQtyToFulfill();
				UOMQuantity bomBuildQty = null;

				// The number of builds is based on how much of this part one run of the stage BOM
				// produces, taken from its finished-good or repair line for the same part and
				// converted into the line item's UOM. If no such line exists or the conversion
				// fails, the line is not expanded.
				for (BOMItem bomItemTemp : stageBom.getItems()) {
					if ((bomItemTemp.getType() == BOMItemTypeConst.FINISHED_GOOD
							|| bomItemTemp.getType() == BOMItemTypeConst.REPAIR_FG)
							&& bomItemTemp.getPartId() == moItem.getPartId()) {
						bomBuildQty = new UOMQuantityImpl(bomItemTemp.getQty(), bomItemTemp.getUOM());
						break;
					}
				}
				Quantity qtyBOMBuilds = Quantity.ZERO;
				if (bomBuildQty != null) {
					/*
					 * TODO: need to make sure UOM is compatible with moItem.getQtyToFulfill()
					 * also would be better if these methods existed on Quantity and UOMQuantity classes
					 */
					qtyBOMBuilds = bomBuildQty.getQuantity(moItem.getUOM());
					if (qtyBOMBuilds == null)
						qtyBOMBuilds = Quantity.ZERO;
				}
				if (qtyBOMBuilds.lessThanOrEqualTo(0))
					continue;

				// Rounds up to whole builds: needing 10 when one build makes 3 gives 3.33,
				// truncated to 3. Since 3 × 3 = 9 is still below 10, the count becomes 4.
				Quantity stageQty = qtyNeeded.divide(qtyBOMBuilds.doubleValue());
				// we need to round up if there are remaining items
				int qtyForStage = (int) stageQty.doubleValue();
				while (qtyNeeded.greaterThan(qtyBOMBuilds.multiply(qtyForStage))) {
					qtyForStage++;
				}
				populateMoItems(new Quantity(qtyForStage), stageBom, qbClassId, moItemList, locationGroupId,
						moItem.getStageLevel() + 1, orderPriorityId);
			}
		}
	}

	/**
	 * Compares the available quantity of one part in one location group against the quantity
	 * needed. No inventory record means short with zero available. When an item is passed, the
	 * available quantity is stored on it, which the SHORT_QTY build size in
	 * handleItemManufacturing relies on.
	 */
	protected boolean isPartShort(int partId, Quantity qtyNeeded, int locationGroupId, SOItem soItem) {
		boolean partShort = true;
		Quantity quantityAvailable = Quantity.ZERO;
		List<Integer> partIdList = Collections.singletonList(partId);
		List<Integer> locationGroupIdList = Collections.singletonList(locationGroupId);
		List<InventoryQuantities> inventoryQtyList = logicInventory.getInventoryNumbers(partIdList, locationGroupIdList);

		if (!Util.isEmpty(inventoryQtyList)) {
			InventoryQuantities inventoryQty = inventoryQtyList.get(0);
			quantityAvailable = inventoryQty.getQtyAvailable();
			if (inventoryQty.getQtyAvailable().greaterThanOrEqualTo(qtyNeeded)) {
				partShort = false;
			}
		}
		if (soItem != null) {
			soItem.setQtyAvailable(quantityAvailable);
		}

		return partShort;
	}

	/**
	 * Writes a product, misc or credit line back to a row, mirroring the import. Misc lines put
	 * their description in ProductNumber and leave ProductDescription unset, matching
	 * buildMiscItem. For tax-inclusive orders the price has tax added back: 100.00 at 0.10 gives
	 * 110.00.
	 */
	protected void exportSaleLine(StringRowData row, SalesOrderItemFpo soItemFpo, int soItemTypeID,
			boolean totalIncludesTax, String columnNote) {
		String productNum = soItemFpo.getProductNum();
		if (soItemTypeID == SOItemTypeConst.MISC_CREDIT.getId() || soItemTypeID == SOItemTypeConst.MISC_SALE.getId()) {
			productNum = soItemFpo.getDescription();
		}
		row.set(COL_PRODUCT_NUMBER, productNum);

		if (soItemTypeID != SOItemTypeConst.MISC_CREDIT.getId() && soItemTypeID != SOItemTypeConst.MISC_SALE.getId()) {
			row.set(COL_PRODUCT_DESCRIPTION, soItemFpo.getDescription());
		}

		// KitItem is exported as true when the item has a linking record of the fixed type passed
		// to findByRecord1AndType. Only whether a record exists is used.
		List<ObjectToObjectFpo> kitLinkList = getObjectToObjectRepository()
				.findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemFpo.getId(), 30);
		ObjectToObjectFpo kitLink = null;
		if (!Util.isEmpty(kitLinkList))
			kitLink = kitLinkList.get(0);

		row.set(COL_PRODUCT_QUANTITY, soItemFpo.getQtyToFulfill().toStringNoGrouping());
        row.set(COL_UOM, UOMUtil.getUom(soItemFpo.getUomId(), true).getCode());

		Money unitPrice = soItemFpo.getUnitPrice();
		if (totalIncludesTax) {
			Money unitTax = unitPrice.multiply(soItemFpo.getTaxRate());
			unitPrice = unitPrice.add(unitTax);
		}
		row.set(COL_PRODUCT_PRICE, unitPrice.toFullStringNoSymbolNoGrouping());
		row.set(columnNote, soItemFpo.getNote());
		row.set(COL_ITEM_QUICK_BOOKS_CLASS_NAME, logicQbClass.getFullQbClassName(soItemFpo.getQbClassId()));
		row.set(COL_SHOW_ITEM, Boolean.toString(soItemFpo.isShowItemFlag()));
		row.set(COL_KIT_ITEM, kitLink == null ? Boolean.toString(false) : Boolean.toString(true));
		row.set(COL_REV_LEVEL, soItemFpo.getRevLevel());
		if (!Util.isEmpty(soItemFpo.getCustomerPartNum())) {
			row.set(COL_CUSTOMER_PART_NUM, soItemFpo.getCustomerPartNum());
		}
	}

	/**
	 * Writes subtotal, associated price, note, discount and tax lines back to a row. Subtotals
	 * export the literal "Subtotal", and associated prices and notes export their description as
	 * ProductNumber. Only amount discounts export a price, which is their total price with tax
	 * added back when totals include tax.
	 */
	protected void exportSpecialLine(StringRowData row, SalesOrderItemFpo soItemFpo, int soItemTypeID,
			boolean totalIncludesTax, String columnNote) {
		String productNum;

		if (soItemTypeID == SOItemTypeConst.SUBTOTAL.getId()) {
			productNum = "Subtotal";
		} else if (soItemTypeID == SOItemTypeConst.ASSOC_PRICE.getId() || soItemTypeID == SOItemTypeConst.NOTE.getId()) {
			productNum = soItemFpo.getDescription();
		} else {
			productNum = soItemFpo.getProductNum();
		}

		row.set(COL_PRODUCT_NUMBER, productNum);
		row.set(COL_SHOW_ITEM, Boolean.toString(true));
		row.set(COL_PRODUCT_DESCRIPTION, soItemFpo.getDescription());
		row.set(columnNote, soItemFpo.getNote());

		if (soItemTypeID == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
			Money discountAmount = soItemFpo.getTotalPrice();
			if (totalIncludesTax) {
				Money unitTax = discountAmount.multiply(soItemFpo.getTaxRate());
				discountAmount = discountAmount.add(unitTax);
			}
			row.set(COL_PRODUCT_PRICE, discountAmount.toFullStringNoSymbolNoGrouping());
		}
	}

	/**
	 * Writes the item's tax code when its tax id resolves to a rate, and writes the Taxable flag
	 * only in the US, matching the two import paths in setItemTax.
	 */
	protected void exportItemTax(StringRowData row, SalesOrderItemFpo soItemFpo) {
		TaxRateFpo taxRate = getTaxRateRepository().findById(soItemFpo.getTaxId());
		if (taxRate != null)
			row.set(COL_TAX_CODE, taxRate.getCode());

		if (PropertyUtil.isUs())
			row.set(COL_TAXABLE, Boolean.toString(soItemFpo.isTaxableFlag()));
	}

}
