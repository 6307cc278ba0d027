package com.peldatec.eve.modules.logic.integration;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.PluginModule;
import com.peldatec.security.Encryptor;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.plugins.PluginDataFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.avalara.avatax.rest.client.AvaTaxClient;
import net.avalara.avatax.rest.client.AvaTaxClientException;
import net.avalara.avatax.rest.client.enums.DocumentType;
import net.avalara.avatax.rest.client.models.AddressLocationInfo;
import net.avalara.avatax.rest.client.models.AddressResolutionModel;
import net.avalara.avatax.rest.client.models.AddressValidationInfo;
import net.avalara.avatax.rest.client.models.AddressesModel;
import net.avalara.avatax.rest.client.models.AvaTaxMessage;
import net.avalara.avatax.rest.client.models.CreateTransactionModel;
import net.avalara.avatax.rest.client.models.LineItemModel;
import net.avalara.avatax.rest.client.models.TransactionModel;
import net.avalara.avatax.rest.client.models.ValidatedAddressInfo;

import org.apache.commons.codec.binary.Base64;

/**
 * Logic for communicating with the Avalara API
 */
public class LogicAvalara
{

	public static final String	AVALARA_MODULE_NAME				= "Avalara";
	public static final String	DATA_COMPANY_CODE				= "companyCode", DATA_CONNECTED = "connected", DATA_ACCOUNT_NUMBER = "accountNumber", DATA_LICENSE_KEY = "licenseKey", DATA_USERNAME = "username", DATA_PASSWORD = "password", DATA_COMMIT = "commmit", DATA_USE_QB_CLASS = "useQbClass",
			DATA_USE_CUSTOMER_CODE = "useCustomerCode", DATA_USE_ORDER_PREFIX = "useOrderPrefix", DATA_USE_SANDBOX = "useSandbox";
	public static final String	PRODUCT_TAX_CODE				= "AvaTax Tax Code";
	private static final String		TAX_ORDER			= "AVATAX";
	private static final String		TAX_LINE			= "Total AvaTax";
	private static final Encryptor	ENCRYPTOR			= Encryptor.getInstance();
	private static final int		TRANSACTION_MODEL_CODE_LENGTH					= 50;
	private static final int		TRANSACTION_MODEL_COMPANY_CODE_LENGTH			= 50;
	private static final int		TRANSACTION_MODEL_CUSTOMER_CODE_LENGTH			= 50;
	private static final int		TRANSACTION_MODEL_LOCATION_CODE_LENGTH			= 50;
	private static final int		TRANSACTION_MODEL_EXEMPTION_NO_LENGTH			= 25;
	private static final int		TRANSACTION_MODEL_CURRENCY_CODE_LENGTH			= 3;
	private static final int		ADDRESS_MODEL_LINE_1_LENGTH						= 50;
	private static final int		ADDRESS_MODEL_LINE_2_LENGTH						= 100;
	private static final int		ADDRESS_MODEL_LINE_3_LENGTH						= 100;
	private static final int		ADDRESS_MODEL_CITY_LENGTH						= 50;
	private static final int		ADDRESS_MODEL_POSTAL_CODE_LENGTH				= 11;
	private static final int		LINE_ITEM_MODEL_TAX_CODE_LENGTH					= 25;
	private static final int		LINE_ITEM_MODEL_ITEM_CODE_LENGTH				= 50;
	private static final int		LINE_ITEM_MODEL_DESCRIPTION_LENGTH				= 2096;
	
	// CACHED SETTINGS
	/**
	 * The default company code used when building tax requests
	 */
	private static String companyCode;
	/**
	 * Whether or not the created transaction should be committed;
	 * false is an 'uncommited' transaction
	 */
	private static boolean commit;
	/**
	 * Whether or not a QB class code is used for orders
	 */
	private static boolean useQbClass;
	/**
	 * Whether or not a customer account number code is used for orders
	 */
	private static boolean useCustomerAccountNumber;
	/**
	 * Whether or not order prefixes are used as order numbers sent to Avalara
	 */
	private static boolean useOrderPrefix;
	
