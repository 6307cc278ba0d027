/*
 * Turns customers, sales orders and payment details into rows of named string columns in the
 * formats read by the customer, sales order and payment importers, and builds sales order line
 * items for tax, shipping and miscellaneous charges. Each import builder makes a header from the
 * importer's default header and binds new rows to it with setColumnNames, so values are then set
 * by column name. The sales order and payment lists start with their header row; the customer list
 * holds only data rows. The tax and shipping builders read system properties to choose between a
 * configured tax rate or shipping product and a misc-sale fallback.
 */
package com.dortevia.importexport.impl.shoppingcarts;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.TaxRateModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.entity.PaymentMethodRepository;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PaymentMethod;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.impl.orders.SalesOrderItemImpl;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.fbo.product.Product;
import com.dortevia.importexport.impl.customer.IECustomerImpl;
import com.dortevia.importexport.impl.payments.IEPaymentsImpl;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

public class IESCUtil {
	public final static String PROPERTY_SC_IMPORT_CUSTOMERS =  "SCImportCustomers";
	public final static String PROPERTY_SC_IMPORT_PAYMENTS =  "SCImportPayments";
	public final static String PROPERTY_SC_PREFIX_ORDERS =  "SCPrefixOrders";

	/**
	 * FastDateFormat is immutable and thread-safe, so these shared static instances can be used by
	 * concurrent imports; this pattern carries weekday and month names, time, year and zone
	 * offset.
	 */
	public static FastDateFormat longFormat = FastDateFormat.getInstance("EEE MMM d HH:mm:ss yyyy Z");
	/**
	 * Month and day are not zero-padded; it both parses incoming payment dates and formats order
	 * and payment dates.
	 */
	public static FastDateFormat shortFormat = FastDateFormat.getInstance("M/d/yyyy");

	/**
	 * Produces one row per customer address, so a customer with no addresses yields an empty list.
	 * The first address without a type aborts the whole call, and rows already built are
	 * discarded.
	 */
	public static List<StringRowData> createCustomerImport(Customer customer) throws FBException {
		List<StringRowData> customerInfo = new ArrayList<>();
		List<Address> addresses = customer.getAddresses();
		for(Address address : addresses) {
			// A fresh header is made for each address, so every row is bound to its own
			// column-name set.
			StringRowData customerHeader = new StringRowData(IECustomerImpl.defaultHeader);
			StringRowData customerRow = new StringRowData(customerHeader.size());
			customerRow.setColumnNames(customerHeader);

			customerRow.set("Name", customer.getName());
			customerRow.set("AddressName", address.getName());
			// The address contact is always the customer name, not a per-address contact.
			customerRow.set("AddressContact", customer.getName());
			if (address.getType() != null) {
				customerRow.set("AddressType", Integer.toString(address.getType().getId()));
			}
			else {
				throw new FBException("Missing AddressType ID.");
			}
			customerRow.set("IsDefault", Boolean.toString(address.isDefaultFlag()));
			customerRow.set("Address", address.getStreet());
			customerRow.set("City", address.getCity());
			customerRow.set("State", address.getState().getName());
			customerRow.set("Zip", address.getZip());

			List<AddressInformation> contacts = address.getAddressInformationList();

			if(contacts != null) {
				for(AddressInformation contact : contacts) {
					// Each contact's type name is used directly as the column key, so contact type
					// names must match header column names.
					customerRow.set(contact.getType().getName(),contact.getData());
				}
			}

			customerInfo.add(customerRow);
		}

		return customerInfo;
	}
	
