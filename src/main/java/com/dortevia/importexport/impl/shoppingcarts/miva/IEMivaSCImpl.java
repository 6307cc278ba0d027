/*
 * Converts a Miva shopping-cart CSV export into sales orders, plus optional customers and
 * payments, by building import rows and passing them to other importers. doImport reads the rows
 * in order. Consecutive rows with the same order id become one sales order, and each row after the
 * first adds one product line. When the id changes, or the rows run out, tax and shipping lines
 * are appended and runImports sends the finished order to the customer, sales-order and payment
 * importers, in that order. System properties decide whether order numbers are prefixed and
 * whether customers and payments are imported. Export produces no rows.
 */
package com.dortevia.importexport.impl.shoppingcarts.miva;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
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
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@FishbowlImport(name = "ImportMivaShoppingCart")
public class IEMivaSCImpl extends IEBaseImpl {

    /**
     * Name of the system property that holds the single customer name put on every order when
     * customers are not imported.
     */
    public static final String PROPERTY_MIVA_CUSTOMER_NAME = "MIVASCCustomer";
    public static final String DEFAULT_MIVASC_CUSTOMER = "MIVA Shopping Cart";
    /**
     * Name of the system property holding the order-number prefix; it is read only when
     * SCPrefixOrders is true.
     */
    public static final String PROPERTY_MIVA_PREFIX = "MIVAPrefix";
    public static final String DEFAULT_MIVA_PREFIX = "MSC-";

    /**
     * Expected column order. doImport uses it to name columns until the file supplies its own
     * header row, and getDefaultHeader returns it.
     */
    public static String[] mivaHeaderString = {
            "ORDER_ID",
            "PROCESSED",
            "ORDER_DATE",
            "ORDER_TIME",
            "SHIP_FNAME",
            "SHIP_LNAME",
            "SHIP_EMAIL",
            "SHIP_COMP",
            "SHIP_PHONE",
            "SHIP_FAX",
            "SHIP_ADDR",
            "SHIP_ADDR2",
            "SHIP_CITY",
            "SHIP_STATE",
            "SHIP_ZIP",
            "SHIP_CNTRY",
            "BILL_FNAME",
            "BILL_LNAME",
            "BILL_EMAIL",
            "BILL_COMP",
            "BILL_PHONE",
            "BILL_FAX",
            "BILL_ADDR",
            "BILL_ADDR2",
            "BILL_CITY",
            "BILL_STATE",
            "BILL_ZIP",
            "BILL_CNTRY",
            "PROD_CODE",
            "PROD_NAME",
            "PROD_UPSLD",
            "PROD_PRICE",
            "PROD_QUANT",
            "PROD_ATTR",
            "PROD_OPT",
            "OPT_PRICE",
            "ORDER_TAX",
            "ORDER_SHIP",
            "SHIP_METHOD",
            "ORDER_TOTL"};


    private static final String defaultFilename = "MIVA.csv";
    private static final String exportDescription = "Export MIVA Shopping Cart information.";
    private static final String importDescription = "Import order information from a MIVA shopping cart.";
    private static final String instructionFile = "/importexport/shoppingcarts/miva/importMivaSC.html";
    /**
     * Delegated importers that do the actual saving; init hands each one a reference to itself.
     */
    @Autowired
    @Qualifier("ImportCustomers")
    private IECustomerImpl importCustomer;
    @Autowired
    @Qualifier("ImportSalesOrder")
    private IESalesOrderImpl importSalesOrder;
    @Autowired
    @Qualifier("ImportPaymentData")
    private IEPaymentsImpl importPayment;
    @Autowired
    private ObjectManager objectManager;