	// PER USER INSTANCE SETTINGS
	private boolean connected;
	// ACCOUNT NUMBER / LICENSE KEY AUTH
	private String accountNum;
	private String licenseKey;
	// USERNAME / PASSWORD AUTH
	private String username;
	private String password;
	/**
	 * The username of the user making this instance, which is sent along with the requests
	 */
	private String sysUserName;
	/**
	 * Whether the sandbox or production environment should be used
	 */
	private boolean sandbox;
	
	private int taxOrderId;
	private int taxLineId;
	
	public LogicAvalara(LogicPlugins logicPlugins)
	{
		if(logicPlugins == null)
			return;
		SysUserFpo user = CacheListType.USER.getFbData(logicPlugins.getUserID());
		if(user != null)
			sysUserName = user.getUserName();
		Map<String, String> dataMap = getPluginData(logicPlugins);
		initSettings(dataMap);
	}

	public LogicAvalara(PluginModule pluginModule)
	{
		if(pluginModule == null)
			return;
		SysUserFpo user = CacheListType.USER.getFbData(pluginModule.getUserID());
		if(user != null)
			sysUserName = user.getUserName();
		Map<String, String> dataMap = getPluginData(pluginModule);
		initSettings(dataMap);
	}
	
	public LogicAvalara(EVEManager eveManager)
	{
		if(eveManager == null)
			return;
		sysUserName = eveManager.getUserCredentials().getUsername();
		Map<String, String> dataMap = getPluginData(eveManager);
		initSettings(dataMap);
	}

	public LogicAvalara(String accountNum, String licenseKey, String username, String password, String companyCode, boolean sandbox)
	{
		setData(accountNum, licenseKey, username, password, companyCode, sandbox);
		sysUserName = "Plugin";
	}