	/**
	 * Returns the order header, the order row, then one row per line item in the order's item
	 * sequence. Item rows are bound to the item header, but that header is never added to the
	 * list.
	 */
	public static List<StringRowData> createSOImport(SalesOrder so) throws FBException {
		List<StringRowData> soInfo = new ArrayList<StringRowData>();
		
		//handle sales order

		StringRowData soHeader = new StringRowData(IESalesOrderImpl.HEADER_SO_DEFAULT);
		StringRowData soRow = new StringRowData(soHeader.size());
		soRow.setColumnNames(soHeader);

		soInfo.add(soHeader);

		soRow.set("Flag", "SO");

		soRow.set("SONum", so.getNumber());
		// The exported status is always Issued, whatever the order's own status is.
		soRow.set("Status", Integer.toString(SOStatusConst.ISSUED.getId()));
		soRow.set("CustomerName", so.getCustomerName());
		soRow.set("CustomerContact", so.getCustomerContact());
		soRow.set("BillToName", so.getBillToName());
		soRow.set("BillToAddress", so.getBillToAddress());
		soRow.set("BillToCity", so.getBillToCity());
		soRow.set("BillToState", so.getBillToState());
		soRow.set("BillToZip", so.getBillToZip());
		soRow.set("BillToCountry", so.getBillToCountry());
		soRow.set("ShipToName", so.getShipToName());
		soRow.set("ShipToAddress", so.getShipToAddress());
		soRow.set("ShipToCity", so.getShipToCity());
		soRow.set("ShipToState", so.getShipToState());
		soRow.set("ShipToZip", so.getShipToZip());
		soRow.set("ShipToCountry", so.getShipToCountry());

		soRow.set("CarrierName", so.getCarrier());
		soRow.set("TaxRateName", so.getTaxRateName());
		soRow.set("PONum", so.getPONumber());
		soRow.set("Date", shortFormat.format(so.getDateCreated()));
		soRow.set("Salesman", so.getSalesman());
		soRow.set("ShippingTerms", so.getShippingTerms());
		soRow.set("PaymentTerms", so.getPaymentTerms());
		soRow.set("FOB", so.getFOB());
		soRow.set("Note", so.getNote());
		soRow.set("QuickBooksClassName", so.getQBClass());
		soRow.set("LocationGroupName", so.getLocationGroup());
		// The fulfillment date repeats the creation date; the order has no separate fulfillment
		// value here.
		soRow.set("FulfillmentDate", shortFormat.format(so.getDateCreated()));
		soRow.set("Email", so.getEmail());
		soRow.set("Phone", so.getPhone());

		soInfo.add(soRow);

		//handle items

		List<SalesOrderItem> items = so.getSalesOrderItems();
		for(SalesOrderItem item : items)
		{
			StringRowData soItemHeader = new StringRowData(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT);
			StringRowData soItemRow = new StringRowData(soItemHeader.size());
			soItemRow.setColumnNames(soItemHeader);

			soItemRow.set("Flag", "Item");

			soItemRow.set("SOItemTypeID", Integer.toString(item.getItemType()));
			soItemRow.set("ProductNumber", item.getProductNumber());
			soItemRow.set("KitItem", Boolean.toString(item.getKitItemFlag()));
			soItemRow.set("ShowItem", Boolean.toString(item.getShowItemFlag()));
			// Discount-percentage, discount-amount and subtotal items keep only the type, product
			// number and kit/show flags; every other type also gets quantity, UOM, price, taxable,
			// note and class.
			if (item.getItemType() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId())
			{

			}
			else if (item.getItemType() == SOItemTypeConst.DISCOUNT_AMOUNT.getId())
			{

			}
			else if (item.getItemType() == SOItemTypeConst.SUBTOTAL.getId())
			{

			}
			else
			{
				soItemRow.set("ProductNumber", item.getProductNumber());
				soItemRow.set("ProductQuantity", item.getQuantity().toStringNoGrouping());
				soItemRow.set("UOM", item.getUOMCode());
				soItemRow.set("ProductPrice", item.getProductPrice().toStringNoSymbol());
				// The taxable flag is unboxed, so these item types need a non-null value.
				soItemRow.set("Taxable", Boolean.toString(item.getTaxable().booleanValue()));
				soItemRow.set("Note", item.getNote());
				soItemRow.set("QuickBooksClassName", item.getQBClass());
			}
			soInfo.add(soItemRow);
		}

		return soInfo;
	}

	/**
	 * Returns the payment header followed by one payment row. paymentMethodName and expDate must
	 * be non-null because isEmpty is called on them; the other strings are copied into their
	 * columns as given.
	 */
	public static List<StringRowData> createPaymentImport(
			PaymentMethodRepository paymentMethodRepository,
			String date,
			String soNum,
			String paymentMethodName,
			String amount,
			String reference,
			String transactionID,
			String miscCC,
			String expDate
	) throws FBException {

		List<StringRowData> paymentInfo = new ArrayList<>();

		StringRowData paymentHeader = new StringRowData(IEPaymentsImpl.defaultHeader);
		paymentInfo.add(paymentHeader);
		StringRowData paymentRow = new StringRowData(paymentHeader.size());

		paymentRow.setColumnNames(paymentHeader);

		Date pDate;
		try {
			// The date must parse as M/d/yyyy or the ParseException is wrapped in an FBException.
			// Reformatting the parsed value removes any leading zeros from month and day.
			pDate = shortFormat.parse(date);
		} catch (ParseException e) {
			throw new FBException(e);
		}

		paymentRow.set("Date", shortFormat.format(pDate));
		paymentRow.set("SONum", soNum);

		// An empty name or a name the repository does not find falls back to Generic Card, so the
		// row always names a payment method.
		if (!paymentMethodName.isEmpty()) {
			PaymentMethod paymentMethod = paymentMethodRepository.findByName(paymentMethodName);
			if (paymentMethod != null) {
				paymentRow.set("PaymentMethod", paymentMethodName);
			}
			else {
				paymentRow.set("PaymentMethod", "Generic Card");
			}
		}
		else {
			paymentRow.set("PaymentMethod", "Generic Card");
		}

		paymentRow.set("Amount", amount);
		paymentRow.set("Reference", reference);
		paymentRow.set("Confirmation", "");
		paymentRow.set("TransactionID", transactionID);
		paymentRow.set("AuthCode", "");
		paymentRow.set("MerchantActNum", "");
		// An empty expiration date is replaced with 01/01 so the column is never blank.
		if (!expDate.isEmpty()) {
			paymentRow.set("ExpirationDate", expDate);
		}
		else {
			paymentRow.set("ExpirationDate", "01/01");
		}
		paymentRow.set("DepositAccount", "");

		paymentInfo.add(paymentRow);

		return paymentInfo;
	}

