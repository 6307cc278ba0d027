/*
 * Imports osCommerce order rows, where each CSV row is one line item and the rows of one order
 * share an OrderID, and turns each group of adjacent rows into one sales order. importData takes
 * the order-level fields, addresses and payment from the first row of a group and adds one item
 * for every row. When the OrderID changes, or the rows run out, it adds tax, handling and shipping
 * lines to the current order and hands it to runImports. runImports imports an optional customer,
 * then the sales order, then the payment, through the shared importers in IESCUtil. Export yields
 * an empty list.
 */
package com.dortevia.importexport.impl.shoppingcarts.oscommerce;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.shoppingcarts.IESCUtil;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IEOSCommerceSCImpl implements IImport, IExport{
	
	private static final String defaultExportFilename = "OSCommerce.csv";
	private static final String exportDescription = "Export OSCommerce Shopping Cart information.";
	private static final String importDescription = "Import order information from a OSCommerce shopping cart.";
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/oscommerce/importOSCommerceSC.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/oscommerce/importOSCommerceSC.html";
	
	public static final String PROPERTY_OSCOMMERCE_CUSTOMER_NAME = "OSCommerceSCCustomer";
	public static final String DEFAULT_OSCOMMERCESC_CUSTOMER     = "OSCommerce Shopping Cart";
	
	public static final String PROPERTY_OSCOMMERCE_PREFIX = "OSCommercePrefix";
	public static final String DEFAULT_OSCOMMERCE_PREFIX  = "OSC-";
	/**
	 * Column names in file order; setColumnNames maps each row's values to these names by
	 * position, so the CSV must keep exactly this column order.
	 */
	public static String[] osCommerceHeaderString = new String[] { "OrderID", "CustomerName", "Address", "City", "State", "Zip", "Country", "Email", "Phone",
		"ShipName", "ShipAddress", "ShipCity", "ShipState", "ShipZip", "ShipCountry",
		"PaymentMethod", "AuthNumber", "Total", "Date", "StateTax", "CountryTax", "Shipping", "Handling", "Discounts", "AddInfo", "ShippingMethod",
		"ProductID", "ProductName", "ProductPrice", "Quantity", "Options"
	};

	@SuppressWarnings("unchecked")
	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {
		init(eveModule);
		
		try {
			//OSCommerce orders data all in one file and need to be grouped by order number
			SalesOrder so = FBObjectFactory.createSalesOrder();
			Customer customer = FBObjectFactory.createCustomer();
			Address billTo = FactoryAccounts.createAddress();
			Address shipTo = FactoryAccounts.createAddress();
			Money sTax = Money.moneyZero;
			Money cTax = Money.moneyZero;
			Money handling = Money.moneyZero;
			Money shipping = Money.moneyZero;
			List payment = null;
			StringRowData header = new StringRowData(osCommerceHeaderString);
			
			if (!(data instanceof List)) {
				throw new FBException(1505);
			}
			List<StringRowData> rows = (List) data;
			
			// With SCPrefixOrders set to true, OrderID 1001 becomes "OSC-1001" under the default
			// prefix. The prefix is added both when comparing and when numbering, so grouping
			// still works.
			boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));
			String prefix;
			if (prefixOrders) {
				prefix = System.getProperty(PROPERTY_OSCOMMERCE_PREFIX, DEFAULT_OSCOMMERCE_PREFIX);
			} else {
				prefix = "";
			}
			
			Iterator<StringRowData> iter = rows.iterator();
			while (iter.hasNext()) {
				StringRowData row = iter.next();
				row.setColumnNames(header);
				
				//skip the header line
				if (row.get("OrderID").equals("OrderID")) {
					row = iter.next();
					row.setColumnNames(header);
				}
				
				String num = prefix + row.get("OrderID");
				// A continuation row adds only its product columns; its address, tax, shipping and
				// payment cells are not read.
				if (num.equals(so.getNumber())) {
					so.addSalesOrderItem(getSOItemFromRow(row));
				} else {
					if (so.getNumber() != null) {
						//new order so import current first
						
						//add tax and other items
						if (sTax != null && !sTax.equals(Money.moneyZero))  {
							SalesOrderItem soItem = IESCUtil.createTaxLineItem(sTax, "State Tax", so.getSalesOrderItems().size() + 1);
							so.addSalesOrderItem(soItem);
						}
						if (cTax != null && !cTax.equals(Money.moneyZero))  {
							SalesOrderItem soItem = IESCUtil.createTaxLineItem(cTax, "Country Tax", so.getSalesOrderItems().size() + 1);
							so.addSalesOrderItem(soItem);
						}
						if (handling != null && !handling.equals(Money.moneyZero)) {
							SalesOrderItem soItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
							so.addSalesOrderItem(soItem);
						}
						if (shipping != null && !shipping.equals(Money.moneyZero)) {
							SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
							so.addSalesOrderItem(shipItem);
						}
						
						// The previous order is fully imported before the variables below are
						// overwritten for the new one.
						boolean success = runImports(so, customer, billTo, shipTo, payment, args, locGrpIDs);
						if (!success)
							throw new FBException("Secondary imports failed.");
					}
					
					// The order and the customer are recreated here; payment is cleared and set
					// again only when this order's PaymentMethod is not empty.
					so = FBObjectFactory.createSalesOrder();
					customer = FBObjectFactory.createCustomer();
					payment = null;
					
					//set default values for the main fields
					String orderNum = prefix + row.get("OrderID");
					so.setNumber(orderNum);
					so.setIssueFlag(true);
					// The Date column must match IESCUtil.shortFormat; a ParseException stops the
					// whole import. The same date fills the created, first-ship and issued dates.
					Date date = IESCUtil.shortFormat.parse(row.get("Date"));
					so.setDateCreated(date);
					so.setDateFistShip(date);
					so.setDateIssued(date);
					// Shipping, handling and both taxes come from the first row of a group only
					// and wait here until that order is flushed.
					shipping = row.getMoney("Shipping");
					handling = row.getMoney("Handling");

					// The order carries no tax rate because tax is added as explicit line items
					// from StateTax and CountryTax.
					so.setTaxRateName("None");
					so.setTaxRatePercent(0.0);
					sTax = row.getMoney("StateTax");
					cTax = row.getMoney("CountryTax");
					
					so.setCarrier(row.get("ShippingMethod"));
					so.setNote(row.get("AddInfo"));
					
					// Both addresses are kept in the outer variables so runImports can attach them
					// to the customer when customer import is on.
					shipTo = getAddressFromRow(row, "ShipTo", eveModule);
					billTo = getAddressFromRow(row, "BillTo", eveModule);
					so.setShipToName(shipTo.getName());
					so.setShipToAddress(shipTo.getStreet());
					so.setShipToCity(shipTo.getCity());
					so.setShipToState(shipTo.getState().getName());
					so.setShipToZip(shipTo.getZip());
					so.setShipToCountry(shipTo.getCountry().getName());
					so.setBillToName(billTo.getName());
					so.setBillToAddress(billTo.getStreet());
					so.setBillToCity(billTo.getCity());
					so.setBillToState(billTo.getState().getName());
					so.setBillToZip(billTo.getZip());
					so.setBillToCountry(billTo.getCountry().getName());
					
					//add the first sales order item, the order is imported once the next order starts
					so.addSalesOrderItem(getSOItemFromRow(row));
					
					//set payment
					if (!row.get("PaymentMethod").equals(""))
						payment = IESCUtil.createPaymentImport(row.get("Date"), orderNum, row.get("PaymentMethod"), row.get("Total"), "OSCommerce Payment", row.get("AuthNumber"), "", "");
				}
			}
			
			//add tax and other items to the last order
			if (sTax != null && !sTax.equals(Money.moneyZero))  {
				// The last group never sees an OrderID change, so it is completed and imported
				// here. With an empty row list, this still runs, using the unnumbered placeholder
				// order.
				SalesOrderItem soItem = IESCUtil.createTaxLineItem(sTax, "State Tax", so.getSalesOrderItems().size() + 1);
				so.addSalesOrderItem(soItem);
			}
			if (cTax != null && !cTax.equals(Money.moneyZero))  {
				SalesOrderItem soItem = IESCUtil.createTaxLineItem(cTax, "Country Tax", so.getSalesOrderItems().size() + 1);
				so.addSalesOrderItem(soItem);
			}
			if (handling != null && !handling.equals(Money.moneyZero)) {
				SalesOrderItem soItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
				so.addSalesOrderItem(soItem);
			}
			if (shipping != null && !shipping.equals(Money.moneyZero)) {
				SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
				so.addSalesOrderItem(shipItem);
			}
			
			//run the secondary imports required
			boolean success = runImports(so, customer, billTo, shipTo, payment, args, locGrpIDs);
			if (!success)
				throw new FBException("Secondary imports failed.");

			// One commit covers every order, and only happens after all secondary imports have
			// returned true.
			eveModule.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads its three system properties on every call: SCImportCustomers (default false), the
	 * customer name property, and SCImportPayments (default true). The steps run in order:
	 * customer, then sales order, then payment. A failed step throws, so the later steps are
	 * skipped.
	 */
	private boolean runImports(SalesOrder so, Customer customer, Address billTo, Address shipTo, List payment, HashMap args, Object[] locGrpIDs) throws FBException {
		EVEModule eve = IEUtil.eveModule;
		List rows;
		boolean success;
		boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
		String customerName = System.getProperty(PROPERTY_OSCOMMERCE_CUSTOMER_NAME, DEFAULT_OSCOMMERCESC_CUSTOMER);
		boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments", "true"));
		
		try {
			//first we need to create the customer
			if (importCustomers) {
				//set to be main office address
				Address mainOffice = FactoryAccounts.createAddress(billTo.toXML());
				mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
				mainOffice.setName("Main Office");
				mainOffice.setDefaultFlag(true);
				
				//set name for the customer as the billto name
				customer.setName(billTo.getName());
				customer.addAddress(mainOffice);
				customer.addAddress(billTo);
				customer.addAddress(shipTo);
				
				//set the customer name for the sales order
				so.setCustomerName(customer.getName());
				so.setCustomerContact(customer.getName());
				
				//create and run the rows for import 
				rows = IESCUtil.createCustomerImport(customer);
				success = IESCUtil.importCustomer.importData(eve, rows, args, locGrpIDs, false, false);
				if (!success) {
					throw new FBException("Import of Customer failed.");
				}
			} else {
				// Without customer import, every order goes to one shared customer, named by the
				// property or "OSCommerce Shopping Cart" by default.
				so.setCustomerName(customerName);
				so.setCustomerContact(customerName);
			}
			
			//create and run the rows for import 
			rows = IESCUtil.createSOImport(so);
			success = IESCUtil.importSalesOrder.importData(eve, rows, args, locGrpIDs, false, false);
			if (!success)
				throw new FBException("Import of Sales Order failed.");
			
			//run the payment import
			if (importPayments && payment != null) {
				success = IESCUtil.importPayment.importData(eve, payment, args, locGrpIDs, false, false);
				if (!success)
					throw new FBException("Import of Payments failed.");
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FBException(e.getMessage(), e);
		}
	}
	
	/**
	 * The column prefix is chosen by type: "" for BillTo and "Ship" for ShipTo, so ShipTo reads
	 * "ShipCity" and BillTo reads "City". Any other type returns a new address with no fields
	 * filled.
	 */
	private Address getAddressFromRow(StringRowData row, String type, EVEModule eveModule) {
		String prefix;
		Address address = FactoryAccounts.createAddress();
		
		if (type.equals("BillTo")) {
			prefix="";
			address.setType(AddressTypeConst.BILLING);
		} else if (type.equals("ShipTo")) {
			prefix = "Ship";
			address.setType(AddressTypeConst.SHIPPING);
		} else {
			return address;
		}
		
		// Billing uses CustomerName because the header has no bare "Name" column.
		if (type.equals("BillTo"))
			address.setName(row.get("CustomerName"));
		else 
			address.setName(row.get(prefix + "Name"));
		address.setStreet(row.get(prefix + "Address"));
		address.setCity(row.get(prefix + "City"));
		RepositoryAccounts repo = (RepositoryAccounts) eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
		// The country is resolved by name first because the state lookup needs the country's id.
		Country country = repo.getCountryByName(row.get(prefix+"Country"));
		State state = repo.getState(row.get(prefix + "State"), country.getId());
		address.setState(state);
		address.setZip(row.get(prefix + "Zip"));
		address.setCountry(country);
		
		//extract phone and email into address information
		String sPhone = row.get(prefix + "Phone");
		IEUtil.addAddressInfo(address, sPhone, AddressInformationTypeConst.MAIN);
		String sEmail = row.get(prefix + "Email");
		IEUtil.addAddressInfo(address, sEmail, AddressInformationTypeConst.EMAIL);
		
		return address;
	}
	
	/**
	 * Builds one taxable sale item from the product columns; ProductPrice and Quantity are parsed
	 * from their strings into Money and Quantity.
	 */
	private SalesOrderItem getSOItemFromRow(StringRowData row) {
		SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();
		soItem.setItemType(SOItemTypeConst.SALE.getId());
		soItem.setProductNumber(row.get("ProductID"));
		soItem.setDescription(row.get("ProductName"));
		Money price = new Money(row.get("ProductPrice"));
		soItem.setProductPrice(price);
		Quantity qty = new Quantity(row.get("Quantity"));
		soItem.setQuantity(qty);
		soItem.setTaxable(true);
		
		return soItem;
	}

	/**
	 * Export is not supported here; it always returns a new empty list.
	 */
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
		return new ArrayList();
	}

	public String getDefaultExportFilename() {
		return defaultExportFilename;
	}

	public String getExportDescription() {
		return exportDescription;
	}

	public String getImportDescription() {
		return importDescription;
	}

	public String getExportInstructionFile() {
		return exportInstructionFile;
	}

	public String getImportInstructionFile() {
		return importInstructionFile;
	}
	
	/**
	 * Called first by importData so that IEUtil, whose eveModule runImports later reads, and
	 * IESCUtil's importers are set up before any rows are handled.
	 */
	private void init(EVEModule eveModule) {
		IEUtil.init(eveModule);
		IESCUtil.init();
	}
}
