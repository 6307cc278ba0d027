/*
 * Imports orders from an OSCommerce CSV export as sales orders, with optional customers and
 * payments. doImport walks the rows in order and groups adjacent rows that share an order number
 * into one sales order. Each row adds one sale line item, while dates, addresses, totals and
 * payment come from the first row of each group. When the number changes, and again after the last
 * row, the stored tax, handling and shipping amounts become extra line items. runImports then
 * passes the customer, the order and the payment, in that order, to the injected importers.
 */
package com.dortevia.importexport.impl.shoppingcarts.oscommerce;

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

/**
 * Registered as the "ImportOSCommerceShoppingCart" import; export produces no rows.
 */
@FishbowlImport(name = "ImportOSCommerceShoppingCart")
public class IEOSCommerceSCImpl extends IEBaseImpl
{

    /**
     * Importer that receives customer rows built from the billing and shipping addresses, used
     * only when SCImportCustomers is true.
     */
    @Autowired
    @Qualifier("ImportCustomers")
    private IECustomerImpl importCustomer;

    /**
     * Importer that receives each finished sales order, converted to rows by
     * IESCUtil.createSOImport.
     */
    @Autowired
    @Qualifier("ImportSalesOrder")
    private IESalesOrderImpl importSalesOrder;

    /**
     * Importer that receives the payment rows built from a row's PaymentMethod, Total and
     * AuthNumber.
     */
    @Autowired
    @Qualifier("ImportPaymentData")
    private IEPaymentsImpl importPayment;

    /**
     * Passed to IESCUtil.createShippingLineItem when a shipping line is added.
     */
    @Autowired
    private ObjectManager objectManager;

    /**
     * System property naming the single customer that every order gets when customers are not
     * imported.
     */
    public static final String PROPERTY_OSCOMMERCE_CUSTOMER_NAME = "OSCommerceSCCustomer";
    public static final String DEFAULT_OSCOMMERCESC_CUSTOMER = "OSCommerce Shopping Cart";

    /**
     * System property holding the order number prefix, read only when SCPrefixOrders is "true".
     */
    public static final String PROPERTY_OSCOMMERCE_PREFIX = "OSCommercePrefix";
    public static final String DEFAULT_OSCOMMERCE_PREFIX = "OSC-";


    /**
     * Expected column names, in file order. They name each row's columns until a header row
     * replaces them, and getDefaultHeader returns them as the template.
     */
    public static String[] osCommerceHeaderString =
            {
                    "OrderID",
                    "CustomerName",
                    "Address",
                    "City",
                    "State",
                    "Zip",
                    "Country",
                    "Email",
                    "Phone",
                    "ShipName",
                    "ShipAddress",
                    "ShipCity",
                    "ShipState",
                    "ShipZip",
                    "ShipCountry",
                    "PaymentMethod",
                    "AuthNumber",
                    "Total",
                    "Date",
                    "StateTax",
                    "CountryTax",
                    "Shipping",
                    "Handling",
                    "Discounts",
                    "AddInfo",
                    "ShippingMethod",
                    "ProductID",
                    "ProductName",
                    "ProductPrice",
                    "Quantity",
                    "Options"
            };

    private static final String defaultFilename = "OSCommerce.csv";
    private static final String exportDescription = "Export OSCommerce Shopping Cart information.";
    private static final String importDescription = "Import order information from a OSCommerce shopping cart.";
    private static final String instructionFilename = "/importexport/shoppingcarts/oscommerce/importOSCommerceSC.html";

    /**
     * Hands the default file name, the descriptions and the instruction page path to the base
     * class.
     */
    public IEOSCommerceSCImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    /**
     * Runs after injection, so all three importer fields are set when setSelf is called on each.
     */
    @PostConstruct
    public void init() {
        importCustomer.setSelf(importCustomer);
        importSalesOrder.setSelf(importSalesOrder);
        importPayment.setSelf(importPayment);
    }