	/**
	 * When the default tax rate property is positive, the item is a Tax line named and described
	 * from that rate, and the description argument is ignored. Otherwise it becomes a misc sale
	 * using the description. Both branches give quantity one at price amt, non-taxable, Entered
	 * status and unit ea.
	 */
	public static SalesOrderItem createTaxLineItem(Money amt, String description, int lineNum) throws FBException {
		int taxId = SystemPropertyConst.TAX_RATE_DEFAULT_TAX.getInt();
		SalesOrderItem soItem = new SalesOrderItemImpl();
		if (taxId > 0) {
			// The property id is used as given; the result is not checked for null before its name
			// is read.
			TaxRateSearch taxRate = TaxRateModule.getTaxRate(taxId);

			// setting tax item info
			soItem.setItemType(SOItemTypeConst.TAX.getId());
			soItem.setStatus(SOItemStatusConst.ENTERED.getId());
			soItem.setLineItem(lineNum);
			soItem.setProductNumber(taxRate.getName());
			soItem.setDescription(taxRate.getDescription());
			soItem.setUOMCode("ea");
			soItem.setProductPrice(amt);
			Quantity qty = Quantity.quantityOne;
			soItem.setQuantity(qty);
			soItem.setTaxable(Boolean.FALSE);
		}
		else {
			soItem.setItemType(SOItemTypeConst.MISC_SALE.getId());
			soItem.setStatus(SOItemStatusConst.ENTERED.getId());
			soItem.setLineItem(lineNum);
			soItem.setProductNumber(description);
			soItem.setDescription(description);
			soItem.setUOMCode("ea");
			soItem.setProductPrice(amt);
			Quantity qty = Quantity.quantityOne;
			soItem.setQuantity(qty);
			soItem.setTaxable(Boolean.FALSE);
		}
		return soItem;
	}
	
	/**
	 * A positive default shipping property is treated as a product id; a lookup failure is
	 * wrapped, and a missing product throws rather than falling back. A zero or negative value
	 * gives a misc-sale line named Shipping. Neither branch sets a description, and both are one
	 * non-taxable unit at price amt.
	 */
	public static SalesOrderItem createShippingLineItem(Money amt, int lineNum, ObjectManager objectManager) throws FBException {
		int shipping = SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt();
		SalesOrderItem soItem = new SalesOrderItemImpl();
		if (shipping > 0) {
			Product product;
			try {
				// The false argument is passed straight to the object manager with the product id.
				product = objectManager.getProduct(shipping, false);
			} catch (FbiException e) {
				throw new FBException(e);
			}
			if (product != null) {
				// setting shipping item info
				soItem.setItemType(SOItemTypeConst.SHIPPING.getId());
				soItem.setStatus(SOItemStatusConst.ENTERED.getId());
				soItem.setProductNumber(product.getNumber());
				soItem.setLineItem(lineNum);
				soItem.setUOMCode("ea");
				soItem.setProductPrice(amt);
				Quantity qty = Quantity.quantityOne;
				soItem.setQuantity(qty);
				soItem.setTaxable(Boolean.FALSE);
			} else {
				throw new FBException("Cannot get default shipping part.");
			}
		}
		else {
			soItem.setItemType(SOItemTypeConst.MISC_SALE.getId());
			soItem.setStatus(SOItemStatusConst.ENTERED.getId());
			soItem.setProductNumber("Shipping");
			soItem.setLineItem(lineNum);
			soItem.setUOMCode("ea");
			soItem.setProductPrice(amt);
			Quantity qty = Quantity.quantityOne;
			soItem.setQuantity(qty);
			soItem.setTaxable(Boolean.FALSE);
		}
		return soItem;
	}
	
	/**
	 * Only Misc. Sale and Misc. Credit types are accepted; any other type id throws before any
	 * field is set. The description fills both product number and description, and the line is one
	 * unit at price amt with the caller's taxable flag.
	 */
	public static SalesOrderItem createMiscLineItem(int type, Money amt, String description, int lineNum, boolean taxable) throws FBException {
		SalesOrderItem soItem = new SalesOrderItemImpl();
		if(type == SOItemTypeConst.MISC_SALE.getId() || type == SOItemTypeConst.MISC_CREDIT.getId())
		{
			soItem.setItemType(type);
			soItem.setStatus(SOItemStatusConst.ENTERED.getId());
			soItem.setLineItem(lineNum);
			soItem.setProductNumber(description);
			soItem.setDescription(description);
			soItem.setUOMCode("ea");
			soItem.setProductPrice(amt);
			Quantity qty = Quantity.quantityOne;
			soItem.setQuantity(qty);
			soItem.setTaxable(taxable);
		}
		else
		{
			throw new FBException("Type must be Misc. Sale or Misc. Credit.");
		}
		return soItem;
	}
}
