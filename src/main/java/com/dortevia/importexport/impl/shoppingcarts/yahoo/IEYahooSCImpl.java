/*
 * Turns an XML document of shopping-cart orders into sales orders, and optionally into customers
 * and payments. doImport parses the string with JDOM and walks each Order element. For each one it
 * builds a SalesOrder with ship and bill addresses, one line per Item, and then shipping and tax
 * lines taken from the Total block. IESCUtil turns these objects into rows, which go to the
 * injected customer, sales-order and payment importers in that order for each order. System
 * properties read at the start of each call choose whether customers and payments are imported and
 * whether order numbers get a prefix.
 */
package com.dortevia.importexport.impl.shoppingcarts.yahoo;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.impl.CustomerImpl;
import com.dortevia.fbo.impl.orders.SalesOrderImpl;
import com.dortevia.fbo.impl.orders.SalesOrderItemImpl;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.customer.IECustomerImpl;
import com.dortevia.importexport.impl.payments.IEPaymentsImpl;
import com.dortevia.importexport.impl.shoppingcarts.IESCUtil;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.xml.sax.InputSource;

@FishbowlImport(name = "ImportYahooShoppingCart")
public class IEYahooSCImpl extends IEBaseImpl {
    /**
     * Name, descriptions and instruction page handed to the base class by the constructor.
     */
    private static final String defaultFilename = "Yahoo.csv";
    private static final String exportDescription = "Export Yahoo shopping cart information.";
    private static final String importDescription = "Import order information from a Yahoo Shopping Cart.";
    private static final String instructionFilename = "/importexport/shoppingcarts/yahoo/importYahooSC.html";
    /**
     * System property key for the single customer name that every order gets when customers are
     * not imported one by one.
     */
    public static final String PROPERTY_YAHOO_CUSTOMER_NAME = "YahooSCCustomer";
    public static final String DEFAULT_YAHOOSC_CUSTOMER = "Yahoo Shopping Cart";
    /**
     * System property key for the order-number prefix; doImport reads it only when SCPrefixOrders
     * is true.
     */
    public static final String PROPERTY_YAHOO_PREFIX = "YAHOOPrefix";
    public static final String DEFAULT_YAHOO_PREFIX = "YSC-";

    /**
     * Receives the customer rows built for each order when SCImportCustomers is true.
     */
    @Autowired
    @Qualifier("ImportCustomers")
    private IECustomerImpl importCustomer;

    /**
     * Receives the sales-order rows for every order; a false result stops the whole import with an
     * exception.
     */
    @Autowired
    @Qualifier("ImportSalesOrder")
    private IESalesOrderImpl importSalesOrder;

    /**
     * Receives the payment rows from createPaymentImport when payments are enabled and the card
     * was authorised.
     */
    @Autowired
    @Qualifier("ImportPaymentData")
    private IEPaymentsImpl importPayment;

    @Autowired
    private ObjectManager objectManager;