	private void initSettings(Map<String, String> dataMap)
	{
		// The commit and company-code settings are static, so they are shared by every instance.
		// When a key is missing, the previous value is kept rather than reset.
		if(dataMap.get(DATA_COMMIT) != null)
			commit = Boolean.parseBoolean(dataMap.get(DATA_COMMIT));
		if(dataMap.get(DATA_COMPANY_CODE) != null)
			companyCode = dataMap.get(DATA_COMPANY_CODE);
		useQbClass = Boolean.parseBoolean(dataMap.get(DATA_USE_QB_CLASS));
		useCustomerAccountNumber = Boolean.parseBoolean(dataMap.get(DATA_USE_CUSTOMER_CODE));
		// The order prefix is on by default when the key is absent. The QB class and customer code
		// settings are off by default, because parsing null gives false.
		if(dataMap.get(DATA_USE_ORDER_PREFIX) != null)
			useOrderPrefix = Boolean.parseBoolean(dataMap.get(DATA_USE_ORDER_PREFIX));
		else
			useOrderPrefix = true; // Defaults to true when not set

		connected = Boolean.parseBoolean(dataMap.get(DATA_CONNECTED));
		// Credentials and tax ids are loaded only for a connected plugin. Otherwise the fields
		// stay null or 0.
		if(connected)
		{
			setData(dataMap.get(DATA_ACCOUNT_NUMBER), dataMap.get(DATA_LICENSE_KEY), dataMap.get(DATA_USERNAME), dataMap.get(DATA_PASSWORD), dataMap.get(DATA_COMPANY_CODE), Boolean.parseBoolean(dataMap.get(DATA_USE_SANDBOX)));
			findTaxes();
		}
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public int getTaxOrderId()
	{
		return taxOrderId;
	}
	
	public int getTaxLineId()
	{
		return taxLineId;
	}
	
	/**
	 * Stores the ids of the Avalara order and line taxes found in the tax cache.
	 */
	private void findTaxes()
	{
		// If a name appears more than once, the last match wins. An id stays 0 when no tax with
		// that name is cached.
		for(TaxRateSearch taxRate : CacheListType.TAX.getList())
			if(TAX_ORDER.equals(taxRate.getName()))
				taxOrderId = taxRate.getId();
			else if(TAX_LINE.equals(taxRate.getName()))
				taxLineId = taxRate.getId();
	}

	
	/**
	 * Each credential passes through the encryptor's decrypt before it is stored.
	 */
	private void setData(String accountNum, String licenseKey, String username, String password, String companyCode, boolean sandbox)
	{
		this.accountNum = ENCRYPTOR.decrypt(accountNum);
		this.licenseKey = ENCRYPTOR.decrypt(licenseKey);
		this.username = ENCRYPTOR.decrypt(username);
		this.password = ENCRYPTOR.decrypt(password);
		this.sandbox = sandbox;
		// This assigns the static field, so it changes the company code used by all later
		// requests, not just this instance's.
		LogicAvalara.companyCode = companyCode;
	}
	
	/**
	 * Requests the plugin data through the eveManager and returns it as a map
	 * @return map representation of the plugin data from the database
	 */
	private Map<String, String> getPluginData(EVEManager eveManager)
	{
		EVEvent request = eveManager.createRequest(MethodConst.GET_PLUGIN_DATA);
		request.add(KeyConst.NAME, AVALARA_MODULE_NAME);
		request.add(KeyConst.GROUP, "");
		EVEvent response = eveManager.sendAndWait(request);
		List<PluginDataFpo> dataList = response.getList(KeyConst.PLUGIN_DATA, PluginDataFpo.class);
		Map<String, Map<String,String>> dataMap = LogicPlugins.getData(dataList);
		if(dataMap.isEmpty())
			return new HashMap<String, String>();
		// Only the first group's settings are used. With no plugin data, an empty map is returned
		// and every setting falls back to its default.
		return dataMap.values().iterator().next();
	}

	private Map<String, String> getPluginData(PluginModule pluginModule)
	{
		return getPluginData(pluginModule.getLogicPlugins());
	}
	
	private Map<String, String> getPluginData(LogicPlugins logicPlugins)
	{
		List<PluginDataFpo> dataList = logicPlugins.getData(AVALARA_MODULE_NAME, "", null);
		Map<String, Map<String,String>> dataMap = LogicPlugins.getData(dataList);
		if(dataMap.isEmpty())
			return new HashMap<String, String>();
		return dataMap.values().iterator().next();
	}
	
	public boolean testConnection()
	{
		try
		{
			// Any successful call proves that the credentials and environment work. The postal
			// code is only a sample query.
			getAvaTaxClient().taxRatesByPostalCode("USA", "84097");
			connected = true;
		}
		catch(Exception e)
		{
			AvalaraLogger.error(e.getMessage(), e);
			connected = false;
		}
		return connected;
	}
	
	public static Money getOrderDiscount(List<SOItem> soItemList)
	{
		// The sum keeps the sign of the discount lines. The caller applies abs before sending it.
		Money discountAmount = Money.ZERO;
		for (SOItem soItem : soItemList)
		{
			if (soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT)
			{
				discountAmount = discountAmount.add(soItem.getTotalPrice());
			}
		}
		return discountAmount;
	}
	
	/**
	 * Check if the subtotal reached from the given index, past any discounts, is directly preceded
	 * by another subtotal with no line items in between
	 * @param soItemList the list of sales order items
	 * @param index the index of the subtotal
	 * @return true or false
	 */
	public static boolean isAppliedToNestedSubtotal(List<SOItem> soItemList, int index)
	{
		// Bounds check
		if (index <= 0 || index >= soItemList.size())
			return false;
		// Get the beginning of the discounts preceding the current subtotal
		while (index >= 0 && soItemList.get(index).getType() != SOItemTypeConst.SUBTOTAL)
		{
			switch (soItemList.get(index).getType())
			{
				case DISCOUNT_AMOUNT:
				case DISCOUNT_PERCENTAGE:
					index--;
					break;
				default:
					return false;
			}
		}
		// Make sure nothing else other than subtotals or discounts are nested in between
		int i = index - 1;
		while (i >= 0)
		{
			switch (soItemList.get(i).getType())
			{
				case SUBTOTAL:
					return true;
				case SALE:
				case MISC_SALE:
				case DROP_SHIP:
				case CREDIT_RETURN:
				case MISC_CREDIT:
				case ASSOC_PRICE:
				case SHIPPING:
				case TAX:
				case KIT:
				case NOTE:
					return false;
				default:
					i--;
					break;
			}
		}
		return true;
	}
	
	/**
	 * Build a tax request based off the SO contents
	 * @param fromAddress the address to tax from
	 * @param shipToAddress the address to tax to
	 * @param docType the document type
	 * @param so the sales order
	 * @param lineItemList the list of line items
	 * @param invoiceNumber the invoice number
	 * @param orderDiscount the order-level discount
	 * @return a fully initialized CreateTransactionModel for use in the SDK
	 */
	public static CreateTransactionModel buildSalesOrderTaxRequest(AddressLocationInfo fromAddress, AddressLocationInfo shipToAddress, DocumentType docType, SO so, List<LineItemModel> lineItemList, String invoiceNumber, Money orderDiscount)
	{
		CreateTransactionModel createTransactionModel = new CreateTransactionModel();
		
		// Customer
		// Make sure the customer name is at most 50 chars
		if (useCustomerAccountNumber)
			createTransactionModel.setCustomerCode(so.getCustomerFpo().getNumber());
		else
			createTransactionModel.setCustomerCode(Util.trimString(so.getCustomerName(), TRANSACTION_MODEL_CUSTOMER_CODE_LENGTH));
		
		// Date of the transaction
		createTransactionModel.setDate(so.getSoFpo().getDateLastModified());
		
		// Company code
		// Retrieve the default company code from the settings
		createTransactionModel.setCompanyCode(Util.trimString(companyCode, TRANSACTION_MODEL_COMPANY_CODE_LENGTH));
		
		// Code and commit
		// Commit uses the setting from the settings
		createTransactionModel.setCode(Util.trimString(invoiceNumber, TRANSACTION_MODEL_CODE_LENGTH));
		createTransactionModel.setCommit(commit);
		
		// Document type
		createTransactionModel.setType(docType);
		
		// The order-level discount is sent as a positive amount
		createTransactionModel.setDiscount(orderDiscount.abs().bigDecimalValue());

		QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(so.getSoFpo().getQbClassId());
		
		// QB class
		if(useQbClass && qbClass != null)
			// Shrink it to the limit allowed by Avalara
			createTransactionModel.setReportingLocationCode(Util.trimString(qbClass.getName(), TRANSACTION_MODEL_LOCATION_CODE_LENGTH));
		
		if (UtilCurrency.isMultiCurrency())
		{
			// Without an EVE manager, the currency comes from the cache by id and is sent
			// untrimmed. Otherwise the customer's currency is used and trimmed to 3 characters.
			if(EVEManagerUtil.getEveManager() == null)
			{
				CurrencyFpo currency = CacheListType.CURRENCY.getFbData(so.getSoFpo().getCurrencyId());
				if (currency != null)
					createTransactionModel.setCurrencyCode(currency.getCode());
			}
			else if (so.getCustomerCurrency() != null)
				createTransactionModel.setCurrencyCode(Util.trimString(so.getCustomerCurrency().getCode(), TRANSACTION_MODEL_CURRENCY_CODE_LENGTH));
		}
		
		// Exemption number
		if (so.getCustomerFpo() != null && !Util.isEmpty(so.getCustomerFpo().getTaxExemptNumber()))
			createTransactionModel.setExemptionNo(Util.trimString(so.getCustomerFpo().getTaxExemptNumber(), TRANSACTION_MODEL_EXEMPTION_NO_LENGTH));
		
		// Addresses
		AddressesModel addressesModel = new AddressesModel();
		addressesModel.setShipTo(shipToAddress);
		addressesModel.setShipFrom(fromAddress);
		createTransactionModel.setAddresses(addressesModel);
		
		// Line items
		createTransactionModel.setLines(new ArrayList<LineItemModel>(lineItemList));
		
		return createTransactionModel;
	}
	
	/**
	 * Create a list of line item models given a list of sales order items
	 * @param so the sales order to tax
	 * @param discounted whether the lines are marked as discounted
	 * @return a List of LineItemModel objects in-memory
	 */
	public static List<LineItemModel> createTaxableLineItemModels(SO so, boolean discounted)
	{
		Map<Integer, LineItemModel> soToAvalaraItemMap = new HashMap<Integer, LineItemModel>();
		List<LineItemModel> avalaraLineList = new ArrayList<LineItemModel>();
		List<SOItem> soItemList = so.getSoItems();
		for (int i = 0; i < soItemList.size(); ++i)
		{
			SOItem soItem = soItemList.get(i);
			SalesOrderItemFpo soItemFpo = soItem.getSalesOrderItemFpo();
			// DISCOUNT_AMOUNTs are handled at the order level but DISCOUNT_PERCENTs are not
			if (soItemFpo.isTaxableFlag() && soItemFpo.getTypeId() != SOItemTypeConst.DISCOUNT_AMOUNT.getId())
			{
				// Percentage discounts are never sent as separate lines when they can be folded
				// into earlier lines. A percentage met before any taxable line has been added
				// falls through and is sent as its own line.
				if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE && !avalaraLineList.isEmpty())
				{
					// A percentage that doesn't follow a subtotal only affects the preceding line
					// Just add it to the last line
					if (!isAppliedToSubtotal(soItemList, i - 1))
					{
						LineItemModel discountedLine = avalaraLineList.get(avalaraLineList.size() - 1);
						discountedLine.setAmount(discountedLine.getAmount().add(soItem.getTotalPrice().bigDecimalValue()));
						continue;
					}
					// Check if this discount is applied to a subtotal with an additional subtotal before it
					else if (!isAppliedToNestedSubtotal(soItemList, i - 1))
					{
						distributePercentageDiscount(soToAvalaraItemMap, soItemList, i);
						continue;
					}
				}
				// All other scenarios
				String avalaraProductCode = getAvalaraProductCode(soItemFpo);
				LineItemModel avalaraLine = buildAvalaraLine(soItemFpo, soItemFpo.getQtyToFulfill(), soItemFpo.getTotalPrice(), avalaraProductCode, 0, discounted);
				avalaraLineList.add(avalaraLine);
				// The map is keyed by the SO item id so that later percentage discounts can find
				// and adjust these same line objects.
				soToAvalaraItemMap.put(soItem.getBestID(), avalaraLine);
			}
		}
		return avalaraLineList;
	}
	