    public IEMivaSCImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFile);
    }

    /**
     * Runs after injection, so the three importer fields are set by the time setSelf is called on
     * them.
     */
    @PostConstruct
    public void init() {
        importCustomer.setSelf(importCustomer);
        importSalesOrder.setSelf(importSalesOrder);
        importPayment.setSelf(importPayment);
    }


    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        List<StringRowData> rows = getRowList(data);
        // State for the order being assembled. The new SalesOrderImpl has no number, so the first
        // data row never matches it and goes to the new-order branch without flushing anything.
        SalesOrder so = new SalesOrderImpl();
        Customer customer = new CustomerImpl();
        AddressFpo billTo = new AddressFpo();
        AddressFpo shipTo = new AddressFpo();
        Money tax = Money.ZERO;
        Money shipping = Money.ZERO;
        StringRowData header = new StringRowData(mivaHeaderString);
        List payment = null;
        String prefix;
        // With SCPrefixOrders=true and no MIVAPrefix set, order 1001 is stored as "MSC-1001".
        boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));
        if (prefixOrders) {
            prefix = System.getProperty(PROPERTY_MIVA_PREFIX, DEFAULT_MIVA_PREFIX);
        } else {
            prefix = "";
        }
        for (StringRowData row : rows) {
            // Column names come from the current header before any lookup. A row whose ORDER_ID
            // cell holds the literal "ORDER_ID" becomes the header for the rows after it. That
            // header row is itself read through the previous names, so its ORDER_ID must sit in
            // the column the previous header assigns.
            row.setColumnNames(header);
            if ("ORDER_ID".equals(row.get("ORDER_ID"))) {
                header = row;
            } else {
                String num = prefix + row.get("ORDER_ID");
                // Compares only with the order in progress. Rows for one order that are split by
                // another order's rows produce two separate orders with the same number.
                if (num.equals(so.getNumber())) {
                    // add line item
                    so.addSalesOrderItem(getSOItemFromRow(row));
                } else {
                    // The number is null only before the first data row, so the first order is
                    // never flushed here.
                    if (so.getNumber() != null) {
                        // previous order is complete, send everything to import
                        if (!tax.equals(Money.ZERO)) {
                            SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
                            so.addSalesOrderItem(taxItem);
                        }
                        if (!shipping.equals(Money.ZERO)) {
                            SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1, objectManager);
                            so.addSalesOrderItem(shipItem);
                        }
                        // runImports throws on its own failures, so reaching this check means each
                        // delegated import reported success.
                        boolean success = runImports(so, customer, billTo, shipTo, payment, args, locationGroupIds);
                        if (!success) {
                            throw new FBException("Secondary imports failed.");
                        }

                    }
                    // new order, so initialize everything
                    so = new SalesOrderImpl();
                    customer = new CustomerImpl();
                    String orderNum = prefix + row.get("ORDER_ID");
                    so.setNumber(orderNum);
                    so.setIssueFlag(true);
                    // The one ORDER_DATE value fills the created, first-ship and issued dates.
                    Date date = row.getDate("ORDER_DATE");
                    so.setDateCreated(date);
                    so.setDateFistShip(date);
                    so.setDateIssued(date);
                    // The order carries no tax rate, because tax arrives as an explicit line built
                    // from ORDER_TAX.
                    so.setTaxRateName("None");
                    so.setTaxRatePercent(0.0);
                    so.setCarrier(row.get("SHIP_METHOD"));
                    // Tax and shipping come only from the order's first row; the values on later
                    // rows of the same order are ignored. A blank value becomes zero, which means
                    // no line is added for it.
                    tax = row.getMoney("ORDER_TAX");
                    if (tax == null) {
                        tax = Money.ZERO;
                    }
                    shipping = row.getMoney("ORDER_SHIP");
                    if (shipping == null) {
                        shipping = Money.ZERO;
                    }
                    // Both addresses are taken from the first row of the order. State code and
                    // country name are copied only when the lookup found a match.
                    shipTo = getAddressFromRow(row, "ShipTo");
                    billTo = getAddressFromRow(row, "BillTo");
                    so.setShipToName(shipTo.getName());
                    so.setShipToAddress(shipTo.getStreet());
                    so.setShipToCity(shipTo.getCity());
                    if (shipTo.getState() != null) {
                        so.setShipToState(shipTo.getState().getCode());
                    }
                    so.setShipToZip(shipTo.getZip());
                    if (shipTo.getCountry() != null) {
                        so.setShipToCountry(shipTo.getCountry().getName());
                    }
                    so.setBillToName(billTo.getName());
                    so.setBillToAddress(billTo.getStreet());
                    so.setBillToCity(billTo.getCity());
                    if (billTo.getState() != null) {
                        so.setBillToState(billTo.getState().getCode());
                    }
                    so.setBillToZip(billTo.getZip());
                    if (billTo.getCountry() != null) {
                        so.setBillToCountry(billTo.getCountry().getName());
                    }
                    so.addSalesOrderItem(getSOItemFromRow(row));
                    // A payment is built only when PROCESSED is exactly "1". It uses the first
                    // row's ORDER_TOTL as the amount and the order date and number.
                    if ("1".equals(row.get("PROCESSED"))) {
                        payment = IESCUtil.createPaymentImport(getPaymentMethodRepository(), date, orderNum, "", row.get("ORDER_TOTL"), "Miva Payment", "", "", "");
                    } else {
                        payment = null;
                    }

                }
            }
        }
        // Flushes the last order. This runs even when no data row was read, in which case
        // runImports receives the empty order created at the start.
        if (!tax.equals(Money.ZERO)) {
            SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
            so.addSalesOrderItem(taxItem);
        }
        if (!shipping.equals(Money.ZERO)) {
            SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1, objectManager);
            so.addSalesOrderItem(shipItem);
        }

        // do remaining imports
        boolean success = runImports(so, customer, billTo, shipTo, payment, args, locationGroupIds);
        if (!success) {
            throw new FBException("Secondary imports failed.");
        }

        return true;
    }

    /**
     * Imports one completed order. It returns true or throws an FBException naming the step that
     * failed, so a failure stops the whole file.
     */
    private boolean runImports(SalesOrder so, Customer customer, AddressFpo billTo, AddressFpo shipTo, List payment, Map args, Integer[] locGrpIDs) throws FBException {
        // The properties are read again for each order. SCImportCustomers defaults to false and
        // SCImportPayments defaults to true.
        boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
        String customerName = System.getProperty(PROPERTY_MIVA_CUSTOMER_NAME, DEFAULT_MIVASC_CUSTOMER);
        boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments", "true"));
        if (importCustomers) {
            // The customer gets three addresses: a default "Main Office" copied from the bill-to
            // address, the billing address and the shipping address. Its name is the bill-to name,
            // for example "Ann Lee", which also becomes the order's customer and contact.
            AddressFpo mainOffice = Util.cloneObject(billTo);
            mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
            mainOffice.setName("Main Office");
            mainOffice.setDefaultFlag(true);
            customer.setName(billTo.getName());
            customer.addAddress(mainOffice);
            customer.addAddress(billTo);
            customer.addAddress(shipTo);
            so.setCustomerName(customer.getName());
            so.setCustomerContact(customer.getName());


            List customerRows = IESCUtil.createCustomerImport(customer);
            // do secondary imports

            boolean success = importCustomer.importData(customerRows, args, locGrpIDs, false, false);
            if (!success) {
                throw new FBException("Import of Customer failed.");
            }
        } else {
            // Without customer import, every order is placed under one fixed customer, "MIVA
            // Shopping Cart" unless the property overrides it.
            so.setCustomerName(customerName);
            so.setCustomerContact(customerName);
        }
        List soRows = IESCUtil.createSOImport(so);
        // do secondary imports


        boolean success = importSalesOrder.importData(soRows, args, locGrpIDs, false, false);
        if (!success) {
            throw new FBException("Import of Sales Order failed.");
        }

        // The payment is imported only when doImport built one and payment import is enabled.
        if (payment != null && importPayments) {
            success = importPayment.importData(payment, args, locGrpIDs, false, false);
            if (!success) {
                throw new FBException("Import of Payments failed.");
            }
        }
        return true;
    }

    /**
     * type picks the column prefix, BILL_ or SHIP_, and the address type. Any other value returns
     * an empty address with no fields set.
     */
    private AddressFpo getAddressFromRow(StringRowData row, String type) {
        AddressFpo address = new AddressFpo();
        String prefix;
        switch (type) {
            case "BillTo" -> {
                prefix = "BILL_";
                address.setType(AddressTypeConst.BILLING);
                address.setName(row.get(prefix + "FNAME") + " " + row.get(prefix + "LNAME"));
            }
            case "ShipTo" -> {
                prefix = "SHIP_";
                address.setType(AddressTypeConst.SHIPPING);
                address.setName(row.get(prefix + "FNAME") + " " + row.get(prefix + "LNAME") + "Ship To");
            }
            default -> {
                return address;
            }
        }
        address.setName(row.get(prefix + "FNAME") + " " + row.get(prefix + "LNAME"));
        // Only the ADDR column goes into the street; the ADDR2 column is not read.
        address.setStreet(row.get(prefix + "ADDR"));
        address.setCity(row.get(prefix + "CITY"));

        // Country and state are looked up by the codes in the row. doImport null-checks both
        // results before reading the state code or the country name.
        CountryFpo country = getCountryRepository().findByCode(row.get(prefix + "CNTRY"));
        StateFpo state = getStateRepository().findByCode(row.get(prefix + "STATE"));
        address.setState(state);
        address.setZip(row.get(prefix + "ZIP"));
        address.setCountry(country);
        String sPhone = row.get(prefix + "PHONE");
        // Phone, email and fax are each added as an address information entry of its own type.
        IEUtil.addAddressInfo(address, sPhone, AddressInformationTypeConst.MAIN);
        String sEmail = row.get(prefix + "EMAIL");
        IEUtil.addAddressInfo(address, sEmail, AddressInformationTypeConst.EMAIL);
        String sFax = row.get(prefix + "FAX");
        IEUtil.addAddressInfo(address, sFax, AddressInformationTypeConst.FAX);
        return address;
    }

    /**
     * Builds one sale line from the product columns. Price and quantity are parsed from the cell
     * text, and every product line is marked taxable. The PROD_UPSLD, PROD_ATTR, PROD_OPT and
     * OPT_PRICE columns are not read.
     */
    private SalesOrderItem getSOItemFromRow(StringRowData row) {
        SalesOrderItem soItem = new SalesOrderItemImpl();
        soItem.setItemType(SOItemTypeConst.SALE.getId());
        soItem.setProductNumber(row.get("PROD_CODE"));
        soItem.setDescription(row.get("PROD_NAME"));
        Money price = new Money(row.get("PROD_PRICE"));
        soItem.setProductPrice(price);
        Quantity qty = new Quantity(row.get("PROD_QUANT"));
        soItem.setQuantity(qty);
        soItem.setTaxable(true);
        return soItem;

    }

    /**
     * Always returns an empty list, so an export writes no rows.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> data = new ArrayList<>();
        return data;
    }

    /**
     * Returns a single header row that matches the column order doImport assumes by default.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(mivaHeaderString));
        return headerList;
    }
}
