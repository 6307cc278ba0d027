/*
 * Imports orders from a Yahoo shopping cart XML string as sales orders, optionally with their
 * customers and card payments; export does nothing and returns an empty list. importData parses
 * the XML and builds a SalesOrder for each Order element, with ship-to and bill-to addresses, item
 * lines, then shipping and tax lines. It turns the order into rows with IESCUtil.createSOImport
 * and feeds them to IESCUtil.importSalesOrder. System properties decide whether customers and
 * payments are imported, which fixed customer name is used otherwise, and whether order numbers
 * get a prefix. init must run first, createPaymentImport supplies the payment rows, and a single
 * eveModule.commit follows once every order is processed.
 */
package com.dortevia.importexport.impl.shoppingcarts.yahoo;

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
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class IEYahooSCImpl implements IImport, IExport {

    private static final String defaultExportFilename = "Yahoo.csv";

    private static final String exportDescription = "Export Yahoo shopping cart information.";

    private static final String importDescription = "Import order information from a Yahoo Shopping Cart.";

    /**
     * Export and import point at the same instruction resource path.
     */
    private static final String exportInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/yahoo/importYahooSC.html";

    private static final String importInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/yahoo/importYahooSC.html";
    
    /**
     * System property holding the customer name used for every order when customers are not
     * imported; DEFAULT_YAHOOSC_CUSTOMER applies when it is unset.
     */
    public static final String PROPERTY_YAHOO_CUSTOMER_NAME = "YahooSCCustomer";
    
    public static final String DEFAULT_YAHOOSC_CUSTOMER = "Yahoo Shopping Cart";
    
    /**
     * System property for the order number prefix, read only when SCPrefixOrders is "true";
     * DEFAULT_YAHOO_PREFIX is the fallback.
     */
    public static final String PROPERTY_YAHOO_PREFIX = "YAHOOPrefix";
    
    public static final String DEFAULT_YAHOO_PREFIX = "YSC-";

	/**
	 * Accepts only a String holding the XML; any other data type raises FBException(1505). Returns
	 * true once all orders and their follow-on imports succeed. Any failure, including an
	 * FBException from a sub-import, is rethrown as an FBException carrying the original message.
	 */
	@Override
	public boolean importData(EVEModule eveModule, Object data,
			HashMap params, Object[] locGrpIDs, boolean commitEachLine)
			throws FBException {
        init(eveModule);
		SAXBuilder builder = new SAXBuilder(false);
		// do not resolve external entities or DTDs from the imported XML
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Flags are read from system properties on every call: customers default off, payments
		// default on, prefixing default off. Boolean.parseBoolean gives false for anything other
		// than "true", ignoring case.
		boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers","false"));
		String customerName = System.getProperty(PROPERTY_YAHOO_CUSTOMER_NAME,DEFAULT_YAHOOSC_CUSTOMER);
		boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments","true"));
		boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));
		String prefix;
		if(prefixOrders){
			prefix = System.getProperty(PROPERTY_YAHOO_PREFIX, DEFAULT_YAHOO_PREFIX);
		}else{
			prefix = "";
		}
		if(data instanceof String){
			Document doc;
			try {
				doc = builder.build(new InputSource(new StringReader((String)data)));
			} catch (Exception e) {
				e.printStackTrace();
                throw new FBException("Unable to build the XML document.",e);
			}
			// The sub-imports receive the module held by IEUtil, read after init(eveModule) has
			// run, while the final commit goes to the eveModule parameter.
			EVEModule eve = IEUtil.eveModule;
			try{
				Element root = doc.getRootElement();
				List nodeList = root.getChildren("Order");
				for(Object obj : nodeList){
					Element elm = (Element) obj;	
					SalesOrder so = FBObjectFactory.createSalesOrder();
					Customer customer = FBObjectFactory.createCustomer();
					Address billTo = FactoryAccounts.createAddress();
					Address shipTo = FactoryAccounts.createAddress();
					// Keeps only the text after the last dash of the id attribute and prepends the
					// prefix: id "shop-1042" with prefix "YSC-" gives "YSC-1042". With no dash,
					// lastIndexOf returns -1, so substring(0) keeps the whole id.
					StringBuilder num = new StringBuilder(elm.getAttributeValue("id"));
					int dash = num.toString().lastIndexOf('-');
					num = new StringBuilder(num.substring(dash+1));
					num.insert(0, prefix);
					so.setNumber(num.toString());
					so.setIssueFlag(true);
					// The Time text is parsed with IESCUtil.longFormat, and the same date is used
					// as created, first ship and issued date. A parse failure aborts the whole
					// import.
					Date date = IESCUtil.longFormat.parse(elm.getChild("Time").getText());
					so.setDateCreated(date);
					so.setDateFistShip(date);
					so.setDateIssued(date);
					if(elm.getChild("Shipping") != null){
						so.setCarrier(elm.getChild("Shipping").getText());
					}
		            // Every order gets salesman "admin" and no tax rate; tax arrives instead as a
		            // separate line from the Total section.
		            so.setSalesman("admin");
		            so.setTaxRateName("None");
		            so.setTaxRatePercent(0.0);
		            RepositoryAccounts repo = (RepositoryAccounts) eveModule.getApplicationContext().
		            		getBean(RepositoryAccounts.class);
					// Only AddressInfo elements typed "ship" or "bill" are used; others are
					// skipped. Elements are handled in document order, which matters because the
					// bill branch falls back to values already set on shipTo.
					List addressNodeList = elm.getChildren("AddressInfo");
					for(Object addressObj : addressNodeList){
						Element addElm = (Element) addressObj;
						if(addElm.getAttribute("type").getValue().equals("ship")){
							// Address2 is appended on a new line only when it is non-empty; the
							// element must exist, since its text is read without a null check.
							String address = addElm.getChild("Address1").getText();
							if(!addElm.getChild("Address2").getText().equals("")){
								address += "\n" + addElm.getChild("Address2").getText();
							}
							shipTo.setName(addElm.getChild("Name").getChild("Full").getText());
							shipTo.setType(AddressTypeConst.SHIPPING);
			    			shipTo.setStreet(address);
			    			shipTo.setCity(addElm.getChild("City").getText());
			    			// The country is looked up by the first two characters of the Country
			    			// text, so a value shorter than two characters throws. A lookup with
			    			// no match also throws and ends the import.
			    			Country country = repo.getCountryByCode(addElm.getChild("Country").getText().substring(0, 2));
			    			if(country == null)
			    				throw new Exception("Could not find country " + addElm.getChild("Country").getText());
			    			State state = repo.getStateByCodeAndCountryID(addElm.getChild("State").getText(), country.getId());
			    			if(state == null)
			    				throw new Exception("Could not find state " + addElm.getChild("State").getText());
			    			shipTo.setState(state);
			    			shipTo.setZip(addElm.getChild("Zip").getText());
							shipTo.setCountry(country);		              
							shipTo.setDefaultFlag(true);
							String sPhone = addElm.getChild("Phone").getText();
							// Phone and email are attached through IEUtil.addAddressInfo as main
							// and email entries.
							IEUtil.addAddressInfo(shipTo, sPhone, AddressInformationTypeConst.MAIN);
							String sEmail = addElm.getChild("Email").getText();
							IEUtil.addAddressInfo(shipTo, sEmail, AddressInformationTypeConst.EMAIL); 
					        // The sales order receives copies of the ship-to fields, with state
					        // and country stored by name.
					        so.setShipToName(shipTo.getName());
					        so.setShipToAddress(shipTo.getStreet());
					        so.setShipToCity(shipTo.getCity());
					        so.setShipToState(shipTo.getState().getName());
        				    so.setShipToZip(shipTo.getZip());
        				    so.setShipToCountry(shipTo.getCountry().getName());
						}else if(addElm.getAttribute("type").getValue().equals("bill")){
							String address = addElm.getChild("Address1").getText();
							if(!addElm.getChild("Address2").getText().equals("")){
								address += "\n" + addElm.getChild("Address2").getText();
							}
							// Each empty bill field takes the ship-to value set so far; if the
							// ship element has not yet been processed, shipTo still holds its
							// freshly created state. An empty name becomes the ship name plus "
							// Bill To", e.g. "Jo Doe Bill To".
							if(address.isEmpty()){
								address = shipTo.getStreet();
							}
							String name = addElm.getChild("Name").getChild("Full").getText();
							if(name.isEmpty()){
								name = shipTo.getName() + " Bill To";
							}
							
			    			String city = addElm.getChild("City").getText();
			    			if(city.isEmpty()){
			    				city = shipTo.getCity();
			    			}
			    			Country country;
			    			String countryName = addElm.getChild("Country").getText();
			    			if(countryName.isEmpty()){
			    				country = shipTo.getCountry();
			    			}else{
			    				// A non-empty bill country must resolve by its first two
			    				// characters. The null check below also catches a missing ship-to
			    				// country taken as the fallback.
			    				country = repo.getCountryByCode(addElm.getChild("Country").getText().substring(0, 2));
			    			}
			    			if(country == null)
			    				throw new Exception("Could not find country " + addElm.getChild("Country").getText());
			    			State state;
			    			String stateName = addElm.getChild("State").getText();
			    			if(stateName.isEmpty()){
			    				state = shipTo.getState();
			    			}else{
			    				// The state lookup needs the resolved country's id; a non-empty
			    				// state code with no match throws.
			    				state = repo.getStateByCodeAndCountryID(addElm.getChild("State").getText(), country.getId());
			    			}
			    			if(state == null)
			    				throw new Exception("Could not find state " + addElm.getChild("State").getText());
			    			String zip = addElm.getChild("Zip").getText();
			    			if(zip.isEmpty()){
			    				zip = shipTo.getZip();
			    			}
							billTo.setName(name);
			    			billTo.setType(AddressTypeConst.BILLING);
			    			billTo.setStreet(address);
			    			billTo.setCity(city);
			    			billTo.setState(state);
			    			billTo.setZip(zip);
			    			billTo.setCountry(country);
							billTo.setDefaultFlag(true);
							String sPhone = addElm.getChild("Phone").getText();
							IEUtil.addAddressInfo(billTo, sPhone, AddressInformationTypeConst.MAIN); 
							String sEmail = addElm.getChild("Email").getText();
							IEUtil.addAddressInfo(billTo, sEmail, AddressInformationTypeConst.EMAIL); 
					        so.setBillToName(billTo.getName());
					        so.setBillToAddress(billTo.getStreet());
					        so.setBillToCity(billTo.getCity());
					        so.setBillToState(billTo.getState().getName());
        				    so.setBillToZip(billTo.getZip());
        				    so.setBillToCountry(billTo.getCountry().getName());
						}
					}
					// Each Item element becomes a sale line in entered status, added in document
					// order.
					List itemNodeList = elm.getChildren("Item");
					for(Object object : itemNodeList){
						Element itemElm = (Element) object;
						SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();
						soItem.setItemType(SOItemTypeConst.SALE.getId());
						soItem.setStatus(SOItemStatusConst.ENTERED.getId());
						soItem.setLineItem(Integer.parseInt(itemElm.getAttributeValue("num"))+1);
						soItem.setProductNumber(itemElm.getChild("Code").getText());
						soItem.setDescription(itemElm.getChild("Description").getText());
						// Unit-Price and Quantity are parsed as doubles; blank or non-numeric text
						// throws.
						Money price = new Money(Double.parseDouble(itemElm.getChild("Unit-Price").getText()));
						soItem.setProductPrice(price);
						Quantity qty = new Quantity(Double.parseDouble(itemElm.getChild("Quantity").getText()));
						soItem.setQuantity(qty);
						// Only the exact text "NO" marks a line non-taxable; any other value,
						// including "no" or empty, makes it taxable.
						if(itemElm.getChild("Taxable").getText().equals("NO")){
							soItem.setTaxable(false);
						}else{
							soItem.setTaxable(true);
						}
						// Options are joined into the line note as one "name: value" per line,
						// e.g. Size L and Color Red give "Size: L\nColor: Red\n".
						List optionNodeList = itemElm.getChildren("Option");
						if(optionNodeList != null && optionNodeList.size() > 0){
							StringBuilder sb = new StringBuilder();
							for(Object optionObj : optionNodeList){
								Element optionElm = (Element) optionObj;
								sb.append(optionElm.getAttributeValue("name"));
									sb.append(": ");
								sb.append(optionElm.getTextTrim());
								sb.append("\n");
							}
							soItem.setNote(sb.toString());
						}
						so.addSalesOrderItem(soItem);							
					}
					// The Total element must be present. Its children are handled in document
					// order, and each Shipping or Tax entry appends a line numbered after the
					// lines already on the order.
					Element total = elm.getChild("Total");
					List totalNodeList = total.getChildren();
					for(Object object : totalNodeList){
						Element totalElm = (Element) object;
						if(totalElm.getAttributeValue("type").equals("Shipping")){
							Money shipCost;
							if(totalElm.getText().equals("")){
								shipCost = new Money(0.00);
							}else{
								shipCost = new Money(Double.parseDouble(totalElm.getText()));
							}
							SalesOrderItem soItem = IESCUtil.createShippingLineItem(shipCost,so.getSalesOrderItems().size()+1);
							so.addSalesOrderItem(soItem);
						}
						if(totalElm.getAttributeValue("type").equals("Tax")){
							Money price = new Money(Double.parseDouble(totalElm.getText()));
							if(!price.equals(Money.moneyZero)){
								SalesOrderItem soItem = IESCUtil.createTaxLineItem(price,"Sales Tax",so.getSalesOrderItems().size()+1);
								so.addSalesOrderItem(soItem);
							}
						}
					}

					// With customer import on, the bill-to address is copied through its XML into
					// a main office address. The customer, named after the bill-to name, is
					// imported with the main office, bill-to and ship-to addresses before the
					// order refers to it.
					if(importCustomers){
						Address mainOffice = FactoryAccounts.createAddress(billTo.toXML());
						mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
						mainOffice.setName("Main Office");
						mainOffice.setDefaultFlag(true);
						customer.setName(billTo.getName());
						customer.addAddress(mainOffice);
						customer.addAddress(billTo);
						customer.addAddress(shipTo);
						List<StringRowData> customerRows = IESCUtil.createCustomerImport(customer);

						boolean success = IESCUtil.importCustomer.importData(eve,customerRows,params,locGrpIDs,false,false);
						if(!success)
							throw new FBException("Import of Customer failed.");
						so.setCustomerName(customer.getName());
						so.setCustomerContact(customer.getName());
					}else{
						// Otherwise every order is booked to the same configured customer name.
						so.setCustomerName(customerName);
						so.setCustomerContact(customerName);
					}
					
	                
	                // The order is imported only after all its lines are added and after any
	                // customer import for it.
	                List<StringRowData> soRows = IESCUtil.createSOImport(so);
	
	                boolean success = IESCUtil.importSalesOrder.importData(eve,soRows,params,locGrpIDs,false,false);
	                if(!success)
	                	throw new FBException("Import of Sales Order failed.");
	                
	                // A payment is attempted only when payments are enabled, CardEvents and
	                // CardAuth exist, and CardAuth has no fail-reason attribute. A null from
	                // createPaymentImport, returned when there is no CardEvent, skips the payment
	                // without error.
	                if(importPayments && elm.getChild("CardEvents") != null && elm.getChild("CardEvents").getChild("CardAuth") != null){
	                	Attribute ccAuth = elm.getChild("CardEvents").getChild("CardAuth").getAttribute("fail-reason");
	                	if(ccAuth == null){
		                	List<StringRowData> paymentRows = createPaymentImport(so,elm);

		                	if(paymentRows != null){
		                		success = IESCUtil.importPayment.importData(eve,paymentRows,params,locGrpIDs,false,false);
			                    if(!success)
			                    	throw new FBException("Import of Payment failed.");
		                	}	                
	                	}
	                }
				}
				// Commit runs once, after every Order element has been handled; an exception from
				// any order skips it.
				eveModule.commit();
			}catch(Exception e){
				e.printStackTrace();
				throw new FBException(e.getMessage(),e);
			}
		}else{
			throw new FBException(1505);
		}
		return true;
	}
	
	
    /**
     * Builds a two-row payment import, a header and then a data row, for the order's card charge.
     * Returns null when CardEvents has no CardEvent. Any other failure, such as a missing
     * CreditCard element or unparsable Time, becomes FBException "Payment Import creation
     * failed.".
     */
    private List<StringRowData> createPaymentImport(SalesOrder so,Element elm) throws FBException{
    	ArrayList<StringRowData> paymentInfo = new ArrayList<StringRowData>();
        StringRowData paymentHeader = new StringRowData(IESCUtil.paymentHeaderString);
        // The data row is sized to the header and given its column names, so the set calls below
        // address columns by name.
        StringRowData paymentRow = new StringRowData(paymentHeader.size());
        paymentRow.setColumnNames(paymentHeader);
        try{
        	Date date = IESCUtil.longFormat.parse(elm.getChild("Time").getText());
        	// The date is rewritten from the long cart format into IESCUtil.shortFormat.
        	paymentRow.set("Date", IESCUtil.shortFormat.format(date));
        	paymentRow.set("SONum", so.getNumber());
        	Element cc = elm.getChild("CreditCard");
        	Element ccEvents = elm.getChild("CardEvents");
        	Element ccAuth = ccEvents.getChild("CardAuth");
        	Element ccEvent = ccEvents.getChild("CardEvent");
        	if(ccEvent == null)
        		return null;
        	// Each of the five named card types maps to its payment method and fills amount, the
        	// card text as reference, the approval number and the expiration.
        	String type = cc.getAttributeValue("type");
        	if(type.equals("Visa")){
        		paymentRow.set("PaymentMethod", PaymentMethodConst.VISA.getName());
        		paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
        		paymentRow.set("Reference", cc.getText());
        		paymentRow.set("TransactionID", ccAuth.getAttributeValue("approval-number"));
        		// The misc text starts with the CardEvent type and then lists every other CardAuth
        		// attribute on its own line. For example, attributes approval-number and code="X1"
        		// with event type "charge" give "type: charge\ncode: X1".
        		StringBuilder misc = new StringBuilder("type: " + ccEvent.getAttributeValue("type"));
        		List authList = ccAuth.getAttributes();
        		for(Object authObj : authList){
        			Attribute authAttr = (Attribute) authObj;
        			if(authAttr.getName().equals("approval-number"))
        				continue;
        			misc.append("\n").append(authAttr.getName()).append(": ").append(authAttr.getValue());
        		}
        		paymentRow.set("MiscCreditCard", misc.toString());
        		paymentRow.set("ExpirationDate", cc.getAttributeValue("expiration"));
        	}else if(type.equals("MasterCard")){
        		paymentRow.set("PaymentMethod", PaymentMethodConst.MASTERCARD.getName());
        		paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
        		paymentRow.set("Reference", cc.getText());
        		paymentRow.set("TransactionID", ccAuth.getAttributeValue("approval-number"));
        		StringBuilder misc = new StringBuilder("type: " + ccEvent.getAttributeValue("type"));
        		List authList = ccAuth.getAttributes();
        		for(Object authObj : authList){
        			Attribute authAttr = (Attribute) authObj;
        			if(authAttr.getName().equals("approval-number"))
        				continue;
        			misc.append("\n").append(authAttr.getName()).append(": ").append(authAttr.getValue());
        		}
        		paymentRow.set("MiscCreditCard", misc.toString());
        		paymentRow.set("ExpirationDate", cc.getAttributeValue("expiration"));
        	}else if(type.equals("Discover")){
        		paymentRow.set("PaymentMethod", PaymentMethodConst.DISCOVER.getName());
        		paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
        		paymentRow.set("Reference", cc.getText());
        		paymentRow.set("TransactionID", ccAuth.getAttributeValue("approval-number"));
        		StringBuilder misc = new StringBuilder("type: " + ccEvent.getAttributeValue("type"));
        		List authList = ccAuth.getAttributes();
        		for(Object authObj : authList){
        			Attribute authAttr = (Attribute) authObj;
        			if(authAttr.getName().equals("approval-number"))
        				continue;
        			misc.append("\n").append(authAttr.getName()).append(": ").append(authAttr.getValue());
        		}
        		paymentRow.set("MiscCreditCard", misc.toString());
        		paymentRow.set("ExpirationDate", cc.getAttributeValue("expiration"));
        	}else if(type.equals("American Express")){
        		paymentRow.set("PaymentMethod", PaymentMethodConst.AE.getName());
        		paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
        		paymentRow.set("Reference", cc.getText());
        		paymentRow.set("TransactionID", ccAuth.getAttributeValue("approval-number"));
        		StringBuilder misc = new StringBuilder("type: " + ccEvent.getAttributeValue("type"));
        		List authList = ccAuth.getAttributes();
        		for(Object authObj : authList){
        			Attribute authAttr = (Attribute) authObj;
        			if(authAttr.getName().equals("approval-number"))
        				continue;
        			misc.append("\n").append(authAttr.getName()).append(": ").append(authAttr.getValue());
        		}
        		paymentRow.set("MiscCreditCard", misc.toString());
        		paymentRow.set("ExpirationDate", cc.getAttributeValue("expiration"));
        	}else if(type.equals("Generic")){
        		paymentRow.set("PaymentMethod", PaymentMethodConst.GENERIC.getName());
        		paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
        		paymentRow.set("Reference", cc.getText());
        		paymentRow.set("TransactionID", ccAuth.getAttributeValue("approval-number"));
        		StringBuilder misc = new StringBuilder("type: " + ccEvent.getAttributeValue("type"));
        		List authList = ccAuth.getAttributes();
        		for(Object authObj : authList){
        			Attribute authAttr = (Attribute) authObj;
        			if(authAttr.getName().equals("approval-number"))
        				continue;
        			misc.append("\n").append(authAttr.getName()).append(": ").append(authAttr.getValue());
        		}
        		paymentRow.set("MiscCreditCard", misc.toString());
        		paymentRow.set("ExpirationDate", cc.getAttributeValue("expiration"));
        	}else{                            
        		// Unrecognized card types are recorded as cash; only the amount is set, with no
        		// reference, transaction id or expiration.
        		paymentRow.set("PaymentMethod", PaymentMethodConst.CASH.getName());
        		paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
        	}
        } catch (Exception e) {
			e.printStackTrace();
			throw new FBException("Payment Import creation failed.",e);
		}
        // The header goes first, then the data row.
        paymentInfo.add(paymentHeader);
        paymentInfo.add(paymentRow);	       
		return paymentInfo; 	
    }
	
	@Override
	public List exportData(EVEModule eveModule, HashMap params, Object[] locGrpIDs) {
		// init still runs before the empty result is returned.
		init(eveModule);
		// export is not supported; always returns an empty list
		return new ArrayList();
	}

	@Override
	public String getDefaultExportFilename() {
		return defaultExportFilename;
	}

	@Override
	public String getExportDescription() {
		return exportDescription;
	}

	@Override
	public String getImportDescription() {
        return importDescription;
	}

	@Override
	public String getExportInstructionFile() {
		return exportInstructionFile;
	}

	@Override
	public String getImportInstructionFile() {
		return importInstructionFile;
	}

    /**
     * Prepares both helper classes. importData and exportData call it first, so every IESCUtil
     * format and importer that importData uses is reached only after it.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
        IESCUtil.init();
    }


}