	/**
	 * Distributes the selected percentage discount across all taxable items of the subtotal and adds the applied amounts to the corresponding Avalara items
	 * e.g. Taxable product -> subtotal -> taxable 50% off -> taxable product -> subtotal -> taxable 50% off -> total
	 * Each item receives a share of the discount according to its share of the subtotal
	 * Adjusts the Avalara item map without affecting row order
	 * @param soToAvalaraItemMap A map of sales order items to avalara line items because the lists aren't exactly the same size
	 * @param soItemList The sales order line items
	 * @param index The index of the item to start searching from; this would probably be the first discount following the subtotal
	 */
	public static void distributePercentageDiscount(Map<Integer, LineItemModel> soToAvalaraItemMap, List<SOItem> soItemList, int index)
	{
		// Bounds check
		if (index <= 0 || index >= soItemList.size())
			return;
		// Group all consecutive discounts together
		Money totalDiscount = Money.ZERO;
		// Consecutive percentage discounts are summed into one amount. Amount discounts in the run
		// are passed over without being counted, because those are sent once at order level.
		for (int i = index; i < soItemList.size(); ++i)
		{
			SOItem soItem = soItemList.get(i);
			if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE)
				totalDiscount = totalDiscount.add(soItem.getTotalPrice());
			else if (soItem.getType() != SOItemTypeConst.DISCOUNT_AMOUNT)
				break;
		}
		// Walk back to the subtotal, giving up on reaching the start or an earlier percentage discount
		while (soItemList.get(index).getType() != SOItemTypeConst.SUBTOTAL)
			if (--index < 0 || soItemList.get(index).getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE)
				return;
		// If the subtotal is non-zero proceed
		Money subtotalAmount = soItemList.get(index).getTotalPrice();
		// A zero subtotal would make the ratio a division by zero, so nothing is distributed.
		if (subtotalAmount.isZero())
			return;
		Money discountRemainder = totalDiscount;
		LineItemModel firstAvalaraItem = null;
		// Iterate until the beginning of the order or to the previous subtotal
		for (int i = index - 1; i >= 0 && soItemList.get(i).getType() != SOItemTypeConst.SUBTOTAL; --i)
		{
			LineItemModel avalaraItem = soToAvalaraItemMap.get(soItemList.get(i).getBestID());
			if (avalaraItem != null)
			{
				if (firstAvalaraItem == null)
					firstAvalaraItem = avalaraItem;
				Money itemAmount = new Money(avalaraItem.getAmount());
				// Find what percentage of the subtotal this item composes
				double ratio = itemAmount.divide(subtotalAmount);
				// Distribute the taxable discount for this item according to its presence in the subtotal
				Money itemDiscount = totalDiscount.multiply(ratio).round();
				// Set the adjusted amount for this item in the Avalara map
				avalaraItem.setAmount(new Money(avalaraItem.getAmount()).add(itemDiscount).bigDecimalValue());
				// Keep track of how much we've leftover
				discountRemainder = discountRemainder.subtract(itemDiscount);
			}
		}
		// If there's anything left, add it to the first item
		if (!discountRemainder.isZero() && firstAvalaraItem != null)
			firstAvalaraItem.setAmount(firstAvalaraItem.getAmount().add(discountRemainder.bigDecimalValue()));
	}
	
	/**
	 * Checks whether the items from the given index backwards lead to a subtotal before any line item
	 * @param soItemList The list of sales order items
	 * @param index the index to start searching from
	 * @return true or false
	 */
	public static boolean isAppliedToSubtotal(List<SOItem> soItemList, int index)
	{
		// Bounds check
		if (index < 0 || index >= soItemList.size())
			return false;
		// Walk back past any discounts until a subtotal or a line item is found
		int i = index;
		while (i >= 0)
		{
			switch (soItemList.get(i).getType())
			{
				case SUBTOTAL:
					return true;
				case SALE:
				case MISC_SALE:
				case DROP_SHIP:
				case CREDIT_RETURN:
				case MISC_CREDIT:
				case ASSOC_PRICE:
				case SHIPPING:
				case TAX:
				case KIT:
				case NOTE:
					return false;
				// Discounts and any types not listed are stepped over.
				default:
					--i;
					break;
			}
		}
		return false;
	}
	
	/**
	 * Builds an Avalara line item from a SalesOrderItem
	 * @param itemFpo the item to be taxed
	 * @param quantity the quantity to be taxed
	 * @param price the total price
	 * @param productCode the Avalara tax code of the product
	 * @param lineNum the line number of the item
	 * @param discounted whether the line is marked as discounted
	 * @return a LineItemModel object
	 */
	public static LineItemModel buildAvalaraLine(SalesOrderItemFpo itemFpo, Quantity quantity, Money price, String productCode, int lineNum, boolean discounted)
	{
		LineItemModel avalaraLine = new LineItemModel();
		// A lineNum of 0 means the SO line number is used.
		if(lineNum == 0)
			avalaraLine.setNumber(Integer.toString(itemFpo.getSoLineItem()));
		else
			avalaraLine.setNumber(Integer.toString(lineNum));
		avalaraLine.setItemCode(Util.trimString(itemFpo.getProductNum(), LINE_ITEM_MODEL_ITEM_CODE_LENGTH));
		avalaraLine.setQuantity(quantity.bigDecimalValue());
		avalaraLine.setAmount(price.bigDecimalValue());
		avalaraLine.setDescription(Util.trimString(itemFpo.getDescription(), LINE_ITEM_MODEL_DESCRIPTION_LENGTH));
		avalaraLine.setDiscounted(discounted);
		// Lines without a product, such as misc items, get no tax code.
		if(itemFpo.getProductId() <= 0)
			return avalaraLine;
		// Limit the product code to the limit allowed by Avalara
		avalaraLine.setTaxCode(Util.trimString(productCode, LINE_ITEM_MODEL_TAX_CODE_LENGTH));
		return avalaraLine;
	}
	
	/**
	 * Asks the server for the tax code of the product
	 * @param itemFpo the item to get the product for
	 * @return the tax code as a String
	 */
	public static String getAvalaraProductCode(SalesOrderItemFpo itemFpo)
	{
		// Without a server connection no product can be retrieved
		if (EVEManagerUtil.getEveManager() == null)
			return null;
		EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_PRODUCT_DETAILS);
		request.add("ID", itemFpo.getProductId());
		EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
		// If the product lookup fails, the result is treated like a product with no tax code
		// custom field.
		if(!response.isMessageException())
		{
			ProductFpo productFpo = response.getObject("Product", ProductFpo.class);
			JsonCustomField avalaraCustomField = productFpo.getCustomFieldByName(PRODUCT_TAX_CODE);
			if (avalaraCustomField != null)
				return avalaraCustomField.getValue();
		}
		return null;
	}

	/**
	 * Build an Avalara address model
	 * @param addressFpo the address to build
	 * @return an AddressLocationInfo object
	 */
	public static AddressLocationInfo buildAvalaraAddressLocationInfo(AddressFpo addressFpo)
	{
		AddressValidationInfo addressValidationInfo = buildAvalaraAddressValidationInfo(addressFpo);
		
		AddressLocationInfo addressInfo = new AddressLocationInfo();
		addressInfo.setLine1(addressValidationInfo.getLine1());
		addressInfo.setLine2(addressValidationInfo.getLine2());
		addressInfo.setLine3(addressValidationInfo.getLine3());
		addressInfo.setCity(addressValidationInfo.getCity());
		addressInfo.setRegion(addressValidationInfo.getRegion());
		addressInfo.setPostalCode(addressValidationInfo.getPostalCode());
		addressInfo.setCountry(addressValidationInfo.getCountry());
		
		return addressInfo;
	}

	/**
	 * Build an Avalara AddressValidationInfo model
	 * @param addressFpo the address to build
	 * @return an AddressValidationInfo object
	 */
	public static AddressValidationInfo buildAvalaraAddressValidationInfo(AddressFpo addressFpo)
	{

		AddressValidationInfo addressValidationInfo = new AddressValidationInfo();

		// getStreet() must not be null. Only the first three street lines are kept, and the first
		// line has a shorter limit than the others.
		String[] lines = addressFpo.getStreet().split("\n");
		addressValidationInfo.setLine1(Util.trimString(lines[0], ADDRESS_MODEL_LINE_1_LENGTH));

		if(lines.length >= 2)
			addressValidationInfo.setLine2(Util.trimString(lines[1], ADDRESS_MODEL_LINE_2_LENGTH));
		if(lines.length >= 3)
			addressValidationInfo.setLine3(Util.trimString(lines[2], ADDRESS_MODEL_LINE_3_LENGTH));

		// Set city in model and enforce max length
		addressValidationInfo.setCity(Util.trimString(addressFpo.getCity(), ADDRESS_MODEL_CITY_LENGTH));

		// Set zip and enforce max length
		addressValidationInfo.setPostalCode(Util.trimString(addressFpo.getZip(), ADDRESS_MODEL_POSTAL_CODE_LENGTH));

		// Set state or region code if it exists
		if(addressFpo.getState() != null)
			addressValidationInfo.setRegion(addressFpo.getState().getCode());

		if(addressFpo.getCountry() != null)
			addressValidationInfo.setCountry(addressFpo.getCountry().getCode());

		return addressValidationInfo;
	}

	/**
	 * Get sales tax for the provided sales order
	 * @param request the CreateTransactionModel to query taxes for
	 * @return a Money object representing the tax
	 * @throws FbiException if there are server or request errors
	 */
	public Money getTax(CreateTransactionModel request) throws FbiException
	{
		try
		{
			// A null result gives a null tax rather than zero. Callers must check for it.
			TransactionModel result = getAvaTaxClient().createTransaction("SampleInventory", request);
			if(result == null)
				return null;
			return new Money(result.getTotalTax());
		}
		catch(AvaTaxClientException e)
		{
			// An AvaTax error is rethrown with the service's own error message.
			throw new FbiException(e.getErrorResult().getError().getMessage(), e);
		}
		catch(Exception e)
		{
			throw new FbiException(e.getMessage(), e);
		}
	}

	public ValidatedAddressInfo validateAddress(AddressValidationInfo addressValidationInfo) throws FbiException
	{
		AddressResolutionModel resolutionModel;
		try
		{
			resolutionModel = getAvaTaxClient().resolveAddressPost(addressValidationInfo);
		}
		catch(AvaTaxClientException e)
		{
			throw new FbiException(e.getErrorResult().getError().getMessage(), e);
		}
		catch(Exception e)
		{
			throw new FbiException(e.getMessage(), e);
		}
		// Any message from address resolution is treated as a failure. Only the first message is
		// reported, with its details preferred over its summary.
		if(!Util.isEmpty(resolutionModel.getMessages()))
		{
			AvaTaxMessage message = resolutionModel.getMessages().get(0);
			if(Util.isEmpty(message.getDetails()))
				throw new FbiException(FbiMessage.GENERAL, message.getSummary());
			else
				throw new FbiException(FbiMessage.GENERAL, message.getDetails());
		}
		if(resolutionModel.getValidatedAddresses().size() > 0)
			return resolutionModel.getValidatedAddresses().get(0);
		// null means no validated address was returned.
		return null;
	}
	
	/**
	 * Create an AvaTax client for the configured environment and credentials
	 * @return an AvaTaxClient ready for requests
	 */
	private AvaTaxClient getAvaTaxClient()
	{
		// The environments' addresses come from the server's settings (URLConst)
		URLConst environment = URLConst.EXT_AVALARA;
		if(sandbox)
			environment = URLConst.EXT_AVALARA_SANDBOX;
		AvaTaxClient client = new AvaTaxClient("SampleInventory", new Versioning().getInstalledVersion(), sysUserName, environment.getUrl());
		// Account number and license key take priority. Username and password are used only when
		// no account number is set.
		if(Util.isEmpty(accountNum))
			// Fall back to username/password
			client.withSecurity(username, password);
		else
			client.withSecurity(getAuthToken());
		return client;
	}

	private String getAuthToken()
	{
		// Builds the Basic auth token. For example, account "1" and key "K" become Base64 of
		// "1:K".
		byte[] tokenBytes = (accountNum + ":" + licenseKey).getBytes(Util.CHARSET_UTF8);
		return Base64.encodeBase64String(tokenBytes);
	}
	
	public static boolean useOrderPrefix()
	{
		return useOrderPrefix;
	}

	/**
	 * Logs messages prefixed with the Avalara tag
	 */
	private static final class AvalaraLogger
	{
		private static final String TAG = "Avalara";
		
		public static void error(String message, Throwable throwable)
		{
			// The throwable's message is appended after the given message, so testConnection logs
			// the same text twice.
			FBLogger.error(TAG + " - " + message + " - " + throwable.getMessage(), throwable);
		}
		
		public static void error(String message)
		{
			FBLogger.error(TAG + " - " + message);
		}
		
		public static void info(String message)
		{
			FBLogger.info(TAG + " - " + message);
		}
		
		public static void debug(String message)
		{
			FBLogger.debug(TAG + " - " + message);
		}
	}
	
}