    public IEYahooSCImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    /**
     * Passed to IESCUtil.createShippingLineItem when each order's shipping line is built.
     */
    public ObjectManager getObjectManager() {
        return objectManager;
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // The builder is non-validating, so a DTD is not enforced on the incoming order XML.
        SAXBuilder builder = new SAXBuilder(false);
        // Do not resolve external entities or DTDs from the imported XML
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        List nodeList;
        Document doc;
        // Defaults when the properties are absent: customers are not imported, payments are
        // imported, and numbers get no prefix.
        boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
        String customerName = System.getProperty(PROPERTY_YAHOO_CUSTOMER_NAME, DEFAULT_YAHOOSC_CUSTOMER);
        boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments", "true"));
        boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));
        // The prefix stays empty unless prefixing is on, so the insert below then leaves the
        // number unchanged.
        String prefix = "";
        if (prefixOrders) {
            prefix = System.getProperty(PROPERTY_YAHOO_PREFIX, DEFAULT_YAHOO_PREFIX);
        }
        // Only a String payload is parsed; any other type falls through to the wrong-type
        // exception at the end.
        if (data instanceof String) {
            try {
                doc = builder.build(new InputSource(new StringReader((String) data)));
            } catch (IOException | JDOMException e) {
                FBLogger.error(e.getMessage(), e);
                throw new FBException("Unable to build the XML document.", e);
            }
            try {
                Element root = doc.getRootElement();
                nodeList = root.getChildren("Order");
                for (Object aNodeList : nodeList) {
                    Element elm = (Element) aNodeList;
                    SalesOrder so = new SalesOrderImpl();
                    Customer customer = new CustomerImpl();
                    AddressFpo billTo = new AddressFpo();
                    AddressFpo shipTo = new AddressFpo();
                    // The order number is the part of the id after its last dash, plus the prefix:
                    // id "abc-1042" gives lastIndexOf 3, substring "1042", and with prefix "YSC-"
                    // the number "YSC-1042". An id with no dash gives -1 and is kept whole.
                    StringBuilder num = new StringBuilder(elm.getAttributeValue("id"));
                    int dash = num.toString().lastIndexOf('-');
                    num = new StringBuilder(num.substring(dash + 1));
                    num.insert(0, prefix);
                    so.setNumber(num.toString());
                    so.setIssueFlag(true);
                    String time = elm.getChild("Time").getText();
                    // Each pair of spaces in the time text becomes one before parsing with
                    // IESCUtil.longFormat; a ParseException here ends the import through the catch
                    // below.
                    time = time.replaceAll("  ", " ");
                    Date date;
                    date = IESCUtil.longFormat.parse(time);
                    // The order time is used as the created, first-ship and issued date alike.
                    so.setDateCreated(date);
                    so.setDateFistShip(date);
                    so.setDateIssued(date);
                    if (elm.getChild("Shipping") != null)
                        so.setCarrier(elm.getChild("Shipping").getText());
                    // Tax rate is set to none at zero percent because tax reaches the order as a
                    // separate line built from the Total block.
                    so.setSalesman("admin");
                    so.setTaxRateName("None");
                    so.setTaxRatePercent(0.0);
                    List addressNodeList = elm.getChildren("AddressInfo");
                    // Order matters here: the bill branch falls back to shipTo values, which hold
                    // data only if a ship AddressInfo came earlier in the same Order.
                    for (Object bNodeList : addressNodeList) {
                        Element addElm = (Element) bNodeList;
                        if ("ship".equals(addElm.getAttribute("type").getValue())) {
                            String address = addElm.getChild("Address1").getText();
                            // Address2 is appended on a new line only when it is not empty, so the
                            // street holds one or two lines.
                            if (!addElm.getChild("Address2").getText().isEmpty())
                                address += "\n" + addElm.getChild("Address2").getText();
                            shipTo.setName(addElm.getChild("Name").getChild("Full").getText());
                            shipTo.setType(AddressTypeConst.SHIPPING);
                            shipTo.setStreet(address);
                            shipTo.setCity(addElm.getChild("City").getText());
                            // Only the first two characters of the country text are used as the
                            // country code; text shorter than two characters throws
                            // StringIndexOutOfBoundsException before the lookup.
                            CountryFpo country = getCountryRepository().findByCode(addElm.getChild("Country").getText().substring(0, 2));
                            if (country == null)
                                throw new FBException("Could not find country " + addElm.getChild("Country").getText());
                            // The state is looked up by its code within the country found above,
                            // so the same code in another country does not match.
                            StateFpo state = getStateRepository().findByCodeAndCountryId(addElm.getChild("State").getText(), country.getId());
                            if (state == null)
                                throw new FBException("Could not find state " + addElm.getChild("State").getText());
                            shipTo.setState(state);
                            shipTo.setZip(addElm.getChild("Zip").getText());
                            shipTo.setCountry(country);
                            shipTo.setDefaultFlag(true);
                            String sPhone = addElm.getChild("Phone").getText();
                            // Phone and email are attached to the address as main and email
                            // information entries through IEUtil.
                            IEUtil.addAddressInfo(shipTo, sPhone, AddressInformationTypeConst.MAIN);
                            String sEmail = addElm.getChild("Email").getText();
                            IEUtil.addAddressInfo(shipTo, sEmail, AddressInformationTypeConst.EMAIL);
                            so.setShipToName(shipTo.getName());
                            so.setShipToAddress(shipTo.getStreet());
                            so.setShipToCity(shipTo.getCity());
                            // The order stores the state and country names from the resolved
                            // records, not the codes read from the XML.
                            so.setShipToState(shipTo.getState().getName());
                            so.setShipToZip(shipTo.getZip());
                            so.setShipToCountry(shipTo.getCountry().getName());
                        } else if ("bill".equals(addElm.getAttribute("type").getValue())) {
                            String address = addElm.getChild("Address1").getText();
                            if (!addElm.getChild("Address2").getText().isEmpty())
                                address += "\n" + addElm.getChild("Address2").getText();
                            // Each empty bill field takes the matching ship value, so a bill block
                            // with only a card holder still yields a full address.
                            if (address.isEmpty()) address = shipTo.getStreet();
                            String name = addElm.getChild("Name").getChild("Full").getText();
                            // An empty bill name becomes the ship name with a suffix, for example
                            // "X" gives "X Bill To".
                            if (name.isEmpty()) name = shipTo.getName() + " Bill To";
                            String city = addElm.getChild("City").getText();
                            if (city.isEmpty()) city = shipTo.getCity();
                            String countryName = addElm.getChild("Country").getText();
                            CountryFpo country;

                            // An empty country reuses the ship country record; otherwise the first
                            // two characters are looked up as for shipping.
                            if (countryName.isEmpty()) {
                                country = shipTo.getCountry();
                            } else {
                                country = getCountryRepository().findByCode(countryName.substring(0, 2));

                            }
                            if (country == null)
                                throw new FBException("Could not find country " + addElm.getChild("Country").getText());

                            String stateName = addElm.getChild("State").getText();
                            StateFpo state;
                            // An empty state reuses the ship state; otherwise the code is looked
                            // up in the bill country, which may differ from the ship country.
                            if (stateName.isEmpty()) {
                                state = shipTo.getState();
                            } else {
                                state = getStateRepository().findByCodeAndCountryId(stateName, country.getId());
                            }
                            if (state == null)
                                throw new FBException("Could not find state " + addElm.getChild("State").getText());
                            String zip = addElm.getChild("Zip").getText();
                            if (zip.isEmpty()) zip = shipTo.getZip();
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
                    List itemNodeList = elm.getChildren("Item");
                    for (Object cNodeList : itemNodeList) {
                        Element itemElm = (Element) cNodeList;
                        SalesOrderItem soItem = new SalesOrderItemImpl();
                        soItem.setItemType(SOItemTypeConst.SALE.getId());
                        soItem.setStatus(SOItemStatusConst.ENTERED.getId());
                        soItem.setLineItem(Integer.parseInt(itemElm.getAttributeValue("num")) + 1);
                        soItem.setProductNumber(itemElm.getChild("Code").getText());
                        soItem.setDescription(itemElm.getChild("Description").getText());
                        Money price = new Money(Double.parseDouble(itemElm.getChild("Unit-Price").getText()));
                        soItem.setProductPrice(price);
                        Quantity qty = new Quantity(Double.parseDouble(itemElm.getChild("Quantity").getText()));
                        soItem.setQuantity(qty);
                        // Only the exact text "NO" marks an item non-taxable; any other value,
                        // including "no" or empty, leaves it taxable.
                        if ("NO".equals(itemElm.getChild("Taxable").getText())) {
                            soItem.setTaxable(Boolean.FALSE);
                        } else {
                            soItem.setTaxable(Boolean.TRUE);
                        }
                        List optionNodeList = itemElm.getChildren("Option");
                        if (optionNodeList != null && optionNodeList.size() > 0) {
                            // Each option becomes one note line "name: value", for example name
                            // "Size" with text "Large" gives "Size: Large" followed by a newline.
                            StringBuilder sb = new StringBuilder();
                            for (Object optionNode : optionNodeList) {
                                Element optionElm = (Element) optionNode;
                                sb.append(optionElm.getAttributeValue("name")).append(": ").append(optionElm.getTextTrim()).append("\n");
                            }
                            soItem.setNote(sb.toString());
                        }
                        so.addSalesOrderItem(soItem);
                    }
                    Element total = elm.getChild("Total");
                    List totalNodeList = total.getChildren();
                    for (Object tNodeList : totalNodeList) {
                        Element totalElm = (Element) tNodeList;
                        if ("Shipping".equals(totalElm.getAttributeValue("type"))) {
                            Money shipCost;
                            // Empty shipping text still adds a shipping line, priced at zero.
                            if (totalElm.getText().isEmpty()) {
                                shipCost = new Money(0.0);
                            } else {
                                shipCost = new Money(Double.parseDouble(totalElm.getText()));
                            }
                            SalesOrderItem soItem = IESCUtil.createShippingLineItem(shipCost, so.getSalesOrderItems().size() + 1, getObjectManager());
                            so.addSalesOrderItem(soItem);
                        }
                        if ("Tax".equals(totalElm.getAttributeValue("type"))) {
                            Money price = new Money(Double.parseDouble(totalElm.getText()));
                            // A tax amount equal to Money.ZERO adds no line.
                            if (!price.equals(Money.ZERO)) {
                                SalesOrderItem soItem = IESCUtil.createTaxLineItem(price, "Sales Tax", so.getSalesOrderItems().size() + 1);
                                so.addSalesOrderItem(soItem);
                            }
                        }
                    }
                    if (importCustomers) {
                        // The main office address is made from billTo by Util.cloneObject and then
                        // given its own type and name, so the customer gets three addresses.
                        AddressFpo mainOffice = Util.cloneObject(billTo);
                        mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
                        mainOffice.setName("Main Office");
                        mainOffice.setDefaultFlag(true);
                        customer.setName(billTo.getName());
                        customer.addAddress(mainOffice);
                        customer.addAddress(billTo);
                        customer.addAddress(shipTo);
                        List<StringRowData> customerRows = IESCUtil.createCustomerImport(customer);
                        // The customer is imported before the sales order, which then names this
                        // customer as both customer and contact.
                        boolean success = importCustomer.importData(customerRows, args, locationGroupIds, false, false);
                        if (!success) {
                            throw new FBException("Import of Customer failed.");
                        }
                        so.setCustomerName(customer.getName());
                        so.setCustomerContact(customer.getName());
                    } else {
                        // Without customer import every order is filed under one customer, from
                        // the YahooSCCustomer property or the default name.
                        so.setCustomerName(customerName);
                        so.setCustomerContact(customerName);
                    }
                    List<StringRowData> soRows = IESCUtil.createSOImport(so);
                    boolean success = importSalesOrder.importData(soRows, args, locationGroupIds, false, false);
                    if (!success) {
                        throw new FBException("Import of Sales Order failed.");
                    }
                    // Payments are considered only when CardEvents holds a CardAuth, and the
                    // fail-reason check below skips declined authorisations.
                    if (importPayments && elm.getChild("CardEvents") != null && elm.getChild("CardEvents").getChild("CardAuth") != null) {
                        Attribute ccAuth = elm.getChild("CardEvents").getChild("CardAuth").getAttribute("fail-reason");
                        if (ccAuth == null) {
                            List<StringRowData> paymentRows = createPaymentImport(so, elm);
                            // A null result means the order had no CardEvent, so no payment is
                            // imported for it.
                            if (paymentRows != null) {
                                success = importPayment.importData(paymentRows, args, locationGroupIds, false, false);
                                if (!success) {
                                    throw new FBException("Import of Payment failed.");
                                }
                            }
                        }
                    }
                }
                // True is returned only after every Order element has been imported; any failure
                // before that throws instead.
                return true;
            } catch (ParseException e) {
                FBLogger.error(e.getMessage(), e);
                throw new FBException(e.getMessage(), e);
            }
        } else {
            throw new FBException(FbiMessage.IMPORT_DATA_WRONG_TYPE);
        }
    }

    /**
     * Builds a two-row list, the payment header and one data row, from the order's card elements;
     * the caller checks that CardEvents and CardAuth exist before calling.
     */
    private List<StringRowData> createPaymentImport(SalesOrder so, Element elm) throws FBException {
        Date date;
        ArrayList<StringRowData> paymentInfo = new ArrayList<>();
        StringRowData paymentHeader = new StringRowData(IEPaymentsImpl.defaultHeader);
        StringRowData paymentRow = new StringRowData(paymentHeader.size());
        paymentRow.setColumnNames(paymentHeader);
        // The time is cleaned and parsed the same way as in doImport, so the payment date matches
        // the order date.
        String time = elm.getChild("Time").getText();
        time = time.replaceAll("  ", " ");
        try {
            date = IESCUtil.longFormat.parse(time);
            paymentRow.set("Date", Util.format(date));
        } catch (ParseException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FBException("Payment Import creation failed.", e);
        }
        paymentRow.set("SONum", so.getNumber());
        Element cc = elm.getChild("CreditCard");
        Element ccEvents = elm.getChild("CardEvents");
        Element ccAuth = ccEvents.getChild("CardAuth");
        Element ccEvent = ccEvents.getChild("CardEvent");
        // Without a CardEvent there is no amount to record, so null tells the caller to skip the
        // payment.
        if (ccEvent == null) return null;
        String type = cc.getAttributeValue("type");
        // The card type is matched by name against payment methods; an unknown type is recorded as
        // Cash.
        PaymentMethodFpo paymentMethodFpo = getPaymentMethodRepository().findByName(type);
        if (paymentMethodFpo == null) {
            paymentRow.set("PaymentMethod", "Cash");
        } else {
            paymentRow.set("PaymentMethod", paymentMethodFpo.getName());
        }
        // The named card types also carry the card text as reference, the approval number as
        // transaction id and the expiration; every other type records only the amount.
        switch (type) {
            case "Visa":
            case "MasterCard":
            case "Discover":
            case "American Express":
            case "Generic":
                paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
                paymentRow.set("Reference", cc.getText());
                paymentRow.set("TransactionID", ccAuth.getAttributeValue("approval-number"));
                paymentRow.set("ExpirationDate", cc.getAttributeValue("expiration"));
                break;
            default:
                paymentRow.set("Amount", ccEvent.getAttributeValue("amount"));
                break;
        }
        // The header goes first so the payment importer can map the data row by column name.
        paymentInfo.add(paymentHeader);
        paymentInfo.add(paymentRow);
        return paymentInfo;
    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        return new ArrayList<>();
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(IESalesOrderImpl.HEADER_SO_DEFAULT));
        headerList.add(new StringRowData(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT));
        return headerList;
    }
}