    /**
     * Returns true or throws FBException; a failed customer, order or payment import stops the
     * run, and earlier orders stay imported. The commitEachLine argument is not used here.
     */
    @Override
    public boolean doImport(Object data, Map args, final Integer[] locationGroupIds, final boolean commitEachLine) throws FBException {

        // the the data into a list of strings
        List<StringRowData> rows = getRowList(data);

        // set things up for reading the first row
        SalesOrder so = new SalesOrderImpl();
        Customer customer = new CustomerImpl();
        AddressFpo billTo = new AddressFpo();
        AddressFpo shipTo = new AddressFpo();
        Money sTax = Money.ZERO;
        Money cTax = Money.ZERO;
        Money handling = Money.ZERO;
        Money shipping = Money.ZERO;
        // Stays null until a row with a payment method is seen. runImports imports it only when
        // it is set.
        List payment = null;
        // Built-in column names. A row whose OrderID cell reads "OrderID" replaces them for the
        // rows after it.
        StringRowData header = new StringRowData(osCommerceHeaderString);

        // With SCPrefixOrders unset or not "true", orders keep the file's OrderID as their number.
        boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));

        String prefix;
        if (prefixOrders) {
            prefix = System.getProperty(PROPERTY_OSCOMMERCE_PREFIX, DEFAULT_OSCOMMERCE_PREFIX);
        } else {
            prefix = "";
        }

        // Verify the header and then parse the rest of the rows.
        for (StringRowData row : rows) {

            // Columns must be named before row.get("OrderID") can find the cell, so this runs
            // first on every row, header rows included.
            row.setColumnNames(header);

            // if the first field is OrderID, this is a header row
            if ("OrderID".equals(row.get("OrderID"))) {
                // Later rows are read by the names in this row, so a file whose header names the
                // columns in another order still maps correctly.
                header = row;
                continue;
            } else {

                // The prefix is added before comparing, because the stored order number carries it
                // too. With prefix "OSC-" and OrderID 17, num is "OSC-17".
                String num = prefix + row.get("OrderID");

                // process the current row
                if (num.equals(so.getNumber())) {
                    // this is another row for the same Sales Order
                    //  pick up more of the data
                    so.addSalesOrderItem(getSOItemFromRow(row));
                    // Continuation rows only add a product line; their address, date, total and
                    // payment cells are ignored.
                    continue;
                } else if (so.getNumber() == null) {
                    // this is the first row for the sales order.
                    //  get the rest of the data.


                } else {
                    // finish building the previous order and import it.

                    // add any totals we have been accumulating
                    if (sTax != null && !sTax.equals(Money.ZERO)) {
                        // Each extra line is numbered one past the current item count. An order
                        // with two products gets State Tax 3, Country Tax 4, Handling 5 and
                        // Shipping 6 when all four amounts are non-zero.
                        SalesOrderItem soItem = IESCUtil.createTaxLineItem(sTax, "State Tax", so.getSalesOrderItems().size() + 1);
                        so.addSalesOrderItem(soItem);
                    }

                    if (cTax != null && !cTax.equals(Money.ZERO)) {
                        SalesOrderItem soItem = IESCUtil.createTaxLineItem(cTax, "Country Tax", so.getSalesOrderItems().size() + 1);
                        so.addSalesOrderItem(soItem);
                    }

                    if (handling != null && !handling.equals(Money.ZERO)) {
                        // Handling is added as a MISC_SALE line, unlike shipping, which gets its
                        // own line type through IESCUtil.
                        SalesOrderItem soItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
                        so.addSalesOrderItem(soItem);
                    }

                    if (shipping != null && !shipping.equals(Money.ZERO)) {
                        SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1, objectManager);
                        so.addSalesOrderItem(shipItem);
                    }

                    // now import the order
                    boolean success = runImports(so, customer, billTo, shipTo, payment, args, locationGroupIds);
                    // Stops the whole file on the first order whose import reports failure.
                    if (!success) {
                        throw new FBException("Secondary imports failed.");
                    }

                    // The order, customer and payment are reset. The addresses and totals are
                    // overwritten below from this row. The payment is only set again when
                    // PaymentMethod is non-empty, so an empty PaymentMethod leaves it null.
                    so = new SalesOrderImpl();
                    customer = new CustomerImpl();
                    payment = null;

                } // end if this row is different from previous row

                   // From here on, the first row of each order fills in the order-level fields.
                   String orderNum = prefix + row.get("OrderID");

                    so.setNumber(orderNum);
                    // Each imported order is flagged as issued.
                    so.setIssueFlag(true);
                    // The single Date column fills the created, first-ship and issued dates alike.
                    Date date = row.getDate("Date");
                    so.setDateCreated(date);
                    so.setDateFistShip(date);
                    so.setDateIssued(date);

                    // Shipping, handling and both taxes are stored here and only become line items
                    // once the order is finished.
                    shipping = row.getMoney("Shipping");
                    handling = row.getMoney("Handling");
                    // The order gets no tax rate because taxes arrive as separate tax lines.
                    so.setTaxRateName("None");
                    so.setTaxRatePercent(0.0);
                    sTax = row.getMoney("StateTax");
                    cTax = row.getMoney("CountryTax");


                    // The ShippingMethod text is used as the carrier.
                    so.setCarrier(row.get("ShippingMethod"));




                    so.setNote(row.get("AddInfo"));

                    // Both addresses are looked up against the country and state repositories;
                    // their names, streets and places are then copied onto the order.
                    shipTo = getAddressFromRow(row, "ShipTo");
                    billTo = getAddressFromRow(row, "BillTo");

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

                    // track each line item for the sales order
                    so.addSalesOrderItem(getSOItemFromRow(row));

                    // pick up the payment information
                    if(!row.get("PaymentMethod").isEmpty()) {
                        // The Total cell is the payment amount and the order number is its
                        // reference. Because continuation rows skip this block, only the first
                        // row's payment counts.
                        payment = IESCUtil.createPaymentImport(
                                this.getPaymentMethodRepository(),
                                date,
                                orderNum,
                                row.get("PaymentMethod"),
                                row.get("Total"),
                                "OSCommerce Payment",
                                row.get("AuthNumber"),
                                "",
                                ""
                        );
                    } //end if we have payment information
            }// end if this line was the header or product data
        } // end looping through all the rows

        // add any totals we have been tracking
        if (sTax != null && !sTax.equals(Money.ZERO)) {
            // The last order is never followed by a row with a new number, so its totals are added
            // here.
            SalesOrderItem soItem = IESCUtil.createTaxLineItem(sTax, "State Tax", so.getSalesOrderItems().size() + 1);
            so.addSalesOrderItem(soItem);
        }

        if (cTax != null && !cTax.equals(Money.ZERO)) {
            SalesOrderItem soItem = IESCUtil.createTaxLineItem(cTax, "Country Tax", so.getSalesOrderItems().size() + 1);
            so.addSalesOrderItem(soItem);
        }

        if (handling != null && !handling.equals(Money.ZERO)) {
            SalesOrderItem soItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
            so.addSalesOrderItem(soItem);
        }

        if (shipping != null && !shipping.equals(Money.ZERO)) {
            SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1, objectManager);
            so.addSalesOrderItem(shipItem);
        }

        // Imports the last order; with an empty file this still runs with a fresh, unnumbered
        // order.
        boolean success = runImports(so, customer, billTo, shipTo, payment, args, locationGroupIds);
        if (!success) {
            throw new FBException("Secondary imports failed.");
        }

        return true;
    }


    /**
     * Returns true or throws FBException at the first failing import. The three system properties
     * are read again on every call.
     */
    private boolean runImports(SalesOrder so, Customer customer, AddressFpo billTo, AddressFpo shipTo, List payment, Map args, final Integer[] locGrpIDs) throws FBException  {

        // Customers are imported only when SCImportCustomers is "true"; payments are imported
        // unless SCImportPayments is set to something other than "true".
        boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
        String customerName = System.getProperty(PROPERTY_OSCOMMERCE_CUSTOMER_NAME, DEFAULT_OSCOMMERCESC_CUSTOMER);
        boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments", "true"));

        // import customer data
        if (importCustomers) {
            // create a main office address from the billing address
            //  first, copy the billing address to use as the main office address
            AddressFpo mainOffice = Util.cloneObject(billTo);
            //  set the address information
            mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
            // The copy of the billing address becomes the customer's default main office, so the
            // customer ends up with three addresses: main office, billing and shipping.
            mainOffice.setName("Main Office");
            mainOffice.setDefaultFlag(true);

            // sync the sales order to the customer information
            customer.setName(billTo.getName());
            customer.addAddress(mainOffice);
            customer.addAddress(billTo);
            customer.addAddress(shipTo);
            // The order's customer name and contact are taken from the billing name so that they
            // match the customer just built.
            so.setCustomerName(customer.getName());
            so.setCustomerContact(customer.getName());

            List customerRows = IESCUtil.createCustomerImport(customer);
            // The customer is imported before the order, so it already exists when the order names
            // it.
            boolean success = importCustomer.importData(customerRows, args, locGrpIDs, false, false);
            if (!success) throw new FBException("Import of Customer failed.");
        } else {
            // Without customer import, every order is assigned to the one configured name,
            // "OSCommerce Shopping Cart" by default.
            so.setCustomerName(customerName);
            so.setCustomerContact(customerName);
        }

        // do the sales order import
        List soRows = IESCUtil.createSOImport(so);
        boolean success = importSalesOrder.importData(soRows, args, locGrpIDs, false, false);
        if (!success) throw new FBException("Import of Sales Order failed.");

        // import the payment data
        if (payment != null && importPayments) {
            // Runs after the order import, so the order number the payment references already
            // exists.
            success = importPayment.importData(payment, args, locGrpIDs, false, false);
            if (!success) throw new FBException("Import of Payments failed.");
        }

        return true;
    }

    /**
     * Returns an empty, untyped address for any type other than "BillTo" or "ShipTo". The prefix
     * picks the column set: "" gives Address, City and so on, while "Ship" gives ShipAddress,
     * ShipCity and so on.
     */
    private AddressFpo getAddressFromRow(StringRowData row, String type) {
        AddressFpo address = new AddressFpo();

        String prefix;
        switch (type) {
            case "BillTo":
                prefix = "";
                address.setType(AddressTypeConst.BILLING);
                break;
            case "ShipTo":
                prefix = "Ship";
                address.setType(AddressTypeConst.SHIPPING);
                break;
            default:
                return address;
        }

        if ("BillTo".equals(type)) {
            // The billing name comes from CustomerName, because the billing columns have no "Name"
            // column.
            address.setName(row.get("CustomerName"));
        } else {
            address.setName(row.get(prefix + "Name"));
        }

        address.setStreet(row.get(prefix + "Address"));
        address.setCity(row.get(prefix + "City"));

        // get the country and state ids
        CountryFpo country = getCountryRepository().findByName(row.get(prefix + "Country"));
        // The state is matched by name within the country found above, so a state name is resolved
        // per country.
        StateFpo state = getStateRepository().findByNameAndCountryId(row.get(prefix + "State"), country.getId());

        address.setState(state);
        address.setZip(row.get(prefix + "Zip"));
        address.setCountry(country);

        // For ShipTo this reads ShipPhone and ShipEmail, columns that the default header does not
        // list.
        String sPhone = row.get(prefix + "Phone");
        IEUtil.addAddressInfo(address, sPhone, AddressInformationTypeConst.MAIN);

        String sEmail = row.get(prefix + "Email");
        IEUtil.addAddressInfo(address, sEmail, AddressInformationTypeConst.EMAIL);

        return address;
    }

    /**
     * Builds one taxable SALE line from the row's product columns, with no line number set here.
     */
    private SalesOrderItem getSOItemFromRow(StringRowData row) {
        SalesOrderItem soItem = new SalesOrderItemImpl();

        // get the product number
        soItem.setItemType(SOItemTypeConst.SALE.getId());
        soItem.setProductNumber(row.get("ProductID"));
        soItem.setDescription(row.get("ProductName"));
        // Price and quantity are parsed from the raw cell text by the Money and Quantity
        // constructors.
        Money price = new Money(row.get("ProductPrice"));
        soItem.setProductPrice(price);
        Quantity qty = new Quantity(row.get("Quantity"));
        soItem.setQuantity(qty);
        soItem.setTaxable(Boolean.TRUE);

        return soItem;
    }



    /**
     * Export is not supported for this cart and always returns an empty list.
     */
    @Override
    public List<StringRowData> doExport(Map args, final Integer[] locationGroupIds) {
        List<StringRowData> exportRows = new ArrayList<StringRowData>();
        
        return exportRows;
    }

    /**
     * Returns one row holding the expected column names, whether or not isImport is set.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();

        headerList.add(new StringRowData(osCommerceHeaderString));

        return headerList;
    }
}
